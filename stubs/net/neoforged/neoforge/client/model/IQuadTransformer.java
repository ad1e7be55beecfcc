// Stand-in for NeoForge's quad transformer: changes the vertices of baked quads, on copies.
package net.neoforged.neoforge.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;

/**
 * Lacks NeoForge's andThen and in-place processing of a list.
 */
public interface IQuadTransformer {
    void processInPlace(BakedQuad quad);

    default BakedQuad process(BakedQuad quad) {
        BakedQuad copy = new BakedQuad(quad.getVertices().clone(), quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade());
        processInPlace(copy);
        return copy;
    }

    default List<BakedQuad> process(List<BakedQuad> quads) {
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) out.add(process(quad));
        return out;
    }
}
