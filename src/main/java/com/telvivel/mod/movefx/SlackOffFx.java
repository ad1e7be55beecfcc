/*
 * Plays a timed self-effect: motes spill from the caster's mouth, loops of a pool spread over the
 * ground around its feet, a level band climbs its body, and a crown burst fires when the band
 * reaches the top. The constructor scales a 54-tick nominal timeline to the real duration as phase
 * ticks. onTick uses those ticks to spawn motes and sounds. The render methods use them, at a
 * fractional time, to draw the tubes, rings and strands. Both sides share the pool points laid on
 * tick, the crowned flag, the decaying crownFlash and a body frame cached per instant.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class SlackOffFx extends AbstractSelfFx {

    private static final int GREEN = 0xFF6FE39B;
    private static final int LIME = 0xFFC8FFD6;
    private static final int CREAM = 0xFFF4FFE9;
    private static final int DEEP = 0xFF1D6E47;
    /**
     * Timeline length the *_N beat constants are written against; beat() rescales them by duration
     * / NOMINAL.
     */
    private static final int NOMINAL = 54;

    private static final int SAG_N = 10;
    private static final int POOL_N = 10;
    private static final int POOL_FULL_N = 28;
    private static final int SOAK_N = 30;
    private static final int CROWN_N = 46;
    private static final int LOOPS = 3;
    private static final int LOOP_POINTS = 18;
    /**
     * The pool is re-laid every this many ticks so its loops grow with pooled() and keep following
     * the ground.
     */
    private static final int POOL_REFRESH = 3;

    private static final double POOL_SPREAD = 1.45;
    private static final double DECAL_LIFT = 0.05;
    private static final float HARP_STEP = 4f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Phase ticks; sagEnd through soakTick never decrease by construction, and crownTick is capped
     * at duration - 4.
     */
    private final int sagEnd, poolTick, poolFull, soakTick, crownTick;
    private final int rollBeats;
    private final float rollPeriod;

    /**
     * One extra point per loop: at i == LOOP_POINTS the angle is a full turn past i == 0, so the
     * tube closes on itself.
     */
    private final Vec3[][] pool = new Vec3[LOOPS][LOOP_POINTS + 1];
    private boolean poolLaid;

    private int nextHarp;
    private boolean crowned;
    private float crownFlash;

    /**
     * NaN never equals any float, itself included, so the first frameAt call always fills the
     * cache.
     */
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoWide;
    private double memoFloor;

    SlackOffFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Example with duration 108: sagEnd 20, poolTick 20, poolFull max(26, 56) = 56, soakTick
        // 60, crownTick min(104, max(68, 92)) = 92. With duration 27: 5, 5, 14, 15, 23.
        this.sagEnd = Math.max(3, beat(SAG_N));
        this.poolTick = Math.max(sagEnd, beat(POOL_N));
        this.poolFull = Math.max(poolTick + 6, beat(POOL_FULL_N));
        this.soakTick = Math.max(poolFull, beat(SOAK_N));
        this.crownTick = Math.min(duration - 4, Math.max(soakTick + 8, beat(CROWN_N)));

        this.rollBeats = 4;
        // Fits 4.25 sway periods into duration - 2 ticks, at least 6 each; duration 108 gives 106
        // / 4.25, about 24.9.
        this.rollPeriod = Math.max(6f, (duration - 2) / ((float) rollBeats + 0.25f));
        this.nextHarp = soakTick;
    }

    private int beat(int nominal) {
        // Rounds the scaled tick and keeps it at least 1, so short effects still get a non-zero
        // phase.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: 0 at 0, 0.5 at 0.5, 1 at 1, with flat slope at both ends, so phases start
        // and settle gently.
        return e * e * (3f - 2f * e);
    }

    /** Refresh the per-frame body frame once for an instant. */
    private void frameAt(float t) {
        // Exact float match: calls with the same t reuse the cache, and each new fractional render
        // time recomputes it.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : body();
        // Half the larger horizontal extent, never under 0.3; a 0.4-wide box gives 0.3, a 1.0-wide
        // box gives 0.5.
        memoWide = Math.max(0.3, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
        memoFloor = casterGround().y;
    }

    /** The box the target is drawn with this instant (posed if available). */
    private AABB drawnBody(float t) {
        frameAt(t);
        return memoBox;
    }

    private double bodyWide(float t) {
        frameAt(t);
        return memoWide;
    }

    private double floorY(float t) {
        frameAt(t);
        return memoFloor;
    }

    private double bodyReach(float t) {
        AABB b = drawnBody(t);
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** 0..1 how far the pool loops have spread. */
    private float pooled(float t) {
        // Before poolTick the ratio is negative and clamps to 0; the max(1, ...) avoids dividing
        // by zero when both ticks coincide.
        return ease((t - poolTick) / Math.max(1, poolFull - poolTick));
    }

    /** 0..1 progress of the rising band. */
    private float fill(float t) {
        return ease((t - soakTick) / Math.max(1, crownTick - soakTick));
    }

    /** Current height of the band, rising from the floor to the body's top. */
    private double bandY(float t) {
        AABB b = drawnBody(t);
        // Starts from the higher of the ground and the box bottom, so the band neither begins
        // below the floor nor under a raised body.
        double base = Math.max(floorY(t), b.minY);
        return base + (b.maxY - base) * fill(t);
    }

    private void layPool(float t) {
        Vec3 c = casterGround();
        for (int l = 0; l < LOOPS; l++) {
            // Loops 0, 1, 2 get radius factors 0.45, 0.75, 1.05, and spreading scales them from
            // 0.35 to 1; width 0.3 puts the full outer loop at about 0.457.
            double r = bodyWide(t) * POOL_SPREAD * (0.45 + 0.30 * l) * (0.35 + 0.65 * pooled(t));
            for (int i = 0; i <= LOOP_POINTS; i++) {
                // Each loop's start angle is turned by 0.21 rad per index so the joints of the
                // three loops do not line up.
                double a = i * (Math.PI * 2 / LOOP_POINTS) + l * 0.21;
                double x = c.x + Math.cos(a) * r;
                double z = c.z + Math.sin(a) * r;
                // Every point is snapped to the ground height at its own x, z and lifted slightly
                // so the tube sits just above the surface.
                pool[l][i] = new Vec3(x, groundAt(x, z).y + DECAL_LIFT, z);
            }
        }
        this.poolLaid = true;
    }

    @Override
    protected void onTick() {
        // Fills the cache at the integer age before any helper below reads it.
        frameAt(age);
        // Decays the crown flash every tick; from 1 it drops below the 0.03 draw cut-off after 24
        // ticks.
        crownFlash *= 0.86f;

        // Start cues and the sway run once, on the first tick.
        if (age == 1) {
            swaySelf(rollBeats, rollPeriod);
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.62f);
            sound(feet(), SoundEvents.WOOL_PLACE, 0.45f, 0.8f);
        }

        // motes spilling from the mouth
        if (age <= sagEnd) {
            Vec3 m = mouth();
            for (int i = 0; i < 3; i++) {
                // Downward-biased spill: y lies between -0.15 and -0.35 before normalising, with
                // random horizontal drift.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, -0.15 - rnd.nextDouble() * 0.2, rnd.nextDouble() - 0.5).normalize();
                mote(m.add(jitter(0.10 * scale)), out.scale(0.035 + rnd.nextDouble() * 0.03),
                        26 + rnd.nextInt(14), 0.045f * scale, CREAM, GREEN, 0.0022f, 0.95f);
            }
            if (age == sagEnd) {
                sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.54f);
            }
        }

        // the pool laid on the ground
        if (age == poolTick) {
            sound(feet(), SoundEvents.BEACON_AMBIENT, 0.35f, 1.15f);
            sound(feet(), SoundEvents.MOSS_PLACE, 0.4f, 0.85f);
        }
        // Re-lays the pool every POOL_REFRESH ticks from poolTick until four ticks after the
        // crown.
        if (age >= poolTick && (age - poolTick) % POOL_REFRESH == 0 && age <= crownTick + 4) {
            layPool(age);
        }
        // Every other tick between pool and soak, one mote rises from a random ground point at 0.4
        // to 1.1 of the pool spread.
        if (age > poolTick && age < soakTick && age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = bodyWide(age) * POOL_SPREAD * (0.4 + rnd.nextDouble() * 0.7);
            double x = center().x + Math.cos(a) * r;
            double z = center().z + Math.sin(a) * r;
            Vec3 at = new Vec3(x, groundAt(x, z).y + DECAL_LIFT, z);
            mote(at, new Vec3(0, 0.012 + rnd.nextDouble() * 0.014, 0).add(jitter(0.006)),
                    22 + rnd.nextInt(10), 0.040f * scale, LIME, GREEN, 0f, 0.97f);
        }

        // the band rising up the body
        if (age >= soakTick && age < crownTick) {
            double line = bandY(age);
            for (int i = 0; i < 3; i++) {
                Vec3 on = onBody();
                // Rejects body points above the band, so at most three motes appear and only below
                // the rising line.
                if (on.y > line) continue;
                mote(on, new Vec3(0, 0.02 + rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                        14 + rnd.nextInt(8), 0.045f * scale,
                        rnd.nextBoolean() ? LIME : CREAM, GREEN, 0f, 0.95f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = bodyWide(age) * (1.0 + rnd.nextDouble() * 0.6);
                Vec3 from = new Vec3(center().x + Math.cos(a) * r,
                        Math.max(floorY(age), drawnBody(age).minY) + 0.08,
                        center().z + Math.sin(a) * r);
                Vec3 to = new Vec3(center().x, line, center().z);
                // These motes start on the ground outside the body and fly toward the band's
                // centre at its current height.
                mote(from, to.subtract(from).normalize().scale(0.06 + rnd.nextDouble() * 0.04),
                        16 + rnd.nextInt(8), 0.040f * scale, CREAM, LIME, 0f, 0.96f);
            }
            if (age >= nextHarp) {
                float k = fill(age);
                sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.34f, 0.7f + k * 0.75f);
                // The gap between harp notes scales HARP_STEP by duration and is at least 2; pitch
                // rises with fill from 0.7 to 1.45.
                nextHarp = age + Math.max(2, Math.round(HARP_STEP * duration / NOMINAL));
            }
        }

        // The crowned flag makes the burst fire only once, even though age stays past crownTick.
        if (!crowned && age >= crownTick) {
            crowned = true;
            crownFlash = 1f;
            Vec3 crown = new Vec3(center().x, drawnBody(age).maxY, center().z);
            sound(crown, SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 1.25f);
            sound(crown, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.05f);
            sound(feet(), SoundEvents.WOOL_PLACE, 0.35f, 1.05f);
            for (int i = 0; i < 22; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a) * 0.8, 0.35 + rnd.nextDouble() * 0.4, Math.sin(a) * 0.8).normalize();
                mote(crown.add(jitter(0.12 * scale)), out.scale(0.05 + rnd.nextDouble() * 0.05),
                        20 + rnd.nextInt(12), 0.05f * scale,
                        rnd.nextBoolean() ? LIME : CREAM, GREEN, -0.0015f, 0.96f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawPool(buffer, cam, t);
        drawBand(buffer, cam, t);
        drawLit(buffer, cam, camLeft, camUp, t);
        drawCrown(buffer, cam, camLeft, camUp, t);
    }

    /** The pool loops: tubes along the ground-snapped loop points. */
    private void drawPool(VertexConsumer buffer, Vec3 cam, float t) {
        // Until layPool has run, the point arrays are still null.
        if (!poolLaid || t < poolTick) return;
        float in = pooled(t);
        // Over the soak phase the pool fades to a quarter of its alpha, using a window of at least
        // 6 ticks.
        float drain = 1f - clamp01((t - soakTick) / Math.max(6f, crownTick - soakTick)) * 0.75f;
        float a = (0.16f + 0.30f * in) * drain * fade;
        if (a <= 0.02f) return;

        for (int l = 0; l < LOOPS; l++) {
            float w = (0.11f - 0.02f * l) * scale;
            int hue = l == 0 ? LIME : GREEN;
            Vec3 prev = pool[l][0];
            if (prev == null) return;
            for (int i = 1; i <= LOOP_POINTS; i++) {
                Vec3 at = pool[l][i];
                if (at == null) break;
                FxGeometry.cylinder(buffer, cam, prev, at, w, w, 6, hue, DEEP,
                        a * (1f - l * 0.18f), a * 0.55f);
                prev = at;
            }
        }
    }

    /** A level band of rings climbing the target's body. */
    private void drawBand(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < soakTick) return;
        float k = fill(t);
        // Once the band has finished rising it is hidden, unless the crown flash is still bright.
        if (k >= 1f && crownFlash <= 0.03f) return;
        // After the crown the band alpha follows the decaying flash, so band and crown fade out
        // together.
        float a = (0.55f - 0.25f * k) * fade * (crowned ? crownFlash : 1f);
        if (a <= 0.02f) return;
        double y = bandY(t);
        // Radius wobbles by plus or minus 10% around slightly more than the body half-width.
        float r = (float) (bodyWide(t) * (1.04 + 0.10 * Math.sin(t * 0.18)));
        FxGeometry.ringDir(buffer, cam, center().x, y, center().z, UP, r, 0.13f * scale, LIME, a, 26);
        FxGeometry.ringDir(buffer, cam, center().x, y, center().z, UP, r * 0.88f, 0.05f * scale, CREAM, a * 0.8f, 24);
        FxGeometry.ringDir(buffer, cam, center().x, y - bodyReach(t) * 0.06, center().z,
                UP, r * 0.96f, 0.04f * scale, GREEN, a * 0.45f, 22);
    }

    /** Four vertical strands around the body, from the floor up to the band. */
    private void drawLit(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < soakTick) return;
        float k = fill(t);
        float a = (0.12f + 0.26f * k) * fade;
        if (a <= 0.02f) return;
        AABB b = drawnBody(t);
        double base = Math.max(floorY(t), b.minY) + 0.08;
        double top = bandY(t);
        // No strands while the band is within 0.05 of their base.
        if (top <= base + 0.05) return;
        double r = bodyWide(t) * 1.02;
        for (int i = 0; i < 4; i++) {
            // Strands sit a quarter turn apart and rotate slowly, 0.012 rad per tick.
            double ang = i * (Math.PI / 2) + t * 0.012;
            Vec3 low = new Vec3(center().x + Math.cos(ang) * r, base, center().z + Math.sin(ang) * r);
            Vec3 high = new Vec3(center().x + Math.cos(ang) * r, top, center().z + Math.sin(ang) * r);
            FxGeometry.segment(buffer, cam, camLeft, camUp, low, high, 0.05f * scale, GREEN, a);
        }
    }

    /** Expanding rings and a puff above the body once the band reaches the top. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crownFlash <= 0.03f) return;
        float k = crownFlash;
        Vec3 crown = new Vec3(center().x, drawnBody(t).maxY + bodyReach(t) * 0.06, center().z);
        // Ring radius grows from 0.5 to 2.6 body widths as the flash decays; k = 0.5 gives 1.55.
        float r = (float) (bodyWide(t) * (0.5 + 2.1 * (1f - k)));
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y, crown.z, UP, r,
                0.16f * scale, LIME, 0.45f * k * fade, 28);
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y, crown.z, UP, r * 0.7f,
                0.06f * scale, CREAM, 0.35f * k * fade, 24);
        FxGeometry.puff(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                (float) bodyWide(t) * 0.8f * k, GREEN, LIME, 0.22f * k * fade, 12);
    }
}
