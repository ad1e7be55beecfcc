/*
 * Runs after each client tick and drains the queued presses of every combat mapping, turning each
 * press into an action. Some presses open a screen, but only when no screen is open. Others send a
 * packet to the server, but only while CombatClientState.combatMode is set. Each mapping is
 * drained with a while loop, so every queued press is handled or discarded in the same tick and
 * none carries over.
 */
package com.telvivel.mod.combat;

import com.telvivel.mod.combat.ui.PokemonRosterScreen;
import com.telvivel.mod.combat.ui.SigilTriangleScreen;
import com.telvivel.mod.combat.ui.SkillTreeScreen;
import com.telvivel.mod.combat.ui.TrainerTypeSelectScreen;
import com.telvivel.mod.network.C2S_CombatTogglePacket;
import com.telvivel.mod.network.C2S_FreeRoamPacket;
import com.telvivel.mod.network.C2S_OverdrivePacket;
import com.telvivel.mod.network.C2S_SupportLinkPacket;
import com.telvivel.mod.network.C2S_UnisonPacket;
import com.telvivel.mod.network.C2S_UseAbilityPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class CombatModeEvents {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, nothing is drained, so presses stay queued until a player exists.
        if (mc.player == null) return;

        // Toggle is always available.
        while (CombatKeybinds.COMBAT_TOGGLE_KEY.consumeClick())
            TelviVelNetwork.sendToServer(new C2S_CombatTogglePacket());
        // Presses made while a screen is open are consumed and dropped, not deferred.
        while (CombatKeybinds.OPEN_TREE_KEY.consumeClick()) {
            if (mc.screen == null) {
                // An empty trainer type sends the player to trainer-type selection first;
                // otherwise the skill tree opens.
                if (CombatClientState.sync.trainerType.isEmpty()) mc.setScreen(new TrainerTypeSelectScreen());
                else mc.setScreen(new SkillTreeScreen());
            }
        }
        while (CombatKeybinds.OPEN_POKEMON_TREE_KEY.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new PokemonRosterScreen());
        }
        while (CombatKeybinds.OVERDRIVE_KEY.consumeClick()) {
            if (CombatClientState.combatMode) TelviVelNetwork.sendToServer(new C2S_OverdrivePacket());
        }
        while (CombatKeybinds.SIGIL_MENU_KEY.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new SigilTriangleScreen());
        }
        while (CombatKeybinds.UNISON_KEY.consumeClick()) {
            // outside combat mode the press is consumed silently
            if (CombatClientState.combatMode) TelviVelNetwork.sendToServer(new C2S_UnisonPacket());
        }
        while (CombatKeybinds.FREE_ROAM_KEY.consumeClick()) {
            if (CombatClientState.combatMode) TelviVelNetwork.sendToServer(new C2S_FreeRoamPacket());
        }
        while (CombatKeybinds.LINK_KEY.consumeClick()) {
            if (CombatClientState.combatMode) TelviVelNetwork.sendToServer(new C2S_SupportLinkPacket());
        }

        // Outside combat mode the slot keys are drained without effect, so presses made there do not
        // fire abilities once combat mode is turned on.
        if (CombatClientState.combatMode) {
            // 1..6 drain always (no stuck clicks)
            for (int i = 0; i < CombatKeybinds.SLOT_KEYS.length; i++) {
                // Each queued click sends its own packet: three presses in one tick send three
                // packets for slot i.
                while (CombatKeybinds.SLOT_KEYS[i].consumeClick()) {
                    // The clash check runs per click, using the current bindings.
                    if (CombatKeybinds.sharesKeyWithAttackOrUse(CombatKeybinds.SLOT_KEYS[i])) {
                        warnBoundToAttack(mc, i);
                        // A clashing slot never sends anything; continue moves on to drain its
                        // next click.
                        continue;
                    }
                    // The packet carries the 0-based index (0..5), while the chat text shows it as
                    // 1..6.
                    TelviVelNetwork.sendToServer(new C2S_UseAbilityPacket(i));
                }
            }
        } else {
            for (int i = 0; i < CombatKeybinds.SLOT_KEYS.length; i++) {
                while (CombatKeybinds.SLOT_KEYS[i].consumeClick()) {
                    // consumed silently outside combat mode
                }
            }
        }
    }

    // an ability slot sharing a key with attack/use is not fired; warn at most once per 10s
    private static long lastBindWarn;

    /**
     * Throttles the warning to one per 10,000 ms. lastBindWarn starts at 0, so the first warning
     * always shows, and presses at t and t+4s give one message.
     */
    private static void warnBoundToAttack(Minecraft mc, int slot) {
        long now = System.currentTimeMillis();
        if (now - lastBindWarn < 10_000 || mc.player == null) return;
        lastBindWarn = now;
        // The true flag shows the text above the hotbar instead of in chat.
        mc.player.displayClientMessage(Component.literal(
                "\u00A7c\u2716 \u00A77Ability \u00A7f" + (slot + 1)
                        + " \u00A77shares a key with attack/use \u2014 rebind it in Controls to use it."), true);
    }

}
