// Stand-in for Pixelmon's PixelmonRenderer: culls a Pokémon by its box against the view, as an
// entity renderer does.
package com.pixelmonmod.pixelmon.client.render.entity.renderers;

import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import net.minecraft.client.renderer.culling.Frustum;

public class PixelmonRenderer extends AbstractPokemonRenderer {
    public boolean shouldRender(PixelmonEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ))) return false;
        return entity.noCulling || frustum.isVisible(entity.getBoundingBoxForCulling().inflate(0.5));
    }
}
