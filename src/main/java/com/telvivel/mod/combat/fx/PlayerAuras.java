/*
 * Draws per-entity aura effects as billboarded geometry into one vertex buffer each frame. render
 * walks the level's players and then the bearers listed by PokemonAuras, while renderStatues draws
 * only hall statues so they can be handled in a separate pass; both derive the same clock from
 * wall-clock milliseconds. Each entity goes through dress, which culls by distance and a padded
 * view box, may swap in a WornMotion buffer and camera basis, derives a per-entity phase, a motion
 * weight and a level-of-detail flag, and then dispatches on the aura id to one effect routine here
 * or in ConclaveAuras. The effect routines only read the entity and emit FxGeometry primitives.
 * Small helpers supply the periodic pulse, the body's right and forward axes, colour blending and
 * the water pool's wave field.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.ClientAuraVisualData;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.halloffame.HallStatueClientEntity;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aura rendering for players and other aura bearers, drawn from procedural
 * geometry around the body.
 */
public final class PlayerAuras {

    /**
     * Squared so dress can compare against distanceToSqr without a square root: 64 blocks gives
     * 4096, and entities farther away draw nothing.
     */
    private static final double CULL_RANGE_SQ = 64.0 * 64.0;
    /**
     * Within 32 blocks (1024 squared) dress sets detail to true. The routines use it to add extra
     * smoke, pulses and bursts, and some raise their counts, for example 8 embers instead of 5.
     */
    private static final double LOD_RANGE_SQ = 32.0 * 32.0;
    /**
     * Margin in blocks added, together with the larger of the entity's width and height, around
     * the bounding box for the frustum test, so effects reaching beyond the body are not culled
     * while still on screen.
     */
    private static final double AURA_PAD = 4.0;
    /**
     * Full turn in radians, used to space points evenly around circles and orbits.
     */
    private static final float TAU = Mth.TWO_PI;

    /**
     * Holds only static drawing code, so it is never instantiated.
     */
    private PlayerAuras() {}

    /**
     * Entry point for the main aura pass. The caller supplies the target buffer, the camera
     * position, the camera's left and up vectors (the billboard basis passed through to every
     * FxGeometry call) and the partial tick used to interpolate positions and body rotation.
     */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or local player there is nothing to draw around, so the whole pass is
        // skipped.
        if (mc.level == null || mc.player == null) return;
        // Clock in 50 ms steps, one game tick each, taken from wall time rather than game time.
        // Wrapping the millisecond count at 8,388,608 keeps the float at most about 167,772, at
        // the cost of a jump back to zero roughly every 140 minutes.
        float clock = (Util.getMillis() % 8_388_608L) / 50.0F;

        for (Player player : mc.level.players()) {
            // Players for which SelfView.hidden returns true are left out of this pass.
            if (SelfView.hidden(mc, player)) continue;
            // Dead, invisible and spectating players never get an aura, whatever their setting.
            if (!player.isAlive() || player.isInvisible() || player.isSpectator()) continue;
            // Aura id comes from ClientAuraVisualData keyed by UUID; "none" skips the player, and
            // an id that matches no case in dress draws nothing.
            String aura = ClientAuraVisualData.get(player.getUUID());
            if ("none".equals(aura)) continue;
            dress(buffer, cam, left, up, partialTick, clock, player, aura);
        }
        // Statues are skipped here when their own pass draws them this frame.
        boolean statuesDeferred = PokemonAuras.deferredThisFrame();
        // Second list: non-player bearers supplied by PokemonAuras, which can include hall
        // statues.
        for (LivingEntity living : PokemonAuras.bearers()) {
            // When the statue pass runs this frame, statues are drawn only by renderStatues, so
            // skipping them here keeps each statue from being drawn twice.
            if (statuesDeferred && living instanceof HallStatueClientEntity) continue;
            // Statues carry their own aura id; every other bearer looks its id up by UUID the same
            // way players do.
            String aura = living instanceof HallStatueClientEntity statue
                    ? statue.aura() : ClientAuraVisualData.get(living.getUUID());
            if ("none".equals(aura)) continue;
            dress(buffer, cam, left, up, partialTick, clock, living, aura);
        }
    }

    /** Draws auras for hall statues only. */
    public static void renderStatues(VertexConsumer buffer, Vec3 cam, Vector3f left,
                                     Vector3f up, float partialTick) {
        // Same level and player guard as render, so the statue pass never runs without a loaded
        // level.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Same clock formula as render, so a statue's animation phase is the same whichever pass
        // draws it.
        float clock = (Util.getMillis() % 8_388_608L) / 50.0F;
        for (LivingEntity living : PokemonAuras.bearers()) {
            // Only hall statues are drawn here; other bearers are left to render.
            if (!(living instanceof HallStatueClientEntity statue)) continue;
            String aura = statue.aura();
            if ("none".equals(aura)) continue;
            dress(buffer, cam, left, up, partialTick, clock, statue, aura);
        }
    }

    /**
     * Draws one entity's aura. The distance cull and frustum test run first so off-screen entities
     * emit nothing, then the optional WornMotion swap replaces buffer and camera basis before any
     * geometry is written, and only then are timing values derived and a routine chosen. The
     * parameter named player may be any living entity.
     */
    private static void dress(VertexConsumer buffer, Vec3 cam, Vector3f left,
                              Vector3f up, float partialTick, float clock,
                              LivingEntity player, String aura) {
        // Interpolated position at the feet; every effect is offset from this point.
        Vec3 at = player.getPosition(partialTick);
        double distSq = cam.distanceToSqr(at);
        // Beyond 64 blocks nothing is drawn.
        if (distSq > CULL_RANGE_SQ) return;
        // Cull-box margin. For a 0.6 by 1.8 player, pad is 4.0 + 1.8 = 5.8 and half is 0.3 + 5.8 =
        // 6.1, so the tested box spans 6.1 blocks either side horizontally and runs from 5.8 below
        // the feet to 1.8 + 5.8 above them.
        double pad = AURA_PAD + Math.max(player.getBbWidth(), player.getBbHeight());
        double half = player.getBbWidth() * 0.5 + pad;
        // The aura is skipped when FxGeometry.visible rejects the padded box.
        if (!FxGeometry.visible(at.x - half, at.y - pad, at.z - half,
                at.x + half, at.y + player.getBbHeight() + pad, at.z + half)) return;
        // Swap in the WornMotion buffer and camera basis when one applies.
        WornMotion worn = WornMotion.of(buffer, player, at, cam, left, up, partialTick);
        // WornMotion.of returns null when it does not apply; otherwise its buffer and camera
        // vectors replace the originals for everything below, including the buffer handed to the
        // aura routine.
        if (worn != null) {
            buffer = worn;
            cam = worn.cam;
            left = worn.left;
            up = worn.up;
        }
        // Detail is decided from the distance measured before the swap, from the original camera.
        boolean detail = distSq <= LOD_RANGE_SQ;
        // Per-entity phase from the low 16 bits of the UUID hash, 0 to just under 64. Multiplied
        // by 37 on the next step it shifts the clock by up to about 2368 units, so two entities
        // with the same aura do not pulse together. Example: low bits 1024 give phase 1.0 and a
        // shift of 37.
        float phase = (player.getUUID().hashCode() & 0xFFFF) / 1024.0F;
        float age = clock + phase * 37.0F;
        float speed = (float) player.getDeltaMovement().horizontalDistance();
        // Horizontal speed in blocks per tick mapped to 0..1: 0.1 gives 0.4, and anything at or
        // above 0.25 gives 1. Routines use it to switch between moving and standing looks and to
        // scale trails.
        float motion = Mth.clamp(speed * 4.0F, 0.0F, 1.0F);
        // Style colours (core, glow, accent) for the aura id; the mantle and the five
        // ConclaveAuras cases do not receive it.
        FxStyle style = FxStyle.of(aura);
        // Eighteen element ids map to the routines below; arena_champ and the five conclave ids
        // take no style. Unknown ids reach the default and draw nothing, though the cull work
        // above has already run.
        switch (aura) {
            case "fire" -> livingPyre(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "water" -> risenTide(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "electric" -> liveWire(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "grass" -> livingWake(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "ice" -> hoarfrostHalo(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "fighting" -> wornWraps(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "poison" -> miasma(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "ground" -> gravelCourt(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "flying" -> slipstream(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "psychic" -> thirdEye(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "bug" -> chorus(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "rock" -> bulwarkOrbit(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "ghost" -> passenger(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "dragon" -> sovereignCoil(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "dark" -> umbra(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "steel" -> lathe(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "fairy" -> courtLights(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "normal" -> primeFocus(buffer, cam, left, up, at, player, style, age, motion, detail, partialTick);
            case "arena_champ" -> championsMantle(buffer, cam, left, up, at, player, age, motion, detail, partialTick);
            case "stormheart" -> ConclaveAuras.stormheart(buffer, cam, left, up, at, player, age, motion, detail, partialTick);
            case "worldbreaker" -> ConclaveAuras.worldbreaker(buffer, cam, left, up, at, player, age, motion, detail, partialTick);
            case "voidcall" -> ConclaveAuras.voidcall(buffer, cam, left, up, at, player, age, motion, detail, partialTick);
            case "dawnhalo" -> ConclaveAuras.dawnhalo(buffer, cam, left, up, at, player, age, motion, detail, partialTick);
            case "apex" -> ConclaveAuras.apexRadiance(buffer, cam, left, up, at, player, age, motion, detail, partialTick);
            default -> {}
        }
    }

    // ---------------------------------------------------------------------
    // Shared helpers.
    // ---------------------------------------------------------------------

    /** Zero for the first 80% of each period, then a half-sine pulse over the last 20%. */
    private static float beat(float age, float period) {
        // Fraction of the way through the current period. Example with period 80: at age 70, t is
        // 0.875, past 0.8, so the result is sin(0.375 × π) ≈ 0.92; at age 40, t is 0.5 and the
        // result is 0. The pulse peaks at t = 0.9 and is back to 0 at the period's end.
        float t = (age % period) / period;
        return t < 0.8F ? 0.0F : Mth.sin((t - 0.8F) / 0.2F * Mth.PI);
    }

    /**
     * Unit vector to the entity's right in the horizontal plane, from the interpolated body yaw;
     * rotLerp takes the short way across the ±180° wrap. At yaw 0, where forward is +z, right is
     * -x.
     */
    private static Vec3 bodyRight(LivingEntity player, float partialTick) {
        float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        return new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
    }

    /**
     * Unit vector the body faces, horizontal only. At yaw 90° it is (-1, 0, 0). Together with
     * bodyRight it forms the local frame used to place shoulders, hands, capes and terminals.
     */
    private static Vec3 bodyForward(LivingEntity player, float partialTick) {
        float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    // ---------------------------------------------------------------------
    // 1. FIRE — a living pyre with burning arms.
    // ---------------------------------------------------------------------

    private static void livingPyre(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                   LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                   float partialTick) {
        // Fixed packed colours for the fire; this routine never reads the style passed in.
        final int emberDeep = 0xFFC93A12;
        final int emberMid = 0xFFF07E1E;
        final int emberTip = 0xFFFFD34E;
        // Flames lean away from the direction of travel.
        Vec3 fvel = player.getDeltaMovement();
        // Horizontal speed. The push strength is capped at 0.7, which is reached at about 0.22
        // blocks per tick; for example a speed of 0.1 gives a pushMag of 0.32.
        double fhspeed = Math.sqrt(fvel.x * fvel.x + fvel.z * fvel.z);
        float pushMag = (float) Math.min(0.7, fhspeed * 3.2);
        // The push points opposite the horizontal velocity. Below 0.0001 the direction is
        // undefined, so the push is zero rather than dividing by a near-zero speed.
        float pushX = fhspeed > 0.0001 ? (float) (-fvel.x / fhspeed) * pushMag : 0.0F;
        float pushZ = fhspeed > 0.0001 ? (float) (-fvel.z / fhspeed) * pushMag : 0.0F;
        // A ring of curling tongues around the feet.
        for (int i = 0; i < 9; i++) {
            // Nine tongues spaced 0.698 rad apart, a ninth of a turn each, with each one wobbling
            // ±0.25 rad around its slot.
            double a = i * 0.69813174F + Mth.sin(age * 0.03F + i * 1.7F) * 0.25;
            // Radii cycle through 0.30, 0.37 and 0.44 so the ring has depth.
            double r = 0.30 + (i % 3) * 0.07;
            // Height is a fixed per-index step plus a slow wobble. Example i = 1: (37 % 5) is 2,
            // so the base height is 0.55 + 0.28 = 0.83, varying by ±0.1.
            float h = 0.55F + ((i * 37) % 5) * 0.14F + Mth.sin(age * 0.11F + i * 2.3F) * 0.1F;
            float lick = 0.72F + 0.28F * Mth.sin(age * 0.9F + i * 2.9F);
            // burn shifts the base colour between deep and mid ember; lick scales alpha between
            // 0.44 and 1.0, then by 0.9.
            float burn = 0.5F + 0.5F * Mth.sin(age * 0.55F + i * 2.2F);
            // Tongues lean tangentially, plus the travel push.
            float curlX = (float) (-Math.sin(a) * 0.13) + pushX;
            // (-sin a, cos a) is the tangent to the circle at angle a, so every tongue curls the
            // same way around the feet, with the travel push added on top.
            float curlZ = (float) (Math.cos(a) * 0.13) + pushZ;
            // Odd tongues start 0.28 higher and are wider, giving two staggered tiers. The
            // animation argument advances at a per-index rate so the tongues never flicker
            // together.
            FxGeometry.flameLick(buffer, cam, left, up,
                    at.x + Math.cos(a) * r, at.y + 0.02 + (i % 2) * 0.28, at.z + Math.sin(a) * r,
                    h, 0.40F + (i % 2) * 0.10F, curlX, curlZ, blendColor(emberDeep, emberMid, burn),
                    emberMid, emberTip, 0.90F * lick, age * (0.5F + i * 0.033F) + i * 2.1F, 8);
        }
        // Flames wrapping each arm, swinging with the stride.
        Vec3 right = bodyRight(player, partialTick);
        // Body frame and walk animation place flames on each arm; walk speed is capped at 1, so
        // amount is a 0..1 weight between stride swing and idle sway.
        Vec3 fwd = bodyForward(player, partialTick);
        float limb = player.walkAnimation.position(partialTick);
        float amount = Math.min(1.0F, player.walkAnimation.speed(partialTick));
        for (int i = 0; i < 2; i++) {
            // Arm 0 sits +0.40 along the right vector and arm 1 at -0.40; sgn pushes each arm's
            // flames further outward on its own side.
            double side = i == 0 ? 0.40 : -0.40;
            double sgn = Math.signum(side);
            // The π offset puts the two arms in opposite phase. The idle sway fades out as amount
            // approaches 1.
            float swing = Mth.cos(limb * 0.6662F + (i == 0 ? 0.0F : Mth.PI)) * amount;
            double idle = Math.sin(age * 0.09 + i * Mth.PI) * 0.05 * (1.0F - amount);
            double reach = 0.06 + idle + swing * 0.38;
            // The fist lifts slightly as the arm swings away from centre. The flame spans from the
            // fist to the shoulder, so armH is 0.68 at rest and 0.58 at full swing.
            double fistY = at.y + 0.74 + Math.abs(swing) * 0.10;
            double shY = at.y + 1.42;
            float armH = (float) (shY - fistY);
            float burn = 0.5F + 0.5F * Mth.sin(age * 0.55F + i * 2.2F);
            float lick = 0.75F + 0.25F * Mth.sin(age * 0.9F + i * 3.1F);
            // Two crossed tongues winding up the arm.
            for (int t = 0; t < 2; t++) {
                // A wrap of +1 or -1 curls the two tongues forward and back, so they cross around
                // the arm.
                double wrap = t == 0 ? 1.0 : -1.0;
                double outAmt = 0.17 + 0.05 * Math.sin(age * 0.5 + t * 2.1 + i);
                // Base sits outside the arm by 0.17 ± 0.05 and forward by the current reach, so
                // the flames follow the swinging fist.
                double bx = at.x + right.x * (side + sgn * outAmt) + fwd.x * reach;
                double bz = at.z + right.z * (side + sgn * outAmt) + fwd.z * reach;
                // The second tongue starts 0.10 above the first.
                double by = fistY + t * 0.10;
                // Curl forward or back around the arm, plus the travel push.
                float curlX = (float) (fwd.x * 0.28 * wrap + right.x * sgn * 0.07) + pushX;
                float curlZ = (float) (fwd.z * 0.28 * wrap + right.z * sgn * 0.07) + pushZ;
                FxGeometry.flameLick(buffer, cam, left, up, bx, by, bz, armH + 0.14F, 0.24F,
                        curlX, curlZ, blendColor(emberDeep, emberMid, burn), emberMid, emberTip,
                        (0.90F - t * 0.12F) * lick, age * (0.6F + t * 0.12F) + i * 2.4F + t * 1.3F, 7);
            }
            // Smoke drifting up from above the shoulder.
            double topX = at.x + right.x * (side + sgn * 0.13) + fwd.x * reach * 0.5;
            double topZ = at.z + right.z * (side + sgn * 0.13) + fwd.z * reach * 0.5;
            if (detail) {
                for (int k = 0; k < 2; k++) {
                    // Sawtooth from 0 to 1. The two puffs per shoulder are half a cycle apart, and
                    // each climbs 0.85 while it grows and fades to zero.
                    float drift = ((age * 0.01F + i * 0.5F + k * 0.5F) % 1.0F);
                    FxGeometry.spark(buffer, cam, left, up, topX + Math.sin(age * 0.06 + k * 2.1 + i) * 0.10,
                            shY + 0.06 + drift * 0.85, topZ + Math.cos(age * 0.05 + k * 1.7 + i) * 0.10,
                            0.08F + drift * 0.06F, 0x3A3632, 0x2A2724, (1.0F - drift) * 0.26F);
                }
            }
        }
        // Lifting embers.
        int embers = detail ? 8 : 5;
        // Fewer embers outside LOD range; each is offset by an eighth of a cycle.
        for (int i = 0; i < embers; i++) {
            // The rise cycle speeds up with motion, from 0.02 to 0.032 per clock unit. Over a
            // cycle an ember climbs 2.3, its orbit radius widens by 0.25 and it shrinks and fades.
            float rise = ((age * (0.02F + 0.012F * motion) + i * 0.125F) % 1.0F);
            double a = i * 0.85 + age * 0.05;
            // gutter swings alpha between 0.3 and 1.0 of its base.
            float gutter = Mth.sin(age * 0.9F + i * 2.1F) * 0.35F + 0.65F;
            FxGeometry.spark(buffer, cam, left, up,
                    at.x + Math.cos(a) * (0.42 + rise * 0.25), at.y + 0.30 + rise * 2.3, at.z + Math.sin(a) * (0.42 + rise * 0.25),
                    0.10F - rise * 0.045F, blendColor(emberMid, emberTip, rise), emberTip,
                    (1.0F - rise) * 0.9F * gutter);
        }
        // The product of two sines gives an irregular flicker in about 0.40..0.84 for the coal
        // ring at the feet.
        float coalFlicker = 0.62F + 0.22F * Mth.sin(age * 0.7F) * Mth.sin(age * 0.23F + 1.7F);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.04, at.z, 0.58F, 0.16F, emberDeep, coalFlicker, 22);
        if (detail) {
            // Three smoke puffs drifting above the head, slower than the shoulder smoke.
            for (int i = 0; i < 3; i++) {
                float drift = ((age * 0.008F + i * 0.33F) % 1.0F);
                FxGeometry.spark(buffer, cam, left, up,
                        at.x + Math.sin(age * 0.05 + i * 2.1) * 0.28, at.y + 2.05 + drift * 0.7,
                        at.z + Math.cos(age * 0.04 + i * 1.7) * 0.28,
                        0.10F + drift * 0.05F, 0x3A3632, 0x2A2724, (1.0F - drift) * 0.22F);
            }
            // Every 80 clock units a ring swells outward from the chest, from radius 0.4 to 1.6
            // over the pulse, fading as it grows.
            float exhale = beat(age, 80.0F);
            if (exhale > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, at.y + 0.90, at.z, 0.4F + exhale * 1.2F, 0.16F, emberMid, (1.0F - exhale) * 0.9F, 24);
            }
        }
    }

    /** Interpolates between two packed colors. */
    private static int blendColor(int from, int to, float t) {
        // Unpack the red, green and blue channels of both colours; the input alpha is ignored and
        // the result is always opaque.
        int fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
        // Each channel is linearly interpolated and truncated. Example: red 0x00 to 0xFF at t =
        // 0.5 gives (int) 127.5, which is 127. Every caller here passes t within 0..1.
        return 0xFF000000 | ((int) (fr + (tr - fr) * t) << 16)
                | ((int) (fg + (tg - fg) * t) << 8)
                | (int) (fb + (tb - fb) * t);
    }

    // ---------------------------------------------------------------------
    // 2. WATER — a wavy pool underfoot with rising jets.
    // ---------------------------------------------------------------------

    private static void risenTide(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                  LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                  float partialTick) {
        // Swimming and fully submerged entities get their own variants.
        if (player.isSwimming()) {
            // Swimming is checked before submersion, so an entity that is both swimming and
            // underwater gets the helix variant.
            swimSlipstream(buffer, cam, left, up, at, player, style, age, detail);
            return;
        }
        if (player.isUnderWater()) {
            // Submerged but not swimming gets the orbiting streams; only entities that are neither
            // see the pool.
            seaCommand(buffer, cam, left, up, at, style, age, detail);
            return;
        }
        // Pool fill colour: the style glow pulled 28% toward a fixed dark colour.
        final int surf = blendColor(style.glow(), 0xFF06283C, 0.28F);
        // Translucent wavy bands filling the pool underfoot; their edges use the
        // same wave functions as the contour rings, so neighbouring bands meet.
        for (int band = 0; band < 3; band++) {
            // Band 0 runs from radius 0.07 to 0.35, band 1 from 0.35 to 0.62 and band 2 from 0.62
            // to 0.89. For bands 1 and 2, the inner radius, phase and amplitude equal the previous
            // band's outer values, which is what makes adjacent edges coincide.
            float rIn = band == 0 ? 0.07F : 0.35F + (band - 1) * 0.27F;
            float rOut = 0.35F + band * 0.27F;
            float phIn = band == 0 ? 0.0F : (band - 1) * 1.9F;
            float phOut = band * 1.9F;
            // Band 0's inner edge uses a small fixed amplitude of 0.02, since no band lies inside
            // it.
            float ampIn = band == 0 ? 0.02F : 0.055F - (band - 1) * 0.012F;
            float ampOut = 0.055F - band * 0.012F;
            float fillAlpha = 0.50F - band * 0.06F;
            // Each band is 26 quads. A quad's four corners come from the same radius and height
            // functions at neighbouring angles, so adjacent quads share edges exactly.
            for (int i = 0; i < 26; i++) {
                double a0 = TAU * i / 26.0;
                double a1 = TAU * (i + 1) / 26.0;
                double ri0 = poolWaveR(a0, phIn, age, rIn), ri1 = poolWaveR(a1, phIn, age, rIn);
                double ro0 = poolWaveR(a0, phOut, age, rOut), ro1 = poolWaveR(a1, phOut, age, rOut);
                FxGeometry.quadFace(buffer, cam,
                        at.x + Math.cos(a0) * ri0, at.y + poolWaveY(a0, phIn, age, ampIn), at.z + Math.sin(a0) * ri0,
                        at.x + Math.cos(a1) * ri1, at.y + poolWaveY(a1, phIn, age, ampIn), at.z + Math.sin(a1) * ri1,
                        at.x + Math.cos(a1) * ro1, at.y + poolWaveY(a1, phOut, age, ampOut), at.z + Math.sin(a1) * ro1,
                        at.x + Math.cos(a0) * ro0, at.y + poolWaveY(a0, phOut, age, ampOut), at.z + Math.sin(a0) * ro0,
                        surf, fillAlpha);
            }
        }
        // Contour ring k uses radius 0.35 + 0.27k, amplitude 0.055 - 0.012k and phase 1.9k, the
        // same values as band k's outer edge, so each ring traces the seam at that edge. The
        // innermost ring uses the core colour.
        for (int ring = 0; ring < 3; ring++) {
            float radius = 0.35F + ring * 0.27F;
            float amp = 0.055F - ring * 0.012F;
            wavyPoolRing(buffer, cam, left, up, at, radius, amp, ring * 1.9F, age,
                    ring == 0 ? style.core() : style.glow(), 0.85F - ring * 0.18F);
        }
        // A few caustics glint where wave crests cross.
        for (int i = 0; i < 6; i++) {
            // Six glint candidates on the contour radii 0.35, 0.62 and 0.89, slowly turning.
            double ga = i * (TAU / 6) + age * 0.015;
            float gr = 0.35F + (i % 3) * 0.27F;
            // Same two-harmonic expression as poolWaveY at the glint's angle, so glints follow the
            // pool's crests; it ranges over about -1.6..1.6.
            double crest = Math.sin(ga * 4.0 + age * 0.22 + (i % 3) * 1.9F)
                    + Math.sin(ga * 7.0 - age * 0.31) * 0.6;
            // Only crests above 0.8 glint. Example: a crest of 1.0 gives alpha (0.2 × 3.5) × 0.9 =
            // 0.63 and lifts the spark by 0.04.
            if (crest > 0.8) {
                FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(ga) * gr, at.y + 0.10 + crest * 0.04,
                        at.z + Math.sin(ga) * gr, 0.05F, 0xEAF9FF, style.core(), (float) ((crest - 0.8) * 3.5) * 0.90F);
            }
        }
        // An expanding ripple.
        float ripple = (age * 0.02F % 1.0F);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.04, at.z, 0.30F + ripple * 0.85F, 0.08F, style.glow(), (1.0F - ripple) * 0.4F, 24);
        // Three water jets around the body, each swaying on its own phase.
        for (int i = 0; i < 3; i++) {
            // Three jets a third of a turn apart on a 0.85 radius circle, orbiting slowly.
            double a = age * 0.018 + i * (TAU / 3);
            double fx = at.x + Math.cos(a) * 0.85;
            double fz = at.z + Math.sin(a) * 0.85;
            float jetH = 1.25F + 0.25F * Mth.sin(age * 0.09F + i * 2.1F);
            // A small eddy where the stream meets the surface: widening foam rings.
            float baseRip = (age * 0.06F + i * 0.33F) % 1.0F;
            // Foam ring at each jet's foot, widening and fading on its own staggered cycle.
            FxGeometry.ring(buffer, cam, fx, at.y + 0.06, fz, 0.10F + baseRip * 0.24F, 0.05F,
                    style.glow(), (1.0F - baseRip) * 0.7F, 12);
            // Seven stations along the jet; the sway grows with height, so the
            // stream bends like water finding a current.
            int stations = 7;
            // The path array is filled once per jet and reused by the segments, droplets, spray
            // and mist below.
            Vec3[] path = new Vec3[stations];
            for (int st = 0; st < stations; st++) {
                // t runs 0..1 along the jet. The sway sums are multiplied by t, so the base stays
                // at the foam ring while the top wanders up to about 0.25 sideways.
                float t = st / (float) (stations - 1);
                double sx = (Math.sin(age * 0.23 + i * 2.1 + t * 4.2) * 0.16
                        + Math.sin(age * 0.11 + i * 0.9 + t * 7.1) * 0.09) * t;
                double sz = (Math.cos(age * 0.19 + i * 1.7 + t * 3.6) * 0.16
                        + Math.cos(age * 0.13 + i * 2.4 + t * 6.2) * 0.09) * t;
                path[st] = new Vec3(fx + sx, at.y + 0.02 + t * jetH, fz + sz);
            }
            // Each of the six spans is drawn twice, a wide faint glow and a narrow bright core,
            // both narrowing and fading toward the top.
            for (int st = 0; st < stations - 1; st++) {
                float t = st / (float) (stations - 1);
                FxGeometry.segment(buffer, cam, left, up, path[st], path[st + 1], 0.17F - t * 0.08F, style.glow(), 0.42F - t * 0.12F);
                FxGeometry.segment(buffer, cam, left, up, path[st], path[st + 1], 0.085F - t * 0.035F, style.core(), 0.90F - t * 0.15F);
            }
            // Droplets climb the column.
            for (int d = 0; d < 3; d++) {
                float climb = ((age * 0.05F + d * 0.33F + i * 0.21F) % 1.0F);
                // A droplet's climb 0..1 maps to a station by truncation, so droplets hop from
                // station to station. Example: climb 0.5 gives station 3. The min guards the top
                // index.
                Vec3 pos = path[Math.min(stations - 1, (int) (climb * (stations - 1)))];
                FxGeometry.spark(buffer, cam, left, up, pos.x, pos.y + 0.04, pos.z, 0.065F, style.core(), style.glow(), 0.9F);
            }
            // Spray arcing out from the crest and falling back.
            Vec3 crest = path[stations - 1];
            // Spray starts at the top station.
            for (int sp = 0; sp < 4; sp++) {
                float arc = ((age * 0.045F + sp * 0.25F + i * 0.13F) % 1.0F);
                // The four spray directions sit at -1.35, -0.45, 0.45 and 1.35 rad around the
                // jet's orbit angle, each with a slow wobble.
                double sa = a + (sp - 1.5) * 0.9 + Math.sin(age * 0.07 + sp) * 0.35;
                double sr = arc * 0.44;
                // Outward distance grows linearly while the drop is quadratic, giving a falling
                // arc: at arc 0.5 a droplet is 0.22 out and 0.1375 below the crest.
                double sy = crest.y - arc * arc * 0.55;
                FxGeometry.spark(buffer, cam, left, up, crest.x + Math.cos(sa) * sr, sy,
                        crest.z + Math.sin(sa) * sr, 0.055F, style.glow(), style.core(), (1.0F - arc) * 0.9F);
            }
            // Mist: two soft clusters that sink and fade under the crest.
            for (int m = 0; m < 2; m++) {
                // Mist sinks 0.9 below the crest over each cycle while growing and fading.
                float sink = ((age * 0.014F + m * 0.5F + i * 0.29F) % 1.0F);
                FxGeometry.spark(buffer, cam, left, up, crest.x + Math.sin(age * 0.05 + m + i) * 0.22,
                        crest.y - 0.10 - sink * 0.9, crest.z + Math.cos(age * 0.06 + m) * 0.22,
                        0.10F + sink * 0.05F, style.glow(), style.glow(), (1.0F - sink) * 0.30F);
            }
        }
        // Arcs circling the chest and tendrils hanging from the shoulders.
        for (int i = 0; i < 2; i++) {
            // Two partial arcs around the chest, half a turn apart, each spanning -0.7..0.7 rad
            // about its rotating centre.
            FxGeometry.arc(buffer, cam, at.x, at.y + 1.00 + i * 0.12, at.z, age * 0.12F + i * Mth.PI, -0.7F, 0.7F, 0.55F, 0.10F,
                    i == 0 ? style.core() : style.glow(), 0.60F, 10);
        }
        Vec3 right = bodyRight(player, partialTick);
        // One tendril per shoulder, ±0.34 along the body's right vector at 1.42 above the feet,
        // with phases 2.2 apart.
        for (int i = 0; i < 2; i++) {
            double side = i == 0 ? 0.34 : -0.34;
            FxGeometry.tendril(buffer, cam, left, up, at.x + right.x * side, at.y + 1.42, at.z + right.z * side,
                    -1.0F, 0.06F, age * 0.3F + i * 2.2F, 0.055F, style.glow(), style.core(), 0.7F, 5);
        }
        // A bubble rises beside the body and bursts near the head.
        if (detail) {
            // One bubble per cycle of about 45 units: it climbs for 82% of the cycle, then bursts
            // near 2.0 above the feet.
            float rise = ((age * 0.022F) % 1.0F);
            if (rise < 0.82F) {
                FxGeometry.spark(buffer, cam, left, up, at.x + 0.35, at.y + 0.20 + rise * 2.2, at.z - 0.25,
                        0.11F, style.accent(), style.glow(), 0.9F);
            } else {
                // Burst alpha (1 - rise) × 5.5 is about 0.99 at rise 0.82 and reaches 0 at the end
                // of the cycle, so the burst takes over from the bubble without a jump.
                FxGeometry.starBurst(buffer, cam, left, up, at.x + 0.35, at.y + 2.00, at.z - 0.25,
                        0.34F, 0.10F, 4, style.core(), style.glow(), (1.0F - rise) * 5.5F, age * 0.2F);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 2a. WATER, UNDERWATER — streams orbiting the chest.
    // ---------------------------------------------------------------------

    /** Underwater variant: three orbiting streams, breathing rings and bubbles. */
    private static void seaCommand(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                   FxStyle style, float age, boolean detail) {
        // Streams orbit at chest height, 0.90 above the feet, on a 0.82 radius.
        double cy = at.y + 0.90;
        // Each stream is a short tapering trail along a tilted orbit.
        for (int i = 0; i < 3; i++) {
            // Stream 1 runs the opposite way; the 2.09 offsets spread the three heads roughly a
            // third of a turn apart.
            double flow = age * 0.09 * (i == 1 ? -1 : 1) + i * 2.09;
            double tiltPhase = age * 0.03 + i * 1.4;
            // Five segments trail behind each head, each 0.22 rad further back, so a trail covers
            // 1.1 rad; width and alpha shrink toward the tail.
            for (int seg = 0; seg < 5; seg++) {
                double a0 = flow - seg * 0.22;
                double a1 = a0 - 0.22;
                // Height follows the sine of the angle plus a slowly drifting phase, which tilts
                // each orbit by ±0.4 and makes the tilt turn over time.
                double tilt0 = Math.sin(a0 + tiltPhase) * 0.4;
                double tilt1 = Math.sin(a1 + tiltPhase) * 0.4;
                Vec3 p0 = new Vec3(at.x + Math.cos(a0) * 0.82, cy + tilt0, at.z + Math.sin(a0) * 0.82);
                Vec3 p1 = new Vec3(at.x + Math.cos(a1) * 0.82, cy + tilt1, at.z + Math.sin(a1) * 0.82);
                float fadeTail = 1.0F - seg / 5.0F;
                FxGeometry.segment(buffer, cam, left, up, p0, p1, 0.10F - seg * 0.013F,
                        seg == 0 ? style.core() : style.glow(), 0.85F * fadeTail);
            }
            // A bright head leads each trail.
            double head = flow;
            // The head uses the same angle and tilt formula as the first segment's start, so it
            // sits on the trail's leading point.
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(head) * 0.82,
                    cy + Math.sin(head + tiltPhase) * 0.4, at.z + Math.sin(head) * 0.82,
                    0.08F, style.core(), style.glow(), 0.95F);
        }
        // Two breathing rings, with bubbles above and below.
        float breathe = 0.5F + 0.5F * Mth.sin(age * 0.11F);
        // breathe 0..1 moves the two rings in opposition: the inner grows from 0.42 to 0.58 while
        // the outer shrinks from 0.58 to 0.42.
        FxGeometry.ring(buffer, cam, at.x, cy, at.z, 0.42F + breathe * 0.16F, 0.05F, style.core(), 0.75F, 22);
        FxGeometry.ring(buffer, cam, at.x, cy + 0.10, at.z, 0.58F - breathe * 0.16F, 0.04F, style.glow(), 0.55F, 24);
        for (int i = 0; i < 6; i++) {
            double a = age * 0.020 + i * (TAU / 6);
            // Even bubbles sit 0.55 above chest height and odd ones 0.45 below, each bobbing
            // ±0.05.
            double y = cy + (i % 2 == 0 ? 0.55 : -0.45) + Math.sin(age * 0.15 + i) * 0.05;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.5, y, at.z + Math.sin(a) * 0.5,
                    0.075F, style.core(), style.glow(), 0.9F);
        }
        if (detail) {
            // Every 100 units, at detail, a ring contracts from 1.3 toward 0.5 while brightening.
            float draw = beat(age, 100.0F);
            if (draw > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, cy, at.z, 1.3F - draw * 0.8F, 0.09F, style.accent(), draw * 0.85F, 28);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 2b. WATER, SWIMMING — a helix along the direction of travel.
    // ---------------------------------------------------------------------

    /** Swimming variant: a double helix around the travel line, wake rings and streaks. */
    private static void swimSlipstream(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                       Vec3 at, LivingEntity player, FxStyle style, float age, boolean detail) {
        // The axis follows the full 3D velocity, so sinking or rising tilts the helix. When still,
        // it falls back to the body facing; passing partialTick 0 makes rotLerp return the
        // previous tick's body yaw.
        Vec3 vel = player.getDeltaMovement();
        // The axis follows the velocity, or the body's facing when still.
        Vec3 axis = vel.lengthSqr() > 0.0001 ? vel.normalize() : bodyForward(player, 0.0F);
        // Helix centre sits 0.45 above the feet.
        Vec3 center = new Vec3(at.x, at.y + 0.45, at.z);
        // Double helix: two strands half a turn apart wrap the travel line.
        for (int h = 0; h < 2; h++) {
            // prev is null for each strand's first point, so no segment is drawn into it.
            Vec3 prev = null;
            // Nine points per strand give eight segments.
            for (int seg = 0; seg <= 8; seg++) {
                float t = seg / 8.0F;
                // along runs from 0.9 ahead of the centre to 1.4 behind it.
                double along = 0.9 - t * 2.3;
                // 1.5 turns over the length; the second strand is offset by π so the two strands
                // stay opposite each other.
                double ang = age * 0.50 + t * 3.0F * Math.PI + h * Math.PI;
                // When the axis is nearly vertical, crossing it with world up would give a
                // near-zero vector, so the x axis is used as reference instead. u and v are then
                // an orthonormal pair perpendicular to the travel axis.
                Vec3 refUp = Math.abs(axis.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
                Vec3 u = axis.cross(refUp).normalize();
                Vec3 v = u.cross(axis).normalize();
                // Radius 0.42 with ±0.06 breathing along the length.
                double r = 0.42 + Math.sin(age * 0.13 + t * 4.0F + h) * 0.06;
                Vec3 pnt = center.add(axis.scale(along)).add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
                if (prev != null) {
                    FxGeometry.segment(buffer, cam, left, up, prev, pnt, 0.07F - t * 0.03F,
                            h == 0 ? style.core() : style.glow(), (1.0F - t * 0.6F) * 0.85F);
                }
                prev = pnt;
            }
        }
        for (int i = 0; i < 2; i++) {
            float pulse = ((age * 0.035F + i * 0.5F) % 1.0F);
            // Wake rings drift back from 0.7 to 2.2 behind the centre, widening from 0.30 to 0.85
            // as they fade; the two are half a cycle apart.
            Vec3 wc = center.subtract(axis.scale(0.7 + pulse * 1.5));
            orientedRing(buffer, cam, left, up, wc, axis, 0.30F + pulse * 0.55F, 0.05F, style.glow(), (1.0F - pulse) * 0.8F, 14);
        }
        for (int i = 0; i < 4; i++) {
            float lag = ((age * 0.09F + i * 0.25F) % 1.0F);
            Vec3 refUp = Math.abs(axis.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 u = axis.cross(refUp).normalize();
            Vec3 v = u.cross(axis).normalize();
            // Four streak lanes a quarter turn apart on a 0.30 radius around the axis. Each
            // 0.55-long streak sweeps backward from 0.9 ahead to 1.5 behind the centre.
            double sa = i * 1.57 + 0.6;
            Vec3 off = u.scale(Math.cos(sa) * 0.30).add(v.scale(Math.sin(sa) * 0.30));
            Vec3 head = center.add(off).add(axis.scale(0.9 - lag * 2.4));
            FxGeometry.segment(buffer, cam, left, up, head, head.add(axis.scale(0.55)), 0.05F, style.accent(), (1.0F - lag) * 0.85F);
        }
        if (detail) {
            // At detail, a pulsing spark marks the point one block ahead along the axis.
            FxGeometry.spark(buffer, cam, left, up, center.x + axis.x * 1.0, center.y + axis.y * 1.0, center.z + axis.z * 1.0,
                    0.09F, style.core(), style.glow(), 0.7F + 0.25F * Mth.sin(age * 0.6F));
        }
    }

    /** Draws a pool-ring contour: each point's y rides the height field. */
    private static void wavyPoolRing(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                     float radius, float amp, float phase, float age, int color, float alpha) {
        // segs + 1 points run from angle 0 to a full turn, so the last segment closes the loop.
        // Each segment is drawn as a wide faint pass at 35% alpha and then a narrow pass at full
        // alpha.
        int segs = 26;
        Vec3 prev = null;
        for (int i = 0; i <= segs; i++) {
            double a = (double) (TAU * i) / segs;
            double r = poolWaveR(a, phase, age, radius);
            double y = at.y + poolWaveY(a, phase, age, amp);
            Vec3 pnt = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, left, up, prev, pnt, 0.115F, color, alpha * 0.35F);
                FxGeometry.segment(buffer, cam, left, up, prev, pnt, 0.055F, color, alpha);
            }
            prev = pnt;
        }
    }

    /** The pool-wave height field: two crossed harmonics, shared by the bands and the contour rings. */
    private static double poolWaveY(double a, float phase, float age, float amp) {
        // Two crossed harmonics moving in opposite directions, four lobes one way and seven the
        // other. The sum spans -1.6..1.6, so with amp 0.055 the height is 0.07 ± 0.088 above the
        // feet.
        double wave = Math.sin(a * 4.0 + age * 0.22 + phase) + Math.sin(a * 7.0 - age * 0.31) * 0.6;
        return 0.07 + wave * amp;
    }

    /** The pool-wave radius with a slow scalloped wobble. */
    private static double poolWaveR(double a, float phase, float age, float radius) {
        // Radius wobbles by ±0.045 with three lobes; the phase argument shifts it per ring, so
        // rings do not wobble in unison.
        return radius + Math.sin(a * 3.0 - age * 0.17 + phase) * 0.045;
    }

    /** A full circle around the given axis, drawn as segments. */
    private static void orientedRing(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                     Vec3 center, Vec3 axis, float radius, float width, int color, float alpha, int segs) {
        // Same reference-vector rule as the swim helix, giving a basis perpendicular to the axis.
        // Like wavyPoolRing, it emits segs + 1 points so the circle closes.
        Vec3 refUp = Math.abs(axis.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 u = axis.cross(refUp).normalize();
        Vec3 v = u.cross(axis).normalize();
        Vec3 prev = null;
        for (int i = 0; i <= segs; i++) {
            double ang = (double) (TAU * i) / segs;
            Vec3 pnt = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            if (prev != null) FxGeometry.segment(buffer, cam, left, up, prev, pnt, width, color, alpha);
            prev = pnt;
        }
    }

    // ---------------------------------------------------------------------
    // 3. ELECTRIC — a live wire strung between the body's own terminals.
    // ---------------------------------------------------------------------

    private static void liveWire(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                 LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                 float partialTick) {
        // Body frame for the six terminals: indices 0 and 1 are the shoulders, 2 and 3 the hands
        // set 0.10 forward, 4 is 1.85 above the feet and 5 near the feet, slightly forward. The
        // hop and corona indexing below use the array length, so terminals follow the body's yaw.
        Vec3 right = bodyRight(player, partialTick);
        Vec3 fwd = bodyForward(player, partialTick);
        // Terminals: shoulders, hands, above the head, and the feet.
        Vec3[] sockets = {
                at.add(right.x * 0.36, 1.42, right.z * 0.36),
                at.add(-right.x * 0.36, 1.42, -right.z * 0.36),
                at.add(right.x * 0.28 + fwd.x * 0.10, 0.75, right.z * 0.28 + fwd.z * 0.10),
                at.add(-right.x * 0.28 + fwd.x * 0.10, 0.75, -right.z * 0.28 + fwd.z * 0.10),
                at.add(0.0, 1.85, 0.0),
                at.add(fwd.x * 0.15, 0.12, fwd.z * 0.15)
        };
        // Three bolts hopping between terminal pairs.
        for (int k = 0; k < 3; k++) {
            // Each bolt picks a new pair every 14 clock units, and the k × 5 offset makes the
            // three bolts switch at different moments.
            int hop = (int) ((age + k * 5) / 14.0F);
            // The masks keep the operands non-negative, so % stays within the socket range.
            int from = ((hop * 7 + k * 3) & 0x7FFF) % sockets.length;
            // The added offset is 1 to 5, never 0 or 6, so a bolt never joins a terminal to
            // itself. Example: from 2 with ((hop × 5 + k) & 0x7FFF) % 5 equal to 3 gives to = (2 +
            // 1 + 3) % 6 = 0.
            int to = (from + 1 + ((hop * 5 + k) & 0x7FFF) % (sockets.length - 1)) % sockets.length;
            // jitter changes every 2 clock units and differs per bolt by k × 977; it is passed to
            // FxGeometry.bolt along with the endpoints.
            long jitter = (long) (age / 2.0F) * 41 + k * 977L;
            // snap flickers alpha quickly between 0.44 and 1.0, then by 0.95.
            float snap = 0.72F + 0.28F * Mth.sin(age * 1.9F + k * 2.3F);
            FxGeometry.bolt(buffer, cam, left, up, sockets[from], sockets[to], jitter,
                    0.055F, k == 0 ? style.core() : style.glow(), 0.95F * snap, 5);
        }
        // A corona spark dwelling at one terminal.
        if (Mth.sin(age * 2.7F) > -0.3F) {
            // The corona shows while sin(2.7 × age) is above -0.3, a bit more than half the time,
            // and moves to the next terminal every 2 clock units.
            Vec3 p = sockets[(int) ((age * 0.5F)) % sockets.length];
            FxGeometry.spark(buffer, cam, left, up, p.x, p.y, p.z, 0.09F, style.core(), style.glow(), 0.95F);
        }
        // Charge builds over each cycle, then discharges between the sparks above the head.
        float cycle = (age % 44.0F) / 44.0F;
        // 44-unit cycle: charge ramps linearly over the first 72%, about 31.7 units, then holds at
        // 1, brightening the ground ring and the four sparks above the head. Example: cycle 0.36
        // gives charge 0.5.
        float charge = cycle < 0.72F ? cycle / 0.72F : 1.0F;
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, 0.62F, 0.10F, style.core(), 0.35F + charge * 0.60F, 24);
        for (int i = 0; i < 4; i++) {
            double a = age * 0.06 + i * (Mth.TWO_PI / 4);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.5, at.y + 1.92, at.z + Math.sin(a) * 0.5,
                    0.10F, style.core(), style.glow(), 0.45F + charge * 0.55F);
        }
        // Discharge window from 72% to 90% of the cycle, about 7.9 units.
        if (cycle >= 0.72F && cycle < 0.90F) {
            // pick advances by one each cycle, changing which sparks arc.
            int pick = (int) (age / 44.0F) % 4;
            for (int k = 0; k < 2; k++) {
                double a0 = (pick + k) * (Mth.TWO_PI / 4) + age * 0.06;
                // Bolt k ends a quarter turn away when pick + k is even and half a turn away when
                // it is odd, so one bolt links neighbours and the other crosses over the head.
                double a1 = a0 + (Mth.TWO_PI / 4) * (1 + ((pick + k) % 2));
                FxGeometry.bolt(buffer, cam, left, up,
                        new Vec3(at.x + Math.cos(a0) * 0.5, at.y + 1.92, at.z + Math.sin(a0) * 0.5),
                        new Vec3(at.x + Math.cos(a1) * 0.5, at.y + 1.85, at.z + Math.sin(a1) * 0.5),
                        (long) (age / 2.0F) + k * 7, 0.08F, style.core(), 1.0F, 5);
            }
        }
        // Ground strike only at detail, during the part of each 52-unit pulse where the pulse
        // value exceeds 0.3.
        if (detail && beat(age, 52.0F) > 0.3F) {
            // A discharge to ground.
            double a = age * 0.4;
            // The bolt runs from hand height in front of the body to a point on a 0.9 radius
            // circle that sweeps quickly round, with a small ring marking where it lands.
            Vec3 foot = new Vec3(at.x + fwd.x * 0.10, at.y + 0.80, at.z + fwd.z * 0.10);
            Vec3 earth = new Vec3(at.x + Math.cos(a) * 0.9, at.y + 0.02, at.z + Math.sin(a) * 0.9);
            FxGeometry.bolt(buffer, cam, left, up, foot, earth, (long) (age / 2.0F) * 13, 0.06F, style.accent(), 0.9F, 4);
            FxGeometry.ring(buffer, cam, earth.x, at.y + 0.03, earth.z, 0.14F, 0.06F, style.accent(), 0.85F, 12);
        }
    }

    // ---------------------------------------------------------------------
    // 4. GRASS — the living wake, vines and leaves around the body.
    // ---------------------------------------------------------------------

    private static void livingWake(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                   LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                   float partialTick) {
        // A spiral rising around the body.
        FxGeometry.spiral(buffer, cam, at.x, at.y + 0.12, at.z, 0.50F, 2.0F, 1.5F, -age * 0.05F, 0.18F, style.core(), 0.8F, 26, 1.0F);
        // Vine canes around the body, each swaying on its own drift with two leaves.
        for (int i = 0; i < 5; i++) {
            // Five canes a fifth of a turn apart on a 0.48 radius, drifting slowly round the body.
            double a = i * (TAU / 5) + age * 0.02;
            double vx = at.x + Math.cos(a) * 0.48;
            double vz = at.z + Math.sin(a) * 0.48;
            // Alternate canes are 0.35 taller, and each varies in height by ±0.15.
            float vh = 1.35F + (i % 2) * 0.35F + Mth.sin(age * 0.1F + i) * 0.15F;
            FxGeometry.tendril(buffer, cam, left, up, vx, at.y, vz, vh, 0.15F,
                    age * 0.16F + i * 1.3F, 0.065F, style.core(), style.accent(), 0.7F, 6);
            for (int leaf = 0; leaf < 2; leaf++) {
                // Leaves sit at 42% and 78% of the cane height, 0.1 outward from it. Their sway
                // uses the tendril's phase terms plus the leaf height, so leaves move with the
                // cane.
                float lh = vh * (leaf == 0 ? 0.42F : 0.78F);
                double sway = Math.sin(age * 0.16F + i * 1.3F + lh * 6.28) * 0.14;
                FxGeometry.starBurst(buffer, cam, left, up, vx + sway + Math.cos(a) * 0.1, at.y + lh, vz + Math.sin(a) * 0.1,
                        0.09F, 0.035F, 4, style.glow(), style.core(), 0.85F, (float) (a + leaf * 1.2 + age * 0.05));
            }
        }
        // Grass blades around the feet.
        for (int i = 0; i < 8; i++) {
            // Eight blades an eighth of a turn apart. (i × 53) % 4 gives radii from 0.5 to 0.77 in
            // steps of 0.09, and i % 3 varies blade heights from 0.20 to 0.32.
            double a = i * 0.785 + 0.3;
            double gr = 0.5 + ((i * 53) % 4) * 0.09;
            double gx = at.x + Math.cos(a) * gr;
            double gz = at.z + Math.sin(a) * gr;
            double sway = Math.sin(age * 0.12 + i * 1.9) * 0.05;
            FxGeometry.spike(buffer, cam, left, up, new Vec3(gx, at.y, gz), new Vec3(gx + sway, at.y + 0.20 + (i % 3) * 0.06, gz),
                    0.028F, style.core(), style.glow(), 0.85F);
        }
        // Seeds spiral down from above the head.
        for (int i = 0; i < 3; i++) {
            // Seeds fall 1.9 from 2.1 above the feet on a wandering path, turning as they fall and
            // fading out.
            float fall = ((age * 0.012F + i * 0.33F) % 1.0F);
            FxGeometry.starBurst(buffer, cam, left, up,
                    at.x + Math.sin(fall * 8.0F + i * 2) * 0.45, at.y + 2.1 - fall * 1.9, at.z + Math.cos(fall * 6.0F + i * 2) * 0.45,
                    0.08F, 0.03F, 4, style.accent(), style.glow(), (1.0F - fall) * 0.8F, fall * 9.0F);
        }
        // Motes trailing behind the motion.
        Vec3 back = player.getDeltaMovement().horizontalDistance() > 0.02
                ? player.getDeltaMovement().multiply(-1.0, 0.0, -1.0).normalize() : Vec3.ZERO;
        // The back vector above is the horizontal opposite of velocity, or zero below 0.02
        // horizontal speed, in which case the motes only circle.
        for (int i = 0; i < 5; i++) {
            // The cycle speeds up from 0.02 to 0.05 per unit with motion, and the trail offset
            // reaches up to 1.7 behind at full motion.
            float lag = ((age * (0.02F + 0.03F * motion) + i * 0.2F) % 1.0F);
            double bx = at.x + back.x * lag * 1.7 * motion + Math.sin(age * 0.07 + i * 2.4) * 0.4;
            double bz = at.z + back.z * lag * 1.7 * motion + Math.cos(age * 0.07 + i * 2.4) * 0.4;
            FxGeometry.spark(buffer, cam, left, up, bx, at.y + 0.12 + lag * 1.2, bz,
                    0.11F, style.accent(), style.glow(), (1.0F - lag) * 0.85F);
        }
        if (detail) {
            // Every 110 units a five-point bloom opens above the head.
            float bloom = beat(age, 110.0F);
            if (bloom > 0.0F) {
                FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y + 2.2, at.z, 0.5F, 0.15F, 5, style.glow(), style.core(), bloom * 0.95F, age * 0.1F);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 5. ICE — a hoarfrost ring with falling snow.
    // ---------------------------------------------------------------------

    private static void hoarfrostHalo(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                      LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                      float partialTick) {
        // Ice spikes ringing the feet, pointing outward.
        int rooted = detail ? 9 : 6;
        // Six spikes outside LOD range and nine inside; the spacing follows the count, so they
        // still fill the circle.
        for (int i = 0; i < rooted; i++) {
            // Spike bases sit on a 1.05 radius and tips another 0.34 further out on the same
            // angle, so spikes lean outward. (i × 41) % 4 varies tip heights from 0.52 to 0.85.
            double a = -age * 0.03 + i * (Mth.TWO_PI / rooted);
            double bx = at.x + Math.cos(a) * 1.05;
            double bz = at.z + Math.sin(a) * 1.05;
            float len = 0.52F + ((i * 41) % 4) * 0.11F;
            double tx = bx + Math.cos(a) * 0.34;
            double tz = bz + Math.sin(a) * 0.34;
            // Each spike glints on its own phase.
            float glint = Math.max(0.45F, Mth.sin(age * 0.19F + i * 1.7F));
            // glint never drops below 0.45, so spikes dim but never vanish.
            FxGeometry.spike(buffer, cam, left, up, new Vec3(bx, at.y + 0.02, bz), new Vec3(tx, at.y + len, tz),
                    0.085F, style.core(), style.accent(), 0.88F * glint);
        }
        // Two counter-rotating hexagonal sigils underfoot.
        FxGeometry.glyph(buffer, cam, at.x, at.y + 0.05, at.z, 0.55F, 6, 0.07F, age * 0.012, style.core(), 0.8F, false);
        // Outer hexagon turns slowly one way and the inner one a little faster the other way, both
        // 0.05 above the feet.
        FxGeometry.glyph(buffer, cam, at.x, at.y + 0.05, at.z, 0.32F, 6, 0.05F, -age * 0.018 + 0.5, style.glow(), 0.55F, false);
        // Cold dust: motes lingering around the body.
        for (int i = 0; i < 5; i++) {
            // Five motes a fifth of a turn apart (1.256 rad), with heights stepping through 0.50,
            // 1.05 and 1.60.
            double a = -age * 0.05 + i * 1.256;
            float twinkle = Math.max(0.3F, Mth.sin(age * 0.4F + i * 2.7F));
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.42, at.y + 0.50 + (i % 3) * 0.55,
                    at.z + Math.sin(a) * 0.42, 0.09F, style.glow(), style.glow(), 0.7F * twinkle);
        }
        // Falling flakes that leave a brief patch of frost where they land.
        int flakes = detail ? 14 : 8;
        // Fourteen flakes at detail and eight otherwise.
        for (int i = 0; i < flakes; i++) {
            // Each flake has a fixed landing spot: successive turns of 2.399 rad plus a small
            // nudge, and a radius from 0.15 to 1.04 taken from (i × 53) % 100.
            double la = i * 2.399 + (i % 5) * 0.31;
            double lr = 0.15 + ((i * 53) % 100) / 100.0 * 0.9;
            double lx = at.x + Math.cos(la) * lr;
            double lz = at.z + Math.sin(la) * lr;
            // Fall cycle of 50 units staggered by 0.137 per flake. Height goes from 2.33 to about
            // 0.03, and the sideways drift shrinks to zero at touchdown.
            float fall = ((age * 0.020F + i * 0.137F) % 1.0F);
            double drift = (1.0F - fall) * 0.18;
            // The flake is hidden for the last 4% of its cycle, just before it restarts at the
            // top.
            if (fall < 0.96F) {
                FxGeometry.spark(buffer, cam, left, up,
                        lx + Math.sin(age * 0.10 + i * 2.1) * drift, at.y + 0.03 + (1.0F - fall) * 2.3,
                        lz + Math.cos(age * 0.09 + i * 1.7) * drift,
                        0.045F + 0.020F * Mth.sin(age + i), 0xFFFFFFFF, style.glow(), 0.85F);
            }
            // Frost patch on the ground around touchdown.
            float crust = fall > 0.88F ? (fall - 0.88F) / 0.12F
                    : fall < 0.40F ? 1.0F - fall / 0.40F : 0.0F;
            // crust fades in over the last 12% of the fall and out over the first 40% of the next,
            // spanning the wrap. Examples: fall 0.94 and fall 0.2 both give 0.5, and anything from
            // 0.40 to 0.88 draws no patch.
            if (crust > 0.0F) {
                FxGeometry.spark(buffer, cam, left, up, lx, at.y + 0.035, lz,
                        0.090F + crust * 0.060F, 0xFFFFFFFF, style.glow(), crust * 0.5F);
            }
        }
        // A periodic ring of mist along the floor.
        if (detail) {
            // Every 90 units a mist ring spreads along the floor from 0.7 to 1.6.
            float breath = beat(age, 90.0F);
            if (breath > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, at.y + 0.06, at.z, 0.7F + breath * 0.9F, 0.10F, style.glow(), (1.0F - breath) * 0.85F, 26);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 6. FIGHTING — wraps worn at the hands, swaying with every footfall.
    // ---------------------------------------------------------------------

    private static void wornWraps(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                  LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                  float partialTick) {
        // The body frame and walk animation place a glowing fist on each side, using the same
        // swing model as the fire arms.
        Vec3 right = bodyRight(player, partialTick);
        Vec3 fwd = bodyForward(player, partialTick);
        float limb = player.walkAnimation.position(partialTick);
        float amount = Math.min(1.0F, player.walkAnimation.speed(partialTick));
        for (int i = 0; i < 2; i++) {
            // Hands sit ±0.42 along the right vector, starting 0.78 above the feet.
            double side = i == 0 ? 0.42 : -0.42;
            // Opposed phases: the stride mirrored at the hands.
            float swing = Mth.cos(limb * 0.6662F + (i == 0 ? 0.0F : Mth.PI)) * amount;
            double idle = Math.sin(age * 0.09 + i * Mth.PI) * 0.05 * (1.0F - amount);
            // At full stride reach swings between -0.32 and 0.48 forward; standing still it rests
            // at 0.08 with a ±0.05 idle sway.
            double reach = 0.08 + idle + swing * 0.40;
            double hx = at.x + right.x * side + fwd.x * reach;
            double hz = at.z + right.z * side + fwd.z * reach;
            // The fist lifts up to 0.10 with the swing; the small bob applies only while standing.
            double hy = at.y + 0.78 + Math.abs(swing) * 0.10 + Math.sin(age * 0.11F + i * 2.4F) * 0.03 * (1.0F - amount);
            FxGeometry.spark(buffer, cam, left, up, hx, hy, hz, 0.13F, style.core(), style.glow(), 1.0F);
            // Wrap frays: fibers circling each fist.
            for (int k = 0; k < 2; k++) {
                // Two fibers half a turn apart orbit each fist, in opposite directions on the two
                // hands. The 1.4 factor on the vertical puts their rise and fall out of step with
                // the horizontal circle.
                double oa = age * 0.5 * (i == 0 ? 1 : -1) + k * Mth.PI;
                FxGeometry.spark(buffer, cam, left, up, hx + Math.cos(oa) * 0.12, hy + Math.sin(oa * 1.4) * 0.08,
                        hz + Math.sin(oa) * 0.12, 0.06F, style.accent(), style.glow(), 0.9F);
            }
        }
        // Stomp rings while moving; a slow guard orbit while still.
        if (motion > 0.25F) {
            // Moving above 0.25, an 11-unit stomp ring widens from 0.30 to 1.20, with alpha scaled
            // by motion.
            float step = (age % 11.0F) / 11.0F;
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, 0.30F + step * 0.9F, 0.12F, style.core(), (1.0F - step) * 0.9F * motion, 20);
        } else if (detail) {
            for (int i = 0; i < 4; i++) {
                double a = age * 0.022 + i * (Mth.HALF_PI);
                double px = at.x + Math.cos(a) * 0.78;
                double pz = at.z + Math.sin(a) * 0.78;
                float climb = ((age * 0.03F + i * 0.25F) % 1.0F);
                float hum = 0.45F + Mth.sin(age * 0.4F + i) * 0.12F;
                FxGeometry.segment(buffer, cam, left, up, new Vec3(px, at.y + 0.15, pz), new Vec3(px, at.y + 1.65, pz), 0.055F, style.accent(), hum);
                FxGeometry.spark(buffer, cam, left, up, px, at.y + 0.15 + climb * 1.5, pz, 0.07F, style.core(), style.glow(), (1.0F - climb) * 0.9F);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 7. POISON — noxious seals underfoot and rising bubbles.
    // ---------------------------------------------------------------------

    private static void miasma(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                               LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                               float partialTick) {
        // Three faint seals drifting around the feet.
        for (int i = 0; i < 3; i++) {
            // Each seal orbits 0.2 from the feet at its own rate, 0.07 higher than the last, with
            // a radius of 0.50 ± 0.16. Alpha drops from 0.32 to 0.20 for later seals.
            double a = age * (0.014 + i * 0.004) + i * 2.09;
            double r = 0.50 + Math.sin(age * 0.03 + i * 1.7) * 0.16;
            FxGeometry.glyph(buffer, cam, at.x + Math.cos(a) * 0.2, at.y + 0.06 + i * 0.07, at.z + Math.sin(a) * 0.2,
                    (float) r, 7, 0.16F, a * 1.3, i == 0 ? style.core() : style.glow(), 0.32F - i * 0.06F, false);
        }
        // Rising noxious bubbles that burst into spores.
        for (int i = 0; i < 5; i++) {
            // Bubbles rise 2.0 over each cycle while growing; past 88% they give way to a burst,
            // which is drawn only at detail.
            float rise = ((age * 0.016F + i * 0.2F) % 1.0F);
            double wob = Math.sin(age * 0.25 + i * 2.6) * 0.18;
            double a = i * 1.256;
            if (rise < 0.88F) {
                FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.42 + wob, at.y + 0.25 + rise * 2.0, at.z + Math.sin(a) * 0.42,
                        0.10F + rise * 0.07F, style.core(), style.glow(), 0.85F);
            } else if (detail) {
                // The burst sits where a bubble is at rise 0.88 (0.25 + 1.76). Its alpha (1 -
                // rise) × 7 starts at 0.84 and falls to 0.
                FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * 0.42, at.y + 0.25 + 2.0 * 0.88F, at.z + Math.sin(a) * 0.42,
                        0.28F, 0.08F, 4, style.accent(), style.glow(), (1.0F - rise) * 7.0F, (float) a);
            }
        }
        if (detail) {
            // The faint spiral is drawn only at detail.
            FxGeometry.spiral(buffer, cam, at.x, at.y + 0.30, at.z, 0.5F, 1.6F, 1.2F, age * 0.03F, 0.12F, style.glow(), 0.4F, 20, 1.0F);
        }
    }

    // ---------------------------------------------------------------------
    // 8. GROUND — plates raised in a revolving court around the body.
    // ---------------------------------------------------------------------

    private static void gravelCourt(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                    LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                    float partialTick) {
        // A square sigil underfoot.
        FxGeometry.glyph(buffer, cam, at.x, at.y + 0.04, at.z, 0.62F, 4, 0.10F, age * 0.008 + 0.4, style.glow(), 0.5F, false);
        // Five plates orbiting at waist height, each dipping to tap the ground in turn.
        for (int i = 0; i < 5; i++) {
            // Five plates a fifth of a turn apart on a 0.68 radius.
            double a = age * 0.045 + i * 1.2566371F;
            // Tap cycle of about 83 units, offset by a fifth per plate, so the plates tap one
            // after another roughly every 16.7 units.
            float tapCycle = ((age * 0.012F + i * 0.2F) % 1.0F);
            // dip is a half-sine over the last 15% of the cycle, lowering the plate by up to 0.55
            // from its waist height near 0.65.
            float dip = tapCycle > 0.85F ? Mth.sin((tapCycle - 0.85F) / 0.15F * Mth.PI) : 0.0F;
            double x = at.x + Math.cos(a) * 0.68;
            double z = at.z + Math.sin(a) * 0.68;
            double y = at.y + 0.65 + Math.sin(age * 0.06 + i * 1.6) * 0.10 - dip * 0.55;
            FxGeometry.glyph(buffer, cam, x, y, z, 0.16F, 5, 0.09F, a, style.core(), 0.95F, false);
            // Soil knocked loose on the tap.
            if (detail && dip > 0.7F) {
                // The soil ring appears under the plate only near the bottom of the tap, when dip
                // exceeds 0.7, and only at detail.
                FxGeometry.ring(buffer, cam, x, at.y + 0.04, z, 0.2F + dip * 0.35F, 0.08F, style.accent(), dip * 0.9F, 14);
            }
        }
        // Dust motes circling low.
        for (int i = 0; i < 4; i++) {
            // Four dust motes a quarter turn apart, hovering between 0.12 and 0.32 above the feet.
            double a = age * 0.02 + i * 1.57;
            float drift = 0.4F + 0.25F * Mth.sin(age * 0.09F + i * 2.2F);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.55, at.y + 0.12 + drift * 0.3, at.z + Math.sin(a) * 0.55,
                    0.07F, style.accent(), style.glow(), 0.6F);
        }
    }

    // ---------------------------------------------------------------------
    // 9. FLYING — gusts of wind, with streaks trailing from the shoulders.
    // ---------------------------------------------------------------------

    private static void slipstream(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                   LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                   float partialTick) {
        // The right vector is only needed for the shoulder streaks while moving.
        Vec3 right = bodyRight(player, partialTick);
        Vec3 vel = player.getDeltaMovement();
        double hspeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Being off the ground adds cloud puffs and a ring under the feet.
        boolean airborne = !player.onGround();
        // The wind direction wanders slowly and leans toward the direction of travel.
        double windTurn = age * 0.013 + Math.sin(age * 0.006) * 1.5;
        // The base wind direction turns steadily and also swings ±1.5 rad on a slow sine.
        double wx = Math.cos(windTurn);
        double wz = Math.sin(windTurn);
        // When moving, add the travel direction weighted by up to 1.4 (reached near 0.22 blocks
        // per tick), then renormalise. Example: base (1, 0) and 0.1 blocks per tick along +z gives
        // lean 0.65, so (1, 0.65) normalises to about (0.84, 0.54).
        if (hspeed > 0.0001) {
            double lean = Math.min(1.4, hspeed * 6.5);
            wx += vel.x / hspeed * lean;
            wz += vel.z / hspeed * lean;
        }
        double wlen = Math.sqrt(wx * wx + wz * wz);
        wx /= wlen;
        wz /= wlen;
        // Horizontal perpendicular to the wind, used to bend each streak sideways.
        double perpX = -wz;
        double perpZ = wx;
        // Gusts cycle faster the quicker the entity moves.
        float flow = (0.11F + (float) Math.min(0.14, hspeed * 1.0));
        // Three or four gusts. The flow above sets their cycle rate, from 0.11 standing up to 0.25
        // at 0.14 blocks per tick or faster.
        int gust = detail ? 4 : 3;
        int wsegs = 5;
        for (int i = 0; i < gust; i++) {
            // Each gust runs its own 0..1 cycle, staggered evenly. Heights step by 0.32 from 0.5,
            // chosen by (i × 41) % 5.
            float t = ((age * flow + i * (1.0F / gust)) % 1.0F);
            double h = 0.5 + ((i * 41) % 5) * 0.32;
            // edge fades the gust in and out: 0 at the ends of the cycle and 1 at its middle.
            float edge = 1.0F - Math.abs(t * 2.0F - 1.0F);
            // Each gust is a curved streak sweeping across the body.
            double lead = (t - 0.5) * 2.9;
            // Each streak is six nodes. The head sweeps from 1.45 upwind to 1.45 downwind, and the
            // nodes trail up to 1.15 behind it, bending further off-axis toward the tail and
            // sinking slightly.
            Vec3 prev = null;
            for (int k = 0; k <= wsegs; k++) {
                double behind = (double) k / wsegs * 1.15;
                double along = lead - behind;
                double curve = Math.sin(behind * 2.4 + age * 0.32 + i * 1.7) * 0.20 * behind
                        + behind * behind * 0.12;
                double cx = at.x + wx * along + perpX * curve;
                double cz = at.z + wz * along + perpZ * curve;
                double cyy = at.y + h + Math.sin(age * 0.22 + i + k * 0.5) * 0.05 - behind * 0.04;
                Vec3 node = new Vec3(cx, cyy, cz);
                if (prev != null) {
                    // Alpha falls along the streak to about 8% of the head's value at the tail,
                    // since behind stops at 1.15 rather than 1.25; the max keeps it non-negative.
                    float a = edge * 0.85F * (1.0F - (float) (behind / 1.25));
                    FxGeometry.segment(buffer, cam, left, up, prev, node, 0.052F - (float) behind * 0.008F,
                            (i % 2 == 0) ? style.core() : style.glow(), Math.max(0.0F, a));
                }
                prev = node;
            }
        }
        // Motes rising in the updraft.
        for (int i = 0; i < 3; i++) {
            // Three updraft motes climb 2.4 within a 0.22 radius.
            float rise = ((age * 0.03F + i * 0.33F) % 1.0F);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.sin(age * 0.10 + i * 2) * 0.22, at.y + 0.2 + rise * 2.4,
                    at.z + Math.cos(age * 0.10 + i * 2) * 0.22, 0.09F, style.accent(), style.glow(), (1.0F - rise) * 0.7F);
        }
        if (detail) {
            // At detail, a single four-point burst zigzags down 1.8 from 2.2 above the feet,
            // turning and fading.
            float fallF = (age * 0.014F % 1.0F);
            FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.sin(fallF * 9.0F) * 0.3, at.y + 2.2 - fallF * 1.8, at.z + Math.cos(fallF * 7.0F) * 0.3,
                    0.11F, 0.04F, 4, style.glow(), style.core(), (1.0F - fallF) * 0.8F, fallF * 8.0F);
        }
        // Counter-rotating arcs about the body while still.
        if (motion <= 0.2F) {
            // Still or slow (motion 0.2 or less): two arcs at 0.80 and 1.35 above the feet
            // rotating opposite ways.
            for (int i = 0; i < 2; i++) {
                float a0 = age * 0.07F * (i == 0 ? 1 : -1) + i * Mth.PI;
                FxGeometry.arc(buffer, cam, at.x, at.y + 0.80 + i * 0.55, at.z, a0, -0.9F, 0.9F, 0.7F, 0.13F,
                        i == 0 ? style.core() : style.glow(), 0.80F, 12);
            }
        }
        // Streaks trailing from the shoulders while moving.
        if (motion > 0.2F && hspeed > 0.0001) {
            // Three streaks per shoulder, a third of a cycle apart, reach up to 2.7 behind with
            // alpha scaled by motion. The speed check above keeps the normalise away from a zero
            // vector.
            Vec3 back = new Vec3(-vel.x, 0.0, -vel.z).normalize();
            for (int i = 0; i < 2; i++) {
                double side = i == 0 ? 0.36 : -0.36;
                Vec3 shoulder = new Vec3(at.x + right.x * side, at.y + 1.40, at.z + right.z * side);
                for (int k = 0; k < 3; k++) {
                    float lag = ((age * 0.11F + k * 0.33F) % 1.0F);
                    Vec3 h2 = shoulder.add(back.scale(lag * 2.0));
                    FxGeometry.segment(buffer, cam, left, up, h2, h2.add(back.scale(0.7)), 0.08F, style.core(), (1.0F - lag) * 0.95F * motion);
                }
            }
        }
        if (airborne) {
            // Above 0.12 blocks per tick the puffs stream backward; slower, they hover in a ring.
            boolean fast = hspeed > 0.12;
            // With no horizontal speed the back vector is zero, and fast is false then, so trail
            // is 0 anyway.
            Vec3 back = hspeed > 0.0001 ? new Vec3(-vel.x, 0.0, -vel.z).normalize() : new Vec3(0.0, 0.0, 0.0);
            int puffs = detail ? 9 : 6;
            for (int i = 0; i < puffs; i++) {
                // Cloud puffs under the feet; at speed they stream out behind.
                double a = i * (TAU / puffs) + age * 0.03;
                // Puffs are evenly spaced round a wobbling 0.16..0.40 radius just below the feet.
                double baseR = 0.28 + Math.sin(age * 0.10 + i * 1.7) * 0.12;
                // When fast, each puff travels up to 1.9 behind and 0.38 up over its cycle,
                // growing and fading. When slow, trail is 0 and only alpha and size shimmer.
                float trail = fast ? ((age * 0.09F + i * (1.0F / puffs)) % 1.0F) : 0.0F;
                double cx = at.x + Math.cos(a) * baseR + back.x * trail * 1.9;
                double cz = at.z + Math.sin(a) * baseR + back.z * trail * 1.9;
                double cyy = at.y - 0.05 + trail * 0.38 + Math.sin(age * 0.13 + i) * 0.03;
                float puffAlpha = (fast
                        ? (1.0F - trail) : 0.60F + 0.15F * Mth.sin(age * 0.2F + i)) * 0.60F;
                float size = 0.15F + (fast ? trail * 0.14F : 0.05F * Mth.sin(age * 0.2F + i * 1.3F));
                FxGeometry.spark(buffer, cam, left, up, cx, cyy, cz,
                        size, 0xFFFFFFFF, style.core(), puffAlpha);
            }
            // A pulsing ring under the feet.
            float bob = 0.35F + 0.10F * Mth.sin(age * 0.18F);
            // A pulsing ring under the feet, drawn only while off the ground.
            FxGeometry.ring(buffer, cam, at.x, at.y - 0.02, at.z, 0.34F, 0.20F, 0xFFFFFFFF, bob, 24);
        }
    }

    // ---------------------------------------------------------------------
    // 10. PSYCHIC — an eye above the head.
    // ---------------------------------------------------------------------

    private static void thirdEye(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                 LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                 float partialTick) {
        // A triangle sigil above the head that dims on each blink.
        double gy = at.y + 2.45 + Mth.sin(age * 0.07F) * 0.08F;
        // The upper sigil bobs around 2.45 above the feet. On each 100-unit blink it dims by up to
        // 80% and its ring by up to 50%.
        float blink = beat(age, 100.0F);
        FxGeometry.glyph(buffer, cam, at.x, gy, at.z, 0.42F, 3, 0.11F, age * 0.025, style.core(), 0.95F * (1.0F - blink * 0.8F), true);
        FxGeometry.ring(buffer, cam, at.x, gy - 0.05, at.z, 0.55F, 0.06F, style.glow(), 0.6F * (1.0F - blink * 0.5F), 20);
        // A larger triangle sigil underfoot, turning the other way.
        FxGeometry.glyph(buffer, cam, at.x, at.y + 0.05, at.z, 0.85F, 3, 0.11F, -age * 0.02, style.glow(), 0.72F, false);
        // Four motes spiralling inward and upward.
        for (int i = 0; i < 4; i++) {
            // Four motes a quarter cycle apart start 1.1 out at 1.1 height and spiral in to the
            // centre at 2.45, brightening as they close in.
            float draw = ((age * 0.02F + i * 0.25F) % 1.0F);
            double a = i * 1.57 + age * 0.03;
            double r = 1.1 * (1.0F - draw);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r, at.y + 1.1 + draw * 1.35, at.z + Math.sin(a) * r,
                    0.11F, style.accent(), style.glow(), draw * 0.9F);
        }
        // At detail the blink also throws a ring outward from the sigil, from 0.42 to 0.92.
        if (detail && blink > 0.0F) {
            FxGeometry.ring(buffer, cam, at.x, gy, at.z, 0.42F + blink * 0.5F, 0.08F, style.core(), (1.0F - blink) * 0.95F, 18);
        }
    }

    // ---------------------------------------------------------------------
    // 11. BUG — moths weaving a living chorus.
    // ---------------------------------------------------------------------

    private static void chorus(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                               LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                               float partialTick) {
        // Moths roam freely, then snap into a ring on each beat.
        float sync = beat(age, 130.0F);
        // sync comes from the 130-unit pulse: 0 for 80% of each period, then rising and falling,
        // which pulls the eight moths into formation and releases them.
        for (int i = 0; i < 8; i++) {
            // Free flight: each moth orbits at its own rate with a radius of 0.55 ± 0.22 and a
            // height swing of ±0.55 around 0.80, with fast small darts on top.
            double freeA = age * (0.05 + i * 0.009) + i * 2.3;
            double dartX = Math.sin(age * 0.9 + i * 3.1) * 0.10 + Math.sin(age * 0.37 + i) * 0.08;
            double dartY = Math.sin(age * 1.2 + i * 2.2) * 0.09;
            double freeR = 0.55 + Math.sin(age * 0.09 + i * 1.3) * 0.22;
            double freeY = at.y + 0.80 + Math.sin(age * 0.13 + i * 2.2) * 0.55 + dartY;
            // Formation slot: eight slots an eighth of a turn apart on a 0.65 ring at 1.15 height,
            // turning slowly.
            double ringA = age * 0.07 + i * 0.7853982F;
            // Blend between the free position and the ring position.
            double x;
            double y;
            double hx;
            double z;
            double hz;
            {
                    // With sync 0 the moth flies free, with 1 it sits in its slot, and at 0.5 it
                    // is halfway between.
                    x = Mth.lerp(sync, at.x + Math.cos(freeA) * freeR + dartX, at.x + Math.cos(ringA) * 0.65);
                    z = Mth.lerp(sync, at.z + Math.sin(freeA) * freeR + dartX * 0.6, at.z + Math.sin(ringA) * 0.65);
                    y = Mth.lerp(sync, freeY, at.y + 1.15);
                    // The heading offset is the tangent of the free orbit, 0.06 long, even in
                    // formation; head and tail lie 0.12 apart along it.
                    hx = -Math.sin(freeA) * 0.06;
                    hz = Math.cos(freeA) * 0.06;
            }
            // Each moth is a short stroke with a bright head.
            Vec3 head = new Vec3(x + hx, y, z + hz);
            Vec3 tail = new Vec3(x - hx, y - 0.015, z - hz);
            FxGeometry.segment(buffer, cam, left, up, tail, head, 0.045F, style.core(), 0.95F);
            FxGeometry.spark(buffer, cam, left, up, head.x, head.y, head.z, 0.05F, style.accent(), style.glow(), 0.95F);
            float wing = 0.5F + 0.5F * Mth.sin(age * 2.4F + i * 1.7F);
            for (int w = 0; w < 2; w++) {
                // Wings sit on either side, perpendicular to the heading at 1.8 times its offset;
                // the fast wing value changes their size and alpha.
                double wx = x + (w == 0 ? hz : -hz) * 1.8;
                double wz = z + (w == 0 ? -hx : hx) * 1.8;
                FxGeometry.starBurst(buffer, cam, left, up, wx, y + 0.03, wz,
                        0.055F + wing * 0.03F, 0.02F, 4, style.glow(), style.core(), 0.35F + wing * 0.6F, (float) (age * 0.5 + w));
            }
        }
        // Two bugs scurrying around the feet.
        for (int i = 0; i < 2; i++) {
            // Two ground bugs circle 0.55 out in opposite directions at different speeds,
            // jittering ±0.06 in radius.
            double a = age * (0.16 + i * 0.05) * (i == 0 ? 1 : -1) + i * 2.6;
            double jit = Math.sin(age * 1.5 + i * 4) * 0.06;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * (0.55 + jit), at.y + 0.05, at.z + Math.sin(a) * (0.55 + jit),
                    0.05F, style.accent(), style.glow(), 0.85F);
        }
        // Two glows on the back, pulsing alternately.
        {
            // Back glows sit 0.16 behind the body at 1.25 height, one per side. Their amplitudes
            // always sum to 1, so one brightens as the other fades.
            Vec3 right = bodyRight(player, partialTick);
            Vec3 fwd = bodyForward(player, partialTick);
            float beatA = 0.5F + 0.5F * Mth.sin(age * 0.55F);
            for (int i = 0; i < 2; i++) {
                double side = i == 0 ? 0.28 : -0.28;
                float amp = i == 0 ? beatA : 1.0F - beatA;
                FxGeometry.starBurst(buffer, cam, left, up, at.x + right.x * side - fwd.x * 0.16,
                        at.y + 1.25, at.z + right.z * side - fwd.z * 0.16,
                        0.14F + amp * 0.08F, 0.05F, 4, style.glow(), style.core(), 0.5F + amp * 0.4F, age * 0.2F);
            }
        }
        // Drifting pollen.
        int pollen = detail ? 10 : 6;
        for (int i = 0; i < pollen; i++) {
            // Pollen angles wobble ±0.6 rad around even slots; radius ranges 0.35..1.05 with an
            // extra ±0.12 drift.
            double a = i * (TAU / pollen) + Math.sin(age * 0.02 + i) * 0.6;
            double rr = 0.70 + Math.sin(age * 0.03 + i * 2.1) * 0.35;
            double px = at.x + Math.cos(a) * rr + Math.sin(age * 0.05 + i * 3.1) * 0.12;
            double pz = at.z + Math.sin(a) * rr + Math.cos(age * 0.045 + i * 2.7) * 0.12;
            // % binds before the multiply, so height is the wrapped fraction times 1.6: it rises
            // from 0.40 to 2.00 above the feet and then restarts.
            double py = at.y + 0.40 + (age * 0.006f + i * 0.11f) % 1.0f * 1.60;
            float tw = 0.32f + 0.24f * Mth.sin(age * 0.3f + i * 1.9f);
            FxGeometry.spark(buffer, cam, left, up, px, py, pz, 0.035F, style.accent(), style.glow(), tw);
        }
        // While the moths are more than halfway into formation, a ring marks the formation circle.
        if (detail && sync > 0.5F) {
            FxGeometry.ring(buffer, cam, at.x, at.y + 1.15, at.z, 0.65F, 0.07F, style.glow(), sync * 0.8F, 22);
        }
    }

    // ---------------------------------------------------------------------
    // 12. ROCK — two counter-rotating rings of stones.
    // ---------------------------------------------------------------------

    private static void bulwarkOrbit(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                     LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                     float partialTick) {
        // Ground ring.
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, 0.72F, 0.13F, style.core(), 0.80F, 26);
        // Three stones low and three high, orbiting in opposite directions.
        float clack = beat(age, 120.0F);
        // Indices 0–2 form the low ring (radius 0.72, height 0.55, turning one way) and 3–5 the
        // high ring (radius 0.55, height 1.35, turning the other), each a third of a turn apart
        // and bobbing ±0.09. Only stone 0 brightens with the 120-unit clack, up to alpha 1.0.
        for (int i = 0; i < 6; i++) {
            boolean lower = i < 3;
            double a = age * (lower ? 0.032 : -0.026) + (i % 3) * (TAU / 3);
            double bob = Math.sin(age * 0.06 + i * 1.6) * 0.09;
            double r = lower ? 0.72 : 0.55;
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            double y = at.y + (lower ? 0.55 : 1.35) + bob;
            FxGeometry.glyph(buffer, cam, x, y, z, 0.19F, 6, 0.10F, a, style.core(), 0.9F + (i == 0 ? clack * 0.1F : 0.0F), false);
        }
        // The burst uses stone 0's angle and radius (age × 0.032 at 0.72) and the low ring's base
        // height, so it flashes on that stone. It is drawn only at detail and while clack exceeds
        // 0.4.
        if (detail && clack > 0.4F) {
            FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(age * 0.032) * 0.72, at.y + 0.55,
                    at.z + Math.sin(age * 0.032) * 0.72, 0.38F, 0.11F, 4, style.accent(), style.glow(), clack, age * 0.1F);
        }
    }

    // ---------------------------------------------------------------------
    // 13. GHOST — a wisp circling the body.
    // ---------------------------------------------------------------------

    private static void passenger(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                  LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                  float partialTick) {
        // The passenger: a wisp on its own orbit, wandering close, sometimes passing inside.
        double a = age * 0.05;
        // Orbit radius swings from -0.1 to 1.3. A negative value places the wisp on the opposite
        // side, so it passes through the body.
        double orbit = 0.6 + Math.sin(age * 0.021) * 0.7;
        // It fades as its orbit passes close to the body.
        float through = (float) Math.max(0.2, Math.min(1.0, Math.abs(orbit) / 0.9));
        double wx = at.x + Math.cos(a) * orbit;
        double wz = at.z + Math.sin(a) * orbit;
        double wy = at.y + 1.20 + Math.sin(age * 0.09) * 0.20;
        // through, from the step above, is |orbit| / 0.9 clamped to 0.2..1: orbit 0.45 gives 0.5,
        // near the centre it bottoms out at 0.2, and from 0.9 outward it is 1. It scales the glow,
        // centre and tail alike.
        FxGeometry.spark(buffer, cam, left, up, wx, wy, wz, 0.17F, style.core(), style.glow(), 0.95F * through);
        FxGeometry.spark(buffer, cam, left, up, wx, wy, wz, 0.09F, 0xFFFFFF, style.core(), 0.85F * through);
        // A tail hanging below the wisp.
        FxGeometry.tendril(buffer, cam, left, up, wx, wy - 0.6, wz, 0.7F, 0.18F, age * 0.22F, 0.09F, style.glow(), style.accent(), 0.75F * through, 5);
        // A second, fainter wisp on a counter orbit that vanishes now and then.
        float there = Mth.sin(age * 0.037F + 7.0F) > -0.75F ? 1.0F : 0.0F;
        // The second wisp is absent while the sine is below -0.75, about 23% of each 170-unit
        // cycle, roughly 39 units.
        if (there > 0.0F) {
            double wa = -age * 0.031 + 2.4;
            double vx = at.x + Math.cos(wa) * 1.15;
            double vz = at.z + Math.sin(wa) * 1.15;
            double vy = at.y + 1.50 + Math.sin(age * 0.05 + 3.0) * 0.30;
            FxGeometry.spark(buffer, cam, left, up, vx, vy, vz, 0.12F, style.glow(), style.core(), 0.55F);
            FxGeometry.tendril(buffer, cam, left, up, vx, vy - 0.4, vz, 0.45F, 0.12F,
                    age * 0.18F + 4.0F, 0.06F, style.glow(), style.accent(), 0.40F, 4);
        }
        // Hands reaching up from the ground and sinking back.
        for (int i = 0; i < 4; i++) {
            // Each hand rises over 60% of its 91-unit cycle and sinks over the last 40%; reach
            // drives both its length (0.55 to 1.00) and its alpha. Example: grasp 0.3 gives reach
            // 0.5.
            float grasp = ((age * 0.011F + i * 0.25F) % 1.0F);
            float reach = grasp < 0.6F ? grasp / 0.6F : 1.0F - (grasp - 0.6F) / 0.4F;
            double ga = i * 1.57 + 0.4 + Math.sin(age * 0.02 + i) * 0.3;
            double gr = 0.62 + (i % 2) * 0.20;
            FxGeometry.tendril(buffer, cam, left, up, at.x + Math.cos(ga) * gr, at.y, at.z + Math.sin(ga) * gr,
                    0.55F + reach * 0.45F, 0.10F, age * 0.30F + i * 2.1F, 0.07F,
                    style.glow(), 0xE8F4F2, 0.70F * reach, 5);
        }
        // Short cold streaks darting around the body.
        for (int i = 0; i < 2; i++) {
            // Darts show only in the first 35% of each cycle, with alpha (0.35 - dart) × 2.2
            // starting at 0.77 and fading to 0. Each spans 0.7 rad of a 0.90 radius circle and
            // rises 0.1.
            float dart = ((age * 0.055F + i * 0.5F) % 1.0F);
            if (dart < 0.35F) {
                double da = age * 0.40 + i * 3.1;
                double dy = at.y + 0.70 + i * 0.70;
                Vec3 from = new Vec3(at.x + Math.cos(da) * 0.90, dy, at.z + Math.sin(da) * 0.90);
                Vec3 to = new Vec3(at.x + Math.cos(da + 0.7) * 0.90, dy + 0.1, at.z + Math.sin(da + 0.7) * 0.90);
                FxGeometry.segment(buffer, cam, left, up, from, to, 0.04F, 0xD8ECEA, (0.35F - dart) * 2.2F);
            }
        }
        // Candle flames guttering at the feet.
        for (int i = 0; i < 3; i++) {
            // gutter snaps between 1.0 and 0.3 rather than blending, so the three candles, a third
            // of a turn apart at radius 0.38, flicker on and off.
            float gutter = Mth.sin(age * 0.7F + i * 2.1F) > 0.2F ? 1.0F : 0.3F;
            double fa = i * 2.09 + 0.5;
            FxGeometry.flameTongue(buffer, cam, left, up, at.x + Math.cos(fa) * 0.38, at.y + 0.05,
                    at.z + Math.sin(fa) * 0.38, 0.55F, 0.15F, style.glow(), style.core(), 0.7F * gutter, age * 0.3F + i * 3.0F);
        }
        if (detail) {
            // Every 140 units, at detail, a ring swells outward from chest height.
            float chill = beat(age, 140.0F);
            if (chill > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, at.y + 1.20, at.z, 0.4F + chill * 0.7F, 0.07F, style.glow(), (1.0F - chill) * 0.7F, 20);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 14. DRAGON — a coil spiralling up the body.
    // ---------------------------------------------------------------------

    private static void sovereignCoil(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                      LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                      float partialTick) {
        // Twin spirals that tighten on each beat.
        float flex = beat(age, 120.0F);
        // flex, the 120-unit pulse, tightens the coil from 0.62 to 0.46 at its peak and brightens
        // the main spiral.
        float radius = 0.62F - flex * 0.16F;
        FxGeometry.spiral(buffer, cam, at.x, at.y + 0.08, at.z, radius, 2.4F, 1.8F, -age * 0.055F, 0.22F, style.core(), 0.90F + flex * 0.1F, 32, 1.0F);
        // The inner spiral is 80% of the radius and half a turn out of phase.
        FxGeometry.spiral(buffer, cam, at.x, at.y + 0.08, at.z, radius * 0.8F, 2.4F, 1.8F, -age * 0.055F + Mth.PI, 0.11F, style.glow(), 0.55F, 28, 1.0F);
        // Three beads climbing the coil.
        for (int i = 0; i < 3; i++) {
            // Beads use the main spiral's 2.4 height, 1.8 turns and -age × 0.055 phase, so they
            // ride along it, with the radius shrinking by up to 45% toward the top. Bead 0 uses
            // the accent colour.
            float t = ((age * 0.025F + i * 0.33F) % 1.0F);
            double sa = -age * 0.055 + t * 1.8 * Mth.TWO_PI;
            double r = radius * (1.0 - t * 0.45);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(sa) * r, at.y + 0.08 + t * 2.4, at.z + Math.sin(sa) * r,
                    0.13F, i == 0 ? style.accent() : style.glow(), style.glow(), 1.0F);
        }
        // A crown burst at 2.5 during each flex, at detail only.
        if (detail && flex > 0.0F) {
            FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y + 2.5, at.z, 0.45F, 0.13F, 4, style.accent(), style.core(), flex, age * 0.15F);
        }
    }

    // ---------------------------------------------------------------------
    // 15. DARK — a pulsing shadow around the feet.
    // ---------------------------------------------------------------------

    private static void umbra(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                              LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                              float partialTick) {
        // Everything dims briefly on each beat.
        float blink = 1.0F - beat(age, 140.0F);
        // Shadow tide spreading from the feet.
        int ring = detail ? 14 : 9;
        // blink is 1 most of the time and drops to 0 at the middle of each 140-unit pulse; every
        // element below multiplies its alpha by it. Two shadow waves run half a cycle apart, each
        // a ring of 14 or 9 sparks.
        for (int wave = 0; wave < 2; wave++) {
            // Each wave widens from 0.42 to 1.14 while sinking from 0.50 to 0.02 above the feet.
            float d = ((age * 0.09F + wave * 0.5F) % 1.0F);
            // A quick fade-in over the first 20% is followed by a squared fade-out. Example: d =
            // 0.1 gives 0.5 × 0.81 = 0.405 before blink.
            float fadeW = Math.min(1.0F, d * 5.0F) * (1.0F - d) * (1.0F - d) * blink;
            double r = 0.42 + d * 0.72;
            double y = at.y + 0.50 - d * 0.48;
            float size = 0.085F + d * 0.05F;
            for (int i = 0; i < ring; i++) {
                double a = i * (TAU / ring);
                FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r,
                        size, style.glow(), style.glow(), fadeW * 0.7F);
            }
        }
        // Three shadow spikes reaching outward along the ground.
        for (int i = 0; i < 3; i++) {
            // Three spikes a third of a turn apart, slowly turning, each lying flat from 0.4 out
            // to 1.25 out just above the ground.
            double a = age * 0.012 + i * (TAU / 3);
            Vec3 base = new Vec3(at.x + Math.cos(a) * 0.4, at.y + 0.03, at.z + Math.sin(a) * 0.4);
            FxGeometry.spike(buffer, cam, left, up, base, base.add(Math.cos(a) * 0.85, 0.0, Math.sin(a) * 0.85),
                    0.07F, 0x14061F, style.core(), 0.65F * blink);
        }
        // A ring underfoot and motes rising through the shadow.
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, 0.60F, 0.09F, style.core(), 0.70F * blink, 22);
        for (int i = 0; i < 6; i++) {
            // Six motes a sixth of a cycle apart rise 2.3 over each cycle.
            float rise = ((age * 0.015F + i * 0.167F) % 1.0F);
            double a = i * 1.047 + age * 0.02;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.45, at.y + 0.10 + rise * 2.3, at.z + Math.sin(a) * 0.45,
                    0.10F, style.glow(), style.core(), (1.0F - rise) * 0.8F * blink);
        }
        // Dark rings swelling around the body while dimmed.
        if (detail && blink < 0.6F) {
            // night = 1 - blink, which is above 0.4 here, so the dark rings appear only near the
            // peak of the pulse and grow with it.
            float night = 1.0F - blink;
            FxGeometry.ring(buffer, cam, at.x, at.y + 1.0, at.z, 0.30F + night * 0.8F, 0.16F, 0x050008, night * 0.85F, 22);
            FxGeometry.ring(buffer, cam, at.x, at.y + 1.0, at.z, 0.20F + night * 0.5F, 0.10F, style.core(), night * 0.5F, 18);
        }
    }

    // ---------------------------------------------------------------------
    // 16. STEEL — plates turning around the body.
    // ---------------------------------------------------------------------

    private static void lathe(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                              LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                              float partialTick) {
        // Gunmetal plates with a darker edge.
        final int steel = 0xFF8A94A3;
        // steel and etch are fixed colours; the plates never take the style.
        final int etch = 0xFF5C6672;
        // One plate at a time is the working plate.
        int workingPlate = (int) ((age / 45.0F) % 4.0F);
        // The working plate index advances every 45 units and cycles through 0..3.
        for (int i = 0; i < 4; i++) {
            // Four plates a quarter turn apart on a 0.58 radius: even ones at 0.62 and odd ones at
            // 1.22, bobbing ±0.04. Each is a filled hexagon over a wider, thinner one 0.02 lower.
            double a = age * 0.016 + i * Mth.HALF_PI;
            // The plates alternate between a lower and an upper height.
            boolean lower = (i % 2) == 0;
            double x = at.x + Math.cos(a) * 0.58;
            double z = at.z + Math.sin(a) * 0.58;
            double y = at.y + (lower ? 0.62 : 1.22) + Math.sin(age * 0.04 + i * 1.6) * 0.04;
            FxGeometry.glyph(buffer, cam, x, y, z, 0.20F, 6, 0.11F, a + 0.5, steel, 0.95F, false);
            FxGeometry.glyph(buffer, cam, x, y - 0.02, z, 0.26F, 6, 0.05F, a + 0.5, etch, 0.7F, false);
            // The working plate glints.
            if (i == workingPlate) {
                FxGeometry.spark(buffer, cam, left, up, x, y + 0.05, z, 0.10F, 0xFFFFFF, steel, 1.0F);
            }
        }
        // A square plate underfoot.
        FxGeometry.glyph(buffer, cam, at.x, at.y + 0.05, at.z, 0.60F, 4, 0.12F, age * 0.004 + 0.785, steel, 0.75F, false);
        // Sparks shower from the working plate on each beat.
        float strike = beat(age, 90.0F);
        // On each 90-unit pulse, five sparks fan out ±1 rad around the working plate's angle.
        if (strike > 0.0F) {
            // Recomputes the working plate's angle and base height with the same formulas as the
            // plate loop, minus its small bob, so the sparks start at that plate.
            double wa = age * 0.016 + workingPlate * Mth.HALF_PI;
            double sx = at.x + Math.cos(wa) * 0.58;
            double sz = at.z + Math.sin(wa) * 0.58;
            double sy = at.y + ((workingPlate % 2 == 0) ? 0.62 : 1.22);
            for (int k = 0; k < 5; k++) {
                // All five sparks share the pulse value t: outward 0.4t, vertical 0.15t - 0.5t²,
                // alpha (1 - t). Example t = 0.5: 0.2 out, 0.05 down, alpha 0.475.
                float t = strike;
                double ka = wa + (k - 2) * 0.5;
                FxGeometry.spark(buffer, cam, left, up, sx + Math.cos(ka) * t * 0.4, sy + t * 0.15 - t * t * 0.5,
                        sz + Math.sin(ka) * t * 0.4, 0.045F, 0xFFFFFF, 0xFFE8B0, (1.0F - t) * 0.95F);
            }
        }
        // A faint vertical shaft through the body.
        Vec3 base = new Vec3(at.x, at.y + 0.35, at.z);
        // The shaft runs from 0.35 to 1.85 above the feet.
        FxGeometry.segment(buffer, cam, left, up, base, base.add(0.0, 1.5, 0.0), 0.05F, etch, 0.4F);
    }

    // ---------------------------------------------------------------------
    // 17. FAIRY — a fountain of light at the knees, a circlet above the
    //             head, and wheeling stars.
    // ---------------------------------------------------------------------

    private static void courtLights(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                    LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                    float partialTick) {
        // Gold tone and cone dimensions shared by the fountain, droplets, circlet and star trails.
        final int royalGold = 0xFFF6E7C4;
        double kneeY = at.y + 0.52;
        double groundY = at.y + 0.03;
        float kneeR = 0.14F;
        float groundR = 0.60F;
        // The fountain: stacked rings widening down to the floor.
        int shells = 4;
        // Five rings (k = 0..4) lerp from radius 0.14 at knee height 0.52 down to 0.60 at 0.03,
        // brightest at the top. Example k = 2: radius 0.37 at 0.275.
        for (int k = 0; k <= shells; k++) {
            float f = (float) k / shells;
            double ry = kneeY - (kneeY - groundY) * f;
            float rr = kneeR + (groundR - kneeR) * f;
            FxGeometry.ring(buffer, cam, at.x, ry, at.z, rr, 0.05F, royalGold, 0.28F + 0.12F * (1.0F - f), 26);
        }
        // Falling droplets following the fountain's form.
        int pour = detail ? 34 : 20;
        for (int i = 0; i < pour; i++) {
            // Droplets use the same lerp as the rings with their own flow 0..1, so each slides
            // down the cone from knee to floor. i × 0.6115 staggers their phases, and i × 2.399
            // spreads their angles.
            float flow = ((age * 0.05F + i * 0.6115F) % 1.0F);
            double pa = i * 2.399 + age * 0.015;
            double rr = kneeR + (groundR - kneeR) * flow;
            double px = at.x + Math.cos(pa) * rr;
            double pz = at.z + Math.sin(pa) * rr;
            double py = kneeY - (kneeY - groundY) * flow;
            float tw = 0.55F + 0.45F * Mth.sin(age * 0.9F + i * 1.7F);
            FxGeometry.spark(buffer, cam, left, up, px, py, pz, 0.04F, royalGold,
                    style.glow(), (1.0F - flow * 0.25F) * 0.85F * tw);
        }
        // The circlet: bright points ringed above the head.
        double cy = at.y + 2.18 + Mth.sin(age * 0.06F) * 0.05F;
        FxGeometry.ring(buffer, cam, at.x, cy, at.z, 0.30F, 0.045F, royalGold, 0.9F, 20);
        for (int i = 0; i < 5; i++) {
            double a = age * 0.02 + i * 1.2566371F;
            float gleam = Math.max(0.35F, Mth.sin(age * 0.45F + i * 2.51F));
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.30, cy + 0.02, at.z + Math.sin(a) * 0.30,
                    0.055F, style.core(), royalGold, 0.95F * gleam);
        }
        // A single ray rising from the circlet.
        FxGeometry.spike(buffer, cam, left, up, new Vec3(at.x, cy + 0.03, at.z),
                new Vec3(at.x, cy + 0.22 + Mth.sin(age * 0.2F) * 0.03, at.z), 0.035F, royalGold, style.core(), 0.85F);
        // A constellation wheeling slowly about the body: five-spoke stars at varying heights.
        for (int i = 0; i < 6; i++) {
            // Six stars about a sixth of a turn apart (1.047 rad), each a little faster than the
            // last, on a 0.62 radius; height is 1.05 ± 0.45 from sin(a + i).
            double a = age * (0.05 + i * 0.007) + i * 1.047;
            double tilt = Math.sin(a + i) * 0.45;
            float twinkle = Math.max(0.45F, Mth.sin(age * 0.31F + i * 2.4F));
            double x = at.x + Math.cos(a) * 0.62;
            double y = at.y + 1.05 + tilt;
            double z = at.z + Math.sin(a) * 0.62;
            FxGeometry.starBurst(buffer, cam, left, up, x, y, z, 0.20F, 0.065F, 5,
                    style.core(), style.accent(), 0.95F * twinkle, (float) a);
            // A short trail behind each star along its orbit.
            double ta = a - 0.28;
            // The trail's far end lies 0.28 rad behind on the same orbit and uses the same tilt
            // formula, so it follows the star's path.
            double tilt2 = Math.sin(ta + i) * 0.45;
            FxGeometry.segment(buffer, cam, left, up, new Vec3(x, y, z),
                    new Vec3(at.x + Math.cos(ta) * 0.62, at.y + 1.05 + tilt2, at.z + Math.sin(ta) * 0.62),
                    0.045F, royalGold, 0.5F * twinkle);
        }
        // A light drizzle from the crown toward the feet.
        for (int i = 0; i < 3; i++) {
            // Three drizzle sparks fall 1.8 from 2.10 above the feet.
            float drizzle = ((age * 0.024F + i * 0.33F) % 1.0F);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.sin(age * 0.11 + i * 2) * 0.35,
                    at.y + 2.10 - drizzle * 1.8, at.z + Math.cos(age * 0.13 + i * 2) * 0.35,
                    0.08F, style.glow(), royalGold, (1.0F - drizzle) * 0.8F);
        }
        if (detail) {
            // Every 160 units two halo rings swell around the waist and fade.
            float halo = beat(age, 160.0F);
            if (halo > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, at.y + 1.05, at.z, 0.62F + halo * 0.5F, 0.09F,
                        style.glow(), (1.0F - halo) * 0.9F, 26);
                FxGeometry.ring(buffer, cam, at.x, at.y + 1.15, at.z, 0.45F + halo * 0.35F, 0.06F,
                        royalGold, (1.0F - halo) * 0.7F, 22);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 18. NORMAL — two stacked rings with a sweeping spark each.
    // ---------------------------------------------------------------------

    private static void primeFocus(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                   LivingEntity player, FxStyle style, float age, float motion, boolean detail,
                                   float partialTick) {
        // Two stacked rings with sparks sweeping in opposite directions.
        for (int i = 0; i < 2; i++) {
            // Lower ring at radius 0.62, 0.06 above the feet; upper ring at 0.48 and 0.48 high,
            // slightly fainter. The sparks ride each ring's edge in opposite directions.
            double y = at.y + 0.06 + i * 0.42;
            float r = 0.62F - i * 0.14F;
            FxGeometry.ring(buffer, cam, at.x, y, at.z, r, 0.08F, style.core(), 0.80F - i * 0.15F, 26);
            double sweep = age * 0.08 * (i == 0 ? 1 : -1);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(sweep) * r, y, at.z + Math.sin(sweep) * r,
                    0.13F, style.accent(), style.glow(), 1.0F);
        }
        if (detail) {
            // A periodic flash ring expanding from the feet.
            float flash = beat(age, 160.0F);
            if (flash > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, 0.30F + flash * 0.95F, 0.10F, style.glow(), (1.0F - flash) * 0.95F, 28);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Champions' Mantle — a gold cape trailing from the shoulders with
    // trimmed edges, shoulder clasps and a periodic surge of light.
    // ---------------------------------------------------------------------

    private static void championsMantle(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                                        LivingEntity player, float age, float motion, boolean detail,
                                        float partialTick) {
        // Fixed gold tones; the mantle takes no style.
        final int gold = 0xFFFFB000;
        final int pale = 0xFFFFE9A8;
        final int trim = 0xFFFFF6DC;
        final int clasp = 0xFFFFD86B;
        final int white = 0xFFFFFFFF;
        Vec3 right = bodyRight(player, partialTick);
        Vec3 forward = bodyForward(player, partialTick);
        // Cape nodes trail down from the shoulders; motion swings them further back.
        // A surge of brightness runs down the cape during the first part of each cycle.
        int nodes = detail ? 12 : 7;
        // 12 nodes at detail and 7 otherwise, so nodes - 1 is never zero. On the 120-unit cycle,
        // surgeAt runs 0..1 down the cape during the first 35% (42 units) and is -1 otherwise,
        // meaning no surge.
        float cycle = (age % 120.0F) / 120.0F;
        float surgeAt = cycle < 0.35F ? cycle / 0.35F : -1.0F;
        // Parallel arrays indexed by node and handed to FxGeometry.sheet and softStrand: centre
        // points, across vectors, half-widths, colours and alphas for the cloth, then the two edge
        // polylines with their widths, colours and alphas.
        Vec3[] pts = new Vec3[nodes];
        Vec3[] sides = new Vec3[nodes];
        float[] half = new float[nodes];
        int[] colors = new int[nodes];
        float[] alphas = new float[nodes];
        Vec3[] leftEdge = new Vec3[nodes];
        Vec3[] rightEdge = new Vec3[nodes];
        float[] edgeWidth = new float[nodes];
        int[] edgeColor = new int[nodes];
        float[] edgeAlpha = new float[nodes];
        for (int i = 0; i < nodes; i++) {
            // t is 0 at the shoulders and 1 at the hem.
            float t = i / (float) (nodes - 1);
            // The back offset grows with t², so the hem hangs furthest back, and motion adds up to
            // 0.55 at the hem. Example: t = 1 standing gives 0.16 + 0.22 = 0.38 plus a small
            // ripple; at full motion it is 0.93.
            double back = 0.16 + t * t * (0.22 + 0.55 * motion)
                    + 0.035 * Mth.sin(age * 0.12F - t * 6.0F) * (0.3F + t);
            double sway = 0.02 * t * Mth.sin(age * 0.05F - t * 3.0F);
            // Height drops from 1.36 at the shoulders to 0.14 at the hem; sway moves nodes
            // sideways by up to 0.02.
            Vec3 p = new Vec3(at.x - forward.x * back + right.x * sway,
                    at.y + 1.36 - t * 1.22,
                    at.z - forward.z * back + right.z * sway);
            // Gaussian around surgeAt with width 0.12: a node at surgeAt gets 1, one 0.12 away
            // about 0.37, and one 0.24 away about 0.02.
            float surge = surgeAt < 0.0F ? 0.0F
                    : (float) Math.exp(-Math.pow((t - surgeAt) / 0.12F, 2.0));
            pts[i] = p;
            sides[i] = right;
            // Half-width grows from 0.30 to 0.42. Base alpha falls from 0.30 at the top to 0.135
            // at the hem, plus up to 0.45 from the surge.
            half[i] = 0.30F + 0.12F * t;
            colors[i] = blendColor(gold, pale, t);
            alphas[i] = 0.30F * (1.0F - 0.55F * t) + 0.45F * surge;
            // Edges are the centre line offset by the half-width along the body's right vector, so
            // the trim follows the sheet exactly.
            leftEdge[i] = p.subtract(right.scale(half[i]));
            rightEdge[i] = p.add(right.scale(half[i]));
            edgeWidth[i] = 0.035F;
            // The surge whitens the trim and raises its alpha.
            edgeColor[i] = blendColor(trim, white, surge);
            edgeAlpha[i] = 0.65F * (1.0F - 0.4F * t) + 0.35F * surge;
        }
        // The sheet is drawn first, then both edge strands over it.
        FxGeometry.sheet(buffer, cam, pts, sides, half, colors, alphas);
        FxGeometry.softStrand(buffer, cam, left, up, leftEdge, edgeWidth, edgeColor, edgeAlpha);
        FxGeometry.softStrand(buffer, cam, left, up, rightEdge, edgeWidth, edgeColor, edgeAlpha);
        // Twin clasps — one four-point star per shoulder.
        for (int side = -1; side <= 1; side += 2) {
            // Clasps sit 0.30 to either side and 0.04 behind the body centre, at 1.40 height; the
            // π offset makes them gleam alternately.
            double cx = at.x + right.x * 0.30 * side - forward.x * 0.04;
            double cz = at.z + right.z * 0.30 * side - forward.z * 0.04;
            float gleam = 0.55F + 0.45F * Mth.sin(age * 0.25F + (side > 0 ? Mth.PI : 0.0F));
            FxGeometry.starBurst(buffer, cam, left, up, cx, at.y + 1.40, cz,
                    0.11F, 0.04F, 4, clasp, white, 0.95F * gleam, age * 0.02F);
        }
        // Outside LOD range only the cape and clasps are drawn.
        if (!detail) return;
        // Bright motes rising off the cape.
        for (int i = 0; i < 10; i++) {
            // Each mote's cycle maps to a node from the hem (f = 0) up to the shoulders (f = 1),
            // so motes climb the cape, with alpha sin(fπ) peaking halfway. i × 0.618 mod 1 spreads
            // them across up to 80% of the local half-width.
            float f = ((age * 0.012F + i * 0.37F) % 1.0F);
            int node = Math.min(nodes - 1, Math.round((1.0F - f) * (nodes - 1)));
            double across = ((i * 0.618F) % 1.0F * 2.0F - 1.0F) * half[node] * 0.8F;
            // Motes sit 0.05 behind the cape's centre line.
            Vec3 p = pts[node].add(right.scale(across)).subtract(forward.scale(0.05));
            FxGeometry.spark(buffer, cam, left, up, p.x, p.y, p.z, 0.035F, pale, gold,
                    Mth.sin(f * Mth.PI) * 0.8F);
        }
        // Sparks lifting off the shoulders as a surge starts.
        if (surgeAt >= 0.0F && cycle < 0.12F) {
            // Shoulder sparks show during the first 12% of the cycle (14.4 units), while the surge
            // starts at the top; surgeAt is always non-negative then.
            float lift = cycle / 0.12F;
            for (int i = 0; i < 6; i++) {
                int side = (i % 2 == 0) ? 1 : -1;
                // Pairs alternate sides, and each pair (i / 2 = 0, 1, 2) sits 0.06 further out and
                // 0.05 higher than the last.
                double spread = 0.30 + (i / 2) * 0.06;
                FxGeometry.spark(buffer, cam, left, up,
                        at.x + right.x * spread * side, at.y + 1.45 + lift * 0.5 + (i / 2) * 0.05,
                        at.z + right.z * spread * side, 0.045F, white, gold, (1.0F - lift) * 0.9F);
            }
        }
        // Sparks trailing along the ground while moving.
        if (motion > 0.15F) {
            // Four sparks zigzag behind the feet from 0.15 to 0.51 back, dimming with distance and
            // brightening with motion.
            for (int k = 0; k < 4; k++) {
                double sideways = (k % 2 == 0) ? 0.12 : -0.12;
                double behind = 0.15 + k * 0.12;
                FxGeometry.spark(buffer, cam, left, up,
                        at.x - forward.x * behind + right.x * sideways, at.y + 0.04,
                        at.z - forward.z * behind + right.z * sideways, 0.04F, pale, gold,
                        motion * 0.5F * (1.0F - k / 4.0F));
            }
        }
    }
}
