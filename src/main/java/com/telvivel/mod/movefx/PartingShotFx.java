package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Parting Shot: the caster sneers, spits a bundle of ink flakes that scatter across the target's face,
 * the ink drains down the target in two smears, and the caster turns away leaving a wake behind.
 *
 * Timeline (nominal beats out of 48, scaled to the planned duration):
 *   sneer  : until shotTick (10), with a self thrust THRUST_LAG ticks before the release
 *   shot   : shotAct fires once at shotTick, flakes fly from the mouth to their landings
 *   impact : splashAct at landTick (24), target takes a 0.35 cower strike
 *   drain  : smearAct after landTick, two ink paths running down the face
 *   parting: partingAct from leaveTick (36) to the end, the wake laid once behind the caster
 */
final class PartingShotFx extends AbstractMoveFx {
    // --- fixed-at-construction randomness (read during the render) ---
    // Each flake gets its own fall so the bundle never reads as one strip.
    private final double[] flakeSwerve = new double[FLAKES];  // sideways drift as it comes in
    private final double[] flakeBow = new double[FLAKES];     // how hard it arcs on the way
    private final double[] flakeAcross = new double[FLAKES];  // where across the body it lands, -1..1
    private final double[] flakeHigh = new double[FLAKES];    // how high up the body it lands
    private final Vec3[] flakeRoll = new Vec3[FLAKES];        // each flake carries its own edge

    // --- beats, scaled to the duration ---
    private final int thrustTick;
    private final int shotTick;
    private final int landTick;
    private final int leaveTick;

    // --- derived once / first measured ---
    private Vec3 launchFrom;      // where the bundle leaves from, fixed at release
    private Vec3 markFloor;       // the ground under the caster
    private AABB casterBox;
    private double reachNow;      // set by real pose when we have it
    private double bodyHalf;      // half the target's footprint, taken from its drawn box
    private double bodyTall;      // how tall the target stands
    private double faceBase;      // bottom of the target's box

    // --- impact once-flags ---
    private float splash;       // splash flare, eases to 0
    private float gone;         // 0 when the parting starts, 1 at the end
    private boolean shot;       // the bundle has been released
    private boolean landed;     // the splash has been raised
    private boolean leaving;    // the caster has turned away

    PartingShotFx(Vec3 source, Entity target, Vec3 targetPoint, float scale, int ticks) {
        super(source, target, targetPoint, scale, ticks);

        // A beat of sneer, then the shot, then the impact. The splash lands at twenty-four of the
        // forty-eight-beat scale, the smear drains until the parting at thirty-six, and the parting
        // always keeps at least six ticks before the end.
        shotTick  = Math.max(3, beat(SHOT_N));
        // Floored at one so the thrust still lands on a tick sneerAct sees; with THRUST_LAG 4 and
        // shotTick 3 it would otherwise be negative and never fire.
        thrustTick = Math.max(1, shotTick - THRUST_LAG);
        landTick   = Math.max(shotTick + 6, beat(LAND_N));
        // The outer min wins over the landTick + 6 floor, so on a short duration leaveTick can
        // fall at or before landTick; run() then divides by its floor of one and snaps the smear
        // to full length at once.
        leaveTick  = Math.min(duration - 6, Math.max(landTick + 6, beat(LEAVE_N)));

        // Each of the seven flakes carries its own swerve, its own bow, its own place across the
        // body and its own roll.
        for (int i = 0; i < FLAKES; i++) {
            flakeSwerve[i] = (rnd.nextDouble() - 0.5) * 2;
            flakeBow[i]    = 0.4 + rnd.nextDouble() * 0.6;
            // Spreads the flakes evenly from -1 to 1 by index, plus up to ±0.15 jitter; needs
            // FLAKES above one or the division is by zero.
            flakeAcross[i] = ((double) i / (FLAKES - 1) - 0.5) * 2 + (rnd.nextDouble() - 0.5) * 0.3;
            flakeHigh[i]   = (rnd.nextDouble() - 0.5) * 2;
            // The y part is always at least 0.6 before normalising, so every roll leans upward and
            // the vector never collapses to zero.
            flakeRoll[i]   = new Vec3(rnd.nextDouble() - 0.5, 0.6 + rnd.nextDouble() * 0.4, rnd.nextDouble() - 0.5)
                .normalize();
        }
    }

    // --- time mapping ---
    private static final int NOMINAL = 48;
    private static final int VIOLET = 0xFF7B2BD6, PALE_VIOLET = 0xFFD9A8FF, INK = 0xFF140A1E, MURK = 0xFF1C1226;

    // --- scales ---
    private static final int THRUST_LAG = 4;  // ticks between the sneer thrust and release
    private static final int SHOT_N = 10;   // release
    private static final int LAND_N = 24;   // the splash lands
    private static final int LEAVE_N = 36;   // the caster turns away
    private static final int FLAKES = 7;   // seven flakes scattered across the body
    private static final int SMEARS = 2;   // how many ink paths drain down the face
    private static final int SMEAR_JOINTS = 6;   // joints along each path
    private static final int WAKES = 5;   // ink lines laid behind the caster at the parting
    private static final int WAKE_JOINTS = 5;   // joints along each wake line
    private static final int POOL_SIDES = 18;
    private static final double FACE_CLEAR = 0.06;
    private static final double BED_LIFT = 0.04;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Maps a nominal beat (out of NOMINAL) onto the actual duration, never below one tick. */
    private int beat(int nominal) {
        // The float division keeps the rounding honest: 10 beats of a 30-tick run is 6.25, rounded
        // to 6, where plain integer division would truncate before rounding.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    /** How far apart everything has to sit, in blocks. Falls back to the standing box if the pose is
     *  unavailable. */
    private double reach() {
        // reachNow stays zero until a posed caster box has been measured; until then the standing
        // box is used, giving 1.5 for its height.
        if (reachNow > 0) return reachNow;
        AABB b = casterStand();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Caster footprint at their standing point. */
    private AABB casterStand() { return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5)); }

    /** Re-measures the posed caster and target every tick: the reach from the caster's largest box
     *  extent, the target's size and base from its posed box, or its plain box when there is no pose. */
    private void measure() {
        AABB ub = posedUserBox();
        // Without a pose the caster box is left at its last posed value, and the floor is taken
        // once and then held, so the mark ring and wake stay put.
        if (ub != null) {
            casterBox = ub; reachNow = Math.max(ub.getYsize(), Math.max(ub.getXsize(), ub.getZsize()));
            markFloor = casterGround();
        } else if (markFloor == null) {
            markFloor = casterGround();
        }
        AABB tb = posedTargetBox();
        // Every tick overwrites the target size, so bodyHalf, bodyTall and faceBase follow the
        // target's pose during the whole effect.
        if (tb == null) tb = targetBox;
        bodyHalf = Math.max(tb.getXsize(), tb.getZsize()) * 0.5;
        bodyTall = tb.getYsize();
        faceBase = tb.minY;
    }

    /** Horizontal direction from the caster to the target. */
    private Vec3 flatDir() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A straight-up or straight-down aim has no horizontal part; it falls back to +X so
        // lateral() and every fan still have a direction.
        return f.lengthSqr() > 1e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /** Across the line of fire, for fanning flakes and smears. */
    private Vec3 lateral() {
        Vec3 f = flatDir();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Where the face is: the impact height clamped into the upper body, pulled just in front of the
     *  target toward the caster. */
    private Vec3 facePoint() {
        // The impact height is clamped between 45% and 88% of the target's height, so a hit aimed
        // at the feet or over the head still lands on the face.
        double y = Math.max(faceBase + bodyTall * 0.45, Math.min(faceBase + bodyTall * 0.88, impactPoint.y));
        return new Vec3(targetCenter.x, y, targetCenter.z).subtract(flatDir().scale(bodyHalf + bodyTall * FACE_CLEAR));
    }

    /** Where one flake settles on the body, fanned across its width and spread a little in height. */
    private Vec3 flakeLanding(int i) {
        return facePoint().add(lateral().scale(flakeAcross[i] * bodyHalf * 0.45))
            .add(0, flakeHigh[i] * bodyTall * 0.12, 0);
    }

    /** 0..1 across the bundle's flight: -1 before release, 1 once it has landed. */
    private float flight(float t) {
        if (t < shotTick) return -1f;
        // Dividing by at least one keeps a zero-length flight from dividing by zero; with shotTick
        // 10 and landTick 24, tick 17 gives 0.5.
        return Math.min(1f, (t - shotTick) / Math.max(1, landTick - shotTick));
    }

    /** Where one flake is right now, with its own swerve and its own bow. */
    private Vec3 flakeAt(int i, float p) {
        // Before release launchFrom is still null, so the source stands in for the start point.
        Vec3 from = launchFrom != null ? launchFrom : source, to = flakeLanding(i);
        // sin(p·π) is zero at both ends, so the bow and swerve only bend the middle of the path
        // and each flake still starts at the mouth and ends on its landing.
        double bow = Math.sin(p * Math.PI) * reach() * 0.22 * flakeBow[i];
        double swerve = Math.sin(p * Math.PI) * reach() * 0.18 * flakeSwerve[i];
        return from.lerp(to, p).add(0, bow, 0).add(lateral().scale(swerve));
    }

    // --- the smear ---

    /** 0..1 across the run down, from landTick to leaveTick. */
    private float run(float t) {
        // Example: landTick 24, leaveTick 36, tick 30 gives 0.5, so the smear is half of its 55%
        // of body height long.
        return clamp01((t - landTick) / Math.max(1, leaveTick - landTick));
    }

    /** Where joint {@code j} of path {@code s} is right now. The face is the anchor and the path
     *  grows downward as the run goes on. */
    private Vec3 smearJoint(int s, int j, float t) {
        int side = s == 0 ? -1 : 1;
        // k runs from 0 at the face to 1 at the tip, so joint SMEAR_JOINTS is always the drip
        // point.
        double k = j / (double) SMEAR_JOINTS;
        double len = bodyTall * 0.55 * run(t);
        // Each path drifts off sideways as it goes, so the two smears are not parallel.
        double wander = Math.sin(j * 1.9 + s * 2.3) * bodyHalf * 0.08;
        return facePoint().add(lateral().scale(side * bodyHalf * 0.32 + wander))
            .subtract(0, k * len, 0);
    }

    /**
     * The order matters: measure() runs first so every act this tick uses the current sizes, and
     * the splash decay comes last so a fresh splash starts its first frame at full strength.
     */
    @Override protected void onTick() {
        measure();

        // THE SNEER, until the release.
        if (age < shotTick) sneerAct();

        // THE SHOT, once: release the bundle, then let each flake fly its own line.
        if (age == shotTick && !shot) shotAct();
        if (age > shotTick && age < landTick) flightAct();

        // THE HIT: the bundle breaks and the smear drains after it.
        if (age >= landTick && !landed) splashAct();
        if (age > landTick) smearAct();

        // THE PARTING.
        if (age >= leaveTick) partingAct();

        splash *= 0.86f;
    }

    // --- the sneer: a thrust and a little mist drawn into the mouth -------------------------------

    private void sneerAct() {
        if (age == 1) { sound(source, SoundEvents.CAT_HISS, 0.55f, 0.85f);
            sound(source, SoundEvents.WITCH_AMBIENT, 0.32f, 1.35f); }
        // Mist gathers toward the mouth from jittered points slightly ahead of it.
        Vec3 jaw = mouth();
        for (int i = 0; i < 2; i++) {
            Vec3 at = jaw.add(jitter(reach() * 0.22)).add(flatDir().scale(reach() * 0.12));
            Vec3 pull = jaw.subtract(at);
            // A jitter landing on the mouth itself gives no pull direction; skipping it avoids
            // normalising a zero vector.
            if (pull.lengthSqr() < 1e-6) continue;
            puff(at, pull.normalize().scale(0.03).add(jitter(0.006)),
                10 + rnd.nextInt(4), (float) (reach() * 0.06), 0.004f, INK, 0.30f);
        }
        if (age % 2 == 0) {
            Vec3 at = jaw.add(jitter(reach() * 0.18));
            Vec3 pull = jaw.subtract(at);
            if (pull.lengthSqr() > 1e-6) {
                mote(at, pull.normalize().scale(0.02).add(jitter(0.01)), 8, 0.04f * scale, VIOLET, PALE_VIOLET, 0, 0.94f);
            }
        }
        if (age == thrustTick) thrustSelf(0f);
    }

    // --- the shot: one bundle, released once -----------------------------------------------------

    private void shotAct() {
        shot = true;
        // Fixed here so the flakes keep flying from the release point even if the caster moves
        // afterward.
        launchFrom = mouth();
        sound(launchFrom, SoundEvents.INK_SAC_USE, 0.65f, 0.8f);
        sound(launchFrom, SoundEvents.SQUID_SQUIRT, 0.5f, 1.25f);
        // The release: a rush of motes streaming forward with the bundle.
        for (int k = 0; k < 8; k++) {
            mote(launchFrom.add(jitter(reach() * 0.08)),
                flatDir().scale(0.10 + rnd.nextDouble() * 0.08).add(jitter(0.03)),
                7 + rnd.nextInt(4), 0.045f * scale, PALE_VIOLET, VIOLET, 0, 0.93f);
        }
    }

    private void flightAct() {
        float p = flight(age);
        // Ink puffs trailing off every third flake.
        for (int i = 0; i < FLAKES; i += 3) {
            Vec3 at = flakeAt(i, p);
            puff(at.add(jitter(reach() * 0.03)), flatDir().scale(-0.02).add(jitter(0.008)),
                9 + rnd.nextInt(4), (float) (reach() * 0.05), 0.006f, INK, 0.26f);
        }
    }

    // --- impact: the bundle breaks on the face --------------------------------------------------

    private void splashAct() {
        landed = true;
        splash = 1f;
        Vec3 at = facePoint();
        strikeTarget(0.35f, React.COWER);
        traumaNear(0.06f, 16);
        sound(at, SoundEvents.SLIME_SQUISH, 0.60f, 0.75f);
        sound(at, SoundEvents.INK_SAC_USE, 0.50f, 0.6f);
        sound(at, SoundEvents.WITCH_AMBIENT, 0.30f, 1.6f);
        // Ink puffs thrown sideways and back off the impact.
        for (int k = 0; k < 14; k++) {
            Vec3 out = lateral().scale((rnd.nextDouble() - 0.5) * 2)
                .subtract(flatDir().scale(0.4 + rnd.nextDouble() * 0.6)).normalize();
            puff(at.add(jitter(bodyHalf * 0.2)), out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.04, 0),
                24 + rnd.nextInt(10), (float) (bodyTall * 0.06), 0.004f, INK, 0.34f, 0.0025f, 0.93f);
        }
        // Violet motes spraying back and up from the face.
        for (int k = 0; k < 18; k++) {
            Vec3 out = lateral().scale((rnd.nextDouble() - 0.5) * 2)
                .subtract(flatDir().scale(0.3 + rnd.nextDouble() * 0.7)).add(0, rnd.nextDouble() * 0.6, 0).normalize();
            mote(at, out.scale(0.08 + rnd.nextDouble() * 0.1), 16 + rnd.nextInt(8),
                0.05f * scale, (rnd.nextBoolean() ? PALE_VIOLET : VIOLET), INK, 0.01f, 0.94f);
        }
    }

    private void smearAct() {
        // The drip: every fourth tick while the run lasts, each path's tip lets fall a drop.
        if (age % 4 == 0 && run(age) < 1f) {
            for (int s = 0; s < SMEARS; s++) {
                Vec3 tip = smearJoint(s, SMEAR_JOINTS, age);
                puff(tip, new Vec3(0, -0.01, 0).add(jitter(0.004)),
                    20 + rnd.nextInt(8), (float) (bodyTall * 0.04), 0.002f, INK, 0.30f, 0.003f, 0.92f);
            }
            sound(facePoint(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30f, 0.7f + rnd.nextFloat() * 0.2f);
        }
    }

    // --- the parting: the caster turns away, a wake laid behind ---------------------------------

    private void partingAct() {
        // 0 on the first parting tick, rising to 1 at the end; the span is floored at one tick.
        gone = clamp01((float) (age - leaveTick) / Math.max(1, duration - leaveTick));
        // The first parting tick plays the sounds and lays the wake once; the wake is never
        // re-measured afterward.
        if (!leaving) {
            leaving = true;
            sound(markFloor, SoundEvents.PHANTOM_FLAP, 0.60f, 1.6f);
            sound(markFloor, SoundEvents.SOUL_ESCAPE.value(), 0.50f, 1.3f);
            layWake();
        }
        // Ink and motes thrown backward off the caster's body.
        if (age == leaveTick + 2) sound(markFloor, SoundEvents.CAT_HISS, 0.40f, 1.3f);
        Vec3 back = flatDir().scale(-1);
        for (int i = 0; i < 3; i++) {
            puff(onCasterBody(), back.scale(0.05 + rnd.nextDouble() * 0.03).add(0, 0.02, 0).add(jitter(0.008)),
                22 + rnd.nextInt(10), (float) (reach() * 0.07), 0.004f, INK, 0.34f, 0.002f, 0.93f);
        }
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), back.scale(0.06 + rnd.nextDouble() * 0.04).add(0, 0.03, 0).add(jitter(0.01)),
                18 + rnd.nextInt(8), 0.045f * scale, VIOLET, PALE_VIOLET, 0.006f, 0.94f);
        }
    }

    // --- durable parting geometry --------------------------------------------------------------

    private final Vec3[] wakeRest = new Vec3[WAKES];
    private final Vec3[] wakeRoot = new Vec3[WAKES];

    /** The wake, laid once at the parting: each line roots on the caster's back and rests on the
     *  ground behind it. */
    private void layWake() {
        AABB box = casterBox != null ? casterBox : casterStand();
        Vec3 c = box.getCenter();
        Vec3 back = flatDir().scale(-1), lat = lateral();
        for (int i = 0; i < WAKES; i++) {
            // Centres the lines in equal slices, e.g. 0.1, 0.3, 0.5, 0.7, 0.9 for five, so none
            // sits on an edge of the back.
            double k = (i + 0.5) / WAKES; // 0..1 across the back
            double side = (k - 0.5) * 2 * box.getXsize() * 0.45;
            // The sine puts the middle line highest, at 85% of the box height, and the outer ones
            // lower, near 40%.
            double h = box.minY + box.getYsize() * (0.25 + 0.6 * Math.sin(k * Math.PI));
            wakeRoot[i] = new Vec3(c.x, h, c.z).add(lat.scale(side)).add(back.scale(box.getXsize() * 0.5));
            Vec3 rest = wakeRoot[i].add(back.scale(reach() * (0.7 + 0.4 * k))).add(lat.scale(side * 0.4));
            // The rest point is dropped onto the ground under it and lifted 0.04 so it sits above
            // the surface.
            wakeRest[i] = new Vec3(rest.x, surfaceUnder(rest.x, rest.z, markFloor.y) + BED_LIFT, rest.z);
        }
    }

    // --- render --------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer vb, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawFlakeEdges(vb, cam, left, up, t);
        drawSplash(vb, cam, t);
        drawSmearEdges(vb, cam, left, up, t);
        drawWake(vb, cam, left, up, t);
        drawMarkRing(vb, cam);
    }

    /** Each flake as its own shard along the line it is flying, plus a thin streak behind it; drawn
     *  only while the bundle is in flight. */
    private void drawFlakeEdges(VertexConsumer vb, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float p = flight(t);
        // Drawn only while p is from 0 up to but not including 1: nothing before the release and
        // nothing once the flakes have landed.
        if (p < 0f || p >= 1f) return;
        float a = 0.7f * fade;
        double len = reach() * 0.16;
        for (int i = 0; i < FLAKES; i++) {
            Vec3 at = flakeAt(i, p);
            // The heading is taken from a short step ahead along the curve, so each shard points
            // along its bowed path; when the step is too short it falls back to the flat aim.
            Vec3 ahead = flakeAt(i, Math.min(1f, p + 0.04f)).subtract(at);
            Vec3 heading = ahead.lengthSqr() > 1e-6 ? ahead.normalize() : flatDir();
            Vec3 tip = at.add(heading.scale(len));
            FxGeometry.shard(vb, cam, at, tip, (float) (len * 0.28), flakeRoll[i], VIOLET, PALE_VIOLET, a * 0.55f);
            FxGeometry.segment(vb, cam, left, up, at.subtract(heading.scale(len * 0.6)), tip,
                (float) (len * 0.12), PALE_VIOLET, a * 0.5f);
        }
    }

    /** The splash on the face: two rings facing the line of fire, widening as the flare fades. */
    private void drawSplash(VertexConsumer vb, Vec3 cam, float t) {
        // splash decays by 0.86 each tick, so the rings drop below this cutoff about 23 ticks
        // after the impact.
        if (splash <= 0.03f) return;
        Vec3 at = facePoint();
        float r = (float) (bodyHalf * (0.30 + (1f - splash) * 1.1));
        FxGeometry.ringDir(vb, cam, at.x, at.y, at.z, flatDir(), r, (float) (bodyHalf * 0.10),
            PALE_VIOLET, 0.6f * splash * fade, 20);
        FxGeometry.ringDir(vb, cam, at.x, at.y, at.z, flatDir(), r * 0.6f, (float) (bodyHalf * 0.14),
            VIOLET, 0.45f * splash * fade, 16);
    }

    /** The drained paths: the two smear ribbons with a small sphere band at each tip, drawn after
     *  landTick. */
    private void drawSmearEdges(VertexConsumer vb, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The same test renderDark uses, so the bright edges and the dark body of the smear always
        // appear on the same frame.
        if (t <= landTick) return;
        float a = 0.35f * fade;
        Vec3[] pts = new Vec3[SMEAR_JOINTS + 1];
        for (int s = 0; s < SMEARS; s++) {
            for (int j = 0; j <= SMEAR_JOINTS; j++) pts[j] = smearJoint(s, j, t);
            FxGeometry.ribbon(vb, cam, left, up, pts,
                (float) (bodyHalf * 0.06), (float) (bodyHalf * 0.03),
                PALE_VIOLET, VIOLET, a, a * 0.5f);
            // The drop gathered at the tip of the path.
            Vec3 tip = pts[SMEAR_JOINTS];
            FxGeometry.sphereBand(vb, cam, tip, UP, (float) (bodyHalf * 0.05), -(float) (Math.PI / 2), (float) (Math.PI / 2), 2, 7, VIOLET, PALE_VIOLET, 0.5f * a, 0.8f * a);
        }
    }

    /** The wake: WAKES lines from the caster's back to the ground behind it, walked out over six
     *  ticks and fading as the parting goes on. */
    private void drawWake(VertexConsumer vb, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // wakeRoot[0] is null until layWake has run, so the wake cannot draw from an empty array.
        if (!leaving || wakeRoot[0] == null) return;
        float open = clamp01((t - leaveTick) / 6f);  // walks out fast, then holds
        float a = 0.45f * open * (1f - gone * 0.6f) * fade;
        if (a <= 0.02f) return;
        Vec3[] pts = new Vec3[WAKE_JOINTS + 1];
        for (int i = 0; i < WAKES; i++) {
            for (int j = 0; j <= WAKE_JOINTS; j++) {
                // open scales k as well, so the lines grow out from the back over six ticks and do
                // not simply fade in at full length.
                double k = (double) j / WAKE_JOINTS * open;
                double sag = Math.sin(k * Math.PI) * reach() * 0.12;  // belly, not a taut string
                pts[j] = wakeRoot[i].lerp(wakeRest[i], k).add(0, sag, 0);
            }
            FxGeometry.ribbon(vb, cam, left, up, pts, (float) (reach() * 0.05), (float) (reach() * 0.02),
                VIOLET, PALE_VIOLET, a, a * 0.3f);
        }
    }

    /** A flat ring on the ground under the caster during the parting, shrinking and brightening as it
     *  goes on. */
    private void drawMarkRing(VertexConsumer vb, Vec3 cam) {
        if (!leaving || markFloor == null) return;
        float r = (float) (reach() * (0.9 - 0.45 * gone));
        FxGeometry.ringDir(vb, cam, markFloor.x, markFloor.y + BED_LIFT, markFloor.z, UP,
            r, (float) (reach() * 0.06), VIOLET, (0.30f + 0.30f * gone) * fade, 24);
    }

    @Override
    protected void renderDark(VertexConsumer vb, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The flakes: dark shards under the bright edges while in flight.
        float p = flight(t);
        if (p >= 0f && p < 1f) {
            double len = reach() * 0.16;
            for (int i = 0; i < FLAKES; i++) {
                Vec3 at = flakeAt(i, p);
                Vec3 ahead = flakeAt(i, Math.min(1f, p + 0.04f)).subtract(at);
                Vec3 heading = ahead.lengthSqr() > 1e-6 ? ahead.normalize() : flatDir();
                FxGeometry.shard(vb, cam, at.subtract(heading.scale(len * 0.3)), at.add(heading.scale(len)),
                    (float) (len * 0.34), flakeRoll[i], INK, MURK, 0.85f * fade);
            }
        }
        // The smear body, and a dark disc under the caster growing during the parting.
        if (t > landTick) {
            Vec3[] pts = new Vec3[SMEAR_JOINTS + 1];
            for (int s = 0; s < SMEARS; s++) {
                for (int j = 0; j <= SMEAR_JOINTS; j++) pts[j] = smearJoint(s, j, t);
                FxGeometry.ribbon(vb, cam, left, up, pts,
                    (float) (bodyHalf * 0.13), (float) (bodyHalf * 0.05), INK, MURK, 0.75f * fade, 0.45f * fade);
            }
        }
        if (leaving && markFloor != null) {
            // The dark disc grows from 30% to 100% of its size while the bright ring above shrinks
            // from 0.9 to 0.45 of reach.
            float r = (float) (reach() * 0.6 * (0.3 + 0.7 * gone));
            FxGeometry.disc(vb, cam, markFloor.add(0, 0.02, 0), UP, r, POOL_SIDES, INK, MURK, 0.7f * fade, 0.15f * fade);
        }
    }
}
