package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chip Away, told in beats:
 *
 *  1. READ. A cage of steel bars, three belts of them, fades in over the foe's
 *     hull while dust kicks up at the caster's heels.
 *  2. DRIVE. The caster pushes forward: pale motes stream off his body, dust
 *     trails behind him and an edge light runs along his outline.
 *  3. CHIP. The bars facing the caster are cut: the cuts flash, a burst of
 *     motes and a ring of dust go off, and the cut pieces fly off as shards
 *     that fall, bounce, skid and come to rest on the ground.
 *  4. WHIFF. If the move misses, a sweep of motes passes through where the
 *     foe would be and dust rises from the ground. No shards.
 */
final class ChipAwayFx extends AbstractMoveFx {

    private static final int CHALK = 0xFFFFFBF0;
    private static final int PALE = 0xFFF0E9DA;
    /** Steel bracing/shards: a mid grey, with a dark grey for the shaded side. */
    private static final int GUARD_GREY = 0xFF8A8C8E;
    private static final int GUARD_DARK = 0xFF3C3E40;
    private static final int DUST = 0xFF6E6154;

    /* Timeline, authored at 46 ticks and stretched to the move's duration: */
    private static final int NOMINAL_TICKS = 46;
    private static final int READ_NOMINAL = 12;
    private static final int DRIVE_NOMINAL = 18;
    private static final int CHIP_NOMINAL = 24;
    private static final int FADE_NOMINAL = 34;
    private static final int CRACK_NOMINAL = 6;
    /** How many ticks before the chip the caster lunges forward. */
    private static final int THRUST_LAG = 4;

    private static final float CHIP_POWER = 1.05F;
    private static final float CHIP_TRAUMA = 0.42F;
    private static final double TRAUMA_RANGE = 28.0;

    /** The cage: three belts of six bars each, alternate belts offset by half a bar. */
    private static final int BRACE_ROWS = 3;
    private static final int BRACE_COLS = 6;
    /** Belt latitudes in radians: lower belt, waist, upper belt. */
    private static final double[] ROW_LAT = {-0.80, 0.0, 0.80};
    /** Share of each bar's slot that the bar covers along its belt. */
    private static final double BRACE_SPAN = 0.78;

    /** How many bars are cut out of the cage on a hit. */
    private static final int BITES = 8;
    /** Half-width, in bar parameter units, of the middle span cut out of a bitten bar. */
    private static final double CUT = 0.34;
    /** Tube sides — low poly gives faceted bars. */
    private static final int BRACE_SIDES = 6;
    /** Hull standoff: bracing rides a clearance off the foe (k × span). */
    private static final double GUARD_CLEAR = 0.045;
    /** Bar bow: bars bulge outward at their middle by this × span. */
    private static final double GUARD_BOW = 0.03;
    /** Bar radius relative to the foe's span. */
    private static final double GUARD_THICK = 0.042;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Direction parameters of one bar of the cage. */
    private static final class Brace {
        double cosLat, sinLat, cosLon, sinLon, arc, facing;
        /** Bar has been cut — its middle span flew off as a chip. */
        boolean bitten;
    }

    /**
     * A piece cut out of the cage: a short rigid bar that falls, bounces,
     * skids and comes to rest. The previous position is kept so the renderer
     * can interpolate between ticks.
     */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        /** Long axis of the piece. */
        Vec3 axis;
        /** Face direction of the piece, kept perpendicular to the axis. */
        Vec3 roll;
        double len;
        /** Thickness of the piece; it rests this far above the ground. */
        double wide;
        /** Ground height, sampled once when the piece starts to fall. */
        double floor = Double.NaN;
        boolean resting;
    }

    private final List<Brace> braces = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    private final int readEnd;
    private final int driveEnd;
    private final int chipAt;
    private final int thrustAt;
    private final int fadeAt;
    private final int crackTicks;

    private float guard;
    private float crack;
    private float impact;
    private boolean driving;
    private boolean chipped;
    private int landsThisTick;

    ChipAwayFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        readEnd = beat(READ_NOMINAL);
        // Each beat is clamped to land after the one before it, so the order read < drive < chip <
        // fade holds even when a short duration rounds several beats to the same tick. With
        // duration 4, readEnd = 1, driveEnd = 3, chipAt = 4 and fadeAt = 8.
        driveEnd = Math.max(readEnd + 2, beat(DRIVE_NOMINAL));
        chipAt = Math.max(driveEnd + 1, beat(CHIP_NOMINAL));
        // The lunge runs four ticks ahead of the chip, but never before tick 1. When chipAt is 4
        // or less it fires on tick 1, at or before the chip.
        thrustAt = Math.max(1, chipAt - THRUST_LAG);
        fadeAt = Math.max(chipAt + 4, beat(FADE_NOMINAL));
        // At least two ticks, so the 1/crackTicks decay in onTick never exceeds half the crack per
        // tick.
        crackTicks = Math.max(2, beat(CRACK_NOMINAL));
        buildGuard();
    }

    /** A scripted beat, stretched from its 46-tick authored length. */
    private int beat(int nominal) {
        // Scales an authored tick by duration/46 and rounds, never returning less than 1. With a
        // 23-tick move, beat(12) = round(6.0) = 6 and beat(24) = 12; with a 92-tick move they
        // become 24 and 48.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** The foe as posed this frame, falling back to its plain box. */
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Half the caster's silhouette. */
    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) {
            b = new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return span(b) * 0.5;
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    private void buildGuard() {
        for (int r = 0; r < BRACE_ROWS; r++) {
            double lat = ROW_LAT[r];
            for (int c = 0; c < BRACE_COLS; c++) {
                // Six slots of 60° each. The odd belt (the waist, r = 1) is turned by half a slot
                // (30°), so its bars sit between the bars above and below.
                double lon = c * (Math.PI * 2 / BRACE_COLS) + (r % 2 == 0 ? 0 : Math.PI / BRACE_COLS);
                Brace b = new Brace();
                b.cosLat = Math.cos(lat);
                b.sinLat = Math.sin(lat);
                b.cosLon = Math.cos(lon);
                b.sinLon = Math.sin(lon);
                /* Bars on the narrower upper and lower belts are shorter. */
                b.arc = 0.40840704496667307 * b.cosLat;
                braces.add(b);
            }
        }
    }

    /**
     * The cage this frame, tracking the foe's posed box, as
     * [cx, cy, cz, ax, ay, az, radius, bow, span]: centre, semi-axes of the
     * ellipsoid the bars sit on, mean horizontal radius, bar bow and span.
     */
    private double[] shell() {
        AABB box = victimBox();
        Vec3 c = box.getCenter();
        double s = span(box);
        double m = s * GUARD_CLEAR;
        double ex = box.getXsize() * 0.5 + m;
        double ey = box.getYsize() * 0.5 + m;
        double ez = box.getZsize() * 0.5 + m;
        // Index layout relied on by seat, bracePoint, cut and the renderers: 0–2 centre, 3–5
        // semi-axes, 6 mean horizontal radius, 7 bow, 8 span. Reordering it breaks all of them.
        return new double[]{c.x, c.y, c.z, ex, ey, ez, (ex + ez) * 0.5, s * GUARD_BOW, s};
    }

    /** A bar's seat on the ellipsoid, relative to the centre. */
    private static Vec3 seat(Brace b, double[] sh) {
        return new Vec3(b.cosLat * b.cosLon * sh[3], b.sinLat * sh[4], b.cosLat * b.sinLon * sh[5]);
    }

    /** The outward direction at a bar's seat. */
    private static Vec3 normal(Brace b, double[] sh) {
        Vec3 v = seat(b, sh);
        // A seat at the centre, reached when the box is degenerate, has no direction, so UP stands
        // in rather than normalizing a zero vector.
        return v.lengthSqr() < 1.0e-9 ? UP : v.normalize();
    }

    /** A bar point: seat on the surface, bowed outward by {@code bow(1−s²)},
     *  at parameter {@code s} in [-1, 1] along the belt. */
    private static Vec3 bracePoint(Brace b, double[] sh, double s) {
        Vec3 offset = seat(b, sh);
        Vec3 out = offset.lengthSqr() < 1.0e-9 ? UP : offset.normalize();
        Vec3 along = new Vec3(-b.sinLon, 0, b.cosLon); // tangent along the belt
        // Half-length of the bar along its belt. At s = ±1 the ends reach arc × mean radius from
        // the seat, while the bow term (1 − s²) drops to zero there and peaks at the middle.
        double half = b.arc * sh[6];
        return new Vec3(sh[0], sh[1], sh[2])
                .add(offset)
                .add(along.scale(half * s))
                .add(out.scale(sh[7] * (1.0 - s * s)));
    }

    @Override
    protected void onTick() {
        // Reset every tick, so the cap of two landing sounds in advanceChips applies per tick.
        landsThisTick = 0;
        // The crack flash fades linearly to zero over crackTicks ticks. The impact below instead
        // decays geometrically, losing 16% per tick.
        crack = Math.max(0, crack - 1f / crackTicks);
        impact *= 0.84f;

        if (age <= readEnd) {
            /* Beat 1: the cage fades in over the foe. */
            guard = clamp01(age / (float) Math.max(1, readEnd));
            if (age == 1) {
                sound(targetCenter, SoundEvents.WOOL_HIT, 0.45f, 0.9f);
                sound(casterGround(), SoundEvents.ROOTED_DIRT_BREAK, 0.4f, 0.7f);
            }
            if (age % 3 == 0) {
                Vec3 heel = casterGround();
                puff(heel.add(jitter(0.30)).add(0, 0.05, 0), jitter(0.02).add(0, 0.03, 0),
                        16, 0.20f, 0.025f, DUST, 0.20f, 0.01f, 0.93f);
            }
        }

        // Strict bounds: the drive runs from readEnd + 1 through chipAt − 1, so it never overlaps
        // the read or the chip tick.
        if (age > readEnd && age < chipAt) {
            /* Beat 2: the drive. Cage fully up, motes trailing off the caster,
             * dust at his heels late in the beat. */
            guard = 1.0f;
            if (!driving) {
                driving = true;
                sound(casterGround(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.95f);
            }
            for (int i = 0; i < 2; i++) {
                mote(onCasterBody(), dir.scale(-0.1).add(jitter(0.02)), 7,
                        0.045f * scale, PALE, CHALK, 0, 0.95f);
            }
            if (age % 2 == 0 && age >= driveEnd) {
                Vec3 heel = casterGround();
                puff(heel.add(jitter(0.25)).add(0, 0.04, 0), dir.scale(0.04).add(0, 0.03, 0),
                        14, 0.18f, 0.03f, DUST, 0.22f, 0.012f, 0.92f);
            }
        }

        if (age == thrustAt) {
            thrustSelf(0.0f);
        }

        // Uses >= with a latch rather than ==, so the chip or whiff happens exactly once even if
        // the age skips past chipAt.
        if (age >= chipAt && !chipped) {
            chipped = true;
            if (missed) {
                whiffed();
            } else {
                bite();
            }
        }

        if (age >= fadeAt) {
            guard = Math.max(0, guard - 0.06f);
        }

        /* While the cage still stands after a hit, pale motes drift down off the foe. */
        if (chipped && !missed && age % 2 == 0 && guard > 0.05f) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)), 16,
                    0.035f * scale, PALE, CHALK, 0.006f, 0.97f);
        }

        advanceChips();
    }

    /**
     * Beat 3: the hit. Strikes the foe, cuts bars out of the cage and sends
     * out a burst of motes and a ring of dust.
     */
    private void bite() {
        crack = 1.0f;
        impact = 1.0f;
        Vec3 hit = impactPoint;

        strikeTarget(CHIP_POWER, React.CRUMPLE);
        traumaNear(CHIP_TRAUMA, TRAUMA_RANGE);

        sound(hit, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.85f);
        sound(hit, SoundEvents.STONE_BREAK, 0.85f, 0.6f);
        sound(hit, SoundEvents.CALCITE_BREAK, 0.65f, 0.8f);
        sound(hit, SoundEvents.ANVIL_LAND, 0.3f, 1.45f);

        /* Cut the bars that face the caster most directly first. */
        double[] sh = shell();
        // The caster-facing direction is the reverse of the travel direction. Bars whose outward
        // normal points most this way get the highest facing value.
        Vec3 face = dir.scale(-1.0);
        for (Brace b : braces) {
            b.facing = normal(b, sh).dot(face);
        }
        // Greedy selection: each pass takes the highest-facing bar not yet cut. Eight of the
        // eighteen bars get cut, and the null check ends the loop early if every bar is already
        // bitten.
        for (int n = 0; n < BITES; n++) {
            Brace best = null;
            for (Brace b : braces) {
                if (!b.bitten && (best == null || b.facing > best.facing)) {
                    best = b;
                }
            }
            if (best == null) {
                break;
            }
            best.bitten = true;
            cut(best, sh);
        }

        /* The burst: motes fly out around the aim, dust rings the foe's feet. */
        for (int i = 0; i < 18; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * (Math.PI * 2)).add(dir.scale(0.35)).normalize();
            mote(hit, out.scale(0.10 + rnd.nextDouble() * 0.22).add(0, 0.08, 0),
                    16 + rnd.nextInt(10), 0.05f * scale, PALE, CHALK, 0.03f, 0.94f);
        }
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * (Math.PI * 2);
            Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = groundAt(targetCenter.x + outward.x * sh[8] * 0.30,
                    targetCenter.z + outward.z * sh[8] * 0.30);
            puff(at.add(0, 0.05, 0), outward.scale(0.04 + rnd.nextDouble() * 0.03).add(0, 0.03, 0),
                    20, 0.26f, 0.04f, DUST, 0.30f, 0.014f, 0.93f);
        }
    }

    /**
     * Cuts one bar: its middle span becomes a chip that flies off outward,
     * forward and up, with a few dust puffs where it left.
     */
    private void cut(Brace b, double[] sh) {
        Vec3 a = bracePoint(b, sh, -CUT);
        Vec3 c = bracePoint(b, sh, CUT);
        Vec3 out = normal(b, sh);

        Chip chip = new Chip();
        chip.pos = a.lerp(c, 0.5);
        chip.prev = chip.pos;
        /* As long as the gap it leaves, but never shorter than a minimum size. */
        chip.len = Math.max(sh[8] * 0.06, a.distanceTo(c));
        chip.wide = sh[8] * GUARD_THICK;
        Vec3 axis = c.subtract(a);
        // For a zero-length gap there is no axis to normalize, so the axis falls back to a
        // horizontal tangent taken from the normal.
        chip.axis = axis.lengthSqr() < 1.0e-9 ? out.cross(UP).normalize() : axis.normalize();
        chip.roll = out;
        chip.vel = out.scale(0.055 + rnd.nextDouble() * 0.045)
                .add(dir.scale(0.045 + rnd.nextDouble() * 0.035))
                .add(0, 0.045 + rnd.nextDouble() * 0.030, 0);
        chips.add(chip);

        /* Dust puffs off the cut. */
        for (int i = 0; i < 3; i++) {
            puff(chip.pos.add(jitter(0.10)), out.scale(0.03), 16,
                    0.15f, 0.025f, DUST, 0.24f);
        }
    }

    /**
     * Beat 3′: the move missed. Motes sweep through where the foe would be
     * and dust rises from the ground — no shards.
     */
    private void whiffed() {
        impact = 0.5f;
        Vec3 through = targetCenter;
        sound(through, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.7f);
        for (int i = 0; i < 12; i++) {
            mote(through.add(jitter(0.35)), dir.scale(0.18 + rnd.nextDouble() * 0.10).add(jitter(0.03)),
                    9, 0.04f * scale, PALE, CHALK, 0, 0.93f);
        }
        Vec3 floor = groundAt(through.x, through.z);
        for (int i = 0; i < 8; i++) {
            puff(floor.add(jitter(0.35)).add(0, 0.05, 0), dir.scale(0.05).add(0, 0.03, 0),
                    18, 0.22f, 0.035f, DUST, 0.26f, 0.014f, 0.93f);
        }
    }

    /* ------------------------------------------------------------- flight */

    /** Moves the chips: gravity with drag, bounces and skids on the sampled
     *  ground, and an axis that leans toward the direction of travel. At most
     *  two landing sounds play per tick. */
    private void advanceChips() {
        // prev is updated even for resting pieces, so the render interpolation stays still once a
        // piece has landed.
        for (Chip c : chips) {
            c.prev = c.pos;
            if (c.resting) {
                continue;
            }
            // Gravity, then a 1.5% drag each tick, with the drag also applied to the gravity just
            // added.
            c.vel = c.vel.add(0, -0.034, 0).scale(0.985);
            /* Sample the ground once per chip, when it starts to fall. */
            if (Double.isNaN(c.floor) && c.vel.y < 0) {
                c.floor = groundAt(c.pos.x, c.pos.z).y;
            }
            Vec3 next = c.pos.add(c.vel);
            // The piece rests one thickness above the sampled ground so it sits on the surface
            // rather than inside it.
            double rest = Double.isNaN(c.floor) ? Double.NEGATIVE_INFINITY : c.floor + c.wide;
            if (next.y <= rest) {
                next = new Vec3(next.x, rest, next.z);
                // Only landings faster than 0.10 per tick bounce, keeping 30% of the vertical and
                // 45% of the horizontal speed. Slower landings either skid, keeping 62% of
                // horizontal speed each tick with vertical zeroed, or settle.
                if (c.vel.y < -0.10) {
                    /* A hard landing bounces, losing most of its speed. */
                    c.vel = new Vec3(c.vel.x * 0.45, -c.vel.y * 0.30, c.vel.z * 0.45);
                    if (landsThisTick < 2) {
                        landsThisTick++;
                        sound(next, SoundEvents.STONE_HIT, 0.35f, 0.75f + rnd.nextFloat() * 0.35f);
                    }
                    puff(next.add(0, 0.04, 0), jitter(0.02), 14, 0.18f, 0.03f, DUST, 0.24f);
                } else if (c.vel.horizontalDistanceSqr() > 1.0e-4) {
                    c.vel = new Vec3(c.vel.x * 0.62, 0, c.vel.z * 0.62);
                } else {
                    /* Come to rest lying flat, facing up. */
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    Vec3 flat = new Vec3(c.axis.x, 0, c.axis.z);
                    // An axis that was nearly vertical has no horizontal part to keep, so it lies
                    // along the travel direction instead.
                    c.axis = flat.lengthSqr() < 1.0e-6 ? dir : flat.normalize();
                    c.roll = UP;
                }
            }
            c.pos = next;
            // Resting pieces skip this, so the flat pose set on landing stays put.
            if (!c.resting && c.vel.lengthSqr() > 1.0e-6) {
                /* Ease the axis toward the travel direction (long edge leads). */
                c.axis = c.axis.scale(0.72).add(c.vel.normalize().scale(0.28)).normalize();
                // Gram–Schmidt step: removes the axis component from roll so the face stays
                // perpendicular to the axis. It is skipped when they are parallel, so the old roll
                // is kept.
                Vec3 ref = c.roll.subtract(c.axis.scale(c.roll.dot(c.axis)));
                if (ref.lengthSqr() > 1.0e-6) {
                    c.roll = ref.normalize();
                }
            }
        }
    }

    /* ----------------------------------------------------------- renderers */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        /* Beat 3 — the cracks: chalk light along every bar, with glowing discs at
         * the cut ends of bitten bars. */
        if (crack > 0.05f) {
            double[] sh = shell();
            float a = 0.85f * crack * fade;
            float w = (float) Math.max(0.02, sh[8] * 0.020);
            for (Brace b : braces) {
                /* Sample along the bowed bar rather than one straight chord. */
                Vec3 start = bracePoint(b, sh, -1.0);
                // The cut points use the same ±CUT parameters as cut() and renderGuard, so lights,
                // cut ends and tube pieces line up.
                Vec3 lo = bracePoint(b, sh, -CUT);
                Vec3 hi = bracePoint(b, sh, CUT);
                Vec3 end = bracePoint(b, sh, 1.0);
                if (b.bitten) {
                    /* The middle is gone: light up its two cut ends. */
                    Vec3 axis = end.subtract(start);
                    FxGeometry.disc(buffer, cam, lo, axis, w * 2.6f, 8, CHALK, PALE, a, 0.2f * a);
                    FxGeometry.disc(buffer, cam, hi, axis, w * 2.6f, 8, CHALK, PALE, a, 0.2f * a);
                    continue;
                }
                FxGeometry.segment(buffer, cam, camLeft, camUp, start, lo, w, CHALK, a * 0.7f);
                FxGeometry.segment(buffer, cam, camLeft, camUp, lo, hi, w, CHALK, a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, hi, end, w, CHALK, a * 0.7f);
            }
        }

        /* The impact: a disc and ring that widen as they fade. */
        if (impact > 0.04f) {
            // The disc starts at 20% of span and grows toward 70% as impact decays from 1 to 0.
            float r = (float) (span(victimBox()) * (0.20 + (1.0f - impact) * 0.50));
            // Pulled back just past its own radius toward the caster, so the disc sits in front of
            // the impact point.
            Vec3 at = impactPoint.subtract(dir.scale(r * 1.05));
            FxGeometry.disc(buffer, cam, at, dir, r, 18, CHALK, PALE, 0.55f * impact * fade, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.22f,
                    PALE, 0.50f * impact * fade, 22);
        }

        /* The drive: an edge light running along the caster, trying one
         * direction and falling back to the other. */
        if (age > readEnd && age <= chipAt + 2 && !dying) {
            float w = (float) (userReach() * 0.14);
            float a = 0.7f * fade;
            // edgeFlow is tried in direction 1 first, and direction −1 is drawn only when that
            // call returns false.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, w, PALE, CHALK, a)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, w, PALE, CHALK, a);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderGuard(fog, cam);
        renderChips(fog, cam, t);
    }

    /** The cage: three belts of tube bars bowing over the hull. */
    private void renderGuard(VertexConsumer fog, Vec3 cam) {
        if (guard <= 0.03f) {
            return;
        }
        double[] sh = shell();
        // Minimum radius of 0.03 so a small foe's bars stay visible.
        float thick = (float) Math.max(0.03, sh[8] * GUARD_THICK);
        float a = 0.9f * guard * fade;

        for (Brace b : braces) {
            Vec3 start = bracePoint(b, sh, -1.0);
            Vec3 lo = bracePoint(b, sh, -CUT);
            Vec3 hi = bracePoint(b, sh, CUT);
            Vec3 end = bracePoint(b, sh, 1.0);
            /* Three tube pieces along the bowed bar, tapering toward its ends. */
            if (b.bitten) {
                /* A cut bar keeps only its two outer pieces. */
                strap(fog, cam, start, lo, thick * 0.7f, thick, a);
                // Drawn from the end toward hi, so the thin 0.7 radius is at the outer end,
                // matching the taper of the intact bar.
                strap(fog, cam, end, hi, thick * 0.7f, thick, a);
                continue;
            }
            strap(fog, cam, start, lo, thick * 0.7f, thick, a);
            strap(fog, cam, lo, hi, thick, thick, a);
            strap(fog, cam, hi, end, thick, thick * 0.7f, a);
        }
    }

    /** One faceted steel tube, dark grey to mid grey. */
    private void strap(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, float ra, float rb, float alpha) {
        FxGeometry.cylinder(fog, cam, a, b, ra, rb, BRACE_SIDES, GUARD_DARK, GUARD_GREY, alpha, alpha);
    }

    /** The flying and fallen chips, interpolated between ticks. */
    private void renderChips(VertexConsumer fog, Vec3 cam, float t) {
        if (chips.isEmpty()) {
            return;
        }
        // The frame's fraction of the way through the current tick, clamped to [0, 1] for the lerp
        // from prev to pos.
        float partial = Math.max(0, Math.min(1, t - age));
        float a = 0.92f * fade;
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3 half = c.axis.scale(c.len * 0.5);
            /* Two opposed shards so the piece reads from either side. */
            FxGeometry.shard(fog, cam, at.subtract(half), at.add(half),
                    (float) c.wide, c.roll, GUARD_DARK, GUARD_GREY, a);
            FxGeometry.shard(fog, cam, at.add(half), at.subtract(half),
                    (float) c.wide * 0.85f, c.roll, GUARD_GREY, GUARD_DARK, a * 0.8f);
        }
    }
}
