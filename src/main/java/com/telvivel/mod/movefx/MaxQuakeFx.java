package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The quake finisher: a field of stone plates heaves outward from the caster, a chasm tears open under the target,
 * boulders erupt from it, and it slams shut on the target.
 *
 *   1. WAVE (1–22) — ring plates lift at a travelling crest, the seams between them glow and grind
 *   2. TEAR (22–38) — the ground splits under the target and opens over 8 ticks; boulders burst out of the seam
 *      and the target is lifted
 *   3. SLAM (38–41) — the chasm closes; at 41 the target is slammed, struck and knocked down
 *   4. SETTLE (41+) — a dust wall rolls out, the plates settle and the welded seam cools
 */
final class MaxQuakeFx extends AbstractMoveFx {

    // ── palette ──
    private static final int MAGMA = 0xFFFF6A12;
    private static final int EMBER = 0xFFFFB347;
    private static final int WHITE_HOT = 0xFFFFE8B8;
    private static final int OCHRE = 0xFF9C7040;
    private static final int STONE = 0xFF5A4A36;
    private static final int DARK_STONE = 0xFF2A2219;
    private static final int BLACK = 0xFF0C0A08;
    private static final int DUST = 0xFF6E5C48;
    private static final int DUST_PALE = 0xFF8C7A62;

    // ── phase clock ──
    private static final int DROP_TICKS = 22;
    private static final int SINK_TICKS = 6;
    private static final int RIPPLE_EVERY = 4;
    // ── the tear ──
    private static final int TEAR_START = 22;
    private static final int TEAR_TICKS = 8;
    // ── the lift and boulders ──
    private static final int LIFT_TICK = 24;
    private static final int LIFT_TICKS = 8;
    private static final int BOULDERS = 6;
    // ── the strike ──
    private static final int SLAM_START = 38;
    private static final int SLAM_TICKS = 3;
    private static final int SLAM_CLOSE = SLAM_START + SLAM_TICKS;
    // ── settle + afterglow ──
    private static final int DUST_WALL_TICKS = 16;
    private static final int SETTLE_TICKS = 40;

    // ── the drawn field ──
    private static final double FIELD_RISE = 0.35;
    private static final double LIP_HEIGHT = 5.0;             // lip height when fully open
    private static final double LIP_THICKNESS = 0.55;         // lateral thickness of each lip slab
    private static final double LIP_LEAN = 0.9;               // outward lean of the lip tops
    private static final double SLOT_LIFT = 0.02;             // the chasm floor, just above the field
    private static final double SEAM_LIFT = 0.15;             // base height of the glowing seam
    private static final double RING_STEP = 2.0;
    private static final double PLATE_GAP = 0.16;
    private static final int TRENCH_SEGMENTS = 8;
    private static final int GAP_GLOW_SEGMENTS = 20;
    private static final int DUST_WALL_SEGMENTS = 28;
    private static final int SLAM_SPOUTS = 7;
    private static final int SCAR_JOINTS = 9;
    private static final double SCAR_WANDER = 0.09;

    // Downward velocity added to each boulder per tick.
    private static final float BOULDER_GRAVITY = 0.035F;

    private static final class Plate {
        double r;     // ring radius
        double a0, a1;
        float phase;
        int shade;
    }

    private static final class Boulder {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        long seed;
        double yaw;
        double spin;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Boulder> boulders = new ArrayList<>();
    /** Start age of each ripple ring. */
    private final List<Integer> ripples = new ArrayList<>();
    private final Vec3 epicenter;
    private final Vec3 axis, lateral;
    private final double reach;
    private final double waveSpeed;
    private final double bodyW;
    private final double halfLen;
    private final double halfGapMax;
    private final int ringCount;

    private Vec3 chasm;       // the grounded fissure point, once the ground tears
    private long tearSeed;
    private float gape;       // 0 shut .. 1 torn wide
    private float fieldGrind; // how strongly the plates grind
    private float slamGlow;   // strike flash, decaying each tick
    private float scarGlow;   // the welded seam smouldering on after

    MaxQuakeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The field plane sits at the target's feet height, but centred under the caster.
        epicenter = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(epicenter);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // A target straight above or below the caster gives no horizontal run, so the fissure
        // falls back to the +X axis instead of normalizing a zero vector.
        axis = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Horizontal perpendicular to axis (axis rotated a quarter turn about Y); the fissure
        // opens along this direction.
        lateral = new Vec3(-axis.z, 0, axis.x);
        // Example: a target 3 blocks away gives span 5, reach 10, waveSpeed 0.5, so the crest
        // reaches the rim at tick 20, just inside the 22-tick wave phase.
        double span = Math.max(5.0, flat.length());
        reach = span + 5.0;
        waveSpeed = reach / 20.0;
        bodyW = Math.max(1.0, targetBox.getSize());
        halfLen = Math.max(3.0, bodyW * 1.5);
        halfGapMax = Math.max(0.8, bodyW * 0.55);
        // Truncates, so with reach 10 there are 5 rings at radii 1.6, 3.6, 5.6, 7.6 and 9.6.
        ringCount = (int) (reach / RING_STEP);
        buildRings();
    }

    private void buildRings() {
        // Fixed seed: every cast lays out the same plate offsets, phases and shades, independent
        // of the tick random.
        Random seeded = new Random(0x137L);
        for (int k = 0; k < ringCount; k++) {
            double r = 1.6 + k * RING_STEP;
            // About one plate per RING_STEP of circumference, never fewer than 6; the ring at r
            // 1.6 gives round(5.03) = 5, raised to 6.
            int count = Math.max(6, (int) Math.round(2 * Math.PI * r / RING_STEP));
            double offset = seeded.nextDouble() * Math.PI * 2;
            for (int i = 0; i < count; i++) {
                Plate p = new Plate();
                p.r = r;
                p.a0 = offset + (2 * Math.PI / count) * i;
                p.a1 = offset + (2 * Math.PI / count) * (i + 1);
                p.phase = seeded.nextFloat() * 6.28F;
                p.shade = FxGeometry.lerpColor(DARK_STONE, OCHRE, 0.25F + seeded.nextFloat() * 0.5F);
                plates.add(p);
            }
        }
    }

    private Vec3 plateCenter(Plate p) {
        double a = (p.a0 + p.a1) * 0.5;
        return new Vec3(epicenter.x + Math.cos(a) * p.r, epicenter.y, epicenter.z + Math.sin(a) * p.r);
    }

    /**
     * How high the whole surface stands: it sinks from full rise over the first ticks, then jumps back up at the
     * slam and settles over the settle phase.
     */
    private double fieldRise(float t) {
        if (t <= SLAM_CLOSE) {
            // Before the slam t runs past SINK_TICKS, so this clamps to 0 from t 6 until the close
            // at 41.
            return FIELD_RISE * Math.max(0f, 1f - t / SINK_TICKS);
        }
        // At the close the field jumps back to full FIELD_RISE and sinks to 0 over SETTLE_TICKS.
        return FIELD_RISE * Math.max(0f, 1f - (t - SLAM_CLOSE) / (float) SETTLE_TICKS);
    }

    /**
     * A bump at the travelling wavefront (sharper ahead of it than behind), plus a grinding wobble.
     */
    private double plateLift(Plate p, float t) {
        // d is how far the crest has passed this ring; negative means the crest has not reached it
        // yet.
        double d = t * waveSpeed - p.r;
        // The narrower divisor ahead of the crest makes the rise steep and the fall behind it
        // slow.
        double bump = (d < 0) ? Math.exp(-(d * d) / 1.2) : Math.exp(-(d * d) / 6.0);
        double grind = Math.sin(t * 0.45 + p.phase) * 0.22 * fieldGrind;
        // abs keeps the grind from pulling a plate below the field.
        return bump * 0.85 + Math.abs(grind);
    }

    private double halfGap() {
        return halfGapMax * gape;
    }

    /** A point along the fissure axis, u in [-1,1]. */
    private Vec3 alongTrench(double u) {
        // Only valid once chasm is set at TEAR_START; every caller checks chasm first or runs at
        // or after that tick.
        return chasm.add(axis.scale(u * halfLen));
    }

    /** Is a point inside the open gap? Plates there are not drawn. */
    private boolean inTrench(double x, double z) {
        // Below this gape the chasm is treated as shut, matching the 0.02 cut-off used for the
        // trench and seam renders.
        if (chasm == null || gape <= 0.02f) {
            return false;
        }
        double dx = x - chasm.x;
        double dz = z - chasm.z;
        double along = dx * axis.x + dz * axis.z;
        double side = dx * lateral.x + dz * lateral.z;
        // The margins of 0.4 and 0.5 also hide plates whose centres sit just outside the gap, so
        // none poke through the lips.
        return Math.abs(along) < halfLen + 0.4 && Math.abs(side) < halfGap() + 0.5;
    }

    // ── tick ───────────────────────────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // Both glows decay every tick, including before they are first lit, when they are still 0.
        slamGlow *= 0.88f;
        scarGlow *= 0.965f;

        if (age == 1) {
            stompSelf(0f);
            sound(epicenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.35f);
            sound(epicenter, SoundEvents.RAVAGER_STEP, 1.0f, 0.3f);
            sound(epicenter, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.4f);
            traumaNear(0.3f, 36.0);
        }

        // ─ 1. WAVE: plates lifting at a travelling wavefront ─
        if (age <= DROP_TICKS) {
            float f = age / (float) DROP_TICKS;
            fieldGrind = Math.min(1f, fieldGrind + 0.08f);
            // The first ripple is stamped at age 0 so it already has radius waveSpeed when first
            // drawn at age 1.
            if (age == 1) {
                ripples.add(0);
            } else if (age % RIPPLE_EVERY == 1) {
                ripples.add(age);
            }
            braceSelf(0.6f);
            traumaNear(0.009f + 0.014f * f, 36.0);
            double front = age * waveSpeed;
            for (int i = 0; i < 5; i++) {
                // Samples five plates and keeps only those within one ring of the crest, so the
                // dust follows the wavefront without scanning every plate.
                Plate p = plates.get(rnd.nextInt(plates.size()));
                if (Math.abs(p.r - front) > RING_STEP) {
                    continue;
                }
                Vec3 at = plateCenter(p).add(0, 0.1, 0);
                puff(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    24 + rnd.nextInt(10), 0.45f, 0.06f, DUST, 0.32f);
            }
            if (age % 3 == 0) {
                // The sound source walks out along the fissure axis with the crest, capped at
                // reach.
                sound(epicenter.add(axis.scale(Math.min(front, reach))), SoundEvents.STONE_BREAK, 0.6f,
                    0.3f + rnd.nextFloat() * 0.15f);
            }
            if (age % 5 == 0) {
                sound(epicenter, SoundEvents.GRAVEL_BREAK, 0.7f, 0.45f);
            }
        }

        // ─ 2. TEAR: the ground splits under the target ─
        if (age == TEAR_START) {
            // The tear point is fixed here; later target movement does not move the chasm.
            chasm = ground();
            tearSeed = rnd.nextLong();
            stompSelf(0f);
            sound(chasm, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.3f);
            sound(chasm, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.3f);
            sound(chasm, SoundEvents.RAVAGER_ROAR, 0.7f, 0.4f);
            sound(chasm, SoundEvents.LAVA_AMBIENT, 1.0f, 0.5f);
            traumaNear(0.45f, 38.0);
        }

        // The chasm opens and stays open, the target is lifted once, and boulders burst out early on.
        if (age >= TEAR_START && age < SLAM_START) {
            // The +1 makes the gap start partly open on its first tick; it is full at age 29 and
            // held until SLAM_START.
            gape = Math.min(1f, (age - TEAR_START + 1) / (float) TEAR_TICKS);
            if (age == LIFT_TICK) {
                liftTarget(LIFT_TICKS);
            }
            // At most one boulder per tick, during the eight opening ticks, up to BOULDERS at a
            // time.
            if (age < TEAR_START + TEAR_TICKS && boulders.size() < BOULDERS) {
                spawnBoulder();
            }
            // Embers rising out of the seam.
            for (int i = 0; i < 3; i++) {
                Vec3 at = alongTrench((rnd.nextDouble() - 0.5) * 2.0).add(0, 0.1, 0);
                mote(at, new Vec3(0, 0.18 + rnd.nextDouble() * 0.16, 0).add(jitter(0.05)),
                    18 + rnd.nextInt(10), 0.11f, rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER, MAGMA,
                    0.02f, 0.97f);
            }
            // sqrt makes the lips shoot up early in the opening; dust comes off just below the
            // drawn lip top.
            double lipTop = LIP_HEIGHT * Math.sqrt(gape) * 0.85;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 lip = alongTrench((rnd.nextDouble() - 0.5) * 2.0)
                    .add(lateral.scale(s * halfGap())).add(0, 0.1 + lipTop, 0);
                puff(lip, new Vec3(0, 0.07, 0).add(jitter(0.03)), 26 + rnd.nextInt(10),
                    0.5f, 0.07f, DUST, 0.36f);
            }
            if (age % 4 == 0) {
                sound(chasm, SoundEvents.LAVA_POP, 0.7f, 0.6f + rnd.nextFloat() * 0.3f);
            }
            if (age % 6 == 0) {
                sound(chasm, SoundEvents.STONE_BREAK, 0.6f, 0.35f);
            }
        }

        // ─ 3. SLAM: the chasm closes on the target ─
        if (age >= SLAM_START && age < SLAM_CLOSE) {
            // Over ages 38, 39 and 40 gape falls 2/3, 1/3, 0, so the chasm is already shut when
            // the close tick sets it explicitly.
            gape = Math.max(0f, 1f - (age - SLAM_START + 1) / (float) SLAM_TICKS);
            if (age == SLAM_START) {
                sound(chasm, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f);
            }
        }
        // Everything on this tick relies on chasm having been set at TEAR_START.
        if (age == SLAM_CLOSE) {
            gape = 0f;
            slamGlow = 1f;
            scarGlow = 1f;
            slamTarget();
            strikeTarget(1.5f, AbstractMoveFx.React.KNOCKDOWN);
            faceplantTarget(3f);
            sound(chasm, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.35f);
            sound(chasm, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(chasm, SoundEvents.ANVIL_LAND, 1.0f, 0.4f);
            sound(chasm, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.3f);
            traumaNear(0.9f, 44.0);
            for (int i = 0; i < 36; i++) {
                Vec3 at = alongTrench((rnd.nextDouble() - 0.5) * 2.0).add(0, 0.2, 0);
                Vec3 out = lateral.scale(rnd.nextBoolean() ? 1 : -1).add(jitter(0.4)).normalize();
                mote(at, out.scale(0.25 + rnd.nextDouble() * 0.35).add(0, 0.28 + rnd.nextDouble() * 0.22, 0),
                    20 + rnd.nextInt(14), 0.12f, rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER,
                    MAGMA, 0.035f, 0.97f);
            }
            for (int i = 0; i < 20; i++) {
                Vec3 at = alongTrench((rnd.nextDouble() - 0.5) * 2.0).add(jitter(0.6)).add(0, 0.3, 0);
                puff(at, new Vec3(0, 0.12, 0).add(jitter(0.05)),
                    34 + rnd.nextInt(16), 0.6f, 0.09f, DUST, 0.42f);
            }
        }

        // ─ 4. SETTLE: the plates calm down and the seam cools ─
        if (age > SLAM_CLOSE) {
            // k runs 0 to 1 over the 40 settle ticks; grinding fades out with it.
            float k = Math.min(1f, (age - SLAM_CLOSE) / (float) SETTLE_TICKS);
            fieldGrind = Math.max(0f, 1f - k);
            if (age == SLAM_CLOSE + 6) {
                sound(chasm, SoundEvents.LAVA_EXTINGUISH, 0.8f, 0.6f);
            }
            if (age % 2 == 0) {
                Plate p = plates.get(rnd.nextInt(plates.size()));
                puff(plateCenter(p).add(0, 0.08, 0), new Vec3(0, 0.04, 0), 26 + rnd.nextInt(12),
                    0.4f, 0.05f, DUST, 0.24f * (1f - k * 0.6f));
            }
            // Grinding sounds stop once 70% of the settle has passed.
            if (age % 5 == 0 && k < 0.7f) {
                Plate p = plates.get(rnd.nextInt(plates.size()));
                sound(plateCenter(p), SoundEvents.STONE_BREAK, 0.4f, 0.32f + rnd.nextFloat() * 0.1f);
            }
            // Embers still bleeding out of the seam while it glows.
            if (age % 3 == 0 && scarGlow > 0.1f) {
                Vec3 at = alongTrench((rnd.nextDouble() - 0.5) * 2.0).add(0, 0.1, 0);
                mote(at, new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                    16 + rnd.nextInt(8), 0.07f, EMBER, MAGMA, -0.002f, 0.96f);
            }
        }

        // Runs every tick so boulders keep flying and landing after the tear phase ends.
        advanceBoulders();
    }

    private void spawnBoulder() {
        Boulder b = new Boulder();
        // Born in the seam.
        b.pos = alongTrench((rnd.nextDouble() - 0.5) * 1.4).add(0, 0.05, 0);
        // prev equals pos at spawn so the first frame does not interpolate from elsewhere.
        b.prev = b.pos;
        // Mostly upward, with a little drift to the sides and along the fissure.
        b.vel = lateral.scale((rnd.nextDouble() - 0.5) * 0.24)
            .add(axis.scale((rnd.nextDouble() - 0.5) * 0.12))
            .add(0, 0.5 + rnd.nextDouble() * 0.25, 0);
        // Boulders scale with the target's size: half-extents between 12% and 26% of bodyW before
        // the per-axis stretch.
        float size = (float) (bodyW * (0.12 + rnd.nextDouble() * 0.14));
        b.hx = size * (0.8f + rnd.nextFloat() * 0.5f);
        b.hy = size * (0.7f + rnd.nextFloat() * 0.5f);
        b.hz = size * (0.8f + rnd.nextFloat() * 0.5f);
        b.seed = rnd.nextLong();
        b.yaw = rnd.nextDouble() * Math.PI * 2;
        b.spin = (rnd.nextDouble() - 0.5) * 0.4;
        boulders.add(b);
        sound(b.pos, SoundEvents.STONE_BREAK, 0.8f, 0.5f + rnd.nextFloat() * 0.2f);
        puff(b.pos.add(0, 0.6, 0), new Vec3(0, 0.1, 0).add(jitter(0.04)),
            24 + rnd.nextInt(10), 0.5f, 0.06f, DUST, 0.38f);
    }

    private void advanceBoulders() {
        Iterator<Boulder> it = boulders.iterator();
        while (it.hasNext()) {
            Boulder b = it.next();
            // prev is kept so renderBoulders can interpolate between the last two ticks.
            b.prev = b.pos;
            b.vel = b.vel.subtract(0, BOULDER_GRAVITY, 0);
            b.pos = b.pos.add(b.vel);
            b.yaw += b.spin;
            // Only a falling boulder that has sunk 0.6 below the field is removed; one still
            // rising is never removed.
            if (b.vel.y < 0 && b.pos.y < epicenter.y - 0.6) {
                // Landed: a dust puff on the field, then gone.
                puff(new Vec3(b.pos.x, epicenter.y + 0.1, b.pos.z), new Vec3(0, 0.06, 0),
                    22 + rnd.nextInt(8), 0.45f, 0.06f, DUST, 0.34f);
                sound(b.pos, SoundEvents.GRAVEL_BREAK, 0.6f, 0.5f);
                // Removal goes through the iterator to avoid a concurrent modification error.
                it.remove();
            }
        }
    }

    // ── render · ground ────────────────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderRipples(buffer, cam, t);
        renderGapGlow(buffer, cam, t);
        if (chasm != null && gape > 0.02f) {
            renderSeam(buffer, cam, camLeft, camUp);
        }
        if (chasm != null) {
            renderSlam(buffer, cam, camLeft, camUp, t);
        }
    }

    /** Concentric lava wavefronts radiating out of the epicentre. */
    private void renderRipples(VertexConsumer buffer, Vec3 cam, float t) {
        double y = epicenter.y + 0.07 + fieldRise(t);
        for (int born : ripples) {
            // Radius grows from each ring's start age; rings outside (0, reach) are skipped, so
            // they vanish at the rim.
            float r = (t - born) * (float) waveSpeed;
            if (r <= 0 || r >= reach) {
                continue;
            }
            float alpha = 0.7f * (1f - r / (float) reach) * fade;
            float thick = 0.5f + r * 0.05f;
            FxGeometry.ring(buffer, cam, epicenter.x, y, epicenter.z, r, thick, MAGMA, alpha, 40);
            FxGeometry.ring(buffer, cam, epicenter.x, y + 0.01, epicenter.z, r - thick * 0.25f, thick * 0.32f, EMBER,
                alpha * 0.85f, 40);
        }
    }

    /** Lava glowing through the gaps between plate rings while they grind. */
    private void renderGapGlow(VertexConsumer buffer, Vec3 cam, float t) {
        if (fieldGrind <= 0.02f) {
            return;
        }
        double y = epicenter.y + 0.06 + fieldRise(t);
        for (int k = 0; k <= ringCount; k++) {
            // Each glow ring sits halfway between two plate rings; k == ringCount adds one beyond
            // the outermost ring, dropped if past reach.
            float gapR = (float) (1.6 + k * RING_STEP - RING_STEP * 0.5);
            if (gapR <= 0.3f || gapR > reach) {
                continue;
            }
            float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.3 + k * 1.1);
            FxGeometry.ring(buffer, cam, epicenter.x, y, epicenter.z, gapR, 0.18f, MAGMA,
                0.45f * fieldGrind * pulse * fade, GAP_GLOW_SEGMENTS);
        }
    }

    /** The glowing heart of the open fissure: two lava cylinders, crackling bolts above them and a warm haze. */
    private void renderSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Cylinder size follows halfGapMax, not the current gap; only the glow alpha tracks gape.
        float rOut = (float) (halfGapMax * 0.35);
        float rIn = rOut * 0.45f;
        double lift = SEAM_LIFT + rOut * 0.6;
        Vec3 endA = alongTrench(-1).add(0, lift, 0);
        Vec3 endB = alongTrench(1).add(0, lift, 0);
        float glow = gape * fade;
        FxGeometry.cylinder(buffer, cam, endA, endB, rOut, rOut, 10, MAGMA, EMBER, 0.5f * glow, 0.5f * glow);
        FxGeometry.cylinder(buffer, cam, endA, endB, rIn, rIn, 8, WHITE_HOT, EMBER, 0.85f * glow, 0.85f * glow);

        Vec3 seamA = endA.add(0, rOut + 0.25, 0);
        Vec3 seamB = endB.add(0, rOut + 0.25, 0);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, seamA, seamB, tearSeed, 0.9f, MAGMA, 0.35f * glow, 14);
        // The seed offsets give three bolt shapes that stay fixed for the whole cast, since
        // tearSeed is drawn once.
        FxGeometry.bolt(buffer, cam, camLeft, camUp, seamA, seamB, tearSeed + 17L, 0.5f, EMBER, 0.55f * glow, 14);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, seamA, seamB, tearSeed + 41L, 0.22f, WHITE_HOT, 0.85f * glow, 14);
        FxGeometry.puff(buffer, cam, camLeft, camUp, chasm.x, chasm.y + 0.3, chasm.z, (float) halfLen * 0.7f,
            EMBER, MAGMA, 0.3f * glow, 12);
    }

    /**
     * The strike: expanding pressure rings, lava spouts along the closed fissure swelling towards its middle, and a
     * star burst; afterwards the welded seam smoulders along the fissure.
     */
    private void renderSlam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (slamGlow > 0.03f) {
            // spread grows from 0 to 1 as slamGlow decays, so rings and spouts expand as they
            // fade.
            float spread = 1f - slamGlow;
            FxGeometry.ring(buffer, cam, chasm.x, chasm.y + 0.08, chasm.z,
                (float) (bodyW * 0.6 + spread * reach * 0.7), 0.7f, MAGMA, 0.6f * slamGlow * fade, 40);
            FxGeometry.ring(buffer, cam, chasm.x, chasm.y + 0.09, chasm.z,
                (float) (bodyW * 0.4 + spread * reach * 0.45), 0.35f, EMBER, 0.6f * slamGlow * fade, 32);
            // Spouts along the fissure, tallest mid-span and vanishing at the ends.
            for (int i = 0; i < SLAM_SPOUTS; i++) {
                double u = -1 + 2.0 * i / (SLAM_SPOUTS - 1);
                // swell is 0 at both ends (u = ±1) and 1 in the middle, so the end spouts fall
                // under the height cut-off and are skipped.
                double swell = Math.sin((u * 0.5 + 0.5) * Math.PI);
                float h = (float) (bodyW * (0.5 + 3.2 * spread) * swell);
                if (h <= 0.05f) {
                    continue;
                }
                Vec3 foot = alongTrench(u).add(0, 0.05, 0);
                FxGeometry.cylinder(buffer, cam, foot, foot.add(0, h, 0),
                    (float) (halfGapMax * 0.5 * swell) + 0.05f, 0f, 6, MAGMA, WHITE_HOT,
                    0.8f * slamGlow * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, chasm.x, chasm.y + 0.6, chasm.z,
                0.3f, 0.08f, 8, EMBER, WHITE_HOT, 0.3f * slamGlow * fade, t * 0.2f);
        }
        // The scar shows only once the chasm is shut, so it never overlaps the open trench.
        if (scarGlow > 0.03f && gape <= 0.02f) {
            Vec3 a = alongTrench(-1).add(0, 0.06, 0);
            Vec3 b = alongTrench(1).add(0, 0.06, 0);
            // Reusing tearSeed and tearSeed + 17 gives the scar the same jagged shape every frame.
            scar(buffer, cam, camLeft, camUp, a, b, tearSeed, 0.4f, MAGMA, 0.55f * scarGlow * fade);
            scar(buffer, cam, camLeft, camUp, a, b, tearSeed + 17L, 0.16f, EMBER, 0.75f * scarGlow * fade);
        }
    }

    /** A jagged ground-hugging spine from a to b. */
    private void scar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 from, Vec3 to, long seed, float width, int color, float alpha) {
        // A fresh Random from the seed each frame keeps the jag stable across frames.
        Random jr = new Random(seed);
        Vec3 run = to.subtract(from);
        double span = run.length();
        if (span < 1e-4) {
            return;
        }
        Vec3 side = new Vec3(-run.z, 0, run.x);
        // A vertical run has no horizontal perpendicular, so the side falls back to +X.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 prev = from;
        for (int k = 1; k <= SCAR_JOINTS; k++) {
            double u = k / (double) SCAR_JOINTS;
            // The last joint has no wobble so the spine ends exactly at to.
            double wob = (k == SCAR_JOINTS) ? 0 : (jr.nextDouble() - 0.5) * span * SCAR_WANDER;
            Vec3 next = from.add(run.scale(u)).add(side.scale(wob));
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    // ── render · dark ──────────────────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        renderPlates(fog, cam, t);
        if (chasm != null && gape > 0.02f) {
            renderTrench(fog, cam);
        }
        renderBoulders(fog, cam, t);
        if (chasm != null) {
            renderDustWall(fog, cam, t);
        }
    }

    /**
     * The ring plates, each tilted up on its outer edge by its lift. Plates lying inside the open chasm are skipped.
     */
    private void renderPlates(VertexConsumer fog, Vec3 cam, float t) {
        double y = epicenter.y + 0.03 + fieldRise(t);
        // Plates fade in over the first three ticks.
        float alpha = 0.95f * Math.min(1f, t / 3f) * fade;
        for (Plate p : plates) {
            Vec3 c = plateCenter(p);
            if (inTrench(c.x, c.z)) {
                continue;
            }
            double lift = plateLift(p, t);
            // Angular gap left between neighbouring plates.
            double gapA = PLATE_GAP / p.r;
            double a0 = p.a0 + gapA;
            double a1 = p.a1 - gapA;
            // Plates are 1.68 deep, leaving 0.32 between rings at RING_STEP 2.0 for the gap glow.
            double rIn = p.r - 0.84;
            double rOut = p.r + 0.84;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            FxGeometry.quadFace(fog, cam,
                epicenter.x + c0 * rIn, y, epicenter.z + s0 * rIn,
                epicenter.x + c1 * rIn, y, epicenter.z + s1 * rIn,
                epicenter.x + c1 * rOut, y + lift, epicenter.z + s1 * rOut,
                epicenter.x + c0 * rOut, y + lift, epicenter.z + s0 * rOut,
                p.shade, alpha);
        }
    }

    /**
     * The open fissure: a leaning stone lip on each side (inner face, outer face and top), walls closing both ends,
     * and a dark floor.
     */
    private void renderTrench(VertexConsumer fog, Vec3 cam) {
        double hg = halfGap();
        double height = LIP_HEIGHT * Math.sqrt(gape);
        double lean = LIP_LEAN * gape;
        float alpha = 0.97f * fade;
        float topAlpha = 0.9f * fade;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 inOff = lateral.scale(s * hg);
            Vec3 outOff = lateral.scale(s * (hg + LIP_THICKNESS));
            // The same offset lifts and leans both inner and outer tops, so the lip keeps its
            // thickness as it leans.
            Vec3 leanOff = lateral.scale(s * lean).add(0, height, 0);
            for (int i = 0; i < TRENCH_SEGMENTS; i++) {
                double u0 = -1 + 2.0 * i / TRENCH_SEGMENTS;
                double u1 = -1 + 2.0 * (i + 1) / TRENCH_SEGMENTS;
                Vec3 ia = alongTrench(u0).add(inOff);
                Vec3 ib = alongTrench(u1).add(inOff);
                Vec3 oa = alongTrench(u0).add(outOff);
                Vec3 ob = alongTrench(u1).add(outOff);
                Vec3 ita = ia.add(leanOff);
                Vec3 itb = ib.add(leanOff);
                Vec3 ota = oa.add(leanOff);
                Vec3 otb = ob.add(leanOff);
                // The inner face — black at the bottom, stone at the top.
                slabFace(fog, cam, ia, ib, itb, ita, BLACK, STONE, alpha);
                // The outer face — dark stone at the bottom, ochre at the top.
                slabFace(fog, cam, oa, ob, otb, ota, DARK_STONE, OCHRE, alpha);
                // The top of the lip.
                slabFace(fog, cam, ita, itb, otb, ota, STONE, DARK_STONE, topAlpha);
            }
        }
        // The ends of the fissure are closed off.
        for (int e = -1; e <= 1; e += 2) {
            Vec3 end = alongTrench(e);
            FxGeometry.wall(fog, cam, end.subtract(lateral.scale(hg)), end.add(lateral.scale(hg)),
                (float) (height * 0.55), BLACK, DARK_STONE, alpha, alpha);
        }
        // The dark floor of the fissure, just above the field plane.
        Vec3 fa = alongTrench(-1).add(0, 0.02, 0);
        Vec3 fb = alongTrench(1).add(0, 0.02, 0);
        Vec3 l = lateral.scale(hg);
        FxGeometry.quadFace(fog, cam, fa.x - l.x, fa.y, fa.z - l.z, fa.x + l.x, fa.y, fa.z + l.z,
            fb.x + l.x, fb.y, fb.z + l.z, fb.x - l.x, fb.y, fb.z - l.z, BLACK, 0.92f * fade);
    }

    private static void slabFace(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                 int low, int high, float alpha) {
        FxGeometry.quadShaded(fog, cam, a.x, a.y, a.z, low, alpha, b.x, b.y, b.z, low, alpha,
            c.x, c.y, c.z, high, alpha, d.x, d.y, d.z, high, alpha);
    }

    private void renderBoulders(VertexConsumer fog, Vec3 cam, float t) {
        // t is the age plus the partial tick, so this is the fraction into the current tick.
        float partial = t - age;
        for (Boulder b : boulders) {
            Vec3 at = b.prev.lerp(b.pos, partial);
            FxGeometry.boulder(fog, cam, at, b.hx, b.hy, b.hz, 0.35f, b.seed,
                b.yaw + b.spin * partial, STONE, DARK_STONE, 0.96f * fade);
        }
    }

    /**
     * A ring of dust rising around the slam point after the strike, spreading outward and fading.
     */
    private void renderDustWall(VertexConsumer fog, Vec3 cam, float t) {
        // Before the slam k is negative and after 16 ticks it reaches 1, so the wall shows only in
        // between.
        float k = (t - SLAM_CLOSE) / DUST_WALL_TICKS;
        if (k <= 0 || k >= 1) {
            return;
        }
        float radius = (float) (bodyW * 0.8 + k * reach * 0.55);
        // Height rises over the first 30% of the run, then shrinks to 40% while alpha fades to 0.
        float height = (float) (3.2 * (k < 0.3f ? k / 0.3f : 1f) * (1f - k * 0.6f));
        float alpha = 0.7f * (1f - k) * fade;
        Vec3 base = new Vec3(chasm.x, chasm.y, chasm.z);
        Vec3 prev = MoveFxDraw.onFlatRing(base, radius, 0);
        for (int i = 1; i <= DUST_WALL_SEGMENTS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(base, radius, Math.PI * 2 * i / DUST_WALL_SEGMENTS);
            FxGeometry.wall(fog, cam, prev, next, height, DUST, DUST_PALE, alpha, alpha * 0.2f);
            prev = next;
        }
    }
}
