package com.telvivel.mod.emote.api;

/**
 * An effect an emote starts. The effect is handed an {@link EmoteCueContext}
 * and returns its own {@link EmoteCueInstance}.
 */
public interface EmoteCue {
    /** Builds the cue's per-session state for the given context. */
    EmoteCueInstance start(EmoteCueContext ctx);
}
