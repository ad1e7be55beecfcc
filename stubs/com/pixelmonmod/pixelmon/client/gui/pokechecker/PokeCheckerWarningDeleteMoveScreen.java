// Stand-in for Pixelmon's PokeCheckerWarningDeleteMoveScreen: asks before a move is forgotten;
// confirming forgets it and goes back.
package com.pixelmonmod.pixelmon.client.gui.pokechecker;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PokeCheckerWarningDeleteMoveScreen extends Screen {
    private final Screen parent;
    private Pokemon pokemon;
    private int moveToDelete;

    public PokeCheckerWarningDeleteMoveScreen(Screen parent, Pokemon pokemon, int moveToDelete) {
        super(Component.translatable("gui.pokechecker.deletemove"));
        this.parent = parent;
        this.pokemon = pokemon;
        this.moveToDelete = moveToDelete;
    }

    public void confirmAction() {
        pokemon.getMoveset().remove(moveToDelete);
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
