package com.telvivel.mod.casino;

import com.telvivel.mod.emote.EmoteRoot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Knocked-down players: the {@link Ragdoll} physics kept alive between frames, and the carry of
 * that pose onto a player's model through {@link #motion}.
 *
 * <p>A body tumbles under the simulation for {@link #LIES} seconds, is then frozen where it lies,
 * and eases back upright over the next {@link #RISES} seconds.</p>
 */
public final class Ragdolls {

    private Ragdolls() {}

    // Phase timings, seconds
    static final double LIES = 3.2;
    static final double RISES = 1.8;
    /**
     * Ticks a body stays in the map at 20 per second: (3.2 + 1.8) * 20 = 100.
     */
    static final int TICKS = (int) Math.round((LIES + RISES) * 20);
    /**
     * At 60 steps per second, 40 steps is about two thirds of a second; a longer stall leaves the
     * sim behind and it catches up over later frames.
     */
    private static final int MOST_STEPS = 40; // caps one frame's catch-up after a hitch
    // Impacts above this speed play a fall sound, at most once per gap (seconds)
    private static final double THUD = 5.0;
    private static final double THUD_GAP = 0.25;
    private static final double HURTS = 1.6;
    // Below this horizontal speed the facing decides the flight direction
    private static final double WALKING = 0.5;

    /**
     * Part positions of one pose, indexed like the Ragdoll arrays, with the point the body rests
     * on and the yaw it fell with.
     */
    record Shown(double[] x, double[] y, double[] z, double anchorX, double anchorY, double anchorZ,
                 float yaw) {
        Vec3 at(int part) { return new Vec3(x[part], y[part], z[part]); }
    }

    private static final class Body {
        final Ragdoll sim;
        final double start;    // clock time the fall began
        final double fromX, fromY, fromZ, vx, vz;
        final float yaw;
        /**
         * Sim seconds already stepped, advanced in fixed 1/60 s steps toward the time since start.
         */
        double simmed;
        double thudAt = -10; // sim time of the last fall sound
        /**
         * Set on the first shown() call so the flight search runs once per body.
         */
        boolean looked;
        // The pose frozen once the tumble ends, and where the body rests
        double[] lyingX, lyingY, lyingZ;
        double restX, restY, restZ;

        Body(Ragdoll sim, double start, float yaw, double fromX, double fromY, double fromZ,
             double vx, double vz) {
            this.sim = sim; this.start = start; this.yaw = yaw;
            this.fromX = fromX; this.fromY = fromY; this.fromZ = fromZ; this.vx = vx; this.vz = vz;
        }
    }

    /**
     * Keyed by entity id; clear() and tick() are the only removals, so a body outlives its phases
     * until the next tick.
     */
    private static final Map<Integer, Body> BODIES = new HashMap<>();

    /** Knock a player down with the given lean and launch velocity. */
    static void start(int entity, double x, double y, double z, float yaw,
                      double leanAhead, double leanLeft, double vx, double vy, double vz,
                      boolean feetCaught) {
        // A second knock-down of the same entity replaces the old body and restarts its clock.
        BODIES.put(entity, new Body(
                new Ragdoll(x, y, z, yaw, leanAhead, leanLeft, vx, vy, vz, feetCaught),
                SlotView.clock(), yaw, x, y, z, vx, vz));
    }

    /**
     * On the first view of a body, looks along the direction of the fall for a place to land and,
     * if one is found, sends the simulation tumbling toward it.
     */
    private static void lookForFlight(Body body, Ragdoll.Solids solids) {
        body.looked = true;
        double fx = body.vx, fz = body.vz;
        // A near-still fall (under 0.5 blocks per second across) has no useful direction, so the
        // facing supplies one; yaw 0 gives (0, 1), toward +z.
        if (Math.hypot(fx, fz) < WALKING) {
            double rad = Math.toRadians(body.yaw);
            fx = -Math.sin(rad);
            fz = Math.cos(rad);
        }
        // Snap the direction to its dominant axis
        if (Math.abs(fx) >= Math.abs(fz)) { fx = Math.signum(fx); fz = 0; }
        else { fz = Math.signum(fz); fx = 0; }
        double ahead = Ragdoll.flightFoot(solids, body.fromX, body.fromY, body.fromZ, fx, fz);
        // NaN from flightFoot means no landing place, and the sim keeps its own motion.
        if (!Double.isNaN(ahead)) {
            body.sim.tumble(fx, fz, ahead);
        }
    }

    /** Whether this entity is down or still getting up. */
    static boolean active(int entity) {
        Body body = BODIES.get(entity);
        // Same cutoff as shown(), so active() turns false the moment no pose is drawn.
        return body != null && SlotView.clock() - body.start < LIES + RISES;
    }

    static void clear() { BODIES.clear(); }

    /** Drop bodies that are up again or whose entities are gone. */
    static void tick(ClientLevel level) {
        double now = SlotView.clock();
        // Removing while iterating goes through removeIf to avoid a concurrent modification.
        BODIES.entrySet().removeIf(e -> now - e.getValue().start >= LIES + RISES
                || level.getEntity(e.getKey()) == null);
    }

    /**
     * The pose to draw for this player at the given time, or null when he is not down. Advances
     * the simulation up to that time.
     */
    static Shown shown(Player player, double now) {
        Body body = BODIES.get(player.getId());
        if (body == null) return null;
        double dt = now - body.start;
        if (dt >= LIES + RISES) return null;
        Ragdoll sim = body.sim;
        if (body.lyingX == null) {
            Ragdoll.Solids solids = solids(player.level(), player.getId());
            if (!body.looked) lookForFlight(body, solids);
            // The sim never runs past the lying phase; the rise is a blend, not physics.
            double target = Math.min(dt, LIES);
            int steps = 0;
            // steps is counted even when the loop ends on time, so at most 40 steps run per call.
            while (body.simmed + 1.0 / 60 <= target && steps++ < MOST_STEPS) {
                // Read before step() so the hurt sound follows whether the body was tumbling going
                // into the hit.
                boolean wasTumbling = sim.rolling();
                sim.step(solids);
                body.simmed += 1.0 / 60;
                double cue = sim.impact();
                // Sound gaps use sim time, not the clock, so a catch-up burst of steps still
                // spaces its sounds by 0.25 s.
                if (cue > THUD && body.simmed - body.thudAt > THUD_GAP) {
                    body.thudAt = body.simmed;
                    double f = sim.x[0], foot = sim.y[0], g = sim.z[0];
                    // Volume scales with impact: 7 gives 0.5, 14 and up give full; below about 4.2
                    // it holds at 0.3.
                    player.level().playLocalSound(f, foot, g, cue > 10 ? SoundEvents.PLAYER_BIG_FALL
                            : SoundEvents.PLAYER_SMALL_FALL, SoundSource.PLAYERS,
                            (float) Mth.clamp(cue / 14, 0.3, 1.0), 0.85f, false);
                    // A hard hit while tumbling also plays a hurt sound
                    if (wasTumbling && cue > 8) {
                        // Pitch varies in 0.85..1.15 with the sim time so repeated hurts do not
                        // sound identical.
                        float pitch = 0.85f + 0.3f * (float) Mth.frac(body.simmed * 7.3);
                        player.level().playLocalSound(f, foot, g, SoundEvents.PLAYER_HURT,
                                SoundSource.PLAYERS, 0.8f, pitch, false);
                    }
                }
            }
            // Freezes once at the first call past LIES; the lying arrays then stop further
            // stepping.
            if (dt >= LIES) settle(body);
        }
        if (body.lyingX == null) { // still tumbling: the live pose
            // Arrays are copied so the caller's pose does not move when the sim steps on.
            return new Shown(sim.x.clone(), sim.y.clone(), sim.z.clone(), sim.x[0], sim.lowest(),
                    sim.z[0], body.yaw);
        }
        double t = (dt - LIES) / RISES;
        // Smoothstep: t = 0.5 gives 0.5, t = 0.25 gives 0.15625, with zero slope at both ends.
        double eased = t * t * (3 - 2 * t);
        // The upright target uses the player's current yaw while Shown keeps the fall yaw.
        Ragdoll standing = new Ragdoll(body.restX, body.restY, body.restZ, player.getYRot(),
                0, 0, 0, 0, 0, false);
        // Eleven parts, matching the Ragdoll arrays.
        double[] x = new double[Ragdoll.COUNT], y = new double[Ragdoll.COUNT], z = new double[Ragdoll.COUNT];
        for (int i = 0; i < Ragdoll.COUNT; i++) {
            x[i] = Mth.lerp(eased, body.lyingX[i], standing.x[i]);
            y[i] = Mth.lerp(eased, body.lyingY[i], standing.y[i]);
            z[i] = Mth.lerp(eased, body.lyingZ[i], standing.z[i]);
        }
        return new Shown(x, y, z, body.restX, body.restY, body.restZ, body.yaw);
    }

    /** Carry the down pose onto a player's model, via a matching upright sim for reference. */
    public static EmoteRoot.Motion motion(Player player, float partial) {
        Shown shown = shown(player, SlotView.clock());
        if (shown == null) return null;
        Vec3 feet = player.getPosition(partial);
        // Built at the rendered feet so the rotation and shift are relative to where the model is
        // drawn.
        Ragdoll reference = new Ragdoll(feet.x, feet.y, feet.z, shown.yaw(), 0, 0, 0, 0, 0, false);
        return carried(shown.x(), shown.y(), shown.z(), reference, feet);
    }

    /** The rotation and shift that take the upright reference pose onto the given pose. */
    static EmoteRoot.Motion carried(double[] x, double[] y, double[] z,
                                    Ragdoll reference, Vec3 feet) {
        Matrix3d lying = axes(x, y, z), standing = axes(reference.x, reference.y, reference.z);
        if (lying == null || standing == null) return null;
        // rot = lying * standingᵀ; both are orthonormal, so the transpose is the inverse and rot
        // maps standing axes onto lying ones.
        Matrix3d rot = lying.mul(standing.transpose(new Matrix3d()), new Matrix3d());
        Vector3d headStand = new Vector3d(reference.x[0] - feet.x, reference.y[0] - feet.y,
                reference.z[0] - feet.z);
        Vector3d headLie = new Vector3d(x[0] - feet.x, y[0] - feet.y, z[0] - feet.z);
        // Shift chosen so the rotated standing head lands on the lying head.
        Vector3d trans = new Vector3d(headLie).sub(rot.transform(new Vector3d(headStand)));
        return new EmoteRoot.Motion(rot, trans, new Vector3d(headLie).sub(headStand));
    }

    /** Body axes of a pose: across, up, forward — null if the pose is degenerate. */
    private static Matrix3d axes(double[] x, double[] y, double[] z) {
        // Part 1 minus part 0 gives the up axis; parts 3 and 4 give the across axis.
        Vector3d up = new Vector3d(x[1] - x[0], y[1] - y[0], z[1] - z[0]);
        Vector3d side = new Vector3d(x[3] - x[4], y[3] - y[4], z[3] - z[4]);
        if (up.length() < 1e-6) return null;
        up.normalize();
        // Gram-Schmidt: drops the part of side along up so the columns are orthogonal.
        side.sub(new Vector3d(up).mul(side.dot(up)));
        if (side.length() < 1e-6) return null;
        side.normalize();
        // up × side completes a right-handed frame.
        Vector3d forward = new Vector3d(up).cross(side);
        return new Matrix3d().setColumn(0, side).setColumn(1, up).setColumn(2, forward);
    }


    /** Where a down player's body rests, or null when he is not down. */
    static Vec3 anchor(Player player) {
        // Calls shown(), so asking for the anchor also advances the simulation.
        Shown shown = shown(player, SlotView.clock());
        return shown == null ? null : new Vec3(shown.anchorX(), shown.anchorY(), shown.anchorZ());
    }

    /** Freeze the current simulated pose as the lying pose. */
    private static void settle(Body body) {
        Ragdoll sim = body.sim;
        body.lyingX = sim.x.clone();
        body.lyingY = sim.y.clone();
        body.lyingZ = sim.z.clone();
        body.restX = sim.x[0];
        // Rest height is the lowest part, not the head height.
        body.restY = sim.lowest();
        body.restZ = sim.z[0];
    }

    /** Block boxes out of the client world's collision, plus every other living entity's box. */
    private static Ragdoll.Solids solids(Level level, int faller) {
        return (minX, minY, minZ, maxX, maxY, maxZ, into) -> {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Covers every block cell touched by the query box, edges included via floor.
            for (int bx = Mth.floor(minX); bx <= Mth.floor(maxX); bx++) {
                for (int by = Mth.floor(minY); by <= Mth.floor(maxY); by++) {
                    for (int bz = Mth.floor(minZ); bz <= Mth.floor(maxZ); bz++) {
                        pos.set(bx, by, bz);
                        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                        if (shape.isEmpty()) continue;
                        for (AABB box : shape.toAabbs()) {
                            // Collision shapes are local to the block, so each box is moved by the
                            // block coordinates.
                            into.accept(new double[]{box.minX + bx, box.minY + by, box.minZ + bz,
                                    box.maxX + bx, box.maxY + by, box.maxZ + bz});
                        }
                    }
                }
            }
            // The faller is left out so the body never collides with its own entity box.
            for (Entity other : level.getEntities((Entity) null,
                    new AABB(minX, minY, minZ, maxX, maxY, maxZ),
                    e -> e.getId() != faller && e instanceof LivingEntity
                            && e.isPickable() && !e.isSpectator())) {
                AABB box = other.getBoundingBox();
                into.accept(new double[]{box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ});
            }
        };
    }
}
