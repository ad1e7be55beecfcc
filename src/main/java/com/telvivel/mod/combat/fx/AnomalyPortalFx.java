/*
 * Renders client-side anomaly portals: oval windows that stand on the ground, open and close with
 * timed animations, and react to how near the player is and where the player looks. accept()
 * creates, refreshes or starts closing a portal in PORTALS, and tick() advances the tick counter
 * and drops portals that have finished closing. Each frame, beginFrame() must run first; every
 * render entry point then calls prepare(), which runs gather() once per frame to update each
 * portal and sort the visible ones into ORDER, farthest first. drawDoors, matterPass and dressPass
 * then walk ORDER and emit quads through begin()/v()/pv(), which share one static vertex sink and
 * static scratch and result fields. Under a shader pack, deferUnderShaders() saves the matrices
 * and paintOverShaders() runs all three passes later in one go.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Anomalies rendered as vertical oval windows framed in the colour of their type. Each portal turns slowly to face
 * the camera, draws either a swirling tunnel or a home-sky view inside its aperture, and dresses its rim with
 * type-specific flames, frost shards, wisps, arcs and motes.
 *
 * <p>One portal that throws while being framed is dropped from the map; a render error in the early or shader pass
 * disables that pass for the rest of the session.
 */
public final class AnomalyPortalFx {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double TAU = Math.PI * 2.0D;

    // Styles. These order the palettes below; which style a type gets lives in STYLE_OF_TYPE.
    private static final int FIRE = 0;
    private static final int ICE = 1;
    private static final int GHOST = 2;
    private static final int WATER = 3;
    private static final int ELECTRIC = 4;
    private static final int GRASS = 5;
    private static final int GROUND = 6;
    private static final int FLYING = 7;
    private static final int PSYCHIC = 8;
    private static final int DARK = 9;
    private static final int FAIRY = 10;
    private static final int DRAGON = 11;
    private static final int STEEL = 12;
    private static final int ROCK = 13;
    private static final int BUG = 14;
    private static final int POISON = 15;
    private static final int FIGHTING = 16;
    /**
     * The styles run 0 to 17, and each palette below has exactly 18 rows, so a style value doubles
     * as the row index into every palette.
     */
    private static final int NORMAL = 17;

    /** Type id -> style. */
    private static final int[] STYLE_OF_TYPE = {
            FIRE,
            WATER,
            ELECTRIC,
            GRASS,
            ICE,
            GROUND,
            FLYING,
            PSYCHIC,
            DARK,
            FAIRY,
            DRAGON,
            STEEL,
            ROCK,
            BUG,
            POISON,
            FIGHTING,
            GHOST,
            NORMAL
    };

    private static final int ANOMALY = 0;

    /**
     * Rim kinds are picked in the Portal constructor: FIRE gets RIM_FLAME, ICE gets RIM_FROST,
     * GHOST gets RIM_SOUL, and every other style falls back to RIM_GLOW. The rim kind decides
     * which dressing dressPass draws and which formula bandColor uses.
     */
    private static final int RIM_FLAME = 0;
    private static final int RIM_FROST = 1;
    private static final int RIM_SOUL = 2;
    private static final int RIM_GLOW = 3;

    // Palettes, one row per style, RGB packed.
    private static final float[][] DEEP = rgbs(1837060, 1055788, 920090, 268326, 1446922, 662024, 1970698, 2241612,
            1968674, 329228, 2757668, 657440, 1316894, 1446412, 922630, 1312796, 1968646, 1841686);
    private static final float[][] WALL = rgbs(6954504, 3036280, 3023448, 936550, 4866580, 2379802, 5913116, 5931180,
            5904998, 1316904, 8010346, 2365546, 4082264, 4865580, 3033616, 4069978, 6954510, 5919814);
    private static final float[][] INNER = rgbs(14243866, 8369890, 8020680, 3056840, 14204976, 6995514, 13142596,
            11062512, 13650632, 5923976, 15769816, 6970096, 10268868, 11836528, 10143792, 10767064, 15227434, 13682856);
    private static final float[][] CORE = rgbs(16773320, 16186623, 16052479, 15269119, 16776676, 16056288, 16773848,
            16777215, 16773372, 15791359, 16775420, 15921407, 16777215, 16774368, 16449504, 16511231, 16773344,
            16777215);
    private static final float[][] ARM = rgbs(16751162, 13167359, 12100863, 8380660, 16772202, 11858026, 15777904,
            15267583, 16751342, 13161200, 16765166, 11051263, 14214898, 14731418, 14217328, 13933311, 16752736,
            16774360);
    private static final float[][] BAND = rgbs(6035974, 7249092, 4075128, 1467002, 3814424, 3037726, 5913116, 11061476,
            5904990, 1711142, 13142708, 2366058, 4871262, 4865582, 2767380, 3807818, 5904908, 11577488);
    private static final float[][] HOT = rgbs(16756800, 15399167, 13945087, 12121343, 16773754, 14221194, 16042114,
            16777215, 16761074, 14213364, 16773370, 13157631, 15792383, 15785136, 15269770, 14991615, 16763024,
            16777215);
    private static final float[][] HALO = rgbs(16738842, 8373503, 9730303, 4113640, 16769088, 8312906, 14721104,
            12509439, 16739040, 9214144, 16751320, 8023295, 12111072, 13150328, 11853888, 11823856, 16742976, 15259816);
    private static final float[][] BEAM = rgbs(16757850, 13955327, 14998271, 10153727, 16773258, 13169802, 16045210,
            15398655, 16758000, 14476538, 16767216, 12104959, 15003900, 15785144, 14742666, 14727423, 16758912,
            16774360);
    private static final float[][] MOTE = rgbs(16756816, 15267583, 14208255, 13170943, 16774304, 15007664, 16769192,
            16777215, 16766712, 15265535, 16771318, 14210303, 15791871, 16312528, 15794096, 15652607, 16767160,
            16775916);
    /**
     * Fixed colours, shared by every style, for the two halves of a frost shard, each with a
     * separate tip colour. shardBodies shades each half from base to tip.
     */
    private static final float[] SHARD_LIT = rgb(7317722);
    private static final float[] SHARD_LIT_TIP = rgb(14545663);
    private static final float[] SHARD_DIM = rgb(3104660);
    private static final float[] SHARD_DIM_TIP = rgb(8828642);
    /**
     * Colour of the dark floor disc that homeSky draws under the projected sky.
     */
    private static final float[] HOME_FLOOR = rgb(725024);

    // Geometry: an oval of half-width RX and half-height RY.
    private static final float RX = 2.1F;
    private static final float RY = 3.6F;
    /**
     * The window centre sits 3.0 above the ground found under the portal. With RY 3.6 at full
     * size, the oval therefore reaches 0.6 below that ground level and 6.6 above it.
     */
    private static final double CENTER_ABOVE_GROUND = 3.0D;
    /** How far the window sits back from the portal position, away from the camera. */
    private static final double BACK_OFFSET = 0.3D;
    /**
     * Band radii are fractions of the oval's half-axes. The rim band runs from 0.955 to 1.06, the
     * seal fills out to 1.06, and the halo spans 1.0388 to HALO_OUT.
     */
    private static final float BAND_IN = 0.955F;
    private static final float BAND_OUT = 1.06F;
    private static final float HALO_OUT = 1.42F;
    /**
     * Depth of the innermost tunnel ring behind the window plane, used in the projection factor k
     * = h / (h + depth).
     */
    private static final float DEPTH = 3.2F;
    /** Fraction of the aperture that the home-sky view is clipped to. */
    private static final float CLIP_K = 0.959F;

    // The tunnel profile.
    private static final float ARMS = 3.0F;
    private static final float TWIST = 3.2F;
    /**
     * The beam rises to at least 44 above the ground, and always at least 6 above the top of the
     * oval (see pillar and beamOnScreen).
     */
    private static final double BEAM_TOP = 44.0D;
    /** Time constant, in seconds, of the portal turning to face the camera. */
    private static final double YAW_LAG = 0.35D;
    /**
     * Ring and segment counts per LOD, indexed by Portal.lod: 0 near, 1 mid, 2 far.
     */
    private static final int[] RINGS = {22, 14, 8};
    private static final int[] SEGS = {96, 64, 40};
    /**
     * These maxima size the scratch arrays. RS and RK hold 23 entries, and GRID is (22 + 1) * (96
     * + 1) = 2231 grid vertices.
     */
    private static final int MAX_RINGS = 22;
    private static final int MAX_SEGS = 96;
    /**
     * The home-sky clip region is a 48-edge polygon inscribed in the scaled aperture ellipse, and
     * POLY_MAX bounds how many vertices a clipped polygon may keep.
     */
    private static final int CLIP_N = 48;
    private static final int POLY_MAX = 64;

    /**
     * Flame spines have stations 0 to 6. The spine arrays hold SPINE_MAX + 1 = 25 entries, which
     * also covers the 14-segment wisps and the 18-segment arcs.
     */
    private static final int FL_SEG = 6;
    private static final int SPINE_MAX = FL_SEG * 4;

    /**
     * With overSeal, begin() scales camera-relative coordinates by 1 - 0.0008. This pulls each
     * vertex toward the camera by 0.08 % of its distance, so at 100 blocks it moves by 0.08.
     */
    private static final float SLIDE = 0.0008F;

    // Timing.
    private static final float OPEN_SECONDS = 2.4F;
    private static final float CLOSE_SECONDS = 1.3F;
    /**
     * tick() keeps a closing portal for 26 ticks after closeStart, which matches the 1.3 s close
     * timeline at 20 ticks per second as frame() counts it.
     */
    private static final int CLOSE_TICKS = 26;
    /**
     * A portal reported at an age of 30 ticks or less replays its opening, backdated by that age.
     * An older portal appears fully open.
     */
    private static final int FRESH_TICKS = 30;
    /**
     * Every non-closing accept() resets hold to this value. If 30 ticks pass without a refresh,
     * tick() starts the close.
     */
    private static final int HOLD_TICKS = 30;
    /**
     * When the map already holds 24 portals, makeRoom() starts closing one before a new portal is
     * added. Closing portals stay in the map until tick() removes them.
     */
    private static final int MAX_PORTALS = 24;

    // One-shot ripple launched at the open.
    private static final float WAVE_SPEED = 22.0F;
    private static final float WAVE_MAX = 30.0F;
    /**
     * An arc is shown only during the first 40 % of each of its cycles.
     */
    private static final float ARC_LIFE = 0.4F;

    // Heartbeat period at rest, in seconds; it quickens as the player approaches or looks.
    private static final double BEAT_IDLE = 3.4D;
    /**
     * Distance thresholds for the eased reactions, fed to band(): notice uses the camera distance,
     * while steps and breath use the horizontal distance from the player's feet.
     */
    private static final double NOTICE_FAR = 34.0D;
    private static final double NOTICE_NEAR = 18.0D;
    private static final double STEPS_FAR = 10.0D;
    private static final double STEPS_NEAR = 2.2D;
    private static final double BREATH_FAR = 3.4D;
    private static final double BREATH_NEAR = 1.7D;
    /** Beyond this distance the gaze term is 0. */
    private static final double GAZE_RANGE = 80.0D;
    /**
     * Portals at 192 blocks or more from the camera are skipped. Over the last 16 blocks, env =
     * smooth((192 - dist) / 16) fades them out, so at 184 blocks env is smooth(0.5).
     */
    private static final double VIEW_RADIUS = 192.0D;
    private static final double VIEW_FADE = 16.0D;

    // Detail bands: the tunnel spends its vertices up close.
    private static final double NEAR = 40.0D;
    private static final double MID = 96.0D;

    // Vertex tables, built once per LOD.
    private static final float[][] SEG_COS = new float[SEGS.length][];
    private static final float[][] SEG_SIN = new float[SEGS.length][];
    private static final float[] CLIP_C = new float[CLIP_N + 1];
    private static final float[] CLIP_S = new float[CLIP_N + 1];

    static {
        // Fills the per-LOD unit-circle tables once at class load. The tunnel, band, seal,
        // ringGlow and beatRing all share them.
        for (int lod = 0; lod < SEGS.length; lod++) {
            int count = SEGS[lod];
            SEG_COS[lod] = new float[count + 1];
            SEG_SIN[lod] = new float[count + 1];
            for (int i = 0; i <= count; i++) {
                SEG_COS[lod][i] = (float) Math.cos(TAU * i / count);
                SEG_SIN[lod][i] = (float) Math.sin(TAU * i / count);
            }
        }
        // Corner points of the 48-edge clip polygon, running counter-clockwise, so clipEdge treats
        // the left side of each edge as inside.
        for (int i = 0; i <= CLIP_N; i++) {
            CLIP_C[i] = (float) Math.cos(TAU * i / 48.0D);
            CLIP_S[i] = (float) Math.sin(TAU * i / 48.0D);
        }
    }

    /** Live portals by id, in insertion order. */
    private static final Map<Integer, Portal> PORTALS = new LinkedHashMap<>();
    /** Visible portals of the last {@link #gather}, farthest first. */
    private static final Portal[] ORDER = new Portal[32];
    /**
     * Number of valid entries at the front of ORDER. Entries past it are stale.
     */
    private static int shown;

    /** Client ticks counted by {@link #tick}. */
    private static long now;

    /** Frame identity, so every pass of one frame shares a single {@link #gather}. */
    private static long frameNo;
    /**
     * Starts at -1 so the very first prepare(), with frameNo at 0, always gathers.
     */
    private static long preparedFrame = -1L;
    private static ClientLevel preparedLevel;
    /**
     * Reset by beginFrame(). Whichever of renderEarly or renderWindows runs first sets it, so the
     * doors are drawn once per frame.
     */
    private static boolean doorsDrawn;
    /**
     * Once set, these stay set for the session. renderEarly then never runs again, and
     * paintOverShaders and deferUnderShaders stop doing anything.
     */
    private static boolean earlyFailed;
    private static boolean paintFailed;

    /**
     * Partial tick saved by gather(). homeSky and playerMotes read it later in the same frame.
     */
    private static float fpt; // partial tick for the frame

    /** Wall-clock seconds of the last gather. */
    private static double fsec = Double.NaN;

    /** Camera look direction, captured in {@link #gather}. */
    private static float lookX;
    private static float lookY;
    /**
     * The default look points along -Z until the first gather() replaces it.
     */
    private static float lookZ = -1.0F;

    /** Half the angle from the view axis to the screen corner; PI counts everything as on screen. */
    private static float lookHalf = (float) Math.PI;

    /** Camera left/up, captured with the look. */
    private static final Vector3f CAM_LEFT = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f CAM_UP = new Vector3f(0.0F, 1.0F, 0.0F);

    /**
     * The matrix handed to FxGeometry.begin in the early pass. It is also the initial value of
     * mat.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    // State captured when drawing is deferred until after a shader pack has composed the frame.
    private static final Matrix4f DEFER_POSE = new Matrix4f();
    private static final Matrix4f DEFER_VIEW = new Matrix4f();
    private static final Matrix4f DEFER_PROJ = new Matrix4f();
    /**
     * Holds the projection that was active before paintOverShaders, which restores it together
     * with the saved vertex sorting.
     */
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    private static Vec3 deferCam;
    private static float deferTick;
    private static boolean deferred;

    // Vertex sink state set by begin().
    private static VertexConsumer out;
    /**
     * Transform that v() applies to camera-relative positions. begin() reloads it from
     * FxGeometry.viewMatrix() for each pass.
     */
    private static Matrix4f mat = IDENTITY;
    private static double camX;
    private static double camY;
    private static double camZ;
    /**
     * Scale factor on camera-relative coordinates: 1.0, or 1 - SLIDE when begin() was asked to
     * draw over the seal.
     */
    private static double near = 1.0D;

    // Colour result of tunnelColor() / bandColor().
    private static float cr;
    /**
     * Output of tunnelColor and bandColor. Callers must copy these before the next colour call,
     * because every call overwrites them.
     */
    private static float cg;
    private static float cb;

    // Tunnel grid scratch: (MAX_RINGS + 1) * (MAX_SEGS + 1) vertices.
    private static final int GRID = 2231;
    /**
     * Per-vertex positions and colours of the tunnel grid, indexed as ring * (segs + 1) + segment.
     */
    private static final float[] GA = new float[GRID];
    private static final float[] GB = new float[GRID];
    private static final float[] GR = new float[GRID];
    private static final float[] GG = new float[GRID];
    private static final float[] GBL = new float[GRID];
    /**
     * Per-ring scale (RS) and projection factor (RK), filled by tunnelRings.
     */
    private static final float[] RS = new float[MAX_RINGS + 1];
    private static final float[] RK = new float[MAX_RINGS + 1];

    // Spine scratch for tongues and strands.
    private static final float[] SPA = new float[SPINE_MAX + 1];
    /**
     * Spine positions (SPA, SPB) and half-widths (SW), filled by flames, wisps and arcs just
     * before tongue or strand reads them.
     */
    private static final float[] SPB = new float[SPINE_MAX + 1];
    private static final float[] SW = new float[SPINE_MAX + 1];

    // Double-buffered polygon scratch for clipping.
    private static final float[][] PA = new float[2][POLY_MAX];
    /**
     * Two polygon buffers, 0 and 1. HomeFeed fills buffer 0, and clipEdge then ping-pongs between
     * them, so `src` always names the buffer that holds the current result.
     */
    private static final float[][] PB = new float[2][POLY_MAX];
    private static final float[][] PR = new float[2][POLY_MAX];
    private static final float[][] PG = new float[2][POLY_MAX];
    private static final float[][] PBL = new float[2][POLY_MAX];
    private static final float[][] PAL = new float[2][POLY_MAX];
    /**
     * One shared sink, re-armed by start() for each portal before buildSky feeds it.
     */
    private static final HomeFeed HOME = new HomeFeed();

    /**
     * The seal sits behind the window plane by max(0.04, 0.0008 * distance). At 100 blocks that is
     * 0.08, which widens the depth gap where depth precision is coarser.
     */
    private static final double SEAL_GAP = 0.04D;
    private static final double SEAL_GAP_PER_BLOCK = 0.0008D;

    // Result of tunnelPoint() / spiralPoint() / emberAt().
    private static float ta;
    /**
     * Shared out-parameters, valid only until the next call that writes them. That is why callers
     * copy the head point into locals before computing the tail.
     */
    private static float tb;
    // Result of shardGeom(): base, tip, side direction, base width, alpha and shed phase.
    private static float sbA;
    /**
     * Filled by shardGeom and read right away by frostLight or shardBodies for the same shard.
     */
    private static float sbB;
    private static float stA;
    private static float stB;
    private static float ssA;
    private static float ssB;
    private static float sBW;
    private static float sAlpha;
    private static float sShed;
    // Result of moteAt() / pulledAt().
    private static double mx;
    /**
     * World-space output of moteAt and pulledAt.
     */
    private static double my;
    private static double mz;
    // Result of spineSide().
    private static float sideA;
    /**
     * Unit normal computed by spineSide for one spine station.
     */
    private static float sideB;

    private AnomalyPortalFx() {
    }

    // ------ public API ------//

    /** Opens, refreshes or closes the portal with this id. */
    public static void accept(int id, int typeId, double x, double y, double z, boolean closing, int age, int view,
            int sky) {
        // Portals are only accepted while a level is loaded and typeId indexes STYLE_OF_TYPE;
        // other messages are ignored.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && typeId >= 0 && typeId < STYLE_OF_TYPE.length) {
            int style = STYLE_OF_TYPE[typeId];
            Portal portal = PORTALS.get(id);
            // A stored portal from another level, or with a different style, is discarded so it
            // can be rebuilt with fresh constructor state. If this message is a close, the portal
            // simply disappears without its closing animation.
            if (portal != null && (portal.level != mc.level || portal.style != style)) {
                PORTALS.remove(id);
                portal = null;
            }
            if (portal == null) {
                // A close for a portal that is not known does nothing, so a close message never
                // creates a portal.
                if (closing) {
                    return;
                }
                // Runs before the insert, so the count checked there does not yet include the new
                // portal.
                makeRoom();
                portal = new Portal(id, mc.level, x, y, z, style, Math.max(0, age));
                PORTALS.put(id, portal);
            }
            if (closing) {
                // Only the first close message records the start, so repeated close messages do
                // not restart the closing animation.
                if (portal.closeStart < 0L) {
                    portal.closeStart = now;
                }
                return;
            }
            // Refreshing extends hold only while the portal is open. Once it is closing, later
            // open messages still update the view but cannot cancel the close.
            if (portal.closeStart < 0L) {
                portal.hold = HOLD_TICKS;
            }
            portal.setView(view, sky);
        }
    }

    /** At the cap, starts closing the open portal farthest from the player. */
    private static void makeRoom() {
        // Below the cap nothing happens. At or above it, exactly one open portal, if any remains,
        // is marked closing.
        if (PORTALS.size() < MAX_PORTALS) {
            return;
        }
        Player viewer = Minecraft.getInstance().player;
        Portal farthest = null;
        double best = -1.0D;
        for (Portal p : PORTALS.values()) {
            // Portals that are already closing are skipped, so repeated calls pick a different
            // portal each time.
            if (p.closeStart >= 0L) {
                continue;
            }
            // With no player, every distance is 0, so only the first open portal in insertion
            // order beats the initial -1. That is the oldest one.
            double d = viewer == null ? 0.0D : viewer.distanceToSqr(p.x, p.y, p.z);
            if (d > best) {
                best = d;
                farthest = p;
            }
        }
        if (farthest != null) {
            farthest.closeStart = now;
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the level forgets every portal and stops the tick counter from advancing.
        if (mc.level == null) {
            clearAll();
            return;
        }
        // The counter advances before the portals tick, so a close started in this tick records
        // the new value.
        now++;
        Iterator<Portal> it = PORTALS.values().iterator();
        while (it.hasNext()) {
            Portal p = it.next();
            // A portal stored under a different level is removed without being ticked. The others
            // are removed once tick() reports that their close has run out.
            if (p.level == mc.level && p.tick()) {
                continue;
            }
            it.remove();
        }
    }

    /**
     * Resetting shown keeps stale ORDER entries from being drawn before the next gather.
     */
    public static void clearAll() {
        PORTALS.clear();
        shown = 0;
    }

    /**
     * Must be called once per frame before any pass. The new frameNo makes the next prepare()
     * regather, and clearing doorsDrawn lets the doors be drawn again.
     */
    public static void beginFrame() {
        frameNo++;
        doorsDrawn = false;
    }

    // ------ pass entry points ------//

    /** Draws the doors early in the frame when no shader pack is active. */
    public static void renderEarly(Matrix4f view, Vec3 cam, float partialTick) {
        // Runs only when no shader pack is active, the early pass has not failed, and the doors
        // have not yet been drawn this frame.
        if (!earlyFailed && !doorsDrawn && !PORTALS.isEmpty() && !SpiritSky.shadersOn()) {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }
            // The supplied view matrix goes onto the model-view stack for this pass, and
            // FxGeometry's view is set to identity. The finally block restores both.
            Matrix4fStack stack = RenderSystem.getModelViewStack();
            stack.pushMatrix();
            stack.set(view);
            RenderSystem.applyModelViewMatrix();
            Matrix4f previous = FxGeometry.viewMatrix();
            FxGeometry.begin(IDENTITY);
            try {
                if (prepare(level, cam, partialTick)) {
                    drawDoors(mc.renderBuffers().bufferSource(), cam);
                }
                // Set even when no portal is visible, so renderWindows does not gather or draw
                // again this frame.
                doorsDrawn = true;
            } catch (RuntimeException e) {
                // The exception escapes before doorsDrawn is set, so renderWindows still draws the
                // doors in this same frame. From then on, renderEarly never runs.
                earlyFailed = true;
                LOGGER.error("Anomaly portals moved to the late pass after a render error", e);
            } finally {
                FxGeometry.begin(previous);
                stack.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
        }
    }

    /** Late fallback for the doors when the early pass did not draw them. */
    public static void renderWindows(MultiBufferSource.BufferSource source, Vec3 cam, float partialTick) {
        // Draws the doors only if no earlier pass did this frame. Unlike renderEarly, it does not
        // check for a shader pack.
        if (!doorsDrawn && !PORTALS.isEmpty()) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return;
            }
            // Marked drawn before drawing. This method has no catch, so a render error propagates
            // to its caller.
            doorsDrawn = true;
            if (prepare(level, cam, partialTick)) {
                drawDoors(source, cam);
            }
        }
    }

    /**
     * Emits the frost shard bodies into the consumer it is given. The caller owns the batch.
     */
    public static void renderFog(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (PORTALS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && prepare(level, cam, partialTick)) {
            matterPass(b, cam);
        }
    }

    /**
     * Emits the rim dressing, beams, flashes and ripples into the consumer it is given.
     */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (PORTALS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && prepare(level, cam, partialTick)) {
            dressPass(b, cam);
        }
    }

    /** Under a shader pack, records the matrices so {@link #paintOverShaders} can draw later. */
    public static boolean deferUnderShaders(Matrix4f fxPose, Vec3 cam, float partialTick) {
        // Returns whether drawing was deferred. Nothing is drawn here: the pose, view, projection,
        // camera and partial tick are copied for paintOverShaders.
        if (!paintFailed && SpiritSky.shadersOn()) {
            DEFER_POSE.set(fxPose);
            DEFER_VIEW.set(RenderSystem.getModelViewMatrix());
            DEFER_PROJ.set(RenderSystem.getProjectionMatrix());
            deferCam = cam;
            deferTick = partialTick;
            deferred = true;
            return true;
        }
        return false;
    }

    public static void paintOverShaders() {
        // Clearing the flag first means each defer leads to at most one paint, even if this paint
        // fails.
        if (!deferred) {
            return;
        }
        deferred = false;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (!PORTALS.isEmpty() && !paintFailed && level != null) {
            // Draws straight into the main render target with the matrices captured at defer time.
            // The current projection and vertex sorting are saved so the finally block can restore
            // them.
            mc.getMainRenderTarget().bindWrite(false);
            SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
            VertexSorting sorting = RenderSystem.getVertexSorting();
            RenderSystem.setProjectionMatrix(DEFER_PROJ, VertexSorting.DISTANCE_TO_ORIGIN);
            Matrix4fStack view = RenderSystem.getModelViewStack();
            view.pushMatrix();
            view.set(DEFER_VIEW);
            RenderSystem.applyModelViewMatrix();
            Matrix4f previous = FxGeometry.viewMatrix();
            FxGeometry.begin(DEFER_POSE);
            try {
                // Within the same frame, prepare reuses the gather from any earlier pass. Each
                // batch is flushed in its own finally block, so an error in one pass still ends
                // the batch it opened.
                if (prepare(level, deferCam, deferTick)) {
                    MultiBufferSource.BufferSource source = mc.renderBuffers().bufferSource();
                    drawDoors(source, deferCam);
                    try {
                        matterPass(source.getBuffer(StormRenderTypes.STORM_FOG), deferCam);
                    } finally {
                        source.endBatch(StormRenderTypes.STORM_FOG);
                    }
                    try {
                        dressPass(source.getBuffer(FxRenderTypes.FX_ADDITIVE), deferCam);
                    } finally {
                        source.endBatch(FxRenderTypes.FX_ADDITIVE);
                    }
                }
            } catch (RuntimeException e) {
                // After a failure, deferUnderShaders returns false and this method stops doing
                // anything for the session.
                paintFailed = true;
                LOGGER.error("Anomaly portals stood down over shader packs after a render error", e);
            } finally {
                FxGeometry.begin(previous);
                view.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(SAVED_PROJ, sorting);
            }
        }
    }

    // ------ per-frame work ------//

    private static boolean prepare(ClientLevel level, Vec3 cam, float pt) {
        // Gathers again only when the frame number or the level has changed, so every pass in one
        // frame sees the same portal state.
        if (preparedFrame != frameNo || preparedLevel != level) {
            preparedFrame = frameNo;
            preparedLevel = level;
            gather(level, cam, pt);
        }
        return shown > 0;
    }

    private static void gather(ClientLevel level, Vec3 cam, float pt) {
        // dt is the wall-clock time since the last gather. It is 0 the first time and clamped to
        // 0.1 s, so a 2 s stall advances the easing as if 0.1 s had passed.
        fpt = pt;
        double sec = Util.getMillis() / 1000.0D;
        double dt = Double.isNaN(fsec) ? 0.0D : Mth.clamp(sec - fsec, 0.0D, 0.1D);
        fsec = sec;
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // The camera's look, left and up vectors are cached here for onScreen, the gaze test and
        // the camera-facing shapes.
        Vector3f look = camera.getLookVector();
        lookX = look.x();
        lookY = look.y();
        lookZ = look.z();
        CAM_LEFT.set(camera.getLeftVector());
        CAM_UP.set(camera.getUpVector());
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // m00 and m11 of a perspective projection are the reciprocal tangents of the horizontal
        // and vertical half-FOV, so the screen corner lies at atan(sqrt(tanH^2 + tanV^2)). With
        // tanH = 1 and tanV = 0.577 that gives about 0.86 rad. A degenerate matrix falls back to
        // PI, which treats everything as on screen.
        float tanH = 1.0F / Math.abs(projection.m00());
        float tanV = 1.0F / Math.abs(projection.m11());
        lookHalf = Float.isFinite(tanH) && Float.isFinite(tanV)
                ? (float) Math.atan(Math.sqrt(tanH * tanH + tanV * tanV)) : (float) Math.PI;
        Player player = Minecraft.getInstance().player;
        // Without a player, the camera position stands in for the feet.
        Vec3 feet = player != null ? player.getPosition(pt) : cam;
        shown = 0;
        Iterator<Portal> it = PORTALS.values().iterator();
        while (it.hasNext()) {
            Portal p = it.next();
            // Portals from another level stay in the map but are neither updated nor drawn.
            if (p.level != level) {
                continue;
            }
            boolean visible;
            try {
                // If frame() throws, that portal alone is removed through the iterator, and the
                // rest of the gather continues.
                visible = p.frame(cam, feet, pt, sec, dt);
            } catch (RuntimeException e) {
                it.remove();
                LOGGER.warn("Anomaly portal #{} dropped after a render error: {}", p.id, e.toString());
                continue;
            }
            // At most 32 visible portals are drawn. Any beyond that this frame are left out of
            // ORDER.
            if (visible && shown < ORDER.length) {
                // Insertion sort, farthest first.
                int k;
                // Insertion sort, moving nearer portals right. With distances [30, 10] and a new
                // 20, the 10 shifts to slot 2 and the new portal lands in slot 1, giving [30, 20,
                // 10]. Drawing farthest first lets nearer translucent portals blend over farther
                // ones.
                for (k = shown++; k > 0 && ORDER[k - 1].dist < p.dist; k--) {
                    ORDER[k] = ORDER[k - 1];
                }
                ORDER[k] = p;
            }
        }
    }

    /**
     * The three door batches are drawn in order: windows, then the black seals pushed behind the
     * window plane, then aperture light pulled toward the camera. Each batch is closed in a
     * finally block even when drawing throws.
     */
    private static void drawDoors(MultiBufferSource.BufferSource source, Vec3 cam) {
        try {
            begin(source.getBuffer(FxRenderTypes.RIFT_WINDOW), cam, false);
            for (int i = 0; i < shown; i++) {
                if (ORDER[i].door) {
                    window(ORDER[i]);
                }
            }
        } finally {
            source.endBatch(FxRenderTypes.RIFT_WINDOW);
        }
        try {
            begin(source.getBuffer(FxRenderTypes.RIFT_SEAL), cam, false);
            for (int i = 0; i < shown; i++) {
                if (ORDER[i].door) {
                    seal(ORDER[i]);
                }
            }
        } finally {
            source.endBatch(FxRenderTypes.RIFT_SEAL);
        }
        try {
            begin(source.getBuffer(FxRenderTypes.RIFT_LIGHT), cam, true);
            for (int i = 0; i < shown; i++) {
                if (ORDER[i].door) {
                    light(ORDER[i]);
                }
            }
        } finally {
            source.endBatch(FxRenderTypes.RIFT_LIGHT);
        }
    }

    private static void matterPass(VertexConsumer b, Vec3 cam) {
        begin(b, cam, true);
        for (int i = 0; i < shown; i++) {
            Portal p = ORDER[i];
            // Shard bodies are drawn only for frost rims at LOD 0 or 1, the same LODs at which
            // frostLight draws their light.
            if (p.door && p.rim == RIM_FROST && p.lod <= 1) {
                shardBodies(p);
            }
        }
    }

    /**
     * Door-dependent dressing is drawn only when the oval is on screen. The beam, flash, ripple
     * and camera wash each have their own visibility test from frame().
     */
    private static void dressPass(VertexConsumer b, Vec3 cam) {
        begin(b, cam, true);
        for (int i = 0; i < shown; i++) {
            Portal p = ORDER[i];
            if (p.door) {
                groundGlow(p);
                halo(p);
                switch (p.rim) {
                    case RIM_FLAME:
                        flames(p, RIM_FLAME);
                        embers(p);
                        break;
                    case RIM_FROST:
                        frostLight(p);
                        break;
                    case RIM_SOUL:
                        flames(p, RIM_SOUL);
                        wisps(p);
                        break;
                    default:
                        flames(p, RIM_GLOW);
                        break;
                }
                arcs(p);
                motesIn(p);
                if (p.lod == 0) {
                    playerMotes(p);
                }
            }
            if (p.beam) {
                pillar(p);
            }
            if (p.star > 0.01F) {
                star(p);
            }
            if (p.wave >= 0.0F) {
                wave(p);
            }
            if (p.washA > 0.004F) {
                wash(p);
            }
        }
    }

    // ------ the state ------//

    private static final class Portal {
        /**
         * Fields from id to plays are fixed at creation. closeStart, hold and the view fields
         * change through accept() and tick(). Everything from yaw on is rewritten by frame() and
         * answer() during gather().
         */
        final int id;
        final ClientLevel level;
        final double x;
        final double y;
        final double z;
        final int style;
        final int rim;
        /**
         * Seeds every hash01 lookup, so each portal keeps stable flame, mote, shard and arc
         * patterns across frames.
         */
        final long seed;
        final double phi;
        /**
         * Ground height sampled once in the constructor. The portal does not follow later block
         * changes under it.
         */
        final double ground;
        final long openStart;
        /**
         * plays marks portals that replay their opening. When it is false, frame() uses a fixed
         * age of 4.4 s, past the end of the opening timeline.
         */
        final boolean plays;
        /**
         * -1 means the portal is open. Otherwise this is the tick at which the close began.
         */
        long closeStart = -1L;
        int hold = HOLD_TICKS;
        /**
         * 0 shows the tunnel. 1 shows the home sky with a time base, and 2 or 3 show it with a fog
         * value.
         */
        int view = 0;
        int fog;
        double skyBase;
        long skyAt;
        /**
         * NaN until the first frame, so the first frame snaps straight to facing the camera
         * instead of easing.
         */
        double yaw = Double.NaN;
        /**
         * Eased reactions in 0..1, updated by answer(). breath also widens the oval by up to 4.5
         * %.
         */
        float notice;
        float gaze;
        float steps;
        float breath;
        boolean noticed;
        /**
         * Running beat count. Each time it crosses a whole number, lastBeat is stamped. It starts
         * 100 s in the past so pulse starts near 0.
         */
        double beat;
        double lastBeat = -100.0D;
        /**
         * Animation clocks that run faster as the reactions rise.
         */
        double swirl;
        double arcClock;
        double moteClock;
        /**
         * Window centre, the horizontal facing toward the camera (fx, fz), and the right axis (rx,
         * rz) of the portal plane.
         */
        double cx;
        double cy;
        double cz;
        double fx;
        double fz;
        double rx;
        double rz;
        /**
         * Camera position in plane coordinates: ea across, eb up, and h in front of the plane.
         */
        double ea;
        double eb;
        double h;
        double dist;
        double hdist;
        /**
         * Current half-width and half-height after the open/close scaling and breathing.
         */
        float w;
        float hgt;
        float env;
        /**
         * pulse decays from 1 after each beat. ring goes from 0 to past 1 over 0.85 s, running a
         * bright ring down the tunnel.
         */
        float pulse;
        float ring;
        /**
         * Opening and closing factors: galaxy reveals the tunnel colours, rimA fades in the rim,
         * and rise lifts the beam.
         */
        float galaxy;
        float rimA;
        float rise;
        /**
         * star is the flash strength, wave is the ripple radius (or -1 when there is none), and
         * washA is the alpha of the screen tint.
         */
        float star;
        float wave;
        float washA;
        int lod;
        boolean door;
        boolean beam;

        Portal(int id, ClientLevel level, double x, double y, double z, int style, int age) {
            this.id = id;
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.style = style;
            // Only FIRE, ICE and GHOST get their own rim kind. Every other style gets the glow
            // rim.
            rim = style == FIRE ? RIM_FLAME : style == ICE ? RIM_FROST : style == GHOST ? RIM_SOUL : RIM_GLOW;
            // Mixes the id with the position, so the same id at the same spot reproduces the same
            // patterns.
            seed = 25214903917L * id + Double.doubleToLongBits(x * 31.0D + z);
            phi = SpiritStrip.hash01(seed, 1L) * TAU;
            ground = AnomalyPortalFx.groundUnder(level, x, y, z);
            // A fresh portal is backdated by its reported age, so an age of 10 ticks resumes the
            // opening 0.5 s in. An older portal starts at the current tick but never plays the
            // opening.
            plays = age <= FRESH_TICKS;
            openStart = AnomalyPortalFx.now - (plays ? age : 0);
        }

        void setView(int v, int sky) {
            // View values 1 to 3 are accepted. For 1, sky is a time base stamped with the current
            // tick; for 2 and 3, it is a fog value. Any other value returns to the tunnel.
            if (v >= 1 && v <= 3) {
                view = v;
                if (v == 1) {
                    skyBase = sky;
                    skyAt = AnomalyPortalFx.now;
                } else {
                    fog = sky;
                }
                return;
            }
            view = 0;
        }

        double homeTime(float pt) {
            // Advances the home time by one unit per tick since it was last set. With skyBase
            // 6000, five ticks later and a partial tick of 0.5, it returns 6005.5.
            return skyBase + (AnomalyPortalFx.now - skyAt + pt);
        }

        /** Returns false once the portal has finished closing. */
        boolean tick() {
            // hold counts down only while the portal is open. When it reaches 0, the close starts.
            if (closeStart < 0L && --hold <= 0) {
                closeStart = AnomalyPortalFx.now;
            }
            // Stays alive while open, and for CLOSE_TICKS ticks of closing. For example, with
            // closeStart 100 it returns false from tick 126.
            return closeStart < 0L || AnomalyPortalFx.now - closeStart < CLOSE_TICKS;
        }

        /** Updates the per-frame state; returns whether anything of this portal is to be drawn. */
        boolean frame(Vec3 cam, Vec3 feet, float pt, double sec, double dt) {
            // The target yaw is the horizontal direction from the portal to the camera, so (fx,
            // fz) points toward the viewer.
            double dx = cam.x - x;
            double dz = cam.z - z;
            double camH = Math.sqrt(dx * dx + dz * dz);
            // Within 0.35 blocks horizontally the direction is unreliable, so the yaw is left as
            // it is, or set to 0 if it was never set.
            if (camH > 0.35D) {
                double want = Math.atan2(dz, dx);
                // Eases toward the target along the shorter way round, using wrap. With dt 0.05
                // and a lag of 0.35 s, 86.7 % of the remaining angle survives each frame.
                yaw = Double.isNaN(yaw) ? want : want + AnomalyPortalFx.wrap(yaw - want) * Math.exp(-dt / YAW_LAG);
            } else if (Double.isNaN(yaw)) {
                yaw = 0.0D;
            }
            fx = Math.cos(yaw);
            fz = Math.sin(yaw);
            // The right axis is the facing turned a quarter turn about the vertical.
            rx = fz;
            rz = -fx;
            // The window sits 0.3 blocks behind the reported position, away from the camera.
            cx = x - fx * BACK_OFFSET;
            cz = z - fz * BACK_OFFSET;
            cy = ground + CENTER_ABOVE_GROUND;
            double ex = cam.x - cx;
            double ey = cam.y - cy;
            double ez = cam.z - cz;
            dist = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // A distant portal returns before answer() runs, so its reactions, beat and clocks
            // pause until it comes back into range.
            if (dist >= VIEW_RADIUS) {
                return false;
            }
            // Projects the camera offset onto the plane axes, giving its distance in front (h) and
            // its position across (ea) and up (eb).
            h = ex * fx + ez * fz;
            ea = ex * rx + ez * rz;
            eb = ey;
            double px = feet.x - x;
            double pz = feet.z - z;
            hdist = Math.sqrt(px * px + pz * pz);
            env = SpiritStrip.smooth((float) ((VIEW_RADIUS - dist) / VIEW_FADE));
            lod = dist <= NEAR ? 0 : dist <= MID ? 1 : 2;
            // Seconds since opening and since closing, including the partial tick.
            float age = plays ? (float) ((AnomalyPortalFx.now - openStart + pt) / 20.0D) : 4.4F;
            float shut = closeStart < 0L ? 0.0F : (float) ((AnomalyPortalFx.now - closeStart + pt) / 20.0D);
            answer(sec, dt, ex, ey, ez, age, shut);
            float sx = 1.0F;
            float sy = 1.0F;
            float starOpen = 0.0F;
            float starClose = 0.0F;
            galaxy = 1.0F;
            rimA = 1.0F;
            rise = 1.0F;
            wave = -1.0F;
            // Opening timeline: height grows from 0.15 s to 0.6 s, then width grows from 3 % with
            // an overshoot from 0.45 s to 1.05 s. After that the tunnel colours, rim and beam fade
            // in, while the flash peaks at 0.2 s.
            if (plays && age < 4.0F) {
                sy = SpiritStrip.easeOut3((age - 0.15F) / 0.45F);
                sx = 0.03F + 0.97F * AnomalyPortalFx.easeOutBack(SpiritStrip.clamp01((age - 0.45F) / 0.6F));
                galaxy = SpiritStrip.smooth((age - 0.45F) / 0.9F);
                rimA = SpiritStrip.smooth((age - 0.6F) / 0.6F);
                rise = SpiritStrip.easeOut3((age - 0.55F) / 0.7F);
                starOpen = AnomalyPortalFx.bell(age, 0.0F, 0.2F, 0.55F);
                if (age > 0.75F) {
                    wave = (age - 0.75F) * WAVE_SPEED;
                }
                // The ripple exists from 0.75 s until its radius passes WAVE_MAX.
                if (wave > WAVE_MAX) {
                    wave = -1.0F;
                }
            }
            // Closing timeline: width collapses to 3 % over 0.55 s, height drops to 0 between 0.35
            // s and 0.8 s, and colours and rim fade over 0.7 s. A second flash peaks at 0.85 s.
            if (shut > 0.0F) {
                sx *= 1.0F - 0.97F * SpiritStrip.easeIn3(shut / 0.55F);
                sy *= 1.0F - SpiritStrip.easeIn3((shut - 0.35F) / 0.45F);
                float fade = 1.0F - SpiritStrip.smooth(shut / 0.7F);
                galaxy *= fade;
                rimA *= fade;
                rise *= 1.0F - SpiritStrip.easeIn3((shut - 0.15F) / 0.6F);
                starClose = AnomalyPortalFx.bell(shut, 0.5F, 0.85F, 1.3F);
            }
            star = Math.max(starOpen, starClose);
            float breathe = 1.0F + 0.045F * breath;
            w = RX * sx * breathe;
            hgt = RY * sy * breathe;
            washA = 0.0F;
            // The tint appears while the ripple front is within 2.5 blocks of the camera distance.
            // With wave 10 and dist 11, the gap is 1, giving 0.6 * 0.22 * 0.667 = 0.088, times
            // env.
            if (wave >= 0.0F) {
                float gap = Math.abs(wave - (float) dist);
                if (gap < 2.5F) {
                    washA = (1.0F - gap / 2.5F) * 0.22F * (1.0F - wave / WAVE_MAX) * env;
                }
            }
            // The door needs a non-collapsed oval, the camera at least 0.05 in front of the plane,
            // and a bounding sphere of halo size plus 1.5 on screen.
            door = sx * sy > 0.0004F && h > 0.05D
                    && AnomalyPortalFx.onScreen(cx, cy, cz, Math.max(w, hgt) * HALO_OUT + 1.5D, cam);
            beam = rise > 0.01F && beamOnScreen(cam);
            // Reports visibility when any part would draw, which keeps the portal in ORDER even
            // when only the beam, flash or ripple shows.
            return door || beam || star > 0.01F || wave >= 0.0F;
        }

        /** Eases the portal's reaction to the player and advances the heartbeat and animation clocks. */
        private void answer(double sec, double dt, double ex, double ey, double ez, float age, float shut) {
            // Reactions update only while open. During the close they hold their last values while
            // the beat and clocks keep running.
            if (shut <= 0.0F) {
                float nT = AnomalyPortalFx.band(dist, NOTICE_FAR, NOTICE_NEAR);
                float sT = AnomalyPortalFx.band(hdist, STEPS_FAR, STEPS_NEAR);
                float bT = AnomalyPortalFx.band(hdist, BREATH_FAR, BREATH_NEAR);
                // toward is the cosine between the look direction and the direction to the window.
                // The gaze target then rises from 0 at a cosine of 0.93 (about 22 degrees
                // off-axis) to 1 at 0.99 (about 8 degrees).
                double toward = dist > 0.001D
                        ? -(ex * AnomalyPortalFx.lookX + ey * AnomalyPortalFx.lookY + ez * AnomalyPortalFx.lookZ) / dist
                        : 0.0D;
                float gT = dist < GAZE_RANGE ? SpiritStrip.smooth((float) ((toward - 0.93D) / 0.06D)) : 0.0F;
                // Each reaction has its own time constant. notice eases slowest, at 0.7 s, and
                // breath fastest, at 0.3 s.
                notice = AnomalyPortalFx.approach(notice, nT, dt, 0.7D);
                steps = AnomalyPortalFx.approach(steps, sT, dt, 0.35D);
                breath = AnomalyPortalFx.approach(breath, bT, dt, 0.3D);
                gaze = AnomalyPortalFx.approach(gaze, gT, dt, 0.4D);
                // Hysteresis between 0.55 and 0.2 keeps notice from flickering. On first notice
                // after the opening, beat jumps to the next whole number so a heartbeat fires at
                // once.
                if (!noticed && notice > 0.55F) {
                    noticed = true;
                    if (age >= OPEN_SECONDS) {
                        beat = Math.floor(beat) + 1.0D;
                        lastBeat = sec;
                    }
                } else if (noticed && notice < 0.2F) {
                    noticed = false;
                }
            }
            // The beat period shortens as the reactions rise. Notice alone gives 3.4 / 1.45 = 2.34
            // s, and all reactions at 1 give 3.4 / 4.25 = 0.8 s.
            double period = BEAT_IDLE / (1.0D + 0.45D * notice + 0.5D * gaze + 1.4D * steps + 0.9D * breath);
            double before = beat;
            beat += dt / period;
            // A beat fires when the count crosses a whole number during this step.
            if (Math.floor(beat) > Math.floor(before)) {
                lastBeat = sec;
            }
            double since = sec - lastBeat;
            // pulse falls with a 0.24 s time constant after each beat, while ring climbs 1 per
            // 0.85 s.
            pulse = (float) Math.exp(-since / 0.24D);
            ring = (float) (since / 0.85D);
            swirl += dt * 1.1D * (1.0D + 0.35D * notice + 0.5D * gaze + 0.6D * steps + 1.6D * breath);
            arcClock += dt * (1.0D + 0.8D * steps + 1.2D * breath + 0.4D * notice);
            moteClock += dt * (1.0D + 0.5D * notice + 0.7D * steps);
        }

        private boolean beamOnScreen(Vec3 cam) {
            // Tests five spheres of radius 6 spaced evenly from the top of the oval to the top of
            // the beam.
            double y0 = cy + hgt;
            double y1 = Math.max(ground + BEAM_TOP, y0 + 6.0D);
            for (int k = 0; k <= 4; k++) {
                if (AnomalyPortalFx.onScreen(cx, y0 + (y1 - y0) * k / 4.0D, cz, 6.0D, cam)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Top of the first visible block within five blocks below the point, else two blocks below it. */
    private static double groundUnder(ClientLevel level, double x, double y, double z) {
        // Scans from the block containing y - 0.01 downward. At y = 64.0 it checks blocks 63 down
        // to 59, and a solid block 63 gives 64.0.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int k = 0; k <= 4; k++) {
            p.set(Mth.floor(x), Mth.floor(y - 0.01D) - k, Mth.floor(z));
            BlockState s = level.getBlockState(p);
            if (!s.isAir() && s.getRenderShape() != RenderShape.INVISIBLE) {
                return p.getY() + 1.0D;
            }
        }
        return y - 2.0D;
    }

    /** Conservative cone test of a sphere against the view. */
    private static boolean onScreen(double x, double y, double z, double radius, Vec3 cam) {
        // A camera inside the sphere always counts it as on screen.
        double dx = x - cam.x;
        double dy = y - cam.y;
        double dz = z - cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d <= radius) {
            return true;
        }
        // Widens the view cone by the sphere's angular radius. Once the limit reaches PI, every
        // direction passes.
        double limit = lookHalf + Math.asin(radius / d);
        return limit >= Math.PI || (dx * lookX + dy * lookY + dz * lookZ) / d >= Math.cos(limit);
    }

    // ------ window ------//

    private static void window(Portal p) {
        // Whichever interior is shown, the rim band is drawn over it.
        if (p.view == 0) {
            tunnel(p);
        } else {
            homeSky(p);
        }
        band(p);
    }

    /** The receding tunnel, drawn as rings projected onto the portal plane from the camera's position. */
    private static void tunnel(Portal p) {
        // Each ring at scale s is placed at depth zz behind the plane and projected toward the
        // camera's plane position (ea, eb) by k = h / (h + zz). Deeper rings therefore shift
        // toward the viewer's line of sight, giving parallax.
        int n = RINGS[p.lod];
        int segs = SEGS[p.lod];
        float[] cs = SEG_COS[p.lod];
        float[] sn = SEG_SIN[p.lod];
        tunnelRings(p, n);
        double ww = (double) p.w * p.w;
        double hh2 = (double) p.hgt * p.hgt;
        for (int i = 0; i <= n; i++) {
            float k = RK[i];
            float s = RS[i];
            for (int j = 0; j <= segs; j++) {
                double a = p.w * s * cs[j];
                double b = p.hgt * s * sn[j];
                double pa = p.ea + (a - p.ea) * k;
                double pb = p.eb + (b - p.eb) * k;
                double q = pa * pa / ww + pb * pb / hh2;
                // Points that project outside the aperture are pulled back to 0.995 of the
                // ellipse. For q = 1.21 the scale is 0.995 / 1.1 = 0.905.
                if (q > 0.99D) {
                    double m = 0.995D / Math.sqrt(q);
                    pa *= m;
                    pb *= m;
                }
                // With 22 rings and 96 segments, the highest index is 22 * 97 + 96 = 2230, the
                // last slot of GRID.
                int g = i * (segs + 1) + j;
                GA[g] = (float) pa;
                GB[g] = (float) pb;
                tunnelColor(p, TAU * j / segs, s);
                GR[g] = cr;
                GG[g] = cg;
                GBL[g] = cb;
            }
        }
        float al = p.env;
        // The tunnel's vanishing point is the projection of the axis at the deepest ring.
        float a0 = (float) (p.ea * (1.0D - RK[n]));
        float b0 = (float) (p.eb * (1.0D - RK[n]));
        tunnelColor(p, 0.0D, 0.0F);
        float ccr = cr;
        float ccg = cg;
        float ccb = cb;
        int base = n * (segs + 1);
        // The innermost cap is a fan. Each triangle is sent as a quad with its last vertex
        // repeated.
        for (int j = 0; j < segs; j++) {
            int g0 = base + j;
            int g1 = g0 + 1;
            pv(p, a0, b0, 0.0D, ccr, ccg, ccb, al);
            pv(p, GA[g0], GB[g0], 0.0D, GR[g0], GG[g0], GBL[g0], al);
            pv(p, GA[g1], GB[g1], 0.0D, GR[g1], GG[g1], GBL[g1], al);
            pv(p, GA[g1], GB[g1], 0.0D, GR[g1], GG[g1], GBL[g1], al);
        }
        // Rings are drawn from the innermost outward, so in draw order the outer walls come after
        // the deeper ones.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = 0; j < segs; j++) {
                int in0 = (i + 1) * (segs + 1) + j;
                int in1 = in0 + 1;
                int out0 = i * (segs + 1) + j;
                int out1 = out0 + 1;
                pv(p, GA[in0], GB[in0], 0.0D, GR[in0], GG[in0], GBL[in0], al);
                pv(p, GA[in1], GB[in1], 0.0D, GR[in1], GG[in1], GBL[in1], al);
                pv(p, GA[out1], GB[out1], 0.0D, GR[out1], GG[out1], GBL[out1], al);
                pv(p, GA[out0], GB[out0], 0.0D, GR[out0], GG[out0], GBL[out0], al);
            }
        }
    }

    private static void tunnelRings(Portal p, int n) {
        // h is clamped to 0.4, so a camera grazing the plane still gets a usable projection
        // factor.
        double hh = Math.max(p.h, 0.4D);
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n;
            // Scale falls from 1 at the rim to 0.03 at the deepest ring. With h 10, the deepest
            // ring at depth 3.2 gets k = 10 / 13.2 = 0.758.
            RS[i] = 1.0F - 0.97F * (float) Math.pow(u, 0.9D);
            float zz = DEPTH * (float) Math.pow(u, 1.5D);
            RK[i] = (float) (hh / (hh + zz));
        }
    }

    /** The projection factor of a ring of scale s, matching {@link #tunnelRings}. */
    private static float tunnelK(Portal p, float s) {
        // Inverts the scale formula of tunnelRings (1.111 is 1 / 0.9) and clamps u to 1, so s = 0
        // gets the depth of the deepest ring.
        double u = Math.pow(Math.max(0.0D, (1.0D - s) / 0.97D), 1.1111111111111112D);
        double zz = 3.200000047683716D * Math.pow(Math.min(1.0D, u), 1.5D);
        double hh = Math.max(p.h, 0.4D);
        return (float) (hh / (hh + zz));
    }

    private static void tunnelColor(Portal p, double th, float s) {
        int st = p.style;
        // g is the depth fraction: 0 at the rim, rising to 0.97 at the deepest ring.
        float g = 1.0F - s;
        float t1 = SpiritStrip.smooth((g - 0.04F) / 0.55F);
        float t2 = SpiritStrip.smooth((g - 0.5F) / 0.42F);
        float[] d = DEEP[st];
        float[] wl = WALL[st];
        float[] in = INNER[st];
        float r = lerp(lerp(d[0], wl[0], t1), in[0], t2);
        float gr = lerp(lerp(d[1], wl[1], t1), in[1], t2);
        float b = lerp(lerp(d[2], wl[2], t1), in[2], t2);
        double ls = Math.log(Math.max(s, 0.02F));
        // Three spiral arms whose phase includes 3.2 * ln(s), so they wind with depth and turn as
        // swirl grows. Six finer filaments appear past g 0.3.
        double ph = 3.0D * th + 3.200000047683716D * ls + p.swirl + p.phi;
        float arm = (float) Math.pow(0.5D + 0.5D * Math.cos(ph), 2.4D);
        double ph2 = 6.0D * th + 4.160000061988831D * ls + 1.7D * p.swirl + 2.3D * p.phi;
        float fil = (float) Math.pow(0.5D + 0.5D * Math.cos(ph2), 2.0D) * SpiritStrip.smooth((g - 0.3F) / 0.3F);
        // The mask keeps the arms off the rim and dims them by up to 60 % at the core.
        float mask = SpiritStrip.smooth((g - 0.08F) / 0.28F) * (1.0F - 0.6F * SpiritStrip.smooth((g - 0.78F) / 0.18F));
        float boost = 1.0F + 0.25F * p.gaze + 0.4F * p.breath + 0.15F * p.pulse;
        float am = Math.min(1.0F, (arm * 0.85F + fil * 0.25F) * mask * (0.5F + 0.5F * g) * boost);
        float[] ac = ARM[st];
        r += (ac[0] - r) * am;
        gr += (ac[1] - gr) * am;
        b += (ac[2] - b) * am;
        // After each beat, a HOT band with a Gaussian width of 0.07 in s sits at s = 1 - ring. It
        // travels inward from the rim and fades as ring reaches 1.
        if (p.ring < 1.0F) {
            float dr = (s - (1.0F - p.ring)) / 0.07F;
            float ri = (float) Math.exp(-dr * dr) * (1.0F - p.ring) * 0.9F;
            float[] hc = HOT[st];
            r += (hc[0] - r) * ri;
            gr += (hc[1] - gr) * ri;
            b += (hc[2] - b) * ri;
        }
        // The CORE colour covers the centre from g of about 0.82. Gaze and breath lower that
        // threshold, widening the bright core.
        float c = SpiritStrip.smooth((g - (0.82F - 0.08F * p.gaze - 0.12F * p.breath)) / 0.16F);
        float[] cc = CORE[st];
        r += (cc[0] - r) * c;
        gr += (cc[1] - gr) * c;
        b += (cc[2] - b) * c;
        // The galaxy reveal: at 0 everything stays DEEP, and as it rises the deepest points reveal
        // first. At 1 the threshold is -0.15, so every point is revealed.
        float vis = SpiritStrip.smooth((g - (1.0F - p.galaxy * 1.15F)) / 0.15F);
        cr = d[0] + (r - d[0]) * vis;
        cg = d[1] + (gr - d[1]) * vis;
        cb = d[2] + (b - d[2]) * vis;
    }

    /** A dark floor disc, then the home sky projected through the aperture. */
    private static void homeSky(Portal p) {
        int segs = SEGS[p.lod];
        float[] cs = SEG_COS[p.lod];
        float[] sn = SEG_SIN[p.lod];
        float al = p.env;
        // The floor disc is sized to the same CLIP_K ellipse that clips the sky quads.
        float fa = p.w * CLIP_K;
        float fb = p.hgt * CLIP_K;
        for (int j = 0; j < segs; j++) {
            pv(p, 0.0D, 0.0D, 0.0D, HOME_FLOOR[0], HOME_FLOOR[1], HOME_FLOOR[2], al);
            pv(p, fa * cs[j], fb * sn[j], 0.0D, HOME_FLOOR[0], HOME_FLOOR[1], HOME_FLOOR[2], al);
            pv(p, fa * cs[j + 1], fb * sn[j + 1], 0.0D, HOME_FLOOR[0], HOME_FLOOR[1], HOME_FLOOR[2], al);
            pv(p, fa * cs[j + 1], fb * sn[j + 1], 0.0D, HOME_FLOOR[0], HOME_FLOOR[1], HOME_FLOOR[2], al);
        }
        // Uses the camera position set by begin(), so it must run inside a pass that called begin.
        double vx = p.cx - camX;
        double vy = p.cy - camY;
        double vz = p.cz - camZ;
        double vm = Math.max(0.0001D, Math.sqrt(vx * vx + vy * vy + vz * vz));
        // The view cone half-angle is the portal's angular size plus 0.12 rad. At 20 blocks,
        // atan(3.6 / 20) = 0.178 gives 0.298.
        float half = (float) (Math.atan(Math.max(p.w, p.hgt) / Math.max(0.5D, p.dist)) + 0.12D);
        // Hands LivingSkyMesh the home view, its time and fog value, and the view cone, then has
        // it build into HOME at this LOD.
        LivingSkyMesh.setHome(p.view, p.homeTime(fpt), p.fog);
        LivingSkyMesh.setView((float) (vx / vm), (float) (vy / vm), (float) (vz / vm), half);
        HOME.start(p, al);
        LivingSkyMesh.buildSky(HOME, p.lod);
    }

    /** The rim band, in two strips from BAND_IN to BAND_OUT. */
    private static void band(Portal p) {
        int segs = SEGS[p.lod];
        float[] cs = SEG_COS[p.lod];
        float[] sn = SEG_SIN[p.lod];
        // The midpoint of BAND_IN and BAND_OUT, (0.955 + 1.06) / 2. It splits the band so its
        // middle can be brighter than both edges.
        float kMid = 1.0074999F;
        float al = p.env;
        double sec = fsec;
        for (int j = 0; j < segs; j++) {
            double t0 = TAU * j / segs;
            double t1 = TAU * (j + 1) / segs;
            for (int strip = 0; strip < 2; strip++) {
                // Strip 0 runs from the inner edge to the middle and strip 1 from the middle to
                // the outer edge. Colours are sampled per corner with the matching edge index.
                float ka = strip == 0 ? BAND_IN : kMid;
                float kb = strip == 0 ? kMid : BAND_OUT;
                int ea = strip == 0 ? 0 : 1;
                int eb = strip == 0 ? 1 : 2;
                bandColor(p, t0, ea, sec);
                pv(p, p.w * ka * cs[j], p.hgt * ka * sn[j], 0.0D, cr, cg, cb, al);
                bandColor(p, t1, ea, sec);
                pv(p, p.w * ka * cs[j + 1], p.hgt * ka * sn[j + 1], 0.0D, cr, cg, cb, al);
                bandColor(p, t1, eb, sec);
                pv(p, p.w * kb * cs[j + 1], p.hgt * kb * sn[j + 1], 0.0D, cr, cg, cb, al);
                bandColor(p, t0, eb, sec);
                pv(p, p.w * kb * cs[j], p.hgt * kb * sn[j], 0.0D, cr, cg, cb, al);
            }
        }
    }

    /** Band colour at angle th; edge 0 is the inner edge, 1 the middle, 2 the outer edge. */
    private static void bandColor(Portal p, double th, int edge, double sec) {
        int st = p.style;
        float k;
        switch (p.rim) {
            case RIM_FLAME: {
                // Flame: five wobbling bright lobes travelling round the rim. Cubing sharpens
                // them, so k stays between 0.15 and 1.
                double f = 0.5D + 0.5D * Math.sin(5.0D * th - sec * 1.6D + 2.0D * Math.sin(3.0D * th + sec * 0.7D));
                k = (float) (0.15D + 0.85D * f * f * f);
                break;
            }
            case RIM_FROST: {
                // Frost: fourteen faint facets plus two Gaussian glints running round in opposite
                // directions.
                float facet = 0.5F + 0.08F * (float) Math.sin(th * 14.0D + p.phi);
                double g1 = wrap(th - (sec * 1.3D + p.phi));
                double g2 = wrap(th - (-sec * 0.9D + 2.0D * p.phi));
                float glint = (float) (Math.exp(-g1 * g1 / 0.012D) + 0.6D * Math.exp(-g2 * g2 / 0.008D));
                k = Math.min(1.0F, facet * 0.6F + glint);
                break;
            }
            case RIM_SOUL: {
                // Soul: the brighter of two waves with three and five lobes, squared.
                double a = 0.5D + 0.5D * Math.sin(3.0D * th - sec * 1.4D);
                double b = 0.5D + 0.5D * Math.sin(5.0D * th + sec * 0.9D + 1.0D);
                double m = Math.max(a, b);
                k = (float) (0.25D + 0.75D * m * m);
                break;
            }
            default: {
                double f = 0.5D + 0.5D * Math.sin(4.0D * th - sec * 1.2D + p.phi);
                k = (float) (0.22D + 0.6D * f * f);
                break;
            }
        }
        // Both edges get 60 % of the pattern, so the middle is brightest.
        if (edge != 1) {
            k *= 0.6F;
        }
        // Reactions lift the band toward HOT. A fresh pulse alone adds 0.55.
        k = Math.min(1.0F, k + 0.55F * p.pulse + 0.2F * p.steps + 0.3F * p.breath + 0.1F * p.gaze);
        // The edges are shaded darker (0.72 inner, 0.55 outer), and the whole band sits at 25 %
        // before rimA ramps up.
        float shade = (edge == 1 ? 1.0F : edge == 0 ? 0.72F : 0.55F) * (0.25F + 0.75F * p.rimA);
        float[] base = BAND[st];
        float[] hot = HOT[st];
        cr = (base[0] + (hot[0] - base[0]) * k) * shade;
        cg = (base[1] + (hot[1] - base[1]) * k) * shade;
        cb = (base[2] + (hot[2] - base[2]) * k) * shade;
    }

    // ------ seal (the black oval just behind the window) ------//

    private static void seal(Portal p) {
        // An opaque black fan filling the outer band ellipse. The negative lift puts it behind the
        // window, away from the camera.
        int segs = SEGS[p.lod];
        float[] cs = SEG_COS[p.lod];
        float[] sn = SEG_SIN[p.lod];
        float fa = p.w * BAND_OUT;
        float fb = p.hgt * BAND_OUT;
        double lift = -Math.max(SEAL_GAP, p.dist * SEAL_GAP_PER_BLOCK);
        for (int j = 0; j < segs; j++) {
            pv(p, 0.0D, 0.0D, lift, 0.0F, 0.0F, 0.0F, 1.0F);
            pv(p, fa * cs[j], fb * sn[j], lift, 0.0F, 0.0F, 0.0F, 1.0F);
            pv(p, fa * cs[j + 1], fb * sn[j + 1], lift, 0.0F, 0.0F, 0.0F, 1.0F);
            pv(p, fa * cs[j + 1], fb * sn[j + 1], lift, 0.0F, 0.0F, 0.0F, 1.0F);
        }
    }

    // ------ aperture light ------//

    private static void light(Portal p) {
        int st = p.style;
        // The base brightness of the aperture glow rises with every reaction. The home-sky view
        // gets 60 % of it.
        float ig = p.rimA * p.env * (0.28F + 0.45F * p.pulse + 0.2F * p.gaze + 0.3F * p.breath + 0.2F * p.steps);
        if (p.view != 0) {
            ig *= 0.6F;
        }
        // The glow is transparent at 0.78 of the aperture and brightest at the band's inner edge.
        ringGlow(p, 0.78F, BAND_IN, HALO[st], 0.0F, ig, 0.0D);
        // With the home sky showing, only that rim glow is drawn: no core, beat ring or tunnel
        // motes.
        if (p.view != 0) {
            return;
        }
        // The centre disc sits at the same vanishing point as the tunnel cap.
        float kc = tunnelK(p, 0.0F);
        float a0 = (float) (p.ea * (1.0D - kc));
        float b0 = (float) (p.eb * (1.0D - kc));
        float intensity = p.galaxy * p.env * (0.5F + 0.4F * p.pulse + 0.35F * p.gaze + 0.9F * p.breath);
        // Core radius scales with the current width, so it shrinks with the oval during opening
        // and closing.
        float rad = (0.34F + 0.2F * p.pulse + 0.18F * p.gaze + 0.4F * p.breath) * (p.w / RX);
        planeDisc(p, a0, b0, rad, rad * 1.25F, CORE[st], Math.min(1.0F, intensity), 0.0D);
        planeDisc(p, a0, b0, rad * 3.0F, rad * 3.6F, HALO[st], Math.min(1.0F, intensity * 0.35F), 0.0D);
        beatRing(p);
        innerMotes(p);
    }

    /** The ring that runs down the tunnel after each heartbeat. */
    private static void beatRing(Portal p) {
        // The negated tests also skip NaN values. The ring sits at s = 1 - ring, so it starts at
        // the rim and moves inward.
        if (!(p.ring >= 1.0F) && !(p.galaxy <= 0.01F)) {
            float s = 1.0F - p.ring;
            float a = (float) Math.pow(1.0F - p.ring, 1.3D) * 0.8F * p.galaxy * p.env;
            if (a < 0.01F) {
                return;
            }
            int segs = SEGS[p.lod];
            float[] cs = SEG_COS[p.lod];
            float[] sn = SEG_SIN[p.lod];
            float[] hc = HOT[p.style];
            // A band of about plus or minus 0.05 in scale. Both halves are transparent at their
            // outer edges and at alpha a in the middle.
            float sIn = Math.max(0.02F, s - 0.05F);
            float sOut = Math.min(1.0F, s + 0.05F);
            float kIn = tunnelK(p, sIn);
            float kMid = tunnelK(p, s);
            float kOut = tunnelK(p, sOut);
            for (int j = 0; j < segs; j++) {
                for (int half = 0; half < 2; half++) {
                    float s0 = half == 0 ? sIn : s;
                    float s1 = half == 0 ? s : sOut;
                    float k0 = half == 0 ? kIn : kMid;
                    float k1 = half == 0 ? kMid : kOut;
                    float a0 = half == 0 ? 0.0F : a;
                    float a1 = half == 0 ? a : 0.0F;
                    tunnelPoint(p, s0, k0, cs[j], sn[j]);
                    pv(p, ta, tb, 0.0D, hc[0], hc[1], hc[2], a0);
                    tunnelPoint(p, s0, k0, cs[j + 1], sn[j + 1]);
                    pv(p, ta, tb, 0.0D, hc[0], hc[1], hc[2], a0);
                    tunnelPoint(p, s1, k1, cs[j + 1], sn[j + 1]);
                    pv(p, ta, tb, 0.0D, hc[0], hc[1], hc[2], a1);
                    tunnelPoint(p, s1, k1, cs[j], sn[j]);
                    pv(p, ta, tb, 0.0D, hc[0], hc[1], hc[2], a1);
                }
            }
        }
    }

    /**
     * The same projection as the tunnel grid, so points line up with the drawn rings.
     */
    private static void tunnelPoint(Portal p, float s, float k, float c, float sn) {
        double a = p.w * s * c;
        double b = p.hgt * s * sn;
        ta = (float) (p.ea + (a - p.ea) * k);
        tb = (float) (p.eb + (b - p.eb) * k);
    }

    /** Motes spiralling down the tunnel. */
    private static void innerMotes(Portal p) {
        // Counts per LOD, with none at LOD 2. Each mote's life (2.6 to 4.4 moteClock units) and
        // phase come from the seed.
        int n = p.lod == 0 ? 34 : p.lod == 1 ? 16 : 0;
        if (n != 0 && !(p.galaxy <= 0.01F)) {
            float[] mc = MOTE[p.style];
            for (int i = 0; i < n; i++) {
                double life = 2.6D + 1.8D * SpiritStrip.hash01(p.seed, 40 + i);
                double tau = SpiritStrip.frac(p.moteClock / life + SpiritStrip.hash01(p.seed, 80 + i));
                // The first 6 % of each life is skipped, so the tail point (tau - 0.09) does not
                // clamp onto the head.
                if (!(tau < 0.06D)) {
                    double th0 = TAU * SpiritStrip.hash01(p.seed, 120 + i);
                    spiralPoint(p, th0, tau);
                    float ha = ta;
                    float hb = tb;
                    spiralPoint(p, th0, tau - 0.09D);
                    float al = bell((float) tau, 0.0F, 0.25F, 1.0F) * 0.85F * p.galaxy * p.env;
                    // Streaks narrow as they go deeper. The head is a disc 3.2 times the streak
                    // width.
                    float width = 0.016F * (float) (1.0D - 0.6D * tau) * (p.w / RX);
                    planeStreak(p, ta, tb, ha, hb, width, mc, al * 0.8F, 0.0D);
                    planeDisc(p, ha, hb, width * 3.2F, width * 3.2F, mc, al, 0.0D);
                }
            }
        }
    }

    /**
     * The path follows the same curve as an arm's constant phase: 3.2 / 3 = 1.0667 and swirl / 3
     * match the arm phase, so motes ride along the arms as they fall from s 0.98 to 0.03.
     */
    private static void spiralPoint(Portal p, double th0, double tau) {
        double t = Math.max(0.0D, tau);
        float s = (float) (0.95D * Math.pow(1.0D - t, 1.15D) + 0.03D);
        double th = th0 - p.swirl / 3.0D + 1.0666667222976685D * Math.log(0.98D / s);
        tunnelPoint(p, s, tunnelK(p, s), (float) Math.cos(th), (float) Math.sin(th));
    }

    /** Receives sky quads in view directions, projects them onto the portal plane and clips them to the aperture. */
    private static final class HomeFeed implements SpiritSkyMesh.Sink {
        /**
         * Cleared by start() for each portal. n counts how many corners of the current quad have
         * arrived.
         */
        private Portal p;
        private float alpha;
        private int n;
        private final float[] qx = new float[4];
        private final float[] qy = new float[4];
        private final float[] qz = new float[4];
        private final float[] qr = new float[4];
        private final float[] qg = new float[4];
        private final float[] qb = new float[4];
        private final float[] qa = new float[4];

        void start(Portal portal, float al) {
            p = portal;
            alpha = al;
            n = 0;
        }

        @Override
        public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            // Corners are buffered until a full quad is in. Only then is it projected and clipped.
            qx[n] = x;
            qy[n] = y;
            qz[n] = z;
            qr[n] = r;
            qg[n] = g;
            qb[n] = b;
            qa[n] = a;
            if (++n == 4) {
                n = 0;
                quad();
            }
        }

        /**
         * Each corner is a view direction from the camera. It is intersected with the window plane
         * at t = h / denom and expressed in plane coordinates.
         */
        private void quad() {
            float minA = Float.MAX_VALUE;
            float maxA = -Float.MAX_VALUE;
            float minB = Float.MAX_VALUE;
            float maxB = -Float.MAX_VALUE;
            float wa = p.w * CLIP_K;
            float hb = p.hgt * CLIP_K;
            boolean inside = true;
            for (int i = 0; i < 4; i++) {
                // Zero-length directions and rays nearly parallel to the plane or pointing away
                // (denom below 0.03) drop the whole quad.
                double len = Math.sqrt(qx[i] * qx[i] + qy[i] * qy[i] + qz[i] * qz[i]);
                if (len < 1e-06D) {
                    return;
                }
                double dx = qx[i] / len;
                double dy = qy[i] / len;
                double dz = qz[i] / len;
                double denom = -(dx * p.fx + dz * p.fz);
                if (denom < 0.03D) {
                    return;
                }
                double t = p.h / denom;
                float a = (float) (p.ea + t * (dx * p.rx + dz * p.rz));
                float b = (float) (p.eb + t * dy);
                PA[0][i] = a;
                PB[0][i] = b;
                PR[0][i] = qr[i];
                PG[0][i] = qg[i];
                PBL[0][i] = qb[i];
                PAL[0][i] = qa[i];
                minA = Math.min(minA, a);
                maxA = Math.max(maxA, a);
                minB = Math.min(minB, b);
                maxB = Math.max(maxB, b);
                // If every corner is within 0.985 of the clip ellipse (in squared form), clipping
                // is skipped.
                if (a / wa * (a / wa) + b / hb * (b / hb) > 0.985F) {
                    inside = false;
                }
            }
            // Quads wholly outside the ellipse's bounding box are dropped. The rest are clipped
            // edge by edge, and clipping stops once fewer than three vertices remain.
            if (!(maxA < -wa) && !(minA > wa) && !(maxB < -hb) && !(minB > hb)) {
                int m = 4;
                int src = 0;
                if (!inside) {
                    for (int e = 0; e < CLIP_N && m >= 3; e++) {
                        m = clipEdge(src, 1 - src, m, wa * CLIP_C[e], hb * CLIP_S[e], wa * CLIP_C[e + 1],
                                hb * CLIP_S[e + 1]);
                        src = 1 - src;
                    }
                    if (m < 3) {
                        return;
                    }
                }
                // The clipped polygon is sent as a fan, each triangle as a quad with its last
                // vertex repeated.
                for (int k = 1; k + 1 < m; k++) {
                    emit(src, 0);
                    emit(src, k);
                    emit(src, k + 1);
                    emit(src, k + 1);
                }
            }
        }

        /**
         * The sky vertex alpha is scaled by the portal's fade.
         */
        private void emit(int s, int i) {
            pv(p, PA[s][i], PB[s][i], 0.0D, PR[s][i], PG[s][i], PBL[s][i], PAL[s][i] * alpha);
        }
    }

    /** Clips polygon buffer s against one edge of the aperture into buffer d; returns the new vertex count. */
    private static int clipEdge(int s, int d, int m, float x0, float y0, float x1, float y1) {
        // One Sutherland-Hodgman step. A vertex counts as inside when it lies on the left of, or
        // on, the counter-clockwise edge (cross product of 0 or more).
        float ex = x1 - x0;
        float ey = y1 - y0;
        int k = 0;
        // Each source vertex can add two output vertices, so output stops at POLY_MAX - 2.
        for (int i = 0; i < m && k < POLY_MAX - 2; i++) {
            int j = i + 1 == m ? 0 : i + 1;
            float ci = ex * (PB[s][i] - y0) - ey * (PA[s][i] - x0);
            float cj = ex * (PB[s][j] - y0) - ey * (PA[s][j] - x0);
            if (ci >= 0.0F) {
                copyVertex(s, i, d, k++);
            }
            // Where an edge crosses the clip line, a vertex is inserted at fraction t with
            // position, colour and alpha all interpolated.
            if ((ci >= 0.0F) != (cj >= 0.0F)) {
                float t = ci / (ci - cj);
                PA[d][k] = PA[s][i] + (PA[s][j] - PA[s][i]) * t;
                PB[d][k] = PB[s][i] + (PB[s][j] - PB[s][i]) * t;
                PR[d][k] = PR[s][i] + (PR[s][j] - PR[s][i]) * t;
                PG[d][k] = PG[s][i] + (PG[s][j] - PG[s][i]) * t;
                PBL[d][k] = PBL[s][i] + (PBL[s][j] - PBL[s][i]) * t;
                PAL[d][k] = PAL[s][i] + (PAL[s][j] - PAL[s][i]) * t;
                k++;
            }
        }
        return k;
    }

    private static void copyVertex(int s, int i, int d, int k) {
        PA[d][k] = PA[s][i];
        PB[d][k] = PB[s][i];
        PR[d][k] = PR[s][i];
        PG[d][k] = PG[s][i];
        PBL[d][k] = PBL[s][i];
        PAL[d][k] = PAL[s][i];
    }

    // ------ dress ------//

    private static void halo(Portal p) {
        // Halo intensity grows with every reaction, notice included.
        float intensity = p.rimA * p.env
                * (0.36F + 0.42F * p.pulse + 0.2F * p.gaze + 0.3F * p.breath + 0.22F * p.steps + 0.15F * p.notice);
        // Bright just outside the band and fading to nothing at 1.42 times the oval, lifted 0.03
        // toward the camera.
        ringGlow(p, 1.0388F, HALO_OUT, HALO[p.style], Math.min(1.0F, intensity), 0.0F, 0.03D);
    }

    /** A soft oval of light on the ground in front of the portal. */
    private static void groundGlow(Portal p) {
        // Scaled by width, so the glow shrinks with the oval while it opens and closes.
        float intensity = p.rimA * p.env * (0.16F + 0.14F * p.pulse + 0.1F * p.breath) * Math.min(1.0F, p.w / RX);
        if (intensity < 0.01F) {
            return;
        }
        float[] c = HALO[p.style];
        // Centred 0.9 in front of the reported position, 0.04 above the ground. The ellipse spans
        // 2.6 sideways (scaled by width) and 1.9 toward the camera.
        double ox = p.x + p.fx * 0.9D;
        double oz = p.z + p.fz * 0.9D;
        double oy = p.ground + 0.04D;
        double ra = 2.6D * p.w / RX;
        double rf = 1.9D;
        int segs = 28;
        for (int j = 0; j < segs; j++) {
            double t0 = TAU * j / segs;
            double t1 = TAU * (j + 1) / segs;
            v(ox, oy, oz, c[0], c[1], c[2], intensity);
            v(ox + p.rx * ra * Math.cos(t0) + p.fx * rf * Math.sin(t0), oy,
                    oz + p.rz * ra * Math.cos(t0) + p.fz * rf * Math.sin(t0), c[0], c[1], c[2], 0.0F);
            v(ox + p.rx * ra * Math.cos(t1) + p.fx * rf * Math.sin(t1), oy,
                    oz + p.rz * ra * Math.cos(t1) + p.fz * rf * Math.sin(t1), c[0], c[1], c[2], 0.0F);
            v(ox + p.rx * ra * Math.cos(t1) + p.fx * rf * Math.sin(t1), oy,
                    oz + p.rz * ra * Math.cos(t1) + p.fz * rf * Math.sin(t1), c[0], c[1], c[2], 0.0F);
        }
    }

    /** Tongues of flame around the rim; kind is the rim style. */
    private static void flames(Portal p, int kind) {
        int n;
        float len0;
        float w0;
        float rise;
        float rate;
        switch (kind) {
            case RIM_FLAME:
                // Per kind, the tongue count falls with LOD, and the kind sets length, width,
                // upward curl and flicker speed.
                n = p.lod == 0 ? 30 : p.lod == 1 ? 18 : 10;
                len0 = 0.62F;
                w0 = 0.11F;
                rise = 0.95F;
                rate = 1.0F;
                break;
            case RIM_SOUL:
                n = p.lod == 0 ? 18 : p.lod == 1 ? 11 : 6;
                len0 = 0.42F;
                w0 = 0.075F;
                rise = 0.55F;
                rate = 0.6F;
                break;
            default:
                n = p.lod == 0 ? 22 : p.lod == 1 ? 13 : 7;
                len0 = 0.38F;
                w0 = 0.06F;
                rise = 0.18F;
                rate = 0.45F;
                break;
        }
        int st = p.style;
        // A pulse and nearness make the tongues longer, and rimA grows them in.
        float grow = (1.0F + 0.35F * p.pulse + 0.25F * p.steps + 0.3F * p.breath) * p.rimA;
        float[] base = HOT[st];
        float[] mid = ARM[st];
        float[] glow = HALO[st];
        double sec = fsec;
        for (int i = 0; i < n; i++) {
            // Tongues are spaced evenly round the rim, each jittered by up to 0.175 of its slot.
            double th = (i + 0.5D + 0.35D * (SpiritStrip.hash01(p.seed, 200 + i) - 0.5D)) / n * TAU;
            double f1 = Math.sin(sec * (5.5D + 2.0D * SpiritStrip.hash01(p.seed, 240 + i)) * rate + i * 1.7D);
            double f2 = Math.sin(sec * (9.0D + 3.0D * SpiritStrip.hash01(p.seed, 280 + i)) * rate + i * 2.9D);
            // Two sines make the length flicker between 0.24 and 1.0 of len0, before the
            // per-tongue factor (0.75 to 1.25) and grow are applied.
            float len = (float) (len0 * (0.62D + 0.24D * f1 + 0.14D * f2)
                    * (0.75D + 0.5D * SpiritStrip.hash01(p.seed, 320 + i))) * grow;
            if (!(len < 0.03F)) {
                double ca = Math.cos(th);
                double sa = Math.sin(th);
                double ba = p.w * BAND_OUT * 0.985D * ca;
                double bb = p.hgt * BAND_OUT * 0.985D * sa;
                // The outward normal of the ellipse is proportional to (cos / w, sin / h). The
                // 0.05 floor avoids dividing by a collapsed size.
                double na = ca / Math.max(p.w, 0.05F);
                double nb = sa / Math.max(p.hgt, 0.05F);
                double nm = Math.sqrt(na * na + nb * nb);
                na /= nm;
                nb /= nm;
                double tga = -nb;
                double tgb = na;
                double sway = sec * 6.0D * rate + i * 1.3D;
                // Along the spine, the tongue reaches out along the normal, sways sideways more
                // toward its tip, and curls up by rise * u^2. Breath pulls the tip back in.
                for (int k = 0; k <= FL_SEG; k++) {
                    float u = k / 6.0F;
                    double reach = u * len;
                    double sw = Math.sin(u * 2.6D + sway) * 0.18D * len * u;
                    double in = p.breath * u * u * len * 1.2D;
                    SPA[k] = (float) (ba + na * (reach - in) + tga * sw);
                    SPB[k] = (float) (bb + nb * (reach - in) + rise * u * u * len + tgb * sw);
                    // Width tapers to 0 at the tip and starts at 30 % at the base, reaching full
                    // width by u of about 0.12.
                    SW[k] = w0 * (len / len0) * (float) Math.pow(1.0F - u, 0.7D) * Math.min(1.0F, u * 6.0F + 0.3F);
                }
                float lift = 0.05F + 0.04F * (float) SpiritStrip.hash01(p.seed, 360 + i);
                // A faint wide glow pass first, then the bright core, lifted slightly further
                // toward the camera.
                tongue(p, FL_SEG, 2.6F, lift, glow, glow, 0.18F * p.env);
                tongue(p, FL_SEG, 1.0F, lift + 0.005F, base, mid, 0.85F * p.env);
            }
        }
    }

    private static void embers(Portal p) {
        int n = p.lod == 0 ? 16 : p.lod == 1 ? 8 : 0;
        float[] c = MOTE[p.style];
        for (int i = 0; i < n; i++) {
            double life = 1.4D + 0.8D * SpiritStrip.hash01(p.seed, 500 + i);
            double tau = SpiritStrip.frac(p.moteClock / life + SpiritStrip.hash01(p.seed, 520 + i));
            // Angles from 0.05 PI to 0.95 PI keep embers on the upper half of the rim.
            double th = Math.PI * (0.05D + 0.9D * SpiritStrip.hash01(p.seed, 540 + i));
            emberAt(p, th, tau, i);
            float ha = ta;
            float hb = tb;
            emberAt(p, th, tau - 0.05D, i);
            float al = bell((float) tau, 0.0F, 0.15F, 1.0F) * 0.9F * p.rimA * p.env;
            planeStreak(p, ta, tb, ha, hb, 0.035F, c, al, 0.08D);
        }
    }

    private static void emberAt(Portal p, double th, double tau, int i) {
        // Embers start 0.15 outside the band, drift outward and rise by 2t + 0.8t^2, with a
        // sideways wobble that grows with t.
        double t = Math.max(0.0D, tau);
        double ca = Math.cos(th);
        double sa = Math.sin(th);
        double ba = p.w * BAND_OUT * ca;
        double bb = p.hgt * BAND_OUT * sa;
        double na = ca / Math.max(p.w, 0.05F);
        double nb = sa / Math.max(p.hgt, 0.05F);
        double nm = Math.sqrt(na * na + nb * nb);
        na /= nm;
        nb /= nm;
        double wob = Math.sin(t * 5.0D + i) * 0.25D * t;
        ta = (float) (ba + na * (0.15D + 0.4D * t) - nb * wob);
        tb = (float) (bb + nb * (0.15D + 0.4D * t) + t * 2.0D + t * t * 0.8D + na * wob);
    }

    /** Wisps circling just outside the rim. */
    private static void wisps(Portal p) {
        int n = p.lod == 0 ? 8 : p.lod == 1 ? 4 : 0;
        float[] head = MOTE[p.style];
        float[] tail = ARM[p.style];
        int segs = 14;
        for (int i = 0; i < n; i++) {
            // Even-numbered wisps circle one way and odd-numbered ones the other.
            int dir = (i & 1) == 0 ? 1 : -1;
            double speed = 0.55D + 0.35D * SpiritStrip.hash01(p.seed, 600 + i);
            double ang = TAU * SpiritStrip.hash01(p.seed, 620 + i) + dir * p.arcClock * speed;
            float kw = 1.13F + 0.07F * (float) Math.sin(fsec * 0.8D + i * 2.1D);
            for (int k = 0; k <= segs; k++) {
                double v = (double) k / segs;
                // The body trails 0.95 rad behind the head, at 1.13 plus or minus 0.07 times the
                // oval with a small ripple.
                double ak = ang - dir * 0.95D * v;
                double kk = kw + 0.04D * Math.sin(k * 0.7D + fsec * 3.0D + i);
                SPA[k] = (float) (p.w * kk * Math.cos(ak));
                SPB[k] = (float) (p.hgt * kk * Math.sin(ak));
                SW[k] = (float) (0.085D * (1.0D - v));
            }
            float al = 0.7F * p.rimA * p.env;
            tongue(p, segs, 2.4F, 0.11999999731779099D, tail, tail, al * 0.25F);
            tongue(p, segs, 1.0F, 0.125D, head, tail, al);
            // A bright disc marks the head at spine station 0.
            planeDisc(p, SPA[0], SPB[0], 0.16F, 0.16F, head, 0.95F * p.rimA * p.env, 0.13D);
        }
    }

    /** Light running up the frost shards, their shedding sparkles, and falling flakes. */
    private static void frostLight(Portal p) {
        int n = p.lod == 0 ? 26 : p.lod == 1 ? 14 : 0;
        float[] hot = HOT[p.style];
        float[] glow = HALO[p.style];
        for (int i = 0; i < n; i++) {
            if (shardGeom(p, i, n)) {
                // A light runs from base to tip every 2 s of wall time, trailing a streak 0.18 of
                // the shard's length.
                float u = (float) SpiritStrip.frac(fsec * 0.5D + SpiritStrip.hash01(p.seed, 1000 + i));
                float u0 = Math.max(0.0F, u - 0.18F);
                float a0 = sbA + (stA - sbA) * u0;
                float b0 = sbB + (stB - sbB) * u0;
                float a1 = sbA + (stA - sbA) * u;
                float b1 = sbB + (stB - sbB) * u;
                float al = 0.85F * sAlpha * p.rimA * p.env;
                planeStreak(p, a0, b0, a1, b1, 0.03F, hot, al, 0.06D);
                // Over the last 18 % of the run, a sparkle grows at the tip.
                if (u > 0.82F) {
                    sparkle(p, stA, stB, 0.26F * (u - 0.82F) / 0.18F, hot, al, 0.065D, fsec * 0.7D + i);
                }
                // While shedding, a glow sits on the tip and four flakes spread out and fall,
                // fading as the shed completes.
                if (sShed > 0.0F) {
                    float sa = (1.0F - sShed) * 0.8F * p.rimA * p.env;
                    planeDisc(p, stA, stB, 0.22F, 0.22F, glow, sa * 0.6F, 0.06D);
                    for (int f = 0; f < 4; f++) {
                        double ang = TAU * (f + SpiritStrip.hash01(p.seed, 1040 + i * 4 + f)) / 4.0D;
                        float fa = stA + (float) Math.cos(ang) * sShed * 0.6F;
                        float fb = stB + (float) Math.sin(ang) * sShed * 0.6F - sShed * sShed * 0.5F;
                        sparkle(p, fa, fb, 0.09F, hot, sa, 0.07D, fsec * 1.3D + f);
                    }
                }
            }
        }
        // Falling flakes start just outside the band, then drift out 0.3 and down 1.6 over each
        // life.
        int flakes = p.lod == 0 ? 18 : p.lod == 1 ? 8 : 0;
        for (int i = 0; i < flakes; i++) {
            double life = 3.0D + 2.0D * SpiritStrip.hash01(p.seed, 1100 + i);
            double tau = SpiritStrip.frac(p.moteClock / life + SpiritStrip.hash01(p.seed, 1120 + i));
            double th = TAU * SpiritStrip.hash01(p.seed, 1140 + i);
            double ca = Math.cos(th);
            double sa = Math.sin(th);
            double fa = p.w * BAND_OUT * 1.02D * ca + ca * 0.3D * tau + Math.sin(tau * 4.0D + i) * 0.2D;
            double fb = p.hgt * BAND_OUT * 1.02D * sa + sa * 0.3D * tau - tau * 1.6D;
            float size = (0.06F + 0.06F * (float) SpiritStrip.hash01(p.seed, 1160 + i)) * p.rimA;
            float al = bell((float) tau, 0.0F, 0.2F, 1.0F) * 0.85F * p.rimA * p.env;
            sparkle(p, (float) fa, (float) fb, size, hot, al, 0.1D, fsec * 0.8D + i);
        }
    }

    /** The frost shards' bodies, a lit and a dim half each. */
    private static void shardBodies(Portal p) {
        // Matches frostLight's count for LOD 0 and 1, so bodies and lights share their shard
        // geometry.
        int n = p.lod == 0 ? 26 : 14;
        for (int i = 0; i < n; i++) {
            if (shardGeom(p, i, n)) {
                float da = stA - sbA;
                float db = stB - sbB;
                // The widest point is 30 % of the way to the tip. The base is extended 0.06 back
                // under the band.
                float ma = sbA + da * 0.3F;
                float mb = sbB + db * 0.3F;
                float la = ma + ssA * sBW;
                float lb = mb + ssB * sBW;
                float ra = ma - ssA * sBW;
                float rb = mb - ssB * sBW;
                float len = (float) Math.sqrt(da * da + db * db);
                float ba = sbA - da / Math.max(len, 0.0001F) * 0.06F;
                float bb = sbB - db / Math.max(len, 0.0001F) * 0.06F;
                float al = 0.95F * sAlpha * p.rimA * p.env;
                if (!(al < 0.01F)) {
                    // The lit half is the base, left side and tip. The dim half is the base, tip
                    // and right side. Each triangle is sent as a quad with a repeated vertex,
                    // lifted 0.04 toward the camera.
                    pv(p, ba, bb, 0.04D, SHARD_LIT[0], SHARD_LIT[1], SHARD_LIT[2], al);
                    pv(p, la, lb, 0.04D, SHARD_LIT[0], SHARD_LIT[1], SHARD_LIT[2], al);
                    pv(p, stA, stB, 0.04D, SHARD_LIT_TIP[0], SHARD_LIT_TIP[1], SHARD_LIT_TIP[2], al);
                    pv(p, stA, stB, 0.04D, SHARD_LIT_TIP[0], SHARD_LIT_TIP[1], SHARD_LIT_TIP[2], al);
                    pv(p, ba, bb, 0.04D, SHARD_DIM[0], SHARD_DIM[1], SHARD_DIM[2], al);
                    pv(p, stA, stB, 0.04D, SHARD_DIM_TIP[0], SHARD_DIM_TIP[1], SHARD_DIM_TIP[2], al);
                    pv(p, ra, rb, 0.04D, SHARD_DIM[0], SHARD_DIM[1], SHARD_DIM[2], al);
                    pv(p, ra, rb, 0.04D, SHARD_DIM[0], SHARD_DIM[1], SHARD_DIM[2], al);
                }
            }
        }
    }

    /** Computes shard i's geometry into the s* fields; false when it is too short to draw. */
    private static boolean shardGeom(Portal p, int i, int n) {
        // Each shard grows over the first 75 % of a 7 to 11 s cycle, then sheds and fades over the
        // last 25 %.
        double th = (i + 0.5D + 0.3D * (SpiritStrip.hash01(p.seed, 900 + i) - 0.5D)) / n * TAU;
        double per = 7.0D + 4.0D * SpiritStrip.hash01(p.seed, 920 + i);
        double ph = SpiritStrip.frac(fsec / per + SpiritStrip.hash01(p.seed, 940 + i));
        float grow = ph < 0.75D ? SpiritStrip.easeOut3((float) (ph / 0.75D)) : 1.0F;
        float shed = ph > 0.75D ? (float) ((ph - 0.75D) / 0.25D) : 0.0F;
        float lmax = 0.42F + 0.6F * (float) SpiritStrip.hash01(p.seed, 960 + i);
        // Full length is 0.42 to 1.02, scaled by growth (from 15 %), breath and rimA. Under 0.04
        // the shard is skipped.
        float len = lmax * (0.15F + 0.85F * grow) * (1.0F + 0.25F * p.breath) * p.rimA;
        if (len < 0.04F) {
            return false;
        }
        double ca = Math.cos(th);
        double sa = Math.sin(th);
        double ba = p.w * BAND_OUT * 0.97D * ca;
        double bb = p.hgt * BAND_OUT * 0.97D * sa;
        double na = ca / Math.max(p.w, 0.05F);
        double nb = sa / Math.max(p.hgt, 0.05F);
        double nm = Math.sqrt(na * na + nb * nb);
        na /= nm;
        nb /= nm;
        // The shard points along the ellipse normal, tilted by up to plus or minus 0.25 rad.
        double tilt = (SpiritStrip.hash01(p.seed, 980 + i) - 0.5D) * 0.5D;
        double da = na * Math.cos(tilt) - nb * Math.sin(tilt);
        double db = na * Math.sin(tilt) + nb * Math.cos(tilt);
        sbA = (float) ba;
        sbB = (float) bb;
        stA = (float) (ba + da * len);
        stB = (float) (bb + db * len);
        // The side direction is perpendicular to the shard axis, and base width also grows with
        // the shard.
        ssA = (float) -db;
        ssB = (float) da;
        sBW = (0.11F + 0.1F * (float) SpiritStrip.hash01(p.seed, 990 + i)) * (0.5F + 0.5F * grow);
        sShed = shed;
        sAlpha = 1.0F - SpiritStrip.smooth(shed);
        return true;
    }

    /** Brief arcs crawling along the rim. */
    private static void arcs(Portal p) {
        // Arc slots per LOD, with none at LOD 2. Each slot cycles every 1.1 to 1.9 units of
        // arcClock.
        int slots = p.lod == 0 ? 5 : p.lod == 1 ? 3 : 0;
        float[] core = HOT[p.style];
        float[] glow = HALO[p.style];
        int segs = 18;
        for (int i = 0; i < slots; i++) {
            double per = 1.1D + 0.8D * SpiritStrip.hash01(p.seed, 400 + i);
            double ph = p.arcClock / per + SpiritStrip.hash01(p.seed, 420 + i);
            long cyc = (long) Math.floor(ph);
            double u = ph - cyc;
            if (!(u > ARC_LIFE)) {
                float lt = (float) (u / ARC_LIFE);
                float a = (float) Math.sin(lt * Math.PI) * p.rimA * p.env;
                // Mixing the cycle number into the seed gives each cycle a new start, span and
                // crawl direction.
                long cs = p.seed ^ cyc * -7046029254386353131L;
                double start = TAU * SpiritStrip.hash01(cs, 440 + i);
                double span = 0.45D + 0.6D * SpiritStrip.hash01(cs, 460 + i);
                // Over its life the arc crawls 0.9 rad one way round the rim.
                double crawl = (SpiritStrip.hash01(cs, 480 + i) < 0.5D ? 1.0D : -1.0D) * 0.9D * lt;
                for (int k = 0; k <= segs; k++) {
                    double v = (double) k / segs;
                    double ang = start + crawl + span * v;
                    double env = Math.sin(v * Math.PI);
                    // The arc hugs the rim at 1.035 times the oval with a fast jitter, damped
                    // toward both ends by env.
                    double kk = 1.035D + 0.055D * Math.sin(v * Math.PI * 3.0D + fsec * 18.0D + i) * env;
                    SPA[k] = (float) (p.w * kk * Math.cos(ang));
                    SPB[k] = (float) (p.hgt * kk * Math.sin(ang));
                    SW[k] = (float) (0.022D * (0.4D + 0.6D * env));
                }
                // A wide faint glow strand, then a bright thin core.
                strand(p, segs, 4.5F, 0.1D, glow, a * 0.28F);
                strand(p, segs, 1.0F, 0.105D, core, a);
            }
        }
    }

    /** Motes drawn in from around the portal. */
    private static void motesIn(Portal p) {
        int n = p.lod == 0 ? 26 : p.lod == 1 ? 12 : 0;
        float[] c = MOTE[p.style];
        for (int i = 0; i < n; i++) {
            double life = 2.8D + 1.6D * SpiritStrip.hash01(p.seed, 700 + i);
            double tau = SpiritStrip.frac(p.moteClock / life + SpiritStrip.hash01(p.seed, 720 + i));
            // The head is at tau and the tail 0.07 behind. Both fade in and out with the mote's
            // life.
            moteAt(p, i, tau);
            double hx = mx;
            double hy = my;
            double hz = mz;
            moteAt(p, i, tau - 0.07D);
            float al = bell((float) tau, 0.0F, 0.3F, 1.0F) * 0.75F * p.rimA * p.env;
            worldStreak(mx, my, mz, hx, hy, hz, 0.011F, c, al * 0.8F);
            worldDisc(hx, hy, hz, 0.055F, c, al);
        }
    }

    private static void moteAt(Portal p, int i, double tau) {
        // Starts 3.2 to 6.7 out in a squashed ring around the centre and 0.6 to 3.2 in front, then
        // unwinds 1.3 rad. Because e = t^2, it accelerates into the centre, reaching it at t = 1.
        double t = Math.max(0.0D, tau);
        double phiA = TAU * SpiritStrip.hash01(p.seed, 740 + i);
        double r0 = 3.2D + 3.5D * SpiritStrip.hash01(p.seed, 760 + i);
        double l0 = 0.6D + 2.6D * SpiritStrip.hash01(p.seed, 780 + i);
        double e = t * t;
        double turn = (1.0D - t) * 1.3D;
        double sa = r0 * Math.cos(phiA + turn);
        double sb = r0 * Math.sin(phiA + turn) * 0.75D + 0.4D;
        double a = sa * (1.0D - e);
        double b = sb * (1.0D - e);
        double l = l0 * (1.0D - e);
        mx = p.cx + p.rx * a + p.fx * l;
        my = p.cy + b;
        mz = p.cz + p.rz * a + p.fz * l;
    }

    /** Motes pulled from around the player's feet into the portal when the player is close. */
    private static void playerMotes(Portal p) {
        // Needs the player close. The mote count is 20 * steps, so steps 0.5 gives 10.
        if (p.steps < 0.04F) {
            return;
        }
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Vec3 feet = player.getPosition(fpt);
        int n = (int) (20.0F * p.steps);
        float[] c = MOTE[p.style];
        for (int i = 0; i < n; i++) {
            double life = 1.2D + 0.6D * SpiritStrip.hash01(p.seed, 800 + i);
            // This clock runs 1.4 times faster than the other motes.
            double tau = SpiritStrip.frac(p.moteClock * 1.4D / life + SpiritStrip.hash01(p.seed, 820 + i));
            pulledAt(p, feet, i, tau);
            double hx = mx;
            double hy = my;
            double hz = mz;
            pulledAt(p, feet, i, tau - 0.06D);
            double ex = hx - camX;
            double ey = hy - camY;
            double ez = hz - camZ;
            // Fades out motes that pass close to the camera.
            float near = (float) Math.min(1.0D,
                    Math.max(0.0D, (Math.sqrt(ex * ex + ey * ey + ez * ez) - 1.2D) / 1.2D));
            // near is 0 within 1.2 blocks of the camera and reaches 1 at 2.4, so motes do not
            // flash across the screen.
            float al = bell((float) tau, 0.05F, 0.35F, 1.0F) * 0.8F * p.steps * p.rimA * p.env * near;
            worldStreak(mx, my, mz, hx, hy, hz, 0.01F, c, al * 0.8F);
            worldDisc(hx, hy, hz, 0.045F, c, al);
        }
    }

    private static void pulledAt(Portal p, Vec3 feet, int i, double tau) {
        // Each mote starts 1.1 to 1.8 blocks around the feet and 0.1 to 1.0 high. It accelerates
        // to just in front of the window centre, arching 0.45 up and 0.3 to one side mid-flight,
        // with the side set by index parity.
        double t = Math.max(0.0D, tau);
        double ang = TAU * SpiritStrip.hash01(p.seed, 840 + i);
        double rr = 1.1D + 0.7D * SpiritStrip.hash01(p.seed, 860 + i);
        double sx = feet.x + Math.cos(ang) * rr;
        double sy = feet.y + 0.1D + 0.9D * SpiritStrip.hash01(p.seed, 880 + i);
        double sz = feet.z + Math.sin(ang) * rr;
        double ex = p.cx + p.fx * 0.05D;
        double ey = p.cy;
        double ez = p.cz + p.fz * 0.05D;
        double e = t * t;
        double arch = Math.sin(t * Math.PI);
        double side = (i & 1) == 0 ? 0.3D : -0.3D;
        mx = sx + (ex - sx) * e + p.rx * arch * side;
        my = sy + (ey - sy) * e + arch * 0.45D;
        mz = sz + (ez - sz) * e + p.rz * arch * side;
    }

    // ------ beam ------//

    /** The pillar of light rising from the top of the portal, in three camera-facing layers. */
    private static void pillar(Portal p) {
        // Starts at 97 % of the oval's top and grows toward yTop as rise goes from 0 to 1.
        double y0 = p.cy + p.hgt * 0.97D;
        double yTop = Math.max(p.ground + BEAM_TOP, y0 + 6.0D);
        double top = y0 + (yTop - y0) * p.rise;
        if (top < y0 + 0.05D) {
            return;
        }
        double vx = p.cx - camX;
        double vz = p.cz - camZ;
        // The side vector is horizontal and perpendicular to the view, so the pillar turns about
        // the vertical axis to face the camera.
        double vm = Math.sqrt(vx * vx + vz * vz);
        double sx = vm > 0.0001D ? -vz / vm : 1.0D;
        double sz = vm > 0.0001D ? vx / vm : 0.0D;
        float[] c = BEAM[p.style];
        float[] core = CORE[p.style];
        double since = fsec - p.lastBeat;
        float intensity = p.env * (0.55F + 0.3F * p.notice + 0.45F * p.pulse + 0.2F * p.gaze);
        int segs = 12;
        for (int layer = 0; layer < 3; layer++) {
            // Three layers: a 0.13 core in CORE colour, then 0.4 and 1.1 glows in BEAM colour.
            double hw = layer == 0 ? 0.13D : layer == 1 ? 0.4D : 1.1D;
            float la = layer == 0 ? 0.9F : layer == 1 ? 0.38F : 0.12F;
            float[] col = layer == 0 ? core : c;
            for (int k = 0; k < segs; k++) {
                double ya = y0 + (top - y0) * k / segs;
                double yb = y0 + (top - y0) * (k + 1) / segs;
                float aa = la * intensity * beamLight(ya, y0, yTop, since);
                float ab = la * intensity * beamLight(yb, y0, yTop, since);
                // Each segment is two quads that are transparent at the sides and lit along the
                // centre line.
                v(p.cx - sx * hw, ya, p.cz - sz * hw, col[0], col[1], col[2], 0.0F);
                v(p.cx, ya, p.cz, col[0], col[1], col[2], aa);
                v(p.cx, yb, p.cz, col[0], col[1], col[2], ab);
                v(p.cx - sx * hw, yb, p.cz - sz * hw, col[0], col[1], col[2], 0.0F);
                v(p.cx, ya, p.cz, col[0], col[1], col[2], aa);
                v(p.cx + sx * hw, ya, p.cz + sz * hw, col[0], col[1], col[2], 0.0F);
                v(p.cx + sx * hw, yb, p.cz + sz * hw, col[0], col[1], col[2], 0.0F);
                v(p.cx, yb, p.cz, col[0], col[1], col[2], ab);
            }
        }
        // While the beam is still rising, a bright disc marks its growing tip.
        if (p.rise < 0.999F) {
            worldDisc(p.cx, top, p.cz, 0.7F, core, 0.9F * intensity);
        }
    }

    /** Beam brightness at height y: fading with height, plus a band that travels up after each heartbeat. */
    private static float beamLight(double y, double y0, double yTop, double since) {
        // Base brightness falls from 1 at y0 to 0 at yTop. After a beat, a band climbs 28 blocks
        // per second and fades over 1.4 s; at 0.5 s it sits 14 blocks up at a strength of 0.70.
        double f = Math.pow(Math.max(0.0D, 1.0D - (y - y0) / (yTop - y0)), 0.85D);
        double d = (y - (y0 + since * 28.0D)) / 2.5D;
        double band = Math.exp(-d * d) * Math.exp(-since / 1.4D);
        return (float) Math.min(1.0D, f + 0.6D * band);
    }

    /** The flash at the portal's centre when it opens and closes. */
    private static void star(Portal p) {
        float[] core = CORE[p.style];
        float[] glow = HALO[p.style];
        // Adding back BACK_OFFSET puts the flash at the reported position, in front of the window.
        double sx = p.cx + p.fx * BACK_OFFSET;
        double sy = p.cy;
        double sz = p.cz + p.fz * BACK_OFFSET;
        float s = p.star * p.env;
        worldDisc(sx, sy, sz, 0.3F + 0.5F * p.star, core, s);
        worldDisc(sx, sy, sz, 1.2F + 1.4F * p.star, glow, 0.35F * s);
        // Crossed flares along the camera's left and up axes, 2.4 and 3.4 times the flash strength
        // long.
        flare(sx, sy, sz, CAM_LEFT, 2.4F * p.star, core, s);
        flare(sx, sy, sz, CAM_UP, 3.4F * p.star, core, s);
    }

    /** The expanding ring launched at the open, facing the camera and laid on the ground. */
    private static void wave(Portal p) {
        float r = p.wave;
        // Alpha falls with radius: at radius 15, (0.5)^1.6 * 0.5 = 0.165, times env.
        float a = (float) Math.pow(Math.max(0.0F, 1.0F - r / WAVE_MAX), 1.6D) * 0.5F * p.env;
        if (a < 0.003F) {
            return;
        }
        // Thickness grows with radius, so at radius 10 each half is 1.0 wide. The ring peaks at r
        // and fades to both sides.
        float t = 0.6F + 0.04F * r;
        float[] c = HALO[p.style];
        int segs = 56;
        for (int j = 0; j < segs; j++) {
            double t0 = TAU * j / segs;
            double t1 = TAU * (j + 1) / segs;
            double c0 = Math.cos(t0);
            double s0 = Math.sin(t0);
            double c1 = Math.cos(t1);
            double s1 = Math.sin(t1);
            for (int half = 0; half < 2; half++) {
                float ra = half == 0 ? r - t : r;
                float rb = half == 0 ? r : r + t;
                float aa = half == 0 ? 0.0F : a;
                float ab = half == 0 ? a : 0.0F;
                if (ra < 0.0F) {
                    ra = 0.0F;
                }
                camRing(p.cx, p.cy, p.cz, ra, c0, s0, c, aa);
                camRing(p.cx, p.cy, p.cz, ra, c1, s1, c, aa);
                camRing(p.cx, p.cy, p.cz, rb, c1, s1, c, ab);
                camRing(p.cx, p.cy, p.cz, rb, c0, s0, c, ab);
            }
        }
        // A second, thinner ring lies flat on the ground around the reported position, 0.08 up.
        double gy = p.ground + 0.08D;
        float gt = t * 0.8F;
        for (int j = 0; j < segs; j++) {
            double t0 = TAU * j / segs;
            double t1 = TAU * (j + 1) / segs;
            double c0 = Math.cos(t0);
            double s0 = Math.sin(t0);
            double c1 = Math.cos(t1);
            double s1 = Math.sin(t1);
            for (int half = 0; half < 2; half++) {
                double ra = Math.max(0.0D, half == 0 ? (double) (r - gt) : r);
                double rb = half == 0 ? (double) r : r + gt;
                float aa = half == 0 ? 0.0F : a * 0.8F;
                float ab = half == 0 ? a * 0.8F : 0.0F;
                v(p.x + c0 * ra, gy, p.z + s0 * ra, c[0], c[1], c[2], aa);
                v(p.x + c1 * ra, gy, p.z + s1 * ra, c[0], c[1], c[2], aa);
                v(p.x + c1 * rb, gy, p.z + s1 * rb, c[0], c[1], c[2], ab);
                v(p.x + c0 * rb, gy, p.z + s0 * rb, c[0], c[1], c[2], ab);
            }
        }
    }

    /** A vertex at radius r and direction (c, s) in the camera's left/up plane around a point. */
    private static void camRing(double x, double y, double z, double r, double c, double s, float[] col, float a) {
        // Radius r along the direction (c, s) in the camera's left/up plane, so the ring always
        // faces the viewer.
        v(x + (CAM_LEFT.x() * c + CAM_UP.x() * s) * r, y + (CAM_LEFT.y() * c + CAM_UP.y() * s) * r,
                z + (CAM_LEFT.z() * c + CAM_UP.z() * s) * r, col[0], col[1], col[2], a);
    }

    /** A tinted quad just in front of the camera while the wave passes through it. */
    private static void wash(Portal p) {
        float[] c = HALO[p.style];
        // A quad 0.6 ahead of the camera, 4 by 2.6 in size, tinted evenly with washA.
        double ox = camX + lookX * 0.6D;
        double oy = camY + lookY * 0.6D;
        double oz = camZ + lookZ * 0.6D;
        double lx = CAM_LEFT.x() * 2.0D;
        double ly = CAM_LEFT.y() * 2.0D;
        double lz = CAM_LEFT.z() * 2.0D;
        double ux = CAM_UP.x() * 1.3D;
        double uy = CAM_UP.y() * 1.3D;
        double uz = CAM_UP.z() * 1.3D;
        float a = p.washA;
        v(ox - lx - ux, oy - ly - uy, oz - lz - uz, c[0], c[1], c[2], a);
        v(ox - lx + ux, oy - ly + uy, oz - lz + uz, c[0], c[1], c[2], a);
        v(ox + lx + ux, oy + ly + uy, oz + lz + uz, c[0], c[1], c[2], a);
        v(ox + lx - ux, oy + ly - uy, oz + lz - uz, c[0], c[1], c[2], a);
    }

    // ------ vertex helpers ------//

    /** Points the vertex helpers at a consumer; overSeal pulls vertices slightly toward the camera. */
    private static void begin(VertexConsumer b, Vec3 cam, boolean overSeal) {
        // Must run before v() or pv() in each pass. The consumer, view matrix, camera origin and
        // slide factor all come from here.
        out = b;
        mat = FxGeometry.viewMatrix();
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        near = overSeal ? 1.0D - SLIDE : 1.0D;
    }

    private static void v(double x, double y, double z, float r, float g, float b, float a) {
        // Positions are sent relative to the camera, then scaled by near.
        out.addVertex(mat, (float) ((x - camX) * near), (float) ((y - camY) * near), (float) ((z - camZ) * near))
                .setColor(r, g, b, a);
    }

    /** A vertex in portal-plane coordinates: a across, b up, lift toward the camera side. */
    private static void pv(Portal p, double a, double b, double lift, float r, float g, float bl, float al) {
        // Maps a plane coordinate to the world: across along the right axis, b straight up, and
        // lift along the facing toward the camera.
        v(p.cx + p.rx * a + p.fx * lift, p.cy + b, p.cz + p.rz * a + p.fz * lift, r, g, bl, al);
    }

    /**
     * A band between scales ka and kb, at alpha aa on the inner edge and ab on the outer. It is
     * skipped when both are nearly zero.
     */
    private static void ringGlow(Portal p, float ka, float kb, float[] c, float aa, float ab, double lift) {
        if (aa < 0.004F && ab < 0.004F) {
            return;
        }
        int segs = SEGS[p.lod];
        float[] cs = SEG_COS[p.lod];
        float[] sn = SEG_SIN[p.lod];
        for (int j = 0; j < segs; j++) {
            pv(p, p.w * ka * cs[j], p.hgt * ka * sn[j], lift, c[0], c[1], c[2], aa);
            pv(p, p.w * ka * cs[j + 1], p.hgt * ka * sn[j + 1], lift, c[0], c[1], c[2], aa);
            pv(p, p.w * kb * cs[j + 1], p.hgt * kb * sn[j + 1], lift, c[0], c[1], c[2], ab);
            pv(p, p.w * kb * cs[j], p.hgt * kb * sn[j], lift, c[0], c[1], c[2], ab);
        }
    }

    /**
     * A fan that is lit at the centre and transparent at the rim, with each triangle sent as a
     * quad with its last vertex repeated.
     */
    private static void planeDisc(Portal p, double a, double b, float ra, float rb, float[] c, float al, double lift) {
        if (al < 0.004F) {
            return;
        }
        int segs = 20;
        for (int j = 0; j < segs; j++) {
            double t0 = TAU * j / segs;
            double t1 = TAU * (j + 1) / segs;
            pv(p, a, b, lift, c[0], c[1], c[2], al);
            pv(p, a + ra * Math.cos(t0), b + rb * Math.sin(t0), lift, c[0], c[1], c[2], 0.0F);
            pv(p, a + ra * Math.cos(t1), b + rb * Math.sin(t1), lift, c[0], c[1], c[2], 0.0F);
            pv(p, a + ra * Math.cos(t1), b + rb * Math.sin(t1), lift, c[0], c[1], c[2], 0.0F);
        }
    }

    /**
     * A triangle from a transparent tail point to a lit head of half-width `width`. The tail is
     * sent twice to fill the quad.
     */
    private static void planeStreak(Portal p, float a0, float b0, float a1, float b1, float width, float[] c, float al,
            double lift) {
        if (al < 0.004F) {
            return;
        }
        float da = a1 - a0;
        float db = b1 - b0;
        float len = (float) Math.sqrt(da * da + db * db);
        if (len < 0.0001F) {
            return;
        }
        float sa = -db / len * width;
        float sb = da / len * width;
        pv(p, a0, b0, lift, c[0], c[1], c[2], 0.0F);
        pv(p, a0, b0, lift, c[0], c[1], c[2], 0.0F);
        pv(p, a1 + sa, b1 + sb, lift, c[0], c[1], c[2], al);
        pv(p, a1 - sa, b1 - sb, lift, c[0], c[1], c[2], al);
    }

    /** A six-pointed glint of three thin crossed diamonds. */
    private static void sparkle(Portal p, float a, float b, float size, float[] c, float al, double lift, double turn) {
        // Three diamonds, 60 degrees apart. Each is 2 * size long and 0.024 wide at its lit
        // centre.
        if (!(al < 0.004F) && !(size < 0.005F)) {
            for (int k = 0; k < 3; k++) {
                double ang = turn + k * Math.PI / 3.0D;
                float da = (float) Math.cos(ang) * size;
                float db = (float) Math.sin(ang) * size;
                float sa = -db / size * 0.012F;
                float sb = da / size * 0.012F;
                pv(p, a - da, b - db, lift, c[0], c[1], c[2], 0.0F);
                pv(p, a + sa, b + sb, lift, c[0], c[1], c[2], al);
                pv(p, a + da, b + db, lift, c[0], c[1], c[2], 0.0F);
                pv(p, a - sa, b - sb, lift, c[0], c[1], c[2], al);
            }
        }
    }

    /** A ribbon along the spine in SPA/SPB/SW, fading and shifting colour from c0 to c1 toward its end. */
    private static void tongue(Portal p, int segs, float wScale, double lift, float[] c0, float[] c1, float alpha) {
        // Alpha falls as (1 - u)^1.2 to 0 at the spine's end, while colour moves from c0 to c1.
        if (alpha < 0.004F) {
            return;
        }
        for (int k = 0; k < segs; k++) {
            float u0 = (float) k / segs;
            float u1 = (float) (k + 1) / segs;
            float a0 = alpha * (float) Math.pow(1.0F - u0, 1.2D);
            float a1 = alpha * (float) Math.pow(1.0F - u1, 1.2D);
            spineSide(k, segs);
            float sa0 = sideA * SW[k] * wScale;
            float sb0 = sideB * SW[k] * wScale;
            spineSide(k + 1, segs);
            float sa1 = sideA * SW[k + 1] * wScale;
            float sb1 = sideB * SW[k + 1] * wScale;
            float r0 = lerp(c0[0], c1[0], u0);
            float g0 = lerp(c0[1], c1[1], u0);
            float bl0 = lerp(c0[2], c1[2], u0);
            float r1 = lerp(c0[0], c1[0], u1);
            float g1 = lerp(c0[1], c1[1], u1);
            float bl1 = lerp(c0[2], c1[2], u1);
            pv(p, SPA[k] - sa0, SPB[k] - sb0, lift, r0, g0, bl0, a0);
            pv(p, SPA[k] + sa0, SPB[k] + sb0, lift, r0, g0, bl0, a0);
            pv(p, SPA[k + 1] + sa1, SPB[k + 1] + sb1, lift, r1, g1, bl1, a1);
            pv(p, SPA[k + 1] - sa1, SPB[k + 1] - sb1, lift, r1, g1, bl1, a1);
        }
    }

    /** A ribbon along the spine, bright at its centre line and transparent at both edges. */
    private static void strand(Portal p, int segs, float wScale, double lift, float[] c, float alpha) {
        // Two quads per segment, lit along the spine and transparent at both edges.
        if (alpha < 0.004F) {
            return;
        }
        for (int k = 0; k < segs; k++) {
            spineSide(k, segs);
            float sa0 = sideA * SW[k] * wScale;
            float sb0 = sideB * SW[k] * wScale;
            spineSide(k + 1, segs);
            float sa1 = sideA * SW[k + 1] * wScale;
            float sb1 = sideB * SW[k + 1] * wScale;
            pv(p, SPA[k] - sa0, SPB[k] - sb0, lift, c[0], c[1], c[2], 0.0F);
            pv(p, SPA[k], SPB[k], lift, c[0], c[1], c[2], alpha);
            pv(p, SPA[k + 1], SPB[k + 1], lift, c[0], c[1], c[2], alpha);
            pv(p, SPA[k + 1] - sa1, SPB[k + 1] - sb1, lift, c[0], c[1], c[2], 0.0F);
            pv(p, SPA[k], SPB[k], lift, c[0], c[1], c[2], alpha);
            pv(p, SPA[k] + sa0, SPB[k] + sb0, lift, c[0], c[1], c[2], 0.0F);
            pv(p, SPA[k + 1] + sa1, SPB[k + 1] + sb1, lift, c[0], c[1], c[2], 0.0F);
            pv(p, SPA[k + 1], SPB[k + 1], lift, c[0], c[1], c[2], alpha);
        }
    }

    /** Unit normal of the spine at station k, into sideA/sideB. */
    private static void spineSide(int k, int segs) {
        // Uses a central difference, one-sided at the ends. A degenerate spine falls back to the
        // normal (1, 0).
        int k0 = Math.max(0, k - 1);
        int k1 = Math.min(segs, k + 1);
        float da = SPA[k1] - SPA[k0];
        float db = SPB[k1] - SPB[k0];
        float len = (float) Math.sqrt(da * da + db * db);
        if (len < 1e-05F) {
            sideA = 1.0F;
            sideB = 0.0F;
            return;
        }
        sideA = -db / len;
        sideB = da / len;
    }

    /**
     * A camera-facing fan, lit at the centre and transparent at its rim.
     */
    private static void worldDisc(double x, double y, double z, float r, float[] c, float al) {
        if (al < 0.004F) {
            return;
        }
        int segs = 20;
        for (int j = 0; j < segs; j++) {
            double t0 = TAU * j / segs;
            double t1 = TAU * (j + 1) / segs;
            v(x, y, z, c[0], c[1], c[2], al);
            camRing(x, y, z, r, Math.cos(t0), Math.sin(t0), c, 0.0F);
            camRing(x, y, z, r, Math.cos(t1), Math.sin(t1), c, 0.0F);
            camRing(x, y, z, r, Math.cos(t1), Math.sin(t1), c, 0.0F);
        }
    }

    /** A thin spike along axis in both directions, fading to its tips. */
    private static void flare(double x, double y, double z, Vector3f axis, float len, float[] c, float al) {
        // Each direction is a sliver 0.07 wide at the centre that fades to a point. The reference
        // comparison picks the other camera axis for the width.
        if (!(al < 0.004F) && !(len < 0.01F)) {
            Vector3f other = axis == CAM_LEFT ? CAM_UP : CAM_LEFT;
            double w = 0.035D;
            for (int dir = -1; dir <= 1; dir += 2) {
                double tx = x + axis.x() * len * dir;
                double ty = y + axis.y() * len * dir;
                double tz = z + axis.z() * len * dir;
                v(x - other.x() * w, y - other.y() * w, z - other.z() * w, c[0], c[1], c[2], al);
                v(x + other.x() * w, y + other.y() * w, z + other.z() * w, c[0], c[1], c[2], al);
                v(tx, ty, tz, c[0], c[1], c[2], 0.0F);
                v(tx, ty, tz, c[0], c[1], c[2], 0.0F);
            }
        }
    }

    /** A camera-facing streak from a transparent tail at point 0 to a lit head at point 1. */
    private static void worldStreak(double x0, double y0, double z0, double x1, double y1, double z1, float width,
            float[] c, float al) {
        if (al < 0.004F) {
            return;
        }
        // The side is the cross product of the streak and the view ray, so the ribbon faces the
        // camera. It is skipped when the two are parallel.
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        double vx = x1 - camX;
        double vy = y1 - camY;
        double vz = z1 - camZ;
        double sx = dy * vz - dz * vy;
        double sy = dz * vx - dx * vz;
        double sz = dx * vy - dy * vx;
        double sm = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sm < 1e-09D) {
            return;
        }
        sx = sx / sm * width;
        sy = sy / sm * width;
        sz = sz / sm * width;
        v(x0, y0, z0, c[0], c[1], c[2], 0.0F);
        v(x0, y0, z0, c[0], c[1], c[2], 0.0F);
        v(x1 + sx, y1 + sy, z1 + sz, c[0], c[1], c[2], al);
        v(x1 - sx, y1 - sy, z1 - sz, c[0], c[1], c[2], al);
    }

    // ------ math ------//

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** 0 at distance far or beyond, easing to 1 at near. */
    private static float band(double d, double far, double near) {
        // For example, d 26 with far 34 and near 18 gives smooth(8 / 16) = smooth(0.5).
        return SpiritStrip.smooth((float) ((far - d) / (far - near)));
    }

    /** Exponential approach toward target with time constant tau. */
    private static float approach(float cur, float target, double dt, double tau) {
        // With dt 0.05 and tau 0.35, 86.7 % of the gap remains, so each frame closes 13.3 % of it.
        return (float) (target + (cur - target) * Math.exp(-dt / tau));
    }

    /** 0 outside (a, b), rising smoothly to 1 at peak. */
    private static float bell(float t, float a, float peak, float b) {
        // The negated tests also return 0 for NaN. The curve rises from a to the peak, then falls
        // to b.
        if (!(t <= a) && !(t >= b)) {
            return t < peak ? SpiritStrip.smooth((t - a) / (peak - a))
                    : 1.0F - SpiritStrip.smooth((t - peak) / (b - peak));
        }
        return 0.0F;
    }

    private static float easeOutBack(float v) {
        // Overshoot curve: 0 at v = 0 and 1 at v = 1, peaking above 1 in between. At v = 0.8 it
        // gives 1.0465.
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float k = v - 1.0F;
        return 1.0F + c3 * k * k * k + c1 * k * k;
    }

    /** Wraps an angle into [-PI, PI). */
    private static double wrap(double a) {
        // For example, 4 rad gives floor((4 + PI) / TAU) = 1, so the result is 4 - 6.283 = -2.283.
        return a - TAU * Math.floor((a + Math.PI) / TAU);
    }

    private static float[] rgb(int c) {
        // Splits a packed colour into red, green and blue floats through FxGeometry's channel
        // helpers.
        return new float[]{FxGeometry.red(c), FxGeometry.green(c), FxGeometry.blue(c)};
    }

    private static float[][] rgbs(int... c) {
        // One rgb row per value, in argument order, so row i belongs to style i.
        float[][] out = new float[c.length][];
        for (int i = 0; i < c.length; i++) {
            out[i] = rgb(c[i]);
        }
        return out;
    }
}
