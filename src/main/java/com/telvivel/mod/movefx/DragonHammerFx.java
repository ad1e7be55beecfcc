/*
 * Plays a hammer-strike effect on a timeline stretched from a fixed nominal schedule: onTick
 * advances per-tick state and emits sounds, particles and self-motions, while renderCore and
 * renderDark draw from that state at a fractional time. The hammer pose is recomputed on every
 * call from the user's box: hips gives the pivot, leverAngle and leverReach give direction and
 * length, and crownAt and shouldersAt combine them. On the contact tick, hammer pins the strike
 * point and floor height, throws the slabs and sets shock and crown to 1, and later ticks decay
 * both so the wave and spur ring fade. onMissed pins the strike point and drops slabs if contact
 * has not happened yet.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dragon Hammer move effect: a violet hammer is raised and wound back over the
 * user while scale plates light up along its shaft, swung down into the ground
 * with a shockwave, thrown ground slabs and a ring of spurs, then raised back
 * upright as the plates go out.
 */
final class DragonHammerFx extends AbstractMoveFx {

    private static final int VIOLET =       0xFFB964FF;
    private static final int VIOLET_DEEP =  0xFF6A25C8;
    private static final int INDIGO =       0xFF35207A;
    private static final int SCALE_GOLD =   0xFFD8E06A;
    private static final int SCALE_GREEN =  0xFF4FB86A;
    private static final int GROUND =       0xFF6A5C48;
    private static final int GROUND_DARK =  0xFF2E271E;
    private static final int DUST =         0xFF9E8D74;

    /**
     * Phase ticks below are nominal positions on this 52-tick timeline; the constructor maps each
     * one through beat to the instance's duration.
     */
    private static final int NOMINAL_TICKS = 52;
    /**
     * FALL_START equals WINDUP_END, so the fall begins on the tick right after the windup ends.
     */
    private static final int WINDUP_END = 16, FALL_START = 16, CONTACT_TICK = 28, HAMMER_END = 38, PEEL_END = 50, MOVE_END = 52;
    private static final double STAND_ANGLE = 0.46;     // lever angle off world-up at the start of the windup
    private static final double REAR_ANGLE = -0.44;     // wound-back angle at the end of the windup
    private static final double STRIKE_ANGLE = 1.62;    // flat, head-forward, on the ground (~93°)
    private static final int PLATES = 14;               // scale plates along the shaft
    private static final double PLATE_TWIST = 2.35;     // twist around the aim, rad/plate
    private static final int CROWN_SPURS = 10, CROWN_SIDES = 6;
    private static final int WAVE_SEGMENTS = 26;
    private static final int SLABS = 14, SLAB_LIFE = 26;
    private static final int WAKE_POINTS = 9;
    /**
     * Squared distance, so the wake ribbons draw only once the trail's newest and oldest points
     * are at least 0.4 apart.
     */
    private static final double WAKE_MIN_SPAN_SQ = 0.16;
    private static final int SPINE_SIDES = 9;

    /**
     * Close to half pi, used as the latitude range from -POLE to POLE for the glowing bands.
     */
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    /**
     * One thrown piece of ground: base is its start point, run is the offset added over its life,
     * yaw and spin set its turning, seed fixes its boulder shape, half and thick its size, hop its
     * bounce height, and born the tick it was thrown.
     */
    private static final class Slab {
        Vec3 base, run;
        double yaw, spin;
        long seed;
        float half, thick;
        float hop;
        int born;
    }

    private final List<Slab> slabs = new ArrayList<>();
    /**
     * Filled only during the fall and trimmed to WAKE_POINTS entries; drawWake reads it as one
     * ribbon path.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>(); // crown sweep (newest first)
    private final int windupEnd, fallStart, contactTick, hammerEnd, peelEnd, moveEnd;

    /**
     * Null until contact or a miss; hit() falls back to impactPoint until then.
     */
    private Vec3 strikeAt;
    /**
     * Follows the body's lowest Y each tick until landing, after which it stays fixed at
     * ground().y.
     */
    private double floorY;
    /**
     * sheen ramps up during the windup; shock and crown are set to 1 at contact and shrink by a
     * fixed factor each tick.
     */
    private float sheen, shock, crown;
    /**
     * Each flag is set once and gates the one-shot sounds and motions of its phase.
     */
    private boolean loaded, falling, landed, peeling;

    DragonHammerFx(Vec3 source, Entity user, Entity target, Vec3 impact, float scale, int ticks) {
        super(source, target, impact, scale, ticks);
        this.user = user;
        floorY = impact.y;

        // The max clamps keep the phases in order with gaps of at least five ticks when duration
        // is short; for duration 10, windupEnd and fallStart are 3, contactTick 8, hammerEnd 13,
        // peelEnd 18 and moveEnd 19, one more than peelEnd even though that exceeds duration.
        windupEnd = beat(WINDUP_END);
        fallStart = Math.max(windupEnd, beat(FALL_START));
        contactTick = Math.max(fallStart + 5, beat(CONTACT_TICK));
        hammerEnd = Math.max(contactTick + 5, beat(HAMMER_END));
        peelEnd = Math.max(hammerEnd + 5, beat(PEEL_END));
        moveEnd = Math.max(peelEnd + 1, Math.min(duration, beat(MOVE_END)));
    }

    /** Nominal move-time tick -> this instance's stretched duration. */
    private int beat(int nominal) {
        // Scales by duration over 52 and rounds, never below 1; with duration 104, nominal tick 28
        // becomes 56.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float a) {
        return a < 0 ? 0 : (a > 1 ? 1 : a);
    }

    private static float ease(float k) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends; callers
        // clamp k to 0..1 first.
        return k * k * (3 - 2 * k);
    }

    private AABB body() {
        // Without a live user, a box around the source stands in: 1.4 wide, from 1.2 below to 0.6
        // above the source.
        return (user != null && !user.isRemoved()) ? drawnBox(user)
                : new AABB(source.subtract(0.7, 1.2, 0.7), source.add(0.7, 0.6, 0.7));
    }

    /** Body silhouette size. */
    private double bulk() {
        // AABB.getSize averages the three side lengths; the floor of 0.9 keeps the effect from
        // shrinking on tiny bodies.
        return Math.max(0.9, body().getSize());
    }

    private Vec3 forward() {
        // Horizontal part of the aim; when the aim is nearly vertical it falls back to world +X so
        // the normalize has a nonzero vector.
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Pivot of the hammer, a little below the body's centre. */
    private Vec3 hips() {
        AABB b = body();
        // Pivot sits 22% of the box height below its centre.
        return b.getCenter().subtract(0, b.getYsize() * 0.22, 0);
    }

    /** Resting pivot-to-crown length of the hammer. */
    private double leverLength() {
        return Math.max(1.4, body().getYsize() * 1.05);
    }

    /** Pivot-to-crown reach for this tick: the resting length through the
     *  windup, stretching toward the strike point during the fall, then
     *  drawing back to rest during the peel. */
    private double leverReach(float t) {
        double rest = leverLength();
        // far is the pivot-to-strike distance held between rest and 1.8 times rest; with rest 2, a
        // distance of 5 gives 3.6 and a distance of 1 gives 2.
        double far = Math.min(rest * 1.8, Math.max(rest, hips().distanceTo(hit())));
        // Peel branch, also used after peelEnd, where the eased factor is 1 and the reach is back
        // at rest.
        if (t >= hammerEnd) return far + (rest - far)
                * ease(clamp01((t - hammerEnd) / Math.max(1, peelEnd - hammerEnd)));
        // Before fallStart k is 0, giving rest; from contact until hammerEnd k is 1, giving far.
        float k = clamp01((t - fallStart) / Math.max(1, contactTick - fallStart));
        return rest + (far - rest) * ease(k);
    }

    private Vec3 hit() {
        return strikeAt != null ? strikeAt : impactPoint;
    }

    /** Angle of the hammer off world-up, tilting toward {@link #forward()}:
     *  wound back with a trembling strain during the windup, swung down to
     *  near-flat during the fall, held on the ground with a small rebound,
     *  then raised back upright. */
    private double leverAngle(float t) {
        if (t <= windupEnd) {                           // overhead windup
            float k = ease(clamp01(t / Math.max(1, windupEnd)));
            // The trembling is a sine of amplitude 0.13 rad that dies out as k reaches 1, so the
            // windup ends exactly at REAR_ANGLE.
            double strain = Math.sin(t * 0.8) * 0.13 * (1 - k);
            return STAND_ANGLE + (REAR_ANGLE - STAND_ANGLE) * k + strain;
        }
        if (t < contactTick) {                          // accelerating fall
            float k = clamp01((t - fallStart) / Math.max(1, contactTick - fallStart));
            // Squaring k makes the swing start slow and accelerate, going from -0.44 to 1.62 rad
            // by contact.
            return REAR_ANGLE + (STRIKE_ANGLE - REAR_ANGLE) * (k * k);
        }
        if (t < hammerEnd) {                            // resting on the ground
            float q = clamp01((t - contactTick) / Math.max(1, hammerEnd - contactTick));
            // Rises by at most 0.06 rad at the middle of the rest, the small rebound, and settles
            // back.
            return STRIKE_ANGLE - 0.06 * Math.sin(q * Math.PI);
        }
        float k = ease(clamp01((t - hammerEnd) / Math.max(1, peelEnd - hammerEnd)));
        // After peelEnd the eased factor stays at 1, so the hammer holds at STAND_ANGLE.
        return STRIKE_ANGLE + (STAND_ANGLE - STRIKE_ANGLE) * k;
    }

    private Vec3 leverDir(float t) {
        double a = leverAngle(t);
        // a is measured from world-up toward forward: 0 is upright, negative leans back behind the
        // user, and STRIKE_ANGLE is slightly past horizontal.
        return UP.scale(Math.cos(a)).add(forward().scale(Math.sin(a))).normalize();
    }

    /** Crown (tip) centre at tick t, kept above the floor. */
    private Vec3 crownAt(float t) {
        Vec3 p = hips().add(leverDir(t).scale(leverReach(t)));
        // Floor clearance of 22% of bulk stops the crown from sinking below the ground at the
        // strike.
        return new Vec3(p.x, Math.max(p.y, floorY + bulk() * 0.22), p.z);
    }

    /** Point partway up the shaft where its thick lower part meets the
     *  tapering upper part, kept above the floor. */
    private Vec3 shouldersAt(float t) {
        Vec3 p = hips().add(leverDir(t).scale(leverReach(t) * 0.62));
        return new Vec3(p.x, Math.max(p.y, floorY + bulk() * 0.18), p.z);
    }

    /** Brightness of a plate: plates light one after another during the
     *  windup and go out one after another during the peel. */
    private float plateLit(int i, float t) {
        // Plate i starts lighting at i/14 of the windup and reaches full over 2.5 ticks; with
        // windupEnd 16, plate 7 starts at tick 8 and is full at 10.5. It goes out the same way
        // across the peel over 3 ticks.
        float lit = clamp01((t - i * (windupEnd / (float) PLATES)) / 2.5f);
        float out = 1 - clamp01((t - (hammerEnd + i * ((peelEnd - hammerEnd) / (float) PLATES))) / 3f);
        return lit * out;
    }

    @Override
    protected void onTick() {
        AABB b = body();
        // Until landing the floor tracks the body, so the fall's shadow and dust follow the user's
        // feet.
        if (!landed) floorY = b.minY;

        if (age <= windupEnd) {                         // overhead windup
            // sheen climbs to 1 over about windupEnd ticks; the divisor is at least 2.
            sheen = Math.min(1, sheen + 1f / Math.max(2, windupEnd));
            gatherSelf(0.95f);
            if (!loaded) {
                loaded = true;
                headbuttSelf(0);
                swaySelf(2, Math.max(4f, windupEnd * 0.5f));
                sound(b.getCenter(), SoundEvents.ENDER_DRAGON_GROWL, 0.85f, 0.6f);
                sound(b.getCenter(), SoundEvents.COPPER_BULB_TURN_ON, 0.55f, 0.65f);
            }
            if (age % 4 == 0) {
                // Every fourth tick, with pitch rising by 0.035 per tick of age.
                sound(crownAt(age), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.55f + age * 0.035f);
            }
            for (int i = 0; i < 3; i++) {               // motes along the shaft, pivot->crown
                // Motes start between 35% and 100% of the resting length up the shaft.
                double k = 0.35 + rnd.nextDouble() * 0.65;
                Vec3 at = hips().add(leverDir(age).scale(leverLength() * k));
                mote(at.add(jitter(bulk() * 0.35)),
                        leverDir(age).scale(0.05).add(jitter(0.03)),
                        11 + rnd.nextInt(6), 0.06f * scale,
                        rnd.nextBoolean() ? VIOLET : SCALE_GOLD, VIOLET_DEEP, -0.003f, 0.94f);
            }
            // Returning here skips the fall, landing, slab culling and decay code for every windup
            // tick.
            return;
        }
        sheen = 1;

        // Runs on every pre-landing tick, including the contact tick, so the wake records the
        // crown's last falling position before hammer runs.
        if (!landed) {
            if (!falling) {                             // first tick of the fall
                falling = true;
                thrustSelf(0);
                // Receives the ticks left until contact, or 0 if contact is already due.
                headbuttSelf(Math.max(0, contactTick - age));
                sound(b.getCenter(), SoundEvents.MACE_SMASH_AIR, 1f, 0.5f);
                sound(b.getCenter(), SoundEvents.BREEZE_WHIRL, 0.8f, 0.45f);
                sound(b.getCenter(), SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.6f);
            }
            braceSelf(1);
            Vec3 c = crownAt(age);
            wake.addFirst(c);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            for (int i = 0; i < 2; i++) {               // dust trail on the floor under the crown
                puff(new Vec3(c.x, floorY + 0.08, c.z).add(jitter(bulk() * 0.7)),
                        forward().scale(0.05).add(0, 0.025, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.38f, 0.055f, DUST, 0.24f);
            }
            mote(c.add(jitter(bulk() * 0.45)), jitter(0.06),
                    9 + rnd.nextInt(5), 0.065f * scale, VIOLET, INDIGO, 0.004f, 0.94f);
            traumaNear(0.10f, 24);
        }
        // hammer sets landed, so this branch runs on exactly one tick.
        if (age >= contactTick && !landed) {
            hammer();
            // Returning skips culling and decay on the contact tick, so shock and crown begin
            // decaying on the next tick.
            return;
        }

        if (landed && age < hammerEnd) {                // dust and cracking while the hammer rests
            braceSelf(0.55f);
            if (age % 2 == 0) {
                puff(hit().add(jitter(bulk() * 1.6)).add(0, 0.1, 0),
                        MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2)
                                .scale(0.11 + rnd.nextDouble() * 0.09)
                                .add(0, 0.035, 0),
                        28 + rnd.nextInt(14), 0.5f, 0.07f, DUST, 0.3f);
            }
            if (age % 3 == 0) {
                sound(hit(), SoundEvents.STONE_BREAK, 0.34f, 0.62f + rnd.nextFloat() * 0.25f);
            }
            traumaNear(0.09f, 30);
        }

        // Also runs on every tick after peelEnd, so settling sounds and dust continue to the end.
        if (landed && age >= hammerEnd) {                // rubble settling as it peels free
            if (!peeling) {
                peeling = true;
                swaySelf(1, Math.max(6f, (peelEnd - hammerEnd) * 0.8f));
                sound(hit(), SoundEvents.STONE_FALL, 0.65f, 0.55f);
                sound(hit(), SoundEvents.RAVAGER_STEP, 0.55f, 0.6f);
            }
            if (age % 4 == 0) {
                sound(hit().add(jitter(1.4)), SoundEvents.GRAVEL_HIT, 0.28f, 0.6f + rnd.nextFloat() * 0.3f);
                puff(hit().add(jitter(1.1)).add(0, 0.06, 0), new Vec3(0, 0.02, 0),
                        22 + rnd.nextInt(10), 0.28f, 0.035f, DUST, 0.16f);
            }
        }

        // Slabs are dropped SLAB_LIFE ticks after being thrown, matching renderDark's life range.
        slabs.removeIf(s -> age - s.born >= SLAB_LIFE);
        // drawWave stops once shock falls under 0.03, about 24 ticks after contact at 0.86 per
        // tick; crown at 0.94 per tick takes about 57 ticks.
        shock *= 0.86f;
        crown *= 0.94f;
    }

    private void hammer() {
        landed = true;
        shock = 1;
        crown = 1;
        // Pinning the strike point and floor height keeps the wave, spurs and slabs in place if
        // the user moves afterward.
        strikeAt = impactPoint;
        floorY = ground().y;

        strikeTarget(1.6f, React.KNOCKDOWN);
        traumaNear(0.85f, 42);
        stompSelf(1f);
        sound(hit(), SoundEvents.MACE_SMASH_GROUND_HEAVY, 1f, 0.72f);
        sound(hit(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1f, 0.5f);
        sound(hit(), SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.62f);
        sound(hit(), SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.45f);
        sound(hit(), SoundEvents.ENDER_DRAGON_SHOOT, 0.7f, 0.58f);

        // Called after floorY is set, since slab bases are placed at floorY.
        throwGround();

        for (int i = 0; i < 34; i++) {                  // violet motes with gold sparks
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            mote(hit().add(0, 0.12, 0).add(jitter(0.7)),
                    out.scale(0.3 + rnd.nextDouble() * 0.46).add(0, 0.07 + rnd.nextDouble() * 0.12, 0),
                    18 + rnd.nextInt(12), 0.085f + rnd.nextFloat() * 0.05f,
                    rnd.nextInt(3) == 0 ? SCALE_GOLD : VIOLET, INDIGO, 0.032f, 0.96f);
        }
        for (int i = 0; i < 18; i++) {                  // outward dust ring
            puff(hit().add(jitter(1.4)).add(0, 0.1, 0),
                    MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2)
                            .scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.05, 0),
                    32 + rnd.nextInt(16), 0.58f, 0.085f, DUST, 0.4f);
        }
    }

    @Override
    protected void onMissed() {
        // After contact the strike point is already pinned and the slabs already thrown, so a miss
        // then changes nothing.
        if (!landed) {
            strikeAt = impactPoint;
            slabs.clear();
        }
    }

    private void throwGround() {
        double reach = waveBase();
        for (int i = 0; i < SLABS; i++) {
            // Angles are spaced evenly, about 0.449 rad apart for 14 slabs, each shifted by up to
            // 0.11 rad either way.
            double a = i * (Math.PI * 2 / SLABS) + (rnd.nextDouble() - 0.5) * 0.22;
            Slab s = new Slab();
            // Bases start 0.45 to 0.9 of the wave reach from the strike; runs extend 0.9 to 2.3
            // reach along the same angle.
            s.base = MoveFxDraw.onFlatRing(new Vec3(hit().x, floorY, hit().z), (float) (reach * (0.45 + rnd.nextDouble() * 0.45)), a);
            s.run = MoveFxDraw.onFlatRing(Vec3.ZERO, (float) (reach * (0.9 + rnd.nextDouble() * 1.4)), a);
            s.yaw = a;
            s.spin = (rnd.nextDouble() - 0.5) * 0.5;
            s.seed = rnd.nextLong();
            s.half = (float) (0.26 + rnd.nextDouble() * 0.3);
            s.thick = (float) (0.06 + rnd.nextDouble() * 0.06);
            s.hop = (float) (0.28 + rnd.nextDouble() * 0.42);
            s.born = age;
            slabs.add(s);
        }
    }

    private float waveBase() {
        return (float) Math.max(1.0, bulk() * 1.15);
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // Each part draws itself when its own visibility condition holds, so any subset may show
        // on a given frame.
        drawLever(c, cam, t);
        drawSheen(c, cam, t);
        drawWake(c, cam, right, up, t);
        drawWave(c, cam, right, up, t);
        drawCrown(c, cam, t);
    }

    /** The hammer: a two-part tapering shaft from the pivot to the crown,
     *  with glowing bands at the crown and the shaft joint; fades out after
     *  the peel. */
    private void drawLever(VertexConsumer c, Vec3 cam, float t) {
        // live falls from 1 at peelEnd to 0 at moveEnd; below 0.02 alpha nothing is drawn.
        float live = 1 - clamp01((t - peelEnd) / Math.max(1, moveEnd - peelEnd));
        float a = live * fade;
        if (a <= 0.02f) return;

        Vec3 pivot = hips();
        Vec3 shoulders = shouldersAt(t);
        Vec3 head = crownAt(t);
        // The lower shaft widens from 0.75r at the pivot to r at the shoulders, and the upper part
        // narrows from r to 0.55r at the crown.
        float r = (float) bulk() * 0.22f;
        FxGeometry.cylinder(c, cam, pivot, shoulders, r * 0.75f, r, SPINE_SIDES, INDIGO, VIOLET_DEEP,
                0.3f * a, 0.42f * a);
        FxGeometry.cylinder(c, cam, shoulders, head, r, r * 0.55f, SPINE_SIDES, VIOLET_DEEP, VIOLET,
                0.42f * a, 0.55f * a);
        // pool swings between 0.5 and 1 times sheen, so both bands pulse and stay small while
        // sheen is still ramping.
        float pool = sheen * (0.75f + 0.25f * (float) Math.sin(t * 0.45));
        FxGeometry.sphereBand(c, cam, head, UP, (float) bulk() * 0.48f * pool, -POLE, POLE, 3, 12,
                VIOLET_DEEP, VIOLET, 0.32f * a, 0.5f * a);
        FxGeometry.sphereBand(c, cam, shoulders, UP, (float) bulk() * 0.4f * pool, -POLE, POLE, 3, 12,
                INDIGO, VIOLET_DEEP, 0.26f * a, 0.38f * a);
    }

    /** Scale plates standing out from the body along the resting shaft,
     *  twisted around the aim, each sized by its own brightness. */
    private void drawSheen(VertexConsumer c, Vec3 cam, float t) {
        Vec3 axis = leverDir(t);
        Vec3 pivot = hips();
        float r = (float) bulk() * 0.26f;
        // skin pushes plates out past half of the body's wider horizontal side plus a small
        // margin.
        float skin = (float) Math.max(body().getXsize(), body().getZsize()) * 0.55f + (float) bulk() * 0.06f;
        for (int i = 0; i < PLATES; i++) {
            float lit = plateLit(i, t);
            if (lit <= 0.03f) continue;
            // Plates run from 5% to 100% of the resting length, not the stretched reach, so they
            // stay near the body during the strike.
            double k = 0.05 + 0.95 * (i / (double) (PLATES - 1));
            Vec3 on = pivot.add(axis.scale(leverLength() * k));
            // The angle passed to aroundAim grows by PLATE_TWIST for each plate.
            Vec3 out = aroundAim(i * PLATE_TWIST);
            Vec3 base = on.add(out.scale(skin));
            // A dim plate has its tip near its base, so plates grow out as they light and shrink
            // as they go out.
            Vec3 tip = base.add(out.scale(skin * 0.55 * lit)).add(axis.scale(r * 1.15 * lit));
            FxGeometry.shard(c, cam, base, tip, (float) bulk() * 0.14f * lit,
                    SCALE_GREEN, SCALE_GOLD, 0.8f * lit * fade);
        }
    }

    /** Ribbons along the crown's recent path, fading out shortly after contact. */
    private void drawWake(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // Needs at least three points and stops drawing seven ticks after contact.
        if (wake.size() < 3 || t > contactTick + 7) return;
        if (wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN_SQ) return;
        // Full until contact, then falls linearly to 0 over seven ticks.
        float out = Math.max(0, 1 - Math.max(0, t - contactTick) / 7f);
        Vec3[] pts = wake.toArray(new Vec3[0]);
        float w = (float) bulk() * 0.95f;
        FxGeometry.ribbon(c, cam, right, up, pts, w, w * 0.1f, VIOLET, INDIGO, 0.36f * out * fade, 0f);
        FxGeometry.ribbon(c, cam, right, up, pts, w * 0.32f, w * 0.04f, SCALE_GOLD, VIOLET_DEEP,
                0.45f * out * fade, 0f);
    }

    /** Expanding, shrinking shockwave wall around the strike point. */
    private void drawWave(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (shock <= 0.03f) return;
        // spread is 0 at contact and nears 1 as shock decays.
        float spread = 1 - shock;
        float base = waveBase();
        // Radius grows from 0.6 to 5.8 times base while height shrinks with shock squared; at
        // shock 0.5 the radius is 3.2 base and the height 0.1375 base.
        float radius = base * (0.6f + spread * 5.2f);
        float height = base * 0.55f * shock * shock;
        double y = floorY + 0.04;
        Vec3 centre = new Vec3(hit().x, y, hit().z);
        Vec3 prev = MoveFxDraw.onFlatRing(centre, radius, 0.0);
        // The last segment ends at angle two pi, closing the ring onto the first point.
        for (int i = 1; i <= WAVE_SEGMENTS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(centre, radius, Math.PI * 2 / WAVE_SEGMENTS * i);
            FxGeometry.wall(c, cam, prev, next, height, VIOLET, INDIGO, 0.7f * shock * fade, 0f);
            prev = next;
        }
        FxGeometry.ring(c, cam, centre.x, centre.y + 0.02, centre.z, radius, base * 0.42f, VIOLET_DEEP,
                0.5f * shock * fade, 30);
        MoveFxDraw.camRing(c, cam, right, up, hit().add(0, base * 0.2, 0), base * (0.5f + spread * 2.2f),
                base * 0.08f, SCALE_GOLD, 0.45f * shock * fade, 26);
    }

    /** Slowly turning ring of spurs rising from the crater, over a glowing disc. */
    private void drawCrown(VertexConsumer c, Vec3 cam, float t) {
        if (crown <= 0.03f) return;
        float a = crown * fade;
        float base = waveBase();
        Vec3 foot = new Vec3(hit().x, floorY + 0.05, hit().z);
        for (int i = 0; i < CROWN_SPURS; i++) {
            // The whole ring turns 0.05 rad per tick.
            double ang = Math.PI * 2 / CROWN_SPURS * i + t * 0.05;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
            Vec3 root = foot.add(out.scale(base * 0.55));
            // Spurs lean outward 0.6 base and rise 1.1 base at full crown, shrinking toward the
            // disc as crown decays.
            Vec3 tip = root.add(out.scale(base * 0.6 * crown)).add(0, base * 1.1 * crown, 0);
            FxGeometry.cylinder(c, cam, root, tip, base * 0.13f * crown, base * 0.02f, CROWN_SIDES,
                    VIOLET_DEEP, VIOLET, 0.75f * a, 0f);
        }
        FxGeometry.disc(c, cam, foot.add(0, 0.03, 0), UP, base * 0.65f * crown, 16, SCALE_GOLD, VIOLET_DEEP,
                0.4f * a, 0f);
    }

    /** Growing shadow under the falling crown, and the thrown ground slabs. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (falling && !landed) {
            // The shadow widens from 0.45 to 1.3 bulk and darkens as the fall nears contact.
            float k = clamp01((t - fallStart) / Math.max(1, contactTick - fallStart));
            Vec3 c = crownAt(t);
            FxGeometry.disc(fog, cam, new Vec3(c.x, floorY + 0.02, c.z), UP,
                    (float) bulk() * (0.45f + 0.85f * k), 18, GROUND_DARK, GROUND, 0.5f * k * fade, 0f);
        }
        for (Slab s : slabs) {
            float life = (t - s.born) / (float) SLAB_LIFE;
            if (life < 0 || life >= 1) continue;
            // A slab finishes its outward run at 62.5% of its life and then stays put.
            double out = Math.min(1.0, life * 1.6);
            Vec3 at = s.base.add(s.run.scale(out));
            // The absolute sine gives bounces touching the floor at life 0, about 0.455 and 0.909,
            // with heights shrinking as life runs out.
            double hop = Math.abs(Math.sin(life * Math.PI * 2.2)) * s.hop * (1 - life);
            at = new Vec3(at.x, floorY + s.thick + hop, at.z);
            // Slabs dim to 60% by the end of their life.
            float dim = 1 - life * 0.4f;
            FxGeometry.boulder(fog, cam, at, s.half, s.thick, s.half * 0.82f, 0.32f, s.seed,
                    s.yaw + life * s.spin * 8.0, GROUND, GROUND_DARK, 0.92f * dim * fade);
        }
    }
}
