package com.telvivel.mod.cutscene.theater;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The theater's key: held to skip Wick's Tale. The theater screen routes it to
 * {@link WickTheater#skipKey}.
 */
public final class TheaterKeys {

    /** Skips the tale while held; null until the keys are registered. */
    public static KeyMapping SKIP;

    private TheaterKeys() {}

    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Bound to space by default. The name and category are translation keys.
        SKIP = new KeyMapping("key.telvivel.wicktale.skip", GLFW.GLFW_KEY_SPACE, "key.categories.telvivel");
        // Only a registered mapping shows in the controls list and can be rebound.
        event.register(SKIP);
    }
}
