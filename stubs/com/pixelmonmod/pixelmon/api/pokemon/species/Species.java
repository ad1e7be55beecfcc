// Stand-in for Pixelmon's Species: its name.
package com.pixelmonmod.pixelmon.api.pokemon.species;

public class Species {
    private final String name;

    public Species(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The forms by name; the unnamed form is "". */
    public final java.util.Map<String, Stats> forms = new java.util.HashMap<>();

    /** The form of that name, or null. */
    public Stats getForm(String form) { return forms.get(form == null ? "" : form); }

    /** The national dex number. */
    public int dex;

    public int getDex() { return dex; }
}
