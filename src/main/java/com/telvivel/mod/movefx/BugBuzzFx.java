package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Bug Buzz: bee wings gather behind the user, then a steady stream of wobbling oval hoops flies
// to the target and parks there. Three timed hammer strikes and one big final strike hit the
// target, and a wide hoop rolls out along the ground afterwards. All beats are designed for a
// 54-tick move and scaled to the actual duration.
final class BugBuzzFx extends AbstractMoveFx {
    private static final class Hoop {
        int born;
        double phase;
        int flight;                 // ticks from launch to the target
        int arrivedAt = -1;         // tick it reached the target, or -1 if still rolling
        Vec3 drift = Vec3.ZERO;     // slow random drift once parked at the target
        boolean wide;               // the colossal released hoop
        boolean arrived;
    }

    private static final int DRONE = 0xFFB9E23A;      // yellow-green ring (outer / torus)
    private static final int LIME = 0xFFD9F78E;       // pale lime ring (windup / inner / chorus)
    private static final int WHITE = 0xFFF6FFE8;      // hot highlight
    private static final int WING = 0xFFA8D66C;       // light green (the bee wings)
    private static final int WING_DEEP = 0xFF4E6B18;  // deep wing surface
    private static final int WINGS_END = 12;          // the mote wings settle by here
    private static final int BUZZ_START = 12;         // hoops spawn from here…
    private static final int RING_EVERY = 2;          // …one ring every 2 ticks (steady stream)
    private static final int LAST_RING = 26;          // last ring launches at 26
    private static final int FLIGHT = 10;             // base flight ticks for a hoop to reach the target
    private static final int[] HAMMER_TICK = {32, 34, 36}; // three hammers on the TARGET
    private static final int BIG_TICK = 38;           // the big final strike
    private static final int RESONANCE_END = 40;      // end of the hold on the target
    private static final int RING_OUT_TICK = 40;      // the colossal hoop releases here
    private static final int RING_OUT_FLIGHT = 14;    // flight ticks of the colossal hoop
    private static final int MOVE_END = 54;
    private static final int OVAL_SEGMENTS = 20;
    private static final int ARCH_SEGMENTS = 16;
    private static final int OVAL_SIDES = 4;
    // The vertical extent is squashed (this × the horizontal radius) into a landscape OVAL.
    private static final double OVAL_SQUASH = 0.58;
    private static final double WOBBLE = 0.45;        // ± radius ripple
    private static final double WOBBLE_RATE = 0.85;   // wobble frequency (rad/tick)
    private static final double INNER_SCALE = 0.62;   // inner ring hugs at this fraction
    private static final int BAR_POINTS = 4;          // points per sound-bar ribbon
    private static final double CINCH_FROM = 0.72;    // hoops pinch their waist before impact
    private static final int WING_FANS = 2;           // bee wings in a back V
    private static final int WING_MEMBRANES = 3;      // membranes per fan
    private static final int WING_POINTS = 5;         // curve length per membrane
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Hoop> hoops = new ArrayList<>();
    private final double floorY;      // the target's feet height
    private final float beatScale;    // actual duration ÷ design length, clamped to [0.4, 1]
    private Vec3 lateral;             // the swing-plane basis (rebuilt each tick off dir)
    private Vec3 vertical;
    private int launched;
    private int hammersDone;
    private boolean bigDone;
    private boolean rangOut;
    private float hammerGlow;     // post-hammer ring pulse
    private float bigGlow;

    BugBuzzFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Resolve the target's feet height now.
        this.floorY = targetBox.minY;
        // beatScale is clamped to [0.4, 1], so a move longer than MOVE_END never stretches its
        // beats; it only compresses them. A 27-tick move gives 0.5, and a 10-tick move still uses
        // 0.4.
        this.beatScale = Math.max(0.4F, Math.min(1F, duration / (float) MOVE_END));
        aimFrame();
    }

    /** Rebuild the swing-plane basis (lateral × vertical) off the travel dir. */
    private void aimFrame() {
        Vec3 lat = dir.cross(UP);
        // When dir is almost vertical, the cross product with UP collapses toward zero, so a fixed
        // world X axis stands in for lateral. The same guard on vertical falls back to UP.
        lateral = lat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : lat.normalize();
        // The local variable shadows the field; the field is set from it on the next line after
        // the degeneracy check.
        Vec3 vertical = lateral.cross(dir);
        this.vertical = vertical.lengthSqr() < 1.0E-6 ? UP : vertical.normalize();
    }

    private int beat(int designTick) {
        // Design ticks scale to the real duration but never fall below 1, so even a very short
        // move keeps every beat after tick 0. At beatScale 0.5, BUZZ_START 12 becomes 6 and
        // LAST_RING 26 becomes 13.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    /** The target's box size — what the hoops are sized against. */
    private double bodySize() {
        // Sizes never go below 1, so small targets still get hoops of readable size.
        return Math.max(1.0, targetBox.getSize());
    }

    /** Reference height for the user-side effects (at least 1.2). */
    private double userHeight() {
        return Math.max(1.2, bodySize());
    }

    private int flight(Hoop h) {
        // The wide hoop ignores its stored flight field and takes its length from RING_OUT_FLIGHT,
        // floored at 3 ticks.
        return h.wide ? Math.max(3, beat(RING_OUT_FLIGHT)) : h.flight;
    }

    private float run(Hoop h, float t) {
        // Progress is clamped to [0, 1]. Before birth it reads 0, and after the flight ends it
        // reads 1, which the renderers treat as parked or finished.
        return Math.max(0F, Math.min(1F, (t - h.born) / (float) flight(h)));
    }

    /** Where a hoop's centre is at this tick. The released hoop runs straight out along the
     * ground from the target; a rolling hoop travels from the source to the impact point, its
     * height kept inside the target's box. */
    private Vec3 hoopAt(Hoop h, float t) {
        float p = run(h, t);
        if (h.wide) {
            // Released: straight down range, sat at the target's FEET.
            Vec3 out = targetCenter.add(dir.scale(p * 26.0));
            // The released hoop runs along dir up to 26 blocks at p = 1, but its Y is pinned to
            // floorY, so a sloped dir never lifts it off the ground.
            return new Vec3(out.x, floorY, out.z);
        }
        // Rolling: from the source to the impact point, above the target's feet and below its top.
        Vec3 at = source.lerp(impactPoint, p);
        // Rolling hoops are clamped to at least 0.4 above the target's feet and at most the box
        // top. The oval may still dip below the floor, so callers lift it with stand().
        return new Vec3(at.x, Math.max(floorY + 0.4, Math.min(at.y, targetBox.maxY)), at.z);
    }

    /** Lift a hoop's centre so the oval fits above the target's feet. */
    private Vec3 stand(Vec3 at, double ry) {
        // The centre is raised until the bottom of the oval (centre minus ry) sits 0.2 above the
        // feet. A centre that is already higher is left as it is.
        return new Vec3(at.x, Math.max(at.y, floorY + ry + 0.2), at.z);
    }

    /** This hoop's wobble factor at this tick — a per-hoop sine ripple. */
    private double wobble(Hoop h, float t, double offset) {
        // The horizontal radius uses offset 0 and the vertical uses π, so the two axes ripple in
        // opposite phase and the oval squeezes instead of simply pulsing. The factor ranges from
        // 0.55 to 1.45.
        return 1.0 + WOBBLE * Math.sin(h.phase + offset + (t - h.born) * WOBBLE_RATE);
    }

    /** Horizontal radius at this tick. Rolling hoops grow along the way and cinch their waist
     * just before impact; the released hoop expands huge. */
    private double hoopWidth(Hoop h, float t) {
        float p = run(h, t);
        // The released hoop widens from 1.6 to 9.1 body sizes across its run.
        if (h.wide) return bodySize() * (1.6 + 7.5 * p);
        double w = bodySize() * (0.42 + 1.3 * p);
        if (p > CINCH_FROM) w *= 1.0 - 0.42 * (p - CINCH_FROM) / 0.28;
        return w;
    }

    /** One point on the oval's rim. */
    private Vec3 ovalPoint(Vec3 center, double angle, double rx, double ry) {
        return center.add(lateral.scale(Math.cos(angle) * rx)).add(vertical.scale(Math.sin(angle) * ry));
    }

    @Override
    protected void onTick() {
        aimFrame();
        // The glows decay geometrically each tick. Renderers stop drawing once a glow falls below
        // 0.03, which takes roughly 17 ticks for the hammer glow and 23 for the big glow.
        hammerGlow *= 0.82F;
        bigGlow *= 0.86F;

        if (age == 1) {
            channelSelf(40);
            sound(source, SoundEvents.BEE_POLLINATE, 0.9f, 0.7f);  // the buzz summons the bees
            // The beam is buzzing: a drone, all windup.
            sound(source, SoundEvents.ELYTRA_FLYING, 0.8f, 1.5f);
            sound(source, SoundEvents.PHANTOM_FLAP, 0.6f, 1.6f);
        }

        // Wing gather: motes stream forward from behind the user.
        if (age < beat(BUZZ_START)) {
            gatherSelf(0.5f);
            if (age % 2 == 0) sound(source, SoundEvents.PHANTOM_FLAP, 0.35f, 1.4f + age * 0.03f);
            double h = userHeight();
            for (int i = 0; i < 2; i++) {
                Vec3 at = source.subtract(dir.scale(h * 0.25))
                        .add(lateral.scale((rnd.nextDouble() - 0.5) * h * 0.7))
                        .add(0, (rnd.nextDouble() - 0.5) * h * 0.3, 0);
                mote(at, dir.scale(0.06).add(jitter(0.04)), 8 + rnd.nextInt(4),
                        0.045f * scale, LIME, DRONE, 0f, 0.94f);
            }
        }

        // The thrust lands as the hoop stream starts.
        if (age == beat(BUZZ_START)) {
            thrustSelf(0.0f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.7f);
        }

        // SPAWN: a hoop every RING_EVERY ticks — a steady stream. Each later launch gets a
        // shorter flight, so the buzz reads as a flowing swarm, never a lock-step curtain.
        if (age >= beat(BUZZ_START) && age <= beat(LAST_RING)
                && (age - beat(BUZZ_START)) % RING_EVERY == 0) {
            Hoop h = new Hoop();
            h.born = age;
            h.phase = launched * 1.1;  // each hoop wobbles out of sync
            // Each later hoop flies a shorter time, floored at 3 ticks. At full scale the first
            // hoop takes 10 ticks, the fourth 7, and the eighth 3, so later launches bunch up on
            // arrival.
            h.flight = Math.max(3, beat(FLIGHT) - Math.round(launched * beatScale));
            hoops.add(h);
            launched++;
            // A launch sound per hoop, rising in pitch across the swarm.
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.68f + launched * 0.055f);
            if (launched % 3 == 0) {
                sound(source, SoundEvents.BEE_POLLINATE, 0.45f, 0.8f + launched * 0.05f);
            }
            // A puff of motes out the front of the body as each ring launches.
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a);
                mote(source.add(out.scale(bodySize() * 0.35)),
                        out.scale(0.06).add(dir.scale(0.12)), 9 + rnd.nextInt(5),
                        0.05f * scale, DRONE, LIME, 0f, 0.95f);
            }
        }

        // A rolling hoop that reaches the target parks there and starts its own slow drift.
        for (Hoop h : hoops) {
            // Arrival compares whole ticks against the hoop's flight. Once a hoop is marked
            // arrived it stays parked, because arrivedAt is set exactly once here.
            if (!h.arrived && !h.wide && age - h.born >= flight(h)) {
                h.arrived = true;
                h.arrivedAt = age;
                h.drift = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.015 + rnd.nextDouble() * 0.025);
                // A chime per arriving ring, until the hammers start.
                if (age < beat(HAMMER_TICK[0])) {
                    sound(impactPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.1f + rnd.nextFloat() * 0.3f);
                }
            }
        }

        // THREE TIMED HAMMERS on the target, one per mark: a strike, camera trauma, sounds and
        // a burst of motes.
        for (int i = 0; i < HAMMER_TICK.length; i++) {
            // Each hammer fires only after the one before it. hammersDone gates the order and the
            // break allows one hammer per tick, so marks that round to the same tick still land on
            // consecutive ticks.
            if (hammersDone == i && age >= beat(HAMMER_TICK[i])) {
                hammersDone++;
                hammerGlow = 1.0F;
                strikeTarget(0.5f);
                traumaNear(0.18f, 26.0);
                sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 1.25f - i * 0.12f);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.0f + i * 0.12f);
                for (int k = 0; k < 14; k++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                    mote(targetCenter.add(out.scale(bodySize() * 0.45)), out.scale(0.14 + rnd.nextDouble() * 0.16),
                            10 + rnd.nextInt(8), 0.055f * scale, LIME, DRONE, 0.004f, 0.95f);
                }
                // Stop after one hammer so two marks passed in the same tick play out one tick
                // apart instead of stacking their sounds and trauma.
                break;
            }
        }

        // THE BIG MOMENT — a heavier strike, stronger trauma and a wide debris burst; the parked
        // rings collapse after it.
        if (age >= beat(BIG_TICK) && !bigDone) {
            bigDone = true;
            bigGlow = 1.0F;
            strikeTarget(1.3f, React.WOOZY);  // heaviest blow, with a woozy reaction
            traumaNear(0.65f, 36.0);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 1.55f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.95f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.8f);
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(targetCenter.add(out.scale(bodySize() * 0.5)),
                        out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.05, 0),
                        14 + rnd.nextInt(10), 0.065f * scale, rnd.nextBoolean() ? WHITE : DRONE, LIME,
                        0.006f, 0.95f);
            }
        }

        // Hold the target from the first hammer until the resonance ends.
        if (age >= beat(HAMMER_TICK[0]) && age <= beat(RESONANCE_END)) {
            pressTarget(0.5f);
        }

        // RELEASE THE BIG HOOP — one colossal hoop rolls out along the ground.
        if (age >= beat(RING_OUT_TICK) && !rangOut) {
            rangOut = true;
            Hoop h = new Hoop();
            h.born = age;
            h.wide = true;
            h.phase = 0.6;
            hoops.add(h);
            sound(targetCenter, SoundEvents.BREEZE_WHIRL, 0.7f, 0.6f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.62f);
        }

        // The buzzing winds down over the rest of the move, lower and quieter each time.
        if (age > beat(RING_OUT_TICK) && age % 5 == 0) {
            int tail = Math.max(1, beat(MOVE_END) - beat(RING_OUT_TICK));
            // k runs from 0 to 1 across the tail after the release, lowering both the volume and
            // the pitch. The tail is floored at 1 so a very short move does not divide by zero.
            float k = Math.min(1f, (float) (age - beat(RING_OUT_TICK)) / tail);
            sound(targetCenter, SoundEvents.BEE_POLLINATE, 0.35f * (1f - k), 0.75f - k * 0.25f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderWings(buffer, cam, camLeft, camUp, t);
        renderHoops(buffer, cam, camLeft, camUp, t);
        renderResonance(buffer, cam, t);
    }

    // ---- bee wings ----------------------------------------------------------------------------

    private void renderWings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The wings show only until three ticks after the buzz starts. Alpha ramps in over the
        // first 2 ticks and fades out across those last 3.
        if (t > beat(BUZZ_START) + 3.0F || dying) return;
        float alpha = Math.min(1, t / 2f) * Math.max(0, 1 - Math.max(0, t - beat(BUZZ_START)) / 3f) * fade;
        if (alpha <= 0.02f) return;

        double h = userHeight();
        Vec3 shoulderMid = source.subtract(dir.scale(h * 0.18)).subtract(0, h * 0.22, 0);

        // Bee wings in a BACK V: WING_FANS mirrored fans of stacked membranes, flapping up and
        // down every tick.
        Vec3[] pts = new Vec3[WING_POINTS];
        // The sign flips on every whole tick, so the wings snap between up and down instead of
        // moving smoothly.
        float flap = (int) t % 2 == 0 ? 1f : -1f;
        for (int fan = 0; fan < WING_FANS; fan++) {
            int mirror = fan == 0 ? -1 : 1;
            Vec3 shoulder = shoulderMid.add(lateral.scale(mirror * h * 0.16));
            for (int m = 0; m < WING_MEMBRANES; m++) {
                double spread = 0.35 + m * 0.30;            // membranes sweep outward, stacked aft
                for (int k = 0; k < WING_POINTS; k++) {
                    double u = k / (double) (WING_POINTS - 1);
                    pts[k] = shoulder
                            .add(lateral.scale(mirror * h * 0.55 * u * spread))
                            .subtract(dir.scale(h * 0.45 * u * u))
                            .add(vertical.scale(flap * h * 0.22 * u * u * (1 - m * 0.25)));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        (float) (h * 0.13), (float) (h * 0.02), WING_DEEP, WING, 0.55f * alpha, 0.15f * alpha);
            }
        }
        // Two pulsing lime rings around the shoulders.
        for (int i = 0; i < 2; i++) {
            float r = (float) (h * (0.35 + 0.25 * i) * (1 + 0.2 * Math.sin(t * 0.9 + i * 2.0)));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, shoulderMid, r, 0.06F, LIME, 0.22F * alpha, 20);
        }
    }

    // ---- THE SOUND RINGS: landscape oval frames ----

    private void renderHoops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Hoop h : hoops) {
            // Hoops whose birth is still ahead within the partial tick are skipped, because run()
            // would give 0 and place them at the source early.
            if (t < h.born) continue;
            if (h.wide) {
                renderRingOut(buffer, cam, h, t);
                continue;
            }
            float p = run(h, t);
            // A rolling hoop at the end of its flight is drawn in its parked form from then on.
            if (p >= 1.0F) {
                renderParked(buffer, cam, h, t);
                continue;
            }
            // A RING IN MOTION: outer oval plus an inner oval within, pinched off-shape by the
            // wobble, with sound bars trailing off its sides.
            double w = hoopWidth(h, t);
            double rx = w * wobble(h, t, 0.0);
            double ry = w * OVAL_SQUASH * wobble(h, t, Math.PI);
            Vec3 at = stand(hoopAt(h, t), ry);  // kept above the floor
            float alpha = (0.85F - 0.25F * p) * fade;
            if (alpha <= 0.02f) continue;
            float tube = (float) (w * 0.075);
            ovalRing(buffer, cam, at, rx, ry, tube, DRONE, LIME, alpha);                    // the torus
            innerOval(buffer, cam, camLeft, camUp, at, w * INNER_SCALE * wobble(h, t, Math.PI),
                    w * INNER_SCALE * OVAL_SQUASH * wobble(h, t, 0.0), tube * 0.5F, alpha * 0.8f); // inner bright
            soundBars(buffer, cam, camLeft, camUp, at, rx, ry, alpha * 0.6f);
        }
    }

    /** A ring parked at the target, drifting slowly; it collapses over two ticks after the
     * big strike, a thin rim left behind. */
    private void renderParked(VertexConsumer buffer, Vec3 cam, Hoop h, float t) {
        // A hoop can reach p ≥ 1 in rendering before onTick has marked it arrived. Until then it
        // has no arrivedAt, so nothing is drawn for it.
        if (h.arrivedAt < 0 || dying) return;
        float since = t - beat(BIG_TICK);
        // The collapse ramps 0 to 1 over the two ticks after the big strike. Alpha then falls to
        // 0.05 × fade, which stays above the cutoff, so a faint shrunken rim remains.
        float collapse = since <= 0 ? 0 : Math.min(1, since / 2.0f);
        float alpha = (0.55f - 0.5f * collapse) * fade;
        if (alpha <= 0.02f) return;
        double w = bodySize() * 0.55 * (1 - 0.75 * collapse);
        double rx = w * wobble(h, t, 0.0);
        double ry = w * OVAL_SQUASH * wobble(h, t, Math.PI);
        // Drift accumulates from the arrival tick, so each parked ring slides steadily away from
        // the target centre.
        Vec3 at = stand(targetCenter.add(h.drift.scale(Math.max(0, t - h.arrivedAt))), ry);
        ovalRing(buffer, cam, at, rx, ry, (float) (w * 0.07), LIME, DRONE, alpha);
    }

    /** The COLOSSAL hoop rolling down range: an outer arch and a smaller inner arch, fading out. */
    private void renderRingOut(VertexConsumer buffer, Vec3 cam, Hoop h, float t) {
        float p = run(h, t);
        if (p >= 1.0F) return;
        float alpha = Math.max(0, 1 - p) * 0.8f * fade;
        if (alpha <= 0.02f) return;
        double rx = hoopWidth(h, t);
        double ry = rx * OVAL_SQUASH;
        Vec3 foot = hoopAt(h, t);
        ovalArch(buffer, cam, foot, rx, ry, (float) (rx * 0.035), DRONE, LIME, alpha);
        ovalArch(buffer, cam, foot, rx * 0.72, ry * 0.72, (float) (rx * 0.02), LIME, WHITE, alpha * 0.65f);
    }

    /** The closed oval frame (faces along travel) — a four-sided tube ring. Segments are
     * brighter at the sides, and segments lying within 0.12 of the floor are skipped. */
    private void ovalRing(VertexConsumer buffer, Vec3 cam, Vec3 center, double rx, double ry,
                          float tube, int colorA, int colorB, float alpha) {
        Vec3 prev = ovalPoint(center, 0, rx, ry);
        for (int i = 1; i <= OVAL_SEGMENTS; i++) {
            double a = Math.PI * 2 / OVAL_SEGMENTS * i;
            Vec3 next = ovalPoint(center, a, rx, ry);
            // A segment is dropped only when both ends sit within 0.12 of the floor, so an oval
            // that crosses the ground keeps the part above it.
            if (prev.y > floorY + 0.12 || next.y > floorY + 0.12) {
                // Brightness peaks at the sides, where cos is ±1, and falls to 0.6 at the top and
                // bottom.
                float hot = 0.6f + 0.4f * (float) Math.abs(Math.cos(a));
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, OVAL_SIDES,
                        colorA, colorB, alpha, alpha * hot);
            }
            prev = next;
        }
    }

    /** The bright OPEN arch (top half of the oval) for the big hoop — lit at the crown. */
    private void ovalArch(VertexConsumer buffer, Vec3 cam, Vec3 foot, double rx, double ry,
                          float tube, int colorA, int colorB, float alpha) {
        Vec3 prev = ovalPoint(foot, 0, rx, ry);
        for (int i = 1; i <= ARCH_SEGMENTS; i++) {
            // Only angles 0 to π are used, so the arch is the upper half standing on foot with its
            // ends at ground level.
            double a = Math.PI / ARCH_SEGMENTS * i;
            Vec3 next = ovalPoint(foot, a, rx, ry);
            // Crown of the arch hottest, springing feet cooler.
            float hot = 0.6f + 0.4f * (float) Math.sin(a);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, OVAL_SIDES,
                    colorA, colorB, alpha, alpha * hot);
            prev = next;
        }
    }

    /** Sound-bar ribbons trailing back off each side of the hoop, bowed along a half sine. */
    private void soundBars(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 at, double rx, double ry, float alpha) {
        if (alpha <= 0.02f) return;
        Vec3[] pts = new Vec3[BAR_POINTS];
        for (int side = -1; side <= 1; side += 2) {
            Vec3 rim = at.add(lateral.scale(side * rx));
            for (int k = 0; k < BAR_POINTS; k++) {
                double u = k / (double) (BAR_POINTS - 1);
                pts[k] = rim
                        .subtract(dir.scale(rx * 1.6 * u))
                        .add(lateral.scale(side * rx * 0.3 * u))
                        .add(vertical.scale(side * ry * 0.25 * Math.sin(u * Math.PI)));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (0.12 * rx), (float) (0.02 * rx), DRONE, LIME, alpha, 0f);
        }
    }

    /** The INNER ring: its own smaller oval of flat segments, skipping those near the floor. */
    private void innerOval(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 center, double rx, double ry, float width, float alpha) {
        Vec3 prev = ovalPoint(center, 0, rx, ry);
        for (int i = 1; i <= OVAL_SEGMENTS; i++) {
            double a = Math.PI * 2 / OVAL_SEGMENTS * i;
            Vec3 next = ovalPoint(center, a, rx, ry);
            if (prev.y > floorY + 0.12 || next.y > floorY + 0.12) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, WHITE, alpha * 0.7f);
            }
            prev = next;
        }
    }

    // ---- resonance: hammer rings + the ground shockwave + released rings roaming -------------

    private void renderResonance(VertexConsumer buffer, Vec3 cam, float t) {
        if (hammerGlow > 0.03f) {
            float spread = 1 - hammerGlow;
            double r = bodySize() * (0.5 + spread * 1.6);
            ovalRing(buffer, cam, stand(targetCenter, r * OVAL_SQUASH), r, r * OVAL_SQUASH,
                    (float) (r * 0.07), LIME, WHITE, 0.6f * hammerGlow * fade);
        }
        if (bigGlow > 0.03f) {
            float spread = 1 - bigGlow;
            double r = bodySize() * (0.8 + spread * 3.4);
            ovalRing(buffer, cam, stand(targetCenter, r * OVAL_SQUASH), r, r * OVAL_SQUASH,
                    (float) (r * 0.06), WHITE, DRONE, 0.75f * bigGlow * fade);       // the BIG RING
            ovalRing(buffer, cam, stand(targetCenter, r * 0.55 * OVAL_SQUASH), r * 0.55,
                    r * 0.55 * OVAL_SQUASH, (float) (r * 0.04), DRONE, LIME, 0.6f * bigGlow * fade);
            FxGeometry.disc(buffer, cam, targetCenter.subtract(dir.scale(bodySize() * 0.5)), dir,
                    (float) (bodySize() * 0.9 * bigGlow), 18, WHITE, DRONE, 0.4f * bigGlow * fade, 0f);
            // Expanding ground shockwave.
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    (float) (bodySize() * (1.0 + spread * 4.5)), 0.4f, DRONE, 0.45f * bigGlow * fade, 32);
        }
        // Released rings blooming a ground ripple while they roam.
        for (Hoop h : hoops) {
            if (!h.wide) continue;
            float p = run(h, t);
            // A released ring's ripple shows only while it is in flight, widening from 1.5 to 13.5
            // body sizes.
            if (p <= 0.0F || p >= 1.0F) continue;
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    (float) (bodySize() * (1.5 + p * 12.0)), 0.5f, LIME, 0.3f * (1 - p) * fade, 40);
        }
    }
}
