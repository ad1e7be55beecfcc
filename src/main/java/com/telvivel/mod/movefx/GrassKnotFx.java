/*
 * Plays a grass-knot move effect over a fixed number of ticks: a cord grows into an open trefoil
 * at the target's feet between two tufts of blades, tightens, trips the target, then frays away.
 * onTick drives four phases whose end ticks the constructor fixes by scaling nominal timings to
 * the duration, and it mutates the shared cinch, snap, unravel, blade flatness and particle lists.
 * renderCore draws the glowing shell and the snap flash. renderDark first steps the clod and chaff
 * physics once per tick, then draws the solid cord, the blades, the ground heave and the post-trip
 * scar, divots and dust. Each frame rebuilds every shape from knotCentre, lateral and outward, so
 * positions follow the target and the aim.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Grass Knot: two grass tufts grow either side of a cord that ties itself into a knot in front of
 * the target, cinches tight, then trips the target (clods, chaff and dust thrown up along the fall)
 * before the knot unravels again.
 */
final class GrassKnotFx extends AbstractMoveFx {

    // Palette and nominal phase timings.
    private static final int LEAF = 0xFF4FB250, LEAF_DARK = 0xFF20601F;
    private static final int STRAW = 0xFFD9C98C, STRAW_DARK = 0xFF9C8A4E;
    private static final int LIME = 0xFFC9F25A, PALE = 0xFFF2FFC4, TURF = 0xFF4A3A22, DUST = 0xFF6B5F4E;
    /**
     * Duration, in ticks, that the phase ends below are written against; beat rescales them to the
     * real duration.
     */
    private static final int NOMINAL = 46;
    /**
     * Nominal ends of the tie, cinch and trip phases; unravelling runs from the trip end to the
     * end of the duration.
     */
    private static final int TIE_END = 16, CINCH_END = 26, TRIP_END = 36;

    // The tuft.
    private static final int BLADES_PER_TUFT = 8;
    /**
     * Ticks a blade takes to reach full height after its born tick.
     */
    private static final int BLADE_GROW = 5;
    private static final float BLADE_WIDTH = 0.055f;

    // The cord.
    private static final double KNOT_FROM = Math.PI * 0.3;
    /**
     * The cord covers th from 0.3π to 1.7π of the trefoil's 2π loop, so its two ends stay open for
     * the tails to hang from.
     */
    private static final double KNOT_TO = Math.PI * 1.7;
    private static final int KNOT_STEPS = 34;
    private static final int CORD_SIDES = 5;
    private static final float CORD_RADIUS = 0.055f;
    /**
     * Peak height of the crossings, as a fraction of knotSpan.
     */
    private static final float KNOT_RELIEF = 0.38f;
    /**
     * Ground height, copied once from the bottom of the target box in the constructor, so the
     * effect keeps the cast-time ground level even if the target moves.
     */
    private final double fieldY;
    /**
     * Fraction by which knotSpan shrinks at full cinch: 1 − 0.34 leaves 66% of tuftSpan.
     */
    private static final float CINCH_TAKE = 0.34f;

    // The trip + response.
    private static final int TAIL_STEPS = 5;
    private static final int HEAVE_PANELS = 4;
    private static final int FIBRE_LIFE = 8;
    private static final float FIBRE_LENGTH = 0.12f;
    private static final int CLODS = 9;
    /**
     * Ticks the scar and divots stay visible after the trip tick.
     */
    private static final int SCAR_TICKS = 18;
    private static final int FALL_PANELS = 9;
    private static final int CHAFF_BLADES = 16;
    private static final int DIVOT_WALLS = 8;

    /**
     * One grass blade: side is −1 or +1 and picks the tuft, angle places the root on a small
     * circle around that tuft, and flat runs from 0 (upright) to 1 (flattened).
     */
    private static final class Blade {
        int side;
        double angle, height, lean;
        int born;
        float flat;
    }

    /**
     * A sod clod thrown up at the trip; prev holds the previous tick's position so rendering can
     * interpolate between the two.
     */
    private static final class Clod {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    /**
     * A short strand shown while cinching, anchored at cord fraction u and pointing along the unit
     * vector out.
     */
    private static final class Fibre {
        double u;
        Vec3 out;
        int born;
    }

    /**
     * A grass blade flung out at the trip, stepped like a clod, with yaw and pitch giving the
     * direction of its length.
     */
    private static final class Chaff {
        Vec3 pos, prev, vel;
        double yaw, spin, pitch;
        float len;
        int age, life;
    }

    private final List<Blade> blades = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final List<Fibre> fibres = new ArrayList<>();
    private final List<Chaff> chaff = new ArrayList<>();

    private final int tieEnd, cinchEnd, tripEnd;

    /**
     * cinch and unravel run from 0 to 1; snap is set to 1 on the trip and decays every tick.
     */
    private float cinch, snap, unravel;
    /**
     * Age at which advanceClods last ran; the −1 start makes the first render step the physics.
     */
    private int lastAdvanced = -1;
    /**
     * sown, pulling and loosening make the opening sounds of the tie, cinch and unravel phases
     * play once; tripped makes the trip run once.
     */
    private boolean sown, pulling, tripped, loosening;
    /**
     * Tick of the trip, −1 until then; the scar, divots and dust time themselves from it.
     */
    private int tripTick = -1;
    private Vec3 scarAt;
    /**
     * Fall direction, +X until trip sets it from outward.
     */
    private Vec3 fallSide = new Vec3(1, 0, 0);

    GrassKnotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;

        this.tieEnd = beat(TIE_END);
        // The phase ends are forced apart: cinch gets at least 5 ticks and trip at least 6, and
        // tripEnd is capped 6 ticks before the end unless that breaks the 6-tick floor. With a
        // 23-tick duration: tieEnd 8, cinchEnd max(13, 13) = 13, tripEnd max(19, min(17, 18)) =
        // 19.
        this.cinchEnd = Math.max(tieEnd + 5, beat(CINCH_END));
        this.tripEnd = Math.max(cinchEnd + 6, Math.min(duration - 6, beat(TRIP_END)));

        // Two blade tufts, one either side of the knot.
        for (int r = -1; r <= 1; r += 2) {
            for (int i = 0; i < BLADES_PER_TUFT; i++) {
                Blade b = new Blade();
                b.side = r;
                b.angle = i * Math.PI * 0.25 + rnd.nextDouble() * 0.4;
                b.height = 0.45 + rnd.nextDouble() * 0.45;
                b.lean = 0.25 + rnd.nextDouble() * 0.35;
                // Blades appear one per tick, from tick 1 in the left tuft and from tick 2 in the
                // right, so the two tufts grow slightly out of step.
                b.born = 1 + i + (r > 0 ? 1 : 0);
                blades.add(b);
            }
        }
    }

    /** Scale a nominal per-phase frame count to this cast's window. */
    private int beat(final int nominal) {
        // Rounded proportional scaling, never below 1: with duration 23, beat(16) = round(8.0) =
        // 8; with duration 46 the values pass through unchanged.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Horizontal unit vector across the aim, taken from the flattened aroundAim(0); falls back to
     * +X when that vector is nearly vertical.
     */
    private Vec3 lateral() {
        Vec3 s = aroundAim(0);
        Vec3 flat = new Vec3(s.x, 0, s.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * Horizontal unit direction of dir, falling back to +Z when dir is nearly vertical.
     */
    private Vec3 outward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** The knot's centre at the target's feet, pulled back toward the caster. */
    private Vec3 knotCentre() {
        // Sits 0.06 above the ground and is shifted against outward by 30% of the target's X
        // width.
        return new Vec3(targetCenter.x, fieldY + 0.06, targetCenter.z)
                .subtract(outward().scale(targetBox.getXsize() * 0.3));
    }

    /** Spread of the tufts, scaled by the target's width. */
    private double tuftSpan() { return Math.max(0.55, targetBox.getXsize() * 0.55); }

    /** The knot's working radius; shrinks as the cord cinches. */
    private double knotSpan() { return tuftSpan() * (1.0 - CINCH_TAKE * cinch); }

    /**
     * Side −1 or +1 times 1.35 tuftSpan along lateral; for a 0.6-wide target, tuftSpan is 0.55 and
     * the offset is about 0.74.
     */
    private Vec3 tuftAt(int side) {
        return knotCentre().add(lateral().scale(side * tuftSpan() * 1.35));
    }

    /** A point on the trefoil knot, parametrised over u in [0,1]. */
    private Vec3 cordAt(double u) {
        // Maps u onto the angle range, so u = 0 and u = 1 are the cord's two open ends.
        double th = KNOT_FROM + (KNOT_TO - KNOT_FROM) * u;
        double x = Math.sin(th) + 2 * Math.sin(2 * th);
        double y = Math.cos(th) - 2 * Math.cos(2 * th);
        double z = -Math.sin(3 * th);
        // The trefoil's horizontal terms reach about 3 in size, so knotSpan / 3 keeps the loops
        // near knotSpan; the second axis is squashed to 80% and laid along outward, which flattens
        // the knot onto the ground.
        double f = knotSpan() / 3.0;
        double relief = knotSpan() * KNOT_RELIEF * (1.0 + unravel * 0.15);
        // z in [−1, 1] becomes a lift from 0 to relief through (z + 1) / 2, raising one strand
        // over the other at each crossing; relief grows by up to 15% while unravelling.
        return knotCentre()
                .add(lateral().scale(x * f))
                .add(outward().scale(y * f * 0.8))
                .add(0, relief * (z + 1.0) * 0.5, 0);
    }

    /** A sagging tail from one end of the cord out to its tuft. */
    private Vec3 tailAt(int side, double k, float g) {
        // The left tail hangs from u = 0 and the right from u = g, the current tip, so the right
        // tail follows the cord as it grows or frays.
        Vec3 end = cordAt(side < 0 ? 0 : g);
        // The tail root rises from 0.10 to 0.22 above the tuft as cinch goes from 0 to 1.
        Vec3 root = tuftAt(side).add(0, 0.10 + 0.12 * cinch, 0);
        Vec3 p = end.lerp(root, k);
        // Sag peaks mid-tail through sin(kπ): slack 0.5 at cinch 0 dips 0.08, a tight cord with no
        // unravel dips nothing, and full unravel at cinch 0 (slack 1.3) dips about 0.21; the
        // result is then clamped above the ground.
        double slack = (1.0 - cinch) * 0.5 + unravel * 0.8;
        p = p.subtract(0, Math.sin(k * Math.PI) * 0.16 * slack, 0);
        return new Vec3(p.x, Math.max(fieldY + 0.05, p.y), p.z);
    }

    /** How much of the cord exists: grows in over the tie phase, frays away while unravelling. */
    private float grown(float tick) {
        // While loosening, the cord shrinks back from its u = 1 end as unravel rises; otherwise it
        // grows linearly over the tie phase, so tick 4 of 8 gives 0.5.
        if (loosening) return Math.max(0, 1 - unravel);
        return Math.max(0, Math.min(1, tick / Math.max(1, tieEnd)));
    }

    // ---- Tick ----------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Phases are tested in order: tie up to tieEnd, then cinch up to cinchEnd. The first tick
        // past cinchEnd trips once, the next two ticks still brace, and ticks past tripEnd
        // unravel.
        if (age <= tieEnd) tieAct();
        else if (age <= cinchEnd) cinchAct();

        if (age > cinchEnd && !tripped) trip();
        if (tripped && age <= tripTick + 2) {
            // Brace for a couple of ticks after the trip.
            braceSelf(0.6f);
        }
        if (age > tripEnd) unravelAct();

        // After n ticks, counting the trip tick, snap is 0.84^n, which stays above the 0.03 draw
        // threshold through n = 20.
        snap *= 0.84f;
    }

    @Override
    protected void onMissed() {
        // Only after a trip, moves the scar to ground() and the fall direction to the current
        // outward.
        if (tripped) { scarAt = ground(); fallSide = outward(); }
    }

    private void tieAct() {
        // The first tie tick plays the three sowing sounds once.
        if (!sown) {
            sown = true;
            sound(knotCentre(), SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 1.15f);
            sound(knotCentre(), SoundEvents.GRASS_BREAK, 0.65f, 0.95f);
            sound(knotCentre(), SoundEvents.MOSS_BREAK, 0.55f, 1.2f);
        }
        gatherSelf(0.5f);
        // Every even tick alternates tufts: ages divisible by 4 rustle the left tuft, the other
        // even ages the right.
        if (age % 2 == 0) {
            int side = age % 4 == 0 ? -1 : 1;
            Vec3 p = tuftAt(side);
            sound(p, SoundEvents.AZALEA_LEAVES_BREAK, 0.3f, 1.1f + rnd.nextFloat() * 0.35f);
            mote(p.add(jitter(0.18)).add(0, 0.2, 0),
                    new Vec3(0, 0.03, 0).add(jitter(0.015)), 12,
                    0.032f * scale, LIME, LEAF, -0.002f, 0.95f);
        }
        if (age % 3 == 0) {
            // Every third tick marks the growing tip, at the same age / tieEnd fraction that grown
            // uses.
            Vec3 a = cordAt(Math.min(1f, age / (float) Math.max(1, tieEnd)));
            sound(a, SoundEvents.CAVE_VINES_BREAK, 0.32f, 0.95f + rnd.nextFloat() * 0.4f);
            puff(a.add(jitter(0.12)), new Vec3(0, 0.015, 0), 16 + rnd.nextInt(6),
                    0.14f, 0.02f, TURF, 0.18f);
        }
    }

    private void cinchAct() {
        // A linear ramp across the cinch window: a 10-tick window adds 0.1 per tick and reaches 1
        // on its last tick. The constructor's 5-tick minimum keeps the window above the max(2, …)
        // floor.
        cinch = Math.min(1f, cinch + 1f / Math.max(2, cinchEnd - tieEnd));
        braceSelf(0.5f);
        pressTarget(0.5f);
        if (!pulling) {
            pulling = true;
            sound(knotCentre(), SoundEvents.HANGING_ROOTS_BREAK, 0.65f, 0.6f);
            sound(knotCentre(), SoundEvents.VINE_BREAK, 0.55f, 0.65f);
        }
        if (age % 3 == 0) {
            sound(knotCentre(), SoundEvents.WOOL_HIT, 0.4f, 0.7f + cinch * 0.5f); // under tension
        }
        // Every third tick attaches one fibre between 15% and 85% along the cord, pointing around
        // a flattened horizontal circle, tilted up by 0.45 and normalised.
        if (age % 3 == 1) {
            Fibre f = new Fibre();
            f.u = 0.15 + rnd.nextDouble() * 0.7;
            double a = rnd.nextDouble() * Math.PI * 2;
            f.out = lateral().scale(Math.cos(a)).add(outward().scale(Math.sin(a) * 0.6))
                    .add(0, 0.45, 0);
            f.out = f.out.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : f.out.normalize();
            f.born = age;
            fibres.add(f);
        }
        // Fibres older than FIBRE_LIFE ticks are dropped here, and drawFibres skips any whose fade
        // has reached 1.
        fibres.removeIf(fb -> age - fb.born > FIBRE_LIFE);
        for (int i = 0; i < 2; i++) {
            Vec3 t = tuftAt(rnd.nextBoolean() ? -1 : 1);
            puff(t.add(jitter(0.16)), jitter(0.012).add(0, 0.012, 0),
                    18 + rnd.nextInt(8), 0.16f, 0.022f, TURF, 0.2f);
        }
    }

    /**
     * Runs once, on the first tick past cinchEnd: it forces cinch to 1, starts the snap flash,
     * fixes the scar and fall direction, plays the impact, strikes the target, flattens every
     * blade and spawns the chaff, clods, motes and dust in one burst.
     */
    private void trip() {
        tripped = true;
        tripTick = age;
        snap = 1f;
        cinch = 1f;
        scarAt = ground();
        fallSide = outward();

        sound(scarAt, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.55f);
        sound(scarAt, SoundEvents.GRASS_BREAK, 0.95f, 0.5f);
        sound(scarAt, SoundEvents.GRAVEL_BREAK, 0.85f, 0.5f);
        sound(scarAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.75f);
        traumaNear(0.8f, 32.0);

        strikeTarget(1.5f, React.CRUMPLE);

        for (Blade b : blades) b.flat = 1f; // flatten the tufts

        // Chaff flung out from the knot
        for (int i = 0; i < CHAFF_BLADES; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = lateral().scale(Math.cos(a)).add(outward().scale(Math.sin(a)));
            Chaff c = new Chaff();
            // Chaff starts 0.2 to 0.2 + tuftSpan out from the knot and 0.12 to 0.32 up, flies
            // outward and upward, and lives 26 to 39 ticks.
            c.pos = knotCentre().add(out.scale(0.2 + rnd.nextDouble() * tuftSpan()))
                    .add(0, 0.12 + rnd.nextDouble() * 0.2, 0);
            c.prev = c.pos;
            c.vel = out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
            c.len = (float) (0.25 + rnd.nextDouble() * 0.2);
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.pitch = (rnd.nextDouble() - 0.5) * 1.4;
            c.spin = (rnd.nextDouble() - 0.5) * 0.5;
            c.life = 26 + rnd.nextInt(14);
            chaff.add(c);
        }
        // Sod clods thrown up from the scar
        for (int i = 0; i < CLODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Clod c = new Clod();
            // Clods start on a ring 0.25 to 0.75 from the scar, 0.12 up, and live 22 to 31 ticks.
            c.pos = scarAt.add(out.scale(0.25 + rnd.nextDouble() * 0.5)).add(0, 0.12, 0);
            c.prev = c.pos;
            c.vel = out.scale(0.13 + rnd.nextDouble() * 0.16).add(0, 0.19 + rnd.nextDouble() * 0.12, 0);
            c.size = (0.10f + rnd.nextFloat() * 0.07f) * scale;
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.35;
            c.life = 22 + rnd.nextInt(10);
            clods.add(c);
        }
        // Leaf motes and ground dust
        for (int i = 0; i < 18; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * (Math.PI * 2)).add(jitter(0.4)).normalize();
            mote(scarAt.add(0, 0.12, 0),
                    out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.09, 0),
                    14 + rnd.nextInt(10), 0.05f * scale, LIME, LEAF, 0.02f, 0.94f);
        }
        for (int i = 0; i < 12; i++) {
            // Dust puffs are strewn up to 1.4 along fallSide and drift in that direction.
            puff(scarAt.add(fallSide.scale(rnd.nextDouble() * 1.4)).add(jitter(0.4))
                    .add(0, 0.06, 0),
                    fallSide.scale(0.06).add(0, 0.02, 0),
                    26 + rnd.nextInt(12), 0.28f, 0.04f, TURF, 0.22f);
        }
    }

    private void unravelAct() {
        // The first unravel tick plays the loosening sounds once.
        if (!loosening) {
            loosening = true;
            sound(knotCentre(), SoundEvents.HANGING_ROOTS_BREAK, 0.5f, 1.1f);
            sound(knotCentre(), SoundEvents.GRASS_PLACE, 0.55f, 0.8f);
            sound(knotCentre(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.4f, 1.3f);
        }
        // unravel reaches 1 over the ticks left after tripEnd, with at least 2; cinch meanwhile
        // drops 0.06 per tick, from 1 to 0 in about 17 ticks.
        unravel = Math.min(1f, unravel + 1f / Math.max(2, duration - tripEnd));
        cinch = Math.max(0, cinch - 0.06f);
        // The tufts spring partly back up
        for (Blade b : blades) b.flat = Math.max(0.45f, b.flat - 0.04f);
        if (age % 3 == 0) {
            // The mote marks the fraying end, at the same 1 − unravel fraction where grown cuts
            // the cord.
            Vec3 a = cordAt(Math.max(0, 1.0 - unravel));
            mote(a.add(jitter(0.1)), new Vec3(0, 0.02, 0).add(jitter(0.015)), 14,
                    0.03f * scale, PALE, LIME, -0.002f, 0.95f);
        }
    }

    /** One ballistic step with a ground stop for the clods and the chaff. */
    private void advanceClods() {
        // Clods take 0.038 gravity and 1.5% drag per step. Below 0.07 above the ground they are
        // pinned there, lose vertical speed and keep 35% of their horizontal speed; each is
        // removed once its age reaches its life.
        for (Iterator<Clod> it = clods.iterator(); it.hasNext(); ) {
            Clod c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0, -0.038, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            if (c.pos.y < fieldY + 0.07) {
                c.pos = new Vec3(c.pos.x, fieldY + 0.07, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
            }
            c.yaw += c.spin;
            if (++c.age >= c.life) it.remove();
        }
        // Chaff falls a little slower with more drag; on landing it keeps 25% of its horizontal
        // speed and 40% of its spin, and halves its pitch toward lying flat.
        for (Iterator<Chaff> it = chaff.iterator(); it.hasNext(); ) {
            Chaff c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0, -0.03, 0).scale(0.98);
            c.pos = c.pos.add(c.vel);
            if (c.pos.y < fieldY + 0.05) {
                c.pos = new Vec3(c.pos.x, fieldY + 0.05, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.25, 0, c.vel.z * 0.25);
                c.spin *= 0.4;
                c.pitch += (0 - c.pitch) * 0.5;
            }
            c.yaw += c.spin;
            if (++c.age >= c.life) it.remove();
        }
    }

    // ---- Rendering: glowing layer --------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float ft) {
        // The glowing seam is drawn every frame; the flash only while snap is above 0.03.
        drawSeam(buffer, cam, ft);
        if (snap > 0.03f) drawSnap(buffer, cam, left, up);
    }

    private void drawSeam(VertexConsumer buffer, Vec3 cam, float ft) {
        float g = grown(ft);
        if (g <= 0.02f) return;
        // The glow shifts from lime to pale as the cord cinches
        int steps = Math.max(2, (int) (KNOT_STEPS * g));
        int hot = FxGeometry.lerpColor(LIME, PALE, cinch);
        // Colour and opacity both track cinch; alpha goes from 0.55 to 0.9 of fade.
        float a = (0.55f + 0.35f * cinch) * fade;
        Vec3 prev = cordAt(0);
        for (int i = 1; i <= steps; i++) {
            Vec3 p = cordAt(g * i / (double) steps);
            // The glow radius is 1.45 times the cord's base radius, so it sheathes the solid cord
            // that drawCord builds along the same points.
            FxGeometry.cylinder(buffer, cam, prev, p, CORD_RADIUS * 1.45f * scale, CORD_RADIUS * 1.45f * scale,
                    4, LIME, hot, a * 0.45f, a * 0.75f);
            prev = p;
        }
        // The two tails hanging out to the tufts
        for (int side = -1; side <= 1; side += 2) {
            Vec3 p = tailAt(side, 0, g);
            for (int i = 1; i <= TAIL_STEPS; i++) {
                Vec3 q = tailAt(side, i / (double) TAIL_STEPS, g);
                FxGeometry.cylinder(buffer, cam, p, q,
                        CORD_RADIUS * 1.2f * scale, CORD_RADIUS * 0.9f * scale, 4,
                        hot, LIME, a * 0.6f, a * 0.3f);
                p = q;
            }
        }
        drawFibres(buffer, cam, ft);
    }

    private void drawFibres(VertexConsumer buffer, Vec3 cam, float ft) {
        for (Fibre f : fibres) {
            // k is the fibre's life fraction at the frame tick; the strand lengthens from 40% to
            // full length while it fades out.
            float k = Math.max(0, Math.min(1, (ft - f.born) / (float) FIBRE_LIFE));
            if (k >= 1) continue;
            Vec3 at = cordAt(f.u);
            Vec3 tip = at.add(f.out.scale(FIBRE_LENGTH * (0.4f + 0.6f * k)));
            FxGeometry.shard(buffer, cam, at, tip, 0.055f * 0.5f * scale, STRAW, PALE,
                    0.85f * (1 - k) * fade);
        }
    }

    /** The snap flash: a line between the tufts plus a widening ring and disc at the knot. */
    private void drawSnap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Both line ends sit 0.12 above the tuft roots, and the line's width and opacity scale
        // with snap.
        Vec3 a = tuftAt(-1).add(0, 0.12, 0);
        Vec3 b = tuftAt(1).add(0, 0.12, 0);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.06f * snap + 0.02f,
                PALE, 0.85f * snap * fade);
        Vec3 c = knotCentre();
        // The ring widens as snap decays, from 1.1 knotSpan at snap 1 toward 3.3 knotSpan as snap
        // nears 0, while the disc shrinks.
        FxGeometry.ring(buffer, cam, c.x, c.y + 0.02, c.z,
                (float) (knotSpan() * (1.1 + 2.2 * (1 - snap))), 0.24f, LIME, 0.55f * snap * fade, 24);
        FxGeometry.disc(buffer, cam, c.add(0, 0.03, 0), new Vec3(0, 1, 0),
                (float) knotSpan() * 0.9f * snap, 14, PALE, LIME, 0.4f * snap * fade, 0f);
    }

    // ---- Rendering: solid layer ----------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        // The physics steps at most once per age value, however many frames render in that tick,
        // and it runs before the fade check, so particles keep moving while hidden.
        if (age != lastAdvanced) { lastAdvanced = age; advanceClods(); }
        if (fade <= 0.03f) return;

        drawBlades(fog, cam, ft);
        drawCord(fog, cam, ft);
        // The heave shows only while cinching, before the trip.
        if (cinch > 0.02f && !tripped) drawHeave(fog, cam);

        if (tripped && scarAt != null) {
            drawScar(fog, cam, ft);
            drawDivots(fog, cam, ft);
            drawFallDust(fog, cam, ft);
        }

        // Clamped fraction of the way from prev to pos, used to interpolate the clods, the chaff
        // and their spin.
        double pt = Math.max(0, Math.min(1, ft - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at,
                    c.size, c.size * 0.6f, c.size * 0.9f,
                    0.33f, c.seed, c.yaw + c.spin * pt, TURF, LEAF_DARK, 0.88f * fade);
        }
        drawChaff(fog, cam, pt);
    }

    /** The ground heaving between the knot and the tufts as the cord cinches. */
    private void drawHeave(VertexConsumer fog, Vec3 cam) {
        // Walls rise from 0.10 to 0.28 with cinch and step down toward the tufts: the four panels
        // use 1, 0.89, 0.78 and 0.66 of that height, never below 0.04.
        float h = 0.10f + 0.18f * cinch;
        float a = 0.65f * cinch * fade;
        Vec3 c = knotCentre();
        for (int r = -1; r <= 1; r += 2) {
            Vec3 from = new Vec3(c.x, fieldY + 0.02, c.z);
            Vec3 to = new Vec3(tuftAt(r).x, fieldY + 0.02, tuftAt(r).z);
            for (int i = 0; i < HEAVE_PANELS; i++) {
                Vec3 p1 = from.lerp(to, i / (double) HEAVE_PANELS);
                Vec3 p2 = from.lerp(to, (i + 1) / (double) HEAVE_PANELS);
                float k = 1 - i / (float) HEAVE_PANELS * 0.45f;
                FxGeometry.wall(fog, cam, p1, p2, Math.max(0.04f, h * k),
                        TURF, DUST, a, 0f);
            }
        }
    }

    private void drawChaff(VertexConsumer fog, Vec3 cam, double pt) {
        for (Chaff c : chaff) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            double yaw = c.yaw + c.spin * pt;
            // Unit direction from yaw and pitch, scaled to half the length, so the shard spans len
            // centred on the interpolated position.
            Vec3 axis = new Vec3(Math.cos(yaw) * Math.cos(c.pitch), Math.sin(c.pitch),
                    Math.sin(yaw) * Math.cos(c.pitch)).scale(c.len * 0.5);
            // Opacity falls linearly to 0 over the chaff's life.
            float a = 0.9f * (1 - c.age / (float) c.life) * fade;
            FxGeometry.shard(fog, cam, at.subtract(axis), at.add(axis), 0.06f * 1.1f * scale,
                    LEAF_DARK, LEAF, a);
        }
    }

    private void drawDivots(VertexConsumer fog, Vec3 cam, float ft) {
        // Divots show for SCAR_TICKS after the trip, timed by the frame tick, and fade to half
        // opacity.
        float k = (ft - tripTick) / (float) SCAR_TICKS;
        if (k < 0 || k >= 1) return;
        float a = 0.8f * (1 - k * 0.5f) * fade;
        Vec3 c = new Vec3(scarAt.x, fieldY + 0.02, scarAt.z);
        float r = (float) Math.max(0.5, targetBox.getXsize() * 0.45);
        for (int i = 0; i < DIVOT_WALLS; i++) {
            double a0 = i * (Math.PI * 2 / DIVOT_WALLS);
            // Each of the 8 walls covers 72% of its 45° slot, leaving gaps; heights cycle through
            // 0.12, 0.16 and 0.20.
            double a1 = (Math.PI * 2 / DIVOT_WALLS) * (i + 0.72);
            float h = 0.12f + 0.08f * ((i % 3) / 2f);
            FxGeometry.wall(fog, cam, MoveFxDraw.onFlatRing(c, r, a0), MoveFxDraw.onFlatRing(c, r, a1),
                    h, TURF, LEAF_DARK, a, 0f);
        }
    }

    private void drawBlades(VertexConsumer fog, Vec3 cam, float ft) {
        for (Blade b : blades) {
            // A blade grows over BLADE_GROW ticks from its born tick and is skipped until it
            // passes 3%.
            float g = Math.min(1f, (ft - b.born) / BLADE_GROW);
            if (g <= 0.03f) continue;
            // The root sits on a 0.14 circle around its tuft, at the blade's angle.
            Vec3 root = tuftAt(b.side).add(lateral().scale(Math.cos(b.angle) * 0.14))
                    .add(outward().scale(Math.sin(b.angle) * 0.14));
            Vec3 inward = knotCentre().subtract(root);
            // Falls back to outward when the root coincides with the knot centre.
            inward = inward.lengthSqr() < 1.0E-6 ? outward() : inward.normalize();
            // Flattening cuts height by up to 55%, and the lean pulls the tip toward the knot;
            // just after the trip (flat 1, cinch 1), height is 45% and the lean factor is 0.35 +
            // 0.65 + 0.9 = 1.9.
            double h = b.height * g * (1.0 - b.flat * 0.55);
            Vec3 tip = root.add(0, h, 0).add(inward.scale(b.lean * h * (0.35 + 0.65 * cinch + b.flat * 0.9)));
            FxGeometry.shard(fog, cam, root, tip, BLADE_WIDTH * scale, LEAF_DARK, LEAF, 0.9f * fade);
        }
    }

    private void drawCord(VertexConsumer fog, Vec3 cam, float ft) {
        float g = grown(ft);
        if (g <= 0.02f) return;
        // At full cinch the radius is 75% of the base.
        float r = CORD_RADIUS * scale * (1f - 0.25f * cinch); // thins as it cinches
        int steps = Math.max(2, (int) (KNOT_STEPS * g));
        Vec3 prev = cordAt(0);
        for (int i = 1; i <= steps; i++) {
            Vec3 p = cordAt(g * i / (double) steps);
            FxGeometry.cylinder(fog, cam, prev, p, r, r, CORD_SIDES,
                    STRAW, STRAW_DARK, 0.94f * fade, 0.88f * fade);
            prev = p;
        }
        for (int side = -1; side <= 1; side += 2) {
            Vec3 p = tailAt(side, 0, g);
            for (int i = 1; i <= TAIL_STEPS; i++) {
                Vec3 q = tailAt(side, i / (double) TAIL_STEPS, g);
                // Tails taper to 70% of the cord radius toward the tuft.
                FxGeometry.cylinder(fog, cam, p, q, r, r * 0.7f, CORD_SIDES,
                        STRAW_DARK, LEAF_DARK, 0.92f * fade, 0.85f * fade);
                p = q;
            }
        }
    }

    /** The scar: a decal strip along the fall, dirt-dark, washing out while the dust settles. */
    private void drawScar(VertexConsumer fog, Vec3 cam, float ft) {
        // The scar fades linearly over SCAR_TICKS after the trip.
        float k = (ft - tripTick) / (float) SCAR_TICKS;
        if (k < 0 || k >= 1) return;
        float a = 0.6f * (1 - k) * fade;
        Vec3 side = lateral();
        Vec3 base = new Vec3(scarAt.x, fieldY + 0.03, scarAt.z);
        // The strip runs len along fallSide, w each side at the base and half of that at the head,
        // opaque at the base and clear at the head.
        double len = Math.max(0.6, targetBox.getXsize() * 0.6);
        Vec3 head = base.add(fallSide.scale(len));
        Vec3 w = side.scale(Math.max(0.18, targetBox.getZsize() * 0.22));
        FxGeometry.quadShaded(fog, cam,
                base.x + w.x, base.y, base.z + w.z, TURF, a,
                base.x - w.x, base.y, base.z - w.z, TURF, a,
                head.x - w.x * 0.5, head.y, head.z - w.z * 0.5, TURF, 0f,
                head.x + w.x * 0.5, head.y, head.z + w.z * 0.5, TURF, 0f);
    }

    /** The impact dust: low walls across the line of fall, rising and dying out. */
    private void drawFallDust(VertexConsumer fog, Vec3 cam, float ft) {
        // Dust lasts 13 ticks. Opacity ramps in over the first quarter and then fades, peaking
        // near 0.19 × 0.75 ≈ 0.14 of fade at k = 0.25. Over that time the band moves from 0.4 to
        // 1.6 along fallSide and widens from 0.8 to 1.3 times its base half-width.
        float k = (ft - tripTick) / 13f;
        if (k < 0 || k >= 1) return;
        float a = 0.19f * (1 - k) * Math.min(1, k * 4f) * fade;
        Vec3 side = lateral();
        Vec3 base = new Vec3(scarAt.x, fieldY + 0.02, scarAt.z).add(fallSide.scale(0.4 + k * 1.2));
        double half = Math.max(0.7, targetBox.getXsize() * 0.8) * (0.8 + k * 0.5);
        for (int i = 0; i < FALL_PANELS; i++) {
            // Panels span u from −1 to 1 across the fall. Each end is drawn back by 0.3·|u|·half,
            // so the band bows forward in the middle, and heights follow cos(1.2u), about 36% at
            // the edges.
            double u0 = -1 + 2.0 * i / FALL_PANELS;
            double u1 = -1 + 2.0 * (i + 1) / FALL_PANELS;
            Vec3 p1 = base.add(side.scale(half * u0)).subtract(fallSide.scale(Math.abs(u0) * half * 0.3));
            Vec3 p2 = base.add(side.scale(half * u1)).subtract(fallSide.scale(Math.abs(u1) * half * 0.3));
            float h = (float) (0.22 * (1 - k * 0.5f) * Math.cos(u0 * 1.2));
            FxGeometry.wall(fog, cam, p1, p2, Math.max(0.04f, h), TURF, LEAF_DARK, a, 0f);
        }
    }
}
