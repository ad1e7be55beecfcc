// Stand-in for NeoForge's quad transformers: one that moves each vertex position by a transformation.
package net.neoforged.neoforge.client.model;

import com.mojang.math.Transformation;
import org.joml.Vector3f;

public final class QuadTransformers {
    private QuadTransformers() {}

    /**
     * Moves positions only; NeoForge's version also turns normals and gives a no-op for the
     * identity.
     */
    public static IQuadTransformer applying(Transformation transformation) {
        return quad -> {
            int[] v = quad.getVertices();
            int stride = v.length / 4;
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                Vector3f p = new Vector3f(Float.intBitsToFloat(v[at]), Float.intBitsToFloat(v[at + 1]), Float.intBitsToFloat(v[at + 2]));
                transformation.getMatrix().transformPosition(p);
                v[at] = Float.floatToRawIntBits(p.x());
                v[at + 1] = Float.floatToRawIntBits(p.y());
                v[at + 2] = Float.floatToRawIntBits(p.z());
            }
        };
    }
}
