package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Tail-whip move effect in four beats: a wagging tail, the target's panels
// watching it, one panel's strap parting so the panel drops, and a closing
// glance from the user.
final class TailWhipFx extends AbstractMoveFx {

    private static final int HIDE = -2576778;
    private static final int HIDE_DEEP = -7707592;
    private static final int WAG_WHITE = -1;
    private static final int WAG_SOFT = -1641985;
    private static final int PLATE = -10720390;
    private static final int PLATE_WORN = -5653816;
    private static final int PLATE_DARK = -13945022;
    private static final int STRAP = -12897238;
    private static final int STRAP_WORN = -9806776;
    private static final int BUCKLE = -5730212;
    private static final int GAZE = -3482388;

    // Beat boundaries are authored against NOMINAL_TICKS and rescaled to
    // the actual duration by beat(n).
    private static final int NOMINAL_TICKS = 40;
    // Beat 1: the wag.
    private static final int WAG_END_N = 14;
    // Beat 2: the target's panels watch the tail.
    private static final int WATCH_END_N = 24;
    // Beat 3: one panel's strap parts and the panel drops.
    private static final int SLIP_END_N = 32;
    private static final int TAIL_JOINTS = 12;
    private static final int TAIL_SIDES = 5;
    private static final float TAIL_ROOT_R = 0.16F;
    private static final float TAIL_TIP_R = 0.03F;
    private static final double TAIL_LEN_SHARE = 1.25;
    private static final double TAIL_ARCH = 0.22;
    private static final double WAG_SWEEP = 1.05;
    private static final double TAIL_LAG = 1.35;
    // Three full wag cycles inside the wag beat.
    private static final int WAGS = 3;
    private static final int ARC_POINTS = 10;
    private static final float ARC_STEP = 0.55F;
    // The gaze trails the tail tip by this many ticks.
    private static final float GAZE_LAG = 3.4F;
    private static final int GAZE_SEGS = 7;
    private static final float GAZE_TUBE = 0.022F;
    private static final int PANELS = 4;
    // Panel placement around the target, relative to its facing: three
    // upper panels and a low apron.
    private static final double[] PANEL_LON = {
            0.0, 0.82, -0.82, 0.0
    };
    private static final double[] PANEL_HEIGHT = {
            0.62, 0.50, 0.50, 0.18
    };
    // Half-heights, relative to the body span.
    private static final double[] PANEL_HALF_H = {
            0.34, 0.34, 0.34, 0.16
    };
    private static final double PANEL_STANDOFF = 1.30;
    // The slipping panel sits slightly closer to the body.
    private static final double SLIP_STANDOFF = 1.24;
    // Each panel is built from four ribs so it can bend rather than stay
    // flat.
    private static final int FLAP_RIBS = 4;
    private static final double FLAP_LON_STEP = 0.22;
    private static final double FLAP_THICK = 0.045;
    // The bottom hem scallops so the flap reads as hide, not a shelf.
    private static final int HEM_SCALLOPS = 3;
    private static final double HEM_DROP = 0.34;
    private static final double HEM_W = 0.10;
    // Each panel leans with the wag, out of step with the panel beside it.
    private static final double PANEL_FOLLOW = 0.30;
    private static final double PANEL_LAG = 0.55;
    // As the panels loosen they hang away from the hide, drop, and swing.
    private static final double SAG_OUT = 0.16;
    private static final double SAG_DROP = 0.13;
    private static final double SAG_SWING = 0.22;
    private static final int BAND_SEGS = 4;
    private static final double BAND_W = 0.14;
    private static final double BAND_TWIST = 1.15;
    // Buckle ring radius, relative to the body span.
    private static final float BUCKLE_R = 0.070F;
    // Strap anchors sit this far either side of each panel's longitude,
    // near the top of the body.
    private static final double STRAP_SPREAD = 0.34;
    private static final double STRAP_ANCHOR_H = 0.92;
    // Resting sag of a strap.
    private static final double STRAP_BELLY = 0.10;
    // Beat 3 geometry: which panel slips, how far it drops, and how its
    // swing settles.
    private static final int SLIP_PANEL = 3;
    private static final double SLIP_DROP = 0.42;
    private static final double SLIP_SWING = 1.15;
    private static final double SLIP_RING = 0.55;
    private static final double SLIP_DECAY = 0.055;
    private static final float SLIP_SETTLE = 7.0F;
    // Beat 4 geometry: the glance runs from the head forward and to the
    // side.
    private static final int GLANCE_POINTS = 9;
    private static final float GLANCE_RUN = 6.0F;
    private static final double GROUND_CLEAR = 0.08;

    private final int wagEnd;
    private final int watchEnd;
    private final int slipEnd;
    private final float wagPeriod;
    private double bodySpan = 1.0;
    private double floorY;
    private boolean turned;
    private boolean guardUp;
    private boolean slipped;
    private int slipTick = -1;

    TailWhipFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.wagEnd = beat(WAG_END_N);
        // The watch beat lasts at least 6 ticks past the wag even when rescaling squeezes it. At
        // 40 ticks: wagEnd 14, watchEnd 24, slipEnd 32, which leaves ticks 33 to 40 for the
        // glance.
        this.watchEnd = Math.max(wagEnd + 6, beat(WATCH_END_N));
        // Slip gets at least 5 ticks of its own and always leaves 3 for
        // the glance.
        this.slipEnd = Math.min(duration - 3,
                Math.max(watchEnd + 5, beat(SLIP_END_N)));
        // Keep the wag period at least 3 ticks.
        this.wagPeriod = Math.max(3.0F, wagEnd / (float) WAGS);
        this.floorY = targetFallback.y;
    }

    private int beat(int nominal) {
        // Rescales a nominal beat tick to the actual duration, never below 1. At 40 ticks the
        // nominal values come back unchanged; at 20 ticks WAG_END_N 14 becomes round(7.0) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // The user's height, estimated from mouth to ground.
    private double userSpan() {
        double lift = mouth().y - ground().y;
        // Height is taken as 0.78 of the mouth-over-ground lift, clamped to 0.8..3.0. A lift of
        // 2.0 gives 1.56.
        return Math.max(0.80, Math.min(3.0, lift * 0.78));
    }

    /**
     * Runs at the start of every tick so the panel sizes and floor follow the target's and user's
     * current positions.
     */
    private void measure() {
        bodySpan = Math.max(0.9, targetBox.getSize());
        // The floor is the lower of the ground and the feet estimated from the mouth, so the
        // ground clearance clamps never raise geometry above the real feet.
        floorY = Math.min(ground().y, mouth().y - userSpan() * 1.15);
    }

    // The horizontal bearing user -> target; +X when there is none.
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // Below about 0.001 of horizontal length (user straight above or below), normalize would
        // be unstable, so +X stands in.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    // The user's right on the horizontal plane.
    private Vec3 flatSide() {
        return flatDir().cross(new Vec3(0.0, 1.0, 0.0)).normalize();
    }

    /**
     * Rotates v about the Y axis by a radians; y is untouched.
     */
    private static Vec3 yaw(Vec3 v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /**
     * Smoothstep on k clamped to [0,1]: 0.5 maps to 0.5 and 0.25 to 0.15625, with zero slope at
     * both ends.
     */
    private static float ease(float k) {
        float c = k < 0.0F ? 0.0F : (k > 1.0F ? 1.0F : k);
        return c * c * (3.0F - 2.0F * c);
    }

    private Vec3 rump() {
        return rump(userSpan(), mouth(), flatDir());
    }

    // The tail root: behind and below the head, kept above ground
    // clearance.
    private Vec3 rump(double span, Vec3 head, Vec3 fwd) {
        Vec3 at = head.subtract(fwd.scale(span * 0.35));
        // The root is the higher of two heights: half the span below the head, or clearance plus
        // 0.3 span above the floor. This keeps the tail off the ground for short users.
        return new Vec3(at.x, Math.max(floorY + GROUND_CLEAR + span * 0.30,
                head.y - span * 0.5), at.z);
    }

    // Wag envelope: full through the wag, reduced through the watching,
    // fading out over the slip.
    private float wagAmp(float t) {
        if (t <= wagEnd) {
            return 1.0F;
        }
        if (t <= watchEnd) {
            return 0.78F;
        }
        if (t <= slipEnd) {
            // The divisor is at least 1, so a zero-length slip beat cannot divide by zero.
            return 0.78F * (1.0F - ease((t - watchEnd) / Math.max(1.0F, slipEnd - watchEnd)));
        }
        return 0.0F;
    }

    private double wagPhase(float t) {
        // One full cycle per wagPeriod ticks. t may be fractional because rendering passes partial
        // ticks.
        return (t * Math.PI * 2.0) / wagPeriod;
    }

    // A point on the tail at parameter u in [0,1] (root -> tip), posed for
    // tick t.
    private Vec3 tail(float t, double u) {
        double span = userSpan();
        Vec3 fwd = flatDir();
        return tail(t, u, span, rump(span, mouth(), fwd), fwd);
    }

    // Hot-loop form: the caller hoists the per-tick frame once.
    private Vec3 tail(float t, double u, double span, Vec3 root, Vec3 fwd) {
        // At rest the tail points a quarter-turn round from forward, swinging ±WAG_SWEEP radians.
        // Subtracting TAIL_LAG·u makes points further out reach each swing later, so the motion
        // travels root to tip.
        double a = Math.PI / 2.0
                + WAG_SWEEP * wagAmp(t) * Math.sin(wagPhase(t) - TAIL_LAG * u)
                + (1.0F - wagAmp(t)) * 0.55 * u; // curls toward the back as the wag dies out
        Vec3 out = yaw(fwd, a);
        // The arch lifts the middle of the tail by up to TAIL_ARCH of the span at u = 0.5, with
        // root and tip at zero lift.
        Vec3 at = root.add(out.scale(span * TAIL_LEN_SHARE * u))
                .add(0.0, span * TAIL_ARCH * Math.sin(Math.PI * u), 0.0);
        // Only the height is clamped to the floor, so a low tail slides along the ground instead
        // of sinking.
        return new Vec3(at.x, Math.max(at.y, floorY + GROUND_CLEAR), at.z);
    }

    private Vec3 tip(float t) {
        return tail(t, 1.0);
    }

    private Vec3 tip(float t, double span, Vec3 root, Vec3 fwd) {
        return tail(t, 1.0, span, root, fwd);
    }

    // Longitude pointing from the target back toward the user.
    private double facingLon() {
        // atan2(-z, -x) gives the angle for which (cos, sin) in hide() points from the target back
        // at the user.
        return Math.atan2(-dir.z, -dir.x);
    }

    // A point around the target's bounding box at the given longitude,
    // height fraction and standoff.
    private Vec3 hide(double lon, double heightF, double standoff) {
        // The ring around the target is an ellipse sized from the box half-widths, each at least
        // 0.3, times the standoff. The height uses a span of at least 0.55, so flat boxes still
        // get room for panels.
        double hx = Math.max(0.3, targetBox.getXsize() * 0.5) * standoff;
        double hz = Math.max(0.3, targetBox.getZsize() * 0.5) * standoff;
        double y = targetBox.minY + Math.max(0.55, targetBox.getYsize()) * heightF;
        return new Vec3(targetCenter.x + Math.cos(lon) * hx, y, targetCenter.z + Math.sin(lon) * hz);
    }

    private double standoff(int i) {
        return i == SLIP_PANEL ? SLIP_STANDOFF : PANEL_STANDOFF;
    }

    // How far the panels have loosened: nothing through the wag, easing
    // to full by the end of the slip.
    private float loosen(float t) {
        if (t <= wagEnd) {
            return 0.0F;
        }
        // Loosening runs from the end of the wag to the end of the slip and covers the watch beat
        // too. It reaches 1 exactly at slipEnd and stays there.
        return ease((t - wagEnd) / Math.max(1.0F, slipEnd - wagEnd));
    }

    // Per-panel lean following the wag, each panel a step behind the
    // previous one. Settles to nothing once the wag is over.
    private double panelLean(int i, float t) {
        // The (i + 1) factor offsets each panel's phase by 0.55 rad from its neighbour. Because
        // wagAmp is 0 after the slip, the lean dies with the wag.
        return PANEL_FOLLOW * wagAmp(t) * Math.sin(wagPhase(t) - PANEL_LAG * (i + 1));
    }

    // The dropped panel's swing: eases out to its resting angle with a
    // decaying knock on top. Zero before the slip.
    private double slipSwing(float t) {
        // slipTick is -1 until the slip beat first runs. Both guards keep earlier partial ticks at
        // rest.
        if (slipTick < 0 || t < slipTick) {
            return 0.0;
        }
        float k = t - slipTick;
        // The drop eases to SLIP_SWING (1.15 rad) over 7 ticks. The knock oscillates at 0.55 rad
        // per tick and decays by exp(-0.165·k), down to about 0.19 of its size by 10 ticks.
        double fall = SLIP_SWING * ease(k / SLIP_SETTLE);
        double knock = SLIP_RING * Math.sin(k * 0.55) * Math.exp(-k * SLIP_DECAY * 3.0);
        // The knock is ramped in over 3 ticks so the swing starts from zero instead of jumping.
        return fall + knock * ease(k / 3.0F);
    }

    @Override
    protected void onTick() {
        measure();
        // Beats are checked in order with inclusive upper bounds, so each tick runs exactly one
        // beat and boundary ticks belong to the earlier beat.
        if (age <= wagEnd) {
            theWag();
            return;
        }
        if (age <= watchEnd) {
            theWatching();
            return;
        }
        if (age <= slipEnd) {
            theSlip();
            return;
        }
        theGlance();
    }

    private void theWag() {
        // One-shot opening, latched by turned, so it fires once however long the wag lasts.
        if (!turned) {
            turned = true;
            swaySelf(3, wagPeriod);
            sound(mouth(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.28F, 1.45F);
            sound(mouth(), SoundEvents.WOOL_PLACE, 0.30F, 1.15F);
            // Dust kicked up around the user's feet.
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 foot = new Vec3(mouth().x, floorY + GROUND_CLEAR, mouth().z);
                puff(foot.add(Math.cos(a) * userSpan() * 0.4, 0.02, Math.sin(a) * userSpan() * 0.4),
                        new Vec3(Math.cos(a) * 0.018, 0.012, Math.sin(a) * 0.018),
                        16 + rnd.nextInt(8), 0.16F, 0.022F, STRAP, 0.18F);
            }
        }
        // Two sound ticks per wag period, at least 2 ticks apart. At 40 ticks, round(2.33) = 2. n
        // % 3 steps the pitch through three values.
        int half = Math.max(2, Math.round(wagPeriod * 0.5F));
        if (age % half == 0) {
            int n = age / half;
            sound(tip(age), SoundEvents.WIND_CHARGE_THROW, 0.34F, 1.35F + (n % 3) * 0.14F);
            sound(tip(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16F, 1.7F + (n % 3) * 0.12F);
        }
        if (age % 2 == 0) {
            Vec3 at = tip(age);
            // Tip trail drifting with the tip's motion.
            mote(at, tip(age).subtract(tip(age - 1)).scale(0.25), 9 + rnd.nextInt(4),
                    0.045F, WAG_SOFT, HIDE, 0.0F, 0.94F);
        }
    }

    private void theWatching() {
        // guardUp latches here. It also gates buckle and panel rendering, so nothing of the panels
        // is drawn until the watch beat has started.
        if (!guardUp) {
            guardUp = true;
            sound(targetCenter, SoundEvents.WOOL_HIT, 0.26F, 0.9F);
            sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.22F, 0.8F);
        }
        // The wag goes on, quieter.
        int half = Math.max(2, Math.round(wagPeriod * 0.5F));
        if (age % half == 0) {
            sound(tip(age), SoundEvents.WIND_CHARGE_THROW, 0.22F, 1.5F);
        }
        // A tap on each panel in turn.
        if (age % 3 == 0) {
            // age / 3 walks through the panels in turn, so each of the four is tapped once every
            // 12 ticks, each at a higher pitch.
            int i = (age / 3) % PANELS;
            sound(hide(facingLon() + PANEL_LON[i], PANEL_HEIGHT[i],
                            standoff(i)), SoundEvents.COPPER_HIT, 0.14F, 0.85F + i * 0.13F);
        }
        if (age % 2 == 0) {
            mote(tip(age), jitter(0.02), 8, 0.04F, WAG_SOFT, HIDE, 0.0F, 0.94F);
        }
    }

    private void theSlip() {
        // slipTick is recorded once, on the first slip tick. Every later swing, drop, flash and
        // thud timing counts from it.
        if (!slipped) {
            slipped = true;
            slipTick = age;
            Vec3 at = hide(facingLon() + PANEL_LON[SLIP_PANEL],
                    PANEL_HEIGHT[SLIP_PANEL], standoff(SLIP_PANEL));
            sound(at, SoundEvents.CHAIN_BREAK, 0.46F, 0.95F);
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.40F, 0.58F);
            sound(at, SoundEvents.WOOL_HIT, 0.32F, 0.72F);
            strikeTarget(0.4F, React.COWER);
            traumaNear(0.10F, 14.0);
            for (int i = 0; i < 9; i++) {
                mote(at.add(jitter(0.12)), new Vec3(0.0, -0.02 - rnd.nextDouble() * 0.02, 0.0)
                                .add(jitter(0.02)),
                        14 + rnd.nextInt(6), 0.030F, BUCKLE, PLATE, 0.003F, 0.95F);
            }
        }
        // Muffled thuds from the fallen panel through the slip.
        if ((age - slipTick) % 6 == 4) {
            sound(hide(facingLon() + PANEL_LON[SLIP_PANEL], PANEL_HEIGHT[SLIP_PANEL], standoff(SLIP_PANEL)),
                    SoundEvents.WOOL_HIT, 0.16F, 0.66F);
        }
    }

    private void theGlance() {
        // Plays only on the first glance tick.
        if (age == slipEnd + 1) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.24F, 1.9F);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.16F, 1.6F);
        }
        if (age % 4 == 0) {
            mote(mouth().add(jitter(0.10)), new Vec3(0.0, 0.012, 0.0),
                    12, 0.030F, 0xFFFFFFFF, WAG_SOFT, 0.0F, 0.95F);
        }
        // The fallen panel keeps thudding, more softly.
        if ((age - slipTick) % 8 == 6) {
            sound(hide(facingLon() + PANEL_LON[SLIP_PANEL], PANEL_HEIGHT[SLIP_PANEL], standoff(SLIP_PANEL)),
                    SoundEvents.WOOL_HIT, 0.12F, 0.60F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double span = userSpan();
        Vec3 head = mouth();
        Vec3 fwd = flatDir();
        Vec3 side = fwd.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 root = rump(span, head, fwd);
        limb(buffer, cam, t, span, root, fwd);
        wagArc(buffer, cam, camLeft, camUp, t, span, root, fwd);
        // The gaze starts with the watching beat and fades itself out after the slip, so it needs
        // no upper bound here.
        if (t > wagEnd) {
            attention(buffer, cam, t, span, root, fwd, side);
        }
        if (guardUp) {
            // Buckles show once the panels are up.
            buckles(buffer, cam, camLeft, camUp, t);
        }
        if (t > slipEnd) {
            glance(buffer, cam, camLeft, camUp, t, span, head, fwd, side);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!guardUp) {
            return;
        }
        // Panels go to the fog consumer, kept apart from the bright core geometry.
        for (int i = 0; i < PANELS; i++) {
            panel(fog, cam, i, t);
        }
    }

    // The tail: a tapering tube with a faint outer shell, capped by a disc
    // at the tip.
    private void limb(VertexConsumer buffer, Vec3 cam, float t, double userSpan, Vec3 root, Vec3 fwd) {
        float alpha = 0.72F * fade;
        float span = (float) userSpan;
        Vec3 prev = tail(t, 0.0, userSpan, root, fwd);
        for (int i = 1; i <= TAIL_JOINTS; i++) {
            float u0 = (i - 1) / (float) TAIL_JOINTS;
            float u1 = i / (float) TAIL_JOINTS;
            Vec3 next = tail(t, u1, userSpan, root, fwd);
            // The radius tapers linearly from root to tip and scales with the user's height. The
            // shell cylinder is 2.2 times wider at 0.22 of the alpha.
            float r0 = (TAIL_ROOT_R + (TAIL_TIP_R - TAIL_ROOT_R) * u0) * span;
            float r1 = (TAIL_ROOT_R + (TAIL_TIP_R - TAIL_ROOT_R) * u1) * span;
            int c0 = FxGeometry.lerpColor(HIDE_DEEP, HIDE, u0);
            int c1 = FxGeometry.lerpColor(HIDE_DEEP, HIDE, u1);
            float a0 = alpha * (0.18F + 0.82F * u0);
            float a1 = alpha * (0.18F + 0.82F * u1);
            FxGeometry.cylinder(buffer, cam, prev, next, r0 * 2.2F, r1 * 2.2F,
                    TAIL_SIDES, c0, c1, a0 * 0.22F, a1 * 0.22F);
            FxGeometry.cylinder(buffer, cam, prev, next, r0, r1, TAIL_SIDES, c0, c1, a0, a1);
            prev = next;
        }
        Vec3 end = tail(t, 1.0, userSpan, root, fwd);
        // The cap disc faces along the last tenth of the tail.
        FxGeometry.disc(buffer, cam, end, end.subtract(tail(t, 0.9, userSpan, root, fwd)),
                (float) (TAIL_TIP_R * userSpan * 2.4), 8, WAG_SOFT, HIDE, 0.55F * fade, 0.0F);
    }

    // The wag trail: a ribbon along the tip's recent path.
    private void wagArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        float t, double userSpan, Vec3 root, Vec3 fwd) {
        float amp = wagAmp(t);
        // Below 0.04 amplitude the ribbon would be near invisible, so it is skipped. This also
        // covers the glance, where amp is 0.
        if (amp <= 0.04F) {
            return;
        }
        Vec3[] pts = new Vec3[ARC_POINTS];
        for (int i = 0; i < ARC_POINTS; i++) {
            // Each point is the tip at an earlier time. Ten points at 0.55 ticks apart trace the
            // last 4.95 ticks of the tip's path.
            pts[i] = tip(t - i * ARC_STEP, userSpan, root, fwd);
        }
        float span = (float) userSpan;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.10F * span, 0.01F * span,
                WAG_WHITE, WAG_SOFT, 0.62F * amp * fade, 0.0F);
    }

    // Two gaze lines from the target's face to where the tip was a moment
    // ago, each with a bead running along it.
    private void attention(VertexConsumer buffer, Vec3 cam, float t, double userSpan,
                           Vec3 root, Vec3 fwd, Vec3 side) {
        float k = ease((t - wagEnd) / Math.max(1.0F, watchEnd - wagEnd));
        // The gaze reaches full strength over the watch beat and, after the slip, fades to nothing
        // over 5 ticks.
        float out = t > slipEnd ? Math.max(0.0F, 1.0F - (t - slipEnd) / 5.0F) : 1.0F;
        float alpha = 0.50F * k * out * fade;
        if (alpha <= 0.02F) {
            return;
        }
        // Aiming at the tip's position GAZE_LAG ticks ago makes the eyes seem to follow behind it.
        Vec3 look = tip(t - GAZE_LAG, userSpan, root, fwd);
        double eyeH = targetBox.minY
                + Math.max(0.55, targetBox.getYsize()) * 0.86;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 eye = hide(facingLon(), 0.86, 1.30).add(side.scale(s * bodySpan * 0.14));
            eye = new Vec3(eye.x, eyeH, eye.z);
            Vec3 prev = eye;
            for (int i = 1; i <= GAZE_SEGS; i++) {
                float u = i / (float) GAZE_SEGS;
                Vec3 straight = eye.lerp(look, u);
                // Each line sags by up to 0.1 of the body span at its midpoint.
                Vec3 next = straight.subtract(0.0, Math.sin(Math.PI * u) * bodySpan * 0.10, 0.0);
                FxGeometry.cylinder(buffer, cam, prev, next,
                        GAZE_TUBE * (1.4F - u * 0.6F), GAZE_TUBE * (1.4F - (u + 0.1F) * 0.6F),
                        3, GAZE, WAG_SOFT, alpha * (1.0F - u * 0.45F), alpha * (1.0F - u * 0.45F));
                prev = next;
            }
            // The bead crosses its line in about 11 ticks (0.09 per tick). The two eyes run half a
            // cycle apart.
            double run = ((t * 0.09) + (s + 1) * 0.25) % 1.0;
            Vec3 bead = eye.lerp(look, run).subtract(0.0, Math.sin(Math.PI * run) * bodySpan * 0.10, 0.0);
            FxGeometry.disc(buffer, cam, bead, look.subtract(eye),
                    0.05F, 7, WAG_WHITE, GAZE, alpha * 1.6F, 0.0F);
        }
    }

    // Buckle rings at each strap end; the slipped panel's ring flashes and
    // a burst marks where its strap parted.
    private void buckles(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = 0.55F * fade;
        for (int i = 0; i < PANELS; i++) {
            // Only the right-hand (s > 0) strap of the slipping panel parts, matching the strap
            // that panel() draws parted.
            boolean hanging = i == SLIP_PANEL && slipTick >= 0 && t >= slipTick;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = bandEnd(i, s, t, hanging && s > 0);
                // The slipped panel's buckles flash for a few ticks after
                // the slip.
                float flash = 1.0F;
                if (i == SLIP_PANEL && slipTick >= 0 && t - slipTick < 4.0F) {
                    // The flash multiplier starts at 5 on the slip tick and drops to 1 at 4 ticks.
                    // Math.min caps the result, so it pushes the ring toward fully opaque rather
                    // than past it.
                    flash = 1.0F + (4.0F - (t - slipTick));
                }
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                        (float) (bodySpan * BUCKLE_R), (float) (bodySpan * 0.02),
                        BUCKLE, Math.min(1.0F, alpha * flash), 9);
            }
        }
        // The strap parting: a burst where the buckle let go.
        if (slipTick >= 0 && t - slipTick < 6.0F) {
            // The burst shrinks linearly to nothing over 6 ticks at the parted strap's anchor.
            float k = 1.0F - (t - slipTick) / 6.0F;
            Vec3 at = strapAnchor(SLIP_PANEL, 1);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (bodySpan * 0.28) * k, (float) (bodySpan * 0.06),
                    5, BUCKLE, WAG_WHITE, 0.6F * k * fade, t * 0.2F);
        }
    }

    // Beat 4: a ribbon sweeping out from the head, growing over a few
    // ticks, with a bright bead at its leading end.
    private void glance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        float t, double span, Vec3 head, Vec3 fwd, Vec3 side) {
        // k grows the ribbon over 6 ticks. out then fades it to nothing over the next 8.
        float k = Math.min(1.0F, (t - slipEnd) / GLANCE_RUN);
        float out = 1.0F - Math.max(0.0F, (t - slipEnd - GLANCE_RUN) / 8.0F);
        if (out <= 0.02F) {
            return;
        }
        Vec3[] pts = new Vec3[GLANCE_POINTS];
        // Keeps at least 2 points so the ribbon and the bead index stay valid. At k = 0.5, (int)
        // 4.5 = 4 points.
        int shown = Math.max(2, (int) (GLANCE_POINTS * k));
        for (int i = 0; i < GLANCE_POINTS; i++) {
            double u = i / (double) (GLANCE_POINTS - 1);
            // The path bows sideways by up to 0.55 span and upward by 0.18 span at its middle,
            // while running 1.4 span forward.
            pts[i] = head.add(side.scale(span * 0.55 * Math.sin(Math.PI * u)))
                    .add(fwd.scale(span * 1.4 * u))
                    .add(0.0, span * 0.18 * Math.sin(Math.PI * u), 0.0);
        }
        Vec3[] cut = new Vec3[shown];
        System.arraycopy(pts, 0, cut, 0, shown);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, cut, (float) (span * 0.07),
                (float) (span * 0.015), 0xFFFFFFFF, WAG_SOFT, 0.55F * out * fade, 0.0F);
        // The leading bead.
        Vec3 bead = pts[shown - 1];
        FxGeometry.sphereBand(buffer, cam, bead, fwd, (float) (span * 0.08),
                -1.5707964F, 1.5707964F, 3, 8, WAG_WHITE, WAG_SOFT, 0.7F * out * fade, 0.5F * out * fade);
    }

    private Vec3 strapAnchor(int i, int s) {
        return hide(facingLon() + PANEL_LON[i] + s * STRAP_SPREAD, STRAP_ANCHOR_H, standoff(i));
    }

    private boolean hanging(int i, float t) {
        return i == SLIP_PANEL && slipTick >= 0 && t >= slipTick;
    }

    private double flapLean(int i, float t) {
        return panelLean(i, t) + loosen(t) * SAG_SWING;
    }

    private double flapSwing(int i, float t) {
        return hanging(i, t) ? slipSwing(t) : loosen(t) * SAG_SWING * 0.5;
    }

    private double flapDrop(int i, float t) {
        double drop = loosen(t) * SAG_DROP * bodySpan;
        // The slipping panel gets an extra drop on top of the shared sag, easing in over 7 ticks
        // to SLIP_DROP of the body span.
        return hanging(i, t) ? drop + SLIP_DROP * bodySpan * ease((t - slipTick) / SLIP_SETTLE) : drop;
    }

    private double flapOut(float t) {
        return loosen(t) * SAG_OUT * bodySpan;
    }

    // Rib k of panel i at tick t: top and bottom points plus the panel's
    // outward normal. Lean tilts the rib toward the normal; swing turns it
    // sideways.
    private Vec3[] flapRib(int i, int k, float t) {
        // Ribs are centred on the panel's longitude. (k - 1.5) · 0.22 spreads four ribs over ±0.33
        // rad.
        double lon = facingLon() + PANEL_LON[i] + (k - (FLAP_RIBS - 1) / 2.0) * FLAP_LON_STEP;
        Vec3 n = new Vec3(Math.cos(lon), 0.0, Math.sin(lon));
        // w is the horizontal tangent to the ring, perpendicular to the outward normal n.
        Vec3 w = new Vec3(-Math.sin(lon), 0.0, Math.cos(lon));
        double hh = PANEL_HALF_H[i] * bodySpan;
        Vec3 center = hide(lon, PANEL_HEIGHT[i], standoff(i))
                .add(n.scale(flapOut(t))).subtract(0.0, flapDrop(i, t), 0.0);
        // Keep the panel's lower part off the ground.
        center = new Vec3(center.x, Math.max(center.y, floorY + GROUND_CLEAR + hh * 0.6), center.z);
        double lean = flapLean(i, t);
        double swing = flapSwing(i, t);
        // Lean tips the rib's up axis toward the outward normal. Swing then turns that axis
        // sideways along -w.
        Vec3 up = new Vec3(0.0, 1.0, 0.0).scale(Math.cos(lean)).add(n.scale(Math.sin(lean)));
        Vec3 v = w.scale(-Math.sin(swing)).add(up.scale(Math.cos(swing)));
        return new Vec3[]{center.add(v.scale(hh)), center.subtract(v.scale(hh)), n};
    }

    // Piecewise-linear walk along the bottom edge of the rib strip, u in
    // [0,1].
    private Vec3 alongHem(Vec3[][] rib, double u) {
        double x = u * (FLAP_RIBS - 1);
        // k is capped at FLAP_RIBS - 2, so u = 1 lands at the end of the last segment instead of
        // indexing past the array.
        int k = Math.min(FLAP_RIBS - 2, (int) x);
        return rib[k][1].lerp(rib[k + 1][1], x - k);
    }

    // One panel: a front face, a darker inner face set back by the panel
    // thickness, scalloped hem tabs, and a strap on each side.
    private void panel(VertexConsumer fog, Vec3 cam, int i, float t) {
        // This local fade shadows the field of the same name for the rest of the method.
        float fade = 0.82F * this.fade;
        float hh = (float) (PANEL_HALF_H[i] * bodySpan);
        Vec3[][] rib = new Vec3[FLAP_RIBS][];
        for (int k = 0; k < FLAP_RIBS; k++) {
            rib[k] = flapRib(i, k, t);
        }
        for (int k = 0; k + 1 < FLAP_RIBS; k++) {
            Vec3 t0 = rib[k][0];
            Vec3 b0 = rib[k][1];
            Vec3 t1 = rib[k + 1][0];
            Vec3 b1 = rib[k + 1][1];
            FxGeometry.quadShaded(fog, cam,
                    t0.x, t0.y, t0.z, PLATE_WORN, fade,
                    t1.x, t1.y, t1.z, PLATE_WORN, fade,
                    b1.x, b1.y, b1.z, PLATE, fade,
                    b0.x, b0.y, b0.z, PLATE, fade);
            // Inner face, so the panel doesn't vanish edge-on to the
            // camera.
            Vec3 in0 = rib[k][2].scale(-bodySpan * FLAP_THICK);
            Vec3 in1 = rib[k + 1][2].scale(-bodySpan * FLAP_THICK);
            Vec3 t0i = t0.add(in0);
            Vec3 t1i = t1.add(in1);
            Vec3 b1i = b1.add(in1);
            Vec3 b0i = b0.add(in0);
            FxGeometry.quadShaded(fog, cam,
                    t0i.x, t0i.y, t0i.z, PLATE_DARK, fade,
                    t1i.x, t1i.y, t1i.z, PLATE_DARK, fade,
                    b1i.x, b1i.y, b1i.z, PLATE_DARK, fade,
                    b0i.x, b0i.y, b0i.z, PLATE_DARK, fade);
        }
        // Hem tabs hanging from the bottom edge, alternating long and
        // short.
        for (int s = 0; s < HEM_SCALLOPS; s++) {
            double u = (s + 0.5) / HEM_SCALLOPS;
            Vec3 base = alongHem(rib, u);
            int k = Math.min(FLAP_RIBS - 2, (int) (u * (FLAP_RIBS - 1)));
            Vec3 down = rib[k][1].subtract(rib[k][0]);
            // A degenerate rib, with top and bottom in the same place, falls back to straight down
            // before normalizing.
            down = down.lengthSqr() < 1.0e-9 ? new Vec3(0.0, -1.0, 0.0) : down.normalize();
            double len = hh * HEM_DROP * (s % 2 == 0 ? 1.0 : 0.72);
            FxGeometry.shard(fog, cam, base, base.add(down.scale(len)), (float) (bodySpan * HEM_W),
                    PLATE, PLATE_DARK, fade);
        }
        boolean hang = hanging(i, t);
        // Straps to the first and last rib tops; the right one parts on
        // the slipped panel.
        band(fog, cam, i, -1, t, rib[0][0], false);
        band(fog, cam, i, 1, t, rib[FLAP_RIBS - 1][0], hang);
    }

    // Where strap s of panel i ends: the panel's top corner, or, once
    // parted, hanging below its anchor and swaying slowly.
    private Vec3 bandEnd(int i, int s, float t, boolean parted) {
        if (parted) {
            // A parted strap hangs 0.4 span below its anchor and circles slowly with a radius of
            // 0.06 span, one turn about every 35 ticks.
            return strapAnchor(i, s).subtract(0.0, bodySpan * 0.40, 0.0)
                    .add(new Vec3(Math.sin(t * 0.18), 0.0, Math.cos(t * 0.18)).scale(bodySpan * 0.06));
        }
        // s < 0 picks the first rib and otherwise the last, the same corners panel() passes to
        // band().
        return flapRib(i, s < 0 ? 0 : FLAP_RIBS - 1, t)[0];
    }

    // A strap from its anchor on the hide to the panel, sagging between
    // and twisting along its length; a parted strap hangs free.
    private void band(VertexConsumer fog, Vec3 cam, int i, int s, float t, Vec3 top, boolean parted) {
        float loose = loosen(t);
        float alpha = 0.78F * fade;
        // Resting sag plus extra as the panels loosen.
        double belly = (STRAP_BELLY + loose * STRAP_BELLY * 1.6) * bodySpan;
        Vec3 anchor = strapAnchor(i, s);
        Vec3 end = parted ? bandEnd(i, s, t, true) : top;
        float hw = (float) (BAND_W * bodySpan * 0.5);
        Vec3[] p = new Vec3[BAND_SEGS + 1];
        for (int k = 0; k <= BAND_SEGS; k++) {
            double u = k / (double) BAND_SEGS;
            // The sag peaks mid-strap, sin(π·0.5) = 1 times the belly, and is zero at both ends.
            p[k] = anchor.lerp(end, u).subtract(0.0, Math.sin(Math.PI * u) * belly, 0.0);
        }
        // Width axis perpendicular to the run, twisted sinusoidally so the
        // strap doesn't go edge-on; more twist as it loosens or once
        // parted.
        Vec3[] axis = new Vec3[BAND_SEGS + 1];
        for (int k = 0; k <= BAND_SEGS; k++) {
            double u = k / (double) BAND_SEGS;
            // Central differences, clamped to one-sided at the ends.
            Vec3 tan = p[Math.min(BAND_SEGS, k + 1)].subtract(p[Math.max(0, k - 1)]);
            tan = tan.lengthSqr() < 1.0e-9 ? new Vec3(0.0, -1.0, 0.0) : tan.normalize();
            Vec3 a = tan.cross(new Vec3(0.0, 1.0, 0.0));
            // A near-vertical tangent would give a zero cross product with +Y, so +X is used
            // instead.
            if (a.lengthSqr() < 1.0e-6) {
                a = tan.cross(new Vec3(1.0, 0.0, 0.0));
            }
            a = a.normalize();
            Vec3 b = tan.cross(a).normalize();
            // Twist grows from a base of 0.18 as loosening adds up to 1, plus 0.6 once parted. It
            // varies along the strap and over time, with offsets per panel and side so straps
            // don't twist in step.
            double twist = BAND_TWIST * (0.18 + loose + (parted ? 0.6 : 0.0))
                    * Math.sin((u * 2.4) + t * 0.16 + i * 1.1 + s);
            axis[k] = a.scale(Math.cos(twist)).add(b.scale(Math.sin(twist))).scale(hw);
        }
        for (int k = 0; k < BAND_SEGS; k++) {
            Vec3 a0 = p[k].subtract(axis[k]);
            Vec3 a1 = p[k].add(axis[k]);
            Vec3 b1 = p[k + 1].add(axis[k + 1]);
            Vec3 b0 = p[k + 1].subtract(axis[k + 1]);
            int c0 = (k % 2 == 0) ? STRAP : STRAP_WORN;
            FxGeometry.quadShaded(fog, cam,
                    a0.x, a0.y, a0.z, c0, alpha,
                    a1.x, a1.y, a1.z, STRAP_WORN, alpha,
                    b1.x, b1.y, b1.z, STRAP_WORN, alpha,
                    b0.x, b0.y, b0.z, c0, alpha);
        }
    }
}
