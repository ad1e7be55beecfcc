package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stealth Rock - bite.
 *
 * <p>Six stone darts gather around the target, each held at a standoff and
 * slowly rolling. One by one they launch, accelerate into the target's surface
 * and shatter into chips and dust. The last dart is a heavier closer, swung
 * around to the side opposite the others, which lands with a bigger impact and
 * leaves a spreading dust collar at the feet.
 */
final class StealthRockBiteFx extends AbstractSelfFx {

    // Palette.
    private static final int SLATE    = 0xFF5C6673;  // stone face
    private static final int SLATE_DARK = 0xFF2A3038; // recesses, buried flanks
    private static final int SHADOW   = 0xFF13171C;  // darkest stone
    private static final int COLD     = 0xFFAFC8E0;  // blue-grey bloom rim
    private static final int GLINT    = 0xFFF2F8FF;  // silvery facet glint
    private static final int GRIT     = 0xFF6E6A62;  // grit flecks
    private static final int DIRT     = 0xFF4B4136;  // settled ground

    // Beats, in thirtieths of the cast.
    private static final int NOMINAL = 30;
    private static final int COLLECT_END = 3;
    private static final int FIRST_HIT = 8;
    private static final int HIT_STEP = 2;
    private static final int FIFTH_HIT = 16;
    private static final int CLOSER_HIT = 21;
    private static final int SETTLE_END = 27;

    // The cage.
    private static final int DARTS = 6;
    private static final int FLY_TICKS = 5;
    /** Ticks the nose takes to turn toward the face after launch. */
    private static final float COCK_TICKS = 2f;
    private static final int CLOSER_FLY = 7;
    private static final double STANDOFF_MIN = 1.9;
    private static final double STANDOFF_SPAN = 1.3;
    /** Vertical band of the ring's outward directions. */
    private static final double LOW_DIR = -0.18;
    private static final double HIGH_DIR = 0.86;
    /** Hard clearance above the ground (capped, and a fraction of height). */
    private static final double FLOOR_CLEAR_MAX = 0.35;
    private static final double FLOOR_CLEAR_SHARE = 0.12;
    /** Vertical band for the closer's direction. */
    private static final double CLOSER_DIR_Y_MIN = -0.05;
    private static final double CLOSER_DIR_Y_SPAN = 0.20;
    /** Push factor of the contact point off the target's surface. */
    private static final double CONTACT_PUSH = 1.14;
    /** Extra outward offset of surface points, as a fraction of the body span. */
    private static final double CONTACT_MARGIN = 0.07;
    /** Dart geometry, fractions of the body span. */
    private static final double NOSE_SPAN = 0.42;
    private static final double TAIL_SPAN = 0.26;
    private static final double BARB_SPAN = 0.22;
    private static final double HALF_SPAN = 0.085;
    private static final double CLOSER_SCALE = 1.55;
    /** Slow idle roll, so the cage breathes rather than freezes. */
    private static final double IDLE_SPIN = 0.045;
    private static final double SPIN_MIN = 0.09;
    private static final double SPIN_SPAN = 0.14;

    // Shatter.
    private static final int CHIPS_SMALL = 5;
    private static final int CHIPS_CLOSER = 8;
    private static final int MAX_CHIPS = 44;
    private static final double CHIP_SPEED = 0.16;
    private static final double CHIP_SPEED_SPAN = 0.17;
    private static final double CHIP_GRAVITY = 0.030;
    private static final double CHIP_DRAG = 0.965;
    /** Share of horizontal speed kept on touching the ground. */
    private static final double CHIP_SKID = 0.42;
    private static final float CHIP_ROUGH = 0.42f;
    private static final int MAX_CLATTERS = 3;

    // Dart core shape.
    private static final float CORE_ROUGH = 0.42f;
    private static final float CORE_X = 1.15f;
    private static final float CORE_Y = 0.95f;
    private static final float CORE_Z = 1.05f;

    // Impact read.
    private static final int BLOOM_LIFE = 16;
    private static final int MAX_BLOOMS = 6;
    private static final float BLOOM_GROWTH = 1.9f;
    private static final double BLOOM_DRIFT = 0.20;
    private static final int BLOOM_SIDES = 10;
    private static final int HOOP_SIDES = 14;
    private static final float HOOP_SPREAD = 2.6f;
    private static final int SPALL_PLATES = 3;
    private static final double SPALL_PUSH = 1.02;
    private static final float SPALL_REACH = 1.6f;
    private static final float SPALL_WIDTH = 0.35f;

    // Dust collar after the closer.
    private static final float COLLAR_LIFE = 14f;
    private static final int COLLAR_SIDES = 16;
    private static final float COLLAR_ALPHA = 0.30f;
    private static final double COLLAR_MIN = 0.35;
    private static final double COLLAR_SPAN = 1.1;

    private static final int TRAIL_POINTS = 6;
    private static final float TRAIL_STEP = 0.8f;

    /** Camera shake at contact. */
    private static final float TRAUMA_SMALL = 0.09f;
    private static final float TRAUMA_CLOSER = 0.24f;
    private static final double TRAUMA_RANGE = 22;

    /** One stone dart of the cage. */
    private static final class Dart {
        Vec3 dirOut;        // outward direction from body centre
        double standoff;    // distance held before contact
        double nose;
        double tail;
        double barb;
        double half;        // half cross-section
        Vec3 idleAxis;      // slow idle roll axis
        Vec3 idleSpinAxis;  // its tangent
        double idlePhase;
        double spinPhase;
        double spin;        // barb roll rate
        long seed;
        int hit;            // tick it breaks
        int fly;
        boolean closer;
        boolean broken;
    }

    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float hx;
        float hy;
        float hz;
        long seed;
        double yaw;
        double yawSpin;
        boolean resting;
        boolean landed;
    }

    private static final class Bloom {
        Vec3 dirOut;
        double reach;
        float radius;
        int born;
        boolean closer;
    }

    private final List<Dart> darts = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final List<Bloom> blooms = new ArrayList<>();
    private final double groundY;
    private final boolean grounded;
    private final int collectEnd;
    private final int closerHit;
    private final int settleEnd;
    private int lastClatter = Integer.MIN_VALUE;
    private int clatters;

    StealthRockBiteFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.grounded = targetEntity() == null || targetEntity().onGround();
        this.collectEnd = beat(COLLECT_END);
        this.closerHit = beat(CLOSER_HIT);
        // Settling always runs at least six ticks past the closer. With a short cast, beat(27)
        // could fall on or just after closerHit, and the collar dust would otherwise get no ticks.
        this.settleEnd = Math.max(closerHit + 6, beat(SETTLE_END));
        buildDarts();
    }

    /** Scale a nominal beat fraction into this cast's length. */
    private int beat(int nominal) {
        // Scales a nominal thirtieth to this cast's ticks, never below 1. With duration 60,
        // FIRST_HIT 8 becomes round(60 * 8/30) = 16. Any zero result becomes 1, so short casts
        // still keep every beat at or after the first tick.
        return Math.max(1, Math.round(duration * (nominal / (float) NOMINAL)));
    }

    private double span() {
        return Math.max(0.6, size());
    }

    private void buildDarts() {
        double body = span();
        for (int i = 0; i < DARTS; i++) {
            Dart d = new Dart();
            d.closer = i == DARTS - 1;

            // Even angular spread around the flanks, with a little jitter so
            // the ring never reads as a printed pattern.
            double a = 2 * Math.PI * i / DARTS + rnd.nextDouble() * 0.5;
            double y = d.closer
                ? CLOSER_DIR_Y_MIN + rnd.nextDouble() * CLOSER_DIR_Y_SPAN
                : LOW_DIR + (HIGH_DIR - LOW_DIR) * ((i + 0.5) / (DARTS - 1));
            // The 0.05 floor keeps the horizontal radius at or above about 0.22 even when y is
            // near 1. normalize() then trims the length back to one.
            double r = Math.sqrt(Math.max(0.05, 1 - y * y));
            d.dirOut = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r).normalize();
            d.standoff = body * (STANDOFF_MIN + rnd.nextDouble() * STANDOFF_SPAN);
            d.seed = rnd.nextLong();

            double k = d.closer ? CLOSER_SCALE : 0.85 + rnd.nextDouble() * 0.3;
            d.nose = body * NOSE_SPAN * k;
            d.tail = body * TAIL_SPAN * k;
            d.barb = body * BARB_SPAN * k;
            d.half = body * HALF_SPAN * k;

            d.idleAxis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5,
                rnd.nextDouble() - 0.5).normalize();
            // The reference axis switches when the axis is nearly vertical. Otherwise the cross
            // product would shrink toward zero and normalize() would give an unstable tangent.
            Vec3 ref = Math.abs(d.idleAxis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            d.idleSpinAxis = d.idleAxis.cross(ref).normalize();
            d.idlePhase = rnd.nextDouble() * Math.PI * 2;
            d.spinPhase = rnd.nextDouble() * Math.PI * 2;
            d.spin = SPIN_MIN + rnd.nextDouble() * SPIN_SPAN;

            if (d.closer) {
                // The closer's timing comes from CLOSER_HIT, not from HIT_STEP, so it always lands
                // last, after the fifth dart's beat(16).
                d.hit = beat(CLOSER_HIT);
                // Flight time is scaled to the cast like the beats, with a floor of 4 ticks for
                // the closer and 3 for the others. A very short cast therefore can't make the
                // launch and hit fall on the same tick. launchOf may still go negative, and such a
                // dart is treated as already in flight.
                d.fly = Math.max(4, Math.round(CLOSER_FLY * duration / (float) NOMINAL));
            } else if (i == DARTS - 2) {
                // The fifth tooth.
                d.hit = beat(FIFTH_HIT);
                d.fly = Math.max(3, Math.round(FLY_TICKS * duration / (float) NOMINAL));
            } else {
                // Darts 0 to 3 hit at nominal beats 8, 10, 12 and 14.
                d.hit = beat(FIRST_HIT + i * HIT_STEP);
                d.fly = Math.max(3, Math.round(FLY_TICKS * duration / (float) NOMINAL));
            }
            darts.add(d);
        }
        // This must run after every dart exists, because it averages the directions of all the
        // non-closer darts.
        aimCloserAcrossTheBody();
    }

    /**
     * Swing the closer around to the side opposite the other darts' average
     * direction, keeping its height.
     */
    private void aimCloserAcrossTheBody() {
        double sx = 0, sz = 0;
        Dart heavy = null;
        for (Dart d : darts) {
            if (d.closer) heavy = d;
            else { sx += d.dirOut.x; sz += d.dirOut.z; }
        }
        // This returns without changes when the closer is absent, for example if DARTS were zero.
        if (heavy == null) return;
        // Adding pi points the closer straight away from the horizontal mean of the others. If the
        // others cancel out, atan2(0, 0) gives 0, so the result is simply angle pi.
        double a0 = Math.atan2(sz, sx) + Math.PI;
        double y = heavy.dirOut.y;
        // The closer's height is kept, and the horizontal radius is rebuilt to match it, with the
        // same floor as in buildDarts.
        double r = Math.sqrt(Math.max(0.05, 1 - y * y));
        heavy.dirOut = new Vec3(Math.cos(a0) * r, y, Math.sin(a0) * r).normalize();
    }

    /** Outward, off the body surface, by the given push factor. */
    private Vec3 hidePoint(Vec3 dir, double push) {
        AABB b = body();
        Vec3 c = center();
        // A near-zero direction falls back to straight up, so normalize() never divides by zero.
        Vec3 d = dir.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : dir.normalize();
        return new Vec3(
            c.x + d.x * b.getXsize() * 0.5 * push,
            c.y + d.y * b.getYsize() * 0.5 * push,
            c.z + d.z * b.getZsize() * 0.5 * push
        );
    }

    /** Minimum height above the ground for surface and rest points. */
    private double floorClear() {
        return Math.min(FLOOR_CLEAR_MAX, height() * FLOOR_CLEAR_SHARE);
    }

    /** Point on the target's surface along dirOut, kept above the floor. */
    private Vec3 surfaceAt(Vec3 dirOut, double push) {
        // The margin is added along the raw dirOut. This stays unit length only because the darts
        // store normalized directions.
        Vec3 at = hidePoint(dirOut, push).add(dirOut.scale(CONTACT_MARGIN * span()));
        double floor = groundY + floorClear();
        // The point is clamped up to a small clearance above the target's minY, so low contacts
        // never sink into the ground.
        if (at.y < floor) return new Vec3(at.x, floor, at.z);
        return at;
    }

    private Vec3 contactOf(Dart d) {
        return surfaceAt(d.dirOut, CONTACT_PUSH);
    }

    /** Where the tooth idles, held off the face. */
    private Vec3 restOf(Dart d) {
        // The rest point hangs outward from the contact point by the dart's standoff. This is why
        // contact and rest stay on one line.
        Vec3 at = contactOf(d).add(d.dirOut.scale(d.standoff));
        double floor = groundY + floorClear();
        // This re-clamps the height, because the standoff along a downward-tilted direction could
        // push the rest point below the floor.
        if (at.y < floor) return new Vec3(at.x, floor, at.z);
        return at;
    }

    /** Tick the dart leaves its rest point. */
    private int launchOf(Dart d) {
        return d.hit - d.fly;
    }

    private Vec3 dartPos(Dart d, float t) {
        Vec3 rest = restOf(d);
        // k runs from 0 at launch to 1 at hit. Dividing by d.fly is safe, since the fly time is at
        // least 3.
        float k = (t - launchOf(d)) / d.fly;
        if (k <= 0) {
            // Idle breathe on the live teeth.
            double breathe = Math.sin(t * 0.07 + d.idlePhase) * d.half * 0.9;
            // The breathe offset moves along dirOut only, so an idle dart never drifts off the
            // line toward its contact.
            return rest.add(d.dirOut.scale(breathe));
        }
        if (k > 1) k = 1;
        // Accelerating approach to the contact point.
        return rest.lerp(contactOf(d), k * k);
    }

    /**
     * Nose axis: idle roll while held, turning to point into the face once
     * launched - so the tips face the impact rather than whatever the idle
     * roll happened to leave pointing elsewhere.
     */
    private Vec3 noseAxis(Dart d, float t) {
        Vec3 idle = rotate(d.idleAxis, d.idleSpinAxis, d.idlePhase + t * IDLE_SPIN);
        float lead = COCK_TICKS;
        float k = (t - launchOf(d)) / lead;
        if (k <= 0) return idle;
        if (k > 1) k = 1;
        Vec3 aim = d.dirOut.scale(-1);
        // Blending with smoothstep can pass through near zero when idle points away from the aim.
        // The check below falls back to the aim in that case.
        Vec3 out = idle.lerp(aim, ease(k));
        return out.lengthSqr() < 1.0E-9 ? aim : out.normalize();
    }

    private Vec3 barbAxis(Dart d, Vec3 nose, float t) {
        Vec3 ref = Math.abs(nose.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = nose.cross(ref);
        u = u.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : u.normalize();
        // The barb is perpendicular to the nose and rolls about it at the dart's own rate.
        return rotate(u, nose, d.spinPhase + t * d.spin);
    }

    private static double ease(double k) {
        double c = Math.max(0, Math.min(1, k));
        // This is the smoothstep curve 3c^2 - 2c^3, clamped to 0 to 1, with zero slope at both
        // ends.
        return c * c * (3 - 2 * c);
    }

    /** Rodrigues rotation of v about a unit axis by angle radians. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // The rotation is exact only when the axis is unit length. Every caller passes a
        // normalized axis, or a dirOut that was normalized when built.
        return v.scale(c)
            .add(axis.cross(v).scale(s))
            .add(axis.scale(axis.dot(v) * (1 - c)));
    }

    @Override
    protected void onTick() {
        int t = age;

        // Age 1 is taken as the first tick. A cast that started at age 0 would still fire this
        // only once.
        if (t == 1) collectAct();

        for (Dart d : darts) {
            if (d.broken) continue;
            // Launch is matched by exact equality, so the knock sounds once. If launchOf is at or
            // below the first tick seen, the knock is skipped.
            if (t == launchOf(d)) cockAct(d);
            // Using >= means a hit beat that was already passed still breaks the dart on the next
            // tick. The broken flag stops it breaking twice.
            if (t >= d.hit) {
                breakAct(d);
            } else if (t > launchOf(d) && t % 2 == 0) {
                // Grit shed along the flight.
                mote(dartPos(d, t).add(jitter(d.half)), jitter(0.02), 8,
                    (float) (d.half * 0.5), COLD, SLATE, 0.004f, 0.93f);
            }
        }

        advanceChips();

        if (t > closerHit && t <= settleEnd) settleAct();

        // Blooms are removed only after BLOOM_LIFE ticks. The draw code also skips any with k > 1.
        blooms.removeIf(b -> age - b.born > BLOOM_LIFE);
    }

    private void collectAct() {
        sound(center(), SoundEvents.CHAIN_HIT, 0.34f, 0.55f);
        sound(center(), SoundEvents.CALCITE_HIT, 0.4f, 0.62f);
        for (Dart d : darts) {
            Vec3 at = restOf(d);
            for (int i = 0; i < 2; i++) {
                puff(at.add(jitter(d.half * 1.4)),
                    new Vec3(0, -0.012, 0).add(jitter(0.01)),
                    20 + rnd.nextInt(8), 0.16f, 0.018f, DIRT, 0.18f);
            }
        }
    }

    /** Launch: a stone knock and a little grit. */
    private void cockAct(Dart d) {
        sound(dartPos(d, age), SoundEvents.STONE_HIT, d.closer ? 0.46f : 0.30f,
            d.closer ? 0.55f : 0.85f + rnd.nextFloat() * 0.30f);
        for (int i = 0; i < 3; i++) {
            puff(dartPos(d, age).add(jitter(d.half)),
                d.dirOut.scale(0.02).add(jitter(0.012)),
                18 + rnd.nextInt(8), 0.15f, 0.022f, GRIT, 0.20f);
        }
    }

    private void breakAct(Dart d) {
        d.broken = true;
        Vec3 at = contactOf(d);
        int n = d.closer ? CHIPS_CLOSER : CHIPS_SMALL;
        for (int i = 0; i < n; i++) spawnChip(d, at);

        // Impact bloom on the surface.
        if (blooms.size() >= MAX_BLOOMS) blooms.remove(0);
        Bloom b = new Bloom();
        b.dirOut = d.dirOut;
        b.reach = CONTACT_PUSH;
        b.radius = (float) (d.half * 3.2);
        b.born = age;
        b.closer = d.closer;
        blooms.add(b);

        for (int i = 0; i < (d.closer ? 6 : 3); i++) {
            puff(at.add(jitter(d.half)),
                d.dirOut.scale(0.05 + rnd.nextDouble() * 0.04).add(jitter(0.03)),
                22 + rnd.nextInt(12), 0.26f, 0.045f, DIRT, d.closer ? 0.34f : 0.26f);
        }
        for (int i = 0; i < (d.closer ? 7 : 4); i++) {
            mote(at.add(jitter(d.half)), d.dirOut.scale(0.08).add(jitter(0.06)),
                12 + rnd.nextInt(8), (float) (d.half * 0.7), GLINT, COLD, 0.012f, 0.93f);
        }

        if (d.closer) {
            // Heavier, layered impact for the closer.
            sound(at, SoundEvents.DEEPSLATE_BREAK, 0.95f, 0.42f);
            sound(at, SoundEvents.ANVIL_LAND, 0.55f, 0.48f);
            sound(at, SoundEvents.GRAVEL_BREAK, 0.7f, 0.55f);
            traumaNear(TRAUMA_CLOSER, TRAUMA_RANGE);
            strikeTarget(1.35f, React.RATTLE);
        } else {
            sound(at, SoundEvents.STONE_BREAK, 0.70f, 0.85f + rnd.nextFloat() * 0.35f);
            sound(at, SoundEvents.TUFF_BREAK, 0.50f, 0.95f + rnd.nextFloat() * 0.40f);
            traumaNear(TRAUMA_SMALL, TRAUMA_RANGE);
            strikeTarget(0.55f, React.SNAP);
        }
    }

    private void spawnChip(Dart d, Vec3 at) {
        // Once MAX_CHIPS is reached, new chips are dropped without notice. The closer can then
        // lose some of its chips.
        if (chips.size() >= MAX_CHIPS) return;
        Chip c = new Chip();
        c.pos = at.add(jitter(d.half * 0.8));
        c.prev = c.pos;
        Vec3 away = d.dirOut.add(jitter(0.7)).normalize();
        double speed = CHIP_SPEED + rnd.nextDouble() * CHIP_SPEED_SPAN;
        c.vel = away.scale(speed).add(0, 0.04 + rnd.nextDouble() * 0.05, 0);
        float k = (float) (d.half * (0.30 + rnd.nextDouble() * 0.45));
        c.hx = k;
        c.hy = k * (0.55f + rnd.nextFloat() * 0.5f);
        c.hz = k * (0.70f + rnd.nextFloat() * 0.6f);
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.yawSpin = (rnd.nextDouble() - 0.5) * 0.36;
        chips.add(c);
    }

    private void advanceChips() {
        for (Chip c : chips) {
            // prev is updated before the resting check, so a resting chip interpolates to itself
            // and doesn't jitter.
            c.prev = c.pos;
            if (c.resting) continue;
            c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.yawSpin;
            // Chips over an airborne target never collide with the ground and fall through without
            // limit.
            if (!grounded) continue;
            // The floor is raised by the chip's half-height, so the chip sits on the ground rather
            // than through it.
            double floor = groundY + c.hy;
            // Only falling chips are snapped. A chip still rising through the floor line is left
            // alone.
            if (c.pos.y <= floor && c.vel.y < 0) {
                c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                c.vel = new Vec3(c.vel.x * CHIP_SKID, 0, c.vel.z * CHIP_SKID);
                c.yawSpin *= 0.3;
                // Slow enough to settle.
                if (c.vel.horizontalDistanceSqr() < 9.0E-4) {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.yawSpin = 0;
                }
                // Each chip clatters on its first landing only. Later bounces make no sound.
                if (!c.landed) {
                    c.landed = true;
                    clatter(c.pos);
                }
            }
        }
    }

    /** Landing sound: at most one per tick, capped in total. */
    private void clatter(Vec3 at) {
        // This allows one landing sound per tick and MAX_CLATTERS per cast. Other landings stay
        // silent.
        if (age == lastClatter || clatters >= MAX_CLATTERS) return;
        lastClatter = age;
        clatters++;
        sound(at, SoundEvents.STONE_FALL, 0.34f, 0.80f + rnd.nextFloat() * 0.50f);
        puff(at.add(0, 0.04, 0), jitter(0.012).add(0, 0.012, 0),
            16 + rnd.nextInt(8), 0.13f, 0.025f, DIRT, 0.20f);
    }

    /** Quiet drift so the dust doesn't hang dead. */
    private void settleAct() {
        if (age % 3 != 0) return;
        double r = span() * 0.55;
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 at = feet().add(out.scale(r)).add(0, 0.06, 0);
        puff(at, out.scale(0.022).add(0, 0.008, 0),
            26 + rnd.nextInt(10), 0.24f, 0.03f, GRIT, 0.20f);
    }

    // --- rendering -----------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, camLeft, camUp, t);
        drawEdges(buffer, cam, t);
    }

    /**
     * Faint lines from each live dart to its contact point, brightening as
     * its launch approaches. Gone once the dart breaks.
     */
    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        for (Dart d : darts) {
            if (d.broken) continue;
            // lead goes from 0 at collectEnd to 1 at launch. The max(1, ...) guards against
            // dividing by zero or a negative number when the launch comes before collectEnd.
            float lead = (t - collectEnd) / Math.max(1f, launchOf(d) - collectEnd);
            float a = (0.10f + 0.34f * Math.max(0, Math.min(1, lead))) * fade;
            // Threads that are nearly invisible are skipped to save geometry.
            if (a <= 0.02f) continue;
            Vec3 from = dartPos(d, t);
            Vec3 to = contactOf(d);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                (float) (d.half * 0.30), COLD, a * 0.45f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                (float) (d.half * 0.11), GLINT, a);
        }
    }

    /** Cold rings that bloom from each impact point and thin out. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        for (Bloom b : blooms) {
            float k = (t - b.born) / (float) BLOOM_LIFE;
            if (k < 0 || k > 1) continue;
            // The quadratic falloff fades the hoops faster than the linear bloom fog.
            float a = (1f - k) * (1f - k) * (b.closer ? 0.70f : 0.45f) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = surfaceAt(b.dirOut, b.reach);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                b.radius * (0.4f + k * HOOP_SPREAD), b.radius * 0.16f, COLD, a, HOOP_SIDES);

            drawSpall(buffer, cam, b, k, a);
        }
    }

    /**
     * Stone plates fanned evenly around the impact point, perpendicular to
     * the outward direction.
     */
    private void drawSpall(VertexConsumer buffer, Vec3 cam, Bloom b, float k, float a) {
        Vec3 out = b.dirOut;
        Vec3 ref = Math.abs(out.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = out.cross(ref);
        if (u.lengthSqr() < 1.0E-9) return;
        u = u.normalize();
        Vec3 base = surfaceAt(out, SPALL_PUSH);
        float reach = b.radius * (0.5f + k * SPALL_REACH);
        for (int i = 0; i < SPALL_PLATES; i++) {
            // Adding b.born as radians turns each bloom's plates to a different angle.
            Vec3 tan = rotate(u, out, (Math.PI * 2 / SPALL_PLATES) * i + b.born);
            FxGeometry.shard(buffer, cam, base,
                base.add(tan.scale(reach)),
                reach * SPALL_WIDTH, SLATE, COLD, a * 0.8f);
        }
    }

    /**
     * Light linework over every live dart: the nose and a barb on each flank,
     * plus a line along each resting chip.
     */
    private void drawEdges(VertexConsumer buffer, Vec3 cam, float t) {
        for (Dart d : darts) {
            // A negative partial time is skipped for edges only. The fog pass still draws the
            // darts.
            if (d.broken || t < 0) continue;
            Vec3 at = dartPos(d, t);
            Vec3 nose = noseAxis(d, t);
            Vec3 barb = barbAxis(d, nose, t);
            float a = 0.40f * fade;
            FxGeometry.cylinder(buffer, cam, at, at.add(nose.scale(d.nose)),
                (float) (d.half * 0.20), 0, 3, SLATE, COLD, a, a);
            FxGeometry.cylinder(buffer, cam, at, at.add(barb.scale(d.barb)),
                (float) (d.half * 0.16), 0, 3, SLATE, COLD, a * 0.7f, a * 0.7f);
            FxGeometry.cylinder(buffer, cam, at, at.subtract(barb.scale(d.barb)),
                (float) (d.half * 0.16), 0, 3, SLATE, COLD, a * 0.7f, a * 0.7f);
        }
        for (Chip c : chips) {
            if (!c.resting) continue;
            Vec3 axis = new Vec3(Math.cos(c.yaw), 0, Math.sin(c.yaw));
            FxGeometry.cylinder(buffer, cam, c.pos.subtract(axis.scale(c.hx)),
                c.pos.add(axis.scale(c.hx)), c.hy * 0.25f, 0, 3, SLATE, COLD, 0.18f * fade, 0.18f * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawDarts(fog, cam, camLeft, camUp, t);
        drawChips(fog, cam, t);
        drawBlooms(fog, cam, t);
        drawCollar(fog, cam, t);
    }

    /** Dust collar around the feet after the closer lands, growing while it fades. */
    private void drawCollar(VertexConsumer fog, Vec3 cam, float t) {
        // The collar starts from the scheduled closer hit, not from the actual break.
        float k = (t - closerHit) / COLLAR_LIFE;
        if (k < 0 || k > 1) return;
        float a = (1f - k) * COLLAR_ALPHA * fade;
        if (a <= 0.02f) return;
        FxGeometry.sphereBand(fog, cam, feet().add(0, 0.05, 0), new Vec3(0, 1, 0),
            (float) (span() * (COLLAR_MIN + k * COLLAR_SPAN)), -0.15f, 0.4f, 1,
            COLLAR_SIDES, DIRT, GRIT, a, 0f);
    }

    private void drawDarts(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        for (Dart d : darts) {
            if (d.broken) continue;
            Vec3 at = dartPos(d, t);
            Vec3 nose = noseAxis(d, t);
            Vec3 barb = barbAxis(d, nose, t);
            float w = (float) d.half;

            // Rough stone core, with nose, tail and barbs drawn out as shards.
            FxGeometry.boulder(fog, cam, at, w * CORE_X, w * CORE_Y, w * CORE_Z,
                CORE_ROUGH, d.seed, Math.atan2(nose.z, nose.x), SLATE, SHADOW, 0.95f * fade);
            FxGeometry.shard(fog, cam, at, at.add(nose.scale(d.nose)), w,
                SLATE_DARK, SLATE, 0.95f * fade);
            FxGeometry.shard(fog, cam, at, at.subtract(nose.scale(d.tail)), w * 0.55f,
                SHADOW, SLATE_DARK, 0.95f * fade);
            FxGeometry.shard(fog, cam, at, at.add(barb.scale(d.barb)), w * 0.60f,
                SLATE_DARK, SLATE, 0.95f * fade);
            FxGeometry.shard(fog, cam, at, at.subtract(barb.scale(d.barb)), w * 0.60f,
                SLATE_DARK, SLATE, 0.95f * fade);

            if (t > launchOf(d)) drawTrail(fog, cam, camLeft, camUp, d, t);
        }
    }

    /** Dust tail behind a launched dart. */
    private void drawTrail(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, Dart d, float t) {
        Vec3[] pts = new Vec3[TRAIL_POINTS];
        for (int i = 0; i < TRAIL_POINTS; i++) {
            // Trail samples are clamped to the launch tick, so early points bunch up at the rest
            // point rather than running back along the idle path.
            float back = Math.max(launchOf(d), t - i * TRAIL_STEP);
            pts[i] = dartPos(d, back).add(0, -i * 0.012, 0);
        }
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
            (float) (d.half * 1.5), (float) (d.half * 0.20), DIRT, GRIT, 0.34f * fade, 0f);
    }

    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        // t is taken as age plus the partial tick. Clamping guards against t being stale or ahead.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, CHIP_ROUGH, c.seed,
                c.yaw + c.yawSpin * partial, SLATE, SHADOW, 0.95f * fade);
        }
    }

    private void drawBlooms(VertexConsumer fog, Vec3 cam, float t) {
        for (Bloom b : blooms) {
            float k = (t - b.born) / (float) BLOOM_LIFE;
            if (k < 0 || k > 1) continue;
            float a = (1f - k) * (b.closer ? 0.42f : 0.28f) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = surfaceAt(b.dirOut, b.reach + k * BLOOM_DRIFT);
            FxGeometry.sphereBand(fog, cam, at, b.dirOut, b.radius * (0.5f + k * BLOOM_GROWTH),
                -0.5f, 1.4f, 1, BLOOM_SIDES, DIRT, GRIT, a, a * 0.35f);
        }
    }
}
