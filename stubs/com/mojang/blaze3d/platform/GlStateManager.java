// Stand-in for Blaze3D's GlStateManager: the blend factors the mod names and the GL state it sets, kept
// (no GL here; generated names count up).
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    private static int nextId = 1;
    public static boolean blend;
    public static boolean cull;
    public static boolean depthTest;
    public static boolean scissorTest;
    public static boolean depthMask = true;
    public static int boundFramebuffer;
    public static int boundTexture;
    public static int boundVertexArray;
    public static int program;

    public static final class Viewport {
        private static int x;
        private static int y;
        private static int width;
        private static int height;

        private Viewport() {}

        public static int x() { return x; }

        public static int y() { return y; }

        public static int width() { return width; }

        public static int height() { return height; }
    }

    public static void _viewport(int x, int y, int width, int height) {
        Viewport.x = x;
        Viewport.y = y;
        Viewport.width = width;
        Viewport.height = height;
    }

    /**
     * Names come from one counter shared with framebuffers, renderbuffers, vertex arrays and
     * buffers, unlike GL, where each kind of object has its own names.
     */
    public static int _genTexture() { return nextId++; }

    public static int glGenFramebuffers() { return nextId++; }

    public static int glGenRenderbuffers() { return nextId++; }

    /**
     * Deletes do nothing here; GL frees the object and its name.
     */
    public static void _deleteTexture(int texture) {}

    public static void _glDeleteFramebuffers(int framebuffer) {}

    public static void _glDeleteRenderbuffers(int renderbuffer) {}

    public static void _glDeleteVertexArrays(int array) {}

    public static void _glDeleteBuffers(int buffer) {}

    public static void _activeTexture(int texture) {}

    public static void _bindTexture(int texture) { boundTexture = texture; }

    public static void _glBindFramebuffer(int target, int framebuffer) { boundFramebuffer = framebuffer; }

    public static void _glBindVertexArray(int array) { boundVertexArray = array; }

    public static void _glUseProgram(int id) { program = id; }

    /**
     * The blit copies no pixels here.
     */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}

    public static void _texParameter(int target, int name, int value) {}

    public static void _pixelStore(int name, int value) {}

    public static void _scissorBox(int x, int y, int width, int height) {}

    public static void _enableScissorTest() { scissorTest = true; }

    public static void _disableScissorTest() { scissorTest = false; }

    public static void _enableBlend() { blend = true; }

    public static void _disableBlend() { blend = false; }

    public static void _enableCull() { cull = true; }

    public static void _disableCull() { cull = false; }

    public static void _enableDepthTest() { depthTest = true; }

    public static void _disableDepthTest() { depthTest = false; }

    public static void _depthMask(boolean mask) { depthMask = mask; }

    public static void _depthFunc(int func) {}

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}

    public static void _clearColor(float red, float green, float blue, float alpha) {}

    public static void _clearDepth(double depth) {}

    public static void _clear(int mask, boolean checkError) {}

    public enum SourceFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO }

    public enum DestFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO }

    /** The width and height of each texture by its GL name, as uploaded (a test sets them). */
    public static final java.util.Map<Integer, int[]> textureSizes = new java.util.HashMap<>();
    /** How many texture level queries went to the GPU. */
    public static int texLevelQueries;

    /** The bound texture's width (GL_TEXTURE_WIDTH) or height (GL_TEXTURE_HEIGHT) at a level, else 0. */
    public static int _getTexLevelParameter(int target, int level, int pname) {
        texLevelQueries++;
        int[] size = textureSizes.get(boundTexture);
        // Any level but 0 gives 0 here, and the size comes from textureSizes rather than from the
        // GPU.
        if (size == null || level != 0) return 0;
        return pname == 0x1000 ? size[0] : pname == 0x1001 ? size[1] : 0;
    }

    public static int boundBuffer;
    /** The vertex attribute arrays enabled, by index. */
    public static final java.util.Set<Integer> enabledAttributes = new java.util.TreeSet<>();

    public static int _glGenVertexArrays() { return nextId++; }

    public static int _glGenBuffers() { return nextId++; }

    public static void _glBindBuffer(int target, int buffer) { boundBuffer = buffer; }

    public static void _glBufferData(int target, java.nio.ByteBuffer data, int usage) {}

    public static void _glBufferData(int target, long size, int usage) {}

    public static void _enableVertexAttribArray(int index) { enabledAttributes.add(index); }

    public static void _vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset) {}

    /** Indexed draws asked for, counted. */
    public static int drawCalls;

    /**
     * Nothing is drawn here; GL would draw from the bound vertex array and element buffer.
     */
    public static void _drawElements(int mode, int count, int type, long indices) { drawCalls++; }
}
