/*
 * Runs a timed move effect in three phases, with its tick marks scaled from a 54-tick layout.
 * While held (through packEnd), a bead sits ahead of the user's chest. Shells light up one at each
 * store mark and then collapse inward at the pack marks. After packEnd the bead flies in a
 * straight line from its launch point to impactPoint, spending a shell hoop as each sixth of the
 * flight passes. On arrival one impact step spawns debris and shards and surveys the ground.
 * onTick advances the shared state (stored, fired, broke, spentTick, trail, shards, markFloor),
 * and renderCore draws from it, interpolating by the partial tick t.
 */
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Stored power, thrown. A bead of force is held out ahead of the wielder while
 *  shells of energy collect around it one by one, then pack inward into a dense,
 *  spinning core. The bead is then thrown at the target, spending its shells as
 *  expanding hoops along the way, and shatters on impact into amethyst shards
 *  that fall, settle and fade, with a ring mark laid over the ground around the hit. */
final class StoredPowerFx extends AbstractMoveFx {

    private static final int WHITE   = 0xFFFFF0FF;
    private static final int PINK    = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET  = 0xFF8A5CFF;
    private static final int DEEP    = 0xFF4A1F8C;

    /**
     * beat() rescales each mark below by duration / NOMINAL. For example, at duration 27, STORE_N
     * 18 becomes round(18 * 27 / 54) = 9.
     */
    private static final int NOMINAL = 54; // tick count the beat marks below are written against
    private static final int STORE_N = 18, PACK_N = 24, LAND_N = 30, BREAK_N = 44, END_N = 50;
    private static final int THRUST_TO_RELEASE = 4, SHELLS = 6, HOOP_SIDES = 22, STRIP_DRAWS = 3;
    private static final int TRAIL_KEEP = 8;
    private static final float SPENT_LIFE = 12f, GIVE_RUN = 9f;
    private static final int SHARD_LIFE = 40;
    private static final double REST_LIFT = 0.04;
    private static final int MARK_POINTS = 20, MARK_STEPS = 4;
    private static final double BEAD_R = 0.10, SHELL_R = 0.16, SHELL_STEP = 0.07;

    /**
     * Each mark is clamped to sit a few ticks after the previous one, so the phases stay in order
     * on short durations. At duration 20: storeEnd 8, packEnd 12, thrustAt 8, landTick 16,
     * breakEnd 24, and endTick min(19, 26) = 19. So endTick can land before breakEnd.
     */
    private final int storeEnd, packEnd, thrustAt, landTick, breakEnd, endTick;

    /** One broken amethyst fragment &mdash; a facet shard thrown off the strike. */
    private static final class Shard {
        /**
         * prev is the position before the latest step, kept so drawing can interpolate. run is the
         * direction the shard points along.
         */
        Vec3 pos, prev, vel, run;
        final Vec3 roll;
        final float len, wide;
        final int color;
        int age;
        /**
         * Stays NaN until the shard first moves downward; the ground height found then is cached
         * for the rest of its fall.
         */
        double floor = Double.NaN;
        boolean rested;
        Shard(Vec3 pos, Vec3 vel, Vec3 roll, float len, float wide, int color) {
            this.pos = pos; this.prev = pos; this.vel = vel;
            // A near-zero velocity can't be normalised, so the shard then points along +x.
            this.run = vel.lengthSqr() > 1.0e-6 ? vel.normalize() : new Vec3(1, 0, 0);
            this.roll = roll; this.len = len; this.wide = wide; this.color = color;
        }
    }

    StoredPowerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        storeEnd = Math.max(8, beat(STORE_N));
        packEnd = Math.max(storeEnd + 4, beat(PACK_N));
        thrustAt = Math.max(1, packEnd - THRUST_TO_RELEASE);
        landTick = Math.max(packEnd + 4, beat(LAND_N));
        breakEnd = Math.max(landTick + 8, beat(BREAK_N));
        endTick = Math.min(duration - 1, Math.max(breakEnd + 2, beat(END_N)));
        bead = source;
        // -1 marks a shell not yet spent. The flight loop, the impact loop and drawSpent all test
        // for a value below zero.
        for (int i = 0; i < SHELLS; i++) spentTick[i] = -1;
    }

    /**
     * Never returns less than 1, so no mark falls on tick 0.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }
    /**
     * Smoothstep on the clamped input: 0 at 0, 1 at 1, with a flat start and end.
     */
    private static float ease(float k) { float e = clamp01(k); return e * e * (3f - 2f * e); }

    private AABB userBox() {
        AABB posed = posedUserBox();
        // When no posed box is available, uses a 1-wide box around source, from 1 below it to 0.5
        // above.
        return posed != null ? posed : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private double reach() {
        AABB box = userBox();
        // The largest box extent, floored at 0.6, sizes every bead and shell radius. The fallback
        // box is 1.5 tall, giving reach 1.5 and a bead radius of 0.15 * scale.
        return Math.max(0.6, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    private float beadRadius() { return (float) (reach() * BEAD_R * scale); }
    /**
     * Shell i sits at (0.16 + 0.07 i) reach: 0.16 for the innermost shell and 0.51 for the
     * outermost.
     */
    private double shellRadius(int i) { return reach() * (SHELL_R + SHELL_STEP * i) * scale; }

    /** Where the bead is held: out ahead of the wielder&rsquo;s chest along the
     *  aim&rsquo;s horizontal direction. */
    private Vec3 seat(float r) {
        AABB box = userBox();
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // If the aim is nearly vertical, the flattened vector is too short to normalise, so the
        // raw aim is used instead.
        flat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : dir;
        double half = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        Vec3 chest = box.getCenter().add(0.0, box.getYsize() * 0.12, 0.0);
        // Pushes the bead out by half the box's wider side plus its own radius, so it sits clear
        // of the body, and passes that point through orbAnchor.
        return orbAnchor(chest.add(flat.scale(half + r)));
    }

    private AABB victimBox() {
        // After a miss the posed target box is ignored and targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }
    private double victim() {
        AABB box = victimBox();
        // Half the target's largest extent, but never less than 0.3 of reach. This sizes the
        // impact debris, hoops, flare and mark.
        return Math.max(reach() * 0.3, Math.max(box.getYsize(),
                Math.max(box.getXsize(), box.getZsize())) * 0.5);
    }

    /** Ground heights around the strike point, sampled along MARK_POINTS spokes
     *  in MARK_STEPS steps out to the mark span. */
    private Vec3 markOrigin;
    private double markSpan;
    /**
     * Step 0 of each spoke is the centre and step MARK_STEPS is the rim, hence the extra column.
     */
    private final double[][] markFloor = new double[MARK_POINTS][MARK_STEPS + 1];

    /**
     * Called once, at impact, so the mark keeps fixed heights after that even if the target moves.
     */
    private void surveyMark(double v) {
        markOrigin = groundAt(targetCenter.x, targetCenter.z);
        // For example, v 0.5 at scale 1 gives a span of 1.1.
        markSpan = Math.max(0.5, 2.2 * v * scale);
        for (int i = 0; i < MARK_POINTS; i++) {
            double a = Math.PI * 2 * i / MARK_POINTS;
            double cx = Math.cos(a), cz = Math.sin(a);
            for (int s = 0; s <= MARK_STEPS; s++) {
                double r = markSpan * s / MARK_STEPS;
                markFloor[i][s] = surfaceUnder(markOrigin.x + cx * r, markOrigin.z + cz * r, markOrigin.y);
            }
        }
    }

    /** The ground ring at radius {@code r}, its heights interpolated from the
     *  surveyed floor samples. */
    private Vec3[] markRing(double r) {
        // Converts r into a fractional step index, clamped so radii past the span reuse the rim
        // samples. For r 0.55 and span 1.1, k is 2, giving lo 2, hi 3 and f 0.
        double k = Math.max(0, Math.min(MARK_STEPS, r / markSpan * MARK_STEPS));
        int lo = (int) k, hi = Math.min(MARK_STEPS, lo + 1);
        double f = k - lo;
        Vec3[] pts = new Vec3[MARK_POINTS + 1];
        for (int i = 0; i < MARK_POINTS; i++) {
            double a = Math.PI * 2 * i / MARK_POINTS;
            double y = markFloor[i][lo] * (1 - f) + markFloor[i][hi] * f;
            // Lifts the ring 0.04 above the interpolated floor.
            pts[i] = new Vec3(markOrigin.x + Math.cos(a) * r, y + 0.04, markOrigin.z + Math.sin(a) * r);
        }
        // Repeats the first point at the end so the ribbon closes the loop.
        pts[MARK_POINTS] = pts[0];
        return pts;
    }

    /** Shells collect innermost first; stored = how many are in. */
    private int stored;
    private boolean fired, broke;
    /**
     * strike and packFlash jump to 1 on their events and decay geometrically each tick, by 0.86
     * and 0.82.
     */
    private float strike, packFlash;

    /** Current bead position. */
    private Vec3 bead;
    /** Where the release flight began. */
    private Vec3 launch;
    /** The bead&rsquo;s rolling spin angle. */
    private double spin, spinRate;

    /**
     * Spreads shell arrivals from tick 2 to storeEnd - 1. With storeEnd 18 they arrive at 2, 5, 8,
     * 11, 14 and 17.
     */
    private float storeAt(int i) { return 2f + (storeEnd - 3f) * i / (SHELLS - 1f); }
    /**
     * Reversed order: the outermost shell packs at storeEnd and the innermost at packEnd - 1. With
     * 18 and 24 that runs from 18 for shell 5 to 23 for shell 0.
     */
    private float packAt(int i) { return storeEnd + (packEnd - storeEnd - 1f) * (SHELLS - 1 - i) / (SHELLS - 1f); }
    private float packed(int i, float t) { return ease((t - packAt(i)) / 2.5f); }
    /**
     * Visibility fades in over 2.5 ticks from the shell's store mark, then fades out as packed()
     * rises.
     */
    private float shell(int i, float t) { return ease((t - storeAt(i)) / 2.5f) * (1f - packed(i, t)); }
    private double shellAt(int i, float t) {
        // As it packs, the radius blends from the shell's own radius to 18% of it plus 82% of the
        // bead radius.
        return shellRadius(i) * (1.0 - 0.82 * packed(i, t)) + beadRadius() * 0.82 * packed(i, t);
    }
    /**
     * Returns -1 before the throw. The divisor is kept at least 1.
     */
    private float flight(float t) { return fired ? clamp01((t - packEnd) / Math.max(1, landTick - packEnd)) : -1f; }
    /**
     * Each impact hoop starts 1.5 ticks after the previous one and runs for GIVE_RUN ticks.
     */
    private float given(int i, float t) { return clamp01((t - (landTick + i * 1.5f)) / GIVE_RUN); }

    @Override
    protected void onTick() {
        // Shards advance before any phase branch, so the early returns never stall them.
        advanceShards();
        packFlash *= 0.82f;
        if (age == 1) {
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.40f, 1.30f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.25f, 0.95f);
        }

        // Hold phase: everything through packEnd, ending in an early return.
        if (age <= packEnd) {
            // cupSelf runs every tick up to thrustAt; thrustSelf runs only on thrustAt,
            // THRUST_TO_RELEASE ticks before the release.
            if (age <= thrustAt) cupSelf(0.75f);
            if (age == thrustAt) thrustSelf(0f);

            // The bead is re-seated every tick, so it follows the user while held.
            bead = seat(beadRadius());
            // The spin rate climbs from 0.06 to 0.11 per tick as shells are stored.
            spinRate = 0.06 + 0.05 * (stored / (double) SHELLS);
            spin += spinRate;

            if (age <= storeEnd) {
                // COLLECTION &mdash; motes stream in from the wielder, and the
                // shells light up one by one as it charges
                for (int i = 0; i < 3; i++) {
                    Vec3 at = onCasterBody();
                    Vec3 in = bead.subtract(at);
                    double d = in.length();
                    // Skips a mote spawned on top of the bead, since dividing by the distance
                    // would blow up.
                    if (d < 1.0e-3) continue;
                    // Scales the heading to a speed of 0.14 per tick toward the bead, plus a
                    // little jitter.
                    mote(at, in.scale(0.14 / d).add(jitter(0.012)), 7 + rnd.nextInt(4),
                            0.040f * scale, rnd.nextBoolean() ? PINK : WHITE, MAGENTA, 0f, 0.97f);
                }
                // storeAt rises with i, so the loop stops at the first shell not yet due. stored
                // only grows, so each shell's sounds and motes fire once.
                for (int i = stored; i < SHELLS; i++) {
                    if (age < storeAt(i)) break;
                    stored = i + 1;
                    sound(bead, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.90f + 0.14f * i);
                    sound(bead, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.0f + 0.16f * i);
                    double r = shellRadius(i);
                    for (int k = 0; k < 8; k++) {
                        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                        mote(bead.add(out.scale(r)), out.scale(0.02).add(jitter(0.008)),
                                10 + rnd.nextInt(6), 0.034f * scale, WHITE, PINK, 0f, 0.95f);
                    }
                }
            }
            // On storeEnd itself, this block runs as well as the collection block above.
            if (age >= storeEnd) {
                // PACK &mdash; the set collapses inward, outermost first, into a dense spinning core
                for (int i = SHELLS - 1; i >= 0; i--) {
                    // Exact match on the rounded pack mark, so each shell flashes once. Shells
                    // whose marks round to the same tick flash together.
                    if (age == Math.round(packAt(i))) {
                        packFlash = 1f;
                        sound(bead, SoundEvents.GLASS_PLACE, 0.30f, 1.30f + 0.10f * (SHELLS - 1 - i));
                        for (int k = 0; k < 6; k++) {
                            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                            mote(bead.add(out.scale(shellRadius(i))), out.scale(-0.10).add(jitter(0.010)),
                                    6 + rnd.nextInt(4), 0.036f * scale, PINK, WHITE, 0f, 0.94f);
                        }
                    }
                }
                if (age == packEnd) sound(bead, SoundEvents.CONDUIT_ATTACK_TARGET, 0.45f, 1.55f);
            }
            // Keeps the flight and impact code from running during the hold.
            return;
        }

        // Runs once, on the first tick after packEnd, and freezes the launch point.
        if (!fired) {
            fired = true;
            launch = bead;
            sound(bead, SoundEvents.WIND_CHARGE_THROW, 0.70f, 1.45f);
            sound(bead, SoundEvents.BREEZE_SHOOT, 0.50f, 1.60f);
        }
        float p = flight(age);
        if (p < 1f) {
            // THE THROW &mdash; hard out, tail spinning off, the shells spent as it goes
            spinRate = 0.45; spin += spinRate;
            // Moves in a straight line from launch to impactPoint by the flight fraction p.
            bead = launch.add(impactPoint.subtract(launch).scale(p));
            // The trail is kept newest first and capped at TRAIL_KEEP points.
            trail.addFirst(bead);
            while (trail.size() > TRAIL_KEEP) trail.removeLast();
            // Shells are due by sixths of the flight, capped at the last index. At p 0.5 the
            // result is 3, so shells 0 to 3 are spent; shell 0 goes on the first flight tick.
            int due = Math.min(SHELLS - 1, (int) (p * SHELLS));
            for (int i = 0; i <= due; i++) {
                if (spentTick[i] < 0) {
                    // The hoop is fixed where and how the bead was facing when it released the
                    // shell.
                    spentTick[i] = age; spentAt[i] = bead; spentAxis[i] = dir;
                    sound(bead, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.30f + 0.10f * i);
                }
            }
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                // The spray leaves the bead's rim and drifts back against the aim.
                mote(bead.add(out.scale(beadRadius() * 0.9)), out.scale(0.04).add(dir.scale(-0.05)).add(jitter(0.015)),
                        12 + rnd.nextInt(8), 0.036f * scale, PINK, VIOLET, 0.002f, 0.95f);
            }
            return;
        }

        // Impact runs once, on the first tick the flight fraction reaches 1.
        if (!broke) {
            broke = true;
            strike = 1f;
            bead = impactPoint;
            trail.clear();
            double v = victim();
            // The ground is surveyed here, once, using the victim size taken at impact.
            surveyMark(v);
            sound(impactPoint, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.35f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.70f, 0.95f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.60f, 1.10f);
            sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.35f, 1.50f);
            // The strike shakes; the creature crumples once, folding inward.
            traumaNear(0.26f, 22.0);
            strikeTarget(1.2f, AbstractMoveFx.React.CRUMPLE);
            // Any shells not yet spent in flight are spent at the impact point.
            for (int i = 0; i < SHELLS; i++) {
                // Shells still marked -1 because the flight ended before their sixth are spent at
                // the impact, so all six leave a hoop.
                if (spentTick[i] < 0) { spentTick[i] = age; spentAt[i] = impactPoint; spentAxis[i] = dir; }
            }
            // debris: a spray of motes, a dust cloud and the shards themselves
            for (int i = 0; i < 28; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.40)).add(dir.scale(0.15)).normalize();
                mote(impactPoint.add(jitter(v * 0.20)), out.scale(0.10 + rnd.nextDouble() * 0.22).add(0, 0.06, 0),
                        18 + rnd.nextInt(14), 0.055f * scale, (i % 3 == 0) ? WHITE : PINK, MAGENTA, 0.018f, 0.94f);
            }
            for (int i = 0; i < 7; i++) {
                puff(impactPoint.add(jitter(v * 0.30)), jitter(0.015).add(0, 0.012, 0), 24 + rnd.nextInt(10),
                        (float) (v * 0.35), 0.020f, DEEP, 0.24f, 0.001f, 0.95f);
            }
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).add(dir.scale(0.20)).normalize();
                // The roll axis lies across both the shard's heading and the aim. If the two are
                // parallel, the cross product vanishes and up is used instead.
                Vec3 roll = out.cross(dir);
                if (roll.lengthSqr() < 1.0e-6) roll = new Vec3(0, 1, 0);
                // Shards start 0.30 v out from the hit and fly outward with an added upward kick.
                shards.add(new Shard(impactPoint.add(out.scale(v * 0.30)),
                        out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.09 + rnd.nextDouble() * 0.06, 0),
                        roll.normalize(), (float) (v * (0.14 + rnd.nextDouble() * 0.12)),
                        (float) (v * 0.045), (i % 4 == 0) ? WHITE : PINK));
            }
        }
        // Motes rise off the target body on every other tick until breakEnd.
        if (age < breakEnd && age % 2 == 0) {
            Vec3 at = onTargetBody();
            mote(at, jitter(0.02).add(0, 0.012, 0), 10 + rnd.nextInt(6), 0.038f * scale, PINK, WHITE, -0.0004f, 0.95f);
        }
        if (age == breakEnd) sound(impactPoint, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.25f, 1.20f);
        if (age == endTick) sound(impactPoint, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.22f, 0.70f);
        // The flare scale drops below the 0.03 draw threshold about 24 ticks after impact.
        strike *= 0.86f;
    }

    /* ---------- shards &mdash; fall, settle on the ground, fade ---------- */

    private void advanceShards() {
        // Shards are empty until impact.
        if (shards.isEmpty()) return;
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            // The pre-step position is saved so drawShards can interpolate between ticks.
            s.prev = s.pos;
            if (!s.rested) {
                // Applies gravity of 0.022 per tick, then 6% drag.
                s.vel = s.vel.add(0, -0.022, 0).scale(0.94);
                s.pos = s.pos.add(s.vel);
                if (s.vel.y < 0) {
                    // The floor is looked up once, on the first tick of descent, at the shard's
                    // position then.
                    if (Double.isNaN(s.floor)) s.floor = restUnder(s.pos);
                    if (s.pos.y < s.floor + REST_LIFT) {
                        s.pos = new Vec3(s.pos.x, s.floor + REST_LIFT, s.pos.z);
                        // Landing zeroes vertical speed and keeps 30% of horizontal speed. A shard
                        // still sliding is pulled down again next tick and clamped again.
                        s.vel = new Vec3(s.vel.x * 0.30, 0, s.vel.z * 0.30);
                        // The shard comes to rest once horizontal speed falls below 0.01 per tick.
                        s.rested = s.vel.lengthSqr() < 1.0e-4;
                    }
                }
                // While it moves, the shard keeps pointing along its velocity.
                if (!s.rested && s.vel.lengthSqr() > 1.0e-4) s.run = s.vel.normalize();
            }
            // Shards are removed at SHARD_LIFE ticks, whether or not they have come to rest.
            if (++s.age >= SHARD_LIFE) it.remove();
        }
    }

    private static double restUnder(Vec3 at) {
        double y = surfaceUnder(at.x, at.z, at.y);
        // A floor of negative infinity means the landing test never trips, so the shard keeps
        // falling until it expires.
        return y < at.y ? y : Double.NEGATIVE_INFINITY; //nothing under: free-fall
    }

    /* ---------- render &mdash; the bead, the shells, the tail, the shatter, the mark ---------- */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each draw method checks its own phase flags, so this order runs every frame.
        drawBead(buffer, cam, camLeft, camUp, t);
        drawShells(buffer, cam, t);
        drawTrail(buffer, cam, camLeft, camUp, t);
        drawSpent(buffer, cam, t);
        drawBreak(buffer, cam, camLeft, camUp, t);
        drawShards(buffer, cam, t);
    }

    /**
     * Extrapolates the spin to the partial tick using the latest rate.
     */
    private double turn(float t) { return spin + (t - age) * spinRate; }

    /** The bead itself &mdash; grows brighter and larger with each stored shell and
     *  swells on each pack flash. Hidden once it breaks or the effect is dying. */
    private void drawBead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (broke || dying) return;
        float held = stored / (float) SHELLS;
        // The radius grows from 45% to 100% of beadRadius as shells are stored, and swells up to
        // 35% on a pack flash.
        float r = beadRadius() * (0.45f + 0.55f * held) * (1f + 0.35f * packFlash);
        float a = (0.55f + 0.35f * held) * fade;
        // sphere shell + violet halo + bright core + spinning star
        FxGeometry.sphereBand(buffer, cam, bead, dir, r, (float) (-Math.PI / 2), (float) (Math.PI / 2),
                3, 12, DEEP, MAGENTA, 0.45f * a, 0.80f * a);
        FxGeometry.puff(buffer, cam, camLeft, camUp, bead.x, bead.y, bead.z,
                r * 2.2f, VIOLET, DEEP, 0.28f * a, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, bead.x, bead.y, bead.z,
                r * 0.85f, WHITE, PINK, 0.70f * a, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, bead.x, bead.y, bead.z,
                r * (2.4f + packFlash * 2f), r * 0.4f, 4, PINK, WHITE,
                (0.22f + packFlash * 0.30f) * a, (float) turn(t) * 0.4f);
    }

    /** The orbiting shells &mdash; each fades in at its own radius, then shrinks
     *  onto the bead and fades as it is packed. Hidden once the bead is thrown. */
    private void drawShells(VertexConsumer buffer, Vec3 cam, float t) {
        // Shells are hidden from the throw on; from then on drawSpent shows them as hoops.
        if (fired || dying) return;
        for (int i = 0; i < SHELLS; i++) {
            float s = shell(i, t);
            // Skips shells that are not yet in or have nearly finished packing.
            if (s <= 0.02f) continue;
            double r = shellAt(i, t);
            // Each shell turns at its own rate, 1 + 0.22 i times the bead's, with an offset, so
            // the set doesn't move in lockstep.
            double phase = turn(t) * (1.0 + 0.22 * i) + i * 0.7;
            // The ring's axis wobbles around the aim and never tilts far from it.
            Vec3 axis = dir.scale(Math.cos(phase * 0.12))
                    .add(aroundAim(phase).scale(Math.sin(phase * 0.12) * 0.35)).normalize();
            int col = FxGeometry.lerpColor(PINK, VIOLET, i / (float) (SHELLS - 1));
            float a = 0.55f * s * fade;
            FxGeometry.ringDir(buffer, cam, bead.x, bead.y, bead.z, axis, (float) r,
                    (float) (r * 0.10), col, a, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, bead.x, bead.y, bead.z, axis, (float) (r * 0.93),
                    (float) (r * 0.035), WHITE, a * 0.6f, HOOP_SIDES);
        }
    }

    /** The release trail &mdash; a fading ribbon with a rolling spin-off behind the bead. */
    private void drawTrail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (trail.size() < 2 || broke || dying) return;
        float r = beadRadius();
        // The array is in deque order: head at the bead, oldest point last.
        Vec3[] pts = trail.toArray(new Vec3[0]);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.4f, r * 0.20f,
                PINK, DEEP, 0.24f * fade, 0f);
        Vec3 prev = null;
        for (int i = 0; i < pts.length; i++) { //a helix rolling off the bead
            // k is 1 at the bead and falls toward the tail, thinning and fading the helix.
            float k = 1f - (float) i / pts.length;
            // The helix offset widens from 0.7 r at the bead to about 1.2 r at the tail.
            Vec3 at = pts[i].add(aroundAim(turn(t) * 0.5 - i * 0.8).scale(r * (0.7 + 0.5 * (1f - k))));
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, r * 0.25f * k, WHITE, 0.5f * k * fade);
            }
            prev = at;
        }
    }

    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Shard> shards = new ArrayList<>();
    private final Vec3[] spentAt = new Vec3[SHELLS];
    private final int[] spentTick = new int[SHELLS];
    private final Vec3[] spentAxis = new Vec3[SHELLS];

    /** Each spent shell leaves a hoop where it was released, widening and
     *  fading over SPENT_LIFE ticks. */
    private void drawSpent(VertexConsumer buffer, Vec3 cam, float t) {
        for (int i = 0; i < SHELLS; i++) {
            // A spent tick without a recorded position is skipped.
            if (spentTick[i] < 0 || spentAt[i] == null) continue;
            float k = clamp01((t - spentTick[i]) / SPENT_LIFE);
            if (k >= 1f) continue;
            // quadratic fade: holds bright, then lets go
            float a = (1f - k) * (1f - k) * 0.45f * fade;
            if (a <= 0.02f) continue;
            // A hoop widens to 2.6 times its shell radius over its life.
            double r = shellRadius(i) * (1.0 + ease(k) * 1.6);
            Vec3 axis = spentAxis[i] != null ? spentAxis[i] : dir;
            FxGeometry.ringDir(buffer, cam, spentAt[i].x, spentAt[i].y, spentAt[i].z, axis,
                    (float) r, (float) (r * 0.09), FxGeometry.lerpColor(PINK, VIOLET, i / (float) (SHELLS - 1)),
                    a, HOOP_SIDES);
        }
    }

    /** The break &mdash; hoops released one after another at the impact, the strike
     *  flare, and the ground ring widening as the flare fades. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke) return;
        double v = victim();
        for (int i = 0; i < SHELLS; i++) {
            float k = given(i, t);
            // Hoops outside their run window are skipped.
            if (k <= 0f || k >= 1f) continue;
            float a = (1f - k) * 0.5f * fade;
            // Later hoops are larger, scaling from 0.7 to 1.2 times v, and each grows from 0.25 to
            // 1.75 of that.
            float r = (float) ((0.25 + ease(k) * 1.5) * v * (0.7 + 0.1 * i) * scale);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    r, r * 0.12f, FxGeometry.lerpColor(WHITE, VIOLET, i / (float) (SHELLS - 1)), a, HOOP_SIDES);
        }
        if (strike > 0.03f) {
            // The flare widens as strike decays, from 0.35 v toward 1.45 v.
            float lens = (float) ((0.35 + (1f - strike) * 1.1) * v * scale);
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, lens, (float) (-Math.PI / 3), (float) (Math.PI / 3),
                    3, 14, DEEP, PINK, 0.20f * strike * fade, 0.42f * strike * fade);
            FxGeometry.disc(buffer, cam, impactPoint, dir, lens * 0.5f, 16, WHITE, MAGENTA, 0.5f * strike * fade, 0f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    (float) (v * 0.5 * scale * strike), (float) (v * 0.09 * scale), 6, WHITE, PINK,
                    0.32f * strike * fade, t * 0.2f);
            // markOrigin is set only by surveyMark, so no ring is drawn before impact.
            if (markOrigin != null) {
                float w = (float) (v * 0.22 * scale);
                // The ring radius runs from 0.6 v toward 2.1 v (times scale), inside the surveyed
                // span of 2.2 v scale.
                FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                        markRing((0.6 + (1f - strike) * 1.5) * v * scale), w, w,
                        VIOLET, DEEP, 0.38f * strike * fade, 0.18f * strike * fade);
            }
        }
    }

    private void drawShards(VertexConsumer buffer, Vec3 cam, float t) {
        if (shards.isEmpty()) return;
        // Fraction of the way into the current tick, used to place shards between prev and pos.
        float part = clamp01(t - age);
        for (Shard s : shards) {
            float k = s.age / (float) SHARD_LIFE;
            // Quadratic fade over the shard's life. At age 20, alpha is 0.75 of the 0.70 peak.
            float a = (1f - k * k) * 0.70f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = s.prev.lerp(s.pos, part);
            // The shard extends from its position along run by len times scale.
            Vec3 tip = at.add(s.run.scale(s.len * scale));
            FxGeometry.shard(buffer, cam, at, tip, s.wide * scale, s.roll, s.color, WHITE, a);
        }
    }
}
