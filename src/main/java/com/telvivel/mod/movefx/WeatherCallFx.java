/*
 * Runs a weather call and its answer as one timeline keyed on the tick age. First comes a call
 * phase: climbing rings above the caster, or for CHILL a frosty breath and an ice pane. Then an
 * answer tick, and then a pour phase. During the pour, onTick spawns and steps per-mode particles
 * (drops, stones, flakes, pane pieces) held in lists. The render methods read those lists and
 * interpolate by t - age. Several pieces of state are shared by all of them: the field centre
 * home, its radius fieldR, and ceded. followSky eases these toward a standing weather field once
 * the answer is reached. hold() turns ceded into a strength factor that scales most alphas. The
 * timeline ticks are derived once in the constructor from the duration.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Weather call effect. {@link Mode#RAIN} pours streaks and splashes under a storm shell,
 * {@link Mode#SUN} hangs a glowing sun with corona spines and light shafts,
 * {@link Mode#HAIL} drops tumbling ice stones that bounce once and settle with frost arms,
 * {@link Mode#SNOW} drifts flakes that build a snow blanket, and {@link Mode#CHILL}
 * breathes an ice pane that shatters before the snowfall.
 */
final class WeatherCallFx extends AbstractSelfFx {

    /**
     * SNOW and CHILL share the snowfall, shell and blanket and map to the same field kind. CHILL
     * differs only in its call phase: a breath and ice pane instead of rings, no channel or
     * bracing, and softer answer shake and sounds.
     */
    enum Mode { RAIN, SUN, HAIL, SNOW, CHILL }

    /**
     * CALL_LIGHT is the inner colour of the faint ring discs; CALL_EDGE colours the seal glyphs
     * and the edges of call motes.
     */
    private static final int CALL_LIGHT = 0xFFCFE6FF;
    private static final int CALL_EDGE = 0xFFFFFFFF;

    // Rain palette: pale-blue rings and a storm-blue pour.
    private static final int CLOUD = 0xFF39424C;
    private static final int CLOUD_DARK = 0xFF1E242A;
    private static final int RAIN_BLUE = 0xFF5F9AD8;
    private static final int PALE_BLUE = 0xFFD6EEFF;

    // Sun palette: white-hot core, gold and amber.
    private static final int SUN_CORE = 0xFFFFFDF0;
    private static final int GOLD = 0xFFFFD34A;
    private static final int AMBER = 0xFFFFA828;

    // Hail palette: grey cloud cap and glassy ice stones.
    private static final int CAP = 0xFFB9C6CE;
    private static final int CAP_DARK = 0xFF6D7880;
    private static final int ICE_WHITE = 0xFFF4FBFF;
    private static final int ICE_BLUE = 0xFF9FDCFF;
    // Snow palette: overcast grays and whites.
    private static final int OVERCAST = 0xFFE7EDF4;
    private static final int OVERCAST_DEEP = 0xFFAFBDCB;
    private static final int SNOW_WHITE = 0xFFFFFFFF;
    private static final int SNOW_SHADE = 0xFFD6E4F0;

    /**
     * ANSWER and RING_CLIMB are upper bounds; the constructor clamps both against the duration.
     * ANSWER_END caps how long the call-start channel runs.
     */
    private static final int CALL_START = 1;
    private static final int RINGS = 3;
    private static final int RING_EVERY = 4;
    private static final int RING_CLIMB = 14;
    private static final int ANSWER = 16;
    private static final int ANSWER_FILL = 8;
    private static final int ANSWER_END = 34;
    /**
     * Number of ticks after the answer over which the two sweep rings in renderCore fade from full
     * to nothing.
     */
    private static final float ANSWER_SWEEP = 20f;

    /**
     * All heights are measured above home, whose y stays at groundY.
     */
    private static final double CLOUD_HEIGHT = 15;
    /** Hail clouds hang lower and more ominous. */
    private static final double CAP_HEIGHT = 13;
    private static final double SUN_HEIGHT = 16;
    /** The snow layer hangs highest. */
    private static final double SNOW_HEIGHT = 16.5;
    /**
     * The *_LAT values are latitudes in radians where each cloud shell's band starts. renderShell
     * sinks the sphere centre so that this rim sits exactly at the layer's height.
     */
    private static final float CLOUD_LAT = 0.45f;
    private static final float CAP_LAT = 0.50f;
    private static final float SNOW_LAT = 0.68f;
    /**
     * Multiplies fieldR to give the shell radius at full fill. For fieldR 18 that is 28.8 blocks.
     */
    private static final double SHELL_SPAN = 1.6;
    private static final int CLOUD_LOBES = 10;

    /**
     * Drops are recycled and never removed, so MAX_DROPS is the standing count. When splashes are
     * full, the oldest one is evicted.
     */
    private static final int MAX_DROPS = 200;
    private static final int DROPS_PER_TICK = 16;
    private static final int MAX_SPLASHES = 64;
    private static final int SPLASH_LIFE = 9;

    /**
     * Once the settled list reaches MAX_SETTLED, spawnStone stops adding stones. Settled stones
     * are never cleared. SETTLED_ARMS indexes FROST_ARM, so it must not exceed that array's length
     * of three.
     */
    private static final int MAX_FALLING = 40;
    private static final int MAX_SETTLED = 80;
    private static final int SETTLED_ARMS = 2;
    private static final int STONES_PER_TICK = 3;
    private static final double HAIL_GRAVITY = 0.02;
    private static final double HAIL_BOUNCE = 0.34;
    // Frost: arm splay angle and relative arm lengths.
    private static final double FROST_SPLAY = 0.4;
    private static final float[] FROST_ARM = { 1.0f, 0.7f, 0.55f };

    private static final int SHAFTS = 6;
    private static final int CORONA_SPINES = 14;

    /**
     * Flakes that land move into the blanket list, up to MAX_BLANKET; landed flakes beyond that
     * are dropped. BREATH_START, PANE_CRACKS, PANE_SHARDS and PANE_SPAN drive only the CHILL pane.
     */
    private static final int MAX_FLAKES = 190;
    private static final int FLAKES_PER_TICK = 12;
    private static final int MAX_BLANKET = 54;
    private static final double SNOW_FALL = 0.135;
    private static final double SNOW_WANDER = 0.055;
    private static final int BREATH_START = 2;
    private static final int PANE_CRACKS = 7;
    private static final int PANE_SHARDS = 9;
    private static final float PANE_SPAN = 0.55f;

    /**
     * FIELD_EASE is the fraction of the gap to the standing field closed per tick. UNCEDE is how
     * much ceded drops per tick while no standing field is found.
     */
    private static final double FIELD_EASE = 0.18;
    private static final float UNCEDE = 0.08f;

    private final Mode mode;

    /**
     * prev holds the last tick's position for render interpolation. len is the streak length in
     * blocks.
     */
    private static final class Drop {
        Vec3 pos, prev;
        double speed, len;
    }

    /**
     * born is the tick the splash was made; it expires SPLASH_LIFE ticks later.
     */
    private static final class Splash {
        Vec3 at;
        int born;
    }

    /** A tumbling hail stone: falls under gravity, bounces once, then settles. */
    private static final class Stone {
        /**
         * spinU and spinV are an orthonormal pair. stoneAxis rotates the stone's axis in the plane
         * they span.
         */
        Vec3 pos, prev, vel;
        Vec3 spinU, spinV;
        double spinSpeed, spinPhase, glintPhase;
        float size;
        int bounces;
        boolean resting;
    }

    /**
     * angle and radius place the shaft's foot around home. phase offsets its sway and breathing so
     * the shafts stay out of step.
     */
    private static final class Shaft {
        double angle;
        double radius;
        double phase;
    }

    /** A snow flake drifting down to the ground. */
    private static final class Flake {
        /**
         * fall is the drop per tick. wander and cross are phases for the x and z sway, w is the
         * flake width, and turn is the tilt angle of the drawn axis.
         */
        Vec3 pos, prev;
        double fall, wander, cross;
        double turn, turnSpeed; // slow tumble
        float w;
    }

    /** A shard of the shattered ice pane. */
    private static final class Piece {
        /**
         * spin is a unit axis mixed with vertical by turn to orient the bar. len is its half
         * length.
         */
        Vec3 pos, prev, vel, spin;
        double turn, turnSpeed; // tumbling spin of the bar
        float len;
    }

    /**
     * Stones move from stones to settled, and flakes from flakes to blanket. Both moves happen
     * inside the advance loops, through the iterator.
     */
    private final List<Drop> drops = new ArrayList<>();
    private final List<Splash> splashes = new ArrayList<>();
    private final List<Stone> stones = new ArrayList<>();
    private final List<Stone> settled = new ArrayList<>();
    private final List<Shaft> shafts = new ArrayList<>();
    private final List<Flake> flakes = new ArrayList<>();
    private final List<Flake> blanket = new ArrayList<>();
    private final List<Piece> pieces = new ArrayList<>();
    /** Breath heading (x,z), fixed once resolved. */
    private Vec3 breath;
    /** Ice pane centre, fixed once resolved. */
    private Vec3 pane;

    /**
     * Taken from the bottom of the target box at construction and never updated. Every ground
     * contact, splash and cover uses it.
     */
    private final double groundY;
    /** Field centre, eased toward the standing weather field. */
    private Vec3 home;
    /**
     * Starts at max(18, size*7). Shaft radii are fixed from this starting value even while
     * followSky later eases it.
     */
    private double fieldR;
    /**
     * The share of strength given up to the standing field. hold() returns 1 - ceded, so a ceded
     * of 1 hides every hold-gated layer.
     */
    private float ceded;
    private final Vec3 lean;
    private final int answer, ringEvery, ringClimb, holdEnd;
    private final int paneForm, paneCrack;
    /**
     * Stays -1 until the answer tick, which gates the sweep rings in renderCore.
     */
    private int answerAt = -1;

    /**
     * Defaults to RAIN.
     */
    WeatherCallFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        this(user, feet, scale, durationTicks, Mode.RAIN);
    }

    WeatherCallFx(Entity user, Vec3 feet, float scale, int durationTicks, Mode mode) {
        super(user, feet, scale, durationTicks);
        // A null mode falls back to RAIN, so the switches never see null.
        this.mode = mode == null ? Mode.RAIN : mode;
        this.groundY = targetBox.minY;
        home = new Vec3(targetCenter.x, groundY, targetCenter.z);
        fieldR = Math.max(18, size() * 7);
        // Scale the timeline to the duration so short casts still reach their answer.
        answer = Math.min(ANSWER, Math.max(6, duration / 3));
        ringEvery = Math.max(1, Math.min(RING_EVERY, (answer - 1) / RINGS));
        ringClimb = Math.max(4, Math.min(RING_CLIMB, answer - 1));
        // The pour lasts at least ANSWER_FILL ticks past the answer, so fill can reach 1 even on
        // short casts.
        holdEnd = Math.max(answer + ANSWER_FILL, duration);
        paneForm = Math.max(BREATH_START + 1, answer - 6);
        paneCrack = Math.max(paneForm + 1, answer - 3);
        // A random horizontal drift of length 0.14 shared by rain, hail and snow. breathDir also
        // uses it as a fallback.
        double a = rnd.nextDouble() * Math.PI * 2;
        lean = new Vec3(Math.cos(a) * 0.14, 0, Math.sin(a) * 0.14);
        // Shafts are spread evenly around the circle, with up to 0.4 rad of random offset. Their
        // radii fall between 0.3 and 0.8 of the starting fieldR.
        for (int i = 0; i < SHAFTS; i++) {
            Shaft s = new Shaft();
            s.angle = (Math.PI * 2 / SHAFTS) * i + rnd.nextDouble() * 0.4;
            s.radius = fieldR * (0.3 + rnd.nextDouble() * 0.5);
            s.phase = rnd.nextDouble() * Math.PI * 2;
            shafts.add(s);
        }
    }

    // ---- sky anchoring -------------------------------------------------------

    private Vec3 sky(double height) { return home.add(0, height, 0); }

    /**
     * Selects the field kind string handed to TerrainFieldFx.standingWeather.
     */
    private String fieldKind() {
        return switch (mode) {
            case RAIN -> "RAINY";
            case SUN -> "SUNNY";
            case HAIL -> "HAIL";
            case SNOW, CHILL -> "SNOW";
        };
    }

    /** Once answered, ease the field toward the standing weather; otherwise slowly stop ceding. */
    private void followSky() {
        // Before the answer, neither the field nor ceded changes.
        if (age < answer) return;
        // Index 0 and 2 give the field's x and z, index 3 its radius, and index 4 the ceded share;
        // index 1 is not read here.
        double[] real = new double[5];
        if (!TerrainFieldFx.standingWeather(home, fieldKind(), real)) {
            // Example: a ceded of 0.3 falls to 0.22, 0.14 and 0.06, then clamps at 0, so full
            // strength returns in four ticks.
            ceded = Math.max(0, ceded - UNCEDE);
            return;
        }
        Vec3 want = new Vec3(real[0], home.y, real[2]);
        // home keeps its own y, so only the horizontal centre follows. Example for the radius:
        // fieldR 18 easing toward 30 becomes 18 + 12 * 0.18 = 20.16.
        home = home.add(want.subtract(home).scale(FIELD_EASE));
        fieldR += (real[3] - fieldR) * FIELD_EASE;
        ceded = (float) real[4];
    }

    /** Master strength: one minus the ceded share. */
    private float hold() {
        return 1f - ceded;
    }

    /**
     * Ramps linearly from 0 at the answer to 1 after ANSWER_FILL ticks. With answer 16, t = 20
     * gives 0.5.
     */
    private float fill(float t) {
        if (t < answer) return 0;
        return Math.min(1f, (t - answer) / ANSWER_FILL);
    }

    /**
     * Both ends are inclusive, and spawning stops as soon as the effect is dying.
     */
    private boolean pouring() {
        return age >= answer && age <= holdEnd && !dying;
    }

    private int ringColor() {
        return switch (mode) {
            case RAIN -> PALE_BLUE;
            case SUN -> GOLD;
            case HAIL -> ICE_WHITE;
            case SNOW -> SNOW_WHITE;
            case CHILL -> PALE_BLUE;
        };
    }

    // ---- weather call ----------------------------------------------------------

    /** {y, radius, alpha} of call ring {@code k} at timeline point {@code t}, or null. */
    private double[] ring(int k, float t) {
        float born = CALL_START + k * ringEvery;
        float local = t - born;
        if (local < 0) return null;
        double climb = Math.min(1, local / (double) ringClimb);
        // Smoothstep of the climb fraction. Example for k = 1 with ringEvery 4: born at 5, at t =
        // 12 the climb is 7/14 = 0.5 and the ease is 0.25 * 2 = 0.5.
        double ease = climb * climb * (3 - 2 * climb);
        double y = targetBox.maxY + 0.6 + ease * (size() * 2.6);
        double r = size() * (0.45 + ease * 1.5) * (1 + k * 0.28);
        // Rings hold until four ticks past the answer, then fade over eight. With answer 16 they
        // are gone at t = 28.
        double out = t <= answer + 4 ? 1 : Math.max(0, 1 - (t - answer - 4) / 8.0);
        // Alpha rises over the first three ticks of the ring's life.
        return new double[] { y, r, Math.min(1, local / 3.0) * out };
    }

    // ---- streaks -----------------------------------------------------------------

    private void spawnDrop() {
        if (drops.size() >= MAX_DROPS) return;
        Drop d = new Drop();
        d.pos = dropTop();
        d.prev = d.pos;
        d.speed = 0.85 + rnd.nextDouble() * 0.6;
        d.len = 0.9 + rnd.nextDouble() * 1.1;
        drops.add(d);
    }

    private Vec3 dropTop() {
        double a = rnd.nextDouble() * Math.PI * 2;
        // The square root of a uniform value spreads points evenly over the disc's area rather
        // than bunching them at the centre. Spawns for stones, flakes and puffs use the same
        // pattern.
        double r = fieldR * Math.sqrt(rnd.nextDouble());
        // Drops start between 1.5 and 3.5 blocks below the cloud height.
        return home.add(Math.cos(a) * r, CLOUD_HEIGHT - 1.5 - rnd.nextDouble() * 2.0, Math.sin(a) * r);
    }

    private void advanceDrops() {
        for (Drop d : drops) {
            d.prev = d.pos;
            // Each tick a drop drifts by 0.35 of the lean and falls by its own speed of 0.85 to
            // 1.45.
            d.pos = d.pos.add(lean.scale(0.35)).subtract(0, d.speed, 0);
            if (d.pos.y <= groundY + 0.04) {
                if (rnd.nextInt(3) == 0) splash(new Vec3(d.pos.x, groundY + 0.04, d.pos.z));
                // A landed drop is recycled to a new top point rather than removed, with prev
                // reset so the next frame does not lerp a streak down from the ground. About one
                // landing in three leaves a splash.
                d.pos = dropTop();
                d.prev = d.pos;
            }
        }
    }

    private void splash(Vec3 at) {
        // The oldest splash is evicted to make room. It is still rendered only while younger than
        // SPLASH_LIFE.
        if (splashes.size() >= MAX_SPLASHES) splashes.remove(0);
        Splash s = new Splash();
        s.at = at;
        s.born = age;
        splashes.add(s);
        // Only about one splash in twelve drips a sound and one in six throws a mote, which keeps
        // the cost low at 16 drops per tick.
        if (rnd.nextInt(12) == 0) {
            sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30f, 0.9f + rnd.nextFloat() * 0.5f);
        }
        if (rnd.nextInt(6) == 0) {
            mote(at.add(0, 0.05, 0), jitter(0.03).add(0, 0.05, 0), 8, 0.035f * scale,
                PALE_BLUE, RAIN_BLUE, 0.02f, 0.92f);
        }
    }

    // ---- hail stones -------------------------------------------------------------

    private void spawnStone() {
        // The spawn is refused if either list is full, so hail stops for good once MAX_SETTLED
        // stones have landed.
        if (stones.size() >= MAX_FALLING || settled.size() >= MAX_SETTLED) return;
        Stone s = new Stone();
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = fieldR * Math.sqrt(rnd.nextDouble());
        s.pos = home.add(Math.cos(a) * r, CAP_HEIGHT - 1.2 - rnd.nextDouble() * 1.5, Math.sin(a) * r);
        s.prev = s.pos;
        // The downward speed starts at 0.45 to 0.75 per tick, with a small horizontal share of the
        // lean.
        s.vel = new Vec3(lean.x * 0.4, -(0.45 + rnd.nextDouble() * 0.3), lean.z * 0.4);
        s.size = (float) (0.16 + rnd.nextDouble() * 0.14);
        Vec3 u = jitter(1);
        // Falls back to the x axis if the jitter is near zero, so normalising never sees a zero
        // vector.
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        // The reference axis is chosen so it is never nearly parallel to u, which keeps the cross
        // product usable as a second unit axis.
        Vec3 ref = Math.abs(u.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        s.spinU = u;
        s.spinV = u.cross(ref).normalize();
        s.spinSpeed = 0.25 + rnd.nextDouble() * 0.5;
        s.spinPhase = rnd.nextDouble() * Math.PI * 2;
        s.glintPhase = rnd.nextDouble() * Math.PI * 2;
        stones.add(s);
    }

    private void advanceStones() {
        Iterator<Stone> it = stones.iterator();
        while (it.hasNext()) {
            Stone s = it.next();
            s.prev = s.pos;
            // Gravity is applied before moving, so the first step already includes it.
            s.vel = new Vec3(s.vel.x, s.vel.y - HAIL_GRAVITY, s.vel.z);
            s.pos = s.pos.add(s.vel);
            // The floor is raised by part of the stone's size so the shard rests on the ground
            // instead of sinking into it.
            double floor = groundY + s.size * 0.42;
            // Only a stone that is below the floor and still moving down is handled. A stone
            // rising from its bounce passes through.
            if (s.pos.y > floor || s.vel.y >= 0) continue;
            s.pos = new Vec3(s.pos.x, floor, s.pos.z);
            s.bounces++;
            // Every stone starts falling at 0.45 per tick or faster and only speeds up, so its
            // first contact always bounces. At the second contact bounces exceeds 1, so it always
            // settles. Settled stones keep resting true, which freezes their spin in stoneAxis.
            if (s.bounces > 1 || s.vel.length() < 0.2) {
                s.resting = true;
                s.vel = Vec3.ZERO;
                settled.add(s);
                it.remove();
                continue;
            }
            // The vertical speed is reversed at 0.34 of its value and the horizontal speed is
            // damped to 0.6. Example: an impact at -0.9 rebounds at about +0.31.
            s.vel = new Vec3(s.vel.x * 0.6, -s.vel.y * HAIL_BOUNCE, s.vel.z * 0.6);
            s.spinSpeed *= 0.5;
            if (rnd.nextInt(3) == 0) sound(s.pos, SoundEvents.GLASS_BREAK, 0.22f, 1.5f + rnd.nextFloat() * 0.5f);
            puff(s.pos, jitter(0.02).add(0, 0.02, 0), 12 + rnd.nextInt(6), 0.12f, 0.02f, CAP_DARK, 0.2f);
        }
    }

    // ---- snow -----------------------------------------------------------------

    private void spawnFlake() {
        if (flakes.size() >= MAX_FLAKES) return;
        Flake fl = new Flake();
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = fieldR * Math.sqrt(rnd.nextDouble());
        fl.pos = home.add(Math.cos(a) * r, SNOW_HEIGHT - 1.5 - rnd.nextDouble() * 2.5, Math.sin(a) * r);
        fl.prev = fl.pos;
        fl.fall = SNOW_FALL * (0.7 + rnd.nextDouble() * 0.6);
        fl.wander = rnd.nextDouble() * Math.PI * 2;
        fl.cross = rnd.nextDouble() * Math.PI * 2;
        fl.turn = rnd.nextDouble() * Math.PI * 2;
        fl.turnSpeed = 0.03 + rnd.nextDouble() * 0.05;
        fl.w = (float) (0.055 + rnd.nextDouble() * 0.05);
        flakes.add(fl);
    }

    private void advanceFlakes() {
        Iterator<Flake> it = flakes.iterator();
        while (it.hasNext()) {
            Flake fl = it.next();
            fl.prev = fl.pos;
            // The x and z sway phases advance at different rates, so the drift never repeats as a
            // simple circle. Their periods are about 242 and 331 ticks.
            fl.wander += 0.026;
            fl.cross += 0.019;
            fl.turn += fl.turnSpeed;
            fl.pos = fl.pos.add(Math.cos(fl.wander) * SNOW_WANDER + lean.x * 0.12,
                -fl.fall,
                Math.sin(fl.cross) * SNOW_WANDER + lean.z * 0.12);
            // A landed flake is pinned just above the ground with prev matched, so its mound sits
            // still. Flakes landing after the blanket is full are discarded.
            if (fl.pos.y <= groundY + 0.03) {
                fl.pos = new Vec3(fl.pos.x, groundY + 0.03, fl.pos.z);
                fl.prev = fl.pos;
                if (blanket.size() < MAX_BLANKET) blanket.add(fl);
                it.remove();
            }
        }
    }

    private float blanketFill(float t) {
        if (t < answer) return 0;
        // The blanket fills over three quarters of the pour, or at least 12 ticks. Example: answer
        // 16 and holdEnd 60 give 33 ticks to full cover.
        return Math.min(1f, (t - answer) / Math.max(12f, (holdEnd - answer) * 0.75f));
    }

    // ---- the sun's shafts -------------------------------------------------------

    private Vec3 shaftFoot(Shaft s, float t) {
        // The foot sways up to 0.22 rad around the shaft's base angle.
        double a = s.angle + Math.sin(t * 0.03 + s.phase) * 0.22;
        return home.add(Math.cos(a) * s.radius, 0.02, Math.sin(a) * s.radius);
    }

    // ---- tick --------------------------------------------------------------------

    @Override
    protected void onTick() {
        // followSky runs first, so spawns this tick already use the updated home and fieldR.
        followSky();
        if (mode == Mode.CHILL) coldShoulder();

        // Runs once. The channel is clamped to the effect's duration so it never outlasts it.
        if (mode != Mode.CHILL && age == CALL_START) {
            thrustSelf(0);
            channelSelf(Math.min(ANSWER_END, duration));
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.7f);
            sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 0.8f);
        }
        // For every mode but CHILL, each tick up to and including the answer gathers the caster.
        if (mode != Mode.CHILL && age <= answer) {
            gatherSelf(0.7f);
            for (int k = 0; k < RINGS; k++) {
                // Fires on the same birth ticks that ring() uses, so each chime and mote burst
                // lands as its ring appears.
                if (age == CALL_START + k * ringEvery) {
                    // The call climbs: bell chime, beacon swell, motes seal the ring.
                    sound(head(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.8f + k * 0.28f);
                    sound(head(), SoundEvents.BEACON_AMBIENT, 0.45f, 0.9f + k * 0.2f);
                    for (int i = 0; i < 8; i++) {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        double r = size() * (0.5 + k * 0.3);
                        mote(head().add(Math.cos(a) * r, 0.6 + k * 0.5, Math.sin(a) * r),
                            new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                            14 + rnd.nextInt(8), 0.05f * scale, ringColor(), CALL_EDGE, -0.004f, 0.95f);
                    }
                }
            }
        }

        if (age == answer) {
            // Recorded so the renderers can time the outward sweep rings from this tick.
            answerAt = age;
            braceSelf(mode == Mode.CHILL ? 0.35f : 0.8f);
            traumaNear(mode == Mode.CHILL ? 0.05f : 0.16f, 34.0);
            if (mode != Mode.CHILL) {
                sound(center(), SoundEvents.BEACON_ACTIVATE, 0.9f, mode == Mode.SUN ? 1f : 0.75f);
            }
            switch (mode) {
                case RAIN -> {
                    sound(sky(CLOUD_HEIGHT), SoundEvents.WEATHER_RAIN_ABOVE, 1f, 0.8f);
                    sound(center(), SoundEvents.WEATHER_RAIN, 0.9f, 0.9f);
                    sound(center(), SoundEvents.CONDUIT_ACTIVATE, 0.5f, 0.6f);
                }
                case SUN -> {
                    sound(sky(SUN_HEIGHT), SoundEvents.FIRE_AMBIENT, 0.8f, 0.6f);
                    sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 1.2f);
                    sound(center(), SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.3f);
                }
                case HAIL -> {
                    sound(sky(CAP_HEIGHT), SoundEvents.BREEZE_INHALE, 0.9f, 0.6f);
                    sound(center(), SoundEvents.POWDER_SNOW_BREAK, 0.9f, 0.8f);
                    sound(center(), SoundEvents.GLASS_PLACE, 0.6f, 1.4f);
                }
                case SNOW -> {
                    sound(sky(SNOW_HEIGHT), SoundEvents.BREEZE_INHALE, 0.85f, 0.55f);
                    sound(center(), SoundEvents.POWDER_SNOW_PLACE, 0.8f, 0.7f);
                    sound(center(), SoundEvents.SNOW_PLACE, 0.5f, 0.85f);
                }
                case CHILL -> {
                    // The pane vanishes at the answer, since paneAlpha is zero from then on. This
                    // turns it into tumbling pieces at that same tick.
                    breakPane();
                    sound(sky(SNOW_HEIGHT), SoundEvents.BREEZE_INHALE, 0.7f, 0.5f);
                    sound(center(), SoundEvents.SNOW_PLACE, 0.45f, 0.8f);
                }
            }
        }

        if (pouring()) {
            // The fill fraction fades in the ground mist puffs during the first ticks of the pour.
            float f = fill(age);
            switch (mode) {
                case RAIN -> {
                    for (int i = 0; i < DROPS_PER_TICK; i++) spawnDrop();
                    // The modulo periods space out recurring sounds and puffs. Different periods
                    // keep them from all landing on one tick.
                    if (age % 40 == 0) sound(center(), SoundEvents.WEATHER_RAIN, 0.55f, 0.85f);
                    if (age % 9 == 0) {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        double r = fieldR * Math.sqrt(rnd.nextDouble());
                        puff(home.add(Math.cos(a) * r, 0.15, Math.sin(a) * r), new Vec3(0, 0.01, 0),
                            26 + rnd.nextInt(12), 0.36f, 0.03f, CLOUD, 0.18f * f);
                    }
                }
                case SUN -> {
                    if (age % 44 == 0) sound(center(), SoundEvents.FIRE_AMBIENT, 0.35f, 0.7f);
                    if (age % 34 == 0) sound(center(), SoundEvents.BEACON_AMBIENT, 0.4f, 1.2f);
                    if (age % 3 == 0) {
                        // Every third tick one random shaft releases a rising gold mote near its
                        // foot.
                        Shaft s = shafts.get(rnd.nextInt(shafts.size()));
                        Vec3 at = shaftFoot(s, age);
                        mote(at.add(jitter(0.5)).add(0, 0.2, 0),
                            new Vec3(0, 0.03 + rnd.nextDouble() * 0.03, 0).add(jitter(0.02)),
                            18 + rnd.nextInt(10), 0.05f * scale, GOLD, SUN_CORE, -0.003f, 0.96f);
                    }
                }
                case HAIL -> {
                    for (int i = 0; i < STONES_PER_TICK; i++) spawnStone();
                    // While pouring, the hail rattle plays every 8 ticks and the snow-place sound
                    // every 11.
                    if (age % 8 == 0) sound(center(), SoundEvents.POWDER_SNOW_STEP, 0.35f, 0.9f + rnd.nextFloat() * 0.4f);
                    if (age % 11 == 0) {
                        sound(center(), SoundEvents.SNOW_PLACE, 0.4f, 1.1f);
                        traumaNear(0.02f, 20); // the stones' steady ache through the soil
                    }
                }
                case SNOW, CHILL -> {
                    // Twelve flakes spawn per tick until MAX_FLAKES is reached. Landed flakes free
                    // their slots for new ones.
                    for (int i = 0; i < FLAKES_PER_TICK; i++) spawnFlake();
                    if (age % 40 == 0) sound(center(), SoundEvents.BREEZE_IDLE_GROUND, 0.35f, 0.6f);
                    if (age % 26 == 0) sound(center(), SoundEvents.SNOW_PLACE, 0.26f, 0.8f + rnd.nextFloat() * 0.25f);
                    if (age % 7 == 0) {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        double r = fieldR * Math.sqrt(rnd.nextDouble());
                        puff(home.add(Math.cos(a) * r, 0.1, Math.sin(a) * r), new Vec3(0, 0.005, 0),
                            30 + rnd.nextInt(14), 0.3f, 0.02f, OVERCAST, 0.16f * f);
                    }
                }
            }
            // keep bracing while the weather pours
            if (mode != Mode.CHILL) braceSelf(0.25f);
        }

        // Stepping runs every tick, even after the pour ends, so particles already in flight
        // finish falling.
        if (mode == Mode.RAIN) advanceDrops();
        if (mode == Mode.HAIL) advanceStones();
        if (snowing()) advanceFlakes();
        if (mode == Mode.CHILL) advancePieces();

        // Splashes expire after SPLASH_LIFE ticks even if they were never rendered.
        Iterator<Splash> it = splashes.iterator();
        while (it.hasNext()) if (age - it.next().born >= SPLASH_LIFE) it.remove();
    }

    // ---- render core -----------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // CHILL shows its ice pane where other modes show the call rings.
        if (mode == Mode.CHILL) renderPane(buffer, cam, t);
        else renderCall(buffer, cam, camLeft, camUp, t);

        switch (mode) {
            case RAIN -> {
                renderRain(buffer, cam, camLeft, camUp, t);
                renderSplashes(buffer, cam, t);
            }
            case SUN -> renderSun(buffer, cam, camLeft, camUp, t);
            case HAIL -> renderHailLight(buffer, cam, camLeft, camUp, t);
            case SNOW, CHILL -> renderSnowLight(buffer, cam, t);
        }

        if (answerAt >= 0) {
            // The sweep fades linearly from 1 at the answer to 0 after ANSWER_SWEEP ticks. Below
            // 0.03 it is skipped.
            float f = Math.max(0, 1f - (t - answerAt) / ANSWER_SWEEP);
            if (f > 0.03f) {
                if (mode != Mode.CHILL) {
                    // The call's last rings blow outward and vanish as the answer breaks.
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                        head().add(0, size() * 1.2, 0),
                        (float) (size() * (1.2 + (1 - f) * 5.0)),
                        0.25f * scale, ringColor(), 0.55f * f * fade, 30);
                }
                // The ground ring widens from size*0.8 to about size*0.8 + fieldR*0.8 as the sweep
                // fades, so it runs out across the field.
                FxGeometry.ring(buffer, cam, home.x, groundY + 0.05, home.z,
                    (float) (size() * 0.8 + (1 - f) * fieldR * 0.8),
                    0.45f * scale, ringColor(), 0.4f * f * fade, 34);
            }
        }
    }

    /**
     * renderCall draws each ring three times: the ring itself, a seal glyph that spins the
     * opposite way on odd rings, and a faint disc, all at the height and radius ring() gives.
     */
    private void renderCall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int k = 0; k < RINGS; k++) {
            double[] r = ring(k, t);
            // Rings not yet born, or nearly faded, are skipped.
            if (r == null || r[2] <= 0.02) continue;
            float a = (float) r[2];
            FxGeometry.ring(buffer, cam, home.x, r[0], home.z, (float) r[1],
                0.16f * scale, ringColor(), 0.55f * a * fade, 26);
            // counter-spinning seal
            FxGeometry.glyph(buffer, cam, home.x, r[0] + 0.03, home.z, (float) (r[1] * 0.92), 6,
                0.1f * scale, t * (k % 2 == 0 ? 0.05 : -0.05), CALL_EDGE,
                0.35f * a * fade, true);
            // faint disc filling the ring
            FxGeometry.disc(buffer, cam, new Vec3(home.x, r[0], home.z), new Vec3(0, 1, 0),
                (float) r[1], 18, ringColor(), CALL_LIGHT, 0.1f * a * fade, 0f);
        }
    }

    private void renderRain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // partial is the fraction of the current tick elapsed, clamped to 0..1, and is used to
        // lerp between prev and pos.
        float partial = Math.max(0, Math.min(1f, t - age));
        float f = fill(t) * hold();
        if (f <= 0.02f) return;
        Vec3[] pts = new Vec3[2];
        for (Drop d : drops) {
            // A jump of more than 5 blocks between ticks is drawn at the current position rather
            // than lerped.
            Vec3 at = d.prev.distanceToSqr(d.pos) > 25 ? d.pos : d.prev.lerp(d.pos, partial);
            pts[0] = at;
            // The streak reaches up from the drop and leans back against the drift, so it trails
            // the direction the drop moves.
            pts[1] = at.add(0, d.len, 0).subtract(lean.scale(d.len * 0.4));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.09f * scale, 0.035f * scale,
                PALE_BLUE, RAIN_BLUE, 0.75f * f * fade, 0.12f * f * fade);
        }
    }

    private void renderSplashes(VertexConsumer buffer, Vec3 cam, float t) {
        float h = hold();
        if (h <= 0.01f) return;
        for (Splash s : splashes) {
            // Splash rings grow from radius 0.12 to 0.67 over their life and fade as they grow.
            float life = (t - s.born) / (float) SPLASH_LIFE;
            if (life < 0 || life >= 1) continue;
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y, s.at.z, 0.12f + life * 0.55f,
                0.07f * scale, PALE_BLUE, 0.45f * (1 - life) * fade * h, 10);
        }
    }

    private void renderSun(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float f = fill(t) * hold();
        if (f <= 0.02f) return;
        Vec3 sun = sky(SUN_HEIGHT);
        // The sun's radius grows with fill, so the sun swells into view over the first ANSWER_FILL
        // ticks.
        float r = (float) (size() * 1.5 * f);

        // The body: bright core inside a wider amber halo.
        FxGeometry.sphereBand(buffer, cam, sun, new Vec3(0, 1, 0), r,
            -1.57f, 1.57f, 4, 14, GOLD, SUN_CORE, 0.55f * f * fade, 0.85f * f * fade);
        // Both bands span ±1.57 rad of latitude, so each is a full sphere. The halo sphere is 1.45
        // times wider and fainter than the core.
        FxGeometry.sphereBand(buffer, cam, sun, new Vec3(0, 1, 0), r * 1.45f,
            -1.57f, 1.57f, 3, 12, AMBER, GOLD, 0.16f * f * fade, 0.10f * f * fade);
        // Corona spines rotating slowly around the sun.
        for (int i = 0; i < CORONA_SPINES; i++) {
            // The spines rotate 0.018 rad per tick. The sine of i fixes each spine's tilt, and a
            // sine of t makes its reach pulse between 1.2 and 2.2 sun radii.
            double a = (Math.PI * 2 / CORONA_SPINES) * i + t * 0.018;
            double tilt = Math.sin(i * 1.7) * 0.5;
            Vec3 out = new Vec3(Math.cos(a), tilt, Math.sin(a)).normalize();
            double reach = r * (1.7 + 0.5 * Math.sin(t * 0.16 + i));
            FxGeometry.shard(buffer, cam, sun.add(out.scale(r * 0.9)), sun.add(out.scale(reach)),
                r * 0.2f, GOLD, SUN_CORE, 0.55f * f * fade);
        }

        // The shafts: light pillars from the sun down to the field, breathing.
        for (Shaft s : shafts) {
            Vec3 foot = shaftFoot(s, t);
            // breathe swings between 0.4 and 1.0. It widens the shaft's base and brightens its
            // glow, out of step across shafts because of their phases.
            float breathe = 0.7f + 0.3f * (float) Math.sin(t * 0.10 + s.phase);
            float top = (float) (size() * 0.9);
            float foundation = (float) (size() * 1.8 * breathe);
            // The wider, fainter cylinder is a glow around the brighter inner pillar.
            FxGeometry.cylinder(buffer, cam, sun, foot, top * 1.7f, foundation * 1.7f,
                10, SUN_CORE, GOLD, 0.06f * f * fade, 0.14f * f * breathe * fade);
            FxGeometry.cylinder(buffer, cam, sun, foot, top, foundation,
                10, SUN_CORE, GOLD, 0.22f * f * fade, 0.40f * f * breathe * fade);
            FxGeometry.disc(buffer, cam, foot.add(0, 0.05, 0), new Vec3(0, 1, 0),
                (float) (size() * 0.9 * breathe), 18, SUN_CORE, GOLD, 0.45f * f * fade, 0f);
            FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.06, foot.z,
                (float) (size() * 0.95 * breathe), 0.12f * scale, GOLD, 0.3f * f * fade, 16);
        }
    }

    private void renderHailLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float partial = Math.max(0, Math.min(1f, t - age));
        float h = hold();
        // Glinting highlights on the falling stones.
        for (Stone s : stones) {
            Vec3 at = s.prev.lerp(s.pos, partial);
            Vec3 axis = stoneAxis(s, t);
            // The glint swings between 0.35 and 1 on a period of about 28.6 ticks.
            float glint = (float) (0.35 + 0.65 * Math.max(0, Math.sin(t * 0.22 + s.glintPhase)));
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                at.subtract(axis.scale(s.size * 0.5)), at.add(axis.scale(s.size * 0.9)),
                s.size * 0.3f, ICE_WHITE, 0.75f * glint * fade * h);
        }
        // Frost arms flashing on settled stones at the peak of their glint.
        double lift = Math.cos(FROST_SPLAY);
        double out = Math.sin(FROST_SPLAY);
        for (Stone s : settled) {
            float glint = (float) Math.sin(t * 0.22 + s.glintPhase);
            // The frost flash shows only while the sine exceeds 0.88. That is roughly 1.08 to 2.07
            // rad of each cycle, about 16 percent of the time.
            if (glint <= 0.88f) continue;
            Vec3 base = new Vec3(s.pos.x, groundY + 0.02, s.pos.z);
            for (int k = 0; k < SETTLED_ARMS; k++) {
                // Arms sit 120 degrees apart starting at spinPhase. With two arms only the first
                // two of those three positions are drawn.
                double a = s.spinPhase + (Math.PI * 2 / 3) * k;
                Vec3 d = new Vec3(out * Math.cos(a), lift, out * Math.sin(a));
                // At 2.4 times the size, these arms are slightly longer than the 2.2 of
                // renderSettled, so the flash overreaches the resting frost.
                FxGeometry.shard(buffer, cam, base, base.add(d.scale(s.size * FROST_ARM[k] * 2.4)),
                    s.size * 0.30f, ICE_BLUE, SNOW_WHITE, 0.75f * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, s.pos.x, s.pos.y + s.size * 0.8, s.pos.z,
                0.14f, 0.05f, 4, ICE_WHITE, SNOW_WHITE, 0.28f * fade, t * 0.1f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Pieces are drawn before the fill check because the pane breaks at the answer, where fill
        // is still 0.
        if (mode == Mode.CHILL) renderPieces(fog, cam, t);
        float f = fill(t);
        if (f <= 0.02f) return;
        switch (mode) {
            case RAIN -> {
                // Rolling storm ceiling with bellies that hang below the deck.
                renderShell(fog, cam, CLOUD_HEIGHT, CLOUD_LAT, f, CLOUD_DARK, CLOUD, 0.5f, 0.28f);
                renderCloudBellies(fog, cam, t, f);
            }
            case HAIL -> {
                renderShell(fog, cam, CAP_HEIGHT, CAP_LAT, f, CAP_DARK, CAP, 0.44f, 0.22f);
                renderStones(fog, cam, t);
                renderSettled(fog, cam);
            }
            case SNOW, CHILL -> {
                renderShell(fog, cam, SNOW_HEIGHT, SNOW_LAT, f, OVERCAST_DEEP, OVERCAST, 0.34f, 0.2f);
                renderFlakes(fog, cam, t);
                renderBlanket(fog, cam, t);
            }
        }
    }

    private void renderShell(VertexConsumer fog, Vec3 cam, double height, float lat, float f,
                             int low, int high, float alphaLow, float alphaHigh) {
        float h = hold();
        if (h <= 0.01f) return;
        // The shell grows from 0.6 to its full radius as fill rises.
        float r = (float) (fieldR * SHELL_SPAN * (0.6 + 0.4 * f));
        // The centre is lowered by r*sin(lat), so the band's lower edge at latitude lat sits
        // exactly at groundY + height. The band then caps over the field up to the pole.
        Vec3 c = new Vec3(home.x, groundY + height - r * Math.sin(lat), home.z);
        FxGeometry.sphereBand(fog, cam, c, new Vec3(0, 1, 0), r,
            lat, 1.5707964f, 5, 30, low, high, alphaLow * fade * h, alphaHigh * fade * h);
    }

    private void renderCloudBellies(VertexConsumer fog, Vec3 cam, float t, float f) {
        // Low shade puffs hanging beneath the storm deck drift over the field.
        float h = hold();
        if (h <= 0.01f) return;
        // The lobes circle at three quarters of the full shell span and turn 0.01 rad per tick.
        double r = fieldR * SHELL_SPAN * 0.75;
        for (int i = 0; i < CLOUD_LOBES; i++) {
            double a = (Math.PI * 2 / CLOUD_LOBES) * i + t * 0.01;
            Vec3 at = home.add(Math.cos(a) * r, CLOUD_HEIGHT - 0.4, Math.sin(a) * r);
            FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), (float) (fieldR * 0.3),
                -0.6f, 0.4f, 2, 10, CLOUD_DARK, CLOUD, 0.45f * f * fade * h, 0.2f * f * fade * h);
        }
    }

    private void renderStones(VertexConsumer fog, Vec3 cam, float t) {
        // Falling stones as spinning ice shards.
        float partial = Math.max(0, Math.min(1f, t - age));
        float h = hold();
        if (h <= 0.01f) return;
        for (Stone s : stones) {
            Vec3 at = s.prev.lerp(s.pos, partial);
            Vec3 axis = stoneAxis(s, t);
            // The shard runs from 0.6 of the size behind the stone to a full size ahead, along the
            // spinning axis.
            FxGeometry.shard(fog, cam, at.subtract(axis.scale(s.size * 0.6)), at.add(axis.scale(s.size)),
                s.size * 0.55f, ICE_BLUE, ICE_WHITE, 0.92f * fade * h);
        }
    }

    private void renderSettled(VertexConsumer fog, Vec3 cam) {
        // Frost arms rising from every settled stone.
        double lift = Math.cos(FROST_SPLAY);
        double out = Math.sin(FROST_SPLAY);
        for (Stone s : settled) {
            // Arms start just above the ground, whatever height the stone itself rests at.
            Vec3 base = new Vec3(s.pos.x, groundY + 0.02, s.pos.z);
            for (int k = 0; k < SETTLED_ARMS; k++) {
                double a = s.spinPhase + (Math.PI * 2 / 3) * k;
                Vec3 d = new Vec3(out * Math.cos(a), lift, out * Math.sin(a));
                FxGeometry.shard(fog, cam, base, base.add(d.scale(s.size * FROST_ARM[k] * 2.2)),
                    s.size * 0.35f, ICE_BLUE, ICE_WHITE, 0.92f * fade);
            }
        }
    }

    private void renderSnowLight(VertexConsumer buffer, Vec3 cam, float t) {
        float g = blanketFill(t);
        if (g <= 0.02f) return;
        // The glow disc widens from 0.3 to 0.92 of fieldR as the blanket fills.
        FxGeometry.disc(buffer, cam, new Vec3(home.x, groundY + 0.06, home.z),
            new Vec3(0, 1, 0), (float) (fieldR * (0.3 + 0.62 * g)), 30,
            SNOW_WHITE, SNOW_SHADE, 0.10f * g * fade, 0.01f * g * fade);
    }

    private void renderFlakes(VertexConsumer fog, Vec3 cam, float t) {
        // Each flake is a short shard on a slowly turning, tilted axis.
        float partial = Math.max(0, Math.min(1f, t - age));
        float h = hold();
        if (h <= 0.01f) return;
        for (Flake fl : flakes) {
            Vec3 at = fl.prev.lerp(fl.pos, partial);
            // The axis leans about 0.38 off vertical and circles as turn advances, so each flake
            // slowly wobbles while it falls.
            Vec3 axis = new Vec3(Math.cos(fl.turn) * 0.38, 1, Math.sin(fl.turn) * 0.38)
                .normalize().scale(fl.w * 0.55);
            FxGeometry.shard(fog, cam, at.subtract(axis), at.add(axis), fl.w,
                SNOW_SHADE, SNOW_WHITE, 0.9f * fade * h);
        }
    }

    private void renderBlanket(VertexConsumer fog, Vec3 cam, float t) {
        // Snow cover disc plus small mounds where flakes landed.
        float g = blanketFill(t);
        if (g <= 0.02f) return;
        FxGeometry.disc(fog, cam, new Vec3(home.x, groundY + 0.04, home.z),
            new Vec3(0, 1, 0), (float) (fieldR * (0.3 + 0.62 * g)), 34,
            SNOW_WHITE, SNOW_SHADE, 0.42f * g * fade, 0.1f * g * fade);
        for (Flake fl : blanket) {
            // Each mound is a sphere band sunk 0.7 r below the ground, spanning latitudes 0.8 to
            // 1.4. It shows from about 0.02 r to 0.29 r above ground. For a w of 0.08, r is 0.34,
            // so the mound peaks near 0.1 blocks.
            float r = fl.w * 4.2f;
            FxGeometry.sphereBand(fog, cam, new Vec3(fl.pos.x, groundY - r * 0.7, fl.pos.z),
                new Vec3(0, 1, 0), r, 0.8f, 1.4f, 1, 6, SNOW_SHADE, SNOW_WHITE, 0.8f * fade, 0.62f * fade);
        }
    }

    // ---- the chill: breath, ice, pulverize -------------------------------------------

    private boolean snowing() {
        return mode == Mode.SNOW || mode == Mode.CHILL;
    }

    /** Breath heading (x,z) from the caster's yaw, falling back to the lean; cached once resolved. */
    private Vec3 breathDir() {
        // Once set, the heading never follows the caster again, so the pane and breath keep one
        // direction.
        if (breath != null) return breath;
        Entity user = targetEntity();
        if (user != null) {
            // Turns the entity's yaw into a horizontal facing vector, using the game's convention
            // that x is -sin and z is cos.
            double yaw = Math.toRadians(user.getYRot());
            breath = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        // Falls back to the lean if no entity is available or the vector is degenerate, and to the
        // x axis if the lean is zero too.
        if (breath == null || breath.lengthSqr() < 1.0e-6) {
            Vec3 f = lean.lengthSqr() > 1.0e-6 ? lean : new Vec3(1, 0, 0);
            breath = new Vec3(f.x, 0, f.z);
        }
        breath = breath.normalize();
        return breath;
    }

    private Vec3 paneCenter() {
        // Computed on first use and cached, so the pane stays where it formed even if the caster
        // moves.
        if (pane == null) pane = mouth().add(breathDir().scale(size() * 0.75));
        return pane;
    }

    private float paneRadius() {
        return (float) (size() * PANE_SPAN);
    }

    private float paneAlpha(float t) {
        // The pane exists only from paneForm until the answer and fades in over three ticks.
        if (t < paneForm || t >= answer) return 0;
        return Math.min(1f, (t - paneForm) / 3f);
    }

    private void coldShoulder() {
        // CHILL's call sequence runs only up to the answer tick.
        if (age > answer) return;
        if (age == CALL_START) {
            swaySelf(BREATH_START, 7f);
            sound(center(), SoundEvents.POWDER_SNOW_PLACE, 0.45f, 1.55f);
        }
        // From BREATH_START until the pane forms, each tick breathes three motes and a mist puff
        // along the breath heading.
        if (age >= BREATH_START && age < paneForm) {
            gatherSelf(0.22f);
            Vec3 from = mouth();
            Vec3 dir = breathDir();
            for (int i = 0; i < 3; i++) {
                mote(from.add(jitter(0.12)),
                    dir.scale(0.05 + rnd.nextDouble() * 0.05).add(jitter(0.015)),
                    16 + rnd.nextInt(8), 0.045f * scale, PALE_BLUE, SNOW_WHITE, -0.001f, 0.9f);
            }
            puff(from.add(dir.scale(0.3)).add(jitter(0.1)), dir.scale(0.04),
                18 + rnd.nextInt(8), 0.2f, 0.02f, OVERCAST, 0.13f);
        }
        // The form and crack sounds use the same cached pane centre that renderPane draws.
        if (age == paneForm) sound(paneCenter(), SoundEvents.GLASS_PLACE, 0.45f, 1.6f);
        if (age == paneCrack) sound(paneCenter(), SoundEvents.GLASS_BREAK, 0.4f, 1.75f);
    }

    private void breakPane() {
        Vec3 c = paneCenter();
        Vec3 dir = breathDir();
        Vec3 up = new Vec3(0, 1, 0);
        // side and up span the pane's plane; the breath direction is its normal, matching the disc
        // drawn in renderPane.
        Vec3 side = dir.cross(up);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        double r = paneRadius();
        for (int i = 0; i < PANE_SHARDS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Shards are scattered evenly over the pane's area, using the square root for uniform
            // density.
            double d = r * Math.sqrt(rnd.nextDouble());
            Piece piece = new Piece();
            piece.pos = c.add(side.scale(Math.cos(a) * d)).add(up.scale(Math.sin(a) * d));
            piece.prev = piece.pos;
            // Each shard flies outward from the centre at 0.015 to 0.035 per tick, with a small
            // initial downward push.
            piece.vel = piece.pos.subtract(c).normalize().scale(0.015 + rnd.nextDouble() * 0.02)
                .add(0, -0.02, 0); // burst straight out, then spill to the ground
            Vec3 axis = jitter(1);
            piece.spin = axis.lengthSqr() < 1.0e-6 ? up : axis.normalize();
            piece.turn = rnd.nextDouble() * Math.PI * 2;
            piece.turnSpeed = 0.06 + rnd.nextDouble() * 0.1;
            piece.len = (float) (0.09 + rnd.nextDouble() * 0.09);
            pieces.add(piece);
        }
    }

    private void advancePieces() {
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece piece = it.next();
            piece.prev = piece.pos;
            // Horizontal speed decays by 3 percent per tick while gravity adds 0.012 downward.
            // Pieces are removed on reaching the ground.
            piece.vel = new Vec3(piece.vel.x * 0.97, piece.vel.y - 0.012, piece.vel.z * 0.97);
            piece.pos = piece.pos.add(piece.vel);
            piece.turn += piece.turnSpeed;
            if (piece.pos.y <= groundY + 0.04) it.remove();
        }
    }

    private void renderPane(VertexConsumer buffer, Vec3 cam, float t) {
        float a = paneAlpha(t);
        if (a <= 0.02f) return;
        Vec3 c = paneCenter();
        Vec3 dir = breathDir();
        // The disc and thin rim cylinder face along the breath. The rim is 0.05 blocks thick.
        float r = paneRadius();
        // pale pane body with a thin icy rim
        FxGeometry.disc(buffer, cam, c, dir, r, 22, SNOW_WHITE, PALE_BLUE,
            0.16f * a * fade, 0.05f * a * fade);
        FxGeometry.cylinder(buffer, cam, c.subtract(dir.scale(0.025)), c.add(dir.scale(0.025)),
            r, r, 20, ICE_BLUE, ICE_WHITE, 0.40f * a * fade, 0.40f * a * fade);
        if (t < paneCrack) return;
        // radial cracks spreading across the pane just before it yields
        float run = Math.min(1f, (t - paneCrack) / 4f);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 side = dir.cross(up);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        for (int i = 0; i < PANE_CRACKS; i++) {
            // Seven cracks sit evenly around the pane, offset by 0.35 rad so none runs exactly
            // along side or up.
            double ang = (Math.PI * 2 / PANE_CRACKS) * i + 0.35;
            Vec3 out = side.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
            FxGeometry.shard(buffer, cam, c, c.add(out.scale(r * run)),
                0.03f * scale, ICE_WHITE, PALE_BLUE, 0.5f * a * fade);
        }
    }

    private void renderPieces(VertexConsumer fog, Vec3 cam, float t) {
        if (pieces.isEmpty()) return;
        float partial = Math.max(0, Math.min(1f, t - age));
        for (Piece piece : pieces) {
            Vec3 at = piece.prev.lerp(piece.pos, partial);
            // Mixing the spin axis with vertical by cos and sin of turn makes each bar tumble.
            Vec3 axis = piece.spin.scale(Math.cos(piece.turn))
                .add(new Vec3(0, 1, 0).scale(Math.sin(piece.turn) * 0.6));
            // Guards against a zero axis before normalising.
            if (axis.lengthSqr() < 1.0e-6) axis = new Vec3(0, 1, 0);
            axis = axis.normalize().scale(piece.len);
            FxGeometry.shard(fog, cam, at.subtract(axis), at.add(axis),
                piece.len * 0.55f, PALE_BLUE, ICE_WHITE, 0.88f * fade);
        }
    }

    private Vec3 stoneAxis(Stone s, float t) {
        // A settled stone's angle freezes at spinPhase. That same angle seeds its frost arms, so
        // the arms and the resting shard agree.
        double a = s.spinPhase + (s.resting ? 0 : t * s.spinSpeed);
        // spinU and spinV are orthonormal, so the result is always a unit vector circling in their
        // plane.
        return s.spinU.scale(Math.cos(a)).add(s.spinV.scale(Math.sin(a)));
    }
}
