/*
 * Builds a lightning area effect on a grid of nodes laid on the ground between the caster and the
 * target, and drives it from `onTick`, which fires events on fixed ages. The constructor fixes the
 * grid's geometry and the tick at which the lingering phase starts. Ticks 1 to 10 charge the grid
 * row by row; curtain bolts land from tick 10; three convergence strikes hit the target at ticks
 * 36, 40 and 45; crawling arcs then fill the grid until the effect ends. Each tick fires these
 * events and then decays the shared `flare`, `surge` and `pillar` values and drops expired bolts
 * and crawls. `renderCore` draws whatever state the ticks left, using a fractional time `t`.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MAX Lightning — "STORM COLLAPSE". The layer added is a charged-field grid.
 * <ul>
 *   <li><b>Channel</b> — the grid charges outward from the caster's feet, then a curtain
 *       of forked sky bolts ({@link #CURTAIN_BOLTS} strikes, {@link #CURTAIN_SPACING}tk apart)
 *       walks along it toward the target</li>
 *   <li><b>Convergence</b> ×3 — bolts onto the target with a terrain pillar and full-body
 *       internal arcs</li>
 *   <li><b>Lingering field</b> — the grid stays charged and fades out: stray crawls
 *       between random nodes and crackling sound</li>
 * </ul>
 */
final class MaxLightningFx extends AbstractMoveFx {

    // ── palette ──
    private static final int WHITE = 0xFFFFFFFF, CORE = 0xFFFFFBD0, YELLOW = 0xFFFFE23A,
            VIOLET = 0xFFA66BFF, DEEP_VIOLET = 0xFF5B2BC4, SCORCH = 0xFF2A2418;

    // ── feed ──
    private static final int RELEASE_TICKS = 10;
    /**
     * The curtain starts on the tick the charge completes, so bolts land at ages 10, 12, … 32,
     * which is before the first convergence at 36.
     */
    private static final int CURTAIN_START = RELEASE_TICKS;
    private static final int CURTAIN_BOLTS = 12;
    private static final int CURTAIN_SPACING = 2;
    /**
     * A sky bolt's main strokes and forks are drawn while its age is 0 to 3 ticks.
     */
    private static final int BOLT_FLASH = 3;

    /**
     * Also the list lifetime of every sky bolt: onTick removes a bolt once it is more than 9 ticks
     * old, the same tick its ground rings reach zero.
     */
    private static final int BOLT_RING = 9;

    // ── finale ──
    private static final int BOLT_GLOW = 6;
    /**
     * Ages of the three target strikes; the last one (45) plus 3 is the earliest tick the
     * lingering phase may start.
     */
    private static final int[] CONVERGENCE = {36, 40, 45};
    /**
     * Strength passed to strikeTarget per strike, indexed like CONVERGENCE; the visual bolt power
     * is chosen separately in converge.
     */
    private static final float[] CONVERGENCE_POWER = {1.0f, 1.0f, 1.6f};
    /**
     * Each strike resets the body-arc countdown to this many ticks.
     */
    private static final int BODY_ARC_TICKS = 12;
    /**
     * Number of arcs regenerated by each reseed.
     */
    private static final int BODY_ARCS = 12;

    // ── lingering charged field ──
    private static final int LINGER_WANT = 36;
    /**
     * Bolt tops sit this many blocks above their foot, before jitter.
     */
    private static final double SKY_HEIGHT = 36.0;
    /** Minimum row spacing and target column spacing of the grid (blocks). */
    private static final double GRID_SPACING = 2.4;
    /**
     * Upper bounds on grid size; rows and cols also have a floor of 3.
     */
    private static final int GRID_ROWS_MAX = 12;
    private static final int GRID_COLS_MAX = 10;
    /**
     * Number of segments for the bright wavefront bolts along a row.
     */
    private static final int GRID_JOINTS = 3;

    // ── lingering crawl ──
    /** Ticks between reseeds of the grid links' jitter. */
    private static final int CRAWL_RESEED = 3;
    /**
     * Crawls are removed once they are more than 2 ticks old, so each one lives for 3 ticks.
     */
    private static final int CRAWL_LIFE = 2;
    /**
     * Crawl endpoints differ by -4 to +4 in both row and column.
     */
    private static final int CRAWL_REACH = 4;

    /**
     * One grid point; `flare` is set to 1 when struck or crawled and multiplied by 0.85 each tick.
     */
    private static final class Node {
        Vec3 at;
        int row, col;
        float flare;
    }

    /**
     * A vertical strike from `top` to `foot`; `born` is the tick age at creation, `power` scales
     * stroke width and ring size.
     */
    private static final class SkyBolt {
        Vec3 top, foot;
        Vec3 prevFoot; // previous curtain bolt's foot — for the strip between consecutive feet
        long seed;
        int born;
        float power;
    }

    /**
     * Indices are row-major into `nodes` (row * cols + col).
     */
    private static final class Crawl {
        int a, b; // node indices
        long seed;
        int born;
    }

    /**
     * Endpoints are stored as offsets from targetCenter and added back at render time.
     */
    private static final class BodyArc {
        Vec3 from, to;
        long seed;
    }

    /**
     * Row-major, filled once by buildGrid, so node(row, col) and crawl indices can address it
     * directly.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<SkyBolt> skyBolts = new ArrayList<>();
    private final List<Crawl> crawls = new ArrayList<>();
    private final List<BodyArc> bodyArcs = new ArrayList<>();

    /**
     * `axis` is the unit horizontal direction toward the target, and `lateral` is that direction
     * turned 90 degrees in the horizontal plane.
     */
    private final Vec3 origin, axis, lateral;
    /** Number of node rows (along-axis layers) for this cast's length. */
    private final int rows;
    private final int cols;
    /**
     * Horizontal caster-to-target distance, floored at 6 blocks.
     */
    private final double fieldLength;
    private final double rowSpacing, colSpacing, gridHalfWidth;
    private final double axisAngle;
    /**
     * Tick at which the lingering fade begins, and the number of ticks it takes to reach zero.
     */
    private final int lingerStart, lingerTicks;

    /**
     * Null until the first curtain bolt, so that bolt gets no connecting strip.
     */
    private Vec3 lastCurtainFoot;
    /**
     * Seeds the grid link and wavefront bolt shapes; it changes every 3 ticks, so links hold their
     * shape between reseeds.
     */
    private long crawlSeed;
    /**
     * `pillar` is set to 1 by each strike and multiplied by 0.90 per tick; it gates the pillar
     * render and the scorch smoke.
     */
    private float pillar, pillarHeight;
    private float surge;
    private int bodyArcTicks;

    MaxLightningFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Uses the caster's x and z but the target box's floor height, so the grid lies at the
        // target's ground level.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // If the target is straight above or below, the flat run is near zero, so the axis falls
        // back to +x instead of normalizing a zero vector.
        this.axis = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        this.fieldLength = Math.max(6.0, flat.length());
        // Planted one block behind the caster's feet along the axis.
        this.origin = feet.subtract(axis.scale(1.0));
        this.axisAngle = Math.atan2(axis.z, axis.x);
        // Example with fieldLength 10: reach 13.5, half-width max(9, 6) = 9, rowSpacing max(2.4,
        // 1.125) = 2.4, rows (int)(5.625) + 1 = 6, cols (int)(7.5) + 1 = 8, colSpacing 18 / 7 ≈
        // 2.57.
        double reach = fieldLength + 3.5;
        this.gridHalfWidth = Math.max(9.0, fieldLength * 0.6);
        this.rowSpacing = Math.max(GRID_SPACING, reach / GRID_ROWS_MAX);
        this.rows = Math.max(3, Math.min(GRID_ROWS_MAX, (int) (reach / rowSpacing) + 1));
        this.cols = Math.max(3, Math.min(GRID_COLS_MAX, (int) (gridHalfWidth * 2.0 / GRID_SPACING) + 1));
        // cols is at least 3, so the divisor is never zero and the outer columns land exactly at
        // ±gridHalfWidth before jitter.
        this.colSpacing = (gridHalfWidth * 2.0) / (cols - 1);
        // With duration 100, lingerStart = max(48, 64) = 64 and lingerTicks = 36; with duration
        // 50, it is 48 and lingerTicks is floored to 8.
        this.lingerStart = Math.max(CONVERGENCE[CONVERGENCE.length - 1] + 3, duration - LINGER_WANT);
        this.lingerTicks = Math.max(8, duration - lingerStart);
        this.crawlSeed = rnd.nextLong();
        buildGrid();
    }

    private void buildGrid() {
        // The fixed seed gives the same node jitter on every cast with the same rows and cols.
        Random seeded = new Random(9127L);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Each node is shifted by up to ±15% of the spacing along both axes to break up
                // the regular lattice.
                double along = r * rowSpacing + (seeded.nextDouble() - 0.5) * rowSpacing * 0.3;
                double side = -gridHalfWidth + c * colSpacing + (seeded.nextDouble() - 0.5) * colSpacing * 0.3;
                Node n = new Node();
                n.row = r;
                n.col = c;
                // Lifted 0.12 above the ground plane so the glyphs and links are not buried in it.
                n.at = origin.add(axis.scale(along)).add(lateral.scale(side)).add(0, 0.12, 0);
                nodes.add(n);
            }
        }
    }

    /** Glyph radius tracks the cast's actual node spacing, so glyphs always fit inside
     *  their cell. */
    private float glyphRadius() {
        // With spacings 2.4 and 2.57, the radius is 0.864.
        return (float) (Math.min(rowSpacing, colSpacing) * 0.36);
    }

    private Node node(int row, int col) {
        // Matches buildGrid's fill order: rows outer, columns inner.
        return nodes.get(row * cols + col);
    }

    /** A node is "lit" by the advancing travelling wavefront (rows behind it struck). */
    private float lit(Node n, float t) {
        // `front` rises from 0 to rows over the release. With 6 rows at t = 5, front = 3: row 2
        // gets 2, clamped to 1; row 3 gets 1; row 4 gets 0 and stays dark.
        float front = (Math.min(1.0f, t / (float) RELEASE_TICKS)) * rows;
        return Math.max(0, Math.min(1.0f, front - n.row + 1.0f));
    }

    /** Glow gain for the lingering field: full while the cast owns the beat, fading out
     *  over the last ticks so it never hard-cuts. */
    private float gridGlow(float t) {
        // glow is 1 until lingerStart, then drops linearly to 0 after lingerTicks, clamped so it
        // never goes negative.
        if (t < lingerStart) return 1.0f;
        return Math.max(0, 1.0f - (t - lingerStart) / (float) lingerTicks);
    }

    private void flareNearest(Vec3 at) {
        Node best = null;
        // Linear scan over every node; a strict comparison keeps the first node found on ties.
        double bestD = Double.MAX_VALUE;
        for (Node n : nodes) {
            double d = n.at.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = n;
            }
        }
        if (best != null) best.flare = 1.0f;
    }

    @Override
    protected void onTick() {
        // Opening beat: a stomp, layered sounds and a light shake within 36 blocks.
        if (age == 1) {
            stompSelf(0.0f);
            sound(origin, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.7f);
            sound(origin, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.4f);
            sound(origin, SoundEvents.FIREWORK_ROCKET_BLAST, 0.7f, 1.6f);
            traumaNear(0.15f, 36.0);
        }
        // Fires once, on the tick the charge completes.
        if (age == RELEASE_TICKS) channelSelf(50.0f);

        // ── Channel: the growing grid + the strike curtain ──
        if (age % CRAWL_RESEED == 0) crawlSeed = rnd.nextLong();
        // Index of the row being charged; with 6 rows at age 5 it is (int)(0.5 * 6) = 3, and at
        // age 10 it is 6, clamped to row 5.
        if (age <= RELEASE_TICKS) {
            // grid charges outward as the wavefront advances
            int front = Math.min(rows - 1, (int) ((age / (float) RELEASE_TICKS) * rows));
            // One rising mote per column of the front row.
            for (int c = 0; c < cols; c++) {
                Node n = node(front, c);
                mote(n.at, new Vec3(0, 0.14 + rnd.nextDouble() * 0.1, 0).add(jitter(0.05)),
                        10, 0.07f, CORE, VIOLET, -0.004f, 0.95f);
            }
            // crackle sound at the advancing wavefront
            if (age % 2 == 0) {
                // The sound sits on the center line at the front row's nominal distance, ignoring
                // node jitter.
                Vec3 at = origin.add(axis.scale(front * rowSpacing));
                sound(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.35f, 1.7f + rnd.nextFloat() * 0.3f);
            }
        }
        // Example: age 14 gives sinceCurtain 4, which is even and below 24, so bolt index 2 drops.
        int sinceCurtain = age - CURTAIN_START;
        if (sinceCurtain >= 0 && sinceCurtain < CURTAIN_BOLTS * CURTAIN_SPACING
                && sinceCurtain % CURTAIN_SPACING == 0) {
            dropCurtainBolt(sinceCurtain / CURTAIN_SPACING);
        }

        // ── Convergence ──
        for (int k = 0; k < CONVERGENCE.length; k++) {
            // Several strikes can run on one tick only if two ages match; with 36, 40 and 45 each
            // tick fires at most one.
            if (age == CONVERGENCE[k]) converge(k);
        }
        // Each strike resets the countdown to 12 before this block runs; after the strike at 45 it
        // reaches 0 at the end of tick 56, and renderBodyArcs then stops drawing.
        if (bodyArcTicks > 0) {
            if (age % 2 == 0) reseedBodyArcs();
            bodyArcTicks--;
            for (int i = 0; i < 3; i++) {
                mote(onTargetBody(), jitter(0.08), 6, 0.07f, CORE, VIOLET, 0f, 0.9f);
            }
        }

        // ── lingering charged field: crawling charge + ambient logic ──
        float glow = gridGlow(age);
        // The glow floor of 0.05 stops crawls and crackles once the field is almost faded.
        if (age >= lingerStart && glow > 0.05f) {
            // At glow 1 this makes 6 attempts and at glow 0.5 it makes 3; spawnCrawl may reject an
            // attempt, so fewer crawls can appear.
            int count = 1 + (int) (5 * glow);
            for (int i = 0; i < count; i++) spawnCrawl();
            // crackle at a random node
            if (age % 5 == 0) {
                // nodes holds at least 9 entries (rows and cols are each at least 3), so nextInt
                // gets a positive bound.
                Node n = nodes.get(rnd.nextInt(nodes.size()));
                sound(n.at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.22f * glow, 1.8f + rnd.nextFloat() * 0.3f);
            }
            if (age % 7 == 0) {
                sound(ground(), SoundEvents.BEACON_POWER_SELECT, 0.18f * glow, 2.0f);
            }
        }

        // ── scorch smoke around the struck ground while the pillar lasts ──
        if (pillar > 0.1f && age % 2 == 0) {
            // pillar reaches 0.9^n after n ticks, so smoke continues for about 21 ticks after the
            // last strike.
            puff(ground().add(jitter(1.4)), new Vec3(0, 0.06, 0), 26 + rnd.nextInt(12),
                    0.44f, 0.05f, SCORCH, 0.26f);
        }

        // Per-tick decays run after this tick's events, so anything set to 1.0 this tick is
        // already reduced before the next tick.
        pillar *= 0.90f;
        surge *= 0.88f;
        for (Node n : nodes) n.flare *= 0.85f;
        // Pruning uses the same BOLT_RING and CRAWL_LIFE limits that the renderers fade over.
        skyBolts.removeIf(b -> age - b.born > BOLT_RING);
        crawls.removeIf(c -> age - c.born > CRAWL_LIFE);
    }

    private void dropCurtainBolt(int i) {
        // origin sits 1 block behind the feet, so the feet are at along = 1; with fieldLength 10,
        // bolt 0 lands 1 block past the feet and bolt 11 lands 8.8 blocks past them.
        double along = 1.0 + fieldLength * (0.10 + 0.78 * i / (CURTAIN_BOLTS - 1.0));
        // Even indices go to +lateral and odd ones to -lateral, 0.5 to 1.9 blocks off the axis, so
        // the curtain zig-zags.
        double side = ((i % 2 == 0) ? 1 : -1) * (0.5 + rnd.nextDouble() * 1.4);
        Vec3 foot = origin.add(axis.scale(along)).add(lateral.scale(side));
        SkyBolt b = new SkyBolt();
        b.foot = foot;
        // Chains each bolt to the previous foot so renderSkyBolts can draw the strip between
        // consecutive feet.
        b.prevFoot = lastCurtainFoot;
        lastCurtainFoot = foot;
        b.top = foot.add(jitter(3.0)).add(0, SKY_HEIGHT, 0);
        b.seed = rnd.nextLong();
        b.born = age;
        // Power rises from 0.80 for bolt 0 to 1.02 for bolt 11.
        b.power = 0.80f + i * 0.02f;
        skyBolts.add(b);
        flareNearest(foot);
        surge = 1.0f;

        sound(foot, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.75f, 1.1f + rnd.nextFloat() * 0.4f);
        sound(foot, SoundEvents.FIREWORK_ROCKET_BLAST, 0.5f, 1.3f + i * 0.04f);
        traumaNear(0.14f, 34.0);
        burst(foot, 8, 0.25);
        puff(foot.add(jitter(0.5)), new Vec3(0, 0.07, 0), 24, 0.42f, 0.05f, SCORCH, 0.30f);
    }

    private void converge(int k) {
        // prevFoot is left null, so strike bolts draw no connecting strip.
        Vec3 foot = ground();
        SkyBolt b = new SkyBolt();
        b.foot = foot;
        b.top = foot.add(jitter(2.0)).add(0, SKY_HEIGHT, 0);
        b.seed = rnd.nextLong();
        b.born = age;
        // Visual power only: 1.15 for the first two strikes and 1.5 for the last.
        b.power = (k == 2) ? 1.5f : 1.15f;
        skyBolts.add(b);
        flareNearest(foot);
        pillar = 1.0f;
        surge = 1.0f;
        bodyArcTicks = BODY_ARC_TICKS;
        // At least 8 blocks, otherwise 3.5 times the target box height.
        pillarHeight = (float) Math.max(8.0, targetBox.getYsize() * 3.5);
        reseedBodyArcs();

        strikeTarget(CONVERGENCE_POWER[k], AbstractMoveFx.React.CONVULSE);
        // Index 2, the last strike, gets the heaviest sound, shake and burst.
        if (k == 2) {
            sound(foot, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.5f);
            sound(foot, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.6f);
            sound(foot, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            traumaNear(0.85f, 40.0);
            burst(foot, 40, 0.5);
        } else {
            sound(foot, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.8f + k * 0.1f);
            sound(foot, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 0.7f);
            sound(foot, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
            traumaNear(0.45f, 36.0);
            burst(foot, 20, 0.35);
        }
        // Eight scorch puffs spread within jitter(1.2) of the strike point.
        for (int i = 0; i < 8; i++) {
            puff(foot.add(jitter(1.2)), new Vec3(0, 0.08, 0).add(jitter(0.03)), 30 + rnd.nextInt(14),
                    0.50f, 0.06f, SCORCH, 0.34f);
        }
    }

    private void reseedBodyArcs() {
        // Replaces the whole set, so the arcs jump to new positions on every reseed.
        bodyArcs.clear();
        for (int i = 0; i < BODY_ARCS; i++) {
            BodyArc a = new BodyArc();
            // Stored relative to targetCenter so that render can re-anchor them.
            a.from = onTargetBody().subtract(targetCenter);
            a.to = onTargetBody().subtract(targetCenter);
            a.seed = rnd.nextLong();
            bodyArcs.add(a);
        }
    }

    private void spawnCrawl() {
        int r = rnd.nextInt(rows);
        int c = rnd.nextInt(cols);
        // Offsets are uniform in -4..4 on each axis.
        int dr = rnd.nextInt(CRAWL_REACH * 2 + 1) - CRAWL_REACH;
        int dc = rnd.nextInt(CRAWL_REACH * 2 + 1) - CRAWL_REACH;
        // Manhattan distance below 2 means the same node or a direct neighbour, which the grid
        // links already join, so the attempt is dropped.
        if (Math.abs(dr) + Math.abs(dc) < 2) return;
        int r2 = r + dr;
        int c2 = c + dc;
        // Out-of-range endpoints drop the attempt instead of being clamped; from (0, 0), any
        // negative offset is rejected.
        if (r2 < 0 || r2 >= rows || c2 < 0 || c2 >= cols) return;
        Crawl cr = new Crawl();
        cr.a = r * cols + c;
        cr.b = r2 * cols + c2;
        cr.seed = rnd.nextLong();
        cr.born = age;
        crawls.add(cr);
        // Both endpoints flare, which switches their glyphs to the hot color.
        nodes.get(cr.a).flare = 1.0f;
        nodes.get(cr.b).flare = 1.0f;
    }

    private void burst(Vec3 at, int count, double power) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // A random horizontal direction, jittered and renormalized so it stays unit length.
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).add(jitter(0.5)).normalize();
            // Speed is between power and 2 × power, plus an upward lift of 0.12 to 0.32.
            mote(at.add(0, 0.2, 0), out.scale(power + rnd.nextDouble() * power).add(0, 0.12 + rnd.nextDouble() * 0.2, 0),
                    14 + rnd.nextInt(12), 0.09f, rnd.nextBoolean() ? WHITE : YELLOW, VIOLET, 0.02f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Grid visibility combines the lingering fade with the base fade; below 0.02 the whole
        // grid pass is skipped.
        float glow = gridGlow(t) * fade;
        if (glow > 0.02f) renderGrid(buffer, cam, camLeft, camUp, t, glow);
        renderSkyBolts(buffer, cam, camLeft, camUp, t);
        renderCrawls(buffer, cam, camLeft, camUp, t);
        renderPillar(buffer, cam, camLeft, camUp, t);
        renderBodyArcs(buffer, cam, camLeft, camUp);
    }

    /** The charged-field grid: glyph nodes lit by the advancing wavefront, yellow links
     *  between neighbours, and bright bolts across the rows the wave is striking.
     *  Visual only. */
    private void renderGrid(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, float glow) {
        // Link brightness ranges from 0.32 up to 0.77 right after a surge, which decays by 0.88
        // per tick.
        float heat = 0.32f + 0.45f * surge; // the surge brightens it
        // Same wavefront formula as lit(), so the bright span and the lit rows line up.
        float front = (Math.min(1.0f, t / (float) RELEASE_TICKS)) * rows;
        float radius = glyphRadius();

        for (Node n : nodes) {
            float l = lit(n, t);
            if (l <= 0.01f) continue;
            // Pulse ranges from 0.4 to 1.0, phase-shifted per row and column so the grid shimmers
            // unevenly.
            float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.6 + n.row * 1.3 + n.col * 0.7);
            // Flare above 0.3 lasts about 7 ticks after a hit at the 0.85 decay rate.
            boolean hot = n.flare > 0.3f;
            FxGeometry.glyph(buffer, cam, n.at.x, n.at.y, n.at.z, radius, 4, 0.1f,
                    t * 0.05 + n.col, hot ? CORE : VIOLET,
                    (0.30f * pulse + 0.60f * n.flare) * l * glow, hot);

            // links to +col / +row neighbours
            if (n.col + 1 < cols) link(buffer, cam, camLeft, camUp, n, node(n.row, n.col + 1), t, heat * glow);
            // Each node draws only its +col and +row edges, so every grid edge is drawn once.
            if (n.row + 1 < rows) link(buffer, cam, camLeft, camUp, n, node(n.row + 1, n.col), t, heat * glow);

            // the live span: bright bolts along the rows at the wavefront
            float lead = front - n.row;
            // Rows within −0.5 to 1.5 of the front get the bright bolts; after charging, front
            // stays at rows, so the last row (lead 1) keeps them while the grid draws.
            if (lead > -0.5f && lead < 1.5f) {
                float edge = 1.0f * glow * fade;
                if (n.col + 1 < cols) {
                    // Shape depends on crawlSeed, so it changes every 3 ticks rather than every
                    // frame.
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, n.at, node(n.row, n.col + 1).at,
                            crawlSeed + n.row * 41L + n.col, 0.16f, CORE, edge, GRID_JOINTS);
                }
                if (n.row + 1 < rows) {
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, n.at, node(n.row + 1, n.col).at,
                            crawlSeed + n.row * 67L + n.col * 7L, 0.16f, CORE, edge, 3);
                }
            }
        }

        // the charging ring: white arc at the wavefront while the grid charges
        if (t <= RELEASE_TICKS + 1) {
            // The arc radius follows the front row's distance and spans 60 degrees either side of
            // the axis, floored at 0.4 so it is visible at t = 0.
            float band = (float) (Math.min(front, rows) * rowSpacing);
            FxGeometry.ringArc(buffer, cam, origin.x, origin.y + 0.1, origin.z, Math.max(0.4f, band),
                    0.8f, axisAngle - Math.PI / 3, axisAngle + Math.PI / 3, WHITE, 0.8f * fade, 24);
        }
    }

    private void link(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Node a, Node b, float t, float alpha) {
        // A link is only as bright as its dimmer endpoint, so it appears only once both of its
        // rows are lit.
        float l = Math.min(lit(a, t), lit(b, t));
        if (l <= 0.01f) return;
        // Mixes the endpoint coordinates into crawlSeed so each link gets its own shape, stable
        // until the next reseed.
        long seed = crawlSeed + a.row * 977L + a.col * 131L + b.row * 17L + b.col;
        FxGeometry.bolt(buffer, cam, camLeft, camUp, a.at, b.at, seed, 0.09f, YELLOW, 0.9f * alpha * l, 3);
    }

    /** The sky bolts: layered violet/yellow/white bolt with forks, a glowing column at
     *  the foot, and expanding ground rings. */
    private void renderSkyBolts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (SkyBolt b : skyBolts) {
            // Fractional age, so fades are smooth between ticks.
            float since = t - b.born;

            // p drops from full power at since 0 to a quarter at since 3.
            if (since <= BOLT_FLASH && !dying) {
                float p = b.power * (1.0f - since / (BOLT_FLASH + 1.0f));
                for (int i = 0; i < 2; i++) { // generous halo over two layered bolts
                    // The two layers use different seeds, giving two overlapping paths.
                    long seed = b.seed + i * 1301L;
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, b.top, b.foot, seed, 0.7f * p, VIOLET, 0.16f * fade, 14);
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, b.top, b.foot, seed, 0.34f * p, YELLOW, 0.45f * fade, 14);
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, b.top, b.foot, seed, 0.12f * p, WHITE, 1.0f * fade, 14);
                }
                // forks with ~40% child-branching so impacts read as thunder, not drizzle
                Random forks = new Random(b.seed + 77L);
                // The Random is seeded from the bolt, so forks keep the same shape from frame to
                // frame instead of flickering.
                for (int i = 0; i < 5; i++) {
                    // Forks start between 20% and 80% of the way down the bolt and angle 2 to 3.5
                    // blocks downward.
                    float f = 0.2f + forks.nextFloat() * 0.6f;
                    Vec3 from = b.top.add(b.foot.subtract(b.top).scale(f));
                    double ang = forks.nextDouble() * Math.PI * 2;
                    double len = 2.5 + forks.nextDouble() * 2.0;
                    Vec3 to = from.add(Math.cos(ang) * len, -2.0 - forks.nextDouble() * 1.5, Math.sin(ang) * len);
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, b.seed + 700 + i, 0.10f, YELLOW, 0.5f * p * fade, 4);
                    // Only the first two forks get a child branch, starting 55% along the fork.
                    if (i < 2) {
                        Vec3 mid = from.lerp(to, 0.55);
                        double ang2 = ang + (forks.nextDouble() - 0.5) * 2.2;
                        Vec3 tip = mid.add(Math.cos(ang2) * len * 0.6, -1.4, Math.sin(ang2) * len * 0.6);
                        FxGeometry.bolt(buffer, cam, camLeft, camUp, mid, tip, b.seed + 910 + i, 0.07f, YELLOW, 0.4f * p * fade, 4);
                    }
                }
            }

            // glowing column at the foot
            float glowF = 1.0f - since / (float) BOLT_GLOW;
            // The column shows for 6 ticks while fading linearly.
            if (glowF > 0.0f && !dying) {
                FxGeometry.cylinder(buffer, cam, b.foot, b.foot.add(0, 3.0, 0), 0.35f, 0.05f, 10,
                        DEEP_VIOLET, VIOLET, 0.5f * glowF * fade, 0.0f);
                // the latest span, kept hot as a strip between consecutive curtain feet
                if (b.prevFoot != null) {
                    // Lifted 0.12 to match the node height.
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, b.prevFoot.add(0, 0.12, 0), b.foot.add(0, 0.12, 0),
                            b.seed + 313L, 0.12f, CORE, 0.8f * glowF * fade, 7);
                }
            }

            // expanding ground rings
            float ringF = 1.0f - since / (float) BOLT_RING;
            // The outer ring grows from 0.5 to 2.9 × power and the inner ring from 0.3 to 1.5 ×
            // power as ringF falls from 1 to 0.
            if (ringF > 0.0f) {
                FxGeometry.ring(buffer, cam, b.foot.x, b.foot.y + 0.06, b.foot.z,
                        (0.5f + 2.4f * (1.0f - ringF)) * b.power, 0.35f, YELLOW, 0.6f * ringF * fade, 24);
                FxGeometry.ring(buffer, cam, b.foot.x, b.foot.y + 0.06, b.foot.z,
                        (0.3f + 1.2f * (1.0f - ringF)) * b.power, 0.2f, WHITE, 0.5f * ringF * fade, 18);
            }
        }
    }

    /** Short-lived arcs between random nodes: a violet halo with a white core. */
    private void renderCrawls(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Crawl c : crawls) {
            // Alpha falls from 1 at birth to 1/3 two ticks later.
            float l = 1.0f - (t - c.born) / (CRAWL_LIFE + 1.0f);
            if (l <= 0.0f) continue;
            Vec3 a = nodes.get(c.a).at;
            Vec3 b = nodes.get(c.b).at;
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, c.seed, 0.45f, VIOLET, 0.20f * l * fade, 9);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, c.seed, 0.18f, WHITE, 1.0f * l * fade, 9);
        }
    }

    private void renderPillar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The pillar is skipped once it has decayed below 0.03.
        if (pillar <= 0.03f) return;
        Vec3 base = ground();
        Vec3 top = base.add(0, pillarHeight, 0);
        // Radius is half the target box's average size, floored at 0.8.
        float r = (float) Math.max(0.8, targetBox.getSize() * 0.5);

        // Three nested cylinders, outer violet, middle yellow and inner white, each brighter and
        // thinner than the last.
        FxGeometry.cylinder(buffer, cam, base, top, r * 1.5f, r * 0.9f, 16, DEEP_VIOLET, VIOLET, 0.22f * pillar * fade, 0f);
        FxGeometry.cylinder(buffer, cam, base, top, r * 0.8f, r * 0.45f, 14, YELLOW, VIOLET, 0.40f * pillar * fade, 0.02f);
        FxGeometry.cylinder(buffer, cam, base, top, r * 0.3f, r * 0.12f, 10, WHITE, CORE, 0.85f * pillar * fade, 0.05f);
        FxGeometry.disc(buffer, cam, base.add(0, 0.08, 0), new Vec3(0, 1, 0), r * 1.6f, 20, WHITE, VIOLET, 0.6f * pillar * fade, 0f);
        // The glyph widens as pillar decays: 1.2r at pillar 1, 2.5r at pillar 0.5.
        FxGeometry.glyph(buffer, cam, base.x, base.y + 0.07, base.z,
                (float) (r * (1.2 + 2.6 * (1.0f - pillar))), 4, 0.16f, t * 0.08, YELLOW, 0.5f * pillar * fade, true);
        // The camera-facing ring around the target grows from r to 4r as the pillar fades.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (r * (1.0 + 3.0 * (1.0f - pillar))), 0.18f, VIOLET, 0.5f * pillar * fade, 30);
    }

    /** Arcs between random points on the target's body during the convergence. */
    private void renderBodyArcs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The countdown is shared with onTick, so arcs disappear as soon as it reaches zero.
        if (bodyArcTicks <= 0 || dying) return;
        for (BodyArc a : bodyArcs) {
            // Offsets are re-added to the current targetCenter.
            Vec3 from = targetCenter.add(a.from);
            Vec3 to = targetCenter.add(a.to);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, a.seed, 0.09f, CORE, 0.85f * fade, 5);
        }
    }
}
