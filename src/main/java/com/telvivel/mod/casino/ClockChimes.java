package com.telvivel.mod.casino;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Rings a quarter chime and then the hour from every clock tower the client has seen.
 *
 * Seen clock faces are grouped into towers by distance, and each tower rings when the day time
 * crosses a 6000-tick boundary.
 */
final class ClockChimes {
    /** One scheduled bell: the tick it rings at, where, whether it is an hour strike, and its pitch. */
    private record Ring(int at, double x, double y, double z, boolean hour, float pitch) {}
    /**
     * Pitch multipliers for the four notes of the quarter chime, with FS as unpitched 1.0.
     */
    private static final float E = 0.891f, FS = 1.0f, GS = 1.122f, B = 0.667f;
    /**
     * Four phrases of four notes each, played in order, make the chime before the hour.
     */
    private static final float[][] QUARTERS = {{E, GS, FS, B}, {E, FS, GS, E},
            {GS, E, FS, B}, {B, FS, GS, E}};
    /**
     * Gaps in ticks: NOTE between notes, double at a phrase end, REST after each phrase,
     * BEFORE_HOUR before the strikes and STRIKE between them.
     */
    private static final int NOTE = 12, REST = 4, BEFORE_HOUR = 30, STRIKE = 40;
    /** Bell volumes and the hour bell's pitch. */
    private static final float TUNE_VOLUME = 4.0f, HOUR_VOLUME = 5.0f, HOUR_PITCH = 0.6f;
    /** Clock faces this close make one tower; faces farther than HEARD from the player are forgotten. */
    private static final double TOWER = 16.0, HEARD = 192.0;

    private static final Set<BlockPos> SEEN = new HashSet<>();
    private static final List<Ring> RINGING = new ArrayList<>();
    private static ClientLevel heardIn;
    private static long lastDay = Long.MIN_VALUE;
    private static int ticks;

    private ClockChimes() {}

    /**
     * Stored immutable so a mutable position cannot change the set entry later.
     */
    static void seen(BlockPos clock) { SEEN.add(clock.immutable()); }

    /** The number of hour strikes when the day time crossed a 6000-tick boundary between two
     *  readings: 6 or 12, alternating. Returns 0 when no boundary was crossed, when the time went
     *  backwards, or when the readings are more than 40 ticks apart. */
    static int strikes(long before, long now) {
        // The 40-tick limit skips catch-up after a time jump or long pause; reset sets MIN_VALUE
        // so the first reading never rings.
        if (before == Long.MIN_VALUE || now <= before || now - before > 40L) return 0;
        // floorDiv keeps negative day times in the right 6000-tick block.
        long passed = Math.floorDiv(now, 6000L);
        if (passed == Math.floorDiv(before, 6000L)) return 0;
        // Even blocks give 6 and odd give 12, e.g. 6000 is block 1 and strikes 12, and 12000 is
        // block 2 and strikes 6.
        return Math.floorMod(passed, 4L) % 2L == 0L ? 6 : 12;
    }

    static void tick(Minecraft mc) {
        ticks++;
        ClientLevel level = mc.level;
        // Without a level or player, all state is dropped so nothing rings into a missing world.
        if (level == null || mc.player == null) { reset(); return; }
        // A new level forgets the old clocks and time, since positions from another world do not
        // apply.
        if (level != heardIn) { reset(); heardIn = level; }
        // Forget clocks out of earshot.
        SEEN.removeIf(clock -> !clock.getCenter().closerThan(mc.player.position(), HEARD));

        long day = level.getDayTime();
        int hour = strikes(lastDay, day);
        // Stored every tick so a crossing is counted once.
        lastDay = day;
        if (hour > 0) for (double[] tower : towers()) chime(tower, hour);

        Iterator<Ring> it = RINGING.iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            // Rings are checked against the running tick counter, not the day time, so pauses in
            // day time do not stall them.
            if (ring.at() > ticks) continue;
            it.remove();
            SoundEvent sound = ring.hour() ? SoundEvents.BELL_BLOCK
                    : SoundEvents.NOTE_BLOCK_BELL.value();
            // The hour strikes use the bell block sound and the tune uses the note block bell.
            level.playLocalSound(ring.x(), ring.y(), ring.z(), sound, SoundSource.BLOCKS,
                    ring.hour() ? HOUR_VOLUME : TUNE_VOLUME, ring.pitch(), true);
        }
    }

    /** Clusters the seen faces into towers; returns each tower's centroid. */
    private static List<double[]> towers() {
        List<double[]> sums = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        // Greedy clustering: each face joins the first tower whose current centroid is within
        // TOWER on every axis, so the result depends on set order.
        for (BlockPos clock : SEEN) {
            double x = clock.getX() + 0.5, y = clock.getY() + 0.5, z = clock.getZ() + 0.5;
            int found = -1;
            for (int i = 0; i < sums.size() && found < 0; i++) {
                double[] t = sums.get(i); int n = counts.get(i);
                if (Math.abs(t[0] / n - x) < TOWER && Math.abs(t[1] / n - y) < TOWER
                        && Math.abs(t[2] / n - z) < TOWER) found = i;
            }
            if (found < 0) { sums.add(new double[] {x, y, z}); counts.add(1); }
            else { double[] t = sums.get(found); t[0] += x; t[1] += y; t[2] += z; counts.set(found, counts.get(found) + 1); }
        }
        List<double[]> towers = new ArrayList<>();
        for (int i = 0; i < sums.size(); i++) {
            double[] t = sums.get(i); int n = counts.get(i);
            towers.add(new double[] {t[0] / n, t[1] / n, t[2] / n});
        }
        return towers;
    }

    private static void chime(double[] at, int hour) {
        int t = ticks;
        for (float[] quarter : QUARTERS) {
            for (int k = 0; k < quarter.length; k++) {
                RINGING.add(new Ring(t, at[0], at[1], at[2], false, quarter[k]));
                // A phrase's last note holds twice as long, e.g. 12, 12, 12, then 24 ticks.
                t += k == quarter.length - 1 ? NOTE * 2 : NOTE;
            }
            t += REST;
        }
        // A pause before the hour strikes.
        t += BEFORE_HOUR;
        // The whole chime spans 4 × (60 + 4) + 30 = 286 ticks before the first strike.
        for (int k = 0; k < hour; k++) {
            RINGING.add(new Ring(t, at[0], at[1], at[2], true, HOUR_PITCH));
            t += STRIKE;
        }
    }

    /**
     * Resetting lastDay makes the next reading a fresh start rather than a crossing.
     */
    static void reset() { SEEN.clear(); RINGING.clear(); heardIn = null; lastDay = Long.MIN_VALUE; }
}
