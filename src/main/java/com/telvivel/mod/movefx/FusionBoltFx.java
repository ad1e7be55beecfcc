package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Fusion Bolt: a plasma ball charges at the caster, arcs up into the sky, and slams down as a white-hot pillar with a shock crater. */
final class FusionBoltFx extends AbstractMoveFx {
    /**
     * The timeline is in ticks. Each phase ends on the tick its constant names, inclusive, and
     * onTick relies on the order CHARGE_END < RISE_END < FALL_END < PILLAR_END < MOVE_END.
     */
    private static final int CORE_WHITE = 0xffffffff;
    private static final int BLUE_WHITE = 0xffdcefff;   // pale blue inside the band
    private static final int VIOLET = 0xff8d5bff;
    private static final int CYAN_BAND = 0xff4fe3ff;
    private static final int DEEP_BLUE = 0xff2748c8;
    private static final int SCORCH = 0xff1e222b;

    /**
     * The charge phase runs from tick 1 through 16, the rise through 30, and the fall through 34.
     * The impact fires on tick 34 itself.
     */
    private static final int CHARGE_END = 16;
    private static final int RISE_END = 30;
    private static final int FALL_END = 34;
    private static final int PILLAR_END = 42;
    private static final int MOVE_END = 54;

    /**
     * Band arrays below are indexed by band number, so each must hold at least BANDS entries.
     */
    private static final int BANDS = 3;
    private static final int BAND_SEGMENTS = 16;
    private static final int BAND_PINS = 8;
    private static final int BAND_CHORDS = 2;
    private static final int SURFACE_ARCS = 6;
    private static final int PILLAR_BOLTS = 2;
    private static final int CRAWL_ARCS = 10;

    private static final double PILLAR_RIB_STEP = 0.7;
    private static final int PILLAR_RIBS_MAX = 18;
    private static final int PILLAR_RIB_SIDES = 8;
    private static final int PILLAR_HELIX_POINTS = 24;
    private static final float HALF_PI = 1.5708f;

    // Per-band orbital geometry: tilts about the horizontal side axis and distinct spin
    // rates about the world Y axis, so the orbits read as structured, not tumbling.
    private static final float[] BAND_TILT = { 0.0f, 1.05f, 2.10f };
    private static final float[] BAND_RATE = { 0.085f, -0.125f, 0.062f };
    private static final int[] BAND_COLOR = { DEEP_BLUE, VIOLET, CYAN_BAND };
    private static final float BAND_ORBIT = 2.2f;   // orbit radius factor while charging
    private static final float BAND_THROW = 5.4f;   // outward throw factor after impact

    /**
     * The apex height above the floor is clamped to this range by apexHeight().
     */
    private static final double APEX_MIN = 11.0;
    private static final double APEX_MAX = 18.0;
    // Floor-relative vertical anchor, so the ball does not follow the target's moving centre.
    private final double floorY;

    /**
     * This is the caster's height above the floor, at least 0.9. It scales the apex height.
     */
    private final double casterSpan;
    /**
     * The effect's last tick is the shorter of MOVE_END and the requested duration. strikeLife()
     * fades out against it.
     */
    private final int end;

    /**
     * Launch and apex stay null until their phase starts. Until then the lookups follow the live
     * target.
     */
    private Vec3 launch;     // where the ball left the caster
    private Vec3 apexAt;     // peak position, fixed once the drop begins
    private Vec3 impactAt;   // strike point, fixed at impact
    /**
     * These seeds drive the Random instances used while rendering. Between reseeds every frame
     * rebuilds the same arcs, so the arcs flicker at the reseed rate instead of every frame.
     */
    private long surfaceSeed;
    private long bandSeed;
    private long pillarSeed;
    private long crawlSeed;
    private boolean launched;
    private boolean dropping;
    private boolean earthed;
    private boolean quieted;

    FusionBoltFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int duration) {
        super(source, target, targetFallback, scale, duration);
        // The floor is read once from the target's box, so later motion of the target does not
        // move the crater or the pillar foot.
        this.floorY = targetBox.minY;
        this.casterSpan = Math.max(0.9, source.y - floorY);
        // With a duration under MOVE_END the fade-out window shrinks. strikeLife() guards a window
        // of zero or less.
        this.end = Math.min(MOVE_END, duration);
        this.surfaceSeed = rnd.nextLong();
        this.bandSeed = rnd.nextLong();
        this.pillarSeed = rnd.nextLong();
        this.crawlSeed = rnd.nextLong();
    }

    private float ballRadius() {
        // Example: a box size of 2.0 gives 1.04. Anything under about 1.44 clamps to 0.75.
        return (float) Math.max(0.75, targetBox.getSize() * 0.52);
    }

    /** Foot-anchored charge position: the caster's own X/Z at a fixed height above the floor. */
    private Vec3 chargePoint() {
        return new Vec3(source.x, floorY + ballRadius(), source.z);
    }

    private double apexHeight() {
        // Example: a casterSpan of 1.6 and a box height of 1.8 give 8 + 3.6 = 11.6, which is
        // inside 11 to 18.
        return Math.min(APEX_MAX, Math.max(APEX_MIN, casterSpan * 5.0 + targetBox.getYsize() * 2.0));
    }

    /**
     * This follows the target's centre until fallTick stores apexAt. After that the apex stays
     * fixed for the fall, pillar and crater.
     */
    private Vec3 apexPoint() {
        if (apexAt != null) {
            return apexAt;
        }
        return new Vec3(targetCenter.x, floorY + apexHeight(), targetCenter.z);
    }

    /**
     * This tracks the target's centre height until impact, but never below a ball radius above the
     * floor, so the ball cannot sink into it.
     */
    private Vec3 strikePoint() {
        if (impactAt != null) {
            return impactAt;
        }
        Vec3 a = apexPoint();
        return new Vec3(a.x, Math.max(floorY + ballRadius(), targetCenter.y), a.z);
    }

    /** Floor under the apex — the pillar's foot, and where the aftermath settles. */
    private Vec3 earthPoint() {
        Vec3 a = apexPoint();
        return new Vec3(a.x, floorY + 0.05, a.z);
    }

    /**
     * A null launch falls back to the charge point, so a render before riseTick has run still
     * draws at the caster.
     */
    private Vec3 ballAt(float t) {
        if (t <= CHARGE_END || launch == null) {
            return chargePoint();
        }
        if (t <= RISE_END) {
            // k runs from 0 to 1 across ticks 16 to 30. With k = 0.5 the ease is 0.75, so three
            // quarters of the climb is already covered.
            float k = (t - CHARGE_END) / (RISE_END - CHARGE_END);
            float ease = k * (2.0f - k); // ease-out: accelerates off the caster
            return launch.lerp(apexPoint(), ease);
        }
        if (t >= FALL_END) {
            return strikePoint();
        }
        // The fall spans only 4 ticks. At its midpoint k = 0.5 and k*k = 0.25, so most of the drop
        // happens at the end.
        float k = (t - RISE_END) / (FALL_END - RISE_END);
        return apexPoint().lerp(strikePoint(), k * k); // ease-in: gravity wins
    }

    private float charge(float t) {
        return Math.min(1.0f, Math.max(0.0f, t / (float) CHARGE_END));
    }

    private float slam(float t) {
        if (t <= FALL_END) {
            return 0.0f;
        }
        // This ramps from 0 to 1 over the 9 ticks after impact and drives the bands' outward
        // throw.
        return Math.min(1.0f, (t - FALL_END) / 9.0f);
    }

    private float strikeLife(float t) {
        if (t <= FALL_END) {
            return 0.0f;
        }
        // With end = 54 the window is 20 ticks, so t = 44 gives 0.5. The max(1, ...) keeps the
        // divisor positive when duration is 34 or less.
        return Math.max(0.0f, 1.0f - (t - FALL_END) / Math.max(1, end - FALL_END));
    }

    private float pillar(float t) {
        if (t <= FALL_END) {
            return 0.0f;
        }
        // Quick fade so the tall pillar vanishes shortly after impact.
        return Math.max(0.0f, 1.0f - (t - FALL_END) / 8.0f);
    }

    @Override
    protected void onTick() {
        // The seeds are reseeded on even ticks only, which sets the arc flicker rate. The pillar
        // seed is excluded; it is set once at impact and stepped in drawPillar.
        if (age % 2 == 0) {
            surfaceSeed = rnd.nextLong();
            bandSeed = rnd.nextLong();
            crawlSeed = rnd.nextLong();
        }
        if (age <= CHARGE_END) {
            chargeTick();
        } else if (age <= RISE_END) {
            riseTick();
        } else if (age <= FALL_END) {
            fallTick();
        } else if (age <= PILLAR_END) {
            pillarTick();
        } else {
            earthTick();
        }
    }

    private void chargeTick() {
        // Age 1 is taken as the first charge tick, so the channel and the opening sounds play
        // once.
        if (age == 1) {
            channelSelf(CHARGE_END);
            // Layered swell: a bright ignition, a power hum, then a chime.
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.7f, 1.6f); // airy ignition whoosh
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.8f, 0.7f); // low electric hum
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.8f);
        }
        gatherSelf(0.85f);
        Vec3 at = chargePoint();
        // The shell the motes spawn from grows with the ball, from 0 up to 2.4 ball radii.
        float r = ballRadius() * charge(age);
        // Inward inhale: motes stream from a shell down onto the growing ball.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), rnd.nextDouble() * 0.6, Math.sin(a)).normalize();
            mote(at.add(out.scale(r * 2.4)), out.scale(-0.11), 10, 0.06f,
                    rnd.nextBoolean() ? CORE_WHITE : CYAN_BAND, VIOLET, -0.003f, 0.94f);
        }
        if (age % 3 == 0) { // rising pitch chime as the core heats
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.32f, 1.1f + charge(age) * 0.8f);
        }
        if (age % 5 == 0) { // electric crackle
            sound(at, SoundEvents.COPPER_HIT, 0.3f, 1.6f);
        }
        traumaNear(0.020f, 20.0);
    }

    private void riseTick() {
        // The launch flag makes this block run once. launch is captured here, so the rise eases
        // from where the ball was charging.
        if (!launched) {
            launched = true;
            launch = chargePoint();
            thrustSelf(0.0f);
            // A single whoosh when the ball launches.
            sound(launch, SoundEvents.WARDEN_SONIC_CHARGE, 0.75f, 1.45f);
            sound(launch, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.8f, 0.6f); // deep ignition rumble
            // Lift-off jolt: a ring of light bursting outward at the launch point.
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(launch.add(out.scale(ballRadius() * 0.8)),
                        out.scale(0.14 + rnd.nextDouble() * 0.12).add(0.0, 0.06, 0.0),
                        14 + rnd.nextInt(8), 0.07f, CYAN_BAND, VIOLET, 0.008f, 0.94f);
            }
        }
        Vec3 at = ballAt(age);
        mote(at.add(jitter(ballRadius() * 1.2)), new Vec3(0.0, -0.05, 0.0).add(jitter(0.03)),
                12, 0.06f, BLUE_WHITE, VIOLET, 0.004f, 0.95f);
        if (age % 3 == 0) { // high chimes underscore the climb
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.9f);
        }
        // Tick 28 falls inside the rise window of 17 to 30, shortly before the apex.
        if (age == 28) {
            sound(at, SoundEvents.BELL_RESONATE, 0.5f, 1.8f); // apex accent as it tips over
        }
    }

    private void fallTick() {
        // apexAt is frozen on the first fall tick. From then on apexPoint() stops following the
        // target, which fixes the fall path.
        if (!dropping) {
            dropping = true;
            apexAt = apexPoint();
            crushSelf();
            // A screech as the ball starts its way down.
            sound(apexAt, SoundEvents.WITHER_SHOOT, 0.8f, 0.55f);
            sound(apexAt, SoundEvents.BREEZE_SHOOT, 0.7f, 0.6f);
        }
        // Impact runs once, on the final fall tick. impactAt freezes the strike point, and
        // pillarSeed is refreshed for the discharge bolts.
        if (age == FALL_END && !earthed) {
            earthed = true;
            impactAt = strikePoint();
            pillarSeed = rnd.nextLong();
            Vec3 at = impactAt;
            sound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.7f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.6f);
            sound(at, SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 1.35f);
            traumaNear(0.7f, 36.0);
            strikeTarget(1.5f, AbstractMoveFx.React.CONVULSE);
            // Shock crater: rays of plasma burst out from the impact point.
            Vec3 floor = earthPoint();
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(floor.add(out.scale(ballRadius() * 0.6)).add(0.0, 0.15, 0.0),
                        out.scale(0.22 + rnd.nextDouble() * 0.36)
                                .add(0.0, 0.12 + rnd.nextDouble() * 0.16, 0.0),
                        16 + rnd.nextInt(14), 0.08f, rnd.nextBoolean() ? CORE_WHITE : CYAN_BAND,
                        DEEP_BLUE, 0.014f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                puff(floor.add(Math.cos(a) * ballRadius(), 0.1, Math.sin(a) * ballRadius()),
                        new Vec3(Math.cos(a) * 0.07, 0.05, Math.sin(a) * 0.07),
                        30 + rnd.nextInt(14), 0.42f, 0.055f, SCORCH, 0.30f);
            }
        }
    }

    private void pillarTick() {
        // The fallback covers a pillar tick where impact never ran and impactAt is still null.
        Vec3 at = impactAt == null ? strikePoint() : impactAt;
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.07), 8, 0.06f,
                    CYAN_BAND, VIOLET, 0.0f, 0.92f);
        }
        if (age % 3 == 0) {
            // A clipped discharge crackling up through the beam.
            sound(at, SoundEvents.COPPER_HIT, 0.35f, 1.7f + rnd.nextFloat() * 0.25f);
            traumaNear(0.1f, 24.0);
        }
        if (age % 5 == 0) { // crystal flutter inside the energy column
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4f, 1.4f);
        }
    }

    private void earthTick() {
        // Slow drift of motes over the crater, with a quiet power-down.
        if (!quieted) {
            quieted = true;
            sound(earthPoint(), SoundEvents.BEACON_DEACTIVATE, 0.55f, 1.6f);
        }
        if (age % 3 == 0) {
            Vec3 out = earthPoint().add(jitter(ballRadius() * 2.6));
            mote(new Vec3(out.x, floorY + 0.15, out.z), new Vec3(0.0, 0.05, 0.0).add(jitter(0.02)),
                    16, 0.06f, VIOLET, CYAN_BAND, -0.003f, 0.95f);
            // A steady bell heartbeat while the crater settles.
            sound(earthPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 1.85f);
        }
    }

    // --- Geometry helpers ------------------------------------------------------------------

    /** Orthonormal frame {u, v} perpendicular to {@code axis}. */
    private static Vec3[] frame(Vec3 axis) {
        // A near-zero axis falls back to world Y, so normalize() is never called on a zero vector.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : axis.normalize();
        // The reference axis must not be nearly parallel to a, or the cross product collapses. X
        // is used when the axis is close to vertical.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /** Rodrigues rotation of vector {@code v} about unit {@code axis} by {@code angle} radians. */
    private static Vec3 spin(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    private Vec3 aboveFloor(Vec3 p, double clearance) {
        double min = floorY + clearance;
        return p.y >= min ? p : new Vec3(p.x, min, p.z);
    }

    private Vec3 aboveGround(Vec3 c, float radius) {
        return new Vec3(c.x, Math.max(c.y, floorY + radius + 0.15), c.z);
    }

    /**
     * Largest radius at which a ring about {@code axis} centred at {@code center} keeps every
     * sample at least 0.1 above the floor — so a deeply-tilted orbit shrinks instead of burying.
     */
    private float capRadius(Vec3 center, Vec3 axis) {
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : axis.normalize();
        // lean is the sine of the axis's tilt from vertical. A ring's lowest point sits radius *
        // lean below its centre.
        double lean = Math.sqrt(Math.max(0.0, 1.0 - n.y * n.y));
        // Example: a centre 1.1 above the floor with a horizontal axis (lean 1) caps the radius at
        // 1.0. The 0.2 floor on lean stops near-vertical axes from allowing huge radii, and 0.05
        // keeps the ring visible.
        return (float) Math.max(0.05, (center.y - floorY - 0.1) / Math.max(0.2, lean));
    }

    /** World band axis: Y tilted about the horizontal, then spun about world Y (position-free). */
    private Vec3 bandAxis(int i, float t) {
        // This is the horizontal side axis, perpendicular to the travel direction. When dir is
        // vertical or zero, it falls back to X.
        Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(dir.horizontalDistanceSqr() > 1.0e-6
                ? new Vec3(dir.x, 0.0, dir.z).normalize() : new Vec3(1.0, 0.0, 0.0)).normalize();
        Vec3 a = spin(new Vec3(0.0, 1.0, 0.0), side, BAND_TILT[i]);
        return spin(a, new Vec3(0.0, 1.0, 0.0), BAND_RATE[i] * t);
    }

    /**
     * Plasma loop: a tube-ring backbone of cylinder segments, radial pins along it, and a few
     * arcs bridging across the ring. Parts that would sink below the floor are skipped or lifted.
     */
    private void drawBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 center, Vec3 axis, float radius, float tube, float pin,
                          int color, int edge, float alpha, double phase, long seed) {
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : axis.normalize();
        Vec3[] basis = frame(n);
        double minY = floorY + 0.06;

        // Backbone ring made of cylinder segments.
        Vec3[] pts = new Vec3[BAND_SEGMENTS + 1];
        for (int i = 0; i <= BAND_SEGMENTS; i++) {
            double a = (Math.PI * 2.0 / BAND_SEGMENTS) * i;
            pts[i] = center.add(basis[0].scale(Math.cos(a) * radius))
                    .add(basis[1].scale(Math.sin(a) * radius));
        }
        for (int i = 0; i < BAND_SEGMENTS; i++) {
            // A segment is dropped when its midpoint is below the floor line, rather than being
            // clipped.
            if ((pts[i].y + pts[i + 1].y) * 0.5 < minY) {
                continue;
            }
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], tube, tube, 4, color, edge, alpha, alpha);
        }
        // Radial pins: filaments in the edge colour fading to white. Their tips are kept above
        // the floor so they never root inside it as the ball dips.
        if (pin > 0.02f) {
            for (int i = 0; i < BAND_PINS; i++) {
                double a = phase + (Math.PI * 2.0 / BAND_PINS) * i;
                Vec3 out = basis[0].scale(Math.cos(a)).add(basis[1].scale(Math.sin(a)));
                Vec3 base = center.add(out.scale(radius));
                if (base.y < minY) {
                    continue;
                }
                FxGeometry.shard(buffer, cam, base, aboveFloor(base.add(out.scale(pin)), 0.08),
                        pin * 0.28f, edge, CORE_WHITE, alpha);
            }
        }
        // Chord arcs: white bolts hopping between two points on the band.
        Random r = new Random(seed);
        for (int i = 0; i < BAND_CHORDS; i++) {
            double a0 = r.nextDouble() * Math.PI * 2.0;
            // The second endpoint is 1.6 to 3.6 radians further round, so a chord always spans a
            // visible part of the ring.
            double a1 = a0 + 1.6 + r.nextDouble() * 2.0;
            Vec3 startPt = aboveFloor(center.add(basis[0].scale(Math.cos(a0) * radius))
                    .add(basis[1].scale(Math.sin(a0) * radius)), 0.08);
            Vec3 endPt = aboveFloor(center.add(basis[0].scale(Math.cos(a1) * radius))
                    .add(basis[1].scale(Math.sin(a1) * radius)), 0.08);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, startPt, endPt, seed + i * 977L,
                    tube * 0.9f, CORE_WHITE, alpha * 0.75f, 6);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSphere(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, camLeft, camUp, t);
        drawPillar(buffer, cam, camLeft, camUp, t);
        drawEarth(buffer, cam, camLeft, camUp, t);
    }

    private void drawSphere(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The 1.5-tick tail matches the vanish ramp below, which reaches 0 at FALL_END + 1.5.
        if (t > FALL_END + 1.5f) {
            return; // the volume vanishes shortly after impact
        }
        float grow = charge(t);
        float vanish = t <= FALL_END ? 1.0f : Math.max(0.0f, 1.0f - (t - FALL_END) / 1.5f);
        float a = fade * vanish;
        if (a <= 0.03f || grow <= 0.03f) {
            return;
        }
        Vec3 at = ballAt(t);
        float r = ballRadius() * grow;

        // Plasma volume: an outer shell and a white-hot inner core, wrapped in a soft bloom.
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0.0, 1.0, 0.0), r,
                -HALF_PI, HALF_PI, 4, 16, DEEP_BLUE, BLUE_WHITE, a * 0.28f, a * 0.44f);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0.0, 1.0, 0.0), r * 0.56f,
                -HALF_PI, HALF_PI, 3, 12, CORE_WHITE, CORE_WHITE, a * 0.7f, a * 0.7f);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.9f,
                BLUE_WHITE, VIOLET, a * 0.26f, 12); // one soft bloom, not a stack

        // Surface arcs hop from point to point across the ball.
        Random sr = new Random(surfaceSeed);
        for (int i = 0; i < SURFACE_ARCS; i++) {
            Vec3 startPt = surfacePoint(at, r, sr);
            Vec3 endPt = surfacePoint(at, r, sr);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, aboveFloor(startPt, 0.06), aboveFloor(endPt, 0.06),
                    surfaceSeed + i * 613L, r * 0.10f, CYAN_BAND, a * 0.7f, 6);
        }

        // A glow pooling at the floor under the ball.
        FxGeometry.disc(buffer, cam, new Vec3(at.x, floorY + 0.05, at.z), new Vec3(0.0, 1.0, 0.0),
                r * (1.6f + 0.8f * grow), 14, VIOLET, DEEP_BLUE, a * 0.30f, 0.0f);
    }

    private Vec3 surfacePoint(Vec3 center, float r, Random src) {
        // A uniform y together with a uniform angle gives points spread evenly over the sphere's
        // surface.
        double y = src.nextDouble() * 2.0 - 1.0;
        double rr = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double phi = src.nextDouble() * Math.PI * 2.0;
        return center.add(Math.cos(phi) * rr * r, y * r, Math.sin(phi) * rr * r);
    }

    private void drawBands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grow = charge(t);
        if (grow <= 0.05f) {
            return;
        }
        float thrown = slam(t); // 0 = orbit, 1 = expanding shockwave rings
        // After impact the alpha follows strikeLife but never drops below 0.15, so the thrown
        // rings remain faintly visible until fade ends them.
        float a = fade * (t <= FALL_END ? 1.0f : Math.max(0.15f, strikeLife(t)));
        if (a <= 0.03f) {
            return;
        }
        float r = ballRadius();
        // Example: with a ball radius of 1 the orbit is 2.2 at full charge, and it widens to 2.2 +
        // 5.4 = 7.6 when thrown reaches 1.
        float radius = r * (BAND_ORBIT * grow + BAND_THROW * thrown);
        // Once the ball crushes into the floor the rings settle around it and spread out.
        Vec3 strike = strikePoint();
        Vec3 settled = earthPoint().add(0.0, ballRadius() * 0.5 + radius * 0.55f * thrown, 0.0);
        Vec3 at = t <= FALL_END ? ballAt(t)
                : strike.lerp(settled, Math.min(1.0f, (t - FALL_END) / 4.0f));
        float tube = r * (0.22f - 0.14f * thrown) * grow;
        float pin = r * (0.38f - 0.28f * thrown) * grow;
        for (int i = 0; i < BANDS; i++) {
            int color = i == 2 ? CYAN_BAND : DEEP_BLUE;
            int edge = i == 2 ? CORE_WHITE : VIOLET;
            Vec3 axis = bandAxis(i, t);
            // Each successive band is 10% smaller, so the orbits do not coincide.
            float br = radius * (1.0f - i * 0.1f);
            if (thrown > 0.02f) {
                br = Math.min(br, capRadius(at, axis)); // no arc buries itself at the floor
            }
            drawBand(buffer, cam, camLeft, camUp, at, axis, br, Math.max(0.02f, tube),
                    Math.max(0.0f, pin), color, edge, a * 0.8f, BAND_RATE[i] * t * 3.0,
                    bandSeed + i * 4211L);
        }
    }

    private void drawPillar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = pillar(t);
        if (p <= 0.03f || apexAt == null) {
            return;
        }
        float a = fade * p;
        Vec3 top = apexAt;
        Vec3 foot = earthPoint(); // planted at the floor, never under the moving target
        float r = ballRadius();
        double span = Math.max(1.0, top.y - foot.y);

        // Energy column built from rings at several heights with a pulsing radius: reads as a
        // hollow wall of light.
        int ribs = Math.min(PILLAR_RIBS_MAX, Math.max(4, (int) (span / PILLAR_RIB_STEP)));
        for (int h = 0; h <= ribs; h++) {
            double k = (double) h / ribs;
            double y = foot.y + span * k;
            // The gentle pulse keeps the column alive, while the 0.9 base keeps it near full width.
            float hr = (float) (r * (0.9 + 0.5 * Math.sin(k * 9.0 + t * 0.45)) * p);
            float tube = r * 0.09f * p;
            int low = FxGeometry.lerpColor(CYAN_BAND, DEEP_BLUE, (float) k);
            // Each ring is an octagon of cylinder segments.
            Vec3 prev = new Vec3(foot.x + hr, y, foot.z); // angle 0 = +X
            for (int s = 1; s <= PILLAR_RIB_SIDES; s++) {
                double ang = (Math.PI * 2.0 / PILLAR_RIB_SIDES) * s;
                Vec3 next = new Vec3(foot.x + Math.cos(ang) * hr, y, foot.z + Math.sin(ang) * hr);
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 4, low, CORE_WHITE, a * 0.4f, a * 0.55f);
                prev = next;
            }
        }
        // Three plasma helices coiling up the column, one per band colour.
        for (int b = 0; b < BANDS; b++) {
            Vec3[] pts = new Vec3[PILLAR_HELIX_POINTS];
            for (int i = 0; i < PILLAR_HELIX_POINTS; i++) {
                double k = i / (double) (PILLAR_HELIX_POINTS - 1);
                double ang = b * (Math.PI * 2.0 / 3.0) + k * 6.2 + t * 0.25;
                double rad = r * (1.15 + 0.30 * Math.sin(k * 7.0)) * p;
                pts[i] = new Vec3(foot.x + Math.cos(ang) * rad, foot.y + span * k,
                        foot.z + Math.sin(ang) * rad);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.30f * p, r * 0.12f * p,
                    BAND_COLOR[b], CORE_WHITE, a * 0.7f, a * 0.3f);
        }
        // Discharge: two jagged strands from apex to floor, each a cyan glow with a white core,
        // reseeded every two ticks.
        for (int i = 0; i < PILLAR_BOLTS; i++) {
            // The (long)(t / 2) term changes the strands every two ticks. Each glow and its core
            // share a seed so they trace the same path.
            long seed = pillarSeed + i * 1801L + (long) (t / 2.0f) * 97L;
            FxGeometry.bolt(buffer, cam, camLeft, camUp, top, foot, seed,
                    r * 0.30f * p, CYAN_BAND, a * 0.35f, 12);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, top, foot, seed,
                    r * 0.12f * p, CORE_WHITE, a * 0.8f, 12);
        }
        // Incandescent cap at the top of the column.
        FxGeometry.sphereBand(buffer, cam, top, new Vec3(0.0, 1.0, 0.0), r * 0.95f * p,
                -HALF_PI, HALF_PI, 3, 12, BLUE_WHITE, CORE_WHITE, a * 0.35f, a * 0.55f);
        // The foot ring spreads from 1.3 to 4.3 ball radii as the pillar fades.
        float footR = r * (1.3f + 3.0f * (1.0f - p));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, aboveGround(new Vec3(foot.x, floorY + r * 1.1, foot.z), footR), footR,
                r * 0.16f, CORE_WHITE, a * 0.45f, 28);
    }

    private void drawEarth(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float life = strikeLife(t);
        if (life <= 0.03f || apexAt == null) {
            return;
        }
        float a = fade * life;
        Vec3 foot = earthPoint();
        float r = ballRadius();
        // The crater reach grows from 2.2 to 7.2 ball radii as life falls to 0.
        float reach = r * (2.2f + 5.0f * (1.0f - life));

        // Plasma crawls out along the floor and leaves a spark standing at each endpoint.
        Random cr = new Random(crawlSeed);
        for (int i = 0; i < CRAWL_ARCS; i++) {
            double ang = (Math.PI * 2.0 / CRAWL_ARCS) * i + cr.nextDouble() * 0.5;
            Vec3 end = MoveFxDraw.onFlatRing(foot, reach * (0.6f + cr.nextFloat() * 0.4f), ang);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, foot.add(0.0, 0.08, 0.0), end.add(0.0, 0.08, 0.0),
                    crawlSeed + i * 331L, r * 0.10f, CYAN_BAND, a * 0.55f, 8);
            FxGeometry.shard(buffer, cam, end.add(0.0, 0.05, 0.0),
                    end.add(0.0, 0.05 + r * 0.55, 0.0), r * 0.09f, VIOLET, CORE_WHITE, a * 0.5f);
        }
        // Rim ring around the crater, just beyond the arcs' reach.
        FxGeometry.ring(buffer, cam, foot.x, floorY + 0.05, foot.z, reach * 1.15f, r * 0.30f,
                VIOLET, a * 0.35f, 32);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Before the apex is fixed there is no pillar or crater to darken.
        if (apexAt == null) {
            return;
        }
        float r = ballRadius();
        float p = pillar(t);
        if (p > 0.03f) {
            // Dark scorch trunk inside the column.
            FxGeometry.cylinder(fog, cam, apexAt, earthPoint(),
                    r * 0.34f * p, r * 0.18f * p, 8, SCORCH, SCORCH, 0.30f * p * fade, 0.18f * p * fade);
        }
        float life = strikeLife(t);
        if (life > 0.03f) {
            Vec3 foot = earthPoint();
            FxGeometry.ring(fog, cam, foot.x, floorY + 0.02, foot.z, r * 1.8f,
                    r * 1.1f, SCORCH, 0.36f * life * fade, 26);
        }
    }
}
