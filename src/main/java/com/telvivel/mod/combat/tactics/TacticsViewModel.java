package com.telvivel.mod.combat.tactics;

import java.util.List;

/**
 * The whole "Build Tactics" screen, described as plain data. One page is shown at a time:
 * {@link Page#page()} says which one and the matching body field carries it.
 */
public final class TacticsViewModel {
    /**
     * Schema version for this data. Each Page also carries its own number in v, which lets a
     * reader check the two against each other.
     */
    public static final int VERSION = 1;

    /**
     * Holds only nested record types and is never instantiated.
     */
    private TacticsViewModel() {}

    /**
     * One field per body (main, slot, compare, lessons, confirm). Only the compact constructor's
     * fields are normalised. toast, header, focus and every body are left as given and may be
     * null.
     */
    public record Page(
            int v, String page, String title, String subtitle,
            Line toast, Header header, Focus focus, List<Button> buttons,
            MainBody main, SlotBody slot, CompareBody compare, LessonsBody lessons, ConfirmBody confirm
    ) {
        /**
         * Null strings become "" and a null list becomes an empty one. Readers therefore never
         * null-check these fields.
         */
        public Page {
            page = page == null ? "" : page;
            title = title == null ? "" : title;
            subtitle = subtitle == null ? "" : subtitle;
            // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do
            // not show through. It throws if any element is null.
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
        }
    }

    // ------------------------------------------------------------------ shared

    /** The identity card across the top of a page. */
    public record Header(String type, String typeName, int level, int color, String signature,
                         Secondary secondary, Attuned attuned) {
        /**
         * secondary and attuned are not normalised, so a header without them keeps them null.
         */
        public Header {
            type = type == null ? "" : type;
            typeName = typeName == null ? "" : typeName;
            signature = signature == null ? "" : signature;
        }
    }

    /** The secondary type shown in the header. */
    public record Secondary(String type, String name, int level, int color, String source) {
        public Secondary {
            type = type == null ? "" : type;
            name = name == null ? "" : name;
            source = source == null ? "" : source;
        }
    }

    /** The attuned type shown in the header, with its rank. */
    public record Attuned(String type, String name, int level, int rank, int color, String source) {
        public Attuned {
            type = type == null ? "" : type;
            name = name == null ? "" : name;
            source = source == null ? "" : source;
        }
    }

    /** A line of text, optionally coloured (0xRRGGBB). */
    public record Line(String text, int color) {
        /**
         * color is not checked, so any bits above 0xRRGGBB pass through as given.
         */
        public Line { text = text == null ? "" : text; }
    }

    /** A small labelled, coloured pill. */
    public record Chip(String id, String label, int color) {
        public Chip {
            id = id == null ? "" : id;
            label = label == null ? "" : label;
        }
    }

    /** A button; {@code why} explains a disabled one. */
    public record Button(String label, String action, boolean enabled, String why, boolean highlight) {
        /**
         * why is "" when no reason is given, including for an enabled button.
         */
        public Button {
            label = label == null ? "" : label;
            action = action == null ? "" : action;
            why = why == null ? "" : why;
        }
    }

    /** Which option the page is focused on, and whether its equip action is highlighted. */
    public record Focus(String option, boolean highlightEquip) {
        public Focus { option = option == null ? "" : option; }
    }

    // --------------------------------------------------------------- main page

    public record MainBody(
            List<LoadoutTab> loadouts, Capacity capacity, List<SlotTile> slots,
            List<Line> accords, LessonBar lesson
    ) {
        /**
         * capacity and lesson are not defaulted and may be null.
         */
        public MainBody {
            loadouts = loadouts == null ? List.of() : List.copyOf(loadouts);
            slots = slots == null ? List.of() : List.copyOf(slots);
            accords = accords == null ? List.of() : List.copyOf(accords);
        }
    }

    /** One loadout tab. {@code earned} tells an activated loadout from one only being previewed. */
    public record LoadoutTab(
            String label, String action, boolean active, boolean enabled, String why, boolean earned
    ) {
        /**
         * active, enabled and earned are independent flags. Nothing here stops a tab from being
         * both active and disabled.
         */
        public LoadoutTab {
            label = label == null ? "" : label;
            action = action == null ? "" : action;
            why = why == null ? "" : why;
        }
    }

    /** Used and maximum capacity, with its display text. */
    public record Capacity(int used, int max, String text) {
        /**
         * text is taken as given and is not built from used and max.
         */
        public Capacity { text = text == null ? "" : text; }
    }

    /** One slot tile. {@code lock} is why a locked slot is locked. */
    public record SlotTile(
            String slot, String label, String piece, String sub, Chip style,
            int rank, int rankCap, int cost, String state, String lock, String badge, String action
    ) {
        /**
         * style is not defaulted and may be null. rank, rankCap and cost are stored as given, with
         * no range check.
         */
        public SlotTile {
            slot = slot == null ? "" : slot;
            label = label == null ? "" : label;
            piece = piece == null ? "" : piece;
            sub = sub == null ? "" : sub;
            state = state == null ? "" : state;
            lock = lock == null ? "" : lock;
            badge = badge == null ? "" : badge;
            action = action == null ? "" : action;
        }
    }

    /** The main page's lesson card. */
    public record LessonBar(String text, String sub, boolean ready, Button button) {
        /**
         * button may be null when the card has no action.
         */
        public LessonBar {
            text = text == null ? "" : text;
            sub = sub == null ? "" : sub;
        }
    }

    // --------------------------------------------------------------- slot page

    /** A slot page: its tabs, the selected {@code tab}, and the options shown. */
    public record SlotBody(
            String slot, String intro, String headline, List<Tab> tabs,
            String tab, List<Option> options, String footer
    ) {
        /**
         * tab is the id of the selected tab. Nothing here checks that it matches an entry in tabs.
         */
        public SlotBody {
            slot = slot == null ? "" : slot;
            intro = intro == null ? "" : intro;
            headline = headline == null ? "" : headline;
            tabs = tabs == null ? List.of() : List.copyOf(tabs);
            tab = tab == null ? "" : tab;
            options = options == null ? List.of() : List.copyOf(options);
            footer = footer == null ? "" : footer;
        }
    }

    /** One tab of a slot page. */
    public record Tab(String id, String label, String note) {
        public Tab {
            id = id == null ? "" : id;
            label = label == null ? "" : label;
            note = note == null ? "" : note;
        }
    }

    /** One option card on a slot page. */
    public record Option(
            String id, String name, String tab, Chip style, String moment,
            String state, String stateText, String badge, List<Row> rows,
            List<String> ranks, int rank, int rankCap, List<Button> buttons
    ) {
        /**
         * ranks and rank/rankCap are separate fields. Nothing here ties the size of ranks to
         * rankCap.
         */
        public Option {
            id = id == null ? "" : id;
            name = name == null ? "" : name;
            tab = tab == null ? "" : tab;
            moment = moment == null ? "" : moment;
            state = state == null ? "" : state;
            stateText = stateText == null ? "" : stateText;
            badge = badge == null ? "" : badge;
            rows = rows == null ? List.of() : List.copyOf(rows);
            ranks = ranks == null ? List.of() : List.copyOf(ranks);
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
        }
    }

    /** One card row: a {@code label} and its body text. */
    public record Row(String label, String text, int color) {
        public Row {
            label = label == null ? "" : label;
            text = text == null ? "" : text;
        }
    }

    // ------------------------------------------------------------ compare page

    public record CompareBody(List<TypeTile> types, TypeDetail detail) {
        /**
         * detail is not defaulted and may be null when no type is selected.
         */
        public CompareBody { types = types == null ? List.of() : List.copyOf(types); }
    }

    public record TypeTile(String type, String name, String signature, int color, boolean you, boolean selected, String action) {
        public TypeTile {
            type = type == null ? "" : type;
            name = name == null ? "" : name;
            signature = signature == null ? "" : signature;
            action = action == null ? "" : action;
        }
    }

    /** The details of the selected type on the compare page. */
    public record TypeDetail(
            String type, String name, int color, boolean you, String signature,
            String holds, String playstyle, String differs,
            List<FuelInfo> fuels, List<NamedChip> stances, List<PathInfo> paths
    ) {
        /**
         * fuels, stances and paths become empty lists when null.
         */
        public TypeDetail {
            type = type == null ? "" : type;
            name = name == null ? "" : name;
            signature = signature == null ? "" : signature;
            holds = holds == null ? "" : holds;
            playstyle = playstyle == null ? "" : playstyle;
            differs = differs == null ? "" : differs;
            fuels = fuels == null ? List.of() : List.copyOf(fuels);
            stances = stances == null ? List.of() : List.copyOf(stances);
            paths = paths == null ? List.of() : List.copyOf(paths);
        }
    }

    /** A fuel: its role and rule. */
    public record FuelInfo(String name, String role, String rule, boolean learned) {
        public FuelInfo {
            name = name == null ? "" : name;
            role = role == null ? "" : role;
            rule = rule == null ? "" : rule;
        }
    }

    /** A named pill, e.g. a stance. */
    public record NamedChip(String name, Chip style, boolean learned) {
        public NamedChip { name = name == null ? "" : name; }
    }

    /** A mastery path with its techniques. */
    public record PathInfo(
            String name, String role, String fuel, String stance,
            List<String> techniques, String creed, String line, List<Boolean> learned
    ) {
        /**
         * techniques and learned are parallel lists by position. Nothing here checks that their
         * sizes match.
         */
        public PathInfo {
            name = name == null ? "" : name;
            role = role == null ? "" : role;
            fuel = fuel == null ? "" : fuel;
            stance = stance == null ? "" : stance;
            techniques = techniques == null ? List.of() : List.copyOf(techniques);
            creed = creed == null ? "" : creed;
            line = line == null ? "" : line;
            learned = learned == null ? List.of() : List.copyOf(learned);
        }
    }

    // ---------------------------------------------------------------- lessons

    public record LessonsBody(List<LessonGroup> groups) {
        public LessonsBody { groups = groups == null ? List.of() : List.copyOf(groups); }
    }

    /** A group of lessons with a title and a note. */
    public record LessonGroup(String title, String note, List<LessonRow> rows) {
        public LessonGroup {
            title = title == null ? "" : title;
            note = note == null ? "" : note;
            rows = rows == null ? List.of() : List.copyOf(rows);
        }
    }

    /** One lesson card. */
    public record LessonRow(
            String id, String number, String piece, String kind, String state, String stateText,
            String needs, Button button
    ) {
        /**
         * button is not defaulted and may be null.
         */
        public LessonRow {
            id = id == null ? "" : id;
            number = number == null ? "" : number;
            piece = piece == null ? "" : piece;
            kind = kind == null ? "" : kind;
            state = state == null ? "" : state;
            stateText = stateText == null ? "" : stateText;
            needs = needs == null ? "" : needs;
        }
    }

    // ---------------------------------------------------------------- confirm

    /** A yes/no confirmation. */
    public record ConfirmBody(String text, Button yes, Button no) {
        /**
         * yes and no are not defaulted and may be null.
         */
        public ConfirmBody { text = text == null ? "" : text; }
    }
}
