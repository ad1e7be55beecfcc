/*
 * Draws a timed fire effect for one move. First a figure-eight ribbon is traced beside the caster,
 * then it burns along its length while two wings beat, then it arcs down onto the target and
 * strikes once, and finally embers rise around the caster and are drawn back into it. onTick picks
 * a phase by comparing age with boundaries fixed in the constructor, and it updates shared state:
 * the one-shot flags, fallFrom, strikeGlow, embers and soaks. The render methods read that state
 * each frame at a fractional time t. renderDark adds soot marks on the target only after the
 * strike flag is set.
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

final class FieryDanceFx extends AbstractMoveFx {

    private static final int WHITE_CORE = 0xFFFFF6DC;
    private static final int SCALE_GOLD = 0xFFFFC94F;
    private static final int EMBER = 0xFFFF7A1C;
    private static final int DEEP_RED = 0xFF9E2405;
    private static final int SOOT = 0xFF2A231D;

    /**
     * Phase boundaries are written as ticks of a 56-tick move, and beat() rescales each one to the
     * real duration.
     */
    private static final int NOMINAL = 56;
    private static final int STEP_END_N = 18;
    private static final int FAN_END_N = 34;
    private static final int STRIKE_N = 44;
    private static final int FALL_END_N = 46;
    private static final int MOVE_END_N = NOMINAL;

    /**
     * The loop is sampled at 49 points, giving 48 segments over 0..2π; point 48 lands back on
     * point 0, which closes the loop.
     */
    private static final int FIGURE_POINTS = 49;
    private static final double FIGURE_DEPTH = 0.30;
    private static final double FIGURE_BULGE = 0.12;
    private static final double FIGURE_FORWARD = 1.35;
    private static final double FIGURE_LIFT = 0.55;
    private static final double FALL_ARC = 1.8;
    private static final float CINCH = 0.62f;
    /**
     * Along the burnt part of the loop, a tube is drawn every 3 points and a flame tongue every 4
     * points, starting at point 1.
     */
    private static final int TUBE_EVERY = 3;
    private static final int TUBE_SIDES = 6;
    private static final int LICK_EVERY = 4;
    private static final float SMEAR_LAG = 2.5f;
    private static final int SHED_FLAKES = 4;
    private static final int STRIKE_LICKS = 9;
    private static final float GLINT_R = 0.28f;
    private static final float GLINT_A = 0.28f;

    private static final int WINGS = 2;
    private static final int WING_RIBS = 5;
    private static final int WING_SEGS = 5;
    private static final double WING_SPREAD = Math.toRadians(62);
    private static final float WING_RATE = 0.95f;

    /**
     * Caps the live ember list. Spawning in liftTick stops once the list holds this many.
     */
    private static final int MAX_EMBERS = 90;
    private static final int EMBERS_PER_TICK = 4;
    /**
     * Number of ticks an ember rises under gravity and drag before advanceEmbers starts pulling it
     * back toward the caster.
     */
    private static final int EMBER_CLIMB = 9;
    private static final double EMBER_TOP = 1.4;

    private static final int BURNS = 7;

    /**
     * Soot marks sit at 0.58 of the box's full width from its centre, which is just outside the
     * box's half-width of 0.5.
     */
    private static final double HULL = 0.58;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * prev holds the position from the previous tick so renderEmbers can interpolate between
     * ticks.
     */
    private static final class Ember {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        int age;
        int life;
        float len;
        float girth;
        float spin;
    }

    /**
     * Marks the spot where an ember was absorbed. It is drawn as an expanding ring for 10 ticks
     * after born.
     */
    private static final class Soak {
        Vec3 at;
        int born;
        float radius;
    }

    private final List<Ember> embers = new ArrayList<>();
    private final List<Soak> soaks = new ArrayList<>();
    /**
     * Parallel arrays of angle, height fraction and radius for each soot mark. They are filled
     * once in the constructor, so the marks keep their places for the whole move.
     */
    private final double[] burnAng = new double[BURNS];
    private final double[] burnNy = new double[BURNS];
    private final float[] burnR = new float[BURNS];

    private final int stepEnd;
    private final int fanEnd;
    private final int strikeTick;
    private final int fallEnd;
    private final int moveEnd;
    private final double floorY;
    private final double casterFloor;
    private final double figureW;
    private final double figureH;

    /**
     * Set on the first fall tick. centreAt falls back to anchor() while this is still null.
     */
    private Vec3 fallFrom;
    /**
     * Set to 1 at the strike and multiplied by 0.88 each tick. renderStrike draws only while it
     * stays above 0.03, which lasts about 28 ticks.
     */
    private float strikeGlow;
    private boolean flown;
    private boolean lit;
    private boolean dropped;
    private boolean struck;
    private boolean lifting;

    FieryDanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is forced a few ticks past the previous one, so every phase keeps some
        // length at short durations. For duration 10 the values are stepEnd 3, fanEnd max(7,6)=7,
        // strikeTick max(12,8)=12, fallEnd max(14,8)=14 and moveEnd max(20,10)=20, so moveEnd can
        // run past the duration.
        this.stepEnd = beat(STEP_END_N);
        this.fanEnd = Math.max(stepEnd + 4, beat(FAN_END_N));
        this.strikeTick = Math.max(fanEnd + 5, beat(STRIKE_N));
        this.fallEnd = Math.max(strikeTick + 2, beat(FALL_END_N));
        this.moveEnd = Math.max(fallEnd + 6, beat(MOVE_END_N));
        this.floorY = targetBox.minY;
        // If the target's bottom is at least 0.8 below the source, it becomes the caster floor.
        // Otherwise the floor is source.y - 0.8. For example, with source.y 70 and minY 64 the
        // floor is 64; with minY 69.5 it is 69.2.
        this.casterFloor = source.y - Math.max(0.8, source.y - targetBox.minY);
        // The figure is at least 1.7 wide, and its height is 0.78 of its width.
        double span = Math.max(1.7, targetBox.getSize() * 1.35);
        this.figureW = span;
        this.figureH = span * 0.78;
        double mark = Math.max(0.35, targetBox.getSize() * 0.5);
        for (int i = 0; i < BURNS; i++) {
            // The angles are spaced evenly at 2π/7 with up to ±0.275 rad of jitter. The heights
            // fall in 0.18..0.88 of the box height, and the radii are 0.14..0.30 of mark.
            burnAng[i] = (Math.PI * 2 / BURNS) * i + (rnd.nextDouble() - 0.5) * 0.55;
            burnNy[i] = 0.18 + rnd.nextDouble() * 0.7;
            burnR[i] = (float) (mark * (0.14 + rnd.nextDouble() * 0.16));
        }
    }

    /**
     * Uses the larger of the source's height above the caster floor and the target's height, with
     * a minimum of 1. The embers and the gold band scale from this value.
     */
    private double casterSpan() {
        return Math.max(1.0, Math.max(source.y - casterFloor, targetBox.getYsize()));
    }

    /**
     * Maps an angle and a height fraction to a point on an ellipse around the target box, slightly
     * outside its sides.
     */
    private Vec3 hull(double ang, double ny) {
        Vec3 c = targetBox.getCenter();
        return new Vec3(c.x + Math.cos(ang) * targetBox.getXsize() * HULL,
                targetBox.minY + ny * targetBox.getYsize(),
                c.z + Math.sin(ang) * targetBox.getZsize() * HULL);
    }

    /**
     * Example: with duration 28, beat(18) = round(18*28/56) = 9. The result is never below 1, so
     * the divisions by stepEnd elsewhere cannot divide by zero.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    /**
     * Smoothstep curve. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, and has zero slope at both ends.
     */
    private static float ease(float k) {
        return k * k * (3f - 2f * k);
    }

    /**
     * Gives the horizontal side vector to the aim direction. When dir is nearly vertical the cross
     * product vanishes, so +X is used instead.
     */
    private Vec3 across() {
        Vec3 s = dir.cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /**
     * Fraction of the loop drawn so far. It grows from 0 to 1 across the step phase and stays at 1
     * afterwards.
     */
    private float reveal(float t) {
        return clamp01(t / stepEnd);
    }

    /**
     * Fraction of the loop burning. It is 0 through the step phase and climbs linearly to 1 at
     * fanEnd.
     */
    private float burn(float t) {
        if (t <= stepEnd) return 0f;
        if (t >= fanEnd) return 1f;
        return clamp01((t - stepEnd) / (fanEnd - stepEnd));
    }

    /**
     * Progress of the descent from fanEnd to strikeTick. The max(1, …) guards the divisor.
     */
    private float fall(float t) {
        if (t <= fanEnd) return 0f;
        return clamp01((t - fanEnd) / Math.max(1, strikeTick - fanEnd));
    }

    /**
     * Places the figure 1.35 ahead of the source and 0.55 up. It is raised further when needed so
     * the centre sits at least 0.7 of the figure height above the caster floor.
     */
    private Vec3 anchor() {
        Vec3 at = source.add(dir.scale(FIGURE_FORWARD)).add(0, FIGURE_LIFT, 0);
        double rest = casterFloor + figureH * 0.7;
        return at.y >= rest ? at : new Vec3(at.x, rest, at.z);
    }

    /**
     * The figure lands just above the target's top, at 8% of the target's height.
     */
    private Vec3 perch() {
        return new Vec3(targetCenter.x, targetBox.maxY + targetBox.getYsize() * 0.08, targetCenter.z);
    }

    /**
     * Before the fall this returns the anchor. During the fall the centre eases from fallFrom to
     * perch, with a sine hump that peaks 1.8 higher at e = 0.5. The result is never lower than 0.3
     * above the target floor.
     */
    private Vec3 centreAt(float t) {
        float k = fall(t);
        if (k <= 0f) {
            return anchor();
        }
        Vec3 from = fallFrom != null ? fallFrom : anchor();
        float e = ease(k);
        Vec3 at = from.lerp(perch(), e).add(0, FALL_ARC * Math.sin(e * Math.PI), 0);
        return at.y >= floorY + 0.3 ? at : new Vec3(at.x, floorY + 0.3, at.z);
    }

    private float tiltAt(float t) {
        return ease(fall(t));
    }

    /**
     * The figure shrinks to 1 - 0.62 = 0.38 by the end of the fall. After the strike it shrinks by
     * a further 85% over 4 ticks, to about 0.057. The size never drops below 0.04.
     */
    private float sizeAt(float t) {
        float k = 1f - CINCH * ease(fall(t));
        if (struck && t > strikeTick) {
            k *= 1f - 0.85f * clamp01((t - strikeTick) / 4f);
        }
        return Math.max(0.04f, k);
    }

    /**
     * At parameter u the side offset is cos u and the rise offset is sin u·cos u, which traces a
     * figure-eight that crosses itself at the centre at u = π/2 and 3π/2. As tilt goes to 1, the
     * rise axis turns from up toward dir, so the loop lays down toward the target, and the depth
     * wobble (swim) fades out.
     */
    private Vec3 figurePointAt(double u, float t) {
        float tilt = tiltAt(t);
        float k = sizeAt(t);
        Vec3 lobe = across();
        Vec3 rise = UP.scale(1.0 - tilt).add(dir.scale(tilt));
        rise = rise.lengthSqr() < 1.0e-6 ? UP : rise.normalize();
        double w = figureW * k;
        double h = figureH * k;
        double swim = (Math.sin(u * 2) * FIGURE_DEPTH + Math.cos(u) * FIGURE_BULGE)
                * figureW * k * (1f - tilt);
        Vec3 p = centreAt(t)
                .add(lobe.scale(Math.cos(u) * w))
                .add(rise.scale(Math.sin(u) * Math.cos(u) * h))
                .add(dir.scale(swim));
        // Keeps every loop point at least 0.2 above the target floor.
        return p.y >= floorY + 0.2 ? p : new Vec3(p.x, floorY + 0.2, p.z);
    }

    /**
     * Index i = 0..48 is spread evenly over 0..2π.
     */
    private Vec3 figurePoint(int i, float t) {
        return figurePointAt(2 * Math.PI * i / (FIGURE_POINTS - 1), t);
    }

    /**
     * Unit vector from the figure centre to a point. It returns up when the point is almost at the
     * centre.
     */
    private Vec3 outward(Vec3 at, float t) {
        Vec3 out = at.subtract(centreAt(t));
        return out.lengthSqr() < 1.0e-4 ? UP : out.normalize();
    }

    /**
     * Decay and soak expiry run before the phase step. The phase upper bounds are inclusive.
     * Embers advance every tick, although only liftTick spawns them.
     */
    @Override
    protected void onTick() {
        strikeGlow *= 0.88f;
        // Soaks expire after 10 ticks, the same window renderEmbers draws them in.
        soaks.removeIf(s -> age - s.born >= 10);
        if (age <= stepEnd) {
            stepTick();
        } else if (age <= fanEnd) {
            fanTick();
        } else if (age <= fallEnd) {
            fallTick();
        } else {
            liftTick();
        }
        advanceEmbers();
    }

    /**
     * The flag makes the opening sway and sounds play once. After that, each tick sheds gold motes
     * from the moving tip of the partly drawn loop.
     */
    private void stepTick() {
        if (!flown) {
            flown = true;
            swaySelf(4, Math.max(3.0f, stepEnd / 2.0f));
            sound(source, SoundEvents.PHANTOM_FLAP, 0.85f, 1.15f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.55f, 1.4f);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.75f);
        }
        float f = (float) age / stepEnd;
        gatherSelf(0.35f + 0.5f * f);
        // The tip is found at the reveal fraction of the loop, so it matches the last point
        // drawArc draws.
        Vec3 head = figurePointAt(2 * Math.PI * reveal(age), age);
        for (int i = 0; i < 3; i++) {
            mote(head.add(jitter(0.12)),
                    outward(head, age).scale(0.03).add(0, 0.045 + rnd.nextDouble() * 0.04, 0)
                            .add(jitter(0.02)),
                    14 + rnd.nextInt(8), 0.055f, SCALE_GOLD, EMBER, -0.002f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(head, SoundEvents.LAVA_POP, 0.4f, 1.1f + rnd.nextFloat() * 0.6f);
        }
        if (age % 5 == 0) {
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.2f + f * 0.7f);
            puff(head.add(jitter(0.2)), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    22 + rnd.nextInt(10), 0.22f, 0.03f, SOOT, 0.16f);
        }
        // Screen shake grows with step progress f, from 0 toward 0.02.
        traumaNear(0.02f * f, 22);
    }

    /**
     * The sounds and the shake play once. Each tick then sparks at the point where the burn has
     * reached, which is the same fraction drawArc uses for its burnt points.
     */
    private void fanTick() {
        if (!lit) {
            lit = true;
            sound(source, SoundEvents.BLAZE_SHOOT, 0.9f, 0.85f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.9f, 0.7f);
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 1.3f);
            sound(source, SoundEvents.CAMPFIRE_CRACKLE, 0.7f, 0.85f);
            traumaNear(0.14f, 26);
        }
        float b = burn(age);
        braceSelf(0.45f + 0.35f * b);
        Vec3 front = figurePointAt(2 * Math.PI * b, age);
        for (int i = 0; i < 3; i++) {
            mote(front.add(jitter(0.16)),
                    outward(front, age).scale(0.1 + rnd.nextDouble() * 0.08)
                            .add(0, 0.05 + rnd.nextDouble() * 0.06, 0),
                    13 + rnd.nextInt(9), 0.07f,
                    rnd.nextBoolean() ? WHITE_CORE : SCALE_GOLD, EMBER, -0.004f, 0.95f);
        }
        if (age % 2 == 0) {
            sound(front, SoundEvents.LAVA_POP, 0.5f, 0.85f + rnd.nextFloat() * 0.5f);
        }
        if (age % 4 == 0) {
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.45f, 1.45f);
            puff(front.add(jitter(0.25)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    26 + rnd.nextInt(12), 0.28f, 0.04f, SOOT, 0.2f);
        }
        traumaNear(0.05f * b, 26);
    }

    /**
     * Freezes the start of the descent at the anchor position from the first fall tick, then sheds
     * sinking motes from random loop points.
     */
    private void fallTick() {
        if (!dropped) {
            dropped = true;
            fallFrom = anchor();
            thrustSelf(0f);
            sound(source, SoundEvents.PHANTOM_SWOOP, 0.9f, 0.75f);
            sound(source, SoundEvents.BREEZE_WHIRL, 0.7f, 0.6f);
            sound(source, SoundEvents.FIRE_AMBIENT, 0.65f, 0.8f);
        }
        float k = fall(age);
        Vec3 c = centreAt(age);
        for (int i = 0; i < 2; i++) {
            double u = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = figurePointAt(u, age);
            mote(at, outward(at, age).scale(0.05).add(0, -0.06 - rnd.nextDouble() * 0.05, 0),
                    12 + rnd.nextInt(8), 0.07f, EMBER, DEEP_RED, 0.006f, 0.95f);
        }
        if (age % 2 == 0) {
            sound(c, SoundEvents.LAVA_POP, 0.55f, 0.7f + k * 0.5f);
        }
        if (age % 3 == 0) {
            sound(c, SoundEvents.BLAZE_SHOOT, 0.45f, 0.8f + k * 0.4f);
        }
        // Runs once. strikeTick lies between fanEnd + 1 and fallEnd, as the constructor
        // guarantees, so this check is always reached during fallTick.
        if (!struck && age >= strikeTick) {
            struck = true;
            strikeGlow = 1f;
            strikeTarget(1.4f, AbstractMoveFx.React.SCORCH);
            traumaNear(0.75f, 34);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 0.7f);
            for (int i = 0; i < 34; i++) {
                // 34 motes burst outward around the aim with upward lift. The 10 soot puffs near
                // the ground follow.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.4)).normalize();
                mote(onTargetBody(),
                        out.scale(0.16 + rnd.nextDouble() * 0.24)
                                .add(0, 0.16 + rnd.nextDouble() * 0.2, 0),
                        20 + rnd.nextInt(14), 0.085f,
                        rnd.nextBoolean() ? WHITE_CORE : SCALE_GOLD, EMBER, 0.022f, 0.955f);
            }
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(0.9)).add(0, 0.2, 0),
                        new Vec3(0, 0.07, 0).add(jitter(0.03)), 30 + rnd.nextInt(16),
                        0.42f, 0.055f, SOOT, 0.32f);
            }
        }
    }

    /**
     * The one-shot sounds play first. Each tick then spawns up to 4 embers in a ring of radius
     * 0.55·bodyH around the caster's foot, stopping at MAX_EMBERS.
     */
    private void liftTick() {
        if (!lifting) {
            lifting = true;
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.25f);
            sound(source, SoundEvents.FIRE_AMBIENT, 0.6f, 1.3f);
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.85f);
        }
        gatherSelf(0.8f);
        double bodyH = casterSpan();
        double stand = Math.max(0.2, source.y - casterFloor);
        // The initial climb speed is chosen so an ember rises about 1.4 body heights over its 9
        // climbing ticks, with 0.85 allowing for drag. For example, bodyH 2 gives 2·1.4/7.65 ≈
        // 0.37 per tick.
        double climb = bodyH * EMBER_TOP / (EMBER_CLIMB * 0.85);
        for (int i = 0; i < EMBERS_PER_TICK && embers.size() < MAX_EMBERS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundAim(a);
            Ember e = new Ember();
            e.pos = new Vec3(source.x, casterFloor, source.z)
                    .add(out.scale(bodyH * 0.55))
                    .add(0, rnd.nextDouble() * stand, 0);
            e.prev = e.pos;
            e.vel = out.scale(bodyH * 0.02 + rnd.nextDouble() * 0.03)
                    .add(0, climb * (0.8 + rnd.nextDouble() * 0.4), 0);
            e.axis = out;
            // Each ember's life is 17..22 ticks. heat in renderEmbers runs from the end of the
            // climb to this value.
            e.life = EMBER_CLIMB + 8 + rnd.nextInt(6);
            e.len = (float) (bodyH * 0.22) * (0.8f + rnd.nextFloat() * 0.4f);
            e.girth = (float) (bodyH * 0.035) * (0.8f + rnd.nextFloat() * 0.4f);
            e.spin = (rnd.nextFloat() - 0.5f) * 0.55f;
            embers.add(e);
        }
        if (age % 4 == 0) {
            // The bell pitch rises from 1.0 at fallEnd to 1.85 at moveEnd.
            float k = (float) (age - fallEnd) / Math.max(1, moveEnd - fallEnd);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.0f + k * 0.85f);
        }
        if (age % 5 == 0) {
            puff(onTargetBody().add(0, targetBox.getYsize() * 0.45, 0),
                    new Vec3(0, 0.08, 0).add(jitter(0.02)), 30 + rnd.nextInt(14),
                    0.3f, 0.045f, SOOT, 0.24f);
            sound(targetCenter, SoundEvents.LAVA_POP, 0.32f, 0.85f + rnd.nextFloat() * 0.4f);
        }
    }

    /**
     * prev is saved before anything moves, which lets the renderer interpolate. During the climb
     * each tick applies gravity of 0.006 and 0.96 drag. After the climb, drag is 0.86 plus a pull
     * toward the source that grows with distance. An ember within max(0.35, 0.22·bodyH) of the
     * source is absorbed.
     */
    private void advanceEmbers() {
        Vec3 home = source;
        double bodyH = casterSpan();
        Iterator<Ember> it = embers.iterator();
        while (it.hasNext()) {
            Ember e = it.next();
            e.prev = e.pos;
            e.age++;
            if (e.age <= EMBER_CLIMB) {
                e.vel = e.vel.add(0, -0.006, 0).scale(0.96);
            } else {
                Vec3 want = home.subtract(e.pos);
                double d = want.length();
                Vec3 pull = d < 1.0e-4 ? Vec3.ZERO
                        : want.normalize().scale(0.055 + d * 0.02);
                e.vel = e.vel.scale(0.86).add(pull);
                if (d < Math.max(0.35, bodyH * 0.22)) {
                    Soak s = new Soak();
                    s.at = e.pos;
                    s.born = age;
                    s.radius = (float) (bodyH * 0.18) * (0.8f + rnd.nextFloat() * 0.4f);
                    // At most 14 soaks exist at once. The ember is removed even when its soak is
                    // dropped.
                    if (soaks.size() < 14) {
                        soaks.add(s);
                    }
                    it.remove();
                    continue;
                }
            }
            e.pos = e.pos.add(e.vel);
            // Embers never sink below 0.15 above the caster floor.
            if (e.pos.y < casterFloor + 0.15) {
                e.pos = new Vec3(e.pos.x, casterFloor + 0.15, e.pos.z);
            }
            Vec3 move = e.pos.subtract(e.prev);
            if (move.lengthSqr() > 1.0e-6) {
                // The axis blends 60% of the old heading with 40% of the current motion, which
                // smooths the shard's direction.
                e.axis = e.axis.scale(0.6).add(move.normalize().scale(0.4)).normalize();
            }
            // Drops any ember that goes life + 18 ticks without reaching the source.
            if (e.age >= e.life + 18) {
                it.remove();
            }
        }
    }

    /**
     * The order here is the draw order within one buffer: the figure, then the wings, the strike
     * flash, the gold band and the embers.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        renderFigure(buffer, cam, camLeft, camUp, t);
        renderWings(buffer, cam, camLeft, camUp, t);
        renderStrike(buffer, cam, camLeft, camUp, t);
        renderGain(buffer, cam, t);
        renderEmbers(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The band appears only after fallEnd. Its strength k grows from 0 to 1 across the lift phase.
     */
    private void renderGain(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < fallEnd || dying) {
            return;
        }
        float k = clamp01((t - fallEnd) / Math.max(1, moveEnd - fallEnd));
        if (k <= 0.02f) {
            return;
        }
        double bodyH = casterSpan();
        Vec3 at = new Vec3(source.x, casterFloor + bodyH * 0.5, source.z);
        FxGeometry.sphereBand(buffer, cam, at, UP, (float) (bodyH * 0.6),
                -1.2f, 1.2f, 3, 14, SCALE_GOLD, WHITE_CORE, 0.1f * k * fade, 0.3f * k * fade);
    }

    /**
     * The figure is drawn in full until fallEnd and fades out over the next 4 ticks. During the
     * descent, a faint ghost of the whole loop at 28% alpha trails 2.5 ticks behind.
     */
    private void renderFigure(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        if (t > fallEnd + 4 || dying) {
            return;
        }
        float out = t <= fallEnd ? 1f : Math.max(0f, 1f - (t - fallEnd) / 4f);
        float alpha = out * fade;
        if (alpha <= 0.02f) {
            return;
        }
        float k = fall(t);
        if (k > 0.02f && k < 1f) {
            drawArc(buffer, cam, camLeft, camUp, t - SMEAR_LAG, 1f, alpha * 0.28f, false, false);
        }
        drawArc(buffer, cam, camLeft, camUp, t, reveal(t), alpha, true, true);
    }

    private void drawArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t, float shown, float alpha, boolean head, boolean volume) {
        // last is at least 1, so the ribbon always has two points. For example, shown 0.5 gives
        // last = 24.
        int last = Math.max(1, Math.round((FIGURE_POINTS - 1) * clamp01(shown)));
        Vec3[] pts = new Vec3[last + 1];
        for (int i = 0; i <= last; i++) {
            pts[i] = figurePoint(i, t);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.14f, 0.09f,
                SCALE_GOLD, EMBER, 0.55f * alpha, 0.3f * alpha);
        float b = burn(t);
        // Burnt points always count from the start of the loop and never go past last. The hot
        // layers need at least 3 points.
        int burnt = Math.min(last, Math.round((FIGURE_POINTS - 1) * b));
        if (burnt >= 2) {
            Vec3[] hot = new Vec3[burnt + 1];
            System.arraycopy(pts, 0, hot, 0, burnt + 1);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, hot, 0.52f, 0.34f,
                    EMBER, DEEP_RED, 0.22f * alpha, 0.12f * alpha);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, hot, 0.17f, 0.11f,
                    WHITE_CORE, SCALE_GOLD, 0.85f * alpha, 0.55f * alpha);
            if (volume) {
                // Cylinders join pts[i-3] to pts[i] for i = 3, 6, … up to burnt.
                for (int i = TUBE_EVERY; i <= burnt; i += TUBE_EVERY) {
                    FxGeometry.cylinder(buffer, cam, pts[i - TUBE_EVERY], pts[i],
                            0.2f, 0.2f, TUBE_SIDES, EMBER, SCALE_GOLD,
                            0.26f * alpha, 0.26f * alpha);
                }
                for (int i = 1; i <= burnt; i += LICK_EVERY) {
                    Vec3 at = pts[i];
                    Vec3 rise = outward(at, t).add(0, 0.55, 0).normalize();
                    FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                            at.x, at.y, at.z, rise,
                            (float) (figureH * 0.32), 0.11f, DEEP_RED, SCALE_GOLD,
                            0.62f * alpha, t * 0.55f + i * 1.7f);
                }
            }
        }
        // The glowing head, the 4 flakes set 90° apart and turning with t, and the star glint
        // appear only while the loop is still being revealed.
        if (head && shown < 0.999f) {
            Vec3 at = pts[last];
            FxGeometry.sphereBand(buffer, cam, at, UP, 0.22f, -1.5708f, 1.5708f,
                    2, 8, SCALE_GOLD, WHITE_CORE, 0.45f * alpha, 0.75f * alpha);
            Vec3 side = across();
            for (int i = 0; i < SHED_FLAKES; i++) {
                double a = t * 0.35 + (Math.PI / 2) * i;
                Vec3 fly = side.scale(Math.cos(a)).add(UP.scale(Math.sin(a) * 0.85))
                        .add(dir.scale(0.3)).normalize();
                Vec3 root = at.add(fly.scale(0.12));
                FxGeometry.shard(buffer, cam, root, root.add(fly.scale(0.26)),
                        0.05f, SCALE_GOLD, WHITE_CORE, 0.7f * alpha);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    GLINT_R, GLINT_R * 0.3f, 6, SCALE_GOLD, WHITE_CORE, GLINT_A * alpha, t * 0.4f);
        }
    }

    private void renderWings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // The wings are visible from stepEnd - 2 to fanEnd + 3. They fade in over 4 ticks and fade
        // out over 3.
        if (t < stepEnd - 2 || t > fanEnd + 3 || dying) {
            return;
        }
        float in = clamp01((t - (stepEnd - 2)) / 4f);
        float out = t <= fanEnd ? 1f : Math.max(0f, 1f - (t - fanEnd) / 3f);
        float alpha = in * out * fade;
        if (alpha <= 0.02f) {
            return;
        }
        double beatSwing = Math.sin(t * WING_RATE);
        double reach = Math.max(1.3, targetBox.getSize() * 1.1);
        Vec3 root = source.subtract(dir.scale(0.18)).add(0, 0.12, 0);
        for (int w = 0; w < WINGS; w++) {
            int sign = w == 0 ? 1 : -1;
            drawWing(buffer, cam, camLeft, camUp, root, sign, reach, beatSwing, alpha);
        }
    }

    /**
     * The ribs spread from 0.18·62° ≈ 11° to 62° away from the side vector, angled backward. The
     * beat lifts outer ribs more. Rib length follows a sine, so it is 0.87·reach at rib 0, peaks
     * near 1.0·reach toward the inner ribs and falls to 0.55·reach at the outer rib.
     */
    private void drawWing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 root, int sign, double reach, double beatSwing, float alpha) {
        Vec3 side = across().scale(sign);
        Vec3[][] rib = new Vec3[WING_RIBS][WING_SEGS + 1];
        for (int r = 0; r < WING_RIBS; r++) {
            double k = r / (double) (WING_RIBS - 1);
            double spread = (0.18 + 0.82 * k) * WING_SPREAD;
            double lift = beatSwing * (0.35 + 0.55 * k);
            Vec3 outDir = side.scale(Math.cos(spread))
                    .add(dir.scale(-Math.sin(spread) * 0.55))
                    .add(0, lift * 0.8, 0);
            outDir = outDir.lengthSqr() < 1.0e-6 ? side : outDir.normalize();
            double len = reach * (0.55 + 0.45 * Math.sin((0.25 + 0.75 * k) * Math.PI));
            for (int s = 0; s <= WING_SEGS; s++) {
                double f = s / (double) WING_SEGS;
                // Each rib curves back along dir and droops with f². The droop disappears at the
                // top and bottom of the beat, where |beatSwing| is 1.
                Vec3 at = root.add(outDir.scale(len * f))
                        .subtract(dir.scale(len * f * f * 0.35))
                        .add(0, -len * f * f * 0.18 * (1 - Math.abs(beatSwing)), 0);
                rib[r][s] = at.y >= floorY + 0.2 ? at : new Vec3(at.x, floorY + 0.2, at.z);
            }
        }
        // Neighbouring ribs are joined by shaded quads. Colour runs from ember at the root to gold
        // at the tips, and alpha falls toward the tips.
        for (int r = 0; r + 1 < WING_RIBS; r++) {
            for (int s = 0; s < WING_SEGS; s++) {
                Vec3 a = rib[r][s];
                Vec3 b = rib[r + 1][s];
                Vec3 c = rib[r + 1][s + 1];
                Vec3 d = rib[r][s + 1];
                float f0 = s / (float) WING_SEGS;
                float f1 = (s + 1) / (float) WING_SEGS;
                int c0 = FxGeometry.lerpColor(EMBER, SCALE_GOLD, f0);
                int c1 = FxGeometry.lerpColor(EMBER, SCALE_GOLD, f1);
                FxGeometry.quadShaded(buffer, cam,
                        a.x, a.y, a.z, c0, alpha * 0.34f * (1f - f0 * 0.6f),
                        b.x, b.y, b.z, c0, alpha * 0.34f * (1f - f0 * 0.6f),
                        c.x, c.y, c.z, c1, alpha * 0.26f * (1f - f1 * 0.7f),
                        d.x, d.y, d.z, c1, alpha * 0.26f * (1f - f1 * 0.7f));
            }
        }
        for (int r = 0; r < WING_RIBS; r++) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rib[r],
                    0.09f, 0.02f, WHITE_CORE, EMBER, 0.65f * alpha, 0f);
        }
    }

    /**
     * The strike flash is driven by strikeGlow, which changes only per tick. grow = 1 - p expands
     * the ring from 1.1r to 4.5r while every layer fades with p.
     */
    private void renderStrike(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        if (strikeGlow <= 0.03f) {
            return;
        }
        float p = strikeGlow;
        float grow = 1f - p;
        float r = (float) Math.max(0.9, targetBox.getSize() * 0.7);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                r * (1.1f + 3.4f * grow), 0.26f, SCALE_GOLD, 0.55f * p * fade, 28);
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r * (0.85f + 0.9f * grow),
                -1.1f, 1.1f, 3, 12, DEEP_RED, WHITE_CORE, 0.24f * p * fade, 0.42f * p * fade);
        for (int i = 0; i < STRIKE_LICKS; i++) {
            double a = (Math.PI * 2 / STRIKE_LICKS) * i + t * 0.06;
            Vec3 out = aroundAim(a);
            Vec3 seat = impactPoint.add(out.scale(r * 0.3));
            Vec3 rise = out.scale(0.75).subtract(dir.scale(0.45)).add(0, 0.3, 0).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    seat.x, seat.y, seat.z, rise,
                    r * (0.55f + 0.95f * grow), r * 0.16f, DEEP_RED, WHITE_CORE,
                    0.75f * p * fade, t * 0.6f + i * 1.9f);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y,
                impactPoint.z, GLINT_R * p, GLINT_R * 0.3f * p, 7, EMBER, WHITE_CORE,
                GLINT_A * p * fade, t * 0.32f);
    }

    private void renderEmbers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // pt is the fraction of the current tick, used to blend prev into pos. As fade drops, pull
        // draws every ember toward the source.
        float pt = Math.max(0f, Math.min(1f, t - age));
        float pull = 1f - fade;
        for (Ember e : embers) {
            Vec3 at = e.prev.lerp(e.pos, pt);
            if (pull > 0f) {
                at = at.lerp(source, pull);
            }
            // heat is 0 while the ember climbs and reaches 1 at its life. Colour shifts from ember
            // to white core as it rises.
            float heat = clamp01((float) (e.age - EMBER_CLIMB) / Math.max(1, e.life - EMBER_CLIMB));
            int body = FxGeometry.lerpColor(EMBER, WHITE_CORE, heat);
            Vec3 tip = at.add(e.axis.scale(e.len));
            FxGeometry.shard(buffer, cam, at, tip, e.girth, DEEP_RED, body,
                    (0.55f + 0.4f * heat) * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, tip,
                    e.girth * 2.4f, SCALE_GOLD, 0.22f * fade);
        }
        for (Soak s : soaks) {
            float k = (t - s.born) / 10f;
            if (k < 0f || k > 1f) {
                continue;
            }
            // The soak ring is moved 0.9·radius toward the camera so it sits in front of the
            // absorb point. It expands from 0.4 to 1.9 radius while fading over 10 ticks.
            Vec3 at = s.at.add(cam.subtract(s.at).normalize().scale(s.radius * 0.9));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, s.radius * (0.4f + 1.5f * k),
                    0.05f, WHITE_CORE, (1f - k) * 0.8f * fade, 10);
        }
    }

    /**
     * The soot discs grow over 6 ticks after the strike and hold until 70% of the
     * strike-to-moveEnd span has passed, then fade over 10 ticks. For example, with strikeTick 44
     * and moveEnd 56 the fade starts at 8.4 ticks and ends at 18.4. Each disc is moved toward the
     * camera by 0.8 of its radius.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        if (!struck) {
            return;
        }
        float since = t - strikeTick;
        float grown = clamp01(since / 6f);
        float held = Math.max(0f, 1f - Math.max(0f, since - (moveEnd - strikeTick) * 0.7f) / 10f);
        if (held <= 0.02f || grown <= 0.02f) {
            return;
        }
        float alpha = 0.85f * held * fade;
        for (int i = 0; i < BURNS; i++) {
            Vec3 at = hull(burnAng[i], burnNy[i]);
            Vec3 toCam = cam.subtract(at);
            Vec3 bias = toCam.lengthSqr() < 1.0e-6 ? UP : toCam.normalize();
            FxGeometry.disc(fog, cam, at.add(bias.scale(burnR[i] * 0.8)), bias,
                    burnR[i] * grown, 10, SOOT, SOOT, alpha, 0.3f * alpha);
        }
    }
}
