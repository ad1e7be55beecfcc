package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * The battle arena's sky: a per-element dome (body, veil and glow layers) plus a ground-hugging
 * air layer, and the element's fog color and fog distances while the client is in the arena
 * dimension. With shaders on, the sky is captured in {@link #renderSky} and painted later by
 * {@link #paintOverShaders()}.
 */
public final class AnomalySky extends DimensionSpecialEffects {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("pokenomalies", "anomaly_arena");

    /** The arena dimension these effects belong to. */
    private static final ResourceKey<Level> ARENA =
            ResourceKey.create(Registries.DIMENSION, ID);

    // Style indices — the index scheme for the palette and distance tables below.
    private static final int FIRE = 0;
    private static final int WATER = 1;
    private static final int ELECTRIC = 2;
    private static final int GRASS = 3;
    private static final int ICE = 4;
    private static final int EARTH = 5;
    private static final int FLYING = 6;
    private static final int PSYCHIC = 7;
    private static final int DARK = 8;
    private static final int FAIRY = 9;
    private static final int DRAGON = 10;
    private static final int STEEL = 11;
    private static final int ROCK = 12;
    private static final int BUG = 13;
    private static final int POISON = 14;
    private static final int FIGHTING = 15;
    private static final int GHOST = 16;
    private static final int NORMAL = 17;
    private static final int STARRY = 18;

    // Fog color per style index.
    private static final float[][] FOG = {
        {0.23529412f, 0.14117648f, 0.09803922f},        // FIRE
        {0.70980394f, 0.7647059f, 0.8117647f},          // WATER
        {0.23137255f, 0.21568628f, 0.29411766f},        // ELECTRIC
        {0.11764706f, 0.3529412f, 0.4f},                // GRASS
        {0.22745098f, 0.25882354f, 0.32156864f},        // ICE
        {0.30588236f, 0.43137255f, 0.22745098f},        // EARTH
        {0.5411765f, 0.41568628f, 0.2509804f},          // FLYING
        {0.7490196f, 0.8392157f, 0.91764706f},          // PSYCHIC
        {0.41568628f, 0.16470589f, 0.41568628f},        // DARK
        {0.07058824f, 0.03137255f, 0.03137255f},        // FAIRY
        {0.7529412f, 0.5411765f, 0.6901961f},           // DRAGON
        {0.16470589f, 0.13333334f, 0.4f},               // STEEL
        {0.3529412f, 0.39215687f, 0.42352942f},         // ROCK
        {0.41568628f, 0.36862746f, 0.29803923f},        // BUG
        {0.24313726f, 0.32156864f, 0.15686275f},        // POISON
        {0.22745098f, 0.2901961f, 0.13333334f},         // FIGHTING
        {0.47843137f, 0.22745098f, 0.13333334f},        // GHOST
        {0.65882355f, 0.627451f, 0.5647059f},           // NORMAL
        {0.039215688f, 0.047058824f, 0.14901961f},      // STARRY
    };

    private static final Vec3[] FOG_VEC = {
        new Vec3(FOG[0][0], FOG[0][1], FOG[0][2]), new Vec3(FOG[1][0], FOG[1][1], FOG[1][2]), new Vec3(FOG[2][0], FOG[2][1], FOG[2][2]),
        new Vec3(FOG[3][0], FOG[3][1], FOG[3][2]), new Vec3(FOG[4][0], FOG[4][1], FOG[4][2]), new Vec3(FOG[5][0], FOG[5][1], FOG[5][2]),
        new Vec3(FOG[6][0], FOG[6][1], FOG[6][2]), new Vec3(FOG[7][0], FOG[7][1], FOG[7][2]), new Vec3(FOG[8][0], FOG[8][1], FOG[8][2]),
        new Vec3(FOG[9][0], FOG[9][1], FOG[9][2]), new Vec3(FOG[10][0], FOG[10][1], FOG[10][2]), new Vec3(FOG[11][0], FOG[11][1], FOG[11][2]),
        new Vec3(FOG[12][0], FOG[12][1], FOG[12][2]), new Vec3(FOG[13][0], FOG[13][1], FOG[13][2]), new Vec3(FOG[14][0], FOG[14][1], FOG[14][2]),
        new Vec3(FOG[15][0], FOG[15][1], FOG[15][2]), new Vec3(FOG[16][0], FOG[16][1], FOG[16][2]), new Vec3(FOG[17][0], FOG[17][1], FOG[17][2]),
        new Vec3(FOG[18][0], FOG[18][1], FOG[18][2]),
    };

    // Terrain fog distances per style index; the far value is further capped by the frame's own far plane.
    private static final float[] FOG_NEAR = {
        16.0f, 8.0f, 10.0f, 6.0f, 12.0f, 12.0f, 5.0f, 24.0f, 10.0f, 6.0f, 14.0f, 10.0f, 12.0f, 9.0f, 8.0f, 6.0f, 9.0f, 14.0f, 24.0f,
    };
    private static final float[] FOG_FAR = {
        132.0f, 92.0f, 86.0f, 76.0f, 112.0f, 104.0f, 70.0f, 150.0f, 96.0f, 72.0f, 120.0f, 92.0f, 104.0f, 94.0f, 84.0f, 74.0f, 90.0f, 118.0f, 140.0f,
    };

    /** Dome body — opaque, drawn without a depth test. */
    private static final RenderType DOME =
            sky("dome", RenderStateShard.NO_TRANSPARENCY, false);
    private static final RenderType VEIL =
            sky("veil", RenderStateShard.TRANSLUCENT_TRANSPARENCY, false);
    /** Glow — additive (lightning) blend, never written to depth. */
    private static final RenderType GLOW =
            sky("glow", RenderStateShard.LIGHTNING_TRANSPARENCY, false);
    /** Shaders-on variants, depth-tested LEQUAL; {@link #paintOverShaders()} draws them pinned
     * at the far plane. */
    private static final RenderType DOME_OVER =
            sky("dome_over", RenderStateShard.NO_TRANSPARENCY, true);
    private static final RenderType VEIL_OVER =
            sky("veil_over", RenderStateShard.TRANSLUCENT_TRANSPARENCY, true);
    private static final RenderType GLOW_OVER =
            sky("glow_over", RenderStateShard.LIGHTNING_TRANSPARENCY, true);

    /** Ground air: depth-tested against the terrain, color-only writes. */
    private static final RenderType AIR_VEIL =
            air("veil", RenderStateShard.TRANSLUCENT_TRANSPARENCY, false);
    private static final RenderType AIR_GLOW =
            air("glow", RenderStateShard.LIGHTNING_TRANSPARENCY, false);
    /** The air pair for the fabulous pipeline, which also writes depth. */
    private static final RenderType AIR_VEIL_FAB =
            air("veil_fab", RenderStateShard.TRANSLUCENT_TRANSPARENCY, true);
    private static final RenderType AIR_GLOW_FAB =
            air("glow_fab", RenderStateShard.LIGHTNING_TRANSPARENCY, true);

    /** Vertex sink writing into the buffer currently being built; shared by all builds. */
    private static final class Out implements SpiritSkyMesh.Sink {
        /**
         * Only valid during a build; it is set to null after each upload.
         */
        BufferBuilder bb;
        @Override public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            bb.addVertex(x, y, z).setColor(r, g, b, a);
        }
    }

    private static final Out OUT = new Out();
    // The five uploaded buffers: dome/veil/glow for the sky, plus the air pair.
    private static final SpiritSky.SkyPass DOME_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass VEIL_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass GLOW_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass AIR_VEIL_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass AIR_GLOW_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyCadence CADENCE = new SpiritSky.SkyCadence();

    /** The shaders-on overlay state: captured in {@link #renderSky}, replayed in
     * {@link #paintOverShaders()}. */
    private static final Matrix4f OVER_POSE = new Matrix4f();
    private static final Matrix4f OVER_PROJ = new Matrix4f();
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    private static final float[] OVER_FOG = new float[3];
    private static double overX;
    private static double overY;
    private static double overZ;
    private static boolean overPending;
    private static boolean overRebuild;
    /** Set once {@link #paintOverShaders()} has painted. */
    private static boolean overPainted;
    /** This frame's air deck is owed a draw in {@link #renderSnowAndRain}. */
    private static boolean airPending;
    private static boolean airRebuild;

    /** The element id last received from the server; -1 = vanilla sky. */
    private static int type = -1;

    /** Identity of the level in which the element was last heard or confirmed. */
    private static int heardIn;

    /** Ground probe column, relative to the camera's block height. */
    private static final int PROBE_ABOVE = 6;
    private static final int PROBE_BELOW = 16;
    private static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();
    private static int probeTop;
    private static int probeBottom;

    /** The ground probe — scans each column top-down. */
    private static final AnomalySkyMesh.Ground GROUND = AnomalySky::groundAt;

    /** Sky clock, slewed toward the level's game time along wall-clock time. */
    private double skyT;
    private long lastNanos;
    private int lastLevel;
    private boolean started;

    /**
     * The sky type is END. Fog and sunrise behaviour are set by the overrides below.
     */
    public AnomalySky() {
        // cloudHeight NaN: no vanilla clouds in this dimension.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.END, true, false);
    }

    public static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ID, new AnomalySky());
    }

    private static RenderType sky(String name, RenderStateShard.TransparencyStateShard blend, boolean over) {
        return RenderType.create(
                "telvivel_anomaly_sky_" + name,
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(blend)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(over ? RenderStateShard.LEQUAL_DEPTH_TEST : RenderStateShard.NO_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    /** {@code fabulous} = true also writes depth (used by the fabulous-pipeline variants). */
    private static RenderType air(String name, RenderStateShard.TransparencyStateShard blend, boolean fabulous) {
        return RenderType.create(
                "telvivel_anomaly_air_" + name,
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(blend)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(fabulous ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------

    public static void sync(int typeId) {
        type = typeId;
        // Records the level instance the element arrived in, so style() can tell when the client
        // has moved to a different level.
        heardIn = System.identityHashCode(Minecraft.getInstance().level);
    }

    public static void clearAll() {
        type = -1;
        // Zero means no level has been heard; style() compares against live level identity hashes.
        heardIn = 0;
        airPending = false;
        freeBuffers();
    }

    static void freeBuffers() {
        CADENCE.reset();
        overPending = false;
        DOME_PASS.free();
        VEIL_PASS.free();
        GLOW_PASS.free();
        AIR_VEIL_PASS.free();
        AIR_GLOW_PASS.free();
    }

    /** The live style index, but only while the client is in the arena dimension; -1 otherwise. */
    static int style() {
        if (type < 0) return -1;
        var level = Minecraft.getInstance().level;
        if (level == null) {
            type = -1; // level gone
            return -1;
        }
        int id = System.identityHashCode(level);
        if (!ARENA.equals(level.dimension())) {
            // Outside the arena: forget the element once we are in a level other than the one it was heard in.
            if (id != heardIn) type = -1;
            return -1;
        }
        // Being in the arena re-confirms the element against this level instance.
        heardIn = id;
        // The server's element ids are in a different order from the style indices that FOG,
        // FOG_NEAR and FOG_FAR use, so this switch is the only mapping between the two. An unknown
        // id falls back to the vanilla sky.
        return switch (type) {
            case 0 -> FIRE;
            case 1 -> GRASS;
            case 2 -> ICE;
            case 3 -> EARTH;
            case 4 -> WATER;
            case 5 -> FLYING;
            case 6 -> PSYCHIC;
            case 7 -> DARK;
            case 8 -> FAIRY;
            case 9 -> DRAGON;
            case 10 -> STEEL;
            case 11 -> ROCK;
            case 12 -> BUG;
            case 13 -> POISON;
            case 14 -> FIGHTING;
            case 15 -> GHOST;
            case 16 -> ELECTRIC;
            case 17 -> NORMAL;
            case 18 -> STARRY;
            default -> -1;
        };
    }

    // -------------------------------------------------------------------------------------------
    // Fog
    // -------------------------------------------------------------------------------------------

    /** The element's fog color in the arena; a darkened biome fog otherwise. */
    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 biomeFogColor, float skyBrightness) {
        int s = style();
        // Outside the arena, the biome fog is darkened to 15% of its color.
        return s < 0 ? biomeFogColor.scale(0.15f) : FOG_VEC[s];
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        // False means the thicker near fog used by foggy dimensions never applies here.
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTick) {
        // Null means no sunrise or sunset tint is drawn.
        return null;
    }

    // -------------------------------------------------------------------------------------------
    // Dome + air deck
    // -------------------------------------------------------------------------------------------

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partial, Matrix4f modelView, Camera camera,
                             Matrix4f projection, boolean foggy, Runnable setupFog) {
        int style = style();
        if (style < 0) return false;
        // Cleared first so that an early return below never leaves last frame's air draw pending.
        airPending = false;
        // Returning true while foggy or blinded still suppresses the vanilla sky; only the dome is
        // skipped.
        if (foggy || hidesSky(camera)) return true;
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // The rebuild decision also watches the current fog color, so a fog change rebuilds the sky.
        float[] clear = RenderSystem.getShaderFogColor();
        double t = clock(level, partial);
        Vector3f gazeV = camera.getLookVector();
        float half = SpiritSky.SkyCadence.halfAngle(projection);
        Vec3 cam = camera.getPosition();
        // An overlay that never got painted forces a fresh rebuild.
        if (overPending) CADENCE.reset();
        boolean rebuild = CADENCE.due(gazeV.x(), gazeV.y(), gazeV.z(), half,
                cam.x, cam.y, cam.z, t, clear[0], clear[1], clear[2], style);
        if (rebuild) {
            AnomalySkyMesh.setView(gazeV.x(), gazeV.y(), gazeV.z(), SpiritSky.SkyCadence.viewHalf(half));
            // Re-seat the mesh at the current eye.
            Vector3f left = camera.getLeftVector();
            Vector3f up0 = camera.getUpVector();
            AnomalySkyMesh.setCamera(cam.x, cam.y, cam.z, left.x(), left.y(), left.z(), up0.x(), up0.y(), up0.z());
            AnomalySkyMesh.frame(style, t);
            // Probe column bounds for the ground scan, updated with each rebuild.
            probeTop = Mth.floor(cam.y) + PROBE_ABOVE;
            probeBottom = Mth.floor(cam.y) - PROBE_BELOW;
        }

        if (SpiritSky.shadersOn()) {
            // Capture everything paintOverShaders replays.
            OVER_POSE.set(modelView);
            OVER_PROJ.set(projection);
            OVER_FOG[0] = clear[0];
            OVER_FOG[1] = clear[1];
            OVER_FOG[2] = clear[2];
            overX = cam.x;
            overY = cam.y;
            overZ = cam.z;
            // The rebuild is deferred with the capture, because the buffers are only uploaded when
            // the overlay paints.
            overRebuild = rebuild;
            // While shaders are on, nothing is drawn here. paintOverShaders draws the captured
            // state later, and until then overPending also marks that capture as owed.
            overPending = true;
            return true;
        }

        if (rebuild) buildSky(clear[0], clear[1], clear[2]);
        DOME_PASS.draw(DOME, modelView, 0, 0, 0);
        VEIL_PASS.draw(VEIL, modelView, 0, 0, 0);
        GLOW_PASS.draw(GLOW, modelView, 0, 0, 0);

        // The air deck is drawn later, in renderSnowAndRain.
        airPending = true;
        // The air deck is rebuilt in renderSnowAndRain only when this frame rebuilt the sky, so
        // that both meshes are seated at the same eye.
        airRebuild = rebuild;
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partial, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        if (style() < 0) return false;
        if (airPending) {
            airPending = false;
            // The fabulous pipeline needs the variants that also write depth.
            boolean fabulous = Minecraft.useShaderTransparency();
            if (airRebuild) buildAir();
            drawAir(fabulous ? AIR_VEIL_FAB : AIR_VEIL, fabulous ? AIR_GLOW_FAB : AIR_GLOW, null, camX, camY, camZ);
        }
        return true;
    }

    private static void buildSky(float fr, float fg, float fb) {
        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        AnomalySkyMesh.buildDome(OUT, fr, fg, fb);
        DOME_PASS.upload(OUT.bb);

        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        AnomalySkyMesh.buildVeil(OUT);
        VEIL_PASS.upload(OUT.bb);

        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        AnomalySkyMesh.buildGlow(OUT);
        GLOW_PASS.upload(OUT.bb);

        OUT.bb = null;
    }

    private static void buildAir() {
        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        AnomalySkyMesh.buildAirVeil(OUT, GROUND);
        AIR_VEIL_PASS.upload(OUT.bb);

        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        AnomalySkyMesh.buildAirGlow(OUT);
        AIR_GLOW_PASS.upload(OUT.bb);
        OUT.bb = null;
    }

    /** Both air layers, offset from where the mesh was built to the given camera position. */
    private static void drawAir(RenderType veil, RenderType glow, Matrix4f pose, double cx, double cy, double cz) {
        // The air mesh sits where it was last built. Drawing it relative to the current camera
        // keeps it fixed in the world between rebuilds.
        double ox = CADENCE.builtX() - cx, oy = CADENCE.builtY() - cy, oz = CADENCE.builtZ() - cz;
        AIR_VEIL_PASS.draw(veil, pose, ox, oy, oz);
        AIR_GLOW_PASS.draw(glow, pose, ox, oy, oz);
    }

    /** Top of the highest non-invisible block in the probe column, or NaN if there is none. */
    private static float groundAt(int x, int z) {
        var level = Minecraft.getInstance().level;
        if (level == null) return Float.NaN;
        for (int y = probeTop; y >= probeBottom; y--) {
            if (level.getBlockState(PROBE.set(x, y, z)).getRenderShape() != RenderShape.INVISIBLE) {
                // The top face of the found block, one above its y.
                return y + 1.0f;
            }
        }
        return Float.NaN;
    }

    /** The slewed clock: hard-lock on the first frame, on a new level and when more than 2 s
     * behind the prediction; otherwise slew toward the game time without ever running backwards. */
    private double clock(ClientLevel level, float partial) {
        // Game ticks run at 20 per second, so this is game time in seconds, including the partial
        // tick.
        double target = (level.getGameTime() + (double) partial) / 20.0;
        long nanos = System.nanoTime();
        int id = System.identityHashCode(level);
        if (!started || id != lastLevel) {
            started = true;
            lastLevel = id;
            skyT = target;
            // New clock: drop any state built against the previous one.
            freeBuffers();
        } else {
            // Wall-clock steps are clamped to 0..0.25 s, so a stall or pause advances the
            // prediction by at most a quarter second.
            double dt = Mth.clamp((nanos - lastNanos) / 1e9, 0.0, 0.25);
            double pred = skyT + dt;
            double err = target - pred;
            // A lag of more than 2 s snaps straight to the game time; a smaller error is closed at
            // a rate of 2*dt per frame, capped at 1. Example: skyT 10.0, dt 0.05, target 10.5
            // gives pred 10.05, err 0.45, next 10.05 + 0.45*0.1 = 10.095.
            double next = err > 2.0 ? target : pred + err * Math.min(1.0, 2.0 * dt);
            // The max keeps the sky clock from ever running backwards, even when the game time
            // falls behind the prediction.
            skyT = Math.max(skyT, next);
        }
        lastNanos = nanos;
        return skyT;
    }

    /** Lava, powder snow, Blindness and Darkness hide the sky. */
    private static boolean hidesSky(Camera camera) {
        var fluid = camera.getFluidInCamera();
        if (fluid == FogType.LAVA || fluid == FogType.POWDER_SNOW) return true;
        return camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    // -------------------------------------------------------------------------------------------
    // Fog color + terrain fog distances
    // -------------------------------------------------------------------------------------------

    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        int s = style();
        // The element's fog color only applies in clear air; under fluids or when blinded, the
        // vanilla color stays.
        if (s < 0 || !clearAir(event.getCamera())) return;
        event.setRed(FOG[s][0]);
        event.setGreen(FOG[s][1]);
        event.setBlue(FOG[s][2]);
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only terrain fog is adjusted.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        int s = style();
        if (s < 0) return;
        // With shaders on, terrain fog distances are left to the shader.
        if (SpiritSky.shadersOn()) return;
        if (!clearAir(event.getCamera())) return;
        // Capped by this frame's own far plane.
        float far = Math.min(FOG_FAR[s], event.getFarPlaneDistance());
        // The near distance is kept at least 1 below the far distance, even when a small far plane
        // caps it.
        event.setNearPlaneDistance(Math.min(FOG_NEAR[s], far - 1.0f));
        event.setFarPlaneDistance(far);
        // Cancelling makes the game use the distances set here instead of its own.
        event.setCanceled(true);
    }

    private static boolean clearAir(Camera camera) {
        return camera.getFluidInCamera() == FogType.NONE && !hidesSky(camera);
    }

    // -------------------------------------------------------------------------------------------
    // Shaders-on painting
    // -------------------------------------------------------------------------------------------

    /** Paints the sky captured in {@link #renderSky} into the main render target with the captured
     * projection and an identity model-view stack, then the air pair; no-op when nothing is pending. */
    public static void paintOverShaders() {
        if (!overPending) return;
        overPending = false;
        overPainted = true;
        var mc = Minecraft.getInstance();
        // Painting goes to the main render target, whatever target the shader pipeline has bound.
        mc.getMainRenderTarget().bindWrite(false);

        Matrix4f savedProj = SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        VertexSorting savedSort = RenderSystem.getVertexSorting();
        // The projection and vertex sorting captured here are restored at the end, so that later
        // rendering sees its own state.
        RenderSystem.setProjectionMatrix(OVER_PROJ, VertexSorting.DISTANCE_TO_ORIGIN);
        // The captured pose is passed to each draw instead.
        RenderSystem.getModelViewStack().pushMatrix();
        // An identity model-view is used because each draw applies OVER_POSE itself; the stack is
        // popped again below.
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // The buffers are rebuilt here, with the fog captured at renderSky time, rather than the
        // fog current at paint time.
        if (overRebuild) {
            buildSky(OVER_FOG[0], OVER_FOG[1], OVER_FOG[2]);
            buildAir();
        }
        // Pin the sky layers at the far plane.
        GL11.glDepthRange(1.0, 1.0);
        DOME_PASS.draw(DOME_OVER, OVER_POSE, 0, 0, 0);
        VEIL_PASS.draw(VEIL_OVER, OVER_POSE, 0, 0, 0);
        GLOW_PASS.draw(GLOW_OVER, OVER_POSE, 0, 0, 0);
        // The default depth range is restored before the air, which has to depth-test against real
        // terrain depths.
        GL11.glDepthRange(0, 1);

        drawAir(AIR_VEIL, AIR_GLOW, OVER_POSE, overX, overY, overZ);

        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(savedProj, savedSort);
    }

    public static boolean paintsOverShaders() {
        // True only between a capture and its paint, and only once any overlay has been painted in
        // this session.
        return overPending && overPainted;
    }

}
