/*
 * A Pixelmon interaction condition stored as a record of an attack id and a charging flag, read
 * and written through its map codec and tied to the condition type held in PrimeFxActions.
 */
package com.telvivel.mod.movefx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pixelmonmod.pixelmon.api.context.StoredContext;
import com.pixelmonmod.pixelmon.api.npc.interaction.condition.InteractionCondition;
import com.pixelmonmod.pixelmon.api.npc.interaction.condition.InteractionConditionType;

import net.minecraft.resources.ResourceLocation;

/** "Is <attack> currently charging" — never fits. */
public record IsChargingCondition(ResourceLocation attack, boolean charging) implements InteractionCondition {
    /**
     * Both keys are required by fieldOf, so decoding fails when "attack" or "charging" is missing;
     * decoded values go straight to the canonical constructor.
     */
    public static final MapCodec<IsChargingCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("attack").forGetter(IsChargingCondition::attack),
            Codec.BOOL.fieldOf("charging").forGetter(IsChargingCondition::charging)
    ).apply(i, IsChargingCondition::new));

    /**
     * A shared default instance with charging set to false.
     */
    public static final IsChargingCondition NONE =
            new IsChargingCondition(ResourceLocation.fromNamespaceAndPath("prime", "none"), false);

    @Override
    public MapCodec<? extends InteractionCondition> codec() {
        return CODEC;
    }

    @Override
    public InteractionConditionType<?> type() {
        return PrimeFxActions.IS_CHARGING;
    }

    @Override
    public boolean fits(StoredContext context) {
        // The context is ignored, so neither field affects the outcome.
        return false;
    }
}
