package com.telvivel.mod.emote.api;

/**
 * The set of objects an emote may hold, by id.
 */
public interface EmotePropRegistry {
    /**
     * Adds a prop that emotes can hold by this id.
     */
    void register(String id, EmoteProp prop);
}
