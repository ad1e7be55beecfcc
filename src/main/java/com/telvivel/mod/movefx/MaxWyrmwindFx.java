package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A coiled serpentine body rises around the user, lunges at the target in a swaying arc, bites with a
 * burst at the impact point, then wraps the target in a helix before dissolving into drifting wind wisps.
 */
final class MaxWyrmwindFx extends AbstractMoveFx {

    // Palette (near-white / pale lavender / magenta / violet / indigo, green eyes, dark smoke).
    private static final int WHITE     = 0xFFF9F1FF; // bite-flash white
    private static final int PALE      = 0xFFDCC4FF; // pale lavender (flare)
    private static final int MAGENTA   = 0xFFE44DFF; // fuchsia flank
    private static final int VIOLET    = 0xFF8D38FF; // violet mid
    private static final int DEEP      = 0xFF201B8E; // abyssal indigo
    private static final int GREEN     = 0xFF7DFF9C; // eye
    private static final int SMOKE     = 0xFF251637; // smoke puffs

    // Timeline (ticks).
    private static final int FORM_TICKS = 10;  // coil materialises and reveals
    private static final int LAUNCH = 20;      // lunge fires off the coil (forward)
    private static final int BITE = 42;        // strikes the target — the impact
    private static final int WRAP_END = 56;    // body coils around (constrict) by here
    private static final int DISSOLVE_END = 86;

    // Geometry.
    private static final int POINTS = 40;      // spine samples along the body
    private static final double BODY_SPAN = 0.75;     // head-param span covered by the fully revealed body
    private static final double COIL_TURNS = 2.7;
    private static final double WRAP_TURNS = 2.0;
    private static final double WRAP_SPAN = 0.95;
    private static final int FINS = 10;
    private static final int FANGS_PER_JAW = 3;
    private static final int LICKS = 8;
    private static final int SCALES = 30;
    private static final int SCALE_LIFE = 22;
    private static final int WISP_LIFE = 26;
    private static final int WISP_POINTS = 7;
    private static final int MAX_WISPS = 36;

    private static final class Scale { Vec3 pos, vel; int born; float length, width; }
    private static final class Wisp { Vec3 from, vel; int born; double phase; float width; }

    private final List<Scale> scales = new ArrayList<>();
    private final List<Wisp> wisps = new ArrayList<>();
    private final double fieldY;
    private final double coilPhase;
    private float biteGlow, launchFlash;
    private boolean bitten, unravelled;

    MaxWyrmwindFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // All ground-relative heights, including the coil base, are measured from the target's
        // feet and not the user's.
        fieldY = targetBox.minY; // ground plane taken from the target's feet
        coilPhase = rnd.nextDouble() * Math.PI * 2;
    }

    // ---- Geometry helpers ----

    /** The user's ground point; the coil spirals up from here. */
    private Vec3 userFeet() { return new Vec3(source.x, fieldY, source.z); }

    /** Height of the user above the field plane. */
    private double userHeight() { return Math.max(2.0, source.y - fieldY + 0.6); }

    /** Body thickness scales with the user's height. */
    private float girth() { return (float) Math.max(0.9, userHeight() * 0.20); }

    private double coilRadius() { return Math.max(2.2, userHeight() * 0.55); }

    /**
     * Spin is capped at LAUNCH ticks, so the coil stops turning once the lunge starts and the
     * flight path's start point stays put.
     */
    private double coilSpin(float t) { return Math.min(t, LAUNCH) * 0.11; }

    /** Point on the coil column for u in [-1,0] (v 0..1 bottom->top). */
    private Vec3 coilPoint(double u, float t) {
        // u=-1 maps to v=0 (bottom of the column) and u=0 to v=1 (top). Anything outside [-1,0] is
        // clamped, so coilPoint(0,t) is always the coil top.
        double v = Math.max(0, Math.min(1, u + 1));
        double a = coilPhase + coilSpin(t) + v * COIL_TURNS * Math.PI * 2;
        double r = coilRadius() * (0.8 + 0.2 * v);
        Vec3 feet = userFeet();
        return new Vec3(feet.x + Math.cos(a) * r, fieldY + 0.8 + v * userHeight() * 0.95, feet.z + Math.sin(a) * r);
    }

    /** Point for u in [0,1]: the serpentine flight arcing from the coil head to the target. */
    private Vec3 flightPoint(double u, float t) {
        // The flight starts at the coil top so that u=0 meets coilPoint at v=1 with no jump.
        Vec3 a = coilPoint(0, t); // coil top (already spinning)
        Vec3 run = impactPoint.subtract(a);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // When the target sits straight above or below the coil top, the horizontal run is near
        // zero and can't be normalised, so +X is used as the sway axis.
        Vec3 side = flat.lengthSqr() > 1e-6 ? new Vec3(-flat.z, 0, flat.x).normalize() : new Vec3(1, 0, 0);
        // Reach has a 4-block floor so the sway and rise still read clearly on close targets.
        double reach = Math.max(4.0, flat.length());
        // sin(2πu) is zero at both ends, so the sway never moves the start or the impact point.
        double sway = Math.sin(u * Math.PI * 2) * reach * 0.22;            // serpentine side-to-side sway
        // Both rise terms vanish at u=0 and u=1, so the arc still lands on impactPoint. The (1-u)
        // factor damps the faster wobble near the target.
        double rise = Math.sin(u * Math.PI) * reach * 0.30 + Math.sin(u * Math.PI * 3) * reach * 0.08 * (1 - u);
        return a.add(run.scale(u)).add(side.scale(sway)).add(0, rise, 0);
    }

    /** Point for v in [0,1]: a helix wrapping the target body, spiralling down from above its head to its feet. */
    private Vec3 wrapPoint(double v) {
        Vec3 c = targetCenter;
        Vec3 toHit = new Vec3(impactPoint.x - c.x, 0, impactPoint.z - c.z);
        // The helix radius is at least 0.6 plus some body thickness, so the ribbon sits outside
        // the target even when the impact point is at its centre.
        double r = Math.max(0.6, toHit.length()) + girth() * 0.35;
        // The helix starts at the angle of the impact point, so the wrap begins on the side that
        // was bitten. atan2 is skipped when the offset is near zero.
        double start = toHit.lengthSqr() > 1e-6 ? Math.atan2(toHit.z, toHit.x) : 0.0;
        double a = start + v * WRAP_TURNS * Math.PI * 2;
        double top = targetBox.maxY + girth() * 0.4, bottom = targetBox.minY + girth() * 0.3;
        Vec3 helix = new Vec3(c.x + Math.cos(a) * r, top + (bottom - top) * v, c.z + Math.sin(a) * r);
        // Blend onto the impact point so the bite connects to the wrap.
        return impactPoint.lerp(helix, Math.min(1.0, v * 6.0));
    }

    /** Spine point at head param u (u in [-1,0) coil, [0,1] flight, >1 wrap). */
    private Vec3 spine(double u, float t) {
        Vec3 at;
        // Ranges match the headParam phases: u<0 is the coil, [0,1] the flight, above 1 the wrap.
        // Tail points trail up to BODY_SPAN behind the head, so during flight the tail can still
        // be on the coil.
        if (u < 0) at = coilPoint(u, t);
        else if (u <= 1) at = flightPoint(u, t);
        else at = wrapPoint(Math.min(1.0, u - 1.0));
        // The undulation depends on u as well as t, so the wave travels along the body. At u=0 and
        // u=1 it still shifts the point, so the joins move slightly with time.
        return at.add(0, Math.sin(u * 14 - t * 0.9) * girth() * 0.2, 0); // gentle undulation
    }

    /** Head spine parameter over time: recoil -> accelerating strike -> decelerating wrap -> hold. */
    private double headParam(float t) {
        // Each phase ends where the next begins, so the head param is continuous. At LAUNCH it is
        // exactly 0, at BITE 1.0 (pow(1,1.6)), and from WRAP_END on it is 1.0 + WRAP_SPAN = 1.95.
        if (t <= LAUNCH) return -0.22 + 0.22 * Math.min(1, t / (double) LAUNCH);
        if (t <= BITE) {
            double f = (t - LAUNCH) / (double) (BITE - LAUNCH);
            // An exponent above 1 makes the head start slowly and speed up. At f=0.5 the head is
            // only about 0.33 of the way along the flight.
            return Math.pow(f, 1.6); // accelerating strike
        }
        if (t <= WRAP_END) {
            double f = (t - BITE) / (double) (WRAP_END - BITE);
            // Ease-out 1-(1-f)^2 gives a slope of 2 at the bite and 0 at WRAP_END, so the head
            // slows into the coil. At f=0.5 it gives 1.0 + 0.95*0.75 ≈ 1.71.
            return 1.0 + WRAP_SPAN * (1 - (1 - f) * (1 - f)); // decelerate onto the wrap
        }
        return 1.0 + WRAP_SPAN;
    }

    /** How far the body is revealed: grows over the first FORM_TICKS, then stays full. */
    private float reveal(float t) {
        // The 0.06 floor keeps a short stub visible at tick 0. Full reveal comes at FORM_TICKS;
        // for example t=5 gives 0.5.
        return Math.min(1f, Math.max(0.06f, t / (float) FORM_TICKS));
    }

    /** Jaw openness: nearly closed while coiled, widens during the strike, then clamps shut in the wrap. */
    private float jawOpen(float t) {
        if (t <= LAUNCH) return 0.15f;
        // Jaw openness ramps from headParam 0.45 to 0.95 and is clamped to [0.15,1]. It is fully
        // open just before the bite and drops to 0.08 after it.
        if (t <= BITE) return (float) Math.max(0.15, Math.min(1, (headParam(t) - 0.45) / 0.5));
        return 0.08f;
    }

    /**
     * Full strength until WRAP_END, then a linear fade to zero at DISSOLVE_END. At tick 71 it is
     * 0.5.
     */
    private float presence(float t) {
        if (t <= WRAP_END) return 1f;
        return Math.max(0f, 1f - (t - WRAP_END) / (float) (DISSOLVE_END - WRAP_END));
    }

    /** The body spine after reveal: returns POINTS points in tail..head order. */
    private Vec3[] body(float t) {
        double head = headParam(t);
        double span = BODY_SPAN * reveal(t);
        Vec3[] pts = new Vec3[POINTS];
        for (int i = 0; i < POINTS; i++) {
            // Head param runs from head minus span at i=0 up to head at i=POINTS-1, so the last
            // element is always the head. At t=0 reveal is 0.06, giving a span of 0.045 that puts
            // the whole body near the coil top.
            double u = head - span * (POINTS - 1 - i) / (double) (POINTS - 1); // i=0 tail ... i=last head
            pts[i] = spine(u, t);
        }
        return pts;
    }

    private static Vec3 tangent(Vec3[] pts, int i) {
        // Ends use one-sided differences so that the tail and head still get a tangent.
        int a = Math.max(0, i - 1), b = Math.min(pts.length - 1, i + 1);
        Vec3 d = pts[b].subtract(pts[a]);
        // Coincident neighbours, as on a barely revealed body, fall back to +X instead of
        // producing NaN.
        return d.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : d.normalize();
    }

    private Vec3 windDir() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** A horizontal "side" axis perpendicular to a forward direction. */
    private static Vec3 sideOf(Vec3 fwd) {
        // fwd × up is zero for a vertical forward direction, and +X is used there so the head
        // frame stays defined.
        Vec3 s = fwd.cross(new Vec3(0, 1, 0));
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    // ---- Sim ----
    @Override protected void onTick() {
        Vec3[] pts = body(age);
        Vec3 head = pts[POINTS - 1];

        // One-time start cues. Age 1 is used here because tick 0 is not handled in this method.
        if (age == 1) {
            channelSelf(LAUNCH);
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.6f);
            sound(source, SoundEvents.ENDER_DRAGON_AMBIENT, 0.8f, 0.7f);
            sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 0.8f);
            traumaNear(0.12f, 30);
        }

        // Coiling: motes and smoke around the rising body.
        if (age <= LAUNCH) {
            if (age % 5 == 0) sound(head, SoundEvents.ENDER_DRAGON_FLAP, 0.6f, 0.7f + rnd.nextFloat() * 0.2f);
            if (age % 8 == 4) sound(head, SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 0.9f + rnd.nextFloat() * 0.2f);
            for (int i = 0; i < 3; i++) {
                Vec3 on = pts[rnd.nextInt(POINTS)];
                mote(on.add(jitter(girth() * 0.4)), new Vec3(0, 0.06, 0).add(jitter(0.03)), 10, 0.08f,
                        rnd.nextBoolean() ? MAGENTA : PALE, VIOLET, -0.003f, 0.95f);
            }
            if (age % 2 == 0) puff(pts[rnd.nextInt(POINTS)].add(jitter(0.4)), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    16 + rnd.nextInt(8), 0.4f, 0.04f, SMOKE, 0.26f);
        }

        // LAUNCH: the head fires off the coil toward the target.
        if (age == LAUNCH) {
            thrustSelf(0.0f);
            launchFlash = 1f;
            sound(head, SoundEvents.ENDER_DRAGON_SHOOT, 1.0f, 0.8f);
            sound(head, SoundEvents.BREEZE_SHOOT, 1.0f, 0.5f);
            sound(head, SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.5f);
            traumaNear(0.2f, 32);
            for (int i = 0; i < 18; i++) {
                mote(head.add(jitter(girth() * 0.5)), jitter(0.25).add(0, 0.1, 0), 12 + rnd.nextInt(8), 0.09f,
                        WHITE, MAGENTA, 0.01f, 0.95f);
            }
        }

        // FLIGHT: the serpent streaks toward the target with a wind trail.
        if (age > LAUNCH && age < BITE) {
            if (age % 3 == 0) sound(head, SoundEvents.ELYTRA_FLYING, 0.55f, 0.6f + rnd.nextFloat() * 0.2f);
            if (age % 4 == 1) sound(head, SoundEvents.ENDER_DRAGON_FLAP, 0.45f, 0.55f + rnd.nextFloat() * 0.2f);
            Vec3 fwd = tangent(pts, POINTS - 1);
            for (int i = 0; i < 4; i++) {
                Vec3 on = pts[POINTS - 1 - rnd.nextInt(12)];
                mote(on.add(jitter(girth() * 0.5)), fwd.scale(-0.12).add(jitter(0.05)), 10, 0.08f,
                        rnd.nextBoolean() ? PALE : MAGENTA, VIOLET, 0f, 0.95f);
            }
            if (age % 2 == 0) puff(head.subtract(fwd.scale(girth())).add(jitter(0.4)), fwd.scale(-0.04).add(0, 0.02, 0),
                    16 + rnd.nextInt(8), 0.45f, 0.05f, SMOKE, 0.30f);
        }

        // BITE: the impact — fangs clamp, a burst of motes and smoke, scale shards fly free.
        if (age == BITE && !bitten) {
            bitten = true;
            biteGlow = 1f;
            strikeTarget(1.5f, AbstractMoveFx.React.CRUMPLE);
            sound(impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9f, 0.9f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.PHANTOM_BITE, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.5f);
            traumaNear(0.8f, 36);
            for (int i = 0; i < SCALES; i++) {
                Scale s = new Scale();
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).subtract(dir.scale(0.3)).normalize();
                s.pos = impactPoint.add(out.scale(girth() * 0.4));
                s.vel = out.scale(0.35 + rnd.nextDouble() * 0.45).add(0, 0.18 + rnd.nextDouble() * 0.20, 0);
                s.born = age;
                s.length = girth() * (0.45f + rnd.nextFloat() * 0.5f);
                s.width = girth() * (0.10f + rnd.nextFloat() * 0.08f);
                scales.add(s);
            }
            for (int i = 0; i < 36; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.2 + rnd.nextDouble() * 0.4).add(0, 0.1, 0), 16 + rnd.nextInt(10), 0.09f,
                        rnd.nextBoolean() ? WHITE : MAGENTA, VIOLET, 0.02f, 0.95f);
            }
            for (int i = 0; i < 12; i++) puff(impactPoint.add(jitter(0.7)), jitter(0.05).add(0, 0.04, 0), 26 + rnd.nextInt(12),
                    0.50f, 0.06f, SMOKE, 0.36f);
        }

        // CONSTRICTION: crush the trapped target in the spiral.
        if (bitten && age > BITE && age <= WRAP_END) {
            pressTarget(0.75f);
            if (age == BITE + 2) sound(targetCenter, SoundEvents.RAVAGER_ROAR, 0.7f, 0.5f);
            if (age % 4 == 0) sound(targetCenter, SoundEvents.ENDER_DRAGON_GROWL, 0.45f, 0.55f + rnd.nextFloat() * 0.15f);
            if (age % 3 == 0) sound(targetCenter, SoundEvents.ELYTRA_FLYING, 0.4f, 0.5f);
            for (int i = 0; i < 2; i++) {     // faint motes rising off the target
                mote(onTargetBody(), jitter(0.06).add(0, 0.05, 0), 10, 0.07f, MAGENTA, VIOLET, -0.003f, 0.95f);
            }
        }

        // UNRAVEL: release the wind — the body fades into wisps around the target.
        if (age == WRAP_END && !unravelled) {
            unravelled = true;
            strikeTarget(0.6f);
            sound(targetCenter, SoundEvents.BREEZE_IDLE_AIR, 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.ENDER_DRAGON_AMBIENT, 0.6f, 0.5f);
            sound(targetCenter, SoundEvents.WIND_CHARGE_BURST.value(), 0.6f, 0.9f);
        }

        // WISPS: the released wind drifts off the target.
        if (unravelled && age < DISSOLVE_END) {
            float p = presence(age);
            Vec3 blow = windDir();
            // The spawn count is capped by MAX_WISPS, and spawning stops once presence falls to
            // 0.1.
            for (int i = 0; i < 2 && wisps.size() < MAX_WISPS && p > 0.1f; i++) {
                Wisp w = new Wisp();
                Vec3 on = pts[rnd.nextInt(POINTS)]; // spawn from where the body is
                Vec3 out = new Vec3(on.x - targetCenter.x, 0, on.z - targetCenter.z);
                // A body point directly over the target centre has no outward direction, so a
                // random angle around the aim axis is used.
                out = out.lengthSqr() < 1e-6 ? aroundAim(rnd.nextDouble() * Math.PI * 2) : out.normalize();
                w.from = on;
                w.vel = blow.scale(0.30 + rnd.nextDouble() * 0.24).add(out.scale(0.05 + rnd.nextDouble() * 0.05))
                        .add(0, rnd.nextDouble() * 0.028, 0);
                w.born = age;
                w.phase = rnd.nextDouble() * Math.PI * 2;
                w.width = girth() * (0.18f + rnd.nextFloat() * 0.20f);
                wisps.add(w);
            }
            for (int i = 0; i < 3; i++) {      // small mote wisps in the wind
                Vec3 on = pts[rnd.nextInt(POINTS)];
                mote(on.add(jitter(girth() * 0.3)), blow.scale(0.16 + rnd.nextDouble() * 0.12).add(jitter(0.05)),
                        16 + rnd.nextInt(10), 0.075f, rnd.nextBoolean() ? VIOLET : MAGENTA, DEEP, 0.002f, 0.97f);
            }
            if (age % 6 == 0) sound(targetCenter.add(0, 2, 0), SoundEvents.BREEZE_IDLE_AIR, 0.35f, 0.7f + rnd.nextFloat() * 0.3f);
        }

        // Scales take a constant downward pull and 4% drag each tick. They are removed once older
        // than SCALE_LIFE ticks.
        for (Scale s : scales) { s.vel = s.vel.add(0, -0.028, 0).scale(0.96); s.pos = s.pos.add(s.vel); }
        scales.removeIf(s -> (age - s.born) > SCALE_LIFE);
        wisps.removeIf(w -> (age - w.born) > WISP_LIFE);
        // Exponential decay: biteGlow falls below the 0.03 draw cutoff after about 26 ticks
        // (0.87^25 ≈ 0.031), and launchFlash after about 16.
        biteGlow *= 0.87f;
        launchFlash *= 0.80f;
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = presence(t) * fade;

        // The body is skipped once presence has faded out, but bite effects, scales and wisps
        // still draw so that the leftovers finish.
        if (p > 0.02f && !dying) {
            Vec3[] pts = body(t);
            drawBody(buffer, cam, camLeft, camUp, pts, t, p);
            drawFins(buffer, cam, pts, p);
            drawLicks(buffer, cam, camLeft, camUp, pts, t, p);
            drawHead(buffer, cam, camLeft, camUp, pts, t, p);
        }

        // Expanding flare ring at the head on launch.
        if (launchFlash > 0.03f) {
            // The flare follows the head in the same interpolated frame as the body, so it doesn't
            // lag the drawing.
            Vec3 h = spine(headParam(t), t);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h, girth() * (1f + (1 - launchFlash) * 4f),
                    girth() * 0.20f, PALE, 0.5f * launchFlash * fade, 28);
        }

        drawBite(buffer, cam, camLeft, camUp, t);
        drawScales(buffer, cam);
        drawWisps(buffer, cam, camLeft, camUp, t);
    }

    /** The living body: deep dark tube, magenta flank, bright spine line, two spiralling streaks. */
    private void drawBody(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts, float t, float p) {
        float g = girth();
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 0.55f, g * 1.7f, DEEP, DEEP, 0.28f * p, 0.38f * p); // dark mass
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 0.30f, g * 1.05f, DEEP, MAGENTA, 0.60f * p, 0.92f * p); // magenta flank
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 0.10f, g * 0.38f, PALE, WHITE, 0.88f * p, 1.0f * p);   // bright spine
        // Two streaks spiralling around the body, on opposite sides.
        Vec3[] streakA = new Vec3[POINTS];
        Vec3[] streakB = new Vec3[POINTS];
        for (int i = 0; i < POINTS; i++) {
            streakA[i] = pts[i].add(aroundAim(0.6 + t * 0.05 + i * 0.35).scale(g * 0.95));
            streakB[i] = pts[i].add(aroundAim(3.7 + t * 0.05 + i * 0.35).scale(g * 0.95));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, streakA, g * 0.04f, g * 0.16f, PALE, WHITE, 0.15f * p, 0.45f * p);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, streakB, g * 0.04f, g * 0.16f, PALE, WHITE, 0.15f * p, 0.45f * p);
    }

    /** Fins jutting back from the dorsal line, growing toward the head. */
    private void drawFins(VertexConsumer buffer, Vec3 cam, Vec3[] pts, float p) {
        float g = girth();
        int step = 4;
        // Fins start at index 4 and stop before the last two points so they don't overlap the head
        // geometry.
        for (int i = step; i < POINTS - 2; i += step) {
            float k = i / (float) (POINTS - 1);
            Vec3 fwd = tangent(pts, i);
            Vec3 side = sideOf(fwd);
            // side is perpendicular to fwd, so side × fwd is a unit vector in principle. It is
            // normalised anyway to absorb rounding.
            Vec3 upv = side.cross(fwd).normalize(); // local up
            Vec3 base = pts[i];
            Vec3 tip = base.add(upv.scale(g * (0.5 + 0.7 * k))).subtract(fwd.scale(g * 0.35));
            FxGeometry.shard(buffer, cam, base, tip, g * (0.10f + 0.08f * k), DEEP, MAGENTA, 0.8f * p);
        }
    }

    /** Flame tongues licking up and back from the front half of the body. */
    private void drawLicks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts, float t, float p) {
        float g = girth();
        // Both POINTS and LICKS are constants here, which gives step 2. Starting at POINTS/2, this
        // places eight tongues from index 20 to 34.
        int step = Math.max(1, (POINTS - 19) / LICKS);
        int n = 0;
        for (int i = POINTS / 2; i < POINTS - 1 && n < LICKS; i += step, n++) {
            float k = i / (float) (POINTS - 1);
            Vec3 fwd = tangent(pts, i);
            Vec3 side = sideOf(fwd);
            Vec3 upv = side.cross(fwd).normalize();
            Vec3 at = pts[i].add(upv.scale(g * 0.30));
            Vec3 rise = upv.scale(0.45).subtract(fwd);
            rise = rise.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : rise.normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise,
                    g * (0.9f + 0.6f * k), g * 0.15f, VIOLET, WHITE, 0.7f * p, t * 0.5f + n);
        }
    }

    /** The head: shell, paired horns, jaws that open at the strike, glowing eyes, and a flame in the open maw. */
    private void drawHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts, float t, float p) {
        float g = girth();
        float open = jawOpen(t);
        Vec3 h = pts[POINTS - 1];
        Vec3 fwd = tangent(pts, POINTS - 1);
        Vec3 side = sideOf(fwd);
        Vec3 upv = side.cross(fwd).normalize();

        // Skull shell (a sphere band around the head).
        FxGeometry.sphereBand(buffer, cam, h, upv, g * 0.55f, (float) -Math.PI / 2, (float) Math.PI / 2, 4, 12,
                DEEP, MAGENTA, 0.35f * p, 0.55f * p);
        // Jaw: upper + lower shards that part as `open` grows.
        FxGeometry.shard(buffer, cam, h.add(upv.scale(g * 0.15)), h.add(fwd.scale(g * 1.7)).add(upv.scale(g * (0.15 + open * 0.55))), g * 0.32f, MAGENTA, WHITE, 0.9f * p);
        FxGeometry.shard(buffer, cam, h.subtract(upv.scale(g * 0.15)), h.add(fwd.scale(g * 1.6)).subtract(upv.scale(g * (0.15 + open * 0.75))), g * 0.28f, MAGENTA, WHITE, 0.9f * p);
        // Paired horns sweeping back (both sides).
        for (int s = -1; s <= 1; s += 2) {
            FxGeometry.shard(buffer, cam, h.subtract(fwd.scale(g * 0.2)).add(side.scale(g * 0.35 * s)),
                    h.subtract(fwd.scale(g * 1.3)).add(upv.scale(g * 1.4)).add(side.scale(g * 0.7 * s)), g * 0.16f == 0 ? g * 0.18f : g * 0.18f, DEEP, MAGENTA, 0.9f * p);
            // Pale side horns sweeping outward.
            FxGeometry.shard(buffer, cam, h.add(side.scale(g * 0.3 * s)),
                    h.subtract(fwd.scale(g * 0.9)).add(side.scale(g * 1.5 * s)).add(upv.scale(g * 0.1)), g * 0.16f, MAGENTA, PALE, 0.85f * p);
            // Glowing eyes.
            Vec3 eye = h.add(fwd.scale(g * 0.45)).add(side.scale(g * 0.38 * s)).add(upv.scale(g * 0.32));
            FxGeometry.sphereBand(buffer, cam, eye, fwd, g * 0.14f, (float) -Math.PI / 2, (float) Math.PI / 2, 1, 6,
                    GREEN, WHITE, 0.95f * p, 0.95f * p);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, eye.x, eye.y, eye.z, 0.28f, 0.07f, 4, GREEN, WHITE, 0.28f * p, t * 0.3f);
        }
        // Gaping maw: flaring flame core when open.
        if (open > 0.3f) {
            Vec3 throat = h.add(fwd.scale(g * 0.5));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, throat.x, throat.y - g * 0.2, throat.z, g * 1.4f * open,
                    g * 0.45f, (float) (fwd.x * g * 1.2), (float) (fwd.z * g * 1.2), MAGENTA, PALE, WHITE, 0.8f * p, t * 0.7f, 5);
        }
    }

    /** The bite: expanding rings, fang shards snapping shut, a star burst, a glow dome and a floor shockwave. */
    private void drawBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (biteGlow <= 0.03f) return;
        float g = girth();
        // spread goes from 0 to 1 as the glow decays, so the rings and fangs expand while they
        // fade.
        float spread = 1f - biteGlow;

        // Camera-facing shockwave rings at the impact.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, g * (0.8f + spread * 6f), g * 0.30f, MAGENTA, 0.55f * biteGlow * fade, 32);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, g * (0.5f + spread * 4f), g * 0.20f, WHITE, 0.5f * biteGlow * fade, 28);

        // Upper + lower jaw fang shards snapping shut at impact.
        for (int jaw = -1; jaw <= 1; jaw += 2) {
            for (int i = 0; i < FANGS_PER_JAW; i++) {
                // Three fangs per jaw at angles -0.55, 0 and +0.55 around the top (+π/2) or bottom
                // (-π/2) of the aim circle.
                double a = jaw * (Math.PI / 2) + (i - 1) * 0.55;
                Vec3 out = aroundAim(a);
                Vec3 root = impactPoint.add(out.scale(g * (1.5 + spread * 1.8))).subtract(dir.scale(g * 0.5));
                FxGeometry.shard(buffer, cam, root, impactPoint.add(out.scale(g * 0.25)), g * 0.22f, DEEP, WHITE, 0.9f * biteGlow * fade);
            }
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z, 0.30f, 0.08f, 7, PALE, WHITE, 0.30f * biteGlow * fade, t * 0.25f);

        // Expanding glow dome at the impact.
        FxGeometry.sphereBand(buffer, cam, impactPoint, new Vec3(0, 1, 0), g * (0.6f + spread * 1.2f),
                (float) -Math.PI / 2, (float) Math.PI / 2, 4, 12, MAGENTA, WHITE, 0.30f * biteGlow * fade, 0.5f * biteGlow * fade);

        // Floor shockwave ring.
        Vec3 gr = ground();
        FxGeometry.ring(buffer, cam, gr.x, gr.y + 0.05, gr.z, (float) (1.0 + spread * 9.0), 0.8f, MAGENTA, 0.5f * biteGlow * fade, 36);
    }

    /** Flying scale shards, pointing along their velocity. */
    private void drawScales(VertexConsumer buffer, Vec3 cam) {
        for (Scale s : scales) {
            float life = (age - s.born) / (float) SCALE_LIFE;
            if (life >= 1f) continue;
            Vec3 along = s.vel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : s.vel.normalize();
            FxGeometry.shard(buffer, cam, s.pos, s.pos.add(along.scale(s.length)), s.width, VIOLET, MAGENTA, (0.9f - life * 0.7f) * fade);
        }
    }

    /** Pale wisps drifting off with the wind, swaying sideways. */
    private void drawWisps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Wisp w : wisps) {
            float life = (t - w.born) / (float) WISP_LIFE;
            // Wisps born on the current tick have life 0 and are skipped, which avoids a
            // zero-length ribbon.
            if (life <= 0f || life >= 1f) continue;
            float env = (float) Math.sin(life * Math.PI);
            Vec3[] pts = new Vec3[WISP_POINTS];
            for (int m = 0; m < WISP_POINTS; m++) {
                // Each trailing sample lags 1.4 ticks behind the one before, so the wisp is a
                // trail along its own path. The lag is clamped at the spawn point.
                double a = Math.max(0, t - w.born - m * 1.4);
                double sway = Math.sin(a * 0.35 + w.phase + m * 0.6) * 0.35;
                // The sideways sway is applied along the camera's horizontal left axis, so it
                // always reads as side-to-side on screen.
                pts[m] = w.from.add(w.vel.scale(a)).add(camLeft.x * sway, Math.cos(a * 0.3 + w.phase) * 0.15, camLeft.z * sway);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w.width, w.width * 0.15f, PALE, MAGENTA, 0.6f * env * fade, 0f);
        }
    }
}
