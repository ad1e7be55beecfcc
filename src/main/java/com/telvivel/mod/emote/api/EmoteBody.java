package com.telvivel.mod.emote.api;

/**
 * Lets an {@link EmoteCue} disturb the performer's body by kind rather than by
 * naming a model part.
 */
public interface EmoteBody {
    /**
     * Queues a disturbance.
     *
     * @param style      how the body is disturbed.
     * @param argb       colour of the disturbance.
     * @param intensity  strength of the disturbance.
     */
    void request(EmoteBodyStyle style, int argb, float intensity);
}
