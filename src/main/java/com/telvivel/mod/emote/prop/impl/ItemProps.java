package com.telvivel.mod.emote.prop.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.emote.api.EmoteProp;
import com.telvivel.mod.emote.api.EmotePropContext;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 아이템 기반 프로프: 손에 든 아이템, 머리에 쓴 아이템, 평면 모자. */
final class ItemProps {

    private ItemProps() {}

    /**
     * 레지스트리 조회를 첫 렌더까지 미루는 지연 ItemStack. 알 수 없는 ID는 빈 스택이 된다.
     */
    static final class LazyStack {
        private final String id;
        private ItemStack stack;

        LazyStack(String id) { this.id = id; }

        ItemStack get() {
            if (stack == null) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                // With tryParse, malformed ids give null and end up as EMPTY rather than throwing.
                Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
                // The result is cached even when empty, so an unknown id is looked up only once.
                stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            }
            return stack;
        }
    }

    /**
     * 한쪽 손에 아이템 1개를 든 프로프. 손 위치에 맞춘 변환은 EmotePropContext.renderHeld가 맡는다.
     */
    static final class Held implements EmoteProp {
        private final LazyStack item;
        private final HumanoidArm arm;

        Held(String itemId, HumanoidArm arm) {
            this.item = new LazyStack(itemId);
            this.arm = arm;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            ItemStack stack = item.get();
            // Empty stacks are skipped, so an unknown id renders nothing.
            if (!stack.isEmpty()) ctx.renderHeld(stack, arm, pose, buffers, light);
        }
    }

    /**
     * 머리에 HEAD 디스플레이로 씌우는 아이템 1개.
     */
    static final class Worn implements EmoteProp {
        private final LazyStack item;

        Worn(String itemId) { this.item = new LazyStack(itemId); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            ItemStack stack = item.get();
            if (stack.isEmpty()) return;
            // 머리 좌표계를 바닐라 HEAD 디스플레이의 방향과 크기에 맞춘다
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(180F));
            // The negative Y and Z scale flip the model axes, and together with the 180 degree yaw
            // this matches the vanilla head item orientation; 0.625 is the vanilla head item size.
            pose.scale(0.625F, -0.625F, -0.625F);
            ctx.renderItem(stack, ItemDisplayContext.HEAD, pose, buffers, light);
            pose.popPose();
        }
    }

    /**
     * 머리 위로 liftPx만큼 띄워 수평으로 눕힌 2D 아이템 모자. 크기는 sizePx.
     */
    static final class FlatHat implements EmoteProp {
        private final LazyStack item;
        private final float liftPx;
        private final float sizePx;

        FlatHat(String itemId, float liftPx, float sizePx) {
            this.item = new LazyStack(itemId);
            this.liftPx = liftPx;
            this.sizePx = sizePx;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            ItemStack stack = item.get();
            if (stack.isEmpty()) return;
            pose.pushPose();
            // The negative Y lifts the hat because model space has Y pointing down; dividing by 16
            // converts px to blocks.
            pose.translate(0, -liftPx / 16F, 0);
            pose.mulPose(Axis.XP.rotationDegrees(90F)); // 수평으로 눕힌다
            float s = sizePx / 16F;
            pose.scale(s, s, s);
            // FIXED: 원점 기준으로 렌더해 회전 중심을 위의 변환으로 통제한다.
            ctx.renderItem(stack, ItemDisplayContext.FIXED, pose, buffers, light);
            pose.popPose();
        }
    }
}
