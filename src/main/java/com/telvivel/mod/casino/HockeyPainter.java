package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.net.HockeyState;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Draws the hockey layout: the rink is a flat texture, fenced by a gold rail
 * with a gap at each goal mouth. The puck and the mallets are glowing discs,
 * the mallets in player colours, and the scoreboard floats above the middle
 * of the rink.
 */
final class HockeyPainter {

    /**
     * The rink texture is looked up through Draw.game, the same helper that names other game
     * textures.
     */
    static final ResourceLocation RINK = Draw.game("hockey_rink");

    private static final int PUCK_COLOR = -2086852, GOAL_FLASH = -863622;
    private static final int[] MALLETS = {-53564, -14031873};

    private static final float RAIL = 1.9f, RAIL_UP = 1.3f, BOARD_UP = 44f, BOARD_TEXT = 0.22f;
    private static final int FLASH = 30;
    private static final int ROUND = 18;
    /** The puck is drawn this far {@code behind} (ticks) the client's clock. */
    private static final double BEHIND = 1.5;
    /** How far ahead the loop may ever guess. */
    private static final double AHEAD_MOST = 0.1;
    /** A jump wider than this between two readings is snapped instead of slid. */
    private static final double LEAP = 0.6;

    private HockeyPainter() {}

    static void draw(StationBlockEntity be, float pt, PoseStack pose, MultiBufferSource bufs, int light) {
        if (be.getLevel() == null) return;
        double[] anchor = be.kind().anchor("rink");
        // Anchor values are multiplied by 16, so every drawing coordinate below is in sixteenths
        // of the anchor's units. Puck and mallet offsets are scaled the same way.
        float cx = (float) anchor[0] * 16f, cz = (float) anchor[1] * 16f;
        float top = (float) anchor[2] * 16f;
        // hx and hz are the rink's half-width and half-length, and gw is half the goal mouth. The
        // rail and the puck clamp below are sized against these numbers.
        float hx = 13.76f, hz = 29.12f;
        float gw = 4.32f;

        Matrix4f mat = pose.last().pose();
        VertexConsumer lit = bufs.getBuffer(Draw.lit(RINK));
        // The rink floor goes down first. It and the rail are drawn even when there is no game
        // view.
        surface(lit, mat, cx - hx, cz - hz, cx + hx, cz + hz, top);

        // The gold rail: side walls run the full length, end walls leave a
        // gap at each goal mouth.
        VertexConsumer solid = bufs.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite gold = Draw.sprite("fluted_gold");
        // The side rails run RAIL past both ends so they cover the corners where they meet the end
        // walls.
        Draw.box(pose, solid, cx - hx - RAIL, top - 0.5f, cz - hz - RAIL, cx - hx, top + RAIL_UP, cz + hz + RAIL, gold, light);
        Draw.box(pose, solid, cx + hx, top - 0.5f, cz - hz - RAIL, cx + hx + RAIL, top + RAIL_UP, cz + hz + RAIL, gold, light);
        // There are two end walls. The north one sits just outside cz - hz, the south one starts
        // at cz + hz. Each is split into two pieces, leaving the span from -gw to +gw open as the
        // goal mouth.
        for (float edge : new float[]{cz - hz - RAIL, cz + hz}) {
            Draw.box(pose, solid, cx - hx, top - 0.5f, edge, cx - gw, top + RAIL_UP, edge + RAIL, gold, light);
            Draw.box(pose, solid, cx + gw, top - 0.5f, edge, cx + hx, top + RAIL_UP, edge + RAIL, gold, light);
        }

        Views.Hockey view = Views.hockey(be.getBlockPos());
        // Everything after this needs game state, so without a view only the rink and rail show.
        if (view == null) return;
        HockeyState s = view.state();
        VertexConsumer lines = bufs.getBuffer(Draw.lit(Draw.WHITE));

        // After a goal, the mouth on the puck's side blinks for the flash window.
        if (s.sinceGoal() < FLASH && s.winner() < 0) {
            // The puck's y sign picks the end that flashes. Once a winner is set, nothing flashes.
            boolean north = s.py() < 0;
            float edge = north ? cz - hz - RAIL : cz + hz;
            // The mouth is lit for 4 ticks and dark for 4: sinceGoal 0 to 3 is lit, 4 to 7 is
            // dark, and so on up to FLASH.
            if ((s.sinceGoal() / 4 & 1) == 0) {
                Draw.box(pose, solid, cx - gw, top - 0.4f, edge, cx + gw, top + 0.2f, edge + RAIL,
                        gold, LightTexture.FULL_BRIGHT, GOAL_FLASH);
            }
        }

        scoreboard(pose, bufs, s, cx, cz, top);

        // The render is drawn a little behind the clock so two readings
        // usually bracket it.
        double at = HockeyClient.clock(be.getBlockPos(), view) - BEHIND;
        HockeyState a = null, b = null;
        // This walk assumes recent() runs oldest first. a ends as the last reading at or before
        // at, and b as the first one after it.
        for (HockeyState r : view.recent()) {
            if (r.tick() <= at) { a = r; continue; }
            b = r; break;
        }
        boolean bracketed = a != null && b != null;
        // Because b.tick() > at >= a.tick(), the divisor is positive. For example, with a at tick
        // 10, b at tick 12 and at = 11, k is 0.5.
        double k = bracketed ? Mth.clamp((at - a.tick()) / (b.tick() - a.tick()), 0, 1) : 1;
        // With no reading at or before at, the first later reading is used as it stands, with from
        // and to the same and k = 1.
        HockeyState from = bracketed ? a : a != null ? a : b;
        HockeyState to = bracketed ? b : from;
        // Past the newest reading, guess ahead along its velocity, a short way at most.
        double ahead = bracketed || a == null
                ? 0
                : Mth.clamp((at - a.tick()) / 20.0, 0, AHEAD_MOST);
        float px = (float) slide(from.px(), to.px(), k) + (float) (to.vx() * ahead);
        float py = (float) slide(from.py(), to.py(), k) + (float) (to.vy() * ahead);
        // My own seat uses the local prediction when there is one.
        double[] mine = HockeyClient.ahead(be.getBlockPos(), view);
        // seat is only used to pick which mallet the prediction replaces.
        int seat = HockeyClient.seatAt(be.getBlockPos());
        if (mine != null) {
            px = (float) mine[0];
            py = (float) mine[1];
        }
        // Keep the puck on the rink.
        px = Mth.clamp(px, -0.785f, 0.785f);
        py = Mth.clamp(py, -1.97f, 1.97f);

        puck(lines, mat, cx + px * 16f, top, cz + py * 16f, 1.2f, 0.45f, PUCK_COLOR);

        for (int i = 0; i < 2; i++) {
            // An empty seat draws no mallet.
            if (s.players()[i] == null) continue;
            // Mallets slide like the puck, except my own when predicted.
            float mx = (float) slide(from.mx()[i], to.mx()[i], k);
            float my = (float) slide(from.my()[i], to.my()[i], k);
            if (mine != null && i == seat) {
                mx = (float) mine[2];
                my = (float) mine[3];
            }
            float mcx = cx + mx * 16f, mcz = cz + my * 16f;
            float r = 1.92f;
            // The mallet is a base disc 0.7 high with a narrower cap on top, tinted 35% toward
            // white.
            puck(lines, mat, mcx, top, mcz, r, 0.7f, MALLETS[i]);
            puck(lines, mat, mcx, top + 0.7f, mcz, r * 0.42f, 1.6f,
                    0xFF000000 | DjPainter.lerp(MALLETS[i] & 0xFFFFFF, 0xFFFFFF, 0.35f));
        }
    }

    /** Both boards show the score, names in their own colours, score between, games below. */
    private static void scoreboard(PoseStack pose, MultiBufferSource bufs, HockeyState s,
                                   float cx, float cz, float top) {
        // No board over an empty rink.
        if (s.players()[0] == null && s.players()[1] == null) return;
        Font font = Minecraft.getInstance().font;
        String a = s.names()[0].isEmpty() ? "Open" : s.names()[0];
        String b = s.names()[1].isEmpty() ? "Open" : s.names()[1];
        for (int end = 0; end < 2; end++) {
            pose.pushPose();
            pose.translate(cx, top + BOARD_UP, cz);
            // End 0 is turned half a turn so the two boards face opposite ends of the rink.
            if (end == 0) pose.mulPose(Axis.YP.rotationDegrees(180));
            // The negative y scale turns font space, whose y runs downward, the right way up.
            pose.scale(BOARD_TEXT, -BOARD_TEXT, BOARD_TEXT);
            String score = s.scores()[0] + " : " + s.scores()[1];
            String record = s.games()[0] + "  games  " + s.games()[1];
            // The extra 24 pixels keep gaps between the names and the score.
            int total = font.width(a) + font.width(b) + font.width(score) + 24;
            // Floor the span so a short board still spreads out.
            int w = Math.max(total, 120);
            Matrix4f m = pose.last().pose();
            // The names sit at the board's edges, and the score and game record are centred.
            font.drawInBatch(a, -w / 2f, 0, MALLETS[0], false, m, bufs, Font.DisplayMode.NORMAL, -1072559586, LightTexture.FULL_BRIGHT);
            font.drawInBatch(score, -font.width(score) / 2f, 0, GOAL_FLASH, false, m, bufs, Font.DisplayMode.NORMAL, -1072559586, LightTexture.FULL_BRIGHT);
            font.drawInBatch(b, w / 2f - font.width(b), 0, MALLETS[1], false, m, bufs, Font.DisplayMode.NORMAL, -1072559586, LightTexture.FULL_BRIGHT);
            font.drawInBatch(record, -font.width(record) / 2f, 11, -1515280, false, m, bufs, Font.DisplayMode.NORMAL, -1072559586, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
    }

    /** Ease small steps so corrections read as motion; big jumps snap. */
    private static double slide(double from, double to, double k) {
        // Inside LEAP the value eases by k: from 0.2 to 0.4 at k 0.5 gives 0.3. A change larger
        // than 0.6 jumps straight to to.
        return Math.abs(to - from) > LEAP ? to : from + (to - from) * k;
    }

    /**
     * This is one quad with full-bright light, with UV 0..1 stretching the whole texture over the
     * rink.
     */
    private static void surface(VertexConsumer c, Matrix4f m, float x0, float z0, float x1, float z1, float y) {
        c.addVertex(m, x0, y, z0).setColor(0xFFFFFFFF).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
        c.addVertex(m, x0, y, z1).setColor(0xFFFFFFFF).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        c.addVertex(m, x1, y, z1).setColor(0xFFFFFFFF).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        c.addVertex(m, x1, y, z0).setColor(0xFFFFFFFF).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
    }

    /** A flat disc up top and a darker side under it, both painted in the colour. */
    private static void puck(VertexConsumer c, Matrix4f m, float x, float y, float z,
                             float r, float h, int rgb) {
        // The side is the colour pulled 35% toward black, with alpha forced to opaque.
        int side = 0xFF000000 | DjPainter.lerp(rgb & 0xFFFFFF, 0x000000, 0.35f);
        // The disc is made of ROUND wedges. Each top wedge is a quad that repeats the centre
        // vertex, and the rim piece under it is a quad from y to y + h.
        for (int n = 0; n < ROUND; n++) {
            double a0 = 2 * Math.PI * n / ROUND, a1 = 2 * Math.PI * (n + 1) / ROUND;
            float x0 = (float) Math.cos(a0), z0 = (float) Math.sin(a0);
            float x1 = (float) Math.cos(a1), z1 = (float) Math.sin(a1);
            int v = rgb;
            c.addVertex(m, x, y + h, z).setColor(v).setUv(0.5f, 0.5f).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x + x1 * r, y + h, z + z1 * r).setColor(v).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x + x0 * r, y + h, z + z0 * r).setColor(v).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x, y + h, z).setColor(v).setUv(0.5f, 0.5f).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x + x0 * r, y, z + z0 * r).setColor(side).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x + x0 * r, y + h, z + z0 * r).setColor(side).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x + x1 * r, y + h, z + z1 * r).setColor(side).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
            c.addVertex(m, x + x1 * r, y, z + z1 * r).setColor(side).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        }
    }
}
