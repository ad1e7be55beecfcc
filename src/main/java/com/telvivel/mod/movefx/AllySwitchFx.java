/*
 * A self-centred visual effect stages a swap between a plot under the caster and a twin plot to
 * one side. Each tick, onTick refreshes the cached body box, lets survey re-anchor both plots to
 * the caster's current position and facing, and fires one-shot sounds, motes and flashes as the
 * age crosses each phase boundary. renderCore draws at the fractional time t from that shared
 * state: plots, column, phase hoops and the cross flash. Nothing is drawn until the first tick has
 * set homeMarkAt.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A hexagonal plot is marked under the caster and a twin plot to one side;
 * a column rises on the caster's plot, the two plots trade places along
 * bowed paths, and a flash marks the point where they cross.
 */
final class AllySwitchFx extends AbstractSelfFx {
    /**
     * Packed colours shared by the motes and FxGeometry calls.
     */
    private static final int WHITE = 0xFFFFF0FF, PINK = 0xFFFF7ED8, MAGENTA = 0xFFD84BFF, VIOLET = 0xFF8A5CFF,
            DEEP = 0xFF4A1F8C;

    /**
     * Phase boundaries in ticks on a 34-tick reference timeline, rescaled to the real duration by
     * beat.
     */
    private static final int NOMINAL = 34, PLOTS_END = 7, LIFT_END = 14, CROSS_AT = 18, TRADE_END = 22, END_AT = 34;
    private static final int PLOT_SIDES = 6, COLUMN_RINGS = 6, COLUMN_SIDES = 14, PHASE_HOOPS = 4, RING_SEGS = 24;
    private static final double PLOT_LIFT = 0.05, STRIDE = 1.75, PLOT_R = 1.24, PLOT_BOW = 0.35, BOW_OVER = 0.85,
            BOW_UNDER = 0.22, PHASE_SPLIT = 0.55;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Scaled phase boundaries, strictly increasing, plus side, which is +1 or -1 and picks which
     * flank the away plot sits on.
     */
    private final int plotsEnd, liftEnd, crossAt, tradeEnd, endAt, side;
    /**
     * flank is +x until updateFlank sees a user entity.
     */
    private Vec3 homeMarkAt, awayMarkAt, flank = new Vec3(1, 0, 0), crossFloor;
    private Vec3[] homeParked, awayParked;
    /**
     * memoT starts as NaN so the first comparison in frameAt never matches; the two flashes are
     * set to 1 on their event tick and decay in onTick.
     */
    private float memoT = Float.NaN, crossFlash, snapFlash;
    private AABB memoShell;
    /**
     * One-shot latches so each phase's sounds and bursts fire once, even if a tick skips past the
     * exact boundary.
     */
    private boolean opened, lifted, crossed, set;

    AllySwitchFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each boundary is at least 3 ticks after the previous one. For duration 10: plotsEnd 3,
        // liftEnd 6, crossAt 9, tradeEnd 12, endAt max(15, min(9, 10)) = 15.
        plotsEnd = Math.max(3, beat(PLOTS_END));
        liftEnd = Math.max(plotsEnd + 3, beat(LIFT_END));
        crossAt = Math.max(liftEnd + 3, beat(CROSS_AT));
        tradeEnd = Math.max(crossAt + 3, beat(TRADE_END));
        endAt = Math.max(tradeEnd + 3, Math.min(duration - 1, beat(END_AT)));
        side = rnd.nextBoolean() ? 1 : -1;
    }

    private int beat(int nominal) {
        // Scales a reference tick proportionally, with a floor of 1; with duration 68, beat(7) =
        // round(7*68/34) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) {
        return x < 0 ? 0f : Math.min(1f, x);
    }

    /**
     * Smoothstep on the clamped input: ease(0.25) = 0.0625 * 2.5 = 0.15625, and ease(0.5) = 0.5.
     */
    private static float ease(float x) {
        float c = clamp01(x);
        return c * c * (3f - 2f * c);
    }

    private void frameAt(float t) {
        // The box is recomputed only when t changes, so each render call shares one box across all
        // its helpers.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        // Falls back to body() when no posed box is available.
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    private double gauge() {
        AABB b = shell();
        // Largest box dimension, floored at 0.1; stride, bow heights and flash sizes all scale
        // from it.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double plotRadius() {
        AABB b = shell();
        // For a 0.6-wide, 1.8-tall box: gauge term 0.576 beats 0.6*0.5*1.24 = 0.372, so the plot
        // radius is 0.576.
        return Math.max(gauge() * 0.32, Math.max(b.getXsize(), b.getZsize()) * 0.5 * PLOT_R);
    }

    private void updateFlank() {
        Entity u = userEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Forward from yaw in the horizontal plane; right is its perpendicular, so yaw 0 gives
        // forward (0,0,1) and right (-1,0,0), then side flips it.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        if (right.lengthSqr() > 1.0E-6) flank = right.normalize().scale(side);
    }

    private float traded(float t) {
        // Trade progress: 0 up to liftEnd, then eased to 1 at tradeEnd.
        if (t <= liftEnd) return 0f;
        return ease((t - liftEnd) / Math.max(1, tradeEnd - liftEnd));
    }

    private Vec3[] parkedPlot(Vec3 at, double radius) {
        Vec3[] pts = new Vec3[PLOT_SIDES + 1];
        for (int i = 0; i <= PLOT_SIDES; i++) {
            // Angles start half a step in (30°, 90°, … 390°), and the seventh point repeats the
            // first so the ribbon closes.
            double a = Math.PI * 2 / PLOT_SIDES * i + Math.PI / PLOT_SIDES;
            // Every vertex is snapped to the ground, unlike the flat outline plotOutline builds
            // while the plots move.
            pts[i] = groundAt(at.x + Math.cos(a) * radius, at.z + Math.sin(a) * radius).add(0, PLOT_LIFT, 0);
        }
        return pts;
    }

    private void survey() {
        updateFlank();
        // Anchors are recomputed every tick, so both plots follow the caster until the trade
        // starts moving them.
        homeMarkAt = casterGround();
        double d = gauge() * STRIDE;
        awayMarkAt = groundAt(homeMarkAt.x + flank.x * d, homeMarkAt.z + flank.z * d);
        float k = traded(age);
        // Ground-snapped outlines are rebuilt only while the plots are at rest; mid-trade outlines
        // are computed per frame.
        if (k <= 0f || k >= 1f) {
            double r = plotRadius();
            homeParked = parkedPlot(plotCentre(0, age), r);
            awayParked = parkedPlot(plotCentre(1, age), r);
        }
        // Once set by the cross event, crossFloor follows the moving midpoint only while the flash
        // is still visible.
        if (crossFloor != null && crossFlash > 0.03f) {
            Vec3 mid = fullFoot(age).add(hollowFoot(age)).scale(0.5);
            crossFloor = groundAt(mid.x, mid.z).add(0, PLOT_LIFT, 0);
        }
    }

    private Vec3 plotCentre(int which, float t) {
        Vec3 from = which == 0 ? homeMarkAt : awayMarkAt;
        Vec3 to = which == 0 ? awayMarkAt : homeMarkAt;
        float k = traded(t);
        // The bow is perpendicular to flank and peaks at k = 0.5 through sin(kπ); opposite signs
        // make the plots pass on opposite sides. With gauge 1.8, the peak offset is 1.8*0.35 =
        // 0.63.
        Vec3 bow = new Vec3(-flank.z, 0, flank.x)
                .scale(gauge() * PLOT_BOW * Math.sin(k * Math.PI) * (which == 0 ? 1 : -1));
        return from.add(to.subtract(from).scale(k)).add(bow);
    }

    private Vec3[] plotOutline(int which, float t) {
        float k = traded(t);
        // Before survey has built parked outlines, this falls through to the computed outline.
        if ((k <= 0f || k >= 1f) && homeParked != null) return which == 0 ? homeParked : awayParked;
        Vec3 at = plotCentre(which, t);
        double r = plotRadius();
        Vec3[] pts = new Vec3[PLOT_SIDES + 1];
        for (int i = 0; i <= PLOT_SIDES; i++) {
            double a = Math.PI * 2 / PLOT_SIDES * i + Math.PI / PLOT_SIDES;
            pts[i] = at.add(Math.cos(a) * r, PLOT_LIFT, Math.sin(a) * r);
        }
        return pts;
    }

    /** 0..1 strength of the standing column at time t. */
    private float standing(float t) {
        // Rises from plotsEnd to liftEnd, holds, then falls from tradeEnd to endAt.
        float up = ease((t - plotsEnd) / Math.max(1, liftEnd - plotsEnd));
        float down = t <= tradeEnd ? 0f : ease((t - tradeEnd) / Math.max(1, endAt - tradeEnd));
        return up * (1f - down);
    }

    private Vec3 fullFoot(float t) {
        // The column foot arcs above the home plot by up to gauge*0.85 mid-trade, while hollowFoot
        // dips under the away plot by up to gauge*0.22.
        return plotCentre(0, t).add(0, gauge() * BOW_OVER * Math.sin(traded(t) * Math.PI), 0);
    }

    private Vec3 hollowFoot(float t) {
        return plotCentre(1, t).subtract(0, gauge() * BOW_UNDER * Math.sin(traded(t) * Math.PI), 0);
    }

    private double columnHeight() {
        return shell().getYsize();
    }

    private float columnRadius() {
        AABB b = shell();
        // Half the wider horizontal extent, widened by 6%, times scale.
        return (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * 1.06) * scale;
    }

    @Override
    protected void onTick() {
        // frameAt must run before survey, which reads the box through gauge and plotRadius.
        frameAt(age);
        survey();

        if (!opened) {
            opened = true;
            sound(homeMarkAt, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.5f, 1.4f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.34f, 1.9f);
        }
        if (age <= plotsEnd) {
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2, rr = plotRadius() * (0.7 + rnd.nextDouble() * 0.35);
                Vec3 at = groundAt(homeMarkAt.x + Math.cos(a) * rr, homeMarkAt.z + Math.sin(a) * rr).add(0, PLOT_LIFT, 0);
                mote(at, new Vec3(0, 0.045 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)),
                        12 + rnd.nextInt(6), 0.04f * scale, PINK, MAGENTA, 0.001f, 0.94f);
            }
        }
        if (age >= plotsEnd && !lifted) {
            lifted = true;
            sound(homeMarkAt, SoundEvents.BEACON_POWER_SELECT, 0.48f, 1.6f);
            sound(awayMarkAt, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.3f, 1.5f);
        }
        // Motes rise inside the column only while it stands, rooted at its moving foot.
        if (age > plotsEnd && age < tradeEnd) {
            Vec3 foot = fullFoot(age);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2, rr = columnRadius() * (0.3 + rnd.nextDouble() * 0.8);
                mote(foot.add(Math.cos(a) * rr, rnd.nextDouble() * columnHeight(), Math.sin(a) * rr),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.035, 0), 14 + rnd.nextInt(8), 0.045f * scale,
                        rnd.nextBoolean() ? WHITE : PINK, MAGENTA, 0.0006f, 0.96f);
            }
        }

        // The cross event takes the midpoint between the two feet, fixes crossFloor under it and
        // throws 24 motes outward from there.
        if (age >= crossAt && !crossed) {
            crossed = true;
            crossFlash = 1f;
            braceSelf(0.6f);
            Vec3 mid = fullFoot(age).add(hollowFoot(age)).scale(0.5);
            crossFloor = groundAt(mid.x, mid.z).add(0, PLOT_LIFT, 0);
            sound(mid, SoundEvents.ENDERMAN_TELEPORT, 0.72f, 1.35f);
            sound(mid, SoundEvents.SHULKER_SHOOT, 0.38f, 1.6f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 2.0f);
            traumaNear(0.09f, 22.0);
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(mid.add(jitter(0.2 * scale)),
                        out.scale(0.07 + rnd.nextDouble() * 0.08).add(0, 0.02 + rnd.nextDouble() * 0.05, 0),
                        16 + rnd.nextInt(10), 0.05f * scale, WHITE, VIOLET, 0.002f, 0.93f);
            }
        }

        if (age >= tradeEnd && !set) {
            set = true;
            snapFlash = 1f;
            sound(homeMarkAt, SoundEvents.BEACON_DEACTIVATE, 0.44f, 1.5f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 1.7f);
        }

        // Decay runs after the event code, so the cross flash reads 0.8 after its first tick and
        // drops below the 0.03 draw threshold after 15 more; the snap flash lasts about 20.
        crossFlash *= 0.8f;
        snapFlash *= 0.84f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Rendering before the first tick is skipped because the anchors are still null.
        if (homeMarkAt == null) return;
        frameAt(t);
        drawPlots(buffer, cam, camLeft, camUp, t);
        drawColumns(buffer, cam, t);
        drawPhase(buffer, cam, camLeft, camUp, t);
        drawCross(buffer, cam, camLeft, camUp, t);
    }

    private void drawPlots(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Plots fade in over the first plotsEnd ticks and out from tradeEnd to endAt.
        float in = ease(t / Math.max(1, plotsEnd));
        float out = t <= tradeEnd ? 0f : ease((t - tradeEnd) / Math.max(1, endAt - tradeEnd));
        float a = in * (1f - out) * fade;
        if (a <= 0.02f) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, plotOutline(0, t), 0.12f * scale, 0.12f * scale,
                MAGENTA, PINK, 0.55f * a, 0.35f * a);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, plotOutline(1, t), 0.09f * scale, 0.09f * scale,
                VIOLET, DEEP, 0.3f * a, 0.18f * a);
        Vec3 lit = plotCentre(0, t);
        // The inner ring follows plot 0, marking the caster's plot throughout the trade.
        FxGeometry.ringDir(buffer, cam, lit.x, lit.y + PLOT_LIFT, lit.z, UP,
                (float) plotRadius() * 0.58f, 0.06f * scale, PINK, 0.3f * a, RING_SEGS);
    }

    private void drawColumns(VertexConsumer buffer, Vec3 cam, float t) {
        float up = standing(t);
        if (up <= 0.02f) return;
        float a = up * fade, r = columnRadius();
        double h = columnHeight() * up;
        Vec3 full = fullFoot(t);
        FxGeometry.cylinder(buffer, cam, full, full.add(0, h, 0), r, r * 0.86f,
                COLUMN_SIDES, PINK, MAGENTA, 0.3f * a, 0.1f * a);
        for (int i = 0; i < COLUMN_RINGS; i++) {
            // Six rings at fractions 0, 0.2, … 1 up the column, shrinking by up to 14% and shading
            // from magenta to white.
            double frac = i / (double) (COLUMN_RINGS - 1);
            Vec3 at = full.add(0, h * frac, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    (float) (r * (1 - 0.14 * frac)), 0.055f * scale,
                    FxGeometry.lerpColor(MAGENTA, WHITE, (float) frac), 0.5f * a, RING_SEGS);
        }
        Vec3 hollow = hollowFoot(t);
        // The hollow column gets rings only, narrower and fainter, at the same heights.
        for (int i = 0; i < COLUMN_RINGS; i++) {
            double frac = i / (double) (COLUMN_RINGS - 1);
            Vec3 at = hollow.add(0, h * frac, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    (float) (r * 0.72 * (1 - 0.1 * frac)), 0.035f * scale, VIOLET, 0.26f * a, RING_SEGS);
        }
    }

    private void drawPhase(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Split rises from plotsEnd to crossAt, then eases back to 0 at tradeEnd.
        float split = t <= plotsEnd ? 0f
                : t <= crossAt ? ease((t - plotsEnd) / Math.max(1, crossAt - plotsEnd))
                : 1f - ease((t - crossAt) / Math.max(1, tradeEnd - crossAt));
        if (split <= 0.03f && snapFlash <= 0.03f) return;
        AABB b = shell();
        Vec3 core = b.getCenter();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5 * 1.05;
        // Paired hoops move apart in opposite directions along flank, up to 0.55 of the
        // half-width.
        Vec3 off = flank.scale(wide * PHASE_SPLIT * split);
        float a = (0.3f * split + 0.45f * snapFlash) * fade;
        if (a <= 0.02f) return;
        for (int i = 0; i < PHASE_HOOPS; i++) {
            double frac = (i + 0.5) / PHASE_HOOPS;
            double y = b.minY + b.getYsize() * frac;
            // Hoop fractions 0.125 … 0.875 make the radius bulge toward mid-height through the
            // sine.
            float ringR = (float) (wide * (0.62 + 0.38 * Math.sin(Math.PI * frac)));
            Vec3 upper = new Vec3(core.x, y, core.z).add(off);
            Vec3 lower = new Vec3(core.x, y, core.z).subtract(off);
            FxGeometry.ringDir(buffer, cam, upper.x, upper.y, upper.z, UP, ringR, 0.05f * scale, PINK, a, RING_SEGS);
            FxGeometry.ringDir(buffer, cam, lower.x, lower.y, lower.z, UP, ringR, 0.05f * scale, VIOLET, a * 0.72f, RING_SEGS);
        }
        if (snapFlash > 0.03f) {
            // The snap ring grows from 1.0 to 1.9 times the half-width as snapFlash decays.
            FxGeometry.ringDir(buffer, cam, core.x, core.y, core.z, UP,
                    (float) (wide * (1.0 + 0.9 * (1f - snapFlash))), 0.1f * scale, WHITE, 0.5f * snapFlash * fade, RING_SEGS);
        }
    }

    private void drawCross(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crossFlash <= 0.03f || crossFloor == null) return;
        // The star burst tracks the live midpoint, while the floor ring stays at crossFloor.
        Vec3 mid = fullFoot(t).add(hollowFoot(t)).scale(0.5);
        // Ring radius grows from 0.5 to 2.9 gauges as crossFlash falls from 1 to 0.
        float r = (float) (gauge() * (0.5 + (1f - crossFlash) * 2.4));
        FxGeometry.ringDir(buffer, cam, crossFloor.x, crossFloor.y, crossFloor.z, UP, r, 0.16f * scale,
                MAGENTA, 0.45f * crossFlash * fade, RING_SEGS);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                (float) (gauge() * 0.45) * crossFlash, 0.08f * scale, 6, WHITE, PINK,
                0.38f * crossFlash * fade, t * 0.3f);
    }
}
