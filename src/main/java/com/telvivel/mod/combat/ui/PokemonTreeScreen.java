package com.telvivel.mod.combat.ui;

import com.telvivel.mod.TelviVelEvents;
import com.telvivel.mod.combat.CombatClientState;
import com.telvivel.mod.combat.PokemonTreeClientCache;
import com.telvivel.mod.network.C2S_RefundPointPacket;
import com.telvivel.mod.network.C2S_SetPokemonLoadoutPacket;
import com.telvivel.mod.network.C2S_SpendPointPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Per-Pokemon Skill Tree drawn over an {@link AnimatedTreeBackground} tinted by the species' type.
 * Tiers are columns of nodes; nodes show category glyph, rank dots, role marker, and a pulsing
 * border when affordable.
 *
 * <p><b>Ultimates are one per tree.</b> While no Ultimate is active, every other Ultimate stays
 * selectable; once one is active the rest render as unavailable. The two-press confirm
 * ({@link #pendingUltimate} / {@link #pendingUltimateAt}) guards that choice.
 *
 * <p>Overlay buttons open read-only panels: {@link MechanicsOverlay} (top-right) shows what each of
 * this species' types means from the shared {@link TypeMechanics} data; {@link ResonanceOverlay}
 * (left, above the tiers) shows the resonance combos between the player's equipped aura and this
 * species' types; {@link AuraBrowser} sits right of the resonance button.
 */
public class PokemonTreeScreen extends Screen {

    private static final int NODE_SIZE = 26, NODE_GAP_Y = 13, CONFIRM_WINDOW_MS = 2500;
    /** Eight equippable ability slots for the Pokemon's <em>auto-attack</em> loadout (Auto-cast). */
    private static final int LOADOUT_SLOTS = 8, SLOT_W = 46, SLOT_H = 20, SLOT_GAP = 4;
    private final UUID pokemonUuid;
    private final String fallbackName;
    private AnimatedTreeBackground background;
    private final MechanicsOverlay guide = new MechanicsOverlay();
    private final ResonanceOverlay resonance = new ResonanceOverlay();
    private final AuraBrowser auras = new AuraBrowser(true); // button sits right of the resonance button
    private static final int ANOMALY_RGB = 0xB24BF3, VOLCANIC_RGB = 0xFF6A18, PHANTOM_RGB = 0xA77BFF;
    private int accent; // accent rgb derived from the active species' primary type
    private String pendingUltimate = "";
    private long pendingUltimateAt;

    // ---- scrollable tier field ----
    // The band runs from the header down to the loadout bar, scrolling when the tree is taller
    // than the window. The slot bar + its label stay fixed below. viewBottom() derives from
    // loadoutBarY().
    private static final int VIEW_TOP = 58;
    private double scroll;

    /** Bottom edge of the scrollable tier band (just above the loadout-bar label). */
    private int viewBottom() { return loadoutBarY() - 16; }

    /** How far the tree can scroll; 0 when the whole tree already fits the band. */
    private int maxScroll(CombatClientState.TreeDef tree) {
        int maxNodes = 0;
        for (CombatClientState.TierDef t : tree.tiers) maxNodes = Math.max(maxNodes, t.nodes.size());
        // Tallest column in pixels: n nodes with n-1 gaps, plus 8 of padding. With 5 nodes that is
        // 5*39 - 13 + 8 = 190.
        int colH = maxNodes * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y + 8;
        // The tree starts at VIEW_TOP + 4, so the overflow is how far its bottom passes
        // viewBottom(); never negative.
        return Math.max(0, (VIEW_TOP + 4 + colH) - viewBottom());
    }

    @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (auras.mouseScrolled(scrollY)) return true; // browser panel scroll takes priority
        CombatClientState.TreeDef tree = PokemonTreeClientCache.treeFor(sync());
        if (tree != null) {
            int max = maxScroll(tree);
            // When nothing overflows the event falls through to the default handling instead of
            // being swallowed.
            if (max > 0) {
                // Each wheel notch moves 24 px; clamping keeps scroll within [0, max] so the tree
                // can't be dragged off the band.
                scroll = Mth.clamp(scroll - scrollY * 24, 0, max);
                return true;
            }
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /** Thin right-edge scrollbar; drawn only when the tree overflows. */
    private void renderScrollbar(GuiGraphics g, int max) {
        if (max <= 0) return;
        int top = VIEW_TOP, bot = viewBottom(), view = bot - top;
        // The thumb is proportional to the visible share of the content, with a 16 px minimum. A
        // 200 px view with 100 px overflow gives 200*200/300 = 133.
        int thumb = Math.max(16, view * view / (view + max));
        // Thumb offset maps scroll in [0, max] onto the free track; max is above zero here, so the
        // division is defined.
        int ty = top + (int) ((view - thumb) * (scroll / max));
        int rx = width - 7;
        g.fill(rx, top, rx + 3, bot, 0x30FFFFFF);
        g.fill(rx, ty, rx + 3, ty + thumb, 0xC0000000 | accent);
    }

    public PokemonTreeScreen(UUID pokemonUuid, String primaryType, String fallbackName) {
        super(Component.literal("Pok\u00e9mon Skill Tree"));
        this.pokemonUuid = pokemonUuid; this.fallbackName = fallbackName;
        this.accent = TypeColors.rgb(primaryType);
    }
    @Override protected void init() { this.background = new AnimatedTreeBackground(accent); }
    private PokemonTreeClientCache.PokemonSync sync() { return PokemonTreeClientCache.get(pokemonUuid); }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        background.render(g, width, height, partialTick);
        PokemonTreeClientCache.PokemonSync s = sync();
        CombatClientState.TreeDef tree = PokemonTreeClientCache.treeFor(s);
        if (s == null || tree == null) {
            g.drawCenteredString(font, "\u00a77Communing with " + fallbackName + "...", width / 2, height / 2, 0xFFFFFF);
            return;
        }
        // The accent follows the synced primary type once data arrives, overriding the type passed
        // to the constructor.
        if (!s.types.isEmpty()) accent = TypeColors.rgb(s.types.get(0));
        renderHeader(g, s, tree);
        guide.layoutButton(width - 14 - 92, 22, 92);   // type guide button, top-right, under header
        resonance.layoutButton(12, 46);                 // resonance button, left, above the tiers
        // the tree's hover is suppressed (shield -9999) while ANY overlay floats above it, so a
        // node under an open panel can't ghost through
        boolean veiledByOverlay = auras.isOpen() || guide.shieldsHover(mouseX, mouseY)
                || resonance.shieldsHover(mouseX, mouseY);
        // Pushing the hover x far off-screen means no node matches, so neither the hover tooltip
        // nor the affordable glow fires under an overlay.
        int hoverX = veiledByOverlay ? -9999 : mouseX;
        CombatClientState.NodeDef hovered = renderTiers(g, s, tree, hoverX, mouseY);
        renderLoadoutBar(g, s, tree, mouseX, mouseY);
        // The tooltip is drawn after the loadout bar so it stays on top of it.
        if (hovered != null) renderTooltip(g, s, tree, hovered, mouseX, mouseY);
        // read-only type overlays (drawn last so they float above the tree, tooltips included):
        // up to two guides - one per type
        List<MechanicsOverlay.Entry> guides = new ArrayList<>();
        for (String t : s.types) {
            // At most two type guides are shown, taken in the synced type order.
            if (guides.size() == 2) break;
            TypeMechanics.Guide gd = TypeMechanics.pokemon(t);
            if (gd != null) guides.add(new MechanicsOverlay.Entry(
                    t.substring(0, 1).toUpperCase(Locale.ROOT) + t.substring(1),
                    TypeColors.rgb(t), gd));
        }
        if (guides.isEmpty()) { // fall back to the tree's own element
            TypeMechanics.Guide gd = TypeMechanics.pokemon(tree.id);
            if (gd != null) guides.add(new MechanicsOverlay.Entry("Type Guide", accent, gd));
        }
        guide.render(g, font, width, height, guides, mouseX, mouseY);
        renderResonance(g, s, mouseX, mouseY);
        auras.layoutButton(resonance.rowEnd(), 46); // just right of the resonance button
        auras.render(g, font, width, height, homeTrees(s, tree), mouseX, mouseY);
    }

    /** The species' own element trees (max 2), lowercase; the tree's id when it has no types. */
    private static List<String> homeTrees(PokemonTreeClientCache.PokemonSync s,
            CombatClientState.TreeDef tree) {
        Set<String> out = new LinkedHashSet<>();
        for (String t : s.types) {
            if (out.size() == 2) break;
            out.add(t.toLowerCase(Locale.ROOT));
        }
        // Falls back to the tree's id so the browser always has at least one home tree.
        return out.isEmpty() ? List.of(tree.id) : new ArrayList<>(out);
    }

    /**
     * The equipped aura's resonance with THIS companion, read-only. One card per combo found for
     * the aura and each distinct type of the species (max 2), via
     * {@link CombatClientState.DefRegistry#comboFor}.
     */
    private void renderResonance(GuiGraphics g, PokemonTreeClientCache.PokemonSync s, int mouseX, int mouseY) {
        String aura = TelviVelEvents.equippedAura;
        List<ResonanceOverlay.Entry> es = new ArrayList<>();
        // "none" and an empty string both mean no aura is equipped, and produce an empty list of
        // cards.
        if (aura != null && !aura.isEmpty() && !"none".equals(aura)) {
            int col = TypeColors.rgb(aura), lvl = TelviVelEvents.auraLevel;
            Set<String> seen = new HashSet<>();
            for (String t : s.types) {
                if (es.size() == 2) break;
                String lt = t.toLowerCase(Locale.ROOT);
                // A species listing the same type twice would otherwise show the same combo card
                // twice.
                if (!seen.add(lt)) continue; // de-dupe repeated types
                CombatClientState.ResonanceComboDef combo = CombatClientState.defs.comboFor(aura, lt, true);
                if (combo == null) continue;
                String label = lt.substring(0, 1).toUpperCase(Locale.ROOT) + lt.substring(1);
                // This aura id gets its own tag, with no level shown.
                String tag = "arena_champ".equals(aura)
                        ? "\u00a78CHAMPION'S AURA \u00d7 " + lt.toUpperCase() + " COMPANION"
                        : "\u00a78" + aura.toUpperCase() + " \u00d7 " + lt.toUpperCase()
                          + " COMPANION \u00a77\u2014 Aura Lv." + lvl;
                es.add(new ResonanceOverlay.Entry(label, col, combo.name, combo.lines, tag));
            }
        }
        resonance.render(g, font, width, height, es, mouseX, mouseY);
    }

    private void renderHeader(GuiGraphics g, PokemonTreeClientCache.PokemonSync s, CombatClientState.TreeDef tree) {
        g.drawString(font, "\u00a7l" + s.displayName.toUpperCase() + " \u00a7r\u00a77\u2014 " + tree.displayName, 16, 10, accent);
        g.drawString(font, "\u00a77Role: \u00a7e" + String.join(" \u00a77+ \u00a7e", s.roles) + "  \u00a78|  \u00a77Verb: \u00a7f" + font.plainSubstrByWidth(tree.verb, width - 260), 16, 22, 0xFFFFFF);
        g.drawString(font, "\u00a76\u2726 \u00a7e" + s.pointsAvailable + " \u00a77points  \u00a78|  \u00a77invested \u00a7e" + s.pointsInvested + "  \u00a78|  \u00a7b" + s.xpToNextPoint + " XP to next", 16, 34, 0xFFFFFF);
        String hint = "\u00a7d\u2694 Loadout abilities auto-cast in Combat Mode \u00a78\u00b7 \u00a77Shift-click an active to add";
        g.drawString(font, hint, width - font.width(hint) - 14, 10, 0xFFFFFF);
    }

    /** Draws tier labels and the scrolling node columns; returns the node under the mouse, if any. */
    private CombatClientState.NodeDef renderTiers(GuiGraphics g, PokemonTreeClientCache.PokemonSync s,
                                                   CombatClientState.TreeDef tree, int mouseX, int mouseY) {
        CombatClientState.NodeDef hovered = null;
        // Max(1, ...) avoids a divide by zero for a tree with no tiers.
        int colW = (width - 40) / Math.max(1, tree.tiers.size());
        int max = maxScroll(tree);
        // Re-clamped every frame because a resize or a tree change can shrink max below the stored
        // scroll.
        scroll = Mth.clamp(scroll, 0, max);
        // tier labels pin above the scrolling band so they never slide over the header
        for (int i = 0; i < tree.tiers.size(); i++) {
            CombatClientState.TierDef tier = tree.tiers.get(i);
            int cx = 20 + i * colW + colW / 2;
            boolean tu = s.pointsInvested >= tier.threshold;
            g.drawCenteredString(font,
                    tu ? "\u00a77TIER " + tier.index : "\u00a78TIER " + tier.index + " \u00a7c\u26bf " + tier.threshold, cx, 46, 0xFFFFFF);
        }
        // the tiers scroll together; scissor clips their top/bottom against the band edges
        g.enableScissor(0, VIEW_TOP, width, viewBottom());
        for (int i = 0; i < tree.tiers.size(); i++) {
            CombatClientState.TierDef tier = tree.tiers.get(i);
            int cx = 20 + i * colW + colW / 2; boolean tu = s.pointsInvested >= tier.threshold;
            int colH = tier.nodes.size() * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y;
            // Columns are centered vertically in the space above the bar, but never start above
            // VIEW_TOP + 4; the scroll offset is subtracted afterwards so every column moves
            // together. This formula must match nodeAt exactly or clicks land on a different node
            // than the one drawn.
            int topY = Math.max(VIEW_TOP + 4, (height - 52 - colH) / 2) - (int) scroll;
            for (int j = 0; j < tier.nodes.size(); j++) {
                CombatClientState.NodeDef node = tier.nodes.get(j);
                int nx = cx - NODE_SIZE / 2, ny = topY + j * (NODE_SIZE + NODE_GAP_Y);
                // Skips nodes fully outside the band; the +6 keeps the rank dots drawn below a
                // node's box visible while the node itself is just above the top.
                if (ny + NODE_SIZE + 6 < VIEW_TOP || ny > viewBottom()) continue; // entirely outside the band
                if (mouseX >= nx && mouseX < nx + NODE_SIZE && mouseY >= ny && mouseY < ny + NODE_SIZE
                        && mouseY >= VIEW_TOP && mouseY < viewBottom()) hovered = node;
                renderNode(g, s, node, nx, ny, tu);
            }
        }
        g.disableScissor();
        renderScrollbar(g, max);
        return hovered;
    }

    private boolean roleAllowed(PokemonTreeClientCache.PokemonSync s, CombatClientState.NodeDef n) {
        // A node with no roles is open to every role; otherwise one shared role is enough.
        return n.roles.isEmpty() || n.roles.stream().anyMatch(s.roles::contains);
    }
    /** Ultimates are selectable only while no other Ultimate is active. */
    private boolean ultimateSelectable(PokemonTreeClientCache.PokemonSync s, CombatClientState.NodeDef n) {
        if (!"ULTIMATE".equals(n.category)) return true;
        // The Ultimate that is already active stays selectable so it can keep ranking up.
        return s.activeUltimate.isEmpty() || s.activeUltimate.equals(n.id);
    }

    private void renderNode(GuiGraphics g, PokemonTreeClientCache.PokemonSync s, CombatClientState.NodeDef n,
                            int x, int y, boolean tier) {
        int rank = s.rank(n.id);
        boolean maxed = rank >= n.maxRank, roleOk = roleAllowed(s, n);
        boolean anomaly = "ANOMALOUS".equals(n.category), volcanic = "VOLCANIC".equals(n.category);
        boolean anomLocked = anomaly && !s.anomalous;  // grayed until the Pokemon is Anomalous
        boolean volLocked = volcanic && !s.volcanic;   // grayed until the Pokemon is Volcanic
        boolean phantom = "PHANTOM".equals(n.category);   // the threshold suite
        boolean phantLocked = phantom && !s.phantom;      // grayed until the Pokemon is Phantom
        // Only this flag drives the pulsing ring, so every lock that trySpend checks must also be
        // repeated here.
        boolean canInvest = tier && roleOk && !maxed && s.pointsAvailable > 0 && ultimateSelectable(s, n)
                && !anomLocked && !volLocked && !phantLocked;
        int base = anomaly ? ANOMALY_RGB : volcanic ? VOLCANIC_RGB : phantom ? PHANTOM_RGB : accent;
        int fill, ring;
        // The branch order sets precedence: locks first, then EXTRA previews in closed tiers, then
        // plain gray, then maxed, invested and affordable.
        if (phantLocked) { fill = 0xE0100C1C; ring = 0xFF3A2C5E; }               // locked
        else if (volLocked) { fill = 0xE01A0E06; ring = 0xFF5A2A10; }            // locked
        else if (anomLocked) { fill = 0xE0140A1E; ring = 0xFF3A2456; }           // locked preview
        else if (!tier && roleOk && (volcanic || anomaly || phantom)) {
            // a SILHOUETTE, not the dead flat box: an EXTRA's potential should look like one even
            // before the tier opens - tinted fill and edge.
            fill = volcanic ? 0xE0241006 : phantom ? 0xE0141028 : 0xE0180C24;
            ring = volcanic ? 0xFF7A3A12 : phantom ? 0xFF54448A : 0xFF4A2E6A;
        }
        else if (!tier || !roleOk) { fill = 0xE0101010; ring = roleOk ? 0xFF303030 : 0xFF3A2430; }
        else if (maxed) {
            fill = TypeColors.withAlpha(TypeColors.darken(base, 0.35f), 235);
            ring = anomaly ? 0xFFE0A0FF : volcanic ? 0xFFFFB347 : phantom ? 0xFF9FF4FF : 0xFFFFD700;
        } else if (rank > 0) { fill = TypeColors.withAlpha(TypeColors.darken(base, 0.50f), 225); ring = 0xFF000000 | base; }
        else if (canInvest) {
            // Pulses between 0 and 1 about every 1.6 s (2π × 250 ms), sweeping the ring alpha
            // between 140 and 255.
            float p = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 250f);
            fill = 0xE0181818; ring = TypeColors.withAlpha(TypeColors.brighten(base, 0.3f), (int) (140 + 115 * p));
        } else { fill = 0xE0181818; ring = 0xFF454545; }
        g.fill(x - 1, y - 1, x + NODE_SIZE + 1, y + NODE_SIZE + 1, ring);
        g.fill(x, y, x + NODE_SIZE, y + NODE_SIZE, fill);
        // tiny category glyph
        String glyph; switch (n.category) {
            case "BASIC": glyph = "\u2022"; break;        case "CORE": glyph = "\u25c6"; break;
            case "DEFENSIVE": glyph = "\ud83d\udee1"; break;   case "MOBILITY": glyph = "\u226b"; break;
            case "ULTIMATE": glyph = "\u2605"; break;    case "ANOMALOUS": glyph = "\u2726"; break;
            case "VOLCANIC": glyph = "\u25b2"; break;     case "PHANTOM": glyph = "\u263e"; break;
            default: glyph = "?"; }
        int gx = x + NODE_SIZE / 2, gy = y + 5;
        int glyphColor = anomLocked ? 0xA070C0 : volLocked ? 0xC07840 : phantLocked ? 0x8C78C0 : (tier && roleOk ? 0xFFFFFF : 0x555555);
        g.drawCenteredString(font, glyph, gx, gy, glyphColor);
        if (!n.roles.isEmpty()) g.drawCenteredString(font, roleOk ? "\u00a7d\u25c8" : "\u00a78\u25c8", gx, y + NODE_SIZE - 10, 0xFFFFFF);
        else if (n.isActive) g.drawCenteredString(font, "\u00a7e\u26a1", gx, y + NODE_SIZE - 10, 0xFFFFFF);
        if (s.inLoadout(n.id)) g.drawString(font, "\u00a7a\u2694", x + NODE_SIZE - 8, y + 1, 0xFFFFFF, true);
        if (tier && roleOk) {
            // Rank dots are 3 px wide on a 4 px pitch, so a row is maxRank*4 - 1 wide; rank 3
            // gives 11 px, centered under the node.
            int dw = n.maxRank * 4 - 1, sx = x + NODE_SIZE / 2 - dw / 2, dy = y + NODE_SIZE + 3;
            for (int d = 0; d < n.maxRank; d++) g.fill(sx + d * 4, dy, sx + d * 4 + 3, dy + 3, d < rank ? 0xFF000000 | accent : 0xFF333333);
        }
    }

    private void renderTooltip(GuiGraphics g, PokemonTreeClientCache.PokemonSync s, CombatClientState.TreeDef tree,
                               CombatClientState.NodeDef n, int mouseX, int mouseY) {
        int rank = s.rank(n.id);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("\u00a7l" + n.name + " \u00a7r\u00a77[" + n.category + (n.isActive ? " \u00b7 AUTO-CAST" : " \u00b7 PERK") + "]"));
        if (!n.roles.isEmpty()) lines.add(Component.literal((roleAllowed(s, n) ? "\u00a7d" : "\u00a7c") + "\u25c8 Role-exclusive: " + String.join(", ", n.roles)));
        lines.add(Component.literal("\u00a77Rank \u00a7e" + rank + "\u00a77/\u00a7e" + n.maxRank));
        // rankLines is indexed from 0 by rank - 1, so it needs at least maxRank entries.
        if (rank > 0) lines.add(Component.literal("\u00a7f" + n.rankLines.get(rank - 1)));
        if (rank < n.maxRank) lines.add(Component.literal("\u00a7aNext: \u00a7f" + n.rankLines.get(rank)));
        if (!n.reads.isEmpty()) lines.add(Component.literal("\u00a7bSynergy: scales with " + String.join(", ", n.reads)));
        if ("ULTIMATE".equals(n.category)) {
            // The confirm warning shows only while this node is the one armed and fewer than
            // CONFIRM_WINDOW_MS (2500 ms) have passed since the first press; after that the
            // tooltip falls back to the plain availability line.
            if (n.id.equals(pendingUltimate) && System.currentTimeMillis() - pendingUltimateAt < CONFIRM_WINDOW_MS)
                lines.add(Component.literal("\u00a76\u00a7l\u26a0 Click again to commit this Ultimate!"));
            else if (!ultimateSelectable(s, n))
                lines.add(Component.literal("\u00a7cAnother Ultimate is active."));
        }
        if ("ANOMALOUS".equals(n.category))
            lines.add(s.anomalous
                    ? Component.literal("\u00a75\u2726 Anomalous \u00a77\u2014 an Anomaly-only ability you can slot into your loadout.")
                    : Component.literal("\u00a75\u2726 \u00a7dAnomalous \u00a77\u2014 only a Pok\u00e9mon drawn from an Anomaly can channel this."));
        if ("VOLCANIC".equals(n.category))
            lines.add(s.volcanic
                    ? Component.literal("\u00a76\u25b2 Volcanic \u00a77\u2014 an EXTRA suite that spends \u00a7cMagma Heat\u00a77, banked by fighting.")
                    : Component.literal("\u00a76\u25b2 \u00a7eVolcanic \u00a77\u2014 only a Pok\u00e9mon drawn from the \u00a7cVolcanic Anomaly\u00a77 can channel this."));
        if ("PHANTOM".equals(n.category))
            lines.add(s.phantom
                    ? Component.literal("\u00a7d\u263e Phantom \u00a77\u2014 an EXTRA suite that leans on \u00a7bthe Threshold\u00a77: \u00a7fManifest\u00a77 powers strikes, \u00a75Ethereal\u00a77 powers mending.")
                    : Component.literal("\u00a7d\u263e \u00a75Phantom \u00a77\u2014 only a \u00a7dPhantom\u00a77 can channel this."));
        if (!roleAllowed(s, n)) lines.add(Component.literal("\u00a7cThis Pok\u00e9mon's Role cannot learn this."));
        if (n.isActive && rank > 0 && roleAllowed(s, n)) {
            if (isGatedSuite(n)) lines.add(Component.literal("\u00a7b\u2694 Always cast \u00a77\u2014 costs no loadout slot."));
            else lines.add(Component.literal(s.inLoadout(n.id)
                    ? "\u00a7a\u2694 In auto-attack loadout \u00a77\u2014 Shift-click to remove" : "\u00a7d\u2694 Shift-click to add to auto-attack loadout"));
        }
        if (rank > 0) lines.add(Component.literal("\u00a77Right-click to refund a point."));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // while the auras browser is open it owns the screen: swallow anything that isn't a
        // left-click meant for it, so the tree never sees it
        if (auras.isOpen() && button != 0) return true;
        // the browser paints last, so it gets the first chance at a left-click
        if (button == 0 && auras.mouseClicked(mouseX, mouseY)) return true;
        if (button == 0 && guide.mouseClicked(mouseX, mouseY)) return true;  // button/backdrop eat the click
        if (button == 0 && resonance.mouseClicked(mouseX, mouseY)) return true;
        PokemonTreeClientCache.PokemonSync s = sync();
        CombatClientState.TreeDef tree = PokemonTreeClientCache.treeFor(s);
        // Until sync data arrives, the only clicks handled are overlay clicks.
        if (s == null || tree == null) return super.mouseClicked(mouseX, mouseY, button);
        // clicking a loadout slot removes that ability from auto-attack
        if (button == 0) {
            // Loadout slots are checked before nodes because the bar lies below the band and can't
            // overlap it.
            int slot = loadoutSlotAt(mouseX, mouseY);
            if (slot >= 0) { removeFromLoadout(s, slot); return true; }
        }
        CombatClientState.NodeDef n = nodeAt(tree, mouseX, mouseY);
        if (n == null) return super.mouseClicked(mouseX, mouseY, button);
        // Shift-click never spends a point, even on nodes that can't be pinned.
        if (button == 0 && hasShiftDown()) { // shift-click an ACTIVE ability to add/toggle it in the loadout
            if (!isGatedSuite(n)) toggleLoadout(s, n);
            return true;
        }
        if (button == 0) { trySpend(s, n); return true; }
        if (button == 1 && s.rank(n.id) > 0) {
            // Refund is decided by the server; the local rank check only skips sending requests
            // that could not apply.
            TelviVelNetwork.sendToServer(new C2S_RefundPointPacket(true, pokemonUuid, n.id));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private CombatClientState.NodeDef nodeAt(CombatClientState.TreeDef tree, double mouseX, double mouseY) {
        // Nodes scrolled past the band edges are clipped by the scissor but still have
        // coordinates, so clicks outside the band are rejected here before any hit test.
        if (mouseY < VIEW_TOP || mouseY >= viewBottom()) return null;  // outside the scrollable band
        int colW = (width - 40) / Math.max(1, tree.tiers.size());
        for (int i = 0; i < tree.tiers.size(); i++) {
            CombatClientState.TierDef tier = tree.tiers.get(i);
            int cx = 20 + i * colW + colW / 2;
            int colH = tier.nodes.size() * (NODE_SIZE + NODE_GAP_Y) - NODE_GAP_Y;
            // Same layout math as renderTiers; any change to spacing or centering has to be made
            // in both places.
            int topY = Math.max(VIEW_TOP + 4, (height - 52 - colH) / 2) - (int) scroll;
            for (int j = 0; j < tier.nodes.size(); j++) {
                int nx = cx - NODE_SIZE / 2, ny = topY + j * (NODE_SIZE + NODE_GAP_Y);
                if (mouseX >= nx && mouseX < nx + NODE_SIZE && mouseY >= ny && mouseY < ny + NODE_SIZE) return tier.nodes.get(j);
            }
        }
        return null;
    }

    private void trySpend(PokemonTreeClientCache.PokemonSync s, CombatClientState.NodeDef n) {
        // These gates repeat the render locks so a locked preview never sends a spend request.
        if ("ANOMALOUS".equals(n.category) && !s.anomalous) return; // locked preview can't be invested
        if ("VOLCANIC".equals(n.category) && !s.volcanic) return;
        if ("PHANTOM".equals(n.category) && !s.phantom) return;
        // The two-press confirm applies only to picking the first Ultimate: once one is active, or
        // when this node already has a rank, the click goes straight to the server like any other
        // spend.
        if ("ULTIMATE".equals(n.category) && s.activeUltimate.isEmpty() && s.rank(n.id) == 0) {
            long now = System.currentTimeMillis();
            // A press on a different Ultimate, or one more than 2500 ms after arming, re-arms
            // instead of committing, so a stale or misdirected first press can never turn into a
            // commit.
            if (!n.id.equals(pendingUltimate) || now - pendingUltimateAt > CONFIRM_WINDOW_MS) {
                pendingUltimate = n.id; pendingUltimateAt = now;
                return; // first press arms the warning; second press commits
            }
            // Clearing the armed id after a commit means the next press on the same node starts a
            // fresh confirm rather than committing again.
            pendingUltimate = "";
        }
        TelviVelNetwork.sendToServer(new C2S_SpendPointPacket(true, pokemonUuid, n.id));
    }

    // =====================================================================
    // Auto-attack loadout bar (8 equippable slots, filled in SHIFT-click order)
    // =====================================================================

    /** Left edge of the centered 8-slot bar (8 slots, 7 gaps between them). */
    private int loadoutBarX() { return (width - (LOADOUT_SLOTS * (SLOT_W + SLOT_GAP) - SLOT_GAP)) / 2; }
    private int loadoutBarY() { return height - SLOT_H - 6; }

    private void renderLoadoutBar(GuiGraphics g, PokemonTreeClientCache.PokemonSync s,
                                   CombatClientState.TreeDef tree, int mouseX, int mouseY) {
        // An empty picks list means the default: the first eight unlocked abilities auto-cast.
        List<String> picks = s.loadoutPicks();
        int x0 = loadoutBarX(), y = loadoutBarY();
        String label = picks.isEmpty()
                ? "\u00a77Auto-casting the first " + LOADOUT_SLOTS + " unlocked abilities \u00a78\u00b7 \u00a7dShift-click an active to customize"
                : "\u00a7d\u2694 Auto-Attack Loadout \u00a77(" + picks.size() + "\u00a78/\u00a77" + LOADOUT_SLOTS + ")";
        g.drawString(font, label, x0, y - 11, 0xFFFFFF);
        CombatClientState.NodeDef tip = null;
        for (int i = 0; i < LOADOUT_SLOTS; i++) {
            int sx = x0 + i * (SLOT_W + SLOT_GAP);
            boolean filled = i < picks.size();
            boolean hover = mouseX >= sx && mouseX < sx + SLOT_W && mouseY >= y && mouseY < y + SLOT_H;
            int ring = filled ? (0xFF000000 | accent) : 0xFF3A3A3A;
            if (hover && filled) ring = 0xFFFF6060; // red ring = click-to-remove
            g.fill(sx - 1, y - 1, sx + SLOT_W + 1, y + SLOT_H + 1, ring);
            g.fill(sx, y, sx + SLOT_W, y + SLOT_H, filled ? 0xE0141414 : 0xC00E0E0E);
            if (filled) {
                // A pick whose node isn't in this tree still shows, as its raw id with the
                // fallback glyph, and has no hover tooltip.
                CombatClientState.NodeDef n = nodeById(tree, picks.get(i));
                String name = n == null ? picks.get(i) : n.name;
                String glyph = n == null ? "\u26a1" : categoryGlyph(n.category);
                g.drawString(font, glyph + " " + font.plainSubstrByWidth(name, SLOT_W - 12), sx + 3, y + 6, 0xFFFFFF);
                if (hover) tip = n;
            } else {
                g.drawCenteredString(font, "\u00a78\u2014", sx + SLOT_W / 2, y + 6, 0xFFFFFF);
            }
        }
        if (tip != null) {
            g.renderComponentTooltip(font, List.of(
                    Component.literal("\u00a7l" + tip.name),
                    Component.literal("\u00a77Click to remove from the auto-attack loadout.")), mouseX, mouseY);
        }
    }

    private int loadoutSlotAt(double mouseX, double mouseY) {
        int x0 = loadoutBarX(), y = loadoutBarY();
        if (mouseY < y || mouseY >= y + SLOT_H) return -1;
        for (int i = 0; i < LOADOUT_SLOTS; i++) {
            int sx = x0 + i * (SLOT_W + SLOT_GAP);
            if (mouseX >= sx && mouseX < sx + SLOT_W) return i;
        }
        return -1;
    }

    private void toggleLoadout(PokemonTreeClientCache.PokemonSync s, CombatClientState.NodeDef n) {
        // only invested, ACTIVE, role-usable abilities are pinnable; passives have nothing to auto-cast
        if (!n.isActive || s.rank(n.id) < 1 || !roleAllowed(s, n)) return;
        List<String> picks = new ArrayList<>(s.loadoutPicks());
        if (picks.contains(n.id)) picks.remove(n.id);
        else { if (picks.size() >= LOADOUT_SLOTS) return; picks.add(n.id); } // bar full
        // The full list is sent instead of a delta, and the client waits for the server's sync
        // rather than editing its cache.
        TelviVelNetwork.sendToServer(new C2S_SetPokemonLoadoutPacket(pokemonUuid, picks));
    }

    private void removeFromLoadout(PokemonTreeClientCache.PokemonSync s, int slot) {
        List<String> picks = new ArrayList<>(s.loadoutPicks());
        // Clicking an empty slot past the filled picks does nothing.
        if (slot < 0 || slot >= picks.size()) return;
        picks.remove(slot);
        TelviVelNetwork.sendToServer(new C2S_SetPokemonLoadoutPacket(pokemonUuid, picks));
    }

    private CombatClientState.NodeDef nodeById(CombatClientState.TreeDef tree, String id) {
        for (CombatClientState.TierDef tier : tree.tiers)
            for (CombatClientState.NodeDef n : tier.nodes)
                if (n.id.equals(id)) return n;
        return null;
    }

    /** Whether this node is always cast in Combat Mode without a loadout slot; currently none are. */
    private static boolean isGatedSuite(CombatClientState.NodeDef n) {
        return false;
    }

    private String categoryGlyph(String category) {
        switch (category) {
            case "BASIC": return "\u2022";
            case "CORE": return "\u25c6";
            case "DEFENSIVE": return "\ud83d\udee1";
            case "MOBILITY": return "\u226b";
            case "ULTIMATE": return "\u2605";
            case "ANOMALOUS": return "\u2726";
            case "VOLCANIC": return "\u25b2";
            case "PHANTOM": return "\u263e";
            default: return "\u26a1";
        }
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (auras.keyPressed(keyCode)) return true; // browser handles keys before anything else
        // 259 is GLFW's backspace key code.
        if (keyCode == 259) { minecraft.setScreen(new PokemonRosterScreen()); return true; } // backspace: back to roster
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    @Override public boolean isPauseScreen() { return false; }
}
