/*
 * Builds a client-side screen from the server's PC view packet: the constructor and accept store
 * the view and rebuild one Pokemon per entry, init lays out an info column, the wallpaper box and,
 * only when the connection has the party channel, a party column, and render draws them before any
 * overlay. Mouse input follows a fixed priority: an open confirmation, then the options menu, then
 * a held Guardian, then the sort button, box arrows, party places and box cells. Box turns,
 * sorting and deletion go to the server as action packets, and party moves go as party requests.
 * Replies come back through accept and the party state. menuFor, confirmFor and heldId are modes
 * that the input handlers only open one at a time.
 */
package com.telvivel.mod.guardian;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Guardian PC -- a PC-style screen built from the player's Guardians: an info
 * column, a box drawn with Pixelmon's PC wallpaper, sprites and selection
 * bracket, and, when the server supports it, a Guardian Party column.
 */
public final class GuardianPCScreen extends Screen {

    /**
     * Both textures are read as 256x256 sheets by the blit calls below; only the top-left BOX_W x
     * BOX_H of the wallpaper is drawn, and the selection bracket is cut from RESOURCES at v =
     * BRACKET_V.
     */
    private static final ResourceLocation WALLPAPER = ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/gui/pc/wallpapers/default.png");
    private static final ResourceLocation RESOURCES = ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/gui/pc/resources.png");

    /** The box area within the 256x256 wallpaper. */
    private static final int BOX_W = 206;
    private static final int BOX_H = 213;
    /**
     * Cell i sits at column i % COLS and row i / COLS from the grid origin GRID_X, GRID_Y inside
     * the box; six columns by five rows gives 30 cells per box.
     */
    private static final int GRID_X = 13;
    private static final int GRID_Y = 41;
    private static final int CELL_W = 30;
    private static final int CELL_H = 26;
    private static final int COLS = 6;
    private static final int ROWS = 5;

    /**
     * Hit areas of the wallpaper's box-turn arrows, measured from boxLeft and top; nothing here
     * draws them, they are only tested in mouseClicked, so they must line up with the artwork.
     */
    private static final int ARROW_Y = 186;
    private static final int ARROW_H = 24;
    private static final int LEFT_ARROW_X = 2;
    private static final int RIGHT_ARROW_X = 144;
    private static final int ARROW_W = 15;

    /**
     * Source rectangle of the selected-Pokemon bracket in RESOURCES, drawn over the lead's cell.
     */
    private static final int BRACKET_V = 30;
    private static final int BRACKET_W = 29;
    private static final int BRACKET_H = 28;
    private static final int SPRITE = 32;
    /** The full sprite for a held/dragged Guardian. */
    private static final int PORTRAIT = 32;

    private static final int INFO_W = 150;
    /** The Guardian Party column width. */
    private static final int PARTY_W = 44;
    /**
     * Party places start PARTY_TOP below top and are PARTY_PLACE apart; each band is two pixels
     * shorter, so the gap between places hits nothing. Place 2, for example, spans top + 80 up to
     * top + 108.
     */
    private static final int PARTY_TOP = 20;
    private static final int PARTY_PLACE = 30;
    private static final int GAP = 8;

    /**
     * Height of the sort button in the left column, and the options menu's width and row height.
     */
    private static final int SORT_H = 16;
    private static final int MENU_W = 84;
    private static final int MENU_ROW = 14;

    /**
     * Size of the centred delete confirmation; its Delete button geometry is repeated in
     * mouseClicked.
     */
    private static final int CONFIRM_W = 190;
    private static final int CONFIRM_H = 70;

    /**
     * ARGB colours with alpha in the top byte, used for outlines and the translucent panel and
     * notice backgrounds.
     */
    private static final int GOLD = 0xFFE0B040;
    private static final int PANEL = 0xE0141018;
    private static final int NOTICE = 0xF0201A10;

    /**
     * The latest view from the server; the box number, sort, total and entries all come from it,
     * and box entries are addressed by their position in its entries list.
     */
    private S2C_GuardianPCPacket view;
    /** The rebuilt Pokemon for each entry of the current view. */
    private final List<Pokemon> shown = new ArrayList<>();
    /**
     * The server's selected Guardian rebuilt from selectedNbt; null when that tag is empty or
     * unreadable, and used as the lead only when the party front is unknown.
     */
    private Pokemon namedLead;
    /**
     * Screen-space origins computed in init: left is the info column, top is shared by all three
     * columns, and boxLeft and partyLeft follow at GAP spacing.
     */
    private int left;
    private int top;
    private int boxLeft;
    private int partyLeft;
    /** false when the connection has no Guardian Party channel. */
    private boolean party;
    /** The Guardian being moved, and where it was picked up. */
    private UUID heldId;
    /**
     * Sprite drawn under the cursor while heldId is set; it may be null when the Guardian could
     * not be rebuilt, in which case nothing follows the cursor but the hold still works.
     */
    private Pokemon heldPokemon;
    /**
     * Decides whether dropping on the box removes the Guardian from the party (see setDown).
     */
    private boolean heldFromParty;
    /**
     * Cursor position at pick-up, used by mouseReleased to tell a drag from a click.
     */
    private int pickX;
    private int pickY;

    /**
     * Index into shown and view.entries of the entry whose options menu is open, or -1; menuX and
     * menuY hold the clamped top-left corner of that menu.
     */
    private int menuFor = -1;
    private int menuX;
    private int menuY;
    /**
     * Index of the entry awaiting delete confirmation, or -1.
     */
    private int confirmFor = -1;

    public GuardianPCScreen(S2C_GuardianPCPacket view) {
        super(Component.literal("Guardian PC"));
        // GuardianPartyState.clear() is called before the first view is taken in. The constructor
        // runs before init, so party is still false here and accept sends no party request; init
        // sends the first one.
        GuardianPartyState.clear();
        accept(view);
    }

    /** Called again whenever the server resends the PC view. */
    public void accept(S2C_GuardianPCPacket view) {
        // An open menu or confirmation holds an index into the old view, so both are closed when a
        // new view arrives.
        this.view = view;
        this.menuFor = -1;
        this.confirmFor = -1;
        // shown is rebuilt in step with view.entries(), so index i of one matches index i of the
        // other; unreadable entries stay in as null to keep that pairing.
        shown.clear();
        for (S2C_GuardianPCPacket.Entry entry : view.entries()) {
            shown.add(pokemon(entry.nbt()));
        }
        namedLead = view.selectedNbt().isEmpty() ? null : pokemon(view.selectedNbt());
        // A held Guardian is dropped as well, without sending anything.
        heldId = null;
        // After a resend, the party column is refreshed by asking the server for it again.
        if (party) {
            ask(C2S_GuardianPartyPacket.ASK, NIL, 0);
        }
    }

    /** Rebuilds a Pokemon from its NBT; needs the client level's registries, null without them or on failure. */
    public static Pokemon pokemon(CompoundTag nbt) {
        var mc = Minecraft.getInstance();
        // Without a client level there are no registries to resolve the tag against, so nothing is
        // rebuilt.
        if (mc.level == null) {
            return null;
        }
        HolderLookup.Provider access = mc.level.registryAccess();
        try {
            // The tag is copied before the factory reads it, so the caller's tag is left as it
            // was; any runtime failure while parsing yields null, which callers draw as an empty
            // or unreadable cell.
            return PokemonFactory.create(nbt.copy(), access);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void init() {
        var mc = Minecraft.getInstance();
        // The party column and every party request depend on the connection having registered the
        // party packet type; init runs again on resize, so this is checked again then.
        party = mc.getConnection() != null && mc.getConnection().hasChannel(C2S_GuardianPartyPacket.TYPE);

        // Centres the whole layout. On a 640-wide screen with the party column, total = 150 + 8 +
        // 206 + 8 + 44 = 416, so left = 112, boxLeft = 270 and partyLeft = 484; without it, total
        // is 364 and left is 138.
        int total = INFO_W + GAP + BOX_W + (party ? GAP + PARTY_W : 0);
        left = (width - total) / 2;
        top = (height - BOX_H) / 2;
        boxLeft = left + INFO_W + GAP;
        partyLeft = boxLeft + BOX_W + GAP;

        if (party) {
            ask(C2S_GuardianPartyPacket.ASK, NIL, 0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderInfo(g, mouseX, mouseY);
        // Box hover is only tracked when no menu, confirmation or held Guardian is active; the
        // party column still highlights under a held Guardian, showing the place it would be set
        // down in.
        int hoveredBox = menuFor < 0 && confirmFor < 0 && heldId == null ? entryAt(mouseX, mouseY) : -1;
        renderBox(g, hoveredBox);
        int hoveredParty = party && menuFor < 0 && confirmFor < 0 ? partyPlaceAt(mouseX, mouseY) : -1;
        if (party) {
            renderParty(g, hoveredParty);
        }

        // Only one overlay is drawn per frame, in the same priority mouseClicked uses: menu,
        // confirmation, held sprite, then a tooltip for a box cell or else for a party place.
        if (menuFor >= 0) {
            renderMenu(g, mouseX, mouseY);
        } else if (confirmFor >= 0) {
            renderConfirm(g, mouseX, mouseY);
        } else if (heldId != null) {
            // The held sprite follows the cursor.
            if (heldPokemon != null) {
                sprite(g, heldPokemon, mouseX - PORTRAIT / 2, mouseY - PORTRAIT / 2, PORTRAIT);
            }
        } else if (hoveredBox >= 0) {
            renderEntryTooltip(g, hoveredBox, mouseX, mouseY);
        } else if (hoveredParty >= 0) {
            renderPartyTooltip(g, hoveredParty, mouseX, mouseY);
        }
    }

    // ---- the Guardian Party --------------------------------------------------

    private void renderParty(GuiGraphics g, int hoveredPlace) {
        g.fill(partyLeft, top, partyLeft + PARTY_W, top + BOX_H, PANEL);
        g.renderOutline(partyLeft, top, PARTY_W, BOX_H, GOLD);

        int cx = partyLeft + PARTY_W / 2;
        g.drawCenteredString(font, "\u00a76\u00a7lPARTY", cx, top + 7, 0xFFFFFF);

        // Each of the GuardianPartyState.MOST places is laid out from PARTY_TOP at PARTY_PLACE
        // spacing, the same geometry that partyPlaceAt tests.
        for (int place = 0; place < GuardianPartyState.MOST; place++) {
            int y = top + PARTY_TOP + place * PARTY_PLACE;
            // The band behind each place.
            g.fill(partyLeft + 5, y, partyLeft + PARTY_W - 5, y + PARTY_PLACE - 2,
                    place == hoveredPlace ? 0xFF3A3020 : 0xFF241E14);

            Pokemon pokemon = GuardianPartyState.pokemon(place);
            if (pokemon != null) {
                // The 32-pixel sprite is centred on the column and raised two pixels above its
                // band.
                sprite(g, pokemon, cx - SPRITE / 2, y - 2, SPRITE);
            }
        }

        g.drawCenteredString(font, "\u00a77" + GuardianPartyState.size() + " / 6",
                cx, top + BOX_H - 12, 0xFFFFFF);

        // A non-empty note from the party state is centred across the whole screen just below the
        // panels, not within the party column.
        String note = GuardianPartyState.note();
        if (!note.isEmpty()) {
            g.drawCenteredString(font, "\u00a7c" + note, width / 2, top + BOX_H + 4, 0xFFFFFF);
        }
    }

    private void renderPartyTooltip(GuiGraphics g, int place, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        Pokemon pokemon = GuardianPartyState.pokemon(place);
        // Whether a place is empty is judged by its id; an id whose Pokemon could not be rebuilt
        // still shows as taken, named only as "A Guardian".
        if (GuardianPartyState.id(place) == null) {
            lines.add(Component.literal("\u00a77An empty place in your Guardian Party"));
            lines.add(Component.literal("\u00a78Pick a Guardian up from the box and set it down here."));
        } else {
            lines.add(Component.literal("\u00a7f" + (pokemon == null ? "A Guardian" : pokemon.getSpecies().getName())
                    + (pokemon == null ? "" : " \u00a77Lv " + pokemon.getPokemonLevel())));
            lines.add(Component.literal("\u00a78Click to pick it up. Set it down on the box to take it out."));
        }
        lines.add(Component.literal("\u00a78Your Guardian Party fights for you in Prime City."));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    // ---- left column: notice, party lead, sort -------------------------------

    private void renderInfo(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(left, top, left + INFO_W, top + BOX_H, PANEL);
        g.renderOutline(left, top, INFO_W, BOX_H, GOLD);

        int cx = left + INFO_W / 2;
        g.drawCenteredString(font, "\u00a76\u00a7lGUARDIAN PC", cx, top + 7, 0xFFFFFF);

        int y = top + 20;

        // The notice explaining the Guardian Party and how Guardian XP is earned.
        List<FormattedCharSequence> fights = font.split(Component.literal(
                "§7Fights in §fPrime City §7and against §fClan Bosses§7."), INFO_W - 16);
        // Like fights, this is wrapped to the column width less 8 px on each side, so the wrapped
        // line counts drive the notice height.
        List<FormattedCharSequence> xp = font.split(Component.literal(
                "§7Your §ffirst §7party Guardian earns it from:"), INFO_W - 16);
        String[] ways = {"\u00a7f\u2022 Catching Pokemon", "\u00a7f\u2022 Your Pokemon's battles", "\u00a7f\u2022 Defeating hostile mobs"};
        // Height of the notice, matched to the drawing below: 5 px top padding, 11 per heading, 9
        // per wrapped line, 5 between sections and a bottom margin. With two lines in fights and
        // one in xp it is 18 + 18 + 6 + 10 + 36 + 4 = 92.
        int xpTall = 18 + fights.size() * 9 + 6 + 10 + (xp.size() + ways.length) * 9 + 4;
        g.fill(left + 4, y, left + INFO_W - 4, y + xpTall, NOTICE);
        g.renderOutline(left + 4, y, INFO_W - 8, xpTall, GOLD);
        int ty = y + 5;
        g.drawString(font, "\u00a7e\u00a7lGUARDIAN PARTY", left + 8, ty, 0xFFFFFF);
        ty += 11;
        for (FormattedCharSequence line : fights) {
            g.drawString(font, line, left + 8, ty, 0xFFFFFF);
            ty += 9;
        }
        ty += 5;
        g.drawString(font, "\u00a7e\u00a7lGUARDIAN XP", left + 8, ty, 0xFFFFFF);
        ty += 11;
        for (FormattedCharSequence line : xp) {
            g.drawString(font, line, left + 8, ty, 0xFFFFFF);
            ty += 9;
        }
        for (String way : ways) {
            g.drawString(font, way, left + 8, ty, 0xFFFFFF);
            ty += 9;
        }
        // Leaves a 6 px gap below the notice before the lead section.
        y += xpTall + 6;

        g.drawCenteredString(font, "\u00a76Party Lead \u00a77(earns XP)", cx, y, 0xFFFFFF);
        y += 10;

        // When the party front has an id but its Pokemon could not be rebuilt, lead() gives null
        // and the column shows None yet.
        Pokemon lead = lead();
        if (lead == null) {
            g.drawCenteredString(font, "\u00a78None yet", cx, y + SPRITE / 2 - 4, 0xFFFFFF);
        } else {
            sprite(g, lead, cx - SPRITE / 2, y, SPRITE);
            // The name takes its colour code from the lead's rarity through color().
            g.drawCenteredString(font, color(leadRarity()) + lead.getSpecies().getName()
                    + " \u00a77Lv " + lead.getPokemonLevel(), cx, y + SPRITE + 1, 0xFFFFFF);
        }

        // The sort button hugs the bottom of the left column.
        int sortY = top + BOX_H - SORT_H - 16;
        // The button sits 16 px above the column's bottom edge, leaving room for the total line;
        // mouseClicked repeats this sortY formula, so the two must change together. Its hover
        // shade is off while a menu or confirmation is open.
        boolean overSort = inside(mouseX, mouseY, left + 6, sortY, INFO_W - 12, SORT_H)
                && menuFor < 0 && confirmFor < 0;
        g.fill(left + 6, sortY, left + INFO_W - 6, sortY + SORT_H, overSort ? 0xFF3A3020 : 0xFF241E14);
        g.renderOutline(left + 6, sortY, INFO_W - 12, SORT_H, GOLD);
        g.drawCenteredString(font, "\u00a7eSort: \u00a7f" + view.sort(), cx, sortY + 4, 0xFFFFFF);

        g.drawCenteredString(font, "\u00a78Guardians: \u00a77" + view.total(), cx, top + BOX_H - 12, 0xFFFFFF);
    }

    // ---- the box -------------------------------------------------------------

    private void renderBox(GuiGraphics g, int hovered) {
        // Copies the box area from the wallpaper's top-left corner at one-to-one scale.
        g.blit(WALLPAPER, boxLeft, top, 0, 0, BOX_W, BOX_H, 256, 256);

        // view.box() is zero-based, so the first box reads 1 / boxes.
        g.drawCenteredString(font, "\u00a70Guardians " + (view.box() + 1) + " / " + view.boxes(),
                boxLeft + BOX_W / 2, top + 12, 0xFFFFFF);

        // An empty collection shows a hint instead of cells.
        if (view.total() == 0) {
            int cx = boxLeft + BOX_W / 2;
            g.drawCenteredString(font, "\u00a7fNo Guardians yet.", cx, top + 95, 0xFFFFFF);
            g.drawCenteredString(font, "\u00a77Hatch Guardian Eggs to get them.", cx, top + 107, 0xFFFFFF);
            return;
        }

        // Cells follow shown, so each sprite and marker lines up with the entry of the same index
        // in view.entries().
        for (int i = 0; i < shown.size(); i++) {
            int x = cellX(i);
            int y = cellY(i);

            if (i == hovered) {
                g.fill(x, y, x + CELL_W, y + CELL_H, 0x50FFFFFF);
            }

            Pokemon pokemon = shown.get(i);
            if (pokemon != null) {
                // The sprite is drawn one pixel left of and three pixels above the cell corner,
                // slightly overhanging the 30x26 cell.
                sprite(g, pokemon, x - 1, y - 3, SPRITE);
            }

            // Marks a Guardian that is in the Guardian Party.
            if (party && GuardianPartyState.holds(view.entries().get(i).id())) {
                // The green dot marks party members, and only when the party channel exists.
                g.drawString(font, "\u00a7a\u25CF", x + 2, y + 1, 0xFFFFFF);
            }

            // Pixelmon's selected-Pokemon bracket marks the party lead.
            if (isLead(view.entries().get(i))) {
                // The lead comes from isLead, so with a known party front this marks that Guardian
                // rather than the server's selection.
                g.blit(RESOURCES, x + 0, y - 1, 0, BRACKET_V, BRACKET_W, BRACKET_H, 256, 256);
            }
        }
    }

    /** A full battle sprite, scaled. The raw sprite is 128x128. */
    public static void sprite(GuiGraphics g, Pokemon pokemon, int x, int y, int size) {
        ResourceLocation sprite;
        try {
            // A failing sprite lookup skips drawing instead of breaking the whole frame.
            sprite = pokemon.getSprite();
        } catch (RuntimeException e) {
            return;
        }
        if (sprite != null) {
            // Scales the whole 128x128 texture into a size x size square; with size 32 that is a
            // quarter-scale image.
            g.blit(sprite, x, y, size, size, 0, 0, 128, 128, 128, 128);
        }
    }

    private void renderEntryTooltip(GuiGraphics g, int i, int mouseX, int mouseY) {
        Pokemon pokemon = shown.get(i);
        var entry = view.entries().get(i);

        List<Component> lines = new ArrayList<>();
        // An entry whose NBT failed to rebuild gets a one-line tooltip; rarity and stats are shown
        // only for a readable Pokemon.
        if (pokemon == null) {
            lines.add(Component.literal("\u00a77A Guardian that could not be read"));
        } else {
            String color = color(entry.rarity());
            lines.add(Component.literal(color + pokemon.getSpecies().getName()
                    + (pokemon.isShiny() ? " \u00a7e\u2726" : "")
                    + (isLead(entry) ? " \u00a76\u00a7l[PARTY LEAD]" : "")));
            if (party && GuardianPartyState.holds(entry.id())) {
                lines.add(Component.literal("\u00a7aIn your Guardian Party"));
            }
            lines.add(Component.literal("\u00a77Rarity: " + entry.rarity()));
            lines.add(Component.literal("\u00a77Level: \u00a7a" + pokemon.getPokemonLevel()));
            lines.add(Component.literal("\u00a77Nature: \u00a7b" + pokemon.getNature().name()));
            lines.add(Component.literal("\u00a77Ability: \u00a7d" + pokemon.getAbility().getName()));
            // The six IVs are listed in the order HP, Attack, Defense, Special Attack, Special
            // Defense, Speed.
            lines.add(Component.literal("\u00a7eIVs: \u00a77"
                    + iv(pokemon, BattleStatsType.HP) + " / "
                    + iv(pokemon, BattleStatsType.ATTACK) + " / "
                    + iv(pokemon, BattleStatsType.DEFENSE) + " / "
                    + iv(pokemon, BattleStatsType.SPECIAL_ATTACK) + " / "
                    + iv(pokemon, BattleStatsType.SPECIAL_DEFENSE) + " / "
                    + iv(pokemon, BattleStatsType.SPEED)));
        }
        // The hint follows mouseClicked: with the party channel, a left-click picks up and only a
        // right-click opens the menu; without it, either button opens the menu.
        lines.add(Component.literal(party
                ? "\u00a78Left-click to pick up. Right-click for options."
                : "\u00a78Right-click for options"));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    private static String color(String rarity) {
        // Takes a rarity string's leading two-character formatting code as its colour; a string
        // that does not start with a section sign, or is shorter than two characters, falls back
        // to white.
        return rarity.length() >= 2 && rarity.charAt(0) == '\u00a7' ? rarity.substring(0, 2) : "\u00a7f";
    }

    private static int iv(Pokemon pokemon, BattleStatsType stat) {
        return pokemon.getIVs().getStat(stat);
    }

    private List<String> menuItems() {
        // Row order matters: mouseClicked treats row 0 as Delete and any other row as Cancel.
        return List.of("\u00a7cDelete", "\u00a77Cancel");
    }

    private boolean isLead(S2C_GuardianPCPacket.Entry entry) {
        // The front of the Guardian Party when it is known, otherwise the
        // entry the server marked as selected.
        UUID first = party ? GuardianPartyState.id(0) : null;
        // With a party front of id X, only the entry with id X is the lead, whatever
        // view.selected() says; with no front, the entry whose index equals view.selected() is the
        // lead.
        return first != null ? first.equals(entry.id()) : entry.index() == view.selected();
    }

    /** The Guardian the player fights with -- the front of the party. */
    private Pokemon lead() {
        // Prefers the rebuilt front-of-party Pokemon, which may be null if it could not be read;
        // the server's named lead applies only when the front place is empty or there is no
        // channel.
        return party && GuardianPartyState.id(0) != null ? GuardianPartyState.pokemon(0) : namedLead;
    }

    private String leadRarity() {
        // The lead's rarity is known here only when the lead is one of the entries in the current
        // box.
        for (S2C_GuardianPCPacket.Entry entry : view.entries()) {
            if (isLead(entry)) {
                return entry.rarity();
            }
        }
        // In the party but not in this box -- its rarity is not known here.
        return party && GuardianPartyState.id(0) != null ? "" : view.selectedRarity();
    }

    // ---- the delete / cancel menu -------------------------------------------

    private void renderMenu(GuiGraphics g, int mouseX, int mouseY) {
        List<String> items = menuItems();
        // Two rows of 14 px plus 2 px of padding top and bottom give a 32 px tall menu.
        int h = items.size() * MENU_ROW + 4;
        g.fill(menuX, menuY, menuX + MENU_W, menuY + h, 0xF0101010);
        g.renderOutline(menuX, menuY, MENU_W, h, GOLD);

        for (int i = 0; i < items.size(); i++) {
            int y = menuY + 2 + i * MENU_ROW;
            // Hover uses the same 14 px row bands, starting 2 px below menuY, that mouseClicked
            // divides by MENU_ROW.
            if (inside(mouseX, mouseY, menuX + 1, y, MENU_W - 2, MENU_ROW)) {
                g.fill(menuX + 1, y, menuX + MENU_W - 1, y + MENU_ROW, 0x40FFFFFF);
            }
            g.drawString(font, items.get(i), menuX + 6, y + 3, 0xFFFFFF);
        }
    }

    // ---- confirmation --------------------------------------------------------

    private void renderConfirm(GuiGraphics g, int mouseX, int mouseY) {
        // Darkens the entire screen behind the dialog.
        g.fill(0, 0, width, height, 0x90000000);
        int x = (width - CONFIRM_W) / 2;
        int y = (height - CONFIRM_H) / 2;
        g.fill(x, y, x + CONFIRM_W, y + CONFIRM_H, 0xF0141018);
        g.renderOutline(x, y, CONFIRM_W, CONFIRM_H, 0xFFD04040);

        Pokemon pokemon = shown.get(confirmFor);
        String name = pokemon == null ? "this Guardian" : pokemon.getSpecies().getName();
        g.drawCenteredString(font, "\u00a7c\u00a7lDelete " + name + "?", width / 2, y + 10, 0xFFFFFF);
        g.drawCenteredString(font, "\u00a77This cannot be undone.", width / 2, y + 24, 0xFFFFFF);

        // Delete is drawn at x + 20 and Keep it at x + 110, both 60x16 at y + 44; only the Delete
        // rectangle is tested in mouseClicked.
        button(g, x + 20, y + 44, "\u00a7c\u00a7lDelete", mouseX, mouseY);
        button(g, x + CONFIRM_W - 20 - 60, y + 44, "\u00a7aKeep it", mouseX, mouseY);
    }

    private void button(GuiGraphics g, int x, int y, String label, int mouseX, int mouseY) {
        // Buttons are a fixed 60x16, matching the hit test in mouseClicked.
        boolean over = inside(mouseX, mouseY, x, y, 60, 16);
        g.fill(x, y, x + 60, y + 16, over ? 0xFF3A3A3A : 0xFF222222);
        g.renderOutline(x, y, 60, 16, 0xFF777777);
        g.drawCenteredString(font, label, x + 30, y + 4, 0xFFFFFF);
    }

    // ---- input ---------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Coordinates are truncated to whole pixels for all hit tests.
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // A modal on top of everything else owns all of the mouse.
        if (confirmFor >= 0) {
            int x = (width - CONFIRM_W) / 2;
            int y = (height - CONFIRM_H) / 2;
            // Only the Delete rectangle sends anything; a click on Keep it or anywhere else just
            // closes the dialog.
            if (inside(mx, my, x + 20, y + 44, 60, 16)) {
                // accept resets confirmFor whenever a new view arrives, so this index still refers
                // to the view the player saw.
                send(C2S_GuardianPCActionPacket.DELETE, confirmFor);
            }
            confirmFor = -1;
            return true;
        }

        if (menuFor >= 0) {
            // Integer division truncates toward zero, so a click one pixel above the first row
            // gives (-1) / 14 = 0; the my >= menuY + 2 check keeps that border from counting as
            // Delete.
            int row = (my - menuY - 2) / MENU_ROW;
            if (inside(mx, my, menuX, menuY, MENU_W, menuItems().size() * MENU_ROW + 4) && my >= menuY + 2) {
                if (row == 0) {
                    // Delete needs a second answer.
                    confirmFor = menuFor;
                }
            }
            // Any click, inside or outside the menu, closes it and is consumed.
            menuFor = -1;
            return true;
        }

        // Set the held Guardian down wherever it lands; a miss puts it back.
        if (heldId != null) {
            // Only a left-click sets the Guardian down; any other button clears the hold with
            // nothing sent, which leaves the Guardian where it was.
            if (button == 0) {
                setDown(mx, my);
            }
            heldId = null;
            return true;
        }

        int sortY = top + BOX_H - SORT_H - 16;
        if (inside(mx, my, left + 6, sortY, INFO_W - 12, SORT_H)) {
            // Left-click cycles the sort forward, right-click backward.
            send(button == 1 ? C2S_GuardianPCActionPacket.SORT_PREVIOUS : C2S_GuardianPCActionPacket.SORT_NEXT, -1);
            return true;
        }

        // Arrow hit boxes are offset from the drawn box.
        if (inside(mx, my, boxLeft + LEFT_ARROW_X, top + ARROW_Y, ARROW_W, ARROW_H)) {
            turn(-1);
            return true;
        }
        if (inside(mx, my, boxLeft + RIGHT_ARROW_X, top + ARROW_Y, ARROW_W, ARROW_H)) {
            turn(1);
            return true;
        }

        // Party places are checked before box cells; a click on a place is consumed even when the
        // place is empty or the click is not a left-click.
        int place = party ? partyPlaceAt(mx, my) : -1;
        if (place >= 0) {
            // Left-click picks up the Guardian in this place.
            if (button == 0 && GuardianPartyState.id(place) != null) {
                pickUp(GuardianPartyState.id(place), GuardianPartyState.pokemon(place), true, mx, my);
            }
            return true;
        }

        int entry = entryAt(mx, my);
        // With the party channel, a left-click on a cell picks the Guardian up instead of opening
        // the menu.
        if (entry >= 0 && button == 0 && party) {
            pickUp(view.entries().get(entry).id(), shown.get(entry), false, mx, my);
            return true;
        }
        if (entry >= 0 && (button == 0 || button == 1)) {
            // Either button opens the options menu.
            menuFor = entry;
            // Clamps the menu onto the screen: at width 640 it starts no further right than 554,
            // and at height 360 no lower than 326, leaving 2 px below its 32 px height.
            menuX = Math.min(mx, width - MENU_W - 2);
            menuY = Math.min(my, height - menuItems().size() * MENU_ROW - 6);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        // Releasing after a drag sets the Guardian down where it is released.
        if (heldId != null && button == 0 && (Math.abs(mx - pickX) > 6 || Math.abs(my - pickY) > 6)) {
            // A press and release within 6 px leaves the Guardian held, so it can be carried and
            // set down by the next click; moving more than 6 px on either axis before releasing
            // sets it down at once.
            setDown(mx, my);
            heldId = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void pickUp(UUID guardian, Pokemon pokemon, boolean fromParty, int mx, int my) {
        // Only records the hold; nothing is sent until it is set down.
        heldId = guardian;
        heldPokemon = pokemon;
        heldFromParty = fromParty;
        pickX = mx;
        pickY = my;
    }

    private void setDown(int mx, int my) {
        // A party place wins: PUT asks for the Guardian at that slot, whether it came from the box
        // or from another place. Dropping a party Guardian anywhere on the box sends REMOVE, and
        // every other drop sends nothing.
        int place = partyPlaceAt(mx, my);
        if (place >= 0) {
            ask(C2S_GuardianPartyPacket.PUT, heldId, place);
        } else if (heldFromParty && inside(mx, my, boxLeft, top, BOX_W, BOX_H)) {
            ask(C2S_GuardianPartyPacket.REMOVE, heldId, 0);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is left to the default handling while a menu, confirmation or hold is active.
        if (menuFor >= 0 || confirmFor >= 0 || heldId != null) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        if (scrollY != 0) {
            // Scrolling up (positive scrollY) turns to the previous box, and scrolling down to the
            // next.
            turn(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape; while an overlay or hold is active it closes those
        // instead of the screen, and otherwise the default handling applies.
        if (keyCode == 256 && (menuFor >= 0 || confirmFor >= 0 || heldId != null)) {
            menuFor = -1;
            confirmFor = -1;
            heldId = null;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void turn(int step) {
        // Ask the server for the neighbouring box, if there is one.
        int box = view.box() + step;
        // Out-of-range boxes are not requested, so turning past the first or last box does
        // nothing; the new view arrives later through accept.
        if (box >= 0 && box < view.boxes()) {
            PacketDistributor.sendToServer(new C2S_GuardianPCActionPacket(C2S_GuardianPCActionPacket.OPEN_BOX, box, -1, NIL));
        }
    }

    /** Sends a Guardian Party request. */
    private void ask(int action, java.util.UUID id, int slot) {
        // Of the calls shown, slot carries a place only for PUT; ASK and REMOVE pass 0.
        PacketDistributor.sendToServer(new C2S_GuardianPartyPacket(action, id, slot));
    }

    private void send(int action, int entry) {
        // A negative entry, as the sort button passes, sends index -1 and NIL; otherwise the
        // entry's own index and id go with the current box.
        S2C_GuardianPCPacket.Entry named = entry >= 0 ? view.entries().get(entry) : null;
        PacketDistributor.sendToServer(new C2S_GuardianPCActionPacket(
                action, view.box(), named == null ? -1 : named.index(), named == null ? NIL : named.id()));
    }

    /** The id sent when no Guardian is meant. */
    private static final java.util.UUID NIL = new java.util.UUID(0L, 0L);

    // ---- geometry ------------------------------------------------------------

    private int cellX(int i) {
        // For i = 7 the column is 7 % 6 = 1 and the row is 7 / 6 = 1, so the cell sits at boxLeft
        // + 43, top + 67.
        return boxLeft + GRID_X + (i % COLS) * CELL_W;
    }

    private int cellY(int i) {
        return top + GRID_Y + (i / COLS) * CELL_H;
    }

    private int entryAt(int mouseX, int mouseY) {
        // Only the first COLS * ROWS entries are hit-tested; the first matching cell wins, and -1
        // means no cell.
        for (int i = 0; i < shown.size() && i < COLS * ROWS; i++) {
            if (inside(mouseX, mouseY, cellX(i), cellY(i), CELL_W, CELL_H)) {
                return i;
            }
        }
        return -1;
    }

    /** The party place under the cursor, or -1. */
    private int partyPlaceAt(int mouseX, int mouseY) {
        for (int place = 0; place < GuardianPartyState.MOST; place++) {
            // Bands are 34 px wide, starting 5 px in from partyLeft, matching the bands that
            // renderParty fills.
            if (inside(mouseX, mouseY, partyLeft + 5, top + PARTY_TOP + place * PARTY_PLACE, PARTY_W - 10,
                    PARTY_PLACE - 2)) {
                return place;
            }
        }
        return -1;
    }

    private static boolean inside(int x, int y, int left, int top, int w, int h) {
        // Half-open on both axes: a rectangle at x = 10 with w = 5 contains 10 through 14 but not
        // 15.
        return x >= left && x < left + w && y >= top && y < top + h;
    }
}
