package com.telvivel.mod.client.title;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The mounted trainer: the local player's own skin textured onto a 64x64 Minecraft player mesh --
 * 6 cuboid parts (head, torso, 2 arms, 2 legs), each with a base layer and an overlay layer. Every
 * vertex carries position/uv/normal plus 4 bone indices (the part) and weights (1, 0, 0, 0), so a
 * skinning shader can pose the parts. Classic vs slim arm width follows the skin model. The OpenGL
 * vertex array and buffers are released via {@link #release()}.
 */
final class TrainerFigure {
    /** The mount uses the local player's own skin. */
    static final boolean TRAINER_USES_OWN_SKIN = true;

    private PlayerSkin skin;
    /**
     * Time of the last skin lookup, used to space retries at least one second apart.
     */
    private long lastSkinQuery;

    private int vao;
    /**
     * Number of indices to draw; 0 whenever no mesh is built.
     */
    private int count;
    /**
     * The slim flag the current mesh was built with; a change forces a rebuild.
     */
    private boolean meshSlim;
    private final List<Integer> buffers = new ArrayList<>();

    /** The local player's skin, re-resolved no more than once a second while it hasn't arrived yet. */
    PlayerSkin skin() {
        long now = Util.getMillis();
        // The first call always resolves. After that, a lookup is retried only while the skin has
        // no texture URL and more than 1000 ms have passed.
        if (skin == null || (skin.textureUrl() == null && now - lastSkinQuery > 1000L)) {
            lastSkinQuery = now;
            Minecraft mc = Minecraft.getInstance();
            PlayerSkin s = null;
            try {
                GameProfile profile = mc.getGameProfile();
                s = mc.getSkinManager().getInsecureSkin(profile);
            } catch (Throwable ignored) {
            }
            // If the profile lookup threw or gave nothing, fall back to the account's default
            // skin. If that also throws, use the default skin for the nil UUID, so skin is never
            // left null.
            if (s == null) {
                try {
                    s = DefaultPlayerSkin.get(mc.getUser().getProfileId());
                } catch (Throwable t) {
                    s = DefaultPlayerSkin.get(Util.NIL_UUID);
                }
            }
            skin = s;
        }
        return skin;
    }

    /**
     * Needs a current GL context, because it reads the texture's GL id.
     */
    int texture(PlayerSkin s) {
        return Minecraft.getInstance().getTextureManager().getTexture(s.texture()).getId();
    }

    int vao(PlayerSkin s) {
        boolean slim = s.model() == PlayerSkin.Model.SLIM;
        // The mesh is built lazily and rebuilt on an arm-width change, releasing the old buffers
        // first so none leak.
        if (vao == 0 || slim != meshSlim) {
            release();
            build(slim);
            meshSlim = slim;
        }
        return vao;
    }

    int count() {
        return count;
    }

    /**
     * Safe to call repeatedly; after it runs, the next vao() call rebuilds the mesh.
     */
    void release() {
        if (vao != 0) {
            GlStateManager._glDeleteVertexArrays(vao);
        }
        for (int buffer : buffers) {
            GlStateManager._glDeleteBuffers(buffer);
        }
        buffers.clear();
        vao = 0;
        count = 0;
    }

    // ---------------- geometry (CPU, mesh-scale pixels, Y-up) ----------------

    private final List<float[]> pos = new ArrayList<>();
    private final List<float[]> nrm = new ArrayList<>();
    private final List<float[]> uv = new ArrayList<>();
    private final List<Integer> bone = new ArrayList<>();
    private final List<Integer> idx = new ArrayList<>();

    private void build(boolean slim) {
        pos.clear();
        nrm.clear();
        uv.clear();
        bone.clear();
        idx.clear();

        // Slim skins have 3-pixel arms. The left arm's x start moves with the width so it still
        // sits flush against the torso at x = -4.
        int armWidth = slim ? 3 : 4;
        // base layer + overlay (+0.5 inflate on the head, +0.25 elsewhere) per part; parts: 0 head, 1 body,
        // 2-3 arms, 4-5 legs
        box(0, 0, 0, -4, 24, -4, 8, 8, 8, 0.0f);
        box(0, 32, 0, -4, 24, -4, 8, 8, 8, 0.5f);
        box(1, 16, 16, -4, 12, -2, 8, 12, 4, 0.0f);
        box(1, 16, 32, -4, 12, -2, 8, 12, 4, 0.25f);
        box(2, 40, 16, -4 - armWidth, 12, -2, armWidth, 12, 4, 0.0f);
        box(2, 40, 32, -4 - armWidth, 12, -2, armWidth, 12, 4, 0.25f);
        box(3, 32, 48, 4, 12, -2, armWidth, 12, 4, 0.0f);
        box(3, 48, 48, 4, 12, -2, armWidth, 12, 4, 0.25f);
        box(4, 0, 16, -4, 0, -2, 4, 12, 4, 0.0f);
        box(4, 0, 32, -4, 0, -2, 4, 12, 4, 0.25f);
        box(5, 16, 48, 0, 0, -2, 4, 12, 4, 0.0f);
        box(5, 0, 48, 0, 0, -2, 4, 12, 4, 0.25f);

        // 12 boxes * 6 faces * 4 corners = 288 vertices, and 12 * 6 * 6 = 432 indices.
        int n = pos.size();
        FloatBuffer posB = MemoryUtil.memAllocFloat(n * 3);
        FloatBuffer nrmB = MemoryUtil.memAllocFloat(n * 3);
        FloatBuffer uvB = MemoryUtil.memAllocFloat(n * 2);
        FloatBuffer wB = MemoryUtil.memAllocFloat(n * 4);
        IntBuffer jB = MemoryUtil.memAllocInt(n * 4);
        IntBuffer ibo = MemoryUtil.memAllocInt(idx.size());
        try {
            for (int i = 0; i < n; i++) {
                posB.put(pos.get(i));
                nrmB.put(nrm.get(i));
                uvB.put(uv.get(i));
                // Every vertex is bound 100% to its part's bone; the other three slots are
                // zero-weighted padding.
                jB.put(bone.get(i)).put(0).put(0).put(0);
                wB.put(1.0f).put(0f).put(0f).put(0f);
            }
            for (int index : idx) {
                ibo.put(index);
            }
            posB.flip();
            nrmB.flip();
            uvB.flip();
            wB.flip();
            jB.flip();
            ibo.flip();

            vao = GL30.glGenVertexArrays();
            GlStateManager._glBindVertexArray(vao);
            attribute(0, 3, posB);
            attribute(1, 2, uvB);
            attribute(2, 3, nrmB);
            // bone indices go in as a real integer attribute
            int jVbo = GL15.glGenBuffers();
            buffers.add(jVbo);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, jVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, jB, GL15.GL_STATIC_DRAW);
            GL30.glVertexAttribIPointer(3, 4, GL11.GL_UNSIGNED_INT, 0, 0L);
            GL20.glEnableVertexAttribArray(3);
            attribute(4, 4, wB);
            int eVbo = GL15.glGenBuffers();
            buffers.add(eVbo);
            // The element-buffer binding is stored in the VAO, so it must be bound while the VAO
            // is still bound. Unbinding it before the VAO would detach it.
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, eVbo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo, GL15.GL_STATIC_DRAW);
            GlStateManager._glBindVertexArray(0);
            // leave no array buffer bound
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            // count is set only after every GL step succeeds; if one throws, it stays 0 from
            // release().
            count = idx.size();
        } finally {
            // Native buffers are freed even if a GL call throws; GL has already copied the data.
            // The CPU lists are cleared so no geometry stays resident.
            MemoryUtil.memFree(posB);
            MemoryUtil.memFree(nrmB);
            MemoryUtil.memFree(uvB);
            MemoryUtil.memFree(wB);
            MemoryUtil.memFree(jB);
            MemoryUtil.memFree(ibo);
            pos.clear();
            nrm.clear();
            uv.clear();
            bone.clear();
            idx.clear();
        }
    }

    private void attribute(int index, int size, FloatBuffer data) {
        int buf = GL15.glGenBuffers();
        buffers.add(buf);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buf);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        GL20.glVertexAttribPointer(index, size, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(index);
    }

    /** A skin cuboid: origin at the un-inflated minimum corner, size w/h/d, grown by inf on every side; u/v = top-left of the part's texture layout. */
    private void box(int part, int u, int v, float x0, float y0, float z0, float w, float h, float d, float inf) {
        // Inflation grows the box by inf on every side around the original corner. Example: head
        // overlay x runs -4.5..4.5 instead of -4..4.
        x0 -= inf;
        y0 -= inf;
        z0 -= inf;
        float x1 = x0 + w + inf * 2, y1 = y0 + h + inf * 2, z1 = z0 + d + inf * 2;
        // per face: corners counter-clockwise from its bottom-left, outward normal, texture rect (u, v, wPx, hPx)
        face(part, new float[]{0, 0, 1}, new float[][]{{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}, u + d, v + d, w, h);
        // The back face's texture sits past the front face and the right-side strip: u + d + w +
        // d.
        face(part, new float[]{0, 0, -1}, new float[][]{{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, u + d + w + d, v + d, w, h);
        face(part, new float[]{-1, 0, 0}, new float[][]{{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}, u, v + d, d, h);
        face(part, new float[]{1, 0, 0}, new float[][]{{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}, u + d + w, v + d, d, h);
        face(part, new float[]{0, 1, 0}, new float[][]{{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}}, u + d, v, w, d);
        face(part, new float[]{0, -1, 0}, new float[][]{{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}}, u + d + w, v, w, d);
    }

    private void face(int part, float[] normal, float[][] corners, float ru, float rv, float rw, float rh) {
        int base = pos.size();
        // Texture y grows downward, so the bottom-left corner takes rv + rh.
        float[][] tc = {{ru, rv + rh}, {ru + rw, rv + rh}, {ru + rw, rv}, {ru, rv}};
        for (int i = 0; i < 4; i++) {
            pos.add(corners[i]);
            nrm.add(normal);
            // Skin pixels are normalized by 64 and flipped for GL. Example: head front bottom-left
            // (8, 16) becomes uv (0.125, 0.75).
            uv.add(new float[]{tc[i][0] / 64f, 1f - tc[i][1] / 64f});
            bone.add(part);
        }
        // Two triangles (0,1,2) and (0,2,3) keep the counter-clockwise winding of the corners.
        idx.add(base);
        idx.add(base + 1);
        idx.add(base + 2);
        idx.add(base);
        idx.add(base + 2);
        idx.add(base + 3);
    }
}
