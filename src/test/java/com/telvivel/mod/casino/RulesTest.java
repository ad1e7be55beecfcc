/*
 * Checks what the casino client drops, refuses or strips. IcyInputStream must hand back only the
 * sound bytes of a stream with inline titles, reporting each title, and must pass data through
 * untouched when the interval is 0. A DJ track whose received bytes are not kept is asked for
 * again. States and acts are ignored without a station and a seat. Each test runs between
 * Casino.join and Casino.leave.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.net.DjNet;
import com.primeapi.mod.casino.net.DjState;
import com.primeapi.mod.casino.net.SlotState;
import com.telvivel.TestClient;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the casino's jobs rest on: what is dropped, refused or stripped. */
class RulesTest {
    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    @Test
    void icyStreamStripsMetadataAndReportsEachTitle() throws Exception {
        byte[] sound = new byte[10_000];
        // Multiplying by 7 varies the bytes, so a metadata byte left in or a sound byte lost would
        // break the comparison below.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        List<String> titles = new ArrayList<>();
        byte[] wire = DjTest.withMetadata(sound, "StreamTitle='One';");
        // With a 4096-byte interval, the 10,000 sound bytes cross two boundaries, at 4096 and at
        // 8192.
        try (IcyInputStream in = new IcyInputStream(new ByteArrayInputStream(wire), 4096, titles::add)) {
            byte[] read = new byte[sound.length];
            int got = 0;
            // Reading at most 1000 bytes at a time makes some reads straddle a boundary: the read
            // starting at 4000 spans 4096. The loop ends once the buffer is full or read returns 0
            // or -1.
            for (int n; got < read.length && (n = in.read(read, got, Math.min(1000, read.length - got))) > 0; ) got += n;
            assertArrayEquals(sound, read);
        }
        // Only the quoted value reaches the callback, not the StreamTitle wrapper.
        assertEquals(List.of("One"), titles);
        // without a metaint nothing is taken out
        byte[] plain = "StreamTitle='x';".getBytes(StandardCharsets.UTF_8);
        // The interval 0 passed here is what makes the stream leave these bytes alone, even though
        // they look like a title.
        assertArrayEquals(plain, new IcyInputStream(new ByteArrayInputStream(plain), 0, titles::add).readAllBytes());
    }

    @Test
    void aTrackWhoseBytesDoNotMatchItsHashIsNotKeptAndIsAskedForAgain() throws Exception {
        Casino.station("dj_booth", Map.of());
        TestClient.MC.player.setPos(0.5, 64, 2);
        String sha1 = "0000000000000000000000000000000000000001";
        // The DjState names track t3 and the hash sha1. The tick after it lets the client send its
        // first Need.
        Casino.view(new DjState(true, true, false, "t3", sha1, "", "", 100, 0, "", "", "", List.of(), 0, 0)::write);
        TestClient.MC.runTick();
        // The four bytes in this chunk are the whole stated size, so they are what gets checked
        // before anything is kept.
        CasinoHooks.CLIENT.djChunk(new DjNet.Chunk("t3", 0, 0, 4, new byte[] {1, 2, 3, 4}));
        // a piece outside the file's stated size is ignored too
        CasinoHooks.CLIENT.djChunk(new DjNet.Chunk("t3", 1, 2, 4, new byte[] {1, 2, 3}));
        TestClient.MC.runTick();
        assertFalse(DjFiles.has(sha1, DjFiles.AUDIO));
        // The count of three includes the Need sent on the first tick.
        assertEquals(3, TestClient.sent(DjNet.Need.class).size(), "audio asked twice, beats once");
    }

    @Test
    void statesAndActsNeedAStationAndASeat() {
        // No Casino.station call comes first, so nothing stands where this slot state would apply.
        Casino.view(new SlotState(1, 0, 0, new int[] {0, 0, 0}, 0, 0, -1, 100, 5, 0, 0, false, new long[] {5})::write);
        assertNull(Views.slot(Casino.CORE), "no station stands there");
        // The player was never seated, so this act is dropped and not recorded.
        CasinoClient.act(1, 5, 0);
        assertTrue(Casino.acts().isEmpty(), "not seated");
    }
}
