package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stockpile effect on the user: (1) GULP, motes and spiral intake streams
 * drawn into the mouth while the hide swells taut; (2) TAKE, a pulse with a
 * burst of motes; (3) FORM, an orb sinks from the mouth and seats in front of
 * the body; (4) KIT, a pip lights up beside the body; (5) HOLD, a quiet
 * settle with occasional motes and sounds.
 */
final class StockpileFx extends AbstractSelfFx {

    private static final int AMBER = 0xFFFFB13A, AMBER_DEEP = 0xFFB86A12, HIDE = 0xFFE3C08A,
            HIDE_TAUT = 0xFFFFE2B0, PIP = 0xFFFFF0C4, PIP_SOCKET = 0xFF7A5F33, WHITE = 0xFFFFF7E6, DUST = 0xFF54452E;

    // Nominal beat timings on a 44-tick clock, rescaled to the actual duration.
    private static final int NOMINAL = 44, NOMINAL_GULP_END = 14, NOMINAL_ORB_AT = 19,
            NOMINAL_PIP_AT = 25, NOMINAL_SETTLE_END = 28, NOMINAL_END = 44, STAGE_TICKS = 5, ORB_SEAT_TICKS = 6;
    // Visual budget.
    private static final int STRAPS = 3, STRAP_POINTS = 7, PIPS = 3, INTAKE_STREAMS = 5,
            INTAKE_POINTS = 9, ORB_HOOPS = 3, HOOP_POINTS = 15;
    // Heights of the belt bands, as fractions of the body height.
    private static final double[] BELT_HEIGHT = {0.36, 0.64};
    // Latitude ranges (radians) of the hide bands: from–to.
    private static final float[][] SKIN_LAT = {{-1.25f, -0.35f}, {-0.35f, 0.35f}, {0.35f, 1.25f}};
    private static final int[] SKIN_RINGS = {2, 3, 2};
    private static final float[] SKIN_ALPHA = {0.16f, 0.30f, 0.16f};
    private static final int SKIN_SIDES = 20;
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Beat ticks scaled to the actual duration.
    private final int gulpEnd, orbAt, pipAt, settleEnd, endTick;
    private float stagePulse;   // burst then decays.
    private float pipFlash;     // last pip at full strength then eases.

    private int litPips;

    StockpileFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The gulp gets at least 7 ticks so that the 5-tick swell window starts after tick 1.
        gulpEnd = Math.max(7, beat(NOMINAL_GULP_END));
        orbAt = Math.max(gulpEnd + 2, beat(NOMINAL_ORB_AT));
        // Clamps keep the beats ordered: the pip lights at least 3 ticks after the orb is seated
        // and at least 6 ticks before the end. On short durations the min can pull pipAt below
        // orbAt+3; e.g. duration 10 gives gulpEnd 7, orbAt 9, and then pipAt = min(4, 12) = 4,
        // which is before the gulp ends.
        pipAt = Math.min(duration - 6, Math.max(orbAt + 3, beat(NOMINAL_PIP_AT)));
        settleEnd = Math.min(duration - 4, Math.max(pipAt + 1, beat(NOMINAL_SETTLE_END)));
        // endTick is capped at duration, so hold() never runs past the effect's life.
        endTick = Math.min(duration, Math.max(settleEnd + 6, beat(NOMINAL_END)));
    }

    private int beat(int nominal) {
        // Rounds nominal*duration/44, never below 1. With duration 88 every beat doubles, so the
        // gulp ends at 28 and the orb seats at 38.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    // === frame ===
    private Vec3 facing() {
        Entity u = targetEntity();
        if (u == null) return new Vec3(0, 0, 1);
        double yaw = Math.toRadians(u.getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private Vec3 flank() {
        Vec3 f = facing();
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 face() {
        return head().subtract(0, height() * 0.14, 0).add(facing().scale(reach() * 0.32));
    }

    private double reach() {
        return Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.5);
    }

    /* Swell progress over the last STAGE_TICKS of the gulp: 0 slack, 1 taut.
       Smoothstepped; drives the hide radius and brightness. */
    private float swell(float t) {
        // Starts STAGE_TICKS before gulpEnd. At gulpEnd 14 the swell runs from t=9 (0) to t=14 (1)
        // and stays at 1 afterwards.
        return smooth((t - (gulpEnd - STAGE_TICKS)) / (float) STAGE_TICKS);
    }

    /* Clamped smoothstep: 0 at the start, 1 at the end. */
    private static float smooth(float k) {
        if (k <= 0f) return 0f;
        if (k >= 1f) return 1f;
        return k * k * (3f - 2f * k);
    }

    private double hideRadius(float t) {
        double breathe = 1.0 + 0.025 * Math.sin(t * 0.17); // slow breathing wobble.
        return reach() * (1.02 + 0.26 * swell(t)) * breathe * (1 + 0.10 * stagePulse);
    }

    private float orbFill(float t) {
        return smooth((t - orbAt) / (float) ORB_SEAT_TICKS);
    }

    /* Orb seat: a little below the body centre, pushed forward. */
    private Vec3 orbSeat() {
        return center().subtract(0, height() * 0.10, 0).add(facing().scale(reach() * 0.72));
    }

    private float orbRadius(float t) {
        float f = orbFill(t);
        // The wobble is damped by (1 - f), so the orb overshoots slightly while it fills and then
        // sits exactly at full size once seated.
        float pv = f >= 1f ? 1f : 1f + 0.18f * (float) Math.sin((t - orbAt) * 0.9) * (1f - f);
        return (float) (reach() * 0.52 * f * pv);
    }

    /* Pip seat i: beside the body on the flank, slightly forward, the three
       seats stacked vertically. */
    private Vec3 pipSeat(int i) {
        return center().subtract(0, height() * 0.10, 0)
                .add(flank().scale(reach() * 1.18))
                .add(facing().scale(reach() * 0.22))
                .add(0, (i - 1) * height() * 0.13, 0);
    }

    @Override
    protected void onTick() {
        // Both flashes decay every tick before any stage can reset them to 1, so a reset tick
        // renders at full strength.
        stagePulse *= 0.85f;
        pipFlash *= 0.88f;
        // The checks are independent ifs, not else-ifs. On the gulpEnd tick both drawBreath and
        // takeStage run, in that order.
        if (age == 1) openGulp();
        if (age <= gulpEnd) drawBreath();
        if (age == gulpEnd) takeStage();
        // The orb travels only between the gulp and the seat. sinkOrb never runs when orbAt equals
        // gulpEnd, but the constructor keeps them at least 2 apart.
        if (age > gulpEnd && age <= orbAt) sinkOrb();
        if (age == orbAt) seatOrb();
        // pipAt is hit exactly once per effect, so only one pip lights. litPips is capped at PIPS,
        // so repeated calls can never index past the third seat.
        if (age == pipAt) lightPip();
        // Hold starts only after settleEnd, leaving a quiet gap after the pip lights.
        if (age > settleEnd && age <= endTick) hold();
    }

    private void openGulp() {
        Vec3 h = face();
        sound(h, SoundEvents.BREEZE_INHALE, 0.6f, 0.85f);
        sound(h, SoundEvents.PLAYER_BREATH, 0.45f, 0.75f);
        sound(feet(), SoundEvents.SAND_STEP, 0.3f, 0.6f);
    }

    /* Motes pulled from around the user INTO the mouth + faint dust
       from a ring around the feet. */
    private void drawBreath() {
        // Clamped because drawBreath also runs at age 0, where f is 0.
        float f = clamp01(age / (float) gulpEnd);
        gatherSelf(0.3f + 0.65f * f);
        Vec3 mouth = face();
        for (int s = 0; s < 3; s++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The spawn radius shrinks from about 3x to 1.3x reach as the gulp progresses, so
            // motes start closer to the mouth over time.
            double r = reach() * (3.0 - 1.7 * f) * (0.6 + rnd.nextDouble() * 0.6);
            Vec3 at = mouth.add(Math.cos(a) * r, (rnd.nextDouble() - 0.35) * height() * 0.7,
                    Math.sin(a) * r);
            mote(at, mouth.subtract(at).normalize().scale(0.10 + rnd.nextDouble() * 0.07),
                    12 + rnd.nextInt(5), 0.045f, rnd.nextBoolean() ? HIDE_TAUT : WHITE, AMBER, -0.001f, 0.97f);
        }
        if (age % 3 == 0) { // dust drawn in from the foot ring.
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = MoveFxDraw.onFlatRing(feet(), (float) (reach() * 1.6), a).add(0, 0.06, 0);
            puff(at, feet().subtract(at).normalize().scale(0.05).add(0, 0.03, 0),
                    18 + rnd.nextInt(6), 0.18f, 0.02f, DUST, 0.16f);
        }
        if (age % 4 == 0) sound(mouth, SoundEvents.WIND_CHARGE_THROW, 0.22f, 0.85f + f * 0.55f);
    }

    private void takeStage() {
        stagePulse = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.HONEY_DRINK, 0.75f, 0.7f);
        sound(c, SoundEvents.SLIME_SQUISH, 0.55f, 0.55f);
        sound(c, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.55f);
        traumaNear(0.08f, 16);
        // Motes bursting outward from the body.
        for (int i = 0; i < 18; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, (rnd.nextDouble() - 0.4) * 0.6, rnd.nextDouble() - 0.5)
                    .normalize();
            mote(center().add(out.scale(reach() * 0.8)), out.scale(0.05 + rnd.nextDouble() * 0.05),
                    12 + rnd.nextInt(6), 0.05f, HIDE_TAUT, AMBER, 0.003f, 0.93f);
        }
    }

    private void sinkOrb() {
        braceSelf(0.55f);
        // The divisor is kept at 1 or more, so the lerp never divides by zero. u runs from just
        // above 0 to 1 at orbAt.
        double u = clamp01((float) (age - gulpEnd) / Math.max(1, orbAt - gulpEnd));
        Vec3 at = face().lerp(orbSeat(), u);
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(reach() * 0.18)), new Vec3(0, -0.03, 0).add(jitter(0.015)),
                    10 + rnd.nextInt(4), 0.05f, AMBER, AMBER_DEEP, 0.002f, 0.95f);
        }
        if (age % 3 == 0) sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f, 0.55f + (float) u * 0.25f);
    }

    private void seatOrb() {
        Vec3 at = orbSeat();
        sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.75f);
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.60f); // weight dropping into place.
        sound(at, SoundEvents.SLIME_SQUISH, 0.35f, 0.75f);
        for (int i = 0; i < 12; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
            mote(at.add(out.scale(reach() * 0.3)), out.scale(0.03 + rnd.nextDouble() * 0.03),
                    14 + rnd.nextInt(6), 0.045f, AMBER, WHITE, -0.001f, 0.94f);
        }
    }

    private void lightPip() {
        litPips = Math.min(PIPS, litPips + 1);
        pipFlash = 1f;
        // litPips is at least 1 here, so the seat index is 0 to 2. pipSeat(0) is the lowest seat.
        Vec3 at = pipSeat(litPips - 1);
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.5f);
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.28f, 1.8f); // slot click.
        for (int i = 0; i < 6; i++) {
            mote(at.add(jitter(0.08)), jitter(0.03), 10 + rnd.nextInt(5), 0.04f, PIP, WHITE, -0.002f, 0.93f);
        }
    }

    private void hold() {
        braceSelf(0.4f);
        if (age % 9 == 0) sound(center(), SoundEvents.HONEY_BLOCK_SLIDE, 0.18f, 0.6f + rnd.nextFloat() * 0.15f);
        if (age % 13 == 0) sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.14f, 0.55f);
        if (age % 5 == 0) {
            Vec3 at = orbSeat().add(jitter(reach() * 0.35));
            mote(at, new Vec3(0, 0.02 + rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                    16 + rnd.nextInt(6), 0.04f, AMBER, AMBER_DEEP, -0.001f, 0.97f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer p, Vec3 cam, Vector3f L, Vector3f U, float t) {
        intake(p, cam, L, U, t);
        tautHide(p, cam, L, U, t);
        orb(p, cam, L, U, t);
        counter(p, cam, L, U, t);
    }

    /* Intake: 5 spiral streams winding from around the user into the mouth
       during the gulp, fading out shortly after. */
    private void intake(VertexConsumer p, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The streams stay at full strength through the gulp, then fade linearly to zero 4 ticks
        // after it.
        float live = t <= gulpEnd ? 1f : Math.max(0f, 1 - (t - gulpEnd) / 4f);
        if (live <= 0.02f) return;
        // The spiral reveals itself over the first 60% of the gulp. Before that, only the outer
        // part of each path is drawn.
        float reveal = clamp01(t / (gulpEnd * 0.6f));
        Vec3 mouth = face();
        for (int s = 0; s < INTAKE_STREAMS; s++) {
            Vec3[] path = new Vec3[INTAKE_POINTS];
            double base = s * (Math.PI * 2 / INTAKE_STREAMS) + t * 0.1;
            double outer = reach() * 3.4;
            for (int i = 0; i < INTAKE_POINTS; i++) {
                double u = (i / (double) (INTAKE_POINTS - 1)) * reveal; // drawn-in arc.
                double a = base + u * 1.5 * Math.PI;                     // inward spiral.
                // The radius falls quadratically from 3.4x reach to 0.22x reach, so the streams
                // tighten sharply near the mouth.
                double r = outer * (1 - u) * (1 - u) + reach() * 0.22 * u;
                double y = mouth.y + height() * 0.35 * (1 - u) * (1 - u) - height() * 0.05 * u;
                // Points are kept at least 0.12 above the feet so that the stream never dips into
                // the ground.
                path[i] = new Vec3(mouth.x + Math.cos(a) * r, Math.max(feet().y + 0.12, y),
                        mouth.z + Math.sin(a) * r);
            }
            FxGeometry.ribbon(p, cam, L, U, path, (float) (reach() * 0.24), 0.02f,
                    HIDE_TAUT, WHITE, 0.07f * live * fade, 0.45f * live * fade);
        }
    }

    /* The swollen hide: three latitude bands, straps running from the feet to
       head height, two belts and a ring on the ground. */
    private void tautHide(VertexConsumer p, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float f = swell(t);
        // Nothing is drawn before the swell starts unless a stage pulse is still active.
        if (f <= 0.01f && stagePulse <= 0.01f) return;
        float lit = (0.28f + 0.30f * f + 0.35f * stagePulse) * fade;
        int color = FxGeometry.lerpColor(HIDE, HIDE_TAUT, f * 0.7f + stagePulse * 0.3f);
        double r = hideRadius(t);
        Vec3 drum = new Vec3(center().x, feet().y + height() * 0.5, center().z);
        // The latitude bands, clipped so they stay above the ground.
        for (int b = 0; b < SKIN_LAT.length; b++) {
            double band = r * (b == 1 ? 1.12 : 1.0); // the belly hangs wider.
            // Raising the lower latitude clips the band at ground level. A band whose whole range
            // lies below the ground is skipped by the next line.
            float low = Math.max(SKIN_LAT[b][0], skinFloor(drum.y, band));
            if (low >= SKIN_LAT[b][1] - 0.02f) continue;
            FxGeometry.sphereBand(p, cam, drum, UP, (float) band, low, SKIN_LAT[b][1],
                    SKIN_RINGS[b], SKIN_SIDES, HIDE, HIDE_TAUT, SKIN_ALPHA[b] * lit, SKIN_ALPHA[b] * lit);
        }
        // Straps from the feet up over the hide, slowly rolling around it.
        for (int i = 0; i < STRAPS; i++) {
            Vec3[] path = new Vec3[STRAP_POINTS];
            for (int q = 0; q < STRAP_POINTS; q++) {
                path[q] = strapPoint(i, q, t);
            }
            FxGeometry.ribbon(p, cam, L, U, path, 0.07f, 0.07f, color, HIDE_TAUT,
                    lit * 0.7f, lit);
        }
        // Two belts around the hide at fixed heights.
        float belt = (0.40f + 0.15f * f + 0.20f * stagePulse) * fade;
        for (int b = 0; b < BELT_HEIGHT.length; b++) {
            Vec3 at = new Vec3(center().x, feet().y + height() * BELT_HEIGHT[b], center().z);
            // Each belt is a thin band of ±0.10 rad on a sphere 6% wider than the hide, so it sits
            // just outside the hide surface.
            FxGeometry.sphereBand(p, cam, at, UP, (float) (r * 1.06), -0.10f, 0.10f, 2, SKIN_SIDES,
                    HIDE, HIDE, belt, belt);
        }
        // Ground ring, tightening as the hide swells and flaring on take.
        Vec3 ft = feet();
        // The ring radius goes from 1.62x reach when slack to 1.20x reach when fully taut.
        FxGeometry.ring(p, cam, ft.x, ft.y + 0.04, ft.z, (float) (reach() * (1.62 - 0.42 * f)),
                0.10f, AMBER, (0.16f + 0.22f * stagePulse) * fade, 28);
    }

    /* Point q of strap i: from the feet up to head height, bowing out to the
       hide radius at mid-height. */
    private Vec3 strapPoint(int i, int q, float t) {
        double a = i * (Math.PI * 2 / STRAPS) + t * 0.008; // slow endless roll.
        double u = q / (double) (STRAP_POINTS - 1);
        double bow = Math.sin(u * Math.PI);
        // At the ends (u=0 and u=1) the strap hugs 26% of the radius; at mid-height it reaches 98%
        // of the hide radius.
        double r = hideRadius(t) * 0.98 * (0.26 + 0.74 * bow);
        double y = feet().y + 0.06 + height() * u * 0.97;
        return new Vec3(center().x + Math.cos(a) * r, y, center().z + Math.sin(a) * r);
    }

    /* Lowest latitude a band of this radius may reach without dipping below
       the ground. */
    private float skinFloor(double centerY, double radius) {
        // s is the sine of the latitude at ground level plus 0.06, relative to the band centre.
        // The radius floor of 0.05 avoids dividing by a near-zero radius.
        double s = -(centerY - feet().y - 0.06) / Math.max(0.05, radius);
        // Clamped to [-1, 1] before asin. When the ground is beyond the sphere, the floor is ±π/2,
        // so either nothing is clipped or the whole band is dropped.
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0, s)));
    }

    /* The orb: a faint core, a brighter front cap with a bead, three hoops
       spinning around it and a soft glow. */
    private void orb(VertexConsumer p, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float r = orbRadius(t);
        if (r <= 0.02f) return;
        Vec3 c = orbSeat();
        Vec3 fwd = facing();
        float a = fade;
        // Faint core.
        FxGeometry.sphereBand(p, cam, c, UP, r, -HALF_PI, HALF_PI, 4, 16, AMBER_DEEP, AMBER, 0.30f * a, 0.42f * a);
        // Front cap + the bead facing the user's front.
        FxGeometry.sphereBand(p, cam, c, fwd, r * 1.04f, 0.12f, HALF_PI, 3, 16, AMBER, WHITE, 0.55f * a, 0.8f * a);
        // The bead sits just past the cap surface along the facing, so it stays in front of the
        // cap.
        FxGeometry.disc(p, cam, c.add(fwd.scale(r * 1.02)), fwd, r * 0.55f, 14, WHITE, AMBER, 0.55f * a, 0);
        // Three hoops spinning around the orb.
        double spin = t * 0.055;
        for (int i = 0; i < ORB_HOOPS; i++) {
            boolean lead = i == 0;
            // Hoop planes are spaced π/3 apart in azimuth. Since each hoop is a full circle, three
            // hoops cover the orb evenly.
            orbHoop(p, cam, L, U, c, r * 1.06f, spin + i * (Math.PI / ORB_HOOPS), 0.055f,
                    lead ? WHITE : AMBER, (lead ? 0.60f : 0.35f) * a);
        }
        FxGeometry.puff(p, cam, L, U, c.x, c.y, c.z, r * 1.9f, AMBER, AMBER_DEEP, 0.18f * a, 12);
    }

    /* One hoop: a vertical circle of radius `r` around `c` in the plane at
       `azimuth`, drawn as a ribbon of width `width`. */
    private void orbHoop(VertexConsumer p, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 c, float r, double azimuth, float width, int color, float alpha) {
        Vec3 d = new Vec3(Math.cos(azimuth), 0, Math.sin(azimuth));
        Vec3[] pts = new Vec3[HOOP_POINTS];
        for (int p2 = 0; p2 < HOOP_POINTS; p2++) {
            // The last point repeats the first (a = 2π), which closes the ribbon loop.
            double a = (Math.PI * 2) * p2 / (double) (HOOP_POINTS - 1);
            pts[p2] = c.add(d.scale(Math.cos(a) * r)).add(0, Math.sin(a) * r, 0);
        }
        FxGeometry.ribbon(p, cam, L, U, pts, width, width, color, color, alpha, alpha);
    }

    /* The counter: three pip sockets; unlit ones show a crossed ring, lit ones
       glow and flare when they light up. */
    private void counter(VertexConsumer p, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The counter opens 2 ticks before the orb seats and is fully open 4 ticks later.
        if (t < orbAt - 2) return;
        float open = smooth((t - (orbAt - 2)) / 4f);
        if (open <= 0.02f) return;
        float socket = (float) (reach() * 0.16);
        Vec3 left = new Vec3(L.x, L.y, L.z), up = new Vec3(U.x, U.y, U.z);
        for (int i = 0; i < PIPS; i++) {
            Vec3 at = pipSeat(i);
            // litPips sockets are lit from the bottom seat upward.
            boolean lit = i < litPips;
            if (!lit) {
                float rim = socket * 0.80f * open;
                MoveFxDraw.camRing(p, cam, L, U, at, rim, 0.035f, PIP_SOCKET, 0.30f * open * fade, 14);
                for (int b = 0; b < 2; b++) { // cross inside the empty socket.
                    double a = Math.PI / 4 + b * (Math.PI / 2);
                    FxGeometry.segment(p, cam, L, U,
                            MoveFxDraw.onRing(at, left, up, rim, a),
                            MoveFxDraw.onRing(at, left, up, rim, a + Math.PI), 0.02f, PIP_SOCKET, 0.35f * open * fade);
                }
            } else {
                MoveFxDraw.camRing(p, cam, L, U, at, socket * open, 0.035f, PIP, 0.75f * open * fade, 14);
                float flare = 1 + 0.5f * pipFlash;
                FxGeometry.sphereBand(p, cam, at, UP, socket * 0.6f * flare, -HALF_PI, HALF_PI, 2, 10,
                        PIP, WHITE, 0.7f * fade, 0.9f * fade);
                if (pipFlash > 0.04f)
                    MoveFxDraw.camRing(p, cam, L, U, at, socket * (1.2f + 1.8f * (1 - pipFlash)), 0.03f,
                            WHITE, 0.7f * pipFlash * fade, 14);
            }
        }
    }
}
