package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lock-on effect: a reticle assembles in front of the caster, flies onto the
 * target and latches, then four corner brackets close in on the body while the
 * reticle keeps tracking the target.
 */
final class LockOnFx extends AbstractMoveFx {

    // Full-duration beat counts (ticks) on the 44-tick nominal clock.
    private static final int NOMINAL = 44;
    private static final int BUILD_END_N = 14;
    private static final int FLY_END_N = 28;
    private static final int BRACKET_END_N = 36;
    /** Reticle pieces: ring arcs, crosshair bars, range marks. */
    private static final int PIECES = 10;
    private static final int ARC_PIECES = 4;
    private static final int BAR_PIECES = 4;
    private static final float SLIDE_TICKS = 3f;

    private static final double SLIDE_OUT = 2.4;
    private static final int ARC_SEGMENTS = 5;
    private static final double ARC_HALF_SWEEP = 0.61;
    private static final double BAR_INNER = 0.42;
    private static final double BAR_OUTER = 1.3;
    private static final double RANGE_OUT = 1.52;
    private static final double RANGE_HALF = 0.34;
    private static final int BRACKETS = 4;
    private static final float BRACKET_SNAP = 3f;
    private static final double BRACKET_ARM = 0.34;
    private static final double BRACKET_RUN = 4.0;
    private static final int BAR_SIDES = 6;

    /** Arc tube radius, as a fraction of the ring radius. */
    private static final float ARC_TUBE = 0.10f;
    private static final float CROSS_TUBE = 0.075f;
    private static final float BRACKET_TUBE = 0.30f;
    /** Latch frame half-size, as a multiple of the ring radius. */
    private static final float FRAME_WIDE = 2.4f;
    private static final float FRAME_TIGHT = 1.2f;

    /** Once latched, the reticle rotates one notch every few ticks. */
    private static final int NOTCH_TICKS = 4;
    private static final double NOTCH = Math.PI / 12.0;

    private static final int RED = 0xFFFF1F1F;
    private static final int RED_DEEP = 0xFF8E0A0A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int WHITE_DIM = 0xFFD6DCE4;

    /** Ticks between tracking checks that re-seat the reticle on the mark. */
    private static final int TRACK_STEP = 3;

    private final int buildEnd;
    private final int flyEnd;
    private final int bracketEnd;

    private Vec3 held;
    private Vec3 heldPrev;
    private int commitTick;
    private boolean thrown;
    private boolean latched;
    private boolean toned;
    private int bracketsIn;
    private float latchKick;

    LockOnFx(Vec3 source, Entity target, Vec3 fallback, float scale, int duration) {
        super(source, target, fallback, scale, duration);
        this.buildEnd = beat(BUILD_END_N);
        // The flight keeps at least 6 ticks after the build even on very short durations, so the
        // (flyEnd - buildEnd) divisor used by the flight easing is never zero.
        this.flyEnd = Math.max(buildEnd + 6, beat(FLY_END_N));
        // Brackets get at least 5 ticks after the latch for the same reason. With duration 10,
        // beats give 3, 6 and 8, which become 3, 9 and 14 here.
        this.bracketEnd = Math.max(flyEnd + 5, beat(BRACKET_END_N));
        this.held = markAt();
        this.heldPrev = held;
    }

    /** A tick on the 44-tick nominal clock, scaled to the actual duration. */
    private int beat(int nominalTick) {
        // Integer beat counts scale linearly with the real duration and never drop below tick 1.
        // For example, duration 22 gives beat(14) = round(7.0) = 7 and beat(28) = 14; duration 88
        // doubles them to 28 and 56.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float ease(float u) {
        float t = clamp01(u);
        return t * t * (3f - 2f * t);
    }

    /** Major horizontal extent of the target, world blocks. */
    private double bodyW() {
        // Thin or tiny hitboxes are treated as at least 0.8 blocks wide. This keeps ring radius,
        // bracket spacing and seat offsets visible.
        return Math.max(0.8, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    private double bodyH() {
        return Math.max(0.8, targetBox.getYsize());
    }

    /** Where the reticle assembles, in front of the caster. */
    private Vec3 buildAt() {
        // The stand-off grows with the build ring but is capped at 30% of the surface distance,
        // with floors of 1.0 and 1.2 blocks.
        double stand = Math.min(Math.max(1.0, buildRadius() * 1.3), Math.max(1.2, surfaceDist * 0.3));
        // Keep the build point far enough from the mark, pulling it back
        // toward the caster when the target is close.
        Vec3 mark = markAt();
        Vec3 at = source.add(dir.scale(stand)).add(0.0, 0.20, 0.0);
        double need = bodyW() * 1.5;
        double gap = at.distanceTo(mark);
        if (gap < need) {
            // The pull never brings the build point closer than 0.6 blocks in front of the caster,
            // even when that leaves the gap below need. A non-positive pull leaves the point in
            // place.
            double pull = Math.min(need - gap, stand - 0.6);
            if (pull > 0.0) at = at.subtract(dir.scale(pull));
        }
        return at;
    }

    /** The reticle's seat - the impact point pulled back half a body width, at chest height. */
    private Vec3 markAt() {
        Vec3 raw = impactPoint.subtract(dir.scale(bodyW() * 0.5));
        return new Vec3(raw.x, targetBox.minY + bodyH() * 0.55, raw.z);
    }

    /** The ring's radius once it sits on the target. */
    private float fitRadius() {
        return (float) Math.max(0.45, bodyW() * 0.62);
    }

    private float buildRadius() {
        return Math.max(1.0f, fitRadius() * 2.2f);
    }

    /** Ring radius over time - held wide while building, easing to the
     *  fitted radius in flight. */
    private float radiusAt(float traceAge) {
        // At or before buildEnd the ring holds the wide build radius, which is at least 1 block.
        // Past flyEnd it holds the fitted radius; in between it eases from one to the other.
        if (traceAge <= buildEnd) return buildRadius();
        if (traceAge >= flyEnd) return fitRadius();
        return buildRadius()
                + (fitRadius() - buildRadius())
                * ease((traceAge - buildEnd) / (flyEnd - buildEnd));
    }

    /** Ring centre over time - sits at the build point, flies to the mark,
     *  then eases to each tracked seat. */
    private Vec3 centreAt(float traceAge) {
        if (traceAge <= buildEnd) return buildAt();
        if (traceAge >= flyEnd) {
            // After each re-seat the centre slides from the previous seat to the new one over 1.5
            // ticks. Before any commit, held and heldPrev are equal, so the lerp is a no-op.
            float k = clamp01((traceAge - lastCommit()) / 1.5f);
            return heldPrev.lerp(held, k);
        }
        return buildAt().lerp(markAt(),
                ease((traceAge - buildEnd) / (flyEnd - buildEnd)));
    }

    private float lastCommit() {
        return commitTick;
    }

    /** When a piece arrives - staggered across the build phase. */
    private int arrive(int piece) {
        // Spreads the ten pieces from tick 1 to tick buildEnd - 1, where 9 is the last piece
        // index. With buildEnd = 14, piece 0 arrives at 1, piece 5 at round(6.67) + 1 = 8, and
        // piece 9 at 13.
        return 1 + Math.round(piece * (buildEnd - 2f) / 9f);
    }

    /** Seat progress 0..1 of a piece on the shared trace time. */
    private float seated(int piece, float traceAge) {
        return ease((traceAge - arrive(piece)) / SLIDE_TICKS);
    }

    /** The reticle's current rotation: one notch per few ticks after latching. */
    private double notchAt(float traceAge) {
        if (traceAge < flyEnd) return 0;
        // The rotation steps in whole notches of 15 degrees every NOTCH_TICKS ticks instead of
        // turning smoothly. For example, 9 ticks after flyEnd gives floor(2.25) = 2 notches, or 30
        // degrees.
        return Math.floor((traceAge - flyEnd) / NOTCH_TICKS) * NOTCH;
    }

    /** Piece seat direction in the ring plane - quadrant arcs, then bars, then range marks. */
    private Vec3 slideDir(int piece, Vec3 u, Vec3 v) {
        if (piece < ARC_PIECES) {
            double a = Math.PI / 4 + piece * (Math.PI / 2);
            // Arc seats sit on the diagonals at 45, 135, 225 and 315 degrees. That is the
            // mid-angle of each quadrant, matching renderArc.
            return u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
        }
        if (piece < ARC_PIECES + BAR_PIECES) {
            int bar = piece - ARC_PIECES;
            return bar == 0 ? u : bar == 1 ? u.scale(-1) : bar == 2 ? v : v.scale(-1);
        }
        // Range piece 8 seats upward along v and piece 9 downward, matching side 0 (+1) and side 1
        // (-1) in renderRangeMarks.
        return piece == ARC_PIECES + BAR_PIECES ? v : v.scale(-1);
    }

    @Override
    protected void onTick() {
        // The kick decays geometrically each tick. renderLatch draws the wide frame while it is
        // above 0.55, which is about the first 3 ticks (0.84^4 is about 0.50), and the tight frame
        // until it falls below 0.03.
        latchKick *= 0.84f;
        // Order matters on the shared tick. At age == buildEnd, build() still runs for the last
        // arrivals before throwOut(). The latch happens on the first tick at or after flyEnd, and
        // track() runs that same tick.
        if (age == 1) begin();
        if (age <= buildEnd) build();
        if (age == buildEnd && !thrown) throwOut();
        if (age > buildEnd && age < flyEnd) fly();
        if (age >= flyEnd && !latched) latch();
        if (latched) track();
    }

    private void begin() {
        channelSelf(duration);
        Vec3 at = buildAt();
        sound(at, SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 1.20f);
        sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.60f);
    }

    private void build() {
        gatherSelf(0.45f);
        Vec3 at = buildAt();
        // A click and a mote as each piece arrives.
        for (int i = 0; i < PIECES; i++) {
            if (arrive(i) == age) {
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.20f + i * 0.07f);
                Vec3 seat = at.add(slideDir(i, aroundAim(0), aroundAim(Math.PI / 2)).scale(buildRadius()));
                mote(seat, Vec3.ZERO, 5, 0.035f, WHITE, RED, 0f, 1f);
            }
        }
    }

    private void throwOut() {
        thrown = true;
        thrustSelf(0f);
        sound(buildAt(), SoundEvents.WIND_CHARGE_THROW, 0.7f, 1.30f);
        sound(buildAt(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.9f);
    }

    private void fly() {
        braceSelf(0.4f);
        if (age % 3 == 0) {
            // A rising chirp as the reticle approaches the mark.
            sound(centreAt(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f,
                    1.30f + ease((age - buildEnd) / (float) (flyEnd - buildEnd)) * 0.5f);
        }
    }

    private void latch() {
        latched = true;
        latchKick = 1.0f;
        held = markAt();
        heldPrev = held;
        // The first tracking lerp starts from flyEnd, so centreAt returns the held seat right away
        // instead of interpolating from tick 0.
        commitTick = flyEnd;
        Vec3 at = held;
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 1.40f);
        sound(at, SoundEvents.COPPER_HIT, 0.8f, 1.50f);
        sound(at, SoundEvents.IRON_DOOR_CLOSE, 0.55f, 1.60f);
        traumaNear(0.14f, 20);
    }

    private void track() {
        braceSelf(0.3f);
        // One bracket seats every other tick after the latch.
        int want = Math.min(BRACKETS, (age - flyEnd) / 2 + 1);
        while (bracketsIn < want) {
            bracketsIn++;
            sound(held, SoundEvents.CHAIN_HIT, 0.45f, 1.40f + bracketsIn * 0.12f);
            traumaNear(0.05f, 16);
        }
        // The tone plays once, and only after all four brackets have seated.
        if (bracketsIn >= BRACKETS && !toned) {
            toned = true;
            sound(held, SoundEvents.BEACON_ACTIVATE, 0.45f, 1.50f);
        }
        // Re-seat the reticle when the mark has drifted off the held seat.
        if (age % TRACK_STEP == 0) {
            Vec3 want2 = markAt();
            // A threshold of 0.02 squared means about 0.14 blocks of drift before re-seating.
            // Smaller jitter leaves the reticle still.
            if (want2.distanceToSqr(held) > 0.02) {
                heldPrev = held;
                held = want2;
                commitTick = age;
                // The drift chirp stays silent until the bracket phase is over, so it does not
                // overlap the bracket chimes.
                if (age > bracketEnd) {
                    sound(held, SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.90f);
                }
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer out, Vec3 camRel,
                              Vector3f camLeft, Vector3f camUp, float traceAge) {
        Vec3 c = centreAt(traceAge);
        Vec3 u = aroundAim(0);
        Vec3 v = aroundAim(Math.PI / 2);
        float r = radiusAt(traceAge);
        double notch = notchAt(traceAge);
        for (int q = 0; q < ARC_PIECES; q++) renderArc(out, camRel, c, u, v, r, q, traceAge, notch);
        for (int b = 0; b < BAR_PIECES; b++) renderBar(out, camRel, c, u, v, r, b, traceAge);
        renderRangeMarks(out, camRel, c, u, v, r, traceAge);
        renderBrackets(out, camRel, traceAge);
        renderFloorIndex(out, camRel, traceAge, notch);
        renderLatch(out, camRel, c, r, traceAge);
    }

    private Vec3 on(Vec3 c, Vec3 u, Vec3 v, double a, double b) {
        return c.add(u.scale(a)).add(v.scale(b));
    }

    /** One quadrant of the ring - a segmented arc with short strokes at its ends. */
    private void renderArc(VertexConsumer out, Vec3 camRel, Vec3 c, Vec3 u, Vec3 v,
                           float r, int quadrant, float traceAge, double notch) {
        float k = seated(quadrant, traceAge);
        // Pieces that have not arrived or are barely seated draw nothing. This also skips all
        // geometry before each piece's arrive tick, because ease clamps to 0 there.
        if (k <= 0.01f) return; // not yet arrived
        float alpha = k * fade;
        double mid = Math.PI / 4 + quadrant * (Math.PI / 2) + notch;
        // The whole arc rides its quadrant seat offset, drifting home as k -> 1.
        Vec3 slide = slideDir(quadrant, u, v).scale((1f - k) * r * SLIDE_OUT);
        c = c.add(slide);
        float tube = r * ARC_TUBE;
        Vec3 prev = null;
        for (int s = 0; s <= ARC_SEGMENTS; s++) {
            // Each quadrant spans mid plus or minus 0.61 rad, about 70 degrees, in five segments.
            // This leaves gaps of roughly 20 degrees between the quadrants.
            double a = mid - ARC_HALF_SWEEP + 2 * ARC_HALF_SWEEP * s / ARC_SEGMENTS;
            Vec3 pt = on(c, u, v, Math.cos(a) * r, Math.sin(a) * r);
            if (prev != null) {
                FxGeometry.cylinder(out, camRel, prev, pt, tube, tube, BAR_SIDES,
                        RED, RED, 0.95f * alpha, 0.95f * alpha);
                FxGeometry.cylinder(out, camRel, prev, pt, tube * 2f, tube * 2f, BAR_SIDES,
                        RED_DEEP, RED_DEEP, 0.30f * alpha, 0.30f * alpha);
            }
            prev = pt;
        }
        // Two short radial strokes closing the arc's ends.
        for (int e = -1; e <= 1; e += 2) {
            double a = mid + e * ARC_HALF_SWEEP;
            Vec3 in = on(c, u, v, Math.cos(a) * r * 0.86, Math.sin(a) * r * 0.86);
            Vec3 outer = on(c, u, v, Math.cos(a) * r * 1.16, Math.sin(a) * r * 1.16);
            FxGeometry.cylinder(out, camRel, in, outer, tube * 0.7f, tube * 0.7f, BAR_SIDES,
                    WHITE, WHITE_DIM, 0.85f * alpha, 0.55f * alpha);
        }
    }

    /** Crosshair bars pointing out from the ring centre. */
    private void renderBar(VertexConsumer out, Vec3 camRel, Vec3 c, Vec3 u, Vec3 v,
                           float r, int bar, float traceAge) {
        int piece = ARC_PIECES + bar;
        float k = seated(piece, traceAge);
        if (k <= 0.01f) return;
        float alpha = k * fade;
        Vec3 axis = slideDir(piece, u, v);
        Vec3 seat = axis.scale((1f - k) * r * SLIDE_OUT);
        c = c.add(seat);
        Vec3 pt0 = c.add(axis.scale(r * BAR_INNER));
        Vec3 pt1 = c.add(axis.scale(r * BAR_OUTER));
        float tube = r * CROSS_TUBE;
        FxGeometry.cylinder(out, camRel, pt0, pt1, tube, tube * 0.6f, BAR_SIDES,
                WHITE, WHITE_DIM, 0.95f * alpha, 0.65f * alpha);
        FxGeometry.cylinder(out, camRel, pt0, pt1, tube * 2f, tube * 1.2f, BAR_SIDES,
                WHITE_DIM, WHITE_DIM, 0.18f * alpha, 0.10f * alpha);
    }

    /** Range marks above and below the ring - a crossbar with an outward tick. */
    private void renderRangeMarks(VertexConsumer out, Vec3 camRel, Vec3 c, Vec3 u, Vec3 v,
                                  float r, float traceAge) {
        for (int side = 0; side < 2; side++) {
            int piece = ARC_PIECES + BAR_PIECES + side;
            float k = seated(piece, traceAge);
            if (k <= 0.01f) continue;
            float alpha = k * fade;
            int dir = side == 0 ? 1 : -1;
            Vec3 c2 = c.add(slideDir(piece, u, v).scale((1f - k) * r * SLIDE_OUT));
            Vec3 mid = on(c2, u, v, 0, dir * r * RANGE_OUT);
            Vec3 l = on(c2, u, v, -r * RANGE_HALF, dir * r * RANGE_OUT);
            Vec3 rr = on(c2, u, v, r * RANGE_HALF, dir * r * RANGE_OUT);
            Vec3 tip = on(c2, u, v, 0, dir * r * (RANGE_OUT + 0.238));
            float tube = r * CROSS_TUBE;
            FxGeometry.cylinder(out, camRel, l, rr, tube, tube, BAR_SIDES,
                    WHITE, WHITE, 0.95f * alpha, 0.95f * alpha);
            FxGeometry.cylinder(out, camRel, mid, tip, tube * 0.7f, tube * 0.5f, BAR_SIDES,
                    WHITE, WHITE_DIM, 0.85f * alpha, 0.45f * alpha);
        }
    }

    /** Four corner brackets that slide in around the target's body after the latch. */
    private void renderBrackets(VertexConsumer out, Vec3 camRel, float traceAge) {
        if (traceAge < flyEnd) return;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 across = dir.cross(up);
        // When the aim is nearly vertical, the cross product with up degenerates, so world X is
        // used as the sideways axis.
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        double hx = bodyW() * 0.70;
        double hy = bodyH() * 0.35;
        Vec3 c = new Vec3(targetCenter.x, targetBox.minY + bodyH() * 0.50, targetCenter.z)
                .subtract(dir.scale(bodyW() * 0.5));
        double arm = Math.min(hx, hy) * BRACKET_ARM;
        float tube = (float) (arm * BRACKET_TUBE);
        for (int i = 0; i < BRACKETS; i++) {
            // Brackets snap in over 3 ticks each, staggered by 2 ticks, matching the seating
            // schedule in track().
            float k = clamp01((traceAge - (flyEnd + i * 2)) / BRACKET_SNAP);
            if (k <= 0.01f) continue;
            float alpha = k * fade;
            // Bracket order is upper-right, upper-left, lower-left, lower-right (sx, sy = +,+ /
            // -,+ / -,- / +,-).
            int sx = (i == 0 || i == 3) ? 1 : -1;
            int sy = i < 2 ? 1 : -1;
            Vec3 corner = c.add(across.scale(sx * hx)).add(up.scale(sy * hy));
            Vec3 seat = corner.add(across.scale(sx * (1f - k) * arm * BRACKET_RUN));
            // A bracket whose seat would sit within 0.1 blocks above the target's feet or below
            // them is skipped instead of drawn into the ground.
            if (seat.y < targetBox.minY + 0.10) continue;
            Vec3 ax = seat.subtract(across.scale(sx * arm));
            Vec3 ay = seat.subtract(up.scale(sy * arm));
            Vec3 ad = seat.subtract(dir.scale(arm * 0.55));
            FxGeometry.cylinder(out, camRel, seat, ax, tube, tube, BAR_SIDES, WHITE, WHITE_DIM, 0.95f * alpha, 0.70f * alpha);
            FxGeometry.cylinder(out, camRel, seat, ay, tube, tube, BAR_SIDES, WHITE, WHITE_DIM, 0.95f * alpha, 0.70f * alpha);
            FxGeometry.cylinder(out, camRel, seat, ad, tube * 0.55f, tube * 0.30f, BAR_SIDES, WHITE, WHITE_DIM, 0.85f * alpha, 0.35f * alpha);
        }
    }

    private void renderFloorIndex(VertexConsumer out, Vec3 camRel, float traceAge, double notch) {
        if (traceAge < flyEnd || !latched) return;
        float k = clamp01((traceAge - flyEnd) / 2f);
        float alpha = 0.85f * k * fade;
        double y = targetBox.minY + 0.05;
        float radius = (float) (Math.max(0.8, Math.max(targetBox.getXsize(), targetBox.getZsize())) * 0.80);
        float tube = (float) (Math.max(0.8, Math.max(targetBox.getXsize(), targetBox.getZsize())) * 0.06);
        for (int i = 0; i < ARC_PIECES; i++) {
            // Each floor arc is trimmed 0.16 rad at both ends, which leaves four gaps. The arcs
            // rotate with the reticle notch.
            double a0 = notch + Math.PI / 2 * i + 0.16;
            double a1 = notch + Math.PI / 2 * (i + 1) - 0.16;
            FxGeometry.ringArc(out, camRel, targetCenter.x, y, targetCenter.z,
                    radius, tube, a0, a1, RED, alpha, BAR_SIDES);
        }
    }

    private void renderLatch(VertexConsumer out, Vec3 camRel, Vec3 c, float r, float traceAge) {
        if (latchKick <= 0.03f) return;
        Vec3 u = aroundAim(0);
        Vec3 v = aroundAim(Math.PI / 2);
        // The latch frame snaps from the wide half-size to the tight one once the kick decays past
        // 0.55, rather than shrinking smoothly.
        float half = r * (latchKick > 0.55f ? FRAME_WIDE : FRAME_TIGHT);
        float alpha = 0.85f * latchKick * fade;
        Vec3[] corners = {on(c, u, v, -half, -half), on(c, u, v, half, -half),
                on(c, u, v, half, half), on(c, u, v, -half, half)};
        float tube = r * CROSS_TUBE;
        for (int i = 0; i < 4; i++) {
            FxGeometry.cylinder(out, camRel, corners[i], corners[(i + 1) % 4],
                    tube, tube, BAR_SIDES, RED, RED, alpha, alpha);
        }
    }
}
