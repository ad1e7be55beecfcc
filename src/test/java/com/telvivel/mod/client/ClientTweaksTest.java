/*
 * Checks two tick-time client tweaks. The first is a one-time unbinding of shader keys still on
 * their default keys, remembered by a marker file in the config directory. The second is the
 * Farsight chunk leeway, which is 2 when the client's render distance is within a known server
 * distance and 10 otherwise. Each test restores the state it changes in a finally block.
 */
package com.telvivel.mod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.farsight.FarsightClientChunkManager;
import com.farsight.preview.PreviewRegionFileManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.telvivel.TestClient;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Client tweaks on the tick: Iris' shader keys unbound once, Farsight's leeway kept to the server's distance. */
class ClientTweaksTest {
    @BeforeEach
    void join() {
        TestClient.join();
    }

    /** A new launch of the game: its first tick looks at the shader keys again. */
    private static void launchAgain() throws ReflectiveOperationException {
        // checked is a private static flag that stops the check after it has run; clearing it by
        // reflection makes the next tick run the check again.
        var checked = ShaderKeys.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
        TestClient.MC.runTick();
    }

    @Test
    void shaderKeysAtTheirDefaultAreUnboundOnceAndRebindsAreLeftAlone() throws Exception {
        Path marker = FMLPaths.CONFIGDIR.get().resolve("telvivel-shader-keys-unbound.txt");
        // Deleting the marker makes the first run act as if the unbinding had never been done.
        Files.deleteIfExists(marker);
        Options options = TestClient.MC.options;
        KeyMapping[] before = options.keyMappings;
        KeyMapping reload = new KeyMapping("iris.keybind.reload", GLFW.GLFW_KEY_R, "iris.keybinds");
        KeyMapping toggle = new KeyMapping("iris.keybind.toggleShaders", GLFW.GLFW_KEY_K, "iris.keybinds");
        // toggle is rebound from K to J, so it is off its default; reload stays on R, its default.
        toggle.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_J));
        // The key list is replaced by just these three, and put back in finally so other tests see
        // the usual keys.
        options.keyMappings = new KeyMapping[] {options.keyAttack, reload, toggle};
        try {
            int saves = options.saves;
            launchAgain();
            assertTrue(reload.isUnbound());
            assertEquals(GLFW.GLFW_KEY_J, toggle.getKey().getValue(), "the player's rebind stays");
            assertEquals(saves + 1, options.saves);
            assertTrue(Files.exists(marker));

            // With reload back on its default, a second run would unbind it again were it not for
            // the marker file.
            reload.setKey(reload.getDefaultKey());
            launchAgain();
            assertFalse(reload.isUnbound(), "once done, never again");
        } finally {
            options.keyMappings = before;
        }
    }

    @Test
    void farsightsLeewayIsTightOnlyWithinTheServersDistance() {
        var renderDistance = TestClient.MC.options.renderDistance();
        int render = renderDistance.get();
        try {
            // The server distance equals the client's here, the case that counts as within it.
            PreviewRegionFileManager.serverRenderDists = render;
            TestClient.MC.runTick();
            assertEquals(2, FarsightClientChunkManager.EXTRA_CHUNK_DATA_LEEWAY);
            renderDistance.set(render + 4);
            TestClient.MC.runTick();
            assertEquals(10, FarsightClientChunkManager.EXTRA_CHUNK_DATA_LEEWAY, "past the server's distance");
            renderDistance.set(render);
            PreviewRegionFileManager.serverRenderDists = 0;
            TestClient.MC.runTick();
            assertEquals(10, FarsightClientChunkManager.EXTRA_CHUNK_DATA_LEEWAY, "server distance unknown");
        } finally {
            renderDistance.set(render);
        }
    }
}
