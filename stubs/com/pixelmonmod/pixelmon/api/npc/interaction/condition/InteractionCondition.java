// Stand-in for Pixelmon's NPC interaction condition: decoded from JSON by its type's codec.
package com.pixelmonmod.pixelmon.api.npc.interaction.condition;

import com.mojang.serialization.MapCodec;
import com.pixelmonmod.pixelmon.api.context.StoredContext;

public interface InteractionCondition {
    MapCodec<? extends InteractionCondition> codec();

    InteractionConditionType<?> type();

    boolean fits(StoredContext context);
}
