/*
 * Draws a client-side arena team lobby each frame from the shared ArenaLobbyCache.lobby snapshot
 * and turns left clicks into C2S_ArenaActionPacket requests to the server. render lays out the
 * title, the difficulty row, two side panels and the bottom buttons. While drawing, the difficulty
 * row and the invite panel rebuild their hit lists, which mouseClicked then checks, so a click
 * acts on what was last drawn. The start and leave boxes come from the same helpers for both
 * drawing and clicking. The screen only reads the lobby; every change is a request sent to the
 * server.
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.network.C2S_ArenaActionPacket;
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
import net.minecraft.util.Mth;

/**
 * Arena team lobby: the warband on the left, a searchable list of players the
 * leader can invite on the right, a difficulty row on top and the start /
 * leave buttons at the bottom.
 */
public class ArenaTeamScreen extends Screen {

    /**
     * Accent colour that tints the background, panel frames, difficulty frames and hover fills;
     * the brighten, darken and withAlpha variants are all derived from it.
     */
    private static final int ACCENT = 0xE28B2E;
    private static final int PANEL_W = 170;
    private static final int ROW_H = 16;
    /**
     * Size in pixels of a drawn player face, also used to push row text to the right of the face.
     */
    private static final int HEAD = 8;
    private static final int FOOTER_H = 10; // bottom slack reserved for the "+N more" note

    private AnimatedTreeBackground background;
    private EditBox searchBox;

    /** Roster rows actually on screen, re-derived each frame for mouse hits. */
    private final List<InviteHit> inviteHits = new ArrayList<>();
    /** Difficulty buttons on screen (leader only, in a lobby). */
    private final List<DifficultyHit> difficultyHits = new ArrayList<>();

    /**
     * Screen rectangle of a drawn row, inclusive at x1/y1 and exclusive at x2/y2, matching the
     * tests in mouseClicked.
     */
    private record InviteHit(int x1, int y1, int x2, int y2, String name) {}
    private record DifficultyHit(int x1, int y1, int x2, int y2, String id) {}

    public ArenaTeamScreen() {
        super(Component.literal("Arena Team"));
    }

    @Override
    protected void init() {
        background = new AnimatedTreeBackground(ACCENT);
        // init runs again when the screen is resized and builds a new EditBox, so any typed search
        // text is carried over from the old box.
        String prior = searchBox != null ? searchBox.getValue() : "";

        // Same rightX as in render, so the box sits in the invite panel's search strip: the panel
        // top is 66, the strip spans 82 to 96, and the box is at 85.
        int rightX = this.width / 2 + 14;
        searchBox = new EditBox(this.font, rightX + 10, 85, 150, 10, Component.literal("Search allies"));
        searchBox.setBordered(false);
        searchBox.setMaxLength(24);
        searchBox.setHint(Component.literal("\u00A78\u2315 search allies..."));
        searchBox.setValue(prior);
        // addWidget registers the box for input but not for automatic drawing; renderInvitePanel
        // draws it only when the search strip is actually shown.
        this.addWidget(searchBox);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        background.render(g, this.width, this.height, partialTick);
        // The lobby is read once per frame, and that same snapshot is handed to every panel.
        ArenaLobbyCache.Lobby lobby = ArenaLobbyCache.lobby;

        // Title — the arena they walked into.
        String arenaName = lobby.types.stream().filter(t -> t.id.equals(lobby.arenaType))
                .map(t -> t.name).findFirst().orElse(lobby.arenaType);
        // arenaName falls back to the raw arenaType id when no type in the list has a matching id.
        g.drawCenteredString(this.font, "\u00A7l\u00A76\u2694 " + arenaName.toUpperCase() + " \u2694", this.width / 2, 24, 0xFFFFFF);
        // The count is gold and gets the FULL tag once members reach maxTeamSize, green otherwise;
        // "challenger" is plural unless there is exactly one member.
        boolean full = lobby.members.size() >= lobby.maxTeamSize;
        String count = (full ? "\u00A76" : "\u00A7a") + lobby.members.size() + "\u00A77/\u00A76" + lobby.maxTeamSize;
        g.drawCenteredString(this.font, "\u00A77Led by \u00A7e" + lobby.leaderName
                + " \u00A78\u2014 " + count + " \u00A77challenger" + (lobby.members.size() == 1 ? "" : "s")
                + (full ? " \u00A76\u00A7l\u00B7 FULL" : ""), this.width / 2, 38, 0xFFFFFF);

        // Difficulty row (endless arenas have none to choose).
        renderDifficultyRow(g, lobby, mouseX, mouseY);

        int leftX = this.width / 2 - PANEL_W - 14;
        int rightX = this.width / 2 + 14;
        int panelY = 66;
        // The panel height leaves room for the title and difficulty rows above and the buttons
        // below. For a height of 400 it is 248, so the panels end at 314 and the start button
        // begins at 338.
        int panelH = this.height - 152;
        renderTeamPanel(g, lobby, leftX, panelY, panelH);
        renderInvitePanel(g, lobby, rightX, panelY, panelH, mouseX, mouseY, partialTick);
        renderButtons(g, lobby, mouseX, mouseY);
    }

    /**
     * The difficulties as a centered row under the title — selectable by the
     * party leader while the lobby is open, shown read-only otherwise.
     */
    private void renderDifficultyRow(GuiGraphics g, ArenaLobbyCache.Lobby lobby, int mouseX, int mouseY) {
        // Cleared every frame so old boxes cannot take clicks. The endless case and the empty-list
        // case return with the list still empty.
        difficultyHits.clear();
        int y = 50;
        if (lobby.types.stream().anyMatch(t -> t.endless && t.id.equals(lobby.arenaType))) {
            // Endless has no difficulty to choose — it only gets worse.
            g.drawCenteredString(this.font,
                    "\u00A78Difficulty: \u00A74\u00A7lENDLESS \u00A7r\u00A78\u2014 it only gets deeper.", this.width / 2, y, 0xFFFFFF);
            return;
        }
        if (lobby.difficulties.isEmpty()) return;

        // When canPick is false, nothing hovers and no hit boxes are added, so the row is
        // read-only.
        boolean canPick = lobby.isLeader && "LOBBY".equals(lobby.state);
        int gap = 6;
        // The total starts at -gap so that n buttons carry only n-1 gaps. For widths 40 and 50 it
        // gives -6 + 46 + 56 = 96.
        int totalW = -gap;
        int[] widths = new int[lobby.difficulties.size()];
        for (int i = 0; i < lobby.difficulties.size(); i++) {
            widths[i] = this.font.width(lobby.difficulties.get(i).label) + 10;
            totalW += widths[i] + gap;
        }
        int x = (this.width - totalW) / 2;
        for (int i = 0; i < lobby.difficulties.size(); i++) {
            ArenaLobbyCache.DifficultyEntry entry = lobby.difficulties.get(i);
            boolean selected = entry.id.equals(lobby.difficulty);
            // The hover test uses the inner fill (y-3 to y+11), but the stored hit box uses the
            // one-pixel-larger frame (y-4 to y+12).
            boolean hovered = canPick && mouseX >= x && mouseX < x + widths[i] && mouseY >= y - 3 && mouseY < y + 11;
            int back = selected ? 0xE0242018 : hovered ? 0xC01A1712 : 0x80000000;
            int frame = selected ? (0xFF000000 | TypeColors.brighten(ACCENT, 0.25F))
                    : hovered ? 0xFFE28B2E : (0xFF000000 | TypeColors.darken(ACCENT, 0.55F));
            g.fill(x - 1, y - 4, x + widths[i] + 1, y + 12, frame);
            g.fill(x, y - 3, x + widths[i], y + 11, back);
            g.drawCenteredString(this.font, (selected ? "\u00A7l" : "") + entry.label, x + widths[i] / 2, y, 0xFFFFFF);
            if (canPick) difficultyHits.add(new DifficultyHit(x, y - 4, x + widths[i], y + 12, entry.id));
            if (hovered) {
                // The hovered difficulty's tagline goes 24 pixels above the start button, which is
                // height - 86.
                g.drawCenteredString(this.font, "\u00A77" + entry.tagline, this.width / 2, startButtonBox()[1] - 24, 0xFFFFFF);
            }
            x += widths[i] + gap;
        }
    }

    private void renderTeamPanel(GuiGraphics g, ArenaLobbyCache.Lobby lobby, int x, int y, int h) {
        g.fill(x - 2, y - 2, x + PANEL_W + 2, y + h + 2, 0xFF000000 | TypeColors.darken(ACCENT, 0.5F));
        g.fill(x, y, x + PANEL_W, y + h, 0xE0100E14);
        g.drawString(this.font, "\u00A7l\u00A7eYOUR WARBAND \u00A77" + lobby.members.size() + "\u00A78/\u00A77" + lobby.maxTeamSize, x + 8, y + 6, 0xFFFFFF);
        int rowY = y + 22;
        // If not everyone fits, reserve room at the bottom for a "+N more" note.
        int panelFloor = y + h - 4;
        // Each member row is 34 pixels, room for the name plus the kinship bar; each pending
        // invite is ROW_H (16). The footer is reserved only when everything together would pass
        // panelFloor.
        int needed = lobby.members.size() * 34 + lobby.invited.size() * ROW_H;
        boolean overflows = rowY + needed > panelFloor;
        // Example with y=66 and h=248: panelFloor is 310. Six members and two invites need 236
        // from row 88, which overflows, so rowLimit becomes 300. All six members fit and end at
        // 292, while each invite would reach 308, so both are hidden.
        int rowLimit = overflows ? panelFloor - FOOTER_H : panelFloor;
        int hidden = 0;
        for (int i = 0; i < lobby.members.size(); i++) {
            String member = lobby.members.get(i);
            // Once a member does not fit, that member and all later ones are counted as hidden and
            // the member loop stops.
            if (rowY + 34 > rowLimit) { hidden += lobby.members.size() - i; break; }
            boolean isLeader = member.equals(lobby.leaderName);
            drawHead(g, member, x + 8, rowY - 1);
            g.drawString(this.font, (isLeader ? "\u00A76\u265B \u00A7f" : "\u00A77\u2694 \u00A7f") + member, x + 8 + HEAD + 4, rowY, 0xFFFFFF);
            // kinFor gives null when there is no kin entry for this member; that null is passed on
            // as is.
            KinshipBar.drawWithGift(g, this.font, kinFor(lobby, i, member), x + 8 + HEAD + 4, rowY, PANEL_W - 26);
            rowY += 34;
        }
        // Pending invites are listed below the members.
        for (String pending : lobby.invited) {
            // continue, not break, so every invite that does not fit adds to hidden.
            if (rowY + ROW_H > rowLimit) { hidden++; continue; }
            drawHead(g, pending, x + 8, rowY - 1);
            g.drawString(this.font, "\u00A78\u2709 " + pending + " \u00A78(invited...)", x + 8 + HEAD + 4, rowY, 0xFFFFFF);
            rowY += ROW_H;
        }
        if (hidden > 0) {
            // The note goes in the reserved footer strip just above panelFloor.
            g.drawString(this.font, "\u00A78+" + hidden + " more", x + 8 + HEAD + 4, panelFloor - FOOTER_H + 1, 0xFFFFFF);
        }
    }

    /** Kin entry for the member at {@code index}, verified by name. */
    private static com.telvivel.mod.combat.ArenaLobbyCache.KinEntry kinFor(
            com.telvivel.mod.combat.ArenaLobbyCache.Lobby lobby, int index, String member) {
        // kin is read as a list parallel to members by index; a missing list or one too short
        // gives null.
        if (lobby.kin == null || index >= lobby.kin.size()) return null;
        com.telvivel.mod.combat.ArenaLobbyCache.KinEntry entry = lobby.kin.get(index);
        // The name check rejects an entry when the kin list and the member list are out of step.
        return (entry != null && member.equals(entry.name)) ? entry : null;
    }

    private void renderInvitePanel(GuiGraphics g, ArenaLobbyCache.Lobby lobby, int x, int y, int h, int mouseX, int mouseY, float partialTick) {
        g.fill(x - 2, y - 2, x + PANEL_W + 2, y + h + 2, 0xFF000000 | TypeColors.darken(ACCENT, 0.5F));
        g.fill(x, y, x + PANEL_W, y + h, 0xE0100E14);
        // Can be zero or less when the team is full; the header only adds the slot note when it is
        // positive.
        int remaining = lobby.maxTeamSize - lobby.members.size();
        String header = "\u00A7l\u00A7eSUMMON ALLIES";
        if (lobby.isLeader && remaining > 0) {
            header += " \u00A7r\u00A77\u00A7o(" + remaining + " slot" + (remaining == 1 ? "" : "s") + " left)";
        }
        g.drawString(this.font, header, x + 8, y + 6, 0xFFFFFF);
        // Cleared before the early returns below, so non-leaders and full warbands are left with
        // no invite hit boxes.
        inviteHits.clear();

        if (!lobby.isLeader) {
            g.drawString(this.font, "\u00A78Only the leader invites.", x + 8, y + 22, 0xFFFFFF);
            return;
        }
        // Once the last slot fills, no more invites are offered.
        if (lobby.members.size() >= lobby.maxTeamSize) {
            g.drawString(this.font, "\u00A76\u2714 Your warband is full.", x + 8, y + 22, 0xFFFFFF);
            g.drawString(this.font, "\u00A78All " + lobby.maxTeamSize + " slots are filled \u2014 ready to march.", x + 8, y + 34, 0xFFFFFF);
            return;
        }
        g.fill(x + 6, y + 16, x + PANEL_W - 6, y + 30, 0xC0000000);
        g.fill(x + 6, y + 29, x + PANEL_W - 6, y + 30, 0x80000000 | TypeColors.darken(ACCENT, 0.2F));
        searchBox.render(g, mouseX, mouseY, partialTick);

        // The query is lowercased with Locale.ROOT and trimmed; an empty query matches every
        // invitable name, otherwise a name matches if it contains the query as a case-insensitive
        // substring.
        String query = searchBox.getValue().toLowerCase(Locale.ROOT).trim();
        List<String> matches = new ArrayList<>();
        for (String name : lobby.invitable) {
            if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)) continue;
            matches.add(name);
        }
        // Checked after filtering so that "nobody online" and "no match" give different messages.
        if (lobby.invitable.isEmpty()) {
            g.drawString(this.font, "\u00A78No one else is online.", x + 8, y + 38, 0xFFFFFF);
            return;
        }
        if (matches.isEmpty()) {
            // The echoed query is cut to 130 pixels so it stays inside the panel.
            g.drawString(this.font, "\u00A78No ally matches \"" + this.font.plainSubstrByWidth(query, 130) + "\".", x + 8, y + 38, 0xFFFFFF);
            return;
        }

        int rowY = y + 38;
        int shown = 0;
        for (String name : matches) {
            // When the next row would pass the panel floor, the rest are summarised instead. For
            // 20 matches with 12 shown it reads "… 8 more".
            if (rowY + ROW_H > y + h - 4) {
                int more = matches.size() - shown;
                g.drawString(this.font, "\u00A78\u2026 " + more + " more \u2014 refine your search", x + 8, rowY, 0xFFFFFF);
                break;
            }
            // Hover and hit box span rowY-2 to rowY+12, leaving a 4-pixel gap between 16-pixel
            // rows where clicks hit nothing.
            boolean hovered = mouseX >= x + 6 && mouseX < x + PANEL_W - 6 && mouseY >= rowY - 2 && mouseY < rowY + ROW_H - 4;
            g.fill(x + 6, rowY - 2, x + PANEL_W - 6, rowY + ROW_H - 4, hovered ? TypeColors.withAlpha(TypeColors.brighten(ACCENT, 0.2F), 90) : 0x50000000);
            drawHead(g, name, x + 10, rowY - 1);
            g.drawString(this.font, (hovered ? "\u00A7a+ \u00A7f" : "\u00A77+ \u00A7f") + name, x + 10 + HEAD + 4, rowY, 0xFFFFFF);
            inviteHits.add(new InviteHit(x + 6, rowY - 2, x + PANEL_W - 6, rowY + ROW_H - 4, name));
            rowY += ROW_H;
            shown++;
        }
    }

    /** Draws the player's face when they are in the tab list; nothing otherwise. */
    private void drawHead(GuiGraphics g, String name, int x, int y) {
        // Nothing is drawn without a live connection, or when the name has no tab-list entry.
        if (this.minecraft == null || this.minecraft.getConnection() == null) return;
        PlayerInfo info = this.minecraft.getConnection().getPlayerInfo(name);
        if (info != null) PlayerFaceRenderer.draw(g, info.getSkin(), x, y, HEAD);
    }

    private void renderButtons(GuiGraphics g, ArenaLobbyCache.Lobby lobby, int mouseX, int mouseY) {
        int[] start = startButtonBox();
        int[] leave = leaveButtonBox();
        // The arena's toll — the leader pays, but everyone sees it, and a
        // held pass shows it as free.
        if ("LOBBY".equals(lobby.state) && (lobby.startCost > 0 || lobby.passHeld)) {
            // The amount uses %,d with Locale.ROOT, so 12500 shows as "12,500".
            String toll = lobby.passHeld
                    ? "\u00A76Toll: \u00A7aFREE \u00A78\u2014 already settled"
                    : "\u00A76Toll: \u00A7e$" + String.format(java.util.Locale.ROOT, "%,d", lobby.startCost)
                    + (lobby.isLeader ? " \u00A78\u2014 taken when you start" : " \u00A78\u2014 the leader pays on start");
            g.drawCenteredString(this.font, toll, this.width / 2, start[1] - 13, 0xFFFFFF);
        }
        if ("FORGING".equals(lobby.state)) {
            // The pulse swings between 0 and 1 about every 1.4 seconds (2π × 220 ms), so the alpha
            // runs from 150 to 255.
            float pulse = 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 220.0F);
            int color = TypeColors.withAlpha(0xFFAA33, (int) (150 + 105 * pulse));
            g.drawCenteredString(this.font, "\u00A76\u00A7l\u2692 FORGING THE ARENA...", this.width / 2, start[1] + 7, color);
        } else if ("RUNNING".equals(lobby.state)) {
            g.drawCenteredString(this.font, "\u00A7c\u00A7l\u2694 THE BATTLE RAGES", this.width / 2, start[1] + 7, 0xFFFFFF);
        } else if (lobby.isLeader) {
            // The start button is drawn for the leader in any state other than FORGING or RUNNING;
            // mouseClicked also requires LOBBY before sending START.
            boolean hovered = inside(start, mouseX, mouseY);
            float pulse = 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 300.0F);
            int border = hovered ? TypeColors.withAlpha(0x4CFF4C, (int) (170 + 85 * pulse)) : (0xFF000000 | TypeColors.darken(0x3CB043, 0.2F));
            g.fill(start[0] - 2, start[1] - 2, start[2] + 2, start[3] + 2, border);
            g.fill(start[0], start[1], start[2], start[3], 0xE0102810);
            g.drawCenteredString(this.font, "\u00A7a\u00A7l\u25B6 START THE SIEGE", this.width / 2, start[1] + 7, 0xFFFFFF);
        } else {
            g.drawCenteredString(this.font, "\u00A77Waiting for \u00A7e" + lobby.leaderName + "\u00A77 to start...", this.width / 2, start[1] + 7, 0xFFFFFF);
        }

        boolean leaveHovered = inside(leave, mouseX, mouseY);
        g.fill(leave[0] - 1, leave[1] - 1, leave[2] + 1, leave[3] + 1, leaveHovered ? 0xFFAA3333 : 0xFF461818);
        g.fill(leave[0], leave[1], leave[2], leave[3], 0xE0180E0E);
        g.drawCenteredString(this.font, "\u00A7cLeave Team", this.width / 2, leave[1] + 5, 0xFFFFFF);
    }

    private int[] startButtonBox() {
        int w = 180, h = 22;
        // Boxes are {x1, y1, x2, y2}, centred horizontally and anchored 62 pixels above the bottom
        // edge; the leave box is anchored 32 pixels above it.
        return new int[]{(this.width - w) / 2, this.height - 62, (this.width + w) / 2, this.height - 62 + h};
    }

    private int[] leaveButtonBox() {
        int w = 100, h = 16;
        return new int[]{(this.width - w) / 2, this.height - 32, (this.width + w) / 2, this.height - 32 + h};
    }

    /**
     * Half-open test: the right and bottom edges are outside the box.
     */
    private static boolean inside(int[] box, double x, double y) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; checks run in order (start, leave, invites,
        // difficulties) and the first hit returns true.
        if (button == 0) {
            ArenaLobbyCache.Lobby lobby = ArenaLobbyCache.lobby;
            if (lobby.isLeader && "LOBBY".equals(lobby.state) && inside(startButtonBox(), mouseX, mouseY)) {
                TelviVelNetwork.sendToServer(new C2S_ArenaActionPacket("START", ""));
                return true;
            }
            if (inside(leaveButtonBox(), mouseX, mouseY)) {
                TelviVelNetwork.sendToServer(new C2S_ArenaActionPacket("LEAVE", ""));
                // The screen closes locally right after sending LEAVE, without waiting for any
                // reply.
                onClose();
                return true;
            }
            // These boxes come from the last rendered frame, so only rows that were visible can be
            // clicked.
            for (InviteHit hit : inviteHits) {
                if (mouseX >= hit.x1() && mouseX < hit.x2() && mouseY >= hit.y1() && mouseY < hit.y2()) {
                    TelviVelNetwork.sendToServer(new C2S_ArenaActionPacket("INVITE", hit.name()));
                    return true;
                }
            }
            for (DifficultyHit hit : difficultyHits) {
                if (mouseX >= hit.x1() && mouseX < hit.x2() && mouseY >= hit.y1() && mouseY < hit.y2()) {
                    TelviVelNetwork.sendToServer(new C2S_ArenaActionPacket("DIFFICULTY", hit.id()));
                    return true;
                }
            }
        }
        // Other buttons and unmatched clicks go to Screen, which routes them to registered widgets
        // such as the search box.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single-player while the lobby is open.
        return false;
    }
}
