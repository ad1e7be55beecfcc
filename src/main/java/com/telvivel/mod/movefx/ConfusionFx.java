/*
 * Drives a timed confusion effect: onTick advances one step per tick of age, and renderCore
 * redraws from a partial time t each frame. onTick sets four shared intensities and adds to or
 * prunes the pulse list, and the draw helpers only read that state. Ticks 1 to 8 build the focus
 * and thread, ticks 9 to 24 tighten the coils with jolts, tick 27 fires the snap, and from tick 30
 * the halo rises, then fades out toward end. The caster and target sounds, strikes and motes are
 * all issued from onTick, while renderCore issues only geometry.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/*
 * CONFUSION - the caster's forehead glows while a wavy pink thread runs to the target's head.
 * Coils then tighten around the head with periodic jolts and expanding pulse rings, collapse
 * into a snap burst, and finally a circle of dizzy stars and glyphs spins above the head.
 */
final class ConfusionFx extends AbstractMoveFx {
    private static final int PINK = 0xFFFF6FC4;
    private static final int MAGENTA = 0xFFD93BFF;
    private static final int ROSE = 0xFFFFB0DF;
    private static final int WHITE = 0xFFFFF0FA;
    private static final int DUST = 0xFF2C1F2E;

    /**
     * Phase boundaries in ticks, compared with both the integer age and the fractional t.
     * TWIST_START equals FOCUS_END, so the coils start exactly where the focus ramp ends.
     */
    private static final int FOCUS_END = 8;
    private static final int TWIST_START = 8;
    private static final int TWIST_END = 24;
    /**
     * Used with the loop that starts at 12, this gives jolts on ticks 12, 16, 20 and 24.
     */
    private static final int JOLT_EVERY = 4;
    private static final int PULSE_EVERY = 3;
    /**
     * A pulse is drawn for 14 ticks after its birth and pruned after that, and the list never
     * holds more than MAX_PULSES entries.
     */
    private static final int PULSE_LIFE = 14;
    private static final int MAX_PULSES = 14;
    private static final int SNAP = 24;
    private static final int SNAP_BURST = 27;
    private static final int SNAP_END = 30;
    private static final int DAZE_START = 30;
    private static final int DAZE_FADE = 42;
    private static final int MOVE_END = 52;

    private static final int SPIRALS = 3;
    private static final int SPIRAL_SEGMENTS = 26;
    private static final int STARS = 7;
    private static final int HALO_SEGMENTS = 12;
    private static final int HEAD_RINGS = 5;
    private static final int THREAD_POINTS = 9;

    /**
     * Filled and pruned in onTick and read by drawPulses, so any pulse a render sees was created
     * on an earlier or the current tick.
     */
    private final List<Pulse> pulses = new ArrayList<>();
    /**
     * Captured once from the target box at construction and used as the floor for the head height,
     * ring lift and ground ring.
     */
    private final double fieldY;
    /**
     * Clamps the move's end to the duration. If duration is 40, end is 40, which is below
     * DAZE_FADE, so the halo fade divisor falls back to 1.
     */
    private final int end;
    /**
     * Intensities written by onTick and read by the draw helpers to scale size and alpha. Each
     * helper skips drawing once its value drops to 0.03 or below.
     */
    private float focus, thread, snapGlow, halo;

    /**
     * Holds the birth tick, a random start angle for the white arc, and the ring colour.
     */
    private static final class Pulse {
        int born; float tilt; int color;
    }

    ConfusionFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.end = Math.min(MOVE_END, duration);
    }

    /**
     * Both radii have floors. For a 0.6×1.8×0.6 box, getSize gives 1.0, so bodyR is max(0.6, 0.5)
     * = 0.6 and skull is 1.8 × 0.45 = 0.81.
     */
    private double bodyR() { return Math.max(0.6, targetBox.getSize() * 0.5); }
    private double skull() { return Math.max(0.7, targetBox.getYsize() * 0.45); }
    /**
     * For minY 64 and maxY 65.8, the head sits at 65.8 − 0.252 = 65.548. The 0.8 floor only
     * applies to short boxes.
     */
    private Vec3 headPoint() {
        double y = Math.max(fieldY + 0.8, targetBox.maxY - targetBox.getYsize() * 0.14);
        return new Vec3(targetCenter.x, y, targetCenter.z);
    }
    /**
     * Raises a ring's centre so that a ring of this radius stays at least 0.15 above fieldY.
     */
    private Vec3 aboveGround(Vec3 c, float radius) {
        return new Vec3(c.x, Math.max(c.y, fieldY + radius + 0.15), c.z);
    }

    /**
     * Linear 0 to 1 ramp across the twist, so t = 16 gives 0.5.
     */
    private float tighten(float t) {
        if (t <= TWIST_START) return 0f;
        if (t >= TWIST_END) return 1f;
        return (t - TWIST_START) / (float) (TWIST_END - TWIST_START);
    }
    /**
     * A ramp that runs over the three ticks after TWIST_END, so t = 25.5 gives 0.5 and t ≥ 27
     * gives 1.
     */
    private float crush(float t) {
        return t < TWIST_END ? 0f : Math.min(1f, (t - TWIST_END) / 3f);
    }
    /**
     * Lerps from wide to tight, then shrinks by crush. With bodyR 0.6 and skull 0.81, wide is
     * 1.524 and tight is 0.4455. At t = 16, r is about 0.985 + 0.04. Once crush is 1, only the
     * 0.04 remains.
     */
    private float coilRadius(float t) {
        double wide = bodyR() * 2.0 + skull() * 0.4, tight = skull() * 0.55;
        double r = wide + (tight - wide) * tighten(t);
        return (float) (r * (1f - crush(t)) + 0.04);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            channelSelf(TWIST_END);
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.6f, 1.9f);
            sound(source, SoundEvents.VEX_CHARGE, 0.5f, 1.5f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.9f);
        }
        // The focus phase returns early, so none of the twist, snap or daze branches run before
        // tick 9.
        if (age <= FOCUS_END) {
            focus = age / (float) FOCUS_END;
            thread = focus;
            gatherSelf(0.5f);
            // Pitch rises from 1.2 toward 2.0 as focus climbs, sounding on even ticks.
            if (age % 2 == 0) sound(source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.3f, 1.2f + focus * 0.8f);
            for (int i = 0; i < 2; i++) {
                // Each mote spawns at a random fraction k of the straight line from the caster to
                // the head.
                double k = rnd.nextDouble();
                Vec3 on = source.lerp(headPoint(), k);
                mote(on.add(jitter(0.12)), dir.scale(0.06).add(jitter(0.02)), 7, 0.045f,
                        PINK, ROSE, 0f, 0.95f);
            }
            return;
        }
        // After tick 8, focus decays by 8% per tick. drawForehead stops once it falls below 0.03,
        // which takes about 42 ticks.
        focus *= 0.92f;

        if (age == FOCUS_END + 1) {
            sound(headPoint(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
            sound(headPoint(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.5f);
        }
        if (age <= TWIST_END) {
            // The thread thins each tick but is held at 0.25, so it stays visible until the snap
            // sets it to 0.
            thread = Math.max(0.25f, thread * 0.94f);
            pressTarget(0.22f);
            // Pulses spawn on multiples of 3, and their sound plays one tick later on the
            // remainder-1 ticks.
            if (age % PULSE_EVERY == 0) addPulse();
            if (age % PULSE_EVERY == 1)
                sound(headPoint(), SoundEvents.BEACON_AMBIENT, 0.35f, 1.3f + 0.4f * (float) Math.sin(age * 0.6));
            for (int i = 0; i < 2; i++) {
                // Two motes orbit half a turn apart at the current coil radius, with velocity
                // tangent to the circle.
                double a = age * 0.55 + i * Math.PI;
                float r = coilRadius(age);
                Vec3 at = headPoint().add(Math.cos(a) * r, (rnd.nextDouble() - 0.5) * skull(),
                        Math.sin(a) * r);
                mote(at, new Vec3(-Math.sin(a), 0.02, Math.cos(a)).scale(0.1), 8, 0.05f,
                        rnd.nextBoolean() ? PINK : MAGENTA, WHITE, 0f, 0.95f);
            }
            // Only checks age against 12, 16, 20 and 24, so at most one jolt fires per tick. The
            // chime pitch goes 1.46, 1.62, 1.78, 1.94.
            for (int j = 12; j <= TWIST_END; j += JOLT_EVERY) {
                if (age == j) {
                    strikeTarget(0.4f, 0f, React.SPIN);
                    traumaNear(0.08f, 18);
                    sound(headPoint(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.7f);
                    sound(headPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.3f + (j - 8) * 0.04f);
                    addPulse();
                }
            }
        }
        // SNAP equals TWIST_END, so this charge sound plays on the same tick as the last jolt.
        if (age == SNAP) sound(headPoint(), SoundEvents.WARDEN_SONIC_CHARGE, 0.55f, 2.0f);

        if (age == SNAP_BURST) {
            // Tick 27 is when crush reaches 1. Zeroing thread stops drawThread, and snapGlow
            // starts the burst geometry.
            snapGlow = 1f;
            thread = 0f;
            sound(headPoint(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 1.4f);
            sound(headPoint(), SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.8f);
            sound(headPoint(), SoundEvents.PLAYER_ATTACK_CRIT, 0.6f, 1.6f);
            traumaNear(0.4f, 24);
            strikeTarget(1f, 0f, React.WOOZY);
            Vec3 h = headPoint();
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The random vertical part is halved before normalising, so the burst spreads
                // mostly sideways.
                Vec3 out = new Vec3(Math.cos(a), (rnd.nextDouble() - 0.5) * 0.5, Math.sin(a)).normalize();
                mote(h, out.scale(0.18 + rnd.nextDouble() * 0.26), 14 + rnd.nextInt(10), 0.06f,
                        rnd.nextBoolean() ? PINK : WHITE, MAGENTA, 0.004f, 0.95f);
            }
            // Six dust puffs land at random points within about one body radius of the ground
            // point.
            for (int i = 0; i < 6; i++) {
                puff(ground().add(jitter(bodyR())).add(0, 0.08, 0), jitter(0.03).add(0, 0.02, 0),
                        20 + rnd.nextInt(10), 0.28f, 0.035f, DUST, 0.18f);
            }
        }

        if (age >= DAZE_START) {
            // Halo rises over 4 ticks from 30, holds at 1 until 42, then falls linearly to 0 at
            // end. With end 52, age 47 gives 1 − 5/10 = 0.5.
            halo = age < DAZE_FADE ? Math.min(1f, (age - DAZE_START) / 4f)
                    : Math.max(0f, 1f - (age - DAZE_FADE) / (float) Math.max(1, end - DAZE_FADE));
            if (age % 4 == 0) {
                // k is the progress through the daze, so the pling pitch falls from 1.7 toward
                // 1.0. Volumes also scale with halo.
                float k = (age - DAZE_START) / (float) Math.max(1, end - DAZE_START);
                sound(headPoint(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.3f * halo, 1.7f - k * 0.7f);
                sound(headPoint(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.22f * halo, 1.4f);
            }
            // Pulses come every other tick here, so the MAX_PULSES cap may drop the oldest ones
            // early.
            if (age % 2 == 0) addPulse();
            if (age % 2 == 0) {
                Vec3 h = headPoint();
                double a = age * 0.3;
                mote(h.add(Math.cos(a) * skull(), 0.3 + Math.sin(a * 1.7) * 0.2, Math.sin(a) * skull()),
                        new Vec3(0, 0.02, 0), 12, 0.045f, ROSE, WHITE, -0.002f, 0.96f);
            }
        }
        // Pruning runs on every tick after the focus phase, removing pulses older than PULSE_LIFE.
        pulses.removeIf(p -> age - p.born > PULSE_LIFE);
        // This also runs on tick 27 itself, so snapGlow is already 0.84 after the burst. It
        // reaches the 0.03 cutoff about 20 ticks later.
        snapGlow *= 0.84f;
    }

    private void addPulse() {
        Pulse p = new Pulse();
        p.born = age;
        p.tilt = (float) (rnd.nextDouble() * Math.PI * 2);
        // The colour cycles on the list size before the add, so pruning and capping can break the
        // magenta, pink, rose order.
        p.color = pulses.size() % 3 == 0 ? MAGENTA : (pulses.size() % 3 == 1 ? PINK : ROSE);
        // Any overflow is trimmed from index 0, which removes the oldest pulses first.
        pulses.add(p);
        while (pulses.size() > MAX_PULSES) pulses.remove(0);
    }

    /**
     * Draws each layer in a fixed order every frame. Each helper applies its own time or intensity
     * gate, so most frames draw only a few layers.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawForehead(buffer, cam, camLeft, camUp, t);
        drawThread(buffer, cam, camLeft, camUp, t);
        drawCoils(buffer, cam, t);
        drawHeadRings(buffer, cam, camLeft, camUp, t);
        drawPulses(buffer, cam, camLeft, camUp, t);
        drawSnap(buffer, cam, camLeft, camUp, t);
        drawHalo(buffer, cam, camLeft, camUp, t);
    }

    private void drawForehead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (focus <= 0.03f || dying) return;
        double spin = t * 0.35;
        for (int i = 0; i < 2; i++) {
            // Two arcs half a turn apart, each 2.1 radians long, spin around the caster.
            double from = spin + i * Math.PI;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, source, 0.3f * focus, 0.05f,
                    i == 0 ? PINK : MAGENTA, 0.75f * focus * fade, 10, from, from + 2.1);
        }
        for (int i = 0; i < 2; i++) {
            double from = spin * 1.6 + i * Math.PI / 2;
            // An inner arc at 0.5× and an outer one at 1.4× the radius spin in the opposite
            // direction through the negated angles.
            float r = 0.3f * focus * (i == 0 ? 0.5f : 1.4f);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, source, r, 0.04f,
                    i == 0 ? WHITE : ROSE, 0.55f * focus * fade, 8, -from, -from + 1.2);
        }
        FxGeometry.spiral(buffer, cam, source.x, source.y - 0.18, source.z, 0.16f * focus, 0.36f,
                3f, (float) (t * 0.45), 0.04f, PINK, 0.8f * focus * fade, 18, 1f);
    }

    private void drawThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (thread <= 0.03f || dying) return;
        Vec3 head = headPoint();
        // The wave displaces each point along the vector that aroundAim(0) returns.
        Vec3 side = aroundAim(0);
        Vec3[] pts = new Vec3[THREAD_POINTS];
        for (int i = 0; i < THREAD_POINTS; i++) {
            float k = i / (float) (THREAD_POINTS - 1);
            // k runs from 0 to 1 over the nine points. The wave envelope is 0.35 at the ends and
            // 0.7 at the middle, and the phase scrolls with t.
            double wave = Math.sin(k * 6.0 - t * 0.5) * (0.35 + 0.35 * Math.sin(k * Math.PI));
            pts[i] = source.lerp(head, k).add(side.scale(wave))
                    .add(0, Math.sin(k * 4.5 + t * 0.4) * 0.16, 0);
        }
        // A wide coloured ribbon is drawn under a thin white core, and both shrink and fade with
        // thread.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16f * thread, 0.05f * thread,
                MAGENTA, PINK, 0.2f * thread * fade, 0.55f * thread * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f * thread, 0.02f * thread,
                WHITE, WHITE, 0.45f * thread * fade, 0.8f * thread * fade);
    }

    private void drawCoils(VertexConsumer buffer, Vec3 cam, float t) {
        // The coils stay drawn four ticks past TWIST_END so the crush collapse is visible.
        if (t < TWIST_START || t > TWIST_END + 4 || dying) return;
        Vec3 h = headPoint();
        float r = coilRadius(t);
        // Coil height shrinks from 1.8 to 0.7 skulls as tighten goes from 0 to 1.
        float height = (float) (skull() * (1.8f - 1.1f * tighten(t)));
        float lit = 0.55f + 0.45f * tighten(t);
        for (int i = 0; i < SPIRALS; i++) {
            // The third spiral has negative turns and a negative phase rate, so it winds and spins
            // against the other two.
            boolean against = i == 2;
            float turns = against ? -2.6f : 2.2f + i * 0.5f;
            float phase = (float) (t * (against ? -0.34 : 0.28) + i * 2.1);
            FxGeometry.spiral(buffer, cam, h.x, h.y - height * 0.5, h.z, r * (1f - i * 0.14f),
                    height, turns, phase, 0.1f + 0.04f * i, i == 0 ? PINK : (i == 1 ? MAGENTA : ROSE),
                    (0.55f + 0.25f * i) * lit * fade, SPIRAL_SEGMENTS, 1f);
        }
    }

    private void drawHeadRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < FOCUS_END || t > SNAP_BURST || dying) return;
        Vec3 h = headPoint();
        float base = coilRadius(t);
        for (int i = 0; i < HEAD_RINGS; i++) {
            // Ring radii go from 0.5 to 1.14 of the coil radius, each breathing by 7% on its own
            // phase.
            float r = base * (0.5f + 0.16f * i) * (1f + 0.07f * (float) Math.sin(t * 0.5 + i));
            Vec3 c = aboveGround(h, r);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, 0.045f + 0.01f * i,
                    i % 2 == 0 ? PINK : ROSE, (0.32f - 0.04f * i) * fade, 22);
        }
        FxGeometry.glyph(buffer, cam, h.x, h.y, h.z, base * 0.9f, 3, 0.06f, t * 0.2,
                MAGENTA, 0.3f * fade, false);
    }

    private void drawPulses(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 h = headPoint();
        for (Pulse p : pulses) {
            // For a pulse born at 12 and t = 19, k is 0.5, the radius is 1.7 skulls and the width
            // is 0.06. Pulses that are unborn or expired are skipped.
            float k = Math.max(0f, Math.min(1f, (t - p.born) / (float) PULSE_LIFE));
            if (k <= 0f || k >= 1f) continue;
            float out = 1f - k;
            float r = (float) (skull() * (0.4 + 2.6 * k));
            Vec3 c = aboveGround(h, r);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, 0.08f * out + 0.02f,
                    p.color, 0.45f * out * fade, 24);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, c, r * 1.18f, 0.05f, WHITE,
                    0.22f * out * fade, 10, p.tilt, p.tilt + 1.8);
        }
    }

    private void drawSnap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float c = crush(t);
        Vec3 h = headPoint();
        // The sphere band grows with crush and is drawn only while the coils are still shown.
        if (c > 0.05f && t <= TWIST_END + 4)
            FxGeometry.sphereBand(buffer, cam, h, new Vec3(0, 1, 0), (float) (skull() * 0.3 * c),
                    -1.5707964f, 1.5707964f, 3, 12, MAGENTA, WHITE,
                    0.7f * c * fade, 0.95f * c * fade);
        if (snapGlow <= 0.03f) return;
        // Spread rises as snapGlow decays, so every burst shape widens while it fades.
        float spread = 1f - snapGlow;
        FxGeometry.ring(buffer, cam, h.x, h.y, h.z, (float) (skull() * (0.6 + spread * 6.0)),
                0.3f, PINK, 0.65f * snapGlow * fade, 40);
        FxGeometry.ring(buffer, cam, h.x, h.y + 0.05, h.z, (float) (skull() * (0.4 + spread * 4.2)),
                0.14f, WHITE, 0.45f * snapGlow * fade, 32);
        // A ground ring sits just above fieldY, sized from the body radius.
        FxGeometry.ring(buffer, cam, ground().x, fieldY + 0.06, ground().z,
                (float) (bodyR() * (1.0 + spread * 4.0)), 0.26f, MAGENTA,
                0.35f * snapGlow * fade, 36);
        float burstR = (float) (skull() * (0.5 + spread * 3.4));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, aboveGround(h, burstR), burstR, 0.16f,
                ROSE, 0.5f * snapGlow * fade, 30);
        for (int i = 0; i < SPIRALS; i++) {
            boolean against = i == 2;
            float rr = (float) (skull() * (0.35 + spread * 2.6) * (1f - i * 0.12));
            float hh = (float) (skull() * (0.5 + spread * 2.2));
            FxGeometry.spiral(buffer, cam, h.x, h.y - hh * 0.5, h.z, rr, hh,
                    against ? -2.4f : 2.0f + i * 0.4f, (float) (t * (against ? -0.5 : 0.42) + i * 2.1),
                    0.12f * snapGlow + 0.03f, i == 0 ? PINK : (i == 1 ? MAGENTA : ROSE),
                    0.75f * snapGlow * fade, SPIRAL_SEGMENTS, 1f);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.x, h.y, h.z, 0.24f * snapGlow, 0.07f,
                6, PINK, WHITE, 0.28f * snapGlow * fade, t * 0.3f);
    }

    private void drawHalo(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (halo <= 0.03f) return;
        Vec3 h = headPoint();
        double lift = skull() * 0.55;
        double r = skull() * 1.15;
        for (int i = 0; i < STARS; i++) {
            // Seven stars are spaced 2π/7 apart and orbit together, with a per-star radial wobble.
            double a = t * 0.16 + i * (Math.PI * 2 / STARS);
            double wob = Math.sin(t * 0.34 + i * 1.7) * skull() * 0.22;
            Vec3 at = h.add(Math.cos(a) * (r + wob), lift + Math.sin(t * 0.28 + i) * 0.18,
                    Math.sin(a) * (r + wob));
            // Twinkle swings between 0.1 and 1.0 and scales each star's size and alpha.
            float twinkle = 0.55f + 0.45f * (float) Math.sin(t * 0.5 + i * 2.0);
            FxGeometry.spiral(buffer, cam, at.x, at.y - skull() * 0.22, at.z,
                    (float) (skull() * 0.3) * twinkle, (float) (skull() * 0.44),
                    i % 2 == 0 ? 2.4f : -2.4f, (float) (t * 0.5 + i * 1.3), 0.05f,
                    i % 2 == 0 ? PINK : MAGENTA, 0.85f * twinkle * halo * fade,
                    HALO_SEGMENTS, 1f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.16f, 0.05f,
                    5, i % 2 == 0 ? PINK : MAGENTA, WHITE, 0.28f * twinkle * halo * fade,
                    (float) (t * 0.2 + i));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (skull() * 0.38),
                    0.03f, ROSE, 0.3f * twinkle * halo * fade, 12);
        }
        // Two glyphs rotate in opposite directions at the halo height.
        FxGeometry.glyph(buffer, cam, h.x, h.y + lift, h.z, (float) (skull() * 1.3), 3, 0.07f,
                t * 0.14, PINK, 0.35f * halo * fade, false);
        FxGeometry.glyph(buffer, cam, h.x, h.y + lift, h.z, (float) (skull() * 0.85), 5, 0.07f,
                -t * 0.22, MAGENTA, 0.28f * halo * fade, false);
        // An open arc covering 1.4π turns at the same rate as the star orbit.
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, h.add(0, lift, 0), (float) r, 0.05f, ROSE,
                0.22f * halo * fade, 20, t * 0.16, t * 0.16 + Math.PI * 1.4);
    }
}
