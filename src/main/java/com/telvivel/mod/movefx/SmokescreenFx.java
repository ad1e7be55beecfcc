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
 * Smokescreen — conjure a choking grey bank of soot in front of the caster
 * and swallow the target inside it.
 *
 * Concept: a column of heavy soot pours down at the caster's feet, rolls in a
 * wedge toward the foe, and closes over the foe as a sealed dome of grey.
 * The bank is drawn every frame from a stack of overlapping billowing
 * chambers — each its own irregular soft-sided skirt, so no two match.
 */
final class SmokescreenFx extends AbstractMoveFx {

    private static final int SOOT = 0xFF0C0C0E;
    private static final int SMOKE = 0xFF1B1C1F;
    private static final int ASH = 0xFF34363A;
    // Pale grey for the faint ring on each chamber's top.
    private static final int GREY_TOP = 0xFF6D7075;
    // Grey-black line for the shroud cage strands.
    private static final int OUTLINE = 0xFF53565B;

    /* ---- beats ------------------------------------------------------- */

    private static final int NOMINAL_TICKS = 46;
    private static final int POUR_END_N = 16;   // column at the feet
    private static final int FILL_END_N = 32;   // bank crosses, foe engulfed
    private static final int BLIND_END_N = 40;  // dome holds shut

    /* ---- chambers ----------------------------------------------------
     * One overlapping soft-sided lobe of smoke. `at` is its ground centre,
     * `radius` the circular footprint, `depth` how tall the skirt hangs,
     * and `drift` a slow outward ride. The bank is the union: the fog pass
     * draws a skirt under every lobe, so where they overlap the bank reads
     * dense without a single big primitive. */

    private static final class Lobe {
        Vec3 at;
        Vec3 drift;
        double radius, maxRadius;
        double depth, maxDepth;
        double decay;
        long seed;
        int born;
        boolean shroud;
        // This lobe's own rolling skirt: a notch multiplier per compass bin.
        double[] notch = new double[12];
        // Crown boulders (angle, and distance from the centre in radii).
        double[] lumpAngle = new double[3];
        double[] lumpRadius = new double[3];
        boolean crowned;
    }

    private final List<Lobe> lobes = new ArrayList<>();
    private final Random shape;

    /* ---- tuning ------------------------------------------------------ */

    private static final int MAX_LOBES = 34;
    private static final int LOBE_SIDES = 12;
    private static final int LOBE_CAP_SIDES = 10;
    private static final double LOBE_ROUGH = 0.34;   // skirt raggedness
    private static final double LOBE_GROWTH = 0.055;
    private static final double LOBE_DRIFT = 0.02;
    private static final double LOBE_DEPTH = 0.62;   // skirt depth = depth × radius
    private static final double LOBE_SWELL = 2.2;

    // Boulders heaped on a crowned lobe's top.
    private static final int CROWN_LUMPS = 3;

    // The source column.
    private static final int COLUMN_SIDES = 10;
    private static final int COLUMN_LUMPS = 4;
    private static final float COLUMN_ALPHA = 0.80F;

    // The foe shroud: a ring of lobes laid around the foe once the bank
    // closes, so the dome reads as one milling bank.
    private static final int SHROUD_LOBES = 9;
    private static final double SHROUD_RING = 0.75;   // × foe body span
    private static final double SHROUD_HEIGHT = 1.15; // dome rises this × foe height

    // The enclosing shell, drawn as grey-black strands.
    private static final int CAGE_STRANDS = 10;
    private static final int CAGE_POINTS = 6;
    private static final int CAGE_BELT_POINTS = 14;
    private static final float CAGE_CORD = 0.05F;
    private static final double OUTLINE_STANDOFF = 1.06;
    private static final double LIFT = 0.05;

    private static final long LOBE_SEED = 5_901_438L;

    private final int pourEnd;
    private final int fillEnd;
    private final int blindEnd;

    private double userSpan = 1.0;
    private double bodySpan = 1.0;
    private double floorY;
    private boolean closed;

    SmokescreenFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.shape = new Random(LOBE_SEED);
        this.pourEnd = beat(POUR_END_N);
        // The fill and blind beats are forced at least 6 and 5 ticks past the beat before them. A
        // short duration can round nearby beats together, and this keeps them apart. So for very
        // short effects, fillEnd and blindEnd can run past the nominal proportion.
        this.fillEnd = Math.max(pourEnd + 6, beat(FILL_END_N));
        this.blindEnd = Math.max(fillEnd + 5, beat(BLIND_END_N));
        this.floorY = targetFallback.y;
    }

    private int beat(int nominal) {
        // This scales a nominal beat by duration/46 and never returns less than 1. For example,
        // with duration 23, POUR_END_N 16 becomes round(8.0) = 8. The floor of 1 also keeps `age /
        // pourEnd` and `t / pourEnd` from dividing by zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private void measure() {
        // Spans are floored at 0.8 so that tiny hitboxes, or a caster standing at floor level,
        // still get lobes large enough to see.
        bodySpan = Math.max(0.8, targetBox.getSize());
        floorY = ground().y;
        // The caster span comes from the caster's height above the floor, times 1.35. A source 1.6
        // above the floor gives a span of 2.16.
        userSpan = Math.max(0.8, (source.y - floorY) * 1.35);
    }

    /** Ground point directly under the caster. */
    private Vec3 userFeet() {
        return new Vec3(source.x, floorY, source.z);
    }

    /** Ground point under the foe — the bank is measured from the caster, the
     * dome is anchored to the foe. */
    private Vec3 foeFeet() {
        return new Vec3(targetCenter.x, floorY, targetCenter.z);
    }

    /** Flat, unit. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When aiming straight up or down there is no horizontal direction, so this falls back to
        // +X rather than normalizing zero.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Flat, unit, 90° from {@link #flatAim} — the wedge's fray direction. */
    private Vec3 flatSide() {
        Vec3 flat = flatAim();
        return new Vec3(-flat.z, 0, flat.x);
    }

    /* ---- beats ------------------------------------------------------- */

    /**
     * How far the bank has rolled from the caster toward the foe (fraction
     * of the span): a slow creep during the pour, then an eased-out cross
     * that reaches the foe by the end of the fill.
     */
    private double front(float t) {
        if (t <= pourEnd) {
            // The pour only creeps out to 22% of the caster-to-foe distance. The cross then covers
            // the remaining 78% with ease-out (1-(1-k)^2). Halfway through the cross, k=0.5 gives
            // 0.22+0.78×0.75 = 0.805.
            return 0.22 * Math.min(1.0F, t / (float) pourEnd);
        }
        // The denominator is floored at 1 so the division stays defined even if the beats
        // coincide.
        float k = Math.min(1.0F, (t - pourEnd) / (float) Math.max(1, fillEnd - pourEnd));
        double eased = 1.0 - (1.0 - k) * (1.0 - k);
        return 0.22 + 0.78 * eased;
    }

    /** Strength of the source column: up during the pour, fading out over
     * six ticks after it. */
    private float columnStrength(float t) {
        if (t <= pourEnd) {
            // The column ramps to full over the first 3 ticks. After the pour it drops linearly to
            // zero over the next 6 ticks.
            return Math.min(1.0F, t / 3.0F);
        }
        return Math.max(0.0F, 1.0F - (t - pourEnd) / 6.0F);
    }

    /** A lobe's opacity at `t`: swell in, hold, then weather away once the
     * beat of the full screen has passed. */
    private float density(Lobe l, float t) {
        // A lobe reaches full opacity 4 ticks after it is born. The value is zero or negative
        // before its birth tick, and such lobes are skipped.
        float up = Math.min(1.0F, (t - l.born) / 4.0F);
        if (up <= 0.0F) {
            return 0.0F;
        }
        if (t <= blindEnd) {
            return up;
        }
        float weather = t - blindEnd;
        // Each lobe weathers at its own rate, with decay between 0.020 and 0.075 per tick. A lobe
        // at decay 0.05 is gone 20 ticks after blindEnd.
        return up * Math.max(0.0F, 1.0F - (float) (weather * l.decay));
    }

    /* ---- the chambers ------------------------------------------------ */

    /** Lay a new chamber at `at` spanning `radius`. When the cap is full the
     * oldest non-shroud lobe is reclaimed (never one under the foe). */
    private Lobe lay(Vec3 at, double radius, boolean shroud) {
        // Shroud lobes may fill the whole MAX_LOBES cap, while bank lobes stop 9 short of it. That
        // keeps room for the SHROUD_LOBES ring laid when the bank closes.
        int cap = shroud ? MAX_LOBES : MAX_LOBES - 9;
        if (lobes.size() >= cap) {
            int drop = -1;
            // This scans from the front, and lobes are appended in order, so the first non-shroud
            // entry is the oldest bank lobe. Shroud lobes are never removed here.
            for (int i = 0; i < lobes.size(); i++) {
                if (!lobes.get(i).shroud) {
                    drop = i;
                    break;
                }
            }
            // If every lobe is a shroud lobe, nothing is laid and the method returns null. The
            // callers ignore the return value, so a null here is harmless.
            if (drop < 0) {
                return null;
            }
            lobes.remove(drop);
        }
        Lobe l = new Lobe();
        l.at = new Vec3(at.x, floorY + LIFT, at.z);
        l.radius = radius;
        l.maxRadius = radius * LOBE_SWELL;
        // Tall skirt over the foe — the bank that hides them.
        l.depth = shroud ? Math.max(Math.max(0.6, targetBox.getYsize()) * SHROUD_HEIGHT, radius * LOBE_DEPTH)
                : radius * LOBE_DEPTH;
        l.maxDepth = l.depth * 1.6;
        // The seed, decay, notches, crown angles and drift all come from the fixed-seed `shape`
        // stream. Each draw is made in the same order for every lobe, so two runs that lay the
        // same sequence of lobes give identical shapes. Moving or adding a draw changes every
        // later lobe.
        l.seed = shape.nextLong();
        l.born = age;
        l.shroud = shroud;
        // Lobes are kept at floor height, plus LIFT, whatever the y of `at`.
        l.decay = 0.020 + shape.nextDouble() * 0.055;
        // A skirt that rolls and sags irregularly around the whole rim.
        for (int i = 0; i < LOBE_SIDES; i++) {
            l.notch[i] = 1.0 - LOBE_ROUGH * shape.nextDouble();
        }
        // About one lobe in four gets a crown, whenever the low two bits of its seed are both
        // zero. Crown angles are still drawn for uncrowned lobes, so the random stream stays
        // aligned.
        l.crowned = (l.seed & 3L) == 0L;
        for (int i = 0; i < CROWN_LUMPS; i++) {
            l.lumpAngle[i] = shape.nextDouble() * Math.PI * 2.0;
            l.lumpRadius[i] = 0.25 + shape.nextDouble() * 0.45;
        }
        // Each chamber drifts outward from the caster at its own pace.
        Vec3 out = at.subtract(userFeet());
        // A lobe laid right on the caster's feet has no outward direction of its own. It falls
        // back to the aim, which avoids normalizing a near-zero vector.
        out = out.lengthSqr() < 1.0e-4 ? flatAim() : new Vec3(out.x, 0, out.z).normalize();
        l.drift = out.scale(LOBE_DRIFT * (0.4 + shape.nextDouble()));
        lobes.add(l);
        return l;
    }

    /* ---- ticking ----------------------------------------------------- */

    @Override
    protected void onTick() {
        // The floor and spans are re-measured every tick, so the bank follows a moving foe and any
        // change in ground height.
        measure();
        if (age <= pourEnd) {
            pour();
        } else if (age <= fillEnd) {
            cross();
        } else if (age <= blindEnd) {
            blind();
        } else {
            thin();
        }
        // Chambers grow and ride while the bank is alive.
        for (Lobe l : lobes) {
            l.at = l.at.add(l.drift);
            // Shroud lobes grow at 40% of the normal rate, so the dome stays tight around the foe.
            // All radii stop at LOBE_SWELL times their starting size, and depth stops at 1.6 times
            // its start.
            l.radius = Math.min(l.maxRadius, l.radius + LOBE_GROWTH * (l.shroud ? 0.4 : 1.0));
            l.depth = Math.min(l.maxDepth, l.depth + 0.01925);
        }
    }

    /** Beat 1 — the vent: soot pours down from the caster and chambers pile
     * up around the feet, a little ahead. */
    private void pour() {
        if (age == 1) {
            // The channel is held 4 ticks past the pour so it overlaps the start of the cross.
            channelSelf(pourEnd + 4.0F);
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.7F, 0.55F);
            sound(userFeet(), SoundEvents.WOOL_PLACE, 0.45F, 0.5F);
        }
        braceSelf(0.4F);

        double spread = userSpan * (0.35 + 0.55 * (age / (double) pourEnd));
        // Chambers spread out around the feet as the vent overflows.
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = userFeet().add(Math.cos(a) * spread, 0, Math.sin(a) * spread)
                    .add(flatAim().scale(userSpan * 0.25));
            lay(at, userSpan * (0.42 + rnd.nextDouble() * 0.22), false);
        }
        // The column: soot pouring down from the caster.
        for (int i = 0; i < 3; i++) {
            Vec3 at = source.add(jitter(userSpan * 0.18))
                    .subtract(0, (source.y - floorY) * rnd.nextDouble(), 0);
            puff(at, flatAim().scale(0.02).add(0, -0.03, 0), 26 + rnd.nextInt(12),
                    0.36F, 0.05F, SOOT, 0.42F);
        }
        if (age % 4 == 0) {
            sound(userFeet(), SoundEvents.WOOL_FALL, 0.16F, 0.55F + rnd.nextFloat() * 0.25F);
        }
    }

    /** Beat 2 — the wedge: the burst rolls forward, chambers tumbling ahead,
     * smoke boiling up. */
    private void cross() {
        if (age == pourEnd + 1) {
            sound(userFeet().add(flatAim().scale(bodySpan)), SoundEvents.CANDLE_EXTINGUISH,
                    0.4F, 0.55F);
            sound(userFeet(), SoundEvents.WOOL_PLACE, 0.3F, 0.45F);
        }
        braceSelf(0.22F);

        // `head` is the front's distance from the caster, in blocks, measured on the flat.
        double head = front(age) * foeFeet().subtract(userFeet()).horizontalDistance();
        // Fill the wedge behind the advancing front: nearer chambers catch up
        // so the bank stays solid underfoot.
        for (int i = 0; i < 2; i++) {
            // The first lobe each tick lands at 92–100% of the front. The second fills in at
            // 50–92%, so the ground behind the front stays covered.
            double along = head * (i == 0 ? 0.92 + rnd.nextDouble() * 0.08
                    : 0.5 + rnd.nextDouble() * 0.42);
            double across = (rnd.nextDouble() - 0.5) * 2.0 * bodySpan * 0.9;
            Vec3 at = userFeet().add(flatAim().scale(along)).add(flatSide().scale(across));
            lay(at, bodySpan * (0.46 + rnd.nextDouble() * 0.26), false);
        }
        if (age % 2 == 0) {
            // Billowing smoke inside the bank.
            double along = head * rnd.nextDouble();
            Vec3 at = userFeet().add(flatAim().scale(along))
                    .add(flatSide().scale((rnd.nextDouble() - 0.5) * bodySpan * 1.6))
                    .add(0, 0.1 + rnd.nextDouble() * 0.35, 0);
            puff(at, flatAim().scale(0.035), 30 + rnd.nextInt(14), 0.44F, 0.06F,
                    SMOKE, 0.38F);
        }
        if (age % 5 == 0) {
            sound(userFeet().add(flatAim().scale(head)), SoundEvents.WOOL_FALL, 0.14F,
                    0.5F + rnd.nextFloat() * 0.2F);
        }
    }

    /** Beat 3 — the seal: the foe disappears inside a sealed dome of grey. */
    private void blind() {
        // The ring of shroud lobes is laid only once, on the first blind tick. `closed` also
        // switches on the cage in renderDark.
        if (!closed) {
            closed = true;
            // The seal tightens onto the foe.
            sound(foeFeet(), SoundEvents.WOOL_BREAK, 0.34F, 0.52F);
            sound(foeFeet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                    0.22F, 0.5F);
            double ring = bodySpan * SHROUD_RING;
            for (int i = 0; i < SHROUD_LOBES; i++) {
                // The shroud lobes are evenly spaced around the foe, with up to 0.25 rad of random
                // offset so the ring doesn't look regular.
                double a = i * (Math.PI * 2.0 / SHROUD_LOBES) + rnd.nextDouble() * 0.25;
                Vec3 at = foeFeet().add(Math.cos(a) * ring, 0, Math.sin(a) * ring);
                lay(at, bodySpan * (0.60 + rnd.nextDouble() * 0.20), true);
            }
        }
        // Smoke churning within the dome.
        if (age % 2 == 0) {
            Vec3 at = foeFeet().add(jitter(bodySpan * 0.8))
                    .add(0, 0.2 + rnd.nextDouble() * bodySpan * 0.5, 0);
            puff(at, jitter(0.015).add(0, 0.008, 0), 30 + rnd.nextInt(14),
                    0.46F, 0.05F, SOOT, 0.4F);
        }
        if (age % 6 == 0) {
            sound(foeFeet(), SoundEvents.WOOL_FALL, 0.12F, 0.5F);
        }
    }

    /** Beat 4 — the dissipation: the lobes weather away. */
    private void thin() {
        if (age == blindEnd + 1) {
            sound(userFeet().add(flatAim().scale(bodySpan)), SoundEvents.WOOL_FALL, 0.2F, 0.6F);
        }
        // Ash rising off a random lobe.
        if (age % 4 == 0 && !lobes.isEmpty()) {
            // This runs only while lobes exist, because nextInt needs a positive bound.
            Lobe l = lobes.get(rnd.nextInt(lobes.size()));
            Vec3 at = l.at.add(jitter(l.radius * 0.6)).add(0, l.depth * 0.6, 0);
            puff(at, new Vec3(0, 0.022, 0), 24 + rnd.nextInt(12), 0.40F, 0.02F,
                    ASH, 0.2F);
        }
    }

    /* ---- render: the billowing bank ---------------------------------- */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The occluding skirts go into the fog pass. All that reaches the
        // core is a faint pale ring on top of each non-shroud chamber.
        for (Lobe l : lobes) {
            float d = density(l, t);
            // Shroud lobes get no top ring, because their caps sit inside the dome. Faint lobes at
            // density 0.12 or below are skipped as well.
            if (d <= 0.12F || l.shroud) {
                continue;
            }
            FxGeometry.ring(buffer, cam, l.at.x, l.at.y + l.depth,
                    l.at.z, (float) (l.radius * 0.82), 0.16F, GREY_TOP, 0.07F * d * fade, 14);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Source column first — it feeds the chambers drawn over it.
        float col = columnStrength(t);
        if (col > 0.02F) {
            column(fog, cam, col, t);
        }
        for (Lobe l : lobes) {
            float d = density(l, t);
            if (d <= 0.02F) {
                continue;
            }
            billow(fog, cam, l, d, t);
        }
        if (closed) {
            shroudCage(fog, cam, camLeft, camUp, t);
        }
    }

    /** The source column: soot falling from the caster's mouth to the feet,
     * thicker at the base. */
    private void column(VertexConsumer fog, Vec3 cam, float strength, float t) {
        Vec3 top = mouth();
        Vec3 foot = new Vec3(source.x, floorY + LIFT, source.z);
        // A caster standing at or near floor level leaves no room for a column, so none is drawn.
        if (top.y - foot.y < 0.15) {
            return;
        }
        float alpha = COLUMN_ALPHA * strength * fade;
        FxGeometry.cylinder(fog, cam, top, foot,
                (float) (userSpan * 0.22), (float) (userSpan * 0.45),
                COLUMN_SIDES, SOOT, SMOKE, alpha, alpha * 0.85F);
        // Curdling lumps sliding down the column.
        Vec3 drop = foot.subtract(top);
        Vec3 side = flatSide();
        float h = (float) (userSpan * 0.18);
        for (int k = 0; k < COLUMN_LUMPS; k++) {
            // The lumps cycle down the column once every 8 ticks (0.125 per tick), spaced evenly a
            // quarter-cycle apart.
            double phase = ((t * 0.125) + k / (double) COLUMN_LUMPS) % 1.0;
            Vec3 at = top.add(drop.scale(phase))
                    .add(side.scale(Math.sin(phase * Math.PI * 2.0 + k) * userSpan * 0.1));
            FxGeometry.boulder(fog, cam, at, h, h * 0.8F, h, 0.42F,
                    LOBE_SEED + k * 17L, t * 0.22 + k, SMOKE, SOOT, alpha * 0.9F);
        }
    }

    /** One chamber of the bank: a ring of walls along its own rough skirt,
     * capped by a disc, with boulders heaped on a crowned lobe. */
    private void billow(VertexConsumer fog, Vec3 cam, Lobe l, float d, float t) {
        float alpha = 0.88F * d * fade;
        // A fading lobe also shrinks in height, down to 55% of its depth as the density nears
        // zero.
        double depth = l.depth * (0.55 + 0.45 * d);
        // The skirt breathes slowly.
        double breathe = 1.0 + 0.06 * Math.sin(t * 0.09 + l.born * 0.7);
        for (int i = 0; i < LOBE_SIDES; i++) {
            double a0 = i * (Math.PI * 2.0 / LOBE_SIDES);
            double a1 = (i + 1) * (Math.PI * 2.0 / LOBE_SIDES);
            double r0 = l.radius * l.notch[i] * breathe;
            // The index wraps around, so the last wall joins back to the first notch and the skirt
            // closes.
            double r1 = l.radius * l.notch[(i + 1) % LOBE_SIDES] * breathe;
            Vec3 p0 = l.at.add(Math.cos(a0) * r0, 0, Math.sin(a0) * r0);
            Vec3 p1 = l.at.add(Math.cos(a1) * r1, 0, Math.sin(a1) * r1);
            FxGeometry.wall(fog, cam, p0, p1, (float) depth,
                    SOOT, ASH, alpha, alpha * 0.55F);
        }
        // The chamber's own top — a flat cap, hidden under neighbours but
        // capping a lone lobe.
        FxGeometry.disc(fog, cam, l.at.add(0, depth, 0), new Vec3(0, 1, 0),
                (float) (l.radius * 0.86 * breathe), LOBE_CAP_SIDES,
                SMOKE, ASH, alpha * 0.85F, alpha * 0.35F);
        // Crown boulders heaped near the top of a crowned lobe.
        if (l.crowned) {
            for (int k = 0; k < CROWN_LUMPS; k++) {
                double a = l.lumpAngle[k];
                double rr = l.radius * l.lumpRadius[k];
                Vec3 at = l.at.add(Math.cos(a) * rr, depth * (0.85 + 0.1 * k),
                        Math.sin(a) * rr);
                float h = (float) (l.radius * 0.22);
                FxGeometry.boulder(fog, cam, at, h, h * 0.7F, h, 0.45F,
                        l.seed + k, a, SMOKE, SOOT, alpha * 0.8F);
            }
        }
    }

    /**
     * The sealed dome: grey-black strands rising from the foe and arching
     * over their head, plus belt rings so it reads rounded. Fades in as
     * the bank closes.
     */
    private void shroudCage(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // The cage fades in over the 6 ticks after fillEnd. After blindEnd it fades out over the
        // remaining duration, which is treated as at least 4 ticks.
        float k = Math.min(1.0F, (t - fillEnd) / 6.0F);
        if (k <= 0.0F) {
            return;
        }
        float ease = t <= blindEnd ? k
                : Math.max(0.0F, 1.0F - (t - blindEnd) / Math.max(4, duration - blindEnd));
        float alpha = 0.30F * ease * fade;
        if (alpha <= 0.01F) {
            return;
        }
        double hx = Math.max(0.25, targetBox.getXsize() * 0.5) * OUTLINE_STANDOFF;
        double minY = targetBox.minY;
        double height = Math.max(0.6, targetBox.getYsize());
        // Strands running from the foe's feet up to the top of the box.
        Vec3[] strand = new Vec3[CAGE_POINTS];
        for (int s = 0; s < CAGE_STRANDS; s++) {
            double a = s * (Math.PI * 2.0 / CAGE_STRANDS);
            double ca = Math.cos(a);
            double sa = Math.sin(a);
            for (int i = 0; i < CAGE_POINTS; i++) {
                double lift = i / (double) (CAGE_POINTS - 1);
                double r = profileRadius(hx, lift);
                strand[i] = new Vec3(targetCenter.x + ca * r,
                        minY + height * lift,
                        targetCenter.z + sa * r);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, strand,
                    CAGE_CORD, CAGE_CORD, OUTLINE, OUTLINE, alpha, alpha);
        }
        // Belt rings sell the curvature; they follow the same profile as the
        // strands.
        Vec3[] belt = new Vec3[CAGE_BELT_POINTS + 1];
        for (double lift : new double[] {0.35, 0.70}) {
            double r = profileRadius(hx, lift);
            double y = minY + height * lift;
            for (int i = 0; i <= CAGE_BELT_POINTS; i++) {
                double a = i * (Math.PI * 2.0 / CAGE_BELT_POINTS);
                belt[i] = new Vec3(targetCenter.x + Math.cos(a) * r, y,
                        targetCenter.z + Math.sin(a) * r);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, belt,
                    CAGE_CORD, CAGE_CORD, OUTLINE, OUTLINE, alpha * 0.8F, alpha * 0.8F);
        }
    }

    /** Dome cross-section at normalised height `u`: narrow at the feet and
     * over the head, widest at the waist. */
    private static double profileRadius(double hx, double u) {
        // The profile is 0.12×hx at the feet and the top, and 1.04×hx at mid-height. So the waist
        // sits just outside OUTLINE_STANDOFF times the half-width.
        double arch = 0.12 + 0.92 * Math.sin(u * Math.PI);
        return hx * arch;
    }
}
