package com.telvivel.mod.casino;

/**
 * A beat clock driven by the music.
 *
 * It glides toward one beat per measured gap, and nudges itself toward the given phase
 * when that is only a small way off; a phase far out only gets a small share of the pull.
 *
 * It integrates the rate rather than reading a time off the gap, so a tempo change or
 * the phase settling never makes the count jump.
 *
 * It also follows the loudness with two energies, one quick and one slow: a drop is the
 * quick one rising high while the slow one is still low, and the build is the quick
 * energy riding above the slow one.
 */
final class ShowClock {
    // The beat gap used when none is known, and the shortest and longest allowed.
    private static final double STEADY = 0.5, SHORTEST = 0.3, LONGEST = 1.0;
    // The longest step one frame may advance, so a hitch does not spin the clock.
    private static final double LONGEST_STEP = 0.25;
    // How hard the clock answers the beat it drifted from.
    private static final double PULL = 0.6;
    // Up to this far off the phase is followed fully; past it, only this share of it.
    private static final double TRUST = 0.35, FAR = 0.25;
    // Time constants of the quick and the slow energy, in seconds.
    private static final double FAST = 0.35, SLOW = 6.0;
    // Time constant of the drive following the quick energy, in seconds.
    private static final double DRIVE = 1.2;
    // A drop: the quick energy above the first while the slow one is below the second.
    private static final double DROP_LOUD = 0.72, DROP_FROM = 0.55;
    // Seconds at least between two drops.
    private static final double DROP_APART = 8.0;
    // Beats a drop holds full, then beats it fades over.
    private static final double DROP_HOLD = 16.0, DROP_FADE = 8.0;
    // The motion's share of the beat at rest, from the drive, and from a drop.
    private static final double CALM = 0.45, DRIVEN = 0.8, DROPPED = 0.6;

    private double lastAt = Double.NaN;
    private double beats;
    private double rate = 2.0;
    private double motion;
    private double fast, slow;
    private double drive;
    private double dropAt = Double.NEGATIVE_INFINITY;
    private double dropSeconds = Double.NEGATIVE_INFINITY;
    private double seconds;

    /**
     * One frame. {@code at} is the current time in seconds; a time that runs backwards
     * by more than a second is taken as the new reference rather than caught up to.
     */
    void advance(double at, double gap, double phase, double energy) {
        // The first frame only sets the reference time; nothing advances until a second frame
        // gives a difference.
        if (Double.isNaN(lastAt)) {
            lastAt = at;
            return;
        }
        double dt = at - lastAt;
        // A repeated or slightly earlier time is ignored and the old reference kept, so small
        // jitter backwards never moves the clock.
        if (dt <= 0.0) {
            if (dt < -1.0) lastAt = at; // jumped back: start over from here
            return;
        }
        lastAt = at;
        dt = Math.min(dt, LONGEST_STEP);
        seconds += dt;

        // A missing, zero, negative or infinite gap falls back to STEADY, and the result is held
        // between SHORTEST and LONGEST, so the tempo stays 1 to about 3.33 beats a second.
        double tempo = 1.0 / Math.max(SHORTEST, Math.min(LONGEST,
                Double.isFinite(gap) && gap > 0.0 ? gap : STEADY));
        double lean = 0.0;
        if (Double.isFinite(phase)) {
            // How far the given phase sits from the clock's own fraction of a beat.
            double off = phase - (beats - Math.floor(beats));
            // Rounding to the nearest whole keeps the offset within half a beat, so 0.9 against
            // 0.1 reads as -0.2 rather than 0.8.
            off -= Math.rint(off); // wrap to the nearest beat
            lean = Math.abs(off) <= TRUST ? off : off * FAR;
        }
        // The rate eases toward the leaned tempo by at most four times the step; with dt 0.1 it
        // covers 40% of the way.
        rate += (tempo * (1.0 + PULL * lean) - rate) * Math.min(1.0, dt * 4.0);
        // Whatever the lean, the rate stays within 60% to 140% of the tempo.
        rate = Math.max(tempo * 0.6, Math.min(tempo * 1.4, rate));
        beats += rate * dt;

        double e = Math.max(0.0, Math.min(1.0, energy));
        // Each energy is a first-order follower with its own time constant, so the result does not
        // depend on the frame rate.
        fast += (e - fast) * (1.0 - Math.exp(-dt / FAST));
        slow += (e - slow) * (1.0 - Math.exp(-dt / SLOW));
        drive += (fast - drive) * (1.0 - Math.exp(-dt / DRIVE));
        // Drops are timed in clock seconds rather than beats, so DROP_APART holds whatever the
        // tempo.
        if (fast > DROP_LOUD && slow < DROP_FROM && seconds - dropSeconds > DROP_APART) {
            dropAt = beats;
            dropSeconds = seconds;
        }
        motion += rate * dt * (CALM + DRIVEN * drive + DROPPED * drop());
    }

    /** Where the music is, in beats. */
    double beats() { return beats; }

    /** The beat count weighted by how driven the music is and whether it dropped. */
    double motion() { return motion; }

    /** How loud the music has been lately, from 0 to 1. */
    double drive() { return drive; }

    /** How much the music is swelling against where it has been: 0 flat to 1 building. */
    double build() {
        // A gap of a third between quick and slow energy already reads as full build, and a drop
        // mutes it.
        return Math.max(0.0, Math.min(1.0, (fast - slow) * 3.0)) * (1.0 - drop());
    }

    /** 1 for a while after a drop, then fading to 0; 0 when there was none. */
    double drop() {
        // Before any drop dropAt is negative infinity, so since is infinite and the result is 0.
        double since = beats - dropAt;
        if (since < 0.0 || since >= DROP_HOLD + DROP_FADE) return 0.0;
        // With a 16 beat hold and 8 beat fade, 20 beats after the drop gives 1 - 4/8 = 0.5.
        return since < DROP_HOLD ? 1.0 : 1.0 - (since - DROP_HOLD) / DROP_FADE;
    }
}
