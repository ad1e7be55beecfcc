/*
 * Draws a serpent coil effect around the user over timed phases. onTick advances per-tick state
 * (user facing, stat ring brightness, fix flare and the locked head azimuth) and plays sounds and
 * motes at set ages. renderCore and renderDark read that state with a fractional time t: the lit
 * pass draws the ribbon, the bead, the rings, the eyes and the fix flare, and the dark pass draws
 * the scaled body tube and the pupils. All coil geometry is recomputed on demand from the body
 * size through clear(), girth and coilRadius, with tightness from taken(t), so it follows the body
 * as it changes.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self coil effect: a serpent coil winds up around the user, three hauls tighten it and light
 * one stat ring each, then the head rises with its eyes and fixes its facing.
 */
final class CoilFx extends AbstractSelfFx {

    private static final int SCALE_DARK = 0xFF13251A, SCALE_SHADE = 0xFF0A1410;
    private static final int COIL_VIOLET = 0xFF7A3FA8, COIL_GREEN = 0xFF4FBF6A, SHEEN = 0xFFE8FFF0;
    private static final int STAT_ARM = 0xFFFF6A3A, STAT_GUARD = 0xFF4FA8FF, STAT_AIM = 0xFFFFD66B;
    private static final int EYE_GOLD = 0xFFFFD24A, EYE_HOT = 0xFFFFF6D0, PUPIL_BLACK = 0xFF07060A;

    private static final int WIND_END = 16;      // coil fully laid out by here
    /**
     * HAUL_TICK, STAT_COLOR and statLit are parallel by index, so haul i lights ring i in
     * STAT_COLOR[i].
     */
    private static final int[] HAUL_TICK = { 16, 22, 28 };
    private static final int[] STAT_COLOR = { STAT_ARM, STAT_GUARD, STAT_AIM };
    /**
     * Number of ticks each haul's smoothstep takes to go from 0 to 1 in taken().
     */
    private static final float HAUL_SPAN = 4.0F;
    private static final int EYES_TICK = 30;
    private static final float EYES_RISE = 5.0F;
    private static final int FIX_TICK = 38;
    private static final int HOLD_TICK = FIX_TICK + 2;

    /**
     * Sample count of the fully laid coil, with sample i at body fraction i/(JOINTS-1), so index
     * 51 is the head.
     */
    private static final int JOINTS = 52;
    private static final float TURNS = 2.7F;
    private static final float WIDE = 1.86F;
    private static final float STEP = 0.28F;
    private static final float FLARE_SPAN = 4.0F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Per-ring brightness: 0 until that ring's haul, then 1, decaying to a floor of 0.55 that it
     * keeps.
     */
    private final float[] statLit = new float[HAUL_TICK.length];
    /**
     * Horizontal unit vector from the user's yaw; it keeps its last value when there is no target
     * entity.
     */
    private Vec3 face = new Vec3(0, 0, 1);

    private float fixFlare;
    private boolean fixed;
    private double fixAz;
    /**
     * fixAz and fixFace are captured at FIX_TICK; after fixed is set, the neck and eyes stop
     * following the drift and the user's turning.
     */
    private Vec3 fixFace = new Vec3(0, 0, 1);

    CoilFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Minecraft yaw 0 faces +z, so yaw 0 gives (0, 0, 1) and yaw 90 degrees gives (-1, 0, 0).
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    private double clear() {
        // Scales with the wider horizontal body size, with 0.55 as the minimum; a width of 0.6
        // gives 0.6*0.56+0.22 = 0.556.
        return Math.max(0.55, Math.max(body().getXsize(), body().getZsize()) * 0.56 + 0.22);
    }

    private float taken(float t) {
        float sum = 0;
        for (int i = 0; i < HAUL_TICK.length; i++) {
            float k = (t - HAUL_TICK[i]) / HAUL_SPAN;
            if (k <= 0) continue;
            // Each started haul adds a smoothstep capped at 1, so the sum runs from 0 to 3. At
            // t=24 haul 0 gives 1, haul 1 (k=0.5) gives 0.5 and haul 2 gives 0, for a total of
            // 1.5.
            sum += k >= 1 ? 1 : k * k * (3 - 2 * k);
        }
        return sum;
    }

    /** Coil radius at body-fraction k (0 foot → 1 head), shrunk by the hauls taken. */
    private double coilRadius(double k, float tight) {
        // After all three hauls WIDE shrinks from 1.86 to 1.02 times clear; the head end (k=1) is
        // a further 30% narrower.
        return clear() * (WIDE - STEP * tight) * (1.0 - 0.30 * k);
    }

    /** Coil point at body-fraction k and time t with the given tightness. */
    private Vec3 coilPoint(double k, float t, float tight) {
        // The head (k=1) sits at the facing azimuth plus a slow t*0.012 drift, and the foot trails
        // 2.7 full turns behind it.
        double a = Math.atan2(face.z, face.x) + TURNS * Math.PI * 2 * (k - 1) + t * 0.012;
        return coilAt(a, k, tight);
    }

    /** Coil point at body-fraction k for azimuth a. */
    private Vec3 coilAt(double a, double k, float tight) {
        double r = coilRadius(k, tight);
        Vec3 f = feet();
        return new Vec3(f.x + Math.cos(a) * r, f.y + 0.06 + k * height() * 1.02,
                f.z + Math.sin(a) * r);
    }

    private Vec3 neckPoint(float t, float tight) {
        // Once fixed, the neck uses the frozen azimuth instead of the drifting one.
        return fixed ? coilAt(fixAz, 1.0, tight) : coilPoint(1.0, t, tight);
    }

    private Vec3 eyeFace() {
        return fixed ? fixFace : face;
    }

    private float girth(double k) {
        // Tube thickness tapers from 0.42*clear at the foot to 0.12*clear at the head.
        return (float) (clear() * (0.42 - 0.30 * k));
    }

    /** How much of the coil is laid out: 0 → 1 over the wind-up. */
    private float laid(float t) {
        float k = t / WIND_END;
        return k <= 0 ? 0 : k >= 1 ? 1 : k;
    }

    private float eyesUp(float t) {
        float k = (t - (float) EYES_TICK) / EYES_RISE;
        if (k <= 0) return 0;
        if (k >= 1) return 1;
        // Smoothstep over ticks 30 to 35.
        return k * k * (3 - 2 * k);
    }

    @Override protected void onTick() {
        updateFace();

        if (age == 1) {
            sound(feet(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55F, 0.55F);
            sound(feet(), SoundEvents.SAND_STEP, 0.35F, 0.6F);
        }

        // wind-up: the coil lays itself out
        if (age <= WIND_END) {
            gatherSelf(0.75F);
            if (age % 3 == 0)
                sound(feet(), SoundEvents.SAND_STEP, 0.22F, 0.5F + laid(age) * 0.3F);
            if (age % 2 == 0) {
                // Motes spawn at a random fraction of the already laid part of the coil, at zero
                // tightness.
                Vec3 at = coilPoint(rnd.nextDouble() * laid(age), age, 0);
                mote(at.add(jitter(0.08 * scale)), jitter(0.012).add(0, 0.008, 0),
                        16 + rnd.nextInt(8), 0.035F * scale, COIL_GREEN, COIL_VIOLET, -0.0006F, 0.97F);
            }
        }

        // hauls: each lights one stat ring and bursts motes around it
        for (int i = 0; i < HAUL_TICK.length; i++) {
            if (age != HAUL_TICK[i]) continue;
            braceSelf(1.0F);
            statLit[i] = 1.0F;
            sound(center(), SoundEvents.HONEY_BLOCK_SLIDE, 0.6F, 0.75F + i * 0.12F);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 1.15F + i * 0.28F);
            sound(feet(), SoundEvents.SLIME_ATTACK, 0.35F, 0.7F + i * 0.1F);
            traumaNear(0.07F, 14);
            // Body fraction of this ring: 0.26, 0.48 and 0.70 for rings 0 to 2.
            double h = statHeight(i);
            for (int j = 0; j < 12; j++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Tightness i+1 is the value taken() reaches once this haul finishes, so the burst
                // sits just inside the tightened coil.
                mote(feet().add(out.scale(coilRadius(h, i + 1) * 0.9)).add(0, h * height(), 0),
                        out.scale(-0.02).add(0, 0.02 + rnd.nextDouble() * 0.02, 0),
                        18 + rnd.nextInt(8), 0.045F * scale, STAT_COLOR[i], SHEEN, -0.001F, 0.96F);
            }
        }

        // Strict bounds leave tick 16 to the first haul's stronger brace and stop bracing when the
        // eyes start.
        if (age > WIND_END && age < EYES_TICK) braceSelf(0.7F);

        // head rises: channel for the rest of the effect
        if (age == EYES_TICK) {
            // Channels for the remaining ticks minus 2; with a duration of 60 that is 28.
            channelSelf(duration - EYES_TICK - 2.0F);
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 1.9F);
            sound(head(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45F, 1.35F);
        }
        // fix: lock the head's azimuth and facing, flare the eyes and the third ring
        if (age == FIX_TICK) {
            // Matches the angle coilPoint(1.0, age) gives at this tick, so the neck does not jump
            // when it switches to coilAt.
            fixAz = Math.atan2(face.z, face.x) + age * 0.012;
            fixFace = face;
            fixed = true;
            fixFlare = 1.0F;
            // Relights the third ring alongside the flare, after it has decayed from its haul at
            // 28.
            statLit[2] = 1.0F;
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, 2.0F);
            sound(head(), SoundEvents.GLASS_PLACE, 0.4F, 1.7F);
            traumaNear(0.06F, 12);
        }
        if (age == HOLD_TICK) {
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45F, 0.5F);
            sound(feet(), SoundEvents.SAND_STEP, 0.25F, 0.55F);
        }

        for (int i = 0; i < statLit.length; i++)
            if (statLit[i] > 0.55F) statLit[i] = Math.max(0.55F, statLit[i] * 0.92F);
        // Geometric decay, so the flare fades but never reaches exactly zero.
        fixFlare *= 0.88F;
    }

    private double statHeight(int i) {
        return 0.26 + i * 0.22;
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float t) {
        float tight = taken(t);
        float show = laid(t);
        // Dividing by JOINTS-1 rather than n-1 means a partial coil is a shorter piece starting at
        // the foot. With show 0.5 there are 26 points reaching k=0.49, and at least 2 points are
        // used.
        int n = Math.max(2, (int) (JOINTS * show));

        Vec3[] top = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double k = i / (double) (JOINTS - 1);
            top[i] = coilPoint(k, t, tight).add(0, girth(k) * 0.95, 0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, top, 0.22F * scale, 0.10F * scale,
                COIL_VIOLET, COIL_GREEN, 0.55F * fade, 0.65F * fade);

        // a bright bead travels along the laid-out coil
        double beadK = ((t * 0.018) % 1.0) * show;
        Vec3 bead = coilPoint(beadK, t, tight).add(0, girth(beadK) * 0.95, 0);
        FxGeometry.sphereBand(buffer, cam, bead, UP, girth(beadK) * 0.55F, -1.4F, 1.4F, 2, 10,
                SHEEN, COIL_GREEN, 0.75F * fade, 0.35F * fade);

        // stat rings at their heights inside the coil
        for (int i = 0; i < statLit.length; i++) {
            if (statLit[i] <= 0.02F) continue;
            double k = statHeight(i);
            // Sits inside the tube's inner edge but never closer than 0.95*clear to the center.
            float r = (float) (coilRadius(k, tight) - girth(k) * 1.15);
            if (r < clear() * 0.95) r = (float) (clear() * 0.95);
            // Uses the same height formula as coilAt, so each ring lines up with the coil at that
            // fraction.
            double y = feet().y + 0.06 + k * height() * 1.02;
            // A pulse between 0.8 and 1.0, phase-shifted per ring.
            float lit = statLit[i] * (0.8F + 0.2F * (float) Math.sin(t * 0.18 + i));
            float flare = i == 2 ? fixFlare : 0;
            FxGeometry.ring(buffer, cam, feet().x, y, feet().z, r, 0.15F * scale, STAT_COLOR[i],
                    (0.45F * lit + 0.35F * flare) * fade, 26);
            FxGeometry.ring(buffer, cam, feet().x, y + 0.05, feet().z, r * 0.94F, 0.06F * scale,
                    FxGeometry.lerpColor(STAT_COLOR[i], SHEEN, 0.5F), (0.30F * lit + 0.40F * flare) * fade, 26);
        }

        // head eyes: two bright balls rising at the neck, following the facing until fixed
        float up = eyesUp(t);
        if (up > 0.02F) {
            Vec3 ef = eyeFace();
            Vec3 neck = neckPoint(t, tight);
            Vec3 side = ef.cross(UP).normalize();
            // As up goes from 0 to 1 the eye pair lifts 0.10 of the height above the neck and
            // moves 0.22*clear forward.
            Vec3 at = neck.add(0, height() * 0.10 * up, 0).add(ef.scale(clear() * 0.22 * up));
            float w = (float) (clear() * 0.34);
            float lens = (0.75F * up + 0.25F * fixFlare) * fade;
            // s = -1 and s = 1 place the two eyes on either side of the facing.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 eye = at.add(side.scale(w * 0.85 * s));
                FxGeometry.sphereBand(buffer, cam, eye, ef, w * 0.6F, -1.5F, 1.5F, 2, 12,
                        EYE_GOLD, EYE_HOT, lens, lens * 0.8F);
            }
        }

        // fix flare: an expanding ring at the third stat height
        if (t >= FIX_TICK && t <= FIX_TICK + 8) {
            // fk reaches 1 after 4 ticks, so from tick 42 to 46 the ring is at its full radius of
            // 2.2*clear with alpha 0.
            float fk = (t - FIX_TICK) / FLARE_SPAN;
            if (fk > 1) fk = 1;
            float e = fk * fk * (3 - 2 * fk);
            double y = feet().y + 0.06 + statHeight(2) * height() * 1.02;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    new Vec3(feet().x, y, feet().z), (float) (clear() * 2.2 * e),
                    0.12F * scale, STAT_AIM, (1.0F - e) * 0.85F * fade, 30);
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float t) {
        float tight = taken(t);
        float show = laid(t);
        int n = Math.max(2, (int) (JOINTS * show));

        // Joins consecutive samples with n-1 tapered cylinders, each using the girth at its two
        // ends.
        Vec3 prev = coilPoint(0, t, tight);
        for (int i = 1; i < n; i++) {
            double k0 = (i - 1) / (double) (JOINTS - 1);
            double k1 = i / (double) (JOINTS - 1);
            Vec3 next = coilPoint(k1, t, tight);
            FxGeometry.cylinder(fog, cam, prev, next, girth(k0), girth(k1), 7,
                    SCALE_DARK, SCALE_SHADE, 0.78F * fade, 0.78F * fade);
            prev = next;
        }

        // dark pupil slits in front of the eyes once they are half risen
        float up = eyesUp(t);
        // Pupils appear only past the halfway point of the rise.
        if (up > 0.5F) {
            Vec3 ef = eyeFace();
            Vec3 neck = neckPoint(t, tight);
            Vec3 side = ef.cross(UP).normalize();
            Vec3 at = neck.add(0, height() * 0.10 * up, 0).add(ef.scale(clear() * 0.22 * up));
            float w = (float) (clear() * 0.34);
            // The flare shrinks the slits by up to 35%.
            float pupil = 1.0F - 0.35F * fixFlare;
            for (int s = -1; s <= 1; s += 2) {
                // Pushed half an eye width forward so the slits sit in front of the eye spheres.
                Vec3 eye = at.add(side.scale(w * 0.85 * s)).add(ef.scale(w * 0.5));
                FxGeometry.shard(fog, cam, eye.subtract(UP.scale(w * 0.62 * pupil)),
                        eye.add(UP.scale(w * 0.62 * pupil)),
                        w * 0.22F, PUPIL_BLACK, PUPIL_BLACK, 0.85F * fade);
            }
        }
    }
}
