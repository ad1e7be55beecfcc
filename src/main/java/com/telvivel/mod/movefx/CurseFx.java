/*
 * Plays a client-side curse effect on a timeline measured in the inherited age, in ticks. onTick
 * fires the one-off events at fixed beats, such as sounds and particle bursts. When the cords
 * snap, it stores the hover point, the landing anchor and the partner size in fields, so later
 * frames stop recomputing them. The render passes take positions and sizes from lumpAt, lumpSize,
 * flatten and tumble at render time t. The drive and sink pulses, which onTick sets to 1 and then
 * lowers each tick, shape the glows. renderCore draws glowing rings and segments into one buffer,
 * and renderDark draws the solid nail, lump and cords into another.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A dark nail is driven down into the user's chest. A dark lump is then drawn
 * out of the wound on cords and lifted to hang above the user's head. When the
 * cords snap it arcs down onto the nearest living entity in front of the user
 * (or a point ahead when there is none), lands, flattens and sinks through a
 * closing ring, while the user's outline thins.
 */
final class CurseFx extends AbstractSelfFx {

    private static final int NAIL_DARK = 0xFF120A1A;
    private static final int NAIL_EDGE = 0xFF3A2352;

    private static final int LUMP = 0xFF1B1024;
    private static final int LUMP_DARK = 0xFF090510;

    private static final int VIOLET = 0xFF7A46B8;
    private static final int WOUND = 0xFF7CE06A;
    private static final int WOUND_PALE = 0xFFC6FFB0;
    private static final int DULL_RED = 0xFFB03040;

    /**
     * Tick marks for a run of NOMINAL ticks; beat rescales each one to the actual duration, so the
     * phases keep their proportions.
     */
    private static final int NOMINAL = 52;
    private static final int NOMINAL_NAIL_DRIVE = 12;
    private static final int NOMINAL_NAIL_END = 16;
    private static final int NOMINAL_DRAW_END = 30;
    private static final int NOMINAL_SINK = 38;
    private static final int NOMINAL_CROSS_END = 42;
    private static final int NOMINAL_END = NOMINAL;

    /**
     * Four cords of six segments each; the stubs left after the snap take CORD_SNAP ticks to
     * vanish.
     */
    private static final int CORDS = 4;
    private static final int CORD_SEGS = 6;
    private static final int CORD_SNAP = 3;

    private static final int FLATTEN_TICKS = 3;
    private static final int LUMP_SEAMS = 5;
    private static final int OUTLINE_ARCS = 6;
    private static final int OUTLINE_SEGS = 7;

    /**
     * The search box is the caster's drawn box grown by SEARCH_RANGE on every side. FRONT_DOT is
     * the smallest allowed cosine between facing and the direction to a candidate, about 81
     * degrees either side.
     */
    private static final double SEARCH_RANGE = 26.0d;
    private static final double FRONT_DOT = 0.15d;

    /**
     * Constant seed passed unchanged to the boulder calls every frame.
     */
    private static final long LUMP_SEED = 0x5C117EL;
    private static final Vec3 UP = new Vec3(0.0d, 1.0d, 0.0d);

    /**
     * Each later beat is forced a few ticks past the one before, so short runs still keep every
     * phase. With duration 26: nailDrive 6, nailEnd max(9, 8) = 9, drawEnd 17, sinkTick 22,
     * crossEnd 26, endTick 32.
     */
    private final int nailDrive = beat(NOMINAL_NAIL_DRIVE);
    private final int nailEnd = Math.max(nailDrive + 3, beat(NOMINAL_NAIL_END));
    private final int drawEnd = Math.max(nailEnd + 8, beat(NOMINAL_DRAW_END));
    private final int sinkTick = Math.max(drawEnd + 5, beat(NOMINAL_SINK));
    private final int crossEnd = Math.max(sinkTick + FLATTEN_TICKS + 1, beat(NOMINAL_CROSS_END));
    private final int endTick = Math.max(crossEnd + OUTLINE_ARCS, beat(NOMINAL_END));
    /**
     * Amount sink drops per tick after landing, so it reaches 0 at crossEnd; this is 1/4 in the
     * 26-tick example.
     */
    private final float sinkRate = 1f / Math.max(1, crossEnd - sinkTick);

    /**
     * Nearest living target in front, or null; it is meaningful only once partnerSought is set.
     */
    private Entity partner;
    private boolean partnerSought;
    /**
     * Zero means not stored yet; it is set when the cords snap.
     */
    private double farSpan;
    /**
     * Impact pulse: set to 1 when the nail seats and multiplied by 0.85 each tick, so it is near
     * 0.2 ten ticks later.
     */
    private float drive;
    /**
     * Landing-ring strength: 1 at sinkTick, lowered by sinkRate on each tick after.
     */
    private float sink;
    /**
     * One-shot latches, so each burst fires a single time.
     */
    private boolean nailed;
    private boolean drawn;
    private boolean given;

    /**
     * Null until the cords snap; after that they pin the start and end of the fall.
     */
    private Vec3 anchor;
    private Vec3 hover;

    CurseFx(Entity caster, Vec3 feet, float scale, int durationTicks) {
        super(caster, feet, scale, durationTicks);
    }

    /** Scales a nominal beat with the chosen length. */
    private int beat(int nominal) {
        // Rounds nominal times duration / 52, never below 1; with duration 26, 12 becomes 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Horizontal unit vector from the caster's yaw: yaw 0 gives +Z and yaw 90 gives -X. Falls back
     * to +Z with no caster.
     */
    private Vec3 facing() {
        Entity caster = targetEntity();
        if (caster == null) return new Vec3(0.0d, 0.0d, 1.0d);
        double yaw = Math.toRadians(caster.getYRot());
        return new Vec3(-Math.sin(yaw), 0.0d, Math.cos(yaw));
    }

    private Vec3 chest() {
        // Slightly above the body centre, by a tenth of the height.
        return center().add(0.0d, height() * 0.1d, 0.0d);
    }

    private double bodyHalf() {
        // Half the wider horizontal box edge, never below 0.45; most lengths in this class scale
        // from it.
        return Math.max(0.45d, Math.max(body().getXsize(), body().getZsize()) * 0.5d);
    }

    /**
     * Where the lump hangs once it is drawn out: above the caster's head.
     * Fixed once the cords snap.
     */
    private Vec3 hoverPoint() {
        if (hover != null) return hover;
        // Above the head by 45% of the height, at least 0.7; a body 1.8 tall gives 0.81.
        return head().add(0.0d, Math.max(0.7d, height() * 0.45d), 0.0d);
    }

    private Entity partner() {
        // The latch is set before the null checks, so a failed first search is never retried.
        if (partnerSought) return partner;
        partnerSought = true;
        Entity caster = targetEntity();
        ClientLevel client = Minecraft.getInstance().level;
        if (caster == null || client == null) return null;
        Vec3 me = center();
        Vec3 fwd = facing();
        double best = Double.MAX_VALUE;
        // Passing the caster as the first argument leaves the caster out of the results.
        for (Entity e : client.getEntities(caster, AbstractMoveFx.drawnBox(caster).inflate(SEARCH_RANGE))) {
            if (e.isRemoved() || !(e instanceof LivingEntity)) continue;
            Vec3 to = AbstractMoveFx.drawnBox(e).getCenter().subtract(me);
            double d = to.lengthSqr();
            // Skips candidates whose centre is within 1 block of the caster's centre; d is the
            // squared distance.
            if (d < 1.0d) continue;
            // Drops candidates behind or beside the caster, whose cosine is below FRONT_DOT.
            if (to.normalize().dot(fwd) < FRONT_DOT) continue;
            // The strict compare keeps the first of equally near candidates.
            if (d >= best) continue;
            best = d;
            partner = e;
        }
        return partner;
    }

    private double farSpan() {
        // Returns the stored value after the snap. Before that it is recomputed from the live
        // partner box, or is twice bodyHalf with no partner.
        if (farSpan > 0.0d) return farSpan;
        Entity far = partner();
        return far != null ? AbstractMoveFx.drawnBox(far).getSize() : bodyHalf() * 2.0d;
    }

    /**
     * Where the lump ends up: on the partner, or a point in front of the
     * caster when there is none. Fixed once the cords snap.
     */
    private Vec3 anchorPoint() {
        if (anchor != null) return anchor;
        Entity far = partner();
        if (far == null) {
            Vec3 f = feet();
            // Distance ahead is 2.2 bodyHalf clamped to 5..7, so with the 0.45 minimum it is 5.
            double out = Math.min(7.0d, Math.max(5.0d, bodyHalf() * 2.2d));
            // Height is 0.8 above the feet or 55% of the body height, whichever is more.
            double y = Math.max(f.y + 0.8d, f.y + height() * 0.55d);
            return new Vec3(f.x, y, f.z).add(facing().scale(out));
        }
        AABB b = AbstractMoveFx.drawnBox(far);
        Vec3 c = b.getCenter();
        // Offset from the partner's centre toward the side facing the caster.
        Vec3 back = chest().subtract(c);
        Vec3 flat = new Vec3(back.x, 0.0d, back.z);
        // If the chest is straight above or below the partner's centre, the reverse of facing is
        // used.
        flat = flat.lengthSqr() < 1.0e-6d ? facing().scale(-1.0d) : flat.normalize();
        // The point sits 58% up the partner box, pushed toward the caster by 26% of its size.
        return new Vec3(c.x, b.minY + b.getYsize() * 0.58d, c.z).add(flat.scale(b.getSize() * 0.26d));
    }

    /** Where the nail tip is: up high, then driving down into the chest. */
    private Vec3 nailTip(float t) {
        Vec3 c = chest();
        if (t >= nailDrive) return c;
        float k = Math.min(1.0f, t / nailDrive);
        // Cubic ease, so the tip stays high and drops fast at the end. For height 1.8, lift starts
        // at 1.53, is about 1.34 at half time and is 0 at nailDrive.
        double lift = height() * 0.85d * (1.0f - k * k * k);
        return c.add(0.0d, lift, 0.0d);
    }

    /** How big the lump is: grows while drawn out, holds, then shrinks after it sinks. */
    private float lumpSize(float t) {
        if (t <= nailEnd) return 0.0f;
        if (t <= drawEnd) {
            float k = (t - nailEnd) / (float) (drawEnd - nailEnd);
            // Smoothstep of the draw progress; halfway through, the lump is half its full size of
            // 0.85 bodyHalf.
            return (float) (bodyHalf() * 0.85d * (k * k * (3.0f - 2.0f * k)));
        }
        if (t <= sinkTick) return (float) (bodyHalf() * 0.85d);
        // Linear shrink to zero by crossEnd.
        float k = Math.min(1.0f, (t - sinkTick) / (float) (crossEnd - sinkTick));
        return (float) (bodyHalf() * 0.85d * (1.0f - k));
    }

    /** Compression after impact: a mass dropped from height goes flat. */
    private float flatten(float t) {
        if (t <= sinkTick) return 0.0f;
        // Fully flat three ticks after landing. crossEnd is at least four ticks after sinkTick, so
        // this completes before the lump is gone.
        return Math.min(1.0f, (t - sinkTick) / (float) FLATTEN_TICKS);
    }

    /** Accumulated roll: slow while held, fast once it lets go. */
    private double tumble(float t) {
        // Both branches give drawEnd * 0.02 at drawEnd, so the roll has no jump; the rate goes
        // from 0.02 to 0.22 radians per tick.
        if (t <= drawEnd) return t * 0.02d;
        return drawEnd * 0.02d + (t - drawEnd) * 0.22d;
    }

    private Vec3 lumpAt(float t) {
        if (t <= nailEnd) return chest();
        if (t <= drawEnd) {
            // Eased rise from the chest to the hover point with a slight bob.
            float k = (t - nailEnd) / (float) (drawEnd - nailEnd);
            float e = k * k * (3.0f - 2.0f * k);
            return chest().lerp(hoverPoint(), e).add(0.0d, Math.sin(k * Math.PI) * 0.12d, 0.0d);
        }
        // Progress is clamped, so after sinkTick the lump rests on the anchor.
        float k = Math.min(1.0f, (t - drawEnd) / (float) (sinkTick - drawEnd));
        Vec3 from = hoverPoint();
        Vec3 to = anchorPoint();
        // Puts the peak at k = 0.5 at 1.6 bodyHalf above the hover point, unless that is under 0.6
        // bodyHalf above the midpoint. Hover y 3, anchor y 1, bodyHalf 0.45: arch 1.72, peak 3.72.
        double arch = Math.max(bodyHalf() * 0.6d, from.y + bodyHalf() * 1.6d - (from.y + to.y) * 0.5d);
        return new Vec3(
                from.x + (to.x - from.x) * k,
                from.y + (to.y - from.y) * k + Math.sin(k * Math.PI) * arch,
                from.z + (to.z - from.z) * k);
    }

    @Override
    protected void onTick() {
        // Decays on every tick, including the phases that return early.
        drive *= 0.85f;

        if (age == 1) {
            sound(chest(), SoundEvents.SOUL_SAND_STEP, 0.35f, 0.6f);
            sound(chest(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.5f);
        }

        // --- the nail comes down ---
        if (age < nailDrive) {
            // Every third tick while the nail descends; the return keeps everything below out of
            // this phase.
            if (age % 3 == 0) sound(chest(), SoundEvents.COPPER_HIT, 0.16f, 0.6f + rnd.nextFloat() * 0.3f);
            return;
        }
        if (age == nailDrive && !nailed) {
            nailed = true;
            drive = 1.0f;
            recoilSelf(0.7f, 0.0f);
            Vec3 c = chest();
            sound(c, SoundEvents.ANVIL_LAND, 0.5f, 0.55f);
            sound(c, SoundEvents.BONE_BLOCK_BREAK, 0.55f, 0.6f);
            sound(c, SoundEvents.SOUL_SAND_STEP, 0.45f, 0.5f);
            traumaNear(0.2f, 18.0d);

            for (int i = 0; i < 18; i++) {
                Vec3 out = jitter(1.0d).normalize();
                mote(c.add(out.scale(bodyHalf() * 0.4d)), out.scale(0.06d + rnd.nextDouble() * 0.1d),
                        14 + rnd.nextInt(8), 0.05f,
                        rnd.nextBoolean() ? WOUND : WOUND_PALE, VIOLET,
                        0.004f, 0.94f);
            }
            for (int i = 0; i < 6; i++) {
                puff(c.add(jitter(0.25d)), jitter(0.03d).add(0.0d, 0.015d, 0.0d),
                        22 + rnd.nextInt(8), 0.26f, 0.03f, LUMP_DARK, 0.3f);
            }
            // Ticks after this up to nailEnd match none of the blocks below, so the pause after
            // the impact is quiet.
            return;
        }

        // --- the lump is drawn up out of the chest ---
        if (age > nailEnd && age <= drawEnd) {
            braceSelf(0.5f);
            if (age == nailEnd + 1) {
                sound(chest(), SoundEvents.SLIME_ATTACK, 0.35f, 0.5f);
                sound(chest(), SoundEvents.SCULK_BLOCK_CHARGE, 0.35f, 0.6f);
            }
            // A wet dragging sound.
            if (age % 4 == 0) sound(lumpAt(age), SoundEvents.SOUL_SAND_STEP, 0.18f, 0.5f + rnd.nextFloat() * 0.2f);

            // Live lump position; hover is not stored yet here, so hoverPoint follows the head.
            Vec3 at = lumpAt(age);
            mote(at.add(jitter(lumpSize(age) * 0.9d)), jitter(0.02d).subtract(0.0d, 0.01d, 0.0d),
                    12 + rnd.nextInt(6), 0.045f, WOUND, WOUND_PALE, 0.002f, 0.95f);
            // Dark puffs shedding from the lump.
            puff(at.add(jitter(0.3d)), jitter(0.015d).subtract(0.0d, 0.012d, 0.0d),
                    20 + rnd.nextInt(8), 0.28f, 0.02f, LUMP_DARK, 0.24f);
        }

        // --- the cords snap: hover and landing points are fixed ---
        if (age == drawEnd && !drawn) {
            // Runs after the draw block on the same tick, so that tick's draw effects still use
            // the live hover point. From now on, hoverPoint, farSpan and anchorPoint return the
            // stored values.
            drawn = true;
            hover = hoverPoint();
            Entity far = partner();
            farSpan = far != null ? AbstractMoveFx.drawnBox(far).getSize() : bodyHalf() * 2.0d;
            anchor = anchorPoint();
            sound(hover, SoundEvents.CHAIN_BREAK, 0.45f, 0.6f);
            sound(hover, SoundEvents.SLIME_SQUISH, 0.35f, 0.5f);
            sound(hover, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.25f, 0.5f);
        }

        // The fall between the snap and the landing.
        if (age > drawEnd && age < sinkTick) {
            Vec3 at = lumpAt(age);
            if (age % 3 == 0) {
                sound(at, SoundEvents.SOUL_SAND_STEP, 0.16f, 0.5f);
                puff(at.add(jitter(0.3d)), jitter(0.02d), 22, 0.26f, 0.025f, LUMP_DARK, 0.22f);
            }
            mote(at.add(jitter(lumpSize(age))), jitter(0.03d), 12, 0.04f, WOUND, VIOLET, 0.003f, 0.95f);
        }

        // --- the lump lands and sinks ---
        if (age == sinkTick && !given) {
            given = true;
            sink = 1.0f;
            Vec3 at = anchorPoint();
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.5f);
            sound(at, SoundEvents.SLIME_SQUISH, 0.45f, 0.5f);
            sound(at, SoundEvents.SCULK_BLOCK_CHARGE, 0.4f, 0.5f);
            traumaNear(0.2f, 20.0d);
            for (int i = 0; i < 14; i++) {
                Vec3 out = jitter(1.0d).normalize();
                mote(at.add(out.scale(0.3d)), out.scale(0.05d + rnd.nextDouble() * 0.06d),
                        16 + rnd.nextInt(8), 0.05f, DULL_RED, VIOLET, 0.004f, 0.94f);
            }
        }
        // In the 26-tick example, sink is 1, 0.75, 0.5, 0.25 and 0 on ticks 22 to 26.
        if (given && age > sinkTick) sink = Math.max(0.0f, sink - sinkRate);

        if (age == crossEnd) sound(chest(), SoundEvents.BEACON_DEACTIVATE, 0.35f, 0.7f);
        // --- the wound drips ---
        if (age >= crossEnd && age % 5 == 0) {
            // From crossEnd on, every fifth tick a falling drip leaves the chest.
            Vec3 c = chest();
            sound(c, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.15f, 0.6f);
            mote(c.add(jitter(bodyHalf() * 0.3d)), new Vec3(0.0d, -0.06d, 0.0d).add(jitter(0.01d)),
                    18 + rnd.nextInt(6), 0.045f, WOUND, WOUND_PALE, 0.006f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Glowing layer; each helper checks its own time window.
        woundLight(buffer, cam, camLeft, camUp, t);
        lumpSeams(buffer, cam, camLeft, camUp, t);
        sinkRing(buffer, cam, camLeft, camUp, t);
        reducedOutline(buffer, cam, camLeft, camUp, t);
    }

    /** Pulsing glow at the wound once the nail is in. */
    private void woundLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < nailDrive) return;
        Vec3 c = chest();
        // Pulse factor between 0.44 and 1.0.
        float beat = 0.72f + 0.28f * (float) Math.sin(t * 0.26d);
        float a = (0.55f + 0.45f * drive) * beat * fade;
        // Ring radius is 0.3 bodyHalf at rest and 0.65 bodyHalf at full drive.
        float r = (float) (bodyHalf() * (0.3d + 0.35d * drive));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, 0.07f, WOUND, a, 18);
        // Five spokes from the wound out to 1.55 times the ring radius, turning 0.03 radians per
        // tick in the camera plane.
        for (int i = 0; i < 5; i++) {
            double ang = i * (Math.PI * 2.0d / 5.0d) + t * 0.03d;
            Vec3 out = MoveFxDraw.onRing(c, new Vec3(camLeft.x, camLeft.y, camLeft.z),
                    new Vec3(camUp.x, camUp.y, camUp.z), r * 1.55f, ang);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c, out, 0.055f, WOUND_PALE, a * 0.8f);
        }
        // Shock ring: its radius goes from 1.5 r at drive 1 toward 6 r as drive decays, and it
        // fades as it grows. With drive's 0.85 decay it lasts about 19 ticks.
        if (drive > 0.05f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * (1.5f + (1.0f - drive) * 4.5f),
                    0.1f, WOUND, 0.6f * drive * fade, 22);
        }
    }

    /** Glowing seams wrapped around the lump, plus a faint shell. */
    private void lumpSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float s = lumpSize(t);
        // Hidden while the lump is tiny: before it leaves the chest and near the end of its
        // shrink.
        if (s <= 0.03f) return;
        Vec3 at = lumpAt(t);
        for (int i = 0; i < LUMP_SEAMS; i++) {
            // Seams start 1.7 radians apart and each spans 1.4 radians around the vertical; the
            // time term slowly turns them.
            double a0 = t * 0.05d + i * 1.7d;
            Vec3 p0 = at.add(Math.cos(a0) * s, Math.sin(a0 * 0.7d) * s * 0.8d, Math.sin(a0) * s);
            Vec3 p1 = at.add(Math.cos(a0 + 1.4d) * s, Math.sin(a0 * 1.1d + 0.6d) * s * 0.8d,
                    Math.sin(a0 + 1.4d) * s);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, s * 0.16f, WOUND, 0.5f * fade);
        }
        // Faint shell around the lump.
        FxGeometry.sphereBand(buffer, cam, at, UP, s * 1.18f, -1.5707964f, 1.5707964f, 3, 10,
                VIOLET, NAIL_EDGE, 0.14f * fade, 0.1f * fade);
    }

    /** The dark opening where it landed. */
    private void sinkRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Needs the landing to have happened and some sink left.
        if (t < sinkTick || sink <= 0.03f) return;
        Vec3 at = anchorPoint();
        // Shrinks as the sink fades.
        float open = (float) (farSpan() * 0.9d * sink);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, open,
                0.13f, DULL_RED, 0.65f * sink * fade, 22);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (farSpan() * 0.55d * sink),
                0.08f, VIOLET, 0.45f * sink * fade, 18);
    }

    /** Closing the body: the shape goes thin. */
    private void reducedOutline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < crossEnd) return;
        // Progress from crossEnd to endTick; endTick is at least OUTLINE_ARCS ticks later, so the
        // divisor is positive.
        float k = Math.min(1.0f, (t - crossEnd) / (float) (endTick - crossEnd));
        Vec3 c = center();
        for (int m = 0; m < OUTLINE_ARCS; m++) {
            // The arcs are spread over a full turn. Each arc runs pole to pole on one side only,
            // so together they cover the whole shell.
            double lon = m * (2 * Math.PI / OUTLINE_ARCS) + t * 0.01d;
            // The red outline fades out while the smaller violet one brightens from 0.2 to 0.5, so
            // the shape reads as shrinking.
            arcOnShell(buffer, cam, camLeft, camUp, c, lon, 1.06d, DULL_RED, 0.4f * (1.0f - k) * fade, 0.05f);
            arcOnShell(buffer, cam, camLeft, camUp, c, lon, 0.78d, VIOLET, (0.2f + 0.3f * k) * fade, 0.06f);
        }
    }

    private void arcOnShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 c,
            double lon, double swell, int color, float alpha, float width) {
        // Skipped when nearly transparent; at fade 1 the red arcs vanish once k reaches 0.95.
        if (alpha <= 0.02f) return;
        // Ellipsoid half-axes are the body box halves times swell, each at least 0.3.
        double rx = Math.max(0.3d, body().getXsize() * 0.5d * swell);
        double ry = Math.max(0.3d, body().getYsize() * 0.5d * swell);
        double rz = Math.max(0.3d, body().getZsize() * 0.5d * swell);
        // Points are clamped just above feet level, so arcs never dip below it.
        double floor = feet().y + 0.06d;
        Vec3 prev = null;
        for (int i = 0; i <= OUTLINE_SEGS; i++) {
            // Latitude runs from -1.3 to 1.3 radians in seven steps, giving eight points.
            double lat = -1.3d + 2.6d * i / (double) OUTLINE_SEGS;
            Vec3 p = new Vec3(c.x + Math.cos(lat) * Math.cos(lon) * rx,
                    Math.max(floor, c.y + Math.sin(lat) * ry),
                    c.z + Math.cos(lat) * Math.sin(lon) * rz);
            if (prev != null) FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, width, color, alpha);
            prev = p;
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Solid layer; each helper returns early outside its own window.
        nail(fog, cam, t);
        mass(fog, cam, t);
        cords(fog, cam, t);
    }

    /** The nail: driven in, then sunk flush and faded out. */
    private void nail(VertexConsumer fog, Vec3 cam, float t) {
        // Gone six ticks after seating.
        if (t > nailDrive + 6) return;
        // Reaches full length at 60% of nailDrive.
        float grow = Math.min(1.0f, t / (nailDrive * 0.6f));
        float hold = t <= nailDrive ? 1.0f : Math.max(0.0f, 1.0f - (t - nailDrive) / 6.0f);
        Vec3 tip = nailTip(t);
        // Sinks flush after it seats.
        float sunk = t <= nailDrive ? 0.0f : Math.min(1.0f, (t - nailDrive) / 6.0f);
        // Length is 0.42 of the height, at least 0.55; height 1.8 gives 0.756.
        double len = Math.max(0.55d, height() * 0.42d) * grow * (1.0f - 0.85f * sunk);
        Vec3 head = tip.add(0.0d, len, 0.0d);
        // Wedge pointing down, with a capped head on top.
        FxGeometry.shard(fog, cam, head, tip, (float) (len * 0.13d), NAIL_EDGE, NAIL_DARK, 0.95f * hold * fade);
        // The cap is a tenth of the length tall and tapers from 0.22 to 0.2 of the length; the
        // disc closes its top.
        FxGeometry.cylinder(fog, cam, head, head.add(0.0d, len * 0.1d, 0.0d),
                (float) (len * 0.22d), (float) (len * 0.2d), 6, NAIL_EDGE, NAIL_DARK, 0.95f * hold * fade, 0.95f * hold * fade);
        FxGeometry.disc(fog, cam, head.add(0.0d, len * 0.1d, 0.0d), UP, (float) (len * 0.2d),
                6, NAIL_DARK, NAIL_EDGE, 0.9f * hold * fade, 0.9f * hold * fade);
    }

    /**
     * The lump itself. Dark and lobed; the impact flattens it.
     */
    private void mass(VertexConsumer fog, Vec3 cam, float t) {
        float s = lumpSize(t);
        if (s <= 0.03f) return;
        Vec3 at = lumpAt(t);
        double roll = tumble(t);
        float fl = flatten(t);
        // Squash on impact: wider and lower once it has landed.
        float squash = 1.0f - 0.7f * fl;
        float spread = 1.0f + 0.3f * fl;
        FxGeometry.boulder(fog, cam, at, s * spread, s * 0.86f * squash, s * 0.94f * spread,
                0.4f, LUMP_SEED, roll, LUMP, LUMP_DARK, 0.96f * fade);
        // Three attached lobes.
        for (int i = 0; i < 3; i++) {
            // Lobes are 2.1 radians apart, orbit at 0.85 of the size and turn 1.4 times as fast as
            // the roll. Each gets its own seed and spins against the main body.
            double a = roll * 1.4d + i * 2.1d;
            Vec3 knob = at.add(Math.cos(a) * s * 0.85d * spread, Math.sin(a * 0.8d) * s * 0.55d * squash,
                    Math.sin(a) * s * 0.85d * spread);
            FxGeometry.boulder(fog, cam, knob, s * 0.46f * spread, s * 0.42f * squash, s * 0.44f * spread,
                    0.45f, LUMP_SEED + i * 31L, -roll, LUMP, LUMP_DARK, 0.94f * fade);
        }
    }

    /**
     * The cords the lump is hauled up by, from the wound to the lump. They bow
     * outward while pulling, and after they snap short stubs shrink away.
     */
    private void cords(VertexConsumer fog, Vec3 cam, float t) {
        // Gone CORD_SNAP ticks after the snap.
        if (t > drawEnd + CORD_SNAP) return;
        Vec3 from = chest();
        if (t <= drawEnd) {
            float s = lumpSize(t);
            if (s <= 0.03f) return;
            Vec3 to = lumpAt(t);
            for (int i = 0; i < CORDS; i++) {
                // Cords are 90 degrees apart and turn 0.04 radians per tick.
                double ang = i * (Math.PI * 0.5d) + t * 0.04d;
                Vec3 prev = from;
                for (int k = 1; k <= CORD_SEGS; k++) {
                    double u = k / (double) CORD_SEGS;
                    // Bow is zero at both ends, so each cord meets the chest and the lump. It
                    // peaks midway at 0.55 s and sags down by 35% of that.
                    double bow = Math.sin(u * Math.PI) * s * 0.55d;
                    Vec3 p = from.lerp(to, u).add(Math.cos(ang) * bow, -bow * 0.35d, Math.sin(ang) * bow);
                    // Radius tapers along the cord from 0.16 s at the chest. r1 is taken slightly
                    // further along, so each segment narrows, ending near 0.08 s at the lump.
                    float r0 = (float) (s * 0.16d * (1.0d - u * 0.45d));
                    float r1 = (float) (s * 0.16d * (1.0d - (u + 0.1d) * 0.45d));
                    FxGeometry.cylinder(fog, cam, prev, p, r0, Math.max(0.01f, r1), 4,
                            LUMP, LUMP_DARK, 0.9f * fade, 0.9f * fade);
                    prev = p;
                }
            }
            return;
        }
        // After snapping, short stubs shrink away.
        float k = Math.min(1.0f, (t - drawEnd) / (float) CORD_SNAP);
        // Stub length starts at 1.1 bodyHalf, at least 0.15, and falls linearly to 0 over
        // CORD_SNAP ticks.
        double stub = Math.max(0.15d, bodyHalf() * 1.1d) * (1.0f - k);
        if (stub <= 0.03d) return;
        Vec3 away = hoverPoint().subtract(from);
        // Stubs point toward the hover point, or straight up if it coincides with the chest.
        away = away.lengthSqr() < 1.0e-6d ? UP : away.normalize();
        for (int i = 0; i < CORDS; i++) {
            double ang = i * (Math.PI * 0.5d);
            Vec3 lateral = new Vec3(Math.cos(ang), 0.0d, Math.sin(ang));
            // Each stub is splayed sideways in its own cord direction by 35% of its length.
            Vec3 end = from.add(away.scale(stub)).add(lateral.scale(stub * 0.35d));
            // Radius shrinks with the stub; the tip is 40% of the base, at least 0.01.
            float r0 = (float) (bodyHalf() * 0.14d * (1.0f - k));
            FxGeometry.cylinder(fog, cam, from, end, r0, Math.max(0.01f, r0 * 0.4f), 4,
                    LUMP, LUMP_DARK, 0.9f * fade, 0.6f * fade);
        }
    }
}
