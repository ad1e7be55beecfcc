/*
 * Draws the combat HUD as a GUI layer registered above all others, only while combat mode is on
 * and the GUI is not hidden. render lays out six ability slots centred near the bottom of the
 * screen, each showing initials, cooldown shading with remaining seconds, and its key name. The
 * overdrive and unison bond meters are stacked under the slots, and a right-aligned key guide
 * follows. Accent colours come from the player's tree through TypeColors. keyGuideRows and
 * keyGuideTop give the guide's size to other layout code, and the list of aura keys is cached
 * between frames.
 */
package com.telvivel.mod.combat;

import com.telvivel.mod.client.ClientAuraVisualData;
import com.telvivel.mod.combat.ui.TypeColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class CombatHudOverlay {

    private static final int SLOT_W = 24;
    private static final int SLOT_H = 24;
    private static final int GAP = 3;
    private static final int BAR_H = 5;
    private static final int BAR_LABEL_H = 8;
    /**
     * Each meter takes label plus bar, 8 + 5 = 13 px, and meterBar adds BAR_GAP, moving the next
     * meter down 16 px.
     */
    private static final int BAR_ROW = BAR_LABEL_H + BAR_H;
    private static final int BAR_GAP = 3;
    private static final int BAR_PAD = 5;

    private static final int METERS = 2;
    /**
     * Subtracted from the slot row's y so that the meters drawn under the slots stay above the 104
     * px bottom offset.
     */
    private static final int METER_BLOCK = 34;
    private static final int TRACK_EMPTY = 0xD00E0E12;
    private static final int LABEL_COLOR = 0xFFB6B6C0;
    private static final int PERCENT_COLOR = 0xFF8891A0;
    /**
     * RGB without alpha, used only as the base of the bond meter's darkened border.
     */
    private static final int BOND_RGB = 0xC855A8;

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("telvivel", "combat_hud"),
                CombatHudOverlay::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        if (!CombatClientState.combatMode) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        CombatClientState.TreeDef tree = CombatClientState.playerTree();
        int accent = TypeColors.rgb(tree == null ? "" : tree.id);
        Font font = mc.font;

        int slots = 6;
        // 6 * 24 + 5 * 3 = 159 px across all slots. The same width is passed to the meters so they
        // line up with the slot row.
        int totalW = slots * SLOT_W + (slots - 1) * GAP;
        // Centres the row; for a 480 px wide GUI, x0 = (480 - 159) / 2 = 160.
        int x0 = (g.guiWidth() - totalW) / 2;
        int y = g.guiHeight() - 104 - METER_BLOCK;

        // Sine pulse between 0 and 1 with a period of about 2.2 s (2π × 350 ms), which sets the
        // banner's alpha between 170 and 255.
        float pulse = 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 350.0F);
        int indicatorColor = TypeColors.withAlpha(accent, (int) (170 + pulse * 85));
        g.drawCenteredString(font, "\u2694 COMBAT MODE \u2694", g.guiWidth() / 2, y - 11, indicatorColor);

        // Game time in ticks, the same clock that slotCooldownEnd is stored in.
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        for (int i = 0; i < slots; i++) {
            int x = x0 + i * (SLOT_W + GAP);
            g.fill(x - 1, y - 1, x + SLOT_W + 1, y + SLOT_H + 1, 0xFF000000 | TypeColors.darken(accent, 0.45f));
            g.fill(x, y, x + SLOT_W, y + SLOT_H, 0xD0101014);

            // A loadout shorter than six entries leaves the remaining slots drawn as an empty dot.
            String abilityId = i < CombatClientState.sync.loadout.size() ? CombatClientState.sync.loadout.get(i) : "";
            if (abilityId.isEmpty()) {
                g.drawCenteredString(font, "§8·", x + SLOT_W / 2, y + SLOT_H / 2 - 4, 0xFFFFFF);
            } else {
                String name = CombatClientState.abilityName(abilityId);
                // "aura." ids get an empty name from abilityName, so their slot draws the cyan
                // colour code with no letters after it.
                String initials = "?".equals(name) ? "?" : initials(name);
                String prefix = abilityId.startsWith("aura.") ? "§b" : "§f";
                g.drawCenteredString(font, prefix + initials, x + SLOT_W / 2, y + SLOT_H / 2 - 4, 0xFFFFFF);

                long end = CombatClientState.slotCooldownEnd[i];
                int total = CombatClientState.slotCooldownTotal[i];
                // Example: total 100 ticks with 40 left gives frac 0.4 and cover (int) 9.6 = 9 px,
                // shaded up from the bottom. The label reads 40 / 20 = "2" and is drawn over the
                // initials.
                if (end > now && total > 0) {
                    float left = (float) (end - now);
                    float frac = left / (float) total;
                    int cover = (int) (SLOT_H * Mth.clamp(frac, 0f, 1f));
                    g.fill(x, y + SLOT_H - cover, x + SLOT_W, y + SLOT_H, 0xA8000000);
                    String secs = String.format("%.0f", (end - now) / 20.0D);
                    g.drawCenteredString(font, "§e" + secs, x + SLOT_W / 2, y + SLOT_H / 2 - 4, 0xFFFFFF);
                }
            }
            // The key name for slot i goes in the slot's top-left corner.
            g.drawString(font, "§7" + CombatKeybinds.name(CombatKeybinds.SLOT_KEYS[i]), x + 2, y + 1, 0xFFFFFF);
        }

        int barY = y + SLOT_H + BAR_PAD;
        // Each meter returns the y for the next one, so the bond bar sits directly under the
        // overdrive bar.
        barY = renderOverdriveBar(g, x0, barY, totalW, accent);
        renderBondBar(g, x0, barY, totalW);
        renderKeyGuide(g, accent, now);
    }

    private static void renderKeyGuide(GuiGraphics g, int accent, long now) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Rows are right-aligned and placed so the last row ends GUIDE_LIFT px above the bottom;
        // with 5 rows, top = height - 58 - 55.
        final int right = g.guiWidth() - GUIDE_MARGIN;
        List<KeyMapping> keys = guideKeys();
        int top = g.guiHeight() - GUIDE_LIFT - keys.size() * GUIDE_ROW_H;

        for (int i = 0; i < keys.size(); i++) {
            KeyMapping key = keys.get(i);
            int ry = top + i * GUIDE_ROW_H;
            String keyName = CombatKeybinds.name(key);
            String label = Component.translatable(key.getName()).getString();
            // Only the overdrive row gets a status, and only while it is locked in state 3.
            String status = key == CombatKeybinds.OVERDRIVE_KEY ? overdriveLockText() : null;

            // The key box is the key name's width plus 6 px. The status and then the label are
            // placed leftward from 4 px before its left edge.
            int kw = font.width(keyName) + 6;
            int kx = right - kw;
            g.fill(kx, ry - 1, right, ry + 9, 0xC0101014);
            g.fill(kx, ry - 1, kx + 1, ry + 9, 0xFF000000 | TypeColors.darken(accent, 0.35f));
            g.drawString(font, keyName, kx + 3, ry, 0xFFE8E8F0);

            int cursor = kx - 4;
            if (status != null) {
                cursor -= font.width(status);
                g.drawString(font, status, cursor, ry, 0xFFCC6E6E);
                cursor -= 4;
            }
            g.drawString(font, label, cursor - font.width(label), ry, 0xFF9AA0AC);
        }
    }

    /**
     * Collects key mappings whose category is AURA_CATEGORY followed by the player's aura name,
     * compared without case. The result is reused while the aura string and the options' key array
     * object are unchanged. Early returns for no player or no aura give a fresh empty list and
     * leave the cache untouched.
     */
    private static List<KeyMapping> auraAbilityKeys() {
        List<KeyMapping> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return out;
        String aura = ClientAuraVisualData.get(mc.player.getUUID());
        if (aura == null || aura.isEmpty() || "none".equalsIgnoreCase(aura)) return out;
        KeyMapping[] mappings = mc.options.keyMappings;
        if (aura.equals(cachedAura) && mappings == cachedMappings) return cachedAuraKeys;
        for (KeyMapping k : mappings) {
            String cat = k.getCategory();
            if (cat == null || !cat.startsWith(AURA_CATEGORY)) continue;
            if (aura.equalsIgnoreCase(cat.substring(AURA_CATEGORY.length()))) out.add(k);
        }
        cachedAura = aura;
        cachedMappings = mappings;
        // The cached list is immutable, which is why guideKeys copies it into a new ArrayList
        // before appending the fixed keys.
        cachedAuraKeys = List.copyOf(out);
        return cachedAuraKeys;
    }
    private static String cachedAura;
    private static KeyMapping[] cachedMappings;
    private static List<KeyMapping> cachedAuraKeys = List.of();
    private static final String AURA_CATEGORY = "key.categories.telvivel.";

    private static final int GUIDE_MARGIN = 6;
    private static final int GUIDE_LIFT = 58;
    private static final int GUIDE_ROW_H = 11;

    private static String overdriveLockText() {
        if (CombatClientState.overdriveState != 3) return null;
        int secs = CombatClientState.overdriveLockSeconds;
        // Example: 125 s gives "2m 5s", and 45 s gives "45s".
        return secs >= 60 ? (secs / 60) + "m " + (secs % 60) + "s" : secs + "s";
    }

    /**
     * Returns 0 outside combat mode, matching render, which draws nothing then.
     */
    public static int keyGuideRows() {
        return CombatClientState.combatMode ? guideKeys().size() : 0;
    }

    private static List<KeyMapping> guideKeys() {
        List<KeyMapping> keys = new ArrayList<>(auraAbilityKeys());
        keys.add(CombatKeybinds.OVERDRIVE_KEY);
        keys.add(CombatKeybinds.UNISON_KEY);
        keys.add(CombatKeybinds.FREE_ROAM_KEY);
        // The link key is listed only when the player is in a warband and can link, so the number
        // of rows can change from frame to frame.
        if (WarbandState.inWarband() && WarbandState.canLink()) keys.add(CombatKeybinds.LINK_KEY);
        keys.add(CombatKeybinds.SIGIL_MENU_KEY);
        return keys;
    }

    /**
     * Uses the same formula as renderKeyGuide's top. Returns the screen bottom when no guide is
     * shown, so callers can place things above it in either case.
     */
    public static int keyGuideTop(GuiGraphics g) {
        int rows = keyGuideRows();
        return rows == 0 ? g.guiHeight() : g.guiHeight() - GUIDE_LIFT - rows * GUIDE_ROW_H;
    }

    /**
     * Draws a title on the left and an optional status right-aligned to the bar's edge. Below them
     * goes a 1 px border darkened from border, an empty track, and a fill proportional to frac;
     * for w 159 and frac 0.5, 79 px are filled. Returns y + 16 for the next meter.
     */
    private static int meterBar(GuiGraphics g, int x, int y, int w, String title, String status,
                                int statusColor, float frac, int fill, int border) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, title, x, y, LABEL_COLOR);
        if (status != null && !status.isEmpty())
            g.drawString(font, status, x + w - font.width(status), y, statusColor);
        int by = y + BAR_LABEL_H;
        g.fill(x - 1, by - 1, x + w + 1, by + BAR_H + 1, 0xFF000000 | TypeColors.darken(border, 0.55f));
        g.fill(x, by, x + w, by + BAR_H, TRACK_EMPTY);
        int filled = (int) (w * Mth.clamp(frac, 0f, 1f));
        if (filled > 0) g.fill(x, by, x + filled, by + BAR_H, fill);
        return y + BAR_ROW + BAR_GAP;
    }

    private static int renderOverdriveBar(GuiGraphics g, int x, int y, int w, int accent) {
        // Clamped so that both the fill width and the percent text stay within 0 to 100.
        float meter = Mth.clamp(CombatClientState.overdriveMeter, 0f, 1f);
        int state = CombatClientState.overdriveState;
        float pulse = 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 200.0F);
        int fill;
        String status;
        int statusColor;
        // Ready and apex brighten the accent colour and pulse its alpha, recharging uses a fixed
        // red, and any other state shows the percentage.
        switch (state) {
            case 1 -> {
                fill = TypeColors.withAlpha(TypeColors.brighten(accent, 0.35f), (int) (200 + pulse * 55));
                status = "READY";
                statusColor = 0xFFFFE066;
            }
            case 2 -> {
                fill = TypeColors.withAlpha(TypeColors.brighten(accent, 0.5f), (int) (190 + pulse * 65));
                status = "APEX";
                statusColor = 0xFFFFD070;
            }
            case 3 -> {
                fill = 0xC0A03838;
                status = "RECHARGING";
                statusColor = 0xFFCC6E6E;
            }
            default -> {
                fill = TypeColors.withAlpha(accent, 215);
                status = (int) (meter * 100) + "%";
                statusColor = PERCENT_COLOR;
            }
        }
        return meterBar(g, x, y, w, "§lOVERDRIVE", status, statusColor, meter, fill, accent);
    }

    private static int renderBondBar(GuiGraphics g, int x, int y, int w) {
        float meter = Mth.clamp(CombatClientState.bondMeter, 0f, 1f);
        boolean ready = CombatClientState.bondReady;
        float pulse = 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 200.0F);
        // When ready, a pulsing alpha from 200 to 255 is shifted into the top byte over a bright
        // pink. Otherwise the fill is a fixed semi-opaque pink.
        int fill = ready ? (((int) (200 + pulse * 55)) << 24) | 0xFF7BE2 : 0xBEC855A8;
        String status = ready ? "READY" : (int) (meter * 100) + "%";
        int statusColor = ready ? 0xFFFF9BE8 : PERCENT_COLOR;
        return meterBar(g, x, y, w, "§lUNISON BOND", status, statusColor, meter, fill, BOND_RGB);
    }

    /**
     * Takes the first character of up to three non-empty words split on single spaces, then
     * uppercases them; "Flame Burst Nova Strike" gives "FBN". Empty pieces from doubled spaces are
     * skipped.
     */
    private static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        for (String word : name.split(" ")) {
            if (!word.isEmpty() && sb.length() < 3) sb.append(word.charAt(0));
        }
        return sb.toString().toUpperCase();
    }
}
