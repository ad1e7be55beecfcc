package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Volcanic — the Fire base aura. Per-type volcanic authoring of the Fire family:
 * the throne is the <b>active, alive volcanic ground</b> (collector 12) — a
 * sculpted field of drifting basalt hills carved with glowing fissures, not a
 * flat circle of flat square plates; the possessive <b>ring of licking flames</b>
 * (13) is the hero silhouette (billboarded, rooted at the ground and burning
 * toward bright tips, licking and swirling); <b>lava-dome pyroclasts</b> (14)
 * inflate from the vents, crest in a white-hot flash of sparks, and crack apart
 * into glowing shards; rising <b>steam wisps</b> (15) exhale from the cooling
 * rock; and the wyrm's sub-scale <b>lava gobbets</b> (16) arc over, trailing
 * sparks, and splat into flame rings. Shiny trades the basalt and ember gold for
 * obsidian and plasma violet down the same layers.
 */
public final class VolcanicAuras {
    private static final float TAU = (float) (Math.PI * 2.0);

    private VolcanicAuras() {
    }

    public static void render(VertexConsumer consumer, Vec3 cam, Vector3f right, Vector3f up, Vec3 at,
                              float age, float motion, boolean detail, float sc, int hidden, boolean shiny) {
        Palette p = shiny ? SHINY : BASE;
        float reach = 1.05F * sc; // envelope radius ~= body footprint radius
        double gy = at.y;

        if (PokeAuraPieces.shows(hidden, 12)) {
            // the active ground: drifting basalt hills + glowing fissures, edged by
            // a pulsing molten rim
            FxGeometry.ring(consumer, cam, at.x, gy + 0.025, at.z,
                    reach * 1.06F, 0.22F * sc, p.basalt(), 0.62F, 40);
            groundSheet(consumer, cam, at, age, detail, sc, reach, p);
            float embers = 0.5F + 0.18F * Mth.sin(age * 0.11F) + 0.08F * Mth.sin(age * 0.37F);
            FxGeometry.ring(consumer, cam, at.x, gy + 0.045, at.z,
                    reach * 0.985F, 0.09F * sc, p.molten(), embers, 40);
        }
        if (PokeAuraPieces.shows(hidden, 13)) {
            collar(consumer, cam, right, up, at, age, motion, detail, sc, reach, p);
        }
        if (PokeAuraPieces.shows(hidden, 14)) {
            domes(consumer, cam, right, up, at, age, detail, sc, reach, p);
        }
        if (PokeAuraPieces.shows(hidden, 15)) {
            steam(consumer, cam, right, up, at, age, detail, sc, reach, p);
        }
        if (PokeAuraPieces.shows(hidden, 16)) {
            gobbets(consumer, cam, right, up, at, age, sc, reach, p);
        }
    }

    private record Palette(int basalt, int crust, int magma, int molten, int whiteHot,
                           int steam, int steamDim, int lickBase, int lickMid, int lickTip) {
    }

    private static final Palette BASE = new Palette(
            0xFF120909, // cooled basalt
            0xFF3E1610, // hardened crust
            0xFFC8320E, // magma fissure
            0xFFF26A1A, // molten orange
            0xFFFFD660, // white-hot
            0xFFC4BDB8, // steam
            0xFF6A625E, // smoke
            0xFFC93A12, // licking-flame base
            0xFFF07E1E, // flame mid
            0xFFFFD34E); // flame tip
    private static final Palette SHINY = new Palette(
            0xFF0D0912,
            0xFF27103E,
            0xFF7E14D6,
            0xFFAE1AF2,
            0xFFF0B2FF,
            0xFFBFB6C4,
            0xFF665F6A,
            0xFF7412C9,
            0xFFAE1EF0,
            0xFFED94FF);

    // ---- the active volcanic ground (collector 12) --------------------------

    /** A sculpted field of drifting basalt hills riding the actual ground, lit by
     *  layered sine noise so rock and cracked, glowing fissure read as one living
     *  crust. Ember flecks pop in the cracks. Layer-proportional radial disc. */
    private static void groundSheet(VertexConsumer c, Vec3 cam, Vec3 at, float age,
                                    boolean detail, float sc, float reach, Palette p) {
        int rings = detail ? 7 : 4;
        int segs = detail ? 40 : 24;
        float t = age * 0.02F;
        float breathe = 0.012F * sc * Mth.sin(age * 0.06F);
        // segs + 1 entries so index i + 1 is valid for the last segment; entry segs equals entry 0
        // up to rounding, closing the disc.
        double[] cosA = new double[segs + 1];
        double[] sinA = new double[segs + 1];
        for (int i = 0; i <= segs; i++) {
            double a = (double) (TAU * i) / segs;
            cosA[i] = Math.cos(a);
            sinA[i] = Math.sin(a);
        }
        for (int j = 0; j < rings; j++) {
            // The innermost ring starts at radius 0, so it is a fan of degenerate quads meeting at
            // the centre.
            float r0 = j == 0 ? 0.0F : reach * j / rings;
            float r1 = reach * (j + 1) / rings;
            // Alpha steps down 0.05 per ring from 0.94 and adjacent rings share the value at their
            // common edge (aOut of ring j equals aIn of ring j+1), so there is no visible seam;
            // only the outer edge drops to 0.55.
            float aIn = j == 0 ? 0.94F : 0.94F - 0.05F * (j - 1);
            float aOut = j == rings - 1 ? 0.55F : 0.94F - 0.05F * j;
            for (int i = 0; i < segs; i++) {
                double ox0 = cosA[i] * r0, oz0 = sinA[i] * r0;
                double ox1 = cosA[i + 1] * r0, oz1 = sinA[i + 1] * r0;
                double ox2 = cosA[i + 1] * r1, oz2 = sinA[i + 1] * r1;
                double ox3 = cosA[i] * r1, oz3 = sinA[i] * r1;
                // Heat is sampled in unscaled space (offset / sc), so the fissure pattern keeps
                // the same shape at any aura size instead of getting denser on small bodies.
                float h0 = heat(ox0 / sc, oz0 / sc, t);
                float h1 = heat(ox1 / sc, oz1 / sc, t);
                float h2 = heat(ox2 / sc, oz2 / sc, t);
                float h3 = heat(ox3 / sc, oz3 / sc, t);
                double gy = at.y + 0.04 + breathe;
                FxGeometry.quadShaded(c, cam,
                        at.x + ox0, gy + swell(h0, sc), at.z + oz0, tint(h0, p), aIn,
                        at.x + ox1, gy + swell(h1, sc), at.z + oz1, tint(h1, p), aIn,
                        at.x + ox2, gy + swell(h2, sc), at.z + oz2, tint(h2, p), aOut,
                        at.x + ox3, gy + swell(h3, sc), at.z + oz3, tint(h3, p), aOut);
            }
        }
        if (detail) {
            // ember flecks popping in the glowing cracks
            for (int i = 0; i < 14; i++) {
                // 0.44879895 is TAU / 14, spacing the 14 flecks evenly before the sine wobble.
                double a = i * 0.44879895F + Mth.sin(age * 0.013F + i) * 0.4;
                double r = reach * (0.18 + 0.72 * hash(i, 5));
                double ox = Math.cos(a) * r, oz = Math.sin(a) * r;
                float h = heat(ox / sc, oz / sc, t);
                // Flecks only appear where the sampled crack is in the top 18% of heat; g maps
                // 0.82..1 to 0..1 for size and alpha.
                if (h > 0.82F) {
                    float g = (h - 0.82F) / 0.18F;
                    FxGeometry.ring(c, cam, at.x + ox,
                            at.y + 0.05 + swell(h, sc), at.z + oz,
                            0.05F * sc + 0.03F * sc * g, 0.05F * sc, p.whiteHot(), g * 0.7F, 10);
                }
            }
        }
    }

    /** The volcanic heat field: layered sine noise — low frequencies carve the hill
     *  shapes, high ones the fissure network, all drifting with time. */
    private static float heat(double x, double z, float t) {
        double n =
                0.55 * Math.sin(x * 3.1 + z * 1.3 + t * 1.7)
                        + 0.35 * Math.sin(x * 1.7 - z * 3.7 - t * 1.1)
                        + 0.25 * Math.sin((x + z) * 5.3 + t * 2.3)
                        + 0.15 * Math.sin(x * 7.9 - t * 0.6) * Math.sin(z * 6.1 + t * 0.9);
        // The weights sum to 0.55+0.35+0.25+0.15 = 1.3, so dividing by 1.3 bounds n to −1..1; the
        // clamp below only guards float rounding.
        float v = (float) (n / 1.3);             // roughly −1..1
        return Mth.clamp(0.5F + v * 0.5F, 0.0F, 1.0F);
    }

    private static int tint(float heat, Palette p) {
        // Tint bands over the 0..1 heat: below 0.52 basalt→crust linearly, 0.52..0.784 crust→magma
        // eased (s < 0.55 of the 0.48 span), above that magma→white-hot squared so only the
        // hottest cells turn white.
        if (heat < 0.52F) return FxGeometry.lerpColor(p.basalt(), p.crust(), heat / 0.52F);
        float s = (heat - 0.52F) / 0.48F;
        if (s < 0.55F) return FxGeometry.lerpColor(p.crust(), p.magma(), smooth(s / 0.55F));
        float w = (s - 0.55F) / 0.45F;
        return FxGeometry.lerpColor(p.magma(), p.whiteHot(), w * w);
    }

    /** Hot cells stand slightly taller — the drifting basalt hills under the sheet. */
    private static float swell(float heat, float sc) {
        // Shares the 0.52 threshold with tint, so only cells already coloured crust-to-magma rise;
        // cold basalt stays flat. Max lift is 0.06·sc at heat 1.
        float m = Math.max(0.0F, heat - 0.52F) / 0.48F;
        return 0.06F * sc * smooth(m);
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    // ---- the ring of licking flames (collector 13) --------------------------

    /** The ring of fire licks: billboarded flame blades rooted at the ground, each
     *  burning from base to bright tip, licks with distinct timing,
     *  every blade curling slightly so the collar swirls. */
    private static void collar(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, Vec3 at,
                               float age, float motion, boolean detail, float sc, float reach, Palette p) {
        int licks = detail ? 22 : 12;
        float baseH = 0.17F * sc;
        for (int i = 0; i < licks; i++) {
            // Evenly spaced blades with a small ±0.06 rad angular sway so the ring does not look
            // rigid.
            double a = i * (TAU / licks) + Mth.sin(age * 0.025F + i * 1.9F) * 0.06;
            double r = reach * (0.985 + 0.03 * hash(i, 11));
            float h = baseH * (0.75F + 0.45F * hash(i, 12))
                    + 0.05F * sc * Mth.sin(age * 0.13F + i * 2.3F);
            float blade = 0.72F + 0.28F * Mth.sin(age * 0.9F + i * 2.9F);
            float heatMix = 0.5F + 0.5F * Mth.sin(age * 0.55F + i * 2.2F);
            // each blade curls along the ring's tangent
            float curlX = (float) (-Math.sin(a) * 0.05 * sc);
            float curlZ = (float) (Math.cos(a) * 0.05 * sc);
            FxGeometry.flameLick(c, cam, right, up,
                    at.x + Math.cos(a) * r, at.y + 0.04, at.z + Math.sin(a) * r,
                    h, 0.11F * sc, curlX, curlZ,
                    FxGeometry.lerpColor(p.lickBase(), p.lickMid(), heatMix),
                    p.lickMid(), p.lickTip(), 0.85F * blade,
                    age * (0.5F + i * 0.021F) + i * 2.1F, 6);
        }
    }

    // ---- the lava-dome pyroclasts (collector 14) ----------------------------

    /** Lava domes inflate at their sites — a molten bubble swelling crowned with a
     *  white-hot flash of sparks, then crack apart: the flash fades and hot shard
     *  chunks cool as they settle. */
    private static void domes(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, Vec3 at,
                              float age, boolean detail, float sc, float reach, Palette p) {
        int sites = detail ? 6 : 3;
        for (int i = 0; i < sites; i++) {
            // Each site has its own period (52, 61, 70, …) plus a 17-tick phase offset, so domes
            // drift out of sync and rarely burst together.
            float period = 52.0F + 9.0F * i;
            float q0 = ((age + i * 17.0F) % period) / period;
            double a = hash(i, 21) * TAU;
            double r = reach * (0.15 + 0.62 * hash(i, 22));
            double x = at.x + Math.cos(a) * r, z = at.z + Math.sin(a) * r;
            double gy = at.y + 0.06;
            // The first 82% of each cycle is inflation and the last 18% the crack; q restarts at 0
            // for the burst phase.
            if (q0 < 0.82F) {
                float grow = smooth(q0 / 0.82F);
                float radius = (0.05F + 0.10F * grow) * sc;
                // the swelling dome: molten body, white-hot cap appearing with growth
                FxGeometry.puff(c, cam, right, up, x, gy + radius * 0.55, z, radius,
                        FxGeometry.lerpColor(p.molten(), p.whiteHot(), grow * grow), p.magma(), 0.85F, 10);
                FxGeometry.spark(c, cam, right, up, x, gy + radius * 0.95, z,
                        radius * 0.35F, p.whiteHot(), p.molten(), 0.55F + 0.45F * grow);
            } else {
                // the crack: flash plane + cooling shard chunks
                float q = (q0 - 0.82F) / 0.18F;
                FxGeometry.ring(c, cam, x, gy + 0.03, z, (0.08F + 0.22F * q) * sc, 0.05F * sc,
                        p.whiteHot(), (1.0F - q) * 0.9F, 12);
                for (int k = 0; k < 5; k++) {
                    // 1.2566371 is TAU / 5, one slot per shard, jittered per site and shard.
                    double sa = a + k * 1.2566371F + hash(i * 7 + k, 23) * 0.9;
                    double sr = q * (0.22 + 0.16 * hash(i * 7 + k, 24)) * sc;
                    // 4·q·(1−q) is a parabola peaking at 1 when q = 0.5, so shards hop up to
                    // 0.16·sc and land back at 0.03·sc as the flash fades.
                    double sy = gy + 0.16F * sc * 4.0F * q * (1.0F - q) + 0.03 * sc;
                    FxGeometry.spark(c, cam, right, up, x + Math.cos(sa) * sr, sy, z + Math.sin(sa) * sr,
                            0.035F * sc, FxGeometry.lerpColor(p.whiteHot(), p.magma(), q),
                            p.molten(), (1.0F - q) * 0.95F);
                }
            }
        }
    }

    // ---- rising steam wisps (collector 15) ----------------------------------

    /** Steam exhales from the cooling rock and boils up high: warm off-white
     *  puffballs sourced across the ground, swelling as they climb, spiralling a
     *  little as they thin and fade out. */
    private static void steam(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, Vec3 at,
                              float age, boolean detail, float sc, float reach, Palette p) {
        int wisps = detail ? 10 : 5;
        // The constant 0.45 keeps steam climbing visibly even at very small sc.
        float climb = 0.9F * sc + 0.45F;
        for (int i = 0; i < wisps; i++) {
            // Each wisp loops over 0..1 on its own offset; at 0.011 per tick a full climb takes
            // about 91 ticks.
            float rise = ((age * 0.011F + i * 0.137F) % 1.0F);
            double a = hash(i, 31) * TAU;
            double r = reach * (0.12 + 0.78 * hash(i, 32));
            // each wisp wanders a little sideways as it climbs
            double drift = Math.sin(age * 0.045 + i * 2.1) * 0.12 * sc * rise;
            double x = at.x + Math.cos(a) * r + drift;
            double z = at.z + Math.sin(a) * r + Math.cos(age * 0.038 + i * 1.7) * 0.12 * sc * rise;
            double y = at.y + 0.08 + rise * climb;
            // Fades in over the first 20% of the climb and out linearly to zero at the top, hiding
            // the wrap back to the ground.
            float fade = Math.min(1.0F, rise * 5.0F) * (1.0F - rise);
            float alpha = fade * 0.24F;
            float radius = (0.09F + 0.17F * rise) * sc;
            FxGeometry.puff(c, cam, right, up, x, y, z, radius,
                    FxGeometry.lerpColor(p.steamDim(), p.steam(), rise), p.steamDim(), alpha, 8);
        }
    }

    // ---- the wyrm's lava gobbets (collector 16) -----------------------------

    /** The wyrm's breath, sub-scale: blobs of lava arc over in a ballistic lob,
     *  trailing ember sparks into a faint track, and splat on landing into a spreading
     *  flame ring with shooting sparks. Staggered lobbers keep the aura saturated. */
    private static void gobbets(VertexConsumer c, Vec3 cam, Vector3f right, Vector3f up, Vec3 at,
                                float age, float sc, float reach, Palette p) {
        float flight = 34.0F;
        for (int i = 0; i < 3; i++) {
            float period = 96.0F + 29.0F * i;
            float age2 = age + i * 41.0F;
            float cycle = age2 % period;
            // Only the first 34 ticks of each 96/125/154-tick period are in flight; the rest is a
            // pause with nothing drawn.
            if (cycle >= flight) continue; // in pauses between lobs
            // The shot index changes every cycle, so each lob gets a fresh launch direction from
            // hash while staying stable throughout one flight.
            int shot = (int) (age2 / period);
            float f = cycle / flight;      // 0 launch → 1 landing
            double la = hash(shot * 3 + i, 41) * TAU;
            // Range runs from reach·0.4 at launch to reach·0.4 + 1.5·sc + 0.4 at landing; gx/gz
            // below use the same f = 1 value so the splat sits where the blob lands.
            double lr = reach * 0.4 + (1.5 * sc + 0.4) * f;             // range grows with the lob
            double lapex = (0.75 * sc + 0.20);                          // arc height (sub-scale!)
            // Parabola that is zero at launch and landing and peaks at lapex when f = 0.5.
            double arc = lapex * 4.0 * f * (1.0F - f);
            double lx = at.x + Math.cos(la) * lr;
            double lz = at.z + Math.sin(la) * lr;
            double ly = at.y + 0.10 + arc;
            // the blob, with an ember trail stepping back along the arc
            int body = FxGeometry.lerpColor(p.whiteHot(), p.magma(), f * 0.8F);
            FxGeometry.spark(c, cam, right, up, lx, ly, lz, 0.10F * sc, body, p.molten(), 0.95F);
            for (int k = 1; k <= 4; k++) {
                float tf = f - k * 0.035F;
                // Trail samples before launch are skipped, so early in the flight fewer than four
                // trail sparks show.
                if (tf < 0) break;
                // The trail reuses the blob's range and arc formulas at an earlier f, so it lies
                // exactly on the flight path.
                double tr = reach * 0.4 + (1.5 * sc + 0.4) * tf;
                double ty = at.y + 0.10 + lapex * 4.0 * tf * (1.0F - tf);
                FxGeometry.spark(c, cam, right, up, at.x + Math.cos(la) * tr, ty, at.z + Math.sin(la) * tr,
                        (0.06F - k * 0.01F) * sc,
                        FxGeometry.lerpColor(p.molten(), p.crust(), k / 4.0F), p.magma(), 0.8F - k * 0.17F);
            }
            if (f < 0.12F) {
                // a faint muzzle flash at the launch point
                float muzzle = 1.0F - f / 0.12F;
                FxGeometry.ring(c, cam, at.x + Math.cos(la) * reach * 0.4, at.y + 0.06,
                        at.z + Math.sin(la) * reach * 0.4,
                        (0.06F + 0.14F * (1.0F - muzzle)) * sc, 0.05F * sc, p.whiteHot(), muzzle * 0.9F, 10);
            }
            // The splat overlaps the last 12% of the flight rather than following it, because the
            // cycle skips drawing once f reaches 1.
            if (f > 0.88F) {
                // the splat: a spreading flame ring + sparks thrown off sideways
                float q = (f - 0.88F) / 0.12F;
                double gx = at.x + Math.cos(la) * (reach * 0.4 + 1.5 * sc + 0.4);
                double gz = at.z + Math.sin(la) * (reach * 0.4 + 1.5 * sc + 0.4);
                FxGeometry.ring(c, cam, gx, at.y + 0.05, gz, (0.05F + 0.25F * q) * sc, 0.06F * sc,
                        p.molten(), (1.0F - q) * 0.85F, 12);
                for (int k = 0; k < 4; k++) {
                    // 1.5707964 is TAU / 4, one quadrant per splat spark, jittered by up to 1.2
                    // rad.
                    double sa = k * Mth.HALF_PI + hash(shot + k, 42) * 1.2;
                    double sr = q * 0.20 * sc;
                    FxGeometry.spark(c, cam, right, up, gx + Math.cos(sa) * sr,
                            at.y + 0.05 + 0.15 * sc * 4.0 * q * (1.0F - q), gz + Math.sin(sa) * sr,
                            0.03F * sc, p.whiteHot(), p.magma(), (1.0F - q) * 0.9F);
                }
            }
        }
    }

    private static float hash(int i, int salt) {
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Keeps the low 16 bits after the final xor-shift, so the result spans 0..1 inclusive
        // (0xFFFF / 65535 = 1.0). Integer overflow in the multiplies is intended; a given (i,
        // salt) pair always yields the same value.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0F;
    }
}
