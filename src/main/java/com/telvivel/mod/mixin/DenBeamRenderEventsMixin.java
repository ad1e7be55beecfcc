/*
 * Cuts down the den beam render handler. At its head, the after-weather pass is cancelled during a
 * battle, when there is no client level, or when DenWormholeRoster reports no dens for the level.
 * When the pass does run, the handler's loop over every entity to render is swapped for the
 * roster's den list. Both hooks therefore rely on the roster's view of the level.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.telvivel.mod.client.perf.DenWormholeRoster;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
        targets = "com.pixelmonmod.pixelmon.client.render.DenBeamRenderEvents",
        remap = false)
public abstract class DenBeamRenderEventsMixin {

    /**
     * Skips the den beam pass during a battle, without a level, or when the
     * {@link DenWormholeRoster} knows of no dens in the level.
     */
    @Inject(method = "renderDenBeams(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$skipWithoutDens(RenderLevelStageEvent event, CallbackInfo ci) {
        // Every other stage passes through untouched, and only the after-weather stage is
        // filtered.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // A manager whose battle has not ended counts as being in battle, while a null manager
        // does not.
        if (ClientProxy.battleManager != null && !ClientProxy.battleManager.battleEnded()) {
            ci.cancel();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            ci.cancel();
            return;
        }
        if (!DenWormholeRoster.hasDens(level)) {
            // Flush pending buffers before skipping the pass.
            mc.renderBuffers().bufferSource().endBatch();
            ci.cancel();
        }
    }

    /**
     * With require = 0, if the handler never calls entitiesForRendering, this redirect is simply
     * not applied and the full entity loop stays.
     */
    @Redirect(
            method = "renderDenBeams(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;entitiesForRendering()Ljava/lang/Iterable;"),
            require = 0)
    private Iterable<Entity> prime$dens(ClientLevel level) {
        // Iterate only the known dens instead of every rendered entity.
        return DenWormholeRoster.dens(level);
    }
}
