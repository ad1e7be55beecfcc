// Stand-in for Pixelmon's StatueRenderer: culls a statue by its plain box against the view.
package com.pixelmonmod.pixelmon.client.render.entity.renderers;

import com.pixelmonmod.pixelmon.entities.pixelmon.StatueEntity;
import net.minecraft.client.renderer.culling.Frustum;

public class StatueRenderer {
    public boolean shouldRender(StatueEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return entity.noCulling || frustum.isVisible(entity.getBoundingBoxForCulling().inflate(0.5));
    }
}
