package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wind Cutter — wind sharpened into a curtain of cutting blades.
 *
 * <p>Blades whirl in two rings around the caster, turn and form into a
 * sheet, cross to the target, strike it with a set of horizontal cuts, then
 * pass through and fade while the cuts retract.
 *
 * <p>Per-blade render: two translucent plates, a cutting-edge cylinder, and
 * one filament ribbon per row of blades, all drawn with {@link FxGeometry}.
 */
final class RazorWindFx extends AbstractMoveFx {
    /**
     * The four ARGB colours below are all fully opaque; per-layer transparency comes only from the
     * alpha arguments passed at draw time.
     */
    private static final int GLASS = 0xFFEAFFF2;     // blade body glass pale
    private static final int WHITE = 0xFFFFFFFF;
    private static final int EDGE = 0xFFA6F0BE;      // razor keen
    private static final int DEEP_EDGE = 0xFF43B57C; // razor deep

    /** Nominal phase marks out of 46 ticks, scaled to the host duration. */
    private static final int NOMINAL = 46, TURN_END = 10, FORM_END = 15,
            CROSS_END = 24, PASS_END = 34;

    /**
     * BLADES must equal COLS * ROWS (12 * 5 = 60). Each blade maps to exactly one sheet cell, and
     * the ribbon loop reads indices up to ROWS * COLS - 1.
     */
    private static final int BLADES = 60;
    private static final int COLS = 12, ROWS = 5;
    private static final int CUTS = 9;
    private static final int ROD_SIDES = 5, CUT_SIDES = 6;
    private static final double CUT_SCORE_DROP = 0.18;
    /** Distance the sheet overruns the impact point after the strike. */
    private static final double OVERRUN = 4.5;
    /** Ring radius multipliers for even and odd blades. */
    private static final double OUTER_SHELL = 1.8, INNER_SHELL = 1.25;
    /** Plate half-width and thickness, relative to the base ring radius. */
    private static final double PLATE_HALF = 0.34, PLATE_THICKNESS = 0.03;

    private final double fieldY;
    private final int turnEnd, formEnd, crossEnd, passEnd;

    /**
     * Reused for every row each frame, so this holds only the last row's spine between frames.
     */
    private final Vec3[] cord = new Vec3[COLS]; // filament ribbon spine scratch
    private final double[] cutHeight = new double[CUTS];
    private final double[] cutLean = new double[CUTS];
    private Vec3 cutPlane;
    /**
     * Decays multiplicatively after the strike (by 0.84, then by 0.7 per tick). drawRank stops
     * drawing once it falls to 0.03 or below.
     */
    private float rank = 1f; // remaining visibility of the blade rank
    private boolean struck;
    private int struckAge;

    RazorWindFx(Vec3 source, Entity target, Vec3 targetFallback, float radius, int totalTicks) {
        super(source, target, targetFallback, radius, totalTicks);
        // The target box's bottom is taken once here, so later target movement does not move the
        // ground line of the cuts or the sheet.
        fieldY = targetBox.minY;
        turnEnd = beat(TURN_END);
        // The minimum gaps keep each phase at least 3, 4 and 5 ticks long. On very short durations
        // this can push passEnd past the duration.
        formEnd = Math.max(turnEnd + 3, beat(FORM_END));
        crossEnd = Math.max(formEnd + 4, beat(CROSS_END));
        passEnd = Math.max(crossEnd + 5, beat(PASS_END));
        // The random tilt of each cut is drawn once, in the range -0.08 to 0.08 along the flight
        // direction, so the cuts do not flicker between frames.
        for (int i = 0; i < CUTS; i++) cutLean[i] = (rnd.nextDouble() - 0.5) * 0.16;
    }

    /**
     * Scales a nominal tick mark to the host duration, never below 1. For example, with a duration
     * of 23, TURN_END 10 becomes round(10 * 23 / 46) = 5.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    private static float ease(float f) {
        return f * f * (3f - 2f * f);
    }

    private Vec3 lateral() {
        // This is the horizontal perpendicular to dir. It degenerates when dir is vertical, hence
        // the fixed X-axis fallback.
        Vec3 l = new Vec3(-dir.z, 0, dir.x);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    private double wallH() {
        // The wall height is the caster's height above the target's feet plus 5%, with a floor of
        // 1.2. For example, a 1.8 drop gives 1.89.
        return Math.max(1.2, (source.y - fieldY) * 1.05);
    }

    private double casterFloor() {
        return source.y - wallH();
    }

    private double shellR(int i) {
        return Math.max(0.6, wallH() * 0.42) * ((i & 1) == 0 ? OUTER_SHELL : INNER_SHELL);
    }

    /** Half-width of one blade plate. */
    private double plateHalf() {
        // This uses the same base radius as shellR, before the even/odd shell multiplier.
        return Math.max(0.2, Math.max(0.6, wallH() * 0.42) * PLATE_HALF);
    }

    private Vec3 wallCenter() {
        return new Vec3(source.x, casterFloor() + wallH() * 0.5, source.z);
    }

    private double sheetWidth() {
        return Math.max(5.0, targetBox.getXsize() * 5.0);
    }

    private double sheetHeight() {
        return Math.max(3.2, targetBox.getYsize() * 2.2);
    }

    /** Form ramp: 0 while still the whirling rings, 1 once fully a wall. */
    private float formFrac(float t) {
        // The divisor is clamped to at least 1, so equal marks cannot divide by zero.
        return clamp01((t - turnEnd) / Math.max(1, formEnd - turnEnd));
    }

    /** Blade height, easing from the ring wall height to the sheet row height. */
    private double bladeHeight(float t) {
        double rankBlade = Math.max(0.9, (sheetHeight() / ROWS) * 2.0);
        return wallH() + (rankBlade - wallH()) * ease(formFrac(t));
    }

    /** The foot line of the blades: caster floor -> target ground line. */
    private double groundPlane(float t) {
        return casterFloor() + (fieldY - casterFloor()) * formFrac(t);
    }

    /** Sheet centre along the flight path. */
    private Vec3 sheetCenter(float t) {
        Vec3 launch = wallCenter().add(dir.scale(shellR(0) * 0.6));
        Vec3 hit = new Vec3(impactPoint.x,
                Math.max(fieldY + sheetHeight() * 0.5 + 0.15, impactPoint.y), impactPoint.z);
        if (t <= formEnd) return launch;
        if (t <= crossEnd) {
            float k = ease(clamp01((t - formEnd) / Math.max(1, crossEnd - formEnd)));
            return launch.lerp(hit, k);
        }
        // Past crossEnd the motion is linear, not eased: the sheet keeps its speed and overruns by
        // up to OVERRUN.
        float k = clamp01((t - crossEnd) / Math.max(1, passEnd - crossEnd));
        return hit.add(dir.scale(OVERRUN * k));
    }

    /** Blade i's live 3D centre at engine tick {@code t}. */
    private Vec3 bladeAt(int i, float t) {
        // There are PI / 30 radians per index, so the 60 blades make one full turn. Consecutive
        // blades alternate between the outer and inner shells.
        double slot = Math.PI / (BLADES / 2) * i;
        double shell = shellR(i);
        Vec3 ring = wallCenter().add(Math.cos(slot) * shell, 0, Math.sin(slot) * shell);
        float form = formFrac(t);
        if (form <= 0f) return ring;
        int col = i % COLS;
        int row = i / COLS;
        double across = (col - (COLS - 1) / 2.0) * (sheetWidth() / COLS);
        double up = (row - (ROWS - 1) / 2.0) * (sheetHeight() / ROWS);
        Vec3 cell = sheetCenter(t).add(lateral().scale(across)).add(0, up, 0);
        // Each blade blends from its ring slot to its grid cell by the same eased form fraction,
        // so all blades arrive together.
        return ring.lerp(cell, ease(form));
    }

    /** Blade axis sweeping from lateral to the flight direction. */
    private Vec3 bladeAxis(float t) {
        // Completes by turnEnd, before forming begins, so the blades already face the flight
        // direction when the sheet launches.
        float turn = ease(clamp01(t / (float) Math.max(1, turnEnd)));
        Vec3 a = lateral().scale(1f - turn).add(dir.scale(turn));
        return a.lengthSqr() < 1.0e-6 ? dir : a.normalize();
    }

    // ------------------------------------------------------------ tick

    @Override
    protected void onTick() {
        // The phases are checked in order and each branch returns, so only one phase runs per
        // tick.
        if (age <= turnEnd) {
            if (age == 1) {
                sound(source, SoundEvents.GRINDSTONE_USE, 0.8f, 1.4f);
                sound(source, SoundEvents.BREEZE_WHIRL, 0.75f, 1.45f);
                sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.65f);
            }
            if (age % 2 == 0) {
                // Rises from about 0 to 1 over the turn, raising the pitch of the tick sounds from
                // 1.3 toward 1.9.
                float k = age / (float) turnEnd;
                sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.34f, 1.3f + k * 0.6f);
            }
            // Motes shed by the whirling blades.
            for (int i = 0; i < 3; i++) {
                Vec3 at = bladeAt(rnd.nextInt(BLADES), age);
                mote(at.add(jitter(0.1)), dir.scale(0.05).add(jitter(0.03)),
                        9 + rnd.nextInt(5), 0.045f, EDGE, GLASS, 0f, 0.95f);
            }
            gatherSelf(0.55f + 0.35f * (age / (float) turnEnd));
            return;
        }

        if (age <= crossEnd) {
            // Runs once, on the first tick after the turn phase.
            if (age == turnEnd + 1) {
                thrustSelf(0f);
                sound(source, SoundEvents.BREEZE_SHOOT, 1.0f, 1.5f);
                sound(source, SoundEvents.WIND_CHARGE_THROW, 0.9f, 0.9f);
                sound(source, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 1.7f);
                traumaNear(0.12f, 22.0);
            }
            if (age % 2 == 0) {
                sound(sheetCenter(age), SoundEvents.WIND_CHARGE_THROW, 0.34f,
                        1.6f + rnd.nextFloat() * 0.25f);
            }
            Vec3 back = dir.scale(-1.0);
            for (int i = 0; i < 4; i++) {
                Vec3 at = bladeAt(rnd.nextInt(BLADES), age);
                mote(at, back.scale(0.12 + rnd.nextDouble() * 0.1).add(jitter(0.03)),
                        8 + rnd.nextInt(5), 0.05f,
                        rnd.nextInt(3) == 0 ? EDGE : GLASS, WHITE, 0f, 0.96f);
            }
            return;
        }

        // The first tick after crossEnd does only the strike and then returns. The pass phase
        // therefore starts a tick later.
        if (!struck) {
            struck = true;
            struckAge = age;
            // Same height lift as sheetCenter's hit point, so the cuts sit where the sheet struck.
            cutPlane = new Vec3(impactPoint.x,
                    Math.max(fieldY + sheetHeight() * 0.5 + 0.15, impactPoint.y), impactPoint.z);
            double h = sheetHeight();
            // Spreads the cuts evenly from -h/2 to +h/2. For example, h = 3.2 with 9 cuts gives a
            // spacing of 0.4.
            for (int i = 0; i < CUTS; i++) cutHeight[i] = (i / (double) (CUTS - 1) - 0.5) * h;
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.95f);
            traumaNear(0.8f, 34.0);
            strikeTarget(1.5f, React.SNAP);
            // Shards bursting out around the impact.
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint.add(out.scale(0.3)),
                        out.scale(0.2 + rnd.nextDouble() * 0.3).add(dir.scale(0.1)),
                        12 + rnd.nextInt(10), 0.06f,
                        rnd.nextBoolean() ? WHITE : EDGE, DEEP_EDGE, 0.01f, 0.95f);
            }
            return;
        }

        if (age <= passEnd) {
            // The sheet passes through the target and fades.
            rank *= 0.84f;
            // Counts ticks since the strike. The three glass-break sounds rise in pitch from 1.3
            // to 1.9.
            int since = age - struckAge;
            if (since >= 1 && since <= 3) {
                sound(impactPoint, SoundEvents.GLASS_BREAK, 0.5f, 1.0f + since * 0.3f);
            }
            if (since > 3 && age % 3 == 0) {
                sound(impactPoint, SoundEvents.GLASS_PLACE, 0.24f, 1.9f);
            }
            if (age % 2 == 0) {
                mote(onTargetBody(), dir.scale(0.06).add(jitter(0.03)),
                        10, 0.045f, EDGE, WHITE, 0f, 0.95f);
            }
            return;
        }

        // Dissipation: the rank fades and the cuts retract.
        rank *= 0.7f;
        if (age == passEnd + 1) sound(impactPoint, SoundEvents.BEACON_DEACTIVATE, 0.45f, 1.9f);
        if (age % 4 == 0) sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.2f, 2.0f);
        // The null check covers a dissipation tick reached without a strike having set cutPlane.
        if (age % 3 == 0 && cutPlane != null) {
            int i = rnd.nextInt(CUTS);
            double half = cutHalfWidth() * (1.0 - retract(age));
            Vec3 end = cutPlane.add(lateral().scale(half * (rnd.nextBoolean() ? 1 : -1)))
                    .add(0, cutHeight[i], 0);
            mote(end, jitter(0.02), 10, 0.04f, EDGE, WHITE, 0.002f, 0.97f);
        }
    }

    private float retract(float t) {
        // Ramps from 0 at passEnd to 1 at the full duration. The divisor is clamped for the case
        // where passEnd reaches the duration.
        return ease(clamp01((t - passEnd) / Math.max(1, duration - passEnd)));
    }

    private double cutHalfWidth() {
        return sheetWidth() * 0.75;
    }

    // ------------------------------------------------------------ render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The draw order is rings, then blades, then cuts, so the rings lie under the rank.
        drawInheritedRings(buffer, cam, t);
        drawRank(buffer, cam, camLeft, camUp, t);
        drawCuts(buffer, cam, t);
    }

    /**
     * The two ground rings under the caster, widening and fading as the
     * blades form into the sheet. Drawn under the rank.
     */
    private void drawInheritedRings(VertexConsumer buffer, Vec3 cam, float t) {
        float hold = 1f - ease(formFrac(t));
        // Skipped once the blades have nearly finished forming and the rings are almost invisible.
        if (hold <= 0.02f) return;
        float a = fade * hold;
        float burst = 1f + (1f - hold) * 0.35f;
        double y = casterFloor();
        FxGeometry.ring(buffer, cam, source.x, y + 0.04, source.z,
                (float) (shellR(0) * burst), 0.09f, EDGE, 0.34f * a, 30);
        FxGeometry.ring(buffer, cam, source.x, y + 0.05, source.z,
                (float) (shellR(1) * burst), 0.07f, GLASS, 0.26f * a, 26);
    }

    /**
     * The rank of blades: two parallel plates and a cutting-edge cylinder per
     * blade, then one filament ribbon along each of the ROWS rows.
     */
    private void drawRank(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rank <= 0.03f) return;
        float a = rank * fade;
        Vec3 axis = bladeAxis(t);
        double half = plateHalf();
        float h = (float) bladeHeight(t);
        double plane = groundPlane(t);
        Vec3 side = new Vec3(-axis.z, 0, axis.x);
        // Same vertical-axis fallback as lateral(): it uses the flight lateral when the blade axis
        // points straight up.
        side = side.lengthSqr() < 1.0e-6 ? lateral() : side.normalize();
        // Offset between the two plate walls. This equals the plate half-width times 0.03 / 0.34.
        Vec3 thick = side.scale(half * PLATE_THICKNESS / PLATE_HALF);

        for (int i = 0; i < BLADES; i++) {
            Vec3 c = bladeAt(i, t);
            // The foot never sinks below the current ground line.
            Vec3 foot = new Vec3(c.x, Math.max(plane + 0.04, c.y - h * 0.5), c.z);
            Vec3 back = foot.subtract(axis.scale(half));
            Vec3 front = foot.add(axis.scale(half));
            // The plate: two walls offset by the plate thickness.
            FxGeometry.wall(buffer, cam, back, front, h, GLASS, WHITE, 0.28f * a, 0.42f * a);
            FxGeometry.wall(buffer, cam, back.add(thick), front.add(thick), h, GLASS, WHITE, 0.28f * a, 0.42f * a);
            // The cutting edge along the front of the plate.
            FxGeometry.cylinder(buffer, cam, front.add(thick.scale(0.5)), front.add(thick.scale(0.5)).add(0, h, 0),
                    0.055f, 0.020f, ROD_SIDES, DEEP_EDGE, EDGE, 0.6f * a, 0.85f * a);
        }

        // The filament ribbons — one along the front tips of each row.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                Vec3 c = bladeAt(row * COLS + col, t);
                // Lifted to 28% of the blade height so the ribbon runs across the upper part of
                // the tips rather than the feet.
                cord[col] = c.add(axis.scale(half)).add(0, h * 0.28, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, cord, 0.12f, 0.12f,
                    WHITE, EDGE, 0.75f * a, 0.45f * a);
        }
    }

    /** The horizontal cuts left at the impact — dark cores with bright edges. */
    private void drawCuts(VertexConsumer buffer, Vec3 cam, float t) {
        if (cutPlane == null) return;
        float shrink = 1f - retract(t);
        // Nothing is drawn once the cuts have retracted to 2% or less of their width.
        if (shrink <= 0.02f) return;
        // Alpha keeps a floor of 35% until shrink crosses the 0.02 cutoff.
        float a = fade * (0.35f + 0.65f * shrink);
        Vec3 lat = lateral();
        double half = cutHalfWidth() * shrink;
        for (int i = 0; i < CUTS; i++) {
            Vec3 mid = cutPlane.add(0, cutHeight[i], 0);
            // The lowest cuts can fall below the target's ground line when the sheet is low, so
            // those are dropped.
            if (mid.y < fieldY + 0.1) continue; // kept above the ground
            // Opposite lean at the two ends tilts each cut slightly along the flight path.
            Vec3 lift = dir.scale(cutLean[i]);
            Vec3 left = mid.add(lat.scale(-half)).add(lift);
            Vec3 right = mid.add(lat.scale(half)).subtract(lift);
            // The dark core, the bright edge on top, the faint echo just below.
            FxGeometry.cylinder(buffer, cam, left, right, 0.012f, 0.012f, CUT_SIDES, DEEP_EDGE, DEEP_EDGE, 0.3f * a, 0.3f * a);
            FxGeometry.cylinder(buffer, cam, left.lerp(mid, 0.12), right.lerp(mid, 0.12),
                    0.03f, 0.03f, CUT_SIDES, EDGE, WHITE, 0.85f * a, 0.85f * a);
            Vec3 echo = mid.add(0, -CUT_SCORE_DROP, 0);
            FxGeometry.cylinder(buffer, cam, left.add(0, -CUT_SCORE_DROP, 0).lerp(echo, 0.22),
                    right.add(0, -CUT_SCORE_DROP, 0).lerp(echo, 0.22), 0.014f, 0.014f, CUT_SIDES,
                    EDGE, DEEP_EDGE, 0.45f * a, 0.45f * a);
        }
    }
}
