package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Shuffle;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.ShuffleState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client side of the shuffleboard table: it replays each slide from a recording,
 * reads the aim and the draw-back of the player, and draws the scoreboard.
 */
final class ShuffleClient {
    private ShuffleClient() {}

    private static final int GOLD = 0xFFF2D27A, PALE = 0xFFE8E0F0, DIM = 0xFF8C7FA0;
    private static final int PINK = 0xFFFF4FD8, CYAN = 0xFF29E3FF, GLASS = 0xD0120A1E;

    // The recorded frames of the last slide at each table, with when that slide began,
    // so a new slide is recorded again.
    private record Shown(long slidAt, List<Shuffle.Board> ticks) {}
    private static final Map<BlockPos, Shown> SHOWN = new HashMap<>();

    // The right click being held: the clock's second when it went down, or negative.
    private static double meterFrom = -1;

    /**
     * The first table whose state seats this player, or null when there is none or no player.
     */
    static Map.Entry<BlockPos, ShuffleState> mine() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        for (var e : Views.shuffles()) {
            if (e.getValue().seat(mc.player.getUUID()) >= 0) return e;
        }
        return null;
    }

    /**
     * What is on the board this frame: the settled weights while they rest, and while a
     * slide plays, its recording at wherever {@code tick} plus {@code partial} falls in it,
     * blended between the two nearest recorded frames.
     */
    static Shuffle.Board drawn(BlockPos core, ShuffleState state, long tick, float partial) {
        if (state.slidAt() < 0) return state.now();
        Shown shown = SHOWN.get(core);
        // The slide is recorded once per start time; a new slidAt at the same table replaces the
        // old recording.
        if (shown == null || shown.slidAt() != state.slidAt()) {
            List<Shuffle.Board> ticks = new ArrayList<>();
            // The recording is replayed from the board before the slide, so it must match what the
            // server ran for the weights to land where state.now() says.
            Shuffle.Board work = state.before().copy();
            ticks.add(work.copy());
            Shuffle.slide(work, state.weight(), 0, state.lean(), state.strength(),
                    (step, board) -> { if (step % 12 == 11) ticks.add(board.copy()); });
            shown = new Shown(state.slidAt(), ticks);
            // The key is made immutable because a mutable position could change under the map.
            SHOWN.put(core.immutable(), shown);
        }
        double at = (tick - state.slidAt()) + partial;
        // Before the slide's start tick the first frame is shown.
        int i = (int) Math.floor(Math.max(0, at));
        // Past the last recorded pair the settled board is shown, so the end always matches the
        // server state.
        if (i + 1 >= shown.ticks().size()) return state.now();
        Shuffle.Board a = shown.ticks().get(i), b = shown.ticks().get(i + 1);
        Shuffle.Board out = b.copy();
        double f = at - i;
        // Sixteen weight slots are blended.
        for (int k = 0; k < 16; k++) {
            // Only a weight on the table in both frames is blended; one taken off or
            // put on shows as in the later frame.
            if (a.on(k) && b.on(k)) {
                out.x[k] = Mth.lerp(f, a.x[k], b.x[k]);
                out.y[k] = Mth.lerp(f, a.y[k], b.y[k]);
            }
        }
        return out;
    }

    /** A slide is on screen this frame and is not settled yet. */
    static boolean sliding(BlockPos core, ShuffleState state, long tick) {
        Shown shown = SHOWN.get(core);
        // Without a recording for this exact slide nothing counts as sliding, even while slidAt is
        // set.
        return state.slidAt() >= 0 && shown != null && shown.slidAt() == state.slidAt()
                && (tick - state.slidAt()) < shown.ticks().size();
    }

    /**
     * At the table every click is taken over; a left click starts a new game, plays
     * alone or switches the mode while that is open.
     */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        var at = mine();
        Minecraft mc = Minecraft.getInstance();
        // Clicks are only taken over while the player stands at the table they are seated at.
        if (at == null || mc.player == null || mc.level == null || !StanceClient.at(at.getKey())) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        ShuffleState state = at.getValue();
        boolean none = state.winner() >= 0 || state.alone() || state.setup();
        // A left click acts only when a game is over, solo, or in setup; right clicks are only
        // cancelled here, the draw-back is read in frame.
        if (!event.isAttack() || !none) return;
        // Any draw-back in progress is dropped before a new game is asked for.
        meterFrom = -1;
        PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 2, 0, 0), new CustomPacketPayload[0]);
    }

    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        var at = mine();
        if (at == null || mc.player == null || mc.level == null || !StanceClient.at(at.getKey())) {
            // Leaving the table also takes the key's state as the edge state, so returning with the
            // key held does not start a draw-back.
            meterFrom = -1; wasDown = mc.options.keyUse.isDown(); return;
        }
        ShuffleState state = at.getValue();
        boolean down = mc.options.keyUse.isDown() && mc.screen == null;
        boolean ready = state.winner() < 0 && state.turn() == state.seat(mc.player.getUUID())
                && !sliding(at.getKey(), state, mc.level.getGameTime());
        double now = SlotView.clock();
        // The draw-back starts only on the press edge, when none is held and it is this player's
        // turn with no slide on screen.
        if (down && !wasDown && meterFrom < 0 && ready) {
            meterFrom = now;
            // Tell the server the draw-back began.
            PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 3, 0, 0), new CustomPacketPayload[0]);
        } else if (!down && meterFrom >= 0) {
            double held = now - meterFrom;
            meterFrom = -1;
            PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 1,
                    Float.floatToIntBits((float) lean(mc, at.getKey(), state.reversed())),
                    Float.floatToIntBits((float) held)), new CustomPacketPayload[0]);
            mc.player.swing(InteractionHand.MAIN_HAND);
        }
        wasDown = down;
    }

    private static boolean wasDown;

    /**
     * Which way the player faces along the table, in radians, measured in the table's
     * own frame and held within 0.35 either side. Reversed, it is measured from the far
     * end.
     */
    static double lean(Minecraft mc, BlockPos core, boolean reversed) {
        BlockState block = mc.level.getBlockState(core);
        if (!(block.getBlock() instanceof StationBlock station)) return 0.0;
        Place place = station.place(core, block);
        // Direction from yaw alone, with pitch 0, so looking up or down never changes the aim.
        Vec3 eye = mc.player.getEyePosition(), at = Vec3.directionFromRotation(0, mc.player.getYRot());
        // The heading only, with no pitch, taken into the table's frame.
        double[] e = place.local(eye.x, eye.y, eye.z), f = place.local(eye.x + at.x, eye.y + at.y, eye.z + at.z);
        double dx = f[0] - e[0], dz = f[2] - e[2];
        // Reversed, the heading is turned half round so the far end reads as straight ahead.
        return Math.max(-0.35, Math.min(0.35, reversed ? Math.atan2(-dx, -dz) : Math.atan2(dx, dz)));
    }

    /**
     * What letting go of the held right click now would do, at the angle {@link #lean}
     * reports, for the screen to draw as a ghost. Null while nothing is held at this table.
     */
    static double[] stopping(BlockPos core) {
        Minecraft mc = Minecraft.getInstance();
        var at = mine();
        // Only the table the player is seated at gets a ghost.
        if (meterFrom < 0 || at == null || !at.getKey().equals(core) || mc.level == null) return null;
        return Shuffle.stops(lean(mc, core, at.getValue().reversed()), Shuffle.strength(SlotView.clock() - meterFrom));
    }

    /** Lets go of a held click once the player is no longer at a table. */
    static void tick() {
        if (meterFrom >= 0 && mine() == null) meterFrom = -1;
        // Forget the recordings of tables that are no longer known.
        SHOWN.keySet().removeIf(pos -> Views.shuffleAt(pos) == null);
    }

    /** Forgets the held click and every recording. */
    static void reset() {
        meterFrom = -1;
        SHOWN.clear();
    }

    static void draw(GuiGraphics g) {
        var at = mine();
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.player == null || mc.options.hideGui) return;
        ShuffleState s = at.getValue();
        Font font = mc.font;
        int w = g.guiWidth(), x0 = (w - 230) / 2, y0 = 6;

        int me = s.seat(mc.player.getUUID()), sides = s.points().length, rows = s.alone() ? 1 : sides;
        boolean setupLine = s.setup();
        boolean running = sliding(at.getKey(), s, mc.level.getGameTime());
        int[] points = s.points().clone();
        int winner = running ? -1 : s.winner();
        // Only once every weight has been sent is the last one's score held back.
        if (running && s.slid() >= s.weights()) {
            // While the last weight is still sliding, hold back what it scored, so the
            // totals do not change before it stops.
            int[] scored = Shuffle.score(s.now(), sides);
            // A negative first entry means nobody scored, and nothing is taken off.
            if (scored[0] >= 0) points[scored[0]] -= scored[1];
        }
        List<FormattedCharSequence> said = running || s.said().isEmpty() ? List.of()
                : font.split(Component.literal(s.said()), 218);
        // Header, one row per side, the setup line, and one or two lines for the message, with a
        // blank line reserved when there is none.
        int tall = 16 + rows * 11 + (setupLine ? 11 : 0) + Math.max(1, Math.min(2, said.size())) * 10 + 2;
        g.fill(x0 - 1, y0 - 1, x0 + 231, y0 + tall + 1, 0xFFC9A227);
        g.fill(x0, y0, x0 + 230, y0 + tall, GLASS);

        g.drawString(font, Shuffle.name(s.game()) + (s.alone() ? "" : ", to 15"), x0 + 6, y0 + 4, PINK, false);
        String end = s.alone() ? "" : "End " + (s.end() + 1) + (s.reversed() ? ", from the far end" : "");
        g.drawString(font, end, x0 + 230 - 6 - font.width(end), y0 + 4, DIM, false);
        // With no place for the player whose turn it is, no row is marked.
        int y = y0 + 16, turnSide = s.place(s.turn()) < 0 ? -1 : s.side(s.place(s.turn()));
        for (int side = 0; side < rows; side++) {
            String name; boolean mine = false, gone = false;
            if (s.game() == 2) {
                // In doubles, row side pairs seats side and side + 2, so only two rows are read
                // from four seats.
                name = s.names()[s.seats()[side]] + " & " + s.names()[s.seats()[side + 2]];
                mine = me == s.seats()[side] || me == s.seats()[side + 2];
            } else {
                // A side whose seat is not filled yet shows an empty name.
                int seat = s.seats().length > side ? s.seats()[side] : -1;
                name = seat < 0 ? "" : s.names()[seat];
                gone = seat >= 0 && s.players()[seat] == null;
                mine = seat == me;
            }
            boolean turn = side == turnSide && winner < 0;
            int color = 0xFF000000 | ShufflePainter.COLORS[side];
            g.fill(x0 + 6, y + 1, x0 + 12, y + 7, color);
            g.drawString(font, font.plainSubstrByWidth((turn ? "> " : "  ") + name + (mine && !s.alone() ? " (you)" : ""), 170),
                    x0 + 14, y, turn ? GOLD : PALE, false);
            String right = s.alone() ? "" : (gone ? "left" : String.valueOf(points[side]));
            g.drawString(font, right, x0 + 230 - 6 - font.width(right), y,
                    winner == side ? GOLD : (gone ? DIM : PALE), false);
            y += 11;
        }

        if (setupLine) {
            String pick = "Doubles or free for all: left click to switch to "
                    + (s.game() == 2 ? "free for all" : "doubles");
            g.drawString(font, font.plainSubstrByWidth(pick, 218), x0 + 6, y, CYAN, false);
            y += 11;
        }
        for (int k = 0; k < Math.min(2, said.size()); k++) {
            g.drawString(font, said.get(k), x0 + 6, y + 1 + k * 10, DIM, false);
        }

        if (meterFrom >= 0) {
            // A meter for how far the weight is drawn back, filling from the bottom.
            double held = SlotView.clock() - meterFrom;
            int cx = w / 2 + w / 5, cy = g.guiHeight() / 2, mt = 90;
            g.fill(cx - 1, cy - mt / 2 - 1, cx + 9, cy - mt / 2 + mt + 1, 0xFF000000);
            g.fill(cx, cy - mt / 2, cx + 8, cy - mt / 2 + mt, 0xFF2A1A40);
            // The fill is measured from the top, so a stronger draw leaves a smaller gap and the
            // pink bar grows upward.
            int fill = mt - (int) Mth.clamp(Shuffle.strength(held) * mt, 0, mt);
            g.fill(cx, cy - mt / 2 + fill, cx + 8, cy - mt / 2 + mt, PINK);
            // A mark at the current level.
            g.fill(cx - 3, cy - mt / 2 + fill - 1, cx + 11, cy - mt / 2 + fill + 1, 0xFFFFFFFF);
        }

        String keys = winner >= 0 || s.alone() ? "Left click: new game     " : "";
        // A seated player without a place joins at the next game.
        if (s.place(me) < 0 && !s.alone()) {
            keys = "You play from the next game     Sneak: step away";
        } else if (s.turn() == me && s.winner() < 0) {
            keys += meterFrom >= 0 ? "Let go to slide; the ghost shows where it stops"
                    : "Aim down the table; hold right click to draw back";
            keys += "     Sneak: step away";
        } else {
            keys += "Waiting     Sneak: step away";
        }
        g.drawString(font, keys, (w - font.width(keys)) / 2, g.guiHeight() - 18, PALE, true);

        // Show the rules until the first weight of the game is sent.
        boolean fresh = s.slid() == 0 && s.end() == 0 && s.winner() < 0;
        for (int pts : s.points()) if (pts > 0) fresh = false;
        if (fresh) howToPlay(g, s.game());
    }

    private static void howToPlay(GuiGraphics g, int game) {
        String slide = "Slide: aim down the table, hold right click to draw the weight back, let go to send it.",
                score = "A weight short of the foul line, the first line, is taken off. Zones count 1, 2 and 3; hanging over the end, 4.";
        switch (game) {
            case 2 -> HowToPlay.draw(g, "How to play shuffleboard doubles",
                    "Two teams of two, partners at opposite ends. Each end is played by the pair at one end, four weights each; the next end is played back from the other end.",
                    score, "After every weight, only the team with the weight farthest down scores: each of theirs past the other team's farthest.",
                    "Knock their weights off! The team that scores slides first next end. First to 15 wins.", slide);
            case 3 -> HowToPlay.draw(g, "How to play free for all shuffleboard",
                    "Everyone slides four weights of their own color, in turn round the table.", score,
                    "After every weight, only the player with the weight farthest down scores: each of theirs past everyone else's farthest.",
                    "Knock the others off! The player who scores slides first next end. First to 15 wins.", slide);
            default -> HowToPlay.draw(g, "How to play shuffleboard", "Take turns sliding your four weights down the table.", score,
                    "After all eight, only the player with the weight farthest down scores: each of theirs past the other's farthest.",
                    "Knock their weights off! The player who scores slides first next end; the other slides last. First to 15 wins.", slide);
        }
    }
}
