// Stand-in for Minecraft's ShaderInstance: a named shader program (no GL here).
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    /**
     * Does nothing here; Minecraft's clear unbinds the program and resets its samplers.
     */
    public void clear() {}

    public String getName() { return name; }

    private final java.util.Map<String, com.mojang.blaze3d.shaders.AbstractUniform> uniforms = new java.util.HashMap<>();
    /** The samplers the program declares ("Sampler0"...), in order. */
    private final java.util.List<String> samplerNames = new java.util.ArrayList<>(java.util.List.of("Sampler0", "Sampler1", "Sampler2"));
    private final java.util.Map<String, Integer> samplers = new java.util.HashMap<>();

    /** The uniform of that name (made on first ask, as a program's unknown uniform is a dummy one). */
    public com.mojang.blaze3d.shaders.AbstractUniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, com.mojang.blaze3d.shaders.AbstractUniform::new);
    }

    /** Binds a texture (by GL name) to a sampler. */
    public void setSampler(String name, int textureId) { samplers.put(name, textureId); }

    public Integer sampler(String name) { return samplers.get(name); }
}
