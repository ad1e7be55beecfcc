package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// SLEEP_POWDER - flakes lift around the user, arc over to the target and settle into drifts on its
// top, then a sleep shell closes down over the target's box. Stages: lift, cross, settle, sleep.
final class SleepPowderFx extends AbstractMoveFx {
    private static final int POWDER = 0xFFBFE6A0, POWDER_DEEP = 0xFF7FA868, CREAM = 0xFFF3EFD2;
    private static final int SLEEP = 0xFF221A4A, SLEEP_EDGE = 0xFF7C6AD8, SHADE = 0xFF4C5A3C;

    private static final int NOMINAL = 48;
    private static final int LIFT_END = 16;
    private static final int CROSS_END = 32;
    private static final int SETTLE_END = 42;
    private static final int MOVE_END = 48;

    private static final int FLAKES = 72;
    private static final int FLAKE_SIDES = 6;
    private static final int RELEASE_SPREAD = 5;        // ticks over which flakes release while lifting
    private static final int LAND_IN = 4;
    private static final int LAND_OF = 3;
    private static final double TOP_ONLY = 0.62;        // landing normals keep at least this much upward component
    private static final double FLUTTER = 0.12;         // small sidelong flutter
    private static final float CROSS_TURN = 0.65f;      // how much of the way the flake flies before turning down
    private static final double SINK_RATE = 0.012;       // downward sink per tick while crossing
    private static final int DRIFTS = 14;
    private static final double FUSE_REACH = 0.52;
    private static final float DRIFT_BASE = 0.1f, DRIFT_PER_FLAKE = 0.02f, DRIFT_CAP = 0.3f;
    private static final int DRIFT_SIDES = 8;
    private static final int SHELL_SLICES = 20;
    private static final int SHELL_ROWS = 3;
    private static final float SHELL_TOP = 1.5708f;
    private static final float SHELL_HEM = -0.3f;               // final latitude of the hem once the shell has closed
    private static final float SHELL_WAVE = 0.16f;              // radians of sine wobble on the hem
    private static final double SHELL_SWELL = 1.1;
    private static final float SHELL_CLOSE_TICKS = 9f;
    private static final float HEM_WIDTH = 0.055f;
    private static final int HEM_SIDES = 4;

    private final List<Flake> flakes = new ArrayList<>();
    private final List<Drift> drifts = new ArrayList<>();
    private final int liftEnd, crossEnd, settleEnd, moveEnd;
    private final float closeTicks;
    private boolean bedded;

    private static final class Flake {
        Vec3 lift, hang, floor;            // spawn point, release/hang point, and floor landing for flakes that miss
        Vec3 seat, out;                    // seat on the target box + outward normal
        Vec3 spinA, spinB;                 // frame for the tumbling disc
        int born, release, arrive;
        float r;
        double phase; boolean lands; boolean fused;
    }

    private static final class Drift { Vec3 n, out; int mass, born; double phase; }

    SleepPowderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.liftEnd = Math.max(7, beat(LIFT_END));
        this.crossEnd = Math.max(liftEnd + 8, beat(CROSS_END));
        this.settleEnd = Math.max(crossEnd + 5, beat(SETTLE_END));
        // Every stage boundary is at least a few ticks after the one before, so each stage has a
        // span even at very short durations; moveEnd is also capped by the duration.
        this.moveEnd = Math.max(settleEnd + 5, Math.min(duration, beat(MOVE_END)));
        // The shell closes over at least 9 ticks, or over the sleep stage plus 4, whichever is
        // longer, so it may still be closing when the move ends.
        this.closeTicks = Math.max(SHELL_CLOSE_TICKS, moveEnd - settleEnd + 4f);
    }

    /**
     * Scales a tick number written for a 48-tick cast onto the real duration, never below 1. For
     * example, at 24 ticks, beat(16) = 8.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float x) { return x < 0f ? 0f : x > 1f ? 1f : x; }

    // ---- geometry helpers ----

    // lowest height flakes may reach: the target's feet, but never far below the user
    private double floorY() {
        double top = targetBox.minY;
        // The floor is the target's feet or the user's height, whichever is lower, but never more
        // than max(1, 1.6 × box size) below the user. For example, with a user at y=70, a box size
        // of 0.6 and feet at 60, the floor is 69.
        return Math.max(source.y - Math.max(1.0, targetBox.getSize() * 1.6), Math.min(top, source.y));
    }
    private double userSpan() { return Math.max(0.9, (source.y - floorY()) * 1.1); }
    private double bodySpan() { return Math.max(0.8, targetBox.getSize()); }

    // maps a direction (scaled onto the unit cube) onto the target box's surface
    private Vec3 onSurface(Vec3 n) {
        Vec3 c = targetBox.getCenter();
        return c.add(n.x * targetBox.getXsize() * 0.5, n.y * targetBox.getYsize() * 0.5, n.z * targetBox.getZsize() * 0.5);
    }
    private static Vec3 onBox(Vec3 n) {
        // Dividing by the largest component pushes the direction out to the unit cube, so
        // onSurface lands it on a box face and not inside the box.
        double m = Math.max(Math.abs(n.x), Math.max(Math.abs(n.y), Math.abs(n.z)));
        // A near-zero direction would blow up when divided, so it falls back to straight up.
        return m < 1e-3 ? new Vec3(0, 1, 0) : n.scale(1 / m);
    }
    // gap kept between settled powder and the box
    private double bankStandoff() { return 0.06 * targetBox.getSize(); }

    // point on an ellipsoid slightly larger than the target box, by latitude and longitude
    private Vec3 shellPoint(double lat, double lon) {
        Vec3 c = targetBox.getCenter();
        double rx = Math.max(0.3, targetBox.getXsize() * 0.5) * SHELL_SWELL;
        double ry = Math.max(0.3, targetBox.getYsize() * 0.5) * SHELL_SWELL;
        double rz = Math.max(0.3, targetBox.getZsize() * 0.5) * SHELL_SWELL;
        return c.add(Math.cos(lat) * Math.cos(lon) * rx, Math.sin(lat) * ry, Math.cos(lat) * Math.sin(lon) * rz);
    }
    private float hemLat(float t, double lon) {
        // This runs from 0 at settleEnd to 1 once closeTicks have passed, clamped on both sides.
        float k = clamp01((t - settleEnd) / closeTicks);
        float e = k * k * (3f - 2f * k);                      // smoothstep
        // The hem eases from the pole (SHELL_TOP, about π/2) down to SHELL_HEM. The sine on lon×3
        // gives the rim three lobes that drift slowly with time.
        return SHELL_TOP + (SHELL_HEM - SHELL_TOP) * e + SHELL_WAVE * (float) Math.sin(lon * 3 + t * 0.06);
    }

    private Vec3 landNow(Flake f) {
        if (!f.lands) return f.floor;
        // The seat is re-projected every time it is asked for, so the landing point follows the
        // target box as it moves.
        return onSurface(onBox(f.seat)).add(f.out.scale(bankStandoff()));
    }

    private Vec3 flakeAt(Flake f, float t) {
        // Before release, the flake eases from its spawn point to its hang point. The max(1, …)
        // guards against a division by zero when a flake is born on its release tick.
        if (t <= f.release) {
            float k = clamp01((t - f.born) / Math.max(1, f.release - f.born));
            float e = 1f - (1f - k) * (1f - k) * (1f - k);                // ease-out rise
            return f.lift.lerp(f.hang, e);
        }
        // arc aimed at the landing point: over a crest above it while sinking, then down onto it
        Vec3 landAt = landNow(f);
        Vec3 crest = landAt.add(0, bodySpan() * 0.9, 0);          // shallow arc over the top of the box
        float travel = Math.max(1f, f.arrive - f.release);
        float k = clamp01((t - f.release) / travel);
        Vec3 base;
        if (k < CROSS_TURN) {
            // The sink grows with elapsed ticks on top of the lerp toward the crest.
            base = f.hang.lerp(crest, k / CROSS_TURN).subtract(0, SINK_RATE * (t - f.release), 0);
        } else {
            // The second leg starts where the first leg ended: the crest, lowered by the sink
            // gathered up to the turn. This keeps the path continuous at k = CROSS_TURN.
            Vec3 sinkStart = crest.subtract(0, SINK_RATE * CROSS_TURN * travel, 0);   // sunk this far by the turn
            base = sinkStart.lerp(landAt, (k - CROSS_TURN) / (1f - CROSS_TURN));
        }
        double off = Math.sin(t * 0.30 + f.phase) * FLUTTER * (1f - k);         // sidelong flutter, dies as it lands
        Vec3 drift = f.spinA.scale(off);
        // The height is clamped just above the floor so that neither the sink nor the flutter
        // pushes a flake underground.
        return new Vec3(base.x + drift.x, Math.max(floorY() + 0.03, base.y), base.z + drift.z);
    }

    // tumbling disc normal: mostly up, wobbling continuously with time and phase
    private Vec3 flakeAxis(Flake f, float t) {
        double a = t * 0.10 + f.phase;
        // The wobble is 0.45 sideways against 1.0 up, so the tilt stays under about 24° from
        // vertical.
        Vec3 n = f.spinA.scale(Math.sin(a) * 0.45).add(f.spinB.scale(Math.cos(a) * 0.45)).add(0, 1.0, 0);
        // fallback if the normal degenerates
        return n.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : n.normalize();
    }

    private float driftSize(Drift d) {
        // The size grows by 0.02 per fused flake and is capped at 0.3 before it is scaled by the
        // body span. For example, a mass of 5 gives 0.2 × scale.
        return Math.min(DRIFT_CAP, DRIFT_BASE + DRIFT_PER_FLAKE * d.mass) * (float) Math.max(0.8, bodySpan() * 0.8);
    }

    // ---- stage machine ----

    @Override protected void onTick() {
        // Only one stage action runs per tick, chosen by age. The stage bounds are inclusive.
        if (age <= liftEnd) liftAct();
        else if (age <= crossEnd) crossAct();
        else if (age <= settleEnd) settleAct();
        else sleepAct();

        // landing flakes join a drift on their arrival tick
        for (Flake f : flakes) if (f.arrive == age && f.lands && !f.fused) { f.fused = true; fuse(f); }

        // The impact fires only once. It fires when three drifts exist, or 4 ticks after the cross
        // ends if too few flakes have landed, so a target that gets few landings still reacts.
        if (!bedded && age > liftEnd && (drifts.size() >= 3 || age >= crossEnd + 4)) {
            bedded = true;
            sound(impactPoint, SoundEvents.POWDER_SNOW_BREAK, 0.7f, 0.55f);
            sound(impactPoint, SoundEvents.WOOL_PLACE, 0.6f, 0.6f);
            sound(impactPoint, SoundEvents.SOUL_SAND_PLACE, 0.5f, 0.55f);
            strikeTarget(0.4f, React.WOOZY);
            traumaNear(0.1f, 14);
        }
    }

    // flakes rise around the user
    private void liftAct() {
        if (age == 1) {
            channelSelf(crossEnd);
            sound(source, SoundEvents.GRASS_BREAK, 0.55f, 0.85f);
            sound(source, SoundEvents.WOOL_PLACE, 0.5f, 0.9f);
            sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.35f, 0.62f);
        }
        cupSelf(0.25f);
        // The flake count climbs in proportion to age, so all 72 exist by liftEnd. Flakes are
        // never removed.
        int want = Math.round(FLAKES * ((float) age / liftEnd));
        while (flakes.size() < want && flakes.size() < FLAKES) lift();
        if (age % 5 == 0) sound(source, SoundEvents.WOOL_PLACE, 0.14f, 0.85f + rnd.nextFloat() * 0.2f);
        if (age % 3 == 0 && !flakes.isEmpty()) {
            Flake f = flakes.get(rnd.nextInt(flakes.size()));
            puff(flakeAt(f, age), new Vec3(0, -0.004, 0), 26 + rnd.nextInt(10), 0.18f, 0.012f, SHADE, 0.14f);
        }
    }

    // flakes cross over to the target
    private void crossAct() {
        if (age == liftEnd + 1) {
            thrustSelf(0f);
            sound(source, SoundEvents.SNOW_PLACE, 0.35f, 0.8f);
            sound(source, SoundEvents.POWDER_SNOW_BREAK, 0.3f, 0.7f);
        }
        if (age % 5 == 0) sound(source.lerp(targetCenter, 0.5), SoundEvents.SNOW_BREAK, 0.12f, 0.75f + rnd.nextFloat() * 0.2f);
        if (age % 3 == 0 && !flakes.isEmpty()) {
            Flake f = flakes.get(rnd.nextInt(flakes.size()));
            Vec3 at = flakeAt(f, age);
            mote(at, new Vec3(0, -0.004, 0), 16, 0.03f, CREAM, POWDER, 0.0005f, 0.9f);
            puff(at, new Vec3(0, -0.006, 0), 24 + rnd.nextInt(10), 0.2f, 0.01f, SHADE, 0.12f);
        }
    }

    // drifts settle on the target and shed powder
    private void settleAct() {
        pressTarget(0.28f);
        if (age % 4 == 0) sound(targetCenter, SoundEvents.SNOW_PLACE, 0.18f, 0.6f + rnd.nextFloat() * 0.15f);
        if (age % 3 == 0 && !drifts.isEmpty()) {
            Drift d = drifts.get(rnd.nextInt(drifts.size()));
            Vec3 at = onSurface(d.n).add(d.out.scale(driftSize(d) * 0.6));
            puff(at, new Vec3(0, -0.005, 0), 24 + rnd.nextInt(8), 0.16f, 0.01f, SHADE, 0.14f);
        }
    }

    // the sleep shell closes over the target
    private void sleepAct() {
        if (age == settleEnd + 1) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.38f, 0.5f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, 0.52f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.3f, 0.5f);
        }
        pressTarget(0.3f);
        if (age % 6 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.12f, 0.5f);
        if (age % 4 == 0) {                                 // motes shed from the hem
            double lon = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = shellPoint(hemLat(age, lon), lon);
            mote(at, new Vec3(0, -0.01, 0), 14, 0.032f, SLEEP_EDGE, CREAM, 0.001f, 0.92f);
        }
    }

    // spawns one flake with its lift, hang and landing points; three in four land on the target's top,
    // the rest fall to the floor around it
    private void lift() {
        Flake f = new Flake();
        double span = userSpan();
        Vec3 dr = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.7 - 0.15, rnd.nextDouble() - 0.5);
        dr = dr.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : dr.normalize();
        f.lift = source.add(dr.scale(span * 0.35));
        f.hang = source.add(dr.scale(span * (0.85 + rnd.nextDouble() * 0.5)))
                .add(dir.scale(span * 0.25)).add(0, span * 0.1, 0);
        f.lift = new Vec3(f.lift.x, Math.max(f.lift.y, floorY() + 0.25), f.lift.z);
        f.hang = new Vec3(f.hang.x, Math.max(f.hang.y, floorY() + 0.5), f.hang.z);
        f.born = age;
        // Releases are spread from liftEnd−1 to liftEnd+3, so some flakes release during the first
        // ticks of the cross.
        f.release = liftEnd - 1 + rnd.nextInt(RELEASE_SPREAD);
        int cross = Math.max(6, crossEnd - liftEnd);
        // Arrival adds a random extra of up to a third of the cross length, with a floor of 1 so
        // nextInt never gets zero.
        f.arrive = f.release + cross + rnd.nextInt(Math.max(1, cross / 3));   // landings spread over several ticks
        f.r = 0.055f + rnd.nextFloat() * 0.045f;
        f.phase = rnd.nextDouble() * Math.PI * 2;
        f.spinA = aroundAim(f.phase);
        f.spinB = aroundAim(f.phase + Math.PI / 2);
        // With 3 out of 4, about three quarters of the flakes land on the target.
        f.lands = rnd.nextInt(LAND_IN) < LAND_OF;
        if (f.lands) {
            // The y part ranges from 0.62 to 1.0, which keeps seats on the upper part of the box.
            // rr completes a unit vector.
            double y = TOP_ONLY + rnd.nextDouble() * 0.38;
            double rr = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double lon = rnd.nextDouble() * Math.PI * 2;
            Vec3 n = new Vec3(Math.cos(lon) * rr, y, Math.sin(lon) * rr);
            // The seat is the normal pushed out to the unit cube, while the outward normal stays
            // unit length.
            f.seat = onBox(n); f.out = n;                     // seat on the box, out as the normal
        } else {
            double lon = rnd.nextDouble() * Math.PI * 2;
            // Floor landings fall in a ring of 0.7 to 1.9 times the box width, at least 0.6,
            // around the target's center.
            double rr = Math.max(0.6, targetBox.getXsize()) * (0.7 + rnd.nextDouble() * 1.2);
            f.floor = new Vec3(targetCenter.x + Math.cos(lon) * rr, floorY() + 0.04, targetCenter.z + Math.sin(lon) * rr);
        }
        flakes.add(f);
    }

    // merges the flake into the nearest drift in reach, or starts a new one
    private void fuse(Flake f) {
        // Distances are measured between cube-scaled seats, not world points, so the reach of 0.52
        // does not depend on the box size.
        Drift best = null; double bestD = FUSE_REACH;
        for (Drift d : drifts) {
            double dd = d.n.distanceTo(f.seat);
            if (dd < bestD) { bestD = dd; best = d; }
        }
        if (best != null) { best.mass++; return; }
        // Past the drift limit, a flake that finds no drift in reach adds no mass anywhere.
        if (drifts.size() >= DRIFTS) return;               // drift limit reached
        Drift d = new Drift();
        d.n = f.seat; d.out = f.out; d.mass = 1; d.born = age; d.phase = f.phase;
        drifts.add(d);
    }

    // ---- rendering ----
    @Override protected void renderCore(VertexConsumer q, Vec3 cam, Vector3f l, Vector3f u, float t) {
        drawDriftSheen(q, cam, t);
        drawHem(q, cam, t);
    }

    // sheen over the drifts, fading out as the shell closes
    private void drawDriftSheen(VertexConsumer q, Vec3 cam, float t) {
        // The sheen is full until settleEnd and then fades over closeTicks as the shell comes
        // down.
        float lit = t <= settleEnd ? 1f : Math.max(0f, 1f - (t - settleEnd) / closeTicks);
        if (lit <= 0.04f) return;
        for (Drift d : drifts) {
            float in = clamp01((t - d.born) / 3f);
            float r = driftSize(d) * in;
            float a = 0.42f * lit * in * fade * (0.8f + 0.2f * (float) Math.sin(t * 0.18 + d.phase));
            if (a <= 0.02f) continue;
            // Sitting at 0.9 r out along the normal keeps the sheen above the dome, which is drawn
            // at 0.25 r.
            FxGeometry.disc(q, cam, onSurface(d.n).add(d.out.scale(r * 0.9)), d.out, r * 0.85f, 7, CREAM, POWDER, a, 0f);
        }
    }

    // tube along the shell's lower rim
    private void drawHem(VertexConsumer q, Vec3 cam, float t) {
        // The hem and the shell both start at settleEnd, so they appear together.
        if (t < settleEnd) return;
        float a = 0.75f * clamp01((t - settleEnd) / 3f) * fade;     // fades in over three ticks
        if (a <= 0.02f) return;
        float w = HEM_WIDTH * (float) Math.max(0.8, bodySpan());
        Vec3 prev = shellPoint(hemLat(t, 0), 0);
        // The loop starts at slice 1 with prev at lon 0, and slice 20 comes back to 2π, which
        // closes the ring.
        for (int i = 1; i <= SHELL_SLICES; i++) {
            double lon = Math.PI * 2 / SHELL_SLICES * i;
            Vec3 next = shellPoint(hemLat(t, lon), lon);
            FxGeometry.cylinder(q, cam, prev, next, w, w, HEM_SIDES, SLEEP_EDGE, CREAM, a, a * 0.7f);
            prev = next;
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f l, Vector3f u, float t) {
        drawFlakes(fog, cam, t);
        drawDrifts(fog, cam, t);
        drawSleep(fog, cam, t);
    }

    private void drawFlakes(VertexConsumer fog, Vec3 cam, float t) {
        for (Flake f : flakes) {
            // Flakes that land vanish on their arrival tick, when a drift takes them over. Flakes
            // that fall to the floor stay drawn at their floor point.
            if (t < f.born || (f.lands && t >= f.arrive)) continue;
            Vec3 at = flakeAt(f, t);
            FxGeometry.disc(fog, cam, at, flakeAxis(f, t), f.r * (float) Math.max(0.9, bodySpan() * 0.8),
                    FLAKE_SIDES, CREAM, POWDER_DEEP, 0.8f * fade, 0f);
        }
    }

    private void drawDrifts(VertexConsumer fog, Vec3 cam, float t) {
        float buried = clamp01((t - settleEnd) / closeTicks);
        // As the shell closes, drifts darken up to 70% of the way to the shell color.
        int skin = FxGeometry.lerpColor(CREAM, SLEEP, buried * 0.7f);
        for (Drift d : drifts) {
            float in = clamp01((t - d.born) / 3f);
            if (in <= 0.02f) continue;
            float r = driftSize(d) * in;
            Vec3 at = onSurface(d.n).add(d.out.scale(r * 0.25));
            // a dome plus a wider flat disc at its base
            FxGeometry.sphereBand(fog, cam, at, d.out, r, 0f, 1.1f, 2, DRIFT_SIDES, skin, CREAM, 0.9f * fade, 0.7f * fade);
            // The 0.01 push out keeps the base disc from z-fighting with the dome's rim.
            FxGeometry.disc(fog, cam, at.add(d.out.scale(0.01)), d.out, r * 1.35f, DRIFT_SIDES, skin, POWDER_DEEP, 0.7f * fade, 0f);
        }
    }

    private void drawSleep(VertexConsumer fog, Vec3 cam, float t) {
        if (t < settleEnd) return;
        // The shell fades in over 2 ticks, a little faster than the hem.
        float in = clamp01((t - settleEnd) / 2f);
        float a = 0.78f * in * fade;
        if (a <= 0.02f) return;
        for (int i = 0; i < SHELL_SLICES; i++) {
            double l0 = Math.PI * 2 / SHELL_SLICES * i, l1 = Math.PI * 2 / SHELL_SLICES * (i + 1);
            float h0 = hemLat(t, l0), h1 = hemLat(t, l1);
            for (int row = 0; row < SHELL_ROWS; row++) {
                float k0 = row / (float) SHELL_ROWS, k1 = (row + 1) / (float) SHELL_ROWS;
                // Each row splits the span from the pole to this column's current hem latitude
                // evenly, so the shell stretches as the hem comes down.
                double la00 = SHELL_TOP + (h0 - SHELL_TOP) * k0, la01 = SHELL_TOP + (h1 - SHELL_TOP) * k0;
                double la10 = SHELL_TOP + (h0 - SHELL_TOP) * k1, la11 = SHELL_TOP + (h1 - SHELL_TOP) * k1;
                Vec3 p00 = shellPoint(la00, l0), p01 = shellPoint(la01, l1);
                Vec3 p11 = shellPoint(la11, l1), p10 = shellPoint(la10, l0);
                // rows lighten toward the hem
                int c = FxGeometry.lerpColor(SLEEP, SLEEP_EDGE, k1 * 0.35f);
                FxGeometry.quadFace(fog, cam, p00.x, p00.y, p00.z, p01.x, p01.y, p01.z, p11.x, p11.y, p11.z, p10.x, p10.y, p10.z, c, a * (1f - k1 * 0.25f));
            }
        }
    }

    // on a miss, flakes that have not landed yet fall to the floor around the target instead
    @Override protected void onMissed() {
        // Only flakes that have not fused are redirected. Drifts that already formed stay on the
        // target.
        for (Flake f : flakes) if (f.lands && !f.fused) {
            f.lands = false;
            double lon = rnd.nextDouble() * Math.PI * 2;
            // Misses scatter at 0.4 to 1.6 box widths, a closer ring than the one used for flakes
            // that were meant to miss from the start.
            double rr = Math.max(0.6, targetBox.getXsize()) * (0.4 + rnd.nextDouble() * 1.2);
            f.floor = new Vec3(targetCenter.x + Math.cos(lon) * rr, floorY() + 0.04, targetCenter.z + Math.sin(lon) * rr);
        }
    }
}
