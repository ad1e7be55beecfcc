package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Power Trick: "precise on the way OUT, overloaded on the way IN".
 *
 * <p>The OUT half: a WHITE Sigma lattice — a woven cage netted around the opponent — tears
 * loose and TIGHTENS into their hitbox. The IN half: a MAGENTA power construct swells out
 * from inside the body; at the inversion the two lattices swap places — magenta becomes
 * the net, the white lattice sinks inside — with a rim flash and a burst of sparks around
 * the load. A ground seal anchors the trick to the floor for its whole life.
 */
final class PowerTrickFx extends AbstractSelfFx {

    private static final int MAGENTA = 0xFFE23BC8;
    private static final int VIOLET = 0xFF8A5CFF;
    private static final int PALE = 0xFFFFC2F0;
    private static final int WHITE = 0xFFFFF0FF;

    /** The choreography is authored against a 48-tick ({@code ~2.4s}) trick. */
    private static final int NOMINAL = 48;

    /** Scaled beats: the lattice strikes, then the pull carries the power out to the hide. */
    private static final int STOCK_END_N = 10;
    private static final int INVERT_N = 24;
    private static final int SETTLE_END_N = 36;
    private static final int END_N = 46;

    private static final int TIERS = 5;
    private static final int SPOKES = 14;
    private static final int STITCHES = 3;

    /** The lattice dresses the opponent PROUD of the hull, and sinks in to SUNK. */
    private static final double PROUD = 1.10;
    private static final double SUNK = 0.30;
    private static final double TAPER = 0.45;
    /** The ground seal sits this far (blocks) above the floor. */
    private static final double GROUND_LIFT = 0.04;

    /** Ground seal polygon resolution. */
    private static final int RING_SEGS = 24;

    private final int stockEnd;
    private final int invertTick;
    private final int settleEnd;
    private final int endTick;

    // Measured body shell + per-tier lattice radius (smoothed from the fitted silhouette).
    private AABB shell;
    private double reach;
    private final double[][] hide = new double[TIERS][SPOKES];
    private boolean measured;

    // Twist: a wind-up one way through the pull, a reversed spin after the inversion.
    private float spin;
    private float spinRate;

    private float rimFlash;
    private boolean inverted;
    private Vec3[] markPts;

    PowerTrickFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.stockEnd = Math.max(3, beat(STOCK_END_N));
        this.invertTick = Math.max(stockEnd + 5, beat(INVERT_N));
        this.settleEnd = Math.max(invertTick + 5, beat(SETTLE_END_N));
        // This keeps the beats in strict order for any duration: inversion at least 5 ticks after
        // the stock, settle at least 5 after that, and the end at least 2 after settle. The floors
        // win over the duration-1 cap.
        this.endTick = Math.max(settleEnd + 2, Math.min(duration - 1, beat(END_N)));
    }

    private int beat(int nominal) {
        // nominal * duration is integer math before the float divide, so a 24-tick trick gives
        // round(10 * 24 / 48f) = 5. The floor of 1 keeps a beat off tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // This is smoothstep: zero slope at both ends, so phases start and stop without a kink.
        return e * e * (3f - 2f * e);
    }

    /** Column u at normalized height: hips 0.14 .. crown 0.86. */
    private static double tierU(int i) {
        // For tiers 0..4 this gives u = 0.14, 0.32, 0.50, 0.68, 0.86.
        return 0.14 + 0.72 * i / (TIERS - 1.0);
    }

    /** Measure the body's horizontal hide at each tier — the LIVE posed pose box when the
     *  engine has one this frame, the authored box otherwise; eased so it never pops. */
    private void measure() {
        Entity u = targetEntity();
        AABB posed = posedTargetBox();
        AABB b = posed != null ? posed : body();
        if (u != null) {
            double top = BodyVolume.top(u.getId());
            // The measured top from BodyVolume can raise the box's ceiling but never lower it.
            if (top > b.maxY) {
                b = new AABB(b.minX, b.minY, b.minZ, b.maxX, top, b.maxZ);
            }
        }
        shell = b;
        // This is the largest box dimension. Line widths and spark sizes scale from it.
        reach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));

        BodyVolume.Shape shape = bodyShape();
        Vec3 c = shell.getCenter();
        for (int i = 0; i < TIERS; i++) {
            double y = tierY(i);
            double guess = half(tierU(i));
            for (int k = 0; k < SPOKES; k++) {
                double a = k * (Math.PI * 2 / SPOKES);
                double r = guess;
                if (shape != null) {
                    double e = shape.extent(c.x, y, c.z, Math.cos(a), 0.0, Math.sin(a), null);
                    if (e > 0.0) {
                        // A probed extent is held to 0.4–1.9 times the authored guess, so one
                        // stray probe can't collapse or balloon a spoke. A non-positive extent
                        // keeps the guess.
                        r = Math.min(guess * 1.9, Math.max(guess * 0.4, e));
                    }
                }
                // Each tick blends half the old hide with half the new one so a changing pose
                // eases in. The first measurement is taken as-is, because there is no earlier
                // value to blend with.
                hide[i][k] = measured ? hide[i][k] * 0.5 + r * 0.5 : r;
            }
        }
        measured = true;
    }

    /** Authored hide for column u: the torso envelope, widest at mid-height. */
    private double half(double u) {
        double wide = Math.max(shell.getXsize(), shell.getZsize()) * 0.5;
        // This is a sine bulge. At u = 0.5 the hide is the full half-width. At u = 0.14 it is
        // about 0.74 of it.
        return wide * (0.55 + 0.45 * Math.sin(Math.PI * clamp01((float) u)));
    }

    private double tierY(int i) {
        return shell.minY + shell.getYsize() * tierU(i);
    }

    /** The lattice node for one tier and spoke. */
    private Vec3 spoke(int i, int k, double radial) {
        Vec3 c = shell.getCenter();
        double a = k * (Math.PI * 2 / SPOKES);
        double r = hide[i][k] * radial;
        return new Vec3(c.x + Math.cos(a) * r, tierY(i), c.z + Math.sin(a) * r);
    }

    /** A point on a tier's lattice outline at a free angle (lets strands drift with twist). */
    private Vec3 contourAt(int i, double angle, double radial) {
        double step = Math.PI * 2 / SPOKES;
        // Java's % keeps the sign of a negative angle, so negative results are wrapped into 0..2π.
        double a = angle % (Math.PI * 2);
        if (a < 0) {
            a += Math.PI * 2;
        }
        // The min guards against a/step rounding up to SPOKES at an angle near 2π.
        int k = Math.min(SPOKES - 1, (int) (a / step));
        double f = a / step - k;
        // This interpolates linearly between adjacent spokes, and the last spoke wraps to spoke 0.
        double r = (hide[i][k] + (hide[i][(k + 1) % SPOKES] - hide[i][k]) * f) * radial;
        Vec3 c = shell.getCenter();
        return new Vec3(c.x + Math.cos(a) * r, tierY(i), c.z + Math.sin(a) * r);
    }

    private Vec3 out(Vec3 at) {
        Vec3 c = shell.getCenter();
        Vec3 o = new Vec3(at.x - c.x, 0.0, at.z - c.z);
        // A point on the centre axis has no outward direction, so it falls back to +X.
        return o.lengthSqr() > 1.0e-6 ? o.normalize() : new Vec3(1, 0, 0);
    }

    // ==================================================================================
    //  0..1 phase ramps: every visible quantity below is a function of these.
    // ==================================================================================

    private float going(float t) { // 0 before the pull .. 1 at the inversion
        if (t <= stockEnd) {
            return 0f;
        }
        // The divisor is floored at 1 so close beats never divide by zero.
        return ease((t - stockEnd) / Math.max(1, invertTick - stockEnd));
    }

    private float gone(float t) { // 0 at the inversion .. 1 settled
        if (t <= invertTick) {
            return 0f;
        }
        return ease((t - invertTick) / Math.max(1, settleEnd - invertTick));
    }

    private float close(float t) { // 1 open .. 0 closed away
        if (t <= endTick) {
            return 1f;
        }
        // The close fades over the ticks between endTick and duration, with a divisor of at least
        // 1.
        return 1f - ease((t - endTick) / Math.max(1, duration - endTick));
    }

    /** The WHITE net's radial: proud, then cinched onto the hide, then sunk inside. */
    private double guardRadial(float t) {
        // Starts at 1.10, reaches 1.0 at the inversion (going is 1 and gone is 0 there, so the two
        // branches meet), then sinks to 0.30.
        return t <= invertTick ? PROUD + (1.0 - PROUD) * going(t)
                : 1.0 + (SUNK - 1.0) * gone(t);
    }

    private float guardAlpha(float t) {
        // The white net stays fully opaque until the inversion and fades out over the settle.
        return (t <= invertTick ? 1f : 1f - gone(t)) * close(t) * fade;
    }

    /** The MAGENTA construct's radial: from sunk inside out to the hide, then proud of it. */
    private double powerRadial(float t) {
        // This mirrors the guard: it grows from 0.30 to 1.0 at the inversion and then to 1.10.
        return t <= invertTick ? SUNK + (1.0 - SUNK) * going(t) : 1.0 + (PROUD - 1.0) * gone(t);
    }

    private float powerAlpha(float t) {
        // The magenta construct fades in with the pull and stays fully opaque afterwards.
        return (t <= invertTick ? going(t) : 1f) * close(t) * fade;
    }

    /** Phase-continuous spin angle — the spin RATE changes without the lattices jumping. */
    private float turn(float t) {
        // This extrapolates from the spin stored at the current age by the fraction (t - age), so
        // partial-tick frames rotate smoothly.
        return spin + (t - age) * spinRate;
    }

    @Override
    protected void onTick() {
        // measure() must run before layMark(), because the seal radius reads the shell that
        // measure() sets.
        measure();
        layMark();

        if (age == 1) {
            channelSelf(settleEnd);
        }

        // The twist: a wind-up through the pull, a reversed, slowing spin after.
        if (age <= invertTick) {
            // Winds up from 0.035 to 0.11 per tick, reaching full speed at the inversion.
            spinRate = 0.035f + 0.075f * ease(age / (float) invertTick);
        } else {
            // Reverses at -0.11 and slows to -0.05 as gone reaches 1.
            spinRate = -(0.11f - 0.06f * gone(age));
        }
        // The rate is accumulated into the angle, so a change of rate never makes the lattice
        // jump.
        spin += spinRate;

        if (age <= stockEnd) {
            stockAct();
        } else if (age < invertTick) {
            pullAct();
        } else if (age <= settleEnd) {
            settleAct();
        } else {
            closeAct();
        }

        // The flash decays by 0.8 per tick. Starting from 1 it drops below drawRim's 0.03 cutoff
        // after about 16 ticks.
        rimFlash *= 0.8f;
    }

    /** Stock: the net knits itself around the body. */
    private void stockAct() {
        if (age == 1) {
            sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.32f, 1.3f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.6f);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 at = onBody();
            mote(at, out(at).scale(0.01).add(0, 0.008, 0), 10 + rnd.nextInt(6), 0.038f * scale,
                    MAGENTA, PALE, -0.0004f, 0.95f);
        }
        if (age % 2 == 0) { // knots on the proud lattice
            Vec3 at = contourAt(rnd.nextInt(TIERS), rnd.nextDouble() * Math.PI * 2, 1.10);
            mote(at, jitter(0.006), 8, 0.034f * scale, VIOLET, WHITE, 0f, 0.95f);
        }
        if (age % 4 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.10f, 1.2f + age * 0.03f);
        }
    }

    /** Pull: white in, magenta out. */
    private void pullAct() {
        float k = going(age);
        if (age == stockEnd + 1) {
            sound(center(), SoundEvents.PISTON_CONTRACT, 0.40f, 0.7f);
            sound(center(), SoundEvents.BREEZE_INHALE, 0.35f, 0.8f);
        }
        double gr = guardRadial(age);
        double pr = powerRadial(age);
        for (int i = 0; i < 2; i++) {
            // White sparks TIGHTENING onto the hide...
            int tier = rnd.nextInt(TIERS);
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 g = contourAt(tier, a, gr);
            mote(g, out(g).scale(-0.03 - k * 0.03), 8 + rnd.nextInt(4), 0.034f * scale,
                    VIOLET, WHITE, 0f, 0.96f);
            // ...and magenta beads on the opposite side, pushing outward.
            Vec3 p = contourAt(tier, a + Math.PI, pr);
            mote(p, out(p).scale(0.02 + k * 0.03).add(0, 0.004, 0), 8 + rnd.nextInt(4),
                    0.036f * scale, MAGENTA, PALE, 0f, 0.96f);
        }
        if (age % 3 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.12f, 1.0f + k * 0.8f);
        }
    }

    /** Settle + invert: the magenta becomes the net, the white sinks inside. */
    private void settleAct() {
        // The flag makes the burst, sounds and trauma fire once, on the first settle tick.
        if (!inverted) {
            inverted = true;
            rimFlash = 1f;
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.05f);
            sound(center(), SoundEvents.ENDER_EYE_DEATH, 0.45f, 1.25f);
            sound(center(), SoundEvents.SHIELD_BLOCK, 0.35f, 0.75f);
            traumaNear(0.08f, 18);
            // The flash burst at the hide: alternating white and pale sparks thrown outward.
            for (int n = 0; n < 18; n++) {
                Vec3 at = contourAt(rnd.nextInt(TIERS), rnd.nextDouble() * Math.PI * 2, 1.0);
                Vec3 mv = out(at).scale(0.06 + rnd.nextDouble() * 0.06)
                        .add(0, 0.03 + rnd.nextDouble() * 0.03, 0);
                int col = n % 2 == 0 ? WHITE : PALE;
                int warm = n % 2 == 0 ? VIOLET : MAGENTA;
                mote(at, mv, 12 + rnd.nextInt(8), 0.042f * scale, col, warm, 0.0025f, 0.93f);
            }
        }

        // White sparks drawn inward; magenta riding the new net.
        if (age % 2 == 0) {
            Vec3 g = contourAt(rnd.nextInt(TIERS), rnd.nextDouble() * Math.PI * 2, 1.15);
            mote(g, out(g).scale(-0.025), 7, 0.032f * scale, VIOLET, WHITE, 0f, 0.96f);
        }
        Vec3 at = contourAt(rnd.nextInt(TIERS), rnd.nextDouble() * Math.PI * 2, powerRadial(age));
        mote(at, jitter(0.006).add(0, 0.004, 0), 8 + rnd.nextInt(4), 0.036f * scale,
                MAGENTA, PALE, -0.0003f, 0.95f);

        // This cue lands roughly midway through the settle and never sooner than 2 ticks after the
        // inversion.
        if (age == invertTick + Math.max(2, (settleEnd - invertTick) / 2)) {
            sound(center(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.45f, 0.9f);
        }
        if (age == settleEnd) {
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.55f);
            sound(center(), SoundEvents.CONDUIT_ACTIVATE, 0.30f, 1.4f);
        }
    }

    /** Close: the net fades away and the seal gutters. */
    private void closeAct() {
        if (age == endTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.20f, 1.6f);
        }
        // closeAct only runs after settleEnd, so these motes appear only between settle and
        // endTick.
        if (age < endTick) { // the power ebbing along the strands
            Vec3 at = contourAt(rnd.nextInt(TIERS), rnd.nextDouble() * Math.PI * 2, 1.10);
            mote(at, jitter(0.006).add(0, 0.004, 0), 8, 0.034f * scale,
                    MAGENTA, PALE, -0.0003f, 0.95f);
        }
    }

    /** The ground seal: a closed ring on the floor around the feet. */
    private void layMark() {
        double r = Math.max(shell.getXsize(), shell.getZsize()) * 0.5 * 1.30;
        Vec3 f = feet();
        // The ring uses RING_SEGS + 1 points. The last sits at angle 2π, on top of the first,
        // which closes the ribbon.
        Vec3[] pts = new Vec3[RING_SEGS + 1];
        for (int i = 0; i <= RING_SEGS; i++) {
            double a = i * (Math.PI * 2 / RING_SEGS);
            pts[i] = groundAt(f.x + Math.cos(a) * r, f.z + Math.sin(a) * r)
                    .add(0, GROUND_LIFT, 0);
        }
        markPts = pts;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Nothing is drawn before the first tick has measured the body.
        if (shell == null || !measured) {
            return;
        }
        drawMark(buffer, cam, camLeft, camUp, t);

        // The WHITE lattice: woven Sigma, cinching in and sinking.
        float ga = guardAlpha(t);
        if (ga > 0.02f) {
            drawLattice(buffer, cam, camLeft, camUp, t, guardRadial(t), VIOLET, WHITE, 0.55f * ga);
        }
        // The MAGENTA construct: the power, swelling out to the hide and beyond.
        float pa = powerAlpha(t);
        if (pa > 0.02f) {
            drawLattice(buffer, cam, camLeft, camUp, t, powerRadial(t), MAGENTA, PALE, 0.60f * pa);
        }

        drawRim(buffer, cam, camLeft, camUp, t);
    }

    /**
     * One coil of the hitbox lattice: TIERS horizontal strand rings at the measured hide,
     * STITCHES short strands riding each ring with the spin, and a node flare per tier.
     * {@code core} paints the stitches and flares.
     */
    private void drawLattice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t, double radial, int color, int core, float alpha) {
        float w = (float) (reach * 0.020) * scale;
        float turn = turn(t);

        Vec3[] pts = new Vec3[SPOKES + 1];
        for (int i = 0; i < TIERS; i++) {
            for (int k = 0; k < SPOKES; k++) {
                pts[k] = spoke(i, k, radial);
            }
            // The first node is repeated so each tier ribbon closes into a ring.
            pts[SPOKES] = pts[0];
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, color, color, alpha, alpha);

            // The stitches: short strands on this tier at drifting angles.
            double a0 = turn * (1.0 + 0.12 * i) + i * 0.9;
            for (int s = 0; s < STITCHES; s++) {
                double a = a0 + s * (Math.PI * 2 / STITCHES);
                FxGeometry.segment(buffer, cam, camLeft, camUp, contourAt(i, a, radial * 1.02),
                        contourAt(i, a + 0.32, radial * 1.02), w * 2.2f, core, alpha * 0.9f);
            }
            // A node bead at the end of the first stitch.
            Vec3 b = contourAt(i, a0 + 0.32, radial * 1.04);
            FxGeometry.spark(buffer, cam, camLeft, camUp, b.x, b.y, b.z,
                    (float) (reach * 0.045) * scale, core, color, alpha);
        }
    }

    /** The rim PULSE at the inversion — every strand of the new net flicks, then stills. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rimFlash <= 0.03f) {
            return;
        }
        float w = (float) (reach * 0.045) * scale * rimFlash;
        float a = 0.85f * rimFlash * fade;
        Vec3[] pts = new Vec3[SPOKES + 1];
        for (int i = 0; i < TIERS; i++) {
            for (int k = 0; k < SPOKES; k++) {
                // The flash ring grows from the hide out to 1.12 of it as rimFlash decays.
                pts[k] = spoke(i, k, 1.0 + 0.12 * (1.0f - rimFlash));
            }
            pts[SPOKES] = pts[0];
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, WHITE, PALE, a, a);
        }
    }

    /** The ground seal — violet shifting to magenta as the trick settles. */
    private void drawMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (markPts == null) {
            return;
        }
        // The seal fades in over the stock beat and out with close().
        float a = 0.35f * ease(t / Math.max(1, stockEnd)) * close(t) * fade;
        if (a <= 0.02f) {
            return;
        }
        // The seal's colour tracks gone(), so it is violet until the inversion and magenta once
        // settled.
        int col = FxGeometry.lerpColor(VIOLET, MAGENTA, gone(t));
        float w = (float) (reach * 0.050) * scale;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, markPts, w, w, col, col, a, a);
    }
}
