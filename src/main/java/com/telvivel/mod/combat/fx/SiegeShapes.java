package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Projectile shapes (per {@link SiegeMatter#shape()}). A shape is the projectile's body, drawn
 * around {@code heading}; the motif adds the surrounding light effects.
 *
 * <p>Rocks, globs, orbs and bolts are lumps with their own skin; globs and orbs get a gloss spot,
 * orbs of the SHARDS motif a ring of frost shards; shards are a rolling faceted plate with
 * surrounding facet shards.
 */
final class SiegeShapes {

    // Relative radii (× size) per shape, and the bolt core radius.
    private static final float ROCK_RADIUS = 0.90f, GLOB_RADIUS = 0.92f, ORB_RADIUS = 0.86f,
                               BOLT_CORE = 0.42f;

    /**
     * Static helpers only; never instantiated.
     */
    private SiegeShapes() {}

    /** Surface parameters for the lump body of the given shape. */
    static SiegeLump.Skin skin(SiegeMatter m) {
        return switch (m.shape()) {
            // Embers get a stronger crack glow than other rock motifs.
            case ROCK  -> new SiegeLump.Skin(m.body(), m.shade(), 0f, m.hot(),
                    m.motif() == FxStyle.Motif.EMBERS ? 0.42f : 0.13f, 0.24f, 0f);
            case GLOB  -> new SiegeLump.Skin(m.body(), m.shade(), 0.42f, m.hot(), 0f, 0f, 0.10f);
            case ORB   -> new SiegeLump.Skin(m.body(), m.shade(), 0.38f, m.hot(), 0f, 0f, 0f);
            case SHARD -> new SiegeLump.Skin(m.body(), m.shade(), 0.25f, m.hot(), 0f, 0.20f, 0f);
            // Bolts use the hot color as their body.
            case BOLT  -> new SiegeLump.Skin(m.hot(), m.body(), 0.50f, m.hot(), 0f, 0f, 0.05f);
        };
    }

    /** The projectile body itself, oriented along the heading, for the given shape. */
    static void solid(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, SiegeMatter m,
                      SiegeLump.Skin skin, double x, double y, double z, Vec3 heading,
                      float size, long seed, float clock) {
        switch (m.shape()) {
            case ROCK -> {
                SiegeLump.FINE.draw(b, cam, x, y, z, ROCK_RADIUS * size, heading, 1f,
                        clock * 0.24f, seed, skin, clock, 1f);
            }
            case GLOB -> {
                SiegeLump.FINE.draw(b, cam, x, y, z, GLOB_RADIUS * size, heading, 1.38f,
                        clock * 0.05f, seed, skin, clock, 0.95f);
                gloss(b, cam, left, up, m, x, y, z, GLOB_RADIUS * size);
            }
            case ORB -> {
                // Wisp orbs are drawn slightly see-through; ice orbs get orbiting frost.
                float orbAlpha = m.motif() == FxStyle.Motif.WISPS ? 0.82f : 1f;
                SiegeLump.FINE.draw(b, cam, x, y, z, ORB_RADIUS * size, heading, 1f,
                        clock * 0.09f, seed, skin, clock, orbAlpha);
                if (m.motif() == FxStyle.Motif.SHARDS) frost(b, cam, m, x, y, z, size, seed, clock);
                gloss(b, cam, left, up, m, x, y, z, ORB_RADIUS * size);
            }
            case SHARD -> crystal(b, cam, m, x, y, z, heading, size, seed, clock);
            case BOLT -> {
                // A small, strongly stretched core that does not spin.
                SiegeLump.FINE.draw(b, cam, x, y, z, BOLT_CORE * size, heading, 1.9f,
                        0f, seed, skin, clock, 1f);
            }
        }
    }

    /** Small hot highlight on the camera-facing side of the body, offset up and to the left. */
    private static void gloss(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up,
                              SiegeMatter m, double x, double y, double z, float radius) {
        double cx = cam.x - x, cy = cam.y - y, cz = cam.z - z;
        double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // With the camera at the body's center there is no direction to the camera, so no
        // highlight is drawn rather than dividing by zero.
        if (l < 1.0e-6) return;
        // Scaling the camera vector by radius × 1.04 / l places the spot just outside the surface
        // toward the viewer, so it is not hidden by the body.
        double near = radius * 1.04 / l;
        FxGeometry.puff(b, cam, left, up,
                x + cx * near + (up.x * 0.42 + left.x * 0.30) * radius,
                y + cy * near + (up.y * 0.42 + left.y * 0.30) * radius,
                z + cz * near + (up.z * 0.42 + left.z * 0.30) * radius,
                radius * 0.42f, m.hot(), m.hot(), 0.75f, 10);
    }

    /** Ice motif: a ring of frost shards wreathing the orb, drifting with the clock. */
    private static void frost(VertexConsumer b, Vec3 cam, SiegeMatter m,
                              double x, double y, double z, float size, long seed, float clock) {
        Vec3 center = new Vec3(x, y, z);
        // Turn the whole ring about the vertical axis over time.
        double spin = clock * 0.12;
        double cs = Math.cos(spin), sn = Math.sin(spin);
        for (int k = 0; k < 8; k++) {
            Vec3 dir = pointOnSphere(seed, k);
            // Rotating only x and z keeps each shard's height, so the ring turns about the
            // vertical axis.
            Vec3 d = new Vec3(dir.x * cs - dir.z * sn, dir.y, dir.x * sn + dir.z * cs); // spin about Y
            // Reach spans 1.28 to 1.66 orb radii, so every tip clears the rim at 1.0.
            double reach = (1.28 + 0.38 * SiegeLump.hash01(seed, 40 + k)) * ORB_RADIUS * size;
            // Tail just inside the body so the shards stay attached, tip out past the rim.
            FxGeometry.shard(b, cam,
                    center.add(d.scale(ORB_RADIUS * size * 0.72)),
                    center.add(d.scale(reach)),
                    0.18f * size, m.body(), m.hot(), 1f);
        }
    }

    /** Crystal: a faceted plate rolling about the heading, with three facet shards around it. */
    private static void crystal(VertexConsumer b, Vec3 cam, SiegeMatter m,
                                double x, double y, double z, Vec3 heading, float size, long seed, float clock) {
        Vec3 center = new Vec3(x, y, z);
        // Perpendicular frame about the heading (pick another axis if heading is nearly vertical).
        Vec3 side = heading.cross(Math.abs(heading.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 other = heading.cross(side);

        // Plate rolling around the heading axis.
        double spin = clock * 0.35;
        Vec3 disc = side.scale(Math.cos(spin)).add(other.scale(Math.sin(spin)));
        int glint = FxGeometry.lerpColor(m.body(), m.hot(), 0.45f);
        FxGeometry.plate(b, cam, center, heading, disc,
                0.72f * size, 1.9f * size, 0.95f * size, 6, glint, m.hot(), 1f);

        // Three shards spaced evenly around the plate, turning with it.
        for (int k = 0; k < 3; k++) {
            // Offsets of 120° spaced from the plate's own spin keep the three shards locked to the
            // plate as it rolls.
            double ang = spin + Math.PI * 2 * k / 3.0;
            Vec3 out = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
            // Bases sit behind the center and tips ahead of it, so the shards lean forward along
            // the heading.
            Vec3 base = center.add(out.scale(0.40 * size)).subtract(heading.scale(0.45 * size));
            Vec3 tip = center.add(out.scale(0.95 * size)).add(heading.scale(0.85 * size));
            FxGeometry.shard(b, cam, base, tip, 0.24f * size, disc, m.body(), m.hot(), 1f);
        }
    }

    /**
     * The light pass around the projectile: an outer bloom and a hot core, plus the motif's
     * effect (flames, arcs, windings, tendrils, filaments or stars).
     */
    static void light(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, SiegeMatter m,
                      double x, double y, double z, Vec3 heading,
                      float size, long seed, float clock) {
        // Outer bloom and hot core.
        FxGeometry.puff(b, cam, left, up, x, y, z, 2.30f * size, m.color(), m.color(), 0.42f, 18);
        FxGeometry.puff(b, cam, left, up, x, y, z, 1.25f * size, m.hot(), m.color(), 0.50f, 16);
        Vec3 back = heading.scale(-1);
        switch (m.motif()) {
            case EMBERS -> {
                // Flame tongues streaming aft.
                for (int k = 0; k < 6; k++) {
                    // Adding the backward heading to a half-length sphere point keeps every tongue
                    // pointing aft, fanned within a cone around it.
                    Vec3 dir = pointOnSphere(seed, k).scale(0.5).add(back).normalize();
                    FxGeometry.flameTongueDir(b, cam, left, up, x, y, z, dir,
                            (2.1f + (k % 3) * 0.5f) * size, 0.30f * size,
                            m.hot(), m.color(), 0.85f, clock * 0.8f + k * 1.7f);
                }
            }
            case VOLTAGE -> {
                // Bolts arcing out from the center.
                arcs(b, cam, left, up, m, x, y, z, size, seed, clock);
            }
            case GUSTS -> {
                // A wound vortex around the body.
                windings(b, cam, left, up, m, x, y, z, heading, size, clock);
            }
            case WISPS -> {
                // Smoke tendrils trailing aft.
                for (int k = 0; k < 4; k++) {
                    // A 0.45 scale on the sphere point keeps the tendrils inside a rear cone that
                    // is slightly narrower than the flames.
                    Vec3 dir = pointOnSphere(seed, k).scale(0.45).add(back).normalize();
                    FxGeometry.tendrilDir(b, cam, left, up, x, y, z, dir, 3.0f * size, 0.45f * size,
                            clock * 0.35f + k * 1.6f, 0.30f * size, m.color(), m.hot(), 0.70f, 8);
                }
            }
            case VOID -> {
                // Filaments falling inward, brightening as they approach the center.
                Vec3 center = new Vec3(x, y, z);
                for (int k = 0; k < 10; k++) {
                    // Each filament's life runs 0..1 and wraps, offset by k/10 so the ten are
                    // evenly staggered; at life 0 it sits at 2.0..2.7 × size from the center with
                    // zero alpha, and at life near 1 it has shrunk to the center at almost 0.9
                    // alpha.
                    float life = (clock * 0.09f + k / 10f) % 1f;
                    Vec3 d = pointOnSphere(seed, k);
                    Vec3 outer = center.add(d.scale(2.7 * size * (1.0 - life)));
                    Vec3 inner = center.add(d.scale(2.0 * size * (1.0 - life)));
                    FxGeometry.segment(b, cam, left, up, outer, inner, 0.07f * size,
                            m.hot(), 0.9f * life);
                }
            }
            case STARS -> {
                // Small twinkling star points around the body.
                for (int k = 0; k < 5; k++) {
                    // Twinkle runs 0..1; at 0 the star has zero length.
                    float tw = 0.5f + 0.5f * (float) Math.sin(clock * 0.7f + k * 2.1f);
                    Vec3 d = pointOnSphere(seed, k).scale(1.5 * size);
                    FxGeometry.star(b, cam, left, up, new Vec3(x + d.x, y + d.y, z + d.z),
                            new Vec3(0, 1, 0), 0.55f * size * tw, 0.05f * size,
                            m.hot(), m.color(), 0.90f, 4, 0.5f);
                }
            }
            case RUNES -> {
                // Smaller windings.
                windings(b, cam, left, up, m, x, y, z, heading, size * 0.8f, clock);
            }
        }
    }

    /** Lightning arcing out from the center — the pattern changes each flicker step. */
    private static void arcs(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, SiegeMatter m,
                             double x, double y, double z, float size, long seed, float clock) {
        Vec3 center = new Vec3(x, y, z);
        // The flicker key only changes when clock * 0.5 crosses a whole number, so the arc pattern
        // holds for two clock units and then jumps; between steps every bolt reuses the same key
        // and tips.
        long key = seed + (long)(clock * 0.5f) * 31L;
        for (int k = 0; k < 6; k++) {
            Vec3 tip = center.add(pointOnSphere(key, k).scale((1.6 + SiegeLump.hash01(key, 20 + k)) * size));
            FxGeometry.bolt(b, cam, left, up, center, tip, key + k,
                    0.075f * size, m.hot(), 0.95f, 5, 0.35 * size, 1.5);
        }
    }

    /** Two opposite-phase helical ribbons wound around the heading, flaring out as they trail. */
    private static void windings(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, SiegeMatter m,
                                 double x, double y, double z, Vec3 heading,
                                 float size, float clock) {
        // Same perpendicular frame as the crystal: X replaces Y near vertical so the cross product
        // never collapses toward zero.
        Vec3 side = heading.cross(Math.abs(heading.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 other = heading.cross(side);
        int nodes = 16;
        for (int strand = 0; strand < 2; strand++) {
            Vec3[] pts = new Vec3[nodes];
            for (int j = 0; j < nodes; j++) {
                float u = j / (float)(nodes - 1); // down the axis
                // Strands are offset by π so they wind opposite each other, and u * 8 gives about
                // 1.3 turns along the ribbon.
                double ang = clock * 0.7 + strand * Math.PI + u * 8.0;
                double r = (0.65 + 0.75 * u) * size; // flaring out as it trails
                // The axis offset runs from -0.7 × size, slightly ahead of the center, to 2.9 ×
                // size behind it.
                pts[j] = new Vec3(x, y, z)
                        .subtract(heading.scale((u * 3.6 - 0.7) * size))
                        .add(side.scale(Math.cos(ang) * r)).add(other.scale(Math.sin(ang) * r));
            }
            FxGeometry.ribbon(b, cam, left, up, pts, 0.30f * size, 0.04f * size,
                    m.hot(), m.color(), 0.85f, 0f);
        }
    }

    /** Deterministic unit-sphere point for index {@code k}, hash-driven (no precomputed lattice). */
    static Vec3 pointOnSphere(long seed, int k) {
        double u = SiegeLump.hash01(seed, 200 + k * 2) * 2 - 1;
        double t = SiegeLump.hash01(seed, 201 + k * 2) * Math.PI * 2;
        // Picking the height u uniformly in [-1, 1] and the angle uniformly gives an even spread
        // over the sphere; the max guards against a tiny negative from rounding before the square
        // root.
        double rr = Math.sqrt(Math.max(0, 1 - u * u));
        return new Vec3(Math.cos(t) * rr, u, Math.sin(t) * rr);
    }
}
