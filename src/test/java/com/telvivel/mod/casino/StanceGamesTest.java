package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.game.Pool;
import com.primeapi.mod.casino.net.AlleyState;
import com.primeapi.mod.casino.net.DartsState;
import com.primeapi.mod.casino.net.PoolState;
import com.primeapi.mod.casino.net.StanceNet;
import com.telvivel.TestClient;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The games played standing: the player takes the stance, aims, and lets go; the shot plays out by the shared rule. */
class StanceGamesTest {
    private LocalPlayer me;

    @BeforeEach
    void join() {
        Casino.join();
        me = TestClient.MC.player;
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    /** Takes the stance at CORE, standing at (x, z) of the station's frame and looking south (+z), level. */
    private void stand(String game, double x, double z, float pitch) {
        me.setPos(x, 64, z);
        me.setYRot(0);
        me.setXRot(pitch);
        CasinoHooks.CLIENT.stance(Casino.wire(StanceNet.Stance.STREAM_CODEC,
                new StanceNet.Stance(Casino.CORE, game, true, 0, pitch, 30, 30, x, 66, z - 2, 0, 20, 70)));
    }

    /** Holds the use key over one frame, then lets go over the next. */
    private static void holdAndLetGo() {
        TestClient.MC.options.keyUse.setDown(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        TestClient.MC.options.keyUse.setDown(false);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
    }

    private static List<Long> verbs() {
        return Casino.acts().stream().map(a -> a[0]).toList();
    }

    @Test
    void dartThrownAtTheMiddleSendsItsAimAndDraw() {
        // a board 32 pixels across, its middle at eye height 1.5 blocks up, 24 pixels into the station
        Casino.station("dart_board", Map.of("board", new double[] {8, 24, 24, 32}));
        stand("dart_board", 0.5, -1.0, 0);
        UUID[] players = {me.getUUID()};
        Casino.view(new DartsState(0, 1, 0, 1, players, new String[] {"Tester"}, new int[] {501}, new boolean[] {true},
                new int[] {0}, new int[][] {new int[7]}, List.of(), new int[] {0}, new int[] {0}, new double[] {-1}, -1, 42L, 100, 0,
                false, "", 501, -1)::write);
        holdAndLetGo();
        assertEquals(List.of(4L, 1L), verbs());
        long aim = Casino.acts().get(1)[1];
        // mm from the middle, packed 16 bits each: the eye looks a little above the middle
        assertEquals(0, (short) (aim >> 16));
        assertTrue(Math.abs((short) aim) < 10, "within a centimetre of the bull: " + (short) aim);
    }

    @Test
    void poolStrikeIsSentAndTheShotReplaysByTheSharedRule() {
        Casino.station("pool_table", Map.of("felt", new double[] {0.5, 0.5, 0.9}));
        stand("pool_table", 0.5, -1.5, 40);
        long now = TestClient.MC.level.getGameTime();
        Pool.Rack before = Pool.racked();
        Pool.Rack after = Pool.shoot(before, 0, 0.8, (tick, r) -> {});
        UUID[] players = {me.getUUID(), null, null, null, null};
        Casino.view(new PoolState(1, true, players, new String[] {"Tester", "", "", "", ""}, new int[] {0}, 0, -1, false, false,
                false, false, -1, 0, 0, -1, new int[5], new int[5], "", "", now, 0, 0.8, before, after)::write);
        PoolState s = Views.pool(Casino.CORE).state();
        Pool.Rack midway = PoolClient.drawn(Casino.CORE, s, now + 5, 0);
        assertTrue(midway.y[0] > before.y[0] && midway.y[0] < after.y[0] + 1e-9);
        assertSame(s.now(), PoolClient.drawn(Casino.CORE, s, now + 10_000, 0));

        // once the balls rest, holding use draws the cue and letting go strikes
        TestClient.MC.level.setGameTime(now + 10_000);
        holdAndLetGo();
        assertEquals(List.of(5L, 1L), verbs().stream().filter(v -> v != 4).toList());
    }

    @Test
    void alleyRollIsSentAndItsBallIsReplayedToTheCup() {
        Casino.station("alley_roller", Map.of());
        stand("alley_roller", 1.0, -0.5, 10);
        long now = TestClient.MC.level.getGameTime();
        Casino.view(new AlleyState(me.getUUID(), "Tester", now, false, 0, 9, List.of(), 0, "", List.of(), "", 0)::write);
        holdAndLetGo();
        assertEquals(List.of(3L, 1L), verbs());

        AlleyState.Rolled rolled = new AlleyState.Rolled(now, 0, 0.8f, 10);
        Casino.view(new AlleyState(me.getUUID(), "Tester", now, false, 10, 8, List.of(rolled), 0, "", List.of(), "", 0)::write);
        AlleyState s = Views.alleyAt(Casino.CORE);
        assertEquals(0, AlleyClient.shownScore(s, now + 1), "the points wait for the ball to sink");
        assertEquals(10, AlleyClient.shownScore(s, now + AlleyClient.roll(rolled).sunkAt()));
    }
}
