package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self teleport effect. Orbiting sigil plates build around the user. Eight bands then seal from
 * the feet up while a dark body fill rises behind them. The fill collapses into a violet bead,
 * which fades out with a widening camera-facing ring.
 */
final class TeleportFx extends AbstractSelfFx {

    // Palette: violet, pale violet, rose and white for the lit layer; dark slab tones for the body fill.
    private static final int VIOLET = 0xFF7B3CF0, VIOLET_PALE = 0xFFC49BFF, ROSE = 0xFFFFB0D8, SEAM = 0xFFFFFFFF;
    private static final int SLAB = 0xFF1A0C2E, SLAB_DARK = 0xFF090412; // dark-layer body fill (opaque)

    private static final int NOMINAL = 40;                 // nominal timeline length in ticks
    private static final int SIGIL_N = 14, UNMAKE_N = 24, COLLAPSE_N = 32, OUT_N = 40; // nominal beats
    private static final int BANDS = 8, SIGILS = 7;
    private static final int SEAM_FLASH = 4;               // ticks a band's seam stays visible
    private static final int ROD_SIDES = 5;
    private static final int STREAK_POINTS = 5;
    private static final float STREAK_STEP = 1.2F;         // max tick lag between streak points
    private static final double STREAK_ARC = 2.2;
    private static final double LIFT = 0.05;

    private final int sigilEnd, unmakeEnd, collapseEnd, goneAt;      // beats (ticks)
    private final int[] bandAt = new int[BANDS];                         // tick each band seals
    private final int[] sigilSides = new int[7];                     // polygon sides cycling 3, 4, 5
    private final double[] sigilLift = new double[7];
    private float ring;                                              // 0→1 sigil build
    private float bead;                                              // bead 0→1 while collapsing, then 1→0

    TeleportFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        sigilEnd = beat(SIGIL_N);
        // Each later beat is pushed past the previous one by a minimum gap, so short durations
        // still give every stage a few ticks; at 40 ticks the nominal beats 14, 24, 32, 36 hold
        // unchanged.
        unmakeEnd = Math.max(sigilEnd + 8, beat(UNMAKE_N));
        collapseEnd = Math.max(unmakeEnd + 4, beat(COLLAPSE_N));
        // goneAt sits four ticks before the scaled end, leaving the bead's fade finished before
        // the effect's own lifetime runs out.
        goneAt = Math.max(collapseEnd + 4, beat(OUT_N) - 4);
        // Bands seal evenly across (sigilEnd, unmakeEnd]; integer division floors each offset,
        // e.g. sigilEnd 14, unmakeEnd 24 gives ticks 15, 16, 17, 18, 20, 21, 22, 23, so band 0
        // seals on the first tick after the sigil stage.
        for (int i = 0; i < BANDS; i++) bandAt[i] = sigilEnd + 1 + i * (unmakeEnd - sigilEnd) / BANDS;
        // Sides cycle 3, 4, 5, 3, 4, 5, 3; lifts spread from 0.22 to about 0.75 of the height
        // (0.22 + 6/7 * 0.62).
        for (int i = 0; i < 7; i++) { sigilSides[i] = 3 + i % 3; sigilLift[i] = 0.22 + (i / 7.0) * 0.62; }
    }

    /** Scales a beat on the nominal 40-tick timeline to this instance's duration. */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** Angle the sigils have travelled around the ring by time t; the orbit speeds up over time. */
    private double walk(float t) { return t * 0.10 + t * t * 0.02; }

    /** Rate of change of {@link #walk}. */
    private double walkRate(float t) { return 0.10 + 0.04 * t; }

    private double ringRadius(float t) {
        double r = size() * 0.95;
        if (t <= unmakeEnd) return r;
        // The divisor is held at 1 or more, so equal beats cannot divide by zero; k is clamped at
        // 1, so the radius bottoms out at 0 instead of going negative.
        float k = Math.min(1f, (t - unmakeEnd) / Math.max(1, collapseEnd - unmakeEnd));
        return r * (1d - k * k); // seals accelerate inward
    }

    private Vec3 beadAt() {
        return new Vec3(center().x, feet().y + height() * 0.55, center().z);
    }

    private double bandHalfY() { return height() / 14.8; }
    private float bodyRadius() { return (float) (Math.max(body().getXsize(), body().getZsize()) * 0.55); }

    /** Top of the dark body fill: rises from the feet to full height during the unmake stage. */
    private double cutY(float t) {
        if (t <= sigilEnd) return feet().y;
        float k = Math.min(1f, (t - sigilEnd) / Math.max(1, unmakeEnd - sigilEnd));
        return feet().y + height() * k;
    }

    private double bandY(int i) {
        return feet().y + height() * (i + 0.5) / 8.0;
    }

    @Override
    protected void onTick() {
        if (age <= sigilEnd) { // ── Stage 1: sigils build around the user
            // sigilEnd is at least 1 from beat(), so this division is always defined and reaches
            // exactly 1 on the last stage-1 tick.
            ring = (float) age / sigilEnd;
            // One-shot cues fire on the first tick only; the channel lasts four ticks past the
            // sigil stage.
            if (age == 1) {
                channelSelf(sigilEnd + 4.0F);
                sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.4f);
                sound(center(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.35f, 1.2f);
                traumaNear(0.04F, 14D);
            }
            if (age % 2 == 0) sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.8f + ring * 1.1f);
            for (int i = 0; i < 2; i++) {
                double a = walk(age) + rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(feet().add(0, height() * (0.25 + rnd.nextDouble() * 0.6), 0),
                    (float) ringRadius(age), a);
                mote(at, new Vec3(0, 0.02, 0).add(jitter(0.01)), 10, 0.04f, ROSE, VIOLET_PALE, -0.001f, 0.96f);
            }
            return;
        }
        // Pinned at full so the sigils stay lit through the later stages; drawSigils fades them
        // with its own factor.
        ring = 1f;

        if (age <= unmakeEnd) { // ── Stage 2: bands seal from the feet up while the dark fill rises
            gatherSelf(0.5F);
            // Equality test: a band whose tick is skipped or shared gets no sound; two bands can
            // share a tick at short durations, and each then plays.
            for (int i = 0; i < BANDS; i++) if (age == bandAt[i]) {
                sound(new Vec3(center().x, bandY(i), center().z), SoundEvents.ENDERMAN_TELEPORT,
                    0.32f, 0.75f + i * 0.14f);
                if (i % 2 == 0) sound(center(), SoundEvents.GLASS_PLACE, 0.22f, 1.3f + i * 0.08f);
                double r = size() * 0.58;
                for (int k = 0; k < 5; k++) { // motes burst outward as each band seals
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 at = MoveFxDraw.onFlatRing(new Vec3(center().x, bandY(i) + bandHalfY(), center().z),
                        (float) r, a);
                    mote(at, new Vec3(Math.cos(a), 0.05, Math.sin(a)).scale(0.05), 12 + rnd.nextInt(6), 0.045f,
                        SEAM, VIOLET_PALE, -0.002f, 0.96f);
                }
            }
            return;
        }
        if (age <= collapseEnd) { // ── Stage 3: the body fill collapses into a growing bead
            // Runs once on the first collapse tick, since unmakeEnd + 1 is the first age to reach
            // this branch.
            if (age == unmakeEnd + 1) {
                sound(beadAt(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.5f);
                sound(beadAt(), SoundEvents.WIND_CHARGE_THROW, 0.3f, 1.6f);
                traumaNear(0.05F, 16D);
            }
            bead = Math.min(1f, (float) (age - unmakeEnd) / Math.max(1, collapseEnd - unmakeEnd));
            if (age % 3 == 0) sound(beadAt(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.8f);
            Vec3 from = beadAt().add(jitter(size() * 0.5)), toward = beadAt().subtract(from);
            // A mote spawned on the bead would have no direction to normalize, so it drifts up
            // slowly instead.
            toward = toward.lengthSqr() < 1e-6 ? new Vec3(0, 0.02, 0) : toward.normalize().scale(0.05);
            mote(from, toward, 9, 0.04f, VIOLET_PALE, VIOLET, 0f, 0.94f); // gather into the bead
            return;
        }
        // ── Stage 4: the bead fades out
        if (age == collapseEnd + 1) {
            sound(beadAt(), SoundEvents.ENDERMAN_TELEPORT, 0.45f, 1.9f);
            sound(beadAt(), SoundEvents.GLASS_PLACE, 0.3f, 1.9f);
        }
        // Falls from 1 at collapseEnd to 0 at goneAt and is clamped there; drawBead stops drawing
        // once this drops to 0.02 or below.
        bead = Math.max(0f, 1f - (float) (age - collapseEnd) / Math.max(1, goneAt - collapseEnd));
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Nothing is drawn at or after goneAt, even if the owning effect keeps ticking.
        if (t >= goneAt || dying) return;
        drawSigils(b, cam, L, U, t);
        drawSeams(b, cam, L, U, t);
        drawBead(b, cam, L, U, t);
    }

    /** The orbiting sigils: per sigil a trailing ribbon and two counter-rotating polygon plates. */
    private void drawSigils(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Sigils fade linearly over the collapse stage while ringRadius shrinks them inward on a
        // quadratic curve.
        float leaving = t > unmakeEnd ? Math.max(0f, 1f - (t - unmakeEnd) / Math.max(1, collapseEnd - unmakeEnd)) : 1f;
        float a = ring * leaving * fade;
        // Near-invisible sigils are skipped rather than drawn at almost zero alpha.
        if (a <= 0.02f) return;
        double r = ringRadius(t);
        Vec3 f = feet();
        Vec3[] streak = new Vec3[5];
        // Lag per streak point is set so the trail spans about STREAK_ARC radians of orbit, e.g.
        // at t=0 rate 0.10 gives 2.2/0.10/4 = 5.5 ticks, capped at 1.2; the 0.08 floor keeps the
        // division bounded.
        float lag = (float) Math.min(STREAK_STEP,
            (STREAK_ARC / Math.max(0.08, walkRate(t))) / (STREAK_POINTS - 1));
        for (int i = 0; i < 7; i++) {
            double ang = walk(t) + Math.PI * 2 / SIGILS * i;
            Vec3 lift = f.add(0, height() * sigilLift[i], 0);
            Vec3 at = MoveFxDraw.onFlatRing(lift, (float) r, ang);
            Vec3 outward = at.subtract(new Vec3(f.x, at.y, f.z));
            // Falls back to +X when a sigil sits on the axis, as happens once the ring radius
            // collapses to 0.
            outward = outward.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : outward.normalize();
            float plate = (float) (size() * 0.30);
            for (int k = 0; k < STREAK_POINTS; k++) {
                // Earlier times are clamped at 0, so early streaks bunch at the starting angle
                // instead of sampling negative time.
                double back = walk(Math.max(0f, t - k * lag)) + Math.PI * 2 / SIGILS * i;
                streak[k] = MoveFxDraw.onFlatRing(lift, (float) r, back);
            }
            FxGeometry.ribbon(b, cam, L, U, streak, plate * 0.5f, 0.010f, ROSE, VIOLET_PALE, 0.5f * a, 0f);
            drawPlate(b, cam, at, outward, plate, sigilSides[i], t * 0.17 + i, ROSE, VIOLET_PALE, 0.75f * a);
            drawPlate(b, cam, at, outward, plate * 0.52f, sigilSides[i], -t * 0.26 - i, VIOLET_PALE, SEAM, 0.60f * a);
        }
    }

    /** One polygon outline in the plane normal to {@code normal}, built from thin cylinders along its edges. */
    private void drawPlate(VertexConsumer b, Vec3 cam, Vec3 at, Vec3 normal, float radius, int sides, double spin,
                           int color, int tipColor, float alpha) {
        Vec3 up = new Vec3(0, 1, 0), u = normal.cross(up);
        // A normal parallel to world up has no cross product with it, so +X is used as the
        // in-plane axis.
        u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = normal.cross(u).normalize();
        Vec3 prev = null, first = null;
        for (int k = 0; k < sides; k++) {
            double ang = spin + Math.PI * 2 / sides * k;
            Vec3 corner = at.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            if (prev != null) FxGeometry.cylinder(b, cam, prev, corner, radius * 0.10f, radius * 0.10f, ROD_SIDES,
                color, tipColor, alpha, alpha);
            else first = corner;
            prev = corner;
        }
        // Closes the outline from the last corner back to the first; a plate with 0 sides draws
        // nothing, and with 1 side only a degenerate closing edge.
        if (prev != null && first != null) FxGeometry.cylinder(b, cam, prev, first, radius * 0.10f, radius * 0.10f, ROD_SIDES,
            color, tipColor, alpha, alpha);
    }

    /** The band seams: each flashes (white-to-violet disc, white rim, rose inner ring) for a few ticks, then vanishes. */
    private void drawSeams(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        Vec3 c = center();
        for (int i = 0; i < BANDS; i++) {
            float since = t - bandAt[i];
            // A seam shows only for SEAM_FLASH ticks from its band's seal, with k going 1 to 0 as
            // it widens from 0.62 to 0.87 of size.
            if (since < 0 || since > SEAM_FLASH) continue;
            float k = 1f - since / (float) SEAM_FLASH;
            double y = bandY(i) + bandHalfY(); float r = (float) (size() * (0.62 + 0.25 * (1f - k)));
            // Kept at least 0.05 above the feet so the lowest seam sits above the ground.
            Vec3 at = new Vec3(c.x, Math.max(feet().y + LIFT, y), c.z);
            FxGeometry.disc(b, cam, at, new Vec3(0, 1, 0), r, 18, SEAM, VIOLET, 0.75f * k * fade, 0f);
            FxGeometry.ring(b, cam, at.x, at.y, at.z, r, (float) (size() * 0.06), SEAM, 0.80f * k * fade, 24);
            FxGeometry.ring(b, cam, at.x, at.y + 0.02, at.z, r * 0.6f, (float) (size() * 0.04), ROSE, 0.5f * k * fade, 18);
        }
    }

    /** The bead: a small sphere, two counter-rotating hexagon cages, a six-point star burst and,
     *  after the collapse, an expanding camera-facing ring. */
    private void drawBead(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (bead <= 0.02f) return;
        Vec3 p = beadAt();
        float r = (float) (size() * 0.10) * (0.4f + 0.6f * bead);
        FxGeometry.sphereBand(b, cam, p, new Vec3(0, 1, 0), r, -1.57f, 1.57f, 2, 10, VIOLET, SEAM, 0.70f * bead * fade,
            0.95f * bead * fade);
        float cage = r * 2.6f; // horizontal and vertical hexagon cages turning opposite ways
        drawPlate(b, cam, p, new Vec3(0, 1, 0), cage, 6, t * 0.22, VIOLET_PALE, SEAM, 0.75f * bead * fade);
        drawPlate(b, cam, p, new Vec3(1, 0, 0), cage * 0.82f, 6, -t * 0.30, ROSE, SEAM, 0.60f * bead * fade);
        FxGeometry.starBurst(b, cam, L, U, p.x, p.y, p.z, 0.28f, 0.07f, 6, VIOLET_PALE, SEAM, 0.28f * bead * fade, t * 0.3f);
        if (t > collapseEnd) { // camera-facing ring that widens as the bead fades
            float out = 1f - bead;
            MoveFxDraw.camRing(b, cam, L, U, p, (float) (size() * (0.20 + out * 1.1)),
                (float) (size() * 0.04), VIOLET_PALE, 0.5f * bead * fade, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer d, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The dark fill starts only once the unmake stage begins, matching cutY, which is still at
        // the feet until then.
        if (t >= goneAt || dying || t <= sigilEnd) return;
        float r = bodyRadius();
        Vec3 base = new Vec3(center().x, feet().y + LIFT, center().z);
        // The top never drops below the lifted base, so the cylinder cannot turn inside out.
        Vec3 cut = new Vec3(center().x, Math.max(base.y, cutY(t)), center().z);
        if (t > unmakeEnd) {
            float k = Math.min(1f, (t - unmakeEnd) / Math.max(1, collapseEnd - unmakeEnd));
            r *= (1f - k);
            Vec3 p = beadAt(); // both cut and foot dissolve into the point, so no body-like stub stays
            base = new Vec3(base.x, base.y + (p.y - base.y) * k, base.z);
            cut = new Vec3(cut.x, cut.y + (p.y - cut.y) * k, cut.z);
        }
        // Skips a zero-width fill at the end of the collapse, where r reaches 0.
        if (r <= 0.01f) return;
        FxGeometry.cylinder(d, cam, base, cut, r, r, 16, SLAB, SLAB_DARK, 0.96f * fade, 0.96f * fade);
        FxGeometry.disc(d, cam, cut, new Vec3(0, 1, 0), r, 20, SLAB_DARK, SLAB, 0.98f * fade, 0.98f * fade);
    }
}
