package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Client side of the bar: who is drunk or has just paid, which core each sitter is at, the
 * stool layout of each bar, and the seated player's menu, drinking and stand-up input.
 */
public final class BarClient {

    /** How far along the counter, each way, to look for stools. */
    private static final int REACH = 48;
    /** Non-stool blocks in a row after which the counter is taken to end. */
    private static final int GAP = 8;
    /** Seconds a found layout is reused before the counter is walked again. */
    private static final double LOOK_AGAIN = 2.0;
    /** Seconds after the last report before an entity's drunk or paid state is dropped. */
    private static final double FORGOTTEN = 15;
    /** How far, in degrees, a seated player may turn away from the stool's facing. */
    private static final float TURNS = 100f;

    /**
     * at is when the current fall began and heard is when the last report came in; down is the
     * fall's length in ticks.
     */
    record Drunk(int meter, int down, int effects, double at, double heard) {
        /** Ticks of the fall still left at the given time. */
        double downLeft(double now) {
            // Clock seconds are turned into ticks at 20 per second; e.g. down 40, 1.5 s later
            // gives 10 ticks left.
            return Math.max(0, down - (now - at) * 20.0);
        }
    }

    private static List<Bar.Drink> menu = Bar.MENU;
    private static final Map<Integer, Drunk> DRUNK = new HashMap<>();
    private static final Map<Integer, Double> PAID = new HashMap<>();
    private static final Map<Integer, BlockPos> SEATS = new HashMap<>();
    private static final Map<BlockPos, Found> LAYOUTS = new HashMap<>();
    /** Input state of the seated player. */
    private static boolean menuWanted;
    private static boolean settled;
    private static boolean sipping; // last drinking state sent, so only changes are sent
    private static boolean askedToStand; // stand-up is asked once per sitting

    private BarClient() {}

    static List<Bar.Drink> menu() {
        return menu;
    }

    static Drunk drunk(int entity) {
        return DRUNK.get(entity);
    }

    /** Every entity with a known drunk state. */
    static Map<Integer, Drunk> everyone() {
        return DRUNK;
    }

    static Double paid(int entity) {
        return PAID.get(entity);
    }

    public static void menu(List<Bar.Drink> drinks) {
        // An empty list from the server keeps the built-in menu.
        menu = drinks.isEmpty() ? Bar.MENU : drinks;
    }

    public static void tipsy(CasinoNet.Tipsy payload) {
        // An all-zero report means the entity is sober, so its entry is dropped instead of stored.
        if (payload.meter() <= 0 && payload.down() <= 0 && payload.effects() == 0) {
            DRUNK.remove(payload.entity());
            return;
        }
        Drunk was = DRUNK.get(payload.entity());
        double now = SlotView.clock();
        // While a fall continues, its original length and start time are kept, so repeated reports
        // do not restart the countdown.
        boolean sameFall = payload.down() > 0 && was != null && was.down() > 0;
        int down = sameFall ? was.down() : payload.down();
        double at = sameFall ? was.at() : now;
        DRUNK.put(payload.entity(), new Drunk(payload.meter(), down, payload.effects(), at, now));
    }

    public static void coins(int entity) {
        PAID.put(entity, SlotView.clock());
    }

    // ---- seats ----

    /** Records who sits at this view's core, dropping whoever was recorded there before. */
    static void told(BarView view) {
        // A core has at most one sitter, so any older entity recorded at this core is removed
        // first.
        SEATS.values().removeIf(core -> core.equals(view.core));
        if (view.state != null && view.state.sitter() >= 0) SEATS.put(view.state.sitter(), view.core);
    }

    /** The ready bar view this entity sits at, or null. */
    static BarView seatOf(int entity) {
        BlockPos core = SEATS.get(entity);
        BarView view = core == null ? null : Views.bar(core);
        // The seat map can go stale, so the view must still name this entity as its sitter and be
        // ready.
        return view != null && view.state != null && view.state.sitter() == entity && view.ready() ? view : null;
    }

    static boolean atBar() {
        return CasinoClient.seated() && CasinoClient.kind() != null && CasinoClient.kind().game().equals("bar");
    }

    /** The bar view we are seated at, or null. */
    static BarView own() {
        return atBar() ? Views.bar(CasinoClient.core()) : null;
    }

    /** The stools along this bar, found by walking the counter both ways; cached for LOOK_AGAIN seconds. */
    static BarLayout layout(Level level, BlockPos core, Place place, StationKind kind) {
        double now = SlotView.clock();
        Found found = LAYOUTS.get(core);
        if (found != null && now - found.at() < LOOK_AGAIN) return found.layout();
        List<Integer> places = new ArrayList<>();
        places.add(0);
        for (int way = -1; way <= 1; way += 2) {
            int gap = 0;
            // Each direction stops after REACH steps, or once more than GAP non-stool cells follow
            // the last stool.
            for (int step = 1; step <= REACH && gap <= GAP; step++) {
                int[] cell = place.cell(new int[]{way * step, 0, 0});
                BlockPos at = new BlockPos(cell[0], cell[1], cell[2]);
                BlockState state = level.getBlockState(at);
                // A cell is a stool only if it is the same kind of station and its Place matches
                // this bar's row with the same facing.
                boolean seat = state.getBlock() instanceof StationBlock station
                        && station.kind() == kind
                        && station.place(at, state).equals(new Place(at.getX(), at.getY(), at.getZ(), place.quarters()));
                if (seat) {
                    places.add(way * step);
                    gap = 0;
                } else {
                    gap++;
                }
            }
        }
        // Offset 0 is our own stool; the others are signed offsets along the counter.
        BarLayout layout = new BarLayout(places.stream().mapToInt(Integer::intValue).toArray(), place.quarters() < 2);
        LAYOUTS.put(core.immutable(), new Found(layout, now));
        return layout;
    }

    private record Found(BarLayout layout, double at) {}

    /** The name of the tender serving our stool, or empty. */
    static String tender() {
        BarView view = own();
        Minecraft mc = Minecraft.getInstance();
        if (view == null || !view.ready() || mc.level == null) return "";
        BarLayout layout = layout(mc.level, view.core, view.place(), view.kind());
        int serves = layout.tenderOf(0);
        return serves < 0 ? "" : layout.tenders().get(serves).name();
    }

    static void sat() {
        menuWanted = true;
        settled = false;
        sipping = false;
        askedToStand = false;
    }

    static void stood() {
        menuWanted = false;
        settled = false;
        sipping = false;
        askedToStand = false;
    }

    static boolean settled() {
        return settled;
    }

    static boolean menuWanted() {
        return menuWanted;
    }

    // ---- the menu ----

    /** Seconds after the menu is hidden before the use key may open it again. */
    static final double KEY_REST = 0.35;
    private static double reopensAfter;

    /** Asks for the menu to open once the player is settled and no screen is open. */
    public static void showMenu() {
        menuWanted = true;
    }

    public static void hideMenu() {
        menuWanted = false;
        // The use key that closed the menu would reopen it at once without this pause.
        reopensAfter = SlotView.clock() + KEY_REST;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof BarScreen) mc.setScreen(null);
    }

    /**
     * Orders a drink from our own counter, and hides the menu when the current state says the
     * order will be poured.
     */
    static void order(int drink) {
        BarView view = own();
        if (view == null || view.state == null) {
            return;
        }
        Bar.Drink asked = BarView.drink(drink);
        CasinoClient.act(1, drink, 0);
        // This predicts the server's pour from the local state; if the prediction fails, the menu
        // stays open.
        boolean poured = asked != null && view.state.phase() == 0
                && view.state.balance() >= asked.price() && (!view.state.cutOff() || asked.clears());
        if (poured) {
            hideMenu();
        }
    }

    // ---- every tick, while we sit ----

    static void seatedTick(Minecraft mc) {
        // Input is held back until the seat camera has finished moving in.
        if (!settled && (!SeatCamera.on() || SeatCamera.weight() >= 1f)) {
            settled = true;
            SeatCamera.leave();
        }
        // Sneak asks to stand up, once per sitting.
        boolean free = mc.screen == null;
        if (free && mc.options.keyShift.isDown() && !askedToStand) {
            askedToStand = true;
            CasinoClient.askToStand();
        }
        BarView view = own();
        boolean held = view != null && view.state != null && view.state.phase() == 3;
        boolean drinks = free && settled && held && mc.options.keyAttack.isDown();
        // The drink state is sent only when it changes, not on every tick.
        if (drinks != sipping) {
            sipping = drinks;
            CasinoClient.act(2, drinks ? 1 : 0, 0); // sent only when it changes
        }
        if (menuWanted && free && settled) {
            mc.setScreen(new BarScreen());
        }
    }

    /**
     * Cancels use and attack while our own fall lasts, and while seated at the bar, where the use
     * key opens the menu instead.
     */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        Drunk mine = mc.player == null ? null : DRUNK.get(mc.player.getId());
        // During the player's own fall, use and attack are cancelled everywhere, not only at the
        // bar.
        if (mine != null && mine.downLeft(SlotView.clock()) > 0) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        if (!atBar()) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.isUseItem() && mc.screen == null && SlotView.clock() >= reopensAfter) {
            menuWanted = true;
        }
    }

    // ---- every frame ----

    static void frame() {
        double now = SlotView.clock();
        for (BarView view : Views.bars()) {
            view.frame(now);
        }
        Minecraft mc = Minecraft.getInstance();
        if (!atBar() || !settled || mc.player == null || CasinoClient.place() == null) {
            return;
        }
        // Keep the seated player's yaw within TURNS of the stool's facing.
        float off = Mth.wrapDegrees(mc.player.getYRot() - CasinoClient.place().yaw(0));
        float held = Mth.clamp(off, -TURNS, TURNS);
        if (held != off) {
            mc.player.setYRot(mc.player.getYRot() + held - off);
            // yRotO is shifted by the same amount so that interpolation does not sweep the view
            // back across the clamp.
            mc.player.yRotO += held - off;
            mc.player.setYHeadRot(mc.player.getYRot());
        }
    }

    // ---- every tick ----

    static void tick() {
        double now = SlotView.clock();
        // Entries are aged by when they were last heard, so an entity out of range stops showing
        // as drunk.
        DRUNK.values().removeIf(drunk -> now - drunk.heard() > FORGOTTEN);
        PAID.values().removeIf(at -> now - at > FORGOTTEN);
    }

    static void reset() {
        DRUNK.clear();
        PAID.clear();
        SEATS.clear();
        LAYOUTS.clear();
        stood();
    }
}
