// Stand-in for PrimeAPI's bar rules: the built-in menu, the drink effects (one bit each in an
// effects mask) and the stages of the drunk meter (0 to 100).
package com.primeapi.mod.casino.game;

import java.util.List;

public final class Bar {
    private static final List<String> EFFECTS = List.of("smoke", "ember", "stars", "coins", "feather", "mist", "crown");

    /**
     * A drink: its name, price, glass shape, menu shelf (0 classics, 1 Prime drinks, 2 and 3 the
     * featured lines, 5 the soda fountain), strength on the meter, effect and how long it lasts,
     * and whether it sobers (served even when cut off).
     */
    public record Drink(String name, long price, String glass, int shelf, int strength, String effect, int minutes,
            boolean clears) {}

    public static final List<Drink> MENU = List.of(
            new Drink("Lager", 40, "pint", 0, 10, "", 0, false),
            new Drink("Stout", 50, "stein", 0, 12, "", 0, false),
            new Drink("Red Wine", 60, "wine", 0, 12, "", 0, false),
            new Drink("Bubbly", 90, "flute", 0, 14, "", 0, false),
            new Drink("Whisky", 80, "tumbler", 0, 20, "", 0, false),
            new Drink("Ember Shot", 150, "ember_tumbler", 1, 15, "ember", 10, false),
            new Drink("Starfall", 180, "stemmed", 1, 15, "stars", 10, false),
            new Drink("Lucky Coin", 200, "goblet", 1, 15, "coins", 10, false),
            new Drink("Featherlight", 160, "coupe", 1, 10, "feather", 10, false),
            new Drink("Frostbite", 160, "round", 1, 15, "mist", 10, false),
            new Drink("Smoke Signal", 140, "tall", 1, 15, "smoke", 10, false),
            new Drink("The Crown", 500, "crowned", 2, 20, "crown", 30, false),
            new Drink("Glass of Water", 5, "water", 3, 0, "clear", 0, true),
            new Drink("Cola", 20, "soda", 5, 0, "", 0, false),
            new Drink("Lemonade", 20, "lemonade", 5, 0, "", 0, false),
            new Drink("Milk", 15, "milk", 5, 0, "", 0, false),
            new Drink("Root Beer Float", 30, "float", 5, 0, "", 0, false));

    private Bar() {}

    /** Whether the effects mask holds the named effect. */
    public static boolean has(int effects, String effect) {
        int bit = EFFECTS.indexOf(effect);
        return bit >= 0 && (effects >> bit & 1) != 0;
    }

    /** The stage of a meter: 0 sober (under 20), then 1, 2 and 3 from 20, 40 and 60. */
    public static int stage(int meter) {
        return meter < 20 ? 0 : Math.min(3, meter / 20);
    }
}
