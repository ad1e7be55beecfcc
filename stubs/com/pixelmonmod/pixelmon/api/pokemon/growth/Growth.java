// Stand-in for Pixelmon's growth (a Pokémon's size class), by its id.
package com.pixelmonmod.pixelmon.api.pokemon.growth;

import net.minecraft.network.chat.Component;

public record Growth(String id) {
    public Component getName() { return Component.translatable("pixelmon.growth." + id); }
}
