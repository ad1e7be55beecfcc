/*
 * Runs a client-side camera sequence around a gate position sent by the server: a waiting delay, a
 * fade to black, an orbit with letterbox bars, and a fade back to the player's own view once
 * ended. direct parses a directive string into begin, which stores the gate, timings and the
 * player's camera type. onClientTick then steps a phase machine that moves the orbit camera and
 * the fade value. The camera getters, onGuiLayer and renderFade read that shared static state each
 * frame, and reset undoes everything at once if the player or level disappears.
 */
package com.telvivel.mod.cutscene;

import com.telvivel.mod.client.CameraHandoff;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

/**
 * Client side of the ascension cutscene: a camera orbits the gate and eases its focus upward, while letterbox bars and
 * full screen fades cover the HUD and the camera switches.
 */
public final class AscensionCutscene {
    private static final ResourceLocation FADE_LAYER = ResourceLocation.fromNamespaceAndPath("telvivel", "cutscene_fade");

    /**
     * Fade lengths in client ticks, used both entering and leaving the scene.
     */
    private static final int FADE_OUT_TICKS = 14;
    private static final int FADE_IN_TICKS = 24;

    private static final double ORBIT_RADIUS = 28.0;
    private static final double ORBIT_HEIGHT = 21.0;
    /**
     * Radians added per tick, so a full orbit takes about 1795 ticks.
     */
    private static final double ORBIT_SPEED = 0.0035;
    private static final double FOCUS_LOW = 2.0;
    private static final double FOCUS_FOLLOW = 0.42;

    /**
     * Phases run in the order listed; PLAY never advances on its own, so only end() leads into
     * LEAVE_OUT and LEAVE_IN.
     */
    private enum Phase {
        WAIT, FADE_OUT, PLAY, FADE_IN, LEAVE_OUT, LEAVE_IN
    }

    private static Phase phase;
    private static boolean held;
    /**
     * Gate coordinates that the orbit circles and the focus rises from.
     */
    private static double gx;

    private static double gy;
    private static double gz;

    private static double focusTop;

    /**
     * Both are at least 1, so the climb division in placeCamera never divides by zero.
     */
    private static int openTicks;
    private static int riseTicks;

    /**
     * Ticks within the current phase, set back to 0 at each phase change.
     */
    private static int ticks;

    private static int delay;

    private static double angle;
    private static float fade;

    private static CameraType savedCamera;
    private static boolean savedHideGui;

    private static Vec3 camPos = Vec3.ZERO;
    private static float camYaw;
    private static float camPitch;
    private static Vec3 prevCamPos = Vec3.ZERO;
    private static float prevYaw;
    private static float prevPitch;

    /**
     * Ticks since the scene's start as the server counts it, seeded from the elapsed argument; it
     * drives the focus climb and stops advancing in LEAVE_IN.
     */
    private static int sceneTicks;

    private AscensionCutscene() {
    }

    public static void begin(double x, double y, double z, double top, int delayTicks, int gateOpen, int kingRise,
        int elapsed) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        gx = x;
        gy = y;
        gz = z;
        focusTop = top;
        delay = Math.max(0, delayTicks);
        openTicks = Math.max(1, gateOpen);
        riseTicks = Math.max(1, kingRise);
        held = true;
        sceneTicks = Math.max(0, elapsed);
        // Only a scene that is not already running, or is leaving, saves the camera and GUI flag
        // and starts over. A marker re-sent mid-scene only refreshes the gate and timings above,
        // so it neither saves the cutscene's own third-person view as the player's nor replays
        // the fade.
        if (phase == null || phase == Phase.LEAVE_OUT || phase == Phase.LEAVE_IN) {
            savedCamera = CameraHandoff.claim(mc);
            savedHideGui = mc.options.hideGui;
            // The orbit starts at the player's bearing from the gate plus 0.28 radians, so the
            // first shot sits near where the player stands.
            angle = Math.atan2(mc.player.getZ() - gz, mc.player.getX() - gx) + 0.28;
            ticks = 0;
            fade = 0f;
            phase = Phase.WAIT;
        }
        releaseHeldKeys();
    }

    public static void direct(String kind, double x, double y, double z) {
        if (kind.equals("cutscene_end")) {
            end();
            return;
        }
        if (!kind.startsWith("cutscene_ascension_")) {
            return;
        }
        // Expected parts are delay, gate open, rise, elapsed and the focus top in tenths; for
        // example, 2_40_60_0_735 gives delay 2 and top 73.5. Extra parts are ignored, and a
        // non-numeric part drops the directive.
        String[] p = kind.substring("cutscene_ascension_".length()).split("_");
        if (p.length < 5) {
            return;
        }
        try {
            begin(x, y, z, Integer.parseInt(p[4]) / 10.0, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (NumberFormatException ignored) {
        }
    }

    public static void end() {
        held = false;
        if (phase == null) {
            return;
        }
        // In WAIT the camera type has not been switched and nothing is drawn, so the scene can
        // stop at once without any fades.
        if (phase == Phase.WAIT) {
            phase = null;
            return;
        }
        ticks = 0;
        phase = Phase.LEAVE_OUT;
    }

    public static boolean isHeld() {
        // LEAVE_IN hands control back while the screen is still fading in, unless a new begin set
        // held.
        return held || (phase != null && phase != Phase.LEAVE_IN);
    }

    public static boolean controlsCamera() {
        // These are the phases in which placeCamera has run and the camera type is third person.
        return phase == Phase.PLAY || phase == Phase.FADE_IN || phase == Phase.LEAVE_OUT;
    }

    public static Vec3 cameraPosition(float partialTick) {
        return prevCamPos.lerp(camPos, partialTick);
    }

    public static float cameraYaw(float partialTick) {
        // rotLerp takes the short way across the ±180 wrap, so yaw never spins the long way round
        // between ticks.
        return Mth.rotLerp(partialTick, prevYaw, camYaw);
    }

    public static float cameraPitch(float partialTick) {
        return Mth.lerp(partialTick, prevPitch, camPitch);
    }

    public static boolean allowsKey(KeyMapping mapping) {
        Minecraft mc = Minecraft.getInstance();
        // Only these five bindings stay usable during the scene, and releaseHeldKeys clears every
        // other one.
        return mapping == mc.options.keyChat || mapping == mc.options.keyCommand
            || mapping == mc.options.keyScreenshot || mapping == mc.options.keyFullscreen
            || mapping == mc.options.keyPlayerList;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (phase == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            reset(mc);
            return;
        }
        ticks++;
        if (phase != Phase.LEAVE_IN) {
            sceneTicks++;
        }
        switch (phase) {
            case WAIT -> {
                // With a delay of 0, the first tick gives ticks 1 ≥ 0, so the fade starts at once.
                if (ticks >= delay) {
                    ticks = 0;
                    phase = Phase.FADE_OUT;
                }
            }
            case FADE_OUT -> {
                // For example, ticks 7 gives fade 0.5, which is half-black.
                fade = Math.min(1f, ticks / (float) FADE_OUT_TICKS);
                if (ticks >= FADE_OUT_TICKS) {
                    // The switch happens at full black, and the snap keeps the first frame from
                    // interpolating out of a stale position.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    placeCamera(true);
                    ticks = 0;
                    phase = Phase.FADE_IN;
                }
            }
            case PLAY -> advanceOrbit();
            case FADE_IN -> {
                advanceOrbit();
                fade = 1f - Math.min(1f, ticks / (float) FADE_IN_TICKS);
                if (ticks >= FADE_IN_TICKS) {
                    fade = 0f;
                    phase = Phase.PLAY;
                }
            }
            case LEAVE_OUT -> {
                advanceOrbit();
                fade = Math.min(1f, ticks / (float) FADE_OUT_TICKS);
                if (ticks >= FADE_OUT_TICKS) {
                    mc.options.setCameraType(savedCamera == null ? CameraType.FIRST_PERSON : savedCamera);
                    ticks = 0;
                    phase = Phase.LEAVE_IN;
                }
            }
            case LEAVE_IN -> {
                fade = 1f - Math.min(1f, ticks / (float) FADE_IN_TICKS);
                if (ticks >= FADE_IN_TICKS) {
                    fade = 0f;
                    phase = null;
                }
            }
            default -> {
            }
        }
    }

    private static void advanceOrbit() {
        angle += ORBIT_SPEED;
        placeCamera(false);
    }

    private static void placeCamera(boolean snap) {
        Minecraft mc = Minecraft.getInstance();
        // Smoothstep of how far the climb has run; for example, open 40, rise 60 and sceneTicks 70
        // give 0.5, which stays 0.5 after easing.
        double climb = Mth.clamp((sceneTicks - openTicks) / (double) riseTicks, 0.0, 1.0);
        climb = climb * climb * (3.0 - 2.0 * climb);
        // The focus rises from 2 above the gate toward 42% of the way to focusTop; with gy 64 and
        // top 124 it goes from 66 to 91.2.
        double focusY = gy + FOCUS_LOW + (focusTop - gy) * FOCUS_FOLLOW * climb;
        Vec3 focus = new Vec3(gx, focusY, gz);
        // The camera climbs by 35% of the focus rise, so at full climb in that example it sits
        // 29.82 above the gate instead of 21.
        double height = ORBIT_HEIGHT + (focusY - gy - FOCUS_LOW) * 0.35;
        Vec3 wanted = new Vec3(gx + Math.cos(angle) * ORBIT_RADIUS, gy + height, gz + Math.sin(angle) * ORBIT_RADIUS);
        Vec3 pos = wanted;
        if (mc.player != null) {
            HitResult hit = mc.level.clip(new ClipContext(focus, wanted, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 dir = wanted.subtract(focus);
                // The camera is pulled 0.75 short of the block hit but kept at least 4 blocks from
                // the focus.
                double dist = Math.max(4.0, hit.getLocation().distanceTo(focus) - 0.75);
                pos = focus.add(dir.normalize().scale(dist));
            }
        }
        Vec3 look = focus.subtract(pos);
        // Minecraft yaw 0 faces +Z, while atan2 measures from +X, hence the 90 degree shift; pitch
        // is negated because Minecraft pitch is positive when looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
        prevCamPos = snap ? pos : camPos;
        prevYaw = snap ? yaw : camYaw;
        prevPitch = snap ? pitch : camPitch;
        camPos = pos;
        camYaw = yaw;
        camPitch = pitch;
    }

    private static void releaseHeldKeys() {
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (!allowsKey(mapping)) {
                // Clearing the pressed state stops keys held when the scene begins from acting
                // throughout it.
                mapping.setDown(false);
            }
        }
    }

    /**
     * Skips the fades and restores the saved camera and GUI flag in one step, for when the player
     * or level is gone.
     */
    private static void reset(Minecraft mc) {
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
        }
        mc.options.hideGui = savedHideGui;
        phase = null;
        held = false;
        fade = 0f;
        sceneTicks = 0;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // Above-all placement draws the bars and fade over every other HUD layer.
        event.registerAboveAll(FADE_LAYER, AscensionCutscene::renderFade);
    }

    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        // The HUD stays visible in WAIT and when idle, and is hidden from the fade out through the
        // fade back in.
        if (!controlsCamera() && phase != Phase.FADE_OUT && phase != Phase.LEAVE_IN) {
            return;
        }
        if (event.getName().equals(FADE_LAYER)) {
            return;
        }
        event.setCanceled(true);
    }

    private static void renderFade(GuiGraphics g, DeltaTracker delta) {
        if (phase == null) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        if (controlsCamera()) {
            // Each bar is 11% of the screen height, drawn at the top and at the bottom.
            int bar = Math.round(h * 0.11f);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }
        if (fade > 0f) {
            // Fade 0.5 gives alpha round(127.5) = 128, shifted into the top byte of an otherwise
            // black colour.
            int alpha = Math.round(Mth.clamp(fade, 0f, 1f) * 255f);
            g.fill(0, 0, w, h, alpha << 24);
        }
    }
}
