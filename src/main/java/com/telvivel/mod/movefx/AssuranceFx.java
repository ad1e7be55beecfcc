package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Assurance finisher: violet strands search the target's body for a mark, the caster closes in while
 * a shadow wedge spreads on the ground toward the target, then the blow lands on the mark as a contact
 * hit, the mark bursts open and a bruise ring fades as it seals. Draw order: earlier calls lie BELOW
 * later ones.
 *
 * <p>All beats scale with the server's locked total: the mark is struck at {@link #landTick}
 * (on a miss the impact point is used instead), and the {@link RigGestures#finisher finisher}
 * windup is started so that its pose lands on the same beat.
 */
final class AssuranceFx extends AbstractMoveFx {

    /* palette (ARGB), each colour in one role. */
    private static final int VOID = 0xFF07050C;      // deep umbra / wound depth
    private static final int MURK = 0xFF191026;      // dark body band, fade-out colour of motes
    private static final int VIOLET = 0xFF7A2FD2;    // main glow colour of strands, rims and motes
    private static final int VIOLET_LIT = 0xFFBE86FF;// bright edge / burst colour
    private static final int GRIT = 0xFF3A342C;      // debris thrown up by the strike

    /** nominal beats on the {@link #NOMINAL}-tick reference timeline, scaled to the server's {@link #duration}. */
    private static final int NOMINAL = 44;
    private static final int FIND_END = 12;   // end of the search phase
    private static final int MARK_BY = 6;     // the mark is taken no later than here
    private static final int LAND = 24;       // the blow lands
    private static final int SHUT = 32;       // the mark seals / shadow release

    // the finisher windup starts this many ticks before the landing frame
    private static final int FINISHER_TO_IMPACT = 6;
    private static final int LEAD = 1;        // finisher gesture priority

    private static final int STRAND_POINTS = 6;
    private static final int LENS_RINGS = 3;
    private static final int LENS_SIDES = 14;
    private static final int RING_SIDES = 22;
    private static final int GRIT_PIECES = 13;
    private static final double FLOOR_LIFT = 0.04;
    private static final float POLE = 1.5708F;

    private final Entity user;        // the caster; may be null
    private final int findEnd;
    private final int markBy;         // tick the mark is taken at the latest
    private final int landTick;       // tick the blow lands
    private final int shutTick;       // tick the mark seals

    /** The mark as an OFFSET from the target's center, so it follows the target. Null until
         {@link #takeMark} (or {@link #onMissed}). */
    private Vec3 markOffset;

    /** Outward direction at the mark. */
    private Vec3 markOut = new Vec3(1, 0, 0);

    /** Per-strand start offsets from the target's center, captured when the mark is taken. */
    private static final int STRANDS = 7;
    private final Vec3[] strandFrom = new Vec3[STRANDS];

    /** The shadow wedge's spine on the ground, from the caster's feet to below the target. Built once at CLOSE. */
    private static final int POOL_PANELS = 8;
    private Vec3[] pool;
    private float woundNow;
    private float search, lens, open, bruise, shadow;  // 0..1 arcs / smoothed gates
    private boolean found, closing, struck, shut;

    AssuranceFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.findEnd = Math.max(3, beat(FIND_END));
        // The mark must be taken strictly inside the search window. Clamping to findEnd - 1 keeps
        // this true after rounding, and the floor of 2 keeps it after the age == 1 start; findEnd
        // is at least 3, so the range is never empty.
        this.markBy = Math.max(2, Math.min(this.findEnd - 1, beat(MARK_BY)));
        // At least two ticks of CLOSE always run between search and strike, even when a short
        // duration would round LAND onto FIND_END.
        this.landTick = Math.max(this.findEnd + 2, beat(LAND));
        // The seal is always at least two ticks after the strike, so the slower bruise fade always
        // has ticks before the faster one takes over.
        this.shutTick = Math.max(this.landTick + 2, beat(SHUT));
        // Called after the beats are set, so anything it reads from this instance sees final
        // timings.
        contactMove();
    }

    /** A nominal beat scaled to the server-locked duration (rounded, at least 1). */
    private int beat(int nominal) {
        // Integer product first, then float division, then rounding: with a 44-tick duration every
        // beat keeps its nominal value; at 22 ticks LAND 24 becomes 12 and MARK_BY 6 becomes 3.
        // The floor of 1 keeps a very short duration from collapsing any beat to tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The caster's box, or a box around the source if the caster is gone. */
    private AABB body() {
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** Horizontal caster size, used to size the wedge and the edge flow. */
    private double casterSpan() {
        AABB posed = posedUserBox();
        AABB box = posed != null ? posed : body();
        return Math.max(box.getXsize(), box.getZsize());
    }

    private AABB victim() {
        AABB posed = posedTargetBox(); // the posed target box when available
        return posed != null ? posed : targetBox;
    }

    /** Wound size from the target's horizontal size. */
    private float measureWound() {
        AABB v = victim();
        double span = Math.max(v.getXsize(), v.getZsize());
        return (float) span * 0.24F;
    }

    /** The wound size from the last tick, or measured now before the first tick. */
    private float wound() {
        return woundNow > 0F ? woundNow : measureWound();
    }

    /** Current mark point: the impact point until a mark is taken, then the tracked offset. */
    private Vec3 markAt() {
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    /** Current start point of strand {@code i}, following the target. */
    private Vec3 strandAt(int i) {
        return strandFrom[i] == null ? markAt() : targetCenter.add(strandFrom[i]);
    }

    /** Takes a random point on the target's body as the mark and captures the strand starts. */
    private void takeMark() {
        found = true;
        Vec3 at = onTargetBody();
        sound(at, SoundEvents.CANDLE_EXTINGUISH, 0.55F, 0.6F);
        markOffset = at.subtract(targetCenter);
        // A mark at the exact target center has no direction. In that case it faces back toward
        // the source, against dir, instead of normalizing a zero vector.
        markOut = markOffset.lengthSqr() > 1.0E-6 ? markOffset.normalize() : dir.scale(-1);
        for (int i = 0; i < STRANDS; i++) {
            // The strand starts are stored as offsets, like the mark, so the strands follow a
            // moving target instead of staying where it was when the mark was taken.
            strandFrom[i] = onTargetBody().subtract(targetCenter); // each strand starts at its own body point
        }
    }

    @Override
    protected void onTick() {
        // This decay runs before the strike sets open to 1, so on the strike tick the flash draws
        // at full strength and drops from the next tick. After that it is 0.85^n, which falls
        // below the 0.03 draw cutoff after about 22 ticks.
        open *= 0.85F;          // opening flash decays every tick

        // The wound size is measured again every tick so it follows a posed or resized target.
        // wound() uses this cached value from then on.
        woundNow = measureWound();
        if (age == 1) {
            begin();
        }

        if (age <= findEnd) {
            searchAct();         // search: strands and lens find the mark
        }
        if (age > findEnd && age < landTick) {
            closeAct();          // CLOSE: shadow builds around the caster
        }
        // The struck flag makes the strike happen once, even if age first reaches landTick by
        // skipping past it.
        if (age >= landTick && !struck) {
            strikeAct();         // STRIKE: the blow lands, once
        }
        // Settling begins on the strike tick itself, so shadow and bruise start to decay on the
        // same tick they are set.
        if (age >= landTick) {
            settleAct();         // SHUT: everything settles
        }
    }

    /** On a miss the mark is placed at {@code impactPoint}. */
    @Override
    protected void onMissed() {
        found = true;
        // A miss skips takeMark, so strandFrom stays null and drawStrands draws nothing. The mark
        // then sits at the impact point, still tracked relative to the target.
        markOffset = impactPoint.subtract(targetCenter);
        markOut = markOffset.lengthSqr() > 1.0E-6 ? markOffset.normalize() : dir.scale(-1);
    }

    /** Once at the start: opening sounds and the finisher rig gesture. */
    private void begin() {
        sound(targetCenter, SoundEvents.SCULK_BLOCK_CHARGE, 0.45F, 0.65F);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, 0.55F);
        if (user != null) {
            // start the windup so the lunge reaches the target on the landing frame
            RigGestures.finisher(user.getId(), LEAD, targetId(), Math.max(0, landTick - 1 - FINISHER_TO_IMPACT));
        }
    }

    // Search: the search value ramps up over the phase, the mark is taken once the body shape is
    // known or by markBy, violet motes stream toward the mark and dark puffs gather at it.
    private void searchAct() {
        // The search value rises by 1/findEnd each tick, so it reaches 1 exactly at findEnd. With
        // findEnd = 12 that is a step of about 0.083.
        search = Math.min(1F, search + 1F / Math.max(1, findEnd));      // 0..1 across the search window
        // The mark is taken as soon as the body shape is known, or at markBy at the latest. The
        // found flag makes sure this happens only once.
        if (!found && (bodyShape() != null || age >= markBy)) {
            takeMark();
        }
        lens = Math.min(1F, lens + 0.1F);

        Vec3 mark = markAt();
        for (int i = 0; i < 2; i++) {
            Vec3 on = onTargetBody();
            Vec3 vel = mark.subtract(on).scale(0.1);
            mote(on, vel.add(jitter(0.012)), 12 + rnd.nextInt(6), 0.05F * scale, VIOLET, MURK, 0F, 0.9F);
        }
        if (age % 3 == 0) {
            puff(mark.add(markOut.scale(wound() * 0.4)).add(jitter(wound() * 0.5)),
                    markOut.scale(0.012), 16 + rnd.nextInt(8), wound() * 0.9F, 0.012F, VOID, 0.34F);
        }
    }

    // CLOSE: the shadow wedge is laid once and fades in, dark puffs and violet motes rise from the
    // caster, the lens keeps opening.
    private void closeAct() {
        shadow = Math.min(1F, shadow + 0.14F);

        // The wedge is laid and the cue played once, on the first CLOSE tick. Before that, pool is
        // null, and renderDark skips the wedge.
        if (!closing) {
            closing = true;
            layPool();
            sound(body().getCenter(), SoundEvents.SCULK_CATALYST_BLOOM, 0.4F, 0.6F);
            traumaNear(0.10F, 22.0);   // light shake; the strong one is at the strike
        }
        if (age % 2 == 0) {
            puff(onCasterBody(), jitter(0.02).add(0, 0.008, 0), 14 + rnd.nextInt(6),
                    0.16F, 0.012F, VOID, 0.3F);
        }
        if (age % 3 == 0) {
            mote(onCasterBody(), jitter(0.02), 10 + rnd.nextInt(5), 0.04F * scale, VIOLET, MURK, 0F, 0.96F);
        }
        lens = Math.min(1F, lens + 0.06F);
    }

    /** Samples the ground from the caster's feet to below the target center for the shadow wedge. */
    private void layPool() {
        Vec3 from = casterGround();
        // Both wedge ends are taken at ground height, so the spine lies on the terrain rather than
        // at body height.
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        pool = new Vec3[POOL_PANELS + 1];
        for (int i = 0; i <= POOL_PANELS; i++) {
            double f = i / (double) POOL_PANELS;
            double x = from.x + (to.x - from.x) * f;
            double z = from.z + (to.z - from.z) * f;
            // Each of the 9 samples gets its own ground height, so the wedge follows uneven floor
            // between caster and target.
            pool[i] = groundAt(x, z);
        }
    }

    // STRIKE: the hit lands on the target, camera shake, impact sounds, a violet burst out of the
    // mark, grit thrown upward and dark puffs on the ground around the target.
    private void strikeAct() {
        struck = true;

        open = 1F;
        bruise = 1F;
        // Zeroing the lens hides the rim and the dark dome at the same moment the opening takes
        // over.
        lens = 0F;   // the search lens is done

        strikeTarget(1.45F, React.CRUMPLE);
        traumaNear(0.52F, 30.0);

        Vec3 mark = markAt();
        sound(mark, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.75F);
        sound(mark, SoundEvents.SOUL_ESCAPE.value(), 0.9F, 0.55F);
        sound(mark, SoundEvents.ENDER_EYE_DEATH, 0.7F, 0.7F);
        sound(mark, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 0.65F);

        // violet burst biased outward along the mark direction
        for (int i = 0; i < 28; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(markOut.scale(0.7))
                    .add(jitter(0.35));
            // A random horizontal direction can cancel markOut almost exactly. This falls back to
            // the mark direction instead of normalizing a near-zero vector.
            out = out.lengthSqr() < 1e-6 ? markOut : out.normalize();
            mote(mark, out.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.06, 0), 16 + rnd.nextInt(12),
                    0.07F * scale, rnd.nextBoolean() ? VIOLET_LIT : VIOLET, MURK, 0.018F, 0.95F);
        }
        // grit thrown up and out, falling back under gravity
        for (int i = 0; i < GRIT_PIECES; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(markOut.scale(0.4));
            out = out.lengthSqr() < 1e-6 ? markOut : out.normalize();
            mote(mark.add(jitter(wound() * 0.4)),
                    out.scale(0.07 + rnd.nextDouble() * 0.1).add(0, 0.11 + rnd.nextDouble() * 0.08, 0),
                    34 + rnd.nextInt(16), 0.05F * scale, GRIT, MURK, 0.03F, 0.96F);
        }
        // dark puffs on the ground in a ring around the target, drifting outward
        for (int i = 0; i < 10; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1F, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = groundAt(targetCenter.x, targetCenter.z).add(out.scale(victim().getXsize() * (0.4 + rnd.nextDouble() * 0.6)));
            // The ground is sampled again at the offset point, so each puff rests on the local
            // floor height.
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.025, 0),
                    24 + rnd.nextInt(12), 0.28F, 0.04F, VOID, 0.32F, 0.0016F, 0.94F);
        }
    }

    // SHUT: shadow fades, the bruise fades (faster after shutTick), seal sounds once at shutTick.
    private void settleAct() {
        shadow *= 0.93F;
        // The bruise fades slowly before the seal (0.99 per tick) and faster after it (0.965 per
        // tick). It drops below the 0.1 mote cutoff about 65 ticks after the seal.
        bruise *= age >= shutTick ? 0.965F : 0.99F;

        // Matching age exactly, plus the shut flag, plays the seal sounds only once.
        if (age == shutTick && !shut) {
            shut = true;
            sound(markAt(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.55F);
            sound(markAt(), SoundEvents.SCULK_VEIN_BREAK, 0.35F, 0.6F);
        }
        // slow violet motes leaking from the mark while the bruise lasts
        if (bruise > 0.1F && age % 3 == 0) {
            mote(markAt().add(jitter(wound() * 0.8)), new Vec3(0, 0.02, 0).add(jitter(0.01)), 14,
                    0.04F * scale, VIOLET, MURK, -0.002F, 0.97F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        // Call order sets the layering: strands lowest, the opening on top.
        drawStrands(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawRim(buffer, cam, camLeft, camUp, t);
        drawOpen(buffer, cam, camLeft, camUp);
    }

    /** Violet edge flow around the caster from the end of the search on: follows the shadow before
         the strike, then the opening flash (at least 0.3) after it. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (age < findEnd || dying) {
            return;
        }
        // After the strike the edge flow never drops below 0.3 of fade, even when the flash has
        // decayed.
        float a = (struck ? Math.max(open, 0.3F) : shadow) * fade;
        if (a <= 0.04F) {
            return;
        }
        float w = (float) (casterSpan() * 0.07);
        // try one side first, fall back to the other
        if (!edgeFlow(buffer, cam, camLeft, camUp, +1, 220L, w, VIOLET, VIOLET_LIT, 0.85F * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220L, w, VIOLET, VIOLET_LIT, 0.85F * a);
        }
    }

    /** Wavy ribbons from the captured body points toward the mark, pulled in as the search progresses;
         gone at the strike. Sizes scale with the wound. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (strandFrom[0] == null || search <= 0.03F || struck) {
            return;
        }
        Vec3 mark = markAt();
        float pull = Math.min(1F, search);
        float a = search * fade;
        for (int i = 0; i < STRANDS; i++) {
            // With pull capped at 0.72, the tail never fully reaches the mark, so the strands keep
            // some length.
            Vec3 tail = strandAt(i).lerp(mark, pull * 0.72F);   // tail end slides toward the mark
            // sine wobble across the strand, fading to zero at the mark
            Vec3[] pts = new Vec3[STRAND_POINTS];
            for (int p = 0; p < STRAND_POINTS; p++) {
                // The divisor 5.0 equals STRAND_POINTS - 1, so f runs from 0 to 1 along the
                // strand. It must change together with STRAND_POINTS.
                double f = p / 5.0;
                double wobble = Math.sin(f * 4.1 + t * 0.3 + i * 1.7) * wound() * 0.35 * (1.0 - f);
                pts[p] = tail.lerp(mark, f).add(aroundAim(i * 0.9 + Math.PI / 2).scale(wobble));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, wound() * 0.10F, wound() * 0.03F,
                    MURK, VIOLET, 0.2F * a, 0.65F * a);
        }
    }

    /** Lens ring and a small four-point star in front of the mark once it is found, until the strike. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!found || lens <= 0.03F || struck) {
            return;
        }
        Vec3 at = markAt().add(markOut.scale(wound() * lens));
        float a = lens * fade;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, markOut,
                wound() * (0.85F + 0.25F * lens), wound() * 0.16F, VIOLET, 0.55F * a, RING_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                wound() * 0.55F * lens, wound() * 0.12F, 4, VIOLET_LIT, VIOLET, 0.28F * a, t * 0.18F);
    }

    /** After the strike: the opening (disc, cone, four shards and a star) growing as {@code open}
         decays, then a shrinking bruise ring at the mark. */
    private void drawOpen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!struck) {
            return;
        }
        Vec3 mark = markAt();
        float w = wound();
        if (open > 0.03F) {
            float spent = 1F - open;      // grows from 0 to 1 as the opening ages
            float a = open * fade;
            Vec3 face = mark.add(markOut.scale(w * 0.55F));
            FxGeometry.disc(buffer, cam, face, markOut, w * (0.8F + spent * 1.5F), 14, VIOLET_LIT, VIOLET, 0.55F * a, 0.05F * a);
            FxGeometry.cylinder(buffer, cam, mark.subtract(markOut.scale(w * 0.4)),
                    mark.add(markOut.scale(w * (1.0F + spent * 1.6F))),
                    w * 0.55F, 0.0F, 14, VIOLET, VIOLET_LIT, 0.4F * a, 0.0F);
            for (int i = 0; i < 4; i++) {
                Vec3 along = aroundAim(i * Math.PI / 2 + open * 0.6);
                FxGeometry.shard(buffer, cam, face, face.add(along.scale(w * (1.1F + spent * 1.9F)))
                        .add(markOut.scale(w * 0.15)), w * 0.13F * open, MURK, VIOLET_LIT, 0.7F * a);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z,
                    w * 0.9F * open, w * 0.2F, 5, VIOLET_LIT, VIOLET_LIT, 0.35F * a, open * 0.5F);
        }
        if (bruise > 0.04F) {
            float k = 1F - bruise;
            FxGeometry.ringDir(buffer, cam, mark.x, mark.y, mark.z, markOut,
                    w * (1.9F - 1.1F * k), w * 0.12F, VIOLET, 0.30F * bruise * fade, RING_SIDES);
        }
    }

    /** Dark layer: a dark dome at the mark while the lens is open, a dark half-dome while the bruise
         lasts, and the tapered shadow wedge on the ground from the caster toward the target. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        float w = wound();
        Vec3 mark = markAt();
        if (found && lens > 0.03F && !struck) {
            Vec3 at = mark.add(markOut.scale(w * (0.55 + 0.45 * lens)));
            // The band runs from -POLE to POLE (±π/2), which makes a full dome around markOut.
            FxGeometry.sphereBand(fog, cam, at, markOut, w * lens, -POLE, POLE, LENS_RINGS, LENS_SIDES,
                    VOID, MURK, 0.85F * lens * fade, 0.55F * lens * fade);
        }
        if (found && bruise > 0.04F) {
            Vec3 at = mark.add(markOut.scale(w * 0.3));
            // Starting the band at 0 draws only the outward half-dome.
            FxGeometry.sphereBand(fog, cam, at, markOut, w * (0.55F + 0.35F * bruise), 0.0F, POLE, 2, LENS_SIDES,
                    VOID, MURK, 0.75F * bruise * fade, 0.35F * bruise * fade);
        }
        if (shadow > 0.03F && pool != null) {
            float half = (float) (casterSpan() * 0.55);   // half width of the wedge
            Vec3 side = shadowSide();
            float a = 0.6F * shadow * fade;
            for (int i = 0; i < POOL_PANELS; i++) {
                // Pool holds POOL_PANELS + 1 points, so i + 1 is always in range.
                Vec3 p0 = pool[i].add(0, FLOOR_LIFT, 0), p1 = pool[i + 1].add(0, FLOOR_LIFT, 0);
                float k0 = taper(i), k1 = taper(i + 1);
                Vec3 o0 = side.scale(half * k0), o1 = side.scale(half * k1);
                // one quad per side, dark at the spine fading out at the edge
                for (int s2 = -1; s2 <= 1; s2 += 2) {
                    Vec3 e0 = p0.add(o0.scale(s2));
                    Vec3 e1 = p1.add(o1.scale(s2));
                    FxGeometry.quadShaded(fog, cam,
                            p0.x, p0.y, p0.z, VOID, a * k0,
                            p1.x, p1.y, p1.z, VOID, a * k1,
                            e1.x, e1.y, e1.z, MURK, 0F,
                            e0.x, e0.y, e0.z, MURK, 0F);
                }
            }
        }
    }

    /** Width factor along the wedge: 1 at both ends, 0.45 in the middle. */
    private float taper(int i) {
        float f = i / (float) POOL_PANELS;               // 0 at the caster .. 1 at the target
        // Examples: i = 0 or 8 gives 1, and i = 4 gives 0.45, so the wedge narrows in the middle.
        return 0.45F + 0.55F * Math.abs(f * 2F - 1F);
    }

    /** A horizontal unit vector perpendicular to the facing, for the wedge offsets. */
    private Vec3 shadowSide() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When dir is vertical it has no horizontal part, so the X axis is used instead of
        // normalizing a zero vector.
        Vec3 f = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        return new Vec3(-f.z, 0, f.x);
    }
}
