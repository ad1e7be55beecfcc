/*
 * Draws one alley station in the block's pose: the textured lane, the banded hump and the gully
 * bed past it, the textured target board, fading rings over sunk cups, the marquee panel with its
 * text, the tray of waiting balls and the balls in flight. Positions come from Alley in its own
 * units and are scaled by PX before each vertex is emitted. The lane, hump, target and tray are
 * drawn even with no AlleyState; the rings and flying balls need one.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.Alley;
import com.primeapi.mod.casino.net.AlleyState;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The alley: the lane, the hump and gully past it, the target board with its sunk-cup rings,
 * the marquee scoreboard, the tray of waiting balls and the balls in flight.
 */
final class AlleyPainter {
    private static final ResourceLocation LANE = Draw.game("alley_lane");
    private static final ResourceLocation TARGET = Draw.game("alley_target");
    private static final int BRASS = 0xFFC9A227;
    private static final int GULLY = 0xFF06040A;
    static final int BALL = 0xFFB86A2C;
    private static final int EDGE = 0xFFFF2EC4;
    private static final int GLOW_GOLD = 0xFFFFE27A;
    private static final int GLOW_PINK = 0xFFFF4FD8;

    /**
     * Every Alley coordinate is multiplied by this before it becomes a vertex, so one Alley unit
     * spans 16 units of the pose.
     */
    private static final float PX = 16f;
    /**
     * Ball radius in pose units, shared by flying balls and the tray, where it also lifts each
     * ball so it rests on the lane.
     */
    private static final float BALL_R = 1.36f;

    private AlleyPainter() {}

    // Ticks a sunk cup's ring stays lit while it fades out.
    private static final int LIT = 24;

    /**
     * Without a level nothing is drawn. With no AlleyState, the marquee falls back to its idle
     * line and the tray shows nine balls.
     */
    static void draw(StationBlockEntity station, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (station.getLevel() == null) return;
        AlleyState s = Views.alleyAt(station.getBlockPos());
        long tick = station.getLevel().getGameTime();
        var m = pose.last().pose();

        lane(buffers.getBuffer(Draw.lit(LANE)), m, light);
        VertexConsumer glow = buffers.getBuffer(Draw.lit(Draw.WHITE));
        hump(glow, m, light);
        target(buffers.getBuffer(Draw.lit(TARGET)), m);
        if (s != null) lit(glow, m, s, tick, partialTick);
        marquee(glow, m, pose, buffers, s, tick);
        tray(glow, m, s, tick);

        // Balls in flight, interpolated between the roll's recorded ticks.
        if (s == null) return;
        for (AlleyState.Rolled r : s.rolls()) {
            Alley.Roll roll = AlleyClient.roll(r);
            // Ticks since the roll started, with the partial tick added so motion is smooth
            // between frames.
            double t = tick - r.at() + partialTick;
            // Interpolation needs a recorded tick i+1, so a roll with 10 recorded ticks is drawn
            // only while t is in [0, 9).
            if (t < 0 || t >= roll.ticks().size() - 1) continue;
            int i = (int) Math.floor(t);
            double[] a = roll.ticks().get(i), b = roll.ticks().get(i + 1);
            // For example, t = 3.25 gives i = 3 and k = 0.25, a quarter of the way from tick 3 to
            // tick 4.
            double k = t - i;
            HoopsPainter.ball(glow, m,
                    (float) Mth.lerp(k, a[0], b[0]) * PX,
                    (float) Mth.lerp(k, a[1], b[1]) * PX,
                    (float) Mth.lerp(k, a[2], b[2]) * PX,
                    BALL_R, BALL);
        }
    }

    private static void lane(VertexConsumer to, org.joml.Matrix4f m, int light) {
        float lo = 2.24f, hi = 29.76f; // gutter to gutter
        // One flat quad runs from z = 0 to z = 3.7 Alley units, with its height taken from laneY
        // only at those two ends.
        float z1 = 3.7f, y0 = (float) Alley.laneY(0) * PX, y1 = (float) Alley.laneY(z1) * PX;
        // The texture's u runs from the hi edge (u = 0) to the lo edge (u = 1).
        to.addVertex(m, lo, y0, 0).setColor(-1).setUv(1, 0).setLight(light);
        to.addVertex(m, lo, y1, z1 * PX).setColor(-1).setUv(1, 1).setLight(light);
        to.addVertex(m, hi, y1, z1 * PX).setColor(-1).setUv(0, 1).setLight(light);
        to.addVertex(m, hi, y0, 0).setColor(-1).setUv(0, 0).setLight(light);
    }

    /**
     * The hump at the end of the lane, drawn as five bands following Alley's lane height, then the
     * gully bed sloping down past it.
     */
    private static void hump(VertexConsumer to, org.joml.Matrix4f m, int light) {
        float lo = 2.24f, hi = 29.76f; // lane width
        double base = Alley.laneY(3.7);
        int steps = 5;
        for (int i = 0; i < steps; i++) {
            double a = (double) i / steps, b = (double) (i + 1) / steps;
            // Each band covers a fifth of the 0.25 units past the lane's end at 3.7, so the hump
            // ends at 3.95, which is 63.2 pose units.
            float za = (float) (3.7 + 0.25 * a) * PX;
            float zb = (float) (3.7 + 0.25 * b) * PX;
            // Height rises as 0.1·a², so the slope starts flat and steepens. Band i = 2 (a = 0.4,
            // b = 0.6) rises from 0.016 to 0.036 above the lane's end.
            float ya = (float) (base + 0.1 * a * a) * PX;
            float yb = (float) (base + 0.1 * b * b) * PX;
            int shade = (i % 2 == 0) ? BRASS : 0xFFB38E1E; // alternating brass bands
            quad(to, m, lo, ya, za, lo, yb, zb, hi, yb, zb, hi, ya, za, shade, light);
        }
        // The gully bed past the hump.
        float top = (float) (base + 0.1) * PX, z0 = 63.2f;
        float foot = 64.0f, footY = 0.8f * PX;
        // The bed drops from the hump's end to height 12.8 at z = 64, one Alley unit from the
        // lane's start.
        quad(to, m, hi, top, z0, hi, footY, foot, lo, footY, foot, lo, top, z0, GULLY, light);
    }

    private static void target(VertexConsumer to, org.joml.Matrix4f m) {
        double half = 0.86; // half the board's width
        // Corners come from Alley.onBoard(u, w, lift): u across ±0.86, w from 0 up to 1.95, with
        // no lift. The board is lit at full brightness, not by the block's light.
        double[] a = Alley.onBoard(half, 1.95, 0), b = Alley.onBoard(half, 0.0, 0);
        double[] c = Alley.onBoard(-half, 0.0, 0), d = Alley.onBoard(-half, 1.95, 0);
        to.addVertex(m, (float) a[0] * PX, (float) a[1] * PX, (float) a[2] * PX).setColor(-1).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, (float) b[0] * PX, (float) b[1] * PX, (float) b[2] * PX).setColor(-1).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, (float) c[0] * PX, (float) c[1] * PX, (float) c[2] * PX).setColor(-1).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, (float) d[0] * PX, (float) d[1] * PX, (float) d[2] * PX).setColor(-1).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
    }

    /**
     * A fading ring over the cup or ring each scoring roll sank into, lit for LIT ticks from the
     * moment it sank.
     */
    private static void lit(VertexConsumer to, org.joml.Matrix4f m, AlleyState s, long tick, float partialTick) {
        for (AlleyState.Rolled r : s.rolls()) {
            // Only rolls with a positive score get a ring.
            if (r.score() <= 0) continue;
            Alley.Roll roll = AlleyClient.roll(r);
            // Ticks since the sink moment, which is the roll's start plus its sunkAt offset.
            double since = tick - (r.at() + roll.sunkAt()) + partialTick;
            if (since < 0 || since >= LIT) continue;
            double[] ring = where(r.score(), roll.u(), roll.w());
            if (ring == null) continue;
            // Alpha falls linearly over LIT ticks. At since = 6 it is 255 × 0.75 = 191; at 24 the
            // ring is skipped.
            int alpha = (int) (255 * (1 - since / LIT));
            // & binds tighter than |, so only the chosen colour is masked to its RGB, and the
            // computed alpha fills the top byte. A score of 100 glows pink; any other glows gold.
            int color = (alpha << 24) | (r.score() == 100 ? GLOW_PINK : GLOW_GOLD) & 0xFFFFFF;
            circle(to, m, ring[0], ring[1], ring[2], color);
        }
    }

    /** The ring scoring this many points at u,w: the nearest such cup if the ball is over it, else the first such ring. */
    private static double[] where(int score, double u, double w) {
        double[] best = null;
        double near = Double.MAX_VALUE;
        for (double[] c : Alley.CUPS) {
            // Each CUPS entry is read as score, u, w, radius. The nearest cup with a matching
            // score wins.
            double d = Math.hypot(u - c[1], w - c[2]);
            if ((int) c[0] == score && d < near) {
                near = d;
                best = new double[]{c[1], c[2], c[3]};
            }
        }
        // The cup counts only if the ball lies within its radius plus 0.085. Otherwise the first
        // RING with that score is used, and null is returned if neither matches.
        if (best != null && near < best[2] + 0.085) return best;
        for (double[] r : Alley.RINGS) {
            if ((int) r[0] == score) return new double[]{r[1], r[2], r[3]};
        }
        return null;
    }

    private static void circle(VertexConsumer to, org.joml.Matrix4f m, double cu, double cw, double radius, int argb) {
        // 40 segments of 9° each make up a band from radius − 0.03 to radius + 0.03, lifted 0.012
        // off the board so it sits over the board's surface.
        int around = 40;
        double width = 0.03;
        for (int i = 0; i < around; i++) {
            double a0 = 2 * Math.PI * i / around, a1 = 2 * Math.PI * (i + 1) / around;
            double[] p0 = Alley.onBoard(cu + Math.cos(a0) * (radius - width), cw + Math.sin(a0) * (radius - width), 0.012);
            double[] p1 = Alley.onBoard(cu + Math.cos(a0) * (radius + width), cw + Math.sin(a0) * (radius + width), 0.012);
            double[] p2 = Alley.onBoard(cu + Math.cos(a1) * (radius + width), cw + Math.sin(a1) * (radius + width), 0.012);
            double[] p3 = Alley.onBoard(cu + Math.cos(a1) * (radius - width), cw + Math.sin(a1) * (radius - width), 0.012);
            quad(to, m, (float) p0[0] * PX, (float) p0[1] * PX, (float) p0[2] * PX, (float) p1[0] * PX, (float) p1[1] * PX, (float) p1[2] * PX,
                    (float) p2[0] * PX, (float) p2[1] * PX, (float) p2[2] * PX, (float) p3[0] * PX, (float) p3[1] * PX, (float) p3[2] * PX, argb, LightTexture.FULL_BRIGHT);
        }
    }

    // ---- scoreboard ----

    private static final float MAR_ZN = 90.509995f, MAR_X0 = 2.8400002f, MAR_X1 = 29.16f;

    /**
     * The marquee above the target board: a framed panel with the title, the score, balls left or
     * best score, and the winner line when there is one.
     */
    private static void marquee(VertexConsumer glow, org.joml.Matrix4f m, PoseStack pose, MultiBufferSource buffers, AlleyState s, long tick) {
        float z = MAR_ZN, x0 = MAR_X0, x1 = MAR_X1;
        // the frame, then the dark panel inset in it
        float y0 = (float) Alley.onBoard(0, 1.95, 0)[1] * PX + 0.8f;
        float y1 = 40.8f;
        quadNorth(glow, m, x0, y0, x1, y1, z, EDGE);
        // The panel is inset 0.4 on each side at a slightly smaller z than the frame, and the text
        // below uses z − 0.04, so the three layers never share a depth.
        quadNorth(glow, m, x0 + 0.4f, y0 + 0.4f, x1 - 0.4f, y1 - 0.4f, z - 0.02f, 0xF0120A1E);

        Font font = Minecraft.getInstance().font;
        // A game counts as running when it has a start tick (startedAt ≥ 0) and is not over. A
        // finished game shows its score; otherwise a positive best score is shown, else the idle
        // prompt.
        boolean playing = s != null && s.startedAt() >= 0 && !s.over();
        String line = playing ? AlleyClient.shownScore(s, tick) + "   " + s.balls() + " BALLS"
                : (s != null && s.over() && s.startedAt() >= 0) ? "SCORE " + s.score()
                : (s != null && s.best() > 0) ? "BEST " + s.best() : "PLAY!";
        float mx = (x0 + x1) / 2f;
        // Usable width leaves a 0.8 margin at each side: 29.16 − 2.84 − 1.6 = 24.72.
        float wide = x1 - x0 - 1.6f;
        String title = "PRIME ROLL";
        text(font, pose, buffers, title, mx, y1 - 1.2f, z - 0.04f, Math.min(0.2f, wide / font.width(title)), GLOW_PINK);
        text(font, pose, buffers, line, mx, y1 - 4.4f, z - 0.04f, Math.min(0.17f, wide / font.width(line)), 0xFFF2D27A);
        if (s != null && s.winnerScore() > 0) {
            // An empty winner name with a positive winner score is shown as a tie.
            String wins = s.winner().isEmpty() ? "TIE " + s.winnerScore() : s.winner() + " WINS " + s.winnerScore();
            text(font, pose, buffers, wins, mx, y1 - 7.0f, z - 0.04f, Math.min(0.12f, wide / font.width(wins)), 0xFF29E3FF);
        }
    }

    private static void text(Font font, PoseStack pose, MultiBufferSource buffers, String words, float middle, float top, float z,
                              float scale, int color) {
        pose.pushPose();
        // The negative scale mirrors the text, so glyphs drawn from x = 0 run toward −x. Starting
        // half the scaled width to the right of middle centres the text, and the flipped y lets
        // lines grow downward from top.
        pose.translate(middle + font.width(words) * scale / 2f, top, z);
        pose.scale(-scale, -scale, -scale);
        font.drawInBatch(words, 0, 0, color, false, pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** The balls still waiting to be rolled, lined up at the near end of the lane. */
    private static void tray(VertexConsumer to, org.joml.Matrix4f m, AlleyState s, long tick) {
        // With no running game, nine balls are shown; a finished game shows none.
        int waiting = 9;
        if (s != null && s.startedAt() >= 0 && !s.over()) {
            waiting = s.balls();
            for (AlleyState.Rolled r : s.rolls()) {
                // A running roll is taken off the count only while its score is negative and its
                // recorded path is still playing.
                if (r.score() >= 0) continue;
                if (tick >= r.at() + AlleyClient.roll(r).ticks().size()) continue; // roll already finished
                waiting--;
            }
        } else if (s != null && s.over() && s.startedAt() >= 0) {
            waiting = 0;
        }
        // Balls rest on the lane height just past its start, raised by their radius.
        float y = (float) Alley.laneY(0.05) * PX + BALL_R;
        float z = 0.9f;
        float step = 2.856f;
        // Nine slots centred on x = 16: the first at 16 − 4 × 2.856 = 4.576 and the ninth at
        // 27.424. Math.max keeps a negative count from drawing anything.
        float first = 16f - step * 8 / 2f;
        for (int i = 0; i < Math.max(0, waiting); i++) HoopsPainter.ball(to, m, first + i * step, y, z, BALL_R, BALL);
    }

    // ---- emitters ----

    private static void quad(VertexConsumer to, org.joml.Matrix4f m, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int argb, int light) {
        // Corners go in the order given, with UVs at (0,0), (0,1), (1,1), (1,0), and one colour
        // and light for all four.
        to.addVertex(m, ax, ay, az).setColor(argb).setUv(0, 0).setLight(light);
        to.addVertex(m, bx, by, bz).setColor(argb).setUv(0, 1).setLight(light);
        to.addVertex(m, cx, cy, cz).setColor(argb).setUv(1, 1).setLight(light);
        to.addVertex(m, dx, dy, dz).setColor(argb).setUv(1, 0).setLight(light);
    }

    /**
     * A flat rectangle at a single z, lit at full brightness, wound from (x1, y1) through (x1, y0)
     * and (x0, y0) to (x0, y1).
     */
    private static void quadNorth(VertexConsumer to, org.joml.Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        to.addVertex(m, x1, y1, z).setColor(argb).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y0, z).setColor(argb).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y0, z).setColor(argb).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y1, z).setColor(argb).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
    }
}
