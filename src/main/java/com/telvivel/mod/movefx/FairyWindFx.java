package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Fairy Wind. A rising arch of breath builds between the caster's ground
 *  and the victim's crown, crests, and spills onto the target: runners
 *  stream down the victim and a pool spreads at its feet. Timed in beats
 *  and paced from the measured reach of the caster and the victim's box.
 *  A miss lays no runners. */
final class FairyWindFx extends AbstractMoveFx {
    // Palette.
    private static final int SOFT_PINK = 0xFFFFA6D6;
    private static final int ROSE = 0xFFFF62AE;
    private static final int CREAM = 0xFFFFF2DE;
    private static final int LILAC = 0xFFD9B8F0;
    private static final int AIR = 0xFFF4FBFF;

    // Beats, on the nominal 50-tick scale.
    private static final int NOMINAL = 50;
    private static final int RISE = 12;   // arch builds out from the caster
    private static final int CREST = 20;  // arch tops out
    private static final int POUR = 26;   // the cascade lands
    private static final int DRAIN_END = 42;

    /** Geometry counts. */
    private static final int ARCH_JOINTS = 26;
    private static final int TUBE_SIDES = 8;   // breath tube facet count
    private static final int RUNNERS = 4;
    private static final int RUNNER_JOINTS = 9;
    private static final int POOL_ARCS = 14;

    // Geometry scales.
    private static final double POOL_LIFT = 0.04;
    private static final double CREST_LIFT = 1.15; // arch rises above the endpoints
    private static final double WAIST = 0.30;      // widest point of the arch, mid-span
    private static final double MOUTH_END = 0.11;  // arch width at its two ends
    private static final double RUNNER_CLEAR = 1.18;

    private final int riseTick;
    private final int crestTick;
    private final int pourTick;
    private final int drainTick;

    private Vec3[][] runners;
    private Vec3[] pool;
    private double poolR;
    private Vec3 poolCentre;

    /** The build arch: a straight line from the caster's ground to the
     *  target's crown, lifted over its midpoint so it arcs up and over. */
    private Vec3 archFoot;
    private Vec3 archHead;
    private double archLift;
    private double reachNow;

    private float lit;    // the arch's own brightness
    private float poured; // runners opacity
    private boolean opened;
    private boolean landed;

    FairyWindFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats are clamped so each lands at least three ticks after the one before, which keeps
        // rise, crest and pour in order even for very short durations. For example, at 20 ticks
        // the beats give rise 5, crest 8 and pour 10, and drain becomes max(16, min(16, 17)) = 16.
        this.riseTick = Math.max(3, beat(RISE));
        this.crestTick = Math.max(riseTick + 3, beat(CREST));
        this.pourTick = Math.max(crestTick + 3, beat(POUR));
        // Drain is held at least six ticks past the pour and, where possible, four ticks before
        // the end. When duration - 4 is smaller than pourTick + 6, the outer max wins and drain
        // may fall at or past the end.
        this.drainTick = Math.max(pourTick + 6, Math.min(duration - 4, beat(DRAIN_END)));
    }

    private int beat(int nominal) {
        // This scales a nominal beat to the real duration and never returns less than 1. At 100
        // ticks, RISE 12 becomes round(12 * 100 / 50) = 24. The float division avoids the
        // truncation that integer division would cause.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float ease(float k) {
        k = Math.max(0f, Math.min(1f, k));
        // Smoothstep curve: input is clamped to 0..1, so values before the start or past the end
        // hold at 0 or 1.
        return k * k * (3f - 2f * k);
    }

    /** Caster reach from the measured pose box; without one, half the
     *  target's height. */
    private double measureReach() {
        AABB pose = posedUserBox();
        if (pose == null) {
            return targetBox.getYsize() * 0.5;
        }
        // Reach is taken as the largest extent of the pose box, so a stretched-out pose counts as
        // much as a tall one.
        return Math.max(pose.getYsize(), Math.max(pose.getXsize(), pose.getZsize()));
    }

    private double casterReach() {
        // Within a tick this returns the reach cached by onTick. Before the first tick, reachNow
        // is still 0, so the box is measured directly.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double victimHalf() {
        AABB victim = victimBox();
        return Math.max(victim.getXsize(), victim.getZsize()) * 0.5;
    }

    /** Victim posed box, or the cached target box when there is none. */
    private AABB victimBox() {
        AABB live = posedTargetBox();
        return live != null ? live : targetBox;
    }

    /** Where the cascade spills: the top of the victim box, over the target centre. */
    private Vec3 crown() {
        AABB victim = victimBox();
        return new Vec3(targetCenter.x, victim.maxY, targetCenter.z);
    }

    /** A point along the build arch at parameter {@code k} in 0..1: a straight
     *  lerp from caster to crown, bulged upward so the arch bows above the gap. */
    private Vec3 archAt(double k) {
        // Both endpoints fall back to source and targetCenter until placeArch has run once, so
        // archAt is usable before the first tick.
        Vec3 base = (archFoot != null ? archFoot : source)
                .add((archHead != null ? archHead : targetCenter)
                        .subtract(archFoot != null ? archFoot : source).scale(k));
        // The sine is 0 at both ends and 1 at k = 0.5, so the endpoints stay fixed and only the
        // middle lifts by archLift.
        double rise = Math.sin(Math.PI * k);
        return base.add(0, rise * archLift, 0);
    }

    /** Re-establish the arch geometry from the live caster ground and victim
     *  crown so it always spans the measured gap. */
    private void placeArch() {
        archFoot = casterGround(); // the breath mouth line is planted on the floor
        archHead = crown();
        // Lift bows the arch above the endpoints.
        double reach = Math.max(casterReach(), victimBox().getYsize());
        archLift = reach * CREST_LIFT;
    }

    /** Tangent of the arch at {@code k}, by a central difference, so the tube
     *  rings lie square to the breath's flow. */
    private Vec3 archFlow(double k) {
        // The difference step is clamped to 0..1, so at the ends this becomes a one-sided
        // difference rather than sampling past the arch.
        Vec3 a = archAt(Math.max(0, k - 0.03));
        Vec3 b = archAt(Math.min(1, k + 0.03));
        Vec3 t = b.subtract(a);
        // This falls back to the aim direction when the two samples nearly coincide, which avoids
        // normalizing a zero vector.
        return t.lengthSqr() > 1.0e-6 ? t.normalize() : dir;
    }

    /** Tube radius at {@code k}: narrow at the two ends and swelling to its
     *  widest mid-span, then slow-breathing in time so the build is alive
     *  from its first frame. */
    private float archWidth(double k, float time) {
        // The radius runs from MOUTH_END times reach at the ends up to (0.11 + 0.19) = 0.30 times
        // reach mid-span, which matches WAIST.
        double body = casterReach() * (MOUTH_END + 0.19 * Math.sin(Math.PI * k));
        double breath = 1.0 + 0.10 * Math.sin(time * 0.16 + k * 5.0);
        return (float) (body * breath) * scale;
    }

    /** How much of the arch is drawn, grown outward from the caster to the
     *  crown until the pour beat. */
    private float built(float ft) {
        // The build completes at the pour beat, not the crest, so the arch is still growing
        // through the crest hold.
        return ease(ft / pourTick);
    }

    @Override
    protected void onTick() {
        // Reach is re-measured and the arch re-placed every tick, before any act runs, so every
        // act samples the current geometry.
        reachNow = measureReach();
        placeArch();

        // One-time opening: the channel is held until the drain beat, and the opening sounds play
        // only on the first tick.
        if (!opened) {
            opened = true;
            channelSelf(drainTick);
            sound(archFoot, SoundEvents.BREEZE_IDLE_GROUND, 0.4f, 1.3f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.45f);
        }

        // The rise act runs through the crest tick, and the crest act runs after it up to the pour
        // tick.
        if (age <= crestTick) {
            riseAct();
        }
        if (age > crestTick && age <= pourTick) {
            crestAct();
        }
        // The pour act fires once, guarded by landed. It can overlap the last crest tick when age
        // equals pourTick.
        if (age >= pourTick && !landed) {
            pourAct();
        }
        // Drain starts the tick after the pour, so the pour's full opacity is seen for at least
        // one tick.
        if (age > pourTick) {
            drainAct();
        }
    }

    @Override
    protected void onMissed() {
        // Clearing runners here means drawRunners skips them. The pour also checks missed before
        // laying any.
        runners = null; // no runners on a miss
    }

    /** Build: ignite the arch, and breathe bright cream and rose fibres out
     *  along it as it grows. {@link #placeArch} ran already. */
    private void riseAct() {
        // Lit ramps from 0 to 1 over riseTick ticks.
        lit = Math.min(1f, lit + 1f / Math.max(1, riseTick));
        float done = built(age);

        // Bright fibres issued along the built part of the arch, swept along its flow.
        for (int i = 0; i < 3; i++) {
            // Motes spawn only within the already-built fraction of the arch, never ahead of the
            // growing front.
            double k = rnd.nextDouble() * done;
            Vec3 p = archAt(k);
            Vec3 flow = archFlow(k);
            double r = archWidth(k, age) * 0.7;
            Vec3 off = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(r * rnd.nextDouble());
            mote(p.add(off), flow.scale(0.13 + rnd.nextDouble() * 0.09).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.05f * scale, rnd.nextBoolean() ? CREAM : SOFT_PINK,
                    ROSE, -0.0016f, 0.960f);
        }

        if (age % 5 == 0) {
            // The flute pitch climbs from 1.1 to 1.65 as the build completes.
            sound(archAt(done), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3f, 1.1f + done * 0.55f);
        }
    }

    /** Hold: the whole arch is lit, and motes circulate along it. */
    private void crestAct() {
        lit = Math.min(1f, lit + 0.05f);
        for (int i = 0; i < 2; i++) {
            // Crest motes stay in the middle of the arch, from k 0.35 to 0.85.
            double k = 0.35 + rnd.nextDouble() * 0.5;
            Vec3 p = archAt(k);
            Vec3 off = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(archWidth(k, age) * 0.8);
            mote(p.add(off), archFlow(k).scale(0.16 + rnd.nextDouble() * 0.08),
                    16 + rnd.nextInt(8), 0.05f * scale, LILAC, CREAM, -0.0014f, 0.965f);
        }
        // This sound plays on the first crest tick only.
        if (age == crestTick + 1) {
            sound(archAt(0.5), SoundEvents.BREEZE_WHIRL, 0.45f, 1.25f);
        }
    }

    /** The cascade lands on the victim: a strike and a nearby shake, then
     *  a burst of petals spilling off the body in every direction. */
    private void pourAct() {
        landed = true;
        poured = 1f;
        Vec3 crown = crown();

        strikeTarget(0.8f, React.SPIN);
        traumaNear(0.2f, 22.0);
        sound(crown, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.55f, 1.35f);
        sound(crown, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.2f);
        sound(crown, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.45f);

        if (!missed) {
            layRunners();
        }
        // The pool is laid even on a miss. Only the runners depend on a hit.
        layPool();

        // The petal spill: motes scattered out and down from the target's body.
        for (int i = 0; i < 20; i++) {
            Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(), d.scale(0.07 + rnd.nextDouble() * 0.1).subtract(0, 0.03, 0),
                    20 + rnd.nextInt(12), 0.05f * scale, rnd.nextBoolean() ? SOFT_PINK : CREAM,
                    ROSE, 0.0055f, 0.955f);
        }
    }

    /** Drain: the runners and arch fade while motes drift off the pool. */
    private void drainAct() {
        poured = Math.max(0f, poured - 0.035f);
        lit = Math.max(0f, lit - 0.04f);

        // The pool is null until the pour, so drift motes start only once it exists.
        if (pool != null && age % 3 == 0) {
            int i = rnd.nextInt(POOL_ARCS);
            Vec3 from = pool[i].add(jitter(poolR * 0.25)).add(0, 0.05, 0);
            Vec3 rise = new Vec3(0, -0.02, 0).add(jitter(0.01));
            mote(from, rise, 22 + rnd.nextInt(10), 0.045f * scale, SOFT_PINK, LILAC, 0.0035f, 0.960f);
        }
        if (age == drainTick) {
            // Falls back to ground() if drain arrives with no pool centre recorded.
            sound(poolCentre != null ? poolCentre : ground(),
                    SoundEvents.NOTE_BLOCK_HARP.value(), 0.32f, 0.85f);
        }
    }

    /** Lay the runners: lightly arced curves from the crown down the
     *  victim's back, over the figure onto the floor. */
    private void layRunners() {
        Vec3 crown = crown();
        AABB a = victimBox();
        double half = victimHalf() * RUNNER_CLEAR;
        Vec3 side = aroundAim(0);
        Vec3 fromVictim = new Vec3(dir.x, 0, dir.z);
        // With a vertical aim there is no horizontal direction, so +X is used instead.
        if (fromVictim.lengthSqr() <= 1.0e-6) {
            fromVictim = new Vec3(1, 0, 0);
        } else {
            fromVictim = fromVictim.normalize();
        }
        runners = new Vec3[RUNNERS][RUNNER_JOINTS + 1];
        for (int r = 0; r < RUNNERS; r++) {
            // The first half of the runners lean one way and the second half the other, with
            // alternating strengths of 0.45 and 1.0. For four runners the leans are -0.45, -1,
            // 0.45, 1.
            double lean = (r < RUNNERS / 2 ? -1 : 1) * (0.45 + 0.55 * (r % 2));
            for (int j = 0; j <= RUNNER_JOINTS; j++) {
                double k = j / (double) RUNNER_JOINTS;
                double across = Math.sin(Math.PI * k) * half * lean;
                double down = k * (half * 1.4);
                double drop = a.getYsize() * k;
                double x = crown.x + side.x * across + fromVictim.x * down;
                double z = crown.z + side.z * across + fromVictim.z * down;
                // Each joint is clamped to the surface below it, raised by 0.04, so the runners
                // lie on the floor instead of sinking through it.
                double floor = surfaceUnder(x, z, a.minY) + 0.04;
                runners[r][j] = new Vec3(x, Math.max(floor, crown.y - drop), z);
            }
        }
    }

    /** The pool at the target's feet: a ring of ground points, one per arc
     *  midpoint, around a centre set slightly behind the target. */
    private void layPool() {
        Vec3 fall = new Vec3(dir.x, 0, dir.z);
        if (fall.lengthSqr() <= 1.0e-6) {
            fall = new Vec3(1, 0, 0);
        } else {
            fall = fall.normalize();
        }
        poolR = victimHalf() * 1.5;
        Vec3 centre = groundAt(targetCenter.x + fall.x * victimHalf() * 0.6,
                targetCenter.z + fall.z * victimHalf() * 0.6);
        poolCentre = centre;
        Vec3[] points = new Vec3[POOL_ARCS];
        for (int i = 0; i < POOL_ARCS; i++) {
            // The half-step offset places each point at the middle of its arc, which matches
            // drawPool's arc i from i to i+1 sectors.
            double a = Math.PI * 2 / POOL_ARCS * (i + 0.5);
            points[i] = groundAt(centre.x + Math.cos(a) * poolR, centre.z + Math.sin(a) * poolR);
        }
        pool = points;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 nearCam, Vector3f camLeft,
                              Vector3f camUp, float ft) {
        // Everything is skipped once the overall fade is nearly gone.
        if (fade <= 0.03f) {
            return;
        }
        drawArch(buffer, nearCam, camLeft, camUp, ft);
        drawRunners(buffer, nearCam, camLeft, camUp);
        drawPool(buffer, nearCam, ft);
    }

    // Arch: the breath tube as overlapping cylinder cones, ribbon banners
    // and a ring at the growing front.

    private void drawArch(VertexConsumer buffer, Vec3 cam, Vector3f l, Vector3f u, float ft) {
        if (lit <= 0.03f) {
            return;
        }
        // Once the cascade is poured the arch empties from the caster's end,
        // receding toward the crown rather than popping.
        float grown = built(ft);
        // After the pour, the arch's tail recedes over the drain span, with a divisor of at least
        // 4. It is capped at 0.95 so the segment at the crown end stays until lit fades.
        float gone = ft <= pourTick ? 0f
                : Math.min(0.95f, (ft - pourTick) / Math.max(4f, drainTick - pourTick));
        int drawFrom = (int) Math.floor(gone * ARCH_JOINTS);
        int drawTo = Math.min(ARCH_JOINTS, (int) Math.ceil(grown * ARCH_JOINTS));
        // No segment is drawn when the grown front has not yet passed the receding tail.
        if (drawTo - drawFrom < 1) {
            return;
        }

        // Overlapping cylinders along the visible arch (organic tube).
        for (int i = drawFrom; i < drawTo; i++) {
            double k0 = i / (double) ARCH_JOINTS;
            double k1 = (i + 1) / (double) ARCH_JOINTS;
            Vec3 a0 = archAt(k0);
            Vec3 a1 = archAt(k1);
            float r0 = archWidth(k0, ft);
            float r1 = archWidth(k1, ft);
            float brightness = 0.34f * lit * fade;
            int shell = FxGeometry.lerpColor(SOFT_PINK, LILAC, (float) k0);
            FxGeometry.cylinder(buffer, cam, a0, a1, r0, r1, TUBE_SIDES,
                    shell, ROSE, brightness, brightness * 0.8f);
            FxGeometry.cylinder(buffer, cam, a0, a1, r0 * 0.3f, r1 * 0.3f,
                    TUBE_SIDES, CREAM, CREAM, 0.72f * lit * fade, 0.58f * lit * fade);
        }

        // Soft banners riding the tube, washing along its flow.
        Vec3[] path = new Vec3[drawTo - drawFrom + 1];
        for (int i = drawFrom; i <= drawTo; i++) {
            path[i - drawFrom] = archAt(i / (double) ARCH_JOINTS);
        }
        float aw = archWidth(0.5, ft);
        FxGeometry.ribbon(buffer, cam, l, u, path, aw * 2.2f, aw * 1.2f,
                SOFT_PINK, LILAC, 0.18f * lit * fade, 0.10f * lit * fade);
        FxGeometry.ribbon(buffer, cam, l, u, path, aw * 0.24f, aw * 0.16f,
                AIR, AIR, 0.55f * lit * fade, 0.35f * lit * fade);

        // A soft ring where the arch is still growing - the build front,
        // visibly budding off the breath.
        if (grown < 0.995f) {
            Vec3 tip = archAt(grown);
            Vec3 flow = archFlow(grown);
            float lip = archWidth(grown, ft) * 1.5f;
            FxGeometry.ringDir(buffer, cam, tip.x, tip.y, tip.z, flow,
                    lip, lip * 0.22f, CREAM, 0.42f * lit * fade, 20);
            FxGeometry.disc(buffer, cam, tip, flow, lip * 0.7f, 18,
                    SOFT_PINK, ROSE, 0.20f * lit * fade, 0f);
        }
    }

    // Runners: tapered curves running down the victim's back.

    private void drawRunners(VertexConsumer buffer, Vec3 cam, Vector3f l, Vector3f u) {
        if (runners == null || poured <= 0.03f) {
            return;
        }
        // Width scales with the victim's footprint, so runners suit the target's size rather than
        // the caster's.
        float width = (float) (victimHalf() * 0.13) * scale;
        for (Vec3[] curve : runners) {
            // A wide translucent lane under the taper so the runners read as
            // liquid streaming down the body, not thin loose strips.
            FxGeometry.ribbon(buffer, cam, l, u, curve,
                    width * 2.0f, width * 0.8f, SOFT_PINK, LILAC,
                    0.30f * poured * fade, 0.10f * poured * fade);
            // Tapered body: girth by point index, thickest at the head.
            for (int j = 0; j < curve.length - 1; j++) {
                // Each cylinder's far radius is taken 0.1 further along the taper than its near
                // radius, so the body narrows toward the floor.
                float k = (float) j / (curve.length - 1);
                float r = width * (1.0f - k * 0.5f);
                FxGeometry.cylinder(buffer, cam, curve[j], curve[j + 1], r, width * (1.0f - (k + 0.1f) * 0.5f),
                        6, CREAM, ROSE, 0.5f * poured * fade, 0.28f * poured * fade);
            }
        }
    }

    // Pool: the ring swelling open from the centre.

    private void drawPool(VertexConsumer buffer, Vec3 cam, float ft) {
        if (pool == null || poolCentre == null) {
            return;
        }
        // The pool holds full until drainTick, then empties over about 12.5 ticks at 0.08 per
        // tick.
        float fill = Math.max(0f, 1f - Math.max(0f, ft - drainTick) * 0.08f);
        if (fill <= 0.03f) {
            return;
        }
        // The ring blooms open from the centre after the pour lands.
        float spread = Math.min(1f, (ft - pourTick) / 6f);
        if (spread <= 0f) {
            return;
        }
        for (int i = 0; i < POOL_ARCS; i++) {
            double a0 = (Math.PI * 2) / POOL_ARCS * i;
            double a1 = a0 + (Math.PI * 2) / POOL_ARCS;
            FxGeometry.ringArc(buffer, cam, poolCentre.x, pool[i].y + POOL_LIFT, poolCentre.z,
                    (float) (poolR * spread), (float) (poolR * 0.3), a0, a1,
                    SOFT_PINK, 0.30f * fill * fade, 2);
            FxGeometry.ringArc(buffer, cam, poolCentre.x, pool[i].y + POOL_LIFT, poolCentre.z,
                    (float) (poolR * spread * 0.55), (float) (poolR * 0.18), a0, a1,
                    CREAM, 0.22f * fill * fade, 2);
        }
    }
}
