package com.telvivel.mod.client.title;

/**
 * Source of the title screen's animation clock.
 */
public interface TitleAnimClock {
    /** Seconds elapsed on the title animation clock. */
    double titleAnimSeconds();
}
