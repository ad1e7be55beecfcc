/*
 * Plays a timed attract effect. On every tick, onTick re-measures the target and picks one of four
 * phases by age. The phase boundaries are nominal beats scaled to the real duration. heartAt
 * computes each heart's position from the tick alone, using ringCenter, ringRadius and pull, so
 * the tick handlers and the renderers place hearts alike without storing positions. The tick side
 * emits sounds and particles and records shared state for the render methods to draw: the spot the
 * target stood on when the reel began, one-shot flags, and a capped list of dirt clods.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Attract: a ring of hearts opens in front of the caster, drifts up over the
 * target's head, then reels her toward the caster while her heels drag
 * furrows through the dirt, and finally lets go in a burst of hearts.
 */
final class AttractFx extends AbstractMoveFx {

    /**
     * Colours are packed ARGB ints with full alpha. The rose, gold and cream shades tint the
     * hearts, rail and motes, and the two earth shades colour the clods.
     */
    private static final int ROSE = 0xFFFF6FA8;
    private static final int DEEP_ROSE = 0xFFC9357A;
    private static final int GOLD = 0xFFFFC65A;
    private static final int BRIGHT_GOLD = 0xFFFFF0B0;
    private static final int CREAM = 0xFFFFF4E4;
    private static final int EARTH = 0xFF4B3A2A;
    private static final int EARTH_DARK = 0xFF2A1F16;

    /**
     * beat() maps each phase end from this 46-tick scale onto the real duration; for example,
     * duration 23 gives poseEnd 7, driftEnd 14 and leanEnd 19.
     */
    private static final int NOMINAL_TICKS = 46;   // timeline length the beats below are scaled from
    private static final int POSE_END_N = 14;
    private static final int DRIFT_END_N = 28;
    private static final int LEAN_END_N = 38;

    /**
     * Sets both the even angular spacing of the ring and the number of rail segments, since
     * heartAt and rail index modulo it.
     */
    private static final int HEARTS = 9;
    private static final int HEART_JOINTS = 14;            // subdivision around each silhouette
    private static final float HEART_HALF_THICK = 0.17F;
    private static final double HEART_SIZE = 0.42D;
    private static final double OPEN_SPAN = 1.65D;
    /**
     * The opened ring radius and the heart size are these fractions of surfaceDist, each clamped
     * to a bodySpan range.
     */
    private static final double GAP_SHARE = 0.4D;
    private static final double HEART_GAP_SHARE = 0.12D;
    private static final double RING_TURN = 0.03D;         // ring spin per tick
    private static final double FACE_TURN = 0.085D;
    private static final int RAIL_SIDES = 6;
    private static final double RAIL_WIDTH = 0.055D;
    private static final double RING_TILT_DEG = 35D;       // ring tilt at full pull

    private static final double LEAN_PULL = 0.30D;         // ring advance toward the caster at full pull
    private static final double STEP_SHARE = 0.55D;
    private static final double HEEL_SPREAD = 0.25D;       // heel-furrow offset either side of the drag path
    private static final int HEEL_SIDES = 5;
    /**
     * Caps the list for the whole effect, because clods are only ever added; the 46-tick timeline
     * reels for 10 ticks at one clod per tick.
     */
    private static final int MAX_CLODS = 14;
    private static final int CLODS_PER_TICK = 1;

    /**
     * One dirt clod from the reel, holding its position on the floor, its random yaw and size, the
     * shape seed for boulder, and its birth tick for the fade-in.
     */
    private static final class Clod {
        Vec3 at;
        double yaw;
        float size;
        long seed;
        int born;
    }

    private final List<Clod> clods = new ArrayList<>();

    private final int poseEnd;     // ring opens in front of the caster
    private final int driftEnd;    // ring drifts up to the target's crown
    private final int leanEnd;     // target reeled toward the caster
    /**
     * Length of the linear decay of pull after leanEnd, at least 4 ticks even when leanEnd reaches
     * or passes duration.
     */
    private final float catchTicks;

    /**
     * One-shot latches, so the reel's impact and the release burst fire on the first tick of their
     * phase only.
     */
    private boolean leaned;
    private boolean settled;
    /**
     * Holds 1.0 and the fallback's y only until the first measure() call overwrites them.
     */
    private double bodySpan = 1.0D;
    private double floorY;
    /**
     * Null until the first reel tick captures ground() and never moved afterwards, so the furrows
     * and clods stay anchored where the pull began.
     */
    private Vec3 stood;

    AttractFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.poseEnd = beat(POSE_END_N);
        // The +5 floors keep drift and reel at least five ticks long, so the divisions by their
        // lengths never hit zero; for example, duration 10 gives poseEnd 3, driftEnd 8, leanEnd 13
        // and catchTicks 4.
        this.driftEnd = Math.max(poseEnd + 5, beat(DRIFT_END_N));
        this.leanEnd = Math.max(driftEnd + 5, beat(LEAN_END_N));
        this.catchTicks = Math.max(4F, duration - leanEnd);
        this.floorY = targetFallback.y;
    }

    private int beat(int nominal) {
        // Rounds the scaled beat and floors it at 1, so poseEnd is never a zero divisor in
        // ringRadius.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * Smoothstep, clamped to 0..1 with zero slope at both ends; k=0.25 gives 0.15625 and k=0.5
     * gives 0.5.
     */
    private static float ease(float k) {
        if (k <= 0F) return 0F;
        if (k >= 1F) return 1F;
        return k * k * (3F - 2F * k);
    }

    /**
     * Runs first on every tick, so ring size and floor height follow the target's current box and
     * ground; the 0.8 floor keeps small targets from shrinking the effect.
     */
    private void measure() {
        bodySpan = Math.max(0.8D, targetBox.getSize());
        floorY = ground().y;
    }

    private Vec3 poseCenter() {
        // Steps back from source against dir by 0.28 bodySpan.
        return source.subtract(dir.scale(bodySpan * 0.28D));
    }

    /** Just below the top of the target's box. */
    private Vec3 crown() {
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.10D, targetCenter.z);
    }

    /** Chest height on the target. */
    private Vec3 farChest() {
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.55D, targetCenter.z);
    }

    private Vec3 toUser() {
        Vec3 flat = new Vec3(-dir.x, 0D, -dir.z);
        // Horizontal unit vector opposite dir; when dir is nearly vertical its flat part is almost
        // zero, so +x is used instead of normalising it.
        return flat.lengthSqr() < 1.0E-6D ? new Vec3(1D, 0D, 0D) : flat.normalize();
    }

    private float crownRadius() {
        // Half the widest horizontal extent plus 0.35 bodySpan, so the ring clears the head; a
        // 0.6-wide box with bodySpan 1.0 gives 0.65.
        return (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5D + bodySpan * 0.35D);
    }

    /** 0..1 — how far the rail has reeled the ring & target toward the caster. */
    private float pull(float t) {
        // Zero before the reel, eased up to 1 at leanEnd, then falling linearly over catchTicks;
        // on the 46-tick timeline both t=33 and t=42 give 0.5.
        if (t <= driftEnd) return 0F;
        if (t <= leanEnd) return ease((t - driftEnd) / (leanEnd - driftEnd));
        return Math.max(0F, 1F - (t - leanEnd) / catchTicks);
    }

    private Vec3 ringCenter(float t) {
        Vec3 c;
        // The centre holds at poseCenter during pose, then eases toward the crown; past driftEnd
        // the ease clamps to 1 and it stays at the crown.
        if (t <= poseEnd) {
            c = poseCenter();
        } else {
            c = poseCenter().lerp(crown(), ease((t - poseEnd) / (driftEnd - poseEnd)));
        }
        // The centre shifts toward the caster by up to 0.3 bodySpan at full pull and drifts back
        // as pull decays.
        return c.add(toUser().scale(bodySpan * LEAN_PULL * pull(t)));
    }

    private float ringRadius(float t) {
        float seed = (float) (bodySpan * 0.25D);
        // surfaceDist 3 with bodySpan 1 opens to 1.2, growing from 0.25 during the pose.
        float open = (float) Math.max(bodySpan * 0.30D, Math.min(bodySpan * 1.9D, surfaceDist * GAP_SHARE));
        if (t <= poseEnd) {
            return seed + (open - seed) * ease(t / poseEnd);
        }
        // During drift the radius eases from the opened size to crownRadius, and holds there once
        // the ease clamps.
        return open + (crownRadius() - open) * ease((t - poseEnd) / (driftEnd - poseEnd));
    }

    private float heartSize() {
        return (float) Math.max(bodySpan * 0.14D, Math.min(bodySpan * HEART_SIZE, surfaceDist * HEART_GAP_SHARE));
    }

    /** Position of heart {@code i} on the spinning ring, which tilts toward
     *  the caster as the pull grows. */
    private Vec3 heartAt(int i, float t) {
        // Hearts sit 2π/9 apart and the ring spins 0.03 rad per tick.
        double a = (Math.PI * 2D / HEARTS) * i + t * RING_TURN;
        Vec3 c = ringCenter(t);
        float r = ringRadius(t);
        // The bob has a per-heart phase and an amplitude of 6% of bodySpan, and is applied along
        // the ring's normal.
        double bob = Math.sin(t * 0.13D + i * 1.7D) * bodySpan * 0.06D;
        double tilt = Math.toRadians(RING_TILT_DEG) * pull(t);
        Vec3 along = toUser();
        Vec3 across = new Vec3(-along.z, 0D, along.x);
        // rim and up rotate the along axis and world up about across by tilt, so the ring lies
        // flat at pull 0 and its caster-side edge rises 35 degrees at full pull.
        Vec3 rim = along.scale(Math.cos(tilt)).add(0D, Math.sin(tilt), 0D);
        Vec3 up = along.scale(-Math.sin(tilt)).add(0D, Math.cos(tilt), 0D);
        return c.add(rim.scale(Math.cos(a) * r)).add(across.scale(Math.sin(a) * r)).add(up.scale(bob));
    }

    private double heartYaw(int i, float t) {
        // Faces turn at 0.115 rad per tick, faster than the ring spins, so hearts rotate relative
        // to their slots.
        return (Math.PI * 2D / HEARTS) * i + t * 0.115D;
    }

    /** Length of the drag furrow, growing through the reel phase. */
    private double dragLength(float t) {
        // 0.55 of the widest horizontal box size, scaled by eased reel progress; before driftEnd
        // the fraction is negative and eases to 0, and after leanEnd the length stays full even as
        // pull decays.
        return Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.55D
                * ease((t - driftEnd) / (float) Math.max(1, leanEnd - driftEnd));
    }

    // --- behaviour ------------------------------------------------------

    @Override
    protected void onTick() {
        measure();
        if (age <= poseEnd) {
            pose();
        } else if (age <= driftEnd) {
            cross();
        } else if (age <= leanEnd) {
            reel();
        } else {
            release();
        }
    }

    /** Ring opens in front of the caster, with rising bells. */
    private void pose() {
        gatherSelf(0.4F);
        if (age == 1) {
            swaySelf(3, 8F);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.34F, 1.0F);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 1.55F);
            sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.38F, 1.25F);
        }
        if (age % 4 == 0) {                          // bell pitch rises as the ring opens
            // Pitch is 1.15 + 0.65·age/poseEnd; at age 4 of 14 that is about 1.34.
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.13F,
                    1.15F + (age / (float) Math.max(1, poseEnd)) * 0.65F);
        }
        if (age % 2 == 0) {
            // Motes spawn at a random heart's current spot, so they follow the ring as it opens.
            Vec3 at = heartAt(rnd.nextInt(HEARTS), age);
            mote(at.add(jitter(bodySpan * 0.12D)), jitter(0.012D).add(0D, 0.012D, 0D),
                    18 + rnd.nextInt(10), 0.04F, CREAM, ROSE, -0.0012F, 0.97F);
        }
    }

    /** The ring drifts over to the target's crown. */
    private void cross() {
        if (age == poseEnd + 1) {
            sound(source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.42F, 1.4F);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.28F, 1.25F);
        }
        if (age % 5 == 0) {
            sound(ringCenter(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.11F,
                    1.55F + rnd.nextFloat() * 0.35F);
        }
        // Two motes per tick during drift, against one every other tick during the pose.
        for (int i = 0; i < 2; i++) {
            Vec3 at = heartAt(rnd.nextInt(HEARTS), age);
            mote(at.add(jitter(bodySpan * 0.10D)), jitter(0.010D),
                    15 + rnd.nextInt(8), 0.036F, CREAM, GOLD, -0.0010F, 0.97F);
        }
    }

    /** Dragged along the rail: scrape, drumbeat and heels dug into the dirt. */
    private void reel() {
        // Captured before any clod or furrow uses it.
        if (stood == null) stood = ground();
        // Impact sounds, shake and the strike on the target happen once, on entering the reel.
        if (!leaned) {
            leaned = true;
            sound(farChest(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.6F, 0.92F);
            sound(farChest(), SoundEvents.ALLAY_ITEM_GIVEN, 0.5F, 1.1F);
            sound(farChest(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 0.72F);
            traumaNear(0.10F, 14D);
            strikeTarget(0.4F, React.WOOZY);
        }
        braceSelf(0.55F);
        if (age % 3 == 0) {
            sound(ground(), SoundEvents.SAND_STEP, 0.2F, 0.7F + rnd.nextFloat() * 0.25F);
        }
        if (age % 4 == 0) {
            sound(ground(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.18F, 0.75F);
        }

        Vec3 along = toUser();
        double reach = dragLength(age);
        // At most one clod per tick, and none once the cap is reached.
        for (int i = 0; i < CLODS_PER_TICK && clods.size() < MAX_CLODS; i++) {
            Clod c = new Clod();
            double f = rnd.nextDouble();
            // f picks a random point along the furrow length so far, then the clod scatters
            // horizontally by up to 0.18 bodySpan.
            c.at = stood.add(along.scale(reach * f))
                    .add(aroundFlat(rnd.nextDouble() * Math.PI * 2D)
                            .scale(bodySpan * 0.18D * rnd.nextDouble()));
            c.size = (float) (bodySpan * (0.035D + rnd.nextDouble() * 0.035D));
            // The height is reset so the clod rests on floorY, lifted by 0.8 of its size
            // (0.035–0.07 bodySpan).
            c.at = new Vec3(c.at.x, floorY + c.size * 0.8D, c.at.z);
            c.yaw = rnd.nextDouble() * Math.PI * 2D;
            c.seed = rnd.nextLong();
            // renderDark uses born to fade the clod in.
            c.born = age;
            clods.add(c);
        }
        // the sweep pushing the loosened earth
        puff(stood.add(along.scale(reach * 0.5D)).add(0D, 0.05D, 0D),
                along.scale(0.02D).add(0D, 0.018D, 0D), 20 + rnd.nextInt(10),
                (float) (bodySpan * 0.16D), 0.020F, EARTH, 0.22F);
        if (age % 2 == 0) {                          // hearts streaming toward the caster
            Vec3 at = heartAt(rnd.nextInt(HEARTS), age);
            mote(at, along.scale(0.05D).add(jitter(0.015D)), 12 + rnd.nextInt(6),
                    0.038F, BRIGHT_GOLD, GOLD, -0.0015F, 0.95F);
        }
    }

    /** A final burst of hearts, then a fading chime. */
    private void release() {
        if (!settled) {
            settled = true;
            sound(crown(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 1.1F);
            sound(poseCenter(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.32F, 0.85F);
            // Each burst mote leaves along a normalised jitter vector at a speed of 0.05–0.12.
            for (int i = 0; i < 14; i++) {           // hearts bursting outward
                mote(heartAt(rnd.nextInt(HEARTS), age).add(jitter(bodySpan * 0.14D)),
                        jitter(0.9D).normalize().scale(0.05D + rnd.nextDouble() * 0.07D),
                        14 + rnd.nextInt(8), 0.045F,
                        BRIGHT_GOLD, GOLD, 0.0040F, 0.95F);
            }
        }
        if (age % 6 == 0) {                          // the fading chime train
            sound(crown(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.1F, 1.8F + rnd.nextFloat() * 0.15F);
        }
        // Slow rising hearts every third tick, with a slight upward drift.
        if (age % 3 == 0) {
            Vec3 at = heartAt(rnd.nextInt(HEARTS), age);
            mote(at.add(jitter(bodySpan * 0.10D)), new Vec3(0D, 0.020D, 0D).add(jitter(0.01D)),
                    20 + rnd.nextInt(10), 0.034F, CREAM, ROSE, -0.0015F, 0.97F);
        }
    }

    private Vec3 aroundFlat(double a) {
        // Unit vector in the horizontal plane at angle a.
        return new Vec3(Math.cos(a), 0D, Math.sin(a));
    }

    // --- drawing ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // One size serves all nine hearts, recomputed on each render from surfaceDist.
        float r = heartSize();
        for (int i = 0; i < HEARTS; i++) {
            // Positions and yaws come from t alone, matching what the tick handlers used for the
            // same age.
            heartPrism(buffer, cam, heartAt(i, t), heartYaw(i, t), r, fade);
        }
        rail(buffer, cam, t);
        // heels also returns early until stood is set.
        if (t > driftEnd) {
            heels(buffer, cam, t);
        }
    }

    /** The gold rail linking neighbouring hearts. */
    private void rail(VertexConsumer buffer, Vec3 cam, float t) {
        float alpha = 0.9F * fade;
        // Skips drawing once fade is nearly zero.
        if (alpha <= 0.02F) return;
        // The rail warms from GOLD to BRIGHT_GOLD as pull rises.
        int hot = FxGeometry.lerpColor(GOLD, BRIGHT_GOLD, pull(t));
        float w = (float) (bodySpan * RAIL_WIDTH);
        for (int i = 0; i < HEARTS; i++) {
            Vec3 a = heartAt(i, t);
            // The modulo joins the last heart to the first, closing the loop with nine segments.
            Vec3 b = heartAt((i + 1) % HEARTS, t);
            FxGeometry.cylinder(buffer, cam, a, b, w, w, RAIL_SIDES, BRIGHT_GOLD, hot, alpha, alpha);
        }
    }

    /** Heels biting into the dirt as she's towed — two furrows from the spot
     *  she stood on, running toward the caster. */
    private void heels(VertexConsumer buffer, Vec3 cam, float t) {
        if (stood == null) return;
        double reach = dragLength(t);
        // Skips the reel's first moments, while the furrow is under 0.05 long.
        if (reach <= 0.05D) return;
        float lit = fade;
        if (lit <= 0.02F) return;
        Vec3 along = toUser();
        Vec3 across = new Vec3(-along.z, 0D, along.x);
        // For a 0.6-wide box this gives 0.15 on either side.
        double spread = Math.max(targetBox.getXsize(), targetBox.getZsize()) * HEEL_SPREAD;
        // s of -1 and +1 give the two furrows on either side of the drag path.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 heel = new Vec3(stood.x + across.x * spread * s,
                    floorY + 0.06D, stood.z + across.z * spread * s);
            Vec3 tip = heel.add(along.scale(reach));
            // Each furrow tapers from 0.05 bodySpan to 0.012 and fades from 0.6 to 0 toward the
            // caster.
            FxGeometry.cylinder(buffer, cam, heel, tip,
                    (float) (bodySpan * 0.05D), 0.012F, HEEL_SIDES, BRIGHT_GOLD, GOLD, 0.60F * lit, 0F);
        }
    }

    /** Smooth closed heart rotated to face direction {@code yaw}, extruded
     *  {@code HEART_HALF_THICK * r} either side of {@code at}. */
    private void heartPrism(VertexConsumer buffer, Vec3 cam, Vec3 at, double yaw, float r, float alpha) {
        if (alpha <= 0.02F || r <= 0.01F) return;
        Vec3 n = new Vec3(Math.cos(yaw), 0D, Math.sin(yaw));     // face
        // n is the facing normal; u is horizontal and across it, and together with world up it
        // spans the outline plane.
        Vec3 u = new Vec3(-Math.sin(yaw), 0D, Math.cos(yaw));    // heart-space x
        Vec3 half = n.scale(r * HEART_HALF_THICK);
        Vec3 front = at.add(half);
        Vec3 back = at.subtract(half);

        Vec3[] fp = new Vec3[HEART_JOINTS];
        Vec3[] bp = new Vec3[HEART_JOINTS];
        for (int i = 0; i < HEART_JOINTS; i++) {
            // Samples the heart curve x = 16sin³θ, y = 13cosθ − 5cos2θ − 2cos3θ − cos4θ at 14 even
            // angles. Dividing by 17 puts the bottom tip (θ=π) at −r and the top notch (θ=0) at
            // +5/17 r.
            double th = (Math.PI * 2D / HEART_JOINTS) * i;
            double s = Math.sin(th);
            double hx = 16D * s * s * s;
            double hy = 13D * Math.cos(th) - 5D * Math.cos(2D * th)
                    - 2D * Math.cos(3D * th) - Math.cos(4D * th);
            Vec3 off = u.scale(hx / 17.0D * r).add(0D, hy / 17.0D * r, 0D);
            // Front and back outlines share the same offsets, so the side walls are straight
            // extrusions.
            fp[i] = front.add(off);
            bp[i] = back.add(off);
        }
        for (int i = 0; i < HEART_JOINTS; i++) {
            Vec3 a = fp[i];
            Vec3 b = fp[(i + 1) % HEART_JOINTS];
            Vec3 c = bp[(i + 1) % HEART_JOINTS];
            Vec3 d = bp[i];
            // Each front quad repeats the centre vertex, which draws one triangle of a fan around
            // front.
            FxGeometry.quadShaded(buffer, cam,
                    front.x, front.y, front.z, CREAM, 0.55F * alpha,
                    a.x, a.y, a.z, ROSE, 0.42F * alpha,
                    b.x, b.y, b.z, ROSE, 0.42F * alpha,
                    front.x, front.y, front.z, CREAM, 0.55F * alpha);
            // The back fan lists its rim vertices in the opposite order to the front, so the two
            // fans wind oppositely.
            FxGeometry.quadShaded(buffer, cam,
                    back.x, back.y, back.z, CREAM, 0.45F * alpha,
                    d.x, d.y, d.z, DEEP_ROSE, 0.36F * alpha,
                    c.x, c.y, c.z, DEEP_ROSE, 0.36F * alpha,
                    back.x, back.y, back.z, CREAM, 0.45F * alpha);
            // Side wall joining edge i→i+1 of the front outline to the same edge of the back.
            FxGeometry.quadShaded(buffer, cam,
                    a.x, a.y, a.z, BRIGHT_GOLD, 0.95F * alpha,
                    b.x, b.y, b.z, BRIGHT_GOLD, 0.95F * alpha,
                    c.x, c.y, c.z, GOLD, 0.80F * alpha,
                    d.x, d.y, d.z, GOLD, 0.80F * alpha);
        }
    }

    /** Earth under her heels. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Clod c : clods) {
            // Clods fade in over four ticks after birth; at t = born, k is 0 and the clod is
            // skipped.
            float k = Math.min(1F, (t - c.born) / 4F);
            if (k <= 0F) continue;
            FxGeometry.boulder(fog, cam, c.at, c.size, c.size * 0.62F, c.size * 0.85F,
                    0.42F, c.seed, c.yaw, EARTH, EARTH_DARK, 0.80F * k * fade);
        }
    }
}
