/*
 * Creates and registers this package's four battle animation action types and its one interaction
 * condition type, keeping each in a public static field that the action records' type() methods
 * return. onRegister is wired to RegisterEvent, and each field stays null until its registry's
 * callback has run, so nothing should read them earlier.
 */
package com.telvivel.mod.movefx;

import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationActionType;
import com.pixelmonmod.pixelmon.api.npc.interaction.condition.InteractionConditionType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registration of TelviVel's battle animation actions and interaction conditions.
 */
public final class PrimeFxActions {

    /**
     * Both keys name registries in the pixelmon namespace, while the entries added to them use the
     * prime namespace, e.g. prime:blink inside pixelmon:battle/animation/action.
     */
    private static final ResourceKey<Registry<BattleAnimationActionType<?>>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pixelmon", "battle/animation/action"));

    public static BattleAnimationActionType<PrimeFxAction> BATTLE_FX;
    public static BattleAnimationActionType<PrimeLungeAction> LUNGE;
    public static BattleAnimationActionType<PrimeBlinkAction> BLINK;
    public static BattleAnimationActionType<PrimeLevitateAction> LEVITATE;

    public static InteractionConditionType<IsChargingCondition> IS_CHARGING;

    private static final ResourceKey<Registry<InteractionConditionType<?>>> CONDITION_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pixelmon", "interaction_condition_type"));

    private PrimeFxActions() {}

    /** Fills the two Pixelmon-owned registries. Call only from RegisterEvent. */
    @SuppressWarnings("unchecked")
    public static void onRegister(RegisterEvent event) {
        // RegisterEvent.register runs the callback only when the event fires for the given key, so
        // each registry is filled on its own firing.
        event.register(REGISTRY_KEY, helper -> {
            // The field is set before helper.register, so the registered instance and the one
            // type() returns are the same object.
            BATTLE_FX = new BattleAnimationActionType<>(PrimeFxAction.CODEC);
            helper.register(ResourceLocation.fromNamespaceAndPath("prime", "battle_fx"), BATTLE_FX);

            LUNGE = new BattleAnimationActionType<>(PrimeLungeAction.CODEC);
            helper.register(ResourceLocation.fromNamespaceAndPath("prime", "lunge"), LUNGE);

            BLINK = new BattleAnimationActionType<>(PrimeBlinkAction.CODEC);
            helper.register(ResourceLocation.fromNamespaceAndPath("prime", "blink"), BLINK);

            LEVITATE = new BattleAnimationActionType<>(PrimeLevitateAction.CODEC);
            helper.register(ResourceLocation.fromNamespaceAndPath("prime", "levitate"), LEVITATE);
        });

        event.register(CONDITION_KEY, helper -> {
            IS_CHARGING = new InteractionConditionType<>(IsChargingCondition.CODEC, IsChargingCondition.NONE);
            helper.register(ResourceLocation.fromNamespaceAndPath("prime", "is_charging"), IS_CHARGING);
        });
    }
}
