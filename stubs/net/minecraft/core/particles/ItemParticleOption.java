// Stand-in for Minecraft's ItemParticleOption: an item particle showing a stack.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) implements ParticleOptions {
    public ItemStack getItem() { return itemStack; }
}
