package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>Pursuit</h2>
 * A dark tongue crawls along the ground from the caster to the target, takes hold of the target's
 * body while creeper threads climb to the mark and a collar tightens around it, then the finisher
 * lands the catch and the tongue retracts.
 */
final class PursuitFx extends AbstractMoveFx {

    // ═══════════════════════════ palette ═══════════════════════════
    private static final int VOID = 0xFF07050C;      // the tongue and the dark spheres
    private static final int MURK = 0xFF191026;      // deep violet-grey
    private static final int VIOLET = 0xFF7A2FD2;    // threads, collar and sparks
    private static final int VIOLET_LIT = 0xFFBE86FF; // highlights
    private static final int GRIT = 0xFF3A342C;      // catch debris

    // ═══════════════════════════ timing ═══════════════════════════
    private static final int NOMINAL = 48;
    private static final int STALK_NOMINAL = 16;     // end of the tongue's crawl
    private static final int CLIMB_NOMINAL = 24;     // end of the climb
    private static final int LAND_NOMINAL = 26;      // the catch
    private static final int HOME_NOMINAL = 40;      // retract done

    private static final float BITE_FROM = 0.46F;
    private static final float BITE_TO = 0.62F;
    private static final int FINISHER_TO_IMPACT = 6;

    private static final int LEAD = 1;

    // ═══════════════════════════ geometry ═══════════════════════════
    private static final int TONGUE_PANELS = 9;
    private static final int COLLAR_SIDES = 22;
    private static final int LENS_RINGS = 3;
    private static final int LENS_SIDES = 14;
    private static final int CREEPERS = 5;
    private static final int CREEPER_POINTS = 6;
    private static final int GRIT_PIECES = 12;

    private static final double COLLAR_CLEAR = 0.22;
    private static final double TONGUE_HALF = 0.6;   // half-width as a fraction of the user's span
    private static final double FLOOR_LIFT = 0.04;
    private static final float GRIT_FALL = 0.03F;
    private static final float GRIT_DRAG = 0.958F;
    private static final float POLE = 1.5708F;       // pi/2

    // ═══════════════════════════ caster / target ═══════════════════════════
    private final Entity user;

    // ═══════════════════════════ beats ═══════════════════════════
    private final int stalkEnd;  // S
    private final int climbEnd;  // E
    private final int land;      // L
    private final int throwTick; // finisher gesture tick
    private final int homeTick;  // H

    // ═══════════════════════════ state ═══════════════════════════
    private Vec3[] tongue;       // ground points along the tongue; null until laid
    private Vec3 markOffset;     // mark relative to targetCenter; null until taken
    private Vec3 markOut = new Vec3(1, 0, 0);           // outward direction at the mark
    private final Vec3[] creeperFrom = new Vec3[CREEPERS]; // creeper starts relative to targetCenter
    private float collarNow;     // collar radius measured this tick
    private float reach;         // 0→1 tongue crawl
    private float retract;       // 0→1 HOME pull-back
    private float climb;         // 0→1 creepers climbing to the mark
    private float collar;        // 0→1 collar strength
    private float catchLit;      // 1→0 strike flash + fragments
    private float bruise;        // 1→0 lingering mark after the catch
    private boolean laid, took, thrown, caught;

    PursuitFx(Vec3 caster, Entity user, Entity target, Vec3 fallback, float scale, int worldDuration) {
        super(caster, target, fallback, scale, worldDuration);
        this.user = user;
        contactMove();
        // The catch is pinned between 46% and 62% of the duration whatever the scaled beat says;
        // for duration 48 that is 22..30, and the beat of 26 lands inside it.
        land = Mth.clamp(beat(LAND_NOMINAL), Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        // The crawl ends at tick 3 or later and at least four ticks before the catch; the Math.max
        // keeps the upper bound from dropping below the lower one on short moves.
        stalkEnd = Mth.clamp(beat(STALK_NOMINAL), 3, Math.max(3, land - 4));
        // The climb lasts at least two ticks after the crawl and ends no later than the catch, so
        // overtakeAct always has a span to run over.
        climbEnd = Mth.clamp(beat(CLIMB_NOMINAL), stalkEnd + 2, Math.max(stalkEnd + 2, land));
        // The finisher gesture starts six ticks before the catch so the gesture lands with it, but
        // never before LEAD and never on or after the catch tick.
        throwTick = Mth.clamp(land - FINISHER_TO_IMPACT, LEAD, Math.max(LEAD, land - 1));
        // Retraction finishes at least four ticks after the catch and, where room allows, two
        // ticks before the end.
        homeTick = Mth.clamp(beat(HOME_NOMINAL), land + 4, Math.max(land + 4, duration - 2));
    }

    /** A beat of the 48-tick design, scaled to this move's duration and clamped to at least 1. */
    private int beat(int nominal) {
        // Example: a 24-tick move gives beat(26) = round(13.0) = 13; the minimum of 1 keeps very
        // short moves from collapsing a beat to tick 0.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        // -1 is passed to the finisher gesture when there is no target entity.
        return t == null ? -1 : t.getId();
    }

    /** The caster's box, or a box around the source once the caster is gone. */
    private AABB box() {
        // The fallback box spans 1.2 wide, from 1.2 below the source to 0.4 above it, so the
        // tongue and spans keep a sensible size after the caster is removed.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** The caster as drawn: the posed box when available, the stable box otherwise. */
    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : box();
    }

    /** The victim as drawn: the posed box when available, the stable target box otherwise. */
    private AABB drawnVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double casterSpan() {
        AABB b = drawnBody();
        return Math.max(b.getXsize(), b.getZsize());
    }

    /** Collar radius from the victim's drawn horizontal span. */
    private float measureCollar() {
        AABB v = drawnVictim();
        // Example: a victim 0.6 wide gives a collar radius of 0.432; every catch size below is
        // scaled from this radius.
        return (float) (Math.max(v.getXsize(), v.getZsize()) * 0.72);
    }

    /** The radius measured this tick, or a fresh measurement before the first tick. */
    private float collarR() {
        // Render passes can run before the first tick has stored a radius, so a zero value means
        // measure now.
        return collarNow > 0 ? collarNow : measureCollar();
    }

    /** Horizontal aim direction; +X when the aim has no horizontal part. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A straight-up or straight-down aim has no horizontal direction to normalise; this
        // threshold avoids dividing by a near-zero length.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal perpendicular of flatAim, used for the tongue's width. */
    private Vec3 flank() {
        Vec3 f = flatAim();
        return new Vec3(-f.z, 0, f.x);
    }

    /** The mark on the target; the impact point until one is taken. */
    private Vec3 markAt() {
        // Before a hold is taken the mark follows the impact point; afterwards it is kept as an
        // offset so it moves with the target.
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    /** Start of creeper i, or the mark when it has none. */
    private Vec3 creeperAt(int i) {
        return creeperFrom[i] == null ? markAt() : targetCenter.add(creeperFrom[i]);
    }

    /** Collar centre on the victim, rising with the climb. */
    private Vec3 collarAt() {
        AABB v = drawnVictim();
        Vec3 c = v.getCenter();
        // The collar rises from 30% to 62% of the victim's height as the climb goes from 0 to 1.
        return new Vec3(c.x, v.minY + v.getYsize() * (0.30 + 0.32 * climb), c.z);
    }

    private static float ease(float k) { // smoothstep
        float c = Mth.clamp(k, 0, 1);
        return c * c * (3 - 2 * c);
    }

    @Override
    protected void onTick() {
        // Measured every tick so the collar follows pose changes of the victim.
        collarNow = measureCollar();
        if (age == LEAD) begin();

        if (age <= stalkEnd) stalkAct();                      // tongue crawls out
        // The mark is taken in this window, so nothing after the crawl depends on a mark existing
        // before the catch.
        if (age > stalkEnd && age < land) overtakeAct();      // take hold, creepers climb
        if (age == throwTick && !thrown) commit();            // finisher gesture
        // The caught flag makes the catch run only once even though later ticks also satisfy age
        // >= land.
        if (age >= land && !caught) catchAct();               // the catch
        if (age > land) holdAct();                            // retract and fade

        // The flash decays by 15% per tick, so it drops below the 0.03 draw cutoff after about 22
        // ticks.
        catchLit *= 0.85F;
    }

    @Override
    protected void onMissed() {
        took = true;                               // a miss marks the impact point
        // On a miss the mark sits at the impact point, and setting took stops takeHold from
        // replacing it later.
        markOffset = impactPoint.subtract(targetCenter);
        // If the impact point is at the target centre there is no outward direction, so the
        // reverse aim is used.
        markOut = markOffset.lengthSqr() > 1.0e-6 ? markOffset.normalize() : dir.scale(-1);
    }

    /** Opening sound at the caster. */
    private void begin() {
        sound(box().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.26F, 0.55F);
    }

    // ═══════════════════════════ stalk ═══════════════════════════

    private void stalkAct() {
        if (!laid) layTongue();
        // Example: with stalkEnd 16, tick 8 puts the tongue's head halfway.
        reach = Mth.clamp(age / (float) stalkEnd, 0, 1);

        if (age % 2 == 0) // dark puffs off the caster
            puff(onCasterBody(), jitter(0.018).add(0, 0.006, 0), 16 + rnd.nextInt(6), 0.16F,
                    0.012F, VOID, 0.30F);
        if (age % 3 == 0) // violet sparks off the caster
            mote(onCasterBody(), jitter(0.018), 10 + rnd.nextInt(5), 0.04F * scale, VIOLET, MURK, 0, 0.96F);

        // Fires once, halfway through the crawl and never earlier than tick 2.
        if (age == Math.max(2, stalkEnd / 2)) // sound at the tongue's head
            sound(tongue == null ? casterGround() : tongue[panelAt(reach)],
                    SoundEvents.NOTE_BLOCK_BASS.value(), 0.30F, 0.62F);
    }

    /** Lays the tongue once as ground points from the caster to the target. */
    private void layTongue() {
        laid = true;
        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        // Nine panels need ten points, both ends included.
        tongue = new Vec3[TONGUE_PANELS + 1];
        for (int i = 0; i <= TONGUE_PANELS; i++) {
            double f = i / (double) TONGUE_PANELS;
            double x = from.x + (to.x - from.x) * f;
            double z = from.z + (to.z - from.z) * f;
            // Each point is dropped to the ground separately so the tongue follows uneven terrain
            // instead of a straight line.
            tongue[i] = groundAt(x, z);
        }
        sound(from, SoundEvents.SCULK_BLOCK_CHARGE, 0.40F, 0.60F);
    }

    /** Tongue point index for a 0..1 fraction along it. */
    private int panelAt(float k) {
        // Rounds to the nearest point, so a fraction of 0.5 with nine panels picks point 5.
        return Mth.clamp(Math.round(k * TONGUE_PANELS), 0, TONGUE_PANELS);
    }

    // ═══════════════════════════ overtake ═══════════════════════════

    private void overtakeAct() {
        reach = 1;
        // The hold waits for a body shape, but is forced one tick before the climb ends so the
        // mark and creepers always exist before the catch.
        if (!took && (bodyShape() != null || age >= climbEnd - 1)) takeHold();

        // The span is at least 1 so the climb fraction never divides by zero.
        float span = Math.max(1, climbEnd - stalkEnd);
        climb = Mth.clamp((age - stalkEnd) / span, 0, 1);
        collar = Math.min(1F, collar + 0.05F);

        for (int i = 0; i < 2; i++) { // motes running over the body toward the mark
            Vec3 on = onTargetBody();
            Vec3 run = markAt().subtract(on);
            mote(on, run.scale(0.07).add(0, 0.012, 0).add(jitter(0.010)),
                    14 + rnd.nextInt(6), 0.045F * scale, VIOLET, MURK, 0, 0.94F);
        }
        if (age % 3 == 0) { // dark puffs on the ground around the target
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = new Vec3(targetCenter.x, 0, targetCenter.z)
                    .add(out.scale(drawnVictim().getXsize() * (0.15 + rnd.nextDouble() * 0.35)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0),
                    new Vec3(0, 0.02, 0).add(jitter(0.012)), 18 + rnd.nextInt(8), 0.20F, 0.016F, VOID, 0.30F);
        }
    }

    /** Fixes the mark on the target's body and seeds the creeper starts. */
    private void takeHold() {
        took = true;
        Vec3 at = onTargetBody();
        markOffset = at.subtract(targetCenter);
        // Same rule as on a miss: a zero offset falls back to the reverse aim.
        markOut = markOffset.lengthSqr() > 1.0e-6 ? markOffset.normalize() : dir.scale(-1);
        for (int i = 0; i < CREEPERS; i++)
            creeperFrom[i] = onTargetBody().subtract(targetCenter);
        sound(at, SoundEvents.CANDLE_EXTINGUISH, 0.50F, 0.60F);
    }

    // ═══════════════════════════ catch ═══════════════════════════

    private void commit() {
        thrown = true;
        // With no caster entity there is nobody to play the gesture, but thrown is still set so
        // the edge glow shows.
        if (user == null) return;
        RigGestures.finisher(user.getId(), 1, targetId(), 0);
    }

    private void catchAct() {
        caught = true;
        // Forcing collar and climb to 1 makes the catch look complete even if the climb was cut
        // short by a compressed timeline.
        catchLit = 1; bruise = 1; collar = 1; climb = 1;
        Vec3 mark = markAt();

        // impact sounds, all on the same tick
        sound(mark, SoundEvents.PLAYER_ATTACK_STRONG, 0.95F, 0.8F);
        sound(mark, SoundEvents.SOUL_ESCAPE.value(), 0.75F, 0.6F);
        sound(mark, SoundEvents.CHAIN_BREAK, 0.65F, 0.65F);
        sound(mark, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55F, 0.55F);
        traumaNear(0.44F, 28);
        strikeTarget(1.05F, React.COWER);

        // violet burst out of the mark
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(markOut.scale(0.6)).add(jitter(0.35));
            // A random direction can cancel out the outward push; falling back to markOut avoids
            // normalising a zero vector.
            out = out.lengthSqr() < 1.0e-6 ? markOut : out.normalize();
            mote(mark, out.scale(0.12 + rnd.nextDouble() * 0.24).add(0, 0.05, 0),
                    16 + rnd.nextInt(12), 0.065F * scale,
                    rnd.nextBoolean() ? VIOLET_LIT : VIOLET, MURK, 0.016F, 0.95F);
        }

        // grit thrown up from the mark
        for (int i = 0; i < GRIT_PIECES; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(markOut.scale(0.35));
            out = out.lengthSqr() < 1.0e-6 ? markOut : out.normalize();
            mote(mark.add(jitter(collarR() * 0.25)),
                    out.scale(0.06 + rnd.nextDouble() * 0.09).add(0, 0.10 + rnd.nextDouble() * 0.07, 0),
                    34 + rnd.nextInt(16), 0.048F * scale, GRIT, MURK, GRIT_FALL, GRIT_DRAG);
        }

        // dark dust on the ground around the target
        Vec3 under = groundAt(targetCenter.x, targetCenter.z);
        double span = Math.max(drawnVictim().getXsize(), drawnVictim().getZsize());
        for (int i = 0; i < 9; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = under.add(out.scale(span * (0.4 + rnd.nextDouble() * 0.5)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.035).add(0, 0.03, 0),
                    24 + rnd.nextInt(10), 0.26F,
                    0.036F, VOID, 0.34F, 0.0018F, 0.942F);
        }
    }

    private void holdAct() {
        // The span is at least 1, so retract cannot divide by zero.
        float span = Math.max(1, homeTick - land);
        retract = Mth.clamp((age - land) / span, 0, 1);
        collar *= 0.985F;
        // The mark fades slowly until the retract is done, then faster.
        bruise *= age >= homeTick ? 0.960F : 0.992F;

        if (bruise > 0.10F && age % 3 == 0) // motes drifting off the mark
            mote(markAt().add(jitter(collarR() * 0.45)), new Vec3(0, 0.018, 0).add(jitter(0.010)),
                    14, 0.040F * scale, VIOLET, MURK, -0.002F, 0.97F);

        if (tongue != null && retract < 1 && age % 2 == 0) { // motes trailing the retracting tongue's tail
            // The tail moves from the target end back to the caster as retract grows.
            Vec3 tail = tongue[panelAt(1 - retract)];
            mote(tail.add(0, 0.04, 0).add(jitter(casterSpan() * 0.20)), flatAim().scale(-0.06).add(0, 0.012, 0),
                    12 + rnd.nextInt(6), 0.038F * scale, VIOLET, MURK, 0, 0.95F);
        }
    }

    // ═══════════════════════════ rendering ═══════════════════════════
    // The core pass draws creepers, edge, collar and catch; the tongue and the dark spheres are drawn
    // in the dark pass.

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;

        drawCreepers(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawCollar(buffer, cam, t);
        drawCatch(buffer, cam, camLeft, camUp);
    }

    /** Five wobbling threads from their starts to the mark while climbing; gone once caught. */
    private void drawCreepers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The creeper starts array is filled all at once, so checking the first entry is enough to
        // know they exist.
        if (creeperFrom[0] == null || climb <= 0.03F || caught || dying) return;
        Vec3 mark = markAt();
        float a = climb * fade;
        float w = collarR();
        for (int i = 0; i < CREEPERS; i++) {
            // The tails move at most 70% of the way, so each thread keeps some length even at full
            // climb.
            Vec3 tail = creeperAt(i).lerp(mark, ease(climb) * 0.7F); // tails close in on the mark
            Vec3[] pts = new Vec3[CREEPER_POINTS];
            for (int p = 0; p < CREEPER_POINTS; p++) {
                double f = p / (double) (CREEPER_POINTS - 1);
                // The wobble is zero at the mark end (f = 1), so every thread meets the mark
                // exactly.
                double wobble = Math.sin(f * 4.3 + t * 0.26 + i * 1.7) * w * 0.20 * (1 - f);
                pts[p] = tail.lerp(mark, f).add(aroundAim(i * 1.1 + Math.PI / 2).scale(wobble));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.07F, w * 0.02F,
                    MURK, VIOLET, 0.18F * a, 0.60F * a);
        }
    }

    /** Violet edge glow from the finisher onward, brightest at the catch. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!thrown || dying) return;
        float a = (caught ? Math.max(catchLit, 0.30F) : 0.55F) * fade;
        if (a <= 0.04F) return;
        float w = (float) (casterSpan() * 0.07);
        // Tries one edge direction first and uses the other only when the first draws nothing.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 220L, w, VIOLET, VIOLET_LIT, 0.85F * a))
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220L, w, VIOLET, VIOLET_LIT, 0.85F * a);
    }

    /** Two horizontal rings around the victim that tighten with the collar. */
    private void drawCollar(VertexConsumer buffer, Vec3 cam, float t) {
        if (collar <= 0.03F || dying) return;
        Vec3 at = collarAt();
        AABB v = drawnVictim();
        float r = collarR();
        // Before the catch the collar reaches only 55% tightness; example: collar 1 before the
        // catch gives ring radius r × 1.22, and after the catch r × 0.95.
        float tight = ease(collar) * (caught ? 1 : 0.55F); // fully tight only once caught
        float a = collar * fade;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, new Vec3(0, 1, 0),
                r * (1.55F - 0.60F * tight), (float) (v.getYsize() * 0.032), VIOLET, 0.50F * a, COLLAR_SIDES);
        // second ring bobs slowly above the first
        FxGeometry.ringDir(buffer, cam, at.x, at.y + v.getYsize() * (0.14 + 0.05 * Math.sin(t * 0.16)), at.z,
                new Vec3(0, 1, 0), r * (1.34F - 0.46F * tight), (float) (v.getYsize() * 0.018),
                VIOLET_LIT, 0.32F * a, COLLAR_SIDES);
    }

    /** The catch: a flash of disc, ring, shards and star at the mark, then a fading ring. */
    private void drawCatch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!caught) return;
        Vec3 mark = markAt();
        float w = collarR();

        if (catchLit > 0.03F) {
            float spent = 1 - catchLit;
            float a = catchLit * fade;
            Vec3 face = mark.add(markOut.scale(w * 0.45)); // pushed out from the mark

            FxGeometry.disc(buffer, cam, face, markOut, w * (0.45F + spent * 0.95F), LENS_SIDES,
                    VIOLET_LIT, VIOLET, 0.55F * a, 0.05F * a);
            FxGeometry.ringDir(buffer, cam, face.x, face.y, face.z,
                    markOut, w * (0.50F + spent * 1.50F), w * 0.09F,
                    VIOLET, 0.42F * a, COLLAR_SIDES);
            for (int i = 0; i < 4; i++) { // four shards spreading out around the aim
                Vec3 along = aroundAim(i * Math.PI / 2 + catchLit * 0.50);
                FxGeometry.shard(buffer, cam, face,
                        face.add(along.scale(w * (0.70 + spent * 1.20))).add(markOut.scale(w * 0.12)),
                        w * 0.10F * catchLit, markOut, MURK, VIOLET_LIT, 0.70F * a);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z,
                    w * 0.55F * catchLit, w * 0.13F, 5, VIOLET_LIT, VIOLET, 0.32F * a, catchLit * 0.60F);
        }

        if (bruise > 0.04F) { // outlives the flash
            // k goes from 0 to 1 as the mark fades, shrinking the ring from 1.2 to 0.5 of the
            // collar radius.
            float k = 1 - bruise; // shrinks and fades as it goes
            FxGeometry.ringDir(buffer, cam, mark.x, mark.y, mark.z, markOut,
                    w * (1.2F - 0.7F * k), w * 0.07F, VIOLET, 0.28F * bruise * fade, COLLAR_SIDES);
        }
    }

    /** Dark pass: the tongue, then dark half-spheres at the mark while climbing and after the catch. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;

        drawTongue(fog, cam);

        float w = collarR();
        Vec3 mark = markAt();
        // growing dark sphere at the mark during the climb
        if (took && climb > 0.03F && !caught) {
            // The sphere is pushed out along markOut as it grows so it stays outside the body
            // surface.
            Vec3 at = mark.add(markOut.scale(w * (0.35 + 0.30 * climb)));
            FxGeometry.sphereBand(fog, cam, at, markOut, w * 0.55F * climb,
                    -POLE, POLE, LENS_RINGS, LENS_SIDES, VOID, MURK, 0.80F * climb * fade, 0.50F * climb * fade);
        }
        // fading dark half-sphere at the mark after the catch
        if (took && bruise > 0.04F) {
            Vec3 at = mark.add(markOut.scale(w * 0.22));
            FxGeometry.sphereBand(fog, cam, at, markOut, w * (0.34F + 0.22F * bruise),
                    0, POLE, 2, LENS_SIDES, VOID, MURK, 0.72F * bruise * fade, 0.34F * bruise * fade);
        }
    }

    /** The tongue on the ground, drawn over the panels between retract and reach. */
    private void drawTongue(VertexConsumer fog, Vec3 cam) {
        if (tongue == null || dying) return;
        float head = reach, tail = retract;
        // Nothing is drawn once the retracting tail has reached the head.
        if (head - tail <= 0.01F) return;
        Vec3 side = flank();
        float half = (float) (casterSpan() * TONGUE_HALF);
        float a = 0.65F * fade;
        for (int i = 0; i < TONGUE_PANELS; i++) {
            float k0 = i / (float) TONGUE_PANELS, k1 = (i + 1) / (float) TONGUE_PANELS;
            // Each factor ramps over a quarter of a panel width, so panels switch on and off
            // smoothly as the head and tail pass them.
            float on = Mth.clamp((head - k0) * 4, 0, 1) * Mth.clamp((k1 - tail) * 4, 0, 1); // panel by panel
            if (on <= 0.01F) continue;
            Vec3 p0 = tongue[i].add(0, 0.04, 0), p1 = tongue[i + 1].add(0, 0.04, 0);
            float w0 = half * taper(i), w1 = half * taper(i + 1);
            for (int s = -1; s <= 1; s += 2) { // both sides, fading out toward the edges
                Vec3 e0 = p0.add(side.scale(w0 * s)), e1 = p1.add(side.scale(w1 * s));
                // The centre line is opaque VOID and the outer edge fully transparent MURK, giving
                // a soft-edged tongue.
                FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, VOID, a * on, p1.x, p1.y, p1.z, VOID, a * on,
                        e1.x, e1.y, e1.z, MURK, 0, e0.x, e0.y, e0.z, MURK, 0);
            }
        }
    }

    /** Half-width taper: full at both ends, narrowest in the middle. */
    private float taper(int i) {
        float f = i / (float) TONGUE_PANELS;
        // Example: points 0 and 9 give 1.0; points 4 and 5 give about 0.47 and 0.53, the narrowest
        // part.
        return 0.40F + 0.60F * Math.abs(f * 2 - 1);
    }
}
