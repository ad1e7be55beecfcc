/*
 * Plays a self-cast effect on a fixed tick timeline. onTick fires sounds, motes, screen shake and
 * body poses at set ages, and it updates two fading fields, sheen and setFlash, which both render
 * passes read. renderCore draws the bright bands, plate outlines and rings, and renderDark draws
 * the filled plates, a tinted shell and turning cog teeth. All shell geometry goes through
 * onShell, which maps latitude and longitude onto an ellipsoid sized from the user's bounding box.
 * Rows of plates appear at rowTick and ease in through rowGain, and sweepLat decides when a bright
 * band travels up the shell.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Iron Defense: a shell of iron plates assembles around the user, sized to the user's body.
 *
 * <ul>
 *   <li>A sheen band first sweeps up the shell while the user braces.</li>
 *   <li>Five latitude rows of plates then bolt on one after another, each with clangs, sparks
 *       and an expanding ring.</li>
 *   <li>At the set tick the user stomps, a ring of cog teeth turns at the feet and a second
 *       sheen sweep runs up the shell before it locks.</li>
 * </ul>
 */
final class IronDefenseFx extends AbstractSelfFx {

    private static final int CHROME = 0xFFEAF2FA;
    private static final int GUNMETAL = 0xFF6E7C88;
    private static final int DARK_STEEL = 0xFF39424C;
    private static final int GLINT = 0xFFFFFFFF;
    private static final int SKY_SHEEN = 0xFFA8CBE8;

    /**
     * The first sweep runs from tick 0 to 12, and ROW_START equals it, so the first row bolts on
     * just as the sweep ends.
     */
    private static final int SHEEN_END = 12;

    private static final int ROW_START = 12;
    /**
     * Rows land at ticks 12, 16, 20, 24 and 28, so all five are in place before SET_TICK at 32.
     */
    private static final int ROW_STEP = 4;
    private static final float PLATE_GROW = 3f;
    private static final float SPARK_RING_LIFE = 6f;

    /**
     * Latitudes are in radians, from near the bottom to near the top. ROW_COUNT is indexed with
     * the length of ROW_LAT, so both arrays must keep the same length.
     */
    private static final float[] ROW_LAT = {-0.95f, -0.5f, -0.05f, 0.42f, 0.92f};
    private static final int[] ROW_COUNT = {7, 8, 8, 6, 4};
    /**
     * Plate half-height as a tangent offset along the local north axis; onShell normalises it
     * afterwards, so it acts roughly as an angle.
     */
    private static final double PLATE_DV = 0.185;

    private static final int SET_TICK = 32;
    /**
     * The second sweep covers ticks 32 to 40.
     */
    private static final float SET_TRAVEL = 8f;

    private static final int COG_TEETH = 10;
    /**
     * Cog rotation in radians per tick.
     */
    private static final double COG_SPIN = 0.06;

    private static final int LOCK_TICK = 42;

    /**
     * The band runs from -1.4 to 1.4 rad, past the lowest and highest rows, so it enters and
     * leaves the plates instead of starting on them.
     */
    private static final double SWEEP_LOW = -1.4;
    private static final double SWEEP_SPAN = 2.8;

    /**
     * Ramps up to 1 during the first sweep, holds after that, and decays only after lockTick; the
     * shell bands draw only while it is above 0.03.
     */
    private float sheen;
    /**
     * Set to 1 at SET_TICK and multiplied by 0.86 every tick; before the set it stays 0.
     */
    private float setFlash;

    private final int lockTick;

    private static final int SHELL_SIDES = 16;

    IronDefenseFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Keeps the lock at least two ticks before the end. A duration of 60 gives 42, and a
        // duration of 40 gives 38.
        this.lockTick = Math.min(LOCK_TICK, duration - 2);
    }

    private float shellRx() {
        AABB b = body();
        // Horizontal radius is 0.58 of the wider body extent, floored at 0.35. A 0.6-wide body
        // gives 0.348, which is raised to 0.35.
        return (float) Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.58);
    }

    private float shellRy() {
        // A body 1.8 tall gives a vertical radius of 0.936.
        return (float) (height() * 0.52);
    }

    // Point on the ellipsoid shell at (lat, lon), nudged by du/dv along the local east/north axes.
    private Vec3 onShell(Vec3 c, double lat, double lon, double du, double dv,
                         float rx, float ry, float grow) {
        // Unit direction for (lat, lon). The east axis depends only on lon, so it stays defined at
        // the poles.
        Vec3 n = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
        Vec3 east = new Vec3(-Math.sin(lon), 0.0, Math.cos(lon));
        // The cross product of east and the normal gives a tangent pointing toward increasing
        // latitude.
        Vec3 north = east.cross(n).normalize();
        Vec3 d = n.add(east.scale(du)).add(north.scale(dv)).normalize();
        // Horizontal parts scale by rx and the vertical part by ry, and grow inflates both, so
        // values above 1 sit outside the shell.
        return c.add(d.x * rx * grow, d.y * ry * grow, d.z * rx * grow);
    }

    private int rowTick(int row) {
        return ROW_START + row * ROW_STEP;
    }

    private float rowGain(int row, float t) {
        // Smoothstep over PLATE_GROW ticks. For row 0 at t = 13.5, k = 0.5 and the gain is 0.5;
        // from t = 15 on it is 1.
        float k = (t - rowTick(row)) / PLATE_GROW;
        if (k <= 0f) return 0f;
        float e = Math.min(1f, k);
        return e * e * (3f - 2f * e);
    }

    /**
     * Returns NaN outside the two sweep windows, so every caller must check for NaN. For example t
     * = 6 gives -1.4 + 0.5 × 2.8 = 0.
     */
    private double sweepLat(float t) {
        if (t <= SHEEN_END) {
            return SWEEP_LOW + (t / SHEEN_END) * SWEEP_SPAN;
        }
        if (t >= SET_TICK && t <= SET_TICK + SET_TRAVEL) {
            return SWEEP_LOW + ((t - SET_TICK) / SET_TRAVEL) * SWEEP_SPAN;
        }
        return Double.NaN;
    }

    private float litBy(double lat, float t) {
        double band = sweepLat(t);
        if (Double.isNaN(band)) return 0f;
        // Linear falloff around the band, lit within about 0.385 rad. A latitude 0.2 away gives
        // 0.48.
        return (float) Math.max(0, 1 - Math.abs(lat - band) * 2.6);
    }

    @Override
    protected void onTick() {
        // One-shot start cue.
        if (age == 1) {
            sound(center(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.75f, 0.7f);
            sound(center(), SoundEvents.GRINDSTONE_USE, 0.4f, 1.6f);
        }

        if (age <= SHEEN_END) {
            braceSelf(0.6f);
            // Goes from 1/12 up to 1 by tick 12 and is not changed again until after the lock.
            sheen = age / (float) SHEEN_END;
            double lat = sweepLat(age);
            Vec3 c = center();
            for (int i = 0; i < 3; i++) {
                double lon = rnd.nextDouble() * Math.PI * 2.0;
                // Grow of 1.04 places motes just outside the shell; their velocity points outward
                // with an upward drift.
                Vec3 at = onShell(c, lat, lon, 0, 0, shellRx(), shellRy(), 1.04f);
                mote(at, at.subtract(c).normalize().scale(0.03).add(0, 0.03, 0), 8, 0.05f * scale,
                        CHROME, SKY_SHEEN, 0f, 0.94f);
            }
            // A clink every fourth tick, rising in pitch with sheen.
            if (age % 4 == 0) {
                sound(center(), SoundEvents.COPPER_HIT, 0.35f, 0.9f + sheen * 0.7f);
            }
        }

        for (int row = 0; row < ROW_LAT.length; row++) {
            // Exact equality makes each row's burst fire once.
            if (age == rowTick(row)) {
                braceSelf(0.9f);
                Vec3 c = center();
                // With no du or dv offset, onShell's height is c.y + sin(lat)·ry, so this point
                // sits at the centre of the row's ring.
                double y = c.y + Math.sin(ROW_LAT[row]) * shellRy();
                Vec3 at = new Vec3(c.x, y, c.z);
                sound(at, SoundEvents.ANVIL_LAND, 0.55f, 0.95f + row * 0.13f);
                sound(at, SoundEvents.NETHERITE_BLOCK_PLACE, 0.55f, 0.85f + row * 0.08f);
                sound(at, SoundEvents.CHAIN_PLACE, 0.4f, 1.4f + row * 0.1f);
                traumaNear(0.05f, 16);

                for (int k = 0; k < 10; k++) {
                    double lon = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 rim = onShell(c, ROW_LAT[row], lon, 0, 0, shellRx(), shellRy(), 1.1f);
                    // Velocity points away from the row's centre point, so the sparks fan out
                    // horizontally from the shell.
                    mote(rim, rim.subtract(at).normalize().scale(0.1 + rnd.nextDouble() * 0.08)
                            .add(0, 0.02, 0), 10 + rnd.nextInt(6), 0.05f * scale, GLINT, CHROME, 0.006f, 0.93f);
                }
            }
        }
        if (age > SHEEN_END && age < SET_TICK) {
            braceSelf(0.7f);
        }

        // Impact of the set: the stomp, sounds, a shake and 20 motes on a ring at the feet just
        // wider than the shell.
        if (age == SET_TICK) {
            setFlash = 1f;
            stompSelf(0f);
            sound(center(), SoundEvents.ANVIL_USE, 0.85f, 0.8f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.35f);
            sound(feet(), SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 1.1f);
            traumaNear(0.14f, 22);
            for (int k = 0; k < 20; k++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = MoveFxDraw.onFlatRing(feet().add(0, 0.1, 0), shellRx() * 1.1f, a);
                mote(at, new Vec3(Math.cos(a) * 0.05, 0.12 + rnd.nextDouble() * 0.08, Math.sin(a) * 0.05),
                        14 + rnd.nextInt(8), 0.055f * scale, CHROME, GLINT, -0.003f, 0.96f);
            }
        }
        // Motes for the second sweep on ticks 34, 36, 38 and 40.
        if (age > SET_TICK && age <= SET_TICK + 8 && age % 2 == 0) {
            double lat = sweepLat(age);
            if (!Double.isNaN(lat)) {
                Vec3 at = onShell(center(), lat, rnd.nextDouble() * Math.PI * 2.0, 0, 0,
                        shellRx(), shellRy(), 1.08f);
                mote(at, jitter(0.02).add(0, 0.03, 0), 8, 0.05f * scale, GLINT, SKY_SHEEN, 0f, 0.94f);
                // Pitch rises over the sweep, from 1.42 at tick 34 to 1.66 at tick 40.
                sound(at, SoundEvents.COPPER_HIT, 0.3f, 1.3f + (age - SET_TICK) * 0.06f);
            }
        }
        if (age == lockTick) {
            sound(center(), SoundEvents.IRON_GOLEM_REPAIR, 0.65f, 1.15f);
            sound(feet(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 0.9f);
            for (int k = 0; k < 12; k++) {
                mote(onBody(), jitter(0.02).add(0, 0.03, 0), 16 + rnd.nextInt(8), 0.05f * scale,
                        SKY_SHEEN, CHROME, -0.002f, 0.97f);
            }
        }

        if (age > lockTick) {
            // Falls below the 0.03 draw threshold about 28 ticks after the lock.
            sheen *= 0.88f;
        }
        // Falls below 0.03 about 24 ticks after the set.
        setFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = center();
        Vec3 f = feet();
        float rx = shellRx();
        float ry = shellRy();
        // Uses the partial-tick t, so the band moves smoothly between ticks.
        double band = sweepLat(t);

        // Faint equatorial band, ±0.12 rad, that lasts while sheen holds.
        if (sheen > 0.03f) {
            shellRing(buffer, cam, c, -0.12, 0.12, rx, ry, 1.05f,
                    CHROME, CHROME, 0.22f * sheen * fade, 0.22f * sheen * fade);
        }
        if (!Double.isNaN(band)) {
            // The second sweep is drawn slightly dimmer than the first.
            float power = t <= SHEEN_END ? 1f : 0.85f;
            // A wide soft band under a narrow bright core.
            shellRing(buffer, cam, c, band - 0.13, band + 0.13, rx, ry, 1.06f,
                    CHROME, GLINT, 0.55f * power * fade, 0.75f * power * fade);
            shellRing(buffer, cam, c, band - 0.05, band + 0.05, rx, ry, 1.10f,
                    GLINT, GLINT, 0.65f * power * fade, 0.65f * power * fade);
        }

        for (int row = 0; row < ROW_LAT.length; row++) {
            float gain = rowGain(row, t);
            if (gain <= 0.02f) continue;
            double lat = ROW_LAT[row];
            int n = ROW_COUNT[row];
            // Half-width of a plate is 80% of half the spacing, which leaves gaps. With n = 8 this
            // is about 0.314 rad.
            double du = (Math.PI / n) * 0.8;
            // Odd rows shift by half a plate, giving a brick pattern.
            double offset = (row % 2) * (Math.PI / n);
            float lit = litBy(lat, t);
            // Plates brighten under the band or during the set flash and scale with the row's
            // ease-in.
            float alpha = (0.55f + 0.45f * Math.max(lit, setFlash)) * gain * fade;
            int rim = FxGeometry.lerpColor(CHROME, GLINT, Math.max(lit, setFlash));
            // Plates start at 1.22 times the radius and settle onto the shell as gain reaches 1,
            // so they appear to slide inward.
            float grow = 1.22f - 0.22f * gain;
            for (int i = 0; i < n; i++) {
                double lon = offset + i * (Math.PI * 2.0 / n);
                Vec3 p0 = onShell(c, lat, lon, -du, -PLATE_DV, rx, ry, grow);
                Vec3 p1 = onShell(c, lat, lon, du, -PLATE_DV, rx, ry, grow);
                Vec3 p2 = onShell(c, lat, lon, du, PLATE_DV, rx, ry, grow);
                Vec3 p3 = onShell(c, lat, lon, -du, PLATE_DV, rx, ry, grow);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, 0.055f * scale, rim, alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p1, p2, 0.055f * scale, rim, alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p2, p3, 0.055f * scale, rim, alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p3, p0, 0.055f * scale, rim, alpha);
                if (lit > 0.1f) {
                    Vec3 mid = onShell(c, lat, lon, 0, 0, rx, ry, grow * 1.03f);
                    FxGeometry.spark(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                            0.06f * scale * lit, GLINT, CHROME, 0.7f * lit * gain * fade);
                }
            }
            float since = t - rowTick(row);
            // A ring that lives six ticks, widening from 1.05 to 2.55 times rx as it fades.
            if (since >= 0 && since < SPARK_RING_LIFE) {
                float k = since / SPARK_RING_LIFE;
                double y = c.y + Math.sin(lat) * ry;
                FxGeometry.ring(buffer, cam, c.x, y, c.z, rx * (1.05f + k * 1.5f), 0.14f * scale,
                        CHROME, 0.55f * (1f - k) * fade, 26);
            }
        }

        if (t >= SET_TICK) {
            // The floor ring grows to full size over six ticks after the set.
            float in = Math.min(1f, (t - SET_TICK) / 6f);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, rx * 1.25f * in, 0.16f * scale,
                    CHROME, 0.45f * in * fade, 30);
        }
        if (setFlash > 0.03f) {
            // Grows from 1.2 rx toward 3.4 rx as setFlash decays.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
                    rx * (1.2f + (1f - setFlash) * 2.2f), 0.18f * scale, CHROME, 0.55f * setFlash * fade, 30);
        }
    }

    private void shellRing(VertexConsumer buffer, Vec3 cam, Vec3 c, double latLow, double latHigh,
                           float rx, float ry, float grow, int colorLow, int colorHigh,
                           float alphaLow, float alphaHigh) {
        // Skips all 16 quads when both edges are nearly invisible.
        if (alphaLow <= 0.01f && alphaHigh <= 0.01f) return;
        for (int i = 0; i < SHELL_SIDES; i++) {
            double l0 = (Math.PI * 2.0 / SHELL_SIDES) * i;
            double l1 = (Math.PI * 2.0 / SHELL_SIDES) * (i + 1);
            Vec3 a = onShell(c, latLow, l0, 0, 0, rx, ry, grow);
            Vec3 b = onShell(c, latLow, l1, 0, 0, rx, ry, grow);
            Vec3 d = onShell(c, latHigh, l1, 0, 0, rx, ry, grow);
            Vec3 e = onShell(c, latHigh, l0, 0, 0, rx, ry, grow);
            // The colour and alpha for the low edge go on the a/b corners and those for the high
            // edge on the d/e corners, which gives a vertical gradient.
            FxGeometry.quadShaded(buffer, cam,
                    a.x, a.y, a.z, colorLow, alphaLow, b.x, b.y, b.z, colorLow, alphaLow,
                    d.x, d.y, d.z, colorHigh, alphaHigh, e.x, e.y, e.z, colorHigh, alphaHigh);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = center();
        Vec3 f = feet();
        float rx = shellRx();
        float ry = shellRy();

        if (sheen > 0.03f) {
            for (int i = 0; i < 4; i++) {
                // Four bands from -1.15 to 1.25 rad tint most of the shell dark while sheen lasts.
                double lo = -1.15 + i * 0.6;
                shellRing(fog, cam, c, lo, lo + 0.6, rx, ry, 1.02f, GUNMETAL, DARK_STEEL,
                        0.3f * sheen * fade, 0.3f * sheen * fade);
            }
        }

        if (t >= SET_TICK) {
            float in = Math.min(1f, (t - SET_TICK) / 6f);
            Vec3 hub = f.add(0, 0.05, 0);
            // Same radius and growth as the floor ring in renderCore, so the teeth sit on that
            // ring.
            float radius = rx * 1.25f * in;
            double spin = (t - SET_TICK) * COG_SPIN;
            for (int i = 0; i < COG_TEETH; i++) {
                double a = spin + i * (Math.PI * 2.0 / COG_TEETH);
                Vec3 at = MoveFxDraw.onFlatRing(hub, radius, a);
                // Each tooth gets its own seed, which stays the same from frame to frame.
                FxGeometry.boulder(fog, cam, at, rx * 0.12f, 0.06f, rx * 0.18f, 0.05f,
                        7717L * (i + 3), a, GUNMETAL, DARK_STEEL, 0.8f * in * fade);
            }
        }

        for (int row = 0; row < ROW_LAT.length; row++) {
            float gain = rowGain(row, t);
            if (gain <= 0.02f) continue;
            double lat = ROW_LAT[row];
            int n = ROW_COUNT[row];
            // Plate corners repeat the maths in renderCore exactly, so each fill lines up with its
            // outline; change both passes together.
            double du = (Math.PI / n) * 0.8;
            double offset = (row % 2) * (Math.PI / n);
            float grow = 1.22f - 0.22f * gain;
            float alpha = 0.85f * gain * fade;
            for (int i = 0; i < n; i++) {
                double lon = offset + i * (Math.PI * 2.0 / n);
                Vec3 p0 = onShell(c, lat, lon, -du, -PLATE_DV, rx, ry, grow);
                Vec3 p1 = onShell(c, lat, lon, du, -PLATE_DV, rx, ry, grow);
                Vec3 p2 = onShell(c, lat, lon, du, PLATE_DV, rx, ry, grow);
                Vec3 p3 = onShell(c, lat, lon, -du, PLATE_DV, rx, ry, grow);
                // Dark steel on the lower edge and gunmetal on the upper edge shade each plate.
                FxGeometry.quadShaded(fog, cam,
                        p0.x, p0.y, p0.z, DARK_STEEL, alpha, p1.x, p1.y, p1.z, DARK_STEEL, alpha,
                        p2.x, p2.y, p2.z, GUNMETAL, alpha, p3.x, p3.y, p3.z, GUNMETAL, alpha);
            }
        }
    }
}
