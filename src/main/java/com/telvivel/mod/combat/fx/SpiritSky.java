package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Dimension effects for the spirit world: this class owns the whole sky and suppresses
 * clouds, rain and snow.
 */
public final class SpiritSky extends DimensionSpecialEffects {
    /**
     * Registration key for these effects; onRegister binds this instance to it, so the dimension's
     * effects id must match.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("pokenomalies", "spirit_world");
    // Flat slate fog colour; the dimension has no sun of its own.
    static final Vec3 FOG = new Vec3(0.054901960784313725, 0.10196078431372549, 0.17254901960784313);

    /** Strength of the cold lightmap grade; it fades out as block light rises. */
    private static final float COLD_GRADE = 0.85f;
    /**
     * Tint channels normalised by their own Rec. 709 luminance, so the tint has luminance 1 and
     * the grade shifts hue without dimming. For 0.88/1.00/1.16, lum ≈ 0.986, giving about
     * 0.892/1.014/1.176.
     */
    private static final float COLD_R, COLD_G, COLD_B;
    static {
        final float r = 0.88f, g = 1.00f, b = 1.16f;
        final float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        COLD_R = r / lum;
        COLD_G = g / lum;
        COLD_B = b / lum;
    }

    /** Opaque dome, drawn without a depth test as the sky pass. */
    private static final RenderType DOME = RenderType.create("telvivel_spirit_sky_dome",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** Additive glow layer over the dome; the lightning transparency is SRC_ALPHA/ONE blending. */
    private static final RenderType GLOW = RenderType.create("telvivel_spirit_sky_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** Shader-path variants: a LEQUAL depth test against the far plane keeps geometry that is
     *  already drawn in front of the sky. Colour is written, depth is not. */
    private static final RenderType DOME_OVER = RenderType.create("telvivel_spirit_sky_dome_over",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Glow variant of DOME_OVER, with additive blending and the same far-plane LEQUAL test.
     */
    private static final RenderType GLOW_OVER = RenderType.create("telvivel_spirit_sky_glow_over",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** Handle to Iris's IrisApi.isShaderPackInUse(), resolved once; null when Iris is absent. */
    private static final MethodHandle IRIS_IN_USE = irisInUse();

    /** Feeds SpiritSkyMesh vertices into the current buffer builder. */
    private static final class Out implements SpiritSkyMesh.Sink {
        /**
         * Set by build() before each mesh is emitted and cleared after; vertex() must only be
         * called in between.
         */
        BufferBuilder bb;

        @Override public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            bb.addVertex(x, y, z).setColor(r, g, b, a);
        }
    }

    private static final Out OUT = new Out();
    /** A retained GPU mesh. build() only runs when the cadence asks for it, so most frames
     *  redraw this instead of re-tessellating. */
    static final class SkyPass {
        /**
         * Shared scratch matrix, so draw() is not reentrant and belongs on the render thread.
         */
        private static final Matrix4f MV = new Matrix4f();

        private VertexBuffer buffer;
        private boolean filled;

        void upload(BufferBuilder bb) {
            MeshData mesh = bb.build();
            // A builder with no vertices yields no mesh; the pass is then marked empty so draw()
            // skips it, while the GPU buffer is kept for reuse.
            if (mesh == null) { filled = false; return; }
            if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            buffer.bind();
            buffer.upload(mesh);
            VertexBuffer.unbind();
            filled = true;
        }

        void clear() {
            filled = false;
        }

        /** Draws the retained mesh with the current model view, times pose, plus an optional
         *  translation. */
        void draw(RenderType type, Matrix4f pose, double x, double y, double z) {
            // Nothing is drawn until a mesh has been uploaded, and nothing after free() or
            // clear().
            if (!filled || buffer == null) return;
            // Copies the global model view so that multiplying in the pose leaves RenderSystem's
            // matrix untouched.
            Matrix4f mv = MV.set(RenderSystem.getModelViewMatrix());
            if (pose != null) mv.mul(pose);
            if (x != 0 || y != 0 || z != 0) mv.translate((float) x, (float) y, (float) z);
            // The render type's state must be set before the draw and cleared after, or its depth,
            // blend and cull settings leak into later rendering.
            type.setupRenderState();
            buffer.bind();
            buffer.drawWithShader(mv, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            VertexBuffer.unbind();
            type.clearRenderState();
        }

        void free() {
            filled = false;
            // The field is detached before closing so that a second free() sees null and does not
            // close the buffer twice.
            VertexBuffer gone = buffer;
            if (gone == null) return;
            buffer = null;
            // GL objects may only be deleted on the render thread, so calls from other threads are
            // deferred to the client executor.
            if (RenderSystem.isOnRenderThread()) gone.close();
            else Minecraft.getInstance().execute(gone::close);
        }
    }

    private static final SkyPass DOME_PASS = new SkyPass();
    private static final SkyPass GLOW_PASS = new SkyPass();

    /** Decides when the retained sky mesh must be rebuilt: on a turn of the view, a change of
     *  field of view, a camera move, clock progress, a fog colour change, a key change, or at
     *  least every second frame. */
    static final class SkyCadence {
        /** Rebuild once the look direction has turned by more than two degrees. */
        private static final float COS_TURN = (float) Math.cos(Math.toRadians(2.0));
        /**
         * Rebuild once the view half-angle moves by more than one degree, as on a zoom or FOV
         * change.
         */
        private static final float HALF_STEP = (float) Math.toRadians(1.0);
        /**
         * Extra margin painted beyond the visible cone, so turns below the rebuild threshold do
         * not reveal unpainted sky.
         */
        private static final float VIEW_SLACK = (float) Math.toRadians(3.5);
        /**
         * Rebuild once the camera has moved more than a quarter block, compared as squared
         * distance.
         */
        private static final double MOVE_SQ = 0.25 * 0.25;
        /** Rebuild at least every 50 ms of sky time. */
        private static final double CLOCK_STEP = 0.05;

        private boolean valid;
        /** Frames since the last build; every second frame rebuilds regardless. */
        private int frames;
        /**
         * These hold the state of the last build, not of the last frame, so small changes add up
         * until one threshold is crossed.
         */
        private float lookX, lookY, lookZ, half;
        private double x, y, z, t;
        private float fogR, fogG, fogB;
        private int key;

        /** Half-angle of the view diagonal from the projection's m00/m11; falls back to a full
         *  sphere (pi) when these give no finite value. */
        static float halfAngle(Matrix4f projection) {
            // For a perspective projection, 1/m00 and 1/m11 are the tangents of the horizontal and
            // vertical half-angles. A zero entry gives an infinite tangent, which falls through to
            // pi.
            float tanH = 1f / Math.abs(projection.m00());
            float tanV = 1f / Math.abs(projection.m11());
            // Worked example: a 90° vertical FOV at aspect 1 gives tanH = tanV = 1, so atan(√2) ≈
            // 54.7° to the view corner.
            return Float.isFinite(tanH) && Float.isFinite(tanV)
                    ? (float) Math.atan(Math.sqrt(tanH * tanH + tanV * tanV)) : (float) Math.PI;
        }

        /** The painted angular window: the view half-angle plus slack; full spheres stay as they are. */
        static float viewHalf(float half) {
            return half >= (float) Math.PI ? half : half + VIEW_SLACK;
        }

        /** True when this frame must rebuild; the new build state is then recorded. */
        boolean due(float lookX, float lookY, float lookZ, float half, double x, double y, double z,
                    double t, float fogR, float fogG, float fogB, int key) {
            // Counted before the test, so with frames ≥ 2 a rebuild happens on at least every
            // second call even when nothing has changed.
            frames++;
            // The dot-product test assumes both look vectors are unit length. The clock test only
            // catches forward progress, which suffices because the sky clock never moves back.
            boolean changed = !valid || frames >= 2 || key != this.key
                    || lookX * this.lookX + lookY * this.lookY + lookZ * this.lookZ < COS_TURN
                    || Math.abs(half - this.half) > HALF_STEP
                    || sq(x - this.x) + sq(y - this.y) + sq(z - this.z) > MOVE_SQ
                    || t - this.t > CLOCK_STEP
                    || fogR != this.fogR || fogG != this.fogG || fogB != this.fogB;
            if (!changed) return false;
            valid = true;
            frames = 0;
            this.lookX = lookX;
            this.lookY = lookY;
            this.lookZ = lookZ;
            this.half = half;
            this.x = x;
            this.y = y;
            this.z = z;
            this.t = t;
            this.fogR = fogR;
            this.fogG = fogG;
            this.fogB = fogB;
            this.key = key;
            return true;
        }

        double builtX() {
            return x;
        }

        double builtY() {
            return y;
        }

        double builtZ() {
            return z;
        }

        void reset() {
            valid = false;
        }

        private static double sq(double v) {
            return v * v;
        }
    }

    private static final SkyCadence CADENCE = new SkyCadence();

    /** True when Iris says a shader pack is in use; false when Iris is absent or the call fails. */
    static boolean shadersOn() {
        // A null handle means Iris was not found when the class loaded; the call then costs
        // nothing.
        if (IRIS_IN_USE == null) return false;
        // invokeExact needs the exact ()boolean type, which the cast to boolean supplies.
        try { return (boolean) IRIS_IN_USE.invokeExact(); }
        catch (Throwable t) { return false; }
    }

    /** Looks up IrisApi reflectively; returns null when it cannot be resolved. */
    private static MethodHandle irisInUse() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // getInstance is static, so the receiver is null; the returned instance is then bound
            // into the handle.
            Object instance = api.getMethod("getInstance").invoke(null);
            return MethodHandles.publicLookup()
                    .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(instance);
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Shader-composite escape hatch ────────────────────────────────────────
    // Under a shader pack renderSky draws nothing; it only banks the frame's matrices, fog colour
    // and rebuild decision, and paintOverShaders later repaints the sky on the main target.
    // Gated on the same shadersOn() answer renderSky uses.
    private static final Matrix4f OVER_POSE = new Matrix4f();
    private static final Matrix4f OVER_PROJ = new Matrix4f();
    private static final Matrix4f SAVED_PROJ = new Matrix4f();
    private static final float[] OVER_FOG = new float[3];
    private static boolean overPending;
    private static boolean overRebuild;
    /** Set once a banked sky has been repainted. */
    private static boolean overPainted;

    /** True while a banked frame awaits its repaint and a repaint has happened before. */
    public static boolean paintsOverShaders() {
        // Gated on overPainted so nothing reports a repaint before the first one has actually
        // happened.
        return overPending && overPainted;
    }

    /** Repaints the banked sky on the main render target, restoring the projection and
     *  model view afterwards. No-op unless a frame was banked. */
    public static void paintOverShaders() {
        // Cleared up front, so each banked frame is repainted at most once.
        if (!overPending) return;
        overPending = false;
        overPainted = true;
        // The main target is bound without changing the viewport, so the viewport from the world
        // pass stays in place.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);

        SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        // The banked model view is passed as OVER_POSE, so the global model view is set to
        // identity to avoid applying it twice.
        RenderSystem.setProjectionMatrix(OVER_PROJ, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();
        // Resets any shader colour tint a shader pack may have left, since vertex colours are
        // multiplied by it.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Pin the sky to the far plane so the LEQUAL test keeps already-drawn geometry in front.
        GL11.glDepthRange(1.0, 1.0);

        // Same cadence policy as the vanilla path: only rebuild when renderSky asked for it.
        if (overRebuild) build(OVER_FOG[0], OVER_FOG[1], OVER_FOG[2]);
        DOME_PASS.draw(DOME_OVER, OVER_POSE, 0, 0, 0);
        GLOW_PASS.draw(GLOW_OVER, OVER_POSE, 0, 0, 0);

        // Depth range and matrices are restored in reverse order of setup; a skipped restore would
        // distort every later draw in the frame.
        GL11.glDepthRange(0.0, 1.0);
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(SAVED_PROJ, savedSorting);
    }

    private double skyT;
    private long lastNanos;
    private int lastLevel;
    private boolean started;

    /** Sky clock at which the current visit began; negative infinity until the first frame. */
    private double arrivalT = Double.NEGATIVE_INFINITY;

    public static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ID, new SpiritSky());
    }

    /**
     * The dimension is never foggy at any column.
     */
    @Override public boolean isFoggyAt(int x, int z) { return false; }
    public SpiritSky() {
        // Cloud height is NaN and the sky type is NONE, so the vanilla cloud and sky paths have
        // nothing to draw; renderSky paints the whole sky.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override public Vec3 getBrightnessDependentFogColor(Vec3 colour, float skyBrightness) { return FOG; }
    @Override public float[] getSunriseColor(float timeOfDay, float partialTick) { return null; }

    /**
     * Returns true in every branch, which tells the game to skip its own sky rendering.
     */
    @Override public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelView, Camera camera,
                                       Matrix4f projection, boolean foggy, Runnable setupFog) {
        // Foggy views and views hidden by fluids or blindness draw no sky.
        if (foggy || hidesSky(camera)) return true;

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The fog colour is an input to the cadence, so a fog change rebuilds the dome in the new
        // colour.
        float[] fog = RenderSystem.getShaderFogColor();
        double t = clock(level, partialTick);
        Vector3f look = camera.getLookVector();
        Vec3 position = camera.getPosition();
        float half = SkyCadence.halfAngle(projection);
        // A banked frame that was never repainted leaves the cadence stale; force a rebuild.
        if (overPending) CADENCE.reset();
        boolean wantsRebuild = CADENCE.due(look.x(), look.y(), look.z(), half,
                position.x, position.y, position.z, t, fog[0], fog[1], fog[2], 0);
        if (wantsRebuild) {
            // The mesh view is only updated on rebuild frames; between rebuilds the retained mesh
            // is redrawn under the current model view.
            SpiritSkyMesh.setView(look.x(), look.y(), look.z(), SkyCadence.viewHalf(half));
            SpiritSkyMesh.frame(t, position.x, position.z, arrivalT);
        }
        if (shadersOn()) {
            // Bank matrices and fog for the later repaint; draw nothing here. The matrices are
            // copied because the caller may change the same objects afterwards.
            OVER_POSE.set(modelView);
            // These are the matrices paintOverShaders restores for its draw.
            OVER_PROJ.set(projection);
            OVER_FOG[0] = fog[0];
            OVER_FOG[1] = fog[1];
            OVER_FOG[2] = fog[2];
            overRebuild = wantsRebuild;
            overPending = true;
            return true;
        }
        // Without shaders the sky is built and drawn in the normal sky pass, with depth testing
        // off.
        if (wantsRebuild) build(fog[0], fog[1], fog[2]);
        DOME_PASS.draw(DOME, modelView, 0, 0, 0);
        GLOW_PASS.draw(GLOW, modelView, 0, 0, 0);
        return true;
    }

    /** Tessellates the dome and glow meshes from SpiritSkyMesh with this frame's fog colour. */
    private static void build(float fogR, float fogG, float fogB) {
        // Each pass gets its own builder; the dome must be uploaded before begin() is called again
        // for the glow.
        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        SpiritSkyMesh.buildDome(OUT, fogR, fogG, fogB);
        DOME_PASS.upload(OUT.bb);
        OUT.bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        SpiritSkyMesh.buildGlow(OUT);
        GLOW_PASS.upload(OUT.bb);
        OUT.bb = null;
    }

    // No clouds, rain or snow in this dimension.
    @Override public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                                          double cameraX, double cameraY, double cameraZ,
                                          Matrix4f modelView, Matrix4f projection) {
        // Returning true here skips vanilla clouds.
        return true;
    }

    @Override public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lights,
                                               double x, double y, double z) {
        // Returning true here skips vanilla rain and snow rendering.
        return true;
    }

    /**
     * Returning true here skips the vanilla rain tick, so rain produces no splash particles or
     * sounds.
     */
    @Override public boolean tickRain(ClientLevel level, int ticks, Camera camera) { return true; }

    /**
     * Pulls lightmap colours toward a cold, desaturated tint. The grade is scaled by the
     * dimension's ambient light and fades out as block light rises.
     */
    @Override public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                               float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        float ambient = level.dimensionType().ambientLight();
        // Dimensions with no ambient light are left ungraded; this also keeps the divisor in the
        // share formula above zero.
        if (ambient <= 0.0f) return;

        float block = pixelX / 15.0f;
        // Bends block light so that torchlight only cancels the grade near full brightness: block
        // 0.5 gives lit 0.2, and block 1 gives lit 1.
        float lit = block / (4.0f - 3.0f * block);
        // Gives a share of 1 when there is no block light and 0 at full block light. For example,
        // ambient 0.5 and lit 0.2 give 0.4 / 0.6 ≈ 0.67.
        float dampedShare = ambient * (1.0f - lit) / Mth.lerp(ambient, lit, 1.0f);
        float share = COLD_GRADE * dampedShare;
        float luminance = 0.2126f * colors.x() + 0.7152f * colors.y() + 0.0722f * colors.z();
        // Each channel moves toward its greyscale value times the cold tint, by the fraction
        // share.
        colors.set(Mth.lerp(share, colors.x(), luminance * COLD_R),
                Mth.lerp(share, colors.y(), luminance * COLD_G),
                Mth.lerp(share, colors.z(), luminance * COLD_B));
    }

    /** Smoothed sky clock in seconds. It restarts when the level changes, advances by the
     *  render-frame delta, is damped toward the game clock, and never moves backward. */
    private double clock(ClientLevel level, float partialTick) {
        // Game time is counted in ticks, at 20 ticks per second.
        double target = ((double) level.getGameTime() + partialTick) / 20.0;
        long nanos = System.nanoTime();
        // The level's identity hash identifies the level, so switching levels restarts the clock.
        int id = System.identityHashCode(level);
        if (!started || id != lastLevel) {
            started = true;
            lastLevel = id;
            skyT = target;
            arrivalT = target;
            // Buffers built for the previous level are dropped so nothing of the old sky is drawn.
            freeBuffers(); // a new level starts with empty buffers
        } else {
            // Capped at a quarter second so that a stall or pause does not throw the clock
            // forward.
            double dt = Mth.clamp((nanos - lastNanos) / 1e9, 0, 0.25);
            double predicted = skyT + dt;
            double error = target - predicted;
            // Jump straight to the game clock when far ahead, otherwise ease toward it.
            double next = (error > 2.0) ? target : predicted + error * Math.min(1.0, dt * 2.0);
            // The clock never moves backward: if the game clock falls behind, the sky holds still
            // instead of rewinding.
            skyT = Math.max(skyT, next);
        }
        lastNanos = nanos;
        return skyT;
    }

    /** Lava, powder snow, blindness and darkness hide the sky. */
    private static boolean hidesSky(Camera camera) {
        FogType fluid = camera.getFluidInCamera();
        // These fog types cover the whole view, so drawing a sky would be wasted work.
        if (fluid == FogType.LAVA || fluid == FogType.POWDER_SNOW) return true;
        return camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS)
                || living.hasEffect(MobEffects.DARKNESS));
    }

    /** Resets the cadence, drops any banked frame and frees the GPU buffers, on the render
     *  thread if called from elsewhere. */
    static void freeBuffers() {
        CADENCE.reset();
        // A banked frame refers to buffers that are about to be freed, so it is dropped.
        overPending = false;
        DOME_PASS.free();
        GLOW_PASS.free();
    }

    /** Frees the sky's GPU resources. */
    public static void clearAll() {
        freeBuffers();
    }

    /** Frees every sky's buffers whenever a client level unloads. */
    @EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
    public static final class Buffers {
        private Buffers() {}

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            // Server-side level unloads are ignored; only the client holds these GPU buffers.
            if (!(event.getLevel() instanceof ClientLevel)) return;
            SpiritSky.freeBuffers();
            AnomalySky.freeBuffers();
            BossArenaSky.freeBuffers();
        }
    }
}
