package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Lovely Kiss" — the frost breath touches the victim and spreads.
 *
 * The beats: a pale plume of breath leaves the user's jaw and eases up to
 * the target's face, where the kiss lands as a pair of lips. The mark then
 * spreads: frost needles feather out across the head and a glass shell
 * creeps over it. Finally the colour drains toward night and a dark shell
 * settles over head and shoulders while vapour drifts down.
 *
 * The only damage is the {@link #strikeTarget} that opens the spread.
 */
final class LovelyKissFx extends AbstractMoveFx {

    private static final int PALE        = 0xFFE4F4FF;   // breath highlights
    private static final int FROST       = 0xFFA9D8F2;   // glass, marks
    private static final int COLD_DEEP   = 0xFF5C93C4;   // settled frost, shadow
    private static final int LIP         = 0xFFC864E8;   // kissing lip
    private static final int LIP_DEEP    = 0xFF7B2FA0;   // underside of the kiss
    private static final int SLEEP       = 0xFF1B1A3C;   // asleep
    private static final int VAPOUR      = 0xFF9AA8B8;   // exhaled vapour

    /** Nominal timeline, in ticks of 50 ms. */
    private static final int NOMINAL_TICKS = 46;
    /** The breath draws and rises to the face by here. */
    private static final int CROSS_END_N   = 14;
    /** The kiss lands here. */
    private static final int KISS_N        = 17;
    /** The mark owns the face by here. */
    private static final int MARK_END_N    = 24;
    /** Frost finishes spreading here. */
    private static final int SPREAD_END_N  = 34;

    /** The breath never reaches past this many victim-lengths. */
    private static final double BREATH_REACH = 1.15;
    private static final int BREATH_SIDES = 8;
    private static final int WAKE_POINTS  = 10;
    private static final double WAKE_MIN_SPAN_SQ = 0.09;   // no ribbon for a stand-still
    private static final float  BREATH_TAIL = 4.0f;

    private static final int    LIP_SEGS  = 12;
    private static final int    LIP_SIDES = 6;
    private static final double LIP_WIDTH  = 0.42;         // kiss width = body span × this
    private static final double LIP_HEIGHT = 0.20;
    private static final double LIP_TUBE   = 0.055;
    private static final int    KISS_NEEDLES = 12;
    private static final float  KISS_BURST_TICKS = 4f;

    private static final int    NEEDLES    = 22;
    private static final double NEEDLE_SPAN = 2.35;        // rad the creep needs to wrap
    private static final int    SHELL_RINGS = 3;
    private static final int    SHELL_SIDES = 12;

    private static final double SLEEP_SEAT = 0.60;
    private static final double SLEEP_SPAN = 0.55;
    private static final int    SLEEP_RINGS = 4;
    private static final int    SLEEP_SIDES = 14;

    private final Entity user;
    /** Recent centres of the user's box (freshest first, for the ribbon). */
    private final Deque<Vec3> wake = new ArrayDeque<>();

    private final int crossEnd;
    private final int kissTick;
    private final int markEnd;
    private final int spreadEnd;
    private final float sinkTicks;

    private boolean kissed;
    private boolean froze;
    private boolean sank;

    private double bodySpan = 1.0;
    private double floorY;
    private double seatLift = 0.8;

    LovelyKissFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // Rescale the nominal timeline to the actual duration.
        this.crossEnd  = beat(CROSS_END_N);
        // Each beat is forced at least one tick past the one before it, so the phases stay in
        // order however short the duration is. A 10-tick effect gives crossEnd 3, kissTick max(4,
        // 4) = 4, markEnd max(7, 5) = 7, spreadEnd max(12, 7) = 12.
        this.kissTick  = Math.max(crossEnd + 1, beat(KISS_N));
        this.markEnd   = Math.max(kissTick + 3, beat(MARK_END_N));
        this.spreadEnd = Math.max(markEnd + 5,  beat(SPREAD_END_N));
        // The sink phase always gets at least 5 ticks. That keeps sag() from dividing by zero or a
        // negative value when spreadEnd reaches or passes the duration.
        this.sinkTicks = Math.max(5f, duration - spreadEnd);
        this.floorY = targetFallback.y;
    }

    private int beat(int nominal) {
        // Rounds a nominal tick to the real duration, with a floor of 1 so crossEnd is never 0
        // when budAt divides by it. For a duration of 92, KISS_N 17 maps to round(17 × 92 / 46) =
        // 34.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * Smoothstep, clamped to 0..1 at both ends. The callers depend on that clamp, because they
     * pass ratios taken outside their own phase.
     */
    private static float ease(float k) {
        if (k <= 0f) return 0f;
        if (k >= 1f) return 1f;
        return k * k * (3f - 2f * k);
    }

    // =====================================================================
    // Per-tick state
    // =====================================================================

    private void measure() {
        // The span never drops below 0.8, so the lip, breath and vapour sizes stay visible on
        // small targets.
        bodySpan = Math.max(0.8, targetBox.getSize());
        floorY = ground().y;
    }

    private AABB userBox() {
        // When the user has been removed, a unit box around the source stands in, and the wake
        // keeps a point each tick.
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Horizontal direction from the victim back toward the source. */
    private Vec3 outward() {
        Vec3 flat = new Vec3(-dir.x, 0.0, -dir.z);
        // If the direction is almost vertical, its horizontal part can't be normalized, so +X is
        // used instead.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Face radius — the part of the box the kiss covers. */
    private float headRadius() {
        return (float) Math.max(0.45, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /** Half-depth of the box along the approach line — the kiss stands off this far. */
    private double standoff() {
        Vec3 o = outward();
        // This is the box's support distance along a horizontal unit axis. Facing +X, it is half
        // the X size. Facing diagonally, it is 0.707 × (half X + half Z).
        return Math.abs(o.x) * targetBox.getXsize() * 0.5 + Math.abs(o.z) * targetBox.getZsize() * 0.5;
    }

    private Vec3 headCenter() {
        // seatLift begins at 0.8 and only changes when the kiss lands, so the head height can move
        // at that tick.
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * seatLift, targetCenter.z);
    }

    /** Where the kiss lands — on the face, at the near side of the head. */
    private Vec3 markSeat() {
        // The extra 0.08 keeps the lips just off the box face.
        return headCenter().add(outward().scale(standoff() + 0.08));
    }

    /** Where the breath front is — eases from the jaw to the face, then waits there. */
    private Vec3 budAt(float t) {
        float k = ease(t / crossEnd);
        Vec3 aim = markSeat();
        Vec3 out = aim.subtract(source);
        // The plume is capped at BREATH_REACH body spans. When the face is farther than that, the
        // front stops short of it.
        double span = Math.min(out.length(), bodySpan * BREATH_REACH);
        // A zero-length offset can't be normalized, so the breath stays at the source.
        if (out.lengthSqr() < 1.0E-6) return source;
        // k is 1 once t passes crossEnd, so the front waits at its end point from then on.
        return lift(source.add(out.normalize().scale(span * k)));
    }

    /** Keeps the breath just above the ground instead of dragging along it. */
    private Vec3 lift(Vec3 at) {
        double rest = floorY + 0.12;
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    /** How far the creep has gone, 0→1. */
    private float creep(float t) {
        // This is negative before markEnd, and ease clamps it to 0. spreadEnd is always at least
        // markEnd + 5, so the divisor is never zero.
        return ease((t - markEnd) / (float) (spreadEnd - markEnd));
    }

    /** How far the sleep has settled, 0→1. */
    private float sag(float t) {
        if (t <= spreadEnd) return 0f;
        return ease((t - spreadEnd) / sinkTicks);
    }

    // =====================================================================
    // Beats
    // =====================================================================

    @Override
    protected void onTick() {
        // The box and floor are measured again every tick, so every beat uses the target's current
        // size and position.
        measure();
        AABB box = userBox();
        // Wake points start at age 2. Older points drop off the tail, so the deque holds at most
        // WAKE_POINTS points, newest first.
        if (age >= 2) {
            wake.addFirst(box.getCenter());
            while (wake.size() > WAKE_POINTS) wake.removeLast();
        }
        // Each phase returns early, so exactly one beat runs per tick. The boundaries are
        // inclusive, and sink runs after spreadEnd.
        if (age <= crossEnd) { approach();  return; }
        if (age <= markEnd)  { kiss();       return; }
        if (age <= spreadEnd){ spread();     return; }
                               sink();
    }

    private void approach() {
        gatherSelf(0.25f);
        if (age == 1) {
            swaySelf(2, 7f);
            sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.42f, 0.78f);
            sound(source, SoundEvents.POWDER_SNOW_STEP, 0.35f, 0.7f);
        }
        if (age % 3 == 0) sound(source, SoundEvents.POWDER_SNOW_STEP, 0.16f, 0.62f + rnd.nextFloat() * 0.18f);

        // The breath: pale frost at the front and a vapour wisp at the jaw.
        Vec3 bud = budAt(age);
        for (int i = 0; i < 2; i++) {
            mote(bud.add(jitter(bodySpan * 0.10)), jitter(0.012).subtract(0, 0.010, 0),
                    12 + rnd.nextInt(6), 0.045f, PALE, FROST, 0.0015f, 0.94f);
        }
        if (age % 2 == 0) {
            puff(source.add(jitter(bodySpan * 0.12)), dir.scale(0.02).subtract(0, 0.02, 0),
                    22 + rnd.nextInt(10), (float) (bodySpan * 0.14), 0.02f, VAPOUR, 0.2f);
        }
    }

    private void kiss() {
        // The kiss fires once, on the first tick at or after kissTick. Ticks before that in this
        // phase draw nothing.
        if (!kissed && age >= kissTick) {
            kissed = true;
            // For a box 1.8 tall this is 0.62 + 0.108 = 0.728. The cap of 0.88 stops tall boxes
            // from pushing the seat past the head.
            seatLift = Math.min(0.88, 0.62 + targetBox.getYsize() * 0.06); // seats high on the face
            Vec3 at = markSeat();
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.75f, 1.6f);
            sound(at, SoundEvents.POWDER_SNOW_BREAK, 0.6f, 0.9f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.38f, 1.9f);
            traumaNear(0.14f, 14);
            thrustSelf(0f);

            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.35)).normalize();
                mote(at, out.scale(0.05 + rnd.nextDouble() * 0.07),
                        14 + rnd.nextInt(8), 0.045f, PALE, FROST, 0.002f, 0.94f);
            }
            // The landing tick skips the held lip motes.
            return;
        }
        // Held on the lips while they cool.
        if (age % 4 == 0) {
            mote(markSeat().add(jitter(bodySpan * 0.08)), jitter(0.010).subtract(0, 0.008, 0),
                    14, 0.035f, LIP, PALE, 0.0012f, 0.95f);
        }
    }

    private void spread() {
        // The freeze runs once, when spreading starts. This is the effect's only strikeTarget.
        if (!froze) {
            froze = true;
            Vec3 at = headCenter();
            sound(at, SoundEvents.PLAYER_HURT_FREEZE, 0.6f, 0.8f);
            sound(at, SoundEvents.GLASS_PLACE, 0.45f, 0.7f);
            traumaNear(0.10f, 12);
            strikeTarget(0.5f, React.FREEZE);
        }
        if (age % 3 == 0) sound(headCenter(), SoundEvents.GLASS_PLACE, 0.18f, 1.3f + rnd.nextFloat() * 0.35f);

        float k = creep(age);
        // Settled glass, risen from the front as it climbs.
        for (int i = 0; i < 2; i++) {
            Vec3 at = frostFront(rnd.nextDouble() * Math.PI * 2, k);
            mote(at, jitter(0.010), 16 + rnd.nextInt(8), 0.040f, PALE, COLD_DEEP, 0.0012f, 0.95f);
        }
    }

    private void sink() {
        // The sleep sounds play only on the first sink tick.
        if (!sank) {
            sank = true;
            Vec3 at = headCenter();
            sound(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.48f, 0.55f);
            sound(at, SoundEvents.WOOL_PLACE, 0.35f, 0.62f);
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.58f);
        }
        braceSelf(0.30f);
        if (age % 6 == 0) sound(headCenter(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.16f, 0.58f);

        // Falling sleep: a slow, even drift of vapour off the shoulders.
        double shoulderY = targetBox.minY + targetBox.getYsize() * SLEEP_SEAT;
        double r = Math.max(targetBox.getXsize(), targetBox.getZsize()) * SLEEP_SPAN;
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The vapour never starts below 0.1 above the floor.
            Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r, Math.max(floorY + 0.1, shoulderY),
                    targetCenter.z + Math.sin(a) * r);
            puff(at, new Vec3(0, -0.016, 0).add(jitter(0.010)), 24 + rnd.nextInt(10),
                    (float) (bodySpan * 0.13), 0.018f, VAPOUR, 0.24f);
        }
        // The last motes off the lips, going out.
        if (age % 4 == 0) {
            mote(markSeat().add(jitter(bodySpan * 0.06)), jitter(0.008),
                    18, 0.032f, LIP, LIP_DEEP, 0.0008f, 0.96f);
        }
    }

    /** A point on the spreading front at angle {@code roll}, reached {@code k} of the way. */
    private Vec3 frostFront(double roll, float k) {
        // At k = 1 the front reaches 2.35 rad from the facing axis. That is past the side of the
        // head and most of the way round.
        double ang = NEEDLE_SPAN * k;
        Vec3 axis = outward();
        Vec3 side = new Vec3(-axis.z, 0.0, axis.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // roll picks a direction in the plane across the facing axis: roll 0 points to the side,
        // π/2 points straight up.
        Vec3 off = side.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
        // ang tilts the point from the face toward that direction across the sphere. It is used as
        // a polar angle measured from the axis.
        Vec3 nrm = axis.scale(Math.cos(ang)).add(off.scale(Math.sin(ang)));
        return headCenter().add(nrm.scale(headRadius() * 1.10));
    }

    // =====================================================================
    // Rendering — the breath, the kiss, the creeping shell
    // =====================================================================

    @Override
    protected void renderCore(VertexConsumer fx, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The breath: drawn until shortly after the kiss lands.
        if (!kissed || t <= kissTick + BREATH_TAIL) breath(fx, cam, left, up, t);
        if (kissed) {
            float k = creep(t);
            if (k > 0.01f) frost(fx, cam, t, k);
            kissBurst(fx, cam, t);
            lips(fx, cam, t);
        }
    }

    private void breath(VertexConsumer fx, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Before kissTick the ratio is negative and ease gives 0, so out is 1. It fades to 0 over
        // the BREATH_TAIL ticks after the kiss.
        float out = 1f - ease((t - kissTick) / BREATH_TAIL);
        if (out <= 0.02f) return;

        // The plume from the jaw to the breath front.
        Vec3 bud = budAt(t);
        Vec3 jaw = source;
        // If the jaw and the front overlap, no plume is drawn, since a cylinder needs some length.
        if (bud.distanceToSqr(jaw) > 1.0E-4) {
            float w = (float) (bodySpan * 0.10);
            FxGeometry.cylinder(fx, cam, jaw, bud, w, w * 0.45f, BREATH_SIDES,
                    PALE, FROST, 0.30f * out * fade, 0.55f * out * fade);
            FxGeometry.sphereBand(fx, cam, bud, new Vec3(0, 1, 0),
                    w * 1.5f, -1.5708f, 1.5708f, 2, 9,
                    PALE, FROST, 0.55f * out * fade, 0.35f * out * fade);
        }

        // The band of frost hanging in the air behind it.
        if (wake.size() > 2 && wake.getFirst().distanceToSqr(wake.getLast()) > WAKE_MIN_SPAN_SQ) {
            // The array is in deque order, so the freshest point comes first and gets the wider
            // ribbon end.
            Vec3[] pts = wake.toArray(new Vec3[0]);
            float w = (float) (bodySpan * 0.22);
            FxGeometry.ribbon(fx, cam, left, up, pts, w, w * 0.10f, PALE, COLD_DEEP,
                    0.22f * out * fade, 0f);
        }
    }

    private void kissBurst(VertexConsumer fx, Vec3 cam, float t) {
        float k = (t - kissTick) / KISS_BURST_TICKS;
        // The burst only shows in the KISS_BURST_TICKS ticks after kissTick.
        if (k < 0 || k >= 1) return;
        float reach = (float) (headRadius() * 0.55 * ease(k));
        if (reach <= 0.01f) return;
        float alpha = 0.9f * (1f - k) * fade;
        if (alpha <= 0.02f) return;
        Vec3 axis = outward();
        Vec3 side = new Vec3(-axis.z, 0.0, axis.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 base = markSeat().add(axis.scale(0.02));
        for (int i = 0; i < KISS_NEEDLES; i++) {
            // KISS_NEEDLES / 2 uses integer division. With 12 needles the step is π/6, so the
            // needles cover the full circle evenly.
            double roll = (i * Math.PI) / (KISS_NEEDLES / 2);
            Vec3 off = side.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
            FxGeometry.shard(fx, cam, base, base.add(off.scale(reach)), headRadius() * 0.05f,
                    FROST, PALE, alpha);
        }
    }

    /** The kiss itself — two arcs, upper and lower, on the mouth. */
    private void lips(VertexConsumer fx, Vec3 cam, float t) {
        Vec3 seat = markSeat();
        Vec3 axis = outward();
        Vec3 side = new Vec3(-axis.z, 0.0, axis.x);
        double w = bodySpan * LIP_WIDTH;
        double h = bodySpan * LIP_HEIGHT;
        float tube = (float) (bodySpan * LIP_TUBE);
        float alpha = 0.95f * fade;
        lipArc(fx, cam, seat, side, axis, w, h, tube, alpha, true);
        lipArc(fx, cam, seat, side, axis, w, h, tube, alpha, false);
    }

    private void lipArc(VertexConsumer fx, Vec3 cam, Vec3 seat, Vec3 side, Vec3 axis,
                        double w, double h, float tube, float alpha, boolean upper) {
        Vec3 prev = null;
        float prevR = 0f;
        for (int i = 0; i <= LIP_SEGS; i++) {
            double s = i / (double) LIP_SEGS;
            // x runs from -w/2 to +w/2 across the mouth.
            double x = (s - 0.5) * w;
            // A mouth is two curves: shaped on the upper lip, a plain arc on the lower.
            double y = upper
                    ? h * Math.sin(Math.PI * s) * (0.75 + 0.45 * Math.cos(2 * Math.PI * s))
                    : -h * Math.sin(Math.PI * s) * 1.15;
            double out = 0.35 * Math.sin(Math.PI * s);   // the pout
            Vec3 at = seat.add(side.scale(x)).add(0, y, 0).add(axis.scale(tube * out));

            // The tube thins toward the corners, and the floor of 0.05 keeps it from shrinking to
            // nothing. At the ends r = tube × √0.05 ≈ 0.22 × tube.
            float r = (float) (tube * Math.sqrt(Math.max(0.05, Math.sin(Math.PI * s))));
            // Segments join consecutive points, so an arc has LIP_SEGS cylinders.
            if (prev != null) {
                int c0 = upper ? LIP : LIP_DEEP;
                int c1 = LIP;
                FxGeometry.cylinder(fx, cam, prev, at, prevR, r, LIP_SIDES, c0, c1, alpha, alpha);
            }
            prev = at;
            prevR = r;
        }
    }

    /** The frost spreading over the face, and the drained tone settling over it. */
    private void frost(VertexConsumer fx, Vec3 cam, float t, float k) {
        Vec3 c = headCenter();
        float r = headRadius();

        // Shards standing up from the spreading front.
        for (int i = 0; i < NEEDLES; i++) {
            // This gives fixed, uneven angles for each needle, so the needles hold their places
            // from frame to frame.
            double roll = 0.28559933214452665 * i + i * 0.37;
            // Needles reach 0.5 to 1.0 of the front, moving slowly over time, so the edge looks
            // ragged.
            double reach = k * (0.75 + 0.25 * Math.sin(i * 2.3 + t * 0.15));
            Vec3 base = frostFront(roll, (float) reach);
            Vec3 nrm = base.subtract(c);
            // Skips any needle whose base sits at the centre, where no outward normal exists.
            if (nrm.lengthSqr() < 1.0E-6) continue;
            Vec3 tip = base.add(nrm.normalize().scale(r * (0.18 + 0.20 * k)));
            FxGeometry.shard(fx, cam, base, tip, r * 0.09f, FROST, PALE, 0.80f * fade);
        }

        // The shell itself — a band of the head wrapped in glass, darkening and
        // fading as the sleep settles.
        FxGeometry.sphereBand(fx, cam, c, outward(),
                r * 1.14f, (float) (Math.PI / 2 - NEEDLE_SPAN * k), 1.5708f,
                SHELL_RINGS, SHELL_SIDES,
                FxGeometry.lerpColor(FROST, COLD_DEEP, sag(t)), PALE,
                0.28f * fade * (1f - sag(t) * 0.7f), 0.18f * fade * (1f - sag(t) * 0.7f));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Nothing dark is drawn until sag goes above 0.02, which happens only after spreadEnd.
        float s = sag(t);
        if (s <= 0.02f) return;
        Vec3 axis = outward();
        float alpha = 0.75f * s * fade;
        // The shell going out underneath its own light.
        float latFrom = 1.5708f - (float) (Math.PI * s);
        FxGeometry.sphereBand(fog, cam, headCenter(), axis,
                headRadius() * 1.10f, latFrom, 1.5708f,
                SLEEP_RINGS, SLEEP_SIDES, SLEEP, SLEEP, alpha, alpha);

        // And the night settling on the shoulders.
        double shoulderR = Math.max(targetBox.getXsize(), targetBox.getZsize()) * SLEEP_SPAN;
        Vec3 shoulders = new Vec3(targetCenter.x,
                targetBox.minY + targetBox.getYsize() * SLEEP_SEAT, targetCenter.z);
        FxGeometry.sphereBand(fog, cam, shoulders, axis, (float) shoulderR,
                latFrom, 1.5708f, 4, SLEEP_SIDES, SLEEP, SLEEP, alpha * 0.85f, alpha * 0.85f);
    }
}
