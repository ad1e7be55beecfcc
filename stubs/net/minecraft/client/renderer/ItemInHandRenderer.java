// Stand-in for Minecraft's ItemInHandRenderer: the first-person arm and held item, drawn at the
// pose of the swing and equip motion (the stand-in keeps the pose each hand was drawn at).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class ItemInHandRenderer {
    /** A hand drawn, with the pose it was drawn at. */
    public record Drawn(InteractionHand hand, ItemStack item, Matrix4f pose) {}

    public final List<Drawn> drawn = new ArrayList<>();

    public void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                  float swingProgress, ItemStack item, float equipProgress, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        pose.pushPose();
        float side = hand == InteractionHand.MAIN_HAND ? 1.0F : -1.0F;
        pose.translate(side * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F);
        drawn.add(new Drawn(hand, item, new Matrix4f(pose.last().pose())));
        pose.popPose();
    }
}
