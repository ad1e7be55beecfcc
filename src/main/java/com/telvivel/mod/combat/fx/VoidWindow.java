package com.telvivel.mod.combat.fx;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Hides the blocks in a vertical cylinder below a point on the ground.
 *
 * While open, {@link #hides(BlockPos)} answers yes for every block inside the
 * cylinder, and the affected region is marked dirty so it is remeshed without
 * them. Closing or moving the cylinder remeshes again so the blocks come back.
 */
public final class VoidWindow {

    private static final Logger LOG = LogUtils.getLogger();
    private static int hiddenLogged;
    private static long lookups, hiddenCount, openedAt;
    private static boolean forced;

    private static boolean active;
    /** Centre of the cylinder in XZ and its squared radius. */
    private static double cx, cz, radiusSq;
    private static int yTop, yBottom;

    private VoidWindow() {}

    /**
     * Open the cylinder, or move it. It starts one block below the block at
     * {@code groundY} and reaches {@code depth} blocks down (at least one).
     */
    public static void set(double x, double groundY, double z, float radius, float depth) {
        // The top is the block below the one containing groundY, so the block holding that point
        // itself is never hidden.
        int top = BlockPos.containing(x, groundY, z).getY() - 1;
        // depth 0.3 rounds to 0 and is raised to 1, so at least one layer is always hidden.
        int bottom = top - Math.max(1, Math.round(depth));
        // Small changes under 0.01 are treated as no move, avoiding a remesh on every call with a
        // jittering position.
        boolean same = active
                && Math.abs(cx - x) < 0.01 && Math.abs(cz - z) < 0.01
                && yTop == top && yBottom == bottom
                && Math.abs(radiusSq - radius * radius) < 0.01;
        if (same) return;
        // Remesh both the old and the new region, so blocks the previous
        // cylinder hid come back.
        int oldTop = yTop, oldBottom = yBottom;
        double oldR = Math.sqrt(radiusSq), oldX = cx, oldZ = cz;
        boolean wasActive = active;
        cx = x;
        cz = z;
        radiusSq = radius * radius;
        yTop = top;
        yBottom = bottom;
        active = true;
        hiddenLogged = 0;
        lookups = 0;
        hiddenCount = 0;
        forced = false;
        openedAt = System.currentTimeMillis();
        LOG.info("[VoidWindow] open at {} {} r={} y {}..{}", (int) x, (int) z, radius, bottom, top);
        // Only a previously open cylinder has an old region to restore; on first open the stale
        // fields are ignored.
        if (wasActive) dirty(oldX, oldZ, oldR, oldTop, oldBottom);
        dirty(cx, cz, radius, yTop, yBottom);
    }

    /** Close the cylinder and let the hidden blocks render again. */
    public static void clear() {
        if (!active) return;
        active = false;
        LOG.info("[VoidWindow] closed");
        // The fields keep their last values after closing, so this remeshes the region that was
        // hidden.
        dirty(cx, cz, Math.sqrt(radiusSq), yTop, yBottom);
    }

    /**
     * Once the cylinder has been open for two seconds, logs how many lookups
     * and hidden blocks there have been.
     */
    public static void tick() {
        if (!active) return;
        long since = System.currentTimeMillis() - openedAt;
        if (!forced && since > 2000) {
            forced = true;
            LOG.info("[VoidWindow] 2 s open: {} lookups, {} hidden{}", lookups, hiddenCount,
                    hiddenCount == 0 ? " - forcing a full mesh reload" : "");
        }
    }

    public static boolean isActive() {
        return active;
    }

    /** Counts a block that was hidden; the first few are logged. */
    public static void noteHidden(BlockPos pos) {
        hiddenCount++;
        if (hiddenLogged < 3) {
            hiddenLogged++;
            LOG.info("[VoidWindow] hid block at {}", pos);
        }
    }

    /**
     * True for blocks inside the cylinder: at or below its top, above its
     * bottom, and within the radius. Everything else renders as normal.
     */
    public static boolean hides(BlockPos pos) {
        if (!active) return false;
        lookups++;
        int y = pos.getY();
        // The range is half-open: yTop is hidden and yBottom is not, so depth 3 hides exactly
        // three layers.
        if (y > yTop || y <= yBottom) return false;
        // Block centres are tested, so a block counts as inside when its centre lies within the
        // radius.
        double dx = pos.getX() + 0.5 - cx;
        double dz = pos.getZ() + 0.5 - cz;
        return dx * dx + dz * dz <= radiusSq;
    }

    /** Remesh the column so the change shows now, not when the chunk next rebuilds. */
    private static void dirty(double x, double z, double r, int top, int bottom) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.levelRenderer == null) return;
        // One block of padding beyond the rounded-up radius, and one above and below, so edge
        // blocks are remeshed too.
        int pad = (int) Math.ceil(r) + 1;
        mc.levelRenderer.setBlocksDirty(
                (int) Math.floor(x) - pad, bottom - 1, (int) Math.floor(z) - pad,
                (int) Math.floor(x) + pad, top + 1, (int) Math.floor(z) + pad);
    }
}
