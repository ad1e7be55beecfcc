package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cotton Guard: a layered cotton cloak that masses onto the wearer.
 *
 *   1. Cotton GATHERS: tufts drift in from the space around the wearer,
 *      trailing cream and pale-green motes.
 *   2. The cloak DENSIFIES: four wool shells pack on one after another, each
 *      seating with a soft thump and squashing the shell below it.
 *   3. THE THUMP: once the outer shell is seated the whole cloak compresses,
 *      kicks up a ring of dust and its ground shadow widens.
 *   4. A few outer tufts later peel off and float away.
 *
 * All timing is authored in 48ths of the effect's duration and scaled to it.
 */
final class CottonGuardFx extends AbstractSelfFx {
    private static final int CREAM = 0xFFFDF6E6;            // lightest cream
    private static final int COTTON = 0xFFEDE4CE;           // cotton white (tuft bud)
    private static final int SHADE = 0xFFB0A68E;            // mid shade (tuft body, shadow)
    private static final int PALE_GREEN = 0xFFC7E8B0;       // pale green flecks and strata
    private static final int GLOW = 0xFFFFFFFF;             // pure white (outer stratum, dust)

    private static final int AUTHORED = 48;
    private static final int DRIFT_AUTHORED = 16;
    private static final int PACK_AUTHORED = 16;
    // The outer shell lands here; the pack-on cadence is fitted to finish by it.
    private static final int SETTLE_AUTHORED = 34;
    // The loose-tuft fling, after the thump and hold.
    private static final int LOOSE_AUTHORED = 44;

    private static final int LAYERS = 4;
    // Tufts per shell, inner to outer.
    private static final int[] LAYER_COUNT = {5, 9, 14, 20};
    // Ticks a stratum ring takes to fade in once its layer starts packing.
    private static final float ARRIVE_SPAN = 5.0f;
    // Ticks after a layer's start at which it counts as seated.
    private static final int SEAT_TICK = 4;
    // How far a freshly squashed shell loses height.
    private static final float LAYER_SQUASH = 0.06f;
    private static final float SQUASH_SPAN = 4.0f;
    // Ticks for the settled envelope to reach 1, and the shadow's spread over it.
    private static final float SETTLE_SHADOW_SPAN = 3.0f;
    private static final float SETTLE_SHADOW_FROM = 0.95f;
    private static final float SETTLE_SHADOW_TO = 1.6f;
    // Ticks of drift-in for the inner layer and for the outer ones.
    private static final float TRAVEL_INNER = 16f;
    private static final float TRAVEL_OUTER = 14f;
    // Compression after the thump, and the ticks it takes to reach it.
    private static final float COMPRESS = 0.10f;
    private static final float COMPRESS_SPAN = 8f;
    // Tufts within this longitude of the face and above this latitude move behind.
    private static final double FACE_GAP = 0.6;
    private static final double FACE_GAP_LAT = 0.2;

    private static final int LOOSE_TUFTS = 5;
    private static final int LOOSE_LIFE = 10;
    private static final int SEAM_SIDES = 22;
    // Latitude of each layer's stratum ring.
    private static final double STRATUM_LAT = -0.45;
    private static final double STRATUM_LAT_STEP = 0.3;
    // Latitude span of a tuft band, loose and fully settled.
    private static final float TUFT_LAT = 1.15f;
    private static final float TUFT_LAT_SQUASHED = 0.9f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One fog tuft of the cloak, identity fixed at creation. */
    private static final class Tuft {
        int layer;        // 0 inner .. 3 outer
        double lat;       // latitude on this layer's shell, radians from equator
        double lon;       // longitude around the shell, relative to facing
        double bump;      // bob and bud phase
        double bearing;   // where it gathers from, around her
        double range;     // how far out it starts
        double originLift;
        int arriveAt;     // age at which it is seated on its shell
        float travel;     // ticks of drift in
        int looseAt = -1; // set only for the tufts that peel off
        double looseSpin; // how a loose tuft's bud tumbles
    }

    private final List<Tuft> tufts = new ArrayList<>();
    /** Body-forward horizontal. */
    private Vec3 face = new Vec3(0, 0, 1);

    private final float[] layerFlash = new float[LAYERS];
    private final float[] layerSquash = new float[LAYERS];
    private float settled;   // 0 mid-pack .. 1 fully thumped on

    private final int driftEnd;
    private final int packStart;
    private final int layerStep;
    private final int settleTick;
    private final int looseTick;

    CottonGuardFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        driftEnd = Math.max(4, beat(DRIFT_AUTHORED));
        packStart = Math.max(driftEnd, beat(PACK_AUTHORED));
        // The cadence is derived: the layers are spaced so the last one is
        // seated by SETTLE_AUTHORED.
        int packWindow = Math.max(packStart + 12, beat(SETTLE_AUTHORED)) - packStart;
        // Worked example at a 48-tick duration: beat() returns its argument, so driftEnd = 16,
        // packStart = 16, packWindow = max(28, 34) - 16 = 18 and layerStep = round((18 - 5) / 4) =
        // 3. The floor of 2 keeps the layers from seating on the same tick at short durations.
        layerStep = Math.max(2, Math.round((packWindow - ARRIVE_SPAN) / LAYERS));
        // Continuing the 48-tick example: max(16 + 3 * 3 + 6, 34) = 34. The first term keeps the
        // thump at least 6 ticks after the outer layer starts, so it always lands after that
        // layer's SEAT_TICK.
        settleTick = Math.max(packStart + (LAYERS - 1) * layerStep + 6, beat(SETTLE_AUTHORED));
        // The thump sits 4 ticks before the fling at the earliest. The fling is also held 3 ticks
        // short of the end unless that would break the first rule. At 48 ticks this gives max(38,
        // min(44, 45)) = 44.
        looseTick = Math.max(settleTick + 4, Math.min(beat(LOOSE_AUTHORED), duration - 3));
        buildTufts();
    }

    private int beat(int authored) {
        // duration * authored is an int product, rounded after the float divide. The result is
        // never below 1, so every stage tick is at least 1.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private void buildTufts() {
        for (int k = 0; k < LAYERS; k++) {
            int n = LAYER_COUNT[k];
            for (int i = 0; i < n; i++) {
                Tuft t = new Tuft();
                t.layer = k;
                t.lat = -0.8 + 1.7 * ((i + 0.5) / (double) n) + (rnd.nextDouble() - 0.5) * 0.18;
                // Per-layer offset so the layers' meridians don't line up.
                t.lon = i * (2 * Math.PI / n) + k * 0.75 + (rnd.nextDouble() - 0.5) * 0.25;
                // Keep the area in front of the face clear.
                if (Math.abs(wrap(t.lon)) < FACE_GAP && t.lat > FACE_GAP_LAT) t.lon += Math.PI;
                t.bump = rnd.nextDouble() * Math.PI * 2.0;
                t.bearing = rnd.nextDouble() * Math.PI * 2.0;
                t.range = 6.0 + rnd.nextDouble() * 3.0;
                t.originLift = 0.4 + rnd.nextDouble() * 2.2;
                t.travel = (k == 0) ? TRAVEL_INNER : TRAVEL_OUTER;
                // Tufts in a layer arrive over three consecutive ticks, from 2 to 4 ticks after
                // the layer starts. The last of them docks by SEAT_TICK, the tick that layer is
                // flashed as seated.
                t.arriveAt = packStart + k * layerStep + 2 + (i % 3);
                t.looseSpin = (rnd.nextDouble() - 0.5) * 0.3;
                tufts.add(t);
            }
        }
        // The last tufts of the outer layer are the ones that peel off.
        for (int i = 0; i < LOOSE_TUFTS; i++) {
            // The outer layer is built last and has 20 tufts, so these 5 all belong to it. Their
            // looseAt values are looseTick, looseTick + 1 and so on, which staggers the peel by
            // one tick each.
            tufts.get(tufts.size() - 1 - i).looseAt = looseTick + i;
        }
    }

    /** Wrap an angle into [-π, π]. */
    private static double wrap(double a) {
        // Java's % keeps the sign of a, so x lies in (-2π, 2π) and one fold brings it into [-π,
        // π].
        double x = a % (Math.PI * 2);
        if (x > Math.PI) x -= Math.PI * 2;
        if (x < -Math.PI) x += Math.PI * 2;
        return x;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. Input is
        // clamped first, so values outside [0, 1] hold at the ends.
        return e * e * (3f - 2f * e);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Turns Minecraft yaw into a horizontal forward vector: yaw 0 gives +Z and yaw 90° gives
        // -X.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Keeps the previous facing if the vector degenerates. It also stays unchanged when the
        // entity is gone.
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    /** Rotate a horizontal vector around the Y axis. */
    private Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, 0, v.x * s + v.z * c);
    }

    private float waist() {
        return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55);
    }

    private float compression(float t) {
        // Zero until settleTick, then eases up to COMPRESS (10%) over COMPRESS_SPAN ticks.
        return COMPRESS * ease((t - settleTick) / COMPRESS_SPAN);
    }

    /** Horizontal radius of a wool shell, shrinking as the cloak compresses. */
    private float layerRadius(int k, float t) {
        return waist() * (0.95f + 0.34f * k) * (1f - compression(t));
    }

    /** Half-height of a shell, lowered by compression and by a fresh squash. */
    private float layerHalfHeight(int k, float t) {
        float half = (float) (height() * 0.50 * (1.0 + k * 0.09));
        // Height shrinks 1.4 times as much as radius, so it loses up to 14% at full compression.
        half *= (1f - compression(t) * 1.4f);
        // A layer that was just squashed loses up to 6% more. This fades out as layerSquash decays
        // in onTick.
        return half * (1f - LAYER_SQUASH * layerSquash[k]);
    }

    /** Radius of one tuft's billow. */
    private float tuftRadius(int k, float t) {
        return waist() * (0.20f + k * 0.055f) * (1f - compression(t) * 0.5f);
    }

    /** Center of a layer's shell. */
    private Vec3 shellCenter(int k, float t) {
        return new Vec3(center().x, feet().y + layerHalfHeight(k, t) * 0.92,
                center().z);
    }

    /** The seated rest point of one tuft on its layer's shell, kept above the ground. */
    private Vec3 seat(Tuft t, float t2) {
        Vec3 dir = rotY(face, t.lon);
        Vec3 c = shellCenter(t.layer, t2);
        double r = layerRadius(t.layer, t2) * Math.cos(t.lat);
        double y = c.y + layerHalfHeight(t.layer, t2) * Math.sin(t.lat);
        // The tuft's billow may not sink into the ground.
        double lowest = feet().y + tuftRadius(t.layer, t2) * 0.75;
        // Only the height is clamped. The horizontal placement stays on the shell.
        return new Vec3(c.x + dir.x * r, Math.max(lowest, y),
                c.z + dir.z * r);
    }

    /** Where a tuft gathers from, far out around her. */
    private Vec3 origin(Tuft t) {
        Vec3 c = center();
        return new Vec3(c.x + Math.cos(t.bearing) * t.range, feet().y + t.originLift,
                c.z + Math.sin(t.bearing) * t.range);
    }

    private float arrival(Tuft t, float tick) {
        // Runs from 0 at arriveAt - travel up to 1 at arriveAt. Example: an inner tuft with
        // arriveAt 18 and travel 16 starts drifting at tick 2. Before that the value clamps to 0,
        // and after arriveAt it clamps to 1.
        return clamp01((tick - (t.arriveAt - t.travel)) / t.travel);
    }

    /** Where a tuft is at {@code tick}, drifting in, seated or loose. */
    private Vec3 tuftAt(Tuft t, float tick) {
        float k = arrival(t, tick);
        Vec3 home = seat(t, tick);
        Vec3 at = (k >= 1f) ? home : origin(t).lerp(home, ease(k));
        // A bob that dies away as the tuft docks.
        double bob = (1f - k) * 0.22 * Math.sin(tick * 0.30 + t.bump);
        at = at.add(0, bob, 0);
        if (t.looseAt >= 0 && tick >= t.looseAt) {
            // g passes 1 after LOOSE_LIFE and the drift keeps growing. tuftAlpha has reached 0 by
            // then.
            float g = (tick - t.looseAt) / (float) LOOSE_LIFE;
            // Drift outward and upward, in the facing-relative frame.
            Vec3 out = rotY(face, t.lon);
            at = at.add(out.scale(g * waist() * 0.90)).add(0, g * height() * 0.55, 0);
        }
        return at;
    }

    private float tuftAlpha(Tuft t, float tick) {
        // Fully opaque once a tuft is about 29% of the way in (1 / 3.5).
        float in = clamp01(arrival(t, tick) * 3.5f);
        if (t.looseAt >= 0 && tick >= t.looseAt) {
            return in * clamp01(1f - (tick - t.looseAt) / (float) LOOSE_LIFE);
        }
        return in;
    }

    /** Which layer is packing on at {@code tick}. */
    private int layerOf(float tick) {
        // Clamped to 0..3 so ticks before the pack or after the last layer still index a valid
        // layer.
        return Math.min(LAYERS - 1, Math.max(0, (int) ((tick - packStart) / layerStep)));
    }

    @Override
    protected void onTick() {
        updateFace();
        if (age == 1) {
            sound(center(), SoundEvents.WOOL_PLACE, 0.5f, 1.25f);
            sound(center(), SoundEvents.WOOL_FALL, 0.4f, 1.1f);
        }

        // 1. GATHER — cotton streams in, flecks trailing along the drift paths.
        if (age <= driftEnd) {
            gatherSelf(0.5f);
            if (age % 4 == 0) {
                sound(center(), SoundEvents.WOOL_HIT, 0.18f, 1.2f + rnd.nextFloat() * 0.6f);
            }
            for (int i = 0; i < 2; i++) {
                Tuft t = tufts.get(rnd.nextInt(tufts.size()));
                // Skips tufts that have not started drifting or have already docked, so flecks
                // only trail tufts in motion.
                if (arrival(t, age) <= 0.02f || arrival(t, age) >= 1f) continue;
                mote(tuftAt(t, age).add(jitter(0.12)), jitter(0.012), 9,
                        0.04f * scale, CREAM,
                        PALE_GREEN, -0.002f, 0.96f);
            }
        }

        // 2. PACK-ON — each layer seats with a flash and squashes the one below.
        for (int k = 0; k < LAYERS; k++) {
            // Exact equality: each layer flashes on exactly one tick. This relies on age stepping
            // by one.
            if (age == packStart + k * layerStep + SEAT_TICK) {
                layerFlash[k] = 1f;
                // Seating a layer squashes only the layer just beneath it. The thump later
                // squashes all four.
                if (k > 0) layerSquash[k - 1] = 1f;
                braceSelf(0.6f + k * 0.12f);
                Vec3 at = center();
                sound(at, SoundEvents.WOOL_PLACE, 0.45f + k * 0.06f, 1.15f - k * 0.13f);
                sound(at, SoundEvents.SNOW_PLACE, 0.3f, 1.35f - k * 0.1f);
            }
        }
        // Soft cotton rustle as the layers gather, deepening layer by layer.
        if (age > driftEnd && age < settleTick && age % 5 == 0) {
            sound(center(), SoundEvents.WOOL_HIT, 0.16f, 0.9f + layerOf(age) * 0.10f);
        }

        // 3. THE THUMP — all layers seated, the cloak settles.
        if (age == settleTick) {
            for (int k = 0; k < LAYERS; k++) layerSquash[k] = 1f;
            braceSelf(1f);
            sound(center(), SoundEvents.WOOL_FALL, 0.60f, 0.70f);
            sound(center(), SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.35f, 0.85f);
            sound(feet(), SoundEvents.WOOL_HIT, 0.30f, 0.80f);
            traumaNear(0.06f, 16.0);
            // Dust skirting out from under the outer shell.
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(feet().add(out.scale(layerRadius(3, age) * 0.9)).add(0, 0.1, 0),
                        out.scale(0.04 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                        16 + rnd.nextInt(8), 0.045f * scale,
                        CREAM, GLOW, -0.002f, 0.97f);
            }
        }

        // 4. THE LOOSE TUFTS — a rustle, and a fleck trailing the first live loose tuft.
        if (age >= looseTick && age % 3 == 0) {
            sound(center(), SoundEvents.WOOL_HIT, 0.2f, 1.7f + rnd.nextFloat() * 0.25f);
        }
        if (age >= looseTick && age % 2 == 0) {
            for (Tuft t : tufts) {
                // Only tufts inside their LOOSE_LIFE window count. The break limits the fleck to
                // the first such tuft in list order.
                if (t.looseAt < 0 || age < t.looseAt || age - t.looseAt > LOOSE_LIFE) continue;
                mote(tuftAt(t, age).add(jitter(0.10)),
                        new Vec3(0, 0.02, 0).add(jitter(0.01)), 10, 0.04f * scale,
                        CREAM, PALE_GREEN, -0.002f, 0.97f);
                break;
            }
        }

        // ---- envelopes
        for (int k = 0; k < LAYERS; k++) {
            // Flash decays geometrically, to about 50% after 4 ticks. Squash drops linearly to 0
            // over SQUASH_SPAN ticks.
            layerFlash[k] *= 0.84f;
            layerSquash[k] = Math.max(0f, layerSquash[k] - 1f / SQUASH_SPAN);
        }
        if (age >= settleTick) {
            // Reaches 1 three ticks after settleTick and stays there.
            settled = Math.min(1f, settled + 1f / SETTLE_SHADOW_SPAN);
        }
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float tick) {
        drawStrata(c, cam, left, up, tick);
    }

    /**
     * One flat ring per layer at its stratum latitude, fading in as the layer
     * packs on and brightening when it seats.
     */
    private void drawStrata(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float tick) {
        for (int k = 0; k < LAYERS; k++) {
            // Uses the fractional render tick, so the ring fades in smoothly between game ticks.
            float in = clamp01((tick - (packStart + k * layerStep)) / ARRIVE_SPAN);
            if (in <= 0.03f) continue;
            float alpha = (0.32f + 0.26f * layerFlash[k]) * in * fade;
            if (alpha <= 0.02f) continue;
            Vec3 sc = shellCenter(k, tick);
            double lat = STRATUM_LAT + k * STRATUM_LAT_STEP;
            // The ring sits at the tufts' outer edge rather than on the shell, scaled by cos(lat)
            // to match the latitude.
            float r = (float) ((layerRadius(k, tick) + tuftRadius(k, tick) * 1.15f) * Math.cos(lat));
            double y = sc.y + layerHalfHeight(k, tick) * Math.sin(lat);
            Vec3 atY = new Vec3(sc.x, y, sc.z);
            // The outer layer's ring glows white, the rest pale green.
            int col = (k == LAYERS - 1) ? GLOW : PALE_GREEN;
            Vec3 prev = MoveFxDraw.onFlatRing(atY, r, 0);
            for (int i = 1; i <= SEAM_SIDES; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(atY, r,
                        Math.PI * 2 / SEAM_SIDES * i);
                FxGeometry.segment(c, cam, left, up, prev, next, 0.045f * scale, col, alpha);
                prev = next;
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float tick) {
        // Tufts flatten a little as the cloak settles.
        float lat = TUFT_LAT + (TUFT_LAT_SQUASHED - TUFT_LAT) * settled;
        for (Tuft t : tufts) {
            float a = tuftAlpha(t, tick);
            if (a <= 0.03f) continue;
            // Tufts grow from 85% to full size as they arrive.
            float r = tuftRadius(t.layer, tick) * (0.85f + 0.15f * arrival(t, tick));
            drawTuft(c, cam, tuftAt(t, tick), r,
                    t.bump + (t.looseAt >= 0 ? t.looseSpin * tick : 0), 0.92f * a * fade, lat);
        }

        drawShadow(c, cam, tick);
    }

    /** One tuft: a body band plus a smaller bud leaning off it. */
    private void drawTuft(VertexConsumer c, Vec3 cam, Vec3 at, float r, double phase, float a, float lat) {
        FxGeometry.sphereBand(c, cam, at, UP, r, -lat, lat,
                2, 7, SHADE, CREAM, a, a);
        Vec3 bud = new Vec3(Math.cos(phase), 0.40, Math.sin(phase)).normalize().scale(r * 0.66);
        FxGeometry.sphereBand(c, cam, at.add(bud), UP, r * 0.62f,
                -lat * 0.78f, lat * 0.78f,
                1, 6, COTTON, SHADE, a * 0.95f, a * 0.8f);
    }

    /** A soft cloud shadow under the layered puff. */
    private void drawShadow(VertexConsumer c, Vec3 cam, float tick) {
        // The shadow fades in over the whole pack. The divisor is floored at 2 so it is never
        // zero.
        float in = clamp01((tick - packStart) / (float) Math.max(2, settleTick - packStart));
        float alpha = (0.30f + 0.10f * settled) * in * fade;
        if (alpha <= 0.02f) return;
        Vec3 f = feet();
        FxGeometry.disc(c, cam, new Vec3(f.x, f.y + 0.02, f.z), UP,
                shadowRadius(tick), 18, SHADE, SHADE, alpha, 0.0f);
    }

    /**
     * The shadow grows as the cloak assembles: it steps up with each seated
     * layer, then widens to the full-coat ground print as the cloak settles.
     */
    private float shadowRadius(float tick) {
        int k = 0;
        for (int i = 0; i < LAYERS; i++) {
            // Tracks the highest layer seated so far. Before the first seat k stays 0, so the
            // inner layer's radius is used.
            if (tick >= packStart + i * layerStep + SEAT_TICK) k = i;
        }
        float step = layerRadius(k, tick) + tuftRadius(k, tick);
        float outer = layerRadius(LAYERS - 1, tick) + tuftRadius(LAYERS - 1, tick);
        float snap = outer * (SETTLE_SHADOW_FROM + (SETTLE_SHADOW_TO - SETTLE_SHADOW_FROM) * ease(settled));
        // Until settling starts, the shadow follows the stepped size. After that, it spreads from
        // 0.95 to 1.6 times the outer radius. The max keeps it from shrinking below the stepped
        // size at the start of the spread.
        return Math.max(step, settled <= 0f ? step : snap);
    }
}
