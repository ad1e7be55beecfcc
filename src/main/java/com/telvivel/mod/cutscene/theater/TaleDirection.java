package com.telvivel.mod.cutscene.theater;

/**
 * The wick-tale event words: an end marker, an ask marker, and packed start
 * positions.
 */
public final class TaleDirection {

    public static final String PREFIX = "cutscene_wicktale_";
    public static final String END = "cutscene_wicktale_end";
    public static final String ASK = "cutscene_wicktale_ask";

    private TaleDirection() {}

    /** Whether the event kind belongs to the wick-tale channel. */
    public static boolean accepts(String kind) {
        // Only checks the prefix, so end, ask and malformed words are all accepted here;
        // parseStart sorts them.
        return kind.startsWith(PREFIX);
    }

    public static boolean isEnd(String kind) {
        return kind.equals(END);
    }

    public static boolean isAsk(String kind) {
        return kind.equals(ASK);
    }

    /** A start position and the yaw to face. */
    public record Start(double x, double y, double z, float yaw) {}

    /**
     * The packed event word decoded: {@code x, y, z} in tenths of a block,
     * then the yaw. Returns null for anything that is not a start word.
     */
    public static Start parseStart(String kind) {
        // End and ask share the prefix, so they are excluded before splitting.
        if (!kind.startsWith(PREFIX) || isEnd(kind) || isAsk(kind)) {
            return null;
        }
        // The limit of -1 keeps trailing empty parts, so a word ending in "_" yields the wrong
        // count or an empty number and is rejected.
        String[] parts = kind.substring(PREFIX.length()).split("_", -1);
        if (parts.length != 4) {
            return null;
        }
        try {
            int cx = Integer.parseInt(parts[0]);
            int cy = Integer.parseInt(parts[1]);
            int cz = Integer.parseInt(parts[2]);
            int yaw = Integer.parseInt(parts[3]);
            // Coordinates are in tenths: "125_640_-30_90" gives x 12.5, y 64.0, z -3.0, yaw 90.
            return new Start(cx / 10.0, cy / 10.0, cz / 10.0, yaw);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
