/*
 * Describes a battle animation step by a tick length and two floats, gap and lift, decoded by
 * CODEC; it reports PrimeFxActions.LUNGE as its type and ends once the instance's tick count
 * reaches durationTicks.
 */
package com.telvivel.mod.movefx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationActionType;
import com.pixelmonmod.pixelmon.api.battles.animation.runtime.BattleAnimationInstance;

public record PrimeLungeAction(int durationTicks, float gap, float lift) implements BattleAnimationAction {

    /**
     * Every key is optional, so an empty map gives 30 ticks, gap 0.35 and lift 0.55; no range
     * check is applied.
     */
    public static final MapCodec<PrimeLungeAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("duration_ticks", 30).forGetter(PrimeLungeAction::durationTicks),
            Codec.FLOAT.optionalFieldOf("gap", 0.35f).forGetter(PrimeLungeAction::gap),
            Codec.FLOAT.optionalFieldOf("lift", 0.55f).forGetter(PrimeLungeAction::lift)
    ).apply(instance, PrimeLungeAction::new));

    @Override
    public MapCodec<? extends BattleAnimationAction> codec() {
        return CODEC;
    }

    @Override
    public BattleAnimationActionType<? extends BattleAnimationAction> type() {
        return PrimeFxActions.LUNGE;
    }

    @Override
    public boolean isFinished(BattleAnimationInstance instance) {
        // Using >= means a tick count that jumps past the length still ends the step.
        return instance.ticks() >= this.durationTicks;
    }
}
