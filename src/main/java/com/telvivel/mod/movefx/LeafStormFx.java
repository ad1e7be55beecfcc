/*
 * Drives a timed leaf-storm effect from a source point to a target, moving leaves one tick at a
 * time and drawing them each frame. The constructor turns the duration into five tick thresholds,
 * and onTick compares age with them to spawn leaves, switch their modes, strike the target and
 * play sounds. After that it calls advanceLeaves. advanceLeaves moves each leaf by its mode and
 * updates front, the furthest column progress, which later ticks and renderStrands read. The
 * render methods only read the leaf list, the cut list, flash and drain, and interpolate between
 * each leaf's prev and pos.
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
 * Leaf Storm: leaves gather and orbit around the caster, then stream along a bowed funnel to
 * engulf the target, dealing passing cuts while the funnel tightens. The storm then bursts,
 * throwing the leaves outward, and they flutter down and settle on the ground while the
 * remaining wind drains away at the caster.
 */
final class LeafStormFx extends AbstractMoveFx {

    private static final int LEAF_DARK = 0xFF13401A;
    private static final int LEAF_GREEN = 0xFF3E9B34;
    private static final int LEAF_LIT = 0xFF7ED957;
    private static final int VEIN = 0xFFCFF3A0;
    private static final int GOLD_EDGE = 0xFFE7C355;
    private static final int WHITE_CUT = 0xFFF2FFE4;
    private static final int GRIT = 0xFF4A4436;

    /**
     * Fractions of the duration at which each phase begins; the constructor turns them into tick
     * thresholds.
     */
    private static final float GATHER_F = 0.233f;
    private static final float ENGULF_F = 0.367f;
    private static final float TIGHTEN_F = 0.600f;
    private static final float BURST_F = 0.667f;
    private static final float FALL_F = 0.767f;

    /**
     * Leaf budget: the gather phase stops TAIL_RESERVE slots short of MAX_LEAVES, so spawnTail can
     * still add leaves while the column runs.
     */
    private static final int MAX_LEAVES = 120;
    private static final int GATHER_PER_TICK = 14;
    private static final int TAIL_PER_TICK = 5;
    private static final int TAIL_RESERVE = 30;
    private static final int GATHER_LEAD = 8;
    private static final int CUT_EVERY = 6;
    private static final int MAX_CUTS = 7;
    private static final int CUT_LIFE = 16;

    private static final float SMALL_POWER = 0.40f;
    private static final float SHRED_POWER = 1.30f;
    private static final float SHRED_TRAUMA = 0.70f;

    /**
     * Bow sideways and rise upward of the path's control point, both as fractions of gap().
     */
    private static final double BOW = 0.26;
    private static final double RISE = 0.16;

    /**
     * Leaf modes: flying in, circling the caster, climbing the funnel, thrown loose after the
     * burst, and lying on the ground. Any value not matched by advanceLeaves is treated as landed.
     */
    private static final int MODE_INBOUND = 0;
    private static final int MODE_ORBIT = 1;
    private static final int MODE_COLUMN = 2;
    private static final int MODE_FREE = 3;
    private static final int MODE_DOWN = 4;

    /**
     * Shape of the three helix ribbons drawn along the live part of the funnel.
     */
    private static final int STRANDS = 3;
    private static final int STRAND_POINTS = 14;
    private static final double STRAND_TURNS = 2.4;

    /**
     * Shape of the spiral arms drawn by renderUnwind while the burst flash lasts.
     */
    private static final int UNWIND_STRANDS = 10;
    private static final int UNWIND_POINTS = 6;
    private static final double UNWIND_TURN = 1.15;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * One leaf: prev holds the position at the start of the tick so rendering can interpolate to
     * pos, axis is the direction the blade points, and landed is the tick it touched down.
     */
    private static final class Leaf {
        int mode;
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        double s;       // column progress
        double speed;   // column climb rate
        double theta;   // angle
        double spin;    // angular speed
        double radius;  // column radius factor
        double bob;     // orbit vertical offset seed
        float len;
        float wide;
        boolean gold;
        int landed;
    }

    /**
     * A slash mark, stored as two end offsets from targetCenter so it is drawn relative to
     * wherever targetCenter is at render time.
     */
    private static final class Cut {
        Vec3 aOff;
        Vec3 bOff;
        int born;
        boolean heavy;
    }

    private final List<Leaf> leaves = new ArrayList<>();
    private final List<Cut> cuts = new ArrayList<>();

    /**
     * Ground height for the whole move, taken once from the bottom of the target's box. It is also
     * used under the caster.
     */
    private final double floorY;
    /**
     * Randomly +1 or -1, choosing which side of the straight line the path bows toward.
     */
    private final double bowSign;
    private final int gatherEnd;
    private final int engulfTick;
    private final int tightenStart;
    private final int burstTick;
    private final int fallStart;

    /**
     * Largest column progress reached by any leaf, read by later ticks. It stays 0 through
     * gathering and is forced to 1 after the burst.
     */
    private double front;
    /**
     * Burst flash strength: set to 1 by shred and multiplied by 0.82 each tick.
     */
    private float flash;
    /**
     * Drain progress from 0 to 1, rising from fallStart onward.
     */
    private float drain;
    private boolean burst;

    LeafStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        bowSign = rnd.nextBoolean() ? 1.0 : -1.0;

        // Each threshold is at least a few ticks after the previous one, so the phases stay in
        // order even for short durations. For 60 ticks this gives 14, 22, 36, 40, 46. For 10 ticks
        // the floors take over and give 6, 10, 16, 19, 23.
        gatherEnd = Math.max(6, Math.round(duration * GATHER_F));
        engulfTick = Math.max(gatherEnd + 4, Math.round(duration * ENGULF_F));
        tightenStart = Math.max(engulfTick + 6, Math.round(duration * TIGHTEN_F));
        burstTick = Math.max(tightenStart + 3, Math.round(duration * BURST_F));
        fallStart = Math.max(burstTick + 4, Math.round(duration * FALL_F));
    }

    /** The storm's base, just above the source. */
    private Vec3 stormStart() {
        return source.add(0.0, 0.15, 0.0);
    }

    /**
     * Never less than 2.5, so the bow and rise keep some size when caster and target are very
     * close.
     */
    private double gap() {
        return Math.max(2.5, stormStart().distanceTo(targetCenter));
    }

    private double bodySpan() {
        return Math.max(1.0, targetBox.getSize());
    }

    /**
     * Horizontal direction perpendicular to dir. When dir is vertical the cross product vanishes,
     * so the X axis is used instead.
     */
    private Vec3 sideAxis() {
        Vec3 s = dir.cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
    }

    /** The arcing, bowed centre line the whole move travels along. */
    private Vec3 pathPoint(double s) {
        Vec3 a = stormStart();
        Vec3 b = targetCenter;
        double g = gap();
        Vec3 c = a.lerp(b, 0.5).add(sideAxis().scale(bowSign * g * BOW)).add(0.0, g * RISE, 0.0);
        double m = 1.0 - s;
        return above(new Vec3(
                m * m * a.x + 2.0 * m * s * c.x + s * s * b.x,
                m * m * a.y + 2.0 * m * s * c.y + s * s * b.y,
                m * m * a.z + 2.0 * m * s * c.z + s * s * b.z));
    }

    private Vec3 pathTangent(double s) {
        // Central difference over ±0.03, clamped to [0,1] at the ends. If the two samples coincide
        // it falls back to dir.
        Vec3 p0 = pathPoint(Math.max(0.0, s - 0.03));
        Vec3 p1 = pathPoint(Math.min(1.0, s + 0.03));
        Vec3 d = p1.subtract(p0);
        return d.lengthSqr() < 1.0E-6 ? dir : d.normalize();
    }

    /** A point on the funnel wall, circling the path point in the plane across the tangent. */
    private Vec3 columnPoint(double s, double theta, double radius) {
        Vec3 p = pathPoint(s);
        Vec3 tan = pathTangent(s);
        // u is horizontal and across the path; v = u × tan completes the frame. A vertical tangent
        // makes u vanish, so sideAxis is used instead.
        Vec3 u = tan.cross(UP);
        u = u.lengthSqr() < 1.0E-6 ? sideAxis() : u.normalize();
        Vec3 v = u.cross(tan).normalize();
        return above(p.add(u.scale(Math.cos(theta) * radius)).add(v.scale(Math.sin(theta) * radius)));
    }

    /**
     * Ellipse around the storm base: radius r along the side axis and 0.8r along dir, with a
     * vertical bob of ±0.45 driven by theta*1.7 plus the leaf's phase seed. A target span of 1
     * gives r = max(1.3, 0.85) = 1.3.
     */
    private Vec3 orbitPoint(double theta, double phase) {
        double r = Math.max(1.3, bodySpan() * 0.85);
        Vec3 c = stormStart();
        Vec3 u = sideAxis();
        Vec3 w = dir;
        return above(c.add(u.scale(Math.cos(theta) * r))
                .add(w.scale(Math.sin(theta) * r * 0.8))
                .add(0.0, Math.sin(theta * 1.7 + phase) * 0.45, 0.0));
    }

    /**
     * Keeps every effect point at least 0.05 above floorY, so nothing is drawn below the target's
     * feet.
     */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.05 ? p : new Vec3(p.x, floorY + 0.05, p.z);
    }

    /**
     * Shrinks the funnel linearly from full size at tightenStart to 0.45 at burstTick. With
     * thresholds 36 and 40, age 38 gives k = 0.5 and a factor of 0.725.
     */
    private double tighten() {
        if (age < tightenStart) return 1.0;
        double k = Math.min(1.0, (age - tightenStart) / (double) Math.max(1, burstTick - tightenStart));
        return 1.0 - 0.55 * k;
    }

    private double columnRadius() {
        return Math.max(0.55, bodySpan() * 0.46) * tighten();
    }

    private double engulfRadius() {
        return Math.max(0.7, bodySpan() * 0.62) * tighten();
    }

    @Override
    protected void onTick() {
        // Flash decays first each tick. It falls below the 0.04 draw cut-off about 17 ticks after
        // shred sets it to 1.
        flash *= 0.82f;

        if (age == 1) {
            sound(stormStart(), SoundEvents.AZALEA_LEAVES_BREAK, 0.90f, 1.15f);
            sound(stormStart(), SoundEvents.GRASS_BREAK, 0.80f, 0.85f);
            sound(stormStart(), SoundEvents.BREEZE_WHIRL, 0.60f, 1.35f);
        }

        if (age <= gatherEnd) {
            // The argument ramps from 0.5 at age 0 to 0.9 at gatherEnd.
            gatherSelf(0.5f + 0.4f * ((float) age / gatherEnd));
            // Inbound spawning stops GATHER_LEAD ticks before gatherEnd, or half of gatherEnd if
            // that is smaller: gatherEnd 14 gives min(8, 7) = 7, so leaves spawn through age 7. A
            // negative count from a full budget just skips the loop.
            if (age <= gatherEnd - Math.min(GATHER_LEAD, gatherEnd / 2)) {
                spawnInbound(Math.min(GATHER_PER_TICK, MAX_LEAVES - TAIL_RESERVE - leaves.size()));
            }
            if (age % 3 == 0) {
                sound(stormStart(), SoundEvents.MOSS_BREAK, 0.45f, 1.0f + rnd.nextFloat() * 0.5f);
                sound(stormStart(), SoundEvents.BREEZE_IDLE_AIR, 0.35f, 1.3f + rnd.nextFloat() * 0.3f);
            }
        }

        if (age == gatherEnd) {
            thrustSelf(0.0f);
            // Every circling leaf starts the funnel at its base at the same tick. Leaves still
            // inbound are redirected later by advanceLeaves.
            for (Leaf l : leaves) {
                if (l.mode == MODE_ORBIT) {
                    enterColumn(l, 0.0);
                }
            }
            sound(stormStart(), SoundEvents.WIND_CHARGE_BURST.value(), 0.90f, 0.75f);
            sound(stormStart(), SoundEvents.AZALEA_LEAVES_BREAK, 1.00f, 0.65f);
            sound(stormStart(), SoundEvents.ELYTRA_FLYING, 0.80f, 0.70f);
            traumaNear(0.18f, 26.0);
        }

        if (age > gatherEnd && age < burstTick) {
            braceSelf(0.60f);

            // Tail leaves arrive every other tick for the whole column phase, so the funnel keeps
            // streaming behind the front.
            if (age % 2 == 0) spawnTail(TAIL_PER_TICK);

            if (age % 3 == 0) {
                Vec3 at = columnPoint(Math.min(1.0, front), rnd.nextDouble() * Math.PI * 2.0, columnRadius());
                sound(at, SoundEvents.BREEZE_WHIRL, 0.45f, 1.1f + rnd.nextFloat() * 0.35f);
                sound(at, SoundEvents.CAVE_VINES_BREAK, 0.40f, 1.3f + rnd.nextFloat() * 0.3f);
            }

            // Cuts need both the engulf tick and leaves that reached the target. They land on
            // ticks where (age - engulfTick) is a multiple of CUT_EVERY, so a late front skips to
            // the next such tick.
            if (age >= engulfTick && front >= 0.98) {
                pressTarget(0.50f);
                if ((age - engulfTick) % CUT_EVERY == 0) passingCut();
            }
        }

        if (age == tightenStart) {
            sound(targetCenter, SoundEvents.BREEZE_WHIRL, 0.80f, 1.75f);
            sound(targetCenter, SoundEvents.ELYTRA_FLYING, 0.60f, 1.55f);
        }

        if (age == burstTick) shred();

        if (age >= fallStart) {
            // The step spreads the drain over the ticks left after fallStart, with a floor of 4.
            // For 60 ticks and fallStart 46 that is 1/14 per tick.
            drain = Math.min(1.0f, drain + 1.0f / Math.max(4.0f, duration - fallStart));
            if (age == fallStart) {
                swaySelf(2, 16.0f);
                sound(stormStart(), SoundEvents.BEACON_DEACTIVATE, 0.60f, 0.75f);
                sound(stormStart(), SoundEvents.GRASS_BREAK, 0.50f, 0.7f);
            }
            if (age % 3 == 0) {
                Vec3 at = stormStart().add(jitter(0.5));
                mote(above(at), new Vec3(0.0, -0.05 - rnd.nextDouble() * 0.04, 0.0).add(jitter(0.015)),
                        14 + rnd.nextInt(8), 0.06f * scale, LEAF_GREEN, LEAF_LIT, 0.004f, 0.94f);
            }
            if (age % 8 == 0) sound(stormStart(), SoundEvents.MOSS_BREAK, 0.30f, 0.65f);
        }

        // Runs last, so leaves spawned or re-moded earlier in this tick also move now and record
        // their prev.
        advanceLeaves();
    }

    private void spawnInbound(int count) {
        // Spawns on a random ring 9 to 15 blocks around the base, from 0.6 below to 1.8 above it,
        // with a small velocity toward the centre.
        for (int i = 0; i < count && leaves.size() < MAX_LEAVES; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = 9.0 + rnd.nextDouble() * 6.0;
            Leaf l = newLeaf();
            l.mode = MODE_INBOUND;
            l.pos = above(stormStart().add(Math.cos(a) * r, -0.6 + rnd.nextDouble() * 2.4, Math.sin(a) * r));
            l.prev = l.pos;
            l.vel = new Vec3(-Math.cos(a) * 0.12, 0.05, -Math.sin(a) * 0.12);
            l.theta = rnd.nextDouble() * Math.PI * 2.0;
            l.spin = 0.30 + rnd.nextDouble() * 0.16;
            leaves.add(l);
        }
    }

    /**
     * Tail leaves start at column progress in (-0.06, 0]. A negative s is drawn at s = 0, so some
     * leaves wait a tick at the base before climbing.
     */
    private void spawnTail(int count) {
        for (int i = 0; i < count && leaves.size() < MAX_LEAVES; i++) {
            Leaf l = newLeaf();
            l.theta = rnd.nextDouble() * Math.PI * 2.0;
            l.spin = 0.30 + rnd.nextDouble() * 0.16;
            enterColumn(l, -0.06 * rnd.nextDouble());
            l.prev = l.pos;
            leaves.add(l);
        }
    }

    private Leaf newLeaf() {
        Leaf l = new Leaf();
        l.len = (0.30f + rnd.nextFloat() * 0.22f) * scale;
        l.wide = l.len * (0.24f + rnd.nextFloat() * 0.10f);
        l.gold = rnd.nextInt(4) == 0;
        l.axis = dir;
        l.bob = (rnd.nextDouble() - 0.5) * 0.80;
        // Climb rate is 1/max(4, engulfTick - gatherEnd) with ±15% spread, so column leaves reach
        // the target about when engulfTick arrives. With thresholds 14 and 22 the rate is near
        // 0.125 per tick, which takes about 8 ticks.
        l.speed = 1.0 / Math.max(4, engulfTick - gatherEnd) * (0.85 + rnd.nextDouble() * 0.30);
        l.radius = 0.55 + rnd.nextDouble() * 0.60;
        l.pos = stormStart();
        l.prev = l.pos;
        l.vel = Vec3.ZERO;
        return l;
    }

    /**
     * Places the leaf on the funnel wall at its own angle and radius factor. Callers that need no
     * interpolation streak set prev afterwards.
     */
    private void enterColumn(Leaf l, double startS) {
        l.mode = MODE_COLUMN;
        l.s = startS;
        l.pos = columnPoint(Math.max(0.0, startS), l.theta, columnRadius() * l.radius);
    }

    private void passingCut() {
        strikeTarget(SMALL_POWER);
        traumaNear(0.13f, 22.0);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.70f, 1.45f + rnd.nextFloat() * 0.20f);
        sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 0.60f, 1.55f);

        addCut(false);
        // Eight motes burst outward from a random point on the target body in random directions
        // around the aim.
        for (int i = 0; i < 8; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(above(onTargetBody()), out.scale(0.10 + rnd.nextDouble() * 0.12),
                    9 + rnd.nextInt(6), 0.055f * scale, WHITE_CUT, LEAF_LIT, 0.004f, 0.93f);
        }
    }

    private void addCut(boolean heavy) {
        // Half a turn is enough because the segment runs from impact+along to impact-along, so its
        // two ends are symmetric.
        double roll = rnd.nextDouble() * Math.PI;
        // The half-length is max(0.7, span*0.75) for the heavy cut and max(0.7, span*0.5) for
        // passing cuts.
        Vec3 along = aroundAim(roll).scale(Math.max(0.7, bodySpan() * (heavy ? 0.75 : 0.5)));
        Cut c = new Cut();
        c.aOff = impactPoint.add(along).subtract(targetCenter);
        c.bOff = impactPoint.subtract(along).subtract(targetCenter);
        c.born = age;
        c.heavy = heavy;
        // Keeps at most MAX_CUTS marks by dropping the oldest.
        if (cuts.size() >= MAX_CUTS) cuts.remove(0);
        cuts.add(c);
    }

    private void shred() {
        burst = true;
        flash = 1.0f;

        strikeTarget(SHRED_POWER, React.SPIN);
        traumaNear(SHRED_TRAUMA, 34.0);

        addCut(true);

        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.80f, 1.45f);
        sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 1.00f, 0.65f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.00f, 0.85f);
        sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.90f, 0.95f);

        // Every leaf, in whatever mode, is flung outward from targetCenter at 0.26 to 0.60 per
        // tick plus 0.06 to 0.16 upward. A leaf sitting on the centre takes the direction around
        // the aim at its own angle instead.
        for (Leaf l : leaves) {
            Vec3 out = l.pos.subtract(targetCenter);
            out = out.lengthSqr() < 1.0E-4 ? aroundAim(l.theta) : out.normalize();
            l.mode = MODE_FREE;
            l.vel = out.scale(0.26 + rnd.nextDouble() * 0.34).add(0.0, 0.06 + rnd.nextDouble() * 0.10, 0.0);
        }

        for (int i = 0; i < 34; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.35)).normalize();
            mote(above(targetCenter), out.scale(0.24 + rnd.nextDouble() * 0.40).add(0.0, 0.05, 0.0),
                    12 + rnd.nextInt(10), 0.075f * scale, rnd.nextBoolean() ? LEAF_LIT : VEIN,
                    LEAF_GREEN, 0.006f, 0.94f);
        }

        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            // Ten dust puffs start on a ring of radius 0.55 times the target span around the
            // ground point and drift outward.
            puff(above(ground().add(out.scale(bodySpan() * 0.55)).add(0.0, 0.1, 0.0)),
                    out.scale(0.14 + rnd.nextDouble() * 0.10).add(0.0, 0.02, 0.0),
                    20 + rnd.nextInt(10), 0.36f, 0.045f, GRIT, 0.22f);
        }
    }

    private void advanceLeaves() {
        double colR = columnRadius();
        double engR = engulfRadius();
        // Collects the highest s among column leaves this tick, which becomes front.
        double head = 0.0;

        Iterator<Leaf> it = leaves.iterator();
        while (it.hasNext()) {
            Leaf l = it.next();
            l.prev = l.pos;

            switch (l.mode) {
                case MODE_INBOUND: {
                    // Before gatherEnd inbound leaves seek their orbit slot. After it they head
                    // for the storm base and join the column within 1.5 blocks, entering no higher
                    // than s = 0.15.
                    boolean late = age > gatherEnd;
                    Vec3 aim = late ? stormStart() : orbitPoint(l.theta, l.bob);
                    Vec3 want = aim.subtract(l.pos);
                    double d = want.length();
                    // Steering strength is 0.10 + 0.32*min(1, d/7), scaled down by min(1, d/2)
                    // near the goal: far away it is 0.42, and at d = 1 it is about 0.073. With
                    // 0.84 damping the speed settles near 0.42/0.16, about 2.6 blocks per tick.
                    Vec3 steer = d < 1.0E-4 ? Vec3.ZERO : want.normalize()
                            .scale((0.10 + 0.32 * Math.min(1.0, d / 7.0)) * Math.min(1.0, d / 2.0));
                    l.vel = l.vel.scale(0.84).add(steer);
                    l.pos = above(l.pos.add(l.vel));
                    l.axis = l.vel.lengthSqr() < 1.0E-6 ? dir : l.vel.normalize();
                    l.theta += l.spin * 0.5;

                    if (late) {
                        if (l.pos.distanceTo(stormStart()) < 1.5) enterColumn(l, Math.min(0.15, front));
                    } else if (d < 1.5) {
                        l.mode = MODE_ORBIT;
                    }
                    break;
                }
                case MODE_ORBIT: {
                    l.theta += l.spin;
                    Vec3 next = orbitPoint(l.theta, l.bob);
                    l.axis = leafAxis(l, next);
                    l.pos = next;
                    break;
                }
                case MODE_COLUMN: {
                    l.s += l.speed;
                    l.theta += l.spin * 1.7;
                    Vec3 next;
                    // Past the end of the path a leaf stops climbing and wraps the target at
                    // engulfRadius, bobbing vertically by up to 22% of the target's height.
                    if (l.s >= 1.0) {
                        l.s = 1.0;
                        next = columnPoint(1.0, l.theta, engR * l.radius)
                                .add(0.0, Math.sin(l.theta * 0.8) * targetBox.getYsize() * 0.22, 0.0);
                    } else {
                        next = columnPoint(Math.max(0.0, l.s), l.theta, colR * l.radius);
                    }
                    l.axis = leafAxis(l, next);
                    l.pos = above(next);
                    head = Math.max(head, l.s);
                    break;
                }
                case MODE_FREE: {
                    l.theta += l.spin * 1.2;
                    Vec3 flutter = sideAxis().scale(Math.sin(l.theta) * 0.02);
                    // Each tick adds gravity of 0.02 and a sideways sway of up to 0.02, then
                    // applies 0.975 drag.
                    l.vel = l.vel.add(0.0, -0.02, 0.0).add(flutter).scale(0.975);
                    Vec3 next = l.pos.add(l.vel);
                    l.axis = leafAxis(l, next);
                    // Rest height is raised by the leaf's width so the drawn blade sits on the
                    // floor. On landing the axis is flattened to horizontal.
                    double rest = floorY + l.wide + 0.03;
                    if (next.y <= rest) {
                        l.mode = MODE_DOWN;
                        l.landed = age;
                        l.pos = new Vec3(next.x, rest, next.z);
                        Vec3 flat = new Vec3(l.axis.x, 0.0, l.axis.z);
                        l.axis = flat.lengthSqr() < 1.0E-6 ? sideAxis() : flat.normalize();
                    } else {
                        l.pos = next;
                    }
                    break;
                }
                default: {
                    // Landed leaves are removed once max(8, duration - fallStart) + 12 ticks have
                    // passed, one tick after leafAlpha has faded them to zero.
                    if (age - l.landed > Math.max(8, duration - fallStart) + 12) it.remove();
                    break;
                }
            }
        }

        // After the burst, front is pinned to 1. Before gatherEnd it is left untouched.
        if (burst) front = 1.0;
        else if (age > gatherEnd) front = head;
    }

    /**
     * Turns the blade 40% toward the movement direction each tick, which smooths sudden turns. A
     * stationary leaf keeps its axis.
     */
    private Vec3 leafAxis(Leaf l, Vec3 next) {
        Vec3 move = next.subtract(l.pos);
        if (move.lengthSqr() < 1.0E-6) return l.axis;
        Vec3 want = move.normalize();
        return l.axis.scale(0.6).add(want.scale(0.4)).normalize();
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderVeins(buffer, cam, camLeft, camUp, t);
        renderStrands(buffer, cam, camLeft, camUp, t);
        renderCuts(buffer, cam, camLeft, camUp, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
        renderDrain(buffer, cam, camLeft, camUp, t);
    }

    private void renderVeins(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fraction of the way from prev to pos, clamped to [0,1].
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Leaf l : leaves) {
            float a = leafAlpha(l);
            if (a <= 0.02f) continue;
            Vec3 at = l.prev.lerp(l.pos, pt);
            // The blade extends 35% of its length behind the leaf's position and 65% ahead along
            // its axis. renderDark uses the same split.
            Vec3 base = at.subtract(l.axis.scale(l.len * 0.35));
            Vec3 tip = at.add(l.axis.scale(l.len * 0.65));
            FxGeometry.segment(buffer, cam, camLeft, camUp, base, tip, l.wide * 0.45f,
                    l.gold ? GOLD_EDGE : VEIN, 0.55f * a);
        }
    }

    /**
     * Drawn only while the funnel is active: after gathering, before the burst, and not while
     * dying.
     */
    private void renderStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (age <= gatherEnd || burst || dying) return;
        double head = Math.min(1.0, front);
        // Three ribbons, 120° apart, each winding 2.4 turns over the last 0.85 of path behind the
        // front, rotating with t, slightly outside the column radius.
        double tail = Math.max(0.0, head - 0.85);
        double r = columnRadius();

        for (int k = 0; k < STRANDS; k++) {
            Vec3[] pts = new Vec3[STRAND_POINTS];
            for (int i = 0; i < STRAND_POINTS; i++) {
                double f = i / (double) (STRAND_POINTS - 1);
                double s = tail + (head - tail) * f;
                double theta = t * 0.38 + f * STRAND_TURNS * Math.PI * 2.0 + k * (Math.PI * 2.0 / STRANDS);
                pts[i] = columnPoint(s, theta, r * 1.05);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f * scale, 0.24f * scale,
                    LEAF_GREEN, VEIN, 0.10f * fade, 0.45f * fade);
        }
    }

    private void renderCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Cut c : cuts) {
            float since = t - c.born;
            if (since < 0.0f) continue;
            // Life falls linearly from 1 to 0 over CUT_LIFE ticks, and the colour and width follow
            // it. A second segment 2.6 times wider is drawn under the same ends as a faint green
            // halo.
            float life = Math.max(0.0f, 1.0f - since / (float) CUT_LIFE);
            if (life <= 0.02f) continue;

            int color = FxGeometry.lerpColor(LEAF_LIT, WHITE_CUT, life);
            float w = (c.heavy ? 0.17f : 0.09f) * (0.5f + life * 0.5f) * scale;
            Vec3 a = above(targetCenter.add(c.aOff));
            Vec3 b = above(targetCenter.add(c.bOff));

            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w, color, 0.85f * life * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * 2.6f, LEAF_GREEN, 0.22f * life * fade);
        }
    }

    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.04f) return;
        // k grows from 0 toward 1 as the flash decays, so the rings, band and spiral expand while
        // they fade.
        float k = 1.0f - flash;
        float span = (float) bodySpan();

        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, span * 0.5f + k * 5.5f,
                0.26f * scale, LEAF_LIT, 0.75f * flash * fade, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, span * 0.35f + k * 3.2f,
                0.15f * scale, VEIN, 0.60f * flash * fade, 24);

        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, span * (0.4f + 1.5f * k), -1.0f, 1.0f, 3, 14,
                LEAF_GREEN, LEAF_LIT, 0.10f * flash * fade, 0.30f * flash * fade);

        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, span * 0.70f + k * 6.0f,
                0.4f * scale, LEAF_LIT, 0.45f * flash * fade, 32);

        renderUnwind(buffer, cam, camLeft, camUp, t, k);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                0.30f, 0.11f, 7, LEAF_LIT, VEIN, 0.28f * flash * fade, t * 0.25f);
    }

    /**
     * Ten spiral arms, each turning 1.15 rad outward. Their reach grows from span*1.05 to
     * span*5.25 as k goes to 1, and they run from 0.35 span above the centre to 0.2 span below,
     * flattening by up to half.
     */
    private void renderUnwind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float k) {
        double span = bodySpan();
        for (int i = 0; i < UNWIND_STRANDS; i++) {
            double a0 = i * (Math.PI * 2.0 / UNWIND_STRANDS) + t * 0.05;
            Vec3[] pts = new Vec3[UNWIND_POINTS];
            for (int p = 0; p < UNWIND_POINTS; p++) {
                double f = p / (double) (UNWIND_POINTS - 1);
                double a = a0 + f * UNWIND_TURN;
                double r = span * (0.35 + (0.7 + k * 4.2) * f);
                pts[p] = above(targetCenter.add(sideAxis().scale(Math.cos(a) * r))
                        .add(dir.scale(Math.sin(a) * r))
                        .add(0.0, (0.35 - f * 0.55) * span * (1.0 - k * 0.5), 0.0));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f * scale, 0.03f * scale,
                    VEIN, LEAF_GREEN, 0.70f * flash * fade, 0.0f);
        }
    }

    private void renderDrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (drain <= 0.02f) return;
        float k = Math.min(1.0f, drain);
        // The envelope sin(kπ) peaks halfway through the drain and returns to zero at the end,
        // while the band sinks 1.1 blocks and shrinks by 45%.
        float env = (float) Math.sin(Math.min(1.0f, k) * Math.PI);
        Vec3 c = stormStart();
        double sink = 1.1 * k;
        Vec3 band = above(c.subtract(0.0, sink, 0.0));
        float r = (float) Math.max(0.5, bodySpan() * 0.55) * (1.0f - 0.45f * k);
        FxGeometry.sphereBand(buffer, cam, band, UP, r, -0.3f, 0.3f, 2, 14,
                LEAF_GREEN, LEAF_LIT, 0.10f * env * fade, 0.28f * env * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, band, r * 1.15f, 0.08f * scale,
                LEAF_LIT, 0.35f * env * fade, 20);
        // The ground ring under the caster sits at the target's floor height. Its alpha follows k
        // rather than the envelope, so it stays visible after the band has faded.
        Vec3 feet = new Vec3(c.x, floorY + 0.05, c.z);
        FxGeometry.ring(buffer, cam, feet.x, feet.y, feet.z, r * 1.3f, 0.22f * scale,
                LEAF_GREEN, 0.30f * k * fade, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Leaf l : leaves) {
            float a = leafAlpha(l);
            if (a <= 0.02f) continue;
            Vec3 at = l.prev.lerp(l.pos, pt);
            Vec3 base = at.subtract(l.axis.scale(l.len * 0.35));
            Vec3 tip = at.add(l.axis.scale(l.len * 0.65));
            FxGeometry.shard(fog, cam, base, tip, l.wide, LEAF_DARK, LEAF_GREEN, 0.88f * a);
        }
    }

    /**
     * Leaves that have not landed follow the overall fade. Landed leaves fade linearly to zero
     * over max(8, duration - fallStart) + 12 ticks from landing.
     */
    private float leafAlpha(Leaf l) {
        if (l.mode != MODE_DOWN) return fade;
        float held = Math.max(8.0f, duration - fallStart);
        return Math.max(0.0f, 1.0f - (age - l.landed) / (held + 12.0f)) * fade;
    }
}
