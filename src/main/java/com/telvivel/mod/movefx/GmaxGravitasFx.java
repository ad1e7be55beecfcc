/*
 * Drives a scripted gravity attack on a tick clock. onTick fires sounds, particles, screen trauma
 * and the target's lift, slam and press at fixed ticks, and spawns, moves and retires debris and
 * weights. renderCore and renderDark redraw the whole scene each frame from the fractional time t.
 * Both sides read the geometry baked in the constructor and the seeded slab and streamer layouts,
 * and the phase envelopes (planetRadius, pull, crush, slabLift, crater, heavyGlow) turn t into
 * 0..1 ramps so drawing stays in step with the tick logic without extra counters. slamFlash, point
 * and the debris and weight lists are written by ticks and read by the draws, and onMissed may
 * replace wellAt, which every later spawn and draw is placed around.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Gmax 'Gravitas': a dark planet forms high above the target while the
// ground beneath it is pulled upward. Slabs of turf and debris rise toward
// the planet, the target is lifted, then the planet collapses to a bright
// point and the target is slammed down into a crater. Afterwards weights
// keep falling onto the crater while the target is pressed down.
final class GmaxGravitasFx extends AbstractMoveFx {
    // Palette.
    private static final int VOID        = 0xFF05030E;  // planet core / crater floor
    private static final int INDIGO      = 0xFF1C1242;  // planet shadow / far void
    private static final int BLUE_RIM    = 0xFF5C9BFF;  // shading band / structure rings
    private static final int VIOLET      = 0xFF7A3CFF;  // close rings / streaks / cracks
    private static final int PALE        = 0xFFC9D7FF;  // lit face / glints / collapsed point
    private static final int SLAB        = 0xFF443A54;  // turf slabs lit
    private static final int SLAB_DARK   = 0xFF191325;  // turf slabs shadowed
    private static final int DUST        = 0xFF2A2436;  // collapse dust

    // Action keys.
    private static final int ACTION_LIFT_START = 16;
    /**
     * Tick at which the planet starts collapsing: crush() ramps from here, pull() begins fading
     * and the per-tick pull effects stop.
     */
    private static final int ACTION_LIFT_END = 36;
    /**
     * Tick of the mid-collapse heartbeat cue, between the start of the collapse and the slam.
     */
    private static final int ACTION_HOLD_END = 38;
    /**
     * The slam tick: the target is slammed, debris turns to falling, the crater opens, slabs begin
     * dropping and the collapsed point starts to decay.
     */
    private static final int ACTION_SMASH_END = 42;

    // Planet formation (ticks 1-14).
    private static final int   PLANET_START = 1;
    /**
     * planetRadius() reaches full size here; with PLANET_START the form ramp spans 11 ticks.
     */
    private static final int   PLANET_FORM = 12;
    private static final int   PLANET_END = 14;

    // The pull: crack lines converge on the point beneath the target.
    private static final int   PULL_START = 14;
    private static final int   LIFT_TICK = 16;
    /**
     * Each slab takes this many ticks to rise fully once its own delay has passed; delays add up
     * to about 0.55 of this span.
     */
    private static final int   SLAB_SPAN = 16;  // ticks, per-slab stagger span
    private static final int   PULL_END = 36;
    private static final int   CRUSH_START = 36;
    private static final int   SLAM_TICK = 42;
    /**
     * Passed to liftTarget at LIFT_TICK and reused by renderShadow as the span over which the
     * shadow shrinks.
     */
    private static final int   LIFT_TICKS = 26;
    /**
     * Ticks a slab needs to drop from its raised height back to flat after the slam.
     */
    private static final int   FALL_TICKS = 5;
    /**
     * Largest extra delay before a slab drops, scaled by its distance from the well, so the outer
     * slabs fall last.
     */
    private static final int   FALL_STAGGER = 4;
    private static final int   COLLAPSE_END = 46;

    // Heavy phase: weights keep dropping onto the crater.
    private static final int   HEAVY_START = 46;
    /**
     * A weight is spawned every 4 ticks counted from HEAVY_START, and only before heavyFadeAt.
     */
    private static final int   WEIGHT_EVERY = 4;
    /**
     * Ticks a weight spends falling before it lands; the landing sound and motes fire on the first
     * tick at or past this.
     */
    private static final int   WEIGHT_DROP = 10;
    /**
     * Ticks a landed weight stays in the list; it is removed once its age exceeds WEIGHT_DROP +
     * WEIGHT_FLAT, so with one spawn every 4 ticks at most six exist at once.
     */
    private static final int   WEIGHT_FLAT = 10;
    private static final int   MAX_WEIGHTS = 12;
    private static final int   HEAVY_END = 86;

    /**
     * Counts for the seeded layouts and the per-frame geometry; MAX_DEBRIS caps the live debris
     * list during the pull.
     */
    private static final int   SLABS = 40;
    private static final int   MAX_DEBRIS = 28;
    private static final int   RING_COUNT = 3;
    private static final int   RING_SIDES = 22;
    private static final int   WELL_LINES = 8;
    private static final int   WELL_POINTS = 8;
    private static final int   STREAMERS = 12;
    private static final int   STREAM_POINTS = 5;
    private static final int   PLANET_RINGS = 6;
    private static final int   PLANET_SIDES = 20;

    /**
     * Subtracted from a falling debris piece's vertical velocity each tick; rising debris is
     * steered toward the planet instead.
     */
    private static final float DEBRIS_GRAVITY = 0.045f;  // per tick²
    private static final int   CRATER_PLATES = 16;

    /**
     * Crater radii are multiples of bodyW, so a body one block wide gives a plate ring from 0.8 to
     * 2.4 blocks.
     */
    private static final double CRATER_IN = 0.8;   // × body width
    private static final double CRATER_OUT = 2.4;
    private static final double CRATER_DEPTH = 0.35; // rim height at full crater

    /**
     * Layout of one upthrown turf slab, filled once by buildSlabs and only read afterwards; its
     * lift is recomputed from t on every frame.
     */
    private static final class Slab {
        Vec3 at;          // position relative to the well center
        Vec3 inward;      // unit horizontal from the slab toward the well center
        float hx, hz;     // top half-extents
        float rise;       // blocks upthrown when fully raised (1-4.4)
        float delay;      // ticks after the pull to begin rising
        float fallDelay;  // ticks after the slam before dropping back
        double yaw;
        double tilt;      // leading-edge uplift × half-extent when raised
        int shade;        // top colour
    }

    /**
     * One flying chunk; prev holds the position from before the latest tick so renderDebris can
     * interpolate, and spin is a fixed unit direction that sets the shard's orientation.
     */
    private static final class Debris {
        Vec3 pos, prev, vel, spin;
        float size;
        boolean falling;
    }

    /**
     * A falling weight placed around the well; born is the tick it was spawned and landed flips
     * once, when its drop time has passed.
     */
    private static final class Weight {
        Vec3 at;
        int born;
        float radius;
        boolean landed;
    }

    /**
     * A dark streamer column; phase offsets both its rise cycle and its wobble so the twelve
     * columns do not move in sync.
     */
    private static final class Streamer {
        Vec3 at;        // footprint around the well (relative to the well center)
        double phase;
        float width;
    }

    private final List<Slab> slabs = new ArrayList<>();
    private final List<Debris> debris = new ArrayList<>();
    private final List<Weight> weights = new ArrayList<>();
    private final List<Streamer> streamers = new ArrayList<>();
    /**
     * One tilt axis and signed angular speed per orbit ring, shared by the full planet's rings and
     * by the collapsed point's shrinking rings.
     */
    private final Vec3[] ringAxis = new Vec3[RING_COUNT];
    private final double[] ringSpeed = new double[RING_COUNT];

    // Geometry baked at cast. wellAt is the crater center.
    private final double groundY;
    private final double bodyW, bodyH, reach, planetHeight;
    private final float planetR;
    /**
     * Not final because onMissed replaces it; every spawn, sound and draw placed around the well
     * reads the current value.
     */
    private Vec3 wellAt;
    /**
     * Both crater() and heavyGlow() fade to zero over the 12 ticks after this tick.
     */
    private final int heavyFadeAt;      // tick at which the heavy phase starts fading out

    /**
     * Set to 1 at the slam and multiplied by 0.87 each tick, so it falls to about 0.5 after five
     * ticks and renderSlam stops drawing after about 26.
     */
    private float slamFlash;            // 1 at the smash, decays per tick
    /**
     * Follows crush() during the collapse, is set to 1 at the slam, then decays by 0.78 per tick;
     * renderPlanetLight draws the bright point while it is above 0.03.
     */
    private float point;                // glow of the collapsed planet
    /**
     * Guards the slam block so its one-shot effects and the debris inversion run a single time.
     */
    private boolean slammed;

    /**
     * Bakes all cast-time geometry from the target box and the source position, then builds the
     * seeded layouts, which need reach to be set first.
     */
    GmaxGravitasFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The bottom of the target box is taken as ground level for every ground-hugging draw and
        // for debris landing.
        groundY = targetBox.minY;
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // Height is zeroed so reach depends only on horizontal distance.
        Vec3 dir = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // Adds 7 blocks past the target with a floor of 12; a target 10 blocks away gives 17 and
        // one 3 blocks away gives 12.
        reach = Math.max(12.0, dir.length() + 7.0);
        // A body 2 blocks tall gives 4.8, so the 14-block floor sets the planet's height above the
        // well for most targets.
        planetHeight = Math.max(14.0, bodyH * 2.4);
        // A one-block-wide body gives 0.95, so the radius stays at its 3.2 floor until bodyW
        // passes about 3.4.
        planetR = (float) Math.max(3.2, bodyW * 0.95);
        wellAt = ground();
        // With a 100-tick duration the fade starts at 88; for anything under 70 ticks it starts at
        // 58.
        this.heavyFadeAt = Math.max(58, duration - 12);
        buildRings();
        buildSlabs();
        buildStreamers();
    }

    /**
     * Three fixed, mostly upright tilt axes give each orbit ring a different plane around the
     * planet.
     */
    private void buildRings() {
        Vec3[] tilts = {
                new Vec3(0.34, 1.0, 0.12), new Vec3(-0.46, 1.0, 0.3), new Vec3(0.16, 1.0, -0.52)
        };
        for (int i = 0; i < RING_COUNT; i++) {
            ringAxis[i] = tilts[i].normalize();
            // Speeds grow with the index and alternate in sign: 0.03, -0.047 and 0.064 radians per
            // tick.
            ringSpeed[i] = (0.03 + 0.017 * i) * (i % 2 == 0 ? 1 : -1);
        }
    }

    /**
     * A fixed seed gives the same slab layout on every cast, scaled only by reach.
     */
    private void buildSlabs() {
        Random random = new Random(2287);
        for (int i = 0; i < SLABS; i++) {
            Slab slab = new Slab();
            double r = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform draw spreads slabs evenly over the disc's area
            // instead of bunching them at the center; distances run from 1.2 to reach + 1.2.
            double dist = 1.2 + Math.sqrt(random.nextDouble()) * reach;
            slab.at = new Vec3(Math.cos(r) * dist, 0, Math.sin(r) * dist);
            // Negating the radial direction points the slab back toward the well center, which
            // later drives both its slide and its tilt.
            slab.inward = new Vec3(-Math.cos(r), 0, -Math.sin(r));
            slab.hx = (float) (0.8 + random.nextDouble() * 1.5);
            slab.hz = (float) (0.8 + random.nextDouble() * 1.5);
            slab.rise = (float) (1.0 + random.nextDouble() * 3.4);
            // Outer slabs start later: a slab halfway out waits 0.5 × 16 × 0.55 = 4.4 ticks after
            // the pull begins.
            slab.delay = (float) (dist / reach) * SLAB_SPAN * 0.55f;
            slab.fallDelay = (float) (dist / reach) * FALL_STAGGER;
            slab.yaw = random.nextDouble() * Math.PI * 2.0;
            slab.tilt = 0.35 + random.nextDouble() * 0.55;
            // Shade is blended between the dark and lit slab colours, avoiding both extremes.
            float v = 0.3f + random.nextFloat() * 0.6f;
            slab.shade = FxGeometry.lerpColor(SLAB_DARK, SLAB, v);
            slabs.add(slab);
        }
    }

    /**
     * Another fixed seed, kept apart from the slabs' seed, so the streamer layout does not depend
     * on how many values the slab layout drew.
     */
    private void buildStreamers() {
        Random random = new Random(9041);
        for (int i = 0; i < STREAMERS; i++) {
            Streamer streamer = new Streamer();
            double r = random.nextDouble() * Math.PI * 2.0;
            double dist = 2.0 + Math.sqrt(random.nextDouble()) * reach * 0.9;
            streamer.at = new Vec3(Math.cos(r) * dist, 0, Math.sin(r) * dist);
            streamer.phase = random.nextDouble() * 6.0;
            streamer.width = (float) (0.22 + random.nextDouble() * 0.3);
            streamers.add(streamer);
        }
    }

    @Override
    protected void onMissed() {
        // The crater goes in flat under the ground point.
        Vec3 g = ground();
        // The crater moves to the ground point, using groundY as its height.
        wellAt = new Vec3(g.x, groundY, g.z);
    }

    // ---- phase helpers -------------------------------------------------

    private Vec3 planetAt() { return wellAt.add(0, planetHeight, 0); }

    /**
     * Runs from 0 at tick 36 to 1 at tick 42; at t = 39 it gives (39 - 36) / 6 = 0.5.
     */
    private float crush(float t) {  // ticks 36-42: the planet collapses
        if (t < ACTION_LIFT_END) return 0;
        return Math.min(1f, (t - ACTION_LIFT_END) / 6f);
    }

    private float planetRadius(float t) {
        if (t < PLANET_START) return 0;
        // The float numerator makes this a float division; at t = 6.5 form = 5.5 / 11 = 0.5.
        float form = Math.min(1f, (t - PLANET_START) / (PLANET_FORM - PLANET_START));
        // Crush shrinks the grown radius, so the sphere reaches zero exactly at the slam.
        return planetR * form * (1f - crush(t));  // gone by the crush
    }

    private float pull(float t) {  // funnel strength at the well
        if (t < PULL_START) return 0;
        // Ramps up over 8 ticks: 0.5 at t = 18 and full from t = 22.
        if (t < PULL_END) return Math.min(1f, (t - PULL_START) / 8f);
        // After tick 36 it fades over 4 ticks, 0.5 at t = 38 and 0 from t = 40.
        return Math.max(0f, 1f - (t - ACTION_LIFT_END) / 4f);
    }

    private float slabLift(Slab slab, float t) {  // 0 flat → 1 raised, then drops back after the slam
        // The rise starts at tick 14 plus the slab's delay; with delay 4.4 the lift is 0.5 at t =
        // 26.4.
        float lift = Math.min(1f, Math.max(0f,
                (t - PULL_START - slab.delay) / (float) SLAB_SPAN));
        float fall = t - ACTION_SMASH_END - slab.fallDelay;
        if (fall <= 0f) return lift;
        // After the slam and the slab's own fall delay the lift drops linearly over FALL_TICKS;
        // with fallDelay 2, t = 45 gives fall = 1 and keeps 0.8 of the lift.
        return lift * Math.max(0f, 1f - fall / (float) FALL_TICKS);
    }

    private float crater(float t) {  // the crater opens at the slam, then fades
        if (t < ACTION_SMASH_END) return 0;
        float in = Math.min(1f, (t - ACTION_SMASH_END) / 4f);
        // Opens over 4 ticks after the slam and fades over 12 ticks from heavyFadeAt; t = 44 gives
        // in = 0.5.
        float out = t < heavyFadeAt ? 1f : Math.max(0f, 1f - (t - heavyFadeAt) / 12f);
        return in * out;
    }

    private float heavyGlow(float t) {  // strength of the heavy-phase rings
        if (t < HEAVY_START) return 0;
        // Same shape as crater() but eases in over 6 ticks from the start of the heavy phase.
        float in = Math.min(1f, (t - HEAVY_START) / 6f);
        float out = t < heavyFadeAt ? 1f : Math.max(0f, 1f - (t - heavyFadeAt) / 12f);
        return in * out;
    }

    // ---- tick ----------------------------------------------------------

    @Override
    protected void onTick() {
        // Both decays run before the phase steps, so the values the slam sets on tick 42 hold for
        // that tick and start shrinking on the next.
        slamFlash *= 0.87f;
        // point only decays after the slam; during the collapse it is overwritten from crush()
        // below.
        point *= age > ACTION_SMASH_END ? 0.78f : 1f;

        // Formation: motes converge on the forming planet.
        if (age == PLANET_START) {
            // Issued once on the first tick with the slam tick as its argument.
            channelSelf(ACTION_SMASH_END);
            Vec3 at = planetAt();
            sound(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.4f);
            sound(at, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.4f);
            sound(at, SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.5f);
            traumaNear(0.12f, 34.0);
        }
        if (age > PLANET_START && age <= PLANET_END) {
            if (age % 3 == 0) {
                sound(planetAt(), SoundEvents.BEACON_AMBIENT, 0.5f, 0.45f);
            }
            for (int i = 0; i < 4; i++) {
                // The spawn shell shrinks as the planet forms: about 2.03 × planetR on tick 2 and
                // exactly planetR on tick 14, with each mote drifting inward at 0.22 per tick.
                Vec3 out = jitter(1.0).normalize()
                        .scale(planetR * (2.2 - 1.2 * age / PLANET_END));
                mote(planetAt().add(out), out.normalize().scale(-0.22), 10, 0.08f,
                        rnd.nextBoolean() ? BLUE_RIM : VIOLET, PALE, 0f, 0.94f);
            }
        }

        // Pull: the ground cracks, the target is lifted and debris is drawn
        // up the funnel toward the planet.
        if (age == PULL_START) {
            sound(wellAt, SoundEvents.DEEPSLATE_BREAK, 1f, 0.35f);
            sound(wellAt, SoundEvents.CONDUIT_ATTACK_TARGET, 0.9f, 0.5f);
            sound(wellAt, SoundEvents.GRAVEL_BREAK, 0.9f, 0.35f);
            traumaNear(0.28f, 36.0);
        }
        if (age == LIFT_TICK) {
            // The lift lasts LIFT_TICKS, from tick 16 to tick 42, which matches the slam tick.
            liftTarget(LIFT_TICKS);
            sound(targetCenter, SoundEvents.EVOKER_PREPARE_ATTACK, 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.ELYTRA_FLYING, 0.6f, 0.5f);
        }
        // Per-tick pull effects run through ticks 14 to 35; tick 36 belongs to the collapse cue
        // below.
        if (age >= PULL_START && age < ACTION_LIFT_END) {
            traumaNear(0.012f, 32.0);
            if (age % 3 == 0) {
                sound(wellAt, SoundEvents.STONE_BREAK, 0.55f, 0.3f + rnd.nextFloat() * 0.12f);
            }
            if (age % 7 == 0) {
                sound(planetAt(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 0.55f);
            }
            // At most two pieces are added per tick until the cap of 28; pieces swallowed by the
            // planet free room for new ones.
            if (debris.size() < MAX_DEBRIS) {
                spawnDebris();
                if (debris.size() < MAX_DEBRIS) {
                    spawnDebris();
                }
            }
            // Dust and void boiling up the funnel walls.
            for (int i = 0; i < 2; i++) {
                double r = rnd.nextDouble() * Math.PI * 2.0;
                // Square root of a uniform draw again spreads the funnel motes evenly over the
                // well's area.
                double dist = Math.sqrt(rnd.nextDouble()) * reach;
                Vec3 at = wellAt.add(Math.cos(r) * dist, 0.15, Math.sin(r) * dist);
                mote(at, new Vec3(0, 0.18 + rnd.nextDouble() * 0.14, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(10), 0.06f, rnd.nextBoolean() ? BLUE_RIM : PALE, VIOLET,
                        -0.008f, 0.97f);
                if (i == 0) {
                    puff(at, new Vec3(0, 0.07, 0).add(jitter(0.02)), 24 + rnd.nextInt(10),
                            0.45f, 0.04f, DUST, 0.28f);
                }
            }
        }
        if (age == ACTION_LIFT_END) {
            Vec3 at = planetAt();
            sound(at, SoundEvents.BEACON_DEACTIVATE, 1f, 0.4f);
            sound(at, SoundEvents.WARDEN_SONIC_CHARGE, 1f, 0.6f);
            sound(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 1.4f);
            traumaNear(0.2f, 34.0);
        }

        // Collapse: the planet shrinks to a bright point, pulling motes in.
        if (age > ACTION_LIFT_END && age < ACTION_SMASH_END) {
            // point tracks crush so the bright core grows while planetRadius shrinks with the same
            // value.
            this.point = crush(age);
            for (int i = 0; i < 6; i++) {
                // The in-falling shell shrinks from about 2.4 × planetR toward 0.4 blocks as the
                // collapse completes.
                Vec3 out = jitter(1.0).normalize().scale(planetR * 2.4 * (1f - point) + 0.4);
                mote(planetAt().add(out), out.normalize().scale(-0.45), 6, 0.09f,
                        PALE, BLUE_RIM, 0f, 0.9f);
            }
        }
        if (age == ACTION_HOLD_END) {
            sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.35f);
            sound(planetAt(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 0.5f);
        }

        // The slam.
        if (age == ACTION_SMASH_END && !slammed) {
            slammed = true;
            slamFlash = 1f;
            this.point = 1f;
            slamTarget();
            strikeTarget(1.6f, React.CRUMPLE);
            crushSelf();
            traumaNear(0.9f, 46.0);
            sound(wellAt, SoundEvents.WARDEN_SONIC_BOOM, 1f, 0.6f);
            sound(wellAt, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.35f);
            sound(wellAt, SoundEvents.ANVIL_LAND, 1f, 0.35f);
            sound(wellAt, SoundEvents.DEEPSLATE_BREAK, 1f, 0.3f);
            // The field inverts: everything drawn up now falls.
            for (Debris d : debris) {
                d.falling = true;
                // Horizontal speed is cut to 30% and replaced with a downward speed of 0.25 to
                // 0.45, so everything lifted comes straight down; advanceDebris then applies
                // gravity.
                d.vel = new Vec3(d.vel.x * 0.3, -0.25 - rnd.nextDouble() * 0.2, d.vel.z * 0.3);
            }
            // Pressure burst + dust ring.
            for (int i = 0; i < 44; i++) {
                double r = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(r), 0, Math.sin(r));
                mote(wellAt.add(0, 0.3, 0),
                        out.scale(0.5 + rnd.nextDouble() * 0.6).add(0, 0.06, 0),
                        18 + rnd.nextInt(12), 0.09f,
                        rnd.nextBoolean() ? PALE : BLUE_RIM, VIOLET, 0.02f, 0.95f);
            }
            // 18 dust puffs start 0.8 blocks out and spread slowly outward.
            for (int i = 0; i < 18; i++) {
                double r = rnd.nextDouble() * Math.PI * 2.0;
                puff(wellAt.add(Math.cos(r) * 0.8, 0.1, Math.sin(r) * 0.8),
                        new Vec3(Math.cos(r) * 0.12, 0.04, Math.sin(r) * 0.12),
                        30 + rnd.nextInt(14), 0.55f, 0.07f, DUST, 0.4f);
            }
        }

        // Heavy phase: the target is pressed down while weights fall.
        if (age == COLLAPSE_END) {
            sound(wellAt, SoundEvents.GRAVEL_BREAK, 0.9f, 0.3f);
            sound(wellAt, SoundEvents.STONE_FALL, 0.8f, 0.35f);
            traumaNear(0.15f, 30.0);
        }
        if (age == HEAVY_START) {
            sound(wellAt, SoundEvents.BEACON_AMBIENT, 0.7f, 0.4f);
            sound(wellAt, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.4f);
        }
        if (age >= HEAVY_START && age < HEAVY_END) {
            // The target is pressed on every tick of the heavy window, ticks 46 to 85.
            pressTarget(0.45f);
            // Spawns land on ticks 46, 50, 54 and so on, while under the cap and before the fade
            // begins.
            if ((age - HEAVY_START) % WEIGHT_EVERY == 0
                    && weights.size() < MAX_WEIGHTS && age < heavyFadeAt) {
                spawnWeight();
            }
            // Dust drifting down over the crater.
            if (age % 3 == 0) {
                double r = rnd.nextDouble() * Math.PI * 2.0;
                double dist = Math.sqrt(rnd.nextDouble()) * reach;
                Vec3 at = wellAt.add(Math.cos(r) * dist, 3.0 + rnd.nextDouble() * 4.0, Math.sin(r) * dist);
                puff(at, new Vec3(0, -0.05 - rnd.nextDouble() * 0.03, 0).add(jitter(0.01)),
                        30 + rnd.nextInt(14), 0.5f, 0.02f, DUST, 0.26f);
            }
            // Sound on ticks that are multiples of 9, independent of the weight cadence.
            if (age % 9 == 0) {
                sound(wellAt, SoundEvents.BEACON_AMBIENT, 0.3f, 0.35f);
            }
        }
        // The landing check runs on every tick, not just in the heavy window, so a weight spawned
        // near the end still lands.
        for (Weight weight : weights) {
            if (weight.landed || age - weight.born < WEIGHT_DROP) continue;
            weight.landed = true;
            sound(weight.at, SoundEvents.ANVIL_LAND, 0.55f, 0.35f + rnd.nextFloat() * 0.1f);
            sound(weight.at, SoundEvents.STONE_BREAK, 0.4f, 0.3f);
            traumaNear(0.06f, 24.0);
            for (int i = 0; i < 6; i++) {
                double r = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(r), 0, Math.sin(r));
                mote(weight.at.add(out.scale(weight.radius)).add(0, 0.1, 0),
                        out.scale(0.08).add(0, 0.03, 0), 14 + rnd.nextInt(8), 0.05f,
                        BLUE_RIM, VIOLET, 0.004f, 0.95f);
            }
        }
        // Removal runs after the landing loop, so a weight has landed before it can be removed.
        weights.removeIf(w -> age - w.born > WEIGHT_DROP + WEIGHT_FLAT);
        // Debris moves last, so on the slam tick the pieces already fall under their new downward
        // velocity.
        advanceDebris();
    }

    private void spawnDebris() {
        Debris d = new Debris();
        double r = rnd.nextDouble() * Math.PI * 2.0;
        // Pieces start 1.5 blocks out or more, just above the ground, so none spawns inside the
        // target's footprint.
        double dist = 1.5 + Math.sqrt(rnd.nextDouble()) * reach;
        d.pos = wellAt.add(Math.cos(r) * dist, 0.15, Math.sin(r) * dist);
        // Setting prev equal to pos keeps a new piece from being interpolated from some other
        // position on its first frame.
        d.prev = d.pos;
        Vec3 up = planetAt().subtract(d.pos).normalize();
        // Launch speed of 0.16 to 0.3 along the line to the planet, with a small random jitter.
        d.vel = up.scale(0.16 + rnd.nextDouble() * 0.14).add(jitter(0.03));
        d.spin = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5,
                rnd.nextDouble() - 0.5).normalize();
        d.size = (float) (0.22 + rnd.nextDouble() * 0.45);
        debris.add(d);
    }

    private void advanceDebris() {
        Iterator<Debris> it = debris.iterator();
        while (it.hasNext()) {
            Debris d = it.next();
            // prev is saved before moving, so renderDebris can blend from the last tick's position
            // to this one.
            d.prev = d.pos;
            if (d.falling) {
                d.vel = d.vel.subtract(0, DEBRIS_GRAVITY, 0);
            } else {
                // Rising pieces gain 0.012 per tick toward the planet's center and lose 1% of
                // speed, curving in rather than overshooting; the length check avoids normalizing
                // a zero vector.
                Vec3 toward = planetAt().subtract(d.pos);
                if (toward.lengthSqr() > 1e-4) {
                    d.vel = d.vel.add(toward.normalize().scale(0.012)).scale(0.99);
                }
            }
            d.pos = d.pos.add(d.vel);
            // Falling pieces are removed, with a dust puff, once they reach 0.1 above ground
            // level.
            if (d.falling && d.pos.y <= groundY + 0.1) {
                puff(new Vec3(d.pos.x, groundY + 0.1, d.pos.z), new Vec3(0, 0.05, 0),
                        20 + rnd.nextInt(8), 0.4f, 0.05f, DUST, 0.3f);
                it.remove();
            } else if (!d.falling
                    && d.pos.distanceToSqr(planetAt()) < planetR * planetR) {
                it.remove();  // sucked into the sphere
            }
        }
    }

    private void spawnWeight() {
        Weight w = new Weight();
        double r = rnd.nextDouble() * Math.PI * 2.0;
        // Weights land within 0.85 of reach, spread evenly over the area.
        double dist = Math.sqrt(rnd.nextDouble()) * reach * 0.85;
        w.at = wellAt.add(Math.cos(r) * dist, 0, Math.sin(r) * dist);
        w.born = age;
        w.radius = (float) (1.4 + rnd.nextDouble() * 2.2);
        weights.add(w);
        // The spawn cue plays 10 blocks above the spot the weight will land on.
        sound(w.at.add(0, 10, 0), SoundEvents.BEACON_POWER_SELECT, 0.35f, 0.4f);
    }

    // ---- pass 1: surface -----------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Draw order within the surface pass is planet light, then the well, then the slam flash,
        // then the weights.
        renderPlanetLight(buffer, cam, camLeft, camUp, t);
        renderWell(buffer, cam, camLeft, camUp, t);
        renderSlam(buffer, cam, camLeft, camUp, t);
        renderWeights(buffer, cam, t);
    }

    private void renderPlanetLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                   Vector3f camUp, float t) {
        // Radius comes from t, so the rim and rings grow in formation and shrink to nothing during
        // the collapse.
        float r = planetRadius(t);
        Vec3 at = planetAt();
        // Equator band and camera-facing rim around the planet.
        if (r > 0.05f && !dying) {
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 1.02f,
                    -0.14f, 0.14f, 2, PLANET_SIDES, INDIGO, BLUE_RIM,
                    0.55f * fade, 0.55f * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 1.04f, r * 0.07f,
                    BLUE_RIM, 0.7f * fade, PLANET_SIDES * 2);
            // Three tilted orbits, each with a thin pale outer band.
            for (int i = 0; i < RING_COUNT; i++) {
                // Inner radii are 1.55, 1.97 and 2.39 × r; each ring is 0.36 × r wide, topped by a
                // 0.08 × r pale band.
                float rIn = r * (1.55f + 0.42f * i);
                tiltedAnnulus(buffer, cam, at, ringAxis[i], t * ringSpeed[i],
                        rIn, rIn + r * 0.36f, RING_SIDES,
                        i % 2 == 0 ? VIOLET : BLUE_RIM, INDIGO,
                        0.55f * fade, 0.12f * fade);
                // The pale outer band turns the opposite way at 60% of the ring's speed.
                tiltedAnnulus(buffer, cam, at, ringAxis[i], -t * ringSpeed[i] * 0.6,
                        rIn + r * 0.36f, rIn + r * 0.44f, RING_SIDES, PALE, PALE,
                        0.35f * fade, 0.1f * fade);
            }
        }
        // The point: the collapsed planet's glow, rings spinning inward.
        if (point > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                    0.25f + planetR * 0.3f * point, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                    3, 10, PALE, PALE, 0.95f * point * fade, 0.95f * point * fade);
            for (int i = 0; i < RING_COUNT; i++) {
                // As point goes to 1 the rings pull in from their full orbit toward 0.1 × planetR,
                // and their spin speeds up by a factor of 1 + 6 × point.
                float rIn = planetR * (1.55f + 0.42f * i) * (1f - point) + planetR * 0.1f;
                tiltedAnnulus(buffer, cam, at, ringAxis[i], t * ringSpeed[i] * (1.0 + point * 6.0),
                        rIn, rIn + planetR * 0.3f * (1f - point * 0.7f), RING_SIDES,
                        i % 2 == 0 ? VIOLET : BLUE_RIM, PALE,
                        0.75f * point * fade, 0.2f * point * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.28f, 0.09f, 6, BLUE_RIM, PALE, 0.28f * point * fade, t * 0.3f);
        }
    }

    // The gravity well drawn on the ground, with spiral streaks climbing to the planet.
    private void renderWell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // Nothing is drawn until pull passes 0.03, so the well appears from tick 14 and is gone by
        // tick 40.
        float p = pull(t);
        if (p <= 0.03f || dying) return;
        Vec3 planet = planetAt();
        // Streaks spiral IN and UP to the sphere.
        for (int line = 0; line < WELL_LINES; line++) {
            Vec3[] pts = new Vec3[WELL_POINTS];
            // Each of the 8 streaks starts at an evenly spaced angle and the whole set turns
            // slowly with t.
            double base = line * (Math.PI * 2.0 / WELL_LINES) + t * 0.018;
            for (int i = 0; i < WELL_POINTS; i++) {
                double k = i / (double) (WELL_POINTS - 1);
                // Radius falls from 0.55 × reach at the ground to zero at the top, while the angle
                // advances 1.15 radians along the streak.
                double rad = reach * 0.55 * Math.pow(1.0 - k, 1.7);
                double ang = base + k * 1.15;  // the spiral
                // Height climbs from 0.25 above the ground to planetHeight - 0.8 × planetR; the
                // power curve keeps the lower part flatter.
                double y = groundY + 0.25 + Math.pow(k, 1.35)
                        * (planetHeight - planetR * 0.8);
                pts[i] = new Vec3(wellAt.x + Math.cos(ang) * rad, y,
                        wellAt.z + Math.sin(ang) * rad);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.1f, 0.34f,
                    VIOLET, PALE, 0.3f * p * fade, 0.75f * p * fade);
        }
        // The drawn perimeter of the well + a slow inner breathing ring, and
        // a line from the target up to the planet.
        FxGeometry.ring(buffer, cam, wellAt.x, groundY + 0.06, wellAt.z,
                (float) (reach * 0.55), 0.6f, VIOLET, 0.42f * p * fade, 44);
        // The inner ring breathes between 0.2 and 0.9 of the perimeter radius.
        FxGeometry.ring(buffer, cam, wellAt.x, groundY + 0.08, wellAt.z,
                (float) (reach * 0.55 * (0.55 + 0.35 * Math.sin(t * 0.18))),
                0.25f, BLUE_RIM, 0.35f * p * fade, 36);
        // A faint line from the target's center to the planet.
        FxGeometry.segment(buffer, cam, camLeft, camUp, targetCenter, planet,
                0.1f, PALE, 0.30f * p * fade);
    }

    private void renderSlam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // Draws only while the flash is above 0.03, roughly the first 26 ticks after the slam.
        if (slamFlash <= 0.03f) return;
        // The disc widens as the flash fades while the ring shrinks from 0.9 × reach toward half
        // the body width, so the two move in opposite directions.
        float grow = 1f - slamFlash;
        FxGeometry.disc(buffer, cam, new Vec3(wellAt.x, groundY + 0.05, wellAt.z),
                new Vec3(0, 1, 0), (float) (bodyW * 0.8 + grow * reach * 0.8),
                32, PALE, VIOLET, 0.55f * slamFlash * fade, 0f);
        float inner = (float) (bodyW * 0.5);
        float ringR = inner + (float) (reach * 0.9 - inner) * slamFlash;
        FxGeometry.ring(buffer, cam, wellAt.x, groundY + 0.06, wellAt.z,
                ringR, 1.2f, PALE, 0.7f * slamFlash * fade, 44);
    }

    /**
     * heavyGlow already includes fade, so the early return covers both the ramp-in and the
     * fade-out.
     */
    private void renderWeights(VertexConsumer buffer, Vec3 cam, float t) {
        float g = heavyGlow(t) * fade;
        if (g <= 0.02f) return;
        for (Weight w : weights) {
            // since can be fractional, and anything below zero is skipped.
            float since = t - w.born;
            if (since < 0f) continue;
            if (since < WEIGHT_DROP) {
                // Falling: a pair of rings drops from above onto the spot.
                float k = since / WEIGHT_DROP;
                // The k² term makes the drop speed up: halfway through, k = 0.5 leaves the rings
                // at 0.75 × 14 = 10.5 blocks above the ground offset.
                double y = groundY + 0.1 + (1.0 - k * k) * 14.0;
                FxGeometry.ring(buffer, cam, w.at.x, y, w.at.z, w.radius,
                        0.35f, BLUE_RIM, 0.65f * g, 20);
                FxGeometry.ring(buffer, cam, w.at.x, y + 0.1, w.at.z, w.radius * 0.7f,
                        0.15f, PALE, 0.45f * g, 14);
            } else {
                // Landed: an impact ring spreads and fades on the ground.
                float k = Math.min(1f, (since - WEIGHT_DROP) / 10f);
                FxGeometry.ring(buffer, cam, w.at.x, groundY + 0.06, w.at.z,
                        w.radius * (1f + k * 1.6f), 0.5f + k * 0.8f,
                        VIOLET, 0.6f * (1f - k) * g, 26);
            }
        }
        // A faint perimeter around the whole crater area.
        FxGeometry.ring(buffer, cam, wellAt.x, groundY + 0.05, wellAt.z,
                (float) (reach * 0.9), 0.5f, INDIGO, 0.25f * g, 44);
    }

    // ---- pass 2: dark ----------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // While dying the dark pass draws nothing.
        if (dying) return;
        // The planet's dark mass.
        float r = planetRadius(t);
        if (r > 0.05f) {
            // The sphere uses the same envelope as the light pass, so the dark mass and its rim
            // share one radius.
            FxGeometry.sphereBand(fog, cam, planetAt(), new Vec3(0, 1, 0), r,
                    -(float) (Math.PI / 2), (float) (Math.PI / 2), 6, 20,
                    VOID, INDIGO, 0.95f * fade, 0.88f * fade);
        }
        // Draw order of the dark layers: crater, slabs, debris, target shadow, then streamers.
        renderCrater(fog, cam, t);
        renderSlabs(fog, cam, t);
        renderDebris(fog, cam, t);
        renderShadow(fog, cam, t);
        renderStreamers(fog, cam, camLeft, camUp, t);
    }

    // The crater as a ring of sloped plates: inner edge at ground level,
    // outer edge raised by the crater depth.
    private void renderCrater(VertexConsumer fog, Vec3 cam, float t) {
        // Zero before the slam, so the crater first appears on tick 42 and opens over 4 ticks.
        float crater = crater(t);
        if (crater <= 0.02f) return;
        double rIn = bodyW * CRATER_IN;
        double rOut = bodyW * CRATER_OUT;
        // The outer rim rises up to 0.35 blocks as the crater opens.
        double depth = CRATER_DEPTH * crater;
        for (int i = 0; i < CRATER_PLATES; i++) {
            double a0 = Math.PI * 2.0 / CRATER_PLATES * i;
            double a1 = Math.PI * 2.0 / CRATER_PLATES * (i + 1);
            Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            Vec3[] top = {
                    wellAt.add(d0.scale(rIn)).add(0, groundY + 0.01 - wellAt.y, 0),
                    wellAt.add(d1.scale(rIn)).add(0, groundY + 0.01 - wellAt.y, 0),
                    wellAt.add(d1.scale(rOut)).add(0, groundY + 0.05 + depth - wellAt.y, 0),
                    wellAt.add(d0.scale(rOut)).add(0, groundY + 0.05 + depth - wellAt.y, 0)
            };
            // 16 plates, 0.18 blocks thick, together form a sloped ring.
            plate(fog, cam, top, 0.18f, SLAB_DARK, VOID, 0.92f * crater * fade);
        }
    }

    private void renderSlabs(VertexConsumer fog, Vec3 cam, float t) {
        // Skipped before the pull, when every slab's lift would be zero anyway.
        if (t < PULL_START) return;
        float alpha = 0.95f * fade;
        for (Slab slab : slabs) {
            float lift = slabLift(slab, t);
            if (lift <= 0.01f) continue;
            // Raised slabs slide toward the well and tilt up at the leading edge.
            double thick = 0.22;
            Vec3 home = wellAt.add(slab.at);
            // A fully raised slab has slid 1.6 blocks toward the well and risen by its rise value;
            // subtracting home.y makes the height absolute from groundY.
            Vec3 at = home.add(slab.inward.scale(lift * 1.6)).add(0,
                    groundY + thick + 0.06 + lift * slab.rise - home.y, 0);
            // f is the inward direction turned by the slab's yaw and g is perpendicular to it in
            // the horizontal plane; together they span the slab's top.
            Vec3 f = rotY(slab.inward, slab.yaw);
            Vec3 g = new Vec3(-f.z, 0, f.x);
            // With lift 1, tilt 0.5, hx 1.5 and hz 1 the leading edge rises 0.75 blocks.
            double rise = lift * slab.tilt * Math.max(slab.hx, slab.hz);
            Vec3 p0 = at.add(f.scale(-slab.hx)).add(g.scale(-slab.hz));
            Vec3 p1 = at.add(f.scale(-slab.hx)).add(g.scale(slab.hz));
            // Only the two corners on the +f side get the extra rise, so each slab tips along its
            // own turned axis.
            Vec3 p2 = at.add(f.scale(slab.hx)).add(g.scale(slab.hz)).add(0, rise, 0);
            Vec3 p3 = at.add(f.scale(slab.hx)).add(g.scale(-slab.hz)).add(0, rise, 0);
            // Corners are passed in loop order, which plate needs to build matching walls.
            plate(fog, cam, new Vec3[]{p0, p1, p2, p3}, (float) thick,
                    slab.shade, SLAB_DARK, alpha);
        }
    }

    private void renderDebris(VertexConsumer fog, Vec3 cam, float t) {
        // t minus age is taken as the fraction of the current tick, used to blend prev toward pos.
        float partial = t - age;
        for (Debris d : debris) {
            Vec3 pos = d.prev.lerp(d.pos, partial);
            // Each shard points along its fixed spin direction, 2.2 × its size long.
            Vec3 tip = pos.add(d.spin.scale(d.size * 2.2));
            FxGeometry.shard(fog, cam, pos, tip, d.size * 0.55f, SLAB, SLAB_DARK,
                    0.92f * fade);
        }
    }

    private void renderShadow(VertexConsumer fog, Vec3 cam, float t) {
        float p = pull(t);
        if (p <= 0.03f) return;
        // The target's shadow shrinks while it is lifted and returns at the crush.
        float ride = Math.min(1f, Math.max(0f, (t - LIFT_TICK) / (float) LIFT_TICKS));
        // Shrinks to half while lifted and returns as crush nears 1; at t = 29, ride 0.5 and crush
        // 0 give a scale of 0.75.
        float shrink = 1f - 0.5f * ride * (1f - crush(t));
        FxGeometry.disc(fog, cam, new Vec3(targetCenter.x, groundY + 0.04, targetCenter.z),
                new Vec3(0, 1, 0), (float) (bodyW * 0.7) * shrink, 22,
                VOID, INDIGO, 0.75f * p * fade, 0.2f * p * fade);
    }

    private void renderStreamers(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                 Vector3f camUp, float t) {
        float p = pull(t);
        if (p <= 0.03f) return;
        for (Streamer s : streamers) {
            // One cycle lasts about 16.7 ticks; the base climbs 7 blocks per cycle while sin(cycle
            // × π) fades it in and out.
            double cycle = (t * 0.06 + s.phase) % 1.0;
            float env = (float) Math.sin(cycle * Math.PI);  // rise then vanish
            if (env <= 0.05f) continue;
            double baseY = groundY + 0.2 + cycle * 7.0;
            Vec3[] pts = new Vec3[STREAM_POINTS];
            for (int i = 0; i < STREAM_POINTS; i++) {
                double k = i / (double) (STREAM_POINTS - 1);
                // The wobble sways sideways along the ribbon and over time, with a weaker z sway.
                double wob = Math.sin(s.phase * 3 + k * 4 + t * 0.12) * 0.35;
                pts[i] = new Vec3(wellAt.x + s.at.x + wob, baseY + k * 3.0,
                        wellAt.z + s.at.z + wob * 0.6);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, s.width, s.width * 0.25f,
                    DUST, SLAB_DARK, 0.5f * env * p * fade, 0f);
        }
    }

    // ---- geometry helpers ---------------------------------------------

    private static Vec3 rotY(Vec3 v, double a) {
        // Turns v about the vertical axis by a radians, keeping its y.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    // An annulus lying in the plane normal to an arbitrary tilted axis.
    private static void tiltedAnnulus(VertexConsumer buffer, Vec3 cam, Vec3 center,
                                      Vec3 axis, double rotation, float rIn, float rOut,
                                      int sides, int innerColor, int outerColor,
                                      float alphaIn, float alphaOut) {
        // A near-zero axis falls back to straight up, so the normalize below never gets a zero
        // vector.
        Vec3 n = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector is switched when the axis is close to vertical, so the cross
        // product cannot collapse to zero.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // u and v are perpendicular unit vectors in the ring's plane; rotation offsets where the
        // segments start.
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        for (int i = 0; i < sides; i++) {
            double a0 = rotation + Math.PI * 2.0 / sides * i;
            double a1 = rotation + Math.PI * 2.0 / sides * (i + 1);
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 i0 = center.add(d0.scale(rIn));
            Vec3 i1 = center.add(d1.scale(rIn));
            Vec3 o0 = center.add(d0.scale(rOut));
            Vec3 o1 = center.add(d1.scale(rOut));
            // Inner vertices take the inner colour and alpha and outer vertices the outer ones, so
            // each ring blends from its inner edge to its outer edge.
            FxGeometry.quadShaded(buffer, cam, i0.x, i0.y, i0.z, innerColor, alphaIn,
                    o0.x, o0.y, o0.z, outerColor, alphaOut, o1.x, o1.y, o1.z, outerColor,
                    alphaOut, i1.x, i1.y, i1.z, innerColor, alphaIn);
        }
    }

    // A capped slab: top quad, bottom quad, four side walls at mid shade.
    private static void plate(VertexConsumer buffer, Vec3 cam, Vec3[] top, float thick,
                              int hi, int lo, float alpha) {
        Vec3[] bottom = new Vec3[4];
        // The bottom copies the top, shifted straight down by thick.
        for (int i = 0; i < 4; i++) bottom[i] = top[i].subtract(0, thick, 0);
        FxGeometry.quadFace(buffer, cam, top[0].x, top[0].y, top[0].z, top[1].x,
                top[1].y, top[1].z, top[2].x, top[2].y, top[2].z, top[3].x, top[3].y,
                top[3].z, hi, alpha);
        // The bottom corners go in reverse order so its face points the opposite way to the top.
        FxGeometry.quadFace(buffer, cam, bottom[0].x, bottom[0].y, bottom[0].z,
                bottom[3].x, bottom[3].y, bottom[3].z, bottom[2].x, bottom[2].y,
                bottom[2].z, bottom[1].x, bottom[1].y, bottom[1].z, lo, alpha);
        int mid = FxGeometry.lerpColor(lo, hi, 0.5f);
        for (int i = 0; i < 4; i++) {
            // Each side wall joins neighbouring corners; wrapping j back to 0 closes the fourth
            // wall.
            int j = (i + 1) % 4;
            FxGeometry.quadFace(buffer, cam, top[i].x, top[i].y, top[i].z, top[j].x,
                    top[j].y, top[j].z, bottom[j].x, bottom[j].y, bottom[j].z,
                    bottom[i].x, bottom[i].y, bottom[i].z, mid, alpha);
        }
    }
}
