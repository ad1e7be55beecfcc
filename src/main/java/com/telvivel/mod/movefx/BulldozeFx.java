/*
 * Builds a ground-level earth wave that runs from the user's feet to the target's feet. The
 * constructor projects both ends onto the foot plane, turns three phase fractions into tick counts
 * and fills a fixed notch table. Each tick, onTick picks one phase by age (stamp, push, shove or
 * settle). The phase updates the shared crest height, ridge travel fraction and collar, and emits
 * dust, sounds and clods; clods then advance. The two render passes draw only from that state, and
 * onMissed re-aims hit, laneDir and span, which every later ridgeAt call reads.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code Bulldoze}: it stomps the ground where it stands until the dust flies,
 * then a wave of earth RIDES ALONG THE GROUND toward the target, heaping a
 * berm that climbs as it advances before dumping over as a shower of clods
 * and stones at the victim's feet. Not an arc in the sky: the whole effect
 * lives at ground height.
 */
final class BulldozeFx extends AbstractMoveFx {
    /**
     * Packed ARGB colours, each with full alpha; the actual opacity is passed separately at each
     * draw call and scaled by fade.
     */
    private static final int EARTH = 0xFF7A5630;
    private static final int DARK_EARTH = 0xFF3A2A18;
    private static final int STONE = 0xFF6E655A;
    private static final int DUST = 0xFF9C8767;
    private static final int PALE_DUST = 0xFFD8C39B;
    private static final int SEAM = 0xFFC08A3C;

    /**
     * Phase ends as fractions of the duration, turned into ticks by beat. With a duration of 40:
     * stampEnd 12, pushEnd 26, shoveEnd round(33.2) = 33, and ticks after 33 settle.
     */
    private static final float STAMP_END = 0.30F;
    private static final float PUSH_END = 0.65F;
    private static final float SHOVE_END = 0.83F;

    /** Ridge mesh: width segments, crest lumps, trench steps, clod cap, heap stones. */
    private static final int RIDGE_SEGMENTS = 12;
    private static final int CREST_LUMPS = 9;
    private static final int LANE_STEPS = 10;
    /**
     * Upper bound on live clods; push spawns at most two per tick and stops while the list is at
     * this size.
     */
    private static final int MAX_CLODS = 22;
    private static final int HEAP_STONES = 10;
    /**
     * Front-to-back depth of the ridge as a fraction of crest height; the render passes floor the
     * result at 0.35 blocks.
     */
    private static final double RIDGE_THICK = 0.55;

    /**
     * A flying piece of earth. prev keeps last tick's position so rendering can interpolate
     * between ticks, and advanceClods removes the clod once age reaches life.
     */
    private static final class Clod {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        int age;
        int life;
    }

    /**
     * A stone dropped once by the shove burst; the shown code never moves or removes heap entries.
     */
    private static final class Heap {
        Vec3 at;
        float size;
        double yaw;
        long seed;
    }

    private final List<Clod> clods = new ArrayList<>();
    private final List<Heap> heap = new ArrayList<>();
    /**
     * One height multiplier per segment boundary, so RIDGE_SEGMENTS + 1 entries let heightAt(i +
     * 1) work for the last segment.
     */
    private final float[] notch = new float[RIDGE_SEGMENTS + 1];

    private final int stampEnd;
    private final int pushEnd;
    private final int shoveEnd;

    private final Vec3 start;
    private Vec3 hit;
    private Vec3 laneDir;
    private double span;

    private float crest; // ridge height, blocks
    private float ridge; // 0..1 how far the ridge has traveled
    private float collar; // expanding rage collar at the heap
    /**
     * Each flag makes the one-time opening burst of its phase fire only on the first tick of that
     * phase.
     */
    private boolean stamped, pushing, shoved;

    BulldozeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        stampEnd = beat(STAMP_END);
        pushEnd = beat(PUSH_END);
        shoveEnd = beat(SHOVE_END);

        // Everything ground-hugging: the lane is projected to the foot plane
        start = new Vec3(source.x, targetBox.minY, source.z);
        hit = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        laneDir = laneAxis();
        // The floor of 3 blocks keeps ridgeAt's travel range open when the target stands almost on
        // top of the user.
        span = Math.max(3.0, hit.subtract(start).horizontalDistance());

        // The fixed seed gives every instance the same ragged crest, with multipliers in [0.72,
        // 1.17), while dust and clods still vary through rnd.
        Random seeded = new Random(9041L);
        for (int i = 0; i <= RIDGE_SEGMENTS; i++) notch[i] = 0.72F + seeded.nextFloat() * 0.45F;
    }

    /**
     * Rounds to whole ticks and floors at 2. For a duration of 4, all three beats become 2, so
     * ticks past 2 skip push and shove and go straight to settle.
     */
    private int beat(float fraction) {
        return Math.max(2, Math.round(duration * fraction));
    }

    @Override
    protected void onMissed() {
        // re-aim the lane at the current target position
        hit = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        laneDir = laneAxis();
        span = Math.max(3.0, hit.subtract(start).horizontalDistance());
    }

    /**
     * Uses the horizontal part of dir when the target is straight above or below the start,
     * because a near-zero flat vector cannot be normalized.
     */
    private Vec3 laneAxis() {
        Vec3 flat = new Vec3(hit.x - start.x, 0, hit.z - start.z);
        return flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
    }

    /**
     * laneDir rotated a quarter turn in the horizontal plane; it is unit length because laneDir
     * is.
     */
    private Vec3 across() {
        return new Vec3(-laneDir.z, 0, laneDir.x);
    }

    /**
     * Half the ridge width across the lane. A 0.6-wide box gives 0.96 + 1.2 = 2.16, which is
     * raised to the 2.2 minimum.
     */
    private double halfSpan() {
        return Math.max(2.2, targetBox.getXsize() * 1.6 + 1.2);
    }

    /**
     * start.y was taken from the target's feet at construction; the lower of that and the current
     * box bottom keeps the wave on the ground.
     */
    private double floorY() {
        return Math.min(targetBox.minY, start.y);
    }

    /**
     * Height scale for the crest: a 1.8-tall box gives 0.99, which rises to 1.0, while a 3-tall
     * box gives 1.65.
     */
    private double unit() {
        return Math.max(1.0, targetBox.getYsize() * 0.55);
    }

    /**
     * Zero through the stamp phase, then rises linearly to 1 at pushEnd. With stampEnd 12 and
     * pushEnd 26, age 19 gives 7 / 14 = 0.5.
     */
    private float progress(float t) {
        if (t <= stampEnd) return 0;
        return Math.min(1F, (t - stampEnd) / Math.max(2, pushEnd - stampEnd));
    }

    private Vec3 ridgeAt(float p) {
        double from = 1.1, to = Math.max(from + 0.2, span - targetBox.getXsize() * 0.55);
        return new Vec3(start.x, floorY(), start.z).add(laneDir.scale(from + (to - from) * p));
    }

    /** Crest height along the width: a heavy mid-mass with ragged notches. */
    private float heightAt(int segment) {
        // x runs from -1 to 1 across the width, so the cosine profile is 1 at the centre and 0.45
        // at the edges. Segment 6 of 12 gives x = 0, so its height is crest times notch[6].
        double x = -1 + 2.0 * segment / RIDGE_SEGMENTS;
        double profile = 0.45 + 0.55 * Math.cos(x * Math.PI * 0.5);
        return (float)(crest * profile * notch[segment]);
    }

    @Override
    protected void onTick() {
        // The collar loses 12% per tick; after the shove sets it to 1, it falls below renderCore's
        // 0.04 cutoff after about 26 ticks.
        collar *= 0.88F;

        // Boundaries are inclusive, so the tick equal to stampEnd still stamps.
        if (age <= stampEnd) stamp();
        else if (age <= pushEnd) push();
        else if (age <= shoveEnd) shove();
        else settle();

        // Clods advance in every phase, so clods spawned during push keep flying after the wave
        // stops.
        advanceClods();
    }

    private void stamp() {
        // Grows by unit / stampEnd per tick and caps at 0.9 units, so it reaches the cap a little
        // before the stamp ends.
        crest = (float) Math.min(0.9 * unit(), crest + unit() / stampEnd);

        if (!stamped) {
            stamped = true;
            stompSelf(0F);
            stompSelf(3F);
            sound(start, SoundEvents.RAVAGER_STEP, 1.0F, 0.5F);
            sound(start, SoundEvents.ROOTED_DIRT_BREAK, 0.9F, 0.5F);
            sound(start, SoundEvents.STONE_BREAK, 0.7F, 0.5F);
            sound(start, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8F, 0.5F);
            traumaNear(0.14F, 26);
        }

        // A grinding tick every third tick, with slightly varied pitch.
        if (age % 3 == 0) sound(ridgeAt(0), SoundEvents.TUFF_BREAK, 0.4F, 1.0F + rnd.nextFloat() * 0.2F);
        // dust pinches up along the starting line — ground-level only
        Vec3 line = ridgeAt(0);
        // Three puffs per tick at random points across the full width of the starting line.
        for (int i = 0; i < 3; i++) {
            double off = (rnd.nextDouble() - 0.5) * 2.0 * halfSpan();
            puff(line.add(across().scale(off)).add(0, 0.10, 0),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 24 + rnd.nextInt(10), 0.32F, 0.045F, DUST, 0.30F);
        }
    }

    private void push() {
        // the dozer grinds forward; the heap climbs as it advances
        crest = (float) Math.min(1.6 * unit(), crest + 0.05F * unit());
        ridge = progress(age);

        if (!pushing) {
            pushing = true;
            sound(ridgeAt(ridge), SoundEvents.RAVAGER_ROAR, 0.8F, 0.55F);
            sound(ridgeAt(ridge), SoundEvents.GRAVEL_BREAK, 0.55F, 0.6F);
        }
        braceSelf(0.85F);

        Vec3 line = ridgeAt(ridge);
        if (age % 3 == 0) sound(line, SoundEvents.TUFF_BREAK, 0.4F, 1.0F + rnd.nextFloat() * 0.3F);
        if (age % 4 == 0) sound(line, SoundEvents.ROOTED_DIRT_BREAK, 0.5F, 0.6F);
        traumaNear(0.10F, 26);

        // the crest spits clods across its width as it advances
        for (int i = 0; i < 2 && clods.size() < MAX_CLODS; i++) {
            // Offsets reach only ±0.85 of halfSpan, so clods leave from inside the ridge ends.
            double off = (rnd.nextDouble() - 0.5) * 1.7 * halfSpan();
            Clod c = new Clod();
            // Spawns just ahead of the ridge line and near the top of the crest, so clods appear
            // to spill off the front.
            c.pos = line.add(across().scale(off)).add(laneDir.scale(0.35)).add(0, crest * 0.9, 0);
            c.prev = c.pos;
            // Forward speed 0.06 to 0.13 and upward speed 0.05 to 0.10 per tick; gravity in
            // advanceClods then brings them down.
            c.vel = laneDir.scale(0.06 + rnd.nextDouble() * 0.07).add(0, 0.05 + rnd.nextDouble() * 0.05, 0);
            c.size = (0.16F + rnd.nextFloat() * 0.13F) * scale;
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.45;
            c.life = 22 + rnd.nextInt(10);
            clods.add(c);
        }
        // dust boiling along the whole width of the moving wave
        for (int i = 0; i < 3; i++) {
            double off = (rnd.nextDouble() - 0.5) * 2.0 * halfSpan();
            puff(line.add(across().scale(off)).add(0, crest * 0.7, 0),
                    laneDir.scale(0.03).add(0, 0.05, 0), 26 + rnd.nextInt(12), 0.38F, 0.055F, DUST, 0.34F);
        }
    }

    private void shove() {
        // the prow rams the victim; the heap dumps forward and slumps
        ridge = 1;
        if (!shoved) {
            shoved = true;
            // The crest jumps to at least 1.6 units and then grows by 35%; with unit 1 it becomes
            // 2.16.
            crest = Math.max(crest, 1.6F * (float) unit()) * 1.35F;
            collar = 1F;
            sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 0.5F);
            sound(hit, SoundEvents.STONE_BREAK, 1.0F, 0.5F);
            sound(hit, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9F, 0.5F);
            sound(hit, SoundEvents.MACE_SMASH_GROUND, 0.9F, 0.7F);
            traumaNear(0.7F, 32);

            strikeTarget(1.3F, React.CRUMPLE);

            // the shoved-off heap: stones and clods showering the impact
            for (int i = 0; i < HEAP_STONES; i++) {
                // Evenly spaced angles, each shifted up to 0.3 radians, on a circle 0.55 box
                // widths around the impact.
                double a = i * (Math.PI * 2 / HEAP_STONES) + rnd.nextDouble() * 0.3;
                Heap s = new Heap();
                s.at = hit.add(new Vec3(Math.cos(a), 0, Math.sin(a)).scale(targetBox.getXsize() * 0.55)).add(0, 0.12, 0);
                s.size = (0.22F + rnd.nextFloat() * 0.16F) * scale;
                s.yaw = rnd.nextDouble() * Math.PI * 2;
                s.seed = rnd.nextLong();
                heap.add(s);
            }
            for (int i = 0; i < 26; i++) {
                Vec3 out = new Vec3(Math.cos(rnd.nextDouble() * Math.PI * 2), 0, Math.sin(rnd.nextDouble() * Math.PI * 2));
                mote(hit.add(jitter(0.5)).add(0, 0.2, 0),
                        out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.12, 0),
                        18 + rnd.nextInt(12), 0.08F * scale, PALE_DUST, DUST, 0.03F, 0.96F);
            }
            for (int i = 0; i < 14; i++) {
                puff(hit.add(jitter(0.9)).add(0, 0.15, 0), jitter(0.05).add(0, 0.07, 0), 30 + rnd.nextInt(14), 0.48F, 0.07F, DUST, 0.42F);
            }
        }
        // A low dust puff every third tick for the rest of the shove phase.
        if (age % 3 == 0) {
            puff(hit.add(jitter(1.1)).add(0, 0.10, 0), new Vec3(0, 0.04, 0), 26 + rnd.nextInt(10), 0.36F, 0.05F, DUST, 0.26F);
        }
    }

    private void settle() {
        // Decays 4% per tick but never below one unit, so the heap stays standing: 2.16 reaches
        // 1.0 after about 19 ticks.
        crest = Math.max(1.0F * (float) unit(), crest * 0.96F);
        if (age % 4 == 0) {
            double off = (rnd.nextDouble() - 0.5) * 2.0 * halfSpan();
            puff(ridgeAt(1F).add(across().scale(off)).add(0, crest * 0.8, 0), new Vec3(0, 0.03, 0), 28 + rnd.nextInt(10), 0.34F, 0.04F, DUST, 0.22F);
            sound(ridgeAt(1F), SoundEvents.SAND_FALL, 0.35F, 0.8F);
        }
    }

    /**
     * Gravity of 0.03 per tick, then 2% drag. Positions are clamped to the floor plus 0.8 of the
     * clod size so clods rest on the ground, and expired clods are removed through the iterator
     * while looping.
     */
    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // prev must be saved before moving, or the interpolation in renderDark would have no
            // span.
            c.prev = c.pos;
            c.vel = c.vel.add(0, -0.03, 0).scale(0.98);
            Vec3 next = c.pos.add(c.vel);
            double floor = floorY() + c.size * 0.8;
            c.pos = next.y < floor ? new Vec3(next.x, floor, next.z) : next;
            c.yaw += c.spin;
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the crest has grown.
        if (crest <= 0.02F) return;
        Vec3 line = ridgeAt(ridge);
        Vec3 side = across();
        double half = halfSpan();
        double thick = Math.max(0.35, crest * RIDGE_THICK);

        // the dozer blade: a seam-lit bar along the front edge of the crest
        for (int i = 0; i < RIDGE_SEGMENTS; i++) {
            // Splits -half..half into 12 equal pieces; piece i uses heights i and i + 1 so
            // neighbouring pieces meet at shared ends.
            double x0 = -half + 2.0 * half * i / RIDGE_SEGMENTS;
            double x1 = -half + 2.0 * half * (i + 1) / RIDGE_SEGMENTS;
            // 0.52 places the seam just in front of renderDark's front wall at 0.5, and 0.05 lifts
            // it off the crest.
            Vec3 a = line.add(side.scale(x0)).add(laneDir.scale(thick * 0.52)).add(0, heightAt(i) + 0.05, 0);
            Vec3 b = line.add(side.scale(x1)).add(laneDir.scale(thick * 0.52)).add(0, heightAt(i + 1) + 0.05, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.08F * scale, SEAM, 0.45F * fade);
        }

        // shove impact: the rage collar pushing out through the rubble
        if (collar > 0.04F) {
            // The radius widens from 0.9 to 2.5 box widths as the collar falls from 1 toward 0.
            float r = (float)(targetBox.getXsize() * (0.9 + 1.6 * (1F - collar)));
            FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.06, hit.z, r, 0.45F * scale, PALE_DUST, 0.45F * collar * fade, 26);
            // The cylinder's height shrinks with the collar while its radius grows, so the burst
            // flattens as it spreads.
            FxGeometry.cylinder(buffer, cam, hit.add(0, 0.05, 0), hit.add(0, Math.max(1.0, targetBox.getYsize() * 0.9) * collar, 0),
                    r * 0.75F, r * 1.05F, 12, DUST, PALE_DUST, 0.22F * collar * fade, 0F);
        }
    }

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark pass draws nothing once dying is set.
        if (dying) return;
        Vec3 side = across();
        double half = halfSpan();
        Vec3 line = ridgeAt(ridge);
        double thick = Math.max(0.35, crest * RIDGE_THICK);

        // the dragged trench behind the ridge: a ground-level ramp of dark earth
        if (ridge > 0.02F) {
            for (int i = 0; i < LANE_STEPS; i++) {
                // The trench from the lane start to the current ridge position is cut into
                // LANE_STEPS slices.
                float f0 = i / (float) LANE_STEPS, f1 = (i + 1) / (float) LANE_STEPS;
                Vec3 a = ridgeAt(ridge * f0), b = ridgeAt(ridge * f1);
                double y = floorY() + 0.06;
                for (int s = -1; s <= 1; s += 2) {
                    // One strip on each side, from the ridge end in to 0.45 of halfSpan, so the
                    // middle of the lane stays uncovered.
                    double o0 = s * half, o1 = s * half * 0.45;
                    FxGeometry.quadFace(buffer, cam,
                            a.x + side.x * o0, y, a.z + side.z * o0,
                            a.x + side.x * o1, y, a.z + side.z * o1,
                            b.x + side.x * o1, y, b.z + side.z * o1,
                            b.x + side.x * o0, y, b.z + side.z * o0,
                            DARK_EARTH, 0.42F * fade);
                }
            }
        }

        // the heap: slab walls and a rubble top faceted per width segment
        if (crest > 0.02F) {
            for (int i = 0; i < RIDGE_SEGMENTS; i++) {
                double x0 = -half + 2.0 * half * i / RIDGE_SEGMENTS;
                double x1 = -half + 2.0 * half * (i + 1) / RIDGE_SEGMENTS;
                float h0 = heightAt(i), h1 = heightAt(i + 1);
                // Each slab uses the mean of its two boundary heights, and slabs below 0.02 are
                // skipped.
                float h = (h0 + h1) * 0.5F;
                if (h <= 0.02F) continue;
                // Front corners lie thick / 2 ahead of the line and back corners thick / 2 behind.
                // The back wall is 85% as tall, so the top face slopes down toward the trench.
                Vec3 f0 = line.add(side.scale(x0)).add(laneDir.scale(thick * 0.5));
                Vec3 f1 = line.add(side.scale(x1)).add(laneDir.scale(thick * 0.5));
                Vec3 b0 = line.add(side.scale(x0)).subtract(laneDir.scale(thick * 0.5));
                Vec3 b1 = line.add(side.scale(x1)).subtract(laneDir.scale(thick * 0.5));
                FxGeometry.wall(buffer, cam, f0, f1, h, DARK_EARTH, EARTH, 0.95F * fade, 0.9F * fade);
                FxGeometry.wall(buffer, cam, b0, b1, h * 0.85F, DARK_EARTH, EARTH, 0.9F * fade, 0.85F * fade);
                FxGeometry.quadFace(buffer, cam,
                        f0.x, f0.y + h, f0.z, f1.x, f1.y + h, f1.z,
                        b1.x, b1.y + h * 0.85, b1.z, b0.x, b0.y + h * 0.85, b0.z,
                        EARTH, 0.92F * fade);
            }
            for (int i = 0; i < CREST_LUMPS; i++) {
                // Lumps span ±0.9 of halfSpan; lump 4 of 9 sits at x = 0, which rounds to segment
                // 6.
                double x = -half * 0.9 + (half * 1.8) * i / (CREST_LUMPS - 1);
                // sample the height of the segment nearest this lump
                int seg = Math.max(0, Math.min(RIDGE_SEGMENTS,
                        (int) Math.round(((x + half) / (2 * half)) * RIDGE_SEGMENTS)));
                float h = heightAt(seg);
                if (h <= 0.05F) continue;
                Vec3 at = line.add(side.scale(x)).add(0, h, 0);
                float s = (float) Math.max(0.16, thick * 0.55);
                // A fixed seed per lump (3300 + 17i) keeps each lump's shape the same from frame
                // to frame.
                FxGeometry.boulder(buffer, cam, at, s, s * 0.7F, s * 0.8F, 0.36F, 3300L + i * 17L, x * 0.8, STONE, DARK_EARTH, 0.92F * fade);
            }
        }

        // the scatter heap where the shove dropped it
        for (Heap s : heap)
            FxGeometry.boulder(buffer, cam, s.at, s.size, s.size * 0.65F, s.size * 0.85F, 0.34F, s.seed, s.yaw, EARTH, DARK_EARTH, 0.92F * fade);

        // flying clods
        float pt = Math.max(0, Math.min(1, t - age));
        // pt is the partial tick between the last and next update, clamped to [0, 1], and it
        // blends each clod from prev to pos.
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // Opacity falls linearly from full at spawn to zero at the end of the clod's life.
            float left = 1F - (float) c.age / c.life;
            FxGeometry.boulder(buffer, cam, at, c.size, c.size * 0.8F, c.size * 0.9F, 0.40F, c.seed, c.yaw + c.spin * pt, EARTH, DARK_EARTH, 0.88F * left * fade);
        }
    }
}
