/*
 * Drives a scripted horn-drill animation, one tick at a time. onTick walks through latched phases:
 * wind-up, drive, run-up, pierce, emerge, grind and withdraw. Their beats are scaled from a
 * 50-tick nominal timeline, and each phase spawns motes, puffs, sounds and short-lived Shed and
 * Spoil pieces. renderCore and renderDark then rebuild all geometry from the partial tick t.
 * Length, spin and bore radius are pure functions of time, so the horn moves smoothly between
 * ticks. The latch booleans keep one-shot steps from repeating, and entryOffset, captured at
 * pierce, ties the entry mouth to targetCenter from then on. On a miss, stone splinters are drawn
 * and the bore and mouths are not.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Horn drill: a spinning, tapering corkscrew horn grows from the user, winds up, drives into the
 * target, bores through to the far side and then withdraws, leaving a dark bore between entry and
 * exit mouths. On a miss, stone splinters rise from the ground at the impact point instead.
 */
final class HornDrillFx extends AbstractMoveFx {

    // COLORS
    private static final int BONE        = 0xFFEDE3CE; // horn body, warm bone
    private static final int BONE_DEEP   = 0xFF9C8F74; // horn shadow, root shade
    private static final int BONE_DARK   = 0xFF574E3E; // horn core shaft
    private static final int HELIX       = 0xFFFFFFFF;  // grooves, highlights
    private static final int HELIX_DIM   = 0xFFBFD4E6;  // groove shade, mote tint
    private static final int BORE_BLACK  = 0xFF000000;  // the hole through
    private static final int BORE_RIM    = 0xFF17130F;  // bore wall shade
    private static final int GRIT        = 0xFF4B4339;  // dust puffs
    private static final int STONE       = 0xFF6A6259;  // splinter tips
    private static final int STONE_DARK  = 0xFF3A342E;  // splinter bases

    // TIMING, in ticks
    private static final int NOMINAL     = 50;
    /**
     * Beats on a 50-tick nominal timeline; beat() rescales each one to the real duration, so with
     * a duration of 100 GROW_N becomes 12.
     */
    private static final int GROW_N      = 6;
    private static final int SPIN_END_N  = 16;
    private static final int ENTER_N     = 26;
    private static final int THROUGH_N   = 29;
    private static final int BORE_END_N  = 38;

    // SHAPE
    private static final double THREAD_TURNS    = 2.5;
    /**
     * The ribbon is sampled at THREAD_POINTS points, while the bright thread uses
     * THREAD_LIGHT_SEGS segments, which is 19 points.
     */
    private static final int    THREAD_POINTS   = 30;
    private static final int    THREAD_LIGHT_SEGS = 18;
    private static final float  THREAD_RADIUS   = 1.0F;
    private static final int    RING_STATIONS   = 4;
    private static final int    RING_SIDES      = 18;
    /**
     * How far the travelling rings slide along the horn, as a fraction of its length, per radian
     * of spin phase.
     */
    private static final double RING_DRIFT      = 0.09;
    /**
     * At most SHED_MAX shed rings are alive at once, and each lasts SHED_LIFE ticks.
     */
    private static final int    SHED_MAX        = 8;
    private static final int    SHED_LIFE       = 12;
    private static final int    MOUTH_SIDES     = 14;
    private static final double COLLAR          = 0.28;
    private static final int    SPOIL_COUNT     = 12;
    private static final int    SPOIL_LIFE      = 14;
    /**
     * Half-angle of the cone that spoil shards fan out in around the aim at the exit.
     */
    private static final double SPOIL_FAN       = Math.toRadians(25);
    private static final int    EXIT_RING_TICKS = 6;
    private static final int    EXIT_RING_SIDES = 20;
    private static final int    WHIFF_SPLINTERS = 6;
    private static final int    SWARF_CHIPS     = 9;
    /**
     * The spin rate is SPIN_BASE + SPIN_RUNAWAY·t² radians per tick, so at t = 26 it reaches 0.22
     * + 0.0019·676 ≈ 1.50.
     */
    private static final double SPIN_BASE     = 0.22;
    private static final double SPIN_RUNAWAY  = 0.0019;

    // cached self
    private final Entity user;

    // transient pieces
    private static final class Shed       { int born; double radius; double grow; double fling;   }
    /**
     * Each Spoil holds its spawn tick, a unit direction inside the exit cone, and a reach in
     * blocks.
     */
    private static final class Spoil      { int born; Vec3 out;  double reach;                    }
    private static final class Splinter   { Vec3 base; Vec3 tip;                                  }

    /**
     * onTick prunes shed and spoil once their lifetimes pass; whiff is filled once, when pierce
     * runs on a miss, and is not pruned.
     */
    private final List<Shed>     shed     = new ArrayList<>();
    private final List<Spoil>    spoil    = new ArrayList<>();
    private final List<Splinter> whiff    = new ArrayList<>();

    // phase beats, scaled
    private final int growEnd;
    private final int spinEnd;
    private final int enterTick;
    private final int throughTick;
    private final int boreEnd;

    // latches
    private boolean wound;
    private boolean driving;
    private boolean entered;
    private boolean through;
    private boolean pulling;

    private Vec3   entryOffset = Vec3.ZERO; // bite point relative to box center
    /**
     * Set to 1 at pierce, then multiplied by 0.82 each tick; renderMouths stops drawing below
     * 0.04, which takes 17 ticks.
     */
    private float  enterFlash;
    /**
     * The tick the miss splinters spawned; renderWhiff times their rise and fade from it.
     */
    private int    whiffTick;
    /**
     * Zero until withdraw latches the pierced length; lengthAt treats zero as not yet set.
     */
    private float  withdrawFrom;

    HornDrillFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale,
                int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // Each later beat is forced a minimum number of ticks after the one before. For duration
        // 20 the beats are growEnd 2, spinEnd 6, enterTick 11, throughTick 13 and boreEnd 18.
        growEnd   = beat(GROW_N);
        spinEnd   = Math.max(growEnd + 4, beat(SPIN_END_N));
        enterTick = Math.max(spinEnd + 5, beat(ENTER_N));
        throughTick = Math.max(enterTick + 2, beat(THROUGH_N));
        boreEnd   = Math.max(throughTick + 5, beat(BORE_END_N));
    }

    private int beat(int nominal) {
        // The float divisor keeps the fraction from truncating, and the result is at least 1. For
        // example, 6·20/50 = 2.4 rounds to 2.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // BODIES

    private AABB body() {
        // Without a live user, a 1-wide box around source stands in, running from 1 below it to
        // 0.5 above.
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.5, 1, 0.5),
                source.add(0.5, 0.5, 0.5)) : drawnBox(user);
    }

    /**
     * Floored at 1.0, so small bodies still get a full-size horn.
     */
    private double userSize() { return Math.max(1.0, body().getSize()); }

    private double targetSize() { return Math.max(1.0, targetBox.getSize()); }

    // chord through the target box along the aim
    private double bodyDepth() {
        // Each axis extent is weighted by how much the aim runs along that axis. Aiming straight
        // along x at a box 0.6 wide gives 0.6, which is then raised to 0.85.
        double chord = Math.abs(dir.x) * targetBox.getXsize()
                + Math.abs(dir.y) * targetBox.getYsize()
                + Math.abs(dir.z) * targetBox.getZsize();
        return Math.max(0.85, chord);
    }

    /**
     * How far the tip sticks out past the far side: 45% of the body depth, and never less than
     * 0.5.
     */
    private double exitReach() { return Math.max(0.5, bodyDepth() * 0.45); }

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    private static float ease(float k) {
        float c = clamp01(k);
        // Smoothstep: maps 0, 0.5 and 1 to themselves with zero slope at both ends, so moves start
        // and stop softly.
        return c * c * (3 - 2 * c);
    }

    // GEOMETRY

    // the shaft starts at the source point
    private Vec3 root() { return source; }

    /**
     * Scales with userSize; at size 1 the girth is 0.15.
     */
    private float girth() { return (float) Math.max(0.14, userSize() * 0.15); }

    // spin speed climbs quadratically until entry, then holds at its top speed
    private double spinAt(float t) {
        // The phase is the integral of the rate up to enterTick, and after that it grows linearly
        // at the top rate so the angle stays continuous. With enterTick 26 the phase is 5.72 +
        // 11.13 = 16.85 rad at entry, and 16.85 + 4·1.504 ≈ 22.87 four ticks later.
        float ramp = Math.min(t, enterTick);
        double phase = SPIN_BASE * ramp + SPIN_RUNAWAY * ramp * ramp * ramp / 3.0;
        double top = SPIN_BASE + SPIN_RUNAWAY * enterTick * enterTick;
        return phase + Math.max(0, t - enterTick) * top;
    }

    /**
     * Rises linearly from 0 to 1 by enterTick and then holds at 1.
     */
    private float tight(float t) { return clamp01(Math.min(t, enterTick) / (float) enterTick); }

    // horn length: grows, holds, pierces through to the far side, holds, then withdraws
    private float lengthAt(float t) {
        // full is 1.35 at user size 1. The pierced length is surfaceDist + bodyDepth + exitReach.
        float full = (float) Math.max(1.35, userSize() * 1.05);
        if (t < growEnd) return full * clamp01(t / (float) growEnd);
        if (t < enterTick) return full;
        float pierced = (float) (surfaceDist + bodyDepth() + exitReach());
        if (t < throughTick) {
            return full + (pierced - full) * ease((t - enterTick) / (float) (throughTick - enterTick));
        }
        if (t < boreEnd) return pierced;
        // A partial tick at or past boreEnd can be rendered before withdraw sets withdrawFrom, so
        // the live pierced length is used until then.
        float from = withdrawFrom > 0 ? withdrawFrom : pierced;
        // The 1.4 factor brings the length to zero when back reaches about 0.71. With duration 50
        // and boreEnd 38 the span is 12 ticks, so the horn is gone near tick 46.6.
        float back = (t - boreEnd) / (float) Math.max(4, duration - boreEnd);
        return Math.max(0, from * (1 - back * 1.4f));
    }

    private Vec3 tipAt(float t) { return root().add(dir.scale(lengthAt(t))); }

    // MOUTHS

    private Vec3 entry() { return entered ? targetCenter.add(entryOffset) : impactPoint; }

    // far side of the target box along the aim, or a body depth past the entry
    private Vec3 exit() {
        Vec3 e = entry();
        // The clip runs from 12 blocks past the entry back toward it, so it meets the far face
        // first. If the segment misses the box, the exit is placed one body depth along the aim.
        return targetBox.clip(e.add(dir.scale(12)), e).orElse(e.add(dir.scale(bodyDepth())));
    }

    // bore width: zero before entry, opens fully by the time it is through,
    // then shrinks back to nothing after the bore phase ends
    private float boreRadius(float t) {
        // With girth 0.15 and target size 1, the full radius is max(0.2175, 0.28) = 0.28. After
        // boreEnd it shrinks linearly to zero over max(5, duration − boreEnd) ticks.
        if (t < enterTick) return 0;
        float open = ease((t - enterTick) / (float) Math.max(2, throughTick - enterTick));
        float shut = t <= boreEnd ? 1 : Math.max(0, 1 - (t - boreEnd) / (float) Math.max(5, duration - boreEnd));
        return (float) Math.max(girth() * 1.45, targetSize() * 0.28) * open * shut;
    }

    // TICK

    @Override protected void onTick() {
        // The flash decays before the phases run, so a pierce on this tick keeps its fresh value
        // of 1.
        enterFlash *= 0.82f;

        // drive and emerge test for equality and fire only on their exact tick. pierce and
        // withdraw use >= with a latch, so they fire on the first tick at or after their beat.
        if (age <= spinEnd)                         windUp();
        if (age == spinEnd && !driving)             drive();
        if (age > spinEnd && age < enterTick)       run();
        if (age >= enterTick && !entered)           pierce();
        if (age == throughTick && !through)         emerge();
        // The lower bound is strict, so grinding starts the tick after pierce.
        if (age > enterTick && age < boreEnd)       grind();
        if (age >= boreEnd && !pulling)             withdraw();
        // The pitch climbs 0.05 per tick past boreEnd, so eight ticks after it the pitch is 1.5.
        if (age > boreEnd && age % 4 == 0) {
            sound(entry(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.28f, 1.1f + (age - boreEnd) * 0.05f);
        }

        // Pieces are dropped on the tick their age reaches their lifetime, which matches the life
        // ≥ 1 skip in rendering.
        shed.removeIf(s -> age - s.born >= SHED_LIFE);
        spoil.removeIf(s -> age - s.born >= SPOIL_LIFE);
    }

    private void windUp() {
        gatherSelf(0.9f);
        if (age == 1) {
            sound(root(), SoundEvents.BONE_BLOCK_BREAK, 0.85f, 0.55f);
            sound(root(), SoundEvents.COPPER_BULB_TURN_ON, 0.55f, 0.75f);
            sound(root(), SoundEvents.BREEZE_WHIRL, 0.7f, 0.6f);
        }
        // k is wind-up progress from 0 to 1. It pulls the motes' ring in from 2.4 to 1.2 girths
        // and raises the sound pitches.
        float k = age / (float) spinEnd;
        if (age % 2 == 0) sound(root(), SoundEvents.BONE_BLOCK_HIT, 0.3f, 0.8f + k * 1.1f);
        if (age % 3 == 0) sound(root(), SoundEvents.WIND_CHARGE_THROW, 0.38f, 0.9f + k * 0.9f);

        // motes drawn in around the horn, closing in as the wind-up builds
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // u runs from 0.3 to 1.1 of the current length, so some motes spawn past the tip.
            double u = 0.3 + rnd.nextDouble() * 0.8;
            Vec3 at = root().add(dir.scale(lengthAt(age) * u))
                    .add(aroundAim(a).scale(girth() * (2.4 - 1.2 * k)));
            mote(at, dir.scale(-(0.1 + 0.08 * k)).add(aroundAim(a).scale(-0.02)),
                    8 + rnd.nextInt(4), 0.045f, HELIX, HELIX_DIM, 0f, 0.93f);
        }

        // late in the wind-up the horn starts shedding rings backwards
        if (k > 0.65f) {
            if (!wound) { wound = true; sound(root(), SoundEvents.BREEZE_DEFLECT, 0.45f, 1.55f); }
            if (shed.size() < SHED_MAX) {
                Shed s = new Shed();
                s.born = age;
                s.radius = girth() * (1.6 + rnd.nextDouble() * 0.8);
                s.grow = 0.1 + rnd.nextDouble() * 0.1;
                s.fling = 0.1 + rnd.nextDouble() * 0.08;
                shed.add(s);
            }
        }
    }

    private void drive() {
        driving = true;
        thrustSelf(0);
        sound(body().getCenter(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.8f, 1.05f);
        sound(body().getCenter(), SoundEvents.BLAZE_SHOOT, 0.7f, 0.65f);
        sound(body().getCenter(), SoundEvents.WIND_CHARGE_THROW, 0.9f, 0.8f);
    }

    private void run() {
        braceSelf(0.9f);
        if (age % 2 == 0) {
            AABB b = body();
            // A point 0.06 above the bottom of the user's box, where the dust puffs start.
            Vec3 feet = new Vec3(b.getCenter().x, b.minY + 0.06, b.getCenter().z);
            puff(feet.add(jitter(0.3)), dir.scale(-0.07).add(0, 0.05, 0),
                    20 + rnd.nextInt(10), 0.28f, 0.045f, GRIT, 0.3f);
            sound(b.getCenter(), SoundEvents.BONE_BLOCK_HIT, 0.28f, 1.9f);
        }
    }

    private void pierce() {
        entered = true;
        // Stores the bite point relative to the target's center, so entry() can follow
        // targetCenter on later ticks.
        entryOffset = impactPoint.subtract(targetCenter);
        enterFlash = 1;
        Vec3 at = entry();

        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.2f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.65f);
        sound(at, SoundEvents.BONE_BLOCK_BREAK, 1.0f, 0.8f);
        sound(at, SoundEvents.NETHERITE_BLOCK_BREAK, 0.7f, 0.55f);

        traumaNear(0.95f, 36);
        strikeTarget(1.8f, React.KNOCKDOWN);
        faceplantTarget(5f);

        // a ring of motes and dust burst back out of the bite
        for (int i = 0; i < 24; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(girth() * 1.2)),
                    out.scale(0.16 + rnd.nextDouble() * 0.24).add(dir.scale(-0.1)),
                    12 + rnd.nextInt(8), 0.06f, HELIX, HELIX_DIM, 0.01f, 0.94f);
        }
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(0.4)), jitter(0.05).add(0, 0.04, 0),
                    22 + rnd.nextInt(10), 0.3f, 0.045f, GRIT, 0.3f);
        }

        // On a miss, the splinters are added on top of the pierce effects above.
        if (missed) whiffThrough();
    }

    // on a miss: stone splinters rise from the ground around the impact point
    private void whiffThrough() {
        whiffTick = age;
        // The radius is at least 0.6. Six splinters sit 60° apart, each rotated by up to 0.5 rad,
        // with bases 0.45r to 1.05r out on the box floor.
        double r = Math.max(0.6, targetSize() * 0.45);
        double floor = targetBox.minY;

        for (int i = 0; i < WHIFF_SPLINTERS; i++) {
            double a = (Math.PI * 2 / WHIFF_SPLINTERS) * i + rnd.nextDouble() * 0.5;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Splinter sp = new Splinter();
            sp.base = new Vec3(impactPoint.x, floor + 0.02, impactPoint.z)
                    .add(out.scale(r * (0.45 + rnd.nextDouble() * 0.6)));
            // Each tip leans 0.3r outward and rises 0.9r to 1.6r above its base.
            sp.tip = sp.base.add(out.scale(r * 0.3)).add(0, r * (0.9 + rnd.nextDouble() * 0.7), 0);
            whiff.add(sp);
        }
        for (int i = 0; i < 12; i++) {
            puff(new Vec3(impactPoint.x, floor + 0.1, impactPoint.z).add(jitter(r * 0.8)),
                    jitter(0.05).add(0, 0.05, 0), 26 + rnd.nextInt(12), 0.36f, 0.055f, GRIT, 0.34f);
        }
        sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.7f, 0.72f);
        sound(impactPoint, SoundEvents.STONE_BREAK, 0.6f, 0.58f);
    }

    private void emerge() {
        through = true;
        Vec3 out = exit();
        sound(out, SoundEvents.BONE_BLOCK_BREAK, 0.9f, 1.1f);
        sound(out, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8f, 0.85f);
        sound(out, SoundEvents.GRAVEL_BREAK, 0.8f, 0.98f);
        sound(out, SoundEvents.SLIME_ATTACK, 0.55f, 0.62f);

        traumaNear(0.55f, 32);

        for (int i = 0; i < SPOIL_COUNT; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // sqrt pushes the spread toward the rim of the cone instead of packing it near the axis
            double fan = SPOIL_FAN * Math.sqrt(rnd.nextDouble());
            Spoil s = new Spoil();
            s.born = age;
            // A unit direction fan radians off the aim, rotated by a around it.
            s.out = dir.scale(Math.cos(fan)).add(aroundAim(a).scale(Math.sin(fan))).normalize();
            s.reach = targetSize() * (0.8 + rnd.nextDouble() * 0.7);
            spoil.add(s);
        }
        for (int i = 0; i < 18; i++) {
            Vec3 ring = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(out.add(ring.scale(girth() * 0.8)),
                    dir.scale(0.22 + rnd.nextDouble() * 0.3).add(ring.scale(0.06 + rnd.nextDouble() * 0.12)),
                    14 + rnd.nextInt(10), 0.065f, rnd.nextBoolean() ? HELIX : BONE, HELIX_DIM,
                    0.015f, 0.95f);
        }
        for (int i = 0; i < 7; i++) {
            puff(out.add(dir.scale(0.2)).add(jitter(0.3)), dir.scale(0.09).add(0, 0.03, 0),
                    24 + rnd.nextInt(10), 0.32f, 0.05f, GRIT, 0.32f);
        }
    }

    private void grind() {
        pressTarget(0.8f);
        braceSelf(0.7f);
        if (age % 3 == 0) sound(entry(), SoundEvents.BONE_BLOCK_HIT, 0.34f, 1.5f);
        if (age % 4 == 0) sound(exit(), SoundEvents.WIND_CHARGE_THROW, 0.28f, 1.6f);

        // motes circling each mouth's rim with the spin
        for (int s = -1; s <= 1; s += 2) {
            Vec3 mouth = s > 0 ? exit() : entry();
            Vec3 ring = aroundAim(spinAt(age) + (s > 0 ? 0 : Math.PI));
            mote(mouth.add(ring.scale(boreRadius(age))),
                    ring.scale(0.06).add(dir.scale(s * 0.05)), 9 + rnd.nextInt(5),
                    0.045f, HELIX, HELIX_DIM, 0.004f, 0.94f);
        }
    }

    private void withdraw() {
        pulling = true;
        // Latched once so the withdraw shrinks from a fixed length.
        withdrawFrom = (float) (surfaceDist + bodyDepth() + exitReach());
        sound(entry(), SoundEvents.SLIME_SQUISH, 0.7f, 0.55f);
        sound(entry(), SoundEvents.BONE_BLOCK_HIT, 0.5f, 0.9f);
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float t) {
        renderRings(buffer, cam, t);
        renderShedRings(buffer, cam, t);
        renderThreadLight(buffer, cam, t);
        renderSpoil(buffer, cam, t);
        renderExitFace(buffer, cam, t);
        renderMouths(buffer, cam, camLeft, camUp, t);
    }

    private void renderRings(VertexConsumer buffer, Vec3 cam, float t) {
        float len = lengthAt(t);
        if (len <= 0.1f || dying) return;

        float k = tight(t);
        float g = girth();
        float alpha = (0.35f + 0.55f * k) * fade;

        // rings travelling from the tip back toward the root as the horn spins
        double travel = spinAt(t) * RING_DRIFT;
        for (int i = 0; i < RING_STATIONS; i++) {
            // Four stations a quarter apart slide from the tip (u = 1) toward the root as travel
            // grows. With travel 0.1 they sit at u = 0.9, 0.65, 0.4 and 0.15.
            double u = 1.0 - ((travel + (double) i / RING_STATIONS) % 1.0);
            Vec3 at = root().add(dir.scale(len * u));
            // Rings near the tip are wider: 2.55 girths at u = 1 against 1.3 at the root, and up
            // to 35% more once tight.
            float r = g * (float) (1.3 + 1.25 * u) * (1f + 0.35f * k);
            // Fades rings near either end: full strength for u between 0.2 and 0.8, half at u =
            // 0.1.
            float env = (float) Math.min(1, Math.min(u, 1 - u) * 5);
            float a = alpha * env * (float) (0.35 + 0.65 * u);
            FxGeometry.disc(buffer, cam, at, dir, r, RING_SIDES, HELIX_DIM, HELIX, 0, a);
            FxGeometry.disc(buffer, cam, at, dir, r * 0.72f, RING_SIDES, HELIX, HELIX_DIM, 0, a * 0.45f);
        }
    }

    private void renderShedRings(VertexConsumer buffer, Vec3 cam, float t) {
        if (shed.isEmpty()) return;
        for (Shed s : shed) {
            // Life runs from 0 to 1 over SHED_LIFE ticks; rings outside that open range are
            // skipped.
            float life = (t - s.born) / (float) SHED_LIFE;
            if (life <= 0 || life >= 1) continue;
            // Each ring slides back behind the root by fling per tick, so with fling 0.15 it ends
            // 1.8 behind.
            Vec3 at = root().subtract(dir.scale(s.fling * life * SHED_LIFE));
            float r = (float) (s.radius + s.grow * life * SHED_LIFE);
            float a = 0.55f * (1 - life) * fade;
            FxGeometry.disc(buffer, cam, at, dir, r, RING_SIDES, HELIX, HELIX_DIM, 0, a);
            FxGeometry.disc(buffer, cam, at, dir, r * 0.74f, RING_SIDES, HELIX, HELIX_DIM, 0, a * 0.4f);
        }
    }

    // bright thread traced along the helix, capped at the tip
    private void renderThreadLight(VertexConsumer buffer, Vec3 cam, float t) {
        float len = lengthAt(t);
        if (len <= 0.1f) return;

        float g = girth();
        Vec3 prev = null;
        for (int i = 0; i <= THREAD_LIGHT_SEGS; i++) {
            float k = i / (float) THREAD_LIGHT_SEGS;
            Vec3 at = threadPoint(t, k);
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, at, g * 0.11f, g * 0.07f, 4,
                        BONE, HELIX, 0.75f * fade, 0.55f * fade);
            }
            prev = at;
        }
        // A half-sphere from −π/2 to π/2 caps the thread at the tip.
        FxGeometry.sphereBand(buffer, cam, tipAt(t), dir, g * 0.26f, (float) (-Math.PI / 2), (float) (Math.PI / 2),
                2, 8, BONE, HELIX, 0.45f * fade, 0.85f * fade);
    }

    private void renderSpoil(VertexConsumer buffer, Vec3 cam, float t) {
        if (spoil.isEmpty()) return;
        Vec3 out = exit();
        float w = (float) (targetSize() * 0.06);
        for (Spoil s : spoil) {
            float life = (t - s.born) / (float) SPOIL_LIFE;
            if (life <= 0 || life >= 1) continue;
            // Over its life the base slides out by 0.35 of reach, and the tip moves from 0.45 to
            // 1.3 of reach.
            Vec3 base = out.add(s.out.scale(0.1 + life * s.reach * 0.35));
            Vec3 tip  = out.add(s.out.scale(s.reach * (0.45 + life * 0.85)));
            FxGeometry.shard(buffer, cam, base, tip, w * (1 - life * 0.4f),
                    BONE, HELIX, 0.9f * (1 - life) * fade);
        }
    }

    // expanding, fading ring on the exit face right after the horn breaks through
    private void renderExitFace(VertexConsumer buffer, Vec3 cam, float t) {
        if (missed) return;
        // The ring lives for EXIT_RING_TICKS ticks after throughTick, growing from 0.9 to 2.2
        // times the target size.
        float k = (t - throughTick) / (float) EXIT_RING_TICKS;
        if (k <= 0 || k >= 1) return;

        Vec3 face = exit().add(dir.scale(0.05));
        float r = (float) (targetSize() * (0.9 + 1.3 * k));
        float a = (1 - k) * fade;
        FxGeometry.disc(buffer, cam, face, dir, r, EXIT_RING_SIDES, BORE_BLACK, HELIX, 0, 0.8f * a);
        FxGeometry.disc(buffer, cam, face, dir, r * 0.68f, EXIT_RING_SIDES, BORE_BLACK, HELIX_DIM, 0, 0.5f * a);
    }

    private void renderMouths(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        float r = boreRadius(t);
        if (r > 0.02f && !missed) {
            // dark mouths with bright rims at entry and exit, dimmer while closing
            float knit = t <= boreEnd ? 1f : 0.4f;
            for (int s = -1; s <= 1; s += 2) {
                // Each mouth is nudged 0.04 outward along the aim from its face.
                Vec3 mouth = s > 0 ? exit().add(dir.scale(0.04)) : entry().subtract(dir.scale(0.04));
                FxGeometry.disc(buffer, cam, mouth, dir, r * 1.35f, MOUTH_SIDES,
                        BORE_BLACK, HELIX, 0, 0.55f * knit * fade);
                FxGeometry.disc(buffer, cam, mouth, dir, r * 1.05f, MOUTH_SIDES,
                        BORE_BLACK, BONE, 0, 0.8f * knit * fade);
            }
        }

        if (enterFlash <= 0.04f) return;

        Vec3 e = entry();
        // shock ring and flung shards at the entry point
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, e,
                (float) (targetSize() * (0.35 + (1 - enterFlash) * 1.5)),
                (float) (targetSize() * 0.12), HELIX, 0.6f * enterFlash * fade, 26);
        float open = 1 - enterFlash;
        float g = girth();
        double lead = spinAt(t);
        for (int i = 0; i < SWARF_CHIPS; i++) {
            double along = i / (double) SWARF_CHIPS;
            // Chips spread over the same 2.5 turns as the thread, starting at the current spin
            // angle.
            Vec3 out = aroundAim(lead + Math.PI * 5 * along);
            Vec3 tang = out.cross(dir); // tangent to the spin
            // If the cross product is near zero, the radial direction is used instead.
            tang = tang.lengthSqr() < 1e-6 ? out : tang.normalize();
            Vec3 seat = e.subtract(dir.scale(g * (0.10 + 0.55 * along)))
                    .add(out.scale(g * THREAD_RADIUS * (0.85 + 0.55 * along)));
            // (i·7 % 5)/4 steps through 0, 0.5, 1, 0.25, 0.75 and repeats, so chip lengths vary
            // from 0.55 to 1.3 without random numbers and stay the same from frame to frame.
            double reach = targetSize() * (0.20 + 0.60 * open) * (0.55 + 0.75 * (i * 7 % 5 / 4.0));
            Vec3 fly = tang.scale(reach).add(out.scale(reach * 0.32)).subtract(dir.scale(reach * 0.2));
            FxGeometry.shard(buffer, cam, seat, seat.add(fly),
                    (float) (targetSize() * 0.042) * enterFlash, HELIX, HELIX_DIM, 0.8f * enterFlash * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, e.x, e.y, e.z,
                0.30f * enterFlash, 0.09f, 3, HELIX_DIM, HELIX, 0.28f * enterFlash * fade,
                (float) spinAt(t));
    }

    // one point on the spinning helix, k running from root (0) to tip (1)
    private Vec3 threadPoint(float t, float k) {
        double ang = spinAt(t) + Math.PI * 5 * k; // 2.5 turns over the length
        return root().add(dir.scale(lengthAt(t) * k))
                .add(aroundAim(ang).scale(girth() * taper(k) * THREAD_RADIUS));
    }

    // helix radius narrowing from full at the root to nothing at the tip
    private static float taper(float k) {
        // The radius factor is 1 at the root, 0.4125 at the middle and 0 at the tip.
        float rest = Math.max(0, 1 - k);
        return rest * rest * 0.35f + rest * 0.65f;
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float t) {
        if (dying) return;

        corkscrew(fog, cam, camLeft, camUp, t);
        renderBore(fog, cam, t);
        renderWhiff(fog, cam, t);
    }

    // the horn body: core shaft, helical ribbon and a pointed tip
    private void corkscrew(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float len = lengthAt(t);
        if (len <= 0.08f) return;

        float g = girth();
        float alpha = 0.95f * fade;

        // central shaft tapering to the tip
        Vec3 tip = tipAt(t);
        FxGeometry.cylinder(fog, cam, root(), tip, g * 0.20f, 0, 6,
                BONE_DARK, BONE_DEEP, alpha, alpha);

        // one ribbon swept along the helix, tapering toward the point
        Vec3[] pts = new Vec3[THREAD_POINTS];
        // Dividing by THREAD_POINTS − 1 makes the last point land exactly on the tip, at k = 1.
        for (int i = 0; i < THREAD_POINTS; i++) pts[i] = threadPoint(t, i / (float) (THREAD_POINTS - 1));
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, g * 0.52f, g * 0.12f,
                BONE, BONE_DEEP, alpha, alpha);

        // This shard over the last 16% of the length forms the point.
        FxGeometry.shard(fog, cam, root().add(dir.scale(len * 0.84)), tip,
                g * 0.24f, BONE_DEEP, BONE, alpha);
    }

    // splinters standing up where the horn drove and hit nothing
    private void renderWhiff(VertexConsumer fog, Vec3 cam, float t) {
        if (whiff.isEmpty()) return;
        // Splinters grow to full height over 5 ticks, hold until tick 12, then fade over 16 more
        // ticks.
        float up = clamp01((t - whiffTick) / 5f);
        float alpha = 0.92f * (1 - clamp01((t - whiffTick - 12) / 16f)) * fade;
        if (alpha <= 0.02f) return;
        float w = (float) Math.max(0.08, targetSize() * 0.09);
        for (int i = 0; i < whiff.size(); i++) {
            Splinter sp = whiff.get(i);
            FxGeometry.shard(fog, cam, sp.base, sp.base.lerp(sp.tip, up), w,
                    STONE_DARK, STONE, alpha);
            // The index wraps, so the last wall joins back to the first splinter and closes the
            // ring.
            Splinter next = whiff.get((i + 1) % whiff.size());
            FxGeometry.wall(fog, cam, sp.base, next.base, (float) (targetSize() * 0.42 * up),
                    GRIT, STONE_DARK, 0.35f * alpha, 0);
        }
    }

    // the tunnel the horn bored: a dark lined hole at each of the two mouths
    private void renderBore(VertexConsumer fog, Vec3 cam, float t) {
        float r = boreRadius(t);
        if (r <= 0.02f || missed) return;

        float alpha = 0.92f * fade;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 face = s > 0 ? exit() : entry();
            // −s·0.28 steps from each face into the body: forward along the aim at the entry,
            // backward at the exit.
            Vec3 into = face.add(dir.scale(-s * 0.28)); // just inside the wall
            FxGeometry.disc(fog, cam, face, dir, r, MOUTH_SIDES,
                    BORE_BLACK, BORE_RIM, alpha, alpha * 0.8f);
            FxGeometry.cylinder(fog, cam, face, into, r, r * 0.8f, MOUTH_SIDES,
                    BORE_RIM, BORE_BLACK, alpha * 0.85f, alpha);
        }
    }
}
