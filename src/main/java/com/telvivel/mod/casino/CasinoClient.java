/*
 * Keeps the local player's casino seat in static fields: the seated message fills them, and stood
 * or reset clears them. Server messages arrive through the SCREENS hook object. It handles seat,
 * view, note and jackpot messages here and passes bar, DJ, stance, guest and photo messages to
 * their own client classes. Seating resolves the station block, places the seat camera and opens
 * the screen chosen by the station's game string. While seated, tick keeps that screen open, and
 * act sends moves for the held station.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.DjNet;
import com.primeapi.mod.casino.net.PhotoNet;
import com.primeapi.mod.casino.net.StanceNet;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationKind;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the casino: the hook callbacks the server messages arrive
 * through, the local seat state, and the accessors the screens read.
 */
public final class CasinoClient {

    /** The station holding the local seat, or null if we are standing free. */
    private static BlockPos core;
    /**
     * Set together with core when seated and cleared with it by stood and reset, so callers can
     * treat them as valid only while core is non-null.
     */
    private static StationKind kind;
    private static Place place;
    private static int seat;
    /**
     * Shown for four seconds of SlotView.clock() after noteAt, then hidden.
     */
    private static String note = "";
    private static double noteAt;
    private static long jackpot;
    private static long jackpotFullBet;

    /**
     * Each callback either updates the seat state in this class or forwards its message unchanged
     * to another client class.
     */
    public static final CasinoHooks.Client SCREENS = new CasinoHooks.Client() {
        @Override public void seated(CasinoNet.Seated message) { CasinoClient.seated(message); }
        @Override public void stood() { CasinoClient.stood(); }
        @Override public void view(CasinoNet.View message) { CasinoClient.view(message); }
        @Override public void note(String message) { CasinoClient.note(message); }
        @Override public void jackpot(long jackpot, long fullBet) { CasinoClient.jackpot(jackpot, fullBet); }
        @Override public void menu(List<Bar.Drink> menu) { BarClient.menu(menu); }
        @Override public void tipsy(CasinoNet.Tipsy state) { BarClient.tipsy(state); }
        @Override public void coins(int entity) { BarClient.coins(entity); }
        @Override public void djLibrary(DjNet.Library library) { DjClient.library(library); }
        @Override public void djChunk(DjNet.Chunk chunk) { DjFiles.piece(chunk); }
        @Override public void stance(StanceNet.Stance stance) { StanceClient.stance(stance); }
        @Override public void guests(CasinoNet.GuestList guests) { GuestScreen.show(guests); }
        @Override public void photo(PhotoNet.Picture picture) {
            PhotoStrips.received(picture);
        }

        @Override public void viewPhoto(String file) {
            Minecraft.getInstance().setScreen(new PhotoScreen(file));
        }
    };

    private CasinoClient() {
    }

    public static boolean seated() {
        return core != null;
    }

    public static BlockPos core() {
        return core;
    }

    public static StationKind kind() {
        return kind;
    }

    public static Place place() {
        return place;
    }

    public static int seat() {
        return seat;
    }

    /**
     * Only the holdem game names its seats, and this is false while standing because kind is null
     * then.
     */
    public static boolean namesSeats() {
        return kind != null && kind.game().equals("holdem");
    }

    public static long jackpot() {
        return jackpot;
    }

    public static long jackpotFullBet() {
        return jackpotFullBet;
    }

    /**
     * Returns -1 when not seated, when no slot view exists for the station, or when that view has
     * no state yet.
     */
    public static int wheelRest() {
        SlotView view = core == null ? null : Views.slot(core);
        return view == null || view.state == null ? -1 : view.state.wheel();
    }

    public static int roundFrames() {
        MachineView view = core == null ? null : Views.machine(core);
        return view == null || view.round() == null ? 0 : view.round().count();
    }

    public static boolean roundOver() {
        MachineView view = core == null ? null : Views.machine(core);
        // A missing machine view counts as a settled round, and so does standing free.
        return view == null || view.settled(SlotView.clock());
    }

    public static String note() {
        // For example, a note taken at clock 10.0 is returned until the clock reaches 14.0, and
        // after that the empty string is returned.
        return SlotView.clock() - noteAt < 4.0 ? note : "";
    }

    public static void seated(CasinoNet.Seated message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        BlockState state = mc.level.getBlockState(message.core());
        // If the block at the sent position is not a station, the message is dropped and the
        // previous seat state stays as it was.
        if (!(state.getBlock() instanceof StationBlock block)) {
            return;
        }
        core = message.core().immutable();
        kind = block.kind();
        place = block.place(core, state);
        seat = message.seat();
        note = "";
        // The seat index selects a local x, y, z triple from the station kind, and place.point
        // turns it into world coordinates for this station's placement.
        double[] chair = kind.seats().get(seat);
        double[] sat = place.point(chair[0], chair[1], chair[2]);
        /* the camera eye sits behind and above the seat, along the seat's yaw */
        double turn = Math.toRadians(message.yaw());
        // With yaw 0 the eye lands 1.3 blocks toward negative z and 1.9 above the seat. With yaw
        // 90 it lands 1.3 blocks toward positive x instead.
        Vec3 through = new Vec3(
                sat[0] + Math.sin(turn) * 1.3,
                sat[1] + 1.9,
                sat[2] - Math.cos(turn) * 1.3);
        /* and looks at the point the server sent */
        SeatCamera.enter(through, new Vec3(message.x(), message.y(), message.z()),
                message.yaw(), message.pitch(), message.fov());
        /* face the player the way the camera looks */
        mc.player.setYRot(message.yaw());
        mc.player.setYHeadRot(message.yaw());
        // Most games fix the player's pitch at 10 degrees, while the bar takes the pitch the
        // server sent.
        mc.player.setXRot(10.0F);
        if (kind.game().equals("bar")) {
            mc.player.setXRot(message.pitch());
            BarClient.sat();
        }
        // This must come after kind is assigned, because screen() switches on it.
        mc.setScreen(screen());
    }

    public static void stood() {
        Minecraft mc = Minecraft.getInstance();
        // Seat index and note are left as they are. Only a PlayScreen is closed, so any other open
        // screen survives standing up.
        core = null;
        kind = null;
        place = null;
        BarClient.stood();
        SeatCamera.leave();
        if (mc.screen instanceof PlayScreen) {
            mc.setScreen(null);
        }
    }

    public static void view(CasinoNet.View message) {
        Views.accept(message.core(), message.state());
    }

    public static void note(String message) {
        note = message;
        noteAt = SlotView.clock();
    }

    public static void jackpot(long jackpot, long fullBet) {
        CasinoClient.jackpot = jackpot;
        jackpotFullBet = fullBet;
    }

    private static Screen screen() {
        // Unknown game strings get an empty anonymous PlayScreen, so stood still recognizes and
        // closes it.
        return switch (kind.game()) {
            case "triple_crown", "prime_wheel" -> new SlotScreen();
            case "telescope" -> new SkyScreen();
            case "anomaly_rift", "volcanic_forge", "guardians_hoard" -> new MachineScreen();
            case "blackjack" -> new BlackjackScreen();
            case "roulette" -> new RouletteScreen();
            case "holdem" -> new PokerScreen();
            case "bar" -> new BarScreen();
            default -> new PlayScreen() {};
        };
    }

    static void act(int verb, long a, long b) {
        // Moves are dropped while standing free, so nothing is sent without a station position.
        if (core != null) {
            PacketDistributor.sendToServer(new CasinoNet.Act(core, verb, a, b));
        }
    }

    static void askToStand() {
        PacketDistributor.sendToServer(new CasinoNet.Leave());
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (core == null) {
            return;
        }
        // Seated without a level or player means the world is gone, so all casino client state is
        // wiped rather than only the seat.
        if (mc.level == null || mc.player == null) {
            reset();
            return;
        }
        /* the bar runs its own seated tick; other games reopen their screen if it was closed */
        if (kind.game().equals("bar")) {
            BarClient.seatedTick(mc);
        } else if (mc.screen == null) {
            // Closing the game screen does not end the seat. The next tick opens a fresh one, and
            // only the server's stood message ends the seat.
            mc.setScreen(screen());
        }
    }

    /**
     * Unlike stood, this also clears the station views, telescope pose and tipsy state, and it
     * resets the camera instead of leaving it.
     */
    static void reset() {
        core = null;
        kind = null;
        place = null;
        SeatCamera.reset();
        Views.clear();
        BarClient.reset();
        TelescopePose.reset();
        Tipsy.reset();
    }
}
