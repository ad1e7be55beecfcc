package com.telvivel.mod.emote.api;

/**
 * How an {@link EmoteBody#request} disturbs the performer's body.
 */
public enum EmoteBodyStyle {
    /**
     * Each constant names a kind of disturbance an effect may request, without naming a model
     * part.
     */
    SHELL,
    SURGE,
    GHOST,
    SLICE
}
