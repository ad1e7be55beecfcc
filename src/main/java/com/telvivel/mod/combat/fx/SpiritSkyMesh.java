package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

/**
 * The spirit world's sky, built as quads into a {@link Sink}: a dome from the slate fog at the
 * horizon up to a cold, dark zenith, crossed by slow pale bands of cloud, and a glow pass of soul
 * lights rising from below the horizon. Only the part of the sphere inside the view cone is
 * emitted. The sky fades in from the fog colour over the first seconds of a visit.
 */
final class SpiritSkyMesh {

    /** Receives the built vertices, four per quad. */
    interface Sink {
        void vertex(float x, float y, float z, float r, float g, float b, float a);
    }

    private SpiritSkyMesh() {
    }

    private static final float R = 100.0F;
    private static final float[] ZENITH = {0.012F, 0.020F, 0.045F};
    private static final float[] BAND = {0.30F, 0.42F, 0.55F};
    private static final float[] SOUL = {0.55F, 0.85F, 1.00F};
    /** Band edges in degrees of elevation, finest around the horizon. */
    private static final float[] EDGE = {-90, -40, -15, -6, -2, 0, 2, 5, 9, 14, 20, 28, 38, 50, 64, 78, 90};
    private static final int COLS = 64;
    private static final int SOULS = 48;
    /** Seconds of sky clock over which a visit's sky fades in. */
    private static final double ARRIVAL_FADE = 4.0;

    /**
     * viewHalf starts at PI, so seen() passes everything until setView() is called.
     */
    private static float viewX, viewY, viewZ = -1.0F, viewHalf = Mth.PI;
    private static double now;
    private static double camX, camZ;
    private static float arrive = 1.0F;

    /** The view direction and the half-angle of the painted cone. */
    static void setView(float lookX, float lookY, float lookZ, float halfAngle) {
        viewX = lookX;
        viewY = lookY;
        viewZ = lookZ;
        viewHalf = halfAngle;
    }

    /** The sky clock, the camera's place (the bands drift against it) and when the visit began. */
    static void frame(double t, double cameraX, double cameraZ, double arrivalT) {
        now = t;
        camX = cameraX;
        camZ = cameraZ;
        // An infinite arrivalT counts as a visit long begun, so the sky shows fully.
        double since = Double.isInfinite(arrivalT) ? ARRIVAL_FADE : t - arrivalT;
        // For example, two seconds into a visit gives arrive = 0.5.
        arrive = (float) Mth.clamp(since / ARRIVAL_FADE, 0.0, 1.0);
    }

    private static boolean seen(float x, float y, float z, float margin) {
        float a = viewHalf + margin;
        // a >= PI means the cone covers the whole sphere. The dot test compares angles only if the
        // look vector has unit length.
        return a >= Mth.PI || x * viewX + y * viewY + z * viewZ > Mth.cos(a);
    }

    /** The dome, blended from the fog colour while the visit begins. */
    static void buildDome(Sink out, float fogR, float fogG, float fogB) {
        // 15 degrees in radians. A large quad can cross the view with none of its corners inside
        // the bare cone.
        float margin = 0.2617994F;
        for (int b = 0; b + 1 < EDGE.length; b++) {
            float e0 = EDGE[b] * Mth.DEG_TO_RAD, e1 = EDGE[b + 1] * Mth.DEG_TO_RAD;
            for (int c = 0; c < COLS; c++) {
                // 64 columns, 5.625 degrees each.
                float a0 = Mth.TWO_PI * c / COLS, a1 = Mth.TWO_PI * (c + 1) / COLS;
                float[][] q = {corner(a0, e0), corner(a1, e0), corner(a1, e1), corner(a0, e1)};
                if (!(seen(q[0][0], q[0][1], q[0][2], margin) || seen(q[1][0], q[1][1], q[1][2], margin)
                        || seen(q[2][0], q[2][1], q[2][2], margin) || seen(q[3][0], q[3][1], q[3][2], margin))) {
                    continue;
                }
                for (float[] v : q) {
                    float[] col = domeColor(v, fogR, fogG, fogB);
                    out.vertex(R * v[0], R * v[1], R * v[2], col[0], col[1], col[2], 1.0F);
                }
            }
        }
    }

    private static float[] corner(float az, float el) {
        float ce = Mth.cos(el);
        // Azimuth 0 points to -z with y up, the same as the default view direction.
        return new float[]{ce * Mth.sin(az), Mth.sin(el), -ce * Mth.cos(az)};
    }

    private static float[] domeColor(float[] v, float fogR, float fogG, float fogB) {
        float y = v[1];
        // The fog holds the horizon and the ground; above it the sky darkens toward the zenith.
        float up = SpiritStrip.smooth(Mth.clamp(y * 2.2F, 0.0F, 1.0F));
        float r = Mth.lerp(up, fogR, ZENITH[0]);
        float g = Mth.lerp(up, fogG, ZENITH[1]);
        float b = Mth.lerp(up, fogB, ZENITH[2]);
        if (y > 0.0F) {
            // Slow bands drift across the sky, thinning toward the zenith.
            double phase = (v[0] * 3.0 + v[2] * 1.7) / Math.max(0.15, y + 0.35) + now * 0.02 + (camX + camZ) * 0.0005;
            // The sixth power narrows each sine crest into a thin band, and (1 - up) fades the
            // bands out toward the zenith.
            float band = (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 2.3), 6.0) * (1.0F - up) * 0.35F;
            r += BAND[0] * band;
            g += BAND[1] * band;
            b += BAND[2] * band;
        }
        // With arrive = 0 every vertex takes the plain fog colour.
        return new float[]{Mth.lerp(arrive, fogR, r), Mth.lerp(arrive, fogG, g), Mth.lerp(arrive, fogB, b)};
    }

    /** Soul lights rising from below the horizon, each over its own cycle. */
    static void buildGlow(Sink out) {
        float margin = 0.05F;
        for (int k = 0; k < SOULS; k++) {
            double h = SpiritStrip.hash01(0x5317L, k);
            // Each light's cycle lasts between 20 and 45 seconds of sky clock.
            double period = 20.0 + 25.0 * SpiritStrip.hash01(0x5318L, k);
            double life = SpiritStrip.frac(now / period + h);
            float az = (float) (Mth.TWO_PI * SpiritStrip.hash01(0x5319L, k) + now * 0.003);
            // Over a cycle the light climbs from -4 to 36 degrees of elevation.
            float el = (float) Math.toRadians(-4.0 + 40.0 * life);
            float[] d = corner(az, el);
            if (!seen(d[0], d[1], d[2], margin)) continue;
            float a = (float) (Math.sin(Math.PI * life) * 0.8) * arrive;
            if (a < 0.01F) continue;
            float size = 0.8F + 0.6F * (float) h;
            // A camera-facing square on the sphere: two tangents across the direction.
            float hx = Mth.cos(az), hz = Mth.sin(az);
            float ux = -Mth.sin(el) * Mth.sin(az), uy = Mth.cos(el), uz = Mth.sin(el) * Mth.cos(az);
            float cx = R * d[0], cy = R * d[1], cz = R * d[2];
            out.vertex(cx - (hx + ux) * size, cy - uy * size, cz - (hz + uz) * size, SOUL[0], SOUL[1], SOUL[2], a);
            out.vertex(cx + (hx - ux) * size, cy - uy * size, cz + (hz - uz) * size, SOUL[0], SOUL[1], SOUL[2], a);
            out.vertex(cx + (hx + ux) * size, cy + uy * size, cz + (hz + uz) * size, SOUL[0], SOUL[1], SOUL[2], a);
            out.vertex(cx - (hx - ux) * size, cy + uy * size, cz - (hz - uz) * size, SOUL[0], SOUL[1], SOUL[2], a);
        }
    }
}
