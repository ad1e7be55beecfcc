package com.telvivel.mod.combat.ui;

import com.telvivel.mod.TelviVelEvents;
import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.combat.CombatKeybinds;
import com.telvivel.mod.network.C2S_RefundPointPacket;
import com.telvivel.mod.network.C2S_SetLoadoutPacket;
import com.telvivel.mod.network.C2S_SpendPointPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * The skill tree screen.
 *
 * Tiers are laid out as columns of nodes inside a scissored, scrollable view.
 * After Prestige the screen can show either the main or the second tree; the
 * Main/Second tabs switch views, and every read and spend goes through the
 * view-aware accessors. One click invests a point (the server enforces the
 * rules), right-click refunds one.
 *
 * Node states: locked / available / ranked / maxed. Hovering shows the rank
 * lines, synergy tags and the ultimate warnings.
 */
public class SkillTreeScreen extends Screen {

    private static final int NODE_SIZE = 26;

    /** Vertical gap between two nodes of one tier column. */
    private static final int NODE_GAP_Y = 14;
    private static final int CONFIRM_WINDOW_MS = 2500;

    /** Prestige purple, used by the Prestige button, the prestige XP bar and
     *  the second-tree tab. */
    private static final int PURPLE = 0xC77DFF;

    /** The animated backdrop; built at the viewed tree's accent and rebuilt in
     *  {@link #refreshAccent} when the displayed tree changes. */
    private AnimatedTreeBackground background;

    /** The mechanics guide: a small button plus an overlay (see {@link MechanicsOverlay}). */
    private final MechanicsOverlay guide = new MechanicsOverlay();

    /** Resonance: a button plus an overlay listing the equipped aura's combo per
     *  type (see {@link ResonanceOverlay}). */
    private final ResonanceOverlay resonance = new ResonanceOverlay();

    /** The aura roster, opened from a button next to Resonance. */
    private final AuraBrowser auras = new AuraBrowser(false);

    /** Accent of the CURRENT view's tree; one source colours everything. */
    private int accent;
    /** The tree {@link #accent} was built for -- the animated background is only
     *  rebuilt when the displayed trainer TYPE changes. */
    private String accentFor = "";

    private int cursorTier;
    private int cursorNode;

    /** Ultimate-choice confirmation: first spend just warns, second commits. */
    private String pendingUltimate = "";
    private long pendingUltimateAt;

    /** Which tree is on screen: false = main tree, true = second tree. */
    private boolean second;

    /** When the prestige button was first clicked, 0 while idle. A second press
     *  within the window commits; the window times out harmlessly. */
    private long prestigeArmedAt;

    /** Top of the scrolling node area; everything above it stays put. */
    private static final int VIEW_TOP = 58;

    /** Row of the tier unlock labels, directly above {@link #VIEW_TOP}. */
    private static final int TIER_LABEL_Y = VIEW_TOP - 9;

    private double scroll;

    private int viewBottom() {
        return height - 30;
    }

    public SkillTreeScreen() {
        super(Component.literal("Skill Tree"));
    }

    /** Open the screen on the SECOND tree instead of the main one. */
    public static SkillTreeScreen onSecondTree() {
        SkillTreeScreen screen = new SkillTreeScreen();
        screen.second = true;
        return screen;
    }

    @Override
    protected void init() {
        refreshAccent();
    }

    /**
     * Rebuild the accent and backdrop for whichever tree is on screen. Guarded so
     * the background is only rebuilt when the viewed tree's id actually changes.
     */
    private void refreshAccent() {
        CombatClientState.TreeDef tree = viewTree();
        String id = tree == null ? "" : tree.id;
        // Called every frame from render, so this early return is what keeps the backdrop (and its
        // animation state) from being rebuilt each frame; it rebuilds only when the viewed tree id
        // changes. A null tree maps to the id "".
        if (background != null && id.equals(accentFor)) {
            return;
        }
        accentFor = id;
        accent = TypeColors.rgb(id);
        background = new AnimatedTreeBackground(accent);
    }

    /** True when the screen should show the second tree: the player asked for it
     *  AND one exists (a Prestige without a second-type pick has none yet). */
    private boolean onSecond() {
        // Asking for the second tree is not enough: while it is null every accessor falls back to
        // the main tree, so reads and spends never target a tree that does not exist.
        return second && CombatClientState.secondTree() != null;
    }

    /** The tree currently on screen: the second tree's spec and progress while on
     *  it, otherwise the main tree. */
    private CombatClientState.TreeDef viewTree() {
        return onSecond() ? CombatClientState.secondTree() : CombatClientState.playerTree();
    }

    /** Rank in the viewed tree. */
    private int viewRank(String nodeId) {
        return onSecond() ? CombatClientState.secondRank(nodeId) : CombatClientState.rank(nodeId);
    }

    /** Unspent points in the viewed tree. */
    private int viewPoints() {
        return onSecond() ? CombatClientState.sync.secondPointsAvailable : CombatClientState.sync.pointsAvailable;
    }

    /** Invested points in the viewed tree (drives its tier unlocks). */
    private int viewInvested() {
        return onSecond() ? CombatClientState.sync.secondPointsInvested : CombatClientState.sync.pointsInvested;
    }

    /**
     * The invest threshold for a tier in the viewed tree. The main tree uses the
     * definition's value; on the second tree it is scaled by the Prestige level
     * cap relative to the main tree's max level.
     */
    private int threshold(CombatClientState.TierDef tier) {
        if (!onSecond()) {
            return tier.threshold;
        }
        int main = CombatClientState.sync.maxLevel;
        // Capping by the main max level keeps the ratio at or below 1.
        int cap = Math.min(CombatClientState.sync.prestigeMaxLevel, main);
        // A missing or zero level on either side falls back to the unscaled threshold rather than
        // dividing by zero or unlocking every tier at 0.
        if (main <= 0 || cap <= 0) {
            return tier.threshold;
        }
        // Rounded proportional scaling: a tier threshold of 20 with a main max level of 50 and a
        // Prestige cap of 30 gives round(20 * 30 / 50) = 12. The cap is first limited to the main
        // max level, so a second-tree threshold never exceeds the main tree's.
        return (int) Math.round(tier.threshold * (double) cap / main);
    }

    /** The active ultimate of the viewed tree. */
    private String viewUltimate() {
        String id = onSecond() ? CombatClientState.sync.secondUltimate : CombatClientState.sync.activeUltimate;
        return id == null ? "" : id;
    }

    /** True when the node is barred by the cross-tree rule in the viewed tree:
     *  a second tree never adds movement speed or cooldown reduction.
     *  Always false on the main tree. */
    private boolean lockedHere(CombatClientState.NodeDef node) {
        return onSecond()
                && CombatClientState.sync.secondLocked != null
                && CombatClientState.sync.secondLocked.contains(node.id);
    }

    /** Switch view. Cursor, scroll and the pending ultimate reset, since
     *  positions mean different trees. */
    private void showView(boolean secondTree) {
        if (second == secondTree) {
            return;
        }
        second = secondTree;
        cursorTier = 0;
        cursorNode = 0;
        scroll = 0;
        pendingUltimate = "";
        refreshAccent();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Snap back to the main tree the moment the second one stops existing,
        // so we never spend against a tree the server no longer has.
        if (second && !CombatClientState.sync.prestiged) {
            showView(false);
        }
        // Runs every frame because the viewed tree can change under the screen (a sync arriving,
        // the second tree appearing or vanishing) without showView being called.
        refreshAccent();
        background.render(g, width, height, partialTick);
        CombatClientState.TreeDef tree = viewTree();
        if (tree == null) {
            g.drawCenteredString(font, "\u00a7cNo skill tree data \u2014 rejoin the server.",
                    width / 2, height / 2, 0xFFFFFF);
            return;
        }

        renderHeader(g, tree);
        renderSwitchButton(g, mouseX, mouseY);
        renderPrestigeControls(g, mouseX, mouseY);
        // The guide button sits at the same row as the switch button, in the
        // opposite corner. Overlay buttons are laid out before any hover test.
        guide.layoutButton(width - 16 - 92, 35, 92);
        resonance.layoutButton(12, VIEW_TOP);
        // An open roster or a hovered overlay hides the pointer from the node
        // grid, so nodes beneath it are neither highlighted nor picked.
        int shieldedX = !auras.isOpen() && !guide.shieldsHover(mouseX, mouseY)
                && !resonance.shieldsHover(mouseX, mouseY) ? mouseX : -9999;
        int shieldedY = mouseY;
        CombatClientState.NodeDef hovered = renderTiers(g, tree, shieldedX, shieldedY);
        renderLoadoutBar(g);

        if (hovered != null) {
            renderTooltip(g, tree, hovered, mouseX, mouseY);
        } else if (!auras.isOpen()) {
            renderPrestigeTooltip(g, mouseX, mouseY);
        }
        guide.render(g, font, width, height, accent,
                TypeMechanics.trainer(tree.id), mouseX, mouseY);

        // Resonance and the aura roster cover the main and second tree at once.
        CombatClientState.TreeDef main = CombatClientState.playerTree();
        if (main != null) {
            CombatClientState.TreeDef other = CombatClientState.secondTree();
            // The second tree is listed only when its type differs from the main one, so the same
            // type never gets two cards or two roster entries.
            List<CombatClientState.TreeDef> trees = other != null && !other.id.equals(main.id)
                    ? List.of(main, other) : List.of(main);
            renderResonance(g, trees, mouseX, mouseY);
            // Rendered after Resonance so the roster opens over it.
            auras.layoutButton(resonance.rowEnd(), VIEW_TOP);
            auras.render(g, font, width, height, trees.stream().map(t -> t.id).toList(), mouseX, mouseY);
        }
    }

    /**
     * Resonance -- one card per type for the equipped aura's combo. The list is
     * empty while no aura is equipped, and a type without a combo gets no card.
     */
    private void renderResonance(GuiGraphics g, List<CombatClientState.TreeDef> trees, int mouseX, int mouseY) {
        String aura = TelviVelEvents.equippedAura;
        List<ResonanceOverlay.Entry> cards = new ArrayList<>();
        if (aura != null && !aura.isEmpty() && !"none".equals(aura)) {
            // Identical combos across the trees are shown only once.
            Set<String> shown = new HashSet<>();
            for (CombatClientState.TreeDef tree : trees) {
                CombatClientState.ResonanceComboDef combo =
                        CombatClientState.defs.comboFor(aura, tree.id, false);
                // Set.add returns false for an already-seen name plus lines, which is how
                // duplicate combos are skipped; a type with no combo is skipped too.
                if (combo == null || !shown.add(combo.name + combo.lines)) {
                    continue;
                }
                int auraColor = TypeColors.rgb(aura);
                int auraLevel = TelviVelEvents.auraLevel;
                // Capitalises the first letter of the tree id; an empty id would throw here.
                String typeName = tree.id.substring(0, 1).toUpperCase(Locale.ROOT) + tree.id.substring(1);
                String footer = "arena_champ".equals(aura)
                        ? "\u00a78CHAMPION'S AURA \u00d7 " + tree.displayName.toUpperCase()
                        : "\u00a78" + aura.toUpperCase() + " \u00d7 " + tree.displayName.toUpperCase()
                                + " \u00a77\u2014 Aura Lv." + auraLevel;
                cards.add(new ResonanceOverlay.Entry(typeName, auraColor,
                        combo.name, combo.lines, footer));
            }
        }
        resonance.render(g, font, width, height, cards, mouseX, mouseY);
    }

    // ===== Header =====================================================

    private void renderHeader(GuiGraphics g, CombatClientState.TreeDef tree) {
        CombatClientState.TreeSync sync = CombatClientState.sync;
        String title = "\u00a7l" + tree.displayName.toUpperCase() + " \u00a7r\u00a77\u2014 " + tree.verb;
        if (onSecond()) {
            title = "\u00a7d\u00a7lSECOND TREE \u00a7r" + title;
        }
        g.drawString(font, title, 16, 12, accent);
        String points = "\u00a76\u2726 \u00a7e" + viewPoints() + " \u00a77points  \u00a78|  \u00a77invested \u00a7e" + viewInvested();
        if (onSecond()) {
            // A second tree is levelled by Prestige, not trainer XP.
            points += "  \u00a78|  \u00a7dPrestige Lv " + sync.prestigeLevel;
        } else if (sync.prestiged) {
            points += "  \u00a78|  \u00a77Lv \u00a7e" + sync.trainerLevel + " \u00a7dPrestige " + sync.prestigeLevel;
        }
        g.drawString(font, points, 16, 26, 0xFFFFFF);

        // XP bar: progress to the next point, or to the next Prestige Level
        // while on the second tree or when XP goes to Prestige.
        int barX = width - 156;
        int barY = 16;
        int barW = 140;
        int barH = 5;
        g.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xC0000000);
        boolean prestigeBar = onSecond() || sync.xpToPrestige;
        long toNext = prestigeBar ? sync.prestigeXpToNext : sync.xpToNextPoint;
        float frac;
        if (prestigeBar) {
            // A non-positive span shows a full bar instead of dividing by zero.
            frac = sync.prestigeLevelSpan <= 0 ? 1f
                    : 1f - Mth.clamp((float) toNext / sync.prestigeLevelSpan, 0f, 1f);
        } else {
            // The main bar treats 300 XP as a full point: 75 XP left gives 1 - 75/300 = 0.75
            // filled. A value of 0 or less shows a full bar.
            frac = toNext <= 0 ? 1f : 1f - Mth.clamp(toNext / 300f, 0f, 1f);
        }
        g.fill(barX, barY, barX + (int) (barW * frac), barY + barH, 0xFF000000 | (prestigeBar ? PURPLE : accent));
        String barText;
        if (!prestigeBar) {
            barText = "\u00a77" + toNext + " XP to next point";
        } else if (sync.prestigeLevel >= sync.prestigeMaxLevel) {
            barText = "\u00a7dMax Prestige Level";
        } else {
            barText = "\u00a7d" + toNext + " XP \u00a77to Prestige Lv " + (sync.prestigeLevel + 1);
        }
        g.drawString(font, barText, barX, barY + 8, 0x999999);
    }

    // ===== Switch-trainer-type button ==================================

    /** Header button rect: x, y, w, h. */
    private int[] switchRect() {
        return new int[]{16, 35, 122, 11};
    }

    private void renderSwitchButton(GuiGraphics g, int mouseX, int mouseY) {
        int[] r = switchRect();
        boolean hover = inside(r, mouseX, mouseY);
        int border = hover ? 0xFF000000 | TypeColors.brighten(accent, 0.4f)
                : 0xFF000000 | TypeColors.darken(accent, 0.25f);
        g.fill(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1] + r[3] + 1, border);
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], TypeColors.withAlpha(TypeColors.darken(accent, 0.6f), 235));
        String label = onSecond() ? "\u27F3 Switch Second Tree" : "\u27F3 Switch Trainer Type";
        g.drawString(font, (hover ? "\u00A7f" : "\u00A77") + label, r[0] + 6, r[1] + 2, 0xFFFFFF);
    }

    // ===== Prestige controls ===========================================

    /** The Prestige button, shown while a Prestige is available. */
    private int[] prestigeRect() {
        return new int[]{146, 35, 112, 11};
    }

    /** "Main" / "Second" view tabs, shown once prestiged, with a 4px gap
     *  between them. */
    private int[] mainTabRect() {
        // Same slot as the Prestige button; the tab pair spans 146..288 (62 + 4 gap + 76), drawn
        // only once the button is gone.
        return new int[]{146, 35, 62, 11};
    }

    private int[] secondTabRect() {
        return new int[]{212, 35, 76, 11};
    }

    private boolean prestigeArmed() {
        // Also false while idle, because prestigeArmedAt is 0 and the elapsed time is then far
        // beyond the window.
        return System.currentTimeMillis() - prestigeArmedAt < CONFIRM_WINDOW_MS;
    }

    private void renderPrestigeControls(GuiGraphics g, int mouseX, int mouseY) {
        CombatClientState.TreeSync sync = CombatClientState.sync;

        // Before Prestige this slot holds the Prestige button when one is
        // available; once prestiged it holds the Main/Second view tabs.
        if (sync.canPrestige && TrainerActions.available()) {
            int[] r = prestigeRect();
            boolean hover = inside(r, mouseX, mouseY);
            float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 220f);
            int border = TypeColors.brighten(PURPLE, hover ? 0.40f : 0.0f);
            g.fill(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1] + r[3] + 1,
                    TypeColors.withAlpha(border, (int) (170 + 85 * pulse)));
            g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3],
                    TypeColors.withAlpha(TypeColors.darken(PURPLE, 0.6f), 235));
            String label = prestigeArmed() ? "\u00a7eClick again to Prestige" : "\u00a7d\u2726 \u00a7fPrestige";
            g.drawCenteredString(font, label, r[0] + r[2] / 2, r[1] + 2, 0xFFFFFF);
            return;
        }

        if (!sync.prestiged) {
            return;
        }

        drawTab(g, mainTabRect(), "Main Tree", !onSecond(),
                TypeColors.rgb(sync.trainerType), mouseX, mouseY);
        String secondLabel = sync.secondType == null || sync.secondType.isEmpty()
                ? "\u2726 Pick Second" : "\u2726 Second Tree";
        drawTab(g, secondTabRect(), secondLabel, onSecond(), PURPLE, mouseX, mouseY);
    }

    /** One segment of the Main/Second pair: dark accent fill, a white border
     *  when selected, an accent edge otherwise. */
    private void drawTab(GuiGraphics g, int[] r, String label, boolean selected,
                         int color, int mouseX, int mouseY) {
        boolean hover = inside(r, mouseX, mouseY);
        int border = selected ? 0xFFFFFFFF
                : 0xFF000000 | (hover ? TypeColors.brighten(color, 0.40f) : TypeColors.darken(color, 0.25f));
        g.fill(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1] + r[3] + 1, border);
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3],
                TypeColors.withAlpha(TypeColors.darken(color, selected ? 0.45f : 0.65f), 235));
        g.drawCenteredString(font, (selected || hover ? "\u00A7f" : "\u00A77") + label,
                r[0] + r[2] / 2, r[1] + 2, 0xFFFFFF);
    }

    /** Tooltip for the Prestige button and the second-tree tab. */
    private void renderPrestigeTooltip(GuiGraphics g, int mouseX, int mouseY) {
        CombatClientState.TreeSync sync = CombatClientState.sync;
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        if (sync.canPrestige && TrainerActions.available() && inside(prestigeRect(), mouseX, mouseY)) {
            lines.add(net.minecraft.network.chat.Component.literal("\u00a7d\u00a7lPrestige"));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Your level " + sync.maxLevel + " build stays exactly as it is."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Unlocks a \u00a7dsecond tree\u00a77: use its abilities and type passives"));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77beside your own (never its movement speed or cooldown reduction)."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Trainer XP then raises your \u00a7dPrestige Level\u00a77 (max " + sync.prestigeMaxLevel + "),"));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77which is your second tree's level whatever type it is."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Prestige Levels take more XP than Trainer Levels."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    prestigeArmed() ? "\u00a7eClick again to Prestige." : "\u00a7eClick twice to Prestige."));
        } else if (sync.prestiged && inside(secondTabRect(), mouseX, mouseY)) {
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a7d\u00a7lSecond Tree \u00a7r\u00a77at \u00a7dPrestige Lv " + sync.prestigeLevel));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Its abilities bind to 1-6 like your own, and its type passives work."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Its movement speed and cooldown reduction passives never do."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00a77Switching type keeps the level, and each type keeps its points."));
        } else {
            return;
        }
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    // ===== Tier plates with nodes =======================================

    /** Scroll range for the viewed tree. */
    private int maxScroll(CombatClientState.TreeDef tree) {
        int tallest = 0;
        for (CombatClientState.TierDef tier : tree.tiers) {
            tallest = Math.max(tallest, tier.nodes.size());
        }
        // Height of the tallest column: n nodes with n-1 gaps plus 8 px for the rank pips below
        // the last node. The 60 matches the minimum start row used when nodes are laid out.
        int totalHeight = tallest * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y + 8;
        // Zero when everything fits, which also disables wheel scrolling and the scrollbar.
        return Math.max(0, 60 + totalHeight - viewBottom());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // The roster gets the wheel first.
        if (auras.mouseScrolled(dy)) {
            return true;
        }
        CombatClientState.TreeDef tree = viewTree();
        if (tree != null) {
            int max = maxScroll(tree);
            if (max > 0) {
                // One wheel notch moves 24 px; scrolling up (positive dy) decreases the offset.
                scroll = Mth.clamp(scroll - dy * 24, 0, max);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    private void renderScrollbar(GuiGraphics g, int max) {
        if (max <= 0) {
            return;
        }
        int top = VIEW_TOP;
        int bottom = viewBottom();
        int viewH = bottom - top;
        // Thumb height is proportional to visible / total content, but at least 16 px so it stays
        // grabbable when the content is much taller.
        int thumbH = Math.max(16, viewH * viewH / (viewH + max));
        int thumbY = top + (int) ((viewH - thumbH) * (scroll / (double) max));
        g.fill(width - 7, top, width - 4, bottom, 0x30FFFFFF);
        g.fill(width - 7, thumbY, width - 4, thumbY + thumbH, 0xC0000000 | accent);
    }

    private CombatClientState.NodeDef renderTiers(GuiGraphics g, CombatClientState.TreeDef tree, int mouseX, int mouseY) {
        CombatClientState.NodeDef hovered = null;
        int tierCount = tree.tiers.size();
        int columnWidth = (width - 40) / Math.max(1, tierCount);
        int max = maxScroll(tree);
        // Re-clamped every frame because the window size or the viewed tree may have shrunk the
        // range since the last scroll.
        scroll = Mth.clamp(scroll, 0, max);

        // Unlock labels are drawn outside the scissor so they stay visible
        // while the nodes scroll.
        for (int t = 0; t < tierCount; t++) {
            CombatClientState.TierDef tier = tree.tiers.get(t);
            int columnX = 20 + t * columnWidth + columnWidth / 2;
            boolean tierUnlocked = viewInvested() >= threshold(tier);
            String label = tierUnlocked ? "\u00A77TIER " + tier.index
                    : "\u00A78TIER " + tier.index + " \u00A7c\u26BF " + threshold(tier);
            g.drawCenteredString(font, label, columnX, TIER_LABEL_Y, 0xFFFFFF);
        }

        g.enableScissor(0, VIEW_TOP, width, viewBottom());
        for (int t = 0; t < tierCount; t++) {
            CombatClientState.TierDef tier = tree.tiers.get(t);
            int columnX = 20 + t * columnWidth + columnWidth / 2;
            boolean tierUnlocked = viewInvested() >= threshold(tier);

            int totalHeight = tier.nodes.size() * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y;
            // Columns are centred vertically but never start above 60, then shifted up by the
            // scroll offset; cursorMatchesMouse and moveCursor repeat this exact formula, so all
            // three must change together.
            int startY = Math.max(60, (height - 40 - totalHeight) / 2) - (int) scroll;

            for (int n = 0; n < tier.nodes.size(); n++) {
                CombatClientState.NodeDef node = tier.nodes.get(n);
                int x = columnX - NODE_SIZE / 2;
                int y = startY + n * (NODE_SIZE + NODE_GAP_Y);
                // The extra 6 px keeps a node whose pips still poke into the view from being
                // skipped.
                if (y + NODE_SIZE + 6 < VIEW_TOP || y > viewBottom()) {
                    continue; // off-screen
                }
                // Hover only counts inside the visible part of the view.
                boolean isHovered = mouseX >= x && mouseX < x + NODE_SIZE
                        && mouseY >= y && mouseY < y + NODE_SIZE
                        && mouseY >= VIEW_TOP && mouseY < viewBottom();
                boolean isCursor = (t == cursorTier && n == cursorNode);
                if (isHovered) {
                    hovered = node;
                    // Hovering moves the keyboard cursor, which is what clicks and number keys act
                    // on; the scissor alone does not stop hover, hence the view bounds check.
                    cursorTier = t;
                    cursorNode = n;
                }
                renderNode(g, node, x, y, tierUnlocked, isHovered || isCursor);
            }
        }
        g.disableScissor();
        renderScrollbar(g, max);
        return hovered;
    }

    private void renderNode(GuiGraphics g, CombatClientState.NodeDef node, int x, int y,
                            boolean tierUnlocked, boolean highlighted) {
        int rank = viewRank(node.id);
        boolean maxed = rank >= node.maxRank;
        boolean locked = lockedHere(node);
        // Mirrors the server's rules only for display; the pulse marks nodes a point could go into
        // right now, including the one-ultimate rule.
        boolean canSpend = tierUnlocked && !locked && !maxed && viewPoints() > 0 && ultimateSelectable(node);

        int fill;
        int border;
        if (!tierUnlocked || locked) {
            fill = 0xE0101010;
            border = 0xFF303030;
        } else if (maxed) {
            fill = TypeColors.withAlpha(TypeColors.darken(accent, 0.35f), 235);
            border = 0xFFFFD700;
        } else if (rank > 0) {
            fill = TypeColors.withAlpha(TypeColors.darken(accent, 0.5f), 225);
            border = 0xFF000000 | accent;
        } else if (canSpend) {
            float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 250f);
            fill = 0xE0181818;
            border = TypeColors.withAlpha(TypeColors.brighten(accent, 0.3f), (int) (140 + 115 * pulse));
        } else {
            fill = 0xE0181818;
            border = 0xFF454545;
        }

        int inset = highlighted ? 2 : 1;
        g.fill(x - inset, y - inset, x + NODE_SIZE + inset, y + NODE_SIZE + inset, border);
        g.fill(x, y, x + NODE_SIZE, y + NODE_SIZE, fill);

        // Category mark drawn as a text glyph.
        String s;
        switch (node.category) {
            case "DEFENSIVE": s = "\ud83d\udee1"; break;
            case "CORE":      s = "\u25c6"; break;
            case "BASIC":     s = "\u2022"; break;
            case "MOBILITY":  s = "\u226b"; break;
            case "ULTIMATE":  s = "\u2605"; break;
            default:          s = "?"; break;
        }
        String glyph = s;
        boolean lit = tierUnlocked && !locked;
        g.drawCenteredString(font, locked ? "\u00a78\u2716" : glyph, x + NODE_SIZE / 2, y + 5,
                lit ? 0xFFFFFF : 0x555555);

        if (node.isActive) {
            g.drawCenteredString(font, "\u00a7e\u26a1", x + NODE_SIZE / 2, y + NODE_SIZE - 10, 0xFFFFFF);
        }

        // rank pips
        if (lit) {
            // Each pip is 3 px wide with a 1 px gap, so maxRank 5 takes 5 * 4 - 1 = 19 px, centred
            // under the node.
            int pipsWidth = node.maxRank * 4 - 1;
            int pipX = x + NODE_SIZE / 2 - pipsWidth / 2;
            int pipY = y + NODE_SIZE + 3;
            for (int p = 0; p < node.maxRank; p++) {
                int color = p < rank ? 0xFF000000 | accent : 0xFF333333;
                g.fill(pipX + p * 4, pipY, pipX + p * 4 + 3, pipY + 3, color);
            }
        }
    }

    // ===== Tooltip ======================================================

    private boolean ultimateSelectable(CombatClientState.NodeDef node) {
        if (!"ULTIMATE".equals(node.category)) {
            return true;
        }
        String active = viewUltimate();
        return active.isEmpty() || active.equals(node.id);
    }

    private void renderTooltip(GuiGraphics g, CombatClientState.TreeDef tree, CombatClientState.NodeDef node,
                               int mouseX, int mouseY) {
        int rank = viewRank(node.id);
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();

        lines.add(net.minecraft.network.chat.Component.literal(
                "\u00A7l" + node.name + " \u00A7r\u00A77[" + node.category
                        + (node.isActive ? " \u00B7 ABILITY" : " \u00B7 PASSIVE") + "]"));
        if (lockedHere(node)) {
            // The cross-tree rule is the only thing shown for a barred node.
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00A7cWorks only from your main tree."));
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00A77A second tree never lends movement speed or cooldown reduction."));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        lines.add(net.minecraft.network.chat.Component.literal(
                "\u00A77Rank \u00A7e" + rank + "\u00A77/\u00A7e" + node.maxRank));
        if (rank > 0) {
            // rankLines is indexed by rank - 1 for the current rank and by rank for the next, so
            // it needs one line per rank up to maxRank.
            lines.add(net.minecraft.network.chat.Component.literal("\u00A7f" + node.rankLines.get(rank - 1)));
        }
        if (rank < node.maxRank) {
            lines.add(net.minecraft.network.chat.Component.literal("\u00A7aNext: \u00A7f" + node.rankLines.get(rank)));
        }
        if (!node.reads.isEmpty()) {
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00A7bSynergy: scales with " + String.join(", ", node.reads)));
        }
        if (!node.writes.isEmpty()) {
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00A7dSynergy: applies " + String.join(", ", node.writes)));
        }
        if ("ULTIMATE".equals(node.category)) {
            // A node that was armed but whose window has lapsed falls through to the general
            // ultimate notes.
            if (node.id.equals(pendingUltimate) && System.currentTimeMillis() - pendingUltimateAt < CONFIRM_WINDOW_MS) {
                lines.add(net.minecraft.network.chat.Component.literal(
                        "\u00A76\u00A7l\u26a0 Click again to commit this Ultimate!"));
            } else if (viewUltimate().isEmpty()) {
                lines.add(net.minecraft.network.chat.Component.literal(
                        "\u00A76Only one Ultimate can be active. Choosing is deliberate."));
            } else if (!ultimateSelectable(node)) {
                lines.add(net.minecraft.network.chat.Component.literal(
                        "\u00A7cAnother Ultimate is active."));
            }
        }
        if (node.isActive && rank > 0) {
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00A77Press \u00A7e" + CombatKeybinds.slotKeysLabel() + "\u00A77 to bind to a slot."));
        }
        if (rank > 0) {
            lines.add(net.minecraft.network.chat.Component.literal("\u00A77Right-click to refund a point."));
        }
        CombatClientState.TierDef tier = tierOf(tree, node);
        if (tier != null && viewInvested() < threshold(tier)) {
            lines.add(net.minecraft.network.chat.Component.literal(
                    "\u00A7cLocked \u2014 invest \u00A7e" + threshold(tier) + "\u00A7c points in this tree."));
        }
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    private CombatClientState.TierDef tierOf(CombatClientState.TreeDef tree, CombatClientState.NodeDef node) {
        for (CombatClientState.TierDef tier : tree.tiers) {
            // Matched by the list's contains, so a node outside every tier yields null and its
            // lock line is not shown.
            if (tier.nodes.contains(node)) {
                return tier;
            }
        }
        return null;
    }

    // ===== Loadout bar ================================================

    private void renderLoadoutBar(GuiGraphics g) {
        int slots = 6;
        int slotW = 68;
        int slotH = 16;
        int gap = 4;
        int totalW = slots * slotW + (slots - 1) * gap;
        int x0 = (width - totalW) / 2;
        int y = height - 24;

        String mainType = CombatClientState.sync.trainerType;
        for (int i = 0; i < slots; i++) {
            int x = x0 + i * (slotW + gap);
            g.fill(x - 1, y - 1, x + slotW + 1, y + slotH + 1, 0xFF000000 | TypeColors.darken(accent, 0.4f));
            g.fill(x, y, x + slotW, y + slotH, 0xE0141414);

            // The loadout may hold fewer than six entries; missing slots render as empty.
            String abilityId = i < CombatClientState.sync.loadout.size() ? CombatClientState.sync.loadout.get(i) : "";
            String label;
            if (abilityId.isEmpty()) {
                label = "\u00A78\u2014";
            } else {
                String name = CombatClientState.abilityName(abilityId);
                // Aura abilities show aqua, main-tree abilities white and
                // second-tree abilities pink.
                String prefix = abilityId.startsWith("aura.")
                        ? "\u00A7b"
                        : abilityId.startsWith(mainType + ".") ? "\u00A7f" : "\u00A7d";
                label = "?".equals(name) ? "\u00A78?" : prefix + font.plainSubstrByWidth(name, slotW - 14);
            }
            g.drawString(font, "\u00A7e" + (i + 1), x + 3, y + 4, 0xFFFFFF);
            g.drawString(font, label, x + 12, y + 4, 0xFFFFFF);
        }
    }

    // ===== Input ========================================================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the roster is open, only left clicks go anywhere.
        if (auras.isOpen() && button != 0) {
            return true;
        }
        if (button == 0 && auras.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        // Overlays take their clicks before the node grid, so a click on a
        // panel never spends a point behind it.
        if (button == 0 && guide.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && resonance.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        if (button == 0) {
            if (inside(switchRect(), mouseX, mouseY)) {
                minecraft.setScreen(new TrainerTypeSelectScreen(onSecond()));
                return true;
            }
            if (prestigeClicked(mouseX, mouseY)) {
                return true;
            }
        }
        CombatClientState.TreeDef tree = viewTree();
        if (tree == null || button != 0) {
            // right-click refunds a point in the viewed tree
            if (tree != null && button == 1) {
                CombatClientState.NodeDef target = nodeAtCursor(tree);
                // The cursor only follows hover, so the click must also land on the cursor node's
                // current rect; otherwise a stale cursor could refund a node elsewhere after
                // scrolling or keyboard moves.
                if (target != null && cursorMatchesMouse(tree, mouseX, mouseY) && viewRank(target.id) > 0) {
                    TelviVelNetwork.sendToServer(C2S_RefundPointPacket.forPlayer(target.id));
                    return true;
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        CombatClientState.NodeDef target = nodeAtCursor(tree);
        if (target != null && cursorMatchesMouse(tree, mouseX, mouseY)) {
            trySpend(target);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Handle a click on the Prestige button or the Main/Second tab pair.
     *  Returns true when consumed. */
    private boolean prestigeClicked(double mouseX, double mouseY) {
        CombatClientState.TreeSync sync = CombatClientState.sync;

        // Prestige takes two clicks within the confirm window.
        if (sync.canPrestige && TrainerActions.available()) {
            // A click outside the button falls through so the tab rects, which share this slot,
            // are not tested while the button is up.
            if (!inside(prestigeRect(), mouseX, mouseY)) {
                return false;
            }
            if (prestigeArmed()) {
                // Cleared before sending so a third quick click re-arms instead of sending a
                // second prestige.
                prestigeArmedAt = 0L;
                TrainerActions.prestige();
            } else {
                prestigeArmedAt = System.currentTimeMillis();
            }
            return true;
        }
        if (!sync.prestiged) {
            return false;
        }
        if (inside(mainTabRect(), mouseX, mouseY)) {
            showView(false);
            return true;
        }
        if (inside(secondTabRect(), mouseX, mouseY)) {
            // Prestiged without a second type: that tab opens the picker instead of a view that
            // would fall back to the main tree.
            if (CombatClientState.secondTree() == null) {
                // Prestiged but no second type yet: the picker is the way in.
                minecraft.setScreen(new TrainerTypeSelectScreen(true));
            } else {
                showView(true);
            }
            return true;
        }
        return false;
    }

    private static boolean inside(int[] r, double mouseX, double mouseY) {
        return mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
    }

    /** Guard against clicking a node that is scrolled off the cursor position. */
    private boolean cursorMatchesMouse(CombatClientState.TreeDef tree, double mouseX, double mouseY) {
        // Nodes scrolled under the header or below the view are clipped, so clicks there never
        // count.
        if (mouseY < VIEW_TOP || mouseY >= viewBottom()) {
            return false;
        }
        int tierCount = tree.tiers.size();
        int columnWidth = (width - 40) / Math.max(1, tierCount);
        // Assumes cursorTier is a valid index here; callers reach this only after nodeAtCursor
        // returned a node.
        CombatClientState.TierDef tier = tree.tiers.get(cursorTier);
        int columnX = 20 + cursorTier * columnWidth + columnWidth / 2;
        int totalHeight = tier.nodes.size() * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y;
        int startY = Math.max(60, (height - 40 - totalHeight) / 2) - (int) scroll;
        int x = columnX - NODE_SIZE / 2;
        int y = startY + cursorNode * (NODE_SIZE + NODE_GAP_Y);
        return mouseX >= x && mouseX < x + NODE_SIZE && mouseY >= y && mouseY < y + NODE_SIZE;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The roster gets the keys first.
        if (auras.keyPressed(keyCode)) {
            return true;
        }
        CombatClientState.TreeDef tree = viewTree();
        if (tree != null) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_LEFT -> { moveCursor(tree, -1, 0); return true; }
                case GLFW.GLFW_KEY_RIGHT -> { moveCursor(tree, 1, 0); return true; }
                case GLFW.GLFW_KEY_UP -> { moveCursor(tree, 0, -1); return true; }
                case GLFW.GLFW_KEY_DOWN -> { moveCursor(tree, 0, 1); return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    CombatClientState.NodeDef target = nodeAtCursor(tree);
                    if (target != null) {
                        trySpend(target);
                    }
                    return true;
                }
                default -> {
                    // 1-6 binds the highlighted active ability to that slot
                    if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_6) {
                        CombatClientState.NodeDef target = nodeAtCursor(tree);
                        if (target != null && target.isActive && viewRank(target.id) > 0) {
                            // Slot index 0-5 comes from the key offset; only ranked active
                            // abilities are sent, and 1-6 are consumed even when nothing is bound.
                            TelviVelNetwork.sendToServer(new C2S_SetLoadoutPacket(keyCode - GLFW.GLFW_KEY_1, target.id));
                        }
                        return true;
                    }
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void moveCursor(CombatClientState.TreeDef tree, int dTier, int dNode) {
        // Tier is clamped first so the node clamp uses the new column's size; a column with fewer
        // nodes pulls the cursor up to its last node.
        cursorTier = Mth.clamp(cursorTier + dTier, 0, tree.tiers.size() - 1);
        cursorNode = Mth.clamp(cursorNode + dNode, 0, tree.tiers.get(cursorTier).nodes.size() - 1);
        // keep the cursor node inside the viewport
        CombatClientState.TierDef tier = tree.tiers.get(cursorTier);
        int totalHeight = tier.nodes.size() * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y;
        int baseStartY = Math.max(60, (height - 40 - totalHeight) / 2);
        int yTop = baseStartY + cursorNode * (NODE_SIZE + NODE_GAP_Y) - (int) scroll;
        // The 8 px below the node keeps its rank pips in view too.
        int yBottom = yTop + NODE_SIZE + 8;
        if (yTop < VIEW_TOP) {
            scroll -= (VIEW_TOP - yTop);
        } else if (yBottom > viewBottom()) {
            scroll += (yBottom - viewBottom());
        }
        // Final clamp so nudging toward the first or last node never scrolls past the content.
        scroll = Mth.clamp(scroll, 0, maxScroll(tree));
    }

    private CombatClientState.NodeDef nodeAtCursor(CombatClientState.TreeDef tree) {
        // The cursor can outlive a tree change to a smaller tree, so both indexes are
        // bounds-checked rather than trusted.
        if (cursorTier >= tree.tiers.size()) {
            return null;
        }
        CombatClientState.TierDef tier = tree.tiers.get(cursorTier);
        if (cursorNode >= tier.nodes.size()) {
            return null;
        }
        return tier.nodes.get(cursorNode);
    }

    private void trySpend(CombatClientState.NodeDef node) {
        if (lockedHere(node)) {
            return; // barred in the second tree
        }
        // Ultimate choice is deliberate and two-step.
        if ("ULTIMATE".equals(node.category)
                && viewUltimate().isEmpty() && viewRank(node.id) == 0) {
            long now = System.currentTimeMillis();
            // The first press, a different ultimate, or a press after 2.5 s only arms the choice;
            // a second press on the same node within the window falls through and sends.
            if (!node.id.equals(pendingUltimate) || now - pendingUltimateAt > CONFIRM_WINDOW_MS) {
                pendingUltimate = node.id;
                pendingUltimateAt = now;
                return;
            }
            pendingUltimate = "";
        }
        TelviVelNetwork.sendToServer(C2S_SpendPointPacket.forPlayer(node.id));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
