package com.telvivel.mod.city.atlas;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the map panels into the world: background, map tiles, borders, marks,
 * frame and title.
 *
 * Panel kinds: 0 is the wall map, 1 the map of the old worlds, 2 the table.
 */
public final class AtlasRenderer {
    /**
     * Holds only static drawing code; never made.
     */
    private AtlasRenderer() {}

    /**
     * The one-pixel white texture registered on first draw; every plain fill and diamond samples
     * it, so the vertex colour is the drawn colour.
     */
    private static final ResourceLocation PLAIN = ResourceLocation.fromNamespaceAndPath("telvivel", "atlas/plain");
    /** Panels farther than this are not drawn. */
    private static final double SEEN_FROM = 56.0;
    /** Full brightness. */
    private static final int LIGHT = 0x00F000F0;
    /** Blocks per panel unit, halved, past which the map climbs to a coarser tile
     *  level; each further doubling climbs one more. */
    private static final double PIXELS_A_BLOCK = 220.0;
    /** The coarsest tile level; a tile there is 4096 blocks across. */
    private static final int COARSEST = 3;

    private static final int BEHIND = 0xFF10131C; // ground under the map
    private static final int BLACK = 0xFF000000;
    private static final int INK = 0xFF2A1A0A;
    private static final int PAPER = 0xFFF3E7C6;
    private static final int GOLD = 0xFFFFD27F;
    private static final int GOLD_DARK = 0xFF4A3410;
    private static final int BORDER = 0xB0241A10;
    private static final int LOST = 0xFFB8AD90;
    private static final int VEIL = 0xA0080A10;

    /** Smallest size of the wall's window as outlined on the table. */
    private static final double WINDOW_LEAST = 0.16;
    private static final double WINDOW_FRAME = 0.045;
    // half the width of a border line, and the width of the window's dark edge
    private static final double WINDOW_LINE = 0.012;

    /**
     * Set once the plain texture is registered, so it is made only on the first frame that draws a
     * panel.
     */
    private static boolean plainMade;

    /**
     * Draws every panel in range once the world's entities are drawn; does nothing with no panels,
     * no level or no player.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (AtlasClient.panels().isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Registered lazily here because the texture manager must exist and the first call only
        // comes once a world is being drawn.
        if (!plainMade) {
            // a single white pixel, tinted by vertex colour for plain shapes
            NativeImage img = new NativeImage(1, 1, false);
            img.setPixelRGBA(0, 0, 0xFFFFFFFF);
            mc.getTextureManager().register(PLAIN, new DynamicTexture(img));
            plainMade = true;
        }

        Vec3 cam = event.getCamera().getPosition();
        Matrix4f pose = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Counts drawn frames for the client; it goes up whether or not any panel passes the
        // checks below.
        AtlasClient.frame++;
        boolean drew = false;
        for (AtlasClient.Panel panel : AtlasClient.panels()) {
            // out of range, or looked at from behind
            if (panel.middle.distanceToSqr(cam) > SEEN_FROM * SEEN_FROM) continue;
            // A non-positive dot product means the camera is level with or behind the panel's
            // face.
            if (cam.subtract(panel.middle).dot(panel.out) <= 0.0) continue;
            draw(mc, buffers, pose, cam, panel);
            drew = true;
        }
        // Flushed only when something was queued, so a frame with every panel skipped submits no
        // batch.
        if (drew) buffers.endBatch();
    }

    /**
     * Layers go at rising depths off the face so later ones sit in front: ground 0.004, coarse
     * tiles 0.006, chosen tiles 0.008, borders 0.010, marks 0.012 to 0.014, window 0.0145 to
     * 0.0155, frame 0.016.
     */
    private static void draw(Minecraft mc, MultiBufferSource.BufferSource buffers,
                             Matrix4f pose, Vec3 cam, AtlasClient.Panel panel) {
        // Kinds 0 and 1 are both wall panels; only kind 2, the table, counts as not a wall.
        boolean wall = panel.kind != AtlasClient.TABLE;

        // background: black for the lost maps, dark ground otherwise
        fill(buffers, pose, cam, panel, 0, 0, panel.wide, panel.tall, 0.004,
                panel.kind == AtlasClient.OLD_WORLDS ? BLACK : BEHIND);

        if (panel.kind == AtlasClient.OLD_WORLDS) {
            text(mc.font, buffers, pose, cam, panel, "All Maps of the Old Worlds have been lost.",
                    panel.wide / 2.0, panel.tall / 2.0, 0.012, 0.014f, LOST, 0, false);
        } else if (AtlasClient.size() > 0) {
            // Nothing past the background is drawn while the map size is zero.
            AtlasClient.Sight sight = AtlasClient.sight(panel);

            // The wall shows its current sight; the table always shows the whole map.
            double span = wall ? sight.span
                    : AtlasView.within(0, 0, AtlasClient.size(), panel.aspect(), AtlasClient.size()).span();
            // The table is centred on the map's middle, the origin.
            double mx = wall ? sight.x : 0, mz = wall ? sight.z : 0;

            // Blocks per panel unit; a 1024 block span over a 2 unit wide panel gives 512.
            double landPerCard = span / panel.wide;
            double x0 = mx - span / 2;
            // Z spans span times aspect, so aspect is tall over wide.
            double z0 = mz - span * panel.aspect() / 2;
            // The coarse level sits just behind the chosen level, so a held chosen tile covers it.
            double cardAt = 0.006, wallAt = 0.008;

            // tile level from how many blocks each panel unit covers
            int level = Mth.clamp(
                    Mth.floor(Math.log(span / (panel.wide * PIXELS_A_BLOCK)) / Math.log(2)),
                    0, COARSEST);

            // The coarsest level goes underneath, so tiles not yet held at the
            // chosen level leave a coarser picture showing.
            if (level < COARSEST) {
                // Skipped when the chosen level is itself the coarsest, which would draw the same
                // tiles twice.
                tiles(buffers, pose, cam, panel, COARSEST, x0, z0, landPerCard, cardAt);
            }
            tiles(buffers, pose, cam, panel, level, x0, z0, landPerCard, wallAt);

            borders(buffers, pose, cam, panel, x0, z0, landPerCard);
            marks(mc.font, buffers, pose, cam, panel, x0, z0, landPerCard, wall);

            // The window outline is drawn only on the table.
            if (!wall) lookedAt(buffers, pose, cam, panel, x0, z0, landPerCard);
        }

        frame(buffers, pose, cam, panel);

        if (wall) {
            String title = panel.kind == AtlasClient.OLD_WORLDS ? "Map of the Old Worlds" : "Map of the Reaches";
            text(mc.font, buffers, pose, cam, panel, title,
                    panel.wide / 2.0, panel.tall + 0.30, 0.014, 0.030f, GOLD, GOLD_DARK, true);

            // Name whoever else is holding the map.
            UUID at = AtlasClient.sight(panel).holder;
            // Nothing is shown when nobody holds it, when it is this player, or when there is no
            // connection.
            if (at != null && !at.equals(mc.player.getUUID()) && mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(at);
                if (info != null) {
                    text(mc.font, buffers, pose, cam, panel,
                            info.getProfile().getName() + " is at the map.",
                            panel.wide / 2.0, -0.20, 0.014, 0.012f, PAPER, INK, true);
                }
            }
        }
    }

    /** One level's tiles over the view, each fitted into the patch of the panel
     *  it actually covers. */
    private static void tiles(MultiBufferSource buffers, Matrix4f pose, Vec3 cam,
                              AtlasClient.Panel panel, int level,
                              double x0, double z0, double landPerCard, double depth) {
        // 512 blocks at level 0, doubling each level: 1024, 2048, then 4096 at level 3.
        double cell = 512 << level;
        double x1 = x0 + panel.wide * landPerCard;
        double z1 = z0 + panel.tall * landPerCard;

        // Floor keeps tile indices right for negative coordinates; z0 = -700 with 512 cells starts
        // at tile -2.
        for (int tj = (int) Math.floor(z0 / cell); tj * cell < z1; tj++) {
            for (int ti = (int) Math.floor(x0 / cell); ti * cell < x1; ti++) {
                AtlasClient.Tile tile = AtlasClient.tile(level, ti, tj);

                // no picture held for this tile: nothing to draw
                if (tile.at == null) continue;

                // the part of the tile inside the view, and the matching part
                // of its texture
                double px0 = Math.max(x0, ti * cell), px1 = Math.min(x1, (ti + 1) * cell);
                double pz0 = Math.max(z0, tj * cell), pz1 = Math.min(z1, (tj + 1) * cell);
                // Drops tiles that only touch the view at an edge.
                if (px1 <= px0 || pz1 <= pz0) continue;

                // One buffer per tile texture; the text render type takes a texture and vertex
                // colour.
                VertexConsumer out = buffers.getBuffer(RenderType.text(tile.at));
                quad(out, pose, cam, panel,
                        (px0 - x0) / landPerCard, panel.tall - (pz1 - z0) / landPerCard,
                        (px1 - x0) / landPerCard, panel.tall - (pz0 - z0) / landPerCard, depth,
                        (float) ((px0 - ti * cell) / cell), (float) ((pz0 - tj * cell) / cell),
                        (float) ((px1 - ti * cell) / cell), (float) ((pz1 - tj * cell) / cell),
                        0xFFFFFFFF);
            }
        }
    }

    /** Lines between the map's columns and rows, drawn over the tiles. */
    private static void borders(MultiBufferSource buffers, Matrix4f pose, Vec3 cam,
                                AtlasClient.Panel panel,
                                double x0, double z0, double landPerCard) {
        // The map runs from -size/2 to size/2 on both axes.
        double half = AtlasClient.size() / 2.0;
        // Lines are a fixed width on the panel, not in blocks, so they stay the same at any zoom.
        double halfU = WINDOW_LINE; // half a line's width in panel units, whatever the zoom
        for (int c = 1; c < AtlasClient.cols(); c++) {
            double u = (-half + (double) (c * AtlasClient.size()) / AtlasClient.cols() - x0) / landPerCard;
            // A line closer than half its width to an edge is left out so it does not spill past
            // the panel.
            if (u > halfU && u < panel.wide - halfU) {
                fill(buffers, pose, cam, panel, u - halfU, 0, u + halfU, panel.tall, 0.010, BORDER);
            }
        }
        for (int r = 1; r < AtlasClient.rows(); r++) {
            // v is flipped: larger z goes down the panel.
            double v = panel.tall - (-half + (double) (r * AtlasClient.size()) / AtlasClient.rows() - z0) / landPerCard;
            if (v > halfU && v < panel.tall - halfU) {
                fill(buffers, pose, cam, panel, 0, v - halfU, panel.wide, v + halfU, 0.010, BORDER);
            }
        }
    }

    /** The marks: kind 1 as gold diamonds, the rest as their text. */
    private static void marks(net.minecraft.client.gui.Font font, MultiBufferSource buffers,
                              Matrix4f pose, Vec3 cam, AtlasClient.Panel panel,
                              double x0, double z0, double landPerCard, boolean wall) {
        // Width of one map column in panel units.
        double cell = (double) AtlasClient.size() / AtlasClient.cols() / landPerCard;
        for (S2C_AtlasSetupPacket.Mark mark : AtlasClient.marks()) {
            double u = (mark.x() - x0) / landPerCard;
            double v = panel.tall - (mark.z() - z0) / landPerCard;
            if (mark.kind() == 1) {
                double r = wall ? 0.075 : 0.040;
                // A diamond that would cross a panel edge is skipped rather than cut.
                if (u < r || v < r || u > panel.wide - r || v > panel.tall - r) continue;
                diamond(buffers, pose, cam, panel, u, v, r, 0.012, GOLD_DARK);
                diamond(buffers, pose, cam, panel, u, v, r * 0.66, 0.013, GOLD);
            } else {
                int width = font.width(mark.text());
                // sized to fit within a cell
                float s = (float) Math.min(0.014, 0.72 * cell / Math.max(1, width));
                // too small to read: skipped
                if (s < 0.0045f) continue;
                // a name that would hang off the edge is skipped
                double into = width * s / 2.0, up = 4.5 * s;
                // up is about half the font's 9 pixel line height at this size.
                if (u < into || v < up || u > panel.wide - into || v > panel.tall - up) continue;
                text(font, buffers, pose, cam, panel, mark.text(), u, v, 0.014, s,
                        INK, PAPER, true);
            }
        }
    }

    /** Outlines on the table the part of the map the wall is showing. */
    private static void lookedAt(MultiBufferSource buffers, Matrix4f pose, Vec3 cam,
                                 AtlasClient.Panel table,
                                 double x0, double z0, double landPerCard) {
        // With no wall map there is no view to outline.
        AtlasClient.Panel wallMap = AtlasClient.panelOfKind(AtlasClient.REACHES);
        if (wallMap == null) return;
        AtlasClient.Sight sight = AtlasClient.sight(wallMap);
        double[] w = AtlasView.onTable(new AtlasView(sight.x, sight.z, sight.span), wallMap.aspect(),
                x0, z0, landPerCard, table.wide, table.tall, WINDOW_LEAST);
        double u0 = w[0], v0 = w[1], u1 = w[2], v1 = w[3];
        // When the window is the whole table there is nothing to outline.
        if (u1 - u0 > table.wide - 0.01 && v1 - v0 > table.tall - 0.01) return;
        // dim the table outside the window
        ring(buffers, pose, cam, table, 0, 0, table.wide, table.tall, u0, v0, u1, v1, 0.0145, VEIL);

        // The dark outer band is the gold band plus the line width.
        double g = WINDOW_FRAME + WINDOW_LINE;
        // The gold ring goes over the dark one, leaving WINDOW_LINE of dark showing outside it.
        ring(buffers, pose, cam, table, u0 - g, v0 - g, u1 + g, v1 + g, u0, v0, u1, v1, 0.015, GOLD_DARK);
        ring(buffers, pose, cam, table, u0 - WINDOW_FRAME, v0 - WINDOW_FRAME, u1 + WINDOW_FRAME, v1 + WINDOW_FRAME,
                u0, v0, u1, v1, 0.0155, GOLD);
    }

    /** The area between an outer and an inner rectangle, as up to four fills,
     *  clipped to the panel. */
    private static void ring(MultiBufferSource buffers, Matrix4f pose, Vec3 cam, AtlasClient.Panel panel,
                             double ou0, double ov0, double ou1, double ov1,
                             double iu0, double iv0, double iu1, double iv1, double depth, int color) {
        // Only the outer rectangle is clipped; the inner one is taken as already within the panel.
        ou0 = Math.max(0, ou0); ov0 = Math.max(0, ov0);
        ou1 = Math.min(panel.wide, ou1); ov1 = Math.min(panel.tall, ov1);
        // Top and bottom strips take the full outer width, side strips only the inner height, so
        // corners are not filled twice.
        if (iv0 > ov0) fill(buffers, pose, cam, panel, ou0, ov0, ou1, iv0, depth, color);
        if (ov1 > iv1) fill(buffers, pose, cam, panel, ou0, iv1, ou1, ov1, depth, color);
        if (iu0 > ou0) fill(buffers, pose, cam, panel, ou0, iv0, iu0, iv1, depth, color);
        if (ou1 > iu1) fill(buffers, pose, cam, panel, iu1, iv0, ou1, iv1, depth, color);
    }

    private static void frame(MultiBufferSource buffers, Matrix4f pose, Vec3 cam, AtlasClient.Panel panel) {
        double t = 0.05;
        fill(buffers, pose, cam, panel, 0, 0, panel.wide, t, 0.016, GOLD);
        fill(buffers, pose, cam, panel, 0, panel.tall - t, panel.wide, panel.tall, 0.016, GOLD);
        fill(buffers, pose, cam, panel, 0, 0, t, panel.tall, 0.016, GOLD);
        fill(buffers, pose, cam, panel, panel.wide - t, 0, panel.wide, panel.tall, 0.016, GOLD);
    }

    private static void fill(MultiBufferSource buffers, Matrix4f pose, Vec3 cam, AtlasClient.Panel panel,
                             double u0, double v0, double u1, double v1, double depth, int color) {
        quad(buffers.getBuffer(RenderType.text(PLAIN)), pose, cam, panel,
                u0, v0, u1, v1, depth, 0, 0, 1, 1, color);
    }

    /**
     * Texture v runs opposite to panel v, so the bottom edge v0 takes b1.
     */
    private static void quad(VertexConsumer out, Matrix4f pose, Vec3 cam, AtlasClient.Panel panel,
                             double u0, double v0, double u1, double v1, double depth,
                             float a0, float b0, float a1, float b1, int color) {
        vertex(out, pose, cam, panel, u0, v0, depth, a0, b1, color);
        vertex(out, pose, cam, panel, u1, v0, depth, a1, b1, color);
        vertex(out, pose, cam, panel, u1, v1, depth, a1, b0, color);
        vertex(out, pose, cam, panel, u0, v1, depth, a0, b0, color);
    }

    private static void diamond(MultiBufferSource buffers, Matrix4f pose, Vec3 cam, AtlasClient.Panel panel,
                                double u, double v, double r, double depth, int color) {
        VertexConsumer out = buffers.getBuffer(RenderType.text(PLAIN));
        // Same four-vertex layout as a quad, turned a quarter so the corners sit on the axes.
        vertex(out, pose, cam, panel, u - r, v, depth, 0, 0, color);
        vertex(out, pose, cam, panel, u, v - r, depth, 1, 0, color);
        vertex(out, pose, cam, panel, u + r, v, depth, 1, 1, color);
        vertex(out, pose, cam, panel, u, v + r, depth, 0, 1, color);
    }

    /**
     * Positions are taken relative to the camera, since the pose is camera-relative and floats
     * lose precision at large world coordinates.
     */
    private static void vertex(VertexConsumer out, Matrix4f pose, Vec3 cam, AtlasClient.Panel panel,
                               double u, double v, double depth, float s, float t, int color) {
        float x = (float) (panel.corner.x + panel.right.x * u + panel.up.x * v + panel.out.x * depth - cam.x);
        float y = (float) (panel.corner.y + panel.right.y * u + panel.up.y * v + panel.out.y * depth - cam.y);
        float z = (float) (panel.corner.z + panel.right.z * u + panel.up.z * v + panel.out.z * depth - cam.z);
        out.addVertex(pose, x, y, z).setColor(color).setUv(s, t).setLight(LIGHT);
    }

    /** Text in the panel's own plane; {@code size} is world units per pixel. */
    private static void text(net.minecraft.client.gui.Font font, MultiBufferSource buffers,
                             Matrix4f pose, Vec3 cam, AtlasClient.Panel panel, String string,
                             double u, double v, double depth, float size, int color, int shadow,
                             boolean outline) {
        Vec3 at = panel.corner.add(panel.right.scale(u)).add(panel.up.scale(v))
                .add(panel.out.scale(depth)).subtract(cam);
        // Minecraft's text runs right and down; the panel's v runs up, so its
        // up axis is flipped.
        Matrix4f text = new Matrix4f(pose).mul(new Matrix4f(
                (float) panel.right.x * size, (float) panel.right.y * size, (float) panel.right.z * size, 0,
                (float) -panel.up.x * size, (float) -panel.up.y * size, (float) -panel.up.z * size, 0,
                (float) panel.out.x * size, (float) panel.out.y * size, (float) panel.out.z * size, 0,
                (float) at.x, (float) at.y, (float) at.z, 1));

        // Centres the string on u; y -4 centres a line about 8 pixels tall on v.
        float x = -font.width(string) / 2f;
        if (outline) {
            font.drawInBatch8xOutline(Component.literal(string).getVisualOrderText(),
                    x, -4, color, shadow, text, buffers, LIGHT);
        } else {
            font.drawInBatch(string, x, -4, color, false, text, buffers, Font.DisplayMode.NORMAL, 0, LIGHT);
        }
    }
}
