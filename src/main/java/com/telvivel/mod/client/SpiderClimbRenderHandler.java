package com.telvivel.mod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.TelviVelEvents;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spider walking: surface detection, climbing movement and render-layer rotation.
 *
 * <p>Per-tick this handler:
 * <ol>
 *   <li>Decides whether the local player should be in "spider" mode this tick.</li>
 *   <li>If yes: detects the wall/ceiling being climbed, sets the gravity frame for it,
 *       turns off gravity and drives movement along the surface from the movement keys.</li>
 *   <li>If no: clears state and restores gravity.</li>
 * </ol>
 *
 * <p>The render-layer rotation lives in {@link #onRenderPlayerPre}: the model is rotated on
 * the {@link PoseStack} around a pivot at the player's waist. On the ceiling the model hangs
 * upside-down; on a wall it is turned into the wall frame. Other players with the bug aura
 * who are climbing are rotated too.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class SpiderClimbRenderHandler {

    /** When true, this handler will manipulate gravity + render rotation for the local player. */
    public static boolean active = false;

    /** Rotation from floor space into the current surface frame. */
    public static Quaternionf gravityFrame = null;

    /** World-space up vector for movement, derived from the current surface. */
    public static Vector3f gravityUp = null;

    /** Offset (blocks) along {@link #gravityUp} used when testing whether the first-person
     *  camera would move into a block. */
    public static final double CAMERA_LIFT = 1.2;

    /** Whether we've ever applied non-default state. Lets us clean up correctly when disabled. */
    private static boolean applied = false;

    /** How many ticks we keep climbing the LAST wall after detection loses it. */
    private static final int GRACE_MAX = 24;
    private static int graceTicks = 0;
    private static Direction lastWallDir = null;

    /**
     * Target of a short scripted step (along the ceiling, over a wall top, or up onto a block
     * while moving along a wall), reached in a handful of equal micro-steps.
     */
    private static final int CEILING_STEP_TICKS = 4;
    private static final int WALL_STEP_TICKS = 4;
    private static int stepTicks = 0;
    private static Vec3 stepTarget = null;

    /** The wall direction this step climbs (UP for the flat-ceiling case). */
    private static Direction stepWall = Direction.UP;

    /** The frame used last tick; lets us co-rotate the view when the frame changes so
     *  switching surfaces doesn't snap the camera. */
    private static Quaternionf lastCamFrame = null;

    private SpiderClimbRenderHandler() {}

    /** Dominant horizontal direction of {@code v}, or null if it has (almost) no horizontal part. */
    private static Direction horizontalDir(Vec3 v) {
        // A squared horizontal length under 1e-6 means a horizontal length under 0.001, so pure
        // vertical input returns null.
        if (v.x * v.x + v.z * v.z < 1.0E-6) return null;
        return Math.abs(v.x) > Math.abs(v.z) ? (v.x > 0 ? Direction.EAST : Direction.WEST)
                : (v.z > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Move to the next micro-step position this tick. */
    private static void advanceStep(Player p) {
        Vec3 cur = p.position();
        // Covers 1/stepTicks of the remaining gap each tick: with 4 ticks that is 1/4, 1/3, 1/2,
        // then all of it, landing exactly on the target.
        Vec3 next = cur.add(stepTarget.subtract(cur).scale(1.0 / Math.max(1, stepTicks)));
        p.setPos(next.x, next.y, next.z);
        // Velocity is zeroed so physics does not add drift on top of the scripted position.
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0f;
        // The target is dropped when the last micro-step is done, which ends step mode on the next
        // tick.
        if (--stepTicks <= 0) stepTarget = null;
    }

    /** Restore normal play and forget everything (disabled or surface lost). */
    private static void clear(Minecraft mc) {
        gravityFrame = null;
        gravityUp = null;
        graceTicks = 0;
        lastWallDir = null;
        stepTicks = 0;
        stepTarget = null;
        stepWall = Direction.UP;
        lastCamFrame = null;
        // Gravity is restored only if this handler turned it off, so a no-gravity state set
        // elsewhere is not undone.
        if (applied && mc.player != null) {
            mc.player.setNoGravity(false);
            applied = false;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        tick++;
        // Every 256 ticks the per-player caches are emptied, shedding ids of players who have
        // left.
        if ((tick & 0xFF) == 0) {
            SURFACE_TICK.clear();
            SURFACE.clear();
            CLIMB_TICK.clear();
            CLIMBING.clear();
        }
        // With no player, bugPlayers goes to 0 so render lookups for others exit early.
        if (mc.player == null || mc.level == null) { bugPlayers = 0; return; }
        int bug = 0;
        for (Player other : mc.level.players())
            if (other != mc.player && ClientAuraVisualData.is(other.getUUID(), "bug")) bug++;
        bugPlayers = bug;
        if (!climbActive()) { clear(mc); return; }
        Player p = mc.player;

        // Mid micro-step: keep going; re-assert the frame + no-gravity each tick.
        if (stepTicks > 0 && stepTarget != null) {
            gravityFrame = computeFrame(stepWall);
            gravityUp = computeUp(stepWall);
            p.setNoGravity(true);
            p.fallDistance = 0.0f;
            applied = true;
            advanceStep(p);
            return;
        }

        Direction wallDir = detectSurface(p);
        SURFACE_TICK.put(p.getId(), tick);
        SURFACE.put(p.getId(), wallDir);
        if (wallDir == null) {
            // Losing the surface gives up to 24 ticks on the last wall before clearing; with no
            // previous wall it clears at once.
            if (lastWallDir == null || graceTicks >= GRACE_MAX) { clear(mc); return; }
            graceTicks++;
            wallDir = lastWallDir; // bridge a brief edge/seam flicker
        } else {
            lastWallDir = wallDir;
            graceTicks = 0;
        }

        gravityFrame = computeFrame(wallDir);
        gravityUp = computeUp(wallDir);
        // Keep the camera looking the same way across a frame change.
        syncLookAcrossFrames(p);
        p.setNoGravity(true);
        p.fallDistance = 0.0f;
        applied = true;

        // Inward = toward the surface; (0,1,0) for the flat ceiling.
        Vec3 inward = wallDir == Direction.UP ? new Vec3(0, 1, 0)
                : new Vec3(wallDir.getStepX(), 0, wallDir.getStepZ());

        // Movement basis: the camera look (rotated into the surface frame in first person),
        // projected onto the surface plane.
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        Vec3 worldLook = p.getLookAngle();
        Vec3 camRight = worldLook.cross(new Vec3(0, 1, 0));
        // When looking straight up or down the cross product vanishes, so a fixed right axis
        // stands in.
        if (camRight.lengthSqr() < 1.0E-4) camRight = new Vec3(1, 0, 0);
        camRight = camRight.normalize();
        Vec3 fwdSrc = firstPerson ? rotate(gravityFrame, worldLook) : worldLook;
        Vec3 rightSrc = firstPerson ? rotate(gravityFrame, camRight) : camRight;
        // Removing the inward part keeps motion in the surface plane; for example forward
        // (0,0.6,0.8) on the ceiling (inward (0,1,0)) becomes (0,0,0.8).
        Vec3 forward = fwdSrc.subtract(inward.scale(fwdSrc.dot(inward)));
        if (forward.lengthSqr() < 1.0E-4) {
            Vec3 up = new Vec3(0, 1, 0);
            forward = up.subtract(inward.scale(up.dot(inward)));
            if (forward.lengthSqr() < 1.0E-4) forward = new Vec3(0, 0, 1);
        }
        forward = forward.normalize();
        // Never climb diagonally on a wall face: when the vertical part dominates, go straight
        // up or down.
        if (wallDir != Direction.UP) {
            Vec3 tangent = inward.cross(new Vec3(0, 1, 0)).normalize(); // horizontal along the wall
            double vc = forward.y, tc = forward.dot(tangent);
            // For example forward (0.3,0.7,0) has vertical 0.7 against tangent 0.3, so it snaps to
            // (0,1,0).
            if (Math.abs(vc) > Math.abs(tc)) forward = new Vec3(0, Math.signum(vc), 0);
        }
        Vec3 right = rightSrc.subtract(inward.scale(rightSrc.dot(inward)));
        // If the right axis lies along the surface normal, it is rebuilt from forward × inward.
        if (right.lengthSqr() < 1.0E-4) right = forward.cross(inward);
        right = right.normalize();

        // Read the movement keys (ignored while a screen is open).
        double f = 0.0, s = 0.0;
        if (mc.screen == null) {
            if (mc.options.keyUp.isDown()) f += 1.0;
            if (mc.options.keyDown.isDown()) f -= 1.0;
            if (mc.options.keyRight.isDown()) s += 1.0;
            if (mc.options.keyLeft.isDown()) s -= 1.0;
        }

        // Each movement key adds 0.13 per tick along its axis; pressing forward and strafe
        // together gives 0.13 on both.
        double speed = 0.13;
        Vec3 fwdVel = forward.scale(f * speed);
        Vec3 rightVel = right.scale(s * speed);

        // Ceiling: if the next block over has a ceiling block directly above it with free space
        // below, step across to hang from that block.
        if (wallDir == Direction.UP) {
            Direction md = horizontalDir(fwdVel.add(rightVel));
            if (md != null) {
                BlockPos ahead = p.blockPosition().relative(md);
                // Hop only when the next column has a ceiling block above it and nothing blocking
                // at body height.
                if (isClimbableWall(mc.level, ahead.above())
                        && !isClimbableWall(mc.level, ahead)
                        && !isClimbableWall(mc.level, ahead.below())) {
                    // The target is placed so the top of the bounding box touches the bottom of
                    // the next ceiling block.
                    stepTarget = new Vec3(ahead.getX() + 0.5, ahead.above().getY() - p.getBbHeight(), ahead.getZ() + 0.5);
                    stepWall = Direction.UP;
                    stepTicks = CEILING_STEP_TICKS;
                    advanceStep(p);
                    return;
                }
            }
        }

        // Surmount: climbing upward where the wall ends with free space beyond its top, step
        // over onto the top.
        if (wallDir != Direction.UP && f > 0 && forward.y > 0.4) {
            BlockPos step = p.blockPosition().above().relative(wallDir);
            BlockPos land = step.above();
            if (isClimbableWall(mc.level, step) && !isClimbableWall(mc.level, land)
                    && !isClimbableWall(mc.level, land.above())) {
                stepTarget = new Vec3(land.getX() + 0.5, land.getY(), land.getZ() + 0.5);
                stepWall = wallDir;
                stepTicks = WALL_STEP_TICKS;
                advanceStep(p);
                return;
            }
        }

        // Moving sideways along a wall: if a block is in the way, there's room for the body on
        // top of it and the wall continues there, step up onto it.
        if (wallDir != Direction.UP) {
            Direction md = horizontalDir(fwdVel.add(rightVel));
            // Only sideways motion counts; moving along the wall's own axis would mean into or
            // away from the wall.
            if (md != null && md.getAxis() != wallDir.getAxis()) {
                BlockPos ahead = p.blockPosition().relative(md);
                BlockPos onto = ahead.above();
                boolean obstructed = !mc.level.getBlockState(ahead).getCollisionShape(mc.level, ahead).isEmpty();
                boolean bodyFits = mc.level.getBlockState(onto).getCollisionShape(mc.level, onto).isEmpty()
                        && mc.level.getBlockState(onto.above()).getCollisionShape(mc.level, onto.above()).isEmpty();
                if (obstructed && bodyFits && isClimbableWall(mc.level, onto.relative(wallDir))) {
                    stepTarget = new Vec3(onto.getX() + 0.5, onto.getY(), onto.getZ() + 0.5);
                    stepWall = wallDir;
                    stepTicks = WALL_STEP_TICKS;
                    advanceStep(p);
                    return;
                }
            }
        }

        // First person: zero each axis whose next move would put the eye into a solid block, so the
        // view stops hard instead of diving into the cube. Tested at the eye plus CAMERA_LIFT along
        // the surface's up vector.
        if (firstPerson) {
            // The test point sits 1.2 blocks along gravityUp from the eye; the two axes are tested
            // and zeroed separately.
            Vec3 lift = new Vec3(gravityUp.x() * CAMERA_LIFT, gravityUp.y() * CAMERA_LIFT, gravityUp.z() * CAMERA_LIFT);
            Vec3 eye = p.getEyePosition();
            if (cameraBlocked(mc.level, eye.add(fwdVel).add(lift))) fwdVel = Vec3.ZERO;
            if (cameraBlocked(mc.level, eye.add(rightVel).add(lift))) rightVel = Vec3.ZERO;
        }

        // Apply movement, with a small push toward the surface.
        Vec3 move = fwdVel.add(rightVel).add(inward.scale(wallDir == Direction.UP ? 0.250 : 0.04));
        p.setDeltaMovement(move);
    }

    /** A block counts as climbable when its collision shape is non-empty and at least half a
     *  block tall, so near-flat shapes (e.g. carpets) are ignored. */
    private static boolean isClimbableWall(Level level, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        // Shapes under half a block tall, such as a carpet at 1/16, do not count.
        return !shape.isEmpty() && shape.bounds().getYsize() >= 0.5;
    }

    /** True if the block at {@code pos} would put the camera eye inside its collision shape. */
    private static boolean cameraBlocked(Level level, Vec3 pos) {
        BlockPos bp = BlockPos.containing(pos);
        return !level.getBlockState(bp).getCollisionShape(level, bp).isEmpty();
    }

    private static boolean climbActive() {
        return active && !TelviVelEvents.climbSealed()
                && "bug".equalsIgnoreCase(TelviVelEvents.equippedAura)
                && TelviVelEvents.auraLevel >= 2;
    }

    /** Ids of other players found climbing in the per-tick cache below. */
    private static final IntOpenHashSet CLIMBING = new IntOpenHashSet();

    /** Tick counter and number of other bug-aura players, plus the tick each player's climb state
     *  was last computed, so the render-time lookups run at most once per player per tick. */
    private static int tick;
    private static int bugPlayers;
    private static final Int2IntOpenHashMap CLIMB_TICK = new Int2IntOpenHashMap();
    static { CLIMB_TICK.defaultReturnValue(Integer.MIN_VALUE); }

    /** Is {@code target} currently climbing (upside-down)? The local player comes from live state;
     *  another player counts when they have the bug aura and no gravity, cached per tick. */
    public static boolean isClimbingModel(Player target) {
        if (target == Minecraft.getInstance().player) return climbActive();
        // With no other bug-aura player in the level, every other player is not climbing and no
        // lookup is needed.
        if (bugPlayers == 0) return false; // no other bug player here → skip the rest entirely
        int id = target.getId();
        // A cached result from this tick is reused, so each player is checked at most once per
        // tick.
        if (CLIMB_TICK.get(id) == tick) return CLIMBING.contains(id);
        boolean climbing = ClientAuraVisualData.is(target.getUUID(), "bug") && target.isNoGravity();
        CLIMB_TICK.put(id, tick);
        if (climbing) CLIMBING.add(id); else CLIMBING.remove(id);
        return climbing;
    }

    /** Per-tick cache of each player's resolved surface, so the block reads run once per player
     *  per tick. Cleared wholesale every 256 ticks to shed entries for players who've left. */
    private static final Int2IntOpenHashMap SURFACE_TICK = new Int2IntOpenHashMap();
    private static final Int2ObjectOpenHashMap<Direction> SURFACE = new Int2ObjectOpenHashMap<>();
    static { SURFACE_TICK.defaultReturnValue(Integer.MIN_VALUE); }

    private static Direction surfaceOf(Player target) {
        int id = target.getId();
        if (SURFACE_TICK.get(id) == tick) return SURFACE.get(id);
        Direction wall = detectSurface(target);
        SURFACE_TICK.put(id, tick);
        SURFACE.put(id, wall);
        return wall;
    }

    private static Direction detectSurface(Player player) {
        Level level = player.level();
        BlockPos base = player.blockPosition();
        // A block two or three above the feet counts as a ceiling, covering both body height and
        // one block of gap.
        boolean ceiling = isClimbableWall(level, base.above(2)) || isClimbableWall(level, base.above(3));
        Vec3 look = player.getLookAngle();
        double lh = Math.sqrt(look.x * look.x + look.z * look.z);

        Direction anyWall = null, facedWall = null;
        double bestDot = 0.0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos wp = base.relative(d);
            boolean solid = isClimbableWall(level, wp) || isClimbableWall(level, wp.above());
            if (!solid) continue;
            if (anyWall == null) anyWall = d;
            if (lh > 0.1) {
                // Dividing by the horizontal look length leaves only the horizontal angle; a dot
                // above 0.5 means within 60° of facing the wall.
                double dot = (look.x * d.getStepX() + look.z * d.getStepZ()) / lh;
                if (dot > bestDot) { bestDot = dot; facedWall = d; }
            }
        }
        if (ceiling) {
            // Under a ceiling, a two-high wall the player is clearly facing still takes priority.
            if (facedWall != null && bestDot > 0.5) {
                BlockPos wp = base.relative(facedWall);
                if (isClimbableWall(level, wp) && isClimbableWall(level, wp.above())) return facedWall;
            }
            return Direction.UP;
        }
        // With no ceiling, the first solid neighbour in HORIZONTAL order is used, whatever the
        // facing.
        return anyWall;
    }

    /** Re-express the look direction across a frame change so the view doesn't jump when moving
     *  from one surface to another (lastCamFrame↔gravityFrame co-rotation). */
    private static void syncLookAcrossFrames(Player p) {
        if (gravityFrame == null) return;
        // Only a frame change beyond 1e-5 re-expresses the look, so tiny float noise does not jolt
        // the view.
        if (lastCamFrame != null && !lastCamFrame.equals(gravityFrame, 1e-5f)) {
            Vec3 look = p.getLookAngle();
            Vector3f l = new Vector3f((float) look.x, (float) look.y, (float) look.z);
            // inverse(gravityFrame) * lastCamFrame, applied via the JOML quaternion.
            new Quaternionf(gravityFrame).conjugate().mul(lastCamFrame).transform(l);
            float yaw = (float) Math.toDegrees(Math.atan2(-l.x(), l.z()));
            // Clamping to [-1, 1] keeps asin from returning NaN when rounding pushes y just past
            // 1.
            float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, l.y()))));
            // Setting the previous rotations as well prevents the camera from easing in from the
            // old angle.
            p.setYRot(yaw); p.yRotO = yaw; p.setXRot(pitch); p.xRotO = pitch; p.setYHeadRot(yaw);
        }
        lastCamFrame = new Quaternionf(gravityFrame);
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Player target = event.getEntity();
        // Render the climb model for YOU (live state) and for other climbing bug players.
        if (!isClimbingModel(target)) return;
        Direction wall = surfaceOf(target);
        if (wall == null) return;

        // Pin the body yaw to the head yaw.
        target.yBodyRot = target.yHeadRot;
        // Pinning body to head yaw makes the rotation axis follow the head, not the lagging body.
        target.yBodyRotO = target.yHeadRotO;

        PoseStack ps = event.getPoseStack();
        float h = target.getBbHeight() / 2.0f;
        // On a wall the model is pulled half a block toward the wall so it appears pressed against
        // it.
        if (wall != Direction.UP) ps.translate(-wall.getStepX() * 0.5, 0, -wall.getStepZ() * 0.5);
        // Rotating between ±h translations pivots about mid-height, the waist.
        ps.translate(0, h, 0);

        if (wall == Direction.UP) {
            // Ceiling: turn 180° about Y, then flip 180° about the body's forward axis so the
            // model hangs upside-down.
            ps.mulPose(new Quaternionf().rotationAxis((float) Math.PI, 0, 1, 0));
            float bodyYaw = Mth.rotLerp(event.getPartialTick(), target.yBodyRotO, target.yBodyRot);
            float yawRad = (float) Math.toRadians(bodyYaw);
            Vector3f fwd = new Vector3f(-(float) Math.sin(yawRad), 0F, (float) Math.cos(yawRad));
            ps.mulPose(new Quaternionf().rotationAxis((float) Math.PI, fwd.x(), fwd.y(), fwd.z()));
        } else {
            // Wall: rotate the model from floor-space into the wall frame.
            ps.mulPose(computeFrame(wall));
        }

        // This undoes the pivot lift so the rest of the model is drawn at its usual origin.
        ps.translate(0, -h, 0);
    }

    /** Build the surface frame: up from {@link #computeUp}, forward +Y on walls and +Z on the
     *  ceiling, right = up × forward. */
    private static Quaternionf computeFrame(Direction surface) {
        Vector3f gUp = computeUp(surface);
        Vector3f gFwd = surface == Direction.UP ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        // On walls, up is horizontal and forward is +Y, so up × forward is horizontal along the
        // wall and never zero.
        Vector3f gRight = new Vector3f(gUp).cross(gFwd).normalize();
        Matrix3f m = new Matrix3f(
                gRight.x(), gRight.y(), gRight.z(),
                gUp.x(), gUp.y(), gUp.z(),
                gFwd.x(), gFwd.y(), gFwd.z());
        // The rows are orthonormal, which setFromNormalized requires to give a valid rotation.
        return new Quaternionf().setFromNormalized(m);
    }

    /** Up vector for a surface: down for the ceiling, away from the wall otherwise. */
    private static Vector3f computeUp(Direction surface) {
        if (surface == Direction.UP) {
            return new Vector3f(0, -1, 0); // ceiling: world-up inverted
        }
        // Wall: up points away from the wall.
        return new Vector3f(-surface.getStepX(), 0, -surface.getStepZ());
    }

    /** Rotate a vector by the given frame quaternion. */
    private static Vec3 rotate(Quaternionf q, Vec3 v) {
        Vector3f fv = new Vector3f((float) v.x, (float) v.y, (float) v.z);
        q.transform(fv);
        return new Vec3(fv.x(), fv.y(), fv.z());
    }

}
