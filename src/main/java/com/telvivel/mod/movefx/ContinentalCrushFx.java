/*
 * Stages a ground-quarry attack as a visual effect. Slabs are torn up around the target and flown
 * to seats in a hanging mass, then the mass is dropped onto the target, followed by rubble, a
 * raised rim and settling dust. The first tick, at age 1, builds every slab and fixes the scale,
 * and nothing else runs until then. onTick advances the shared state: the slab flags, the rubble
 * physics, the shadow ring points and the flash level. renderCore and renderDark only read that
 * state at a partial tick t. Timings are nominal tick counts that beat stretches to the effect's
 * real duration.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Continental Crush: slabs tear out of the ground around the target, lift into a
 * hanging mass above it, and the whole mass then drops onto the target, knocking it
 * down and throwing up a crater rim and tumbling rubble.
 *
 * <p><strong>Timeline</strong> (at nominal {@link #NOMINAL} ticks, all scaled by the
 * effect duration):
 * <ul>
 *   <li><b>quarry</b> -- from tick {@value #QUARRY_START}, one of {@value #SLABS} slabs
 *       tears out every {@value #SLAB_STAGGER} ticks and flies {@value #SLAB_FLIGHT}
 *       ticks to its seat in the mass; the shadow under the target grows as they seat.</li>
 *   <li><b>{@value #DROP_TICK} drop</b> -- the mass falls for {@value #FALL_TICKS} ticks,
 *       trailing dust and rings while the shadow shrinks.</li>
 *   <li><b>{@value #CRUSH_TICK} crush</b> -- the target is struck and knocked down, a
 *       flash, rubble and a rising rim of plates.</li>
 *   <li><b>aftermath</b> -- dust rolls outward for {@value #DUST_TICKS} ticks and motes
 *       drift up.</li>
 * </ul>
 */
final class ContinentalCrushFx extends AbstractMoveFx {

    private static final int GRANITE = 0xFF8C8177;
    private static final int GRANITE_DARK = 0xFF4A443E;
    private static final int BASALT = 0xFF2E2A26;
    private static final int SHADOW = 0xFF14110E;
    private static final int DUST = 0xFFC0A883;
    private static final int PALE_DUST = 0xFFE3D3B4;
    private static final int GOLD_MOTE = 0xFFFFE3A6;
    private static final int SEAM = 0xFFD9C08A;

    /**
     * Every tick constant below is on this nominal timeline. They are only used after being passed
     * through beat.
     */
    private static final int NOMINAL = 104;
    private static final int QUARRY_START = 2;
    private static final int SLAB_STAGGER = 2;
    private static final int SLAB_FLIGHT = 16;
    /**
     * Slab seats are spread by index over these twelve slots, and fill counts seated slabs against
     * this total.
     */
    private static final int SLABS = 12;
    private static final int DROP_TICK = 48;
    private static final int FALL_TICKS = 12;
    private static final int CRUSH_TICK = 60;
    private static final int DUST_TICKS = 30;
    private static final int RIM_RISE = 5;
    private static final int RUBBLE = 34;
    private static final int RIM_PLATES = 18;
    private static final int SHADOW_RINGS = 3;
    private static final int SHADOW_SEGS = 20;
    private static final int HOOPS = 5;
    private static final int SEAM_SEGS = 7;
    private static final int SEAM_LIFE = 26;
    /**
     * MASS_SPAN scales the mass radius from the reach scale. HANG sets how many mass radii the
     * anvil sits above the floor. FLOOR_LIFT raises ground-drawn points just off the surface.
     */
    private static final double MASS_SPAN = 2.8;
    private static final double HANG = 3.4;
    private static final double FLOOR_LIFT = 0.05;
    /**
     * Applied once per tick to rubble velocity: gravity is subtracted first, then the whole vector
     * is multiplied by the drag.
     */
    private static final float RUBBLE_GRAVITY = 0.062f;
    private static final float RUBBLE_DRAG = 0.986f;
    private static final float SINK = 0.40f;

    /** One quarried slab: a chunk torn from the ground near the target, lifted to a seat in the hanging crown. */
    private static final class Slab {
        /**
         * root, seat and the three size fields are fixed when the slab is quarried. Only landed
         * changes afterwards, and it changes once, in seat.
         */
        Vec3 root;          // where it was quarried (a ground point)
        Vec3 seat;          // its place in the gathered mass, relative to the mass centre
        /**
         * A nominal tick; lift passes it through beat before comparing it with the age.
         */
        int born;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        boolean landed;
    }

    /** A tumbling lump broken off when the mass hits. */
    private static final class Lump {
        Vec3 pos, vel;
        double yaw, spin;
        float hx, hy, hz;
        long seed;
        /**
         * NaN means no landing height has been chosen yet. It is set once, on the first tick the
         * lump moves downward, and kept from then on.
         */
        double restY = Double.NaN;
        boolean rested;
    }

    /** A rim-ejecta plate thrown up around the crater rim at impact. */
    private static final class Rim {
        /**
         * base is a ground point on the crater rim. lean is a unit direction that the plate's tip
         * grows along.
         */
        Vec3 base, lean;
        float width, height;
    }

    /** A fracture seam left on the ground where a slab tore out. */
    private static final class Seam {
        /**
         * Seven ground points joined in order by six segments when drawn.
         */
        Vec3[] pts = new Vec3[SEAM_SEGS];
        int born;
    }

    private final List<Slab> slabs = new ArrayList<>();
    private final List<Lump> lumps = new ArrayList<>();
    private final List<Rim> rim = new ArrayList<>();
    private final List<Seam> seams = new ArrayList<>();
    /** Shadow ring points, [ring][segment], rebuilt every other tick until the crush. */
    private final Vec3[][] shadow = new Vec3[SHADOW_RINGS][SHADOW_SEGS + 1];

    /**
     * Hanging centre of the mass; it stays null until quarry runs on the first tick.
     */
    private Vec3 anvil;
    /**
     * The size scale for the whole effect: the larger bounding-box extent of caster and target. It
     * is set once in quarry.
     */
    private double stage;
    /**
     * Set to 1 on impact and multiplied by 0.84 each tick. It passes below the 0.04 draw cutoff
     * after 19 ticks.
     */
    private float flash;
    private boolean built;
    private boolean crushed;

    ContinentalCrushFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Stretches a nominal tick to the real duration, rounding to the nearest tick and never going
     * below 1. With a duration of 52, DROP_TICK 48 becomes 24 and CRUSH_TICK 60 becomes 30.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Falls back to the given direction when the vector is near zero length. This stops random
     * directions that happen to be almost zero from producing NaN components.
     */
    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() > 1.0E-9 ? v.normalize() : fallback;
    }

    /**
     * Uses the posed target box when there is one and the plain target box otherwise, and returns
     * its largest side.
     */
    private double targetReach() {
        AABB b = posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double userReach() {
        AABB b = posedUserBox();
        // Without a posed caster box, takes 80% of the target's reach, but never less than 1
        // block.
        if (b == null) return Math.max(targetReach() * 0.8, 1.0);
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Radius of the gathered mass, scaled from the larger of the two reaches. */
    private float massRadius() {
        return (float) (stage * MASS_SPAN);
    }

    /**
     * The crater reaches 35% beyond the mass radius; rim plates, flash and dust are laid out on
     * it.
     */
    private float craterRadius() {
        return massRadius() * 1.35f;
    }

    /** Quarry the slabs and fix their seats in the hanging crown. */
    private void quarry() {
        built = true;
        stage = Math.max(userReach(), targetReach());
        Vec3 floor = groundAt(targetCenter.x, targetCenter.z);
        // The anvil is hung above the ground under the target by HANG mass radii plus the target's
        // reach. For example, with stage 2 the mass radius is 5.6, so the anvil sits 19.04 + 2
        // blocks above the floor.
        anvil = floor.add(0.0, massRadius() * HANG + targetReach(), 0.0);
        // Slab roots spread further when the caster stands further away horizontally from the
        // target.
        double spread = stage * 5.0
                + source.subtract(targetCenter).horizontalDistance() * 0.6;
        for (int i = 0; i < SLABS; i++) {
            Slab s = new Slab();
            // Slabs are evenly spaced around the target with up to 0.5 rad of jitter. The sqrt on
            // the random radius spreads roots evenly by area between stage*1.6 and stage*1.6 +
            // spread.
            double a = (Math.PI * 2.0 / SLABS) * i + rnd.nextDouble() * 0.5;
            double r = stage * 1.6 + Math.sqrt(rnd.nextDouble()) * spread;
            double x = targetCenter.x + Math.cos(a) * r;
            double z = targetCenter.z + Math.sin(a) * r;
            s.root = groundAt(x, z);
            // The acos term spaces the heights evenly in cosine, and the fixed turn per index
            // scatters the longitudes. Together they spread the twelve seats over a sphere, which
            // is then squashed to 75% height and scaled to 74% of the mass radius.
            double lat = Math.acos(1.0 - 2.0 * ((i + 0.5) / SLABS));
            double lon = i * 2.39996;
            s.seat = new Vec3(Math.sin(lat) * Math.cos(lon), Math.cos(lat) * 0.75, Math.sin(lat) * Math.sin(lon))
                    .scale(massRadius() * 0.74);
            // At nominal timing the slabs tear out at ticks 2, 4 and so on up to 24. With a
            // 16-tick flight, the last one is seated by tick 40, which is before the drop at 48.
            s.born = QUARRY_START + i * SLAB_STAGGER;
            s.hx = (float) (stage * (0.60 + rnd.nextDouble() * 0.35));
            s.hy = s.hx * (0.45f + rnd.nextFloat() * 0.40f);
            s.hz = s.hx * (0.70f + rnd.nextFloat() * 0.50f);
            s.yaw = rnd.nextDouble() * Math.PI;
            s.spin = (rnd.nextDouble() - 0.5) * 0.22;
            s.seed = rnd.nextLong();
            slabs.add(s);
        }
    }

    /**
     * Flight progress clamped to 0..1. It is 0 before the slab tears out, and reaches 1 once
     * beat(SLAB_FLIGHT) ticks have passed since then.
     */
    private float lift(Slab s, float t) {
        return Math.max(0f, Math.min(1f, (t - beat(s.born)) / (float) beat(SLAB_FLIGHT)));
    }

    private Vec3 slabAt(Slab s, float t) {
        float k = lift(s, t);
        // A smoothstep ease, so the slab starts and stops gently. The sin(k*pi) term adds an arc
        // that peaks at stage*1.6 halfway through the flight.
        float ease = k * k * (3f - 2f * k);
        // The target is the seat offset from the current mass centre, so slabs still in flight
        // follow the mass if it is already falling.
        Vec3 top = massCenter(t).add(s.seat);
        Vec3 at = s.root.lerp(top, ease);
        return at.add(0.0, Math.sin(k * Math.PI) * stage * 1.6, 0.0);
    }

    /** The mass centre: holding at the anvil, then plummeting to the impact point. */
    private Vec3 massCenter(float t) {
        // Before quarry has run there is no anvil, so the target centre is used instead.
        if (anvil == null) return targetCenter;
        int drop = beat(DROP_TICK);
        if (t <= drop) return anvil;
        Vec3 down = groundAt(targetCenter.x, targetCenter.z).add(0.0, massRadius() * 0.55, 0.0);
        float k = Math.min(1f, (t - drop) / (float) beat(FALL_TICKS));
        // Easing by k squared makes the fall speed up. It ends with the centre 0.55 mass radii
        // above the ground under the target.
        return anvil.lerp(down, k * k);
    }

    /**
     * The fraction of slabs that are fully seated at time t, in steps of 1/12. The shadow and the
     * central boulder size themselves by it.
     */
    private float fill(float t) {
        int done = 0;
        for (Slab s : slabs) if (lift(s, t) >= 1f) done++;
        return done / (float) SLABS;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            quarry();
            braceSelf(1.0f);
            sound(casterGround(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.7f, 0.5f);
            sound(casterGround(), SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.5f);
            traumaNear(0.18f, 40);
        }
        // Every later step reads slabs, stage and anvil, so nothing runs before the first tick has
        // built them.
        if (!built) return;

        // tearOut must run before seat so that a slab's tear-out tick is handled first. seat then
        // flags each slab exactly once, on the first tick its lift reaches 1.
        tearOut();
        seat();
        int drop = beat(DROP_TICK);
        int crushTick = beat(CRUSH_TICK);

        if (age == drop) {
            sound(anvil, SoundEvents.WITHER_BREAK_BLOCK, 1.0f, 0.5f);
            sound(anvil, SoundEvents.SAND_FALL, 0.9f, 0.5f);
            traumaNear(0.30f, 40);
        }
        if (age > drop && age < crushTick) falling();
        // The crushed flag makes the impact fire only once, even if the crush tick is seen again.
        if (age == crushTick && !crushed) crush();
        if (age > crushTick) settle(crushTick);
        // The shadow is rebuilt up to and including the crush tick, then frozen. renderShadow
        // stops drawing it once crushed is set.
        if (age <= crushTick) buildShadow();
        advanceLumps();
        flash *= 0.84f;
    }

    /** Slabs tearing free: tear line, quarry puffs. */
    private void tearOut() {
        for (Slab s : slabs) {
            // beat(s.born) equals the age on exactly one tick, so each slab's tear-out runs
            // exactly once.
            if (age == beat(s.born)) {
                sound(s.root, SoundEvents.STONE_BREAK, 0.85f, 0.5f + rnd.nextFloat() * 0.18f);
                sound(s.root, SoundEvents.GRAVEL_BREAK, 0.6f, 0.55f);
                traumaNear(0.12f, 34);
                Seam seam = new Seam();
                seam.born = age;
                Vec3 run = unit(new Vec3(rnd.nextDouble() - 0.5, 0.0, rnd.nextDouble() - 0.5), new Vec3(1, 0, 0));
                Vec3 across = new Vec3(-run.z, 0, run.x);
                for (int q = 0; q < SEAM_SEGS; q++) {
                    // f runs from -1 to 1 over the seven points, so the seam stretches ±2.4 times
                    // the slab's hx along a random ground direction. Each point is jittered by up
                    // to ±0.5 hx sideways.
                    double f = (q / (double) (SEAM_SEGS - 1) - 0.5) * 2.0;
                    double x = s.root.x + run.x * f * s.hx * 2.4 + across.x * (rnd.nextDouble() - 0.5) * s.hx;
                    double z = s.root.z + run.z * f * s.hx * 2.4 + across.z * (rnd.nextDouble() - 0.5) * s.hx;
                    seam.pts[q] = groundAt(x, z).add(0.0, FLOOR_LIFT, 0.0);
                }
                seams.add(seam);
                for (int p = 0; p < 12; p++) {
                    Vec3 out = unit(new Vec3(rnd.nextDouble() - 0.5, 0.0, rnd.nextDouble() - 0.5), new Vec3(1, 0, 0));
                    puff(s.root.add(out.scale(s.hx * 0.9)).add(0, 0.08, 0),
                            out.scale(0.06 + rnd.nextDouble() * 0.07).add(0, 0.06 + rnd.nextDouble() * 0.05, 0),
                            30 + rnd.nextInt(16), 0.44f, 0.055f, DUST, 0.40f, 0.002f, 0.92f);
                }
            }
        }
        for (Slab s : slabs) {
            float k = lift(s, age);
            // Only slabs in mid-flight shed dust, and only on even ticks. Seated slabs and slabs
            // not yet torn out are skipped.
            if (k <= 0f || k >= 1f) continue;
            if (age % 2 != 0) continue;
            Vec3 at = slabAt(s, age);
            puff(at.add(jitter(s.hx)), new Vec3(0, -0.04 - rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    26 + rnd.nextInt(12), 0.36f, 0.05f, DUST, 0.34f, 0.0016f, 0.93f);
            if (rnd.nextInt(3) == 0) {
                mote(at.add(jitter(s.hx * 1.2)), jitter(0.03).add(0, -0.03, 0), 20, 0.07f, GOLD_MOTE, PALE_DUST, 0.0012f, 0.97f);
            }
        }
    }

    /** A slab seating into the hanging crown: thud, seat puff. */
    private void seat() {
        for (Slab s : slabs) {
            // The landed flag limits the seating thud to one per slab. Slabs still in flight keep
            // being checked on every tick.
            if (s.landed || lift(s, age) < 1f) continue;
            s.landed = true;
            Vec3 at = massCenter(age).add(s.seat);
            sound(at, SoundEvents.ANVIL_LAND, 0.8f, 0.5f + rnd.nextFloat() * 0.15f);
            sound(at, SoundEvents.DEEPSLATE_PLACE, 0.7f, 0.55f);
            traumaNear(0.14f, 40);
            for (int p = 0; p < 10; p++) {
                // Dust bursts outward from the seat's direction, with jitter around the mass
                // centre. An upward direction is used if the jitter cancels the seat out.
                Vec3 out = unit(s.seat.add(jitter(massRadius() * 0.5)), new Vec3(0, 1, 0));
                puff(at.add(out.scale(s.hx * 0.6)), out.scale(0.07 + rnd.nextDouble() * 0.06),
                        28 + rnd.nextInt(14), 0.46f, 0.06f, DUST, 0.36f, 0.0014f, 0.94f);
            }
        }
    }

    /** The mass plunges: dust streaming off it, falling motes and a rushing whirl. */
    private void falling() {
        Vec3 at = massCenter(age);
        // Six dust puffs per tick are placed on the surface of the falling mass, at 95% of its
        // radius, and given an upward push.
        for (int i = 0; i < 6; i++) {
            Vec3 out = unit(jitter(1.0), new Vec3(0, 1, 0));
            puff(at.add(out.scale(massRadius() * 0.95)), out.scale(0.05).add(0, 0.12, 0),
                    26 + rnd.nextInt(12), 0.50f, 0.06f, DUST, 0.34f, 0.0f, 0.95f);
        }
        for (int i = 0; i < 4; i++) {
            mote(at.add(jitter(massRadius())), new Vec3(0, -0.22 - rnd.nextDouble() * 0.12, 0),
                    14, 0.09f, PALE_DUST, DUST, 0.004f, 0.97f);
        }
        if (age % 2 == 0) sound(at, SoundEvents.BREEZE_WHIRL, 0.6f, 0.6f);
    }

    /** The crash: the world breaks. */
    private void crush() {
        crushed = true;
        flash = 1.0f;
        Vec3 floor = groundAt(targetCenter.x, targetCenter.z);

        // strikeTarget runs before any rubble exists, and only on this single impact tick.
        strikeTarget(2.4f, React.KNOCKDOWN);
        traumaNear(1.0f, 46);
        sound(floor, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
        sound(floor, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        sound(floor, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.5f);
        sound(floor, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f);
        sound(floor, SoundEvents.RAVAGER_ROAR, 0.8f, 0.5f);

        // Rubble and rim plates are built here and then only moved or drawn. renderRim and
        // renderLumps do nothing until these lists are filled.
        breakUp(floor);
        raiseRim(floor);

        for (int i = 0; i < 40; i++) {
            // The low upward bias of up to 0.25 keeps this dust ring hugging the ground.
            Vec3 out = unit(new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.25, rnd.nextDouble() - 0.5),
                    new Vec3(1, 0, 0));
            puff(floor.add(out.scale(craterRadius() * 0.5)).add(0, 0.12, 0),
                    out.scale(0.18 + rnd.nextDouble() * 0.22).add(0, 0.06 + rnd.nextDouble() * 0.08, 0),
                    40 + rnd.nextInt(22), 0.70f, 0.09f, DUST, 0.50f, 0.0016f, 0.94f);
        }
        for (int i = 0; i < 30; i++) {
            Vec3 out = unit(new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble(), rnd.nextDouble() - 0.5), new Vec3(0, 1, 0));
            mote(floor.add(0, stage * 0.3, 0), out.scale(0.3 + rnd.nextDouble() * 0.4),
                    22 + rnd.nextInt(14), 0.10f, GOLD_MOTE, PALE_DUST, 0.010f, 0.96f);
        }
    }

    private void breakUp(Vec3 floor) {
        for (int i = 0; i < RUBBLE; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Lump l = new Lump();
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Lumps start within 70% of the mass radius horizontally, at 20–90% of it in height.
            // Their outward speed is 0.24–0.70 blocks per tick, and their upward speed 0.28–0.62.
            l.pos = floor.add(out.scale(massRadius() * rnd.nextDouble() * 0.7))
                    .add(0.0, massRadius() * (0.2 + rnd.nextDouble() * 0.7), 0.0);
            l.vel = out.scale(0.24 + rnd.nextDouble() * 0.46).add(0.0, 0.28 + rnd.nextDouble() * 0.34, 0.0);
            l.hx = (float) (stage * (0.16 + rnd.nextDouble() * 0.34));
            l.hy = l.hx * (0.6f + rnd.nextFloat() * 0.5f);
            l.hz = l.hx * (0.7f + rnd.nextFloat() * 0.55f);
            l.yaw = rnd.nextDouble() * Math.PI;
            l.spin = (rnd.nextDouble() - 0.5) * 0.4;
            l.seed = rnd.nextLong();
            lumps.add(l);
        }
    }

    private void raiseRim(Vec3 floor) {
        float r = craterRadius();
        for (int i = 0; i < RIM_PLATES; i++) {
            // Eighteen plates sit evenly around the crater rim with up to 0.12 rad of jitter.
            double a = (Math.PI * 2.0 / RIM_PLATES) * i + rnd.nextDouble() * 0.12;
            double x = floor.x + Math.cos(a) * r;
            double z = floor.z + Math.sin(a) * r;
            Rim p = new Rim();
            p.base = groundAt(x, z);
            // Leaning by 0.55 outward for each 1 upward tilts each plate about 29 degrees away
            // from the centre.
            p.lean = unit(new Vec3(Math.cos(a) * 0.55, 1.0, Math.sin(a) * 0.55), new Vec3(0, 1, 0));
            p.width = (float) (stage * (0.22 + rnd.nextDouble() * 0.16));
            p.height = (float) (stage * (0.70 + rnd.nextDouble() * 0.55));
            rim.add(p);
        }
    }

    private void settle(int crushTick) {
        int since = age - crushTick;
        // For beat(DUST_TICKS) ticks after impact, three dust puffs go out on even ticks. They are
        // placed on a ring that grows by 22% of the crater radius each tick, so ten ticks in it is
        // at 3.2 crater radii.
        if (since < beat(DUST_TICKS) && age % 2 == 0) {
            Vec3 floor = groundAt(targetCenter.x, targetCenter.z);
            for (int k = 0; k < 3; k++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                double r = craterRadius() * (1.0 + since * 0.22);
                Vec3 at = groundAt(floor.x + out.x * r, floor.z + out.z * r);
                puff(at.add(0, 0.12, 0), out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.035, 0),
                        44 + rnd.nextInt(20), 0.66f, 0.08f, DUST, 0.34f, 0.0012f, 0.95f);
            }
        }
        // Slow rising motes keep being added every third tick until the effect ends.
        if (age % 3 == 0) {
            Vec3 floor = groundAt(targetCenter.x, targetCenter.z);
            mote(floor.add(jitter(craterRadius() * 2.0)).add(0.0, 0.5 + rnd.nextDouble() * stage * 2.0, 0.0),
                    new Vec3(0, 0.008, 0).add(jitter(0.01)), 44, 0.06f, GOLD_MOTE, PALE_DUST, -0.0004f, 0.99f);
        }
    }

    private void advanceLumps() {
        for (Lump l : lumps) {
            if (l.rested) continue;
            l.vel = l.vel.add(0, -RUBBLE_GRAVITY, 0).scale(RUBBLE_DRAG);
            // The landing height is fixed once, the first time the lump is falling. It is the
            // surface under that point plus 60% of hy, so later horizontal drift does not change
            // where it stops.
            if (l.vel.y < 0 && Double.isNaN(l.restY)) {
                l.restY = surfaceUnder(l.pos.x, l.pos.z, targetBox.minY) + l.hy * 0.6f;
            }
            Vec3 next = l.pos.add(l.vel);
            if (!Double.isNaN(l.restY) && next.y <= l.restY) {
                next = new Vec3(next.x, l.restY, next.z);
                // Faster than 0.18 blocks per tick downward, the lump bounces: 26% of its vertical
                // speed and 40% of its horizontal speed and spin are kept. A drop at -0.5 bounces
                // back up at 0.13. Slower impacts stop the lump for good.
                if (l.vel.y < -0.18) {
                    l.vel = new Vec3(l.vel.x * 0.40, -l.vel.y * 0.26, l.vel.z * 0.40);
                    l.spin *= 0.40;
                    sound(next, SoundEvents.STONE_FALL, 0.45f, 0.55f + rnd.nextFloat() * 0.35f);
                    puff(next.add(0, 0.06, 0), new Vec3(0, 0.04, 0), 24, 0.36f, 0.05f, DUST, 0.34f, 0.0014f, 0.92f);
                } else {
                    l.vel = Vec3.ZERO;
                    l.spin = 0.0;
                    l.rested = true;
                }
            }
            l.pos = next;
            l.yaw += l.spin;
        }
    }

    /** The shadow under the target: grows as slabs seat, shrinks while the mass falls. */
    private void buildShadow() {
        // The shadow only updates on even ticks, and not at all until at least one slab has
        // seated. One seated slab gives a fill of 1/12, which is above the 0.02 cutoff.
        if (age % 2 != 0) return;
        Vec3 c = groundAt(targetCenter.x, targetCenter.z);
        float f = fill(age);
        if (f <= 0.02f) return;
        // The scale stays at full size while the mass hangs. During the fall it shrinks linearly
        // to 55%.
        float k = age <= beat(DROP_TICK) ? 1.0f : 1.0f - 0.45f * Math.min(1f, (age - beat(DROP_TICK)) / (float) beat(FALL_TICKS));
        for (int ring = 0; ring < SHADOW_RINGS; ring++) {
            // The three rings sit at 34%, 67% and 100% of the mass radius times fill times that
            // scale.
            float r = massRadius() * f * k * (0.34f + 0.33f * ring);
            // SHADOW_SEGS + 1 points are written because the last angle is a full turn. That point
            // repeats the first one, which closes the loop for renderShadow.
            for (int i = 0; i <= SHADOW_SEGS; i++) {
                double a = (Math.PI * 2.0 / SHADOW_SEGS) * i;
                shadow[ring][i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, FLOOR_LIFT, 0);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!built) return;

        renderSeams(buffer, cam, camLeft, camUp, t);
        renderHoops(buffer, cam, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    private void renderSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Seam s : seams) {
            // The seam's age as a fraction of its lifetime. The seam is drawn only while that
            // fraction is strictly between 0 and 1.
            float k = (t - s.born) / beat(SEAM_LIFE);
            if (k <= 0f || k >= 1f) continue;
            // The opacity falls off as the square of the remaining life. The width narrows to half
            // as the seam ages.
            float a = (1f - k) * (1f - k) * fade;
            for (int i = 0; i < SEAM_SEGS - 1; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, s.pts[i], s.pts[i + 1],
                        (float) (stage * 0.09 * (1f - k * 0.5f)), SEAM, 0.55f * a);
            }
        }
    }

    private void renderHoops(VertexConsumer buffer, Vec3 cam, float t) {
        int drop = beat(DROP_TICK);
        int crushTick = beat(CRUSH_TICK);
        // Hoops only show between the drop and the impact. Their opacity ramps up with the fall
        // progress k.
        if (t < drop || t > crushTick) return;
        float k = Math.min(1f, (t - drop) / (float) beat(FALL_TICKS));
        Vec3 c = massCenter(t);
        for (int h = 0; h < HOOPS; h++) {
            // f runs from 0.2 to 1.0. Each hoop sits higher, from 0.92 to 2.2 mass radii above the
            // centre, is wider, from 1.2 to 1.9 radii, and is fainter than the last.
            float f = (h + 1) / (float) HOOPS;
            Vec3 at = c.add(0.0, massRadius() * (0.6 + 1.6 * f), 0.0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, new Vec3(0, 1, 0),
                    massRadius() * (1f + 0.9f * f), massRadius() * 0.05f, PALE_DUST,
                    0.26f * k * (1f - f * 0.6f) * fade, 26);
        }
    }

    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The flash stops drawing once its level falls below 0.04.
        if (flash <= 0.04f) return;
        Vec3 c = groundAt(targetCenter.x, targetCenter.z);
        // As the flash decays, the disc spreads from the crater radius out to 3.6 times it. The
        // ring around the target grows from 1 to 5.5 reaches.
        FxGeometry.disc(buffer, cam, c.add(0, 0.07, 0), new Vec3(0, 1, 0),
                craterRadius() * (1f + 2.6f * (1f - flash)), 28, PALE_DUST, DUST, 0.42f * flash * fade, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (targetReach() * (1.0 + 4.5 * (1f - flash))),
                (float) (targetReach() * 0.12), PALE_DUST, 0.45f * flash * fade, 30);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!built) return;

        renderShadow(fog, cam, t);
        renderMass(fog, cam, t);
        renderRim(fog, cam, t);
        renderLumps(fog, cam, t);
    }

    private void renderShadow(VertexConsumer fog, Vec3 cam, float t) {
        // A null first point means buildShadow has not yet written any ring.
        if (crushed || shadow[0][0] == null) return;
        float f = fill(t);
        if (f <= 0.02f) return;
        float a = 0.42f * f * fade;
        // Only two bands are drawn, between rings 0–1 and 1–2. Each quad is darker toward the
        // centre: the inner band runs from a to 0.62a, and the outer band from 0.75a to 0.24a.
        for (int ring = 0; ring < SHADOW_RINGS - 1; ring++) {
            float aIn = a * (1f - ring * 0.25f);
            float aOut = a * (1f - (ring + 1) * 0.38f);
            for (int i = 0; i < SHADOW_SEGS; i++) {
                Vec3 p0 = shadow[ring][i], p1 = shadow[ring][i + 1];
                Vec3 p2 = shadow[ring + 1][i + 1], p3 = shadow[ring + 1][i];
                FxGeometry.quadShaded(fog, cam,
                        p0.x, p0.y, p0.z, SHADOW, aIn, p1.x, p1.y, p1.z, SHADOW, aIn,
                        p2.x, p2.y, p2.z, SHADOW, aOut, p3.x, p3.y, p3.z, SHADOW, aOut);
            }
        }
    }

    private void renderMass(VertexConsumer fog, Vec3 cam, float t) {
        if (crushed) return;
        Vec3 c = massCenter(t);
        float f = fill(t);
        if (f > 0.05f) {
            // The central body grows with the seated fraction up to 62% of the mass radius. Its
            // fixed seed keeps its shape the same from frame to frame.
            float r = massRadius() * 0.62f * f;
            FxGeometry.boulder(fog, cam, c, r * 1.15f, r * 0.9f, r * 1.05f, 0.34f, 5501L, t * 0.004,
                    BASALT, GRANITE_DARK, 0.98f * fade);
        }
        for (Slab s : slabs) {
            float k = lift(s, t);
            if (k <= 0f) continue;
            Vec3 at = slabAt(s, t);
            // Seated slabs keep their fixed yaw. Slabs not yet seated add their spin times the
            // offset of t from the current age.
            double yaw = s.landed ? s.yaw : s.yaw + s.spin * (t - age);
            FxGeometry.boulder(fog, cam, at, s.hx, s.hy, s.hz, 0.34f, s.seed, yaw,
                    GRANITE, BASALT, 0.98f * fade);
        }
    }

    private void renderRim(VertexConsumer fog, Vec3 cam, float t) {
        if (rim.isEmpty()) return;
        // Plates grow along their lean from zero to full height over beat(RIM_RISE) ticks after
        // impact.
        float k = Math.min(1f, (t - beat(CRUSH_TICK)) / (float) beat(RIM_RISE));
        if (k <= 0f) return;
        for (Rim p : rim) {
            Vec3 tip = p.base.add(p.lean.scale(p.height * k));
            FxGeometry.shard(fog, cam, p.base, tip, p.width, GRANITE, GRANITE_DARK, 0.96f * fade);
        }
    }

    private void renderLumps(VertexConsumer fog, Vec3 cam, float t) {
        for (Lump l : lumps) {
            // The yaw advances by spin once per tick in advanceLumps. Here it is extended by spin
            // times the offset of t from the age, so the turn looks smooth between ticks. Lumps at
            // rest stop turning.
            double yaw = l.rested ? l.yaw : l.yaw + l.spin * (t - age);
            FxGeometry.boulder(fog, cam, l.pos, l.hx, l.hy, l.hz, 0.36f, l.seed,
                    yaw, GRANITE, BASALT, 0.97f * fade);
        }
    }
}
