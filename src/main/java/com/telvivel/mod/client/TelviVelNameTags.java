/*
 * Draws a multi-line nameplate above each rendered player that the server lists. It holds an
 * optional aura line, an optional type line with level and prestige, and a clan and rank line. On
 * each render, drawOver gathers data from ClientRankData, ClientClanData, AmbientAuras and
 * ClientAuraVisualData into a TagKey. It reuses the cached Tag for that UUID while the key stays
 * equal, and rebuilds components and pixel widths only when something changes. The cache empties
 * on resource reload and whenever it reaches 512 entries.
 */
package com.telvivel.mod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.combat.fx.FxStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class TelviVelNameTags {
    /**
     * ARGB backdrop that drawInBatch paints behind each text line.
     */
    private static final int BACKGROUND = 0xB31E1E23;
    /**
     * Built tags keyed by player UUID. Each entry keeps the key it was built from, so a stale
     * entry is found by comparing keys.
     */
    private static final Map<UUID, Tag> TAGS = new HashMap<>();
    private static final int MAX_CACHED = 512;
    /**
     * Vertical spacing between stacked lines in font units; at the 0.025 scale used below that is
     * 0.25 blocks.
     */
    private static final int LINE_STEP = 10;
    /** Prestige stamp color when the player has no second type. */
    private static final int PRESTIGE_PURPLE = 0xFF55FF;

    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Clearing on reload forces every tag to be rebuilt, so widths are measured again after
        // resources reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> TAGS.clear());
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        Minecraft mc = Minecraft.getInstance();
        Player local = mc.player;
        // With the HUD hidden, no tags are drawn at all.
        if (mc.options.hideGui) {
            return;
        }
        // The local player's own tag is skipped while SelfView reports the body hidden or any
        // screen is open.
        if (player == local && (SelfView.bodyHidden(mc) || mc.screen != null)) {
            return;
        }
        if (player.isInvisible() || player.isSpectator()) {
            return;
        }
        // Only players listed by the server get a tag.
        if (isNonPlayerActor(player)) {
            return;
        }
        // The anchor sits 0.85 blocks above the top of the player's bounding box.
        drawOver(player, event.getPoseStack(), event.getMultiBufferSource(), player.getBbHeight() + 0.85);
    }

    private static void drawOver(Player player, PoseStack poseStack, MultiBufferSource buffers, double height) {
        ClientRankData.RankInfo rank = ClientRankData.getRank(player);
        String clan = ClientClanData.getClanName(player);
        ChatFormatting clanColor = ClientClanData.getClanColor(player);
        String typeId = AmbientAuras.typeOf(player.getId());
        // The second type, level and prestige are only looked up when a first type exists; without
        // one they stay null or 0.
        String secondType = typeId != null ? AmbientAuras.secondTypeOf(player.getId()) : null;
        String auraType = ClientAuraVisualData.get(player.getUUID());
        // Null, empty and "none" all collapse to null, so they share one key and draw no aura
        // line.
        if (auraType == null || auraType.isEmpty() || "none".equals(auraType)) {
            auraType = null;
        }
        // Whenever a type exists the level is clamped to at least 1.
        int level = typeId != null ? Math.max(1, AmbientAuras.levelOf(player.getId())) : 0;
        Font font = Minecraft.getInstance().font;
        int prestige = typeId != null ? AmbientAuras.prestigeOf(player.getId()) : 0;
        TagKey key = new TagKey(rank, clan, clanColor, typeId, secondType, auraType, level, prestige);
        Tag build = TAGS.get(player.getUUID());
        // Record equality compares all eight key components, so a change to any of them rebuilds
        // the tag.
        if (build == null || !build.key().equals(key)) {
            // At 512 entries the whole cache is dropped rather than one entry evicted, which keeps
            // memory bounded.
            if (TAGS.size() >= MAX_CACHED) {
                TAGS.clear();
            }
            build = build(key, font);
            TAGS.put(player.getUUID(), build);
        }
        poseStack.pushPose();
        poseStack.translate(0.0, height, 0.0);
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Applying the camera rotation and then a 180° turn about X makes the text face the viewer
        // upright, whichever way the camera points.
        poseStack.mulPose(camera.rotation());
        poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
        float scale = 0.025F;
        // One font pixel becomes 0.025 blocks.
        poseStack.scale(scale, scale, scale);
        // Full brightness keeps the tags readable in dark places.
        int light = LightTexture.FULL_BRIGHT;
        // Each line is offset by its index times LINE_STEP, so the lines stack without
        // overlapping.
        for (int index = 0; index < build.lines().size(); index++) {
            // Each line centers on its own width.
            font.drawInBatch(build.lines().get(index), -build.widths()[index] / 2.0F, -(index * LINE_STEP), 0xFFFFFF, false,
                poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, BACKGROUND, light);
        }
        poseStack.popPose();
    }

    /**
     * Lines are assembled in order: aura, then type, then clan and rank. Widths are measured here
     * once, so drawing only halves them for centering.
     */
    private static Tag build(TagKey key, Font font) {
        // Missing rank info gives the same New Player label RankFormat returns for empty ids.
        String rankText = key.info() == null
            ? "§f[§bNew Player§f]"
            : RankFormat.format(key.info().id(), key.info().tier());
        String clanText = key.clanName() == null
            ? "§f[§7Clanless§f]"
            : "§f[" + key.clanColor() + key.clanName() + "§f]";
        String typeId = key.typeId();
        String auraType = key.auraType();
        List<Component> lines = new ArrayList<>();
        if (auraType != null) {
            // The aura line sits above the type line.
            lines.add(Component.literal("§f[").append(typed(auraType, " Attuned")).append(Component.literal("§f]")));
        }
        if (typeId != null) {
            // Type name(s), the level in the first type's color, and the prestige
            // stamp in the second type's color (or purple without one).
            MutableComponent typeLine = Component.literal("§f[").append(typed(typeId, ""));
            if (key.secondType() != null) {
                typeLine = typeLine.append(Component.literal("§7/")).append(typed(key.secondType(), ""));
            }
            // The level number takes the first type's color. For types a and b at level 12 with
            // prestige 3, the line reads "[A/B (Lv. 12 ✦3)]".
            typeLine = typeLine.append(Component.literal(" §7(Lv. ")).append(colored(String.valueOf(key.level()), rgb(typeId)));
            if (key.prestige() > 0) {
                // The prestige stamp takes the second type's color when there is one, else purple.
                int braceColor = key.secondType() != null ? rgb(key.secondType()) : PRESTIGE_PURPLE;
                typeLine = typeLine.append(Component.literal(" "))
                    .append(colored("✦" + key.prestige(), braceColor));
            }
            lines.add(typeLine.append(Component.literal("§7)§f]")));
        }
        // The clan and rank line is always present, even with no type or aura.
        lines.add(Component.literal(clanText + " §7| §f" + rankText));

        int[] widths = new int[lines.size()];
        for (int index = 0; index < widths.length; index++) {
            widths[index] = font.width(lines.get(index));
        }
        // widths holds one entry per line at the same index, which drawOver depends on.
        return new Tag(key, List.copyOf(lines), widths);
    }

    /** The type's name in its color; arena_champ shows as Champion. */
    private static Component typed(String typeId, String suffix) {
        // Other ids only have their first letter capitalized, so "dark" shows as "Dark".
        String name = "arena_champ".equals(typeId) ? "Champion" : Character.toUpperCase(typeId.charAt(0)) + typeId.substring(1);
        return colored(name + suffix, rgb(typeId));
    }

    private static int rgb(String typeId) {
        if ("arena_champ".equals(typeId)) {
            return 0xFFC83D;
        }
        // The glow color's alpha byte is masked off because TextColor.fromRgb takes only RGB.
        return FxStyle.of(typeId).glow() & 0xFFFFFF;
    }

    private static Component colored(String text, int rgb) {
        // The cast selects the UnaryOperator overload of withStyle.
        return Component.literal(text).withStyle((java.util.function.UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(rgb)));
    }

    /**
     * True when there is no connection or the server's player list has no
     * entry for this player.
     */
    public static boolean isNonPlayerActor(net.minecraft.world.entity.player.Player player) {
        net.minecraft.client.multiplayer.ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection there is no player list, so the player counts as a non-player and
        // gets no tag.
        if (connection == null) {
            return true;
        }
        return connection.getPlayerInfo(player.getUUID()) == null;
    }

    /** Everything a built tag depends on; a change rebuilds the tag. */
    private record TagKey(ClientRankData.RankInfo info, String clanName, ChatFormatting clanColor, String typeId, String secondType, String auraType, int level, int prestige) {
    }

    /**
     * The key is stored with the built lines so the next render can check whether the tag is
     * stale.
     */
    private record Tag(TagKey key, List<Component> lines, int[] widths) {
    }
}
