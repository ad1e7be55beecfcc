// Stand-in for Pixelmon's Moveset: a Pokemon's moves, in order.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moves are name strings here, not Attack objects.
 */
public class Moveset {
    private final List<String> moves;

    public Moveset(List<String> moves) {
        this.moves = new ArrayList<>(moves);
    }

    public int size() { return moves.size(); }

    public void swap(int a, int b) { Collections.swap(moves, a, b); }

    public String remove(int index) { return moves.remove(index); }
}
