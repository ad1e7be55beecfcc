package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gravitational Apple move FX (visual only): an apple lifts off the caster,
 * climbs to hang high over the target, then drops on it and shatters into
 * chunks and pulp; landing shakes nearby viewers, followed by a series of
 * press rings descending to the ground and a growing pulp field that drips.
 * Everything scales to the target's bounding box; gather, channel and crush
 * cues fire on the caster.
 *
 * <p>Timeline (design ticks, scaled to the move's duration): 0–18 gather and
 * climb, 19–22 hang, 22–30 fall, 30 landing, four press steps between 30 and
 * 40, 40 the pulp field grows and starts dripping, 52 move end.</p>
 */
final class GravAppleFx extends AbstractMoveFx {

    // Palette: red apple with gold highlights, pale press rings, dark pulp.
    private static final int APPLE_RED = 0xFFD2382A;
    private static final int APPLE_GOLD = 0xFFF2B33C;
    private static final int APPLE_DARK = 0xFF6D1710;
    private static final int STEM = 0xFF5A4322;
    private static final int LEAF = 0xFF4E9A2E;
    private static final int PRESS_WHITE = 0xFFFFF6E0;
    private static final int GOLD = 0xFFFFD766;
    private static final int PULP = 0xFFE7CB8E;
    private static final int PULP_DARK = 0xFF8A6B37;
    private static final int SHADOW = 0xFF120D08;
    private static final int DUST = 0xFF4A4034;

    private static final class Chunk {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        long seed;
        double yaw, spin;
        int age, life;
        boolean down;
    }

    private static final int CLIMB_END = 18;
    private static final int FALL_START = 22;
    private static final int LAND_TICK = 30;
    private static final int PRESS_STEPS = 4;
    private static final int RUNG_EVERY = 4;
    /** The pulp field starts growing and dripping here. */
    private static final int PULP_TICK = 40;
    private static final int MOVE_END = 52;

    private static final double APEX_HEIGHT = 20.0;
    private static final int TRAIL_POINTS = 26;

    private static final int APPLE_RINGS = 3;
    private static final int APPLE_SIDES = 9;
    private static final int WEIGHT_HOOPS = 3;

    private static final int CHUNKS = 12;
    private static final int CHUNK_LIFE = 70;

    /** The field's irregular footprint is sampled around the ring. */
    private static final int SPLASH_LOBES = 10;
    /** About π/2: latitude span of each apple hemisphere band. */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final double groundY;
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Vec3> rungs = new ArrayList<>();
    private final List<Chunk> chunks = new ArrayList<>();
    /** Per-lobe radius factors for the pulp field — organic, never a disc. */
    private final float[] lobe = new float[SPLASH_LOBES];
    /** Apple + pulp scale off the target's bounding-box size. */
    private final float size;
    /** Design ticks → this move's duration (1.0 at 52 ticks or more). */
    private final float beatScale;

    private Vec3 launch;
    private Vec3 apple;
    private Vec3 applePrev;
    private Vec3 landedAt;
    private double spin;
    private float burst;   // landing burst ring (decays from 1)
    private float splash;  // pulp field growth (0 → 1)
    private boolean landed;

    GravAppleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // Clamped to 0.4–1: a 26-tick move gives 0.5, so landing falls at tick 15; moves longer
        // than 52 ticks keep the design timeline unchanged.
        this.beatScale = Math.max(0.4f, Math.min(1f, duration / (float) MOVE_END));
        // Apple size is a quarter of the box size, clamped to 0.42–0.9 so tiny or huge targets
        // still read well.
        this.size = (float) Math.max(0.42, Math.min(0.9, targetBox.getSize() * 0.26));
        this.launch = orbAnchor(mouth().add(dir.scale(0.4)));
        this.apple = launch;
        this.applePrev = launch;
        // Each lobe factor lies in 0.7–1.3 and is fixed per instance, so the pool outline stays
        // stable across frames.
        for (int i = 0; i < SPLASH_LOBES; i++) lobe[i] = 0.7f + rnd.nextFloat() * 0.6f;
    }

    /** A design-tick constant stretched to this move's duration. */
    private int beat(int t) {
        // Never below 1, so every phase boundary is at least tick 1 even when the move is very
        // short.
        return Math.max(1, Math.round(t * beatScale));
    }

    /** Ticks between press steps: the four fit between landing and the pulp tick. */
    private int pressSpacing() {
        // Example at full scale: (40 - 30) / 4 = 2 ticks between press steps; at least 1 so the
        // modulo and division in onTick never divide by zero.
        return Math.max(1, (beat(PULP_TICK) - beat(LAND_TICK)) / PRESS_STEPS);
    }

    /** Where the apple hangs before the fall — high above the target's feet. */
    private Vec3 apex() {
        return new Vec3(targetCenter.x, groundY + APEX_HEIGHT, targetCenter.z);
    }

    private static double smooth(double k) {
        // Smoothstep: 0 at k=0, 1 at k=1, with zero slope at both ends; k=0.5 gives 0.5.
        return k * k * (3 - 2 * k);
    }

    private Vec3 flight(float t) {
        int climbEnd = beat(CLIMB_END), fallStart = beat(FALL_START), landT = beat(LAND_TICK);
        if (t <= climbEnd) {
            // At most 1, so a rounding overlap between climbEnd and the caller's tick cannot
            // overshoot the apex.
            double k = Math.min(1, t / (double) climbEnd);
            // Vertical uses an ease-out curve while horizontal uses smoothstep, so the apple gains
            // most of its height before drifting over the target.
            double up = 1 - Math.pow(1 - k, 2.4); // eager, front-loaded rise
            Vec3 apex = apex();
            double px = launch.x + (apex.x - launch.x) * smooth(k);
            double pz = launch.z + (apex.z - launch.z) * smooth(k);
            return new Vec3(px, launch.y + (apex.y - launch.y) * up, pz);
        }
        if (t <= fallStart) return apex(); // hangs over the target
        // Gravity bomb: accelerating from the apex onto the drop point.
        double k = Math.min(1, (double) (t - fallStart) / Math.max(1, landT - fallStart));
        // Once the apple has landed, the fall targets the stored landing point rather than
        // recomputing it, so later flight() calls stay put even if the target moves.
        Vec3 to = landedAt != null ? landedAt : dropPoint();
        return apex().add(to.subtract(apex()).scale(k * k));
    }

    /** Where the apple lands: near the top of the target, or on the ground at the impact point on a miss. */
    private Vec3 dropPoint() {
        // On a miss the apple lands just above the ground at the impact point rather than on the
        // target.
        if (missed) return new Vec3(impactPoint.x, groundY + 0.15, impactPoint.z);
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.15, targetCenter.z);
    }

    private void throwChunks(Vec3 at) {
        for (int i = 0; i < CHUNKS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Chunk c = new Chunk();
            c.pos = at.add(jitter(size * 0.5));
            c.prev = c.pos;
            c.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.16 + rnd.nextDouble() * 0.30)
                    .add(0, 0.16 + rnd.nextDouble() * 0.22, 0);
            double k = 0.6 + rnd.nextDouble() * 0.7;
            c.hx = (float) (size * 0.34 * k);
            c.hy = (float) (size * 0.22 * k);
            c.hz = (float) (size * 0.30 * k);
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.4;
            c.life = CHUNK_LIFE;
            chunks.add(c);
        }
    }

    private void advanceChunks() {
        for (Iterator<Chunk> it = chunks.iterator(); it.hasNext();) {
            Chunk c = it.next();
            c.prev = c.pos;
            if (!c.down) {
                c.vel = c.vel.add(0, -0.045, 0).scale(0.98);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                // A chunk rests when its bottom face reaches the ground; its centre is clamped to
                // groundY + hy so it does not sink in.
                if (c.pos.y <= groundY + c.hy) {
                    c.down = true;
                    c.pos = new Vec3(c.pos.x, groundY + c.hy, c.pos.z);
                    // Roughly one chunk in three squishes on touchdown, so twelve chunks do not
                    // stack twelve sounds.
                    if (rnd.nextInt(3) == 0) {
                        sound(c.pos, SoundEvents.SLIME_SQUISH, 0.3f, 0.7f + rnd.nextFloat() * 0.4f);
                    }
                }
            }
            // Chunks are removed by age, whether flying or resting, so the list is empty
            // CHUNK_LIFE ticks after landing.
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void onTick() {
        burst *= 0.87f;
        // The launch point is recaptured on the first tick so the climb starts from the caster's
        // current mouth, not from where they stood at construction.
        if (age <= 1) launch = orbAnchor(mouth().add(dir.scale(0.4)));

        // ---- Flight + trail + spin
        applePrev = apple;
        apple = flight(age);
        // Spin freezes on landing so the interpolated angle in renderApple stops advancing.
        spin += landed ? 0 : 0.22;
        // The trail stops taking points after landing, so its shape freezes while renderTrail
        // fades it.
        if (!landed) {
            trail.addFirst(apple);
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
        }
        advanceChunks();

        // ---- Gather: the apple rising from the caster
        if (age <= beat(CLIMB_END)) {
            gatherSelf(0.7f);
            if (age == 1) {
                thrustSelf(0);
                sound(launch, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.9f, 0.8f); // the yank
                sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.8f, 1.6f);
                sound(launch, SoundEvents.CROP_BREAK, 0.6f, 1.3f);
            }
            // Bit note pitch rises with climb height.
            if (age % 3 == 0) {
                // Clamped to 1 so the note pitch tops out at 1.9 at apex height.
                float up = (float) Math.min(1, (apple.y - groundY) / APEX_HEIGHT);
                sound(apple, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.8f + up * 1.1f);
            }
            if (age % 2 == 0) {
                mote(apple.add(jitter(size * 0.5)), apple.subtract(applePrev).scale(-0.2).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.045f, GOLD, APPLE_GOLD, 0.004f, 0.95f);
            }
            if (age % RUNG_EVERY == 0) rungs.add(apple); // the ladder of the climb
        }
        // ---- Suspension: the apple hangs over the target
        if (age == beat(CLIMB_END) + 1) {
            channelSelf(14f);
            sound(apple, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.9f, 0.5f);
            sound(apple, SoundEvents.BEACON_POWER_SELECT, 0.6f, 0.6f);
        }
        // ---- Release: the apple starts to fall
        if (age == beat(FALL_START)) {
            crushSelf();
            sound(apple, SoundEvents.WIND_CHARGE_THROW, 0.9f, 0.55f);
            sound(apple, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.55f);
        }
        // ---- The accelerating gravity-bomb screech
        if (age > beat(FALL_START) && age < beat(LAND_TICK)) {
            float k = (float) (age - beat(FALL_START)) / Math.max(1, beat(LAND_TICK) - beat(FALL_START));
            if (age % 3 == 0) sound(apple, SoundEvents.WIND_CHARGE_THROW, 0.3f + k * 0.3f, 1.4f - k * 0.7f);
        }

        // ---- Impact: the apple shatters; chunks and pulp burst
        if (!landed && age >= beat(LAND_TICK)) {
            landed = true;
            // The landing point is stored so flight(), pressHeight and renderPress all agree on it
            // afterwards.
            landedAt = dropPoint();
            apple = landedAt;
            burst = 1f;
            strikeTarget(1.5f, React.KNOCKDOWN);
            traumaNear(0.8f, 38);
            sound(landedAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.65f);
            sound(landedAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.5f);
            sound(landedAt, SoundEvents.SLIME_BLOCK_BREAK, 0.9f, 0.6f);
            sound(landedAt, SoundEvents.STONE_BREAK, 0.8f, 0.5f);
            throwChunks(landedAt);
            // Pulp and seeds burst around the impact, then the dust cloud.
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(landedAt, out.scale(0.2 + rnd.nextDouble() * 0.34).add(0, 0.1, 0),
                        16 + rnd.nextInt(12), 0.07f, rnd.nextBoolean() ? GOLD : APPLE_GOLD,
                        PRESS_WHITE, 0.028f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(landedAt.add(jitter(0.5)), jitter(0.05).add(0, 0.04, 0), 24 + rnd.nextInt(12),
                        0.36f, 0.05f, DUST, 0.32f);
            }
        }

        // ---- The press: four pulses descending from the landing point toward the ground
        if (landed) {
            int spacing = pressSpacing();
            int dt = age - beat(LAND_TICK);
            int step = dt / spacing;
            // A pulse fires only on exact multiples of the spacing, for steps 1 to 4; with spacing
            // 2 that is ticks 32, 34, 36 and 38 at full scale.
            if (step >= 1 && step <= PRESS_STEPS && dt % spacing == 0) {
                float k = step / (float) PRESS_STEPS;
                Vec3 at = pressHeight(k);
                sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.9f - k * 0.3f);
                // Only the last step, the one that reaches the ground, shakes viewers again and
                // kicks up dust.
                if (step == PRESS_STEPS) {
                    traumaNear(0.3f, 30);
                    sound(ground(), SoundEvents.GRAVEL_BREAK, 0.9f, 0.55f); // seeds packed into earth
                    for (int i = 0; i < 10; i++) {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                        puff(ground().add(out.scale(Math.max(0.8, targetBox.getSize()) * 0.5)).add(0, 0.1, 0),
                                out.scale(0.09 + rnd.nextDouble() * 0.08).add(0, 0.04, 0),
                                24 + rnd.nextInt(10), 0.4f, 0.055f, DUST, 0.34f);
                    }
                }
            }
        }

        // ---- The pulp field: grows in, then keeps dripping
        if (age >= beat(PULP_TICK)) splash = Math.min(1f, splash + 0.09f);
        if (age == beat(PULP_TICK)) {
            sound(ground(), SoundEvents.SLIME_SQUISH, 0.7f, 0.6f);
            sound(ground(), SoundEvents.HONEY_BLOCK_SLIDE, 0.6f, 0.7f);
        }
        if (age > beat(PULP_TICK) && age % 4 == 0) {
            // Drips fall from the target's body on a hit, or from around the impact point on a
            // miss.
            Vec3 from = missed ? impactPoint.add(jitter(0.4)) : onTargetBody();
            mote(from, new Vec3(0, -0.06, 0).add(jitter(0.02)), 16, 0.05f,
                    APPLE_GOLD, GOLD, 0.02f, 0.97f);
            if (age % 8 == 0) {
                sound(from, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f, 0.9f + rnd.nextFloat() * 0.4f);
            }
        }
    }

    /** Press height: descends from the landing height to just above the ground. */
    private Vec3 pressHeight(float k) {
        // Before landing there is no stored landing point, so the top of the target box stands in
        // as the start height.
        double top = landedAt != null ? landedAt.y : targetBox.maxY;
        // k=0 gives the landing height and k=1 gives 0.06 above the ground; the steps in between
        // are evenly spaced.
        double y = top - (top - (groundY + 0.06)) * k;
        return new Vec3(targetCenter.x, y, targetCenter.z);
    }

    @Override
    protected void renderCore(VertexConsumer cores, Vec3 cam, Vector3f left, Vector3f up, float tf) {
        // The rung ladder up the climb + the gold flight trail.
        renderRungs(cores, cam, left, up);
        renderTrail(cores, cam, left, up);
        renderWeight(cores, cam, tf);
        renderPress(cores, cam, tf);
    }

    private void renderRungs(VertexConsumer cores, Vec3 cam, Vector3f left, Vector3f up) {
        // Rungs are hidden once the effect is dying.
        if (rungs.isEmpty() || dying) return;
        for (Vec3 at : rungs) {
            MoveFxDraw.camRing(cores, cam, left, up, at, size * 1.9f, 0.1f, GOLD, 0.5f * fade, 18);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float tf) {
        renderShadow(fog, cam);
        if (!landed) renderApple(fog, cam, tf);
        renderChunks(fog, cam, tf);
        renderSplash(fog, cam);
    }

    /** The spinning apple: two hemisphere bands, a waist cylinder, a stem and a leaf. */
    private void renderApple(VertexConsumer fog, Vec3 cam, float tf) {
        // Partial tick between the previous and current tick, clamped to 0–1 for interpolation.
        float pt = Math.max(0, Math.min(1, tf - age));
        Vec3 lp = applePrev.lerp(apple, pt);
        // Extrapolates spin by one tick's increment so the rotation stays smooth between ticks.
        double ang = spin + 0.22 * pt;
        Vec3 up = dir.scale(Math.sin(ang)).add(0, Math.cos(ang), 0).normalize();
        Vec3 side = up.cross(new Vec3(0, 0, 1));
        // Falls back to the x axis when up is nearly parallel to z, where the cross product
        // vanishes.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();

        float alpha = 0.95f * fade;
        float r = size;
        FxGeometry.sphereBand(fog, cam, lp, up, r, -POLE, 0f, APPLE_RINGS, APPLE_SIDES, APPLE_DARK, APPLE_RED, alpha, alpha);
        FxGeometry.sphereBand(fog, cam, lp, up, r, 0f, POLE, APPLE_RINGS, APPLE_SIDES, APPLE_RED, APPLE_GOLD, alpha, alpha);
        FxGeometry.cylinder(fog, cam, lp.subtract(up.scale(r * 0.10)), lp.add(up.scale(r * 0.10)),
                r * 1.02f, r * 1.02f, APPLE_SIDES, APPLE_DARK, APPLE_RED, alpha, alpha);

        // stem tilts with the spin, with a leaf just below its tip
        Vec3 stemBase = lp.add(up.scale(r * 0.92));
        Vec3 stemTip = stemBase.add(up.scale(r * 0.60)).add(side.scale(r * 0.12));
        FxGeometry.shard(fog, cam, stemBase, stemTip, r * 0.10f, STEM, STEM, alpha);
        Vec3 leafBase = stemTip.subtract(up.scale(r * 0.18));
        leaf(fog, cam, leafBase, side, up, r * 0.75f, r * 0.26f, alpha);
    }

    private static void leaf(VertexConsumer cores, Vec3 cam, Vec3 root, Vec3 out, Vec3 up,
                             float len, float wide, float alpha) {
        Vec3 mid = root.add(out.scale(len * 0.45)).add(up.scale(len * 0.12));
        Vec3 tip = root.add(out.scale(len)).add(up.scale(len * 0.05));
        Vec3 w = out.cross(up);
        // A degenerate cross product falls back to up, which is left unscaled by wide.
        w = w.lengthSqr() < 1e-6 ? up : w.normalize().scale(wide);
        FxGeometry.quadFace(cores, cam,
                root.x, root.y, root.z,
                mid.x - w.x, mid.y - w.y, mid.z - w.z,
                tip.x, tip.y, tip.z,
                mid.x + w.x, mid.y + w.y, mid.z + w.z, LEAF, 0.92f * alpha);
    }

    /** The recent flight path as a camera-facing ribbon; fades out after landing. */
    private void renderTrail(VertexConsumer cores, Vec3 cam, Vector3f left, Vector3f up) {
        if (trail.size() < 3 || dying) return;
        Vec3[] pts = trail.toArray(new Vec3[0]);
        // Named fade shadows the base field; the trail fades over 8 ticks after landing,
        // multiplied by the global fade.
        float fade = landed ? Math.max(0f, 1f - (age - beat(LAND_TICK)) / 8f) : 1f;
        if (fade <= 0.02f) return;
        float w = 0.09f + 0.20f * (float) Math.min(1, (apple.y - groundY) / APEX_HEIGHT);
        FxGeometry.ribbon(cores, cam, left, up, pts, w, 0.06f,
                APPLE_GOLD, GOLD, 0.75f * fade * this.fade, 0.55f * fade * this.fade);
    }

    /** Ground shadow under the apple; tighter and darker the lower it gets. */
    private void renderShadow(VertexConsumer fog, Vec3 cam) {
        if (landed || dying) return;
        double h = Math.max(0, apple.y - groundY);
        float near = (float) Math.max(0, 1 - h / APEX_HEIGHT);
        float r = size * (1.2f + 2.4f * (1 - near));
        FxGeometry.disc(fog, cam, new Vec3(apple.x, groundY + 0.03, apple.z), UP, r, 12,
                SHADOW, SHADOW, (0.14f + 0.5f * near) * fade, 0.02f * fade);
    }

    /** Gold rings sweeping down past the apple while it hangs. */
    private void renderWeight(VertexConsumer cores, Vec3 cam, float tf) {
        int climbEnd = beat(CLIMB_END), fallStart = beat(FALL_START);
        // The hoops show only from the end of the climb until two ticks past the start of the
        // fall.
        if (tf < climbEnd || tf > fallStart + 2 || dying) return;
        float span = Math.max(1, fallStart - climbEnd);
        for (int i = 0; i < WEIGHT_HOOPS; i++) {
            // Hoops are offset by a third of a cycle each and wrap with % 1, so a steady stream
            // sweeps downward.
            float k = ((tf - climbEnd) / span + i / (float) WEIGHT_HOOPS) % 1f;
            float a = (1f - k) * 0.7f * fade;
            Vec3 at = apple.add(0, size * 1.6 - k * size * 3.4, 0);
            FxGeometry.ring(cores, cam, at.x, at.y, at.z, size * (0.7f + k * 1.4f),
                    size * 0.22f, GOLD, a, 20);
        }
    }

    /** The landing burst ring and disc, then one expanding ring per press step. */
    private void renderPress(VertexConsumer cores, Vec3 cam, float tf) {
        // The burst value decays by 0.87 per tick, so the ring stops drawing about 26 ticks after
        // landing.
        if (burst > 0.03f && landedAt != null) {
            float k = 1f - burst;
            float r = (float) (Math.max(0.9, targetBox.getSize()) * (0.4 + k * 2.4));
            FxGeometry.ring(cores, cam, landedAt.x, landedAt.y, landedAt.z, r, 0.4f,
                    PRESS_WHITE, 0.8f * burst * fade, 30);
            FxGeometry.disc(cores, cam, landedAt, UP, r * 0.8f, 16, PRESS_WHITE, GOLD,
                    0.35f * burst * fade, 0f);
        }
        if (!landed) return;
        int land = beat(LAND_TICK);
        int spacing = pressSpacing();
        // Each ring lives for three spacings, at least 3 ticks, so consecutive press rings
        // overlap.
        float ringLife = Math.max(3, spacing * 3f);
        for (int step = 1; step <= PRESS_STEPS; step++) {
            float since = tf - (land + step * spacing);
            if (since < 0 || since > ringLife) continue;
            float life = 1f - since / ringLife;
            float k = step / (float) PRESS_STEPS;
            Vec3 at = pressHeight(k);
            float r = (float) (Math.max(0.9, targetBox.getSize()) * (0.45 + k * 0.5 + (1f - life) * 1.5));
            FxGeometry.ring(cores, cam, at.x, at.y, at.z, r, 0.3f + k * 0.2f, PRESS_WHITE, 0.6f * life * fade, 26);
            if (step == PRESS_STEPS) {
                FxGeometry.ring(cores, cam, at.x, groundY + 0.05, at.z, r * 1.2f, 0.45f, GOLD,
                        0.45f * life * fade, 30);
            }
        }
    }

    /** Flying apple chunks — pulp boulders on the dark layer. */
    private void renderChunks(VertexConsumer fog, Vec3 cam, float tf) {
        if (chunks.isEmpty()) return;
        float pt = Math.max(0, Math.min(1, tf - age));
        for (Chunk c : chunks) {
            Vec3 pos = c.prev.lerp(c.pos, pt);
            // The chunk fades linearly over its life; times 3 keeps it near-opaque until the last
            // third.
            float fade = 1f - (float) c.age / c.life;
            FxGeometry.boulder(fog, cam, pos, c.hx, c.hy, c.hz, 0.30f, c.seed, c.yaw + c.spin * pt,
                    APPLE_RED, PULP_DARK, 0.92f * Math.min(1f, fade * 3f) * this.fade);
        }
    }

    /** The pulp field: an irregular lobed pool that grows in around the target. */
    private void renderSplash(VertexConsumer fog, Vec3 cam) {
        if (splash <= 0.02f) return;
        Vec3 at = ground();
        double base = Math.max(0.9, targetBox.getSize()) * 0.55 * splash;
        Vec3 prev = null;
        // The loop runs to SPLASH_LOBES inclusive and wraps the index, so the last segment closes
        // back to the first lobe.
        for (int i = 0; i <= SPLASH_LOBES; i++) {
            double a = Math.PI * 2 / SPLASH_LOBES * i;
            double r = base * lobe[i % SPLASH_LOBES];
            Vec3 p = new Vec3(at.x + Math.cos(a) * r, groundY + 0.04, at.z + Math.sin(a) * r);
            if (prev != null) {
                int inner = FxGeometry.lerpColor(PULP, PULP_DARK, 0.4f);
                // A degenerate quad whose first and last corners coincide, drawn as a triangle fan
                // from the centre.
                FxGeometry.quadFace(fog, cam, at.x, groundY + 0.04, at.z,
                        prev.x, prev.y, prev.z, p.x, p.y, p.z, at.x, groundY + 0.04, at.z,
                        inner, 0.7f * splash * fade);
                FxGeometry.wall(fog, cam, prev, p, 0.09f, PULP_DARK, PULP, 0.55f * splash * fade, 0.15f * splash * fade);
            }
            prev = p;
        }
    }
}
