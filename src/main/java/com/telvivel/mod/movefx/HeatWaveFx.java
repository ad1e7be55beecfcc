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
 * Heatwave: a hot, dry gust rolling across the ground from the caster to the
 * target as one continuous wave of grit and embers.
 *
 * Four beats on one timeline, all scaled to the live duration via {@link #beat(int)}:
 *
 *   DRAFT  - the air in front of the caster starts heaving: grit ribbons
 *            combing a fan, embers drawn up off the ground and a low heave disc
 *   ROLL   - the wave shears off and rolls toward the target: a banded wall,
 *            stacked grit ribbons, a lower rank of ribbons at the crest foot,
 *            a bright ground strip behind it, embers and dust shed off the crest
 *   SCORCH - the crest reaches the target, then a second, harder crest breaks
 *            over them; blisters open on the lee flank and flame licks ride the body
 *   AFTER  - the field smoulders: hot patches pop, steam rises off the target,
 *            heat shimmer lines fade out
 */
final class HeatWaveFx extends AbstractMoveFx {

    // Palette
    private static final int EMBER_GOLD = 0xFFFFD268; // hot grain in the flow
    private static final int ORANGE = 0xFFFFA45C; // glowing body
    private static final int RED = 0xFFD8380C; // wall body
    private static final int DEEP = 0xFF771904; // smoked band
    private static final int HAZE = 0xFFFFE0C4; // heated pale / the shimmer
    private static final int PALE = 0xFFFFE9CC; // hottest pale in the crest
    private static final int SOOT = 0xFF2B241E; // dust shed off the crest
    private static final int STEAM = 0xFF6C6560; // lingering, on the field

    private static final int NOMINAL = 66; // nominal duration the beats below are quoted against
    private static final int DRAFT_START = 1; // the air starts heaving
    private static final int DRAFT_END = 12; // gather complete
    private static final int WAVE_TICK = 12; // the wave shears off and rolls
    private static final int SCORCH_TICK = 34; // reaches the target
    private static final int CREST_GAP = 5; // delay of the second, harder crest
    private static final int SCORCH_END = 44; // held burning
    private static final int AFTER_END = 66; // the field finishes smouldering
    private static final int FAN_RIBBONS = 14; // grit ribbons combing the fan
    private static final int FAN_POINTS = 6;
    private static final double FAN_SPREAD = Math.toRadians(52); // azimuth half-spread of the draft fan
    private static final int FRONT_SEGMENTS = 22; // wall segments across the full crest width
    private static final double FRONT_RIBBONS_PER_BLOCK = 5.0; // flow density along the crest
    private static final int FRONT_RIBBON_CAP = 140;
    private static final int FRONT_POINTS = 6; // flow-line control points
    private static final int FRONT_RANK_POINTS = 4; // low ribbon shed at the crest foot
    private static final int SHIMMER_RIBBONS = 26; // rising heat lines over the field
    private static final int SHIMMER_POINTS = 5;
    private static final int PATCHES = 16; // hot markers on the field
    private static final int PATCH_SIDES = 10;
    private static final int BODY_LICKS = 12; // flame licks around the body during the burn
    private static final int BLISTER_MAX = 10; // blisters alive at once
    private static final int BLISTER_SIDES = 10; // blister ring polygon
    private static final int BLISTER_LIFE = 11; // blister lifetime in ticks
    private static final int DISSIPATE = 12;

    private static final double NOMINAL_PACE = 1.0; // blocks/tick at the nominal duration
    private static final int MIN_CROSSING = 6; // minimum ticks for the wave to cross the gap
    private static final double BLISTER_HULL = 0.58; // fraction of the box extents used to place spots on the hull

    private static final class Blister {
        double cos; // outward direction on the box plane
        double sin;
        double ny; // height fraction
        int born;
        float radius;
    }

    private final List<Blister> blisters = new ArrayList<>();

    /** ground level the wave travels on: the bottom of the target's box */
    private final double groundY;
    private final double gap; // caster to target on the ground plane
    private final double halfWidth; // the advancing front, both ways
    private final double frontHeight; // wave height at the front
    private final double pace; // blocks per tick
    private final Vec3 march; // unit, caster to target on the ground plane
    private final Vec3 lateral; // unit, crest direction
    private final Vec3 origin; // where the wave is born (caster's feet + a step)
    /** ground anchors for the lingering field FX (randomised once) */
    private final Vec3 fieldCenter;
    private final double fieldRadius;
    private final Vec3[] shimmerAt = new Vec3[SHIMMER_RIBBONS];
    private final float[] shimmerPhase = new float[SHIMMER_RIBBONS];
    private final Vec3[] patchAt = new Vec3[PATCHES];
    private final float[] patchRadius = new float[PATCHES];

    /** nominal beats scaled to the live duration */
    private final int draftEnd;
    private final int waveTick;
    private final int scorchTick;
    private final int secondCrest;
    private final int scorchEnd;
    private final int afterEnd;
    private float crestFlash;
    private boolean opened;
    private boolean firstCrest;
    private boolean secondDone;

    HeatWaveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // the path is measured on the ground plane, from the caster's feet
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // The gap is floored at 6 blocks, so a target standing on the caster still gets a visible
        // roll and halfWidth, fieldRadius and the crossing time never collapse.
        gap = Math.max(6.0, flat.length());
        // When the caster and target share a column the flat vector is zero and normalize would
        // give no direction, so the march falls back to +X.
        march = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        // This is the march turned 90 degrees in the ground plane, so march, lateral and up form a
        // right-handed frame for placing crest points.
        lateral = new Vec3(-march.z, 0, march.x);
        origin = feet.add(march.scale(1.2));
        // Half the crest width follows the gap but stays between 10 and 24 blocks. A 6 block gap
        // gives 10, and a 30 block gap gives 24.
        halfWidth = Math.min(24.0, Math.max(10.0, gap * 0.9));
        frontHeight = Math.max(4.5, targetBox.getYsize() * 2.4);
        fieldCenter = feet.add(flat.scale(0.5));
        fieldRadius = gap * 0.6 + 8.0;

        // The beats are clamped in order: draftEnd <= waveTick < scorchTick < secondCrest <
        // scorchEnd < afterEnd. Short durations then never reorder or merge phases that onTick
        // tests with ==.
        draftEnd = Math.max(5, beat(DRAFT_END));
        waveTick = Math.max(draftEnd, beat(WAVE_TICK));
        // the roll moves at a duration-scaled pace; the crest lands after the
        // crossing time, capped so it never lands later than the nominal schedule allows
        pace = NOMINAL_PACE * NOMINAL / duration;
        // The crest counts as arrived about 3.2 blocks short of the gap, since frontPoint bows the
        // middle 2 blocks ahead and the target has width. The result is never below MIN_CROSSING,
        // so even a very fast pace holds the crest for at least 6 ticks.
        int cross = Math.max(MIN_CROSSING, (int) Math.ceil((gap - 3.2) / pace));
        // The crest lands at the crossing time but no later than beat(66)-16, and never sooner
        // than 6 ticks after the wave opens. At the nominal 66 ticks with a 20 block gap: pace
        // 1.0, cross = ceil(16.8) = 17, so the crest lands at min(max(18, 50), 29) = 29.
        scorchTick = Math.min(Math.max(waveTick + 6, beat(NOMINAL) - 16), waveTick + cross);
        // The second crest trails the first by CREST_GAP scaled to the duration, at least 2 ticks.
        // It is 5 at 66 ticks and 2 at 20 ticks.
        secondCrest = scorchTick + Math.max(2, Math.round(CREST_GAP * duration / (float) NOMINAL));
        scorchEnd = Math.max(secondCrest + 3, beat(SCORCH_END));
        // The smoulder lasts at least 10 ticks past the burn, so the fade divisors in
        // renderShimmer and renderBody stay non-zero.
        afterEnd = Math.max(scorchEnd + 10, beat(AFTER_END));

        for (int i = 0; i < SHIMMER_RIBBONS; i++) {
            shimmerAt[i] = scatter();
            shimmerPhase[i] = rnd.nextFloat() * 6.2f;
        }
        for (int i = 0; i < PATCHES; i++) {
            patchAt[i] = scatter();
            patchRadius[i] = 0.7f + rnd.nextFloat() * 1.5f;
        }
    }

    /** a nominal tick quote scaled to the live duration, rounded, floored at 1 */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private Vec3 scatter() {
        double a = rnd.nextDouble() * Math.PI * 2;
        // The square root of a uniform value spreads points evenly over the disc area instead of
        // bunching them at the centre.
        double r = Math.sqrt(rnd.nextDouble()) * fieldRadius;
        // The point is lifted 0.04 above the ground so that discs drawn here don't z-fight with
        // the terrain.
        return new Vec3(fieldCenter.x + Math.cos(a) * r, groundY + 0.04, fieldCenter.z + Math.sin(a) * r);
    }

    /** crest distance along the march, or -1 before the wave opens */
    private double frontDist(float t) {
        if (t < waveTick) {
            return -1;
        }
        return (t - waveTick) * pace;
    }

    /** crest life: ramps up on the walk, bleeding off once it passes the target */
    private float frontLife(float t) {
        double d = frontDist(t);
        if (d < 0) {
            return 0;
        }
        // Life starts bleeding off 1.2 blocks before the crest reaches the full gap, then reaches
        // zero after another 12 ticks' worth of travel.
        double past = d - (gap - 1.2);
        if (past <= 0) {
            // This ramp starts at 0.35 so the crest is visible the moment it opens, and it reaches
            // full strength after 1.3 blocks.
            return Math.min(1f, (float) (d / 2.0 + 0.35));
        }
        return Math.max(0f, 1f - (float) (past / (DISSIPATE * pace)));
    }

    /** crest point at lateral position {@code u} in [-1,1], {@code dist} blocks ahead */
    private Vec3 frontPoint(double u, double dist) {
        // crest bows forward in the middle
        double bow = 2.0 * Math.cos(u * Math.PI / 2);
        return origin.add(march.scale(dist + bow)).add(lateral.scale(u * halfWidth)).add(0, 0.02, 0);
    }

    @Override
    protected void onTick() {
        crestFlash *= 0.85f;
        // Blisters are pruned before any new one opens, so BLISTER_MAX counts only live rings.
        blisters.removeIf(b -> age - b.born >= BLISTER_LIFE);

        // --- DRAFT: the air in front of the caster starts heaving ---
        if (age >= DRAFT_START && age < waveTick) {
            // The Math.max(1, ...) guard keeps the divisor non-zero if draftEnd ever equals
            // DRAFT_START.
            float f = (age - DRAFT_START) / (float) Math.max(1, draftEnd - DRAFT_START);
            if (age == DRAFT_START) {
                sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.95f, 0.8f);
                sound(source, SoundEvents.BREEZE_WHIRL, 0.85f, 0.7f);
            }
            if (age % 4 == 0) {
                sound(source, SoundEvents.ELYTRA_FLYING, 0.5f, 0.6f + 0.4f * f);
            }
            if (age % 5 == 0) {
                sound(origin, SoundEvents.FIRE_AMBIENT, 0.5f * f, 0.5f);
            }
            // embers lifting off the ground in front of the caster
            for (int i = 0; i < 3; i++) {
                double u = (rnd.nextDouble() - 0.5) * 2;
                Vec3 at = origin.add(march.scale(1.0 + rnd.nextDouble() * 4.0 * (0.3 + f)))
                        .add(lateral.scale(u * 3.0 * (0.3 + f)));
                mote(at, new Vec3(0, 0.09 + rnd.nextDouble() * 0.07, 0).add(march.scale(0.03)),
                        16 + rnd.nextInt(10), 0.06f, EMBER_GOLD, ORANGE, -0.004f, 0.96f);
            }
            gatherSelf(0.4f + 0.5f * f);
            braceSelf(0.4f + 0.3f * f);
        }

        // --- the walk begins ---
        if (age == waveTick && !opened) {
            opened = true;
            thrustSelf(0);
            sound(origin, SoundEvents.FIRECHARGE_USE, 0.95f, 0.5f);
            sound(origin, SoundEvents.BREEZE_SHOOT, 0.9f, 0.5f);
            sound(origin, SoundEvents.RAVAGER_ROAR, 0.6f, 0.55f);
            traumaNear(0.2f, 30);
        }

        // --- ROLL: world cues at the crest ---
        double dist = frontDist(age);
        float life = frontLife(age);
        // Below 0.02 life the crest is skipped entirely, matching the same cut in renderFront so
        // sound and visuals stop together.
        if (dist >= 0 && life > 0.02f) {
            Vec3 mid = frontPoint(0, dist);
            if (age % 3 == 0) {
                float k = (float) Math.min(1.0, dist / gap);
                sound(mid, SoundEvents.FIRE_AMBIENT, 0.9f * life, 0.45f + 0.4f * k);
            }
            if (age % 5 == 0) {
                sound(mid, SoundEvents.LAVA_AMBIENT, 0.7f * life, 0.5f);
                traumaNear(0.07f * life, 32);
            }
            // crest embers thrown up off the ground
            for (int i = 0; i < 5; i++) {
                double u = (rnd.nextDouble() - 0.5) * 2;
                Vec3 at = frontPoint(u, dist - rnd.nextDouble() * 1.5);
                mote(at.add(0, 0.05, 0), march.scale(pace * 0.5).add(0, 0.1 + rnd.nextDouble() * 0.08, 0),
                        14 + rnd.nextInt(10), 0.07f, rnd.nextBoolean() ? EMBER_GOLD : ORANGE,
                        RED, -0.003f, 0.96f);
            }
            // slow dust billow shed off the crest into the wake
            if (age % 2 == 0) {
                double u = (rnd.nextDouble() - 0.5) * 2;
                puff(frontPoint(u, dist - 1.0).add(0, frontHeight * 0.5, 0), march.scale(0.03).add(0, 0.05, 0),
                        30 + rnd.nextInt(16), 0.5f, 0.06f, SOOT, 0.16f * life);
            }
        }

        // --- SCORCH: the crest hits the target ---
        if (age == scorchTick && !firstCrest) {
            firstCrest = true;
            crestFlash = 1.0f;
            strikeTarget(1.2f, React.SCORCH);
            traumaNear(0.35f, 30);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.CAMPFIRE_CRACKLE, 1.0f, 0.65f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.65f, 0.85f);
        }
        // --- SECOND CREST: harder, breaks over the target ---
        if (age == secondCrest && !secondDone) {
            secondDone = true;
            crestFlash = 1.0f;
            strikeTarget(1.3f, React.WOOZY);
            traumaNear(0.6f, 34);
            sound(impactPoint, SoundEvents.BLAZE_SHOOT, 0.95f, 0.45f);
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.75f, 0.8f);
            sound(impactPoint, SoundEvents.FIRE_AMBIENT, 1.0f, 0.4f);
            // a radial rush of heat off the body
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.18).add(0, 0.2 + rnd.nextDouble() * 0.18, 0),
                        20 + rnd.nextInt(14), 0.08f, EMBER_GOLD, RED, 0.012f, 0.96f);
            }
        }

        // The burn starts on the first crest, not on a tick compare, so it always follows the
        // strike.
        if (firstCrest && age < scorchEnd) {
            pressTarget(0.45f);
            // Opening a blister on even ticks with an 11 tick life keeps at most about 6 alive,
            // under BLISTER_MAX.
            if (blisters.size() < BLISTER_MAX && age % 2 == 0) {
                openBlister();
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.8f, 0.8f + rnd.nextFloat() * 0.4f);
                puff(onTargetBody().add(0, targetBox.getYsize() * 0.4, 0), new Vec3(0, 0.09, 0).add(jitter(0.03)),
                        30 + rnd.nextInt(14), 0.34f, 0.05f, STEAM, 0.26f);
            }
        }

        // --- AFTER: the field smoulders ---
        if (age >= scorchEnd && age < afterEnd) {
            if (age % 6 == 0) {
                Vec3 at = patchAt[rnd.nextInt(PATCHES)];
                sound(at, SoundEvents.LAVA_POP, 0.55f, 0.7f + rnd.nextFloat() * 0.5f);
                mote(at.add(0, 0.1, 0), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(12), 0.06f, ORANGE, DEEP, -0.002f, 0.96f);
            }
            if (age % 3 == 0) {
                puff(onTargetBody().add(0, targetBox.getYsize() * 0.5, 0), new Vec3(0, 0.1, 0).add(jitter(0.025)),
                        34 + rnd.nextInt(16), 0.36f, 0.055f, STEAM, 0.28f);
            }
        }

        // --- the heat dies out ---
        if (age == afterEnd - 2) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.85f, 0.85f);
        }
    }

    private void openBlister() {
        Blister b = new Blister();
        // placed on the lee flank, within +-0.6*PI of the direction facing away from the march
        double windward = Math.atan2(-march.z, -march.x);
        double a = windward + (rnd.nextDouble() - 0.5) * Math.PI * 1.2;
        b.cos = Math.cos(a);
        b.sin = Math.sin(a);
        b.ny = 0.15 + rnd.nextDouble() * 0.7;
        b.born = age;
        // The radius scales with the box size but is floored at a 0.5 block base, so small targets
        // still get readable rings.
        b.radius = (float) (Math.max(0.5, targetBox.getSize() * 0.5) * (0.18 + rnd.nextDouble() * 0.2));
        blisters.add(b);
    }

    /** outward spot on the target's box hull */
    private Vec3 fromBox(Blister b) {
        Vec3 c = targetBox.getCenter();
        return new Vec3(c.x + b.cos * targetBox.getXsize() * BLISTER_HULL, targetBox.minY + b.ny * targetBox.getYsize(),
                c.z + b.sin * targetBox.getZsize() * BLISTER_HULL);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderDraft(buffer, cam, camLeft, camUp, t);
        renderFront(buffer, cam, camLeft, camUp, t);
        renderBody(buffer, cam, camLeft, camUp, t);
        renderShimmer(buffer, cam, camLeft, camUp, t);
    }

    // --- DRAFT: grit ribbons combing a fan in front of the caster ---
    private void renderDraft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The draft keeps drawing for 4 ticks after the wave opens, fading out in that window.
        if (t < DRAFT_START || t > waveTick + 4) {
            return;
        }
        float grown = Math.min(1f, (t - DRAFT_START) / (float) Math.max(1, draftEnd - DRAFT_START));
        float out = t <= waveTick ? 1f : Math.max(0f, 1f - (t - waveTick) / 4f);
        float alpha = grown * out * fade;
        if (alpha <= 0.02f) {
            return;
        }
        // ribbons combing the fan, floating up off the ground
        double reach = 1.6 + 3.6 * grown;
        Vec3[] pts = new Vec3[FAN_POINTS];
        for (int i = 0; i < FAN_RIBBONS; i++) {
            double k = (i / (FAN_RIBBONS - 1.0)) * 2 - 1;
            double a = k * FAN_SPREAD;
            Vec3 outDir = march.scale(Math.cos(a)).add(lateral.scale(Math.sin(a)));
            // The side ribbons sit closer in than the centre ones, which gives the fan a rounded
            // front.
            Vec3 foot = origin.add(outDir.scale(reach * (0.5 + 0.5 * Math.abs(Math.cos(a))))).add(0, 0.03, 0);
            for (int p = 0; p < FAN_POINTS; p++) {
                double u = p / (FAN_POINTS - 1.0);
                double sway = Math.sin(t * 0.36 + i * 1.7 + u * 4.8) * 0.75 * u;
                pts[p] = foot.add(outDir.scale(sway)).add(0, u * frontHeight * 0.75, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.26f, 0.04f, HAZE, PALE, 0.34f * alpha, 0);
        }
        // the low heave disc growing with the gather
        FxGeometry.disc(buffer, cam, origin.add(march.scale(reach * 0.8)).add(0, 0.03, 0), new Vec3(0, 1, 0),
                (float) (reach * 0.9), 24, RED, DEEP, 0.16f * alpha, 0);
    }

    // --- ROLL: the crest - banded wall, stacked grit ribbons, a low rank at
    //     the crest foot and a bright ground strip trailing behind ---
    private void renderFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double dist = frontDist(t);
        float life = frontLife(t);
        if (dist < 0 || life <= 0.02f) {
            return;
        }

        float alpha = life * fade;

        // banded wall along the crest, wobbling in height
        Vec3 prev = frontPoint(-1, dist);
        for (int i = 1; i <= FRONT_SEGMENTS; i++) {
            double u = -1 + 2.0 * i / FRONT_SEGMENTS;
            Vec3 next = frontPoint(u, dist);
            float wobble = 1f + 0.22f * (float) Math.sin(u * 7 + t * 0.5);
            float h = (float) frontHeight * wobble;
            FxGeometry.wall(buffer, cam, prev, next, h * 1.45f, ORANGE, HAZE, 0.13f * alpha, 0.03f * alpha); // taller, fainter outer band
            FxGeometry.wall(buffer, cam, prev, next, h, RED, EMBER_GOLD, 0.32f * alpha, 0.1f * alpha);
            prev = next;
        }

        // stacked ribbons rising along the crest
        int ribbons = (int) Math.min(FRONT_RIBBON_CAP, halfWidth * FRONT_RIBBONS_PER_BLOCK);
        Vec3[] pts = new Vec3[FRONT_POINTS];
        for (int i = 0; i < ribbons; i++) {
            // A single ribbon would divide by zero, so it sits at the centre instead.
            double u = ribbons == 1 ? 0 : (i / (ribbons - 1.0)) * 2 - 1;
            double drift = Math.sin(t * 0.21 + i * 2.3) * 0.5;
            Vec3 foot = frontPoint(u, dist + drift);
            for (int p = 0; p < FRONT_POINTS; p++) {
                double k = p / (FRONT_POINTS - 1.0);
                double sway = Math.sin(t * 0.34 + i * 1.9 + k * 5.2) * 1.1 * k;
                pts[p] = foot.add(march.scale(sway * 0.7)).add(lateral.scale(sway * 0.5))
                        .add(0, k * frontHeight * 1.55, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.3f, 0.04f, HAZE, PALE, 0.4f * alpha, 0);
        }

        // a lower, offset rank of ribbons shed just behind the crest foot
        int rank = Math.max(1, ribbons / 2);
        Vec3[] rankPts = new Vec3[FRONT_RANK_POINTS];
        for (int i = 0; i < rank; i++) {
            double u = rank == 1 ? 0 : (i / (rank - 1.0)) * 2 - 1;
            // The rank is shifted by half a slot so its ribbons fall between the upper ones, 1
            // block behind the crest.
            Vec3 foot = frontPoint(u + 0.5 / rank, dist - 1.0);
            for (int p = 0; p < FRONT_RANK_POINTS; p++) {
                double k = p / (FRONT_RANK_POINTS - 1.0);
                double sway = Math.sin(t * 0.29 + i * 2.7 + k * 4.4) * 0.9 * k;
                rankPts[p] = foot.add(march.scale(sway * 0.6)).add(lateral.scale(sway * 0.4)).add(0,
                        k * frontHeight * 0.8, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rankPts, 0.22f, 0.03f, HAZE, PALE, 0.3f * alpha, 0);
        }

        // bright ground strip trailing the crest, fading out behind it
        Vec3 a0 = frontPoint(-1, dist);
        double back = 3.0;
        for (int i = 1; i <= FRONT_SEGMENTS; i++) {
            double u = -1 + 2.0 * i / FRONT_SEGMENTS;
            Vec3 b0 = frontPoint(u, dist);
            Vec3 a1 = a0.subtract(march.scale(back));
            Vec3 b1 = b0.subtract(march.scale(back));
            FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, EMBER_GOLD, 0.85f * alpha, b0.x, b0.y, b0.z, EMBER_GOLD,
                    0.85f * alpha, b1.x, b1.y, b1.z, DEEP, 0, a1.x, a1.y, a1.z, DEEP, 0);
            a0 = b0;
        }
    }

    // --- SCORCH -> AFTER: glowing bands around the body, flame licks while it
    //     burns and the blister rings ---
    private void renderBody(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!firstCrest) {
            return;
        }
        // The glow fades linearly from the first crest to afterEnd. The divisor is positive
        // because of the beat clamps.
        float lit = Math.max(0f, 1f - (t - scorchTick) / (float) (afterEnd - scorchTick)) * fade;
        if (lit <= 0.02f) {
            return;
        }
        double r = Math.max(0.6, targetBox.getSize() * 0.5);
        double h = Math.max(1.2, targetBox.getYsize());

        // pulsing heat bands around the body
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.4);
        float[][] belts = {{-0.5f, -0.25f}, {-0.1f, 0.1f}, {0.3f, 0.5f}};
        for (float[] belt : belts) {
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0), (float) (r * 1.06), belt[0],
                    belt[1], 1, 14, DEEP, RED, 0.3f * lit * pulse, 0.3f * lit * pulse);
        }

        // The licks cool from full at scorchTick to zero at scorchEnd.
        float hot = Math.min(1f, Math.max(0f, (scorchEnd - t) / (float) (scorchEnd - scorchTick)));
        if (hot > 0.02f) {
            // flame licks circling the hull, leaning along the march
            Vec3 c = targetBox.getCenter();
            Vec3 rise = march.add(0, 0.35, 0).normalize();
            for (int i = 0; i < BODY_LICKS; i++) {
                double a = i * (Math.PI * 2 / BODY_LICKS) + t * 0.12;
                double ny = 0.3 + 0.25 * (i % 3);
                Vec3 at = new Vec3(c.x + Math.cos(a) * targetBox.getXsize() * BLISTER_HULL,
                        targetBox.minY + ny * targetBox.getYsize(), c.z + Math.sin(a) * targetBox.getZsize() * BLISTER_HULL);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise, (float) (h * 0.3), 0.16f, RED,
                        EMBER_GOLD, 0.7f * hot * fade, (float) (t * 0.5 + i * 1.9));
            }
        }

        // blisters: one expanding, fading ring each
        for (Blister b : blisters) {
            float k = (t - b.born) / (float) BLISTER_LIFE;
            // Render time t can fall outside the tick window in which the blister lived, so such
            // blisters are skipped.
            if (k < 0 || k > 1) {
                continue;
            }
            Vec3 at = fromBox(b);
            // pushed toward the camera so the ring sits on the surface, not inside it
            at = at.add(cam.subtract(at).normalize().scale(b.radius * 0.8));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, b.radius * (0.3f + 1.2f * k), 0.07f, EMBER_GOLD,
                    (1f - k) * 0.8f * fade, BLISTER_SIDES);
        }
    }

    // --- AFTER: rising heat lines over the field, the smouldering patches and
    //     the crest flash ring ---
    private void renderShimmer(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < scorchTick) {
            return;
        }
        float k = Math.min(1f, (t - scorchTick) / 8f);
        // The shimmer holds at full through the burn and fades only after scorchEnd.
        float out = Math.min(1f, Math.max(0f, 1f - (t - scorchEnd) / (float) (afterEnd - scorchEnd)));
        float alpha = k * out * fade;
        if (alpha <= 0.02f) {
            return;
        }

        Vec3[] pts = new Vec3[SHIMMER_POINTS];
        for (int i = 0; i < SHIMMER_RIBBONS; i++) {
            Vec3 foot = shimmerAt[i];
            Vec3 lean = new Vec3(Math.cos(shimmerPhase[i]), 0, Math.sin(shimmerPhase[i]));
            for (int p = 0; p < SHIMMER_POINTS; p++) {
                double u = p / (SHIMMER_POINTS - 1.0);
                double sway = Math.sin(t * 0.28 + shimmerPhase[i] + u * 4.6) * 0.8 * u;
                pts[p] = foot.add(lean.scale(sway)).add(0, u * frontHeight * 0.7, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f, 0.03f, HAZE, PALE, 0.26f * alpha, 0);
        }

        // the smouldering field: one flat pulsing disc per patch
        for (int i = 0; i < PATCHES; i++) {
            float pulse = 0.55f + 0.45f * (float) Math.sin(t * 0.22 + i * 1.6);
            FxGeometry.disc(buffer, cam, patchAt[i], new Vec3(0, 1, 0), patchRadius[i], PATCH_SIDES, RED, DEEP,
                    0.3f * alpha * pulse, 0);
        }

        // ring expanding around the target after each crest hit
        if (crestFlash > 0.03f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (Math.max(0.8, targetBox.getSize()) * (0.9 + 2.2 * (1f - crestFlash))), 0.3f, ORANGE,
                    0.55f * crestFlash * fade, 30);
        }
    }
}
