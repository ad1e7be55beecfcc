package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Heal Block: a green heal wash on the target that is then sealed off by a woven
 * lattice and a stamped mark.
 *
 * <p>Phase map (ticks):
 * <pre>
 *   0..16       offer: green motes rise over the body, stacked heal bands and
 *               spiral strands around it
 *   16..28      the hatch weaves in and tightens; the heal fades out
 *   28..34      the hatch pulls in onto the body
 *   34          STAMP: the seal lands facing the caster, flash + burst, hatch gone
 *   36..46      hold: the mark breathes, motes rise from the ground and stop
 * </pre>
 */
final class HealBlockFx extends AbstractMoveFx {

    private static final int HEAL_GREEN = 0xFF5CF06A;
    private static final int HEAL_PALE  = 0xFFD8FFDC;
    private static final int SEAL_BLACK = 0xFF0A0A10;
    private static final int SEAL_IRON  = 0xFF241F2E;
    private static final int RIM_VIOLET = 0xFF9A4BFF;
    private static final int FLASH_WHITE = 0xFFFFFFFF;

    private static final int OFFER_START = 0, OFFER_END = 16;
    private static final int STRANDS = 8, STRAND_PTS = 6;
    private static final int SEAL_START = 16, SEAL_WOVEN = 26, SEAL_END = 28;
    private static final int STAMP_START = 28, STAMP_TICK = 34, STAMP_END = 36;
    private static final int HOLD_START = 36, HOLD_END = 46;

    private static final int HATCH_BANDS = 4, HATCH_BAND_SEGS = 12;
    private static final int HATCH_MERIDIANS = 6, HATCH_MERIDIAN_SEGS = 7;
    private static final int WIRE_SIDES = 4;
    /** Seal bars, ring segments and burst lances. */
    private static final int MARK_BARS = 4, MARK_RING_SEGS = 14, MARK_BURST_LANCES = 6;

    /** Half-height of the hatch shell as a fraction of the body height. */
    private static final double HATCH_HALF_H = 0.62;

    private static final int OFFER_BANDS = 3;

    private float stampFlash, markBreath;
    private boolean stamped;
    /** Facing the seal was stamped along, locked at the stamp. */
    private Vec3 markNormal;

    HealBlockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    // ---- body proportions, with minimums for tiny boxes ----------------
    private double bodyR() { return Math.max(0.45, targetBox.getXsize() * 0.5); }
    /** The body's vertical span. */
    private double bodyH() { return Math.max(0.80, targetBox.getYsize()); }
    /** Half the box's average size. */
    private double bodyW() { return Math.max(0.45, targetBox.getSize() * 0.5); }
    /** Heal visibility: fades in over the offer, then fades out over 12 ticks. */
    private float healAlive(float t) {
        // Fades in to full by t = 10, holds through the end of the offer at 16, then reaches 0 at
        // t = 28, which is SEAL_END.
        if (t <= OFFER_END) return clamp01(t / 10f);
        return clamp01(1f - (t - OFFER_END) / 12f);
    }

    /** How far the hatch has been woven, 0..1. */
    private float hatchWoven(float t) {
        // 0 at t = 16 and 1 at t = 26, which matches SEAL_WOVEN.
        return clamp01((t - OFFER_END) / 10f);
    }

    /** The hatch's radius tracks the body and pulls inward as it weaves. */
    private float hatchRadius(float t) {
        // For bodyW 0.5, the radii are open 1.2, hold 0.725 and tight 0.575. Both transitions
        // start at k = 0, so the radius stays continuous at t = 16 and t = 28.
        double open = bodyW() * 2.4, hold = bodyW() * 1.45, tight = bodyW() * 1.15;
        if (t < 16) return (float) open;
        if (t < 28) { float k = clamp01((t - 16) / 12f); return (float) (open + (hold - open) * ease(k)); }
        float k = clamp01((t - 28) / 6f);
        return (float) (hold + (tight - hold) * ease(k)); // last pull in as the seal lands
    }

    /**
     * Smoothstep. Maps 0 to 0 and 1 to 1, with zero slope at both ends, so each move eases in and
     * out.
     */
    private static float ease(float k) { return k * k * (3f - 2f * k); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** The seal's face: locked on stamping, otherwise toward the caster. */
    private Vec3 markFace() { return markNormal != null ? markNormal : dir.scale(-1); }

    /** The point the seal is set over, near the body surface along the face. */
    private Vec3 markAt() { return targetCenter.add(markFace().scale(bodyR() * 0.92)); }

    /**
     * A zero-length axis falls back to straight up. The reference switches to X when the axis is
     * nearly vertical, so the cross product never collapses toward zero. The two vectors returned
     * span the plane perpendicular to the axis.
     */
    private static Vec3[] basis(Vec3 axis) {
        // Normalized here so callers may pass an unnormalized facing.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize(), v = a.cross(u).normalize();
        return new Vec3[] { u, v };
    }

    // =============================  motes / wires  =============================

    @Override
    protected void onTick() {
        // Plays once, at age 1 only.
        if (age == 1) {
            sound(targetCenter, SoundEvents.BEACON_ACTIVATE, 0.75f, 1.25f);
            sound(targetCenter, SoundEvents.ALLAY_ITEM_GIVEN, 0.55f, 1.35f);
        }

        // ---- phase 1: the offer ----------------------------------------------------------------
        if (age < OFFER_END) {
            cupSelf(0.35f + age * 0.03f);
            if (age % 4 == 0)
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(),
                    0.22f, 1.5f + rnd.nextFloat() * 0.3f);
            if (age % 2 == 0) {
                // heal motes rising off the body
                Vec3 at = onTargetBody();
                mote(at, new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.06f, HEAL_PALE, HEAL_GREEN, 0f, 0.95f);
            }
        }
        // The offer ends on the tick the hatch starts weaving. Phase 2's range begins at this same
        // tick.
        if (age == OFFER_END) {
            thrustSelf(0f);
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.8f);
            sound(targetCenter, SoundEvents.CANDLE_EXTINGUISH, 0.9f, 0.7f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(),
                0.6f, 0.6f);
        }
        // ---- phase 2: the hatch weaves ---------------------------------------------------------
        if (age >= OFFER_END && age < SEAL_END) {
            braceSelf(0.5f);
            if (age % 2 == 0)
                sound(targetCenter, SoundEvents.CHAIN_HIT,
                    0.24f, 0.7f + rnd.nextFloat() * 0.5f);
            // motes scattered around the body
            if (age % 2 == 1) {
                Vec3 at = targetCenter.add(jitter(bodyR() * 1.2));
                mote(at, jitter(0.02), 7 + rnd.nextInt(4), 0.05f, HEAL_GREEN, RIM_VIOLET, 0.006f, 0.9f);
            }
        }
        // ---- phase 2b: the hatch pulls in ------------------------------------------------------
        if (age >= STAMP_START && age < STAMP_TICK && age % 3 == 0)
            sound(targetCenter, SoundEvents.CHAIN_HIT,
                0.3f, 0.55f + rnd.nextFloat() * 0.25f);

        // ---- STAMP ------------------------------------------------------------------------------
        if (!stamped && age >= STAMP_TICK) {
            stamped = true;
            stampFlash = 1f;                  // full flash on the impact tick
            markNormal = dir.scale(-1);       // the seal faces the caster
            sound(targetCenter, SoundEvents.NETHERITE_BLOCK_PLACE,
                0.9f, 0.5f);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.55f, 1.4f);
            traumaNear(0.18f, 20.0);
            strikeTarget(0.40f, React.COWER);
            Vec3 at = markAt();
            for (int k = 0; k < 16; k++)             // a burst of motes where the seal lands
                mote(at.add(jitter(bodyR() * 0.3)),
                    aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05 + rnd.nextDouble() * 0.07),
                    12 + rnd.nextInt(8), 0.055f, RIM_VIOLET, FLASH_WHITE, 0.004f, 0.93f);
        }
        // A trailing sound two ticks after the stamp tick.
        if (age == STAMP_TICK + 2)
            sound(targetCenter, SoundEvents.COPPER_BULB_TURN_OFF, 0.5f, 0.7f);

        // ---- phase 3: hold ----------------------------------------------------------------------
        if (age >= STAMP_END && age < HOLD_END) {
            // Ranges from 0.2 to 1.0. Before the hold it is 0, so the held alpha starts at 0.5.
            markBreath = 0.6f + 0.4f * (float) Math.sin(age * 0.3); /* the mark pulses */
            if (age % 3 == 0) {
                // a mote rises from the ground by the target and stops partway up the body
                double a = rnd.nextDouble() * Math.PI * 2, r = bodyR() * 0.7;
                // Spawned on a circle at 0.7 of the body radius, just above the ground.
                Vec3 from = ground().add(Math.cos(a) * r, 0.05, Math.sin(a) * r);
                mote(from, new Vec3(0, 0.07, 0), 6, 0.06f, HEAL_PALE, HEAL_GREEN, 0, 0.96f);
                // The second mote marks where the rising one stops, at 45% of the body height.
                Vec3 stop = from.add(0, bodyH() * 0.45, 0);
                mote(stop, jitter(0.02), 9 + rnd.nextInt(5), 0.05f, RIM_VIOLET, SEAL_IRON, 0.004f, 0.9f);
            }
            if (age % 5 == 0)
                sound(targetCenter, SoundEvents.CANDLE_EXTINGUISH,
                    0.22f, 0.9f + rnd.nextFloat() * 0.4f);
        }
        // The flash decays on every tick, including before the stamp, where it is already 0. After
        // the stamp sets it to 1, it falls below the 0.04 draw threshold after about 19 ticks
        // (0.84^18 ≈ 0.043, 0.84^19 ≈ 0.037).
        stampFlash *= 0.84f;
    }

    // =============================  rendering  =============================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Already scaled by the global fade, so every heal layer fades out with the effect as a
        // whole.
        float alive = healAlive(t) * fade;
        float r = (float) bodyR();
        double h = bodyH();

        // ----- the heal: stacked bands, spiral strands and a ground ring ----------------
        if (alive > 0.02F) {
            float or = (float) (bodyW() * 1.55), lowA = 0.10F * alive, highA = 0.20F * alive;
            /* three stacked bands; the middle one is the widest */
            for (int b = 0; b < 3; b++) {
                // Band centres sit at 0.20, 0.50 and 0.80 of the body height above the box bottom.
                double band = targetBox.minY + h * (0.20 + 0.30 * b); /* at .20/.50/.80 of the body height */
                float br = or * (b == 1 ? 1f : 0.84f);
                FxGeometry.sphereBand(buffer, cam, new Vec3(targetCenter.x, band, targetCenter.z),
                        new Vec3(0, 1, 0), br, -0.55F, 0.55F, 2, 14, HEAL_GREEN, HEAL_PALE, lowA, highA);
            }
            // strands spiral up from the feet, narrowing toward the top
            for (int s = 0; s < STRANDS; s++) {
                Vec3[] pts = new Vec3[STRAND_PTS];
                // The eight strands are spaced 45 degrees apart, and all rotate together over
                // time.
                double phase = s * (Math.PI / 4) + t * 0.05;
                for (int k = 0; k < STRAND_PTS; k++) {
                    // u runs 0..1 across the six points, so each strand turns 2.4 rad and tapers
                    // to two thirds of its base radius at the top.
                    double u = k / (STRAND_PTS - 1.0);
                    double ang = phase + u * 2.4, rr = r * (1.35 - 0.45 * u);
                    pts[k] = new Vec3(targetCenter.x + Math.cos(ang) * rr,
                        targetBox.minY + 0.06 + h * u * 0.98,
                        targetCenter.z + Math.sin(ang) * rr);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.10f, 0.03f,
                    HEAL_GREEN, HEAL_PALE, 0.42f * alive, 0.08f * alive);
            }
            // one green ring on the ground
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r * 1.5f, 0.12f,
                HEAL_GREEN, 0.32f * alive, 20);

        }

        // ----- the hatch, until the stamp ----------------------------------------
        float woven = hatchWoven(t);
        // The hatch stops drawing the moment the stamp lands, in both this pass and the dark pass,
        // so the seal replaces it.
        if (woven > 0.01F && !stamped) {
            float hr = hatchRadius(t);
            hatchShell(buffer, cam, targetCenter, hr, (float) (bodyH() * HATCH_HALF_H), woven, hr * 0.028f,
                RIM_VIOLET, 0.55f * fade, t * 0.03);
        }
        // ----- the stamped mark -----------
        if (stamped) {
            Vec3 at = markAt();
            Vec3 normal = markFace();
            float mr = r * 0.90f;
            float held = 0.5f + 0.25f * markBreath;
            // Each layer sits a little further out along the normal: 0 for the dark base, then
            // 0.02, 0.03, 0.035 and 0.04. This keeps the overlapping layers from fighting for
            // depth and keeps the draw order front to back.
            stampMark(buffer, cam, at.add(normal.scale(0.02)), normal, mr, mr * 0.075f, RIM_VIOLET, held * fade);
            if (stampFlash > 0.04F) {
                stampMark(buffer, cam, at.add(normal.scale(0.03)), normal, mr, mr * 0.13f, FLASH_WHITE, stampFlash * fade);
                markBurst(buffer, cam, at.add(normal.scale(0.04)), normal, mr * 2.4f, stampFlash, FLASH_WHITE, RIM_VIOLET, 0.55f * stampFlash * fade); // stamp impact burst
                // The ring spreads from mr to 3.4 × mr as the flash decays from 1 toward 0.
                markRing(buffer, cam, at.add(normal.scale(0.035)), normal, mr * (1f + 2.4f * (1f - stampFlash)),
                    mr * 0.09f, RIM_VIOLET, 0.5f * stampFlash * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float woven = hatchWoven(t);
        if (woven > 0.01F && !stamped) {
            float hr = hatchRadius(t);
            // the dark, thicker under-layer of the hatch
            hatchShell(fog, cam, targetCenter, hr, (float) (bodyH() * HATCH_HALF_H), woven, hr * 0.07f,
                SEAL_BLACK, 0.92f * fade, t * 0.03);
        }
        if (stamped) {
            Vec3 at = markAt();
            Vec3 normal = markFace();
            // Same radius as the core pass, but with a thicker wire, so the dark base shows around
            // the bright bars.
            float mr = (float) bodyR() * 0.90f;
            stampMark(fog, cam, at, normal, mr, mr * 0.19f, SEAL_BLACK, 0.90f * fade);
        }
    }

    /** The hatch: four horizontal bands, then six meridians, laid one after another as
     *  {@code reveal} grows. */
    private void hatchShell(VertexConsumer out, Vec3 cam, Vec3 center, float radius,
                            float hy, float reveal, float wire, int weave, float alpha, double spin) {
        int strands = HATCH_BANDS + HATCH_MERIDIANS;
        float laid = reveal * strands;
        // bands: horizontal rings from low to high latitude
        for (int b = 0; b < HATCH_BANDS; b++) {
            float mine = clamp01(laid - b);
            // Returning rather than continuing is sound because strands are laid strictly in
            // order: if this one has nothing showing, every later one has less. With reveal 0.5,
            // laid is 5, so the four bands and the first meridian are drawn in full, and the loop
            // stops at the second meridian.
            if (mine <= 0f) return;
            double lat = -1.15 + (1.15 + 1.15) * b / (HATCH_BANDS - 1.0);
            double y = Math.sin(lat) * hy, rr = Math.cos(lat) * radius;
            // A partly laid strand is drawn as an arc. Its segment count is a share of the full
            // 12, and never less than 2, so a strand that has only just started is still visible.
            int segs = Math.max(2, (int) (HATCH_BAND_SEGS * mine));
            for (int i = 0; i < segs; i++) {
                double a0 = spin + i * (Math.PI * 2 / HATCH_BAND_SEGS);
                double a1 = spin + (i + 1) * (Math.PI * 2 / HATCH_BAND_SEGS);
                Vec3 p0 = center.add(Math.cos(a0) * rr, y, Math.sin(a0) * rr);
                Vec3 p1 = center.add(Math.cos(a1) * rr, y, Math.sin(a1) * rr);
                FxGeometry.cylinder(out, cam, p0, p1, wire, wire, WIRE_SIDES, weave, SEAL_IRON, alpha, alpha);
            }
        }
        // meridians: arcs from bottom to top, each on one side only, spaced 60 degrees apart
        for (int m = 0; m < HATCH_MERIDIANS; m++) {
            // Meridians only begin once all four bands are fully laid, so laid must pass
            // HATCH_BANDS first.
            float mine = clamp01(laid - HATCH_BANDS - m);
            if (mine <= 0f) return;
            double ang = spin * 0.6 + m * (Math.PI * 2 / HATCH_MERIDIANS);
            int segs = Math.max(2, (int) (HATCH_MERIDIAN_SEGS * mine));
            for (int i = 0; i < segs; i++) {
                double l0 = -1.25 + (2.5 / HATCH_MERIDIAN_SEGS) * i; // +-72 deg lat
                double l1 = -1.25 + (2.5 / HATCH_MERIDIAN_SEGS) * (i + 1);
                Vec3 p0 = center.add(Math.cos(ang) * Math.cos(l0) * radius, Math.sin(l0) * hy,
                    Math.sin(ang) * Math.cos(l0) * radius);
                Vec3 p1 = center.add(Math.cos(ang) * Math.cos(l1) * radius, Math.sin(l1) * hy,
                    Math.sin(ang) * Math.cos(l1) * radius);
                FxGeometry.cylinder(out, cam, p0, p1, wire, wire, WIRE_SIDES, weave, SEAL_IRON, alpha, alpha);
            }
        }
    }

    /** The stamped mark: a grid of crossed bars inside a ring. */
    private void stampMark(VertexConsumer out, Vec3 cam, Vec3 at, Vec3 normal, float radius, float wire, int ember, float alpha) {
        Vec3[] f = basis(normal);
        // The bar width is never thinner than 7.5% of the radius, whatever wire is passed in.
        float w = Math.max(wire, radius * 0.075f);
        // bars in both directions, clipped to the circle
        for (int i = 0; i < MARK_BARS; i++) {
            // With four bars, the offsets are -0.72, -0.24, 0.24 and 0.72 of the radius. Each bar
            // is trimmed to the chord of the circle at that offset.
            double off = radius * (-0.72 + 1.44 * i / (MARK_BARS - 1.0));
            // The max(0) keeps the square root defined if the offset ever reaches the radius.
            double half = Math.sqrt(Math.max(0, radius * radius - off * off));
            Vec3 a0 = at.add(f[0].scale(off)).add(f[1].scale(-half));
            Vec3 a1 = at.add(f[0].scale(off)).add(f[1].scale(half));
            FxGeometry.cylinder(out, cam, a0, a1, w, w, WIRE_SIDES, ember, ember, alpha, alpha);
            Vec3 b0 = at.add(f[1].scale(off)).add(f[0].scale(-half));
            Vec3 b1 = at.add(f[1].scale(off)).add(f[0].scale(half));
            FxGeometry.cylinder(out, cam, b0, b1, w, w, WIRE_SIDES, ember, ember, alpha, alpha);
        }
        // the rim, drawn thicker than the bars
        int ringSegs = MARK_RING_SEGS;
        double binorm = 2 * Math.PI / ringSegs;
        for (int i = 0; i < ringSegs; i++) {
            double a0 = i * binorm, a1 = (i + 1) * binorm;
            Vec3 p0 = at.add(f[0].scale(Math.cos(a0) * radius)).add(f[1].scale(Math.sin(a0) * radius));
            Vec3 p1 = at.add(f[0].scale(Math.cos(a1) * radius)).add(f[1].scale(Math.sin(a1) * radius));
            // The rim uses 1.4 times the bar width.
            FxGeometry.cylinder(out, cam, p0, p1, w * 1.4f, w * 1.4f, WIRE_SIDES, ember, ember, alpha, alpha);
        }
    }

    /** Stamp impact: lances bursting out across the seal face. */
    private void markBurst(VertexConsumer out, Vec3 cam, Vec3 at, Vec3 normal, float radius,
                           float grow, int white, int ember, float alpha) {
        Vec3[] f = basis(normal);
        for (int i = 0; i < MARK_BURST_LANCES; i++) {
            // The 0.19 rad offset turns the lances away from the bar axes of the mark.
            double a = i * (Math.PI * 2 / MARK_BURST_LANCES) + 0.19;
            Vec3 outward = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 base = at.add(outward.scale(radius * 0.30));
            // The tip is kept at least 0.35 of the radius out, so a lance never gets shorter than
            // its base distance of 0.30.
            Vec3 tip = at.add(outward.scale(radius * Math.max(0.35f, grow)));
            FxGeometry.shard(out, cam, base, tip, radius * 0.10f, white, ember, alpha);
        }
    }

    /** The spreading ring around the stamped seal. */
    private void markRing(VertexConsumer out, Vec3 cam, Vec3 at, Vec3 normal, float radius,
                          float wire, int ember, float alpha) {
        Vec3[] f = basis(normal);
        int segs = MARK_RING_SEGS;
        for (int i = 0; i < segs; i++) {
            double a0 = i * (Math.PI * 2 / segs), a1 = (i + 1) * (Math.PI * 2 / segs);
            Vec3 p0 = at.add(f[0].scale(Math.cos(a0) * radius)).add(f[1].scale(Math.sin(a0) * radius));
            Vec3 p1 = at.add(f[0].scale(Math.cos(a1) * radius)).add(f[1].scale(Math.sin(a1) * radius));
            FxGeometry.cylinder(out, cam, p0, p1, wire, wire, WIRE_SIDES, ember, ember, alpha, alpha);
        }
    }
}
