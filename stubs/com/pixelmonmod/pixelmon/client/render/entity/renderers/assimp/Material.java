// Stand-in for Pixelmon's assimp material: its texture and the UV transform applied to it.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp;

import net.minecraft.resources.ResourceLocation;
import org.joml.Vector2d;

public class Material {
    private final ResourceLocation texture;
    private final Vector2d uvOffset;
    private final Vector2d uvScale;
    private final double uvRotation;

    public Material(ResourceLocation texture, Vector2d uvOffset, Vector2d uvScale, double uvRotation) {
        this.texture = texture;
        this.uvOffset = uvOffset;
        this.uvScale = uvScale;
        this.uvRotation = uvRotation;
    }

    public ResourceLocation texture() { return texture; }

    public Vector2d uvOffset() { return uvOffset; }

    public Vector2d uvScale() { return uvScale; }

    public double uvRotation() { return uvRotation; }
}
