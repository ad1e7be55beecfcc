package com.telvivel.mod.client.title;

/**
 * Every title visitor: a base-form Pokémon with the model, scale, head bone and animation clips
 * needed to render it. {@link #file} is the national-dex prefixed folder name used by
 * {@link #folder()}. Add a new visitor by appending one line.
 */
public enum TitleSpecies {
    /**
     * Keys must be unique: byKey returns the first match, so a duplicate key later in the list can
     * never be found.
     */
    ALTARIA("altaria", "334_altaria", "pixelmon:always", "altaria.bmd", 1.5F, "Head", "fly", "fly.bmd"),
    ARTICUNO("articuno", "144_articuno", "pixelmon:flying", "flying/articuno.bmd", 6.0F, "Head", "fly", "flying/fly.bmd"),
    BRAVIARY("braviary", "628_braviary", "pixelmon:flying", "flying/braviary.bmd", 2.5F, "Head", "fly", "flying/fly.bmd"),
    BUTTERFREE("butterfree", "012_butterfree", "pixelmon:flying", "butterfree.bmd", 5.0F, "Head", "fly", "fly.bmd"),
    // head bone is lowercase "head" in this model
    CHARIZARD("charizard", "006_charizard", "pixelmon:flying", "charizard.bmd", 4.3F, "head", "fly", "fly.bmd"),
    DRAGONITE("dragonite", "149_dragonite", "pixelmon:always", "dragonite.bmd", 2.6F, "Head", "fly", "fly.bmd"),
    LUCARIO("lucario", "448_lucario", "pixelmon:always", "lucario.bmd", 2.5F, "Head", "idle", "idle.bmd", "walk", "walk.bmd"),
    MOLTRES("moltres", "146_moltres", "pixelmon:flying", "flying/moltres.bmd", 6.0F, "Head", "fly", "flying/fly.bmd"),
    PIDGEOT("pidgeot", "018_pidgeot", "pixelmon:flying", "flying/pidgeot.bmd", 1.2F, "Head", "fly", "flying/fly.bmd"),
    PIDGEOTTO("pidgeotto", "017_pidgeotto", "pixelmon:flying", "flying/pidgeotto.bmd", 2.3F, "Head", "fly", "flying/fly.bmd"),
    /**
     * Ground species carry two clips, idle and walk, as two name/file pairs; flying species carry
     * one fly pair.
     */
    PIKACHU("pikachu", "025_pikachu", "pixelmon:always", "pikachu.bmd", 0.4F, "Head", "idle", "idle.bmd", "walk", "walk.bmd"),
    STARAVIA("staravia", "397_staravia", "pixelmon:flying", "flying/staravia.bmd", 1.2F, "Head", "fly", "flying/fly.bmd"),
    /**
     * A null headBone means there is no head bone to use for this model.
     */
    SWABLU("swablu", "333_swablu", "pixelmon:always", "swablu.bmd", 1.5F, null, "fly", "fly.bmd"),
    TOGEKISS("togekiss", "468_togekiss", "pixelmon:flying", "togekiss.bmd", 2.4F, "Head", "fly", "fly.bmd");

    public final String key;
    public final String file;
    public final String locator;
    /** The model filename (e.g. "altaria.bmd"). */
    public final String modelFile;
    /** Render scale of the model. */
    public final float modelScale;
    /** Name of the head bone, or null if the model has none to use. */
    public final String headBone;
    /** Alternating clip names and clip files. */
    final String[] clips;

    TitleSpecies(String key, String file, String locator, String modelFile, float modelScale, String headBone, String... clips) {
        this.key = key;
        this.file = file;
        this.locator = locator;
        this.modelFile = modelFile;
        this.modelScale = modelScale;
        this.headBone = headBone;
        this.clips = clips;
    }

    /**
     * Example: ALTARIA resolves to "pokemon/334_altaria/all/base/none/", so file must not start or
     * end with a slash.
     */
    String folder() {
        return "pokemon/" + file + "/all/base/none/";
    }

    /**
     * Returns null both for a null key and for a key matching no species; callers must handle
     * null.
     */
    static TitleSpecies byKey(String key) {
        if (key == null) {
            return null;
        }
        for (TitleSpecies s : values()) {
            if (s.key.equals(key)) {
                return s;
            }
        }
        return null;
    }
}
