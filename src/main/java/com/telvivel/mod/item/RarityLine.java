package com.telvivel.mod.item;

import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Appends a coloured {@code Rarity: <tier>} line to the tooltip of known Prime
 * items. The tier comes from the item id first ({@link #BY_ITEM}), then from
 * flags in the stack's {@code minecraft:custom_data}, and finally from the
 * marker tags in {@link #BY_TAG}.
 */
public final class RarityLine {

    /**
     * The rgb values are 0xRRGGBB colours used for the tier word in the tooltip.
     */
    private enum Rarity {
        COMMON("Common", 0xFFFFFF),
        UNCOMMON("Uncommon", 0x55FF55),
        RARE("Rare", 0x5555FF),
        EPIC("Epic", 0xAA00AA),
        LEGENDARY("Legendary", 0xFFAA00),
        FABLED("Fabled", 0xFF5555),
        MYTHIC("Mythic", 0xFF55FF),
        PREMIUM("Premium", 0x55FFFF),
        SEASONAL("Seasonal", 0xFFFF00);

        final String label;
        final int rgb;

        Rarity(String label, int rgb) {
            this.label = label;
            this.rgb = rgb;
        }
    }

    /**
     * Marker tag in the stack's {@code minecraft:custom_data} → tier. The tag
     * only counts when it is set to true.
     */
    private static final Map<String, Rarity> BY_TAG = Map.ofEntries(
        Map.entry("RecalibrationCharm", Rarity.COMMON),
        Map.entry("PrimeGrowthModifier", Rarity.COMMON),
        Map.entry("PrimePokeballModifier", Rarity.COMMON),
        Map.entry("PrimeNatureModifier", Rarity.RARE),
        Map.entry("PrimeAbilityModifier", Rarity.RARE),
        Map.entry("PrimeTuningStone", Rarity.EPIC),
        Map.entry("PrimeMegaStoneRoll", Rarity.LEGENDARY),
        Map.entry("PrimeGenderModifier", Rarity.EPIC),
        Map.entry("PrimePrecisionTuningStone", Rarity.LEGENDARY),
        Map.entry("PrimeFormStabilizer", Rarity.LEGENDARY),
        Map.entry("PrimeHiddenAbilityUnlocker", Rarity.LEGENDARY),
        Map.entry("PrimeEssenceOfAncestry", Rarity.LEGENDARY),
        Map.entry("PrimeGuardianMaxer", Rarity.LEGENDARY),
        Map.entry("PrimeRadiantFragmentNew", Rarity.LEGENDARY),
        Map.entry("PrimeMarkSignet", Rarity.LEGENDARY),
        Map.entry("PrimeRadiantFragmentRetired", Rarity.COMMON),
        Map.entry("PrimePremiumGiftPack", Rarity.PREMIUM),
        Map.entry("PrimeUltraPremiumGiftPack", Rarity.PREMIUM),
        Map.entry("PrimeRaveCrateKey", Rarity.PREMIUM),
        Map.entry("PrimeRaveSprite", Rarity.PREMIUM),
        Map.entry("PrimeGuardianLevelSetter", Rarity.PREMIUM)
    );

    /** Items whose tier follows from their registry id alone. */
    private static final Map<String, Rarity> BY_ITEM = Map.of(
        "primeapi:harvester", Rarity.FABLED,
        "primeapi:pasture", Rarity.FABLED,
        "primeapi:aeon_quill", Rarity.FABLED,
        "primeapi:chroma_prism", Rarity.MYTHIC,
        "primeapi:storm_summoner", Rarity.PREMIUM,
        "souls_custom_everythin:phantom_catalyst", Rarity.SEASONAL,
        "souls_custom_everythin:phanom_essense", Rarity.SEASONAL
    );

    /** The sell wand's tiers 1-5 (Rare → Mythic). */
    private static final Rarity[] SELL_WAND = {
        Rarity.RARE, Rarity.EPIC, Rarity.LEGENDARY, Rarity.FABLED, Rarity.MYTHIC
    };

    /** Guardian rarity names → tier. */
    private static final Map<String, Rarity> BY_GUARDIAN = Map.of(
        "COMMON", Rarity.COMMON,
        "RARE", Rarity.RARE,
        "PSEUDO", Rarity.EPIC,
        "PARADOX", Rarity.EPIC,
        "LEGENDARY", Rarity.LEGENDARY,
        "MYTHIC", Rarity.MYTHIC
    );

    private RarityLine() {}

    public static void onTooltip(ItemTooltipEvent event) {
        Rarity rarity = rarityOf(event.getItemStack());
        if (rarity == null) {
            return;
        }
        // Don't add a second line if the tooltip already shows a rarity.
        for (Component line : event.getToolTip()) {
            // Matching on the "Rarity:" prefix leaves any tooltip alone that already has a rarity
            // line, including one added earlier by this handler.
            if (line.getString().startsWith("Rarity:")) {
                return;
            }
        }
        event.getToolTip().add(Component.literal("Rarity: ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal(rarity.label).withColor(rarity.rgb)));
    }

    private static Rarity rarityOf(ItemStack stack) {
        // A registry-id match decides the tier by itself. Custom data is not read for these items.
        Rarity byItem = BY_ITEM.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (byItem != null) {
            return byItem;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // Every check below reads this copy of the stack's custom data.
        CompoundTag tag = data.copyTag();
        // Guardian eggs carry their tier in GuardianRarity.
        if (tag.getBoolean("PrimeGuardianEgg")) {
            // The name is matched case-insensitively. An unknown or missing name gives null, so
            // the egg gets no line.
            return BY_GUARDIAN.get(tag.getString("GuardianRarity").toUpperCase(Locale.ROOT));
        }
        // Anomaly scrolls: volcanic ones are seasonal, all others mythic.
        if (tag.getBoolean("PrimeAnomalyScroll")) {
            String type = tag.getString("PrimeAnomalyType");
            // Only the anomaly type VOLCANIC, in any case, gives Seasonal. A missing type counts
            // as Mythic.
            return "VOLCANIC".equalsIgnoreCase(type) ? Rarity.SEASONAL : Rarity.MYTHIC;
        }
        // Rank tokens are always premium.
        if (tag.contains("PrimeRankToken")) {
            return Rarity.PREMIUM;
        }
        if (tag.getBoolean("PrimeSellWand")) {
            int tier = tag.getInt("SellWandTier");
            // Tier 3 gives SELL_WAND[2], which is Legendary. Tiers 0 and 6, or a missing tier read
            // as 0, give null and no line.
            return tier >= 1 && tier <= SELL_WAND.length ? SELL_WAND[tier - 1] : null;
        }
        // Otherwise the first marker tag from BY_TAG that is set decides.
        for (String key : tag.getAllKeys()) {
            Rarity rarity = BY_TAG.get(key);
            // getBoolean is false for a missing key or a zero value, so a marker set to false is
            // skipped.
            if (rarity != null && tag.getBoolean(key)) {
                return rarity;
            }
        }
        return null;
    }
}
