package com.telvivel.mod.client.title;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.api.util.helpers.QuaternionHelper;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Bone;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Material;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Vertex;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.NodeAnimation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.QuaternionKey;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.VectorKey;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A skinned model baked from a loaded {@code Scene}: draw parts, palette groups, pre-sampled
 * animation clips and the textures they use.
 */
final class TitleRig {

    /** Most bones a single mesh may have; enforced at load. */
    static final int MAX_BONES = 128;
    private static final double FPS = 20D;

    /** One draw call: a textured vertex group whose bones all live in a shared palette group. */
    static final class Part {
        final int vao;
        final int count;
        final int group;
        final int texture;
        // UV transform taken from the material: offset, scale and rotation.
        final float uvOffsetX, uvOffsetY;
        final float uvScaleX, uvScaleY;
        final float uvRotation;

        Part(int vao, int count, int group, int texture, Material m) {
            this.vao = vao;
            this.count = count;
            this.group = group;
            this.texture = texture;
            uvOffsetX = (float) m.uvOffset().x();
            uvOffsetY = (float) m.uvOffset().y();
            uvScaleX = (float) m.uvScale().x();
            uvScaleY = (float) m.uvScale().y();
            uvRotation = (float) m.uvRotation();
        }
    }

    /** One baked animation: per-group palette poses on a common frame grid, plus the head path. */
    static final class Clip {
        final int frames;
        // Indexed [group][frame * bones * 16 + bone * 16 + mat4].
        final float[][] poses;
        // Head origin relative to the scene root per frame (x, y, z); zeros when the rig has no head bone.
        final float[] heads;

        Clip(int frames, float[][] poses, float[] heads) {
            this.frames = frames;
            this.poses = poses;
            this.heads = heads;
        }
    }

    final Part[] parts;
    final int[] groupBones;
    // Per group, per bone: true if the bone is in the head's subtree, so "look at the cursor" can
    // counter-rotate just the head without touching the body or the limbs.
    private final boolean[][] headSubtree;
    private final Map<String, Clip> clips;
    private final Clip firstClip;
    // The model data's offsets, rotation and scale as one matrix.
    final Matrix4f modelTransform;
    private final Matrix4f modelInverse;
    final float radius;
    private final ResourceLocation[] textureNames;

    // Scratch for the head turn in pose().
    private final Vector3f headPivot = new Vector3f();
    private final Matrix4f headTurn = new Matrix4f();
    private final Matrix4f bonePose = new Matrix4f();

    // Decoded in build() and turned into textures by upload().
    private ByteBuffer[] pixels;
    private final int[] textureSize;
    // Positive when we created the texture (deleted on release), negative when it is a borrowed
    // TextureManager id (offset by one so zero is unambiguous).
    private int[] textures;

    private TitleRig(Part[] parts, int[] groupBones, boolean[][] headSubtree, Map<String, Clip> clips,
                     Matrix4f modelTransform, float radius, ResourceLocation[] textureNames, ByteBuffer[] pixels,
                     int[] textureSize) {
        this.parts = parts;
        this.groupBones = groupBones;
        this.headSubtree = headSubtree;
        this.clips = clips;
        this.firstClip = clips.isEmpty() ? null : clips.values().iterator().next();
        this.modelTransform = modelTransform;
        this.modelInverse = new Matrix4f(modelTransform).invert();
        this.radius = radius;
        this.textureNames = textureNames;
        this.pixels = pixels;
        this.textureSize = textureSize;
    }

    @SuppressWarnings("deprecation")
    static TitleRig build(ModelData md, Scene scene, String[] clipTypes, String headBone) {
        List<Mesh> meshes = scene.meshes();
        if (meshes.isEmpty()) {
            throw new IllegalStateException("model without meshes: " + md.model());
        }

        // Meshes with identical bone lists (names and bind offsets) share one palette group.
        List<Mesh> groupMesh = new ArrayList<>();
        int[] partGroup = new int[meshes.size()];
        for (int i = 0; i < meshes.size(); i++) {
            Mesh m = meshes.get(i);
            // A mesh over the limit aborts the whole build, so palettes never exceed MAX_BONES
            // matrices.
            if (m.bones().size() > MAX_BONES) {
                throw new IllegalStateException("too many bones: " + md.model());
            }
            int g = -1;
            // First match wins, so groups are numbered in the order their first mesh appears.
            for (int j = 0; j < groupMesh.size() && g < 0; j++) {
                if (sameBones(groupMesh.get(j), m)) g = j;
            }
            if (g < 0) {
                g = groupMesh.size();
                groupMesh.add(m);
            }
            partGroup[i] = g;
        }
        int groups = groupMesh.size();
        int[] groupBones = new int[groups];
        for (int g = 0; g < groups; g++) groupBones[g] = groupMesh.get(g).bones().size();

        Set<String> head = new HashSet<>();
        Node headNode = headBone == null ? null : findNode(scene.rootNode(), headBone);
        if (headNode != null) collect(headNode, head);
        // Rows stay null when no head bone is found; pose() relies on that to skip the head turn.
        boolean[][] headSubtree = new boolean[groups][];
        if (headNode != null) {
            for (int g = 0; g < groups; g++) {
                List<Bone> bones = groupMesh.get(g).bones();
                headSubtree[g] = new boolean[bones.size()];
                for (int b = 0; b < bones.size(); b++) {
                    headSubtree[g][b] = head.contains(bones.get(b).name());
                }
            }
        }

        // Model data transform (offsets * rotateAngle * scale) as one matrix.
        Matrix4f model = modelTransform(md);
        // Bone globals are taken relative to the scene's root transform.
        Matrix4f rootInverse = new Matrix4f(scene.rootNode().transformation()).invert();

        Map<String, Clip> clips = new LinkedHashMap<>();
        float[] extent = new float[3]; // max |x|, |y|, |z| of any vertex in any pose
        for (String type : clipTypes) {
            Animation anim = scene.getAnimation(type);
            // A type listed twice is baked once, and the first listed clip becomes the fallback
            // for unknown names.
            if (anim == null || clips.containsKey(type)) continue;
            Clip c = bake(scene, anim, groupMesh, rootInverse, headNode);
            clips.put(type, c);
            measure(c, groupMesh, model, extent);
        }
        if (clips.isEmpty()) {
            // None of the requested clips exist: use the scene's first animation, or one identity pose.
            Animation anim = scene.animations().isEmpty() ? null : scene.animations().get(0);
            Clip c = anim != null ? bake(scene, anim, groupMesh, rootInverse, headNode) : restClip(groupMesh);
            // The key is the animation's own name, or "idle" for the single identity pose.
            clips.put(anim != null ? anim.name() : "idle", c);
            measure(c, groupMesh, model, extent);
        }
        // Radius of the box that bounds the sampled vertices, measured after the model transform;
        // e.g. extents 3, 4, 0 give 5.
        float radius = (float) Math.sqrt(extent[0] * extent[0] + extent[1] * extent[1] + extent[2] * extent[2]);

        List<ResourceLocation> names = new ArrayList<>();
        int[] partTexture = new int[meshes.size()];
        for (int i = 0; i < meshes.size(); i++) {
            // Meshes sharing a texture location share one decoded texture and one GL id.
            Material mat = scene.materials().get(meshes.get(i).materialId());
            ResourceLocation rl = mat.texture();
            int idx = names.indexOf(rl);
            if (idx < 0) {
                idx = names.size();
                names.add(rl);
            }
            partTexture[i] = idx;
        }

        // Decode every texture now; if reading throws, free the buffers decoded so far.
        ByteBuffer[] pixels = new ByteBuffer[names.size()];
        int[] size = new int[names.size() * 2];
        try {
            // A missing or unreadable file leaves its slot null and its size zero; upload() then
            // borrows the texture manager's copy.
            for (int i = 0; i < names.size(); i++) pixels[i] = readFilled(names.get(i), size, i);
        } catch (Throwable t) {
            for (ByteBuffer b : pixels) {
                if (b != null) MemoryUtil.memFree(b);
            }
            throw t;
        }

        Part[] parts = new Part[meshes.size()];
        for (int i = 0; i < meshes.size(); i++) {
            Mesh m = meshes.get(i);
            // Meshes with no rendered object get vao 0 and count 0.
            int vao = m.renderedObject() != null ? m.renderedObject().vaoId() : 0;
            int count = m.renderedObject() != null ? m.renderedObject().size() : 0;
            parts[i] = new Part(vao, count, partGroup[i], partTexture[i], scene.materials().get(m.materialId()));
        }
        return new TitleRig(parts, groupBones, headSubtree, clips, model, radius,
                names.toArray(new ResourceLocation[0]), pixels, size);
    }

    private static boolean sameBones(Mesh a, Mesh b) {
        List<Bone> x = a.bones();
        List<Bone> y = b.bones();
        if (x.size() != y.size()) return false;
        for (int i = 0; i < x.size(); i++) {
            // Bones match by position as well as name and offset, so two lists with the same bones
            // in a different order form separate groups.
            if (!x.get(i).name().equals(y.get(i).name())
                    || !x.get(i).offset().equals(y.get(i).offset())) return false;
        }
        return true;
    }

    private static Node findNode(Node n, String name) {
        // Name match ignores case; the first hit in depth-first order wins.
        if (n.name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return n;
        for (Node c : n.children()) {
            Node f = findNode(c, name);
            if (f != null) return f;
        }
        return null;
    }

    private static void collect(Node n, Set<String> out) {
        out.add(n.name());
        for (Node c : n.children()) collect(c, out);
    }

    private static Matrix4f modelTransform(ModelData md) {
        Matrix4f m = new Matrix4f().translation(
                md.offsets().x(), md.offsets().y(), md.offsets().z());
        Vector3f r = md.rotateAngle();
        // Angles are radians scaled to degrees, applied in Y, Z, X order; changing the order
        // changes the result for combined rotations.
        if (r.y() != 0) m.rotate(QuaternionHelper.fromEuler(r.y() * 57.295776F, 0, 1, 0));
        if (r.z() != 0) m.rotate(QuaternionHelper.fromEuler(r.z() * 57.295776F, 0, 0, 1));
        if (r.x() != 0) m.rotate(QuaternionHelper.fromEuler(r.x() * 57.295776F, 1, 0, 0));
        return m.scale(md.scale().x(), md.scale().y(), md.scale().z());
    }

    private static Clip bake(Scene scene, Animation anim, List<Mesh> groupMesh, Matrix4f rootInverse,
                             Node headNode) {
        // Frame count follows the longest translation or rotation track; shorter tracks hold their last key.
        int frames = 1;
        for (NodeAnimation na : anim.nodeAnimations().values()) {
            frames = Math.max(frames, Math.max(na.translations().size(), na.rotations().size()));
        }

        // Global node transforms are recomputed once per frame by walking the node tree.
        Map<String, Matrix4f> globals = new HashMap<>();
        float[][] poses = new float[groupMesh.size()][];
        // Each group's palette is sized for every frame, so memory grows with frames times bones.
        for (int g = 0; g < poses.length; g++) poses[g] = new float[frames * groupMesh.get(g).bones().size() * 16];
        float[] heads = new float[frames * 3];
        Matrix4f skin = new Matrix4f();
        Vector3f origin = new Vector3f();
        for (int f = 0; f < frames; f++) {
            globals.clear();
            walk(scene.rootNode(), anim, f, new Matrix4f(), globals);
            for (int g = 0; g < poses.length; g++) {
                List<Bone> bones = groupMesh.get(g).bones();
                int base = f * bones.size() * 16;
                for (int b = 0; b < bones.size(); b++) {
                    Matrix4f global = globals.get(bones.get(b).name());
                    // A bone with no matching node keeps an identity matrix rather than failing.
                    if (global == null) skin.identity();
                    else rootInverse.mul(global, skin).mul(bones.get(b).offset());
                    skin.get(poses[g], base + b * 16);
                }
            }
            if (headNode != null) {
                Matrix4f hg = globals.get(headNode.name());
                // If the head node is missing from this frame's walk, its origin stays at zero.
                if (hg != null) {
                    rootInverse.mul(hg, skin).getTranslation(origin);
                    heads[f * 3] = origin.x;
                    heads[f * 3 + 1] = origin.y;
                    heads[f * 3 + 2] = origin.z;
                }
            }
        }
        return new Clip(frames, poses, heads);
    }

    private static Clip restClip(List<Mesh> groupMesh) {
        float[][] poses = new float[groupMesh.size()][];
        Matrix4f id = new Matrix4f();
        for (int g = 0; g < poses.length; g++) {
            int n = groupMesh.get(g).bones().size();
            poses[g] = new float[n * 16];
            for (int b = 0; b < n; b++) id.get(poses[g], b * 16);
        }
        // A single frame; the head origin is zero.
        return new Clip(1, poses, new float[3]);
    }

    private static void walk(Node node, Animation anim, int f, Matrix4f parent, Map<String, Matrix4f> out) {
        Matrix4f global = new Matrix4f(parent);
        NodeAnimation na = anim.findNodeAnimation(node);
        if (na != null) {
            Vector3f tr = na.translations().isEmpty() ? new Vector3f()
                    : na.translations().get(Math.min(f, na.translations().size() - 1)).value();
            Quaternionf rot = na.rotations().isEmpty() ? new Quaternionf()
                    : na.rotations().get(Math.min(f, na.rotations().size() - 1)).value();
            Vector3f sc = na.scaling().isEmpty() ? new Vector3f(1, 1, 1)
                    : na.scaling().get(Math.min(f, na.scaling().size() - 1)).value();
            global.mul(new Matrix4f().translate(tr).rotate(rot).scale(sc));
        } else {
            global.mul(node.transformation());
        }
        out.put(node.name(), global);
        for (Node c : node.children()) walk(c, anim, f, global, out);
    }

    private static void measure(Clip c, List<Mesh> groupMesh, Matrix4f model, float[] extent) {
        // Sample about 48 frames and 256 vertices per mesh instead of scanning everything.
        int frameStep = Math.max(1, c.frames / 48);
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        Matrix4f skin = new Matrix4f();
        Matrix4f bone = new Matrix4f();
        for (int g = 0; g < groupMesh.size(); g++) {
            Mesh mesh = groupMesh.get(g);
            List<Vertex> verts = mesh.vertices();
            BoneWeight[][] weights = mesh.boneWeights();
            int nb = mesh.bones().size();
            int vStep = Math.max(1, verts.size() / 256);
            for (int f = 0; f < c.frames; f += frameStep) {
                int base = f * nb * 16;
                for (int v = 0; v < verts.size(); v += vStep) {
                    skin.zero();
                    BoneWeight[] w = v < weights.length ? weights[v] : null;
                    boolean any = false;
                    if (w != null) {
                        for (BoneWeight bw : w) {
                            // Bad or out-of-range bone ids are skipped instead of throwing.
                            if (bw == null || bw.boneId() < 0 || bw.boneId() >= nb) continue;
                            bone.set(c.poses[g], base + bw.boneId() * 16);
                            addScaled(skin, bone, bw.weight());
                            any = true;
                        }
                    }
                    // A vertex with no usable weight is placed by bone 0's pose, or left in place
                    // when the mesh has no bones.
                    if (!any) {
                        if (nb > 0) bone.set(c.poses[g], base);
                        else bone.identity();
                        skin.set(bone);
                    }
                    Vector3f pos = verts.get(v).pos();
                    skin.transformPosition(pos.x(), pos.y(), pos.z(), q);
                    model.transformPosition(q, p);
                    extent[0] = Math.max(extent[0], Math.abs(p.x));
                    extent[1] = Math.max(extent[1], Math.abs(p.y));
                    extent[2] = Math.max(extent[2], Math.abs(p.z));
                }
            }
        }
    }

    private static void addScaled(Matrix4f acc, Matrix4f m, float w) {
        // Adds w times each of the 16 elements, so a sum of weights adds up to the blended
        // skinning matrix.
        acc.m00(acc.m00() + m.m00() * w).m01(acc.m01() + m.m01() * w).m02(acc.m02() + m.m02() * w).m03(acc.m03() + m.m03() * w);
        acc.m10(acc.m10() + m.m10() * w).m11(acc.m11() + m.m11() * w).m12(acc.m12() + m.m12() * w).m13(acc.m13() + m.m13() * w);
        acc.m20(acc.m20() + m.m20() * w).m21(acc.m21() + m.m21() * w).m22(acc.m22() + m.m22() * w).m23(acc.m23() + m.m23() * w);
        acc.m30(acc.m30() + m.m30() * w).m31(acc.m31() + m.m31() * w).m32(acc.m32() + m.m32() * w).m33(acc.m33() + m.m33() * w);
    }

    /**
     * Reads a texture as RGBA bytes, with transparent texels filled from neighbouring opaque colours.
     * Returns null when the resource is missing or cannot be decoded.
     */
    private static ByteBuffer readFilled(ResourceLocation rl, int[] size, int index) {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(rl);
        if (res.isEmpty()) return null;
        int w;
        int h;
        int[] px; // ABGR, index = y * w + x
        try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(NativeImage.Format.RGBA, in)) {
            w = img.getWidth();
            h = img.getHeight();
            px = new int[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = img.getPixelRGBA(x, y);
        } catch (Exception e) {
            return null; // upload() falls back to the texture manager's copy
        }
        boolean[] filled = new boolean[w * h];
        // A texel counts as filled when its alpha byte is nonzero.
        for (int i = 0; i < px.length; i++) filled[i] = (px[i] >>> 24) != 0;
        // Bleed opaque colours into empty texels one texel per pass, keeping their alpha, so mipmaps
        // do not average transparent black into the artwork.
        for (int pass = 0; pass < 8; pass++) {
            // Reads use this pass's flags and writes go to a copy, so colour moves exactly one
            // texel per pass instead of smearing across a row.
            boolean[] next = filled.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (filled[i]) continue;
                    int r = 0, g = 0, b = 0, n = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = x + dx, yy = y + dy;
                            if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                            int j = yy * w + xx;
                            if (!filled[j]) continue;
                            int c = px[j];
                            r += c & 0xFF;
                            g += (c >> 8) & 0xFF;
                            b += (c >> 16) & 0xFF;
                            n++;
                        }
                    }
                    if (n > 0) {
                        int c = px[i];
                        // Alpha is kept, so a filled texel stays as transparent as it was and only
                        // its colour changes.
                        px[i] = (c & 0xFF000000) | (avg(b, n) << 16) | (avg(g, n) << 8) | avg(r, n);
                        next[i] = true;
                    }
                }
            }
            filled = next;
        }
        // GL_RGBA, so the bytes must be R, G, B, A in order.
        ByteBuffer buf = MemoryUtil.memAlloc(w * h * 4);
        for (int c : px) {
            // getPixelRGBA gives ABGR ints with R in the low byte; the bytes go out low byte first
            // to match GL_RGBA.
            buf.put((byte) (c & 0xFF)).put((byte) ((c >> 8) & 0xFF))
                    .put((byte) ((c >> 16) & 0xFF)).put((byte) (c >>> 24));
        }
        buf.flip();
        size[index * 2] = w;
        size[index * 2 + 1] = h;
        return buf;
    }

    private static int avg(int sum, int n) {
        // Rounds to the nearest value; the clamp keeps the result within one byte.
        return Math.min(255, (int) Math.rint((double) sum / n));
    }

    /** Creates the textures on the first call; must run on the render thread. */
    void upload() {
        if (textures != null) return;
        int[] ids = new int[textureNames.length];
        try {
            for (int i = 0; i < ids.length; i++) {
                ByteBuffer buf = pixels[i];
                if (buf == null) {
                    // No readable file: borrow the texture manager's texture.
                    ids[i] = -Minecraft.getInstance().getTextureManager().getTexture(textureNames[i]).getId() - 1;
                    continue;
                }
                int t = GlStateManager._genTexture();
                // Stored as t + 1 so a created name of 0 still reads as positive; texture() and
                // release() undo the offset.
                ids[i] = t + 1;
                GlStateManager._bindTexture(t);
                // Resets row length, skip rows and skip pixels to zero and unpack alignment to 4
                // so the tightly packed RGBA buffer is read from its start whatever state earlier
                // GL code left.
                GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                        textureSize[i * 2], textureSize[i * 2 + 1], 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
                // Mipmaps are made from the bled colours, which is why readFilled fills
                // transparent texels first.
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            }
        } catch (Throwable t) {
            // A partial upload would leak everything created so far: track it so release() finds it.
            textures = ids;
            release();
            throw t;
        } finally {
            // Pixel buffers are freed on success and failure alike; after the first call, upload()
            // returns early and never reads them again.
            freePixels();
        }
        textures = ids;
    }

    /** Valid only once {@link #upload()} returned; negative ids are borrowed from the texture manager. */
    int texture(int i) {
        // Throws if upload() has not run or release() has cleared the ids.
        int id = textures[i];
        return id > 0 ? id - 1 : -id - 1;
    }

    void release() {
        if (textures != null) {
            // Only positive ids were created here; borrowed ones belong to the texture manager and
            // are left alone.
            for (int id : textures) if (id > 0) GlStateManager._deleteTexture(id - 1);
            textures = null;
        }
        freePixels();
    }

    private void freePixels() {
        if (pixels == null) return;
        for (ByteBuffer b : pixels) if (b != null) MemoryUtil.memFree(b);
        pixels = null;
    }

    float[][] newPalette() {
        float[][] out = new float[groupBones.length][];
        for (int g = 0; g < out.length; g++) out[g] = new float[groupBones[g] * 16];
        return out;
    }

    /**
     * Writes the blended poses for one instant into {@code out}, per palette group. Unknown clip names
     * fall back to the first clip. {@code headYaw}/{@code headPitch} (radians) turn the head subtree
     * about the head's origin; 0,0 leaves the pose untouched.
     */
    void pose(String clip, double animSeconds, double headYaw, double headPitch, float[][] out) {
        Clip c = clips.get(clip);
        if (c == null) c = firstClip;
        // Wraps any time, negative included, into [0, frames) frames at 20 per second; e.g. -0.1 s
        // on a 10-frame clip gives (-2 % 10 + 10) % 10 = 8.
        double fr = (animSeconds * FPS % c.frames + c.frames) % c.frames;
        int f0 = (int) Math.floor(fr);
        if (f0 >= c.frames) f0 = c.frames - 1; // rounding can land exactly on the end
        // The last frame blends back into frame 0, so clips loop without a seam; a one-frame clip
        // blends frame 0 with itself.
        int f1 = (f0 + 1) % c.frames;
        float w = (float) (fr - f0);
        for (int g = 0; g < out.length; g++) {
            float[] src = c.poses[g];
            float[] dst = out[g];
            int n = groupBones[g] * 16;
            int a = f0 * n;
            int b = f1 * n;
            for (int i = 0; i < n; i++) dst[i] = src[a + i] * (1 - w) + src[b + i] * w;
        }
        if (headYaw == 0 && headPitch == 0) return;
        // Checking group 0 is enough because build() fills every group's head flags or none;
        // without this the loop below would index a null array.
        if (headSubtree[0] == null) return; // no head bone resolved
        // Rotate about the interpolated head origin in model space, then map back into bone space.
        float hx = c.heads[f0 * 3] * (1 - w) + c.heads[f1 * 3] * w;
        float hy = c.heads[f0 * 3 + 1] * (1 - w) + c.heads[f1 * 3 + 1] * w;
        float hz = c.heads[f0 * 3 + 2] * (1 - w) + c.heads[f1 * 3 + 2] * w;
        Vector3f hp = modelTransform.transformPosition(hx, hy, hz, headPivot);
        // Built right to left: leave model space for mesh space, shift the head origin to zero,
        // yaw then pitch, shift back, then undo the model transform, so the turn composes with
        // bone poses that live before modelTransform.
        Matrix4f turn = headTurn.set(modelInverse)
                .translate(hp).rotateY((float) headYaw).rotateX((float) -headPitch).translate(-hp.x, -hp.y, -hp.z)
                .mul(modelTransform);
        Matrix4f m = bonePose;
        for (int g = 0; g < out.length; g++) {
            boolean[] head = headSubtree[g];
            float[] dst = out[g];
            for (int bIdx = 0; bIdx < head.length; bIdx++) {
                if (!head[bIdx]) continue;
                m.set(dst, bIdx * 16);
                // Left-multiplying applies the turn after the bone's own skinning, so every vertex
                // bound to a head bone swings about the same pivot.
                turn.mul(m, m);
                m.get(dst, bIdx * 16);
            }
        }
    }
}
