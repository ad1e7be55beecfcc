// Stand-in for Pixelmon's battle animation action type: the codec an action of that type is decoded
// with. REGISTRY names Pixelmon's registry of these types, filled through RegisterEvent.
package com.pixelmonmod.pixelmon.api.battles.animation.action;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record BattleAnimationActionType<T extends BattleAnimationAction>(MapCodec<T> codec) {
    public static final ResourceKey<Registry<BattleAnimationActionType<?>>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pixelmon", "battle/animation/action"));
}
