package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Conversion self-effect. A lattice of colored cells forms on a shell around the user
 * during the READ; the cells re-separate by kind in three visible SORT passes; a sweep
 * then rewrites every slot to a single new color in the RESOLVE; and the lattice fades
 * out while motes rise from the body in the final MOVE.
 */
final class ConversionFx extends AbstractSelfFx {
    /** Bright grid seam color. */
    private static final int GRID = 0xFFFFFFFF;
    /** Dim grid seam color. */
    private static final int GRID_DIM = 0xFFBFD6E8;
    /** Dark base color the shaded tones blend up from. */
    private static final int CELL_DARK = 0xFF1A2230;
    /** Colors of the six cell kinds. */
    private static final int[] OWN = {0xFFC8543C, 0xFFD8A23C, 0xFF6FA84A, 0xFF3F8FC0, 0xFF8A5FC8, 0xFFB8B0A4};
    /** Candidate colors for the converted kind; one is picked at spawn. */
    private static final int[] TYPE_COLORS = {0xFFE8453C, 0xFF3C8BE8, 0xFF48D25A, 0xFFFFD83C, 0xFF9B5CE8,
            0xFF3CE0D2, 0xFFFF8A3C, 0xFFE87ABF, 0xFF7A6BD8, 0xFFA0A8B4};

    /** Nominal phase marks in ticks (read · sort · resolve · move), scaled to the real
     *  {@code duration} on use. */
    private static final int NOMINAL = 46;
    private static final int READ_END_N = 16;
    private static final int SORT_END_N = 32;
    private static final int RESOLVE_END_N = 42;
    private static final int MOVE_END_N = 46;

    private static final int COLS = 12;          // cells per ring
    private static final int ROWS = 5;           // rings rising up the body
    private static final int CELLS = COLS * ROWS;
    private static final int PASSES = 3;         // the reorder runs in three visible passes
    private static final int SLIDE = 5;          // nominal ticks a cell glides to its slot
    private static final int REWRITE = 4;        // nominal ticks a slot takes to turn to the new color

    private static final int RING_PTS = 17;
    private static final int MERIDIAN_PTS = 6;
    /** Row altitudes as fractions of the body height; each row is twisted in yaw. */
    private static final double ROW_BASE = 0.16, ROW_STEP = 0.17, ROW_TWIST = 0.13;
    private static final double SHELL_SWELL = 1.05;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // Phase marks scaled to the real duration.
    private final int readEnd, sortStart, sortEnd, resolveStart, resolveEnd, moveEnd;
    private final int passSpan;
    /**
     * This field initializer runs after the super constructor has set duration. For example, a
     * 92-tick duration gives round(5*92/46) = 10 ticks of glide. The floor of 2 keeps very short
     * effects from snapping.
     */
    private final int slide = Math.max(2, Math.round(SLIDE * duration / (float) NOMINAL));
    /**
     * This scales the same way as slide, so a 92-tick duration gives 8 ticks per slot rewrite,
     * with a floor of 2.
     */
    private final int rewrite = Math.max(2, Math.round(REWRITE * duration / (float) NOMINAL));

    private final int newColor;                  // color every cell is rewritten to, picked at spawn
    /** Kind of each cell; picked at spawn, sets its color and its sort order. */
    private final int[] cellKey = new int[CELLS];
    /** Tick each cell fades in during the read. */
    private final int[] appearAt = new int[CELLS];
    /**
     * The seated state: the slot of each cell and the cell at each slot. Cells start in
     * slot order; the sort passes REORDER this map into kind-bands.
     */
    private final int[] slotOfCell = new int[CELLS];
    private final int[] cellAtSlot = new int[CELLS];
    /** Per cell: the slot it glides from, and the tick the glide began (-1 = never moved). */
    private final int[] fromSlot = new int[CELLS];
    private final int[] moveAt = new int[CELLS];
    /** Per cell: the shape seed of its boulder. */
    private final long[] cellSeed = new long[CELLS];
    /** Start tick of each sort pass, and whether it has run. */
    private final int[] passAt = new int[PASSES];
    private final boolean[] passDone = new boolean[PASSES];

    private boolean reading, sorting, resolving, committing;
    private float passFlash;                     // flash on each sort pass
    private float commitFlash;                   // flash when the rewrite completes

    ConversionFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each phase edge is clamped so the phases stay ordered and non-overlapping.
        readEnd = Math.max(6, beat(READ_END_N));
        sortStart = readEnd + 1;
        // The sort must last at least long enough for every pass to finish its glide before the
        // resolve begins.
        sortEnd = Math.max(sortStart + PASSES * slide, beat(SORT_END_N));
        resolveStart = sortEnd + 1;
        // The cap leaves at least three ticks after the resolve for the lattice to fade out.
        resolveEnd = Math.min(duration - 3, Math.max(resolveStart + rewrite + 2, beat(RESOLVE_END_N)));
        moveEnd = Math.min(duration, Math.max(resolveEnd + 3, beat(MOVE_END_N)));
        // The sort window is split evenly between the passes, but never shorter than one glide, so
        // one pass's moves end before the next pass starts.
        passSpan = Math.max(slide, (sortEnd - sortStart) / PASSES);

        newColor = TYPE_COLORS[rnd.nextInt(TYPE_COLORS.length)];
        for (int p = 0; p < PASSES; p++) passAt[p] = sortStart + p * passSpan;
        for (int i = 0; i < CELLS; i++) {
            int row = i / COLS, col = i % COLS;
            cellKey[i] = rnd.nextInt(OWN.length);
            cellSeed[i] = rnd.nextLong();
            // Rows appear one after another, and columns add a 0..2 tick offset within a row. With
            // readEnd 16, the row step is 2, so the last cell (row 4, col 11) appears at 1+8+2 =
            // 11, inside the read.
            appearAt[i] = 1 + row * Math.max(1, (readEnd - 3) / ROWS) + (col * 3 / COLS);
            // slotOfCell and cellAtSlot are kept as inverse maps of each other from here on.
            slotOfCell[i] = i;               // the conversion REORDERS, so the start IS the read order
            cellAtSlot[i] = i;
            fromSlot[i] = i;
            // A value of -1 means the cell has never moved, and cellAt then returns its seat
            // directly.
            moveAt[i] = -1;
        }
    }

    // ---- geometry -----------------------------------------------------------

    private int beat(int nominalTick) { return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    /**
     * The radius never drops below 0.5, which keeps the sphere visible around small bodies.
     */
    private double bodyR() { return Math.max(0.5, size() * 0.5); }

    /** Point on the body shell at yaw and normalized altitude (0 ground, 1 top), the
     *  body box swelled by {@link #SHELL_SWELL}. */
    private Vec3 shell(double yaw, double ny) {
        double a = Math.max(0.0, Math.min(1.0, ny));
        double lat = (a - 0.5) * Math.PI;
        // The width is floored at 0.1 so the points at the top and bottom of the shell never
        // collapse onto the axis.
        double w = Math.max(0.1, Math.cos(lat));
        double hx = Math.max(0.35, body().getXsize() * 0.5) * SHELL_SWELL;
        double hz = Math.max(0.35, body().getZsize() * 0.5) * SHELL_SWELL;
        return new Vec3(center().x + Math.cos(yaw) * hx * w, body().minY + a * body().getYsize(),
                center().z + Math.sin(yaw) * hz * w);
    }

    private static double slotYaw(int slot) {
        int row = slot / COLS, col = slot % COLS;
        // Each row is offset by ROW_TWIST in yaw, so the columns spiral up the body instead of
        // stacking straight.
        return col * (2 * Math.PI / COLS) + row * ROW_TWIST;
    }

    private static double slotHeight(int slot) {
        return ROW_BASE + ROW_STEP * (slot / COLS);
    }

    /** The seated position of a slot, on the shell at the row's altitude and rotation. */
    private Vec3 seat(int slot) { return shell(slotYaw(slot), slotHeight(slot)); }

    private float cellHalf() {
        // Cell half-length: a fraction of the gap between columns, so cells stay discrete
        // but the field still packs tight.
        double gap = Math.max(0.35, body().getXsize() * 0.5) * Math.PI / COLS;
        // 0.46 is half of cellTangent's 0.92, so a cell fills about 92% of a column gap and a
        // small seam stays visible.
        return (float) (gap * 0.46);
    }

    /** Tangential (along-the-ring) reach of a cell. */
    private float cellTangent() {
        double gap = Math.max(0.35, body().getXsize() * 0.5) * Math.PI / COLS;
        return (float) (gap * 0.92);
    }

    /** Vertical reach of a cell. */
    private float cellRise() { return (float) (ROW_STEP * Math.max(0.8, body().getYsize()) * 0.45); }

    /**
     * Where a cell sits at time t. A cell at rest sits on the shell at its slot; while its
     * move is live it GLIDES from its previous slot to the new one. Resting geometry is a
     * pure function of {@link #slotOfCell}, so re-seating the map re-seats every cell.
     */
    private Vec3 cellAt(int c, float t) {
        Vec3 to = seat(slotOfCell[c]);
        // A cell that has never moved sits exactly on its seat.
        if (moveAt[c] < 0) return to;
        float k = clamp01((t - moveAt[c]) / (float) slide);
        if (k >= 1f) return to;
        Vec3 mid = seat(fromSlot[c]).lerp(to, smooth(k));
        // Lift the cell outward mid-glide so it passes over the grid rather than through it.
        Vec3 n = mid.subtract(center());
        // This guards against normalizing a zero vector when the glide point lands on the center.
        n = n.lengthSqr() < 1e-6 ? UP : n.normalize();
        // sin(k*PI) is 0 at both ends of the glide, so the outward lift never makes the cell jump
        // at the start or finish.
        return mid.add(n.scale(cellTangent() * 1.6 * Math.sin(k * Math.PI)));
    }

    /**
     * How far a slot has turned to the new color, in [0..1]. Slots turn in slot order
     * through the resolve phase.
     */
    private float rewritten(int slot, float t) {
        if (t <= resolveStart) return 0f;
        // Each slot's start is delayed in proportion to its index, so the sweep runs in slot
        // order. For example, with a span of 9 and a rewrite of 4, slot 30 starts 2.5 ticks in.
        // The last slot finishes just before resolveEnd.
        float lead = (resolveEnd - resolveStart - rewrite) * (slot / (float) CELLS);
        return clamp01((t - resolveStart - lead) / rewrite);
    }

    /** Field-wide fade through the commit. */
    private float latticeAlpha(float t) {
        // After the resolve, the lattice fades linearly over the move phase. The denominator is at
        // least 3, so it never divides by zero.
        if (t >= resolveEnd) return Math.max(0f, 1f - (t - resolveEnd) / Math.max(3, moveEnd - resolveEnd));
        return 1f;
    }

    // ---- sub-actions ----------------------------------------------------------

    /**
     * One reorder pass: sorts runs of the SEATED map by kind, keeping equal kinds in rank.
     * Pass 0 sorts each row; pass 1 sorts each column; pass 2 sorts the whole grid.
     */
    private void runPass(int which) {
        // The sort works on a copy, so slotOfCell still holds the previous seats while moved cells
        // are detected below.
        int[] next = cellAtSlot.clone();
        if (which == 0) {
            for (int r = 0; r < ROWS; r++) orderRange(next, r * COLS, 1, COLS);
        } else if (which == 1) {
            // A column is every COLS-th slot starting at c, and it holds ROWS cells.
            for (int c = 0; c < COLS; c++) orderRange(next, c, COLS, ROWS);
        } else {
            orderRange(next, 0, 1, CELLS);
        }
        for (int s = 0; s < CELLS; s++) {
            int c = next[s];
            // Only cells whose slot changes get a new glide. Unmoved cells keep their old moveAt,
            // whose glide has already ended.
            if (slotOfCell[c] != s) {
                // A cell that travels glides from its PREVIOUS seat.
                fromSlot[c] = slotOfCell[c];
                moveAt[c] = age;
            }
        }
        // Both maps are written in the same loop so they stay exact inverses of each other.
        for (int s = 0; s < CELLS; s++) {
            cellAtSlot[s] = next[s];
            slotOfCell[next[s]] = s;
        }
    }

    /** Insertion-sorts the cells at {@code start + i*stride} by kind, in order. */
    private void orderRange(int[] arr, int start, int stride, int count) {
        for (int i = 1; i < count; i++) {
            int c = arr[start + i * stride];
            int j = i - 1;
            // The strict > comparison never moves a cell past an equal kind, so equal kinds keep
            // their relative order.
            while (j >= 0 && cellKey[arr[start + j * stride]] > cellKey[c]) {
                arr[start + (j + 1) * stride] = arr[start + j * stride];
                j--;
            }
            arr[start + (j + 1) * stride] = c;
        }
    }

    // ---- lifecycle ------------------------------------------------------------

    @Override
    protected void onTick() {
        // The flashes decay geometrically every tick and are re-armed to 1 by a pass or by the
        // commit.
        passFlash *= 0.84f;
        commitFlash *= 0.88f;

        // Only one act runs per tick. Each act uses its own boolean to play its opening sounds
        // once.
        if (age <= readEnd) readAct();
        else if (age <= sortEnd) sortAct();
        else if (age <= resolveEnd) resolveAct();
        else commitAct();
    }

    /** READ — the cells fade in row by row under a rising tone. */
    private void readAct() {
        if (!reading) {
            reading = true;
            // The channel is held until just past the resolve, through the read and sort.
            channelSelf(resolveEnd + 2f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.55f, 1.2f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 0.7f);
        }
        gatherSelf(0.45f);

        // Sparks as some of the cells appear.
        for (int i = 0; i < CELLS; i++) {
            if (age == appearAt[i] && i % 4 == 0) {
                Vec3 at = seat(slotOfCell[i]);
                mote(at, jitter(0.02), 8, 0.035f * scale, GRID, OWN[cellKey[i]], 0f, 0.92f);
            }
        }
        // A tone that climbs with each row read.
        if (age % 2 == 0) {
            // The step rises 0..4 across the read, and the divisor is at least 1.
            int step = Math.min(4, (age * 5) / Math.max(1, readEnd));
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 0.8f + step * 0.2f);
        }
        if (age % 5 == 0) sound(center(), SoundEvents.GLASS_PLACE, 0.22f, 1.5f + rnd.nextFloat() * 0.3f);
    }

    /**
     * SORT — the passes run in turn, each re-separating its slice of the grid into
     * kind-bands; the cells glide instead of teleporting.
     */
    private void sortAct() {
        if (!sorting) {
            sorting = true;
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 0.85f);
        }
        gatherSelf(0.55f);

        for (int p = 0; p < PASSES; p++) {
            // Any pass whose start tick has arrived runs once. If ticks were skipped, several
            // passes can fire in the same tick.
            if (!passDone[p] && age >= passAt[p]) {
                passDone[p] = true;
                passFlash = 1f;
                runPass(p);
                sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.9f + p * 0.22f);
                // The pass sounds climb in pitch with each pass.
                sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 1.0f + p * 0.28f);
                sound(feet(), SoundEvents.COPPER_HIT, 0.34f, 0.8f + p * 0.15f);
            }
        }
        // A spark from a random cell while the passes run.
        if (age % 2 == 0) {
            int c = rnd.nextInt(CELLS);
            Vec3 at = cellAt(c, age);
            mote(at, jitter(0.025), 7, 0.032f * scale, GRID_DIM, OWN[cellKey[c]], 0f, 0.92f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.9f + rnd.nextFloat() * 0.8f);
        }
    }

    /** RESOLVE — a sweep runs over the slots, turning each to the new color; a chime and
     *  a flash mark its end. */
    private void resolveAct() {
        if (!resolving) {
            resolving = true;
            sound(center(), SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 0.9f);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.55f, 1.25f);
            traumaNear(0.1f, 16);
        }

        // Sparks follow the sweep from slot to slot.
        float swept = clamp01((age - resolveStart) / (float) Math.max(1, resolveEnd - resolveStart));
        gatherSelf(0.6f + 0.35f * swept);
        // When swept reaches 1 the index would be CELLS, which is past the last slot, so it is
        // clamped.
        int slot = Math.min(CELLS - 1, (int) (swept * CELLS));
        Vec3 at = seat(slot);
        for (int b = 0; b < 3; b++) {
            mote(at.add(jitter(cellTangent() * 0.8)), jitter(0.03), 9, 0.04f * scale,
                    GRID, newColor, 0f, 0.93f);
        }
        if (age % 2 == 0) {
            // A tone that rises as the sweep advances.
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.2f + swept * 0.7f);
        }
        // The commit flash and chime fire only on the exact last tick of the resolve.
        if (age == resolveEnd) {
            commitFlash = 1f;
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6f, 1.3f);
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.45f, 1.4f);
        }
    }

    /** MOVE — a settle sound, then motes in the new color rising from the body. */
    private void commitAct() {
        if (!committing) {
            committing = true;
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.42f, 1.45f);
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.48f, 1.15f);
        }
        if (age % 2 == 0) {
            mote(onBody(), new Vec3(0, 0.035, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(6), 0.036f * scale, newColor, GRID, -0.002f, 0.95f);
        }
    }

    // ---- render ---------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lat = latticeAlpha(t);
        // Cells and grid are skipped once they have faded almost to nothing. The shell and floor
        // ring are still drawn.
        if (lat > 0.02f) {
            drawCells(buffer, cam, t, lat);
            drawGrid(buffer, cam, camLeft, camUp, t, lat);
        }
        drawShell(buffer, cam, t);
        drawFloorLine(buffer, cam, t);
    }

    /** Every cell as a boulder at its current (possibly gliding) position, tinted from its
     *  own kind toward the new color as its slot is rewritten. */
    private void drawCells(VertexConsumer buffer, Vec3 cam, float t, float lat) {
        float half = cellHalf();
        for (int c = 0; c < CELLS; c++) {
            if (t < appearAt[c]) continue;
            float in = clamp01((t - appearAt[c]) / 3f);
            int slot = slotOfCell[c];
            float rw = rewritten(slot, t);
            // Slots that have not yet been rewritten skip the blend and keep their own kind's
            // color.
            int color = rw <= 0f ? OWN[cellKey[c]] : FxGeometry.lerpColor(OWN[cellKey[c]], newColor, rw);
            // A fully rewritten cell ends at 1.45 times its base size.
            float grow = in * (1f + 0.45f * rw);   // grows in, then swells as it turns
            Vec3 at = cellAt(c, t);
            float glint = passFlash * 0.25f;
            FxGeometry.boulder(buffer, cam, at, half * 0.3f * grow, cellRise() * grow,
                    cellTangent() * grow, 0f, cellSeed[c], slotYaw(slot), color,
                    FxGeometry.lerpColor(CELL_DARK, color, 0.35f), (0.6f + glint) * lat * fade);
        }
    }

    /** The ring lines and meridians of the grid, fading in over the read. */
    private void drawGrid(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float lat) {
        float build = clamp01(t / (float) Math.max(3, readEnd));
        float a = 0.42f * build * lat * fade;
        if (a <= 0.02f) return;
        Vec3[] pts = new Vec3[RING_PTS];
        for (int r = 0; r <= ROWS; r++) {
            // The ring altitude 0.075 is about ROW_BASE minus half of ROW_STEP. There are ROWS+1
            // rings, so every row is bounded above and below.
            double ny = 0.075 + ROW_STEP * r;   // rings sit half a row below each row's altitude
            for (int i = 0; i < RING_PTS; i++) {
                // The divisor is RING_PTS - 1, so the last point repeats the first and the ribbon
                // closes into a loop.
                double yaw = i * (2 * Math.PI / (RING_PTS - 1)) + r * ROW_TWIST;
                pts[i] = shell(yaw, ny);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.035f * scale, 0.035f * scale,
                    GRID, GRID_DIM, a, a * 0.7f);
        }
        Vec3[] mer = new Vec3[MERIDIAN_PTS];
        for (int c = 0; c < COLS; c++) {
            for (int i = 0; i < MERIDIAN_PTS; i++) {
                double u = i / (double) (MERIDIAN_PTS - 1);
                double ny = 0.075 + ROWS * ROW_STEP * u;
                // The half-column offset puts the meridians between cells rather than through
                // them.
                mer[i] = shell((2 * Math.PI / COLS) * (c + 0.5) + u * ROWS * ROW_TWIST, ny);   // ride the row twist
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, mer, 0.03f * scale, 0.03f * scale,
                    GRID_DIM, GRID, a * 0.8f, a * 0.55f);
        }
    }

    /** A translucent sphere around the body once the resolve begins, plus an expanding
     *  flash on commit. */
    private void drawShell(VertexConsumer buffer, Vec3 cam, float t) {
        if (t <= resolveStart) return;
        // The shell fades in over at least 4 ticks even when the resolve is shorter.
        float k = clamp01((t - resolveStart) / (float) Math.max(4, resolveEnd - resolveStart));
        float breathe = 0.75f + 0.25f * (float) Math.sin(t * 0.22);
        FxGeometry.sphereBand(buffer, cam, center(), UP, (float) (bodyR() * 1.02),
                -POLE, POLE, 3, 14,
                FxGeometry.lerpColor(CELL_DARK, newColor, 0.6f), newColor, 0.07f * k * breathe * fade, 0.14f * k * breathe * fade);
        if (commitFlash > 0.04f) {
            FxGeometry.sphereBand(buffer, cam, center(), UP,
                    (float) (bodyR() * (1.05 + 0.55 * (1f - commitFlash))), -POLE, POLE, 2, 14,
                    newColor, GRID, 0.2f * commitFlash * fade, 0.3f * commitFlash * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each rewritten slot gets a patch on the shell, shaded from dark up to the new color.
        if (t <= resolveStart) return;
        int low = FxGeometry.lerpColor(CELL_DARK, newColor, 0.75f);
        // Patches span half a column and half a row on each side of the slot, so neighbouring
        // patches tile without gaps.
        double dyaw = 2 * Math.PI / COLS * 0.5;
        double dy = ROW_STEP * 0.5;
        for (int slot = 0; slot < CELLS; slot++) {
            float rw = rewritten(slot, t);
            if (rw <= 0f) continue;
            double y0 = slotYaw(slot) - dyaw, y1 = slotYaw(slot) + dyaw;
            double n0 = slotHeight(slot) - dy, n1 = slotHeight(slot) + dy;
            Vec3 p00 = shell(y0, n0), p01 = shell(y1, n0);
            Vec3 p11 = shell(y1, n1), p10 = shell(y0, n1);
            float a = (0.55f + 0.2f * rw) * fade;
            FxGeometry.quadShaded(fog, cam,
                    p00.x, p00.y, p00.z, low, a, p01.x, p01.y, p01.z, low, a,
                    p11.x, p11.y, p11.z, newColor, a, p10.x, p10.y, p10.z, newColor, a);
        }
    }

    /** The ring at the feet — dim while the grid reads, tinted toward the new color as
     *  the resolve sweeps. */
    private void drawFloorLine(VertexConsumer buffer, Vec3 cam, float t) {
        float build = clamp01(t / (float) Math.max(3, readEnd));
        if (build <= 0.02f) return;
        float swept = t <= resolveStart ? 0f
                : clamp01((t - resolveStart) / (float) Math.max(1, resolveEnd - resolveStart));
        // Before the resolve, the ring stays at the dim grid color.
        int c = swept <= 0f ? GRID_DIM : FxGeometry.lerpColor(GRID_DIM, newColor, swept);
        Vec3 f = feet();
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (bodyR() * (1.0 + 0.08 * Math.sin(t * 0.2))),
                0.13f * scale, c, (0.22f + 0.18f * passFlash) * build * fade, 28);
    }
}
