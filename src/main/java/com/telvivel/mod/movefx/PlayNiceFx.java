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
 * <h2>Play Nice — a pale marble that blooms gold.</h2>
 *
 * <p>Five acts, in sequence:
 * <ol>
 *   <li><b>Offer</b> — the orb swells in front of the caster's cupped hands.</li>
 *   <li><b>Set down, roll across</b> — a short hop to the floor, then a roll
 *       along the measured ground to just short of the target. The distance
 *       rolled divided by the orb's radius turns its gold spokes.</li>
 *   <li><b>Open</b> — the orb stops, a light woozy strike lands on the
 *       target and a fan of motes bursts out.</li>
 *   <li><b>Bloom</b> — a gold ring widens on the target's floor, two spirals
 *       climb its body and a disc rises over its head.</li>
 *   <li><b>Ease out</b> — the spirals and the crown sink away.</li>
 * </ol>
 */
final class PlayNiceFx extends AbstractMoveFx {

    // ---- Palette: pale marble blooming gold --------------------------------
    private static final int PLAIN_WHITE  = 0xFFFFFFFF; // plain white
    private static final int WARM_WHITE   = 0xFFFFF4E2; // warm white
    private static final int PALE_TRAIL   = 0xFFFFE9A8; // pale cream
    private static final int GOLD         = 0xFFFFC53A; // gold
    private static final int NOMINAL      = 44;

    // ---- Act boundaries (nominal ticks, scaled to the real duration) -------
    private static final int OFFER_N     = 12;  // end of the offer
    private static final int LAND_N      = 24;  // the orb touches down
    private static final int BLOOM_N     = 34;  // end of the bloom

    // ---- The roll ----------------------------------------------------------
    private static final float DROP_F    = 0.25F; // share of the roll act spent setting the orb down
    private static final double ORB_R    = 0.14;  // × reach — the orb's radius
    private static final int ORB_RINGS   = 3;
    private static final int ORB_SIDES   = 10;
    private static final int SPOKES      = 3;
    private static final int MAX_TRACK   = 40;    // ground-trail points kept

    // ---- The climb ---------------------------------------------------------
    private static final float SPIRAL_TURNS = 2.5F;
    private static final int SPIRAL_SEGS = 28;
    private static final int RING_SIDES  = 24;

    // ---- Geometry ------------------------------------------------------------
    private static final double BED_LIFT = 0.04;  // lift off the ground
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- Act ticks, scaled once in the constructor --------------------------
    private final int offerEnd;   // end of the offer
    private final int landTick;   // the roll ends
    private final int bloomEnd;   // the bloom ends, the ease-out begins

    // ---- Per-tick state ------------------------------------------------------
    private final List<Vec3> track = new ArrayList<>(); // ground-trail points
    private Vec3 orbPos, orbPrev;                       // orb position this tick and last tick
    private Vec3 setFrom;                               // where the set-down hop starts
    private double rolled;                              // distance rolled along the floor
    private double reachNow;                            // largest dimension of the user's posed box, refreshed each tick

    // ---- Measured this tick ---------------------------------------------------
    private double bodyHalf, bodyTall, baseY, topY;
    private Vec3 targetFloor;                           // the ground under the target

    // ---- Animation values (drawn in renderCore) ---------------------------------
    private float grow;                                 // orb swell during the offer
    private float bloom;                                // bloom progress: ring, spiral, crown
    private float sunk;                                 // ease-out progress
    private boolean landed;                             // the bloom has started

    PlayNiceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Act boundaries scaled to this effect's own duration.
        this.offerEnd = Math.max(4, beat(OFFER_N));
        this.landTick = Math.max(offerEnd + 6, beat(LAND_N));
        this.bloomEnd = Math.min(duration - 4, Math.max(landTick + 5, beat(BLOOM_N)));
    }

    /** Scales a nominal-44-tick beat to this effect's actual duration. */
    private int beat(int nominal) {
        // Rounds the nominal beat in proportion to the real duration, never below 1. With a
        // duration of 22, beat(12) is 12 * 22 / 44 = 6, and beat(24) is 12.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }

    private static float ease(float k) { k = clamp01(k); return k * k * (3 - 2 * k); }

    /** Largest dimension of the user's box; falls back to a standing box around the source. */
    private double reach() {
        // This is zero until measure has seen a posed user box. Until then the fallback stand box
        // gives about 1.6 of height, so orbR is about 0.22.
        if (reachNow > 0) return reachNow;
        AABB box = casterStand();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private AABB casterStand() {
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /**
     * The orb's radius, scaled to the caster's reach. The same number drives
     * the roll positions and the drawn sphere.
     */
    private double orbR() { return reach() * ORB_R; }

    private void measure() {
        // The user's posed box, when available.
        AABB user = posedUserBox();
        if (user != null) reachNow = Math.max(user.getYsize(),
                Math.max(user.getXsize(), user.getZsize()));
        // The target's posed box when available, else its plain box.
        AABB drawn = posedTargetBox();
        AABB box = drawn != null ? drawn : targetBox;
        bodyHalf = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        bodyTall = box.getYsize();
        // The ground under the target's center.
        this.targetFloor = groundAt(targetCenter.x, targetCenter.z);
        // The spiral starts at the higher of the floor and the box bottom.
        this.baseY = Math.max(targetFloor.y, box.minY);
        this.topY = box.maxY;
    }

    /** The horizontal direction toward the target. */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // If the target is straight above or below the caster, there is no horizontal direction.
        // In that case it falls back to +X so that normalize never divides by zero.
        return flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** The cupped hands: the orb anchor, pushed a little toward the target. */
    private Vec3 cupPoint() {
        return orbAnchor(source).add(flatDir().scale(orbR() * 1.2));
    }

    /** Where the roll starts — just ahead of the caster's feet, resting on the floor. */
    private Vec3 rollFrom() {
        Vec3 f = casterGround();
        Vec3 at = f.add(flatDir().scale(reach() * 0.45));
        return new Vec3(at.x, surfaceUnder(at.x, at.z, f.y) + orbR() + BED_LIFT, at.z);
    }

    /** Where the roll ends — just short of the target's body, resting on the floor. */
    private Vec3 rollTo() {
        // Stops the orb short of the target by its half-width plus 1.3 orb radii, so the ball
        // never sinks into the body.
        Vec3 at = targetFloor.subtract(flatDir().scale(bodyHalf + orbR() * 1.3));
        return new Vec3(at.x, surfaceUnder(at.x, at.z, targetFloor.y) + orbR() + BED_LIFT, at.z);
    }

    /** The orb's position this tick: in the hands, then hopping down, then rolling along the floor. */
    private Vec3 orbThisTick() {
        if (age <= offerEnd) return cupPoint();
        // Progress through the set-down and roll act, from 0 to 1. Its first 25% (DROP_F) is the
        // hop.
        float k = clamp01((float) (age - offerEnd) / Math.max(1, landTick - offerEnd));
        if (k < DROP_F) {
            // The set-down: a short hop from the cupped hands to the floor.
            float d = ease(k / DROP_F);
            Vec3 from = setFrom != null ? setFrom : cupPoint();
            Vec3 to = rollFrom();
            // The sine arc adds a hop of 10% of the reach, peaking halfway through the set-down
            // and back to zero at both ends.
            return from.lerp(to, d).add(0, Math.sin(d * Math.PI) * reach() * 0.10, 0);
        }
        // The roll, snapped to the measured ground.
        float r = (k - DROP_F) / (1f - DROP_F);
        Vec3 flat = rollFrom().lerp(rollTo(), r);
        // The probe starts at the bed height of the straight line between the two ends.
        // surfaceUnder then snaps the orb onto steps or dips along the path, keeping its bottom
        // BED_LIFT above the ground.
        double probe = flat.y - orbR() - BED_LIFT;
        return new Vec3(flat.x, surfaceUnder(flat.x, flat.z, probe) + orbR() + BED_LIFT, flat.z);
    }

    @Override
    protected void onTick() {
        measure();
        // On the first tick there is no previous position, so orbPrev is computed fresh. This
        // makes the first step zero length, so nothing is rolled and the render lerp does not
        // jump.
        orbPrev = orbPos != null ? orbPos : orbThisTick();
        // After landTick the orb is frozen where the roll ended. bloomStart reuses that position
        // as the burst point.
        if (age <= landTick) {
            orbPos = orbThisTick();
            // Distance rolled ÷ the orb's radius turns the spokes in drawOrb.
            float k = clamp01((float) (age - offerEnd) / Math.max(1, landTick - offerEnd));
            // Only the floor roll counts toward the spin, not the set-down hop. Tiny moves are
            // ignored so jitter in the ground probe does not creep the spokes.
            if (k >= DROP_F && orbPos.distanceToSqr(orbPrev) > 1.0E-6) rolled += orbPos.distanceTo(orbPrev);
        }

        if (age <= offerEnd) offerAct();
        // This runs exactly once, on the first roll tick. It fixes setFrom, so the hop starts from
        // where the hands were at that moment and not from a moving cup point.
        if (age == offerEnd + 1) setDown();
        if (age > offerEnd && age <= landTick) rollAct();
        // The landed flag makes the strike, shake and burst happen once, even though every later
        // tick passes the age test.
        if (age > landTick && !landed) bloomStart();
        if (age > landTick && age <= bloomEnd) bloomAct();
        if (age > bloomEnd) easeAct();
    }

    /** Act 1 — the offer: the orb swells in the hands. */
    private void offerAct() {
        float k = (float) age / offerEnd;
        grow = ease(k);
        cupSelf(0.35f + 0.45f * k);
        if (age == 1) sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.35f, 1.3f);
        if (age % 4 == 0)
            sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.18f, 1.3f + k * 0.5f);

        // Motes drawn in toward the hands.
        Vec3 c = cupPoint();
        for (int i = 0; i < 2; i++) {
            Vec3 at = c.add(jitter(reach() * 0.35));
            Vec3 pull = c.subtract(at);
            // If a jittered mote lands on the cup point itself, it has no direction to pull
            // toward, so it is skipped rather than normalizing a zero vector.
            if (pull.lengthSqr() < 1.0E-6) continue;
            mote(at, pull.normalize().scale(0.03).add(jitter(0.006)),
                    10 + rnd.nextInt(5), 0.040f * scale, PALE_TRAIL, WARM_WHITE, 0.0f, 0.95f);
        }
    }

    /** The handoff: the orb leaves the hands with a small puff of motes. */
    private void setDown() {
        setFrom = cupPoint();
        grow = 1f;
        sound(setFrom, SoundEvents.ALLAY_ITEM_GIVEN, 0.45f, 1.15f);
        for (int i = 0; i < 8; i++) {
            mote(setFrom.add(jitter(orbR())),
                    jitter(0.03).add(0, 0.02, 0), 10 + rnd.nextInt(5),
                    0.045f * scale, PLAIN_WHITE, PALE_TRAIL, 0.0f, 0.94f);
        }
    }

    /** Act 2 — the roll: a ground trail, notes and motes shed behind the orb. */
    private void rollAct() {
        float k = clamp01((float) (age - offerEnd) / Math.max(1, landTick - offerEnd));
        if (k >= DROP_F) {
            // Ground trail under the rolling orb, capped at MAX_TRACK points.
            track.add(new Vec3(orbPos.x, orbPos.y - orbR() + BED_LIFT, orbPos.z));
            while (track.size() > MAX_TRACK) track.remove(0);

            if (age % 4 == 0)
                sound(orbPos, SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f, 1.1f + k * 0.6f);
            if (age % 2 == 0)
                mote(orbPos.add(jitter(orbR() * 0.6)),
                        flatDir().scale(-0.02).add(0, 0.015, 0).add(jitter(0.006)),
                        12 + rnd.nextInt(6), 0.040f * scale, WARM_WHITE, PALE_TRAIL, 0.0f, 0.95f);
        }
    }

    /** Act 3, edge — the orb stops and opens up. */
    private void bloomStart() {
        landed = true;
        Vec3 at = orbPos;
        strikeTarget(0.30f, React.WOOZY);
        traumaNear(0.04f, 12.0);
        sound(at, SoundEvents.ALLAY_ITEM_TAKEN, 0.50f, 1.10f);
        sound(at, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.40f, 1.40f);

        // A fan of white and gold motes bursting upward.
        for (int i = 0; i < 14; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            // The upward part of 0.8 to 1.4 against a horizontal unit part tilts each mote about
            // 39° to 54° above the horizon before normalizing.
            Vec3 out = new Vec3(Math.cos(angle), 0.8 + rnd.nextDouble() * 0.6, Math.sin(angle)).normalize();
            mote(at, out.scale(0.05 + rnd.nextDouble() * 0.06),
                    14 + rnd.nextInt(8), 0.05f * scale, rnd.nextBoolean() ? PLAIN_WHITE : GOLD, WARM_WHITE, 0.0f, 0.95f);
        }
    }

    /** Act 4 — the bloom: bloom rises 0→1 and the ring, spiral and crown key off it. */
    private void bloomAct() {
        bloom = ease((float) (age - landTick) / Math.max(1, bloomEnd - landTick));
        if ((age - landTick) % 5 == 0)
            sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.24f, 1.4f + bloom * 0.5f);
        // Motes rising off the target's body.
        for (int i = 0; i < 3; i++) {
            mote(onTargetBody(), new Vec3(0, 0.025 + rnd.nextDouble() * 0.015, 0).add(jitter(0.008)),
                    12 + rnd.nextInt(6), 0.042f * scale, PALE_TRAIL, WARM_WHITE, 0.0f, 0.96f);
        }
    }

    /** Act 5 — the ease-out: sunk rises 0→1 and the climb sinks away. */
    private void easeAct() {
        bloom = 1f;
        // Runs from 0 at bloomEnd to 1 at the end of the duration. The max guard covers bloomEnd
        // landing on the last tick.
        sunk = ease((float) (age - bloomEnd) / Math.max(1, duration - bloomEnd));
        if ((age - bloomEnd) % 6 == 0)
            sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.22f, Math.max(0.6f, 1.5f - sunk * 0.7f));
        // Motes drifting down the target's body.
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.02 - rnd.nextDouble() * 0.01, 0).add(jitter(0.006)),
                    12 + rnd.nextInt(6), 0.040f * scale, WARM_WHITE, PALE_TRAIL, 0.0f, 0.96f);
        }
    }

    // ---- Rendering ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawTrack(buffer, cam, camLeft, camUp);
        drawOrb(buffer, cam, camLeft, camUp, t);
        drawRing(buffer, cam);
        drawClimb(buffer, cam, t);
    }

    /** The roll trail: the ground points, stroked as a ribbon. */
    private void drawTrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (track.size() < 2) return;
        Vec3[] pts = track.toArray(new Vec3[0]);
        float w = (float) (orbR() * 0.9);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.5f, w,
                PALE_TRAIL, WARM_WHITE, 0.10f * fade, 0.38f * fade);
    }

    /**
     * The orb, until the bloom starts: a sphere at the same radius the roll
     * uses, a star core, and once it rolls, gold spokes that turn with the
     * distance rolled.
     */
    private void drawOrb(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The orb is hidden once the bloom starts. The t bound also covers a partial tick just
        // past landTick, before bloomStart has run.
        if (orbPos == null || landed || t > landTick + 1) return;
        // The fraction of the current tick used to interpolate between last and this tick's
        // position. It is clamped so a stale t never extrapolates.
        float pt = clamp01(t - age);
        Vec3 at = orbPrev.lerp(orbPos, pt);
        // The orb swells from 35% to full radius during the offer. grow is pinned to 1 from the
        // set-down on.
        float r = (float) (orbR() * (0.35 + 0.65 * grow));
        float alpha = (0.35f + 0.55f * grow) * fade;

        // The ball, pole to pole around +Y.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -((float) Math.PI / 2f),
                (float) (Math.PI / 2f), ORB_RINGS, ORB_SIDES,
                PALE_TRAIL, PLAIN_WHITE, 0.45f * alpha, 0.75f * alpha);

        // The star core.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 1.6f, r * 0.5f, 4, WARM_WHITE, PLAIN_WHITE, 0.22f * alpha, t * 0.15f);

        // Once it rolls: gold spokes turning with the distance rolled.
        if (t > offerEnd) {
            Vec3 f = flatDir();
            // Distance over radius is the angle in radians a rolling ball turns through. Rolling 2
            // with a radius of 0.2 turns it 10 radians.
            double turn = rolled / Math.max(0.001, orbR());
            for (int i = 0; i < SPOKES; i++) {
                double ang = turn + i * (Math.PI * 2.0 / SPOKES);
                // The spokes lie in the vertical plane along the roll direction, so they turn the
                // way a wheel rolling toward the target would.
                Vec3 rim = at.add(f.scale(Math.cos(ang) * r))
                        .add(0, Math.sin(ang) * r, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, at, rim,
                        r * 0.22f, GOLD, 0.80f * alpha);
            }
            // ...and a gold ring facing along the roll axis.
            Vec3 lat = new Vec3(-f.z, 0, f.x);  // 90° around up from the roll direction
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, lat, r * 1.05f, r * 0.14f, GOLD, 0.50f * alpha, 16);
        }

    }

    /** A gold ring on the target's floor, widening as it blooms, over a faint disc. */
    private void drawRing(VertexConsumer buffer, Vec3 cam) {
        if (!landed || targetFloor == null) return;

        float open = ease(bloom);
        float r = (float) (bodyHalf * (0.4 + 0.9 * open));
        // The alpha rises as sunk grows, so the ring brightens during the ease-out while the climb
        // sinks away.
        float alpha = (0.35f + 0.30f * sunk) * fade;
        FxGeometry.ringDir(buffer, cam, targetCenter.x, targetFloor.y + BED_LIFT, targetCenter.z,
                UP, r, (float) (bodyHalf * 0.16), GOLD, alpha, RING_SIDES);
        FxGeometry.disc(buffer, cam, new Vec3(targetCenter.x, targetFloor.y + BED_LIFT * 0.5, targetCenter.z),
                UP, r * 0.9f, RING_SIDES, WARM_WHITE, PALE_TRAIL, 0.10f * alpha, 0.02f * alpha);
    }

    /**
     * The climb: two spirals around the target's body, from its base up to
     * its top, shrinking as the ease-out runs, plus a disc over its head.
     */
    private void drawClimb(VertexConsumer buffer, Vec3 cam, float t) {
        if (!landed || bloom <= 0.02f) return;
        float sink = 1f - sunk;

        // The spiral height shrinks with the ease-out and stops drawing below 0.02, so no
        // degenerate strip is emitted.
        float height = (float) ((topY - baseY) * sink);
        if (height <= 0.02f) return;
        float alpha = 0.45f * fade;
        float baseR = (float) (bodyHalf * 1.15 + bodyTall * 0.06);
        float w = (float) (bodyTall * 0.06);
        for (int s = 0; s < 2; s++) {
            // The second spiral is offset by half a turn (π), so the two strands wind opposite
            // each other.
            FxGeometry.spiralDir(buffer, cam, targetCenter.x, baseY, targetCenter.z, UP,
                    baseR, height, SPIRAL_TURNS, (float) (t * 0.08 + s * Math.PI), w,
                    s == 0 ? PALE_TRAIL : WARM_WHITE, alpha, SPIRAL_SEGS, bloom);
        }

        // The crown over the target's head.
        float crown = bloom * sink;
        if (crown > 0.03f) {
            Vec3 c = new Vec3(targetCenter.x, topY + bodyTall * 0.08, targetCenter.z);
            FxGeometry.disc(buffer, cam, c, UP, (float) (bodyHalf * 0.50 * crown),
                    14, PLAIN_WHITE, GOLD, 0.35f * crown * fade, 0.0f);
        }
    }
}
