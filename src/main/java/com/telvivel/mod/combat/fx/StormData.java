package com.telvivel.mod.combat.fx;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side storm state: template palette, interpolated position, and the
 * drift heading derived from velocity.
 *
 * Position is smoothed over ~10 ticks between server updates so the visual
 * glides instead of snapping.
 */
public final class StormData {

    /** Display name per type id. */
    private static final String[] STORM_NAMES = {
            "Ashen Squall", "Cinder Tempest", "Tidal Maelstrom", "Voltaic Surge",
            "Verdant Bloomstorm", "Glacial Flurry", "Fury Cyclone", "Toxic Miasma",
            "Seismic Duststorm", "Skyborne Gale", "Psionic Vortex",
            "Swarming Hivestorm", "Granite Tremor", "Spectral Haze",
            "Draconic Wyrmstorm", "Umbral Voidstorm", "Ferrous Windstorm",
            "Radiant Zephyr"};

    /** Base palette per type id (flat RGB). */
    private static final int[] BASE_COLORS = {
            0xa8a878, 0xe24242, 0x4a90e2, 0xffd700, 0x78c850, 0x98d8d8,
            0xc03028, 0xa040a0, 0xe0c068, 0xa890f0, 0xf85888, 0xa8b820,
            0xb8a038, 0x705898, 0x7038f8, 0x705848, 0xb8b8d0, 0xee99ac};

    /**
     * Server-assigned storm id; StormFx keys its map on this value.
     */
    public final int id;
    /**
     * Always a valid index into STORM_NAMES and BASE_COLORS, because the constructor clamps it.
     */
    public final int typeId;
    public final int baseColor;   // template palette (original)
    public final int fogColor;    // body: base hue and saturation at low lightness
    public final int essenceColor; // base hue, vivid and bright
    public final int groundColor;

    // server position with smooth interpolation between updates
    private double prevX, prevY, prevZ;
    private double syncX, syncY, syncZ;
    private float syncClock;         // tick time of the last update
    private boolean seeded;
    private double velX, velZ;       // horizontal drift velocity

    private static final float INTERP_TICKS = 10f;

    public float radius, height, intensity;

    public StormData(int id, int typeId) {
        this.id = id;
        // An out-of-range type falls back to index 0 instead of throwing on the array lookups
        // below.
        this.typeId = clampType(typeId);
        this.baseColor = BASE_COLORS[this.typeId];
        // dark body keeping the template's own saturation
        this.fogColor = withHsl(baseColor, -1f, 0.14f);
        // essence (motes/arcs) = vivid, bright version of the template colour
        this.essenceColor = withHsl(baseColor, 0.95f, 0.6f);
        // ground flurry: muted, mid-dark tint
        this.groundColor = withHsl(baseColor, 0.65f, 0.38f);
    }

    public String stormName() {
        return STORM_NAMES[typeId];
    }

    public void sync(double x, double y, double z, float radius, float height,
                     float velX, float velZ, float intensity) {
        // Starting the next glide from the currently shown point, not the last sync target, avoids
        // a jump when updates arrive before the previous 10-tick glide has finished.
        if (seeded) {                 // carry the current smoothed pos as the new start
            Vec3 shown = center();
            prevX = shown.x; prevY = shown.y; prevZ = shown.z;
        } else {
            // The first update has nothing to glide from, so start and target are the same and the
            // storm appears in place.
            prevX = x; prevY = y; prevZ = z;
            seeded = true;
        }
        syncX = x; syncY = y; syncZ = z;
        // Every sync restarts the interpolation clock, so center() measures progress from this
        // moment.
        syncClock = FxClock.ticks();
        this.velX = velX;
        this.velZ = velZ;
        this.radius = radius;
        this.height = height;
        this.intensity = intensity;
    }

    /** interpolated world centre (smooth between updates). */
    public Vec3 center() {
        // Example: 5 ticks after a sync gives t = 0.5, which the ease leaves at 0.5; 2 ticks gives
        // 0.2, eased to 0.104.
        float t = (FxClock.ticks() - syncClock) / INTERP_TICKS;
        // Clamping holds the storm at the target once 10 ticks pass without a new update and keeps
        // it from running backwards if the clock is behind syncClock.
        t = Math.max(0f, Math.min(1f, t));
        t = t * t * (3 - 2 * t); // ease in/out so motion starts and settles gently
        return new Vec3(prevX + (syncX - prevX) * t,
                        prevY + (syncY - prevY) * t,
                        prevZ + (syncZ - prevZ) * t);
    }

    /** drift heading in the XZ plane (unit vector), or null when still. */
    public Vec3 driftHeading() {
        double len = Math.sqrt(velX * velX + velZ * velZ);
        // Below this speed the heading would be a division by almost zero, so callers get null and
        // must choose a fallback axis.
        if (len < 1e-6) {
            return null;
        }
        return new Vec3(velX / len, 0, velZ / len);
    }

    private static int clampType(int typeId) {
        // Both palette arrays have 18 entries, so checking against BASE_COLORS.length also guards
        // STORM_NAMES.
        return (typeId < 0 || typeId >= BASE_COLORS.length) ? 0 : typeId;
    }

    /** Recolor a flat RGB: keep the hue, set the given lightness (saturation
     *  replaced when {@code saturation >= 0}, otherwise kept). */
    private static int withHsl(int rgb, float saturation, float lightness) {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0f;
        // Greys (all channels equal) have no hue; h stays 0 and s becomes 0 below, so unless a
        // saturation is forced they stay grey at the new lightness.
        if (delta > 0f) {
            if (max == r) {
                // Java's % keeps the sign, so a negative result here is wrapped by the +360 below.
                h = ((g - b) / delta) % 6f;
            } else if (max == g) {
                h = (b - r) / delta + 2f;
            } else {
                h = (r - g) / delta + 4f;
            }
            h *= 60f;
            if (h < 0f) {
                h += 360f;
            }
        }
        float l = (max + min) / 2f;
        // Only reached when delta > 0, where l lies strictly between 0 and 1, so the divisor
        // cannot be zero.
        float s = delta == 0f ? 0f : delta / (1f - Math.abs(2f * l - 1f));
        if (saturation >= 0f) {
            s = saturation;
        }
        // Standard HSL-to-RGB chroma; at lightness 0.5 and s = 1, c = 1 gives fully saturated
        // channels.
        float c = (1f - Math.abs(2f * lightness - 1f)) * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = lightness - c / 2f;
        float rr;
        float gg;
        float bb;
        if (h < 60f) {
            rr = c; gg = x; bb = 0f;
        } else if (h < 120f) {
            rr = x; gg = c; bb = 0f;
        } else if (h < 180f) {
            rr = 0f; gg = c; bb = x;
        } else if (h < 240f) {
            rr = 0f; gg = x; bb = c;
        } else if (h < 300f) {
            rr = x; gg = 0f; bb = c;
        } else {
            rr = c; gg = 0f; bb = x;
        }
        // Float rounding can push a channel just outside 0–255, so each one is clamped before
        // packing.
        int ri = Math.round((rr + m) * 255f);
        int gi = Math.round((gg + m) * 255f);
        int bi = Math.round((bb + m) * 255f);
        return (clamp(ri) << 16) | (clamp(gi) << 8) | clamp(bi);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
