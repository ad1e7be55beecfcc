package com.telvivel.mod.emote.api;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The live environment an effect runs against: the entity being emoted, the
 * session clock, named anchors, parameters and the body channel.
 */
public interface EmoteCueContext {
    /**
     * Id of the entity being emoted, which stays set even when the performing player is null.
     */
    int entityId();

    /** The performing player, or {@code null}. */
    @Nullable
    AbstractClientPlayer player();

    String emoteId();

    int sessionId();

    /**
     * Ticks since the session began, read with duration to tell how far along the emote is.
     */
    int age();

    int duration();

    /** World position of the default anchor. */
    Vec3 anchor(float partialTick);

    /** World position of a named anchor ({@code head}, {@code chest}, ...). */
    Vec3 anchor(String part, float partialTick);

    Vec3 forward(float partialTick);

    Vec3 right(float partialTick);

    /**
     * Float parameter lookup that returns the fallback when the key is absent.
     */
    float param(String key, float fallback);

    String param(String key, String fallback);

    int color(String key, int fallback);

    /** Per-session parameter, or {@code null}. */
    @Nullable
    String sessionParam(String key);

    /**
     * True when the emote is seen from its own performer's view.
     */
    boolean ownView();

    float flashScale();

    RandomSource random();

    /**
     * The channel through which this effect disturbs the performer's body.
     */
    EmoteBody body();
}
