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
 * Poison Powder — the user shakes a cloud of powder grains over the target in
 * four beats (SHAKE → FALL → CLING → SAG).
 *
 * <p>Each grain is its own small boulder shed around the user, then lobbed
 * toward the target with a sideways bow so the cloud fans out. Most grains
 * stick to the target and fuse into clumps; the rest settle on the ground.
 * Once enough clumps have formed the target reacts WOOZY. The clumps then
 * darken, grow seam rings and stains, and larger clumps hang drip ropes
 * ending in beads.</p>
 */
final class PoisonPowderFx extends AbstractMoveFx {

    /** Palette: purple grit, dark wet clumps and stains, violet seams and slicks, dark haze. */
    private static final int GRIT = 0xFF9A55D6, GRIT_DEEP = 0xFF4E1C74;
    private static final int CLUMP_WET = 0xFF2B0A3C, STAIN = 0xFF17240E;
    private static final int CAPILLARY = 0xFFC77BFF, SLICK = 0xFFE7B6FF, HAZE = 0xFF321147;

    private static final int NOMINAL = 46, SHAKE_END = 14, FALL_END = 28, CLING_END = 38, MOVE_END = 46;
    private static final int GRAINS = 76, RELEASE_SPREAD = 4, STICK_IN = 4, STICK_OF = 3;
    private static final double SHAKE_SAG = 0.22, CROSS_DRIFT = 0.12, GRAIN_STANDOFF = 0.03;
    private static final float GRAIN_ROUGH = 0.45f;

    private static final int CLUMPS = 16;
    private static final double FUSE_REACH = 0.48;
    private static final float CLUMP_BASE = 0.085f, CLUMP_PER_GRAIN = 0.022f, CLUMP_CAP = 0.26f;

    private static final int DRIPS_PER_CLUMP = 2, DRIP_SEGS = 3, DRIP_SIDES = 4;
    private static final double DRIP_REACH = 0.62, DRIP_LEAN = 0.35;
    private static final float DRIP_WIDTH = 0.045f, DRIP_GROW = 7f;
    private static final float BEAD_RADIUS = 0.06f;
    private static final int BEAD_RINGS = 3, BEAD_SIDES = 6;
    private static final float BEAD_STRETCH = 0.4f;
    private static final int SEAM_SIDES = 9;

    /** A single powder grain — shed around the user, then lobbed at the target. */
    private static final class Grain {
        Vec3 shed, hang, floor, seat, out;   // out = outward normal at seat (seam/drip axis)
        int born, release, arrive;
        float hx, hy, hz;
        long seed;
        double yaw, spin, tumble;
        boolean sticks;
    }

    /** A fused pile: the unit that slicks, quivers and drips. */
    private static final class Clump {
        Vec3 n;                              // unit normal on the target's surface
        Vec3 out;                            // outward normal where the founding grain hit
        int mass, born;                      // grains piled here; tick it formed
        long seed;
        double yaw;
        final double[] dripLean = new double[DRIPS_PER_CLUMP], dripRun = new double[DRIPS_PER_CLUMP];
    }

    private final List<Grain> grains = new ArrayList<>();
    private final List<Clump> clumps = new ArrayList<>();
    private final int shakeEnd, fallEnd, clingEnd, moveEnd;
    private boolean sickened;

    PoisonPowderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each beat keeps a minimum gap after the previous one, so very short durations still
        // leave at least 8 fall ticks and 5 ticks each for cling and sag.
        shakeEnd = Math.max(6, beat(SHAKE_END));
        fallEnd = Math.max(shakeEnd + 8, beat(FALL_END));
        clingEnd = Math.max(fallEnd + 5, beat(CLING_END));
        // The move end is capped at duration but the gap floor wins, so for short durations
        // moveEnd can land past duration.
        moveEnd = Math.max(clingEnd + 5, Math.min(duration, beat(MOVE_END)));
    }

    /**
     * Rescales a tick from the 46-tick nominal timeline to the actual duration, never below 1;
     * e.g. duration 92 turns beat(14) into 28.
     */
    private int beat(int atNominal) { return Math.max(1, Math.round(atNominal * duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static double clampUnit(double v) { return v < -1 ? -1 : v > 1 ? 1 : v; }

    /** A ground plane the dust can settle to, whether or not the target stands on solid ground. */
    private double floorY() {
        double box = targetBox.minY;
        // The floor sits no higher than the user and no lower than one unit (or 1.6 times the
        // target size) below the user, so a target standing far above or below still gives a
        // nearby floor.
        return Math.max(source.y - Math.max(1.0, targetBox.getSize() * 1.6), Math.min(box, source.y));
    }

    private double userSpan() { return Math.max(0.9, (source.y - floorY()) * 1.1); }

    /** Point on TARGET's surface along a unit normal — a grain that smacks it sits ON it. */
    private Vec3 onSurface(Vec3 n) {
        Vec3 c = targetBox.getCenter();
        return c.add(n.x * targetBox.getXsize() * 0.5, n.y * targetBox.getYsize() * 0.5, n.z * targetBox.getZsize() * 0.5);
    }

    /** Scales a direction so its largest component is 1, putting it on the unit box. */
    private static Vec3 onBox(Vec3 d) {
        double m = Math.max(Math.abs(d.x), Math.max(Math.abs(d.y), Math.abs(d.z)));
        // A near-zero direction falls back to straight up so callers never divide by zero or get a
        // degenerate seat.
        return m < 1e-3 ? new Vec3(0, 1, 0) : d.scale(1.0 / m);
    }

    /** Two tangent axes on a surface normal (gravity-based so the drips and ropes hang straight down). */
    private static Vec3[] dripFrame(Vec3 n) {
        Vec3 down = new Vec3(0, -1, 0);
        // Projects "down" onto the surface plane so drips hang along gravity as far as the surface
        // allows.
        Vec3 hang = down.subtract(n.scale(down.dot(n) / Math.max(1e-6, n.lengthSqr())));
        // Picks a reference that is not nearly parallel to the normal, so the cross product below
        // stays usable on top and bottom faces.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 side0 = n.cross(ref);
        side0 = side0.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side0.normalize();
        // On a flat top or bottom face the projected "down" vanishes, so the side axis stands in
        // as the hang direction.
        hang = hang.lengthSqr() < 1e-6 ? side0 : hang.normalize();
        Vec3 side = n.cross(hang);
        side = side.lengthSqr() < 1e-6 ? side0 : side.normalize();
        return new Vec3[]{side, hang};
    }

    private Vec3 landNow(Grain g) {
        if (!g.sticks) return g.floor;
        // The landing mark is recomputed from the current box each tick, so a moving target
        // carries its stuck grains with it.
        return onSurface(onBox(g.seat)).add(g.out.scale(GRAIN_STANDOFF));
    }

    /** A unit across the shot right now — the fan's sideways stretch axis. */
    private Vec3 across() { return aroundAim(0); }

    private Vec3 grainAt(Grain g, float t) {
        if (t <= g.release) {
            float k = clamp01((t - g.born) / Math.max(1f, g.release - g.born));
            // Smoothstep easing: the grain leaves and reaches its hang point at zero speed.
            float e = k * k * (3f - 2f * k);
            // The downward sag peaks at SHAKE_SAG when the grain reaches its hang point, so grains
            // droop while held.
            return g.shed.lerp(g.hang, e).subtract(0, SHAKE_SAG * e, 0);
        }
        Vec3 land = landNow(g);
        float k = clamp01((t - g.release) / Math.max(1f, g.arrive - g.release));
        // Per-grain sideways bow OUT of the shot line: each powder kernel rains down
        // on its own slightly-different mark, so the release fans into a curtain over
        // the target instead of thudding down as one compact lump.
        Vec3 bow = aroundAim(g.spin).scale(Math.sin(k * Math.PI) * CROSS_DRIFT);
        double x = g.hang.x + (land.x - g.hang.x) * k + bow.x;
        double z = g.hang.z + (land.z - g.hang.z) * k + bow.z;
        // Height uses k squared so the grain drops slowly first and accelerates, like a fall,
        // while x and z move linearly.
        double top = g.hang.y - SHAKE_SAG;
        double y = top + (land.y - top) * (k * k);
        // Grains never sink below the floor, even mid-arc toward a mark under it.
        return new Vec3(x, Math.max(floorY() + GRAIN_STANDOFF, y), z);
    }

    private Vec3 grainAxis(Grain g, float t) {
        if (t >= g.arrive) return new Vec3(Math.cos(g.yaw), 0.15, Math.sin(g.yaw)).normalize();
        // In flight the axis tumbles with time; once landed it holds a fixed, nearly level yaw.
        return aroundAim(g.tumble + t * 0.24).add(dir.scale(0.25)).normalize();
    }

    /**
     * 0 until the fall ends, rising to 1 at the end of cling; the slicks, grit and clump colours
     * all key off it.
     */
    private float darken(float t) { return clamp01((t - fallEnd) / Math.max(1, clingEnd - fallEnd)); }

    @Override
    protected void onTick() {
        if (age <= shakeEnd) shakeAct();
        else if (age <= fallEnd) fallAct();
        else if (age <= clingEnd) clingAct();
        else sagAct();

        for (Grain g : grains) {
            // Sticking grains fuse into a clump on the tick they land.
            if (g.arrive == age && g.sticks) fuse(g);
        }
        // Once three clumps have formed, or shortly after the fall ends, the target
        // reacts WOOZY, once.
        if (!sickened && age > shakeEnd && (clumps.size() >= 3 || age >= fallEnd + 4)) {
            sickened = true;
            sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.8f, 0.5f);
            sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.7f, 0.55f);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.5f, 0.7f);
            strikeTarget(0.4f, React.WOOZY);
            traumaNear(0.12f, 16);
        }
    }

    private void shakeAct() {
        if (age == 1) {
            swaySelf(3, 5f);
            sound(source, SoundEvents.SAND_BREAK, 0.8f, 0.6f);
            sound(source, SoundEvents.GRAVEL_BREAK, 0.65f, 0.55f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.62f);
        }
        // Grain count tracks shake progress, so all GRAINS are shed by the last shake tick.
        int want = Math.round(GRAINS * (age / (float) shakeEnd));
        while (grains.size() < want && grains.size() < GRAINS) shed();

        if (age % 3 == 0) {
            sound(source, SoundEvents.TUFF_BREAK, 0.22f, 0.65f + rnd.nextFloat() * 0.3f);
        }
        if (age % 2 == 0) {
            Vec3 at = source.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(userSpan() * 0.45))
                    .subtract(0, userSpan() * 0.25, 0);
            puff(at, new Vec3(0, -0.012, 0).add(jitter(0.01)), 20 + rnd.nextInt(8), 0.2f, 0.018f, HAZE, 0.22f);
        }
    }

    private void fallAct() {
        if (age == shakeEnd + 1) {
            swaySelf(2, 4f);
            sound(source, SoundEvents.SAND_FALL, 0.7f, 0.55f);
            sound(source, SoundEvents.GRAVEL_HIT, 0.55f, 0.65f);
            sound(source, SoundEvents.WOOL_BREAK, 0.4f, 0.7f);
        }
        if (age % 3 == 0) {
            Vec3 mid = source.lerp(targetCenter, 0.5);
            sound(mid, SoundEvents.GRAVEL_HIT, 0.24f, 0.6f + rnd.nextFloat() * 0.25f);
        }
        float k = clamp01((age - shakeEnd) / (float) Math.max(1, fallEnd - shakeEnd));
        for (int i = 0; i < 2; i++) {
            double u = (rnd.nextDouble() - 0.5) * 2.0;
            Vec3 at = source.lerp(targetCenter, k * 0.9)
                    .add(across().scale(u * userSpan() * 0.55))
                    .add(0, userSpan() * (0.2 - rnd.nextDouble() * 0.55), 0);
            puff(at, new Vec3(0, -0.02, 0).add(jitter(0.008)), 18 + rnd.nextInt(8), 0.26f, 0.022f, HAZE, 0.2f);
        }
    }

    /** Clinging: squelches, plus glistening motes and haze off random clumps. */
    private void clingAct() {
        if (age % 4 == 0) sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.22f, 0.55f + rnd.nextFloat() * 0.2f);
        if (age % 3 == 0 && !clumps.isEmpty()) {
            Clump c = clumps.get(rnd.nextInt(clumps.size()));
            Vec3 at = onSurface(c.n).add(c.out.scale(clumpSize(c) * 0.9));
            mote(at, c.out.scale(0.012).add(0, 0.014, 0), 12, 0.035f, SLICK, GRIT, -0.002f, 0.95f);
            puff(at, new Vec3(0, 0.012, 0), 22 + rnd.nextInt(8), 0.16f, 0.016f, HAZE, 0.18f);
        }
    }

    /** Sagging: bubbling off the clumps and stain haze drifting over the ground. */
    private void sagAct() {
        if (age == clingEnd + 1) {
            sound(targetCenter, SoundEvents.SCULK_VEIN_BREAK, 0.45f, 0.6f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.4f, 0.55f);
        }
        if (age % 5 == 0) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f, 0.55f + rnd.nextFloat() * 0.25f);
            if (!clumps.isEmpty()) {
                Clump c = clumps.get(rnd.nextInt(clumps.size()));
                mote(onSurface(c.n).add(c.out.scale(clumpSize(c))), c.out.scale(0.010), 14, 0.03f, CAPILLARY, GRIT_DEEP, -0.001f, 0.96f);
            }
        }
        if (age % 6 == 0) {
            puff(ground().add(jitter(Math.max(0.5, targetBox.getXsize() * 0.6))).add(0, 0.06, 0),
                    new Vec3(0, 0.010, 0), 26 + rnd.nextInt(10), 0.22f, 0.020f, STAIN, 0.2f);
        }
    }

    /** Shed one grain — each still its own spurt out of the user, landing on its own mark. */
    private void shed() {
        Grain g = new Grain();
        double span = userSpan();
        Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6 - 0.2, rnd.nextDouble() - 0.5);
        out = out.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : out.normalize();
        g.shed = source.add(out.scale(span * 0.40));
        g.hang = source.add(out.scale(span * (0.75 + rnd.nextDouble() * 0.45))).add(dir.scale(span * 0.2));
        g.shed = new Vec3(g.shed.x, Math.max(g.shed.y, floorY() + 0.2), g.shed.z);
        g.hang = new Vec3(g.hang.x, Math.max(g.hang.y, floorY() + 0.35), g.hang.z);
        g.born = age;
        // Released within a few ticks of the shake's end.
        g.release = shakeEnd - 1 + rnd.nextInt(RELEASE_SPREAD);
        // The flight time is never under 6 ticks, even on very short durations.
        int fall = Math.max(6, fallEnd - shakeEnd);
        // Grains hanging higher take longer to land.
        g.arrive = g.release + fall
                + (int) Math.round(fall / 3.0 * clamp01((float) ((g.hang.y - floorY()) / Math.max(0.5, userSpan()))));
        g.seed = rnd.nextLong();
        g.yaw = rnd.nextDouble() * Math.PI * 2;
        g.spin = rnd.nextDouble() * Math.PI * 2;
        g.tumble = rnd.nextDouble() * Math.PI * 2;
        float s = (0.055f + rnd.nextFloat() * 0.048f) * (float) Math.max(0.9, targetBox.getSize() * 0.8);
        g.hx = s;
        g.hy = s * (0.6f + rnd.nextFloat() * 0.35f);
        g.hz = s * (0.7f + rnd.nextFloat() * 0.45f);
        // Three in four grains find the target; the rest tumble to the ground and dust it.
        g.sticks = rnd.nextInt(STICK_IN) < STICK_OF;
        if (g.sticks) {
            Vec3 inner = new Vec3(
                    targetBox.minX + rnd.nextDouble() * targetBox.getXsize(),
                    targetBox.minY + rnd.nextDouble() * targetBox.getYsize() * 0.6,
                    targetBox.minZ + rnd.nextDouble() * targetBox.getZsize());
            // Clips the line from the hang point to the aim point against a slightly inflated box;
            // if the line never crosses it, the aim point itself is used.
            Vec3 hit = targetBox.inflate(0.04).clip(g.hang, inner).orElse(inner);
            Vec3 c = targetBox.getCenter();
            // The seat is the hit point in box-normalised coordinates pushed to the unit box, so
            // onSurface can rebuild it on a resized box.
            g.seat = onBox(new Vec3(
                    clampUnit((hit.x - c.x) / Math.max(0.1, targetBox.getXsize() * 0.5)),
                    clampUnit((hit.y - c.y) / Math.max(0.1, targetBox.getYsize() * 0.5)),
                    clampUnit((hit.z - c.z) / Math.max(0.1, targetBox.getZsize() * 0.5))));
            Vec3 o = hit.subtract(c);
            g.out = o.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : o.normalize();
        } else {
            double a = rnd.nextDouble() * Math.PI * 2;
            double rr = Math.max(0.6, targetBox.getXsize()) * (0.5 + rnd.nextDouble() * 1.1);
            g.floor = new Vec3(targetCenter.x + Math.cos(a) * rr, floorY() + 0.04,
                    targetCenter.z + Math.sin(a) * rr);
        }
        grains.add(g);
    }

    /** Fold an arriving grain into the pile it landed with, or start a new one. */
    private void fuse(Grain g) {
        Clump best = null;
        // Only clumps whose seat lies closer than FUSE_REACH (in unit-box space) can absorb the
        // grain; the nearest one wins.
        double bestD = FUSE_REACH;
        for (Clump c : clumps) {
            double d = c.n.distanceTo(g.seat);
            if (d < bestD) { bestD = d; best = c; }
        }
        if (best != null) { best.mass++; return; }
        // Once the CLUMPS limit is reached, grains that find no near clump are dropped and never
        // drawn as clumps.
        if (clumps.size() >= CLUMPS) return;                  // enough piles; extra grains just dust the target
        Clump c = new Clump();
        c.n = g.seat;
        c.out = g.out;
        c.mass = 1;
        c.born = age;
        c.seed = g.seed;
        c.yaw = g.yaw;
        for (int v = 0; v < DRIPS_PER_CLUMP; v++) {               // random lean and length per drip
            // The first drip leans one way and the second the other on average, so the two ropes
            // of a clump rarely overlap.
            c.dripLean[v] = (rnd.nextDouble() - 0.5) * 1.4 + (v == 0 ? 0.5 : -0.5);
            c.dripRun[v] = 0.75 + rnd.nextDouble() * 0.45;
        }
        clumps.add(c);
    }

    private float clumpSize(Clump c) {
        // Size grows 0.022 per grain and is capped at 0.26 before body scaling; e.g. mass 4 gives
        // 0.173.
        return Math.min(CLUMP_CAP, CLUMP_BASE + CLUMP_PER_GRAIN * c.mass)
                * (float) Math.max(0.8, targetBox.getSize() * 0.7);
    }

    // ---- core pass: sheen and seam rings on the clumps ----

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSlicks(buf, cam, t);
        drawSeams(buf, cam, t);
    }

    /** A wet sheen over each clump, fading as the clumps darken. */
    private void drawSlicks(VertexConsumer buf, Vec3 cam, float t) {
        float wet = 1f - darken(t) * 0.85f;
        // Never skips: darken tops out at 1, so wet bottoms out at 0.15.
        if (wet <= 0.05f) return;
        for (Clump c : clumps) {
            float r = clumpSize(c);
            float in = clamp01((t - c.born) / 3f);
            float a = 0.55f * wet * in * fade * (0.75f + 0.25f * (float) Math.sin(t * 0.3 + c.yaw));
            if (a <= 0.02f) continue;
            Vec3 at = onSurface(c.n).add(c.out.scale(r * 0.85));
            FxGeometry.disc(buf, cam, at, c.out, r * 0.8f, 7, SLICK, GRIT, a, 0f);
        }
    }

    /** Violet seam rings around each clump once the cling beat is over. */
    private void drawSeams(VertexConsumer buf, Vec3 cam, float t) {
        if (t < clingEnd) return;
        float in = clamp01((t - clingEnd) / 4f);
        float wet = 1f - darken(t) * 0.35f;                   // a touch matted as it finishes drying
        for (Clump c : clumps) {
            float r = clumpSize(c);
            float a = 0.7f * in * wet * fade * (0.75f + 0.25f * (float) Math.sin(t * 0.25 + c.yaw));
            if (a <= 0.02f) continue;
            Vec3 at = onSurface(c.n).add(c.out.scale(r * 0.3f));
            FxGeometry.disc(buf, cam, at, c.out, r * 1.05f, 9, GRIT_DEEP, CAPILLARY, 0f, a);
        }
    }

    // ---- dark pass: grains, clumps, drips and stains ----

    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawGrit(buf, cam, t);
        drawClumps(buf, cam, t);
        drawDrips(buf, cam, t);
        drawStains(buf, cam, t);
    }

    /** Tapering drip ropes hanging from clumps of two or more grains, each ending in a bead. */
    private void drawDrips(VertexConsumer buf, Vec3 cam, float t) {
        if (t < clingEnd) return;
        float grow = clamp01((t - clingEnd) / DRIP_GROW);      // hang a little slower than the pile over-swells
        if (grow <= 0.02f) return;
        float bodyScale = (float) Math.max(0.8, targetBox.getSize() * 0.7);   // scale with the target's size
        float w = DRIP_WIDTH * bodyScale;
        float beadR = BEAD_RADIUS * bodyScale;
        // Beads stretch further down over the last four ticks of the move.
        float release = clamp01((t - (moveEnd - 4f)) / 4f);
        float stretch = 1f + BEAD_STRETCH * release;
        float a = 0.92f * fade;
        for (Clump c : clumps) {
            // Clumps of a single grain never drip.
            if (c.mass < 2) continue;                          // single grains don't drip
            for (int v = 0; v < DRIPS_PER_CLUMP; v++) {
                double reach = DRIP_REACH * grow * c.dripRun[v];
                if (reach <= 0.02) continue;
                Vec3 prev = dripPoint(c.n, c.dripLean[v], 0);
                for (int i = 1; i <= DRIP_SEGS; i++) {          // the rope tapers segment by segment
                    float k0 = (i - 1) / (float) DRIP_SEGS, k1 = i / (float) DRIP_SEGS;
                    Vec3 next = dripPoint(c.n, c.dripLean[v], reach * k1);
                    FxGeometry.cylinder(buf, cam, prev, next, w * (1f - k0 * 0.45f), w * (1f - k1 * 0.45f),
                            DRIP_SIDES, CLUMP_WET, STAIN, a, a * 0.9f);
                    prev = next;
                }
                // The rope beads slightly on the way down, ending in a heavy drop.
                Vec3 hangAt = prev.subtract(0, beadR * 1.2 * stretch + beadR, 0);
                FxGeometry.cylinder(buf, cam, prev, hangAt, w * 0.6f, beadR * 0.5f, DRIP_SIDES, CLUMP_WET, STAIN, a * 0.9f, a);
                FxGeometry.sphereBand(buf, cam, hangAt, new Vec3(0, 1, 0), beadR, -1.5708f,
                        1.5708f, BEAD_RINGS, BEAD_SIDES, CLUMP_WET, STAIN, a, a);
            }
        }
    }

    /** A point along a drip rope: straight down from the pile, leaning with the sag. */
    private Vec3 dripPoint(Vec3 n, double lean, double s) {
        Vec3[] f = dripFrame(n);
        Vec3 d = n.add(f[0].scale(lean * s * DRIP_LEAN)).add(f[1].scale(s));
        // Each rope point is re-projected onto the box surface, so ropes follow the target's shape
        // instead of cutting into it.
        d = d.lengthSqr() < 1e-6 ? n : onBox(d.normalize());
        return onSurface(d).add(d.scale(0.05 * targetBox.getSize()));
    }

    /** Tumbling powder grains — each its own dusty corn, still in flight toward the target. */
    private void drawGrit(VertexConsumer buf, Vec3 cam, float t) {
        float d = darken(t);
        int body = FxGeometry.lerpColor(GRIT, GRIT_DEEP, d * 0.5f);
        for (Grain g : grains) {
            if (t < g.born) continue;
            // Stuck grains keep drawing for two ticks after arriving, overlapping the clump
            // fade-in so there is no gap.
            if (g.sticks && t >= g.arrive + 2) continue;       // stuck grains are drawn as clumps
            Vec3 at = grainAt(g, t);
            Vec3 axis = grainAxis(g, t);
            double yaw = Math.atan2(axis.z, axis.x);
            FxGeometry.boulder(buf, cam, at, g.hx, g.hy, g.hz, GRAIN_ROUGH, g.seed, yaw, body, CLUMP_WET, 0.92f * fade);
        }
    }

    /** Fused piles of powder: dusty bodies that over-swell as more powder binds into them. */
    private void drawClumps(VertexConsumer buf, Vec3 cam, float t) {
        float d = darken(t);
        int skin = FxGeometry.lerpColor(GRIT, STAIN, d);
        for (Clump c : clumps) {
            float in = clamp01((t - c.born) / 3f);
            if (in <= 0.02f) continue;
            float r = clumpSize(c) * in;
            Vec3 at = onSurface(c.n).add(c.out.scale(r * 0.55));
            FxGeometry.boulder(buf, cam, at, r, r * 0.72f, r, 0.38f, c.seed, c.yaw, skin, CLUMP_WET, 0.95f * fade);
        }
    }

    /** Stains around each clump after the fall, spreading as they settle. */
    private void drawStains(VertexConsumer buf, Vec3 cam, float t) {
        if (t < fallEnd) return;
        // Stains spread linearly from fall end to move end, reaching 2.6 times the clump size.
        float spread = clamp01((t - fallEnd) / Math.max(1, moveEnd - fallEnd));
        for (Clump c : clumps) {
            float r = clumpSize(c) * (1.1f + 1.5f * spread);
            Vec3 at = onSurface(c.n).add(c.out.scale(0.012));
            FxGeometry.disc(buf, cam, at, c.out, r, 8, STAIN, CLUMP_WET, 0.78f * spread * fade, 0.1f * spread * fade);
        }
    }

    /** Target missed: grains still in flight lose their mark and land on the ground around it. */
    @Override
    protected void onMissed() {
        for (Grain g : grains) {
            // Only sticking grains still in flight are retargeted; landed ones stay in their
            // clumps.
            if (!g.sticks || age >= g.arrive) continue;
            g.sticks = false;
            double a = rnd.nextDouble() * Math.PI * 2;
            double rr = Math.max(0.6, targetBox.getXsize()) * (0.4 + rnd.nextDouble() * 1.2);
            g.floor = new Vec3(targetCenter.x + Math.cos(a) * rr, floorY() + 0.04,
                    targetCenter.z + Math.sin(a) * rr);
        }
    }
}
