package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.net.BarState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything one client animates for one bar, kept in one place so the render loop reads it rather
 * than rebuilding it.
 *
 * <p>The server gives the phase, the drink, who holds it, how full it is and the age of the phase.
 * The rest lives here: the glass lifting toward the mouth, the level easing toward what the server
 * reports, and the glass that left with the last game.
 */
final class BarView {

    /** The lift takes this long either way. */
    static final double LIFT_SECONDS = 7.0 / 20.0;

    /** How long a glass that has left takes to fade. */
    static final double FADE_SECONDS = 24.0 / 20.0;

    /**
     * The bar's core block; every lookup of kind, place and seat goes through it, so it never
     * changes.
     */
    final BlockPos core;

    /**
     * Null until the first state arrives; frame, glass and lean treat null as nothing to animate.
     */
    BarState state;

    /** When the current phase began, on the clock the animations use. Reset when the phase, drink or sitter changes. */
    double since;

    /** Which hand the glass sits in: 1 or -1. Chosen when a glass arrives. */
    int side = -1;

    /** The drink that left with the last game, if it had one when it ended. -1 means there was none. */
    int leftDrink = -1;

    /** The level the glass was drawn at when it left, or full if it left before being drunk from. */
    float leftLevel;

    /** When it went, on the same clock the rest of this file uses. */
    double leftAt;

    /** Where it left from, copied from {@link #drawn}. */
    final double[] leftPlace = new double[3];

    /** Where the glass was last drawn. */
    final double[] drawn = new double[3];

    /**
     * Where the glass is between the bar (0) and the mouth (1); it moves by dt over LIFT_SECONDS,
     * so a full lift takes seven ticks.
     */
    private float lift;
    /**
     * Starts full so a glass drawn before any report shows full rather than empty.
     */
    private float level = 1f;

    /** The last frame, on the same clock the animations use, so the rate of change comes out the same whatever the frame rate. */
    private double last = SlotView.clock();

    // The layout needs the block state, which is only there once the block is loaded, so it is
    // worked out on first use rather than in the constructor.
    private StationKind kind;
    /**
     * Null until ready() finds a bar station at the core; head() falls back to a resting pose
     * while it is null.
     */
    private Place place;
    private BarSeat seat;

    BarView(BlockPos core) {
        this.core = core;
    }

    /** True once the place it stands at has been worked out, which is whether this frame can be drawn. */
    boolean ready() {
        // Once worked out, the layout is kept and the block is not checked again.
        if (seat != null) return true;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        BlockState block = mc.level.getBlockState(core);
        // Any other block, or a station of another game, leaves this not ready so the frame is
        // skipped.
        if (!(block.getBlock() instanceof StationBlock station) || !station.kind().game().equals("bar")) return false;
        kind = station.kind();
        place = station.place(core, block);
        seat = new BarSeat(kind);
        return true;
    }

    StationKind kind() {
        return kind;
    }

    Place place() {
        return place;
    }

    BarSeat seat() {
        return seat;
    }

    /** Where the glass sits between the bar and the mouth, from 0 to 1. */
    float lift() {
        return lift;
    }

    /** The level the glass is drawn at, from 0 to 1. */
    float level() {
        return level;
    }

    /** Take the newest state as it arrives, before the frame that will animate toward it. */
    void accept(BarState next) {
        double now = SlotView.clock();
        BarState was = state;

        // The phase is timed from its own age, not from when the packet arrived: a late packet has
        // aged already.
        if (was == null || was.phase() != next.phase() || was.drink() != next.drink() || was.sitter() != next.sitter()) {
            // Age is in ticks, so at 20 per second an age of 10 puts the start half a second back.
            since = now - next.age() / 20.0;
        }

        // Remember the glass that is leaving and where it was drawn, so it can fade from there.
        if (was != null && was.phase() != 0 && next.phase() == 0 && was.drink() >= 0) {
            leftDrink = was.drink();
            // Only a glass being drunk from (phase 3) has a level of its own worth keeping; any
            // other phase left it full.
            leftLevel = was.phase() == 3 ? level : 1f;
            leftAt = now;
            System.arraycopy(drawn, 0, leftPlace, 0, 3);
        }

        // A new glass starts from the reported level, lowered, in a hand chosen once for the game.
        if (next.phase() != 0 && (was == null || was.phase() == 0 || was.drink() != next.drink())) {
            // The reported level is in thousandths, so 750 is three quarters full.
            level = next.level() / 1000f;
            lift = 0f;
            // Chosen here and not per frame, so the glass does not jump hands mid-game when the
            // sitter's items change.
            side = freeHand(next.sitter());
        }

        state = next;
    }

    /** 1 when only the sitter's right hand holds something, otherwise -1. */
    private static int freeHand(int sitter) {
        Minecraft mc = Minecraft.getInstance();
        // An unknown or non-player sitter gets the right hand.
        if (mc.level == null || !(mc.level.getEntity(sitter) instanceof Player player)) return -1;
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        boolean rightFull = !(rightHanded ? player.getMainHandItem() : player.getOffhandItem()).isEmpty();
        boolean leftFull = !(rightHanded ? player.getOffhandItem() : player.getMainHandItem()).isEmpty();
        // Only a full right hand with a free left gives 1; both full or both empty stay on -1.
        if (rightFull && !leftFull) return 1;
        return -1;
    }

    /** Step the glass toward where it should be, at the same rate whatever the frame rate. */
    void frame(double now) {
        // Capped at a tenth of a second so a stall or a backwards clock cannot jump the glass.
        double dt = Mth.clamp(now - last, 0.0, 0.1);
        // Recorded before the null check so the first frame after a state arrives does not see the
        // whole wait as one step.
        last = now;
        if (state == null) return;

        boolean raised = state.phase() == 3 && state.sipping();
        float step = (float) (dt / LIFT_SECONDS);
        lift = raised ? Math.min(1f, lift + step) : Math.max(0f, lift - step);

        // While drinking, the level moves toward what the server reports at a capped pace rather
        // than jumping to it; in any other active phase it takes the reported level directly.
        float told = state.level() / 1000f;
        if (state.phase() == 3) {
            // A tick is dt*20, so the pace is 1.5/80 of a glass per tick: a full glass drains in
            // about 53 ticks at most.
            float pace = (float) (dt * 20.0 / 80.0) * 1.5f;
            level += Mth.clamp(told - level, -pace, pace);
        } else if (state.phase() != 0) {
            level = told;
        }
    }

    /** Ticks since the phase began, which is what the animations move by. */
    double age(double now) {
        // Clamped at zero so a phase timed from a future start, on clock skew, reads as just
        // begun.
        return Math.max(0.0, (now - since) * 20.0);
    }

    /** Which drink, or null when there is no state or the id is not on the menu. */
    Bar.Drink drink() {
        return state == null ? null : drink(state.drink());
    }

    /** Null on an unknown id rather than throwing, since this runs every frame. */
    static Bar.Drink drink(int at) {
        // Ids outside the menu, including -1 for no drink, give null.
        return at >= 0 && at < BarClient.menu().size() ? BarClient.menu().get(at) : null;
    }

    /** The player holding the glass, looked up in the client's own level. */
    Entity sitter() {
        Minecraft mc = Minecraft.getInstance();
        return state != null && state.sitter() >= 0 && mc.level != null ? mc.level.getEntity(state.sitter()) : null;
    }

    /**
     * True only when the local player is the one holding the glass.
     */
    boolean own() {
        Minecraft mc = Minecraft.getInstance();
        return state != null && mc.player != null && state.sitter() == mc.player.getId();
    }

    /**
     * The sitter's {yaw relative to the place, pitch}, or a resting {0, 10} while nobody is there
     * or the place is not known yet.
     */
    float[] head(float partial) {
        Entity sitter = sitter();
        if (sitter == null || place == null) return new float[]{0f, 10f};
        return new float[]{
                Mth.wrapDegrees(sitter.getViewYRot(partial) - place.yaw(0.0)),
                sitter.getViewXRot(partial)
        };
    }

    /**
     * Where the glass is held this frame, from the lift, the level, the head and the hand.
     *
     * <p>Null while nothing is being drunk.
     */
    BarSeat.Glass glass(float partial) {
        Bar.Drink drink = drink();
        // Checked before state is read: drink() is null when state is null, so state.phase()
        // cannot be reached without one.
        if (drink == null || state.phase() != 3 || !ready()) return null;
        Glasses.Shape shape = Glasses.of(drink.glass());
        float[] head = head(partial);
        return seat.glass(lift, level, head[0], head[1], side, shape.radius(), shape.height());
    }

    /** The body's lean along the seat, following the eased lift while drinking. */
    double lean() {
        // While not drinking the lean is worked out from a lift of 0, so it eases back even if
        // lift has not yet fallen.
        return seat == null ? BarSeat.REST_LEAN : seat.lean(BarSeat.ease(state != null && state.phase() == 3 ? lift : 0.0));
    }
}
