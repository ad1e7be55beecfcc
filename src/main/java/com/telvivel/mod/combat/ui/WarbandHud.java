package com.telvivel.mod.combat.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.combat.CombatHudOverlay;
import com.telvivel.mod.combat.WarbandPositions;
import com.telvivel.mod.combat.WarbandState;
import com.telvivel.mod.network.S2C_WarbandPacket;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The warband panel on the right edge, between the minimap and the key guide: a
 * dark plate per row with the mate's face, their Pok&eacute;mon's sprite, and HP and
 * shield bars for both. Renders nothing without mates. The rows live in
 * {@link WarbandState}; this only draws them. Faces reuse the tab-list
 * {@link PlayerSkin}, Pok&eacute;mon sprites the {@link WarbandState#sprite shared cache}.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class WarbandHud {

    private static final String TITLE = "WARBAND";
    private static final String EMPTY_SLOT = "\u00b7";

    /** Panel width, in panel pixels at full scale. */
    private static final int PANEL_W = 140;

    /** Content inset from the outer edge of the rim. */
    private static final int PAD = 4;

    /** Header band height, measured from the top content inset. */
    private static final int HEADER_H = 11;

    /** 1px rule under the header (full content width). */
    private static final int RULE_H = 1;

    /** 3px gap from the header rule down to the first row's top edge. */
    private static final int HEADER_GAP = 3;

    /** Minimum gap between the title and the hidden-count chip. */
    private static final int TITLE_CHIP_GAP = 6;
    /** Row height: the face (and the Pokemon cells) are 16px at full scale. */
    private static final int ROW_H = 16;
    private static final int HEAD = 16;
    private static final int SPRITE_PX = 16;
    private static final int ICON_GAP = 3;
    /** On-disk footprint of the cached sprites; drawn at {@link #SPRITE_PX}. */
    private static final int SPRITE_SRC = 32;
    private static final int NAME_H = 9;
    private static final int HP_H = 4;
    private static final int SH_H = 3;
    private static final int FONT_H = 8;
    private static final int ROW_GAP = 4;
    /** Gap between the two side-by-side stat bars. */
    private static final int PAIR_GAP = 3;
    /** Left edge of the name and the mate's bars: inset + face + gap. */
    private static final int INFO_X = PAD + HEAD + ICON_GAP;
    /** Left edge of the 16px Pokemon cell at the right of each row. */
    private static final int SPRITE_X = 120;
    private static final int NAME_W = 94;
    private static final int BAR_W = 45;
    private static final int BAR_X = INFO_X;

    /** Left edge of the Pokemon's bars, beside the mate's. */
    private static final int PET_BAR_X = INFO_X + BAR_W + PAIR_GAP;

    /** Y of the rule under the header. */
    private static final int RULE_Y = PAD + HEADER_H;

    /** Where the first row's top edge lands. */
    private static final int FIRST_ROW_Y = RULE_Y + RULE_H + HEADER_GAP;

    /** Divider-rule offset below a row's top edge (full content width). */
    private static final int DIVIDER_OFFSET = ROW_H + 2;

    /** The party tint: a 2px stripe along each row's plate, against the rim. */
    private static final int STRIPE_X = 2;
    private static final int STRIPE_W = 2;

    /** Distance from the screen's right edge. */
    private static final int EDGE_MARGIN = 6;
    /** Gap left of the scoreboard sidebar. */
    private static final int SIDEBAR_GAP = 5;
    /** Largest to smallest; the clamp picks the first that fits. */
    private static final float[] STEPS = {1.0F, 0.9F, 0.8F, 0.7F, 0.6F, 0.5F};

    /** A bar at or below this turns {@link #HP_LOW}. */
    private static final float LOW_HP = 0.30F;

    private static final int PANEL_BG = 0xB4161619;
    private static final int PANEL_BORDER = 0xFF2A2A31;
    /** The rule under the header. */
    private static final int HEADER_RULE = 0x66505062;
    /** The divider between rows, the same family one notch quieter. */
    private static final int ROW_DIVIDER = 0x40505062;
    private static final int ICON_PLATE = 0x90101014;
    private static final int BAR_FRAME = 0xFF07070A;
    private static final int BAR_TRACK = 0xD00E0E12;
    private static final int HP_FILL = 0xFF44C044;
    private static final int HP_SHEEN = 0xFF63E063;
    private static final int HP_LOW = 0xFFCC4444;
    private static final int HP_LOW_SHEEN = 0xFFE86A6A;
    private static final int SHIELD_FILL = 0xFFFFD873;
    private static final int TITLE_COLOR = 0xFFB6B6C0;
    private static final int NAME_COLOR = 0xFFE8E8F0;
    /** Name color of a linked mate. */
    private static final int LINKED_NAME_COLOR = 0xFF7FEFFF;
    /** Wash over a linked column. */
    private static final int LINKED_ROW = 0x3038D0FF;

    /** Header caption when your own Pok&eacute;mon is linked. */
    private static final String OWN_PET_LINKED = "Linked: Pokemon";
    /** Supporter tag beside a mate's name. */
    private static final String SUPPORT_TAG = "LINK";
    private static final int SUPPORT_TAG_COLOR = 0xFF7FFFA8;
    /** Tag-to-name breathing room. */
    private static final int SUPPORT_TAG_GAP = 3;
    private static final int DIM_COLOR = 0xFF8891A0;

    private WarbandHud() {}

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("telvivel", "warband_hud"),
                WarbandHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // The sidebar measurement below reads mc.level and mc.player, so both must be present
        // before any layout work starts.
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        if (WarbandState.stale()) return;
        List<S2C_WarbandPacket.Mate> mates = WarbandState.rows();
        if (mates.isEmpty()) return;

        Font font = mc.font;
        // No more than 7 rows are ever laid out. Mates beyond that count toward the hidden chip.
        int rows = Math.min(mates.size(), 7);
        // The vertical band available: below the minimap (when it reaches the
        // panel's column) and above the key guide.
        int bandTop = PAD;
        int[] minimap = MinimapClearance.box();
        int reachLeft = g.guiWidth() - EDGE_MARGIN - sidebarReserve(mc, font) - PANEL_W;
        // The minimap only pushes the band down when its right edge, minimap[1], lies right of
        // where the panel would start at full scale. A minimap further left leaves the whole
        // height free.
        if (minimap != null && minimap[1] > reachLeft && minimap[0] < g.guiWidth()) {
            bandTop = Math.max(bandTop, minimap[2] + PAD);
        }
        int bandBottom = Math.min(g.guiHeight() - PAD,
                CombatHudOverlay.keyGuideTop(g) - PAD);
        int band = Math.max(0, bandBottom - bandTop);
        // This falls back to the smallest step when no step fits. The row trim below then handles
        // the rest.
        float scale = STEPS[STEPS.length - 1];
        for (float s : STEPS) {
            if (panelH(rows) * s <= band) {
                scale = s;
                break;
            }
        }
        // Even the smallest step does not fit: draw the most rows that fit at 0.5
        // instead of clipping the tail off the screen.
        if (panelH(rows) * scale > band) {
            // Reverses the height formula at scale 0.5: band * 2 is the band in full-scale pixels,
            // and each row costs ROW_H + ROW_GAP, about 20. The extra ROW_GAP that panelH does not
            // charge, plus the ignored bottom PAD, roughly offset each other. For example, a band
            // of 120 gives (240 - 19) / 20 = 11, which is clamped down to the current row count.
            // The result is never below 1, so one row still draws even in a tiny band.
            rows = Mth.clamp((band * 2 - FIRST_ROW_Y) / (ROW_H + ROW_GAP), 1, rows);
        }
        // Hidden mates = the capped-off tail + whatever was dropped upstream.
        int overflow = WarbandState.hidden() + (mates.size() - rows);

        float h = panelH(rows) * scale;
        // The panel is centred on the screen but kept inside the band. When h exceeds the band,
        // the Math.max makes the upper bound bandTop, so the panel pins to the band's top rather
        // than inverting the clamp.
        float top = Mth.clamp((g.guiHeight() - h) / 2.0f, bandTop, Math.max(bandTop, bandBottom - h));
        // The sidebar reserve is subtracted before the scaled width, so a shrunk panel stays snug
        // against the sidebar gap rather than against the screen edge.
        float left = g.guiWidth() - EDGE_MARGIN - sidebarReserve(mc, font) - PANEL_W * scale;
        PoseStack pose = g.pose();
        pose.pushPose();
        // Flooring the origin keeps the translated grid on whole pixels. A fractional origin would
        // blur the 1px rims and rules.
        pose.translate((float) Math.floor(left), (float) Math.floor(top), 0.0f);
        pose.scale(scale, scale, 1.0f);
        drawPlates(g, mates, rows, delta.getGameTimeDeltaTicks());
        // Fills are batched. Without this flush, the face and sprite blits could land beneath
        // plates that are submitted later.
        g.flush(); // sprites and labels must paint over the plates
        drawIcons(g, mc, mates, rows);
        drawText(g, font, mates, rows, overflow);
        pose.popPose();
    }

    /** The whole panel's height in full-scale pixels for a given row count. */
    private static int panelH(int rows) {
        // Rows are separated by ROW_GAP, with none after the last row, then a bottom PAD follows.
        // For example, 3 rows give 19 + 48 + 8 + 4 = 79.
        return FIRST_ROW_Y + rows * ROW_H + (rows - 1) * ROW_GAP + PAD;
    }

    /** The plate pass: background, rim, header rule, and every row's washes and bars. */
    private static void drawPlates(
            GuiGraphics g,
            List<S2C_WarbandPacket.Mate> mates,
            int rows,
            float deltaTicks) {
        int h = panelH(rows);
        g.fill(0, 0, PANEL_W, h, PANEL_BG);
        g.fill(0, 0, PANEL_W, 1, PANEL_BORDER); // rims
        g.fill(0, h - 1, PANEL_W, h, PANEL_BORDER);
        g.fill(0, 1, 1, h - 1, PANEL_BORDER);
        g.fill(PANEL_W - 1, 1, PANEL_W, h - 1, PANEL_BORDER);
        g.fill(PAD, RULE_Y, PANEL_W - PAD, RULE_Y + RULE_H, HEADER_RULE);

        for (int i = 0; i < rows; i++) {
            S2C_WarbandPacket.Mate m = mates.get(i);
            WarbandState.Display d = WarbandState.display(m, deltaTicks);
            int y = rowY(i);
            int bary = y + NAME_H;

            // Linked washes: the mate's column and the Pokemon's column separately.
            if (WarbandState.isLinked(m.id())) {
                // The mate's wash stops one pixel left of the Pokemon's bars. This keeps the two
                // washes from overlapping when both are linked.
                g.fill(PAD, y, PET_BAR_X - 1, y + ROW_H, LINKED_ROW);
            }
            if (WarbandState.isPetLinked(m.id())) {
                g.fill(PET_BAR_X - 1, y, PANEL_W - PAD, y + ROW_H, LINKED_ROW);
            }
            g.fill(PAD, y, PAD + HEAD, y + ROW_H, ICON_PLATE);
            g.fill(SPRITE_X, y, PANEL_W - PAD, y + ROW_H, ICON_PLATE);
            // The party stripe; a stale position relay yields no stripe.
            int party = WarbandPositions.stale() ? 0 : WarbandPositions.colorOf(m.id());
            if (party != 0) {
                g.fill(STRIPE_X, y, STRIPE_X + STRIPE_W, y + ROW_H, party);
            }

            bar(g, BAR_X, bary, BAR_W, HP_H, d.hp, hpFill(d.hp), hpSheen(d.hp));
            bar(g, BAR_X, bary + HP_H, BAR_W, SH_H, d.shield, SHIELD_FILL, 0);
            bar(g, PET_BAR_X, bary, BAR_W, HP_H, d.petHp, hpFill(d.petHp), hpSheen(d.petHp));
            bar(g, PET_BAR_X, bary + HP_H, BAR_W, SH_H, d.petShield, SHIELD_FILL, 0);
            // A divider is drawn only between rows. It sits 2px below the row, inside the 4px gap,
            // and is skipped after the last row.
            if (i < rows - 1) {
                g.fill(PAD, y + DIVIDER_OFFSET, PANEL_W - PAD, y + DIVIDER_OFFSET + 1, ROW_DIVIDER);
            }
        }
    }

    /** Faces and Pok&eacute;mon sprites, in their own pass (drawn after the plate
     *  fills). The Pok&eacute;mon blit enables blending itself. */
    private static void drawIcons(GuiGraphics g, Minecraft mc, List<S2C_WarbandPacket.Mate> mates, int rows) {
        for (int i = 0; i < rows; i++) {
            S2C_WarbandPacket.Mate m = mates.get(i);
            int y = rowY(i);
            // With no connection or no tab entry, the face falls back to the default skin chosen
            // from the mate's id, so a face is always drawn.
            PlayerInfo info = mc.getConnection() == null
                    ? null : mc.getConnection().getPlayerInfo(m.id());
            PlayerSkin skin = info != null ? info.getSkin() : DefaultPlayerSkin.get(m.id());
            PlayerFaceRenderer.draw(g, skin, PAD, y, HEAD);
            if (m.hasPet()) {
                // Blending is turned off again after each sprite, so that later draws in this
                // layer are not blended unintentionally.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                g.blit(WarbandState.sprite(m.petSprite()),
                        SPRITE_X, y, SPRITE_PX, SPRITE_PX,
                        0.0f, 0.0f, SPRITE_SRC, SPRITE_SRC, SPRITE_SRC, SPRITE_SRC);
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * The text pass: the header's title with the hidden-count chip (or the own
     * linked caption) on the same line, and every row's name, supporter tag and
     * empty-slot dot.
     */
    private static void drawText(GuiGraphics g, Font font, List<S2C_WarbandPacket.Mate> mates, int rows, int overflow) {
        g.drawString(font, TITLE, PAD, PAD, TITLE_COLOR, false);
        if (overflow > 0) {
            String chip = "+" + overflow;
            // The chip is dropped entirely, not truncated, when it cannot fit beside the title
            // with the minimum gap.
            if (PAD + font.width(TITLE) + TITLE_CHIP_GAP + font.width(chip) <= PANEL_W - PAD) {
                g.drawString(font, chip, PANEL_W - PAD - font.width(chip), PAD, DIM_COLOR, false);
            }
        } else if (WarbandState.ownPetLinked()) {
            // Yields to the hidden-count chip when mates are hidden.
            g.drawString(font, OWN_PET_LINKED, PANEL_W - PAD - font.width(OWN_PET_LINKED),
                    PAD, LINKED_NAME_COLOR, false);
        }
        for (int i = 0; i < rows; i++) {
            S2C_WarbandPacket.Mate m = mates.get(i);
            int y = rowY(i);
            // The supporter tag sits at the right end of the name column and
            // shortens the space left for the name.
            int nameW = NAME_W;
            if (WarbandState.isSupporter(m.id())) {
                int chipW = font.width(SUPPORT_TAG);
                g.drawString(font, SUPPORT_TAG,
                        INFO_X + NAME_W - chipW, y, SUPPORT_TAG_COLOR, false);
                // The name budget shrinks by the tag's width plus its gap, so the truncated name
                // never runs into the tag.
                nameW -= chipW + SUPPORT_TAG_GAP;
            }
            g.drawString(font, font.plainSubstrByWidth(m.name(), nameW),
                    INFO_X, y,
                    WarbandState.isLinked(m.id()) ? LINKED_NAME_COLOR : NAME_COLOR, false);
            if (!m.hasPet()) {
                g.drawString(font, EMPTY_SLOT,
                        SPRITE_X + (SPRITE_PX - font.width(EMPTY_SLOT)) / 2, y + 4, DIM_COLOR, false);
            }
        }
    }

    /** Top edge of row {@code i}'s plate, in panel pixels (the full-scale grid). */
    private static int rowY(int i) {
        // This is a 20px pitch, so row 0 sits at 19, row 1 at 39, and so on.
        return FIRST_ROW_Y + i * (ROW_H + ROW_GAP);
    }

    /** A framed bar filled to {@code frac}; a non-zero {@code sheen} tints the
     *  fill's top row on bars taller than 3px. */
    private static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int fill, int sheen) {
        g.fill(x, y, x + w, y + h, BAR_FRAME);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BAR_TRACK);
        int inner = w - 2;
        // The fraction is clamped so that out-of-range values neither overflow the track nor draw
        // backwards. For example, with a 45px bar and 0.5, round(43 * 0.5) gives 22px.
        int fw = Math.round(inner * Mth.clamp(frac, 0.0f, 1.0f));
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, fill);
            // The sheen row is only drawn when the fill is taller than 1px. A 3px bar has a 1px
            // fill, so the shield bars never get a sheen.
            if (sheen != 0 && h > 3) {
                g.fill(x + 1, y + 1, x + 1 + fw, y + 2, sheen);
            }
        }
    }

    private static int hpFill(float frac) {
        // The comparison is inclusive, so exactly 30% already shows as low.
        return frac <= LOW_HP ? HP_LOW : HP_FILL;
    }

    private static int hpSheen(float frac) {
        return frac <= LOW_HP ? HP_LOW_SHEEN : HP_SHEEN;
    }

    /** Width the scoreboard sidebar takes on the right edge, plus a gap; 0 when none is shown. */
    private static int sidebarReserve(Minecraft mc, Font font) {
        Scoreboard scoreboard = mc.level.getScoreboard();
        Objective objective = null;
        PlayerTeam team = scoreboard.getPlayersTeam(mc.player.getScoreboardName());
        if (team != null) {
            // A team-coloured sidebar slot takes priority over the general sidebar, which matches
            // which objective the sidebar displays.
            DisplaySlot slot = DisplaySlot.teamColorToSlot(team.getColor());
            if (slot != null) {
                objective = scoreboard.getDisplayObjective(slot);
            }
        }
        if (objective == null) {
            objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        }
        if (objective == null) {
            return 0;
        }
        NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        int width = font.width(objective.getDisplayName());
        int colon = font.width(": ");
        for (PlayerScoreEntry entry : scoreboard.listPlayerScores(objective)) {
            // Hidden entries take no space on the sidebar, so they are left out of the width.
            if (entry.isHidden()) {
                continue;
            }
            int score = font.width(entry.formatValue(format));
            int line = font.width(PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()),
                    entry.ownerName()));
            // The colon and the score only count when the score renders to a non-empty width.
            width = Math.max(width, line + (score > 0 ? colon + score : 0));
        }
        return width + SIDEBAR_GAP;
    }
}
