/*
 * Renders a scripted scene with its own GL shader programs into offscreen targets and composites
 * the graded picture into the game's main framebuffer. upload turns a meshed scene into a Stage of
 * GPU buffers (block layers, cloud boxes, a star field and a streamed debris buffer) and release
 * frees it again, while the renderer itself owns only the programs, the render targets and the
 * shadow map. Each drawSet call builds camera matrices for time t, optionally renders a sun shadow
 * map, draws sky, opaque blocks and debris, lets the cast draw against that depth, adds
 * translucent blocks and clouds, then runs god rays, fog and haze, depth of field, bloom and the
 * final grade. Programs compile on first need, targets are rebuilt only when the picture size
 * changes, and any throwable frees the renderer's GPU objects and leaves it failed for good.
 * restore runs after every draw attempt so the game's GL state is put back on success and on
 * failure.
 */
package com.telvivel.mod.cutscene.theater;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.telvivel.mod.cutscene.scene.Scene;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Draws Wick's Tale scenes with the renderer's own GL programs: a shadow pass, the sky and stars,
 * the block layers, clouds and debris, then a post stage (god rays, fog and haze, depth of field,
 * bloom and the final grade) into the main framebuffer. Any failure switches the renderer off.
 */
final class StageRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Depth range of the scene projection. */
    static final float NEAR = 0.1f;
    /**
     * Also handed to the depth-of-field pass as uNearFar, so its depth linearisation matches this
     * projection.
     */
    static final float FAR = 3000f;

    /**
     * Edge of the square depth-only shadow map in texels; the shadow pass sets its viewport to
     * this size.
     */
    private static final int SHADOW_SIZE = 2048;
    /**
     * Sent unchanged to the block program as uEmissive on every block uniform upload.
     */
    private static final float EMISSIVE = 2.2f;
    /**
     * Alpha cut for the cutout layer, applied in both the block pass and the shadow pass so leaves
     * cast the same holes they show.
     */
    private static final float CUTOUT = 0.5f;

    /**
     * Bound as uSunTex and uMoonTex by celestialUniforms for both the sky and the occlusion
     * programs.
     */
    private static final ResourceLocation SUN = ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    private static final ResourceLocation MOON = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");

    /**
     * Read once per stage in buildClouds; only its alpha decides where cloud boxes go.
     */
    private static final ResourceLocation CLOUDS = ResourceLocation.withDefaultNamespace("textures/environment/clouds.png");

    /**
     * Attribute layout shared by the block and shadow programs, in the order bound by
     * {@link #blockLayout()}.
     */
    private static final String[] BLOCK_ATTRIBUTES = {"aPos", "aUv", "aColor", "aNormal", "aLight", "aSway"};

    /** Width of one cloud cell in blocks; every opaque texel of the cloud texture becomes one box. */
    private static final int CLOUD_CELL = 12;
    /**
     * Six floats per star: position xyz, then color rgb.
     */
    private static final int STAR_STRIDE = 24;

    /**
     * NEW until ensurePrograms runs; READY after every program compiled; FAILED is terminal
     * because dispose never resets it.
     */
    private enum State { NEW, READY, FAILED }

    /**
     * Starts NEW; ensurePrograms and fail are the only places that change it, plus dispose, which
     * returns it to NEW unless it is FAILED.
     */
    private State state = State.NEW;

    /**
     * Draws the solid, cutout, debris, translucent and cloud geometry; its uniforms are set by
     * blockUniforms.
     */
    private TheaterGl.Program block;
    private TheaterGl.Program shadow;
    private TheaterGl.Program sky;
    private TheaterGl.Program stars;
    /**
     * Renders sun and moon occlusion into the half-size occTex, which rays then reads.
     */
    private TheaterGl.Program occ;
    private TheaterGl.Program rays;
    private TheaterGl.Program fog;
    private TheaterGl.Program dof;
    private TheaterGl.Program bright;
    private TheaterGl.Program blur;
    private TheaterGl.Program fin;

    /**
     * Vertex array with no buffers attached, bound for every three-vertex screen pass; created
     * with the programs and freed in dispose.
     */
    private int quadVao;

    // Full-resolution targets (width x height of the scene framebuffer).
    private int width;
    private int height;
    /**
     * Receives the sky, blocks, cast, translucent layer and clouds; its depth texture is sampled
     * again by occ, fog and dof.
     */
    private int sceneFbo;
    private int sceneColor;
    private int sceneDepth;
    /**
     * Fog output and, when depth of field is off, the frame fed to bloom and the grade.
     */
    private int aFbo;
    private int aTex;
    /**
     * Depth-of-field output; used as the frame only when the scene has a Dof.
     */
    private int bFbo;
    private int bTex;

    // Half-sized chain (width / 2, height / 2).
    private int occFbo;
    /**
     * Occlusion result that the rays pass blurs radially into raysTex.
     */
    private int occTex;
    private int raysFbo;
    private int raysTex;
    /**
     * h1 holds the bright pass and the second half-size blur; h2 holds the first, horizontal blur.
     */
    private int h1Fbo;
    private int h1Tex;
    private int h2Fbo;
    private int h2Tex;

    // Quarter-sized chain for the wide bloom.
    private int q1Fbo;
    /**
     * q1 holds the horizontal quarter-size blur, q2 the vertical one; q2Tex is the wide bloom read
     * by the final pass.
     */
    private int q1Tex;
    private int q2Fbo;
    private int q2Tex;

    // One depth-only shadow map, created once and rebuilt for every frame with a sun.
    private int shadowFbo;
    /**
     * Sampled as uShadowMap by the block program even when no shadow pass ran that frame; uShadows
     * tells the shader whether to use it.
     */
    private int shadowTex;

    /**
     * The tale lights, refilled in place for every frame drawn.
     */
    private final TaleLights lights = new TaleLights();

    /**
     * Everything one scene needs on the GPU: a VAO/VBO per layer (0 solid, 1 cutout, 2 translucent),
     * the baked cloud field and star field, and a dynamic region for the scene's moving debris which
     * is rewritten for every frame drawn.
     */
    static final class Stage {
        /**
         * The scene whose camera, sky, rig, post settings and debris are read on every draw of
         * this stage.
         */
        final Scene scene;
        final int[] vao = new int[3];
        final int[] vbo = new int[3];
        /**
         * Vertex counts per layer; a zero count or zero VAO makes drawLayer skip the layer.
         */
        final int[] count = new int[3];
        int cloudVao;
        int cloudVbo;
        int cloudCount;
        int starVao;
        int starVbo;
        int starCount;
        int debrisVao;
        int debrisVbo;
        /**
         * Native memory sized for every debris piece at once; rewritten by fillDebris each frame
         * and freed only in release.
         */
        ByteBuffer debris;

        Stage(Scene scene) {
            this.scene = scene;
        }
    }

    /**
     * Once true it stays true, since dispose keeps FAILED and nothing else resets the state.
     */
    boolean failed() {
        return state == State.FAILED;
    }

    /**
     * Builds the programs ahead of the first scene, so compiling does not stall a running scene.
     */
    void warm() {
        // Any compile failure here goes through fail, so a later drawSet returns false at once
        // instead of retrying.
        ensurePrograms();
    }

    /**
     * Compiles at most once: NEW tries to build, READY answers true, FAILED answers false without
     * touching GL.
     */
    private boolean ensurePrograms() {
        if (state != State.NEW) {
            return state == State.READY;
        }
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // Empty include list for shaders that need no shared GLSL files.
        String[] none = new String[0];
        String[] sway = {"sway.glsl"};
        String[] common = {"common.glsl"};
        String[] celestial = {"common.glsl", "celestial.glsl"};
        try {
            // Block and shadow programs get explicit attribute names in the order blockLayout
            // binds indices 0 to 5; the screen passes name none.
            block = TheaterGl.program(rm, "block", "block.vsh", sway, "block.fsh", common, BLOCK_ATTRIBUTES);
            shadow = TheaterGl.program(rm, "shadow", "shadow.vsh", sway, "shadow.fsh", none, BLOCK_ATTRIBUTES);
            sky = TheaterGl.program(rm, "sky", "quad.vsh", none, "sky.fsh", celestial);
            // Stars bind aPos to index 0 and aColor to index 1, matching the two attributes
            // buildStars sets up.
            stars = TheaterGl.program(rm, "stars", "stars.vsh", none, "stars.fsh", common, "aPos", "aColor");
            occ = TheaterGl.program(rm, "occ", "quad.vsh", none, "occ.fsh", celestial);
            rays = TheaterGl.program(rm, "rays", "quad.vsh", none, "rays.fsh", none);
            fog = TheaterGl.program(rm, "fog", "quad.vsh", none, "fog.fsh", common);
            dof = TheaterGl.program(rm, "dof", "quad.vsh", none, "dof.fsh", none);
            bright = TheaterGl.program(rm, "bright", "quad.vsh", none, "bright.fsh", common);
            blur = TheaterGl.program(rm, "blur", "quad.vsh", none, "blur.fsh", none);
            fin = TheaterGl.program(rm, "final", "quad.vsh", none, "final.fsh", common);
            // Created last so that it exists only when every program compiled; READY thus implies
            // quadVao is non-zero.
            quadVao = GlStateManager._glGenVertexArrays();
            state = State.READY;
            return true;
        } catch (Throwable e) {
            fail("building its programs", e);
            return false;
        }
    }

    /**
     * Rebuilds only when no targets exist yet or the requested size differs from the stored width
     * and height.
     */
    private void ensureTargets(int w, int h) {
        if (sceneFbo != 0 && w == width && h == height) {
            return;
        }
        deleteTargets();
        // Half and quarter sizes round down but never reach zero: a width of 3 gives half 1 and
        // quarter max(1, 0) = 1.
        int hw = Math.max(1, w / 2);
        int hh = Math.max(1, h / 2);
        int qw = Math.max(1, w / 4);
        int qh = Math.max(1, h / 4);
        sceneColor = TheaterGl.colorTexture(w, h, GL11.GL_RGBA8);
        sceneDepth = TheaterGl.depthTexture(w, h, false);
        sceneFbo = TheaterGl.framebuffer(sceneColor, sceneDepth);
        // Post targets use 16-bit float color so fog, rays and bloom can carry values above 1
        // before the final grade.
        aFbo = TheaterGl.framebuffer(aTex = TheaterGl.colorTexture(w, h, GL30.GL_RGBA16F), 0);
        bFbo = TheaterGl.framebuffer(bTex = TheaterGl.colorTexture(w, h, GL30.GL_RGBA16F), 0);
        occFbo = TheaterGl.framebuffer(occTex = TheaterGl.colorTexture(hw, hh, GL30.GL_RGBA16F), 0);
        raysFbo = TheaterGl.framebuffer(raysTex = TheaterGl.colorTexture(hw, hh, GL30.GL_RGBA16F), 0);
        h1Fbo = TheaterGl.framebuffer(h1Tex = TheaterGl.colorTexture(hw, hh, GL30.GL_RGBA16F), 0);
        h2Fbo = TheaterGl.framebuffer(h2Tex = TheaterGl.colorTexture(hw, hh, GL30.GL_RGBA16F), 0);
        q1Fbo = TheaterGl.framebuffer(q1Tex = TheaterGl.colorTexture(qw, qh, GL30.GL_RGBA16F), 0);
        q2Fbo = TheaterGl.framebuffer(q2Tex = TheaterGl.colorTexture(qw, qh, GL30.GL_RGBA16F), 0);
        // The shadow map has a fixed size, so it survives resizes and is created only the first
        // time targets are built.
        if (shadowFbo == 0) {
            shadowFbo = TheaterGl.framebuffer(0, shadowTex = TheaterGl.depthTexture(SHADOW_SIZE, SHADOW_SIZE, true));
        }
        // Stored last, so a throw part-way through leaves width and height at zero from
        // deleteTargets and the next call rebuilds everything.
        width = w;
        height = h;
    }

    // Geometry upload

    Stage upload(Scene scene, SceneMesher.Mesh mesh) {
        // Uploads each non-empty layer into its own VAO and VBO, then builds clouds, stars and the
        // debris buffer; the caller owns the returned stage and must pass it to release.
        Stage st = new Stage(scene);
        try {
            for (int i = 0; i < 3; i++) {
                // A layer with no vertices or no data keeps vao 0 and count 0, which drawLayer
                // treats as nothing to draw.
                if (mesh.vertices[i] == 0 || mesh.data[i] == null) {
                    continue;
                }
                st.vao[i] = GlStateManager._glGenVertexArrays();
                st.vbo[i] = GlStateManager._glGenBuffers();
                GlStateManager._glBindVertexArray(st.vao[i]);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, st.vbo[i]);
                // glBufferData copies the mesh bytes into the buffer, which is why the mesh can be
                // freed right after the loop.
                GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, mesh.data[i], GL15.GL_STATIC_DRAW);
                blockLayout();
                st.count[i] = mesh.vertices[i];
            }
        } finally {
            // The mesh is freed even if a GL call throws, so its native memory never outlives this
            // call.
            mesh.free();
        }

        Scene.Sky sk = scene.sky();
        if (sk != null && sk.clouds() != null) {
            buildClouds(st, sk.clouds());
        }
        if (sk != null && sk.stars() != null && sk.stars().count() > 0) {
            buildStars(st, sk.stars());
        }
        // The debris buffer is sized once for the total piece count across all debris groups,
        // since every piece might be placed in the same frame.
        if (!scene.debris().isEmpty()) {
            int pieces = 0;
            for (Scene.Debris d : scene.debris()) {
                pieces += d.pieces();
            }
            // 24 vertices of 36 bytes per box.
            st.debris = MemoryUtil.memAlloc(pieces * 24 * SceneMesher.STRIDE);
            st.debrisVao = GlStateManager._glGenVertexArrays();
            st.debrisVbo = GlStateManager._glGenBuffers();
            GlStateManager._glBindVertexArray(st.debrisVao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, st.debrisVbo);
            // Allocates storage of the full capacity without data; fillDebris fills it each frame
            // with glBufferSubData from offset 0.
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, st.debris.capacity(), GL15.GL_STREAM_DRAW);
            blockLayout();
        }
        GlStateManager._glBindVertexArray(0);
        // VAOs were bound behind the game's back, so its buffer uploader is told to forget what it
        // believes is bound.
        BufferUploader.invalidate();
        return st;
    }

    /** Binds the 36-byte block vertex in {@link #BLOCK_ATTRIBUTES} order. */
    private static void blockLayout() {
        // Offsets follow the vertex written by box: 12 bytes position, 8 bytes uv, 4 color bytes,
        // 4 normal bytes, 4 light bytes and a 4-byte sway float.
        int s = SceneMesher.STRIDE;
        attribute(0, 3, GL11.GL_FLOAT, false, s, 0);
        attribute(1, 2, GL11.GL_FLOAT, false, s, 12);
        // Color is four unsigned bytes normalised to 0..1; box writes alpha as 255.
        attribute(2, 4, GL11.GL_UNSIGNED_BYTE, true, s, 20);
        // Normal is three signed bytes normalised to -1..1; the fourth byte at offset 27 is
        // padding.
        attribute(3, 3, GL11.GL_BYTE, true, s, 24);
        // Light is two unsigned bytes normalised to 0..1; bytes 30 and 31 are padding.
        attribute(4, 2, GL11.GL_UNSIGNED_BYTE, true, s, 28);
        attribute(5, 1, GL11.GL_FLOAT, false, s, 32);
    }

    /**
     * Enables the index and points it at the currently bound ARRAY_BUFFER, so the VBO must be
     * bound before this is called.
     */
    private static void attribute(int index, int size, int type, boolean normalized, int stride, long offset) {
        GlStateManager._enableVertexAttribArray(index);
        GlStateManager._vertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    /**
     * Builds the cloud field from the vanilla cloud texture: every opaque texel in the scene's window
     * of the texture becomes one untextured box of one cell's width on the cloud plane.
     */
    private void buildClouds(Stage st, Scene.Clouds c) {
        // A missing cloud texture leaves the stage without clouds rather than failing the upload.
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        Optional<Resource> res = rm.getResource(CLOUDS);
        if (res.isEmpty()) {
            return;
        }
        ByteBuffer buf = null;
        // Both the stream and the native image are closed when the block ends, including on the
        // early return.
        try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
            int iw = img.getWidth();
            int ih = img.getHeight();
            int cells = 0;
            // First pass only counts opaque texels so the vertex buffer can be allocated at its
            // exact size.
            for (int i = 0; i < c.size()[0]; i++) {
                for (int j = 0; j < c.size()[1]; j++) {
                    if (opaque(img, iw, ih, c.from()[0] + i, c.from()[1] + j)) {
                        cells++;
                    }
                }
            }
            // With no opaque texel, buf stays null, nothing is allocated and cloudCount stays 0,
            // so no cloud draw happens.
            if (cells == 0) {
                return;
            }
            // Example: a 3 by 2 window with four opaque texels allocates 4 * 24 * 36 = 3456 bytes
            // and yields 96 vertices.
            buf = MemoryUtil.memAlloc(cells * 24 * SceneMesher.STRIDE);
            int color = c.color();
            // Each box is half a cell wide on each side, so neighbouring cells touch edge to edge;
            // the half height of 2 makes boxes four blocks tall.
            float half = CLOUD_CELL * 0.5f;
            for (int i = 0; i < c.size()[0]; i++) {
                for (int j = 0; j < c.size()[1]; j++) {
                    if (opaque(img, iw, ih, c.from()[0] + i, c.from()[1] + j)) {
                        // Box centers step by CLOUD_CELL from the scene origin; the sprite is
                        // null, so uv stays 0 and the clouds are drawn with uTextured 0.
                        box(buf, (float) c.origin()[0] + i * CLOUD_CELL, (float) c.y(), (float) c.origin()[1] + j * CLOUD_CELL,
                                half, 2f, half, null, color, null);
                    }
                }
            }
            // flip sets the limit to the bytes written so glBufferData uploads exactly the boxes.
            buf.flip();
            st.cloudCount = cells * 24;
            st.cloudVao = GlStateManager._glGenVertexArrays();
            st.cloudVbo = GlStateManager._glGenBuffers();
            GlStateManager._glBindVertexArray(st.cloudVao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, st.cloudVbo);
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
            blockLayout();
        } catch (Exception e) {
            LOGGER.warn("[TelviVel] Wick's Tale: no clouds for scene {}", st.scene.id(), e);
        } finally {
            // The CPU copy is freed whether or not the upload succeeded, since the VBO holds its
            // own copy.
            if (buf != null) {
                MemoryUtil.memFree(buf);
            }
        }
    }

    private static boolean opaque(NativeImage img, int w, int h, int x, int y) {
        // floorMod wraps the window around the texture: x = -1 on a 256-wide image reads column
        // 255.
        int px = Math.floorMod(x, w);
        int py = Math.floorMod(y, h);
        // The top byte of the packed pixel is alpha; 128 or more counts as opaque, so
        // half-transparent texels make no cloud.
        return (img.getPixelRGBA(px, py) >>> 24) >= 128;
    }

    /**
     * Lays out the star field from the scene's seed: points are drawn in the unit cube, kept when
     * inside the unit sphere and above the minimum height, and projected onto a dome of radius 950
     * with a random brightness. The attempt count is capped so a narrow band cannot loop forever.
     */
    private void buildStars(Stage st, Scene.Stars s) {
        // Allocates room for the requested count; when the attempt cap runs out early, fewer stars
        // are written and starCount reflects that.
        int n = s.count();
        ByteBuffer buf = MemoryUtil.memAlloc(n * STAR_STRIDE);
        try {
            // The seed is reduced to 32 bits and a zero state is replaced by 1.
            long seed = s.seed() & 0xFFFFFFFFL;
            if (seed == 0L) {
                seed = 1L;
            }
            long[] state = {seed};
            int made = 0;
            // Each star may take up to 1000 attempts on average; a minimum height near 1 rejects
            // almost every point and would otherwise spin.
            int guard = n * 1000;
            while (made < n && guard-- > 0) {
                double x = next(state) * 2.0 - 1.0;
                // y is drawn from [0, 1) rather than [-1, 1), so every star lies on the upper half
                // of the dome.
                double y = next(state);
                double z = next(state) * 2.0 - 1.0;
                double l2 = x * x + y * y + z * z;
                // Rejecting points outside the unit sphere before normalising spreads directions
                // evenly; the second test drops stars whose sine of elevation is below minHeight.
                if (l2 > 1.0 || y / Math.sqrt(l2) < s.minHeight()) {
                    continue;
                }
                double l = Math.sqrt(l2);
                buf.putFloat((float) (x / l * 950.0)).putFloat((float) (y / l * 950.0))
                        .putFloat((float) (z / l * 950.0));
                // Brightness is in [0.4, 1.8); blue is scaled by 1.05, giving each star a slight
                // cool tint.
                float b = (float) (0.4 + next(state) * 1.4);
                buf.putFloat(b).putFloat(b).putFloat(b * 1.05f);
                made++;
            }
            buf.flip();
            // The actual number written, which may be below count when attempts ran out.
            st.starCount = made;
            st.starVao = GlStateManager._glGenVertexArrays();
            st.starVbo = GlStateManager._glGenBuffers();
            GlStateManager._glBindVertexArray(st.starVao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, st.starVbo);
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
            // The star VAO has only position at index 0 and color at index 1, matching the
            // attribute names given to the stars program.
            attribute(0, 3, GL11.GL_FLOAT, false, STAR_STRIDE, 0);
            attribute(1, 3, GL11.GL_FLOAT, false, STAR_STRIDE, 12);
        } finally {
            // Freed after glBufferData has copied it; unlike buildClouds, GL errors here propagate
            // to the caller of upload.
            MemoryUtil.memFree(buf);
        }
    }

    /**
     * A 32-bit linear congruential step; returns the new state as a value in [0, 1).
     */
    private static double next(long[] s) {
        // The state is kept to 32 bits by masking, so it always lies in [0, 2^32).
        s[0] = (s[0] * 0x19660DL + 0x3C6EF35FL) & 0xFFFFFFFFL;
        // Dividing by 2^32 maps the state into [0, 1); the single-element array lets the caller
        // keep the state between calls.
        return s[0] / 4294967296.0;
    }

    // Mesh emission

    /** One box of 24 block vertices, optionally rotated and textured with a sprite. */
    private static void box(ByteBuffer buf, float cx, float cy, float cz, float hx, float hy, float hz,
                            Matrix3f rot, int color, TextureAtlasSprite sprite) {
        // Each row is one face: outward normal, then the axis that corner k[0] moves along, then
        // the axis for k[1].
        float[][] faces = {
                {1, 0, 0, 0, 0, -1, 0, 1, 0},
                {-1, 0, 0, 0, 0, 1, 0, 1, 0},
                {0, 1, 0, 1, 0, 0, 0, 0, -1},
                {0, -1, 0, 1, 0, 0, 0, 0, 1},
                {0, 0, 1, 1, 0, 0, 0, 1, 0},
                {0, 0, -1, -1, 0, 0, 0, 1, 0},
        };
        // Corners go counter-clockwise in face space, giving the quad order the sequential quad
        // index buffer expects.
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (float[] f : faces) {
            n.set(f[0], f[1], f[2]);
            // The normal is rotated with the same matrix as the positions so lighting follows the
            // tumbling box.
            if (rot != null) {
                n.mul(rot);
            }
            for (float[] k : corners) {
                // Corner = normal + k0 * first axis + k1 * second axis, scaled per axis; on the +X
                // face corner (-1, -1) gives (hx, -hy, hz).
                p.set((f[0] + f[3] * k[0] + f[6] * k[1]) * hx,
                        (f[1] + f[4] * k[0] + f[7] * k[1]) * hy,
                        (f[2] + f[5] * k[0] + f[8] * k[1]) * hz);
                if (rot != null) {
                    p.mul(rot);
                }
                // u maps k0 from -1..1 to 0..1 and v flips k1 so the top edge samples v 0 of the
                // sprite; without a sprite both stay 0.
                float u = sprite == null ? 0f : sprite.getU((k[0] + 1f) / 2f);
                float v = sprite == null ? 0f : sprite.getV((1f - k[1]) / 2f);
                buf.putFloat(cx + p.x).putFloat(cy + p.y).putFloat(cz + p.z)
                        .putFloat(u).putFloat(v);
                // RGB is taken from bits 16, 8 and 0 of color; alpha is always 255.
                buf.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) -1);
                // Normal components are scaled to signed bytes in -127..127, followed by one
                // padding byte.
                buf.put((byte) Math.round(n.x * 127f)).put((byte) Math.round(n.y * 127f))
                        .put((byte) Math.round(n.z * 127f)).put((byte) 0);
                // Light bytes 255 and 0, then two padding bytes, filling the 4-byte light slot.
                buf.put((byte) -1).put((byte) 0).put((byte) 0).put((byte) 0);
                // Sway 0 keeps these boxes still under the wind terms of the block and shadow
                // programs.
                buf.putFloat(0f);
            }
        }
    }

    // Frame orchestration

    /** Draws one set piece as a stage. Returns false when the stage cannot be drawn. */
    boolean drawSet(Stage st, double t, TheaterCast cast) {
        // Draw order per frame: shadow map, sky, opaque layers and debris, cast, translucent layer
        // and clouds, then the post chain into the main framebuffer.
        if (!ensurePrograms()) {
            return false;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // A zero-sized main target, for example while minimised, is reported as undrawable without
        // touching the failure state.
        if (main.width <= 0 || main.height <= 0) {
            return false;
        }
        // The picture area within the main framebuffer; the scene targets are sized to it.
        int[] picture = TaleCamera.picture(main.width, main.height);
        // picture holds x, y, width and height; the offset is used only when the final pass sets
        // its viewport.
        int w = picture[2];
        int h = picture[3];
        try {
            ensureTargets(w, h);
            Scene s = st.scene;
            TaleCamera.Shot shot = TaleCamera.sample(s.camera(), t);
            double[] ax = new double[9];
            // Fills ax with the three camera axes from position, look-at point and roll.
            TaleCamera.axes(shot.pos(), shot.at(), shot.roll(), ax);
            double[] eye = shot.pos();

            // JOML's 16-argument set is column-major, so ax[0..2], ax[3..5] and ax[6..8] become
            // the rows and rot turns world directions into view space.
            Matrix4f rot = new Matrix4f().set(
                    (float) ax[0], (float) ax[3], (float) ax[6], 0f,
                    (float) ax[1], (float) ax[4], (float) ax[7], 0f,
                    (float) ax[2], (float) ax[5], (float) ax[8], 0f,
                    0f, 0f, 0f, 1f);
            // The view matrix rotates after moving the eye to the origin, giving view = rot *
            // translate(-eye).
            Matrix4f view = new Matrix4f(rot).translate((float) -eye[0], (float) -eye[1], (float) -eye[2]);
            Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(shot.fov()), (float) w / h, NEAR, FAR);
            Matrix4f viewProj = new Matrix4f(proj).mul(view);
            // Leaving out the translation means unprojecting a screen point gives a world-space
            // direction from the eye, which the sky and occlusion passes need.
            Matrix4f invViewProjRot = new Matrix4f(proj).mul(rot).invert();

            Scene.Post post = s.post();
            float exposure = (float) post.exposure();
            // Wind strength is sampled at t; clock scales t by the wind speed and drives sway
            // animation in both the shadow and block programs.
            float wind = (float) s.wind().strength().sample(t);
            float clock = (float) (t * s.wind().speed());
            Scene.Sun sun = s.rig().sun();
            Vector3f sunDir = new Vector3f((float) sun.dir()[0], (float) sun.dir()[1], (float) sun.dir()[2]).normalize();
            // Null for a sun with no intensity; the shadow pass is then skipped and the block
            // program gets uShadows 0.
            Matrix4f shadowMat = shadowMatrix(sun, sunDir);
            // GL texture id of the block atlas, sampled as uAtlas by the block and shadow
            // programs.
            int atlas = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getId();
            // Refills the shared light arrays before blockUniforms reads them, and before the cast
            // receives them.
            lights.at(s, t);

            if (shadowMat != null) {
                shadowPass(st, shadowMat, atlas, clock, wind);
            }

            // Pass 1: the sky dome - it owns the framebuffer and leaves depth at the far plane.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, sceneFbo);
            GlStateManager._viewport(0, 0, w, h);
            GlStateManager._colorMask(true, true, true, true);
            GlStateManager._depthMask(true);
            GlStateManager._clearColor(0f, 0f, 0f, 1f);
            GlStateManager._clearDepth(1.0);
            // Depth is cleared to 1.0, the far plane; the sky does not write depth, so everything
            // later passes the LEQUAL test against it.
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
            // Runs with depth test and depth writes off, so sky and stars never hide geometry.
            skyPass(st, eye, invViewProjRot, viewProj, exposure, h);

            // Pass 2: opaque geometry - solid, cutout, then the per-frame debris.
            GlStateManager._enableDepthTest();
            // LEQUAL lets the cast and later passes draw surfaces at exactly the depth already
            // written.
            GlStateManager._depthFunc(GL11.GL_LEQUAL);
            GlStateManager._depthMask(true);
            GlStateManager._enableCull();
            GlStateManager._disableBlend();
            // Binds the block program and every uniform it needs; uAlphaCut is then changed
            // between layers without rebinding.
            blockUniforms(st, viewProj, shadowMat, sunDir, exposure, clock, wind, atlas);
            block.set("uAlphaCut", 0f);
            drawLayer(st.vao[0], st.count[0]);
            // Solid geometry discards nothing, cutout discards below CUTOUT alpha, debris below
            // 0.1.
            block.set("uAlphaCut", CUTOUT);
            drawLayer(st.vao[1], st.count[1]);
            if (st.debris != null) {
                // Debris is rebuilt every frame from time t; the returned count may be below
                // capacity when pieces are not placed.
                int n = fillDebris(st, t);
                block.set("uAlphaCut", 0.1f);
                drawLayer(st.debrisVao, n);
            }
            GlStateManager._glBindVertexArray(0);
            // VAO 0 is bound and the uploader reset before the cast draws, so its own buffer
            // binding is not confused by ours.
            BufferUploader.invalidate();

            // The cast draws against the same depth the block pass wrote.
            cast.drawSet(new View(proj, rot, eye), t, sunDir, fillDir(s), lights);

            // Restore the scene state for the translucent layer and the clouds.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, sceneFbo);
            // The cast may leave any framebuffer, viewport and program bound, so the scene target
            // and block state are set again here.
            GlStateManager._viewport(0, 0, w, h);
            GlStateManager._enableDepthTest();
            GlStateManager._depthFunc(GL11.GL_LEQUAL);
            // Translucent geometry tests against depth but does not write it, so layers behind one
            // another still blend.
            GlStateManager._depthMask(false);
            GlStateManager._enableCull();
            GlStateManager._enableBlend();
            // Color uses straight alpha blending; alpha uses ONE and ONE_MINUS_SRC_ALPHA so
            // coverage accumulates in the target.
            GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Called again because the cast may have changed the program and samplers since the
            // opaque pass.
            blockUniforms(st, viewProj, shadowMat, sunDir, exposure, clock, wind, atlas);

            // Pass 3: translucent decor and the drifting cloud field.
            block.set("uAlphaCut", 0f);
            // The translucent layer draws with no alpha cut, relying on blending alone.
            drawLayer(st.vao[2], st.count[2]);
            if (st.cloudCount > 0) {
                Scene.Clouds c = s.sky().clouds();
                // Clouds carry no uv, so texturing is turned off; uTextured and uAlpha are reset
                // by the next blockUniforms call.
                block.setInt("uTextured", 0);
                block.set("uAlpha", (float) c.opacity());
                // The cloud field moves as a whole by drift times t on x and z; y stays fixed.
                block.set("uOffset", (float) (c.drift()[0] * t), 0f, (float) (c.drift()[1] * t));
                drawLayer(st.cloudVao, st.cloudCount);
                // Offset is cleared right after the clouds so nothing else drawn with the block
                // program moves.
                block.set("uOffset", 0f, 0f, 0f);
            }
            // Depth writes are turned back on before post, which only draws screen passes with
            // depth test off.
            GlStateManager._disableBlend();
            GlStateManager._depthMask(true);
            GlStateManager._disableDepthTest();
            GlStateManager._disableCull();

            // Pass 4: the post stage, ending in the main framebuffer.
            post(st, t, eye, proj, rot, viewProj, invViewProjRot, exposure, sunDir, picture);
            return true;
        } catch (Throwable e) {
            // fail disposes every program and target and marks the renderer failed; the stage
            // itself still has to be released by its owner.
            fail("drawing scene " + st.scene.id(), e);
            return false;
        } finally {
            // Runs after success and after failure, putting back the game's framebuffer, blend,
            // cull and program state.
            restore(main);
        }
    }

    /**
     * Applies a scene's color grade to the live world image: the main framebuffer is copied into the
     * scene target and run through the final pass without HDR input or bloom.
     */
    void gradeLive(Scene.Post post) {
        // Does nothing without a grade or when programs are unavailable, leaving the live image
        // untouched.
        if (post == null || !ensurePrograms()) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int w = main.width;
        int h = main.height;
        if (w <= 0 || h <= 0) {
            return;
        }
        try {
            // Uses the full main size rather than the picture area, so switching between live
            // grading and drawSet at different sizes rebuilds the targets.
            ensureTargets(w, h);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
            // The main image is copied first because the final pass writes to main and cannot
            // sample the target it draws into.
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // hdr false and both bloom weights 0 grade the copy alone; the picture covers the
            // whole target, so no black border is cleared.
            finalPass(main, sceneColor, false, post, 0f, 0f, new int[]{0, 0, w, h});
        } catch (Throwable e) {
            fail("grading a world shot", e);
        } finally {
            restore(main);
        }
    }

    /**
     * The sun's orthographic shadow matrix, or null for a sun without intensity.
     */
    private static Matrix4f shadowMatrix(Scene.Sun sun, Vector3f dir) {
        // A sun at or below zero intensity casts no shadow, and callers treat null as shadows off.
        if (sun.intensity() <= 0.0) {
            return null;
        }
        Vector3f target = new Vector3f((float) sun.target()[0], (float) sun.target()[1], (float) sun.target()[2]);
        // The light eye sits 200 units from the target along the sun direction, which the caller
        // has normalised.
        Vector3f eye = new Vector3f(dir).mul(200f).add(target);
        // For an almost vertical sun the usual +Y up would be nearly parallel to the view
        // direction and make lookAt degenerate, so +Z is used instead.
        Vector3f up = Math.abs(dir.y) > 0.99f ? new Vector3f(0f, 0f, 1f) : new Vector3f(0f, 1f, 0f);
        float box = (float) sun.box();
        // Covers a square of 2 * box around the target; with the eye 200 units out and far 500,
        // geometry up to 300 units beyond the target still fits.
        return new Matrix4f().ortho(-box, box, -box, box, 1f, 500f).lookAt(eye, target, up);
    }

    /**
     * Normalised fill light direction for the cast, or straight up when the rig has no fill.
     */
    private static Vector3f fillDir(Scene s) {
        Scene.Fill f = s.rig().fill();
        if (f == null) {
            return new Vector3f(0f, 1f, 0f);
        }
        return new Vector3f((float) f.dir()[0], (float) f.dir()[1], (float) f.dir()[2]).normalize();
    }

    /**
     * Renders the solid and cutout layers into the depth-only shadow map; translucent blocks,
     * clouds and debris cast no shadow.
     */
    private void shadowPass(Stage st, Matrix4f shadowMat, int atlas, float clock, float wind) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowFbo);
        GlStateManager._viewport(0, 0, SHADOW_SIZE, SHADOW_SIZE);
        // Color writes are off because the shadow target has only depth; they are turned back on
        // at the end.
        GlStateManager._colorMask(false, false, false, false);
        GlStateManager._depthMask(true);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL11.GL_LEQUAL);
        GlStateManager._disableBlend();
        // Culling is off so both faces of thin geometry write depth.
        GlStateManager._disableCull();
        GlStateManager._clearDepth(1.0);
        GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, false);
        shadow.use();
        shadow.set("uShadowMat", shadowMat);
        shadow.set("uTime", clock);
        shadow.set("uWind", wind);
        shadow.sampler("uAtlas", atlas);
        shadow.set("uAlphaCut", 0f);
        drawLayer(st.vao[0], st.count[0]);
        shadow.set("uAlphaCut", CUTOUT);
        drawLayer(st.vao[1], st.count[1]);
        // Restores color writes for the passes that follow in the scene framebuffer.
        GlStateManager._colorMask(true, true, true, true);
    }

    /**
     * Draws the sky gradient as one screen pass, then the star points on top; h is the target
     * height used to scale star size.
     */
    private void skyPass(Stage st, double[] eye, Matrix4f invViewProjRot, Matrix4f viewProj, float exposure, int h) {
        Scene.Sky k = st.scene.sky();
        // Sky writes neither depth nor blended color, so it simply replaces the cleared image.
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableBlend();
        GlStateManager._disableCull();
        sky.use();
        sky.set("uExposure", exposure);
        sky.set("uTop", TaleColor.linear(k.top()));
        sky.set("uMid", TaleColor.linear(k.mid()));
        sky.set("uHorizon", TaleColor.linear(k.horizon()));
        sky.set("uBelow", TaleColor.linear(k.below()));
        sky.set("uSunColor", TaleColor.linear(k.sunColor()));
        sky.set("uGlow", (float) k.glow());
        // Without a sun the horizon glow is centered on a fixed direction just above the horizon
        // toward -Z.
        double[] halo = k.sun() != null ? k.sun().dir() : new double[]{0.0, 0.1, -1.0};
        Vector3f hd = new Vector3f((float) halo[0], (float) halo[1], (float) halo[2]).normalize();
        sky.set("uHaloDir", hd.x, hd.y, hd.z);
        celestialUniforms(sky, k, eye, invViewProjRot);
        GlStateManager._glBindVertexArray(quadVao);
        // Three vertices with no attributes bound, the same draw used by every screen pass.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        if (st.starCount > 0) {
            stars.use();
            stars.set("uExposure", exposure);
            stars.set("uViewProj", viewProj);
            // Star size scales with target height: 1350 pixels gives 2.2, 540 pixels gives 0.88,
            // clamped up to 1.
            stars.set("uPointSize", Math.max(1f, 2.2f * h / 1350f));
            // Program point size is enabled only around the star draw so the shader's point size
            // applies there and nowhere else.
            GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);
            GlStateManager._glBindVertexArray(st.starVao);
            GL11.glDrawArrays(GL11.GL_POINTS, 0, st.starCount);
            GL11.glDisable(GL32.GL_PROGRAM_POINT_SIZE);
        }
    }

    /** The celestial uniform block shared by the sky and occlusion passes. */
    private void celestialUniforms(TheaterGl.Program p, Scene.Sky k, double[] eye, Matrix4f invViewProjRot) {
        // Shared by sky and occ so the occlusion pass sees the same sun and moon placement as the
        // visible sky.
        p.set("uCamPos", (float) eye[0], (float) eye[1], (float) eye[2]);
        p.set("uInvViewProj", invViewProjRot);
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        p.sampler("uSunTex", textures.getTexture(SUN).getId());
        p.sampler("uMoonTex", textures.getTexture(MOON).getId());
        // Sun and moon uniforms are set only when the body exists; the flags tell the shader to
        // ignore the stale values otherwise.
        p.setInt("uHasSun", k.sun() != null ? 1 : 0);
        if (k.sun() != null) {
            Vector3f d = dir(k.sun().dir());
            p.set("uSunDir", d.x, d.y, d.z);
            p.set("uSunSize", (float) k.sun().size());
            p.set("uSunTint", (float) k.sun().color()[0], (float) k.sun().color()[1], (float) k.sun().color()[2]);
        }
        p.setInt("uHasMoon", k.moon() != null ? 1 : 0);
        if (k.moon() != null) {
            Vector3f d = dir(k.moon().dir());
            int phase = k.moon().phase();
            p.set("uMoonDir", d.x, d.y, d.z);
            p.set("uMoonSize", (float) k.moon().size());
            p.set("uMoonTint", (float) k.moon().color()[0], (float) k.moon().color()[1], (float) k.moon().color()[2]);
            // The moon texture is read as a 4 by 2 grid of quarter-width, half-height cells: phase
            // 2 gives offset (0.5, 0.5), phase 5 gives (0.25, 0).
            p.set("uMoonUv", (phase % 4) * 0.25f, phase < 4 ? 0.5f : 0f, 0.25f, 0.5f);
        }
    }

    /**
     * Converts a scene direction to a unit float vector.
     */
    private static Vector3f dir(double[] d) {
        return new Vector3f((float) d[0], (float) d[1], (float) d[2]).normalize();
    }

    /**
     * Binds the block program and uploads camera, wind, exposure, every rig light and the point
     * lights, resetting uOffset, uTextured and uAlpha to their defaults.
     */
    private void blockUniforms(Stage st, Matrix4f viewProj, Matrix4f shadowMat, Vector3f sunDir,
                               float exposure, float clock, float wind, int atlas) {
        Scene s = st.scene;
        Scene.Rig rig = s.rig();
        block.use();
        block.set("uViewProj", viewProj);
        // An identity matrix stands in when there is no shadow matrix; uShadows 0 keeps it from
        // being used.
        block.set("uShadowMat", shadowMat != null ? shadowMat : new Matrix4f());
        block.setInt("uShadows", shadowMat != null ? 1 : 0);
        block.set("uOffset", 0f, 0f, 0f);
        block.set("uTime", clock);
        block.set("uWind", wind);
        block.set("uExposure", exposure);
        block.setInt("uTextured", 1);
        block.set("uAlpha", 1f);
        block.set("uEmissive", EMISSIVE);
        block.set("uSunDir", sunDir.x, sunDir.y, sunDir.z);
        block.set("uSunLight", TaleColor.light(rig.sun().color(), rig.sun().intensity()));
        if (rig.hemi() != null) {
            block.set("uHemiSky", TaleColor.light(rig.hemi().sky(), rig.hemi().intensity()));
            block.set("uHemiGround", TaleColor.light(rig.hemi().ground(), rig.hemi().intensity()));
        } else {
            block.set("uHemiSky", 0f, 0f, 0f);
            block.set("uHemiGround", 0f, 0f, 0f);
        }
        if (rig.fill() != null) {
            Vector3f fd = dir(rig.fill().dir());
            block.set("uFillDir", fd.x, fd.y, fd.z);
            block.set("uFillLight", TaleColor.light(rig.fill().color(), rig.fill().intensity()));
        } else {
            // With no fill only the light is zeroed; uFillDir keeps its previous value, which a
            // zero light makes irrelevant.
            block.set("uFillLight", 0f, 0f, 0f);
        }
        // Count and packed arrays come from lights, refilled for this frame before this call.
        block.setInt("uLightCount", lights.count);
        block.set4v("uLightPos", lights.pos);
        block.set4v("uLightColor", lights.col);
        block.sampler("uAtlas", atlas);
        // The shadow texture is bound even on frames without a shadow pass.
        block.sampler("uShadowMap", shadowTex);
    }

    /**
     * Draws quads as indexed triangles using the game's shared sequential quad index buffer.
     */
    private static void drawLayer(int vao, int vertices) {
        // Fewer than 4 vertices make no quad; a zero VAO marks a layer that was never uploaded or
        // has been released.
        if (vao == 0 || vertices < 4) {
            return;
        }
        GlStateManager._glBindVertexArray(vao);
        // Each 4 vertices become 6 indices; leftover vertices are dropped, so 10 vertices draw 2
        // quads with 12 indices.
        int indices = (vertices / 4) * 6;
        RenderSystem.AutoStorageIndexBuffer ib = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // The VAO is bound first, so binding the index buffer here records it in that VAO's
        // element binding.
        ib.bind(indices);
        GlStateManager._drawElements(GL11.GL_TRIANGLES, indices, ib.type().asGLType, 0L);
    }

    /**
     * Rewrites the debris VBO with every piece placed at time {@code t} as a rotated, textured box,
     * and returns the vertex count to draw.
     */
    private static int fillDebris(Stage st, double t) {
        // Writes from the start of the stage's buffer; capacity covers every piece, so box never
        // overflows it.
        ByteBuffer buf = st.debris;
        buf.clear();
        double[] p = new double[6];
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        Matrix3f rot = new Matrix3f();
        int vertices = 0;
        for (Scene.Debris d : st.scene.debris()) {
            // The sprite is looked up once per debris group per frame and shared by all its
            // pieces.
            TextureAtlasSprite sprite = atlas.getSprite(ResourceLocation.parse(d.texture()));
            for (int i = 0; i < d.pieces(); i++) {
                // place fills p with position and three rotation angles for piece i at time t, or
                // reports that the piece is not shown.
                if (!d.place(i, t, p)) {
                    continue;
                }
                float half = (float) d.size(i) / 2f;
                // Angles p[3], p[4] and p[5] rotate about X, Y and Z; size is the full edge,
                // halved for box.
                rot.rotationXYZ((float) p[3], (float) p[4], (float) p[5]);
                box(buf, (float) p[0], (float) p[1], (float) p[2], half, half, half, rot, d.tint(), sprite);
                vertices += 24;
            }
        }
        // flip limits the upload to the boxes written this frame; a frame with no pieces uploads
        // nothing and draws nothing.
        buf.flip();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, st.debrisVbo);
        // glBufferSubData replaces only the written prefix, keeping the storage allocated by
        // upload.
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, buf);
        return vertices;
    }

    // Post stage

    private void post(Stage st, double t, double[] eye, Matrix4f proj, Matrix4f rot, Matrix4f viewProj,
                      Matrix4f invViewProjRot, float exposure, Vector3f sunDir, int[] picture) {
        // Reads the scene image and depth and ends by writing the graded picture into the main
        // framebuffer; only fog and the final grade always run.
        Scene s = st.scene;
        Scene.Post post = s.post();
        int w = picture[2];
        int h = picture[3];
        // Recomputed exactly as in ensureTargets so viewports match the half and quarter textures.
        int hw = Math.max(1, w / 2);
        int hh = Math.max(1, h / 2);
        int qw = Math.max(1, w / 4);
        int qh = Math.max(1, h / 4);
        GlStateManager._glBindVertexArray(quadVao);

        // Radial-blurred sun occlusion.
        boolean raysOn = false;
        Scene.GodRays gr = post.godRays();
        if (gr != null && s.sky() != null) {
            // Projects the point 900 units along the sun direction from the world origin into clip
            // space.
            Vector4f sp = new Vector4f(sunDir.x * 900f, sunDir.y * 900f, sunDir.z * 900f, 1f).mul(viewProj);
            // A non-positive w means the sun is behind the camera, so no rays are drawn this
            // frame.
            if (sp.w > 0f) {
                raysOn = true;
                target(occFbo, hw, hh);
                occ.use();
                occ.set("uExposure", exposure);
                celestialUniforms(occ, s.sky(), eye, invViewProjRot);
                occ.sampler("uDepth", sceneDepth);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

                target(raysFbo, hw, hh);
                rays.use();
                rays.sampler("uOcc", occTex);
                // Clip x/w and y/w in -1..1 are mapped to texture space 0..1: x/w = 0.5 gives u =
                // 0.75.
                rays.set("uSunUv", (sp.x / sp.w + 1f) / 2f, (sp.y / sp.w + 1f) / 2f);
                rays.set("uDensity", (float) gr.density());
                rays.set("uDecay", (float) gr.decay());
                rays.set("uWeight", (float) gr.weight());
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
        }

        // Analytic fog composite.
        target(aFbo, w, h);
        // Fog always runs and writes the full-size a target, which becomes the frame for the later
        // stages.
        fog.use();
        fog.set("uExposure", exposure);
        fog.sampler("uColor", sceneColor);
        fog.sampler("uDepth", sceneDepth);
        // raysTex is bound even when rays were skipped; uRaysOn 0 tells the shader not to use it.
        fog.sampler("uRays", raysTex);
        fog.set("uInvProj", new Matrix4f(proj).invert());
        // rot has orthonormal rows, so its transpose is its inverse and turns view-space
        // directions back into world space.
        fog.set("uViewToWorld", new Matrix3f(rot).transpose());
        fog.set("uCamPos", (float) eye[0], (float) eye[1], (float) eye[2]);
        fog.setInt("uFog", s.fog() != null ? 1 : 0);
        if (s.fog() != null) {
            fog.set("uFogColor", TaleColor.linear(s.fog().color()));
            fog.set("uFogDensity", (float) s.fog().density());
        }
        // At most four haze layers are sent; any beyond the fourth are ignored.
        int layers = Math.min(4, s.haze().size());
        float[] haze = new float[16];
        float[] hazeColor = new float[12];
        for (int i = 0; i < layers; i++) {
            Scene.Haze z = s.haze().get(i);
            // Each layer packs height, falloff and density into one vec4 with the fourth slot left
            // 0, and its linear color into a vec3.
            haze[i * 4] = (float) z.y();
            haze[i * 4 + 1] = (float) z.falloff();
            haze[i * 4 + 2] = (float) z.density();
            float[] c = TaleColor.linear(z.color());
            System.arraycopy(c, 0, hazeColor, i * 3, 3);
        }
        fog.setInt("uHazeCount", layers);
        fog.set4v("uHaze", haze);
        fog.set3v("uHazeColor", hazeColor);
        fog.setInt("uRaysOn", raysOn ? 1 : 0);
        if (raysOn) {
            // Ray light is the tint scaled by the god-ray exposure, set only when rays were drawn.
            float e = (float) gr.exposure();
            fog.set("uRayLight", e * (float) gr.tint()[0], e * (float) gr.tint()[1], e * (float) gr.tint()[2]);
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        // Tracks which full-size texture holds the current image: a after fog, b after depth of
        // field.
        int frame = aTex;
        Scene.Dof d = post.dof();
        if (d != null) {
            target(bFbo, w, h);
            dof.use();
            dof.sampler("uColor", aTex);
            dof.sampler("uDepth", sceneDepth);
            dof.set("uFocus", (float) d.focus().sample(t));
            dof.set("uAperture", (float) d.aperture());
            dof.set("uMaxBlur", (float) d.maxblur());
            // Aspect is height over width, so a 1920 by 1080 picture gives 0.5625.
            dof.set("uAspect", (float) h / w);
            dof.set("uNearFar", NEAR, FAR);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            frame = bTex;
        }

        // Bloom: half-res bright-pass, two half-res blurs, then two quarter-res ones.
        float w1 = 0f;
        // Both weights stay 0 without bloom; the final pass still samples h1 and q2 but adds
        // nothing.
        float w2 = 0f;
        Scene.Bloom b = post.bloom();
        if (b != null) {
            // The bright pass reads the current frame and writes the half-size h1.
            target(h1Fbo, hw, hh);
            bright.use();
            bright.set("uExposure", exposure);
            bright.sampler("uColor", frame);
            bright.set("uThreshold", (float) b.threshold());
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // Horizontal blur from h1 into h2, one half-size texel per step.
            blurPass(h1Tex, h2Fbo, hw, hh, 1f / hw, 0f);
            // Vertical blur back into h1; h1 now holds the near bloom read by the final pass.
            blurPass(h2Tex, h1Fbo, hw, hh, 0f, 1f / hh);
            // Downsamples into the quarter-size q1 while blurring horizontally with a step of two
            // half-size texels.
            blurPass(h1Tex, q1Fbo, qw, qh, 2f / hw, 0f);
            // Vertical quarter-size blur into q2, the wide bloom.
            blurPass(q1Tex, q2Fbo, qw, qh, 0f, 1f / qh);
            double r = b.radius();
            // The five factors always sum to 3, so total bloom is 3 * strength: radius 0 gives w1
            // = 1.8 and w2 = 1.2 per unit of strength, radius 1 gives 0.6 and 2.4.
            w1 = (float) (b.strength() * (bloomFactor(1.0, r) + bloomFactor(0.8, r)));
            w2 = (float) (b.strength() * (bloomFactor(0.6, r) + bloomFactor(0.4, r) + bloomFactor(0.2, r)));
        }

        // Writes into the picture area of the main framebuffer with HDR input and both bloom
        // weights.
        finalPass(Minecraft.getInstance().getMainRenderTarget(), frame, true, post, w1, w2, picture);
    }

    /**
     * Linear blend per level: with radius 0 the factor is f, with radius 1 it is 1.2 - f, so
     * radius shifts weight from near to wide levels.
     */
    private static double bloomFactor(double f, double radius) {
        return f + (1.2 - 2.0 * f) * radius;
    }

    /**
     * One separable blur pass; sx and sy are the texture-space step, with one of them 0 choosing
     * the direction.
     */
    private void blurPass(int source, int fbo, int w, int h, float sx, float sy) {
        target(fbo, w, h);
        blur.use();
        blur.sampler("uColor", source);
        blur.set("uStep", sx, sy);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /** The color-grade pass, writing the picture area of the main framebuffer and clearing the rest to black. */
    private void finalPass(RenderTarget main, int frame, boolean hdr, Scene.Post post, float w1, float w2, int[] picture) {
        // When the picture is smaller than the main target in either dimension, the whole target
        // is cleared black first, leaving bars around the picture.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
        if (picture[2] < main.width || picture[3] < main.height) {
            GlStateManager._viewport(0, 0, main.width, main.height);
            GlStateManager._colorMask(true, true, true, true);
            GlStateManager._clearColor(0f, 0f, 0f, 1f);
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, false);
        }
        // The grade then draws only into the picture rectangle at its offset.
        GlStateManager._viewport(picture[0], picture[1], picture[2], picture[3]);
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableBlend();
        GlStateManager._disableCull();
        GlStateManager._glBindVertexArray(quadVao);
        Scene.Grade g = post.grade();
        fin.use();
        fin.set("uExposure", (float) post.exposure());
        fin.sampler("uColor", frame);
        fin.sampler("uBloom1", h1Tex);
        fin.sampler("uBloom2", q2Tex);
        fin.setInt("uHdrInput", hdr ? 1 : 0);
        fin.set("uBloom1Weight", w1);
        fin.set("uBloom2Weight", w2);
        fin.set("uContrast", (float) g.contrast());
        fin.set("uSaturation", (float) g.saturation());
        fin.set("uVignette", (float) g.vignette());
        fin.set("uGrain", (float) g.grain());
        fin.set("uCa", (float) g.ca());
        fin.set("uLift", (float) g.lift());
        fin.set("uShadowTint", (float) g.shadowTint()[0], (float) g.shadowTint()[1], (float) g.shadowTint()[2]);
        fin.set("uHighTint", (float) g.highTint()[0], (float) g.highTint()[1], (float) g.highTint()[2]);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Depth writes are restored because this pass turned them off.
        GlStateManager._depthMask(true);
    }

    // Plumbing

    private static void target(int fbo, int w, int h) {
        // Binds an offscreen target and matches the viewport to its size; every post pass goes
        // through here.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._viewport(0, 0, w, h);
    }

    /**
     * Puts back the GL state the game expects after the stage has drawn, and leaves the vanilla
     * shader program (or none) bound.
     */
    private static void restore(RenderTarget main) {
        // Each call is wrapped so a GL error during restore cannot replace the original result or
        // exception.
        try {
            // Binds the main target for writing and, through the true argument, resets the
            // viewport to its full size.
            main.bindWrite(true);
            GlStateManager._disableScissorTest();
            GlStateManager._enableCull();
            GlStateManager._depthMask(true);
            GlStateManager._colorMask(true, true, true, true);
            GlStateManager._enableBlend();
            // Alpha uses ONE and ZERO here, unlike the translucent scene pass.
            GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
            GlStateManager._glBindVertexArray(0);
            BufferUploader.invalidate();
            // Texture unit 0 is made active again since sampler binding used other units.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        } catch (Throwable ignored) {
            // Best effort.
        }
        try {
            // Asks the game's shader to clear its binding, falling back to program 0 when no
            // shader is available or the call throws.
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

    /**
     * Logs the failure, frees every program and target, and leaves the renderer permanently
     * failed.
     */
    private void fail(String what, Throwable e) {
        LOGGER.warn("[TelviVel] Wick's Tale scenes unavailable (failed {}); the tale plays over black", what, e);
        dispose();
        // Set after dispose, which would otherwise reset the state to NEW and allow a rebuild.
        state = State.FAILED;
    }

    /** Releases one stage's GPU objects. */
    void release(Stage st) {
        // Safe to call twice, since every handle is zeroed after deletion and the debris buffer
        // pointer is cleared.
        if (st == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (st.vbo[i] != 0) {
                GlStateManager._glDeleteBuffers(st.vbo[i]);
            }
            if (st.vao[i] != 0) {
                GlStateManager._glDeleteVertexArrays(st.vao[i]);
            }
            // Zeroed VAOs make drawLayer skip these layers even though their counts are kept.
            st.vao[i] = 0;
            st.vbo[i] = 0;
        }
        if (st.cloudVbo != 0) {
            GlStateManager._glDeleteBuffers(st.cloudVbo);
        }
        if (st.cloudVao != 0) {
            GlStateManager._glDeleteVertexArrays(st.cloudVao);
        }
        if (st.starVbo != 0) {
            GlStateManager._glDeleteBuffers(st.starVbo);
        }
        if (st.starVao != 0) {
            GlStateManager._glDeleteVertexArrays(st.starVao);
        }
        if (st.debrisVbo != 0) {
            GlStateManager._glDeleteBuffers(st.debrisVbo);
        }
        if (st.debrisVao != 0) {
            GlStateManager._glDeleteVertexArrays(st.debrisVao);
        }
        // Frees the native debris memory allocated in upload; the field is nulled below so drawSet
        // skips debris afterwards.
        if (st.debris != null) {
            MemoryUtil.memFree(st.debris);
        }
        st.debrisVao = 0;
        st.debrisVbo = 0;
        st.starVao = 0;
        st.starVbo = 0;
        st.cloudVao = 0;
        st.cloudVbo = 0;
        st.debris = null;
        GlStateManager._glBindVertexArray(0);
        BufferUploader.invalidate();
    }

    /** Releases every program and render target; unless failed, the renderer may be {@link #ensurePrograms built again}. */
    void dispose() {
        // Stages are not touched here; each must still be passed to release by its owner.
        for (TheaterGl.Program p : new TheaterGl.Program[]{block, shadow, sky, stars, occ, rays, fog, dof, bright, blur, fin}) {
            if (p != null) {
                p.delete();
            }
        }
        block = shadow = sky = stars = occ = rays = fog = dof = bright = blur = fin = null;
        if (quadVao != 0) {
            GlStateManager._glDeleteVertexArrays(quadVao);
        }
        quadVao = 0;
        // Clears width and height as well, so the next ensureTargets builds from scratch.
        deleteTargets();
        if (shadowFbo != 0) {
            GlStateManager._glDeleteFramebuffers(shadowFbo);
        }
        if (shadowTex != 0) {
            GlStateManager._deleteTexture(shadowTex);
        }
        // The shadow map is only deleted here, never in deleteTargets, because it does not depend
        // on the picture size.
        shadowTex = shadowFbo = 0;
        // A disposed but healthy renderer goes back to NEW and compiles again on its next use.
        if (state != State.FAILED) {
            state = State.NEW;
        }
    }

    /**
     * Deletes every size-dependent framebuffer and texture, skipping ids that are 0.
     */
    private void deleteTargets() {
        for (int f : new int[]{sceneFbo, aFbo, bFbo, occFbo, raysFbo, h1Fbo, h2Fbo, q1Fbo, q2Fbo}) {
            if (f != 0) {
                GlStateManager._glDeleteFramebuffers(f);
            }
        }
        for (int t : new int[]{sceneColor, sceneDepth, aTex, bTex, occTex, raysTex, h1Tex, h2Tex, q1Tex, q2Tex}) {
            if (t != 0) {
                GlStateManager._deleteTexture(t);
            }
        }
        sceneFbo = aFbo = bFbo = occFbo = raysFbo = h1Fbo = h2Fbo = q1Fbo = q2Fbo = 0;
        sceneColor = sceneDepth = aTex = bTex = occTex = raysTex = h1Tex = h2Tex = q1Tex = q2Tex = 0;
        // Zero size together with a zero sceneFbo forces the next ensureTargets call to rebuild.
        width = height = 0;
    }

    /**
     * Camera data handed to the cast: projection, the rotation without translation, and the eye
     * position.
     */
    record View(Matrix4f projection, Matrix4f rotation, double[] eye) {
    }
}
