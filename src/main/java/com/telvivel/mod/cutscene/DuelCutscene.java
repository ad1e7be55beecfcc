package com.telvivel.mod.cutscene;

import com.telvivel.mod.client.CameraHandoff;
import com.telvivel.mod.combat.boss.SovereignScale;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side duel opener, started by a {@code cutscene_kingduel_<king>_<elapsed>_<fadeStart>} directive from the server.
 *
 * <p>
 * Phases, in client ticks:
 * <ul>
 * <li><b>0 to {@code DETACH}:</b> the camera stays with the player while the letterbox bars grow in.</li>
 * <li><b>{@code DETACH}:</b> the camera detaches behind the player, on the side away from the champion.</li>
 * <li><b>{@code DETACH} to {@code DETACH + PULL}:</b> the camera pulls back and up in one eased arc while the focus moves
 * from the champion's head down toward its body.</li>
 * <li><b>{@code DETACH + PULL} to fadeStart:</b> a small creep in and down.</li>
 * <li><b>fadeStart to restore:</b> the screen fades to black.</li>
 * <li><b>restore to end:</b> the player's own camera is back and the screen fades in.</li>
 * </ul>
 */
public final class DuelCutscene {
    private static final ResourceLocation FADE_LAYER = ResourceLocation.fromNamespaceAndPath("telvivel", "duel_cutscene_fade");

    /** Ticks before the camera detaches from the player. */
    private static final int DETACH = 34;

    /** Length of the single back-and-up pull, in ticks. */
    private static final int PULL = 60;

    /** Length of the fade to black before the player's camera is restored. */
    private static final int FADE_OUT = 14;

    /** Length of the fade back in after the player's camera is restored. */
    private static final int FADE_IN = 24;

    /** Pulled camera's distance behind the duelist at full pull, and how far up it rides, in blocks. */
    private static final double PULL_BACK = 18.0;
    private static final double PULL_UP = 8.0;

    /** How far the focus drops from the champion's head down to its body over the pull, as a fraction of its height. */
    private static final double FOCUS_DOWN_TO = 0.6;
    /** A gentle push toward and down on the champion between the end of the pull and the fade. */
    private static final double CREEP_IN = 6.0;
    private static final double CREEP_DOWN = 2.5;

    /** FOV widen at full pull. */
    private static final float FOV_WIDEN = 25.0F;

    /** Height of each black bar as a fraction of the screen height. */
    private static final float LETTERBOX = 0.11F;

    /** Hide the duelist's own body once the camera is this close to their eye. */
    private static final double HIDE_BODY_WITHIN = 1.6;

    private static boolean active;
    private static boolean detached;
    private static int kingId;

    /** Ticks since the marker landed, counted to each phase edge. */
    private static int sceneTicks;
    private static int fadeStart = DuelCutscene.DEFAULT_FADE_START;
    private static double ax;
    private static double ay;
    private static double az;
    private static CameraType savedCamera;
    private static Vec3 eye = Vec3.ZERO;
    private static Vec3 back = new Vec3(0, 0, 1);

    private static Vec3 camPos = Vec3.ZERO;
    private static Vec3 prevCamPos = Vec3.ZERO;
    private static float camYaw;
    private static float camPitch;
    private static float prevYaw;
    private static float prevPitch;
    private static float fov;
    private static float prevFov;

    private DuelCutscene() {
    }

    /**
     * Acts on the directives from the server: {@code cutscene_kingduel_<king>_<elapsed>_<fadeStart>} starts the scene and
     * {@code cutscene_end} ends it early.
     */
    public static void direct(String kind, double x, double y, double z) {
        if (kind.equals("cutscene_end")) {
            end();
            return;
        }
        if (!kind.startsWith("cutscene_kingduel_")) {
            return;
        }
        try {
            String[] p = kind.substring("cutscene_kingduel_".length()).split("_");
            // Only the king id is required: a missing elapsed is 0 and a missing fadeStart uses
            // the default, while a fadeStart is raised to at least DETACH + PULL so the fade never
            // cuts the pull short.
            begin(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0,
                p.length > 2 ? Math.max(DETACH + PULL, Integer.parseInt(p[2])) : DEFAULT_FADE_START, x, y, z);
        } catch (NumberFormatException ignored) {
        }
    }

    /** Tick at which the player's own camera is restored. */
    private static int restore() {
        return fadeStart + FADE_OUT;
    }

    /** Tick at which the whole scene ends (restore plus the fade in). */
    private static int sceneEnd() {
        return restore() + FADE_IN;
    }

    private static final int DEFAULT_FADE_START = 124;

    /** Starts the scene, or refreshes it if a marker arrives while it is already running. */
    private static void begin(int king, int elapsed, int fade, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // State saved from a running scene is kept when a marker repeats, so the player's real
        // camera type survives a refresh.
        if (!active) {
            savedCamera = null;
            detached = false;
            prevFov = fov = 0.0F;
        }
        active = true;
        kingId = king;
        fadeStart = fade;
        ax = x;
        ay = y;
        az = z;
        // A re-sent marker must not wind the scene back.
        sceneTicks = Math.max(sceneTicks, Math.max(0, elapsed));
        releaseHeldKeys();
    }

    /** Ends the scene early by skipping ahead to the fade out. */
    public static void end() {
        if (!active) {
            return;
        }
        // Jump to the fade out so the camera returns promptly and the fade completes normally.
        if (sceneTicks < fadeStart) {
            sceneTicks = fadeStart;
        }
    }

    public static boolean isHeld() {
        return active;
    }

    public static boolean controlsCamera() {
        return active && detached;
    }

    public static boolean allowsKey(KeyMapping mapping) {
        return AscensionCutscene.allowsKey(mapping);
    }

    public static Vec3 cameraPosition(float partialTick) {
        return prevCamPos.lerp(camPos, partialTick);
    }

    public static float cameraYaw(float partialTick) {
        return Mth.rotLerp(partialTick, prevYaw, camYaw);
    }

    public static float cameraPitch(float partialTick) {
        return Mth.lerp(partialTick, prevPitch, camPitch);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            reset(mc);
            return;
        }
        sceneTicks++;
        if (sceneTicks >= sceneEnd()) {
            finish(mc);
            return;
        }
        // Once the screen is fully black, hand the camera back so the switch is hidden.
        if (sceneTicks >= restore()) {
            if (detached) {
                mc.options.setCameraType(savedCamera == null ? CameraType.FIRST_PERSON : savedCamera);
                detached = false;
            }
            prevFov = fov = 0.0F;
            return;
        }
        // Detaching runs once; afterwards the camera is placed every tick until the restore.
        if (sceneTicks >= DETACH && !detached) {
            Entity king = mc.level.getEntity(kingId);
            eye = mc.player.getEyePosition();
            Vec3 from = king != null ? king.position() : new Vec3(ax, ay, az);
            // The pull direction is horizontal, from the champion toward the player's eye, so the
            // camera backs away from the champion.
            Vec3 d = new Vec3(eye.x - from.x, 0, eye.z - from.z);
            // With the player standing on the champion's position, the player's reversed look
            // direction is used instead, avoiding a zero-length normalize.
            back = d.lengthSqr() < 1.0E-6 ? mc.player.getLookAngle().multiply(-1, 0, -1).normalize() : d.normalize();
            // Claimed only at detach, so an early end before DETACH leaves the camera type
            // untouched.
            savedCamera = CameraHandoff.claim(mc);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            detached = true;
            place(mc, true);
        } else if (detached) {
            place(mc, false);
        }
    }

    /** How far the pull has run, 0 to 1, over {@code DETACH}..{@code DETACH + PULL}, with an eased arc rather than a linear ramp. */
    private static float pull() {
        return (float) easeInOutSine(Mth.clamp((sceneTicks - DETACH) / (double) PULL, 0.0, 1.0));
    }

    /** The slow final creep in and down, 0 to 1, from the end of the pull until the fade starts. */
    private static double creep() {
        int from = DETACH + PULL;
        // No time remains for a creep when the fade begins where the pull ends, and this also
        // guards the division.
        if (fadeStart <= from) {
            return 0.0;
        }
        return easeInOutSine(Mth.clamp((sceneTicks - from) / (double) (fadeStart - from), 0.0, 1.0));
    }

    /** A smooth s-curve, easing both the start and the finish so the pull flows in without a jerk. */
    private static double easeInOutSine(double u) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return -(Math.cos(Math.PI * u) - 1.0) / 2.0;
    }

    private static void place(Minecraft mc, boolean snap) {
        float e = pull();
        Entity king = mc.level.getEntity(kingId);
        Vec3 feet = king != null ? king.position() : new Vec3(ax, ay, az);
        // The fallback height of 15.5 is used only while the champion entity is not loaded.
        double height = king != null ? SovereignScale.drawnHeight(king) : 15.5;
        Vec3 head = king != null ? SovereignScale.bonePosition(king, "head", 1.0F) : null;
        if (head == null) {
            head = feet.add(0, height * 0.9, 0);
        }
        // Two anchors on the champion: the head, where the camera starts looking, and a lower point on the body that the
        // focus moves toward as the pull runs.
        Vec3 low = feet.add(0, height * FOCUS_DOWN_TO, 0);
        Vec3 focus = head.lerp(low, e);
        // A little creep in and down before the fade so the final shot is tighter on the champion.
        double c = creep();
        // At full pull with no creep, the camera sits 18 blocks back and 8 up from the eye; full
        // creep brings that to 12 back and 5.5 up.
        Vec3 wanted = eye.add(back.scale((PULL_BACK - CREEP_IN * c) * e)).add(0, (PULL_UP - CREEP_DOWN * c) * e, 0);
        // Never punch through terrain.
        Vec3 pos = wanted;
        // The terrain check is skipped while the camera is still at the eye, where a ray from the
        // focus would clip the player's surroundings.
        if (e > 0.01f) {
            HitResult hit = mc.level.clip(new ClipContext(focus, wanted, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 dir = wanted.subtract(focus);
                // Stops 0.75 short of the hit, but never closer than 2 blocks to the focus.
                double dist = Math.max(2.0, hit.getLocation().distanceTo(focus) - 0.75);
                pos = focus.add(dir.normalize().scale(dist));
            }
        }
        Vec3 look = focus.subtract(pos);
        float yaw = (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
        prevCamPos = snap ? pos : camPos;
        prevYaw = snap ? yaw : camYaw;
        prevPitch = snap ? pitch : camPitch;
        // FOV ramps with the pull up to 25 degrees wider; a snap also copies it so the cut does
        // not blend from an old value.
        prevFov = snap ? FOV_WIDEN * e : fov;
        camPos = pos;
        camYaw = yaw;
        camPitch = pitch;
        fov = FOV_WIDEN * e;
    }

    private static void releaseHeldKeys() {
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (!allowsKey(mapping)) {
                mapping.setDown(false);
            }
        }
    }

    /** Returns the duelist to their own camera and ends the scene. */
    private static void finish(Minecraft mc) {
        if (detached) {
            mc.options.setCameraType(savedCamera == null ? CameraType.FIRST_PERSON : savedCamera);
        }
        active = false;
        detached = false;
        sceneTicks = 0;
        prevFov = fov = 0.0F;
    }

    private static void reset(Minecraft mc) {
        // Camera type is restored only if this scene changed it.
        if (active && detached && savedCamera != null) {
            mc.options.setCameraType(savedCamera);
        }
        active = false;
        detached = false;
        sceneTicks = 0;
        prevFov = fov = 0.0F;
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset(Minecraft.getInstance());
    }

    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!controlsCamera()) {
            return;
        }
        event.setFOV(event.getFOV() + Mth.lerp((float) event.getPartialTick(), prevFov, fov));
    }

    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (!controlsCamera()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player) {
            return;
        }
        // Keep the duelist's own body from filling the frame while the camera is still near their eye.
        if (cameraPosition(event.getPartialTick()).distanceTo(eye) < HIDE_BODY_WITHIN) {
            event.setCanceled(true);
        }
    }

    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(FADE_LAYER, DuelCutscene::renderFade);
    }

    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Every HUD layer but the fade stays hidden for the whole scene, including the attached
        // first ticks.
        if (!active) {
            return;
        }
        if (event.getName().equals(FADE_LAYER)) {
            return;
        }
        event.setCanceled(true);
    }

    private static void renderFade(GuiGraphics g, DeltaTracker delta) {
        if (!active) {
            return;
        }
        // Partial tick makes fades and bars move smoothly between client ticks.
        float s = sceneTicks + delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int h = g.guiHeight();
        int restore = restore();
        int end = sceneEnd();

        // Letterbox bars grow in over the first ticks and drop away once the player's camera is restored.
        float box = s < restore ? Mth.clamp(s / 10.0f, 0f, 1f) : 0f;
        if (box > 0f) {
            int bar = Math.round(h * LETTERBOX * box);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        // Fade to black from fadeStart to restore, then back in from restore to the end of the scene.
        float fade = 0f;
        if (s >= fadeStart && s < restore) {
            // At s = fadeStart + 7 this is halfway, alpha about 128.
            fade = (s - fadeStart) / FADE_OUT;
        } else if (s >= restore && s < end) {
            fade = 1f - (s - restore) / (float) FADE_IN;
        }
        if (fade > 0f) {
            g.fill(0, 0, w, h, Math.round(Mth.clamp(fade, 0f, 1f) * 255f) << 24);
        }
    }
}
