/*
 * Draws a sidebar button and, while open, a modal panel with a grid of aura chips, a grid of skill
 * tree chips, and a details column listing resonance combos with wear and link buttons. Each
 * render call rebuilds the hit boxes (button size, panel, close, wear, link and chips), and
 * mouseClicked tests against the boxes from the last frame, so a click only lands after at least
 * one render. Clicking changes the selected aura or viewed tree. Wear sends a chat command, link
 * goes through TrainerActions, and opening asks the server for a fresh owned-aura list when the
 * channel exists.
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.TelviVelEvents;
import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.network.C2S_RequestAurasPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The aura browser opened from the combat sidebar. Lets the player pick an aura, see which
 * resonance combos it has with the home trees or a chosen tree, wear an owned aura, and link
 * an aura to their trainer tree. The Champion's aura is only listed when it is owned.
 */
public final class AuraBrowser {

    /**
     * Aura id that ids leaves out of the aura grid unless it is owned; shortName, displayName and
     * auraTitle each give it special text.
     */
    private static final String CHAMPION = "arena_champ";
    private static final String BUTTON_LABEL = "◈ Browse Auras";

    // Layout, shared by the open-panel renderer and the click hit-testing.
    private static final int COLUMNS = 3;
    private static final int CHIP_W = 46;
    private static final int CHIP_H = 11;
    private static final int CHIP_GAP = 2;
    /**
     * Width of a full row of chips: 3 * (46 + 2) - 2 = 142 pixels, used to centre short rows and
     * to place the details column.
     */
    private static final int GRID_W = COLUMNS * (CHIP_W + CHIP_GAP) - CHIP_GAP;

    private static final int PAD = 8;
    private static final int WEAR_W = 110;
    private static final int WEAR_H = 14;
    /** Debounce so holding click can't spam the equip command. */
    private static final long WEAR_REPEAT_MS = 1000;

    /**
     * Decides which resonance combos are listed (those whose pokemon flag matches), labels combo
     * headers COMPANION instead of TREE, and turns off linking.
     */
    private final boolean pokemon;

    /**
     * rect is {x, y, w, h}; aura tells mouseClicked whether a hit selects an aura or toggles a
     * tree.
     */
    private record Chip(String id, boolean aura, int[] rect) {}

    private final List<Chip> chips = new ArrayList<>();
    /** Sidebar button box {x,y,w,h}, and the open panel's box. */
    private final int[] button = new int[4];
    /**
     * Filled by renderPanel each frame; a click outside it closes the panel.
     */
    private final int[] panel = new int[4];
    private final int[] close = new int[4];
    private final int[] wear = new int[4];
    /**
     * link[2] (width) is reset to 0 each frame the link button is hidden, and mouseClicked ignores
     * the link box while it is 0.
     */
    private final int[] link = new int[4];

    private boolean open;
    /**
     * aura is the selected aura id and tree is the chosen tree id; an empty tree means the home
     * trees are previewed.
     */
    private String aura = "";
    private String tree = "";
    /**
     * Pixel offset into the combo list, kept within 0..maxScroll; maxScroll comes from the last
     * renderDetails call.
     */
    private double scroll;
    private int maxScroll;
    /**
     * Times of the last wear and link sends, starting at 0 so the first click always passes the
     * debounce.
     */
    private long wearSentAt;
    private long linkSentAt;

    public AuraBrowser(boolean pokemon) {
        this.pokemon = pokemon;
    }

    /** Lay out the sidebar entry at a previously measured position. */
    public void layoutButton(int x, int y) {
        // Only the position is set here; renderButton fills in width and height when it draws.
        button[0] = x;
        button[1] = y;
    }

    public boolean isOpen() {
        return open;
    }

    public void render(GuiGraphics g, Font font, int width, int height, List<String> homeTrees, int mouseX, int mouseY) {
        g.pose().pushPose();
        // Lifts the button and panel forward in depth so they draw over the screen's other
        // elements.
        g.pose().translate(0, 0, 400);

        renderButton(g, font, mouseX, mouseY);
        if (open) {
            g.fill(0, 0, width, height, 0xB0000000);
            renderPanel(g, font, width, height, homeTrees, mouseX, mouseY);
        }

        g.pose().popPose();
    }

    // ---- Sidebar entry ----

    private void renderButton(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // Six pixels of padding each side, matching the label drawn at x + 6.
        button[2] = font.width(BUTTON_LABEL) + 12;
        button[3] = 11;

        // Hover is ignored while open because the dimmed overlay covers the button.
        boolean hover = !open && inside(button, mouseX, mouseY);
        int accent = TypeColors.rgb(equipped());
        g.fill(button[0] - 1, button[1] - 1, button[0] + button[2] + 1, button[1] + button[3] + 1,
                0xFF000000 | (hover ? TypeColors.brighten(accent, 0.4f) : TypeColors.darken(accent, 0.25f)));
        g.fill(button[0], button[1], button[0] + button[2], button[1] + button[3],
                TypeColors.withAlpha(TypeColors.darken(accent, 0.6f), 235));
        g.drawString(font, (hover ? "§f" : "§7") + BUTTON_LABEL, button[0] + 6, button[1] + 2, 0xFFFFFF);
    }

    // ---- The open panel ----

    private void renderPanel(GuiGraphics g, Font font, int width, int height, List<String> homeTrees, int mouseX, int mouseY) {
        // Panel is capped at 420 by 240 and centred, keeping an 8 pixel side margin; at width 300
        // it is 284 wide at x = 8.
        int panelW = Math.min(420, width - 16);
        int panelH = Math.min(240, height - 12);
        int x = (width - panelW) / 2;
        int y = (height - panelH) / 2;
        panel[0] = x;
        panel[1] = y;
        panel[2] = panelW;
        panel[3] = panelH;

        int accent = TypeColors.rgb(aura);
        g.fill(x - 1, y - 1, x + panelW + 1, y + panelH + 1, 0xFF000000 | TypeColors.darken(accent, 0.15f));
        g.fill(x, y, x + panelW, y + panelH, 0xFF0D0D14);
        g.fill(x, y, x + panelW, y + 1, 0xFF000000 | accent);

        // Chip hit boxes are rebuilt every frame and used by the next click.
        chips.clear();
        int gridX = x + PAD;
        // The tree grid starts 4 pixels below wherever the aura grid ends, so more aura rows push
        // it down.
        int gridBottom = layoutGrid(g, font, "§7AURAS", ids(true), true, gridX, y + 6, homeTrees, mouseX, mouseY);
        layoutGrid(g, font, "§7SKILL TREES", ids(false), false, gridX, gridBottom + 4, homeTrees, mouseX, mouseY);

        // A 10 by 10 close box inset 3 pixels from the top-right corner.
        close[0] = x + panelW - 13;
        close[1] = y + 3;
        close[2] = 10;
        close[3] = 10;
        g.drawString(font, inside(close, mouseX, mouseY) ? "§f✕" : "§7✕", close[0] + 2, close[1] + 1, 0xFFFFFF);

        int detailX = gridX + GRID_W + PAD + 2;
        // The right edge stops 14 pixels short of the panel edge to leave room for the scrollbar
        // drawn at right + 6 to right + 8.
        renderDetails(g, font, detailX, y + 6, x + panelW - PAD - 14, y + panelH - 6, homeTrees, mouseX, mouseY);
    }

    /** Draw one chip grid and record its clickable spots. Returns the y just below it. */
    private int layoutGrid(GuiGraphics g, Font font, String heading, List<String> entries, boolean isAura,
                           int x, int top, List<String> homeTrees, int mouseX, int mouseY) {
        g.drawString(font, heading, x, top, 0xFFFFFF);
        int chipTop = top + 10;
        for (int i = 0; i < entries.size(); i++) {
            int row = i / COLUMNS;
            int col = i % COLUMNS;
            // Short last rows are centred: with 5 entries the second row holds 2, rowW = 2 * 46 +
            // 2 = 94, and it starts at x + (142 - 94) / 2 = x + 24.
            int inRow = Math.min(COLUMNS, entries.size() - row * COLUMNS);
            int rowW = inRow * CHIP_W + (inRow - 1) * CHIP_GAP;
            int cx = x + (GRID_W - rowW) / 2;
            int[] rect = {cx + col * (CHIP_W + CHIP_GAP), chipTop + row * (CHIP_H + CHIP_GAP), CHIP_W, CHIP_H};
            String id = entries.get(i);
            chips.add(new Chip(id, isAura, rect));
            drawChip(g, font, id, rect, isAura, homeTrees, mouseX, mouseY);
        }
        // Ceiling division; with no entries rows is 0 and the result is just the heading's bottom,
        // chipTop.
        int rows = (entries.size() + COLUMNS - 1) / COLUMNS;
        return chipTop + rows * (CHIP_H + CHIP_GAP);
    }

    private void drawChip(GuiGraphics g, Font font, String id, int[] rect, boolean isAura, List<String> homeTrees, int mouseX, int mouseY) {
        int color = TypeColors.rgb(id);
        // A tree chip is highlighted when it is among the viewed trees, so with no tree chosen
        // every home tree chip shows as selected.
        boolean selected = isAura ? id.equals(aura) : viewed(homeTrees).contains(id);
        boolean locked = isAura && !owned().containsKey(id);
        boolean hover = inside(rect, mouseX, mouseY);

        int border = selected ? 0xFFFFFFFF
                : 0xFF000000 | (hover ? TypeColors.brighten(color, 0.3f) : TypeColors.darken(color, 0.3f));
        g.fill(rect[0] - 1, rect[1] - 1, rect[0] + rect[2] + 1, rect[1] + rect[3] + 1, border);
        g.fill(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3],
                0xFF000000 | TypeColors.darken(color, locked ? 0.8f : 0.55f));

        // Equipped aura in yellow, locked aura in grey, everything else white; tree chips are
        // never locked.
        String name = isAura && id.equals(equipped()) ? "§e" : locked ? "§8" : "§f";
        g.drawCenteredString(font, name + shortName(id), rect[0] + rect[2] / 2, rect[1] + 2, 0xFFFFFF);
    }

    private void renderDetails(GuiGraphics g, Font font, int x, int top, int right, int bottom,
                               List<String> homeTrees, int mouseX, int mouseY) {
        int w = right - x;

        // Header: the aura's name, then whether it is worn or owned.
        g.drawString(font, "§l" + displayName(aura), x, top, 0xFF000000 | TypeColors.rgb(aura));
        g.drawString(font, status(), x, top + 11, 0xFFFFFF);

        int scrollTop = top + 24;
        // Without a link button, the scroll area ends 5 pixels above the wear button.
        int bottomLimit = bottom - WEAR_H - 5;
        link[2] = 0;
        if (canLink()) {
            // Link button for the player's trainer tree, above the wear button.
            link[2] = Math.min(w, 230);
            link[3] = WEAR_H;
            link[0] = x + (w - link[2]) / 2;
            // Puts the link button's bottom 4 pixels above the wear button (bottom - 32 to bottom
            // - 18).
            link[1] = bottom - WEAR_H - 4 - 14;

            // The note explains what clicking does.
            List<net.minecraft.util.FormattedCharSequence> note = font.split(Component.literal(linkNote()), w);
            // Note lines are 9 pixels apart and end 4 pixels above the link button; the scroll
            // area then stops 5 pixels above the note.
            int noteTop = link[1] - 4 - note.size() * 9;
            for (int i = 0; i < note.size(); i++) {
                g.drawString(font, note.get(i), x, noteTop + i * 9, 0xFFFFFFFF);
            }
            bottomLimit = noteTop - 5;

            renderLinkButton(g, font, mouseX, mouseY);
        }

        // Every combo the viewed tree(s) have with this aura.
        List<net.minecraft.util.FormattedCharSequence> lines = new ArrayList<>();
        // Combos are deduplicated by name plus lines, so several viewed trees sharing the same
        // combo show it once.
        Set<String> shown = new HashSet<>();
        for (String viewed : viewed(homeTrees)) {
            CombatClientState.ResonanceComboDef combo = CombatClientState.defs.comboFor(aura, viewed, pokemon);
            if (combo == null || !shown.add(combo.name + combo.lines)) {
                continue;
            }
            // A blank line separates each combo block from the one before.
            if (!lines.isEmpty()) {
                lines.add(net.minecraft.util.FormattedCharSequence.EMPTY);
            }
            lines.addAll(font.split(Component.literal("§8" + displayName(viewed).toUpperCase(Locale.ROOT)
                    + (pokemon ? " COMPANION" : " TREE")), w));
            lines.addAll(font.split(Component.literal("§f§l" + combo.name), w));
            for (String desc : combo.lines) {
                lines.addAll(font.split(Component.literal("§7" + desc), w));
            }
        }
        if (lines.isEmpty()) {
            lines.addAll(font.split(Component.literal("§8No resonance here."), w));
        }

        int lineHeight = 10;
        int viewHeight = bottomLimit - scrollTop;
        // Example: 20 lines at 10 pixels in a 150 pixel view give maxScroll 50; content that fits
        // gives 0.
        maxScroll = Math.max(0, lines.size() * lineHeight - viewHeight);
        // Clamped again because the list may have shrunk since the offset was set, such as after
        // picking another aura.
        scroll = Mth.clamp(scroll, 0, maxScroll);

        g.enableScissor(x, scrollTop, right + 10, bottomLimit);
        int lineY = scrollTop - (int) scroll;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            g.drawString(font, line, x, lineY, 0xFFFFFFFF);
            lineY += lineHeight;
        }
        g.disableScissor();

        if (maxScroll > 0) {
            // Thumb height is proportional to the visible share, with a 12 pixel minimum: 150 *
            // 150 / (150 + 50) = 112.
            int thumbH = Math.max(12, viewHeight * viewHeight / (viewHeight + maxScroll));
            // The thumb slides over the track's free length in proportion to scroll / maxScroll.
            int thumbY = scrollTop + (int) ((viewHeight - thumbH) * (scroll / (double) maxScroll));
            g.fill(right + 6, scrollTop, right + 8, bottomLimit, 0x30FFFFFF);
            g.fill(right + 6, thumbY, right + 8, thumbY + thumbH, 0xFF000000 | TypeColors.rgb(aura));
        }

        // The wear button, pinned to the bottom.
        wear[0] = x + (w - WEAR_W) / 2;
        // Bottom-aligned with the details column, centred in its width.
        wear[1] = bottom - WEAR_H;
        wear[2] = WEAR_W;
        wear[3] = WEAR_H;

        boolean canWear = canWear();
        boolean hover = canWear && inside(wear, mouseX, mouseY);
        int accent = TypeColors.rgb(aura);
        g.fill(wear[0] - 1, wear[1] - 1, wear[0] + wear[2] + 1, wear[1] + wear[3] + 1,
                canWear ? 0xFF000000 | (hover ? TypeColors.brighten(accent, 0.4f) : accent) : 0xFF33333F);
        g.fill(wear[0], wear[1], wear[0] + wear[2], wear[1] + wear[3],
                canWear ? 0xFF000000 | TypeColors.darken(accent, 0.55f) : 0xFF16161E);
        g.drawCenteredString(font, wearLabel(), wear[0] + wear[2] / 2, wear[1] + 3, 0xFFFFFF);
    }

    private void renderLinkButton(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // Enabled when the aura is owned or is already linked, so a linked aura can still be
        // unlinked.
        boolean owned = owned().containsKey(aura) || aura.equals(linked());
        boolean hover = owned && inside(link, mouseX, mouseY);
        int accent = TypeColors.rgb(aura);
        g.fill(link[0] - 1, link[1] - 1, link[0] + link[2] + 1, link[1] + link[3] + 1,
                owned ? 0xFF000000 | (hover ? TypeColors.brighten(accent, 0.4f) : TypeColors.darken(accent, 0.2f)) : 0xFF33333F);
        g.fill(link[0], link[1], link[0] + link[2], link[1] + link[3],
                owned ? 0xFF000000 | TypeColors.darken(accent, 0.65f) : 0xFF16161E);
        g.drawCenteredString(font, linkLabel(), link[0] + link[2] / 2, link[1] + 3, 0xFFFFFF);
    }

    private String linkLabel() {
        String trainer = trainerName();
        // The linked state is checked first, so a linked aura shows the unlink label whether or
        // not it is owned.
        if (aura.equals(linked())) {
            return "§b◈ Linked: " + auraTitle(aura) + " §7(unlink)";
        }
        return owned().containsKey(aura) ? "§fLink " + auraTitle(aura) + " to " + trainer + " Trainer"
                : "§8Link: Not Unlocked";
    }

    private static String auraTitle(String id) {
        // The Champion's display name already ends in Aura, so no suffix is added.
        return CHAMPION.equals(id) ? displayName(id) : displayName(id) + " Aura";
    }

    private String linkNote() {
        String trainer = trainerName();
        String linked = linked();
        if (aura.equals(linked)) {
            return "§bEntering Combat Mode as a " + trainer + " Trainer puts this aura on. Leaving puts your old one back.";
        }
        if (!linked.isEmpty()) {
            return "§7Your " + trainer + " Trainer is linked to the §f" + auraTitle(linked) + "§7.";
        }
        return "§8No aura linked to your " + trainer + " Trainer yet. Pick an aura on the left, then Link.";
    }

    private boolean canLink() {
        // Linking needs a trainer browser (not pokemon), a known player tree and TrainerActions
        // being available.
        return !pokemon && CombatClientState.playerTree() != null && TrainerActions.available();
    }

    private static String linked() {
        String l = CombatClientState.sync.linkedAura;
        return l == null ? "" : l;
    }

    private static String trainerName() {
        CombatClientState.TreeDef tab = CombatClientState.playerTree();
        return tab == null ? "" : tab.displayName;
    }

    private void linkSelected() {
        long now = System.currentTimeMillis();
        if (now - linkSentAt < WEAR_REPEAT_MS) {
            return;
        }
        // Clicking the linked aura sends an empty id to unlink; an unowned, unlinked aura sends
        // nothing and leaves the debounce time unchanged.
        if (aura.equals(linked())) {
            linkSentAt = now;
            TrainerActions.linkAura("");
        } else if (owned().containsKey(aura)) {
            linkSentAt = now;
            TrainerActions.linkAura(aura);
        }
    }

    private String status() {
        if (aura.equals(equipped())) {
            return "§eYou are wearing this aura";
        }
        Integer level = owned().get(aura);
        if (level == null) {
            return "§8Not unlocked yet";
        }
        // A level of 0 or below shows only Yours.
        return level > 0 ? "§aYours §7at Level " + level : "§aYours";
    }

    private String wearLabel() {
        if (aura.equals(equipped())) {
            return "§7Wearing";
        }
        return canWear() ? "§fWear This Aura" : "§8Not Unlocked";
    }

    private boolean canWear() {
        return !aura.equals(equipped()) && owned().containsKey(aura);
    }

    /** The trees being previewed: the chosen one when set, else the home trees. */
    private List<String> viewed(List<String> homeTrees) {
        return tree.isEmpty() ? homeTrees : List.of(tree);
    }

    private List<String> ids(boolean isAura) {
        // LinkedHashSet drops repeats while keeping the order of first appearance in
        // resonanceCombos, which becomes the grid order.
        Set<String> ids = new LinkedHashSet<>();
        for (CombatClientState.ResonanceComboDef combo : CombatClientState.defs.resonanceCombos) {
            if (combo.pokemon == pokemon) {
                ids.add(isAura ? combo.auraId : combo.treeId);
            }
        }
        // The Champion's aura is only listed once it is owned.
        if (isAura && !owned().containsKey(CHAMPION)) {
            ids.remove(CHAMPION);
        }
        return new ArrayList<>(ids);
    }

    private static Map<String, Integer> owned() {
        Map<String, Integer> owned = CombatClientState.sync.ownedAuras;
        // A null synced map is treated as owning nothing.
        return owned == null ? Map.of() : owned;
    }

    private static String equipped() {
        String aura = TelviVelEvents.equippedAura;
        // Lowercased so it compares equal to the lowercase ids in the grids.
        return aura == null ? "" : aura.toLowerCase(Locale.ROOT);
    }

    private static String shortName(String id) {
        return CHAMPION.equals(id) ? "Champion" : displayName(id);
    }

    private static String displayName(String id) {
        if (CHAMPION.equals(id)) {
            return "Champion's Aura";
        }
        // Capitalises only the first character; an empty id stays empty.
        return id.isEmpty() ? "" : id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
    }

    // ---- Input ----

    private void openPanel() {
        open = true;
        // Each open starts from the home trees at the top of the list.
        tree = "";
        scroll = 0;
        aura = equipped();
        List<String> owned = ids(true);
        // Starts on the equipped aura when it is listed, otherwise on the first listed aura, or on
        // none when the list is empty.
        if (!owned.contains(aura)) {
            aura = owned.isEmpty() ? "" : owned.get(0);
        }
        // Ask the server for a fresh owned-aura list when it supports the request.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // The request is sent only if the connection advertises this packet's channel.
        if (conn != null && conn.hasChannel(C2S_RequestAurasPacket.TYPE)) {
            TelviVelNetwork.sendToServer(new C2S_RequestAurasPacket());
        }
    }

    public boolean mouseClicked(double mx, double my) {
        int mouseX = (int) mx;
        int mouseY = (int) my;
        // While closed, only a click on the sidebar button is consumed.
        if (!open) {
            if (!inside(button, mouseX, mouseY)) {
                return false;
            }
            openPanel();
            return true;
        }

        // Clicking the close box or anywhere outside the panel closes it.
        if (inside(close, mouseX, mouseY) || !inside(panel, mouseX, mouseY)) {
            open = false;
            return true;
        }
        // Wear is tested before link and chips, so its box wins if they overlap.
        if (inside(wear, mouseX, mouseY)) {
            wearSelected();
            return true;
        }
        if (link[2] > 0 && inside(link, mouseX, mouseY)) {
            linkSelected();
            return true;
        }
        for (Chip entry : chips) {
            if (inside(entry.rect(), mouseX, mouseY)) {
                if (entry.aura()) {
                    aura = entry.id();
                } else {
                    // Clicking the chosen tree again clears it, going back to the home trees.
                    tree = entry.id().equals(tree) ? "" : entry.id();
                }
                // Content changes with the selection, so the list scrolls back to the top.
                scroll = 0;
                return true;
            }
        }
        // While open, every click is consumed, even one that hits nothing inside the panel.
        return true;
    }

    /** Sends the equip command for the selected aura, debounced. */
    private void wearSelected() {
        long now = System.currentTimeMillis();
        LocalPlayer player = Minecraft.getInstance().player;
        // The debounce time only advances when a command is actually sent.
        if (!canWear() || player == null || now - wearSentAt < WEAR_REPEAT_MS) {
            return;
        }
        wearSentAt = now;
        player.connection.sendCommand("aura equip " + aura);
    }

    public boolean mouseScrolled(double scrollY) {
        if (!open) {
            return false;
        }
        // Each scroll unit moves the list 20 pixels; positive scrollY scrolls up toward the top.
        scroll = Mth.clamp(scroll - scrollY * 20.0, 0, maxScroll);
        return true;
    }

    public boolean keyPressed(int key) {
        if (!open) {
            return false;
        }
        // 256 is the GLFW code for Escape.
        if (key == 256) {
            open = false;
        }
        // All keys are consumed while the panel is open.
        return true;
    }

    private static boolean inside(int[] rect, int mouseX, int mouseY) {
        // Bounds are half-open, so a box with zero width or height never contains the mouse.
        return mouseX >= rect[0] && mouseX < rect[0] + rect[2]
                && mouseY >= rect[1] && mouseY < rect[1] + rect[3];
    }
}
