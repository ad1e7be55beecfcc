/*
 * Drives and draws a flail attack effect on a fixed tick schedule. The constructor scales nominal
 * beats to the real duration, and each onTick runs the opening windup, five wild throws, a
 * finishing strike and a closing sway in that order, with each throw shedding one shell off a
 * glowing core. Throws leave short-lived records (trails, expanding shells, marks on the target
 * and falling chips) in four lists; onTick ages them out and the render methods read them. The
 * core's position is recomputed from the wielder's box on every use. floorY only ever sinks, so
 * everything lifted by above stays over the lowest floor seen.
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
 * The Flail: a shelled core hangs in front of the wielder and sheds one shell
 * with every throw. After a windup, a series of wild throws follows, some of
 * them whiffing into the ground past the target; the last throw is a heavy
 * strike that knocks the target down, and the wielder is left swaying and
 * spent.
 */
final class FlailFx extends AbstractMoveFx {

    // --- palette -------------------------------------------------------------
    private static final int FAILING_WHITE = 0xFFE4E0D4;   // off-white
    private static final int DULL_RED      = 0xFF8E2C22;   // dull red
    private static final int DEEP_RED      = 0xFF491410;   // dark red shadow
    private static final int HUSK         = 0xFF4A443E;
    private static final int HUSK_DARK    = 0xFF1C1916;
    private static final int ASH          = 0xFF6A645C;    // warm grey ash

    // --- time, in NOMINAL ticks (scaled to `duration`) -----------------------
    private static final int NOMINAL = 48;
    private static final int NOMINAL_THROW = 12;         // first throw
    private static final int NOMINAL_FAIL_END = 16;
    /**
     * Nominal swing times. The constructor converts the gaps between them, not the times
     * themselves, so each swing keeps at least two ticks after the one before it.
     */
    private static final int[] NOMINAL_SWINGS = { 17, 20, 23, 26, 30 };
    /**
     * Indexes into NOMINAL_SWINGS: the second and fourth swings land on the ground past the target
     * instead of on it.
     */
    private static final int[] WHIFFS = { 1, 3 };        // swing indices that miss
    private static final int NOMINAL_LAST = 32;
    private static final int NOMINAL_SPENT = 40;
    private static final int NOMINAL_END = 48;

    /**
     * One shell is shed per throw. The first throw, five swings and the finisher add up to seven,
     * so the core is bare by the finishing strike when every swing fires.
     */
    private static final int SHELLS = 7;              // shells round the core
    private static final int SHELL_RINGS = 2;
    private static final int SHELL_SIDES = 10;
    private static final int SHELL_RIM_SIDES = 14;
    /**
     * A trail draws out over LURCH_STROKE ticks and is faded out by LURCH_LIFE ticks after it is
     * laid.
     */
    private static final int LURCH_STROKE = 4;
    private static final int LURCH_LIFE = 9;
    private static final int LURCH_POINTS = 8;
    private static final int SHED_LIFE = 9;
    private static final int LANCE_DRIVE = 4;         // ticks to drive the final strike home
    private static final int SMEAR_LIFE = 14;
    /**
     * Cap on chips alive at once; flick stops adding once the list holds this many.
     */
    private static final int MAX_CHIPS = 26;
    private static final int CHIP_LIFE = 18;

    /**
     * Passed as the lower and upper angle to sphereBand.
     */
    private static final float POLE = 1.5708f; // quarter turn, in radians
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** The trail of one throw from the core to where it lands. */
    private static final class Lurch {
        /**
         * from is the core position at the throw, to is the impact or whiff point lifted above the
         * floor, and bow is the offset added at mid-trail.
         */
        Vec3 from;
        Vec3 to;
        Vec3 bow;
        int born;
        /**
         * Only shifts the phase of the trail's wobble.
         */
        long seed;
        boolean whiffed;
    }

    /** One shell struck loose from the core, spreading and fading to nothing. */
    private static final class Shed {
        Vec3 at;
        float radius;
        int born;
    }

    /** A mark left on the target by a hit, fading. */
    private static final class Smear {
        Vec3 offset;  // relative to the target centre
        /**
         * Direction the mark's disc faces, copied from dir when the mark is laid.
         */
        Vec3 facing;
        float span;
        int born;
    }

    /** A dark chip flung off the target, falling to the floor. */
    private static final class Chip {
        /**
         * prev holds the position before the latest tick so rendering can interpolate; once down
         * is set, the chip stops moving and only ages.
         */
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        /**
         * Unit direction the chip's shard points; it is re-tilted to lie nearly flat on landing.
         */
        Vec3 lean;
        float size;
        int age;
        boolean down;
    }

    private final Entity user;

    private final List<Lurch> lurches = new ArrayList<>();
    private final List<Shed> sheds = new ArrayList<>();
    private final List<Smear> smears = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    /**
     * Tick times derived once in the constructor from the nominal schedule, all in real ticks of
     * age.
     */
    private final int throwAt;
    private final int failEnd;
    private final int[] swingAt = new int[NOMINAL_SWINGS.length];
    private final int lastAt;
    private final int spentAt;
    private final int endTick;

    /**
     * Counts down by one per shed; drawCore and renderDark draw only this many shells, and gutter
     * dims as it falls.
     */
    private int shellsLeft = SHELLS;
    /**
     * Index of the next swing to throw; onTick only ever advances it.
     */
    private int swingsThrown;

    /**
     * Lowest floor height seen so far, starting from the fallback target's y.
     */
    private double floorY;
    /**
     * Target centre at the end of the latest tick, used by onMissed to work out how far the target
     * moved.
     */
    private Vec3 lastCenter;
    private Vec3 lanceFrom = Vec3.ZERO;
    /**
     * Strength of the finisher's lance. lastThrow sets it to 1, and from lastAt + 5 on it is
     * multiplied by 0.86 each tick, so it drops to 0.03 after about 24 ticks and drawLance stops.
     */
    private float lance;

    /**
     * One-shot latches so each phase's opening sounds, the first throw and the finisher each
     * happen once.
     */
    private boolean opened;
    private boolean threw;
    private boolean finished;
    private boolean emptied;

    /**
     * The schedule is built by scaling nominal ticks with beat and then forcing minimum gaps. With
     * a duration of 48 it gives throwAt 12, failEnd 16, lastAt 32, swings at 18, 21, 24, 27 and
     * 30, spentAt 40 and endTick 48. The first swing moves from 17 to 18 because each gap is at
     * least 2.
     */
    FlailFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetFallback.y;
        this.lastCenter = targetCenter;
        throwAt = beat(NOMINAL_THROW);
        // Keeps failEnd at least two ticks after the first throw.
        failEnd = Math.max(throwAt + 2, beat(NOMINAL_FAIL_END));
        int at = failEnd;
        int prev = NOMINAL_FAIL_END;
        // lastAt is computed before the swings because each swing is clamped to at most lastAt -
        // 2, which leaves room before the finisher.
        lastAt = Math.max(failEnd + 8, beat(NOMINAL_LAST));
        for (int i = 0; i < NOMINAL_SWINGS.length; i++) {
            // Short durations pile the swings up. With a duration of 24, lastAt is 16 and the
            // swings come out at 10, 12, 14, 14 and 14, so the last three fire on the same tick
            // through onTick's while loop.
            at += Math.max(2, beat(NOMINAL_SWINGS[i] - prev));
            swingAt[i] = Math.min(at, lastAt - 2);
            prev = NOMINAL_SWINGS[i];
        }
        // spentAt trails lastAt by at least 6 but stays two ticks short of the duration, and
        // endTick never passes the duration. With a duration of 24 this gives spentAt 22 and
        // endTick 24.
        spentAt = Math.min(duration - 2, Math.max(lastAt + 6, beat(NOMINAL_SPENT)));
        endTick = Math.min(duration, Math.max(spentAt + 5, beat(NOMINAL_END)));
    }

    /**
     * Maps a nominal tick onto the real duration, rounded and never below 1: beat(12) is 12 for a
     * duration of 48 and 6 for a duration of 24.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
    }

    private static boolean isWhiff(int index) {
        for (int i : WHIFFS) {
            if (i == index) return true;
        }
        return false;
    }

    /**
     * Uses the wielder's drawn box while the entity exists and is not removed. Otherwise it uses a
     * fixed box 1.2 wide around source, reaching 1.2 below it and 0.5 above it.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.5, 0.6));
    }

    /** Size of the wielder's body; most dimensions here scale off it. */
    private double bulk() {
        // Clamped to at least 0.9 so the effect keeps a usable size for small wielders.
        return Math.max(0.9, body().getSize());
    }

    /** Where the core hangs: in front of the wielder's body, kept above the floor. */
    private Vec3 core() {
        AABB b = body();
        // The standoff is half the wider horizontal side of the box plus 1.2 core radii, so the
        // core sits just clear of the body along dir.
        double stand = Math.max(b.getXsize(), b.getZsize()) * 0.5 + coreRadius() * 1.2;
        Vec3 at = b.getCenter().add(dir.scale(stand));
        // Keeps the core at least 0.4 above floorY.
        return new Vec3(at.x, Math.max(at.y, floorY + 0.4), at.z);
    }

    private float coreRadius() {
        return (float) (bulk() * 0.13);
    }

    private float shellRadius(int index) {
        AABB b = body();
        // Radius grows with index, so index 0 is the innermost shell; shed takes index shellsLeft
        // - 1.
        return (float) (Math.max(b.getXsize(), b.getZsize()) * 0.55 + coreRadius() * (0.8f + index * 0.55f));
    }

    /** Lift a point to just above the floor. */
    private Vec3 above(Vec3 p) {
        // Only raises points below floorY + 0.08; points above that come back unchanged.
        double y = floorY + 0.08;
        return p.y < y ? new Vec3(p.x, y, p.z) : p;
    }

    /** Horizontal axis across the facing direction. */
    private Vec3 lateral() {
        Vec3 s = dir.cross(UP);
        // Falls back to the x axis when dir is nearly vertical, where the cross product with UP
        // vanishes.
        return s.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
    }

    /** Flickering core intensity: dims as shells are lost, with occasional
     *  near-blackouts. */
    private float gutter(float t) {
        // With all seven shells left the base level is 1.0, and with none left it is 0.3. The
        // product of the two sines keeps flick between 0.1 and 1.0. When sin(t * 0.37) exceeds
        // 0.93 the level drops to 0.18 of that, never below 0.06 before fade.
        double left = 0.3 + 0.7 * (shellsLeft / (double) SHELLS);
        double flick = 0.55 + 0.45 * Math.sin(t * 1.93) * Math.sin(t * 0.61 + 1.3);
        double blackout = Math.sin(t * 0.37) > 0.93 ? 0.18 : 1.0;
        return (float) Math.max(0.06, left * flick * blackout) * fade;
    }

    @Override
    protected void onTick() {
        // The floor is lowered first, so anything spawned this tick sits on the lower of the
        // wielder's and target's box bottoms.
        floorY = Math.min(floorY, Math.min(body().minY, targetBox.minY));
        // The opening phase keeps running up to failEnd, past the first throw, so its motes and
        // ticks continue for a few more ticks.
        if (age <= failEnd) failingAct();
        // A loop rather than an if, so swings clamped onto the same tick all fire now. Swings
        // still pending at lastAt are dropped.
        while (swingsThrown < swingAt.length && age >= swingAt[swingsThrown] && age < lastAt) {
            wildThrow(swingsThrown, isWhiff(swingsThrown));
            swingsThrown++;
        }
        if (age >= lastAt && !finished) lastThrow();
        if (age >= spentAt) spentAct();

        advanceChips();

        // Records are kept a tick or two past the point where their drawing has faded to nothing,
        // so removal is never visible.
        lurches.removeIf(l -> age - l.born > LURCH_LIFE + 2);
        sheds.removeIf(s -> age - s.born > SHED_LIFE + 1);
        smears.removeIf(s -> age - s.born > SMEAR_LIFE + 2);

        if (age > lastAt + 4) lance *= 0.86f;
        // Saved at the end of every tick for onMissed.
        lastCenter = targetCenter;
    }

    /** Opening phase: windup, drifting motes and ticking notes, then the first
     *  throw. */
    private void failingAct() {
        if (!opened) {
            opened = true;
            // Windup sounds play once, on the first tick of the phase.
            sound(core(), SoundEvents.WOLF_GROWL, 0.45f, 0.62f);
            sound(core(), SoundEvents.PLAYER_BREATH, 0.4f, 0.7f);
            sound(core(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f, 0.5f);
        }
        braceSelf(0.5f);
        if (age % 2 == 0) {
            // motes drifting down off the body
            mote(above(inBox(body())), jitter(0.035).subtract(0.0, 0.01, 0.0),
                    12 + rnd.nextInt(6), 0.045f * scale, ASH, HUSK, 0.004f, 0.94f);
        }
        // Pitch falls by 0.02 per tick from 0.85 and bottoms out at 0.5 from age 18 on; at age 12
        // it is 0.61.
        if (age % 4 == 0) {
            // ticking note, dropping in pitch
            sound(core(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    0.16f, Math.max(0.5f, 0.85f - age * 0.02f));
        }
        // First throw: fires once, on the first tick at or after throwAt, and spends the first
        // shell.
        if (age >= throwAt && !threw) {
            threw = true;
            thrustSelf(0.0f);
            shed();
            layLurch(false);
            sound(core(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.72f);
            sound(core(), SoundEvents.WIND_CHARGE_THROW, 0.4f, 0.65f);
            traumaNear(0.08f, 20.0);
        }
    }

    /** One throw: either hits the target or whiffs into the ground past it. */
    private void wildThrow(int index, boolean whiff) {
        shed();
        layLurch(whiff);
        thrustSelf(0.0f);
        // Pitch rises with the swing index, from 0.72 on the first swing to 0.96 on the fifth.
        float pitch = 0.72f + index * 0.06f;
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, pitch);
        if (whiff) {
            // whiffPoint picks its side at random on each call, so the sounds and dust here may
            // land on the opposite side from the end of the trail laid just above.
            Vec3 at = whiffPoint();
            sound(at, SoundEvents.WIND_CHARGE_THROW, 0.42f, 1.05f);
            sound(at, SoundEvents.GRAVEL_BREAK, 0.34f, 0.7f);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.55f);
            traumaNear(0.06f, 18.0);
            for (int i = 0; i < 6; i++) {
                // Dust starts at floor height under the whiff point rather than at the point's own
                // height.
                puff(above(new Vec3(at.x, floorY + 0.08, at.z).add(jitter(0.45))),
                        jitter(0.03).add(0.0, 0.035, 0.0),
                        20 + rnd.nextInt(10), 0.26f, 0.035f, HUSK, 0.24f);
            }
            for (int i = 0; i < 5; i++) {
                mote(above(at.add(jitter(0.35))), jitter(0.06).subtract(0.0, 0.02, 0.0),
                        12 + rnd.nextInt(6), 0.05f * scale, ASH, HUSK_DARK, 0.012f, 0.94f);
            }
            // A whiff ends here: no hit on the target, no mark and no chips.
            return;
        }
        strikeTarget(0.4f, React.SNAP);
        traumaNear(0.11f, 22.0);
        sound(impactPoint, SoundEvents.WOOL_HIT, 0.48f, pitch - 0.1f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.34f, 0.6f);
        // Mark size is 0.34 to 0.48 of bulk.
        markBody((float) (bulk() * (0.34 + rnd.nextDouble() * 0.14)));
        for (int i = 0; i < 7; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
            // About one mote in three is off-white; the rest are dull red.
            mote(above(onTargetBody()), out.scale(0.12 + rnd.nextDouble() * 0.16).add(0.0, 0.06, 0.0),
                    11 + rnd.nextInt(7), 0.05f * scale,
                    rnd.nextInt(3) == 0 ? FAILING_WHITE : DULL_RED,
                    DEEP_RED, 0.014f, 0.94f);
        }
        flick(4);
    }

    /** The finisher: a heavy strike that knocks the target down. */
    private void lastThrow() {
        // Set first so onTick calls this only once.
        finished = true;
        lance = 1.0f;
        // The lance starts where the core hangs on this tick and stays there even if the wielder
        // moves.
        lanceFrom = core();
        shed();
        layLurch(false);
        thrustSelf(0.0f);
        strikeTarget(1.5f, React.KNOCKDOWN);
        faceplantTarget(5.0f);
        traumaNear(0.8f, 34.0);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.6f);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.7f, 0.5f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.55f);
        sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.6f, 1.0f);
        markBody((float) (bulk() * 0.85));
        // The burst is much larger than a swing hit: 26 motes and 10 chips against 7 and 4.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(above(onTargetBody()), out.scale(0.2 + rnd.nextDouble() * 0.32).add(0.0, 0.12, 0.0),
                    14 + rnd.nextInt(12), 0.065f * scale,
                    rnd.nextInt(3) == 0 ? FAILING_WHITE : DULL_RED,
                    DEEP_RED, 0.026f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Each puff starts bulk * 0.55 out from ground() in a random horizontal direction and
            // drifts outward along it.
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(above(ground().add(out.scale(bulk() * 0.55)).add(0.0, 0.1, 0.0)),
                    out.scale(0.1 + rnd.nextDouble() * 0.08).add(0.0, 0.04, 0.0),
                    24 + rnd.nextInt(12), 0.4f, 0.055f, HUSK, 0.3f);
        }
        flick(10);
    }

    /** Closing phase: the wielder sways and breathes while motes drift off. */
    private void spentAct() {
        if (!emptied) {
            emptied = true;
            // The second argument is 0.45 of the closing span but at least 6. With a duration of
            // 48 the span is 8 ticks, giving 3.6, so 6 is used.
            swaySelf(3, Math.max(6.0f, (endTick - spentAt) * 0.45f));
            sound(core(), SoundEvents.PLAYER_BREATH, 0.45f, 0.62f);
            sound(core(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.5f);
        }
        if (age % 3 == 0) {
            mote(above(inBox(body())), jitter(0.03).subtract(0.0, 0.015, 0.0),
                    14 + rnd.nextInt(8), 0.04f * scale, ASH, HUSK_DARK, 0.006f, 0.95f);
        }
        if (age % 6 == 0) {
            // Pitch starts at 0.7 and drops 0.02 per tick after spentAt, never below 0.5.
            sound(core(), SoundEvents.NOTE_BLOCK_BASS.value(),
                    0.2f, Math.max(0.5f, 0.7f - (age - spentAt) * 0.02f));
        }
        if (age % 9 == 0) {
            sound(core(), SoundEvents.PLAYER_BREATH, 0.28f, 0.66f);
        }
    }

    /** Drops the outermost remaining shell where the core currently hangs. */
    private void shed() {
        // With no shells left, a throw sheds nothing and plays no shed sound.
        if (shellsLeft <= 0) return;
        Shed s = new Shed();
        s.at = core();
        s.radius = shellRadius(shellsLeft - 1);
        s.born = age;
        sheds.add(s);
        shellsLeft--;
        // Pitch follows the count left after this shed: 1.15 for the first shed (six left) and
        // 0.55 for the seventh.
        sound(s.at, SoundEvents.NOTE_BLOCK_BIT.value(),
                0.22f, Math.max(0.5f, 0.55f + shellsLeft * 0.1f));
    }

    /** Where a whiffed throw bites the ground: out past the target, beside the
     *  line of travel, biased low. */
    private Vec3 whiffPoint() {
        // Example with bulk 1: the point lies 1.5 past the impact point along dir, 0.95 to a
        // random side and 0.25 lower.
        return impactPoint.add(dir.scale(bulk() * 1.5))
                .add(lateral().scale((rnd.nextBoolean() ? 1 : -1) * bulk() * 0.95))
                .subtract(0.0, bulk() * 0.25, 0.0);
    }

    private void layLurch(boolean whiff) {
        Lurch l = new Lurch();
        l.born = age;
        // The seed comes from rnd, so each trail wobbles differently.
        l.seed = rnd.nextLong();
        l.whiffed = whiff;
        l.from = core();
        // Whiff trails end at a fresh whiffPoint and hit trails at impactPoint, both lifted above
        // the floor.
        l.to = above(whiff ? whiffPoint() : impactPoint);
        // Random sideways and vertical bow so the trail curves instead of
        // running straight.
        Vec3 side = lateral().scale((rnd.nextDouble() - 0.5) * bulk() * 1.1);
        // The vertical bow is drawn from -0.35 to 0.65 of its range, so most trails arch upward;
        // with bulk 1 it lies between -0.245 and 0.455.
        l.bow = side.add(0.0, (rnd.nextDouble() - 0.35) * bulk() * 0.7, 0.0);
        lurches.add(l);
    }

    /** Leaves a mark at the impact point that follows the target. */
    private void markBody(float span) {
        Smear s = new Smear();
        // The offset is stored relative to targetCenter so drawSmears can add the current centre
        // back and keep the mark on a moving target.
        s.offset = above(impactPoint).subtract(targetCenter);
        s.facing = dir;
        s.span = span;
        s.born = age;
        smears.add(s);
    }

    /** Flings up to {@code count} chips off the target, capped at MAX_CHIPS
     *  alive at once. */
    private void flick(int count) {
        // The loop stops early once chips reaches MAX_CHIPS; requests over the cap are dropped,
        // not queued.
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            c.pos = above(onTargetBody());
            c.prev = c.pos;
            // The aim direction is scaled by 0.1 to 0.24, plus an upward kick of 0.09 to 0.16.
            c.vel = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .scale(0.1 + rnd.nextDouble() * 0.14)
                    .add(0.0, 0.09 + rnd.nextDouble() * 0.07, 0.0);
            c.lean = jitter(0.7).add(0.0, 1.0, 0.0).normalize();
            c.size = (float) (0.06 + rnd.nextDouble() * 0.05);
            chips.add(c);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            // prev is updated before the move, landed chips included, so rendering interpolates
            // between the last two tick positions and landed chips stay still.
            c.prev = c.pos;
            if (!c.down) {
                // Gravity of 0.03 is added each tick, then 96 percent of the velocity is kept. A
                // chip launched upward at 0.12 rises for three ticks and starts falling on the
                // fourth.
                c.vel = c.vel.add(0.0, -0.03, 0.0).scale(0.96);
                c.pos = c.pos.add(c.vel);
                // Landing clamps the chip to 0.3 of its size above floorY so its shard rests on
                // the floor instead of sinking.
                if (c.pos.y <= floorY + c.size * 0.3) {
                    c.pos = new Vec3(c.pos.x, floorY + c.size * 0.3, c.pos.z);
                    c.down = true;
                    Vec3 flat = new Vec3(c.vel.x, 0.0, c.vel.z);
                    // Landed chips lean along their last horizontal motion, tilted up slightly; a
                    // chip that fell straight down uses the x axis.
                    c.lean = flat.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.12, 0.0).normalize()
                            : flat.normalize().add(0.0, 0.12, 0.0).normalize();
                }
            }
            // Age counts up whether the chip has landed or not, so every chip is removed after
            // CHIP_LIFE ticks.
            if (++c.age >= CHIP_LIFE) it.remove();
        }
    }

    @Override
    protected void onMissed() {
        if (lastCenter == null) return;
        // shift is the previous centre minus the current one. Adding it to each offset makes
        // targetCenter + offset come out at the mark's old world position, so marks stay where
        // they were laid instead of following the target.
        Vec3 shift = lastCenter.subtract(targetCenter);
        for (Smear s : smears) s.offset = s.offset.add(shift);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order is core, trails, marks, then the lance.
        drawCore(buffer, cam, camLeft, camUp, t);
        drawLurches(buffer, cam, camLeft, camUp, t);
        drawSmears(buffer, cam, camLeft, camUp, t);
        drawLance(buffer, cam, camLeft, camUp, t);
    }

    private void drawCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = gutter(t);
        // Skips the whole core, shells included, while the flicker is near black.
        if (g <= 0.02f) return;
        Vec3 c = core();
        float r = coreRadius();
        FxGeometry.sphereBand(buffer, cam, c, UP, r, -POLE, POLE, 2, 10,
                DEEP_RED, FAILING_WHITE, 0.45f * g, 0.8f * g);
        FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.45f, -POLE, POLE, 2, 8,
                FAILING_WHITE, FAILING_WHITE, 0.85f * g, 0.85f * g);
        // Only shells still attached get a rim, each one fainter further out: alpha runs from 0.30
        // for the innermost to 0.18 for the seventh, times the flicker.
        for (int i = 0; i < shellsLeft; i++) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, shellRadius(i),
                    r * 0.1f, FAILING_WHITE, (0.30f - i * 0.02f) * g, SHELL_RIM_SIDES);
        }
    }

    private void drawLurches(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Lurch l : lurches) {
            float since = t - l.born;
            // Uses the partial tick t so trails grow smoothly between ticks.
            if (since < 0.0f || since > LURCH_LIFE) continue;
            // The trail grows out over LURCH_STROKE ticks, then fades.
            float lead = clamp01(since / LURCH_STROKE);
            // Trails less than 8 percent drawn, which covers the first 0.32 ticks, are skipped.
            if (lead < 0.08f) continue;
            // life holds at 1 through the stroke, then falls linearly to 0 over the next five
            // ticks.
            float life = 1.0f - clamp01((since - LURCH_STROKE) / (float) (LURCH_LIFE - LURCH_STROKE));
            if (life <= 0.02f) continue;
            Vec3[] pts = new Vec3[LURCH_POINTS];
            for (int i = 0; i < LURCH_POINTS; i++) {
                // Points span only the fraction lead of the path, so the trail extends from the
                // core toward its end as it grows.
                double k = lead * i / (LURCH_POINTS - 1.0);
                // sin(k * pi) is 0 at both ends and 1 mid-path, so bow and wobble leave the ends
                // in place once the trail is fully drawn.
                double bow = Math.sin(k * Math.PI);
                // l.seed % 13 can be negative because seed is a signed long; it only shifts the
                // wobble's phase.
                double wob = Math.sin(k * 7.1 + l.seed % 13) * bulk() * 0.13 * bow;
                pts[i] = above(l.from.lerp(l.to, k).add(l.bow.scale(bow)).add(lateral().scale(wob)));
            }
            float w = (float) (bulk() * 0.34);
            // Whiffed trails are drawn slightly fainter.
            float a = (l.whiffed ? 0.34f : 0.42f) * life * fade;
            // Two ribbons are drawn: a wide, faint outer one and a narrow, bright one over it.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.12f,
                    FxGeometry.lerpColor(DULL_RED, FAILING_WHITE, 0.25f), HUSK, a * 0.55f, 0.0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w * 0.05f,
                    FAILING_WHITE, DULL_RED, a, 0.0f);
        }
    }

    private void drawSmears(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Smear s : smears) {
            // Fades linearly to nothing over SMEAR_LIFE ticks.
            float life = clamp01((t - s.born) / (float) SMEAR_LIFE);
            float a = (1.0f - life) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = above(targetCenter.add(s.offset));
            // The mark widens over its first few ticks.
            float span = s.span * (0.6f + 0.4f * Math.min(1.0f, (t - s.born) / 3.0f));
            FxGeometry.disc(buffer, cam, at, s.facing, span, 12,
                    DULL_RED, DEEP_RED, 0.55f * a, 0.0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, span * 1.05f, span * 0.1f,
                    DULL_RED, 0.38f * a, 14);
        }
    }

    /** The finisher's strike: a shard driven from the core to the target, a
     *  ring at its tip and a ring on the ground. */
    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the finisher, since lance starts at 0, or once the decay brings
        // it down to 0.03.
        if (lance <= 0.03f) return;
        // The tip drives from the core toward impactPoint over LANCE_DRIVE ticks; after that drive
        // stays at 1 and only lance fades the shape.
        float drive = clamp01((t - lastAt) / (float) LANCE_DRIVE);
        if (drive <= 0.0f) return;
        Vec3 from = above(lanceFrom);
        Vec3 to = above(from.lerp(impactPoint, drive));
        float w = (float) (bulk() * 0.16);
        FxGeometry.shard(buffer, cam, from, to, w * 1.8f, DEEP_RED, DULL_RED, 0.3f * lance * fade);
        FxGeometry.shard(buffer, cam, from, to, w, DULL_RED, FAILING_WHITE, 0.85f * lance * fade);
        // The tip ring widens as lance decays, from 0.45 bulk at full strength up to 2.35 bulk as
        // lance nears 0.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, to,
                (float) (bulk() * (0.45 + (1.0f - lance) * 1.9)), (float) (bulk() * 0.09),
                FAILING_WHITE, 0.55f * lance * fade, 22);
        Vec3 g = ground();
        // The ground ring grows the same way, from 0.7 to 3.3 bulk, and is drawn just above
        // floorY.
        FxGeometry.ring(buffer, cam, g.x, floorY + 0.05, g.z,
                (float) (bulk() * (0.7 + (1.0f - lance) * 2.6)), (float) (bulk() * 0.24),
                DULL_RED, 0.34f * lance * fade, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark pass: the remaining shells as husks around the core, then the expanding shed
        // shells, then the falling chips.
        Vec3 c = core();
        for (int i = 0; i < shellsLeft; i++) {
            // Outer shells are fainter, from 0.34 for index 0 down to 0.172 for index 6.
            float a = (0.34f - i * 0.028f) * fade;
            if (a <= 0.02f) continue;
            FxGeometry.sphereBand(fog, cam, c, UP, shellRadius(i), -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                    HUSK_DARK, HUSK, a, a * 0.55f);
        }
        for (Shed s : sheds) {
            float k = clamp01((t - s.born) / (float) SHED_LIFE);
            float a = (1.0f - k) * 0.4f * fade;
            if (a <= 0.02f) continue;
            // A shed shell swells to 2.9 times its radius over SHED_LIFE ticks while it fades.
            FxGeometry.sphereBand(fog, cam, s.at, UP, s.radius * (1.0f + k * 1.9f),
                    -POLE, POLE, 1, 10, HUSK, HUSK_DARK, a, a * 0.4f);
        }
        // Chips are interpolated between their last two tick positions.
        double sub = Math.max(0.0, Math.min(1.0, t - age));
        for (Chip ch : chips) {
            // Fades linearly over the chip's life.
            float left = 1.0f - ch.age / (float) CHIP_LIFE;
            if (left <= 0.0f) continue;
            Vec3 at = ch.prev.lerp(ch.pos, sub);
            FxGeometry.shard(fog, cam, at, at.add(ch.lean.scale(ch.size * 1.8)),
                    ch.size * 0.45f, HUSK, HUSK_DARK, 0.8f * left * fade);
        }
    }
}
