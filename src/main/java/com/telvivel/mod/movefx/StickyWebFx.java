package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sticky Web.
 *
 * <ul>
 *   <li><b>Throw:</b> a line is thrown from the spinneret and sags across toward
 *       the far anchor, a bead riding along it.</li>
 *   <li><b>Fasten:</b> the far anchor is set with a dust puff and sticky flecks;
 *       the two bridge spokes appear at once.</li>
 *   <li><b>Spokes:</b> the remaining radial spokes are laid one by one, each
 *       growing from hub to rim.</li>
 *   <li><b>Spiral:</b> a continuous capture thread is wound from the hub out to
 *       the rim while a sheen band sweeps outward across the web.</li>
 *   <li><b>Held:</b> the finished web hangs still; dewdrops gather and fall.</li>
 *   <li><b>Dark:</b> anchor pegs at both ends and mooring lines from every
 *       second spoke down to the ground.</li>
 * </ul>
 *
 * <p>The web lies flat around a hub in front of the target and dips down toward
 * the hub by {@code sag}; its radius scales with the distance to the target.</p>
 */
final class StickyWebFx extends AbstractMoveFx {

    // Per-move palette.
    private static final int SILK = 0xFFC9D8BE;       // silk body
    private static final int SILK_DIM = 0xFF7C8B72;   // shaded silk / thrown line
    private static final int STICKY = 0xFFE9D566;     // sticky capture thread / sheen peak
    private static final int DEW = 0xFFF6FFE8;        // dewdrop gloss
    private static final int ANCHOR = 0xFF262620;     // anchor pegs and moorings
    private static final int ANCHOR_DARK = 0xFF101008; // anchor shading
    private static final int GRIT = 0xFF5B5346;       // settle-puff dust

    private static final int NOMINAL_TICKS = 50;
    private static final int FASTEN_N = 14;
    private static final int SPOKE_END_N = 26;
    private static final int SPIRAL_END_N = 34;
    private static final int HOLD_END_N = 48;

    private static final int SPOKES = 12;             // radial spokes, every 30 degrees
    private static final int SPOKE_SEGS = 5;
    private static final int SPOKE_DRAW = 2;          // ticks spent growing one spoke from hub to rim
    private static final int SPIRAL_TURNS = 5;
    private static final int SPIRAL_STEPS = 60;
    private static final int MOORINGS = 6;            // rim moorings (of the 12 spokes)
    private static final int TUBE_SIDES = 3;          // threads are thin enough for a tri
    private static final int TETHER_POINTS = 7;

    private static final float SPOKE_TUBE = 0.035F;
    private static final float BRIDGE_TUBE = 0.062F;
    private static final float SPIRAL_TUBE = 0.028F;
    private static final float MOORING_TUBE = 0.05F;
    private static final float PEG_WIDTH = 0.11F;

    private static final double SPIRAL_R0 = 0.14;
    private static final double SPIRAL_R1 = 0.94;
    private static final double SHEEN_SPEED = 0.045;  // band travel, web-radii per tick
    private static final double SHEEN_BAND = 0.2;
    private static final double SHEEN_WRAP = 1.16;

    private static final double MIN_REACH = 3.4;
    private static final double MAX_REACH = 7.0;
    private static final double REACH_SHARE = 0.4;
    private static final double PATCH_PUSH = 0.3;
    private static final double HANG_SHARE = 0.22;
    private static final double HANG_MIN = 0.45;
    private static final double SAG_SHARE = 0.45;

    private static final float TETHER_FADE = 6.0F;

    private final int fastenTick;
    private final int spokeEnd;
    private final int spiralStart;
    private final int spiralEnd;
    private final int holdEnd;

    private final double groundY;
    private final Vec3 hub;           // web centre
    private final Vec3 axisU;         // horizontal axis toward the landing
    private final Vec3 axisV;         // the perpendicular horizontal
    private final Vec3 farAnchor;     // flung landing spot
    private final Vec3 nearAnchor;    // anchor on the opposite side of the hub
    private final double webR;        // fastened-web radius, spans the anchors
    private final double sag;         // how far the web dips at the hub
    private final double bodySpan;
    private final int spokeStep;      // ticks between laying each spoke

    private boolean fastened;
    private boolean set;
    private int spokesLaid;
    private int threadsWound;

    StickyWebFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fastenTick = beat(FASTEN_N);
        // Spokes need at least one tick each after fastening; the floor keeps spokeStep at 1 or
        // more. Example: duration 50 gives fastenTick 14, spokeEnd 26, spokeStep 1; duration 100
        // gives 28, 52 and spokeStep 2.
        this.spokeEnd = Math.max(fastenTick + SPOKES, beat(SPOKE_END_N));
        this.spokeStep = Math.max(1, (spokeEnd - fastenTick) / SPOKES);
        // The spiral starts once all twelve spoke slots have elapsed, but never later than six
        // ticks before the end. With a short duration this clamp can put it before the spokes
        // finish.
        this.spiralStart = Math.min(duration - 6, fastenTick + SPOKES * spokeStep);
        // Winding gets at least six ticks unless the end of the move cuts it short, and it leaves
        // three ticks spare.
        this.spiralEnd = Math.min(duration - 3, Math.max(spiralStart + 6, beat(SPIRAL_END_N)));
        // The hold lasts at least two ticks past the spiral and never runs past the duration.
        this.holdEnd = Math.min(duration, Math.max(spiralEnd + 2, beat(HOLD_END_N)));

        this.bodySpan = Math.max(0.9, targetBox.getSize());
        this.groundY = targetBox.minY;

        // The web radius is 40% of the source-to-target distance, clamped to 3.4..7.0. Example:
        // distance 12 gives 4.8.
        double reach = Math.max(MIN_REACH, Math.min(MAX_REACH, source.distanceTo(targetCenter) * REACH_SHARE));
        this.webR = reach;

        Vec3 outward = new Vec3(dir.x, 0.0, dir.z);
        // With a near-vertical direction the horizontal part is close to zero, so the code falls
        // back to +X instead of normalizing a zero vector.
        outward = outward.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : outward.normalize();
        this.axisU = outward;
        // This rotates axisU 90 degrees in the horizontal plane, so (axisU, axisV) is an
        // orthonormal basis for the web plane.
        this.axisV = new Vec3(-outward.z, 0.0, outward.x);

        // The hub sits 22% of the target's height above its feet, but at least 0.45. The sag is
        // 45% of that lift.
        double lift = Math.max(HANG_MIN, targetBox.getYsize() * HANG_SHARE);
        // The hub is pushed 30% of the radius past the target along the throw direction.
        this.hub = new Vec3(targetCenter.x, groundY + lift, targetCenter.z).add(outward.scale(reach * PATCH_PUSH));
        this.sag = lift * SAG_SHARE;
        // Both anchors lie on the ground, one radius either side of the hub along axisU, so the
        // bridge spokes 0 and 6 end near them.
        this.farAnchor = new Vec3(hub.x, groundY, hub.z).add(outward.scale(reach));
        this.nearAnchor = new Vec3(hub.x, groundY, hub.z).subtract(outward.scale(reach));
    }

    private int beat(int nominal) {
        // This scales a tick mark written for a 50-tick move to the actual duration, never below
        // tick 1. Example: nominal 14 at duration 75 gives round(21.0) = 21.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_TICKS));
    }

    // ── Web geometry ───────────────────────────────────────────────────────────

    /** A point on the fastened web: polar coords from the hub, sagged down. */
    private Vec3 webPoint(double r, double ang) {
        // The drop is sag at the hub and falls to zero at the rim, parabolic in r. Radii past webR
        // are clamped and stay at zero drop.
        double k = Math.min(1.0, r / webR);
        double drop = sag * (1.0 - k * k);
        return hub.add(axisU.scale(Math.cos(ang) * r))
                .add(axisV.scale(Math.sin(ang) * r))
                .subtract(0.0, drop, 0.0);
    }

    private static double spokeAngle(int i) {
        // Example: with 12 spokes, spoke 3 is at 90 degrees, along axisV.
        return (Math.PI * 2.0) / SPOKES * i;
    }

    /** Spokes 0 and 6 are the thicker bridge lines, present as soon as the web is fastened. */
    private static boolean isBridge(int i) {
        // SPOKES is even, so index SPOKES / 2 is the spoke opposite spoke 0.
        return i == 0 || i == SPOKES / 2;
    }

    private Vec3 spinneret() {
        return orbAnchor(mouth()).subtract(0.0, bodySpan * 0.16, 0.0);
    }

    private static float ease(float x) {
        float c = x < 0 ? 0 : (x > 1 ? 1 : x);
        return c * c * (3.0F - 2.0F * c); // smoothstep
    }

    private float throwK(float age) {
        // Progress runs 0 to 1 over ticks 0..fastenTick. fastenTick is at least 1, so there is no
        // division by zero.
        return ease(age / (float) fastenTick);
    }

    private int spokeBorn(int i) {
        return fastenTick + i * spokeStep;
    }

    private float spokeReach(int i, float age) {
        // Bridge spokes appear whole at fastening, unaffected by spokeBorn, so the spoke loop
        // skips them.
        if (isBridge(i)) return age >= fastenTick ? 1.0F : 0.0F;
        return ease((age - spokeBorn(i)) / (float) SPOKE_DRAW);
    }

    private float spiralK(float age) {
        // The divisor is floored at 1 so that equal start and end ticks cannot divide by zero.
        return ease((age - spiralStart) / Math.max(1, spiralEnd - spiralStart));
    }

    private double spiralRadius(int i) {
        // The spiral radius grows linearly from 14% to 94% of webR. Example: step 30 of 60 gives
        // 0.54 * webR.
        return webR * (SPIRAL_R0 + (SPIRAL_R1 - SPIRAL_R0) * (i / (double) SPIRAL_STEPS));
    }

    private Vec3 spiralPoint(int i) {
        // This makes five full turns across 60 steps, 12 steps per turn.
        double ang = (i / (double) SPIRAL_STEPS) * SPIRAL_TURNS * Math.PI * 2.0;
        return webPoint(spiralRadius(i), ang);
    }

    /** Brightness of the sheen band sweeping outward across the web, 0..1. */
    private float sheenAt(double r, float age) {
        if (age < spiralStart) return 0.0F;
        // The front advances 0.045 radii per tick and wraps every 1.16 radii, shifted back by
        // 0.08. It therefore runs from -0.08 to 1.08 * webR, entering and leaving past the hub and
        // rim. Example: 10 ticks in gives 0.45 - 0.08 = 0.37 * webR.
        double front = webR * (((age - spiralStart) * SHEEN_SPEED) % SHEEN_WRAP - (SHEEN_WRAP - 1.0) / 2.0);
        // Brightness falls off linearly to zero 0.2 radii from the front.
        double d = Math.abs(r - front) / (webR * SHEEN_BAND);
        return d >= 1.0 ? 0.0F : (float) (1.0 - d);
    }

    // ── Timeline ───────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        if (age == 1) throwLine();
        // The steps are independent ifs rather than else-ifs, so phases that overlap on one tick
        // all run.
        if (age < fastenTick) crossing();
        if (age == fastenTick) fasten();
        if (age > fastenTick && age <= spokeEnd) layNextSpoke();
        if (age > spiralStart && age <= spiralEnd) windThread();
        // The set flag makes settle fire once, even when the windows shift under clamping.
        if (age >= spiralEnd && !set) settle();
        // The hang runs from settle to holdEnd. When holdEnd equals the duration, it runs to the
        // end.
        if (set && age <= holdEnd) hang();
    }

    /** Throw — the line leaves the spinneret. */
    private void throwLine() {
        thrustSelf(0.0F);
        Vec3 at = spinneret();
        sound(at, SoundEvents.SLIME_ATTACK, 0.45F, 1.55F);
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.3F, 1.75F);    // the silk line shooting
        sound(at, SoundEvents.WOOL_PLACE, 0.35F, 0.8F);
    }

    /** While the line crosses, a bead rides it toward the far anchor. */
    private void crossing() {
        gatherSelf(0.35F);
        if (age % 3 != 0) return;
        Vec3 bead = spinneret().lerp(farAnchor, throwK(age));
        mote(bead.add(jitter(0.05)), jitter(0.012), 10 + rnd.nextInt(5), 0.04F,
                DEW, SILK, 0.002F, 0.95F);
        sound(bead, SoundEvents.HONEY_BLOCK_SLIDE, 0.12F, 1.4F + rnd.nextFloat() * 0.3F);
    }

    /** Fastening — the line takes hold at the far anchor. */
    private void fasten() {
        fastened = true;
        // The channel covers fastening through the end of the spiral.
        channelSelf(spiralEnd - fastenTick);
        sound(farAnchor, SoundEvents.SLIME_SQUISH, 0.4F, 1.55F);
        sound(farAnchor, SoundEvents.HANGING_ROOTS_PLACE, 0.4F, 0.75F);
        sound(farAnchor, SoundEvents.GRAVEL_HIT, 0.28F, 1.45F);
        traumaNear(0.05F, 16.0);

        // Dust puff around the far anchor.
        for (int i = 0; i < 6; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
            puff(farAnchor.add(out.scale(0.18)).add(0.0, 0.06, 0.0),
                    out.scale(0.025 + rnd.nextDouble() * 0.02).add(0.0, 0.02, 0.0),
                    18 + rnd.nextInt(8), 0.18F, 0.025F, GRIT, 0.24F);
        }
        // Sticky sheen flecks.
        for (int i = 0; i < 5; i++) {
            mote(farAnchor.add(jitter(0.12)).add(0.0, 0.08, 0.0),
                    jitter(0.04).add(0.0, 0.05, 0.0), 12 + rnd.nextInt(6), 0.04F,
                    SILK, STICKY, 0.006F, 0.94F);
        }
    }

    /** Radial spokes laid in quickly, a wool sound on every second one. */
    private void layNextSpoke() {
        // The spoke count is capped at 12. The while loop catches up if ticks were skipped, so no
        // spoke is missed.
        int want = Math.min(SPOKES, (age - fastenTick) / spokeStep);
        while (spokesLaid < want) {
            int i = spokesLaid++;
            // Bridge indices still advance spokesLaid, keeping the indices aligned with time.
            if (isBridge(i)) continue; // bridge lines are already in place
            Vec3 rim = webPoint(webR, spokeAngle(i));
            float tik = 1.05F + 0.55F * (i / (float) SPOKES);
            // Only even spokes get sound, which halves the clicks.
            if ((i & 1) == 0) {
                sound(rim, SoundEvents.WOOL_PLACE, 0.16F, tik);
                sound(rim, SoundEvents.NOTE_BLOCK_BIT.value(), 0.08F, 1.3F + 0.5F * (i / (float) SPOKES));
            }
            mote(rim, jitter(0.02), 12, 0.035F, SILK, SILK_DIM, 0.002F, 0.95F);
        }
        braceSelf(0.35F);
    }

    /** The capture spiral wound outward from the hub to the rim. */
    private void windThread() {
        braceSelf(0.3F);
        int want = (int) (SPIRAL_STEPS * spiralK(age));
        // The count only ever rises, even if progress were to dip.
        if (want > threadsWound) threadsWound = want;

        if (age % 2 == 0) {
            // The index is clamped to 1..60 so the cue sits on a real spiral point.
            Vec3 at = spiralPoint(Math.max(1, Math.min(SPIRAL_STEPS, threadsWound)));
            sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.14F, 0.85F + spiralK(age) * 0.9F);
            sound(at, SoundEvents.SLIME_SQUISH, 0.1F, 1.6F);
            mote(at, jitter(0.015), 14, 0.032F, STICKY, SILK, 0.002F, 0.96F);
        }
    }

    /** The web is complete and settles still. */
    private void settle() {
        set = true;
        // The count is forced full in case winding ended before reaching 60 steps.
        threadsWound = SPIRAL_STEPS;
        sound(hub, SoundEvents.WOOL_PLACE, 0.45F, 0.68F);           // the orb-web pulling taut
        sound(hub, SoundEvents.SLIME_SQUISH, 0.35F, 0.72F);
        sound(hub, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F, 1.4F);
        // Beads rising from the ground under each mooring spoke's rim.
        for (int i = 0; i < SPOKES / 2; i++) {
            // Even spokes 0, 2 .. 10 are the same ones that carry moorings in renderDark.
            Vec3 rim = webPoint(webR, spokeAngle(i * 2));
            mote(new Vec3(rim.x, groundY + 0.06, rim.z),
                    new Vec3(0.0, 0.03, 0.0).add(jitter(0.015)),
                    16 + rnd.nextInt(8), 0.04F, SILK, STICKY, 0.004F, 0.95F);
        }
    }

    /** Held — the web hangs still; only the odd dewdrop gathers and falls. */
    private void hang() {
        if (age % 5 == 0) {
            double r = webR * (0.2 + 0.75 * rnd.nextDouble());
            Vec3 at = webPoint(r, rnd.nextDouble() * Math.PI * 2.0);
            mote(at, new Vec3(0.0, -0.006, 0.0), 20 + rnd.nextInt(10), 0.035F,
                    STICKY, SILK_DIM, 0.001F, 0.97F);
        }
        if (age % 9 == 0) {
            Vec3 at = webPoint(webR * rnd.nextDouble(), rnd.nextDouble() * Math.PI * 2.0);
            sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18F, 1.25F + rnd.nextFloat() * 0.4F);
        }
    }

    // ── Rendering ──────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float age) {
        tether(vc, cam, age);
        if (!fastened) return;
        spokes(vc, cam, age);
        spiral(vc, cam, age);
        hubKnot(vc, cam, left, up, age);
    }

    /** The thrown line: sags while crossing, then runs to the near anchor and fades once the spiral starts. */
    private void tether(VertexConsumer vc, Vec3 cam, float age) {
        // Before fastening the line is fully shown. After fastening it fades linearly over 6 ticks
        // from spiralStart. Before spiralStart, out clamps to 1.
        float out = fastened ? Math.min(1.0F, 1.0F - (age - spiralStart) / TETHER_FADE) : 1.0F;
        if (out <= 0.02F) return;
        float k = throwK(age);
        Vec3 from = spinneret();
        Vec3 to = fastened ? nearAnchor : from.lerp(farAnchor, k);
        // The slack shrinks as the throw completes, to 40% at k = 1. It is 10% of the span.
        double slack = from.distanceTo(to) * 0.1 * (1.0F - k * 0.6F);
        Vec3 prev = from;
        for (int i = 1; i <= TETHER_POINTS; i++) {
            double f = i / (double) TETHER_POINTS;
            Vec3 m = from.lerp(to, f).subtract(0.0, Math.sin(Math.PI * f) * slack, 0.0);
            // Mid-points are kept 0.05 above the ground so the sagging line never sinks into it.
            if (m.y < groundY + 0.05) m = new Vec3(m.x, groundY + 0.05, m.z);
            FxGeometry.cylinder(vc, cam, prev, m, SPOKE_TUBE, SPOKE_TUBE, TUBE_SIDES,
                    SILK_DIM, SILK, 0.55F * out * fade, 0.75F * out * fade);
            prev = m;
        }
        // The fresh-drawn line's riding dewdrop.
        if (!fastened) {
            // After the loop, prev is the line's end, which is the bead position.
            FxGeometry.sphereBand(vc, cam, prev, new Vec3(0.0, 1.0, 0.0), (float) (bodySpan * 0.09),
                    -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0),
                    2, 7, SILK, DEW, 0.75F * fade, 0.95F * fade);
        }
    }

    /** The radial spoke frame — each spoke grows from hub to rim. */
    private void spokes(VertexConsumer vc, Vec3 cam, float age) {
        for (int i = 0; i < SPOKES; i++) {
            float reach = spokeReach(i, age);
            // Spokes under 2% grown are skipped, which avoids degenerate zero-length tubes.
            if (reach <= 0.02F) continue;
            double ang = spokeAngle(i);
            float tube = isBridge(i) ? BRIDGE_TUBE : SPOKE_TUBE;
            Vec3 prev = webPoint(0.0, ang);
            for (int s = 1; s <= SPOKE_SEGS; s++) {
                double ra = webR * reach * (s - 1) / (double) SPOKE_SEGS;
                double rb = webR * reach * s / (double) SPOKE_SEGS;
                Vec3 mp = webPoint(rb, ang);
                int ca = threadColor(ra, age);
                int cb = threadColor(rb, age);
                float aa = threadAlpha(ra, age);
                float ab = threadAlpha(rb, age);
                FxGeometry.cylinder(vc, cam, prev, mp, tube, tube, TUBE_SIDES, ca, cb, aa, ab);
                prev = mp;
            }
        }
    }

    /** The capture spiral wound out from the hub, the sheen sweeping outward. */
    private void spiral(VertexConsumer vc, Vec3 cam, float age) {
        float k = spiralK(age);
        if (k <= 0.01F) return;
        // At least one segment is drawn once k passes 0.01.
        int shown = Math.max(1, (int) (SPIRAL_STEPS * k));
        Vec3 prev = spiralPoint(0);
        for (int i = 1; i <= shown; i++) {
            Vec3 mp = spiralPoint(i);
            double ra = spiralRadius(i - 1);
            double rb = spiralRadius(i);
            FxGeometry.cylinder(vc, cam, prev, mp, SPIRAL_TUBE, SPIRAL_TUBE, TUBE_SIDES,
                    threadColor(ra, age), threadColor(rb, age),
                    threadAlpha(ra, age), threadAlpha(rb, age));
            prev = mp;
        }
    }

    private int threadColor(double r, float age) {
        return FxGeometry.lerpColor(SILK, STICKY, sheenAt(r, age));
    }

    private float threadAlpha(double r, float age) {
        return (0.6F + 0.4F * sheenAt(r, age)) * fade;
    }

    /** The web's hub — a small knot with a pulsing glow. */
    private void hubKnot(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float age) {
        Vec3 at = webPoint(0.0, 0.0);
        float r = (float) (webR * 0.06);
        FxGeometry.sphereBand(vc, cam, at, new Vec3(0.0, 1.0, 0.0), r,
                -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0),
                2, 7, SILK_DIM, SILK, 0.6F * fade, 0.8F * fade);
        // The glow oscillates between 0.10 and 0.60.
        float glow = 0.35F + 0.25F * (float) Math.sin(age * 0.11);
        FxGeometry.puff(vc, cam, left, up, at.x, at.y, at.z, r * 2.2F, STICKY, SILK, 0.18F * glow * fade, 10);
    }

    // ── Dark geometry ──────────────────────────────────────────────────────────

    @Override
    protected void renderDark(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (!fastened) return; // nothing is anchored before fastening
        peg(vc, cam, farAnchor);
        peg(vc, cam, nearAnchor);
        float k = spiralK(age);
        // Mooring lines from every second spoke's rim down to the ground, each ending in a barb.
        for (int i = 0; i < MOORINGS; i++) {
            double ang = spokeAngle(i * 2);
            // A mooring appears only once its spoke is more than half grown. spokeReach takes the
            // spoke index i * 2, not i.
            if (spokeReach(i * 2, age) <= 0.5F) continue;
            Vec3 rim = webPoint(webR, ang);
            Vec3 tip = new Vec3(rim.x, groundY + 0.02, rim.z);
            // The moorings firm up from 55% to full opacity as the spiral winds.
            float set = 0.55F + 0.45F * k;
            FxGeometry.cylinder(vc, cam, rim, tip, MOORING_TUBE, MOORING_TUBE * 0.7F, TUBE_SIDES,
                    ANCHOR, ANCHOR_DARK, 0.8F * set * fade, 0.9F * set * fade);
            FxGeometry.shard(vc, cam, tip.add(0.0, 0.16, 0.0), tip, PEG_WIDTH * 0.7F,
                    ANCHOR, ANCHOR_DARK, 0.85F * set * fade);
        }
    }

    /** An anchor peg — a barb with a little cap. */
    private void peg(VertexConsumer vc, Vec3 cam, Vec3 foot) {
        Vec3 tip = foot.add(0.0, 0.26, 0.0);
        FxGeometry.shard(vc, cam, tip, foot, PEG_WIDTH, ANCHOR, ANCHOR_DARK, 0.92F * fade);
        Vec3 capCenter = tip.add(0.0, 0.07, 0.0);
        FxGeometry.cylinder(vc, cam, tip, capCenter, PEG_WIDTH * 0.8F, PEG_WIDTH * 0.4F,
                6, ANCHOR_DARK, ANCHOR, 0.9F * fade, 0.7F * fade);
    }
}
