/*
 * Plays a timed close-range combo effect whose stages are picked from a progress fraction of age
 * over duration: a coil around the user, a drive with trailing particles, a run of strikes
 * scattered around the impact point, and one finisher. onTick spawns particles and sounds, drives
 * target reactions and records each strike as a short-lived Hit. renderCore draws geometry from
 * those Hits and from the decaying finish intensity. The hits list, struck counter, finished flag
 * and finish value are the state shared between the tick and render passes. Rig gestures are
 * scheduled once, on age 1, timed ahead of the strikes they accompany.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Close-range combo. The user coils, drives toward the target, lands a flurry of strikes around the
 * target, then delivers a finisher: a forward-travelling bolt with radial streaks, a forward sweep
 * arc and a ground shockwave ring. Sounds play at the user or at the impact point.
 */
final class CloseCombatFx extends AbstractMoveFx {

    /**
     * Colours are packed ARGB ints with a full alpha byte.
     */
    private static final int WHITE = 0xFFFFFFFF, FLASH = 0xFFFFE9B8, ORANGE = 0xFFFFA23A, RED = 0xFFE0402A;
    private static final int DUST = 0xFF5A4E44;

    // Phases (fractions): charge coil 0–.18, drive .18–.46, flurry .40–.62 (overlapping the drive),
    // finisher .62–1.0.
    private static final float COIL_END = 0.18f, DRIVE_END = 0.46f, FLURRY_START = 0.40f, FLURRY_END = 0.62f;
    /**
     * The flurry fires exactly this many strikes; struck is compared against it.
     */
    private static final int STRIKES = 7;

    /**
     * π/2 to four places, passed as ±POLE bounds to sphereBand.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final int BURST_RINGS = 2, BURST_SIDES = 8;
    private static final int WAKE_SIDES = 8;
    private static final int GUARD_SIDES = 10, GUARD_RINGS = 4;
    private static final int SHOCK_TEETH = 12, SHOCK_SIDES = 18;

    private final Entity user;

    /**
     * A struck point: position, tick of creation, size factor and colour. It is drawn fading for
     * five ticks after born, then pruned in onTick.
     */
    private static final class Hit { Vec3 at; int born; float size; int color; }

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Counts strikes already fired, so the catch-up loop fires each one once even when several
     * become due in a single tick.
     */
    private int struck;
    private boolean finished;
    /**
     * Finisher intensity: set to 1 by the finisher and multiplied by 0.86 every tick, so it falls
     * below the 0.03 draw cutoff after 24 ticks of decay (0.86^24 ≈ 0.027).
     */
    private float finish;

    CloseCombatFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /**
     * Clamped at 1 so ticks past the duration stay in the post-finisher branches.
     */
    private float phase() { return Math.min(1f, (float) age / duration); }

    /**
     * Without a live user, falls back to a box one block wide around source, reaching 1.0 below
     * and 0.5 above it.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Floor of 0.8 keeps the strike scatter from collapsing on very small targets.
     */
    private double size() { return Math.max(0.8, targetBox.getSize()); }

    @Override protected void onTick() {
        float t = phase();
        AABB box = body();
        Vec3 center = box.getCenter();

        // Once, at release: schedule the rig gestures — alternating flurry jabs timed just ahead of
        // each strike, then the finisher ahead of the blow-out.
        if (age == 1 && user != null) {
            // -1 is passed when there is no target entity.
            int tid = targetEntity() == null ? -1 : targetEntity().getId();
            float flurryStart = FLURRY_START * duration;
            float span = (FLURRY_END - FLURRY_START) * duration;
            for (int i = 0; i < STRIKES; i++) {
                // Strike i is centred in its slice of the flurry window. With duration 50: start
                // 20, span 11, so strike 0 sits at 20.79 and its jab is scheduled at 18.79, two
                // ticks early.
                float at = flurryStart + span * (i + 0.5f) / STRIKES;
                // Jabs alternate between 1 and -1 by strike index; the time is clamped so it never
                // goes negative.
                RigGestures.flurryJab(user.getId(), i % 2 == 0 ? 1 : -1, tid, Math.max(0f, at - 2f));
            }
            // With duration 50 the finisher gesture is scheduled at tick 25, six ticks before the
            // blow at 31.
            RigGestures.finisher(user.getId(), -1, tid, FLURRY_END * duration - 6f);
        }

        if (t < COIL_END) {                              // body coil + snap white-hot (local FX)
            if (age == 1) sound(center, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 0.6f);
            for (int i = 0; i < 2; i++) {
                Vec3 at = inBox(box).add(jitter(0.3));
                mote(at, center.subtract(at).scale(0.08), 8, 0.04f * scale, WHITE, FLASH, 0f, 0.95f);
            }
        }

        if (t >= COIL_END && t < DRIVE_END) {            // blur drive toward the target
            for (int i = 0; i < 3; i++) {
                mote(inBox(box).subtract(dir.scale(0.3)), dir.scale(-0.25).add(jitter(0.03)), 6, 0.05f * scale, FLASH, WHITE, 0f, 0.96f);
            }
            if (age % 2 == 0) puff(inBox(box).subtract(dir.scale(0.4)), dir.scale(-0.05), 10, 0.2f, 0.02f, DUST, 0.14f);
        }

        if (t >= FLURRY_START && t < FLURRY_END) {       // the combo — staggered strikes
            // Strikes due so far, counting from one. At t = 0.40 this gives 1, so the first strike
            // lands on entry; at t = 0.5, (0.1 / 0.22) × 7 = 3.18, giving 4.
            int due = (int) ((t - FLURRY_START) / (FLURRY_END - FLURRY_START) * STRIKES) + 1;
            while (struck < due && struck < STRIKES) strike();
        }

        if (t >= FLURRY_END && !finished) {              // THE BLOW-OUT + BOLT
            // Setting the flag first keeps the finisher from repeating on later ticks, since the t
            // ≥ FLURRY_END test stays true.
            finished = true;
            finish = 1f;
            sound(impactPoint, SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.8f);          // crushing blow
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.6f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.4f, 0.6f);
            traumaNear(0.5f, 28);
            // Uses 1.6 with the crumple reaction, against 0.45 for each flurry strike.
            strikeTarget(1.6f, React.CRUMPLE);           // the finisher sends it crashing to the ground
            Hit big = new Hit();
            // Registered as a Hit so the render loop draws a larger burst at the impact point.
            big.at = impactPoint; big.born = age; big.size = 1.1f; big.color = WHITE; hits.add(big);
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(onTargetBody(), out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.15, 0),
                        16 + rnd.nextInt(12), 0.08f * scale, rnd.nextBoolean() ? ORANGE : WHITE,
                        FLASH, 0.025f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(0.5)), jitter(0.05).add(0, 0.05, 0),
                        24 + rnd.nextInt(12), 0.4f, 0.05f, DUST, 0.34f);
            }
        }
        // After the finisher, every third tick lifts two embers from the user's box until the
        // effect ends.
        if (t >= FLURRY_END && age % 3 == 0) {
            for (int i = 0; i < 2; i++) {
                mote(inBox(box), new Vec3(0, 0.03, 0).add(jitter(0.01)), 12, 0.045f * scale, RED, ORANGE, -0.003f, 0.96f);
            }
        }
        // Matches the render fade, which reaches zero at five ticks old.
        hits.removeIf(h -> age - h.born > 5);
        // Runs every tick; before the finisher it only keeps 0 at 0.
        finish *= 0.86f;
    }

    private void strike() {
        Hit h = new Hit();
        // Offset from the impact point by a random distance of up to 0.45 × size().
        h.at = impactPoint.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(rnd.nextDouble() * 0.45 * size()));
        // Even strikes are white and odd ones flash-coloured; the sound below alternates the same
        // way.
        h.born = age; h.size = 0.35f + rnd.nextFloat() * 0.25f; h.color = (struck % 2 == 0) ? WHITE : FLASH;
        hits.add(h);
        for (int i = 0; i < 8; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(h.at, out.scale(0.1 + rnd.nextDouble() * 0.16), 8 + rnd.nextInt(6),
                    0.05f * scale, rnd.nextBoolean() ? WHITE : ORANGE, FLASH, 0.02f, 0.93f);
        }
        sound(h.at, struck % 2 == 0 ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_CRIT,
                0.8f, 0.9f + rnd.nextFloat() * 0.4f);                       // clash at the hit point
        traumaNear(0.06f, 20);
        strikeTarget(0.45f);
        struck++;
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam,
                                        Vector3f camLeft, Vector3f camUp, float t) {
        float p = phase();
        // During the drive: a trailing wake cone and streaks behind the user
        if (p >= COIL_END && p < DRIVE_END && !dying) {
            AABB box = body();
            Vec3 c = box.getCenter();
            // Floor of 0.45 keeps the wake visible around small bodies.
            float girth = (float) Math.max(0.45, box.getSize() * 0.45);
            FxGeometry.cylinder(buffer, cam, c, c.subtract(dir.scale(1.5 * scale)), girth, girth * 0.12f, WAKE_SIDES, WHITE, FLASH, 0.22f * fade, 0f);
            for (int i = 0; i < 3; i++) {
                Vec3 from = inBox(box);
                FxGeometry.segment(buffer, cam, camLeft, camUp, from, from.subtract(dir.scale(0.8 * scale)), 0.06f * scale, FLASH, 0.3f * fade);
            }
        }

        // Struck points — shock bands + starbursts
        for (Hit h : hits) {
            // Fades linearly from 1 at birth to 0 at five ticks. At two ticks old f = 0.6 and
            // outer = size × 1.04 × scale, so each burst swells as it fades.
            float f = 1f - (age - h.born) / 5f;
            if (f <= 0) continue;
            float outer = h.size * (0.8f + (1f - f) * 0.6f) * scale;
            FxGeometry.sphereBand(buffer, cam, h.at, dir, outer, -POLE, POLE, BURST_RINGS, BURST_SIDES,
                    ORANGE, h.color, 0.45f * f * fade, 0.85f * f * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.at.x, h.at.y, h.at.z,
                    0.3f * scale, 0.06f * scale, 4, h.color, WHITE, 0.3f * f * fade, h.born * 0.7f);
        }

        if (finish > 0.03f) {
            // Runs from 0 at the finisher toward 1. The bolt core moves up to 2.2 × scale along
            // dir while its radius grows from 0.5 to 2.3 × scale.
            float travel = 1f - finish;
            // The BOLT — travelling forward from the impact point through the target
            Vec3 core = impactPoint.add(dir.scale(travel * 2.2 * scale));
            float rr = (0.5f + travel * 1.8f) * scale;
            FxGeometry.cylinder(buffer, cam, core.subtract(dir.scale(0.15 * scale)), core.add(dir.scale(0.15 * scale)),
                    rr * 0.9f, rr * 1.05f, SHOCK_SIDES, FLASH, ORANGE, 0.45f * finish * fade, 0.18f * finish * fade);
            for (int i = 0; i < SHOCK_TEETH; i++) {              // radial streaks off the bolt
                // Twelve steps of π/6 go round the full circle.
                Vec3 out = aroundAim(Math.PI / 6 * i);
                FxGeometry.shard(buffer, cam, core.add(out.scale(rr * 0.75f)),
                        core.add(out.scale(rr * 1.35f)).add(dir.scale(0.25 * scale)),
                        0.14f * scale * finish, ORANGE, WHITE, 0.7f * finish * fade);
            }
            // The starburst shrinks with finish and spins with the render time t.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * finish, 0.06f * scale, 6, FLASH, WHITE, 0.3f * finish * fade, t * 0.3f);

            // A wide SWEEP ARC of the decisive blow — splaying off the struck point around the draw axis
            float yaw = (float) Math.atan2(-dir.x, dir.z);
            // Sweep radius grows from 0.6 to 1.2 × scale as finish decays.
            float sweepR = (0.6f + (1f - finish) * 0.6f) * scale;
            Vec3 foot = new Vec3(impactPoint.x, impactPoint.y - 0.25 * scale, impactPoint.z);
            // Walls join consecutive points across ±1.2 radians (about ±69°) in SWEEP_SEGS steps.
            Vec3 prev = sweepPoint(foot, yaw, SWEEP_FROM, sweepR);
            for (int i = 1; i <= SWEEP_SEGS; i++) {
                float a = SWEEP_FROM + (SWEEP_TO - SWEEP_FROM) * i / SWEEP_SEGS;
                Vec3 next = sweepPoint(foot, yaw, a, sweepR);
                FxGeometry.wall(buffer, cam, prev, next, 0.5f * scale, ORANGE, FLASH, 0.32f * finish * fade, 0.1f * finish * fade);
                prev = next;
            }
            FxGeometry.arc(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, yaw,
                    SWEEP_FROM, SWEEP_TO, sweepR, 0.5f * scale, ORANGE, 0.6f * finish * fade, 14);

            // Ground shockwave ring
            Vec3 g = ground();
            // Ring radius expands from 0.6 to 2.6 × scale, raised 0.04 above the ground point.
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z,
                    (0.6f + (1f - finish) * 2.0f) * scale, 0.3f * scale, FLASH, 0.5f * finish * fade, 24);
        }

        // Pulsing band around the user after the blow
        if (p >= FLURRY_END && !dying) {
            AABB box = body();
            Vec3 c = box.getCenter();
            // Oscillates between 0.2 and 1.0 with render time.
            float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.35);
            FxGeometry.sphereBand(buffer, cam, c, UP, (float) Math.max(0.6, box.getSize() * 0.55),
                    -POLE, POLE, GUARD_RINGS, GUARD_SIDES, RED, ORANGE, 0.2f * pulse * fade, 0.09f * pulse * fade);
        }
    }

    private static final int SWEEP_SEGS = 8;
    private static final float SWEEP_FROM = -1.2f, SWEEP_TO = 1.2f;   // sweep angles in radians relative to the draw axis

    /**
     * Paired with yaw = atan2(-dir.x, dir.z), angle 0 gives (-sin yaw, cos yaw), which equals
     * dir's horizontal direction, so sweep angles are measured from the draw axis.
     */
    private static Vec3 sweepPoint(Vec3 center, float yaw, float angle, float radius) {
        double a = yaw + angle;
        return center.add(-Math.sin(a) * radius, 0, Math.cos(a) * radius);
    }
}
