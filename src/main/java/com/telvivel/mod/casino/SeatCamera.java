package com.telvivel.mod.casino;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client camera for station seats.  It flies from the player's view to a
 * rest pose, holds it (with an optional glance at another pose and a
 * turn-around view of the player), and glides back to the player on leave.
 * A separate carried mode follows a pose that is refreshed every frame.
 */
public final class SeatCamera {
    private static final double IN_SECONDS = 1.2, OUT_SECONDS = 0.6, CARRY_SECONDS = 0.25;
    private static final float LEAN_TURN = 9f, LEAN_TILT = 5f;

    /**
     * Only one camera sequence runs at a time; all state is static and shared by every caller.
     */
    private enum Mode { OFF, IN, HELD, OUT, CARRIED }

    private static Mode mode = Mode.OFF;
    private static Rig rig;
    private static CameraType was;
    private static long began, lastFrame;
    private static Vec3 from = Vec3.ZERO, over = Vec3.ZERO, rest = Vec3.ZERO;
    private static float fromYaw, fromPitch, restYaw, restPitch, restFov, wantX, wantY, leanX, leanY;

    // The other pose the held camera can glance toward.
    private static Vec3 otherAt = Vec3.ZERO;
    private static float otherYaw, otherPitch, otherFov, otherWant, otherNow;
    // The pose last placed.
    private static Vec3 at = Vec3.ZERO;
    private static float yaw, pitch, weight;
    private static float leftAt = 1f;
    private static long carriedLast;

    private static double fovNow = 70;

    // Offsets of the turned-around view: behind the player, and in front.
    private static final double BEHIND_BACK = 2.4, BEHIND_UP = 1.2, BEHIND_ASIDE = 0.8,
            BEHIND_LOOK_AHEAD = 1.2, BEHIND_LOOK_DOWN = -0.5;
    private static final double FRONT_OUT = 1.7, FRONT_UP = 0.35;
    private static int around;              // 0 off, 1 behind the player, 2 in front
    private static float aroundNow, aroundTurn, aroundTurnWant;
    private static Vec3 aroundAt = Vec3.ZERO;
    private static float aroundYaw, aroundPitch;

    private SeatCamera() {
    }

    /** Body-less: it exists to carry a position, a yaw and a pitch. */
    static final class Rig extends Marker {
        private final EntityDimensions size;

        /**
         * The marker carries the player's eye height so that place can turn an eye position into a
         * feet position.
         */
        Rig(final Level level, final float eye) {
            super(EntityType.MARKER, level);
            // Zero size, with the player's eye height.
            this.size = EntityDimensions.fixed(0, 0).withEyeHeight(eye);
            this.refreshDimensions();
        }

        @Override
        public EntityDimensions getDimensions(final Pose pose) {
            // getDimensions can be called by the superclass constructor before size is assigned,
            // so null falls back to the default.
            return this.size == null ? super.getDimensions(pose) : this.size;
        }
    }

    public static boolean on() {
        return mode != Mode.OFF;
    }

    /** While carried, or while the camera is within 1.3 blocks of the player's eyes. */
    public static boolean hidesBody() {
        final Minecraft mc = Minecraft.getInstance();
        // Carried mode always hides the body; the other modes hide it only while the camera is
        // inside 1.3 blocks of the eyes.
        return mode == Mode.CARRIED || mode != Mode.OFF && mc.player != null
                && at.distanceToSqr(mc.player.getEyePosition()) < 1.3 * 1.3;
    }

    public static boolean carried() {
        return mode == Mode.CARRIED;
    }

    /** Called every frame of a carry; once the calls stop for half a second
     *  the camera glides back to the player. */
    public static void carry(final Vec3 through, final float face, final float look) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Entering carry from another active mode keeps the saved camera type and rig and just
        // restarts from the current pose.
        if (mode != Mode.CARRIED) {
            if (mode == Mode.OFF) {
                was = mc.options.getCameraType();
                from = mc.gameRenderer.getMainCamera().getPosition();
                fromYaw = mc.gameRenderer.getMainCamera().getYRot();
                fromPitch = mc.gameRenderer.getMainCamera().getXRot();
                rig = new Rig(mc.level, mc.player.getEyeHeight());
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                place(from, fromYaw, fromPitch);
                mc.setCameraEntity(rig);
            } else {
                from = at;
                fromYaw = yaw;
                fromPitch = pitch;
            }
            // Weight stays 0 in carry, so the lean and seat field of view never apply.
            leanX = leanY = wantX = wantY = otherNow = otherWant = weight = 0f;
            mode = Mode.CARRIED;
            began = System.nanoTime();
            lastFrame = began;
        }
        // Every call refreshes the target and the timestamp that keeps the carry alive.
        rest = through;
        restYaw = face;
        restPitch = look;
        carriedLast = System.nanoTime();
    }

    /** How far the seat pose has taken over the view, 0 to 1. */
    public static float weight() {
        return weight;
    }

    /**
     * Fly the camera to a rest pose, passing near {@code through}, starting
     * from the player's view or from the current pose if already active.
     */
    public static void enter(final Vec3 through, final Vec3 held, final float face,
                             final float look, final float wide) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Only the first entry saves the camera type and makes a rig; re-entering keeps the
        // original saved type for the return.
        if (mode == Mode.OFF) {
            was = mc.options.getCameraType();
            from = mc.gameRenderer.getMainCamera().getPosition();
            fromYaw = mc.gameRenderer.getMainCamera().getYRot();
            fromPitch = mc.gameRenderer.getMainCamera().getXRot();
            rig = new Rig(mc.level, mc.player.getEyeHeight());
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        } else {
            // Already posed: continue from the current pose.
            from = at;
            fromYaw = yaw;
            fromPitch = pitch;
        }
        over = through;
        rest = held;
        restYaw = face;
        restPitch = look;
        restFov = wide;
        // A new entry clears lean, glance and the turned-around view so none carries over from an
        // earlier seat.
        leanX = leanY = wantX = wantY = otherNow = otherWant = 0f;
        around = 0;
        aroundTurn = aroundNow = aroundTurnWant = 0f;
        mode = Mode.IN;
        began = System.nanoTime();
        lastFrame = began;
        // The rig takes over the view right away, at the start pose.
        place(from, fromYaw, fromPitch);
        mc.setCameraEntity(rig);
    }

    /** Set the other pose the held camera eases toward while {@code doom} is true. */
    public static void glance(final Vec3 through, final float face, final float look,
                              final float wide, final boolean doom) {
        otherAt = through;
        otherYaw = face;
        otherPitch = look;
        otherFov = wide;
        otherWant = doom ? 1f : 0f;
    }

    private static float drawn() {
        // The glance is blended only while held, using a smoothstep of the eased progress.
        return mode == Mode.HELD ? otherNow * otherNow * (3f - 2f * otherNow) : 0f;
    }

    /** Cycle off -> behind -> in front -> off while held. */
    public static void turnAround() {
        if (mode != Mode.HELD) {
            return;
        }
        // The index wraps 0, 1, 2, then back to 0.
        around = (around + 1) % 3;
    }

    private static float turned() {
        return mode == Mode.HELD ? aroundNow * aroundNow * (3f - 2f * aroundNow) : 0f;
    }

    /** True once the view is mostly turned around. */
    public static boolean turnedAround() {
        return turned() > 0.5f;
    }

    /** The turned-around pose around the player's eyes, pulled in front of any blocks in the way. */
    private static void aim(final Minecraft mc, final float partial) {
        final Vec3 eye = mc.player.getEyePosition(partial);
        // aroundTurn runs 0 (behind) to 180 (in front), so t goes 0 to 1 and blends each offset
        // between the two views.
        final float t = aroundTurn / 180f;
        final double back = Mth.lerp(t, BEHIND_BACK, FRONT_OUT);
        final double up = Mth.lerp(t, BEHIND_UP, FRONT_UP);

        final Vec3 want = eye
                .add(Vec3.directionFromRotation(0, restYaw + aroundTurn).scale(-back))
                .add(0, up, 0)
                .add(Vec3.directionFromRotation(0, restYaw + 90f).scale(Mth.lerp(t, BEHIND_ASIDE, 0.0)));
        final Vec3 look = eye.add(Vec3.directionFromRotation(0, restYaw)
                        .scale(Mth.lerp(t, BEHIND_LOOK_AHEAD, 0.0)))
                .add(0, Mth.lerp(t, BEHIND_LOOK_DOWN, 0.0), 0);

        final HitResult hit = mc.level.clip(new ClipContext(eye, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        // The camera stops 0.25 short of a block hit between the eyes and the wanted spot, never
        // past the eyes themselves; with no hit it takes the full offset.
        final double reach = hit.getType() == HitResult.Type.MISS ? 1
                : Math.max(0, hit.getLocation().distanceTo(eye) - 0.25) / want.distanceTo(eye);
        aroundAt = eye.add(want.subtract(eye).scale(reach));
        final Vec3 d = look.subtract(aroundAt);
        // Yaw and pitch are rebuilt so the camera faces the look point from its clipped spot, in
        // Minecraft's angle convention.
        aroundYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        aroundPitch = (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance()));
    }

    /** Walk back to the player from wherever we stand. */
    public static void leave() {
        // Calling leave while already off or gliding out changes nothing, so the glide is not
        // restarted.
        if (mode == Mode.OFF || mode == Mode.OUT) {
            return;
        }
        from = at;
        fromYaw = yaw;
        fromPitch = pitch;
        // The weight at the moment of leaving is kept so the glide fades from that level, not from
        // 1.
        leftAt = weight;
        mode = Mode.OUT;
        began = System.nanoTime();
    }

    /** Hand the view back to the player at once. */
    public static void reset() {
        if (mode == Mode.OFF) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // The view is handed back only if the rig is still the camera entity, so another camera
        // set meanwhile is left alone.
        if (mc.player != null && mc.getCameraEntity() == rig) {
            mc.setCameraEntity(mc.player);
        }
        if (was != null) {
            mc.options.setCameraType(was);
        }
        rig = null;
        mode = Mode.OFF;
        weight = 0f;
        around = 0;
        aroundNow = 0f;
    }

    public static void lean(final float right, final float up) {
        wantX = Mth.clamp(right, -1f, 1f);
        wantY = Mth.clamp(up, -1f, 1f);
    }

    /**
     * Smootherstep: zero slope and zero curvature at both ends, clamped to 0..1.
     */
    private static float ease(final double x) {
        final float t = (float) Mth.clamp(x, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Pose the rig, with no interpolation from where it last stood. */
    private static void place(final Vec3 eye, final float camYaw, final float camPitch) {
        at = eye;
        yaw = camYaw;
        pitch = camPitch;
        // The previous positions collapse to the same point on purpose -- a
        // posed camera must NOT interpolate from wherever the rig last stood.
        final double y = eye.y - rig.getEyeHeight();
        rig.setPos(eye.x, y, eye.z);
        rig.xo = rig.xOld = eye.x;
        rig.yo = rig.yOld = y;
        rig.zo = rig.zOld = eye.z;
        rig.setYRot(camYaw);
        rig.setXRot(camPitch);
        rig.yRotO = camYaw;
        rig.xRotO = camPitch;
    }

    /**
     * Once per frame, before the camera is read: advances the current mode
     * and places the rig.  Resets if the rig is no longer the camera.
     */
    public static void frame() {
        if (mode == Mode.OFF) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // If anything else takes the camera or the world or player goes away, everything is handed
        // back at once.
        if (mc.level == null || mc.player == null || mc.getCameraEntity() != rig) {
            reset();
            return;
        }
        final long now = System.nanoTime();
        final double since = (now - began) / 1e9;
        // Ease the lean by the observed frame time, capped against stalls.
        final float dt = (float) Math.min(1.0, (now - lastFrame) / 1e9 * 7.0);
        lastFrame = now;
        leanX += (wantX - leanX) * dt;
        leanY += (wantY - leanY) * dt;

        Vec3 eye;
        float camYaw, camPitch;
        if (mode == Mode.IN) {
            final float t = ease(since / IN_SECONDS);
            // Quadratic Bezier from the start through the control point over to the rest pose;
            // over is pulled toward, not passed through.
            eye = new Vec3(
                    from.x * (1 - t) * (1 - t) + over.x * 2 * (1 - t) * t + rest.x * t * t,
                    from.y * (1 - t) * (1 - t) + over.y * 2 * (1 - t) * t + rest.y * t * t,
                    from.z * (1 - t) * (1 - t) + over.z * 2 * (1 - t) * t + rest.z * t * t);
            // Yaw turns the shorter way around, so 350 to 10 goes through 0 rather than back
            // through 180.
            camYaw = fromYaw + Mth.wrapDegrees(restYaw - fromYaw) * t;
            camPitch = Mth.lerp(t, fromPitch, restPitch);
            weight = t;
            if (since >= IN_SECONDS) {
                mode = Mode.HELD;
            }
        } else if (mode == Mode.HELD) {
            // The glance and turn-around progress ease at 0.55 times the lean rate, so they settle
            // more slowly.
            otherNow += (otherWant - otherNow) * Math.min(1f, dt * 0.55f);
            final float glance = drawn();
            eye = rest.lerp(otherAt, glance);
            camYaw = restYaw + Mth.wrapDegrees(otherYaw - restYaw) * glance;
            camPitch = Mth.lerp(glance, restPitch, otherPitch);
            weight = 1f;
            aroundNow += ((around != 0 ? 1f : 0f) - aroundNow) * Math.min(1f, dt * 0.55f);
            // Keep the last side while easing back to the seat.
            if (around != 0) {
                aroundTurnWant = around == 1 ? 0f : 180f;
            }
            aroundTurn += (aroundTurnWant - aroundTurn) * Math.min(1f, dt * 0.55f);
            final float turn = turned();
            if (turn > 0) {
                aim(mc, mc.getTimer().getGameTimeDeltaPartialTick(true));
                eye = eye.lerp(aroundAt, turn);
                camYaw += Mth.wrapDegrees(aroundYaw - camYaw) * turn;
                camPitch = Mth.lerp(turn, camPitch, aroundPitch);
            }
        } else if (mode == Mode.CARRIED) {
            // No carry call for half a second: glide back to the player.
            if (now - carriedLast > 500_000_000L) {
                leave();
                return;
            }
            final float t = ease(since / CARRY_SECONDS);
            eye = from.lerp(rest, t);
            camYaw = fromYaw + Mth.wrapDegrees(restYaw - fromYaw) * t;
            camPitch = Mth.lerp(t, fromPitch, restPitch);
            weight = 0f;
        } else {
            // The glide chases the player's live eye pose each frame, so it lands on the player
            // even if they move.
            final float t = ease(since / OUT_SECONDS);
            final Entity p = mc.player;
            final float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
            final Vec3 caught = p.getEyePosition(partial);
            eye = from.lerp(caught, t);
            camYaw = fromYaw + Mth.wrapDegrees(p.getViewYRot(partial) - fromYaw) * t;
            camPitch = Mth.lerp(t, fromPitch, p.getViewXRot(partial));
            weight = leftAt * (1f - t);
            // The rig is placed on the last frame only before the handback; once the time is up
            // reset runs and nothing is placed.
            if (since >= OUT_SECONDS) {
                reset();
                return;
            }
        }
        // Lean fades out with the weight and is dropped while turned around.
        final float s = weight * (1 - turned());
        place(eye, camYaw + leanX * LEAN_TURN * s, camPitch + leanY * LEAN_TILT * s);
    }

    /** Blend the seat's field of view over the configured one, and remember the result
     *  for the screen projections. */
    public static void fov(final ViewportEvent.ComputeFov e) {
        // Only a field of view computed from the configured setting is changed, leaving other
        // adjustments alone.
        if (mode == Mode.OFF || !e.usedConfiguredFov()) {
            return;
        }
        // Blends the seat field of view (itself blended with the glance) in by weight, but back to
        // the configured value as the view turns around.
        fovNow = Mth.lerp(weight, e.getFOV(),
                Mth.lerp(turned(), Mth.lerp(drawn(), restFov, otherFov), e.getFOV()));
        e.setFOV(fovNow);
    }

    public static Vec3 at() {
        return at;
    }

    /** World ray through a screen pixel -- same math as onScreen, inverted. */
    public static Vec3 through(final double px, final double py, final int w, final int h) {
        // Uses the last placed pose and fovNow, so it matches the frame last drawn, not one under
        // way.
        final Vec3 fwd = Vec3.directionFromRotation(pitch, yaw);
        final Vec3 up = Vec3.directionFromRotation(pitch - 90, yaw);
        final Vec3 right = fwd.cross(up);
        // fovNow: the field of view last set by fov().
        final double tan = Math.tan(Math.toRadians(fovNow) / 2);
        // Pixel coordinates map to -1..1 with y flipped, and x is widened by the aspect ratio.
        final double sx = (px / w * 2 - 1) * tan * w / h;
        final double sy = (1 - py / h * 2) * tan;
        return fwd.add(right.scale(sx)).add(up.scale(sy)).normalize();
    }

    /** Perspective-project a world point into screen pixels from the current
     *  camera pose, or null when it is behind the camera. */
    public static float[] onScreen(
            final double wx, final double wy, final double wz, final int width, final int height) {
        final Vec3 fwd = Vec3.directionFromRotation(pitch, yaw);
        final Vec3 up = Vec3.directionFromRotation(pitch - 90, yaw);
        final Vec3 right = fwd.cross(up);
        final Vec3 d = new Vec3(wx - at.x, wy - at.y, wz - at.z);
        final double z = d.dot(fwd);
        // Points closer than 0.05 along the view or behind it are not projected, which also avoids
        // dividing by near-zero depth.
        if (z < 0.05) {
            return null;
        }
        // Scaled by the current field of view.
        final double fov = Math.tan(Math.toRadians(fovNow) / 2);
        final double sx = d.dot(right) / (z * fov * width / height);
        final double sy = d.dot(up) / (z * fov);
        // Returns pixel coordinates with y growing downward; points off the edges come back
        // outside 0..width and 0..height.
        return new float[]{(float) ((sx + 1) / 2 * width), (float) ((1 - sy) / 2 * height)};
    }
}
