package com.telvivel.mod.emote.api;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The live information a prop is rendered against, and its ways to draw.
 */
public interface EmotePropContext {
    /** The performer. */
    AbstractClientPlayer player();

    /**
     * Id of the emote holding the prop.
     */
    String emoteId();

    int age();

    /**
     * Fraction of the current tick, for interpolating between ticks.
     */
    float partialTick();

    /** An effect parameter with an explicit fallback. */
    float param(String key, float fallback);

    String param(String key, String fallback);

    /**
     * Colour parameter lookup as packed ARGB, with the fallback used when the key is absent.
     */
    int color(String key, int fallback);

    /**
     * Per-session parameter, or null when the session does not set it.
     */
    @Nullable
    String sessionParam(String key);

    /** Draws an item held in the given hand. */
    void renderHeld(ItemStack stack, HumanoidArm hand, PoseStack pose,
                    MultiBufferSource buffers, int light);

    /** Draws an item with the given display context. */
    void renderItem(ItemStack stack, ItemDisplayContext display, PoseStack pose,
                    MultiBufferSource buffers, int light);

    /** Geometry for an object that is not an item. */
    PropMesh mesh();
}
