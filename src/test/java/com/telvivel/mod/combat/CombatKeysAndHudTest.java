/*
 * Checks the combat key mappings, their default labels and the clash check against the attack and
 * use keys. It also checks that the combat HUD layer draws only while combat mode is on.
 * combatMode is static client state, so each test turns it off first.
 */
package com.telvivel.mod.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.telvivel.TestClient;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CombatKeysAndHudTest {
    @BeforeEach
    void join() {
        TestClient.join();
        CombatClientState.combatMode = false;
    }

    @Test
    void combatKeysRegisterWithTheirDefaultsAndSlotClashesAreFound() {
        assertEquals(15, RegisterKeyMappingsEvent.REGISTERED.stream().filter(k -> k.getName().startsWith("key.telvivel.combat.")).count());
        assertEquals("-", CombatKeybinds.name(CombatKeybinds.COMBAT_TOGGLE_KEY));
        assertEquals("1-6", CombatKeybinds.slotKeysLabel());
        assertFalse(CombatKeybinds.sharesKeyWithAttackOrUse(CombatKeybinds.SLOT_KEYS[0]));

        KeyMapping slot = CombatKeybinds.SLOT_KEYS[0];
        InputConstants.Key old = slot.getKey();
        // Binding the first slot key to the attack key makes a clash, which also changes the slot
        // label away from 1-6; finally puts the old key back.
        slot.setKey(TestClient.MC.options.keyAttack.getKey());
        try {
            assertTrue(CombatKeybinds.sharesKeyWithAttackOrUse(slot));
            assertNotEquals("1-6", CombatKeybinds.slotKeysLabel());
        } finally {
            slot.setKey(old);
        }
    }

    @Test
    void combatHudLayerDrawsOnlyInCombatMode() {
        var layer = RegisterGuiLayersEvent.GUI_LAYERS.get(ResourceLocation.fromNamespaceAndPath("telvivel", "combat_hud"));
        assertNotNull(layer);
        // With combat mode off, the layer draws nothing at all, neither text nor fills; switched
        // on with a half-full overdrive meter, it fills shapes and writes text.
        GuiGraphics off = new GuiGraphics();
        layer.render(off, DeltaTracker.ONE);
        assertTrue(off.drawn.isEmpty() && off.fills == 0);

        CombatClientState.combatMode = true;
        CombatClientState.overdriveMeter = 0.5f;
        GuiGraphics on = new GuiGraphics();
        layer.render(on, DeltaTracker.ONE);
        assertTrue(on.fills > 0);
        assertTrue(on.text().contains("1"), on.text());
    }
}
