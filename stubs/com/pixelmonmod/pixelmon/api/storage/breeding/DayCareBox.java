// Stand-in for Pixelmon's day-care box: the two parents breeding, how long breeding takes and how
// far along it is.
package com.pixelmonmod.pixelmon.api.storage.breeding;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

public class DayCareBox {
    public Pokemon parentOne;
    public Pokemon parentTwo;
    /** Milliseconds breeding takes in all. */
    public long totalDuration;
    /** Percent complete, 0 to 100. */
    public double percentComplete;

    public boolean isEmpty() { return parentOne == null && parentTwo == null; }

    public long getTotalDuration() { return totalDuration; }

    public double getPercentComplete() { return percentComplete; }
}
