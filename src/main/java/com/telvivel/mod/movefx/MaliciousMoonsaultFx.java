package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Malicious Moonsault</b>. A roped ring of four posts rises on a mat
 * between caster and target, the caster crouches and flies in, and the
 * landing slams the mat in under the target. Two follow-up blows land while
 * the target is pinned, then the ring collapses.
 */
final class MaliciousMoonsaultFx extends AbstractMoveFx {

    // ---- Palette ------------------------------------------------------
    private static final int BLACK       = 0xFF05030A;
    private static final int PITCH       = 0xFF0C0813;   // darkest mat stone
    private static final int VIOLET      = 0xFF7A2CE0;   // the signature
    private static final int VIOLET_DEEP = 0xFF3C1178;   // violet in shadow
    private static final int WHITE_SPARK = 0xFFF4EBFF;   // sparks / flash
    private static final int MAT         = 0xFF120A1C;   // the floor, dark
    private static final int HAZE        = 0xFF1B0E2C;   // dust

    /** Move length in ticks that the nominal beats are written for. */
    private static final int NOMINAL = 96;

    // ---- Timing fractions (of the live duration) -----------------------
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** Nominal end of the ring build. */
    private static final int RING_N = 20;
    /** Nominal start of the flight. */
    private static final int FLIGHT_N = 34;
    /** Follow-up blows while the target is pinned. */
    private static final int PINS = 2;

    // ---- Geometry -------------------------------------------------------
    private static final int CORNERS = 4;
    private static final int ROPE_LEVELS = 3;
    private static final int ROPE_SEGMENTS = 6;
    /** Height of rope level {@code i} as a fraction of the post height. */
    private static final float[] ROPE_HEIGHT = {0.34f, 0.60f, 0.86f};

    /** Square grid resolution of the mat. */
    private static final int GRID = 6;
    private static final int WAKE_POINTS = 14;
    private static final int SLABS = 10;
    private static final int CRACKS = 8;

    // ---- Heavy-work ceilings -------------------------------------------
    private static final int MAX_CHIPS = 22;
    private static final int CHIP_LIFE = 46;

    // ---- Physics tunables ----------------------------------------------
    /** Ring half-size as a multiple of the span. */
    private static final double RING_MARGIN = 1.35;
    /** Post height as a multiple of the span. */
    private static final double POST_HEIGHT = 0.95;
    /** Post girth as a multiple of the span. */
    private static final double POST_GIRTH = 0.10;
    /** Depth of the dent the slam leaves in the mat, span multiple. */
    private static final double CAVE_DEPTH = 0.34;

    private static final double CHIP_FALL = 0.034;
    private static final double CHIP_DRAG = 0.974;
    private static final double REST_LIFT = 0.05;
    /** Share of horizontal speed a chip keeps when it lands. */
    private static final double SKID = 0.34;
    /** Returned by {@link #restFloor} when nothing lies under a point. */
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    /** How far above a point the floor probe starts. */
    private static final double PROBE_LIFT = 0.5;
    /** Clearance kept above a raised floor so geometry never clips the surface. */
    private static final double SKIN = 0.04;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Post {
        Vec3 foot;
        Vec3 lean;
        double tilt;
        double fall;
        boolean down;
    }

    private static final class Slab {
        Vec3 at;
        Vec3 out;
        Vec3 lat;
        double rise;
        int shade;
    }

    private static final class Chip {
        Vec3 pos;
        Vec3 vel;
        Vec3 roll;
        float len;
        float w;
        int age;
        int life;
        double floor = Double.NaN;
        boolean landed;
    }

    // ---- Mountain --------------------------------------------------------
    private final List<Slab> slabs = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    // ---- Beats ----------------------------------------------------------
    private final int ringEnd;     // last tick of the ring build
    private final int flightStart; // first tick of the flight
    private final int smashTick;   // the rig's smash gesture starts
    private final int landTick;    // the sault lands
    private final int wreckTick;   // the ring collapses
    private final int[] pinTicks = new int[PINS];

    // ---- Ring ------------------------------------------------------------
    private final Post[] posts = new Post[CORNERS];
    /** Post feet, world y already at surface height. */
    private final Vec3[] corner = new Vec3[CORNERS];
    /** Mat grid points, ground-clamped. */
    private final Vec3[][] cell = new Vec3[GRID + 1][GRID + 1];
    /** Which ropes hang cut after the collapse, side * ROPE_LEVELS + level. */
    private final boolean[] snapped = new boolean[CORNERS * ROPE_LEVELS];

    // ---- Plan --------------------------------------------------------------
    private Vec3 ringAt = Vec3.ZERO;           // ground under the ring centre
    private Vec3 ringX = new Vec3(1, 0, 0);    // caster -> target
    private Vec3 ringZ = new Vec3(0, 0, 1);    // across
    private double ringR = 1.0;
    private double ringGap;                    // caster to target, horizontal
    private double span = 1.0;
    private double victimHalf = 0.5;
    private Vec3 caveAt = Vec3.ZERO;           // centre of the slam dent
    private final Vec3[] crackFrom = new Vec3[CRACKS];
    private final Vec3[] crackTo = new Vec3[CRACKS];

    // ---- Caster wake -------------------------------------------------------
    private final Vec3[] wake = new Vec3[WAKE_POINTS];
    private int wakeCount;

    // ---- Phase intensities ----
    private float build;      // 0 -> 1 ring build
    private float charge;     // 0 -> 1 crouch charge
    private float flight;     // 0 -> 1 airborne, decays after landing
    private float slam;       // 0 -> 1 impact
    private float pin;        // 1 -> 0 settle under the foot
    private float wreck;      // 0 -> 1 the collapse
    private boolean raised;

    private boolean landed;
    private boolean wrecked;

    MaliciousMoonsaultFx(Vec3 origin, Entity entityTarget, Vec3 pointTarget, float size, int ticks) {
        super(origin, entityTarget, pointTarget, size, ticks);

        contactMove();

        // Timing is derived from the contact window and the rig's smash lead,
        // so every beat moves with the impact.
        int ct0 = (int) Math.ceil(duration * CONTACT_MIN);
        int ct1 = (int) Math.floor(duration * CONTACT_MAX);
        // Keeps at least PINS + 1 ticks between the window's start and end, so each follow-up blow
        // gets its own tick before the collapse even on short moves.
        ct1 = Math.max(ct0 + PINS + 1, ct1);

        // The smash arrives SMASH_TO_IMPACT before contact.
        landTick = Math.max(RigGestures.SMASH_TO_IMPACT + 2, ct0);
        smashTick = Math.max(1, landTick - RigGestures.SMASH_TO_IMPACT);

        // The build ends at least three ticks before the smash and never before tick 3, so the
        // build step's division by ringEnd stays non-zero.
        ringEnd = Math.max(3, Math.min(smashTick - 3, beat(RING_N)));
        // Flight starts after the build and, where that fits, three ticks before landing. For
        // example, with a 96-tick move, contact starts at ceil(44.16) = 45 and FLIGHT_N stays at
        // 34.
        flightStart = Math.max(ringEnd + 1, Math.min(landTick - 3, beat(FLIGHT_N)));

        // The collapse closes the contact window.
        wreckTick = ct1;
        // Follow-up blows are spread evenly between landing and collapse.
        int gap = Math.max(1, (wreckTick - landTick) / (PINS + 1));
        // Each blow is clamped to before the collapse, so on a tight window several blows can
        // share one tick; the tick loop skips those repeats.
        for (int i = 0; i < PINS; i++)
            pinTicks[i] = Math.min(wreckTick - 1, landTick + gap * (i + 1));

        measure();
    }

    /** @return {@code ticksAtNominal} expressed in this fire's live tick rate. */
    private int beat(int ticksAtNominal) {
        // Scales a nominal beat to the live duration, never below one tick. For example, RING_N =
        // 20 on a 48-tick move gives round(20 * 48 / 96) = 10.
        return Math.max(1, Math.round(ticksAtNominal * duration / (float) NOMINAL));
    }

    // ---- Maths ------------------------------------------------------------

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float ease(float k) {
        k = clamp01(k);
        // Smoothstep of the clamped input: 0 at 0, 1 at 1, with zero slope at both ends.
        return k * k * (3f - 2f * k);
    }

    /** 0..1 across [a, b) at tick {@code t}. */
    private static float phase(float t, int a, int b) {
        if (b <= a) return 1f;
        // The float division keeps the fraction; it runs 0 at a and 1 at b, and is clamped outside
        // that range.
        return clamp01((t - a) / (b - a));
    }

    private static double longest(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The caster's live box. */
    private AABB casterBox() {
        // A posed box wins over the entity's drawn box; with no user entity, a fixed box around
        // the source is used instead.
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity ue = userEntity();
        return ue != null ? drawnBox(ue)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private void measure() {
        AABB cb = casterBox();
        AABB vb = victimBox();
        double s = Math.max(longest(cb), longest(vb));
        span = s;
        // Horizontal half-width of the target.
        victimHalf = Math.max(0.1, Math.max(vb.getXsize(), vb.getZsize()) * 0.5);
    }

    // ---- Ring plan ---------------------------------------------------

    private void raise() {
        // Set before the work, so onTick plans the ring only once; measure runs again so the plan
        // uses the current boxes.
        raised = true;
        measure();
        Vec3 feet = casterGround();
        Vec3 mark = ground();

        // The ring is centred midway between caster and target.
        Vec3 mid = new Vec3((feet.x + mark.x) * 0.5, 0, (feet.z + mark.z) * 0.5);
        ringAt = groundAt(mid.x, mid.z).add(0, SKIN, 0);
        caveAt = ringAt;
        Vec3 along = new Vec3(mark.x - feet.x, 0, mark.z - feet.z);
        // When caster and target stand at the same spot the axis falls back to +X, so normalizing
        // never divides by zero.
        ringX = along.lengthSqr() > 1.0e-6 ? along.normalize() : new Vec3(1, 0, 0);
        // Horizontal perpendicular to ringX, which gives the across axis of the ring.
        ringZ = new Vec3(-ringX.z, 0, ringX.x);
        ringGap = Math.sqrt((mark.x - feet.x) * (mark.x - feet.x) + (mark.z - feet.z) * (mark.z - feet.z));
        // The half-size is the larger of the span margin and 62% of the gap, so both fighters
        // stand inside the posts. For example, a gap of 4 with a span of 2 gives max(2.7, 2.48) =
        // 2.7.
        ringR = Math.max(span * RING_MARGIN, ringGap * 0.62);

        // One post on each corner of the square, leaning outward when it falls.
        for (int i = 0; i < CORNERS; i++) {
            // Corner signs run (+,+), (-,+), (-,-), (+,-), so neighbouring indices share a side;
            // the ropes depend on this ordering.
            double sx = i != 0 && i != 3 ? -1.0 : 1.0;
            double sz = i < 2 ? 1.0 : -1.0;
            double x = ringAt.x + ringX.x * ringR * sx + ringZ.x * ringR * sz;
            double z = ringAt.z + ringX.z * ringR * sx + ringZ.z * ringR * sz;
            corner[i] = groundAt(x, z).add(0, SKIN, 0);
            Post p = new Post();
            p.foot = corner[i];
            // The lean points diagonally out from the centre through this corner, which is the way
            // a downed post tips.
            p.lean = new Vec3(ringX.x * sx + ringZ.x * sz, 0, ringX.z * sx + ringZ.z * sz).normalize();
            posts[i] = p;
        }

        // The mat grid, following the ground.
        for (int a = 0; a <= GRID; a++) {
            for (int b = 0; b <= GRID; b++) {
                // Maps grid index 0..GRID onto -ringR..+ringR, so the mat exactly covers the
                // square between the posts.
                double u = (a / (double) GRID - 0.5) * 2.0 * ringR;
                double v = (b / (double) GRID - 0.5) * 2.0 * ringR;
                double x = ringAt.x + ringX.x * u + ringZ.x * v;
                double z = ringAt.z + ringX.z * u + ringZ.z * v;
                cell[a][b] = groundAt(x, z).add(0, SKIN, 0);
            }
        }
    }

    private double postHeight() {
        return span * POST_HEIGHT;
    }

    /** Vertical offset of the mat at horizontal distance {@code d} from the dent centre. */
    private double deckAt(double d) {
        if (slam <= 0f) return 0.0;
        double r = Math.max(victimHalf * 1.4, span * 0.9);
        // k falls linearly from 1 at the centre to 0 at radius r. The offset is zero at the centre
        // and grows to its full depth at r and beyond, so the whole mat lifts around the struck
        // point.
        double k = d >= r ? 0.0 : 1.0 - d / r;
        return span * CAVE_DEPTH * slam * (1.0 - k * k);
    }

    /** World Y of the mat over a point, including the slam dent. */
    private double matY(Vec3 at) {
        double dx = at.x - caveAt.x;
        double dz = at.z - caveAt.z;
        return at.y + deckAt(Math.sqrt(dx * dx + dz * dz));
    }

    /** A random ground point inside a disc, lifted by {@code lift}. */
    private Vec3 overGround(Vec3 centre, double radius, double lift) {
        double ang = rnd.nextDouble() * Math.PI * 2.0;
        // The square root spreads the samples evenly over the disc's area instead of bunching them
        // at the centre.
        double dist = radius * Math.sqrt(rnd.nextDouble());
        return groundAt(centre.x + Math.cos(ang) * dist, centre.z + Math.sin(ang) * dist).add(0, lift, 0);
    }

    // ---- Impact -------------------------------------------------------------

    /** Spawn the ring of displaced floor plates around the impact. */
    private void heave() {
        double reach = Math.max(victimHalf * 1.5, span * 1.0);
        for (int i = 0; i < SLABS; i++) {
            // Plates are spaced evenly around the circle with up to 0.3 rad of random jitter, so
            // they never pile onto one side.
            double ang = i * (Math.PI * 2.0 / SLABS) + rnd.nextDouble() * 0.3;
            double dist = reach * (0.7 + rnd.nextDouble() * 0.5);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Slab s = new Slab();
            s.at = groundAt(caveAt.x + out.x * dist, caveAt.z + out.z * dist)
                    .add(0, SKIN, 0);
            s.out = out;
            s.lat = new Vec3(-out.z, 0, out.x);
            s.rise = span * (0.10 + rnd.nextDouble() * 0.20);
            s.shade = rnd.nextBoolean() ? MAT : PITCH;
            slabs.add(s);
        }
    }

    // ---- Rock -----------------------------------------------------------------

    /**
     * Fling a stone. Slabs, never cubes: each is twice as long as it is wide,
     * so even tumbling they read as broken plates.
     */
    private void chip(Vec3 from, Vec3 velocity) {
        // Hard cap: a chip asked for at the limit is dropped silently, not queued.
        if (chips.size() >= MAX_CHIPS) return;
        Chip c = new Chip();
        c.pos = from;
        c.vel = velocity;
        c.len = (float) (span * (0.05 + rnd.nextDouble() * 0.08));
        c.w = c.len * (0.5f);
        Vec3 across = velocity.cross(UP);
        // A chip moving straight up or down has no horizontal cross product, so it falls back to
        // the X axis.
        c.roll = across.lengthSqr() > 1.0e-6 ? across.normalize() : new Vec3(1, 0, 0);
        c.life = CHIP_LIFE + rnd.nextInt(14);
        chips.add(c);
    }

    /** Where a chip comes to rest, or {@link #NO_FLOOR} with nothing under it. */
    private static double restFloor(Vec3 at) {
        double p = at.y + PROBE_LIFT;
        double s = surfaceUnder(at.x, at.z, p);
        // When the surface probe comes back at or above its start, nothing was found below, and
        // NO_FLOOR is returned. A chip with that floor never passes the landing test and keeps
        // falling until its life runs out.
        return s >= p - 1.0e-6 ? NO_FLOOR : s;
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            if (!c.landed) {
                c.vel = c.vel.subtract(0, CHIP_FALL, 0).scale(CHIP_DRAG);
                c.pos = c.pos.add(c.vel);
                if (c.vel.y < 0.0) {
                    // The floor is probed once, on the way down.
                    if (Double.isNaN(c.floor)) c.floor = restFloor(c.pos);
                    if (c.pos.y < c.floor + REST_LIFT) {
                        c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
                        // Landing zeroes vertical speed and keeps SKID of the horizontal speed;
                        // after that, the skid branch damps it by 0.64 per tick.
                        c.vel = new Vec3(c.vel.x * SKID, 0, c.vel.z * SKID);
                        c.landed = true;
                        // The sound is skipped in the last four ticks and plays on roughly one
                        // landing in four.
                        if (age < duration - 4 && rnd.nextInt(4) == 0) {
                            sound(c.pos, SoundEvents.WOOD_BREAK, 0.26f, 0.55f + rnd.nextFloat() * 0.4f);
                        }
                    }
                }
            } else if (c.vel.lengthSqr() > 1.0e-5) {
                // Skid out along the ground.
                c.vel = c.vel.scale(0.64);
                c.pos = c.pos.add(c.vel);
            }
            // Removal goes through the iterator, so the list can shrink safely while it is being
            // walked.
            if (++c.age >= c.life) it.remove();
        }
    }

    /** Radius of the shock ring: tight while pinned, spreading as the pin lets go. */
    private double shockRadius() {
        // The radius is victimHalf + 0.4 span at full pin and victimHalf + 3.0 span with no pin.
        // The pin value is capped at 1 so the ring never shrinks below the tight size.
        return victimHalf + span * (0.4 + 2.6 * (1.0 - Math.min(1f, pin)));
    }

    private void traceCracks() {
        double r = shockRadius();
        for (int i = 0; i < CRACKS; i++) {
            // Eight cracks 45 degrees apart with a fixed 0.19 rad offset; the far end breathes
            // with age.
            double ang = (Math.PI / 4.0) * i + 0.19;
            double near = victimHalf * 0.5;
            double far = r * (0.8 + 0.3 * Math.sin(age * 0.1 + i));
            crackFrom[i] = groundAt(caveAt.x + Math.cos(ang) * near, caveAt.z + Math.sin(ang) * near)
                    .add(0, SKIN, 0);
            crackTo[i] = groundAt(caveAt.x + Math.cos(ang) * far, caveAt.z + Math.sin(ang) * far)
                    .add(0, SKIN, 0);
        }
    }

    /** Push the caster's current centre onto the wake trail, newest first. */
    private void trackWake() {
        AABB box = casterBox();
        Vec3 at = box.getCenter();
        // The caster has not moved, so no duplicate point is added; this keeps the wake segments
        // from having zero length.
        if (wakeCount > 0 && wake[0].distanceToSqr(at) < 1.0e-6) return;
        // Shifts older points toward the tail, dropping the oldest once the buffer is full.
        for (int i = Math.min(wakeCount, WAKE_POINTS - 1); i > 0; i--) wake[i] = wake[i - 1];
        wake[0] = at;
        if (wakeCount < WAKE_POINTS) wakeCount++;
    }

    // ---- Per tick -------------------------------------------------------------

    @Override
    protected void onTick() {
        // The ring is planned on the first tick, not in the constructor, and uses the live
        // positions.
        if (!raised) raise();
        measure();
        trackWake();

        if (age == 1) {
            sound(ringAt, SoundEvents.CHAIN_PLACE, 0.75f, 0.55f);
            sound(ringAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 0.55f);
            sound(ringAt, SoundEvents.RAVAGER_ROAR, 0.55f, 0.55f);
        }

        // --- BUILD: posts and ropes go up. ---
        if (age <= ringEnd) {
            build = ease((float) age / ringEnd);
            int level = Math.min(ROPE_LEVELS - 1, (int) (build * ROPE_LEVELS));
            // The period is at least 2, so the modulo never divides by zero on a short build.
            if (age % Math.max(2, ringEnd / (ROPE_LEVELS + 1)) == 0) {
                // level is capped at ROPE_LEVELS - 1, so it always indexes a real corner.
                sound(corner[level % CORNERS], SoundEvents.CHAIN_HIT, 0.5f, 0.7f + level * 0.2f);
            }
            // Sparks climbing the posts.
            for (int i = 0; i < 2; i++) {
                Post p = posts[rnd.nextInt(CORNERS)];
                Vec3 at = p.foot.add(jitter(span * 0.05))
                        .add(0, postHeight() * build * rnd.nextDouble(), 0);
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0), 12 + rnd.nextInt(8),
                        (float) (span * 0.020), VIOLET, VIOLET_DEEP, -0.002f, 0.95f);
            }
            // Dust drifting over the mat.
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double dist = ringR * (0.3 + rnd.nextDouble() * 0.7);
            Vec3 on = groundAt(ringAt.x + Math.cos(ang) * dist, ringAt.z + Math.sin(ang) * dist);
            puff(on.add(0, 0.05, 0), new Vec3(0, 0.012, 0).add(jitter(0.01)), 26 + rnd.nextInt(12),
                    (float) (span * 0.14), 0.025f, HAZE, 0.22f * build, 0.001f, 0.95f);
        }

        // --- CHARGE: crouch. ---
        if (age > ringEnd && age < flightStart) {
            charge = ease(phase(age, ringEnd, flightStart));
            build = 1f;
            if (age == ringEnd + 1) {
                sound(source, SoundEvents.WOLF_GROWL, 0.80f, 0.55f);
                sound(ringAt, SoundEvents.RAVAGER_STEP, 0.6f, 0.55f);
            }
            for (int i = 0; i < 2; i++) {
                mote(onCasterBody(), new Vec3(0, 0.07 + rnd.nextDouble() * 0.06, 0).add(jitter(0.03)),
                        14 + rnd.nextInt(8), (float) (span * 0.024), VIOLET, VIOLET_DEEP,
                        -0.003f, 0.96f);
            }
            if (age % 4 == 0) sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.42f, 0.55f + charge * 0.30f);
            if (age % 6 == 0) sound(ringAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.55f);
        }

        // --- FLIGHT: up, over, down. ---
        if (age >= flightStart && age < landTick) {
            flight = ease(phase(age, flightStart, landTick));
            charge = 1f;
            if (age == flightStart) {
                sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.6f);
                sound(source, SoundEvents.BREEZE_JUMP, 0.7f, 0.6f);
            }
            for (int i = 0; i < 3; i++) {
                mote(onCasterBody(), jitter(0.05).add(0, -0.02, 0), 10 + rnd.nextInt(6),
                        (float) (span * 0.028), VIOLET, WHITE_SPARK, 0.004f, 0.94f);
            }
        }

        // Fires exactly SMASH_TO_IMPACT ticks before landing wherever landTick allowed it, so the
        // rig's smash meets the impact.
        if (age == smashTick) smashSelf(0);
        if (age == landTick) sault();

        // --- IMPACT ---
        if (landed) {
            // Slam eases in over at least two ticks after landing.
            slam = ease(phase(age, landTick, landTick + Math.max(2, beat(4))));
            flight = Math.max(0f, flight - 0.14f);
            traceCracks();
        }
        // --- HOLD: the target is pinned under the landing. ---
        if (landed && !wrecked) {
            // Pin drops from 1 to 0.6 across the hold; the collapse step then drains the rest.
            pin = 1f - 0.40f * phase(age, landTick, wreckTick);
            pressTarget(0.90f * pin);
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.05).add(0, 0.04, 0), 16 + rnd.nextInt(10),
                        (float) (span * 0.020), VIOLET, VIOLET_DEEP, -0.002f, 0.95f);
            }
            if (age % 3 == 0) sound(caveAt, SoundEvents.WOOD_BREAK, 0.34f, 0.55f + rnd.nextFloat() * 0.3f);
        }
        // Follow-up blows; a tick shared with the previous blow is skipped.
        for (int k = 0; k < PINS; k++) {
            // Pin ticks can collide after clamping, and a blow on a repeated tick is skipped so it
            // never lands twice.
            if (PINS > 1 && k > 0 && pinTicks[k] == pinTicks[k - 1]) continue;
            if (age == pinTicks[k]) {
                strikeTarget(0.95f + k * 0.25f,
                        k == 1 ? React.CRUMPLE : React.RATTLE);
                traumaNear(0.30f, 34.0);
                sound(caveAt, SoundEvents.ANVIL_LAND, 0.70f, 0.6f + k * 0.15f);
                sound(caveAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.65f, 0.55f);
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                chip(caveAt.add(out.scale(victimHalf * 0.7)).add(0, span * 0.06, 0),
                        out.scale(0.10 + rnd.nextDouble() * 0.14)
                           .add(0, 0.13 + rnd.nextDouble() * 0.14, 0));
            }
        }

        // --- COLLAPSE ---
        if (age == wreckTick) collapse();

        if (wrecked) {
            // The collapse eases in over at least four ticks.
            wreck = ease(phase(age, wreckTick, wreckTick + Math.max(4, beat(10))));
            pin = Math.max(0f, pin - 0.08f);
            // Downed posts tip over to about 83 degrees.
            for (Post p : posts) {
                if (p.down) {
                    p.fall = Math.min(1.0, p.fall + 0.055);
                    // The tilt target is about 1.445 rad, roughly 83 degrees from upright.
                    p.tilt = ease((float) p.fall) * 1.4451326206513049;
                }
            }
            if (age % 3 == 0) {
                Vec3 on = overGround(ringAt, ringR * 0.85, span * 0.08);
                puff(on, new Vec3(0, 0.016, 0).add(jitter(0.015)),
                        38 + rnd.nextInt(18), (float) (span * 0.20),
                        0.04f, HAZE, 0.26f * (1f - 0.5f * wreck), 0.0012f, 0.94f);
            }
            if (rnd.nextInt(3) == 0) {
                mote(onTargetBody(), jitter(0.04).add(0, 0.05, 0), 22 + rnd.nextInt(12),
                        (float) (span * 0.016), VIOLET, VIOLET_DEEP, -0.002f, 0.93f);
            }
        }

        advanceChips();
    }

    private void sault() {
        landed = true;
        // The dent is centred on the target, not the ring.
        caveAt = groundAt(targetCenter.x, targetCenter.z).add(0, SKIN, 0);

        strikeTarget(1.80f, React.KNOCKDOWN);
        traumaNear(1.0f, 44.0);
        sound(caveAt, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.55f);
        sound(caveAt, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0f, 0.55f);
        sound(caveAt, SoundEvents.ANVIL_LAND, 0.85f, 0.55f);
        sound(caveAt, SoundEvents.RAVAGER_ROAR, 0.7f, 0.6f);

        heave();

        // Spray of stone out of the impact.
        for (int i = 0; i < 16; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            chip(caveAt.add(out.scale(victimHalf * 0.9)).add(0, span * 0.08, 0),
                    out.scale(0.11 + rnd.nextDouble() * 0.18)
                            .add(0, 0.16 + rnd.nextDouble() * 0.18, 0));
        }

        // Sparks bursting outward from the struck ground.
        for (int i = 0; i < 32; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang)).add(jitter(0.3)).normalize();
            mote(caveAt.add(out.scale(victimHalf * 0.5)).add(0, span * 0.05, 0),
                    out.scale(0.20 + rnd.nextDouble() * 0.26).add(0, 0.05, 0),
                    18 + rnd.nextInt(14), (float) (span * 0.030),
                    rnd.nextBoolean() ? WHITE_SPARK : VIOLET, VIOLET_DEEP, 0.016f, 0.94f);
        }

        // Dust around the impact.
        for (int i = 0; i < 10; i++) {
            Vec3 on = overGround(caveAt, span * 0.7, span * 0.08);
            puff(on, new Vec3(0, 0.07, 0).add(jitter(0.05)), 34 + rnd.nextInt(18),
                    (float) (span * 0.24), 0.05f, HAZE, 0.34f, 0.0014f, 0.94f);
        }
    }

    private void collapse() {
        wrecked = true;
        strikeTarget(1.5f, React.CRUMPLE);
        traumaNear(0.45f, 36.0);
        sound(ringAt, SoundEvents.CHAIN_BREAK, 0.9f, 0.55f);
        sound(ringAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.75f, 0.55f);
        sound(ringAt, SoundEvents.WOOD_BREAK, 0.8f, 0.55f);

        // Most ropes snap and most posts go down; the tipping runs per tick.
        for (int i = 0; i < snapped.length; i++) snapped[i] = rnd.nextInt(3) > 0;
        for (Post p : posts) p.down = rnd.nextInt(4) > 0;

        // Splinters off the posts.
        for (int i = 0; i < 10; i++) {
            Vec3 at = corner[rnd.nextInt(CORNERS)];
            chip(at.add(0, postHeight() * (0.3 + rnd.nextDouble() * 0.6), 0),
                    new Vec3((rnd.nextDouble() - 0.5) * 0.14, 0.08 + rnd.nextDouble() * 0.10,
                            (rnd.nextDouble() - 0.5) * 0.14));
        }
    }

    // ---- Rendering ----------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer lit, Vec3 cam, Vector3f left, Vector3f up, float t) {
        renderPosts(lit, cam);
        renderRopes(lit, cam);
        renderWake(lit, cam, left, up);
        renderSlam(lit, cam, left, up);
    }

    private void renderPosts(VertexConsumer lit, Vec3 cam) {
        if (!raised || build <= 0.02f) return;
        float a = fade;
        double h = postHeight() * build;
        float gir = (float) (span * POST_GIRTH);
        for (Post p : posts) {
            Vec3 top = postTop(p, h);
            FxGeometry.cylinder(lit, cam, p.foot, top, gir, gir * 0.78f, 8, VIOLET_DEEP, VIOLET,
                    0.7f * a, 0.85f * a);
            // Bright core inside the post.
            FxGeometry.cylinder(lit, cam, p.foot, top, gir * 0.34f, gir * 0.26f, 6, VIOLET, WHITE_SPARK,
                    0.55f * a, 0.75f * a);
            // The collar at the top.
            FxGeometry.ringDir(lit, cam, top.x, top.y, top.z, postAxis(p),
                    gir * 1.8f, gir * 0.30f, VIOLET, 0.55f * a, 14);
        }
    }

    /** Where a post's top sits; the ropes are hung from the same point. */
    private Vec3 postTop(Post p, double h) {
        // An upright post skips the trig step.
        if (p.tilt <= 0.001) return p.foot.add(0, h, 0);
        double c = Math.cos(p.tilt);
        double s = Math.sin(p.tilt);
        return p.foot.add(p.lean.scale(h * s)).add(0, h * c, 0);
    }

    /** A post's live axis, ground to top, as one unit vector. */
    private Vec3 postAxis(Post p) {
        Vec3 a = postTop(p, postHeight()).subtract(p.foot);
        return a.lengthSqr() > 1.0e-6 ? a.normalize() : UP;
    }

    private void renderRopes(VertexConsumer lit, Vec3 cam) {
        if (!raised || build <= 0.02f) return;
        float a = fade;
        double h = postHeight() * build;
        // Ropes bow inward only while the caster is airborne or the slam is live.
        double bow = ringR * 0.16 * Math.max(flight, slam);
        float gir = (float) (span * 0.030);
        for (int side = 0; side < CORNERS; side++) {
            Post p0 = posts[side];
            Post p1 = posts[(side + 1) % CORNERS];
            for (int lv = 0; lv < ROPE_LEVELS; lv++) {
                // Each rope level appears once build passes (level + 0.6) / ROPE_LEVELS; the top
                // level shows at about 0.87.
                if (build < (lv + 0.6f) / ROPE_LEVELS) continue;
                boolean cut = snapped[side * ROPE_LEVELS + lv];
                double y = h * ROPE_HEIGHT[lv];
                Vec3 from = postTop(p0, y);
                Vec3 to = postTop(p1, y);
                // Ropes bow toward the ring centre; cut ropes drop as the ring wrecks.
                Vec3 inward = ringAt.subtract(from.add(to).scale(0.5));
                Vec3 pull = new Vec3(inward.x, 0, inward.z);
                // If the rope midpoint lies over the centre, there is no horizontal pull
                // direction, and the fallback is up.
                pull = pull.lengthSqr() > 1.0e-6 ? pull.normalize() : UP;
                Vec3 prev = from;
                for (int i = 1; i <= ROPE_SEGMENTS; i++) {
                    float k = i / (float) ROPE_SEGMENTS;
                    double sag = Math.sin(k * Math.PI);
                    Vec3 next = from.lerp(to, k).add(pull.scale(bow * sag))
                            .subtract(0, span * 0.03 * sag + (cut ? y * wreck * sag : 0.0), 0);
                    FxGeometry.cylinder(lit, cam, prev, next, gir, gir, 6, VIOLET_DEEP, VIOLET,
                            0.6f * a, 0.8f * a);
                    prev = next;
                }
            }
        }
    }

    private void renderWake(VertexConsumer lit, Vec3 cam, Vector3f left, Vector3f up) {
        if (flight <= 0.03f || wakeCount < 2) return;
        // Long jumps between samples split the trail into separate runs.
        double gap = Math.max(span * 0.5, ringGap * 0.25);
        double gap2 = gap * gap;
        List<Vec3> seg = new ArrayList<>();
        for (int i = 0; i < wakeCount; i++) {
            Vec3 w = wake[i];
            if (!seg.isEmpty() && seg.get(seg.size() - 1).distanceToSqr(w) > gap2) {
                drawWake(lit, cam, left, up, seg);
                seg.clear();
            }
            seg.add(w);
        }
        drawWake(lit, cam, left, up, seg);
    }

    private void drawWake(VertexConsumer lit, Vec3 cam, Vector3f left, Vector3f up, List<Vec3> seg) {
        if (seg.size() < 2) return;
        Vec3[] pts = seg.toArray(new Vec3[0]);
        // Violet ribbon with a white streak that thins toward the tail.
        FxGeometry.ribbon(lit, cam, left, up, pts,
                (float) (span * 0.22), (float) (span * 0.040),
                VIOLET, VIOLET_DEEP, 0.55f * flight * fade, 0f);
        for (int i = 0; i + 1 < seg.size(); i++) {
            // The width factor falls from 1 at the newest point toward 1/size at the tail.
            float k = 1f - (float) i / seg.size();
            FxGeometry.segment(lit, cam, left, up, seg.get(i), seg.get(i + 1),
                    (float) (span * 0.050 * k), WHITE_SPARK, 0.40f * k * flight * fade);
        }
    }

    private void renderSlam(VertexConsumer lit, Vec3 cam, Vector3f left, Vector3f up) {
        if (!raised || slam <= 0.03f) return;
        // Never below a quarter of slam while the pin fades, so the shock stays visible.
        float live = slam * Math.max(0.25f, pin);
        float a = live * fade;
        float r = (float) shockRadius();

        // Shock rings riding the dented mat.
        FxGeometry.ring(lit, cam, caveAt.x, caveAt.y + deckAt(r) + 0.02, caveAt.z, r,
                (float) (span * 0.16), VIOLET, 0.55f * a, 30);
        FxGeometry.ring(lit, cam, caveAt.x, caveAt.y + deckAt(r * 0.55) + 0.03, caveAt.z, r * 0.55f,
                (float) (span * 0.08), WHITE_SPARK, 0.4f * a, 24);
        // The cracked-earth star: radial fractures out of the struck point.
        for (int i = 0; i < CRACKS; i++) {
            // Cracks stay null until the first trace after landing.
            if (crackFrom[i] == null) continue;
            Vec3 from = crackFrom[i];
            Vec3 to = crackTo[i];
            FxGeometry.segment(lit, cam, left, up,
                    new Vec3(from.x, matY(from) + 0.01, from.z),
                    new Vec3(to.x, matY(to) + 0.01, to.z),
                    (float) (span * 0.035), WHITE_SPARK, 0.45f * a);
        }
        MoveFxDraw.camRing(lit, cam, left, up, targetCenter,
                (float) (victimHalf * (1.2 + 2.4 * (1f - live))),
                (float) (span * 0.10), VIOLET, 0.40f * a, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        renderCanvas(fog, cam);
        renderSlabs(fog, cam);
        renderChips(fog, cam);
    }

    /** The mat: a checkerboard of stone cells over the ring floor. */
    private void renderCanvas(VertexConsumer fog, Vec3 cam) {
        if (!raised || build <= 0.02f) return;
        float a = 0.78f * build * fade * (1f - 0.35f * wreck);
        if (a <= 0.02f) return;
        for (int i = 0; i < GRID; i++)
            for (int j = 0; j < GRID; j++) {
                Vec3 a00 = cell[i][j], a10 = cell[i+1][j], a11 = cell[i+1][j+1], a01 = cell[i][j+1];
                int dark = ((i + j) & 1) == 0 ? MAT : PITCH;
                FxGeometry.quadShaded(fog, cam, a00.x, matY(a00), a00.z, dark, a,
                        a10.x, matY(a10), a10.z, dark, a,
                        a11.x, matY(a11), a11.z, BLACK, a,
                        a01.x, matY(a01), a01.z, BLACK, a);
            }
    }

    /** The heaved field of plates. */
    private void renderSlabs(VertexConsumer fog, Vec3 cam) {
        if (slabs.isEmpty()) return;
        float a = 0.85f * fade;
        for (Slab s : slabs) {
            double half = (span * 0.2);
            Vec3 inner = new Vec3(s.at.x, matY(s.at), s.at.z);
            Vec3 l0 = inner.subtract(s.lat.scale(half));
            Vec3 l1 = inner.add(s.lat.scale(half));
            Vec3 lo = s.out.scale(half * 0.7);
            // Plates are held at least 35% raised before the slam eases in.
            Vec3 peak = UP.scale(s.rise * Math.max(0.35, slam));
            FxGeometry.ridgeSpan(fog, cam, l0, l1, lo, lo, peak, peak, s.shade, BLACK, a, a);
        }
    }

    /** The flying stone, fading over its last 16 ticks. */
    private void renderChips(VertexConsumer fog, Vec3 cam) {
        for (Chip c : chips) {
            // k stays 1 until 16 ticks before the end of life, then falls to 0.
            float k = 1f - clamp01((c.age - (c.life - 16)) / 16f);
            float ca = 0.9f * k * fade;
            if (ca <= 0.02f) continue;
            // A landed chip lies along its roll axis; a flying chip points along its velocity.
            Vec3 axis = c.landed ? c.roll
                    : (c.vel.lengthSqr() > 1.0e-6 ? c.vel.normalize() : UP);
            Vec3 tail = c.pos;
            Vec3 head = c.pos.add(axis.scale(c.len));
            FxGeometry.shard(fog, cam, tail, head, c.w, c.roll, BLACK, MAT, ca);
        }
    }

}
