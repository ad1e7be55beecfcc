/*
 * Plays a timed throat-strike effect in three phases, driven by age against tick marks computed
 * once from the duration: a cock-and-smash of a rock hand, four shrinking grey rings at the mouth,
 * then a tightening collar at the neck. onTick advances the state (cocked and struck points,
 * flash, collar, ring count, grit track and splinters) and fires sounds, particles and the hit at
 * exact ages. The two render passes read that state plus the float time t to place the hand,
 * rings, collar and splinters. onTick must run once at each consecutive age, because most events
 * test age with equality.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Throat Chop: a rock hand cocks back and drives into the target's throat, four grey rings close in on the mouth, then an iron collar shuts around the neck and squeezes. */
final class ThroatChopFx extends AbstractMoveFx {
    /**
     * Colours are packed ARGB ints, passed as gradient ends to the geometry and particle helpers.
     */
    private static final int BLACK = 0xFF0B0A0C, CHAR = 0xFF1E1A20, DULL_RED = 0xFF8E1F22, HOT_RED = 0xFFD8543F;
    private static final int VOICE = 0xFF8A8A90, VOICE_DIM = 0xFF3C3C44, GRIT = 0xFF4A443C;

    // Timeline as fractions of duration so it scales to any length.
    private static final float COCK_F = 0.26086956f, DRIVE_F = 0.36956522f, LAND_F = 0.4347826f,
            VOICE_F = 0.47826087f, BAND_F = 0.73913044f;

    /**
     * Beat ticks from beat(). With a 46-tick duration they come out as 12, 17, 20, 22 and 34.
     */
    private final int cockTick, driveTick, landTick, voiceTick, bandTick;

    private final Entity user;
    /**
     * Newest-first ground track for the drag ribbon, capped at ten points in onTick.
     */
    private final Deque<Vec3> grit = new ArrayDeque<>();
    /**
     * Reused array for converting the grit track when it holds exactly TRACK_POINTS points, so a
     * full track needs no new array each frame.
     */
    private final Vec3[] gritBuf = new Vec3[10];
    /** Rock fragments flung sideways from the struck throat. */
    private final List<Splinter> splinters = new ArrayList<>();
    /**
     * cocked is set at cockTick and struck at driveTick and landTick. handAt falls back to
     * computed points while they are still null.
     */
    private Vec3 cocked, struck;
    private boolean landed;
    private float flash;
    private float collar; // 0..1 band closing
    private final int ringGap;
    private final float ringLife;
    private int ringsSpent;

    ThroatChopFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.cockTick = beat(COCK_F);
        this.driveTick = beat(DRIVE_F);
        this.landTick = beat(LAND_F);
        this.voiceTick = beat(VOICE_F);
        this.bandTick = beat(BAND_F);
        // Spreads four rings across the voice-to-band window. With 46 ticks, round((34 - 22) /
        // 4.5) = 3, so rings are born at 22, 25, 28 and 31. ringLife = max(3, 5.1) = 5.1 ticks.
        this.ringGap = Math.max(2, Math.round((bandTick - voiceTick) / 4.5f));
        this.ringLife = Math.max(3f, ringGap * 1.7f);
    }

    /**
     * Rounds a timeline fraction to a tick and never returns below 1. A very short duration can
     * therefore put several beats on the same tick.
     */
    private int beat(float f) { return Math.max(1, Math.round(duration * f)); }

    /** A rock fragment flung from the impact. */
    private static final class Splinter {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    private AABB body() {
        // Falls back to a one-block-wide box reaching one block below and half a block above
        // source when there is no live user.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }
    /**
     * Hand size scales with the body box but never drops under 0.42.
     */
    private double handSpan() { return Math.max(0.42, body().getSize() * 0.42); }

    /** The throat: 78% up the target, at the impact point. */
    private Vec3 throat() {
        // The throat height comes from the target box, while x and z come from the impact point.
        double y = targetBox.minY + targetBox.getYsize() * THROAT_HEIGHT;
        y = Math.min(y, targetBox.maxY - targetBox.getYsize() * 0.08);
        return new Vec3(impactPoint.x, y, impactPoint.z);
    }
    private static final double THROAT_HEIGHT = 0.78;
    private Vec3 neck() { return new Vec3(targetCenter.x, throat().y + 0.02, targetCenter.z); }
    private Vec3 voiceAt() {
        // The mouth sits just above the throat.
        double y = Math.min(targetBox.maxY - targetBox.getYsize() * 0.06,
                targetBox.minY + targetBox.getYsize() * 0.9);
        return new Vec3(impactPoint.x, y, impactPoint.z);
    }

    // ---- hand motion: low rest -> CRANK UP to the cocked point -> SMASH into the throat -> step back ----

    private Vec3 handAt(float t) {
        AABB box = body();
        Vec3 around = box.getCenter();
        // Before the cock the hand rests low and in front: 0.55 of the box size forward and 30% of
        // the box height down from the centre.
        if (t <= cockTick) {
            // Held low in front until the cock.
            return around.add(dir.scale(box.getSize() * 0.55)).subtract(0, box.getYsize() * 0.3, 0);
        }
        // CRANK UP: from the low rest to the cocked point.
        Vec3 from = cocked != null ? cocked : around.add(dir.scale(box.getSize() * 0.4));
        if (t <= driveTick) {
            // f runs 0..1 over the cock-to-drive ticks, clamped. The divisor is at least 1, so
            // equal beats cannot divide by zero.
            float f = Math.min(1f, (t - cockTick) / (float) Math.max(1, driveTick - cockTick));
            // Rises from the low rest position.
            Vec3 mid = around.add(dir.scale(box.getSize() * 0.55)).subtract(0, box.getYsize() * 0.3, 0);
            return mid.add(from.subtract(mid).scale(f));
        }
        // SMASH: fast lunge from the cock to the throat.
        Vec3 aim = struck != null ? struck : throat();
        // The lunge aims at the struck point frozen in onTick so the hand does not chase a moving
        // target mid-blow.
        if (t <= landTick) {
            float f = Math.min(1f, (t - driveTick) / (float) Math.max(1, landTick - driveTick));
            return from.add(aim.subtract(from).scale(f));
        }
        // Then steps back from the throat.
        return aim.subtract(dir.scale(handSpan() * 2.6 * handBack(t)));
    }
    private float handBack(float t) {
        if (t <= landTick) return 0;
        // Ramps 0..1 over (voiceTick - landTick + 8) ticks after landing. That is 10 ticks with
        // the 46-tick example, after which handShow hides the hand.
        return Math.min(1f, (t - landTick) / Math.max(1, voiceTick - landTick + 8));
    }
    /** Hand visibility, fading as it steps back. */
    private float handShow(float t) { return 1f - handBack(t); }

    private double handYaw() { return Math.atan2(dir.z, dir.x); }

    // ---- rings: each born ringGap after the last, closing in on the mouth ----

    private float ring(int i, float t) {
        // Returns the ring's life fraction 0..1, or -1 when it is unborn or expired. Ring 1 in the
        // example lives from t = 25 to 30.1.
        float born = voiceTick + i * ringGap;
        if (t < born) return -1;
        float f = (t - born) / ringLife;
        return f >= 1f ? -1 : f;
    }

    // ---- per-tick ----

    @Override protected void onTick() {
        AABB box = body();
        // Ground point under the body centre, used for grit and gravel sounds.
        Vec3 feet = new Vec3(box.getCenter().x, box.minY, box.getCenter().z);

        // COCK
        if (age <= cockTick) {
            braceSelf(0.5f);
            // Drag rock grit across the ground as the hand comes round.
            grit.addFirst(feet.add(0, 0.22, 0));
            while (grit.size() > 10) grit.removeLast();
            // Every third tick adds a gravel sound and a grit puff blown backward against dir.
            if (age % 3 == 0) {
                sound(feet, net.minecraft.sounds.SoundEvents.GRAVEL_BREAK, 0.22f, 0.7f + rnd.nextFloat() * 0.25f);
                puff(feet.add(jitter(0.18)), dir.scale(-0.03).add(0, 0.015, 0), 20 + rnd.nextInt(8), 0.2f, 0.025f,
                        GRIT, 0.22f);
            }
            if (age == cockTick) {
                // Horizontal sideways axis. When dir is vertical the cross product vanishes, so
                // the x axis is used instead.
                Vec3 side = dir.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                // Slightly behind, out to the side and raised.
                cocked = box.getCenter().add(dir.scale(-box.getSize() * 0.10))
                        .add(side.scale(box.getSize() * 0.6)).add(0, box.getYsize() * 0.18, 0);
                sound(box.getCenter(), net.minecraft.sounds.SoundEvents.WIND_CHARGE_THROW, 0.55f, 1.5f);
            }
            return;
        }

        // SMASH
        if (age <= landTick) {
            if (age == driveTick) {
                thrustSelf(0f);
                // Freezes the aim at the drive so the lunge in handAt has a fixed end.
                struck = throat();
            }
            // Inside this branch age never exceeds landTick, and landed blocks repeats, so the
            // impact runs exactly once at landTick.
            if (!landed && age >= landTick) {
                landed = true;
                flash = 1f;
                struck = throat();
                sound(struck, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.65f);
                sound(struck, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1f, 0.5f);
                sound(struck, net.minecraft.sounds.SoundEvents.CHAIN_HIT, 0.8f, 0.6f);
                // Refreshes struck to the current throat, then plays the impact sounds, applies
                // trauma and strikes the target.
                traumaNear(0.55f, 26);
                strikeTarget(1.5f, React.SNAP);
                // Rock splinters fly sideways from the throat.
                Vec3 edge = dir.cross(new Vec3(0, 1, 0));
                edge = edge.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : edge.normalize();
                // SPLINTERS fragments spawn with a random side, sideways speed 0.10–0.22 and
                // upward speed 0.03–0.08. Each lives 16–23 ticks.
                for (int i = 0; i < SPLINTERS; i++) {
                    Splinter s = new Splinter();
                    s.pos = struck.add(jitter(0.05));
                    s.prev = s.pos;
                    double side = rnd.nextBoolean() ? 1.0 : -1.0;
                    s.vel = edge.scale(side * (0.10 + rnd.nextDouble() * 0.12))
                            .add(0, 0.03 + rnd.nextDouble() * 0.05, 0);
                    s.size = 0.055f + rnd.nextFloat() * 0.05f;
                    s.seed = rnd.nextLong();
                    s.yaw = rnd.nextDouble() * TAU;
                    s.spin = (rnd.nextDouble() - 0.5) * 0.5;
                    s.life = 16 + rnd.nextInt(8);
                    splinters.add(s);
                }
                // Twelve red motes scatter left and right along the same sideways edge.
                for (int i = 0; i < 12; i++) {
                    mote(struck, edge.scale((rnd.nextBoolean() ? 1 : -1) * (0.08 + rnd.nextDouble() * 0.1)),
                            10 + rnd.nextInt(6), 0.05f, HOT_RED, DULL_RED, 0.015f, 0.94f);
                }
            }
            return;
        }

        // VOICE: the rings
        if (age == voiceTick) sound(voiceAt(), net.minecraft.sounds.SoundEvents.ELDER_GUARDIAN_CURSE, 0.65f, 0.85f);
        // A ring sound fires only when age lands exactly on the next ring's birth tick. Its pitch
        // falls 0.23 per ring, from 1.3 down to 0.61. If that age is skipped, ringsSpent stalls
        // and no later ring sounds play.
        if (age >= voiceTick && ringsSpent < RINGS && age == voiceTick + ringsSpent * ringGap) {
            sound(voiceAt(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                    0.45f, 1.3f - ringsSpent * 0.23f);
            ringsSpent++;
        }
        for (int i = 0; i < ringsSpent; i++) {
            // A ring that has run its life ends with a pop.
            if (age == (int) (voiceTick + i * ringGap + ringLife)) {
                sound(voiceAt(), net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.55f);
                for (int k = 0; k < 4; k++) {
                    mote(voiceAt().add(jitter(0.07)), jitter(0.02), 9, 0.04f, VOICE, VOICE_DIM, 0f, 0.92f);
                }
            }
        }

        // THEN THE COLLAR
        if (age >= bandTick) {
            if (age == bandTick) {
                sound(voiceAt(), net.minecraft.sounds.SoundEvents.CHAIN_PLACE, 0.9f, 0.55f);
                sound(voiceAt(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7f, 0.5f);
            }
            // Closes in four ticks: collar reads 0.25, 0.5, 0.75, then stays at 1 from bandTick +
            // 3.
            collar = Math.min(1f, collar + 0.25f);
            if (age == bandTick + 4) {
                // Tightening: one terrible ratchet.
                sound(voiceAt(), net.minecraft.sounds.SoundEvents.CHAIN_HIT, 0.9f, 0.5f);
                sound(voiceAt(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.5f);
                traumaNear(0.12f, 18);
            }
            // Faint chain ticks every sixth tick, and red drips falling at the neck every fourth
            // tick.
            if (age % 6 == 0) sound(neck(), net.minecraft.sounds.SoundEvents.CHAIN_HIT, 0.2f, 0.55f);
            // Red drips from the band.
            if (age % 4 == 0) {
                mote(neck().add(jitter(neckRadius())), new Vec3(0, -0.015, 0), 12, 0.04f, DULL_RED, CHAR,
                        0.004f, 0.95f);
            }
        }
        // Splinters fly and fall.
        Iterator<Splinter> gone = splinters.iterator();
        // Each splinter keeps its previous position for interpolation. It gains 0.028 downward
        // speed per tick, loses 1.5% to drag, and is removed once age reaches life.
        while (gone.hasNext()) {
            Splinter s = gone.next();
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.028, 0).scale(0.985);
            s.pos = s.pos.add(s.vel);
            s.yaw += s.spin;
            if (++s.age >= s.life) gone.remove();
        }
        // Decays 20% per tick. The render threshold of 0.03 is crossed after about 16 ticks.
        flash *= 0.8f;
    }

    /**
     * Neck radius follows the target's x width and is at least 0.28.
     */
    private float neckRadius() { return (float) Math.max(0.28, targetBox.getXsize() * 0.42); }

    // ---- bright pass: the rings, the rock hand, the collar ----

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The rock hand
        float show = handShow(t);
        // Below 0.02 visibility the hand is skipped entirely.
        if (show > 0.02f) {
            Vec3 at = handAt(t);
            double span = handSpan();
            double yaw = handYaw();
            Vec3 along = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 drop = new Vec3(0, -span * 0.3, 0);
            // A glowing bar, 0.9 spans long, laid along the facing yaw and dropped 0.3 span below
            // the hand point.
            FxGeometry.cylinder(c, cam, at.add(along.scale(span * 0.45)).add(drop),
                    at.subtract(along.scale(span * 0.45)).add(drop), 0.028f, 0.020f, 5,
                    HOT_RED, DULL_RED, 0.75f * show * fade, 0.35f * show * fade);
        }

        // The blow lands on the throat
        if (flash > 0.03f) {
            // Two crossed glowing bars and a disc facing dir. Their size and alpha scale with
            // flash, so they shrink and dim as flash decays.
            Vec3 at = struck != null ? struck : throat();
            Vec3 edge = dir.cross(new Vec3(0, 1, 0));
            edge = edge.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : edge.normalize();
            // Bar half-length is at least 0.5 and grows with target width. It starts at full
            // length and shrinks to 60% as flash falls.
            float len = (float) Math.max(0.5, targetBox.getXsize() * 0.55) * (0.6f + 0.4f * flash);
            FxGeometry.cylinder(c, cam, at.subtract(edge.scale(len)), at.add(edge.scale(len)),
                    0.10f * flash, 0.02f, 6, HOT_RED, DULL_RED, 0.9f * flash * fade, 0f);
            FxGeometry.cylinder(c, cam, at.subtract(edge.scale(len * 0.6)), at.add(edge.scale(len * 0.6)),
                    0.035f * flash, 0.01f, 5, 0xFFFFE8DC, HOT_RED, 1f * flash * fade, 0f);
            FxGeometry.disc(c, cam, at.subtract(dir.scale(0.04)), dir,
                    0.42f * flash, 12, 0xFFFFE8DC, DULL_RED, 0.75f * flash * fade, 0f);
        }

        // The rings: grey rings closing in on the mouth
        Vec3 mouth = voiceAt();
        float base = (float) Math.max(0.35, targetBox.getXsize() * 0.55);
        for (int i = 0; i < RINGS; i++) {
            float k = ring(i, t);
            if (k < 0) continue;
            // Quadratic shrink: at k = 0.5 the radius is a quarter of base, and it is 0 at k = 1.
            // The tube thins to 30% and alpha drops to 45%.
            float r = base * (1f - k) * (1f - k); // shrinks fast, then slows
            float tube = 0.055f * (1f - k * 0.7f);
            float a = (1f - k * 0.55f) * fade;
            tubeRing(c, cam, mouth, dir, r, tube, RING_SEGS, 3, VOICE, VOICE_DIM, 0.55f * a);
            tubeRing(c, cam, mouth, dir, r * 0.72f, tube * 0.55f, RING_SEGS, 3, VOICE_DIM, VOICE, 0.30f * a);
        }

        // The collar
        if (collar > 0.02f) {
            // Radius goes from 1.475 neck radii at collar 0.25 down to 0.95 at collar 1.
            float r = neckRadius() * (1.65f - 0.7f * collar); // loosest when it first closes
            // Tightening is a pulse, not a rest.
            float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.30);
            tubeRing(c, cam, neck(), new Vec3(0, 1, 0), r, 0.026f, 20, 3, DULL_RED, HOT_RED,
                    0.55f * collar * pulse * fade);
        }
    }

    private static final int RINGS = 4, RING_SEGS = 16, COLLAR_SEGS = 20, SPLINTERS = 6, TRACK_POINTS = 10;
    private static final double TAU = 6.28318530717958647692;
    private static final float COLLAR_CLOSE = 4f;

    /** A torus: {@code segs} tubes around {@code axis}. */
    private static void tubeRing(VertexConsumer c, Vec3 cam, Vec3 center, Vec3 axis,
                                 float radius, float tube, int segs, int sides, int colorA, int colorB, float alpha) {
        // Builds the ring in the plane perpendicular to axis. It starts at angle 0 on the first
        // frame vector and joins segs cylinders point to point, closing the loop at a full turn.
        Vec3[] f = frame(axis);
        Vec3 prev = center.add(f[0].scale(radius));
        for (int i = 1; i <= segs; i++) {
            double a = TAU * i / segs;
            Vec3 next = center.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
            FxGeometry.cylinder(c, cam, prev, next, tube, tube, sides, colorA, colorB, alpha, alpha);
            prev = next;
        }
    }

    private static Vec3[] frame(Vec3 axis) {
        // A zero axis falls back to up. The reference vector switches to x when the axis is near
        // vertical, so the cross product never degenerates.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        // u and v are unit vectors perpendicular to the axis and to each other, so cos and sin in
        // tubeRing trace a true circle.
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    // ---- dark (absorb) pass: the grit, the rock hand, the splinters, the collar ----

    @Override
    protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The drag track stays fully visible until cockTick, then fades out linearly over 10
        // ticks.
        float settle = Math.min(1f, Math.max(0f, 1f - (t - cockTick) / 10f));
        // The drag track
        if (grit.size() > 2 && settle > 0.02f) {
            // toArray fills gritBuf when it is exactly the right size, and the ribbon needs at
            // least three points.
            Vec3[] pts = grit.size() == TRACK_POINTS ? grit.toArray(gritBuf) : grit.toArray(new Vec3[0]);
            FxGeometry.ribbon(c, cam, left, up, pts, 0.26f, 0.03f, GRIT, CHAR,
                    0.30f * settle * fade, 0f);
        }
        // The rock hand
        float show = handShow(t);
        if (show > 0.02f) {
            Vec3 at = handAt(t);
            float span = (float) handSpan();
            double yaw = handYaw();
            Vec3 along = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            // A fist of rock
            FxGeometry.boulder(c, cam, at, span * 0.45f, span * 0.30f, span * 0.09f, 0.1f, 991L, yaw,
                    CHAR, BLACK, 0.92f * show * fade);
            // Stone fingers
            for (int f = 0; f < 4; f++) {
                // Four stone fingers stacked vertically at -0.21, -0.07, 0.07 and 0.21 spans, each
                // reaching 0.30 span forward from the front of the fist.
                double drop = (f - 1.5) * span * 0.14;
                Vec3 root = at.add(along.scale(span * 0.44)).add(0, drop, 0);
                Vec3 point = root.add(along.scale(span * 0.30));
                FxGeometry.shard(c, cam, root, point, span * 0.055f, BLACK, CHAR, 0.92f * show * fade);
            }
        }

        // The splinters
        if (!splinters.isEmpty()) {
            // pt is the part of t past the current tick, clamped to 0..1. It blends prev to pos
            // and advances the spin so splinters move smoothly between ticks.
            double pt = Math.max(0, Math.min(1, t - age));
            for (Splinter s : splinters) {
                Vec3 at = s.prev.lerp(s.pos, pt);
                // Splinters fade linearly as their age approaches life.
                float remaining = 1f - (float) s.age / s.life;
                FxGeometry.boulder(c, cam, at, s.size, s.size * 0.5f, s.size * 0.7f, 0.45f, s.seed,
                        s.yaw + s.spin * pt, CHAR, BLACK, 0.85f * remaining * fade);
            }
        }

        // The collar
        if (collar > 0.02f) {
            // Same closing radius as the bright pass, drawn as a thicker, darker band with more
            // sides beneath the glowing ring.
            float r = neckRadius() * (1.65f - 0.7f * collar);
            tubeRing(c, cam, neck(), new Vec3(0, 1, 0), r, 0.075f, COLLAR_SEGS, 4, BLACK, CHAR,
                    0.9f * collar * fade);
        }
    }

}
