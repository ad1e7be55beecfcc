package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Topsy-Turvy" move effect, played in four phases:
 *
 *  - READ: motes drift up from three ring tiers stacked above the victim, and a dark segmented mark is laid on the
 *    ground around them.
 *  - GRIP: two sagging rails are strung from the user's mouth to the rail ends, with sparks running along them; the
 *    user sways.
 *  - TURN: one set of rings falls from above the victim down to the floor while a second set climbs from the floor up
 *    to the high tiers. Halfway through, the target is struck with a spin and every ring flashes pale.
 *  - SETTLE: the rails let go and motes rise from the floor around the victim.
 */
final class TopsyTurvyFx extends AbstractMoveFx {

    private static final int BLACK = 0xFF0B0710;     // ground mark and cap
    private static final int MURK = 0xFF1C1226;      // rising rings, soot, cap
    private static final int VIOLET = 0xFF6E2BD9;    // falling rings, rail sparks, rails
    private static final int MAGENTA = 0xFFB44BFF;   // read motes, second rail
    private static final int PALE = 0xFFE3C8FF;      // mote fade colour, rail cores, the cross-over flash

    // Phase ends in ticks for a nominal 50-tick effect; scaled to the real duration by beat().
    private static final int NOMINAL = 50;
    private static final int READ_N = 12;     // READ ends, GRIP begins
    private static final int GRIP_N = 26;     // GRIP ends, TURN begins
    private static final int TURN_N = 34;     // TURN ends, SETTLE begins
    private static final int TIERS = 3;       // ring tiers
    private static final int HOOP_SIDES = 24; // segments of a raised ring
    private static final int DECAL_SEGS = 18; // segments of a ground-hugging ring (20° steps)
    private static final double BED_LIFT = 0.04; // the floor-level rings sit just over the floor
    private static final double HUG = 0.14;   // below this fraction of the victim's half breadth a ring hugs the floor
    private static final double PASS_BOW = 0.28; // radial bulge of a ring mid-pass, as a fraction of the victim's half breadth

    private static final int RAILS = 2;       // rails strung from the user
    private static final int RAIL_SEGS = 9;
    private static final int SWAY_BEATS = 2;  // number of sways the user makes while gripping

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final int readEnd, gripEnd, turnEnd, crossTick;
    private float memoT = -1.0f;
    // Frame-derived measurements.
    private double victimHalf, victimBase, victimSpan, victimFloor;
    private double userReach;
    private boolean gripped, crossed, settled;

    TopsyTurvyFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Every phase keeps a floor of ticks so a very short duration still plays all four legs in
        // order: READ at least 4, GRIP and TURN at least 6 each. For a 20-tick effect beat gives
        // 5, 10 and 14, which become 5, 11 and 16 (capped at duration - 4).
        readEnd = Math.max(4, beat(READ_N));
        gripEnd = Math.max(readEnd + 6, beat(GRIP_N));
        // The duration - 4 cap keeps at least four SETTLE ticks, but the gripEnd + 6 floor wins
        // when the two disagree, so on very short effects TURN can run to or past the end.
        turnEnd = Math.max(gripEnd + 6, Math.min(duration - 4, beat(TURN_N)));
        // The cross tick always lands at least one tick after GRIP ends. With a turn of 8 ticks it
        // falls 4 ticks in.
        crossTick = gripEnd + Math.max(1, Math.round((turnEnd - gripEnd) * 0.5f)); // halfway through the turn
    }

    private int beat(int nominal) {
        // Nominal ticks are scaled by duration/50 and rounded. At a 100-tick duration, READ_N 12
        // becomes 24. The float cast stops integer division from truncating the result.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float c01(float v) {
        return v < 0.0f ? 0.0f : Math.min(1.0f, v);
    }

    private static float ease(float k) {
        float e = c01(k);
        return e * e * (3.0f - 2.0f * e); // smoothstep
    }

    private static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    private void frameAt(float t) {
        // Ticks and render frames both call this, often with the same t several times per frame.
        // The box and ground lookups run only when t changes.
        if (t == memoT) {
            return;
        }
        memoT = t;
        // Prefer the posed (drawn) box of the victim, falling back to its plain bounding box.
        AABB drawn = posedTargetBox();
        AABB v = drawn != null ? drawn : targetBox;
        // The half breadth is at least 0.25 and the span at least 0.5, so tiny or flat boxes still
        // give visible, non-degenerate rings.
        victimHalf = Math.max(0.25, Math.max(v.getXsize(), v.getZsize()) * 0.5);
        victimFloor = groundAt(targetCenter.x, targetCenter.z).y;
        // The base never sits below the ground under the centre, so a victim sunk into a block
        // still stacks its tiers from the floor up.
        victimBase = Math.max(victimFloor, v.minY);
        victimSpan = Math.max(0.5, v.maxY - victimBase);
        final AABB user = posedUserBox();
        if (user != null) {
            userReach = Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize()));
        } else if (userReach <= 0.0) {
            userReach = victimSpan; // no user box — reach falls back to the victim's own measure
        }
    }

    /** 0→1 across the TURN leg. */
    private float turn(float t) {
        if (t <= gripEnd) {
            return 0.0f;
        }
        // The divisor is at least 1, so a zero-length leg cannot divide by zero. Eased progress is
        // 0 at gripEnd and 1 from turnEnd on.
        return ease((t - gripEnd) / Math.max(1.0f, (turnEnd - gripEnd)));
    }

    /** 0→1 across the GRIP leg. */
    private float grip(float t) {
        if (t <= readEnd) {
            return 0.0f;
        }
        // This is the same guard as turn(), applied to the READ-to-GRIP leg.
        return ease((t - readEnd) / Math.max(1.0f, (gripEnd - readEnd)));
    }

    // Ring tiers: the high positions stack above the victim, narrowing with each tier; the low positions all sit just
    // over the floor, widening with each tier.
    //   Fall:   from the high position down to the low one.
    //   Rise:   from the low position back up to the high one.
    private double highY(int i) {
        // Tier 0 sits at 1.12 spans above the base and each higher tier adds 0.34, so tier 2 is at
        // 1.80 spans.
        return victimBase + victimSpan * (1.12 + 0.34 * i);
    }

    private double highR(int i) {
        // Radius shrinks by 0.26 half breadths per tier: 1.5, 1.24, then 0.98.
        return victimHalf * (1.5 - 0.26 * i);
    }

    private double lowY() {
        return victimFloor + BED_LIFT;
    }

    private double lowR(int i) {
        // Floor rings widen instead: 1.3, 1.8, then 2.3 half breadths, so the tiers don't overlap
        // on the ground.
        return victimHalf * (1.3 + 0.5 * i);
    }

    private double fallY(int i, float k) {
        return lerp(highY(i), lowY(), ease(k));
    }

    private double fallR(int i, float k) {
        // The bulge uses raw k, not the eased value, so it is zero at both ends and peaks at 0.28
        // half breadths mid-pass. The falling ring swells out while the rising one pinches in, so
        // the two pass each other without coinciding.
        return lerp(highR(i), lowR(i), ease(k)) + victimHalf * PASS_BOW * Math.sin(Math.PI * k);
    }

    private double riseY(int i, float k) {
        return lerp(lowY(), highY(i), ease(k));
    }

    private double riseR(int i, float k) {
        return lerp(lowR(i), highR(i), ease(k)) - victimHalf * PASS_BOW * Math.sin(Math.PI * k);
    }

    private boolean hugs(double y) {
        // A ring counts as hugging once it is within 0.14 half breadths of the floor level, for
        // example below 0.07 above lowY for a half breadth of 0.5.
        return y - lowY() < victimHalf * HUG;
    }

    /** The horizontal travel direction — the rail ends sit opposite it. */
    private Vec3 flatDir() {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        // Straight up or down travel has no horizontal part, so +X stands in to keep normalize
        // from working on a near-zero vector.
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    @Override
    protected void onTick() {
        frameAt(age);
        // The opening sound plays on tick 1 only.
        if (age == 1) {
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.3f, 0.8f);
        }
        if (age <= readEnd) {
            readAct();
        } else if (age <= gripEnd) {
            gripAct();
        } else if (age <= turnEnd) {
            turnAct();
        } else {
            settleAct();
        }
    }

    private void readAct() {
        float k = (float) age / readEnd;
        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.16f, 0.62f + k * 0.18f); // pitch climbs through the read
        }
        // Motes drifting up from the high ring tiers, one tier per tick.
        int tier = age % TIERS;
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * highR(tier), highY(tier), targetCenter.z + Math.sin(a) * highR(tier));
        mote(at, new Vec3(0.0, 0.012 + rnd.nextDouble() * 0.01, 0.0).add(jitter(0.006)),
                10 + rnd.nextInt(6), 0.030f * scale, MAGENTA, PALE, 0.0f, 0.97f);
    }

    private void gripAct() {
        if (!gripped) {
            gripped = true;
            sound(mouth(), SoundEvents.ENDERMAN_STARE, 0.24f, 0.75f);
            // The sway period spreads SWAY_BEATS sways over the time left until the turn ends,
            // with a floor of 3 ticks per sway.
            swaySelf(SWAY_BEATS, Math.max(3.0f, (turnEnd - age) / 2.25f));
        }
        float k = grip(age);
        if (age % 3 == 0) {
            sound(mouth(), SoundEvents.VEX_CHARGE, 0.14f, 0.85f + k * 0.30f); // pitch rises as the rails tighten
        }
        // Sparks running along the rails, each rail on alternate ticks.
        Vec3 from = mouth();
        for (int r = 0; r < RAILS; r++) {
            // Rails alternate by parity, so each tick feeds exactly one rail.
            if ((age + r) % 2 != 0) {
                continue;
            }
            Vec3 to = railEnd(r, age);
            double u = rnd.nextDouble();
            mote(from.lerp(to, u).add(jitter(0.05)), to.subtract(from).normalize().scale(0.05),
                    8 + rnd.nextInt(4), 0.026f * scale, VIOLET, PALE, 0.0f, 0.96f);
        }
    }

    private void turnAct() {
        float k = turn(age);
        // The flag keeps the strike to a single hit even if the same tick is processed twice.
        if (age == crossTick && !crossed) {
            crossed = true;
            strikeTarget(0.5f, AbstractMoveFx.React.SPIN); // the hit lands halfway through the turn
            traumaNear(0.1f, 16.0);
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.42f, 0.7f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.46f, 0.6f);
        }
        if (age % 3 == 0) {
            // Pitch falls from 1.1 to 0.6 over the turn and is floored at 0.55.
            sound(targetCenter, SoundEvents.SOUL_SAND_STEP, 0.20f, Math.max(0.55f, 1.1f - k * 0.5f)); // pitch drops as the turn runs
        }
        // Soot puffs shed from the falling rings, each tier on alternate ticks.
        for (int i = 0; i < TIERS; i++) {
            if ((age + i) % 2 != 0) {
                continue;
            }
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = fallR(i, k);
            Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r, fallY(i, k), targetCenter.z + Math.sin(a) * r);
            puff(at, new Vec3(Math.cos(a) * 0.02, -0.02, Math.sin(a) * 0.02),
                    16 + rnd.nextInt(8), 0.20f * scale, 0.012f, MURK, 0.34f, 0.003f, 0.95f);
        }
        // Motes drifting up from the rising rings, one tier per tick.
        int tier = age % TIERS;
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = riseR(tier, k);
        mote(new Vec3(targetCenter.x + Math.cos(a) * r, riseY(tier, k), targetCenter.z + Math.sin(a) * r),
                new Vec3(0.0, 0.02, 0.0).add(jitter(0.008)), 9 + rnd.nextInt(5), 0.028f * scale, VIOLET, PALE, 0.0f, 0.96f);
    }

    private void settleAct() {
        if (!settled) {
            settled = true;
            sound(targetCenter, SoundEvents.SCULK_VEIN_BREAK, 0.26f, 0.7f);
        }
        // This pulse is counted from the end of the turn, so it fires on turnEnd + 6, turnEnd + 12
        // and so on, whatever the absolute tick.
        if ((age - turnEnd) % 6 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.14f, 0.58f);
        }
        if (age % 3 == 0) {
            // Motes rising from the floor on a low ring, placed on the actual surface under each point.
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = lowR(age % TIERS);
            Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r, 0.0, targetCenter.z + Math.sin(a) * r);
            // The 0.0 height is a placeholder that is replaced at once by the sampled surface
            // height under the point.
            at = new Vec3(at.x, surfaceUnder(at.x, at.z, victimFloor) + BED_LIFT, at.z);
            mote(at, new Vec3(0.0, 0.008, 0.0).add(jitter(0.004)),
                    12 + rnd.nextInt(6), 0.024f * scale, VIOLET, MAGENTA, 0.0f, 0.97f);
        }
    }

    // ---------------- Drawing ----------------

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        frameAt(t);
        float k = turn(t);
        // Each tier draws a falling ring and a rising ring, spinning in opposite directions.
        for (int i = 0; i < TIERS; i++) {
            float diceA = 0.22f + 0.12f * k - 0.05f * i;
            drawRing(buf, cam, fallY(i, k), fallR(i, k), i * 0.7 + t * 0.03, VIOLET, diceA * fade);
            // The rising rings fade as they climb, while the falling rings brighten. Higher tiers
            // are dimmer in both. These alphas can go to zero or below, which drawRing skips.
            drawRing(buf, cam, riseY(i, k), riseR(i, k), -i * 0.7 - t * 0.03, MURK, (0.30f - 0.18f * k - 0.06f * i) * fade);
        }
        drawRails(buf, cam, cl, cu, t);
        drawCross(buf, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        frameAt(t);
        float k = turn(t);
        // The divisor is at least 1 in case readEnd is zero.
        float show = ease(c01(t / Math.max(1, readEnd)));
        // Dark ground mark around the victim: fades in over the read and out over the turn.
        float markA = 0.3f * show * (1.0f - k) * fade;
        // Alphas at or below 0.02 are skipped entirely to avoid drawing invisible geometry.
        if (markA > 0.02f) {
            double r = victimHalf * 1.9;
            double step = Math.PI * 2 / DECAL_SEGS;
            for (int s = 0; s < DECAL_SEGS; s++) {
                double a0 = step * s;
                double mid = a0 + step * 0.5;
                double x = targetCenter.x + Math.cos(mid) * r;
                double z = targetCenter.z + Math.sin(mid) * r;
                // Each segment is placed on the surface sampled at its own midpoint, so the mark
                // follows uneven ground. The 0.02 lift keeps it off the floor face.
                double y = surfaceUnder(x, z, victimFloor) + 0.02;
                FxGeometry.ringArc(fog, cam, targetCenter.x, y, targetCenter.z, (float) r, (float) (r * 0.75),
                        a0, a0 + step, BLACK, markA, 2);
            }
        }
        // Dark cap just under the top tier, growing with the turn.
        float capA = 0.3f * k * fade;
        if (capA > 0.02f) {
            Vec3 at = new Vec3(targetCenter.x, highY(0) - victimSpan * 0.06, targetCenter.z);
            FxGeometry.disc(fog, cam, at, UP, (float) (victimHalf * 1.7), 16, BLACK, MURK, capA, 0.0f);
            FxGeometry.sphereBand(fog, cam, at, UP, (float) (victimHalf * 1.2), 0.0f, 1.5707964f, 2, 12,
                    MURK, BLACK, capA * 0.7f, capA * 0.25f);
        }
    }

    /**
     * Draw one ring. Below HUG of the victim's half breadth above the floor it hugs the ground — arc segments laid on
     * the surface under each segment; above that it is drawn as a flat ring with a faint filled disc at height y.
     */
    private void drawRing(VertexConsumer buf, Vec3 cam, double y, double r, double spin, int col, float a) {
        // Near-invisible or degenerate rings are skipped. This also catches negative alphas and
        // radii from the fade formulas.
        if (a <= 0.02f || r <= 0.02) {
            return;
        }
        if (hugs(y)) {
            double step = Math.PI * 2 / DECAL_SEGS;
            for (int s = 0; s < DECAL_SEGS; s++) {
                double a0 = spin + step * s;
                double mid = a0 + step * 0.5;
                double x = targetCenter.x + Math.cos(mid) * r;
                double z = targetCenter.z + Math.sin(mid) * r;
                double gy = surfaceUnder(x, z, victimFloor) + BED_LIFT;
                FxGeometry.ringArc(buf, cam, targetCenter.x, gy, targetCenter.z, (float) r, (float) (r * 0.16),
                        a0, a0 + step * 0.72, col, a, 2);
            }
        } else {
            FxGeometry.ringDir(buf, cam, targetCenter.x, y, targetCenter.z, UP, (float) r, (float) (r * 0.13),
                    col, a, HOOP_SIDES);
            FxGeometry.disc(buf, cam, new Vec3(targetCenter.x, y, targetCenter.z), UP, (float) (r * 0.9),
                    HOOP_SIDES, col, col, 0.0f, a * 0.22f);
        }
    }

    /** Where a rail ends right now: rail 0 on the falling ring, rail 1 on the rising one, both on the last tier. */
    private Vec3 railEnd(int r, float t) {
        float k = turn(t);
        if (r == 0) {
            double rr = fallR(2, k);
            // Both rails end on the far side of the victim from the travel direction, on tier 2.
            return new Vec3(targetCenter.x - flatDir().x * rr, fallY(2, k), targetCenter.z - flatDir().z * rr);
        }
        double rr = riseR(2, k);
        return new Vec3(targetCenter.x - flatDir().x * rr, riseY(2, k), targetCenter.z - flatDir().z * rr);
    }

    private void drawRails(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float g = grip(t);
        if (g <= 0.02f) {
            return;
        }
        float k = turn(t);
        // After the turn the rails fade linearly to nothing over 8 ticks.
        float out = t <= turnEnd ? 1.0f : Math.max(0.0f, 1.0f - (t - turnEnd) / 8.0f); // fade out after the turn
        float alpha = 0.40f * g * out * fade;
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 from = mouth();
        for (int r = 0; r < RAILS; r++) {
            Vec3 to = railEnd(r, t);
            // Sag starts at 22% of the reach, drops to zero as the grip completes, then adds a 6%
            // bow that peaks mid-turn.
            double sag = userReach * 0.22 * (1.0 - g) + userReach * 0.06 * Math.sin(Math.PI * k); // slack at first, then tightens
            Vec3 prev = from;
            for (int s = 1; s <= RAIL_SEGS; s++) {
                double u = s / (double) RAIL_SEGS;
                // Sag is zero at both ends, so each rail stays pinned to the mouth and the ring.
                Vec3 p = from.lerp(to, u).subtract(0.0, Math.sin(Math.PI * u) * sag, 0.0);
                float w = (float) (userReach * 0.035 * (1.0 - u * 0.45));
                FxGeometry.segment(buf, cam, cl, cu, prev, p, w, r == 0 ? VIOLET : MAGENTA, alpha * (1.0f - (float) u * 0.3f));
                FxGeometry.segment(buf, cam, cl, cu, prev, p, w * 0.35f, PALE, alpha * 0.7f * (1.0f - (float) u * 0.3f));
                prev = p;
            }
        }
    }

    private void drawCross(VertexConsumer buf, Vec3 cam, float t) {
        float d = Math.abs(t - crossTick);
        // The flash spans 4 ticks on each side of the cross tick and is linear in distance from
        // it.
        if (d > 4.0f) {
            return;
        }
        // Cross-over flash: a thin pale ring over every falling and rising ring, peaking at the cross tick.
        float a = (1.0f - d / 4.0f) * 0.55f * fade;
        float k = turn(t);
        for (int i = 0; i < TIERS; i++) {
            FxGeometry.ringDir(buf, cam, targetCenter.x, fallY(i, k), targetCenter.z, UP, (float) fallR(i, k), (float) (victimHalf * 0.10), PALE, a, HOOP_SIDES);
            FxGeometry.ringDir(buf, cam, targetCenter.x, riseY(i, k), targetCenter.z, UP, (float) riseR(i, k), (float) (victimHalf * 0.10), PALE, a, HOOP_SIDES);
        }
    }
}
