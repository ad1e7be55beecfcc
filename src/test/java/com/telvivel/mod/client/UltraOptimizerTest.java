/*
 * Writes the optimizer properties file in the config directory, fires a login event, and checks
 * the loaded values. Invalid or out-of-range entries fall back to defaults, a missing file is
 * created with defaults, and a file lacking the applied marker is switched on once while keeping
 * its own lines and line endings.
 */
package com.telvivel.mod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The optimizer settings load from their properties file each time the player logs in. */
class UltraOptimizerTest {
    static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("telvivel-optimizer.properties");

    @BeforeEach
    void join() throws IOException {
        TestClient.join();
        // Each test starts with no file, so none sees what an earlier one wrote.
        Files.deleteIfExists(FILE);
    }

    static void logIn() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(TestClient.MC.player));
    }

    static String file() throws IOException {
        // ISO 8859-1 is the encoding Java properties files use, so the expected text compares
        // character for character.
        return Files.readString(FILE, StandardCharsets.ISO_8859_1);
    }

    @Test
    void settingsLoadOnLoginAndBadValuesFallBack() throws IOException {
        // The marker is present, so the false switch holds; keys with spaces around the equals
        // sign are read as usual.
        Files.writeString(FILE, "ultraOptimizerDefaultOn=applied\nultraOptimizer = false\nultra.armorSheenFade=true\n"
                + "ultra.soundPhysicsGateBlocks=0\nfarPokemonSprites= TRUE \npokemonDrawDistance=200\nfarPokemonSpriteBlocks=lots\n");
        logIn();
        assertFalse(UltraOptimizer.enabled());
        assertFalse(UltraOptimizer.armorSheenFade(), "the ultra settings follow the master switch");
        assertEquals(24, UltraOptimizer.soundPhysicsGateBlocks(), "out of range: the default");
        assertTrue(UltraOptimizer.farPokemonSprites(), "independent of the switch, case and spaces ignored");
        assertEquals(64, UltraOptimizer.farPokemonSpriteBlocks(), "not a number: the default");
        assertEquals(200, UltraOptimizer.pokemonDrawDistance());
    }

    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws IOException {
        logIn();
        assertTrue(UltraOptimizer.enabled());
        assertTrue(UltraOptimizer.armorSheenFade());
        assertEquals(96, UltraOptimizer.pokemonDrawDistance());
        assertTrue(file().contains("ultraOptimizer=true\nultraOptimizerDefaultOn=applied\n"));
    }

    @Test
    void anOlderFileIsSwitchedOnOnceAndTheSwitchIsRewrittenInPlace() throws IOException {
        // CRLF endings and no final newline: the expected text shows the switch changed on its own
        // line, a CRLF added after the last line, and the marker appended with the same ending.
        Files.writeString(FILE, "# mine\r\nultraOptimizer=false\r\npokemonDrawDistance=128");
        logIn();
        assertTrue(UltraOptimizer.enabled(), "a file without the marker is turned on once");
        assertEquals("# mine\r\nultraOptimizer=true\r\npokemonDrawDistance=128\r\nultraOptimizerDefaultOn=applied\r\n", file());

        // Switching off once the marker is written rewrites only the switch line and keeps
        // everything else.
        UltraOptimizer.setEnabled(false);
        logIn();
        assertFalse(UltraOptimizer.enabled(), "with the marker, the player's choice stands");
        assertEquals("# mine\r\nultraOptimizer=false\r\npokemonDrawDistance=128\r\nultraOptimizerDefaultOn=applied\r\n", file());
        assertEquals(128, UltraOptimizer.pokemonDrawDistance());
    }
}
