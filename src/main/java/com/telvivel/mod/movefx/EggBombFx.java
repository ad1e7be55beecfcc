package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * EGG BOMB — wind-up, lobbed throw, shell-fragment impact.
 *
 *  ACT I — PRODUCE (t 0..LOB). The egg appears over the outstretched hand:
 *          motes converge on it, it grows into being and bobs as it is held.
 *  ACT II — THROW (LOB..BLAST). The egg is lobbed along a symmetric arc
 *          toward the landing point, tumbling end over end.
 *  ACT III — DETONATE (BLAST onward). A flash, a warm blast dome, eight crown
 *          petals and ground rings; the shell tears into curved fragments
 *          flung outward and up, which fall, land and rock to rest.
 *  ACT IV — LINGER (SETTLE..end). The dome clears; the shards stay on the
 *          ground, occasionally clicking.
 *
 * Each fragment is drawn as a curved patch of a sphere, so it reads as a piece
 * of eggshell rather than a flat slab.
 */
final class EggBombFx extends AbstractMoveFx {

    // ── shell palette: cream/white with warm yolk-gold breaking through
    private static final int CREAM         = 0xFFF6EFE0;
    private static final int CREAM_SHADE   = 0xFFB3A894;   // shaded egg rim
    private static final int SHELL_INNER   = 0xFF8C8271;   // dark under-shell edge
    private static final int PALE_YELLOW   = 0xFFFFE9A0;
    private static final int WARM          = 0xFFFFC65A;
    private static final int WHITE         = 0xFFFFFDF2;
    private static final int DUST          = 0xFF5F564A;

    // ── story beats (ticks) ───────────────────────────────────────────────────
    private static final int LOB_TICK = 12;            // egg lobs
    private static final int BLAST_TICK = 26;          // detonates
    private static final int SETTLE_TICK = 38;         // dust clears
    private static final int MOVE_END = 50;

    private static final float TUMBLE_TURNS = 1.5f;    // egg spin in flight
    private static final double ARC_RISE = 0.34;       // arc height vs flight len
    private static final double ARC_RISE_MIN = 1.4;

    // ── egg proportions (ovoid radius profile along its axis) ─────────────────
    private static final float[] EGG_PROFILE = { 0f, 0.48f, 0.68f, 0.77f, 0.78f, 0.72f, 0.60f, 0.34f, 0f };
    private static final int EGG_SIDES = 10;

    // ── shell fragments ───────────────────────────────────────────────────────
    private static final int SHELLS = 14;
    private static final int PATCH_STEPS = 3;          // patch subdivisions per axis (3x3 curved patch)
    private static final float SHELL_GRAVITY = 0.06f;
    private static final float SHELL_DRAG = 0.965f;    // air resistance per tick
    private static final float ROCK_AMPLITUDE = 0.55f; // how far a settled shard rocks
    private static final float ROCK_DECAY = 0.13f;     // how fast the rock dies out and the shard seats flat
    private static final float ROCK_SPEED = 0.85f;     // rock phase advance per tick

    // ── blast ────────────────────────────────────────────────────────────────
    private static final int BLAST_RINGS = 3;
    private static final int CROWN_PETALS = 8;
    private static final float POLE = 1.5708F;         // half pi, as a float angle

    // ── shared unit vectors (never mutated — vec3 ops return new instances) ───
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Shell> shells = new ArrayList<>();
    // scratch for one shell's curved-patch vertices (reused while building quads)
    private final Vec3[][] patch = new Vec3[PATCH_STEPS + 1][PATCH_STEPS + 1];
    private final float[][] patchLit = new float[PATCH_STEPS + 1][PATCH_STEPS + 1];
    private final double[] patchSin = new double[PATCH_STEPS + 1];
    private final double[] patchCos = new double[PATCH_STEPS + 1];

    // ── per-life state ───────────────────────────────────────────────────────
    private final int lobAt;                   // the throw
    private final int blastAt;                 // the detonation
    private final int settleAt;                // the shards come to rest
    private Vec3 eggAt;                        // where the egg is drawn (held, then flying)
    private Vec3 launchFrom;
    private Vec3 landAt;
    private double lobAxis;                     // horizontal bearing of the throw
    private boolean thrown;
    private boolean blown;
    private float appear;                       // the egg growing into being in the palm
    private float blast;                        // detonation burst 1 → 0
    private float flash;                        // impact flash 1 → 0

    // ── one curved shell fragment ─────────────────────────────────────────────
    // Its drawing frame (U/N/V) is rebuilt each frame from yaw and tilt.
    private static final class Shell {
        Vec3 pos, vel;
        double yaw, spin;         // heading about up / radians per tick
        double tilt, restTilt;    // tilt about the heading axis: in flight / at landing
        float size;               // radius of its curved patch
        float curve;              // dish tightness
        int landedAt = -1;
        boolean landed;
    }

    EggBombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Blast lands at BLAST_TICK but never before tick 10, and it leaves 22 ticks after it when
        // the duration is short. For example, duration 40 gives min(26, max(10, 18)) = 18.
        this.blastAt = Math.min(BLAST_TICK, Math.max(10, duration - 22));
        // The lob comes 12 ticks before the blast, clamped to between 3 and LOB_TICK. With blastAt
        // 18 this gives max(3, min(12, 6)) = 6, so flight always lasts at least 1 tick when
        // blastAt is 10 or more.
        this.lobAt = Math.max(3, Math.min(LOB_TICK, blastAt - 12));
        // Settling is at least 8 ticks after the blast, aims for 10 ticks before the capped end,
        // and never passes SETTLE_TICK. With duration 40 and blastAt 18 this gives min(38, max(26,
        // 30)) = 30.
        this.settleAt = Math.min(SETTLE_TICK, Math.max(blastAt + 8, Math.min(duration, MOVE_END) - 10));
        this.eggAt = holdPoint();
        this.landAt = impactPoint;  // recomputed at lob
    }

    // ── geometry ─────────────────────────────────────────────────────────────

    private double span() { return Math.max(0.9, targetBox.getSize()); }
    private double fieldY() { return targetBox.minY; }

    /** Where the egg is held: a little in front of and above the source. */
    private Vec3 holdPoint() {
        return orbAnchor(source.add(dir.x * 0.35, 0.25, dir.z * 0.35));
    }

    private float eggRadius() { return (float) Math.max(0.34, span() * 0.42); }

    private float eggLength() { return eggRadius() * 2.6f; }

    /** The detonation point — the ground under the impact point. */
    private Vec3 landing() { return new Vec3(impactPoint.x, fieldY(), impactPoint.z); }

    // ── act timing ───────────────────────────────────────────────────────────

    private float flightK(float t) {
        // Normalised flight progress, clamped to 0..1. The max(1, ...) guards the division if
        // blastAt ever equals lobAt. Before the lob it reads 0 and after the blast it reads 1.
        return Math.min(1f, Math.max(0f, (t - lobAt) / Math.max(1, blastAt - lobAt)));
    }

    /** The egg mid-arc — a straight line from launch to landing raised by a
     *  parabola 4·k·(1−k) that peaks at the flight's midpoint. */
    private Vec3 flightAt(float k) {
        Vec3 flat = launchFrom.add(landAt.subtract(launchFrom).scale(k));
        // The peak height scales with throw length but never drops below ARC_RISE_MIN. A 6-block
        // throw peaks at max(1.4, 2.04) = 2.04 above the straight line.
        double rise = Math.max(ARC_RISE_MIN, launchFrom.distanceTo(landAt) * ARC_RISE);
        // 4·k·(1−k) is 0 at both ends and 1 at k = 0.5, so the egg leaves from launchFrom, lands
        // exactly on landAt, and peaks by `rise` at mid-flight.
        return flat.add(0, 4 * rise * k * (1 - k), 0);
    }

    /** The egg's axis mid-flight — tumbled end over end. The turn is taken toward
     *  the horizontal bearing of the throw, so the egg turns in the vertical
     *  plane containing `dir`. */
    private Vec3 eggAxis(float t) {
        // While held, the egg stands upright. lobAxis is only meaningful after throwAct has set
        // it.
        if (!thrown) return UP;
        // With TUMBLE_TURNS = 1.5 the axis sweeps 3π over the flight. It ends upside down relative
        // to its start, which is hidden because the egg is replaced by shards at the blast.
        double turn = flightK(t) * TUMBLE_TURNS * Math.PI * 2;
        Vec3 side = new Vec3(Math.cos(lobAxis), 0, Math.sin(lobAxis));
        return UP.scale(Math.cos(turn)).add(side.scale(Math.sin(turn)));
    }

    // ── behaviour ────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        appear = Math.min(1f, appear + 0.16f);      // the egg grows into the palm over ~6t
        // This is sampled before the blast can fire this tick, so the fragments are not integrated
        // on the tick they spawn. They start moving on the following tick.
        boolean wasSettling = blown;

        if (age < lobAt) {
            produceAct();
        } else if (!thrown) {
            throwAct();
        }
        // This is deliberately not an else-branch. The throw tick also advances flight, and the
        // blast tick positions the egg before blastAct moves it to landAt.
        if (thrown && !blown) {
            eggAt = flightAt(flightK(age));
            if (age >= blastAt) blastAct();
        }
        if (wasSettling) {
            blast *= 0.8f;
            flash *= 0.66f;
            flyShells();
        }
    }

    /** ACT I — produce from the palm. The egg gathers over the hand and bobs
     *  while it is held. */
    private void produceAct() {
        // The cup gesture progresses from 0 toward 1 across the hold. Dividing by max(1, lobAt)
        // avoids division by zero; lobAt is at least 3 anyway.
        float g = (float) age / Math.max(1, lobAt);
        cupSelf(g);
        eggAt = holdPoint().add(0, Math.sin(age * 0.35) * 0.06, 0);   // gentle bob while held
        // This runs only on tick 1, so the sounds and the converging mote ring fire once. If age
        // skipped tick 1, neither would play.
        if (age == 1) {
            sound(source, SoundEvents.ITEM_PICKUP, 0.7f, 1.5f);
            sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.6f, 1.2f);
            // a ring of bright motes drawn inward onto the held egg
            for (int i = 0; i < 14; i++) {
                double a = i * (Math.PI * 2 / 14);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Motes start 2.4 egg radii out and move inward at 0.055 per tick for 12 ticks.
                // With the 0.93 drag they slow as they near the egg.
                mote(eggAt.add(out.scale(eggRadius() * 2.4)), out.scale(-0.055), 12,
                    0.05f, WHITE, PALE_YELLOW, 0f, 0.93f);   // converge on the egg
            }
        }
    }

    private void throwAct() {
        thrown = true;
        // The flight is anchored to wherever the bob left the egg. Changing this to holdPoint()
        // would cause a visible snap at release.
        launchFrom = eggAt;
        landAt = landing();
        // the tumble is taken about the throw's bearing — no sideways sway
        lobAxis = Math.atan2(dir.z, dir.x);
        thrustSelf(0f);  // hand flicks the egg out of the palm
        sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.1f);
        sound(source, SoundEvents.WOOL_PLACE, 0.6f, 0.8f);
        sound(source, SoundEvents.BREEZE_SHOOT, 0.4f, 1.6f);
    }

    /** The shell SHATTERS: the flash and blast start, then the shell tears into
     *  curved pieces flung outward and up. */
    private void blastAct() {
        blown = true;
        blast = 1f;
        flash = 1f;
        eggAt = landAt;   // the whole egg is GONE (the shards carry the shell)
        strikeTarget(1.5f, React.KNOCKDOWN);
        traumaNear(0.7f, 32f);
        sound(landAt, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.85f);
        sound(landAt, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.45f);
        sound(landAt, SoundEvents.GLASS_BREAK, 0.9f, 0.7f);
        sound(landAt, SoundEvents.ANVIL_LAND, 0.7f, 0.6f);

        // fling one curved fragment of the shell outward per slot around the
        // landing point, each with a random size, dish, spin and tilt
        for (int i = 0; i < SHELLS; i++) {
            // Fragments are spread evenly round the circle with up to 0.3 rad of jitter. This
            // keeps coverage even without a regular look.
            double a = i * (Math.PI * 2 / SHELLS) + rnd.nextDouble() * 0.3;
            double lift = 0.12 + rnd.nextDouble() * 0.14;   // a gentle spread upward
            Shell s = new Shell();
            // Fragments spawn half an egg-radius out and 0.6 radius up, so they start inside the
            // visible blast. This also keeps them above the landing threshold of 0.35·size, since
            // size is at most 0.64·eggRadius, which is about 0.22 radius below the spawn height.
            s.pos = landAt.add(Math.cos(a) * eggRadius() * 0.5, eggRadius() * 0.6,
                Math.sin(a) * eggRadius() * 0.5);
            s.vel = new Vec3(Math.cos(a) * (0.16 + rnd.nextDouble() * 0.22), lift,
                Math.sin(a) * (0.16 + rnd.nextDouble() * 0.22));
            s.yaw = a;
            s.spin = (rnd.nextDouble() - 0.5) * 0.5;
            // The tilt is drawn uniformly in −π/2..π/2, from edge-on one way to edge-on the other.
            s.tilt = rnd.nextDouble() * Math.PI - Math.PI / 2;   // starts at a random tilt
            s.size = eggRadius() * (0.38f + rnd.nextFloat() * 0.26f);
            s.curve = 0.75f + rnd.nextFloat() * 0.35f;
            shells.add(s);
        }

        // bright motes burst outward from the breaking shell
        for (int i = 0; i < 26; i++) {
            Vec3 out = jitter(1).normalize();
            mote(landAt.add(0, 0.2, 0), out.scale(0.18 + rnd.nextDouble() * 0.34).add(0, 0.14, 0),
                14 + rnd.nextInt(10), 0.07f, rnd.nextBoolean() ? WHITE : PALE_YELLOW, WARM,
                0.016f, 0.94f);
        }
        // dust puffs ringing the feet
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(landAt.add(out.scale(span() * 0.5)).add(0, 0.12, 0),
                out.scale(0.07 + rnd.nextDouble() * 0.06).add(0, 0.03, 0),
                26 + rnd.nextInt(14), 0.34f, 0.05f, DUST, 0.32f);
        }
    }

    /** Integrate the fragments — ballistic while airborne, then on landing
     *  freeze, drop onto the ground, and throw dust. */
    private void flyShells() {
        double floor = fieldY();
        for (Shell s : shells) {
            if (s.landed) continue;
            // Gravity is applied before drag, so the terminal fall speed settles near 0.06·0.965 /
            // (1 − 0.965) ≈ 1.65 per tick.
            s.vel = s.vel.add(0, -SHELL_GRAVITY, 0).scale(SHELL_DRAG);
            s.pos = s.pos.add(s.vel);
            // The landing test uses 0.35·size but the seat uses 0.32·size. The small drop snaps
            // the shard onto the ground and keeps it from re-triggering, because landed shards are
            // skipped.
            if (s.pos.y <= floor + s.size * 0.35) {
                s.landed = true;
                // The flight spin is folded into yaw here. shellFrame stops adding spin once
                // landed, so without this the shard would snap back to its launch heading.
                s.yaw += (age - blastAt) * s.spin;
                // keep the tilt it had reached in flight; it decays from there
                s.restTilt = s.tilt + (age - blastAt) * s.spin * 0.7;
                s.landedAt = age;
                s.pos = new Vec3(s.pos.x, floor + s.size * 0.32, s.pos.z);
                sound(s.pos, SoundEvents.BONE_BLOCK_HIT, 0.45f, 0.9f + rnd.nextFloat() * 0.6f);
                for (int i = 0; i < 3; i++) {
                    puff(s.pos.add(jitter(0.12)).add(0, 0.05, 0),
                        jitter(0.02).add(0, 0.015, 0), 18 + rnd.nextInt(8), 0.2f, 0.03f, DUST, 0.24f);
                }
            }
        }
        // Landed shards click every 6 ticks after settling. A randomly picked shard that is still
        // airborne makes no sound that tick.
        if (age >= settleAt && age % 6 == 0 && !shells.isEmpty()) {
            Shell s = shells.get(rnd.nextInt(shells.size()));
            if (s.landed) sound(s.pos, SoundEvents.BONE_BLOCK_HIT, 0.2f, 1.4f + rnd.nextFloat() * 0.4f);
        }
    }

    // ── rendering: the blast (core) ───────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!blown) return;
        float s = (float) span();
        // grow runs 0→1 as blast decays by ×0.8 per tick. After about 10 ticks blast ≈ 0.11, so
        // the dome is near its full 4·span radius.
        float grow = 1f - blast;

        // the DOME of blast sky rising over the breaking shell
        float radius = s * (0.5f + 3.5f * grow);
        FxGeometry.sphereBand(buffer, cam, landAt.add(0, radius * 0.55, 0), UP, radius,
            -0.85f, POLE, 3, 14, WARM, WHITE, 0.55f * blast * fade, 0.7f * blast * fade);
        FxGeometry.sphereBand(buffer, cam, landAt.add(0, radius * 0.45, 0), UP, radius * 0.55f,
            -POLE, POLE, 2, 12, WHITE, PALE_YELLOW, 0.8f * blast * fade, 0.85f * blast * fade);

        // the white-hot flash of the breaking shell
        if (flash > 0.03f) {
            FxGeometry.disc(buffer, cam, landAt.add(0, 0.06, 0), UP,
                s * (1.2f + 2.6f * (1f - flash)), 18, WHITE, WARM, 0.7f * flash * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, landAt.add(0, s * 0.7, 0),
                s * (1.0f + 3.2f * (1f - flash)), s * 0.22f, WHITE, 0.6f * flash * fade, 30);
            // eight bright crown petals blooming from the break
            float open = 1f - flash;
            for (int i = 0; i < CROWN_PETALS; i++) {
                double a = i * (Math.PI * 2 / CROWN_PETALS) + 0.2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 root = landAt.add(out.scale(eggRadius() * 0.5)).add(0, 0.05, 0);
                Vec3 tip = root.add(out.scale(s * (0.9 + open * 2.4))).add(0, s * (1.15 - open * 0.6), 0);
                FxGeometry.cylinder(buffer, cam, root, tip, eggRadius() * (1f - 0.45f * open),
                    0f, 6, WARM, WHITE, 0.55f * flash * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, landAt.x,
                landAt.y + s * 0.6, landAt.z, 0.26f, 0.08f, 8, PALE_YELLOW, WHITE,
                0.26f * flash * fade, t * 0.18f);
        }

        // ground shockwave rings spreading from the impact
        for (int i = 0; i < BLAST_RINGS; i++) {
            // Each ring lags the previous one by 0.16 of blast, so they trail one another outward.
            // Rings that are too faint are skipped.
            float k = Math.max(0, blast - i * 0.16f);
            if (k <= 0.03f) continue;
            FxGeometry.ring(buffer, cam, landAt.x, landAt.y + 0.05 + i * 0.01, landAt.z,
                s * (0.6f + (1f - k) * (4.5f - i * 0.9f)),
                s * (0.34f - i * 0.07f), i == 0 ? WHITE : PALE_YELLOW, 0.5f * k * fade, 32);
        }
    }

    // ── rendering: the eggshell & its curved fragments (fog pass) ─────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!blown) {
            // Rendering interpolates with the partial tick t, not the tick-stored eggAt, so the
            // flight is smooth between ticks.
            Vec3 at = thrown ? flightAt(flightK(t)) : eggAt;
            drawEgg(fog, cam, at, eggAxis(t), eggRadius(), eggLength(), 0.95f * appear * fade);
            return;
        }
        // the shards — each a curved piece of the shell, drawn as an arc patch
        // shaded darker toward its rim
        for (Shell s : shells) {
            // The frame is derived from t rather than stored state, so the orientation
            // interpolates smoothly between ticks.
            Vec3[] f = shellFrame(s, t);
            Vec3 at;
            if (s.landed) {
                // seated, it rocks with a decaying swing that lifts it slightly
                float life = t - s.landedAt;
                double sway = rock(life);
                at = new Vec3(s.pos.x, s.pos.y + Math.abs(sway) * s.size * 0.35, s.pos.z);
            } else {
                // This clamps an airborne shard that has not yet been caught by the landing test,
                // so it never draws below its seat height.
                at = new Vec3(s.pos.x, Math.max(s.pos.y, fieldY() + s.size * 0.32), s.pos.z);
            }
            drawShell(fog, cam, at, f, s.size, s.curve, 0.92f * fade);
        }
    }

    /** The whole egg in flight / in the hand — a stack of tapering bands along
     *  its axis, lit cream and shaded darker toward the narrow ends. */
    private void drawEgg(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 axis,
                         float radius, float length, float alpha) {
        int bands = EGG_PROFILE.length - 1;
        // A zero-length axis falls back to UP, so normalize never divides by zero.
        Vec3 up = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
        Vec3 base = center.subtract(up.scale(length * 0.5));
        for (int i = 0; i < bands; i++) {
            Vec3 a = base.add(up.scale(length * i / bands));
            Vec3 b = base.add(up.scale(length * (i + 1) / bands));
            int ca = FxGeometry.lerpColor(CREAM_SHADE, CREAM, EGG_PROFILE[i]);
            int cb = FxGeometry.lerpColor(CREAM_SHADE, CREAM, EGG_PROFILE[i + 1]);
            FxGeometry.cylinder(fog, cam, a, b,
                radius * EGG_PROFILE[i], radius * EGG_PROFILE[i + 1],
                EGG_SIDES, ca, cb, alpha, alpha);
        }
    }

    /** The shard's orthonormal frame: {U toward its outer reach, N its surface
     *  normal (the DOME bulges along this), V completing the patch}. */
    private Vec3[] shellFrame(Shell s, float t) {
        // Landed shards already have the flight spin folded into yaw by flyShells, so only flying
        // shards add it here.
        double spin = s.yaw + (s.landed ? 0 : (t - blastAt) * s.spin);
        // tilt about the heading axis: tumbling in flight; once landed, the
        // carried tilt decays toward flat while the shard rocks
        double tilt;
        if (s.landed) {
            float life = t - s.landedAt;
            // life is clamped so a partial tick before landedAt cannot make the decay factor
            // exceed 1.
            double restDecay = Math.exp(-ROCK_DECAY * Math.max(0f, life));
            tilt = rock(life) + restDecay * s.restTilt;
        } else {
            tilt = s.tilt + (t - blastAt) * s.spin * 0.7;
        }
        Vec3 u = new Vec3(Math.cos(spin), 0, Math.sin(spin));     // heading (outer reach)
        Vec3 w = new Vec3(-Math.sin(spin), 0, Math.cos(spin));    // its side axis
        // tilt the side axis about the heading — yaw alone would keep the dish flat
        double c = Math.cos(tilt), sn = Math.sin(tilt);
        // n and v are w and UP rotated by the tilt, so {u, n, v} stays orthonormal for any tilt. A
        // zero tilt gives n = UP and a flat dish.
        Vec3 n = new Vec3(w.x * sn, c, w.z * sn);                  // surface normal (the DISH axis)
        Vec3 v = new Vec3(w.x * c, -sn, w.z * c);                  // along-surface
        return new Vec3[] { u, n, v };
    }

    /** The rock of a settled shard — a damped sine swing that dies out as it
     *  comes to rest. */
    private static double rock(float life) {
        // A shard has no swing until after it lands. This also stops a negative life from being
        // amplified by exp.
        if (life <= 0) return 0;
        return ROCK_AMPLITUDE * Math.exp(-ROCK_DECAY * life)
            * Math.sin(life * ROCK_SPEED);
    }

    /**
     * One shard of the shell drawn as a CURVED ARC PATCH: a dome dished along the
     * normal {@code n}, with its outer reach along {@code u} and its breadth along
     * {@code v}. Vertices are shaded darker toward the rim so the curved piece
     * reads as eggshell. The dish depth is the same on both axes.
     */
    private void drawShell(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3[] f,
                           float size, float curve, float alpha) {
        Vec3 u = f[0], n = f[1], v = f[2];
        // the arc patch: angular half-span from the patch size over the dish
        // radius r (tighter curve → smaller r → deeper dish)
        double r = size / Math.max(0.35f, curve);
        // Capping the sine at 0.95 keeps asin defined and the half-span below about 72°, even when
        // curve > 1 makes size/r exceed 1.
        double half = Math.asin(Math.min(0.95, size / r));

        for (int i = 0; i <= PATCH_STEPS; i++) {
            double a = -half + 2 * half * i / PATCH_STEPS;
            patchSin[i] = Math.sin(a); patchCos[i] = Math.cos(a);
        }
        for (int i = 0; i <= PATCH_STEPS; i++) {        // reach
            double su = r * patchSin[i];
            for (int j = 0; j <= PATCH_STEPS; j++) {    // breadth
                double rad = patchCos[i] * patchCos[j];    // 1 at the dome's centre, lower toward the rims
                // the patch spans its u/v plane and drops off it along the normal
                // by the dish depth, lowest at the rims
                double dome = r * (rad - 1) + r * 0.15;
                patch[i][j] = new Vec3(
                    center.x + u.x * su + v.x * r * patchSin[j] + n.x * dome,
                    center.y + u.y * su + v.y * r * patchSin[j] + n.y * dome,
                    center.z + u.z * su + v.z * r * patchSin[j] + n.z * dome);
                // brighter at the centre, darker toward the rim
                patchLit[i][j] = (float) rad;
            }
        }
        // PATCH_STEPS + 1 vertices per axis give PATCH_STEPS quads per axis, so with 3 steps each
        // shard has 9 quads. The scratch arrays are shared, so each shard must be fully drawn
        // before the next one is built.
        for (int i = 0; i < PATCH_STEPS; i++) {
            for (int j = 0; j < PATCH_STEPS; j++) {
                Vec3 p00 = patch[i][j], p01 = patch[i][j + 1],
                    p11 = patch[i + 1][j + 1], p10 = patch[i + 1][j];
                FxGeometry.quadShaded(fog, cam,
                    p00.x, p00.y, p00.z, shade(patchLit[i][j]), alpha,
                    p01.x, p01.y, p01.z, shade(patchLit[i][j + 1]), alpha,
                    p11.x, p11.y, p11.z, shade(patchLit[i + 1][j + 1]), alpha,
                    p10.x, p10.y, p10.z, shade(patchLit[i + 1][j]), alpha);
            }
        }
    }

    /** Brightness → cream at the patch centre, the darker inner-shell tone toward
     *  the rim. */
    private static int shade(float lit) {
        // lit ≤ 0.55 maps fully to SHELL_INNER, and lit ≥ about 1.0 maps to CREAM. For example,
        // lit 0.8 gives k = 0.55.
        float k = Math.max(0f, Math.min(1f, (lit - 0.55f) * 2.2f));
        return FxGeometry.lerpColor(SHELL_INNER, CREAM, k);
    }

    @Override
    protected void onMissed() {
        // retarget an egg still in flight to the ground under the impact point
        if (thrown && !blown) landAt = landing();
    }
}
