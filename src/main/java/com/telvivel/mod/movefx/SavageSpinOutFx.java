/*
 * Plays a timed effect in phases driven by the tick counter age: spool, cast, wind, spin, a
 * one-tick burst, then drift. The constructor rescales the nominal phase boundaries to the actual
 * duration and pre-rolls fourteen strands with random anchors and rhythms. onTick dispatches to
 * one phase method per tick and then advances the burst shreds. The tick methods write shared
 * state (tension, wrap, spinPhase, spinUp, mat, strand tear ticks and the shred list), and the
 * render methods read that state every frame with a fractional tick t.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// "Savage Spin-Out": the caster spools silk, throws fourteen threads (eight
// into the victim, six pegged to the ground around it), winds the victim into
// a spinning cocoon, then bursts it into shreds that drift down onto a mat.
final class SavageSpinOutFx extends AbstractMoveFx {

    /**
     * Colour constants; each one is passed only as a colour argument to the particle and geometry
     * calls below.
     */
    private static final int SILK        = 0xFFF6F8F2;
    private static final int SILK_DIM    = 0xFFB9C3B6;
    private static final int STICKY      = 0xFFE9D566;
    private static final int DRONE       = 0xFFB9E23A;
    private static final int SAG         = 0xFF9AA294;
    private static final int GRIT        = 0xFF5B5346;
    private static final int SHROUD      = 0xFF8E9689;

    /**
     * beat() rescales every phase boundary below by duration/NOMINAL, so at a 96-tick duration
     * they apply unchanged.
     */
    private static final int NOMINAL = 96;  // design-time clock the timings below assume
    private static final int SPOOL      = 12; // quiet first beat, threads paying out
    private static final int CAST       = 28; // threads thrown, staggered
    private static final int WIND       = 48; // tension climbs, victim drawn and rolled
    private static final int SPIN       = 56; // over-rotation; threads part
    /**
     * Strands 0 to 7 bite into the victim; the remaining six, 8 to 13, are pegged to the ground.
     */
    private static final int THREADS = 14;
    private static final int BODY_THREADS = 8;
    /**
     * path() pins the first and last points to the launch and anchor, because both sag and flutter
     * scale by sin(k*pi), which is zero at k=0 and k=1.
     */
    private static final int THREAD_POINTS = 7;
    private static final int BANDS = 9;        // wound-silk spirals over the cocoon
    private static final int BAND_SEGS = 14;
    /**
     * Peg distance from the victim centre, in multiples of span(), drawn uniformly between these
     * two bounds.
     */
    private static final double PEG_NEAR = 1.4, PEG_FAR = 3.2;
    private static final double SLACK = 0.22;          // rest sag, as a fraction of thread length
    /**
     * The cocoon radius is span()*WRAP_GIRTH/2, and its length along the spindle axis is
     * span()*WRAP_LENGTH.
     */
    private static final double WRAP_GIRTH = 1.24, WRAP_LENGTH = 1.05;
    private static final float SPIN_RATE = 0.62f;      // rad/tick once over-spinning
    private static final int SHREDS = 40;
    /**
     * Gravity is added before drag each tick, so fall speed tends toward
     * SHRED_FALL*SHRED_DRAG/(1-SHRED_DRAG), about 0.73 units per tick.
     */
    private static final double SHRED_FALL = 0.021;    // gravity per tick
    private static final double SHRED_DRAG = 0.972;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One thread: caster anchor -> victim anchor, with its own rhythm. */
    private static final class Strand {
        /**
         * Besides identifying the strand, index lowers the pitch of its throw sound.
         */
        int index;
        int cast;            // tick the body throws
        double rx, ry, rz;   // launch point on the caster body
        double bx, by, bz;   // bite point on the victim box, as fractions
        double px, pz;       // peg offset around the victim, in spans (pegged strands)
        Vec3 at;             // where the peg actually landed
        boolean pegged;      // anchors to the ground instead of the victim
        /**
         * Set to age+1 when the spin tears the peg loose; live() hides the strand once t reaches
         * it.
         */
        int torn;            // tick it parted, 0 = held to the end
        /**
         * Offsets both the flutter and the coil rotation, so the strands do not move in lockstep.
         */
        float phase;
        /**
         * Ranges from 0.7 to 1.3 and multiplies the rest sag in path().
         */
        float sagBias;
    }

    /** One shred thrown off by the burst. */
    private static final class Shred {
        /**
         * prev holds last tick's pos for render interpolation. roll is the outward burst
         * direction, used as the shard roll and as the fallback heading when landing. lie is the
         * flat heading fixed on landing.
         */
        Vec3 pos, prev, vel, roll, lie;
        float len, wide;
        /**
         * NaN means no ground probe has been made yet. NEGATIVE_INFINITY means no surface was
         * found below, so the shred never lands.
         */
        double floor = Double.NaN;
        /**
         * Shreds are removed once age reaches life, whether they are flying or resting.
         */
        int age, life;
        boolean resting;
    }

    private final Strand[] strands = new Strand[THREADS];
    private final List<Shred> shreds = new ArrayList<>();
    /**
     * In ticks. The constructor guarantees spoolEnd < castEnd < windEnd < burst, with gaps of at
     * least 4, 6 and 3.
     */
    private final int spoolEnd, castEnd, windEnd, burst;
    /**
     * Stays vertical until the first wind tick tilts it.
     */
    private Vec3 spindleAxis = UP;   // set when the wrap begins
    /**
     * tension and wrap ramp from 0 to 1 through the wind and hold at 1 during the spin. spinUp
     * ramps from 0 to 1 across the spin. mat grows during the wind, jumps to 1 at the burst, then
     * decays.
     */
    private float tension, wrap, spinPhase, spinUp, mat;
    /**
     * Counts landing sounds so that at most six ever play.
     */
    private int settles;

    SavageSpinOutFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Example with duration 48: spoolEnd is 6, castEnd is 14, windEnd is 24 and burst is
        // max(27, min(42, 28)) = 28. The max floors keep each phase a few ticks long even when the
        // duration is very short.
        spoolEnd = Math.max(2, beat(SPOOL));
        castEnd = Math.max(spoolEnd + 4, beat(CAST));
        windEnd = Math.max(castEnd + 6, beat(WIND));
        // The burst waits for the rotation to BUILD; leave room to read it.
        burst = Math.max(windEnd + 3, Math.min(duration - 6, beat(SPIN)));

        for (int i = 0; i < THREADS; i++) {
            Strand s = new Strand();
            s.index = i;
            // Spreads the throws evenly from spoolEnd+1 to castEnd. With 12 and 28, strand 0
            // throws at 13 and strand 13 at 28. If the window holds fewer than 14 ticks, several
            // strands share a tick, and castAct throws all of them.
            s.cast = spoolEnd + 1 + Math.round((castEnd - spoolEnd - 1) * (i / (float) (THREADS - 1)));
            // Launch points are fractions of each caster box axis, kept in the middle part of the
            // body.
            s.rx = 0.25 + rnd.nextDouble() * 0.5;
            s.ry = 0.30 + rnd.nextDouble() * 0.55;
            s.rz = 0.25 + rnd.nextDouble() * 0.5;
            s.phase = rnd.nextFloat() * (float) (Math.PI * 2);
            s.sagBias = 0.7f + rnd.nextFloat() * 0.6f;
            if (i < BODY_THREADS) {
                // Bite fractions avoid the box edges: 0.22 to 0.78 horizontally and 0.18 to 0.82
                // vertically.
                s.bx = 0.22 + rnd.nextDouble() * 0.56;
                s.by = 0.18 + rnd.nextDouble() * 0.64;
                s.bz = 0.22 + rnd.nextDouble() * 0.56;
            } else {
                // Pegs are spaced 60 degrees apart, each nudged by up to 0.4 radians, and placed
                // 1.4 to 3.2 spans out.
                double a = (i - BODY_THREADS) * (Math.PI * 2 / (THREADS - BODY_THREADS)) + rnd.nextDouble() * 0.4;
                double out = PEG_NEAR + rnd.nextDouble() * (PEG_FAR - PEG_NEAR);
                s.px = Math.cos(a) * out;
                s.pz = Math.sin(a) * out;
                s.pegged = true;
                s.torn = 0;
            }
            strands[i] = s;
        }
    }

    /**
     * Example: duration 48 and nominal 28 give round(28*48/96) = 14. The result is never below 1.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private AABB casterShell() {
        AABB posed = posedUserBox();
        // With no posed box, falls back to a box 1.2 wide around source, reaching 1.2 below it and
        // 0.4 above it.
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }
    private AABB victimShell() { AABB posed = posedTargetBox(); return posed != null ? posed : targetBox; }
    /**
     * Both reach and span use the largest side of the box, floored at 0.2, so sizes derived from
     * them never collapse to zero.
     */
    private double reach() { AABB b = casterShell(); return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()))); }
    private double span() { AABB b = victimShell(); return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()))); }
    /**
     * Three percent of the larger body; for example, a span of 2 gives a width of 0.06.
     */
    private float threadWidth() { return (float) (Math.max(reach(), span()) * 0.03); }

    private Vec3 root(Strand s) {
        AABB b = casterShell();
        return new Vec3(b.minX + s.rx * b.getXsize(), b.minY + s.ry * b.getYsize(), b.minZ + s.rz * b.getZsize());
    }

    private Vec3 bite(Strand s) {
        // Reads targetBox directly, not the posed victimShell() used for the cocoon.
        return new Vec3(targetBox.minX + s.bx * targetBox.getXsize(),
                targetBox.minY + s.by * targetBox.getYsize(),
                targetBox.minZ + s.bz * targetBox.getZsize());
    }

    private Vec3 peg(Strand s) {
        // Cached on first call, so groundAt is queried once per strand and the peg stays where it
        // landed. The point is lifted 0.06 above the ground.
        if (s.at == null) {
            double sp = span();
            s.at = groundAt(targetCenter.x + s.px * sp, targetCenter.z + s.pz * sp).add(0, 0.06, 0);
        }
        return s.at;
    }

    private Vec3 anchor(Strand s) { return s.pegged ? peg(s) : bite(s); }

    private boolean live(Strand s, float t) {
        if (t < s.cast) return false;
        if (t >= burst) return false; // the string burns in the burst
        // Body strands and untorn pegs stay live until the burst. A torn peg vanishes once t
        // reaches its torn tick.
        return !s.pegged || s.torn <= 0 || t < s.torn;
    }

    /** The thrown string at `t`: a sagging, fluttering curve that pulls
     *  straight and still as tension rises. */
    private Vec3[] path(Strand s, float t) {
        Vec3 from = root(s), to = anchor(s);
        double len = from.distanceTo(to);
        // Example: len 4, sagBias 1 and tension 0 give a 0.88 dip at the midpoint. At tension 1,
        // sag and flutter are both zero and the thread is straight.
        double sag = len * SLACK * s.sagBias * (1f - tension);
        double flutter = threadWidth() * 6.0 * (1f - tension);
        Vec3[] pts = new Vec3[THREAD_POINTS];
        for (int i = 0; i < THREAD_POINTS; i++) {
            float k = i / (float) (THREAD_POINTS - 1);
            double bow = Math.sin(k * Math.PI);
            Vec3 at = from.lerp(to, k).subtract(0, sag * bow, 0);
            // The sine's phase grows with k, so the wobble travels along the thread. t is
            // fractional while rendering, so the motion stays smooth between ticks.
            double wob = Math.sin(t * 0.34 + s.phase + k * 5.2) * flutter * bow;
            pts[i] = at.add(0, wob, 0);
        }
        return pts;
    }

    private Vec3 spindleBase() {
        AABB b = victimShell();
        double length = span() * WRAP_LENGTH;
        // The spindle's lower end sits half its length back along the axis from the victim centre,
        // which centres the cocoon on the victim.
        return b.getCenter().subtract(spindleAxis.scale(length * 0.5));
    }

    private float spindleRadius() { return (float) (span() * WRAP_GIRTH * 0.5); }

    @Override
    protected void onTick() {
        // The age ranges are disjoint and cover every age from 1 on, with openAct added at age 1.
        // Because burst is at least windEnd+3, spinAct always gets at least two ticks.
        // advanceShreds runs every tick, but its list is empty before the burst.
        if (age == 1) openAct();
        if (age <= spoolEnd) spoolAct();
        else if (age <= castEnd) castAct();
        if (age > castEnd && age <= windEnd) windAct();
        if (age > windEnd && age < burst) spinAct();
        if (age == burst) burstAct();
        if (age > burst) driftAct();
        advanceShreds();
    }

    private void openAct() {
        channelSelf(burst); // caster channels until the burst
        Vec3 at = casterShell().getCenter();
        sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.85f, 0.7f);
        sound(at, SoundEvents.BEACON_ACTIVATE, 0.7f, 1.45f);
        sound(at, SoundEvents.WOOL_PLACE, 0.6f, 0.85f);
        traumaNear(0.12f, 34);
    }

    private void spoolAct() {
        // k runs from 0 to 1 across the spool and raises the wool sound pitch from 0.95 toward
        // 1.4.
        float k = age / (float) spoolEnd;
        // Silk drawn in toward the caster's body.
        for (int i = 0; i < 5; i++) {
            Vec3 on = onCasterBody();
            Vec3 out = jitter(1.0);
            // Guards against normalising a near-zero jitter vector by substituting UP. The same
            // pattern recurs below.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            // Each mote starts 0.45 to 1.0 reach out from a body point and moves back inward along
            // -out, so the silk is drawn toward the caster.
            Vec3 from = on.add(out.scale(reach() * (0.45 + rnd.nextDouble() * 0.55)));
            mote(from, out.scale(-(0.05 + rnd.nextDouble() * 0.04)), 8 + rnd.nextInt(5),
                    threadWidth() * 2.6f, rnd.nextInt(4) == 0 ? STICKY : SILK, SILK_DIM, 0, 0.96f);
        }
        if (age % 3 == 0) sound(casterShell().getCenter(), SoundEvents.WOOL_HIT, 0.32f, 0.95f + k * 0.45f);
    }

    private void castAct() {
        // Fires on the exact cast tick, so every strand is thrown exactly once, including strands
        // that share a tick.
        for (Strand s : strands) if (age == s.cast) throwStrand(s);
        // The flight: a tracer riding each freshly thrown string.
        for (Strand s : strands) {
            // Tracers ride a strand only for the tick of its throw and the six ticks after it.
            if (!live(s, age) || age - s.cast > 6) continue;
            Vec3[] p = path(s, age);
            // Picks an interior point, index 1 to 5, never either end.
            Vec3 at = p[1 + rnd.nextInt(THREAD_POINTS - 2)];
            mote(at.add(jitter(threadWidth() * 2.0)), jitter(0.02), 7 + rnd.nextInt(4),
                    threadWidth() * 2.2f, DRONE, SILK, 0.004f, 0.95f);
        }
    }

    private void throwStrand(Strand s) {
        Vec3 to = anchor(s);
        // Pitch drops 0.02 per index, from 1.55 for strand 0 to 1.29 for strand 13.
        sound(root(s), SoundEvents.PLAYER_ATTACK_SWEEP, 0.42f, 1.55f - s.index * 0.02f);
        if (s.pegged) {
            // Peg driven into the ground: gravel and a ring of dust.
            sound(to, SoundEvents.GRAVEL_HIT, 0.46f, 0.8f + rnd.nextFloat() * 0.3f);
            for (int i = 0; i < 6; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(to.add(out.scale(span() * 0.1)), out.scale(0.035).add(0, 0.03, 0),
                        16 + rnd.nextInt(8), (float) (span() * 0.16), 0.03f, GRIT, 0.26f, 0.0022f, 0.93f);
            }
        } else {
            sound(to, SoundEvents.SLIME_SQUISH, 0.4f, 1.25f + rnd.nextFloat() * 0.25f);
            for (int i = 0; i < 5; i++) {
                mote(to.add(jitter(span() * 0.08)), jitter(0.035), 10 + rnd.nextInt(6),
                        threadWidth() * 2.4f, STICKY, SILK, 0.008f, 0.94f);
            }
        }
    }

    private void windAct() {
        // Must be read before wrap is updated; otherwise the band crossing below could never be
        // detected.
        int was = (int) (wrap * BANDS);
        // Example: castEnd 28, windEnd 48 and age 38 give tension 0.5. Tension reaches 1 exactly
        // at windEnd, and the max guards against division by zero.
        tension = Math.min(1f, (age - castEnd) / (float) Math.max(1, windEnd - castEnd));
        wrap = tension;

        // The tilt and the grind sound happen only on the first wind tick.
        if (age == castEnd + 1) {
            // The wrap falls around a slight lean sideways to the throw, not upright.
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // across is horizontal and perpendicular to the throw. If dir has no horizontal part,
            // the x axis is used instead.
            Vec3 across = flat.lengthSqr() > 1e-6 ? new Vec3(-flat.z, 0, flat.x).normalize() : new Vec3(1, 0, 0);
            // Tilts the axis about 12 degrees from vertical toward across, since atan(0.18/0.82)
            // is about 12.4 degrees.
            spindleAxis = UP.scale(0.82).add(across.scale(0.18)).normalize();
            sound(targetCenter, SoundEvents.GRINDSTONE_USE, 0.6f, 0.72f);
        }
        // Victim hunches to the yank the whole time they're being wound.
        pressTarget(0.35f + 0.55f * tension);

        int now = (int) (wrap * BANDS);
        // Fires once per band boundary crossed, that is, each time wrap passes a multiple of 1/9.
        // The pitch climbs 0.06 per band.
        if (now > was) {
            Vec3 at = victimShell().getCenter();
            sound(at, SoundEvents.WOOL_PLACE, 0.44f, 0.8f + now * 0.06f);
            for (int i = 0; i < 6; i++) {
                mote(onTargetBody(), jitter(0.03), 12 + rnd.nextInt(8), threadWidth() * 2.6f,
                        SILK, SILK_DIM, 0.006f, 0.95f);
            }
        }
        if (age % 4 == 0) sound(targetCenter, SoundEvents.CHAIN_HIT, 0.34f, 1.1f + tension * 0.6f);

        // Dust licks at the pegs, dragged inward toward the victim.
        for (Strand s : strands) {
            // Each live peg has a one-in-three chance per tick of shedding dust.
            if (s.pegged && live(s, age) && rnd.nextInt(3) == 0) {
                Vec3 at = peg(s);
                // Flattened to horizontal, so the dust is dragged along the ground rather than
                // lifted toward the victim's centre.
                Vec3 in = targetCenter.subtract(at);
                in = new Vec3(in.x, 0, in.z);
                in = in.lengthSqr() > 1e-6 ? in.normalize() : UP;
                puff(at.add(jitter(span() * 0.06)), in.scale(0.03).add(0, 0.018, 0),
                        14 + rnd.nextInt(8), (float) (span() * 0.13), 0.022f, GRIT, 0.2f, 0.002f, 0.94f);
            }
        }
        // Rises 0.03 per wind tick; after a 20-tick wind it has reached 0.6 by the time the burst
        // sets it to 1.
        mat = Math.min(1f, mat + 0.03f);
    }

    private void spinAct() {
        tension = 1f;
        wrap = 1f;
        // Example: windEnd 48, burst 56 and age 52 give spinUp 0.5, so spinPhase advances 0.31
        // radians that tick.
        spinUp = Math.min(1f, (age - windEnd) / (float) Math.max(1, burst - windEnd));
        spinPhase += SPIN_RATE * spinUp;
        pressTarget(0.9f);

        // Pegged threads part as the spin over-rotates, at most one per tick.
        for (Strand s : strands) {
            // Pegs are walked in index order, and the first untorn one that wins its roll is torn
            // before the loop stops. Lower indices therefore tend to part first, and some pegs may
            // still hold when the burst arrives.
            if (!s.pegged || s.torn > 0) continue;
            if (rnd.nextInt(3) == 0) {
                // Setting torn to age+1 keeps the strand drawn for this tick's frames, where t <
                // age+1, and hides it from the next tick on.
                s.torn = age + 1;
                Vec3 at = peg(s);
                sound(at, SoundEvents.CHAIN_BREAK, 0.4f, 1.25f + rnd.nextFloat() * 0.35f);
                for (int i = 0; i < 7; i++) {
                    Vec3 out = jitter(1.0);
                    out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
                    puff(at, out.scale(0.055).add(0, 0.045, 0), 18 + rnd.nextInt(10),
                            (float) (span() * 0.18), 0.032f, GRIT, 0.28f, 0.0024f, 0.93f);
                }
                break;
            }
        }
        if (age == windEnd + 1) sound(targetCenter, SoundEvents.ELYTRA_FLYING, 0.55f, 1.55f);

        // The centrifugal read: lint peels off the cocoon faster as the spin builds.
        for (int i = 0; i < 3; i++) {
            Vec3 on = onTargetBody();
            mote(on, jitter(0.05 + 0.08 * spinUp), 8 + rnd.nextInt(5), threadWidth() * 2.4f,
                    SILK, SILK_DIM, 0.01f, 0.95f);
        }
    }

    private void burstAct() {
        strikeTarget(1.9f, React.SPIN);
        traumaNear(0.8f, 40);
        Vec3 at = victimShell().getCenter();
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.85f);
        sound(at, SoundEvents.WOOL_BREAK, 1.0f, 0.62f);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.85f, 0.55f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.1f);
        // Resets the ground mat to full size; driftAct then shrinks it.
        mat = 1f;

        float r = spindleRadius();
        for (int i = 0; i < SHREDS; i++) {
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            Shred sh = new Shred();
            // Shreds start 0.5 to 1.1 cocoon radii from the centre and move outward at 0.13 to
            // 0.29 per tick, plus 0.055 to 0.13 upward.
            sh.pos = at.add(out.scale(r * (0.5 + rnd.nextDouble() * 0.6)));
            // prev equals pos, so the first frame has no interpolation jump from an unset
            // position.
            sh.prev = sh.pos;
            sh.vel = out.scale(0.13 + rnd.nextDouble() * 0.16)
                    .add(0, 0.055 + rnd.nextDouble() * 0.075, 0);
            sh.len = (float) (span() * (0.12 + rnd.nextDouble() * 0.14));
            sh.wide = (float) (span() * (0.02 + rnd.nextDouble() * 0.022));
            sh.roll = out;
            // Lifetime is 52 to 77 ticks, counted from the burst.
            sh.life = 52 + rnd.nextInt(26);
            shreds.add(sh);
        }
        for (int i = 0; i < 20; i++) { // silk flecks exploding off the wrap
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            mote(at.add(out.scale(r * 0.4)), out.scale(0.1 + rnd.nextDouble() * 0.12)
                            .add(0, 0.05, 0), 20 + rnd.nextInt(14), threadWidth() * 3.0f,
                    i % 4 == 0 ? STICKY : SILK, DRONE, 0.02f, 0.95f);
        }
        for (int i = 0; i < 8; i++) {
            Vec3 out = jitter(1.0);
            puff(at.add(jitter(r * 0.6)), out.scale(0.05).add(0, 0.03, 0),
                    26 + rnd.nextInt(14), (float) (span() * 0.3), 0.04f, SHROUD, 0.26f, 0.0016f, 0.94f);
        }
    }

    private void driftAct() {
        // Falls 0.02 per tick. Starting from 1, it drops to 0.02 after 49 ticks, and from then on
        // no motes or sounds are made.
        mat = Math.max(0f, mat - 0.02f);
        if (mat <= 0.02f) return;
        // Loose silk settling slowly off the victim.
        if (rnd.nextInt(2) == 0) {
            Vec3 at = onTargetBody();
            mote(at, new Vec3(0, -0.022, 0).add(jitter(0.01)),
                    22 + rnd.nextInt(12), threadWidth() * 2.2f, SILK_DIM, SAG, 0.012f, 0.96f);
        }
        if (age % 7 == 0) {
            // Volume scales with mat, so the sound fades along with the mat.
            sound(groundAt(targetCenter.x, targetCenter.z), SoundEvents.WOOL_FALL, 0.24f * mat, 0.9f + rnd.nextFloat() * 0.35f);
        }
    }

    private void advanceShreds() {
        Iterator<Shred> it = shreds.iterator();
        while (it.hasNext()) {
            Shred sh = it.next();
            // Updated even for resting shreds, so the interpolated position stays put once they
            // land.
            sh.prev = sh.pos;
            if (!sh.resting) {
                sh.vel = sh.vel.add(0, -SHRED_FALL, 0).scale(SHRED_DRAG);
                Vec3 next = sh.pos.add(sh.vel);
                // The ground is checked only while a shred descends, so rising shreds pass through
                // surfaces.
                if (sh.vel.y < 0) {
                    if (Double.isNaN(sh.floor)) {
                        // Probes once per descent at the predicted position. If the surface found
                        // is not below next.y, floor becomes negative infinity and the shred keeps
                        // falling until its life expires.
                        double found = surfaceUnder(next.x, next.z, next.y);
                        sh.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // Landing at floor + wide keeps the flat shard lifted above the surface.
                    double rest = sh.floor + sh.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // A fast landing bounces; a slow one settles flat.
                        if (sh.vel.y < -0.09) {
                            sh.vel = new Vec3(sh.vel.x * 0.3, -sh.vel.y * 0.06, sh.vel.z * 0.3);
                            sh.floor = Double.NaN;
                        } else {
                            sh.resting = true;
                            sh.lie = flatten(sh.vel, sh.roll);
                            sh.vel = Vec3.ZERO;
                            settle(next);
                        }
                    }
                }
                sh.pos = next;
            }
            // Resting shreds still age and are removed when their life runs out.
            if (++sh.age >= sh.life) it.remove();
        }
    }

    /**
     * Gives the horizontal direction of the velocity; if that is near zero, uses the spare's
     * horizontal direction, and failing both, the x axis.
     */
    private static Vec3 flatten(Vec3 vel, Vec3 spare) {
        Vec3 flat = new Vec3(vel.x, 0, vel.z);
        if (flat.lengthSqr() < 1e-6) flat = new Vec3(spare.x, 0, spare.z);
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private void settle(Vec3 at) {
        if (settles < 6) {
            settles++;
            sound(at, SoundEvents.WOOL_FALL, 0.22f, 1.0f + rnd.nextFloat() * 0.4f);
        }
        // Besides the capped sound, each landing has a one-in-three chance to kick up a small dust
        // puff.
        if (rnd.nextInt(3) == 0) {
            puff(at.add(0, 0.05, 0), jitter(0.012).add(0, 0.01, 0), 14 + rnd.nextInt(8),
                    (float) (span() * 0.1), 0.016f, GRIT, 0.16f, 0.0018f, 0.94f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this fade level nothing is drawn. Otherwise the calls run in a fixed order, so
        // later layers are drawn over earlier ones.
        if (fade <= 0.03f) return;
        drawCoils(buffer, cam, camLeft, camUp, t);
        drawStrands(buffer, cam, camLeft, camUp, t);
        drawPegs(buffer, cam, t);
        drawCocoon(buffer, cam, t);
        drawShreds(buffer, cam, t);
    }

    /** Coils curling off the caster until their string is thrown. */
    private void drawCoils(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Coils show only up to the end of the cast phase, and each one only until its own strand
        // is thrown.
        if (t > castEnd) return;
        float w = threadWidth();
        for (Strand s : strands) {
            if (t >= s.cast) continue;
            Vec3 from = root(s);
            // t/cast approaches 1 as the throw nears, so the coil length grows from 0.35 to 0.65
            // of reach.
            double len = reach() * (0.35 + 0.3 * (t / Math.max(1, s.cast)));
            // A tiny coil drawn as a helical polyline from the launch point.
            Vec3[] pts = new Vec3[5];
            for (int i = 0; i < pts.length; i++) {
                float k = i / (float) (pts.length - 1);
                double a = s.phase + t * 0.3 + k * 4.4;
                double r = len * k * 0.45;
                // The radius widens with k while the height k*0.35 - k*k*0.3 rises and then
                // flattens, ending at 0.05*len when k is 1.
                pts[i] = from.add(Math.cos(a) * r, len * k * 0.35 - len * k * k * 0.3, Math.sin(a) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.9f, w * 0.4f,
                    SILK, SILK_DIM, 0.55f * fade, 0.10f * fade);
        }
    }

    /** The live strings, each with a spark at its anchored end. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float w = threadWidth();
        for (Strand s : strands) {
            if (!live(s, t)) continue;
            Vec3[] pts = path(s, t);
            // The far-end alpha grows with tension, from 0.45 to 1 of fade.
            float load = 0.45f + 0.55f * tension;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * (0.8f + 0.7f * tension),
                    w * (0.6f + 0.5f * tension), SILK, s.pegged ? SILK_DIM : STICKY,
                    0.30f * fade, load * fade);
            // A thin bright core is added once tension passes 0.25.
            if (tension > 0.25f) {
                // Bright core along the taut string.
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.32f, w * 0.26f,
                        SILK, SILK, 0.7f * tension * fade, 0.7f * tension * fade);
            }
            // The last path point is the anchor, whether that is the victim bite or the peg.
            Vec3 end = pts[pts.length - 1];
            FxGeometry.spark(buffer, cam, camLeft, camUp, end.x, end.y, end.z,
                    w * 2.2f, STICKY, SILK_DIM, (0.35f + 0.45f * tension) * fade);
        }
    }

    /** Pegs still driven into the ground; gone once their string parts. */
    private void drawPegs(VertexConsumer buffer, Vec3 cam, float t) {
        // live() already rejects t >= burst; this return just skips the loop afterwards.
        if (t > burst) return; // the burst rips them free along with the strings
        float r = (float) (span() * 0.2);
        for (Strand s : strands) {
            if (!s.pegged || !live(s, t)) continue;
            Vec3 at = peg(s);
            float pull = 0.35f + 0.55f * tension; // hauled harder as the wrap tightens
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r * (1f + 0.25f * tension),
                    r * 0.34f, SILK_DIM, 0.42f * pull * fade, 14);
            FxGeometry.disc(buffer, cam, at, UP, r * 0.55f, 10, SILK, SAG, 0.34f * pull * fade, 0f);
        }
    }

    /** The wound body: a spindle shell, girth bands laid along the spindle
     *  axis, and while over-spinning a glowing band and halo. */
    private void drawCocoon(VertexConsumer buffer, Vec3 cam, float t) {
        // The cocoon is hidden before the wind starts and from the burst onward.
        if (wrap <= 0.02f || t >= burst) return; // the burst takes the cocoon with it
        AABB b = victimShell();
        Vec3 base = spindleBase();
        double length = span() * WRAP_LENGTH;
        float r = spindleRadius();
        float a = fade * (0.55f + 0.4f * wrap);
        // Extrapolates by the fraction of the current tick, clamped to 0 to 1, so the spin looks
        // continuous between ticks.
        double phase = spinPhase + SPIN_RATE * spinUp * Math.max(0f, Math.min(1f, t - age));

        if (wrap > 0.45f) {
            // Spindle shell fading in once the wrap is half done.
            float shell = (wrap - 0.45f) / 0.55f;
            Vec3 mid = base.add(spindleAxis.scale(length * 0.5));
            Vec3 apex = base.add(spindleAxis.scale(length));
            // Two cones meet at mid: the first widens from 0.35r at the base to r, and the second
            // narrows to 0.3r at the apex.
            FxGeometry.cylinder(buffer, cam, base, mid, r * 0.35f, r, 14,
                    SILK_DIM, SILK, 0.3f * shell * fade, 0.55f * shell * fade);
            FxGeometry.cylinder(buffer, cam, mid, apex, r, r * 0.3f, 14,
                    SILK, SILK_DIM, 0.55f * shell * fade, 0.3f * shell * fade);
        }

        // ceil makes the first band appear as soon as wrap passes 0.02; a wrap of 0.5 lays 5
        // bands.
        int laid = Math.max(1, (int) Math.ceil(wrap * BANDS));
        for (int i = 0; i < laid && i < BANDS; i++) {
            float k = (i + 0.5f) / BANDS;
            // The first four bands are placed at 0.028, 0.917, 0.139 and 0.806 of the length,
            // alternating ends and closing in on the middle.
            float place = (i % 2 == 0) ? k * 0.5f : 1f - k * 0.5f; // lap ends first
            Vec3 at = base.add(spindleAxis.scale(length * place));
            // Girth is 0.55r at the ends and r at the middle, following the spindle shape.
            float girth = r * (0.55f + 0.45f * (float) Math.sin(place * Math.PI));
            // Rate multipliers of 1, 1.12 and 1.24, by i%3, make neighbouring bands drift out of
            // step.
            double turn = phase * (1f + (i % 3) * 0.12f) + i * 0.7;
            // Arcs span between 0.8 and 1.5 half-turns, so each band is an open loop.
            double arc = Math.PI * (1.15 + 0.35 * Math.sin(i * 1.7));
            // Paler outer turn over a dimmer shadow turn: looped windings.
            FxGeometry.ringArcDir(buffer, cam, at.x, at.y, at.z, spindleAxis, girth, girth * 0.24f,
                    turn, turn + arc, SILK, 0.72f * a, BAND_SEGS);
            FxGeometry.ringArcDir(buffer, cam, at.x, at.y, at.z, spindleAxis, girth * 1.06f, girth * 0.1f,
                    turn + 0.4, turn + arc * 0.7, SILK_DIM, 0.4f * a, BAND_SEGS);
        }

        if (spinUp > 0.05f) { // the over-rotation: wobble of light at rate
            Vec3 mid = b.getCenter();
            FxGeometry.sphereBand(buffer, cam, mid, spindleAxis, (float) (r * 1.1), -0.9f, 0.9f,
                    3, 16, SILK_DIM, SILK, 0.16f * spinUp * fade, 0.26f * spinUp * fade);
            double halo = phase * 0.6;
            // The halo radius pulses between 1.12r and 1.32r with t.
            FxGeometry.ringArcDir(buffer, cam, mid.x, mid.y, mid.z, spindleAxis,
                    (float) (r * (1.22 + 0.10 * Math.sin(t * 0.5))), r * 0.10f,
                    halo, halo + Math.PI * 1.7, DRONE, 0.34f * spinUp * fade, 22);
        }
    }

    /** Shreds thrown off by the burst, flying or lying flat where they landed. */
    private void drawShreds(VertexConsumer buffer, Vec3 cam, float t) {
        if (shreds.isEmpty()) return;
        // Fraction of the current tick, used to interpolate each shred between prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Shred sh : shreds) {
            float left = 1f - sh.age / (float) sh.life;
            Vec3 at = sh.prev.lerp(sh.pos, partial);
            Vec3 heading = sh.resting ? sh.lie
                    : (sh.vel.lengthSqr() > 1e-6 ? sh.vel.normalize() : UP);
            // Resting shards are drawn at 85% of their length.
            Vec3 tip = at.add(heading.scale(sh.resting ? sh.len * 0.85 : sh.len));
            FxGeometry.shard(buffer, cam, at, tip, sh.wide, sh.roll,
                    sh.resting ? SILK_DIM : SILK, SILK, Math.min(1f, left * 2.2f) * 0.65f * fade);
        }
    }

    /** The dark mat under the victim grows as the wind builds, with a patch
     *  under every peg. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || mat <= 0.04f) return;
        Vec3 under = groundAt(targetCenter.x, targetCenter.z);
        // The mat radius grows from 0.6 to 1.1 spans as mat goes from 0 to 1.
        float r = (float) (span() * (0.6 + 0.5 * mat));
        FxGeometry.disc(fog, cam, under.add(0, 0.03, 0), UP, r, 18, SHROUD, GRIT, 0.30f * mat * fade, 0f);
        FxGeometry.ringDir(fog, cam, under.x, under.y + 0.04, under.z, UP,
                r * 0.82f, r * 0.18f, GRIT, 0.22f * mat * fade, 20);
        // Patches scale with mat and are drawn for every pegged strand, including pegs whose
        // thread has torn.
        float patch = (float) (span() * 0.45 * mat);
        for (Strand s : strands) {
            if (!s.pegged) continue;
            Vec3 at = peg(s);
            FxGeometry.disc(fog, cam, at.subtract(0, 0.02, 0), UP, patch, 10,
                    SHROUD, GRIT, 0.24f * mat * fade, 0f);
        }
    }
}
