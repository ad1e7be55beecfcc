/*
 * Draws one frame of an attack's visual signature. render adds a per-cast phase to age, then picks
 * one of eighteen element routines by the style's motif. Each routine picks a shape layout by the
 * five-valued Mode, computes world positions, radii, widths and alphas, and passes them, with the
 * caller's buffer, camera and axes L and U, to FxGeometry drawing calls. Growth over the attack
 * follows ease(p), fade multiplies every alpha, sc scales most distances, and age drives rotation,
 * pulsing and the seeds of the randomised layouts.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-element movement signatures.
 *
 * <p>Each of the five attack modes is re-envisioned per element-motif, and cast
 * keys offset the animation phase so repeated casts animate differently.
 */
final class FxSignatures {

    /** The five attack modes a per-element signature can re-envision. */
    enum Mode { FORWARD, BURST, AURA, TRAIL, STORM }

    /**
     * Private and empty, so the class is used only through its static render method.
     */
    private FxSignatures() {}

    /**
     * Drawing depends only on the arguments, except for the electric TRAIL end point, so calling
     * this each frame with growing age and p animates the effect. at is the anchor point, yaw is a
     * facing in radians used through the ground helper, sc is the size scale, p is the progress
     * fed to ease, fade is an alpha multiplier, and castKey is an optional per-cast key.
     */
    static void render(FxStyle s, Mode mode, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age, String castKey) {
        // Per-cast phase offset so repeated casts animate distinctly.
        if (castKey != null && !castKey.isEmpty()) age += (Math.abs(castKey.hashCode()) % 628) / 100.0f;
        // The phase offset is Math.abs(hash) % 628 divided by 100, so between 0 and 6.27; a key
        // hashing to 1000 adds 372 / 100 = 3.72 to age. The same key gives the same offset every
        // frame, so motion stays continuous within one cast. Because the offset is added before
        // dispatch, it also shifts every age-derived seed below. A null or empty key leaves age
        // unchanged. Each motif then maps to one routine that gets the same argument list.
        switch (s.motif()) {
            case EMBERS -> fire(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case FLOW -> water(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case VOLTAGE -> electric(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case PETALS -> grass(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case SHARDS -> ice(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case IMPACT -> fighting(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case VENOM -> poison(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            // DUST calls the full-argument ground routine. The four-argument ground(Vec3, float,
            // double, double) is the position helper, and Java tells the two apart by their
            // parameter types.
            case DUST -> ground(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case GUSTS -> flying(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case RUNES -> psychic(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case SWARM -> bug(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case STONES -> rock(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case WISPS -> ghost(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case HELIX -> dragon(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case VOID -> dark(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case GLINTS -> steel(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case STARS -> fairy(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
            case SHOCK -> normal(s, mode, buf, cam, L, U, at, yaw, sc, p, fade, age);
        }
    }

    /**
     * Cubic ease-out 1 - (1 - t)^3 rises fast and then settles: t = 0.5 gives 0.875 and t = 0.8
     * gives 0.992. It maps 0 to 0 and 1 to 1 with zero slope at 1, but past 1 it keeps rising
     * above 1 and negative t gives negative values, which is why the staggered rings clamp with
     * Math.max(0, ...) first.
     */
    private static float ease(float t) { return 1 - (1 - t) * (1 - t) * (1 - t); }

    /** A ground point {@code fwd} blocks ahead and {@code side} blocks sideways
     *  of {@code at}, both horizontal (facing = (-sin, cos)). */
    private static Vec3 ground(Vec3 at, float yaw, double fwd, double side) {
        // The forward vector is (-sin yaw, cos yaw) and the side vector (cos yaw, sin yaw) is it
        // turned a quarter turn. With yaw = 0, forward is +z and side is +x, so at = (0, 0, 0),
        // fwd = 2, side = 1 gives (1, 0, 2). The y of at is kept, so callers lift the point
        // afterwards with add(0, h, 0).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        return new Vec3(at.x + fx * fwd + rx * side, at.y, at.z + fz * fwd + rz * side);
    }

    // ===== FIRE — embers =====================================================
    private static void fire(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // g is the eased progress; modes that should appear at full size from the first frame
        // simply leave it out.
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // separated flame tongues
                // Five tongues at side offsets of -2 to 2 times 0.55 sc are pushed forward from
                // 1.0 to 2.6 blocks as g goes from 0 to 1; that distance is not scaled by sc.
                // Height is 1.4 in the centre and drops 0.2 per step outward to 1.0 at the edges,
                // then scales by sc and g. Adding i to the phase keeps neighbouring tongues from
                // flickering together.
                for (int i = -2; i <= 2; i++) {
                    Vec3 base = ground(at, yaw, 1.0 + g * 1.6, i * 0.55 * sc).add(0, 0.2, 0);
                    FxGeometry.flameTongue(b, cam, L, U, base.x, base.y, base.z,
                            (1.4f - Math.abs(i) * 0.2f) * sc * g, 0.32f * sc, s.glow(), s.accent(),
                            0.85f * fade, age * 0.5f + i);
                }
            }
            case BURST -> { // ring eruption
                int n = 9;
                for (int i = 0; i < n; i++) {
                    // Nine tongues spaced 2π/9 apart turn as a ring at 0.15 rad per unit of age,
                    // and their radius grows to 1.6 sc with g. The core ring under them grows from
                    // 0.5 to 0.5 + 2.4 sc.
                    double a = age * 0.15 + i * (Math.PI * 2 / n);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 1.6 * sc * g, at.y + 0.15, at.z + Math.sin(a) * 1.6 * sc * g);
                    FxGeometry.flameTongue(b, cam, L, U, base.x, base.y, base.z, 1.5f * sc, 0.34f * sc, s.glow(), s.accent(), 0.8f * fade, age * 0.6f + i);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 0.5f + g * 2.4f * sc, 0.35f * sc, s.core(), 0.5f * fade, 32);
            }
            case AURA -> { // hugging licks
                for (int i = 0; i < 3; i++) {
                    // Three tongues 120 degrees apart sit on a fixed 1.3 sc circle turning at 0.1
                    // rad per age unit; their phases differ by 2 so they flicker out of step.
                    double a = age * 0.1 + i * (Math.PI * 2 / 3);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 1.3 * sc, at.y + 0.2, at.z + Math.sin(a) * 1.3 * sc);
                    FxGeometry.flameTongue(b, cam, L, U, base.x, base.y, base.z, 1.1f * sc, 0.26f * sc, s.glow(), s.accent(), 0.6f * fade, age * 0.5f + i * 2);
                }
            }
            case TRAIL -> FxGeometry.flameTongue(b, cam, L, U, at.x, at.y + 0.3, at.z, 1.2f * sc, 0.3f * sc, s.glow(), s.accent(), 0.7f * fade, age * 0.7f);
            case STORM -> { // fire pillar of rising licks
                for (int i = 0; i < 12; i++) {
                    double a = age * 0.2 + i * 0.9;
                    // Twelve tongues step up 0.35 sc and 0.9 rad around each time, so they climb
                    // as a spiral. The radius narrows linearly from 2.2 sc at i = 0 to 2.2 × (1 −
                    // 11/16) ≈ 0.69 sc at the top tongue, 3.85 sc above the anchor. g is not used,
                    // so the pillar is full size at once.
                    double r = 2.2 * sc * (1 - i / 16.0);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * r, at.y + i * 0.35 * sc, at.z + Math.sin(a) * r);
                    FxGeometry.flameTongue(b, cam, L, U, base.x, base.y, base.z, 1.6f * sc, 0.36f * sc, s.glow(), s.accent(), 0.75f * fade, age * 0.8f + i);
                }
            }
        }
    }

    // ===== WATER — arcs & crests =============================================
    private static void water(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // three curving wave arcs
                for (int layer = 0; layer < 3; layer++) {
                    // Each of the three arcs sits 0.25 higher, is 0.5 wider and 0.1 thinner than
                    // the one below, with alpha 0.7, 0.55 and 0.4 times fade. The from and to
                    // values are always 2.2 apart, starting 0.1 later per layer. Only the middle
                    // layer takes the accent colour, and radius grows from zero with g.
                    float r = (1.3f + layer * 0.5f) * sc * g;
                    float from = -1.1f + layer * 0.1f, to = from + 2.2f;
                    FxGeometry.arc(b, cam, at.x, at.y + 0.9 + layer * 0.25, at.z, yaw, from, to,
                            r, (0.5f - layer * 0.1f) * sc, layer == 1 ? s.accent() : s.glow(), (0.7f - layer * 0.15f) * fade, 16);
                }
            }
            case BURST -> { // rippling ground rings
                for (int i = 0; i < 3; i++) {
                    // Ripples are staggered: ring i stays at radius 0.4 until p passes i × 0.18,
                    // then eases toward 2.6, 2.2 or 1.8 sc. For p = 0.5 and i = 2, ease(0.14) ≈
                    // 0.364, so rr ≈ 0.4 + 0.364 × 1.8 sc ≈ 0.4 + 0.66 sc. Heights differ by 0.04
                    // so the rings do not share one plane, and alpha falls 20% per ring.
                    float rr = 0.4f + ease(Math.max(0, p - i * 0.18f)) * (2.6f - i * 0.4f) * sc;
                    FxGeometry.ring(b, cam, at.x, at.y + 0.08 + i * 0.04, at.z, rr, 0.4f * sc,
                            i == 1 ? s.accent() : s.core(), 0.6f * fade * (1 - i * 0.2f), 40);
                }
            }
            case AURA -> { // breathing ring shield
                // breathe swings between 0.9 and 1.1 with age, scaling both rings, which sit at
                // heights 0.3 and 1.2.
                float breathe = 1 + 0.1f * (float) Math.sin(age * 0.5);
                for (int i = 0; i < 2; i++) {
                    FxGeometry.ring(b, cam, at.x, at.y + 0.3 + i * 0.9, at.z, 1.5f * sc * breathe, 0.18f * sc, i == 0 ? s.glow() : s.accent(), 0.5f * fade, 32);
                }
            }
            case TRAIL -> FxGeometry.arc(b, cam, at.x, at.y + 0.9, at.z, yaw, -1.0f, 1.0f, 1.2f * sc, 0.4f * sc, s.glow(), 0.6f * fade, 14);
            case STORM -> { // tidal maelstrom — concentric rising spirals
                for (int i = 0; i < 5; i++) {
                    // Five spirals each start 0.3 lower, with radius 3.0, 2.5, 2.0, 1.5 and 1.0
                    // sc. Each is scaled from 60% at g = 0 to full at g = 1, and their spins are
                    // 0.6 rad apart. The ground ring under them grows from 0.4 to 0.4 + 3.4 sc.
                    double spin = age * 0.22 + i * 0.6;
                    float r = (3.0f - i * 0.5f) * sc * (0.6f + g * 0.4f);
                    FxGeometry.spiral(b, cam, at.x, at.y + 1.6 - i * 0.3, at.z, r, -1.2f * sc, 1.4f,
                            (float) spin, 0.3f * sc, i == 2 ? s.accent() : s.glow(), 0.7f * fade, 40, 1.0f);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 0.4f + g * 3.4f * sc, 0.5f * sc, s.core(), 0.5f * fade, 44);
            }
        }
    }

    // ===== ELECTRIC — forked lightning =======================================
    private static void electric(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The seed is the truncated age × 4 times 7919, computed in long, so it stays fixed for a
        // quarter unit of age and then jumps. Each bolt adds its own multiple of i, so the forked
        // shapes hold still briefly, then re-form, and repeat exactly for the same age.
        long seed = (long) (age * 4) * 7919L;
        // FORWARD and BURST bolts start here, 1.0 sc above the anchor.
        Vec3 core = at.add(0, 1.0 * sc, 0);
        switch (mode) {
            case FORWARD -> { // forked lightning lancing ahead
                // Three bolts run from the core to points 3.2 sc ahead and -0.8, 0 or 0.8 sc
                // sideways, at heights 0.7, 1.0 and 1.3 (not scaled). p is not used, so they are
                // full length from the first frame.
                for (int i = -1; i <= 1; i++) {
                    Vec3 to = ground(at, yaw, 3.2 * sc, i * 0.8 * sc).add(0, 1.0 + i * 0.3, 0);
                    FxGeometry.bolt(b, cam, L, U, core, to, seed + i * 13, 0.07f * sc, s.core(), 0.95f * fade, 6);
                }
            }
            case BURST -> { // radial strikes
                for (int i = 0; i < 7; i++) {
                    // Seven end points sit at fixed angles on a 2.8 sc circle; only their height
                    // moves, within ±0.6, through sin(age + i).
                    double a = i * (Math.PI * 2 / 7);
                    Vec3 to = core.add(Math.cos(a) * 2.8 * sc, Math.sin(age + i) * 0.6, Math.sin(a) * 2.8 * sc);
                    FxGeometry.bolt(b, cam, L, U, core, to, seed + i * 31, 0.06f * sc, s.core(), 0.9f * fade, 5);
                }
            }
            case AURA -> { // arcs leaping to ring points
                for (int i = 0; i < 4; i++) {
                    // Four starts rotate at 0.3 rad per age unit. i % 2 puts a start at height 0.4
                    // or 1.6 and (i + 1) % 2 puts its end at the other height, so each arc jumps
                    // between low and high while reaching 1.6 rad further round the 1.4 sc circle.
                    // For example, i = 0 runs from angle age × 0.3 at 0.4 up to that angle + 1.6
                    // at 1.6.
                    double a0 = age * 0.3 + i * (Math.PI * 2 / 4);
                    Vec3 f = at.add(Math.cos(a0) * 1.4 * sc, 0.4 + 1.2 * (i % 2), Math.sin(a0) * 1.4 * sc);
                    Vec3 t = at.add(Math.cos(a0 + 1.6) * 1.4 * sc, 0.4 + 1.2 * ((i + 1) % 2), Math.sin(a0 + 1.6) * 1.4 * sc);
                    FxGeometry.bolt(b, cam, L, U, f, t, seed + i * 7, 0.05f * sc, s.accent(), 0.7f * fade, 4);
                }
            }
            // The end point uses Math.random, so it moves on every call even though the bolt's
            // seed is shared. It lies 1.0 sc above the start, with x and z each within ±0.5 sc.
            case TRAIL -> { Vec3 t = at.add(0, 0.9 * sc, 0); FxGeometry.bolt(b, cam, L, U, t, t.add((Math.random() - 0.5) * sc, 1.0 * sc, (Math.random() - 0.5) * sc), seed, 0.05f * sc, s.core(), 0.7f * fade, 4); }
            case STORM -> { // thunderstorm column — bolts dropping around the caster
                for (int i = 0; i < 8; i++) {
                    // Eight bolts at 45-degree steps fall from a tight 0.6 sc circle 4.0 sc up to
                    // a 2.6 sc circle at 0.2, so they fan outward as they drop. This routine has
                    // no g, so the ring calls ease(p) directly.
                    double a = i * (Math.PI / 4);
                    Vec3 top = at.add(Math.cos(a) * 0.6 * sc, 4.0 * sc, Math.sin(a) * 0.6 * sc);
                    Vec3 bot = at.add(Math.cos(a) * 2.6 * sc, 0.2, Math.sin(a) * 2.6 * sc);
                    FxGeometry.bolt(b, cam, L, U, top, bot, seed + i * 17, 0.08f * sc, s.core(), 0.85f * fade, 7);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 0.5f + ease(p) * 3.0f * sc, 0.4f * sc, s.accent(), 0.5f * fade, 40);
            }
        }
    }

    // ===== GRASS — blade volleys & petals ====================================
    private static void grass(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // leaf volley
                // Five blades have bases at a fixed 0.8 ahead, spread 0.5 sc apart, and tips
                // moving from 1.4 to 2.8 ahead with a wider 0.7 sc spread. Tips also sit 0.2
                // higher per step from the centre, so the volley leans outward and forward as g
                // grows.
                for (int i = -2; i <= 2; i++) {
                    Vec3 base = ground(at, yaw, 0.8, i * 0.5 * sc).add(0, 0.3, 0);
                    Vec3 tip = ground(at, yaw, 1.4 + g * 1.4, i * 0.7 * sc).add(0, 1.0 + Math.abs(i) * 0.2, 0);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.22f * sc, s.glow(), s.accent(), 0.85f * fade);
                }
            }
            case BURST -> { // upward ring of blades + tendrils
                int n = 8;
                for (int i = 0; i < n; i++) {
                    // Eight blades rise from a 0.5 sc circle to tips 2.2 sc × g out and 0.6 to 1.2
                    // up. At g = 0 every tip is above the centre, so the blades sweep from leaning
                    // inward to reaching outward. The tendril in the middle grows to 2.0 sc.
                    double a = i * (Math.PI * 2 / n);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 0.5 * sc, at.y + 0.15, at.z + Math.sin(a) * 0.5 * sc);
                    Vec3 tip = new Vec3(at.x + Math.cos(a) * 2.2 * sc * g, at.y + 0.6 + g * 0.6, at.z + Math.sin(a) * 2.2 * sc * g);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.24f * sc, s.glow(), s.accent(), 0.8f * fade);
                }
                FxGeometry.tendril(b, cam, L, U, at.x, at.y, at.z, 2.0f * sc * g, 0.4f * sc, age * 0.3f, 0.16f * sc, s.core(), s.accent(), 0.7f * fade, 8);
            }
            case AURA -> { // whirling petal ring
                for (int i = 0; i < 5; i++) {
                    // Five petals 72 degrees apart circle at 1.4 sc; each tip leans 0.4 outward
                    // along its own angle (unscaled) and rises 0.7.
                    double a = age * 0.08 + i * (Math.PI * 2 / 5);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 1.4 * sc, at.y + 0.3, at.z + Math.sin(a) * 1.4 * sc);
                    Vec3 tip = base.add(Math.cos(a) * 0.4, 0.7, Math.sin(a) * 0.4);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.14f * sc, s.glow(), s.accent(), 0.55f * fade);
                }
            }
            case TRAIL -> FxGeometry.spike(b, cam, L, U, at.add(0, 0.2, 0), at.add(0, 1.2 * sc, 0), 0.18f * sc, s.glow(), s.accent(), 0.6f * fade);
            case STORM -> { // grand bloom — vines erupting from the ground
                for (int i = 0; i < 6; i++) {
                    // Six tendrils 60 degrees apart root on a slowly turning 1.2 sc circle, grow
                    // to 3.5 sc with g, and get phases offset by i so they sway out of step.
                    double a = age * 0.1 + i * (Math.PI / 3);
                    FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * 1.2 * sc, at.y, at.z + Math.sin(a) * 1.2 * sc,
                            3.5f * sc * g, 0.5f * sc, age * 0.25f + i, 0.2f * sc, s.core(), s.accent(), 0.75f * fade, 10);
                }
            }
        }
    }

    // ===== ICE — shard geometry & spike fields ===============================
    private static void ice(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> {
                // Same fan as the grass volley with different numbers: bases 0.9 ahead, tips
                // moving from 1.6 to 3.1 ahead, and tips 0.15 higher per step from the centre.
                for (int i = -2; i <= 2; i++) {
                    Vec3 base = ground(at, yaw, 0.9, i * 0.45 * sc).add(0, 0.25, 0);
                    Vec3 tip = ground(at, yaw, 1.6 + g * 1.5, i * 0.55 * sc).add(0, 0.9 + Math.abs(i) * 0.15, 0);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.2f * sc, s.glow(), s.accent(), 0.9f * fade);
                }
            }
            case BURST -> { // crystalline spike ring
                int n = 10;
                for (int i = 0; i < n; i++) {
                    double a = i * (Math.PI * 2 / n);
                    // rr is the same for every spike. Ten spikes run from a 0.4 sc circle to tips
                    // 1.8 sc × g out and 0.8 to 1.9 up, with core and glow swapped relative to
                    // FORWARD.
                    float rr = 1.8f * sc * g;
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 0.4 * sc, at.y + 0.1, at.z + Math.sin(a) * 0.4 * sc);
                    Vec3 tip = new Vec3(at.x + Math.cos(a) * rr, at.y + 0.8 + g * 1.1, at.z + Math.sin(a) * rr);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.22f * sc, s.core(), s.glow(), 0.9f * fade);
                }
            }
            case AURA -> { // floating frost shards
                for (int i = 0; i < 6; i++) {
                    // Six upright shards 60 degrees apart circle at 1.3 sc, turning at only 0.06
                    // rad per age unit.
                    double a = age * 0.06 + i * (Math.PI * 2 / 6);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 1.3 * sc, at.y + 0.4, at.z + Math.sin(a) * 1.3 * sc);
                    Vec3 tip = base.add(0, 0.9, 0);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.13f * sc, s.core(), s.glow(), 0.6f * fade);
                }
            }
            case TRAIL -> FxGeometry.spike(b, cam, L, U, at.add(0, 0.2, 0), at.add(0, 1.1 * sc, 0), 0.16f * sc, s.core(), s.glow(), 0.65f * fade);
            case STORM -> { // blizzard monolith — concentric boss-tier ring of shards
                for (int ring = 0; ring < 3; ring++) {
                    // Rings hold 8, 11 and 14 spikes (33 in all) at radius 1.2, 2.2 and 3.2 sc ×
                    // g. Each ring is rotated by a further 0.3 rad so spikes don't line up, and
                    // heights are 1.4, 1.2 and 1.0 (not scaled).
                    int n = 8 + ring * 3;
                    float rr = (1.2f + ring) * sc * g;
                    for (int i = 0; i < n; i++) {
                        double a = i * (Math.PI * 2 / n) + ring * 0.3;
                        Vec3 base = new Vec3(at.x + Math.cos(a) * rr, at.y + 0.1, at.z + Math.sin(a) * rr);
                        Vec3 tip = base.add(0, 1.4 - ring * 0.2, 0);
                        FxGeometry.spike(b, cam, L, U, base, tip, 0.2f * sc, s.core(), s.glow(), 0.85f * fade);
                    }
                }
            }
        }
    }

    // ===== FIGHTING — impact lines, no elemental shapes ======================
    private static void fighting(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // impact line + shockwave at the strike point
                // The strike point sits 1.8 to 2.8 ahead and 0.9 up.
                Vec3 hit = ground(at, yaw, 1.8 + g * 1.0, 0).add(0, 0.9, 0);
                for (int i = 0; i < 6; i++) {
                    // Line angles are yaw + (i − 2.5) × 0.35, running from −0.875 to +0.875 rad in
                    // 0.35 steps, symmetric with no line straight ahead. Direction (−sin a, cos a)
                    // follows the ground helper's convention, so the lines fan forward from the
                    // strike. Odd lines end 0.3 higher, and length grows to 1.4 sc.
                    double a = yaw + (i - 2.5) * 0.35;
                    Vec3 to = new Vec3(hit.x - Math.sin(a) * 1.4 * sc * g, hit.y + (i % 2) * 0.3, hit.z + Math.cos(a) * 1.4 * sc * g);
                    FxGeometry.segment(b, cam, L, U, hit, to, 0.1f * sc, s.core(), 0.9f * fade);
                }
                FxGeometry.ring(b, cam, hit.x, hit.y, hit.z, 0.3f + g * 1.4f * sc, 0.3f * sc, s.glow(), 0.7f * fade, 24);
            }
            case BURST -> { // shockwave star
                for (int i = 0; i < 10; i++) {
                    // Ten flat spokes 36 degrees apart at height 0.15 grow to 2.6 sc; the ring
                    // under them grows from 0.3 to 0.3 + 2.8 sc.
                    double a = i * (Math.PI * 2 / 10);
                    Vec3 c = at.add(0, 0.15, 0);
                    Vec3 to = c.add(Math.cos(a) * 2.6 * sc * g, 0, Math.sin(a) * 2.6 * sc * g);
                    FxGeometry.segment(b, cam, L, U, c, to, 0.12f * sc, s.core(), 0.85f * fade);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.06, at.z, 0.3f + g * 2.8f * sc, 0.55f * sc, s.glow(), 0.7f * fade, 32);
            }
            case AURA -> { // pulsing pressure ring
                // pulse runs from 0 to 1, so the ring radius swings between 1.2 and 1.5 sc.
                float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.7);
                FxGeometry.ring(b, cam, at.x, at.y + 0.5, at.z, (1.2f + pulse * 0.3f) * sc, 0.2f * sc, s.core(), 0.6f * fade, 28);
            }
            case TRAIL -> FxGeometry.ring(b, cam, at.x, at.y + 0.9, at.z, 0.8f * sc, 0.25f * sc, s.glow(), 0.6f * fade, 20);
            case STORM -> { // combo flurry shockwave
                for (int r = 0; r < 3; r++) {
                    // These staggered rings start 0.2 of progress apart and ease toward 3.2, 2.7
                    // and 2.2 sc (plus 0.4). Twelve flat spokes 30 degrees apart grow to 3.0 sc.
                    float rr = 0.4f + ease(Math.max(0, p - r * 0.2f)) * (3.2f - r * 0.5f) * sc;
                    FxGeometry.ring(b, cam, at.x, at.y + 0.06 + r * 0.03, at.z, rr, 0.5f * sc, r == 1 ? s.accent() : s.core(), 0.7f * fade * (1 - r * 0.2f), 36);
                }
                for (int i = 0; i < 12; i++) {
                    double a = i * (Math.PI / 6);
                    Vec3 c = at.add(0, 0.15, 0);
                    FxGeometry.segment(b, cam, L, U, c, c.add(Math.cos(a) * 3.0 * sc * g, 0, Math.sin(a) * 3.0 * sc * g), 0.12f * sc, s.core(), 0.7f * fade);
                }
            }
        }
    }

    // ===== POISON — venom motes & rings ======================================
    private static void poison(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // A new Random is seeded each call from the truncated age × 2, so motes hold their places
        // for half an age unit and then jump. Each mote takes its nextDouble and nextFloat values
        // in a fixed order, so adding or moving a draw shifts every later value.
        Random r = new Random((long) (age * 2) * 5741L);
        switch (mode) {
            case FORWARD, TRAIL -> { // drifting venom pockets
                // FORWARD centres the cloud 1.5 to 2.5 ahead and TRAIL on the anchor, both 0.6 up.
                // Six motes then land in a 1.4 sc box up to 0.6 higher, sized 0.14 to 0.28 sc.
                Vec3 c = mode == Mode.FORWARD ? ground(at, yaw, 1.5 + g, 0).add(0, 0.6, 0) : at.add(0, 0.6, 0);
                for (int i = 0; i < 6; i++) {
                    Vec3 pnt = c.add((r.nextDouble() - 0.5) * 1.4 * sc, r.nextDouble() * 0.6, (r.nextDouble() - 0.5) * 1.4 * sc);
                    FxGeometry.spark(b, cam, L, U, pnt.x, pnt.y, pnt.z, (0.14f + r.nextFloat() * 0.14f) * sc, s.core(), s.glow(), 0.8f * fade);
                }
            }
            case BURST -> { // toxic burst
                for (int i = 0; i < 14; i++) {
                    // Each of the 14 motes takes a fixed angle step per index plus up to 0.3 rad
                    // of random jitter, and a radius of 0.4 to 2.4 sc scaled by g.
                    double a = i * 0.44879895051282760 + r.nextDouble() * 0.3;
                    double rr = (0.4 + r.nextDouble() * 2.0) * sc * g;
                    Vec3 pnt = new Vec3(at.x + Math.cos(a) * rr, at.y + 0.1 + r.nextDouble() * 0.3, at.z + Math.sin(a) * rr);
                    FxGeometry.spark(b, cam, L, U, pnt.x, pnt.y, pnt.z, (0.16f + r.nextFloat() * 0.16f) * sc, s.core(), s.glow(), 0.75f * fade);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 0.4f + g * 2.2f * sc, 0.6f * sc, s.glow(), 0.4f * fade, 28);
            }
            case AURA -> { // dripping orbit
                for (int i = 0; i < 4; i++) {
                    // Four motes 90 degrees apart orbit at 1.3 sc and bob ±0.3 around height 0.5,
                    // each out of phase by i.
                    double a = age * 0.09 + i * (Math.PI / 2);
                    Vec3 pnt = at.add(Math.cos(a) * 1.3 * sc, 0.5 + 0.3 * Math.sin(age * 0.4 + i), Math.sin(a) * 1.3 * sc);
                    FxGeometry.spark(b, cam, L, U, pnt.x, pnt.y, pnt.z, 0.2f * sc, s.core(), s.glow(), 0.55f * fade);
                }
            }
            case STORM -> { // plague cloud fills the area
                for (int i = 0; i < 24; i++) {
                    // Twenty-four motes get a random angle, a radius up to 2.6 sc and a height up
                    // to 3.0 sc. They are placed without g, so only the ring grows with progress.
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = r.nextDouble() * 2.6 * sc;
                    Vec3 pnt = new Vec3(at.x + Math.cos(a) * rr, at.y + r.nextDouble() * 3.0 * sc, at.z + Math.sin(a) * rr);
                    FxGeometry.spark(b, cam, L, U, pnt.x, pnt.y, pnt.z, (0.14f + r.nextFloat() * 0.2f) * sc, s.core(), s.glow(), 0.7f * fade);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, 0.5f + g * 3.0f * sc, 0.7f * sc, s.glow(), 0.4f * fade, 32);
            }
        }
    }

    // ===== GROUND — erupting shockwaves ======================================
    private static void ground(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // rocks erupt in a line ahead
                for (int i = 0; i < 4; i++) {
                    // Four spikes stand at 1.0, 1.8, 2.6 and 3.4 ahead (not scaled by sc), with
                    // heights of 1.4, 1.2, 1.0 and 0.8 sc, grown by g.
                    double d = 1.0 + i * 0.8;
                    Vec3 base = ground(at, yaw, d, 0);
                    Vec3 tip = base.add(0, (1.4 - i * 0.2) * sc * g, 0);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.3f * sc, s.glow(), s.core(), 0.9f * fade);
                }
            }
            case BURST -> { // crater ring
                int n = 8;
                for (int i = 0; i < n; i++) {
                    double a = i * (Math.PI * 2 / n);
                    // Eight full-height 1.5 sc spikes sit 45 degrees apart on a circle whose
                    // radius grows from 0.8 to 2.6 sc.
                    float rr = (0.8f + g * 1.8f) * sc;
                    Vec3 base = new Vec3(at.x + Math.cos(a) * rr, at.y, at.z + Math.sin(a) * rr);
                    FxGeometry.spike(b, cam, L, U, base, base.add(0, 1.5 * sc, 0), 0.32f * sc, s.glow(), s.core(), 0.85f * fade);
                }
            }
            case AURA -> FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, 1.4f * sc, 0.4f * sc, s.glow(), 0.5f * fade, 24);
            case TRAIL -> { Vec3 base = at; FxGeometry.spike(b, cam, L, U, base, base.add(0, 0.9 * sc, 0), 0.24f * sc, s.glow(), s.core(), 0.6f * fade); }
            case STORM -> { // earthquake — boss-tier quake rings
                for (int ring = 0; ring < 3; ring++) {
                    // Rings hold 6, 8 and 10 spikes, each ring rotated a further 1 rad. Radius is
                    // (1 + ring) × sc × (0.6 + 0.5 g), so at g = 1 it is 1.1, 2.2 and 3.3 sc, and
                    // heights are 1.8, 1.5 and 1.2 sc.
                    int n = 6 + ring * 2;
                    float rr = (1.0f + ring * 1.0f) * sc * (0.6f + g * 0.5f);
                    for (int i = 0; i < n; i++) {
                        double a = i * (Math.PI * 2 / n) + ring;
                        Vec3 base = new Vec3(at.x + Math.cos(a) * rr, at.y, at.z + Math.sin(a) * rr);
                        FxGeometry.spike(b, cam, L, U, base, base.add(0, (1.8 - ring * 0.3) * sc, 0), 0.3f * sc, s.glow(), s.core(), 0.8f * fade);
                    }
                }
            }
        }
    }

    // ===== FLYING — gust streams =============================================
    private static void flying(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // horizontal gust sheets
                for (int i = 0; i < 4; i++) {
                    // Four ribbons, each made of six chained segments, since every next becomes
                    // the following prev. Each sweeps forward from 0.5 to 3.0 + g, sideways by
                    // sin(ph + 4t) × 0.8 sc and vertically by cos(ph + 3t) × 0.4 around 1.0. Width
                    // tapers to 40% at the far end, and colours alternate per ribbon.
                    float ph = age * 0.4f + i * 1.5f;
                    // ribbon sweeping left-right ahead
                    Vec3 prev = ground(at, yaw, 0.5, 0).add(0, 1.0, 0);
                    for (int j = 1; j <= 6; j++) {
                        double t = j / 6.0;
                        Vec3 next = ground(at, yaw, 0.5 + t * (2.5 + g), Math.sin(ph + t * 4.0) * 0.8 * sc)
                                .add(0, 1.0 + Math.cos(ph + t * 3.0) * 0.4, 0);
                        FxGeometry.segment(b, cam, L, U, prev, next, 0.09f * sc * (1 - (float) t * 0.6f), i % 2 == 0 ? s.core() : s.accent(), 0.7f * fade);
                        prev = next;
                    }
                }
            }
            case BURST, STORM -> { // tornado
                // STORM uses 6 strands 3.5 sc tall and BURST 4 strands 1.5 sc tall. Start angles
                // are evenly spaced by 2π/strands, and radius is (1.8 + 0.2i) sc scaled by g.
                int strands = mode == Mode.STORM ? 6 : 4;
                float height = mode == Mode.STORM ? 3.5f : 1.5f;
                for (int i = 0; i < strands; i++) {
                    FxGeometry.spiral(b, cam, at.x, at.y + 0.2, at.z, (1.8f + i * 0.2f) * sc * g,
                            height * sc, 2.0f, (float) (i * Math.PI * 2 / strands) + age * 0.25f, 0.2f * sc, i % 2 == 0 ? s.core() : s.accent(), 0.7f * fade, 36, 1.0f);
                }
            }
            case AURA -> {
                for (int i = 0; i < 3; i++) {
                    // Three strands 120 degrees apart share a fixed 1.5 sc radius and 2.0 sc
                    // height, and turn at 0.3 rad per age unit.
                    FxGeometry.spiral(b, cam, at.x, at.y, at.z, 1.5f * sc, 2.0f * sc, 1.5f,
                            (float) (i * Math.PI * 2 / 3) + age * 0.3f, 0.14f * sc, s.core(), 0.5f * fade, 30, 1.0f);
                }
            }
            case TRAIL -> FxGeometry.spiral(b, cam, at.x, at.y, at.z, 0.9f * sc, 1.2f * sc, 1.2f, age * 0.4f, 0.12f * sc, s.core(), 0.6f * fade, 24, 1.0f);
        }
    }

    // ===== PSYCHIC — runic planes ============================================
    private static void psychic(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // rot is shared by every glyph call; negated or scaled copies make layers counter-rotate.
        double rot = age * 0.12;
        switch (mode) {
            case FORWARD -> { // two glyph rings sliding ahead
                // Both glyphs share one point 1.6 to 2.6 ahead and 1.0 up. The outer one gets 6
                // with radius 1.3 sc × g; the inner gets 3 with radius 0.7 sc × g and turns 1.5
                // times faster the other way.
                Vec3 c = ground(at, yaw, 1.6 + g * 1.0, 0).add(0, 1.0, 0);
                FxGeometry.glyph(b, cam, c.x, c.y, c.z, 1.3f * sc * g, 6, 0.14f * sc, rot, s.core(), 0.85f * fade, true);
                FxGeometry.glyph(b, cam, c.x, c.y, c.z, 0.7f * sc * g, 3, 0.1f * sc, -rot * 1.5, s.accent(), 0.8f * fade, false);
            }
            case BURST -> { // expanding rune circle
                // The two rings grow from 0.5 to 0.5 + 2.4 sc and from 0.4 to 0.4 + 1.6 sc, with 6
                // and 5 passed, turning in opposite directions.
                FxGeometry.glyph(b, cam, at.x, at.y + 0.5, at.z, 0.5f + g * 2.4f * sc, 6, 0.16f * sc, rot, s.core(), 0.7f * fade, true);
                FxGeometry.glyph(b, cam, at.x, at.y + 0.5, at.z, 0.4f + g * 1.6f * sc, 5, 0.12f * sc, -rot, s.accent(), 0.7f * fade, false);
            }
            case AURA -> { // breathing rune circle with a smaller one overhead
                // breathe swings between 0.94 and 1.06 and scales only the lower circle; the upper
                // one, 2.0 up, stays 1.0 sc.
                float breathe = 1 + 0.06f * (float) Math.sin(age * 0.5);
                FxGeometry.glyph(b, cam, at.x, at.y + 0.15, at.z, 1.7f * sc * breathe, 6, 0.14f * sc, rot, s.core(), 0.5f * fade, true);
                FxGeometry.glyph(b, cam, at.x, at.y + 2.0, at.z, 1.0f * sc, 3, 0.1f * sc, -rot, s.accent(), 0.45f * fade, false);
            }
            case TRAIL -> FxGeometry.glyph(b, cam, at.x, at.y + 1.0, at.z, 0.9f * sc, 6, 0.1f * sc, rot, s.core(), 0.6f * fade, false);
            case STORM -> { // rune maelstrom — a stack of alternating rune rings
                for (int i = 0; i < 4; i++) {
                    // Four rings sit at heights 0.3, 1.2, 2.1 and 3.0, with radius 2.0, 1.7, 1.4
                    // and 1.1 sc × g. They pass 6, 5, 6 and 5, alternate rotation direction and
                    // colour, and get an extra i rad of turn. Only the bottom ring passes true.
                    FxGeometry.glyph(b, cam, at.x, at.y + 0.3 + i * 0.9, at.z, (2.0f - i * 0.3f) * sc * g,
                            6 - (i % 2), 0.15f * sc, rot * (i % 2 == 0 ? 1 : -1) + i, i % 2 == 0 ? s.core() : s.accent(), 0.65f * fade, i == 0);
                }
            }
        }
    }

    // ===== BUG — swarms ======================================================
    private static void bug(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Seeded from the truncated age × 3, so the swarm keeps one layout for a third of an age
        // unit and then jumps. The draws per insect follow a fixed order.
        Random r = new Random((long) (age * 3) * 3457L);
        // STORM draws 40 insects, BURST 26, and the other three modes 16.
        int n = mode == Mode.STORM ? 40 : mode == Mode.BURST ? 26 : 16;
        // This switch expression must cover every Mode, so adding a Mode constant makes this line
        // fail to compile until a reach is added. FORWARD and BURST grow with g; the rest are
        // fixed.
        double reach = switch (mode) { case FORWARD -> 2.5 * g; case BURST -> 2.4 * g; case AURA -> 1.5; case TRAIL -> 1.0; case STORM -> 3.0; };
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = r.nextDouble() * reach * sc;
            // STORM spreads heights from 0 to 3 sc; other modes use 0.4 to 1.8 sc.
            double hy = (mode == Mode.STORM ? r.nextDouble() * 3.0 : 0.4 + r.nextDouble() * 1.4) * sc;
            // FORWARD places insects 0.8 + rr ahead and up to ±0.8 sc sideways; the others use the
            // angle a around the anchor. a is drawn in every mode, so the random order stays the
            // same.
            Vec3 base = mode == Mode.FORWARD
                    ? ground(at, yaw, 0.8 + rr, (r.nextDouble() - 0.5) * 1.6 * sc).add(0, hy, 0)
                    : new Vec3(at.x + Math.cos(a) * rr, at.y + hy, at.z + Math.sin(a) * rr);
            // Each insect is a short dash whose tip is offset up to ±0.25 (unscaled) on each axis;
            // every fourth one uses the accent colour.
            Vec3 tip = base.add((r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.5) * 0.5);
            FxGeometry.segment(b, cam, L, U, base, tip, 0.06f * sc, i % 4 == 0 ? s.accent() : s.core(), 0.8f * fade);
        }
    }

    // ===== ROCK — quaking stone ==============================================
    private static void rock(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // boulders thrown ahead
                for (int i = 0; i < 3; i++) {
                    // Three boulders sit at 1.2, 2.1 and 3.0 ahead and −0.6, 0 and +0.6 sc
                    // sideways, with heights of 1.6, 1.3 and 1.0 sc, grown by g.
                    Vec3 base = ground(at, yaw, 1.2 + i * 0.9, (i - 1) * 0.6 * sc);
                    FxGeometry.spike(b, cam, L, U, base, base.add(0, (1.6 - i * 0.3) * sc * g, 0), 0.4f * sc, s.glow(), s.core(), 0.9f * fade);
                }
            }
            case BURST, STORM -> { // quake ring of stones
                // STORM uses 10 stones reaching 3.0 sc and BURST 6 reaching 2.0 sc. Heights are a
                // full 1.8 sc at once; only the ring radius grows.
                int n = mode == Mode.STORM ? 10 : 6;
                float reach = mode == Mode.STORM ? 3.0f : 2.0f;
                for (int i = 0; i < n; i++) {
                    double a = i * (Math.PI * 2 / n);
                    float rr = reach * sc * g;
                    Vec3 base = new Vec3(at.x + Math.cos(a) * rr, at.y, at.z + Math.sin(a) * rr);
                    FxGeometry.spike(b, cam, L, U, base, base.add(0, 1.8 * sc, 0), 0.42f * sc, s.glow(), s.core(), 0.85f * fade);
                }
            }
            case AURA -> { // orbiting stones
                for (int i = 0; i < 4; i++) {
                    // Four short stones 90 degrees apart orbit at 1.4 sc and 0.6 up, turning 0.05
                    // rad per age unit.
                    double a = age * 0.05 + i * (Math.PI / 2);
                    Vec3 pnt = at.add(Math.cos(a) * 1.4 * sc, 0.6, Math.sin(a) * 1.4 * sc);
                    FxGeometry.spike(b, cam, L, U, pnt, pnt.add(0, 0.6, 0), 0.24f * sc, s.glow(), s.core(), 0.55f * fade);
                }
            }
            case TRAIL -> FxGeometry.spike(b, cam, L, U, at, at.add(0, 0.9 * sc, 0), 0.3f * sc, s.glow(), s.core(), 0.6f * fade);
        }
    }

    // ===== GHOST — spectral tendrils ========================================
    private static void ghost(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // spirit hands reaching past the player
                for (int i = -1; i <= 1; i++) {
                    // Three tendrils root 1.2 to 2.2 ahead, 0.6 sc apart. Their length (1.8 + g) ×
                    // sc starts at 1.8 sc rather than zero.
                    Vec3 base = ground(at, yaw, 1.2 + g, i * 0.6 * sc).add(0, 0.3, 0);
                    FxGeometry.tendril(b, cam, L, U, base.x, base.y, base.z, (1.8f + g) * sc,
                            0.35f * sc, age * 0.3f + i, 0.18f * sc, s.glow(), s.accent(), 0.8f * fade, 8);
                }
            }
            case BURST -> { // spectral burst ring
                int n = 7;
                for (int i = 0; i < n; i++) {
                    // Seven full-length 2.2 sc tendrils root on a circle that grows to 1.4 sc with
                    // g.
                    double a = i * (Math.PI * 2 / n);
                    Vec3 base = new Vec3(at.x + Math.cos(a) * 1.4 * sc * g, at.y + 0.1, at.z + Math.sin(a) * 1.4 * sc * g);
                    FxGeometry.tendril(b, cam, L, U, base.x, base.y, base.z, 2.2f * sc,
                            0.3f * sc, age * 0.35f + i, 0.16f * sc, s.glow(), s.accent(), 0.7f * fade, 9);
                }
            }
            case AURA -> { // lingering curtain
                for (int i = 0; i < 4; i++) {
                    // Four tendrils 90 degrees apart root on a 1.2 sc circle turning at 0.1 rad
                    // per age unit.
                    double a = age * 0.1 + i * (Math.PI / 2);
                    FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * 1.2 * sc, at.y, at.z + Math.sin(a) * 1.2 * sc,
                            1.8f * sc, 0.3f * sc, age * 0.3f + i, 0.14f * sc, s.glow(), s.accent(), 0.5f * fade, 8);
                }
            }
            case TRAIL -> FxGeometry.tendril(b, cam, L, U, at.x, at.y, at.z, 1.5f * sc, 0.35f * sc, age * 0.4f, 0.16f * sc, s.glow(), s.accent(), 0.6f * fade, 8);
            case STORM -> { // banshee storm
                for (int i = 0; i < 9; i++) {
                    // Nine tendrils spaced π/4.5, that is 2π/9, root on a fixed 1.6 sc circle and
                    // grow to 3.8 sc with g.
                    double a = age * 0.12 + i * (Math.PI / 4.5);
                    double r = 1.6 * sc;
                    FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r,
                            3.8f * sc * g, 0.4f * sc, age * 0.3f + i, 0.2f * sc, s.glow(), s.accent(), 0.75f * fade, 11);
                }
            }
        }
    }

    // ===== DRAGON — helix strands ===========================================
    private static void dragon(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // phase turns every helix in this routine at 0.25 rad per age unit; the two strands are
        // always π apart.
        float phase = age * 0.25f;
        switch (mode) {
            case FORWARD -> { // twin helix darting forward
                Vec3 origin = ground(at, yaw, 0.6, 0).add(0, 1.0, 0);
                // These are the same forward and side vectors as in the ground helper.
                double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = Math.cos(yaw), rz = Math.sin(yaw);
                for (int strand = 0; strand < 2; strand++) {
                    Vec3 prev = origin;
                    for (int j = 1; j <= 14; j++) {
                        double t = j / 14.0;
                        // Over 14 segments the coil advances 12 rad, just under two turns, while
                        // reach runs to 3.5 + g (not scaled). The coil radius 0.6 sc lies across
                        // the facing: cos goes sideways and sin goes up. Width tapers from 0.12 to
                        // 0.06 sc.
                        double coil = phase + t * 12.0 + strand * Math.PI;
                        double reach = t * (3.5 + g);
                        Vec3 next = origin.add(fx * reach + rx * Math.cos(coil) * 0.6 * sc,
                                Math.sin(coil) * 0.6 * sc, fz * reach + rz * Math.cos(coil) * 0.6 * sc);
                        FxGeometry.segment(b, cam, L, U, prev, next, 0.12f * sc * (1 - (float) t * 0.5f), strand == 0 ? s.core() : s.accent(), 0.85f * fade);
                        prev = next;
                    }
                }
            }
            case BURST, STORM, AURA -> { // double helix around the caster
                // Heights are 4.5 for STORM, 2.2 for AURA and 2.6 for BURST; base radius is 1.4
                // for AURA and 1.8 otherwise. AURA ignores g and uses a lower 0.5 alpha.
                float height = mode == Mode.STORM ? 4.5f : mode == Mode.AURA ? 2.2f : 2.6f;
                float base = mode == Mode.AURA ? 1.4f : 1.8f;
                for (int strand = 0; strand < 2; strand++) {
                    FxGeometry.spiral(b, cam, at.x, at.y, at.z, base * sc * (mode == Mode.AURA ? 1.0f : g),
                            height * sc, 3.0f, phase + strand * (float) Math.PI, 0.28f * sc,
                            strand == 0 ? s.core() : s.accent(), (mode == Mode.AURA ? 0.5f : 0.8f) * fade, 44, 1.0f);
                }
            }
            case TRAIL -> {
                for (int strand = 0; strand < 2; strand++) {
                    // TRAIL uses two small counter-phased strands, 0.8 sc wide and 1.4 sc tall.
                    FxGeometry.spiral(b, cam, at.x, at.y, at.z, 0.8f * sc, 1.4f * sc, 2.0f, phase + strand * (float) Math.PI, 0.14f * sc, strand == 0 ? s.core() : s.accent(), 0.6f * fade, 24, 1.0f);
                }
            }
        }
    }

    // ===== DARK — void collapses ============================================
    private static void dark(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // collapse falls from 1 to 0 as the attack progresses, so rings shrink while sparks, sized
        // by 1 − collapse, grow.
        float collapse = 1 - ease(p);
        switch (mode) {
            case FORWARD -> { // a wrenching point ahead
                // The centre point is 1.6 + ease(p) ahead. At p = 0.5, ease is 0.875 and collapse
                // 0.125, so the ring radius is 0.3 + 0.25 sc and the spark is 1.4 sc.
                Vec3 c = ground(at, yaw, 1.6 + ease(p), 0).add(0, 1.0, 0);
                FxGeometry.ring(b, cam, c.x, c.y, c.z, 0.3f + collapse * 2.0f * sc, 0.5f * sc, s.accent(), 0.8f * fade, 32);
                FxGeometry.spark(b, cam, L, U, c.x, c.y, c.z, (1 - collapse) * 1.6f * sc, s.glow(), s.accent(), 0.9f * fade);
            }
            case BURST, STORM -> { // pull inward then burst outward — nested shrinking rings
                // Three rings shrink from maxR, maxR − 0.6 and maxR − 1.2 toward 0.2 sc, with maxR
                // 4.0 for STORM and 2.8 for BURST. At p = 0.5 the BURST bottom ring is (0.2 +
                // 0.125 × 2.8) sc = 0.55 sc. The central spark grows to 2.4 sc.
                float maxR = mode == Mode.STORM ? 4.0f : 2.8f;
                for (int i = 0; i < 3; i++) {
                    float rr = (0.2f + collapse * (maxR - i * 0.6f)) * sc;
                    FxGeometry.ring(b, cam, at.x, at.y + 0.4 + i * 0.3, at.z, rr, 0.45f * sc, i == 1 ? s.accent() : s.glow(), 0.7f * fade, 40);
                }
                FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.8, at.z, (1 - collapse) * 2.4f * sc, s.glow(), s.accent(), 0.9f * fade);
            }
            case AURA -> {
                // breathe runs from 0 to 1, so the ring radius swings between 1.2 and 1.6 sc.
                float breathe = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
                FxGeometry.ring(b, cam, at.x, at.y + 0.6, at.z, (1.2f + breathe * 0.4f) * sc, 0.3f * sc, s.accent(), 0.55f * fade, 32);
            }
            case TRAIL -> FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.9, at.z, 0.9f * sc, s.glow(), s.accent(), 0.6f * fade);
        }
    }

    // ===== STEEL — flashing glints ==========================================
    private static void steel(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            case FORWARD -> { // a single brilliant flash ahead
                // The flash sits 1.6 to 2.4 ahead and 1.1 up, grows to 1.5 sc with g, and gets 4
                // with a slowly advancing rotation.
                Vec3 c = ground(at, yaw, 1.6 + g * 0.8, 0).add(0, 1.1, 0);
                FxGeometry.starBurst(b, cam, L, U, c.x, c.y, c.z, 1.5f * sc * g, 0.2f * sc, 4, s.core(), s.accent(), 0.9f * fade, age * 0.2f + 0.4f);
            }
            case BURST -> { // hardened pulse
                // The pulse grows from 0.6 to 2.6 sc at 0.9 up and gets 6.
                FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.9, at.z, (0.6f + g * 2.0f) * sc, 0.25f * sc, 6, s.core(), s.accent(), 0.85f * fade, age * 0.15f);
            }
            case AURA -> { // wreathing orbit of glints
                for (int i = 0; i < 3; i++) {
                    // Three glints 120 degrees apart orbit at 1.4 sc; each passes its own orbit
                    // angle as its last argument.
                    double a = age * 0.12 + i * (Math.PI * 2 / 3);
                    Vec3 pnt = at.add(Math.cos(a) * 1.4 * sc, 0.9, Math.sin(a) * 1.4 * sc);
                    FxGeometry.starBurst(b, cam, L, U, pnt.x, pnt.y, pnt.z, 0.5f * sc, 0.1f * sc, 4, s.core(), s.accent(), 0.6f * fade, (float) a);
                }
            }
            case TRAIL -> FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.9, at.z, 0.7f * sc, 0.12f * sc, 4, s.core(), s.accent(), 0.6f * fade, age * 0.3f);
            case STORM -> { // rain of glints around the caster
                for (int i = 0; i < 8; i++) {
                    // Eight glints 45 degrees apart sit on a circle growing to 2.4 sc, bobbing
                    // ±0.5 around 1.0 up, each out of phase by i.
                    double a = i * (Math.PI / 4);
                    float rr = 2.4f * sc * g;
                    Vec3 pnt = new Vec3(at.x + Math.cos(a) * rr, at.y + 1.0 + Math.sin(age + i) * 0.5, at.z + Math.sin(a) * rr);
                    FxGeometry.starBurst(b, cam, L, U, pnt.x, pnt.y, pnt.z, 0.7f * sc, 0.14f * sc, 4, s.core(), s.accent(), 0.75f * fade, (float) a + age * 0.2f);
                }
            }
        }
    }

    // ===== FAIRY — twinkling motes ==========================================
    private static void fairy(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        // Seeded from the truncated age × 2, so mote positions jump every half unit of age, while
        // twinkle follows age smoothly. STORM draws 18 motes, BURST 12, and the others 7.
        Random r = new Random((long) (age * 2) * 6151L);
        int n = mode == Mode.STORM ? 18 : mode == Mode.BURST ? 12 : 7;
        for (int i = 0; i < n; i++) {
            // FORWARD angles fall within yaw ± 0.7; other modes use the full circle. Radius is 0.4
            // plus up to 2.8 (STORM) or 2.0, times sc and g.
            double a = mode == Mode.FORWARD ? yaw + (r.nextDouble() - 0.5) * 1.4 : r.nextDouble() * Math.PI * 2;
            double rr = (0.4 + r.nextDouble() * (mode == Mode.STORM ? 2.8 : 2.0)) * sc * g;
            double hy = (mode == Mode.STORM ? r.nextDouble() * 3.0 : 0.6 + r.nextDouble() * 1.4) * sc;
            // FORWARD puts every mote on the straight line ahead at 0.8 + rr, varying only in
            // height; a then only feeds the last starBurst argument.
            Vec3 pnt = mode == Mode.FORWARD
                    ? ground(at, yaw, 0.8 + rr, 0).add(0, hy, 0)
                    : new Vec3(at.x + Math.cos(a) * rr, at.y + hy, at.z + Math.sin(a) * rr);
            // twinkle runs from 0 to 1, with neighbouring motes 2 rad out of phase, and scales
            // both size and alpha, so a mote vanishes when it reaches 0.
            float twinkle = 0.5f + 0.5f * (float) Math.sin(age * 1.6 + i * 2.0);
            FxGeometry.starBurst(b, cam, L, U, pnt.x, pnt.y, pnt.z, (0.3f + r.nextFloat() * 0.25f) * sc * twinkle, 0.06f * sc, 5, s.core(), s.accent(), 0.85f * fade * twinkle, (float) a);
        }
    }

    // ===== NORMAL — control groups ==========================================
    private static void normal(FxStyle s, Mode mode, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float g = ease(p);
        switch (mode) {
            // A single arc from −1.2 to 1.2 at 1.1 up grows to radius 1.5 sc.
            case FORWARD -> FxGeometry.arc(b, cam, at.x, at.y + 1.1, at.z, yaw, -1.2f, 1.2f, 1.5f * sc * g, 0.4f * sc, s.core(), 0.85f * fade, 16);
            case BURST -> {
                for (int i = 0; i < 3; i++) {
                    // These staggered rings start 0.2 of progress apart and ease toward 2.6, 2.1
                    // and 1.6 sc plus 0.4, all at height 0.1. Alpha falls 20% per ring.
                    float rr = 0.4f + ease(Math.max(0, p - i * 0.2f)) * (2.6f - i * 0.5f) * sc;
                    FxGeometry.ring(b, cam, at.x, at.y + 0.1, at.z, rr, 0.4f * sc, i == 1 ? s.accent() : s.core(), 0.7f * fade * (1 - i * 0.2f), 40);
                }
            }
            case AURA -> { // shield of loops
                // breathe swings between 0.92 and 1.08, scaling three bands at heights 0.25, 1.1
                // and 1.95; only the middle band uses the accent colour.
                float breathe = 1 + 0.08f * (float) Math.sin(age * 0.6);
                for (int band = 0; band < 3; band++) {
                    FxGeometry.ring(b, cam, at.x, at.y + 0.25 + band * 0.85, at.z, 1.5f * sc * breathe, 0.16f * sc, band == 1 ? s.accent() : s.core(), 0.55f * fade, 32);
                }
            }
            case TRAIL -> FxGeometry.ring(b, cam, at.x, at.y + 0.9, at.z, 0.8f * sc, 0.2f * sc, s.core(), 0.55f * fade, 24);
            case STORM -> { // twisting loop storm cage
                // Three strands 120 degrees apart form a full-size 2.2 sc by 4.2 sc cage from the
                // first frame, since g is not used. It turns at 0.18 rad per age unit.
                for (int strand = 0; strand < 3; strand++) {
                    FxGeometry.spiral(b, cam, at.x, at.y, at.z, 2.2f * sc, 4.2f * sc, 2.2f,
                            (float) (strand * Math.PI * 2 / 3) + age * 0.18f, 0.3f * sc,
                            strand == 1 ? s.accent() : s.core(), 0.8f * fade, 44, 1.0f);
                }
            }
        }
    }
}
