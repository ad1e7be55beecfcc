// Stand-in for Pixelmon's day care of a player: its boxes, full when none is free.
package com.pixelmonmod.pixelmon.api.storage.breeding;

import java.util.ArrayList;
import java.util.List;

public class PlayerDayCare {
    public final List<DayCareBox> boxes = new ArrayList<>();
    /** How many boxes the player has unlocked. */
    public int unlocked = 1;

    public boolean isFull() {
        return boxes.stream().filter(b -> !b.isEmpty()).count() >= unlocked;
    }
}
