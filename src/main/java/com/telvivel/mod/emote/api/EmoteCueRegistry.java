package com.telvivel.mod.emote.api;

/**
 * The set of particle effects an emote may name, by id.
 */
public interface EmoteCueRegistry {
    /**
     * Adds a cue that emotes can name by this id.
     */
    void register(String id, EmoteCue cue);
}
