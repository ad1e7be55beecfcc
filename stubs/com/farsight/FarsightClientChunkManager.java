// Stand-in for the Farsight mod's client chunk manager (a client mod that may be loaded beside the
// game): how many chunks past the render distance it keeps, which TelviVel's FarsightLeeway tunes.
package com.farsight;

public final class FarsightClientChunkManager {
    public static int EXTRA_CHUNK_DATA_LEEWAY = 10;

    private FarsightClientChunkManager() {}
}
