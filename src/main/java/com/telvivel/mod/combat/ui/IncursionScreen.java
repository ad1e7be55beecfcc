/*
 * Draws the lobby screen for an incursion team from the shared IncursionLobbyCache.lobby snapshot
 * and turns clicks into C2S_IncursionActionPacket requests. Every frame, render lays out a title,
 * then a warning banner whose height depends on how many lines the warnings wrap to. Below that
 * sit two side-by-side panels (roster and invites) and the breach and retreat buttons. The invite
 * panel rebuilds a list of clickable row rectangles on each frame, and mouseClicked tests against
 * that list, so clicks always match the rows last drawn. Only the leader sees the breach button
 * and the invite list, and the breach click also requires the lobby state "LOBBY".
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.combat.IncursionLobbyCache;
import com.telvivel.mod.network.C2S_IncursionActionPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Lobby screen for a Voidgate Incursion team: a warning banner, the warband roster, ally invites
 * and the breach / retreat buttons.
 */
public class IncursionScreen extends Screen {

    private static final int VOID   = 0x6A1FA0;
    private static final int BLOOD  = 0xC01530;

    /**
     * The width of each of the two panels. Each panel sits 14 pixels off the screen centre, so
     * together they span 2 × (196 + 14) = 420 pixels, which is the width bannerWidth returns.
     */
    private static final int PANEL_W = 196;
    private static final int ROW_H   = 16;
    /**
     * The pixel size of a player face, which also sets the horizontal offsets for row text.
     */
    private static final int HEAD    = 8;

    private AnimatedTreeBackground background;
    private EditBox searchBox;
    /**
     * Hit rectangles for the invite rows drawn in the last frame; renderMusterPanel fills this
     * list and mouseClicked reads it.
     */
    private final List<InviteHit> inviteHits = new ArrayList<>();

    private static final int FOOTER_H = 10;
    private static final int BANNER_INSET = 12;

    private record InviteHit(int x1, int y1, int x2, int y2, String name) {}

    // Warning lines shown in the danger banner.
    private static final String[] WARNINGS = {
            "§c☠ No free healing — Healer blocks and §f/pokeheal §care dead here.",
            "§c☠ No PC — §f/pc §cand PC blocks are sealed; fight with the party you bring.",
            "§c☠ Mend your Pokémon with your §fabilities§c and healing §fitems§c — nothing else.",
            "§c☠ No §f/sethome§c, and no teleport rescue — §f/tpaccept §cand §f/tpahere §care void.",
            "§c☠ You drop in at §lrandom§r§c. If your warband falls, the Reaches keep you.",
    };

    public IncursionScreen() { super(Component.literal("Voidgate Incursion")); }

    @Override
    protected void init() {
        this.background = new AnimatedTreeBackground(VOID);
        // Keeps the typed search text when init runs again on the same screen, instead of losing
        // it with the new EditBox.
        String previous = searchBox != null ? searchBox.getValue() : "";
        int rightX = width / 2 + 14;
        // Y is re-set in render() to follow the muster panel.
        searchBox = new EditBox(font, rightX + 10, dangerBottom() + 19, 176, 10,
                Component.literal("Search allies"));
        searchBox.setBordered(false);
        searchBox.setMaxLength(24);
        searchBox.setHint(Component.literal("§8⌕ muster an ally..."));
        searchBox.setValue(previous);
        addWidget(searchBox);
    }

    /** Fixed banner width, spanning both panels. */
    private int bannerWidth() { return 420; }

    private List<FormattedCharSequence> wrappedWarnings() {
        // Warnings wrap to the banner width minus the inset on both sides, so 420 − 24 = 396
        // pixels of text.
        int inner = bannerWidth() - (BANNER_INSET * 2);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String w : WARNINGS) {
            // font.split() honours the § codes while wrapping
            lines.addAll(font.split(Component.literal(w), inner));
        }
        return lines;
    }

    private int dangerBottom() {
        // The banner bottom is 46 plus 10 pixels per wrapped line plus 16 of padding. If all five
        // warnings fit on one line each, that is 46 + 50 + 16 = 112. The wrapping is recomputed on
        // each call, so the layout follows the current font and warning text.
        return 46 + wrappedWarnings().size() * 10 + 16;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        background.render(g, width, height, partialTick);

        IncursionLobbyCache.Lobby lobby = IncursionLobbyCache.lobby;

        float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 240f);
        g.drawCenteredString(font, "§4§l☠ VOIDGATE INCURSION ☠", width / 2, 20,
                TypeColors.withAlpha(0xFF3050, (int) (170 + 85 * pulse)));

        boolean full = lobby.members.size() >= lobby.maxTeamSize;
        String count = (full ? "§4" : "§d") + lobby.members.size() + "§7/§4" + lobby.maxTeamSize;
        g.drawCenteredString(font, "§7Led by §d" + lobby.leaderName + " §8— " + count + " §7breacher"
                + (lobby.members.size() == 1 ? "" : "s") + (full ? " §4§l· FULL" : ""),
                width / 2, 33, 0xFFFFFF);

        renderDangerBanner(g);

        // Panels sit below the banner.
        int panelY = dangerBottom() + 6;
        // Leaves 64 pixels at the bottom for the breach and retreat buttons; the breach button
        // starts at height − 60.
        int panelH = (height - panelY) - 64;
        int leftX  = width / 2 - PANEL_W - 14;
        int rightX = width / 2 + 14;

        renderTeamPanel(g, lobby, leftX, panelY, panelH);
        renderMusterPanel(g, lobby, rightX, panelY, panelH, mouseX, mouseY, partialTick);

        renderButtons(g, lobby, mouseX, mouseY);
    }

    /**
     * The warning banner: a blood-red border around a dark panel listing the Reaches' restrictions.
     */
    private void renderDangerBanner(GuiGraphics g) {
        int w = bannerWidth();
        // Uses the same left edge as the roster panel, so the banner lines up over both panels.
        int x = width / 2 - PANEL_W - 14;
        int y = 42;
        int h = dangerBottom() - y;
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF000000 | TypeColors.darken(BLOOD, 0.25f));
        g.fill(x, y, x + w, y + h, 0xE01A0008);
        g.fill(x, y, x + w, y + 2, 0xFF000000 | BLOOD); // crimson header rule
        g.drawCenteredString(font, "§4§l⚠ THE HOSTILE REACHES ARE DEADLY ⚠", x + w / 2, y + 4, 0xFFFFFF);
        // Warning lines start below the title row, each 10 pixels high. The last one ends 4 pixels
        // above the banner bottom that dangerBottom computes.
        int ly = y + 16;
        for (FormattedCharSequence line : wrappedWarnings()) {
            g.drawString(font, line, x + BANNER_INSET, ly, 0xFFFFFF);
            ly += 10;
        }
    }

    private void renderTeamPanel(GuiGraphics g, IncursionLobbyCache.Lobby lobby,
                                 int x, int y, int h) {
        g.fill(x - 2, y - 2, x + PANEL_W + 2, y + h + 2, 0xFF000000 | TypeColors.darken(VOID, 0.4f));
        g.fill(x, y, x + PANEL_W, y + h, 0xE00E0714);
        g.drawString(font, "§l§dYOUR WARBAND §7" + lobby.members.size() + "§8/§7" + lobby.maxTeamSize,
                x + 8, y + 6, 0xFFFFFF);

        int rowY = y + 22;
        int panelFloor = y + h - 4; // hard stop — rows NEVER paint past the panel border
        // Member rows take HEAD + ROW_H + 10 = 34 pixels, because they hold a name and a kinship
        // bar; invite rows take 16.
        int needed = lobby.members.size() * (HEAD + ROW_H + 10) + lobby.invited.size() * ROW_H;
        boolean overflows = rowY + needed > panelFloor;
        // When the rows will not all fit, the last 10 pixels are kept free for the "+N more" line.
        // For example, with h = 150 the space runs from y + 22 to y + 136. Three members fit,
        // ending at y + 124, and two invites, each needing 16 more, are both counted as hidden, so
        // the line reads "+2 more".
        int rowLimit = overflows ? panelFloor - 10 : panelFloor;
        int hidden = 0;

        for (int i = 0; i < lobby.members.size(); i++) {
            String name = lobby.members.get(i);
            if (rowY + (HEAD + ROW_H + 10) > rowLimit) {
                // The first member that does not fit stops the loop and counts itself and every
                // member after it as hidden.
                hidden += (lobby.members.size() - i);
                break;
            }
            boolean isLeader = name.equals(lobby.leaderName);
            drawHead(g, name, x + 8, rowY - 1);
            g.drawString(font, (isLeader ? "§5♛ §f" : "§d☠ §f") + name,
                    x + HEAD + 12, rowY, 0xFFFFFF);
            KinshipBar.drawWithGift(g, font, kinFor(lobby, i, name), x + HEAD + 12, rowY, PANEL_W - 26);
            rowY += HEAD + ROW_H + 10;
        }

        for (String invited : lobby.invited) {
            // Continues instead of stopping, so each invite that does not fit adds one to the
            // hidden count.
            if (rowY + ROW_H > rowLimit) { hidden++; continue; }
            drawHead(g, invited, x + 8, rowY - 1);
            g.drawString(font, "§8✉ " + invited + " §8(called...)", x + HEAD + 12, rowY, 0xFFFFFF);
            rowY += ROW_H;
        }

        if (hidden > 0) g.drawString(font, "§8+" + hidden + " more", x + HEAD + 12, panelFloor - 9, 0xFFFFFF);
    }

    private static ArenaLobbyCache.KinEntry kinFor(
            IncursionLobbyCache.Lobby lobby, int index, String name) {
        // Kinship data is matched by position, and the name must also match. A shorter list, a
        // null entry or a different name gives null, so no member is shown another player's entry.
        if (lobby.kin == null || index >= lobby.kin.size()) return null;
        ArenaLobbyCache.KinEntry entry = lobby.kin.get(index);
        return (entry != null && name.equals(entry.name)) ? entry : null;
    }

    private void renderMusterPanel(GuiGraphics g, IncursionLobbyCache.Lobby lobby,
                                   int x, int y, int h, int mouseX, int mouseY, float partialTick) {
        g.fill(x - 2, y - 2, x + PANEL_W + 2, y + h + 2, 0xFF000000 | TypeColors.darken(VOID, 0.4f));
        g.fill(x, y, x + PANEL_W, y + h, 0xE00E0714);

        int remaining = lobby.maxTeamSize - lobby.members.size();
        String header = "§l§dMUSTER ALLIES";
        if (lobby.isLeader && remaining > 0) {
            header += " §r§7§o(" + remaining + " slot" + (remaining == 1 ? "" : "s") + " left)";
        }
        g.drawString(font, header, x + 8, y + 6, 0xFFFFFF);
        // Cleared before the early returns below. This means non-leaders, full warbands and empty
        // searches leave no clickable invite rows from an earlier frame.
        inviteHits.clear();

        if (!lobby.isLeader) {
            g.drawString(font, "§8Only the leader may muster allies.", x + 8, y + 22, 0xFFFFFF);
            return;
        }
        if (lobby.members.size() >= lobby.maxTeamSize) {
            g.drawString(font, "§4✔ Warband full.", x + 8, y + 22, 0xFFFFFF);
            g.drawString(font, "§8All " + lobby.maxTeamSize + " will breach together.", x + 8, y + 34, 0xFFFFFF);
            return;
        }

        g.fill(x + 6, y + 16, x + PANEL_W - 6, y + 30, 0xC0000000);
        g.fill(x + 6, y + 29, x + PANEL_W - 6, y + 30, 0x80000000 | TypeColors.darken(VOID, 0.2f));
        // Moves the search box to the panel's current position on each frame, because the panel's
        // top depends on how the banner wraps.
        searchBox.setY(y + 19);
        searchBox.render(g, mouseX, mouseY, partialTick);

        // The match is a case-insensitive substring test on the trimmed query, and an empty query
        // matches every name that can be invited.
        String query = searchBox.getValue().toLowerCase(Locale.ROOT).trim();
        List<String> matches = new ArrayList<>();
        for (String name : lobby.invitable) {
            if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)) continue;
            matches.add(name);
        }

        if (lobby.invitable.isEmpty()) {
            g.drawString(font, "§8No one else is online.", x + 8, y + 38, 0xFFFFFF);
            return;
        }
        if (matches.isEmpty()) {
            g.drawString(font, "§8No ally matches your search.", x + 8, y + 38, 0xFFFFFF);
            return;
        }

        int rowY = y + 38;
        int shown = 0;
        for (String name : matches) {
            // Stops at the first row that would cross the panel's bottom margin and reports how
            // many matches were not drawn.
            if (rowY + ROW_H > y + h - 4) {
                g.drawString(font, "§8… " + (matches.size() - shown) + " more — refine your search", x + 8, rowY, 0xFFFFFF);
                break;
            }
            boolean hovered = mouseX >= x + 6 && mouseX < x + PANEL_W - 6
                    && mouseY >= rowY - 2 && mouseY < rowY + ROW_H - 4;
            g.fill(x + 6, rowY - 2, x + PANEL_W - 6, rowY + ROW_H - 4,
                    hovered ? TypeColors.withAlpha(TypeColors.brighten(VOID, 0.25f), 0x5A) : 0x50000000);
            drawHead(g, name, x + HEAD + 2, rowY - 1);
            g.drawString(font, (hovered ? "§d+ §f" : "§7+ §f") + name, x + HEAD + 14, rowY, 0xFFFFFF);
            // Uses the same rectangle as the hover highlight, so a click lands on the row the
            // player sees highlighted.
            inviteHits.add(new InviteHit(x + 6, rowY - 2, x + PANEL_W - 6, rowY + ROW_H - 4, name));
            rowY += ROW_H;
            shown++;
        }
    }

    private void drawHead(GuiGraphics g, String name, int x, int y) {
        // Faces are drawn only for players known to the client connection's player list; any other
        // name is drawn without a face.
        if (minecraft == null || minecraft.getConnection() == null) return;
        PlayerInfo info = minecraft.getConnection().getPlayerInfo(name);
        if (info == null) return;
        PlayerFaceRenderer.draw(g, info.getSkin(), x, y, HEAD);
    }

    private void renderButtons(GuiGraphics g, IncursionLobbyCache.Lobby lobby, int mouseX, int mouseY) {
        int[] act = breachButtonBox();
        int[] left = leaveButtonBox();

        // While the lobby is launching, only a pulsing message is drawn. mouseClicked also accepts
        // the breach click only in the "LOBBY" state.
        if ("LAUNCHING".equals(lobby.state)) {
            float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 160f);
            g.drawCenteredString(font, "§5§l☠ THE VOID TEARS OPEN...", width / 2, act[1] + 7,
                    TypeColors.withAlpha(0xB030FF, (int) (150 + 105 * pulse)));
        } else if (lobby.isLeader) {
            boolean over = inside(act, mouseX, mouseY);
            float pulse = 0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 300f);
            int edge = over ? TypeColors.withAlpha(0xFF3050, (int) (170 + 85 * pulse))
                    : 0xFF000000 | TypeColors.darken(BLOOD, 0.2f);
            g.fill(act[0] - 2, act[1] - 2, act[2] + 2, act[3] + 2, edge);
            g.fill(act[0], act[1], act[2], act[3], 0xE0280810);
            g.drawCenteredString(font, "§4§l☠ BREACH THE REACHES", width / 2, act[1] + 7, 0xFFFFFF);
        } else {
            g.drawCenteredString(font, "§7Await §d" + lobby.leaderName + "§7 — they alone can breach.",
                    width / 2, act[1] + 7, 0xFFFFFF);
        }

        boolean leaveHover = inside(left, mouseX, mouseY);
        g.fill(left[0] - 1, left[1] - 1, left[2] + 1, left[3] + 1,
                leaveHover ? 0xFF884444 : 0xFF3A1818);
        g.fill(left[0], left[1], left[2], left[3], 0xE0140A0A);
        g.drawCenteredString(font, "§7Retreat", width / 2, left[1] + 5, 0xFFFFFF);
    }

    private int[] breachButtonBox() {
        int w = 200; int h = 22;
        // A box is {left, top, right, bottom}: 200 by 22 pixels, centred, starting 60 pixels from
        // the bottom.
        return new int[]{(width - w) / 2, height - 60, (width + w) / 2, height - 60 + h};
    }

    private int[] leaveButtonBox() {
        int w = 100; int h = 16;
        // A box 100 by 16 pixels, centred, starting 30 pixels from the bottom, below the breach
        // area.
        return new int[]{(width - w) / 2, height - 30, (width + w) / 2, height - 30 + h};
    }

    private static boolean inside(int[] box, double x, double y) {
        // The test is half-open: the left and top edges count as inside, the right and bottom
        // edges do not.
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button triggers actions. Breach is checked first, then retreat, then
        // invite rows; the first match sends its packet and uses up the click.
        if (button == 0) {
            IncursionLobbyCache.Lobby lobby = IncursionLobbyCache.lobby;
            if (lobby.isLeader && "LOBBY".equals(lobby.state)
                    && inside(breachButtonBox(), mouseX, mouseY)) {
                TelviVelNetwork.sendToServer(new C2S_IncursionActionPacket("BEGIN", ""));
                return true;
            }
            if (inside(leaveButtonBox(), mouseX, mouseY)) {
                TelviVelNetwork.sendToServer(new C2S_IncursionActionPacket("LEAVE", ""));
                // Closes the screen straight after sending the leave request, without waiting for
                // the server's reply.
                onClose();
                return true;
            }
            for (InviteHit hit : inviteHits) {
                if (mouseX >= hit.x1() && mouseX < hit.x2()
                        && mouseY >= hit.y1() && mouseY < hit.y2()) {
                    TelviVelNetwork.sendToServer(new C2S_IncursionActionPacket("INVITE", hit.name()));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Returning false means opening this screen does not pause the game.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
