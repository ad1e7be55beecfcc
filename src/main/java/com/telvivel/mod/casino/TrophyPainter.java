/*
 * Draws the board face of a station's best-scores display from the trophy state stored for the
 * station's position. A title is written first, then a fixed loop lays out six plaques, each with
 * a bordered glass panel and a gold cup. Only plaques that have a matching entry in the state's
 * board list also get four lines of text. When there is no state, every plaque still shows its
 * frame and cup. All text goes through one helper that centres it and mirrors it to read correctly
 * on the face.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.net.TrophyState;
import com.primeapi.mod.casino.station.StationBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/**
 * The tonight's-best board: six plaques in two rows of three, each with a
 * small gold trophy and, when a record exists, the game, what is counted,
 * the best score and who holds it. Plaques are drawn even when there is no
 * record yet.
 */
final class TrophyPainter {
    // board width and the depth of its face, in model pixels
    private static final float WIDE = 80f;
    /**
     * Frame, glass and text sit at small, different offsets from this depth so that the layers
     * never share a plane and do not flicker against each other.
     */
    private static final float FACE = 12f;

    // plaque margins, spacing between plaques, and the bottom/top of each row
    private static final float LEFT = 2.5f;
    private static final float RIGHT = WIDE - LEFT;
    private static final float GAP = 2f;
    /**
     * Index 0 is the upper row (y 22 to 39), used for plaques 0 to 2, and index 1 is the lower row
     * (y 4 to 21), chosen by i / 3.
     */
    private static final float[][] ROWS = { { 22f, 39f }, { 4f, 21f } };

    private static final int EDGE = 0xFFFF2EC4;
    /**
     * Colours are packed as ARGB; the 0xF0 alpha leaves the glass slightly see-through.
     */
    private static final int GLASS = 0xF0120A1E;
    private static final int PINK = 0xFFFF4FD8;
    private static final int GOLD = 0xFFF2D27A;
    private static final int DIM = 0xFF8C7FA0;
    private static final int WHITE = 0xFFF4F2F8;
    private static final int CYAN = 0xFF29E3FF;

    private TrophyPainter() {}

    static void draw(StationBlockEntity station, PoseStack pose, MultiBufferSource buffers, int light) {
        TrophyState state = Views.trophiesAt(station.getBlockPos());
        Matrix4f matrix = pose.last().pose();
        Font font = Minecraft.getInstance().font;

        VertexConsumer glow = buffers.getBuffer(Draw.lit(Draw.WHITE));
        text(font, pose, buffers, "TONIGHT'S BEST", WIDE / 2f, 45f, 11.9f, 0.30f, PINK);

        List<TrophyState.Board> boards = state == null ? List.of() : state.boards();
        // Three plaques share the span between the margins, less two gaps: (77.5 - 2.5 - 4) / 3 ≈
        // 23.67 units each.
        float width = (RIGHT - LEFT - 2f * GAP) / 3f;
        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite gold = Draw.sprite("fluted_gold");

        for (int i = 0; i < 6; i++) {
            float[] row = ROWS[i / 3];
            // The column is measured from the left as the viewer sees it, then flipped because
            // model x runs the other way; for i = 1, seenLeft ≈ 28.17, x1 ≈ 51.83 and x0 ≈ 28.17.
            float seenLeft = LEFT + (i % 3) * (width + GAP);
            float x1 = WIDE - seenLeft;
            float x0 = x1 - width;
            float mid = (x0 + x1) / 2f;

            quadNorth(glow, matrix, x0, row[0], x1, row[1], FACE - 0.05f, EDGE);
            // Insetting the glass by 0.4 on every side leaves a 0.4-wide EDGE-coloured border
            // showing around it.
            quadNorth(glow, matrix, x0 + 0.4f, row[0] + 0.4f, x1 - 0.4f, row[1] - 0.4f, FACE - 0.08f, GLASS);

            // the plaque's trophy
            trophy(pose, sheet, gold, mid, row[1] - 6.6f, 10.4f);

            // Plaques past the end of the list keep only their frame and cup.
            if (i >= boards.size()) continue;
            TrophyState.Board board = boards.get(i);
            // Each line's scale is the smaller of a fixed cap and the room divided by the text's
            // width, so long text shrinks to fit. For example, 200 pixels of text gives 22.07 /
            // 200 ≈ 0.11. Math.max(1, ...) avoids dividing by zero on an empty string.
            float room = width - 1.6f;
            text(font, pose, buffers, board.game(), mid, row[1] - 7.2f, FACE - 0.12f,
                    Math.min(0.16f, room / Math.max(1, font.width(board.game()))), GOLD);
            text(font, pose, buffers, board.counted(), mid, row[1] - 9.1f, FACE - 0.12f,
                    Math.min(0.11f, room / Math.max(1, font.width(board.counted()))), DIM);
            // An empty holder name shows "-" in place of a score and "Be the first" in DIM.
            String best = board.name().isEmpty() ? "-" : String.valueOf(board.best());
            text(font, pose, buffers, best, mid, row[1] - 10.6f, FACE - 0.12f,
                    Math.min(0.30f, room / Math.max(1, font.width(best))), WHITE);
            String who = board.name().isEmpty() ? "Be the first" : board.name();
            text(font, pose, buffers, who, mid, row[0] + 2.4f, FACE - 0.12f,
                    Math.min(0.15f, room / Math.max(1, font.width(who))),
                    board.name().isEmpty() ? DIM : CYAN);
        }
    }

    /**
     * A small gold cup built from stacked boxes: a stepped base, a stem, the
     * bowl and two handles.
     */
    private static void trophy(PoseStack pose, VertexConsumer sheet, TextureAtlasSprite gold,
                               float x, float foot, float z) {
        // The cup is about 5.4 units tall, so with foot at row[1] - 6.6 its rim ends 1.2 below the
        // plaque top. The handles overlap the bowl's height on either side.
        Draw.box(pose, sheet, x - 1.6f, foot, z - 0.8f, x + 1.6f, foot + 0.6f, z + 0.8f, gold, LightTexture.FULL_BRIGHT);
        Draw.box(pose, sheet, x - 1.1f, foot + 0.6f, z - 0.55f, x + 1.1f, foot + 1.1f, z + 0.55f, gold, LightTexture.FULL_BRIGHT);
        Draw.box(pose, sheet, x - 0.3f, foot + 1.1f, z - 0.3f, x + 0.3f, foot + 2.6f, z + 0.3f, gold, LightTexture.FULL_BRIGHT);
        Draw.box(pose, sheet, x - 1.5f, foot + 2.6f, z - 0.9f, x + 1.5f, foot + 3.2f, z + 0.9f, gold, LightTexture.FULL_BRIGHT);
        Draw.box(pose, sheet, x - 1.9f, foot + 3.2f, z - 1.1f, x + 1.9f, foot + 5.4f, z + 1.1f, gold, LightTexture.FULL_BRIGHT);
        Draw.box(pose, sheet, x - 2.7f, foot + 3.6f, z - 0.25f, x - 1.9f, foot + 4.9f, z + 0.25f, gold, LightTexture.FULL_BRIGHT);
        Draw.box(pose, sheet, x + 1.9f, foot + 3.6f, z - 0.25f, x + 2.7f, foot + 4.9f, z + 0.25f, gold, LightTexture.FULL_BRIGHT);
    }

    // Draws the words centred on middle; the negative scale mirrors the text
    // to read correctly on the board's face.
    private static void text(Font font, PoseStack pose, MultiBufferSource buffers, String words,
                             float middle, float top, float z, float scale, int color) {
        pose.pushPose();
        // The mirrored x scale makes text run toward negative x, so drawing starts half the scaled
        // width right of middle. For example, 100 pixels at scale 0.1 spans middle + 5 to middle -
        // 5.
        pose.translate(middle + font.width(words) * scale / 2f, top, z);
        pose.scale(-scale, -scale, -scale);
        font.drawInBatch(words, 0f, 0f, color, false, pose.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Emits one flat, full-bright quad with corners in the order x1y1, x1y0, x0y0, x0y1, and UVs
     * spanning 0 to 1.
     */
    private static void quadNorth(VertexConsumer to, Matrix4f m,
                                  float x0, float y0, float x1, float y1, float z, int argb) {
        to.addVertex(m, x1, y1, z).setColor(argb).setUv(1f, 0f).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y0, z).setColor(argb).setUv(1f, 1f).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y0, z).setColor(argb).setUv(0f, 1f).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y1, z).setColor(argb).setUv(0f, 0f).setLight(LightTexture.FULL_BRIGHT);
    }
}
