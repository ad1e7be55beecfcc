package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Camouflage self effect.
 *
 * <p>A ground ring and dust appear around the user, threads root on the ring
 * and climb onto a lattice shell wrapped just outside the body, then the
 * lattice cells flash and vanish one by one in shuffled order.
 *
 * <ol>
 *   <li>still ..{@link #stillEnd}: the ground ring fades in, dust drifts on
 *       the ground.</li>
 *   <li>climb {@link #stillEnd}..{@link #climbEnd}: threads root and ascend
 *       to the shell, the lattice fills in band by band from the feet up;
 *       motes run over the body.</li>
 *   <li>erase {@link #climbEnd}..{@link #eraseEnd}: cells flash white and
 *       drop out in shuffled order ({@link #cellAlpha}); a bright seam
 *       drifts around the shell.</li>
 * </ol>
 */
final class CamouflageFx extends AbstractSelfFx {

    private static final int FLASH = 0xFFFFFFFF; // cell erase flash
    private static final int PALE = 0xFFF0E9DA; // seam / threads
    private static final int BONE = 0xFFCDC2A8; // lattice rails, ground ring
    private static final int TAN = 0xFFB9A688; // lattice shadow side
    private static final int DUST = 0xFF6E6154; // ground dust

    /** Beat boundaries at the nominal duration; scaled to the actual duration */
    private static final int NOMINAL = 48;
    private static final int STILL_N = 10; // ground ring + dust
    private static final int CLIMB_N = 24; // threads ascend, lattice wraps
    private static final int ERASE_N = 40; // erase

    private static final int THREADS = 24;
    private static final int THREAD_POINTS = 6;
    private static final int BANDS = 6; // lattice rings, ground to head
    private static final int MERIDIANS = 16;
    private static final int CELLS = BANDS * MERIDIANS; // lattice cells

    /** The net hugs just outside the body. */
    private static final double SHELL_CLEAR = 1.06; // lattice wrap stays just outside the hull
    private static final double RING_CLEAR = 1.25; // ground ring runs out past the legs
    private static final double THREAD_BOW = 0.30; // lateral bow, fraction of reach
    private static final float CELL_FLARE = 3F; // cells per stamp flash
    private static final float THREAD_RISE = 7F; // ticks per thread ascent
    private static final float SEAM_ALPHA = 0.22f;
    private static final double SEAM_DRIFT = 0.012; // radians per tick
    private static final float GRIT_FALL = 0.0016f; // dust particle fall
    private static final float GRIT_DRAG = 0.94f;

    private final int stillEnd;
    private final int climbEnd;
    private final int eraseEnd;

    /** per-strand launch longitudes, threads leave from rotated tips */
    private final double[] lon = new double[THREADS];
    private final int[] threadBorn = new int[THREADS];
    /** strand root y per strand, ground height once rooted */
    private final double[] threadY = new double[THREADS];

    /** erase order per cell: random sequence, and each cell's slot in it */
    private final int[] order = new int[CELLS];
    private final int[] slot = new int[CELLS];

    /** dust per ring arc */
    private final float[] grit = new float[MERIDIANS];
    /** ground y per ring arc, sampled on the first tick */
    private final double[] ringY = new double[MERIDIANS];
    private boolean rooted;

    /** erase flash, decays each tick; brightens the seam */
    private float lastFlare;
    /** cached geometry at the current pose */
    private double shellRx; // lattice shape, set in {@link #measure}
    private double shellRy;
    private double ringR;
    private double reachNow;
    private Vec3 hub = Vec3.ZERO;
    private Vec3 core = Vec3.ZERO;

    CamouflageFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        stillEnd = beat(STILL_N);
        // Keeps the climb beat at least 6 ticks long even when a short duration squeezes the
        // nominal boundaries together.
        climbEnd = Math.max(stillEnd + 6, beat(CLIMB_N));
        // Erase lasts at least 8 ticks past the climb but must end 4 ticks before the duration, so
        // the seam sparks in eraseAct still get ticks; with very short durations the cap wins and
        // the erase can shrink below 8.
        eraseEnd = Math.min(duration - 4, Math.max(climbEnd + 8, beat(ERASE_N)));

        int spread = Math.max(1, climbEnd - stillEnd);
        for (int i = 0; i < THREADS; i++) {
            // Evenly spaced longitudes (24 threads, 15 degrees apart) nudged by up to +/-0.07 rad
            // so the ring doesn't look machine-regular.
            lon[i] = i * (Math.PI * 2D / THREADS) + (rnd.nextDouble() - 0.5) * 0.14;
            // Staggers births across the climb beat: with stillEnd 10 and climbEnd 24, spread 14
            // gives thread 12 a birth at 10 + round(12 * 14 / 24) = 17.
            threadBorn[i] = stillEnd + Math.round(i * spread / (float) THREADS);
            // NaN marks a root not yet grounded; threadRoot falls back to hub height until
            // takeRoot fills it.
            threadY[i] = Double.NaN;
        }
        for (int i = 0; i < CELLS; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle; j may equal i, which keeps the permutation uniform.
        for (int i = CELLS - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Inverse permutation, so cellAlpha can look up a cell's erase slot without scanning
        // order.
        for (int i = 0; i < CELLS; i++) {
            slot[order[i]] = i;
        }
        for (int i = 0; i < MERIDIANS; i++) {
            ringY[i] = Double.NaN;
        }
        measure();
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration, never below 1. With duration 96, beat(24) =
        // round(24 * 96 / 48) = 48.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(1, k);
    }

    /** soft ramp: eased out of 0, zero slope into 1 */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Recompute lattice, ring, hub and core from the current pose. */
    private void measure() {
        net.minecraft.world.phys.AABB posed = posedUserBox();
        net.minecraft.world.phys.AABB b = posed != null ? posed : body();
        /** half the larger horizontal extent, opened by SHELL_CLEAR so the shell sits outside the box */
        double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // Reach is the largest box extent, so bows, widths and puff sizes scale with the posed
        // body, not with the scale field.
        reachNow = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        shellRx = half * SHELL_CLEAR;
        shellRy = b.getYsize() * 0.5 * SHELL_CLEAR;
        ringR = half * RING_CLEAR;
        hub = casterGround();
        // Center height is taken from minY plus half the height, which puts the shell's equator at
        // mid-body.
        core = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.5, b.getCenter().z);
    }

    /**
     * Point on the wrap surface, just outside the body: u = 0 is the feet
     * ring, u = 1 the head pole, meridian angle a (radians around core).
     */
    private Vec3 shell(double u, double a) {
        // Maps u in 0..1 to latitude -pi/2..pi/2, so u = 0 and u = 1 collapse to single points
        // below and above core.
        double lat = (u - 0.5) * Math.PI;
        double r = shellRx * Math.cos(lat);
        double y = shellRy * Math.sin(lat);
        return new Vec3(core.x + Math.cos(a) * r, core.y + y, core.z + Math.sin(a) * r);
    }

    /** thread root on the ground ring, fixed to the ground once {@link #takeRoot} ran */
    private Vec3 threadRoot(int i) {
        double x = hub.x + Math.cos(lon[i]) * ringR;
        double z = hub.z + Math.sin(lon[i]) * ringR;
        double y = Double.isNaN(threadY[i]) ? hub.y : threadY[i];
        return new Vec3(x, y, z);
    }

    /** ascent progress for a strand at a given runtime tick */
    private float climb(int i, float t) {
        // Zero until the birth tick, then eases to 1 over THREAD_RISE ticks; 3.5 ticks after birth
        // it is 0.5.
        return ease((t - threadBorn[i]) / THREAD_RISE);
    }

    /** where the strand is heading: the upper shell */
    private Vec3 threadHead(int i) {
        // 0.82 stops the strand short of the head pole, on the upper shell.
        return shell(0.82, lon[i]);
    }

    /** the point at fraction {@code f} along the strand */
    private Vec3 strand(int i, double f) {
        Vec3 a = threadRoot(i);
        Vec3 b = threadHead(i);
        /** one outward bow, peaks mid-way, flat at both ends */
        double bow = Math.sin(Math.PI * f) * reachNow * THREAD_BOW;
        return a.lerp(b, f).add(Math.cos(lon[i]) * bow, 0, Math.sin(lon[i]) * bow);
    }

    /** how many erase slots are done at a given tick */
    private float erasedCount(float t) {
        if (t <= climbEnd) {
            return 0;
        }
        // Linear sweep from 0 at climbEnd to CELLS at eraseEnd, held at CELLS afterwards.
        return CELLS * clamp01((t - climbEnd) / Math.max(1, eraseEnd - climbEnd));
    }

    /** erase frontier speed in slots/tick */
    private float cellRate() {
        return CELLS / (float) Math.max(1, eraseEnd - climbEnd);
    }

    /** flash/vanish alpha of lattice cell {@code cell} */
    private float cellAlpha(int cell, float t) {
        // Fractional progress past this cell's slot; a cell starts fading the moment the frontier
        // reaches it.
        float gone = erasedCount(t) - slot[cell];
        if (gone <= 0) {
            return 1;
        }
        // Fade span covers CELL_FLARE slots' worth of time: with 96 cells over 16 ticks the rate
        // is 6 slots per tick, so flare 18 means each cell takes 3 ticks to vanish.
        float flare = CELL_FLARE * cellRate();
        if (gone >= flare) {
            return 0;
        }
        return 1 - gone / flare;
    }

    @Override
    protected void onTick() {
        // Re-measured every tick because pose changes (crouching, swimming) reshape the shell and
        // ring.
        measure();
        // 0.85 decay per tick; a flash drops under 0.2 in about ten ticks without new stamps.
        lastFlare *= 0.85f;
        /** gather the user until the erase ends, weaker once erasing starts */
        if (age <= eraseEnd) {
            gatherSelf(age <= climbEnd ? 0.85f : 0.55f);
        }

        // Ring heights are sampled once on the first tick and then kept, even if the user moves.
        if (age == 1) {
            sampleRing();
            sound(hub, SoundEvents.SAND_STEP, 0.34f, 0.65f);
            sound(hub, SoundEvents.MOSS_BREAK, 0.28f, 0.7f);
        }

        if (age <= stillEnd) {
            still();
            return;
        }
        // Runs once on the first tick after the still beat, before any thread is born, so roots
        // grab the ground under the current ring position.
        if (!rooted) {
            takeRoot();
        }
        if (age <= climbEnd) {
            climbAct();
            return;
        }
        eraseAct();
    }

    /** Sample the ground height under each arc of the ring. */
    private void sampleRing() {
        double step = Math.PI * 2 / MERIDIANS;
        for (int i = 0; i < MERIDIANS; i++) {
            Vec3 at = MoveFxDraw.onFlatRing(hub, (float) ringR, step * i + step * 0.5);
            ringY[i] = surfaceUnder(at.x, at.z, hub.y);
        }
    }

    /** ring-arc ground height sampled by sampleRing (hub until then) */
    private double arcY(int i) {
        return Double.isNaN(ringY[i]) ? hub.y : ringY[i];
    }

    /** ring-arc index under a thread's launch longitude */
    private int arcOf(int i) {
        // Floor then double modulo keeps the index in 0..15 even when jitter makes lon slightly
        // negative for thread 0.
        int a = (int) Math.floor(lon[i] / (Math.PI * 2) * MERIDIANS);
        return ((a % MERIDIANS) + MERIDIANS) % MERIDIANS;
    }

    // ---- beats ---------------------------------------------------------

    /** Ring fades in; dust drifts on the ground. */
    private void still() {
        if (age % 3 == 0) {
            sound(hub, SoundEvents.ROOTED_DIRT_BREAK, 0.20f, 0.6f + rnd.nextFloat() * 0.25f);
        }
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = MoveFxDraw.onFlatRing(hub, (float) ringR, a);
        puff(new Vec3(at.x, surfaceUnder(at.x, at.z, hub.y) + 0.04, at.z), new Vec3(0, 0.014, 0).add(jitter(0.008)),
                20 + rnd.nextInt(10), (float) (reachNow * 0.10), 0.014f, DUST, 0.24f, GRIT_FALL, GRIT_DRAG);
    }

    /** Latch the threads to the ground. */
    private void takeRoot() {
        rooted = true;
        for (int i = 0; i < THREADS; i++) {
            Vec3 at = threadRoot(i);
            threadY[i] = surfaceUnder(at.x, at.z, hub.y);
        }
    }

    /** Threads ascend to the shell; motes run over the body. */
    private void climbAct() {
        for (int i = 0; i < THREADS; i++) {
            if (age == threadBorn[i]) {
                Vec3 at = threadRoot(i);
                sound(at, SoundEvents.GRASS_BREAK, 0.16f, 0.9f + rnd.nextFloat() * 0.4f);
                int arc = arcOf(i);
                // Dust stacks per arc but is capped at 1 so the ring brightness formula stays in
                // range.
                grit[arc] = Math.min(1, grit[arc] + 0.55f);
                puff(at.add(0, reachNow * 0.03, 0), new Vec3(0, 0.03, 0).add(jitter(0.012)), 18 + rnd.nextInt(10),
                        (float) (reachNow * 0.09), 0.016f, DUST, 0.26f, GRIT_FALL, GRIT_DRAG);
            }
        }

        /** sparks run up the grown part of a strand toward its head */
        for (int k = 0; k < 2; k++) {
            int i = rnd.nextInt(THREADS);
            float c = climb(i, age);
            // Skips strands that have barely started, so sparks don't pile up at the root.
            if (c <= 0.05f) {
                continue;
            }
            Vec3 at = strand(i, rnd.nextDouble() * c);
            mote(at, threadHead(i).subtract(at).normalize().scale(0.05 + rnd.nextDouble() * 0.04), 12 + rnd.nextInt(6),
                    0.032f * scale, BONE, PALE, -0.001f, 0.96f);
        }

        /** motes on the body */
        if (age % 4 == 0) {
            Vec3 on = onCasterBody();
            mote(on, jitter(0.01), 14 + rnd.nextInt(8), 0.03f * scale, PALE, BONE, 0f, 0.97f);
            sound(on, SoundEvents.SAND_PLACE, 0.14f, 1.05f + rnd.nextFloat() * 0.35f);
        }
    }

    /** Cells flash out in shuffled order; closing sounds at the end. */
    private void eraseAct() {
        if (age == climbEnd + 1) {
            sound(core, SoundEvents.AMETHYST_BLOCK_PLACE, 0.34f, 1.35f);
            sound(core, SoundEvents.WOOL_PLACE, 0.30f, 0.95f);
        }

        // Compares whole-slot counts against the previous tick so each slot's burst plays exactly
        // once.
        int done = (int) erasedCount(age);
        int prev = (int) erasedCount(age - 1);
        if (done > prev) {
            lastFlare = 1f;
            if (age % 2 == 0) {
                sound(core, SoundEvents.WOOL_HIT, 0.14f, 1.25f + rnd.nextFloat() * 0.45f);
            }
            // s < CELLS guards order[] once the count reaches CELLS at the end.
            for (int s = prev; s < done && s < CELLS; s++) {
                int cell = order[s];
                Vec3 at = cellCenter(cell);
                mote(at, jitter(0.02), 10 + rnd.nextInt(6), 0.03f * scale, FLASH, PALE, 0f, 0.95f);
            }
        }

        if (age == eraseEnd) {
            /** closing tones */
            sound(core, SoundEvents.BEACON_DEACTIVATE, 0.34f, 1.6f);
            sound(hub, SoundEvents.SAND_FALL, 0.26f, 0.8f);
        }

        /** seam sparks once erasing has finished */
        if (age > eraseEnd && age % 6 == 0) {
            double a = seamLon(age);
            Vec3 at = shell(0.35 + rnd.nextDouble() * 0.4, a);
            mote(at, jitter(0.008), 14 + rnd.nextInt(8), 0.024f * scale, BONE, TAN, 0.001f, 0.96f);
        }
    }

    /** longitude of the seam at a given tick */
    private double seamLon(float t) {
        return t * SEAM_DRIFT;
    }

    /** center of lattice {@code cell} on the shell */
    private Vec3 cellCenter(int cell) {
        int band = cell / MERIDIANS;
        int mer = cell % MERIDIANS;
        double u = (band + 0.5) / (double) BANDS;
        double a = Math.PI * 2 / MERIDIANS * (mer + 0.5);
        return shell(u, a);
    }

    // ---- rendering -----------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawFloorRing(buffer, cam, t);
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawLattice(buffer, cam, camLeft, camUp, t);
        drawSeam(buffer, cam, camLeft, camUp, t);
    }

    /** Ground ring, each arc brightened by its dust. */
    private void drawFloorRing(VertexConsumer buffer, Vec3 cam, float t) {
        // Fades in over the still beat; Math.max guards a zero stillEnd.
        float in = ease(t / Math.max(1, stillEnd));
        float alpha = 0.40f * in * fade;
        if (alpha <= 0.02f) {
            return;
        }
        double step = Math.PI * 2 / MERIDIANS;
        for (int i = 0; i < MERIDIANS; i++) {
            double a0 = step * i;
            float lit = alpha * (0.55f + 0.45f * grit[i]);
            FxGeometry.ringArc(buffer, cam, hub.x, arcY(i) + 0.04, hub.z, (float) ringR, (float) (ringR * 0.18), a0, a0 + step, BONE,
                    lit, 2);
        }
    }

    /** Threads: a ribbon from the rooted tip to the rising head. */
    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < THREADS; i++) {
            float c = climb(i, t);
            if (c <= 0.02f) {
                continue;
            }
            // Threads fade out over 8 ticks after the climb.
            float out = t <= climbEnd ? 1f : 1f - clamp01((t - climbEnd) / 8f);
            float alpha = 0.65f * c * out * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3[] path = new Vec3[THREAD_POINTS];
            for (int k = 0; k < THREAD_POINTS; k++) {
                // Samples only the grown part, 0..c, so the ribbon's tip rises with the climb.
                path[k] = strand(i, c * k / (double) (THREAD_POINTS - 1));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, (float) (reachNow * 0.035), (float) (reachNow * 0.012), TAN,
                    PALE, alpha, alpha * 0.7f);
        }
    }

    /**
     * The lattice: bands appear from the feet up, tinted shadow to pale;
     * each cell flashes white on its erase stamp and then fades out.
     */
    private void drawLattice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= stillEnd) {
            return;
        }
        // Lattice wrap goes 0 to 1 over the climb beat.
        float wrap = clamp01((t - stillEnd) / Math.max(1, climbEnd - stillEnd));
        float base = 0.55f * fade;
        if (base <= 0.02f) {
            return;
        }

        /** band rings on the shell, 7 feet-to-head rings */
        Vec3[][] p = new Vec3[BANDS + 1][MERIDIANS];
        for (int band = 0; band <= BANDS; band++) {
            double u = band / (double) BANDS;
            for (int m = 0; m < MERIDIANS; m++) {
                p[band][m] = shell(u, Math.PI * 2 / MERIDIANS * m);
            }
        }

        for (int band = 0; band < BANDS; band++) {
            /** wrap climbs the column; each belt appears as it's reached */
            float reached = clamp01(wrap * (BANDS + 1) - band);
            if (reached <= 0.02f) {
                continue;
            }
            for (int m = 0; m < MERIDIANS; m++) {
                int cell = band * MERIDIANS + m;
                float lit = cellAlpha(cell, t);
                if (lit <= 0.02f) {
                    continue; /** erased cell: the body shows through */
                }
                // Wraps the last meridian to the first to close each ring.
                int n = (m + 1) % MERIDIANS;
                Vec3 p00 = p[band][m];
                Vec3 p01 = p[band][n];
                Vec3 p11 = p[band + 1][n];
                Vec3 p10 = p[band + 1][m];

                /** belt tint shadow to pale; stamp cells go full flash */
                boolean going = lit < 0.999f;
                int face = going ? FLASH : FxGeometry.lerpColor(TAN, PALE, band / (float) BANDS);
                // 1.8 gain holds the flash bright for the first part of the fade before it drops
                // off.
                float a = base * reached * (going ? Math.min(1f, lit * 1.8f) : 1f);
                FxGeometry.quadShaded(buffer, cam, p00.x, p00.y, p00.z, face, a * 0.45f, p01.x, p01.y, p01.z, face, a * 0.45f,
                        p11.x, p11.y, p11.z, face, a * 0.3f, p10.x, p10.y, p10.z, face, a * 0.3f);

                int rail = going ? FLASH : BONE;
                FxGeometry.segment(buffer, cam, camLeft, camUp, p00, p01, (float) (reachNow * 0.012), rail, a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p00, p10, (float) (reachNow * 0.010), rail, a * 0.75f);
            }
        }
    }

    /** the seam: a bright line along one slowly drifting meridian */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= climbEnd) {
            return;
        }
        // The seam strengthens across the erase and stays full after it; each erase stamp adds up
        // to 30 percent more through lastFlare.
        float in = clamp01((t - climbEnd) / Math.max(1, eraseEnd - climbEnd));
        float alpha = SEAM_ALPHA * in * fade * (0.7f + 0.3f * lastFlare);
        if (alpha <= 0.02f) {
            return;
        }
        double a = seamLon(t);
        // 0.06..0.94 keeps the seam off the poles, where meridians converge.
        Vec3 prev = shell(0.06, a);
        for (int k = 1; k <= 12; k++) {
            Vec3 next = shell(0.06 + 0.88 * k / 12.0, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (reachNow * 0.014), PALE, alpha);
            prev = next;
        }
    }

    /** Dark dust band under each ring arc, scaled by its dust. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark dust shows only after the threads root, since grit is only raised once climbing
        // begins.
        if (!rooted) {
            return;
        }
        double step = Math.PI * 2 / MERIDIANS;
        for (int i = 0; i < MERIDIANS; i++) {
            if (grit[i] <= 0.03f) {
                continue;
            }
            FxGeometry.ringArc(fog, cam, hub.x, arcY(i) + 0.02, hub.z, (float) ringR, (float) (ringR * (0.22 + 0.14 * grit[i])), step * i,
                    step * (i + 1), DUST, 0.45f * grit[i] * fade, 2);
        }
    }
}
