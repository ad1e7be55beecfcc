/*
 * Lets a player pick the guest for a casino station from server-supplied data: the current guest,
 * a debounced name search and a scrollable list of matches. All visible text comes by index from
 * the `words` list of the latest `GuestList`. The `show` method swaps a fresh list into an open
 * screen, so search replies update in place. Typing stamps a time, and `tick` sends the search
 * once the field has been still for long enough. Clicks send numbered `Act` packets for picking a
 * row, clearing the guest or going in.
 */
package com.telvivel.mod.casino;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.primeapi.mod.casino.net.CasinoNet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Screen for choosing the guest at a casino station: shows the current guest, a name search and the
 * matching players, and sends the choice to the server. */
final class GuestScreen extends Screen {
    /**
     * Pixel layout of the panel. Rows are 20 px apart with a 16 px face, and 7 rows show at once.
     */
    private static final int W = 300, H = 262, PAD = 12, ROW = 20, FACE = 16, ROWS = 7,
            BUTTON_H = 20;

    private static final int GOLD = 0xFFC9A227, GOLD_HI = 0xFFF2D27A, PALE = 0xFFE8E0F0,
            DIM = 0xFF8C7FA0, PINK = 0xFFFF4FD8, CYAN = 0xFF29E3FF, GLASS = 0xF0120A1E,
            ROW_LIT = 0x40C9A227, FIELD = 0xFF1E1230;

    /** Profiles built from search results, cached per player id so each skin is requested once. */
    private static final Map<UUID, GameProfile> PROFILES = new HashMap<>();

    /** How long the field has to be still before it spends a search on the network. */
    private static final double TYPING_PAUSE = 0.25;

    /**
     * Not final, because `show` replaces it with each newer list from the server while the screen
     * stays open.
     */
    private CasinoNet.GuestList list;
    private EditBox search;
    /**
     * The last query sent to the server. It is also the text the field is restored to when `init`
     * runs again.
     */
    private String sent = "";
    /**
     * A value of −1 means there is no unsent edit waiting for the typing pause.
     */
    private double typedAt = -1;
    private int scroll;
    private int left, top;

    private GuestScreen(CasinoNet.GuestList list) {
        super(Component.literal(list.words().get(0)));
        this.list = list;
    }

    /** Open this book, or turn a newer one onto the page that is already open. */
    static void show(CasinoNet.GuestList list) {
        // A list that arrives while another screen is up opens this screen only if `list.open()`
        // is set. An already open `GuestScreen` just takes the new data, keeping its field and
        // scroll state.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof GuestScreen open) {
            open.list = list;
        } else if (list.open()) {
            mc.setScreen(new GuestScreen(list));
        }
    }

    private String word(int index) {
        return list.words().get(index);
    }

    @Override
    protected void init() {
        // Runs on every resize as well as on first opening, so the panel is re-centred and the
        // field is rebuilt.
        left = (width - W) / 2;
        top = (height - H) / 2;
        search = new EditBox(font, left + PAD + 4, searchY() + 4, W - 2 * PAD - 8, 12,
                Component.literal(word(4)));
        search.setBordered(false);
        search.setMaxLength(16);
        // The value is restored before the responder is attached. Setting the text therefore does
        // not count as typing or send a fresh search.
        search.setValue(sent);
        search.setResponder(text -> typedAt = SlotView.clock());
        addRenderableWidget(search);
        setInitialFocus(search);
    }

    private int guestY() {
        return top + 48;
    }

    private int searchY() {
        return top + 84;
    }

    private int listY() {
        return top + 118;
    }

    private int buttonY() {
        return top + H - PAD - BUTTON_H;
    }

    @Override
    public void tick() {
        String text = search.getValue();
        // Sends at most one search per pause. Each keystroke resets `typedAt`, so only the text
        // that has been still for `TYPING_PAUSE` on the slot clock goes out. Results reset the
        // list to its top.
        if (typedAt >= 0 && SlotView.clock() - typedAt >= TYPING_PAUSE && !text.equals(sent)) {
            sent = text;
            typedAt = -1;
            scroll = 0;
            PacketDistributor.sendToServer(new CasinoNet.GuestSearch(list.core(), text));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0x90000000);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, GOLD);
        g.fill(left, top, left + W, top + H, GLASS);
        int c = left + W / 2;

        g.drawCenteredString(font, word(0), c, top + 8, PINK);
        List<FormattedCharSequence> about = font.split(Component.literal(word(1)), W - 2 * PAD);
        // The description is wrapped to the panel width, and only its first two lines are drawn.
        for (int i = 0; i < Math.min(2, about.size()); i++) {
            g.drawString(font, about.get(i), left + PAD, top + 22 + i * 10, DIM, false);
        }

        // The current guest.
        int gy = guestY();
        g.drawString(font, word(2), left + PAD, gy - 2, GOLD_HI, false);
        CasinoNet.GuestList.Found guest = list.guest();
        // An empty id means no guest is set. In that case a plain line of text replaces the face
        // and the clear button.
        if (guest.id().isEmpty()) {
            g.drawString(font, word(3), left + PAD + FACE / 4, gy + 14,
                    PALE, false);
        } else {
            player(g, guest, left + PAD + FACE / 4, gy + 10, PALE);
            boolean clearHover = clearHit(mouseX, mouseY);
            button(g, clearX(), gy + 9, clearW(), 16,
                    word(7), clearHover, false);
        }

        // The field.
        int sy = searchY();
        g.fill(left + PAD - 1, sy - 1, left + W - PAD + 1, sy + 19, GOLD);
        g.fill(left + PAD, sy, left + W - PAD, sy + 18, FIELD);
        // This screen does not call `super.render`, so the registered field has to be drawn here,
        // after its backing box.
        search.render(g, mouseX, mouseY, partial);
        if (search.getValue().isEmpty()) {
            g.drawString(font, word(4), left + PAD + 10, sy + 5, DIM, false);
        }
        g.drawString(font, word(8), left + PAD, sy + 22, DIM, false);

        // The names.
        List<CasinoNet.GuestList.Found> found = list.found();
        int ly = listY();
        if (found.isEmpty()) {
            // A blank query shows nothing at all, so the no-matches text appears only after a real
            // search came back empty.
            if (!list.query().isBlank()) {
                g.drawCenteredString(font, word(5), c, ly + 30, DIM);
            }
        } else {
            // Keeps the scroll position within 0 to size − 7. When there are fewer than 7 matches,
            // the negative upper bound is raised back to 0.
            scroll = Math.max(0, Math.min(scroll, found.size() - ROWS));
            for (int i = 0; i < Math.min(ROWS, found.size() - scroll); i++) {
                CasinoNet.GuestList.Found f = found.get(scroll + i);
                int ry = ly + i * ROW;
                boolean hover = rowHit(mouseX, mouseY, i);
                // The hovered row gets a stronger highlight than the current guest's row, and the
                // current guest's name is drawn in the brighter gold.
                boolean here = f.id().equals(guest.id());
                if (hover || here) {
                    g.fill(left + PAD, ry, left + W - PAD, ry + ROW - 2, hover ? ROW_LIT : 0x20C9A227);
                }
                player(g, f, left + PAD + 4, ry + 1, here ? GOLD_HI : PALE);
            }
            if (found.size() > ROWS) {
                int track = ROWS * ROW - 2;
                // The thumb is proportional to the share of rows visible, with a minimum of 12 px.
                // For example, with 20 matches the track is 138 px, the thumb is 138 × 7 / 20 = 48
                // px, and at the maximum scroll of 13 the thumb sits at 90 × 13 / 13 = 90, ending
                // exactly at the track's end.
                int bar = Math.max(12, track * ROWS / found.size());
                int at = (track - bar) * scroll / Math.max(1, found.size() - ROWS);
                g.fill(left + W - PAD - 3, ly, left + W - PAD - 1, ly + track, 0x40FFFFFF);
                g.fill(left + W - PAD - 3, ly + at, left + W - PAD - 1, ly + at + bar, GOLD);
            }
        }

        button(g, c - 60, buttonY(), 120, BUTTON_H,
                word(6), goInHit(mouseX, mouseY), true);
    }

    /** Draws a player's face with the name beside it, and a dot when they are online. */
    private void player(GuiGraphics g, CasinoNet.GuestList.Found guest, int x, int y, int color) {
        PlayerFaceRenderer.draw(g, skin(guest), x, y, FACE);
        g.drawString(font, guest.name(), x + FACE + 6, y + (FACE - 8) / 2, color, false);
        if (guest.online()) {
            // The online dot sits 5 px after the end of the name and is vertically centred on the
            // name text.
            int dot = x + FACE + 6 + font.width(guest.name()) + 5;
            g.fill(dot, y + (FACE - 8) / 2 + 2, dot + 4, y + (FACE - 8) / 2 + 6, CYAN);
        }
    }

    /** The skin of a connected player if known, otherwise one built from the sent texture, or the
     * default skin when there is none. */
    private PlayerSkin skin(CasinoNet.GuestList.Found guest) {
        UUID id;
        try {
            // An id that does not parse as a UUID falls back to a default skin, without looking up
            // a connection or the cache.
            id = UUID.fromString(guest.id());
        } catch (IllegalArgumentException bogus) {
            return DefaultPlayerSkin.get(new UUID(0, 0));
        }
        Minecraft mc = Minecraft.getInstance();
        // A player known to the current connection supplies their own skin. A list entry with no
        // texture data gets the default skin for its id.
        PlayerInfo online = mc.getConnection() == null ? null
                : mc.getConnection().getPlayerInfo(id);
        if (online != null) {
            return online.getSkin();
        }
        if (guest.skin().isEmpty()) {
            return DefaultPlayerSkin.get(id);
        }
        // The first profile built for an id is reused on every frame. Its texture property carries
        // a null signature when none was sent.
        GameProfile profile = PROFILES.computeIfAbsent(id, key -> {
            GameProfile made = new GameProfile(key, guest.name());
            made.getProperties().put("textures", new Property("textures", guest.skin(),
                    guest.signature().isEmpty() ? null : guest.signature()));
            return made;
        });
        return mc.getSkinManager().getInsecureSkin(profile);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean hot, boolean main) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, hot ? GOLD_HI : GOLD);
        // The main button uses the brown palette and secondary ones use purple. Hovering lightens
        // both the fill and the border.
        g.fill(x, y, x + w, y + h, main ? (hot ? 0xFF5A3A0A : 0xFF3A2408) : (hot ? 0xFF3A1A3A : 0xFF24122A));
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, main ? GOLD_HI : PALE);
    }

    // ---------------- hit tests ----------------

    private int clearW() {
        return font.width(word(7)) + 12;
    }

    private int clearX() {
        return left + W - PAD - clearW();
    }

    private boolean clearHit(double mx, double my) {
        int y = guestY() + 9;
        // Requires a current guest, matching `render`, which only draws the clear button when a
        // guest is set.
        return !list.guest().id().isEmpty()
                && mx >= clearX() && mx < clearX() + clearW() && my >= y && my < y + 16;
    }

    private boolean rowHit(double mx, double my, int i) {
        int y = listY() + i * ROW;
        return mx >= left + PAD && mx < left + W - PAD && my >= y && my < y + ROW - 2;
    }

    private boolean goInHit(double mx, double my) {
        int x = left + W / 2 - 60;
        int y = buttonY();
        return mx >= x && mx < x + 120 && my >= y && my < y + BUTTON_H;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // The go-in button sends action 3 and closes the screen. Clearing sends action 2 and
            // leaves the screen open for the updated list.
            if (goInHit(mx, my)) {
                act(3, 0, 0);
                onClose();
                return true;
            }
            if (clearHit(mx, my)) {
                act(2, 0, 0);
                return true;
            }
            List<CasinoNet.GuestList.Found> found = list.found();
            for (int i = 0; i < Math.min(ROWS, found.size() - scroll); i++) {
                if (rowHit(mx, my, i)) {
                    CasinoNet.GuestList.Found guest = found.get(scroll + i);
                    // Choosing a row sends action 1 with the player's UUID split into its high and
                    // low 64 bits. A row whose id does not parse still consumes the click but
                    // sends nothing.
                    try {
                        UUID id = UUID.fromString(guest.id());
                        act(1, id.getMostSignificantBits(),
                                id.getLeastSignificantBits());
                        return true;
                    } catch (IllegalArgumentException bogus) {
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void act(int action, long most, long least) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
        PacketDistributor.sendToServer(new CasinoNet.Act(list.core(), action, most, least));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Moves one row per scroll event whatever its size: scrolling up (positive `dy`) lowers
        // the index. The result is clamped to the same range that `render` enforces.
        scroll = Math.max(0, Math.min(
                Math.max(0, list.found().size() - ROWS), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The backdrop is drawn in render() itself.
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
