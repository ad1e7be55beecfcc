/*
 * Holds eight numbers for a battle animation step, each read by CODEC with a default when its key
 * is absent; the record stores them, reports PrimeFxActions.BLINK as its type and ends the step
 * once the instance has run durationTicks ticks.
 */
package com.telvivel.mod.movefx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationActionType;
import com.pixelmonmod.pixelmon.api.battles.animation.runtime.BattleAnimationInstance;

public record PrimeBlinkAction(int durationTicks, int hide, int teleport, int appear,
                               int hideBack, int teleportBack, int appearBack, float gap)
        implements BattleAnimationAction {

    /**
     * Keys are snake_case and every one is optional, so an empty map decodes to (46, 6, 20, 24,
     * 36, 37, 40, 0.5); the codec checks neither ranges nor the order of the tick values.
     */
    public static final MapCodec<PrimeBlinkAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("duration_ticks", 46).forGetter(PrimeBlinkAction::durationTicks),
            Codec.INT.optionalFieldOf("hide", 6).forGetter(PrimeBlinkAction::hide),
            Codec.INT.optionalFieldOf("teleport", 20).forGetter(PrimeBlinkAction::teleport),
            Codec.INT.optionalFieldOf("appear", 24).forGetter(PrimeBlinkAction::appear),
            Codec.INT.optionalFieldOf("hide_back", 36).forGetter(PrimeBlinkAction::hideBack),
            Codec.INT.optionalFieldOf("teleport_back", 37).forGetter(PrimeBlinkAction::teleportBack),
            Codec.INT.optionalFieldOf("appear_back", 40).forGetter(PrimeBlinkAction::appearBack),
            Codec.FLOAT.optionalFieldOf("gap", 0.5f).forGetter(PrimeBlinkAction::gap)
    ).apply(instance, PrimeBlinkAction::new));

    @Override
    public MapCodec<? extends BattleAnimationAction> codec() {
        return CODEC;
    }

    @Override
    public BattleAnimationActionType<? extends BattleAnimationAction> type() {
        // BLINK is assigned inside the registration callback in PrimeFxActions, so this returns
        // null until that callback has run.
        return PrimeFxActions.BLINK;
    }

    @Override
    public boolean isFinished(BattleAnimationInstance instance) {
        return instance.ticks() >= this.durationTicks;
    }
}
