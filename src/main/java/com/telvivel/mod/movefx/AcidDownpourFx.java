package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Acid Downpour: an acid sheet spreads overhead and sags into teats, a bog
 * opens under the target, the teats rupture into falling acid ropes, and the
 * target is drenched once. The bog then boils and the whole effect drains
 * away into a fading stain.
 *
 * <p>All sizes scale with the larger of the caster's and target's posed
 * boxes, and all phase ticks scale with the effect duration.</p>
 */
final class AcidDownpourFx extends AbstractMoveFx {

    // Palette (ARGB).
    private static final int ACID = -7348145;
    private static final int TOXIC = -8656836;
    private static final int PALE = -1519361;
    private static final int VIOLET = -8705333;
    private static final int MAGENTA = -3784736;
    private static final int SLUDGE = -12645289;
    private static final int SLUDGE_DEEP = -14350790;
    private static final int FUME = -13299638;
    private static final int BURN = -14410732;

    private static final int NOMINAL = 96;

    // The drench lands within this fraction of the duration.
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    // Choreography, tick marks on the nominal clock.
    private static final int CEILING_END = 20;
    private static final int BOG_END = 40;
    private static final int RUPTURE = 46;
    private static final int DROWN_HIT = 52;
    private static final int POUR_END = 64;
    private static final int BOIL_END = 82;
    private static final int BOIL_RISE = 6;
    private static final int BOIL_TAIL = 8;

    // Geometry.
    private static final int SHEET_RINGS = 6;
    private static final int SHEET_SIDES = 20;
    private static final int RIM_SEGMENTS = 24;
    private static final int TEATS = 7;
    private static final double CEIL_RISE = 3.1;   // sheet height above the feet, in body spans
    private static final double CEIL_SPAN = 3.4;   // minimum sheet radius, in body spans
    private static final double SAG_DEPTH = 0.34;  // deepest sag, fraction of the sheet radius
    private static final double BOG_SPAN = 1.55;   // bog radius, in body spans

    // Budget.
    private static final int MAX_COLUMNS = 26;     // landed columns are culled first
    private static final int MAX_BUBBLES = 18;
    private static final int COLUMN_LIFE = 40;     // hard cap on a rope's flight, in ticks
    private static final int SLICK_LIFE = 44;      // puddle life after landing, in ticks
    private static final int SLICK_SIDES = 8;
    private static final float SLICK_SPREAD = 3.8f;
    private static final int BUBBLE_LIFE = 16;
    private static final double FALL_RATE = 0.16;  // initial fall speed, fraction of the drop height
    private static final double SKIN = 0.06;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One falling jet of acid rain. {@code top} is where it started,
     * {@code head} the falling leading edge; the rope is drawn between
     * them, so it visibly lengthens as the head falls.
     */
    private static final class Column {
        Vec3 at;
        double top;
        double head;
        double floor;
        double speed;
        float radius;
        int age;
        boolean landed;
        int landedAt;
        final double[] slickY = new double[SLICK_SIDES];
    }

    /** A bog bubble: rises, then pops. */
    private static final class Bubble {
        Vec3 at;
        double rise;
        double ceiling;
        float radius;
        int born;
    }

    private final List<Column> columns = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();

    // Phase ticks, scaled to the duration.
    private final int ceilingEnd;
    private final int bogEnd;
    private final int ruptureTick;
    private final int drownTick;
    private final int pourEnd;
    private final int boilEnd;

    private final double[] teatAngle = new double[TEATS];
    private final double[] teatRadius = new double[TEATS];
    private final boolean[] teatSpent = new boolean[TEATS];

    // Geometry, re-measured each tick so the sheet and bog track the fight.
    private Vec3 ceilingAt = Vec3.ZERO; // sheet centre (x,z) and height
    private Vec3 bogAt = Vec3.ZERO;     // bog centre, just above the ground
    private double ceilY;
    private double fieldR;  // sheet radius
    private double bodySpan = 1.0;
    private final Vec3[] rim = new Vec3[RIM_SEGMENTS]; // bog rim points

    // Profile, eased 0..1.
    private float ceiling;  // sheet spread
    private float sag;      // teats
    private float bog;      // bog size
    private float pour;     // rope density
    private float boil;     // agitation
    private float stain;    // drain
    private float flash;    // drench flash

    AcidDownpourFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // The sheet phase gets at least 4 ticks even on short durations, so ceiling easing never
        // divides by a tiny span.
        int ceil0 = Math.max(4, beat(CEILING_END));
        // The drench band in ticks: with duration 96 this is ceil(44.16)=45 to floor(59.52)=59, so
        // the nominal hit at 52 already falls inside.
        int band0 = (int) Math.ceil(duration * CONTACT_MIN);
        // Floor and ceil can cross on very short durations; band1 never drops below band0, so the
        // clamp below stays valid.
        int band1 = Math.max(band0, (int) Math.floor(duration * CONTACT_MAX));
        // The nominal drench tick is clamped into the contact band, so the hit always lands within
        // CONTACT_MIN..CONTACT_MAX of the duration.
        int hit = Math.min(band1, Math.max(band0, beat(DROWN_HIT)));
        // Rupture stays at least 2 ticks after the sheet finishes and, where room allows, 2 before
        // the drench. If those conflict, the lower bound wins.
        int burst = Math.max(ceil0 + 2, Math.min(hit - 2, beat(RUPTURE)));

        ceilingEnd = ceil0;
        // The bog phase ends after the sheet and before rupture, so phase 2 (sag) has at least one
        // tick when the range permits.
        bogEnd = Math.max(ceil0 + 1, Math.min(burst - 1, beat(BOG_END)));
        ruptureTick = burst;
        drownTick = hit;
        // Pouring runs at least 3 ticks past the drench and, room permitting, ends 8 ticks before
        // the end to leave time for boil and drain.
        pourEnd = Math.max(hit + 3, Math.min(duration - 8, beat(POUR_END)));
        // Boil ends at least 3 ticks after the pour and, room permitting, 3 before the end, so the
        // drain phase (age > boilEnd) gets a few ticks.
        boilEnd = Math.max(pourEnd + 3, Math.min(duration - 3, beat(BOIL_END)));

        // Teats spread evenly around the centre, each with a random angular
        // offset and distance.
        for (int i = 0; i < TEATS; i++) {
            // Base spacing is 2π/7 apart; the up-to-0.4 rad offset is below that spacing, so teats
            // keep their order around the ring.
            teatAngle[i] = (Math.PI * 2.0 / TEATS) * i + rnd.nextDouble() * 0.4;
            // Teat distance is 0.18..0.70 of the sheet radius, so teats never hang at the exact
            // centre or the outer edge.
            teatRadius[i] = 0.18 + rnd.nextDouble() * 0.52;
        }
        // Geometry must exist before the first tick; renderers read rim and ceilingAt, and without
        // this rim would hold nulls.
        measure();
    }

    /**
     * Scales a nominal tick to this duration, rounded and at least 1. For example, with duration
     * 48, beat(52) = round(26) = 26.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    /**
     * Smoothstep on the clamped input: 0 and 1 map to themselves, and 0.5 maps to 0.5 with zero
     * slope at both ends.
     */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * An empty or inverted window counts as complete, so collapsed phase ticks never divide by
     * zero.
     */
    private static float phase(float t, int from, int to) {
        return to <= from ? 1f : clamp01((t - from) / (float) (to - from));
    }

    private static double longest(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Re-measure the sheet and bog against the fight's current places. */
    private void measure() {
        AABB user = posedUserBox();
        AABB victim = posedTargetBox();
        // Body span is never below 1, so tiny or missing boxes still give a visible effect.
        double span = 1.0;
        if (user != null) {
            span = Math.max(span, longest(user));
        }
        if (victim != null) {
            span = Math.max(span, longest(victim));
        } else {
            // With no posed target box, the stored target box is used instead.
            span = Math.max(span, longest(targetBox));
        }
        bodySpan = span;

        Vec3 feet = casterGround();
        Vec3 mark = ground();
        double gap = Math.hypot(mark.x - feet.x, mark.z - feet.z);
        // Wide enough to cover both the caster and the target.
        fieldR = Math.max(span * CEIL_SPAN, gap * 0.75 + span);

        double mx = (feet.x + mark.x) * 0.5;
        double mz = (feet.z + mark.z) * 0.5;
        // The sheet sits above the higher of the two feet, so it stays above both on uneven
        // ground.
        ceilY = Math.max(feet.y, mark.y) + span * CEIL_RISE;
        ceilingAt = new Vec3(mx, ceilY, mz);

        Vec3 under = groundAt(mark.x, mark.z);
        bogAt = under.add(0, SKIN, 0);
        double r = bogRadius();
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            double a = (Math.PI * 2.0 / RIM_SEGMENTS) * i;
            double x = bogAt.x + Math.cos(a) * r;
            double z = bogAt.z + Math.sin(a) * r;
            // Each rim point is dropped to the ground under it, so the bog follows the terrain
            // instead of a flat circle.
            rim[i] = groundAt(x, z).add(0, SKIN, 0);
        }
    }

    private double bogRadius() {
        // Kept at least 0.05 so the rim and bubbles still have a radius while bog is 0.
        return Math.max(0.05, bodySpan * BOG_SPAN * bog);
    }

    /** Sheet point: a disc sagging toward the centre. */
    private Vec3 sheetPoint(int r, int i, float t) {
        double k = r / (double) SHEET_RINGS;
        double rad = fieldR * k;
        double a = (Math.PI * 2.0 / SHEET_SIDES) * i;
        // At the centre the sheet hangs about a third of its radius lower,
        // scaled by the sag.
        double dip = fieldR * SAG_DEPTH * (1.0 - k * k) * sag;
        // The ripple amplitude is 1.4% of the radius, scaled by sheet spread.
        double ripple = Math.sin(t * 0.17 + r * 1.7 + i * 0.83) * fieldR * 0.014 * ceiling;
        return new Vec3(ceilingAt.x + Math.cos(a) * rad,
                ceilY - dip + ripple,
                ceilingAt.z + Math.sin(a) * rad);
    }

    private Vec3 teatRoot(int i) {
        double rad = fieldR * teatRadius[i];
        // Uses the same dip formula as sheetPoint, so each teat root sits on the sagged sheet
        // surface.
        double k = teatRadius[i];
        double dip = fieldR * SAG_DEPTH * (1.0 - k * k) * sag;
        return new Vec3(ceilingAt.x + Math.cos(teatAngle[i]) * rad,
                ceilY - dip,
                ceilingAt.z + Math.sin(teatAngle[i]) * rad);
    }

    private double teatLength(int i) {
        // Lengths cycle by i % 3 through 0.10, 0.27 and 0.44 of the radius, scaled by sag.
        return fieldR * (0.10 + 0.34 * (i % 3) / 2.0) * sag;
    }

    /**
     * At the budget, a new column replaces only a landed one. When all columns are mid-air, the
     * drop is skipped.
     */
    private void drop(Vec3 from, float radius) {
        if (columns.size() >= MAX_COLUMNS) {
            // Give up the oldest landed column for the new one.
            int spent = -1;
            // List order is insertion order, so the first landed entry found is the oldest landed.
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).landed) {
                    spent = i;
                    break;
                }
            }
            if (spent < 0) {
                return; // every column is mid-air; the budget holds
            }
            columns.remove(spent);
        }
        Column c = new Column();
        c.at = from;
        c.top = from.y;
        c.head = from.y;
        c.floor = groundAt(from.x, from.z).y;
        c.radius = radius;
        // The start speed is 16% of the drop height but at least 0.12, so a column barely above
        // ground still moves.
        c.speed = Math.max(0.12, (from.y - c.floor) * FALL_RATE);
        columns.add(c);
    }

    /** Fall with growing speed; land into a fading slick. */
    private void advanceColumns() {
        Iterator<Column> it = columns.iterator();
        while (it.hasNext()) {
            Column c = it.next();
            if (!c.landed) {
                // Speed grows 10% per tick, compounding from the start speed.
                c.speed *= 1.10; // it falls faster as it goes
                c.head -= c.speed;
                if (c.head <= c.floor) {
                    c.head = c.floor;
                    c.landed = true;
                    c.landedAt = age;
                    seatSlick(c);
                    spill(new Vec3(c.at.x, c.floor, c.at.z), c.radius);
                }
            }
            // c.age counts this column's ticks; landing and slick expiry use the effect's age
            // instead.
            c.age++;
            if (c.landed) {
                if (age - c.landedAt >= SLICK_LIFE) {
                    it.remove();
                }
                continue;
            }
            // Marks a column that has not reached the floor within COLUMN_LIFE ticks as landed,
            // with the same slick and spill as a normal landing.
            if (c.age >= COLUMN_LIFE) {
                // Lifetime cap: the rope snaps to the ground.
                c.head = c.floor;
                c.landed = true;
                c.landedAt = age;
                seatSlick(c);
                spill(new Vec3(c.at.x, c.floor, c.at.z), c.radius);
            }
        }
    }

    /**
     * Ground heights around the slick are sampled once at landing, so its edge follows uneven
     * terrain.
     */
    private void seatSlick(Column c) {
        double r = c.radius * SLICK_SPREAD;
        for (int i = 0; i < SLICK_SIDES; i++) {
            double a = (Math.PI * 2.0 / SLICK_SIDES) * i;
            c.slickY[i] = groundAt(c.at.x + Math.cos(a) * r,
                    c.at.z + Math.sin(a) * r).y;
        }
    }

    /** The landing: ring burst outward, ground fume, an occasional splash. */
    private void spill(Vec3 at, float radius) {
        int count = 5 + rnd.nextInt(4);
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(radius * 0.5)).add(0, 0.05, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.09).add(0, 0.13 + rnd.nextDouble() * 0.1, 0),
                    16 + rnd.nextInt(10), radius * 0.30f, ACID, TOXIC, 0.02f, 0.95f);
        }
        puff(at.add(jitter(radius * 0.4)).add(0, 0.08, 0), new Vec3(0, 0.035, 0),
                22 + rnd.nextInt(10), radius * 1.1f, 0.05f, FUME, 0.26f);
        if (rnd.nextInt(3) == 0) {
            sound(at, SoundEvents.GENERIC_SPLASH, 0.38f, 0.6f + rnd.nextFloat() * 0.45f);
        }
    }

    /** One bog bubble at a random interior point (area-uniform radial pick). */
    private void blister() {
        if (bubbles.size() >= MAX_BUBBLES) {
            return;
        }
        double r = bogRadius();
        double a = rnd.nextDouble() * Math.PI * 2;
        // The square root spreads picks evenly by area, and 0.9 keeps bubbles inside the rim.
        double d = Math.sqrt(rnd.nextDouble()) * r * 0.9;
        double x = bogAt.x + Math.cos(a) * d;
        double z = bogAt.z + Math.sin(a) * d;
        Bubble b = new Bubble();
        b.at = groundAt(x, z).add(0, SKIN, 0);
        b.radius = (float) (bodySpan * (0.05 + rnd.nextDouble() * 0.09));
        b.ceiling = b.radius * (1.4 + rnd.nextDouble());
        b.born = age;
        bubbles.add(b);
    }

    private void advanceBubbles() {
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            int lived = age - b.born;
            // Rise follows smoothstep to the bubble's ceiling over BUBBLE_LIFE ticks.
            b.rise = b.ceiling * ease(lived / (float) BUBBLE_LIFE);
            if (lived >= BUBBLE_LIFE) {
                // The pop: motes, a puff of fume, sometimes a sound.
                Vec3 crown = b.at.add(0, b.rise + b.radius, 0);
                for (int i = 0; i < 4; i++) {
                    mote(crown.add(jitter(b.radius * 0.5)),
                            jitter(0.05).add(0, 0.06, 0), 12 + rnd.nextInt(6),
                            b.radius * 0.35f, TOXIC, ACID, 0.01f, 0.93f);
                }
                puff(crown, new Vec3(0, 0.03, 0), 20, b.radius * 1.6f,
                        0.04f, FUME, 0.22f);
                if (rnd.nextInt(2) == 0) {
                    sound(crown, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 0.55f + rnd.nextFloat() * 0.5f);
                }
                it.remove();
            }
        }
    }

    @Override
    protected void onTick() {
        // Geometry is re-measured first so every phase below uses this tick's positions.
        measure();
        // The flash decays by 18% each tick; the renderer stops drawing it once it reaches 0.04 or
        // below.
        flash *= 0.82f;

        // The opening.
        if (age == 1) {
            channelSelf(duration - 2);
            sound(casterGround(), SoundEvents.BEACON_DEACTIVATE, 0.85f, 0.55f);
            sound(source, SoundEvents.BREWING_STAND_BREW, 0.8f, 0.7f);
            traumaNear(0.12f, 34);
        }

        // ── Phase 1: the sheet spreads outward overhead. ──
        if (age <= ceilingEnd) {
            ceiling = ease(age / (float) ceilingEnd);
            int front = Math.min(SHEET_RINGS, 1 + (int) (ceiling * SHEET_RINGS));
            for (int i = 0; i < 3; i++) {
                Vec3 on = sheetPoint(front, rnd.nextInt(SHEET_SIDES), age);
                mote(on, jitter(0.04).add(0, -0.02, 0), 14 + rnd.nextInt(8),
                        (float) (bodySpan * 0.035), TOXIC, ACID, 0.012f, 0.94f);
            }
            if (age % 4 == 0) {
                sound(ceilingAt, SoundEvents.SLIME_SQUISH, 0.4f, 0.55f + ceiling * 0.35f);
            }
        } else {
            // Once spread, the sheet keeps climbing back toward full. The drain phase below
            // overrides this.
            ceiling = Math.min(1f, ceiling + 0.05f);
        }

        // The bog wakes.
        if (age >= ceilingEnd && age <= bogEnd) {
            float k = phase(age, ceilingEnd, bogEnd);
            bog = ease(k);
            if (age == ceilingEnd) {
                sound(bogAt, SoundEvents.MUD_BREAK, 0.85f, 0.55f);
                sound(bogAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.7f, 0.6f);
            }
            double r = bogRadius();
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 edge = groundAt(bogAt.x + Math.cos(a) * r, bogAt.z + Math.sin(a) * r);
                puff(edge.add(0, SKIN, 0), new Vec3(0, 0.02, 0).add(jitter(0.015)),
                        20 + rnd.nextInt(10), (float) (bodySpan * 0.16), 0.03f, FUME, 0.24f);
            }
            if (age % 5 == 0) {
                blister();
            }
            if (age % 6 == 0) {
                sound(bogAt, SoundEvents.SLIME_SQUISH, 0.45f, 0.5f);
            }
        }

        // ── Phase 2: the sheet sags and the teats swell toward release. ──
        if (age > bogEnd && age < ruptureTick) {
            sag = ease(phase(age, bogEnd, ruptureTick));
            // Drips from the teat tips.
            for (int i = 0; i < TEATS; i++) {
                if (rnd.nextInt(4) == 0) {
                    Vec3 tip = teatRoot(i).subtract(0, teatLength(i), 0);
                    mote(tip.add(jitter(bodySpan * 0.03)), new Vec3(0, -0.05, 0),
                            18 + rnd.nextInt(8), (float) (bodySpan * 0.03), ACID, TOXIC, 0.012f, 0.96f);
                }
            }
            if (age % 3 == 0) {
                sound(ceilingAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 0.55f + rnd.nextFloat() * 0.3f);
            }
        } else if (age >= ruptureTick) {
            sag = 1f;
        }

        // ── Rupture: all teats let go at once. ──
        if (age == ruptureTick) {
            for (int i = 0; i < TEATS; i++) {
                // Spent teats are no longer drawn; their acid now falls as columns.
                teatSpent[i] = true;
                drop(teatRoot(i).subtract(0, teatLength(i) * 0.4, 0),
                        (float) (bodySpan * 0.14));
            }
            flash = 1f;
            sound(ceilingAt, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 1.0f, 0.55f);
            sound(bogAt, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9f, 0.6f);
            traumaNear(0.22f, 34);
        }

        // ── Phase 3: the rain. Ropes fall from the sheet and pool. ──
        if (age > ruptureTick && age <= pourEnd) {
            // Rope density ramps up over the first third of the pour window, taking at least 3
            // ticks.
            pour = ease(phase(age, ruptureTick, ruptureTick + Math.max(3, (pourEnd - ruptureTick) / 3)));
            int ropes = 1 + (int) (pour * 2);
            for (int i = 0; i < ropes; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double d = Math.sqrt(rnd.nextDouble()) * fieldR * 0.92;
                Vec3 from = sheetAt(a, d, age);
                drop(from, (float) (bodySpan * (0.07 + rnd.nextDouble() * 0.09)));
            }
            if (age % 3 == 0) {
                sound(bogAt, SoundEvents.GENERIC_SPLASH, 0.5f, 0.55f + rnd.nextFloat() * 0.35f);
            }
            // Acid runs down the target's body.
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.03).add(0, -0.06, 0), 24 + rnd.nextInt(12),
                        (float) (bodySpan * 0.026), ACID, VIOLET, 0.016f, 0.97f);
            }
        }

        // ── The drench: the single hit on the target. ──
        if (age == drownTick) {
            drench();
        }

        // ── Phase 4: the boil after the drench. ──
        if (age > drownTick && age <= boilEnd) {
            // The boil rises over BOIL_RISE nominal ticks after the drench and fades over the last
            // BOIL_TAIL before boilEnd.
            boil = ease(phase(age, drownTick, drownTick + beat(BOIL_RISE)))
                    * (1f - phase(age, boilEnd - beat(BOIL_TAIL), boilEnd));

            pressTarget(0.55f * boil);

            if (age % 3 == 0) {
                blister();
            }
            for (int i = 0; i < 2; i++) {
                puff(bogAt.add(jitter(bogRadius() * 0.8)).add(0, 0.1, 0),
                        new Vec3(0, 0.035 + rnd.nextDouble() * 0.02, 0).add(jitter(0.012)),
                        26 + rnd.nextInt(14), (float) (bodySpan * 0.22), 0.045f, FUME, 0.28f * boil);
            }
            if (rnd.nextInt(2) == 0) {
                mote(onTargetBody(), jitter(0.03).add(0, -0.05, 0), 22 + rnd.nextInt(10),
                        (float) (bodySpan * 0.024), TOXIC, ACID, 0.014f, 0.96f);
            }
            if (age % 7 == 0) {
                sound(bogAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.38f, 0.5f);
            }
        }

        // ── Drain: the sheet and bog fade and the stain darkens. ──
        if (age > boilEnd) {
            stain = ease(phase(age, boilEnd, duration));
            // During drain, the sheet fades fully while the bog fades only to a quarter.
            ceiling = Math.max(0f, 1f - stain);
            bog = Math.max(0f, 1f - stain * 0.75f);
            if (age == boilEnd + 1) {
                sound(bogAt, SoundEvents.FIRE_EXTINGUISH, 0.65f, 0.55f);
                sound(ceilingAt, SoundEvents.BEACON_DEACTIVATE, 0.45f, 0.55f);
            }
            if (age % 4 == 0) {
                puff(bogAt.add(jitter(bogRadius() * 0.6)).add(0, 0.12, 0),
                        new Vec3(0, 0.05, 0), 30 + rnd.nextInt(14),
                        (float) (bodySpan * 0.18), 0.05f, FUME, 0.22f * (1f - stain));
            }
        }

        // Columns and bubbles advance after the phases, so drops and blisters added this tick move
        // on the same tick.
        advanceColumns();
        advanceBubbles();
    }

    /** Point on the sheet at angle/distance (for rain origins), current age. */
    private Vec3 sheetAt(double angle, double dist, float t) {
        // A zero radius is guarded so the dip never divides by zero.
        double k = fieldR < 1.0E-6 ? 0 : dist / fieldR;
        double dip = fieldR * SAG_DEPTH * (1.0 - k * k) * sag;
        double ripple = Math.sin(t * 0.17 + dist * 1.3 + angle * 2.1) * fieldR * 0.014;
        return new Vec3(ceilingAt.x + Math.cos(angle) * dist,
                ceilY - dip + ripple,
                ceilingAt.z + Math.sin(angle) * dist);
    }

    /** The drench: strikes the target, shakes the camera and bursts the bog. */
    private void drench() {
        flash = 1f;
        strikeTarget(1.7f, React.WOOZY);
        pressTarget(1.0f);
        traumaNear(0.75f, 40);

        sound(bogAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
        sound(bogAt, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.55f);
        sound(bogAt, SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.6f);
        sound(bogAt, SoundEvents.SLIME_ATTACK, 0.8f, 0.55f);

        // A burst of motes and fumes from the bog.
        double r = bogRadius();
        for (int i = 0; i < 26; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(bogAt.add(out.scale(r * 0.5)).add(0, 0.1, 0),
                    out.scale(0.08 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.18, 0),
                    20 + rnd.nextInt(14), (float) (bodySpan * 0.045), ACID, TOXIC, 0.024f, 0.95f);
        }
        for (int i = 0; i < 8; i++) {
            puff(bogAt.add(jitter(r * 0.8)).add(0, 0.12, 0),
                    new Vec3(0, 0.06, 0).add(jitter(0.03)), 34 + rnd.nextInt(16),
                    (float) (bodySpan * 0.28), 0.06f, FUME, 0.34f);
        }

        // A few fresh bubbles.
        for (int i = 0; i < 4; i++) {
            blister();
        }
    }

    // ─────────────────────────── render ───────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderMeniscus(buffer, cam, t);
        renderColumnHeads(buffer, cam, camLeft, camUp, t);
        renderBogRim(buffer, cam, t);
        renderBubbles(buffer, cam);
        renderFlash(buffer, cam, camLeft, camUp);
    }

    /** Ripple rings on the sheet and a ring at its lowest point. */
    private void renderMeniscus(VertexConsumer buffer, Vec3 cam, float t) {
        if (ceiling <= 0.03f) {
            return;
        }
        float a = 0.40f * ceiling * fade;
        // Nested rings up to the sheet's current reach.
        for (int r = 1; r <= SHEET_RINGS && ceiling * SHEET_RINGS >= r - 1; r++) {
            float k = r / (float) SHEET_RINGS;
            float edge = clamp01(ceiling * SHEET_RINGS - (r - 1));
            Vec3 p = sheetPoint(r, 0, t);
            FxGeometry.ringDir(buffer, cam, ceilingAt.x, p.y, ceilingAt.z, UP,
                    (float) (fieldR * k), (float) (fieldR * 0.035),
                    r == SHEET_RINGS ? TOXIC : ACID, a * edge * (0.45f + 0.55f * k), 26);
        }
        // The lowest point of the sagging sheet.
        FxGeometry.ringDir(buffer, cam, ceilingAt.x, ceilY - fieldR * SAG_DEPTH * sag, ceilingAt.z, UP,
                (float) (fieldR * 0.16), (float) (fieldR * 0.05), PALE, 0.30f * sag * fade, 18);
    }

    private void renderColumnHeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Column c : columns) {
            if (!c.landed) {
                // Falling: a bright spark at the leading edge.
                Vec3 head = new Vec3(c.at.x, c.head, c.at.z);
                FxGeometry.spark(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                        c.radius * 1.3f, PALE, ACID, 0.85f * fade);
                FxGeometry.disc(buffer, cam, head.subtract(0, c.radius * 0.2, 0), UP,
                        c.radius * 1.5f, 10, TOXIC, ACID, 0.45f * fade, 0f);
                continue;
            }
            // Landed: the puddle spreads and fades out.
            float k = 1f - clamp01((t - c.landedAt) / (float) SLICK_LIFE);
            if (k <= 0f) {
                continue;
            }
            float rad = c.radius * (1.2f + 2.6f * (1f - k));
            double step = Math.PI * 2.0 / SLICK_SIDES;
            for (int i = 0; i < SLICK_SIDES; i++) {
                FxGeometry.ringArc(buffer, cam, c.at.x, c.slickY[i] + SKIN, c.at.z, rad,
                        c.radius * 0.5f, step * i, step * (i + 1), ACID, 0.45f * k * fade, 3);
            }
        }
    }

    /** Bog rim arcs and an inner ring that strengthens with the boil. */
    private void renderBogRim(VertexConsumer buffer, Vec3 cam, float t) {
        if (bog <= 0.03f) {
            return;
        }
        float a = (0.55f + 0.35f * boil) * bog * fade;
        double step = Math.PI * 2 / RIM_SEGMENTS;
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            Vec3 p = rim[i];
            // The rim pulses segment by segment.
            double from = step * i;
            float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.3 + i * 0.9);
            FxGeometry.ringArc(buffer, cam, bogAt.x, p.y + 0.01, bogAt.z, (float) bogRadius(),
                    (float) (bodySpan * 0.1), from, from + step,
                    boil > 0.2f ? TOXIC : ACID, a * pulse, 2);
        }
        // Inner ring, stronger while boiling.
        FxGeometry.ring(buffer, cam, bogAt.x, bogAt.y + 0.02, bogAt.z, (float) (bogRadius() * 0.55),
                (float) (bodySpan * 0.06), MAGENTA, 0.30f * bog * fade * (0.5f + 0.5f * boil), 20);
    }

    private void renderBubbles(VertexConsumer buffer, Vec3 cam) {
        for (Bubble b : bubbles) {
            Vec3 at = b.at.add(0, b.rise, 0);
            float k = clamp01((age - b.born) / (float) BUBBLE_LIFE);
            FxGeometry.ringDir(buffer, cam, at.x, at.y + b.radius * 0.6, at.z, UP,
                    b.radius * (0.6f + 0.5f * k), b.radius * 0.22f, TOXIC, 0.55f * fade, 12);
        }
    }

    /** The flash: a disc on the bog and a camera-facing ring at the target. */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (flash <= 0.04f) {
            return;
        }
        // As the flash decays from 1, its radius grows from 1.2 to 3.6 body spans.
        float r = (float) (bodySpan * (1.2 + 2.4 * (1f - flash)));
        FxGeometry.disc(buffer, cam, bogAt.add(0, 0.05, 0), UP, r, 22, PALE, ACID, 0.55f * flash * fade, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, r * 1.1f,
                (float) (bodySpan * 0.08), TOXIC, 0.50f * flash * fade, 28);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSheet(fog, cam, t);
        renderTeats(fog, cam, t);
        renderRopes(fog, cam);
        renderBog(fog, cam);
        renderBubbleBodies(fog, cam);
        renderStain(fog, cam);
    }

    /**
     * The sheet as concentric quad rings, darkest at the inside and fading
     * at the leading ring. Only the rings it has reached are drawn.
     */
    private void renderSheet(VertexConsumer fog, Vec3 cam, float t) {
        if (ceiling <= 0.03f) {
            return;
        }
        float base = 0.72f * ceiling * fade * (1f - stain);
        if (base <= 0.01f) {
            return;
        }
        for (int r = 0; r < SHEET_RINGS; r++) {
            // How far ring r has filled in: 0 is not reached, 1 is full. The loop stops at the
            // first ring not yet reached.
            float reach = clamp01(ceiling * SHEET_RINGS - r);
            if (reach <= 0.01f) {
                break;
            }
            for (int i = 0; i < SHEET_SIDES; i++) {
                // Wraps the last side back to side 0, closing the ring.
                int j = (i + 1) % SHEET_SIDES;
                Vec3 p00 = sheetPoint(r, i, t);
                Vec3 p01 = sheetPoint(r, j, t);
                Vec3 p11 = sheetPoint(r + 1, j, t);
                Vec3 p10 = sheetPoint(r + 1, i, t);
                // Inner edge is the strongest; the leading ring fades.
                float inner = base * (0.85f + 0.15f * (SHEET_RINGS - r) / (float) SHEET_RINGS);
                float outer = base * reach * 0.8f;
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, SLUDGE_DEEP, inner,
                        p01.x, p01.y, p01.z, SLUDGE_DEEP, inner,
                        p11.x, p11.y, p11.z, SLUDGE, outer,
                        p10.x, p10.y, p10.z, SLUDGE, outer);
            }
        }
    }

    /** The hanging teats under the sheet before release. */
    private void renderTeats(VertexConsumer fog, Vec3 cam, float t) {
        if (sag <= 0.02f) {
            return;
        }
        for (int i = 0; i < TEATS; i++) {
            if (teatSpent[i]) {
                continue;
            }
            Vec3 root = teatRoot(i);
            double len = teatLength(i);
            Vec3 tip = root.subtract(0, len, 0);
            float w = (float) (bodySpan * 0.16 * (1.0 - 0.5 * sag));
            FxGeometry.cylinder(fog, cam, root, tip, w, w * 0.18f, 9,
                    SLUDGE_DEEP, SLUDGE, 0.8f * sag * fade, 0.55f * sag * fade);
        }
    }

    /** Falling ropes: columns widening toward the leading edge. */
    private void renderRopes(VertexConsumer fog, Vec3 cam) {
        for (Column c : columns) {
            if (c.landed) {
                continue;
            }
            // The rope tail is drawn at most 14 radii above the head, and never above where the
            // column started.
            Vec3 tail = new Vec3(c.at.x, Math.min(c.top, c.head + c.radius * 14f), c.at.z);
            Vec3 head = new Vec3(c.at.x, c.head, c.at.z);
            FxGeometry.cylinder(fog, cam, tail, head, c.radius * 0.5f, c.radius, 8,
                    SLUDGE, SLUDGE_DEEP, 0.55f * fade, 0.85f * fade);
        }
    }

    /** The bog as a dark fan from its centre out to the rim. */
    private void renderBog(VertexConsumer fog, Vec3 cam) {
        if (bog <= 0.03f) {
            return;
        }
        float a = (0.70f - 0.25f * stain) * bog * fade;
        if (a <= 0.01f) {
            return;
        }
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            Vec3 p0 = rim[i];
            Vec3 p1 = rim[(i + 1) % RIM_SEGMENTS];
            // Darker at the centre, lighter at the rim.
            FxGeometry.quadShaded(fog, cam,
                    bogAt.x, bogAt.y, bogAt.z, SLUDGE_DEEP, a,
                    p0.x, p0.y, p0.z, SLUDGE, a * 0.85f,
                    p1.x, p1.y, p1.z, SLUDGE, a * 0.85f,
                    bogAt.x, bogAt.y, bogAt.z, SLUDGE_DEEP, a);
        }
    }

    private void renderBubbleBodies(VertexConsumer fog, Vec3 cam) {
        for (Bubble b : bubbles) {
            Vec3 at = b.at.add(0, b.rise, 0);
            float k = clamp01((age - b.born) / (float) BUBBLE_LIFE);
            FxGeometry.sphereBand(fog, cam, at, UP, b.radius * (0.7f + 0.5f * k),
                    0f, 1.5708f, 3, 10, SLUDGE, VIOLET, 0.75f * fade, 0.45f * fade);
        }
    }

    /** A dark stain inside the bog rim that grows in while the effect drains. */
    private void renderStain(VertexConsumer fog, Vec3 cam) {
        if (stain <= 0.05f) {
            return;
        }
        float a = 0.55f * stain * fade;
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            Vec3 p0 = rim[i];
            Vec3 p1 = rim[(i + 1) % RIM_SEGMENTS];
            // The stain covers 82% of the way to the rim, drawn just below the bog so it does not
            // z-fight with it.
            Vec3 q0 = bogAt.lerp(p0, 0.82);
            Vec3 q1 = bogAt.lerp(p1, 0.82);
            FxGeometry.quadShaded(fog, cam,
                    bogAt.x, bogAt.y - 0.005, bogAt.z, BURN, a,
                    q0.x, q0.y - 0.005, q0.z, BURN, a * 0.7f,
                    q1.x, q1.y - 0.005, q1.z, BURN, a * 0.7f,
                    bogAt.x, bogAt.y - 0.005, bogAt.z, BURN, a);
        }
    }
}
