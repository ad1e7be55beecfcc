package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A meditation effect on the caster.
 *
 * <p>Three hoops rise one after another from the caster's feet to just over the head, narrowing
 * as they climb and fading as they go. After the third hoop a thin skin of body-shaped rings
 * fades in, and a pair of eye slits opens in front of the face. A dark dome sits over the feet
 * for the whole effect.
 */
final class MeditateFx extends AbstractSelfFx {
    private static final int INDIGO = 0xFF2A2170, INDIGO_DEEP = 0xFF0A0820, GOLD_PALE = 0xFFF0DFA4, GOLD_HOT = 0xFFFFF8DC;

    private static final int AUTHORED = 46;
    private static final int[] RING_AUTHORED = {2, 14, 26};
    private static final float[] RING_SPAN = {8f, 12f, 14f};
    private static final int EYES_AUTHORED = 40;

    private static final int RINGS = 3, HOOP_SEGMENTS = 20, HOOP_SIDES = 6;
    private static final float HOOP_TUBE = 0.07f;
    /** Hoops narrow as they rise. */
    private static final double HOOP_CLEAR = 1.32, HOOP_CLOSE = 0.26;

    private static final double DOME_SPAN = 0.95;
    private static final int DOME_RINGS = 3, DOME_SIDES = 16;
    private static final float DOME_IN = 10f, DOME_ALPHA = 0.30f;

    private static final float SKIN_IN = 8f;
    private static final int SKIN_HOOPS = 6, SKIN_SEGMENTS = 16, SKIN_FACES = 4;
    private static final float SKIN_TUBE = 0.022f;

    private static final float EYES_IN = 3f;
    /** A near-closed eye: a long slit, not a disc. */
    private static final double EYE_LENGTH = 0.46, EYE_HEIGHT = 0.16, EYE_SPREAD = 0.42;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private Vec3 face = new Vec3(0, 0, 1);

    private final int[] ringTick = new int[RINGS];
    private final float[] ringSpan = new float[RINGS];
    private final int eyesTick;

    MeditateFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Ratio of the real duration to the 46-tick authored timeline. All authored beats and
        // spans are scaled by it.
        float squeeze = duration / (float) AUTHORED;
        int last = 0;
        for (int i = 0; i < RINGS; i++) {
            // Each ring starts at least two ticks after the one before, so a short duration that
            // rounds the authored beats together still keeps the hoops apart. With a duration of
            // 10 the beats give 1, 3 and 6, and the rings start at 2, 4 and 6.
            ringTick[i] = Math.max(last + 2, beat(RING_AUTHORED[i]));
            // The climb span stretches or shrinks with the duration but never drops under four
            // ticks, so a short effect still shows a visible rise.
            ringSpan[i] = Math.max(4f, RING_SPAN[i] * squeeze);
            last = ringTick[i];
        }
        // Eyes open after the third ring, but no later than four ticks before the end.
        eyesTick = Math.min(Math.max(last + 4, beat(EYES_AUTHORED)), duration - 4);
    }

    private int beat(int authored) {
        // Maps an authored tick onto the real duration and never returns less than 1. With a
        // duration of 92, authored tick 14 becomes 28.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep on the clamped input: 0 at 0, 1 at 1, with flat ends. Input outside 0..1
        // holds at the nearest end.
        return e * e * (3 - 2 * e);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return; // Keeps its last facing once the caster is gone.
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A near-zero facing vector is skipped so normalize never runs on it, and the last good
        // facing is kept.
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    /** The caster's right — face turned a quarter about Y. */
    private Vec3 side() {
        // Horizontal only. This is the perpendicular to the facing, so the eyes sit either side of
        // the face.
        return new Vec3(-face.z, 0, face.x);
    }

    /** The body's horizontal half-width — what the loops trace. */
    private float bodyRx() {
        // Never narrower than 0.32, so a very thin body still gets a readable loop.
        return (float) Math.max(0.32, Math.max(body().getXsize(), body().getZsize()) * 0.52);
    }

    /** 0 as a ring starts below, 1 once it has climbed fully clear. */
    private float ringClimb(int i, float t) {
        // Before the ring's start tick the climb is 0, and after its span it stays at 1.
        return ease((t - ringTick[i]) / ringSpan[i]);
    }

    private double ringY(int i, float t) {
        // Climbs from just above the feet to just over the head.
        return feet().y + 0.04 + (height() + 0.12) * ringClimb(i, t);
    }

    private float ringRadius(int i, float t) {
        float k = ringClimb(i, t);
        // The radius shrinks with the square of the climb, from 1.32 times the half-width at the
        // bottom to 1.06 at the top.
        return (float) (bodyRx() * (HOOP_CLEAR - HOOP_CLOSE * k * k));
    }

    /** Fades in as it appears and thins as it climbs. */
    private float ringAlpha(int i, float t) {
        if (t < ringTick[i]) return 0f;
        float k = clamp01((t - ringTick[i]) / ringSpan[i]);
        // A two-tick fade-in, separate from the climb, so the hoop does not pop in at full
        // strength.
        float in = ease((t - ringTick[i]) / 2f);
        // Near the top the hoop keeps 15% of its brightness before the overall fade.
        return in * (1f - k * k * 0.85f) * fade;
    }

    private float skinIn(float t) {
        // The skin is tied to the start of the last ring, not to the eye timing.
        return ease((t - ringTick[RINGS - 1]) / SKIN_IN);
    }

    private float eyesOpen(float t) {
        return ease((t - eyesTick) / EYES_IN);
    }

    /**
     * Where an eye sits: a little ahead of and above the mouth when the mouth is high enough,
     * otherwise at head height in front of the body.
     */
    private Vec3 eyeAt(int s) {
        Vec3 m = mouth();
        Vec3 at;
        // The mouth is used only when it is above 55% of the body height. Otherwise the eyes fall
        // back to a fixed head height in front of the body.
        if (m.y > feet().y + height() * 0.55) {
            at = m.add(face.scale(bodyRx() * 0.30)).add(0, bodyRx() * 0.18, 0);
        } else {
            at = new Vec3(center().x, feet().y + height() * 0.86, center().z)
                    .add(face.scale(bodyRx() * 0.98));
        }
        // s is -1 or +1 and picks the side.
        return at.add(side().scale(s * bodyRx() * EYE_SPREAD * 0.6));
    }

    @Override
    protected void onTick() {
        updateFace();

        if (age == 1) {
            // Ends four ticks early, matching the latest allowed eye tick.
            channelSelf(duration - 4f);
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.42f, 0.62f);
            sound(center(), SoundEvents.BELL_RESONATE, 0.22f, 0.9f);
        }

        // Each ring sounds a chime, a little lower than the one before.
        for (int i = 0; i < RINGS; i++) {
            // Each ring sounds only on the exact tick it starts. Because the start ticks are
            // strictly increasing, no two rings share a tick.
            if (age != ringTick[i]) continue;
            // Pitches 1.5, 1.18 and 0.86 for rings 0, 1 and 2.
            float pitch = 1.5f - i * 0.32f;
            sound(feet(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.36f - i * 0.03f, pitch);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.20f, pitch + 0.2f);
            if (i == RINGS - 1) {
                sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.24f, 0.8f);
                traumaNear(0.040f, 12);
            }
            // Two motes drifting up from the ring's starting circle at the feet.
            for (int k = 0; k < 2; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(feet().add(0, 0.06, 0), ringRadius(i, age), a);
                mote(at, new Vec3(0, 0.018, 0), 22 + rnd.nextInt(8), 0.035f * scale,
                        GOLD_PALE, INDIGO, -0.0004f, 0.99f);
            }
        }

        // A sparse mote on the first hoop that is still bright enough.
        if (age % 12 == 0) {
            for (int i = 0; i < RINGS; i++) {
                if (ringAlpha(i, age) < 0.25f) continue;
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(
                        new Vec3(center().x, ringY(i, age), center().z), ringRadius(i, age), a);
                mote(at, new Vec3(0, 0.012, 0), 18, 0.032f * scale, GOLD_HOT, GOLD_PALE, 0f, 0.99f);
                break;
            }
        }

        // Runs once, on the tick the eyes start to open.
        if (age == eyesTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.34f, 1.85f);
            sound(center(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.26f, 1.7f);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = eyeAt(s);
                for (int k = 0; k < 4; k++) {
                    mote(at.add(jitter(0.05 * scale)), face.scale(0.02).add(jitter(0.006)),
                            12 + rnd.nextInt(6), 0.03f * scale, GOLD_HOT, GOLD_PALE, 0f, 0.96f);
                }
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        // The three rising hoops around the body.
        for (int i = 0; i < RINGS; i++) {
            float a = ringAlpha(i, t);
            // Hoops that are nearly invisible are skipped to save geometry.
            if (a <= 0.02f) continue;
            hoop(buffer, cam, new Vec3(center().x, ringY(i, t), center().z),
                    ringRadius(i, t), HOOP_TUBE * scale, a);
        }
        drawSkin(buffer, cam, t);
        drawEyes(buffer, cam, camLeft, camUp, t);
    }

    /** A loop with a wide faint outer tube and a bright inner one. */
    private void hoop(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, float tube,
                      float alpha) {
        Vec3 prev = MoveFxDraw.onFlatRing(center, radius, 0);
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double a = i * (Math.PI * 2 / HOOP_SEGMENTS);
            Vec3 next = MoveFxDraw.onFlatRing(center, radius, a);
            // The wider tube is 2.4 times as thick at 16% alpha, drawn first as the glow under the
            // bright core.
            FxGeometry.cylinder(buffer, cam, prev, next, tube * 2.4f, tube * 2.4f, HOOP_SIDES,
                    INDIGO, GOLD_PALE, alpha * 0.16f, alpha * 0.16f);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES,
                    GOLD_PALE, GOLD_HOT, alpha * 0.9f, alpha * 0.9f);
            prev = next;
        }
    }

    /** The thin body-shaped skin of stacked rings that fades in after the third hoop. */
    private void drawSkin(VertexConsumer buffer, Vec3 cam, float t) {
        float in = skinIn(t);
        if (in <= 0.02f) return;
        float alpha = 0.20f * in * fade;
        // fade can still push alpha under the cut-off after the fade-in is complete.
        if (alpha <= 0.02f) return;
        float tube = SKIN_TUBE * scale;
        for (int k = 0; k < SKIN_HOOPS; k++) {
            // Samples mid-slices at 1/12, 3/12 and so on up to 11/12 of the height. The sine makes
            // the rings narrow at the feet and head and widest at mid-body.
            double f = (k + 0.5) / SKIN_HOOPS;
            Vec3 at = new Vec3(center().x, feet().y + height() * f, center().z);
            float r = (float) (bodyRx() * 1.06 * Math.sin(Math.PI * f));
            Vec3 prev = MoveFxDraw.onFlatRing(at, r, 0);
            for (int i = 1; i <= SKIN_SEGMENTS; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(at, r, i * (Math.PI * 2 / SKIN_SEGMENTS));
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, SKIN_FACES,
                        INDIGO, GOLD_PALE, alpha, alpha);
                prev = next;
            }
        }
    }

    /**
     * Two eyes opening in front of the face. Each is a slit: two shards from a bright heart out
     * to pale gold ends, a bead at the centre and a lid line across.
     */
    private void drawEyes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t) {
        float open = eyesOpen(t);
        if (open <= 0.02f) return;
        float alpha = 0.9f * fade;
        double half = bodyRx() * EYE_LENGTH * 0.5;
        // The slit's thickness grows with the eye opening. Its length stays fixed.
        float w = (float) (bodyRx() * EYE_HEIGHT * open);
        Vec3 s = side();
        for (int e = -1; e <= 1; e += 2) {
            Vec3 at = eyeAt(e);
            Vec3 left = at.subtract(s.scale(half));
            Vec3 right = at.add(s.scale(half));
            // The slit: bright heart, pale gold ends.
            FxGeometry.shard(buffer, cam, at, left, w, GOLD_HOT, GOLD_PALE, alpha);
            FxGeometry.shard(buffer, cam, at, right, w, GOLD_HOT, GOLD_PALE, alpha);
            // A bead of gold at the heart of it, so it is an eye and not a scratch.
            FxGeometry.sphereBand(buffer, cam, at, UP, w * 0.9f, -1.5707964f, 1.5707964f,
                    4, 6, GOLD_HOT, GOLD_HOT, alpha, alpha);
            // The eyelid line.
            FxGeometry.segment(buffer, cam, camLeft, camUp, left, right, 0.03f * scale, GOLD_HOT, alpha * 0.7f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        // The dome fades in over the first ten ticks from the start of the effect, not from any
        // ring.
        float in = ease(t / DOME_IN);
        float alpha = DOME_ALPHA * in * fade;
        if (alpha <= 0.02f) return;
        Vec3 f = feet().add(0, 0.02, 0);
        // The dome radius is at least 1, even for small bodies.
        float r = (float) Math.max(1, Math.max(body().getXsize(), body().getZsize()) * DOME_SPAN);
        // Only the upper hemisphere is drawn, from 0 to pi/2. It fades from full alpha at the rim
        // to a quarter at the top.
        FxGeometry.sphereBand(fog, cam, f, UP, r, 0f, (float) (Math.PI / 2), DOME_RINGS, DOME_SIDES,
                INDIGO_DEEP, INDIGO, alpha, alpha * 0.25f);
    }
}
