package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Baneful Bunker: a plated shell closes over the user from the ground up, then spikes
 * push out through it one after another. Each spike grows a venom bead that drips,
 * slides down the shell and lands in a puddle ring around the user's feet.
 */
final class BanefulBunkerFx extends AbstractSelfFx {

    private static final int SHELL = 0xFF6B5333;
    private static final int SHELL_DEEP = 0xFF33260F;
    private static final int RIB = 0xFF8A6D45;
    private static final int VENOM = 0xFF9A35D6;
    private static final int VENOM_DEEP = 0xFF3E0C5C;
    private static final int SHEEN = 0xFFD9A8FF;
    private static final int WET = 0xFFC2A67C;

    private static final float SHUT_AT = 0.35f;        // lifecycle fractions of duration
    private static final float SPIKE_AT = 0.65f;
    private static final int MIN_SPAN = 30;            // lifecycle fractions are taken of at least this many ticks

    private static final int SHELL_RINGS = 5;

    private static final int SHELL_SIDES = 22;
    private static final float SHELL_ALPHA = 0.88f;

    private static final int RIBS = 9;
    private static final int RIB_SEGS = 5;
    private static final double RIB_SWELL = 1.10;      // ribs sit just proud of the plates
    private static final double RIB_WIDE = 0.075;      // rib thickness at the ground...
    private static final double RIB_NARROW = 0.045;    // ...tapering toward the front

    private static final double MARGIN = 0.70;         // shell clearance around the body
    private static final double MIN_SQUASH = 0.55;     // floor for horizontal/vertical radius ratio

    private static final int SPIKES = 14;

    private static final float SPIKE_GROW = 4f;        // ticks a spike takes to stand out
    private static final double SPIKE_OUT = 0.34;      // tip overshoot past the shell surface
    private static final double SPIKE_ROOT = 0.84;     // where the spike's base sits, below the surface
    private static final double SPIKE_BREAK = 0.92;    // tip reach before the spike starts growing
    private static final float SPIKE_HALF = 0.055f;    // base half-thickness as a fraction of radius
    private static final double SPIKE_LAT_LOW = 0.16;
    private static final double SPIKE_LAT_HIGH = 1.28;
    private static final int BEAD_PERIOD = 10;         // ticks between drops once a spike starts dripping
    private static final float BEAD_RADIUS = 0.062f;

    private static final int FIRST_DROP_SPREAD = 6;
    private static final int MAX_DRIPS = 16;

    private static final float DROP_TICKS = 2f;        // ticks a freed drop falls before it hits the shell
    private static final double DROP_FALL = 0.22;      // latitude a drop falls below its spike
    private static final double DROP_SAG = 0.12;       // extra downward sag of a falling drop
    private static final double SLIDE_TICKS = 6.0;
    private static final double SLIDE_WOBBLE = 0.035;
    private static final double RUNNEL_LEN = 0.30;
    private static final float DRIP_RADIUS = 0.055f;

    // puddle ring around the feet, split into arcs that fill as drops land
    private static final int POOL_ARCS = 16;
    private static final int ARC_SEGS = 3;
    private static final float POOL_GAIN = 0.9f;    // fill added to the arc a drop lands in
    private static final float POOL_BLEED = 0.45f;  // fill added to its neighbours
    private static final double POOL_REACH = 1.04;
    private static final float POOL_WALL = 0.11f;

    // latitude runs from 0 at the ground to POLE at the top of the dome
    private static final float POLE = 1.5708f;

    private static final class Drip {
        double lat;
        double lon;
        double rate;       // latitude lost per tick while sliding
        double landLat;
        int born;
        boolean sliding;
        Vec3 from;         // spike tip the drop left from
    }

    private final List<Drip> drips = new ArrayList<>();

    private final double[] spikeLat = new double[SPIKES];
    private final double[] spikeLon = new double[SPIKES];
    private final int[] spikeBorn = new int[SPIKES];
    // bead growth window per spike: a drop is released when it completes
    private final int[] beadFrom = new int[SPIKES];
    private final int[] beadSpan = new int[SPIKES];

    private final float[] poolFill = new float[POOL_ARCS];

    private final int shutTick;
    private final int spikeEnd;

    private float radius;          // vertical shell radius, measured on the first tick
    private float squash;          // radius * squash = horizontal shell radius
    private float slamFlash;

    BanefulBunkerFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        int span = Math.max(MIN_SPAN, duration);
        // Spike phase ends at 65% of at least MIN_SPAN ticks, never before tick 18, and never
        // later than two ticks before the end. Example: duration 40 gives round(26.0) = 26.
        this.spikeEnd = Math.min(duration - 2, Math.max(18, Math.round(span * SPIKE_AT)));
        // The shell shuts at 35% of the span, never before tick 8, and at least BEAD_PERIOD ticks
        // before spikeEnd. Example: duration 40 gives round(14.0) = 14, capped at 26 - 10 = 16, so
        // 14. With very short durations the cap can pull it below 8.
        this.shutTick = Math.min(spikeEnd - BEAD_PERIOD, Math.max(8, Math.round(span * SHUT_AT)));
        // spikes are spread evenly between the shell shutting and the end of the spike phase
        int budEnd = Math.max(1, Math.round((spikeEnd - shutTick) - SPIKE_GROW));
        for (int i = 0; i < SPIKES; i++) {
            spikeLat[i] = SPIKE_LAT_LOW + rnd.nextDouble() * (SPIKE_LAT_HIGH - SPIKE_LAT_LOW);
            spikeLon[i] = (2 * Math.PI / SPIKES) * i + (rnd.nextDouble() - 0.5) * 0.45;
            // Spike i is born at shutTick + 1 plus i/13 of budEnd, so spike 0 appears right after
            // the slam and spike 13 at shutTick + 1 + budEnd. Example: 14 + 1 + round(13 * 8 / 13)
            // = 23 for the last spike.
            spikeBorn[i] = shutTick + 1 + Math.round(i * budEnd / (float) (SPIKES - 1));
            beadFrom[i] = spikeBorn[i] + Math.round(SPIKE_GROW);
            // The first bead on each spike ripens around spikeEnd, offset by 0 to 5 ticks by i % 6
            // so the first drops do not all fall on one tick. The span is never under 4 ticks.
            beadSpan[i] = Math.max(4, (spikeEnd + (i % FIRST_DROP_SPREAD)) - beadFrom[i]); // staggered first drops
        }
    }

    private void measure() {
        AABB b = body();
        // Diagonal of the body footprint, so the shell clears the corners of the box and not only
        // its sides.
        double horiz = Math.hypot(b.getXsize(), b.getZsize());
        // The vertical radius covers the larger of the half-diagonal and the body height, since
        // the dome has to reach over the head.
        double horizonR = Math.max(horiz * 0.5, height());
        this.radius = (float) (horizonR + MARGIN);
        // Horizontal radius over vertical radius, floored at MIN_SQUASH so a tall, thin body still
        // gets a reasonably round dome.
        this.squash = (float) Math.max(MIN_SQUASH, (horiz * 0.5 + MARGIN) / radius);
    }

    private float poolRadius() {
        return (float) (radius * squash * POOL_REACH);
    }

    private double front(float t) {
        // Progress of the closing front from 0 to 1 over the first shutTick ticks, clamped at both
        // ends. Math.max(1, ...) guards against dividing by zero.
        float k = Math.min(1f, Math.max(0f, t) / Math.max(1, shutTick));
        // The smoothstep eases the front in and out, and it reaches POLE exactly when the shell
        // shuts.
        return POLE * (k * k * (3f - 2f * k));
    }

    private Vec3 onShell(double lat, double lon, double swell) {
        double h = radius * swell * squash;
        double v = radius * swell;
        Vec3 f = feet();
        // Ellipsoid point: cos(lat) scales the horizontal radius (radius*squash*swell) and
        // sin(lat) scales the vertical radius (radius*swell), measured from the feet.
        return f.add(Math.cos(lat) * Math.cos(lon) * h,
                Math.sin(lat) * v,
                Math.cos(lat) * Math.sin(lon) * h);
    }

    private Vec3 outward(double lat, double lon) {
        Vec3 d = onShell(lat, lon, 1).subtract(feet());
        // At the very top the offset can be too short to normalize, so the horizontal direction of
        // the longitude is used instead of a zero vector.
        return d.lengthSqr() < 1.0E-9 ? new Vec3(Math.cos(lon), 0, Math.sin(lon)) : d.normalize();
    }

    /** Shaded shell band between two latitudes, color and alpha blending from the low edge to the high edge. */
    private void caseBand(VertexConsumer buffer, Vec3 cam, double latFrom, double latTo, int rings, int sides,
                          double swell, int colorLow, int colorHigh, float alphaLow, float alphaHigh) {
        // At least one ring and three sides, so a band always has some area.
        if (rings < 1) {
            rings = 1;
        }
        if (sides < 3) {
            sides = 3;
        }
        for (int r = 0; r < rings; r++) {
            double l0 = latFrom + (latTo - latFrom) * r / rings;
            double l1 = latFrom + (latTo - latFrom) * (r + 1) / rings;
            float k0 = r / (float) rings;
            float k1 = (r + 1) / (float) rings;
            int c0 = FxGeometry.lerpColor(colorLow, colorHigh, k0);
            int c1 = FxGeometry.lerpColor(colorLow, colorHigh, k1);
            float a0 = alphaLow + (alphaHigh - alphaLow) * k0;
            float a1 = alphaLow + (alphaHigh - alphaLow) * k1;
            for (int i = 0; i < sides; i++) {
                double t0 = 2 * Math.PI / sides * i;
                double t1 = 2 * Math.PI / sides * (i + 1);
                Vec3 p00 = onShell(l0, t0, swell);
                Vec3 p01 = onShell(l0, t1, swell);
                Vec3 p11 = onShell(l1, t1, swell);
                Vec3 p10 = onShell(l1, t0, swell);
                FxGeometry.quadShaded(buffer, cam,
                        p00.x, p00.y, p00.z, c0, a0,
                        p01.x, p01.y, p01.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1,
                        p10.x, p10.y, p10.z, c1, a1);
            }
        }
    }

    // ---- timing: 0 -> fully out over SPIKE_GROW ticks, smoothstepped

    private float spikeGain(int i, float t) {
        // Negative before the spike is born, so the clamp below keeps unborn spikes at zero.
        float k = (t - spikeBorn[i]) / SPIKE_GROW;
        if (k <= 0f) {
            return 0f;
        }
        if (k >= 1f) {
            return 1f;
        }
        return k * k * (3f - 2f * k);
    }

    private float bead(int i, float t) {
        float k = (t - beadFrom[i]) / Math.max(1, beadSpan[i]);
        return Math.max(0f, Math.min(1f, k));
    }

    /** Tip of a spike: grows radially outward from just below the shell surface. */
    private Vec3 spikeTip(int i, float t) {
        // Reach rises from SPIKE_BREAK (0.92, just inside the surface) to 1 + SPIKE_OUT (1.34) as
        // the gain goes from 0 to 1.
        double reach = SPIKE_BREAK + (1 + SPIKE_OUT - SPIKE_BREAK) * spikeGain(i, t);
        return onShell(spikeLat[i], spikeLon[i], reach);
    }

    private double sheenLat(float t) {
        return 0.45 + 0.35 * Math.sin(t * 0.055);
    }

    // ---- TICKS --------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Measured on the first tick, not in the constructor. radius stays 0 until then, and both
        // render passes skip drawing while it is 0.
        if (radius <= 0f) {
            measure();
        }
        // Decays by 15% each tick. About 20 ticks after the slam it falls to under 4%.
        slamFlash *= 0.85f;
        if (age == 1) {
            haul();
        }
        // Rising phase; the grinding dust is spawned only every third tick to thin it out.
        if (age < shutTick) {
            gatherSelf(0.85f);
            if (age % 3 == 0) {
                grind();
            }
        }
        if (age == shutTick) {
            slam();
        }
        // Before this the spike phase and the tail are mutually exclusive by age, so only one
        // brace strength applies on any tick.
        if (age > shutTick && age <= spikeEnd) {
            braceSelf(0.9f);
        }
        if (age > spikeEnd) {
            braceSelf(0.45f);
        }
        for (int i = 0; i < SPIKES; i++) {
            // A spike's birth effects fire once, on the exact tick it is born, and never again.
            if (age == spikeBorn[i]) {
                pierce(i);
            }
        }
        if (age == spikeEnd) {
            run();
        }
        // Releases must run before the drips advance, so a new drop spends its first tick hanging
        // at the tip.
        releaseBeads();
        advanceDrips();
    }

    private void haul() {
        channelSelf(duration);
        stompSelf(0f);
        Vec3 f = feet();
        sound(f, SoundEvents.STONE_BREAK, 0.75f, 0.55f);
        sound(f, SoundEvents.SLIME_SQUISH, 0.6f, 0.5f);
        sound(f, SoundEvents.SHIELD_BLOCK, 0.5f, 0.6f);
        traumaNear(0.09f, 18);
    }

    private void grind() {
        sound(feet(), SoundEvents.TUFF_BREAK, 0.28f, 0.6f + rnd.nextFloat() * 0.3f);
        double lat = front(age);
        for (int i = 0; i < 3; i++) {
            double lon = rnd.nextDouble() * Math.PI * 2;
            // Dust is kept 0.1 rad below the closing front and never under latitude 0.05, so it
            // comes off the part of the shell already formed.
            Vec3 at = onShell(Math.max(0.05, lat - 0.1), lon, 1.02);
            puff(at, outward(lat, lon).scale(0.02).add(0, 0.03, 0),
                    18 + rnd.nextInt(8), 0.20f, 0.025f, SHELL_DEEP, 0.28f);
        }
    }

    private void slam() {
        slamFlash = 1f;
        stompSelf(0f);
        Vec3 f = feet();
        sound(f, SoundEvents.GRAVEL_BREAK, 0.85f, 0.6f);
        sound(f, SoundEvents.SLIME_SQUISH, 0.7f, 0.45f);
        sound(f, SoundEvents.SHIELD_BLOCK, 0.6f, 0.75f);
        traumaNear(0.14f, 22);
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Slam dust rings the shell base, placed at 95% of the horizontal radius.
            puff(f.add(out.scale(radius * squash * 0.95)).add(0, 0.08, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.015, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.035f, SHELL_DEEP, 0.32f);
        }
    }

    private void pierce(int i) {
        Vec3 at = spikeTip(i, age);
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.28f, 0.7f + rnd.nextFloat() * 0.5f);
        if (i % 2 == 0) {
            sound(at, SoundEvents.TUFF_BREAK, 0.22f, 1.15f + rnd.nextFloat() * 0.3f);
        }
        if (i % 4 == 0) {
            sound(at, SoundEvents.STONE_BREAK, 0.25f, 1.3f);
        }
        if (i == 0) {
            traumaNear(0.10f, 20);
        }
        Vec3 out = outward(spikeLat[i], spikeLon[i]);
        for (int k = 0; k < 3; k++) {
            puff(onShell(spikeLat[i], spikeLon[i], 1.0),
                    out.scale(0.03 + rnd.nextDouble() * 0.03),
                    14 + rnd.nextInt(6), 0.14f, 0.02f, SHELL_DEEP, 0.30f);
        }
        mote(at, out.scale(0.03), 10 + rnd.nextInt(5), 0.035f, SHEEN, VENOM, 0.004f, 0.94f);
    }

    private void run() {
        sound(feet(), SoundEvents.SCULK_CATALYST_BLOOM, 0.4f, 0.7f);
        sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.65f);
    }

    private void releaseBeads() {
        for (int i = 0; i < SPIKES; i++) {
            // A spike drops only once its current bead window has run out. At MAX_DRIPS drops,
            // further releases wait, and the ripe bead keeps waiting for the next tick with a free
            // slot.
            if (age < beadFrom[i] + beadSpan[i] || drips.size() >= MAX_DRIPS) {
                continue;
            }
            // After the first drop, each spike drips every BEAD_PERIOD ticks.
            beadFrom[i] = age;
            beadSpan[i] = BEAD_PERIOD;
            Drip d = new Drip();
            d.lat = spikeLat[i];
            d.lon = spikeLon[i];
            // The drop lands DROP_FALL below its spike but never under 0.05, so low spikes still
            // land on the shell.
            d.landLat = Math.max(0.05, spikeLat[i] - DROP_FALL);
            // Slide speed is chosen so the drop reaches the ground in about SLIDE_TICKS ticks. The
            // 0.03 floor keeps drops from low spikes moving.
            d.rate = Math.max(0.03, d.landLat / SLIDE_TICKS);
            d.born = age;
            // The start point is taken from the tip's current position, so the fall begins where
            // the bead was drawn.
            d.from = spikeTip(i, age);
            drips.add(d);
            sound(d.from, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f, 0.7f + rnd.nextFloat() * 0.4f);
        }
    }

    private void advanceDrips() {
        Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            Drip d = it.next();
            if (!d.sliding) {
                // After DROP_TICKS ticks of falling, the drop snaps to its landing latitude and
                // begins sliding.
                if (age - d.born >= DROP_TICKS) {
                    d.sliding = true;
                    d.lat = d.landLat;
                }
                continue;
            }
            d.lat -= d.rate;
            d.lon += (rnd.nextDouble() - 0.5) * SLIDE_WOBBLE;
            // A drop counts as landed once its latitude reaches 0.03 or below. The iterator
            // removes it safely while the list is being walked.
            if (d.lat > 0.03) {
                continue;
            }
            land(d.lon);
            it.remove();
        }
    }

    private void land(double lon) {
        // Java % keeps the sign of lon, and wobble can push lon negative, so the result is shifted
        // into 0 to 2π.
        double turn = lon % (Math.PI * 2);
        if (turn < 0) {
            turn += Math.PI * 2;
        }
        // The trailing % POOL_ARCS catches rounding that would give an index of exactly POOL_ARCS.
        int arc = (int) (turn / (Math.PI * 2) * POOL_ARCS) % POOL_ARCS; // which puddle arc caught this drop
        // Fill is capped at 1. Neighbour indices wrap, so arc 0 bleeds into arc 15.
        poolFill[arc] = Math.min(1f, poolFill[arc] + POOL_GAIN);
        poolFill[(arc + 1) % POOL_ARCS] = Math.min(1f, poolFill[(arc + 1) % POOL_ARCS] + POOL_BLEED);
        poolFill[(arc + POOL_ARCS - 1) % POOL_ARCS] = Math.min(1f, poolFill[(arc + POOL_ARCS - 1) % POOL_ARCS] + POOL_BLEED);
        Vec3 at = MoveFxDraw.onFlatRing(feet(), poolRadius(), turn).add(0, 0.05, 0);
        sound(at, SoundEvents.SLIME_SQUISH, 0.25f, 1.3f + rnd.nextFloat() * 0.3f);
        sound(at, SoundEvents.BEEHIVE_DRIP, 0.2f, 0.6f + rnd.nextFloat() * 0.3f);
        mote(at, jitter(0.03).add(0, 0.03, 0), 10 + rnd.nextInt(5), 0.035f, SHEEN, VENOM, 0.005f, 0.94f);
    }

    // ---- FRAMES -------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (radius <= 0f) {
            return;
        }

        double lat = front(t);
        float wet = fade;

        // sheen ring sliding over the dome, kept below the closing front
        double shine = Math.min(sheenLat(t), Math.max(0.08, lat - 0.08));
        if (lat > 0.12) {
            float a = (0.30f + 0.25f * slamFlash) * wet;
            caseBand(buffer, cam, shine - 0.05, shine + 0.05, 1, SHELL_SIDES, 1.015,
                    WET, SHEEN, a, a * 0.5f);
        }

        // glowing lip at the front while the shell is still closing
        if (lat > 0.06 && lat < POLE - 0.03) {
            float a = 0.45f * wet;
            caseBand(buffer, cam, Math.max(0.03, lat - 0.04), lat + 0.02, 1, SHELL_SIDES, 1.02,
                    WET, RIB, a, a * 0.4f);
        }

        // spike glints and the glow of their venom beads
        for (int i = 0; i < SPIKES; i++) {
            float g = spikeGain(i, t);
            // The thresholds hide spikes and beads that are barely started, which would only
            // flicker.
            if (g <= 0.05f) {
                continue;
            }
            Vec3 tip = spikeTip(i, t);
            Vec3 out = outward(spikeLat[i], spikeLon[i]);
            FxGeometry.cylinder(buffer, cam,
                    tip.subtract(out.scale(radius * 0.13)), tip,
                    SPIKE_HALF * radius * 0.7f, 0.01f, 6,
                    SHEEN, SHEEN, 0.30f * g * wet, 0f);
            float b = bead(i, t);
            if (b > 0.05f) {
                float br = BEAD_RADIUS * radius * (0.4f + 0.6f * b);
                FxGeometry.sphereBand(buffer, cam, tip.add(out.scale(br * 0.6)), new Vec3(0, 1, 0),
                        br * 1.45f, 0.18f, 0.74f, 1, 9, SHEEN, VENOM, 0.55f * wet, 0.18f * wet);
            }
        }

        // puddle glaze over the arcs that have caught drops
        for (int i = 0; i < POOL_ARCS; i++) {
            if (poolFill[i] <= 0.05f) {
                continue;
            }
            double a0 = (Math.PI * 2 / POOL_ARCS) * i;
            Vec3 f = feet();
            FxGeometry.ringArc(buffer, cam, f.x, f.y + 0.07, f.z, poolRadius(),
                    0.10f, a0, a0 + (Math.PI * 2 / POOL_ARCS), VENOM, 0.35f * poolFill[i] * wet, ARC_SEGS);
        }
    }

    /** Solid bunker masses: shell, ribs, spikes, beads, drips and the puddle ring. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (radius <= 0f) {
            return;
        }

        double lat = front(t);
        float a = SHELL_ALPHA * fade;

        // the shell from the ground up to the closing front
        if (lat > 0.02) {
            caseBand(fog, cam, 0.0, lat, SHELL_RINGS, SHELL_SIDES, 1.0, SHELL_DEEP, SHELL, a, a);
            ribs(fog, cam, lat, a);
        }

        spikes(fog, cam, t, a);

        dripBodies(fog, cam, t);
        pool(fog, cam);
    }

    /** Ribs running from the ground up to the closing front along fixed longitudes. */
    private void ribs(VertexConsumer fog, Vec3 cam, double lat, float a) {
        for (int i = 0; i < RIBS; i++) {
            double lon = Math.PI * 2 / RIBS * i;
            Vec3 prev = onShell(0, lon, RIB_SWELL);
            for (int k = 1; k <= RIB_SEGS; k++) {
                double l = lat * k / RIB_SEGS;
                Vec3 next = onShell(l, lon, RIB_SWELL);
                // Rib width tapers linearly with the segment index, from RIB_WIDE toward
                // RIB_NARROW at the last segment.
                float w = (float) (radius * (RIB_WIDE + (RIB_NARROW - RIB_WIDE) * ((k - 1) / (double) RIB_SEGS)));
                FxGeometry.shard(fog, cam, prev, next, w, RIB, SHELL_DEEP, a);
                prev = next;
            }
        }
    }

    /** Each spike is a shard from below the shell surface to its tip, with a venom bead on the tip while it grows. */
    private void spikes(VertexConsumer fog, Vec3 cam, float t, float a) {
        for (int i = 0; i < SPIKES; i++) {
            float g = spikeGain(i, t);
            if (g <= 0.02f) {
                continue;
            }
            Vec3 base = onShell(spikeLat[i], spikeLon[i], SPIKE_ROOT);
            Vec3 tip = spikeTip(i, t);
            FxGeometry.shard(fog, cam, base, tip, SPIKE_HALF * radius, SHELL_DEEP, SHELL, a);
            float b = bead(i, t);
            if (b > 0.05f) {
                Vec3 out = outward(spikeLat[i], spikeLon[i]);
                float br = BEAD_RADIUS * radius * (0.4f + 0.6f * b);
                FxGeometry.sphereBand(fog, cam, tip.add(out.scale(br * 0.6)), new Vec3(0, 1, 0),
                        br, -POLE, POLE, 2, 8, VENOM_DEEP, VENOM, 0.92f * fade, 0.8f * fade);
            }
        }
    }

    /** Drops falling from their spike onto the shell, then sliding down it with a trailing runnel. */
    private void dripBodies(VertexConsumer fog, Vec3 cam, float t) {
        float r = DRIP_RADIUS * radius;
        for (Drip d : drips) {
            Vec3 at;
            if (!d.sliding) {
                // Horizontal motion is linear in k. Vertical motion uses k², plus a k²-scaled sag,
                // so the drop accelerates downward toward its landing point.
                float k = Math.min(1f, Math.max(0f, t - d.born) / DROP_TICKS);
                Vec3 to = onShell(d.landLat, d.lon, 1.02);
                at = new Vec3(d.from.x + (to.x - d.from.x) * k,
                        d.from.y + (to.y - d.from.y) * k * k - DROP_SAG * k * k * radius,
                        d.from.z + (to.z - d.from.z) * k);
            } else {
                at = onShell(d.lat, d.lon, 1.03);
                // runnel trailing up the shell behind the sliding drop
                Vec3 above = onShell(Math.min(POLE, d.lat + RUNNEL_LEN), d.lon, 1.02);
                FxGeometry.cylinder(fog, cam, above, at, 0.004f, r * 0.8f, 6,
                        VENOM_DEEP, VENOM, 0f, 0.7f * fade);
            }
            FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), r,
                    -POLE, POLE, 2, 8, VENOM_DEEP, VENOM, 0.9f * fade, 0.75f * fade);
        }
    }

    /** Puddle ring: each filled arc gets a flat band and a low wall along its rim. */
    private void pool(VertexConsumer fog, Vec3 cam) {
        Vec3 f = feet();
        float rr = poolRadius();
        double step = Math.PI * 2 / POOL_ARCS;
        for (int i = 0; i < POOL_ARCS; i++) {
            float k = poolFill[i];
            if (k <= 0.02f) {
                continue;
            }
            double a0 = step * i;
            FxGeometry.ringArc(fog, cam, f.x, f.y + 0.04, f.z, rr,
                    0.22f + 0.28f * k, a0, a0 + step, VENOM_DEEP, 0.85f * k * fade, ARC_SEGS);
            Vec3 prev = MoveFxDraw.onFlatRing(f, rr, a0).add(0, 0.03, 0);
            for (int s = 1; s <= ARC_SEGS; s++) {
                Vec3 next = MoveFxDraw.onFlatRing(f, rr, a0 + step * s / ARC_SEGS).add(0, 0.03, 0);
                FxGeometry.wall(fog, cam, prev, next, POOL_WALL * k, VENOM_DEEP, VENOM, 0.8f * k * fade, 0.1f * k * fade);
                prev = next;
            }
        }
    }
}
