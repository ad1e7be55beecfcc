// Stand-in for Minecraft's GameRenderer: it holds the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }

    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");

    public static ShaderInstance getParticleShader() { return PARTICLE; }

    private final java.util.Map<String, ShaderInstance> shaders = new java.util.HashMap<>();

    /** The loaded shader of that name, or null. */
    public ShaderInstance getShader(String name) { return shaders.get(name); }
}
