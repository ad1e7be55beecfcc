package com.telvivel.mod.casino;

import com.primeapi.mod.casino.net.StanceNet;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client half of {@link StanceNet}: while the server holds the player at a station, this keeps them
 * from walking, bounds their turn to the station's range in {@link #frame()}, trims the mouse in
 * {@link #turn(CalculatePlayerTurnEvent)}, and places the camera.
 */
public final class StanceClient {
    private StanceClient() {}

    /** The three views: the player's own eyes, behind, and in front. */
    private static final int EYES = 0, BEHIND = 1, FRONT = 2;

    /** How far the front view stands out from the eye along the station's yaw, to the side, and up. */
    private static final double FRONT_OUT = 2.6, FRONT_ASIDE = 0.5, FRONT_UP = 0.1;

    /** Field of view for the views away from the player's eyes. */
    private static final float OUTSIDE_FOV = 55f;

    private static StanceNet.Stance held;
    /** The view, cycled by the camera key while held. */
    private static int view = EYES;
    /** The camera entity for views away from the player's eyes. */
    private static SeatCamera.Rig rig;

    public static boolean on() { return held != null; }

    static boolean at(BlockPos core) {
        return held != null && held.core().equals(core);
    }

    /** Whether the player's own body is hidden: at the pool table, from the cue's eye view. */
    static boolean hidesOwnBody() {
        var mc = Minecraft.getInstance();
        return held != null && view == EYES && held.game().equals("pool_table")
                && rig != null && mc.getCameraEntity() == rig;
    }

    /** Whether the player is held and looking from their own eyes. */
    static boolean ownEyes() { return held != null && view == EYES; }

    /** The current stance, or null. */
    static StanceNet.Stance held() { return held; }

    static void stance(StanceNet.Stance h) {
        Minecraft mc = Minecraft.getInstance();
        if (!h.on()) {
            // A release counts only for the station held; a stale release for another station is
            // ignored.
            if (held != null && held.core().equals(h.core())) letGo(mc);
            return;
        }
        // The starting view follows the camera type only when a stance begins, not on later
        // updates of it.
        if (held == null) {
            view = mc.options.getCameraType() == CameraType.FIRST_PERSON ? EYES
                    : mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK ? BEHIND : FRONT;
        }
        held = h;
        if (mc.player != null) { // face the station at once, without interpolation
            mc.player.setYRot(h.yaw());
            mc.player.setXRot(h.pitch());
            // Setting the previous rotations too stops the frame from blending from the old
            // facing.
            mc.player.yRotO = h.yaw();
            mc.player.xRotO = h.pitch();
            mc.player.yHeadRot = h.yaw();
            mc.player.yBodyRot = h.yaw();
        }
    }

    private static void letGo(Minecraft mc) {
        held = null;
        if (rig != null && mc.player != null && mc.getCameraEntity() == rig) mc.setCameraEntity(mc.player);
        rig = null;
        // Hands back the camera type matching the last view, then resets the view for the next
        // stance.
        mc.options.setCameraType(view == EYES ? CameraType.FIRST_PERSON
                : view == BEHIND ? CameraType.THIRD_PERSON_BACK : CameraType.THIRD_PERSON_FRONT);
        view = EYES;
    }

    /** Lets go of any stance, as on disconnect. */
    static void reset() {
        Minecraft mc = Minecraft.getInstance();
        if (held != null) { letGo(mc); }
    }

    /** No walking or jumping while held. */
    static void move(MovementInputUpdateEvent e) {
        if (held == null) return;
        Input in = e.getInput();
        in.forwardImpulse = 0; in.leftImpulse = 0;
        in.right = false; in.left = false; in.down = false; in.up = false;
        in.jumping = false;
    }

    static void turn(CalculatePlayerTurnEvent e) {
        if (held == null) return;
        // a slower mouse at the dart board and the pool table, for finer aim
        double slow = held.game().equals("dart_board") ? 0.55
                : held.game().equals("pool_table") ? 0.35 : 1.0;
        e.setMouseSensitivity(e.getMouseSensitivity() * slow);
    }

    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (held == null) return;
        // Without a player or level the stance is dropped outright, as the camera cannot be
        // restored.
        if (mc.player == null || mc.level == null) { held = null; rig = null; return; }

        // At air hockey with no turn range, the head's offset from the station's facing drives the paddle.
        if (held.yawRange() == 0 && held.pitchRange() == 0 && held.game().equals("air_hockey")) {
            // Sends yaw wrapped to -180..180 so crossing south does not jump by 360.
            HockeyClient.nudge(Mth.wrapDegrees(mc.player.getYRot() - held.yaw()),
                    mc.player.getXRot() - held.pitch());
        }
        // the turn is bounded as an offset from where the station points
        float cy = held.yaw() + Mth.clamp(Mth.wrapDegrees(mc.player.getYRot() - held.yaw()),
                -held.yawRange(), held.yawRange());
        float cp = Mth.clamp(mc.player.getXRot(), held.pitch() - held.pitchRange(), held.pitch() + held.pitchRange());
        // The previous rotation is set with it, so the clamp does not jitter against
        // interpolation.
        if (cy != mc.player.getYRot()) { mc.player.setYRot(cy); mc.player.yRotO = cy; }
        if (cp != mc.player.getXRot()) { mc.player.setXRot(cp); mc.player.xRotO = cp; }

        // The camera key cycles this view instead of Minecraft's camera, which stays first person.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            // Any switch away from first person is taken as one press and turned back at once.
            view = (view + 1) % 3;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        // At the pool table the eye and behind views follow the cue.
        Vec3[] look = !held.game().equals("pool_table") ? null
                : view == EYES ? PoolClient.eye(partial)
                        : view == BEHIND ? PoolClient.over(partial) : null;
        // Plain eye view with no cue: the player's own camera is used and the rig is released.
        if (view == EYES && look == null) {
            if (rig != null && mc.getCameraEntity() == rig) mc.setCameraEntity(mc.player);
            return;
        }
        // A rig left from another level is replaced.
        if (rig == null || rig.level() != mc.level) rig = new SeatCamera.Rig(mc.level, 0f);
        Vec3 eye = mc.player.getEyePosition(partial);
        float yaw, pitch;
        Vec3 at;
        if (look != null) {
            at = look[0];
            Vec3 toward = look[1].subtract(at);
            // Yaw and pitch in the game's convention, facing from the camera to the target.
            yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
            pitch = (float) -Math.toDegrees(Math.atan2(toward.y, toward.horizontalDistance()));
            if (view == EYES) { // the cue's eye view is placed as given, without the wall check
                place(rig, at, yaw, pitch);
                if (mc.getCameraEntity() != rig) mc.setCameraEntity(rig);
                return;
            }
        } else if (view == BEHIND) {
            at = new Vec3(held.camX(), held.camY(), held.camZ());
            yaw = held.camYaw(); pitch = held.camPitch();
        } else {
            Vec3 fwd = Vec3.directionFromRotation(0f, held.yaw());
            Vec3 side = Vec3.directionFromRotation(0f, held.yaw() + 90f);
            at = eye.add(fwd.scale(FRONT_OUT)).add(side.scale(FRONT_ASIDE)).add(0, FRONT_UP, 0);
            Vec3 toward = eye.subtract(at);
            yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
            pitch = (float) -Math.toDegrees(Math.atan2(toward.y, toward.horizontalDistance()));
        }
        // Pull the camera in to just short of the first block between the eye and where it wants to be.
        var hit = mc.level.clip(new ClipContext(eye, at, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.MISS) {
            double dAll = at.distanceTo(eye);
            // Stops 0.2 short of the hit, never behind the eye.
            double dHit = Math.max(0, hit.getLocation().distanceTo(eye) - 0.2);
            // Scales the offset from the eye down to the hit distance; dAll is not zero here since
            // a hit needs a gap.
            at = eye.add(at.subtract(eye).scale(dHit / dAll));
        }
        place(rig, at, yaw, pitch);
        if (mc.getCameraEntity() != rig) mc.setCameraEntity(rig);
    }

    /** Puts the camera in place with no interpolation from where it was. */
    private static void place(SeatCamera.Rig rig, Vec3 at, float yaw, float pitch) {
        rig.setPos(at.x, at.y, at.z);
        rig.xo = rig.xOld = at.x; rig.yo = rig.yOld = at.y; rig.zo = rig.zOld = at.z;
        rig.setYRot(yaw); rig.setXRot(pitch); rig.yRotO = yaw; rig.xRotO = pitch;
    }

    static void fov(ViewportEvent.ComputeFov e) {
        // Left alone when the game is computing a field of view other than the configured one.
        if (held == null || !e.usedConfiguredFov()) return;
        // the station's field of view from the eyes, a fixed one for the outside views
        e.setFOV(view == EYES ? held.fov() : OUTSIDE_FOV);
    }
}
