package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.Alley;
import com.primeapi.mod.casino.net.AlleyState;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;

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
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the alley roller: input, the ball in the hand, the HUD and
 * the strength meter with its aim band.
 */
final class AlleyClient {

    static final String GAME = "alley_roller";

    /** Ticks between rebuilds of the aim band. */
    private static final int BAND_EVERY = 4;
    /** Number of strength steps the aim band is sampled at. */
    private static final int BAND_SAMPLES = 60;

    /** How long, in ticks, a score is called across the screen after its ball sinks. */
    private static final int CALLED = 30;

    /** Resting position of the held ball, in blocks, before it is swung back. */
    private static final double BALL_X = 0.28;
    private static final double BALL_Y = -0.36;
    private static final double BALL_Z = -0.52;
    /** How far the ball comes back at full strength. */
    private static final double SWING_BACK = 0.12;
    /** Size of the held ball. */
    private static final double BALL_SIZE = 1.2;

    private static final int GOLD = 0xFFF2D27A;
    private static final int PALE = 0xFFE8E0F0;
    private static final int DIM = 0xFF8C7FA0;
    private static final int PINK = 0xFFFF4FD8;
    private static final int CYAN = 0xFF29E3FF;
    private static final int GLASS = 0xD0120A1E;

    /** Clock time of the start of the hold, or {@code -1}. */
    private static double drawnFrom = -1.0;
    /** Whether the button was down last frame, for telling the start of a hold
     *  from the middle of one at any frame rate. */
    private static boolean wasDown;

    /** The score for each sampled strength at the current aim. {@code null}
     *  while the player is not at an alley. */
    private static int[] band;
    private static long bandAt;

    /** Replayed rolls, keyed by the tick they were thrown on. */
    private static final java.util.Map<Long, Alley.Roll> ROLLS = new java.util.HashMap<>();

    private AlleyClient() {
    }

    /**
     * The alley the player is playing and standing at, with its state, or
     * {@code null}.
     */
    static java.util.Map.Entry<BlockPos, AlleyState> mine() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return null;
        }
        for (java.util.Map.Entry<BlockPos, AlleyState> e : Views.alleys()) {
            if (mc.player.getUUID().equals(e.getValue().player())
                    && StanceClient.at(e.getKey())) {
                return e;
            }
        }
        return null;
    }

    /** The roll for a throw, computed once from its yaw and strength and cached. */
    static Alley.Roll roll(AlleyState.Rolled r) {
        // The cache is emptied whole once it passes 256 entries rather than trimmed; later lookups
        // just recompute the roll.
        if (ROLLS.size() > 256) {
            ROLLS.clear();
        }
        // Keyed by throw tick only, so two throws on the same tick share one cached roll.
        return ROLLS.computeIfAbsent(r.at(), at -> Alley.roll(r.yaw(), r.strength()));
    }

    /** Whether the game has started, its start tick has been reached, and it is not over. */
    static boolean running(AlleyState s) {
        Minecraft mc = Minecraft.getInstance();
        // A negative start tick means no game; a start tick still in the future is the countdown,
        // which is not yet running.
        return s.startedAt() >= 0 && !s.over()
                && mc.level != null && mc.level.getGameTime() >= s.startedAt();
    }

    /**
     * The score as shown on screen: a throw's points are left out until its
     * ball has sunk.
     */
    static int shownScore(AlleyState s, long tick) {
        int score = s.score();
        for (AlleyState.Rolled r : s.rolls()) {
            // Only scoring throws are held back, and only until the tick their ball sinks, counted
            // from the throw tick.
            if (r.score() > 0 && tick < r.at() + roll(r).sunkAt()) {
                score -= r.score();
            }
        }
        // Clamped at zero in case the held-back points exceed the reported total.
        return Math.max(0, score);
    }

    private static void called(GuiGraphics g, AlleyState s, long tick, int mid, int h) {
        for (AlleyState.Rolled r : s.rolls()) {
            if (r.score() <= 0) {
                continue;
            }
            // Ticks since the ball sank; negative while it is still rolling.
            long since = tick - (r.at() + roll(r).sunkAt());
            if (since < 0 || since >= CALLED) {
                continue;
            }
            // Exactly 100 gets its own wording and pink, 50 gold, anything else pale.
            String said = r.score() == 100 ? "100!" : "+" + r.score();
            /* Starts large and settles over the first few ticks. */
            float grow = 3.0f + (since < 4 ? (4 - since) * 0.4f : 0.0f);
            g.pose().pushPose();
            g.pose().translate(mid, h / 2.0f - 60, 0);
            g.pose().scale(grow, grow, 1);
            Font font = Minecraft.getInstance().font;
            g.drawString(font, said, -font.width(said) / 2, 0,
                    r.score() == 100 ? PINK : (r.score() == 50 ? GOLD : PALE), true);
            g.pose().popPose();
        }
    }

    /**
     * The player's view direction as an angle in the station's own frame.
     */
    static double turn(Minecraft mc, BlockPos core) {
        BlockState block = mc.level.getBlockState(core);
        if (block.getBlock() instanceof StationBlock station) {
            Place place = station.place(core, block);
            Vec3 eye = mc.player.getEyePosition();
            Vec3 look = mc.player.getViewVector(1.0f);
            // Two points along the view, eye and one block ahead, are taken into the station frame
            // so the angle follows the station's facing rather than the world's.
            double[] e = place.local(eye.x, eye.y, eye.z);
            double[] f = place.local(eye.x + look.x, eye.y + look.y, eye.z + look.z);
            // Measured from the local z axis toward x; 0 is straight along z.
            return Math.atan2(f[0] - e[0], f[2] - e[2]);
        }
        // Anything other than a station block at the core gives a straight aim.
        return 0.0;
    }

    // ---------------------------------------------------------------------
    // The mouse
    // ---------------------------------------------------------------------

    /**
     * Swallows clicks while the player is at their alley; a left click starts a
     * game when none is running. The hold itself is handled in {@link #frame}.
     */
    static void onInteraction(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        java.util.Map.Entry<BlockPos, AlleyState> at = mine();
        if (at == null) {
            return;
        }
        // Every click is swallowed at the player's own alley, with no arm swing, even when it does
        // nothing.
        event.setCanceled(true);
        event.setSwingHand(false);
        AlleyState s = at.getValue();
        if (event.isAttack() && (s.startedAt() < 0 || s.over())) {
            // Only an attack starts a game, and only when none is started or the last is over.
            PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 2, 0, 0));
        }
    }

    /** Once per frame. Starts and ends the hold off the held key. */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        java.util.Map.Entry<BlockPos, AlleyState> at = mine();
        if (at == null || mc.player == null) {
            // Leaving the alley drops any hold without throwing.
            drawnFrom = -1.0;
            wasDown = mc.options.keyUse.isDown();
            return;
        }
        AlleyState s = at.getValue();
        boolean down = mc.options.keyUse.isDown() && mc.screen == null;
        double now = SlotView.clock();
        // A hold starts only on the frame the key goes down, so keeping it held after a throw does
        // not start another.
        if (down && !wasDown && drawnFrom < 0 && running(s) && s.balls() > 0) {
            drawnFrom = now;
            PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 3, 0, 0));
        } else if (!down && drawnFrom >= 0) {
            double held = now - drawnFrom;
            drawnFrom = -1.0;
            // A hold ended after the game stopped is dropped without a throw.
            if (running(s)) {
                float yaw = (float) turn(mc, at.getKey());
                PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 1,
                        Float.floatToIntBits(yaw), Float.floatToIntBits((float) held)));
                mc.player.swing(InteractionHand.MAIN_HAND);
            }
        }
        wasDown = down;
    }

    /** The strength currently being set, or a negative number while not set. */
    static double setting() {
        // The strength grows with real clock time held, not ticks, so it is the same at any frame
        // rate.
        return drawnFrom < 0 ? -1 : Alley.strength(SlotView.clock() - drawnFrom);
    }

    // ---------------------------------------------------------------------
    // The aim band
    // ---------------------------------------------------------------------

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        java.util.Map.Entry<BlockPos, AlleyState> at = mine();
        if (at == null || mc.level == null) {
            band = null;
            return;
        }
        long now = mc.level.getGameTime();
        // Rebuilt every fourth game tick at most; the band lags the aim by up to that long.
        if (now - bandAt < BAND_EVERY) {
            return;
        }
        bandAt = now;
        band = Alley.scores(turn(mc, at.getKey()), BAND_SAMPLES);
    }

    static void reset() {
        drawnFrom = -1.0;
        band = null;
        ROLLS.clear();
    }

    // ---------------------------------------------------------------------
    // The ball in the hand
    // ---------------------------------------------------------------------

    static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The vanilla hand is hidden for both hands whenever this runs, even away from an alley.
        event.setCanceled(true);
        java.util.Map.Entry<BlockPos, AlleyState> at = mine();
        if (event.getHand() != InteractionHand.MAIN_HAND
                || player == null || at == null || !running(at.getValue())
                || at.getValue().balls() <= 0) {
            return;
        }
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        AlleyState s = at.getValue();
        long sinceRoll = s.rolls().isEmpty()
                ? Long.MAX_VALUE
                : mc.level.getGameTime() - s.rolls().get(s.rolls().size() - 1).at();
        // The hand stays empty for 8 ticks after the latest throw.
        if (sinceRoll < 8) {
            /* Just thrown: no ball in the hand for a few ticks. */
            return;
        }

        // Negative while no hold is set, so it is clamped to the resting pose.
        double set = Math.max(0, setting());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();

        pose.pushPose();
        /* Work in pixels (1/16 of a block) from here on. */
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        double r = 1.6320000000000001;
        double bx = BALL_X * 16.0;
        // At full strength the ball drops 0.05 blocks and moves back 0.12, in pixels 0.8 and 1.92.
        double by = (BALL_Y - 0.05 * set) * 16.0;
        double bz = (BALL_Z + SWING_BACK * set) * 16.0;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        BarPose.arm(pose, buffers, event.getPackedLight(), renderer, player,
                -1, slim, new double[]{6.72, -15.2, 0.8}, new double[]{bx, by + r * 0.6, bz + r * 0.2});
        VertexConsumer lit = buffers.getBuffer(Draw.lit(Draw.WHITE));
        HoopsPainter.ball(lit, pose.last().pose(), (float) bx, (float) by, (float) bz, (float) r, 0xFFB86A2C);
        pose.popPose();
    }

    // ---------------------------------------------------------------------
    // The screen
    // ---------------------------------------------------------------------

    static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        java.util.Map.Entry<BlockPos, AlleyState> at = mine();
        if (at == null || mc.player == null || mc.options.hideGui || mc.level == null) {
            return;
        }
        final AlleyState s = at.getValue();
        Font font = mc.font;
        final long tick = mc.level.getGameTime();
        int w = g.guiWidth();
        int h = g.guiHeight();
        int mid = w / 2;

        // The scoresheet: the player's score, balls left, the best and the rivals.
        int y0 = 6;
        int pw = 240;
        // At most three rivals are listed; the sheet grows 11 pixels per row from 26.
        int rows = Math.min(3, s.rivals().size());
        int tall = 26 + rows * 11;
        g.fill(mid - pw / 2 - 1, y0 - 1, mid + pw / 2 + 1, y0 + tall + 1, 0xFFC9A227);
        g.fill(mid - pw / 2, y0, mid + pw / 2, y0 + tall, GLASS);

        g.drawString(font, "PRIME ROLL", mid - pw / 2 + 6, y0 + 4, PINK, false);
        /* Balls left, as pips at the right of the sheet. */
        for (int i = 0; i < 9; i++) {
            int x = mid + pw / 2 - 6 - (9 - i) * 8;
            // During a game the first balls-left pips are lit; before any game all nine are lit,
            // after one none.
            boolean left = s.startedAt() >= 0 && !s.over() ? i < s.balls() : s.startedAt() < 0;
            g.fill(x, y0 + 4, x + 6, y0 + 10, left ? GOLD : 0xFF3A2E50);
        }
        String score = s.name() + "  " + shownScore(s, tick);
        g.drawString(font, score, mid - pw / 2 + 6, y0 + 15, GOLD, false);
        String best = "Best " + s.best() + (s.bestName().isEmpty() ? "" : "  " + s.bestName());
        g.drawString(font, best, mid + pw / 2 - 6 - font.width(best), y0 + 15, DIM, false);
        for (int i = 0; i < rows; i++) {
            AlleyState.Rival r = s.rivals().get(i);
            g.drawString(font, r.name() + "  " + r.score(), mid - pw / 2 + 6, y0 + 26 + i * 11, CYAN, false);
            String left = r.balls() > 0 ? r.balls() + " to roll" : "done";
            g.drawString(font, left, mid + pw / 2 - 6 - font.width(left), y0 + 26 + i * 11, DIM, false);
        }
        // The result of the last game, below the sheet.
        int below = y0 + tall + 6;
        // A winning score of zero counts as no result to show.
        if (s.winnerScore() > 0) {
            // An empty winner name means a tie.
            String result = s.winner().isEmpty()
                    ? "A tie at " + s.winnerScore() + "!"
                    : s.winner() + " wins with " + s.winnerScore() + "!";
            g.drawString(font, result, mid - font.width(result) / 2, below, GOLD, true);
            below += 11;
        }

        if (s.startedAt() >= 0 && !s.over() && tick < s.startedAt()) {
            // Rounds up to whole seconds at 20 ticks each: 21 ticks left shows 2, 20 shows 1.
            String count = String.valueOf((s.startedAt() - tick + 19) / 20);
            g.pose().pushPose();
            g.pose().translate(mid, h / 2.0f - 40, 0);
            g.pose().scale(4.0f, 4.0f, 1);
            g.drawString(font, count, -font.width(count) / 2, 0, GOLD, true);
            g.pose().popPose();
        }
        called(g, s, tick, mid, h);

        double set = setting();
        if (set >= 0) {
            meter(g, set);
        }

        boolean playing = running(s);
        String keys = playing
                ? (set >= 0
                ? "Let go in the gold for 50, in the pink for 100"
                : "Aim up the lane; hold right click to set the roll, let go to roll"
                + "     Sneak: step away")
                : (s.startedAt() >= 0 && !s.over()
                ? ""
                : "Left click: start a game (start a lane beside within three seconds to play together)"
                + "     Sneak: step away");
        g.drawString(font, keys, mid - font.width(keys) / 2, h - 18, PALE, true);

        // Instructions while no game is running.
        if (!playing && (s.startedAt() < 0 || s.over())) {
            HowToPlay.draw(g, "How to play the alley roller",
                    "Roll nine balls up the lane and over the hump into the rings: 10, 20, 30, 40 and 50 at the top.",
                    "The two cups in the top corners are worth 100, for a roll at an angle with just the right strength.",
                    "Aim with your view, hold right click to set the roll, and let go while the meter is in the gold.",
                    "A ball too soft to clear the hump rolls back to you to roll again. Start a lane beside a friend's within three seconds to play together.");
        }
    }

    /**
     * The strength meter, with the strengths that score 50 or more marked and
     * the fill coloured by what the current strength would score.
     */
    private static void meter(GuiGraphics g, double strength) {
        int cx = g.guiWidth() / 2 + g.guiWidth() / 5;
        int cy = g.guiHeight() / 2;
        int tall = 90;
        int top = cy - tall / 2;
        g.fill(cx - 1, top - 1, cx + 9, top + tall + 1, 0xFF000000);
        g.fill(cx, top, cx + 8, top + tall, 0xFF2A1A40);
        int here = -1;
        if (band != null) {
            for (int i = 0; i < band.length; i++) {
                if (band[i] < 50) {
                    continue;
                }
                // Sample i covers strengths from (i-0.5)/60 to (i+0.5)/60, clipped to 0..1; with
                // 60 samples, sample 30 spans 0.4917 to 0.5083.
                double s0 = Math.max(0, (i - 0.5) / BAND_SAMPLES);
                double s1 = Math.min(1, (i + 0.5) / BAND_SAMPLES);
                int b0 = top + tall - (int) Math.round(s1 * tall);
                int b1 = top + tall - (int) Math.round(s0 * tall);
                g.fill(cx, b0, cx + 8, b1, band[i] == 100 ? 0xFF8A2070 : 0xFF6A5A20);
            }
            // Strength 1 rounds to index 60, so the band needs 61 entries for this lookup.
            here = band[(int) Math.round(Mth.clamp(strength, 0.0, 1.0) * BAND_SAMPLES)];
        }
        int level = top + tall - (int) Mth.clamp(strength * tall, 0, tall);
        // Fill colour follows what the current strength would score: pink for 100, gold for 50,
        // otherwise violet.
        g.fill(cx, level, cx + 8, top + tall, here == 100 ? PINK : (here == 50 ? GOLD : 0xFFB04FD8));
        g.fill(cx - 3, level - 1, cx + 11, level + 1, 0xFFFFFFFF);
    }
}
