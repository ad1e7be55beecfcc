// Stand-in for Minecraft's ItemRenderer: draws nothing and keeps each item it was asked to draw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** One item drawn: the stack and how it was shown. */
    public record Drawn(ItemStack stack, ItemDisplayContext display) {}

    public final List<Drawn> drawn = new ArrayList<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext display, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        drawn.add(new Drawn(stack, display));
    }

    /** An item drawn for an entity (held or worn): kept like the others. */
    public void renderStatic(net.minecraft.world.entity.LivingEntity entity, ItemStack stack, ItemDisplayContext display, boolean leftHand,
                             PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        drawn.add(new Drawn(stack, display));
    }
}
