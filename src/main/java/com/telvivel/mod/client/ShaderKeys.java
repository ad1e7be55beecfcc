package com.telvivel.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * Unbinds two Iris keys: Reload Shaders and Toggle Shaders. We only touch a keybind still at its
 * default binding, so anything the player rebinds themselves is left alone. Runs once (marker
 * file in the config dir).
 */
public final class ShaderKeys {
    private static final Set<String> UNBOUND = Set.of(
            "iris.keybind.reload",        // Reload Shaders
            "iris.keybind.toggleShaders"  // Toggle Shaders
    );

    /**
     * A static flag, so the config-dir check runs once per game session, not once per tick.
     */
    private static boolean checked;

    private ShaderKeys() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        if (checked) return;
        // Set before any work, so a failure below does not retry on every tick.
        checked = true;

        Path marker = FMLPaths.CONFIGDIR.get().resolve("telvivel-shader-keys-unbound.txt");
        // Once the marker exists the unbinding never runs again, even if the player later restores
        // the defaults.
        if (Files.exists(marker)) return;

        Minecraft mc = Minecraft.getInstance();
        boolean changed = false;
        for (KeyMapping key : mc.options.keyMappings) {
            if (!UNBOUND.contains(key.getName())) continue;
            // Only keys still at their default and currently bound are changed; rebinds and
            // already-unbound keys are skipped.
            if (!key.isDefault() || key.isUnbound()) continue; // respect the player's own rebind
            key.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.UNKNOWN);
            changed = true;
        }
        if (changed) {
            // Rebuilds the key lookup so the new bindings apply without a restart.
            KeyMapping.resetMapping();
            mc.options.save();
        }

        try {
            // A failed write is swallowed, so the unbinding is tried again next launch; keys the
            // player has changed since are still left alone.
            Files.writeString(marker, "unbound");
        } catch (Exception ignored) {
        }
    }
}
