// Stand-in for Minecraft's ItemRenderer: draws nothing and keeps each item it was asked to draw, with
// the pose it was drawn at once the item's baked model pushed its transform for the display context.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

public class ItemRenderer {
    /** One item drawn: the stack, how it was shown and the pose it was drawn at. */
    public record Drawn(ItemStack stack, ItemDisplayContext display, Matrix4f pose) {}

    public final List<Drawn> drawn = new ArrayList<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext display, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, display, false, pose, buffers, level, light, overlay, seed);
    }

    /** An item drawn for an entity (held or worn), or for none: its inventory model applies its display transform first. */
    public void renderStatic(net.minecraft.world.entity.LivingEntity entity, ItemStack stack, ItemDisplayContext display, boolean leftHand,
                             PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        // Empty stacks are recorded too and item overrides are not consulted; Minecraft skips
        // empty stacks.
        pose.pushPose();
        Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())))
                .applyTransform(display, pose, leftHand);
        drawn.add(new Drawn(stack, display, new Matrix4f(pose.last().pose())));
        pose.popPose();
    }
}
