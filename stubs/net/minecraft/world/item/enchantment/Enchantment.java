// Stand-in for Minecraft's Enchantment: an entry of the enchantment registry (its effects are not rebuilt).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
