package com.telvivel.mod.casino;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.primeapi.mod.casino.station.StationKind;
import com.telvivel.TestClient;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Test helper: a joined client with the casino hooked in, stations placed, and messages as PrimeAPI hands them over. */
final class Casino {
    static final BlockPos CORE = new BlockPos(0, 64, 0);

    private Casino() {}

    /** Joins, clears the last test's casino state as a logout does, and hooks the casino in as the mod's client setup does. */
    static void join() {
        TestClient.join();
        // Posted again with the fresh player, so casino state from the last test is cleared and
        // any open screen is closed.
        leave();
        // Set directly, in place of running the mod's client setup.
        CasinoHooks.CLIENT = CasinoClient.SCREENS;
        // Cleared so that acts() sees only this test's sends.
        TestClient.MC.getConnection().sent.clear();
    }

    /** Leaves the server, as the client does on disconnecting: the casino forgets every seat and view. */
    static void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
        TestClient.MC.setScreen(null);
    }

    /** A station of the game at CORE, facing south, with one seat and these anchors. */
    static StationBlockEntity station(String game, Map<String, double[]> anchors) {
        StationKind kind = new StationKind(game, game, List.of(new int[] {0, 0, 0}),
                List.of(new double[] {0.5, 0.5, 1.5}, new double[] {1.5, 0.5, 1.5}), anchors);
        StationBlock block = new StationBlock(kind);
        BlockState state = block.defaultBlockState().setValue(StationBlock.FACING, Direction.SOUTH);
        // Flag 3 updates neighbours and clients.
        TestClient.MC.level.setBlock(CORE, state, 3);
        StationBlockEntity se = new StationBlockEntity(CORE, state);
        // The block entity is set after the block it belongs to.
        TestClient.MC.level.setBlockEntity(se);
        return se;
    }

    /** A message through its codec, to bytes and back, as it crosses the wire. */
    static <T> T wire(StreamCodec<FriendlyByteBuf, T> codec, T message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, message);
        T read = codec.decode(buf);
        // Leftover bytes mean the encoder wrote more than the decoder reads, so a mismatched codec
        // fails here instead of passing silently.
        if (buf.readableBytes() > 0) throw new IllegalStateException("bytes left after decoding " + message);
        return read;
    }

    /** A station's state, written as the server writes it, told through the View message. */
    static void view(Consumer<FriendlyByteBuf> state) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        state.accept(buf);
        // Only the readable bytes are copied, since View carries a plain array.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        CasinoHooks.CLIENT.view(wire(CasinoNet.View.STREAM_CODEC, new CasinoNet.View(CORE, bytes)));
    }

    /** Sits the player at CORE's seat 0; the camera rests behind it, looking north over the station. */
    static void seat() {
        CasinoHooks.CLIENT.seated(wire(CasinoNet.Seated.STREAM_CODEC, new CasinoNet.Seated(CORE, 0, 0.5, 66, 2.5, 180, 40, 70)));
    }

    /** Lets the seat camera finish flying in (it is timed on the clock), then lays the screen out. */
    static void settle() {
        try {
            // The fly-in follows wall-clock time, not ticks, so a shorter wait can leave the
            // camera mid-flight when the screen is laid out.
            Thread.sleep(1300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // A render frame is posted before drawing so the screen is laid out.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        TestClient.draw();
    }

    /** The acts sent so far: verb, a, b. */
    static List<long[]> acts() {
        return TestClient.sent(CasinoNet.Act.class).stream().map(a -> new long[] {a.verb(), a.a(), a.b()}).toList();
    }
}
