/*
 * Draws a spinning badge case that opens over its first eight ticks: a fixed centre spine, two
 * hinged halves, and a grid of items on the inner face of each half. render builds a time from the
 * prop's age plus the partial tick and eases it into a hinge angle. It parses the "badges" session
 * parameter through badges(), splits the list, and calls half once per side with a mirrored angle.
 * Parsed lists are kept in one access-ordered map that is shared by every instance and holds at
 * most eight entries.
 */
package com.telvivel.mod.emote.prop.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.emote.api.EmoteProp;
import com.telvivel.mod.emote.api.EmotePropContext;
import com.telvivel.mod.emote.api.PropMesh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 배지 진열함. {@code badges} 세션 파라미터에 쉼표로 구분해 넣은 아이템 ID
 * ({@code "minecraft:iron_sword,minecraft:diamond"} 형식)가 그대로 배지로 전시된다.
 *
 * <p>동작: 가운데 등판을 축으로 두 짝이 펼쳐지고, 각 짝의 안쪽 면에 배지가 격자로 놓인다.</p>
 */
final class BadgeCaseProp implements EmoteProp {

    // 단위 = px. W: 한 짝의 폭, H: 높이의 절반, THICK: 두께.
    private static final String SHELL = MeshKit.block("red_concrete");
    private static final String LINING = MeshKit.block("black_wool");
    private static final float W = 6.5F, H = 4.5F, THICK = 0.8F;
    /**
     * Cap on parsed badges, so 24 matches two halves of at most 3 columns × 4 rows each.
     */
    private static final int MAX_BADGES = 24;

    /** 파싱한 배지 목록을 보관하는 고정 크기 LRU 캐시. */
    private static final int CACHE = 8;
    /**
     * With access order set to true, each get moves its key to the newest end. After each put,
     * removeEldestEntry then drops the least recently used list once the map holds more than CACHE
     * entries.
     */
    private static final Map<String, List<ItemStack>> PARSED =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<ItemStack>> e) {
                    return size() > CACHE;
                }
            };

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
        PropMesh m = ctx.mesh();
        float t = ctx.age() + ctx.partialTick();
        // backOut runs from 0 at u=0 to 1 at u=1 and overshoots in between, so the halves swing
        // slightly past their resting angle before they settle.
        float open = backOut(Math.min(1F, t / 8F)); // 처음 8틱 동안 펼쳐진다
        // The halves start closed at 90 degrees and rest open at 12 degrees. At u=0.8, open ≈
        // 1.0465 gives about 8.4 degrees, which is the overshoot.
        float closeAngle = 90F - 78F * open;

        List<ItemStack> badges = badges(ctx.sessionParam("badges"));
        // This rounds up, so the first half takes the extra badge on an odd count: 5 badges put 3
        // on one half and 2 on the other.
        int firstHalf = (badges.size() + 1) / 2;

        pose.pushPose();
        // The whole case turns 4.5 degrees per tick about Y, which is one full turn every 80
        // ticks.
        pose.mulPose(Axis.YP.rotationDegrees(t * 4.5F));

        // 가운데 등판 (고정)
        m.box(pose, buffers, light, SHELL,
                -0.45F, -H, 0F, 0.45F, H, THICK, MeshKit.WHITE);

        // 좌/우 짝 — 등판의 세로축을 경첩 삼아 회전
        half(pose, buffers, light, ctx, m, 1, -closeAngle, badges.subList(0, firstHalf));
        // The opposite side and negated angle mirror the first half across the spine's hinge axis.
        half(pose, buffers, light, ctx, m, -1, closeAngle, badges.subList(firstHalf, badges.size()));

        pose.popPose();
    }

    /**
     * Each call pushes and pops its own pose, so the hinge rotation and the badge transforms never
     * leak into the other half.
     */
    private static void half(PoseStack pose, MultiBufferSource buffers, int light,
                             EmotePropContext ctx, PropMesh m, int side, float angle,
                             List<ItemStack> badges) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(angle));
        // The box corners are kept min-to-max on both sides: side 1 spans 0..W and side -1 spans
        // -W..0, both starting at the hinge.
        float x0 = side > 0 ? 0F : -W, x1 = side > 0 ? W : 0F;
        m.box(pose, buffers, light, SHELL, x0, -H, 0F, x1, H, THICK, MeshKit.WHITE);
        // 내부 라이닝 (열렸을 때 안쪽에서 보이는 검은 판)
        m.box(pose, buffers, light, LINING, x0 + 0.5F, -4.0F, -0.08F, x1 - 0.5F, 4.0F, 0F,
                MeshKit.WHITE);

        int n = badges.size();
        if (n > 0) {
            // 4개 이하면 2열, 그보다 많으면 3열(최대 4행).
            int cols = n <= 4 ? 2 : 3;
            // Example: n=5 gives cols=3, rows=2, cellX≈1.77 and cellY=3.9. The size is then
            // min(2.4, 0.8×1.77) ≈ 1.41 px. Rows are capped at 4, so at most 12 cells are drawn
            // per half.
            int rows = Math.min(4, (n + cols - 1) / cols);
            float cellX = 5.3F / cols, cellY = 7.8F / rows;
            float size = Math.min(2.4F, 0.8F * Math.min(cellX, cellY));
            for (int i = 0; i < Math.min(n, cols * rows); i++) {
                int col = i % cols, row = i / cols;
                // Multiplying by side mirrors the columns, and 0.6 px keeps the first column clear
                // of the hinge.
                float cx = side * (0.6F + cellX * (col + 0.5F));
                float cy = -3.9F + cellY * (row + 0.5F);
                pose.pushPose();
                // Pixel coordinates are divided by 16 to get block units. The z offset of -0.35 px
                // places each item in front of the lining, whose front face is at -0.08 px.
                pose.translate(cx / 16F, cy / 16F, -0.021875F);
                pose.mulPose(Axis.ZP.rotationDegrees(180F)); // 모델 좌표계(Y 아래 방향)에 맞게 아이템을 뒤집는다
                float s = size / 16F;
                pose.scale(s, s, s);
                ctx.renderItem(badges.get(i), ItemDisplayContext.FIXED, pose, buffers, light);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    private static List<ItemStack> badges(String raw) {
        // Null or empty input returns an empty list without touching the cache.
        if (raw == null || raw.isEmpty()) return List.of();
        List<ItemStack> cached = PARSED.get(raw);
        if (cached != null) return cached;
        List<ItemStack> out = new ArrayList<>();
        for (String id : raw.split(",")) {
            // Only recognised items count toward the 24; unparsable or unknown entries do not use
            // up a slot.
            if (out.size() >= MAX_BADGES) break;
            ResourceLocation rl = ResourceLocation.tryParse(id.trim());
            if (rl == null) continue;
            // An id that is unknown to the item registry, or that names air itself, ends up as air
            // and is skipped.
            Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(Items.AIR);
            if (item != Items.AIR) out.add(new ItemStack(item));
        }
        // The immutable copy is what gets cached, so a later cache hit returns the very same
        // unmodifiable list.
        List<ItemStack> list = List.copyOf(out);
        PARSED.put(raw, list);
        return list;
    }

    private static float backOut(float u) {
        float v = u - 1F;
        return 1F + 2.70158F * v * v * v + 1.70158F * v * v;
    }
}
