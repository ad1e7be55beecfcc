package com.telvivel.mod.cutscene.theater;

import java.util.List;

/**
 * The wicktale's act timing in seconds: an intro, the scenes one after
 * another, then an outro and the return.
 */
public final class TalePlan {
    /** The intro's length. */
    public static final double INTRO = 0.6;
    /** The first scene's fade in from black. */
    public static final double FIRST_IN = 0.5;
    /** The outro's length, holding on the last scene's end. */
    public static final double OUTRO = 0.6;
    /** The return's length. */
    public static final double RETURN = 0.8;

    /** One scene's entry: the line to show and the scene's duration. */
    public record Entry(int line, double duration) {}

    public enum Phase { INTRO, SCENE, OUTRO, RETURN, DONE }

    /** A frame at act-time {@code t}. */
    public record Frame(Phase phase, int scene, double local, double black) {}

    private final List<Entry> entries;
    private final double[] starts;
    private final double scenesEnd;

    public TalePlan(List<Entry> entries) {
        // Later lookups of the first and last entry rely on at least one scene.
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("a tale needs at least one scene");
        }
        this.entries = List.copyOf(entries);
        this.starts = new double[entries.size()];
        // Scene starts are cumulative after the intro: with durations 3 and 2, scenes start at 0.6
        // and 3.6 and end at 5.6.
        double t = INTRO;
        for (int i = 0; i < entries.size(); i++) {
            starts[i] = t;
            t += entries.get(i).duration();
        }
        this.scenesEnd = t;
    }

    public List<Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    public double start(int i) {
        return starts[i];
    }

    public double handBack() {
        return scenesEnd + OUTRO;
    }

    public double end() {
        return handBack() + RETURN;
    }

    public Frame at(double t) {
        if (t < INTRO) {
            // Black rises from 0 to 1 over the intro.
            return new Frame(Phase.INTRO, -1, 0, clamp(t / INTRO));
        }
        if (t < scenesEnd) {
            int i = sceneAt(t);
            double local = t - starts[i];
            // The tale opens dark: scene one's first beat rolls in from black.
            double black = i == 0 ? clamp(1.0 - local / FIRST_IN) : 0;
            return new Frame(Phase.SCENE, i, local, black);
        }
        int last = entries.size() - 1;
        if (t < handBack()) {
            // The last scene holds on its end pose during the outro.
            return new Frame(Phase.OUTRO, last, entries.get(last).duration(), clamp((t - scenesEnd) / OUTRO));
        }
        if (t < end()) {
            // Black falls from 1 back to 0 over the return.
            return new Frame(Phase.RETURN, -1, 0, clamp(1.0 - (t - handBack()) / RETURN));
        }
        return new Frame(Phase.DONE, -1, 0, 0);
    }

    /** The line on air at act-time {@code t} (intro: the first scene's). */
    public int lineAt(double t) {
        if (t < INTRO) {
            return entries.get(0).line();
        }
        if (t >= scenesEnd) {
            return entries.get(entries.size() - 1).line();
        }
        return entries.get(sceneAt(t)).line();
    }

    private int sceneAt(double t) {
        int i = entries.size() - 1;
        // Linear scan from the end; t below every later start falls to scene 0, so scene 0 also
        // covers any t before its start.
        while (i > 0 && t < starts[i]) {
            i--;
        }
        return i;
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : Math.min(1.0, v);
    }
}
