// Stand-in for the Farsight mod's preview region manager: the server's render distance in chunks as
// the server told it, 0 while unknown.
package com.farsight.preview;

public final class PreviewRegionFileManager {
    public static int serverRenderDists;

    private PreviewRegionFileManager() {}
}
