package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * G-Max Volcalith FX. A basalt cone rises out of the ground midway between caster and
 * target, with glowing magma cracks down its flanks. Once it tops out the crater erupts
 * into a lava fountain, which pelts the field with glowing rocks; each rock arcs out of the
 * crater, lands with a splash ring and sinks into the ground. The last and biggest rock
 * strikes the target with a shockwave. Afterwards the cone sinks back while a dark vent
 * stack smoulders at its foot and thin smoke drifts across the field.
 *
 * Layout at {@code age} (nominal, phases are clamped to the actual duration):
 *   1 .. 14        -> cone rises out of the ground; cracks glow
 *   14             -> ERUPTION: flash, shockwave ring, ember burst, fountain starts
 *   14 .. 68       -> lava fountain
 *   24 ..          -> a rock thrown every 2 ticks, 16 in total; the last is the big one
 *   50 .. 74       -> cone sinks back
 *   50 .. 86       -> vent stack smoulders; smoke over the field
 */
final class GmaxVolcalithFx extends AbstractMoveFx {

    // ---- palette ------------------------------------------------------------
    private static final int WHITE_HOT    = 0xFFFFF0C8;
    private static final int LAVA         = 0xFFFF7A14;
    private static final int EMBER_ORANGE = 0xFFFFB040;
    private static final int EMBER_RED    = 0xFFC83206;
    private static final int ROCK         = 0xFF2B2622;
    private static final int ROCK_DARK    = 0xFF100E0D;
    private static final int ASH          = 0xFF4A4642;
    private static final int ASH_PALE     = 0xFF6E6A66;

    // ---- timing (relative to FX start) -------------------------------------
    private static final int RISE_TICKS = 14;        // cone grows out of the ground
    private static final int ERUPT_TICK = 14;        // cone tops out -> fountain starts
    private static final int ERUPT_FULL = 24;        // fountain at full height
    private static final int PELT_START = 24;        // rock barrage opens
    // Airtime of a rock is ROCK_FLIGHT_BASE plus ROCK_FLIGHT_PER_BLOCK per flat block thrown.
    private static final int PELT_END   = 68;
    private static final int SPLASH_TICKS = 14;      // rock-splash expansion
    private static final int SPLASH_WALL_TICKS = 8;  // ash wall ring rising around a splash
    private static final int SINK_TICKS = 3;         // how long a landed rock sinks/melts in
    // The cone sinks back and the vent smoulders from SMOULDER_START on.
    private static final int SMOULDER_START = 50;
    private static final int SMOULDER_TICKS = 24;
    private static final int VENT_END   = 86;

    // ---- the cone: the heart of the attack ---------------------------------
    private static final int CONE_SLICES = 3;        // vertical slices of the layered wall
    private static final int CONE_SIDES  = 14;       // cylinder sides
    private static final int CRACKS      = 7;        // glowing fissures in the flanks
    private static final int CRACK_STRANDS = 2;      // bolt strands per crack
    private static final int FOOT_PLATES = 9;        // dark rock slabs at the cone's foot

    // ---- the fountain -------------------------------------------------------
    private static final int FOUNTAIN_SLICES = 5;    // vertical slices of the plume
    private static final int FOUNTAIN_SIDES  = 12;
    private static final int FOUNTAIN_LICKS  = 8;    // licks around the top ring

    // ---- splashes & rocks ---------------------------------------------------
    private static final int SPLASH_EJECTA = 6;      // tiny rock shards around each splash
    private static final int SPLASH_WALL_SEGS = 8;   // wall segments around a splash
    private static final int ROCK_FACETS = 4;        // glowing shards per rock
    private static final int CINDERS = 6;
    private static final int VENT_TEETH = 8;         // dark jagged teeth around the vent stack
    private static final int VENT_LICKS = 3;         // flame tongues rising from the vent mouth
    private static final int TRAIL_ROCKS = 4;        // airborne rocks that leave trails

    private static final float ROCK_DARK_SCALE = 0.78F;  // dark-layer body size relative to the rock
    private static final float ROCK_REST_SINK  = 0.45F;  // how far a rock melts into the crust

    // ---- throw pacing (scales with the actual flat throw distance) ----------
    private static final int ROCKS = 16;             // rocks thrown in total
    private static final int ROCK_SPACING = 2;       // a throw every 2 ticks
    private static final int ROCK_FLIGHT_BASE = 8;   // fixed airtime floor for every lob
    private static final double ROCK_FLIGHT_PER_BLOCK = 0.6; // + ticks per flat block thrown

    /** Horizontal (XZ) distance between two points. */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- rocks the fountain pelts the field with ----------------------------
    private static final class Rock {
        Vec3 from, to; int born, lands, landedAt = -1;
        float hx, hy, hz, pulse; long seed; double yaw, spin; boolean big;
        // Outward directions of the glowing shards, in the rock's unrotated frame.
        Vec3[] facets;
    }
    private final List<Rock> rocks = new ArrayList<>();

    /** A rock splash on the ground: a pulse ring, rubble shards and a short ash wall. */
    private static final class Splash { Vec3 at; float radius; int born; }
    private final List<Splash> splashes = new ArrayList<>();
    private int spawned;
    private float eruptFlash;                        // 1 -> 0 over the crater
    private float mainFlash;                         // 1 -> 0 over the big-rock detonation

    // ---- the cone ------------------------------------------------------------
    private final Vec3 aimFlat;                      // unit, ground-plane, toward the target
    private final double groundY;
    private final double bodyW, bodyH;
    /** Centre of the cone's base on the ground, midway between caster and target. */
    private final Vec3 coneFoot;
    /** Per-crack azimuth around the cone. */
    private final double[] crackAngle = new double[CRACKS];
    /** Per-foot-plate heaved angle + lean. */
    private final double[] plateAngle = new double[FOOT_PLATES];
    private final double[] plateLean  = new double[FOOT_PLATES];
    private final double baseRadius, coneHeight, fountainHeight, scatterReach;
    // Phase-end ticks, clamped so the effect still reads when its total lifetime is
    // shorter than the nominal schedule.
    private final int endTick, ventEnd, smoulderStart, peltEnd;

    GmaxVolcalithFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        Vec3 src = new Vec3(source.x, groundY, source.z);
        Vec3 flat = ground().subtract(src); flat = new Vec3(flat.x, 0, flat.z);
        // If the target stands straight above or below the caster the flat aim has no length, so
        // +X is used instead of normalizing a zero vector.
        aimFlat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // A tall, broad cone rearing up midway to the target.
        double dist = Math.max(6.0, flat.length());
        coneFoot = src.add(aimFlat.scale(dist * 0.5));
        // A wide base and a tall stack.
        baseRadius = Math.max(2.2, Math.min(dist * 0.22, bodyW * 0.85));
        coneHeight = baseRadius * 2.4;
        fountainHeight = Math.max(18.0, bodyH * 4.5);
        scatterReach = Math.max(6.0, bodyW * 2.4 + 5.0);

        // Clamp every phase to the actual lifetime so short durations still read.
        endTick = duration;
        // The phases are clamped to the real lifetime. With duration 120 they keep the nominal
        // 50/68/86. With duration 60, smoulderStart becomes 30, peltEnd 40 and ventEnd 56.
        smoulderStart = Math.max(20, Math.min(SMOULDER_START, duration - 30));
        // peltEnd is never earlier than smoulderStart + 4, and so never earlier than tick 24. This
        // keeps the divisor in fountain() positive whenever that branch runs.
        peltEnd = Math.max(smoulderStart + 4, Math.min(PELT_END, duration - 20));
        // ventEnd stays at least 8 ticks after smoulderStart, so the smoulder window never
        // collapses, even if it then runs past the lifetime.
        ventEnd = Math.max(smoulderStart + 8, Math.min(VENT_END, duration - 4));

        // A fixed seed gives the same crack and plate layout on every cast. This Random is
        // separate from rnd, so per-tick randomness never disturbs the layout.
        Random rng = new Random(4409);
        for (int i = 0; i < CRACKS; i++) crackAngle[i] = i * (Math.PI * 2.0 / CRACKS) + rng.nextDouble() * 0.4;
        for (int i = 0; i < FOOT_PLATES; i++) {
            plateAngle[i] = i * (Math.PI * 2.0 / FOOT_PLATES) + rng.nextDouble() * 0.35;
            plateLean[i] = 0.7 + rng.nextDouble() * 1.1;
        }
    }

    // ---- schedule / geometry helpers ----------------------------------------

    /** 0..1 rise of the cone out of the ground; sinks back after smoulderStart. */
    private float coneUp(float t) {
        if (t <= 0) return 0;
        // Smoothstep, 3k² − 2k³, eases the rise in and out. At t = 7 with RISE_TICKS 14 the cone
        // is at 0.5.
        if (t < RISE_TICKS) { float k = t / RISE_TICKS; return k * k * (3 - 2 * k); }
        if (t < smoulderStart) return 1;
        // The cone sinks linearly over SMOULDER_TICKS and clamps at 0. With smoulderStart 50 it is
        // gone by tick 74.
        return Math.max(0, 1 - (t - smoulderStart) / (float) SMOULDER_TICKS);
    }

    private double coneTopY(float t) { return groundY + coneHeight * coneUp(t); }

    /** The cone's narrow tip (where the crater is) at time t. */
    private Vec3 crater(float t) { return new Vec3(coneFoot.x, coneTopY(t), coneFoot.z); }

    /** Radius of the cone at vertical fraction 0 (base) .. 1 (tip). */
    private double coneRadiusAt(double k) { return baseRadius + (topRadius() - baseRadius) * k; }
    private float topRadius() { return (float) (baseRadius * 0.34); }

    /** Fountain rise: 0 idle, ramps to full by ERUPT_FULL, settles to a low churn by peltEnd. */
    private float fountain(float t) {
        if (t < ERUPT_TICK) return 0;
        if (t < ERUPT_FULL) return (t - ERUPT_TICK) / (float) (ERUPT_FULL - ERUPT_TICK);
        // The fountain falls from 1 to 0.4 between ERUPT_FULL and peltEnd. This branch only runs
        // for t ≥ 24 < peltEnd, so peltEnd − ERUPT_FULL is positive here.
        if (t < peltEnd) return 1 - 0.6F * (t - ERUPT_FULL) / (peltEnd - ERUPT_FULL);
        // After peltEnd the last 0.4 of churn fades to 0 over 8 ticks.
        return Math.max(0, 0.4F * (1 - (t - peltEnd) / 8F));
    }

    /**
     * lands − born is always at least ROCK_FLIGHT_BASE (8), so this never divides by zero. The
     * result is clamped to 0..1 for partial ticks outside the flight.
     */
    private float rockFlight(Rock r, float t) { return Math.max(0, Math.min(1, (t - r.born) / (float) (r.lands - r.born))); }
    /** Rock position at {@code t}: arcs from the crater while airborne, then melts into the crust. */
    private Vec3 rockAt(Rock r, float t) {
        // landedAt of −1 means the rock is still airborne. Any value ≥ 0 is the tick it landed.
        if (r.landedAt >= 0) {
            float settled = Math.min(1, (t - r.landedAt) / (float) SINK_TICKS);
            // A landed rock sinks 45% of its half-height over SINK_TICKS and then stays there,
            // sunk into the crust, until the effect ends.
            return r.to.subtract(0, r.hy * ROCK_REST_SINK * settled, 0);   // melt IN, not blink out
        }
        float u = rockFlight(r, t);
        // Lob height scales with how far it's thrown too — a far rock arcs up HIGH, not flattened.
        double lift = (bodyH * 0.8 + flatDist(r.from, r.to) * 0.42) * Math.sin(u * Math.PI);
        return r.from.lerp(r.to, u).add(0, lift, 0);
    }

    /** The big rock re-aims at the target's current spot each tick until it lands. */
    private Vec3 bigRockTarget(float hy) {
        // The big rock aims 0.55 body widths short of the target centre along the aim, so it lands
        // on the caster-facing side of the body.
        Vec3 g = ground().add(aimFlat.scale(-(bodyW * 0.55)));
        return new Vec3(g.x, groundY + hy, g.z);
    }

    /** A random spot on the ground within scatterReach of the target. */
    private Vec3 fieldSpot() {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // The square root makes spots uniform over the disc's area instead of bunching at the
        // centre.
        double d = Math.sqrt(rnd.nextDouble()) * scatterReach;
        return new Vec3(ground().x + Math.cos(a) * d, groundY + 0.06, ground().z + Math.sin(a) * d);
    }

    @Override protected void onTick() {
        // Both flashes decay geometrically, about 0.87ⁿ. They drop under the 0.03 draw cutoff
        // after roughly 25 ticks.
        eruptFlash *= 0.87F;
        mainFlash  *= 0.88F;

        // Channel time covers the rise plus 10 ticks, so it runs past the eruption at tick 14.
        if (age == 1) {                           // build-up: the ground starts to crack
            channelSelf(RISE_TICKS + 10);
            sound(coneFoot, SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.30F);
            sound(coneFoot, SoundEvents.STONE_BREAK, 1.0F, 0.28F);
            sound(coneFoot, SoundEvents.RAVAGER_ROAR, 0.8F, 0.3F);
            traumaNear(0.28F, 36);
        }

        // ===== the cone RISING out of the ground =====
        if (age <= RISE_TICKS) {
            braceSelf(0.5F);
            // Shake grows linearly from about 0.013 to 0.026 as the cone rises.
            traumaNear(0.012F + 0.014F * (age / (float) RISE_TICKS), 36);
            if (age % 3 == 0) {
                sound(coneFoot, SoundEvents.STONE_BREAK, 0.7F, 0.30F + rnd.nextFloat() * 0.12F);
            }
            if (age % 5 == 1) sound(coneFoot, SoundEvents.GRAVEL_BREAK, 0.8F, 0.4F);
            // dust billowing out round the rising cone's foot
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(coneFoot.add(out.scale(baseRadius * (0.9 + rnd.nextDouble() * 0.4))).add(0, 0.2, 0),
                        out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                        30 + rnd.nextInt(14), 0.60F, 0.07F, ASH, 0.38F);
            }
            if (age % 2 == 0) {                   // embers seeping up out of the crater
                Vec3 at = crater(age).add(jitter(topRadius() * 0.8));
                mote(at, new Vec3(0, 0.10 + rnd.nextDouble() * 0.08, 0).add(jitter(0.03)),
                        16 + rnd.nextInt(10), 0.08F, EMBER_ORANGE, EMBER_RED, -0.002F, 0.96F);
            }
        }

        // ===== ERUPTION at full cone =====
        if (age == ERUPT_TICK) {
            eruptFlash = 1F;
            Vec3 c = crater(age);
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.30F);
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.55F);
            sound(c, SoundEvents.FIRECHARGE_USE, 1.0F, 0.30F);
            sound(c, SoundEvents.LAVA_AMBIENT, 1.0F, 0.4F);
            sound(c, SoundEvents.RAVAGER_ROAR, 0.9F, 0.35F);
            traumaNear(0.55F, 42);
            // eruption burst of embers
            for (int i = 0; i < 40; i++) {
                // The y component of 1.4..2.4 against ±0.5 sideways tilts the burst steeply upward
                // before it is normalized.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 1.4 + rnd.nextDouble(), rnd.nextDouble() - 0.5).normalize();
                mote(c.add(jitter(topRadius())), out.scale(0.4 + rnd.nextDouble() * 0.45),
                        22 + rnd.nextInt(16), 0.12F, rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER_ORANGE,
                        LAVA, 0.028F, 0.97F);
            }
        }

        // ===== the FOUNTAIN erupting from the crater =====
        if (age >= ERUPT_TICK && age < peltEnd) {
            Vec3 c = crater(age);
            if (age % 3 == 0) sound(c, SoundEvents.LAVA_AMBIENT, 0.8F, 0.40F + rnd.nextFloat() * 0.2F);
            if (age % 5 == 2) sound(c, SoundEvents.LAVA_POP, 0.8F, 0.5F + rnd.nextFloat() * 0.3F);
            if (age % 4 == 0) traumaNear(0.05F, 34);
            float jet = fountain(age);
            // a steady plume of embers churning up out of the crater
            for (int i = 0; i < 3; i++) {
                mote(c.add(jitter(topRadius() * 0.9)), new Vec3(0, 0.3 + rnd.nextDouble() * 0.3, 0).add(jitter(0.08)),
                        18 + rnd.nextInt(14), 0.10F, rnd.nextBoolean() ? EMBER_ORANGE : WHITE_HOT, LAVA, 0.02F, 0.97F);
            }
            // ash puffs halfway up the fountain
            if (age % 2 == 0) {
                puff(c.add(0, fountainHeight * 0.55 * jet, 0).add(jitter(1.4)),
                        new Vec3(0, 0.13, 0).add(jitter(0.06)), 40 + rnd.nextInt(20), 0.90F, 0.10F,
                        FxGeometry.lerpColor(ASH, ASH_PALE, rnd.nextFloat()), 0.40F);
            }
        }

        // ===== the rock barrage — one throw from the crater every ROCK_SPACING ticks =====
        if (age >= PELT_START && spawned < ROCKS && (age - PELT_START) % ROCK_SPACING == 0) spawnRock(spawned++);
        // aloft counts airborne rocks in list order, so only the earliest-thrown rocks still in
        // the air leave trails.
        int aloft = 0;
        for (Rock r : rocks) {
            if (r.landedAt >= 0) continue;
            // The big rock's landing point follows the target each tick. Its landing tick was
            // fixed at spawn from the first distance, so it speeds up or slows down to keep the
            // schedule.
            if (r.big) r.to = bigRockTarget(r.hy);          // adjust LIVE onto the target
            r.yaw += r.spin;
            aloft++;
            if (aloft <= TRAIL_ROCKS && (age & 3) == 0) {   // trails for the first few airborne rocks, every 4th tick
                Vec3 at = rockAt(r, age);
                mote(at.add(jitter(r.hx)), new Vec3(0, -0.02, 0).add(jitter(0.04)),
                        12 + rnd.nextInt(8), 0.07F, EMBER_ORANGE, EMBER_RED, 0.004F, 0.96F);
                puff(at.add(jitter(0.3)), new Vec3(0, 0.02, 0).add(jitter(0.03)),
                        20 + rnd.nextInt(10), 0.40F, 0.05F, ASH, 0.30F);
            }
            // A rock lands on the first tick age reaches lands, after its trail for this tick has
            // been drawn.
            if (age >= r.lands) land(r);
        }
        // A splash is dropped once it is older than SPLASH_TICKS. The renderers skip k ≥ 1 anyway,
        // so this only bounds the list.
        splashes.removeIf(s -> age - s.born > SPLASH_TICKS);

        // ===== the crater smoulders, then goes cold =====
        if (age == smoulderStart) {
            sound(coneFoot, SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.30F);
            sound(coneFoot, SoundEvents.STONE_BREAK, 0.9F, 0.30F);
            sound(coneFoot, SoundEvents.LAVA_EXTINGUISH, 0.9F, 0.45F);
            traumaNear(0.25F, 34);
        }
        // ventEnd may lie past the effect's end, and the vent visuals also fade through vent()
        // near endTick.
        if (age >= smoulderStart && age < ventEnd) {
            // smoke from the top of the sinking cone
            if (age % 2 == 0) {
                puff(coneFoot.add(jitter(baseRadius * 0.6)).add(0, coneTopY(age) - groundY + 0.4, 0),
                        new Vec3(0, 0.10, 0).add(jitter(0.05)), 40 + rnd.nextInt(20), 0.80F, 0.09F,
                        FxGeometry.lerpColor(ASH, ASH_PALE, rnd.nextFloat()), 0.34F);
            }
            // thin smoke from random spots across the field
            if (age % 3 == 0) {
                puff(fieldSpot().add(0, 0.5, 0), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        36 + rnd.nextInt(18), 0.60F, 0.07F, ASH, 0.28F);
            }
            // embers rising off a random rock
            if (age % 4 == 1 && !rocks.isEmpty()) {
                Rock r = rocks.get(rnd.nextInt(rocks.size()));
                mote(rockAt(r, age).add(0, r.hy, 0), new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(12), 0.06F, LAVA, EMBER_RED, -0.002F, 0.96F);
            }
            if (age % 6 == 0) {
                sound(fieldSpot(), SoundEvents.LAVA_POP, 0.6F, 0.5F + rnd.nextFloat() * 0.3F);
            }
            if (age % 11 == 0) sound(coneFoot, SoundEvents.LAVA_AMBIENT, 0.6F, 0.40F);
        }
        // the vent goes quiet
        if (age == ventEnd) sound(coneFoot, SoundEvents.LAVA_EXTINGUISH, 0.9F, 0.6F);
    }

    /** Throw rock {@code i}: an arc from the crater to a random spot around the target. */
    private void spawnRock(int i) {
        Rock r = new Rock();
        // Only the final throw, index 15, is big; it is also the one that strikes the target on
        // landing.
        r.big = (i == ROCKS - 1);                 // the last throw is the big detonator
        // Ordinary rocks have sizes 0.3..0.7; the big one is 1.4. Each axis is then varied
        // independently.
        float size = r.big ? 1.4F : (float) (0.3 + rnd.nextDouble() * 0.4);
        // Non-uniform extents — a knobby flattened boulder, not a cube.
        r.hx = size * (0.85F + rnd.nextFloat() * 0.35F);
        r.hy = size * (0.80F + rnd.nextFloat() * 0.35F);
        r.hz = size * (0.85F + rnd.nextFloat() * 0.35F);
        r.born = age;
        // The throw starts at the crater's height at this tick, so later throws start lower once
        // the cone sinks.
        r.from = crater(age).add(jitter(topRadius() * 0.7));
        if (r.big) {
            r.to = bigRockTarget(r.hy);
        } else {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double d = (0.25 + rnd.nextDouble() * 0.95) * scatterReach;
            Vec3 g = ground();
            // Targets fall 0.25..1.2 × scatterReach from the target. The height is raised by hy so
            // the rock rests on the ground instead of in it.
            r.to = new Vec3(g.x + Math.cos(a) * d, groundY + r.hy, g.z + Math.sin(a) * d);
        }
        // Airtime grows with how far it's thrown.
        int flight = ROCK_FLIGHT_BASE + (int) (flatDist(r.from, r.to) * ROCK_FLIGHT_PER_BLOCK);
        r.lands = age + flight;
        r.seed = rnd.nextLong(); r.yaw = rnd.nextDouble() * Math.PI * 2.0;
        // Spin is at most ±0.225 rad per tick. The pulse phase is spread over roughly one full
        // sine period.
        r.spin = (rnd.nextDouble() - 0.5) * 0.45; r.pulse = rnd.nextFloat() * 6.2F;
        // ROCK_FACETS outward directions at random azimuths, tilted upward.
        Random fr = new Random(r.seed);
        r.facets = new Vec3[ROCK_FACETS];
        for (int k = 0; k < ROCK_FACETS; k++) {
            double a = fr.nextDouble() * Math.PI * 2.0;
            double up = 0.45 + fr.nextDouble() * 0.55;     // 0.45..1.0 — mostly upper hemisphere
            r.facets[k] = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
        }
        rocks.add(r);
        if (i % 3 == 0) sound(r.from, SoundEvents.LAVA_POP, 0.8F, 0.40F + rnd.nextFloat() * 0.3F);
        if (i % 4 == 1) sound(r.from, SoundEvents.BLAZE_SHOOT, 0.6F, 0.4F + rnd.nextFloat() * 0.2F);
    }

    private void land(Rock r) {
        r.landedAt = age;
        // The splash sits on the ground just below the rock, 0.06 up to avoid z-fighting with the
        // terrain.
        Vec3 at = new Vec3(r.to.x, groundY + 0.06, r.to.z);
        // Splash radius scales with the rock's wider horizontal extent: 5× for the big rock, 2.4×
        // for the others.
        Splash s = new Splash(); s.at = at; s.radius = Math.max(r.hx, r.hz) * (r.big ? 5.0F : 2.4F); s.born = age;
        splashes.add(s);

        if (r.big) {
            mainFlash = 1F;
            strikeTarget(1.5F, AbstractMoveFx.React.RATTLE);
            traumaNear(0.8F, 42);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.40F);
            sound(at, SoundEvents.ANVIL_LAND, 1.0F, 0.35F);
            sound(at, SoundEvents.WITHER_BREAK_BLOCK, 0.9F, 0.4F);
            sound(at, SoundEvents.LAVA_AMBIENT, 1.0F, 0.4F);
        } else {
            traumaNear(0.06F, 30);
            sound(at, SoundEvents.STONE_BREAK, 0.8F, 0.35F + rnd.nextFloat() * 0.15F);
            sound(at, SoundEvents.LAVA_POP, 0.8F, 0.5F + rnd.nextFloat() * 0.3F);
        }
        // spark burst off the splash
        int sparks = r.big ? 40 : 12;
        for (int i = 0; i < sparks; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(r.hx)).add(0, 0.15, 0), out.scale(0.15 + rnd.nextDouble() * 0.30)
                            .add(0, 0.16 + rnd.nextDouble() * 0.22, 0),
                    18 + rnd.nextInt(14), 0.10F, rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER_ORANGE, LAVA, 0.03F, 0.96F);
        }
        // a puff of ash rising off the impact
        for (int i = 0; i < (r.big ? 14 : 4); i++) {
            puff(at.add(jitter(0.6)).add(0, 0.3, 0), new Vec3(0, 0.10, 0).add(jitter(0.05)),
                    32 + rnd.nextInt(16), 0.55F, 0.07F, ASH, 0.36F);
        }
    }

    // ---- bright layer ---- the dark cone is drawn in the DARK layer -----------
    @Override protected void renderCore(VertexConsumer v, Vec3 cam, Vector3f L, Vector3f U, float t) {
        renderCracks(v, cam, L, U, t);
        renderFountain(v, cam, L, U, t);
        renderSplashes(v, cam, t);
        renderHotRocks(v, cam, t);
        renderMainFlash(v, cam, L, U, t);
        renderVent(v, cam, L, U, t);
    }

    /** Glowing magma seams carved down the cone's flanks while it is up. */
    private void renderCracks(VertexConsumer v, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float up = coneUp(t);
        if (up <= 0.03F) return;
        double h = coneHeight * up;
        // The cracks dim along with the cone, so they vanish as it sinks.
        float a = up * fade;
        for (int i = 0; i < CRACKS; i++) {
            for (int s = 0; s < CRACK_STRANDS; s++) {
                double ang = crackAngle[i] + (s == 0 ? -0.15 : 0.15);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // The strands sit 10% plus half a block outside the slanted wall, so they float
                // just off the flank.
                Vec3 from = coneFoot.add(out.scale(coneRadiusAt(0.02) * 1.1 + 0.5)).add(0, h * 0.02 + 0.10, 0);
                Vec3 to = coneFoot.add(out.scale(coneRadiusAt(0.92) * 1.1 + 0.5)).add(0, h * 0.92, 0);
                // A fixed seed per crack and strand keeps each bolt's jag shape the same from
                // frame to frame, so it pulses without flickering.
                long seed = 8801 + i * 53 + s * 7;
                float pulse = 0.65F + 0.35F * (float) Math.abs(Math.sin(t * 0.18 + i + s));
                FxGeometry.bolt(v, cam, L, U, from, to, seed, 0.30F, EMBER_RED, 0.35F * a * pulse, 5);
                FxGeometry.bolt(v, cam, L, U, from, to, seed, 0.12F, LAVA, 0.80F * a * pulse, 5);
            }
        }
        // the crater: a white-hot throat at the cone's tip
        Vec3 c = crater(t);
        float glow = 0.35F + 0.65F * fountain(t);
        FxGeometry.disc(v, cam, c.add(0, 0.4, 0), new Vec3(0, 1, 0), topRadius() * 1.45F, 14,
                WHITE_HOT, LAVA, 0.80F * glow * a, 0.35F * glow * a);
        if (eruptFlash > 0.03F) {            // eruption shockwave out from the throat
            // The dome shrinks with eruptFlash, while the camera ring below grows from 1× to 6×
            // baseRadius as the flash decays.
            FxGeometry.sphereBand(v, cam, c, new Vec3(0, 1, 0), (float) (baseRadius * 1.2 * eruptFlash),
                    (float) -Math.PI / 2, (float) Math.PI / 2, 3, 12, LAVA, WHITE_HOT,
                    0.45F * eruptFlash * fade, 0.70F * eruptFlash * fade);
            MoveFxDraw.camRing(v, cam, L, U, c, (float) (baseRadius * (1.0 + (1 - eruptFlash) * 5.0)), 0.5F,
                    EMBER_ORANGE, 0.6F * eruptFlash * fade, 34);
        }
    }

    /** The erupting lava fountain: a churning plume with flame licks round its top. */
    private void renderFountain(VertexConsumer v, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float jet = fountain(t);
        if (jet <= 0.02F) return;
        float a = jet * fade;
        Vec3 c = crater(t);
        double h = fountainHeight * jet;
        float rBase = topRadius() * 0.95F;
        // Lathed plume: heat thins and shifts toward white at the top.
        for (int s = 0; s < FOUNTAIN_SLICES; s++) {
            float k0 = s / (float) FOUNTAIN_SLICES, k1 = (s + 1) / (float) FOUNTAIN_SLICES;
            Vec3 p0 = c.add(0, h * k0, 0), p1 = c.add(0, h * k1, 0);
            // Both ends of a slice use the same churn formula at their own height, so adjacent
            // slices meet without gaps.
            float churn0 = 1.0F + 0.12F * (float) Math.sin(t * 0.6 + k0 * 7.0);
            float churn1 = 1.0F + 0.12F * (float) Math.sin(t * 0.6 + k1 * 7.0);
            // The plume narrows to 55% of its base radius at the top, before churn.
            float r0 = rBase * (1 - k0 * 0.45F) * churn0;
            float r1 = rBase * (1 - k1 * 0.45F) * churn1;
            int c0 = FxGeometry.lerpColor(LAVA, WHITE_HOT, k0);
            int c1 = FxGeometry.lerpColor(LAVA, WHITE_HOT, k1);
            // soft outer envelope, then the hot inner core
            FxGeometry.cylinder(v, cam, p0, p1, r0 * 1.6F, r1 * 1.6F, 12, EMBER_RED, LAVA,
                    0.20F * a, 0.15F * a);
            FxGeometry.cylinder(v, cam, p0, p1, r0, r1, FOUNTAIN_SIDES, c0, c1, 0.60F * a, 0.50F * a);
        }
        // The head at the top: a hot disc blooming above the crater.
        Vec3 top = c.add(0, h, 0);
        float flare = (float) (baseRadius * 0.85 * jet);
        FxGeometry.disc(v, cam, top, new Vec3(0, 1, 0), flare, 18, WHITE_HOT, LAVA,
                0.55F * a, 0.05F * a);
        FxGeometry.ring(v, cam, top.x, top.y + 0.05, top.z, flare, 0.5F, EMBER_ORANGE, 0.50F * a, 26);
        // curling licks around the rim of the head
        for (int i = 0; i < FOUNTAIN_LICKS; i++) {
            double ang = i * (Math.PI * 2.0 / FOUNTAIN_LICKS) + t * 0.12;
            Vec3 out = new Vec3(Math.cos(ang), 0.5, Math.sin(ang)).normalize();
            Vec3 on = top.add(out.scale(flare * 0.7));
            FxGeometry.flameTongueDir(v, cam, L, U, on.x, on.y, on.z, out, (float) (baseRadius * 0.9 * jet),
                    0.30F, LAVA, WHITE_HOT, 0.75F * a, t * 0.6F + i * 1.5F);
        }
    }

    /** Expanding ring where rocks struck the ground. */
    private void renderSplashes(VertexConsumer v, Vec3 cam, float t) {
        for (Splash s : splashes) {
            // t includes the partial tick, so k advances smoothly between ticks.
            float k = (t - s.born) / (float) SPLASH_TICKS;   // 0..1
            if (k <= 0 || k >= 1) continue;
            float a = (1 - k) * fade;
            FxGeometry.ring(v, cam, s.at.x, s.at.y + 0.03, s.at.z, s.radius * (0.7F + k * 2.2F),
                    0.22F, EMBER_RED, 0.55F * a, 22);
        }
    }

    /** Glowing body and shards of every thrown rock; landed rocks pulse dimmer. */
    private void renderHotRocks(VertexConsumer v, Vec3 cam, float t) {
        for (Rock r : rocks) {
            if (t < r.born) continue;
            Vec3 at = rockAt(r, t);
            // Airborne rocks extrapolate their spin by the partial tick since the last onTick;
            // landed rocks freeze at their stored yaw.
            double yaw = r.landedAt >= 0 ? r.yaw : r.yaw + r.spin * (t - age);
            // Landed rocks pulse between 0.45 and 0.8, while airborne ones hold a steady 0.9.
            float glow = r.landedAt >= 0 ? 0.45F + 0.35F * (float) Math.abs(Math.sin(t * 0.11 + r.pulse)) : 0.9F;
            // Glowing boulder body.
            FxGeometry.boulder(v, cam, at, r.hx, r.hy, r.hz, 0.32F, r.seed, yaw, EMBER_ORANGE, EMBER_RED, 0.50F * glow * fade);
            // Glowing shards jutting out along the facet directions.
            double cy = Math.cos(yaw), sy = Math.sin(yaw);
            for (int k = 0; k < ROCK_FACETS; k++) {
                Vec3 f = r.facets[k];
                // yaw the facet normal about Y so faces track the spinning boulder
                Vec3 n = new Vec3(f.x * cy - f.z * sy, f.y, f.x * sy + f.z * cy);
                // The shard bases sit at 75% of the ellipsoid extents, inside the surface, so the
                // shards look rooted in the rock.
                Vec3 base = at.add(n.x * r.hx * 0.75, n.y * r.hy * 0.75, n.z * r.hz * 0.75);
                Vec3 tip = base.add(n.scale(r.hy * 0.5 + 0.2));
                FxGeometry.shard(v, cam, base, tip, r.hx * 0.12F, EMBER_ORANGE, WHITE_HOT, glow * fade);
            }
        }
    }

    /** The big rock's detonation: main shockwave ring + scattered burning boulders. */
    private void renderMainFlash(VertexConsumer v, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (mainFlash <= 0.03F) return;
        // spread runs 0 → 1 as mainFlash decays, driving the outward growth of rings and boulders.
        float spread = 1 - mainFlash;
        Vec3 g = ground();
        FxGeometry.ring(v, cam, g.x, g.y + 0.07, g.z,
                (float) (bodyW * 0.70 + spread * scatterReach * 1.4), 1.0F, LAVA, 0.65F * mainFlash * fade, 40);
        MoveFxDraw.camRing(v, cam, L, U, impactPoint, (float) (bodyW * (0.6 + spread * 4.0)), 0.3F,
                WHITE_HOT, 0.5F * mainFlash * fade, 28);
        for (int i = 0; i < 6; i++) {
            double ang = i * (Math.PI * 2.0 / 6) + t * 0.05;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = impactPoint.add(out.scale(bodyW * (0.5 + spread * 2.1)))
                    .add(0, bodyW * 0.35 * Math.sin(spread * Math.PI), 0);
            float s = (float) (bodyW * 0.16 * mainFlash);
            FxGeometry.boulder(v, cam, at, s, s * 0.8F, s * 0.9F, 0.38F, 7717L + i * 31, ang + t * 0.22,
                    EMBER_ORANGE, EMBER_RED, 0.75F * mainFlash * fade);
        }
        // The glint is capped at 0.30 so wide bodies don't get an oversized star.
        float glint = (float) Math.min(0.30, bodyW * 0.12 * mainFlash);
        FxGeometry.starBurst(v, cam, L, U, impactPoint.x, impactPoint.y, impactPoint.z,
                glint, glint * 0.3F, 8, EMBER_ORANGE, WHITE_HOT, 0.28F * mainFlash * fade, t * 0.2F);
    }

    /** Vent strength: ramps in after smoulderStart and fades out before endTick. */
    private float vent(float t) {
        if (t < smoulderStart) return 0;
        // Ramps in over 24 ticks, matching SMOULDER_TICKS, so the vent reaches full strength just
        // as the cone finishes sinking.
        float k = Math.min(1, (t - smoulderStart) / 24F);
        // Scales to zero over the last 10 ticks of endTick, independently of ventEnd.
        float out = Math.min(1, Math.max(0, (endTick - t) / 10F));   // clean fade as the FX ends
        return k * out;
    }

    /** Height of the vent stack — shorter and quieter than the hot fountain. */
    private double ventHeight() { return Math.max(1.4, baseRadius * 0.45); }

    /** The vent's glow: a hot ring at its base, a glowing mouth and flame tongues rising from it. */
    private void renderVent(VertexConsumer v, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float a = vent(t) * fade;
        if (a <= 0.02F) return;
        float pulse = 0.6F + 0.4F * (float) Math.sin(t * 0.14);
        Vec3 mouth = coneFoot.add(0, ventHeight(), 0);
        // the seam at the base: a hot ring of orange light in the ground
        FxGeometry.ring(v, cam, coneFoot.x, groundY + 0.06, coneFoot.z,
                (float) (baseRadius * 0.55), 0.7F, LAVA, 0.55F * a * pulse, 30);
        FxGeometry.disc(v, cam, mouth.add(0, 0.06, 0), new Vec3(0, 1, 0),
                (float) (baseRadius * 0.22), 12, WHITE_HOT, LAVA, 0.85F * a * pulse, 0.25F * a * pulse);
        // flame tongues rising out of the mouth
        for (int i = 0; i < VENT_LICKS; i++) {
            double ang = i * (Math.PI * 2.0 / VENT_LICKS) + t * 0.08;
            Vec3 on = MoveFxDraw.onFlatRing(mouth, (float) (baseRadius * 0.14), ang);
            Vec3 rise = new Vec3(Math.cos(ang) * 0.25, 1, Math.sin(ang) * 0.25).normalize();
            float len = (float) (bodyH * 0.5 * (0.7 + 0.3 * Math.abs(Math.sin(t * 0.13 + i * 1.7))));
            FxGeometry.flameTongueDir(v, cam, L, U, on.x, on.y, on.z, rise, len, (float) (baseRadius * 0.09),
                    EMBER_RED, WHITE_HOT, 0.85F * a, t * 0.5F + i * 2.1F);
        }
    }

    // ---- dark layer ---- basalt cone, foot plates, splash rubble, vent stack, rocks --

    @Override protected void renderDark(VertexConsumer f, Vec3 cam, Vector3f L, Vector3f U, float t) {
        renderCone(f, cam, t);
        renderFootPlates(f, cam, t);
        renderSplashDust(f, cam, t);
        renderVentStack(f, cam, t);
        renderDarkRocks(f, cam, t);
    }

    /** Rubble shards around each splash plus a short ash wall ring that widens and fades. */
    private void renderSplashDust(VertexConsumer f, Vec3 cam, float t) {
        for (Splash s : splashes) {
            float k = (t - s.born) / (float) SPLASH_TICKS;
            if (k <= 0 || k >= 1) continue;
            float a = (1 - k) * fade;
            // charred rock shards leaning outward around the splash
            for (int i = 0; i < SPLASH_EJECTA; i++) {
                // The born-tick offset varies the ring rotation between splashes, so neighbouring
                // splashes don't line up.
                double ang = i * (Math.PI * 2.0 / SPLASH_EJECTA) + s.born * 0.7;
                Vec3 base = MoveFxDraw.onFlatRing(s.at, s.radius, ang).add(0, 0.02, 0);
                // The shards lean about 30° outward from vertical.
                Vec3 lean = new Vec3(Math.cos(ang) * 0.5, 0.866, Math.sin(ang) * 0.5).normalize();
                FxGeometry.shard(f, cam, base, base.add(lean.scale(0.9)), s.radius * 0.12F,
                        ROCK, ASH, 0.9F * a);
            }
            // ash wall ring, shorter-lived than the splash
            float wallK = Math.min(1, (t - s.born) / (float) SPLASH_WALL_TICKS);
            float wallA = (1 - wallK) * fade;
            if (wallA <= 0.02F) continue;
            float wr = s.radius * (0.9F + wallK * 0.8F);
            Vec3 prev = MoveFxDraw.onFlatRing(s.at, wr, 0);
            // SPLASH_WALL_SEGS + 1 points close the ring, since the last segment returns to angle
            // 2π.
            for (int i = 1; i <= SPLASH_WALL_SEGS; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(s.at, wr, i * (Math.PI * 2.0 / SPLASH_WALL_SEGS));
                FxGeometry.wall(f, cam, prev, next, 0.8F, ASH, ASH_PALE, 0.7F * wallA, 0.05F * wallA);
                prev = next;
            }
        }
    }

    /** The dark vent stack at the cone's foot, with jagged rock teeth around it. */
    private void renderVentStack(VertexConsumer f, Vec3 cam, float t) {
        float a = 0.95F * vent(t) * fade;
        if (a <= 0.02F) return;
        // A short tapered stack of dark basalt.
        Vec3 top = coneFoot.add(0, ventHeight(), 0);
        FxGeometry.cylinder(f, cam, coneFoot, top, (float) (baseRadius * 0.34), (float) (baseRadius * 0.22),
                14, ROCK_DARK, ROCK, a, a);
        // Jagged teeth round the base — hard dark shards leaning outward.
        for (int i = 0; i < VENT_TEETH; i++) {
            double ang = i * (Math.PI * 2.0 / VENT_TEETH) + 0.2;
            Vec3 base = MoveFxDraw.onFlatRing(coneFoot, (float) (baseRadius * 0.4), ang).add(0, 0.02, 0);
            Vec3 lean = new Vec3(Math.cos(ang) * 0.45, 1.0, Math.sin(ang) * 0.45).normalize();
            FxGeometry.shard(f, cam, base, base.add(lean.scale(0.8)), (float) (baseRadius * 0.1),
                    ROCK, ASH, a);
        }
    }

    /** The cone: a tapered basalt body, cracked by the bright layer. */
    private void renderCone(VertexConsumer f, Vec3 cam, float t) {
        float up = coneUp(t);
        if (up <= 0.02F) return;
        double h = coneHeight * up;
        // The cone's alpha does not follow its rise. The cone shrinks in height instead, and the
        // draw is skipped below 2%.
        float a = 0.82F * fade;
        float rTop = topRadius();
        // A lathed body in vertical slices, lighter toward the base.
        for (int s = 0; s < CONE_SLICES; s++) {
            float k0 = s / (float) CONE_SLICES, k1 = (s + 1) / (float) CONE_SLICES;
            Vec3 p0 = coneFoot.add(0, h * k0, 0), p1 = coneFoot.add(0, h * k1, 0);
            // Same taper as coneRadiusAt, from baseRadius down to 34% at the tip.
            float r0 = (float) (baseRadius + (rTop - baseRadius) * k0);
            float r1 = (float) (baseRadius + (rTop - baseRadius) * k1);
            // The colour runs from full ROCK at the base to 40% of the way toward ROCK_DARK at the
            // tip.
            int c0 = FxGeometry.lerpColor(ROCK_DARK, ROCK, 1.0F - k0 * 0.6F);
            int c1 = FxGeometry.lerpColor(ROCK_DARK, ROCK, 1.0F - k1 * 0.6F);
            FxGeometry.cylinder(f, cam, p0, p1, r0, r1, CONE_SIDES, c0, c1, a, a);
        }
        // The dark cone's own crater rim around the tip.
        FxGeometry.disc(f, cam, coneFoot.add(0, h + 0.02, 0), new Vec3(0, 1, 0), rTop * 1.25F, 14,
                ROCK_DARK, ROCK, 0.60F * a, 0.90F * a);
    }

    /** Shattered rock slabs heaved up around the cone's foot as it pushes out. */
    private void renderFootPlates(VertexConsumer f, Vec3 cam, float t) {
        float up = coneUp(t);
        if (up <= 0.02F) return;
        float a = 0.95F * fade;
        for (int i = 0; i < FOOT_PLATES; i++) {
            double ang = plateAngle[i];
            Vec3 in = MoveFxDraw.onFlatRing(coneFoot, (float) (baseRadius * 0.95), ang).add(0, 0.04, 0);
            // The outer edges lift by plateLean × the rise, 0.7..1.8 blocks at full height, so the
            // plates settle flat again as the cone sinks.
            Vec3 out = MoveFxDraw.onFlatRing(coneFoot, (float) (baseRadius * 1.75), ang).add(0, plateLean[i] * up, 0);
            // Unit tangent to the ring, scaled to the plate's half width.
            Vec3 wide = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(baseRadius * 0.42);
            FxGeometry.quadShaded(f, cam,
                    in.x - wide.x, in.y, in.z - wide.z, ROCK_DARK, a,
                    in.x + wide.x, in.y, in.z + wide.z, ROCK_DARK, a,
                    out.x + wide.x, out.y, out.z + wide.z, ROCK, a * 0.9F,
                    out.x - wide.x, out.y, out.z - wide.z, ROCK, a * 0.9F);
        }
    }

    /** Dark body of every thrown rock, in flight and after landing. */
    private void renderDarkRocks(VertexConsumer f, Vec3 cam, float t) {
        for (Rock r : rocks) {
            if (t < r.born) continue;
            Vec3 at = rockAt(r, t);
            double yaw = r.landedAt >= 0 ? r.yaw : r.yaw + r.spin * (t - age);
            // Slightly smaller dark boulder inside the glowing one.
            FxGeometry.boulder(f, cam, at, r.hx * ROCK_DARK_SCALE, r.hy * ROCK_DARK_SCALE, r.hz * ROCK_DARK_SCALE,
                    0.36F, r.seed, yaw, ROCK, ROCK_DARK, 0.97F * fade);
        }
    }
}
