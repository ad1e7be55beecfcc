package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Refresh rinses its user. A water line climbs the body while grime sinks off
 * it (soak), the user sways in place flinging grime and spray (shake), the
 * water drains back down to the floor (rinse), and the body gleams with
 * star glints (shine).
 * <p>
 * Every form reads off the drawn box ({@link #drawn}) so the water hugs the
 * user's current pose.
 */
final class RefreshFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    /** light silver of the wet shell. */
    private static final int SILVER = 0xFFCBD9E8;
    /** pale blue of the water and drips. */
    private static final int PALE = 0xFFBFD6E8;
    /** dark murk of the dirt in the soak. */
    private static final int MURK = 0xFF2A2622;
    /** the grime being shaken off. */
    private static final int GRIT = 0xFF4A4A4A;

    private static final int NOMINAL = 44;
    /** nominal beat at which the soak ends. */
    private static final int SOAK_END_N = 12;
    /** nominal beat at which the shake ends. */
    private static final int SHAKE_END_N = 26;
    /** nominal beat at which the rinse ends. */
    private static final int RINSE_END_N = 36;
    private static final int END_N = 44;
    /** in-place sways over the shake window. */
    private static final int SHAKE_BEATS = 4;
    /** number of star glints placed on the body when the shine starts. */
    private static final int GLINTS = 5;
    private static final int SKIN_SIDES = 14;
    private static final int RING_SEGMENTS = 28;
    /** the wet shell rides slightly proud of the real box. */
    private static final double SKIN_SWELL = 1.06;
    /** how far the sheen base and floor forms lift off the ground. */
    private static final double LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int soakEnd;
    private final int shakeEnd;
    private final int rinseEnd;
    private final int endTick;

    /** per-glint anchor on the body, rolled once at the shine transition. */
    private final Vec3[] glint;

    private boolean shaking;
    private boolean rinsing;
    private boolean shining;

    /** decaying flash that swells the sheen when the shake starts. */
    private float shakeFlash;
    private float shineFlash;

    RefreshFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.glint = new Vec3[GLINTS];
        // Each stage boundary is floored against the previous one, so the order soak < shake <
        // rinse < end holds however small the duration is.
        this.soakEnd = Math.max(4, beat(SOAK_END_N));
        // The shake window gets at least 4 ticks plus half the sway count past the soak, so the
        // sways always have room even on very short durations.
        this.shakeEnd = Math.max(soakEnd + 4 + SHAKE_BEATS / 2, beat(SHAKE_END_N));
        this.rinseEnd = Math.max(shakeEnd + 4, beat(RINSE_END_N));
        this.endTick = Math.max(rinseEnd + 3, beat(END_N));
    }

    /**
     * Maps a tick on the nominal 44-beat timeline onto the actual duration,
     * so every stage keeps its share of the window.
     */
    private int beat(int nominal) {
        // Example: with a 22-tick duration, nominal 12 maps to round(12 * 22 / 44) = 6. The floor
        // of 1 keeps a zero duration from collapsing a boundary to tick 0.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    // -------------------------------------------------------------------
    // Geometry — everything is read off the drawn box so water hugs the pose.
    // -------------------------------------------------------------------

    private AABB drawn() {
        AABB posed = posedUserBox();
        // Falls back to the plain body box when no posed box is available.
        return posed != null ? posed : body();
    }

    /** radius of the wet shell, swelling fractionally past the body. */
    private double halfWidth() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5 * SKIN_SWELL;
    }

    private double floorY() {
        return drawn().minY;
    }

    private double crownY() {
        return drawn().maxY;
    }

    /** the point on the body's vertical axis at a given height. */
    private Vec3 axisAt(double y) {
        Vec3 c = center();
        return new Vec3(c.x, y, c.z);
    }

    /**
     * How much of the body is under water, 0 empty → 1 full. Climbs through
     * the soak, holds through the shake, and drains back to 0 over the rinse.
     */
    private float lineK(float t) {
        if (t <= soakEnd) {
            // soakEnd is at least 4, so this never divides by zero.
            return clamp01(t / soakEnd);
        }
        if (t <= shakeEnd) {
            return 1f;
        }
        if (t <= rinseEnd) {
            // Example: shakeEnd 26, rinseEnd 36, t 31 gives 1 - 5/10 = 0.5, so the line sits
            // halfway. The divisor is floored at 1 against a zero-length rinse.
            return 1f - clamp01((t - shakeEnd) / Math.max(1, rinseEnd - shakeEnd));
        }
        return 0f;
    }

    private double lineY(float t) {
        return floorY() + (crownY() - floorY()) * lineK(t);
    }

    /** ring thickness, scaled with the body's width. */
    private float lineGauge() {
        return (float) (halfWidth() * 0.1 + 0.02);
    }

    // -------------------------------------------------------------------
    // Ticking — particles are spawned here only; every form is field state.
    // -------------------------------------------------------------------

    @Override
    protected void onTick() {
        // The flashes decay every tick, before any stage can reset them to 1. That way a fresh
        // flash shows at full strength for its first frame.
        shakeFlash *= 0.85f;
        shineFlash *= 0.88f;

        if (age == 1) {
            sound(center(), SoundEvents.GENERIC_SPLASH, 0.45f, 1.45f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.5f);
        }

        // Stages are picked by age alone, and each stage's entry block runs once behind its flag.
        // Changing a boundary moves a stage's start without double-firing it.
        if (age <= soakEnd) {
            soak();
        } else if (age <= shakeEnd) {
            shake();
        } else if (age <= rinseEnd) {
            rinse();
        } else {
            shine();
        }
    }

    /** the water line rises up the body while grime sinks. Gentle drift, no fling. */
    private void soak() {
        double line = lineY(age);
        // drip motes only below the water line.
        for (int i = 0; i < 2; i++) {
            Vec3 at = onBody();
            // Drip motes only form under the water. A point rolled above the line is skipped, so
            // early in the soak fewer than two spawn per tick.
            if (at.y > line) {
                continue;
            }
            mote(at, new Vec3(0, -0.01, 0).add(jitter(0.01)),
                    14 + rnd.nextInt(6), 0.04f * scale, SILVER, PALE, 0.004f, 0.96f);
        }
        // grime loosens below the line and drifts out from the body as a slow dark bloom.
        Vec3 at = onBody();
        if (at.y <= line) {
            Vec3 out = new Vec3(at.x - center().x, 0, at.z - center().z);
            // A point on the vertical axis has no outward direction. It falls back to +X instead
            // of normalizing a zero vector, which would give NaN.
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : out.normalize();
            puff(at, out.scale(0.015).add(0, -0.01, 0),
                    28 + rnd.nextInt(10), (0.06f + rnd.nextFloat() * 0.04f) * scale,
                    0.004f * scale, MURK, 0.32f, 0.004f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(axisAt(line), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.25f, 1.2f + lineK(age) * 0.5f);
        }
    }

    /**
     * The shake: on entry, starts the in-place sways timed to fill the shake
     * window; every tick, grime and water are flung outward from the body.
     */
    private void shake() {
        if (!shaking) {
            shaking = true;
            shakeFlash = 1f;
            int shakeStart = soakEnd + 1;
            // Spreads the sways over the window with a quarter beat to spare. Example: soakEnd 12,
            // shakeEnd 26 gives 13 / 4.25 ≈ 3.06 ticks per sway. The 2-tick floor stops very short
            // windows from jittering.
            float period = Math.max(2f, (float) (shakeEnd - shakeStart) / (SHAKE_BEATS + 0.25f));
            swaySelf(SHAKE_BEATS, period);
            sound(center(), SoundEvents.WOLF_SHAKE, 0.8f, 1.15f);
            sound(center(), SoundEvents.PLAYER_SPLASH, 0.45f, 1.5f);
        }
        // flung grime puffs and water motes, emitted every tick from the live body.
        Vec3 c = center();
        for (int i = 0; i < 4; i++) {
            Vec3 at = onBody();
            Vec3 out = new Vec3(at.x - c.x, 0, at.z - c.z);
            // Same axis fallback as the soak, so the flung velocity is never NaN.
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : out.normalize();
            Vec3 vel = out.scale(0.10 + rnd.nextDouble() * 0.10).add(0, 0.03, 0).add(jitter(0.02));
            // The first two of the four emissions are grime puffs and the last two are water
            // motes, so each tick flings equal shares of both.
            if (i < 2) {
                puff(at, vel, 26 + rnd.nextInt(10), (0.05f + rnd.nextFloat() * 0.04f) * scale,
                        0.003f * scale, rnd.nextBoolean() ? MURK : GRIT, 0.36f, 0.01f, 0.94f);
            } else {
                mote(at, vel, 20 + rnd.nextInt(8), 0.045f * scale,
                        rnd.nextBoolean() ? WHITE : SILVER, PALE, 0.012f, 0.95f);
            }
        }
        if (age % 4 == 0) {
            sound(c, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 1.55f + rnd.nextFloat() * 0.3f);
        }
    }

    /** the rinse — the water line drains from the crown back down to the floor. */
    private void rinse() {
        if (!rinsing) {
            rinsing = true;
            sound(axisAt(crownY()), SoundEvents.BUCKET_EMPTY, 0.55f, 1.2f);
            sound(axisAt(crownY()), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.1f);
        }
        double line = lineY(age);
        double r = halfWidth() * 1.02;
        Vec3 c = center();
        // spray rains down off the moving surface.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = new Vec3(c.x + Math.cos(a) * r, line, c.z + Math.sin(a) * r);
            mote(at, new Vec3(0, -0.05, 0).add(jitter(0.01)),
                    18 + rnd.nextInt(8), 0.04f * scale, rnd.nextBoolean() ? WHITE : PALE, SILVER, 0.006f, 0.97f);
        }
        if (age % 3 == 0) {
            sound(axisAt(line), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f, 1.05f + (1f - lineK(age)) * 0.4f);
        }
    }

    /** the gleam — glints placed on the body and rising sparkle motes. */
    private void shine() {
        if (!shining) {
            shining = true;
            shineFlash = 1f;
            for (int i = 0; i < GLINTS; i++) {
                // Glint anchors are rolled once and then stay fixed, so the stars do not follow
                // later movement of the body.
                glint[i] = onBody();
            }
            sound(center(), SoundEvents.PLAYER_LEVELUP, 0.5f, 1.55f);
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.6f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.5f);
            traumaNear(0.04f, 14);
        }
        if (age % 2 == 0) {
            mote(onBody(), new Vec3(0, 0.02, 0).add(jitter(0.008)),
                    12 + rnd.nextInt(6), 0.035f * scale, WHITE, SILVER, -0.001f, 0.96f);
        }
    }

    // -------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSheen(buffer, cam, t);
        drawLine(buffer, cam, t);
        drawFloor(buffer, cam, t);
        drawGlints(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The wet shell: a cylinder from just above the floor up to the live
     * water line, a faint clear shaft above the line once the rinse starts,
     * and a full-height bright shell during the shine flash.
     */
    private void drawSheen(VertexConsumer buffer, Vec3 cam, float t) {
        float k = lineK(t);
        float r = (float) halfWidth();
        double floor = floorY() + LIFT;
        double line = lineY(t);
        // the shake flash briefly brightens the shell.
        float shakeLift = 1f + 0.35f * shakeFlash;
        // Below 2% full the shell would be a sliver, so it is skipped. This also stops it drawing
        // once the water has drained.
        if (k > 0.02f) {
            FxGeometry.cylinder(buffer, cam, axisAt(floor), axisAt(line), r, r, SKIN_SIDES,
                    PALE, SILVER, 0.09f * shakeLift * fade, 0.16f * shakeLift * fade);
        }
        // above the draining line, a faint clean shaft up to the crown.
        if (t > shakeEnd && k < 0.98f) {
            FxGeometry.cylinder(buffer, cam, axisAt(line), axisAt(crownY()), r * 0.98f, r * 0.98f,
                    SKIN_SIDES, SILVER, WHITE, 0.14f * fade, 0.22f * fade);
        }
        // the gleam — the whole body goes bright while the shine flash decays.
        if (shineFlash > 0.03f) {
            FxGeometry.cylinder(buffer, cam, axisAt(floor), axisAt(crownY()), r, r * 0.98f,
                    SKIN_SIDES, SILVER, WHITE, 0.10f * shineFlash * fade, 0.18f * shineFlash * fade);
        }
    }

    /**
     * The water line itself: a bright ring riding the level as it climbs,
     * holds, and falls — dimmed while held through the shake.
     */
    private void drawLine(VertexConsumer buffer, Vec3 cam, float t) {
        // After the rinse lineK is 0, so the ring would sit on the floor. It is dropped instead.
        if (t > rinseEnd) {
            return; // the water has drained to the floor.
        }
        Vec3 at = axisAt(lineY(t));
        float r = (float) (halfWidth() * 1.08);
        float gauge = lineGauge();
        // The ring dims to 70% while the line holds at the crown through the shake.
        float held = (t > soakEnd && t <= shakeEnd) ? 0.7f : 1f;
        FxGeometry.ring(buffer, cam, at.x, at.y, at.z, r, gauge, WHITE, 0.55f * held * fade, RING_SEGMENTS);
        FxGeometry.ring(buffer, cam, at.x, at.y, at.z, r * 1.12f, gauge * 1.8f, PALE,
                0.22f * held * fade, RING_SEGMENTS);
    }

    /**
     * The floor forms: a pool spreading out as the water drains and fading
     * after the rinse, and an expanding ring during the shine flash.
     */
    private void drawFloor(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 g = casterGround().add(0, LIFT, 0);
        float r = (float) halfWidth();
        if (t > shakeEnd && t <= endTick) {
            // The pool grows as the line drains, then holds at full size after the rinse while
            // gone fades it out by endTick.
            float pour = t <= rinseEnd ? 1f - lineK(t) : 1f;
            // Example: rinseEnd 36, endTick 44, t 40 gives gone = 1 - 4/8 = 0.5.
            float gone = t <= rinseEnd ? 1f : 1f - clamp01((t - rinseEnd) / Math.max(1, endTick - rinseEnd));
            FxGeometry.disc(buffer, cam, g, UP, r * (1.1f + 0.5f * pour), 20, SILVER, PALE,
                    0.16f * pour * gone * fade, 0);
        }
        // the gleam ring spreads outward as the shine flash decays.
        if (shineFlash > 0.03f) {
            // As shineFlash decays from 1 toward 0.03, the ring spreads from 1.2 to about 2.75
            // times the shell radius.
            float spread = 1.2f + (1f - shineFlash) * 1.6f;
            FxGeometry.ring(buffer, cam, g.x, g.y, g.z, r * spread, lineGauge() * 2.2f, WHITE,
                    0.45f * shineFlash * fade, RING_SEGMENTS);
        }
    }

    /** star sparks on the drained body during the gleam. */
    private void drawGlints(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The 0.03 cutoff matches the sheen and floor checks, so every gleam form vanishes on the
        // same frame.
        if (shineFlash <= 0.03f) {
            return;
        }
        float outer = (float) (halfWidth() * 0.25 * (0.4 + shineFlash));
        for (int i = 0; i < GLINTS; i++) {
            Vec3 at = glint[i];
            // Anchors stay null until the shine starts, so frames before that draw no glints.
            if (at == null) {
                continue;
            }
            // Each glint gets its own phase offset, so the stars twinkle out of step with one
            // another.
            float twinkle = 0.6f + 0.4f * (float) Math.sin(t * 0.9 + i * 1.7);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    outer * twinkle, outer * 0.3f, 4, WHITE, SILVER, 0.6f * shineFlash * fade, t * 0.3f + i);
        }
    }
}
