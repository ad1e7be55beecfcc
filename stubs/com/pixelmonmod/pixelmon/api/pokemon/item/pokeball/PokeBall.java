// Stand-in for Pixelmon's Poké Ball type: its name and the item that shows it.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

import net.minecraft.world.item.ItemStack;

public class PokeBall {
    private final String name;
    private final ItemStack ballItem;

    public PokeBall(String name, ItemStack ballItem) {
        this.name = name;
        this.ballItem = ballItem;
    }

    public String getName() { return name; }

    public ItemStack getBallItem() { return ballItem.copy(); }
}
