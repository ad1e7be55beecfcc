package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.AirHockey;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.HockeyState;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Air hockey on the player's side. The mouse moves the mallet.
 * <p>
 * The puck and mallet are drawn {@link #ahead} of the last server state by the measured lag,
 * replaying the moves the server has not yet heard. When a new state disagrees with what was
 * shown, the difference is faded out instead of snapped, unless it is too large.
 */
final class HockeyClient {

    /**
     * Game id used to match this client to its table.
     */
    static final String GAME = "air_hockey";
    /** Mallet travel per degree of mouse turn. */
    private static final double PER_DEGREE = 0.014;
    /** Ticks in its own half after which the holder is warned. */
    private static final int SHOW_HALF = 60;
    private static final int GOLD = 0xFFF2D27A;
    private static final int PALE = 0xFFE8E0F0;
    private static final int DIM = 0xFF8C7FA0;
    private static final int PINK = 0xFFFF4FD8;
    private static final int CYAN = 0xFF29E3FF;
    private static final int GLASS = 0xD0120A1E;

    private static BlockPos table;
    private static int seat = -1;
    private static double wantX, wantY;
    private static long sent;
    /** Where the mallet was last sent, so an unchanged position is not sent again. */
    private static double sentX = Double.NaN, sentY = Double.NaN;
    /** Recently sent moves: number, clock, x, y. */
    private static final ArrayDeque<double[]> MOVES = new ArrayDeque<>();
    /**
     * Moves older than this are dropped; once a heard move has been dropped, lag sampling and
     * replay fall back to the state's mallet.
     */
    private static final int MOVES_KEPT = 64;
    private static int number;
    /**
     * The measured lag in ticks. A lower sample is taken at once; a higher one is eased in slowly.
     */
    private static double lag = Double.NaN;
    /** {@link #lag} as shown, following it at a limited rate. */
    private static double shownLag = Double.NaN;
    /**
     * Last state tick examined, so each state yields at most one lag sample.
     */
    private static long lookedAt = Long.MIN_VALUE;
    private static int lastHeard;
    /** How fast the shown lag may follow the measured one. */
    private static final double LAG_DRIFT = 0.05;
    /** Share of a higher lag sample taken into the measured lag. */
    private static final double LAG_EASE = 0.05;
    /** Most ticks the table is replayed ahead of the last state. */
    private static final double AHEAD_MOST = 10;
    /**
     * Seconds per game tick; it is the step passed to the rink simulation.
     */
    private static final double TICK = 0.05;
    /**
     * Time constant of the gap fade, in the same seconds as TICK.
     */
    private static final double FADE = 0.08;
    /** A gap between shown and replayed puck larger than this is dropped instead of faded. */
    private static final double JUMP = 0.6;

    private HockeyClient() {}

    static Map.Entry<BlockPos, Views.Hockey> mine() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        for (Map.Entry<BlockPos, Views.Hockey> e : Views.hockeys())
            if (e.getValue().state().seat(mc.player.getUUID()) >= 0) return e;
        return null;
    }

    /** Only the table the player stands at matters. Their game elsewhere waits until they return. */
    private static Map.Entry<BlockPos, Views.Hockey> held() {
        Map.Entry<BlockPos, Views.Hockey> at = mine();
        return at != null && StanceClient.at(at.getKey()) ? at : null;
    }

    static void tick(Minecraft mc) {
        Map.Entry<BlockPos, Views.Hockey> at = held();
        if (at == null) {
            table = null;
            seat = -1;
            return;
        }
        HockeyState state = at.getValue().state();
        int now = state.seat(mc.player.getUUID());
        // A new table or a new seat throws away all prediction state and puts the mallet back at
        // the seat's home spot.
        if (!at.getKey().equals(table) || now != seat) {
            table = at.getKey();
            seat = now;
            // Home is 1.2 from centre on the seat's own side, clamped by keep.
            double[] home = AirHockey.keep(seat, 0, seat == 0 ? -1.2 : 1.2);
            wantX = home[0];
            wantY = home[1];
            sentY = Double.NaN;
            sentX = Double.NaN;
            MOVES.clear();
            shownLag = Double.NaN;
            lag = Double.NaN;
            lookedAt = Long.MIN_VALUE;
            lastHeard = 0;
            shownFrom = null;
        }
        double clock = clock(table, at.getValue());
        if (state.tick() != lookedAt) {
            lookedAt = state.tick();
            int heard = state.heard()[seat];
            double[] move = move(heard);
            /* When the server reports a newly heard move, the ticks since it was sent are a lag
             * sample. */
            if (heard != lastHeard && move != null) {
                double took = state.tick() - move[1];
                // Example: lag 3 and sample 5 gives 3 + 2 * 0.05 = 3.1; a sample of 2 is taken
                // straight away.
                lag = Double.isNaN(lag) || took < lag ? took : lag + (took - lag) * LAG_EASE;
            }
            lastHeard = heard;
        }
        long tick = mc.level.getGameTime();
        // At most one move is sent per game tick, and only when the wanted position has changed.
        if (tick != sent && (wantX != sentX || wantY != sentY)) {
            /* Every move is numbered, so the server's report of what it heard can be matched to it. */
            PacketDistributor.sendToServer(new CasinoNet.Act(table, 1,
                    AirHockey.pack(wantX, wantY), ++number));
            sent = tick;
            sentX = wantX;
            sentY = wantY;
            // The clock at send time is kept with the move so a later report from the server can
            // give a lag sample.
            MOVES.addLast(new double[]{number, clock, wantX, wantY});
            while (MOVES.size() > MOVES_KEPT) MOVES.removeFirst();
        }
    }

    private static double[] move(int n) {
        for (double[] m : MOVES) if ((int) m[0] == n) return m;
        return null;
    }

    private static final double[] GAP = new double[4];
    private static HockeyState shownFrom;
    private static double gapAt = -1;

    /** Smoothed clock per table: ticks, and the steady time it was last read. */
    private static final Map<BlockPos, double[]> CLOCKS = new HashMap<>();
    /**
     * Share of the clock error corrected per unit of elapsed steady time, capped at the whole
     * error.
     */
    private static final double PULL = 0.08;
    /** Clock error past which the smoothed clock jumps to the paced one. */
    private static final double SNAP = 4.0;

    /**
     * The table's clock in ticks, running at the view's pace and pulled gently toward the clock
     * paced from the last state, or set to it when they are too far apart.
     */
    static double clock(BlockPos core, Views.Hockey view) {
        double now = Views.Hockey.steady();
        double paced = view.state().tick() + (now - view.arrived()) * view.pace();
        // A table's first read starts the smoothed clock at the paced value.
        double[] c = CLOCKS.computeIfAbsent(core.immutable(), k -> new double[]{paced, now});
        double dt = Math.max(0, now - c[1]);
        c[1] = now;
        c[0] += dt * view.pace();
        double off = paced - c[0];
        if (Math.abs(off) > SNAP) c[0] = paced;
        else c[0] += off * Math.min(1, dt * PULL);
        return c[0];
    }

    /**
     * The puck and this player's mallet as shown now (puck x, y, mallet x, y): the table replayed
     * {@link #shownLag} past the clock, plus a fading gap to what was shown before. Null when the
     * player is not seated at this table or no lag is known yet.
     */
    static double[] ahead(BlockPos at, Views.Hockey view) {
        HockeyState s = view.state();
        if (!at.equals(table) || seat < 0 || Double.isNaN(lag)) {
            shownFrom = null;
            return null;
        }
        double now = Views.Hockey.steady();
        // On the first frame the shown lag jumps straight to the measured one; after that it moves
        // at most LAG_DRIFT per unit of steady time.
        if (Double.isNaN(shownLag) || gapAt < 0) shownLag = lag;
        else {
            double most = Math.max(0, now - gapAt) * LAG_DRIFT;
            shownLag += Math.max(-most, Math.min(most, lag - shownLag));
        }
        double when = clock(at, view) + shownLag;
        double[] shown = worked(s, when);
        /* On a new live state, the difference between the replay of the old and the new state is
         * kept so the shown puck does not jump; it is dropped when too large. */
        if (shownFrom != s) {
            // The gap is only kept while both the old and the new state are live play (phase 2);
            // around serves and goals the new state is shown as it is.
            if (shownFrom == null || shownFrom.phase() != 2 || s.phase() != 2)
                Arrays.fill(GAP, 0);
            else {
                double[] was = worked(shownFrom, when);
                for (int i = 0; i < 4; i++) GAP[i] += was[i] - shown[i];
                if (Math.hypot(GAP[0], GAP[1]) > JUMP) Arrays.fill(GAP, 0);
            }
            shownFrom = s;
        }
        /* The gap fades exponentially with the time since the last frame. */
        double fade = gapAt < 0 ? 1 : Math.exp(-Math.max(0, now - gapAt) * TICK / FADE);
        gapAt = now;
        for (int i = 0; i < 4; i++) {
            GAP[i] *= fade;
            shown[i] += GAP[i];
        }
        return shown;
    }

    /** The table replayed to clock time {@code when}, applying this player's moves the server has not heard. */
    private static double[] worked(HockeyState s, double when) {
        // Replay runs 0 to 10 ticks ahead; the fractional part is interpolated between the last
        // two whole ticks.
        double ahead = Math.max(0, Math.min(AHEAD_MOST, when - s.tick()));
        int whole = (int) Math.floor(ahead);
        double part = ahead - whole;
        AirHockey.Rink r = new AirHockey.Rink();
        r.px = s.px(); r.py = s.py();
        r.vx = s.vx(); r.vy = s.vy();
        for (int k = 0; k < 2; k++) {
            r.mx[k] = s.mx()[k];
            r.my[k] = s.my()[k];
        }
        // The replay starts from the last move the server heard, falling back to where the state
        // shows the mallet.
        double[] base = move(s.heard()[seat]);
        double goX = base != null ? base[2] : r.mx[seat];
        double goY = base != null ? base[3] : r.my[seat];
        double px = r.px, py = r.py, mx = r.mx[seat], my = r.my[seat];
        boolean in = false;
        for (int step = 1; step <= whole + 1; step++) {
            // The pre-step position is saved before the final step, so the lerp runs between tick
            // whole and tick whole + 1.
            if (step == whole + 1) { px = r.px; py = r.py; mx = r.mx[seat]; my = r.my[seat]; }
            // Once step reports an event (a result of 0 or more), the replay freezes rather than
            // predicting past it.
            if (in) continue;
            long t = s.tick() + step;
            for (double[] m : MOVES)
                if ((int) m[0] > s.heard()[seat] && m[1] + shownLag <= t) {
                    goX = m[2];
                    goY = m[3];
                }
            double[] fromX = r.mx.clone(), fromY = r.my.clone();
            double[] moved = AirHockey.reach(r.mx[seat], r.my[seat], goX, goY, TICK);
            r.mx[seat] = moved[0];
            r.my[seat] = moved[1];
            if (s.phase() == 2)
                in = AirHockey.step(r, fromX, fromY, TICK) >= 0;
        }
        return new double[]{Mth.lerp(part, px, r.px), Mth.lerp(part, py, r.py),
                Mth.lerp(part, mx, r.mx[seat]), Mth.lerp(part, my, r.my[seat])};
    }

    /**
     * Mouse turn and tilt in degrees; both mallet positions are clamped to the seat's half by
     * keep.
     */
    static void nudge(float turned, float tilted) {
        if (seat < 0) return;
        /* The two seats face each other, so their moves are mirrored. */
        double right = turned * PER_DEGREE;
        double away = -tilted * PER_DEGREE;
        double x = wantX + (seat == 0 ? -right : right);
        double y = wantY + (seat == 0 ? away : -away);
        double[] kept = AirHockey.keep(seat, x, y);
        wantX = kept[0];
        wantY = kept[1];
    }

    static int seatAt(BlockPos at) {
        return at.equals(table) ? seat : -1;
    }

    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Map.Entry<BlockPos, Views.Hockey> at = held();
        if (at == null) return;
        // While seated, clicks are taken over so they neither swing nor interact with the world.
        event.setCanceled(true);
        event.setSwingHand(false);
        /* Left click votes for a new match. */
        if (event.isAttack())
            PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 2, 0, 0));
    }

    static void reset() {
        table = null;
        seat = -1;
        sentY = Double.NaN;
        sentX = Double.NaN;
        MOVES.clear();
        shownLag = Double.NaN;
        lag = Double.NaN;
        shownFrom = null;
        gapAt = -1;
        CLOCKS.clear();
    }

    static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, Views.Hockey> at = held();
        if (at == null || mc.player == null || mc.options.hideGui) return;
        HockeyState state = at.getValue().state();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight(), mid = w / 2, y = 8;

        /* The score, with an empty seat shown as open. */
        String a = state.names()[0].isEmpty() ? "Open" : state.names()[0];
        String b = state.names()[1].isEmpty() ? "Open" : state.names()[1];
        String score = state.scores()[0] + "  :  " + state.scores()[1];
        String games = "Games " + state.games()[0] + " - " + state.games()[1];
        g.fill(mid - 131, y - 4, mid + 131, y + 26, 0xFFC9A227);
        g.fill(mid - 130, y - 3, mid + 130, y + 25, GLASS);
        g.drawString(font, a, mid - 30 - font.width(a), y + 2, PINK, false);
        g.drawString(font, b, mid + 30, y + 2, CYAN, false);
        g.drawString(font, score, mid - font.width(score) / 2, y + 2, GOLD, false);
        String status = switch (state.phase()) {
            case 0 -> "Waiting for a second player";
            case 1 -> "Get ready     " + games;
            case 4, 5 -> state.said();
            default -> "First to 7, best of three     " + games;
        };
        /* While a vote is pending, its text replaces the status line. */
        String line = state.asked() >= 0 && state.phase() != 4 ? state.said() : status;
        int lw = Math.min(252, font.width(line));
        g.drawString(font, font.plainSubstrByWidth(line, 252), mid - lw / 2, y + 14,
                state.phase() == 4 ? GOLD : DIM, false);

        /* The big call over the rink. */
        String call = switch (state.phase()) {
            // Counts down 3, 2, 1 over 60 ticks, and never shows below 1.
            case 1 -> String.valueOf(Math.max(1, 3 - state.phaseTicks() / 20));
            case 2 -> state.phaseTicks() < 20 ? state.said() : "";
            case 3 -> state.said();
            default -> "";
        };
        if (!call.isEmpty()) {
            g.pose().pushPose();
            // Short calls such as countdown digits are drawn twice as large as longer ones.
            float s = call.length() <= 2 ? 4F : 2F;
            g.pose().translate(mid, h / 2F - 40, 0);
            g.pose().scale(s, s, 1);
            g.drawString(font, call, -font.width(call) / 2, 0, GOLD, true);
            g.pose().popPose();
        }

        /* Warn the player keeping the puck in their own half; the last two seconds show in pink. */
        int puckHalf = state.py() < 0 ? 0 : 1;
        if (state.phase() == 2 && puckHalf == seat
                && state.inHalf() >= SHOW_HALF) {
            // The warning shows from tick 60; 140 ticks is the limit, rounded up to whole seconds.
            // For example, at tick 100 it shows 2.
            int left = Math.max(0, (140 - state.inHalf() + 19) / 20);
            String hurry = "Hit it out of your half: " + left;
            g.drawString(font, hurry, mid - font.width(hurry) / 2, h / 2 + 40,
                    left <= 2 ? PINK : PALE, true);
        }

        // asked holds the seat that asked for a vote, or a negative value when there is none.
        String vote = state.asked() == 1 - seat ? "vote yes to a new match"
                : state.asked() == seat ? "voted for a new match" : "vote for a new match";
        String keys = "Move the mouse: your mallet     Left click: " + vote
                + "     Sneak: step away";
        g.drawString(font, keys, mid - font.width(keys) / 2, h - 18, PALE, true);
        if (state.phase() == 0 || state.phase() == 1) {
            HowToPlay.draw(g, "How to play air hockey",
                    "Move the mouse to slide your mallet; it stays in your half.",
                    "Hit the puck into the other player's goal. First to 7 goals takes a game; best of three games wins.",
                    "Whoever is scored on serves next. The loser of a game serves the next one.",
                    "You may keep the puck in your half for 7 seconds at most; then the other player serves.",
                    "A new match needs both players to vote with left click.");
        }
    }
}
