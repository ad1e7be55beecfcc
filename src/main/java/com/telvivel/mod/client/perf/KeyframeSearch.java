package com.telvivel.mod.client.perf;

import java.util.function.IntToDoubleFunction;

public final class KeyframeSearch {
    private KeyframeSearch() {}

    /** Binary search for the first keyframe whose successor starts after {@code time}; 0 if none. */
    public static int index(int size, IntToDoubleFunction keyTime, float time) {
        // Sizes 0 and 1 both return 0. Size 0 ends up at the final fallback because hi starts at
        // -2.
        if (size == 1) return 0;
        double t = time;
        int lo = 0;
        int hi = size - 2;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (t < keyTime.applyAsDouble(mid + 1)) {
                found = mid;
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        // A time at or after the last keyframe's start finds nothing and returns 0, not the last
        // index.
        return found < 0 ? 0 : found;
    }
}
