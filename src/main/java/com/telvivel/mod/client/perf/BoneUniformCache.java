package com.telvivel.mod.client.perf;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;

public final class BoneUniformCache {
    public static final int MAX_BONES = 200;

    // Sampler0 .. Sampler11.
    private static final int SAMPLER_SLOTS = 12;

    private static final Matrix4f IDENTITY = new Matrix4f();

    private static final String[] BONE_NAMES = new String[MAX_BONES];

    private static final String[] SAMPLER_NAMES = new String[SAMPLER_SLOTS];
    private static final int[] ALL_SLOTS = new int[SAMPLER_SLOTS];
    /**
     * This scratch array is shared across calls. It is used only on the render thread and must not
     * be kept past one setSamplers call.
     */
    private static final int[] SLOT_IDS = new int[SAMPLER_SLOTS];
    private static final Field SAMPLER_NAMES_FIELD;

    static {
        for (int i = 0; i < MAX_BONES; i++) BONE_NAMES[i] = "bones[" + i + "]";
        for (int i = 0; i < SAMPLER_SLOTS; i++) {
            SAMPLER_NAMES[i] = "Sampler" + i;
            ALL_SLOTS[i] = i;
        }
        Field found = null;
        // If the field cannot be found, every shader falls back to binding all twelve slots.
        try { found = ObfuscationReflectionHelper.findField(ShaderInstance.class, "samplerNames"); }
        catch (Throwable ignored) {}
        SAMPLER_NAMES_FIELD = found;
    }

    /** Per-shader cache of the uniforms and sampler slots looked up on every draw. */
    private static final class Entry {
        final AbstractUniform[] bones = new AbstractUniform[MAX_BONES];
        final int[] samplerSlots;
        final AbstractUniform worldMatrix;
        final AbstractUniform worldNormalMatrix;
        final AbstractUniform renderColor;
        final AbstractUniform realTime;

        Entry(ShaderInstance shader) {
            samplerSlots = declaredSlots(shader);
            worldMatrix = shader.safeGetUniform("WorldMatrix");
            worldNormalMatrix = shader.safeGetUniform("WorldNormalMatrix");
            renderColor = shader.safeGetUniform("RenderColor");
            realTime = shader.safeGetUniform("RealTime");
        }
    }

    private static final IdentityHashMap<ShaderInstance, Entry> ENTRIES = new IdentityHashMap<>();
    private static ShaderInstance lastShader;
    private static Entry lastEntry;

    private static Entry of(ShaderInstance shader) {
        // This one-entry memo skips the map lookup when the same shader is drawn repeatedly.
        if (shader == lastShader) return lastEntry;
        Entry entry = ENTRIES.get(shader);
        if (entry == null) {
            // Pruning runs only when a new shader is seen. Instances that were replaced on a
            // resource reload are dropped then instead of being held forever.
            dropReplaced();
            entry = new Entry(shader);
            ENTRIES.put(shader, entry);
        }
        lastShader = shader;
        lastEntry = entry;
        return entry;
    }

    /** Releases cached shaders the game renderer no longer holds under their name. */
    private static void dropReplaced() {
        if (ENTRIES.isEmpty()) return;
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        Iterator<ShaderInstance> it = ENTRIES.keySet().iterator();
        while (it.hasNext()) {
            ShaderInstance shader = it.next();
            // An entry stays only while the renderer returns this exact instance for its name.
            if (renderer.getShader(shader.getName()) != shader) it.remove();
        }
    }

    /**
     * Which Sampler slots this shader actually declares, read from its parsed sampler names.
     * Falls back to every slot when the names can't be read.
     */
    private static int[] declaredSlots(ShaderInstance shader) {
        if (SAMPLER_NAMES_FIELD == null) return ALL_SLOTS;
        try {
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) SAMPLER_NAMES_FIELD.get(shader);
            if (names == null) return ALL_SLOTS;
            int n = 0;
            int[] slots = new int[SAMPLER_SLOTS];
            for (int i = 0; i < SAMPLER_SLOTS; i++) {
                if (names.contains(SAMPLER_NAMES[i])) slots[n++] = i;
            }
            int[] out = new int[n];
            // The result is trimmed so it lists only the declared slots, in ascending order. A
            // shader declaring Sampler0 and Sampler2 yields {0, 2}.
            System.arraycopy(slots, 0, out, 0, n);
            return out;
        } catch (Throwable ignored) {
            return ALL_SLOTS;
        }
    }

    private BoneUniformCache() {}

    /** Uploads every bone slot; slots past the given bones (or null bones) get the identity. */
    public static void uploadBones(ShaderInstance shader, Matrix4f[] bones) {
        AbstractUniform[] slots = of(shader).bones;
        // Bones beyond MAX_BONES are ignored, and a null array resets all 200 slots to identity.
        int bound = bones == null ? 0 : Math.min(bones.length, MAX_BONES);
        for (int i = 0; i < MAX_BONES; i++) {
            AbstractUniform uniform = slots[i];
            if (uniform == null) {
                // Uniforms are looked up lazily and cached per slot, so each name is resolved at
                // most once per shader.
                uniform = shader.safeGetUniform(BONE_NAMES[i]);
                slots[i] = uniform;
            }
            Matrix4f bone = i < bound ? bones[i] : null;
            uniform.set(bone == null ? IDENTITY : bone);
        }
    }

    // Set once setSamplers has run; never cleared.
    private static boolean samplersHandled;

    /**
     * Binds the texture list to every Sampler slot the shader declares, each resolved through
     * {@link PokemonTextures}. Slots without a texture keep RenderSystem's shader texture.
     */
    public static void setSamplers(ShaderInstance shader, ResourceLocation[] textures) {
        // Resolve every requested texture id first, then bind every declared sampler.
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        int[] ids = SLOT_IDS;
        for (int i = 0; i < SAMPLER_SLOTS; i++) ids[i] = -1;
        // Every non-null texture is resolved, but only the first twelve are bound to slots.
        for (int i = 0; i < textures.length; i++) {
            ResourceLocation location = textures[i];
            if (location == null) continue;
            int id = PokemonTextures.get(textureManager, location).getId();
            if (i < SAMPLER_SLOTS) ids[i] = id;
        }
        for (int slot : of(shader).samplerSlots) {
            int id = ids[slot];
            // A slot without a resolved texture falls back to the texture RenderSystem has bound
            // for that slot.
            shader.setSampler(SAMPLER_NAMES[slot], id >= 0 ? id : RenderSystem.getShaderTexture(slot));
        }
        samplersHandled = true;
    }

    /** Whether {@link #setSamplers} has driven the samplers. */
    public static boolean samplersHandled() {
        return samplersHandled;
    }

    /** Cached lookup for the per-draw uniforms; anything else falls through to the shader. */
    public static AbstractUniform named(ShaderInstance shader, String name) {
        Entry entry = of(shader);
        switch (name) {
            case "WorldMatrix": return entry.worldMatrix;
            case "WorldNormalMatrix": return entry.worldNormalMatrix;
            case "RenderColor": return entry.renderColor;
            case "RealTime": return entry.realTime;
            default: return shader.safeGetUniform(name);
        }
    }
}
