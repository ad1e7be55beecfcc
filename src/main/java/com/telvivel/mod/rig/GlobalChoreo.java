package com.telvivel.mod.rig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Global node choreography: one signature muscle-loading move
 * (PULL → FORGE/LOAD → RELEASE; a split branch in dual mode) choreographed
 * across every body part of the rig at once, per body family, plus the spin,
 * clock and elevation curves that run alongside it.
 *
 * <p>All timings are in ticks.</p>
 */
public final class GlobalChoreo {

    // Phase timings, in ticks.
    public static final int T_HUSH = 20;
    public static final int T_PULL = 80;
    public static final int T_CUP = 104;
    public static final int T_CUP_HOLD = 108;
    public static final int T_SPLIT = 96;
    public static final int T_FUSE = 110;
    public static final int T_LOAD = 116;
    public static final int T_DRIVE = 126;
    public static final int T_SETTLE = 134;
    public static final int T_HOLD = 160;
    public static final int T_END = 190;
    public static final int STRIKE_FROM = 108;
    public static final int STRIKE_TO = 134;
    /** Overshoot fraction past RELEASE for non-lagged channels. */
    public static final double OVERSHOOT = 0.12;
    /** Types whose biped move loads over the head and slams down. */
    public static final Set<String> SLAM_TYPES = Set.of("fighting", "ground", "rock", "steel");
    /** Arm target angles by name, referenced by {@link Arm#target()}. */
    public static final Map<String, Double> ARM_TARGETS = Map.of(
            "OPEN", 125.0,
            "CUP", 80.0,
            "DRAWN", 55.0,
            "THRUST", 75.0,
            "OVERHEAD", 195.0,
            "HAMMER", 100.0,
            "SIDE_UP", 115.0,
            "ABOVE", 175.0,
            "OUT", 100.0);
    /** Body-part group of each pose channel. */
    public static final Map<String, String> GROUP_OF = Map.copyOf(Map.ofEntries(
            Map.entry("lean", "torso"), Map.entry("neck", "torso"), Map.entry("pitch", "torso"),
            Map.entry("spineRear", "torso"), Map.entry("spineCoil", "torso"), Map.entry("headsPitch", "torso"),
            Map.entry("necksPitch", "torso"), Map.entry("converge", "torso"), Map.entry("headsSpread", "torso"),
            Map.entry("arms", "arms"), Map.entry("spread", "arms"), Map.entry("elbow", "arms"),
            Map.entry("stepLead", "legs"), Map.entry("stepTrail", "legs"), Map.entry("foreLead", "legs"),
            Map.entry("foreSpread", "legs"),
            Map.entry("wingSpan", "wings"), Map.entry("wingSweep", "wings"), Map.entry("wingFold", "wings"),
            Map.entry("wingBeat", "wings"),
            Map.entry("tailCurl", "tail"), Map.entry("tailLash", "tail"),
            Map.entry("finSpan", "fins"), Map.entry("finSweep", "fins"),
            Map.entry("rise", "body"), Map.entry("pitchB", "body"), Map.entry("swell", "body"), Map.entry("squash", "body"),
            Map.entry("surge", "surge")));
    /** Appendage channels that average LOAD and RELEASE instead of overshooting. */
    public static final Set<String> LAGGED = Set.of("tailCurl", "tailLash", "wingSpan", "wingSweep", "wingFold",
            "finSpan", "finSweep");
    /** Peak spin speed in degrees per tick. */
    public static final double SPIN_SPEED = 2.028169014084507;

    /**
     * Per-family plans: plan name → phase name → channel → value. A value is a
     * {@code Double}, an {@link Arm} blend spec or an {@link Osc} sway spec.
     */
    static final Map<String, Map<String, Map<String, Object>>> PLANS = new HashMap<>();

    /**
     * Arm blend at a sample point: {@code targetA/kA} is the outgoing target and
     * its weight, {@code targetB/kB} the incoming one, {@code e} the eased progress.
     */
    public record ArmBlend(String targetA, double kA, String targetB, double kB, double e) {
    }

    /** An {@code arms} blend spec (see {@link ArmBlend}). */
    public record Arm(String target, double k) {
    }

    /** A {@code tailLash}/{@code wingBeat} sway spec: amplitude + period (ticks). */
    public record Osc(double amp, double period) {
    }

    /** The keyframe ease: {@code SINE} = sine in-out, {@code OUT} = quadratic ease-out. */
    public enum Ease {SINE, OUT}

    /** One keyframe: tick, full pose, and the ease entering it. */
    public record Key(int tick, Map<String, Object> pose, Ease ease) {
    }

    /** The keyframes for a move, and whether the slam variant was used. */
    public record Keys(List<Key> keys, boolean slam) {
    }

    /** Builds a pose from key/value pairs; numbers are stored as {@code Double}. */
    private static Map<String, Object> p(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Numbers are stored as Double so that overshoot() and sample() recognise them with
            // instanceof Double. An Integer left in a pose would be treated as non-numeric. A
            // trailing key without a value is dropped.
            m.put((String) kv[i], v instanceof Number n ? n.doubleValue() : v);
        }
        return m;
    }

    private static Arm arm(String target, double k) {
        return new Arm(target, k);
    }

    private static Osc osc(double amp, double period) {
        return new Osc(amp, period);
    }

    @SuppressWarnings("unchecked")
    private static void plan(String name, Object... kv) {
        Map<String, Map<String, Object>> phases = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Pose arguments must be maps built by p(). The cast is unchecked, so a wrong type
            // fails later, where the pose is read.
            phases.put((String) kv[i], (Map<String, Object>) kv[i + 1]);
        }
        PLANS.put(name, phases);
    }

    static {
        // ── Per-family poses for every body part, per muscle-loading phase ──────
        plan("BIPED_ARMS",
                "HUSH", p("lean", -2.0, "pitch", -6.0, "neck", -2.0, "wingSpan", 4.0),
                "PULL", p("lean", -9.0, "pitch", -18.0, "neck", -6.0, "arms", arm("OPEN", 1.0),
                        "spread", 35.0, "elbow", 25.0, "tailCurl", 12.0, "tailLash", osc(6.0, 40.0),
                        "wingSpan", 22.0, "wingSweep", -6.0),
                "FORGE", p("lean", 7.0, "pitch", 14.0, "neck", 6.0, "arms", arm("CUP", 1.0),
                        "spread", -8.0, "elbow", 55.0, "stepLead", -5.0, "stepTrail", 5.0,
                        "tailCurl", 28.0, "tailLash", osc(4.0, 24.0), "wingSpan", -8.0, "wingSweep", 18.0),
                "LOAD", p("lean", -4.0, "pitch", 8.0, "neck", 3.0, "arms", arm("DRAWN", 1.0),
                        "spread", -8.0, "elbow", 65.0, "stepLead", -6.0, "stepTrail", 6.0,
                        "tailCurl", 28.0, "wingSpan", -8.0, "wingSweep", 18.0),
                "RELEASE", p("lean", 16.0, "pitch", 4.0, "neck", 4.0, "arms", arm("THRUST", 1.0),
                        "spread", 0.0, "elbow", 8.0, "stepLead", 10.0, "stepTrail", -5.0,
                        "tailCurl", 4.0, "wingSpan", 24.0, "wingSweep", -12.0),
                "FORGE_SLAM", p("lean", -5.0, "pitch", -12.0, "neck", -4.0, "arms", arm("ABOVE", 0.85),
                        "spread", 6.0, "elbow", 45.0, "stepLead", -4.0, "stepTrail", 4.0,
                        "tailCurl", 26.0, "tailLash", osc(4.0, 24.0), "wingSpan", -8.0, "wingSweep", 18.0),
                "LOAD_SLAM", p("lean", -10.0, "pitch", -10.0, "neck", -4.0, "arms", arm("OVERHEAD", 0.9),
                        "spread", 4.0, "elbow", 55.0, "stepLead", -5.0, "stepTrail", 5.0,
                        "tailCurl", 28.0, "wingSpan", -8.0, "wingSweep", 18.0),
                "RELEASE_SLAM", p("lean", 20.0, "pitch", 16.0, "neck", 8.0, "arms", arm("HAMMER", 1.0),
                        "spread", 0.0, "elbow", 10.0, "stepLead", -6.0, "stepTrail", 5.0,
                        "tailCurl", 2.0, "wingSpan", 24.0, "wingSweep", -12.0),
                "SPLIT", p("lean", 4.0, "pitch", 12.0, "neck", 4.0, "arms", arm("CUP", 1.0),
                        "spread", 8.0, "elbow", 45.0, "stepLead", -4.0, "stepTrail", 4.0,
                        "tailCurl", 22.0, "tailLash", osc(4.0, 24.0), "wingSpan", -4.0, "wingSweep", 12.0));
        plan("QUADRUPED",
                "HUSH", p("neck", -3.0, "pitch", -8.0),
                "PULL", p("neck", -14.0, "pitch", -22.0, "pitchB", 5.0, "foreSpread", 6.0,
                        "tailCurl", 20.0, "tailLash", osc(8.0, 40.0)),
                "FORGE", p("neck", 10.0, "pitch", 18.0, "foreSpread", 10.0, "foreLead", 22.0,
                        "tailCurl", 14.0, "tailLash", osc(14.0, 16.0)),
                "LOAD", p("neck", -4.0, "pitch", 10.0, "pitchB", 2.0, "foreSpread", 10.0,
                        "foreLead", 30.0, "tailCurl", 24.0, "tailLash", osc(6.0, 16.0)),
                "RELEASE", p("neck", 12.0, "pitch", 22.0, "foreSpread", 6.0, "foreLead", -4.0,
                        "tailCurl", -8.0, "surge", 0.025));
        plan("SERPENTINE",
                "HUSH", p("spineRear", 4.0, "pitch", -6.0),
                "PULL", p("spineRear", 14.0, "spineCoil", 8.0, "pitch", -20.0, "tailCurl", 6.0,
                        "tailLash", osc(6.0, 40.0), "spread", 20.0),
                "FORGE", p("spineRear", 22.0, "spineCoil", 12.0, "pitch", 16.0, "tailCurl", 20.0,
                        "tailLash", osc(10.0, 20.0), "spread", 10.0),
                "LOAD", p("spineRear", 28.0, "spineCoil", 14.0, "pitch", 10.0, "tailCurl", 22.0, "spread", 10.0),
                "RELEASE", p("spineRear", -16.0, "spineCoil", 4.0, "pitch", 18.0, "tailCurl", -12.0, "surge", 0.02));
        plan("WINGED",
                "HUSH", p("wingSpan", 4.0, "pitch", -6.0, "lean", -2.0, "neck", -2.0),
                "PULL", p("wingSpan", 24.0, "wingSweep", -8.0, "wingBeat", osc(6.0, 30.0),
                        "pitch", -16.0, "lean", -8.0, "neck", -8.0, "tailCurl", 8.0),
                "FORGE", p("wingSpan", 30.0, "wingSweep", 30.0, "wingFold", 20.0, "pitch", 14.0,
                        "lean", 8.0, "neck", 8.0, "tailCurl", 12.0),
                "LOAD", p("wingSpan", 38.0, "wingSweep", 18.0, "wingFold", 10.0, "pitch", 6.0,
                        "lean", -6.0, "tailCurl", 14.0),
                "RELEASE", p("wingSpan", -22.0, "wingSweep", -10.0, "pitch", 8.0, "lean", 12.0,
                        "neck", 6.0, "tailCurl", -6.0));
        plan("FLOATER",
                "HUSH", p("rise", 0.010, "swell", 0.010, "pitch", -4.0),
                "PULL", p("rise", 0.050, "swell", 0.040, "pitch", -12.0, "spread", 25.0, "arms", arm("OPEN", 0.8), "lean", -4.0),
                "FORGE", p("rise", 0.040, "swell", -0.030, "pitch", -20.0, "spread", 10.0, "arms", arm("ABOVE", 0.8), "lean", -6.0),
                "LOAD", p("rise", 0.045, "swell", -0.035, "pitch", -16.0, "spread", 6.0, "arms", arm("ABOVE", 0.9), "lean", -6.0),
                "RELEASE", p("rise", 0.020, "swell", 0.060, "pitch", 6.0, "spread", 45.0, "arms", arm("OUT", 0.6), "lean", 6.0));
        plan("AQUATIC",
                "HUSH", p("pitchB", 2.0, "finSpan", 4.0, "pitch", -4.0),
                "PULL", p("pitchB", 8.0, "finSpan", 25.0, "finSweep", -6.0, "tailCurl", 10.0, "pitch", -8.0),
                "FORGE", p("pitchB", 12.0, "finSpan", 10.0, "finSweep", 30.0, "tailCurl", 30.0, "pitch", 10.0),
                "LOAD", p("pitchB", 16.0, "finSpan", 14.0, "finSweep", 26.0, "tailCurl", 35.0, "pitch", 6.0),
                "RELEASE", p("pitchB", 0.0, "finSpan", -10.0, "finSweep", -6.0, "tailCurl", -4.0, "pitch", 6.0));
        plan("INSECTOID",
                "HUSH", p("pitch", -4.0, "wingSpan", 4.0),
                "PULL", p("arms", arm("SIDE_UP", 0.7), "spread", 35.0, "elbow", 25.0, "wingSpan", 22.0, "wingSweep", -10.0, "pitch", -14.0, "lean", -6.0),
                "FORGE", p("arms", arm("CUP", 1.0), "spread", -22.0, "elbow", 55.0, "wingSpan", 0.0, "wingSweep", 20.0, "pitch", 12.0, "lean", 6.0),
                "LOAD", p("arms", arm("DRAWN", 1.0), "spread", -28.0, "elbow", 65.0, "wingSpan", 16.0, "wingSweep", 0.0, "pitch", 8.0, "lean", -4.0),
                "RELEASE", p("arms", arm("THRUST", 1.0), "spread", 30.0, "elbow", 10.0, "wingSpan", -16.0, "wingSweep", -8.0, "pitch", 6.0, "lean", 14.0),
                "SPLIT", p("arms", arm("CUP", 1.0), "spread", 6.0, "elbow", 60.0, "wingSpan", 4.0, "wingSweep", 14.0, "pitch", 10.0, "lean", 4.0));
        plan("MULTI_HEADED",
                "HUSH", p("headsPitch", -4.0, "necksPitch", -2.0, "wingSpan", 4.0, "lean", -2.0),
                "PULL", p("headsPitch", -14.0, "necksPitch", -12.0, "headsSpread", 8.0, "wingSpan", 18.0, "wingSweep", -6.0, "lean", -6.0),
                "FORGE", p("headsPitch", 12.0, "necksPitch", 6.0, "converge", 1.0, "wingSpan", 0.0, "wingSweep", 20.0, "lean", 6.0),
                "LOAD", p("headsPitch", 6.0, "necksPitch", -8.0, "converge", 1.0, "wingSpan", 12.0, "lean", -4.0),
                "RELEASE", p("headsPitch", 16.0, "necksPitch", 14.0, "converge", 0.3, "headsSpread", 10.0, "wingSpan", 20.0, "wingSweep", -10.0, "lean", 10.0));
        // Conservative fallback, used for unknown plans.
        plan("FALLBACK",
                "HUSH", p("rise", 0.005),
                "PULL", p("rise", 0.030, "squash", 0.030),
                "FORGE", p("rise", 0.005, "squash", -0.040),
                "LOAD", p("rise", 0.0, "squash", -0.050),
                "RELEASE", p("rise", 0.020, "squash", 0.040, "surge", 0.025));
    }


    private GlobalChoreo() {
    }

    /** Gain for the forge mode: 'd' 1.05, 'o' 1.12, otherwise 1.0. */
    public static double modeGain(char mode) {
        // 'd' is also the mode that enables the dual split in keysFor.
        return mode == 'd' ? 1.05 : mode == 'o' ? 1.12 : 1.0;
    }

    /** Cup scale for the forge mode: 'd' 1.15, 'o' 1.25, otherwise 1.0. */
    public static double cupScale(char mode) {
        return mode == 'd' ? 1.15 : mode == 'o' ? 1.25 : 1.0;
    }

    /**
     * Whether the move uses the slam variant: only for the BIPED_ARMS plan, when
     * either type is one of the {@link #SLAM_TYPES}.
     */
    public static boolean slams(String plan, String typeA, String typeB) {
        if (!"BIPED_ARMS".equals(plan)) {
            return false;
        }
        // The type match ignores case, using a locale-neutral lowercase, and a null type simply
        // does not match.
        return (typeA != null && SLAM_TYPES.contains(typeA.toLowerCase(Locale.ROOT)))
                || (typeB != null && SLAM_TYPES.contains(typeB.toLowerCase(Locale.ROOT)));
    }

    /**
     * Build the key set for a plan: rest → HUSH → PULL → FORGE (or SPLIT → FUSE
     * in dual mode) → LOAD → overshoot → RELEASE → hold → rest. Slam swaps in the
     * FORGE/LOAD/RELEASE slam poses where the plan has them. Unknown plans use
     * FALLBACK.
     */
    public static Keys keysFor(String plan, char mode, String typeA, String typeB) {
        Map<String, Map<String, Object>> P = PLANS.get(plan);
        if (P == null) {
            P = PLANS.get("FALLBACK");
        }
        boolean slam = slams(plan, typeA, typeB);
        // The slam poses are chosen per phase, so a plan that defines only some of FORGE_SLAM,
        // LOAD_SLAM and RELEASE_SLAM mixes slam and plain poses. Only BIPED_ARMS has them, and
        // slams() is false for every other plan anyway.
        Map<String, Object> load = slam && P.containsKey("LOAD_SLAM") ? P.get("LOAD_SLAM") : P.get("LOAD");
        Map<String, Object> rel = slam && P.containsKey("RELEASE_SLAM") ? P.get("RELEASE_SLAM") : P.get("RELEASE");
        Map<String, Object> forge = slam && P.containsKey("FORGE_SLAM") ? P.get("FORGE_SLAM") : P.get("FORGE");
        // The overshoot is built from the slam-resolved load and release, before cupScale is added
        // to load. That keeps cupScale out of the overshoot pose. It is not in RELEASE either, so
        // it blends back to 0 through DRIVE.
        Map<String, Object> over = overshoot(load, rel);
        Map<String, Object> hold = new HashMap<>();
        // Each RELEASE channel is scaled to 85% for the hold pose. A scalar lean of 16 becomes
        // 13.6, an arm weight of 1.0 becomes 0.85, and a sway keeps its period with 85% of its
        // amplitude.
        for (Map.Entry<String, Object> e : rel.entrySet()) {
            hold.put(e.getKey(), scale(e.getValue(), 0.85)); // settle to relaxed
        }
        double cs = cupScale(mode);
        // Apply the mode's cup scale to the forge and load poses.
        forge = with(forge, "cupScale", cs);
        load = with(load, "cupScale", cs);
        List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, Map.of(), Ease.SINE));
        // Every plan must define HUSH, PULL, FORGE, LOAD and RELEASE. A missing phase puts a null
        // pose into a key, and sample() then fails when it reads that pose's keys.
        keys.add(new Key(T_HUSH, P.get("HUSH"), Ease.SINE));
        keys.add(new Key(T_PULL, P.get("PULL"), Ease.SINE));
        // Slam takes priority over dual mode: a slamming biped in mode 'd' still takes the single
        // CUP/CUP_HOLD path. Either branch leaves the key ticks strictly increasing (80, 96, 110,
        // 116 or 80, 104, 108, 116), which sample() relies on when it picks the first key at or
        // after τ.
        if (mode == 'd' && P.containsKey("SPLIT") && !slam) {
            // Dual mode: split into two cups, then fuse back to one.
            Map<String, Object> split = with(P.get("SPLIT"), "cup", 1.0);
            split = with(split, "cupDual", 1.0);
            // The split pose overrides the mode's cup scale with a fixed 0.80, which then blends
            // to the mode scale at FUSE.
            split = with(split, "cupScale", 0.80); // the split opens with the compact cup
            keys.add(new Key(T_SPLIT, split, Ease.SINE));
            keys.add(new Key(T_FUSE, with(forge, "cup", 1.0), Ease.SINE));
        } else {
            keys.add(new Key(T_CUP, with(forge, "cup", 1.0), Ease.SINE));
            keys.add(new Key(T_CUP_HOLD, with(forge, "cup", 1.0), Ease.SINE));
        }
        keys.add(new Key(T_LOAD, with(load, "cup", 1.0), Ease.OUT)); // eased-out load
        keys.add(new Key(T_DRIVE, over, Ease.SINE));                  // past the impact
        keys.add(new Key(T_SETTLE, rel, Ease.SINE));                  // rebound onto RELEASE
        keys.add(new Key(T_HOLD, hold, Ease.SINE));                   // relaxed rest pre-return
        keys.add(new Key(T_END, Map.of(), Ease.SINE));
        // The list is immutable, so callers cannot reorder keys and break the ascending-tick rule.
        return new Keys(List.copyOf(keys), slam);
    }

    /** Copy of {@code base} with {@code key} set to {@code value}. */
    private static Map<String, Object> with(Map<String, Object> base, String key, double value) {
        // Copying before putting keeps the shared PLANS poses unchanged. keysFor reuses them on
        // every call, so writing into them directly would leak cup and cupScale into later moves.
        Map<String, Object> m = new HashMap<>(base);
        m.put(key, value);
        return m;
    }

    private static Object scale(Object v, double s) {
        if (v instanceof Arm a) {
            return new Arm(a.target(), a.k() * s);
        }
        if (v instanceof Osc o) {
            return new Osc(o.amp() * s, o.period());
        }
        // Values reaching here are Double, Arm or Osc. Any other type makes the cast fail.
        return (double) v * s;
    }

    /** The pose just past RELEASE: lagged channels average LOAD and RELEASE, the rest overshoot RELEASE. */
    private static Map<String, Object> overshoot(Map<String, Object> load, Map<String, Object> rel) {
        Map<String, Object> out = new HashMap<>();
        Set<String> keys = new HashSet<>(load.keySet());
        keys.addAll(rel.keySet());
        for (String k : keys) {
            Object lo = load.getOrDefault(k, 0.0);
            Object re = rel.getOrDefault(k, 0.0);
            boolean lv = lo instanceof Double;
            boolean rv = re instanceof Double;
            // Arms specs and sways are not overshot. A lagged sway present in both poses averages
            // its amplitudes and keeps the RELEASE period; anything else takes the RELEASE value.
            if (!lv || !rv) {
                // Non-numeric slots (arms blends, sway specs) carry the RELEASE spec.
                if (LAGGED.contains(k) && lo instanceof Osc lo2 && re instanceof Osc re2) {
                    out.put(k, new Osc(0.5 * (lo2.amp() + re2.amp()), re2.period()));
                } else {
                    out.put(k, re);
                }
                continue;
            }
            if (LAGGED.contains(k)) {
                // Lagged appendages stop halfway between LOAD and RELEASE instead. BIPED tailCurl
                // from 28 to 4 gives 16 at DRIVE, and the channel only reaches 4 at SETTLE.
                out.put(k, 0.5 * ((double) lo + (double) re)); // the lag converges, never leads
            } else {
                double lov = (double) lo;
                double rev = (double) re;
                // Scalar channels go past RELEASE by 12% of the LOAD→RELEASE travel. BIPED lean
                // from −4 to 16 overshoots to 16 + 20 × 0.12 = 18.4. A channel missing from either
                // pose counts as 0.
                out.put(k, rev + (rev - lov) * OVERSHOOT);
            }
        }
        return out;
    }

    // --- easing: sine in-out and quadratic out ---
    public static double easeSine(double u) {
        // Sine in-out maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return 0.5 - 0.5 * Math.cos(Math.PI * u);
    }

    public static double easeOut(double u) {
        // Quadratic ease-out reaches 0.75 at u = 0.5 and has zero slope only at u = 1.
        return 1.0 - (1.0 - u) * (1.0 - u);
    }

    /**
     * Sample the pose at tick τ by interpolating between the surrounding keys.
     * At or before 0 and at or after the last key the pose is empty. Scalars
     * blend by the eased progress; arms become an {@link ArmBlend}; sway specs
     * blend their amplitudes and take the destination's period (default 40).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> sample(List<Key> keys, double tau) {
        // Outside the open range (0, last tick) the pose is empty, and so is the pose exactly at
        // the first and last ticks.
        if (tau <= 0 || tau >= keys.get(keys.size() - 1).tick()) {
            return Map.of();
        }
        for (int i = 1; i < keys.size(); i++) {
            Key b = keys.get(i);
            if (tau <= b.tick()) {
                Key a = keys.get(i - 1);
                double u = (tau - a.tick()) / (double) (b.tick() - a.tick());
                // The clamp keeps rounding at segment edges from pushing the ease outside 0..1.
                u = Math.min(1, Math.max(0, u));
                // The destination key's ease shapes the whole segment leading into it. Only the
                // segment ending at LOAD uses the quadratic ease-out, so it arrives with zero
                // velocity.
                double e = b.ease() == Ease.OUT ? easeOut(u) : easeSine(u);
                Map<String, Object> pa = a.pose();
                Map<String, Object> pb = b.pose();
                Set<String> names = new HashSet<>(pa.keySet());
                names.addAll(pb.keySet());
                Map<String, Object> out = new HashMap<>();
                for (String k : names) {
                    Object va = pa.get(k);
                    Object vb = pb.get(k);
                    if (k.equals("arms")) {
                        Arm a0 = va instanceof Arm ar ? ar : null;
                        Arm b0 = vb instanceof Arm ar ? ar : null;
                        // A side with no arms spec contributes a null target with weight 0. This
                        // lets a blend fade arms in from the empty rest pose or out to it.
                        out.put(k, new ArmBlend(a0 == null ? null : a0.target(), a0 == null ? 0 : a0.k(),
                                b0 == null ? null : b0.target(), b0 == null ? 0 : b0.k(), e));
                    } else if (k.equals("tailLash") || k.equals("wingBeat")) {
                        Osc oa = va instanceof Osc os ? os : null;
                        Osc ob = vb instanceof Osc os ? os : null;
                        double amp = (oa != null ? oa.amp() : 0) + ((ob != null ? ob.amp() : 0) - (oa != null ? oa.amp() : 0)) * e;
                        // The sway period jumps to the destination's period at once and is not
                        // interpolated. Only the amplitude blends. Period 40 applies only when
                        // neither side has a sway.
                        double period = ob != null ? ob.period() : (oa != null ? oa.period() : 40);
                        out.put(k, new Osc(amp, period));
                    } else {
                        // A channel missing on one side blends to or from 0. This is how every
                        // channel, including cup and cupScale, returns to neutral at the empty
                        // start and end keys.
                        double x = va instanceof Double d ? d : 0;
                        double y = vb instanceof Double d ? d : 0;
                        out.put(k, x + (y - x) * e);
                    }
                }
                return out;
            }
        }
        return Map.of();
    }

    /**
     * Spin angle in degrees at tick τ: accelerates over the first 10 ticks, turns
     * at constant speed, then decelerates over the last 15 ticks to land on
     * exactly one full turn (360) at {@link #T_END}.
     */
    public static double spinAt(double tau) {
        // SPIN_SPEED satisfies 360 = speed × (T_END − 10/2 − 15/2) = speed × 177.5, which gives
        // 2.02817 deg/tick. Changing either ramp length or T_END without recomputing it makes the
        // spin miss 360 at the end.
        final double SPIN_UP_TICKS = 10;
        final double SPIN_DOWN_TICKS = 15;
        final double SPEED = SPIN_SPEED;              // deg/tick at peak
        final double RAMP_OUT_START = T_END - SPIN_DOWN_TICKS;
        if (tau <= 0) {
            return 0;
        }
        if (tau < SPIN_UP_TICKS) {
            // The speed rises linearly from 0, so the angle at the end of the ramp is 0.5 × 2.028
            // × 10 ≈ 10.14 degrees.
            return 0.5 * SPEED / SPIN_UP_TICKS * tau * tau;
        } else if (tau < RAMP_OUT_START) {
            // The middle section covers 165 ticks, from 10 to 175, at full speed, which is about
            // 334.65 degrees. The last 15 ticks add about 15.21 degrees, giving 360.
            return 0.5 * SPEED * SPIN_UP_TICKS + SPEED * (tau - SPIN_UP_TICKS);
        } else if (tau < T_END) {
            double u = T_END - tau;
            // This is the ramp-up mirrored around T_END. The angle is continuous at 175 and the
            // speed reaches 0 exactly at T_END.
            return 360.0 - 0.5 * SPEED / SPIN_DOWN_TICKS * u * u;
        }
        return 360.0;
    }

    /**
     * The move's clock rate at tick τ: eases from 1 down to 0.35 over the first
     * 20 ticks, holds at 0.35, then eases back to 1 from {@link #T_HOLD} to
     * {@link #T_END}. Outside the move it is 1.
     */
    public static double gaClock(double tau) {
        if (tau <= 0 || tau >= T_END) {
            return 1.0;
        }
        // The literals 20, 160 and 30 equal T_HUSH, T_HOLD and T_END − T_HOLD, but they are not
        // tied to those constants. Changing the phase timings does not move the clock curve. The
        // curve is continuous: 0.35 at 20 and 1 at 190.
        if (tau < 20) {
            return 1 - 0.65 * easeSine(tau / 20.0);                     // 1 → 0.35 settle
        }
        if (tau < 160) {
            return 0.35;                                               // held controlled
        }
        return 0.35 + 0.65 * easeSine((tau - 160) / 30.0);         // → rest
    }

    /**
     * Elevation change from {@code cur} to {@code target} in degrees. For targets
     * up to 150 the delta is wrapped into (−180, 180]; above that it is wrapped
     * into [−90, 270].
     */
    public static double elevationDelta(double cur, double target) {
        double d = target - cur;
        // The wrap depends on the target, not on the delta. With cur 10 and target 200, d = 190
        // stays positive here, while the same delta for a target of 150 or less would become −170.
        // With cur 350 and target 10, d = −340 wraps to 20.
        if (target <= 150) {
            while (d > 180) d -= 360;
            while (d <= -180) d += 360;
        } else {
            while (d < -90) d += 360;
            while (d > 270) d -= 360;
        }
        return d;
    }
}
