package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spicy Extract: the caster presses a bead of oil at the mouth, pours it as an arcing jet onto the
 * target, the target soaks with splat marks, drips, smoke and a heat shimmer, and a short residue
 * fades out at the end.
 */
final class SpicyExtractFx extends AbstractMoveFx {

    /** Oil colours: orange core, deep red-orange, pale gloss. */
    private static final int EXTRACT = 0xFFFF7A1C, EXTRACT_DEEP = 0xFFD8380A, GLOSS = 0xFFFFF0D8;
    /** Drip palette: olive sap and lime. */
    private static final int SAP = 0xFF8FA83C, LIME = 0xFFB6F04A;
    /** Scorch smoke: dark brown haze. */
    private static final int HAZE = 0xFF6E3A14;

    /** Phase ends on a nominal 50-tick timeline, scaled to the actual duration. */
    private static final int NOMINAL = 50, PRESS_END_N = 12, JET_END_N = 26, SOAK_END_N = 38;
    /** Ticks the jet takes to cross from the lip to the impact point. */
    private static final float CROSS_TICKS = 3f;
    /** Jet cylinder segments and sides. */
    private static final int JET_SEGS = 14, JET_SIDES = 5;
    /** Arc height of the jet as a fraction of its length. */
    private static final double LOFT = 0.13;
    /** Pulse wavenumber along the jet and its phase speed per tick. */
    private static final double PULSE_WAVE = 7.0, PULSE_SPEED = 0.55;
    /** Peak bore swell as a fraction of radius. */
    private static final float PULSE_DEPTH = 0.30f;
    /** Press bead radius fraction of reach; bore base radius fraction of reach. */
    private static final double BEAD_R = 0.110, BORE_R = 0.045;
    /** Yaw samples of the target's body profile and its clamps relative to the hull. */
    private static final int PROFILE_YAWS = 12;
    private static final double PROFILE_MIN = 0.45, PROFILE_MAX = 1.6;
    /** Splats born on landing; offset past the skin, base radius and yaw spread around the facing side. */
    private static final int SPLATS = 8;
    private static final double SKIN_PROUD = 1.03, SPLAT_R = 0.13, SPLAT_SPREAD = 1.15;
    /** Heat shimmer strands and their segments. */
    private static final int SHIMMER_STRANDS = 5, SHIMMER_SEGS = 6;
    /** The heat band bracketing the hull at mid height. */
    private static final double BAND_CLEAR = 1.18;
    private static final int BAND_RINGS = 2, BAND_SIDES = 16;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Outward yaw, body-height fraction, size, born tick. */
    private record Splat(double yaw, double heightF, double size, int born) {}
    private final List<Splat> splats = new ArrayList<>(SPLATS);

    private final double[] profile = new double[PROFILE_YAWS];
    private final boolean[] profiled = new boolean[PROFILE_YAWS];
    private int profileTick = Integer.MIN_VALUE;

    private final int pressEnd, jetEnd, soakEnd;

    /** Per-tick cached target box and caster reach. */
    private AABB victimNow;
    private double reachNow;

    private boolean pressed, poured, landed;
    private float bead, heat;

    SpicyExtractFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        pressEnd = beat(PRESS_END_N);
        // Jet end is held at least 6 ticks past the press and at least 8 ticks before the end, so
        // the 4-tick jet fade-out and the soak still fit. With a 50-tick duration it is 26; with
        // 20 ticks it is min(12, max(11, 10)) = 11.
        jetEnd = Math.min(duration - 8, Math.max(pressEnd + 6, beat(JET_END_N)));
        // Soak end is held at least 6 ticks past the jet and 2 ticks before the end, so the
        // residue always gets a tick or two. With a 20-tick duration: min(18, max(17, 15)) = 17.
        soakEnd = Math.min(duration - 2, Math.max(jetEnd + 6, beat(SOAK_END_N)));
    }

    /**
     * Scales a nominal tick onto the real duration, rounded and never below 1. For example 12 of
     * 50 on a 30-tick move gives round(7.2) = 7.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** The caster's box: posed, else drawn, else a box around the source. */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity u = userEntity();
        return u != null ? drawnBox(u) : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.4, 0.5));
    }

    private double measureReach() {
        AABB b = measureCaster();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box falls back to a reach of 1.0, so the bead and bore radii never collapse
        // to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    /**
     * Uses the value cached this tick and measures afresh only before the first tick has run, for
     * example when rendering comes first.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** The target's box, posed unless the move missed. */
    private AABB measureVictim() {
        // A missed move uses the unposed target box, so the effects stay where the strike was
        // aimed.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    private double victimHalf() {
        AABB vb = victim();
        return Math.max(0.12, Math.max(vb.getXsize(), vb.getZsize()) * 0.5);
    }

    /** Distance from the target's centre to its box wall along (cos, sin) of the yaw. */
    private double hullR(double yaw) {
        AABB vb = victim();
        double c = Math.abs(Math.cos(yaw)), s = Math.abs(Math.sin(yaw));
        double hx = Math.max(0.12, vb.getXsize() * 0.5), hz = Math.max(0.12, vb.getZsize() * 0.5);
        // An axis that is nearly parallel to the wall gets 1e9, so the other axis decides. Each
        // half-size is at least 0.12, so the result is never zero.
        double byX = c > 1e-4 ? hx / c : 1e9, byZ = s > 1e-4 ? hz / s : 1e9;
        return Math.min(byX, byZ);
    }

    /** The body surface distance toward yaw, interpolated from the per-tick profile. */
    private double hideR(double yaw) {
        measureProfile();
        // Converts the yaw into sample units: with 12 samples each step is 30 degrees, so a yaw of
        // 45 degrees reads halfway between samples 1 and 2.
        double at = yaw / (Math.PI * 2 / PROFILE_YAWS);
        double floor = Math.floor(at);
        double f = at - floor;
        // The second index wraps to 0 after the last sample so the interpolation closes the
        // circle. floorMod keeps negative yaws, such as the facing side minus the spread, in
        // range.
        int a = Math.floorMod((int) floor, PROFILE_YAWS), b2 = (a + 1 == PROFILE_YAWS) ? 0 : a + 1;
        return profile[a] * (1 - f) + profile[b2] * f;
    }

    /** Samples the body extent per yaw once a tick, clamped around the hull; unmeasured yaws use the hull. */
    private void measureProfile() {
        // Runs only once per tick; every hideR call after the first reuses the same samples.
        if (profileTick == age) return;
        profileTick = age;
        BodyVolume.Shape shape = bodyShape();
        Vec3 c = victim().getCenter();
        for (int i = 0; i < PROFILE_YAWS; i++) {
            double yaw = Math.PI * 2 / PROFILE_YAWS * i;
            double hull = hullR(yaw);
            double r = shape == null ? -1 : shape.extent(c.x, c.y, c.z, Math.cos(yaw), 0, Math.sin(yaw), null);
            if (r > 0) {
                // The shape's extent is clamped to 0.45 to 1.6 of the box wall, so one odd reading
                // cannot pull a splat deep inside the body or push it far off it.
                profile[i] = Math.max(hull * PROFILE_MIN, Math.min(hull * PROFILE_MAX, r));
                profiled[i] = true;
            } else if (!profiled[i]) profile[i] = hull;
        }
    }

    /** The caster's mouth, where the extract is pressed and poured from. */
    private Vec3 lip() { return mouth(); }

    private static float ease(float k) {
        float c = k < 0 ? 0 : k > 1 ? 1 : k;
        // Smoothstep on an input clamped to 0..1, so the ends are flat. For example 0.5 gives 0.5,
        // and 0.25 gives about 0.156.
        return c * c * (3 - 2 * c);
    }

    /** How far the jet has crossed toward the impact point, 0..1. */
    private float crossed(float t) {
        // The jet only starts once the press is over and reaches the target in CROSS_TICKS. With t
        // = pressEnd + 1.5 it is half way across.
        if (t <= pressEnd) return 0f;
        return Math.min(1f, (t - pressEnd) / CROSS_TICKS);
    }

    /** The point a fraction u along the arcing jet. */
    private Vec3 jetPoint(double u, Vec3 from, Vec3 to, double loft) {
        // The sine gives a loft of zero at both ends, so the arc always leaves the lip and lands
        // on the impact point, peaking at u = 0.5.
        return from.lerp(to, u).add(0, Math.sin(Math.PI * u) * loft, 0);
    }

    private double loft() { return lip().distanceTo(impactPoint) * LOFT; }

    /** Jet radius at u: tapering toward the tip, with a pulse travelling along it. */
    private float bore(double u, float t) {
        double pulse = Math.sin(u * PULSE_WAVE - t * PULSE_SPEED);
        // The radius tapers to 75% at the tip, and the pulse swells or pinches it by up to 30%.
        // The base radius is 0.045 of reach.
        return (float) (reach() * BORE_R * (1.0 - 0.25 * u) * (1.0 + PULSE_DEPTH * pulse));
    }

    /** Yaw of the target's side facing back toward the caster. */
    private double faceYaw() { return Math.atan2(-dir.z, -dir.x); }

    private Vec3 outward(double yaw) { return new Vec3(Math.cos(yaw), 0, Math.sin(yaw)); }

    /** A splat's point on the target's body at its height fraction. */
    private Vec3 splatAt(Splat s, AABB vb) {
        Vec3 c = vb.getCenter();
        double y = vb.minY + vb.getYsize() * s.heightF();
        return new Vec3(c.x, y, c.z).add(outward(s.yaw()).scale(hideR(s.yaw()) * SKIN_PROUD));
    }

    /** A splat's current radius, growing in over six ticks. */
    private float spread(Splat s, float t) {
        // A splat starts at 35% of its size at birth and reaches full size six ticks later.
        float k = ease((t - s.born()) / 6f);
        return (float) (hideR(s.yaw()) * SPLAT_R * s.size() * (0.35 + 0.65 * k));
    }

    @Override
    protected void onTick() {
        // Refresh the per-tick caches before the phase logic.
        victimNow = measureVictim();
        reachNow = measureReach();
        if (age <= pressEnd) { press(); return; }
        if (age <= jetEnd) { pour(); return; }
        if (age <= soakEnd) { soak(); return; }
        residue();
    }

    /** PRESS: self-channel, a bead growing at the lip, bubbling sounds and motes. */
    private void press() {
        if (!pressed) {
            pressed = true;
            // The self-channel lasts until just before the jet ends, covering both the press and
            // the pour.
            channelSelf(jetEnd - 1f);
            Vec3 at = lip();
            sound(at, SoundEvents.BOTTLE_FILL, 0.34f, 0.75f);
            sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.30f, 0.9f);
        }
        // The bead fills linearly and reaches 1 on the last press tick. pressEnd is at least 1, so
        // this never divides by zero.
        bead = Math.min(1f, bead + 1f / Math.max(1, (float) pressEnd));
        float k = (float) age / Math.max(1, pressEnd);
        if (age % 3 == 0) {
            sound(lip(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.11f, 1.15f + k * 0.5f);
        }
        // Motes at the bead's face, and motes rising off the caster's body.
        Vec3 head = lip().add(dir.scale(reach() * BEAD_R * 0.6));
        mote(head.add(jitter(reach() * 0.03)), dir.scale(0.006), 10, 0.030f * scale, EXTRACT, GLOSS, 0f, 0.94f);
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.02 + rnd.nextDouble() * 0.014, 0).add(jitter(0.006)),
                    16 + rnd.nextInt(8), 0.026f * scale, EXTRACT_DEEP, EXTRACT, 0f, 0.98f);
        }
    }

    /** POUR: the jet runs to the target; once it has crossed, the strike lands once and the splash goes on. */
    private void pour() {
        if (!poured) {
            poured = true;
            Vec3 at = lip();
            sound(at, SoundEvents.SLIME_ATTACK, 0.46f, 1.35f);
            sound(at, SoundEvents.SPLASH_POTION_THROW, 0.30f, 1.2f);
        }
        // The bead shrinks by 0.22 each pour tick, so it is gone within five ticks.
        bead = Math.max(0f, bead - 0.22f);
        pressTarget(0.3f);
        if (age % 2 == 0) {
            sound(lip(), SoundEvents.HONEY_BLOCK_SLIDE, 0.12f, 1.35f + rnd.nextFloat() * 0.25f);
        }
        // Droplets along the jet, moving toward the target.
        Vec3 from = lip();
        double l = loft();
        for (int i = 0; i < 2; i++) {
            double u = 0.15 + rnd.nextDouble() * 0.70;
            Vec3 at = jetPoint(u, from, impactPoint, l);
            Vec3 span = impactPoint.subtract(from);
            // When the lip sits on the impact point, the span has no direction, so the droplets
            // use the cast direction instead.
            Vec3 along = (span.lengthSqr() > 1e-6 ? span.normalize() : dir)
                    .scale(0.05 + rnd.nextDouble() * 0.05);
            mote(at.add(jitter(reach() * 0.04)), along.add(jitter(0.02)), 44 + rnd.nextInt(20),
                    0.040f * scale, EXTRACT, GLOSS, 0.03f, 0.965f);
        }
        // The crossing is measured in whole ticks here. The landing flag makes strike() and the
        // splats happen only once, and the splash then repeats every tick for the rest of the
        // pour.
        if (crossed(age) >= 1f) {
            if (!landed) {
                landed = true;
                strike();
            }
            // The splash: motes flung outward from the impact point.
            for (int i = 0; i < 4; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.10 + rnd.nextDouble() * 0.10);
                mote(impactPoint.add(jitter(0.06)), out.subtract(dir.scale(0.05 + rnd.nextDouble() * 0.07)),
                        18 + rnd.nextInt(10), 0.032f * scale, rnd.nextBoolean() ? EXTRACT : GLOSS,
                        EXTRACT_DEEP, 0.018f, 0.955f);
            }
            heat = Math.min(1f, heat + 0.1f);
        }
    }

    /** LANDING: impact sounds, the target's reaction, splats on the facing side, body spray and smoke. */
    private void strike() {
        sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.48f, 1.15f);
        sound(impactPoint, SoundEvents.LAVA_POP, 0.34f, 1.45f);
        sound(impactPoint, SoundEvents.FIRECHARGE_USE, 0.22f, 1.6f);
        strikeTarget(0.6f, React.SCORCH);
        traumaNear(0.08f, 14);

        double base = faceYaw();
        for (int i = 0; i < SPLATS; i++) {
            // The yaw spreads up to 1.15 rad to either side of the facing side; the heights fall
            // between 22% and 82% of the body.
            double yaw = base + (rnd.nextDouble() - 0.5) * 2 * SPLAT_SPREAD;
            double h = 0.22 + rnd.nextDouble() * 0.60;
            splats.add(new Splat(yaw, h, 0.7 + rnd.nextDouble() * 0.6, age));
        }

        // Spray outward from the target's body.
        for (int i = 0; i < 16; i++) {
            Vec3 on = onTargetBody();
            Vec3 off = on.subtract(victim().getCenter());
            // Spray pointing straight out from a body point at the centre would have no direction,
            // so it uses the cast direction instead.
            mote(on, (off.lengthSqr() > 1e-6 ? off.normalize() : dir).scale(0.03)
                            .add(0, 0.03, 0), 22 + rnd.nextInt(12), 0.036f * scale, EXTRACT, GLOSS, 0.014f, 0.96f);
        }
        // Scorch smoke puffs on the target.
        for (int i = 0; i < 8; i++) {
            puff(onTargetBody(), jitter(0.02).add(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                    26 + rnd.nextInt(12), 0.24f, 0.030f, HAZE, 0.26f);
        }
    }

    /** SOAK: heat builds, motes and smoke rise off the target, and the splats drip. */
    private void soak() {
        heat = Math.min(1f, heat + 0.06f);
        if (age % 8 == 0) {
            sound(victim().getCenter(), SoundEvents.LAVA_POP, 0.16f, 1.55f + rnd.nextFloat() * 0.3f);
        }
        if (age % 13 == 0) {
            sound(victim().getCenter(), SoundEvents.FIRE_EXTINGUISH, 0.14f, 1.75f);
        }
        for (int i = 0; i < 2; i++) {
            mote(onTargetBody(), new Vec3(0, 0.024 + rnd.nextDouble() * 0.018, 0).add(jitter(0.008)),
                    20 + rnd.nextInt(10), 0.028f * scale, EXTRACT, GLOSS, 0f, 0.985f);
        }
        if (age % 3 == 0) {
            puff(onTargetBody(), new Vec3(0, 0.022, 0).add(jitter(0.008)), 30 + rnd.nextInt(14),
                    0.20f, 0.026f, HAZE, 0.20f);
        }
        // Drips come only from splats that exist; a pour that never landed has none, so this is
        // skipped.
        if (age % 2 == 0 && !splats.isEmpty()) {
            Splat s = splats.get(rnd.nextInt(splats.size()));
            // The drip starts slightly below the splat, by 4% of the body height.
            Vec3 at = splatAt(s, victim()).subtract(0, victim().getYsize() * 0.04, 0);
            mote(at, new Vec3(0, -0.012, 0).add(jitter(0.004)), 50 + rnd.nextInt(22),
                    0.032f * scale, SAP, LIME, 0.026f, 0.975f);
            if (age % 8 == 0) {
                sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.12f, 1.25f + rnd.nextFloat() * 0.4f);
            }
        }
    }

    /** RESIDUE: heat fades while the lip, the body and the splats drip now and then. */
    private void residue() {
        heat = Math.max(0f, heat - 0.035f);
        if (age % 5 == 0) {
            mote(lip().add(jitter(reach() * 0.03)), new Vec3(0, -0.01, 0),
                    46 + rnd.nextInt(18), 0.034f * scale, EXTRACT, GLOSS, 0.028f, 0.97f);
        }
        if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.018, 0).add(jitter(0.006)),
                    18 + rnd.nextInt(8), 0.024f * scale, EXTRACT_DEEP, EXTRACT, 0f, 0.985f);
        }
        if (age % 7 == 0 && !splats.isEmpty()) {
            Splat s = splats.get(rnd.nextInt(splats.size()));
            Vec3 at = splatAt(s, victim());
            mote(at, new Vec3(0, -0.01, 0), 48 + rnd.nextInt(20),
                    0.030f * scale, SAP, LIME, 0.026f, 0.975f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        Vec3 from = lip();
        AABB v = victim();
        double r = reach();

        if (bead > 0.02f) drawBead(b, cam, L, U, from, r, t);

        float run = crossed(t);
        // The jet keeps drawing for 4 ticks past its end so drawJet can fade it out.
        if (run > 0f && t <= jetEnd + 4) drawJet(b, cam, L, U, from, r, run, t);

        if (!splats.isEmpty()) drawMarks(b, cam, t, v);

        if (heat > 0.03f) drawHeat(b, cam, L, U, v, t);
    }

    @Override
    protected void renderDark(VertexConsumer f, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The dark discs are dropped entirely while dying; the core layer only fades.
        if (dying) return;
        if (splats.isEmpty()) return;
        // A darkened disc under each splat.
        AABB v = victim();
        for (Splat s : splats) {
            float w = spread(s, t);
            if (w <= 0.001f) continue;
            Vec3 at = splatAt(s, v);
            FxGeometry.disc(f, cam, at, outward(s.yaw()), w * 0.82f, 9, EXTRACT_DEEP, HAZE, 0.55f * fade, 0.10f * fade);
        }
    }

    /** The pressed bead at the caster's mouth: a lens with a gloss disc, a glow and a rim ring. */
    private void drawBead(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, double r, float t) {
        float rad = (float) (r * BEAD_R * bead);
        Vec3 at = from.add(dir.scale(rad * 0.8));
        float alpha = 0.7f * bead * fade;
        FxGeometry.sphereBand(b, cam, at, dir, rad, -(float) (Math.PI / 2), (float) (Math.PI / 2), 2, 8, EXTRACT_DEEP, EXTRACT, alpha, alpha);
        FxGeometry.disc(b, cam, at.add(dir.scale(rad * 0.35)), dir, rad * 0.55f, 8, GLOSS, EXTRACT, alpha, 0f);
        FxGeometry.puff(b, cam, L, U, at.x, at.y, at.z, rad * 1.8f, EXTRACT, EXTRACT_DEEP, 0.26f * bead * fade, 9);
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, dir, rad * 1.15f, rad * 0.22f, GLOSS, 0.3f * bead * fade, 12);
    }

    /** The jet: a tapered, pulsing cylinder along the arc with a bright core; once it has landed, a cone,
     *  a disc and a star burst at the impact point. */
    private void drawJet(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, double r, float run, float t) {
        // Fades linearly over the 4 ticks after the jet ends.
        float out = t <= jetEnd ? 1f : Math.max(0f, 1f - (t - jetEnd) / 4f);
        float alpha = 0.78f * out * fade;
        if (alpha <= 0.02f) return;
        double l = loft();
        Vec3 prev = from;
        // Each segment joins the radius of the one before it, so the cylinder stays continuous.
        float prevR = bore(0, t);
        for (int i = 1; i <= JET_SEGS; i++) {
            double u = i / (double) JET_SEGS;
            // The jet grows segment by segment as it crosses; run is fractional during render, so
            // it extends smoothly between ticks.
            if (u > run) break;
            Vec3 at = jetPoint(u, from, impactPoint, l);
            float rad = bore(u, t);
            FxGeometry.cylinder(b, cam, prev, at, prevR, rad, JET_SIDES, EXTRACT_DEEP, EXTRACT, alpha, alpha);
            FxGeometry.cylinder(b, cam, prev, at, prevR * 0.4f, rad * 0.4f, JET_SIDES, EXTRACT, GLOSS, alpha * 0.9f, alpha * 0.9f);
            prev = at;
            prevR = rad;
        }
        if (run >= 1f) {
            // The impact cone flares to six times the bore radius.
            float fan = (float) (r * BORE_R * 6);
            FxGeometry.cylinder(b, cam, impactPoint, impactPoint.subtract(dir.scale(r * 0.3)),
                    (float) (r * BORE_R * 0.9), fan, 12, GLOSS, EXTRACT, alpha * 0.45f, 0f);
            FxGeometry.disc(b, cam, impactPoint.subtract(dir.scale(r * 0.02)), dir, fan * 0.55f, 12, GLOSS,
                    EXTRACT_DEEP, alpha * 0.55f, 0f);
            FxGeometry.starBurst(b, cam, L, U, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.22f * scale, 0.05f * scale, 4, GLOSS, EXTRACT, 0.22f * out * fade, t * 0.2f);
        }
    }

    /** The splat marks on the target's body: a disc and a glossy ring each. */
    private void drawMarks(VertexConsumer b, Vec3 cam, float t, AABB v) {
        for (Splat s : splats) {
            float w = spread(s, t);
            if (w <= 0.001f) continue;
            Vec3 at = splatAt(s, v);
            Vec3 n = outward(s.yaw());
            FxGeometry.disc(b, cam, at, n, w, 9, EXTRACT, EXTRACT_DEEP, 0.42f * fade, 0.06f * fade);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, n, w * 0.92f, w * 0.20f, GLOSS, 0.34f * fade, 9);
        }
    }

    /** Heat shimmer strands rising off the target and a pulsing band bracketing it at mid height. */
    private void drawHeat(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, AABB v, float t) {
        float alpha = 0.34f * heat * fade;
        Vec3 c = v.getCenter();
        double half = victimHalf();
        double rise = Math.max(0.35, v.getYsize()) * 0.55;
        for (int i = 0; i < SHIMMER_STRANDS; i++) {
            // The strands are evenly spaced around the facing side and turn slowly with time.
            double a = faceYaw() + Math.PI * 2 / SHIMMER_STRANDS * i + t * 0.012;
            // (i * 0.37) mod 1 staggers the foot heights between 35% and 70% of the body.
            Vec3 foot = new Vec3(c.x, v.minY + v.getYsize() * (0.35 + 0.35 * ((i * 0.37) % 1.0)), c.z)
                    .add(outward(a).scale(hideR(a) * 1.05));
            FxGeometry.tendrilDir(b, cam, L, U, foot.x, foot.y, foot.z, UP, (float) rise,
                    (float) (half * 0.16), t * 0.14f + i * 1.7f, 0.055f * scale, EXTRACT, GLOSS, alpha, SHIMMER_SEGS);
        }
        Vec3 bandAt = new Vec3(c.x, v.minY + v.getYsize() * 0.58, c.z);
        // The band sits just outside the wider half of the target's box, at 1.18 times that
        // half-width.
        float band = (float) (half * BAND_CLEAR);
        // Slow pulse of the band's brightness.
        float beatK = 0.75f + 0.25f * (float) Math.sin(t * 0.22);
        FxGeometry.sphereBand(b, cam, bandAt, UP, band, -0.30f, 0.30f, BAND_RINGS, BAND_SIDES, EXTRACT_DEEP, EXTRACT, alpha * 0.55f * beatK, alpha * 0.30f * beatK);
    }

}
