/*
 * Checks the tooltip line added for tagged items. An egg marked PrimeGuardianEgg takes its line
 * from GuardianRarity, and a sell wand takes its line from SellWandTier: tier 3 reads Legendary
 * and tier 6 gets none. A stack without custom data keeps only its name line.
 */
package com.telvivel.mod.item;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

/** The tooltip listener is the one TelviVel adds to the game bus. */
class RarityLineTest {
    /**
     * Posts the tooltip event twice on the same list, so the expected lists also prove the
     * listener adds its line only once.
     */
    private static List<String> tooltip(CompoundTag custom) {
        ItemStack stack = new ItemStack(Items.GOLD_NUGGET);
        // With null, the stack carries no custom data at all.
        if (custom != null) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Gold Nugget")));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void taggedItemsGetOneRarityLineByTheirMarkers() {
        CompoundTag egg = new CompoundTag();
        egg.putBoolean("PrimeGuardianEgg", true);
        egg.putString("GuardianRarity", "rare");
        assertEquals(List.of("Gold Nugget", "Rarity: Rare"), tooltip(egg));

        CompoundTag wand = new CompoundTag();
        wand.putBoolean("PrimeSellWand", true);
        wand.putInt("SellWandTier", 3);
        assertEquals("Rarity: Legendary", tooltip(wand).get(1));
        wand.putInt("SellWandTier", 6);
        assertEquals(List.of("Gold Nugget"), tooltip(wand), "an unknown wand tier gets no line");

        assertEquals(List.of("Gold Nugget"), tooltip(null));
    }
}
