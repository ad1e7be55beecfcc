package com.telvivel.mod.client.title;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.ARBParallelShaderCompile;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRParallelShaderCompile;
import org.slf4j.Logger;

/**
 * Draws the title screen's valley. Loading the shader source, compiling the
 * programs, allocating the targets and baking the lookup tables are spread
 * over frames, one step per call to {@link #render}. Once ready, the scene is
 * drawn at a reduced working resolution, which steps down when a frame takes
 * too long, and is then upscaled into the target.
 * <p>
 * {@link #restore} puts back the GL state the rest of the game expects after
 * every call that touched it.
 */
final class ValleyRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation SOURCE = ResourceLocation.fromNamespaceAndPath("telvivel", "shaders/valley/valley.glsl");

    /** Working resolution of the sky. The upscale stage resamples it to the screen. */
    static final float SCALE = 0.65F;

    /** The working resolutions the scene steps down through, starting at {@link #SCALE}. */
    private static final float[] TIERS = {SCALE, 0.5F, 0.4F, 0.3F};
    /** Past the last tier, the scene is redrawn only every this many frames. */
    private static final int LAST_TIER_EVERY = 3;
    /** Average milliseconds a frame of the scene may take before the tier is lowered. */
    private static final float BUDGET_MS = 6.0F;
    /** Frames drawn after the bake before timing starts. */
    private static final int WARMUP_FRAMES = 10;
    /** Frames averaged for each verdict. */
    private static final int SAMPLES = 30;
    /** Size of the ground, material, height and light tables. */
    private static final int TEX_W = 3072;
    private static final int TEX_H = 4096;
    private static final int NOISE = 256;
    private static final int CLOUD = 1024;
    private static final int LEDGE = 1024;
    private static final float FADE_SECONDS = 0.8F;

    private static final String VERTEX = """
            #version 150
            out vec2 vUv;
            void main() { vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2); vUv = p; gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }
            """;
    /** Vertex stage for the skinned actors, with up to 128 bones. */
    private static final String ACTOR_VERTEX = """
            #version 150
            in vec3 Position;
            in vec2 texCoord;
            in vec3 inputNormal;
            in ivec4 BoneIDs;
            in vec4 BoneWeights;
            uniform mat4 uBones[%d];
            uniform mat4 uModel;
            uniform mat4 uViewProj;
            uniform vec3 uEye;
            uniform vec3 uOriginKm;
            uniform vec2 uUvOffset;
            uniform vec2 uUvScale;
            uniform float uUvRotation;
            out vec2 vUv;
            out vec3 vNrm;
            out vec3 vPosKm;
            out vec2 vTex;
            out float vDistKm;
            void main() {
                mat4 S = uBones[BoneIDs.x] * BoneWeights.x + uBones[BoneIDs.y] * BoneWeights.y
                       + uBones[BoneIDs.z] * BoneWeights.z + uBones[BoneIDs.w] * BoneWeights.w;
                vec4 wp = uModel * (S * vec4(Position, 1.0));
                vNrm = mat3(uModel) * (mat3(S) * inputNormal);
                vPosKm = uOriginKm + wp.xyz * 0.001;
                vDistKm = length(wp.xyz - uEye) * 0.001;
                float rc = cos(uUvRotation), rs = sin(uUvRotation);
                vec2 t0 = vec2(0.75 * uUvScale.x * (-rc + rs + 1.0) + uUvOffset.x,
                               -0.5 * uUvScale.y * (rs - rc + 1.0) + 1.0 - uUvOffset.y - uUvScale.y);
                vTex = mat2(rc, rs, -rs, rc) * (vec2(texCoord.x, 1.0 - texCoord.y) * uUvScale) + t0;
                vUv = vec2(0.0);
                gl_Position = uViewProj * wp;
            }
            """.formatted(128);

    /** The actor's vertex attributes, bound to locations in this order. */
    static final String[] ACTOR_ATTRIBUTES = {"Position", "texCoord", "inputNormal", "BoneIDs", "BoneWeights"};

    private static final int P_NOISE = 0;
    private static final int P_CLOUD = 1;
    private static final int P_GROUND = 2;
    private static final int P_MATERIAL = 3;
    private static final int P_HEIGHT = 4;
    private static final int P_LIGHT = 5;
    private static final int P_LEDGE = 6;
    private static final int P_SCENE = 7;
    private static final int P_UPSCALE = 8;
    private static final int P_DEPTH = 9;
    private static final int P_OVER = 10;
    /** Defines selecting each program's stage in the shared source, indexed by the P_ constants. */
    private static final String[] PASSES = {"PASS_NOISE", "PASS_CLOUD", "PASS_GROUND", "PASS_MATERIAL", "PASS_HEIGHT", "PASS_LIGHT", "PASS_LEDGE", "PASS_SCENE", "PASS_UPSCALE", "PASS_DEPTH", "PASS_OVER"};

    /** Tokens shared by the KHR and ARB parallel shader compile extensions. */
    private static final int GL_MAX_SHADER_COMPILER_THREADS = 0x91B0;
    private static final int GL_COMPLETION_STATUS = 0x91B1;

    private enum State {IDLE, LOADING, COMPILING, ALLOCATING, BAKING, READY, FAILED}

    private State state = State.IDLE;

    // Compilation.
    private CompletableFuture<String> source;
    private String body;
    private int vertexShader;
    private final int[] programs = new int[PASSES.length];
    private final int[] fragments = new int[PASSES.length];
    /** Uniform locations, cached per program and name. */
    private final java.util.Map<Integer, java.util.Map<String, Integer>> locations = new java.util.HashMap<>();

    /** The program the actors are drawn with, kept apart from the passes; 0 if it failed to build. */
    private int actorProgram;
    private int actorVertex;
    private int actorFragment;
    /** Fragment stages compiled so far, out of {@link #PASSES}. */
    private int compiled;
    /** Allocation steps done so far. */
    private int allocated;
    /** Whether the programs' link status has been checked. */
    private boolean verified;
    /** The driver's compiler thread limit from before parallel compilation was turned on, or -1. */
    private int savedCompilerThreads = -1;

    /** The vertex array every pass draws its attributeless triangle with. */
    private int vao;

    // Targets.
    private int tNoise;
    private int tCloud;
    private int tLedge;
    private int tGround;
    private int tMat;
    private int tHeight;
    private int tLight;
    /** The frame the scene is drawn into, at the current tier's scale of the viewport. */
    private int tScene;
    private int fNoise;
    private int fCloud;
    private int fLedge;
    private int fGround;
    private int fMat;
    private int fHeight;
    private int fLight;
    private int fScene;
    /** The size the scene target was made for, so a resize rebuilds it. */
    private int sceneW;
    private int sceneH;

    /** Which table the bake is filling and how many of its rows are done. */
    private int bakeStage;
    private int bakeRow;

    /** Fade-in progress, from 0 once ready up to 1. */
    private float shown;
    /** How far down the working resolution has been stepped. Only ever increases. */
    private int tier;
    /** The query timing the scene, and what the current samples add up to. */
    private int timerQuery;
    private boolean timerPending;
    private int timedSamples;
    private double timedMs;
    /** Set once the cost has been measured and found to fit the budget; timing stops then. */
    private boolean timerSettled;
    /** Whether timer queries are available (GL 3.3 or ARB_timer_query); null until checked. */
    private Boolean timerSupported;
    /** Frames timed-eligible since the bake finished, so the first ones are skipped. */
    private int readyFrames;
    /** Frame counter for redrawing the scene every {@link #LAST_TIER_EVERY} frames past the last tier. */
    private int frame;
    /** Values for the uBlobA and uBlobB uniforms, three vec4 each. */
    private final float[] blobA = new float[12];
    private final float[] blobB = new float[12];

    /** The next texture unit to bind a sampler to, starting over for every program. */
    private int unit;

    boolean failed() {
        return state == State.FAILED;
    }

    /** The fade-in progress, 0 until the valley is ready. */
    float shown() {
        return state == State.READY ? shown : 0.0F;
    }

    void setContactBlobs(float[] a, float[] b) {
        System.arraycopy(a, 0, blobA, 0, Math.min(a.length, blobA.length));
        System.arraycopy(b, 0, blobB, 0, Math.min(b.length, blobB.length));
    }

    /** Advances loading by one step, or draws the valley into target once it is ready. */
    void render(float t, float mouseX, float mouseY, float dt, int target, int[] vp) {
        if (state == State.FAILED) return;
        RenderSystem.assertOnRenderThread();
        State at = state;
        if (at == State.IDLE || at == State.LOADING || at == State.COMPILING) {
            try {
                switch (at) {
                    case IDLE -> load();
                    case LOADING -> receive();
                    default -> compileNext();
                }
            } catch (Throwable e) {
                fail(at, e);
            }
            return;
        }
        // A zero or negative viewport, as when the window is minimized, skips allocating, baking
        // and drawing, since the scene target would have no size. The loading steps above go on,
        // because they need no viewport.
        if (vp[2] <= 0 || vp[3] <= 0) return;
        try {
            switch (at) {
                case ALLOCATING -> allocateNext();
                case BAKING -> bakeNext();
                case READY -> {
                    shown = Math.min(1.0F, shown + dt / FADE_SECONDS);
                    draw(t, mouseX, mouseY, vp, target);
                }
                default -> {
                }
            }
        } catch (Throwable e) {
            fail(at, e);
        } finally {
            // This runs even when a step failed, so the framebuffer, viewport, blend and program
            // the game expects are always put back.
            restore(vp, target);
        }
    }

    // -- Compilation ----------------------------------------------------------

    private void load() {
        state = State.LOADING;
        // The source text stays in memory across dispose, so a restart does not read it again
        // unless forgetSource has dropped it.
        if (body != null) return;
        source = CompletableFuture.supplyAsync(() -> {
            try {
                Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(SOURCE);
                if (res.isEmpty()) throw new IllegalStateException("missing " + SOURCE);
                try (InputStream in = res.get().open()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, Util.backgroundExecutor());
    }

    private void receive() {
        if (body == null) {
            // Waiting here is polled once per frame and never joins an unfinished future, so the
            // render thread does not block on the resource read.
            if (source == null || !source.isDone()) return;
            body = source.join();
            source = null;
        }
        compiled = 0;
        state = State.COMPILING;
    }

    /**
     * Submits the next program for compilation and linking without waiting on
     * it; the actor program comes after the passes. Link status is checked
     * later, in {@link #verifyPrograms}.
     */
    private void compileNext() {
        if (compiled < PASSES.length) {
            // Parallel compilation is turned on only before the first pass. The driver's own limit
            // is put back in verifyPrograms or in dispose.
            if (compiled == 0) parallelCompile(true);
            if (vertexShader == 0) {
                vertexShader = submitShader(GL20.GL_VERTEX_SHADER, VERTEX);
            }
            // Every pass compiles the same source, and a single define picks which stage it
            // contains. The version line has to come before that define.
            int fs = submitShader(GL20.GL_FRAGMENT_SHADER, "#version 150\n#define " + PASSES[compiled] + "\n" + body);
            int p = GL20.glCreateProgram();
            GL20.glAttachShader(p, vertexShader);
            GL20.glAttachShader(p, fs);
            // The output is bound before linking, because the binding only takes effect at link
            // time.
            GL30.glBindFragDataLocation(p, 0, "fragColor");
            GL20.glLinkProgram(p);
            fragments[compiled] = fs;
            programs[compiled] = p;
            compiled++;
            return;
        }
        if (actorProgram == 0) {
            actorVertex = submitShader(GL20.GL_VERTEX_SHADER, ACTOR_VERTEX);
            actorFragment = submitShader(GL20.GL_FRAGMENT_SHADER, "#version 150\n#define PASS_ACTOR\n" + body);
            int p = GL20.glCreateProgram();
            GL20.glAttachShader(p, actorVertex);
            GL20.glAttachShader(p, actorFragment);
            // The attributes are bound before linking, so that their locations follow the order of
            // ACTOR_ATTRIBUTES, from 0 to 4.
            for (int i = 0; i < ACTOR_ATTRIBUTES.length; i++) GL20.glBindAttribLocation(p, i, ACTOR_ATTRIBUTES[i]);
            GL30.glBindFragDataLocation(p, 0, "fragColor");
            GL20.glLinkProgram(p);
            actorProgram = p;
            return;
        }
        allocated = 0;
        state = State.ALLOCATING;
    }

    private static int submitShader(int type, String src) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        return s;
    }

    /** Whether the driver supports KHR or ARB parallel shader compilation. */
    private static boolean hasParallelCompile() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.GL_KHR_parallel_shader_compile || caps.GL_ARB_parallel_shader_compile;
    }

    /**
     * Lets the driver use as many compiler threads as it likes, remembering the
     * previous limit, or puts that limit back.
     */
    private void parallelCompile(boolean on) {
        if (!hasParallelCompile()) return;
        if (on) {
            // The limit is saved only once, so turning this on a second time does not overwrite
            // the saved value with -1.
            if (savedCompilerThreads < 0) savedCompilerThreads = GL11.glGetInteger(GL_MAX_SHADER_COMPILER_THREADS);
            // A value of -1 lets the driver pick its own number of compiler threads.
            maxCompilerThreads(-1);
        } else if (savedCompilerThreads >= 0) {
            maxCompilerThreads(savedCompilerThreads);
            savedCompilerThreads = -1;
        }
    }

    private static void maxCompilerThreads(int n) {
        if (GL.getCapabilities().GL_KHR_parallel_shader_compile) {
            KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(n);
        } else {
            ARBParallelShaderCompile.glMaxShaderCompilerThreadsARB(n);
        }
    }

    /** True once every program has finished compiling, without waiting on one. */
    private boolean programsComplete() {
        // Without the extension, a completion query is not available. Treating the programs as
        // complete makes the link status check below wait on the driver instead.
        if (!hasParallelCompile()) return true;
        for (int p : programs) {
            if (GL20.glGetProgrami(p, GL_COMPLETION_STATUS) != GL11.GL_TRUE) return false;
        }
        return actorProgram == 0 || GL20.glGetProgrami(actorProgram, GL_COMPLETION_STATUS) == GL11.GL_TRUE;
    }

    /** Checks every program's link status once; a failed pass throws, a failed actor program is dropped. */
    private void verifyPrograms() {
        // The driver's thread limit is put back on every call, even when the programs have already
        // been verified.
        parallelCompile(false);
        if (verified) return;
        for (int i = 0; i < programs.length; i++) {
            int p = programs[i];
            int fs = fragments[i];
            if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
                String log = GL20.glGetShaderInfoLog(fs).strip() + ' ' + GL20.glGetProgramInfoLog(p).strip();
                throw new IllegalStateException(PASSES[i] + " failed to build: " + log.strip());
            }
            // A fragment stage is freed once its program has linked, and its slot is set to 0 so
            // that dispose does not delete it a second time. The vertex stage is shared by every
            // pass and stays until dispose.
            GL20.glDetachShader(p, fs);
            GL20.glDeleteShader(fs);
            fragments[i] = 0;
            // A location cache is created only for programs that linked. location() assumes one
            // exists for any program it is given.
            locations.put(p, new java.util.HashMap<>());
        }
        // The actor program is optional: failing it only drops the actors.
        if (actorProgram != 0 && GL20.glGetProgrami(actorProgram, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
            String log = GL20.glGetShaderInfoLog(actorVertex).strip() + ' ' + GL20.glGetShaderInfoLog(actorFragment).strip() + ' ' + GL20.glGetProgramInfoLog(actorProgram).strip();
            LOGGER.warn("[TelviVel] Title valley actors unavailable, PASS_ACTOR failed to build: {}", log.strip());
            GL20.glDeleteProgram(actorProgram);
            actorProgram = 0;
        }
        deleteActorShaders();
        verified = true;
    }

    private void deleteActorShaders() {
        if (actorVertex != 0) GL20.glDeleteShader(actorVertex);
        if (actorFragment != 0) GL20.glDeleteShader(actorFragment);
        actorFragment = 0;
        actorVertex = 0;
    }

    // -- Allocation -----------------------------------------------------------

    /** Allocates one target per call, then moves on to baking once the programs are built. */
    private void allocateNext() {
        if (allocated == 0) {
            while (GL11.glGetError() != GL11.GL_NO_ERROR) ;
            vao = GL30.glGenVertexArrays();
        }
        switch (allocated) {
            case 0 -> fNoise = framebuffer(tNoise = texture(NOISE, NOISE, GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, true));
            case 1 -> fCloud = framebuffer(tCloud = texture(CLOUD, CLOUD, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, true));
            case 2 -> fLedge = framebuffer(tLedge = texture(LEDGE, LEDGE, GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, false));
            case 3 -> fGround = framebuffer(tGround = texture(TEX_W, TEX_H, GL30.GL_R32F, GL11.GL_RED, GL11.GL_FLOAT, false));
            case 4 -> fMat = framebuffer(tMat = texture(TEX_W, TEX_H, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, false));
            case 5 -> fHeight = framebuffer(tHeight = texture(TEX_W, TEX_H, GL30.GL_R32F, GL11.GL_RED, GL11.GL_FLOAT, false));
            case 6 -> fLight = framebuffer(tLight = texture(TEX_W, TEX_H, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, false));
            // Cases 0 to 6 each allocate one table per call. After that, this branch is reached on
            // every frame until the programs have finished compiling.
            default -> {
                // Polled, so the render thread never blocks on the compiler.
                if (!programsComplete()) return;
                verifyPrograms();
                bakeStage = 0;
                bakeRow = 0;
                state = State.BAKING;
                return;
            }
        }
        int err = GL11.glGetError();
        if (err != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("GL error 0x" + Integer.toHexString(err) + " allocating the terrain");
        }
        allocated++;
    }

    private static int texture(int w, int h, int internal, int format, int type, boolean repeat) {
        int t = GlStateManager._genTexture();
        GlStateManager._bindTexture(t);
        // The texture is allocated without any data. The bake passes fill it in later.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, w, h, 0, format, type, (ByteBuffer) null);
        if (repeat) {
            int level = 0;
            int lw = w, lh = h;
            // Every mip level is allocated down to 1 by 1, so the texture is complete once
            // glGenerateMipmap runs. For example, 256 by 256 gives levels 1 to 8.
            while (lw > 1 || lh > 1) {
                lw = Math.max(1, lw >> 1);
                lh = Math.max(1, lh >> 1);
                level++;
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, internal, lw, lh, 0, format, type, (ByteBuffer) null);
            }
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, level);
        }
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        int wrap = repeat ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE;
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
        return t;
    }

    private static int framebuffer(int texture) {
        int f = GL30.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("terrain framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        return f;
    }

    /** Creates the scene target at the current tier's scale, recreating it when that size changes. */
    private void ensureSceneTarget(int w, int h) {
        // The tier is clamped to the last scale, so the extra tier past the end keeps scale 0.3
        // and differs only in how often the scene is redrawn.
        float scale = TIERS[Math.min(tier, TIERS.length - 1)];
        // Each side is at least one pixel. For example, at tier 0 a 1920 by 1080 viewport gives a
        // 1248 by 702 scene target.
        int sw = Math.max(1, Math.round(w * scale));
        int sh = Math.max(1, Math.round(h * scale));
        // The target is rebuilt both when the window is resized and when the tier drops, since
        // both change the computed size.
        if (tScene != 0 && sw == sceneW && sh == sceneH) return;
        deleteSceneTarget();
        tScene = texture(sw, sh, GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, false);
        fScene = framebuffer(tScene);
        sceneW = sw;
        sceneH = sh;
    }

    /**
     * The order the tables are baked in. Material and height read the ground,
     * height also reads material, and light reads height.
     */
    private static final int[] BAKE_PASS = {P_NOISE, P_CLOUD, P_LEDGE, P_GROUND, P_MATERIAL, P_HEIGHT, P_LIGHT};
    /** Rows drawn per bake call for each stage of {@link #BAKE_PASS}. */
    private static final int[] BAKE_ROWS = {256, 256, 1024, 96, 256, 4096, 192};

    /** Fills a scissored band of rows of the current table, so the bake is spread over frames. */
    private void bakeNext() {
        prepare();
        int p = BAKE_PASS[bakeStage];
        int w = bakeSize(p, true);
        int h = bakeSize(p, false);
        // The last band of a table may be shorter than the others. For example, 1024 rows at 96
        // per call take 11 calls, and the last call draws only 64 rows.
        int rows = Math.min(BAKE_ROWS[bakeStage], h - bakeRow);
        int prog = programs[p];

        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bakeTarget(p));
        GlStateManager._viewport(0, 0, w, h);
        use(prog);
        // uTexSize is always set to the full table size, even for the smaller noise, cloud and
        // ledge tables.
        uniform(prog, "uTexSize", (float) TEX_W, (float) TEX_H);
        if (p == P_MATERIAL || p == P_HEIGHT) sampler(prog, "uGround", tGround);
        if (p == P_HEIGHT) sampler(prog, "uMat", tMat);
        if (p == P_LIGHT) sampler(prog, "uHeight", tHeight);

        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(0, bakeRow, w, rows);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GlStateManager._disableScissorTest();

        bakeRow += rows;
        if (bakeRow < h) return;
        // The repeating tables get their mipmaps once fully drawn.
        if (p == P_NOISE) mipmaps(tNoise);
        if (p == P_CLOUD) mipmaps(tCloud);
        bakeRow = 0;
        bakeStage++;
        if (bakeStage >= BAKE_PASS.length) {
            // The fade starts from 0 each time a bake finishes, including a bake after release().
            shown = 0.0F;
            state = State.READY;
        }
    }

    private static int bakeSize(int p, boolean width) {
        return switch (p) {
            case P_NOISE -> NOISE;
            case P_CLOUD -> CLOUD;
            case P_LEDGE -> LEDGE;
            default -> width ? TEX_W : TEX_H;
        };
    }

    private int bakeTarget(int p) {
        return switch (p) {
            case P_NOISE -> fNoise;
            case P_CLOUD -> fCloud;
            case P_GROUND -> fGround;
            case P_MATERIAL -> fMat;
            case P_HEIGHT -> fHeight;
            case P_LEDGE -> fLedge;
            default -> fLight;
        };
    }

    private static void mipmaps(int texture) {
        // Unit 0 is made active before binding the texture, because the mip filter change and the
        // mipmap generation act on whichever texture is bound there.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(texture);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
    }

    // -- Rendering ------------------------------------------------------------

    /** Draws the scene at the working resolution, then upscales it into target, fading it in. */
    private void draw(float t, float mouseX, float mouseY, int[] vp, int target) {
        int w = vp[2];
        int h = vp[3];
        prepare();
        ensureSceneTarget(w, h);
        // Past the last tier, the scene is only redrawn every LAST_TIER_EVERY frames.
        if (tier < TIERS.length || frame++ % LAST_TIER_EVERY == 0) {
            boolean timed = beginTiming();
            drawScene(t, mouseX, mouseY);
            if (timed) GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        }

        int up = programs[P_UPSCALE];
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target);
        GlStateManager._viewport(vp[0], vp[1], w, h);
        use(up);
        sampler(up, "uScene", tScene);
        uniform(up, "uSrcRes", (float) sceneW, (float) sceneH);
        uniform(up, "uRes", (float) w, (float) h);
        // Once fully shown, blending is left off because prepare() disabled it, and the upscale
        // overwrites the target.
        if (shown < 1.0F) {
            // Fade in with a smoothstep of shown, through the constant blend alpha.
            GL14.glBlendColor(0.0F, 0.0F, 0.0F, shown * shown * (3.0F - 2.0F * shown));
            GlStateManager._enableBlend();
            // The alpha factors ZERO and ONE leave the target's own alpha unchanged while the
            // color is faded in.
            GlStateManager._blendFuncSeparate(GL14.GL_CONSTANT_ALPHA, GL14.GL_ONE_MINUS_CONSTANT_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    private void drawScene(float t, float mouseX, float mouseY) {
        int scene = programs[P_SCENE];
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fScene);
        GlStateManager._viewport(0, 0, sceneW, sceneH);
        use(scene);
        uniform(scene, "uTexSize", (float) TEX_W, (float) TEX_H);
        uniform(scene, "uRes", (float) sceneW, (float) sceneH);
        uniform(scene, "uTime", t);
        uniform(scene, "uMouse", mouseX, mouseY);
        uniform(scene, "uDebug", 0.0F);
        sampler(scene, "uHeight", tHeight);
        sampler(scene, "uGround", tGround);
        sampler(scene, "uMat", tMat);
        sampler(scene, "uLight", tLight);
        sampler(scene, "uCloud", tCloud);
        sampler(scene, "uLedge", tLedge);
        sampler(scene, "uNoise", tNoise);
        uniform4(scene, "uBlobA", blobA);
        uniform4(scene, "uBlobB", blobB);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /**
     * Starts timing the scene once warmed up, and lowers the tier when the
     * averaged cost exceeds the budget. Returns whether a query was begun.
     */
    private boolean beginTiming() {
        // Timing stops for good once settled or once the tier has run past the last entry, so the
        // tier can only step down. The first WARMUP_FRAMES eligible frames are skipped and not
        // timed.
        if (timerSettled || tier >= TIERS.length || ++readyFrames <= WARMUP_FRAMES) return false;
        if (timerSupported == null) {
            GLCapabilities caps = GL.getCapabilities();
            timerSupported = caps.OpenGL33 || caps.GL_ARB_timer_query;
        }
        if (!timerSupported) return false;
        // Only one query is ever in flight. Its result is read on a later frame, so each sample
        // belongs to an earlier frame than the one being started.
        if (timerPending) {
            // Skip the frame rather than stall until the previous result is available.
            if (GL15.glGetQueryObjecti(timerQuery, GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) return false;
            timerPending = false;
            // The result is in nanoseconds. For example, 30 samples adding up to 240 ms average 8
            // ms, which is over the 6 ms budget, so the tier is lowered once and a new set of
            // samples begins.
            timedMs += GL33.glGetQueryObjecti64(timerQuery, GL15.GL_QUERY_RESULT) / 1.0e6;
            // A verdict is taken once SAMPLES frames have been timed.
            if (++timedSamples >= SAMPLES) {
                double avg = timedMs / timedSamples;
                timedMs = 0.0;
                timedSamples = 0;
                if (avg <= BUDGET_MS) {
                    timerSettled = true;
                    return false;
                }
                tier++;
                LOGGER.info("[TelviVel] Title valley took {} ms per frame; lowering its quality to step {}",
                        String.format("%.1f", avg), tier);
                // This is the step past the last tier. No further query is started and timing ends
                // here.
                if (tier >= TIERS.length) return false;
            }
        }
        if (timerQuery == 0) timerQuery = GL15.glGenQueries();
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, timerQuery);
        timerPending = true;
        return true;
    }

    /** The program to draw the actors with, or 0 until ready or if it failed to build. */
    int actorProgram() {
        return state == State.READY ? actorProgram : 0;
    }

    /** The cloud texture, or 0 while it is not allocated. */
    int cloudTexture() {
        return tCloud;
    }

    /**
     * This uses the same smoothstep as the blend alpha in draw(). For example, a progress of 0.5
     * gives 0.5, and 0.25 gives about 0.16.
     */
    float fadeWeight() {
        float s = shown();
        return s * s * (3.0F - 2.0F * s);
    }

    /**
     * Writes the scene's depth inside each of the first n scissor boxes in
     * blocks, given as x, y, width and height, without touching color.
     */
    void drawDepth(int w, int h, int[] blocks, int n) {
        if (state != State.READY || tScene == 0) return;
        prepare();
        GlStateManager._colorMask(false, false, false, false);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL11.GL_ALWAYS);
        GlStateManager._depthMask(true);

        int p = programs[P_DEPTH];
        use(p);
        sampler(p, "uScene", tScene);
        uniform(p, "uSrcRes", (float) sceneW, (float) sceneH);
        uniform(p, "uRes", (float) w, (float) h);
        // These near and far values have to match whatever depth the scene pass stores, or the
        // written depth will not line up with the game's geometry.
        uniform(p, "uNearFar", ValleyCamera.NEAR_M, ValleyCamera.FAR_M);

        GlStateManager._enableScissorTest();
        for (int i = 0; i < n; i++) {
            GlStateManager._scissorBox(blocks[i * 4], blocks[i * 4 + 1], blocks[i * 4 + 2], blocks[i * 4 + 3]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }
        GlStateManager._disableScissorTest();

        // The depth function is reset to LEQUAL afterwards. Depth testing and the depth mask are
        // left as set above.
        GlStateManager._depthFunc(GL11.GL_LEQUAL);
        GlStateManager._colorMask(true, true, true, true);
    }

    /** Draws the given texture through the over pass into the bound framebuffer. */
    void drawOver(int texture) {
        if (state != State.READY) return;
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableScissorTest();
        GlStateManager._disableCull();
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._glBindVertexArray(vao);
        int p = programs[P_OVER];
        use(p);
        sampler(p, "uScene", texture);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    private void prepare() {
        GlStateManager._disableBlend();
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableScissorTest();
        GlStateManager._disableCull();
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._glBindVertexArray(vao);
    }

    private void use(int program) {
        GlStateManager._glUseProgram(program);
        // Sampler units are counted again from 0 for each program, in the order sampler() is
        // called.
        unit = 0;
    }

    private int location(int program, String name) {
        Map<String, Integer> m = locations.get(program);
        Integer loc = m.get(name);
        if (loc == null) {
            loc = GL20.glGetUniformLocation(program, name);
            // Missing uniforms are cached as -1 too, so the driver is asked about each name only
            // once per program.
            m.put(name, loc);
        }
        return loc;
    }

    private void uniform(int program, String name, float v) {
        int loc = location(program, name);
        if (loc >= 0) GL20.glUniform1f(loc, v);
    }

    private void uniform(int program, String name, float x, float y) {
        int loc = location(program, name);
        if (loc >= 0) GL20.glUniform2f(loc, x, y);
    }

    private void uniform4(int program, String name, float[] v) {
        int loc = location(program, name);
        if (loc >= 0) GL20.glUniform4fv(loc, v);
    }

    private void sampler(int program, String name, int texture) {
        int loc = location(program, name);
        // A sampler the driver optimized out takes no texture unit.
        if (loc < 0) return;
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texture);
        GL20.glUniform1i(loc, unit);
        unit++;
    }

    /** Puts back the framebuffer, viewport and the state the rest of the game expects. */
    static void restore(int[] vp, int target) {
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target);
            GlStateManager._viewport(vp[0], vp[1], vp[2], vp[3]);
            GlStateManager._disableScissorTest();
            GlStateManager._enableCull();
            // The constant blend color is cleared because the fade sets it.
            GL14.glBlendColor(0.0F, 0.0F, 0.0F, 0.0F);
            GlStateManager._enableBlend();
            GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
            GlStateManager._glBindVertexArray(0);
            BufferUploader.invalidate();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        } catch (Throwable e) {
            // Best effort; the program is still reset below.
        }
        try {
            ShaderInstance shader = GameRenderer.getPositionTexColorShader();
            if (shader != null) {
                shader.clear();
            } else {
                GlStateManager._glUseProgram(0);
            }
        } catch (Throwable t) {
            GlStateManager._glUseProgram(0);
        }
    }

    private void fail(State at, Throwable e) {
        LOGGER.warn("[TelviVel] Title valley unavailable (failed while {}), using the plain sky",
                at.name().toLowerCase(), e);
        dispose();
        state = State.FAILED;
    }

    /** Frees the targets but keeps the programs, so they are allocated and baked again on the next render. */
    void release() {
        RenderSystem.assertOnRenderThread();
        // Before allocation has started, there are no targets to free, so release falls back to a
        // full dispose.
        if (state != State.ALLOCATING && state != State.BAKING && state != State.READY) {
            dispose();
            return;
        }
        releaseMemory();
        allocated = 0;
        state = State.ALLOCATING;
    }

    void forgetSource() {
        body = null;
    }

    /** Deletes every GL object and starts over from idle, unless the valley has failed. */
    void dispose() {
        RenderSystem.assertOnRenderThread();
        parallelCompile(false);
        // Cancelling does not stop a read already in progress, but the result is dropped because
        // source is set to null.
        if (source != null) source.cancel(false);
        source = null;
        for (int i = 0; i < programs.length; i++) {
            if (programs[i] != 0) GL20.glDeleteProgram(programs[i]);
            if (fragments[i] != 0) GL20.glDeleteShader(fragments[i]);
            programs[i] = 0;
            fragments[i] = 0;
        }
        if (actorProgram != 0) GL20.glDeleteProgram(actorProgram);
        actorProgram = 0;
        if (timerQuery != 0) GL15.glDeleteQueries(timerQuery);
        timerQuery = 0;
        timerPending = false;
        deleteActorShaders();
        locations.clear();
        if (vertexShader != 0) GL20.glDeleteShader(vertexShader);
        vertexShader = 0;
        verified = false;
        releaseMemory();
        // A failed valley stays failed after dispose, so render() does nothing from then on.
        if (state != State.FAILED) state = State.IDLE;
    }

    private void releaseMemory() {
        deleteSceneTarget();
        // Copies of the handles are taken so that one loop can free them all. The fields are set
        // to 0 below.
        int[] fbos = {fNoise, fCloud, fLedge, fGround, fMat, fHeight, fLight};
        for (int f : fbos) {
            if (f != 0) GlStateManager._glDeleteFramebuffers(f);
        }
        int[] textures = {tNoise, tCloud, tLedge, tGround, tMat, tHeight, tLight};
        for (int t : textures) {
            if (t != 0) GlStateManager._deleteTexture(t);
        }
        fLight = 0;
        fHeight = 0;
        fMat = 0;
        fGround = 0;
        fLedge = 0;
        fCloud = 0;
        fNoise = 0;
        tLight = 0;
        tHeight = 0;
        tMat = 0;
        tGround = 0;
        tLedge = 0;
        tCloud = 0;
        tNoise = 0;
        if (vao != 0) GlStateManager._glDeleteVertexArrays(vao);
        vao = 0;
        shown = 0.0F;
    }

    private void deleteSceneTarget() {
        if (fScene != 0) GlStateManager._glDeleteFramebuffers(fScene);
        if (tScene != 0) GlStateManager._deleteTexture(tScene);
        tScene = 0;
        fScene = 0;
        sceneH = 0;
        sceneW = 0;
    }
}
