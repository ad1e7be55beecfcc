// Stand-in for Pixelmon's interaction condition type: its codec and its empty instance.
package com.pixelmonmod.pixelmon.api.npc.interaction.condition;

import com.mojang.serialization.MapCodec;

public record InteractionConditionType<T extends InteractionCondition>(MapCodec<T> codec, T none) {
}
