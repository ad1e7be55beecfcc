/*
 * Describes a battle animation step by four tick marks, a total length and a height, all read from
 * data by CODEC with defaults; it only carries these values, reports PrimeFxActions.LEVITATE as
 * its type and ends the step once the instance reaches durationTicks.
 */
package com.telvivel.mod.movefx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationActionType;
import com.pixelmonmod.pixelmon.api.battles.animation.runtime.BattleAnimationInstance;

public record PrimeLevitateAction(int durationTicks, int liftStart, int liftEnd, int holdEnd,
                                  int smashEnd, float height) implements BattleAnimationAction {

    /**
     * An empty map yields lift_start 8, lift_end 26, hold_end 32 and smash_end 35 inside a 56-tick
     * total with height 2.0; nothing enforces that the marks stay ascending or below
     * duration_ticks.
     */
    public static final MapCodec<PrimeLevitateAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("duration_ticks", 56).forGetter(PrimeLevitateAction::durationTicks),
            Codec.INT.optionalFieldOf("lift_start", 8).forGetter(PrimeLevitateAction::liftStart),
            Codec.INT.optionalFieldOf("lift_end", 26).forGetter(PrimeLevitateAction::liftEnd),
            Codec.INT.optionalFieldOf("hold_end", 32).forGetter(PrimeLevitateAction::holdEnd),
            Codec.INT.optionalFieldOf("smash_end", 35).forGetter(PrimeLevitateAction::smashEnd),
            Codec.FLOAT.optionalFieldOf("height", 2.0f).forGetter(PrimeLevitateAction::height)
    ).apply(instance, PrimeLevitateAction::new));

    @Override
    public MapCodec<? extends BattleAnimationAction> codec() {
        return CODEC;
    }

    @Override
    public BattleAnimationActionType<? extends BattleAnimationAction> type() {
        return PrimeFxActions.LEVITATE;
    }

    @Override
    public boolean isFinished(BattleAnimationInstance instance) {
        // Only the total length decides the end; the four marks are not consulted here.
        return instance.ticks() >= this.durationTicks;
    }
}
