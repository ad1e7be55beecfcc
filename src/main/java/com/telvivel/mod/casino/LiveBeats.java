package com.telvivel.mod.casino;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Beats heard live in a radio station's sound, fed with the PCM as it is handed over to be heard.
 * The sound is taken in blocks of about 23 ms; a block much louder than the ones just before it is
 * an onset. The gap between beats is the middle of the recent gaps between onsets.
 */
final class LiveBeats {

    /** Seconds of sound in a block. */
    private static final double BLOCK = 1024 / 44100.0;
    /** A block this much louder than the recent average is an onset. */
    private static final double RISE = 1.5;
    /** Onsets closer than this are one. */
    private static final double SHORTEST = 0.25;
    /**
     * This is the longest gap counted as a beat. Together with SHORTEST, it allows beats from 50
     * to 240 per minute.
     */
    private static final double LONGEST = 1.2;
    /**
     * This many onsets are kept, and the oldest are dropped first.
     */
    private static final int KEPT = 64;

    /** The recent blocks' loudness and when each began, in heard seconds. */
    private final Deque<double[]> blocks = new ArrayDeque<>();
    private final Deque<Double> onsets = new ArrayDeque<>();
    private double sum;
    private int summed;
    private double blockFrom = Double.NaN;
    private double loudest = 1e-6;

    /** Takes in heard sound: count samples, interleaved over channels, starting at {@code from} seconds. */
    synchronized void feed(short[] pcm, int count, int channels, float rate, double from) {
        // A trailing partial frame is left out.
        int frames = count / channels;
        for (int f = 0; f < frames; f++) {
            double t = from + f / (double) rate;
            if (Double.isNaN(blockFrom)) blockFrom = t;
            double mono = 0;
            for (int c = 0; c < channels; c++) mono += pcm[f * channels + c];
            // The channels are averaged and scaled to the range -1 to 1.
            mono /= channels * 32768.0;
            sum += mono * mono;
            summed++;
            if (t - blockFrom >= BLOCK) close(t);
        }
    }

    private void close(double now) {
        // The block's root-mean-square loudness.
        double energy = Math.sqrt(sum / summed);
        double average = 0;
        for (double[] b : blocks) average += b[1];
        average = blocks.isEmpty() ? 0 : average / blocks.size();
        double last = onsets.isEmpty() ? Double.NEGATIVE_INFINITY : onsets.peekLast();
        // An onset needs 8 earlier blocks, about 0.19 s, so the average has settled first. The
        // 0.01 floor keeps near-silence from counting.
        if (blocks.size() >= 8 && energy > average * RISE && energy > 0.01 && blockFrom - last >= SHORTEST) {
            onsets.addLast(blockFrom);
            while (onsets.size() > KEPT) onsets.removeFirst();
        }
        blocks.addLast(new double[] {blockFrom, energy});
        while (blocks.size() > 43) blocks.removeFirst();
        // The loudest level fades by 0.1% per block, about 4% per second, so a quieter stretch
        // still comes to read near 1.
        loudest = Math.max(loudest * 0.999, energy);
        sum = 0;
        summed = 0;
        blockFrom = now;
    }

    /** Seconds between beats, 0.5 until enough onsets are heard. */
    synchronized double beatGap() {
        List<Double> gaps = new ArrayList<>();
        Double before = null;
        for (double t : onsets) {
            if (before != null && t - before >= SHORTEST && t - before <= LONGEST) gaps.add(t - before);
            before = t;
        }
        if (gaps.size() < 3) return 0.5;
        Collections.sort(gaps);
        // With an even count, this takes the upper of the two middle gaps.
        return gaps.get(gaps.size() / 2);
    }

    /** The last onset heard at or before {@code at}, or NaN when none was. */
    synchronized double lastOnset(double at) {
        double found = Double.NaN;
        for (double t : onsets) if (t <= at) found = t;
        return found;
    }

    /** How loud the sound at {@code at} is, against the loudest lately: 0 to 1. */
    synchronized float energy(double at) {
        double[] near = null;
        for (double[] b : blocks) if (b[0] <= at) near = b;
        // This gives 0.7 before any sound is heard, and 0 when every block heard began after at.
        if (near == null) return blocks.isEmpty() ? 0.7F : 0.0F;
        return (float) Math.min(1, near[1] / loudest);
    }
}
