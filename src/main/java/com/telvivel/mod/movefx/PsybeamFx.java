package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psybeam: a spectral bead coalesces in front of the caster inside a cage of
 * spinning light-hoops, then fires a hue-cycling ray with a white core. On
 * landing the target's head is wrapped in precessing latitude bands with a
 * corona of lobes and a WOOZY reaction; at the unravel beat the wrap comes
 * undone into counter-spinning peels that dilate and thin to nothing while
 * fine motes settle above the head.
 *
 * <p>Beats are laid out on a 46-tick nominal grid and prorated to the actual
 * duration. Every point that could reach the ground is clamped above the
 * target's floor plane.
 */
final class PsybeamFx extends AbstractMoveFx {

    // ── timing grid (ticks, of NOMINAL) ─────────────────────────────────────
    private static final int NOMINAL = 46;
    private static final int BEAD_END_N = 14;    // bead formed, the ray fires after this
    private static final int LAND_N = 28;        // the ray strikes and wraps the mass
    private static final int UNRAVEL_N = 38;     // the wrap comes undone
    private static final int MOVE_END_N = 46;    // settled

    // ── palette ─────────────────────────────────────────────────────────────
    private static final int CORE = 0xFFFFFFFF;      // white-hot
    private static final int FRINGE = 0xFF8A4BE8;    // violet dispersion edge
    private static final int FRINGE_DEEP = 0xFF2B1058; // deep violet dispersion edge

    // ── budget (NOMINAL grid) ───────────────────────────────────────────────
    private static final int BANDS = 20;         // hue segments along the ray
    private static final int BAND_SIDES = 8;
    private static final double HUE_SPAN = 1.6;  // hue offset from bead to tip along the ray
    private static final double HUE_RATE = 0.055; // wheel turns per tick (~1 per second)

    private static final int OPEN_TICKS = 3;

    // ── geometry ────────────────────────────────────────────────────────────
    private static final int BEAD_HOOPS = 3;     // the cage of light-hoops around the bead
    private static final int HOOP_JOINTS = 14;   // segments per hoop
    private static final int HOOP_SIDES = 3;     // sparse tube so the bead stays a PRESENCE
    private static final int WRAP_RINGS = 7;     // latitude bands winding the mass
    private static final int WRAP_SIDES = 14;
    private static final int WRAP_LOBES = 8;     // corona surge lobes over the wrap
    private static final int LOBE_SIDES = 6;
    private static final double LOBE_REACH = 2.6; // lobe length as a multiple of the wrap radius
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double GROUND_CLEAR = 0.2; // nothing renders below floor + this

    private final int beadEnd;
    private final int landAt;
    private final int unravelAt;
    private final int moveEnd;
    private final double floorY;

    /** One unravel peel — a band given a fold tilt, a spin, a hue and a start tick. */
    private static final class Peel {
        double tilt;   // fold axis tilt from UP
        double spin;   // precession speed
        double hue;    // wheel phase offset
        int born;      // tick the peel starts
        float radius;  // band radius
    }

    private final List<Peel> peels = new ArrayList<>();
    private boolean fired;
    private boolean landed;
    private boolean unravelled;
    private float wrapGlow; // 1 → corona swell on landing, decayed in onTick

    PsybeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.beadEnd = Math.max(2, beat(BEAD_END_N));
        // Each later beat is pushed at least 6 ticks past the previous one, so a very short
        // duration still keeps the phases ordered: bead, then land, then unravel, then end.
        this.landAt = Math.max(beadEnd + 6, beat(LAND_N));
        this.unravelAt = Math.max(landAt + 6, beat(UNRAVEL_N));
        // The end beat is capped at the real duration, so it can fall closer than 6 ticks after
        // unravelAt, or even at or before it, when the duration is short.
        this.moveEnd = Math.min(duration, Math.max(unravelAt + 6, beat(MOVE_END_N)));
        this.floorY = targetBox.minY;
    }

    /** A NOMINAL-grid beat carried to this animation's real length. */
    private int beat(int nominal) {
        // Integer multiply happens before the float divide, so nominal * duration must stay within
        // int range. Example: duration 23 puts beat 14 at round(14*23/46f) = 7. The result is
        // never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The spectral wheel at {@code turn} (one full cycle per whole turn). */
    private static int hue(double turn) {
        // The double modulo keeps negative turns on the wheel. For example, -0.25 maps to 0.75,
        // which gives h = 4.5, the blue-to-magenta sextant.
        double h = (turn % 1.0 + 1.0) % 1.0 * 6.0;
        int s = (int) Math.floor(h);
        double f = h - s;
        // Channels swing between 48 and 255 rather than 0 and 255, so no hue ever drops to pure
        // black in a channel. The wheel is also continuous: with f = 0 and f = 1, adjacent
        // sextants meet on the same colour.
        int hi = 255, lo = 48;
        int up = (int) (lo + (hi - lo) * f);
        int dn = (int) (hi - (hi - lo) * f);
        return switch (s) {
            case 0 -> pack(hi, up, lo);   // red → yellow
            case 1 -> pack(dn, hi, lo);   // yellow → green
            case 2 -> pack(lo, hi, up);   // green → cyan
            case 3 -> pack(lo, dn, hi);   // cyan → blue
            case 4 -> pack(up, lo, hi);   // blue → magenta
            default -> pack(hi, lo, dn);  // magenta → red
        };
    }

    private static int pack(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Wheel turns over ticks — a steady spectral cycle, about one per second. */
    private double wheel(float t) {
        return t * HUE_RATE;
    }

    /** Sound pitch from the wheel phase, in {@code [low, low+span)}. */
    private float wheelPitch(double turn, float low, float span) {
        // This uses the same wrap as hue(), so a negative turn still lands in [low, low+span).
        // Example: turn 0.5, low 0.75, span 1.15 gives pitch 1.325.
        return low + (float) ((turn % 1.0 + 1.0) % 1.0) * span;
    }

    // ── geometry helpers ────────────────────────────────────────────────────
    /** Size reference for the bead and ray: caster height above the floor, capped by distance, at least 0.9. */
    private double casterReach() {
        // The cap by 0.6 × surfaceDist keeps the bead and bore small when the target is close. The
        // 0.9 floor applies even when the caster stands below the target's floor, where source.y -
        // floorY is negative.
        return Math.max(0.9, Math.min(source.y - floorY, surfaceDist * 0.6));
    }

    /** Metres from the muzzle where the bead hangs and the ray begins — at most half the way to the mass. */
    private double beadOffset() {
        // The min is applied last, so with a short surfaceDist the bead sits at exactly half the
        // distance, even if that is under 0.28 m.
        return Math.min(surfaceDist * 0.5, Math.max(0.28, casterReach() * 0.22));
    }

    /** The bead, where the ray starts. */
    private Vec3 bead() {
        return source.add(dir.scale(beadOffset()));
    }

    /** The bead's radius. */
    private float beadRadius() {
        return (float) Math.max(0.16, casterReach() * 0.15);
    }

    /** The ray bore (radius of the chromatic tube as it flies). */
    private float bore() {
        return (float) Math.max(0.17, casterReach() * 0.16);
    }

    /** The mass's head — the wrap sits ON the body, not on the platform. */
    private Vec3 head() {
        // 18% down from the top of the box. For a 2.0 m tall box, that is 0.36 m below maxY.
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.18, targetCenter.z);
    }

    /** The mass's body radius for wrap / corona sizing. */
    private double bodyR() {
        // This is half the wider horizontal side, at least 0.55. A 0.6 m wide box still gets 0.55.
        return Math.max(0.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    // ── the per-tick beats ──────────────────────────────────────────────────
    @Override
    protected void onTick() {
        // The channel is held until landAt, which is the same tick land() fires the strike.
        if (age == 1) { // the channel opens at the cast point
            channelSelf(landAt);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.9f);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.25f);
        }
        // Every later beat is skipped while the bead forms. The return keeps fire() from running
        // before beadEnd has passed.
        if (age <= beadEnd) {
            formBead();
            return;
        }
        // Each phase is guarded by its own flag, so fire, land and unravel each run exactly once,
        // even if a tick jumps past a beat.
        if (!fired) fire();
        if (age < unravelAt) pour();
        if (!landed && age >= landAt) land();
        if (landed && age < unravelAt) wear();
        if (!unravelled && age >= unravelAt) unravel();
        if (unravelled) settle();
        // The glow decays every tick after the bead phase. After about 33 ticks, 0.9^n falls below
        // the 0.03 draw threshold used in renderCore.
        wrapGlow *= 0.90f;
    }

    /** BREW — pull the spectral stuff into the bead. */
    private void formBead() {
        // The gather strength ramps from 0.3 to 0.7 as age goes from 0 to beadEnd.
        float into = 0.3f + 0.4f * ((float) age / beadEnd);
        gatherSelf(into);
        Vec3 at = bead();
        if (age % 3 == 0) { // bell clicks pitched by the wheel
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, wheelPitch(wheel(age), 0.75f, 1.15f));
        }
        // motes drawn inward from a shrinking shell around the bead
        for (int i = 0; i < 3; i++) {
            // The shell radius shrinks 0.06 beadRadius per tick from 2.2× and bottoms out at 0.6×
            // (age ≥ 27). Velocity points back along the offset, so motes head into the bead.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(beadRadius() * Math.max(0.6, 2.2 - age * 0.06));
            mote(at.add(out), out.normalize().scale(-0.07), 7 + rnd.nextInt(4), 0.045f * scale,
                    hue(wheel(age) + i * 0.33), CORE, 0.0f, 0.94f);
        }
    }

    /** THE THRUST — the caster recoils and the ray leaves the bead. */
    private void fire() {
        fired = true;
        thrustSelf(0.0f);
        sound(source, SoundEvents.CONDUIT_ATTACK_TARGET, 0.85f, 1.1f);
        sound(source, SoundEvents.BLAZE_SHOOT, 0.65f, 1.75f);
        traumaNear(0.12f, 22.0);
    }

    /** While the ray runs — the caster braces and motes stream along the ray. */
    private void pour() {
        braceSelf(0.55f);
        if (age % 3 == 0) { // bit clicks along the ray, pitched by the wheel
            sound(source.add(dir.scale(surfaceDist * 0.45)), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, wheelPitch(wheel(age) * 2.0, 0.7f, 1.2f));
        }
        // The ray length excludes the bead offset and has a 0.3 m floor, so the stream still has
        // length when the target is almost touching the muzzle. renderBeam uses the same run.
        double run = Math.max(0.3, surfaceDist - beadOffset());
        // a thin stream of fresh motes feeds the live ray
        for (int i = 0; i < 2; i++) {
            // Motes are kept between 8% and 93% of the ray, clear of both ends.
            double along = 0.08 + rnd.nextDouble() * 0.85;
            Vec3 on = bead().add(dir.scale(run * along));
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(bore() * 1.7);
            mote(on.add(out), out.scale(0.06).add(dir.scale(0.16)), 7 + rnd.nextInt(5), 0.045f * scale,
                    hue(wheel(age) + along * HUE_SPAN), FRINGE, 0.0f, 0.95f);
        }
    }

    /** THE IMPACT — the target reacts WOOZY and the wrap begins. */
    private void land() {
        landed = true;
        wrapGlow = 1.0f;
        strikeTarget(1.3f, React.WOOZY);
        traumaNear(0.7f, 30.0);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.7f);
        sound(impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.9f, 0.6f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.55f);
        // a bright outward bloom from the head as the bands bite around it
        for (int i = 0; i < 30; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = aroundAim(a).add(jitter(0.4)).normalize();
            // Each of the 30 motes takes a hue stepped 1/30 turn apart, so together they span the
            // whole wheel once.
            mote(head().add(out.scale(bodyR() * 0.7)), out.scale(0.12 + rnd.nextDouble() * 0.16),
                    12 + rnd.nextInt(10), 0.05f * scale, hue(wheel(age) + i / 30.0), CORE, 0.003f, 0.95f);
        }
    }

    /** WRAPPED — the target is held while motes crackle on its body. */
    private void wear() {
        pressTarget(0.35f);
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.04), 9, 0.045f * scale, hue(wheel(age) * 1.4),
                    FRINGE, 0.0f, 0.94f);
        }
        if (age % 4 == 0) {
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, wheelPitch(wheel(age) * 1.4, 0.65f, 1.2f));
        }
    }

    /** THE UNRAVEL — the wrap comes undone into staggered peels. */
    private void unravel() {
        unravelled = true;
        sound(head(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.7f);
        sound(head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.6f);
        // Only WRAP_LOBES-1 peels are made (7). The stagger divisor WRAP_LOBES-2 makes the last
        // peel start 35% of the way from unravelAt to moveEnd.
        for (int i = 0; i < WRAP_LOBES - 1; i++) { // peels staggered in start tick and offset in fold tilt
            Peel p = new Peel();
            p.born = unravelAt + Math.round(i * (moveEnd - unravelAt) * 0.35f / (WRAP_LOBES - 2));
            // Tilts are centred around zero: i = 0..6 gives -1.02 to +1.02 rad. Peels with
            // negative tilt drift down, as seen in renderPeels.
            p.tilt = (i - (WRAP_LOBES - 2) * 0.5) * 0.34;
            // Even peels spin one way and odd peels the other, and later peels spin faster.
            p.spin = (i % 2 == 0 ? 1 : -1) * (0.05 + i * 0.012);
            p.hue = i * (HUE_SPAN / (WRAP_LOBES - 1));
            p.radius = (float) (bodyR() * (0.55 + i * 0.09));
            peels.add(p);
        }
    }

    /** SETTLE — the bell fades and falls in pitch while motes drift above the head. */
    private void settle() {
        // The Math.max(1, ...) guards the division when moveEnd is not after unravelAt. k is
        // clamped to 1, so volume reaches zero and pitch falls to 0.65.
        float k = Math.min(1.0f, (float) (age - unravelAt) / Math.max(1, moveEnd - unravelAt));
        if (age % 3 == 0) {
            sound(head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f * (1.0f - k), 1.45f - k * 0.8f);
        }
        if (age % 2 == 0) { // the corona dissolving to fine motes
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(head().add(out.scale(bodyR() * 1.1)), out.scale(0.05).add(0.0, 0.02, 0.0),
                    14 + rnd.nextInt(8), 0.04f * scale, hue(wheel(age)), FRINGE, -0.002f, 0.96f);
        }
    }

    // ── the frame ───────────────────────────────────────────────────────────
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        renderBead(buffer, cam, left, up, t);
        renderBeam(buffer, cam, t);
        renderWrap(buffer, cam, t);
        renderPeels(buffer, cam, t);
        if (wrapGlow > 0.03f) { // the landing corona expanding around the head
            // bloom rises from 0 to 1 as the glow decays, so the ring widens from 1× to 3.4× bodyR
            // while it fades.
            float bloom = (1.0f - wrapGlow);
            MoveFxDraw.camRing(buffer, cam, left, up, head(),
                    (float) (bodyR() * (1.0 + 2.4 * bloom)), (float) (bodyR() * 0.09),
                    hue(wheel(t)), 0.50f * wrapGlow * fade, 22);
        }
    }

    /** The bead: a wheeling shell + the hoop cage, fading out shortly after the fire. */
    private void renderBead(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The bead fades in over 4 ticks, then out over 5 ticks after beadEnd.
        float on = t <= beadEnd ? Math.min(1.0f, t / 4.0f) : Math.max(0.0f, 1.0f - (t - beadEnd) / 5.0f);
        if (on <= 0.03f) return;
        Vec3 at = bead();
        float r = beadRadius();
        double w = wheel(t);
        // the bead's shell and a dim outer halo
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -POLE, POLE, 3, 10,
                hue(w), hue(w + 0.5), 0.75f * on * fade, 0.95f * on * fade);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 1.7f, -POLE, POLE, 2, 10,
                FRINGE_DEEP, FRINGE, 0.16f * on * fade, 0.22f * on * fade);
        // the cage: sparse hoops on counter-precessing axes, each a ring of tube segments
        for (int h = 0; h < BEAD_HOOPS; h++) {
            double tilt = 0.5 + h * 0.55;
            double spin = t * (h % 2 == 0 ? 0.16 : -0.13) + h * 2.0;
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(spin));
            Vec3[] f = planeOf(axis);
            int c = hue(h / (double) BEAD_HOOPS);
            double rad = r * (1.9 + h * 0.5);
            float tube = r * 0.11f;
            for (int j = 0; j < HOOP_JOINTS; j++) {
                Vec3 p0 = ringPoint(at, f, rad, Math.PI * 2.0 / HOOP_JOINTS * j);
                Vec3 p1 = ringPoint(at, f, rad, Math.PI * 2.0 / HOOP_JOINTS * (j + 1));
                FxGeometry.cylinder(buffer, cam, p0, p1, tube, tube, HOOP_SIDES,
                        c, CORE, 0.60f * on * fade, 0.75f * on * fade);
            }
        }
        // a soft glow around the bead
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y, at.z, r * 1.4f,
                hue(w), FRINGE, 0.20f * on * fade, 12);
    }

    /** The ray from the bead toward the target, growing out over three ticks. */
    private void renderBeam(VertexConsumer buffer, Vec3 cam, float t) {
        float env = envelope(t);
        if (env <= 0.02f) return;
        Vec3 from = bead();
        double run = Math.max(0.3, surfaceDist - beadOffset());
        // reach is 0 at beadEnd and hits 1 three ticks later. The fringe, bands, core and nose are
        // all cut at the same tip.
        float reach = Math.min(1.0f, (t - beadEnd) / OPEN_TICKS); // the ray flies out in ~3 ticks
        if (reach <= 0.01f) return;
        float r = bore();
        double w = wheel(t);
        // a wide dim fringe sleeve, hue-wheeled segments along the flight,
        // and a tight white core down the axis
        Vec3 tip = from.add(dir.scale(run * reach));
        FxGeometry.cylinder(buffer, cam, from, tip, r * 2.0f, r * 2.3f, 8,
                FRINGE_DEEP, FRINGE, 0.15f * env * fade, 0.10f * env * fade);
        for (int i = 0; i < BANDS; i++) {
            double u0 = i / (double) BANDS;
            // Bands past the current reach are skipped, and the last drawn band is trimmed to end
            // at the tip.
            if (u0 >= reach) break;
            double u1 = Math.min((i + 1) / (double) BANDS, reach);
            Vec3 a = from.add(dir.scale(run * u0));
            Vec3 b = from.add(dir.scale(run * u1));
            FxGeometry.cylinder(buffer, cam, a, b, r * 1.35f, r * 1.35f, BAND_SIDES,
                    hue(w + u0 * HUE_SPAN), hue(w + u1 * HUE_SPAN), 0.48f * env * fade, 0.48f * env * fade);
        }
        FxGeometry.cylinder(buffer, cam, from, tip, r * 0.45f, r * 0.5f, 8,
                CORE, CORE, 0.90f * env * fade, 0.90f * env * fade);
        // a white-hot nose at the ray's tip
        FxGeometry.disc(buffer, cam, tip, dir, r * 1.5f, 8, CORE, hue(w + HUE_SPAN), 0.55f * env * fade, 0.1f * env * fade);
    }

    /** 0 before the fire, 1 across the flight and the hold, fading through the unravel. */
    private float envelope(float t) {
        if (t <= beadEnd) return 0.0f;
        // The envelope ramps in over 2 ticks after the fire and out over 4 ticks after unravelAt.
        float in = Math.min(1.0f, (t - beadEnd) / 2.0f);
        float out = (t >= unravelAt) ? Math.max(0.0f, 1.0f - (t - unravelAt) / 4.0f) : 1.0f;
        return in * out;
    }

    /** The wrap: precessing latitude bands + corona lobes, hue turning faster. */
    private void renderWrap(VertexConsumer buffer, Vec3 cam, float t) {
        if (!landed) return;
        // The wrap fades in over 3 ticks from landAt and out over 3 ticks from unravelAt, so it
        // has vanished well before the peels grow.
        float on = (t < unravelAt)
                ? Math.min(1.0f, (t - landAt) / 3.0f)
                : Math.max(0.0f, 1.0f - (t - unravelAt) / 3.0f);
        if (on <= 0.03f) return;
        Vec3 h = head();
        // The wrap radius is the smaller of 0.95 bodyR and 22% of the box height, but never below
        // 0.3.
        float r = (float) Math.max(0.3, Math.min(bodyR() * 0.95, targetBox.getYsize() * 0.22));
        double w = wheel(t) * 1.4; // the hue turns FASTER over the wrap
        // latitude bands around the head, each its own hue on its own
        // precessing axis, brightest at the equator
        for (int i = 0; i < WRAP_RINGS; i++) {
            // Each band covers an equal slice of latitude from pole to pole. Seven bands give
            // about 0.449 rad each.
            float lat0 = -POLE + 3.1416F * i / WRAP_RINGS;
            float lat1 = -POLE + 3.1416F * (i + 1) / WRAP_RINGS;
            int c = hue(w + i * (HUE_SPAN / WRAP_RINGS));
            // The band alpha follows sin over the band centres, so it peaks near the equator and
            // is lowest at the poles.
            float edge = (float) Math.sin((i + 0.5) / WRAP_RINGS * Math.PI);
            float a = (0.25f + 0.35f * edge) * on * fade;
            FxGeometry.sphereBand(buffer, cam, h, wrapAxis(i, t), r, lat0, lat1,
                    1, WRAP_SIDES, c, c, a, a);
        }
        // the corona surge — tapering lobes streaming outward over the wrap,
        // every tip clamped above the floor plane
        for (int i = 0; i < WRAP_LOBES; i++) {
            double a = t * 0.07 + i * (Math.PI * 2.0 / WRAP_LOBES);
            double lat = Math.sin(t * 0.05 + i) * 0.7;
            Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
            Vec3 base = h.add(out.scale(r * 0.8));
            // Only the tip is clamped, since a lobe can point downward up to 0.7 rad and reach
            // LOBE_REACH + 0.35 radii out.
            Vec3 tipAt = clampAbove(h.add(out.scale(r * (LOBE_REACH + 0.35 * Math.sin(t * 0.18 + i)))));
            FxGeometry.cylinder(buffer, cam, base, tipAt, r * 0.24f, 0.0f, LOBE_SIDES,
                    hue(w + i / (double) WRAP_LOBES), CORE, 0.55f * on * fade, 0.0f);
        }
    }

    /** An independent precession axis per wrap band. */
    private static Vec3 wrapAxis(int i, float t) {
        double tilt = 0.35 + (i % 3) * 0.30;
        double prec = t * (0.03 + i * 0.011) + i * 1.7;
        return new Vec3(Math.sin(tilt) * Math.cos(prec), Math.cos(tilt), Math.sin(tilt) * Math.sin(prec));
    }

    /** The unravel: each peel is a spinning hoop that tilts further, widens and thins to nothing. */
    private void renderPeels(VertexConsumer buffer, Vec3 cam, float t) {
        if (peels.isEmpty()) return;
        Vec3 h = head();
        for (Peel p : peels) {
            // k runs from 0 at the peel's born tick to 1 at moveEnd. The denominator is at least
            // 1, so a peel born at or after moveEnd still divides safely.
            float k = (t - p.born) / Math.max(1.0f, (float) (moveEnd - p.born));
            if (k <= 0.0f) continue;
            float left = Math.max(0.0f, 1.0f - k); // the peel thins away over its life
            if (left <= 0.02f) continue;
            // the tilt opens further over the peel's life while the hoop precesses
            double tilt = p.tilt * (1.0 + k * 2.2);
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(p.spin * t), Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(p.spin * t));
            Vec3[] f = planeOf(axis);
            // The centre drifts vertically with the sign of the tilt and is clamped, so a
            // downward-drifting peel stops at the floor plane.
            Vec3 centre = clampAbove(h.add(0.0, p.tilt * 1.6 * bodyR() * k, 0.0)); // drifts up or down with the tilt
            double rad = p.radius * (1.0 + k * 1.6); // dilates
            float tube = p.radius * 0.10f * left;
            int c = hue(wheel(t) + p.hue);
            for (int j = 0; j < HOOP_JOINTS; j++) {
                Vec3 p0 = ringPoint(centre, f, rad, Math.PI * 2.0 / HOOP_JOINTS * j);
                Vec3 p1 = ringPoint(centre, f, rad, Math.PI * 2.0 / HOOP_JOINTS * (j + 1));
                FxGeometry.cylinder(buffer, cam, p0, p1, tube, tube, HOOP_SIDES,
                        c, CORE, 0.55f * left * fade, 0.70f * left * fade);
            }
        }
    }

    // ── vector helpers ──────────────────────────────────────────────────────
    /** An orthonormal plane perpendicular to {@code axis}, as {u, v}; a degenerate axis falls back to UP. */
    private static Vec3[] planeOf(Vec3 axis) {
        Vec3 up = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // The reference vector switches to X when the axis is nearly vertical, which avoids a
        // near-zero cross product.
        Vec3 ref = Math.abs(up.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = up.cross(ref).normalize();
        Vec3 v = up.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    private static Vec3 ringPoint(Vec3 centre, Vec3[] f, double radius, double angle) {
        return centre.add(f[0].scale(Math.cos(angle) * radius)).add(f[1].scale(Math.sin(angle) * radius));
    }

    /** Keeps a point at least GROUND_CLEAR above the floor plane. */
    private Vec3 clampAbove(Vec3 p) {
        double floor = floorY + GROUND_CLEAR;
        return p.y < floor ? new Vec3(p.x, floor, p.z) : p;
    }
}
