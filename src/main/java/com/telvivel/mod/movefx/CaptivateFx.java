/*
 * Plays a timed charm effect from a caster toward a target. The constructor rescales a 48-tick
 * schedule to the real duration. onTick then runs a look phase, releases three fronts from a lens
 * point ahead of the caster's eyes, lands each front at the target's crown and finally lingers.
 * renderCore draws the lens, the travelling rings, the crown hoop with its wisps and the chest
 * hoop from the same tick fields. The count of landed fronts in taken drives focus, hoop size and
 * wisp births, and both span fields are re-measured every tick before anything reads them.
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
 * Flowers of flattery, sent one by one: three fronts travel from the caster's
 * gaze to the target's head, each clouding its focus further, before a hoop
 * settles around the target's chest.
 */
final class CaptivateFx extends AbstractMoveFx {
    // Palette.
    private static final int ROSE        = 0xFFFF6FA8;  // charm pink
    private static final int DEEP_ROSE   = 0xFFC9357A;  // flush rim
    private static final int CREAM       = 0xFFFFF4E4;  // pale highlight
    private static final int MIND        = 0xFF9FD9FF;  // colour of the clouded head
    private static final int MIND_PALE   = 0xFFF4FBFF;  // bright flower thought
    // Nominal beats (48-tick canon).
    private static final int NOMINAL     = 48;
    /**
     * Nominal ticks on the 48-tick schedule, which beat() rescales to the actual duration.
     */
    private static final int LOOK_N      = 12;
    /**
     * Release ticks for the three fronts, in order.
     */
    private static final int[] FRONT_N   = {13, 22, 31};
    private static final int LINGER_N    = 40;
    private static final int FRONTS      = 3;
    // One flower — soft ring with a petal inset — every travelling beat.
    private static final float CROSS_TICKS = 9F;        // gaze to head
    /**
     * Travel runs on to k = 1.45, about 4 more ticks, while drawFronts fades the ring out.
     */
    private static final double OVERSHOOT  = 0.45;      // the flower keeps going
    private static final int FRONT_SEGS    = 26;
    private static final double LENS_SHARE = 0.22;      // × body
    private static final double LENS_OPEN  = 1.35;      // × body, caps how wide a front opens
    private static final double GAP_SHARE  = 0.42;      // × distance to the target
    // The flower hung over her crown and the woozy turn.
    private static final int WISPS       = 6;
    private static final int WISP_POINTS = 5;
    private static final float WISP_LIFE = 11F;
    private static final double WISP_RISE = 0.55;        // × her height
    private static final double WISP_CURL = 0.38;        // outward bloom at the top
    /**
     * Indexed by taken - 1, so each landed front lowers focus one step.
     */
    private static final float[] FOCUS_LEFT = {0.72F, 0.4F, 0.14F};
    private static final double CROWN_DROP  = 0.06;
    // The chest-hoop shown while lingering.
    private static final int HOOP_SEGS    = 20;
    private static final double CHEST_HOOP = 1.25;       // × her half span

    private static final Vec3 UP  = new Vec3(0, 1, 0);

    /**
     * Scaled tick fields, fixed at construction.
     */
    private final int lookEnd;
    private final int[] frontTick = new int[FRONTS];
    private final int lingerTick;
    private final float preenPeriod;

    /**
     * One longitude and birth tick per wisp, in three blocks of WISPS, one block per front; a
     * birth of -1 means not yet born.
     */
    private final double[] wispLon = new double[FRONTS * WISPS];
    private final int[] wispBorn = new int[FRONTS * WISPS];

    /** How many fronts have landed — drives the focus, the wisps and the woozy turn. */
    private int taken;
    private boolean reeled;
    private boolean settled;
    /**
     * Set to 1 on arrival and multiplied by 0.85 each tick, so it is about 0.2 ten ticks later.
     */
    private float takeFlash;

    private double bodySpan = 1.0;
    private double victimSpan = 1.0;

    CaptivateFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        lookEnd = beat(LOOK_N);
        int prev = lookEnd;
        for (int i = 0; i < FRONTS; i++) {
            // Keeps each release at least 3 ticks after the previous one; with duration 24, beats
            // 7, 11 and 16 become 9, 12 and 16.
            prev = Math.max(prev + 3, beat(FRONT_N[i]));
            // Caps each release at duration - 6 so the front can still be seen travelling.
            frontTick[i] = Math.min(duration - 6, prev);
        }
        // Linger starts at least 4 ticks after the last release and no later than duration - 3;
        // for duration 24 this gives min(21, max(20, 20)) = 20.
        lingerTick = Math.min(duration - 3, Math.max(frontTick[FRONTS - 1] + 4, beat(LINGER_N)));
        // Sway period for the look phase, floored at 3; for duration 48 it is 11 / 3.25 ≈ 3.38.
        preenPeriod = Math.max(3F, (lookEnd - 1) / 3.25F);

        for (int i = 0; i < wispLon.length; i++) {
            // Wisps sit 60° apart, each nudged by up to ±0.25 rad.
            wispLon[i] = (i % WISPS) * (Math.PI * 2 / WISPS) + (rnd.nextDouble() - 0.5) * 0.5;
            wispBorn[i] = -1;
        }
        // Measures once so the spans are valid before the first tick.
        measure();
    }

    private int beat(int nominal) {
        // For example, duration 60 turns nominal 12 into 15; the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0F ? 0F : Math.min(1F, k); }

    /** Smoothstep. */
    private static float ease(float k) {
        float e = clamp01(k);
        // ease(0.25) = 0.15625 and ease(0.5) = 0.5; input outside 0..1 is clamped first.
        return e * e * (3F - 2F * e);
    }

    private void measure() {
        AABB user = posedUserBox();
        // The largest dimension of the posed caster box; without one, the target's height floored
        // at 0.8 is used.
        bodySpan = user != null
                ? Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize()))
                : Math.max(0.8, targetBox.getYsize());
        AABB victim = posedTargetBox();
        AABB v = victim != null ? victim : targetBox;
        victimSpan = Math.max(v.getYsize(), Math.max(v.getXsize(), v.getZsize()));
    }

    private Vec3 facing() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Flattens dir onto the horizontal plane and falls back to +X when dir is nearly vertical.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private float lensRadius() { return (float) (bodySpan * LENS_SHARE); }

    /** Her eyes — the lens waits there, between them and the victim. */
    private Vec3 lens() {
        AABB posed = posedUserBox();
        // Without a posed box, the lens sits one lens radius from source along the facing.
        if (posed == null) return source.add(facing().scale(lensRadius()));
        Vec3 c = posed.getCenter();
        // Pushed past half the body's horizontal extent plus one lens radius, so the lens stays
        // outside the body.
        double out = Math.max(posed.getXsize(), posed.getZsize()) * 0.5 + lensRadius();
        // Placed at 66% of the box height.
        return new Vec3(c.x, posed.minY + posed.getYsize() * 0.66, c.z).add(facing().scale(out));
    }

    /** Just below the top of the target's head, where the flowers hang and fall. */
    private Vec3 crown() {
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : targetBox;
        return new Vec3(targetCenter.x, b.maxY - b.getYsize() * CROWN_DROP, targetCenter.z);
    }

    /** The target's chest, for the lingering motes and the chest-hoop. */
    private Vec3 farChest() {
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : targetBox;
        // Placed at 55% of the target's height.
        return new Vec3(targetCenter.x, b.minY + b.getYsize() * 0.55, targetCenter.z);
    }

    // ── travelling front i (0..2) ──

    /** Front i's normalised journey; -1 before it leaves and once its overshoot is over, &gt;1 after it has arrived. */
    private float travel(int i, float t) {
        if (t < frontTick[i]) return -1F;
        // t may be fractional during rendering, so k is continuous; k = 0 at release.
        float k = (t - frontTick[i]) / CROSS_TICKS;
        return k > 1F + (float) OVERSHOOT ? -1F : k;
    }

    private Vec3 frontAt(int i, float t) {
        float k = travel(i, t);
        // A front that is not travelling reports the lens position, but callers skip k < 0
        // themselves.
        if (k < 0F) return lens();
        // At k = 1 the front has moved surfaceDist along dir from the lens.
        return lens().add(dir.scale(surfaceDist * k));
    }

    /** The flower widens from lens size as it crosses. */
    private float frontRadius(int i, float t) {
        float k = Math.max(0F, travel(i, t));
        // Target width is distance × 0.42, kept between 0.35 and 2.7 bodies; with bodySpan 1.8 and
        // distance 4 it is 1.68, grown from a 0.396 lens radius.
        double wide = Math.max(bodySpan * 0.35,
                Math.min(bodySpan * LENS_OPEN * 2.0,
                        surfaceDist * GAP_SHARE));
        // Because ease clamps, the radius stays at full width through the overshoot.
        return (float) (lensRadius() + (wide - lensRadius()) * ease(k));
    }

    // ── the head-hoop ──

    /** 1 untouched, falling to ~0.14 after the third flower. */
    private float focus() {
        // Gives 0.72, 0.4 and 0.14 after one, two and three fronts; the min guards counts above
        // three.
        return taken <= 0 ? 1F : FOCUS_LEFT[Math.min(taken, FOCUS_LEFT.length) - 1];
    }

    private float hoopRadius() {
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : targetBox;
        double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The radius shrinks from 80% of the half width at full focus to about 50% at focus 0.14.
        return (float) (half * (0.45 + 0.35 * focus()));
    }

    /** A wisp, rising from the crown with a slow outward bloom — a worn flower. */
    private Vec3 wispAt(int w, double f, float t) {
        Vec3 c = crown();
        double a = wispLon[w];
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        // f runs from 0 at the crown to 1 at the wisp tip; rise is linear in f.
        double rise = victimSpan * WISP_RISE * f;
        // Lean is quadratic in f, so the wisp curls outward mostly near its top.
        double lean = victimSpan * WISP_CURL * f * f;
        // The wobble phase shifts with t, so wisps sway over time.
        double wobble = Math.sin(f * 4.0 + a + t * 0.1) * victimSpan * 0.05;
        return c.add(out.scale(hoopRadius() + lean + wobble)).add(0, rise, 0);
    }

    @Override
    protected void onTick() {
        // The posed boxes can change between ticks, so spans are refreshed first.
        measure();
        takeFlash *= 0.85F;

        // During the look phase no front logic runs.
        if (age <= lookEnd) { look(); return; }

        // The brace is stronger until the last front has been released.
        braceSelf(age <= frontTick[FRONTS - 1] ? 0.55F : 0.3F);

        for (int i = 0; i < FRONTS; i++) {
            // Age is an integer, so each release fires on exactly one tick.
            if (age == frontTick[i]) release(i);
            float k = travel(i, age);
            if (k >= 0F) carry(i);
            // The taken == i check makes each front arrive once and in order, because arrive sets
            // taken to i + 1.
            if (k >= 1F && taken == i) arrive(i);
        }

        // Runs on every tick from lingerTick onward.
        if (age >= lingerTick) linger();
    }

    // ── 0: fix her ──
    private void look() {
        // Opening sway and sounds fire only when age is 1.
        if (age == 1) {
            swaySelf(3, preenPeriod);
            sound(lens(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.4F, 1.2F);
            sound(lens(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.3F, 1.05F);
        }
        // A bell every 4 ticks, its pitch rising from 1.1 toward 1.65 at lookEnd.
        if (age % 4 == 0) {
            sound(lens(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.14F,
                    1.1F + age / (float) Math.max(1, lookEnd) * 0.55F);
        }
        // A hand brushes a petal toward her.
        for (int i = 0; i < 2; i++) {
            Vec3 from = onCasterBody();
            Vec3 to = lens();
            // Velocity is 9% of the body-to-lens offset per tick, plus jitter.
            mote(from, to.subtract(from).scale(0.09).add(jitter(0.01)),
                    12 + rnd.nextInt(6), 0.036F * scale, ROSE, CREAM, -0.0012F, 0.96F);
        }
    }

    // ── a front leaves the lens ──
    private void release(int i) {
        Vec3 at = lens();
        // Pitch drops with each front: 1.35, 1.13, then 0.91.
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.42F, 1.35F - i * 0.22F);
        sound(at, SoundEvents.ALLAY_ITEM_GIVEN, 0.34F, 1.15F - i * 0.18F);
        for (int k = 0; k < 8; k++) {
            mote(at.add(jitter(lensRadius() * 0.7)), dir.scale(0.05 + rnd.nextDouble() * 0.05).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.038F * scale, CREAM, ROSE, -0.001F, 0.96F);
        }
    }

    // ── motes along a travelling front ──
    private void carry(int i) {
        // Fronts 0 and 2 emit on even ages and front 1 on odd ages, so the load is spread.
        if (age % 2 != i % 2) return;
        double a = rnd.nextDouble() * Math.PI * 2;
        // The mote sits on the front's current rim at a random angle around the aim.
        Vec3 at = frontAt(i, age).add(aroundAim(a).scale(frontRadius(i, age)));
        mote(at, aroundAim(a).scale(0.02).add(dir.scale(0.03)).add(jitter(0.008)),
                12 + rnd.nextInt(6), 0.032F * scale, ROSE, CREAM, -0.0008F, 0.97F);
    }

    private void arrive(int i) {
        // taken advances even on a miss, so focus and the arrival checks keep counting, though
        // nothing below is shown.
        taken = i + 1;
        if (missed) return;
        takeFlash = 1F;
        Vec3 c = crown();

        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.42F, 1.55F - i * 0.25F);
        sound(c, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3F, 1.2F - i * 0.22F);

        // Only the second front triggers the woozy reaction, and only once.
        if (i == 1 && !reeled) {
            reeled = true;
            traumaNear(0.08F, 14.0);
            strikeTarget(0.4F, React.WOOZY);
        }

        // Births this front's block of wisps, indexes i*6 to i*6+5.
        for (int w = 0; w < WISPS; w++) wispBorn[i * WISPS + w] = age;

        for (int k = 0; k < 10; k++) {
            Vec3 on = onTargetBody();
            // The motes push away from the crown, with an upward lift.
            mote(on, on.subtract(c).normalize().scale(0.02 + rnd.nextDouble() * 0.03).add(0, 0.03, 0),
                    14 + rnd.nextInt(8), 0.034F * scale, MIND_PALE, MIND, -0.0015F, 0.96F);
        }
    }

    // ── settled ──
    private void linger() {
        if (missed) return;
        // settled makes the opening sounds play once.
        if (!settled) {
            settled = true;
            sound(farChest(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.34F, 0.9F);
            sound(farChest(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.26F, 0.85F);
        }
        if (age % 5 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Spawns on a ring of radius 0.625 × victimSpan around the chest.
            Vec3 at = farChest().add(aroundAim(a).scale(victimSpan * 0.5 * CHEST_HOOP));
            // The velocity direction is offset 1.2 rad from the spawn angle, so motes drift around
            // the ring rather than straight out.
            mote(at, aroundAim(a + 1.2).scale(0.02).add(0, 0.01, 0),
                    18 + rnd.nextInt(10), 0.03F * scale, ROSE, CREAM, -0.0012F, 0.97F);
            sound(farChest(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.1F, 1.7F + rnd.nextFloat() * 0.2F);
        }
    }

    // ── visuals ──

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLens(buffer, cam, t);
        drawFronts(buffer, cam, t);
        drawHead(buffer, cam, camLeft, camUp, t);
        drawChestHoop(buffer, cam, t);
    }

    /** Her gaze: a pink lens and the rings of her look, fading once the last front has left. */
    private void drawLens(VertexConsumer buffer, Vec3 cam, float t) {
        // The lens grows over the look phase and fades over the 10 ticks after the last release.
        float grow = ease(t / Math.max(1, lookEnd));
        float out = t <= frontTick[FRONTS - 1] ? 1F
                : 1F - clamp01((t - frontTick[FRONTS - 1]) / 10F);
        float alpha = 0.75F * grow * out * fade;
        if (alpha <= 0.02F) return;
        Vec3 at = lens();
        Vec3 axis = facing();
        // The lens radius pulses by ±10%.
        float r = lensRadius() * (0.9F + 0.1F * (float) Math.sin(t * 0.2));

        FxGeometry.disc(buffer, cam, at, axis, r, 18, CREAM, ROSE, alpha, alpha * 0.25F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 1.18F, r * 0.14F, ROSE, alpha * 0.8F, 20);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 0.58F, r * 0.08F, CREAM, alpha * 0.6F, 20);
    }

    /** A flower travelling forward: hard ring, a smaller petal inside, a soft blush. */
    private void drawFronts(VertexConsumer buffer, Vec3 cam, float t) {
        for (int i = 0; i < FRONTS; i++) {
            float k = travel(i, t);
            if (k < 0F) continue;
            // Full strength until arrival, then a linear fade across the overshoot; at k = 1.225
            // it is 0.5.
            float out = k <= 1F ? 1F : 1F - clamp01((k - 1F) / (float) OVERSHOOT);
            float alpha = 0.8F * out * fade;
            if (alpha <= 0.02F) continue;
            Vec3 at = frontAt(i, t);
            float r = frontRadius(i, t);

            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.16F, ROSE, alpha, FRONT_SEGS);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 0.72F, r * 0.08F,
                    CREAM, alpha * 0.55F, FRONT_SEGS);
            FxGeometry.disc(buffer, cam, at, dir, r * 0.94F, FRONT_SEGS, DEEP_ROSE, ROSE,
                    alpha * 0.1F, alpha * 0.3F);
        }
    }

    /** The flower thoughts hung over her crown, and the drop after the turn. */
    private void drawHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (missed) return;
        // The head visuals stay hidden until the first release tick.
        if (taken <= 0 && t < frontTick[0]) return;
        Vec3 c = crown();
        float lit = focus();
        // Dimmer as focus falls, with a brief boost from takeFlash on each landing.
        float alpha = (0.45F * lit + 0.35F * takeFlash) * fade;
        if (alpha > 0.02F) {
            float r = hoopRadius();
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, r, r * 0.16F, MIND, alpha, 20);
            // The inner ring is raised by victimSpan × CROWN_DROP above the crown point.
            FxGeometry.ringDir(buffer, cam, c.x, c.y + victimSpan * CROWN_DROP, c.z, UP,
                    r * 0.68F, r * 0.1F, MIND_PALE, alpha * 0.55F, 20);
        }

        for (int w = 0; w < wispBorn.length; w++) {
            if (wispBorn[w] < 0) continue;
            // Each wisp lives 11 ticks, and its alpha follows sin(πk), peaking mid-life.
            float k = (t - wispBorn[w]) / WISP_LIFE;
            if (k <= 0F || k >= 1F) continue;
            float a = (float) Math.sin(k * Math.PI) * 0.85F * fade;
            if (a <= 0.02F) continue;
            Vec3[] path = new Vec3[WISP_POINTS];
            // The five points span f = 0 to f = k, so a wisp lengthens as it ages.
            for (int p = 0; p < WISP_POINTS; p++) path[p] = wispAt(w, k * p / (double) (WISP_POINTS - 1), t);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                    (float) (victimSpan * 0.035), (float) (victimSpan * 0.006), MIND, MIND_PALE, a, 0F);
        }
    }

    /** Once lingering, a hoop around the target's chest. */
    private void drawChestHoop(VertexConsumer buffer, Vec3 cam, float t) {
        if (missed || t < lingerTick) return;
        // The hoop fades in over 6 ticks.
        float in = ease((t - lingerTick) / 6F);
        float alpha = 0.55F * in * fade;
        if (alpha <= 0.02F) return;
        Vec3 at = farChest();
        Vec3 axis = facing();
        float r = (float) (victimSpan * 0.5 * CHEST_HOOP);
        // The hoop bobs by ±4% of victimSpan.
        double wobble = Math.sin(t * 0.12) * victimSpan * 0.04;

        FxGeometry.ringDir(buffer, cam, at.x, at.y + wobble, at.z, axis, r,
                (float) (victimSpan * 0.06), ROSE, alpha, HOOP_SEGS);
        FxGeometry.ringDir(buffer, cam, at.x, at.y + wobble, at.z, axis, r * 0.78F,
                (float) (victimSpan * 0.03), CREAM, alpha * 0.5F, HOOP_SEGS);
    }
}
