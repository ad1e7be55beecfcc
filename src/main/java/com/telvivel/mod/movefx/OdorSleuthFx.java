package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Scent-tracking move effect: scent is drawn in at the caster, a trail of
 * marks lights up along the ground toward the target, tendrils cling to the
 * target's body and a thread links the caster's mouth to the target's face.
 */
final class OdorSleuthFx extends AbstractMoveFx {
    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int WARM_WHITE  = 0xFFFFF4E2;
    private static final int PALE_TRAIL  = 0xFFFFE9A8;
    private static final int GOLD        = 0xFFFFC53A;
    private static final int NOMINAL = 46;   // 2.3 s at 20 TPS
    private static final int CAST_N  = 10;   // end of the cast phase
    private static final int TRAIL_N = 28;   // end of the trail phase
    private static final int CLING_N = 38;   // end of the cling phase
    private static final int MARKS  = 9;
    private static final int CLINGS = 10;     // tendrils riding the target
    private static final int RIBBON_SEGS = 6;
    private static final int FOOT_ARCS   = 12;// arcs in the ring around the target's feet
    private static final int CASTS = 4;
    private static final double BED_LIFT  = 0.04;
    private static final double FACE_CLEAR = 0.08;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final int castEnd, trailEnd, clingEnd;
    private final Vec3[] marks = new Vec3[MARKS];      // trail points on the ground
    private final Vec3[] footRing = new Vec3[FOOT_ARCS]; // ground points around the target
    private final Vec3[] clingOff = new Vec3[CLINGS];  // tendril roots relative to the target centre
    private int clings;                                // tendrils laid
    private double reachNow, bodyHalf, bodyTall;
    private float found;        // flash when the target is found, decays each tick
    private float ringOpen;     // how far the foot ring has opened
    private float held;         // fades the tendrils during the hold phase
    private int lit;            // trail marks lit so far
    OdorSleuthFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.castEnd  = Math.max(CASTS,        beat(CAST_N));  // keep the cast phase at least a few ticks long
        // Trail marks land one by one across trailEnd - castEnd ticks, so at least 9 ticks are
        // kept even when the scaled beat comes out shorter.
        this.trailEnd = Math.max(castEnd + 9,  beat(TRAIL_N)); // room for the 9 trail marks to actually land
        // Capped at duration - 3 so a hold phase of a few ticks always remains. The floor of
        // trailEnd + 5 gives the cling phase room, but on a short duration the cap wins and the
        // cling phase can shrink or vanish.
        this.clingEnd = Math.min(duration - 3, Math.max(trailEnd + 5, beat(CLING_N)));
    }

    private int beat(int nominal) {
        // Scales a nominal tick count by the real duration, e.g. with a duration of 23 ticks
        // CAST_N 10 becomes round(10 * 23 / 46) = 5. The result is never below 1, so a very short
        // effect still has non-empty phases.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private double reach() {
        // Before the first measure() the cached reach is still 0, so this falls back to measuring
        // the box directly instead of returning zero.
        if (reachNow > 0) return reachNow;
        AABB podium = posedUserBox();
        AABB room = podium != null ? podium : casterStand();
        return Math.max(room.getYsize(), Math.max(room.getXsize(), room.getZsize()));
    }

    /** The caster's own footprint, safe to read the instant we spawn. */
    private AABB casterStand() {
        // A fixed box around the source point (1.2 wide, 1.6 tall), used whenever no posed caster
        // box is available.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private void measure() {
        AABB podium = posedUserBox();
        AABB room = podium != null ? podium : casterStand();
        reachNow = Math.max(room.getYsize(), Math.max(room.getXsize(), room.getZsize()));

        AABB ride = posedTargetBox();
        AABB body = ride != null ? ride : targetBox;
        bodyHalf = Math.max(body.getXsize(), body.getZsize()) * 0.5;
        bodyTall = body.getYsize();
        layMarks();
        layFootRing();
    }

    /** Lay the trail along the ground from the caster toward the target,
     *  resampling the surface at each mark so it hugs slopes and stairs. */
    private void layMarks() {
        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        for (int i = 0; i < MARKS; i++) {
            // The half-step offset keeps every mark strictly between the two ends. With 9 marks
            // the first sits at k = 0.5/9 ≈ 0.056 and the last at 8.5/9 ≈ 0.944, so none lands
            // under the caster or the target.
            double k = (i + 0.5) / (double) MARKS;
            double x = from.x + (to.x - from.x) * k;
            double z = from.z + (to.z - from.z) * k;
            // The straight-line height is only a starting guess for the surface search on the next
            // line.
            double by = from.y + (to.y - from.y) * k;
            by = surfaceUnder(x, z, by);
            marks[i] = new Vec3(x, by + BED_LIFT, z);
        }
    }

    /** Ground points around the target, each on the ground under it so the
     *  foot ring follows slopes and stairs. */
    private void layFootRing() {
        double r = bodyHalf * 1.35;
        for (int i = 0; i < FOOT_ARCS; i++) {
            // The half-step offset puts each ground sample in the middle of its arc, matching the
            // arc bounds used in drawFootRing.
            double a = (Math.PI * 2.0 / FOOT_ARCS) * (i + 0.5);
            footRing[i] = groundAt(targetCenter.x + Math.cos(a) * r, targetCenter.z + Math.sin(a) * r);
        }
    }

    /** Horizontal direction toward the caster. */
    private Vec3 homeward() {
        Vec3 g = new Vec3(-dir.x, 0.0, -dir.z);
        // When the direction is almost vertical there is no horizontal part, so a fixed axis
        // stands in instead of normalizing a near-zero vector.
        return g.lengthSqr() > 1.0E-6 ? g.normalize() : new Vec3(-1.0, 0.0, 0.0);
    }

    /** A point just in front of the target's face, on the caster's side. */
    private Vec3 facePoint() {
        return new Vec3(targetCenter.x, targetCenter.y + bodyTall * 0.18, targetCenter.z)
                .add(homeward().scale(bodyHalf + bodyTall * FACE_CLEAR));
    }

    @Override
    protected void onTick() {
        // Runs every tick so the marks, foot ring and sizes follow the caster and target as they
        // move; the draw methods read only what this last stored.
        measure();
        if      (age <= castEnd)  castAct();    // scent drawn in at the caster
        else if (age <= trailEnd) trailAct();   // trail marks light up toward the target
        else if (age <= clingEnd) clingAct();   // tendrils take hold on the target
        else                      holdAct();    // hold until the effect ends
        found *= 0.86f;
    }

    /** Opening phase: scent motes are pulled in toward the caster's mouth
     *  while wisps rise from the ground around the caster. */
    private void castAct() {
        if (age == 1) {
            swaySelf(CASTS, Math.max(3.0f, trailEnd / 4.25f));
            sound(source, SoundEvents.BREEZE_INHALE, 0.45f, 1.25f);
            // sniff-click
            sound(source, SoundEvents.WARDEN_TENDRIL_CLICKS, 0.28f, 1.85f);
        }
        Vec3 mouth = mouth();
        // motes drawn in toward the mouth from around the caster
        for (int i = 0; i < 4; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 side = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            double ex = 0.6 + rnd.nextDouble() * 0.9;
            Vec3 at = mouth.add(side.scale(reach() * ex))
                    .add(0.0, (rnd.nextDouble() - 0.35) * reach() * 0.5, 0.0);
            Vec3 pull = mouth.subtract(at);
            if (pull.lengthSqr() < 1.0E-6) continue;
            Vec3 vel = pull.normalize().scale(0.055 + rnd.nextDouble() * 0.03)
                    .add(jitter(0.008));
            mote(at, vel, 12 + rnd.nextInt(6), 0.040f * scale, PALE_TRAIL, WARM_WHITE, 0.0f, 0.96f);
        }
        // wisps rising from the ground around the caster
        if (age % 2 == 0) {
            Vec3 foot = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 side = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            double ex = 0.5 + rnd.nextDouble() * 0.5;
            Vec3 at = foot.add(side.scale(reach() * ex));
            Vec3 base = new Vec3(at.x, surfaceUnder(at.x, at.z, foot.y) + 0.08, at.z);
            puff(base, side.scale(-0.020).add(0.0, 0.014, 0.0),
                    22 + rnd.nextInt(10), (float) (reach() * 0.07), 0.012f, PALE_TRAIL, 0.16f, 0.0018f, 0.94f);
        }
        if (age % 4 == 0) {
            sound(source, SoundEvents.SAND_STEP, 0.26f, 1.45f + rnd.nextFloat() * 0.2f);
        }
    }

    /** The trail marks light up one by one from the caster toward the target,
     *  each with a rising chime and a burst of rising motes. */
    private void trailAct() {
        float walk = clamp01((float) (age - castEnd) / Math.max(1, trailEnd - castEnd));
        // The small epsilon stops float rounding from leaving the last mark unlit when walk
        // reaches exactly 1.0 (9 * 1.0 should give 9).
        int want = (int) Math.floor(walk * MARKS + 0.0001f);
        // Starting from lit means each mark's chime and motes fire only once, even though this
        // runs every tick.
        for (int i = lit; i < want && i < MARKS; i++) {
            sound(marks[i], SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.15f + i * 0.055f);
            // rising motes at the newly lit mark
            for (int p = 0; p < 5; p++) {
                Vec3 at = marks[i].add(jitter(reach() * 0.16))
                        .add(0.0, rnd.nextDouble() * reach() * 0.12, 0.0);
                Vec3 vel = new Vec3(0.0, 0.022 + rnd.nextDouble() * 0.016, 0.0).add(jitter(0.010));
                mote(at, vel, 16 + rnd.nextInt(8), 0.042f * scale, WARM_WHITE, PALE_TRAIL, 0.0f, 0.96f);
            }
        }
        // lit never goes down, so marks stay lit even if want dips.
        lit = Math.max(lit, want);
        if (age == castEnd + 1) sound(source, SoundEvents.SCULK_CLICKING, 0.35f, 1.5f);
        if (age % 3 == 0 && lit > 0) { // haze over the latest lit mark
            Vec3 jaw = marks[Math.min(MARKS - 1, lit - 1)];
            puff(jaw.add(jitter(reach() * 0.12)), jitter(0.006).add(0.0, 0.008, 0.0),
                    26 + rnd.nextInt(12), (float) (reach() * 0.06), 0.010f, PALE_TRAIL, 0.12f);
        }
    }

    /** The target is found: tendril roots are fixed on its body, the foot
     *  ring opens and motes rise off the target. */
    private void clingAct() {
        // clings is 0 only on the first cling tick, so these sounds and the tendril roots are set
        // once. Roots are stored relative to the target centre so the tendrils move with the
        // target.
        if (clings == 0) {
            found = 1.0f;
            // Makes sure the whole trail is drawn even if the trail phase ended before every mark
            // was lit.
            lit = MARKS;
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.50f, 1.35f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.42f, 1.55f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.90f);
            // Called once per tendril, so each root gets its own point on the body.
            for (int i = 0; i < CLINGS; i++) clingOff[i] = onTargetBody().subtract(targetCenter);
            clings = CLINGS;
        }
        ringOpen = Math.min(1.0f, ringOpen + 0.14f);
        // motes rising off the target's body
        for (int i = 0; i < 3; i++) {
            Vec3 at = onTargetBody();
            Vec3 vel = homeward().scale(0.012).add(0.0, 0.026 + rnd.nextDouble() * 0.014, 0.0).add(jitter(0.01));
            mote(at, vel, 18 + rnd.nextInt(10), 0.045f * scale, PLAIN_WHITE, PALE_TRAIL, 0.0f, 0.96f);
        }
        if ((age - trailEnd) % 4 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.5f + (age - trailEnd) * 0.03f);
        }
    }

    /** Final phase: the ring stays open, the tendrils fade and motes drift
     *  off the target toward the caster. */
    private void holdAct() {
        // Forces the ring fully open in case the cling phase was too short (or skipped) to reach
        // 1.0.
        ringOpen = 1.0f;
        held = Math.min(1.0f, held + 0.12f);
        if (age == clingEnd + 1) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.40f, 1.75f);
        if (age % 3 == 0) {
            Vec3 at = onTargetBody();
            mote(at, homeward().scale(0.030).add(0.0, 0.010, 0.0).add(jitter(0.008)),
                    20 + rnd.nextInt(10), 0.038f * scale, PALE_TRAIL, WARM_WHITE, 0.0f, 0.97f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        drawTrail(b, cam, L, U, t);
        drawFootRing(b, cam);
        drawCling(b, cam, L, U, t);
        drawThread(b, cam, L, U, t);
    }

    /** The lit trail marks: a ring warming in colour toward the target, a
     *  small gold inner ring and a bobbing spike at each mark. */
    private void drawTrail(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Marks are filled only by measure(), so this guards against a render before the first
        // tick.
        if (lit <= 0 || marks[0] == null) return;
        float rad = (float) (reach() * 0.22);
        for (int i = 0; i < lit && i < MARKS; i++) {
            Vec3 m = marks[i];
            // Runs from 0.45 at the caster end to 1.0 at the target end; the max(1, ...) guards
            // against dividing by zero if MARKS were 1.
            float warmth = 0.45f + 0.55f * (i / (float) Math.max(1, MARKS - 1));
            float a = (0.26f + 0.16f * warmth) * fade;
            FxGeometry.ring(b, cam, m.x, m.y, m.z, rad, (float) (reach() * 0.07),
                    FxGeometry.lerpColor(PALE_TRAIL, WARM_WHITE, warmth), a, 14);
            FxGeometry.ring(b, cam, m.x, m.y + 0.01, m.z, rad * 0.45f, (float) (reach() * 0.05),
                    GOLD, a * 0.55f, 10);
            // a spike from each mark, leaning away from the caster and bobbing
            double bob = Math.sin(t * 0.1 + i * 0.9) * reach() * 0.03;
            Vec3 tip = m.add(homeward().scale(-reach() * 0.05)).add(0.0, reach() * 0.16 + bob, 0.0);
            FxGeometry.segment(b, cam, L, U, m, tip, 0.035f * scale, WARM_WHITE, a * 0.85f);
        }
    }

    /** Ring of arcs around the target's feet, each arc at the ground height
     *  under it; it starts wide and closes in as it opens. */
    private void drawFootRing(VertexConsumer b, Vec3 cam) {
        if (ringOpen <= 0.02f || footRing[0] == null) return;
        // At ringOpen 0 the radius is bodyHalf * 2.25; it shrinks to bodyHalf * 1.35 when ringOpen
        // is 1, which matches the radius used to sample footRing.
        float radius = (float) (bodyHalf * (1.35 + (1.0f - ringOpen) * 0.9));
        float a = 0.38f * ringOpen * fade;
        for (int i = 0; i < FOOT_ARCS; i++) {
            double a0 = (Math.PI * 2.0 / FOOT_ARCS) * i;
            double a1 = a0 + Math.PI * 2.0 / FOOT_ARCS;
            FxGeometry.ringArc(b, cam, targetCenter.x, footRing[i].y + 0.04, targetCenter.z,
                    radius, (float) (bodyHalf * 0.22), a0, a1, PALE_TRAIL, a, 2);
        }
    }

    /** Tendrils rising from fixed points on the target's body, brighter just
     *  after the target is found and fading during the hold. */
    private void drawCling(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (clings <= 0) return;
        // found decays by ×0.86 each tick, so the flash after finding fades out. held reaches 1
        // after about 9 hold ticks, which leaves the tendrils at 40% strength.
        float a = (0.34f + 0.26f * found) * (1.0f - 0.6f * held) * fade;
        if (a <= 0.02f) return;
        Vec3 rise = UP.scale(0.82).add(homeward().scale(0.55)).normalize(); // up-and-caster-ward
        float h = (float) (bodyTall * 0.42);
        for (int i = 0; i < clings; i++) {
            Vec3 root = targetCenter.add(clingOff[i]);
            FxGeometry.tendrilDir(b, cam, L, U, root.x, root.y, root.z, rise, h,
                    (float) (bodyHalf * 0.22), t * 0.06f + i * 1.3f,
                    0.045f * scale, WARM_WHITE, PALE_TRAIL, a, 6);
        }
    }

    /** After the trail phase, a thread from the caster's mouth to the
     *  target's face, with a faint wide glow and a ring at the face end. */
    private void drawThread(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // t is compared with the tick-based phase bounds, so the thread appears only once the age
        // passes trailEnd.
        if (t <= trailEnd) return; // trail not finished yet
        // The thread fades in over 5 ticks after the trail phase ends.
        float walk = clamp01((t - trailEnd) / 5.0f);
        float a = 0.30f * walk * fade;
        if (a <= 0.02f) return;
        Vec3 home = mouth();
        Vec3 here = facePoint();
        FxGeometry.segment(b, cam, L, U, home, here, 0.028f * scale, PALE_TRAIL, a);
        FxGeometry.segment(b, cam, L, U, home, here, 0.075f * scale, WARM_WHITE, a * 0.25f);
        // ring around the thread where it meets the face
        Vec3 along = here.subtract(home);
        // If the mouth and face points coincide there is no direction to orient the ring, so it is
        // skipped.
        if (along.lengthSqr() > 1.0E-6) {
            FxGeometry.ringDir(b, cam, here.x, here.y, here.z, along.normalize(),
                    (float) (bodyHalf * 0.55), (float) (bodyHalf * 0.10),
                    PLAIN_WHITE, a * 0.8f, 16);
        }
    }
}
