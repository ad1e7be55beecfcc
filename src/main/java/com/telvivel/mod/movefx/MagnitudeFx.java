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
 * MAGNITUDE - earth / seismic. The caster stamps the ground, then a stepped
 * column of plates rises level by level over them while ridges of rock swell
 * outward along the ground. When the top ridge reaches the target (or the hold
 * runs out) the stack buckles: a crest of stone bursts up at the target's feet,
 * slams it, and the plates then go out one by one from the top.
 */
final class MagnitudeFx extends AbstractMoveFx {

    private static final int EARTH = 0xFF6B5333, EARTH_DARK = 0xFF241B10;
    private static final int PLATE_GREY = 0xFF6E6A60, PLATE_DARK = 0xFF2B2822;
    private static final int DUST = 0xFF8E7B5E, DUST_PALE = 0xFFD9C49C;

    /** Cast timeline in nominal 20 Hz ticks at duration 54. */
    private static final int NOMINAL = 54;
    private static final int BUILD_START_N = 16;   // plates start rising
    private static final int COUNT_END_N = 30;     // last plate locks
    private static final int DECAY_N = 42;         // first plate breaks loose

    /** Plate level count. */
    private static final int MIN_LEVELS = 4, LEVEL_SPREAD = 5;   // 4..8
    /** Ticks after the stack is whole before it can buckle under its own weight,
     *  so a counted-out cast always releases on its own. */
    private static final int BUCKLE_GRACE = 8;
    /** Ticks between successive plates going out once the stack gives. */
    private static final int DECAY_GAP = 2;

    /** Ticks the struck plate takes to crest and crumble into the ground: it
     *  rises fast, hangs a beat, then settles away. */
    private static final int CREST_RISE = 4, CREST_HOLD = 4, CREST_FALL = 6;

    /** Segments per ridge ring. */
    private static final int RIDGE_SEGMENTS = 24;
    /** Cap on rings in the air at once. */
    private static final int MAX_RIDGES = 8;
    /** Ring speed, blocks/tick - outward along the ground to the foe. */
    private static final double RIDGE_SPEED = 0.55;

    /** Raised-plate rungs: a stepped column over the epicentre. */
    private static final int RUNG_SEGMENTS = 12;
    private static final int RUNG_FACES = 4;

    /** One sustained ground ring, born each time a shockwave throws out. */
    private static final class Ridge {
        int born;
        int level;       // 0 for the caster's stamp, else the plate level
        boolean falling; // throwing out because a plate broke loose
    }

    private final List<Ridge> ridges = new ArrayList<>();

    /** Ground point under the caster's feet. */
    private final Vec3 epicenter;
    /** Swells travel out this far along the ground, to the foe. */
    private final double reach;
    /** Half-width of the target's footprint, in blocks. */
    private final double hw;

    /** Plate levels this cast rises to, and the height of the stepped column. */
    private final int levels;
    private final double casterH;
    /** Where the struck plate rises: the target's feet, fixed once the stack
     *  buckles. */
    private Vec3 crestAt;
    /** The ridge that aligns with the struck plate, kept to stop when it bursts. */
    private Ridge topRidge;

    private int level;
    private int wentOut;
    /** Ticks: the ticks each level snaps up, the tick the stack is whole, the
     *  tick it buckles, the tick it breaks. */
    private final int[] stepAt;
    private int buildStart, countEnd, buckleBy, brokeAt, hitAt, decayAt;
    /** Ticks between successive plates going out; 1 when little of the cast
     *  is left. */
    private int decayGap = DECAY_GAP;
    /** Whether the stack has buckled. */
    private boolean broke;

    MagnitudeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Under the caster, at the target's ground level.
        this.epicenter = new Vec3(source.x, targetBox.minY, source.z);
        // The target's feet; followed until the stack buckles.
        this.crestAt = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        // At least 11 blocks, and well past the target.
        this.reach = Math.max(11.0, epicenter.distanceTo(crestAt) * 1.7);
        // Never below 0.55, so a thin target still gets a visible crest.
        this.hw = Math.max(0.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        // The caster's height above the ground, clamped.
        this.casterH = Math.max(1.2, Math.min(5.0, Math.abs(source.y - epicenter.y)));

        this.levels = MIN_LEVELS + rnd.nextInt(LEVEL_SPREAD);
        this.stepAt = new int[levels];
        // Ends at least 12 ticks before the cast does, leaving room for the buckle, the landing
        // and the decay. At duration 54 this gives beat(30) = 30.
        this.countEnd = Math.min(duration - 12, Math.max(8, beat(COUNT_END_N)));
        // The earliest the build can open, leaving room for a plate to rise into
        // every level before the count closes.
        int buildFloor = Math.max(2, beat(BUILD_START_N));
        // Clamped to countEnd - levels - 1 so each level can take its own tick before countEnd.
        // With countEnd 30, 8 levels and a floor of 16, the build opens at tick 16. It never opens
        // before tick 1.
        this.buildStart = Math.max(1, Math.min(countEnd - levels - 1, buildFloor));
        // A full hold reads as the stack buckling under its own weight; without
        // it the cast counts out and the stack simply falls.
        this.buckleBy = Math.max(countEnd + 1, Math.min(duration - 10, countEnd + BUCKLE_GRACE));
        // Set past the last tick so neither the landing nor the decay can fire until buckle()
        // schedules them.
        this.hitAt = duration + 1;
        this.decayAt = duration + 1;

        // Levels snap up evenly across the build, strictly increasing so a
        // cramped window doesn't stack plates in one tick, capped at countEnd.
        int prev = buildStart;
        for (int i = 0; i < levels; i++) {
            int idx = i + 1;
            // Spaces the steps evenly. With buildStart 16, countEnd 30 and 4 levels, the steps
            // fall on ticks 20, 23, 27 and 30 (16 + round(idx*14/4)).
            int at = buildStart + Math.round((float) (idx * (countEnd - buildStart)) / (float) levels);
            // Forces each step one tick past the previous one. The cap below may still give later
            // steps the same tick; the while loop in onTick then raises them all in that one tick.
            at = Math.max(prev + 1, at);
            stepAt[i] = Math.min(countEnd, at);
            prev = at;
        }
    }

    /** Scale a 20 Hz beat to this fx's duration. */
    private int beat(int nominalTick) {
        // The float divide rounds instead of truncating. At duration 27 a nominal 16 becomes 8.
        // The result is never below 1.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    @Override protected void onMissed() {
        // Until the stack buckles, follow the target's last position.
        if (!broke) crestAt = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** How fast a ring travels. A loaded stack throws harder, fanning a little
     *  more as it grows. */
    private double ridgeSpeed(int lvl) { return RIDGE_SPEED * (1.0 + 0.22 * lvl); }

    /** Current radius of a ring. */
    private double ridgeRadius(Ridge r, float tick) { return Math.max(0.2, (tick - r.born) * ridgeSpeed(r.level)); }

    /** Ring height grows with the level it came from and eases off with distance. */
    private double ridgeHeight(Ridge r, float tick) {
        double h = 0.35 + 0.22 * r.level;
        float along = clamp01((float) (ridgeRadius(r, tick) / reach));
        return h * (1.0 - along * 0.45);   // softer as it vents outward
    }

    /** Ring thickness, scaled by the caster's height. */
    private double ridgeThickness() {
        return Math.max(0.5, casterH * 0.45);
    }

    /** Radius of the impact crest at the struck plate. */
    private double crestRadius() { return hw * (1.2 + 0.12 * levels); }

    /** Throw one ring from the epicentre out along the ground. */
    private Ridge throwRidge(int lvl, boolean falling) {
        // Evicts the oldest ring once MAX_RIDGES are alive. If the top ridge gets evicted, its
        // burst cut-out stops drawing.
        if (ridges.size() >= MAX_RIDGES) ridges.remove(0);
        Ridge r = new Ridge();
        r.born = age;
        r.level = lvl;
        r.falling = falling;
        ridges.add(r);
        return r;
    }

    /** Rungs lit at {@code tick}: rise with the stack, fall live as plates break. */
    private int litRungs(float tick) {
        // Before the decay starts, every raised plate is lit. After that, each plate that has gone
        // out is removed, never falling below zero.
        if (tick < decayAt) return level;
        return Math.max(0, level - wentOut);
    }

    /** Height of rung {@code i}'s underside. The column steps upward as it builds. */
    private double rungY(int i) {
        return epicenter.y + casterH * 1.15 + i * Math.max(0.55, casterH * 0.4);
    }

    /** Radius of rung {@code i} - wider toward the top. */
    private double rungRadius(int i) {
        return Math.max(1.1, casterH * (0.55 + 0.22 * i));
    }

    /** Crest envelope (0..1) at {@code tick}: crest, hold, crumble back down. */
    private float crest(float tick) {
        // Stays 0 until the buckle. brokeAt is only meaningful once broke is set.
        if (!broke || tick < brokeAt) return 0;
        float t = tick - brokeAt;
        if (t <= CREST_RISE) {
            float k = t / CREST_RISE;
            // Ease-out over the rise: 1-(1-k)^2 gives 0.75 halfway through. Then it holds at 1 for
            // CREST_HOLD ticks and falls linearly over CREST_FALL.
            return 1.0f - (1.0f - k) * (1.0f - k);
        }
        if (t <= CREST_RISE + CREST_HOLD) return 1;
        return Math.max(0, 1.0f - (t - CREST_RISE - CREST_HOLD) / (float) CREST_FALL);
    }

    @Override protected void onTick() {
        // age is expected to start at 1. On a later first tick the stamp would never fire.
        if (age == 1) stamp();

        // Two quiet jolts as the caster stamps, then the square settles.
        if (age == 2 || age == 3) throwRidge(0, false);

        // THROW: the square falls to the ground and holds, scattering sand.
        if (age <= buildStart) {
            traumaNear(0.06f, 30);
            if (age % 3 == 0) {
                Vec3 rim = MoveFxDraw.onFlatRing(epicenter, (float) (0.6 + rnd.nextDouble() * 3.0),
                        rnd.nextDouble() * Math.PI * 2.0);
                puff(rim.add(0, 0.06, 0), new Vec3(0, 0.03, 0), 22 + rnd.nextInt(10),
                        0.26f, 0.04f, DUST, 0.20f);
            }
            if (age % 5 == 0) sound(epicenter, SoundEvents.TUFF_BREAK, 0.35f, 0.55f + rnd.nextFloat() * 0.15f);
            return;
        }

        // CLAP x N: plates rise and lock, one each.
        if (age <= countEnd) {
            braceSelf(0.5f);
            // The loop, rather than a single if, catches up on every step due by this tick. This
            // covers steps capped to the same tick and ticks that were skipped.
            while (level < levels && age >= stepAt[level]) {
                level++;
                step(level);
            }
            if (age % 4 == 0) sound(epicenter, SoundEvents.GRAVEL_BREAK, 0.3f + 0.08f * level, 0.55f);
            if (age % 2 == 0) {
                Vec3 rim = MoveFxDraw.onFlatRing(epicenter, (float) (0.8 + rnd.nextDouble() * 4.0),
                        rnd.nextDouble() * Math.PI * 2.0);
                puff(rim.add(0, 0.06, 0), new Vec3(0, 0.035 + 0.01 * level, 0), 24 + rnd.nextInt(10),
                        0.30f, 0.05f, DUST, 0.22f);
            }
            return;
        }

        // The stack buckles once the top ridge has travelled as far as the
        // target, or when the hold runs out.
        if (!broke) {
            // With no top ridge the distance counts as 0, so only the hold timeout can cause the
            // buckle.
            double done = topRidge == null ? 0 : ridgeRadius(topRidge, age);
            // Either condition fires buckle() exactly once, because it sets broke.
            if (age >= buckleBy || done >= epicenter.distanceTo(crestAt)) {
                buckle();
            }
        }
        // This only matches on the exact tick, so hitAt must land on a tick that onTick sees.
        if (broke && age == hitAt) land();

        // The plates go out one by one, the column shortening from the top as each
        // settles into the rubble it strikes.
        if (age >= decayAt && wentOut < level && (age - decayAt) % decayGap == 0) {
            // The topmost remaining plate goes first. For example, with 6 levels and 2 already
            // gone, level index 3 goes out.
            int lvl = level - wentOut - 1;   // topmost plate goes out first
            wentOut++;
            throwRidge(Math.max(0, lvl), true);
            sound(epicenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.5f + 0.06f * lvl);
            sound(epicenter, SoundEvents.TUFF_BREAK, 0.3f, 0.6f);
            for (int i = 0; i < 4; i++) {
                Vec3 rim = MoveFxDraw.onFlatRing(epicenter, (float) (0.5 + rnd.nextDouble() * 2.5),
                        rnd.nextDouble() * Math.PI * 2.0);
                puff(rim.add(0, 0.05, 0), new Vec3(0, 0.025, 0), 22 + rnd.nextInt(10),
                        0.24f, 0.035f, DUST, 0.18f);
            }
        }

        // Drops rings that have travelled past reach. renderDark also skips them in case a partial
        // tick pushes one over.
        Iterator<Ridge> it = ridges.iterator();
        while (it.hasNext()) if (ridgeRadius(it.next(), age) > reach) it.remove();
    }

    // ---- cast beats ----

    /** The caster stamps the square down under their feet. */
    private void stamp() {
        stompSelf(0.0f);
        sound(epicenter, SoundEvents.RAVAGER_STEP, 0.85f, 0.45f);
        sound(epicenter, SoundEvents.ANVIL_LAND, 0.7f, 0.45f);
        sound(epicenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.5f);
        traumaNear(0.18f, 30);
        throwRidge(0, false);
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(epicenter.add(dir.scale(hw * 0.8)).add(0, 0.08, 0),
                    dir.scale(0.05 + 0.05 * rnd.nextDouble()).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.05f, DUST, 0.26f);
        }
    }

    /** One plate rises and locks into the stack. Plates arrive with a hollow
     *  ring-knock, the larger slab pooling a wider swell and more dust as it
     *  climbs the stack. */
    private void step(int lvl) {
        Ridge r = throwRidge(lvl, false);
        // Only the step that completes the stack sets topRidge. The buckle check measures its
        // travel.
        if (lvl == levels) {
            topRidge = r;   // the highest ring is what aligns with the struck plate
            stompSelf(0.0f);
        }
        sound(epicenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f + 0.08f * lvl, 0.5f + 0.06f * lvl);
        sound(epicenter, SoundEvents.STONE_BREAK, 0.45f + 0.08f * lvl, 0.45f);
        traumaNear(0.10f + 0.08f * lvl, 34);

        // A fine ring of grit spins out around the new lip of the column.
        Vec3 lip = new Vec3(epicenter.x, rungY(lvl - 1), epicenter.z);
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI * 2.0 / 8.0);
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(lip.add(dir.scale(rungRadius(lvl - 1))),
                    dir.scale(0.02).add(0, 0.02, 0),
                    14 + rnd.nextInt(8), 0.045f, DUST_PALE, DUST, 0.004f, 0.96f);
        }
    }

    /** The stack gives way: the crest rises at the target's feet and the
     *  landing and plate decay are scheduled. */
    private void buckle() {
        this.broke = true;
        this.brokeAt = age;
        // The crest position is frozen here. onMissed stops following the target once broke is
        // set.
        this.crestAt = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        // The plate lands a beat after the crest starts to rise - it visibly
        // builds, holds, and only then drops on them.
        this.hitAt = Math.max(age + 1, Math.min(duration - 4, age + 4));
        // Plates start going out after the landing, early enough that every
        // level still fits before the cast ends.
        int decayEarliest = hitAt + 1;
        // The decay starts after the landing, at beat(DECAY_N) or 4 ticks after the landing,
        // whichever is later. It is pulled earlier so that levels*2 ticks still fit before the
        // end, and it never starts before hitAt + 1.
        this.decayAt = Math.max(decayEarliest,
                Math.min(duration - levels * 2 - 1, Math.max(hitAt + 4, beat(DECAY_N))));
        // Space the live levels across whatever is left of the cast so every plate
        // still goes out, however soon the crest runs off the field.
        this.decayGap = decayAt + levels * 2 >= duration ? 1 : DECAY_GAP;

        sound(crestAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.42f);
        sound(crestAt, SoundEvents.STONE_BREAK, 0.95f, 0.4f);
        sound(crestAt, SoundEvents.GRAVEL_BREAK, 0.85f, 0.45f);
        traumaNear(0.25f + 0.04f * levels, 40);

        for (int i = 0; i < 24; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(crestAt.add(dir.scale(hw * (1.2 + 0.7 * rnd.nextDouble()))).add(0, 0.1, 0),
                    dir.scale(0.08 + 0.08 * rnd.nextDouble()).add(0, 0.05, 0),
                    28 + rnd.nextInt(14), 0.44f, 0.07f, DUST, 0.36f);
        }
    }

    /** The struck plate buries itself into the ground at the target's feet: the
     *  slam, and a burst of grit where it settles in. */
    private void land() {
        strikeTarget(1.5f, React.KNOCKDOWN);
        traumaNear(0.55f + 0.05f * levels, 44);
        sound(crestAt, SoundEvents.ANVIL_LAND, 0.95f, 0.42f);
        sound(crestAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
        sound(crestAt, SoundEvents.STONE_BREAK, 0.8f, 0.5f);
        for (int i = 0; i < 26; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(crestAt.add(dir.scale(hw * 1.1)).add(0, 0.1, 0),
                    dir.scale(0.10 + 0.16 * rnd.nextDouble()).add(0, 0.16 + 0.18 * rnd.nextDouble(), 0),
                    18 + rnd.nextInt(12), 0.055f, DUST_PALE, DUST, 0.034f, 0.96f);
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tick) {
        // The raised column, plates stepping upward above the epicentre.
        int lit = litRungs(tick);
        for (int i = 0; i < lit; i++) {
            float r = (float) rungRadius(i);
            FxGeometry.ring(buffer, cam, epicenter.x, rungY(i), epicenter.z,
                    r, r * 0.16f, DUST_PALE, 0.42f * fade, 24);
        }

        // Impact crest rising from the struck plate.
        float crest = crest(tick);
        if (crest > 0.03f) {
            double r = crestRadius();
            double lift = crestLift(crest);
            int teeth = 12;
            for (int i = 0; i < teeth; i++) {
                double a = i * (Math.PI * 2.0 / teeth) + 0.2;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 base = crestAt.add(dir.scale(r)).add(0, lift * 0.6, 0);
                double h = hw * (0.35 + 0.3 * Math.abs(Math.sin(i * 1.9))) * crest;
                Vec3 tip = base.add(dir.scale(h * 0.55)).add(0, h, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, base, tip,
                        (float) (hw * 0.05), DUST_PALE, 0.5f * crest * fade);
            }
        }
    }

    /** Lift of the crest, in blocks, for envelope {@code crest}. */
    private double crestLift(float crest) { return hw * 0.55 * crest; }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tick) {
        // The ridges swelling out from the epicentre, each sized by the level
        // it came from.
        for (Ridge r : ridges) {
            double radius = ridgeRadius(r, tick);
            if (radius > reach) continue;
            double height = ridgeHeight(r, tick);
            if (height <= 0.01) continue;

            // Alpha runs from 0.55 for the stamp rings up to 0.90 for the top level.
            float alpha = (float) (0.55 + 0.35 * (r.level / (double) levels)) * fade;
            if (r.falling) alpha *= 0.7f;   // a plate leaving reads a little looser
            // The ring that aligns with the struck plate stops out at the crest, so
            // it breaks against the plate instead of running past it to the target.
            boolean burst = broke && r == topRidge && tick >= brokeAt;
            // The cut-out radius here is the same crestRadius used by the crest itself, so the gap
            // in the ring matches the crest.
            swell(fog, cam, epicenter, radius, ridgeThickness(), height, alpha,
                    burst ? crestAt : null, crestRadius());
        }

        // Heavy raised columns over the caster.
        int lit = litRungs(tick);
        for (int i = 0; i < lit; i++) {
            double y = rungY(i);
            double r = rungRadius(i);
            double tr = r * 0.11;
            for (int k = 0; k < RUNG_SEGMENTS; k++) {
                double a0 = k * (Math.PI * 2.0 / RUNG_SEGMENTS);
                double a1 = (k + 1) * (Math.PI * 2.0 / RUNG_SEGMENTS);
                Vec3 p0 = MoveFxDraw.onFlatRing(new Vec3(epicenter.x, y, epicenter.z), (float) r, a0);
                Vec3 p1 = MoveFxDraw.onFlatRing(new Vec3(epicenter.x, y, epicenter.z), (float) r, a1);
                FxGeometry.cylinder(fog, cam, p0, p1, (float) tr, (float) tr, RUNG_FACES,
                        DUST, DUST_PALE, 0.70f * fade, 0.50f * fade);
            }
        }

        // And one dark splintered shard bursting from where the course stopped.
        float crest = crest(tick);
        if (crest > 0.02f) {
            double r = crestRadius();
            double lift = crestLift(crest);
            // A low ring of stone around the crest, with shards standing out of it.
            swell(fog, cam, crestAt, r, hw * 0.75, lift + 0.05, 0.92f * fade, null, 0.0);
            int teeth = 12;
            for (int i = 0; i < teeth; i++) {
                double a = i * (Math.PI * 2.0 / teeth) + 0.2;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 base = crestAt.add(dir.scale(r)).add(0, lift * 0.6, 0);
                double h = hw * (0.35 + 0.3 * Math.abs(Math.sin(i * 1.9))) * crest;
                Vec3 tip = base.add(dir.scale(h * 0.55)).add(0, h, 0);
                FxGeometry.shard(fog, cam, base,
                        tip, (float) (hw * 0.18 * crest), PLATE_DARK, PLATE_GREY, 0.90f * fade);
            }
        }
    }

    /** A sealed ring of rock standing up from {@code center}. Built as inner,
     *  outer and top panels so it reads as solid stone rather than a ribbon.
     *  {@code (stopNear, stopRadius)} leaves an arc out at the crest, so that
     *  sector has broken against the struck plate. */
    private static void swell(VertexConsumer fog, Vec3 cam, Vec3 center, double radius, double thickness,
                              double height, float alpha, Vec3 stopNear, double stopRadius) {
        // Kept above zero so a thick ring near the epicentre never gets a negative inner radius.
        double rIn = Math.max(0.05, radius - thickness * 0.5);
        double rOut = radius + thickness * 0.5;
        double groundY = center.y + 0.02;
        for (int k = 0; k < RIDGE_SEGMENTS; k++) {
            double a0 = k * (Math.PI * 2.0 / RIDGE_SEGMENTS);
            double a1 = (k + 1) * (Math.PI * 2.0 / RIDGE_SEGMENTS);
            if (stopNear != null) {
                // Skips whole segments whose midpoint falls inside the stop circle, so the gap
                // follows the segment steps.
                double am = (a0 + a1) * 0.5;
                double mx = center.x + Math.cos(am) * radius;
                double mz = center.z + Math.sin(am) * radius;
                double ddx = mx - stopNear.x;
                double ddz = mz - stopNear.z;
                // Compares squared distances, which avoids a square root per segment.
                if (ddx * ddx + ddz * ddz < stopRadius * stopRadius) continue;
            }
            // Blocky heights vary around the ring so the stack reads as jagged
            // rock and not a smooth mound.
            double h0 = height * (0.72 + 0.28 * Math.abs(Math.sin(a0 * 3.0)));
            double h1 = height * (0.72 + 0.28 * Math.abs(Math.sin(a1 * 3.0)));
            Vec3 i0 = new Vec3(center.x + Math.cos(a0) * rIn, groundY, center.z + Math.sin(a0) * rIn);
            Vec3 i1 = new Vec3(center.x + Math.cos(a1) * rIn, groundY, center.z + Math.sin(a1) * rIn);
            Vec3 o0 = new Vec3(center.x + Math.cos(a0) * rOut, groundY, center.z + Math.sin(a0) * rOut);
            Vec3 o1 = new Vec3(center.x + Math.cos(a1) * rOut, groundY, center.z + Math.sin(a1) * rOut);
            // The outer wall stands lower and fainter than the inner one.
            FxGeometry.wall(fog, cam, i0, i1, (float) h0, EARTH_DARK, EARTH, alpha, alpha * 0.85f);
            FxGeometry.wall(fog, cam, o0, o1, (float) (h0 * 0.85), EARTH_DARK, EARTH, alpha, alpha * 0.70f);
            // The top face joins the inner edge at full height to the outer edge at 85%, matching
            // the two walls.
            FxGeometry.quadFace(fog, cam,
                    i0.x, groundY + h0, i0.z, i1.x, groundY + h1, i1.z,
                    o1.x, groundY + h1 * 0.85, o1.z, o0.x, groundY + h0 * 0.85, o0.z,
                    FxGeometry.lerpColor(EARTH, PLATE_GREY, 0.35f), alpha);
        }
    }
}
