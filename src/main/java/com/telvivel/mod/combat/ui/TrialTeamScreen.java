/*
 * Client-side party screen for the Trainer Trial that rebuilds itself from a server JSON snapshot
 * and sends the player's choices back as string actions. apply parses the snapshot into the shared
 * fields: party flags, size cap, and the member, nearby and kinship lists. init turns those fields
 * into invite and action buttons, and render draws the panel, party roster and column headers from
 * the same fields. Each apply call replaces the lists wholesale and, once the screen is open,
 * rebuilds every widget, so the fields are always set before init or render read them.
 */
package com.telvivel.mod.combat.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.network.C2S_TrialActionPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Trainer Trial party screen. Shows the current party (up to {@link #max} members, each with
 * a KinshipBar meter), invite buttons for nearby players, and the start / solo / leave actions.
 * State arrives from the server as JSON via {@link #apply(String)}.
 */
public class TrialTeamScreen extends Screen {

    /**
     * True when the snapshot says the player is in a party; together with leader it picks which
     * main action button init shows.
     */
    private boolean inParty;
    private boolean leader;
    /**
     * Party size cap, 3 only until the first snapshot sets it; it bounds both the invite buttons
     * and the open-slot rows.
     */
    private int max = 3;
    private final List<String> members = new ArrayList<>();
    private final List<String> nearby = new ArrayList<>();
    // Parallel to members; an entry only applies when its name matches the member at that index.
    private final List<ArenaLobbyCache.KinEntry> kin = new ArrayList<>();

    public TrialTeamScreen(String json) {
        super(Component.literal("The Trainer Trial"));
        // Runs before the screen has a Minecraft instance, so apply only fills the fields here and
        // init builds the widgets once the screen opens.
        apply(json);
    }

    public void apply(String json) {
        // The lists are emptied before parsing so a new snapshot never appends to an old one. If
        // parsing throws partway, the catch below keeps whatever was read so far: earlier fields
        // and list entries hold new values, later booleans and max keep their old ones, and lists
        // not yet reached stay empty.
        members.clear();
        nearby.clear();
        kin.clear();
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            inParty = root.get("inParty").getAsBoolean();
            leader = root.get("leader").getAsBoolean();
            max = root.get("max").getAsInt();
            JsonArray m = root.getAsJsonArray("members");
            for (int i = 0; i < m.size(); i++) members.add(m.get(i).getAsString());
            JsonArray n = root.getAsJsonArray("nearby");
            for (int i = 0; i < n.size(); i++) nearby.add(n.get(i).getAsString());
            // Only kin, and each row's gift, are optional. members, nearby and the other kin
            // fields are read unconditionally, so leaving one out throws and the exception is
            // swallowed.
            if (root.has("kin")) {
                JsonArray k = root.getAsJsonArray("kin");
                for (int i = 0; i < k.size(); i++) {
                    JsonObject row = k.get(i).getAsJsonObject();
                    ArenaLobbyCache.KinEntry e = new ArenaLobbyCache.KinEntry();
                    e.name = row.get("name").getAsString();
                    e.tier = row.get("tier").getAsString();
                    e.next = row.get("next").getAsString();
                    e.pct = row.get("pct").getAsInt();
                    e.value = row.get("value").getAsInt();
                    e.self = row.get("self").getAsBoolean();
                    if (row.has("gift")) e.gift = row.get("gift").getAsString();
                    kin.add(e);
                }
            }
        } catch (Exception ignored) {}
        // rebuildWidgets clears the widgets and runs init again so the buttons match the new
        // state; before the screen opens, minecraft is still null and init runs on its own later.
        if (minecraft != null) rebuildWidgets();
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int panelTop = height / 2 - 82;

        // Nearby invite buttons down the right column.
        int bx = cx + 12;
        int by = panelTop + 58;
        for (String name : nearby) {
            // No invites are offered once the party is full, for example max 3 with 3 members.
            if (members.size() >= max) break;
            // Buttons are 16 tall and 19 apart, starting at panelTop + 58, so rows at +58, +77 and
            // +96 fit; a fourth would end at +131, past +128, so at most three nearby players get
            // a button.
            if (by + 16 > panelTop + 128) break;
            addRenderableWidget(Button.builder(
                            Component.literal("§dInvite §f" + name),
                            b -> TelviVelNetwork.sendToServer(
                                    new C2S_TrialActionPacket("invite:" + name)))
                    .bounds(bx, by, 108, 16).build());
            by += 19;
        }

        int left = cx - 120;
        int buttonY = panelTop + 132;
        // Only a party leader may start; a player not in a party gets the solo action instead.
        if (inParty && leader) {
            addRenderableWidget(Button.builder(
                            Component.literal("§5§lBEGIN THE TRIAL §7(party of " + members.size() + ")"),
                            b -> {
                                // Sends the action and closes at once, without waiting for any
                                // reply.
                                TelviVelNetwork.sendToServer(new C2S_TrialActionPacket("start"));
                                onClose();
                            })
                    .bounds(left, buttonY, 240, 20).build());
        } else if (!inParty) {
            addRenderableWidget(Button.builder(
                            Component.literal("§5§lDESCEND ALONE"),
                            b -> {
                                TelviVelNetwork.sendToServer(new C2S_TrialActionPacket("solo"));
                                onClose();
                            })
                    .bounds(left, buttonY, 240, 20).build());
        } else {
            // A party member who is not the leader gets a button with a no-op action that serves
            // only as a status line.
            addRenderableWidget(Button.builder(
                            Component.literal("§8Waiting on your leader to begin..."),
                            b -> {})
                    .bounds(left, buttonY, 240, 20).build());
        }

        int row2 = buttonY + 24;
        // Leave keeps the screen open. When in a party, Close shares the row with Leave; otherwise
        // Close spans the full 240 width.
        if (inParty) {
            addRenderableWidget(Button.builder(Component.literal("§cLeave Party"),
                            b -> TelviVelNetwork.sendToServer(new C2S_TrialActionPacket("leave")))
                    .bounds(left, row2, 117, 18).build());
            addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                    .bounds(cx + 3, row2, 117, 18).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                    .bounds(left, row2, 240, 18).build());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first, so the panel and text are painted on top of the background that super.render
        // produced; the widgets are drawn again over the panel below.
        super.render(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int panelTop = height / 2 - 82;
        // Panel fill plus top and bottom rules:
        g.fill(cx - 132, panelTop - 12, cx + 132, panelTop + 182, 0xE0100816);
        // One-pixel accent lines along the panel's top and bottom edges; the panel is 264 wide, 12
        // more on each side than the 240-wide buttons.
        g.fill(cx - 132, panelTop - 12, cx + 132, panelTop - 11, 0xFF7B2FBE);
        g.fill(cx - 132, panelTop + 181, cx + 132, panelTop + 182, 0xFF7B2FBE);
        // Widgets are drawn again here so they appear over the panel fill just painted.
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(font, "§5§lTHE TRAINER TRIAL", cx, panelTop, 0xFFFFFF);
        g.drawCenteredString(font, "§7All eighteen Sovereigns, back to back.", cx, panelTop + 14, 0xFFFFFF);
        g.drawCenteredString(font, "§8The gauntlet takes parties of up to §d" + max + "§8.", cx, panelTop + 26, 0xFFFFFF);

        // Left column: the party, with the kinship meters under each member.
        g.drawString(font, "§d§lYOUR PARTY", cx - 120, panelTop + 44, 0xFFFFFF);
        if (members.isEmpty()) {
            g.drawString(font, "§8Just you, so far.", cx - 120, panelTop + 58, 0xFFFFFF);
            // With max 3 this reads "up to 2 others", counting the viewer as one slot.
            g.drawString(font, "§8Invite up to " + (max - 1) + " others -", cx - 120, panelTop + 70, 0xFFFFFF);
            g.drawString(font, "§8or descend alone.", cx - 120, panelTop + 82, 0xFFFFFF);
        } else {
            int y = panelTop + 58;
            for (int i = 0; i < members.size(); i++) {
                // The first member gets a different marker from the rest.
                g.drawString(font, (i == 0 ? "§6✦ §f" : "§5• §f") + members.get(i),
                        cx - 120, y, 0xFFFFFF);
                KinshipBar.draw(g, font, kinFor(i, members.get(i)), cx - 120, y);
                // Each member row takes 24 pixels to leave room for the kinship meter drawn from
                // the same y, while open slots take only 12. For example, max 3 with one member
                // gives one 24-pixel row, then two open slots.
                y += 24;
            }
            // Starts at members.size(), so no open slots are drawn when the list already holds max
            // or more.
            for (int i = members.size(); i < max; i++) {
                g.drawString(font, "§8• (open slot)", cx - 120, y, 0xFFFFFF);
                y += 12;
            }
        }

        // Right column: the invite column header.
        g.drawString(font, "§d§lWITHIN EARSHOT", cx + 12, panelTop + 44, 0xFFFFFF);
        // The message sits at panelTop + 58, where the first invite button would otherwise be.
        if (nearby.isEmpty()) {
            g.drawString(font, "§8Nobody close by.", cx + 12, panelTop + 58, 0xFFFFFF);
        }
    }

    /**
     * Returns the kin entry at the same index only if its name equals the member's. A shorter kin
     * list, a null entry or a name mismatch all yield null, so a misaligned list never shows
     * another member's meter.
     */
    private ArenaLobbyCache.KinEntry kinFor(int index, String member) {
        if (index >= kin.size()) return null;
        ArenaLobbyCache.KinEntry e = kin.get(index);
        if (e == null || !member.equals(e.name)) return null;
        return e;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
