/*
 * Loads the valley choreography on a background thread and turns each placed actor into one or
 * more instances. Each frame, update drives that loading, feeds model uploads, and writes
 * contact-shadow blobs. It also runs at most one of two GPU preparation steps, only while no model
 * upload is busy. draw then evaluates every instance, culls it by its projected screen rectangle
 * and renders the survivors into a multisampled layer primed with valley depth. That layer is
 * resolved, scaled by the fade and blended over the scene target. The camera basis and pooled
 * buffers are shared fields, valid only within one draw call.
 */
package com.telvivel.mod.client.title;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Drives the scene's moving life on the valley: the trainer figure and the Pokémon actors.
 * The choreography (where every actor is, facing, animation) is evaluated frame-by-frame
 * from {@link ValleyLife}.
 *
 * <p><b>Depth with the landscape.</b> Actors draw into their own MSAA framebuffer seeded with
 * the valley's depth blocks, which is then resolved and composited over the landscape. The
 * contact actors also feed ground-shadow blobs to the valley.
 *
 * <p><b>No stalls.</b> Pokémon models upload a little per frame while
 * {@code TitleModels} stays {@linkplain TitleModels#busy busy}.
 */
final class ActorDirector {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read by load through the client resource manager; a missing resource ends the choreography
     * for the run.
     */
    private static final ResourceLocation LIFE =
            ResourceLocation.fromNamespaceAndPath("telvivel", "title/life.json");

    /** Actor framebuffer tile: render only the screen rectangle each actor covers. */
    private static final int TILE = 32;
    /** Standing trainer bounding radius, blocks. */
    private static final float TRAINER_RADIUS = 1.3f;
    /** In-world player model scale. */
    private static final float PLAYER_SCALE = 0.0625f * 0.9375f;

    /**
     * One placed copy of a choreography actor. index picks which copy ValleyLife.evaluate poses,
     * pokemon is null for the player kind, and state and rect are rewritten by every draw.
     */
    private static final class Instance {
        final ValleyLife.Actor actor;
        final int index;
        final PokemonActor pokemon;
        final ValleyLife.State state = new ValleyLife.State();
        final int[] rect = new int[4]; // screen x, y, w, h of the projected sphere

        Instance(ValleyLife.Actor actor, int index, PokemonActor pokemon) {
            this.actor = actor;
            this.index = index;
            this.pokemon = pokemon;
        }
    }

    /**
     * Non-null while a read is in flight or finished but not yet collected; load sets it back to
     * null once collected.
     */
    private CompletableFuture<ValleyLife> loading;
    private ValleyLife life;
    /**
     * Set once when loading or instance building throws; load then returns at once on every later
     * call, so life stays null.
     */
    private boolean failed;

    /**
     * Filled once by load. visible is rebuilt by each draw and then read by depthBlocks and
     * drawActors.
     */
    private final List<Instance> instances = new ArrayList<>();
    private final List<Instance> visible = new ArrayList<>();
    private final TrainerFigure trainer = new TrainerFigure();
    private final ValleyLife.State scratch = new ValleyLife.State();

    // Pooled per-frame geometry — one render thread, no per-frame allocation.
    private final float[] blobA = new float[12];
    /**
     * Filled by life.contactBlobs and copied out by update, so the caller's arrays must be no
     * longer than these.
     */
    private final float[] blobB = new float[12];
    /**
     * One strength per contact actor, in the order of life.contactActors.
     */
    private final float[] blobStrength = new float[3];
    /**
     * Filled by ValleyLife.playerBones for each trainer draw and uploaded as uBones.
     */
    private final float[] trainerBones = new float[32 * 3];
    /**
     * Four ints per block (x, y, width, height in pixels), doubled whenever depthBlocks runs out
     * of room.
     */
    private int[] blocks = new int[64];
    /**
     * One flag per TILE cell; reallocated only when the grid size changes, otherwise cleared.
     */
    private boolean[] mask = new boolean[0];
    private int[] spans = new int[0];
    private final Matrix4f viewProj = new Matrix4f();
    private final Matrix4f model = new Matrix4f();
    private final Vector3f origin = new Vector3f();
    /**
     * Camera position in kilometres, set by draw and read by screenRect and drawActors.
     */
    private final Vector3f eye = new Vector3f();
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f forward = new Vector3f();
    /**
     * Eye position relative to origin, as given by the camera, for the shader's uEye.
     */
    private final Vector3f eyeLocal = new Vector3f();
    /**
     * Column-major scratch for uploading a Matrix4f as a uniform.
     */
    private final float[] mat = new float[16];

    // Actor body framebuffer (MSAA) + resolved single-sample layer.
    private int fMsaa, rColor, rDepth, fLayer, tLayer;
    /**
     * Size the targets were built for; ensureTargets rebuilds when the viewport differs.
     */
    private int layerW, layerH;
    /**
     * Count of prepareNext steps done, 0 to 2; release resets it so both steps run again.
     */
    private int prepared;

    /** Uniform locations cached for one shader program. */
    private int locationsFor;
    /**
     * Holds locations only for program locationsFor, cached by name; drawActors clears it when the
     * program changes.
     */
    private final Map<String, Integer> locations = new HashMap<>();

    /**
     * Advances the choreography for the frame and writes the contact-shadow blobs the ground
     * shader takes as arguments. Actors that are hidden ({@code actorsShown} false) or whose
     * model is not ready yet contribute zero strength.
     */
    void update(SceneLayout s, boolean actorsShown, float[] a, float[] b) {
        // Until the choreography is in, keep loading and hand the ground shader all-zero blobs.
        if (life == null) {
            load();
            Arrays.fill(a, 0f);
            Arrays.fill(b, 0f);
            return; // no actors, no shadows
        }
        TitleModels.pump();
        // Spread GPU setup over frames: one step per frame, trainer objects first and then the
        // framebuffers, and never while a model upload is in progress.
        if (prepared < 2 && !TitleModels.busy()) prepareNext(s);

        ValleyLife.Actor[] contact = life.contactActors;
        for (int i = 0; i < contact.length; i++) {
            TitleSpecies sp = TitleSpecies.byKey(contact[i].species);
            // The trainer counts as ready at once; a Pokémon only when its species is known and
            // its models are uploaded.
            boolean ready = contact[i].kind == ValleyLife.Kind.PLAYER
                    || (sp != null && TitleModels.ready(sp));
            blobStrength[i] = actorsShown && ready ? 1f : 0f;
        }
        life.contactBlobs(s.t, blobStrength, blobA, blobB, scratch);
        // Copies a.length floats, so an argument longer than the 12-float pools would throw.
        System.arraycopy(blobA, 0, a, 0, a.length);
        System.arraycopy(blobB, 0, b, 0, b.length);
    }

    /** Lets a busy model preload progress while the actors are not drawn yet. */
    void preload() {
        if (life == null) {
            load();
            return;
        }
        // Nothing to do unless a model is mid-upload.
        if (!TitleModels.busy()) return;
        try {
            TitleModels.pump();
        } finally {
            // Runs even if pump throws, so later rendering does not inherit the upload's vertex
            // array or BufferUploader's cached binding state.
            GlStateManager._glBindVertexArray(0);
            BufferUploader.invalidate();
        }
    }

    /**
     * Works over several calls: the first starts the read and returns, calls during the read
     * return at once, and the first call after it completes builds the instances.
     */
    private void load() {
        if (failed) return;
        if (loading == null) {
            // A missing resource or a parse error becomes an IllegalStateException inside the
            // future, which join rethrows below and the catch turns into failed.
            loading = CompletableFuture.supplyAsync(() -> {
                Optional<Resource> res =
                        Minecraft.getInstance().getResourceManager().getResource(LIFE);
                if (res.isEmpty()) throw new IllegalStateException("missing " + LIFE);
                try (Reader r = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                    return ValleyLife.read(r);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, Util.backgroundExecutor());
            return;
        }
        if (!loading.isDone()) return;
        try {
            ValleyLife l = loading.join();
            Set<String> unknown = new HashSet<>();
            // Non-player actors with no known species are skipped and reported once together. A
            // player actor gets no species and a null PokemonActor, marking it as the trainer.
            for (ValleyLife.Actor a : l.actors) {
                TitleSpecies sp = a.kind == ValleyLife.Kind.PLAYER ? null : TitleSpecies.byKey(a.species);
                if (a.kind != ValleyLife.Kind.PLAYER && sp == null) {
                    unknown.add(a.species);
                    continue;
                }
                if (sp != null) TitleModels.request(sp);
                // One instance per copy, so an actor with count 3 yields instances with index 0, 1
                // and 2.
                for (int i = 0; i < a.count(); i++) {
                    instances.add(new Instance(a, i, sp != null ? new PokemonActor(sp) : null));
                }
            }
            if (!unknown.isEmpty()) {
                LOGGER.warn("[TelviVel] Title valley species not in the cast: {}", unknown);
            }
            // Assigned only after every instance is built, so a throw above leaves life null and
            // the partial list never drawn.
            life = l;
        } catch (Throwable t) {
            failed = true;
            LOGGER.warn("[TelviVel] Title valley choreography unavailable", t);
        } finally {
            loading = null;
        }
    }

    private void prepareNext(SceneLayout s) {
        // Step 0 calls trainer.vao and trainer.texture to create the trainer's GPU objects ahead
        // of its first draw.
        if (prepared == 0) {
            // Trainer GPU objects.
            PlayerSkin skin = trainer.skin();
            trainer.vao(skin);
            trainer.texture(skin);
            GlStateManager._glBindVertexArray(0);
        } else {
            // MSAA targets + the resolve texture.
            int[] vp = s.viewport;
            try {
                // Step 1 is skipped on an empty viewport but still counted; draw's own
                // ensureTargets covers it later. restore puts back the viewport and target either
                // way.
                if (vp[2] > 0 && vp[3] > 0) ensureTargets(vp[2], vp[3]);
            } finally {
                ValleyRenderer.restore(vp, s.target);
            }
        }
        prepared++;
    }

    /** Draws the actor layer and composites it over the scene target. */
    void draw(SceneLayout s, ValleyRenderer valley) {
        if (life == null) return;
        int program = valley.actorProgram();
        float fade = valley.fadeWeight();
        // No actor shader yet, or fully faded out: nothing to composite.
        if (program == 0 || fade <= 0f) return;

        int[] vp = s.viewport;
        int target = s.target;
        int w = vp[2], h = vp[3];
        if (w <= 0 || h <= 0) return;

        ValleyCamera cam = s.camera;
        // The origin stays in kilometres; positions are turned into blocks relative to it when
        // drawn.
        origin.set((float) life.origin[0], (float) life.origin[1], (float) life.origin[2]);
        // Camera basis cached in fields for screenRect and drawActors in this frame.
        cam.eyeKm(eye);
        cam.right(right);
        cam.up(up);
        cam.forward(forward);

        // Evaluate each placed actor, project it, and cull those outside the frame.
        visible.clear();
        for (Instance in : instances) {
            ValleyLife.evaluate(in.actor, in.index, s.t, in.state);
            if (!in.state.visible) continue;
            float r;
            if (in.pokemon != null) {
                // A Pokémon whose models cannot bind yet is left out of both drawing and the depth
                // blocks.
                if (!in.pokemon.bind()) continue; // models not uploaded yet
                r = in.pokemon.radius(in.state.size);
            } else {
                r = TRAINER_RADIUS;
            }
            if (screenRect(in.state.pos, r, w, h, in.rect)) visible.add(in);
        }
        // With nothing on screen, the framebuffers are never touched.
        if (visible.isEmpty()) return;

        try {
            ensureTargets(w, h);

            // 1) Actors into their own framebuffer, over the valley's depth blocks.
            //    Clear to transparent zero so coverage is alpha.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fMsaa);
            GlStateManager._viewport(0, 0, w, h);
            GlStateManager._disableScissorTest();
            GlStateManager._colorMask(true, true, true, true);
            GlStateManager._depthMask(true);
            GlStateManager._clearColor(0f, 0f, 0f, 0f);
            GlStateManager._clearDepth(1.0);
            // Zero colour and far depth, so pixels no actor covers have zero alpha and leave the
            // target unchanged.
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
            // The valley's depth is written only inside the tiled union of visible rectangles, and
            // actors outside it are never drawn there because of the culling above.
            int n = depthBlocks(w, h);
            valley.drawDepth(w, h, blocks, n);
            drawActors(s, valley, program, w, h);

            // 2) Resolve the layer, scale it by the fade weight, composite over target.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fMsaa);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fLayer);
            // Resolves the multisampled colour into the single-sample tLayer; depth is not needed
            // after this.
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fLayer);
            // Fade below 1 scales the layer in place. Source factor zero and destination factor
            // constant alpha give dst times fade in all four channels, so fade 0.25 turns (0.8,
            // 0.4, 0.2, 1) into (0.2, 0.1, 0.05, 0.25), and the drawn texture does not contribute.
            if (fade < 1f) {
                GlStateManager._enableBlend();
                GL14.glBlendColor(0f, 0f, 0f, fade);
                GlStateManager._blendFuncSeparate(GL11.GL_ZERO, GL14.GL_CONSTANT_ALPHA,
                        GL11.GL_ZERO, GL14.GL_CONSTANT_ALPHA);
                valley.drawOver(valley.cloudTexture());
            }

            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target);
            GlStateManager._viewport(vp[0], vp[1], w, h);
            // Premultiplied over: result = layer + target × (1 − layer alpha).
            GlStateManager._enableBlend();
            GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            valley.drawOver(tLayer);
        } finally {
            // Runs even when ensureTargets or a draw throws, so the caller gets its framebuffer
            // and viewport back.
            ValleyRenderer.restore(vp, target);
        }
    }

    /** Draws every visible actor into the actor framebuffer, depth-tested with GL_LEQUAL. */
    private void drawActors(SceneLayout s, ValleyRenderer valley, int program, int w, int h) {
        GlStateManager._glUseProgram(program);
        // Locations differ between programs, so the cache is dropped when a new program arrives.
        if (locationsFor != program) {
            locations.clear();
            locationsFor = program;
        }
        GlStateManager._disableBlend();
        GlStateManager._disableCull();
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL11.GL_LEQUAL); // the depth blocks carry the truth
        GlStateManager._depthMask(true);
        GlStateManager._colorMask(true, true, true, true);

        ValleyCamera cam = s.camera;
        cam.viewProjection(origin, w, h, viewProj);
        cam.eyeLocal(origin, eyeLocal);
        matrix(program, "uViewProj", viewProj);
        vec3(program, "uEye", eyeLocal.x, eyeLocal.y, eyeLocal.z);
        vec3(program, "uOriginKm", origin.x, origin.y, origin.z);
        vec3(program, "uEyeKm", eye.x, eye.y, eye.z);
        int loc = location(program, "uTime");
        // Each uniform is set only if the shader declares it; location returns −1 otherwise.
        if (loc >= 0) GL20.glUniform1f(loc, s.t);
        loc = location(program, "uMouse");
        if (loc >= 0) GL20.glUniform2f(loc, s.mouseX, s.mouseY);
        // The cloud texture goes on unit 1. Unit 0 is left active so every later _bindTexture call
        // targets uTex.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(valley.cloudTexture());
        loc = location(program, "uCloud");
        if (loc >= 0) GL20.glUniform1i(loc, 1);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        loc = location(program, "uTex");
        if (loc >= 0) GL20.glUniform1i(loc, 0);
        // Looked up once; uploads below are skipped if the shader has no uBones.
        int bones = location(program, "uBones");

        for (Instance in : visible) {
            TitleRig[] rigs;
            ValleyLife.State st = in.state;
            ValleyLife.Actor a = in.actor;
            // Position relative to the valley origin, kilometres to blocks.
            float lx = (float) ((st.pos[0] - life.origin[0]) * 1000.0);
            float ly = (float) ((st.pos[1] - life.origin[1]) * 1000.0);
            float lz = (float) ((st.pos[2] - life.origin[2]) * 1000.0);
            vec4(program, "uTint", a.tint[0], a.tint[1], a.tint[2], a.tint[3]);
            loc = location(program, "uClipY");
            // Waterline actors get the water height at their z position as the clip height; the
            // rest get −1e9.
            if (loc >= 0) GL20.glUniform1f(loc, a.waterline
                    ? (float) ValleyLife.waterY(st.pos[2]) : -1e9f);

            if (in.pokemon == null) {
                drawTrainer(program, bones, a, st, s.t, lx, ly, lz);
                continue;
            }
            PokemonActor pa = in.pokemon;
            pa.pose(st);
            rigs = pa.rigs();
            for (int i = 0; i < rigs.length; i++) {
                TitleRig rig = rigs[i];
                // Life scales about the feet (the rig origin is the ground point).
                model.translation(lx, ly + (float) a.lift, lz)
                        .rotateY((float) st.yaw)
                        .rotateX((float) (-st.pitch))
                        .rotateZ((float) st.roll)
                        .scale((float) (0.0625 * st.size))
                        .mul(rig.modelTransform);
                matrix(program, "uModel", model);
                float[][] palette = pa.palette(i);
                // Starts at −1 so the first part always uploads its palette. Later uploads happen
                // only when the group changes, so parts of one group in a row share one upload.
                int group = -1;
                for (TitleRig.Part part : rig.parts) {
                    // Parts without a VAO or indices are skipped before they can touch the palette
                    // state.
                    if (part.vao == 0 || part.count == 0) continue;
                    if (part.group != group) {
                        group = part.group;
                        if (bones >= 0) GL20.glUniformMatrix4fv(bones, false, palette[group]);
                    }
                    uv(program, part.uvOffsetX, part.uvOffsetY,
                            part.uvScaleX, part.uvScaleY, part.uvRotation);
                    GlStateManager._bindTexture(rig.texture(part.texture));
                    GlStateManager._glBindVertexArray(part.vao);
                    // Indices come from the element buffer bound with the part's VAO, starting at
                    // offset 0.
                    GL11.glDrawElements(GL11.GL_TRIANGLES, part.count, GL11.GL_UNSIGNED_INT, 0);
                }
            }
        }
        // Leaves no actor VAO bound for the renderer that follows.
        GlStateManager._glBindVertexArray(0);
    }

    /**
     * Unlike Pokémon, the trainer uses no lift, pitch or roll. PLAYER_SCALE = 0.0625 × 0.9375 =
     * 0.05859375, and bones come from the head angles each frame.
     */
    private void drawTrainer(int program, int bones, ValleyLife.Actor a, ValleyLife.State st, float t,
                             float lx, float ly, float lz) {
        PlayerSkin skin = trainer.skin();
        int vao = trainer.vao(skin);
        ValleyLife.playerBones(a, t, st.headYaw, st.headPitch, trainerBones);
        model.translation(lx, ly, lz).rotateY((float) st.yaw).scale(PLAYER_SCALE);
        matrix(program, "uModel", model);
        if (bones >= 0) GL20.glUniformMatrix4fv(bones, false, trainerBones);
        // Identity UV transform: the skin is sampled as is.
        uv(program, 0f, 0f, 1f, 1f, 0f);
        GlStateManager._bindTexture(trainer.texture(skin));
        GlStateManager._glBindVertexArray(vao);
        GL11.glDrawElements(GL11.GL_TRIANGLES, trainer.count(), GL11.GL_UNSIGNED_INT, 0);
    }

    /** Projects an actor's bounding sphere to a screen rectangle; false if it falls outside the frame. */
    private boolean screenRect(double[] p, float r, int w, int h, int[] out) {
        // Offset from the eye in blocks.
        float vx = (float) ((p[0] - eye.x) * 1000.0);
        float vy = (float) ((p[1] - eye.y) * 1000.0);
        float vz = (float) ((p[2] - eye.z) * 1000.0);
        // Distance along the view direction.
        float z = vx * forward.x + vy * forward.y + vz * forward.z;
        if (z - r < 2f) { // crossing the plane: cover the screen, the depth blocks clip it
            out[0] = 0;
            out[1] = 0;
            out[2] = w;
            out[3] = h;
            return true;
        }
        float tan = ValleyCamera.TAN_H; // tangent of the horizontal half field of view
        // Focal length in pixels: with w 1920 and tan 1 it is 960.
        float fx = w / (2f * tan);
        // Right component divided by depth and tan maps −1..1 across 0..w.
        float x = ((vx * right.x + vy * right.y + vz * right.z) / z / tan + 1f) / 2f * w;
        // Vertical tangent is tan × h / w, so both axes share one pixel focal length; y grows with
        // the up axis, matching GL's bottom-left origin.
        float y = ((vx * up.x + vy * up.y + vz * up.z) / z / (tan * h / w) + 1f) / 2f * h;
        // Projected radius using the near edge z − r, plus a 3-pixel margin: r 1.3, fx 960 and z
        // 21.3 give 1.3 × 960 / 20 + 3 = 65.4.
        float sz = (r * fx / (z - r) + 3f);
        int x0 = Math.max(0, (int) Math.floor(x - sz));
        int y0 = Math.max(0, (int) Math.floor(y - sz));
        int x1 = Math.min(w, (int) Math.ceil(x + sz));
        int y1 = Math.min(h, (int) Math.ceil(y + sz));
        // After clamping to the frame, an empty rectangle means the sphere is off screen.
        if (x1 <= x0 || y1 <= y0) return false;
        out[0] = x0;
        out[1] = y0;
        out[2] = x1 - x0;
        out[3] = y1 - y0;
        return true;
    }

    /**
     * The union of the visible actors' tiles as rectangles on the {@link #TILE} grid — row
     * spans merged downward, so a crowd costs a handful of blocks, not one per actor.
     */
    private int depthBlocks(int w, int h) {
        // Grid size in tiles, rounded up: 1920 × 1080 gives 60 × 34.
        int gw = (w + TILE - 1) / TILE, gh = (h + TILE - 1) / TILE;
        if (mask.length != gw * gh) mask = new boolean[gw * gh];
        else Arrays.fill(mask, false);
        // Row-merge scratch: two rows of spans, three ints each (gx0, gx1, top row).
        int row = ((gw + 1) / 2 + 1) * 3;
        if (spans.length != row * 2) spans = new int[row * 2];

        for (Instance in : visible) {
            int[] r = in.rect;
            // Every tile a rectangle touches: x 40 and width 30 give tiles 1 up to 2, since x1 =
            // (70 + 31) / 32 = 3.
            int x0 = r[0] / TILE, x1 = (r[0] + r[2] + TILE - 1) / TILE;
            int y0 = r[1] / TILE, y1 = (r[1] + r[3] + TILE - 1) / TILE;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) mask[y * gw + x] = true;
            }
        }

        // open and cur are offsets of the two halves of spans and trade places each row. The extra
        // pass at y == gh has no spans and so closes every span still open.
        int open = 0, openN = 0, cur = row, n = 0;
        for (int y = 0; y <= gh; y++) {
            int curN = 0;
            if (y < gh) {
                // Each run of set cells becomes a span; its top row starts as this row and is
                // replaced below if it continues an open span.
                for (int x = 0; x < gw; ) {
                    if (!mask[y * gw + x]) {
                        x++;
                        continue;
                    }
                    int x0 = x;
                    while (x < gw && mask[y * gw + x]) x++;
                    int c = cur + curN * 3;
                    spans[c] = x0;
                    spans[c + 1] = x;
                    spans[c + 2] = y; // top row
                    curN++;
                }
            }
            // Close the open spans the current row does not continue.
            int j = 0;
            // Both rows are sorted by x, so j only moves forward. An open span continues only if
            // the current row holds a span with the same x0 and x1; otherwise it becomes a block.
            for (int i = 0; i < openN; i++) {
                int o = open + i * 3;
                while (j < curN && spans[cur + j * 3] < spans[o]) j++;
                int c = cur + j * 3;
                if (j < curN && spans[c] == spans[o] && spans[c + 1] == spans[o + 1]) {
                    spans[c + 2] = spans[o + 2]; // extend downward
                } else {
                    if ((n + 1) * 4 > blocks.length) blocks = Arrays.copyOf(blocks, blocks.length * 2);
                    int bx = spans[o] * TILE, by = spans[o + 2] * TILE;
                    blocks[n * 4] = bx;
                    blocks[n * 4 + 1] = by;
                    // The last tile in a row or column may extend past the frame, so the width and
                    // height are clamped to w and h.
                    blocks[n * 4 + 2] = Math.min(w, spans[o + 1] * TILE) - bx;
                    blocks[n * 4 + 3] = Math.min(h, y * TILE) - by;
                    n++;
                }
            }
            // The current row becomes the open row; its unmatched spans start new blocks at their
            // own top row.
            int swap = open;
            open = cur;
            cur = swap;
            openN = curN;
        }
        return n;
    }

    private void ensureTargets(int w, int h) {
        // Reused while the size is unchanged and the targets exist.
        if (fMsaa != 0 && w == layerW && h == layerH) return;
        releaseTargets();
        // At most 2 samples, fewer if the driver allows fewer; colour and depth must share this
        // count for the framebuffer to be complete.
        int samples = Math.min(2, GL11.glGetInteger(GL30.GL_MAX_SAMPLES));
        int i = GlStateManager.glGenRenderbuffers();
        rColor = i;
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, i);
        GL30.glRenderbufferStorageMultisample(GL30.GL_RENDERBUFFER, samples, GL11.GL_RGBA8, w, h);
        i = GlStateManager.glGenRenderbuffers();
        rDepth = i;
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, i);
        GL30.glRenderbufferStorageMultisample(GL30.GL_RENDERBUFFER, samples, GL14.GL_DEPTH_COMPONENT24, w, h);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
        fMsaa = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fMsaa);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL30.GL_RENDERBUFFER, rColor);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_RENDERBUFFER, rDepth);
        // Throws on an incomplete framebuffer; the caller's finally still restores state.
        check("actor layer");

        int t = GlStateManager._genTexture();
        tLayer = t;
        GlStateManager._bindTexture(t);
        // A null pixel buffer allocates storage without uploading anything; the blit fills it.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        // Nearest filtering, since the layer is drawn back 1:1 over the viewport.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        fLayer = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fLayer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, t, 0);
        check("actor resolve");
        // Recorded only after both checks pass; after a failed build layerW stays 0, so the next
        // call rebuilds.
        layerW = w;
        layerH = h;
    }

    private static void check(String what) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException(
                    what + " framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    private void releaseTargets() {
        if (fMsaa != 0) GlStateManager._glDeleteFramebuffers(fMsaa);
        if (fLayer != 0) GlStateManager._glDeleteFramebuffers(fLayer);
        if (rColor != 0) GlStateManager._glDeleteRenderbuffers(rColor);
        if (rDepth != 0) GlStateManager._glDeleteRenderbuffers(rDepth);
        if (tLayer != 0) GlStateManager._deleteTexture(tLayer);
        // Zeroed so ensureTargets builds everything afresh and nothing is deleted twice.
        fMsaa = fLayer = rColor = rDepth = tLayer = 0;
        layerW = layerH = 0;
    }

    void release() {
        releaseTargets();
        trainer.release();
        // Resets preparation so update recreates the trainer objects and targets; the choreography
        // and instances are kept.
        prepared = 0;
        TitleModels.releaseAll();
        locations.clear();
        locationsFor = 0;
    }

    /**
     * Also caches −1, so a uniform the shader lacks is queried only once per program.
     */
    private int location(int program, String name) {
        Integer loc = locations.get(name);
        if (loc == null) {
            loc = GL20.glGetUniformLocation(program, name);
            locations.put(name, loc);
        }
        return loc;
    }

    private void matrix(int program, String name, Matrix4f m) {
        int loc = location(program, name);
        if (loc < 0) return;
        // JOML writes column-major, hence no transpose in the upload.
        m.get(mat);
        GL20.glUniformMatrix4fv(loc, false, mat);
    }

    private void vec3(int program, String name, float x, float y, float z) {
        int loc = location(program, name);
        if (loc >= 0) GL20.glUniform3f(loc, x, y, z);
    }

    private void vec4(int program, String name, float x, float y, float z, float w) {
        int loc = location(program, name);
        if (loc >= 0) GL20.glUniform4f(loc, x, y, z, w);
    }

    /**
     * Sets the part's texture offset, scale and rotation; each uniform is skipped if the shader
     * lacks it.
     */
    private void uv(int program, float ox, float oy, float sx, float sy, float rot) {
        int loc = location(program, "uUvOffset");
        if (loc >= 0) GL20.glUniform2f(loc, ox, oy);
        loc = location(program, "uUvScale");
        if (loc >= 0) GL20.glUniform2f(loc, sx, sy);
        loc = location(program, "uUvRotation");
        if (loc >= 0) GL20.glUniform1f(loc, rot);
    }
}
