package com.telvivel.mod.movefx;

/** Entry points for move-effect cues. */
public final class MoveFxCues {

    private static final int RECALL_TICKS = 30;

    private MoveFxCues() {
    }

    /**
     * Starts the recall beam for the entity {@code pokemonId}.
     *
     * @param ownerIds the entity ids passed on to the beam
     */
    public static void recall(int pokemonId, int[] ownerIds) {
        // The beam is started at scale 1 and lasts RECALL_TICKS ticks.
        RecallBeamFx.begin(pokemonId, ownerIds, 1f, RECALL_TICKS);
    }

    /** Whether a recall beam is running for this entity. */
    public static boolean recalling(int entityId) {
        return RecallBeamFx.recalling(entityId);
    }
}
