/*
 * Plays a timed caster-versus-target effect: onTick checks the tick counter against beats (cage
 * build and break, five scheduled swings, a final aimed swing, a dizzy phase) and adds Swing,
 * Gouge and Clod records to three lists that the render methods then read. The constructor
 * computes each beat tick once by scaling nominal ticks from a 58-tick timeline to the actual
 * duration. renderCore draws the bright quads and renderDark draws soil geometry into a second
 * buffer, and both use the same state. A ground swing schedules a gouge that opens a few ticks
 * later in onTick and throws clods, which advanceClods steps each tick until their life runs out.
 * The fields shatter and finish are intensities set to 1 at their event and multiplied down on
 * every tick outside it, and the render code stops drawing once they fall below a small threshold.
 */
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
 * Thrash: a cage forms around the caster and shatters, wild slash arcs follow (some tearing the
 * ground), a final aimed swing splits the ground under the target, and the caster is left dizzy.
 */
final class ThrashFx extends AbstractMoveFx {

    /** A wild swing: a curved blade glyph sweeping across a plane near the caster. */
    private static final class Swing {
        /**
         * Arc geometry: hub is the arc centre, u and v span its plane, and from/to are angles in
         * radians measured from u toward v; radius is the outer edge, born and life are ticks, and
         * aimed raises the drawn alpha by 15%.
         */
        Vec3 hub, u, v;
        double from, to;
        float radius;
        int born;
        int life;
        boolean aimed;
    }

    /** One raking trench across the ground. */
    private static final class Gouge {
        /**
         * at is the trench start on the floor, and along and side are horizontal unit vectors;
         * width acts as a half-width because the lips sit at plus and minus width; born is the
         * tick the trench opens, not the tick of its swing, and struck makes tearFloor run once.
         */
        Vec3 at, along, side;
        double length;
        float width;
        int born;
        long seed;
        boolean struck;
    }

    /** Earth clods thrown out of a gouge. */
    private static final class Clod {
        /**
         * prev keeps the position from the previous tick so renderDark can interpolate between
         * ticks; vel is in blocks per tick; yaw advances by spin each tick.
         */
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    /**
     * May be null or removed; body() then falls back to a box around the source.
     */
    private final Entity user;
    /**
     * Lower bound for floorY, taken from the fallback target position.
     */
    private final double fieldY;

    /**
     * These lists are only appended to and pruned in tick code; the render methods only iterate
     * them.
     */
    private final List<Swing> swings = new ArrayList<>();
    private final List<Gouge> gouges = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();

    // ---- colours ----
    private static final int HEAT_WHITE = 0xFFFFF4E6;
    /**
     * Packed as 0xAARRGGBB with full alpha; the draw calls pass their own alpha values.
     */
    private static final int RED = 0xFFFF4A24;
    private static final int DEEP_RED = 0xFF8E1206;
    private static final int SICK_YELLOW = 0xFFD8D24E;
    private static final int PALE_YELLOW = 0xFFF7F2A6;
    private static final int SOIL = 0xFF5B4A33;      // dirt thrown from the gouge
    private static final int SOIL_DARK = 0xFF201810;
    private static final int DUST = 0xFF9E8D74;

    // ---- timeline ----
    private static final int NOMINAL = 58;          // all beats below map onto a 58-tick cast
    /**
     * Nominal ticks on the 58-tick timeline; the constructor maps them through beat() into the
     * final fields.
     */
    private static final int CAGE_BREAK = 9;
    private static final int SNAP_END = 12;
    /**
     * The constructor uses only the gaps between entries, starting from SNAP_END (12), so each gap
     * is scaled on its own and kept at least 2 ticks.
     */
    private static final int[] SWING_SCORE = {13, 19, 25, 30, 35};
    /**
     * Indices into SWING_SCORE, not tick values.
     */
    private static final int[] GROUND_SWINGS = {1, 3}; // second and fourth swings rake the ground
    private static final int LAST_SWING = 40;
    private static final int DIZZY_START = 44;       // swaying begins
    /**
     * Real tick values for this instance's duration, fixed in the constructor.
     */
    private final int cageBreak, snapEnd, lastAt, dizzyAt;

    // ---- tuning ----
    private static final int CAGE_BARS = 9, CAGE_RIBBONS = 3, BREAK_LICKS = 6, FINISH_DUST_PANELS = 8;
    private static final int SLASH_SEGS = 12, SLASH_LIFE = 9, LAST_LIFE = 11;
    /**
     * GOUGE_DELAY is the gap in ticks between a ground swing and its tear; GOUGE_LIFE limits both
     * drawing and list membership, counted from the opening tick.
     */
    private static final int GOUGE_DELAY = 3, GOUGE_PANELS = 9, GOUGE_LIFE = 34;
    /**
     * MAX_CLODS caps the live clods across all gouges; tearFloor stops adding once it is reached.
     */
    private static final int CLODS_PER_GOUGE = 7, MAX_CLODS = 18;
    private static final int HALOS = 3, HALO_POINTS = 19, HALO_BEADS = 5;

    /** swing index -> tick at which it is thrown. */
    private final int[] swingAt = new int[SWING_SCORE.length];
    /**
     * Index of the next swing to throw, which is also the count already thrown.
     */
    private int thrown;

    /** Cage bars around the caster; shatter burst on break. */
    private final int[] barSeat = new int[CAGE_BARS];
    /**
     * barSeat[i] equals i and is used only for its parity in drawCage.
     */
    private final double[] barAngle = new double[CAGE_BARS];
    private final double[] barHeight = new double[CAGE_BARS];
    /**
     * cage ramps from 0 to 1 while the cage builds; shatter jumps to 1 at the break and then
     * decays.
     */
    private float cage, shatter;
    /**
     * Each flag guards a one-shot block, so the opening sounds and the break burst run once even
     * though snapAct is called every tick up to snapEnd.
     */
    private boolean snapped, broke;

    /** Final ground split: core fissure plus side dust walls. */
    private Vec3 chordAt = Vec3.ZERO, chordDir = new Vec3(1, 0, 0), chordSide = new Vec3(0, 0, 1);
    private float finish;
    private boolean landed;
    private boolean reeling;

    /**
     * Example with duration 58: beat is the identity, so cageBreak=9, snapEnd=max(11,12)=12,
     * lastAt=40 and dizzyAt=max(46,44)=46; the swing gaps 1,6,6,5,5 become 2,6,6,5,5, giving
     * swings at ticks 14, 20, 26, 31 and 36.
     */
    ThrashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;
        cageBreak = beat(CAGE_BREAK);
        // snapEnd is kept at least 2 ticks after the break, so the shatter block in snapAct gets a
        // tick even on very short casts.
        snapEnd = Math.max(cageBreak + 2, beat(SNAP_END));
        lastAt = beat(LAST_SWING);
        // The dizzy phase starts at least 6 ticks after the final swing, even when scaling would
        // put them closer.
        dizzyAt = Math.max(lastAt + 6, beat(DIZZY_START));
        // prev starts at the nominal snap end, so the first gap is measured from it (13-12=1
        // nominal tick).
        int at = snapEnd, prev = 12;
        for (int i = 0; i < SWING_SCORE.length; i++) {
            at += Math.max(2, beat(SWING_SCORE[i] - prev));
            // Every swing is clamped to at most lastAt-2; on short casts several swings can share
            // that tick, and onTick's while loop then throws them together.
            swingAt[i] = Math.min(at, lastAt - 2);
            prev = SWING_SCORE[i];
        }
        for (int i = 0; i < CAGE_BARS; i++) {
            barSeat[i] = i;
            barAngle[i] = rnd.nextDouble() * Math.PI * 2;
            // Spreads the bars up the body: bar 0 sits near 0.08 and bar 8 near 0.92 of the box
            // height, each with up to plus or minus 0.04 of jitter.
            barHeight[i] = 0.08 + 0.84 * (i / (double) (CAGE_BARS - 1)) + (rnd.nextDouble() - 0.5) * 0.08;
        }
    }

    private int beat(int nominal) {
        // Scales by duration/58 and rounds, never returning less than 1; for example, with
        // duration 116, beat(9)=18 and beat(1)=2.
        return Math.max(1, Math.round(nominal * (float) duration / (float) NOMINAL));
    }

    private static boolean isGroundSwing(int index) {
        for (int i : GROUND_SWINGS) if (i == index) return true;
        return false;
    }

    /** The caster's box, or a fallback box around the source once the caster is gone. */
    private AABB body() {
        // The fallback box is 1.2 wide and runs from 1.2 below the source to 0.4 above it.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6)) : drawnBox(user);
    }

    /** Average body size (at least 0.9); keeps every effect in the caster's scale. */
    private double span() {
        AABB b = body();
        return Math.max(0.9, b.getSize());
    }

    private double floorY() {
        // Uses the lower of the caster's and target's box bottoms, but never goes below fieldY.
        return Math.max(fieldY, Math.min(body().minY, targetBox.minY));
    }

    private Vec3 aboveFloor(Vec3 p) {
        double y = floorY() + 0.06;
        // Only the height is raised, to 0.06 above the floor; x and z are kept, so geometry slides
        // along the floor instead of sinking into it.
        return p.y < y ? new Vec3(p.x, y, p.z) : p;
    }

    /** Horizontal aim direction. */
    private Vec3 flatAim() {
        // Falls back to +X when the aim is nearly vertical or zero, so callers can always
        // normalise and take cross products.
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    // ───────────────────────────── motion ─────────────────────────────

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();

        // Computed before snapAct sets broke, so the value is true only on the tick the cage
        // breaks, and shatter does not decay on that tick.
        boolean breakingNow = !broke && age >= cageBreak && age <= snapEnd;
        // True only on the tick lastSwing runs, because lastSwing sets landed and blocks any later
        // run.
        boolean landingNow = !landed && age >= lastAt;

        if (age <= snapEnd) snapAct(center);
        // A loop rather than an if, so that swings clamped to the same tick all fire.
        while (thrown < swingAt.length && age >= swingAt[thrown]) {
            wildSwing(thrown++);
        }
        if (landingNow) lastSwing();
        if (age >= dizzyAt) dizzyAct(center);

        // delayed tears open the ground a few ticks after each ground swing
        for (Gouge g : gouges) {
            // Gouges added by wildSwing have born in the future, so they wait here until
            // GOUGE_DELAY ticks have passed.
            if (!g.struck && age >= g.born) {
                g.struck = true;
                tearFloor(g);
            }
        }
        advanceClods();

        // Swings stay two ticks past their life; drawSlash already skips them once life exceeds 1.
        swings.removeIf(s -> age - s.born > s.life + 2);
        gouges.removeIf(g -> age - g.born > GOUGE_LIFE);
        // At 0.84 per tick, shatter falls below drawCage's 0.04 threshold after about 19 ticks;
        // finish at 0.86 per tick falls below 0.03 after about 24 ticks.
        if (!breakingNow) shatter *= 0.84f;
        if (!landingNow) finish *= 0.86f;
    }

    /** Opening snap: the cage builds around the caster, then shatters. */
    private void snapAct(Vec3 center) {
        // Runs only on the first snap tick.
        if (!snapped) {
            snapped = true;
            sound(center, SoundEvents.RAVAGER_ROAR, 1.0f, 0.62f);
            sound(center, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
            sound(center, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.55f);
            traumaNear(0.12f, 26.0);
        }
        gatherSelf(1.0f);
        // The ramp adds 1/max(2,cageBreak) per tick, so with cageBreak 9 it gains about 0.11 per
        // tick and reaches 1 near the break.
        if (age < cageBreak) {
            // the cage fades in until it shatters
            cage = Math.min(1.0f, cage + 1.0f / Math.max(2, cageBreak));
            if (age % 3 == 0) {
                // A rising tick every third tick: the pitch is 1.1 at age 0 and 1.58 at age 8.
                sound(center, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.1f + age * 0.06f);
            }
        } else {
            // Runs on each tick from cageBreak to snapEnd; only the first of those ticks plays the
            // burst.
            if (!broke) {
                broke = true;
                // Setting cage to 0 switches drawCage into its flying mode, which tests cage
                // against 0.04.
                shatter = 1.0f; cage = 0f;
                sound(center, SoundEvents.GLASS_BREAK, 0.95f, 1.35f);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.7f);
                sound(center, SoundEvents.WOLF_GROWL, 0.6f, 0.5f);
                traumaNear(0.22f, 28.0);
                for (int i = 0; i < 26; i++) {
                    // Outward directions are biased upward because the y part is drawn from 0 to
                    // 0.6.
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6, rnd.nextDouble() - 0.5).normalize();
                    mote(inBox(body()), out.scale(0.18 + rnd.nextDouble() * 0.22), 12 + rnd.nextInt(8),
                            0.08f * scale, rnd.nextBoolean() ? HEAT_WHITE : RED, DEEP_RED, 0.010f, 0.95f);
                }
            }
            // embers rising off the caster after the break
            for (int i = 0; i < 3; i++) {
                mote(inBox(body()), new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.05)),
                        11 + rnd.nextInt(7), 0.065f * scale, RED, DEEP_RED, -0.004f, 0.95f);
            }
            // A puff every other tick, while embers come every tick.
            if (age % 2 == 0) {
                puff(inBox(body()), new Vec3(0, 0.045, 0).add(jitter(0.03)), 22 + rnd.nextInt(10),
                        0.32f, 0.045f, DEEP_RED, 0.18f);
            }
        }
    }

    /** One wild swing: a circular blade arc on a plane near the caster. Ground swings end low and
     *  schedule a gouge; the others strike the target. */
    private void wildSwing(int index) {
        AABB box = body();
        Swing s = new Swing();
        s.born = age;
        // Lasts 7 to 10 ticks; the radius is 1.5 to 2.2 body spans.
        s.life = 7 + rnd.nextInt(4);
        s.radius = (float) (span() * (1.5 + rnd.nextDouble() * 0.7));
        boolean ground = isGroundSwing(index);
        double yaw = rnd.nextDouble() * Math.PI * 2;
        Vec3 planeNormal;
        if (ground) {
            // near-vertical plane: sweeps from high overhead down into the floor
            planeNormal = new Vec3(Math.cos(yaw), (rnd.nextDouble() - 0.5) * 0.3, Math.sin(yaw)).normalize();
            // Ground arcs start at 2.1 to 2.5 rad, high and behind, and end at -1.45 to -1.7 rad,
            // almost straight down, a sweep of about 3.5 to 4.2 rad.
            s.from = 2.1 + rnd.nextDouble() * 0.4;
            s.to = -1.45 - rnd.nextDouble() * 0.25;
        } else {
            // Tilt is within plus or minus 0.8 rad; the sweep is 1.7 to 2.8 rad in either
            // direction from a random start.
            double tilt = (rnd.nextDouble() - 0.5) * 1.6;
            planeNormal = new Vec3(Math.cos(yaw) * Math.cos(tilt), Math.sin(tilt), Math.sin(yaw) * Math.cos(tilt)).normalize();
            s.from = rnd.nextDouble() * Math.PI * 2;
            s.to = s.from + (1.7 + rnd.nextDouble() * 1.1) * (rnd.nextBoolean() ? 1 : -1);
        }
        Vec3[] frame = planeFrame(planeNormal);
        s.u = frame[0];
        // Flips v so it points up, which makes positive-sine angles high; for example, sin(2.3) is
        // about 0.75, placing the arc start above the hub.
        s.v = ground ? frame[1].scale(-1.0) : frame[1];
        // The hub is shifted along u by up to 0.2 span either way, and vertically by -0.14 to
        // +0.21 span.
        s.hub = center(box).add(frame[0].scale((rnd.nextDouble() - 0.5) * span() * 0.4))
                .add(0, (rnd.nextDouble() - 0.4) * span() * 0.35, 0);
        swings.add(s);
        sound(s.hub, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.7f + rnd.nextFloat() * 0.45f);
        sound(s.hub, SoundEvents.WIND_CHARGE_THROW, 0.55f, 0.6f + rnd.nextFloat() * 0.3f);
        sound(s.hub, SoundEvents.TUFF_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.25f);
        traumaNear(0.10f, 22.0);
        if (ground) {
            Gouge g = new Gouge();
            g.born = age + GOUGE_DELAY;
            g.seed = rnd.nextLong();
            // Finds the arc end's direction and flattens it; because the end is almost straight
            // down, the horizontal part is small (cos(-1.5) is about 0.07) and can vanish, which
            // is why the aim fallback exists.
            Vec3 rim = s.u.scale(Math.cos(s.to)).add(s.v.scale(Math.sin(s.to)));
            Vec3 flat = new Vec3(rim.x, 0, rim.z);
            g.along = flat.lengthSqr() < 1.0e-6 ? flatAim() : flat.normalize();
            // The along vector rotated 90 degrees about the vertical axis.
            g.side = new Vec3(-g.along.z, 0, g.along.x); // horizontal by construction
            // The trench starts on the floor 0.45 radius out from the hub, runs 1.3 to 1.8 radii,
            // and has a half-width of 0.24 to 0.36 span.
            g.at = new Vec3(s.hub.x, floorY() + 0.03, s.hub.z).add(g.along.scale(s.radius * 0.45));
            g.length = s.radius * (1.3 + rnd.nextDouble() * 0.5);
            g.width = (float) (span() * (0.24 + rnd.nextDouble() * 0.12));
            gouges.add(g);
        } else {
            // swing that does not reach the ground: hits the target
            strikeTarget(0.5f, React.SNAP);
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.24).add(0, 0.08, 0),
                        11 + rnd.nextInt(8), 0.07f * scale, rnd.nextBoolean() ? HEAT_WHITE : RED,
                        DEEP_RED, 0.016f, 0.95f);
            }
        }
    }

    private static Vec3 center(AABB box) {
        return box.getCenter();
    }

    /** One ground rake opens: tear sounds, thrown clods and dust pushed out to the rip's sides. */
    private void tearFloor(Gouge g) {
        sound(g.at, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.5f);
        sound(g.at, SoundEvents.STONE_BREAK, 0.85f, 0.5f);
        sound(g.at, SoundEvents.GRAVEL_BREAK, 0.8f, 0.6f);
        traumaNear(0.30f, 28.0);
        // Clods spawn uniformly along the trench and within plus or minus width across it.
        for (int i = 0; i < CLODS_PER_GOUGE && clods.size() < MAX_CLODS; i++) {
            double f = rnd.nextDouble();
            Vec3 from = g.at.add(g.along.scale(g.length * f)).add(g.side.scale((rnd.nextDouble() - 0.5) * g.width * 2));
            Clod c = new Clod();
            c.pos = from;
            c.prev = from;
            // Per-tick launch velocity: sideways up to 0.15 either way, forward 0.10 to 0.26,
            // upward 0.24 to 0.44.
            c.vel = g.side.scale((rnd.nextDouble() - 0.5) * 0.30)
                    .add(g.along.scale(0.10 + rnd.nextDouble() * 0.16))
                    .add(0, 0.24 + rnd.nextDouble() * 0.20, 0);
            c.size = (float) (span() * (0.09 + rnd.nextDouble() * 0.09));
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.5;
            // A clod lives 22 to 33 ticks unless advanceClods removes it earlier.
            c.life = 22 + rnd.nextInt(12);
            clods.add(c);
        }
        for (int i = 0; i < 12; i++) {
            Vec3 at = g.at.add(g.along.scale(g.length * rnd.nextDouble()));
            // Dust spreads a little wider than the clods, to plus or minus 1.2 width.
            puff(at.add(g.side.scale((rnd.nextDouble() - 0.5) * g.width * 2.4)).add(0, 0.1, 0),
                    g.side.scale((rnd.nextDouble() - 0.5) * 0.10).add(0, 0.05, 0),
                    26 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.34f);
        }
        for (int i = 0; i < 10; i++) {
            Vec3 at = g.at.add(g.along.scale(g.length * rnd.nextDouble()));
            mote(at.add(0, 0.08, 0), new Vec3(0, 0.08 + rnd.nextDouble() * 0.08, 0).add(jitter(0.06)),
                    14 + rnd.nextInt(8), 0.06f * scale, PALE_YELLOW, DUST, 0.006f, 0.95f);
        }
    }

    /** The finishing swing: aimed through the target, knocks it down and splits the ground across
     *  the swing plane under the impact point. */
    private void lastSwing() {
        landed = true;
        finish = 1.0f;
        AABB box = body();
        Swing s = new Swing();
        s.born = age;
        s.life = LAST_LIFE;
        s.aimed = true;
        // The arc hub sits a quarter span above the body centre.
        Vec3 hub = center(box).add(0, span() * 0.25, 0);
        Vec3 toTarget = impactPoint.subtract(hub);
        Vec3 u = toTarget.lengthSqr() < 1.0e-6 ? flatAim() : toTarget.normalize();
        // A horizontal vector perpendicular to u; it is degenerate only when u is vertical, and
        // then +X is used.
        Vec3 lateral = new Vec3(-u.z, 0, u.x);
        lateral = lateral.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : lateral.normalize();
        s.u = u;
        // lateral cross u has a non-negative y part, so v points upward in the vertical plane that
        // contains the aim.
        s.v = lateral.cross(u).normalize();
        s.hub = hub;
        // Angle 2.3 rad (cos -0.67, sin 0.75) is behind and above the hub; -0.45 rad (cos 0.90,
        // sin -0.43) is ahead and below it, so the blade comes over and down through the target.
        s.from = 2.3;
        s.to = -0.45;
        // The radius is at least 1.05 times the distance to the impact point, so the arc reaches
        // past it.
        s.radius = (float) Math.max(span() * 1.8, toTarget.length() * 1.05);
        swings.add(s);

        // the split runs horizontally along the swing plane; its dust wall stands on the aim side
        Vec3 normal = s.u.cross(s.v);
        Vec3 chord = new Vec3(-normal.z, 0, normal.x);
        chordDir = chord.lengthSqr() < 1.0e-6 ? flatAim() : chord.normalize();
        Vec3 side = new Vec3(-chordDir.z, 0, chordDir.x);
        chordSide = side.dot(flatAim()) < 0 ? side.scale(-1.0) : side;
        // The split is centred on the floor directly below the impact point.
        chordAt = new Vec3(impactPoint.x, floorY() + 0.05, impactPoint.z);

        thrustSelf(0f);
        strikeTarget(1.5f, React.KNOCKDOWN);
        faceplantTarget(5.0f);
        sound(impactPoint, SoundEvents.MACE_SMASH_AIR, 0.8f, 0.7f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.55f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.55f);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.55f, 0.55f);
        sound(impactPoint, SoundEvents.RAVAGER_ATTACK, 0.85f, 0.6f);
        traumaNear(0.85f, 38.0);
        for (int i = 0; i < 36; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.4).add(0, 0.16, 0),
                    16 + rnd.nextInt(14), (0.09f + rnd.nextFloat() * 0.06f) * scale, rnd.nextBoolean() ? HEAT_WHITE : RED,
                    DEEP_RED, 0.030f, 0.95f);
        }
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(ground().add(out.scale(span() * 0.6)).add(0, 0.12, 0), out.scale(0.14 + rnd.nextDouble() * 0.10).add(0, 0.05, 0),
                    28 + rnd.nextInt(14), 0.50f, 0.07f, DUST, 0.36f);
        }
    }

    /** Dizzy caster: one sway, a wobbling didgeridoo note and motes drifting off the head. */
    private void dizzyAct(Vec3 center) {
        if (!reeling) {
            reeling = true;
            // Runs once; after that, only the periodic note and motes repeat.
            swaySelf(3, Math.max(6, duration * 0.18f));
            sound(center, SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 0.85f);
            sound(center, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.6f);
        }
        if (age % 8 == 0) {
            // The pitch swings between 0.45 and 0.75.
            float p = 0.6f + (float) Math.sin(age * 0.4) * 0.15f; // pitch bobble
            sound(center, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, p);
        }
        if (age % 4 == 0) {
            // Motes rise from the top of the box every fourth tick.
            Vec3 head = new Vec3(center.x, body().maxY, center.z);
            mote(head.add(jitter(span() * 0.5)), jitter(0.03).add(0, 0.02, 0), 14 + rnd.nextInt(6),
                    0.05f * scale, SICK_YELLOW, PALE_YELLOW, -0.002f, 0.96f);
        }
    }

    /** Earth clods: gravity, drag and floor contact, stepped once per tick. */
    private void advanceClods() {
        double floor = floorY();
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // The old position must be saved before moving, or renderDark's interpolation would
            // collapse.
            c.prev = c.pos;
            // Gravity of 0.048 per tick, then 1.5% drag on all axes.
            c.vel = c.vel.add(0, -0.048, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            // Floor contact rests the clod one size above the floor, zeroes vertical speed and
            // keeps 40% of horizontal speed, so clods do not bounce; spin halves on each contact.
            if (c.pos.y < floor + c.size) {
                c.pos = new Vec3(c.pos.x, floor + c.size, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.4, 0, c.vel.z * 0.4);
                c.spin *= 0.5;
            }
            c.yaw += c.spin;
            // The age is incremented before the check, so a clod with life 22 is stepped 22 times.
            if (++c.age >= c.life) it.remove();
        }
    }

    /** Orthonormal basis of the plane whose normal is n. */
    private static Vec3[] planeFrame(Vec3 normal) {
        // A zero normal falls back to straight up.
        Vec3 n = normal.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : normal.normalize();
        // When the normal is within about 25 degrees of vertical, X is used as the reference,
        // because crossing with a nearly parallel up vector would give an unstable tiny vector.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    // ───────────────────────────── render ─────────────────────────────

    /** Bright FX quads only; the dark ground geometry is drawn in renderDark. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order follows the timeline; each helper returns early or draws nothing outside its
        // phase.
        drawCage(buffer, cam, camLeft, camUp, t);
        for (Swing s : swings) drawSlash(buffer, cam, camLeft, camUp, s, t);
        drawFinish(buffer, cam, camLeft, camUp, t);
        drawGougeHeat(buffer, cam, camLeft, camUp, t);
        drawHalos(buffer, cam, camLeft, camUp, t);
    }

    /** Energy cage -> shatter burst. Bars are floor-clamped FX shards; licks are heat ribbons. */
    private void drawCage(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Uses the cage ramp while it is above 0.04, otherwise the shatter level, so one alpha
        // covers both phases.
        float a = cage > 0.04f ? cage : shatter;
        if (a <= 0.04f) return;
        boolean flying = cage <= 0.04f;
        AABB box = body();
        Vec3 c = box.getCenter();
        // The ring radius is 0.62 of the box width, but at least 0.35.
        double r = Math.max(0.35, box.getXsize() * 0.62);
        double h = box.getYsize();
        // Shards fly outward as shatter decays: 0 at the break, 0.45 span when shatter is 0.5, up
        // to 0.9 span.
        float thrownOut = flying ? (1.0f - shatter) * (float) span() * 0.90f : 0f;

        for (int i = 0; i < CAGE_BARS; i++) {
            // The slight sway applies only while the cage is intact.
            double ang = barAngle[i] + (flying ? 0 : Math.sin(t * 0.3 + i) * 0.03);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double y = box.minY + barHeight[i] * h;
            Vec3 seat = new Vec3(c.x, y, c.z).add(out.scale(r + thrownOut));
            // alternate bars are twice as tall
            Vec3 tip = seat.add(0, h * 0.34 * (1 + (barSeat[i] % 2)), 0);
            FxGeometry.shard(buffer, cam, aboveFloor(seat), aboveFloor(tip), (float) (r * 0.16),
                    HEAT_WHITE, PALE_YELLOW, 0.85f * a * fade);
        }

        // three ribbons weaving through the bar ring
        for (int b = 0; b < CAGE_RIBBONS; b++) {
            // Ribbons start at the angles of bars 0, 3 and 6 and each wraps 0.9 rad while rising
            // from 0.1 to 0.9 of the height.
            double base = barAngle[(b * 3) % CAGE_BARS];
            Vec3[] line = new Vec3[5];
            for (int i = 0; i < line.length; i++) {
                double k = i / (double) (line.length - 1);
                double ang = base + k * 0.9 + (flying ? 0 : Math.sin(t * 0.25 + b) * 0.04);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // After the break, higher ribbon points are pushed out further, from 0.4 to 1.3
                // times thrownOut.
                line[i] = aboveFloor(new Vec3(c.x, box.minY + (0.1 + 0.8 * k) * h, c.z)
                        .add(out.scale(r * 1.05 + thrownOut * (0.4 + 0.9 * k))));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, line, (float) (r * 0.22),
                    (float) (r * 0.06), HEAT_WHITE, RED, 0.8f * a * fade, 0.4f * a * fade);
        }

        if (flying) {
            // the cage blows apart in white-red licks
            for (int i = 0; i < BREAK_LICKS; i++) {
                double ang = barAngle[i % CAGE_BARS] + i * 1.05;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // (i*3)%5 for i 0 to 5 gives 0,3,1,4,2,0, so the licks sit at 0.22, 0.61, 0.35,
                // 0.74, 0.48 and 0.22 of the height.
                Vec3 at = new Vec3(c.x, box.minY + h * (0.22 + 0.52 * ((i * 3) % 5 / 4.0)), c.z)
                        .add(out.scale(box.getXsize() * 0.55));
                Vec3 rise = new Vec3(out.x * 0.28, 1, out.z * 0.28).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise,
                        (float) (box.getYsize() * 0.55) * shatter, 0.16f * scale, RED, HEAT_WHITE,
                        0.85f * shatter * fade, t * 0.9f + i * 1.6f);
            }
        }
        // The ring holds at 1.25r while intact; after the break it grows from 1.4r to 4.0r as
        // shatter drops to 0.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, (float) (r * (flying ? 1.4 + (1.0f - shatter) * 2.6 : 1.25)),
                (float) (r * 0.09), flying ? HEAT_WHITE : PALE_YELLOW, 0.5f * a * fade, 26);
    }

    /** A wild swing: a curved blade-glyph ribbon sweeping across its plane. */
    private void drawSlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Swing s, float t) {
        // t is the partial-tick age, so the slash animates smoothly between ticks.
        float life = (t - s.born) / s.life;
        if (life < 0f || life > 1f) return;
        // The sweep completes at life 1/1.7, about 0.59.
        float swept = Math.min(1f, life * 1.7f); // the arm whips out fast, then the glyph holds
        float a = (1f - life * life) * fade * (s.aimed ? 1.15f : 1.0f);
        double to = s.from + (s.to - s.from) * swept;
        // Only the swept part is drawn, split into 12 steps; when t equals born, step is 0 and
        // every rim point coincides.
        double step = (to - s.from) / SLASH_SEGS;
        // The band runs from 42% of the radius to its full radius.
        float inner = s.radius * 0.42f;
        Vec3[] rim = new Vec3[SLASH_SEGS + 1];
        Vec3 prevIn = null, prevOut = null;
        for (int i = 0; i <= SLASH_SEGS; i++) {
            double ang = s.from + step * i;
            Vec3 radial = s.u.scale(Math.cos(ang)).add(s.v.scale(Math.sin(ang)));
            Vec3 in = aboveFloor(s.hub.add(radial.scale(inner)));
            Vec3 out = aboveFloor(s.hub.add(radial.scale(s.radius)));
            rim[i] = out;
            if (prevIn != null) {
                // dark inner edge, bright outer edge, fading toward the start of the arc
                float k0 = trail((i - 1) / (float) SLASH_SEGS), k1 = trail(i / (float) SLASH_SEGS);
                FxGeometry.quadShaded(buffer, cam,
                        prevIn.x, prevIn.y, prevIn.z, DEEP_RED, 0.10f * a * k0,
                        prevOut.x, prevOut.y, prevOut.z, RED, 0.55f * a * k0,
                        out.x, out.y, out.z, RED, 0.55f * a * k1,
                        in.x, in.y, in.z, DEEP_RED, 0.10f * a * k1);
            }
            prevIn = in;
            prevOut = out;
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rim, s.radius * 0.05f, s.radius * 0.13f,
                DEEP_RED, HEAT_WHITE, 0.20f * a, 0.95f * a); // bright rim along the blade
        Vec3 tip = rim[SLASH_SEGS];
        Vec3 along = tip.subtract(rim[SLASH_SEGS - 1]);
        // Skips the tip shard when the last segment has zero length, as on the first frame.
        if (along.lengthSqr() > 1.0e-6) {
            FxGeometry.shard(buffer, cam, tip, aboveFloor(tip.add(along.normalize().scale(s.radius * 0.3))),
                    s.radius * 0.07f, RED, HEAT_WHITE, 0.9f * a);
        }
    }

    /** Alpha weight along the arc, rising linearly toward the blade's leading end. */
    private static float trail(float k) {
        // Gives 0.22 at the arc start and 1.0 at the leading end.
        return 0.22f + 0.78f * k;
    }

    /** Final ground split: a glowing fissure ribbon and an expanding ring. */
    private void drawFinish(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (finish <= 0.03f) return;
        // open grows as finish decays, so the fissure's half-length runs from 1.6 to 5.0 spans.
        float open = 1.0f - finish;
        float r = (float) span();
        double half = r * (1.6 + open * 3.4);
        Vec3[] chord = new Vec3[7];
        for (int i = 0; i < chord.length; i++) {
            // k runs from -0.5 to 0.5, so the seven points are centred on chordAt and reach half
            // in each direction.
            double k = (i / (double) (chord.length - 1)) - 0.5;
            chord[i] = chordAt.add(chordDir.scale(half * 2 * k));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, chord, r * 0.35f, r * 0.08f, HEAT_WHITE, RED,
                0.8f * finish * fade, 0.35f * finish * fade);
        Vec3 g = ground();
        // The ring grows from 0.9 to 5.1 spans as the split opens.
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r * (0.9f + open * 4.2f), r * 0.30f,
                RED, 0.45f * finish * fade, 30);
    }

    /** Glow along the lips of open gouges, fading out over their life. */
    private void drawGougeHeat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Gouge g : gouges) {
            // born is the opening tick, so a scheduled gouge draws nothing until it opens; alpha
            // falls off with the square of the remaining life.
            float life = (t - g.born) / GOUGE_LIFE;
            if (life < 0f || life > 1f) continue;
            float a = (1f - life) * (1f - life) * fade;
            for (int i = 0; i < 5; i++) {
                double k = i / 4.0;
                Vec3 spine = g.at.add(g.along.scale(g.length * k))
                        .add(g.side.scale(Math.sin(k * 4.1 + (g.seed % 7)) * g.width * 0.3)).add(0, 0.02, 0);
                Vec3 lipL = spine.add(g.side.scale(g.width));
                Vec3 lipR = spine.subtract(g.side.scale(g.width));
                FxGeometry.shard(buffer, cam, lipL, lipL.add(0, g.width * 0.6, 0), g.width * 0.10f, HEAT_WHITE, PALE_YELLOW, 0.55f * a);
                FxGeometry.shard(buffer, cam, lipR, lipR.add(0, g.width * 0.6, 0), g.width * 0.10f, HEAT_WHITE, PALE_YELLOW, 0.55f * a);
            }
        }
    }

    /** Dizzy halos: three bead-rings orbiting above the caster's head. */
    private void drawHalos(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (age < dizzyAt) return;
        // Halos fade in over 3 ticks.
        float k = Math.min(1f, (t - dizzyAt) / 3f);
        if (k <= 0f) return;
        AABB box = body();
        Vec3 head = new Vec3(box.getCenter().x, box.maxY + box.getYsize() * 0.12, box.getCenter().z);
        // r is at least 0.55; the three halos get radii of 0.95r, 1.23r and 1.51r and tilts of
        // 0.5, 1.05 and 1.6 rad.
        float r = (float) Math.max(0.55, box.getXsize() * 0.85);
        for (int h = 0; h < HALOS; h++) {
            double tilt = 0.5 + h * 0.55;
            double spin = t * (0.10 + h * 0.035) + h * 2.1;
            // orbit plane rotating about the vertical axis so the halos precess
            Vec3 normal = new Vec3(Math.cos(spin) * Math.sin(tilt), Math.cos(tilt), Math.sin(spin) * Math.sin(tilt));
            Vec3[] frame = planeFrame(normal);
            float radius = r * (0.95f + h * 0.28f);
            Vec3[] loop = new Vec3[HALO_POINTS];
            for (int i = 0; i < loop.length; i++) {
                // 19 points spaced 2π/18 apart put the last point on the first, which closes the
                // loop.
                double ang = i * (Math.PI * 2 / 18.0);
                loop[i] = aboveFloor(head.add(frame[0].scale(Math.cos(ang) * radius))
                        .add(frame[1].scale(Math.sin(ang) * radius)));
            }
            float a = 0.72f * k * fade;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, loop, radius * 0.10f, radius * 0.10f,
                    SICK_YELLOW, PALE_YELLOW, a, a * 0.7f);
            for (int b = 0; b < HALO_BEADS; b++) {
                // Five beads, 72 degrees apart, orbit a little faster than the ring's precession.
                double ang = t * (0.16 + h * 0.05) + b * (Math.PI * 2 / HALO_BEADS);
                Vec3 on = head.add(frame[0].scale(Math.cos(ang) * radius))
                        .add(frame[1].scale(Math.sin(ang) * radius));
                Vec3 outward = on.subtract(head);
                // A bead at the hub falls back to frame[0] for its outward direction.
                outward = outward.lengthSqr() < 1.0e-6 ? frame[0] : outward.normalize();
                FxGeometry.shard(buffer, cam, aboveFloor(on), aboveFloor(on.add(outward.scale(radius * 0.22))),
                        radius * 0.07f, PALE_YELLOW, SICK_YELLOW, 0.85f * k * fade);
            }
        }
    }

    /**
     * Soil-coloured geometry goes into the fog buffer, using the same finish, gouge and clod state
     * as renderCore.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double floor = floorY();
        // final dark split: a dust wall rising beside the fissure
        if (finish > 0.03f) {
            float open = 1.0f - finish;
            float r = (float) span();
            double half = r * (1.6 + open * 3.4);
            float alpha = 0.55f * finish * fade;
            // The wall stands on chordSide, drifting from 0.25 to 1.45 spans out as the split
            // opens.
            Vec3 stand = new Vec3(chordAt.x, floor + 0.02, chordAt.z)
                    .add(chordSide.scale(r * 0.25 + open * r * 1.2));
            Vec3 prev = stand.subtract(chordDir.scale(half));
            for (int i = 1; i <= FINISH_DUST_PANELS; i++) {
                // prev starts at -half and kk runs from -0.75 to 1, so eight panels cover the
                // whole chord.
                double kk = -1.0 + 2.0 * i / FINISH_DUST_PANELS;
                Vec3 next = stand.add(chordDir.scale(half * kk));
                // The wall is 0.6 span tall at the middle and about 0.33 span at the ends, since
                // cos(1.4) is about 0.17.
                float h = (float) (span() * 0.6 * (0.45 + 0.55 * Math.cos(kk * 1.4)));
                FxGeometry.wall(fog, cam, prev, next, h, SOIL, SOIL_DARK, alpha, 0);
                prev = next;
            }
        }
        // open gouges: the torn lip rising + a darkened trench under it
        for (Gouge g : gouges) {
            float life = (t - g.born) / GOUGE_LIFE;
            if (life < 0f || life > 1f) continue;
            // The trench reaches full length at life 0.2, about 7 ticks with GOUGE_LIFE 34.
            float open = Math.min(1f, Math.max(0f, life * 5f)); // splits wide fast
            float alpha = 0.88f * (1f - life * life) * fade;
            double len = g.length * open;
            Vec3 prevL = null, prevR = null;
            for (int i = 0; i <= GOUGE_PANELS; i++) {
                double k = i / (double) GOUGE_PANELS;
                // The half-width is 1.2 width mid-trench and 0.25 width at both ends.
                double w = g.width * (0.25 + Math.sin(k * Math.PI) * 0.95);
                Vec3 spine = g.at.add(g.along.scale(len * k));
                Vec3 fl = new Vec3(spine.x, floor + 0.02, spine.z).add(g.side.scale(w));
                Vec3 fr = new Vec3(spine.x, floor + 0.02, spine.z).subtract(g.side.scale(w));
                if (prevL != null) {
                    FxGeometry.quadShaded(fog, cam,
                            prevL.x, prevL.y, prevL.z, SOIL_DARK, alpha,
                            prevR.x, prevR.y, prevR.z, SOIL_DARK, alpha,
                            fr.x, fr.y, fr.z, SOIL_DARK, alpha,
                            fl.x, fl.y, fl.z, SOIL_DARK, alpha);
                    // The torn lips rise with the trench's width and opening.
                    float lip = (float) (w * 0.75 * open);
                    FxGeometry.wall(fog, cam, prevL, fl, lip, SOIL, SOIL_DARK, alpha * 0.9f, 0);
                    FxGeometry.wall(fog, cam, prevR, fr, lip, SOIL, SOIL_DARK, alpha * 0.9f, 0);
                }
                prevL = fl;
                prevR = fr;
            }
        }
        // pt is the fraction of the current tick, clamped to 0 to 1 for interpolation.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // Clods fade linearly as they approach their life.
            float left = 1.0f - (float) c.age / c.life;
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8f, c.size * 0.92f,
                    0.38f, c.seed, c.yaw + c.spin * pt, SOIL, SOIL_DARK, 0.9f * left * fade);
        }
    }
}
