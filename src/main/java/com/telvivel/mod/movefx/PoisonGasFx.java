/*
 * Stages a poison-gas move effect over a run of ticks. Each tick, onTick re-measures the caster
 * and the foe, then picks one of five phases by age: inhale, exhale, bank, soak or thin. The
 * phases spawn particles, seed drifting wisps and add hoops to shared lists, and they set the
 * shimmer, plume, sheen and closeFlash levels. renderCore and renderDark read that shared state
 * and draw rings and fog discs, interpolated to the frame time t. Phase boundaries are nominal
 * ticks out of 50, rescaled to the real duration, and each is forced to trail the previous one by
 * a few ticks.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * POISON GAS: the caster inhales, breathes a plume of fume from the jaw, the
 * cloud banks across to the foe and swallows it, hoops climb the foe's body,
 * and the bank finally thins away.
 */
final class PoisonGasFx extends AbstractMoveFx {

    // ---- palette --------------------------------------------------------------------------
    private static final int FUME = 0xFF2E2438, FUME_DEEP = 0xFF181021, VENOM = 0xFF9B2FE0;
    private static final int TOXIC = 0xFF86F03A, SICK = 0xFFC7E05A, STAIN = 0xFF1B2410;

    // ---- beat (nominal ticks, scaled to real length) --------------------------------------
    private static final int NOMINAL = 50;
    /**
     * Phase ends in nominal ticks out of NOMINAL. beat rescales them, so at a duration of 25 they
     * become 4, 7, 14 and 21 once the gaps enforced below are applied.
     */
    private static final int INHALE_END_N = 8, EXHALE_END_N = 14, CLOSE_N = 27, SOAK_END_N = 42;
    /**
     * WISPS caps the live wisp list, HOOPS caps how many hoops a soak can add, and HOOP_LIFE_N is
     * each hoop's life in nominal ticks.
     */
    private static final int WISPS = 14, HOOPS = 6, HOOP_LIFE_N = 9, PLUME_LENSES = 4;

    private static final int LENS_SIDES = 16, HOOP_SIDES = 12;
    /**
     * Extra height added in hang, on top of 0.6 of the radius, between the ground and a hung
     * point's lowest allowed centre.
     */
    private static final double HANG_CLEAR = 0.12;
    private static final double TAPER = 0.45;
    /** Flank inflation applied to the hoop outswing radius. */
    private static final double PROUD = 1.06;

    // ---- state ----------------------------------------------------------------------------
    private final List<Wisp> wisps = new ArrayList<>();
    private final List<Hoop> hoops = new ArrayList<>();
    /**
     * These initializers run after the superclass constructor returns, so beat reads duration as
     * it stands by then. Each max keeps the phases in order with a minimum gap, even when scaling
     * squeezes them together.
     */
    private final int inhaleEnd = Math.max(3, beat(INHALE_END_N));
    private final int exhaleEnd = Math.max(inhaleEnd + 3, beat(EXHALE_END_N));
    private final int closeTick = Math.max(exhaleEnd + 4, beat(CLOSE_N));
    private final int soakEnd = Math.max(closeTick + 6, beat(SOAK_END_N));
    private final int hoopLife = Math.max(4, beat(HOOP_LIFE_N));
    /**
     * Refreshed at the start of every tick, so the sizes follow the entities as they move.
     */
    private double userReach, foeHalf, foeTall;
    private Vec3 jaw;
    private float shimmer, plume, sheen, closeFlash;
    private boolean closed, thinned;
    /**
     * The first hoop can appear on the first soak tick; after that, soakAct moves nextHoop ahead
     * by a fixed spacing.
     */
    private int nextHoop = closeTick, hoopsBorn;

    PoisonGasFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Scales a nominal tick count to the real duration, rounded and never below 1; with duration
     * 25, beat(9) is round(4.5) = 5.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }
    /**
     * Smoothstep on a clamped input: 0 and 1 map to themselves, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static float ease(float k) { float e = clamp01(k); return e * e * (3f - 2f * e); }

    // ---- measurements ---------------------------------------------------------------------

    private static final class Wisp { Vec3 at, drift; float radius, grow, lift; int age, life; }

    /**
     * Caster size is the largest extent of its posed box, else of its drawn box. With neither box,
     * it falls back to 0.6 of the foe's larger height or width.
     */
    private void measureCaster() {
        AABB posed = posedUserBox();
        if (posed == null) { Entity u = userEntity(); posed = u != null ? drawnBox(u) : null; }
        userReach = posed != null
                ? Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()))
                : Math.max(targetBox.getYsize(), targetBox.getXsize()) * 0.6;
    }

    /**
     * On a miss the posed target box is skipped and targetBox supplies the size; foeHalf is half
     * the wider horizontal side.
     */
    private void measureVictim() {
        AABB drawn = missed ? null : posedTargetBox();
        AABB box = drawn != null ? drawn : targetBox;
        foeHalf = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        foeTall = box.getYsize();
    }

    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // A straight up or down dir has no horizontal part, so +X is used instead of normalizing a
        // near-zero vector.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    /** Muzzle sits ahead of the jaw, clear of the caster. */
    private Vec3 jawClear() { return mouth().add(forward().scale(userReach * 0.14)); }

    /** Flank outswing radius at relative body height u. */
    private double flank(double u) {
        // Swells from 0.583 foeHalf at u = 0 or 1 to 1.06 foeHalf at u = 0.5, because the sine
        // term peaks at mid height.
        return Math.max(foeHalf * 0.30,
                foeHalf * (0.55 + 0.45 * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    /**
     * yaw is an angle in radians around the foe, heightF is a fraction of foe height, and born is
     * the tick the hoop appeared.
     */
    private record Hoop(double yaw, double heightF, int born) { }

    private Vec3 hoopAt(Hoop h) {
        // Rises from the box bottom by heightF of the foe's height, then steps out along yaw by
        // the flank radius at that height.
        double y = targetBox.minY + foeTall * h.heightF();
        Vec3 out = new Vec3(Math.cos(h.yaw()), 0.0, Math.sin(h.yaw()));
        return new Vec3(targetCenter.x, y, targetCenter.z).add(out.scale(flank(h.heightF())));
    }

    private Vec3 hang(Vec3 at, double radius) {
        // A point whose centre sits lower than 0.6 of its radius plus HANG_CLEAR above the
        // groundAt height is lifted to that floor; higher points pass through unchanged.
        double floor = groundAt(at.x, at.z).y + radius * 0.6 + HANG_CLEAR;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    // ---- presentation ----------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Measurements and jaw must be set before the phase runs, because every phase and hang
        // reads them.
        measureCaster();
        measureVictim();
        jaw = jawClear();

        // Bounds are inclusive, so the tick equal to inhaleEnd still inhales and exhaling starts
        // on the tick after.
        if (age <= inhaleEnd) inhaleAct();
        else if (age <= exhaleEnd) exhaleAct();
        else if (age <= closeTick) bankAct();
        else if (age <= soakEnd) soakAct();
        else thinAct();

        // Runs after the phase, so wisps seeded this tick take one step before they are drawn.
        advanceWisps();
        // Hoops are dropped once more than hoopLife ticks past birth, which matches the cutoff in
        // drawHoops.
        hoops.removeIf(h -> age - h.born() > hoopLife);
        // The arrival flash decays 14% per tick and falls under drawSheen's 0.03 cutoff after
        // about 24 ticks.
        closeFlash *= 0.86f;
    }

    /** INHALE: motes and fume are drawn from the caster's body toward the jaw. */
    private void inhaleAct() {
        // k climbs to 1 as age reaches inhaleEnd; shimmer follows it, and exhaleAct later ramps it
        // back down.
        float k = (float) age / inhaleEnd;
        shimmer = k;
        gatherSelf(0.35f + 0.55f * k);
        for (int i = 0; i < 3; i++) {
            Vec3 at = onCasterBody();
            Vec3 pull = jaw.subtract(at);
            double d = pull.length();
            // Speed toward the jaw is 0.05 × (0.6 + k), so at k = 0.5 a mote moves 0.055 per tick.
            // A mote already at the jaw gets no pull instead of a division by a tiny length.
            Vec3 vel = d > 1e-3 ? pull.scale(0.05 / d * (0.6 + k)) : Vec3.ZERO;
            mote(at, vel.add(jitter(0.008)), 10 + rnd.nextInt(6), 0.040f * scale, VENOM, FUME, 0f, 0.96f);
            if (i == 0) puff(at, vel.scale(0.5), 12 + rnd.nextInt(6),
                    (float) (userReach * 0.08), 0.010f, FUME, 0.22f);
        }
        // The haze at the jaw grows with k, up to 0.10 of userReach by the end of the inhale.
        puff(jaw.add(jitter(userReach * 0.05)), forward().scale(0.004), 10,
                (float) (userReach * 0.10 * k), 0.008f, FUME_DEEP, 0.30f);
        // These sounds play only on tick 1.
        if (age == 1) {
            sound(source, SoundEvents.BREEZE_INHALE, 0.55f, 0.62f);
            sound(source, SoundEvents.BREWING_STAND_BREW, 0.35f, 0.55f);
        }
    }

    private void exhaleAct() {
        // k runs from 0 at inhaleEnd to 1 at exhaleEnd, and the max guards against a zero span.
        // Shimmer fades out as the plume ramps in.
        float k = (float) (age - inhaleEnd) / Math.max(1, exhaleEnd - inhaleEnd);
        shimmer = 1f - k;
        plume = k;
        Vec3 fwd = forward();
        if (age == inhaleEnd + 1) {
            sound(jaw, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.58f);
            sound(jaw, SoundEvents.BREEZE_IDLE_AIR, 0.45f, 0.55f);
            sound(jaw, SoundEvents.SLIME_SQUISH, 0.35f, 0.55f);
        }
        // Wisps pour forward from the jaw, held clear of the ground.
        Vec3 at = jaw.add(fwd.scale(userReach * (0.10 + 0.45 * k)));
        // Each tick seeds one wisp, placed further out as k grows (0.10 to 0.55 userReach) and
        // moving a little faster.
        Wisp w = seedWisp(hang(at, userReach * 0.18), (float) (userReach * 0.16),
                fwd.scale(0.045 + 0.020 * k));
        w.lift = 0.0012f;                        // rises as it vents
        for (int i = 0; i < 4; i++) {            // DENSE so it reads as the plume
            puff(at.add(jitter(userReach * 0.10)),
                    fwd.scale(0.05 + rnd.nextDouble() * 0.03).add(jitter(0.01)),
                    18 + rnd.nextInt(8), (float) (userReach * 0.10), 0.018f, FUME, 0.30f);
        }
        mote(at.add(jitter(userReach * 0.08)), fwd.scale(0.05).add(jitter(0.012)),
                10 + rnd.nextInt(6), 0.040f * scale, VENOM, FUME_DEEP, 0f, 0.95f);
    }

    /**
     * BANK: the cloud's head travels from the jaw to the foe while spreading
     * sideways, seeding wisps and puffs across its width.
     */
    private void bankAct() {
        // Same normalized progress over the bank span. plume loses 0.15 per tick, so the exhale
        // lenses clear within about seven ticks.
        float k = (float) (age - exhaleEnd) / Math.max(1, closeTick - exhaleEnd);
        plume = Math.max(0f, plume - 0.15f);
        Vec3 fwd = forward();
        // Horizontal perpendicular to forward, used to spread the cloud sideways.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 from = jaw;
        Vec3 to = new Vec3(targetCenter.x, targetBox.minY + foeTall * 0.5, targetCenter.z);
        // Eased travel, so the head starts and stops gently between the jaw and the foe's
        // mid-height.
        Vec3 head = from.lerp(to, ease(k));
        // Width grows linearly from zero; at full k it is the larger of 0.6 userReach and 2.6
        // foeHalf.
        double spread = Math.max(userReach * 0.60, foeHalf * 2.6) * k;
        if (age % 2 == 0) {
            double s = (rnd.nextDouble() - 0.5) * 2.0 * spread;
            // The vertical offset spans -0.10 to +0.15 foeTall, so wisps lean slightly upward.
            Vec3 at = head.add(side.scale(s)).add(0.0, (rnd.nextDouble() - 0.4) * foeTall * 0.25, 0.0);
            float r = (float) Math.max(userReach * 0.16, foeHalf * 0.55);
            // Sideways drift takes the sign of the offset, so wisps on each side keep moving
            // outward.
            seedWisp(hang(at, r), r, fwd.scale(0.030).add(side.scale(Math.signum(s) * 0.012)));
        }
        for (int i = 0; i < 3; i++) {          // DENSE so the cloud reads strongly
            double s = (rnd.nextDouble() - 0.5) * 2.0 * spread;
            Vec3 at = head.add(side.scale(s)).add(jitter(foeHalf * 0.30));
            puff(hang(at, foeHalf * 0.30), fwd.scale(0.030).add(side.scale(Math.signum(s) * 0.010))
                            .add(jitter(0.008)), 22 + rnd.nextInt(10),
                    (float) Math.max(userReach * 0.10, foeHalf * 0.35), 0.020f,
                    rnd.nextBoolean() ? FUME : FUME_DEEP, 0.32f);
        }
        if (age % 3 == 0) {
            mote(head.add(side.scale((rnd.nextDouble() - 0.5) * 2.0 * spread))
                            .add(jitter(foeHalf * 0.20)),
                    fwd.scale(0.030).add(jitter(0.012)),
                    12 + rnd.nextInt(6), 0.040f * scale, VENOM, FUME, 0f, 0.96f);
        }
        if (age % 6 == 0) sound(head, SoundEvents.BREEZE_IDLE_AIR, 0.30f, 0.55f + k * 0.15f);
    }

    /**
     * SOAK: on arrival the foe is struck and ringed with wisps; afterwards
     * hoops are born one by one up the body while the bank thins.
     */
    private void soakAct() {
        // The closed flag limits the arrival burst to the first soak tick.
        if (!closed) {
            closed = true;
            closeFlash = 1f;
            sheen = 1f;
            strikeTarget(0.7f, React.WOOZY);
            traumaNear(0.12f, 20);
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.64f);
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.6f, 0.52f);
            sound(targetCenter, SoundEvents.WITHER_AMBIENT, 0.35f, 0.55f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.45f, 0.60f);
            Vec3 fwd = forward();
            for (int i = 0; i < 8; i++) {     // wisps ringed around the body
                // Eight spokes 45 degrees apart, each nudged by up to 0.4 rad. They sit 1.1 to 1.6
                // foeHalf out, at 35 to 65% of body height.
                double a = (Math.PI / 4.0) * i + rnd.nextDouble() * 0.4;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                Vec3 at = new Vec3(targetCenter.x,
                        targetBox.minY + foeTall * (0.35 + rnd.nextDouble() * 0.3), targetCenter.z)
                        .add(out.scale(foeHalf * (1.1 + rnd.nextDouble() * 0.5)));
                float r = (float) Math.max(userReach * 0.14, foeHalf * 0.60);
                seedWisp(hang(at, r), r, out.scale(0.006).add(fwd.scale(0.004)));
            }
            for (int i = 0; i < 14; i++) {    // soaking motes
                mote(onTargetBody(), new Vec3(0.0, 0.02, 0.0).add(jitter(0.02)),
                        18 + rnd.nextInt(10), 0.045f * scale, VENOM, SICK, -0.001f, 0.96f);
            }
        }
        // sheen slides from 1 to 0.65 over the soak; thinAct then fades it further.
        float k = (float) (age - closeTick) / Math.max(1, soakEnd - closeTick);
        sheen = 1f - 0.35f * k;
        pressTarget(0.22f);
        // Hoops are born one by one, climbing the body.
        if (age >= nextHoop && hoopsBorn < HOOPS) {
            int n = hoopsBorn++;
            // Yaw steps 2.1 rad per hoop, so successive hoops land on different sides. Height
            // climbs from 0.22 for the first hoop to 0.80 for the sixth, each jittered by up to
            // ±0.03.
            Hoop h = new Hoop(n * 2.1 + rnd.nextDouble() * 0.3,
                    0.22 + 0.58 * (n / (double) Math.max(1, HOOPS - 1))
                            + (rnd.nextDouble() - 0.5) * 0.06, age);
            hoops.add(h);
            // Spacing uses integer division with a minimum of 1; a 15-tick soak gives 15 / 6 = 2
            // ticks between hoops.
            nextHoop = age + Math.max(1, (soakEnd - closeTick) / HOOPS);
            sound(hoopAt(h), SoundEvents.SLIME_SQUISH, 0.25f, 0.60f + n * 0.05f);
        }
        for (int i = 0; i < 2; i++) {
            // Mote colour switches from VENOM to TOXIC halfway through the soak.
            mote(onTargetBody(), new Vec3(0.0, 0.012, 0.0).add(jitter(0.01)),
                    14 + rnd.nextInt(8), 0.040f * scale, k < 0.5f ? VENOM : TOXIC, SICK, -0.0005f, 0.96f);
        }
        thinBank(k);
        if (age % 7 == 0) sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.30f, 0.55f + rnd.nextFloat() * 0.2f);
    }

    /** THIN: the sheen fades and the bank lifts away at full rate. */
    private void thinAct() {
        // Drops 0.06 per tick, so from 0.65 it passes drawSheen's 0.03 threshold in about 11
        // ticks.
        sheen = Math.max(0f, sheen - 0.06f);
        // thinned keeps the closing hiss to a single tick.
        if (!thinned) {
            thinned = true;
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.70f);
        }
        thinBank(1f);
        if (age % 5 == 0 && !wisps.isEmpty()) {
            Wisp w = wisps.get(rnd.nextInt(wisps.size()));
            mote(w.at.add(jitter(w.radius * 0.5)), new Vec3(0.0, 0.025, 0.0).add(jitter(0.012)),
                    16, 0.040f * scale, VENOM, FUME_DEEP, -0.0015f, 0.96f);
        }
    }

    /** Bank upkeep: wisps lift faster as k grows and shed sinking stain puffs. */
    private void thinBank(float k) {
        // lift runs from 0.0008 at k = 0 to 0.0038 at k = 1, replacing the 0.0012 that exhale
        // wisps were given.
        for (Wisp w : wisps) w.lift = 0.0008f + 0.0030f * k;
        if (age % 2 == 0 && !wisps.isEmpty()) {
            Wisp w = wisps.get(rnd.nextInt(wisps.size()));
            Vec3 at = w.at.add(jitter(w.radius * 0.6));
            // Every even tick, one random wisp sheds a stain puff that starts moving downward.
            puff(at, new Vec3(0.0, -0.012, 0.0).add(jitter(0.006)),
                    30 + rnd.nextInt(14), w.radius * 0.18f, 0.004f, STAIN, 0.40f, 0.003f, 0.985f);
        }
    }

    // ---- the bank -----------------------------------------------------------------------

    private Wisp seedWisp(Vec3 at, float radius, Vec3 drift) {
        // At the cap the oldest wisp is dropped, so the list never exceeds WISPS.
        if (wisps.size() >= WISPS) wisps.remove(0);
        Wisp w = new Wisp();
        w.at = at;
        w.radius = radius * 0.5f;       // born at half size, then grows
        // Grows by 3% of the requested size per tick, reaching that size after about 17 ticks and
        // growing on past it.
        w.grow = radius * 0.030f;
        w.drift = drift;
        // Each wisp lives 44 to 63 ticks.
        w.life = 44 + rnd.nextInt(20);
        wisps.add(w);
        return w;
    }

    private void advanceWisps() {
        for (Iterator<Wisp> it = wisps.iterator(); it.hasNext(); ) {
            Wisp w = it.next();
            // Re-hung every step, so a growing radius pushes the wisp up off the ground.
            w.at = hang(w.at.add(w.drift).add(0.0, w.lift, 0.0), w.radius);
            // Drift loses 3% per tick; after 20 ticks about 54% of it remains.
            w.drift = w.drift.scale(0.97);
            w.radius += w.grow;
            if (++w.age >= w.life) it.remove();
        }
    }

    private float wispAlpha(Wisp w, float t) {
        // a is the wisp's age at frame time. Alpha ramps in over the first 6 ticks and out over
        // the last 12; with life 50 and a = 44, it is 1 × 0.5 = 0.5.
        float a = w.age + (t - age);
        return clamp01(a / 6f) * clamp01((w.life - a) / 12f);
    }

    private Vec3 wispAt(Wisp w, float t) {
        // Extrapolates past the last tick position by the elapsed fraction of a tick, using the
        // current drift and lift.
        return w.at.add(w.drift.scale(t - age)).add(0.0, w.lift * (t - age), 0.0);
    }

    // ---- rendering -------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // jaw is first set in onTick, so frames drawn before any tick show nothing.
        if (jaw == null) return;
        drawShimmer(buffer, cam, camLeft, camUp, t);
        drawRims(buffer, cam, t);
        drawHoops(buffer, cam, t);
        drawSheen(buffer, cam, camLeft, camUp, t);
    }

    private void drawShimmer(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skipped once the shimmer is faint or the effect is dying.
        if (shimmer <= 0.03f || dying) return;
        float r = (float) (userReach * 0.12) * shimmer;
        Vec3 at = jaw.add(forward().scale(r));
        float alpha = 0.45f * shimmer * fade;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, forward(), r, 0.03f * scale, VENOM, alpha, 12);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 0.5f, VENOM, FUME, alpha * 0.6f);
    }

    private void drawRims(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        for (Wisp w : wisps) {
            float a = wispAlpha(w, t) * 0.22f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = wispAt(w, t);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, up, w.radius * 0.95f, 0.035f * scale, VENOM, a, 16);
        }
    }

    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        for (Hoop h : hoops) {
            // k is the hoop's progress through its life at frame time; frames before birth or past
            // hoopLife are skipped.
            float k = (t - h.born()) / hoopLife;
            if (k < 0f || k > 1f) continue;
            Vec3 out = new Vec3(Math.cos(h.yaw()), 0.0, Math.sin(h.yaw()));
            Vec3 at = hoopAt(h);
            // Biggest as it swings out, TIGHT (~0.15×) as it seals onto the body.
            float r = (float) (flank(h.heightF()) * (0.9 - 0.75 * ease(k)));
            // Half-sine alpha, brightest at k = 0.5.
            float alpha = (float) Math.sin(Math.min(1f, k) * Math.PI) * 0.55f * fade;
            if (alpha <= 0.02f) continue;
            // The centre starts 0.35 of the flank radius further out and slides onto the flank
            // point as k reaches 1.
            Vec3 c = at.add(out.scale(flank(h.heightF()) * 0.35 * (1f - k)));
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, out, r, 0.04f * scale,
                    FxGeometry.lerpColor(VENOM, TOXIC, k), alpha, HOOP_SIDES);
        }
    }

    private void drawSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (closeFlash > 0.03f) {   // expanding ring around the foe on arrival
            Vec3 c = new Vec3(targetCenter.x, targetBox.minY + foeTall * 0.5, targetCenter.z);
            // The ring spreads from foeHalf at the flash's peak toward 2.6 foeHalf as closeFlash
            // decays.
            float r = (float) (foeHalf * (1.0 + (1f - closeFlash) * 1.6));
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, new Vec3(0.0, 1.0, 0.0), r, 0.08f * scale,
                    VENOM, 0.4f * closeFlash * fade, 16);
        }
        // On a miss, no sheen is drawn over the foe.
        if (sheen > 0.03f && !missed) {
            float alpha = 0.16f * sheen * fade;
            Vec3 c = new Vec3(targetCenter.x, targetBox.minY + foeTall * 0.45, targetCenter.z);
            float r = (float) (foeHalf * 1.06 + foeTall * 0.05);
            FxGeometry.sphereBand(buffer, cam, c, new Vec3(0.0, 1.0, 0.0), r, -0.5f, 1.3f, 4, 16,
                    SICK, VENOM, alpha * 0.5f, alpha);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (jaw == null) return;
        drawPlume(fog, cam, t);
        drawBank(fog, cam, t);
    }

    /** PLUME: a row of discs facing forward from the jaw, growing with distance. */
    private void drawPlume(VertexConsumer fog, Vec3 cam, float t) {
        if (plume <= 0.03f) return;
        Vec3 fwd = forward();
        // Half-sine of plume: zero at plume 0 and 1, brightest mid-exhale, and briefly visible
        // again while bankAct lowers plume.
        float alpha = (float) Math.sin(Math.min(1f, plume) * Math.PI) * 0.45f * fade;
        if (alpha <= 0.02f) return;
        for (int i = 0; i < PLUME_LENSES; i++) {
            // Lens i sits at (i + 1) / 4 of the plume length; farther lenses are wider and
            // fainter, down to half alpha for the last.
            float k = (i + 1) / (float) PLUME_LENSES;
            Vec3 at = jaw.add(fwd.scale(userReach * (0.12 + 0.55 * plume) * k));
            float r = (float) (userReach * (0.06 + 0.16 * k) * (0.5 + 0.5 * plume));
            FxGeometry.disc(fog, cam, hang(at, r), fwd, r, LENS_SIDES, FUME_DEEP, FUME,
                    alpha * (1f - 0.5f * k), 0f);
        }
    }

    /** BANK: the engulfing cloud, two stacked discs per wisp. */
    private void drawBank(VertexConsumer fog, Vec3 cam, float t) {
        for (Wisp w : wisps) {
            float a = wispAlpha(w, t) * 0.50f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = wispAt(w, t);
            FxGeometry.disc(fog, cam, at, new Vec3(0.0, 1.0, 0.0), w.radius, LENS_SIDES,
                    FUME_DEEP, FUME, a, 0f);
            // A smaller cap disc, 0.35 radius higher and at 60% alpha, gives each wisp some body.
            FxGeometry.disc(fog, cam, at.add(0.0, w.radius * 0.35, 0.0), new Vec3(0.0, 1.0, 0.0),
                    w.radius * 0.7f, LENS_SIDES, FUME, FUME_DEEP, a * 0.6f, 0f);
        }
    }
}
