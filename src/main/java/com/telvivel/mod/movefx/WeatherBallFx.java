package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Weather Ball: wind is gathered from the sky into a spinning orb, then
 * flung as an impact burst that blows a radial gale around the victim.
 *
 * <p>Timeline: wind streamers spiral down from above into an orb in front of
 * the caster (0 → {@link #INTAKE_END}, scaled to the cast). The orb is then
 * thrown and arcs to {@code impactPoint}, where it bursts into shockwave rings,
 * a star flash and a ground ring, while grit and dust keep blowing out around
 * the victim until the squall ends.
 *
 * <p>Palette: pale whites, sky blues and blue-greys for the wind, earthy
 * tones for the dust it kicks up.
 */
final class WeatherBallFx extends AbstractMoveFx {

    // ---------- palette ----------
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0F3F8;
    private static final int SKY = 0xFFCFE6FF;
    private static final int GREY = 0xFFB4BBC4;
    private static final int GRIT = 0xFF8C8578;
    private static final int DUST = 0xFF6A5C48;

    // ---------- timeline (nominal 50-tick cast) ----------
    private static final int NOMINAL = 50;
    private static final int INTAKE_END = 14;
    private static final int FLIGHT = 8;
    private static final int SQUALL_END = 40;
    /** Fractions of the duration bounding when the orb should land. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    /** Ticks before the throw at which the caster's thrust pose starts. */
    private static final int THRUST_LAG = 4;

    // ---------- intake streamers ----------
    private static final int STREAMERS = 6;
    private static final int STREAM_PTS = 7;
    /** Anchor height above the caster's head, in reach units. */
    private static final double SKY_REACH = 1.9;

    // ---------- ball ----------
    /** Orb radius as a fraction of reach, at full wind. */
    private static final double ORB_R = 0.22;
    private static final int TRAIL_LEN = 10;

    // ---------- burst ground fan (around the victim, "outermost surface") ----------
    private static final int BAND_SEGS = 22;
    private static final int SKIRT_SEGS = 20;
    private static final double FLOOR_LIFT = 0.04;

    // ---------- dust particle physics ----------
    private static final float GRIT_FALL = 0.0026f;
    private static final float GRIT_DRAG = 0.93f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** 90° in radians for sphere-band pole-to-pole arcs. */
    private static final float POLE = 1.5708f;

    // ---------- per-instance state ----------
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final int intakeEnd;
    private final int thrustAt;
    private final int throwTick;
    private final int flight;
    private final int squallEnd;
    /** Fixed per-cast spin axis, randomly tilted off vertical. */
    private final Vec3 spin;
    private final double[] streamPhase = new double[STREAMERS];

    // ---------- per-tick caches ----------
    private AABB casterNow;
    private double reachNow;
    private AABB victimNow;

    // ---------- intake / flight ----------
    private Vec3 orb;
    private Vec3 launch;
    private float wound;
    private float turn;
    private boolean thrown;
    private boolean burst;

    // ---------- burst + squall ----------
    /** Shockwave + ground-ring "ignition" 1→0. */
    private float blast;

    WeatherBallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The intake always gets at least 5 ticks, so the orb has time to grow on very short
        // casts. The throw falls on the tick right after it.
        intakeEnd = Math.max(5, beat(INTAKE_END));
        throwTick = intakeEnd + 1;
        // The thrust pose starts a few ticks before the throw.
        thrustAt = Math.max(1, throwTick - THRUST_LAG);

        // The contact window in ticks. For example, a 50-tick cast gives ceil(23.0)=23 to
        // floor(31.0)=31, so with a throw at tick 15 the flight lies between 8 and 16 ticks.
        int wMin = (int) Math.ceil(duration * CONTACT_MIN);
        int wMax = (int) Math.floor(duration * CONTACT_MAX);
        // The flight can never land past the contact window's end: a throw that comes late still
        // gets at least 4 ticks in the air, even if that runs over wMax.
        int maxFlight = Math.max(4, wMax - throwTick);
        // This is the shortest flight that still reaches the window, but it is never shorter than
        // the scaled nominal beat. With 50 ticks that is max(23-15, 8) = 8.
        int minFlight = Math.max(wMin - throwTick, beat(FLIGHT));
        // Land inside the contact window, no earlier than the nominal flight beat when it fits.
        flight = Math.max(4, Math.min(minFlight, maxFlight));
        // The squall must outlast landing by 4 ticks, and it ends 4 ticks before the duration
        // where possible. For 50 ticks: max(15+8+4, min(40, 46)) = 40.
        squallEnd = Math.max(throwTick + flight + 4, Math.min(beat(SQUALL_END), duration - 4));

        orb = source;
        double tilt = 0.35 + rnd.nextDouble() * 0.5;
        double yaw = rnd.nextDouble() * Math.PI * 2;
        // The vertical component is fixed at 1 and the horizontal one is 0.35–0.85. That tilts the
        // axis about 19°–40° off vertical, in a random compass direction.
        spin = new Vec3(Math.cos(yaw) * tilt, 1.0, Math.sin(yaw) * tilt).normalize();
        // The streamers are spread evenly around the circle, with up to ±0.2 rad of jitter, so
        // they never bunch together.
        for (int i = 0; i < STREAMERS; i++) streamPhase[i] = i * (Math.PI * 2 / STREAMERS) + (rnd.nextDouble() - 0.5) * 0.4;
    }

    private int beat(int nominalTick) {
        // This scales a nominal tick to this cast's duration and never returns below 1. For
        // example, 14 on a 100-tick cast gives 28.
        return Math.max(1, Math.round(nominalTick * (float) duration / NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0 : (k > 1 ? 1 : k); }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends. The input is clamped, so
        // values out of range stick at the ends.
        return e * e * (3 - 2 * e);
    }

    // ---------------------------------------------------------------- caches

    /** Caster's box for this frame: the posed box if available, else the drawn
     *  entity box, else a box around the source point. */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        return user != null ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /**
     * This uses the per-tick cache once onTick has filled it. Before the first tick it measures
     * fresh, so rendering works even then.
     */
    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }

    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box would make every size computed from reach collapse to zero, so it falls
        // back to 1.0.
        return longest > 1.0e-3 ? longest : 1.0;
    }

    /**
     * reachNow stays 0 until the first tick, and that is used as the "not yet cached" marker.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private AABB measureVictim() {
        // On a miss the posed box is ignored, and the static target box is always used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    /** Horizontal half-extent of the victim's box (its "outermost surface"). */
    private double victimHalf() {
        AABB v = victim();
        // The floor of 0.1 keeps the rings and the ground fan from vanishing around a tiny or
        // zero-width target.
        return Math.max(0.1, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    /** Where the wind gathers: just ahead of and below the caster's mouth. */
    private Vec3 knot() {
        return orbAnchor(mouth().add(dir.scale(reach() * 0.2)).subtract(0, reach() * 0.06, 0));
    }

    /** Orb radius right now — small while the wind gathers, full once wound. */
    private float orbRadius() { return (float) (reach() * ORB_R * (0.35 + 0.65 * wound)); }

    /** Point on wind streamer {@code i} at gather progress {@code k} (0 sky → 1 orb),
     *  corkscrewing through the air so the pull reads as a vortex. */
    private Vec3 streamPoint(int i, double k, Vec3 target) {
        AABB b = casterBox();
        double top = b.maxY + reach() * SKY_REACH;
        // This twists with gather progress (3.4 rad over the full length) and drifts with turn, so
        // the spiral rotates over time.
        double a = streamPhase[i] + turn * 0.12 + k * 3.4;
        // The radius falls off quadratically toward the orb. It never goes below 60% of the orb
        // radius, so the streamer ends wrap the orb instead of converging to a point.
        double r = reach() * 0.85 * (1 - k) * (1 - k) + orbRadius() * 0.6;
        double y = top + (target.y - top) * k;
        return new Vec3(target.x + Math.cos(a) * r, y, target.z + Math.sin(a) * r);
    }

    /** Ground point directly under where the burst landed, on whichever surface
     *  it struck. */
    private Vec3 underBurst() {
        Vec3 c = missed ? impactPoint : victim().getCenter();
        return new Vec3(c.x, surfaceUnder(c.x, c.z, targetBox.minY) + FLOOR_LIFT, c.z);
    }

    /** Normalized flight progress, 0 before the throw, 1 at detonation. */
    private float progress() {
        if (!thrown) return 0f;
        // age reaches throwTick+flight exactly when p hits 1. That is the tick that detonates.
        return clamp01((float) (age - throwTick) / flight);
    }

    // ---------------------------------------------------------------- update

    @Override
    protected void onTick() {
        // These are refreshed first, so every helper called below sees the same boxes and reach
        // for this tick.
        casterNow = measureCaster();
        reachNow = measureReach();
        victimNow = measureVictim();

        // The blast decays about 13% per tick. It drops below the 0.03 draw cutoff after roughly
        // 25 ticks.
        blast *= 0.87f;
        turn += 0.22f;

        if (age == 1) {
            sound(knot(), SoundEvents.BREEZE_INHALE, 0.6f, 0.75f);
            sound(knot(), SoundEvents.BREEZE_IDLE_AIR, 0.4f, 0.8f);
        }
        // This fires once. It comes before the intake branch, so on ticks where the thrust starts
        // the cupped pose is no longer applied.
        if (age == thrustAt) thrustSelf(0f);

        if (age <= intakeEnd) {
            // Winding: wind spirals down from the sky and collapses into the orb,
            // with the hands cupped until the thrust starts.
            if (age < thrustAt) cupSelf(0.75f);
            // wound ramps from near 0 up to exactly 1 at intakeEnd. The orb's size and all of the
            // orb's opacities follow it.
            wound = ease(age / (float) intakeEnd);
            orb = knot();
            for (int i = 0; i < 3; i++) {
                int s = rnd.nextInt(STREAMERS);
                double k = rnd.nextDouble();
                Vec3 p = streamPoint(s, k, orb);
                Vec3 ahead = streamPoint(s, Math.min(1, k + 0.12), orb);
                Vec3 vel = ahead.subtract(p).scale(0.35).add(jitter(0.015));
                mote(p, vel, 9 + rnd.nextInt(5), (float) (reach() * 0.03),
                        rnd.nextBoolean() ? SKY : PALE, WHITE, 0, 0.96f);
            }
            if (age % 4 == 0) sound(orb, SoundEvents.BREEZE_WHIRL, 0.3f, 0.9f + wound * 0.55f);
            // Returning early keeps the throw and flight code from running during the intake.
            return;
        }

        // This runs once, on the first tick after the intake.
        if (!thrown) {
            thrown = true;
            wound = 1f;
            launch = orb;
            sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.95f, 0.85f);
            sound(launch, SoundEvents.BREEZE_SHOOT, 0.8f, 0.9f);
            // Launch blast: pale wisps flung out around the aim.
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(launch.add(out.scale(orbRadius())),
                        out.scale(0.05 + rnd.nextDouble() * 0.05).add(dir.scale(-0.05)),
                        10 + rnd.nextInt(6), (float) (reach() * 0.026), PALE, WHITE, 0, 0.95f);
            }
        }

        float p = progress();
        if (p < 1f) {
            // launch is set at the throw, so the knot fallback is only a guard.
            Vec3 from = launch != null ? launch : knot();
            // Ballistic-ish arc: straight chord with a small upward sine so it
            // lobs over terrain instead of skimming it.
            Vec3 pos = from.lerp(impactPoint, p).add(0, Math.sin(p * Math.PI) * reach() * 0.1, 0);
            orb = pos;
            trail.addFirst(pos);
            while (trail.size() > TRAIL_LEN) trail.removeLast();
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(pos.add(out.scale(orbRadius() * 0.9)), out.scale(0.02).add(dir.scale(-0.06)),
                        8 + rnd.nextInt(5), (float) (reach() * 0.024), SKY, WHITE, 0, 0.95f);
            }
            return;
        }

        // Detonation.
        if (!burst) {
            burst = true;
            blast = 1f;
            orb = impactPoint;
            // The trail is cleared because the wake is no longer drawn once the burst is set.
            trail.clear();

            strikeTarget(1.2f, React.RATTLE);
            traumaNear(0.5f, 30.0);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.0f);
            sound(impactPoint, SoundEvents.BREEZE_JUMP, 0.8f, 0.6f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.55f);

            // Omnidirectional shockwave bloom in white and sky blue.
            for (int i = 0; i < 28; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.45)).normalize();
                mote(impactPoint, out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.05, 0),
                        18 + rnd.nextInt(14), (float) (reach() * 0.045),
                        rnd.nextBoolean() ? WHITE : SKY, PALE, 0, 0.94f);
            }
            // Opening ground fan around the victim's outermost surface.
            downdraft(22, 0.055, 0.095);
            sound(underBurst(), SoundEvents.GRAVEL_BREAK, 0.55f, 0.7f);
        }

        // This also runs on the detonation tick itself, adding the first rolling gust.
        if (burst && age < squallEnd) {
            // Rolling gusts keep the ground fan going until the squall ends.
            if (age % 2 == 0) downdraft(3, 0.03, 0.055);
            if (age % 3 == 0 && !missed) {
                mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)), 16,
                        (float) (reach() * 0.028), PALE, WHITE, -0.002f, 0.96f);
            }
            if (age % 9 == 0) sound(underBurst(), SoundEvents.SAND_FALL, 0.3f, 0.65f);
        }
        // This is reached only if squallEnd falls after detonation. The constructor guarantees
        // that.
        if (age == squallEnd) sound(underBurst(), SoundEvents.BREEZE_IDLE_AIR, 0.35f, 0.65f);
    }

    /** One gust: grit kicked outward and up from the ground around the victim's
     *  outermost surface. Used as the opening blast and to top up the rolling wash. */
    private void downdraft(int count, double downMin, double downMax) {
        Vec3 g = underBurst();
        for (int s = 0; s < count; s++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Gusts start from 0.3 to 1.9 victim half-widths out, so some begin inside the
            // victim's footprint.
            double away = victimHalf() * (0.3 + rnd.nextDouble() * 1.6);
            double x = g.x + flat.x * away;
            double z = g.z + flat.z * away;
            // Each gust is snapped to the surface at its own x/z, so it follows uneven ground
            // rather than the burst height.
            Vec3 at = new Vec3(x, surfaceUnder(x, z, g.y) + FLOOR_LIFT, z);
            mote(at, flat.scale(0.075 + rnd.nextDouble() * 0.07)
                            .add(0, downMin + rnd.nextDouble() * (downMax - downMin), 0),
                    24 + rnd.nextInt(14), (float) (reach() * 0.034),
                    GRIT, PALE, GRIT_FALL, GRIT_DRAG);
            // Every third gust also leaves a dust puff.
            if (s % 3 == 0) {
                puff(at, flat.scale(0.075).add(0, 0.03, 0), 22 + rnd.nextInt(12),
                        (float) (reach() * 0.22), 0.036f, DUST, 0.3f, 0.0018f, 0.93f);
            }
        }
    }

    // ---------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Below this fade, every layer would be near invisible, so nothing is drawn.
        if (fade <= 0.03f) return;

        // The orb is drawn until the burst lands; the squall takes over from there.
        if (!burst && !dying) {
            if (age <= intakeEnd) drawIntake(buffer, cam, left, up);
            drawOrb(buffer, cam, left, up, t);
            drawWake(buffer, cam, left, up);
        }

        // Once the burst happens, the squall is drawn only while the blast is still visible. It is
        // independent of fade-out.
        if (blast > 0.03f) drawSquall(buffer, cam, left, up, t);
    }

    /** Wind streamers being sucked down from the sky into the orb. */
    private void drawIntake(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        Vec3 target = orb != null ? orb : knot();
        Vec3[] pts = new Vec3[STREAM_PTS];
        float w = (float) (reach() * 0.055);
        for (int i = 0; i < STREAMERS; i++) {
            for (int p = 0; p < STREAM_PTS; p++) {
                pts[p] = streamPoint(i, p / (double) (STREAM_PTS - 1), target);
            }
            FxGeometry.ribbon(buffer, cam, left, up, pts, w * 0.35f, w, SKY, WHITE,
                    0.10f * wound * fade, 0.45f * wound * fade);
            // Knotted links give each streamer a puffy, whipping cross-section.
            for (int p = 1; p < STREAM_PTS; p++) {
                float f = p / (float) (STREAM_PTS - 1);
                FxGeometry.cylinder(buffer, cam, pts[p - 1], pts[p], w * 0.2f * f, w * 0.3f * f, 5,
                        SKY, PALE, 0.12f * wound * fade, 0.22f * wound * fade);
            }
        }
    }

    /** The spinning weather orb: pearly core shell, white eye, stormy mantle, and
     *  three orbit rings into which the wind is wrapped. */
    private void drawOrb(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // This skips drawing before any wind has gathered, when the orb would be a dot.
        if (orb == null || wound <= 0.02f) return;
        float r = orbRadius();
        FxGeometry.sphereBand(buffer, cam, orb, spin, r, -POLE, POLE, 3, 12,
                GREY, PALE, 0.22f * wound * fade, 0.38f * wound * fade);
        FxGeometry.sphereBand(buffer, cam, orb, spin, r * 0.52f, -POLE, POLE, 2, 10,
                PALE, WHITE, 0.7f * wound * fade, 0.9f * wound * fade);
        FxGeometry.puff(buffer, cam, left, up, orb.x, orb.y, orb.z, r * 1.9f, SKY, PALE,
                0.28f * wound * fade, 12);

        // Wound wind wrapped the ball: rings around the spin axis plus one perpendicular to it.
        FxGeometry.ringDir(buffer, cam, orb.x, orb.y, orb.z, spin, r * 1.3f, r * 0.3f, WHITE,
                0.48f * wound * fade, 22);
        FxGeometry.ringDir(buffer, cam, orb.x, orb.y, orb.z, spin, r * 1.62f, r * 0.14f, SKY,
                0.30f * wound * fade, 22);
        // The cross product is zero when the spin is parallel to the aim. In that case the third
        // ring has no defined axis and is skipped.
        Vec3 cross = spin.cross(dir);
        if (cross.lengthSqr() > 1.0e-6) {
            FxGeometry.ringDir(buffer, cam, orb.x, orb.y, orb.z, cross.normalize(), r * 1.16f,
                    r * 0.16f, PALE, 0.26f * wound * fade, 22);
        }
        FxGeometry.starBurst(buffer, cam, left, up, orb.x, orb.y, orb.z, r * 1.5f * wound,
                r * 0.3f, 4, WHITE, PALE, 0.26f * wound * fade, t * 0.3f);
    }

    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        if (trail.size() < 2) return;
        // Pale wind kicked up in the arc's wake.
        FxGeometry.ribbon(buffer, cam, left, up, trail.toArray(new Vec3[0]),
                orbRadius() * 1.5f, orbRadius() * 0.1f, PALE, SKY, 0.22f * fade, 0f);
        Vec3 prev = null;
        int i = 0;
        int n = trail.size();
        for (Vec3 pt : trail) {
            if (prev != null) {
                // The radius and alpha fall off linearly along the trail. For example, with 10
                // points, segment 1 goes from 1.0 to 0.9 and the last from 0.1 to 0.0.
                float f0 = 1f - (i - 1) / (float) n;
                float f1 = 1f - i / (float) n;
                FxGeometry.cylinder(buffer, cam, prev, pt, orbRadius() * 0.75f * f0,
                        orbRadius() * 0.75f * f1, 8, PALE, GREY,
                        0.18f * f0 * fade, 0.08f * f1 * fade);
                FxGeometry.segment(buffer, cam, left, up, prev, pt, orbRadius() * 0.45f * f1, WHITE,
                        0.26f * f1 * fade);
            }
            prev = pt;
            i++;
        }
    }

    /** The burst: expanding shockwave rings + slab + star flash, a column down to
     *  the ground, and the ground ring around the victim's outermost surface. */
    private void drawSquall(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Shockwave rings facing along the aim, widening as the blast fades.
        float r = (float) (victimHalf() * (0.7 + (1f - blast) * 2.6));
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                r, (float) (reach() * 0.13), WHITE, 0.55f * blast * fade, 26);
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                r * 0.62f, (float) (reach() * 0.07), SKY, 0.38f * blast * fade, 20);
        // A short grey slab punches from behind the impact into the victim.
        FxGeometry.cylinder(buffer, cam, impactPoint.subtract(dir.scale(reach() * 0.55)),
                impactPoint, r * 1.05f, r * 0.45f, 16, GREY, PALE, 0.16f * blast * fade, 0.34f * blast * fade);
        FxGeometry.starBurst(buffer, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) (reach() * 0.36 * blast), (float) (reach() * 0.07), 6, WHITE, PALE,
                0.30f * blast * fade, t * 0.2f);

        // A column from the burst point down to the ground below, when there is a drop.
        Vec3 g = underBurst();
        double drop = impactPoint.y - g.y;
        // A drop of 8 cm or less is skipped, so a burst at ground level draws no flat, degenerate
        // column.
        if (drop > 0.08) {
            FxGeometry.cylinder(buffer, cam, impactPoint, g,
                    (float) (victimHalf() * 0.55), (float) (victimHalf() * 1.25), 14,
                    PALE, WHITE, 0.16f * blast * fade, 0.05f * blast * fade);
        }

        // Ground ring: the blast front blowing along the victim's outermost surface.
        float skirt = (float) (victimHalf() * (0.9 + (1f - blast) * 2.4));
        for (int s = 0; s < SKIRT_SEGS; s++) {
            double a0 = (Math.PI * 2 / SKIRT_SEGS) * s;
            double a1 = a0 + (Math.PI * 2 / SKIRT_SEGS);
            double mid = (a0 + a1) * 0.5;
            double mx = g.x + Math.cos(mid) * skirt;
            double mz = g.z + Math.sin(mid) * skirt;
            // Each arc takes its height from the ground at its midpoint, so the ring steps over
            // uneven terrain.
            double y = surfaceUnder(mx, mz, g.y) + FLOOR_LIFT;
            FxGeometry.ringArc(buffer, cam, g.x, y, g.z, skirt, (float) (reach() * 0.14),
                    a0, a1, PALE, 0.40f * blast * fade, 2);
        }
    }
}
