package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * PLUCK: the user marks a berry on the foe, dashes in, snatches it at the strike point, carries it
 * back to the mouth and swallows it.
 *
 *   MARK       pale motes around the mouth and a pull line to the berry (0 to MARK_END)
 *   STOOP      dash motes and a wedge at the mouth (MARK_END to LAND)
 *   SNATCH     strike, stab pin, berry pops free, dust and a scuff ring under the foe (LAND)
 *   CARRY      the berry travels from the foe to the mouth (LAND to mouth tick)
 *   SWALLOW    the berry sinks down the throat, a wash ring on the caster's ground, then a burp
 *
 * Sizes on the foe follow the victim's box; sizes at the caster follow the caster's box. On a miss
 * the berry is never carried.
 */
final class PluckFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFE9F7FF;
    private static final int SKY = 0xFFAFD9FF;
    private static final int GHOST = 0xFFC8E4FF;
    private static final int BERRY = 0xFFE03A4C;
    private static final int BERRY_DEEP = 0xFF6E121D;
    private static final int HUSK = 0xFF8A6A34;
    private static final int DUST = 0xFF6E6252;

    private static final int NOMINAL = 40;
    private static final int MARK_END = 9;
    private static final int LAND = 20;
    private static final int CARRY = 6;
    private static final int GULP = 4;
    private static final int HEADBUTT_LAG = 5;
    private static final int BERRY_RINGS = 3;
    private static final int BERRY_SIDES = 10;
    private static final int SPIKE_SIDES = 12;
    private static final int LINE_POINTS = 7;
    private static final float POLE = 1.5708F;
    private static final int FLOOR_ARCS = 12;
    private static final double FLOOR_LIFT = 0.06;

    private final Entity user;
    // Phase ticks, scaled from the nominal 40-tick timeline.
    private final int markEnd;
    private final int landTick;
    private final int mouthTick;
    private final int downTick;
    // Latest tick at which the berry gets seated on the target, even without a body shape.
    private final int seatBy;

    private Vec3 berryOff;    // berry offset from the target centre
    private Vec3 stabAt;      // strike impact point
    private Vec3 freedAt;      // where the snatched berry leaves the victim
    private Vec3 scuffAt;      // ground under the target at the snatch
    private Vec3 washAt;       // caster's ground at the gulp
    private final double[] scuffY = new double[FLOOR_ARCS];
    private final double[] washY = new double[FLOOR_ARCS];
    private double reachNow;
    private float sight;
    private float stab;
    private float wash;
    private boolean seated;
    private boolean snatched;
    private boolean ate;

    PluckFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        markEnd = Math.max(2, beat(MARK_END));
        // The snatch lands at the later of the scaled LAND beat and 46% of the run, and always at
        // least two ticks after the mark ends. Example: duration 20 gives markEnd 5 and beat(LAND)
        // 10, while ceil(9.2) is 10, so landTick is 10.
        landTick = Math.max(markEnd + 2, Math.max(beat(LAND), (int) Math.ceil(duration * 0.46f)));
        // Carry and gulp each last at least two ticks, so mouthTick > landTick and downTick >
        // mouthTick hold for any duration, and the divisions by their spans stay positive.
        mouthTick = landTick + Math.max(2, beat(CARRY));
        downTick = mouthTick + Math.max(2, beat(GULP));
        // Seating waits for a body shape but is forced two ticks before the mark ends, so the pull
        // line has a berry to aim at before STOOP starts.
        seatBy = Math.max(2, markEnd - 2);

        contactMove();
    }

    /**
     * Rescales a nominal 40-tick beat to this run's duration, never below 1. Example: duration 60
     * turns 6 into 9.
     */
    private int beat(int n) {
        return Math.max(1, Math.round(n * duration / (float) NOMINAL));
    }

    private AABB body() {
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        // Without a live user, a box of fixed size around the source stands in, so reach() stays
        // positive.
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB body = drawn();
        return Math.max(body.getYsize(), Math.max(body.getXsize(), body.getZsize()));
    }

    // Caster size, re-measured every tick; falls back to a fresh measurement before the first tick.
    private double reach() {
        // A zero reachNow means no tick has run yet; render calls before the first tick measure on
        // the spot instead of scaling everything to nothing.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private double victimReach() {
        // On a miss the posed target box is skipped and the plain target box is used.
        AABB posed = missed ? null : posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private float carried(float step) {
        if (!snatched || missed) {
            return 0f;
        }
        // The span is clamped to 1 so the division is safe; the result is clamped to 0..1, so the
        // berry stays on the victim before landTick and at the mouth after mouthTick.
        float span = Math.max(1f, mouthTick - landTick);
        return Math.max(0f, Math.min(1f, (step - landTick) / span));
    }

    /** Point the held berry rides on: the target's drawn box on a miss, otherwise the target centre. */
    private Vec3 berryHost() {
        Entity en = targetEntity();
        return missed && en != null ? drawnBox(en).getCenter() : targetCenter;
    }

    private Vec3 berryAt(float step) {
        if (snatched && !missed) {
            // Falls back to the impact point when the snatch ran before freedAt could be set.
            Vec3 from = freedAt != null ? freedAt : impactPoint;
            return from.lerp(mouth(), carried(step));
        }
        Vec3 host = berryHost();
        // Before seating, berryOff is null and the berry sits on the host itself.
        return berryOff == null ? host : host.add(berryOff);
    }

    /** Berry radius: victim-sized while held, growing to caster size while carried, shrinking while swallowed. */
    private float berrySize(float step) {
        float k = carried(step);
        // Radius blends from victim size toward caster size as the carry advances, so it stays
        // right when the two differ greatly.
        double radius = victimReach() + (reach() - victimReach()) * k;
        float fade = (missed || step <= mouthTick)
                ? 1f : Math.max(0f, 1f - (step - mouthTick) / Math.max(1, downTick - mouthTick));
        // Example: victim and caster reach 2 at k 0 give 2 times 0.085, a radius of 0.17; at full
        // carry the 0.25 shrink leaves 0.1275 before the fade.
        return (float) (radius * 0.085) * (1f - k * 0.25f) * fade;
    }

    @Override
    protected void onTick() {
        // The stab decays by a constant factor each tick, so the stab pin and scuff ring fade out
        // over time.
        stab *= 0.83f;
        reachNow = measureReach();

        if (age == 1) {
            open();
        }
        if (age <= markEnd) {
            markAct();
        }
        if (age > markEnd && age < landTick) {
            stoopAct();
        }
        // The snatched flag makes this fire once, even on ticks that pass landTick late.
        if (age >= landTick && !snatched) {
            snatchAct();
        }
        // On a miss the berry is never eaten, so the wash ring and gulp never appear.
        if (age >= mouthTick && !ate && !missed) {
            eatAct();
        }
        if (age > landTick) {
            trailAct();
        }

        // Floor heights are re-sampled only while the matching ring is still visible.
        if (stab > 0.05f) {
            refreshScuff();
        }
        if (wash > 0.05f) {
            refreshWash();
        }
    }

    /** On a miss after the snatch, re-centre the stab and scuff on the current impact and ground. */
    @Override
    protected void onMissed() {
        // Before the snatch nothing is placed yet, so there is nothing to move.
        if (snatched) {
            stabAt = impactPoint;
            scuffAt = groundAt(targetCenter.x, targetCenter.z);
            refreshScuff();
        }
    }

    private void open() {
        sight = 1f;
        sound(body().getCenter(), SoundEvents.BREEZE_INHALE, 0.35f, 1.55f);
        sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.25f, 1.8f);
        // The headbutt starts HEADBUTT_LAG ticks before the snatch.
        headbuttSelf(Math.max(0, landTick - 1 - HEADBUTT_LAG));
    }

    /** Seats the berry on the target's body as an offset from the target centre. */
    private void seatFruit() {
        seated = true;
        // Storing an offset rather than a world point keeps the berry on the target as it moves.
        berryOff = onTargetBody().subtract(targetCenter);
    }

    // MARK (0 to MARK_END): motes drifting in around the mouth, user-anchored.
    private void markAct() {
        if (!seated && (bodyShape() != null || age >= seatBy)) {
            seatFruit();
        }

        Vec3 eye = mouth();
        for (int i = 0; i < 2; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4));
            // A near-zero vector cannot be normalized; the aim direction takes its place.
            out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
            mote(eye.add(out.scale(reach() * (0.22 + rnd.nextDouble() * 0.2))), out.scale(-0.05),
                    8 + rnd.nextInt(4), 0.040f * scale, PALE, SKY, 0f, 0.95f);
        }
        // One tick halfway through the mark, at least tick 2, plays the idle cue.
        if (age == Math.max(2, markEnd / 2)) {
            sound(eye, SoundEvents.BREEZE_IDLE_AIR, 0.3f, 1.5f);
        }
    }

    // STOOP (MARK_END to LAND): the dash toward the target, user-anchored.
    private void stoopAct() {
        if (age == markEnd + 1) {
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.85f, 1.5f);
            sound(body().getCenter(), SoundEvents.ELYTRA_FLYING, 0.55f, 1.65f);
        }
        Vec3 eye = mouth();
        for (int i = 0; i < 3; i++) {
            mote(eye.add(jitter(reach() * 0.07)), dir.scale(-0.1).add(jitter(0.025)),
                    7 + rnd.nextInt(4), 0.050f * scale, PALE, WHITE, 0f, 0.94f);
        }
    }

    // SNATCH (LAND): strike, sparks at the impact, the berry popping free and dust under the target.
    private void snatchAct() {
        snatched = true;
        stab = 1f;     // the stab pin starts full and decays every tick
        sight = 0f;    // the pull line is no longer needed
        stabAt = impactPoint;
        scuffAt = groundAt(targetCenter.x, targetCenter.z);
        strikeTarget(0.9f, React.SNAP);
        traumaNear(0.30f, 24.0);

        sound(stabAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 1.3f);
        sound(stabAt, SoundEvents.BREEZE_DEFLECT, 0.55f, 1.55f);
        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .add(dir.scale(-0.4)).add(jitter(0.3));
            // Sparks spray back toward the caster; if the random sum cancels, they fall back to
            // straight back along the aim.
            out = out.lengthSqr() < 1e-6 ? dir.scale(-1.0) : out.normalize();
            mote(stabAt, out.scale(0.14 + rnd.nextDouble() * 0.24), 12 + rnd.nextInt(9),
                    0.060f * scale, rnd.nextBoolean() ? WHITE : PALE, SKY, 0.010f, 0.95f);
        }

        // The berry leaves the victim at its seated point.
        if (!missed) {
            // Without a seated offset the berry is released at the impact point.
            freedAt = berryOff == null ? impactPoint : targetCenter.add(berryOff);
            sound(freedAt, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.9f, 0.85f);
            for (int i = 0; i < 5; i++) {
                mote(freedAt.add(jitter(victimReach() * 0.05)),
                        jitter(0.05).add(0.0, 0.04, 0.0),
                        34 + rnd.nextInt(16), 0.05f * scale, HUSK, BERRY_DEEP, 0.022f, 0.96f);
            }
        }

        // Dust puffs spread outward on the ground around the target, sized by the victim.
        for (int i = 0; i < 8; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            Vec3 spot = scuffAt.add(out.scale(victimReach() * (0.20 + rnd.nextDouble() * 0.36)));
            // Each puff is placed on the floor under its own spot, so dust follows uneven ground
            // rather than the target's height.
            puff(groundAt(spot.x, spot.z).add(0.0, 0.06, 0.0).add(jitter(0.1)), out.scale(0.04 + rnd.nextDouble() * 0.035)
                            .add(0.0, 0.03, 0.0), 20 + rnd.nextInt(10), 0.24f, 0.04f, DUST,
                    0.26f, 0.0016f, 0.94f);
        }
    }

    // EAT (mouth tick): the gulp at the mouth and a wash ring on the caster's ground.
    private void eatAct() {
        ate = true;
        wash = 1f;
        washAt = casterGround();
        Vec3 eye = mouth();
        sound(eye, SoundEvents.FOX_BITE, 0.7f, 1.35f);
        sound(eye, SoundEvents.ITEM_PICKUP, 0.6f, 1.2f);
        for (int i = 0; i < 14; i++) {
            mote(onCasterBody(), new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                    16 + rnd.nextInt(8), 0.045f * scale, BERRY, PALE, -0.001f, 0.96f);
        }
    }

    // TRAIL (after LAND): juice motes behind the carried berry, then the burp.
    private void trailAct() {
        wash *= 0.94f;

        // The trail stops at the mouth, and only every other tick spawns a mote.
        if (age < mouthTick && age % 2 == 0) {
            Vec3 at = berryAt(age);
            mote(at.add(jitter(victimReach() * 0.04)), jitter(0.02).add(0.0, -0.01, 0.0),
                    10, 0.040f * scale, BERRY, BERRY_DEEP, 0.006f, 0.96f);
        }
        // The burp fires once, on the exact down tick, and only after a hit.
        if (!missed && age == downTick) {
            sound(mouth(), SoundEvents.PLAYER_BURP, 0.35f, 1.25f);
        }
    }

    /** Scuff ring radius, widening as the stab fades. */
    private float scuffRadius() {
        // Grows from 0.32 to 0.92 of victim reach as stab falls from 1 to 0.
        return (float) (victimReach() * (0.32 + (1.0f - stab) * 0.6));
    }

    private float washRadius() {
        // Grows from 0.45 to 1.40 of caster reach as wash fades.
        return (float) (reach() * (0.45 + (1.0f - wash) * 0.95));
    }

    /** Samples the ground height under the middle of each scuff arc. */
    private void refreshScuff() {
        if (scuffAt == null) {
            return;
        }
        float r = scuffRadius();
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // Samples the middle angle of arc i, matching the a0..a1 span that drawRings draws for
            // the same index.
            double mid = (Math.PI * 2.0 / FLOOR_ARCS) * (i + 0.5);
            scuffY[i] = surfaceUnder(scuffAt.x + Math.cos(mid) * r,
                    scuffAt.z + Math.sin(mid) * r, scuffAt.y);
        }
    }

    private void refreshWash() {
        if (washAt == null) {
            return;
        }
        float r = washRadius();
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double mid = (Math.PI * 2.0 / FLOOR_ARCS) * (i + 0.5);
            washY[i] = surfaceUnder(washAt.x + Math.cos(mid) * r,
                    washAt.z + Math.sin(mid) * r, washAt.y);
        }
    }

    // ---------------------------------------------------------------------------------------- RENDER

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam,
                              Vector3f left, Vector3f up, float partialTick) {
        // Nearly faded effects skip every draw call.
        if (fade <= 0.03f) {
            return;
        }
        drawSight(buf, cam, left, up, partialTick);
        drawWedge(buf, cam, left, up, partialTick);
        drawStab(buf, cam, left, up);
        drawBerry(buf, cam, left, up, partialTick);
        drawSwallow(buf, cam, left, up, partialTick);
        drawRings(buf, cam);
    }

    // Pull line from the mouth to the seated berry, bowing less as it draws in.
    private void drawSight(VertexConsumer buf, Vec3 cam,
                           Vector3f left, Vector3f up, float t) {
        if (sight <= 0.03f || snatched || dying || berryOff == null) {
            return;
        }
        // The line draws in over the mark phase; the bow shrinks to nothing as draw reaches 1.
        float draw = Math.min(1f, t / Math.max(1, markEnd));
        Vec3 from = mouth();
        Vec3 to = berryAt(t);
        Vec3[] pts = new Vec3[LINE_POINTS];
        double swell = reach() * 0.05 * (1.0 - draw);
        for (int i = 0; i < LINE_POINTS; i++) {
            double f = i / (double) (LINE_POINTS - 1);
            double bow = Math.sin(f * Math.PI) * swell;
            pts[i] = from.lerp(to, f).add(aroundAim(Math.PI / 2.0).scale(bow));
        }
        float a = sight * fade * (0.35f + draw * 0.45f);
        FxGeometry.ribbon(buf, cam, left, up, pts,
                (float) (reach() * 0.022), (float) (reach() * 0.008),
                SKY, WHITE, 0.55f * a, 0.8f * a);
    }

    // STOOP WEDGE (MARK_END to LAND): user-anchored.
    private void drawWedge(VertexConsumer buf, Vec3 cam,
                            Vector3f left, Vector3f up, float t) {
        if (snatched || dying) {
            return;
        }
        // Wedge growth runs 0..1 across STOOP; the Math.max guards against a zero-length phase.
        float k = Math.min(1f, Math.max(0f, (t - markEnd) / Math.max(1, landTick - markEnd)));
        if (k <= 0.02f) {
            return;
        }
        Vec3 eye = mouth();
        float r = (float) (reach() * 0.1) * k;
        FxGeometry.cylinder(buf, cam, eye.subtract(dir.scale(r * 0.8)),
                eye.add(dir.scale(r * 2.4)), r, 0f, SPIKE_SIDES, SKY, WHITE, 0.34f * k * fade, 0f);
        FxGeometry.starBurst(buf, cam, left, up, eye.x, eye.y, eye.z,
                r * 1.5f, r * 0.34f, 4, WHITE, PALE, 0.26f * k * fade, t * 0.4f);
    }

    // STAB PIN: the strike marked at the impact, widening and fading as the stab decays.
    private void drawStab(VertexConsumer buf, Vec3 cam,
                           Vector3f left, Vector3f up) {
        if (stab <= 0.03f || stabAt == null) {
            return;
        }
        float open = 1f - stab; // 0 = fresh strike, 1 = fully faded
        float a = stab * fade;
        float r = (float) (reach() * 0.16) * (1f + open * 0.8f);
        // Cone along the aim direction at the impact.
        FxGeometry.cylinder(buf, cam, stabAt.add(dir.scale(r * 1.4)),
                stabAt.subtract(dir.scale(r * 0.4)), 0f, r, SPIKE_SIDES,
                WHITE, SKY, 0f, 0.55f * a);
        FxGeometry.ringDir(buf, cam, stabAt.x, stabAt.y, stabAt.z, dir,
                r * (0.9f + open * 1.6f), r * 0.22f, PALE, 0.48f * a, 18);
        FxGeometry.starBurst(buf, cam, left, up, stabAt.x, stabAt.y, stabAt.z,
                r * 0.7f, r * 0.15f, 4, WHITE, SKY, 0.32f * a, stab * 0.45f);
    }

    // BERRY: at its current point, held on the victim or carried to the mouth.
    private void drawBerry(VertexConsumer buf, Vec3 cam,
                           Vector3f left, Vector3f up, float t) {
        // After a hit the berry is gone past downTick; on a miss it stays on the target.
        if (berryOff == null || (!missed && t > downTick)) {
            return;
        }
        float r = berrySize(t);
        // Tiny radii, such as a swallowed berry near its end, are skipped.
        if (r <= 0.005f) {
            return;
        }
        Vec3 p = berryAt(t);

        // Banded sphere body plus a small highlight.
        FxGeometry.sphereBand(buf, cam, p, new Vec3(0, 1, 0), r,
                -POLE, POLE, BERRY_RINGS, BERRY_SIDES, BERRY_DEEP, BERRY, 0.85f * fade, 0.95f * fade);
        FxGeometry.starBurst(buf, cam, left, up, p.x - left.x * r * 0.35,
                p.y + r * 0.35, p.z - left.z * r * 0.35, r * 0.55f, r * 0.14f, 4,
                WHITE, PALE, 0.45f * fade, t * 0.2f);
    }

    // SWALLOW (mouth tick to down tick): the berry travelling down from the mouth.
    private void drawSwallow(VertexConsumer buf, Vec3 cam,
                              Vector3f left, Vector3f up, float t) {
        if (!ate || t < mouthTick || t > downTick || dying) {
            return;
        }
        // downTick is at least mouthTick plus 2, so k runs 0..1 over the swallow.
        float k = (t - mouthTick) / Math.max(1, downTick - mouthTick);
        Vec3 mouthPt = mouth();
        Vec3 from = mouthPt.add(dir.scale(-reach() * 0.09));
        Vec3 to = from.subtract(0.0, reach() * 0.34, 0.0).add(dir.scale(-reach() * 0.09));
        Vec3 p = from.lerp(to, k);
        float r = (float) (reach() * 0.055) * (1f - k * 0.5f);
        FxGeometry.sphereBand(buf, cam, p, new Vec3(0, 1, 0), r,
                -POLE, POLE, 2, BERRY_SIDES, BERRY_DEEP, BERRY, 0.55f * (1f - k) * fade, 0.7f * (1f - k) * fade);
        FxGeometry.segment(buf, cam, left, up, from, p, r * 0.8f, BERRY, 0.30f * (1f - k) * fade);
    }

    /** Ground rings: the scuff under the target and the wash under the caster, following the floor. */
    private void drawRings(VertexConsumer buf, Vec3 cam) {
        float thick;
        // Each arc takes its own sampled floor height, lifted slightly so the ring does not sink
        // into the ground.
        if (stab > 0.03f && scuffAt != null) {
            float r = scuffRadius();
            thick = (float) (victimReach() * 0.13);
            float a = 0.28f * stab * fade;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = (Math.PI * 2.0 / FLOOR_ARCS) * i;
                double a1 = (Math.PI * 2.0 / FLOOR_ARCS) * (i + 1);
                FxGeometry.ringArc(buf, cam, scuffAt.x, scuffY[i] + FLOOR_LIFT,
                        scuffAt.z, r, thick, a0, a1, GHOST, a, 2);
            }
        }
        if (wash > 0.03f && washAt != null) {
            float r = washRadius();
            thick = (float) (reach() * 0.16);
            float a = 0.24f * wash * fade;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = (Math.PI * 2.0 / FLOOR_ARCS) * i;
                double a1 = (Math.PI * 2.0 / FLOOR_ARCS) * (i + 1);
                FxGeometry.ringArc(buf, cam, washAt.x, washY[i] + FLOOR_LIFT,
                        washAt.z, r, thick, a0, a1, PALE, a, 2);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam,
                              Vector3f left, Vector3f up, float t) {
        // Uses the same visibility rules as drawBerry so the dark pass and the berry appear
        // together.
        if (berryOff == null || (!missed && t > downTick) || fade <= 0.03f) {
            return;
        }
        float r = berrySize(t);
        if (r <= 0.005f) {
            return;
        }
        Vec3 p = berryAt(t);
        FxGeometry.sphereBand(buf, cam, p, new Vec3(0, 1, 0), r * 0.92f, -POLE, POLE,
                2, BERRY_SIDES, BERRY_DEEP, BERRY_DEEP, 0.6f * fade, 0.6f * fade);
    }
}
