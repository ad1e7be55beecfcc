/*
 * Checks SceneParser against the two wicktale scene files shipped as resources and against
 * hand-built JSON that breaks one rule at a time. Each refusal is an IllegalArgumentException
 * whose message starts with the path of the field at fault. Most cases compare only that prefix,
 * and where the text is fixed the whole message is compared.
 */
package com.telvivel.mod.cutscene;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.mod.cutscene.scene.Scene;
import com.telvivel.mod.cutscene.scene.SceneParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SceneParserTest {
    /**
     * A null stream means the resource is absent from the test classpath, and that fails here with
     * the file name rather than as a NullPointerException inside readAllBytes.
     */
    static String shipped(String file) throws IOException {
        try (InputStream in = SceneParserTest.class.getClassLoader().getResourceAsStream("assets/telvivel/cutscenes/wicktale/" + file)) {
            assertNotNull(in, file + " ships with the mod");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theShippedScenesParse() throws IOException {
        // s01 is a world shot with music and subtitles: time 4 falls inside a cue, while 0.1 falls
        // in none, so subtitleAt returns null.
        Scene world = SceneParser.parse(shipped("s01.json"));
        assertTrue(world.world());
        assertEquals(1, world.line());
        assertEquals("telvivel:wicktale", world.music().sound());
        assertEquals("It begins on a night much like this one.", world.subtitleAt(4).text());
        assertNull(world.subtitleAt(0.1));

        // s02 is a set scene: its columns decode to nine filled cells, palette index 0 at y 64 and
        // a negative value for the empty cell above.
        Scene set = SceneParser.parse(shipped("s02.json"));
        assertFalse(set.world());
        assertEquals(9, set.blocks().count(), "the columns decode to the 3 by 3 platform");
        assertEquals(0, set.blocks().get(0, 64, 0), "palette index of the grass");
        assertTrue(set.blocks().get(0, 65, 0) < 0, "nothing above the platform");
        assertEquals(1.0, set.fade().alpha().sample(5), 1e-9);
    }

    /**
     * Builds the smallest valid world scene with the extra text spliced in before the closing
     * brace, so extra must begin with a comma and each case adds one bad field.
     */
    static String world(String extra) {
        return "{\"format\": 1, \"id\": \"w\", \"line\": 1, \"kind\": \"world\", \"anchor\": \"wick\", \"duration\": 2,"
                + " \"camera\": {\"pos\": [0, 2, 4], \"at\": [0, 1, 0], \"fov\": 60}" + extra + "}";
    }

    @Test
    void malformedScenesAreRefusedWithTheFieldAtFault() {
        // The bare document parses, so each refusal below comes from its added field alone.
        assertEquals(1, SceneParser.parse(world("")).line());
        String[][] cases = {
                {"not json", "scene: not JSON"},
                {world(", \"extra\": 1"), "extra: is not a scene field"},
                {world(", \"fog\": {\"color\": \"#ffffff\", \"density\": 0.1}"), "fog: a world shot plays in the live world"},
                {world(", \"post\": {\"bloom\": {}}"), "post.bloom: a world shot takes only the grade"},
                {world(", \"subs\": [{\"t0\": 1, \"t1\": 2, \"text\": \"a\"}, {\"t0\": 1.5, \"t1\": 3, \"text\": \"b\"}]"),
                        "subs[1]: overlaps the cue before it"},
                {world(", \"subs\": [{\"t0\": 1, \"t1\": 2, \"text\": \"  \"}]"), "subs[0].text: must be 1 to 240 characters"},
                {world(", \"fade\": {\"color\": \"#000000\", \"alpha\": {\"k\": [[1, 0], [0, 1]]}}"),
                        "fade.alpha: key 1 is earlier than key 0"},
                {world(", \"fade\": {\"color\": \"#000000\", \"alpha\": {\"k\": [[0, 0]], \"e\": \"wobbly\"}}"),
                        "fade.alpha: unknown easing \"wobbly\""},
                {world(", \"music\": {\"sound\": \"Not An Id\"}"), "music.sound: must be a sound id"},
                {world("").replace("\"format\": 1", "\"format\": 2"), "format: must be 1"},
        };
        // assertThrows takes the expected prefix as its failure message, and the prefix check then
        // shows the actual message when only the wording differs.
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SceneParser.parse(c[0]), c[1]);
            assertTrue(e.getMessage().startsWith(c[1]), () -> "expected \"" + c[1] + "\", got \"" + e.getMessage() + "\"");
        }
    }

    @Test
    void setScenesNeedTheirStageAndTheirColumnsMustFillTheBox() throws IOException {
        String set = shipped("s02.json");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> SceneParser.parse(set.replaceFirst("\"rig\"", "\"rigged\"")))
                .getMessage().startsWith("rigged: is not a scene field"));
        // The regex drops the sky object and its trailing comma; it matches only while sky holds
        // no nested braces.
        String noSky = set.replaceFirst("\"sky\": \\{[^}]*\\},", "");
        assertEquals("sky: is missing", assertThrows(IllegalArgumentException.class, () -> SceneParser.parse(noSky)).getMessage());
        // The same columns in a box one column narrower: the last row is left over.
        String narrow = set.replace("\"size\": [\n      3,", "\"size\": [\n      2,");
        // If the file's formatting changed and the replace matched nothing, the next assertion
        // would be run against the unchanged file; this catches that.
        assertNotEquals(set, narrow);
        assertEquals("blocks: 12 bytes left over after the last column",
                assertThrows(IllegalArgumentException.class, () -> SceneParser.parse(narrow)).getMessage());
        // Swaps the columns payload for a short string that the parser must refuse as a columns
        // value.
        String junk = set.replace("eNpjZGBkZCSAAQITABw=", "AAAA");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> SceneParser.parse(junk)).getMessage()
                .startsWith("blocks.columns: is not deflated base64"));
    }
}
