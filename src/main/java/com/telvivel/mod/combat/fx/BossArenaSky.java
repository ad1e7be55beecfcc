/*
 * Supplies the client-side sky, lightmap tint, fog color and fog distances for a boss-arena level.
 * A single Weights snapshot turns the arena's phase, types, fade and stage into blend weights and
 * light values, and it is keyed by client tick and sub-tick. renderSky, adjustLightmapColors, the
 * fog hooks and skyColor all read that one snapshot. renderSky asks a SkyCadence whether the
 * shared FRAME builder needs rebuilding, then uploads and draws four retained passes. When shaders
 * are on, renderSky only stores its matrices, and paintOverShaders must be called later in the
 * frame to draw. Effect hooks set gains, drains, hush and light factor for the next build;
 * clearAll and freeBuffers reset that state and release the passes.
 */
package com.telvivel.mod.combat.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public final class BossArenaSky extends DimensionSpecialEffects {

    /**
     * Key under which onRegister registers the shared instance.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("primebosses", "world_boss_arena");
    /**
     * The one instance handed out by onRegister and over; its instance fields hold the smoothed
     * sky clock, while all other state here is static.
     */
    private static final BossArenaSky INSTANCE = new BossArenaSky();

    /**
     * The plain types draw with depth testing off in the normal sky stage. The _OVER types use
     * LEQUAL depth testing and are drawn from paintOverShaders with depth pinned to the far plane.
     * All six write color only and skip face culling.
     */
    private static final RenderType DOME = pass("dome", RenderStateShard.NO_TRANSPARENCY, false);
    private static final RenderType GLOW = pass("glow", RenderStateShard.LIGHTNING_TRANSPARENCY, false);
    private static final RenderType VEIL = pass("veil", RenderStateShard.TRANSLUCENT_TRANSPARENCY, false);
    private static final RenderType DOME_OVER = pass("dome_over", RenderStateShard.NO_TRANSPARENCY, true);
    private static final RenderType GLOW_OVER = pass("glow_over", RenderStateShard.LIGHTNING_TRANSPARENCY, true);
    private static final RenderType VEIL_OVER = pass("veil_over", RenderStateShard.TRANSLUCENT_TRANSPARENCY, true);

    /**
     * Idle block-light tint per channel, multiplied into the block-light term of
     * adjustLightmapColors.
     */
    private static final float BLOCK_R = (float) TypeSkyData.IDLE_BLOCK_TINT[0];
    private static final float BLOCK_G = (float) TypeSkyData.IDLE_BLOCK_TINT[1];
    private static final float BLOCK_B = (float) TypeSkyData.IDLE_BLOCK_TINT[2];
    /**
     * Target of the final 4% lerp in adjustLightmapColors, which pulls every lightmap color
     * slightly toward neutral.
     */
    private static final Vector3f GRAY = new Vector3f(0.75f, 0.75f, 0.75f);

    // Slack added to the view cone's angular radius when culling.
    private static final double VIEW_MARGIN = Math.toRadians(15.0);

    /**
     * FRAME carries the build context and the generated geometry: prepare fills it, then build
     * uploads from it. sampler is a second builder, created lazily, so that sampleEnergy never
     * overwrites FRAME's geometry.
     */
    private static final TypeSkyMesh.Builder FRAME = new TypeSkyMesh.Builder(16384);
    private static TypeSkyMesh.Builder sampler;
    /**
     * Vertex sink whose buffer is set only while build or upload runs.
     */
    private static final Out OUT = new Out();
    /**
     * Retained GPU passes, drawn by drawPasses in the order dome, stars, veil, glow.
     */
    private static final SpiritSky.SkyPass DOME_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass STARS_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass VEIL_PASS = new SpiritSky.SkyPass();
    private static final SpiritSky.SkyPass GLOW_PASS = new SpiritSky.SkyPass();
    /**
     * Decides from look direction, field of view, camera position and time whether the geometry
     * must be rebuilt this frame.
     */
    private static final SpiritSky.SkyCadence CADENCE = new SpiritSky.SkyCadence();

    /**
     * OVER_POSE and OVER_PROJ are captured by renderSky for the deferred shader path; SAVED_PROJ
     * keeps the projection that paintOverShaders restores afterwards.
     */
    private static final Matrix4f OVER_POSE = new Matrix4f();
    private static final Matrix4f OVER_PROJ = new Matrix4f();
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    /**
     * overPending is set by renderSky in shader mode and cleared by paintOverShaders or
     * freeBuffers. overRebuild records whether that frame's cadence asked for a rebuild.
     * overPainted turns true on the first paint and is never cleared.
     */
    private static boolean overPending;
    private static boolean overRebuild;
    private static boolean overPainted;

    /**
     * Per-type values written by the effect hooks and indexed like TypeSkyData.ORDER; prepare
     * copies them into the build context. Gains rest at 1 and drains at 0.
     */
    private static final double[] GAINS = new double[TypeSkyData.ORDER.length];
    private static final double[] DRAINS = new double[TypeSkyData.ORDER.length];
    /**
     * Both rest at 1.0. lightFactor scales the snapshot's sky-light level and the color returned
     * by skyColor.
     */
    private static double hush = 1.0;
    private static double lightFactor = 1.0;

    /**
     * Per-type light tint and ambient sky color, precomputed below with luminances matched so that
     * types differ mainly in hue.
     */
    private static final double[][] TINT_N = new double[TypeSkyData.ORDER.length][3];
    private static final double[][] SKY_COLOR = new double[TypeSkyData.ORDER.length][3];
    /**
     * Luminance of the fixed vanilla sky color; skyColor scales two-type ambient mixes to it.
     */
    private static final double VANILLA_LUM = lum(vanillaSkyColor());

    static {
        // Matches the resting value that restHooks restores.
        Arrays.fill(GAINS, 1.0);
        double idleLum = lum(TypeSkyData.IDLE_SKY_TINT);
        double[] vanilla = vanillaSkyColor();
        double vLum = lum(vanilla);
        for (int i = 0; i < TypeSkyData.ORDER.length; i++) {
            TypeSkyData.Type t = TypeSkyData.TYPES[i];
            // Light tint scaled to the idle tint's luminance, ambient sky color to vanilla's.
            double lightK = idleLum / lum(t.lightTint);
            double ambScale = vLum / lum(t.ambient);
            // Example: if idleLum is 0.4 and a type's lightTint has luminance 0.8, lightK is 0.5
            // and every tint channel is halved.
            for (int c = 0; c < 3; c++) {
                TINT_N[i][c] = t.lightTint[c] * lightK;
                SKY_COLOR[i][c] = t.ambient[c] * ambScale;
            }
        }
    }

    /**
     * The single snapshot that weights() recomputes at most once per tick/sub-tick key.
     */
    private static final Weights WEIGHTS = new Weights();

    /**
     * Set before the layout is checked, so readAnchors runs its body once only, and a null layout
     * leaves the defaults below in place.
     */
    private static boolean anchorsRead;
    /**
     * Conduit base centers by type index; BEACON marks the types whose center was found in the
     * layout.
     */
    private static final double[] BEACON_X = new double[TypeSkyData.ORDER.length];
    private static final double[] BEACON_Z = new double[TypeSkyData.ORDER.length];
    private static final boolean[] BEACON = new boolean[TypeSkyData.ORDER.length];
    /**
     * Default rift and hologram positions, used until readAnchors replaces them from the layout's
     * entries.
     */
    private static double riftX = 0.5, riftY = 95.5, riftZ = 0.5;
    private static double holoX = 0.5, holoY = 90.5, holoZ = 0.5;

    // Smoothed sky clock, restarted whenever the level changes.
    private double skyT;
    /**
     * lastNanos is the real-time stamp of the previous clock call; lastLevel is the identity hash
     * of the level last seen; started is false until the first call.
     */
    private long lastNanos;
    private int lastLevel;
    private boolean started;

    public BossArenaSky() {
        // NaN cloud height, no ground flag, SkyType.NONE, and neither a forced bright lightmap nor
        // constant ambient light; the overrides below draw the sky and suppress clouds and
        // weather.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    public static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        // Registered through the dimension special-effects event under ID.
        event.register(ID, INSTANCE);
    }

    public static DimensionSpecialEffects over(ClientLevel level) {
        // Returns the shared instance only for a level that WorldBossArenaState reports as the
        // arena copy, and null for every other level.
        return WorldBossArenaState.inCopy(level) ? INSTANCE : null;
    }

    private static RenderType pass(String name, RenderStateShard.TransparencyStateShard blend, boolean over) {
        // Position-color quad type with a 4096-byte buffer, no face culling and color-only writes;
        // the over flag switches between no depth test and LEQUAL.
        return RenderType.create("telvivel_boss_sky_" + name,
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(blend)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(over ? RenderStateShard.LEQUAL_DEPTH_TEST : RenderStateShard.NO_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    // --- DimensionSpecialEffects plumbing ---

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTick) {
        // Null means no sunrise or sunset glow color is drawn.
        return null;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 biomeFog, float brightness) {
        // Fog color comes only from the snapshot; the biome fog and brightness arguments are
        // ignored.
        Weights w = weights(FxClock.subTick());
        return new Vec3(w.fog[0], w.fog[1], w.fog[2]);
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Returning true claims the sky as drawn, so nothing appears while the view is foggy,
        // inside lava or powder snow, or under blindness or darkness.
        if (isFoggy || hidesSky(camera)) {
            return true;
        }
        // Clears any shader color tint left by earlier rendering so it cannot color the passes.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        double t = clock(level, partialTick);
        Vector3f look = camera.getLookVector();
        float half = SpiritSky.SkyCadence.halfAngle(projectionMatrix);
        Vec3 pos = camera.getPosition();
        // A deferred paint still pending from an earlier frame resets the cadence before it is
        // asked again.
        if (overPending) CADENCE.reset();
        boolean rebuild = CADENCE.due(look.x(), look.y(), look.z(), half,
                pos.x, pos.y, pos.z, t, 0.0f, 0.0f, 0.0f, 0);
        // prepare only fills FRAME; the GPU upload happens in build, either here or in
        // paintOverShaders.
        if (rebuild) prepare(t, camera, projectionMatrix);
        // Shader mode: the matrices and the rebuild flag are stored, and both upload and drawing
        // wait for paintOverShaders.
        if (SpiritSky.shadersOn()) {
            OVER_POSE.set(modelViewMatrix);
            OVER_PROJ.set(projectionMatrix);
            overRebuild = rebuild;
            overPending = true;
            return true;
        }
        // No-shaders path: upload and draw right away with the depth-test-free types.
        if (rebuild) build();
        drawPasses(DOME, GLOW, VEIL, modelViewMatrix);
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX,
                                double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // Returning true from the cloud, snow-and-rain and rain-tick hooks claims them as handled
        // with nothing done, so the arena shows no clouds or weather.
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return true;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                     float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f out) {
        Weights w = weights(FxClock.subTick());
        DimensionType type = level.dimensionType();
        // Block light with vanilla's green/blue curves folded into scales.
        float blockLevel = LightTexture.getBrightness(type, pixelX) * blockLightRedFlicker;
        float br = blockLevel;
        float bg = blockLevel * ((blockLevel * 0.6f + 0.4f) * 0.6f + 0.4f);
        float bb = blockLevel * (blockLevel * blockLevel * 0.6f + 0.4f);
        // Sky light is the vanilla brightness curve for this column times the snapshot level, and
        // it is then colored by the snapshot tint.
        float skyLevel = LightTexture.getBrightness(type, pixelY) * w.level;
        out.set(br * BLOCK_R + w.tint[0] * skyLevel,
                bg * BLOCK_G + w.tint[1] * skyLevel,
                bb * BLOCK_B + w.tint[2] * skyLevel);
        // Example: a channel of 0 becomes 0.03 and a channel of 1 becomes 0.99.
        out.lerp(GRAY, 0.04f);
    }

    // --- frame assembly ---

    private static void prepare(double t, Camera camera, Matrix4f projection) {
        // Anchors must be loaded before the rift, hologram and beacon values are copied below.
        readAnchors();
        Weights w = weights(FxClock.subTick());
        TypeSkyMesh.Ctx c = FRAME.ctx;
        c.t = t;
        // Camera in vault space.
        Vec3 pos = camera.getPosition();
        // Without an arena the eye fields keep whatever the last build left.
        if (WorldBossArenaState.present()) {
            c.eyeX = pos.x - WorldBossArenaState.offsetX();
            c.eyeY = pos.y - WorldBossArenaState.offsetY();
            c.eyeZ = pos.z - WorldBossArenaState.offsetZ();
        }
        c.type1 = w.type1;
        c.type2 = w.type2;
        c.w = w.w;
        c.stage = w.stage;
        c.flare = w.flare;
        // Hook values are copied here, so a change made between frames reaches the sky only at the
        // next rebuild.
        System.arraycopy(GAINS, 0, c.gains, 0, GAINS.length);
        System.arraycopy(DRAINS, 0, c.drains, 0, DRAINS.length);
        c.hush = hush;
        c.riftX = riftX;
        c.riftY = riftY;
        c.riftZ = riftZ;
        c.holoX = holoX;
        c.holoY = holoY;
        c.holoZ = holoZ;
        // Sphere centered half the box height above the anchor, with a radius of half the height.
        // Example: boxH 40 puts the center 20 above the anchor with radius 20. With no box, the
        // previous values stay.
        if (WorldBossArenaState.boxH() > 0f) {
            double h = WorldBossArenaState.boxH();
            // Vault-space anchor, the same translation as the camera above.
            c.giantX = WorldBossArenaState.anchorX() - WorldBossArenaState.offsetX();
            c.giantY = WorldBossArenaState.anchorY() - WorldBossArenaState.offsetY() + h * 0.5;
            c.giantZ = WorldBossArenaState.anchorZ() - WorldBossArenaState.offsetZ();
            c.giantR = h * 0.5;
        }
        // Cull cap: the view cone's angular radius padded by VIEW_MARGIN.
        Vector3f look = camera.getLookVector();
        // 1/|m00| and 1/|m11| are the tangents of the horizontal and vertical half-angles.
        // Example: tanV 1 and tanH 1.778 give atan(2.04) ≈ 63.9°, plus 15° of margin = 78.9°, so
        // cosLim ≈ 0.19. A non-finite tangent falls back to π.
        float tanH = 1.0f / Math.abs(projection.m00());
        float tanV = 1.0f / Math.abs(projection.m11());
        double half = Float.isFinite(tanH) && Float.isFinite(tanV)
                ? Math.atan(Math.sqrt(tanH * tanH + tanV * tanV)) : Math.PI;
        double lim = half + VIEW_MARGIN;
        c.viewX = look.x();
        c.viewY = look.y();
        c.viewZ = look.z();
        // A limit of π or more sets cosLim to -2, which is below any cosine, so nothing is culled.
        c.cosLim = lim >= Math.PI ? -2.0 : Math.cos(lim);
        // At most two conduit lights are listed, one each for type1 and type2, with weights only
        // while the event weight is positive.
        c.lit = 0;
        if (w.w > 0.0) {
            lit(c, w.type1, w.w);
            lit(c, w.type2, w.w);
        }
        c.buildBase = w.base;
        c.buildLayers = w.layers;
        c.buildB = w.layerB;
        c.buildAgeTicks = w.buildAge;
        c.buildSerial = w.serial;
        // Colors are copied only when a type is active; a missing second type reuses the first
        // type's glow, and with no type the previous colors remain.
        if (w.type1 >= 0) {
            copy(TypeSkyData.TYPES[w.type1].glowCol, FRAME.buildColor1);
            copy(TypeSkyData.TYPES[w.type2 >= 0 ? w.type2 : w.type1].glowCol, FRAME.buildColor2);
            copy(TypeSkyData.TYPES[w.type1].horizon, FRAME.buildHorizon);
        }
        // Generates geometry from the context; nothing reaches the GPU until build runs.
        FRAME.build();
    }

    private static void lit(TypeSkyMesh.Ctx c, int type, double weight) {
        // Skips a missing type, a type with no conduit in the layout, and any entry after the
        // second.
        if (type < 0 || !BEACON[type] || c.lit >= 2) return;
        c.litX[c.lit] = BEACON_X[type];
        c.litZ[c.lit] = BEACON_Z[type];
        c.litW[c.lit] = weight;
        c.lit++;
    }

    private static void copy(double[] src, double[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    private static void build() {
        // The dome is always emitted into a fresh buffer. The other three go through upload, which
        // clears a pass that has no quads. OUT.bb is nulled afterwards so Out is used only inside
        // this method.
        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        FRAME.emitDome(OUT);
        DOME_PASS.upload(OUT.bb);
        upload(STARS_PASS, FRAME.stars);
        upload(VEIL_PASS, FRAME.veil);
        upload(GLOW_PASS, FRAME.glow);
        OUT.bb = null;
    }

    private static void upload(SpiritSky.SkyPass pass, TypeSkyMesh.Quads quads) {
        // An empty quad list clears the pass instead of uploading an empty buffer.
        if (quads.n <= 0) {
            pass.clear();
            return;
        }
        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        quads.emit(OUT);
        pass.upload(OUT.bb);
    }

    private static void drawPasses(RenderType dome, RenderType glow, RenderType veil, Matrix4f pose) {
        // The opaque dome goes first; stars and glow share the additive glow type, and the
        // translucent veil sits between them.
        DOME_PASS.draw(dome, pose, 0, 0, 0);
        STARS_PASS.draw(glow, pose, 0, 0, 0);
        VEIL_PASS.draw(veil, pose, 0, 0, 0);
        GLOW_PASS.draw(glow, pose, 0, 0, 0);
    }

    // --- clock ---

    private double clock(ClientLevel level, float partialTick) {
        // Total world time in seconds.
        double target = (level.getGameTime() + (double) partialTick) / 20.0;
        long nanos = System.nanoTime();
        // A new level object, detected by identity hash, restarts the clock: time snaps to the
        // target, hooks return to rest and the passes are freed.
        int id = System.identityHashCode(level);
        if (!started || id != lastLevel) {
            started = true;
            lastLevel = id;
            skyT = target;
            restHooks();
            freeBuffers();
        } else {
            // Real elapsed time is clamped to 0–0.25 s, so a stall cannot leap the clock.
            double dt = net.minecraft.util.Mth.clamp((nanos - lastNanos) / 1e9, 0.0, 0.25);
            // Advance by real time and slew toward the target at a bounded rate; jump when
            // more than 2 s behind. Never runs backwards.
            double pred = skyT + dt;
            double err = target - pred;
            // Example: skyT 100, dt 0.05 and target 100.2 give pred 100.05 and err 0.15; the gain
            // is min(1, 0.1) = 0.1, so next is 100.065. An err of 3 jumps straight to the target.
            double next = err > 2.0 ? target : pred + err * Math.min(1.0, 2.0 * dt);
            skyT = Math.max(skyT, next);
        }
        lastNanos = nanos;
        return skyT;
    }

    private static boolean hidesSky(Camera camera) {
        // Lava and powder snow fill the view, so no sky is drawn inside them.
        FogType fluid = camera.getFluidInCamera();
        if (fluid == FogType.LAVA || fluid == FogType.POWDER_SNOW) return true;
        return camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    public static void paintOverShaders() {
        // Must run after renderSky in the same frame, and draws only when renderSky deferred a
        // paint. It swaps in the stored projection with an identity model-view, rebuilds if that
        // frame asked for it, draws the over passes, and then restores both matrices.
        if (!overPending) return;
        overPending = false;
        overPainted = true;
        // Binds the main target for drawing without changing the viewport.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
        SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(OVER_PROJ, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        // Identity model-view, because OVER_POSE already carries the camera rotation passed to the
        // draws.
        view.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (overRebuild) build();
        // Pins depth at the far plane, behind any world geometry.
        GL11.glDepthRange(1.0, 1.0);
        drawPasses(DOME_OVER, GLOW_OVER, VEIL_OVER, OVER_POSE);
        GL11.glDepthRange(0.0, 1.0);
        // Restores the stack, then the saved projection and sorting, in reverse order of setup.
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(SAVED_PROJ, sorting);
    }

    public static boolean paintsOverShaders() {
        // False until the first paint has happened; after that it is true whenever a paint is
        // pending.
        return overPending && overPainted;
    }

    // --- consumers ---

    /**
     * Arena sky color: vanilla's sky color blended toward the active types' ambient
     * color by the event weight, then scaled by the light factor. Null when neither
     * changes anything.
     */
    public static Vec3 skyColor(ClientLevel level, Vec3 vanilla) {
        if (!WorldBossArenaState.inArena(level)) return null;
        Weights w = weights(FxClock.subTick());
        // With no active weighted type and a light factor of 1 nothing changes, so null is
        // returned.
        if ((w.type1 < 0 || w.w <= 0.0) && lightFactor == 1.0) return null;
        double r = vanilla.x, g = vanilla.y, b = vanilla.z;
        if (w.type1 >= 0 && w.w > 0.0) {
            double tr, tg, tb;
            // Two types: their mean ambient is rescaled to VANILLA_LUM. One type uses its
            // precomputed SKY_COLOR.
            if (w.type2 >= 0) {
                double[] a1 = TypeSkyData.TYPES[w.type1].ambient;
                double[] a2 = TypeSkyData.TYPES[w.type2].ambient;
                double mr = (a1[0] + a2[0]) * 0.5, mg = (a1[1] + a2[1]) * 0.5, mb = (a1[2] + a2[2]) * 0.5;
                double k = VANILLA_LUM / (0.2126 * mr + 0.7152 * mg + 0.0722 * mb);
                tr = mr * k; tg = mg * k; tb = mb * k;
            } else {
                double[] sc = SKY_COLOR[w.type1];
                tr = sc[0]; tg = sc[1]; tb = sc[2];
            }
            // Example: vanilla red 0.2, target 0.6 and weight 0.5 give 0.4.
            r += (tr - r) * w.w;
            g += (tg - g) * w.w;
            b += (tb - b) * w.w;
        }
        return new Vec3(r * lightFactor, g * lightFactor, b * lightFactor);
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only terrain fog is changed, and only without shaders and while a type has weight.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        Minecraft mc = Minecraft.getInstance();
        if (!WorldBossArenaState.inArena(mc.level) || SpiritSky.shadersOn()) return;
        Weights w = weights(FxClock.subTick());
        if (w.type1 < 0 || w.w <= 0.0) return;
        // No-shaders path: lerp the fog planes toward the type's own distances.
        double[] d = TypeSkyData.TYPES[w.type1].fogDist;
        // When the first type has no fog distances, the second type's distances are used; with
        // neither, the event is left alone.
        if (d == null && w.type2 >= 0) d = TypeSkyData.TYPES[w.type2].fogDist;
        if (d == null) return;
        float k = (float) w.w;
        float near = net.minecraft.util.Mth.lerp(k, event.getNearPlaneDistance(), (float) d[0]);
        float far = net.minecraft.util.Mth.lerp(k, event.getFarPlaneDistance(), (float) d[1]);
        // Near is kept at least one block short of far.
        event.setNearPlaneDistance(Math.min(near, far - 1f));
        event.setFarPlaneDistance(far);
        // Canceling the event is what makes the changed plane distances take effect.
        event.setCanceled(true);
    }

    // --- effect hooks ---

    public static void energyGain(String type, float g) {
        int i = TypeSkyData.index(type);
        // Unknown type names are ignored; the gain is stored as given.
        if (i >= 0) GAINS[i] = g;
    }

    public static void drainEnergy(String type, float amount) {
        int i = TypeSkyData.index(type);
        // Drain is clamped to [0, 1].
        if (i >= 0) DRAINS[i] = net.minecraft.util.Mth.clamp(amount, 0f, 1f);
    }

    public static void hushDim(float amount) {
        hush = amount;
    }

    public static void lightFactor(float value) {
        lightFactor = value;
    }

    public static List<Vec3> sampleEnergy(String type, int n) {
        // Defaults: no minimum separation, any elevation from -90°, and a quietK of 0.
        return sampleEnergy(type, n, 0, -90, 0);
    }

    public static List<Vec3> sampleEnergy(String type, int n, double minSepDeg, double minElDeg, double quietK) {
        int idx = TypeSkyData.index(type);
        List<Vec3> picks = new ArrayList<>();
        if (idx < 0 || n <= 0) return picks;
        if (sampler == null) sampler = new TypeSkyMesh.Builder(16384);
        TypeSkyMesh.Ctx c = FRAME.ctx;
        int role;
        // Role 0 is a sole type, 1 the first of two and 2 the second; a type not in the last built
        // context yields an empty list. Results follow FRAME.ctx as of the last prepare.
        if (idx == c.type1) role = c.type2 >= 0 ? 1 : 0;
        else if (idx == c.type2) role = 2;
        else return picks;
        sampler.ctx.copyFrom(c);
        sampler.buildEnergy(idx, role);
        double[] flat = TypeSkyMesh.pick(sampler, n, minSepDeg, minElDeg, quietK);
        // Reads points as x, y, z triples; a trailing partial triple is dropped.
        for (int i = 0; i + 2 < flat.length; i += 3) {
            picks.add(new Vec3(flat[i], flat[i + 1], flat[i + 2]));
        }
        return picks;
    }

    // --- lifecycle ---

    public static void clearAll() {
        // Resets hook values, forces the snapshot to treat its next phase as the first, and frees
        // the GPU passes.
        restHooks();
        WEIGHTS.reset();
        freeBuffers();
    }

    static void freeBuffers() {
        // Also drops any pending deferred paint, so paintOverShaders draws nothing until renderSky
        // runs again.
        CADENCE.reset();
        overPending = false;
        DOME_PASS.free();
        STARS_PASS.free();
        VEIL_PASS.free();
        GLOW_PASS.free();
    }

    private static void restHooks() {
        Arrays.fill(GAINS, 1.0);
        Arrays.fill(DRAINS, 0.0);
        hush = 1.0;
        lightFactor = 1.0;
    }

    // --- shared once-per-frame weights ---

    /** One state snapshot shared by every consumer in a frame; keyed by the client
     *  tick plus the sub-tick fraction. */
    static final class Weights {
        /**
         * key identifies the tick and sub-tick last computed; valid is false until the first
         * compute and after reset.
         */
        long key;
        boolean valid;
        int type1 = -1;
        int type2 = -1;
        double w;
        double base;
        double layers;
        double layerB;
        double buildAge;
        int stage;
        int serial;
        double flare = 1.0;
        final float[] tint = new float[3];
        float level;
        final double[] fog = new double[3];

        private final double[] twinTint = new double[3];
        private final double[] twinFog = new double[3];

        /**
         * token is serial plus phase name and is empty before any phase. The *Start fields are
         * captured at each phase change from the last* values, which hold the previous compute's
         * results before fade.
         */
        private String token = "";
        private double wStart, baseStart, layersStart, layerBStart, buildAgeStart;
        private double lastW, lastBase, lastLayers, lastLayerB, lastBuildAge;

        /**
         * Forces a recompute and makes the next phase start as if it were the first.
         */
        void reset() {
            valid = false;
            token = "";
            lastW = lastBase = lastLayers = lastLayerB = lastBuildAge = 0.0;
        }

        void compute(float partial) {
            // With no arena present, everything drops to zero and the idle light values are used.
            if (!WorldBossArenaState.present()) {
                type1 = type2 = -1;
                w = base = layers = layerB = buildAge = 0.0;
                stage = serial = 0;
                flare = 1.0;
                token = "";
                lastW = lastBase = lastLayers = lastLayerB = lastBuildAge = 0.0;
                light();
                return;
            }
            type1 = TypeSkyData.index(WorldBossArenaState.type1());
            int t2 = TypeSkyData.index(WorldBossArenaState.type2());
            // The same type named twice collapses to a single type.
            type2 = t2 == type1 ? -1 : t2;
            serial = WorldBossArenaState.serial();
            String phase = WorldBossArenaState.phase();
            double age = WorldBossArenaState.phaseAge(partial);
            int pt = WorldBossArenaState.phaseTicks();
            String tok = serial + phase;
            if (!tok.equals(token)) {
                // New phase: capture start values; the very first snapshot starts fully built.
                boolean first = token.isEmpty();
                token = tok;
                wStart = first ? 1.0 : lastW;
                baseStart = first ? 1.0 : lastBase;
                layersStart = first ? 0.0 : lastLayers;
                layerBStart = first ? 1.0 : lastLayerB;
                // buildAgeStart carries over even on the first phase, where it is 0 after a reset.
                buildAgeStart = lastBuildAge;
            }
            switch (phase) {
                case "warn" -> {
                    // The build ramps over phaseTicks, or over 1200 ticks when none is given.
                    // Example: pt 600 and age 150 give 0.25.
                    double b = Math.min(1.0, Math.max(0.0, age / (pt > 0 ? pt : 1200)));
                    w = 0.0;
                    base = b;
                    layers = 1.0;
                    layerB = b;
                    buildAge = age;
                }
                case "land" -> {
                    // The type colors fade in over the phase; the layers fall away over 20 ticks.
                    w = TypeSkyMesh.ss(0, pt > 0 ? pt : 40.0, age);
                    base = 1.0;
                    layers = 1.0 - TypeSkyMesh.ss(0, 20.0, age);
                    layerB = 1.0;
                    // Build age continues from 1200, the warn phase's fallback length.
                    buildAge = 1200.0 + age;
                }
                case "live" -> {
                    w = 1.0;
                    base = 1.0;
                    layers = 0.0;
                    layerB = 1.0;
                    buildAge = 0.0;
                }
                case "fall", "leave" -> {
                    // Weight, base and layers scale from the values captured at phase entry, so
                    // fall and leave continue from wherever the previous phase stopped. Weight
                    // follows the phase length (fallback 100) and the build follows 40 ticks.
                    double k = 1.0 - TypeSkyMesh.ss(0, pt > 0 ? pt : 100.0, age);
                    double ease = 1.0 - TypeSkyMesh.ss(0, 40.0, age);
                    w = wStart * k;
                    base = baseStart * ease;
                    layers = layersStart * ease;
                    layerB = layerBStart;
                    buildAge = buildAgeStart + age;
                }
                default -> {
                    // Unknown phase names zero every weight.
                    w = base = layers = layerB = buildAge = 0.0;
                }
            }
            // Stored before fade is applied, so the next phase starts from unfaded values.
            lastW = w;
            lastBase = base;
            lastLayers = layers;
            lastLayerB = layerB;
            lastBuildAge = buildAge;
            double fade = WorldBossArenaState.fade(partial);
            w *= fade;
            base *= fade;
            layers *= fade;
            stage = WorldBossArenaState.stage();
            double sa = WorldBossArenaState.stageAge(partial);
            // Stage flare: 1.8 right at a stage change, about 1.28 at 15 ticks (1 + 0.8 ×
            // 0.5^1.5), and back to 1.0 from 30 ticks on.
            flare = (sa >= 0 && sa < 30.0) ? 1.0 + 0.8 * Math.pow(1.0 - sa / 30.0, 1.5) : 1.0;
            light();
        }

        /** Sky light tint, level and fog color for the current weights; the idle
         *  values when no type is active. */
        private void light() {
            double tr, tg, tb, lv, fr, fg, fb;
            if (type1 < 0) {
                tr = TypeSkyData.IDLE_SKY_TINT[0];
                tg = TypeSkyData.IDLE_SKY_TINT[1];
                tb = TypeSkyData.IDLE_SKY_TINT[2];
                lv = 0.5;
                fr = TypeSkyData.IDLE_FOG[0];
                fg = TypeSkyData.IDLE_FOG[1];
                fb = TypeSkyData.IDLE_FOG[2];
            } else {
                TypeSkyData.Type t = TypeSkyData.TYPES[type1];
                double[] tn = TINT_N[type1];
                double[] tf = t.fog;
                double tl = t.lightLevel;
                if (type2 >= 0) {
                    // Two types: average their tints, fog and light level.
                    TypeSkyData.Type s = TypeSkyData.TYPES[type2];
                    double mr = (t.lightTint[0] + s.lightTint[0]) * 0.5;
                    double mg = (t.lightTint[1] + s.lightTint[1]) * 0.5;
                    double mb = (t.lightTint[2] + s.lightTint[2]) * 0.5;
                    // Rescales the mean tint to the idle tint's luminance, the same rule used for
                    // TINT_N.
                    double kn = lum(TypeSkyData.IDLE_SKY_TINT) / (0.2126 * mr + 0.7152 * mg + 0.0722 * mb);
                    twinTint[0] = mr * kn;
                    twinTint[1] = mg * kn;
                    twinTint[2] = mb * kn;
                    tn = twinTint;
                    for (int i = 0; i < 3; i++) twinFog[i] = (t.fog[i] + s.fog[i]) * 0.5;
                    tf = twinFog;
                    tl = (t.lightLevel + s.lightLevel) * 0.5;
                }
                // The build leans a quarter of the way toward the type; the full weight rides above it.
                double kb = 0.25 * base;
                double br = TypeSkyData.IDLE_SKY_TINT[0] + (tn[0] - TypeSkyData.IDLE_SKY_TINT[0]) * kb;
                double bg = TypeSkyData.IDLE_SKY_TINT[1] + (tn[1] - TypeSkyData.IDLE_SKY_TINT[1]) * kb;
                double bbl = TypeSkyData.IDLE_SKY_TINT[2] + (tn[2] - TypeSkyData.IDLE_SKY_TINT[2]) * kb;
                // The idle light level of 0.5 drops toward 0.42 as the build completes; for
                // example, base 0.5 gives 0.46.
                double bl = 0.5 + (0.42 - 0.5) * base;
                tr = br + (tn[0] - br) * w;
                tg = bg + (tn[1] - bg) * w;
                tb = bbl + (tn[2] - bbl) * w;
                // Light level is also multiplied by the fifth value of the current stage's row,
                // scaled in by the event weight.
                lv = (bl + (tl - bl) * w) * (1.0 + (TypeSkyData.STAGES[stage][4] - 1.0) * w);
                // Fog leans in only once the build passes a third.
                double kf = 0.25 * TypeSkyMesh.ss(0.33, 1.0, base);
                double fbr = TypeSkyData.IDLE_FOG[0] + (tf[0] - TypeSkyData.IDLE_FOG[0]) * kf;
                double fbg = TypeSkyData.IDLE_FOG[1] + (tf[1] - TypeSkyData.IDLE_FOG[1]) * kf;
                double fbb = TypeSkyData.IDLE_FOG[2] + (tf[2] - TypeSkyData.IDLE_FOG[2]) * kf;
                fr = fbr + (tf[0] - fbr) * w;
                fg = fbg + (tf[1] - fbg) * w;
                fb = fbb + (tf[2] - fbb) * w;
            }
            tint[0] = (float) tr;
            tint[1] = (float) tg;
            tint[2] = (float) tb;
            // lightFactor is applied here, so a change reaches the lightmap at the next compute.
            level = (float) (lv * lightFactor);
            fog[0] = fr;
            fog[1] = fg;
            fog[2] = fb;
        }
    }

    static Weights weights(float partial) {
        Weights w = WEIGHTS;
        // Ticks fill the high bits and the sub-tick fraction fills the low 20 bits. Example: tick
        // 3 and partial 0.5 give 3145728 ^ 524287 = 3670015.
        long key = ((long) WorldBossArenaState.clientTicks() << 20)
                ^ (long) (partial * 1048575.0f);
        // A repeated key returns the cached snapshot without recomputing.
        if (key == w.key && w.valid) return w;
        w.key = key;
        w.valid = true;
        w.compute(partial);
        return w;
    }

    // --- layout anchors, read once ---

    private static void readAnchors() {
        if (anchorsRead) return;
        anchorsRead = true;
        JsonObject layout = WorldBossArenaState.layout();
        if (layout == null) return;
        JsonObject rift = layout.getAsJsonObject("rift");
        if (rift != null) {
            riftX = rift.get("x").getAsDouble();
            riftY = rift.get("y").getAsDouble();
            riftZ = rift.get("z").getAsDouble();
        }
        JsonObject holo = layout.getAsJsonObject("hologram");
        if (holo != null) {
            holoX = holo.get("x").getAsDouble();
            holoY = holo.get("y").getAsDouble();
            holoZ = holo.get("z").getAsDouble();
        }
        JsonObject conduits = layout.getAsJsonObject("conduits");
        if (conduits == null) return;
        for (int i = 0; i < TypeSkyData.ORDER.length; i++) {
            JsonElement entry = conduits.get(TypeSkyData.ORDER[i]);
            if (entry == null || !entry.isJsonObject()) continue;
            // Only x and z of base_center are kept; the middle value is not read.
            JsonArray baseCenter = entry.getAsJsonObject().getAsJsonArray("base_center");
            if (baseCenter == null || baseCenter.size() < 3) continue;
            BEACON_X[i] = baseCenter.get(0).getAsDouble();
            BEACON_Z[i] = baseCenter.get(2).getAsDouble();
            BEACON[i] = true;
        }
    }

    // --- color math ---

    private static double lum(double[] c) {
        // Weighted luminance; for example, pure green (0, 1, 0) gives 0.7152.
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** Vanilla's sky color at a fixed time of day, dimmed by the day-cycle brightness. */
    private static double[] vanillaSkyColor() {
        double dayFrac = 0.27208333333333334;
        dayFrac -= Math.floor(dayFrac);
        double eased = 0.5 - Math.cos(dayFrac * Math.PI) / 2.0;
        double tod = (dayFrac * 2.0 + eased) / 3.0;
        // The day-cycle brightness, clamped to [0, 1], scales the fixed base color.
        double dim = Math.min(1, Math.max(0, Math.cos(tod * Math.PI * 2) * 2 + 0.5));
        double[] c = TypeSkyData.rgb(0x4C2666);
        return new double[] {c[0] * dim, c[1] * dim, c[2] * dim};
    }

    /**
     * Forwards each vertex with its color to bb, which is non-null only inside build and upload.
     */
    private static final class Out implements SpiritSkyMesh.Sink {
        BufferBuilder bb;

        @Override
        public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            bb.addVertex(x, y, z).setColor(r, g, b, a);
        }
    }
}
