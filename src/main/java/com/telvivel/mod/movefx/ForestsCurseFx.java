/*
 * Drives a timed effect on a target: phantom trees rise on a ring around it, tilt and sink into
 * points on an ellipsoid shell around its box, and then roots spread under that shell while a
 * green wash and a ground ring grow. The constructor scales beat positions written for a 50-tick
 * move to the real duration. It also pre-rolls every tree and root with the base class's random
 * source, so later code only reads that layout. onTick picks phase methods from the current age,
 * each playing a one-time opening sound behind a flag before spawning motes and sounds. renderCore
 * rebuilds all geometry from the interpolated time t each frame, and the only value the tick side
 * feeds it is sinkFlash.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Let The Forests Curse Come.
 *
 * Phase 1 — a grove of seven phantom trees rises in a ring around the target on
 *   staggered timing, each a pale bole with boughs and a spiked crown.
 * Phase 2 — the grove leans in: one by one every tree tilts toward its seat on
 *   the target's shell and sinks into the body, flashing green where it enters.
 * Phase 3 — roots grow under the skin from each seat, each primary forking in
 *   two, while a hidden strike makes the target cower and a green wash spreads
 *   over the body.
 * Phase 4 — held: motes drift up off the body until the move settles, with a
 *   green ring on the ground beneath the target.
 */
final class ForestsCurseFx extends AbstractMoveFx {

    private static final int GHOST      = 0xFFE8FFF2;   // bleached trunk
    private static final int GHOST_DIM  = 0xFF9FD8C0;
    private static final int GHOST_LEAF = 0xFFC8F0DA;   // faint spectral thorn
    private static final int GREEN      = 0xFF2F9B3A;   // emerald essence
    private static final int GREEN_DEEP = 0xFF14561C;   // withered stain
    private static final int LIME       = 0xFF9BE84C;   // sprouting gold
    private static final int SPORE      = 0xFFDFFFA8;   // sickness motes

    /**
     * Tick scale the *_N positions are written against; at a 50-tick duration beat() maps each one
     * to itself, before the constructor's clamps.
     */
    private static final int NOMINAL = 50;
    private static final int RING_END_N   = 16;         // phantoms spawned
    private static final int ENTER_START_N = 16;
    private static final int ENTER_LAST_N  = 26;        // last tree starts sinking
    private static final int STRIKE_N     = 34;
    private static final int GROW_END_N   = 42;
    private static final int MOVE_END_N   = 50;

    private static final int TREES = 7;
    /**
     * Sink and rise spans are fixed tick counts that do not scale with duration, which is why the
     * constructor clamps the beats around them.
     */
    private static final int ENTER_SPAN = 6;
    private static final int RISE_SPAN  = 5;
    private static final int TRUNK_SIDES = 7;
    private static final int BOUGHS = 4;
    private static final int CROWN_BLADES = 6;
    private static final int PRIMARIES = 3;
    private static final int FORKS = 2;
    /**
     * Each vein is a polyline of GRAIN_PTS points, drawn as GRAIN_PTS - 1 cylinders with
     * GRAIN_SEGS sides each.
     */
    private static final int GRAIN_PTS = 6;
    private static final int GRAIN_SEGS = 5;
    private static final int VEIN_GROW = 9;
    private static final float GRAIN_TAPER = 0.36f;
    private static final double GRAIN_INSET = 0.94;      // grain depth relative to the shell
    /**
     * Shell points sit at 1.05 of the box half-extents and grain points at 0.94, so roots are
     * drawn just inside the shell that seats and sprouts use.
     */
    private static final double SHELL_SWELL = 1.05;      // shell bigger than body

    /**
     * Roughly pi/2, used as the latitude limits of the wash band so it runs pole to pole.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A phantom tree: rises on the ring, then sinks into the body along its entry direction. */
    private static final class Ghost {
        /**
         * ringAngle places the tree on the ring; phase is a random offset for its sway and for how
         * its boughs and crown blades are turned.
         */
        double ringAngle, phase;
        /**
         * Direction of the tree's seat on the shell, which is also the seed direction of its
         * roots.
         */
        double entryYaw, entryPitch;
        /**
         * Ticks at which the tree starts rising and starts sinking.
         */
        int born, enterAt;
        /**
         * height multiplies trunk length; lean multiplies sway amplitude.
         */
        float height, lean;
    }

    /** One living root under the skin, grown out from its seed direction. */
    private static final class Vein {
        double yaw, pitch;        // grain seed direction
        /**
         * Yaw and pitch the vein travels from its seed by the end of its path.
         */
        double reachYaw, reachPitch;
        double bend;              // in-built s-wave
        /**
         * Tick at which the vein starts growing.
         */
        int born;
        float width;
    }

    private final Ghost[] grove = new Ghost[TREES];
    /**
     * Holds 7 trees × 3 primaries × (1 primary + 2 forks) = 63 veins, filled in tree order by the
     * constructor.
     */
    private final Vein[] veins = new Vein[TREES * PRIMARIES * (1 + FORKS)];

    private final int ringEnd, enterStart, enterLast, strikeTick, growEnd, moveEnd;
    private final double floorY;
    private final boolean[] sunk = new boolean[TREES];
    /**
     * Each flag lets its phase's opening sounds play once; struck makes the hidden strike fire
     * once.
     */
    private boolean opened, leaning, running, holding, struck;
    /**
     * Seat-flash strength, set to 1 when a tree sinks and decayed every tick; shared by all trees.
     */
    private float sinkFlash;

    ForestsCurseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each beat is clamped to leave room for the fixed spans. For a duration of 25: ringEnd 8,
        // enterStart 9, enterLast 16 (not 13), strikeTick 17, growEnd 22 (not 21), moveEnd 26. At
        // 50, enterStart becomes 17 rather than 16.
        this.ringEnd     = Math.max(RISE_SPAN + 1, beat(RING_END_N));
        this.enterStart  = Math.max(ringEnd + 1, beat(ENTER_START_N));
        this.enterLast   = Math.max(enterStart + ENTER_SPAN + 1, beat(ENTER_LAST_N));
        this.strikeTick  = Math.max(enterStart + 2, beat(STRIKE_N));
        this.growEnd     = Math.max(enterLast + ENTER_SPAN, beat(GROW_END_N));
        this.moveEnd     = Math.max(growEnd + 4, beat(MOVE_END_N));
        this.floorY = targetBox.minY;

        // Spreads sink starts evenly from enterStart to enterLast. At duration 50 the step is (26
        // - 17) / 6 = 1.5, giving starts 17, 19, 20, 22, 23, 25, 26.
        double enterStep = (enterLast - enterStart) / (double) (TREES - 1);
        int v = 0;
        for (int i = 0; i < TREES; i++) {
            Ghost g = new Ghost();
            g.ringAngle = i * (2 * Math.PI / TREES) + rnd.nextDouble() * 0.22;
            g.phase = rnd.nextDouble() * Math.PI * 2;
            // staggered ritual spawns rise around the body
            g.born = 1 + (int) Math.round(i * Math.max(1, ringEnd - RISE_SPAN - 1) / (double) (TREES - 1));
            g.enterAt = enterStart + (int) Math.round(i * enterStep);
            g.height = 0.85f + rnd.nextFloat() * 0.45f;
            g.lean = 0.9f + rnd.nextFloat() * 0.35f;
            g.entryYaw = g.ringAngle;                       // walk in from its ring side
            // Pitch falls between -0.35 and 0.60 radians, so most seats are above the middle of
            // the shell.
            g.entryPitch = -0.35 + rnd.nextDouble() * 0.95; // mostly waist-high / upper
            grove[i] = g;
            // roots under the skin: each primary plus two forks fanning out
            for (int p = 0; p < PRIMARIES; p++) {
                // The first primary always climbs, the second always descends, and the third goes
                // either way; reach ranges from 0.85 to 1.4 radians of pitch.
                double vert = p == 0 ? 1.0 : (p == 1 ? -1.0 : (rnd.nextBoolean() ? 1 : -1));
                double reach = 0.85 + rnd.nextDouble() * 0.55;
                Vein primary = new Vein();
                primary.yaw = g.entryYaw; primary.pitch = g.entryPitch;
                primary.reachYaw = (rnd.nextDouble() - 0.5) * 0.8;
                primary.reachPitch = vert * reach;
                primary.bend = (rnd.nextDouble() - 0.5) * 0.8;
                // Roots start on the tick the seat flash fires (enterAt + ENTER_SPAN / 2 = enterAt
                // + 3); forks start 4 ticks later.
                primary.born = g.enterAt + 3;
                primary.width = 0.052f + rnd.nextFloat() * 0.010f;
                veins[v++] = primary;
                for (int f = 0; f < FORKS; f++) {
                    Vein fork = new Vein();
                    // A fork starts 55% along the primary's straight reach, ignoring its bend,
                    // with the pitch clamped like every shell direction.
                    fork.yaw = primary.yaw + primary.reachYaw * 0.55;
                    fork.pitch = clampPitch(primary.pitch + primary.reachPitch * 0.55);
                    double spread = (f == 0 ? 0.75 : -0.75) + (rnd.nextDouble() - 0.5) * 0.3;
                    // The fork's reach adds a sideways term across the primary's reach, with
                    // opposite signs for the two forks so they fan apart. With reach (0, 1) and
                    // spread ±0.75, the forks get reach (∓0.26, 0.55).
                    fork.reachYaw = primary.reachYaw * 0.55 - primary.reachPitch * spread * 0.35;
                    fork.reachPitch = primary.reachPitch * 0.55 + primary.reachYaw * spread * 0.5;
                    fork.bend = (rnd.nextDouble() - 0.5) * 0.7;
                    fork.born = primary.born + 4;
                    fork.width = 0.032f + rnd.nextFloat() * 0.010f;
                    veins[v++] = fork;
                }
            }
        }
    }

    /**
     * Rescales with float division and rounding, never below 1. At duration 30, beat(16) =
     * round(9.6) = 10.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }
    private static double clampPitch(double p) { return Math.max(-1.2, Math.min(1.2, p)); }
    /**
     * Half the box's average edge length, at least 0.5; this sets ring, gap, sprout and wash
     * sizes.
     */
    private double bodyR() { return Math.max(0.5, targetBox.getSize() * 0.5); }

    /** Point on the target shell in a direction (a tree's seat). */
    private Vec3 shell(double yaw, double pitch) {
        // Ellipsoid semi-axes are half the box extents, each at least 0.35, swelled by 5%. yaw
        // turns in the x-z plane and pitch lifts toward y.
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * SHELL_SWELL;
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5) * SHELL_SWELL;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * SHELL_SWELL;
        double p = clampPitch(pitch);
        return targetCenter.add(Math.cos(p) * Math.cos(yaw) * hx, Math.sin(p) * hy,
                Math.cos(p) * Math.sin(yaw) * hz);
    }

    /** Under-skin point on a seed direction. */
    private Vec3 grain(double yaw, double pitch) {
        // Scales the shell offset by 0.94 / 1.05, which lands at 0.94 of the half-extents in the
        // same direction.
        return targetCenter.add(shell(yaw, pitch).subtract(targetCenter).scale(GRAIN_INSET / SHELL_SWELL));
    }

    /** Where the phantom rises when it first appears. */
    private Vec3 ringFoot(Ghost g) {
        // For the minimum bodyR of 0.5 the ring radius is 2.25; trees stand at floor height on it.
        double r = bodyR() * 2.5 + 1.0;
        return new Vec3(targetCenter.x + Math.cos(g.ringAngle) * r, floorY,
                targetCenter.z + Math.sin(g.ringAngle) * r);
    }

    private float sinkage(Ghost g, float t) {
        // Linear from 0 at enterAt to 1 ENTER_SPAN ticks later; t is the interpolated render time.
        if (t <= g.enterAt) return 0f;
        return clamp01((t - g.enterAt) / ENTER_SPAN);          // uniform linear: constant "plant speed"
    }

    private float risen(Ghost g, float t) {
        if (t <= g.born) return 0f;
        float f = clamp01((t - g.born) / RISE_SPAN);
        // Smoothstep, so rising eases in and out over RISE_SPAN ticks.
        return f * f * (3f - 2f * f);
    }

    /** Trunk base point along its sink: lifted off the floor, then lowered toward its seat. */
    private Vec3 trunkFoot(Ghost g, float t) {
        float k = sinkage(g, t);
        Vec3 stand = ringFoot(g).add(0, treeGap(), 0);
        if (k <= 0) return stand;
        Vec3 seat = shell(g.entryYaw, g.entryPitch);
        // Squaring k makes the foot start slowly and speed up, reaching the seat exactly when
        // sinking completes.
        return stand.lerp(seat, k * k);
    }

    /**
     * Lift of the standing foot above the floor, which grows slightly with body size.
     */
    private double treeGap() { return 0.3 + bodyR() * 0.16; }

    /** Trunk axis: straight up by the ring, eased to point at the entry seat while sinking. */
    private Vec3 trunkAxis(Ghost g, float t) {
        float k = sinkage(g, t);
        if (k <= 0) return UP;
        Vec3 toward = shell(g.entryYaw, g.entryPitch).subtract(ringFoot(g).add(0, treeGap(), 0));
        toward = toward.lengthSqr() < 1e-6 ? this.dir : toward.normalize();
        // Blends up with the seat direction weighted 1.3 × k. At k = 0.5 that is 0.5 up + 0.65
        // toward, so the trunk faces the seat well before it arrives.
        Vec3 axis = UP.scale(1 - k).add(toward.scale(k * 1.3));
        return axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
    }

    private double trunkLength(Ghost g, float t) {
        double full = Math.max(1.6, targetBox.getYsize() * 1.5) * g.height;
        float k = sinkage(g, t);
        // For a target 2 high and height 1.0, full length is 3.0; fully sunk, 12% of that remains.
        return full * risen(g, t) * (1.0 - k * 0.88);           // shrinks down into a seed-nub
    }

    private float treeAlpha(Ghost g, float t) {
        float in = risen(g, t);
        float out = 1f - sinkage(g, t);
        // Sinkage enters squared, so at half-sunk alpha is 0.25 of risen alpha and it reaches 0
        // when fully sunk.
        return in * out * out * fade;
    }

    @Override
    protected void onTick() {
        // Decays by 0.85 per tick: after about 20 ticks with no new sink it falls below the 0.04
        // drawing threshold.
        sinkFlash *= 0.85f;
        // Grove phase runs until ringEnd, then sinking runs until the last tree has had its full
        // ENTER_SPAN.
        if (age <= ringEnd) groveAct();
        else if (age <= enterLast + ENTER_SPAN) sinkAct();
        // Runs independently of the branch above, so roots and strike overlap the sinking phase
        // from enterStart + 1; hold takes over after growEnd.
        if (age > enterStart && age <= growEnd) runAct();
        else if (age > growEnd) holdAct();
    }

    // ---- phase 1: the phantom grove rising ----
    private void groveAct() {
        if (!opened) {
            opened = true;
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.6f);
            sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.4f, 0.7f);
        }
        gatherSelf(0.45f);
        for (int i = 0; i < TREES; i++) {
            Ghost g = grove[i];
            if (age == g.born) {
                Vec3 foot = ringFoot(g);
                // Each later tree plays lower: 1.4 for tree 0 down to 0.98 for tree 6.
                sound(foot, SoundEvents.WOOD_PLACE, 0.38f, 1.4f - i * 0.07f);
                sound(foot, SoundEvents.MOSS_BREAK, 0.26f, 1.2f - i * 0.05f);
                for (int k = 0; k < 6; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    mote(foot.add(Math.cos(a) * 0.35, 0.1 + rnd.nextDouble() * 0.3, Math.sin(a) * 0.35),
                            new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0), 14 + rnd.nextInt(8),
                            0.045f * scale, GHOST, GHOST_DIM, -0.003f, 0.95f);
                }
            }
        }
        // Every fourth tick a leaf sound plays at a random tree's ring spot.
        if (age % 4 == 0) {
            Ghost g = grove[rnd.nextInt(TREES)];
            sound(ringFoot(g), SoundEvents.AZALEA_LEAVES_BREAK, 0.22f, 1.1f + rnd.nextFloat() * 0.5f);
        }
    }

    // ---- phase 2: the grove leans in and sinks into the body ----
    private void sinkAct() {
        if (!leaning) {
            leaning = true;
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.5f, 0.8f);
        }
        for (int i = 0; i < TREES; i++) {
            Ghost g = grove[i];
            // Fires once per tree as it starts to sink.
            if (age == g.enterAt) thrustSelf(0f);
            // The flash and burst fire halfway through the sink; sunk marks the tree so this
            // happens once.
            if (age == g.enterAt + ENTER_SPAN / 2 && !sunk[i]) {
                sunk[i] = true;
                sinkFlash = 1f;
                Vec3 seat = shell(g.entryYaw, g.entryPitch);
                sound(seat, SoundEvents.WOOD_BREAK, 0.38f, 0.85f + i * 0.06f);
                sound(seat, SoundEvents.MOSS_BREAK, 0.42f, 0.95f);
                for (int k = 0; k < 9; k++) {
                    Vec3 out = seat.subtract(targetCenter);
                    // Motes fly out along the seat's outward direction, falling back to the effect
                    // direction if the seat coincides with the center.
                    out = out.lengthSqr() < 1e-6 ? this.dir : out.normalize();
                    mote(seat, out.scale(0.05 + rnd.nextDouble() * 0.08).add(jitter(0.05)),
                            13 + rnd.nextInt(7), 0.042f * scale, LIME, GREEN, 0.004f, 0.94f);
                }
            }
        }
        if (age % 3 == 0) {
            sound(targetCenter, SoundEvents.VINE_STEP, 0.24f, 0.85f + rnd.nextFloat() * 0.35f);
        }
    }

    // ---- phase 3: the unseen strike, the slow burrow ----
    private void runAct() {
        if (!running) {
            running = true;
            sound(targetCenter, SoundEvents.CAVE_VINES_BREAK, 0.35f, 1.05f);
        }
        braceSelf(0.35f);
        // The constructor's clamps keep strikeTick after enterStart + 1 and no later than growEnd,
        // so it lands inside this phase's window.
        if (!struck && age >= strikeTick) {
            struck = true;
            strikeTarget(0.4f, React.COWER);
            traumaNear(0.1f, 16);
            sound(targetCenter, SoundEvents.GRASS_PLACE, 0.5f, 0.75f);
            sound(targetCenter, SoundEvents.BONE_MEAL_USE, 0.5f, 0.85f);
        }
        if (age % 3 == 0) {
            // Every third tick one random vein is sampled; veins not yet born are skipped, with no
            // retry.
            Vein v = veins[rnd.nextInt(veins.length)];
            if (age >= v.born) {
                // Samples a random point on the shell along the vein's straight reach, not its
                // bowed drawn path.
                Vec3 at = shell(v.yaw + v.reachYaw * rnd.nextDouble(),
                        clampPitch(v.pitch + v.reachPitch * rnd.nextDouble()));
                mote(at, new Vec3(0, 0.035, 0).add(jitter(0.015)), 13, 0.036f * scale, LIME, GREEN, -0.002f, 0.95f);
                sound(at, SoundEvents.CAVE_VINES_BREAK, 0.22f, 1.25f + rnd.nextFloat() * 0.4f);
            }
        }
        if (age % 5 == 0) {
            sound(targetCenter, SoundEvents.VINE_STEP, 0.2f, 1.1f + rnd.nextFloat() * 0.4f);
        }
    }

    // ---- phase 4: held, spores rising off the body until it settles ----
    private void holdAct() {
        if (!holding) {
            holding = true;
            sound(ground(), SoundEvents.ROOTED_DIRT_PLACE, 0.45f, 0.85f);
            sound(targetCenter, SoundEvents.GRASS_PLACE, 0.35f, 1.15f);
        }
        // Goes from 1 at growEnd to 0 at moveEnd. At duration 50 the span is 8, so age 43 gives
        // 0.875 and age 49 gives 0.125, which already stops the spores.
        float settle = clamp01((moveEnd - age) / (float) Math.max(4, moveEnd - growEnd));
        if (age % 3 == 0 && settle > 0.15f) {
            mote(onTargetBody(), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    18 + rnd.nextInt(10), 0.035f * scale, SPORE, GREEN, -0.004f, 0.96f);
        }
        if (age % 6 == 0) {
            sound(targetCenter, SoundEvents.GRASS_BREAK, 0.2f, 1.2f + rnd.nextFloat() * 0.4f);
        }
    }

    // ---- rendering ----
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawGrove(buffer, cam, camLeft, camUp, t);
        drawGrain(buffer, cam, t);
        drawRunningGreen(buffer, cam, t);
    }

    private void drawGrove(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Ghost g : grove) {
            float a = treeAlpha(g, t);
            // Nearly invisible or collapsed trees are skipped, so unborn and fully sunk trees cost
            // nothing.
            if (a <= 0.02f) continue;
            Vec3 foot = trunkFoot(g, t);
            Vec3 axis = trunkAxis(g, t);
            double len = trunkLength(g, t);
            if (len <= 0.05) continue;
            double sway = Math.sin(t * 0.07 + g.phase) * 0.12 * g.lean;
            // When the axis is vertical the cross product vanishes, so side falls back to the
            // ring's tangent at the tree's angle.
            Vec3 side = axis.cross(UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(-Math.sin(g.ringAngle), 0, Math.cos(g.ringAngle))
                    : side.normalize();
            // Sway pushes only the top sideways, so the foot stays on its ring spot or seat.
            Vec3 top = foot.add(axis.scale(len)).add(side.scale(sway));

            // Base radius is 7.5% of the current length. The lower 18% flares from 15% of it with
            // alpha rising from 0 at the foot, and the upper part tapers to 45%.
            float rBase = (float) (len * 0.075);
            // bleached bole, dusk at the seat end
            FxGeometry.cylinder(buffer, cam, foot, foot.add(axis.scale(len * 0.18)),
                    rBase * 0.15f, rBase, TRUNK_SIDES, GHOST_DIM, GHOST, 0f, 0.55f * a);
            FxGeometry.cylinder(buffer, cam, foot.add(axis.scale(len * 0.18)), top,
                    rBase, rBase * 0.45f, TRUNK_SIDES, GHOST, GHOST_LEAF, 0.55f * a, 0.45f * a);
            // boughs branching off the bole
            for (int b = 0; b < BOUGHS; b++) {
                // Four boughs sit 90 degrees apart around the axis, alternating at 56% and 78% up
                // the trunk.
                double ang = g.phase + (Math.PI / 2) * b;
                double at = 0.56 + (b % 2) * 0.22;
                Vec3 from = foot.add(axis.scale(len * at)).add(side.scale(sway * at));
                // Builds a unit direction perpendicular to the axis from side and side × axis,
                // turned by ang.
                Vec3 out = side.scale(Math.cos(ang)).add(side.cross(axis).scale(Math.sin(ang)));
                Vec3 to = from.add(out.scale(len * 0.34)).add(axis.scale(len * 0.20));
                FxGeometry.cylinder(buffer, cam, from, to, rBase * 0.45f, rBase * 0.12f, 5, GHOST, GHOST_LEAF,
                        0.45f * a, 0.30f * a);
            }
            // crown spike
            for (int c = 0; c < CROWN_BLADES; c++) {
                // Six blades 60 degrees apart fan out and up from the top, turned by a multiple of
                // the tree's phase.
                double ang = g.phase * 1.4 + (Math.PI * 2 / CROWN_BLADES) * c;
                Vec3 out = side.scale(Math.cos(ang)).add(side.cross(axis).scale(Math.sin(ang)));
                Vec3 tip = top.add(out.scale(len * 0.30)).add(axis.scale(len * 0.26));
                FxGeometry.shard(buffer, cam, top, tip, (float) (len * 0.075), GHOST_LEAF, GHOST, 0.42f * a);
            }
            // standing shadow on the floor while still upright
            float stand = 1f - sinkage(g, t);
            if (stand > 0.02f) {
                // The floor ring slides from the tree's ring spot toward the spot under the target
                // as the tree sinks, fading with it.
                Vec3 lit = ringFoot(g).lerp(new Vec3(targetCenter.x, floorY, targetCenter.z), 1 - stand);
                FxGeometry.ring(buffer, cam, lit.x, floorY + 0.05, lit.z, (float) (len * 0.3 + 0.25),
                        0.12f * scale, GHOST_DIM, 0.22f * stand * a, 18);
            }
        }
    }

    private void drawGrain(VertexConsumer buffer, Vec3 cam, float t) {
        // One point buffer is reused for every vein; fillVein overwrites all GRAIN_PTS entries
        // before each draw.
        Vec3[] pts = new Vec3[GRAIN_PTS];
        for (Vein v : veins) {
            // Growth goes from 0 to 1 over VEIN_GROW ticks after born.
            float g = clamp01((t - v.born) / (float) VEIN_GROW);
            if (g <= 0.03f) continue;
            fillVein(v, g, pts);
            // Pulse ranges from 0.62 to 1.0, phased by yaw so veins on different sides beat out of
            // step.
            float pulse = 0.62f + 0.38f * (float) Math.sin(t * 0.26 - v.yaw * 2);
            float a = 0.55f * pulse * fade;
            // sinuous root tube seen under the skin
            for (int k = 0; k < GRAIN_PTS - 1; k++) {
                // Width and color follow the point index rather than path distance, so a
                // half-grown vein already narrows and turns lime at its current tip.
                float u0 = k / (float) (GRAIN_PTS - 1), u1 = (k + 1) / (float) (GRAIN_PTS - 1);
                FxGeometry.cylinder(buffer, cam, pts[k], pts[k + 1],
                        grainWidth(v, u0), grainWidth(v, u1), GRAIN_SEGS,
                        FxGeometry.lerpColor(GREEN_DEEP, LIME, u0),
                        FxGeometry.lerpColor(GREEN_DEEP, LIME, u1), a, a);
            }
            // sprout tip pushing the skin outward
            Vec3 tip = pts[GRAIN_PTS - 1];
            Vec3 outward = tip.subtract(targetCenter);
            outward = outward.lengthSqr() < 1e-6 ? UP : outward.normalize();
            // Pushes the tip back out from grain depth to the shell, so the sprout starts on the
            // skin and grows with g.
            Vec3 base = targetCenter.add(tip.subtract(targetCenter).scale(SHELL_SWELL / GRAIN_INSET));
            FxGeometry.shard(buffer, cam, base, base.add(outward.scale(bodyR() * 0.28 * g)),
                    (float) (bodyR() * 0.06 * g), GREEN_DEEP, LIME, 0.62f * fade);
        }
    }

    /**
     * Linear taper: at u = 0 full width, at u = 1 it is 36% of width, then scaled.
     */
    private float grainWidth(Vein v, float u) { return v.width * (1 - u * (1 - GRAIN_TAPER)) * scale; }

    private void fillVein(Vein v, float g, Vec3[] pts) {
        for (int k = 0; k < GRAIN_PTS; k++) {
            // Points span u from 0 to g on a path that depends only on u, so growing extends the
            // vein without moving points already drawn.
            double u = g * k / (GRAIN_PTS - 1.0);
            // The bend peaks mid-path and is zero at both ends. It shifts the point across the
            // reach direction, with its pitch part damped to 0.4.
            double bow = Math.sin(u * Math.PI) * v.bend;
            pts[k] = grain(v.yaw + v.reachYaw * u - v.reachPitch * bow,
                    clampPitch(v.pitch + v.reachPitch * u + v.reachYaw * bow * 0.4));
        }
    }

    private void drawRunningGreen(VertexConsumer buffer, Vec3 cam, float t) {
        // Grows from 0 at strikeTick over at least 6 ticks; at duration 50 that is 8 ticks, to
        // growEnd. This gates the wash and the ground ring.
        float grown = t <= strikeTick ? 0f : clamp01((t - strikeTick) / (float) Math.max(6, growEnd - strikeTick));
        float breathe = 0.7f + 0.3f * (float) Math.sin(t * 0.18);
        // green wash soaking the shell as it takes root
        if (grown > 0.01f) {
            // Sits 4% outside bodyR, with 3 latitude by 12 longitude bands breathing between 0.7
            // and 1.0 of the alpha.
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (bodyR() * 1.04),
                    -POLE, POLE, 3, 12,
                    GREEN_DEEP, GREEN, 0.07f * grown * breathe * fade, 0.13f * grown * breathe * fade);
        }
        // the sinking-in flash at each seat while the grove buries itself
        if (sinkFlash > 0.04f) {
            for (Ghost g : grove) {
                // A tree shows a disc from its flash tick until ENTER_SPAN + ENTER_SPAN after
                // enterAt. The disc size follows the shared sinkFlash, so a later sink brightens
                // every disc still in its window.
                if (t < g.enterAt + ENTER_SPAN / 2f || t > g.enterAt + ENTER_SPAN + ENTER_SPAN) continue;
                Vec3 seat = shell(g.entryYaw, g.entryPitch);
                Vec3 n = seat.subtract(targetCenter);
                n = n.lengthSqr() < 1e-6 ? UP : n.normalize();
                FxGeometry.disc(buffer, cam, seat.add(n.scale(0.04)), n,
                        (float) (bodyR() * 0.45 * sinkFlash + 0.15), 12, LIME, GREEN, 0.4f * sinkFlash * fade, 0f);
            }
        }
        // the devouring patch of nature under the target's feet
        Vec3 g0 = ground();
        // Alpha scales with grown, so the ring is invisible before the strike; its radius breathes
        // by ±10% of bodyR.
        FxGeometry.ring(buffer, cam, g0.x, floorY + 0.05, g0.z,
                (float) (bodyR() * (1.05 + 0.1 * Math.sin(t * 0.16))), 0.14f * scale, GREEN, 0.20f * grown * fade, 28);
    }
}
