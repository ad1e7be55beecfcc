// Stand-in for Blaze3D's buffer uploader: meshes drawn are counted (no GL here).
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    /** Meshes drawn so far. */
    public static int drawn;

    private BufferUploader() {}

    public static void invalidate() {}

    public static void drawWithShader(MeshData mesh) { drawn++; }
}
