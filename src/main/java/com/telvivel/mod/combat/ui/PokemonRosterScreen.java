/*
 * Lists the client's party Pokémon as stacked panels that scroll, and opens a tree screen for one
 * Pokémon on left click. Panel positions come from the party size and window height through
 * listTop, maxScroll and panelY, so render and mouseClicked agree on which panel sits where. The
 * only state kept between frames is the scroll offset and the background. render clamps the scroll
 * and draws the panels inside a clipped region, with a scrollbar when the list is taller than the
 * view.
 */
package com.telvivel.mod.combat.ui;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.client.storage.ClientStorageManager;
import com.telvivel.mod.combat.PokemonTreeClientCache;
import com.telvivel.mod.network.C2S_RequestPokemonTreePacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Entry UI for Pokémon Skill Trees: lists the player's party Pokémon. Clicking one
 * opens its own {@link PokemonTreeScreen}.
 *
 * <p>Each Pokémon gets a type-coloured 240x30 panel; panels are spaced 36px apart and
 * scroll inside a fixed viewport so a full party fits even on short windows.
 */
public class PokemonRosterScreen extends Screen {

    private static final int PANEL_W = 240;
    private static final int PANEL_H = 30;
    private static final int GAP = 6;
    private static final int VIEW_TOP = 56;

    private AnimatedTreeBackground background;
    private double scroll;

    private int viewBottom() { return this.height - 8; }
    /**
     * Centres the list vertically but never above VIEW_TOP; with height 240 and six Pokémon, (240
     * - 216) / 2 = 12 is raised to 56.
     */
    private int listTop(int n) { return Math.max(VIEW_TOP, (this.height - n * (PANEL_H + GAP)) / 2); }
    /**
     * How far the list runs past viewBottom, or 0 if it fits; for height 240 and six Pokémon the
     * list spans 210px, so 56 + 210 + 2 - 232 = 36.
     */
    private int maxScroll(int n) {
        int total = n * (PANEL_H + GAP) - GAP;
        return Math.max(0, listTop(n) + total + 2 - viewBottom());
    }
    /**
     * The scroll offset is truncated to whole pixels, and panels above the list top get a y less
     * than VIEW_TOP.
     */
    private int panelY(int i, int n) { return listTop(n) + i * (PANEL_H + GAP) - (int) scroll; }
    /**
     * Only the band between the header and the bottom margin counts for hover and clicks, so
     * panels scrolled under the title can't be picked.
     */
    private boolean inView(double y) { return y >= VIEW_TOP && y < viewBottom(); }

    public PokemonRosterScreen() {
        super(Component.literal("Pokémon Skill Trees"));
    }

    @Override
    protected void init() {
        this.background = new AnimatedTreeBackground(0x78C850);
    }

    /**
     * Reads the party again on each call; if storage is missing or throws, the result is an empty
     * list and the screen shows its empty message.
     */
    private List<Pokemon> party() {
        List<Pokemon> result = new ArrayList<>(6);
        try {
            PlayerPartyStorage party = ClientStorageManager.party();
            if (party != null) {
                for (Pokemon pokemon : party.getAll()) {
                    if (pokemon != null) result.add(pokemon);
                }
            }
        } catch (Throwable ignored) {}
        return result;
    }

    /** Primary type (lowercase) used to theme the panel — the tree's primary type. */
    private static String primaryType(Pokemon pokemon) {
        try {
            List<Holder<Type>> types = pokemon.getForm().getTypes();
            if (types.isEmpty()) return "";
            return types.get(0).value().name().getString().toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return "";
        }
    }

    /** Grey "Type A / Type B" line so the panel stays type-coloured but legible. */
    private static String typeLine(Pokemon pokemon) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Holder<Type> holder : pokemon.getForm().getTypes()) {
                if (sb.length() > 0) sb.append(" \u00a78/ ");
                String name = holder.value().name().getString();
                sb.append("\u00a77").append(name);
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.background.render(g, this.width, this.height, partialTick);

        g.drawCenteredString(this.font, "\u00a7l\u00a7aPOK\u00c9MON SKILL TREES", this.width / 2, 24, 0xFFFFFF);
        g.drawCenteredString(this.font, "\u00a77Each Pok\u00e9mon grows its own tree \u2014 choose a companion.", this.width / 2, 38, 0xFFFFFF);

        // The party is fetched every frame, so the scroll is clamped again below in case the party
        // size or window height changed.
        List<Pokemon> party = party();
        if (party.isEmpty()) {
            g.drawCenteredString(this.font, "\u00a7cNo Pok\u00e9mon in your party.", this.width / 2, this.height / 2, 0xFFFFFF);
            return;
        }

        int max = maxScroll(party.size());
        scroll = Mth.clamp(scroll, 0, max);
        int x = (this.width - PANEL_W) / 2;

        // The clip starts 3px above VIEW_TOP so the 2px border of the top panel isn't cut off.
        g.enableScissor(0, VIEW_TOP - 3, this.width, viewBottom());
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            int y = panelY(i, party.size());
            int color = TypeColors.rgb(primaryType(pokemon));
            boolean hovered = inView(mouseY) && mouseX >= x && mouseX < x + PANEL_W
                    && mouseY >= y && mouseY < y + PANEL_H;

            // On hover the border alpha swings between 145 and 255, pulsing over time.
            int border = hovered
                    ? TypeColors.withAlpha(TypeColors.brighten(color, 0.4f),
                        (int) (200 + 55 * Mth.sin(System.currentTimeMillis() / 200.0f)))
                    : 0xFF000000 | TypeColors.darken(color, 0.45f);
            g.fill(x - 2, y - 2, x + PANEL_W + 2, y + PANEL_H + 2, border);
            g.fill(x, y, x + PANEL_W, y + PANEL_H, 0xE0121216);
            g.fill(x, y, x + 3, y + PANEL_H, 0xFF000000 | color);

            g.drawString(this.font, "\u00a7f\u00a7l" + pokemon.getDisplayName().getString(),
                x + 9, y + 5, 0xFFFFFF);
            g.drawString(this.font, typeLine(pokemon) + "  \u00a78Lv." + pokemon.getPokemonLevel(),
                x + 9, y + 17, 0xFFFFFF);

            // The cached sync is filled elsewhere; until it exists, the panel shows a click hint
            // instead of point totals.
            PokemonTreeClientCache.PokemonSync sync = PokemonTreeClientCache.get(pokemon.getUUID());
            String right = sync == null ? "\u00a78click to open"
                : "\u00a7a" + sync.pointsAvailable + "\u2726 \u00a77/ \u00a7e" + sync.pointsInvested + " spent";
            g.drawString(this.font, right, x + PANEL_W - this.font.width(right) - 6, y + 11, 0xFFFFFF);
        }
        g.disableScissor();

        if (max > 0) {
            int top = VIEW_TOP;
            int bottom = viewBottom();
            int viewH = bottom - top;
            // The thumb shrinks as the overflow grows, but never below 14px; with viewH 176 and
            // max 36 it is 176 * 176 / 212 = 146px, and it travels over the remaining 30px.
            int thumbH = Math.max(14, (viewH * viewH) / (viewH + max));
            int thumbY = top + (int) ((viewH - thumbH) * (scroll / max));
            g.fill(this.width - 7, top, this.width - 4, bottom, 0x30FFFFFF);
            g.fill(this.width - 7, thumbY, this.width - 4, thumbY + thumbH, 0xC0FFFFFF);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int max = maxScroll(party().size());
        if (max > 0) {
            // Each wheel step moves the list 24px, and scrolling up lowers the offset; the event
            // is consumed only when the list can scroll.
            scroll = Mth.clamp(scroll - deltaY * 24.0, 0, max);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The inView check matches the hover test in render, so a click on a panel hidden under
        // the header is ignored.
        if (button == 0 && inView(mouseY)) {
            List<Pokemon> party = party();
            int x = (this.width - PANEL_W) / 2;
            for (int i = 0; i < party.size(); i++) {
                int y = panelY(i, party.size());
                if (mouseX >= x && mouseX < x + PANEL_W && mouseY >= y && mouseY < y + PANEL_H) {
                    Pokemon pokemon = party.get(i);
                    // Request a fresh tree sync for this Pokémon before opening its tree.
                    TelviVelNetwork.sendToServer(new C2S_RequestPokemonTreePacket(pokemon.getUUID()));
                    // The tree screen gets the Pokémon's UUID, its primary type for colouring and
                    // its display name; the request sent above lets the server refresh the sync
                    // the tree screen reads.
                    this.minecraft.setScreen(new PokemonTreeScreen(pokemon.getUUID(), primaryType(pokemon), pokemon.getDisplayName().getString()));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
