package com.telvivel.mod.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a bar's stool run into service and geometry: consecutive seats form
 * groups of at most {@link #SEATS_A_TENDER}; each group gets a tender posted
 * mid-stretch, which is its whole reach, so no tender serves another's seats.
 * Pure math, no registry access.
 */
final class BarLayout {

    /** Seats one tender serves before the arc needs another tender. */
    static final int SEATS_A_TENDER = 4;

    record Tender(double at, String name, int first, int last) {
        String skin() {
            return "bartender_" + name.toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Fixed cast, deterministic by the tender's west-to-east index so a
     *  skin belongs to a person, not to a count of them. */
    private static final String[] THREE = {"Tobias", "Mira", "Sable"};

    private final int[] places;
    private final List<Tender> tenders = new ArrayList<>();
    private final double board;

    /** @param risingIsWestFirst whether placeIndex runs west->east as
     *  positions run low->high; decides which tender is named Tobias. */
    BarLayout(int[] seats, boolean risingIsWestFirst) {
        // The sort runs on a copy, leaving the caller's array in its order; duplicates stay and
        // count as seats.
        this.places = seats.clone();
        Arrays.sort(places);
        // Ceiling division, so no group exceeds SEATS_A_TENDER; e.g. 10 seats give 3 groups, each
        // 3, more 1, so sizes run 4, 3, 3 with the larger groups first.
        int groups = (places.length + SEATS_A_TENDER - 1) / SEATS_A_TENDER;
        int each = groups == 0 ? 0 : places.length / groups;
        int more = groups == 0 ? 0 : places.length % groups;
        int from = 0;
        for (int g = 0; g < groups; g++) {
            int size = each + (g < more ? 1 : 0);
            int first = places[from];
            int last = places[from + size - 1];
            int fromWest = risingIsWestFirst ? g : groups - 1 - g;
            // The midpoint plus 0.5 lands on the block centre; seats 3..6 give 5.0.
            tenders.add(new Tender((first + last) / 2.0 + 0.5, name(fromWest, groups), first, last));
            from += size;
        }
        // With no seats the board sits at 0.5 and first() and last() report 0.
        board = places.length == 0 ? 0.5
            : (places[0] + places[places.length - 1]) / 2.0 + 0.5;
    }

    private static String name(int fromWest, int of) {
        if (of == 1) return THREE[1]; // the only soul on this bar
        if (of == 2) return THREE[fromWest == 0 ? 0 : 2]; // two ends of one length
        // Past three groups names wrap by index, so the fourth from the west is Tobias again.
        return THREE[fromWest % THREE.length];
    }

    List<Tender> tenders() { return tenders; }
    double board() { return board; }
    int first() { return places.length == 0 ? 0 : places[0]; }
    int last() { return places.length == 0 ? 0 : places[places.length - 1]; }

    /** The tender serving this place, or -1 if no tender serves it. */
    int tenderOf(int place) {
        for (int i = 0; i < tenders.size(); i++) {
            // A place inside a tender's span but absent from the seats still gets -1; binarySearch
            // relies on places being sorted.
            if (place >= tenders.get(i).first() && place <= tenders.get(i).last()
                && java.util.Arrays.binarySearch(places, place) >= 0) return i;
        }
        return -1;
    }

    /** The seats one tender serves. */
    int[] seatsOf(int tender) {
        Tender t = tenders.get(tender);
        return java.util.Arrays.stream(places)
            .filter(p -> p >= t.first() && p <= t.last())
            .toArray();
    }

    boolean draws(int place, int tender) {
        // Only the lowest seat of the group draws that tender.
        return tenders.get(tender).first() == place;
    }

    boolean drawsBoard(int place) {
        return places.length > 0 && places[0] == place;
    }
}
