package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * PROTECT — a crystalline hexagonal pane snaps up in front of the user, a
 * bright band sweeps across its face at a fixed period, and at the end the
 * pane leans back until it lies flat, squashes and fades out with a ring.
 */
final class ProtectFx extends AbstractSelfFx {

    private static final int CYAN = 0xFF7FE8FF;
    private static final int PALE = 0xFFCFF7FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SHEEN = 0xFF8CFFC4;

    private static final float SNAP_AT = 0.15F;       // fraction of life
    private static final float DISMISS_AT = 0.70F;
    private static final int MIN_SPAN = 24;           // minimum layout span in ticks

    private final Vec3 forward;     // body-forward, horizontal
    private final int snapTicks;
    private final int dismissStart;
    private final int dismissTicks;

    /* --- pane geometry --- */
    private static final int PANE_SIDES = 6;
    private static final int RIM_SIDES = 5;
    private static final float RIM_BAR = 0.075F;  // radius of the rim rods
    private static final float TILT = 0.24F;      // idle cant (radians)
    // cos(pi/6): horizontal half-extent of the hexagon per unit radius
    private static final double HEX_HALF_WIDTH = 0.86603;
    private static final double HEX_SLOPE = 0.57735; // tan(pi/6) per unit |u| / r

    private float rimKick;      // snap + sweep-chime energy, decays
    private float dismissFlash; // dismissal flash energy, decays
    private int glintTick = -100; // tick of the last sweep chime

    ProtectFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // Short lives are laid out as if they lasted MIN_SPAN ticks. With a duration of 40 this
        // gives snapTicks 6, dismissStart max(14, 28) = 28 and dismissTicks 12. With a duration of
        // 10 it gives snapTicks 4, dismissStart 17 and dismissTicks 6, so that window opens only
        // after the lifetime has ended.
        int span = Math.max(MIN_SPAN, this.duration);
        this.snapTicks = Math.max(3, Math.round(span * SNAP_AT));
        // Keeps at least 8 ticks of held pane after the snap, so the first sweep chime at
        // snapTicks + 8 falls just before dismissal even on the shortest layout.
        this.dismissStart = Math.max(snapTicks + 8, Math.round(span * DISMISS_AT));
        // The floor of 6 ticks means dismissal never takes less than 6 ticks, even when
        // dismissStart is at or beyond the duration.
        this.dismissTicks = Math.max(6, this.duration - this.dismissStart);
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        // Yaw 0 faces +Z and yaw 90 faces -X, matching the game's rotation convention.
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal axis across the pane. */
    private Vec3 right() {
        // The forward vector rotated a quarter turn about Y, so it stays horizontal and
        // perpendicular to forward. Forward (1,0,0) gives right (0,0,-1).
        return new Vec3(forward.z, 0, -forward.x);
    }

    /** The pane's up direction at {@code lean}: world {@code +Y} rotated by
     *  {@code lean} about {@link #right()}. */
    private Vec3 paneUp(float lean) {
        // This stays perpendicular to paneNormal at any lean, since their dot product is -sin*cos
        // + cos*sin = 0.
        return new Vec3(0, Math.cos(lean), 0).subtract(forward.scale(Math.sin(lean)));
    }

    /** The pane's facing normal at {@code lean}: body-forward tilted upward by
     *  {@code lean}. */
    private Vec3 paneNormal(float lean) {
        return forward.scale(Math.cos(lean)).add(0, Math.sin(lean), 0);
    }

    private float paneRadius() {
        // tall enough to be a believable ward, never so wide it hides the player.
        return (float) Math.max(1.1, Math.max(size() * 0.85, height() * 0.62));
    }

    private Vec3 paneCenter() {
        double halfDepth = Math.max(body().getXsize(), body().getZsize()) * 0.5;
        double lift = Math.max(height() * 0.55, paneRadius() + 0.14);
        return feet().add(forward.scale(halfDepth + 0.55)).add(0, lift, 0);
    }

    /** Corner {@code k} of the hexagon around {@code c}; {@code vScale}
     *  squashes the pane along {@code up}. */
    private Vec3 corner(Vec3 c, Vec3 right, Vec3 up, float r, float vScale, int k) {
        // The corners sit at 30, 90, 150 and so on degrees, so the hexagon is pointy-topped.
        // Corner 1 is the top point, and the vertical edges sit at u = +-r*cos(pi/6).
        double a = Math.PI / 6 + k * (2 * Math.PI / PANE_SIDES);
        return c.add(right.scale(Math.cos(a) * r))
                .add(up.scale(Math.sin(a) * r * vScale));
    }

    /** Half-height of the hexagon at horizontal offset {@code u} for radius
     *  {@code r}; 0 outside the silhouette. */
    private static double hexHalf(float r, double u) {
        // At u = 0 the half-height is r, the top point. At the vertical edge u = 0.866r it is r -
        // 0.577*0.866r = 0.5r, the height of the side corners.
        if (Math.abs(u) > r * HEX_HALF_WIDTH) return 0;
        return Math.max(0, r - HEX_SLOPE * Math.abs(u));
    }

    /** Snap-in curve with a little over-shoot on landing — the pane slams into
     *  place and rings, then settles. */
    private float open(float t) {
        if (t >= snapTicks) return 1f;
        // Negative partial ticks clamp to 0, so the curve starts at 0 rather than going negative.
        float f = Math.max(0f, t) / snapTicks;
        float g = 1f - (1f - f) * (1f - f) * (1f - f); // ease-out cubic
        // The bump is 0 at both ends, so the curve stays continuous with the 1 returned once the
        // snap ends. It peaks mid-snap: at f = 0.5, 0.875 * 1.22 is about 1.07.
        float over = 1f + 0.22f * (float) Math.sin(f * Math.PI);
        return g * over;
    }

    /** Dismissal progress 0..1 over the trailing window. */
    private float dismiss(float t) {
        // Dismissal is exactly 0 at dismissStart, so the pane is still at its idle TILT when
        // dismissRing places motes there.
        if (t <= dismissStart) return 0f;
        float d = Math.min(1f, (t - dismissStart) / (float) dismissTicks);
        return d * d * (3f - 2f * d); // smoothstep
    }

    private float lean(float t) {
        // from the idle cant to lying flat, face-up
        return TILT + dismiss(t) * (float) (Math.PI / 2 - TILT);
    }

    private float thin(float t) {
        // squash the pane vertically as it is dismissed
        return 1f - 0.94f * dismiss(t);
    }

    private float paneAlpha(float t) {
        float d = dismiss(t);
        // Quadratic in d, so the pane fades slower than it leans at first and reaches 0 exactly
        // when dismissal completes.
        return Math.max(0f, 1f - d * d);
    }

    /** Offset of the sweep band along {@link #right()}, from -edge to +edge
     *  over one period; NaN outside the active window. */
    private double sweepAt(float t, float r) {
        if (t < snapTicks || t > dismissStart) return Double.NaN;
        // With a period of 8, tick snapTicks + 4 puts the band at u = 0, the centre of the pane.
        float phase = ((t - snapTicks) % SWEEP_PERIOD) / (float) SWEEP_PERIOD;
        double span = r * HEX_HALF_WIDTH;
        return -span + phase * (2 * span);
    }

    /** Ticks between one interrogation sweep and the next. */
    private static final int SWEEP_PERIOD = 8;
    /** Half-width of the sweep's band, as a fraction of the pane radius. */
    private static final float SWEEP_WIDTH = 0.16f;

    @Override
    protected void onTick() {
        // These decay every tick, so a kick set to 1 falls to about 0.14 after 10 ticks.
        // dismissFlash drops below the 0.03 draw cutoff after about 28 ticks.
        rimKick *= 0.82f;
        dismissFlash *= 0.88f;
        if (age == 1) snap();
        // These bounds are strict, so nothing in the held phase runs on the snap tick or on the
        // dismissal tick itself.
        if (age > snapTicks && age < dismissStart) {
            braceSelf(0.85f);
        }
        // Chimes fire at snapTicks + 8, + 16 and so on. This matches the start of each visual
        // sweep period in sweepAt.
        if (age > snapTicks && age < dismissStart && (age - snapTicks) % SWEEP_PERIOD == 0) {
            sweepChime();
        }
        if (age > snapTicks && age < dismissStart && age % 3 == 0) rimCrawl();
        if (age == dismissStart) dismissRing();
    }

    /** The snap: sounds, a light camera shake and shards thrown outward from
     *  every corner. */
    private void snap() {
        stompSelf(0f);
        // Channels until dismissStart, so the hold lasts until the pane begins to lean away.
        channelSelf(dismissStart);

        Vec3 c = paneCenter();
        sound(c, SoundEvents.GLASS_PLACE, 1.0f, 1.45f);
        sound(c, SoundEvents.CHAIN_PLACE, 0.85f, 1.9f);
        sound(c, SoundEvents.SHIELD_BLOCK, 0.85f, 1.15f);
        traumaNear(0.10f, 18);
        rimKick = 1.0f;
        Vec3 right = right();
        // The motes use the idle TILT pose, not the current lean, because the snap and the hold
        // happen before any dismissal.
        Vec3 up = paneUp(TILT);
        float r = paneRadius();
        for (int k = 0; k < PANE_SIDES; k++) {
            Vec3 at = corner(c, right, up, r, 1f, k);
            Vec3 out = at.subtract(c).normalize();
            for (int j = 0; j < 3; j++) {
                mote(at.add(jitter(0.06)), out.scale(0.10 + rnd.nextDouble() * 0.12),
                        10 + rnd.nextInt(6), 0.055f, WHITE, CYAN, 0.004f, 0.93f);
            }
        }
    }

    /** Start of an interrogation sweep — a smaller bell. */
    private void sweepChime() {
        Vec3 c = paneCenter();
        sound(c, SoundEvents.GLASS_HIT, 0.35f, 1.9f);
        sound(c, SoundEvents.CHAIN_HIT, 0.25f, 1.6f);
        rimKick = 1.0f;
        // rimGlint reads this tick. The starting value of -100 keeps the glint hidden until the
        // first chime.
        glintTick = age;
        // a few motes spark off the right-hand edge
        Vec3 right = right();
        Vec3 up = paneUp(TILT);
        float r = paneRadius();
        double edge = r * HEX_HALF_WIDTH;
        for (int i = 0; i < 4; i++) {
            // Spreads the motes over the full height of the vertical right edge, which is +-0.5r.
            double v = (rnd.nextDouble() - 0.5) * 2 * hexHalf(r, edge);
            Vec3 at = c.add(right.scale(edge)).add(up.scale(v));
            mote(at, right.scale(0.06 + rnd.nextDouble() * 0.06).add(jitter(0.03)),
                    9 + rnd.nextInt(5), 0.05f, WHITE, PALE, 0.003f, 0.92f);
        }
    }

    /** Nothing inert even when static: diamonds crawl along the rim. */
    private void rimCrawl() {
        Vec3 c = paneCenter();
        Vec3 right = right();
        Vec3 up = paneUp(TILT);
        float r = paneRadius();
        int k = rnd.nextInt(PANE_SIDES);
        Vec3 a = corner(c, right, up, r, 1f, k), b = corner(c, right, up, r, 1f, (k + 1) % PANE_SIDES);
        mote(a.lerp(b, rnd.nextDouble()), jitter(0.012), 12, 0.04f, PALE, CYAN, -0.001f, 0.96f);
    }

    /** Dismissal: sounds, the flash drawn by {@link #dismissBurst} and motes
     *  dropping from every corner. */
    private void dismissRing() {
        dismissFlash = 1.0f;
        Vec3 c = paneCenter();
        sound(c, SoundEvents.BEACON_DEACTIVATE, 0.55f, 1.6f);
        sound(c, SoundEvents.CHAIN_BREAK, 0.5f, 1.55f);
        sound(c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.9f);
        Vec3 right = right();
        Vec3 up = paneUp(TILT);
        float r = paneRadius();
        for (int k = 0; k < PANE_SIDES; k++) {
            Vec3 at = corner(c, right, up, r, 1f, k);
            mote(at, new Vec3(0, -0.02, 0).add(jitter(0.02)), 14 + rnd.nextInt(6),
                    0.045f, PALE, CYAN, 0.006f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Both flashes are drawn before the visibility check below, so they still show once the
        // pane has faded out.
        groundFlash(buffer, cam, t);
        dismissBurst(buffer, cam, camLeft, camUp);

        float grow = open(t);
        float alpha = paneAlpha(t) * fade;
        // Skips the pane entirely while it is still tiny or almost transparent.
        if (grow <= 0.02f || alpha <= 0.02f) return;

        float lean = lean(t);
        float vScale = thin(t);
        Vec3 c = paneCenter();
        Vec3 right = right();
        Vec3 up = paneUp(lean);
        // Only the drawn pane scales with the snap curve. The particle and flash helpers use the
        // full radius.
        float r = paneRadius() * grow;
        Vec3[] p = new Vec3[PANE_SIDES];
        for (int k = 0; k < PANE_SIDES; k++) p[k] = corner(c, right, up, r, vScale, k);
        double u = sweepAt(t, r);

        face(buffer, cam, c, p, alpha, lean);
        chords(buffer, cam, camLeft, camUp, c, right, p, r, u, alpha);
        rim(buffer, cam, camLeft, camUp, p, t, alpha);
        if (!Double.isNaN(u)) sweepBand(buffer, cam, c, right, up, r, vScale, u, alpha);
        rimGlint(buffer, cam, camLeft, camUp, c, right, r, t, alpha);
    }

    /** A short expanding ring at the pane's right edge after each sweep
     *  chime. */
    private void rimGlint(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, Vec3 c, Vec3 right, float r, float t, float alpha) {
        float k = (t - glintTick) / 4f;
        if (k < 0 || k >= 1) return;
        // The ring is drawn at full alpha at first and expands and fades over 4 ticks, from 0.10r
        // to 0.45r.
        Vec3 at = c.add(right.scale(r * HEX_HALF_WIDTH)); // midpoint of the right-hand edge
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (0.10f + 0.35f * k), 0.05f,
                WHITE, (1f - k) * 0.8f * alpha, 20);
    }

    /** The dismissal flash: two expanding camera-facing rings at the pane and
     *  one on the ground at the feet. */
    private void dismissBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (dismissFlash <= 0.03f) return;
        float spread = 1f - dismissFlash;
        Vec3 c = paneCenter();
        float r = paneRadius();
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * (1f + 1.6f * spread), 0.10f,
                PALE, 0.7f * dismissFlash * fade, 32);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 0.75f * (1f + 1.6f * spread), 0.05f,
                WHITE, 0.5f * dismissFlash * fade, 32);
        Vec3 f = feet();
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (size() * (0.4 + 1.3 * spread)),
                0.22f, CYAN, 0.5f * dismissFlash * fade, 32);
    }

    /** Two expanding rings at the caster's feet during the snap. */
    private void groundFlash(VertexConsumer buffer, Vec3 cam, float t) {
        // The ground rings outlast the snap by 8 ticks.
        int span = snapTicks + 8;
        if (t >= span) return;
        Vec3 f = feet();
        float k = Math.max(0f, t) / span;
        float a = (1f - k) * fade;
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (size() * (0.5 + 1.7 * k)),
                0.30f, CYAN, 0.75f * a, 32);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, (float) (size() * (0.3 + 1.2 * k)),
                0.14f, WHITE, 0.6f * a, 28);
    }

    /** Two faces, each a fan from the pane centre out to the rim. */
    private void face(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3[] p, float alpha, float lean) {
        // flat face
        for (int k = 0; k < PANE_SIDES; k++) {
            Vec3 a = p[k], b = p[(k + 1) % PANE_SIDES];
            // Repeating the centre as the fourth vertex turns each quad into one triangle of the
            // fan.
            FxGeometry.quadFace(buffer, cam,
                    c.x, c.y, c.z, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z,
                    CYAN, 0.17f * alpha);
        }
        // shaded face, nudged along the normal: faint cyan at the centre,
        // brighter sheen toward the rim.
        Vec3 n = paneNormal(lean).scale(0.035);
        // The 0.035 offset along the normal keeps the shaded layer from lying in the same plane as
        // the flat one.
        Vec3 cc = c.add(n);
        for (int k = 0; k < PANE_SIDES; k++) {
            Vec3 a = p[k].add(n), b = p[(k + 1) % PANE_SIDES].add(n);
            FxGeometry.quadShaded(buffer, cam, cc.x, cc.y, cc.z, CYAN, 0.04f * alpha,
                    a.x, a.y, a.z, SHEEN, 0.16f * alpha, b.x, b.y, b.z, SHEEN, 0.16f * alpha,
                    cc.x, cc.y, cc.z, CYAN, 0.04f * alpha);
        }
    }

    /** Three chords joining alternate corners facet the pane; a chord near the
     *  sweep band is lit toward white. */
    private void chords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        Vec3 c, Vec3 right, Vec3[] p, float r, double u, float alpha) {
        for (int k = 0; k < PANE_SIDES / 2; k++) {
            // Joins corners 0-2, 2-4 and 4-0, which makes an inscribed triangle.
            Vec3 a = p[k * 2], b = p[(k * 2 + 2) % PANE_SIDES];
            Vec3 mid = a.lerp(b, 0.5);
            float lit = 0f;
            if (!Double.isNaN(u)) {
                double mu = mid.subtract(c).dot(right);
                // A chord is lit fully when the band is at its midpoint and not at all once the
                // band is 0.55r away along right.
                lit = (float) Math.max(0, 1 - Math.abs(mu - u) / (r * 0.55));
            }
            int color = FxGeometry.lerpColor(PALE, WHITE, lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                    0.085f + 0.05f * lit, color, (0.32f + 0.45f * lit) * alpha);
            // short spokes from the chord's midpoint to two rim corners.
            if (lit > 0.05f) {
                // These are the odd corners 2k+1 and 2k+5 (mod 6), so each chord's spokes reach
                // corners on either side of its midpoint.
                Vec3 c0 = p[(k * 2 + 1) % PANE_SIDES], c1 = p[(k * 2 + 5) % PANE_SIDES];
                FxGeometry.segment(buffer, cam, camLeft, camUp, mid, c0, 0.06f, WHITE, 0.5f * lit * alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, mid, c1, 0.06f, WHITE, 0.5f * lit * alpha);
            }
        }
    }

    /** The rim: six straight rods along the hexagon edges. */
    private void rim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                     Vec3[] p, float t, float alpha) {
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.32);
        // rimKick can push the glow past the breathing level, up to the cap of 1.
        float glow = Math.min(1f, breath * 0.6f + rimKick);
        int color = FxGeometry.lerpColor(PALE, WHITE, glow);
        float a = (0.55f + 0.40f * glow) * alpha;
        for (int k = 0; k < PANE_SIDES; k++) {
            Vec3 x = p[k], y = p[(k + 1) % PANE_SIDES];
            FxGeometry.cylinder(buffer, cam, x, y, RIM_BAR, RIM_BAR, RIM_SIDES, color, color, a, a);
            // chunky outer glow so the rim rods don't vanish against bright sky.
            FxGeometry.segment(buffer, cam, camLeft, camUp, x, y, RIM_BAR * 3f, CYAN, 0.24f * alpha);
        }
    }

    /** The sweep band — a bright vertical slit of glass at offset {@code u}
     *  across the face, faint at its edges, clipped to the hexagon. */
    private void sweepBand(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3 right, Vec3 up,
                           float r, float vScale, double u, float alpha) {
        double w = r * SWEEP_WIDTH;
        double edge = r * HEX_HALF_WIDTH;
        // four columns: faint fringe, bright core, bright core, faint fringe
        double[] xs = {u - w, u - w * 0.34, u + w * 0.34, u + w};
        // Clamping to the silhouette can make columns collapse to zero width near the edges. Those
        // columns then draw nothing and are skipped below.
        for (int i = 0; i < xs.length; i++) xs[i] = Math.max(-edge, Math.min(edge, xs[i]));
        float[] as = {0.06f, 0.85f, 0.85f, 0.06f};
        for (int i = 0; i < 3; i++) {
            double x0 = xs[i], x1 = xs[i + 1];
            double h0 = hexHalf(r, x0) * vScale, h1 = hexHalf(r, x1) * vScale;
            // Skips slivers where both sides have no height, which happens outside the hexagon.
            if (h0 <= 0.001 && h1 <= 0.001) continue;
            Vec3 a0 = c.add(right.scale(x0)).add(up.scale(-h0));
            Vec3 a1 = c.add(right.scale(x0)).add(up.scale(h0));
            Vec3 b1 = c.add(right.scale(x1)).add(up.scale(h1));
            Vec3 b0 = c.add(right.scale(x1)).add(up.scale(-h1));
            FxGeometry.quadShaded(buffer, cam,
                    a0.x, a0.y, a0.z, WHITE, as[i] * alpha,
                    a1.x, a1.y, a1.z, WHITE, as[i] * alpha,
                    b1.x, b1.y, b1.z, WHITE, as[i + 1] * alpha,
                    b0.x, b0.y, b0.z, WHITE, as[i + 1] * alpha);
        }
    }
}
