package com.telvivel.mod.combat.story;

/**
 * Client-side copy of the synced story progress: whether the storyteller's
 * true name is known, how many sovereigns are felled, and whether the story
 * has started.
 */
public final class StoryClientState {
    public static volatile boolean trueNameKnown;
    public static volatile int sovereignsFelled;
    public static volatile boolean storyStarted;

    private StoryClientState() {
    }

    /**
     * Each field is volatile on its own, so a reader on another thread can see a mix of old and
     * new values mid-update.
     */
    public static void accept(boolean trueName, int felled, boolean started) {
        trueNameKnown = trueName;
        sovereignsFelled = felled;
        storyStarted = started;
    }

    public static void clear() {
        trueNameKnown = false;
        sovereignsFelled = 0;
        storyStarted = false;
    }
}
