package com.telvivel.mod.combat.fx;

import java.util.Locale;

/**
 * Pure timing for sustained "channel/hold" skill FX. Each held move arrives as a cosmetic
 * animation id of the form {@code primesustain|<type>|<movement>|<ticksLeft>}, re-sent while the
 * hold lasts. This class turns those pulses into a fade-in / hold / fade-out envelope and decides
 * when a held FX should end.
 *
 * <p>No Minecraft APIs - just numbers in, numbers out.
 */
final class SustainTiming {
    private SustainTiming() {}

    /** Marker that identifies a sustained-skill animation id inside an ordinary anim pulse. */
    static final String PREFIX = "primesustain|";

    /** Ticks to reach full strength after a channel starts. */
    static final float RISE_TICKS = 8.0f;
    /** A channel whose last pulse is within this many ticks still counts as live. */
    static final float SILENT_TICKS = 16.0f;
    /** Ticks to fade the FX out once the channel is over. */
    static final float FALL_TICKS = 8.0f;
    /** Remaining ticks over which the ending factor ramps up. */
    static final float ENDING_TICKS = 40.0f;

    /** The skill being channelled ({@code key} addresses its painter) and how long it runs. */
    record Cue(String key, int ticksLeft) {}

    /**
     * Parses a pulse's animation id into its channel {@link Cue}, or {@code null} when the id is not
     * a valid sustain marker. Format: {@code primesustain|<type>|<movement>|<ticksLeft>}.
     */
    static Cue parse(String movementId) {
        // Null and non-marker ids return null instead of throwing, so callers may pass any
        // animation id.
        if (movementId == null || !movementId.startsWith(PREFIX)) return null;
        // split drops trailing empty strings, so an id ending in "|" yields fewer than four parts
        // and is rejected by the length check below.
        String[] p = movementId.split("\\|");
        // Exactly four parts are needed; an extra "|" inside the type or movement makes the id
        // invalid rather than shifting the fields.
        if (p.length != 4 || p[1].isEmpty() || p[2].isEmpty()) return null;
        int ticks;
        try {
            ticks = Integer.parseInt(p[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        // A negative duration is treated as malformed rather than as an already-ended channel.
        if (ticks < 0) return null;
        // Lower-casing with Locale.ROOT keeps keys stable under locales such as Turkish, where a
        // default-locale lower-case of "I" would not match the case labels.
        String key = p[1].toLowerCase(Locale.ROOT) + "." + p[2].toLowerCase(Locale.ROOT);
        return new Cue(key, ticks);
    }

    /**
     * The FX strength (0..1). Rises over the first {@link #RISE_TICKS} of the channel, sits at full
     * for as long as the last pulse is recent ({@code sincePulse <= SILENT_TICKS}), then fades over
     * {@link #FALL_TICKS} once the silence outgrows that. A non-negative {@code ticksLeft} keeps the
     * duration term at full; once it goes negative that term fades over {@link #FALL_TICKS}.
     *
     * @param age         ticks since this channel FX began (>= 0)
     * @param sincePulse  ticks since the most recent pulse
     * @param ticksLeft   ticks remaining until the reported end of the channel
     */
    static float strength(float age, float sincePulse, float ticksLeft) {
        // Example: at age 4 the rise is 4/8 = 0.5; it is 1 from age 8 on.
        float rise = clamp(age / RISE_TICKS);
        // While the duration clock is still running, this term stays full.
        float hold = ticksLeft >= 0.0f ? 1.0f : clamp(1.0f + ticksLeft / FALL_TICKS);
        // Fade only once pulses have been silent long enough to confirm the channel is over.
        float quiet = sincePulse <= SILENT_TICKS ? 1.0f : clamp(1.0f - (sincePulse - SILENT_TICKS) / FALL_TICKS);
        // The rise multiplies while the two fade terms take the minimum, so whichever fade is
        // further along wins. Example: ticksLeft −4 gives hold 0.5, sincePulse 20 gives quiet 0.5,
        // so strength is 0.5 at full rise.
        return rise * Math.min(hold, quiet);
    }

    /**
     * The "shut down" factor (0..1) for a channel nearing its end: 0 while at least
     * {@link #ENDING_TICKS} remain, ramping to 1 as {@code ticksLeft} reaches 0.
     *
     * @param ticksLeft ticks remaining until the reported end of the channel
     */
    static float ending(float ticksLeft) {
        // Example: 40 or more ticks left gives 0, 10 left gives 0.75, and 0 or fewer gives 1.
        return clamp(1.0f - ticksLeft / ENDING_TICKS);
    }

    /**
     * Whether the FX should be dropped outright:
     * <ul>
     *   <li>{@code ticksLeft <= -FALL_TICKS} - the channel ended and its fade-out has run, or</li>
     *   <li>{@code sincePulse >= SILENT_TICKS + FALL_TICKS} - prolonged silence confirms the
     *       pulse stream stopped.</li>
     * </ul>
     *
     * <p>It does not trigger the instant a pulse goes quiet, so a short gap between two pulses
     * does not snap the effect off the screen.
     */
    static boolean over(float sincePulse, float ticksLeft) {
        // These limits match the points where strength's hold and quiet terms reach 0 (−8 ticks,
        // and 24 ticks of silence), so a dropped FX has already faded to nothing.
        return ticksLeft <= -FALL_TICKS || sincePulse >= SILENT_TICKS + FALL_TICKS;
    }

    private static float clamp(float v) {
        // Also maps NaN to 1, because both comparisons with NaN are false.
        return v < 0.0f ? 0.0f : Math.min(v, 1.0f);
    }
}
