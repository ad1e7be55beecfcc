package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Silk Trap. A sheet of silk unrolls down from a rail in front of the caster. A mass blows in along the reach line
 * and is caught in a pocket pulled into the sheet, then strands tighten one by one from the pocket out to fanned
 * anchors before the sheet settles.
 */
final class SilkTrapFx extends AbstractSelfFx {

    // Palette.
    private static final int SILK = 0xFFF2F6FA;        // pearl silk, near-white
    private static final int SILK_DIM = 0xFFC3CCD6;    // shadow on the silk
    private static final int SHEEN = 0xFFAFD8FF;       // tracer along the threads
    private static final int THREAD = 0xFF9AA3AD;     // strained strand
    private static final int WHITE = 0xFFFFFFFF;

    // Timeline, as fractions of the duration.
    private static final float HANG_AT = 0.35f;        // silk has dropped
    private static final float CATCH_AT = 0.65f;       // the pocket catches the mass
    private static final float SETTLE_AT = 0.83f;      // the sheet settles

    // The mesh: COLS along the rail, ROWS down the hang.
    private static final int COLS = 9;
    private static final int ROWS = 6;
    private static final double RAIL_SAG = 0.22;            // sag of the rail at mid-rail
    private static final double SHEET_SAG = 0.30;           // extra sag of the middle toward the hem
    private static final double BILLOW = 0.18;              // slow billow of the middle, in and out
    private static final double SWAY = 0.085;
    private static final double HEM_WOBBLE = 0.0425;
    private static final double BOTTOM_CLEAR = 0.12;
    private static final double STANDOFF = 1.05;            // the hang stands off the silhouette

    // Warp threads down the columns.
    private static final float WARP_R = 0.018f;
    private static final int WARP_SIDES = 4;

    // Throw: lines from the mouth to the rail.
    private static final int THROW_LINES = 5;
    private static final float THROW_TICKS = 6f;
    private static final int THROW_PTS = 6;

    // The catch: a pocket pulled into the sheet around one node.
    private static final int HIT_COL = 5;                            // across the rail: one column off centre
    private static final int HIT_ROW = ROWS / 2;                     // halfway down the hang
    private static final double POCKET_SIGMA_U = 0.34;               // across the rail, fraction of width
    private static final double POCKET_SIGMA_V = 0.42;               // down the hang, fraction of the hang
    private static final double POCKET_CLEAR = 0.30;
    private static final float CATCH_TICKS = 4f;                     // the pocket draws in
    private static final float POCKET_REST = 0.55f;                  // share of the pocket depth kept after settling
    private static final float RELAX_TICKS = 8f;                     // the pocket relaxes to its rest depth
    private static final float BLOW_IN = 5f;                         // the mass blows in along the reach line
    private static final float MASS_R = 0.28f;                       // radius of the arriving mass

    // Cling: strands from the pocket out to fanned anchors, tightening one after another.
    private static final int CLING = 5;
    private static final float CLING_TICKS = 3f;
    private static final int CLING_STEP = 1;
    private static final int CLING_PTS = 7;
    private static final int CLING_FADE_PTS = 3;
    private static final double CLING_SLACK = 0.55;        // sag of a strand before it tightens
    private static final double REACH = 3.2;        // how far ahead the mass starts
    private static final double SHEEN_LIFT = 0.035;        // sheen rides just above the faces so depth fights can't eat it
    private static final double RAIL_LIFT = 0.04;

    private final Vec3 forward;
    private final int hangEnd, catchTick, settleTick;
    private final float[] drift = new float[COLS];          // per-column sway phase
    private float width;                                    // across the rail
    private float drop;                                     // rail to hem

    private float catchFlash;                               // spikes at the catch, bleeds out in ticks
    private int clingSounded;
    private Vec3[][] gridCache;                             // mesh at the current frame: [col][row]
    private float gridAt = Float.NaN;

    SilkTrapFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // Each beat is clamped after the previous one so the sequence keeps its order near the duration floor.
        this.hangEnd = beat(Math.round(duration * HANG_AT), 6, duration - 16);
        this.catchTick = beat(Math.round(duration * CATCH_AT), hangEnd + 4, duration - 12);
        this.settleTick = beat(Math.round(duration * SETTLE_AT), catchTick + 4, duration - 4);
        // One random phase per column, drawn once, so each column sways and billows on its own
        // rhythm for the whole effect.
        for (int i = 0; i < COLS; i++) drift[i] = (float) (this.rnd.nextDouble() * Math.PI * 2);
        measure();
    }

    /** Clamps a beat into what is left after the earlier beats - scale well under 1 shrinks the whole sequence, never inverts it. */
    private static int beat(int want, int from, int by) {
        // Clamps want into [from, by]; when by falls below from, from wins. With duration 20:
        // hangEnd = beat(7, 6, 4) = 6, catchTick = beat(13, 10, 8) = 10, settleTick = beat(17, 14,
        // 16) = 16.
        return Math.max(from, Math.min(want, Math.max(from, by)));
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A yaw-derived vector is unit length already; the guard keeps a fixed +X facing if it
        // ever comes out degenerate.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 right() {
        // Forward rotated a quarter turn in the horizontal plane; y is zero, so the rail stays
        // level whatever the caster's pitch.
        return new Vec3(forward.z, 0, -forward.x); // perpendicular, alongside the rail
    }

    private void measure() {
        // Floors keep the sheet readable on small bodies: width never under 1.7 and the hang never
        // under 1.3 blocks.
        this.width = (float) Math.max(1.7, size() * 1.7);
        this.drop = (float) Math.max(1.3, height() * 1.00);
    }

    /** Where the sheet hangs - past the body's widest horizontal axis, so the bulk wears it instead of meeting it. */
    private double standoff() {
        return Math.max(body().getXsize(), body().getZsize()) * 0.5 + STANDOFF;
    }

    private double railY() {
        // The rail is lifted by every downward term the mesh can subtract, so the hem of a fully
        // unrolled middle column ends near feet().y + BOTTOM_CLEAR.
        return feet().y + BOTTOM_CLEAR + HEM_WOBBLE + drop + RAIL_SAG + SHEET_SAG;
    }

    private double acrossAt(int col) {
        // Column 0 sits at -width/2 and column COLS-1 at +width/2; with width 1.7 the columns step
        // 0.2125 apart.
        return (col / (double) (COLS - 1) - 0.5) * width;
    }

    private double downAt(int row) {
        return row / (double) (ROWS - 1); // 0..1 from rail to hem
    }

    /** Sheet unroll, 0..1: the silk runs DOWN off the rail, lengthening the free hang. */
    private float unroll(float t) {
        // Smoothstep over 0..hangEnd; the max(1, ...) divisor keeps a zero hangEnd from dividing
        // by zero.
        float k = Math.min(1f, Math.max(0f, t) / Math.max(1, hangEnd));
        return k * k * (3 - 2 * k);
    }

    /** How far the pocket is pulled in toward the caster. Zero before the catch. */
    private double pocketDepth(float t) {
        // Before the catch the sheet carries no pocket at all, so pull() has no effect until
        // catchTick.
        if (t <= catchTick) return 0;
        // Always 0.75; pocket depth is fixed and does not scale with body size.
        double max = Math.max(0.15, 0.75);
        float k = Math.min(1, (t - catchTick) / CATCH_TICKS);
        double deep = max * (k * k * (3 - 2 * k));
        if (t <= settleTick) return deep;
        // The pocket relaxes toward its rest depth once the catch is over.
        float s = Math.min(1, (t - settleTick) / RELAX_TICKS);
        // At full relax the depth is deep * POCKET_REST: 0.75 * 0.55 = 0.4125 blocks stays pulled
        // in.
        return deep * (1.0 - (1f - POCKET_REST) * (double) (s * s * (3 - 2 * s)));
    }

    /** 0..1 influence of the catch at node (i, j): a gaussian around the hit node; the pocket hangs on it. */
    private double pull(int i, int j) {
        // Distance is measured as a fraction of width, so the pocket spreads over the same share
        // of columns at any size; max(0.5, ...) guards the divide.
        double du = (acrossAt(i) - acrossAt(HIT_COL)) / Math.max(0.5, width);
        double dv = downAt(j) - downAt(HIT_ROW);
        // Equals 1 at the hit node and falls off as a gaussian; the node one column over gets
        // exp(-(0.125/0.34)^2), about 0.87.
        return Math.exp(-(du * du / (POCKET_SIGMA_U * POCKET_SIGMA_U) + dv * dv / (POCKET_SIGMA_V * POCKET_SIGMA_V)));
    }

    /** Position of cloth node (i, j) at age t. */
    private Vec3 mesh(int i, int j, float t) {
        // Corners have bow 0, so every bow-weighted term (rail sag, sheet sag, billow) leaves the
        // corners fixed.
        double bow = Math.sin(Math.PI * i / (COLS - 1));   // 0 at the corners, 1 at mid-rail
        double v = downAt(j);
        double hang = drop * unroll(t);
        // At the hem of the middle column (bow 1, v 1) the drop below railY is RAIL_SAG + drop +
        // SHEET_SAG.
        double y = railY() - RAIL_SAG * bow - v * hang - SHEET_SAG * bow * v; // the middle sags lower than the corners

        // The hem wobbles on its own.
        if (j == ROWS - 1) {
            y += HEM_WOBBLE * Math.sin(t * 0.06 + drift[i]);
        }

        // Sway weight runs from 0.3 at the rail to 1.0 at the hem, so the free edge moves most.
        double across = acrossAt(i) + SWAY * Math.sin(t * 0.09 + drift[i] + j * 0.25) * (0.3 + 0.7 * v);
        double depth = standoff()
                + BILLOW * bow * Math.sin(Math.PI * v) * Math.sin(t * 0.05 + drift[i] * 0.2) // slow billow, middle only
                + 0.0595 * Math.sin(t * 0.07 + drift[i] * 1.3 - j * 0.3) * (0.3 + 0.7 * v)
                - pocketDepth(t) * pull(i, j); // the catch gathers only the pocket: the frame stays planted

        Vec3 base = feet().add(forward.scale(depth)).add(right().scale(across));
        // Clamp keeps every node at least 0.12 above the feet so the hem never sinks into the
        // ground.
        return new Vec3(base.x, Math.max(feet().y + 0.12, y), base.z);
    }

    /** The node the catch centres on. */
    private Vec3 pocketPoint(float t) {
        return mesh(HIT_COL, HIT_ROW, t);
    }

    /** The mesh this frame, cached per t - both render passes read it. */
    private Vec3[][] grid(float t) {
        // Exact float match on t; both render passes ask for the same t in one frame, so the mesh
        // is built once per frame.
        if (gridCache != null && gridAt == t) return gridCache;
        Vec3[][] g = new Vec3[COLS][ROWS];
        for (int i = 0; i < COLS; i++) for (int j = 0; j < ROWS; j++) g[i][j] = mesh(i, j, t);
        gridCache = g;
        gridAt = t;
        return g;
    }

    /** Where the arriving mass starts, ahead of the caster. */
    private Vec3 reachPoint() {
        // The start point moves further out as the sheet gets wider, at 58% of the body height.
        return feet().add(forward.scale(REACH + width * 0.4)).add(0, height() * 0.58, 0);
    }

    /** The strand anchor: outward from the pocket, fanned, alternately lifted and dropped. */
    private Vec3 strandEnd(int k, float t) {
        // Floor of 0.8 keeps anchors spread apart for small bodies.
        double s = Math.max(0.8, size());
        return pocketPoint(t)
                .add(forward.scale((2.2 + k * 0.25) * s))
                .add(right().scale((k - (CLING - 1) * 0.5) * 0.45 * s))
                .add(0, (k % 2 == 0 ? 0.35 : -0.25) * s, 0);
    }

    /** k-th strand's tensioning, 0..1, staggered so the frame locks left to right. */
    private float taut(int k, float t) {
        // Strand k starts tightening CLING_STEP ticks after strand k-1, once the pocket has
        // finished drawing in.
        float k0 = (t - catchTick - CATCH_TICKS - k * CLING_STEP) / CLING_TICKS;
        if (k0 <= 0) return 0;
        if (k0 >= 1) return 1;
        return k0 * k0 * (3 - 2 * k0);
    }

    // -------------------------------------------------------------- sound + particles + shake (tick time)

    @Override
    protected void onTick() {
        // Decays every tick from 1 at the catch; after about 27 ticks it falls below the 0.03
        // cutoff and the ring stops drawing.
        catchFlash *= 0.88f;

        if (age == 1) cast();

        if (age < hangEnd) gatherSelf(0.6f);
        if (age == hangEnd) hang();
        // The hanging sheet breathes now and then before the catch.
        if (age > hangEnd && age < catchTick) {
            braceSelf(0.55f);
            if ((age - hangEnd) % 6 == 0) breathe();
        }
        if (age == catchTick) caught();
        if (age > catchTick) braceSelf(0.4f);
        if (age > catchTick + CATCH_TICKS && clingSounded < CLING) {
            // Each thrum fires on the tick its strand reaches full tension: rounded catchTick +
            // CATCH_TICKS + CLING_TICKS, plus one CLING_STEP per strand already sounded.
            if (age == Math.round(catchTick + CATCH_TICKS + CLING_TICKS) + clingSounded * CLING_STEP) thrum();
        }
        if (age == settleTick) settle();
    }

    private void cast() {
        thrustSelf(0f);
        channelSelf(duration);
        Vec3 m = mouth();
        sound(m, SoundEvents.WOOL_PLACE, 0.55f, 1.30f);
        sound(m, SoundEvents.PLAYER_ATTACK_SWEEP, 0.30f, 1.8f);
        sound(m, SoundEvents.WOOL_FALL, 0.35f, 0.95f);
    }

    private void hang() {
        // The rail's middle node, so the sound comes from the centre of the hang.
        Vec3 c = mesh(COLS / 2, 0, age);
        sound(c, SoundEvents.WOOL_BREAK, 0.30f, 1.55f);
        sound(c, SoundEvents.SNOW_BREAK, 0.22f, 1.7f);
        for (int i = 0; i < 5; i++) {
            Vec3 at = mesh(rnd.nextInt(COLS), ROWS - 1, age);
            mote(at, jitter(0.02), 14 + rnd.nextInt(6), 0.035f, SHEEN, SILK, 0.002f, 0.95f);
        }
    }

    /** A quiet rustle from a random node below the rail. */
    private void breathe() {
        // Row 0 is the rail; the random row is drawn from 1..ROWS-1 so rustles come from the
        // hanging silk only.
        Vec3 at = mesh(rnd.nextInt(COLS), 1 + rnd.nextInt(ROWS - 1), age);
        sound(at, SoundEvents.WOOL_FALL, 0.11f, 1.45f + rnd.nextFloat() * 0.35f);
        mote(at, jitter(0.012), 14, 0.03f, SHEEN, SILK, -0.001f, 0.96f);
    }

    private void caught() {
        catchFlash = 1f;
        Vec3 at = pocketPoint(age); // the mass is at the pocket
        sound(at, SoundEvents.WOOL_HIT, 0.80f, 0.70f);
        sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.45f, 0.90f);
        sound(at, SoundEvents.SLIME_BLOCK_FALL, 0.35f, 0.80f);
        traumaNear(0.09f, 16.0);
        // Silk motes burst back out of the pocket.
        for (int i = 0; i < 8; i++) {
            mote(at.add(jitter(0.16)), forward.scale(-0.02 - rnd.nextDouble() * 0.03).add(jitter(0.02)),
                    14 + rnd.nextInt(8), 0.04f, WHITE, SHEEN, 0.003f, 0.94f);
        }
    }

    private void thrum() {
        // Clamped to the last strand so strandEnd never gets an index past CLING - 1.
        int k = Math.min(CLING - 1, clingSounded);
        Vec3 at = pocketPoint(age).lerp(strandEnd(k, age), 0.5);
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.26f, 1.30f + clingSounded * 0.12f);
        sound(at, SoundEvents.WOOL_BREAK, 0.18f, 1.10f);
        clingSounded++;
    }

    private void settle() {
        // The sheet settles at the hem.
        Vec3 c = mesh(COLS / 2, ROWS - 1, age);
        sound(c, SoundEvents.WOOL_FALL, 0.28f, 0.9f);
        sound(c, SoundEvents.CANDLE_EXTINGUISH, 0.18f, 1.5f);
    }

    // -------------------------------------------------------------- visuals (render time)

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing to draw for a zero-width sheet; measure() floors width at 1.7, so this holds
        // only if width is changed elsewhere.
        if (width <= 0) return;
        float a = fade;

        // Throw lines are drawn past hangEnd only briefly; throwLines itself fades them out by 2 *
        // THROW_TICKS.
        if (t < hangEnd + 2) throwLines(buffer, cam, camLeft, camUp, t, a);
        sheen(buffer, cam, camLeft, camUp, t, a);
        // The mass shows from BLOW_IN ticks before the catch until the pocket has fully drawn in.
        if (t >= catchTick - BLOW_IN && t < catchTick + CATCH_TICKS) blow(buffer, cam, camLeft, camUp, t, a);
        if (t > catchTick) clingThreads(buffer, cam, camLeft, camUp, t, a);
    }

    // --- throw: lines arc from the mouth to the rail, then fade ---------------------------------

    private void throwLines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        float k = Math.min(1, t / THROW_TICKS);
        // The lines reach the rail by THROW_TICKS and then fade linearly over the same span.
        float alpha = Math.max(0, 1 - Math.max(0, t - THROW_TICKS) / THROW_TICKS);
        if (alpha <= 0.02f) return;
        Vec3 m = mouth();
        for (int i = 0; i < THROW_LINES; i++) {
            // Spreads the lines over the rail: with 5 lines and 9 columns they land on columns 0,
            // 2, 4, 6, 8.
            int col = Math.round(i * (COLS - 1) / (float) (THROW_LINES - 1));
            Vec3 end = mesh(col, 0, t);
            Vec3[] pts = new Vec3[THROW_PTS];
            for (int s = 0; s < THROW_PTS; s++) {
                double f = s / (double) (THROW_PTS - 1) * k;
                Vec3 p = m.lerp(end, f);
                // A hump of up to 0.22 blocks at the middle of the visible part of the arc.
                pts[s] = p.add(0, Math.sin(Math.PI * f) * 0.22, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.035f, 0.055f, SHEEN, SILK, 0.35f * alpha * a,
                    0.70f * alpha * a);
        }
    }

    // --- sheen: the rail, a highlight sweeping across the columns, and the white catch-flash at the pocket ----------

    private void sheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        Vec3[][] g = grid(t);
        Vec3 railLift = forward.scale(RAIL_LIFT);
        Vec3 lift = forward.scale(SHEEN_LIFT);

        // The rail as one polyline along the top row.
        Vec3 prevRail = g[0][0].add(railLift);
        for (int i = 1; i < COLS; i++) {
            Vec3 next = g[i][0].add(railLift);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prevRail, next, 0.05f, SHEEN, 0.55f * a);
            prevRail = next;
        }

        // A highlight sweeps across the columns, lighting each one down the hang.
        double lit = ((t * 0.045) % 1.0) * (COLS - 1);
        for (int i = 0; i < COLS; i++) {
            // Lights columns within 1.8 of the sweep position, brightest on it.
            float near = (float) Math.max(0, 1 - Math.abs(i - lit) / 1.8);
            if (near <= 0.02f) continue;
            float alpha = (0.18f + 0.45f * near + 0.30f * catchFlash) * a;
            Vec3 prev = g[i][0].add(lift);
            for (int j = 1; j < ROWS; j++) {
                Vec3 next = g[i][j].add(lift);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.055f, SHEEN, alpha);
                prev = next;
            }
        }

        if (catchFlash <= 0.03f) return;
        // Catch-flash: a white ring widening at the pocket.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, pocketPoint(t),
                (float) (width * (0.12 + 0.28 * (1 - catchFlash))), 0.05f, WHITE, catchFlash * 0.50f * a, 20);
    }

    // --- blow-in: a mass travels down the reach line into the pocket and sinks into it ---

    private void blow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        Vec3 from = reachPoint();
        Vec3 into = pocketPoint(t);
        float k = (t - (catchTick - BLOW_IN)) / BLOW_IN;
        // Once past the catch, the mass sinks backward along the lane and shrinks to nothing over
        // CATCH_TICKS.
        float sink = Math.max(0, (t - catchTick) / CATCH_TICKS);
        float left = Math.max(0, 1 - sink);
        if (left <= 0.02f) return;
        Vec3 lane = from.subtract(into);
        // Falls back to forward if the start and the pocket coincide, so normalize is never called
        // on a zero vector.
        lane = lane.lengthSqr() < 1.0E-6 ? forward : lane.normalize();
        float r = MASS_R * (float) Math.max(0.9, size() * 0.55) * left;

        // Squared progress makes the mass speed up as it closes in on the pocket.
        Vec3 at = from.lerp(into, Math.min(1.0, k * k)).subtract(lane.scale(r * sink));
        FxGeometry.sphereBand(buffer, cam, at, lane, r, -1.5708f, 1.5708f,
                2, 10, SHEEN, WHITE, 0.55f * left * a, 0.85f * left * a);
    }

    // --- cling: strands from the pocket to their anchors, sagging until they tighten --------

    private void clingThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        Vec3 from = pocketPoint(t);
        // The last CLING_FADE_PTS points of each strand fade out.
        int cut = CLING_PTS - CLING_FADE_PTS;
        for (int k = 0; k < CLING; k++) {
            float tight = taut(k, t);
            if (tight <= 0.01f) continue;
            Vec3 to = strandEnd(k, t);
            // Slack goes to zero as the strand tightens, leaving a straight line at full tension.
            double slack = CLING_SLACK * (1 - tight);
            Vec3[] pts = new Vec3[CLING_PTS];
            for (int s = 0; s < CLING_PTS; s++) {
                double f = s / (double) (CLING_PTS - 1);
                Vec3 p = from.lerp(to, f);
                pts[s] = p.subtract(0, slack * Math.sin(Math.PI * f), 0);
            }
            // Both slices share the point at index cut, so the solid run and the fading tail join
            // without a gap.
            Vec3[] run = new Vec3[cut + 1];
            System.arraycopy(pts, 0, run, 0, run.length);
            Vec3[] off = new Vec3[CLING_PTS - cut];
            System.arraycopy(pts, cut, off, 0, off.length);
            float a0 = (0.30f + 0.45f * tight) * a, a1 = (0.22f + 0.40f * tight) * a;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, run, 0.03f, 0.021f, WHITE, THREAD, a0, a1);
            // The tail fades to zero alpha at the anchor.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, off, 0.021f, 0.014f, THREAD, THREAD, a1, 0);
        }
    }

    // -------------------------------------------------------------- the dark pass (depth fog)

    /**
     * The sheet as a surface: one shaded quad per mesh cell, darker where the pocket pulls in, plus a warp thread
     * down every column.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (width <= 0) return;
        float a = fade;
        Vec3[][] g = grid(t);

        // --- the sheet: one quad per cell, shaded by the pocket ---------------
        for (int i = 0; i < COLS - 1; i++) for (int j = 0; j < ROWS - 1; j++) {
            Vec3 p00 = g[i][j], p10 = g[i + 1][j], p11 = g[i + 1][j + 1], p01 = g[i][j + 1];
            // Cells darken with both the local pull and the current pocket depth, capped at 1.
            float deep = (float) Math.min(1.0, pull(i, j) * pocketDepth(t) * 1.4);
            int color = FxGeometry.lerpColor(SILK, SILK_DIM, deep * 0.8f);
            float alpha = (0.42f + 0.18f * deep) * a;
            FxGeometry.quadShaded(fog, cam,
                    p00.x, p00.y, p00.z, color, alpha,
                    p10.x, p10.y, p10.z, color, alpha,
                    p11.x, p11.y, p11.z, color, alpha * 0.85f,
                    p01.x, p01.y, p01.z, color, alpha * 0.85f);
        }
        // --- warp threads down each column -----------------------------------------
        for (int i = 0; i < COLS; i++) for (int j = 0; j < ROWS - 1; j++) {
            FxGeometry.cylinder(fog, cam, g[i][j], g[i][j + 1], WARP_R, WARP_R, WARP_SIDES, SILK_DIM, THREAD,
                    0.65f * a, 0.65f * a);
        }
    }
}
