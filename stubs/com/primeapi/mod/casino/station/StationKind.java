// Stand-in for PrimeAPI's station kinds: a station's game, the cells it fills, its seats and the
// named anchor points (in blocks, or sixteenths where its painter says so) that its parts stand at.
package com.primeapi.mod.casino.station;

import java.util.List;
import java.util.Map;

public record StationKind(String id, String game, List<int[]> cells, List<double[]> seats, Map<String, double[]> anchors) {
    /** The named anchor, or null when the kind has none by that name. */
    public double[] anchor(String name) {
        return anchors.get(name);
    }
}
