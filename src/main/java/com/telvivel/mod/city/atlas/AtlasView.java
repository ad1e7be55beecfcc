package com.telvivel.mod.city.atlas;

/**
 * A view of the map: its centre and its span across, in blocks. Drawing and
 * moving the view both keep it in bounds through {@link #within}.
 */
public record AtlasView(double x, double z, double span) {
    /** Narrowest span a view may zoom to, in blocks. */
    public static final double CLOSEST = 96;

    /** A view with finite numbers, its span between {@link #CLOSEST} and the
     *  widest the map allows, and placed so it stays on the map. */
    public static AtlasView within(double x, double z, double span, double aspect, double size) {
        // The largest span that fits: full size, or less on a panel taller than wide so z fits
        // too.
        double limit = aspect > 1 ? size / aspect : size;
        // Any non-finite input resets to the widest view at the centre.
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(span)) {
            return new AtlasView(0, 0, limit);
        }
        // the widest limit wins over CLOSEST on a map smaller than it
        double s = Math.max(Math.min(CLOSEST, limit), Math.min(span, limit));
        double halfX = s / 2, halfZ = s * aspect / 2;
        return new AtlasView(
                clamp(x, -size / 2 + halfX, size / 2 - halfX),
                clamp(z, -size / 2 + halfZ, size / 2 - halfZ),
                s);
    }

    /** Where the view falls on the table, as {u0, v0, u1, v1}: at least
     *  {@code least} across, no larger than the table, and kept inside it.
     *
     *  @param aspect the aspect of the wall whose view this is */
    public static double[] onTable(AtlasView view, double aspect, double x0, double z0,
                                   double landPerCard, double wide, double tall, double least) {
        // Half width across the table, at least least/2 and no more than half the table.
        double h = Math.min(wide / 2, Math.max(view.span / 2 / landPerCard, least / 2));
        double w = Math.min(tall / 2, Math.max(view.span * aspect / 2 / landPerCard, least / 2));
        // The centre is moved inward so the window stays whole on the table.
        double u = Math.max(h, Math.min(wide - h, (view.x - x0) / landPerCard));
        double v = Math.max(w, Math.min(tall - w, tall - (view.z - z0) / landPerCard));
        return new double[]{u - h, v - w, u + h, v + w};
    }

    private static double clamp(double v, double low, double high) {
        // a view larger than the map goes to the middle
        if (low > high) return 0;
        return Math.max(low, Math.min(high, v));
    }
}
