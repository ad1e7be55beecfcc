package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Spirit Veil: a shield drawn as a twisting thread lattice over a translucent dome.
 * The server describes each veil with one particle key:
 * "spiritveil|<id>|up|<age>|<r100>" while it stands (re-sent to keep it alive) or
 * "spiritveil|<id>|fall|<age>|<r100>" when it breaks; r100 is the radius times 100.
 * "spiritripple|<id>" marks a hit on the shell.
 *
 *   - Standing: a fresnel-lit film, two counter-twisting thread families with a
 *     travelling pulse, a slow breath band, spiral current bands and polar crowns.
 *   - Hit: a glow and up to three rings spread across the shell from the impact point,
 *     with a flash and a sound at the impact.
 *   - Fall: the dome swells, then a wipe front runs from top to bottom; threads above it
 *     break into drifting pieces, a bright ring marks the front and a horizontal echo
 *     ring expands near the end.
 *   - All motion is driven by a tick counter plus the partial tick; detail drops with
 *     camera distance and the veil fades out between 196 and 220 blocks.
 *   - A veil that throws while drawing is dropped on its own.
 */
public final class SpiritVeilFx {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String KIND = "spiritveil";
    private static final String TOUCH_KIND = "spiritripple";
    /**
     * Only standing, non-fading veils count toward this cap; falling and fading ones still draw
     * but never block a new veil.
     */
    private static final int MAX_VEILS = 4;      // live veils before the farthest is evicted
    private static final int MAX_RIPPLES = 6;
    private static final int FADE_IN_TICKS = 10;
    private static final int QUIET_FADE_TICKS = 20;
    private static final int DRIFT_TICKS = 2;    // age drift tolerated before resyncing
    private static final int ENDED_MEMORY_TICKS = 200;
    /**
     * Compared against the server age in the packet, so a client that joins partway through a fall
     * skips the sound and the sudden full-strength pop.
     */
    private static final int FRESH_TICKS = 6;    // a fall younger than this still plays its cue
    private static final float RADIUS_MIN = 1.0F;
    private static final float RADIUS_MAX = 128.0F;

    // ---- palette -------------------------------------------------------------
    private static final int CORE = 0xEAF7FF;           // bright core of boosted threads, rings and flashes
    private static final int RIM = 0xBFEAFF;            // dome rim tint at grazing angles
    private static final int PHANTOM = 0x8FD0FF;        // resting thread colour
    private static final int GLOW = 0x6FB8FF;           // soft halo bands
    private static final int FILM = 0x3C7FC8;           // film colour facing the camera
    private static final float FILM_A = 0.026F;         // dome film base alpha
    private static final float FILM_A_IN = 0.07F;       // film base alpha with the camera inside
    private static final float INSIDE_WEAVE = 1.600F;   // weave gain with the camera inside
    private static final float RIM_A = 0.34F;
    private static final double RIM_P = 2.6;
    private static final float BREATH_A = 0.02F;        // film gain of the breath band
    private static final float CURRENT_A = 0.075F;      // film gain of the current bands
    private static final int CURRENT_N = 3;
    private static final float CURRENT_TWIST = 0.90F;
    private static final double CURRENT_T = 520.0;
    private static final float TWIST = 1.15F;
    private static final double SPIN_T = 1600.0;        // thread drift period, ticks
    private static final float LAT_MAX = (float) Math.toRadians(76.0);
    private static final float WEAVE_A = 0.08F;
    private static final float WEAVE_W = 0.045F;        // thread core width, blocks
    private static final float BAND_A = 0.022F;
    private static final float BAND_W = 0.55F;
    private static final double PULSE_T = 260.0;        // pulse period, ticks
    private static final float PULSE_SIG = 0.12F;
    private static final double BREATH_T = 300.0;       // breath period, ticks
    private static final float BREATH_SIG = 0.45F;
    private static final float CROWN_A = 0.12F;
    private static final int CROWN_SEG = 48;

    // ---- LOD ---------------------------------------------------------------
    private static final double[] LOD_REACH = {70, 140};
    private static final int[] LOD_LON = {64, 40, 28};    // dome field
    private static final int[] LOD_LAT = {40, 24, 16};
    private static final int[] LOD_THREADS = {14, 11, 9}; // per family
    private static final int[] LOD_SEGMENTS = {64, 40, 28};
    private static final int[] LOD_PIECES = {24, 14, 8};  // dissolve pieces per thread
    private static final double VIEW_MAX = 220.0;
    private static final double VIEW_FADE = 24.0;

    // ---- ripples / rings ---------------------------------------------------
    private static final int RIPPLE_GLOW_TICKS = 30;
    private static final int RIPPLE_LIVE_TICKS = 42;     // how long a touch is tracked
    private static final float[] RING_DELAY = {0F, 6F, 12F};
    private static final float RING_TICKS = 24F;
    private static final int RING_SEG = 40;
    private static final float FLASH_TICKS = 14F;

    // ---- unravel (the felling) ---------------------------------------------
    private static final int FALL_TICKS = 56;
    private static final float GATHER = 10F;             // swell before the unravel
    private static final float UNRAVEL_FROM = 6F;
    private static final float UNRAVEL_TO = 42F;
    /**
     * Slightly above the pole, so at the start of the fall the wipe cuts nothing, not even the top
     * crown.
     */
    private static final float FRONT_TOP = 1.6207963F;   // wipe front starts PAST the crown
    /**
     * Mirrors FRONT_TOP below the bottom pole, so by UNRAVEL_TO the whole dome, bottom crown
     * included, lies above the front.
     */
    private static final float FRONT_BOT = -1.6707963F;
    private static final int EDGE_SEG = 64;
    private static final float PIECE_LIFE = 22F;
    /**
     * Alpha weights for the five points of a piece: clear at both ends and solid in the middle.
     * Its length sets the point count used in pieces().
     */
    private static final float[] PIECE_PROFILE = {0F, 0.75F, 1F, 0.75F, 0F};
    private static final float ECHO_FROM = 34F;
    private static final float ECHO_TO = 56F;
    private static final int ECHO_SEG = 96;

    // ---- cues ----------------------------------------------------------------
    private static final SoundEvent TOUCH_CUE = event("spirit.veil_touch");
    private static final SoundEvent FALL_CUE = event("spirit.veil_fall");
    private static final float TOUCH_VOLUME = 0.6F;
    private static final float FALL_VOLUME = 1.0F;

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("telvivel", name));
    }

    // ---- shared unit sphere, one row per LOD -------------------------------
    private static final float[][] LAT = new float[LOD_LAT.length][];
    private static final float[][] LAT_COS = new float[LOD_LAT.length][];
    private static final float[][] LAT_SIN = new float[LOD_LAT.length][];
    private static final float[][] LON = new float[LOD_LON.length][];
    private static final float[][] LON_COS = new float[LOD_LON.length][];
    private static final float[][] LON_SIN = new float[LOD_LON.length][];

    static {
        for (int l = 0; l < LOD_LAT.length; l++) {
            int nLat = LOD_LAT[l];
            int nLon = LOD_LON[l];
            LAT[l] = new float[nLat + 1];
            LAT_COS[l] = new float[nLat + 1];
            LAT_SIN[l] = new float[nLat + 1];
            for (int j = 0; j <= nLat; j++) {
                // Runs from -π/2 to +π/2. With nLat = 40 the rows are π/40 apart, and rows 0 and
                // 40 sit on the poles.
                double lat = -Math.PI / 2 + Math.PI * j / nLat;
                LAT[l][j] = (float) lat;
                LAT_COS[l][j] = (float) Math.cos(lat);
                LAT_SIN[l][j] = (float) Math.sin(lat);
            }
            LON[l] = new float[nLon + 1];
            LON_COS[l] = new float[nLon + 1];
            LON_SIN[l] = new float[nLon + 1];
            for (int i = 0; i <= nLon; i++) {
                double lon = Math.PI * 2 * i / nLon;
                LON[l][i] = (float) lon;
                LON_COS[l][i] = (float) Math.cos(lon);
                LON_SIN[l][i] = (float) Math.sin(lon);
            }
        }
    }

    // ---- state ---------------------------------------------------------------
    private static final Map<Long, Veil> VEILS = new LinkedHashMap<>();
    /**
     * Ids of veils whose fall finished here, mapped to the tick it ended. A late packet for one of
     * them is ignored for ENDED_MEMORY_TICKS.
     */
    private static final Map<Long, Long> ENDED = new HashMap<>();
    /**
     * Ids dropped by the cap or after a render error, mapped to the tick of their last packet. The
     * entry only expires once the server stops sending for ENDED_MEMORY_TICKS.
     */
    private static final Map<Long, Long> EVICTED = new HashMap<>();
    private static final SpiritStrip strip = new SpiritStrip();
    /**
     * Client-side clock in ticks. Every age here is a difference against it, so it is only
     * compared, never reset, apart from clearAll.
     */
    private static long now;

    private SpiritVeilFx() {}

    /** One shield as tracked on the client. */
    private static final class Veil {
        final long id;
        final ClientLevel level;
        final double x, y, z;
        final float radius;
        final long seed;
        final long born;
        boolean falling;
        long stateStart;         // tick at which the fall began
        int hold;                // ticks left before an unrefreshed veil starts fading
        boolean fading;          // evicted or no longer refreshed - fade, then drop
        float vis;
        float visPrev;
        final double[] ripX = new double[MAX_RIPPLES];
        final double[] ripY = new double[MAX_RIPPLES];
        final double[] ripZ = new double[MAX_RIPPLES];
        final long[] ripAt = new long[MAX_RIPPLES];
        int ripNext;

        Veil(long id, ClientLevel level, double x, double y, double z, float radius) {
            this.id = id;
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            // The seed depends only on the id, so a veil rebuilt from a later packet gets the same
            // pulse phases and piece jitter.
            this.seed = id * 0x9E3779B97F4A7C15L + 7146057691288625177L;
            this.born = now;
            // Half of MIN_VALUE, so that now - ripAt cannot overflow and still gives a huge age
            // that gatherTouches skips as an empty slot.
            Arrays.fill(ripAt, Long.MIN_VALUE / 2);
        }

        void fall(int age) {
            falling = true;
            // Backdates the start so that the local fall age equals the server's. A packet with
            // age 20 starts the animation 20 ticks in.
            stateStart = now - age;
            // Hits are cleared on a fall, and touch() refuses new ones, so no rings play over the
            // unravel.
            Arrays.fill(ripAt, Long.MIN_VALUE / 2);
        }

        void ripple(double px, double py, double pz) {
            ripX[ripNext] = px;
            ripY[ripNext] = py;
            ripZ[ripNext] = pz;
            ripAt[ripNext] = now;
            // Circular buffer: a seventh hit overwrites the oldest slot.
            ripNext = (ripNext + 1) % MAX_RIPPLES;
        }

        /**
         * Returns false once the veil should be removed. Visibility ramps up over 10 ticks, or
         * down over 20 while fading. A falling veil ends only by time, even if it was fading.
         */
        boolean tick() {
            visPrev = vis;
            vis = fading ? Math.max(0, vis - 1F / QUIET_FADE_TICKS) : Math.min(1, vis + 1F / FADE_IN_TICKS);
            if (falling) {
                return now - stateStart < FALL_TICKS;
            }
            if (fading) {
                return vis > 0;
            }
            // hold is refilled by each packet in accept, so a veil that keeps getting packets
            // never reaches the fade.
            if (--hold <= 0) {
                fading = true;
            }
            return true;
        }

        void cue(Minecraft mc) {
            mc.level.playLocalSound(x, y, z, FALL_CUE, SoundSource.NEUTRAL, FALL_VOLUME, 1F, false);
        }
    }

    // ---- inbound -----------------------------------------------------------

    /** Glue entry: {@code spiritveil|<id>|up|<age>|<r100>}, {@code spiritveil|<id>|fall|<age>|<r100>}
     *  or {@code spiritripple|<id>}. */
    public static void accept(String key, double x, double y, double z, int duration) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || key == null) {
            return;
        }
        // "spiritripple|<id>" splits into 2 parts and the veil forms into 5. Any other count is
        // ignored.
        String[] t = key.split("\\|");
        if (t.length == 2 && TOUCH_KIND.equals(t[0])) {
            touch(mc, t[1], x, y, z);
            return;
        }
        if (t.length != 5 || !KIND.equals(t[0])) {
            return;
        }
        boolean fall;
        if ("fall".equals(t[2])) {
            fall = true;
        } else if ("up".equals(t[2])) {
            fall = false;
        } else {
            return;
        }
        long id;
        int age;
        int radius100;
        try {
            id = Long.parseLong(t[1]);
            age = Integer.parseInt(t[3]);
            radius100 = Integer.parseInt(t[4]);
        } catch (NumberFormatException e) {
            return;
        }
        // Ids start at 1. A zero or negative radius cannot be drawn.
        if (id < 1L || age < 0 || radius100 <= 0) {
            return;
        }
        if (EVICTED.containsKey(id)) {
            EVICTED.put(id, now); // stay evicted while the server keeps sending
            return;
        }
        Veil v = VEILS.get(id);
        // A veil left over from another level is replaced, not updated.
        if (v != null && v.level != mc.level) {
            VEILS.remove(id);
            v = null;
        }
        if (v == null) {
            if (ENDED.containsKey(id)) {
                return; // this veil already finished here
            }
            // Creating a veil for a finished fall would only be dropped on the next tick.
            if (fall && age >= FALL_TICKS) {
                return; // the fall is already over
            }
            // Runs before the put, so the new veil is never the one evicted, and at most MAX_VEILS
            // standing veils remain.
            makeRoom();
            // The radius is clamped, not rejected: r100 = 50 gives 0.5, which becomes 1.0, and
            // r100 = 25000 gives 250, which becomes 128.
            v = new Veil(id, mc.level, x, y, z, Mth.clamp(radius100 / 100.0F, RADIUS_MIN, RADIUS_MAX));
            if (fall) {
                v.fall(age);
                if (age < FRESH_TICKS) { // fresh fall: show it at full strength
                    v.visPrev = 1F;      // and play the cue
                    v.vis = 1F;
                    v.cue(mc);
                }
            }
            VEILS.put(id, v);
        } else if (fall) {
            if (!v.falling) {
                v.fall(age);
                if (age < FRESH_TICKS) { // a standing veil just fell
                    v.cue(mc);
                }
            } else if (age - (now - v.stateStart) > DRIFT_TICKS) {
                v.stateStart = now - age; // resync when the server age runs ahead
            }
        } else if (v.falling) {
            return; // an up packet can't revive a falling veil
        }
        // Reached by every accepted packet, falling ones included. This cancels a pending fade and
        // sets the timeout to at least one tick, even when duration is zero or negative.
        v.fading = false;
        v.hold = Math.max(1, duration);
    }

    private static void touch(Minecraft mc, String idToken, double x, double y, double z) {
        long id;
        try {
            id = Long.parseLong(idToken);
        } catch (NumberFormatException e) {
            return;
        }
        Veil v = VEILS.get(id);
        // Hits on unknown, falling or other-level veils are dropped along with their sound.
        if (v == null || v.falling || v.level != mc.level) {
            return;
        }
        v.ripple(x, y, z);
        mc.level.playLocalSound(x, y, z, TOUCH_CUE, SoundSource.NEUTRAL,
            TOUCH_VOLUME, 1F, false);
    }

    /**
     * Picks the standing veil farthest from the player. worstDist starts at -1, so even a distance
     * of 0 selects a veil. The strict > keeps the earliest when distances tie.
     */
    private static void makeRoom() {
        Player me = Minecraft.getInstance().player;
        int live = 0;
        Veil worst = null;
        double worstDist = -1;
        for (Veil v : VEILS.values()) {
            if (v.falling || v.fading) {
                continue;
            }
            live++;
            // With no player every distance is 0, so the first live veil in insertion order is
            // chosen.
            double d = me == null ? 0 : me.distanceToSqr(v.x, v.y, v.z);
            if (d > worstDist) {
                worstDist = d;
                worst = v;
            }
        }
        if (live >= MAX_VEILS && worst != null) {
            worst.fading = true;
            // Recording the id stops the next refresh packet from recreating the veil straight
            // away.
            EVICTED.put(worst.id, now); // its packets are ignored until they stop for a while
        }
    }

    // ---- render tick (clock only) ------------------------------------------

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving a level clears all state, so nothing from it carries over.
            clearAll();
            return;
        }
        now++;
        if (!ENDED.isEmpty()) {
            ENDED.values().removeIf(at -> now - at > ENDED_MEMORY_TICKS);
        }
        if (!EVICTED.isEmpty()) {
            EVICTED.values().removeIf(at -> now - at > ENDED_MEMORY_TICKS);
        }
        Iterator<Veil> it = VEILS.values().iterator();
        while (it.hasNext()) {
            Veil v = it.next();
            if (v.level != mc.level) {
                it.remove();
                continue;
            }
            // Only a finished fall goes to ENDED. A veil that faded out can come back if the
            // server sends it again.
            if (!v.tick()) {
                if (v.falling) {
                    ENDED.put(v.id, now);
                }
                it.remove();
            }
        }
    }

    public static void clearAll() {
        VEILS.clear();
        ENDED.clear();
        EVICTED.clear();
    }

    // ---- render (deferred under shaders) -------------------------------------

    private static final Matrix4f DEFER_POSE = new Matrix4f();
    private static final Matrix4f DEFER_VIEW = new Matrix4f();
    private static final Matrix4f DEFER_PROJ = new Matrix4f();
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    private static final Vector3f DEFER_LEFT = new Vector3f();
    private static final Vector3f DEFER_UP = new Vector3f();
    private static Vec3 deferCam;
    private static float deferTick;
    private static boolean deferred;

    /**
     * Returns false when shaders are off, in which case the caller draws normally. The matrices
     * and vectors are copied because the caller's objects may change before paintOverShaders runs.
     */
    public static boolean deferUnderShaders(Matrix4f pose, Vec3 camera, Vector3f left, Vector3f up, float partialTick) {
        if (!SpiritSky.shadersOn()) {
            return false;
        }
        DEFER_POSE.set(pose);
        DEFER_VIEW.set(RenderSystem.getModelViewMatrix());
        DEFER_PROJ.set(RenderSystem.getProjectionMatrix());
        deferCam = camera;
        DEFER_LEFT.set(left);
        DEFER_UP.set(up);
        deferTick = partialTick;
        deferred = true;
        return true;
    }

    public static void paintOverShaders() {
        if (!deferred) {
            return;
        }
        // Cleared first, so one defer gives at most one paint, even if drawing throws.
        deferred = false;
        Minecraft mc = Minecraft.getInstance();
        // Draw into the main target with the matrices captured at defer time,
        // then restore the previous projection and model-view.
        mc.getMainRenderTarget().bindWrite(false);
        // The projection, sorting and model-view are saved here and restored in reverse order
        // below, so the renderer after this gets its own state back.
        SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(DEFER_PROJ, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(DEFER_VIEW);
        RenderSystem.applyModelViewMatrix();
        Matrix4f savedViewMatrix = FxGeometry.viewMatrix();
        FxGeometry.begin(DEFER_POSE);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        render(buffers.getBuffer(FxRenderTypes.FX_ADDITIVE), deferCam, DEFER_LEFT, DEFER_UP, deferTick);
        buffers.endBatch(FxRenderTypes.FX_ADDITIVE);

        // Restores the FxGeometry view before the stack pop, in the reverse of the order it was
        // replaced.
        FxGeometry.begin(savedViewMatrix);
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(SAVED_PROJ, sorting);
    }

    /** Render entry — must be called inside an active {@link FxGeometry} frame. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        if (VEILS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        Iterator<Veil> it = VEILS.values().iterator();
        while (it.hasNext()) {
            Veil v = it.next();
            if (v.level != level) {
                continue;
            }
            // The catch is per veil, so one failing veil cannot stop the others from drawing.
            // Removing through the iterator keeps the loop valid.
            try {
                draw(buffer, cam, v, partialTick);
            } catch (RuntimeException e) {
                // A veil that fails to draw is dropped on its own and kept out for a while.
                it.remove();
                EVICTED.put(v.id, now);
                LOGGER.warn("Spirit veil #{} dropped after a render error: {}", v.id, e.toString());
            }
        }
    }

    // ---- per-veil context (avoids passing ten floats around) ---------------
    private static float fage, fglow, ffront, fvis;  // front = latitude of the wipe front
    private static double ft;
    private static boolean ffalling;
    private static int flod;

    // ---- touches gathered once per veil per frame (steady temporaries) -----
    private static final double[] TX = new double[MAX_RIPPLES];
    private static final double[] TY = new double[MAX_RIPPLES];
    private static final double[] TZ = new double[MAX_RIPPLES];
    private static final float[] TAGE = new float[MAX_RIPPLES];
    private static int touches;

    private static void draw(VertexConsumer buffer, Vec3 cam, Veil v, float partialTick) {
        ffalling = v.falling;
        fage = ffalling ? now - v.stateStart + partialTick : 0;
        // tick() can lag a frame behind the partial tick, so a fall at its end is cut off here
        // too.
        if (ffalling && fage >= FALL_TICKS) {
            return;
        }
        double dx = cam.x - v.x;
        double dy = cam.y - v.y;
        double dz = cam.z - v.z;
        double dc = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dc >= VIEW_MAX) {
            return;
        }
        // Distance fade uses smooth() over the last 24 blocks: full strength up to 196 blocks,
        // nothing at 220. It is multiplied by the tick-interpolated fade in/out.
        fvis = Mth.lerp(partialTick, v.visPrev, v.vis) * (1F - SpiritStrip.smooth((float) ((dc - (VIEW_MAX - VIEW_FADE)) / VIEW_FADE)));
        if (fvis <= 0.002F) {
            return;
        }
        // LOD 0 under 70 blocks, 1 under 140, otherwise 2. Every LOD_* table must keep three
        // entries in this order.
        flod = dc < LOD_REACH[0] ? 0 : dc < LOD_REACH[1] ? 1 : 2;
        ft = now - v.born + partialTick;
        float shrink = 1F;
        fglow = 1F;
        ffront = FRONT_TOP;
        if (ffalling) {
            // Swell: a half sine over the first 10 ticks of the fall. At fage 5 the glow peaks at
            // 2.4 and the radius at 98.5%.
            float g = (float) Math.sin(Math.PI * SpiritStrip.clamp01(fage / GATHER));
            fglow = 1F + 1.4F * g;
            shrink = 1F - 0.015F * g;
            // Smoothly carries the front from above the top pole to below the bottom pole between
            // fage 6 and 42.
            ffront = FRONT_TOP + (FRONT_BOT - FRONT_TOP) * SpiritStrip.smooth((fage - UNRAVEL_FROM) / (UNRAVEL_TO - UNRAVEL_FROM));
        }
        boolean inside = dc < v.radius;
        float r = v.radius * shrink;

        // Must run before the layers, because touchGlow and rings read the TX/TAGE arrays it
        // fills.
        gatherTouches(v, partialTick);
        film(buffer, cam, v, r, inside);
        weave(buffer, cam, v, r, fglow * (inside ? INSIDE_WEAVE : 1F));
        crowns(buffer, cam, v, r);
        rings(buffer, cam, v);
        if (ffalling) {
            pieces(buffer, cam, v);
            edge(buffer, cam, v, r);
            echo(buffer, cam, v);
        }
    }

    private static void gatherTouches(Veil v, float partialTick) {
        touches = 0;
        for (int m = 0; m < MAX_RIPPLES; m++) {
            // Empty slots hold a far-past tick, so their age is huge and they fail the check
            // below.
            float age = (now - v.ripAt[m]) + partialTick;
            if (age < 0 || age >= RIPPLE_LIVE_TICKS) {
                continue;
            }
            double nx = v.ripX[m] - v.x;
            double ny = v.ripY[m] - v.y;
            double nz = v.ripZ[m] - v.z;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A hit at the centre has no direction on the shell, so it is skipped.
            if (len < 1.0E-6) {
                continue;
            }
            TX[touches] = nx / len;
            TY[touches] = ny / len;
            TZ[touches] = nz / len;
            TAGE[touches] = age;
            touches++;
        }
    }

    private static float gauss(float u) {
        return (float) Math.exp(-u * u);
    }

    private static float breath(float lat) {
        // A soft band sweeping down from just above the top crown to just below
        // the bottom one, once every BREATH_T ticks.
        double lb = (LAT_MAX + 0.6) - (2.0 * LAT_MAX + 1.2) * SpiritStrip.frac(ft / BREATH_T);
        return gauss((float) ((lat - lb) / BREATH_SIG));
    }

    private static float current(float lat, double lon) {
        // Slow spiral bands circling the dome, sharpened by the fourth power and
        // feathered out near the poles.
        float g = 0.5F + 0.5F * SpiritStrip.cos(CURRENT_N * (lon - CURRENT_TWIST * lat)
            + (Math.PI * 2F) * ft / CURRENT_T);
        g *= g;
        return g * g * SpiritStrip.smooth((LAT_MAX + 0.20F - Math.abs(lat)) / 0.50F);
    }

    private static double threadLon(int fam, int k, int n, float lat, double t) {
        // Family 1 is shifted by half the thread spacing and twists the other way, so the two
        // families cross in a lattice.
        double base = Math.PI * 2 * k / n + (fam == 1 ? Math.PI / n : 0);
        double sgn = fam == 0 ? 1 : -1;
        return base + sgn * (TWIST * lat + Math.PI * 2 * t / SPIN_T);
    }

    // ---- layer ① the soft-film dome ----------------------------------------

    private static final int FILM_MAX = LOD_LON[0] + 1;
    private static final double[][] FX = new double[2][FILM_MAX];
    private static final double[][] FY = new double[2][FILM_MAX];
    private static final double[][] FZ = new double[2][FILM_MAX];
    private static final int[][] FC = new int[2][FILM_MAX];
    private static final float[][] FA = new float[2][FILM_MAX];

    private static void film(VertexConsumer buffer, Vec3 cam, Veil v, float r, boolean inside) {
        int lod = flod;
        int nLat = LOD_LAT[lod];
        int nLon = LOD_LON[lod];
        float base = inside ? FILM_A_IN : FILM_A; // brighter film with the camera inside
        for (int j = 0; j <= nLat; j++) {
            // Two rolling rows: row j is written into slot j&1 while slot (j&1)^1 still holds row
            // j-1, so a full grid is never stored.
            int row = j & 1;
            float lat = LAT[lod][j];
            float cl = LAT_COS[lod][j];
            float sl = LAT_SIN[lod][j];
            // The breath band and the current bands only raise the film's alpha.
            float lift = BREATH_A * breath(lat);
            float cut = 1F;
            if (ffalling) {
                // The wipe: film above the front is gone, and a bright seam rides
                // the front itself.
                cut = SpiritStrip.smooth((ffront - lat) / 0.14F + 0.5F)
                    * (1F + 2.5F * gauss((lat - ffront) / 0.12F));
            }
            // The swell glow, the wipe cut and the visibility are shared by the whole row, so they
            // are worked out once here.
            float k = fglow * cut * fvis;
            for (int i = 0; i <= nLon; i++) {
                double nx = cl * LON_COS[lod][i];
                double ny = sl;
                double nz = cl * LON_SIN[lod][i];
                double px = v.x + r * nx;
                double py = v.y + r * ny;
                double pz = v.z + r * nz;
                // Fresnel-ish: surface seen edge-on reads brighter and takes the rim tint.
                double ex = px - cam.x;
                double ey = py - cam.y;
                double ez = pz - cam.z;
                double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
                // fres is 1 minus |cos| of the angle between the normal and the view ray. It is 0
                // where the surface faces the camera and 1 edge-on. A camera at the vertex counts
                // as edge-on.
                float fres = el < 1.0E-6 ? 1F : 1F - (float) (Math.abs(nx * ex + ny * ey + nz * ez) / el);
                fres = SpiritStrip.clamp01(fres);
                float a = (base + lift + CURRENT_A * current(lat, LON[lod][i])
                    + RIM_A * (float) Math.pow(fres, RIM_P)) * k;
                FX[row][i] = px;
                FY[row][i] = py;
                FZ[row][i] = pz;
                FC[row][i] = FxGeometry.lerpColor(FILM, RIM, (float) Math.pow(fres, 1.2));
                FA[row][i] = a;
            }
            if (j == 0) {
                continue;
            }
            // Quads between the previous row and this one; nearly invisible cells are skipped.
            int p = row ^ 1;
            for (int i = 0; i < nLon; i++) {
                float a0 = FA[p][i];
                float a1 = FA[p][i + 1];
                float a2 = FA[row][i + 1];
                float a3 = FA[row][i];
                // Alphas are clamped only when drawn, so this sum uses the raw values.
                if (a0 + a1 + a2 + a3 < 0.002F) {
                    continue;
                }
                FxGeometry.quadShaded(buffer, cam,
                    FX[p][i], FY[p][i], FZ[p][i], FC[p][i], SpiritStrip.clamp01(a0),
                    FX[p][i + 1], FY[p][i + 1], FZ[p][i + 1], FC[p][i + 1], SpiritStrip.clamp01(a1),
                    FX[row][i + 1], FY[row][i + 1], FZ[row][i + 1], FC[row][i + 1], SpiritStrip.clamp01(a2),
                    FX[row][i], FY[row][i], FZ[row][i], FC[row][i], SpiritStrip.clamp01(a3));
            }
        }
    }

    // ---- layer ② the weave (two counter-twisting thread families) ---------

    private static void weave(VertexConsumer buffer, Vec3 cam, Veil v, float r, float glow) {
        int n = LOD_THREADS[flod];
        int seg = LOD_SEGMENTS[flod];
        for (int fam = 0; fam < 2; fam++) {
            for (int k = 0; k < n; k++) {
                // Pulse latitude: travels pole -> pole every PULSE_T ticks, phase-offset
                // per thread — one bright glint sliding along each thread.
                float pulse = (float) (-LAT_MAX + 2.0 * LAT_MAX
                    * SpiritStrip.frac(ft / PULSE_T + SpiritStrip.hash01(v.seed, 10 + k)));
                for (int j = 0; j <= seg; j++) {
                    float lat = -LAT_MAX + 2.0F * LAT_MAX * j / seg;
                    double lon = threadLon(fam, k, n, lat, ft);
                    float cl = Mth.cos(lat);
                    float sl = Mth.sin(lat);
                    double nx = cl * SpiritStrip.cos(lon);
                    double ny = sl;
                    double nz = cl * SpiritStrip.sin(lon);
                    // Strip slot j must match the index used for the widths, colours and alphas
                    // below.
                    strip.put(j, v.x + r * nx, v.y + r * ny, v.z + r * nz);

                    // Threads fade out toward the poles, where they converge.
                    float pole = SpiritStrip.smooth((LAT_MAX - Math.abs(lat)) / 0.30F);
                    float a = WEAVE_A * pole * (1F + 0.6F * breath(lat) + 1.2F * current(lat, lon));
                    float boost = fam == 0
                        ? 1.6F * gauss((lat - pulse) / PULSE_SIG) * pole
                        : 0F; // only the first family carries the pulse
                    // Hit glow lights threads in both families, unlike the pulse.
                    boost += touchGlow(nx, ny, nz);
                    // Falling: thread parts above the wipe front disappear.
                    float ff = ffalling ? SpiritStrip.smooth((ffront - lat) / 0.10F + 0.5F) : 1F;
                    a *= ff;

                    boost *= ff;
                    // Widths never drop below what floorAt gives for the point, so far threads
                    // keep a minimum size.
                    float fl = strip.floorAt(j, cam);
                    strip.coreW[j] = Math.max(WEAVE_W, fl);
                    strip.bandW[j] = Math.max(BAND_W, fl);
                    strip.coreC[j] = FxGeometry.lerpColor(PHANTOM, CORE, Math.min(1F, boost * 0.70F));
                    strip.bandC[j] = GLOW;
                    strip.coreA[j] = (a + WEAVE_A * boost) * glow * fvis;
                    strip.bandA[j] = 2F * BAND_A * (pole + boost) * ff * glow * fvis;
                }
                // The soft band goes first and the core is drawn over it.
                strip.softStrip(buffer, cam, seg + 1, false, strip.bandW, strip.bandC, strip.bandA);
                strip.strip(buffer, cam, seg + 1, false, strip.coreW, strip.coreC, strip.coreA);
            }
        }
    }

    private static float touchGlow(double nx, double ny, double nz) {
        float glow = 0;
        for (int m = 0; m < touches; m++) {
            float age = TAGE[m];
            if (age >= RIPPLE_GLOW_TICKS) {
                continue;
            }
            // Clamped because rounding can push the dot product of two unit vectors just past ±1,
            // where acos gives NaN.
            double dot = Mth.clamp(nx * TX[m] + ny * TY[m] + nz * TZ[m], -1, 1);
            float ang = (float) Math.acos(dot);
            // A Gaussian patch about 0.3 rad wide around the hit, fading to zero at
            // RIPPLE_GLOW_TICKS.
            glow += 1.2F * gauss(ang / 0.30F) * (float) Math.pow(1F - age / RIPPLE_GLOW_TICKS, 1.5);
        }
        return glow;
    }

    // ---- layer ③ the polar crowns --------------------------------------------

    private static void crowns(VertexConsumer buffer, Vec3 cam, Veil v, float r) {
        for (int s = 0; s < 2; s++) {
            float lat = s == 0 ? LAT_MAX : -LAT_MAX;
            // Crowns vanish as soon as the front falls below them: the top one early in the
            // unravel, the bottom one only near its end.
            if (ffalling && lat > ffront) {
                continue; // the wipe front has passed this crown
            }
            float cl = Mth.cos(lat);
            float sl = Mth.sin(lat);
            for (int i = 0; i <= CROWN_SEG; i++) {
                double lon = Math.PI * 2 * i / CROWN_SEG;
                strip.put(i, v.x + r * cl * Math.cos(lon), v.y + r * sl, v.z + r * cl * Math.sin(lon));
                strip.coreW[i] = Math.max(WEAVE_W, strip.floorAt(i, cam));
                strip.coreC[i] = PHANTOM;
                strip.coreA[i] = CROWN_A * fglow * fvis;
            }
            strip.strip(buffer, cam, CROWN_SEG + 1, true, strip.coreW, strip.coreC, strip.coreA);
        }
    }

    // ---- layer ④ the touch events ------------------------------------------

    private static void rings(VertexConsumer buffer, Vec3 cam, Veil v) {
        for (int m = 0; m < touches; m++) {
            double nx = TX[m];
            double ny = TY[m];
            double nz = TZ[m];
            // Orthonormal tangent frame at the impact point (cross with the axis least
            // aligned with the normal).
            double ux;
            double uy;
            double uz;
            // Both candidate vectors are perpendicular to n. The first is used unless n points
            // nearly straight up or down, where it would shrink towards zero length.
            if (Math.abs(ny) < 0.9) {
                ux = nz;
                uy = 0;
                uz = -nx;
            } else {
                ux = 0;
                uy = -nz;
                uz = ny;
            }
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= ul;
            uy /= ul;
            uz /= ul;
            // w = n × u, which completes a right-handed frame (u, w, n) on the tangent plane.
            double wx = ny * uz - nz * uy;
            double wy = nz * ux - nx * uz;
            double wz = nx * uy - ny * ux;

            float rage = TAGE[m];

            // (a) the RINGS: staggered circles centred on the impact, spreading
            // across the sphere and fading as they grow.
            for (int ring = 0; ring < RING_DELAY.length; ring++) {
                float a = rage - RING_DELAY[ring];
                if (a < 0 || a >= RING_TICKS) {
                    continue;
                }
                float q = a / RING_TICKS;
                // Angular radius grows from 0.03 to 0.35 rad, fast at first. Later rings are
                // dimmer by a quarter each: ×1, ×0.75, ×0.5.
                double ang = 0.03 + 0.32 * SpiritStrip.easeOut3(q);
                float alpha = 0.85F * (float) Math.pow(1F - q, 1.5) * (1F - 0.25F * ring) * fvis;
                double ca = Math.cos(ang);
                double sa = Math.sin(ang);
                for (int i = 0; i <= RING_SEG; i++) {
                    double th = Math.PI * 2 * i / RING_SEG;
                    double ct = Math.cos(th);
                    double st = Math.sin(th);
                    // Rotates n by ang towards the direction at angle th in the tangent plane,
                    // which gives a circle on the unit sphere.
                    double dx = nx * ca + (ux * ct + wx * st) * sa;
                    double dy = ny * ca + (uy * ct + wy * st) * sa;
                    double dz = nz * ca + (uz * ct + wz * st) * sa;
                    strip.put(i, v.x + v.radius * dx, v.y + v.radius * dy, v.z + v.radius * dz);
                    float fl = strip.floorAt(i, cam);
                    strip.bandW[i] = Math.max(BAND_W, fl);
                    strip.bandC[i] = GLOW;
                    strip.bandA[i] = 0.5F * alpha;
                    strip.coreW[i] = Math.max(0.07F, fl);
                    strip.coreC[i] = CORE;
                    strip.coreA[i] = alpha;
                }
                strip.softStrip(buffer, cam, RING_SEG + 1, true, strip.bandW, strip.bandC, strip.bandA);
                strip.strip(buffer, cam, RING_SEG + 1, true, strip.coreW, strip.coreC, strip.coreA);
            }

            // (b) the FLASH: a small gleam at the strike point, fading fast.
            if (rage < FLASH_TICKS) {
                float fe = rage / FLASH_TICKS;
                Vec3 at = new Vec3(v.x + v.radius * nx, v.y + v.radius * ny, v.z + v.radius * nz);
                FxGeometry.disc(buffer, cam, at, new Vec3(nx, ny, nz),
                    1.0F + 1.6F * SpiritStrip.easeOut3(fe), 24,
                    CORE, GLOW, SpiritStrip.clamp01(0.45F * (1F - fe) * fvis), 0F);
            }
        }
    }

    // ---- layer ⑤ the dissolve (lifted threads -> drifting pieces) ----------

    private static void pieces(VertexConsumer buffer, Vec3 cam, Veil v) {
        int n = LOD_THREADS[flod];
        int pieces = LOD_PIECES[flod];
        for (int fam = 0; fam < 2; fam++) {
            // Family 1 pieces are offset by half a piece, so the breaks in the two families don't
            // line up.
            float offset = fam == 1 ? 0.5F : 0F;
            for (int k = 0; k < n; k++) {
                for (int m = 0; m < pieces; m++) {
                    // With the offset, the last family-1 piece is cut at LAT_MAX and is half
                    // length. The min keeps it from running past the pole.
                    float l0 = -LAT_MAX + 2F * LAT_MAX * Math.min(1F, (m + offset) / pieces);
                    float l1 = -LAT_MAX + 2F * LAT_MAX * Math.min(1F, (m + 1 + offset) / pieces);
                    if (l1 - l0 < 1.0E-6F) {
                        continue;
                    }
                    float lm = 0.5F * (l0 + l1);
                    // Unique per piece while k < 24 and m < 40, which holds for every LOD: the
                    // largest is 13*40+23 = 543, under 1000.
                    long idx = fam * 1000 + k * 40 + m;
                    // A piece is released when the wipe front passes its latitude
                    // (plus jitter), so the dissolve follows the front down the dome.
                    float release = 6F + 36F * invSmooth((FRONT_TOP - lm) / (FRONT_TOP - FRONT_BOT))
                        + 3F * (float) SpiritStrip.hash01(v.seed, 9000 + idx);
                    float a = fage - release;
                    if (a < 0 || a >= PIECE_LIFE) {
                        continue;
                    }
                    float tau = a / PIECE_LIFE;
                    double h1 = SpiritStrip.hash01(v.seed, 5000 + idx);
                    double h2 = SpiritStrip.hash01(v.seed, 7000 + idx);
                    // Pieces shorten as they lift.
                    float shorten = 1F - 0.85F * tau;
                    // Ticks to seconds at 20 ticks per second. Height grows with sec^1.3, so
                    // pieces speed up as they rise.
                    double sec = a / 20.0;
                    double out = (2.0 + 2.0 * h1) * sec;
                    double up = (6.0 + 6.0 * h2) * Math.pow(sec, 1.3);
                    double swirl = (0.20 + 0.25 * h1) * (h2 > 0.5 ? 1 : -1) * sec;
                    // A brief brightening of up to 2.2× during the first 4 ticks after release.
                    float flash = 1F + 1.2F * (1F - SpiritStrip.smooth(a / 4F));
                    float al = 0.42F * (float) Math.pow(1F - tau, 1.8) * SpiritStrip.smooth(a / 1.5F) * flash * fvis;
                    int col = FxGeometry.lerpColor(CORE, PHANTOM, tau);
                    for (int s = 0; s < PIECE_PROFILE.length; s++) {
                        // s = 0..4 maps to offsets -1, -0.5, 0, 0.5 and 1 of the shortened
                        // half-length around lm.
                        float lat = lm + 0.5F * (l1 - l0) * shorten * (s / 2F - 1F);
                        // ft - a puts the piece where its thread was at release, so it stops
                        // turning with the weave and drifts by swirl alone.
                        double lon = threadLon(fam, k, n, lat, ft - a) + swirl;
                        double cl = Math.cos(lat);
                        double nx = cl * Math.cos(lon);
                        double ny = Math.sin(lat);
                        double nz = cl * Math.sin(lon);
                        strip.put(s, v.x + (v.radius + out) * nx, v.y + (v.radius + out) * ny + up,
                            v.z + (v.radius + out) * nz);
                        float fl = strip.floorAt(s, cam);
                        strip.bandW[s] = Math.max(0.5F, fl);
                        strip.bandC[s] = GLOW;
                        strip.bandA[s] = al * 0.55F * PIECE_PROFILE[s];
                        strip.coreW[s] = Math.max(0.06F, fl);
                        strip.coreC[s] = col;
                        strip.coreA[s] = al * PIECE_PROFILE[s];
                    }
                    strip.softStrip(buffer, cam, PIECE_PROFILE.length, false, strip.bandW, strip.bandC, strip.bandA);
                    strip.strip(buffer, cam, PIECE_PROFILE.length, false, strip.coreW, strip.coreC, strip.coreA);
                }
            }
        }
    }

    /** Inverse of {@link SpiritStrip#smooth} — turns how far the front has to travel
     *  into the point of the unravel at which it gets there. */
    private static float invSmooth(float y) {
        float k = SpiritStrip.clamp01(y);
        // Closed-form inverse of 3k²-2k³. For example, y = 0.5 gives 0.5 and y = 0 gives 0.
        return (float) (0.5 - Math.sin(Math.asin(1.0 - 2.0 * k) / 3.0));
    }

    // ---- layer ⑥ the front (the glowing ring along the wipe) ---------------

    private static void edge(VertexConsumer buffer, Vec3 cam, Veil v, float r) {
        // Before the front enters the dome and after it leaves, it has no ring to draw.
        if (ffront > Math.PI / 2 || ffront < -Math.PI / 2) {
            return;
        }
        // Fades in over fage 6 to 10 and out over 38 to 42, matching the unravel window.
        float k = SpiritStrip.smooth((fage - UNRAVEL_FROM) / 4F)
            * (1F - SpiritStrip.smooth((fage - (UNRAVEL_TO - 4F)) / 4F));
        if (k <= 0) {
            return;
        }
        float cl = Mth.cos(ffront);
        float sl = Mth.sin(ffront);
        for (int i = 0; i <= EDGE_SEG; i++) {
            double lon = Math.PI * 2 * i / EDGE_SEG;
            strip.put(i, v.x + r * cl * Math.cos(lon), v.y + r * sl, v.z + r * cl * Math.sin(lon));
            float fl = strip.floorAt(i, cam);
            strip.bandW[i] = Math.max(0.7F * 2F, fl);
            strip.bandC[i] = GLOW;
            strip.bandA[i] = 0.55F * k * fvis;
            strip.coreW[i] = Math.max(0.1F, fl);
            strip.coreC[i] = CORE;
            strip.coreA[i] = 0.9F * k * fvis;
        }
        strip.softStrip(buffer, cam, EDGE_SEG + 1, true, strip.bandW, strip.bandC, strip.bandA);
        strip.strip(buffer, cam, EDGE_SEG + 1, true, strip.coreW, strip.coreC, strip.coreA);
    }

    // ---- layer ⑦ the last ECHO (a horizontal ring expanding at the end) ----

    private static void echo(VertexConsumer buffer, Vec3 cam, Veil v) {
        float a = fage - ECHO_FROM;
        if (a < 0 || a >= ECHO_TO - ECHO_FROM) {
            return;
        }
        // q goes from 0 to 1 over fage 34 to 56. The ring grows from 1.0 to 1.45 times the radius
        // at the centre's height, thinning from 2.2 to 1.0 blocks.
        float q = a / (ECHO_TO - ECHO_FROM);
        double rad = v.radius * (1.0 + 0.45 * SpiritStrip.easeOut3(q));
        float al = 0.5F * (float) Math.pow(1F - q, 1.4) * SpiritStrip.smooth(a / 3F) * fvis;
        for (int i = 0; i <= ECHO_SEG; i++) {
            double lon = Math.PI * 2 * i / ECHO_SEG;
            strip.put(i, v.x + rad * Math.cos(lon), v.y, v.z + rad * Math.sin(lon));
            float fl = strip.floorAt(i, cam);
            strip.bandW[i] = Math.max(2.2F - 1.2F * q, fl);
            strip.bandC[i] = GLOW;
            strip.bandA[i] = al;
            strip.coreW[i] = Math.max(0.12F, fl);
            strip.coreC[i] = RIM;
            strip.coreA[i] = al * 1.2F;
        }
        strip.softStrip(buffer, cam, ECHO_SEG + 1, true, strip.bandW, strip.bandC, strip.bandA);
        strip.strip(buffer, cam, ECHO_SEG + 1, true, strip.coreW, strip.coreC, strip.coreA);
    }
}
