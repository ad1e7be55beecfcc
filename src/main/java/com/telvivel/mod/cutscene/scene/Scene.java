package com.telvivel.mod.cutscene.scene;

import java.util.List;
import java.util.Map;

/**
 * The immutable model of a cut scene: the block model, the plants, the cast, the lights and
 * props, the atmosphere, wind, the finishing pass, the camera, the fade, the subtitles and the
 * music. Keyframed values are {@link SceneChannel}s sampled by scene time in seconds.
 */
public record Scene(
        String id, int line, boolean world, String anchor, double duration,
        SceneBlocks blocks, List<Plant> plants, List<Actor> actors, List<Pokemon> pokemon,
        List<Torch> torches, List<Light> lights, List<Debris> debris,
        Rig rig, Sky sky, Fog fog, List<Haze> haze, Post post, Wind wind, Camera camera,
        Fade fade, List<Subtitle> subs, Music music) {

    public static final int FORMAT = 1;

    /** Skin model ("wide" or "slim") per known skin selector. */
    public static final Map<String, String> SKINS = Map.of(
            "steve", "wide", "alex", "wide", "young_wick", "wide", "kaela", "slim",
            "bram", "wide", "mira", "slim", "lantern_girl", "slim", "neighbor", "wide",
            "wanderer", "slim", "town_trainer", "wide");

    /** The subtitle line on screen at time t, or null. */
    public Subtitle subtitleAt(double t) {
        // Subtitles are scanned in list order and the first whose half-open window holds t wins,
        // so overlapping lines show the earlier entry.
        for (Subtitle s : subs) {
            if (t >= s.t0() && t < s.t1()) return s;
        }
        // Null means no line is on screen, including an empty list or t between windows.
        return null;
    }

    // ── geometry & dressing ──────────────────────────────────────────────

    /** A plant block at a block position with a horizontal offset. */
    public record Plant(int x, int y, int z, String block, double ox, double oz) {
    }

    // ── cast ─────────────────────────────────────────────────────────────

    /**
     * A posed figure: keyframed position, rotation and scale, a per-part channel table and an
     * optional walk cycle, shown between showFrom and showTo (inclusive).
     */
    public record Actor(String id, String type, String skin,
                        SceneChannel pos, SceneChannel rot, SceneChannel scale,
                        Map<String, SceneChannel> parts, Walk walk,
                        double showFrom, double showTo) {

        /**
         * Both ends are inclusive, so an actor whose showFrom equals showTo is visible at exactly
         * that instant.
         */
        public boolean visible(double t) {
            return t >= showFrom && t <= showTo;
        }
    }

    /** The walk cycle: a linear phase plus a keyframed swing amount. */
    public record Walk(double phase, double rate, SceneChannel amount) {

        /** The walk position at time t. */
        public double position(double t) {
            // Phase grows without bound; with phase 0.25 and rate 2 the position at t=3 is 6.25,
            // and any wrapping is up to the caller.
            return phase + rate * t;
        }
    }

    /** One entry in a pokemon's anim track: the animation name that starts at time t. */
    public record Anim(double t, String name) {}

    /**
     * A posed pokemon with keyframed position, rotation and scale and a forward-filled anim
     * track. The species "$partner" stands for the player's partner.
     */
    public record Pokemon(String id, String species, String form, String palette,
                          SceneChannel pos, SceneChannel rot, SceneChannel scale,
                          List<Anim> anims, double animRate,
                          double showFrom, double showTo) {

        /**
         * Compared by equals on the constant, so a null species is simply not the partner.
         */
        public boolean partner() {
            return "$partner".equals(species);
        }

        public boolean visible(double t) {
            return t >= showFrom && t <= showTo;
        }

        /** The last anim entry starting at or before time t; the first entry before any of them. */
        public Anim animAt(double t) {
            // Seeding with the first entry means a time before every start still returns it; an
            // empty anims list throws here.
            Anim cur = anims.get(0);
            for (Anim a : anims) {
                // Entries must be sorted by t: the loop keeps the last match in list order, not
                // the latest start time.
                if (a.t() <= t) cur = a;
            }
            return cur;
        }
    }

    // ── lighting & props ─────────────────────────────────────────────────

    /** A torch light at a block position. */
    public record Torch(int[] at, int color, SceneChannel intensity, double distance, double decay) {
    }

    /** A dynamic point light (color as 0xRRGGBB). */
    public record Light(SceneChannel pos, int color, SceneChannel intensity,
                        double distance, double decay, boolean shadow) {
    }

    /**
     * Looping debris emitted around {@code at}. The items table carries eight values per piece:
     * size, angle, outward speed, upward speed, phase, then the three spin rates.
     */
    public record Debris(double[] at, String texture, int tint, double rate, double life,
                         double gravity, double r0, double y0, double cull, double[] items) {

        /**
         * Integer division drops any trailing values that do not make a full eight-value piece.
         */
        public int pieces() {
            return items.length / 8;
        }

        public double size(int i) {
            return items[i * 8];
        }

        /**
         * Place piece {@code i} at time {@code t} into {@code out}: position (3) followed by the
         * X/Y/Z spin angles. Returns whether the piece is above the cull height.
         */
        public boolean place(int i, double t, double[] out) {
            int o = i * 8;
            // u is the piece's normalised age in [0,1) for non-negative inputs; the phase staggers
            // pieces so they do not all respawn together. A negative t*rate+phase gives a negative
            // remainder in Java.
            double u = (t * rate + items[o + 4]) % 1.0;
            // Age in seconds: with life 2 and u 0.25, tau is 0.5.
            double tau = u * life;
            // Spread is linear in u from r0, so a piece reaches r0 plus its outward speed at the
            // end of its life.
            double dist = r0 + items[o + 2] * u;
            // Ballistic height: upward speed 3, gravity 4, tau 0.5 gives y0 + 1.5 - 1.0 = 0.5
            // above the anchor. Gravity here already includes any one-half factor.
            double y = at[1] + y0 + items[o + 3] * tau - gravity * tau * tau;
            out[0] = at[0] + Math.cos(items[o + 1]) * dist;
            out[1] = y;
            out[2] = at[2] + Math.sin(items[o + 1]) * dist;
            // Spin angles grow linearly with age and restart with each loop.
            out[3] = items[o + 5] * tau;
            out[4] = items[o + 6] * tau;
            out[5] = items[o + 7] * tau;
            // Height is tested against at[1]+cull, so callers can hide pieces that have fallen
            // below that level.
            return y > at[1] + cull;
        }
    }

    /** The light rig: sun, hemisphere and fill. */
    public record Rig(Sun sun, Hemi hemi, Fill fill) {
    }

    /** The sun: direction, color and strength, plus its target point and shadow-box size. */
    public record Sun(double[] dir, int color, double intensity, double[] target, double box) {
    }

    public record Hemi(int sky, int ground, double intensity) {
    }

    public record Fill(int color, double intensity, double[] dir) {
    }

    /** Sky gradient colors, sun and moon discs, stars and clouds. */
    public record Sky(int top, int mid, int horizon, int below, int sunColor, double glow, int time,
                      Body sun, Body moon, Stars stars, Clouds clouds) {
    }

    public record Body(double[] dir, double size, double[] color, int phase) {
    }

    public record Stars(int count, double minHeight, int seed) {
    }

    public record Clouds(double y, int[] from, int[] size, double[] origin, int color,
                         double opacity, double[] drift) {
    }

    public record Fog(int color, double density) {
    }

    /**
     * A height fog layer: constant {@code density} up to {@code y}, decaying exponentially
     * over {@code falloff} above it.
     */
    public record Haze(double y, double falloff, double density, int color) {

        /** The opacity this layer contributes along a ray from camY to pY of length dist. */
        public double amount(double camY, double pY, double dist) {
            double dy = pY - camY;
            // Near-level rays divide by almost nothing, so the 0.001 cut-off falls back to density
            // at the camera height times the distance.
            double od = Math.abs(dy) > 0.001
                    ? dist * (summedTo(pY) - summedTo(camY)) / dy
                    : dist * densityAt(camY);
            // Beer–Lambert opacity: optical depth 1 gives about 0.63, and 0 gives 0.
            return 1.0 - Math.exp(-od);
        }

        private double summedTo(double h) {
            // Integral of density from 0 to h: linear below y, then the exponential tail whose
            // total never exceeds density*falloff. Falloff must be non-zero above y.
            return h <= y ? density * h
                    : density * y + density * falloff * (1.0 - Math.exp(-(h - y) / falloff));
        }

        private double densityAt(double h) {
            // Continuous at h = y, where both branches give density.
            return h <= y ? density : density * Math.exp(-(h - y) / falloff);
        }
    }

    /** The finishing pass settings. */
    public record Post(double exposure, Bloom bloom, GodRays godRays, Dof dof, Grade grade) {
    }

    public record Bloom(double strength, double radius, double threshold) {
    }

    public record GodRays(double exposure, double decay, double density, double weight,
                          double[] tint) {
    }

    /** Depth of field with a keyframed focus distance. */
    public record Dof(SceneChannel focus, double aperture, double maxblur) {
    }

    /** Color grade. */
    public record Grade(double contrast, double saturation, double vignette, double grain,
                        double ca, double[] shadowTint, double[] highTint, double lift) {

        public static final Grade DEFAULT = new Grade(1.08, 1.08, 0.42, 0.035, 0.0025,
                new double[]{0.0, -0.01, 0.035}, new double[]{0.03, 0.012, -0.02}, 0.0);
    }

    /** Wind: a keyframed strength plus a speed. */
    public record Wind(SceneChannel strength, double speed) {
        /**
         * Strength 1 at all times with speed 1, used where a scene gives no wind.
         */
        public static final Wind DEFAULT = new Wind(SceneChannel.constant(1.0), 1.0);
    }

    /** The camera: eye and target positions, field of view and roll. */
    public record Camera(SceneChannel pos, SceneChannel at, SceneChannel fov, SceneChannel roll) {
    }

    /** A full-frame overlay of {@code color} with a keyframed alpha. */
    public record Fade(int color, SceneChannel alpha) {
    }

    /** A subtitle line shown on [t0, t1). */
    public record Subtitle(double t0, double t1, String text) {
    }

    public record Music(String sound, double offset, double volume) {
    }
}
