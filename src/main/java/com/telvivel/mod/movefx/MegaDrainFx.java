/*
 * Plays a timed draining effect between a caster and a target. Each tick, onTick re-measures the
 * posed hitboxes and then runs the phase actions in order: reach, close, a one-off wring, pour and
 * let go. Each phase is keyed off age against boundaries scaled from a 46-tick nominal timeline.
 * The actions move a handful of 0..1 levels (open, spin, bleach, grip, feed) and spawn beads. The
 * render methods read only those levels, the beads and the cached sizes, so drawing carries no
 * timeline logic of its own. Beads are born at the target end of a strand while pouring, ride it
 * to the mouth, and each arrival raises feed, which drives the floor ring and the throat sparkle.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draining move effect: a funnel opens from the caster's mouth to the target, three spiralling
 * strands carry gold beads back to the caster, the target is wrung, and a ring forms on the ground
 * around the caster as the feed builds up.
 *
 * <p>Sizes are measured from the posed hitboxes: the funnel's wide end from the target's box, the
 * throat and floor ring from the caster's.</p>
 */
final class MegaDrainFx extends AbstractMoveFx {

    private static final int SAP = 0xFF54D63A;
    private static final int SAP_PALE = 0xFFC8F79E;
    private static final int SAP_DEEP = 0xFF1E6A14;
    private static final int GOLD = 0xFFFFE070;
    private static final int GOLD_PALE = 0xFFFFF8D2;
    private static final int SPENT = 0xFF6E7A5E;

    /**
     * Phase boundaries in ticks on the nominal 46-tick timeline; beat rescales each one to the
     * real duration.
     */
    private static final int NOMINAL = 46, REACH_END = 9, CLOSE_END = 20, WRING = 22, WRING_END = 34;

    private static final int STRANDS = 3, STRAND_SEGS = 18, HOOPS = 4, CONE_SIDES = 14;
    private static final int MAX_BEADS = 54, BEADS_PER_TICK = 5;
    /**
     * A bead crosses its strand in BEAD_TICKS / speed ticks, so between about 9.6 and 14.1 ticks
     * for speeds 0.85 to 1.25. Each arrival adds BEAD_WORTH to feed, so feed saturates after 63
     * arrivals.
     */
    private static final float BEAD_TICKS = 12f, BEAD_WORTH = 0.016f;
    private static final int FLOOR_ARCS = 16;
    private static final double BED_LIFT = 0.04, THROAT = 0.13;
    private static final double STRAND_TURNS = 1.35;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A bead's position along its strand is not stored: beadAt derives it from the birth tick and
     * the speed, running from 1 at the target end down to 0 at the mouth.
     */
    private static final class Bead { int strand; float born; float speed; }

    private final List<Bead> beads = new ArrayList<>();
    /**
     * These initializers run after the superclass constructor, so duration is already set. The max
     * chain keeps the phases ordered for short durations. For duration 23 they give reachEnd 5,
     * closeEnd 10, wringTick 11 and wringEnd 17. For duration 46 they keep the nominal values.
     */
    private final int reachEnd = Math.max(2, beat(REACH_END));
    private final int closeEnd = Math.max(reachEnd + 3, beat(CLOSE_END));
    private final int wringTick = Math.max(closeEnd + 1, beat(WRING));
    private final int wringEnd = Math.max(wringTick + 4, beat(WRING_END));

    private Vec3[] floorRing;
    private double floorR;
    /**
     * Sizes cached each tick by onTick. Zero means not yet measured, and reach and mouthR then
     * measure on demand.
     */
    private double reachNow, mouthRNow;

    /**
     * Effect levels in 0..1 that the render methods scale their alpha and size by. arrived counts
     * beads that reached the mouth since the last arrival burst.
     */
    private float open, spin, bleach, grip, feed;
    private int arrived;
    /**
     * One-shot latches so each phase's opening sounds and the wring fire only once.
     */
    private boolean leaned, opened, wrung, released;

    MegaDrainFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private int beat(int nominal) {
        // Rounds the nominal tick to the real duration, never below 1. For example, nominal 9 with
        // duration 23 gives round(4.5) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static double smooth(double k) {
        // Smoothstep on k in 0..1: an input of 0.25 gives 0.15625, and an input of 0.5 gives 0.5.
        return k * k * (3 - 2 * k);
    }

    private double measureReach() {
        AABB posed = posedUserBox();
        // Without a posed caster box, the caster's reach falls back to half the target box's
        // height.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double measureMouthR() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        // The funnel's wide end is 58% of the larger horizontal side of the target box, preferring
        // the posed box.
        return Math.max(box.getXsize(), box.getZsize()) * 0.58;
    }

    private double mouthR() { return mouthRNow > 0 ? mouthRNow : measureMouthR(); }

    /** The narrow end of the funnel, at the caster's mouth. */
    private double throatR() { return reach() * THROAT; }

    private Vec3 axis() {
        Vec3 span = targetCenter.subtract(mouth());
        // When the mouth and the target centre nearly coincide, falls back to dir instead of
        // normalizing a near-zero vector.
        return span.lengthSqr() > 1.0e-6 ? span.normalize() : dir;
    }

    /**
     * The funnel's far end slides from the mouth toward the target as open grows, spanning
     * surfaceDist at open 1.
     */
    private Vec3 far() { return mouth().add(axis().scale(surfaceDist * open)); }

    private Vec3 floorAt(double x, double z, double fallbackY) {
        return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
    }

    @Override
    protected void onTick() {
        // Measured before the phase actions so every action this tick, and the frames drawn until
        // the next tick, use the same sizes.
        reachNow = measureReach();
        mouthRNow = measureMouthR();

        // The conditions are separate ifs, not an else chain. On wringTick, wringAct runs first
        // and sets wrung, so pourAct also runs that same tick. Ages between closeEnd and wringTick
        // run no action, only bead movement. Pouring lasts from wringTick to wringEnd - 1, which
        // is at least four ticks.
        if (age <= reachEnd) reachAct();
        if (age > reachEnd && age <= closeEnd) closeAct();
        if (age >= wringTick && !wrung) wringAct();
        if (wrung && age < wringEnd) pourAct();
        if (age >= wringEnd) letGoAct();
        advanceBeads();
    }

    private void reachAct() {
        // The brace ramps from 0.35 toward 0.8 across the reach phase.
        braceSelf(0.35f + 0.45f * (age / (float) Math.max(1, reachEnd)));
        if (!leaned) {
            leaned = true;
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.55f);
            sound(mouth(), SoundEvents.BONE_MEAL_USE, 0.5f, 0.65f);
        }
        Vec3 from = mouth();
        Vec3 a = axis();
        // motes along the line, drifting back toward the caster
        for (int i = 0; i < 2; i++) {
            // Motes spawn between 25% and 95% of the way to the target, spread over a radius that
            // widens with distance like the funnel will.
            double k = 0.25 + rnd.nextDouble() * 0.7;
            Vec3 at = from.add(a.scale(surfaceDist * k))
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(mouthR() * k * 0.8));
            mote(at, a.scale(-0.05).add(jitter(0.015)), 12 + rnd.nextInt(7),
                    0.045f * scale, SAP, SAP_PALE, -0.0015f, 0.95f);
        }
    }

    private void closeAct() {
        braceSelf(0.8f);
        // Open climbs by 1 / (closeEnd - reachEnd) per tick, so it reaches 1 at closeEnd. On the
        // nominal timeline that step is 1/11. Bleach tops out after 12 ticks.
        open = Math.min(1f, open + 1f / Math.max(1, closeEnd - reachEnd));
        bleach = Math.min(1f, bleach + 0.09f);
        if (!opened) {
            opened = true;
            sound(mouth(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.45f, 0.7f);
            sound(mouth(), SoundEvents.MOSS_BREAK, 0.55f, 0.7f);
        }
        // motes pulled off the target's body toward the mouth
        if (age % 3 == 0) sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.3f, 0.85f + rnd.nextFloat() * 0.3f);
        Vec3 home = mouth();
        for (int i = 0; i < 3; i++) {
            Vec3 on = onTargetBody();
            Vec3 back = home.subtract(on);
            Vec3 lean = back.lengthSqr() > 1.0e-6 ? back.normalize().scale(0.06) : Vec3.ZERO;
            mote(on, lean.add(0, 0.02, 0).add(jitter(0.02)), 15 + rnd.nextInt(9),
                    0.05f * scale, SAP, SAP_PALE, -0.002f, 0.96f);
        }
    }

    private void wringAct() {
        // Snaps every level to full, so the effect reads correctly even if the close phase was too
        // short to open the funnel fully.
        wrung = true;
        open = 1f;
        spin = 1f;
        grip = 1f;
        bleach = 1f;
        strikeTarget(1f, React.CRUMPLE);
        traumaNear(0.48f, 28);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.55f);
        sound(targetCenter, SoundEvents.CAVE_VINES_BREAK, 0.8f, 0.6f);
        sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.7f);
        // a burst of gold off the target's body, leaning toward the mouth
        for (int i = 0; i < 24; i++) {
            Vec3 on = onTargetBody();
            Vec3 back = mouth().subtract(on);
            Vec3 lean = back.lengthSqr() > 1.0e-6 ? back.normalize().scale(0.11) : Vec3.ZERO;
            mote(on, lean.add(0, 0.05, 0).add(jitter(0.035)), 14 + rnd.nextInt(10),
                    0.065f * scale, rnd.nextBoolean() ? GOLD : SAP_PALE, GOLD_PALE, 0.008f, 0.95f);
        }
        // The floor ring is placed only here, and drawFeed draws nothing until it exists.
        placeFloorRing();
    }

    private void pourAct() {
        braceSelf(1f);
        pressTarget(0.45f);
        spin = Math.min(1f, spin + 0.10f);
        grip = Math.min(1f, grip + 0.08f);

        // Up to five beads per tick, but never more than MAX_BEADS alive at once. The cap counts
        // live beads, so arrivals free room for new ones.
        for (int i = 0; i < BEADS_PER_TICK && beads.size() < MAX_BEADS; i++) {
            Bead b = new Bead();
            b.strand = rnd.nextInt(STRANDS);
            b.born = age;
            b.speed = 0.85f + rnd.nextFloat() * 0.4f;
            beads.add(b);
        }
        if (age % 2 == 0) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 1.3f + rnd.nextFloat() * 0.5f);
        }
        if (age % 5 == 0) {
            // feeding sound, pitched up as the feed builds
            sound(mouth(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.38f, 0.75f + feed * 0.5f);
        }

        // spent motes around the funnel wall
        if (age % 3 == 0) {
            // Spent motes sit just outside the funnel wall (105% of its radius), between 30% and
            // 80% of its length.
            double k = 0.3 + rnd.nextDouble() * 0.5;
            Vec3 at = mouth().add(axis().scale(surfaceDist * k))
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(coneR(k) * 1.05));
            mote(at, jitter(0.025), 28 + rnd.nextInt(14), 0.05f * scale, SPENT, SAP_DEEP, 0.011f, 0.96f);
        }
    }

    private void letGoAct() {
        // Each level decays per tick and is clamped at zero. Open takes 12 ticks to close from 1,
        // and grip takes 10.
        open = Math.max(0f, open - 0.085f);
        spin = Math.max(0f, spin - 0.07f);
        grip = Math.max(0f, grip - 0.11f);
        bleach = Math.max(0f, bleach - 0.06f);
        if (!released) {
            released = true;
            sound(targetCenter, SoundEvents.VINE_BREAK, 0.6f, 0.8f);
            sound(mouth(), SoundEvents.CROP_BREAK, 0.45f, 1.0f);
        }
    }

    private void advanceBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            // A bead born this tick evaluates to 1 here, so it lives at least one tick. It is
            // removed once its position reaches 0 at the mouth.
            if (beadAt(b, age) <= 0) {
                feed = Math.min(1f, feed + BEAD_WORTH);
                arrived++;
                it.remove();
            }
        }
        // Arrivals on odd ticks carry over to the next even tick, so one burst can cover several
        // ticks. The volume grows by 0.05 per bead and is capped at 0.55 once nine or more have
        // arrived.
        if (arrived > 0 && age % 2 == 0) {
            Vec3 at = mouth();
            sound(at, SoundEvents.ITEM_PICKUP, Math.min(0.55f, 0.14f + arrived * 0.05f), 1.0f + feed * 0.7f);
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(throatR())), new Vec3(0, 0.07, 0).add(jitter(0.025)),
                        12 + rnd.nextInt(7), 0.05f * scale, GOLD_PALE, SAP, -0.003f, 0.95f);
            }
            // a pulse on the caster's body as the beads arrive
            mote(onCasterBody(), new Vec3(0, 0.04, 0).add(jitter(0.02)), 16,
                    0.05f * scale, SAP, SAP_PALE, -0.002f, 0.96f);
            arrived = 0;
        }
    }

    private double beadAt(Bead b, float t) {
        // Linear in time: for a bead with speed 1 born at tick 22, the value is 0.5 at tick 28 and
        // 0 at tick 34. Render calls pass the frame time t, so motion between ticks is smooth.
        return 1.0 - (t - b.born) * b.speed / BEAD_TICKS;
    }

    private void placeFloorRing() {
        Vec3 centre = casterGround();
        // Each sample sits at the middle angle of its arc, and drawFeed draws arc i over the same
        // slice, so every arc uses the terrain height under its own midpoint. Ground lookups fall
        // back to the caster's ground height.
        floorR = reach() * 0.62;
        floorRing = new Vec3[FLOOR_ARCS];
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = 2 * Math.PI * (i + 0.5) / FLOOR_ARCS;
            floorRing[i] = floorAt(centre.x + Math.cos(a) * floorR, centre.z + Math.sin(a) * floorR, centre.y);
        }
    }

    // ---- the funnel ----

    /** Radius of the funnel at station {@code k}: the throat radius at 0, widening to the mouth radius at 1. */
    private double coneR(double k) {
        // k is clamped, so callers may pass any station. The smoothstep keeps the funnel narrow
        // near the throat and flares it toward the wide end.
        return throatR() + (mouthR() - throatR()) * smooth(Math.max(0, Math.min(1, k)));
    }

    private Vec3 strandPoint(int strand, double k, float t) {
        Vec3 from = mouth();
        Vec3 a = axis();
        // Builds two unit vectors perpendicular to the axis to circle around it. When the axis is
        // vertical, the cross with UP vanishes, so the x axis stands in.
        Vec3 u = a.cross(UP);
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = a.cross(u).normalize();
        // The angle combines three parts: a rotation over time that only turns while spin is up, a
        // 120° offset between the three strands, and 1.35 turns of twist along the length.
        double ang = t * 0.16 * spin + strand * (2 * Math.PI / STRANDS) + k * STRAND_TURNS * Math.PI * 2;
        // At 82% of the wall radius, strands and beads stay inside the funnel.
        double r = coneR(k) * 0.82;
        return from.add(a.scale(surfaceDist * k))
                .add(u.scale(Math.cos(ang) * r))
                .add(v.scale(Math.sin(ang) * r));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Nothing is drawn once the overall fade is near zero.
        if (fade <= 0.03f) return;
        drawThroat(buffer, cam, left, up, t);
        drawCone(buffer, cam, t);
        drawStrands(buffer, cam, left, up, t);
        drawBeads(buffer, cam, t);
        drawGrip(buffer, cam);
        drawFeed(buffer, cam, left, up, t);
    }

    private void drawThroat(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (open <= 0.02f) return;
        Vec3 at = mouth();
        Vec3 a = axis();
        float r = (float) throatR();
        // a disc just ahead of the mouth facing along the axis, with a rim ring
        FxGeometry.disc(buffer, cam, at.add(a.scale(r * 0.3)), a, r * 1.25f, 14,
                SAP_PALE, SAP_DEEP, 0.55f * open * fade, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, a, r * 1.5f, r * 0.30f,
                SAP, 0.45f * open * fade, 18);
        // haze around the throat
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y, at.z, r * 1.7f,
                SAP, SAP_DEEP, 0.34f * open * fade, 12);
        // gold sparkle, growing with the feed
        FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y, at.z,
                r * 1.1f, r * 0.26f, 4, GOLD_PALE, SAP_PALE, 0.26f * feed * fade, t * 0.20f);
    }

    private void drawCone(VertexConsumer buffer, Vec3 cam, float t) {
        if (open <= 0.02f) return;
        Vec3 a = axis();
        Vec3 from = mouth();
        Vec3 to = far();
        // the funnel wall, from the throat out toward the target
        FxGeometry.cylinder(buffer, cam, from, to, (float) throatR(), (float) (coneR(open) * 0.98),
                CONE_SIDES, SAP, SAP_PALE, 0.16f * open * fade, 0.05f * open * fade);
        // hoops sliding along it, brighter toward the target
        for (int i = 0; i < HOOPS; i++) {
            // Hoops drift toward the mouth as t grows. Java's % keeps the sign, so negative
            // stations are wrapped back into 0..1. With spin 1, a hoop crosses the funnel every 50
            // time units.
            double k = ((i / (double) HOOPS) - spin * 0.02 * t) % 1.0;
            if (k < 0) k += 1.0;
            // Hoops past the open length would float beyond the far end, so they are skipped.
            if (k > open) continue;
            Vec3 at = from.add(a.scale(surfaceDist * k));
            float r = (float) coneR(k);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, a, r, r * 0.17f, SAP_PALE,
                    0.34f * open * (0.35f + 0.65f * (float) k) * fade, 20);
        }
    }

    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (open <= 0.05f) return;
        float w = (float) (throatR() * 0.30);
        for (int s = 0; s < STRANDS; s++) {
            // each strand: a wide cord with a thin pale core on top
            for (int i = 0; i < STRAND_SEGS; i++) {
                // Segment stations span only 0..open, so the strands lengthen as the funnel opens
                // and shorten as it closes.
                double k0 = open * (i / (double) STRAND_SEGS);
                double k1 = open * ((i + 1) / (double) STRAND_SEGS);
                Vec3 p0 = strandPoint(s, k0, t);
                Vec3 p1 = strandPoint(s, k1, t);
                float pull = 0.30f + 0.45f * spin;
                FxGeometry.segment(buffer, cam, left, up, p0, p1, w * (0.6f + 0.6f * (float) k0),
                        SAP, pull * open * fade);
                FxGeometry.segment(buffer, cam, left, up, p0, p1, w * 0.4f,
                        SAP_PALE, (pull + 0.15f) * open * fade);
            }
        }
    }

    private void drawBeads(VertexConsumer buffer, Vec3 cam, float t) {
        if (beads.isEmpty()) return;
        float w = (float) (throatR() * 0.34);
        for (Bead b : beads) {
            double k = beadAt(b, t);
            // Beads start at station 1, so they appear only while the funnel is fully open, and
            // they vanish beyond the far end as it closes.
            if (k <= 0 || k > open) continue;
            Vec3 at = strandPoint(b.strand, k, t);
            // a hot streak pointing up the strand, toward the caster
            Vec3 ahead = strandPoint(b.strand, Math.max(0, k - 0.07), t);
            Vec3 run = ahead.subtract(at);
            // The tail points 0.07 of the strand toward the mouth. If the two samples coincide, a
            // short upward tail keeps normalize from seeing a zero vector.
            Vec3 tail = run.lengthSqr() < 1.0e-8 ? UP.scale(w) : run.normalize().scale(w * 3.0);
            FxGeometry.shard(buffer, cam, at.subtract(tail.scale(0.5)), at.add(tail),
                    w, GOLD, GOLD_PALE, 0.92f * fade);
        }
    }

    private void drawGrip(VertexConsumer buffer, Vec3 cam) {
        if (grip <= 0.04f) return;
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        Vec3 a = axis();
        // a band around the target that tightens as the grip grows, with a gold ring
        float r = (float) (mouthR() * (1.25 - 0.35 * grip));
        FxGeometry.sphereBand(buffer, cam, centre, a, r, -1.15f, 1.15f, 3, 12,
                SAP_DEEP, SAP, 0.12f * grip * fade, 0.26f * grip * fade);
        FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, a,
                r * 1.06f, (float) mouthR() * 0.20f, GOLD, 0.40f * grip * fade, 24);
    }

    private void drawFeed(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Hidden until the wring has placed the ring, and while the effect is dying.
        if (feed <= 0.03f || floorRing == null || dying) return;
        Vec3 centre = casterGround();
        // a ring on the ground around the caster, following the terrain per arc
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = 2 * Math.PI * i / FLOOR_ARCS;
            // Every arc is centred on the caster, but each one takes its height from its own
            // terrain sample, lifted slightly so it stays above the ground.
            FxGeometry.ringArc(buffer, cam, centre.x, floorRing[i].y + BED_LIFT, centre.z,
                    (float) floorR, (float) (floorR * 0.32),
                    a0, a0 + 2 * Math.PI / FLOOR_ARCS, SAP, 0.46f * feed * fade, 2);
        }
        // rings rising from it, shrinking and fading as they climb
        double rise = reach() * 1.0;
        for (int i = 0; i < HOOPS; i++) {
            // Each rising ring repeats every 25 time units. Over one climb its radius falls from
            // 0.75 to about 0.41 of the floor radius, and its alpha falls to zero.
            float k = ((t * 0.04f) + i / (float) HOOPS) % 1.0f;
            FxGeometry.ringDir(buffer, cam, centre.x, centre.y + rise * k, centre.z, UP,
                    (float) (floorR * 0.75 * (1 - k * 0.45)), (float) (floorR * 0.17),
                    SAP_PALE, 0.38f * feed * (1f - k) * fade, 18);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The dim band follows bleach, so it appears during closing and fades out as the effect
        // lets go.
        if (bleach <= 0.05f || fade <= 0.03f) return;
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        float r = (float) (mouthR() * 0.98);
        // a dim band over the target while it is bleached
        FxGeometry.sphereBand(fog, cam, centre, UP, r, -1.10f, 1.10f, 2, 10,
                SPENT, SPENT, 0.24f * bleach * fade, 0.11f * bleach * fade);
    }
}
