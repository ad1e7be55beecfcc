/*
 * Draws a hardening shell around an entity: thirteen facet discs flatten into place from lowest to
 * highest, then the shell locks, shrinks slightly inward and dulls in colour while crease lines
 * glow along the seams between neighbouring facets. The static block fixes the facet directions,
 * their bottom-up rank and the list of neighbouring facet pairs once, for all instances. onTick
 * drives the timeline by age, playing sounds and emitting motes, and sets lockFlash and creak,
 * which decay on each call and brighten the creases drawn by renderCore. renderDark and renderCore
 * both take their radii from grow(t), so faces and creases shrink together after the lock.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class HardenFx extends AbstractSelfFx {
    private static final int HIDE = 0xFFE8E8E8;
    private static final int DULL = 0xFF6E6E6E;
    private static final int CREASE = 0xFFFFFFFF;
    private static final int CREASE_COOL = 0xFFDBE5EE;

    /**
     * Twelve icosahedron directions plus one pointing straight up.
     */
    private static final int FACETS = 13;
    private static final Vec3[] CUT = new Vec3[FACETS];
    private static final int[] RANK = new int[FACETS];
    private static final int[][] EDGES;
    /**
     * Minimum dot product between two facet directions for them to count as neighbours sharing a
     * crease in EDGES.
     */
    private static final double EDGE_DOT = 0.35;

    private static final int FACET_START = 1;
    /**
     * Each facet takes FACET_GROW ticks to flatten, so the last rank starts at 1 + 12 * 9/13 ≈ 9.3
     * and is flat at about 13.3, just before LOCK_TICK.
     */
    private static final int FACET_END = 14;
    private static final float FACET_GROW = 4f;

    private static final int LOCK_TICK = 14;
    private static final float LOCK_BITE = 3f;
    private static final float DULL_TICKS = 12f;
    /**
     * Evaluates to 14 + 3 + 17 = 34, the tick at which settle() fires and bracing stops.
     */
    private static final int SETTLE_TICK = LOCK_TICK + (int) LOCK_BITE + 17;
    private static final float SHELL_GROW = 1.04f;
    private static final float BITE_DEPTH = 0.04f;
    private static final double GROUND_CLEAR = 0.02;
    private static final float FACE_FLOOR_MIN = 0.35f;

    private float lockFlash;
    private float creak;

    static {
        // Icosahedron vertex directions, squashed and lifted upward, plus a top facet.
        double p = (1.0 + Math.sqrt(5.0)) / 2.0;
        double[][] raw = {
                {0, 1, p}, {0, 1, -p}, {0, -1, p}, {0, -1, -p},
                {1, p, 0}, {-1, p, 0}, {1, -p, 0}, {-1, -p, 0},
                {p, 0, 1}, {p, 0, -1}, {-p, 0, 1}, {-p, 0, -1},
        };
        for (int i = 0; i < 12; i++) {
            Vec3 v = new Vec3(raw[i][0], raw[i][1], raw[i][2]).normalize();
            // Scaling y by 0.55 and adding 0.30 before renormalizing tilts each direction upward,
            // so the shell rides higher on the body and fewer facets face the ground.
            CUT[i] = new Vec3(v.x, v.y * 0.55 + 0.30, v.z).normalize();
        }
        CUT[12] = new Vec3(0, 1, 0);

        // Rank facets from lowest to highest so they flatten bottom-up.
        int[] order = new int[FACETS];
        for (int i = 0; i < FACETS; i++) order[i] = i;
        // Insertion sort by height; the strict comparison keeps equal heights in index order, so
        // the ranks are deterministic.
        for (int i = 1; i < FACETS; i++) {
            int key = order[i], j = i - 1;
            while (j >= 0 && CUT[order[j]].y > CUT[key].y) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }
        // RANK maps a facet index to its place in the sorted order, 0 being the lowest.
        for (int r = 0; r < FACETS; r++) RANK[order[r]] = r;

        // Sized well past the 78 possible pairs; only pairs i < j that pass the dot test are kept,
        // then copied into an exactly sized EDGES.
        int[][] found = new int[FACETS * FACETS][];
        int n = 0;
        for (int i = 0; i < FACETS; i++) {
            for (int j = i + 1; j < FACETS; j++) {
                if (CUT[i].dot(CUT[j]) > EDGE_DOT) found[n++] = new int[]{i, j};
            }
        }
        EDGES = new int[n][];
        System.arraycopy(found, 0, EDGES, 0, n);
    }

    HardenFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    private float shellRx() {
        AABB b = body();
        // 55% of the wider horizontal body extent, never below 0.32.
        return (float) Math.max(0.32, Math.max(b.getXsize(), b.getZsize()) * 0.55);
    }

    private float shellRy() {
        return (float) (height() * 0.5);
    }

    private float faceR() {
        AABB b = body();
        return (float) Math.max(0.26, Math.max(b.getXsize(), b.getZsize()) * 0.55);
    }

    private float creaseBar() {
        return 0.02f * (float) Math.max(0.8, size());
    }

    /**
     * Until LOCK_TICK the shell is 4% oversized; over the next LOCK_BITE ticks it shrinks linearly
     * to 1.00, e.g. t = 15.5 gives 1.04 - 0.04 * 0.5 = 1.02.
     */
    private float grow(float t) {
        float bite = t <= LOCK_TICK ? 0f : Math.min(1f, (t - LOCK_TICK) / LOCK_BITE);
        return SHELL_GROW - BITE_DEPTH * bite;
    }

    /**
     * Places the facet on an ellipsoid around center(), with the horizontal components scaled by
     * rx and the vertical one by ry.
     */
    private Vec3 facePoint(int i, float rx, float ry) {
        Vec3 c = center();
        Vec3 n = CUT[i];
        return new Vec3(c.x + n.x * rx, c.y + n.y * ry, c.z + n.z * rx);
    }

    /**
     * Falls back to straight up when the point sits on the center, so a zero vector is never
     * normalized.
     */
    private Vec3 faceNormal(Vec3 at) {
        Vec3 n = at.subtract(center());
        return n.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : n.normalize();
    }

    /**
     * Caps a disc's radius at the room above the feet divided by the normal's horizontal part
     * (never taken below sqrt 0.02), clamped between 35% and 100% of full. For n.y = 0, room 0.2
     * and full 0.5 the result is 0.2; with no room left it drops straight to the 35% floor.
     */
    private float faceWidth(Vec3 at, Vec3 n, float full) {
        double drop = Math.sqrt(Math.max(GROUND_CLEAR, 1.0 - n.y * n.y));
        double room = at.y - (feet().y + GROUND_CLEAR);
        if (room <= 0) return full * FACE_FLOOR_MIN;
        return (float) Math.min(full, Math.max(full * FACE_FLOOR_MIN, room / drop));
    }

    /**
     * Puts a crease on the normalized bisector of two facet directions, scaled onto the same
     * ellipsoid; opposite directions fall back to straight up.
     */
    private Vec3 edgePoint(int a, int b, float rx, float ry) {
        Vec3 c = center();
        Vec3 e = CUT[a].add(CUT[b]);
        e = e.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : e.normalize();
        return new Vec3(c.x + e.x * rx, c.y + e.y * ry, c.z + e.z * rx);
    }

    private float facetStart(int i) {
        return FACET_START + RANK[i] * ((FACET_END - FACET_START - FACET_GROW) / FACETS);
    }

    /**
     * Smoothstep from 0 to 1 over FACET_GROW ticks after the facet's start; halfway, k = 0.5 gives
     * 0.5.
     */
    private float flatness(int i, float t) {
        float k = (t - facetStart(i)) / FACET_GROW;
        if (k <= 0) return 0f;
        if (k >= 1) return 1f;
        return k * k * (3f - 2f * k);
    }

    /**
     * Rises linearly from 0 at LOCK_TICK to 1 twelve ticks later, at tick 26.
     */
    private float dulled(float t) {
        if (t <= LOCK_TICK) return 0f;
        return Math.min(1f, (t - LOCK_TICK) / DULL_TICKS);
    }

    @Override
    protected void onTick() {
        // tense fires once at tick 1; a strong brace with forming motes runs through LOCK_TICK and
        // a weaker brace until SETTLE_TICK, while seize and settle fire only on their exact ticks.
        if (age == 1) tense();
        if (age <= LOCK_TICK) {
            braceSelf(0.85f);
            setting();
        } else if (age < SETTLE_TICK) {
            braceSelf(0.45f);
        }
        if (age == LOCK_TICK) seize();
        // Plays at ticks 16, 20 and 24, lower each time as the shell dulls; at 16 dulled is 2/12,
        // giving pitch 0.95 - 0.05 = 0.90.
        if (age > LOCK_TICK && age <= LOCK_TICK + DULL_TICKS && age % 4 == 0) {
            sound(center(), SoundEvents.CALCITE_HIT, 0.24f, 0.95f - dulled(age) * 0.30f);
        }
        if (age == SETTLE_TICK) settle();
        // Decay runs after seize and settle set these to 1, so the first rendered values are
        // already 0.84 and 0.88; lockFlash falls below the 0.04 spark threshold after 19 decays.
        lockFlash *= 0.84f;
        creak *= 0.88f;
    }

    private void tense() {
        sound(center(), SoundEvents.STONE_HIT, 0.50f, 0.70f);
        sound(center(), SoundEvents.CALCITE_HIT, 0.40f, 0.80f);
    }

    private void setting() {
        // Pitch climbs with age, e.g. 1.115 at tick 3 and 1.61 at tick 12.
        if (age % 3 == 0) sound(center(), SoundEvents.TUFF_BREAK, 0.26f, 0.95f + age * 0.055f);
        Vec3 c = center();
        float g = grow(age);
        float rx = shellRx() * g, ry = shellRy() * g;
        // Two random facets per tick; motes only appear on facets that are mid-flatten, skipping
        // those not yet started or already flat.
        for (int k = 0; k < 2; k++) {
            int i = rnd.nextInt(FACETS);
            float f = flatness(i, age);
            if (f <= 0.05f || f >= 0.95f) continue;
            Vec3 at = facePoint(i, rx, ry).add(jitter(faceR() * 0.4));
            mote(at, at.subtract(c).normalize().scale(0.02).add(0, 0.015, 0),
                    9 + rnd.nextInt(5), 0.042f * scale,
                    CREASE, CREASE_COOL, 0.002f, 0.93f);
        }
    }

    private void seize() {
        lockFlash = 1f;
        braceSelf(1.3f);
        Vec3 c = center();
        sound(c, SoundEvents.ANVIL_LAND, 0.55f, 0.62f);
        sound(c, SoundEvents.TUFF_BREAK, 0.50f, 1.45f);
        sound(c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.60f);
        traumaNear(0.1f, 14);
        float g = grow(age);
        float rx = shellRx() * g, ry = shellRy() * g;
        // Bursts 14 motes from random creases, pushed outward at speeds between 0.05 and 0.09.
        for (int k = 0; k < 14; k++) {
            int[] e = EDGES[rnd.nextInt(EDGES.length)];
            Vec3 at = edgePoint(e[0], e[1], rx, ry).add(jitter(faceR() * 0.25));
            mote(at, at.subtract(c).normalize().scale(0.050 + rnd.nextDouble() * 0.04),
                    10 + rnd.nextInt(6), 0.045f * scale,
                    CREASE, CREASE_COOL, 0.004f, 0.92f);
        }
    }

    private void settle() {
        creak = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.STONE_HIT, 0.32f, 0.58f);
        sound(c, SoundEvents.AMETHYST_BLOCK_STEP, 0.20f, 0.70f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float g = grow(t);
        float rx = shellRx() * g, ry = shellRy() * g;
        float soften = 1f - dulled(t) * 0.25f;
        float bar = creaseBar() * (1f + lockFlash * 0.7f);
        float half = faceR() * 0.42f;
        float pip = Math.max(lockFlash, creak);

        // A crease shows only once both neighbouring facets have begun flattening, and its
        // brightness follows the less flat of the two.
        for (int[] e : EDGES) {
            float bright = Math.min(flatness(e[0], t), flatness(e[1], t));
            if (bright <= 0.02f) continue;
            // Pushed 1% beyond the shell so the crease sits just outside the facet discs.
            Vec3 mid = edgePoint(e[0], e[1], rx * 1.01f, ry * 1.01f);
            // The cross product of the two facet directions runs along the seam, so the two shards
            // reach from the midpoint in opposite directions along it.
            Vec3 along = CUT[e[0]].cross(CUT[e[1]]);
            if (along.lengthSqr() < 1e-9) continue;
            along = along.normalize();
            float lit = Math.max(bright, lockFlash);
            int color = FxGeometry.lerpColor(CREASE_COOL, CREASE, lit);
            float alpha = (0.35f + 0.55f * lit) * bright * soften * fade;
            float reach = half * (0.55f + 0.45f * bright);
            FxGeometry.shard(buffer, cam, mid.add(along.scale(reach)), mid, bar,
                    CREASE_COOL, color, alpha);
            FxGeometry.shard(buffer, cam, mid.subtract(along.scale(reach)), mid, bar,
                    CREASE_COOL, color, alpha);
            if (pip > 0.04f) {
                FxGeometry.spark(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                        bar * 0.8f * pip, CREASE, CREASE_COOL, 0.55f * pip * bright * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float g = grow(t);
        float rx = shellRx() * g, ry = shellRy() * g, full = faceR() * g;
        float dull = dulled(t);
        for (int i = 0; i < FACETS; i++) {
            float f = flatness(i, t);
            if (f <= 0.02f) continue;
            Vec3 at = facePoint(i, rx, ry);
            Vec3 n = faceNormal(at);
            Vec3 look = at.subtract(cam);
            look = look.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : look.normalize();
            // Faces seen edge-on get graze near 1 and draw more opaque; a fully flat, undulled
            // face turned straight at the camera gets 0.45 * 0.70 = 0.315 before fade.
            float graze = 1f - (float) Math.abs(n.dot(look));
            float alpha = (0.45f + 0.50f * graze) * (0.70f + 0.30f * dull) * f * fade;
            // Discs grow from 35% to 100% of their ground-limited width as the facet flattens.
            float r = faceWidth(at, n, full) * (0.35f + 0.65f * f);
            int color = faceColor(i, dull);
            FxGeometry.disc(fog, cam, at, n, r, 5, DULL, color, alpha, alpha * 0.8f);
        }
    }

    /**
     * Gives each facet a fixed shade between DULL and HIDE from a sine of its index and rank;
     * dulling cuts the mix by up to 65%, pulling every face toward DULL.
     */
    private int faceColor(int i, float dull) {
        float s = 0.5f + 0.5f * (float) Math.sin(i * 2.7 + RANK[i] * 1.9);
        float mix = (0.3f + 0.7f * s) * (1f - dull * 0.65f);
        return FxGeometry.lerpColor(DULL, HIDE, mix);
    }
}
