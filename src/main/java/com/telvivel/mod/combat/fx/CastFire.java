/*
 * Draws the fire-school ability effects as geometry sent to a VertexConsumer. draw maps a string
 * key to one renderer, and that renderer rebuilds its whole shape from the ability clock (age,
 * progress p, envelope fade) each time it is called; the only fields are constants, so no state
 * carries over between calls. Renderers find the caster and targets through the client level, the
 * live ids in FxAbilities and the AuraProcFx target list. They usually cull against a bounding box
 * with FxGeometry.visible before emitting ribbons, puffs, licks and boulders. Hash noise seeded
 * from ids, yaw or position keeps each instance's variation stable from call to call. Shared
 * helpers at the end supply easing curves, ground lookup, frame vectors and the kindle flames
 * several abilities place on targets; cinderWardHold is the one entry driven by a SustainFrame
 * instead of draw's arguments.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The fire school's cast effects: Meteor Storm and Meteor Impact, Ember Flick, Flame Breath, Solar Flare,
 * Pyre Chain, Backdraft and its drag, Phoenix Dive and its impact, Cinder Ward with its held form and
 * burst, and the Supernova seed, fuse stages and burst.
 *
 * <p>All positions are world anchors at feet; {@code yaw} is the cast facing in radians; {@code sc}
 * scales sizes to the anchor's body. {@code fade} is the ability envelope alpha. A key this family
 * doesn't own is declined by returning false.
 */
final class CastFire {

    /** Palette, ARGB: white-hot, gold, molten orange, red, char. */
    private static final int WHITE_HOT = 0xFFFFF4D6;
    private static final int GOLD = 0xFFFFC65A;
    private static final int ORANGE = 0xFFF2843C;
    private static final int RED = 0xFFD9361E;
    private static final int EMBER = 0xFF6A1A0A;
    /**
     * UP and DOWN serve as disc normals, sphere axes and flame directions; across() also crosses
     * against UP, falling back to the X axis when its input is vertical.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * One plate's placement from cinderSlot: pos is the world point on its orbit, out the unit
     * radial direction from the orbit centre, and along the unit tangent multiplied by the orbit's
     * turning sense, which cinderWardBurst later reads back through out × along.
     */
    private record Slot(Vec3 pos, Vec3 out, Vec3 along) {}

    private CastFire() {}

    /**
     * Dispatches by exact key, with the three fuse keys sharing one renderer that receives the
     * stage number 1 to 3. It returns true for any owned key even when the chosen renderer then
     * draws nothing because the level is missing, the box is culled or the alpha is too low, so
     * false only ever means a null key or one owned by another family.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // A switch on a null String throws, so a null key is declined before the switch.
        if (key == null) return false;
        switch (key) {
            case "fire.meteor_storm" -> meteorStorm(style, b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.meteor_impact" -> meteorImpact(style, b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.ember_flick" -> emberFlick(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.flame_breath" -> flameBreath(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.solar_flare" -> solarFlare(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.pyre_chain" -> pyreChain(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.backdraft" -> backdraft(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.backdraft_drag" -> backdraftDrag(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.phoenix_dive" -> phoenixDive(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.phoenix_impact" -> phoenixImpact(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.cinder_ward" -> cinderWard(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.cinder_ward_burst" -> cinderWardBurst(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.supernova_seed" -> supernovaSeed(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.supernova_fuse1" -> supernovaFuse(1, b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.supernova_fuse2" -> supernovaFuse(2, b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.supernova_fuse3" -> supernovaFuse(3, b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            case "fire.supernova_burst" -> supernovaBurst(b, cam, camLeft, camUp, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // 1. Fire Meteor Storm — a burning sky over the caster, meteors falling around it
    // ------------------------------------------------------------------

    private static final float FIRST_WAVE = 20.0f;
    /**
     * Meteors land in the horizontal ring between NEAR and FAR blocks from the anchor.
     */
    private static final double NEAR = 4.0;
    private static final double FAR = 10.5;
    private static final float SKY_HEIGHT = 12.0f;
    private static final float SKY_RADIUS = 9.0f;
    private static final int SKY_ARMS = 3;
    private static final int ARM_NODES = 15;
    private static final int SKY_FLAMES = 10;
    private static final int VOLLEY = 7;
    private static final double SLANT = 0.4;
    /**
     * Ticks a meteor spends glowing in the sky before its fall starts; meteor() draws nothing
     * earlier than -KINDLE on its local clock.
     */
    private static final float KINDLE = 4.0f;
    private static final double TAIL = 7.0;
    private static final int TAIL_NODES = 7;

    /**
     * Renders the burning sky plus VOLLEY meteors whose landing spots, fall lengths and sizes all
     * come from hash noise seeded by the cast yaw, so the same cast lays out the same storm on
     * every call. Every meteor lands within 1.2 ticks of FIRST_WAVE.
     */
    static void meteorStorm(FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        // The storm ranges over the whole field; the headroom sits above the sky.
        double cap = FAR + 6.8;
        if (!FxGeometry.visible(at.x - cap, at.y - 8, at.z - cap, at.x + cap, at.y + SKY_HEIGHT + 2, at.z + cap)) {
            return;
        }
        float duration = Fx.Archetype.VORTEX.duration;
        float glare = glare(p, fade);

        // The sky over the caster: a burning sheet the meteors fall from.
        double base = floorUnder(world, at.x, at.y, at.z);
        double skyY = base + SKY_HEIGHT;
        // The sky grows over the first ten ticks with an ease-out: at age 5 grow is ease(0.5) =
        // 0.875, which sky() turns into a radius of 9 × (0.35 + 0.65 × 0.875) ≈ 8.3 blocks.
        float grow = ease(Math.min(1, age / 10.0f));
        sky(b, cam, L, U, at.x, skyY, at.z, age, grow,
                glare * grow * clamp01((duration - age) / 10.0f));

        // The volleys fade out over the last five ticks of the ability.
        float live = glare * clamp01((duration - age) / 5.0f);
        // The yaw's raw float bits seed the noise, so one cast keeps its layout while a cast at
        // another facing gets a different one.
        int seed = Float.floatToIntBits(yaw);
        for (int i = 0; i < VOLLEY; i++) {
            // Successive meteors step a fixed 2.399963 rad around the circle plus up to 0.9 rad of
            // jitter, which keeps neighbours apart without forming a regular pattern.
            double theta = yaw + i * 2.399963 + hash(i, seed, 1) * 0.9;
            // The square root of a uniform hash spreads landings evenly by area across the ring
            // instead of crowding them toward NEAR; a hash of 0.25 gives r = 4 + 6.5 × 0.5 = 7.25.
            double r = NEAR + (FAR - NEAR) * Math.sqrt(hash(i, seed, 2));
            double gx = at.x + Math.cos(theta) * r;
            double gz = at.z + Math.sin(theta) * r;
            // Each landing spot gets its own ground height, searched from the caster's floor, so
            // meteors on a slope meet the terrain rather than the anchor's level.
            Vec3 ground = new Vec3(gx, floorUnder(world, gx, base, gz), gz);
            float fall = 8.5f + 2.0f * hash(i, seed, 3);
            float imp = FIRST_WAVE - 1.2f + 2.4f * hash(i, seed, 4);
            // meteor() runs on a local clock t that is 0 when the fall begins, so subtracting (imp
            // - fall) ends the fall exactly at tick imp. With imp = 20 and fall = 9, t = age - 11:
            // the rock kindles from age 7, falls from 11, lands at 20, and its 11-tick impact runs
            // to age 31.
            float t = age - (imp - fall);
            // The height passed is the sky's height above this landing spot, so every rock starts
            // at the sky sheet whatever the terrain beneath it.
            meteor(b, cam, L, U, ground, theta, skyY - ground.y, t, fall, 11.0f,
                    (0.42f + 0.2f * hash(i, seed, 5)) * sc, i, live);
        }
    }

    // ------------------------------------------------------------------
    // 2. Fire Meteor Impact — a meteor onto each struck target
    // ------------------------------------------------------------------

    private static final double WAVE_HEIGHT = 11.0;
    private static final float WAVE_FALL = 6.0f;
    /**
     * Caps how many struck targets get their own geometry, here and in the other abilities,
     * bounding the work per call.
     */
    private static final int MAX_STRUCK = 16;

    /**
     * Drops a meteor onto each struck entity from AuraProcFx.targets(), each falling from
     * WAVE_HEIGHT and landing between 2.4 and 3.2 ticks into the effect. Loose meteors fill the
     * area around the anchor, six when nothing was struck and three otherwise.
     */
    static void meteorImpact(FxStyle style, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        // The impact field reaches well past the strikes.
        double cap = 26.0;
        if (!FxGeometry.visible(at.x - cap, at.y - 8, at.z - cap,
                at.x + cap, at.y + WAVE_HEIGHT + 2, at.z + cap)) {
            return;
        }
        float duration = Fx.Archetype.STRIKE.duration;
        float glare = glare(p, fade);
        double base = floorUnder(world, at.x, at.y, at.z);
        // The seed mixes the anchor position quantised to eighth-blocks, so the loose strikes keep
        // one layout while the anchor stays put.
        int seed = (Mth.floor(at.x * 8) * 73856093) ^ (Mth.floor(at.y * 8) * 19349663)
                ^ (Mth.floor(at.z * 8) * 83492791);

        // Every struck target gets its own meteor.
        float partial = FxClock.subTick();
        List<Entity> struck = AuraProcFx.targets();
        int targets = Math.min(struck.size(), MAX_STRUCK);
        for (int i = 0; i < targets; i++) {
            Vec3 feet = struck.get(i).getPosition(partial);
            double groundY = floorUnder(world, feet.x, feet.y, feet.z);
            // A target standing more than 1.5 blocks above its ground, such as one in the air, is
            // struck where it is; otherwise the meteor lands on the ground beneath it.
            Vec3 ground = feet.y - groundY > 1.5 ? feet : new Vec3(feet.x, groundY, feet.z);
            double theta = Math.atan2(feet.z - at.z, feet.x - at.x);
            float imp = 2.4f + 0.8f * hash(i, seed, 1);
            // Passing age + WAVE_FALL - imp as t puts the fall already under way at age 0: with
            // imp = 2.8, t starts at 3.2 of a 6-tick fall and lands at age 2.8, and a burst length
            // of duration - imp ends the impact exactly at the STRIKE duration.
            meteor(b, cam, L, U, ground, theta, WAVE_HEIGHT, age + WAVE_FALL - imp, WAVE_FALL,
                    duration - imp, (0.48f + 0.12f * hash(i, seed, 2)) * sc, i, glare);
        }
        // A few loose strikes around the area, more when nothing was struck.
        int crater = targets == 0 ? 6 : 3;
        for (int i = 0; i < crater; i++) {
            double theta = i * 2.399963 + hash(i, seed, 3) * Math.PI * 2;
            double r = NEAR + (FAR - NEAR) * Math.sqrt(hash(i, seed, 4));
            double gx = at.x + Math.cos(theta) * r;
            double gz = at.z + Math.sin(theta) * r;
            Vec3 ground = new Vec3(gx, floorUnder(world, gx, base, gz), gz);
            float imp = 1.8f + 1.8f * hash(i, seed, 5);
            // Loose strikes pass indices from 16 upward, so their debris and flame noise never
            // matches a target meteor's indices 0 to 15.
            meteor(b, cam, L, U, ground, theta, WAVE_HEIGHT, age + WAVE_FALL - imp, WAVE_FALL,
                    duration - imp, (0.4f + 0.12f * hash(i, seed, 6)) * sc, 16 + i, glare);
        }
    }

    // ------------------------------------------------------------------
    // 3. Fire Ember Flick — a coal flicked from the fingers at the target
    // ------------------------------------------------------------------

    private static final float HALF_PI = 1.5707964f;
    /**
     * Ticks the coal spends in flight; the rest of the STRIKE duration belongs to the splash.
     */
    private static final float FLICK_FLIGHT = 3.0f;
    private static final int FLICK_EMBERS = 10;
    private static final float FLICK_EMBER_LIFE = 6.0f;
    private static final float FLICK_GRAVITY = 0.035f;

    /**
     * Flicks a coal from a point ahead of and to the right of the anchor at about 1.25 × sc height
     * toward the live primary target's chest, or nine blocks straight ahead when there is none.
     * The shed embers run across the whole effect, while the coal and the splash hand over at
     * FLICK_FLIGHT.
     */
    private static void emberFlick(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = glare(p, fade);
        // A near-zero glare stops before any entity lookup or culling work.
        if (glare < 0.01f) return;

        Vec3 forward = forward(yaw);
        Vec3 hand = at.add(forward.scale(0.45 * sc)).add(right(yaw).scale(0.38 * sc)).add(0, 1.25 * sc, 0);
        Entity foe = live(world, FxAbilities.TARGET_ID_LIVE);
        Vec3 aim = foe != null ? AuraProcFx.chest(foe) : hand.add(forward.scale(9.0));
        if (!FxGeometry.visible(Math.min(hand.x, aim.x) - 2, Math.min(hand.y, aim.y) - 3, Math.min(hand.z, aim.z) - 2,
                Math.max(hand.x, aim.x) + 2, Math.max(hand.y, aim.y) + 3, Math.max(hand.z, aim.z) + 2)) {
            return;
        }

        float life = Fx.Archetype.STRIKE.duration;
        // The hump grows with distance but is capped: a 5-block flick gives 0.5, anything beyond
        // 12 blocks gives 1.2.
        double arc = Math.min(1.2, 0.1 * aim.distanceTo(hand));
        Vec3 carry = aim.subtract(hand);
        // When the aim coincides with the hand the direction would be undefined, so the facing is
        // used instead.
        carry = carry.lengthSqr() < 1e-6 ? forward : carry.normalize();
        // Seeding from the anchor id keeps one caster's ember pattern the same from call to call.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 613 + 3;

        // The trail of embers shed along the arc.
        emberShed(b, cam, hand, aim, arc, carry, age, life, sc, seed, glare);

        if (age < FLICK_FLIGHT) {
            // The projectile: a glowing coal trailing flame.
            float u = age / FLICK_FLIGHT;
            Vec3 ball = arc(hand, aim, arc, u);
            // The flight direction comes from sampling the arc 0.05 further on; near the end that
            // sample is clamped to u = 1 and the difference can vanish, in which case the reversed
            // carry direction is used.
            Vec3 motion = arc(hand, aim, arc, Math.min(1f, u + 0.05f)).subtract(ball);
            Vec3 back = motion.lengthSqr() < 1e-8 ? carry.scale(-1) : motion.normalize().scale(-1);
            coal(b, cam, L, U, ball, back, 0.2f * sc, seed, age, glare);
        } else {
            // k runs from 0 at impact to 1 at the end of the duration; halfway through the time
            // left after the flight it is 0.5.
            float k = Math.min(1f, (age - FLICK_FLIGHT) / (life - FLICK_FLIGHT));
            emberSplash(b, cam, L, U, foe, aim, carry, k, age, glare);
        }
    }

    /** The flying coal — glow, a two-layer rock and a streaming flame tongue. */
    private static void coal(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 ball,
            Vec3 back, float size, int seed, float age, float k) {
        // Sizes are relative to size: glow 2.4×, outer rock 1×, inner white core 0.6×, and a flame
        // 4.5× long. The two boulders turn in opposite senses at different rates (2.3 and -1.7 per
        // tick) with different shape seeds, so the rock appears to churn.
        FxGeometry.puff(b, cam, L, U, ball.x, ball.y, ball.z, size * 2.4f, GOLD, RED, 0.5f * k, 12);
        FxGeometry.boulder(b, cam, ball, size, size * 0.8f, size * 0.9f, 0.45f,
                (seed + 1) * 524287L, age * 2.3, ORANGE, EMBER, 0.95f * k);
        FxGeometry.boulder(b, cam, ball, size * 0.6f, size * 0.5f, size * 0.55f, 0.3f,
                (seed + 1) * 131071L, -age * 1.7, WHITE_HOT, GOLD, 0.8f * k);
        // Tilting the backward direction up by 0.25 before normalising makes the flame rise as
        // well as trail.
        Vec3 streaming = back.add(0, 0.25, 0).normalize();
        FxGeometry.flameTongueDir(b, cam, L, U, ball.x, ball.y, ball.z, streaming, size * 4.5f, size * 0.8f,
                GOLD, RED, 0.85f * k, age * 1.4f);
    }

    private static void emberShed(VertexConsumer b, Vec3 cam, Vec3 from, Vec3 to, double arc,
            Vec3 carry, float age, float life, float sc, int seed, float k) {
        // The embers fade out together over the last two ticks of life; smooth clamps, so this
        // factor is exactly 1 until then.
        float fade = 1f - smooth((age - (life - 2f)) / 2f);
        if (fade < 0.01f) return;
        Vec3 out = across(carry);
        Vec3 other = out.cross(carry).normalize();
        for (int i = 0; i < FLICK_EMBERS; i++) {
            // Birth is a fraction of the arc in the range (i + 0.3 to 0.7) / 10, and the same
            // fraction of FLICK_FLIGHT is when that ember appears, so each one is shed where the
            // coal is at that moment.
            float birth = (i + 0.3f + 0.4f * hash(i, seed, 41)) / FLICK_EMBERS;
            float alive = age - birth * FLICK_FLIGHT;
            if (alive <= 0) continue;
            // Each ember lives 4.5 to 7.5 ticks and is skipped once its own clock passes that.
            float life2 = FLICK_EMBER_LIFE * (0.75f + 0.5f * hash(i, seed, 42));
            float e = alive / life2;
            if (e >= 1f) continue;
            double theta = hash(i, seed, 43) * Math.PI * 2;
            Vec3 vel0 = carry.scale(0.1).add(out.scale(Math.cos(theta) * 0.05))
                    .add(other.scale(Math.sin(theta) * 0.04)).add(0, 0.05, 0);
            // Position is ballistic from the shedding point: a small drift along the carry, a
            // random sideways kick and a slight lift, then gravity as -½gt². At alive = 4 ticks
            // the drop is 0.5 × 0.035 × 16 = 0.28 blocks.
            Vec3 pos = arc(from, to, arc, birth).add(vel0.scale(alive))
                    .add(0, -0.5 * FLICK_GRAVITY * alive * alive, 0);
            Vec3 vel = vel0.add(0, -FLICK_GRAVITY * alive, 0);
            // The shard lies along the current velocity and stretches with speed; an ember whose
            // velocity has cancelled out points straight down.
            Vec3 head = vel.lengthSqr() < 1e-8 ? DOWN : vel.normalize();
            Vec3 tail = pos.subtract(head.scale((0.12 + 0.6 * vel.length()) * sc));
            // Colour cools from white-hot toward orange with age, and alpha falls as 1 - e², so
            // embers dim faster near the end of their life.
            FxGeometry.shard(b, cam, pos, tail, 0.1f * sc, out,
                    FxGeometry.lerpColor(WHITE_HOT, ORANGE, e), RED, 0.95f * (1f - e * e) * fade * k);
        }
    }

    private static void emberSplash(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity foe,
            Vec3 hit, Vec3 carry, float k, float age, float alpha) {
        // Splash size scales with the foe's width against 0.6 blocks, kept between 1 and 3;
        // without a foe it is 1.
        float size = foe != null ? Mth.clamp(foe.getBbWidth() / 0.6f, 1f, 3f) : 1f;
        // stretch rises to full over the first quarter of the splash, then shrinks toward 0.4: at
        // k = 0.625 it is 1 - 0.6 × 0.5 = 0.7.
        float stretch = k < 0.25f ? k / 0.25f : 1f - 0.6f * (k - 0.25f) / 0.75f;
        float life = 1f - k * k;

        // The impact flowers outward: five flame licks fanning in the carry direction.
        double cx = carry.x;
        double cz = carry.z;
        // Only the horizontal part of the carry steers the licks; a near-vertical flick leaves cx
        // and cz tiny and unnormalised, so the licks simply fan radially.
        double carryLen = Math.sqrt(cx * cx + cz * cz);
        if (carryLen > 1e-4) {
            cx /= carryLen;
            cz /= carryLen;
        }
        for (int i = 0; i < 5; i++) {
            double theta = i * 1.9 + hash(i, 3, 21) * 0.8;
            double out = 0.18 * size;
            float h = (0.55f + 0.4f * hash(i, 3, 22)) * size * stretch;
            // Each lick leans 60% along the carry and 40% along its own radial angle, in
            // proportion to its height.
            FxGeometry.flameLick(b, cam, L, U, hit.x + Math.cos(theta) * out, hit.y - 0.15 * size,
                    hit.z + Math.sin(theta) * out, h, 0.3f * size,
                    (float) ((cx * 0.6 + Math.cos(theta) * 0.4) * h),
                    (float) ((cz * 0.6 + Math.sin(theta) * 0.4) * h),
                    WHITE_HOT, GOLD, RED, 0.9f * life * alpha, age * 0.9f + i * 2.1f, 6);
        }
        // Charred bits arcing down, landing dark.
        for (int i = 0; i < 5; i++) {
            double theta = i * 2.4 + hash(i, 5, 23) * 1.2;
            double out = (0.6 + 0.6 * hash(i, 5, 24)) * size * k;
            double wx = -cx * 0.6 + Math.cos(theta) * 0.6;
            double wz = -cz * 0.6 + Math.sin(theta) * 0.6;
            // The bits follow a parabola in k: height 1.0k - 2.2k² peaks near k = 0.23 at about
            // 0.11 blocks and reaches 1.2 below the hit at k = 1, while they spread outward mostly
            // back against the carry.
            Vec3 pos = hit.add(wx * out, 1.0 * k - 2.2 * k * k, wz * out);
            float bit = (0.06f + 0.04f * hash(i, 5, 25)) * size;
            FxGeometry.boulder(b, cam, pos, bit, bit * 0.8f, bit * 0.9f, 0.4f,
                    (i + 1) * 8191L, theta + age * 1.9, ORANGE, EMBER, 0.95f * (1f - k) * alpha);
        }
        if (foe == null) return;
        // The flame sticks to the foe, barely alight, and lets go.
        float rise = smooth(k * 3f) * (1f - smooth((k - 0.6f) / 0.4f));
        kindle(b, cam, L, U, foe, FxClock.subTick(), 3, rise, 0, 0, foe.getId(), age, alpha);
    }

    // ------------------------------------------------------------------
    // 4. Fire Flame Breath — a cone of fire from the mouth
    // ------------------------------------------------------------------

    private static final double BREATH_REACH = 4.5;
    /**
     * Half-width of the fan in radians: lanes run from yaw - 0.92 to yaw + 0.92 before jitter.
     */
    private static final float BREATH_SPREAD = 0.92f;
    /**
     * Ticks for the front to reach full length; also the reference for when each target catches.
     */
    private static final float BREATH_FRONT = 3.5f;
    private static final int BREATH_JETS = 9;
    private static final int BREATH_NODES = 8;

    /**
     * Builds the breath from BREATH_JETS ribbon lanes fanned around the yaw and tilted by the
     * caster's pitch, each with a head puff and lick. The front extends with an ease-out, the tail
     * recedes after tick 4, and targets catch fire once the eased front has covered their
     * horizontal distance.
     */
    private static void flameBreath(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.STRIKE.duration;
        // The breath fades out over the last three ticks of the STRIKE duration.
        float alpha = glare(p, fade) * (1f - smooth((age - (life - 3f)) / 3f));
        if (alpha < 0.01f) return;

        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        // Without a caster entity the mouth height falls back to 1.62 blocks scaled by sc.
        float eye = caster != null ? caster.getEyeHeight() : 1.62f * sc;
        Vec3 from = at.add(forward(yaw).scale(0.3 * sc)).add(0, eye - 0.12 * sc, 0);
        if (!FxGeometry.visible(from.x - BREATH_REACH - 2, from.y - BREATH_REACH - 1, from.z - BREATH_REACH - 2,
                from.x + BREATH_REACH + 2, from.y + BREATH_REACH + 2, from.z + BREATH_REACH + 2)) {
            return;
        }
        // The caster's aim pitch, clamped.
        float pitchTilt = Mth.clamp(FxAbilities.ANCHOR_PITCH_LIVE, -0.6f, 0.6f);
        float cp = Mth.cos(pitchTilt);
        float sp = Mth.sin(pitchTilt);

        float front = ease(Math.min(1f, age / BREATH_FRONT));
        // The tail of the jets follows the front out as the breath ends.
        float at_back = smooth((age - 4f) / 4.5f) * 0.85f;
        // In first person the lanes start 1.1 blocks out so the breath does not fill the camera.
        double near = ownEyes(caster) ? 1.1 : 0.0;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + 7;

        for (int i = 0; i < BREATH_JETS; i++) {
            float lane = (i / (float) (BREATH_JETS - 1)) * 2 - 1;
            double theta = yaw + lane * BREATH_SPREAD + (hash(i, seed, 1) - 0.5f) * 0.12f;
            // Lane directions follow forward()'s convention and tilt with pitch: a positive pitch,
            // capped at 0.6 rad, lowers every jet by sin(pitch) and shortens its horizontal part
            // by cos(pitch).
            Vec3 dir = new Vec3(-Math.sin(theta) * cp, -sp, Math.cos(theta) * cp);
            // Reach varies by up to 10% per lane and the outer lanes lose 8%, rounding the cone's
            // front: the centre lane reaches 4.05 to 4.5, the edge lanes about 3.7 to 4.1.
            double reach = BREATH_REACH * (0.9 + 0.1 * hash(i, seed, 2))
                    * (1 - 0.08 * Math.abs(lane));
            // back and tip both interpolate from the near start toward the lane reach, so they
            // stay on the same lane whatever the progress; lanes shorter than 0.15 blocks are
            // skipped.
            double back = near + (reach - near) * at_back;
            double tip = near + (reach - near) * front;
            if (tip - back < 0.15) continue;
            // Centerline with a gentle rise and lifting flutter — the cone shape comes from the lanes.
            Vec3[] spine = new Vec3[BREATH_NODES];
            for (int n = 0; n < BREATH_NODES; n++) {
                double r = back + (tip - back) * n / (BREATH_NODES - 1);
                // The flutter grows with distance from the mouth, and the 0.07r² term makes the
                // flame rise further out: at r = 4 the rise is 1.12 blocks.
                double flutter = Math.sin(age * 1.4 + i * 1.9 + r * 1.6) * 0.12 * r;
                spine[n] = from.add(dir.scale(r)).add(0, 0.07 * r * r + flutter, 0);
            }
            // Width grows linearly with distance from the mouth, 0.2 at the mouth plus 0.22 per
            // block.
            float near_w = (float) (0.2 + 0.22 * back) * sc;
            float far_w = (float) (0.2 + 0.22 * tip) * sc;
            FxGeometry.ribbon(b, cam, L, U, spine, near_w * 1.3f, far_w * 1.3f, GOLD, RED, 0.6f * alpha, 0.45f * alpha);
            FxGeometry.ribbon(b, cam, L, U, spine, near_w * 0.55f, far_w * 0.55f, WHITE_HOT, ORANGE, 0.95f * alpha, 0.6f * alpha);
            // Lick-tips at the leading face and a puff boiling out ahead of it.
            Vec3 head = spine[BREATH_NODES - 1];
            FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, far_w * 1.3f, ORANGE, RED, 0.5f * alpha, 12);
            float lickH = (0.7f + 0.5f * hash(i, seed, 3)) * sc * front;
            FxGeometry.flameLick(b, cam, L, U, head.x, head.y - far_w * 0.3, head.z, lickH,
                    0.5f * far_w + 0.2f * sc, (float) (dir.x * lickH * 0.6), (float) (dir.z * lickH * 0.6),
                    WHITE_HOT, GOLD, RED, 0.85f * alpha, age * 0.8f + i * 1.7f, 6);
        }

        // Each target catches fire once the front reaches it.
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        float partial = FxClock.subTick();
        for (int i = 0; i < Math.min(ids.length, MAX_STRUCK); i++) {
            Entity foe = live(world, ids[i]);
            if (foe == null) continue;
            Vec3 feet = foe.getPosition(partial);
            double dx = feet.x - from.x;
            double dz = feet.z - from.z;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double reachK = horizontal / BREATH_REACH;
            // Inverting the front's ease gives the tick the tip reaches this distance: ease(u) =
            // reachK solves to u = 1 - cbrt(1 - reachK). A foe 3.94 blocks away has reachK 0.875,
            // so it catches at 3.5 × (1 - 0.5) = 1.75 ticks; anything at or past reach catches at
            // 3.5.
            float reveal = BREATH_FRONT * (1f - (float) Math.cbrt(1.0 - Math.min(1.0, reachK)));
            if (age < reveal) continue;
            // rise spreads over the rest of the effect after catching; dividing by at least one
            // tick keeps a late catch from jumping straight to full.
            float rise = Math.min(1f, (age - reveal) / Math.max(1f, life - reveal));
            if (horizontal > 1e-4) {
                dx /= horizontal;
                dz /= horizontal;
            }
            // Flames lean away from the caster by 0.45 of their height, swell over the first third
            // of the remaining time, and fade as 1 - rise².
            kindle(b, cam, L, U, foe, partial, 3, smooth(rise * 3f), dx * 0.45, dz * 0.45,
                    ids[i], age, (1f - rise * rise) * alpha);
        }
    }

    // ------------------------------------------------------------------
    // 5. Fire Solar Flare — a small sun rising, prominences onto the struck
    // ------------------------------------------------------------------

    private static final String FLARE_NODE = "fire.ultimate.solar_flare";
    /**
     * Rank reach is FLARE_BASE + FLARE_PER_RANK × rank; without a rank it starts at FLARE_RADIUS,
     * widens to cover struck hitboxes, and stops at FLARE_MAX.
     */
    private static final double FLARE_BASE = 6.0;
    private static final double FLARE_PER_RANK = 0.5;
    private static final double FLARE_RADIUS = 7.5; // the guessed reach before clipping
    private static final double FLARE_MAX = 8.5;
    private static final float FLARE_TICKS = 5.0f;
    private static final int FLARE_ARMS = 6;
    private static final int FLARE_NODES = 12;

    /**
     * Raises a sun over the caster's head, or in first person 3.4 blocks ahead along the caster's
     * look, then sends six hash-placed prominences to ground spots near the radius and one to each
     * struck target's chest. A target's prominence arrives later the farther out it stands, and
     * its kindle starts four ticks after arrival, once the arc has fully grown.
     */
    private static void solarFlare(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(caster);
        float bodyH = caster != null ? caster.getBbHeight() : 1.8f * sc;
        List<Entity> struck = AuraProcFx.targets();
        // The radius: from the caster's rank when known, else from the struck hitboxes, capped.
        double rx = rankedReach(FLARE_NODE, FLARE_BASE, FLARE_PER_RANK, FLARE_RADIUS, FLARE_MAX, struck, at, 0.3);
        double base = floorUnder(world, at.x, at.y, at.z);

        // The sun: a small overhead star, growing from a seed, shrinking with the ability’s tail.
        Vec3 look = forward(FxAbilities.ANCHOR_YAW_LIVE);
        Vec3 sun = own ? new Vec3(at.x + look.x * 3.4, at.y + bodyH + 1.4, at.z + look.z * 3.4)
                : new Vec3(at.x, at.y + bodyH + 1.7 * sc, at.z);
        if (!FxGeometry.visible(at.x - rx - 1, base - 1, at.z - rx - 1,
                at.x + rx + 1, sun.y + 3, at.z + rx + 1)) {
            return;
        }
        float life = Fx.Archetype.VORTEX.duration;
        float grow = smooth(age / 2.5f);
        // wane starts at tick 22 and completes at the VORTEX duration, shrinking the sun to 20% of
        // its grown radius and fading all alpha with it.
        float wane = smooth((age - 22f) / (life - 22f));
        float ground = ease(Math.min(1f, age / FLARE_TICKS));
        float alpha = glare * (1f - wane);

        // Fully grown and before waning the sun's radius is 1.5 × sc; at the start it is 0.45 ×
        // sc.
        float radius = (0.45f + 1.05f * grow) * (1f - 0.8f * wane) * sc;
        sunBody(b, cam, L, U, sun, radius, age, alpha * grow);

        // A cone of light from the sun down to the ground (not in first person).
        float scarFade = ground * (1f - smooth((age - 6f) / 14f)) * glare;
        if (!own && scarFade > 0.01f) {
            FxGeometry.cylinder(b, cam, sun.add(0, -radius * 0.5, 0),
                    new Vec3(at.x, base + 0.05, at.z), radius * 1.1f, (float) (rx * ground),
                    40, GOLD, ORANGE, 0.42f * scarFade, 0.22f * scarFade);
        }
        // A ring at the edge of the radius.
        float ringLive = smooth((ground - 0.85f) / 0.15f) * (1f - smooth((age - 10f) / 18f)) * glare;
        if (ringLive > 0.01f) {
            FxGeometry.ring(b, cam, at.x, base + 0.06, at.z, (float) rx, 0.5f, GOLD, 0.75f * ringLive, 64);
        }

        int seed = FxAbilities.ANCHOR_ID_LIVE * 7349 + 11;
        // Basic prominences: arcs from the sun's limb down to their own ground spots.
        for (int i = 0; i < FLARE_ARMS; i++) {
            double theta = i * 2.399963 + hash(i, seed, 1) * 0.8;
            // Ground arms land between 78% and 92% of the radius, with arrival jitter of up to 1.2
            // ticks.
            double r = rx * (0.78 + 0.14 * hash(i, seed, 2));
            double gx = at.x + Math.cos(theta) * r;
            double gz = at.z + Math.sin(theta) * r;
            Vec3 spot = new Vec3(gx, floorUnder(world, gx, base, gz) + 0.05, gz);
            prominence(b, cam, L, U, sun, radius, spot, i, seed, age,
                    hash(i, seed, 3) * 1.2f, sc, alpha, true);
        }
        // A prominence onto each struck target, timed by distance; the target ignites after it lands.
        int marked = Math.min(struck.size(), MAX_STRUCK);
        float partial = FxClock.subTick();
        for (int i = 0; i < marked; i++) {
            Entity foe = struck.get(i);
            Vec3 chest = AuraProcFx.chest(foe);
            double dist = Math.hypot(chest.x - at.x, chest.z - at.z);
            // A target at the full radius is reached after 3 ticks; one halfway out after 1.5.
            float arrive = (float) (3.0 * dist / rx);
            prominence(b, cam, L, U, sun, radius, chest, FLARE_ARMS + i, seed, age, arrive, sc, alpha, false);
            // ignite counts from four ticks after arrival, the time prominence() takes to grow the
            // arc fully, and the kindle swells over the three ticks after that.
            float ignite = age - arrive - 4f;
            if (ignite > 0) {
                kindle(b, cam, L, U, foe, partial, 4, smooth(ignite / 3f), 0, 0, foe.getId(), age, alpha);
            }
        }
    }

    /** The sun: core puff, a corona sphere, and slow drifting flare arcs along its limb. */
    private static void sunBody(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 c, float r, float age, float a) {
        // The three coils circle the sun on axes that turn slowly with age (0.08 rad per tick),
        // tilted by -0.6, 0 and 0.6 in y, each spanning one radian around its axis. Their distance
        // from the centre bulges up to 1.55r at mid-arc with a slow pulse, so they stand off the
        // limb as loops.
        if (a < 0.01f || r < 0.02f) return;
        FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, r * 1.7f, GOLD, RED, 0.4f * a, 18);
        FxGeometry.sphereBand(b, cam, c, UP, r, -HALF_PI, HALF_PI, 6, 18, ORANGE, WHITE_HOT, 0.85f * a, 0.95f * a);
        for (int j = 0; j < 3; j++) {
            double phase = age * 0.08 + j * 2.2;
            Vec3 axis = new Vec3(Math.cos(phase), 0.6 * (j - 1), Math.sin(phase)).normalize();
            Vec3 side = across(axis);
            Vec3[] coil = new Vec3[7];
            for (int n = 0; n < 7; n++) {
                double f = n / 6.0;
                double ang = f - 0.5;
                double life = 1.0 + 0.55 * Math.sin(Math.PI * f)
                        * (0.8 + 0.2 * Math.sin(age * 0.5 + j));
                Vec3 dir = axis.scale(Math.cos(ang)).add(side.scale(Math.sin(ang)));
                coil[n] = c.add(dir.scale(r * life));
            }
            FxGeometry.ribbon(b, cam, L, U, coil, 0.22f * r, 0.22f * r, GOLD, ORANGE, 0.85f * a, 0.85f * a);
        }
    }

    /** One prominence arc, sun to ground/body spot, with an end-flare once it lands on the ground. */
    private static void prominence(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 sun, float sunRadius, Vec3 target, int index, int seed, float age,
            float arrive, float sc, float alpha, boolean ground) {
        // The drawn span is always the curve from parameter length to rise. rise grows the arc
        // from the sun's limb toward the target over four ticks after arrive; twelve ticks later
        // the sun end starts following it over another twelve, and once that is nearly complete
        // the arc is dropped.
        float rise = ease(clamp01((age - arrive) / 4f));
        if (rise <= 0f || alpha < 0.01f) return;
        float sinkAge = clamp01((age - arrive - 12f) / 12f);
        float length = smooth(sinkAge);
        if (length >= 0.99f) return;
        Vec3 toward = target.subtract(sun);
        double dist = toward.length();
        if (dist < 1e-3) return;
        Vec3 dir = toward.scale(1 / dist);
        Vec3 base = sun.add(dir.scale(sunRadius * 0.9));
        Vec3 horizontal = new Vec3(dir.x, 0, dir.z);
        horizontal = horizontal.lengthSqr() < 1e-6 ? Vec3.ZERO : horizontal.normalize();
        // The control point sits 45% of the way from limb to target, pushed outward horizontally
        // by 12% of the distance and raised by 1.4 to 1.9 blocks plus 12% of it, so longer arcs
        // loop higher: at distance 10 the crown rises 2.6 to 3.1 blocks and moves 1.2 out.
        Vec3 crown = base.lerp(target, 0.45).add(horizontal.scale(dist * 0.12)).add(0, 1.4
                + 0.5 * hash(index, seed, 5) + dist * 0.12, 0);
        Vec3[] arc = new Vec3[FLARE_NODES];
        for (int n = 0; n < FLARE_NODES; n++) {
            double t = length + (rise - length) * n / (FLARE_NODES - 1);
            arc[n] = bezier(base, crown, target, t);
        }
        // Alpha drops to half as the arc retracts into the target.
        float a = alpha * (1f - 0.5f * length);
        FxGeometry.ribbon(b, cam, L, U, arc, 0.85f * sc, 0.45f * sc, ORANGE, RED, 0.6f * a, 0.5f * a);
        FxGeometry.ribbon(b, cam, L, U, arc, 0.32f * sc, 0.16f * sc, WHITE_HOT, GOLD, 0.95f * a, 0.8f * a);
        // Only a ground end flares — a target's burn is its own kindle.
        if (ground && rise >= 1f) {
            // The end flare lasts ten ticks from the arc's completion, its height peaking at 15%
            // of that span and settling to 30%.
            float live = clamp01((age - arrive - 4f) / 10f);
            float ripple = live < 0.15f ? live / 0.15f : 1f - 0.7f * (live - 0.15f) / 0.85f;
            for (int i = 0; i < 2; i++) {
                double theta = index * 1.3 + i * 2.6;
                float h = (1.1f + 0.5f * hash(i, index, 6)) * ripple * sc;
                FxGeometry.flameLick(b, cam, L, U, target.x + Math.cos(theta) * 0.3, target.y,
                        target.z + Math.sin(theta) * 0.3, h, 0.5f * sc,
                        (float) (horizontal.x * h * 0.3), (float) (horizontal.z * h * 0.3),
                        WHITE_HOT, GOLD, RED, 0.85f * (1f - live * live) * alpha, age * 0.8f + index + i * 2f, 6);
            }
        }
    }

    // ------------------------------------------------------------------
    // 6. Fire Pyre Chain — a fireball lobbed to the first pyre, flame leaping along the chain
    // ------------------------------------------------------------------

    private static final float PYRE_LIGHT = 1.2f;
    /**
     * Ticks each leap takes to travel from the first target's chest to the next target.
     */
    private static final float LEAP_TICKS = 4.0f;
    private static final int LEAP_NODES = 10;

    /**
     * Needs a live target in slot 0 of TARGET_IDS_LIVE; without one nothing is drawn. The lob from
     * the caster reaches that target at PYRE_LIGHT, the pyre burns under it from then until the
     * NOVA duration, and targets in slots 1 and 2 receive leaps starting at ticks 2.5 and 3.1.
     */
    private static void pyreChain(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        Entity primary = ids.length > 0 ? live(world, ids[0]) : null;
        if (primary == null) return;
        float partial = FxClock.subTick();
        Vec3 feet = primary.getPosition(partial);
        Vec3 chest = AuraProcFx.chest(primary);
        float foot = Math.max(0.6f, primary.getBbWidth());
        float bodyH = primary.getBbHeight();
        Vec3 ground = new Vec3(feet.x, floorUnder(world, feet.x, feet.y, feet.z), feet.z);
        if (!FxGeometry.visible(ground.x - 11, ground.y - 3, ground.z - 11,
                ground.x + 11, ground.y + bodyH + 6, ground.z + 11)) {
            return;
        }
        float life = Fx.Archetype.NOVA.duration;
        // The pillar's full height is the target's height plus 2.6 blocks.
        float halo = bodyH + 2.6f;

        // The lob: one fireball from the caster’s hand to the first target's chest, once.
        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        // The lob is skipped after tick 2.7 because by then lobFade, fading from PYRE_LIGHT over
        // 1.5 ticks, has reached zero.
        if (caster != null && age < 2.7f) {
            Vec3 hand = AuraProcFx.chest(caster).add(right(yaw).scale(0.35 * sc))
                    .add(forward(yaw).scale((ownEyes(caster) ? 0.9 : 0.35) * sc));
            float reveal = ease(Math.min(1f, age / PYRE_LIGHT));
            float lobFade = glare * (1f - smooth((age - PYRE_LIGHT) / 1.5f));
            Vec3[] trail = new Vec3[6];
            for (int n = 0; n < 6; n++) {
                // reveal stretches the trail from the hand toward the chest, and the sine term
                // sags it by up to 0.25 blocks in the middle of the revealed span.
                double f = reveal * n / 5.0;
                trail[n] = hand.lerp(chest, f).add(0, -0.25 * Math.sin(Math.PI * f), 0);
            }
            FxGeometry.ribbon(b, cam, L, U, trail, 0.18f * sc, 0.08f * sc, GOLD, WHITE_HOT, 0.9f * lobFade, 0.95f * lobFade);
        }

        // The pyre: a hearth of rising flame under the first target.
        if (age >= PYRE_LIGHT) {
            float kept = age - PYRE_LIGHT;
            float span = life - PYRE_LIGHT;
            float e = Math.min(1f, kept / span);
            float rise = ease(Math.min(1f, kept / 3f));
            // After lighting, the pyre rises over three ticks and cools once e passes 45% of its
            // span; cooling lowers the pillar toward 60% of its height and dims everything to zero
            // by the end.
            float cool = 1f - smooth((e - 0.45f) / 0.55f);
            float pa = glare * cool;
            float pylon = halo * rise * (0.6f + 0.4f * cool);
            float width = foot * 0.62f;
            // The hearth: base glow, pillar, bright core, and licking tongues ringing it.
            FxGeometry.disc(b, cam, ground.add(0, 0.04, 0), UP, width * 2.6f * rise, 20, ORANGE, RED, 0.6f * pa, 0f);
            FxGeometry.cylinder(b, cam, ground, ground.add(0, pylon, 0), width, width * 0.25f, 16,
                    GOLD, RED, 0.75f * pa, 0.1f * pa);
            FxGeometry.cylinder(b, cam, ground, ground.add(0, pylon * 0.8, 0), width * 0.45f, width * 0.1f, 12,
                    WHITE_HOT, GOLD, 0.9f * pa, 0.2f * pa);
            for (int i = 0; i < 7; i++) {
                // Noise is keyed by the primary target's id, so its pyre keeps the same tongues on
                // every call.
                double theta = i * 2.399963 + hash(i, ids[0], 1) * 0.7;
                double r = width * (0.5 + 0.7 * hash(i, ids[0], 2));
                float h = (bodyH * 0.9f + 1.6f * hash(i, ids[0], 3)) * rise * (0.5f + 0.5f * cool);
                FxGeometry.flameLick(b, cam, L, U, ground.x + Math.cos(theta) * r, ground.y + 0.05,
                        ground.z + Math.sin(theta) * r, h, 0.55f * foot,
                        (float) (Math.cos(theta) * h * 0.25), (float) (Math.sin(theta) * h * 0.25),
                        WHITE_HOT, GOLD, RED, 0.9f * pa, age * 0.9f + i * 1.9f, 7);
            }
        }

        // The flame leaps on to the next two targets, staggered, and sets each alight.
        for (int seat = 1; seat <= 2 && seat < ids.length; seat++) {
            Entity next = live(world, ids[seat]);
            if (next == null) continue;
            leap(b, cam, L, U, chest, next, partial, seat, age, sc, glare);
        }
    }

    /** One leap of the chain to the next target, and its landing. */
    private static void leap(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, Entity next,
            float partial, int seat, float age, float sc, float glare) {
        // Seat 1 leaves at tick 2.5 and seat 2 at 3.1, landing LEAP_TICKS later at 6.5 and 7.1.
        // The trail's back end follows 1.6 ticks behind the head on the same arc, so the ribbon
        // shrinks away after landing until trailE reaches 1.
        float landing = 2.5f + 0.6f * (seat - 1);
        float e = clamp01((age - landing) / LEAP_TICKS);
        if (e <= 0f) return;
        Vec3 to = AuraProcFx.chest(next);
        double dist = from.distanceTo(to);
        // Longer leaps bow higher: targets 8 blocks apart give a 3.0-block hump at mid-flight.
        double bow = 1.8 + 0.15 * dist;
        // Motion blur: a short trailing ribbon behind the flight head.
        float trailE = clamp01((age - landing - 1.6f) / LEAP_TICKS);
        if (trailE < 1f) {
            Vec3[] tail = new Vec3[LEAP_NODES];
            for (int n = 0; n < LEAP_NODES; n++) {
                tail[n] = arc(from, to, bow, trailE + (e - trailE) * n / 9f);
            }
            FxGeometry.ribbon(b, cam, L, U, tail, 0.12f * sc, 0.75f * sc, RED, GOLD, 0.35f * glare, 0.75f * glare);
            FxGeometry.ribbon(b, cam, L, U, tail, 0.05f * sc, 0.3f * sc, ORANGE, WHITE_HOT, 0.5f * glare, 0.95f * glare);
            if (e < 1f) {
                Vec3 head = tail[LEAP_NODES - 1];
                FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, 0.55f * sc, GOLD, RED, 0.5f * glare, 12);
                FxGeometry.flameLick(b, cam, L, U, head.x, head.y - 0.1, head.z, 0.6f * sc, 0.4f * sc,
                        0f, 0f, WHITE_HOT, GOLD, RED, 0.85f * glare, age * 1.1f + seat, 5);
            }
        }
        // Only a landed leap draws the ground glow and kindle; bornAge then counts ticks since
        // landing.
        if (e < 1f) return;
        // Once landed it ignites, then cools.
        float bornAge = age - landing - 4f;
        // The landing burn swells over two ticks and fades between four and ten ticks after
        // landing.
        float life = 1f - smooth((bornAge - 4f) / 6f);
        float a = smooth(bornAge / 2f);
        Vec3 feet = next.getPosition(partial);
        FxGeometry.disc(b, cam, feet.add(0, 0.05, 0), UP, Math.max(0.5f, next.getBbWidth()) * 1.1f * a,
                16, ORANGE, RED, 0.55f * life * glare, 0f);
        kindle(b, cam, L, U, next, partial, 3, a, 0, 0, next.getId(), age, life * glare);
    }

    // ------------------------------------------------------------------
    // 7. Fire Backdraft — fire drawn inward from the rim to the caster
    // ------------------------------------------------------------------

    private static final String DRAFT_NODE = "fire.core.backdraft";
    /**
     * Rank reach is 5 + 0.5 × rank, so rank 3 gives 6.5 blocks; the guessed reach starts at 6.5
     * and is capped at 7.5.
     */
    private static final double DRAFT_BASE = 5.0;
    private static final double DRAFT_PER_RANK = 0.5;
    private static final double DRAFT_RADIUS = 6.5;
    private static final double DRAFT_MAX = 7.5;
    private static final int DRAFT_STREAMS = 11;
    private static final int DRAFT_NODES = 9;

    /**
     * Draws DRAFT_STREAMS flame ribbons spiralling from the rim of the radius in to a point at 60%
     * of the caster's height, each starting up to three ticks late by hash, plus a flame torn off
     * the rim as each sets off and, outside first person, a heart ball that gathers them.
     */
    private static void backdraft(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.NOVA.duration;
        // The whole effect fades over the last four ticks of the NOVA duration.
        float alpha = glare(p, fade) * (1f - smooth((age - (life - 4f)) / 4f));
        if (alpha < 0.01f) return;

        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(caster);
        float bodyH = caster != null ? caster.getBbHeight() : 1.8f * sc;
        // The radius: from the caster's rank when known, else from the struck hitboxes, capped.
        double radius = rankedReach(DRAFT_NODE, DRAFT_BASE, DRAFT_PER_RANK, DRAFT_RADIUS, DRAFT_MAX,
                AuraProcFx.targets(), at, 0.3);
        double base = floorUnder(world, at.x, at.y, at.z);
        if (!FxGeometry.visible(at.x - radius - 1, base - 1, at.z - radius - 1,
                at.x + radius + 1, at.y + bodyH + 3, at.z + radius + 1)) {
            return;
        }
        Vec3 heart = new Vec3(at.x, at.y + bodyH * 0.6, at.z);
        double inner = own ? 1.3 : 0.25; // in first person the streams stop short of the camera
        int seed = FxAbilities.ANCHOR_ID_LIVE * 4099 + 5;

        for (int i = 0; i < DRAFT_STREAMS; i++) {
            float offset = hash(i, seed, 1) * 3f;
            float drawAge = age - offset;
            float e = ease(clamp01(drawAge / 7f));
            // The tail end catches up once the stream has reached the heart.
            float tailE = Math.max(0f, e - 0.38f) + 0.38f * smooth((drawAge - 7f) / 3f);
            // Until e passes 0.38 the tail stays at the rim; then it trails the head by 0.38.
            // After the head arrives at drawAge 7 the gap closes over three ticks, and at drawAge
            // 10 tailE is 1 and the stream is no longer drawn.
            if (e - tailE > 0.02f) {
                double theta0 = i * 2.399963 + hash(i, seed, 2) * 0.9;
                double y0 = base + 0.25 + hash(i, seed, 3) * 1.3;
                // A spiral inbound: the flame curls as it is drawn, not straight like a tether.
                double spin = 1.5 + 0.6 * hash(i, seed, 4);
                Vec3[] stream = new Vec3[DRAFT_NODES];
                for (int n = 0; n < DRAFT_NODES; n++) {
                    float f = tailE + (e - tailE) * n / (DRAFT_NODES - 1);
                    // f = 0 is the rim and f = 1 the inner radius; the curl grows as f², turning
                    // 1.5 to 2.1 rad over the whole path with most of it near the heart.
                    double r = inner + (radius - inner) * (1 - f);
                    double theta = theta0 + spin * f * f;
                    stream[n] = new Vec3(at.x + Math.cos(theta) * r, y0 + (heart.y - y0) * f,
                            at.z + Math.sin(theta) * r);
                }
                FxGeometry.ribbon(b, cam, L, U, stream, 0.75f * sc, 0.18f * sc, RED, GOLD,
                        0.5f * alpha, 0.85f * alpha);
                FxGeometry.ribbon(b, cam, L, U, stream, 0.28f * sc, 0.07f * sc, ORANGE, WHITE_HOT,
                        0.75f * alpha, 0.95f * alpha);
            }
            // Flame torn from the rim as each stream sets off.
            if (drawAge > 0 && drawAge < 5f) {
                double theta = i * 2.399963 + hash(i, seed, 2) * 0.9;
                double ex = at.x + Math.cos(theta) * radius;
                double ez = at.z + Math.sin(theta) * radius;
                // The torn flame shrinks linearly over five ticks and leans inward, toward the
                // anchor, by 0.8 of its height.
                float h = (1.3f + 0.4f * hash(i, seed, 5)) * sc * (1f - drawAge / 5f);
                FxGeometry.flameLick(b, cam, L, U, ex, floorUnder(world, ex, base, ez) + 0.03, ez, h,
                        0.5f * sc, (float) (-Math.cos(theta) * h * 0.8), (float) (-Math.sin(theta) * h * 0.8),
                        GOLD, ORANGE, RED, 0.85f * alpha, age * 0.8f + i * 1.3f, 6);
            }
        }
        // In first person the heart would sit at the camera, so it is not drawn.
        if (own) return;
        // The gathering heart: a ball that grows as the streams empty into it, then fades.
        float gather = smooth((age - 2f) / 5f) * (1f - smooth((age - 9f) / 2.5f));
        if (gather > 0.01f) {
            float r = (0.25f + 0.5f * gather) * sc;
            FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, r * 2.2f, GOLD, RED, 0.4f * gather * alpha, 12);
            FxGeometry.sphereBand(b, cam, heart, UP, r, -HALF_PI, HALF_PI, 5, 14, ORANGE, WHITE_HOT,
                    0.85f * gather * alpha, 0.9f * gather * alpha);
        }
    }

    // ------------------------------------------------------------------
    // 8. Fire Backdraft Drag — targets reeled in on strands of flame
    // ------------------------------------------------------------------

    private static final int ROPE_NODES = 12;

    /**
     * Draws a strand from each struck target's chest to a grip at 60% of the caster's height,
     * moved 0.9 ahead and 0.4 down in first person to stay in view, and keeps each target burning
     * with its flames bent toward the caster. The strands snap in within a tick and fray out
     * between ticks 8 and 13.
     */
    private static void backdraftDrag(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float drawn = smooth(age / 1f);
        float fray = 1f - smooth((age - 8f) / 5f);
        float alpha = glare(p, fade) * drawn * fray;
        if (alpha < 0.01f) return;

        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        if (caster == null) return;
        float partial = FxClock.subTick();
        Vec3 grip = caster.getPosition(partial).add(0, caster.getBbHeight() * 0.6, 0);
        if (ownEyes(caster)) {
            grip = grip.add(forward(FxAbilities.ANCHOR_YAW_LIVE).scale(0.9)).add(0, -0.4, 0);
        }
        if (!FxGeometry.visible(grip.x - 10, grip.y - 4, grip.z - 10,
                grip.x + 10, grip.y + 4, grip.z + 10)) {
            return;
        }
        List<Entity> reeled = AuraProcFx.targets();
        int live = Math.min(reeled.size(), MAX_STRUCK);
        for (int i = 0; i < live; i++) {
            Entity foe = reeled.get(i);
            Vec3 chest = AuraProcFx.chest(foe);
            double dist = chest.distanceTo(grip);
            // A target within 0.3 blocks of the grip is skipped, which also keeps the division by
            // dist away from zero.
            if (dist < 0.3) continue;
            Vec3 toward = grip.subtract(chest).scale(1 / dist);
            Vec3 side = across(toward);
            // A bowed, swaying strand from the target to the caster, brighter at the caster's end.
            Vec3[] arc = new Vec3[ROPE_NODES];
            float[] w0 = new float[ROPE_NODES];
            int[] c0 = new int[ROPE_NODES];
            float[] a0 = new float[ROPE_NODES];
            for (int n = 0; n < ROPE_NODES; n++) {
                // Per node, f runs from 0 at the target to 1 at the grip. The strand sags by up to
                // 10% of its length and sways by up to 3.6% mid-span, both vanishing at the ends;
                // width thins from 0.6 to 0.22 sc, colour warms from red to gold, and alpha
                // ripples between 15% and 95% of the strand alpha as a pulse runs along it.
                float f = n / 11f;
                double bow = Math.sin(Math.PI * f);
                double sway = Math.sin(f * 7.0 - age * 1.3 + i) * 0.036 * bow * dist;
                arc[n] = chest.lerp(grip, f).add(side.scale(sway)).add(0, -bow * 0.1 * dist, 0);
                w0[n] = (0.6f - 0.38f * f) * sc;
                c0[n] = FxGeometry.lerpColor(RED, GOLD, f);
                a0[n] = alpha * (0.55f + 0.4f * Mth.sin(f * 9f - age * 2.2f));
            }
            FxGeometry.strand(b, cam, L, U, arc, w0, c0, a0);
            // A bright core along the strand.
            FxGeometry.ribbon(b, cam, L, U, arc, 0.16f * sc, 0.07f * sc, ORANGE, WHITE_HOT, 0.85f * alpha, 0.95f * alpha);
            // The target burns, its flames bent toward the caster.
            Vec3 soul = foe.getPosition(partial);
            double pullX = grip.x - soul.x;
            double pullZ = grip.z - soul.z;
            double pullLen = Math.sqrt(pullX * pullX + pullZ * pullZ);
            if (pullLen > 1e-4) {
                pullX /= pullLen;
                pullZ /= pullLen;
            }
            // The kindle is at full size, leaning 0.8 of each flame's height toward the grip.
            kindle(b, cam, L, U, foe, partial, 3, 1f, pullX * 0.8, pullZ * 0.8, foe.getId(), age, alpha);
        }
    }

    // ------------------------------------------------------------------
    // 9. Fire Phoenix Dive — flame wings on a diving caster
    // ------------------------------------------------------------------

    private static final int PHOENIX_FEATHERS = 5;

    /**
     * Draws two wings of five feathers from a point on the caster's back and, outside first
     * person, three streams trailing against the dive, a leading head tongue and a chest glow.
     * Alpha rises over 1.5 ticks and fades from tick 6 to the DASH duration.
     */
    private static void phoenixDive(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.DASH.duration;
        float alpha = glare(p, fade) * smooth(age / 1.5f)
                * (1f - smooth((age - 6f) / (life - 6f)));
        if (alpha < 0.01f) return;
        if (!FxGeometry.visible(at.x - 5, at.y - 3, at.z - 5, at.x + 5, at.y + 5, at.z + 5)) {
            return;
        }

        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(caster);
        float bodyH = caster != null ? caster.getBbHeight() : 1.8f * sc;
        Vec3 out = forward(yaw);
        Vec3 side = right(yaw);
        // The dive direction points forward and down, about 38 degrees below horizontal; the
        // trailing streams run opposite to it.
        Vec3 fall = out.scale(0.78).add(0, -0.62, 0).normalize();
        // The wings sweep back over the first four ticks.
        float sweep = smooth(age / 4f);

        // The wings, beating as they streak: wide primaries tapering to embers, proud of the back.
        Vec3 back = at.add(0, bodyH * 0.75, 0).add(out.scale(-0.1 * sc));
        for (int flank = -1; flank <= 1; flank += 2) {
            Vec3 wingOut = side.scale(flank);
            Vec3 root = back.add(wingOut.scale((own ? 0.55 : 0.22) * sc));
            for (int i = 0; i < PHOENIX_FEATHERS; i++) {
                float f = i / 4f;
                // Feather angle runs from straight out sideways toward straight back: the front
                // feather starts at 0.15 rad and the rear at 1.2, and the sweep adds 0.35 to 0.6
                // more, so a swept rear feather sits at 1.8 rad, past straight back.
                double a = 0.15 + 1.05 * f + sweep * (0.35 + 0.25 * f);
                // Lift is 0.67 on the front feather and 0.22 on the rear, easing to a common 0.12
                // as the wing sweeps back.
                double rise = (0.55 - 0.45 * f) * (1 - sweep) + 0.12;
                Vec3 dir = wingOut.scale(Math.cos(a)).add(out.scale(-Math.sin(a))).add(0, rise, 0).normalize();
                double len = (2.5 - 0.5 * f) * sc;
                Vec3[] panel = new Vec3[6];
                for (int n = 0; n < 6; n++) {
                    double t = n / 5.0;
                    // Each panel bends back and down with t², and beats with an amplitude of 15%
                    // of its length at the tip.
                    double beat = Math.sin(age * 1.6 + i * 0.5) * 0.15 * t * len;
                    panel[n] = root.add(dir.scale(t * len)).add(out.scale(-0.35 * t * t * len))
                            .add(0, -0.25 * t * t * len + beat, 0);
                }
                FxGeometry.ribbon(b, cam, L, U, panel, 0.5f * sc, 0.06f * sc, ORANGE, RED, 0.65f * alpha, 0.4f * alpha);
                FxGeometry.ribbon(b, cam, L, U, panel, 0.2f * sc, 0.03f * sc, WHITE_HOT, GOLD, 0.95f * alpha, 0.7f * alpha);
                // The tip flame continues the direction of the panel's last segment.
                Vec3 ember = panel[5];
                FxGeometry.flameTongueDir(b, cam, L, U, ember.x, ember.y, ember.z,
                        ember.subtract(panel[4]), 0.45f * sc, 0.1f * sc, GOLD, RED,
                        0.8f * alpha, age * 1.2f + i + flank);
            }
        }
        // First person draws only the wings, so the trailing flame and glow stay out of the view.
        if (own) return;
        // Trailing flame streaming back against the dive, and a head tongue leading it.
        Vec3 socket = at.add(0, bodyH * 0.45, 0).add(out.scale(-0.25 * sc));
        Vec3 skyward = fall.scale(-1);
        for (int i = 0; i < 3; i++) {
            Vec3 dirSocket = skyward.add(side.scale((i - 1) * 0.35)).normalize();
            Vec3 over = across(dirSocket);
            // The middle stream is the longest, 3.4 × sc against 2.8 × sc for the outer two.
            double len = (2.8 + 0.6 * (1 - Math.abs(i - 1))) * sc;
            Vec3[] socketSpine = new Vec3[7];
            for (int n = 0; n < 7; n++) {
                double q = n / 6.0;
                socketSpine[n] = socket.add(dirSocket.scale(q * len))
                        .add(over.scale(Math.sin(age * 1.3 + i * 2 + q * 5) * 0.25 * q))
                        .add(0, 0.3 * q * q, 0);
            }
            FxGeometry.ribbon(b, cam, L, U, socketSpine, 0.45f * sc, 0.04f * sc, GOLD, RED, 0.75f * alpha, 0);
            FxGeometry.ribbon(b, cam, L, U, socketSpine, 0.16f * sc, 0.02f * sc, WHITE_HOT, ORANGE, 0.9f * alpha, 0);
        }
        Vec3 wave = at.add(0, bodyH * 0.92, 0).add(out.scale(0.15 * sc));
        FxGeometry.flameTongueDir(b, cam, L, U, wave.x, wave.y, wave.z, fall, 1.1f * sc, 0.28f * sc,
                WHITE_HOT, GOLD, 0.9f * alpha, age * 0.9f);
        // A glow at the chest.
        Vec3 chestHalo = at.add(0, bodyH * 0.6, 0);
        FxGeometry.puff(b, cam, L, U, chestHalo.x, chestHalo.y, chestHalo.z, 0.9f * sc, GOLD, RED, 0.45f * alpha, 14);
    }

    // ------------------------------------------------------------------
    // 10. Fire Phoenix Impact — burning wings spread over the landing
    // ------------------------------------------------------------------

    private static final String PHOENIX_NODE = "fire.mobility.phoenix_dive";
    private static final double PHOENIX_BASE = 3.0;
    private static final double PHOENIX_PER_RANK = 0.2;
    private static final double PHOENIX_REACH = 3.6;
    private static final double PHOENIX_MAX = 4.0;

    /**
     * Lays a scorched disc, two six-feather wings and three tail feathers on the ground around the
     * landing point, adds a central pillar and lick with four licks ahead of it, and puts a jet
     * and small kindle under each struck target. Wings open over 2.5 ticks; the flames fade from
     * tick 3 and the overall alpha from tick 4, both until the STRIKE duration.
     */
    private static void phoenixImpact(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.STRIKE.duration;
        float alpha = glare(p, fade) * (1f - smooth((age - 4f) / (life - 4f)));
        if (alpha < 0.01f) return;

        // The radius: from the caster's rank when known, else from the struck hitboxes, capped.
        List<Entity> blown = AuraProcFx.targets();
        // Rank reach is 3 + 0.2 × rank; the guessed reach starts at 3.6 with a 0.2 margin and is
        // capped at 4.
        double radius = rankedReach(PHOENIX_NODE, PHOENIX_BASE, PHOENIX_PER_RANK, PHOENIX_REACH,
                PHOENIX_MAX, blown, at, 0.2);
        double base = floorUnder(world, at.x, at.y, at.z);
        Vec3 ground = new Vec3(at.x, base, at.z);
        if (!FxGeometry.visible(at.x - radius - 2, base - 1, at.z - radius - 2,
                at.x + radius + 2, base + 6, at.z + radius + 2)) {
            return;
        }
        Vec3 full = forward(yaw);
        Vec3 side = right(yaw);
        float open = ease(Math.min(1f, age / 2.5f));

        // A scorched disc where the dive landed.
        FxGeometry.disc(b, cam, ground.add(0, 0.03, 0), UP, (float) (radius * 0.5) * open, 22,
                ORANGE, RED, 0.6f * alpha, 0f);

        // Two wings of six feathers each, fanning open across the ground.
        for (int flank = -1; flank <= 1; flank += 2) {
            for (int i = 0; i < 6; i++) {
                float f = i / 5f;
                // At open = 0 every feather points 1.45 rad from sideways, nearly straight back;
                // fully open, the angles spread from -0.35 (slightly forward of sideways) to 1.1
                // rad. Length grows as sqrt(open), reaching half length at open 0.25.
                double angle = 1.45 + (-0.35 + 1.45 * f - 1.45) * open;
                Vec3 dir = side.scale(flank * Math.cos(angle)).add(full.scale(-Math.sin(angle)));
                // Variants 0 to 5 and 12 to 17 for the two wings and 20 to 22 for the tail keep
                // each feather's noise distinct.
                feather(b, cam, L, U, ground, dir, radius * (1 - 0.18 * f) * Math.sqrt(open),
                        sc, i + 6 * (flank + 1), age, open, alpha);
            }
        }
        // Three tail feathers behind.
        for (int i = 0; i < 3; i++) {
            double spread = (i - 1) * 0.3;
            Vec3 dir = full.scale(-Math.cos(spread)).add(side.scale(Math.sin(spread)));
            feather(b, cam, L, U, ground, dir, radius * 0.8 * open, sc, 20 + i, age, open, alpha);
        }

        // A pillar of fire at the centre and a line of flames ahead of it.
        float column = ease(Math.min(1f, age / 2f));
        float fan = 1f - smooth((age - 3f) / (life - 3f));
        FxGeometry.cylinder(b, cam, ground, ground.add(0, 2.8 * column * fan * sc, 0), 0.5f * sc, 0.05f * sc,
                12, WHITE_HOT, GOLD, 0.85f * alpha, 0.2f * alpha);
        FxGeometry.flameLick(b, cam, L, U, ground.x, ground.y + 0.05, ground.z, 3.4f * column * fan * sc,
                1.3f * sc, 0f, 0f, WHITE_HOT, GOLD, RED, 0.9f * alpha, age * 0.9f, 8);
        for (int i = 0; i < 4; i++) {
            // The four licks ahead sit 0.7 to 1.75 × sc forward with a fixed sideways jitter of up
            // to 0.6, shrinking from 1.3 to 0.7 in height.
            Vec3 ring = ground.add(full.scale((0.7 + 0.35 * i) * sc))
                    .add(side.scale((hash(i, 7, 31) - 0.5) * 1.2));
            float h = (1.3f - 0.2f * i) * column * fan * sc;
            FxGeometry.flameLick(b, cam, L, U, ring.x, ring.y + 0.05, ring.z, h, 0.55f * sc,
                    (float) (full.x * h * 0.5), (float) (full.z * h * 0.5), WHITE_HOT, GOLD, RED,
                    0.85f * alpha, age * 0.8f + i * 2f, 6);
        }

        // A jet of flame under each struck target, and a brief kindle on it.
        float partial = FxClock.subTick();
        // Target jets rise over 1.5 ticks and share the pillar's late fade.
        float jet = smooth(age / 1.5f) * fan;
        int live = Math.min(blown.size(), MAX_STRUCK);
        for (int i = 0; i < live; i++) {
            Entity foe = blown.get(i);
            Vec3 feet = foe.getPosition(partial);
            double gy = floorUnder(world, feet.x, feet.y, feet.z);
            FxGeometry.flameTongueDir(b, cam, L, U, feet.x, gy + 0.05, feet.z, UP,
                    (foe.getBbHeight() + 1.4f) * jet, 0.38f * Math.max(0.5f, foe.getBbWidth()),
                    WHITE_HOT, RED, 0.85f * alpha, age * 1.1f + i);
            kindle(b, cam, L, U, foe, partial, 2, 0.6f * jet, 0, 0, foe.getId(), age, alpha);
        }
    }

    /** One feather: a slender vane on the ground plus its own ember tip. */
    private static void feather(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 ground,
            Vec3 dir, double len, float sc, int variant, float age, float rise, float alpha) {
        if (len < 0.4) return; // too short to read as a feather
        // flat is dir turned a quarter turn in the horizontal plane, giving the vane's width
        // direction; every caller passes a horizontal unit dir, so lengths along it are in blocks.
        Vec3 flat = new Vec3(dir.z, 0, -dir.x);
        Vec3 root = ground.add(dir.scale(0.3)).add(0, 0.03, 0);
        // The vane's widest point sits 55% of the way from the root to the tip.
        Vec3 along = ground.add(dir.scale(0.3 + (len - 0.3) * 0.55)).add(0, 0.03, 0);
        Vec3 tip = ground.add(dir.scale(len)).add(0, 0.03, 0);
        float half = (float) (0.2 + 0.07 * len) * sc;
        // The vane: two ridged spans, widening to the middle and narrowing to the tip.
        FxGeometry.ridgeSpan(b, cam, root, along, flat.scale(0.12 * sc), flat.scale(half),
                new Vec3(0, 0.1 * sc, 0), new Vec3(0, 0.26 * sc, 0), GOLD, RED, 0.9f * alpha, 0.9f * alpha);
        FxGeometry.ridgeSpan(b, cam, along, tip, flat.scale(half), flat.scale(0.03 * sc),
                new Vec3(0, 0.26 * sc, 0), new Vec3(0, 0.05 * sc, 0), GOLD, RED, 0.9f * alpha, 0.7f * alpha);
        // The quill along the spine, and a flame at the tip.
        FxGeometry.ribbon(b, cam, L, U, new Vec3[] {root.add(0, 0.12 * sc, 0), along.add(0, 0.28 * sc, 0),
                tip.add(0, 0.06 * sc, 0)}, 0.12f * sc, 0.04f * sc, WHITE_HOT, GOLD, 0.9f * alpha, 0.8f * alpha);
        // The tip flame grows with the wings' opening and leans outward along the feather.
        float eh = (0.7f + 0.5f * hash(variant, 9, 32)) * sc * rise;
        FxGeometry.flameLick(b, cam, L, U, tip.x, tip.y, tip.z, eh, 0.35f * sc,
                (float) (dir.x * eh * 0.35), (float) (dir.z * eh * 0.35), WHITE_HOT, GOLD, RED,
                0.85f * alpha, age * 0.9f + variant * 1.3f, 6);
    }

    // ------------------------------------------------------------------
    // 11. Fire Cinder Ward — the orbit of burning plates
    // ------------------------------------------------------------------

    private static final int WARD_ORBITS = 3;
    private static final int WARD_PER_ORBIT = 4;
    private static final double WARD_REACH = 5.0;
    /**
     * WARD_HOLD is the pause before the burst flings its plates, WARD_FLING their nominal flight
     * time, and WARD_FUSE the orbit clock value the held ward ends on, which the burst continues
     * from.
     */
    private static final float WARD_HOLD = 1.5f;
    private static final float WARD_FLING = 4.5f;
    private static final float WARD_FUSE = 60.0f;

    /**
     * Draws the cast phase: WARD_ORBITS × WARD_PER_ORBIT plates lift one after another from ground
     * spots 1.5 × sc around the feet onto their orbit slots. Plate i starts gathering at 0.25i
     * ticks and takes five, so the twelfth starts at 2.75 and settles at 7.75; alpha fades over
     * the last six ticks of the WARD duration.
     */
    private static void cinderWard(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.WARD.duration;
        float alpha = glare(p, fade) * (1f - smooth((age - (life - 6f)) / 6f));
        if (alpha < 0.01f) return;
        if (!FxGeometry.visible(at.x - 3, at.y - 2, at.z - 3, at.x + 3, at.y + 4, at.z + 3)) return;
        boolean own = ownEyes(world.getEntity(FxAbilities.ANCHOR_ID_LIVE));
        // In first person the plates orbit lower, wider and flatter.
        Vec3 center = at.add(0, (own ? 0.55 : 1.0) * sc, 0);
        double radius = (own ? 1.25 : 0.95) * sc;
        double floor = floorUnder(world, at.x, at.y, at.z);
        int total = WARD_ORBITS * WARD_PER_ORBIT;
        for (int i = 0; i < total; i++) {
            float gather = ease(clamp01((age - i * 0.25f) / 5f));
            Slot slot = cinderSlot(i, age, center, radius, own);
            // Each plate rises from its own spot on the ground around the caster's feet.
            double home = i * 2.399963;
            Vec3 steady = new Vec3(at.x + Math.cos(home) * 1.5 * sc, floor + 0.08, at.z + Math.sin(home) * 1.5 * sc);
            // Lerping toward the moving orbit slot while adding a sine hop of up to 0.4 blocks at
            // the halfway point makes each plate leap up rather than slide.
            Vec3 pos = steady.lerp(slot.pos(), gather).add(0, Math.sin(gather * Math.PI) * 0.4, 0);
            // Heat oscillates between 0.1 and 0.6, out of phase from plate to plate.
            float heat = 0.35f + 0.25f * Mth.sin(age * 0.7f + i * 1.3f);
            // Plates show at 40% alpha before they start gathering and reach full alpha on their
            // slot.
            cinder(b, cam, L, U, pos, slot.out(), slot.along(), 0.24f * sc, i, age, heat, alpha * (0.4f + 0.6f * gather));
        }
    }

    /** The held ward, driven by the shared sustain frame; the plates heat up as the ward nears its end. */
    static void cinderWardHold(SustainFrame f) {
        // Maps the frame's ending fraction onto the orbit clock: ending 0 is age 20 and ending 1
        // is WARD_FUSE, 60, so the orbit keeps turning through the hold and stops exactly where
        // cinderWardBurst picks it up. stay is the complement of cinderWard's end fade at the same
        // age, so the held plates fade in as the cast plates fade out.
        float ending = f.ending();
        float age = WARD_FUSE - 40f * (1f - ending);
        float stay = smooth((age - (Fx.Archetype.WARD.duration - 6f)) / 6f);
        // While ending is below 1 the frame strength is used directly; at ending 1 only the top
        // eighth of strength shows: strength 0.9375 gives 8 × 0.9375 - 7 = 0.5.
        float wane = f.ending() < 1f ? f.strength()
                : Mth.clamp(8f * f.strength() - 7f, 0f, 1f);
        float alpha = stay * wane;
        if (alpha < 0.01f) return;
        Vec3 at = f.at();
        if (!FxGeometry.visible(at.x - 3, at.y - 2, at.z - 3, at.x + 3, at.y + 4, at.z + 3)) return;
        boolean own = !f.bodyShown();
        // The plate scale follows the body's width against 0.6 blocks, never below 1.
        float sc = Math.max(1f, f.body().getBbWidth() / 0.6f);
        Vec3 center = at.add(0, (own ? 0.55 : 1.0) * sc, 0);
        double radius = (own ? 1.25 : 0.95) * sc;
        int total = WARD_ORBITS * WARD_PER_ORBIT;
        for (int i = 0; i < total; i++) {
            Slot slot = cinderSlot(i, age, center, radius, own);
            // Heat climbs toward white as the ward ends, capped at 1.
            float heat = Math.min(1f, 0.35f + 0.25f * Mth.sin(age * 0.7f + i * 1.3f) + 0.4f * ending);
            cinder(f.b(), f.cam(), f.L(), f.U(), slot.pos(), slot.out(), slot.along(), 0.24f * sc, i, age, heat, alpha);
        }
    }

    /**
     * Plays from the slots the held ward ended on: a glow pools at the ward's centre through
     * WARD_HOLD, then each plate flies out along burstPath and lands as a flame that flares and
     * dies over ten ticks, and for each struck target a plate streaks from a slot onto it, after
     * which it burns.
     */
    private static void cinderWardBurst(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.WARD.duration;
        float alpha = glare(p, fade) * (1f - smooth((age - 14f) / (life - 14f)));
        if (alpha < 0.01f) return;
        double base = floorUnder(world, at.x, at.y, at.z);
        if (!FxGeometry.visible(at.x - WARD_REACH - 2, base - 1, at.z - WARD_REACH - 2,
                at.x + WARD_REACH + 2, at.y + 4, at.z + WARD_REACH + 2)) return;
        boolean own = ownEyes(world.getEntity(FxAbilities.ANCHOR_ID_LIVE));
        Vec3 center = at.add(0, (own ? 0.55 : 1.0) * sc, 0);
        double radius = (own ? 1.25 : 0.95) * sc;
        // The plates fly from where the held ward left them.
        float held = WARD_FUSE + Math.min(age, WARD_HOLD);
        float flash = smooth(age / 1f);
        int total = WARD_ORBITS * WARD_PER_ORBIT;

        if (!own) {
            // The held moment: the light pools at the ward's heart before the plates fly.
            float glow = flash * (1f - smooth((age - WARD_HOLD) / 2f));
            FxGeometry.puff(b, cam, L, U, center.x, center.y, center.z, 1.6f * sc, WHITE_HOT, ORANGE, 0.6f * glow * alpha, 16);
        }
        // The flung plates: each spirals out to the ground, lands as a flame, and dies.
        for (int i = 0; i < total; i++) {
            Slot home = cinderSlot(i, held, center, radius, own);
            double r0 = Math.hypot(home.pos().x - at.x, home.pos().z - at.z);
            // The launch point in polar form around the anchor, the coordinates burstPath
            // interpolates from.
            double theta0 = Math.atan2(home.pos().z - at.z, home.pos().x - at.x);
            // Each plate keeps the turning sense of its orbit as it flies out.
            double spin = ((home.out().cross(home.along()).y > 0) ? -1 : 1) * (0.8 + 0.6 * hash(i, 2, 36));
            double reach = WARD_REACH * (0.72 + 0.28 * hash(i, 2, 34));
            // Each plate lands 3.6 to 5 blocks out after a flight of 3.6 to 5.4 ticks.
            float flight = WARD_FLING * (0.8f + 0.4f * hash(i, 2, 35));
            float f = clamp01((age - WARD_HOLD) / flight);
            float land = ease(f);
            if (f < 1f) {
                Vec3 pos = burstPath(at, home.pos(), r0, theta0, spin, reach, base, land);
                if (land > 0f) { // the trail of embers behind the plate
                    Vec3[] embers = new Vec3[6];
                    // The ember trail covers the last quarter of eased path behind the plate.
                    float f0 = Math.max(0f, land - 0.25f);
                    for (int n = 0; n < 6; n++) {
                        embers[n] = burstPath(at, home.pos(), r0, theta0, spin, reach, base, f0 + (land - f0) * n / 5f);
                    }
                    FxGeometry.ribbon(b, cam, L, U, embers, 0.06f * sc, 0.32f * sc, RED, GOLD, 0.2f * alpha, 0.8f * alpha);
                }
                Vec3 ahead = burstPath(at, home.pos(), r0, theta0, spin, reach, base, Math.min(1f, land + 0.05f));
                Vec3 motion = ahead.subtract(pos);
                // The facing comes from a sample 0.05 further along the path; where that
                // difference vanishes the slot's radial direction is used.
                Vec3 out = motion.lengthSqr() < 1e-6 ? home.out() : motion.normalize();
                double tumble = age * 1.3 + i;
                Vec3 along = new Vec3(Math.cos(tumble), 0.4, Math.sin(tumble));
                // Plates lose 40% of their heat by the time they land.
                cinder(b, cam, L, U, pos, out, along, 0.26f * sc, i, age, flash * (1f - 0.4f * land), alpha);
            } else {
                // The landed plates: a flame that flares and dies down.
                float settle = clamp01((age - WARD_HOLD - flight) / 10f);
                Vec3 fallen = burstPath(at, home.pos(), r0, theta0, spin, reach, base, 1f);
                double angle = theta0 + spin;
                // The landed flame leans along the path's final angle, peaks at 15% of its
                // ten-tick settle, and falls to 20% by the end.
                float e = settle < 0.15f ? settle / 0.15f : 1f - 0.8f * (settle - 0.15f) / 0.85f;
                float l = (1.1f + 0.5f * hash(i, 2, 37)) * sc * e;
                FxGeometry.flameLick(b, cam, L, U, fallen.x, floorUnder(world, fallen.x, base, fallen.z) + 0.04, fallen.z,
                        l, 0.5f * sc, (float) (Math.cos(angle) * l * 0.3), (float) (Math.sin(angle) * l * 0.3),
                        WHITE_HOT, GOLD, RED, 0.85f * (1f - settle * settle) * alpha, age * 0.8f + i * 1.7f, 6);
            }
        }
        // A plate streaking onto each struck target, which then burns.
        List<Entity> marked = AuraProcFx.targets();
        int live = Math.min(marked.size(), MAX_STRUCK);
        float partial = FxClock.subTick();
        // Streaks fly for three ticks after WARD_HOLD; once strafe reaches 1 at tick 4.5 the
        // target switches to a kindle that swells over the next two ticks.
        float strafe = ease(clamp01((age - WARD_HOLD) / 3f));
        for (int i = 0; i < live; i++) {
            Entity foe = marked.get(i);
            if (strafe >= 1f) {
                kindle(b, cam, L, U, foe, partial, 3, smooth((age - WARD_HOLD - 3f) / 2f),
                        0, 0, foe.getId(), age, alpha);
                continue;
            }
            if (strafe <= 0f) continue;
            // Targets borrow the slot with the same index modulo the plate count, so a thirteenth
            // target shares the first plate's launch point.
            Vec3 source = cinderSlot(i % total, held, center, radius, own).pos();
            Vec3 foeChest = AuraProcFx.chest(foe);
            float a0 = Math.max(0f, strafe - 0.3f);
            Vec3[] streak = new Vec3[5];
            // The streak covers the last 0.3 of a low arc with a 0.5-block hump; streak[4] is its
            // head, where a plate faces the chest.
            for (int n = 0; n < 5; n++) streak[n] = arc(source, foeChest, 0.5, a0 + (strafe - a0) * n / 4f);
            FxGeometry.ribbon(b, cam, L, U, streak, 0.06f * sc, 0.34f * sc, RED, GOLD, 0.2f * alpha, 0.85f * alpha);
            Vec3 forward = foeChest.subtract(source);
            forward = forward.lengthSqr() < 1e-6 ? UP : forward.normalize();
            cinder(b, cam, L, U, streak[4], forward, across(forward), 0.26f * sc, 40 + i, age, 0.8f, alpha);
        }
    }

    /** One ward plate’s orbit: orbits tilt apart and alternate direction, plates a quarter turn apart. */
    private static Slot cinderSlot(int i, float age, Vec3 center, double reach, boolean own) {
        // Plates 0 to 3 belong to orbit 0, 4 to 7 to orbit 1 and 8 to 11 to orbit 2. Orbits tilt
        // 0.35, 0.85 and 1.35 rad from vertical (about a third of that in first person) toward
        // directions 2.1 rad apart; orbits 0 and 2 turn one way and orbit 1 the other at 0.16 rad
        // per tick. Plate 5 is orbit 1, slot 1, a quarter turn ahead of plate 4.
        int orbit = i / WARD_PER_ORBIT;
        int slot = i % WARD_PER_ORBIT;
        double tilt = (0.35 + 0.5 * orbit) * (own ? 0.35 : 1.0);
        double spread = orbit * 2.1 + 0.4;
        Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(spread), Math.cos(tilt), Math.sin(tilt) * Math.sin(spread));
        Vec3 u = across(axis);
        // u and v form an orthonormal basis of the orbit plane around axis.
        Vec3 v = axis.cross(u).normalize();
        double spin = orbit % 2 == 0 ? 1 : -1;
        double angle = spin * age * 0.16 + slot * (Math.PI / 2) + hash(i, 1, 33) * 0.5;
        Vec3 out = u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
        // along is the tangent of the circle times the spin, so it always points the way the plate
        // travels.
        Vec3 along = u.scale(-Math.sin(angle)).add(v.scale(Math.cos(angle))).scale(spin);
        return new Slot(center.add(out.scale(reach)), out, along);
    }

    /** A burning plate: back ember glow, the molten slab, and a licking top tongue. */
    private static void cinder(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 pos, Vec3 out, Vec3 along, float size, int i, float age, float heat, float a) {
        // Plate colours blend from orange and gold toward white-hot by heat: 0 is coolest, 1 fully
        // white.
        if (a < 0.01f) return;
        FxGeometry.puff(b, cam, L, U, pos.x, pos.y, pos.z, size * 1.8f, GOLD, RED, 0.45f * a, 10);
        FxGeometry.plate(b, cam, pos, out, along, size, size * 0.35f, size * 0.25f, 6,
                FxGeometry.lerpColor(ORANGE, WHITE_HOT, heat), FxGeometry.lerpColor(GOLD, WHITE_HOT, heat),
                0.9f * a);
        FxGeometry.flameLick(b, cam, L, U, pos.x, pos.y + size * 0.3, pos.z,
                size * (1.4f + 0.6f * Mth.sin(age * 0.9f + i)), size * 0.9f, 0f, 0f,
                GOLD, ORANGE, RED, 0.7f * a, age * 0.8f + i * 1.3f, 5);
    }

    /** One point on a flung plate's path at eased position: spiral out, arc over, come down. */
    private static Vec3 burstPath(Vec3 center, Vec3 home, double r0, double theta0, double spin,
            double reach, double floor, float t) {
        // At t = 0 this returns the launch point exactly, with radius r0, angle theta0 and height
        // home.y; at t = 1 it reaches the reach radius, turned by spin, 0.3 above the floor, with
        // a 0.8-block sine hump at mid-flight.
        double r = r0 + (reach - r0) * t;
        double theta = theta0 + spin * t;
        double y = home.y + (floor + 0.3 - home.y) * t + Math.sin(Math.PI * t) * 0.8;
        return new Vec3(center.x + Math.cos(theta) * r, y, center.z + Math.sin(theta) * r);
    }

    // ------------------------------------------------------------------
    // 12. Fire Supernova — the seed, the fuse stages and the burst
    // ------------------------------------------------------------------

    private static final float SEED_KINDLE = 3f;
    /**
     * Each fuse stage lasts FUSE_STAGE ticks, so the three stages span 60; FUSE_FLIGHT is the
     * stage-1 lob's flight time and FUSE_TURNS the coils of cord around the target.
     */
    private static final float FUSE_STAGE = 20f;
    private static final float FUSE_FLIGHT = 3.5f;
    private static final float FUSE_TURNS = 3f;
    private static final int FUSE_NODES = 24;
    private static final int NOVA_EJECTA = 9;

    /**
     * Draws the charge in the caster's hand: two spark spirals winding into a ball that grows over
     * SEED_KINDLE ticks and fades just after, then four flame tongues flung forward over four
     * ticks. The hand sits further forward and higher in first person so it stays in view.
     */
    private static void supernovaSeed(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;
        Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(caster);
        Vec3 forward = forward(yaw);
        Vec3 side = right(yaw);
        Vec3 hand = at.add(forward.scale((own ? 0.9 : 0.5) * sc))
                .add(side.scale(0.35 * sc)).add(0, (own ? 1.3 : 1.2) * sc, 0);
        if (!FxGeometry.visible(hand.x - 2, hand.y - 2, hand.z - 2,
                hand.x + 2, hand.y + 2, hand.z + 2)) return;

        float born = smooth(age / SEED_KINDLE);
        float fuse = glare * (1f - smooth((age - SEED_KINDLE) / 1.2f));
        // Spark lines spiralling in around a small ball in the palm.
        if (fuse > 0.01f) {
            int lines = 2;
            for (int j = 0; j < lines; j++) {
                Vec3[] spark = new Vec3[10];
                for (int n = 0; n < 10; n++) {
                    double f = n / 9.0;
                    // Each spark line winds 4 rad from a 0.65-block radius half a block behind the
                    // hand into the ball; the two lines are half a turn apart and the pattern
                    // turns at 0.9 rad per tick.
                    double theta = age * 0.9 + j * Math.PI + f * 4;
                    double r = 0.65 * (1 - f) * sc;
                    spark[n] = hand.add(side.scale(Math.cos(theta) * r)).add(0, Math.sin(theta) * r, 0)
                            .add(forward.scale(-0.5 * (1 - f) * sc));
                }
                FxGeometry.ribbon(b, cam, L, U, spark, 0.12f * sc, 0.03f * sc, RED, WHITE_HOT, 0.3f * fuse, 0.85f * fuse);
            }
            float r = (0.12f + 0.16f * born) * sc;
            FxGeometry.puff(b, cam, L, U, hand.x, hand.y, hand.z, r * 3f, GOLD, RED, 0.5f * fuse, 14);
            FxGeometry.sphereBand(b, cam, hand, UP, r, -HALF_PI, HALF_PI, 5, 12, GOLD, WHITE_HOT, 0.95f * fuse, 0.95f * fuse);
        }
        // The release: tongues of flame flung forward from the hand.
        float release = clamp01((age - SEED_KINDLE) / 4f);
        // Tongues show only strictly between the start and the end of the four-tick release.
        if (release <= 0f || release >= 1f) return;
        float flight = glare * (1f - release);
        for (int j = 0; j < 4; j++) {
            double theta = (j - 1.5) * 0.35;
            // Tongues fan at -0.525, -0.175, 0.175 and 0.525 rad around the facing, with the odd
            // ones tilted upward.
            Vec3 dir = forward.scale(Math.cos(theta)).add(side.scale(Math.sin(theta))).add(0, 0.25 * (j % 2), 0);
            FxGeometry.flameTongueDir(b, cam, L, U, hand.x, hand.y, hand.z, dir, (0.9f - 0.5f * release) * sc,
                    0.16f * sc, WHITE_HOT, RED, 0.85f * flight, age * 1.1f + j * 1.7f);
        }
    }

    /**
     * Tracks one fuse across three stage keys by turning each stage's local age into a running
     * total, so the cord and the pulse continue smoothly from stage to stage. Needs a live target
     * in slot 0; stage 1 also draws the lob from the caster, and the cord appears once that lands.
     */
    private static void supernovaFuse(int stage, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        Entity seed = ids.length > 0 ? live(world, ids[0]) : null;
        if (seed == null) return;
        float span = FUSE_STAGE;
        // Only stage 1 starts at full strength since the lob opens it; later stages fade in over
        // 1.2 ticks, and each stage fades out over 1.2 ticks after FUSE_STAGE, so neighbouring
        // stages overlap briefly.
        float lob = stage == 1 ? 1f : smooth(age / 1.2f);
        float back = 1f - smooth((age - span) / 1.2f);
        float alpha = glare(p, fade) * lob * back;
        if (alpha < 0.01f) return;

        float partial = FxClock.subTick();
        Vec3 feet = seed.getPosition(partial);
        Vec3 chest = AuraProcFx.chest(seed);
        float foot = Math.max(0.6f, seed.getBbWidth());
        float size = Mth.clamp(foot / 0.6f, 1f, 3f);
        if (!FxGeometry.visible(feet.x - foot - 8, feet.y - 3,
                feet.z - foot - 8, feet.x + foot + 8,
                chest.y + 4, feet.z + foot + 8)) return;

        // Stage 2 at age 5 gives a total of 25.
        float total = (stage - 1) * FUSE_STAGE + age; // age across all stages
        // The burnt fraction clamps each stage at FUSE_STAGE so a lingering stage cannot run
        // ahead: stage 2 at age 10 gives (20 + 10) / 60 = 0.5.
        float cord = Math.min(1f, ((stage - 1) * FUSE_STAGE + Math.min(age, FUSE_STAGE)) / (FUSE_STAGE * 3f));
        float arrival = 1f;

        if (stage == 1) { // the lob: a flame flying from the caster's hand to the target's chest
            // The cord fades in over the tick after the lob lands at FUSE_FLIGHT.
            arrival = smooth((age - FUSE_FLIGHT) / 1f);
            Entity caster = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
            float flyAge = Math.min(age, FUSE_FLIGHT);
            float flyE = flyAge / FUSE_FLIGHT;
            if (flyE < 1f && caster != null) {
                Vec3 hand = AuraProcFx.chest(caster).add(forward(yaw).scale(0.5 * sc))
                        .add(right(yaw).scale(0.35 * sc));
                // Longer lobs bow higher, up to 1.5 blocks for 12.5 blocks or more.
                double bow = Math.min(1.5, 0.12 * hand.distanceTo(chest));
                float tailE = Math.max(0f, flyE - 0.3f);
                Vec3[] flight = new Vec3[7];
                for (int n = 0; n < 7; n++) {
                    flight[n] = arc(hand, chest, bow, tailE + (flyE - tailE) * n / 6f);
                }
                FxGeometry.ribbon(b, cam, L, U, flight, 0.04f * sc, 0.3f * sc, RED, GOLD, 0f, 0.8f * alpha);
                Vec3 head = flight[6];
                FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, 0.6f * sc, GOLD, RED, 0.5f * alpha, 12);
                FxGeometry.sphereBand(b, cam, head, UP, 0.2f * sc, -HALF_PI, HALF_PI, 4, 12,
                        GOLD, WHITE_HOT, 0.95f * alpha, 0.95f * alpha);
            }
        }
        if (arrival < 0.01f) return;

        // The fuse: a cord coiled up the target, burning down toward the core.
        float aa = alpha * arrival;
        double rx = foot * 0.55 + 0.2;
        double baseY = feet.y + 0.1;
        // The coil's starting angle comes from the target id, so different targets wind
        // differently.
        double coil = ids[0] * 0.7;
        Vec3[] cord3 = new Vec3[FUSE_NODES + 1];
        for (int n = 0; n < FUSE_NODES; n++) {
            // Nodes span f from cord to 1, so as the fuse burns its lower end climbs the coil
            // toward the chest; at cord 0 it makes three full turns from just above the feet to
            // chest height.
            double f = cord + (1 - cord) * n / (FUSE_NODES - 1.0);
            double twist = f * FUSE_TURNS * Math.PI * 2 + coil;
            cord3[n] = new Vec3(feet.x + Math.cos(twist) * rx, baseY + (chest.y - baseY) * f,
                    feet.z + Math.sin(twist) * rx);
        }
        // The extra last slot pins the cord's top to the chest, which is why the array holds
        // FUSE_NODES + 1 points.
        cord3[FUSE_NODES] = chest;
        FxGeometry.ribbon(b, cam, L, U, cord3, 0.16f * size, 0.11f * size, RED, GOLD, 0.85f * aa, 0.95f * aa);
        Vec3 unwound = cord3[0]; // the free end burning
        FxGeometry.puff(b, cam, L, U, unwound.x, unwound.y, unwound.z, 0.3f * size, WHITE_HOT, ORANGE, 0.8f * aa, 10);
        FxGeometry.flameLick(b, cam, L, U, unwound.x, unwound.y - 0.05, unwound.z,
                (0.35f + 0.15f * Mth.sin(total * 2.3f)) * size, 0.2f * size, 0f, 0f,
                WHITE_HOT, GOLD, RED, 0.9f * aa, total * 1.4f, 5);

        // The seed burning: a throbbing core growing as the fuse burns, shrinking just before the end.
        double pulseWave = 0.4 * total + 0.012 * total * total; // the pulse quickens over time
        // The phase advances at 0.4 + 0.024 × total rad per tick: 0.4 at the start, 1.6 by tick
        // 50.
        float beat = 0.5f + 0.5f * (float) Math.sin(pulseWave);
        // From total 55 to 60 the core shrinks to 40% of its size, just before stage 3 ends.
        float warn = smooth((total - 55f) / 5f);
        // The core also grows with the burnt fraction, up to 1.6 times at cord 1.
        float r = (0.18f + 0.06f * beat) * size * (1f + 0.6f * cord) * (1f - 0.6f * warn);
        FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, r * 2.8f, ORANGE, RED,
                (0.35f + 0.25f * beat) * aa, 14);
        FxGeometry.sphereBand(b, cam, chest, UP, r, -HALF_PI, HALF_PI, 5, 14, GOLD, WHITE_HOT,
                0.9f * aa, 0.95f * aa);
        // Two tongues licking off the core, growing as the fuse burns.
        int tongues = 2;
        for (int i = 0; i < tongues; i++) {
            double theta = i * Math.PI + total * 0.2;
            FxGeometry.flameLick(b, cam, L, U, chest.x + Math.cos(theta) * r * 0.6, chest.y,
                    chest.z + Math.sin(theta) * r * 0.6, (0.3f + 0.5f * cord) * size, 0.22f * size,
                    0f, 0f, WHITE_HOT, GOLD, RED, 0.8f * aa, total * 1.2f + i * 3f, 5);
        }
    }

    /**
     * Erupts at the primary target's chest: a white flash and a shell growing to 2.8 × size over
     * four ticks, a red nebula from tick 2 fading from tick 12 to the WARD duration, nine streaks
     * shooting outward until about tick 10, and lances to the targets in slots 1 and 2 that arrive
     * at tick 2.5 and set them burning.
     */
    private static void supernovaBurst(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        Entity seed = ids.length > 0 ? live(world, ids[0]) : null;
        if (seed == null) return;
        Vec3 chest = AuraProcFx.chest(seed);
        float size = Mth.clamp(seed.getBbWidth() / 0.6f, 1f, 3f);
        if (!FxGeometry.visible(chest.x - 9, chest.y - 6, chest.z - 9,
                chest.x + 9, chest.y + 6, chest.z + 9)) return;
        float life = Fx.Archetype.WARD.duration;

        // A white flash and an expanding shell, then a slow nebula.
        float blast = ease(Math.min(1f, age / 4f));
        float shell = (1f - smooth((age - 1f) / 6f)) * glare;
        if (shell > 0.01f) {
            FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, 1.4f * size, WHITE_HOT, GOLD,
                    0.8f * (1f - smooth(age / 3f)) * glare, 18);
            FxGeometry.sphereBand(b, cam, chest, UP, (0.4f + 2.4f * blast) * size, -HALF_PI, HALF_PI,
                    6, 20, WHITE_HOT, GOLD, 0.85f * shell, 0.85f * shell);
        }
        float remnantLive = smooth((age - 2f) / 4f)
                * (1f - smooth((age - 12f) / (life - 12f))) * glare;
        if (remnantLive > 0.01f) {
            float nebula = (1.6f + 2.2f * ease(Math.min(1f, age / 20f))) * size;
            FxGeometry.sphereBand(b, cam, chest, UP, nebula, -0.9f, 0.9f, 4, 20,
                    RED, ORANGE, 0.45f * remnantLive, 0.45f * remnantLive);
        }
        // Streaks of flame shooting outward, their tails catching up as they fly.
        float flying = (1f - smooth((age - 5f) / 5f)) * glare;
        if (flying > 0.01f) {
            for (int i = 0; i < NOVA_EJECTA; i++) {
                double u = 1.0 - 2.0 * (i + 0.5) / 9; // evenly spread shell directions
                double ring = Math.sqrt(Math.max(0, 1 - u * u));
                double theta = i * 2.399963 + hash(i, ids[0], 1) * 0.8;
                // Vertical components are squashed to 70% and lifted by 0.15, so the streaks
                // favour sideways and upward directions.
                Vec3 dir = new Vec3(ring * Math.cos(theta), u * 0.7 + 0.15, ring * Math.sin(theta)).normalize();
                // Streak reach is 2.2 to 4 blocks times the size factor.
                double reach = (2.2 + 1.8 * hash(i, ids[0], 2)) * size;
                Vec3 tip = chest.add(dir.scale(reach * ease(Math.min(1f, age / 3f))));
                // The tip flies out over three ticks while the tail follows from tick 2 over five,
                // so the two meet at tick 7.
                Vec3 tail = chest.add(dir.scale(reach * smooth((age - 2f) / 5f)));
                // Streaks shorter than about 0.1 blocks are skipped.
                if (tip.distanceToSqr(tail) < 0.01) continue;
                FxGeometry.ribbon(b, cam, L, U, new Vec3[] {tail, tail.lerp(tip, 0.5), tip},
                        0.08f * size, 0.42f * size, RED, WHITE_HOT, 0.4f * flying, 0.95f * flying);
            }
        }
        // A lance of flame to each of the next two targets, which then burn.
        float partial = FxClock.subTick();
        for (int i = 1; i < ids.length && i <= 2; i++) {
            Entity next = live(world, ids[i]);
            if (next == null) continue;
            float beam = (1f - smooth((age - 6f) / 6f)) * glare;
            if (beam > 0.01f) {
                Vec3 foeChest = AuraProcFx.chest(next);
                // The lance grows from the chest to the next target over 2.5 ticks and fades
                // between ticks 6 and 12.
                Vec3 tip = chest.lerp(foeChest, ease(Math.min(1f, age / 2.5f)));
                FxGeometry.ribbon(b, cam, L, U, new Vec3[] {chest, chest.lerp(tip, 0.5), tip},
                        1.2f * size, 0.6f, ORANGE, RED, 0.5f * beam, 0.45f * beam);
                FxGeometry.ribbon(b, cam, L, U, new Vec3[] {chest, chest.lerp(tip, 0.5), tip},
                        0.5f * size, 0.28f, WHITE_HOT, GOLD, 0.95f * beam, 0.9f * beam);
            }
            float since = age - 2.5f;
            // The burn starts when the lance arrives at tick 2.5, swells over two ticks, and fades
            // between 10 and 20 ticks after that.
            if (since > 0) {
                kindle(b, cam, L, U, next, partial, 4, smooth(since / 2f), 0, 0, next.getId(), age,
                        (1f - smooth((since - 10f) / 10f)) * glare);
            }
        }
    }

    // ------------------------------------------------------------------
    // the meteor storm's sky of fire over the caster
    // ------------------------------------------------------------------

    private static void sky(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            double cx, double cy, double cz, float age, float grow, float alpha) {
        if (alpha < 0.01f) return;
        // The sheet's radius grows from 35% to the full SKY_RADIUS with grow.
        float radius = SKY_RADIUS * (0.35f + 0.65f * grow);
        // The overhead flame sheet: a soft disc, slow spiral arms, and tongues hanging down.
        FxGeometry.disc(b, cam, new Vec3(cx, cy, cz), DOWN, radius, 32, GOLD, RED, 0.5f * alpha, 0f);
        for (int arm = 0; arm < SKY_ARMS; arm++) {
            Vec3[] spiral = new Vec3[ARM_NODES];
            for (int i = 0; i < ARM_NODES; i++) {
                float t = i / (float) (ARM_NODES - 1);
                double theta = age * 0.06 + arm * (Math.PI * 2 / SKY_ARMS) + t * 3.4;
                // Arms spiral inward from 1.25 to 0.15 of the sheet radius while dropping from 0.3
                // to 2.1 blocks below it.
                double r = radius * 1.25 * (1 - 0.88 * t);
                spiral[i] = new Vec3(cx + Math.cos(theta) * r, cy - 0.3 - 1.8 * t * t,
                        cz + Math.sin(theta) * r);
            }
            FxGeometry.ribbon(b, cam, L, U, spiral, 2.6f, 0.7f, RED, ORANGE, 0.35f * alpha, 0.6f * alpha);
            FxGeometry.ribbon(b, cam, L, U, spiral, 0.9f, 0.25f, ORANGE, WHITE_HOT, 0.7f * alpha, 0.95f * alpha);
        }
        for (int i = 0; i < SKY_FLAMES; i++) {
            double theta = i * 2.399963 + age * 0.03;
            // The square root spreads the hanging flames evenly by area across the sheet rather
            // than crowding them at the centre.
            double r = radius * 0.9 * Math.sqrt((i + 0.5) / SKY_FLAMES);
            float h = (1.5f + 1.1f * hash(i, 0, 13)) * (0.8f + 0.2f * Mth.sin(age * 0.3f + i));
            FxGeometry.flameTongueDir(b, cam, L, U, cx + Math.cos(theta) * r, cy - 0.15,
                    cz + Math.sin(theta) * r, DOWN, h, 0.42f, GOLD, RED, 0.8f * alpha, age * 0.5f + i * 1.7f);
        }
        FxGeometry.puff(b, cam, L, U, cx, cy - 2.0, cz, 1.7f, WHITE_HOT, ORANGE, 0.6f * alpha, 18);
    }

    // ------------------------------------------------------------------
    // a meteor — kindling in the sky, the slanted descent, and the impact
    // ------------------------------------------------------------------

    private static void meteor(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 ground, double theta, double height, float t, float fall, float burst,
            float size, int i, float alpha) {
        // Local clock t: negative while kindling down to -KINDLE, 0 to fall while descending, fall
        // to fall + burst for the impact; outside that range nothing is drawn.
        if (alpha < 0.01f || t < -KINDLE || t > fall + burst) return;
        Vec3 down = new Vec3(-Math.sin(theta), 0, Math.cos(theta)); // the slant steers along the arc
        // The start is displaced back along that direction by SLANT × height and raised by height:
        // a height of 12 starts 4.8 blocks back and 12 up, a path about 12.9 blocks long.
        Vec3 path0 = ground.add(down.scale(-SLANT * height)).add(0, height, 0);
        Vec3 path = ground.subtract(path0);
        double len = path.length();
        if (len < 0.001) return;
        Vec3 dir = path.scale(1 / len);

        if (t < 0) { // the rock kindles in the sky before it falls
            // While kindling, size and alpha both grow linearly from 0 to full as t rises from
            // -KINDLE to 0.
            float e = 1f + t / KINDLE;
            rock(b, cam, L, U, path0, dir, size * e, i, t, alpha * e);
            return;
        }
        if (t < fall) {
            float e = t / fall;
            // Accelerating descent, a glow spreading on the ground, and a streaming tail.
            float accel = e * (0.6f + 0.4f * e);
            Vec3 rock = path0.add(path.scale(accel));
            FxGeometry.disc(b, cam, ground.add(0, 0.05, 0), UP, (0.8f + 1.8f * e) * size, 16,
                    GOLD, RED, (0.2f + 0.55f * e * e) * alpha, 0f);
            // The tail lengthens with distance travelled plus 1.2, capped at TAIL.
            tail(b, cam, L, U, rock, dir, Math.min(TAIL, (1.2 + len * accel)), size, i, t, alpha);
            rock(b, cam, L, U, rock, dir, size, i, t, alpha);
            return;
        }
        // Landed: the impact, with the tail shrinking into the ground.
        float k = burst > 0 ? (t - fall) / burst : 1f;
        impact(b, cam, L, U, ground, k, size, i, t, alpha);
        // The tail sinks into the ground over the first half of the impact, shortening and fading
        // to nothing at k = 0.5.
        if (k < 0.5f) tail(b, cam, L, U, ground, dir,
                TAIL * (1f - 2f * k), size, i, t, alpha * 0.55f * (1f - 2f * k));
    }

    /** The rock body: a glowing boulder with a bright leading face and flame streaming back. */
    private static void rock(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, Vec3 dir, float size, int i, float t, float alpha) {
        // The boulder's shape seed (i + 1) × 7919 fixes each meteor's rock, its rotation turns at
        // 0.4 per tick, and a bright puff sits 0.6 × size ahead along the fall.
        FxGeometry.puff(b, cam, L, U, at.x, at.y, at.z, size * 2.1f, ORANGE, RED, 0.45f * alpha, 14);
        FxGeometry.boulder(b, cam, at, size, size * 0.85f, size * 0.95f, 0.35f,
                (i + 1) * 7919L, i * 1.3 + t * 0.4, ORANGE, EMBER, 0.9f * alpha);
        Vec3 head = at.add(dir.scale(size * 0.6));
        FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, size * 0.9f, WHITE_HOT, GOLD, 0.7f * alpha, 12);
        Vec3 back = dir.scale(-1);
        // flat is horizontal and perpendicular to the fall, spacing the three side tongues across
        // the rock.
        Vec3 flat = new Vec3(-dir.z, 0, dir.x).normalize();
        for (int j = 0; j < 3; j++) { // side tongues flaming out around the bright core
            Vec3 spot = at.add(flat.scale((j - 1) * size * 0.5));
            float h = (2.6f + 0.8f * Mth.sin(t * 0.9f + i + j * 2.1f)) * size;
            FxGeometry.flameTongueDir(b, cam, L, U, spot.x, spot.y, spot.z, back, h, 0.45f * size,
                    GOLD, RED, 0.8f * alpha, t * 0.9f + i * 1.7f + j * 2.1f);
        }
    }

    /** The tail: a tapered, wavering ribbon trailing behind the descending rock. */
    private static void tail(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 head, Vec3 dir, double len, float size, int i, float t, float alpha) {
        // The waver is zero at the head and grows toward 0.2 blocks at the tail's end, where alpha
        // also reaches 0.
        if (len < 0.2 || alpha < 0.01f) return;
        Vec3 w = new Vec3(-dir.z, 0, dir.x).normalize(); // sideways, for the waver
        Vec3[] streak = new Vec3[TAIL_NODES];
        for (int n = 0; n < TAIL_NODES; n++) {
            float f = n / (float) (TAIL_NODES - 1);
            double off = Math.sin(t * 0.7 + i * 1.9 + f * 5) * 0.2 * f;
            streak[n] = head.subtract(dir.scale(len * f)).add(w.scale(off));
        }
        FxGeometry.ribbon(b, cam, L, U, streak, size * 4.4f, size * 0.5f, ORANGE, RED, 0.55f * alpha, 0f);
        FxGeometry.ribbon(b, cam, L, U, streak, size * 1.7f, size * 0.12f, WHITE_HOT, GOLD, 0.9f * alpha, 0f);
    }

    private static void impact(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 ground, float k, float size, int i, float t, float alpha) {
        // r is twice the meteor size; the ground flash grows from 0.9r to 1.6r and the dome from
        // 0.45r to 1.95r as e eases, both fading with 1 - k.
        float e = ease(k);
        float fade = 1f - k;
        float r = size * 2f;
        // The ground flash, the expanding dome, and the crown of tongues lashing up.
        FxGeometry.disc(b, cam, ground.add(0, 0.04, 0), UP, (0.9f + 0.7f * e) * r, 18,
                GOLD, RED, 0.8f * fade * alpha, 0f);
        FxGeometry.sphereBand(b, cam, ground.add(0, 0.02, 0), UP, (0.45f + 1.5f * e) * r,
                0f, HALF_PI, 3, 14, GOLD, RED, 0.7f * fade * fade * alpha, 0.12f * fade * alpha);
        // The tongues shoot to full height over the first 20% of the impact, then sink to 30%.
        float lash = k < 0.2f ? k / 0.2f : 1f - 0.7f * (k - 0.2f) / 0.8f;
        for (int j = 0; j < 5; j++) {
            double theta = i * 2.3 + j * 1.9 + hash(j, i, 7) * 0.8;
            double rr = 0.35 * r * hash(j, i, 8);
            float h = (1.7f + 1.1f * hash(j, i, 9)) * r * lash;
            FxGeometry.flameLick(b, cam, L, U, ground.x + Math.cos(theta) * rr, ground.y + 0.05,
                    ground.z + Math.sin(theta) * rr, h, 0.5f * r,
                    (float) (Math.cos(theta) * h * 0.3), (float) (Math.sin(theta) * h * 0.3),
                    WHITE_HOT, GOLD, RED, 0.9f * (1f - k * k) * alpha, t * 0.9f + j * 2.3f, 7);
        }
        // Flung debris arcing out and landing dark.
        for (int j = 0; j < 4; j++) {
            double theta = i * 1.7 + j * 2.1 + hash(j, i, 10) * 1.2;
            double rr = (1.6 + 1.4 * hash(j, i, 11)) * r * e;
            // Debris height follows 4k(1 - k), zero at both ends and peaking halfway through the
            // impact.
            double arc = (1.4 + 1.2 * hash(j, i, 12)) * r * 4 * k * fade;
            float bs = (0.09f + 0.07f * hash(j, i, 13)) * r;
            FxGeometry.boulder(b, cam, ground.add(Math.cos(theta) * rr, 0.1 + arc, Math.sin(theta) * rr),
                    bs, bs * 0.8f, bs, 0.4f, (i + 1) * 104729L + j, theta + t * 0.6,
                    GOLD, EMBER, 0.9f * fade * alpha);
        }
    }

    // ------------------------------------------------------------------
    // shared shape
    // ------------------------------------------------------------------

    /** The envelope alpha divided by 1 - p², capped at 1; zero once that falls to 0.02. */
    private static float glare(float p, float fade) {
        // For p = 0.5 and fade 0.6 the result is 0.6 / 0.75 = 0.8; the division brightens the
        // effect as p grows, and the cap stops it at 1.
        float den = 1f - p * p;
        return den > 0.02f ? Math.min(1f, fade / den) : 0f;
    }

    /**
     * Cubic ease-out: ease(0.5) = 0.875, ease(1) = 1. Inputs are not clamped, so callers clamp or
     * use Math.min first.
     */
    private static float ease(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static float clamp01(float t) {
        return Mth.clamp(t, 0f, 1f);
    }

    /** Ground height near nearY in the column at (x, z), searching five blocks lower and then five
     *  higher; falls back to nearY when none is found. */
    private static double floorUnder(ClientLevel world, double x, double nearY, double z) {
        // A NaN from groundNear means no ground was found in that search, which drives the
        // fallback chain.
        double g = SustainKit.groundNear(world, x, nearY, z);
        if (Double.isNaN(g)) g = SustainKit.groundNear(world, x, nearY - 5.0, z);
        if (Double.isNaN(g)) g = SustainKit.groundNear(world, x, nearY + 5.0, z);
        if (Double.isNaN(g)) g = nearY;
        return g;
    }

    /** Stable per-index noise, so each effect has its own look. */
    private static float hash(int i, int cycle, int salt) {
        return SustainKit.hash(i, cycle, salt);
    }

    /**
     * Smoothstep after clamping, so out-of-range inputs pin to 0 or 1: smooth(0.25) = 0.15625.
     * Callers use 1 - smooth((age - start) / len) as a fade that holds at 1 until start.
     */
    private static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    // ------------------------------------------------------------------
    // shared frame math
    // ------------------------------------------------------------------

    /** Horizontal forward and right for a yaw in radians. */
    private static Vec3 forward(float yaw) {
        // forward(0) is +Z and forward(π/2) is -X.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * right(yaw) equals forward(yaw + π/2): right(0) is -X.
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /** Any unit vector perpendicular to dir. */
    private static Vec3 across(Vec3 dir) {
        // A vertical dir has no cross product with UP, so the X axis is used instead.
        Vec3 a = dir.cross(UP);
        if (a.lengthSqr() < 1e-6) a = dir.cross(new Vec3(1, 0, 0));
        return a.normalize();
    }

    /** Straight-line progress with a parabolic hump of the given height at the middle. */
    private static Vec3 arc(Vec3 a, Vec3 b, double arc, double t) {
        // The hump is arc × 4t(1 - t), equal to arc at t = 0.5 and zero at both ends.
        return a.lerp(b, t).add(0, arc * 4 * t * (1 - t), 0);
    }

    /** Quadratic bezier for a curve bowing through control point c. */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        // Standard quadratic form: weight (1 - t)² on a, 2t(1 - t) on the control point, t² on b.
        double u = 1 - t;
        return a.scale(u * u).add(c.scale(2 * u * t)).add(b.scale(t * t));
    }

    /** The live entity, or null once it has been removed from the level. */
    private static Entity live(ClientLevel world, int id) {
        // A negative id means no target in that slot.
        if (id < 0) return null;
        Entity e = world.getEntity(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** The effect's reach: exact from the local caster's rank in the node, else guessed from the
     *  struck hitboxes and capped at max. */
    private static double rankedReach(String node, double base, double perRank, double guess, double max,
            List<Entity> struck, Vec3 at, double margin) {
        // Ranks are only known for the local player, so the exact path runs only when the anchor
        // is that player; the larger of the node's two ranks counts, and this path skips the cap.
        // Otherwise the reach grows to each struck entity's SustainKit.toHitbox value plus the
        // margin, then max applies: a value of 8 gives 8.3 for the flare, within its 8.5 cap.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE) {
            int rank = Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
            if (rank > 0) return base + perRank * rank;
        }
        double reach = guess;
        for (Entity e : struck) {
            reach = Math.max(reach, SustainKit.toHitbox(e.getBoundingBox(), at) + margin);
        }
        return Math.min(reach, max);
    }

    /** Whether the entity is the local player viewed from their own eyes. */
    private static boolean ownEyes(Entity e) {
        // True only for the local player while SelfView.hidden reports it; the renderers use this
        // to keep geometry out of the first-person view.
        Minecraft mc = Minecraft.getInstance();
        return e != null && e == mc.player && SelfView.hidden(mc, e);
    }

    /**
     * Flames licking up around a target's feet, sized from its height and width. Grows with
     * {@code grow}, fades with {@code alpha}, and leans by the given curl.
     */
    private static void kindle(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity target,
            float partial, int licks, float grow, double windX, double windZ, int id, float age, float alpha) {
        // Licks are spaced evenly on a ring at 42% of the target's width (at least 0.5), rotated
        // by the id so different targets differ; height is 50% to 85% of the target's height times
        // grow, and windX and windZ lean each lick by that fraction of its height.
        if (grow < 0.01f || alpha < 0.01f) return;
        Vec3 feet = target.getPosition(partial);
        float width = Math.max(0.5f, target.getBbWidth());
        float height = target.getBbHeight();
        for (int i = 0; i < licks; i++) {
            double theta = i * (Math.PI * 2 / licks) + id * 0.7 + hash(i, id, 8) * 0.6;
            double ring = width * 0.42;
            float h = height * (0.5f + 0.35f * hash(i, id, 9)) * grow;
            FxGeometry.flameLick(b, cam, L, U, feet.x + Math.cos(theta) * ring,
                    feet.y + 0.05, feet.z + Math.sin(theta) * ring, h, 0.4f * width,
                    (float) (windX * h), (float) (windZ * h), WHITE_HOT, GOLD, RED, 0.85f * alpha,
                    age * 0.8f + i * 1.9f + id, 6);
        }
    }
}
