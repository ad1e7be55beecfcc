/*
 * Plays a timed visual and sound effect between a caster and a target, driven by `onTick` on whole
 * ages and drawn by the render methods at a fractional time `t`. Before `burstAt` the caster
 * strains inside a shell. At `burstAt` a ground ring starts spreading from the caster's ground
 * point (`hub`), sized so its radius reaches the horizontal distance to the target at `reachAt`.
 * The first tick the radius reaches `surfaceDist`, the target is struck once, and from `drainAt`
 * the strands and pool at the target shrink away. The tick fills the shared state (`hub`, `pool`,
 * `rimY`, `take`, `drain` and the flags), and the draw methods only read it.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Struggle Bug: the caster strains inside a chitin shell, then bursts a ground
 * ring that spreads outward. When the ring reaches the target it convulses and
 * strands drain down from its body into a pool at its feet.
 */
final class StruggleBugFx extends AbstractMoveFx {

    private static final int DRONE = 0xFFB9E23A;
    private static final int LIME = 0xFFD9F78E;
    private static final int PALE = 0xFFF6FFE8;
    private static final int CHITIN = 0xFF4E6B18;
    private static final int GRIT = 0xFF5F564B;

    /**
     * Tick count of the reference timeline; the `*_N` beats below are positions on it, rescaled to
     * the real duration by `beat`.
     */
    private static final int NOMINAL = 48;
    private static final int STRAIN_N = 14;
    private static final int BURST_N = 15;
    private static final int REACH_N = 26;
    private static final int DRAIN_N = 38;
    private static final int POSTS = 20;
    /**
     * Only every second rim post grows a strand, so 20 posts give 10 strands.
     */
    private static final int STRAND_STEP = 2;
    private static final int STRAND_SEGS = 5;
    private static final double STRAND_TALL = 0.55;
    private static final double STRAND_WOBBLE = 0.1;
    /**
     * The ring keeps spreading until its radius is 2.2 times `run`, where `frontAlpha` reaches
     * zero.
     */
    private static final double OVERRUN = 2.2;
    /**
     * Lifts the ring just above the sampled ground height.
     */
    private static final double BED_LIFT = 0.04;
    private static final int DRAIN_STRANDS = 6;
    /**
     * Lower bound on the drain's length in ticks, so a short tail after `drainAt` still fades over
     * at least 6 ticks.
     */
    private static final float DRAIN_FLOOR = 6f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * Beat ticks are kept in order, each at least one tick after the last. With duration 24:
     * strainEnd 7, burstAt 8, reachAt 13, drainAt 19, travel 5.
     */
    private final int strainEnd;
    private final int burstAt;
    private final int reachAt;
    private final int drainAt;
    private final int travel;

    /**
     * Ground heights at each rim post, one per angle step; `drawFront` and `renderDark` read them.
     */
    private final double[] rimY = new double[POSTS];
    private boolean rimReady;

    private Vec3 hub;
    private Vec3 pool;
    /**
     * Caster extent measured this tick; it stays 0 until the first tick, and `reach()` then
     * measures directly.
     */
    private double reachNow;
    /**
     * Horizontal caster-to-target distance, never below 2. `radius` divides it by `travel` to get
     * the ring's speed.
     */
    private double run;

    private float strain;
    private float shell;
    private float take;
    private float drain;
    private boolean wound;
    private boolean burst;
    private boolean took;

    StruggleBugFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        strainEnd = Math.max(2, beat(STRAIN_N));
        burstAt = Math.max(strainEnd + 1, beat(BURST_N));
        reachAt = Math.max(burstAt + 3, beat(REACH_N));
        drainAt = Math.max(reachAt + 2, beat(DRAIN_N));
        // Ticks the ring takes to reach `run`. Its floor of 3 keeps the ring from growing too
        // fast.
        travel = Math.max(3, reachAt - burstAt);
        hub = source;
        // Measured here and again while straining and at the burst, so the ring aims at where the
        // target is when it fires.
        run = Math.max(2.0, horizontalRun());
    }

    private int beat(int nominal) {
        // Rounds the scaled beat, with a floor of 1. With duration 30, beat(14) = round(8.75) = 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double horizontalRun() {
        return new Vec3(targetCenter.x, 0.0, targetCenter.z)
                .subtract(new Vec3(source.x, 0.0, source.z)).length();
    }

    private double measureReach() {
        AABB posed = posedUserBox();
        // With no posed caster box, half the target's height stands in as the size.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    /** The caster's posed extent, refreshed every tick. */
    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Half of the target's horizontal footprint. */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** Half of the target's largest box dimension. */
    private double victimReach() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())) * 0.5;
    }

    private double radius(float t) {
        if (!burst) return 0.0;
        // Grows linearly from `burstAt`. With run 6 and travel 11, the radius is 3 at burstAt+5.5
        // and 6 at reachAt.
        return Math.max(0.0, run / travel * (t - burstAt));
    }

    private float frontAlpha(float t) {
        if (!burst) return 0.0f;
        // `spent` is the share of the full spread (2.2 × run) already covered. The ring is
        // invisible once it passes that limit.
        float spent = (float) (radius(t) / (run * OVERRUN));
        if (spent >= 1.0f) return 0.0f;
        // Fades in over the first two ticks after the burst, then thins as it spreads. Halfway
        // through the travel, spent is about 0.23, so alpha is about 0.77 × fade.
        float rise = Math.min(1.0f, (t - burstAt) / 2.0f);
        return rise * (1.0f - spent) * fade;
    }

    @Override
    protected void onTick() {
        // Refreshed first, so every step below that uses `reach()` sees this tick's pose.
        reachNow = measureReach();
        // Decays the hit flash by 10% per tick. After `takeAct` sets it to 1, it drops below the
        // 0.03 draw cutoff in about 34 ticks.
        take *= 0.9f;

        if (age <= strainEnd) strainAct();
        if (age == burstAt) burstAct();
        if (burst) {
            sampleRim();
            if (age <= reachAt) braceSelf(0.6f);
            // `took` makes the hit fire once. It fires on the first tick the ring radius covers
            // `surfaceDist`.
            if (!took && radius(age) >= surfaceDist) takeAct();
            carryAct();
        }
        // Needs the hit to have happened. If the hit comes after `drainAt`, the fade starts
        // part-way down.
        if (took && age >= drainAt) drainAct();
    }

    private void strainAct() {
        // Ramps from 0 to 1 across the strain phase and drives the shell, the pose and the pitch
        // of the step sounds.
        strain = Math.min(1.0f, age / (float) strainEnd);
        shell = strain;
        gatherSelf(0.35f + 0.65f * strain);
        run = Math.max(2.0, horizontalRun());
        // The hub follows the caster's ground point until the burst fixes it.
        hub = casterGround();
        // `wound` keeps the opening sounds to the first strain tick.
        if (!wound) {
            wound = true;
            sound(hub, SoundEvents.BEEHIVE_WORK, 0.55f, 0.6f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.55f);
        }
        if (age % 4 == 0) {
            sound(source, SoundEvents.SILVERFISH_STEP, 0.32f, Math.max(0.5f, 0.55f + strain * 0.7f));
        }

        for (int i = 0; i < 2; i++) {
            Vec3 on = onCasterBody();
            mote(on, jitter(0.02).add(0, 0.01 + rnd.nextDouble() * 0.015, 0), 9 + rnd.nextInt(6),
                    0.045f * scale, DRONE, LIME, 0.0f, 0.93f);
        }
        if (age % 2 == 0) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f,
                    rnd.nextDouble() * Math.PI * 2);
            // Dust rises at 35–75% of the caster's extent from the hub, in a random direction.
            double r = reach() * (0.35 + rnd.nextDouble() * 0.4);
            Vec3 on = groundAt(hub.x + out.x * r, hub.z + out.z * r);
            puff(on.add(0, 0.09, 0), out.scale(0.018).add(0, 0.055 + rnd.nextDouble() * 0.035, 0),
                    18 + rnd.nextInt(10), (float) (reach() * 0.11), 0.025f, GRIT, 0.26f, 0.006f, 0.92f);
        }
        traumaNear(0.05f * strain, 20.0);
    }

    private void burstAct() {
        burst = true;
        // Clearing `strain` and setting `burst` ends the shell, because `drawShell` returns once
        // `burst` is true.
        strain = 0.0f;
        thrustSelf(0.0f);
        hub = casterGround();
        run = Math.max(2.0, horizontalRun());
        sound(hub, SoundEvents.GRINDSTONE_USE, 0.85f, 0.55f);
        sound(source, SoundEvents.BEE_STING, 0.7f, 0.6f);
        sound(source, SoundEvents.WARDEN_TENDRIL_CLICKS, 0.6f, 0.85f);
        traumaNear(0.28f, 28.0);

        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onCasterBody(), out.scale(0.12 + rnd.nextDouble() * 0.16).add(0, 0.03, 0),
                    14 + rnd.nextInt(10), 0.055f * scale, rnd.nextBoolean() ? DRONE : PALE, LIME,
                    0.01f, 0.94f);
        }
        for (int i = 0; i < 10; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f,
                    rnd.nextDouble() * Math.PI * 2);
            double r = reach() * (0.5 + rnd.nextDouble() * 0.5);
            Vec3 on = groundAt(hub.x + out.x * r, hub.z + out.z * r);
            puff(on.add(0, 0.11000000000000001, 0), out.scale(0.075).add(0, 0.045, 0),
                    24 + rnd.nextInt(12), (float) (reach() * 0.18), 0.045f, GRIT, 0.28f, 0.0028f, 0.93f);
        }
    }

    private void sampleRim() {
        // Heights are resampled while the ring is visible. Once it fades, the last sample is kept,
        // and `rimReady` makes sure one sample exists before that check can skip.
        if (rimReady && frontAlpha(age) <= 0.02f) return;
        // The 0.2 floor keeps the first sample off the hub itself.
        double r = Math.max(0.2, radius(age));
        for (int i = 0; i < POSTS; i++) {
            double a = (Math.PI * 2 / POSTS) * i;
            rimY[i] = groundAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r).y + BED_LIFT;
        }
        rimReady = true;
    }

    private void takeAct() {
        took = true;
        take = 1.0f;
        drain = 1.0f;
        // The pool sits on the ground under the target centre. `drainAct` moves it each tick to
        // follow the target.
        pool = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.0f, React.CONVULSE);
        traumaNear(0.34f, 28.0);
        sound(targetCenter, SoundEvents.SILVERFISH_HURT, 0.75f, 0.6f);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
        sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 0.7f);

        for (int i = 0; i < 24; i++) {
            Vec3 on = onTargetBody();
            Vec3 out = on.subtract(targetCenter);
            // Motes on the centre itself have no direction, so they fly straight up.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            mote(on, out.scale(0.09 + rnd.nextDouble() * 0.12).add(0, 0.02, 0),
                    14 + rnd.nextInt(10), 0.055f * scale, rnd.nextBoolean() ? DRONE : LIME, PALE,
                    0.008f, 0.94f);
        }
    }

    private void drainAct() {
        // Linear fade from 1 at `drainAt` over the remaining duration, with at least `DRAIN_FLOOR`
        // ticks. With duration 48 and drainAt 38 the span is 10, so age 43 gives 0.5.
        drain = Math.max(0.0f, 1.0f - (age - drainAt) / Math.max(DRAIN_FLOOR, duration - (float) drainAt));
        if (drain <= 0.0f) return;

        pressTarget(0.25f);
        pool = groundAt(targetCenter.x, targetCenter.z);

        // The stop click plays only when the hit has already happened by `drainAt`.
        if (age == drainAt) {
            sound(targetCenter, SoundEvents.SCULK_CLICKING_STOP, 0.45f, 0.8f);
        }

        for (int i = 0; i < 2; i++) {
            Vec3 on = onTargetBody();
            mote(on, new Vec3(0, -0.055 - rnd.nextDouble() * 0.035, 0).add(jitter(0.01)),
                    26 + rnd.nextInt(14), 0.05f * scale, LIME, CHITIN, 0.0075f, 0.95f);
        }
        if (age % 5 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f,
                    Math.max(0.5f, 0.55f + drain * 0.55f));
        }
    }

    private void carryAct() {
        // Dust is thrown from a random point on the visible front every third tick.
        if (frontAlpha(age) <= 0.02f || age % 3 != 0) return;
        double r = radius(age);
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 on = groundAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r);
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        puff(on.add(0, 0.1, 0), out.scale(0.045).add(0, 0.03, 0),
                22 + rnd.nextInt(12), (float) (reach() * 0.14), 0.035f, GRIT, 0.22f, 0.0024f, 0.93f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has almost fully faded.
        if (fade <= 0.03f) return;
        drawShell(buffer, cam);
        drawFront(buffer, cam, camLeft, camUp, t);
        drawTake(buffer, cam, camLeft, camUp, t);
        drawDrain(buffer, cam, camLeft, camUp, t);
    }

    private void drawShell(VertexConsumer buffer, Vec3 cam) {
        if (shell <= 0.04f || burst) return;
        AABB posed = posedUserBox();
        if (posed == null) return;
        Vec3 centre = posed.getCenter();
        // The shell is 8% wider than half the caster's larger horizontal extent.
        float r = (float) (Math.max(posed.getXsize(), posed.getZsize()) * 0.5 * 1.08);
        FxGeometry.sphereBand(buffer, cam, centre, UP, r, -1.2f, 1.2f, 3, 12,
                CHITIN, DRONE, 0.1f * shell * fade, 0.24f * shell * fade);
    }

    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = frontAlpha(t);
        if (alpha <= 0.02f) return;
        float r = (float) radius(t);
        if (r < 0.3f) return;
        // Band width grows with the radius, with a floor of 0.16. At r = 6 it is 0.33.
        float band = Math.max(0.16f, r * 0.055f);
        double step = Math.PI * 2 / POSTS;

        // One arc per post, so each segment sits at its own sampled ground height and the ring
        // follows uneven terrain.
        for (int i = 0; i < POSTS; i++) {
            double a0 = step * i;
            double a1 = a0 + step;
            FxGeometry.ringArc(buffer, cam, hub.x, rimY[i], hub.z, r, band, a0, a1,
                    DRONE, 0.55f * alpha, 2);
            FxGeometry.ringArc(buffer, cam, hub.x, rimY[i] + 0.01, hub.z, r * 0.92f, band * 0.5f, a0, a1,
                    PALE, 0.3f * alpha, 2);
        }

        // Strand height shrinks with the front's alpha, so strands sink as the ring fades.
        float tall = (float) (reach() * STRAND_TALL * alpha);
        if (tall <= 0.05f) return;
        for (int i = 0; i < POSTS; i += STRAND_STEP) {
            double a = step * i;
            double x = hub.x + Math.cos(a) * r;
            double z = hub.z + Math.sin(a) * r;
            // The phase is offset per post so neighbouring strands don't sway together.
            float phase = (float) (t * 0.9 + i * 1.7);
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, x, rimY[i], z, UP, tall,
                    (float) (reach() * STRAND_WOBBLE), phase,
                    Math.max(0.03f, tall * 0.07f), DRONE, PALE, 0.7f * alpha, STRAND_SEGS);
        }
    }

    private void drawTake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (take <= 0.03f) return;
        Vec3 axis = targetCenter.subtract(hub);
        // Falls back to the aim direction when the target is directly over the hub.
        axis = axis.lengthSqr() > 1e-6 ? axis.normalize() : dir;
        // The ring widens as `take` decays: 1.05× the target's reach at take 1, and 1.8× at take
        // 0.5.
        float r = (float) (victimReach() * (1.05 + (1.0f - take) * 1.5));
        FxGeometry.ringDir(buffer, cam, targetCenter.x, targetCenter.y, targetCenter.z, axis, r,
                (float) victimReach() * 0.18f, DRONE, 0.5f * take * fade, 22);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) (victimHalf() * 0.55) * take, (float) (victimHalf() * 0.12), 6, PALE, LIME,
                0.3f * take * fade, t * 0.2f);
    }

    private void drawDrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn from the hit on, at full length until `drainAt`. After that it shortens with
        // `drain`.
        if (drain <= 0.04f || !took || pool == null) return;
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        double half = victimHalf();
        float fall = (float) (box.getYsize() * 0.85);

        for (int i = 0; i < DRAIN_STRANDS; i++) {
            // Six strands, evenly spaced, turning slowly at 0.02 radians per unit of `t` and
            // sitting at 85% of the target's half footprint.
            double a = (Math.PI * 2 / DRAIN_STRANDS) * i + t * 0.02;
            double x = targetCenter.x + Math.cos(a) * half * 0.85;
            double z = targetCenter.z + Math.sin(a) * half * 0.85;
            // Each strand starts 15% below the top of the box and hangs down up to 85% of the box
            // height, scaled by `drain`.
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, x, box.maxY - box.getYsize() * 0.15, z,
                    DOWN, fall * drain, (float) (half * 0.1), (float) (t * 0.25 + i),
                    Math.max(0.03f, (float) half * 0.08f), LIME, CHITIN, 0.55f * drain * fade, 6);
        }
        // Ring and disc colours are blended from `CHITIN` by `drain`.
        FxGeometry.ringDir(buffer, cam, pool.x, pool.y + 0.04, pool.z, UP, (float) (half * 1.15),
                (float) (half * 0.3), FxGeometry.lerpColor(CHITIN, DRONE, drain),
                0.45f * drain * fade, 22);
        FxGeometry.disc(buffer, cam, pool.add(0, 0.05, 0), UP, (float) (half * 0.9), 20,
                FxGeometry.lerpColor(CHITIN, LIME, drain), CHITIN, 0.22f * drain * fade, 0.0f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = frontAlpha(t);
        if (alpha <= 0.04f) return;
        double r = radius(t);
        if (r < 0.6) return;
        // Starting from the last post closes the loop, so the walls join post 19 back to post 0.
        Vec3 prev = rimPoint(POSTS - 1, r);
        for (int i = 0; i < POSTS; i++) {
            Vec3 next = rimPoint(i, r);
            FxGeometry.wall(fog, cam, prev, next, (float) (reach() * 0.14),
                    GRIT, GRIT, 0.2f * alpha, 0.0f);
            prev = next;
        }
    }

    private Vec3 rimPoint(int i, double r) {
        // Uses the same angle step as `sampleRim`, so index i lines up with `rimY[i]`.
        double a = (Math.PI * 2 / POSTS) * i;
        return new Vec3(hub.x + Math.cos(a) * r, rimY[i], hub.z + Math.sin(a) * r);
    }
}
