package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A fire effect anchored on a body: flames over the ground around it, an expanding ring out to
 * its reach, rising embers, and, when the body is shown, a wreath of flames on the body itself.
 */
final class LivingInfernoFx {

    /** How far the fire reaches from the body, in blocks. */
    private static final float REACH = 4.5f;
    /** Ticks the ring's wavefront takes to reach the edge. */
    private static final float FRONT_TICKS = 7.0f;
    /** The hot core of the body flames. */
    private static final int WHITE_HOT = 0xFFFFF4D6;
    private static final int GOLD = 0xFFFFC65A;
    private static final int ORANGE = 0xFFF2843C;
    private static final int RED = 0xFFD9361E;
    /** Flames over the ground around the body. */
    private static final int FIELD_FLAMES = 26;
    /** Flames wrapped around the body. */
    private static final int BODY_FLAMES = 11;
    /** Flames over the head. */
    private static final int CROWN_FLAMES = 3;
    /** Wandering embers. */
    private static final int EMBERS = 18;
    /** Inner radius of the ground flames when the body is not shown, keeping them off the viewer. */
    private static final float CLEAR_OF_OWN_EYES = 1.5f;

    private LivingInfernoFx() {
    }

    /**
     * @param strength   overall intensity, 0..1
     * @param ending     0..1 as the effect winds down
     * @param sincePulse ticks since the ring's wavefront started
     * @param bodyShown  whether the body itself is visible, which adds the wreath
     */
    static void render(final VertexConsumer b, final Vec3 cam, final Vector3f L, final Vector3f U,
                       final Entity body, final float partialTick, final float clock, final float strength, final float ending, final float sincePulse,
                       final boolean bodyShown) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // The one anchor every part of the effect is placed around.
        final Vec3 at = body.getPosition(partialTick);
        // Bounds span the reach plus a block, and from 4 below to 6 above the body.
        if (!FxGeometry.visible(at.x - REACH - 1.0, at.y - 4.0, at.z - REACH - 1.0, at.x + REACH + 1.0, at.y + 6.0, at.z + REACH + 1.0)) {
            return;
        }

        // Flames shrink as the effect ends.
        final float s = 1.0f - 0.6f * ending;
        // Two incommensurate rates, so the flicker while ending has no visible period.
        final float flutter = 0.5f + 0.5f * Mth.sin(clock * 1.9f) * Mth.sin(clock * 0.83f + 1.3f);
        // Strength dips by up to 55 percent with the flicker at full ending.
        final float life = strength * (1.0f - 0.55f * ending * flutter);

        // 0 at the body, 1 when the wavefront reaches the edge.
        final float front = sincePulse / FRONT_TICKS;

        // Flames lean against the body's movement, capped.
        double leanX = -(body.getX() - body.xo) * 5.0;
        double leanZ = -(body.getZ() - body.zo) * 5.0;
        final double lean = Math.sqrt(leanX * leanX + leanZ * leanZ);
        if (lean > 0.9) {
            leanX *= 0.9 / lean;
            leanZ *= 0.9 / lean;
        }

        final double ownFloor = groundNear(level, at.x, at.y, at.z);
        // With no ground found, the body's own height stands in for the floor.
        final double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;

        field(b, cam, L, U, level, at, clock, life, s, front, leanX, leanZ, bodyShown);
        reach(b, cam, at, floor, life, s, front);
        embers(b, cam, L, U, at, floor, clock, life);

        if (bodyShown) {
            wreath(b, cam, L, U, body, at, clock, life, s, leanX, leanZ);
        }
    }

    /** Flames over the ground around the body, each on its own cycle at a hashed spot. */
    private static void field(final VertexConsumer b, final Vec3 cam, final Vector3f L, final Vector3f U,
                              final ClientLevel level, final Vec3 at, final float clock, final float life, final float s,
                              final float front, final double leanX, final double leanZ, final boolean bodyShown) {
        // Keep a wider clearing when the body is not shown.
        final float inner = bodyShown ? 0.9f : CLEAR_OF_OWN_EYES;
        for (int i = 0; i < FIELD_FLAMES; i++) {
            // Each on its own clock, so the field never pulses as one.
            final float turn = (clock + i * 11.7f) / (30.0f + (i * 7) % 19);
            final int cycle = Mth.floor(turn);
            final float t = turn - cycle;
            // All hashes take the cycle, so a flame moves to a new spot each cycle, while hidden
            // by the burn envelope.
            final float size = hash(i, cycle, 3);

            // Square root of the hash spreads the flames evenly by area between inner and 4.25.
            final float r = inner + (4.25f - inner) * Mth.sqrt(hash(i, cycle, 1));
            final double a = hash(i, cycle, 2) * Math.PI * 2.0;
            final double x = at.x + Math.cos(a) * r;
            final double z = at.z + Math.sin(a) * r;
            final double y = groundNear(level, x, at.y, z);
            if (Double.isNaN(y)) {
                continue;
            }

            // Sine envelope: flare up, burn, die back.
            final float burn = (float) Math.pow(Math.sin(Math.PI * t), 0.6);

            // Flames flare as the ring's wavefront passes them.
            final float passed = (r - front * REACH) / 0.8f;
            // Gaussian flare around the wavefront radius, about 0.8 blocks wide, stopping once
            // front passes 1.2.
            final float flare = front <= 1.2f ? (float) Math.exp(-(passed * passed)) : 0.0f;
            final float alpha = (0.62f + 0.30f * flare) * burn * life;
            // Nearly invisible flames are skipped.
            if (alpha < 0.02f) {
                continue;
            }
            final float height = (0.55f + 0.75f * size) * burn * s * (1.0f + 1.20f * flare);
            final float width = (0.34f + 0.22f * size) * (0.6f + 0.4f * burn);

            FxGeometry.flameLick(b, cam, L, U, x, y + 0.02, z, height, width,
                    (float) (leanX * height * 0.6 + Math.cos(a) * 0.12),
                    (float) (leanZ * height * 0.6 + Math.sin(a) * 0.12),
                    GOLD, ORANGE, RED, alpha, clock * 0.55f + i * 2.3f, 6);
        }
    }

    /** A ring at the reach, plus a wavefront expanding out to it. */
    private static void reach(final VertexConsumer b, final Vec3 cam, final Vec3 at, final double floor,
                              final float life, final float s, final float front) {
        final double y = floor + 0.07;
        // Brightens the edge ring as the wavefront arrives.
        final float arrival = Math.max(0, 1.0f - Math.abs(front - 1.0f) / 0.35f);

        FxGeometry.ring(b, cam, at.x, y, at.z, REACH, 0.22f, ORANGE,
                (0.30f + 0.45f * arrival) * life * s, 56);

        // Once the wavefront reaches the edge only the fixed ring stays.
        if (front >= 1.0f) {
            return;
        }
        // Ease-out: the wave slows as it nears the edge; at front 0.5 it is at 75 percent of the
        // reach.
        final float out = 1.0f - (1.0f - front) * (1.0f - front);
        FxGeometry.ring(b, cam, at.x, y, at.z, REACH * out, 0.55f, GOLD, 0.55f * (1.0f - front) * life, 48);
        // A second wave trailing it, so the front has thickness.
        FxGeometry.ring(b, cam, at.x, y, at.z, REACH * out * 0.86f, 0.90f, RED,
                0.30f * (1.0f - front) * life, 40);
    }

    /** Sparks rising out of the field. */
    private static void embers(final VertexConsumer b, final Vec3 cam, final Vector3f L, final Vector3f U,
                               final Vec3 at, final double floor, final float clock, final float life) {
        for (int k = 0; k < EMBERS; k++) {
            final float turn = (clock + k * 7.3f) / (44.0f + (k * 5) % 23);
            final int cycle = Mth.floor(turn);
            final float t = turn - cycle;
            final float spread = hash(k, cycle, 5);
            // 4.14 × the square root spreads embers evenly by area.
            final float r = 4.14f * Mth.sqrt(spread);
            final double a = hash(k, cycle, 6) * Math.PI * 2.0 + t * 1.4;
            FxGeometry.spark(b, cam, L, U,
                    at.x + Math.cos(a) * r,
                    floor + 0.25 + t * (2.2 + 1.4 * spread),
                    at.z + Math.sin(a) * r,
                    0.035f + 0.03f * hash(k, cycle, 7), GOLD, RED, 0.9f * (1.0f - t) * life);
        }
    }

    /** Flames on the body itself: a wreath around it, a few over the head and a glow. */
    private static void wreath(final VertexConsumer b, final Vec3 cam, final Vector3f L, final Vector3f U,
                               final Entity body, final Vec3 at, final float clock, final float life,
                               final float s, final double leanX, final double leanZ) {
        // Sizes scale with the hitbox.
        final float girth = Math.max(0.6f, body.getBbWidth());
        final float tall = body.getBbHeight();
        final float scale = girth / 0.6f;

        // Flames spread around and up the body on a golden-angle spiral.
        for (int j = 0; j < BODY_FLAMES; j++) {
            // 2.399963 radians is the golden angle, spreading flames without clustering; up uses
            // the golden ratio fraction for the same reason.
            final double a = j * 2.399963 + clock * 0.035;
            final float up = Mth.frac(j * 0.618034f);
            final double r = girth * (0.42 + 0.10 * Math.sin(clock * 0.21 + j));
            final float beat = 0.75f + 0.25f * Mth.sin(clock * 0.47f + j * 1.9f);
            // Lower flames are taller.
            final float height = (0.95f + 0.55f * (1.0f - up)) * beat * s * scale;
            FxGeometry.flameLick(b, cam, L, U,
                    at.x + Math.cos(a) * r, at.y + tall * (0.04 + 0.70 * up), at.z + Math.sin(a) * r,
                    height, 0.42f * scale,
                    // Leaning with the motion, pulled in toward the body.
                    (float) (leanX * height * 0.9 - Math.cos(a) * r * 0.7),
                    (float) (leanZ * height * 0.9 - Math.sin(a) * r * 0.7),
                    WHITE_HOT, GOLD, RED, 0.8f * life, clock * 0.7f + j * 1.7f, 7);
        }

        // Flames over the head.
        for (int c = 0; c < CROWN_FLAMES; c++) {
            // Crown flames are spaced evenly and circle slowly just above 90 percent of the
            // height.
            final double a = c * (Math.PI * 2.0 / CROWN_FLAMES) + clock * 0.06;
            final float beat = 0.8f + 0.2f * Mth.sin(clock * 0.61f + c * 2.4f);
            final float height = (1.35f + 0.18f * c) * beat * s * scale;
            FxGeometry.flameLick(b, cam, L, U,
                    at.x + Math.cos(a) * girth * 0.16, at.y + tall * 0.90,
                    at.z + Math.sin(a) * girth * 0.16,
                    height, 0.5f * scale, (float) (leanX * height), (float) (leanZ * height),
                    WHITE_HOT, ORANGE, RED, 0.85f * life, clock * 0.8f + c * 3.1f, 8);
        }

        // One body-sized glow, scaled to the hitbox like the rest.
        final float breathe = 0.5f + 0.5f * Mth.sin(clock * 0.31f);
        FxGeometry.puff(b, cam, L, U, at.x, at.y + tall * 0.55, at.z,
                (0.95f + 0.15f * breathe) * scale, ORANGE, RED, 0.34f * life, 20);
    }

    private static double groundNear(final ClientLevel level, final double x, final double nearY, final double z) {
        return SustainKit.groundNear(level, x, nearY, z);
    }

    private static float hash(final int index, final int cycle, final int salt) {
        return SustainKit.hash(index, cycle, salt);
    }
}
