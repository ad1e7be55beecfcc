/*
 * Draws a timed poison effect on an entity. Three vein trunks climb a swollen shell fitted to the
 * body and fork at tick 10. Frothing overshoot tips grow at tick 16, and bruise patches spread
 * from tick 15, then everything droops from tick 26. onTick changes state on fixed ages: it adds
 * veins and patches, plays sounds, strikes and emits motes. renderCore and renderDark rebuild all
 * geometry each frame from the two lists at partial tick t. Every shell position reads a radial
 * outline that measureProfile recomputes at most once per age.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The vein and patch lists only grow. The first TRUNKS veins are always the trunks added by the
 * constructor, and later code indexes them by that position.
 */
final class ToxicStatusFx extends AbstractSelfFx {

    /**
     * VENOM_VIOLET and HOT_MAGENTA are blended by heat(). BRUISE and UNDER tint the dark tubes and
     * patches, and FROTH is the pale tip colour.
     */
    private static final int VENOM_VIOLET        = 0xFF8C3AD2;
    private static final int HOT_MAGENTA         = 0xFFF0329E;
    private static final int UNDER               = 0xFF0C1A0A;
    private static final int BRUISE              = 0xFF5A1050;
    private static final int FROTH               = 0xFFF6DCEE;

    /**
     * Trunks are born at tick 2 and take 7 ticks to reveal, so they are complete at tick 9, before
     * forks start from their tips at tick 10.
     */
    private static final int STRIKE_TICK         = 2;
    private static final int CLIMB_TICKS         = 7;

    /**
     * Forks finish at tick 18. Overshoots finish at tick 21, then their froth blooms over 4 more
     * ticks, reaching full size at 25, one tick before droop starts.
     */
    private static final int FORK_TICK           = 10;
    private static final int FORK_TICKS          = 8;
    private static final int OVERSHOOT_TICK      = 16;
    private static final int OVERSHOOT_TICKS     = 5;
    private static final int FROTH_BLOOM        = 4;

    /**
     * With a step of 2 and at most three patches, patches are taken at ages 15, 17 and 19.
     */
    private static final int LOSS_TICK           = 15;
    private static final int LOSS_STEP           = 2;

    private static final int PATCH_GROW          = 6;

    /**
     * From this age droop ramps to full over 6 ticks, the second strike lands and froth starts
     * shedding.
     */
    private static final int SPEND_TICK          = 26;

    private static final int END_TICK            = 32;

    /**
     * 3 trunks plus 3×2 forks plus 3 overshoots is exactly 12, so the MAX_VEINS cap is reached but
     * never cuts a branch.
     */
    private static final int TRUNKS              = 3;
    private static final int FORKS_PER_TRUNK     = 2;
    private static final int MAX_VEINS           = 12;

    private static final int   VEIN_SEGS         = 4;

    private static final int   VEIN_SIDES        = 5;
    /**
     * Widths are fractions of bodyR() with a floor before scaling. For example, bodyR 0.30 gives a
     * trunk width of 0.039, and a fork width of 0.027 rises to 0.035.
     */
    private static final double TRUNK_WIDTH_OF_BODY = 0.13;

    private static final double FORK_WIDTH_OF_BODY  = 0.09;

    private static final double SEAM_WIDTH_OF_BODY  = 0.05;

    private static final double WIDTH_FLOOR         = 0.035;

    /**
     * Trunks are spaced 2π/3 radians apart, then offset by 0.35. Each climbs in pitch from −0.55
     * to +0.30 radians.
     */
    private static final double TRUNK_YAW_OFFSET     = 0.35;
    private static final double TRUNK_PITCH_LOW      = -0.55;
    private static final double TRUNK_PITCH_HIGH     =  0.30;
    private static final double TRUNK_WOBBLE         = 0.12;

    /**
     * Swell multiplies the shell radius. Trunks stay at 1.04, while forks and overshoots flare
     * outward at their ends so the tips stand off the body.
     */
    private static final double SHELL_SWELL     = 1.04;
    private static final double TRUNK_END_SWELL = 1.04;
    private static final double FORK_END_SWELL  = 1.20;
    private static final double OVERSHOOT_END_SWELL = 1.48;

    /**
     * Pitch sink in radians at a vein's tip under full droop. It scales with k along the vein.
     */
    private static final double DROOP = 0.38;

    private static final int    MAX_PATCHES  = 3;
    private static final int    PATCH_SIDES  = 8;
    private static final double PATCH_RADIUS = 0.34;
    private static final double PATCH_LIFT   = 0.35;
    private static final double PATCH_STUB   = 0.25;

    private static final int    FROTH_BEADS  = 6;
    private static final double FROTH_RADIUS = 0.28;

    /**
     * Roughly π/2. It is passed as both limits of the froth sphere band.
     */
    private static final float  POLE         = 1.5708F;

    /**
     * The outline is sampled every 22.5° of yaw, slightly below centre height. Each sample is
     * clamped to 0.45–1.60 times the box hull radius at that yaw.
     */
    private static final int    PROFILE_YAWS = 16;

    private static final double PROFILE_PITCH = -0.05;

    private static final double PROFILE_MIN = 0.45;
    private static final double PROFILE_MAX = 1.60;

    /**
     * A vein runs in yaw and pitch from (yaw0, pitch0) to (yaw1, pitch1) over the shell. It is
     * revealed from tick born over grow ticks. The bead arrays are only allocated when froths is
     * set.
     */
    private static final class Vein {
        double yaw0, pitch0, yaw1, pitch1;

        double swellStart, swellEnd;

        double wobble;

        boolean trunk;

        int born;
        int grow;

        float phase;

        boolean froths;

        double[] beadAngle;
        double[] beadTilt;
    }

    /**
     * rad holds one radius factor per side, in 0.55–1.30, which gives each patch a ragged outline.
     */
    private static final class Patch {

        double yaw, pitch;

        int born;

        float[] rad;
    }

    private final List<Vein>  veins   = new ArrayList<>();
    private final List<Patch> patches = new ArrayList<>();

    private final double[] profile   = new double[PROFILE_YAWS];

    /**
     * Records that a sample has had a real shape hit. A later miss then keeps the last hit instead
     * of falling back to the hull.
     */
    private final boolean[] profiled = new boolean[PROFILE_YAWS];

    private Vec3 half;

    /**
     * Starting at MIN_VALUE forces a measurement on the first call, whatever age is.
     */
    private int profileTick = Integer.MIN_VALUE;

    private boolean forked;

    private boolean overshot;

    /**
     * Counts patches taken. It caps them at MAX_PATCHES and also picks the anchor trunk in
     * rotation.
     */
    private int patchesMade;

    /**
     * Only the three trunks exist at first. Forks and overshoots are appended later, so trunks
     * stay at indices 0–2.
     */
    ToxicStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        for (int i = 0; i < TRUNKS; i++) {
            Vein v = new Vein();
            v.yaw0 = (Math.PI * 2 / TRUNKS) * i + TRUNK_YAW_OFFSET;
            v.pitch0 = TRUNK_PITCH_LOW;
            v.yaw1   = v.yaw0;
            v.pitch1 = TRUNK_PITCH_HIGH;
            v.swellStart = SHELL_SWELL;
            v.swellEnd   = TRUNK_END_SWELL;
            v.wobble = TRUNK_WOBBLE;
            v.trunk = true;
            v.born = STRIKE_TICK;
            v.grow = CLIMB_TICKS;
            v.phase = i * 0.8F;
            v.froths = false;
            veins.add(v);
        }
    }

    private Vec3 half()  { measureProfile(); return half; }
    /**
     * Half the smaller horizontal body size, never below 0.30.
     */
    private double bodyR() { return Math.max(0.30,
            Math.min(body().getXsize(), body().getZsize()) * 0.5); }

    private double hullR(double yaw) {
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        Vec3 h = half();
        double byX = c > 1e-4 ? h.x / c : 1e9;
        double byZ = s > 1e-4 ? h.z / s : 1e9;
        return Math.min(byX, byZ);
    }

    /**
     * The horizontal radius comes from the outline times cos(pitch), and the height from
     * sin(pitch) times half.y. Swell scales both, so the shell is a squashed sphere shaped by the
     * measured outline.
     */
    private Vec3 shell(double yaw, double pitch, double swell) {
        double r = outlineR(yaw) * Math.cos(pitch) * swell;
        return center().add(Math.cos(yaw) * r, Math.sin(pitch) * half().y * swell, Math.sin(yaw) * r);
    }

    /**
     * Interpolates linearly between the two nearest samples. floorMod wraps negative yaw, so yaw
     * −0.2 gives at −0.509, samples 15 and 0, and f 0.491.
     */
    private double outlineR(double yaw) {
        measureProfile();
        double at = yaw / (Math.PI * 2 / PROFILE_YAWS);
        double floor = Math.floor(at);
        double f = at - floor;
        int a = Math.floorMod((int) floor, PROFILE_YAWS);
        int b = (a + 1 == PROFILE_YAWS) ? 0 : a + 1;
        return profile[a] * (1 - f) + profile[b] * f;
    }

    private void measureProfile() {
        if (profileTick == age) return;
        // profileTick is set before hullR runs. hullR calls half(), which calls back into this
        // method, and that call must return at once rather than recurse.
        profileTick = age;
        half = new Vec3(Math.max(0.30, body().getXsize() * 0.5),
                        Math.max(0.30, body().getYsize() * 0.5),
                        Math.max(0.30, body().getZsize() * 0.5));
        BodyVolume.Shape s = bodyShape();
        Vec3 c = center();

        double fromY = c.y + Math.sin(PROFILE_PITCH) * half.y;
        for (int i = 0; i < PROFILE_YAWS; i++) {
            double yaw = (Math.PI * 2 / PROFILE_YAWS) * i;
            double hull = hullR(yaw);
            // A null shape or a non-positive extent counts as a miss.
            double r = (s == null) ? -1
                    : s.extent(c.x, fromY, c.z, Math.cos(yaw), 0, Math.sin(yaw), null);
            if (r > 0) {
                // Clamps the hit to the hull band. For example, a hull of 0.5 and a hit of 1.0
                // give min(0.8, 1.0) = 0.8.
                profile[i] = Math.max(hull * PROFILE_MIN, Math.min(hull * PROFILE_MAX, r));
                profiled[i] = true;
            } else if (!profiled[i]) {
                profile[i] = hull;
            }
        }
    }

    private float veinWidth(Vein v) {
        return (float) Math.max(WIDTH_FLOOR, bodyR() * (v.trunk ? TRUNK_WIDTH_OF_BODY : FORK_WIDTH_OF_BODY));
    }

    /**
     * Takes the radial direction from the centre to the unswollen shell point as the normal. It
     * falls back to straight up when that point sits at the centre.
     */
    private Vec3 shellNormal(double yaw, double pitch) {
        Vec3 out = shell(yaw, pitch, 1.0).subtract(center());
        return out.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : out.normalize();
    }

    private static Vec3 perp(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // Crosses with world up unless the axis is almost vertical, where up would give a
        // near-zero cross product.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return a.cross(ref).normalize();
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * For example, a trunk at t 5.5 gives (5.5 − 2) / 7 = 0.5.
     */
    private float reveal(Vein v, float t) { return clamp01((t - v.born) / v.grow); }

    /**
     * Ramps from 0 at tick 2 to 1 at tick 26.
     */
    private float heat(float t) { return clamp01((t - STRIKE_TICK) / 24f); }

    private int venomAt(float t) { return FxGeometry.lerpColor(VENOM_VIOLET, HOT_MAGENTA, heat(t)); }

    private float droop(float t) { return clamp01((t - SPEND_TICK) / 6f); }

    /**
     * The wobble term sin(kπ) is zero at both ends, so a branch's yaw0 matches its parent's tip
     * yaw. Swell eases in quadratically. At k 0.5 under full droop, the sink is 0.19 radians.
     */
    private Vec3 veinPoint(Vein v, float k, float t) {
        double sink = DROOP * droop(t) * k;
        double pitch = v.pitch0 + (v.pitch1 - v.pitch0) * k - sink;
        double yaw = v.yaw0 + (v.yaw1 - v.yaw0) * k + Math.sin(k * Math.PI) * v.wobble;
        double swell = v.swellStart + (v.swellEnd - v.swellStart) * k * k;
        return shell(yaw, pitch, swell);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.6f);
        }

        // The flags make each burst add its veins only once.
        if (age == FORK_TICK && !forked) {
            fork();
        }
        if (age == OVERSHOOT_TICK && !overshot) {
            overshoot();
        }

        // Patches are created before the tick-15 strike, so the first patch exists when it lands.
        if (age >= LOSS_TICK
                && patchesMade < MAX_PATCHES
                && ((age - LOSS_TICK) % LOSS_STEP) == 0) {
            takePatch();
        }

        if (age == LOSS_TICK) {
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, 0.55f);
            traumaNear(0.1f, 14);
            strikeTarget(0.45f, 0f, React.WOOZY);
        }

        if (age == SPEND_TICK) {
            strikeTarget(0.30f, React.WOOZY);
        }

        // Emission runs every tick here, and each method throttles itself by age.
        emitFronts();
        if (age >= SPEND_TICK) shedFroth();
    }

    private void fork() {
        forked = true;
        sound(center(), SoundEvents.SPLASH_POTION_BREAK, 0.5f, 0.8f);
        // Iterates over a copy because fork adds to veins, and adding to a list while iterating it
        // would throw.
        List<Vein> trunks = new ArrayList<>(veins);
        for (Vein parent : trunks) {
            for (int i = 0; i < FORKS_PER_TRUNK && veins.size() < MAX_VEINS; i++) {
                // The first fork of each trunk spreads positive yaw and the second negative, each
                // by 0.40–0.75 radians.
                double spread = (i == 0 ? 1 : -1) * (0.40 + rnd.nextDouble() * 0.35);
                veins.add(branch(parent, spread, 0.30 + rnd.nextDouble() * 0.30,
                        FORK_END_SWELL, FORK_TICK, FORK_TICKS, false));
            }
        }
    }

    private void overshoot() {
        overshot = true;
        sound(center(), SoundEvents.SPLASH_POTION_BREAK, 0.52f, 1.25f);
        // subList(0, TRUNKS) takes only the trunks, because the forks sit after them in the list.
        List<Vein> trunks = new ArrayList<>(veins.subList(0, TRUNKS));
        for (Vein parent : trunks) {
            if (veins.size() >= MAX_VEINS) break;
            double spread = (rnd.nextDouble() - 0.5) * 0.45;
            veins.add(branch(parent, spread, 0.18 + rnd.nextDouble() * 0.22,
                    OVERSHOOT_END_SWELL, OVERSHOOT_TICK, OVERSHOOT_TICKS, true));
        }
    }

    /**
     * The branch starts at the parent's end yaw, pitch and swell, so it continues from the
     * parent's tip.
     */
    private Vein branch(Vein parent, double spread, double rise, double endSwell,
                        int born, int grow, boolean froths) {
        Vein v = new Vein();
        v.yaw0     = parent.yaw1;
        v.pitch0   = parent.pitch1;
        v.yaw1     = parent.yaw1 + spread;
        v.pitch1   = parent.pitch1 + rise;
        v.swellStart = parent.swellEnd;
        v.swellEnd   = endSwell;
        v.wobble = 0.06 + rnd.nextDouble() * 0.10;
        v.trunk = false;
        v.born = born;
        v.grow = grow;
        v.phase = (float) (rnd.nextDouble() * 3.0);
        v.froths = froths;
        if (froths) {
            v.beadAngle = new double[FROTH_BEADS];
            v.beadTilt  = new double[FROTH_BEADS];
            for (int i = 0; i < FROTH_BEADS; i++) {
                v.beadAngle[i] = (Math.PI * 2 / FROTH_BEADS) * i + rnd.nextDouble() * 0.8;
                v.beadTilt[i]  = 0.35 + rnd.nextDouble() * 0.6;
            }
        }
        return v;
    }

    private void takePatch() {
        // The anchor cycles trunks 0, 1, 2, and the patch lands just below and around that trunk's
        // tip.
        Vein anchor = veins.get(patchesMade % TRUNKS);
        Patch p = new Patch();
        p.yaw   = anchor.yaw1 + (rnd.nextDouble() - 0.5) * 0.55;
        p.pitch = anchor.pitch1 - 0.10 - rnd.nextDouble() * 0.25;
        p.born  = age;
        p.rad   = new float[PATCH_SIDES];
        for (int i = 0; i < PATCH_SIDES; i++) {
            p.rad[i] = 0.55f + rnd.nextFloat() * 0.75f;
        }
        patches.add(p);
        patchesMade++;
    }

    /**
     * On even ages, each vein that is still growing sheds one mote at its current front. Veins not
     * yet born and veins already complete are skipped.
     */
    private void emitFronts() {
        if ((age % 2) != 0) return;
        for (Vein v : veins) {
            float k = reveal(v, age);
            if (k <= 0 || k >= 1) continue;
            mote(veinPoint(v, k, age), jitter(0.010), 8, 0.030f * scale,
                    FROTH, venomAt(age), 0.004f, 0.93f);
        }
    }

    /**
     * On every third age, up to three fully grown froth veins drip a mote downward from their
     * tips.
     */
    private void shedFroth() {
        if ((age % 3) != 0) return;
        int shed = 0;
        for (Vein v : veins) {
            if (!v.froths) continue;
            if (reveal(v, age) < 1f) continue;
            if (shed >= 3) break;
            mote(veinPoint(v, 1f, age),
                    new Vec3(0, -0.035, 0).add(jitter(0.012)), 12, 0.032f * scale,
                    FROTH, HOT_MAGENTA, 0.012f, 0.94f);
            shed++;
        }
    }

    /**
     * The sheath is drawn first, then the froth on each vein, then the patch seams.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSheath(buffer, cam, t);
        for (Vein v : veins) drawFroth(buffer, cam, v, t);
        drawSeams(buffer, cam, t);
    }

    /**
     * Segments are cut at the reveal fraction. With rev 0.6, segments cover 0–0.25, 0.25–0.5 and
     * 0.5–0.6, and the fourth breaks. The sheath is 1.3 times the dark tube width and tapers 30%
     * along the vein.
     */
    private void drawSheath(VertexConsumer buffer, Vec3 cam, float t) {
        int hot = venomAt(t);
        float base = 0.40f * (1f - droop(t) * 0.55f) * fade;
        if (base <= 0.02f) return;
        for (Vein v : veins) {
            float rev = reveal(v, t);
            if (rev <= 0f) continue;
            float pulse = 0.72f + 0.28f * (float) Math.sin(t * 0.34 - v.phase);
            float w = veinWidth(v) * scale * 1.30f;
            Vec3 prev = veinPoint(v, 0f, t);
            for (int i = 1; i <= VEIN_SEGS; i++) {
                float k0 = (i - 1) / (float) VEIN_SEGS;
                if (k0 >= rev) break;
                float k1 = Math.min(i / (float) VEIN_SEGS, rev);
                Vec3 next = veinPoint(v, k1, t);
                FxGeometry.cylinder(buffer, cam, prev, next,
                        w * (1f - k0 * 0.30f), w * (1f - k1 * 0.30f),
                        VEIN_SIDES, hot, BRUISE, base * pulse, base * pulse * 0.55f);
                prev = next;
            }
        }
    }

    private void drawFroth(VertexConsumer buffer, Vec3 cam, Vein v, float t) {
        if (!v.froths || v.beadAngle == null) return;
        // Bloom starts only once the vein has fully grown.
        float bloom = clamp01((t - (v.born + v.grow)) / FROTH_BLOOM);
        if (bloom <= 0) return;
        Vec3 tip = veinPoint(v, 1f, t);

        // The chord from k 0.72 to the tip stands in for the tip's direction of travel.
        Vec3 axis = tip.subtract(veinPoint(v, 0.72f, t));
        axis = axis.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : axis.normalize();
        float r = (float) (bodyR() * FROTH_RADIUS) * scale * (0.35f + 0.65f * bloom);
        float a = 0.75f * (1f - droop(t) * 0.60f) * fade;
        if (a <= 0.02f) return;
        int hot = venomAt(t);

        FxGeometry.sphereBand(buffer, cam, tip, axis, r, -POLE, POLE,
                4, 10, hot, FROTH, a * 0.45f, a);
        // u and w span the plane across the axis. Each bead direction mixes them by its angle and
        // tilts along the axis.
        Vec3 u = perp(axis);
        Vec3 w = axis.cross(u).normalize();
        for (int i = 0; i < FROTH_BEADS; i++) {
            double ang = v.beadAngle[i];
            Vec3 out = u.scale(Math.cos(ang)).add(w.scale(Math.sin(ang)))
                    .add(axis.scale(v.beadTilt[i])).normalize();
            FxGeometry.shard(buffer, cam, tip.add(out.scale(r * 0.55)),
                    tip.add(out.scale(r * (1.4 + 0.7 * bloom))),
                    r * 0.30f, hot, FROTH, a * 0.8f);
        }
    }

    /**
     * Outlines each patch with a closed ring of 8 cylinders. Starting prev at the last side closes
     * the loop, and the stub pointing outward grows with k.
     */
    private void drawSeams(VertexConsumer buffer, Vec3 cam, float t) {
        float a = 0.85f * (1f - droop(t) * 0.55f) * fade;
        if (a <= 0.02f) return;
        int hot = venomAt(t);
        float w = (float) (bodyR() * SEAM_WIDTH_OF_BODY) * scale;
        for (Patch p : patches) {
            float k = clamp01((t - p.born) / PATCH_GROW);
            if (k <= 0) continue;
            Vec3[] f = patchFrame(p, SHELL_SWELL);
            Vec3 c = f[0], n = f[1], u = f[2], side = f[3];
            Vec3 prev = patchPoint(p, c, n, u, side, PATCH_SIDES - 1, k);
            for (int i = 0; i < PATCH_SIDES; i++) {
                Vec3 next = patchPoint(p, c, n, u, side, i, k);
                FxGeometry.cylinder(buffer, cam, prev, next, w, w, 5, hot, BRUISE, a, a * 0.7f);
                prev = next;
            }
            FxGeometry.cylinder(buffer, cam, c,
                    c.add(n.scale(bodyR() * PATCH_STUB * scale * k)),
                    w * 2.2f, w * 0.9f, 6, hot, FROTH, a * 0.9f, a * 0.45f);
        }
    }

    /**
     * Returns the centre, the normal and two perpendicular in-plane axes, in that order.
     */
    private Vec3[] patchFrame(Patch p, double swell) {
        Vec3 c = shell(p.yaw, p.pitch, swell);
        Vec3 n = shellNormal(p.yaw, p.pitch);
        Vec3 u = perp(n);
        return new Vec3[] { c, n, u, n.cross(u).normalize() };
    }

    /**
     * Both the outline radius and the lift along the normal scale with k and the side's rad
     * factor, so the patch grows and bulges together.
     */
    private Vec3 patchPoint(Patch p, Vec3 c, Vec3 n, Vec3 u,
                            Vec3 side, int i, float k) {
        double ang = (Math.PI * 2 / PATCH_SIDES) * i;
        double r = bodyR() * PATCH_RADIUS * scale * k * p.rad[i];
        return c.add(u.scale(Math.cos(ang) * r))
                .add(side.scale(Math.sin(ang) * r))
                .add(n.scale(bodyR() * PATCH_LIFT * k * p.rad[i] * 0.5));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawTubes(fog, cam, t);
        drawPatches(fog, cam, t);
    }

    private void drawTubes(VertexConsumer fog, Vec3 cam, float t) {
        // The tube colour moves from 55% to 100% of the way toward UNDER as heat rises.
        int cold = FxGeometry.lerpColor(BRUISE, UNDER, 0.55f + 0.45f * heat(t));
        float a = 0.80f * (1f - droop(t) * 0.70f) * fade;
        if (a <= 0.02f) return;
        for (Vein v : veins) {
            float rev = reveal(v, t);
            if (rev <= 0f) continue;
            float w = veinWidth(v) * scale;
            Vec3 prev = veinPoint(v, 0f, t);
            for (int i = 1; i <= VEIN_SEGS; i++) {
                float k0 = (i - 1) / (float) VEIN_SEGS;
                if (k0 >= rev) break;
                float k1 = Math.min(i / (float) VEIN_SEGS, rev);
                Vec3 next = veinPoint(v, k1, t);
                FxGeometry.cylinder(fog, cam, prev, next,
                        w * (1f - k0 * 0.25f), w * (1f - k1 * 0.25f),
                        VEIN_SIDES, cold, UNDER, a, a * 0.85f);
                prev = next;
            }
        }
    }

    private void drawPatches(VertexConsumer fog, Vec3 cam, float t) {
        float a = 0.85f * (1f - droop(t) * 0.55f) * fade;
        if (a <= 0.02f) return;
        for (Patch p : patches) {
            float k = clamp01((t - p.born) / PATCH_GROW);
            if (k <= 0) continue;
            // Swell 1.02 sits just beneath the seams drawn at SHELL_SWELL.
            Vec3[] f = patchFrame(p, 1.02);
            Vec3 c = f[0], n = f[1], u = f[2], side = f[3];
            Vec3 prev = patchPoint(p, c, n, u, side, PATCH_SIDES - 1, k);
            for (int i = 0; i < PATCH_SIDES; i++) {
                Vec3 next = patchPoint(p, c, n, u, side, i, k);
                // Repeating the centre as the fourth corner turns each quad into a triangle of a
                // filled fan.
                FxGeometry.quadFace(fog, cam,
                        c.x, c.y, c.z, prev.x, prev.y, prev.z,
                        next.x, next.y, next.z, c.x, c.y, c.z, UNDER, a);
                prev = next;
            }
        }
    }
}
