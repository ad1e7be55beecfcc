/*
 * Tests the DJ booth client after placing the player two blocks south of the booth at CORE. The
 * library message opens a screen whose button clicks become acts. A playing state makes the client
 * send Need requests, and the chunks that answer them are kept as a file only once they are
 * complete and match the SHA-1 in the state. A live URL in the state starts a RadioSound. The test
 * serves that sound from a local HttpServer with ICY metadata blocks and checks the decoded audio
 * and the reported title.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.net.DjNet;
import com.primeapi.mod.casino.net.DjState;
import com.sun.net.httpserver.HttpServer;
import com.telvivel.TestClient;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.sounds.AudioStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The DJ booth: its library screen, tracks fetched in chunks, and the live radio streamed over HTTP. */
class DjTest {
    /**
     * The gap in bytes between metadata blocks; it is sent as the icy-metaint header and also used
     * by withMetadata, so the two must agree or the client reads metadata in the wrong place.
     */
    private static final int METAINT = 4096;

    @BeforeEach
    void join() {
        Casino.join();
        TestClient.MC.player.setPos(0.5, 64, 2);
        Casino.station("dj_booth", Map.of());
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    /**
     * One tick after the view gives the client a chance to act on the new state, for example to
     * send Need requests or start the radio.
     */
    private static void playing(DjState state) {
        Casino.view(state::write);
        TestClient.MC.runTick();
    }

    @Test
    void libraryOpensTheScreenWhoseButtonsSendTheBoothActs() {
        TestClient.MC.player.permissionLevel = 2;
        CasinoHooks.CLIENT.djLibrary(Casino.wire(DjNet.Library.STREAM_CODEC, new DjNet.Library(Casino.CORE,
                List.of(new DjNet.Track("t7", "Neon Nights", "synthwave", 200), new DjNet.Track("t9", "Slow Tide", "chill", 180)))));
        DjScreen screen = assertInstanceOf(DjScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Neon Nights"));
        // The screen is 440 by 252 and centred; on a 640-wide screen, for example, left is (640 -
        // 440) / 2 = 100.
        int left = (screen.width - 440) / 2, top = (screen.height - 252) / 2;
        // Rows look 12 px tall from top + 40, so top + 40 + 12 + 2 is 2 px into row index 1, "Slow
        // Tide".
        screen.mouseClicked(left + 20, top + 40 + 12 + 2, 0);            // pick the second track
        screen.mouseClicked(left + 8 + 4, top + 212 + 4, 0);             // Queue
        screen.mouseClicked(left + 134 + 4, top + 212 + 4, 0);           // Play Next
        screen.mouseClicked(left + 264 + 74 + 6 + 4, top + 252 - 26 + 4, 0); // Music On / Off
        // The queue and play-next acts carry 9 for the picked track "t9". The music toggle carries
        // 0.
        assertEquals(List.of(List.of(1L, 9L), List.of(2L, 9L), List.of(4L, 0L)),
                Casino.acts().stream().map(a -> List.of(a[0], a[1])).toList());
    }

    @Test
    void aTrackIsAskedForAndKeptOnceItsChunksAreWholeAndTrue() throws Exception {
        // The random UUID gives each run new bytes and a new hash, so no file from an earlier run
        // can already match.
        byte[] track = ("OggS a small track " + java.util.UUID.randomUUID()).repeat(100).getBytes(StandardCharsets.UTF_8);
        // The hex SHA-1 of the whole track is what DjFiles looks files up by, and it goes into the
        // state below.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(track));
        playing(new DjState(true, true, false, "t7", sha1, "Neon Nights", "", 200, 0, "", "", "", List.of(), 0, 0));
        // The playing state must produce two Need messages, of kind 0 then kind 1, in that order.
        assertEquals(List.of(0, 1), TestClient.sent(DjNet.Need.class).stream().map(DjNet.Need::kind).toList());

        int half = track.length / 2;
        // The second half arrives first, passed directly: bytes half to the end, out of the total
        // length. With only half present, nothing is kept yet.
        CasinoHooks.CLIENT.djChunk(new DjNet.Chunk("t7", 0, half, track.length, java.util.Arrays.copyOfRange(track, half, track.length)));
        assertFalse(DjFiles.has(sha1, DjFiles.AUDIO));
        // The first half arrives last and through the codec, which completes the track.
        CasinoHooks.CLIENT.djChunk(Casino.wire(DjNet.Chunk.STREAM_CODEC,
                new DjNet.Chunk("t7", 0, 0, track.length, java.util.Arrays.copyOf(track, half))));
        // Polls up to 50 times, 20 ms and a tick each, about one second, because the file may be
        // written after djChunk returns.
        for (int i = 0; i < 50 && !DjFiles.has(sha1, DjFiles.AUDIO); i++) {
            Thread.sleep(20);
            TestClient.MC.runTick();
        }
        assertTrue(DjFiles.has(sha1, DjFiles.AUDIO));
        // Removes the kept file so test runs leave nothing behind.
        java.nio.file.Files.delete(DjFiles.audio(sha1));
    }

    @Test
    void liveRadioStreamsMp3OverHttpAndReportsTheIcyTitle() throws Exception {
        byte[] mp3;
        try (InputStream in = DjTest.class.getResourceAsStream("tone.mp3")) {
            mp3 = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port; it is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A response length of 0 makes HttpServer send the body chunked, with no length given
            // in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(withMetadata(mp3, "StreamTitle='Prime Radio - Test Tone';"));
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        AudioStream stream = null;
        try {
            playing(new DjState(true, true, true, "", "", "", "", 0, 0, "", "", url, List.of(), 0, 0));
            // orElseThrow fails the test if the state did not start a RadioSound.
            RadioSound radio = (RadioSound) TestClient.MC.getSoundManager().played.stream()
                    .filter(s -> s instanceof RadioSound).findFirst().orElseThrow();
            // the sound engine asks the streamed sound for its audio
            stream = radio.getStream(null, null, false).get(20, TimeUnit.SECONDS);
            // 22050 is the rate the client decoded from tone.mp3, so the MP3 really was decoded
            // despite the metadata mixed into it.
            assertEquals(22050, stream.getFormat().getSampleRate());
            assertTrue(stream.read(4096).remaining() > 0);
            // A tick lets the title read from the metadata reach DjClient and the overlay message.
            TestClient.MC.runTick();
            assertEquals("Prime Radio - Test Tone", DjClient.song());
            assertTrue(TestClient.MC.gui.overlayMessage.getString().contains("Prime Radio - Test Tone"));
        } finally {
            // Closing the stream and stopping the server in finally frees the port even when an
            // assertion fails.
            if (stream != null) stream.close();
            server.stop(0);
        }
    }

    /** The sound with a metadata block after every METAINT bytes: the title first, empty ones after. */
    static byte[] withMetadata(byte[] sound, String title) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] meta = title.getBytes(StandardCharsets.UTF_8);
        // The length byte counts 16-byte units, rounded up: the 38-byte title gives (38 + 15) / 16
        // = 3 blocks, and copyOf pads it with 10 zero bytes to 48.
        int blocks = (meta.length + 15) / 16;
        for (int at = 0; at < sound.length; at += METAINT) {
            out.write(sound, at, Math.min(METAINT, sound.length - at));
            // No metadata goes after a short final piece. A 10000-byte sound gives 4096 bytes, the
            // title, 4096 bytes, a 0 byte, then 1808 bytes.
            if (at + METAINT > sound.length) break;
            if (at == 0) {
                out.write(blocks);
                out.writeBytes(java.util.Arrays.copyOf(meta, blocks * 16));
            } else {
                // A single 0 length byte is an empty metadata block: no title change.
                out.write(0);
            }
        }
        return out.toByteArray();
    }
}
