package com.telvivel.mod.combat.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Relic hook without mixins: {@link ModelEvent.ModifyBakingResult} swaps in a wrapping baked
 * model that, when displayed in a hand, lets {@link MonarchCarry} adjust the transform for the
 * entity holding it. {@link RenderLivingEvent} tells it whose hand is being drawn in third person.
 */
public final class MonarchModel extends BakedModelWrapper<BakedModel> {
    /** The living entity currently being rendered; only touched on the render thread. */
    private static LivingEntity rendering;

    private MonarchModel(BakedModel original) {
        super(original);
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack pose, boolean left) {
        // Only hand contexts get a holder; GUI, ground and other displays skip the carry
        // adjustment and pass straight through.
        LivingEntity holder = holderFor(ctx);
        if (holder != null) {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            MonarchCarry.applyTransform(pose, holder, ctx, partial);
        }
        // The carry transform is pushed onto the pose first, so the wrapped model's own display
        // transform applies on top of it.
        return super.applyTransform(ctx, pose, left);
    }

    /** The local player in first person, the rendering entity in third — null for every other context. */
    private static LivingEntity holderFor(ItemDisplayContext ctx) {
        return switch (ctx) {
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> Minecraft.getInstance().player;
            // Null outside a Pre/Post bracket, so a third-person hand drawn with no living-entity
            // render around it gets no adjustment.
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> rendering;
            default -> null;
        };
    }

    /** Brackets each living-entity render so third-person contexts know whose hand holds the item. */
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        rendering = event.getEntity();
    }

    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // Cleared after each entity so the next third-person hand cannot pick up a stale holder.
        rendering = null;
    }

    /** Wraps the monarch's inventory model once after baking. */
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Optional<Item> item =
                BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("primeapi", "little_monarch"));
        // Without the item there is no model to wrap, so the hook does nothing.
        if (item.isEmpty()) return; // item not registered
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        ModelResourceLocation id = ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(item.get()));
        BakedModel baked = models.get(id);
        // Skips a missing model, and skips one already wrapped so a second bake pass doesn't nest
        // wrappers.
        if (baked == null || baked instanceof MonarchModel) return;
        models.put(id, new MonarchModel(baked));
    }
}
