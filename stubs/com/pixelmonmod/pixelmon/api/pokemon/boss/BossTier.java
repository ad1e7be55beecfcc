// Stand-in for Pixelmon's boss tier: its name key and colour, or the tier of a Pokémon that is no boss.
package com.pixelmonmod.pixelmon.api.pokemon.boss;

public class BossTier {
    public static final BossTier NOT_BOSS = new BossTier("boss.notboss", java.awt.Color.WHITE);

    private final String name;
    private final java.awt.Color color;

    public BossTier(String name, java.awt.Color color) {
        this.name = name;
        this.color = color;
    }

    public String getName() { return name; }

    public java.awt.Color getColor() { return color; }

    public boolean isNotBoss() { return this == NOT_BOSS; }

    public boolean isBoss() { return !isNotBoss(); }
}
