/*
 * Tests the client side of emote definitions: a JSON document is deflated, checksummed with CRC32
 * and split into S2C_EmoteDefsPacket chunks, then fed to EmoteDefsClient with a Known filter that
 * accepts one cue and one anchor. Later tests sample the loaded tracks, fold loop time, and call
 * EmoteSampler's rotation math directly. Each test joins the client and clears the definitions
 * first, so no document carries over. The last tests cover the root motion hook and the body
 * layer's two-tick shell request.
 */
package com.telvivel.mod.emote;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.emote.net.S2C_EmoteDefsPacket;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Definitions, the wheel key and the sampling rules: the emote parts that build apart from the fx cycle. */
class EmoteDefinitionsTest {
    /**
     * Wave keeps one of its two cues since no_such_cue is not known; broken has only a joiner
     * role.
     */
    static final String DOC = """
            {"emotes": [
              {"id": "wave", "name": "Wave", "roles": {"starter": {"length": 20,
                 "tracks": {"right_arm.rz": [[0, 0], [10, 120, "out_quad"], [20, 0]], "root.ry": [[0, 0], [20, 90]]},
                 "cues": [{"t": 5, "fx": "spark_burst", "at": "right_hand"}, {"t": 6, "fx": "no_such_cue"}],
                 "loop": {"start": 5, "end": 15, "count": 2}}}},
              {"id": "broken", "name": "Broken", "roles": {"joiner": {"length": 10}}}
            ]}""";

    /**
     * Answers which ids exist: only spark_burst as a cue and right_hand as an anchor; every prop,
     * sound and gesture id is refused.
     */
    static final EmoteDefsClient.Known KNOWN = new EmoteDefsClient.Known() {
        @Override public boolean cue(String id) { return id.equals("spark_burst"); }
        @Override public boolean prop(String id) { return false; }
        @Override public boolean sound(String id) { return false; }
        @Override public boolean gesture(String id) { return false; }
        @Override public boolean anchor(String id) { return id.equals("right_hand"); }
    };

    /** The document deflated and cut into {@code n} chunks, as the server sends it. */
    static List<S2C_EmoteDefsPacket> chunks(String doc, int n) {
        // The checksum covers the raw UTF-8 bytes rather than the deflated ones, and raw.length
        // travels in each chunk beside it.
        byte[] raw = doc.getBytes(StandardCharsets.UTF_8);
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        byte[] z = out.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(raw);
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps its low 32 bits as the
        // int hash.
        int hash = (int) crc.getValue();
        // Ceiling division: a 101-byte stream in 2 chunks gives size 51, so chunk 0 holds bytes 0
        // to 50 and chunk 1 bytes 51 to 100, with Math.min trimming the last chunk.
        int size = (z.length + n - 1) / n;
        return java.util.stream.IntStream.range(0, n).mapToObj(i -> new S2C_EmoteDefsPacket(hash, i, n, raw.length,
                Arrays.copyOfRange(z, i * size, Math.min(z.length, (i + 1) * size)))).toList();
    }

    @BeforeEach
    void join() {
        TestClient.join();
        EmoteDefsClient.clear();
    }

    @Test
    void theStartRegistersTheWheelKey() {
        assertNotNull(EmoteKeybinds.WHEEL);
        assertTrue(KeyMapping.all().stream().anyMatch(k -> k.getName().equals("key.telvivel.emote.wheel")));
    }

    @Test
    void chunksReassembleInAnyOrderAndUnknownIdsAreDropped() {
        // Feeding chunk 1 before chunk 0 shows the client holds a part until the rest of the set
        // arrives.
        List<S2C_EmoteDefsPacket> parts = chunks(DOC, 2);
        EmoteDefsClient.accept(parts.get(1), KNOWN);
        assertFalse(EmoteDefsClient.loaded(), "half a document is not loaded");
        EmoteDefsClient.accept(parts.get(0), KNOWN);
        assertTrue(EmoteDefsClient.loaded());
        EmoteClip.Emote wave = EmoteDefsClient.get("wave");
        assertNotNull(wave);
        assertNull(EmoteDefsClient.get("broken"), "an emote with no starter role is skipped");
        EmoteClip.Timeline main = wave.role("starter", 0).main();
        assertEquals(List.of("spark_burst"), main.cues().stream().map(EmoteClip.Cue::fx).toList());
        assertEquals("right_hand", main.cues().get(0).at());
        // The loop plays its 10-tick span twice more: 20 + 2 * 10.
        assertEquals(40, wave.role("starter", 0).duration(), 1e-9);
    }

    @Test
    void badChunksAndBadChecksumsAreRefusedAndTheLoadedSetStays() {
        for (S2C_EmoteDefsPacket p : chunks(DOC, 1)) EmoteDefsClient.accept(p, KNOWN);
        S2C_EmoteDefsPacket good = chunks(DOC.replace("Wave", "Hello"), 1).get(0);
        // Index 3 of a one-chunk set and a hash with one bit flipped are each refused; only the
        // untouched good packet then replaces the name.
        EmoteDefsClient.accept(new S2C_EmoteDefsPacket(good.hash(), 3, 1, good.rawLength(), good.data()), KNOWN);
        EmoteDefsClient.accept(new S2C_EmoteDefsPacket(good.hash() ^ 1, 0, 1, good.rawLength(), good.data()), KNOWN);
        assertEquals("Wave", EmoteDefsClient.get("wave").name(), "refused documents leave the loaded one in place");
        EmoteDefsClient.accept(good, KNOWN);
        assertEquals("Hello", EmoteDefsClient.get("wave").name());
    }

    @Test
    void tracksSampleWithTheirEasingAndLoopsFoldTime() {
        for (S2C_EmoteDefsPacket p : chunks(DOC, 1)) EmoteDefsClient.accept(p, KNOWN);
        EmoteClip.Role role = EmoteDefsClient.get("wave").role("starter", 0);
        EmoteClip.Track arm = role.main().tracks()[EmoteClip.channel("right_arm.rz")];
        // A segment eases by its first key: 0..10 by the default (in_out_sine), 10..20 by out_quad.
        assertEquals(60, arm.sample(role.main().defaultEase(), 5), 1e-9);
        // out_quad at half of the 10 to 20 segment covers 0.75 of the way: 120 + (0 - 120) * 0.75
        // = 30.
        assertEquals(120 - 120 * 0.75, arm.sample(role.main().defaultEase(), 15), 1e-9);
        assertEquals(120, arm.sample(role.main().defaultEase(), 10), 1e-9);
        // Loop span 5..15 twice more: 15 wraps to 5, 26 is 6 into the span, 36 is past the repeats.
        assertEquals(5, role.tau(15), 1e-9);
        assertEquals(6, role.tau(26), 1e-9);
        assertEquals(16, role.tau(36), 1e-9);
        // Past the repeats, tau takes off the 20 ticks the loop added: 36 maps to 16, and 100
        // stops at the track length of 20.
        assertEquals(20, role.tau(100), 1e-9);
        assertEquals(Double.POSITIVE_INFINITY, EmoteSampler.duration(20, true, 5, 15, 0), "count 0 loops until stopped");
    }

    @Test
    void eulerAnglesRoundTripAndRotationsBlendTheShortWay() {
        double[] angles = {0.3, -0.7, 1.1};
        double[] back = new double[3];
        // matrix builds a rotation from the three angles and eulerZYX recovers them within 1e-9.
        EmoteSampler.eulerZYX(EmoteSampler.matrix(angles), back);
        assertArrayEquals(angles, back, 1e-9);
        // 350 degrees toward 10 degrees goes forward through 0, not back through 180.
        assertEquals(Math.toRadians(360), EmoteSampler.blendRotation(Math.toRadians(350), Math.toRadians(10), 0.5), 1e-9);
        // An unknown easing name maps to -1, and HOLD stays at 0 right up to 0.99 of the segment.
        assertEquals(-1, EmoteSampler.easing("wobble"));
        assertEquals(0.0, EmoteSampler.ease(EmoteSampler.HOLD, 0.99));
    }

    @Test
    void aTurnedTorsoPivotsAtTheHipsAndCarriesTheArms() {
        // Bowing 90 degrees forward about x: the hip point stays, the neck swings forward.
        double[] body = {Math.toRadians(90), 0, 0};
        double[] pivot = new double[3];
        EmoteSampler.bodyPivot(body, pivot);
        double[] m = EmoteSampler.matrix(body);
        // Index 4 is the centre of the 3 by 3 array, cos 90 = 0 for this turn about x, so pivot y
        // alone must equal 12.
        assertEquals(12, pivot[1] + m[4] * 12, 1e-9, "the hips stay where they were");
        double[] composed = new double[3];
        double[] armPivot = {-5, 2, 0};
        // A zero arm rotation composes to the torso's own angles, and the shoulder pivot at y 2, z
        // 0 is carried round to y 12, z -10.
        EmoteSampler.composeOnTorso(body, new double[3], new double[] {-5, 2, 0}, composed, armPivot);
        assertArrayEquals(body, composed, 1e-9, "a resting arm turns with the torso");
        assertEquals(12, armPivot[1], 1e-9, "the shoulder swings level with the hips");
        assertEquals(-10, armPivot[2], 1e-9);
    }

    @Test
    void theRootTurnsTheBodyAboutItsFeetInWorldSpace() {
        // EmoteRoot.source is static, so it is saved here and the finally puts it back for later
        // tests.
        EmoteRoot.Source saved = EmoteRoot.source;
        try {
            // Body yaw 0 fixes the starting facing, so the turned +Z axis can be checked against
            // x.
            TestClient.MC.player.yBodyRot = TestClient.MC.player.yBodyRotO = 0;
            // A quarter turn about the model's y axis, weighted fully, pivoting at the feet.
            EmoteRoot.source = (body, partial) -> new EmoteRoot.Sample(1, new double[] {0, 0, 0, 0, 90, 0},
                    new double[] {0, 24, 0});
            EmoteRoot.Motion m = EmoteRoot.worldMotion(TestClient.MC.player, 0);
            org.joml.Vector3d forward = m.basis().transform(new org.joml.Vector3d(0, 0, 1));
            assertEquals(1, Math.abs(forward.x), 1e-9, "facing +Z turns to face along x");
            assertEquals(0, m.shift().length(), 1e-9, "a turn about the feet leaves the feet in place");
            // A source that returns null yields no root motion, and worldMotion returns null too.
            EmoteRoot.source = (body, partial) -> null;
            assertNull(EmoteRoot.worldMotion(TestClient.MC.player, 0));
        } finally {
            EmoteRoot.source = saved;
        }
    }
    @Test
    void theStartAddsTheBodyLayerWhichDrawsARequestedShellForTwoTicks() {
        // Picks the renderer for the player's skin model and finds the EmoteBodyLayer by type
        // among its layers.
        var renderer = TestClient.MC.getEntityRenderDispatcher().playerRenderers.get(TestClient.MC.player.getSkin().model());
        var layer = renderer.layers.stream().filter(EmoteBodyLayer.class::isInstance).findFirst().orElseThrow();
        var buffers = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();
        EmoteBodyLayer.request(TestClient.MC.player.getId(), com.telvivel.mod.emote.api.EmoteBodyStyle.SHELL, 0xFFFFFF, 1f);
        // The head part counts its renders, and that count is the sign here that the shell drew.
        int before = renderer.getModel().head.rendered;
        layer.render(new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0, TestClient.MC.player, 0, 0, 0, 0, 0, 0);
        assertEquals(before + 1, renderer.getModel().head.rendered, "the shell draws each body part once");
        // Two ticks without a renewed request expire it, so the next render draws nothing.
        EmoteBodyLayer.tick();
        EmoteBodyLayer.tick();
        layer.render(new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0, TestClient.MC.player, 0, 0, 0, 0, 0, 0);
        assertEquals(before + 1, renderer.getModel().head.rendered, "a request not renewed expires");
    }
}
