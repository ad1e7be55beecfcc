/*
 * Animates, controls and reports the pool table the local player is seated at. drawn replays each
 * shot locally with Pool.shoot from the rack before it, caches the sampled racks per table in
 * SHOWN, and interpolates between them; rolling, the two cameras and the score panel all read that
 * replay. onInteraction and frame turn clicks and a held use key into CasinoNet.Act packets,
 * sharing the static fields lifted, drawnFrom, wasDown and sentAim. tick drops stale state each
 * tick and reset clears all of it. draw runs body twice, first to measure the panel and then to
 * paint it.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Cutthroat;
import com.primeapi.mod.casino.game.Darts;
import com.primeapi.mod.casino.game.EightBall;
import com.primeapi.mod.casino.game.Pool;
import com.primeapi.mod.casino.game.PoolGame;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.PoolState;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the pool table: replays the current shot locally to animate it, turns input into
 * table actions, and draws the score panel.
 */
final class PoolClient {

    /**
     * Only static members; never instantiated.
     */
    private PoolClient() {}

    static final String GAME = "pool_table";
    static final double FINE = 0.35;

    /**
     * One cached replay: the shotAt it belongs to, then the rack before the shot followed by a
     * sample every 12 simulation steps. Entry i is what is shown i game ticks after shotAt, so
     * each displayed tick spans 12 simulation steps.
     */
    private record Shown(long shotAt, List<Pool.Rack> ticks) {}
    /**
     * Keyed by table core position. An entry is replaced when that table's shotAt changes, pruned
     * in tick once Views no longer has the table, and cleared by reset.
     */
    private static final Map<BlockPos, Shown> SHOWN = new HashMap<>();

    /**
     * Returns the first table in Views.pools() whose state gives the local player a seat (seat >=
     * 0), or null when there is no player or no seat.
     */
    static Map.Entry<BlockPos, Views.Pool> mine() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        for (Map.Entry<BlockPos, Views.Pool> e : Views.pools())
            if (e.getValue().state().seat(mc.player.getUUID()) >= 0) return e;
        return null;
    }

    /**
     * Same table as mine, but only while StanceClient reports the player down on it; frame, over
     * and eye rely on this.
     */
    static Map.Entry<BlockPos, Views.Pool> down() {
        Map.Entry<BlockPos, Views.Pool> at = mine();
        return at != null && StanceClient.at(at.getKey()) ? at : null;
    }

    /** The rack to draw: while a shot is playing out, positions interpolated between the recorded
     *  steps of a local replay of that shot. */
    static Pool.Rack drawn(BlockPos core, PoolState s, long now, float pt) {
        // A negative shotAt means no shot is recorded, so the settled rack is shown as is.
        if (s.shotAt() < 0) return s.now();
        Shown shown = SHOWN.get(core);
        // The replay is rebuilt only when the cache is missing or holds an earlier shot, so the
        // simulation runs once per shot per table rather than on every frame.
        if (shown == null || shown.shotAt() != s.shotAt()) {
            List<Pool.Rack> ticks = new ArrayList<>();
            ticks.add(s.before().copy());
            // Keeps steps 11, 23, 35 and so on, storing copies so each entry is its own snapshot.
            Pool.shoot(s.before(), s.angle(), s.power(), (tick, r) -> { if (tick % 12 == 11) ticks.add(r.copy()); });
            shown = new Shown(s.shotAt(), ticks);
            SHOWN.put(core.immutable(), shown);
        }
        // Elapsed game ticks plus the partial tick. For example, shotAt 100, now 103 and pt 0.25
        // give at 3.25, so i is 3 and f is 0.25: a quarter of the way from sample 3 to sample 4.
        double at = now - s.shotAt() + pt;
        // A local clock behind shotAt shows the rack as it stood before the shot.
        if (at < 0) return s.before();
        int i = (int) Math.floor(at);
        // Past the last pair of samples, the server's settled rack takes over, so the animation
        // ends on the state the server sent.
        if (i + 1 >= shown.ticks().size()) return s.now();
        // out starts as a copy of the later sample, so pocketed flags and any ball not blended
        // below take b's values.
        Pool.Rack a = shown.ticks().get(i), b = shown.ticks().get(i + 1), out = b.copy();
        double f = at - i;
        // Only balls on the table in both samples are blended; a ball that drops between them
        // jumps straight to b instead of sliding toward its pocketed position.
        for (int k = 0; k < 16; k++) if (!a.down[k] && !b.down[k]) {
            out.x[k] = Mth.lerp(f, a.x[k], b.x[k]);
            out.y[k] = Mth.lerp(f, a.y[k], b.y[k]);
        }
        return out;
    }

    /**
     * True while a replay for the current shot exists and fewer game ticks have passed than
     * samples were taken; with nine samples and shotAt 100, it holds through tick 108. It stays
     * false until drawn has built the cache.
     */
    static boolean rolling(BlockPos core, PoolState s, long now) {
        Shown shown = SHOWN.get(core);
        return s.shotAt() >= 0 && shown != null && shown.shotAt() == s.shotAt()
            && now - s.shotAt() < (long) shown.ticks().size();
    }

    /**
     * No winner yet and the local player's seat is the one whose turn it is.
     */
    private static boolean myTurn(PoolState s) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && s.winner() < 0 && s.seat(mc.player.getUUID()) == s.turn();
    }

    /** You have the cue ball in hand and have not put it down yet, or have picked it back up. */
    static boolean placing(PoolState s) {
        // Still true after the ball is placed, as long as it has been lifted again.
        return myTurn(s) && s.ballInHand() && (!s.placed() || lifted);
    }

    /** Set once you pick the placed cue ball back up, until it is put down again. */
    private static boolean lifted;

    /**
     * Returns without touching the event when the player is not seated. Otherwise it cancels the
     * event, and stops the hand swing, on each path that acts for the table.
     */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Map.Entry<BlockPos, Views.Pool> at = mine();
        boolean attack = event.isAttack();
        if (at == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        PoolState s = at.getValue().state();
        BlockPos core = at.getKey();
        if (StanceClient.at(core)) {
            // While down, both keys are swallowed; the use key is read by frame instead. The
            // pocket index wraps through the six entries of POCKETS, and an unset call of -1
            // becomes 0.
            event.setCanceled(true);
            event.setSwingHand(false);
            // Cycles the pocket called for the eight.
            if (attack && myTurn(s) && onEight(s))
                PacketDistributor.sendToServer(new CasinoNet.Act(core, 6, (s.called() + 1) % 6, 0),
                    new CustomPacketPayload[0]);
            return;
        }
        if (attack) {
            // Left click picks the placed cue ball back up; after a win, or on the felt when playing
            // alone, it racks again.
            if (s.winner() < 0 && !(s.alone() && looking(mc, core) != null)) {
                // Lifting is purely local: no packet is sent, and placing turns true again. When
                // there is nothing to lift, the click is left to the game.
                if (myTurn(s) && s.ballInHand() && s.placed() && !lifted) {
                    event.setCanceled(true);
                    event.setSwingHand(false);
                    lifted = true;
                }
                return;
            }
            // Reached after a win, or when playing alone with the crosshair on the felt; the
            // request carries no payload.
            event.setCanceled(true);
            event.setSwingHand(false);
            PacketDistributor.sendToServer(new CasinoNet.Act(core, 2, 0, 0), new CustomPacketPayload[0]);
        } else if (event.isUseItem() && myTurn(s)) {
            // Both placing the cue ball and getting down on the shot need you standing at the table.
            if (!near(mc, core)) { mc.player.displayClientMessage(
                Component.literal("Step up to the table to play your shot."), true); return; }
            // While the replay is still animating, use is neither acted on nor cancelled.
            if (rolling(core, s, mc.level.getGameTime())) return;
            event.setCanceled(true);
            event.setSwingHand(false);
            if (placing(s)) {
                double[] spot = looking(mc, core);
                if (spot == null) { mc.player.displayClientMessage(
                    Component.literal("Look at the felt where you want the cue ball."), true); return; }
                // The felt point is scaled by 1000 and packed into one int, so (0.25, -0.5) goes
                // as 250 and -500.
                PacketDistributor.sendToServer(new CasinoNet.Act(core, 3,
                    Darts.pack(spot[0] * 1000.0, spot[1] * 1000.0), 0), new CustomPacketPayload[0]);
                // Cleared so the newly placed ball counts as put down again.
                lifted = false;
            } else PacketDistributor.sendToServer(new CasinoNet.Act(core, 7, 0, 0),
                new CustomPacketPayload[0]);
        }
    }

    /** Standing close enough to the table to play from the side you are on. */
    static boolean near(Minecraft mc, BlockPos core) {
        // Returns false when the core block is not a StationBlock. The felt anchor holds x, z and
        // then height, so my[2] is compared with felt[1].
        BlockState block = mc.level.getBlockState(core);
        if (!(block.getBlock() instanceof StationBlock boxy)) return false;
        Place from = boxy.place(core, block);
        double[] felt = boxy.kind().anchor("felt");
        double[] my = from.local(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // Distance past the felt's half-extents of 0.78 by 1.56. A player 2.0 from the centre
        // across the table and 0.5 along it is 1.22 out, which is within 2.6.
        double x = Math.max(0, Math.abs(my[0] - felt[0]) - 0.78);
        double z = Math.max(0, Math.abs(my[2] - felt[1]) - 1.56);
        return Math.hypot(x, z) <= 2.6;
    }

    /** The shot about to be played is the eight, the one that must be called. */
    static boolean onEight(PoolState s) {
        // Reads the settled rack, not the replay. Group 0 (none assigned) and solo play never
        // count as on the eight.
        int g = s.groups()[s.turn()];
        return g != 0 && EightBall.left(s.now(), g) == 0 && !s.alone();
    }

    /** The point on the felt under your crosshair, in table coordinates. */
    static double[] looking(Minecraft mc, BlockPos core) {
        // Builds the view ray in table space by converting the eye and a point one view vector
        // ahead, then intersects it with the felt's height plane.
        BlockState block = mc.level.getBlockState(core);
        if (!(block.getBlock() instanceof StationBlock boxy)) return null;
        Place from = boxy.place(core, block);
        double[] felt = boxy.kind().anchor("felt");
        Vec3 eye = mc.player.getEyePosition();
        Vec3 w = mc.player.getViewVector(1.0F);
        double[] o = from.local(eye.x, eye.y, eye.z);
        double[] e = from.local(eye.x + w.x, eye.y + w.y, eye.z + w.z);
        double dy = e[1] - o[1];
        // Only rays pointing downward can meet the felt; this also avoids dividing by a near-zero
        // step.
        if (dy >= -1.0e-4) return null;
        // For example, an eye 1.0 above the felt with dy of -0.5 gives t of 2, two view vectors
        // along the ray.
        double t = (felt[2] - o[1]) / dy;
        double x = o[0] + (e[0] - o[0]) * t - felt[0];
        double y = o[2] + (e[2] - o[2]) * t - felt[1];
        // Returns null past the felt's half-extents; otherwise the offset from the felt's centre.
        if (Math.abs(x) > 0.78 || Math.abs(y) > 1.56) return null;
        return new double[] {x, y};
    }

    // ── aiming and striking ──────────────────────────────────────────────────────────────────────

    private static double drawnFrom = -1;
    private static boolean wasDown;
    private static float sentAim = Float.NaN;

    /**
     * Returns 0 when the core is not a StationBlock. atan2(x, z) puts angle 0 along the table's z
     * axis, matching the sin and cos split used by over and eye.
     */
    static double aim(Minecraft mc, BlockPos core) {
        BlockState block = mc.level.getBlockState(core);
        if (!(block.getBlock() instanceof StationBlock boxy)) return 0;
        Place from = boxy.place(core, block);
        Vec3 eye = mc.player.getEyePosition();
        // Aim is taken from yaw alone, so looking down at the felt does not change it.
        Vec3 r = Vec3.directionFromRotation(0, mc.player.getYRot());
        double[] a = from.local(eye.x, eye.y, eye.z);
        double[] b = from.local(eye.x + r.x, eye.y + r.y, eye.z + r.z);
        return Math.atan2(b[0] - a[0], b[2] - a[2]);
    }

    /** While down on a shot: sends the aim, and turns holding and releasing use into a draw and a strike. */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, Views.Pool> at = down();
        // Recording the key state here means a use key already held while getting down is not
        // taken as a fresh press.
        if (at == null || mc.player == null || mc.level == null) { drawnFrom = -1; wasDown = mc.options.keyUse.isDown(); return; }
        BlockPos core = at.getKey();
        PoolState s = at.getValue().state();
        float ang = (float) aim(mc, core);
        long now = mc.level.getGameTime();
        // Sends only on even game ticks and only on a change. Because sentAim starts as NaN, which
        // never compares equal, the first frame always sends.
        if (ang != sentAim && now % 2 == 0) {
            PacketDistributor.sendToServer(new CasinoNet.Act(core, 4, Float.floatToIntBits(ang), 0),
                new CustomPacketPayload[0]);
            sentAim = ang;
        }
        // An open screen counts as a release, so opening one mid-draw fires the strike.
        boolean down = mc.options.keyUse.isDown() && mc.screen == null;
        double clock = SlotView.clock();
        boolean ready = myTurn(s) && !rolling(core, s, now);
        // Pressing use starts drawing the cue back; letting go strikes with how long it was held.
        if (down && !wasDown && drawnFrom < 0 && ready) {
            drawnFrom = clock;
            PacketDistributor.sendToServer(new CasinoNet.Act(core, 5, 0, 0), new CustomPacketPayload[0]);
        } else if (!down && drawnFrom >= 0) {
            // The strike packet carries the angle and the held time as float bits; the release
            // branch does not check ready.
            double held = clock - drawnFrom;
            drawnFrom = -1;
            PacketDistributor.sendToServer(new CasinoNet.Act(core, 1,
                Float.floatToIntBits(ang), Float.floatToIntBits((float) held)), new CustomPacketPayload[0]);
        }
        wasDown = down;
    }

    /** How far the cue is drawn back right now, 0 when it is not being pulled. */
    static double drawnBack() { return drawnFrom < 0 ? 0 : Pool.power(SlotView.clock() - drawnFrom); }

    /**
     * Offsets in table coordinates for the low view behind the cue ball.
     */
    private static final double CAM_BACK = 0.85, CAM_UP = 0.34, LOOK_AHEAD = 0.9;
    /**
     * Offsets in table coordinates for the overhead view.
     */
    private static final double OVER_BACK = 1.0, OVER_UP = 2.2, OVER_ASIDE = 0.55, OVER_AHEAD = 1.0;

    /** An overhead view, camera and target in world coordinates: from above and behind your eye,
     *  off to one side, to just past the cue ball along the aim. */
    static Vec3[] over(float pt) {
        // The camera moves back from the eye along the aim, up, and sideways along (-dy, dx). At
        // angle 0 it sits 0.55 to the left of the eye, 1.0 behind it and 2.2 above, looking 1.0
        // past the cue ball at felt height.
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, Views.Pool> at = down();
        if (at == null || mc.level == null || mc.player == null) return null;
        BlockPos core = at.getKey();
        BlockState block = mc.level.getBlockState(core);
        if (!(block.getBlock() instanceof StationBlock boxy)) return null;
        Place from = boxy.place(core, block);
        double[] felt = boxy.kind().anchor("felt");
        // Uses the replayed rack, so the view follows the cue ball (index 0) while a shot plays.
        Pool.Rack rack = drawn(core, at.getValue().state(), mc.level.getGameTime(), pt);
        double ang = aim(mc, core);
        double dx = Math.sin(ang), dy = Math.cos(ang);
        Vec3 eye = mc.player.getEyePosition(pt);
        double[] e = from.local(eye.x, eye.y, eye.z);
        double[] cam = from.point(e[0] - dx * OVER_BACK - dy * OVER_ASIDE, e[1] + OVER_UP,
            e[2] - dy * OVER_BACK + dx * OVER_ASIDE);
        double cx = felt[0] + rack.x[0], cz = felt[1] + rack.y[0];
        double[] to = from.point(cx + dx * OVER_AHEAD, felt[2] + 0.05, cz + dy * OVER_AHEAD);
        return new Vec3[] {new Vec3(cam[0], cam[1], cam[2]), new Vec3(to[0], to[1], to[2])};
    }

    /** A low view behind the cue ball along the aim, camera and target in world coordinates. */
    static Vec3[] eye(float pt) {
        // At angle 0 the camera is 0.85 behind the cue ball and 0.34 above the felt top, looking
        // 0.9 ahead of it.
        Minecraft mc = Minecraft.getInstance();
        Map.Entry<BlockPos, Views.Pool> at = down();
        if (at == null || mc.level == null) return null;
        BlockPos core = at.getKey();
        BlockState block = mc.level.getBlockState(core);
        if (!(block.getBlock() instanceof StationBlock boxy)) return null;
        Place from = boxy.place(core, block);
        double[] felt = boxy.kind().anchor("felt");
        Pool.Rack rack = drawn(core, at.getValue().state(), mc.level.getGameTime(), pt);
        double ang = aim(mc, core);
        double dx = Math.sin(ang), dy = Math.cos(ang);
        double cx = felt[0] + rack.x[0], cz = felt[1] + rack.y[0];
        double top = felt[2] + 0.05;
        double[] cam = from.point(cx - dx * CAM_BACK, top + CAM_UP, cz - dy * CAM_BACK);
        double[] to = from.point(cx + dx * LOOK_AHEAD, top, cz + dy * LOOK_AHEAD);
        return new Vec3[] {new Vec3(cam[0], cam[1], cam[2]), new Vec3(to[0], to[1], to[2])};
    }

    static void tick() {
        // A draw in progress is dropped once the player is no longer down on the table.
        if (drawnFrom >= 0 && down() == null) drawnFrom = -1;
        Map.Entry<BlockPos, Views.Pool> at = lifted ? mine() : null;
        // mine() is consulted only while lifted. The lift ends when the player is unseated, loses
        // the turn, or no longer has ball in hand.
        if (lifted && (at == null || !myTurn(at.getValue().state()) || !at.getValue().state().ballInHand())) lifted = false;
        SHOWN.keySet().removeIf(b -> Views.pool(b) == null);
    }

    /**
     * Returns every shared field to its start value; NaN in sentAim forces the next aim to be
     * sent.
     */
    static void reset() { drawnFrom = -1; sentAim = Float.NaN; lifted = false; SHOWN.clear(); }

    // ── what you see of it at the table ──────────────────────────────────────────────────────────

    /** Width of the score panel in the top right corner. */
    private static final int PANEL_W = 196;

    private static final int GOLD = 0xFFF2D27A, PALE = 0xFFE8E0F0, DIM = 0xFF8C7FA0, PINK = 0xFFFF4FD8;
    private static final int CYAN = 0xFF29E3FF, GLASS = 0xD0120A1E;

    /** The score panel, the power bar and the key hints, while you are seated at a table. */
    static void draw(GuiGraphics g) {
        // The panel sits 8 pixels in from the top right corner.
        Map.Entry<BlockPos, Views.Pool> at = mine();
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.player == null || mc.options.hideGui) return;
        PoolState s = at.getValue().state();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        int x0 = w - PANEL_W - 8, y0 = 8;
        int mine = s.seat(mc.player.getUUID());
        boolean rolling = rolling(at.getKey(), s, mc.level.getGameTime());
        // While rolling, the chips follow the replay, so balls gray out as they drop rather than
        // when the server settles.
        Pool.Rack seen = rolling
            ? drawn(at.getKey(), s, mc.level.getGameTime(), mc.getTimer().getGameTimeDeltaPartialTick(true))
            : s.now();
        // Measure first, then paint a panel that fits and lay the text over it.
        int bottom = body(g, s, seen, rolling, x0, y0 + 4, mine, false);
        g.fill(x0 - 1, y0 - 1, x0 + PANEL_W + 1, bottom + 5, 0xFFC9A227);
        g.fill(x0,     y0,     x0 + PANEL_W,     bottom + 4, GLASS);
        body(g, s, seen, rolling, x0, y0 + 4, mine, true);
        // The power bar shows only while the cue is being drawn.
        if (drawnFrom >= 0) power(g, drawnBack());
        // The rules stay up until the break, and only in games with other players.
        if (!s.broken() && !s.alone()) howToPlay(g, s.game());
        int y = StanceClient.at(at.getKey()) ? h - 18 : h - 52;
        String keys = keys(s, at.getKey());
        g.drawString(font, keys, (w - font.width(keys)) / 2, y, PALE, true);
    }

    /**
     * Returns the y below the last line. With paint false it only measures, so every change to y
     * must happen outside the paint checks, or the measured panel and the painted text will
     * disagree.
     */
    private static int body(GuiGraphics g, PoolState s, Pool.Rack seen, boolean rolling,
            int x0, int y, int mine, boolean paint) {
        Font font = Minecraft.getInstance().font;
        final int line = 11, inner = PANEL_W - 12;

        int game = s.game();
        int[] order = s.order();
        // The winner stays hidden while the shot is still animating.
        int winner = rolling ? -1 : s.winner();

        if (paint) {
            g.drawString(font, PoolGame.name(game), x0 + 6, y, PINK, false);
            // Blank after the break unless the game is not Cutthroat, others are playing, and the
            // shooter has no group yet.
            String broken = !s.broken() ? "To break"
                : game == 3 || s.alone() || s.groups()[s.turn()] != 0 ? "" : "Open table";
            g.drawString(font, broken, x0 + PANEL_W - 6 - font.width(broken), y, DIM, false);
        }
        y += line + 2;

        switch (game) {
            case 0 -> {
                // One player, with both groups shown.
                if (order.length > 0)
                    y = row(g, x0, y, s.names()[order[0]], order[0] == s.turn(), order[0] == mine, false, "", paint);
                if (paint) {
                    group(g, x0 + 14, y, seen, 1);
                    group(g, x0 + 14, y + line + 2, seen, 2);
                }
                y += 2 * (line + 2);
            }
            case 2 -> {
                // Doubles: two teams of two, seated alternately.
                for (int t = 0; t < 2 && order.length == 4; t++) {
                    int a = order[t], b = order[t + 2];
                    boolean up = s.turn() == a || s.turn() == b, won = winner == a || winner == b;
                    String shooter = s.turn() == b
                        ? s.names()[b] + " & " + s.names()[a] : s.names()[a] + " & " + s.names()[b];
                    int fouls = s.fouls()[a] + s.fouls()[b];
                    String label = groupName(s.groups()[a]);
                    label += fouls != 0 ? "  fouls " + fouls : "";
                    y = row(g, x0, y, shooter, up && winner < 0, a == mine || b == mine, won, label, paint);
                    if (paint) group(g, x0 + 14, y, seen, s.groups()[a]);
                    y += line + 2;
                }
            }
            case 3 -> {
                // Cutthroat: each player owns a set of balls.
                int n = order.length;
                for (int pl = 0; pl < n; pl++) {
                    int seat = order[pl];
                    // Cutthroat.left and Cutthroat.set take the position in order, not the seat.
                    // The tag shows left first, then OUT, then fouls.
                    boolean gone = s.players()[seat] == null, out = Cutthroat.left(seen, pl, n) == 0;
                    String tag = gone ? "left" : out ? "OUT" : s.fouls()[seat] != 0 ? "fouls " + s.fouls()[seat] : "";
                    y = row(g, x0, y, s.names()[seat], s.turn() == seat && winner < 0, seat == mine, winner == seat, tag, paint);
                    if (paint) set(g, x0 + 14, y, seen, Cutthroat.set(pl, n), gone || out);
                    y += line + 2;
                }
            }
            default -> {
                for (int seat : order) {
                    String label = groupName(s.groups()[seat]);
                    int fouls = s.fouls()[seat];
                    label += fouls != 0 ? "  fouls " + fouls : "";
                    y = row(g, x0, y, s.names()[seat], s.turn() == seat && winner < 0, seat == mine, winner == seat, label, paint);
                    if (paint) group(g, x0 + 14, y, seen, s.groups()[seat]);
                    y += line + 2;
                }
            }
        }

        StringBuilder waiting = new StringBuilder();
        // Seats 0 to 4 with a player but no place yet are listed as "Next rack: A, B", cut to the
        // panel width.
        for (int seat = 0; seat < 5; seat++) if (s.players()[seat] != null && s.place(seat) < 0)
            waiting.append(waiting.isEmpty() ? "Next rack: " : ", ").append(s.names()[seat]);
        if (!waiting.isEmpty()) {
            if (paint) g.drawString(font, font.plainSubstrByWidth(waiting.toString(), inner),
                x0 + 6, y, DIM, false);
            y += line;
        }

        String foot = s.ballInHand() ? s.behindHead() ? "Cue ball in hand: behind the head string" : "Cue ball in hand" : "";
        // On your own eight shot, the pocket call replaces the ball-in-hand line; called indexes
        // POCKETS once set.
        if (onEight(s) && myTurn(s)) foot = s.called() < 0
            ? "On the eight: call its pocket" : "Eight called to " + POCKETS[s.called()];
        if (!foot.isEmpty()) {
            if (paint) g.drawString(font, font.plainSubstrByWidth(foot, inner), x0 + 6, y, GOLD, false);
            y += line + 1;
        }
        if (!s.lastFoul().isEmpty()) {
            if (paint) g.drawString(font, font.plainSubstrByWidth("Last foul: " + s.lastFoul(), inner),
                x0 + 6, y, PINK, false);
            y += line + 1;
        }
        if (!rolling && !s.said().isEmpty()) {
            List<FormattedCharSequence> said = font.split(Component.literal(s.said()), inner);
            final int n = Math.min(3, said.size());
            if (paint) for (int i = 0; i < n; i++)
                g.drawString(font, said.get(i), x0 + 6, y + i * 10, DIM, false);
            y += n * 10;
        }
        return y;
    }

    /**
     * The name is cut to leave room for the right-aligned tag. Colour priority is won, then turn,
     * then mine; OUT and left tags are dimmed.
     */
    private static int row(GuiGraphics g, int x0, int y, String name, boolean turn,
                           boolean mine, boolean won, String tag, boolean paint) {
        final int line = 11;
        if (paint) {
            Font font = Minecraft.getInstance().font;
            int color = won ? GOLD : turn ? GOLD : mine ? CYAN : PALE;
            g.drawString(font, font.plainSubstrByWidth((turn ? "> " : "  ") + name, PANEL_W - 18 - font.width(tag)),
                x0 + 6, y, color, false);
            g.drawString(font, tag, x0 + PANEL_W - 6 - font.width(tag), y,
                tag.equals("OUT") || tag.equals("left") ? DIM : color, false);
        }
        return y + line;
    }

    private static String groupName(int group) {
        // Group 1 is solids; any other nonzero value shows as stripes.
        return group == 0 ? "-" : group == 1 ? "Solids" : "Stripes";
    }

    /** The rules of the game being played, shown until the break. */
    private static void howToPlay(GuiGraphics g, int game) {
        // Shared last line for every game's rules.
        String aim = "Shoot: right click the table from the side you want, aim with the mouse, hold right click to draw the cue back, let go to strike.";
        switch (game) {
            case 2 -> HowToPlay.draw(g, "How to play eight-ball doubles",
                "Two teams of two. The turn goes round the table: one team, then the other, then your partner, and so on.",
                "One team takes the solids (1 to 7), the other the stripes (9 to 15): the first ball pocketed after the break decides.",
                "Hit one of your team's balls first, then make a ball go down or reach a cushion. Pocket one of yours and you shoot again.",
                "A foul gives the next player the cue ball anywhere. Once your team's balls are gone, call a pocket for the 8 and sink it there to win.",
                aim);
            case 3 -> HowToPlay.draw(g, "How to play Cutthroat",
                "Each player owns a set of balls, shown beside their name. Keep yours on the table and sink everyone else's.",
                "Hit any ball first, then make a ball go down or reach a cushion. Pocket any ball and you shoot again, even one of your own.",
                "You are out when your last ball goes down. The last player with a ball left on the table wins.",
                "A foul gives the next player the cue ball anywhere, and every other player still in gets one of their balls back.",
                aim);
            default -> HowToPlay.draw(g, "How to play eight-ball",
                "One of you takes the solids (1 to 7), the other the stripes (9 to 15): the first ball pocketed after the break decides.",
                "Hit one of your own balls first, then make a ball go down or a ball reach a cushion. Pocket one of yours and you shoot again.",
                "Anything else is a foul and the other player puts the cue ball anywhere they like.",
                "Once your balls are gone, call a pocket for the 8 and sink it there to win. Sinking the 8 early, in the wrong pocket, or on a foul loses.",
                aim);
        }
    }

    /**
     * Indexed by the called pocket; its six entries match the wrap in onInteraction.
     */
    private static final String[] POCKETS = {
        "the near left corner", "the near right corner", "the far left corner",
        "the far right corner", "the left side", "the right side" };

    /**
     * The checks run in order: a finished game, down on the shot, waiting for a place, watching,
     * rolling (no hint), placing, then the default.
     */
    private static String keys(PoolState s, BlockPos core) {
        Minecraft mc = Minecraft.getInstance();
        if (s.winner() >= 0) return "Left click: a new rack";
        if (StanceClient.at(core)) {
            String call = onEight(s) ? "     Left click: call the pocket" : "";
            return drawnFrom >= 0 ? "Let go to strike"
                : "Turn to aim; hold right click to draw the cue back" + call + "     Sneak: stand up";
        }
        int mine = mc.player == null ? -1 : s.seat(mc.player.getUUID());
        if (!s.alone() && mine >= 0 && s.place(mine) < 0) return "You play from the next rack";
        if (!myTurn(s)) return "Watching " + s.names()[s.turn()] + "'s shot";
        if (rolling(core, s, mc.level.getGameTime())) return "";
        if (placing(s)) return "Right click the felt to put the cue ball down";
        String rerack = s.ballInHand() && s.placed() ? "     Left click: pick the cue ball up" : s.alone() ? "     Left click the felt: rack again" : "";
        return "Right click from the side you want to shoot from to get down on your shot" + rerack;
    }

    private static void group(GuiGraphics g, int x, int y, Pool.Rack r, int group) {
        // Group 2 shows balls 9 to 15 and any other group 1 to 7. Group 0 draws 1 to 7 unlit.
        int from = group == 2 ? 9 : 1;
        for (int k = 0; k < 7; k++) chip(g, x + k * 16, y, from + k, group != 0 && !r.down[from + k]);
        // The eight gets its own chip, 4 pixels further along, lit while it is on the table.
        chip(g, x + 7 * 16 + 4, y, 8, !r.down[8]);
    }

    private static void set(GuiGraphics g, int x, int y, Pool.Rack r, int[] balls, boolean none) {
        // balls holds an inclusive low and high ball number; with none set, every chip is drawn
        // unlit.
        for (int b = balls[0]; b <= balls[1]; b++)
            chip(g, x + (b - balls[0]) * 16, y, b, !none && !r.down[b]);
    }

    private static void chip(GuiGraphics g, int cx, int y, int ball, boolean on) {
        Font font = Minecraft.getInstance().font;
        int colour = ball == 8 ? 0x101012 : PoolPainter.color(ball);
        // An unlit chip is a faint box with no number. The eight uses a fixed dark colour rather
        // than PoolPainter, and the colour is made opaque.
        g.fill(cx - 6, y - 1, cx + 7, y + 10, on ? 0xFF000000 | colour : 0x40FFFFFF);
        // Balls above 8 get a pale band through the middle and a dark number.
        if (ball > 8 && on) g.fill(cx - 6, y + 2, cx + 7, y + 7, 0xFFF4F2EA);
        String s = String.valueOf(ball);
        if (on) g.drawString(font, s, cx - font.width(s) / 2 + 1, y + 1, ball > 8 ? 0xFF101012 : 0xFFFFFFFF, false);
    }

    private static void power(GuiGraphics g, double p) {
        // A bar 90 pixels tall, centred vertically and a fifth of the screen width right of
        // centre.
        int cx = g.guiWidth() / 2 + g.guiWidth() / 5, cy = g.guiHeight() / 2;
        final int span = 90;
        int y0 = cy - span / 2;
        g.fill(cx - 1, y0 - 1, cx + 9, y0 + span + 1, 0xFF000000);
        g.fill(cx, y0, cx + 8, y0 + span, 0xFF2A1A40);
        // The fill rises from the bottom by p times the span, clamped, so p of 0.5 fills 45
        // pixels.
        int fill = y0 + span - (int) Mth.clamp(p * span, 0, span);
        // Hue runs from 0.33 at p 0 down to 0 at p 1, so a half draw gives 0.165, midway between
        // green and red.
        g.fill(cx, fill, cx + 8, y0 + span, 0xFF000000 | Mth.hsvToRgb((float) (0.33 - 0.33 * p), 0.85F, 1.0F));
        g.fill(cx - 3, fill - 1, cx + 11, fill + 1, 0xFFFFFFFF);
    }
}
