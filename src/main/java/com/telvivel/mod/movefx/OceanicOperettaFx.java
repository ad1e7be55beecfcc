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
 * Oceanic Operetta — a wave drawn up by song. Notes ring out across the
 * ground, spouts gather water into a hollow dome above the target, a chord
 * freezes it, the crest curls forward and breaks over the target, and the
 * front runs out across the field before draining partway back.
 *
 * <p>The front is re-sampled every tick against the floor, so its ridges
 * follow the ground the victim stands on.
 */
final class OceanicOperettaFx extends AbstractMoveFx {

    // ---- palette -------------------------------------------------------
    private static final int DEEP_SEA = 0xFF0E3F7A;
    private static final int SEA      = 0xFF1E6BC4;
    private static final int CYAN     = 0xFF4FD3F0;
    private static final int FOAM     = 0xFFF0FBFF;
    private static final int WHITE    = 0xFFFFFFFF;
    private static final int HAZE     = 0xFF4C6675;
    private static final int TROUGH   = 0xFF08182E;

    // ---- timing knobs (nominal beats, scaled by duration) -------------
    private static final int NOMINAL = 100;
    private static final int OVERTURE_END = 18;   // phrases fly
    private static final int GATHER_END   = 38;   // spouts draw in, dome rises
    private static final int CHORD        = 48;   // song closes, water frozen
    private static final int HIT          = 54;   // the wave breaks
    private static final int SURF_END     = 74;   // front reaches full run
    private static final int NOTE_LIFE      = 26;
    private static final double NOTE_SPEED  = 0.62;
    private static final double NOTE_OPEN   = 0.10;
    private static final int    NOTE_SIDES  = 22;
    private static final int MAX_NOTES = 9;
    /** Flute pitches of the chord. */
    private static final float[] CHORD_PITCH = {0.56f, 0.72f, 0.94f};

    // gathering spouts
    private static final int SPOUTS = 12;
    private static final int SPOUT_RINGS = 6;
    private static final double SPOUT_OF_FIELD = 0.22;
    private static final double SPOUT_WIDE = 0.16;

    // dome
    private static final double DOME_OF_BODY = 1.9;   // radius vs victim width
    private static final double DOME_OF_FIELD = 0.26; // radius vs caster-target gap
    private static final double DOME_SQUASH = 0.62;   // it is wider than tall
    private static final int    DOME_SIDES = 26;
    private static final int    VEINS = 7;
    private static final int    VEIN_POINTS = 9;

    // the curl
    private static final int    TUBE_SEGS = 10;
    private static final double TUBE_THROW = 1.35;    // reach past the dome
    private static final int    FRONT_SPANS = 14;
    private static final double FRONT_REACH = 2.3;
    // Share of the front's reach it draws back after the surf ends.
    private static final double DRAG_BACK = 0.7;
    private static final double FLOOR_LIFT = 0.04;
    private static final float DROP_FALL = 0.0042f;
    private static final float DROP_DRAG = 0.96f;
    private static final float MIST_FALL = 0.0006f;
    private static final float MIST_DRAG = 0.95f;
    private static final float BREAK_DECAY = 0.87f;

    private static final Vec3 UPRIGHT = new Vec3(0, 1, 0);
    /** Ambient water cadence and drip cadence. */
    private static final int BED_EVERY = 13;
    private static final int DRIP_EVERY = 9;

    /** A note that travels off the caster's mouth and fades out. */
    private static final class Note {
        Vec3 from;       // mouth position when sung
        Vec3 along;      // unit: the way the wave is headed
        int age;
        float weight;    // loudness and opacity
        double run;      // how far along it has travelled
        double step;     // blocks per tick
    }

    /** One of the water columns that feed the dome. */
    private static final class Spout {
        int index;
        double x, z;     // its foot, on the floor
        double floorY;
        double wakeAt;   // point in the gather it begins to rise, 0..1
        double phase;    // its own sway offset
        float grown;     // 0..1 how tall it stands right now
    }

    private final List<Note> notes = new ArrayList<>();
    private final Spout[] spouts = new Spout[SPOUTS];

    /** Size of the field the wave is drawn over. */
    private final double fieldSpan;
    private final int overtureEnd, gatherEnd, chordTick, hitTick, surfEnd;
    private Vec3 stage;
    private Vec3 runDir = new Vec3(1, 0, 0);
    private Vec3 crossDir = new Vec3(0, 0, 1);
    private boolean stageHeld;
    private double swell;        // free running, drives every wave in it
    private float broke;         // the impact flash, 1 going to 0
    private float drain;         // 0 while rising, 1 fully run out
    private boolean struck, chorded;
    /** The victim's body this tick. */
    private net.minecraft.world.phys.AABB victimNow;

    /** The front, sampled each tick against the floor. */
    private final double[] frontY = new double[FRONT_SPANS + 1];
    private final double[] sheetY = new double[FRONT_SPANS + 1];

    OceanicOperettaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The stage runs from right under the caster, out to the target.
        Vec3 under = new Vec3(source.x, surfaceUnder(source.x, source.z, targetBox.minY), source.z);
        Vec3 out = ground().subtract(under);
        net.minecraft.world.phys.AABB v = measureVictim();
        // Field size is the larger of four victim widths and the flat caster-to-target distance,
        // so a point-blank cast still gets a usable stage. A 0.6-wide victim 10 blocks away gives
        // max(2.4, 10) = 10.
        fieldSpan = Math.max(Math.max(v.getXsize(), v.getZsize()) * 4.0,
            new Vec3(out.x, 0, out.z).length());
        stage = groundAt(targetCenter.x, targetCenter.z);
        overtureEnd = Math.max(4, beat(OVERTURE_END));
        gatherEnd = Math.max(overtureEnd + 6, beat(GATHER_END));
        chordTick = Math.max(gatherEnd + 3, beat(CHORD));
        hitTick = Math.max(chordTick + 3, beat(HIT));
        // Beat order is forced to stay strictly increasing even for very short durations: overture
        // at least 4, gather 6 later, chord and hit 3 apart each, surf 8 past the hit. With
        // duration 20, beat(38) gives 8, but gather becomes max(4+6, 8) = 10.
        surfEnd = Math.max(hitTick + 8, beat(SURF_END));
        buildSpouts();
    }

    /**
     * Scales a nominal beat out of 100 onto the real duration, never below 1. With duration 60,
     * beat(54) = round(54 * 60 / 100) = round(32.4) = 32.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float k) { return k < 0 ? 0 : k > 1 ? 1 : k; }
    /**
     * Ease-out cubic: fast start, flat finish. ease(0.5) = 1 - 0.125 = 0.875, and ease(0) = 0,
     * ease(1) = 1.
     */
    private static float ease(float k) { return 1 - (1 - k) * (1 - k) * (1 - k); }

    // =================================================================
    // Stage
    // =================================================================

    private void buildSpouts() {
        for (int i = 0; i < SPOUTS; i++) {
            Spout s = new Spout();
            s.index = i;
            // Spouts wake in index order, evenly spaced over the gather; spout 6 of 12 starts
            // rising once the fill passes 0.5.
            s.wakeAt = i / (double) SPOUTS;
            s.phase = rnd.nextDouble() * Math.PI * 2;
            // NaN marks a spout whose foot has not been placed on the floor yet; placeSpouts fills
            // it once and renderSpouts skips it until then.
            s.floorY = Double.NaN;
            spouts[i] = s;
        }
    }

    /** The victim's body: the posed box unless missed, else the target box. */
    private net.minecraft.world.phys.AABB measureVictim() {
        net.minecraft.world.phys.AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Current (possibly posed) victim box. */
    private net.minecraft.world.phys.AABB victim() {
        // Falls back to a fresh measure before the first tick has stored victimNow, so sizes read
        // during construction still work.
        return victimNow != null ? victimNow : measureVictim();
    }
    private double victimWide() {
        net.minecraft.world.phys.AABB v = victim();
        // Floor of 0.2 keeps dome, crest and note sizes from collapsing to zero for a degenerate
        // box.
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()));
    }
    private double victimTall() { return Math.max(0.2, victim().getYsize()); }

    private double domeRadius() {
        return Math.max(victimWide() * DOME_OF_BODY, fieldSpan * DOME_OF_FIELD);
    }

    /** The dome sits above the victim, not upon them. */
    private Vec3 domeCenter() {
        // Lifted by 1.15 victim heights plus the squashed radius, so the bottom of the dome clears
        // the victim's head.
        return stage.add(0, victimTall() * 1.15 + domeRadius() * DOME_SQUASH, 0);
    }

    /** How full the gather reads at a beat, eased so it swells rather than steps. */
    private float filled(float t) {
        if (t < overtureEnd) return 0;
        if (t < gatherEnd) return ease(clamp01((t - overtureEnd) / (float) (gatherEnd - overtureEnd)));
        if (t < hitTick) return 1;
        // After the hit the fill falls linearly to 0 over 3 ticks, so the dome and spouts vanish
        // just after the break.
        return Math.max(0, 1 - (t - hitTick) / 3f);
    }

    /** How deeply the crest has curled, 0..1. */
    private float curled(float t) {
        if (t < chordTick) return 0;
        // Divisor is at least 1 so a zero chord-to-hit gap cannot divide by zero.
        return clamp01((t - chordTick) / (float) Math.max(1, hitTick - chordTick));
    }

    /** Distance the wavefront has run from the stage at a beat. */
    private double frontRun(float t) {
        if (t < hitTick) return 0;
        double reach = domeRadius() * FRONT_REACH;
        float out = clamp01((t - hitTick) / (float) Math.max(1, surfEnd - hitTick));
        // Up to the end of the surf the front eases out to its full reach; with reach 9 and
        // halfway there it stands at 9 * 0.875 = 7.875.
        if (t <= surfEnd) return reach * ease(out);
        // then it draws partway back
        float back = clamp01((t - surfEnd) / (float) Math.max(1, duration - surfEnd));
        // After the surf it retreats linearly to 30% of reach (1 - 0.7) by the end of the
        // duration.
        return reach * (1 - DRAG_BACK * back);
    }

    private Vec3 floorOff(double along, double across) {
        double x = stage.x + runDir.x * along + crossDir.x * across;
        double z = stage.z + runDir.z * along + crossDir.z * across;
        // Floor height is probed at each point, with a small lift to keep geometry from clipping
        // into the ground.
        return new Vec3(x, surfaceUnder(x, z, stage.y) + FLOOR_LIFT, z);
    }

    private double spoutAlong(Spout s) {
        // Spread the columns back along the field, behind the stage.
        return -fieldSpan * (0.10 + 0.72 * ((s.index + 0.5) / SPOUTS));
    }

    private double spoutAcross(Spout s) {
        // three lanes: left, centre, right
        double lane = (s.index % 3 - 1) * 0.55;
        return fieldSpan * SPOUT_OF_FIELD * lane;
    }

    private double spoutHeight() {
        return Math.max(victimTall() * 1.2, fieldSpan * 0.22);
    }

    // =================================================================
    // Per-tick logic
    // =================================================================

    @Override
    protected void onTick() {
        // Measure the victim first; everything sized to them reads this.
        victimNow = measureVictim();
        // Once the wave breaks, the stage and directions are frozen so the front keeps running
        // from where it struck even if the target moves.
        if (!stageHeld) {
            stage = groundAt(targetCenter.x, targetCenter.z);
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A near-vertical aim has no flat heading; the previous run and cross directions are
            // kept instead of normalizing a zero vector.
            if (flat.lengthSqr() > 1.0E-6) {
                runDir = flat.normalize();
                // Cross direction is run direction turned a quarter turn in the horizontal plane.
                crossDir = new Vec3(-runDir.z, 0, runDir.x);
            }
        }
        swell += 0.09;

        // Placement and sampling run before the acts, so the acts and the render read this tick's
        // floor heights.
        placeSpouts();
        sampleFront();
        advanceNotes();

        if (age == 1) openAct();
        if (age <= overtureEnd) overtureAct();
        if (age > overtureEnd && age <= gatherEnd) gatherAct();
        // Hold runs strictly between gather end and chord; the chord and break each fire once,
        // guarded by their flags.
        if (age > gatherEnd && age < chordTick) holdAct();
        if (age == chordTick && !chorded) chordAct();
        if (age >= chordTick && age < hitTick) curlAct();
        if (age == hitTick && !struck) breakAct();
        if (age > hitTick) surfAct();

        // Impact flash decays geometrically each tick; after 20 ticks it is about 0.87^20, near
        // 0.06.
        broke *= BREAK_DECAY;
    }

    private void placeSpouts() {
        for (Spout s : spouts) {
            if (Double.isNaN(s.floorY)) {
                Vec3 at = floorOff(spoutAlong(s), spoutAcross(s));
                s.x = at.x; s.z = at.z; s.floorY = at.y;
            }
        }
    }

    /** Reads the floor height along the front and the sheet behind it. */
    private void sampleFront() {
        // The front only exists after the hit, so the arrays are left stale until then and
        // renderFront also skips those ticks.
        if (age < hitTick) return;
        double run = frontRun(age);
        double half = crestHalf();
        for (int i = 0; i <= FRONT_SPANS; i++) {
            // Maps span index 0..FRONT_SPANS onto -half..half across the front.
            double across = (i / (double) FRONT_SPANS - 0.5) * 2 * half;
            frontY[i] = floorOff(run, across).y;
            // The sheet trails at 45% of the run and 85% of the width, matching the positions
            // renderFront builds.
            sheetY[i] = floorOff(run * 0.45, across * 0.85).y;
        }
    }

    private double crestHalf() {
        return Math.max(victimWide() * 2.0, domeRadius() * 1.15);
    }

    private void advanceNotes() {
        Iterator<Note> it = notes.iterator();
        while (it.hasNext()) {
            Note n = it.next();
            n.run += n.step;
            if (++n.age >= NOTE_LIFE) {
                it.remove();
            }
        }
    }

    private void sing(float pitch, float weight) {
        // Caps live notes at MAX_NOTES; extra calls to sing are silently dropped, sound included.
        if (notes.size() >= MAX_NOTES) return;
        Note n = new Note();
        n.from = mouth();
        n.along = runDir;
        n.weight = weight;
        // Wider fields speed notes up, never below NOTE_SPEED; a 20-block field gives 0.62 * 1.8 =
        // 1.116 blocks per tick.
        n.step = NOTE_SPEED * Math.max(1.0, fieldSpan * 0.09);
        notes.add(n);
        sound(n.from, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.55f * weight + 0.25f, pitch);
        sound(n.from, SoundEvents.CONDUIT_ATTACK_TARGET, 0.35f * weight, Math.max(0.5f, pitch * 0.85f));
    }

    private Vec3 noteAt(Note n, float partial) {
        // Partial step lets rendering place the note between ticks.
        return n.from.add(n.along.scale(n.run + n.step * partial));
    }

    private double noteRadius(Note n) {
        // Grows as the note ages.
        return Math.max(victimWide() * 0.5, fieldSpan * 0.06) * (0.35 + 0.1 * n.age);
    }

    // =================================================================
    // Beats
    // =================================================================

    private void openAct() {
        channelSelf(hitTick + 2f);
        // A bell and a breath of surf.
        sound(mouth(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.75f, 0.6f);
        sound(casterGround(), SoundEvents.WATER_AMBIENT, 0.55f, 0.55f);
        traumaNear(0.1f, 28.0);
    }

    /** Phrases ringing out across the water. */
    private void overtureAct() {
        // Sings on ages 1, 6, 11, 16, each a tenth higher in pitch than the last.
        if (age % 5 == 1) sing(0.58f + 0.1f * (age / 5), 0.8f);
        // Foam kicked up from the floor beside each travelling note.
        for (Note n : notes) {
            Vec3 at = noteAt(n, 0);
            double r = noteRadius(n);
            if (age % 2 == 0) {
                double side = rnd.nextBoolean() ? 1 : -1;
                Vec3 on = new Vec3(at.x + crossDir.x * r * side, 0, at.z + crossDir.z * r * side);
                Vec3 p = new Vec3(on.x, surfaceUnder(on.x, on.z, stage.y) + FLOOR_LIFT, on.z);
                mote(p, runDir.scale(0.10).add(0, 0.10 + rnd.nextDouble() * 0.08, 0),
                    16 + rnd.nextInt(10), (float) (r * 0.09),
                    FOAM, CYAN, DROP_FALL, DROP_DRAG);
            }
        }
        if (age % 3 == 0) {
            Vec3 p = floorOff(-fieldSpan * rnd.nextDouble() * 0.8,
                (rnd.nextDouble() - 0.5) * fieldSpan * 0.3);
            puff(p.add(jitter(0.12)), new Vec3(0, 0.03, 0).add(jitter(0.015)),
                22 + rnd.nextInt(10), (float) (fieldSpan * 0.03), 0.02f, HAZE, 0.22f, MIST_FALL, MIST_DRAG);
        }
        traumaNear(0.03f, 24.0);
    }

    /** The gather: water climbing columns, a dome heaping above the target. */
    private void gatherAct() {
        float fill = filled(age);
        if (age % 6 == 2) sing(0.62f + 0.14f * rnd.nextFloat(), 0.9f);

        double h = spoutHeight();
        // Columns rise on their own beats and throw water toward the dome.
        for (Spout s : spouts) {
            // Each spout grows at 2.2 times the rate the fill passes its wake point, so it reaches
            // full height when the fill is about 0.45 past it.
            float want = clamp01((fill - (float) s.wakeAt) * 2.2f);
            // Growth never shrinks, even as fill later drops to zero.
            s.grown = Math.max(s.grown, want);
            if (s.grown <= 0.02f) continue;
            if (rnd.nextInt(3) == 0) {
                Vec3 top = new Vec3(s.x, s.floorY + h * s.grown, s.z);
                Vec3 toward = domeCenter().subtract(top);
                // A zero vector toward the dome falls back to straight up instead of normalizing
                // nothing.
                Vec3 go = toward.lengthSqr() > 1.0E-6
                    ? toward.normalize().scale(0.16 + 0.12 * fill) : new Vec3(0, 0.15, 0);
                mote(top.add(jitter(h * 0.04)), go.add(0, 0.04, 0),
                    20 + rnd.nextInt(12), (float) (h * 0.035),
                    CYAN, FOAM, 0f, 0.97f);
            }
            if (rnd.nextInt(5) == 0) {
                puff(new Vec3(s.x, s.floorY + 0.05, s.z).add(jitter(0.15)),
                    new Vec3(0, 0.04, 0).add(jitter(0.02)),
                    20 + rnd.nextInt(10), (float) (h * 0.1), 0.02f, HAZE, 0.24f,
                    MIST_FALL, MIST_DRAG);
            }
        }

        // Drops shed from the surface of the growing dome.
        double r = domeRadius() * fill;
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Latitude runs about -0.24 to 0.96 radians, biasing drops toward the upper dome.
            double lat = (rnd.nextDouble() - 0.2) * 1.2;
            Vec3 on = domeCenter().add(Math.cos(a) * Math.cos(lat) * r,
                Math.sin(lat) * r * DOME_SQUASH, Math.sin(a) * Math.cos(lat) * r);
            mote(on, new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.05).add(0, -0.03, 0),
                22 + rnd.nextInt(12), (float) (r * 0.03), FOAM, SEA, DROP_FALL, DROP_DRAG);
        }
        if (age % 4 == 0) sound(domeCenter(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
            0.45f + 0.3f * fill, 0.55f + 0.25f * fill);
        if (age % BED_EVERY == 0) sound(stage, SoundEvents.WATER_AMBIENT, 0.5f, 0.55f);
        traumaNear(0.05f * fill, 28.0);
    }

    /** The full dome hangs and drips while the note is held. */
    private void holdAct() {
        double r = domeRadius();
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 on = domeCenter().add(Math.cos(a) * r, -r * DOME_SQUASH * 0.4, Math.sin(a) * r);
            mote(on, new Vec3(0, -0.05 - rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                24 + rnd.nextInt(12), (float) (r * 0.026), CYAN, FOAM, DROP_FALL, DROP_DRAG);
        }
        if (age % 3 == 0) {
            puff(domeCenter().add(jitter(r * 0.7)), jitter(0.02), 24 + rnd.nextInt(12),
                (float) (r * 0.2), 0.02f, HAZE, 0.22f);
        }
        if (age % BED_EVERY == 0) sound(domeCenter(), SoundEvents.WATER_AMBIENT, 0.5f, 0.65f);
        traumaNear(0.05f, 28.0);
    }

    /** The song resolves and the dome freezes. */
    private void chordAct() {
        chorded = true;
        for (float p : CHORD_PITCH) sing(p, 1.2f);
        sound(domeCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.85f, 0.7f);
        sound(stage, SoundEvents.CONDUIT_ACTIVATE, 0.7f, 0.55f);
        traumaNear(0.22f, 32.0);
        double r = domeRadius();
        for (int i = 0; i < 20; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 on = domeCenter().add(Math.cos(a) * r, (rnd.nextDouble() - 0.4) * r * 0.62, Math.sin(a) * r);
            mote(on, new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.08).add(0, 0.06, 0),
                22 + rnd.nextInt(12), (float) (r * 0.028), FOAM, WHITE, DROP_FALL, DROP_DRAG);
        }
    }

    /** The crest curls its lip forward toward the target. */
    private void curlAct() {
        float c = curled(age);
        double r = domeRadius();
        // Pressure on the target climbs from 0.3 to 0.7 as the crest curls.
        if (!missed) pressTarget(0.3f + 0.4f * c);
        // Spray thrown off the curling lip.
        for (int i = 0; i < 2 + (int) (c * 3); i++) {
            double across = (rnd.nextDouble() - 0.5) * 2 * crestHalf() * 0.8;
            Vec3 lip = domeCenter().add(runDir.scale(r * (0.2 + TUBE_THROW * c)))
                .add(crossDir.scale(across)).add(0, r * DOME_SQUASH * (0.7 - 0.5 * c), 0);
            mote(lip.add(jitter(r * 0.04)),
                runDir.scale(0.10 + 0.14 * c).add(0, 0.06 + rnd.nextDouble() * 0.08, 0),
                24 + rnd.nextInt(14), (float) (r * 0.026), FOAM, CYAN, DROP_FALL, DROP_DRAG);
        }
        if (age % 2 == 0) sound(domeCenter(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE,
            0.5f + 0.35f * c, 0.55f + 0.25f * c);
        traumaNear(0.1f + 0.16f * c, 32.0);
    }

    // =================================================================
    // The break
    // =================================================================

    private void breakAct() {
        struck = true;
        // Freezes the stage at the impact; see onTick.
        stageHeld = true;
        broke = 1f;
        Vec3 at = impactPoint;
        // Knocked down, slammed and sent face first into the floor.
        strikeTarget(1.9f, React.KNOCKDOWN);
        slamTarget();
        faceplantTarget(3.0f);

        sound(at, SoundEvents.GENERIC_SPLASH, 1.0f, 0.5f);
        sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.52f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.5f);
        sound(stage, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.55f);
        traumaNear(0.85f, 40.0);

        // The whole dome falls at once: a burst of water over the field.
        double r = domeRadius();
        for (int i = 0; i < 48; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(jitter(victimWide() * 0.4)),
                out.scale(0.10 + rnd.nextDouble() * 0.18).add(runDir.scale(0.16 + rnd.nextDouble() * 0.26))
                    .add(0, 0.10 + rnd.nextDouble() * 0.18, 0),
                28 + rnd.nextInt(18), (float) (r * 0.03),
                rnd.nextBoolean() ? FOAM : CYAN, SEA, DROP_FALL, DROP_DRAG);
        }
        for (int i = 0; i < 12; i++) {
            double across = (rnd.nextDouble() - 0.5) * 2 * crestHalf();
            Vec3 p = floorOff(rnd.nextDouble() * r * 0.8, across);
            puff(p.add(jitter(0.15)), runDir.scale(0.10).add(0, 0.05, 0), 26 + rnd.nextInt(14),
                (float) (r * 0.16), 0.045f, HAZE, 0.32f, MIST_FALL, MIST_DRAG);
        }
    }

    /** The front runs out across the field, then draws partway back. */
    private void surfAct() {
        boolean back = age > surfEnd;
        // Drain stays 0 while the front runs out, then climbs 0.05 per tick, fully run out 20
        // ticks after the surf ends.
        drain = back ? Math.min(1f, drain + 0.05f) : 0f;
        double run = frontRun(age);
        double half = crestHalf();

        // Pressure on the target while the front runs out, lighter on the way back.
        if (!missed && !back) pressTarget(0.45f);
        if (!missed && back && age % 2 == 0) pressTarget(0.3f);

        // Foam along the face.
        for (int i = 0; i < (back ? 1 : 3); i++) {
            double across = (rnd.nextDouble() - 0.5) * 2 * half;
            Vec3 p = floorOff(run, across);
            Vec3 go = back ? runDir.scale(-0.12) : runDir.scale(0.16);
            mote(p.add(0, 0.05, 0), go.add(0, 0.07 + rnd.nextDouble() * 0.07, 0),
                22 + rnd.nextInt(14), (float) (half * 0.04),
                FOAM, CYAN, DROP_FALL, DROP_DRAG);
        }
        // Water dripping off the target.
        if (!missed && age % 2 == 1) {
            mote(onTargetBody(), new Vec3(0, -0.028, 0).add(jitter(0.014)),
                30 + rnd.nextInt(16), (float) (victimWide() * 0.045),
                CYAN, FOAM, DROP_FALL, DROP_DRAG);
        }
        if (age % 3 == 0) {
            double across = (rnd.nextDouble() - 0.5) * 2 * half;
            Vec3 p = floorOff(run * (0.2 + rnd.nextDouble() * 0.8), across);
            puff(p.add(jitter(0.18)), new Vec3(0, 0.02, 0).add(jitter(0.012)),
                28 + rnd.nextInt(16), (float) (half * 0.13), 0.02f, HAZE, 0.22f, MIST_FALL, MIST_DRAG);
        }
        // One last little note as the water draws back.
        if (back && age == surfEnd + 4) {
            sing(0.66f, 1.0f);
            sound(stage, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6f, 0.85f);
        }
        if (age % BED_EVERY == 0) sound(stage, SoundEvents.WATER_AMBIENT,
            back ? 0.35f : 0.55f, back ? 0.75f : 0.55f);
        if (age % DRIP_EVERY == 0) sound(victim().getCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
            0.35f, 0.85f + (float) rnd.nextDouble() * 0.5f);
        if (!back) traumaNear(0.14f, 34.0);
    }

    // =================================================================
    // Rendering
    // =================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has faded to near transparent.
        if (fade <= 0.03f) return;
        renderNotes(buffer, cam, t);
        renderSpouts(buffer, cam, camLeft, camUp, t);
        renderDome(buffer, cam, camLeft, camUp, t);
        renderCrest(buffer, cam, t);
        renderBreak(buffer, cam, camLeft, camUp, t);
        renderFront(buffer, cam, t);
    }

    private void renderNotes(VertexConsumer buffer, Vec3 cam, float t) {
        for (Note n : notes) {
            float life = n.age / (float) NOTE_LIFE;
            float a = (1f - life) * n.weight * fade;
            if (a <= 0.02f) continue;
            // t minus age is the fraction of the current tick for smooth motion.
            Vec3 at = noteAt(n, t - age);
            double r = noteRadius(n);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, n.along, (float) r, (float) (r * 0.16), CYAN, 0.55f * a, NOTE_SIDES);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, n.along, (float) (r * 0.82), (float) (r * 0.06), FOAM, 0.45f * a, NOTE_SIDES);
            FxGeometry.disc(buffer, cam, at, n.along, (float) (r * 0.9), 18, WHITE, SEA, 0.10f * a, 0);
        }
    }

    /** The columns: tapered rungs climbing and tipping toward the rising dome. */
    private void renderSpouts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float fill = filled(t);
        if (fill <= 0.02f) return;
        double h = spoutHeight();
        Vec3 dome = domeCenter();
        for (Spout s : spouts) {
            // NaN floor is checked in case rendering happens before the first tick placed the
            // spouts.
            if (s.grown <= 0.02f || Double.isNaN(s.floorY)) continue;
            double tall = h * s.grown;
            Vec3 foot = new Vec3(s.x, s.floorY + FLOOR_LIFT, s.z);
            // Each one leans toward the dome rather than standing parallel.
            Vec3 lean = dome.subtract(foot);
            Vec3 tilt = lean.lengthSqr() > 1.0E-6
                ? new Vec3(lean.x, 0, lean.z).normalize() : runDir;
            float a = s.grown * fade;

            Vec3 prev = foot;
            for (int k = 1; k <= SPOUT_RINGS; k++) {
                double u = k / (double) SPOUT_RINGS;
                double sway = Math.sin(swell + s.phase + u * 3.0) * tall * 0.05;
                // Lean grows with the square of height, so the foot stands upright and the tip
                // bends toward the dome.
                Vec3 up = foot.add(tilt.scale(tall * 0.35 * u * u + sway)).add(0, tall * u, 0);
                // Radius at the bottom of this rung matches the top of the rung below, so the
                // column tapers without steps.
                float r0 = (float) (tall * SPOUT_WIDE * (1 - 0.7 * (u - 1.0 / SPOUT_RINGS)));
                float r1 = (float) (tall * SPOUT_WIDE * (1 - 0.7 * u));
                FxGeometry.cylinder(buffer, cam, prev, up, r0, r1, 10,
                    FxGeometry.lerpColor(DEEP_SEA, CYAN, (float) u),
                    FxGeometry.lerpColor(DEEP_SEA, CYAN, (float) u + 0.1f),
                    0.42f * a, 0.38f * a);
                prev = up;
            }
            FxGeometry.disc(buffer, cam, prev, UPRIGHT, (float) (tall * SPOUT_WIDE * 0.7), 12, FOAM, CYAN, 0.55f * a, 0f);
            FxGeometry.ring(buffer, cam, foot.x, foot.y, foot.z,
                (float) (tall * SPOUT_WIDE * 1.6), (float) (tall * SPOUT_WIDE * 0.5), CYAN, 0.3f * a, 16);
            // The tether from the tip to the dome.
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, dome,
                (float) (tall * 0.03), CYAN, 0.16f * a);
        }
    }

    /** The dome: a translucent shell, latitude rings and twisting veins. */
    private void renderDome(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float fill = filled(t);
        if (fill <= 0.02f) return;
        double r = domeRadius() * fill;
        double squash = r * DOME_SQUASH;
        Vec3 c = domeCenter();
        float a = fill * fade;
        double breathe = 1.0 + 0.045 * Math.sin(swell * 1.3);

        // Translucent shell, so the target stays visible through it.
        FxGeometry.sphereBand(buffer, cam, c, UPRIGHT, (float) (r * breathe),
            -1.25f, 1.45f, 5, DOME_SIDES, DEEP_SEA, CYAN, 0.30f * a, 0.42f * a);
        FxGeometry.sphereBand(buffer, cam, c, UPRIGHT, (float) (r * breathe * 1.06),
            -1.0f, 1.2f, 3, DOME_SIDES, SEA, FOAM, 0.14f * a, 0.18f * a);

        // Latitude rings.
        for (int i = 0; i < 3; i++) {
            double lat = -0.6 + i * 0.6;
            double band = Math.cos(lat) * r * breathe;
            FxGeometry.ringDir(buffer, cam, c.x, c.y + Math.sin(lat) * squash, c.z,
                UPRIGHT, (float) band, (float) (band * 0.09), FOAM, 0.32f * a, DOME_SIDES);
        }

        // Veins: seven strands twisting as they climb the dome.
        Vec3[] pts = new Vec3[VEIN_POINTS];
        for (int v = 0; v < VEINS; v++) {
            double a0 = swell * 0.35 + v * (Math.PI * 2 / VEINS);
            for (int k = 0; k < VEIN_POINTS; k++) {
                double u = k / (double) (VEIN_POINTS - 1);
                // Latitude spans -1.0 to 1.1 radians from bottom to top of each vein.
                double lat = -1.0 + u * 2.1;
                double ang = a0 + u * 1.4;
                double band = Math.cos(lat) * r * breathe;
                pts[k] = c.add(Math.cos(ang) * band, Math.sin(lat) * squash,
                    Math.sin(ang) * band);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (r * 0.055),
                (float) (r * 0.018), FOAM, WHITE, 0.45f * a, 0f);
        }
    }

    /** The curling tube and the wall of water behind it. */
    private void renderCrest(VertexConsumer buffer, Vec3 cam, float t) {
        float c = curled(t);
        if (c <= 0.02f) return;
        // The crest dims to 40% at the moment of the break and recovers as the flash decays.
        float alive = Math.max(0f, 1f - broke * 0.6f);
        double r = domeRadius();
        double half = crestHalf();
        Vec3 lip = domeCenter().add(runDir.scale(-r * 0.4)).add(0, r * DOME_SQUASH * 0.8, 0);

        // The tube: a tapered arc that curls out and down.
        float a = c * alive * fade;
        Vec3 prev = lip;
        for (int i = 1; i <= TUBE_SEGS; i++) {
            double u = i / (double) TUBE_SEGS;
            double throwOut = r * (0.4 + TUBE_THROW * c) * u;
            double fall = r * DOME_SQUASH * (0.8 + 1.6 * c) * u * u;
            Vec3 next = lip.add(runDir.scale(throwOut)).subtract(0, fall, 0);
            // Tube width tapers from 0.55 to 0.23 of the crest half-width, rungs matched like the
            // spouts.
            float w0 = (float) (half * (0.55 - 0.32 * (u - 1.0 / TUBE_SEGS)));
            float w1 = (float) (half * (0.55 - 0.32 * u));
            FxGeometry.cylinder(buffer, cam, prev, next, w0, w1, 12,
                FxGeometry.lerpColor(SEA, FOAM, (float) u),
                FxGeometry.lerpColor(SEA, FOAM, (float) u + 0.1f),
                0.4f * a, 0.34f * a);
            prev = next;
        }
        // the wall of water across the back of the wave
        Vec3 leftFoot = floorOff(-r * 0.2, -half);
        Vec3 rightFoot = floorOff(-r * 0.2, half);
        FxGeometry.wall(buffer, cam, leftFoot, rightFoot, (float) (r * (0.9 + 0.8 * c)),
            DEEP_SEA, CYAN, 0.30f * a, 0.16f * a);
    }

    /** The impact blast: a splash disc, an expanding ring and a burst column. */
    private void renderBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (broke <= 0.03f) return;
        double wide = victimWide();
        FxGeometry.disc(buffer, cam, stage.add(0, 0.08, 0), UPRIGHT,
            (float) (wide * (1.2 + 3.0 * (1 - broke))), 22, WHITE, CYAN, 0.6f * broke * fade, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, stage.add(0, wide * 0.5, 0),
            (float) (wide * (1.0 + 5.0 * (1 - broke))), (float) (wide * 0.1), FOAM, 0.55f * broke * fade, 30);
        // The column of water the blast threw up.
        FxGeometry.cylinder(buffer, cam, stage.add(0, 0.04, 0), stage.add(0, victimTall() * 1.1, 0),
            (float) (wide * 0.8), (float) (wide * 1.5), 16, FOAM, CYAN, 0.40f * broke * fade, 0f);
    }

    /** The face (and the sheet behind it) running across the field. */
    private void renderFront(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < hitTick) return;
        double run = frontRun(t);
        if (run <= 0.05) return;
        double half = crestHalf();
        boolean back = t > surfEnd;
        // On the way back the front fades out as drain climbs to 1.
        float a = (back ? Math.max(0f, 1f - drain) : 1f) * fade;
        if (a <= 0.02f) return;
        double rise = half * 0.16;

        for (int i = 0; i < FRONT_SPANS; i++) {
            double x0 = (i / (double) FRONT_SPANS - 0.5) * 2 * half;
            double x1 = ((i + 1) / (double) FRONT_SPANS - 0.5) * 2 * half;
            // The face, following the floor
            Vec3 p0 = new Vec3(stage.x + runDir.x * run + crossDir.x * x0, frontY[i],
                stage.z + runDir.z * run + crossDir.z * x0);
            Vec3 p1 = new Vec3(stage.x + runDir.x * run + crossDir.x * x1, frontY[i + 1],
                stage.z + runDir.z * run + crossDir.z * x1);
            // Sine of the span position makes the ridge tallest and most opaque in the middle and
            // zero at both ends.
            float edge0 = (float) Math.sin(Math.PI * (i / (double) FRONT_SPANS));
            float edge1 = (float) Math.sin(Math.PI * ((i + 1) / (double) FRONT_SPANS));
            FxGeometry.ridgeSpan(buffer, cam, p0, p1,
                runDir.scale(half * 0.22), runDir.scale(half * 0.22),
                new Vec3(0, rise * edge0, 0), new Vec3(0, rise * edge1, 0),
                FOAM, SEA, 0.6f * edge0 * a, 0.6f * edge1 * a);
            // The sheet trailing behind the face
            Vec3 s0 = new Vec3(stage.x + runDir.x * run * 0.45 + crossDir.x * x0 * 0.85,
                sheetY[i], stage.z + runDir.z * run * 0.45 + crossDir.z * x0 * 0.85);
            Vec3 s1 = new Vec3(stage.x + runDir.x * run * 0.45 + crossDir.x * x1 * 0.85,
                sheetY[i + 1], stage.z + runDir.z * run * 0.45 + crossDir.z * x1 * 0.85);
            FxGeometry.ridgeSpan(buffer, cam, s0, s1,
                runDir.scale(half * 0.45), runDir.scale(half * 0.45),
                new Vec3(0, rise * 0.25 * edge0, 0), new Vec3(0, rise * 0.25 * edge1, 0),
                SEA, DEEP_SEA, 0.3f * edge0 * a, 0.3f * edge1 * a);
        }
    }

    /** Dark pass: shadow inside the curling lip and beneath the dome. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        float c = curled(t);
        if (c > 0.02f && broke < 0.4f) {
            double r = domeRadius();
            double half = crestHalf();
            Vec3 lip = domeCenter().add(runDir.scale(-r * 0.4)).add(0, r * DOME_SQUASH * 0.8, 0);
            // Mirrors the tube in renderCrest, stopping at 80% of its throw and 60% of its fall so
            // the shadow sits inside the lip.
            Vec3 mouthEnd = lip.add(runDir.scale(r * (0.4 + TUBE_THROW * c) * 0.8))
                .subtract(0, r * DOME_SQUASH * (0.8 + 1.6 * c) * 0.6, 0);
            FxGeometry.cylinder(fog, cam, lip, mouthEnd, (float) (half * 0.3), (float) (half * 0.44),
                14, TROUGH, HAZE, 0.7f * c * fade, 0.25f * c * fade);
        }
        // Shadow of the dome on the ground.
        float fill = filled(t);
        if (fill > 0.02f) {
            double r = domeRadius() * fill;
            FxGeometry.disc(fog, cam, stage.add(0, 0.04, 0), UPRIGHT,
                (float) (r * 1.1), 20, TROUGH, HAZE, 0.30f * fill * fade, 0.05f * fill * fade);
        }
    }
}
