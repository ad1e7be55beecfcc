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
 * Razor Shell: a shell grows from the caster's flank, is carried to the hand, and sweeps two blade strokes across the
 * target. The cut leaves marks on both faces of the target with runoff threads hanging from them and a pool spreading
 * underneath; afterwards the blade fades, sheets of water peel off the rim, and the shell is stowed back at the seat.
 */
final class RazorShellFx extends AbstractMoveFx {

    // ---------- palette ----------
    private static final int SHELL_CREAM = 0xFFF3E7C6;
    private static final int SHELL_RIM = 0xFFC3A472;
    private static final int SHELL_DEEP = 0xFF6B5636;
    private static final int WATER = 0xFFBFF2FF;
    private static final int DEEP_BLUE = 0xFF2E7CD0;
    private static final int FOAM = 0xFFFFFFFF;

    // ---------- timing ----------
    private static final int DRAW_END = 14;
    private static final int PEEL_TICKS = 4;  // the shell grows in over these ticks
    private static final int CARRY = 3;       // ticks spent carrying the shell from the hand into the first stroke
    private static final int STROKE_A = 14;
    private static final int STROKE_B = 19;
    private static final int STROKE_TICKS = 5;
    private static final int CUT_TICK = 24;
    private static final int CUT_END = 34;
    private static final int SHED_START = 34;
    private static final int STOW_TICK = 41;
    private static final int MOVE_END = 46;

    // ---------- blade ----------
    private static final int EDGE_SAMPLES = 14;
    private static final double EDGE_ARC = 0.95;     // half-angle of the blade arc along the rim

    // ---------- shell ----------
    private static final int SHELL_SIDES = 12;
    private static final int RIDGES = 7;
    private static final int THREADS = 8;
    private static final int THREAD_LIFE = 26;
    private static final int SHEETS = 5;
    private static final float GLINT_R = 0.26F;
    private static final float GLINT_A = 0.26F;
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A cut mark left on the target. */
    private static final class Mark {
        Vec3 along;          // cut direction, unit
        int born;
    }

    /** A runoff thread hanging off a mark. */
    private static final class Runoff {
        Vec3 along;
        double at;           // position along the mark
        double phase;        // sway seed
        int born;
        float length;        // full hanging length
    }

    private final Entity user;
    private final List<Mark> marks = new ArrayList<>();
    private final List<Runoff> threads = new ArrayList<>();

    private final float beatScale;   // design beats shrink to fit shorter durations
    private double floorY;    // ground height, refreshed every tick
    private Vec3 travel;      // unit, eased toward the wanted heading every tick
    private Vec3 restAt;      // where the last stroke ended, set on the cut
    private float edge;       // 0 -> 1 live blade along the rim
    private float cutGlow;    // 1 on the cut, decays each tick
    private float drain;      // 0 -> 1 pool spreading under the target
    private boolean drawn;
    private boolean strokeAOut;
    private boolean strokeBOut;
    private boolean cut;          // the cut fires once
    private boolean shed, stowed;

    RazorShellFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Seeded from the target box before the first tick; onTick replaces it with the ground
        // height.
        this.floorY = targetBox.minY;
        // Starts on the rise axis so the first heading blend in onTick eases from a valid unit
        // vector.
        this.travel = riseAxis();
        // Clamped to 0.5..1: a 23-tick move at MOVE_END 46 gives 0.5, and anything longer than 46
        // ticks still plays at design speed, so beats never stretch past the design.
        this.beatScale = Math.max(0.5F, Math.min(1.0F, duration / (float) MOVE_END));
    }

    // ---------- frame ----------

    /** Horizontal, perpendicular to the facing direction. */
    private Vec3 flankAxis() {
        Vec3 a = dir.cross(UP);
        // When the facing is vertical the cross product vanishes, so world X is used to keep the
        // frame defined.
        return a.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    /** Up the cut plane, perpendicular to both the flank axis and the facing direction. */
    private Vec3 riseAxis() {
        // Flank and facing are perpendicular, so this is unit length when dir is; normalize guards
        // drift and a non-unit dir.
        return flankAxis().cross(dir).normalize();
    }

    // ---------- timing ----------

    /** A design tick scaled to the live duration, at least 1. */
    private int beat(int designTick) {
        // Rounds to the nearest tick and never returns 0; at beatScale 0.5, STROKE_A 14 becomes 7
        // and PEEL_TICKS 4 becomes 2.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    /** {@link #beat(int)} as an unrounded float, for animation clocks. */
    private float beatF(int designTick) {
        // Unrounded, so shellAt and the other render-time clocks move smoothly between ticks,
        // while onTick gates on the rounded beat.
        return designTick * beatScale;
    }

    // ---------- clock helpers ----------

    private static float clamp01(float x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    private static float ease(float q) {
        return q * q * (3 - 2 * q);
    }

    // ---------- the body ----------

    /** The caster's drawn box, or a box around the source once the caster is gone. */
    private AABB body() {
        // Once the caster is removed, a box 1.2 tall and 1.6 overall is built around the source,
        // so seat and hand keep resolving.
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(
                source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double bodySize() {
        // Floor of 0.9 keeps small casters from producing a tiny shell.
        return Math.max(0.9, body().getSize());
    }

    private double shellR() {
        // Radius is 30% of body size with a 0.30 floor, so a body of size 0.9 still gives 0.30.
        return Math.max(0.30, bodySize() * 0.30);
    }

    private float shellGrow(float t) {
        // Grows from 35% to full size over the peel beats, and shrinks back to 35% over the
        // stow-to-end window; full size in between.
        if (t < beatF(PEEL_TICKS)) {
            // The Math.max(1F, ...) divisor keeps a short peel window from dividing by a value
            // under one tick.
            return 0.35F + 0.65F * ease(clamp01(t / Math.max(1F, beatF(PEEL_TICKS))));
        }
        if (t > beatF(STOW_TICK)) {
            return 1F - 0.65F * ease(clamp01((t - beatF(STOW_TICK)) / Math.max(1F, beatF(MOVE_END) - beatF(STOW_TICK))));
        }
        return 1F;
    }

    private double shellR(float t) {
        return shellR() * shellGrow(t);
    }

    // ---------- seats and path points ----------

    /** Where the shell rests on the caster's flank. */
    private Vec3 seat() {
        AABB b = body();
        return b.getCenter()
                .add(flankAxis().scale(b.getXsize() * 0.45))
                .add(0, b.getYsize() * 0.05, 0);
    }

    private double targetSpan() {
        return Math.max(0.8, targetBox.getSize());
    }

    private double targetHalf() {
        return Math.max(0.45, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /** How far in front of the target's center the strokes run. */
    private double standoff() {
        // Strokes run past the target's near face by 15% of its half-width plus a shell radius and
        // a 0.18 gap; with half 0.45 and radius 0.30 that is 1.0 from center.
        return targetHalf() * 1.15 + shellR() + 0.18;
    }

    /** The carry point just ahead of the caster's body. */
    private Vec3 hand() {
        AABB b = body();
        return orbAnchor(b.getCenter()
                .add(dir.scale(b.getXsize() * 0.34))
                .add(0, b.getYsize() * 0.06, 0));
    }

    /** Stroke axis in the cut plane: stroke A at 135°, stroke B at 45° from the flank axis. */
    private Vec3 strokeAxis(boolean strokeB) {
        // 2.35 and 0.79 radians are roughly 135 and 45 degrees, so the two strokes cross in an X
        // in the cut plane.
        double a = strokeB ? 0.79 : 2.35;
        return flankAxis().scale(Math.cos(a)).add(riseAxis().scale(Math.sin(a))).normalize();
    }

    /** When the shell leaves the hand for the first stroke. */
    private float carryStart() {
        // The carry window is CARRY design ticks scaled, ending exactly at stroke A's start.
        return beatF(STROKE_A) - CARRY * beatScale;
    }

    /**
     * A point along a stroke, from its start ({@code k=0}) to its end ({@code k=1}), held in front of the target and
     * kept above the floor.
     */
    private Vec3 strokePos(boolean strokeB, double k) {
        Vec3 along = strokeAxis(strokeB);
        Vec3 base = targetCenter.subtract(dir.scale(standoff()));
        double spread = targetSpan() * 0.80;
        // k=0 sits at +spread and k=1 at -spread along the axis, so each stroke sweeps a length of
        // 1.6 times the target span.
        Vec3 at = base.add(along.scale(spread * (1.0 - 2.0 * k)));
        // Only height is clamped; the shell stays at least a radius plus 0.18 above the floor even
        // when the stroke dips below it.
        return new Vec3(at.x, Math.max(at.y, floorY + shellR() + 0.18), at.z);
    }

    /** The shell's position at time {@code t}. */
    private Vec3 shellAt(float t) {
        if (t < beatF(PEEL_TICKS)) {
            return seat().lerp(hand(), ease(clamp01(t / Math.max(1F, beatF(PEEL_TICKS)))));
        }
        if (t < carryStart()) {
            return hand();
        }
        if (t < beatF(STROKE_A)) {
            return hand().lerp(strokePos(false, 0), ease(clamp01((t - carryStart()) / Math.max(1F, CARRY * beatScale))));
        }
        // Stroke A ends at beat 19, the same design tick stroke B starts, so the two strokes run
        // back to back.
        if (t < beatF(STROKE_A + STROKE_TICKS)) {
            return strokePos(false, clamp01((t - beatF(STROKE_A)) / Math.max(1F, beatF(STROKE_TICKS))));
        }
        if (t < beatF(STROKE_B + STROKE_TICKS)) {
            return strokePos(true, clamp01((t - beatF(STROKE_B)) / Math.max(1F, beatF(STROKE_TICKS))));
        }
        // after the cut: ease off the last stroke, return to the hand, then to the seat
        Vec3 from = restAt != null ? restAt : strokePos(true, 1.0);
        // The post-cut drift only goes 35% of the way toward the hand before the slow return
        // starts.
        Vec3 off = from.lerp(hand(), 0.35);
        // Uses CARRY ticks for the ease but stays in this branch until CUT_END, so the shell holds
        // at the off point for the rest of the cut phase.
        if (t < beatF(CUT_END)) {
            return from.lerp(off, ease(clamp01((t - beatF(CUT_TICK)) / Math.max(1F, CARRY * beatScale))));
        }
        if (t <= beatF(STOW_TICK)) {
            float k = ease(clamp01((t - beatF(CUT_END)) / Math.max(1F, beatF(STOW_TICK) - beatF(CUT_END))));
            return off.lerp(hand(), k);
        }
        float k = ease(clamp01((t - beatF(STOW_TICK)) / Math.max(1F, beatF(MOVE_END) - beatF(STOW_TICK))));
        return hand().lerp(seat(), k);
    }

    /** The heading the shell wants at {@code t} (blended in by the tick loop). */
    private Vec3 wantedTravel(float t) {
        // Stroke B's heading takes over at its design start, so the heading blend turns between
        // strokes.
        if (t >= carryStart() && t < beatF(CUT_TICK)) {
            // during the strokes, run against the stroke axis
            return strokeAxis(t >= beatF(STROKE_B)).scale(-1);
        }
        return riseAxis();
    }

    // ---------- plate shapes ----------

    /** The shell's current heading, as eased by the tick loop. */
    private Vec3 shellTravel(float t) {
        return travel;
    }

    private Vec3 shellOut(float t) {
        return dir;
    }

    /** How far the blade reaches past the rim: a resting length, stretched to the stroke length through the strokes. */
    private double bladeDepth(float t) {
        // The blade reaches 30% past the gap between the target face and the stroke line, so the
        // tip crosses into the target.
        double stroke = (standoff() - targetHalf()) * 1.3;
        double rest = shellR(t) * 1.9;
        if (t >= carryStart() && t < beatF(STROKE_A)) {
            double k = ease(clamp01((t - carryStart()) / Math.max(1F, CARRY * beatScale)));
            return rest + (stroke - rest) * k;
        }
        if (t >= beatF(STROKE_A) && t < beatF(CUT_TICK)) {
            return stroke;
        }
        // Mirrors the carry ramp: after the cut the blade shrinks back to rest over the same CARRY
        // window.
        if (t >= beatF(CUT_TICK) && t < beatF(CUT_TICK) + CARRY * beatScale) {
            double k = ease(clamp01((t - beatF(CUT_TICK)) / Math.max(1F, CARRY * beatScale)));   // shrinks back after the cut
            return stroke + (rest - stroke) * k;
        }
        return rest;
    }

    /** The shell's face normal. */
    private Vec3 shellFace(float t) {
        Vec3 a = shellTravel(t).cross(shellOut(t));
        // If heading and outward direction line up the face is undefined, so the rise axis is used
        // instead.
        return a.lengthSqr() < 1e-6 ? riseAxis() : a.normalize();
    }

    /** A world point on the shell rim at angle {@code a} and the given radius — shared by the blade and the sheets. */
    private Vec3 rimAt(float t, double a, double radius) {
        Vec3 out = shellOut(t);
        Vec3 travel = shellTravel(t);
        // Angle 0 points straight along the facing direction; positive angles swing toward the
        // current heading.
        return shellAt(t).add(out.scale(Math.cos(a) * radius)).add(travel.scale(Math.sin(a) * radius));
    }

    /** The center of a mark on the near ({@code side} 1) or far ({@code side} -1) face of the target. */
    private Vec3 markFace(int side) {
        // Side 1 steps back toward the caster (near face), side -1 pushes past the center (far
        // face); the extra 4% of the span lifts marks just off the surface.
        return targetCenter.subtract(dir.scale(targetHalf() * 0.92 * side))
                .subtract(dir.scale(0.04 * targetSpan() * side));
    }

    // ---------- update ----------

    @Override
    protected void onTick() {
        // Refreshed first so every clamp this tick and the next render uses the current ground.
        floorY = ground().y;
        // About 0.9 per tick, so the glow drops under the 0.03 render cutoff after roughly 33
        // ticks.
        cutGlow *= 0.9F;
        // ease the shell's heading toward where it wants to travel
        Vec3 blend = travel.lerp(wantedTravel(age), 0.35);
        // A 35% blend toward the wanted heading; if the two nearly cancel, the heading snaps to
        // the wanted one to avoid normalizing a zero vector.
        travel = blend.lengthSqr() < 1e-6 ? wantedTravel(age) : blend.normalize();

        // Compares the rounded beat minus unscaled CARRY, so at short durations this phase can end
        // a little off from carryStart.
        if (age < beat(STROKE_A) - CARRY) {
            // The blade reveal reaches 1 one tick before the phase ends; the divisor is held at 1
            // or more.
            edge = ease(clamp01(age / (float) Math.max(1, beat(STROKE_A) - CARRY - 1)));
            gatherSelf(0.55F);
            if (!drawn) {
                // Flags make each one-shot sound and effect fire on exactly one tick even though
                // the phase spans many.
                drawn = true;
                sound(seat(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.85F, 0.8F);
                sound(seat(), SoundEvents.AXE_SCRAPE, 0.7F, 0.9F);
                sound(hand(), SoundEvents.BOTTLE_FILL, 0.6F, 0.7F);
            }
            if (age % 2 == 0) {
                sound(hand(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.28F, 0.95F + edge * 0.7F);
            }
            if (age % 4 == 0) {
                sound(hand(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F, 1.25F);
            }
            // drawn blade catching droplets up its lit edge
            Vec3 point = rimAt(age, EDGE_ARC * (edge * 2 - 1), shellR(age) + bladeDepth(age) * 0.5);
            for (int i = 0; i < 2; i++) {
                mote(point.add(jitter(shellR() * 0.2)),
                        jitter(0.05).add(0, 0.02, 0),
                        11 + rnd.nextInt(6), 0.045F * scale, WATER, DEEP_BLUE, 0.012F, 0.95F);
            }
            // Each phase returns early so later phases never run on the same tick.
            return;
        }

        if (age < beat(CUT_TICK)) {
            edge = 1;
            braceSelf(0.6F);
            if (!strokeAOut) {
                strokeAOut = true;
                thrustSelf(0f);
                sound(hand(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 0.95F);
                sound(hand(), SoundEvents.BOAT_PADDLE_WATER, 0.7F, 1.4F);
            }
            if (age >= beat(STROKE_B) && !strokeBOut) {
                strokeBOut = true;
                // Stroke A's mark is only written when stroke B starts, so its threads and glow
                // line up with the second swing.
                writeMark(false); // stroke A's mark lands as stroke B begins
                traumaNear(0.22F, 26.0);
                sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.72F);
                sound(targetCenter, SoundEvents.BOAT_PADDLE_WATER, 0.75F, 1.0F);
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5F, 0.8F);
            }
            // spray off the blade tip
            Vec3 tip = rimAt(age, 0, shellR(age) + bladeDepth(age) * 0.9);
            for (int i = 0; i < 3; i++) {
                mote(tip.add(jitter(shellR() * 0.3)),
                        shellTravel(age).scale(0.10).add(jitter(0.05)),
                        9 + rnd.nextInt(5), 0.05F * scale, WATER, DEEP_BLUE, 0.014F, 0.94F);
            }
            return;
        }

        // The cut block runs on the first tick past the stroke phase, even if that tick was
        // skipped past beat(CUT_TICK).
        if (!cut) {
            cut = true;
            cutGlow = 1;
            // Fixed here so the post-cut drift starts from a stable point instead of one
            // recomputed from a moving target.
            restAt = strokePos(true, 1); // where the last stroke ended
            writeMark(true);
            strikeTarget(1.4F, React.SNAP);
            traumaNear(0.75F, 32.0);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.95F);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.9F, 0.8F);
            sound(targetCenter, SoundEvents.DOLPHIN_SPLASH, 0.85F, 0.85F);
            sound(targetCenter, SoundEvents.AXE_SCRAPE, 0.6F, 1.4F);
            // spray bursting off the cut back toward the caster
            for (int i = 0; i < 34; i++) {
                Vec3 out = strokeAxis(rnd.nextBoolean()).scale((rnd.nextDouble() - 0.5) * 2)
                        .add(dir.scale(-(0.2 + rnd.nextDouble() * 0.5)));
                mote(targetCenter.subtract(dir.scale(targetHalf() * 0.8)).add(jitter(targetSpan() * 0.25)),
                        out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.10, 0),
                        14 + rnd.nextInt(10), 0.055F * scale, rnd.nextInt(3) == 0 ? FOAM : WATER, DEEP_BLUE,
                        0.024F, 0.95F);
            }
            for (int i = 0; i < 6; i++) { // a deep-blue haze puffs from the opened wound
                puff(targetCenter.add(jitter(targetSpan() * 0.4)),
                        jitter(0.03).add(0, 0.03, 0), 20 + rnd.nextInt(10), 0.26F, 0.035F, DEEP_BLUE, 0.20F);
            }
        }

        if (age >= beat(CUT_TICK) && age <= beat(CUT_END)) {
            // Steps of 1 over the cut span, with a floor of 2 steps, reach full spread by CUT_END;
            // capped at 1.
            drain = Math.min(1F, drain + 1F / Math.max(2, beat(CUT_END) - beat(CUT_TICK)));
            if (age % 3 == 0) {
                hangThread();
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.25F, 0.85F + rnd.nextFloat() * 0.5F);
            }
            if (age % 5 == 0) {
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F, 0.85F + rnd.nextFloat() * 0.4F);
            }
            // droplets dripping off a mark
            mote(markPoint(rnd.nextInt(Math.max(1, marks.size())), (rnd.nextDouble() - 0.5) * 1.6, 1)
                            .subtract(0, rnd.nextDouble() * targetSpan() * 0.3, 0),
                    new Vec3(0, -0.04, 0), 13, 0.04F * scale, FOAM, WATER, 0.006F, 0.95F);
        }

        // shed: the blade fades, then the shell stows at the seat
        if (age >= beat(CUT_END)) {
            // The blade drains at a rate that empties it by the stow beat, with a floor of 2
            // steps.
            edge = Math.max(0F, edge - 1F / Math.max(2, beat(STOW_TICK) - beat(CUT_END)));
            if (!shed) {
                shed = true;
                sound(shellAt(age), SoundEvents.BOTTLE_FILL, 0.5F, 0.6F);
                sound(shellAt(age), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45F, 0.6F);
            }
            if (age % 3 == 0) {
                sound(shellAt(age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.25F, 0.95F + rnd.nextFloat() * 0.5F);
            }
            if (age >= beat(STOW_TICK) && !stowed) {
                stowed = true;
                sound(seat(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.7F, 1.1F);
                sound(seat(), SoundEvents.AXE_SCRAPE, 0.45F, 0.7F);
            }
        }

        // Threads expire THREAD_LIFE ticks after birth; the render loop also skips them once k
        // reaches 1.
        threads.removeIf(r -> age - r.born > THREAD_LIFE);
    }

    private void writeMark(boolean strokeB) {
        Mark m = new Mark();
        m.along = strokeAxis(strokeB);
        m.born = age;
        marks.add(m);
        // Each new mark gets three threads right away, so the first mark's threads can be evicted
        // by the second's.
        for (int i = 0; i < 3; i++) {
            hangThread(m);
        }
    }

    private void hangThread() {
        if (marks.isEmpty()) {
            return;
        }
        hangThread(marks.get(rnd.nextInt(marks.size())));
    }

    private void hangThread(Mark m) {
        // Capped at THREADS: the oldest thread is dropped first, so the list stays in birth order.
        if (threads.size() >= THREADS) {
            threads.remove(0);
        }
        Runoff r = new Runoff();
        r.along = m.along;
        // Threads spread over ±0.85 of the mark's half length, so none hang off its very ends.
        r.at = (rnd.nextDouble() - 0.5) * 1.7;
        r.phase = rnd.nextDouble() * Math.PI * 2;
        r.born = age;
        r.length = (float) (targetSpan() * (0.22 + rnd.nextDouble() * 0.24));
        threads.add(r);
    }

    /** A point on mark {@code i}, {@code t01} along it from its center, on the face picked by {@code side}; kept above the floor. */
    private Vec3 markPoint(int i, double t01, int side) {
        if (marks.isEmpty()) {
            return targetCenter;
        }
        // An out-of-range index falls back to the newest mark.
        Mark m = marks.get(Math.min(i, marks.size() - 1));
        double half = targetSpan() * 0.62;
        Vec3 p = markFace(side).add(m.along.scale(t01 * half));
        // Points on a mark stay 0.2 above the floor.
        return new Vec3(p.x, Math.max(p.y, floorY + 0.2), p.z);
    }

    // ---------- dark pass ----------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) {
            return;
        }
        float solid = 0.94F;
        if (t < beatF(PEEL_TICKS)) {
            // Opacity rises from 0.35 to 0.94 over the peel, in step with the shell's size growth.
            solid = 0.35F + 0.59F * ease(clamp01(t / Math.max(1F, beatF(PEEL_TICKS))));
        }
        if (t > beatF(STOW_TICK)) {
            // Fades linearly to zero over the stow window, while the size only shrinks to 35%, so
            // the shell is gone before it shrinks fully.
            solid *= Math.max(0F, 1F - (t - beatF(STOW_TICK)) / Math.max(1F, beatF(MOVE_END) - beatF(STOW_TICK)));
        }
        if (solid <= 0.02F) {
            return;
        }
        float a = solid * fade;
        Vec3 c = shellAt(t);
        Vec3 face = shellFace(t);
        float r = (float) shellR(t);
        // shell dome
        FxGeometry.sphereBand(fog, cam, c, face, r, 0.22F, POLE, 2, SHELL_SIDES, SHELL_RIM, SHELL_CREAM, a, a);
        // underside
        FxGeometry.disc(fog, cam, c.subtract(face.scale(r * 0.14)), face.scale(-1), r * 0.94F,
                SHELL_SIDES, SHELL_DEEP, SHELL_RIM, a, a);
        // rim band
        FxGeometry.cylinder(fog, cam, c.subtract(face.scale(r * 0.14)), c.add(face.scale(r * 0.06)),
                r * 0.99F, r * 0.92F, SHELL_SIDES, SHELL_DEEP, SHELL_RIM, a, a);
        // ridges fanning out across the face
        Vec3 u = shellTravel(t);
        Vec3 v = shellOut(t);
        for (int i = 0; i < RIDGES; i++) {
            // The 0.3 radian offset keeps ridges from lining up with the heading and outward axes.
            double ang = (Math.PI * 2 / RIDGES) * i + 0.3;
            Vec3 outward = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            Vec3 from = c.add(outward.scale(r * 0.24)).add(face.scale(r * 0.16));
            Vec3 to = c.add(outward.scale(r * 0.86)).add(face.scale(r * 0.05));
            FxGeometry.shard(fog, cam, from, to, r * 0.09F, SHELL_RIM, SHELL_CREAM, a * 0.95F);
        }
    }

    // ---------- core pass ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderEdge(buffer, cam, t);
        renderMarks(buffer, cam, camLeft, camUp, t);
        renderThreads(buffer, cam, camLeft, camUp, t);
        renderDrain(buffer, cam, t);
        renderSheets(buffer, cam, camLeft, camUp, t);
    }

    /** The blade: a shaded band off the shell rim with a bright cord along its edge, revealed as {@code edge} grows. */
    private void renderEdge(VertexConsumer buffer, Vec3 cam, float t) {
        if (edge <= 0.02F) {
            return;
        }
        double r = shellR(t);
        double depth = bladeDepth(t);
        float lit = edge * fade;
        Vec3 prevIn = null, prevOut = null;
        for (int i = 0; i <= EDGE_SAMPLES; i++) {
            double k = i / (double) EDGE_SAMPLES;
            double ang = EDGE_ARC * (k * 2 - 1);
            // Fraction of the arc from one end; samples past edge are cut off, so the blade is
            // revealed from one end to the other.
            double shown = (ang + EDGE_ARC) / (EDGE_ARC * 2);
            if (shown > edge) {
                break;
            }
            // Cosine profile: full depth at the middle of the arc, zero at both ends, so the blade
            // tapers to points.
            double profile = Math.cos(ang / EDGE_ARC * 1.5708);
            Vec3 in = rimAt(t, ang, r);
            Vec3 out = rimAt(t, ang, r + depth * profile);
            // The first sample only seeds the previous points; quads join each pair of samples.
            if (prevIn != null) {
                float a0 = 0.55F * lit;
                FxGeometry.quadShaded(buffer, cam,
                        prevIn.x, prevIn.y, prevIn.z, DEEP_BLUE, a0 * 0.6F,
                        in.x, in.y, in.z, DEEP_BLUE, a0 * 0.6F,
                        out.x, out.y, out.z, WATER, a0,
                        prevOut.x, prevOut.y, prevOut.z, WATER, a0);
                // thin bright cord along the live edge
                FxGeometry.cylinder(buffer, cam, prevOut, out,
                        (float) (r * 0.055), (float) (r * 0.055), 4, FOAM, WATER, 0.85F * lit, 0.6F * lit);
            }
            prevIn = in;
            prevOut = out;
        }
    }

    /** The cut marks on both faces of the target, plus the spray and glints right after the cut. */
    private void renderMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (marks.isEmpty()) {
            return;
        }
        double half = targetSpan() * 0.62;
        for (Mark m : marks) {
            // Marks extend to full length over 3 ticks after they are written.
            float k = clamp01((t - m.born) / 3F);
            // Marks fade out over 10 ticks after CUT_END.
            float old = Math.max(0F, 1F - Math.max(0F, t - beatF(CUT_END)) / 10F); // fades once the cut phase ends
            float a = k * old * fade;
            if (a <= 0.02F) {
                continue;
            }
            for (int side = -1; side <= 1; side += 2) {
                Vec3 mid = markFace(side);
                Vec3 p0 = mid.add(m.along.scale(-half * k));
                Vec3 p1 = mid.add(m.along.scale(half * k));
                // A side is skipped only when both ends are under the floor; a partly buried mark
                // still draws.
                if (p0.y < floorY + 0.15 && p1.y < floorY + 0.15) {
                    continue; // both ends are under the floor
                }
                FxGeometry.cylinder(buffer, cam, p0, p1, (float) (targetSpan() * 0.045),
                        (float) (targetSpan() * 0.045), 6, DEEP_BLUE, DEEP_BLUE, 0.55F * a, 0.55F * a); // dark groove
                FxGeometry.cylinder(buffer, cam, p0, p1, (float) (targetSpan() * 0.016),
                        (float) (targetSpan() * 0.016), 4, FOAM, WATER, 0.9F * a, 0.9F * a); // bright lip
            }
        }
        // just after the cut: the crossed spray and a glint on each face
        if (cutGlow > 0.03F) {
            drawCrossSpray(buffer, cam);
            Vec3 near = markFace(1).subtract(dir.scale(0.05 * targetSpan()));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, near.x, near.y, near.z, GLINT_R * cutGlow, 0.078F, 4, WATER, FOAM, GLINT_A * cutGlow * fade, t * 0.2F);
            Vec3 far = markFace(-1).add(dir.scale(0.05 * targetSpan()));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, far.x, far.y, far.z, GLINT_R * cutGlow, 0.078F, 4, WATER, FOAM, GLINT_A * 0.55F * cutGlow * fade, t * 0.2F);
        }
    }

    /** Spray fanning out from both ends of each mark on both faces, opening wider as the cut glow fades. */
    private void drawCrossSpray(VertexConsumer buffer, Vec3 cam) {
        float g = cutGlow;
        float open = 1F - g; // 0 at the cut -> 1 as the glow fades
        double half = targetSpan() * 0.62;
        float cord = (float) (targetSpan() * 0.022);
        for (int side = -1; side <= 1; side += 2) {
            // Pulls each face's spray a bit further from the center than the mark itself.
            Vec3 mid = markFace(side).subtract(dir.scale(0.05 * targetSpan() * side));
            float a = (side > 0 ? 0.75F : 0.45F) * g * fade;
            if (a <= 0.02F) {
                continue;
            }
            for (Mark m : marks) {
                Vec3 across = m.along.cross(dir);
                // Falls back to world up if the mark runs parallel to the facing direction.
                across = across.lengthSqr() < 1e-6 ? UP : across.normalize();
                for (int s = -1; s <= 1; s += 2) { // both ends of the mark
                    Vec3 run = m.along.scale(s);
                    Vec3 root = mid.add(run.scale(half * 0.22));
                    Vec3 out = mid.add(run.scale(half * (0.55 + 1.15 * open)))
                            .subtract(dir.scale(0.35 * targetSpan() * open * side));
                    double flare = targetSpan() * (0.1 + 0.3 * open);
                    Vec3 e0 = out.add(across.scale(flare));
                    Vec3 e1 = out.subtract(across.scale(flare));
                    FxGeometry.quadShaded(buffer, cam,
                            root.x, root.y, root.z, DEEP_BLUE, a * 0.55F,
                            e0.x, e0.y, e0.z, WATER, a,
                            out.x, out.y, out.z, FOAM, a,
                            e1.x, e1.y, e1.z, WATER, a);
                    FxGeometry.cylinder(buffer, cam, e0, out, cord, cord, 4, FOAM, WATER, a, a);
                    FxGeometry.cylinder(buffer, cam, out, e1, cord, cord, 4, WATER, FOAM, a, a);
                }
            }
        }
    }

    /** Runoff threads hanging down from the marks on both faces of the target. */
    private void renderThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Runoff r : threads) {
            float k = (t - r.born) / (float) THREAD_LIFE;
            if (k < 0 || k >= 1) {
                continue;
            }
            // k*1.25 reaches 1 at 80% of the life, so the envelope peaks early and hits zero with
            // a fifth of the life left.
            float env = (float) Math.sin(Math.min(1F, k * 1.25F) * Math.PI); // fades in, then out
            if (env <= 0.02F) {
                continue;
            }
            double half = targetSpan() * 0.62;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 at = markFace(side).add(r.along.scale(r.at * half));
                // A thread is only drawn when its root is at least 0.25 above the floor.
                if (at.y < floorY + 0.25) {
                    continue;
                }
                // Threads reach full length at about 42% of their life.
                float len = r.length * Math.min(1F, k * 2.4F);
                // Length is capped to stay 0.1 above the floor, with a 0.05 minimum.
                len = (float) Math.min(len, Math.max(0.05, at.y - floorY - 0.1)); // stays above the floor
                FxGeometry.tendril(buffer, cam, camLeft, camUp, at.x, at.y, at.z, -len,
                        (float) (targetSpan() * 0.045), (float) (r.phase + t * 0.14),
                        (float) (targetSpan() * 0.035), WATER, FOAM, (side > 0 ? 0.75F : 0.52F) * env * fade, 5);
            }
        }
    }

    /** The pool spreading on the ground under the target: two rings growing with {@code drain}. */
    private void renderDrain(VertexConsumer buffer, Vec3 cam, float t) {
        if (drain <= 0.03F) {
            return;
        }
        Vec3 g = ground();
        float k = drain;
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (targetSpan() * (0.45 + 0.55 * k)),
                (float) (targetSpan() * 0.14), FOAM, 0.34F * k * fade, 26);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (targetSpan() * (0.3 + 0.3 * k)),
                (float) (targetSpan() * 0.07), WATER, 0.26F * k * fade, 22);
    }

    /** Sheets of water peeling off the rim and sagging as the shell is shed. */
    private void renderSheets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < beatF(SHED_START) || t > beatF(MOVE_END)) {
            return;
        }
        // Sheets fade over the shed-to-stow window, while the check above keeps the pass live
        // until MOVE_END.
        float k = clamp01((t - beatF(SHED_START)) / Math.max(1F, beatF(STOW_TICK) - beatF(SHED_START)));
        float a = (1F - k) * fade;
        if (a <= 0.02F) {
            return;
        }
        double r = shellR(t);
        double depth = bladeDepth(t);
        // Sized to match the ribbon point count that the loop below fills; each sheet reuses the
        // array.
        Vec3[] pts = new Vec3[5];
        for (int s = 0; s < SHEETS; s++) {
            // Sheets spread evenly across 85% of the blade arc, one per slice of rim.
            double ang = EDGE_ARC * ((s / (double) (SHEETS - 1)) * 2 - 1) * 0.85;
            Vec3 from = rimAt(t, ang, r + depth * 0.9); // each sheet peels off its own slice of rim
            for (int i = 0; i < pts.length; i++) {
                double f = i / (double) (pts.length - 1);
                // sags further as the shed goes on, kept above the floor
                double fall = depth * (0.5 + 1.6 * k) * f * f;
                Vec3 p = from.add(shellOut(t).scale(depth * 0.25 * f)).subtract(0, fall, 0);
                pts[i] = new Vec3(p.x, Math.max(p.y, floorY + 0.1), p.z);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (r * 0.30), (float) (r * 0.05), WATER, DEEP_BLUE, 0.55F * a, 0F);
        }
    }
}
