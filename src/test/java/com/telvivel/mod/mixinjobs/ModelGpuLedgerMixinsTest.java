/*
 * Checks that the GPU buffers a mesh uploads are deleted together with its vertex array when an
 * AssimpSceneLoader or SMDModelLoader clears its cache. The check sits in the nested Upload
 * runnable, which is handed to InMixinLoader.run. It opens a hidden GLFW window to get an OpenGL
 * context and builds two identical one-triangle scenes. It caches one scene in each loader and
 * clears the loaders one after the other, counting the live buffer names after each step. The
 * window is destroyed and GLFW terminated in a finally block, so a failed assertion still releases
 * the context.
 */
package com.telvivel.mod.mixinjobs;

import static org.junit.jupiter.api.Assertions.*;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.AssimpSceneLoader;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Face;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Vertex;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.RenderedObject;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.smd.SMDModelLoader;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** Model GPU ledger: a mesh's buffers are recorded against its VAO and deleted with it when a loader clears its scenes. */
class ModelGpuLedgerMixinsTest {
    @Test
    void meshBuffersAreDeletedWithTheirVaoWhenEitherLoaderClearsItsScenes() throws ReflectiveOperationException {
        InMixinLoader.run(Upload.class);
    }

    static final class Upload implements Runnable {
        @Override
        public void run() {
            assertTrue(GLFW.glfwInit(), "GLFW needs a display: run the tests under xvfb-run, as the README says");
            // A hidden 16×16 window is enough, because only a current context is needed and
            // nothing is shown.
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            long window = GLFW.glfwCreateWindow(16, 16, "ledger", 0L, 0L);
            assertNotEquals(0L, window, "no OpenGL context");
            GLFW.glfwMakeContextCurrent(window);
            // LWJGL needs the capabilities loaded for the context made current just above;
            // otherwise the GL calls below have no function pointers.
            GL.createCapabilities();
            try {
                Scene assimp = uploaded();
                Scene smd = uploaded();
                int vaoA = assimp.meshes().get(0).renderedObject().vaoId();
                int vaoB = smd.meshes().get(0).renderedObject().vaoId();
                // Two scenes with three buffers each: 2 × 3 = 6.
                assertEquals(6, liveBuffers(), "each mesh uploads positions, bones and indices");

                AssimpSceneLoader assimpLoader = new AssimpSceneLoader();
                assimpLoader.cache(ResourceLocation.fromNamespaceAndPath("pixelmon", "models/a.glb"), assimp);
                // Clearing the Assimp cache must release only the scene it holds, so three buffers
                // are left, all of them belonging to the SMD scene.
                assimpLoader.clearCache();
                assertEquals(3, liveBuffers());
                assertFalse(GL30.glIsVertexArray(vaoA));

                SMDModelLoader smdLoader = new SMDModelLoader();
                smdLoader.cache(ResourceLocation.fromNamespaceAndPath("pixelmon", "models/b.smd"), smd);
                // After the second loader clears its scene, no buffers from either upload remain.
                smdLoader.clearCache();
                assertEquals(0, liveBuffers());
                assertFalse(GL30.glIsVertexArray(vaoB));
            } finally {
                GLFW.glfwDestroyWindow(window);
                GLFW.glfwTerminate();
            }
        }

        /** A one-triangle mesh uploaded as Pixelmon uploads a model's meshes. */
        private static Scene uploaded() {
            List<Vertex> vertices = List.of(vertex(0, 0), vertex(1, 0), vertex(0, 1));
            // Each of the three vertices gets an empty bone-weight array, one entry per vertex, so
            // the mesh has no bones.
            BoneWeight[][] weights = {{}, {}, {}};
            Mesh mesh = new Mesh(vertices, List.of(), weights, 0);
            // The vertex array name is generated here and handed to the RenderedObject before
            // createVAO fills it. It is the name the loaders must delete, as the glIsVertexArray
            // checks confirm.
            RenderedObject object = new RenderedObject(GL30.glGenVertexArrays(), 3);
            Mesh.createVAO(object, vertices, List.of(new Face(new int[] {0, 1, 2})), weights);
            mesh.setRenderedObject(object);
            return new Scene(List.of(mesh), new Node("root", new Matrix4f(), List.of()), List.of(), List.of());
        }

        private static Vertex vertex(float x, float y) {
            return new Vertex(new Vector3f(x, y, 0), new Vector3f(0, 0, 1), new Vector2f(x, y));
        }

        private static int liveBuffers() {
            int live = 0;
            // glIsBuffer is probed for names 1 through 63. The count is right only while every
            // buffer this test creates has a name below 64.
            for (int id = 1; id < 64; id++) if (GL15.glIsBuffer(id)) live++;
            return live;
        }
    }
}
