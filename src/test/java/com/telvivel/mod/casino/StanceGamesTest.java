/*
 * Tests the casino games played from a stance, each on a station placed at Casino.CORE between a
 * join before the test and a leave after it. A test sends a state view, sets the player's position
 * and look, and takes the stance. Holding the use key over one render frame and releasing it over
 * the next sends acts, each an array whose first number is a verb and whose later numbers carry
 * the packed aim. The tests check the order of verbs and decode the aim. Several then send a view
 * with the shot already decided and check that the client replays it by the shared game rule, with
 * a drawn in-between position partway and the view's own final state once the time has passed.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.game.AirHockey;
import com.primeapi.mod.casino.game.Hoops;
import com.primeapi.mod.casino.game.Pool;
import com.primeapi.mod.casino.game.Shuffle;
import com.primeapi.mod.casino.net.AlleyState;
import com.primeapi.mod.casino.net.DartsState;
import com.primeapi.mod.casino.net.HockeyState;
import com.primeapi.mod.casino.net.HoopsState;
import com.primeapi.mod.casino.net.PoolState;
import com.primeapi.mod.casino.net.ShuffleState;
import com.primeapi.mod.casino.net.StanceNet;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.telvivel.TestClient;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The games played standing: the player takes the stance, aims, and lets go; the shot plays out by the shared rule. */
class StanceGamesTest {
    /**
     * The local player, taken after joining; stand() moves and turns it.
     */
    private LocalPlayer me;

    @BeforeEach
    void join() {
        // Paired with Casino.leave() after every test.
        Casino.join();
        me = TestClient.MC.player;
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    /** Takes the stance at CORE, standing at (x, z) of the station's frame and looking south (+z), level. */
    private void stand(String game, double x, double z, float pitch) {
        // Position and rotation are set before the stance arrives so it starts from this pose; yaw
        // 0 faces +z.
        me.setPos(x, 64, z);
        me.setYRot(0);
        me.setXRot(pitch);
        // The stance passes through Casino.wire with its stream codec before the client hook gets
        // it; the player's pitch and x, z are repeated in it.
        CasinoHooks.CLIENT.stance(Casino.wire(StanceNet.Stance.STREAM_CODEC,
                new StanceNet.Stance(Casino.CORE, game, true, 0, pitch, 30, 30, x, 66, z - 2, 0, 20, 70)));
    }

    /** Holds the use key over one frame, then lets go over the next. */
    private static void holdAndLetGo() {
        // Each frame-start event reads the use key once: down in the first frame begins the draw,
        // up in the second lets go.
        TestClient.MC.options.keyUse.setDown(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        TestClient.MC.options.keyUse.setDown(false);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
    }

    /**
     * The verb, the first number, of each act in the order sent.
     */
    private static List<Long> verbs() {
        return Casino.acts().stream().map(a -> a[0]).toList();
    }

    @Test
    void dartThrownAtTheMiddleSendsItsAimAndDraw() {
        // a board 32 pixels across, its middle at eye height 1.5 blocks up, 24 pixels into the station
        Casino.station("dart_board", Map.of("board", new double[] {8, 24, 24, 32}));
        // Standing half a block across and level, one block in front of the station.
        stand("dart_board", 0.5, -1.0, 0);
        UUID[] players = {me.getUUID()};
        Casino.view(new DartsState(0, 1, 0, 1, players, new String[] {"Tester"}, new int[] {501}, new boolean[] {true},
                new int[] {0}, new int[][] {new int[7]}, List.of(), new int[] {0}, new int[] {0}, new double[] {-1}, -1, 42L, 100, 0,
                false, "", 501, -1)::write);
        holdAndLetGo();
        // Two acts: verb 4, then verb 1, and the second carries the aim.
        assertEquals(List.of(4L, 1L), verbs());
        long aim = Casino.acts().get(1)[1];
        // mm from the middle, packed 16 bits each: the eye looks a little above the middle
        assertEquals(0, (short) (aim >> 16));
        assertTrue(Math.abs((short) aim) < 10, "within a centimetre of the bull: " + (short) aim);
    }

    @Test
    void poolStrikeIsSentAndTheShotReplaysByTheSharedRule() {
        Casino.station("pool_table", Map.of("felt", new double[] {0.5, 0.5, 0.9}));
        // Pitch 40 looks down onto the felt.
        stand("pool_table", 0.5, -1.5, 40);
        long now = TestClient.MC.level.getGameTime();
        // The shot the view will announce: from a fresh rack with the same 0 and 0.8 the view
        // carries, ignoring each step.
        Pool.Rack before = Pool.racked();
        Pool.Rack after = Pool.shoot(before, 0, 0.8, (tick, r) -> {});
        UUID[] players = {me.getUUID(), null, null, null, null};
        Casino.view(new PoolState(1, true, players, new String[] {"Tester", "", "", "", ""}, new int[] {0}, 0, -1, false, false,
                false, false, -1, 0, 0, -1, new int[5], new int[5], "", "", now, 0, 0.8, before, after)::write);
        PoolState s = Views.pool(Casino.CORE).state();
        // Five ticks in, ball 0 has moved past its starting y but not beyond its resting y; the
        // 1e-9 slack covers rounding at the end.
        Pool.Rack midway = PoolClient.drawn(Casino.CORE, s, now + 5, 0);
        assertTrue(midway.y[0] > before.y[0] && midway.y[0] < after.y[0] + 1e-9);
        // Long after the shot, the drawn rack is the very object s.now() returns, not a fresh
        // replay.
        assertSame(s.now(), PoolClient.drawn(Casino.CORE, s, now + 10_000, 0));

        // once the balls rest, holding use draws the cue and letting go strikes
        TestClient.MC.level.setGameTime(now + 10_000);
        // The game time now lies past the shot's end.
        holdAndLetGo();
        // Verb 4 acts are filtered out, so this checks only that verb 5 comes before verb 1.
        assertEquals(List.of(5L, 1L), verbs().stream().filter(v -> v != 4).toList());
    }

    @Test
    void theClickThatTakesThePoolStanceStrikesNothing() {
        Casino.station("pool_table", Map.of("felt", new double[] {0.5, 0.5, 0.9}));
        Pool.Rack rack = Pool.racked();
        UUID[] players = {me.getUUID(), null, null, null, null};
        // Here the shot time is -1 and both racks are the same, so no shot is in play.
        Casino.view(new PoolState(1, true, players, new String[] {"Tester", "", "", "", ""}, new int[] {0}, 0, -1, false, false,
                false, false, -1, 0, 0, -1, new int[5], new int[5], "", "", -1, 0, 0, rack, rack)::write);
        // Use goes down and one frame passes before any stance exists.
        TestClient.MC.options.keyUse.setDown(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        // the stance arrives while the click that asked for it is still held
        stand("pool_table", 0.5, -1.5, 40);
        // The stance arrives while use is still held; neither this frame nor the release may count
        // as a draw.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        TestClient.MC.options.keyUse.setDown(false);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        // Apart from verb 4 acts, nothing may be sent.
        assertEquals(List.of(), verbs().stream().filter(v -> v != 4).toList());
    }

    @Test
    void alleyRollIsSentAndItsBallIsReplayedToTheCup() {
        Casino.station("alley_roller", Map.of());
        // Pitch 10 looks slightly down the alley.
        stand("alley_roller", 1.0, -0.5, 10);
        long now = TestClient.MC.level.getGameTime();
        Casino.view(new AlleyState(me.getUUID(), "Tester", now, false, 0, 9, List.of(), 0, "", List.of(), "", 0)::write);
        holdAndLetGo();
        // Verb 3, then verb 1.
        assertEquals(List.of(3L, 1L), verbs());

        // A roll made at now, scoring 10; the view below carries it together with that score.
        AlleyState.Rolled rolled = new AlleyState.Rolled(now, 0, 0.8f, 10);
        Casino.view(new AlleyState(me.getUUID(), "Tester", now, false, 10, 8, List.of(rolled), 0, "", List.of(), "", 0)::write);
        AlleyState s = Views.alleyAt(Casino.CORE);
        assertEquals(0, AlleyClient.shownScore(s, now + 1), "the points wait for the ball to sink");
        // AlleyClient.roll(rolled).sunkAt() is the tick offset at which the ball sinks, so now
        // plus it is when the 10 points first show, while one tick in they are still 0.
        assertEquals(10, AlleyClient.shownScore(s, now + AlleyClient.roll(rolled).sunkAt()));
    }

    @Test
    void hockeyMalletFollowsTheHeadAndThePuckIsReplayedIntoTheGoal() {
        Casino.station("air_hockey", Map.of("rink", new double[] {0.5, 0.5, 0.8}));
        // Game time is fixed at 500 so the view's time and the ticks below line up.
        long now = 500;
        TestClient.MC.level.setGameTime(now);
        UUID[] players = {me.getUUID(), UUID.randomUUID()};
        String[] names = {"Tester", "Rival"};
        // Mallet spots as x and z arrays: the tester at (0, -1.2), the rival at (0.5, 1.2).
        Casino.view(new HockeyState(now, 2, 30, 0, 0, 0, 0, new double[] {0, 0.5}, new double[] {-1.2, 1.2}, new int[2], players,
                names, new int[2], new int[2], "", -1, 0, 0, -1)::write);
        // no turn range: the head's turn off the table's facing slides the mallet
        CasinoHooks.CLIENT.stance(Casino.wire(StanceNet.Stance.STREAM_CODEC,
                new StanceNet.Stance(Casino.CORE, "air_hockey", true, 0, 30, 0, 0, 0.5, 66, -1, 0, 30, 70)));
        // The first tick in the stance sends the seat's home spot.
        TestClient.MC.runTick();
        // Turning the head 10 degrees and posting a frame moves the aim; the tick one game tick
        // later sends it.
        me.setYRot(10);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        TestClient.MC.level.setGameTime(now + 1);
        TestClient.MC.runTick();
        List<long[]> moves = Casino.acts();
        assertEquals(List.of(1L, 1L), verbs());
        assertEquals(AirHockey.pack(0, -1.2), moves.get(0)[1], "first the seat's home spot");
        // A 10-degree turn moves the mallet from x 0 to x -0.14, with z unchanged.
        assertEquals(AirHockey.pack(-0.14, -1.2), moves.get(1)[1]);

        // heard 8 ticks on, with the puck heading for the far goal: the shown table is replayed ahead past the goal
        Casino.view(new HockeyState(now + 8, 2, 30, 0, 1.5, 0, 3, new double[] {-0.14, 0.5}, new double[] {-1.2, 1.2},
                new int[] {(int) moves.get(1)[2], 0}, players, names, new int[2], new int[2], "", -1, 0, 0, -1)::write);
        // The third number of the second move is echoed in the view as the tester's entry, so the
        // view counts that move as heard.
        TestClient.MC.runTick();
        // The replay fills the four slots with 0, 0 and the tester's mallet spot (-0.14, -1.2).
        assertArrayEquals(new double[] {0, 0, -0.14, -1.2}, HockeyClient.ahead(Casino.CORE, Views.hockey(Casino.CORE)), 1e-9);
    }

    @Test
    void aSeatedRinkJustScoredOnDrawsItsBoardFlashPuckAndMalletsInOneFrame() {
        StationBlockEntity se = Casino.station("air_hockey", Map.of("rink", new double[] {0.5, 0.5, 0.8}));
        TestClient.MC.level.setGameTime(500);
        Casino.view(new HockeyState(500, 2, 30, 0, 1.5, 0, 0, new double[] {0, 0.5}, new double[] {-1.2, 1.2}, new int[2],
                new UUID[] {me.getUUID(), UUID.randomUUID()}, new String[] {"Tester", "Rival"}, new int[] {1, 0}, new int[2],
                "", -1, 0, 0, -1)::write);
        // A fresh buffer source keeps one builder per render type, so vertices can be counted per
        // type afterwards.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Renders with no renderer context, at partial tick 0 and full brightness.
        new StationRenderer(null).render(se, 0, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, 0);
        // The score text 1 : 0 comes from the tester's single point in the view.
        assertTrue(TestClient.MC.font.drawnInWorld.contains("1 : 0"), "the board is up");
        // the puck and both mallets with their caps: five discs of 18 wedges, 8 vertices each
        assertEquals(5 * 18 * 8, buffers.buffers.get(Draw.lit(Draw.WHITE)).vertices);
    }

    @Test
    void hoopsThrowSendsItsAimAndTheBallFliesTheSharedPath() {
        StationBlockEntity se = Casino.station("arcade_hoops", Map.of());
        // Pitch -30 looks up at the hoop.
        stand("arcade_hoops", 0.5, -0.5, -30);
        long now = 1000;
        TestClient.MC.level.setGameTime(now);
        Casino.view(new HoopsState(me.getUUID(), "Tester", now - 10, false, 0, List.of(), 0, "", "", 0)::write);
        holdAndLetGo();
        assertEquals(List.of(3L, 1L), verbs());
        long aim = Casino.acts().get(1)[1];
        // The aim packs two floats as raw bits: yaw in the low 32 bits, pitch in the high 32.
        float yaw = Float.intBitsToFloat((int) aim), pitch = Float.intBitsToFloat((int) (aim >> 32));
        assertEquals(0, yaw, 1e-4, "straight at the hoop");
        // A look pitch of -30 is sent as 30, so looking up counts as positive here.
        assertEquals(30, pitch, 1e-3, "looking up");

        // the throw told back: the ball is drawn where the shared flight has it 5 ticks on
        float strength = (float) Hoops.strength(Float.intBitsToFloat((int) Casino.acts().get(1)[2]));
        Casino.view(new HoopsState(me.getUUID(), "Tester", now - 10, false, 0,
                List.of(new HoopsState.Shot(now, yaw, pitch, strength, false)), 0, "", "", 0)::write);
        // Five ticks after the throw.
        TestClient.MC.level.setGameTime(now + 5);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        HoopsPainter.draw(se, 0, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
        // Only the first builder is read, and its last vertex is taken as the ball's drawn spot.
        BufferBuilder drawn = buffers.buffers.values().iterator().next();
        double[] ball = Hoops.flight(yaw, pitch, strength).get(5);
        // Drawn positions are in pixels, so dividing by 16 gives blocks; up to 0.13 block of
        // difference is allowed.
        assertArrayEquals(ball, new double[] {drawn.lastX / 16, drawn.lastY / 16, drawn.lastZ / 16}, 0.13);
    }

    @Test
    void shuffleSlideSendsItsLeanAndIsReplayedByTheSharedRule() {
        Casino.station("shuffleboard", Map.of("surface", new double[] {0.5, 0.5, 0.8}));
        // Pitch 20 looks down the board.
        stand("shuffleboard", 0.5, -0.5, 20);
        // A yaw of 2 degrees must be sent as a lean of -2 degrees in radians.
        me.setYRot(2);
        long now = TestClient.MC.level.getGameTime();
        UUID[] players = {me.getUUID(), UUID.randomUUID()};
        String[] names = {"Tester", "Rival"};
        Shuffle.Board empty = new Shuffle.Board();
        Casino.view(new ShuffleState(1, false, false, players, names, new int[] {0, 1}, new int[2], 0, false, 0, -1, 0, 8, 0, 0, 0,
                -1, "", empty, empty)::write);
        holdAndLetGo();
        assertEquals(List.of(3L, 1L), verbs());
        // The lean is the float whose bits make the low 32 bits of the aim.
        float lean = Float.intBitsToFloat((int) Casino.acts().get(1)[1]);
        assertEquals(-Math.toRadians(2), lean, 1e-4, "turned 2 degrees toward -x");

        // The slide is run on a copy so the empty board stays as the view's start.
        Shuffle.Board after = empty.copy();
        // The lean and 0.75 are the same values the view below carries.
        Shuffle.slide(after, 0, 0, lean, 0.75, (step, b) -> {});
        Casino.view(new ShuffleState(1, false, false, players, names, new int[] {0, 1}, new int[2], 0, false, 1, -1, 1, 8, 0, lean,
                0.75, now, "", empty, after)::write);
        ShuffleState s = Views.shuffleAt(Casino.CORE);
        // Twenty ticks in, stone 0 is on the board, past y -3.1 but short of its end, and the lean
        // has pushed it to negative x.
        Shuffle.Board midway = ShuffleClient.drawn(Casino.CORE, s, now + 20, 0);
        assertTrue(midway.on(0) && midway.y[0] > -3.1 && midway.y[0] < after.y[0] && midway.x[0] < 0);
        // Long after, the drawn board is the very object s.now() returns.
        assertSame(s.now(), ShuffleClient.drawn(Casino.CORE, s, now + 10_000, 0));
    }
}
