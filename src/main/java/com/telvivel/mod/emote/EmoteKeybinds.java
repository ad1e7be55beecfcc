/*
 * Creates the emote-wheel key mapping when the client fires its key-registration event, and keeps
 * it in a static field. Until that event runs the field is null, so key polling checks for null
 * before reading clicks.
 */
package com.telvivel.mod.emote;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.lwjgl.glfw.GLFW;

/**
 * The emote keybind: opens the emote wheel.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteKeybinds {

    private EmoteKeybinds() {}

    /** Opens the wheel. */
    public static KeyMapping WHEEL;

    @SubscribeEvent
    public static void onRegisterKeys(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent event) {
        // Defaults to the grave-accent key; both strings are translation keys, one for the
        // binding's name and one for its category.
        WHEEL = new KeyMapping("key.telvivel.emote.wheel", GLFW.GLFW_KEY_GRAVE_ACCENT, "key.categories.telvivel.emotes");
        event.register(WHEEL);
    }

}
