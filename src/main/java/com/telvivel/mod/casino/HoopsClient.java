package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.game.Hoops;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.HoopsState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player's side of a hoops machine: finding the machine you stand at,
 * aiming and shooting (hold right click to set the ball, let go to shoot),
 * the ball held in first person, and the HUD with its strength meter. The
 * meter's gold band is resampled every fourth tick.
 */
final class HoopsClient {

    private HoopsClient() {}

    static final String GAME = "arcade_hoops";
    private static final int BAND_EVERY = 4, BAND_SAMPLES = 60;
    /** Where the ball sits in first-person item space. */
    private static final double BALL_X = 0, BALL_Y = -0.26, BALL_Z = -0.42;
    /** How far the ball rises per unit of strength while set. */
    private static final double SET_RISE = 0.09;

    private static boolean wasDown;
    private static double drawnFrom = -1;
    private static double[] band;
    private static long bandAt;

    /**
     * This returns the first hoops machine whose player is me and where StanceClient places me, or
     * null. Every handler below does nothing without it.
     */
    static Map.Entry<BlockPos, HoopsState> mine() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        for (var e : Views.hoops()) {
            if (mc.player.getUUID().equals(e.getValue().player())
                    && StanceClient.at(e.getKey())) {
                return e;
            }
        }
        return null;
    }

    /** Game ticks into the run by the client's clock; Long.MAX_VALUE when there is no start. */
    static long into(HoopsState s) {
        Minecraft mc = Minecraft.getInstance();
        return s.startedAt() >= 0 && mc.level != null
                ? mc.level.getGameTime() - s.startedAt() : Long.MAX_VALUE;
    }

    static long length(HoopsState s) {
        // A game is 800 ticks, which is 40 seconds. Overtime adds 200 ticks (10 seconds), matching
        // the how-to-play text.
        return 800 + (s.overtime() ? 200 : 0);
    }

    static boolean running(HoopsState s) {
        long t = into(s);
        // Excluding t < 0 keeps the countdown from counting as running. Long.MAX_VALUE, meaning no
        // start, is never running.
        return t >= 0 && t < length(s);
    }

    /**
     * My look direction in the station's own frame as {yaw in radians, pitch
     * in degrees}, or null when the block at {@code core} is not a station.
     */
    static double[] view(Minecraft mc, BlockPos core) {
        BlockState bs = mc.level.getBlockState(core);
        if (!(bs.getBlock() instanceof StationBlock sb)) return null;
        Place place = sb.place(core, bs);
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1);
        double[] from = place.local(eye.x, eye.y, eye.z);
        double[] to = place.local(eye.x + look.x, eye.y + look.y, eye.z + look.z);
        double dx = to[0] - from[0], dy = to[1] - from[1], dz = to[2] - from[2];
        // Yaw is measured from +z toward +x. Pitch is the angle above the horizontal, positive
        // looking up.
        return new double[]{Math.atan2(dx, dz),
                Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))};
    }

    /** At my machine, clicks are swallowed; left click starts a game when none is running. */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Map.Entry<BlockPos, HoopsState> at = mine();
        if (at == null) return;
        // Every click at my machine is swallowed, and the arm does not swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        // into >= 0 rules out the countdown, and Long.MAX_VALUE passes it, so left click starts a
        // game only when none is running or counting down.
        if (event.isAttack() && !running(at.getValue()) && into(at.getValue()) >= 0) {
            PacketDistributor.sendToServer(
                    new CasinoNet.Act(at.getKey(), 2, 0, 0));
        }
    }

    // ---- aiming ----

    /** Per-frame: right-click edges so a held button sets exactly one ball. */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, HoopsState> at = mine();
        if (at == null || mc.player == null) {
            drawnFrom = -1;
            wasDown = mc.options.keyUse.isDown();
            return;
        }
        HoopsState s = at.getValue();
        boolean down = mc.options.keyUse.isDown() && mc.screen == null;
        double now = SlotView.clock();
        // The ball is set only on a fresh press, with no ball already set and a game running.
        // Holding the button across frames does not set another ball.
        if (down && !wasDown && drawnFrom < 0 && running(s)) {
            drawnFrom = now;
            PacketDistributor.sendToServer(
                    new CasinoNet.Act(at.getKey(), 3, 0, 0));
        } else if (!down && drawnFrom >= 0) {
            // held is measured in SlotView clock units, the same clock setting() uses for
            // strength.
            double held = now - drawnFrom;
            // drawnFrom is cleared before the checks, so a release after the game ends drops the
            // ball without shooting.
            drawnFrom = -1;
            double[] v = view(mc, at.getKey());
            if (v != null && running(s)) {
                // The low 32 bits carry the yaw float bits, masked so a negative int does not
                // sign-extend. The high 32 bits carry the pitch.
                long packed = Float.floatToIntBits((float) v[0]) & 0xFFFFFFFFL
                        | (long) Float.floatToIntBits((float) v[1]) << 32;
                PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(),
                        1, packed, Float.floatToIntBits((float) held)));
                mc.player.swing(InteractionHand.MAIN_HAND);
            }
        }
        wasDown = down;
    }

    /** Strength while set (the meter shows it), -1 while free. */
    static double setting() {
        return drawnFrom < 0 ? -1 : Hoops.strength(SlotView.clock() - drawnFrom);
    }

    /** Every fourth tick: where the gold band stands right now. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, HoopsState> at = mine();
        if (at == null || mc.level == null) {
            band = null;
            return;
        }
        long now = mc.level.getGameTime();
        // The band is resampled only once BAND_EVERY game ticks have passed since the last sample.
        if (now - bandAt >= BAND_EVERY) {
            bandAt = now;
            // Sample the band for where I look now and where the hoop stands.
            double[] v = view(mc, at.getKey());
            long t = into(at.getValue());
            // Outside a running game the hoop is sampled at t = 0, its starting place.
            band = v == null ? null : Hoops.band(
                    Hoops.hoopX(running(at.getValue()) ? t : 0), v[0], v[1], BAND_SAMPLES);
        }
    }

    static void reset() {
        drawnFrom = -1;
        band = null;
    }

    // ---- the ball ----

    /** Replaces the hand render; while a game runs, draws the ball held in both hands. */
    static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The vanilla hand is cancelled first, so every return below leaves it undrawn.
        event.setCanceled(true);
        Map.Entry<BlockPos, HoopsState> at = mine();
        if (event.getHand() != InteractionHand.MAIN_HAND || player == null
                || at == null || !running(at.getValue())) {
            return;
        }
        var dispatcher = mc.getEntityRenderDispatcher();
        if (!(dispatcher.getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        HoopsState s = at.getValue();
        // No ball in hand for a few ticks after the last shot.
        long sinceThrow = s.shots().isEmpty() ? Long.MAX_VALUE
                : mc.level.getGameTime() - s.shots().get(s.shots().size() - 1).at();
        if (sinceThrow < 6) return;
        double set = Math.max(0, setting());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        pose.pushPose();
        // At a scale of 1/16, ball and arm positions below are in sixteenths. The Y and Z
        // constants are multiplied by 16 to match.
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        // The ball rises SET_RISE per unit of strength while it is set. Before a set, set is 0.
        double bx = BALL_X, by = (BALL_Y + SET_RISE * set) * 16, bz = BALL_Z * 16;
        double r = 0.12 * 16;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // Both arms reach to either side of the ball.
        BarPose.arm(pose, buffers, event.getPackedLight(), renderer, player, -1, slim,
                new double[]{6.72, -15.2, 0.8}, new double[]{bx + r * 0.85, by - r * 0.2, bz + r * 0.3});
        BarPose.arm(pose, buffers, event.getPackedLight(), renderer, player, 1, slim,
                new double[]{-6.72, -15.2, 0.8}, new double[]{bx - r * 0.85, by - r * 0.2, bz + r * 0.3});
        HoopsPainter.ball(buffers.getBuffer(Draw.lit(Draw.WHITE)),
                pose.last().pose(), (float) bx, (float) by, (float) bz, (float) r, -1016806);
        pose.popPose();
    }

    private static final int GOLD = -863622, PALE = -1515280, DIM = -7569504, PINK = -45096, CYAN = -14031873;
    private static final int GLASS = -804124130;

    // ---- the HUD ----

    /** Clock, scores, countdown, strength meter, key hints and, between games, how to play. */
    static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, HoopsState> at = mine();
        if (at == null || mc.player == null || mc.options.hideGui) return;
        HoopsState s = at.getValue();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight(), cx = w / 2;

        int y = 6, rw = 240;
        long t = into(s);
        boolean running = running(s), counting = t < 0;
        boolean vs = !s.versus().isEmpty();
        // The border fill is 1 pixel larger than the glass. The versus line adds 11 pixels of
        // height.
        g.fill(cx - rw / 2 - 1, y - 1, cx + rw / 2 + 1, y + (vs ? 37 : 26), -3562969);
        g.fill(cx - rw / 2, y, cx + rw / 2, y + (vs ? 36 : 25), GLASS);
        // Remaining seconds are rounded up: at t = 0 this gives (800 + 19) / 20 = 40, and at t =
        // 781 it gives 1.
        String time = running ? String.valueOf(Math.max(0, (length(s) - t + 19) / 20))
                + (s.overtime() ? "  overtime" : "s") : (counting ? "Get ready" : "Game over");
        g.drawString(font, "PRIME HOOPS", cx - rw / 2 + 6, y + 4, PINK, false);
        g.drawString(font, time, cx + rw / 2 - 6 - font.width(time), y + 4,
                running && t >= 600 ? PINK : GOLD, false);
        String you = s.name() + "  " + s.score();
        g.drawString(font, you, cx - rw / 2 + 6, y + 15, GOLD, false);
        String best = "Best " + s.best() + (s.bestName().isEmpty() ? "" : "  " + s.bestName());
        g.drawString(font, best, cx + rw / 2 - 6 - font.width(best), y + 15, DIM, false);
        if (vs) {
            String rival = s.versus() + "  " + s.versusScore();
            g.drawString(font, rival, cx - rw / 2 + 6, y + 26, CYAN, false);
        }
        // t < 800 keeps the triple-points notice out of overtime.
        if (running && t >= 600
                && t < 800) {
            String fire = "Every basket counts 3!";
            g.drawString(font, fire, cx - font.width(fire) / 2, y + (vs ? 42 : 31), PINK, true);
        }
        if (counting) {
            // Countdown seconds are rounded up the same way: t = -21 shows 2, and t = -1 shows 1.
            String c = String.valueOf((-t + 19) / 20);
            g.pose().pushPose();
            g.pose().translate(cx, h / 2f - 40, 0);
            g.pose().scale(4f, 4f, 1);
            g.drawString(font, c, -font.width(c) / 2, 0, GOLD, true);
            g.pose().popPose();
        }

        // The meter shows only while a ball is set.
        double set = setting();
        if (set >= 0) meter(g, set);
        boolean onHands = running && set >= 0;
        String keys = !running
                ? (counting ? "" : "Left click: start a game (start the machine beside within three seconds to play head to head)     Sneak: step away")
                : onHands ? "Let go in the gold to sink it"
                : "Aim at the hoop; hold right click to set the ball, let go to shoot     Sneak: step away";
        g.drawString(font, keys, cx - font.width(keys) / 2, h - 18, PALE, true);

        if (!running && !counting) {
            HowToPlay.draw(g, "How to play hoops",
                    "Sink as many baskets as you can in 40 seconds. Each counts 2; in the last 10 seconds, 3.",
                    "After 15 seconds the hoop starts sliding side to side.",
                    "Aim at the hoop, hold right click to set the ball, and let go while the meter is in the gold.",
                    "Start the machine beside within three seconds of a friend to play head to head; a tie goes to 10 seconds of overtime.");
        }
    }

    private static void meter(GuiGraphics g, double strength) {
        // Right of centre, a fifth of the screen out.
        int cx = g.guiWidth() / 2 + g.guiWidth() / 5, cy = g.guiHeight() / 2;
        int tall = 90;
        int top = cy - tall / 2;
        g.fill(cx - 1, top - 1, cx + 9, top + tall + 1, 0xFF000000);
        g.fill(cx, top, cx + 8, top + tall, -14017984);
        boolean inside = false;
        if (band != null) {
            // band[0] and band[1] are the low and high strengths as fractions of the meter. Screen
            // y grows downward, so higher strength is drawn nearer the top.
            int bot = top + tall - (int) Math.round(band[1] * tall);
            int tip = top + tall - (int) Math.round(band[0] * tall);
            g.fill(cx, bot - 1, cx + 8, tip + 1, -9807328);
            // The gold check uses the raw strength, and only the drawn arrow is clamped to the
            // meter.
            inside = strength >= band[0] && strength <= band[1];
        }
        // Strength is clamped to 0..tall pixels so the fill never leaves the meter.
        int arrow = top + tall - (int) Mth.clamp(strength * tall, 0, tall);
        g.fill(cx, arrow, cx + 8, top + tall, inside ? GOLD : PINK);
        g.fill(cx - 3, arrow - 1, cx + 11, arrow + 1, 0xFFFFFFFF);
    }
}
