/*
 * Both hooks run at the head of KeyMapping's static click and set, and check three cases in order:
 * a cutscene hold, then a priority-key claim, then combat mode. The first case that applies
 * cancels the stock dispatch, and the hook then walks every registered key mapping itself, passing
 * the event only to the mappings that case allows. When no case applies, the hook returns without
 * cancelling and the stock code runs unchanged.
 */
package com.telvivel.mod.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.combat.InputWhitelist;
import com.telvivel.mod.combat.PriorityKeys;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Filters key input: while an ascension or duel cutscene holds the player only
 * the keys the cutscene allows get through, a key claimed by a priority binding
 * only reaches the prime bindings, and combat mode only lets whitelisted
 * mappings through. Releases always reach every mapping on the key.
 */
@Mixin(KeyMapping.class)
public class KeyMappingInputFilterMixin {

    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void prime$filterClick(InputConstants.Key key, CallbackInfo ci) {
        // A duel hold is also filtered with AscensionCutscene.allowsKey, so both holds share one
        // key rule.
        if (AscensionCutscene.isHeld() || DuelCutscene.isHeld()) {
            ci.cancel();
            // Clicks match with isActiveAndMatches, so a mapping must be active in its context as
            // well as bound to this key.
            for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
                if (mapping.isActiveAndMatches(key) && AscensionCutscene.allowsKey(mapping)) {
                    prime$bumpClicks(mapping);
                }
            }
            return;
        }
        // Reached only when no cutscene holds, so a claimed key never falls through to the combat
        // whitelist.
        if (PriorityKeys.claims(key)) {
            ci.cancel();
            for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
                if (mapping.isActiveAndMatches(key) && PriorityKeys.isPrime(mapping)) {
                    prime$bumpClicks(mapping);
                }
            }
            return;
        }
        if (!CombatClientState.combatMode) {
            return;
        }
        ci.cancel();
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.isActiveAndMatches(key) && InputWhitelist.allows(mapping)) {
                prime$bumpClicks(mapping);
            }
        }
    }

    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void prime$filterSet(InputConstants.Key key, boolean value, CallbackInfo ci) {
        if (AscensionCutscene.isHeld() || DuelCutscene.isHeld()) {
            ci.cancel();
            for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
                // Presses and releases here match by plain key equality, unlike click's context
                // check. A release (value false) skips the allow test, so a mapping pressed before
                // the filter took over is let go rather than left held down.
                if (mapping.getKey().equals(key)
                        && (!value || AscensionCutscene.allowsKey(mapping))) {
                    mapping.setDown(value);
                }
            }
            return;
        }
        if (PriorityKeys.claims(key)) {
            ci.cancel();
            for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
                if (mapping.getKey().equals(key)
                        && (!value || PriorityKeys.isPrime(mapping))) {
                    mapping.setDown(value);
                }
            }
            return;
        }
        if (!CombatClientState.combatMode) {
            return;
        }
        ci.cancel();
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.getKey().equals(key)
                    && (!value || InputWhitelist.allows(mapping))) {
                mapping.setDown(value);
            }
        }
    }

    /**
     * Adds exactly one to the mapping's click count through KeyMappingAccessor, doing by hand what
     * the cancelled stock click would have done for this mapping.
     */
    private static void prime$bumpClicks(KeyMapping mapping) {
        KeyMappingAccessor accessor = (KeyMappingAccessor) mapping;
        accessor.prime$setClickCount(accessor.prime$getClickCount() + 1);
    }
}
