/*
 * Keeps named groups of block and entity highlights, each with an absolute game-time expiry, and
 * draws them as pulsing translucent boxes with bright edges. accept replaces or removes a group by
 * name, render draws live groups and drops expired ones on each call, and clear empties
 * everything; all three share the static GROUPS map. Each box goes through glowBox, which emits
 * six faces and twelve edges through FxGeometry.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class EspOverlay {
    /**
     * Kept squared so it can be compared with distanceToSqr without a square root; the radius is
     * 96 blocks.
     */
    private static final double CULL_SQ = 96.0 * 96.0;
    /** Ticks before expiry over which a group fades out instead of vanishing at once. */
    private static final int FADE_TICKS = 10;

    /** Block highlights get a glow box plus a centre spark; entity highlights a glow box around the
     *  slightly inflated hitbox. */
    private record BlockHl(BlockPos pos, int color) {}
    private record EntityHl(int entityId, int color) {}
    private record Group(long expiry, List<BlockHl> blocks, List<EntityHl> entities) {}

    /**
     * Keyed by group name; a later accept with the same name replaces the earlier group outright,
     * so highlights from two calls are never merged.
     */
    private static final Map<String, Group> GROUPS = new HashMap<>();

    private EspOverlay() {}

    /**
     * Each colour array is read at the same index as its position or id array, so it must be at
     * least as long. Expiry is absolute game time: durationTicks 40 at game time 1000 gives expiry
     * 1040.
     */
    public static void accept(String group, int durationTicks, long[] blockPositions, int[] blockColors,
                              int[] entityIds, int[] entityColors) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Both arrays empty is a clear request for this name only; other groups stay.
        if (blockPositions.length == 0 && entityIds.length == 0) {
            GROUPS.remove(group); // empty clear
            return;
        }
        List<BlockHl> blocks = new ArrayList<>(blockPositions.length);
        for (int i = 0; i < blockPositions.length; i++) {
            // BlockPos.of unpacks the long form produced by BlockPos.asLong.
            blocks.add(new BlockHl(BlockPos.of(blockPositions[i]), blockColors[i]));
        }
        List<EntityHl> entities = new ArrayList<>(entityIds.length);
        for (int i = 0; i < entityIds.length; i++) {
            entities.add(new EntityHl(entityIds[i], entityColors[i]));
        }
        GROUPS.put(group, new Group(mc.level.getGameTime() + durationTicks, blocks, entities));
    }

    public static void clear() {
        GROUPS.clear();
    }

    /** Draws every live group, dropping expired ones; highlights farther than 96 blocks from the camera
     *  are skipped. */
    static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || GROUPS.isEmpty()) return;
        long now = mc.level.getGameTime();
        // One shared clock so every outline pulses in sync.
        double time = (Util.getMillis() % (1 << 23)) / 50.0;
        float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.35);

        Iterator<Map.Entry<String, Group>> it = GROUPS.entrySet().iterator();
        while (it.hasNext()) {
            Group g = it.next().getValue();
            long left = g.expiry() - now;
            // Removing through the iterator keeps this loop from throwing
            // ConcurrentModificationException.
            if (left <= 0) { it.remove(); continue; }
            // Linear fade over the last ten ticks: with 5 ticks left fade is 0.5, so faceA spans
            // 0.05 to 0.09 and edgeA 0.36 to 0.48.
            float fade = left >= FADE_TICKS ? 1F : left / (float) FADE_TICKS;
            float faceA = (0.10F + 0.08F * pulse) * fade;
            float edgeA = (0.72F + 0.24F * pulse) * fade;

            for (BlockHl hl : g.blocks()) {
                // The block centre serves both the distance test and the spark position.
                double cx = hl.pos().getX() + 0.5, cy = hl.pos().getY() + 0.5, cz = hl.pos().getZ() + 0.5;
                if (cam.distanceToSqr(cx, cy, cz) > CULL_SQ) continue;
                // Inset by 0.03 on every side so the box sits just inside the block's own faces.
                glowBox(b, cam, L, U,
                        hl.pos().getX() + 0.03, hl.pos().getY() + 0.03, hl.pos().getZ() + 0.03,
                        hl.pos().getX() + 0.97, hl.pos().getY() + 0.97, hl.pos().getZ() + 0.97,
                        hl.color(), faceA, edgeA);
                // Centre spark marks the block.
                FxGeometry.spark(b, cam, L, U, cx, cy, cz, 0.16F + 0.05F * pulse, hl.color(), hl.color(),
                        0.55F * fade);
            }
            for (EntityHl hl : g.entities()) {
                Entity e = mc.level.getEntity(hl.entityId());
                // Unloaded, removed and local-player entities are skipped this frame only; the
                // group keeps the id, so the box returns if the entity is found again before
                // expiry.
                if (e == null || e.isRemoved() || e == mc.player) continue;
                // Inflated by 0.08 so the box lies just outside the hitbox; its faces use 0.7 of
                // the block face alpha to stay fainter.
                AABB bb = e.getBoundingBox().inflate(0.08);
                if (cam.distanceToSqr(bb.getCenter()) > CULL_SQ) continue;
                glowBox(b, cam, L, U, bb.minX, bb.minY, bb.minZ, bb.maxX, bb.maxY, bb.maxZ,
                        hl.color(), faceA * 0.7F, edgeA);
            }
        }
    }

    private static void glowBox(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                double x0, double y0, double z0, double x1, double y1, double z1,
                                int color, float faceAlpha, float edgeAlpha) {
        // Faces in order: bottom, top, the two z sides, then the two x sides, all at faceAlpha.
        FxGeometry.quadFace(b, cam, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, color, faceAlpha);
        FxGeometry.quadFace(b, cam, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, color, faceAlpha);
        FxGeometry.quadFace(b, cam, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0, color, faceAlpha);
        FxGeometry.quadFace(b, cam, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, color, faceAlpha);
        FxGeometry.quadFace(b, cam, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, color, faceAlpha);
        FxGeometry.quadFace(b, cam, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0, color, faceAlpha);
        // Twelve edges follow: four along x, four along z and four vertical, each a segment 0.032
        // wide at edgeAlpha.
        float w = 0.032F;
        edge(b, cam, L, U, x0, y0, z0, x1, y0, z0, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y1, z0, x1, y1, z0, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y0, z1, x1, y0, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y1, z1, x1, y1, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y0, z0, x0, y0, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x1, y0, z0, x1, y0, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y1, z0, x0, y1, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x1, y1, z0, x1, y1, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y0, z0, x0, y1, z0, w, color, edgeAlpha);
        edge(b, cam, L, U, x1, y0, z0, x1, y1, z0, w, color, edgeAlpha);
        edge(b, cam, L, U, x0, y0, z1, x0, y1, z1, w, color, edgeAlpha);
        edge(b, cam, L, U, x1, y0, z1, x1, y1, z1, w, color, edgeAlpha);
    }

    private static void edge(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             double ax, double ay, double az, double bx, double by, double bz,
                             float width, int color, float alpha) {
        // Two Vec3 objects are allocated per edge, so each glowBox call creates 24.
        FxGeometry.segment(b, cam, L, U, new Vec3(ax, ay, az), new Vec3(bx, by, bz), width, color, alpha);
    }
}
