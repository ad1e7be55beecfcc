package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Machine;
import com.primeapi.mod.casino.net.AlleyState;
import com.primeapi.mod.casino.net.BarState;
import com.primeapi.mod.casino.net.BlackjackState;
import com.primeapi.mod.casino.net.BoothState;
import com.primeapi.mod.casino.net.DartsState;
import com.primeapi.mod.casino.net.DjState;
import com.primeapi.mod.casino.net.FerrisState;
import com.primeapi.mod.casino.net.HockeyState;
import com.primeapi.mod.casino.net.HoopsState;
import com.primeapi.mod.casino.net.MachineState;
import com.primeapi.mod.casino.net.PhotoNet;
import com.primeapi.mod.casino.net.PokerState;
import com.primeapi.mod.casino.net.PoolState;
import com.primeapi.mod.casino.net.RopeState;
import com.primeapi.mod.casino.net.RouletteState;
import com.primeapi.mod.casino.net.ShuffleState;
import com.primeapi.mod.casino.net.SkyState;
import com.primeapi.mod.casino.net.SlotState;
import com.primeapi.mod.casino.net.TrophyState;
import com.primeapi.mod.casino.station.StationBlock;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The client's store of the latest state each casino station has sent, keyed by the
 * station's core position. Each game is read by the kind of station standing there.
 */
final class Views {

    private Views() {
    }

    /** Unfolds one telling from the wire and files it where the glass can find it. */
    static void accept(BlockPos core, byte[] state) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is no block to check, so the telling is dropped.
        if (mc.level == null) {
            return;
        }
        // A telling for a position that holds no station is dropped.
        if (!(mc.level.getBlockState(core).getBlock() instanceof StationBlock block)) {
            return;
        }
        // Each branch reads the buffer in the layout of its own state. A game with no branch here
        // is left unread and files nothing.
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(state));
        // The branch is chosen by the station block that stands at the position now. If a
        // different kind of station is placed there while the old view is still held, a view of
        // another kind is replaced by a fresh one.
        switch (block.kind().game()) {
            case "triple_crown", "prime_wheel" ->
                    ((SlotView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof SlotView ? was : new SlotView())).accept(SlotState.read(in));
            case "telescope" ->
                    ((SkyView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof SkyView ? was : new SkyView())).accept(SkyState.read(in));
            case "harbor_wheel" ->
                    ((FerrisView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof FerrisView ? was : new FerrisView())).accept(FerrisState.read(in));
            case "vip_rope" ->
                    BY_PLACE.put(core.immutable(), RopeState.read(in));
            case "dj_booth" ->
                    // The game time of arrival is kept with the state.
                    BY_PLACE.put(core.immutable(), new Dj(DjState.read(in), mc.level.getGameTime()));
            case "dart_board" ->
                    BY_PLACE.put(core.immutable(), new Board(DartsState.read(in), mc.level.getGameTime()));
            case "air_hockey" -> {
                    HockeyState read = HockeyState.read(in);
                    // The table held before is looked up before this telling is filed, so its
                    // recent tellings and pace carry over. Anything else at the position counts as
                    // no table.
                    Hockey was = BY_PLACE.get(core) instanceof Hockey h ? h : null;
                    BY_PLACE.put(core.immutable(), Hockey.told(was, read, mc.level.getGameTime()));
                }
            case "pool_table" ->
                    BY_PLACE.put(core.immutable(), new Pool(PoolState.read(in)));
            case "arcade_hoops" ->
                    BY_PLACE.put(core.immutable(), HoopsState.read(in));
            case "alley_roller" ->
                    BY_PLACE.put(core.immutable(), AlleyState.read(in));
            case "trophy_wall" ->
                    BY_PLACE.put(core.immutable(), TrophyState.read(in));
            case "shuffleboard" ->
                    BY_PLACE.put(core.immutable(), ShuffleState.read(in));
            case "photo_booth" ->
                    BY_PLACE.put(core.immutable(), PhotoNet.State.read(in));
            case "booth_table" ->
                    BY_PLACE.put(core.immutable(), BoothState.read(in));
            // Every machine shares one view, made for the machine named by its game.
            case "anomaly_rift", "volcanic_forge", "guardians_hoard" ->
                    ((MachineView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof MachineView ? was : new MachineView(Machine.of(block.kind().game()))))
                            .accept(MachineState.read(in));
            // Card tables are also told their core position.
            case "blackjack" ->
                    ((BlackjackView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof BlackjackView ? was : new BlackjackView()))
                            .accept(BlackjackState.read(in), core);
            case "roulette" ->
                    ((RouletteView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof RouletteView ? was : new RouletteView()))
                            .accept(RouletteState.read(in));
            case "holdem" ->
                    ((PokerView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof PokerView ? was : new PokerView()))
                            .accept(PokerState.read(in), core);
            // A fresh bar telling is handed on to the bar client.
            case "bar" -> {
                    // The bar view is built from the position itself.
                    BarView view = (BarView) BY_PLACE.compute(core.immutable(), (at, was) -> was instanceof BarView ? was : new BarView(at));
                    view.accept(BarState.read(in));
                    // The bar client is told only after the view holds the new state.
                    BarClient.told(view);
                }
            default -> {
            }
        }
    }

    /** The bar view at this position, if any. */
    static BarView bar(BlockPos core) {
        // Returns null when nothing is held at the position or it holds another game.
        return BY_PLACE.get(core) instanceof BarView view ? view : null;
    }

    /** Every bar view held. */
    static List<BarView> bars() {
        // The list is built fresh on each call, so it does not change as the map later changes.
        List<BarView> out = new ArrayList<>();
        for (Object view : BY_PLACE.values()) {
            if (view instanceof BarView bar) {
                out.add(bar);
            }
        }
        return out;
    }

    static SlotView slot(BlockPos core) {
        return BY_PLACE.get(core) instanceof SlotView view ? view : null;
    }

    static MachineView machine(BlockPos core) {
        return BY_PLACE.get(core) instanceof MachineView view ? view : null;
    }

    static SkyView sky(BlockPos core) {
        return BY_PLACE.get(core) instanceof SkyView view ? view : null;
    }

    /** Every telescope view with its position. */
    static List<Map.Entry<BlockPos, SkyView>> skies() {
        List<Map.Entry<BlockPos, SkyView>> out = new ArrayList<>();
        // Each entry is copied out with its key, so callers can hold the pairs after the map is
        // cleared.
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof SkyView view) {
                out.add(Map.entry(e.getKey(), view));
            }
        }
        return out;
    }

    /** A booth's state and the game time this glass learned of it. */
    record Dj(DjState state, long told) {
    }

    static List<Map.Entry<BlockPos, Dj>> djs() {
        List<Map.Entry<BlockPos, Dj>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof Dj dj) {
                out.add(Map.entry(e.getKey(), dj));
            }
        }
        return out;
    }

    static DjState dj(BlockPos core) {
        // A position with no booth state reads as quiet, never as null.
        return BY_PLACE.get(core) instanceof Dj dj ? dj.state() : DjState.QUIET;
    }

    static BoothState booth(BlockPos core) {
        return BY_PLACE.get(core) instanceof BoothState b ? b : null;
    }

    static PhotoNet.State photo(BlockPos core) {
        return BY_PLACE.get(core) instanceof PhotoNet.State p ? p : null;
    }

    static List<Map.Entry<BlockPos, PhotoNet.State>> photos() {
        List<Map.Entry<BlockPos, PhotoNet.State>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof PhotoNet.State p) {
                out.add(Map.entry(e.getKey(), p));
            }
        }
        return out;
    }

    static ShuffleState shuffleAt(BlockPos core) {
        return BY_PLACE.get(core) instanceof ShuffleState s ? s : null;
    }

    static List<Map.Entry<BlockPos, ShuffleState>> shuffles() {
        List<Map.Entry<BlockPos, ShuffleState>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof ShuffleState s) {
                out.add(Map.entry(e.getKey(), s));
            }
        }
        return out;
    }

    static HoopsState hoopsAt(BlockPos core) {
        return BY_PLACE.get(core) instanceof HoopsState h ? h : null;
    }

    static List<Map.Entry<BlockPos, HoopsState>> hoops() {
        List<Map.Entry<BlockPos, HoopsState>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof HoopsState h) {
                out.add(Map.entry(e.getKey(), h));
            }
        }
        return out;
    }

    static TrophyState trophiesAt(BlockPos core) {
        return BY_PLACE.get(core) instanceof TrophyState t ? t : null;
    }

    static AlleyState alleyAt(BlockPos core) {
        return BY_PLACE.get(core) instanceof AlleyState a ? a : null;
    }

    static List<Map.Entry<BlockPos, AlleyState>> alleys() {
        List<Map.Entry<BlockPos, AlleyState>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof AlleyState a) {
                out.add(Map.entry(e.getKey(), a));
            }
        }
        return out;
    }

    /** A pool table's latest state. */
    record Pool(PoolState state) {
    }

    static Pool pool(BlockPos core) {
        return BY_PLACE.get(core) instanceof Pool p ? p : null;
    }

    static List<Map.Entry<BlockPos, Pool>> pools() {
        List<Map.Entry<BlockPos, Pool>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof Pool p) {
                out.add(Map.entry(e.getKey(), p));
            }
        }
        return out;
    }

    /**
     * An air hockey table's latest telling, the few tellings before it, when the latest
     * arrived on the {@link #steady} clock, and a smoothed pace: how many server ticks
     * each tick of that clock has carried between arrivals.
     */
    record Hockey(HockeyState state, long told, List<HockeyState> recent, double arrived, double pace) {

        /** How many recent tellings are kept. */
        private static final int KEPT = 8;
        /** How strongly one telling's reading moves the pace, against what was already known. */
        private static final double PACE_WEIGHT = 0.1;
        /** The slowest the pace is run at, so one dead telling cannot decay it to nothing. */
        private static final double SLOWEST = 0.25;
        /** The fastest the pace is run at. */
        private static final double FASTEST = 2.0;

        /** A monotonic clock counted in server ticks of 50 ms. */
        static double steady() {
            // Dividing nanoseconds by 5.0e7 counts 50 ms steps, so one second of real time reads
            // as 20.0 on this clock.
            return System.nanoTime() / 5.0e7;
        }

        /**
         * Files one telling against what the glass held and folds the ticks it advanced
         * into the pace.
         */
        static Hockey told(Hockey was, HockeyState state, long told) {
            // The held list is copied before any change, so the Hockey already filed keeps its own
            // list.
            List<HockeyState> recent = new ArrayList<>(was == null ? List.of() : was.recent());
            // A telling older than the freshest held changes nothing.
            if (!recent.isEmpty() && state.tick() < recent.get(recent.size() - 1).tick()) {
                // A telling that arrives late is dropped whole, so the held state never steps back
                // in tick.
                return was;
            }
            // A repeat of the freshest tick replaces it, leaving arrival and pace as they were.
            if (!recent.isEmpty() && state.tick() == recent.get(recent.size() - 1).tick()) {
                // A telling for the same tick replaces the last kept telling, so the recent list
                // holds each tick only once.
                recent.set(recent.size() - 1, state);
                // The arrival time is kept from before, so the next gap is still measured from the
                // telling that first brought this tick.
                return new Hockey(state, told, List.copyOf(recent), was.arrived(), was.pace());
            }
            recent.add(state);
            // Only the newest tellings are kept.
            while (recent.size() > KEPT) {
                // The oldest telling is dropped first, so at most 8 of the newest stay, in tick
                // order.
                recent.remove(0);
            }
            double now = steady();
            // A fresh table runs at true speed; after that the pace moves toward the ticks
            // advanced per clock tick since the last arrival, clamped.
            double pace = 1.0;
            // With nothing held before, there is no last arrival to measure against, so the pace
            // starts at 1.0.
            if (was != null) {
                pace = was.pace();
                double gap = now - was.arrived();
                // A gap of a thousandth of a clock tick or less carries no usable rate, and
                // dividing by it would blow the reading up, so the pace is left unchanged.
                if (gap > 1.0e-3) {
                    // The ticks the server advanced, over the clock ticks since the last arrival,
                    // is clamped to between 0.25 and 2.0. For example, 6 ticks arriving after a
                    // gap of 4.0 reads as 1.5.
                    double evidence = Math.max(SLOWEST, Math.min(FASTEST, (state.tick() - was.state().tick()) / gap));
                    // Only a tenth of the gap closes per telling, so a pace of 1.0 against
                    // evidence of 1.5 becomes 1.05.
                    pace += (evidence - pace) * PACE_WEIGHT;
                }
            }
            return new Hockey(state, told, List.copyOf(recent), now, pace);
        }
    }

    static Hockey hockey(BlockPos core) {
        return BY_PLACE.get(core) instanceof Hockey h ? h : null;
    }

    static List<Map.Entry<BlockPos, Hockey>> hockeys() {
        List<Map.Entry<BlockPos, Hockey>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof Hockey h) {
                out.add(Map.entry(e.getKey(), h));
            }
        }
        return out;
    }

    /** A dart board's state and the game time it arrived. */
    record Board(DartsState state, long told) {
    }

    static Board darts(BlockPos core) {
        return BY_PLACE.get(core) instanceof Board d ? d : null;
    }

    static List<Map.Entry<BlockPos, Board>> boards() {
        List<Map.Entry<BlockPos, Board>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof Board d) {
                out.add(Map.entry(e.getKey(), d));
            }
        }
        return out;
    }

    static RopeState rope(BlockPos core) {
        // A position with no rope state reads as shut, never as null.
        return BY_PLACE.get(core) instanceof RopeState rope ? rope : RopeState.SHUT;
    }

    static FerrisView ferris(BlockPos core) {
        return BY_PLACE.get(core) instanceof FerrisView view ? view : null;
    }

    /** Every wheel view with its position. */
    static List<Map.Entry<BlockPos, FerrisView>> wheels() {
        List<Map.Entry<BlockPos, FerrisView>> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Object> e : BY_PLACE.entrySet()) {
            if (e.getValue() instanceof FerrisView view) {
                out.add(Map.entry(e.getKey(), view));
            }
        }
        return out;
    }

    static BlackjackView blackjack(BlockPos core) {
        return BY_PLACE.get(core) instanceof BlackjackView view ? view : null;
    }

    static RouletteView roulette(BlockPos core) {
        return BY_PLACE.get(core) instanceof RouletteView view ? view : null;
    }

    static PokerView poker(BlockPos core) {
        return BY_PLACE.get(core) instanceof PokerView view ? view : null;
    }

    /** Forgets every view at once. */
    static void clear() {
        // Views, stamps and hockey pace are all lost, and the next telling for a position starts
        // over.
        BY_PLACE.clear();
    }

    /**
     * Holds view objects, records and plain states side by side. Readers tell them apart only by
     * their type.
     */
    private static final Map<BlockPos, Object> BY_PLACE = new HashMap<>();
}
