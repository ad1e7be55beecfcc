package com.telvivel.mod.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Collection;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Remembers which VBOs belong to each vertex-array object of the assimp models, so their
 * GPU storage can be deleted together with the VAO when the scenes are released.
 *
 * The VAO id is a plain int, so it is the key; no mesh or scene is held on to.
 */
public final class ModelGpuLedger {

    /** VAO -> the VBO ids generated while it was current. */
    private static final Int2ObjectMap<IntList> BUFFERS = new Int2ObjectOpenHashMap<>();

    /** VAO whose buffers the next genBuffer() calls belong to; -1 when none. */
    private static int current = -1;

    private ModelGpuLedger() {}

    /** Marks the VAO that following buffer allocations belong to. */
    public static void begin(int vao) {
        current = vao;
    }

    /**
     * Stops recording; call after the buffers of a VAO are made so later ones are not attributed
     * to it.
     */
    public static void end() {
        current = -1;
    }

    /** {@code GL15.glGenBuffers()} equivalent; records the id against the current VAO. */
    public static int genBuffer() {
        int id = GL15.glGenBuffers();
        // Ids 0 and below are never recorded, and neither is a buffer made between end() and the
        // next begin(); such buffers are never deleted by release().
        if (current > 0) {
            // Sized 6 up front; a VAO given more buffers simply grows the list.
            BUFFERS.computeIfAbsent(current, v -> new IntArrayList(6)).add(id);
        }
        return id;
    }

    /** Deletes the buffers of the given scenes, queued onto the render thread if needed. */
    public static void release(Collection<Scene> scenes) {
        if (scenes.isEmpty()) {
            return;
        }
        IntList vaos = new IntArrayList();
        for (Scene scene : scenes) {
            for (Mesh mesh : scene.meshes()) {
                if (mesh.renderedObject() != null) {
                    vaos.add(mesh.renderedObject().vaoId());
                }
            }
        }
        if (vaos.isEmpty()) {
            return;
        }
        // GL deletes must run on the thread that owns the context, so off-thread callers defer the
        // work to the render queue.
        if (RenderSystem.isOnRenderThread()) {
            delete(vaos);
        } else {
            // The list is built before queuing, so the callback needs no scene or mesh, only the
            // ints.
            RenderSystem.recordRenderCall(() -> delete(vaos));
        }
    }

    /** Runs on the render thread; only VAOs with recorded buffers are deleted. */
    private static void delete(IntList vaos) {
        for (int i = 0; i < vaos.size(); i++) {
            int vao = vaos.getInt(i);
            // Removing the entry means a second release of the same VAO finds nothing and deletes
            // nothing twice.
            IntList ids = BUFFERS.remove(vao);
            if (ids == null) {
                continue;
            }
            for (int j = 0; j < ids.size(); j++) {
                GL15.glDeleteBuffers(ids.getInt(j));
            }
            // The VAO is deleted after its buffers and only when buffers were recorded; a VAO with
            // no recorded entry is left alone.
            GL30.glDeleteVertexArrays(vao);
        }
    }
}
