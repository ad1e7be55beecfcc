// Stand-in for Pixelmon's battle animation action: one step of a move's animation, read from the
// animation's JSON by the type its "type" field names.
package com.pixelmonmod.pixelmon.api.battles.animation.action;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import com.pixelmonmod.pixelmon.api.battles.animation.runtime.BattleAnimationInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegisterEvent;

public interface BattleAnimationAction {
    MapCodec<? extends BattleAnimationAction> codec();

    BattleAnimationActionType<? extends BattleAnimationAction> type();

    boolean isFinished(BattleAnimationInstance instance);

    /** Pixelmon's animation loader: the registered type named by "type" decodes the object. */
    static BattleAnimationAction decode(JsonObject json) {
        ResourceLocation id = ResourceLocation.CODEC.fieldOf("type").decode(json);
        BattleAnimationActionType<?> type = RegisterEvent.registry(BattleAnimationActionType.REGISTRY).get(id);
        if (type == null) throw new IllegalArgumentException("Unknown battle animation action type " + id);
        return type.codec().decode(json);
    }
}
