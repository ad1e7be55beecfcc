/*
 * Plays a timed effect in four phases, picked by comparing age with four boundaries set in the
 * constructor. It locks brackets around the target's box, spools a strip of cells from the target
 * end toward the caster, reads along the strip while candidate slates are struck out, then carries
 * the surviving slate onto the caster. Every tick, onTick re-measures both boxes, the reach and
 * the strip frame into the cached fields, decays the flash values, and runs one phase action that
 * emits sounds and motes. renderCore draws additive lines and rings, and renderDark draws dark
 * plates. Both passes take their progress from the phase curves spool, head and commit at render
 * time t.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <strong>Conversion</strong>: the caster locks the foe in brackets, spools a strip of
 * grid cells from the foe toward the caster, reads along the strip while striking
 * out candidates one by one until a single survivor remains, and then commits that
 * survivor onto the caster.
 *
 * <p>The survivor is derived from the target id, the duration and the class name at
 * construction, and the strike-outs are spaced evenly over the read window.
 */
final class Conversion2Fx extends AbstractMoveFx {
    /**
     * Colours passed to the FxGeometry and mote calls: bright grid lines, dimmer grid lines, the
     * dark cell body, and struck-out marks.
     */
    private static final int GRID = 0xFFFFFFFF;
    private static final int GRID_DIM = 0xFFBFD6E8;
    private static final int CELL_DARK = 0xFF1A2230;
    private static final int DEAD = 0xFF4A5462;

    /**
     * Phase boundaries in ticks for a fuse of NOMINAL ticks; beat rescales them to the real
     * duration.
     */
    private static final int NOMINAL = 50;
    private static final int LOCK_N = 10;
    private static final int SPOOL_N = 22;
    private static final int READ_N = 36;
    private static final int COMMIT_N = 44;

    /**
     * Number of strip cells drawn by drawCells, and number of slates on the candidate arc, one of
     * which survives.
     */
    private static final int CELLS = 9;
    private static final int CANDIDATES = 8;
    /** Half-angle of the candidate line's arc, in radians. */
    private static final double SLATE_ARC = 0.95;

    /**
     * One bracket per box corner; the clearance and the arm length are fractions of the smallest
     * box edge.
     */
    private static final int BRACKETS = 8;
    private static final double BRACKET_CLEAR = 0.14;
    private static final double BRACKET_ARM = 0.26;

    /**
     * Caster hoops for drawTrace: HOOP_AT gives each hoop's height as a fraction of the caster
     * box, and HULL_CLEAR and HULL_TAPER scale its radius.
     */
    private static final int HULL_HOOPS = 3;
    private static final int HULL_POINTS = 17;
    private static final double HULL_CLEAR = 1.06;
    private static final double HULL_TAPER = 0.74;
    private static final double[] HOOP_AT = {0.30, 0.52, 0.74};

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Phase ends in ticks; each is forced above the previous one in the constructor.
     */
    private final int lockEnd, spoolEnd, readEnd, commitEnd;
    /** The retained candidate. */
    private final int survivor;
    /** Polygon side count per candidate. */
    private final int[] slateSides = new int[CANDIDATES];
    /** Read-step at which each candidate is struck out (survivor: sentinel). */
    private final int[] outAt = new int[CANDIDATES];

    /**
     * Per-tick caches filled by onTick; null or zero means not yet measured, so the getters
     * measure on demand.
     */
    private AABB victimNow, casterNow;
    private double reachNow;
    private Vec3 fromNow, toNow, tanNow, sideNow, upNow;

    /**
     * Brightness pulses set at events and decayed every tick in onTick.
     */
    private float lockFlash;
    private float strikeFlash;
    private float commitFlash;

    /**
     * One-shot guards so each phase's opening sounds play only on its first tick.
     */
    private boolean locked, spooled, reading, committed;

    Conversion2Fx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is the rescaled beat, capped at a tail margin before the duration and then
        // raised to a minimum gap after the previous boundary, so the gap wins over the margin.
        // Duration 50 gives 10, 22, 36, 44; duration 20 gives 4, 9, 17, 20, because the read
        // window is forced to 8 ticks.
        this.lockEnd = Math.max(3, Math.min(this.duration - 12, beat(LOCK_N)));
        this.spoolEnd = Math.max(this.lockEnd + 4, Math.min(this.duration - 8, beat(SPOOL_N)));
        this.readEnd = Math.max(this.spoolEnd + 8, Math.min(this.duration - 5, beat(READ_N)));
        this.commitEnd = Math.max(this.readEnd + 3, Math.min(this.duration - 2, beat(COMMIT_N)));

        // Seed mixed from the target id (0 without a target), the duration and the class-name
        // hash; Java binds + before ^, so the sum is XORed with the name hash.
        long k = (target != null ? target.getId() : 0L) * 0x9E3779B97F4A7C15L
            + duration * 7146057691288625177L ^ getClass().getName().hashCode();
        // Takes the bits from position 29 upward and reduces them to a candidate index from 0 to
        // 7.
        this.survivor = Math.floorMod(k >>> 29, CANDIDATES);

        // Strike-out spreads evenly over the read window. The survivor is never struck.
        int span = Math.max(CANDIDATES, readEnd - spoolEnd);
        int struck = 0;
        for (int i = 0; i < CANDIDATES; i++) {
            // Candidate i gets 3 + i polygon sides, so from 3 to 10.
            this.slateSides[i] = 3 + i;
            if (i == survivor) {
                // The MAX_VALUE sentinel keeps t >= outAt false, so the survivor is never drawn as
                // dead.
                outAt[i] = Integer.MAX_VALUE;
            } else {
                struck++;
                // struck runs from 1 to 7 over the losers, so the last strike lands at seven
                // eighths of the span; the max keeps every strike at least one tick after
                // spoolEnd.
                outAt[i] = spoolEnd + Math.max(1, Math.round(span * struck / (float) CANDIDATES));
            }
        }
    }

    /** Native beat re-mapped to this instance's stretched fuse. */
    private int beat(int nominal) {
        // Scales in proportion and rounds, never below 1; for example, nominal 22 at duration 20
        // gives round(8.8) = 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    /**
     * Normalises v unless its length is near zero, in which case the fallback keeps a usable
     * direction.
     */
    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    // ── endpoints ──────────────────────────────────────────────────────────

    private AABB measureVictim() {
        // Prefers the posed box and falls back to targetBox.
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        Entity user = userEntity();
        // With neither a posed box nor a user entity, uses a 1.2-wide, 1.6-tall box that reaches
        // 1.2 below source and 0.4 above it.
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() {
        return casterNow != null ? casterNow : measureCaster();
    }

    private double measureReach() {
        AABB b = casterBox();
        // The longest edge of the caster box scales every width and offset; a 0.6 by 1.8 by 0.6
        // box gives 1.8, and a degenerate box gives 1.0.
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return longest > 1.0e-3 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Lazily measured read-line geometry: caster at {@code from}, lock at {@code to}. */
    private void measureStrip() {
        // Both ends are pulled in along dir: 0.45 reach ahead of the mouth and 0.3 reach short of
        // impactPoint.
        fromNow = mouth().add(dir.scale(reach() * 0.45));
        toNow = impactPoint.subtract(dir.scale(reach() * 0.3));
        tanNow = unit(toNow.subtract(fromNow), dir);
        // side is perpendicular to tan and UP; if tan is vertical the cross product vanishes, so
        // +Z is used instead. up = side × tan then completes a frame perpendicular to both.
        sideNow = unit(tanNow.cross(UP), new Vec3(0, 0, 1));
        upNow = unit(sideNow.cross(tanNow), UP);
    }

    private Vec3 stripFrom() {
        // Measures only while the cache is empty, such as a render before the first tick; onTick
        // re-measures every tick anyway.
        if (fromNow == null) measureStrip();
        return fromNow;
    }

    private Vec3 stripTo() {
        if (toNow == null) measureStrip();
        return toNow;
    }

    private Vec3 stripTangent() {
        if (tanNow == null) measureStrip();
        return tanNow;
    }

    private Vec3 stripSide() {
        if (sideNow == null) measureStrip();
        return sideNow;
    }

    private Vec3 stripUp() {
        if (upNow == null) measureStrip();
        return upNow;
    }

    private double stripSpan() {
        // The 0.6 floor keeps cells and slates sized when the two ends nearly coincide.
        return Math.max(0.6, stripTo().subtract(stripFrom()).length());
    }

    private double cellHalfLength() {
        // Each cell gets a ninth of the span and fills 84 percent of it, leaving gaps; a span of
        // 4.5 gives a half length of 0.21.
        return stripSpan() / CELLS * 0.42;
    }

    private double cellHalfHeight() {
        // Height is capped at 0.16 reach, so long strips do not produce tall cells.
        return Math.min(cellHalfLength() * 0.8, reach() * 0.16);
    }

    /** Rank of grid cell {@code i}, expressed as its parameter along the strip. */
    private static double cellParam(int i) {
        // Cell centres run from 1/18 for cell 0 to 17/18 for cell 8, with u = 0 at the caster end.
        return (i + 0.5) / (double) CELLS;
    }

    // ── phases ─────────────────────────────────────────────────────────────

    /** Field progress: the grid draws outward along the strip across SPOOL. */
    private float spool(float t) {
        if (t <= lockEnd) return 0;
        // Rises linearly from 0 at lockEnd to 1 at spoolEnd; the divisor floor of 1 prevents
        // division by zero.
        return clamp01((t - lockEnd) / Math.max(1, spoolEnd - lockEnd));
    }

    /** Reader head: lock sits at u=1 (unread), caster at u=0 (transferred). */
    private float head(float t) {
        if (t <= spoolEnd) return 1;
        // Falls linearly from 1 at spoolEnd to 0 at readEnd and stays at 0 afterwards.
        return 1 - clamp01((t - spoolEnd) / Math.max(1, readEnd - spoolEnd));
    }

    /** Commit: 0 holds the candidate line, 1 collapses onto the survivor. */
    private float commit(float t) {
        if (t <= readEnd) return 0;
        // Unlike spool and head, this uses a divisor floor of 2.
        return clamp01((t - readEnd) / Math.max(2, commitEnd - readEnd));
    }

    /** Centre of the candidate line, raised above the strip's midpoint. */
    private Vec3 rankCenter() {
        // Midpoint of the strip, lifted 0.62 reach along the strip's up axis.
        return stripFrom().lerp(stripTo(), 0.5).add(stripUp().scale(reach() * 0.62));
    }

    private double slateRadius() {
        // Radius is the larger of 0.45 reach and a fifth of the strip span.
        return Math.max(reach() * 0.45, stripSpan() * 0.2);
    }

    /** Candidate {@code i}'s drawn position at local time {@code t}. */
    private Vec3 slateAt(int i, float t) {
        // Spreads the eight candidates at equal angles from -0.95 to 0.95 rad. sin sets the offset
        // along the tangent, and (cos - 1) drops the outer slates below the centre, by about 0.146
        // radius for the end slates since cos 0.95 is about 0.58.
        double a = -SLATE_ARC + 2.0 * SLATE_ARC * (i / (double) (CANDIDATES - 1));
        Vec3 on = rankCenter()
            .add(stripTangent().scale(Math.sin(a) * slateRadius()))
            .add(stripUp().scale((Math.cos(a) - 1) * slateRadius() * 0.35));
        if (i != survivor) {
            return on;
        }
        // The survivor bears over from the rank to the caster's end of the strip.
        float c = commit(t);
        // Smoothstep c²(3 - 2c) eases the survivor toward stripFrom: at c = 0.5 it is halfway
        // there, and at c = 1 it sits on stripFrom.
        return c <= 0 ? on : on.lerp(stripFrom(), c * c * (3 - 2 * c));
    }

    private double slateHalf() {
        // Slate half size is capped at 0.2 reach.
        return Math.min(slateRadius() * 0.3, reach() * 0.2);
    }

    // ── simulation ─────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // Refreshing the caches first means every phase action this tick works from the same
        // geometry.
        this.victimNow = measureVictim();
        this.casterNow = measureCaster();
        this.reachNow = measureReach();
        measureStrip();
        // Flashes decay geometrically; a lockFlash of 1 falls to 0.85 and then 0.7225.
        lockFlash *= 0.85f;
        strikeFlash *= 0.82f;
        commitFlash *= 0.88f;

        // One action runs per tick; every tick after readEnd runs commitAct, including ticks past
        // commitEnd.
        if (age <= lockEnd) {
            lockAct();
        } else if (age <= spoolEnd) {
            spoolAct();
        } else if (age <= readEnd) {
            readAct();
        } else {
            commitAct();
        }
    }

    private void lockAct() {
        if (!locked) {
            locked = true;
            channelSelf(Math.max(6, duration - 6f));
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 0.7f);
            sound(victim().getCenter(), SoundEvents.GLASS_PLACE, 0.4f, 1.35f);
        }
        // Keeps lockFlash at 0.5 or above throughout the lock phase.
        lockFlash = Math.max(lockFlash, 0.5f);
        if (age % 2 == 0) {
            AABB v = victim();
            // ny is lock progress from 0 to 1; it sets both the rising pitch (0.85 to 1.55) and
            // the mote's height on the victim box.
            double ny = clamp01((float) age / Math.max(1, lockEnd));
            sound(v.getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.85f + (float) ny * 0.7f);
            // Cells march up the body as the field sets around them.
            Vec3 at = new Vec3(v.getCenter().x, v.minY + ny * v.getYsize(), v.getCenter().z);
            // The mote is pushed out from the box's vertical centre line along a jittered
            // direction, by 0.55 of the wider horizontal extent.
            mote(at.add(unit(jitter(1.0), UP).scale(Math.max(v.getXsize(), v.getZsize()) * 0.55)),
                jitter(0.012), 8, (float) (reach() * 0.022), GRID, GRID_DIM, 0f, 0.93f);
        }
        // The lock completes only on the lockEnd tick, with a full flash.
        if (age == lockEnd) {
            lockFlash = 1f;
            sound(victim().getCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.15f);
        }
    }

    private void spoolAct() {
        if (!spooled) {
            spooled = true;
            sound(stripTo(), SoundEvents.COPPER_HIT, 0.38f, 1.2f);
        }
        float k = spool(age);
        // The edge races outward from the lock toward the caster.
        Vec3 edge = stripTo().lerp(stripFrom(), k);
        if (age % 2 == 0) {
            sound(edge, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.1f + k * 0.55f);
            // Motes start at a random height within the cell half height and drift back toward the
            // lock along the negative tangent.
            mote(edge.add(stripUp().scale(cellHalfHeight() * (rnd.nextDouble() * 2 - 1))),
                stripTangent().scale(-0.02).add(jitter(0.01)), 8, (float) (reach() * 0.02),
                GRID_DIM, GRID, 0f, 0.94f);
        }
        if (age == spoolEnd) {
            sound(stripFrom(), SoundEvents.GLASS_PLACE, 0.42f, 1.55f);
            sound(rankCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.3f);
        }
    }

    private void readAct() {
        if (!reading) {
            reading = true;
            sound(stripTo(), SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 1.05f);
        }
        float h = head(age);
        // As h falls from 1 to 0, the bar moves from the lock toward the caster and the pitch
        // climbs by up to 0.75.
        Vec3 bar = stripFrom().lerp(stripTo(), h);

        if (age % 2 == 0) {
            sound(bar, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 0.95f + (1f - h) * 0.75f);
            mote(bar.add(stripUp().scale(cellHalfHeight() * 1.2 * (rnd.nextDouble() * 2 - 1))),
                jitter(0.014), 7, (float) (reach() * 0.02), GRID, GRID_DIM, 0f, 0.94f);
        }

        // Strike-out events: the losers dim at their moments and shed motes.
        for (int i = 0; i < CANDIDATES; i++) {
            // Strike ticks fall strictly between spoolEnd and readEnd, so this is the only place
            // they are checked; the survivor's sentinel never matches.
            if (age == outAt[i]) {
                strikeFlash = 1f;
                Vec3 at = slateAt(i, age);
                // Higher candidate indices strike with a lower bass pitch.
                sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f, 0.95f - i * 0.05f);
                sound(at, SoundEvents.GLASS_HIT, 0.24f, 1.4f + rnd.nextFloat() * 0.3f);
                for (int m = 0; m < 4; m++) {
                    mote(at.add(jitter(slateHalf() * 0.8)),
                        unit(jitter(1.0), UP).scale(0.02 + rnd.nextDouble() * 0.02),
                        9 + rnd.nextInt(5), (float) (reach() * 0.018), DEAD, GRID_DIM, 0.0015f, 0.94f);
                }
            }
        }

        if (age == readEnd) {
            // Marks the survivor at the tick the read completes.
            sound(slateAt(survivor, age), SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.35f);
            sound(slateAt(survivor, age), SoundEvents.NOTE_BLOCK_PLING.value(), 0.44f, 1.2f);
        }
    }

    private void commitAct() {
        // One-shot burst on the first commit tick: full commitFlash, chimes at the mouth, and the
        // traumaNear call.
        if (!committed) {
            committed = true;
            commitFlash = 1f;
            sound(mouth(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.55f, 1.3f);
            sound(mouth(), SoundEvents.BEACON_ACTIVATE, 0.42f, 1.45f);
            traumaNear(0.06f, 14);
        }
        // Every second tick a mote starts on the caster's body with a small upward drift.
        if (age % 2 == 0) {
            // Motes settle onto the caster's body.
            mote(onCasterBody(), new Vec3(0, 0.026, 0).add(jitter(0.016)),
                12 + rnd.nextInt(6), (float) (reach() * 0.02), GRID, GRID_DIM, -0.001f, 0.95f);
        }
    }

    // ── additive pass ──────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing additive is drawn once fade is at or below 0.03.
        if (fade <= 0.03f) return;
        drawBrackets(buffer, cam, camLeft, camUp, t);
        drawStripLight(buffer, cam, camLeft, camUp, t);
        drawSlateMarks(buffer, cam, t);
        drawTrace(buffer, cam, camLeft, camUp, t);
    }

    /** Lock brackets about the foe; a band climbs its height while the field sets. */
    private void drawBrackets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // out equals 1 - commit(t), so the brackets fade out over the commit window.
        float out = t <= readEnd ? 1f : 1f - clamp01((t - readEnd) / Math.max(2, commitEnd - readEnd));
        float a = (0.30f + 0.25f * lockFlash) * out * fade;
        if (a <= 0.02f) return;

        AABB v = victim();
        // Inflates the victim box by 14 percent of its smallest edge; the arms are 26 percent of
        // the smallest inflated edge.
        double clear = Math.min(v.getXsize(), Math.min(v.getYsize(), v.getZsize())) * BRACKET_CLEAR;
        AABB b = v.inflate(clear);
        double arm = Math.min(b.getXsize(), Math.min(b.getYsize(), b.getZsize())) * BRACKET_ARM;
        float w = (float) (reach() * 0.022);

        for (int i = 0; i < BRACKETS; i++) {
            // Bits 0, 1 and 2 of i pick the min or max face on X, Y and Z, so the eight values
            // cover all corners, with arms pointing inward; for example, i = 5 sits at maxX, minY,
            // maxZ with arms -arm, +arm, -arm.
            double x = (i & 1) == 0 ? b.minX : b.maxX;
            double y = (i & 2) == 0 ? b.minY : b.maxY;
            double z = (i & 4) == 0 ? b.minZ : b.maxZ;
            double sx = (i & 1) == 0 ? arm : -arm;
            double sy = (i & 2) == 0 ? arm : -arm;
            double sz = (i & 4) == 0 ? arm : -arm;
            Vec3 c = new Vec3(x, y, z);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c, c.add(sx, 0, 0), w, GRID, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c, c.add(0, sy, 0), w, GRID, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c, c.add(0, 0, sz), w, GRID_DIM, a * 0.7f);
        }

        // During the lock a horizontal ring climbs from the bottom to the top of the inflated box,
        // following the mote height in lockAct.
        if (t <= lockEnd) {
            double ny = clamp01(t / Math.max(1, lockEnd));
            double r = Math.max(b.getXsize(), b.getZsize()) * 0.5;
            FxGeometry.ringDir(buffer, cam, v.getCenter().x, b.minY + ny * b.getYsize(), v.getCenter().z,
                UP, (float) r, (float) (reach() * 0.03), GRID_DIM, 0.30f * fade, 26);
        }
    }

    /** The strip as light: a bracketed ribbon that runs lock→caster. */
    private void drawStripLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = spool(t);
        if (k <= 0.01f) return;
        float out = t <= readEnd ? 1f : 1f - clamp01((t - readEnd) / Math.max(2, commitEnd - readEnd));
        float a = 0.34f * out * fade;
        if (a <= 0.02f) return;

        Vec3 from = stripFrom();
        Vec3 to = stripTo();
        Vec3 up = stripUp();
        // The rails grow from the lock end toward the caster with spool progress, tracing the same
        // edge as spoolAct.
        Vec3 drawnEnd = to.lerp(from, k);
        double hh = cellHalfHeight();
        float w = (float) (reach() * 0.016);

        // Two rails at plus and minus the cell half height frame the cells drawn in renderDark.
        FxGeometry.segment(buffer, cam, camLeft, camUp, to.add(up.scale(hh)), drawnEnd.add(up.scale(hh)),
            w, GRID_DIM, a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, to.subtract(up.scale(hh)), drawnEnd.subtract(up.scale(hh)),
            w, GRID_DIM, a);

        // The reader head shows at the line while it reads.
        if (t > spoolEnd && t <= readEnd + 2) {
            // After readEnd, head is 0, so for two more ticks the bar rests at the caster end.
            float h = head(t);
            Vec3 bar = from.lerp(to, h);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                bar.add(up.scale(hh * 1.35)), bar.subtract(up.scale(hh * 1.35)),
                (float) (reach() * 0.032), GRID, (0.7f + 0.3f * strikeFlash) * fade);
            // The ring's axis is the tangent, so it circles the strip at the bar; the bar itself
            // brightens with strikeFlash.
            FxGeometry.ringDir(buffer, cam, bar.x, bar.y, bar.z, stripTangent(),
                (float) (hh * 1.5), (float) (reach() * 0.02), GRID, 0.35f * fade, 16);
        }
    }

    /** The candidate rank: a ring and an inner face at every slate. */
    private void drawSlateMarks(VertexConsumer buffer, Vec3 cam, float t) {
        if (t <= lockEnd) return;
        // Slates fade in over the spool window, with a divisor floor of 2.
        float in = clamp01((t - lockEnd) / Math.max(2, spoolEnd - lockEnd));
        Vec3 axis = stripSide();
        double half = slateHalf();

        for (int i = 0; i < CANDIDATES; i++) {
            // The survivor never counts as dead because of its sentinel; its alpha skips the dead
            // branch and adds the commitFlash pulse.
            boolean dead = t >= outAt[i];
            float a = (dead ? 0.16f : 0.46f) * in * fade;
            if (i == survivor) {
                a = (0.46f + 0.35f * commitFlash) * in * fade;
            }
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = slateAt(i, t);
            int c = dead ? DEAD : GRID;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
                (float) (half * 0.86), (float) (half * 0.16), c, a, 18);
            // Faint inner face inside the ring.
            FxGeometry.disc(buffer, cam, at, axis, (float) (half * 0.6), slateSides[i],
                dead ? DEAD : GRID_DIM, c, a * 0.55f, a * 0.25f);
        }
    }

    /** Ghost hoops wrapping the caster once the survivor bears over. */
    private void drawTrace(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hoops appear once commit passes 0.02, brightening with commit progress plus the
        // commitFlash pulse.
        float c = commit(t);
        if (c <= 0.02f) return;
        float a = (0.26f * c + 0.30f * commitFlash) * fade;
        // One point array serves all three hoops; each pass overwrites every point before the
        // ribbon call.
        Vec3[] hoop = new Vec3[HULL_POINTS];
        for (int h = 0; h < HULL_HOOPS; h++) {
            double ny = HOOP_AT[h];
            for (int i = 0; i < HULL_POINTS; i++) {
                // The angle 2π·i/16 makes point 16 repeat point 0, which closes the loop.
                hoop[i] = userHull(Math.PI * 2 * i / (HULL_POINTS - 1), ny);
            }
            float w = (float) (reach() * 0.028);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, hoop, w, w, GRID, GRID_DIM, a, a * 0.6f);
        }
    }

    private Vec3 userHull(double yaw, double ny) {
        AABB b = casterBox();
        // Ellipse half axes are the box half widths, at least 0.18, scaled by 1.06.
        double hx = Math.max(0.18, b.getXsize() * 0.5) * HULL_CLEAR;
        double hz = Math.max(0.18, b.getZsize() * 0.5) * HULL_CLEAR;
        double lat = (ny - 0.5) * Math.PI;
        // The taper narrows hoops away from mid height: ny 0.5 gives w = 1, ny 0.30 gives about
        // 0.95, and w never drops below 0.74.
        double w = HULL_TAPER + (1 - HULL_TAPER) * Math.max(0.0, Math.cos(lat));
        return new Vec3(b.getCenter().x + Math.cos(yaw) * hx * w,
            b.minY + ny * b.getYsize(),
            b.getCenter().z + Math.sin(yaw) * hz * w);
    }

    // ── fog-matched occluder ───────────────────────────────────────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing dark is drawn once fade is at or below 0.03.
        if (fade <= 0.03f) return;
        drawCells(fog, cam, t);
        drawSlates(fog, cam, t);
    }

    /** Grid cells on the strip: dark, grid-lined, raised — the transfer between lock and caster. */
    private void drawCells(VertexConsumer fog, Vec3 cam, float t) {
        float k = spool(t);
        if (k <= 0.01f) return;
        // Same fade over the commit window as the brackets and rails.
        float out = t <= readEnd ? 1f : 1f - clamp01((t - readEnd) / Math.max(2, commitEnd - readEnd));
        if (out <= 0.02f) return;

        Vec3 from = stripFrom();
        Vec3 to = stripTo();
        Vec3 tan = stripTangent();
        Vec3 up = stripUp();
        double hl = cellHalfLength();
        double hh = cellHalfHeight();
        float h = head(t);

        for (int i = 0; i < CELLS; i++) {
            double u = cellParam(i);
            // A cell appears once 1 - u ≤ k, so cells near the lock show first: cell 8 at k ≈
            // 0.056, and cell 0 only near k ≈ 0.944.
            if (1.0 - u > k) {
                continue; // not yet set
            }
            Vec3 at = from.lerp(to, u);
            // A cell counts as read once the head has passed it.
            boolean read = u >= h;
            // Unread cells flicker with a per-cell phase offset of 1.7 rad; read cells stay steady
            // and brighter.
            float flick = read ? 1f : 0.55f + 0.45f * (float) Math.sin(t * 0.9 + i * 1.7);
            int face = read ? GRID_DIM : FxGeometry.lerpColor(CELL_DARK, GRID_DIM, 0.35f);
            float a = (read ? 0.85f : 0.62f * flick) * out * fade;

            plate(fog, cam, at, tan, up, hl, hh, face, CELL_DARK, a);
            // Grid posts ride the rim.
            double sh = hh * 0.22;
            // Two small posts sit 0.648 of the half height above and below the cell centre, each
            // 0.286 of it long and 0.22 of it high.
            plate(fog, cam, at.add(up.scale(hh - sh * 1.6)), tan, up, sh * 1.3, sh, CELL_DARK, CELL_DARK, a);
            plate(fog, cam, at.subtract(up.scale(hh - sh * 1.6)), tan, up, sh * 1.3, sh, CELL_DARK, CELL_DARK, a);
        }
    }

    /** Slate frames: dark flags at every candidate; strike-outs carry a slash. */
    private void drawSlates(VertexConsumer fog, Vec3 cam, float t) {
        if (t <= lockEnd) return;
        // Same fade-in as drawSlateMarks.
        float in = clamp01((t - lockEnd) / Math.max(2, spoolEnd - lockEnd));
        Vec3 tan = stripTangent();
        Vec3 up = stripUp();
        double half = slateHalf();

        for (int i = 0; i < CANDIDATES; i++) {
            boolean dead = t >= outAt[i];
            float a = (dead ? 0.55f : 0.80f) * in * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = slateAt(i, t);
            // Each slate plate spans the tangent and up axes, so it faces along stripSide like the
            // rings.
            plate(fog, cam, at, tan, up, half, half, dead ? CELL_DARK : GRID_DIM, CELL_DARK, a);
            if (dead) {
                // The slash lies along the tangent-plus-up diagonal; since tan and up are
                // perpendicular unit vectors, up - tan is perpendicular to it. It is 1.3 half
                // sizes long and 0.1 thick.
                Vec3 d = tan.scale(half * 0.95).add(up.scale(half * 0.95));
                plate(fog, cam, at, unit(d, tan), unit(up.scale(half).subtract(tan.scale(half)), up),
                    half * 1.3, half * 0.1, GRID, GRID, a * 0.9f);
            }
        }
    }

    /** A quad centred at {@code at}, sized along {@code along} and {@code up}, shaded from edge to face. */
    private static void plate(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 along, Vec3 up,
                              double halfLong, double halfHigh, int face, int edge, float alpha) {
        // p0 to p3 go round the quad; p0 and p3 on the negative-along side take the edge colour
        // and p1 and p2 the face colour, so the shading runs across the along axis.
        Vec3 la = along.scale(halfLong);
        Vec3 lu = up.scale(halfHigh);
        Vec3 p0 = at.subtract(la).subtract(lu);
        Vec3 p1 = at.add(la).subtract(lu);
        Vec3 p2 = at.add(la).add(lu);
        Vec3 p3 = at.subtract(la).add(lu);
        FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, edge, alpha,
            p1.x, p1.y, p1.z, face, alpha, p2.x, p2.y, p2.z, face, alpha,
            p3.x, p3.y, p3.z, edge, alpha);
    }
}
