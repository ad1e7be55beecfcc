package com.telvivel.mod.cutscene.theater;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The GL objects the stage renderer asks for: shader programs built from the files under
 * {@code assets/telvivel/shaders/theater/}, and the textures and framebuffers of its passes.
 * Every failure throws, so the renderer can switch itself off.
 */
final class TheaterGl {

    private static final String DIR = "shaders/theater/";
    /**
     * The version line is put in front of every source, so shader and include files must not
     * declare their own #version.
     */
    private static final String VERSION = "#version 150\n";

    private TheaterGl() {}

    /**
     * Links a program from a vertex and a fragment file, each preceded by its include files, with
     * the vertex attributes bound to locations in the order given.
     */
    static Program program(ResourceManager rm, String name, String vertex, String[] vertexIncludes,
                           String fragment, String[] fragmentIncludes, String... attributes) throws IOException {
        // Include files come first, in the order given, and each ends with a newline so the next
        // file starts on its own line.
        String vs = source(rm, vertexIncludes, vertex);
        String fs = source(rm, fragmentIncludes, fragment);
        // If either stage fails to compile, this throws before any program is created.
        int v = shader(GL20.GL_VERTEX_SHADER, vs, vertex);
        int f = shader(GL20.GL_FRAGMENT_SHADER, fs, fragment);
        int id = GL20.glCreateProgram();
        GL20.glAttachShader(id, v);
        GL20.glAttachShader(id, f);
        // Bindings only take effect at link time, so they must come before glLinkProgram.
        // Attribute i gets location i.
        for (int i = 0; i < attributes.length; i++) GL20.glBindAttribLocation(id, i, attributes[i]);
        GL20.glLinkProgram(id);
        // A linked program no longer needs its shader objects, so they are detached and deleted
        // either way.
        GL20.glDetachShader(id, v);
        GL20.glDetachShader(id, f);
        GL20.glDeleteShader(v);
        GL20.glDeleteShader(f);
        // On link failure the program is deleted and the exception carries the trimmed info log.
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
            String log = GL20.glGetProgramInfoLog(id).strip();
            GL20.glDeleteProgram(id);
            throw new IllegalStateException("program " + name + " does not link: " + log);
        }
        return new Program(id);
    }

    private static String source(ResourceManager rm, String[] includes, String main) throws IOException {
        StringBuilder out = new StringBuilder(VERSION);
        for (String file : includes) out.append(read(rm, file)).append('\n');
        return out.append(read(rm, main)).toString();
    }

    private static String read(ResourceManager rm, String file) throws IOException {
        // Files resolve under the telvivel namespace, for example "x.fsh" becomes
        // telvivel:shaders/theater/x.fsh. A missing file throws an IOException.
        try (InputStream in = rm.open(ResourceLocation.fromNamespaceAndPath("telvivel", DIR + file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int shader(int type, String source, String file) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
            String log = GL20.glGetShaderInfoLog(id).strip();
            GL20.glDeleteShader(id);
            throw new IllegalStateException(file + " does not compile: " + log);
        }
        return id;
    }

    /** A linear-filtered color target of the given internal format. */
    static int colorTexture(int width, int height, int internalFormat) {
        // RGBA8 takes unsigned bytes and every other format takes floats. No pixels are uploaded,
        // so this only has to match the format.
        int type = internalFormat == GL11.GL_RGBA8 ? GL11.GL_UNSIGNED_BYTE : GL11.GL_FLOAT;
        return texture(width, height, internalFormat, GL11.GL_RGBA, type, GL11.GL_LINEAR);
    }

    /**
     * A depth target. A shadow map compares on lookup and reads as lit outside its edges; a scene
     * depth is read as plain values.
     */
    static int depthTexture(int width, int height, boolean shadow) {
        // The shadow map filters linearly so comparisons are smoothed; plain scene depth uses
        // nearest filtering so values are not mixed.
        int id = texture(width, height, GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT,
                shadow ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        if (shadow) {
            // With compare mode on, lookups return the LEQUAL test result instead of the depth, so
            // the shader must sample it as a shadow sampler.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL30.GL_COMPARE_REF_TO_TEXTURE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
            // A border depth of 1 passes every LEQUAL test, which is why lookups outside the map
            // read as lit.
            GL11.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, new float[] {1f, 1f, 1f, 1f});
        }
        // Unbinds the texture, so later texture calls cannot change this one.
        GlStateManager._bindTexture(0);
        return id;
    }

    private static int texture(int width, int height, int internalFormat, int format, int type, int filter) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        // Null data only allocates storage, with a single level and no mipmaps.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        // The filters set here are non-mipmap ones, which suits this single-level texture.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return id;
    }

    /** A framebuffer over a color and a depth texture; 0 leaves that attachment out. */
    static int framebuffer(int color, int depth) {
        // On success the new framebuffer is left bound; callers rebind what they need.
        int id = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, id);
        if (color != 0) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
        } else {
            // A framebuffer without color needs its draw and read buffers set to none, or it can
            // be reported incomplete.
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
        }
        if (depth != 0) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // Only the framebuffer is deleted here; the textures stay with the caller.
            GlStateManager._glDeleteFramebuffers(id);
            throw new IllegalStateException("framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        return id;
    }

    /** A linked program and its uniforms, looked up by name once; a name the program lacks is ignored. */
    static final class Program {
        private final int id;
        /**
         * Holds one location per name, including -1 for names the program lacks. GL ignores
         * uniform calls at -1.
         */
        private final Map<String, Integer> uniforms = new HashMap<>();
        /** The texture unit of each sampler, in the order they were first set. */
        private final Map<String, Integer> units = new HashMap<>();

        private Program(int id) {
            this.id = id;
        }

        void use() {
            GlStateManager._glUseProgram(id);
        }

        /**
         * Uniform calls apply to the program in use, so use() must come before any set or sampler
         * call.
         */
        private int at(String name) {
            return uniforms.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n));
        }

        void set(String name, float x) {
            GL20.glUniform1f(at(name), x);
        }

        void set(String name, float x, float y) {
            GL20.glUniform2f(at(name), x, y);
        }

        void set(String name, float x, float y, float z) {
            GL20.glUniform3f(at(name), x, y, z);
        }

        void set(String name, float x, float y, float z, float w) {
            GL20.glUniform4f(at(name), x, y, z, w);
        }

        /** A vector of one to four values. */
        void set(String name, float[] v) {
            switch (v.length) {
                case 1 -> GL20.glUniform1fv(at(name), v);
                case 2 -> GL20.glUniform2fv(at(name), v);
                case 3 -> GL20.glUniform3fv(at(name), v);
                case 4 -> GL20.glUniform4fv(at(name), v);
                default -> throw new IllegalArgumentException(name + ": " + v.length + " values");
            }
        }

        void set(String name, Matrix4f m) {
            // JOML writes column-major, which is the layout GL expects without transposing.
            GL20.glUniformMatrix4fv(at(name), false, m.get(new float[16]));
        }

        void set(String name, Matrix3f m) {
            GL20.glUniformMatrix3fv(at(name), false, m.get(new float[9]));
        }

        void setInt(String name, int v) {
            GL20.glUniform1i(at(name), v);
        }

        /** An array of vec3, three values each. */
        void set3v(String name, float[] v) {
            // The count is the array length divided by three, so the length must be a multiple of
            // 3.
            GL20.glUniform3fv(at(name), v);
        }

        /** An array of vec4, four values each. */
        void set4v(String name, float[] v) {
            // The count is the array length divided by four, so the length must be a multiple of
            // 4.
            GL20.glUniform4fv(at(name), v);
        }

        /** Binds a texture to the sampler's own unit. */
        void sampler(String name, int texture) {
            // The first sampler set gets unit 0, the next unit 1, and so on. A name keeps its unit
            // for the program's life.
            int unit = units.computeIfAbsent(name, n -> units.size());
            // The sampler's unit is left as the active texture unit.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(texture);
            GL20.glUniform1i(at(name), unit);
        }

        void delete() {
            GL20.glDeleteProgram(id);
        }
    }
}
