/*
 * Replaces the animation-time call inside handleAnimation so the time handed to the animation
 * comes from one of three sources, checked in order: a title-screen clock, a world-boss giant
 * clock, or the original age-based calculation. The shadowed entity decides which branch applies.
 * Both custom branches return time in animation ticks, wrapped into the animation's duration.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.AnimationData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderableEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.client.title.TitleAnimClock;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Drives animation time from custom clocks for title-screen entities and world boss giants,
 * instead of from the entity's age.
 */
@Mixin(value = AnimationData.class, remap = false)
public abstract class AnimationDataGiantClockMixin {

    @Shadow
    @Final
    private RenderableEntity entity;

    @Redirect(method = "handleAnimation(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/Scene;Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/Animation;IFF)V",
              at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/Animation;calculateAnimationTime(I)D"),
              require = 0)
    private double prime$giantClock(Animation animation, int entityAge) {
        // Title-screen entities run on their own clock, in seconds.
        if (entity instanceof TitleAnimClock c) {
            double duration = animation.duration();
            // Seconds are turned into ticks by multiplying by ticksPerSecond, then wrapped with %
            // duration, evaluated left to right. A zero or negative duration returns 0 instead of
            // taking a modulo by zero. Example: 3.5 s at 24 ticks/s with duration 60 gives 84 % 60
            // = 24.
            return duration > 0 ? c.titleAnimSeconds() * animation.ticksPerSecond() % duration : 0;
        }
        if (entity instanceof PixelmonEntity e && WorldBossGiant.isGiant(e)) {
            // The clock is divided by 20.0 before scaling by ticksPerSecond. Example: clock 100 at
            // 24 ticks/s gives 100 * 24 / 20 = 120, and with duration 50 the result is 20.
            return (WorldBossGiant.clock(e) * animation.ticksPerSecond() / 20.0) % animation.duration();
        }
        // Every other entity keeps the original age-based time.
        return animation.calculateAnimationTime(entityAge);
    }
}
