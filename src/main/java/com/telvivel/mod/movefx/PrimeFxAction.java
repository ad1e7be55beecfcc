/*
 * Describes a client-backed battle animation step that names an effect by the string fx, with a
 * tick length and a scale. CODEC decodes it, type() ties it to PrimeFxActions.BATTLE_FX,
 * isFinished bounds it by the instance's tick count, and play passes the record and client context
 * to PrimeFxPlayback.begin and returns what it gives back.
 */
package com.telvivel.mod.movefx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationActionType;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBackedBattleAnimationAction;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationContext;
import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationPlayback;
import com.pixelmonmod.pixelmon.api.battles.animation.runtime.BattleAnimationInstance;

/**
 * Battle animation action whose client side is played by {@link PrimeFxPlayback}.
 */
public record PrimeFxAction(String fx, int durationTicks, float scale) implements ClientBackedBattleAnimationAction {

    /**
     * fx uses fieldOf, so decoding fails when it is missing, while duration_ticks and scale fall
     * back to 36 and 1.0.
     */
    public static final MapCodec<PrimeFxAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("fx").forGetter(PrimeFxAction::fx),
            Codec.INT.optionalFieldOf("duration_ticks", 36).forGetter(PrimeFxAction::durationTicks),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(PrimeFxAction::scale)
    ).apply(instance, PrimeFxAction::new));

    @Override
    public MapCodec<? extends BattleAnimationAction> codec() {
        return CODEC;
    }

    @Override
    @SuppressWarnings("unchecked")
    public BattleAnimationActionType<? extends BattleAnimationAction> type() {
        // The double cast goes through a wildcard type to reach the declared return type; the
        // unchecked warning it raises is suppressed above.
        return (BattleAnimationActionType<? extends BattleAnimationAction>) (BattleAnimationActionType<?>) PrimeFxActions.BATTLE_FX;
    }

    @Override
    public boolean isFinished(BattleAnimationInstance instance) {
        return instance.ticks() >= this.durationTicks;
    }

    @Override
    public ClientBattleAnimationPlayback play(ClientBattleAnimationContext ctx) {
        return PrimeFxPlayback.begin(this, ctx);
    }
}
