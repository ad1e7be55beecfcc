// Stand-in for Pixelmon's DenBeamRenderEvents: after the weather stage it draws a light beam over
// every den among the rendered entities (the stand-in keeps the dens it drew a beam for).
package com.pixelmonmod.pixelmon.client.render;

import com.pixelmonmod.pixelmon.entities.DenEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public class DenBeamRenderEvents {
    /** The dens a beam was drawn over, in order. */
    public final List<Entity> beamsDrawn = new ArrayList<>();

    public void renderDenBeams(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof DenEntity) beamsDrawn.add(entity);
        }
    }
}
