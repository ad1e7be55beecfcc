/*
 * Renders the client-side effects of the psychic abilities into a VertexConsumer, one routine per
 * ability key. draw routes a key to its routine. Each routine finds the caster and target from the
 * live ids in FxAbilities, positions them at FxClock.subTick(), culls with FxGeometry.visible, and
 * builds an alpha envelope from glare(p, fade) before emitting strands, puffs, plates and shards
 * through FxGeometry. Timing inside a routine runs on age, with phase boundaries set by the
 * constants below and by the Fx.Archetype durations. The only state kept across frames is the
 * BLINKS map, which astralShift fills through pinned so a blink's start point and reach stay fixed
 * for the whole cast.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psychic ability effects, drawn per cast key.
 */
final class CastPsychic {

    /**
     * Float copies of pi keep angle maths fed to Mth.sin and to the float band limits in float.
     * TAU stays double because it multiplies hash values inside Vec3 trigonometry.
     */
    private static final float PI = (float) Math.PI;
    private static final float HALF_PI = PI * 0.5f;
    private static final double TAU = Math.PI * 2.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Colours are packed ints whose top byte is always 0xFF. Every draw call passes its own alpha
     * next to the colour, so these values only choose the hue.
     */
    private static final int FOLD = 0xFF6A3CC0;
    private static final int FOLD_LIT = 0xFFB27CFF;
    private static final int CREASE = 0xFFFF8CCB;
    private static final int SEAM = 0xFFFFEAF6;
    private static final int CUT = 0xFFFF5CA8;
    private static final int CUT_CORE = 0xFFFFE2F0;
    private static final int ECHO = 0xFFB88CFF;
    private static final int VIOLET = 0xFF8C52F2;
    private static final int MAGENTA = 0xFFE356C8;
    private static final int ROSE = 0xFFFF84D4;
    private static final int LILAC = 0xFFCDAEFF;
    private static final int WHITE = 0xFFFFF3FB;
    private static final int DEEP = 0xFF4A2CA6;
    private static final int CRYSTAL = 0xFFBFD9FF;
    private static final int CHIP = 0xFFC4ADF2;
    private static final int CHIP_DARK = 0xFF54398F;

    /** How far behind the foe the fold's crease stands. */
    private static final double SET_DOWN = 1.5;
    /** Length of the folded span, split over the panels. */
    private static final double FOLD_LENGTH = 6.0;
    /**
     * FOLD_LENGTH is split evenly, so each panel step is 6 / 7, about 0.857 blocks, before the
     * fold collapses it.
     */
    private static final int PANELS = 7;

    /**
     * The echo arc and the cut's clamp both use ARC_START..ARC_END in degrees, a 150 degree sweep
     * sampled at ARC_NODES points.
     */
    private static final int ARC_NODES = 12;
    private static final float ARC_START = -75f;
    private static final float ARC_END = 75f;

    /**
     * Caps how many struck targets the pulse, storm and singularity pulse draw, and how many
     * distinct ids cascadeBurst shows.
     */
    private static final int MAX_STRUCK = 12;
    /** Rank assumed when the caster's rank is not known on this client. */
    private static final int UNKNOWN_RANK = 3;
    /**
     * Once BLINKS holds this many casters, pinned prunes old entries before adding a new one.
     */
    private static final int MAX_REMEMBERED = 64;

    /**
     * LASH_CRACK is the age at which the lash reaches the foe. LASH_REACH is the fallback length
     * when there is no live target, and LASH_NODES is the sample count along the whip.
     */
    private static final float LASH_CRACK = 3.2f;
    private static final double LASH_REACH = 7.0;
    private static final int LASH_NODES = 18;

    /**
     * The pulse front radius runs 0.4 + 3.1 * expand, so it ends at exactly PULSE_REACH.
     * PULSE_GROW is the age when the front stops, and PULSE_SURGE is how long a struck target's
     * bulge takes to climb.
     */
    private static final double PULSE_REACH = 3.5;
    private static final float PULSE_GROW = 4.0f;
    private static final float PULSE_SURGE = 3.5f;

    /**
     * FRACTURE_RUN is the age when the crack reaches the head. FRACTURE_BREAK is how long the
     * shell holds under pressure after that, before it shatters.
     */
    private static final float FRACTURE_RUN = 2.6f;
    private static final float FRACTURE_BREAK = 1.5f;
    private static final int CRACK_NODES = 10;
    private static final int SHARDS_OF_MIND = 5;

    /**
     * The lance starts breaking at SPIKE_SHATTER, and the break runs back to the caster over
     * SPIKE_RUN. SPIKE_SEGMENT sets the target segment length, capped by SPIKE_MAX_SEGMENTS.
     */
    private static final float SPIKE_SHATTER = 3.0f;
    private static final float SPIKE_RUN = 1.2f;
    private static final double SPIKE_SEGMENT = 0.55;
    private static final int SPIKE_MAX_SEGMENTS = 16;
    private static final int SPLINTERS = 3;

    /**
     * The slabs finish spreading at CRUSH_SWING and are fully shut at CRUSH_SHUT. The slam ease
     * runs between these two ages.
     */
    private static final float CRUSH_SWING = 2.0f;
    private static final float CRUSH_SHUT = 3.0f;

    /**
     * Plates seat bottom first over SHELL_RAISE age units, and the shell's band fades in over the
     * same time.
     */
    private static final int SHELL_TILES = 32;
    private static final float SHELL_RAISE = 3.0f;

    /**
     * SEIZE is how long the streaks take to close in. GRIP_LET_GO is when the tether sags and the
     * chips start to drop. AIRBORNE is the greatest height above ground at which the foe still
     * counts as grounded, so chips are torn up.
     */
    private static final float SEIZE = 2.4f;
    private static final int SEIZE_STROKES = 7;
    private static final float GRIP_LET_GO = 11.0f;
    private static final int CHIPS = 9;
    private static final float CHIP_RIP = 0.5f;
    private static final int LIFT_STREAKS = 5;
    private static final double AIRBORNE = 2.5;

    /**
     * The field's canopy grows to FIELD_REACH blocks, and allies inside that distance of the
     * caster each get a bell, at most MAX_ALLIES.
     */
    private static final double FIELD_REACH = 6.0;
    private static final int MAX_ALLIES = 12;

    /**
     * Rank lookup key for the blink reach. RIFT_NODES and the tunnel counts set how finely the
     * gates and strands are sampled.
     */
    private static final String ASTRAL_NODE = "psychic.mobility.astral_shift";
    private static final int RIFT_NODES = 11;
    private static final int TUNNEL_STRANDS = 8;
    private static final int TUNNEL_NODES = 12;

    /**
     * Cascade draws FALLS streams of FALL_NODES points. DEBT_FALL is how long a burst's marks fall
     * inward before the detonation.
     */
    private static final int FALLS = 13;
    private static final int FALL_NODES = 9;
    private static final float DEBT_FALL = 3.0f;

    /**
     * Rank key for the storm radius. The radius grows to cover struck targets but never past
     * STORM_MAX.
     */
    private static final String STORM_NODE = "psychic.ultimate.psychic_storm";
    private static final double STORM_MAX = 11.0;
    private static final int WALL_NODES = 10;

    /**
     * Rank key for the well radius, capped at WELL_MAX. The counts set streamers in the well and
     * shards thrown by the implosion.
     */
    private static final String SINGULARITY_NODE = "psychic.ultimate.singularity";
    private static final double WELL_MAX = 14.0;
    private static final int STREAMERS = 16;
    private static final int STREAMER_NODES = 12;
    private static final int IMPLODE_SHARDS = 14;

    /**
     * Keyed by caster entity id. Each value is {x, y, z, start tick, reach} as written by pinned,
     * and the map is only read and written there for astralShift.
     */
    private static final Map<Integer, double[]> BLINKS = new HashMap<>();

    /**
     * Only static routines live here, so the class is never instantiated.
     */
    private CastPsychic() {}

    /**
     * Returns false for a null or unknown key so the caller can tell nothing was drawn. p is the
     * cast's progress, fade its fade input, age the elapsed effect time, and sc the caster's
     * scale. Only warpStrike takes the style.
     */
    static boolean draw(String ability, FxStyle s, VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                        Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        if (ability == null) return false;
        switch (ability) {
        case "psychic.warp_strike" -> warpStrike(s, b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.mind_lash" -> mindLash(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.psy_pulse" -> psyPulse(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.mind_fracture" -> mindFracture(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.mindspike" -> mindspike(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.kinetic_barrier" -> kineticBarrier(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.telekinesis" -> telekinesis(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.barrier_field" -> barrierField(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.astral_shift" -> astralShift(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.cascade" -> cascade(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.cascade_burst" -> cascadeBurst(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.mind_crush" -> mindCrush(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.psychic_storm" -> psychicStorm(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.singularity" -> singularity(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.singularity_pulse" -> singularityPulse(b, eye, L, U, origin, yaw, sc, p, fade, age);
        case "psychic.singularity_implode" -> singularityImplode(b, eye, L, U, origin, yaw, sc, p, fade, age);
        default -> { return false; }
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────── Warp Strike

    static void warpStrike(FxStyle s, VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                           Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        // Every routine bails out when no client level is loaded, since all entity lookups go
        // through it.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Horizontal facing from yaw in radians: at yaw 0 this is (0, +1) on x/z.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // A negative live target id means no target, so the lookup is skipped.
        Entity te = FxAbilities.TARGET_ID_LIVE >= 0 ? level.getEntity(FxAbilities.TARGET_ID_LIVE) : null;
        // Until a target is found, the fold direction points back along the caster's facing.
        double dx = -fx, dz = -fz;
        float width = 0.6f, height = 1.8f;
        Vec3 feet;
        // The target is used only while it exists, is not removed, and is within 24 blocks of the
        // origin (576 squared). Otherwise the strike is staged 1.5 blocks ahead of the caster with
        // default body size.
        if (te != null && !te.isRemoved() && te.distanceToSqr(origin) < 24.0 * 24.0) {
            feet = te.getPosition(FxClock.subTick());
            width = te.getBbWidth();
            height = te.getBbHeight();
            // Unit horizontal vector from the foe toward the caster. Under 0.05 blocks apart, the
            // default direction is kept instead of dividing by a near-zero length.
            double dxh = origin.x - feet.x, dzh = origin.z - feet.z;
            double d = Math.sqrt(dxh * dxh + dzh * dzh);
            if (d > 0.05) { dx = dxh / d; dz = dzh / d; }
        } else {
            feet = new Vec3(origin.x + fx * 1.5, origin.y, origin.z + fz * 1.5);
        }
        // Cull box 9.5 blocks around the feet, reaching at least 3 blocks up or the foe's height
        // plus 1.5, whichever is taller.
        double r = 9.5;
        if (!FxGeometry.visible(feet.x - r, feet.y - 2.0, feet.z - r,
                feet.x + r, feet.y + Math.max(3.0, height + 1.5), feet.z + r)) return;
        float env = glare(p, fade); if (env < 0.01f) return;

        Vec3 along = new Vec3(dx, 0, dz);
        // The fold's crease sits SET_DOWN + 0.35 * sc from the foe's feet along the direction
        // toward the caster, 1.85 blocks at sc 1.
        Vec3 foldAt = new Vec3(feet.x + dx * (SET_DOWN + 0.35 * sc), feet.y, feet.z + dz * (SET_DOWN + 0.35 * sc));
        fold(b, eye, L, U, foldAt, along, sc, p, env);
        seam(b, eye, L, U, foldAt, sc, p, env);

        // The blade's sweep centre is 1.5 blocks toward the caster from a point at 55% of the
        // foe's height. Its radius grows with width, e.g. width 0.6 gives 1.8 + 0.15 = 1.95.
        Vec3 target = feet.add(0, height * 0.55, 0);
        Vec3 start = target.add(along.scale(1.5));
        float radius = 1.8f + width * 0.25f;
        cut(b, eye, L, U, start, target, along, radius, p, env);
        echo(b, eye, L, U, start, along, radius, p, age, env);
    }

    private static void fold(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 foldAt, Vec3 along, float sc, float p, float env) {
        // bow eases from 0 to 1 over the first 45% of progress, while the panel alpha fades out
        // between p 0.38 and 0.55.
        float bow = ease(Math.min(1f, p / 0.45f));
        float a = env * (1f - smooth((p - 0.38f) / 0.17f));
        if (a < 0.01f) return;
        // Each panel keeps a slant length of arc = 1.2 * step, but its footprint along the fold
        // shrinks to hinge as bow grows. The sideways zig-zag is half the leftover leg: at bow 0,
        // hinge 0.857 and arc 1.029 give amp 0.285, and at bow 1 hinge is 0 and amp reaches 0.514.
        double step = FOLD_LENGTH / PANELS;
        double hinge = step * (1.0 - bow);
        double arc = step * 1.2;
        double amp = 0.5 * Math.sqrt(Math.max(0.0, arc * arc - hinge * hinge));
        // Horizontal perpendicular to along, used to push alternate creases to opposite sides.
        double px = -along.z, pz = along.x;
        float wH = 2.1f * sc;

        Vec3[] va = new Vec3[PANELS + 1], vb = new Vec3[PANELS + 1];
        float[] rw = new float[PANELS + 1];
        int[] rc = new int[PANELS + 1];
        float[] ra = new float[PANELS + 1];
        // Creases alternate sides. Their height tapers from wH to half of it at the far end, and
        // lift raises each shorter crease by half the lost height so the panels stay centred on
        // one line.
        for (int i = 0; i <= PANELS; i++) {
            float t = i / (float) PANELS;
            double side = amp * ((i & 1) == 0 ? 1 : -1);
            double zc = hinge * i;
            double x = foldAt.x + along.x * zc + px * side;
            double z = foldAt.z + along.z * zc + pz * side;
            float ht = wH * (1f - 0.5f * t);
            double lift = foldAt.y + 0.1 + (wH - ht) * 0.5;
            va[i] = new Vec3(x, lift, z);
            vb[i] = new Vec3(x, lift + ht, z);
            rw[i] = 0.07f * sc;
            rc[i] = CREASE;
            ra[i] = 0.9f * a * (1f - 0.7f * t);
        }
        // Alternate panels use the lit colour at the bottom edge. The top edge is 70% as opaque,
        // and both fall off with distance from the crease.
        for (int i = 0; i < PANELS; i++) {
            float fa = 0.6f * a * (1f - 0.8f * i / PANELS);
            float fb = 0.6f * a * (1f - 0.8f * (i + 1) / PANELS);
            int lit = (i & 1) == 0 ? FOLD_LIT : FOLD;
            FxGeometry.quadShaded(b, eye,
                    va[i].x, va[i].y, va[i].z, lit, fa,
                    va[i + 1].x, va[i + 1].y, va[i + 1].z, lit, fb,
                    vb[i + 1].x, vb[i + 1].y, vb[i + 1].z, FOLD, fb * 0.7f,
                    vb[i].x, vb[i].y, vb[i].z, FOLD, fa * 0.7f);
        }
        // Each crease gets a soft glow four times its width at 30% alpha, drawn before the thin
        // core so the core sits on top.
        for (int i = 0; i <= PANELS; i++) {
            Vec3[] pa = { va[i], vb[i] };
            float w = rw[i];
            FxGeometry.softStrand(b, eye, L, U, pa,
                    new float[] { w * 4f, w * 4f }, new int[] { FOLD_LIT, FOLD_LIT },
                    new float[] { 0.3f * ra[i], 0.3f * ra[i] });
            FxGeometry.strand(b, eye, L, U, pa, new float[] { w, w },
                    new int[] { CREASE, CREASE }, new float[] { ra[i], ra[i] });
        }
        // One strand along all the top corners traces the fold's upper edge.
        FxGeometry.strand(b, eye, L, U, vb, rw, rc, ra);
    }

    private static void seam(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 foldAt, float sc, float p, float env) {
        // The seam lives while p is between 0.38 and 0.85. Its alpha ramps up over the first 12%
        // of that span, then falls linearly: at p 0.45, t is 0.149 and the alpha is about 0.97 *
        // env.
        float t = (p - 0.38f) / 0.47f;
        if (t <= 0f || t >= 1f) return;
        float a = env * (t < 0.12f ? t / 0.12f : (1f - (t - 0.12f) / 0.88f));
        float h = 2.3f * sc;
        int n = 5;
        Vec3[] pts = new Vec3[n];
        float[] core = new float[n], glow = new float[n];
        int[] cc = new int[n], gc = new int[n];
        float[] ca = new float[n], ga = new float[n];
        for (int i = 0; i < n; i++) {
            float k = i / (float) (n - 1);
            // sqrt of arch keeps the middle of the seam thick and pinches the ends, floored at
            // 0.15 so the top and bottom nodes never vanish.
            float depth = Math.max(0.15f, (float) Math.sqrt(arch(k)));
            pts[i] = foldAt.add(0, 0.05 + h * k, 0);
            // The core thins as t grows, from 0.19 * sc down to 0.03 * sc, while the glow keeps at
            // least half its width.
            core[i] = (0.16f * (1f - t) + 0.03f) * sc * depth;
            glow[i] = 0.75f * sc * depth * (1f - t * 0.5f);
            cc[i] = SEAM;
            gc[i] = CREASE;
            ca[i] = 0.95f * a;
            ga[i] = 0.45f * a;
        }
        FxGeometry.softStrand(b, eye, L, U, pts, glow, gc, ga);
        FxGeometry.strand(b, eye, L, U, pts, core, cc, ca);
    }

    private static void cut(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                            Vec3 start, Vec3 target, Vec3 along, float radius, float p, float env) {
        if (p < 0.14f) return;
        // The leading edge sweeps 190 degrees from ARC_START, but it is clamped at ARC_END, so it
        // reaches the end once the ease passes 150/190, about 0.79. The tail starts later at p
        // 0.3, so the two close on each other.
        float cutA = Math.min(ARC_END, ARC_START + 190f * ease(Mth.clamp((p - 0.14f) / 0.3f, 0f, 1f)));
        float tail = Math.min(ARC_END, ARC_START + 190f * ease(Mth.clamp((p - 0.3f) / 0.45f, 0f, 1f)));
        // The blade is drawn only while head and tail are at least 4 degrees apart. Once the tail
        // catches up at ARC_END it disappears.
        if (cutA - tail >= 4f) {
            arc(b, eye, L, U, start, tilted(along, 0.6), along.scale(-1), radius,
                    tail, cutA, 0.62f, CUT, CUT_CORE, env, null);
        }
        // The impact: one bright puff at the foe's chest.
        float hitT = (p - 0.19f) / 0.07f;
        // Gaussian flash centred at p 0.19 with width 0.07. At p 0.26 it is e^-1, about 0.37, and
        // it is skipped below 0.02.
        float hit = (float) Math.exp(-hitT * hitT);
        if (hit > 0.02f) {
            FxGeometry.puff(b, eye, L, U, target.x, target.y, target.z,
                    0.6f + 0.5f * hit, CUT_CORE, CUT, 0.55f * hit * env, 16);
        }
    }

    private static void echo(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 start, Vec3 along, float radius, float p, float age, float env) {
        // The echo starts at p 0.45 and ramps in over its first 20%. It shimmers with age and
        // fades out across the last 15% of progress.
        float t = (p - 0.45f) / 0.55f;
        if (t <= 0f) return;
        float glint = 0.6f + 0.4f * Mth.sin(age * 1.4f);
        float a = 0.75f * env * Math.min(1f, t / 0.2f) * glint * (1f - smooth((p - 0.85f) / 0.15f));
        if (a < 0.01f) return;
        // Alternating flags, true at even indices, given to the span strands so the echo is drawn
        // in pieces rather than as one stroke.
        boolean[] gaps = new boolean[11];
        for (int i = 0; i < gaps.length; i++) gaps[i] = (i & 1) == 0;
        // The echo leans the other way from the cut (-0.7 rad against 0.6) and sits 6% further
        // out, so the two arcs do not overlap.
        arc(b, eye, L, U, start, tilted(along, -0.7), along.scale(-1), radius * 1.06f,
                ARC_START, ARC_END, 0.4f, ECHO, CUT_CORE, a, gaps);
    }

    private static void arc(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                            Vec3 start, Vec3 spinAxis, Vec3 along, float radius,
                            float a0, float a1, float bite, int rimColor, int coreColor,
                            float alpha, boolean[] gaps) {
        // The sweep turns from `along` toward `up` around spinAxis.
        Vec3 up = spinAxis.cross(along).normalize();
        // The crescent is aimed at the middle of the swept span, and its sweep width is a1 - a0
        // degrees.
        float midAngle = (a0 + a1) * 0.5f;
        double rm = Math.toRadians(midAngle);
        Vec3 mid = along.scale(Math.cos(rm)).add(up.scale(Math.sin(rm)));

        FxGeometry.crescentBlade(b, eye, start, spinAxis, mid, radius, bite,
                a1 - a0, rimColor, 0.75f * alpha);

        Vec3[] spine = new Vec3[ARC_NODES];
        float[] core = new float[ARC_NODES], glow = new float[ARC_NODES];
        int[] cc = new int[ARC_NODES], gc = new int[ARC_NODES];
        float[] ca = new float[ARC_NODES], ga = new float[ARC_NODES];
        for (int i = 0; i < ARC_NODES; i++) {
            float k = i / (float) (ARC_NODES - 1);
            double ang = Math.toRadians(a0 + (a1 - a0) * k);
            Vec3 dir = along.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
            // Width and alpha follow arch^0.6 along the spine, fullest in the middle and floored
            // at 0.15 at the ends, so the arc tapers to points.
            float depth = Math.max(0.15f, (float) Math.pow(arch(k), 0.6));
            spine[i] = start.add(dir.scale(radius));
            core[i] = 0.09f * depth;
            glow[i] = 0.42f * depth;
            cc[i] = coreColor;
            gc[i] = rimColor;
            ca[i] = 0.95f * alpha * (0.3f + 0.7f * depth);
            ga[i] = 0.4f * alpha * depth;
        }
        FxGeometry.softStrandSpans(b, eye, L, U, spine, glow, gc, ga, gaps);
        // Without gaps the core is one continuous strand. With gaps it is drawn in spans like the
        // glow, so the breaks match.
        if (gaps == null) {
            FxGeometry.strand(b, eye, L, U, spine, core, cc, ca);
        } else {
            FxGeometry.softStrandSpans(b, eye, L, U, spine, core, cc, ca, gaps);
        }
    }

    /** The sweep axis: UP leaned sideways by rad radians. */
    private static Vec3 tilted(Vec3 along, double rad) {
        // hand is along turned a quarter turn in the horizontal plane. rad 0 gives UP, and rad 0.6
        // gives about 0.825 * UP + 0.565 * hand.
        Vec3 hand = new Vec3(-along.z, 0, along.x);
        return UP.scale(Math.cos(rad)).add(hand.scale(Math.sin(rad)));
    }

    // ──────────────────────────────────────────────────────────────── Mind Lash

    static void mindLash(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                         Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        // From the caster's own first-person view the hand point is lower and further forward
        // (1.15 up, 0.8 ahead against 1.3 and 0.35), so the lash starts inside the camera's view.
        boolean self = ownEyes(ae);
        Vec3 fwd = forward(yaw);
        Vec3 hand = origin.add(0, (self ? 1.15 : 1.3) * sc, 0).add(right(yaw).scale(0.38 * sc))
                .add(fwd.scale((self ? 0.8 : 0.35) * sc));
        Entity te = live(level, FxAbilities.TARGET_ID_LIVE);
        // The lash ends at the target's chest when one is live. Otherwise it ends LASH_REACH
        // blocks straight ahead.
        Vec3 target = te != null ? AuraProcFx.chest(te) : hand.add(fwd.scale(LASH_REACH));
        if (!seen(hand, target, 3)) return;

        Vec3 delta = target.subtract(hand);
        double reach = delta.length();
        // Under 0.3 blocks the direction cannot be normalised reliably, so nothing is drawn.
        if (reach < 0.3) return;
        Vec3 dir = delta.scale(1.0 / reach);
        // side and up complete a frame around the lash direction. The bow and ripple are offset
        // within it.
        Vec3 side = across(dir);
        Vec3 up = side.cross(dir).normalize();

        // prog and coil run over the first LASH_CRACK units. unwind runs from 5.5 to the end of
        // the STRIKE life and drives both the fade and the droop.
        float life = Fx.Archetype.STRIKE.duration;
        float lsh = LASH_CRACK;      // the lash reaches the foe here
        float seat = 5.5f;           // the lash starts to slacken here
        float prog = ease(Mth.clamp(age / lsh, 0f, 1f));
        float coil = 1f - smooth(age / lsh);            // the bow relaxes as it projects
        float unwind = smooth((age - seat) / (life - seat));
        float a = env * (1f - unwind);
        if (a < 0.01f) return;

        // The Bezier control point bows the lash up by 0.35 * reach and sideways by -0.2 * reach
        // at age 0. These relax as coil falls, then sag by 0.12 * reach as it unwinds: for reach
        // 6, that is 2.1 up and 1.2 aside at the start.
        Vec3 ctrl = hand.lerp(target, 0.5).add(up.scale(reach * (0.35 * coil - 0.12 * unwind)))
                .add(side.scale(-reach * 0.2 * coil));
        // The ripple strength is a Gaussian peaking 1 unit after the crack, at age 4.2, with width
        // 1.2.
        float wave = (age - lsh - 1.0f) / 1.2f;
        double wake = Math.exp(-wave * wave);
        int n = LASH_NODES;
        Vec3[] whip = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Only the first prog fraction of the curve is sampled, so the whip visibly grows from
            // the hand to the foe. The ripple scales with tp, so it is zero at the hand and
            // largest at the tip.
            double tp = prog * i / (double) (n - 1);
            Vec3 bp = bezier(hand, ctrl, target, tp);
            double lash = Math.sin(tp * 14.0 - age * 3.2) * 0.14 * tp * wake;
            whip[i] = bp.add(side.scale(lash));
        }
        glowLine(b, eye, L, U, whip, 0.15f * sc, 0.04f * sc,
                CUT_CORE, WHITE, MAGENTA, ROSE, 0.95f * a, 0.45f * a);

        // The CRACK: a bright snap at the foe's chest as the lash arrives.
        float cw = (age - lsh) / 0.9f;
        float crack = (float) Math.exp(-cw * cw) * env;
        if (crack > 0.02f) {
            FxGeometry.puff(b, eye, L, U, target.x, target.y, target.z,
                    0.8f * sc, WHITE, MAGENTA, 0.6f * crack, 14);
            // Two forks, one for each side, fan forward past the foe in mirror image.
            for (int side2 = -1; side2 <= 1; side2 += 2) {
                Vec3 tip = target.add(dir.scale(0.65 * sc)).add(side.scale(0.4 * side2 * sc))
                        .add(up.scale(0.15 * sc));
                FxGeometry.ribbon(b, eye, L, U, new Vec3[] {
                        target, target.lerp(tip, 0.55).add(up.scale(0.06 * sc)), tip },
                        0.12f * sc, 0.02f * sc, WHITE, ROSE, 0.95f * crack, 0.5f * crack);
            }
        }

        // Once the lash lands, a magenta and a white spiral coil around the foe.
        if (te == null || age < lsh - 0.4f) return;
        float arrive = ease(Mth.clamp((age - lsh + 0.4f) / 2.2f, 0f, 1f));
        Vec3 feet = te.getPosition(FxClock.subTick());
        float tw = Math.max(0.5f, te.getBbWidth());
        float th = te.getBbHeight();
        // The spiral's start angle faces the hand, so the coil begins on the side the lash came
        // from.
        float spin = (float) Math.atan2(hand.z - feet.z, hand.x - feet.x);
        // The coil radius is the foe's width (at least 0.5) times 0.62 plus 0.2, shrinking by up
        // to 25% as the lash unwinds.
        float rr = (tw * 0.62f + 0.2f) * (1f - 0.25f * unwind);
        double rbase = feet.y + th * 0.3;
        FxGeometry.spiralDir(b, eye, feet.x, rbase, feet.z, UP, rr,
                th * 0.5f, 1.4f, spin, 0.36f * sc, MAGENTA, 0.45f * a, 28, arrive);
        FxGeometry.spiralDir(b, eye, feet.x, rbase + 0.11 * sc, feet.z, UP, rr,
                th * 0.5f, 1.4f, spin, 0.14f * sc, WHITE, 0.95f * a, 28, arrive);
    }

    // ───────────────────────────────────────────────────────────────── Psy Pulse

    static void psyPulse(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                         Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        // The pulse is drawn on the ground under the caster.
        double gy = floorUnder(level, origin.x, origin.y, origin.z);
        // The cull edge is PULSE_REACH plus 0.6.
        double edge = 4.1;
        if (!FxGeometry.visible(origin.x - edge, gy - 1, origin.z - edge,
                origin.x + edge, gy + edge + 1, origin.z + edge)) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(ae);
        float life = Fx.Archetype.STRIKE.duration;
        // expand eases the front out over PULSE_GROW. dim fades it from then until the STRIKE life
        // ends.
        float expand = ease(Mth.clamp(age / PULSE_GROW, 0f, 1f));
        float dim = smooth((age - PULSE_GROW) / (life - PULSE_GROW));
        float a = env * (1f - dim);
        Vec3 center = new Vec3(origin.x, gy, origin.z);

        if (a > 0.01f) {
            // From the caster's own eyes the shell rises only to 0.42 rad, so it stays below the
            // camera. Otherwise it rises to 1.32 rad.
            float r = (float) (0.4 + 3.1 * expand); // 0.4 -> PULSE_REACH
            float top = self ? 0.42f : 1.32f;
            // The shell: rose outside, magenta inside, fading toward the top.
            FxGeometry.sphereBand(b, eye, center, UP, r, 0f, top, 6, 40,
                    ROSE, VIOLET, 0.55f * a, 0.1f * a);
            FxGeometry.sphereBand(b, eye, center, UP, r * 0.74f, 0f, top, 5, 32,
                    MAGENTA, VIOLET, 0.3f * a, 0.04f * a);
            // The bright leading ring at the ground.
            FxGeometry.sphereBand(b, eye, center, UP, r, 0f, 0.09f, 1, 48,
                    WHITE, ROSE, 0.95f * a, 0.55f * a);
        }

        // Struck targets surge when the front reaches them.
        List<Entity> targets = AuraProcFx.targets();
        // Target surges are worked out even when the shell itself has faded, so a late surge still
        // finishes.
        int n = Math.min(targets.size(), MAX_STRUCK);
        for (int i = 0; i < n; i++) {
            Entity e = targets.get(i);
            // Invert the front's ease to find when it reached this target's hitbox.
            double surface = Mth.clamp((SustainKit.toHitbox(e.getBoundingBox(), center)
                    - 0.4) / 3.1, 0.0, 1.0);
            float reach = PULSE_GROW * (1f - (float) Math.cbrt(1.0 - surface));
            float g = (age - reach) / PULSE_SURGE;
            // Each surge lasts PULSE_SURGE after that hit age. Outside the window the target is
            // skipped.
            if (g <= 0f || g >= 1f) continue;
            surge(b, eye, L, U, e, g, env);
        }
    }

    /** A target hit by the wave: a glowing bulge climbs up its body. */
    private static void surge(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                              Entity e, float g, float env) {
        // The surge ramps in over its first 15% and fades out over its last 35%.
        float a = env * Math.min(1f, g / 0.15f) * (1f - smooth((g - 0.65f) / 0.35f));
        if (a < 0.01f) return;
        Vec3 feet = e.getPosition(FxClock.subTick());
        float w = Math.max(0.4f, e.getBbWidth());
        float hgt = Math.max(0.5f, e.getBbHeight());
        // Seen from the entity's own eyes the bulge only climbs half way.
        float hair = ownEyes(e) ? 0.5f : 1f;
        // Body sizes are floored (width 0.4, height 0.5) so tiny entities still get a visible
        // bulge.
        float topR = w * 0.55f + 0.12f;
        float bulge = topR * 1.3f;
        float belt = Math.max(0.16f, hgt * 0.13f);
        // The belt centre climbs from half a belt above the feet to the full (or halved) height as
        // g goes 0 to 1. For height 1.8 the belt is 0.234 thick.
        Vec3 center = feet.add(0, belt * 0.5 + (hgt * hair - belt * 0.5) * g, 0);
        // Two stacked frusta, widest at the middle.
        FxGeometry.cylinder(b, eye, center.add(0, -belt, 0), center,
                topR, bulge, 20, VIOLET, WHITE, 0.08f * a, 0.85f * a);
        FxGeometry.cylinder(b, eye, center, center.add(0, belt, 0),
                bulge, topR, 20, WHITE, ROSE, 0.85f * a, 0.08f * a);
        FxGeometry.puff(b, eye, L, U, center.x, center.y, center.z,
                bulge * 1.5f, ROSE, MAGENTA, 0.3f * a, 14);
    }

    // ─────────────────────────────────────────────────────────────── Mind Fracture

    static void mindFracture(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(ae);
        Vec3 fwd = forward(yaw);
        // Without a caster entity, 1.62 * sc stands in for its eye height.
        float eyeH = ae != null ? ae.getEyeHeight() : 1.62f * sc;
        // The source is at the brow, 0.3 lower and a full block forward in first person, so the
        // crack starts in view.
        Vec3 source = origin.add(0, eyeH + (self ? -0.3 : 0.08), 0)
                .add(fwd.scale((self ? 1.0 : 0.3) * sc));
        Entity te = live(level, FxAbilities.TARGET_ID_LIVE);
        Vec3 head = te != null
                ? te.getPosition(FxClock.subTick()).add(0, te.getEyeHeight(), 0)
                : source.add(fwd.scale(7));
        // The head radius is 45% of the smaller of the target's width and height, floored at 0.32.
        // With no target it is 0.4.
        float headR = te != null ? Math.max(0.32f, Math.min(te.getBbWidth(), te.getBbHeight()) * 0.45f) : 0.4f;
        if (!seen(source, head, 3)) return;

        float life = Fx.Archetype.STRIKE.duration;
        float trace = FRACTURE_RUN;      // the crack reaches the head
        // The seed depends only on the caster and target ids, so every frame of one cast draws the
        // same jagged path.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 6151 + FxAbilities.TARGET_ID_LIVE;

        // The TRACE: a branching crack runs from the caster's brow to the foe's head.
        float ca = env * (1f - smooth((age - trace) / 3.0f));
        if (ca > 0.01f) {
            crack(b, eye, L, U, source, head, Mth.clamp(age / trace, 0f, 1f),
                    seed, sc, ca);
        }

        float sv = age - trace;
        if (sv < 0f) return;
        // inDir points from the head back toward the source. If the two coincide, the reverse of
        // facing is used.
        Vec3 inward = source.subtract(head);
        Vec3 inDir = inward.lengthSqr() < 1e-6 ? fwd.scale(-1) : inward.normalize();
        float shellR = headR * 1.15f;

        // The pressure phase runs for FRACTURE_BREAK after arrival, and the routine returns so the
        // shell and the shatter never overlap.
        if (sv < FRACTURE_BREAK) {
            // PRESSURE: a crystal shell around the head, crazing where the crack hit.
            float pf = smooth(sv / 0.4f);
            float a = env * pf;
            FxGeometry.sphereBand(b, eye, head, UP, shellR,
                    -HALF_PI, HALF_PI, 5, 18, CRYSTAL, LILAC, 0.45f * a, 0.45f * a);
            craze(b, eye, L, U, head, inDir, shellR * 1.02f,
                    ease(sv / FRACTURE_BREAK), seed, sc, a);
            return;
        }

        // FRACTURE: the shell breaks into pieces that drift, spin and fall.
        float fv = Mth.clamp((sv - FRACTURE_BREAK) / (life - trace - FRACTURE_BREAK), 0f, 1f);
        float a = env * (1f - smooth((fv - 0.35f) / 0.65f));
        shatter(b, eye, head, inDir, shellR, fv, seed, a);
    }

    /** The branching crack: a jagged spine from -> head plus two short forks. */
    private static void crack(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                              Vec3 from, Vec3 head, float revealT, int seed, float sc, float a) {
        Vec3 delta = head.subtract(from);
        double span = delta.length();
        // Spans under 0.2 blocks and unrevealed cracks draw nothing.
        if (span < 0.2 || revealT <= 0f) return;
        Vec3 dir = delta.scale(1.0 / span);
        Vec3 side = across(dir);
        Vec3 up = side.cross(dir).normalize();
        int n = CRACK_NODES;
        Vec3[] spineFull = new Vec3[n];
        // The jag amplitude grows with span but is capped at 0.55: a 5-block span gives 0.45, and
        // spans over about 6.4 blocks hit the cap.
        double amp = Math.min(0.55, 0.07 * span + 0.1);
        for (int i = 0; i < n; i++) {
            float k = i / (float) (n - 1);
            // Nodes alternate sides with magnitudes from 0.45 to 1.0 of amp, scaled by arch(k).
            // The jitter is therefore largest mid-way and vanishes at both ends, keeping the ends
            // pinned to from and head.
            double s = ((i & 1) == 0 ? 1 : -1) * (0.45 + 0.55 * hash(i, seed, 1))
                    * amp * arch(k);
            double v = (hash(i, seed, 2) - 0.5) * amp * arch(k);
            spineFull[i] = from.lerp(head, k).add(side.scale(s)).add(up.scale(v));
        }
        // Reveal the spine node by node, with the last node partially grown.
        float reach = revealT * (n - 1);
        int whole = (int) reach > n - 1 ? n - 1 : (int) reach;
        int fullN = whole + (reach > whole ? 2 : 1);
        // Fewer than two nodes cannot form a strand.
        if (fullN < 2) return;
        Vec3[] spine = new Vec3[fullN];
        System.arraycopy(spineFull, 0, spine, 0, Math.min(fullN, whole + 1));
        if (fullN > whole + 1) spine[fullN - 1] =
                spineFull[whole].lerp(spineFull[whole + 1], reach - whole);
        glowLine(b, eye, L, U, spine, 0.075f * sc, 0.06f * sc,
                WHITE, WHITE, LILAC, VIOLET, 0.95f * a, 0.45f * a);
        // Two short forks branch off the revealed part.
        for (int f = 0; f < 2; f++) {
            int i0 = 3 + f * 3;
            if (i0 >= fullN) break;
            Vec3 root = spine[i0];
            double s = f == 0 ? 1 : -1;
            Vec3 dir2 = dir.scale(0.55).add(side.scale(0.6 * s))
                    .add(up.scale(0.3 * (hash(f, seed, 3) - 0.5))).normalize();
            double fl = (0.45 + 0.35 * hash(f, seed, 4)) * sc;
            Vec3 mid = root.add(dir2.scale(fl * 0.5)).add(up.scale(0.08 * s));
            FxGeometry.ribbon(b, eye, L, U, new Vec3[] {
                            root, mid, root.add(dir2.scale(fl)) },
                    0.07f * sc, 0.015f * sc, WHITE, LILAC, 0.9f * a, 0.5f * a);
        }
    }

    /** Crazing spreading over the shell from where the crack touches it. */
    private static void craze(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                              Vec3 head, Vec3 inDir, float shellR, float revealT,
                              int seed, float sc, float a) {
        // The impact point is on the shell facing the caster, where the crack arrives.
        Vec3 point = head.add(inDir.scale(shellR));
        FxGeometry.puff(b, eye, L, U, point.x, point.y, point.z,
                0.5f * sc, WHITE, LILAC, 0.7f * a, 12);
        if (revealT < 0.02f) return;
        Vec3 side = across(inDir);
        Vec3 up = inDir.cross(side).normalize();
        // Four veins start at spread-out angles, 1.7 rad apart plus jitter, around the impact
        // point.
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.7 + hash(i, seed, 5) * 0.9;
            Vec3 t = side.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
            Vec3 bend = inDir.cross(t).normalize();
            // reachArc is an angle in radians along the sphere, 1.3 to 2.2 at full reveal. Each
            // vein node turns inDir toward t by a share of it, so every vein stays on the shell.
            double reachArc = (1.3 + 0.9 * hash(i, seed, 6)) * revealT;
            Vec3[] vein = new Vec3[6];
            for (int k = 0; k < 6; k++) {
                double step = reachArc * k / 5.0;
                // After the first node, alternate nodes wobble to opposite sides across the vein
                // so it zig-zags.
                double wob = k == 0 ? 0 : ((k & 1) == 0 ? 1 : -1)
                        * 0.12 * (0.5 + hash(k + i * 7, seed, 7));
                Vec3 dir = inDir.scale(Math.cos(step)).add(t.scale(Math.sin(step)))
                        .add(bend.scale(wob)).normalize();
                vein[k] = head.add(dir.scale(shellR));
            }
            glowLine(b, eye, L, U, vein, 0.07f * sc, 0.03f * sc,
                    WHITE, WHITE, LILAC, CRYSTAL, 0.95f * a, 0.4f * a);
        }
    }

    /** The shell breaks: pieces drift outward, spin on fixed per-piece axes and fall. */
    private static void shatter(VertexConsumer b, Vec3 eye, Vec3 head, Vec3 inDir,
                                float shellR, float fv, int seed, float a) {
        if (a < 0.01f) return;
        Vec3 side = across(inDir);
        Vec3 up = inDir.cross(side).normalize();
        int n = SHARDS_OF_MIND;
        for (int i = 0; i < n; i++) {
            // Spreads the pieces evenly around the head on a Fibonacci pattern about inDir. py
            // runs from 0.8 at i 0 to -0.8 at i 4, and 2.399963 is the golden angle.
            double py = 1.0 - 2.0 * (i + 0.5) / n;
            double rad = Math.sqrt(Math.max(0, 1 - py * py));
            double ang = i * 2.399963 + hash(i, seed, 8);
            Vec3 nrm = inDir.scale(py).add(side.scale(Math.cos(ang) * rad))
                    .add(up.scale(Math.sin(ang) * rad)).normalize();
            // Each piece spins on its own hashed axis. If the hash lands near the origin, UP is
            // used so normalising never divides by zero.
            Vec3 axis = new Vec3(hash(i, seed, 9) - 0.5, hash(i, seed, 10) - 0.5,
                    hash(i, seed, 11) - 0.5);
            axis = axis.lengthSqr() < 1e-4 ? UP : axis.normalize();
            // Spin angle grows with fv. Pieces drift outward by 0.15 to 1.55 shell radii and drop
            // by 0.35 * fv^2.
            double spin = (0.9 + 2.4 * hash(i, seed, 12)) * fv;
            double drag = shellR * (0.15 + 1.4 * ease(fv));
            Vec3 c = head.add(nrm.scale(shellR + drag)).add(0, -0.35 * fv * fv, 0);
            Vec3 t1 = across(nrm);
            shellPiece(b, eye, c, nrm, t1, nrm.cross(t1).normalize(), shellR, 0.55, axis, spin, a);
        }
    }

    /** One curved piece of the shell: a 3x3 patch of the sphere turned about its axis; rim corners glow white. */
    private static void shellPiece(VertexConsumer b, Vec3 eye, Vec3 mid, Vec3 nrm, Vec3 t1, Vec3 t2,
                                   float shellR, double half, Vec3 axis, double spin, float a) {
        int g = 3;
        Vec3[][] grid = new Vec3[g + 1][g + 1];
        for (int u = 0; u <= g; u++) {
            for (int v = 0; v <= g; v++) {
                // tan spacing places grid points at equal angles from nrm, so with half 0.55 the
                // patch spans about -0.55 to 0.55 rad in each direction on the sphere.
                double tu = Math.tan(half * (2.0 * u / g - 1.0));
                double tv = Math.tan(half * (2.0 * v / g - 1.0));
                Vec3 d = nrm.add(t1.scale(tu)).add(t2.scale(tv)).normalize();
                // Each point is taken relative to the piece's own centre, turned about the spin
                // axis, then moved to mid. The piece therefore spins in place rather than about
                // the head.
                grid[u][v] = mid.add(turn(d.scale(shellR).subtract(nrm.scale(shellR)), axis, spin));
            }
        }
        for (int u = 0; u < g; u++) {
            for (int v = 0; v < g; v++) {
                Vec3 p0 = grid[u][v];
                Vec3 p1 = grid[u + 1][v];
                Vec3 p2 = grid[u + 1][v + 1];
                Vec3 p3 = grid[u][v + 1];
                // Vertices on the grid's border glow white at 0.9 alpha. With a 3x3 grid only the
                // four inner vertices stay crystal at 0.35.
                boolean r0 = edge(u, v, g);
                boolean r1 = edge(u + 1, v, g);
                boolean r2 = edge(u + 1, v + 1, g);
                boolean r3 = edge(u, v + 1, g);
                FxGeometry.quadShaded(b, eye,
                        p0.x, p0.y, p0.z, r0 ? WHITE : CRYSTAL, (r0 ? 0.9f : 0.35f) * a,
                        p1.x, p1.y, p1.z, r1 ? WHITE : CRYSTAL, (r1 ? 0.9f : 0.35f) * a,
                        p2.x, p2.y, p2.z, r2 ? WHITE : CRYSTAL, (r2 ? 0.9f : 0.35f) * a,
                        p3.x, p3.y, p3.z, r3 ? WHITE : CRYSTAL, (r3 ? 0.9f : 0.35f) * a);
            }
        }
    }

    private static boolean edge(int u, int v, int g) {
        // True on any border row or column of a g-by-g grid, whose indices run 0 to g.
        return u == 0 || v == 0 || u == g || v == g;
    }

    // ──────────────────────────────────────────────────────────────── Mindspike

    static void mindspike(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                          Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(ae);
        Vec3 fwd = forward(yaw);
        float eyeH = ae != null ? ae.getEyeHeight() : 1.62f * sc;
        Vec3 source = origin.add(0, eyeH + (self ? -0.3 : 0.08), 0)
                .add(fwd.scale((self ? 1.0 : 0.3) * sc));
        Entity te = live(level, FxAbilities.TARGET_ID_LIVE);
        Vec3 target = te != null ? te.getPosition(FxClock.subTick()).add(0, te.getEyeHeight(), 0)
                : source.add(fwd.scale(7));
        if (!seen(source, target, 3)) return;

        Vec3 delta = target.subtract(source);
        double dist = delta.length();
        if (dist < 0.5) return;
        Vec3 along = delta.scale(1.0 / dist);
        // Seen from the target's own eyes, the lance stops short of the camera;
        // otherwise it runs through the target.
        boolean inside = ownEyes(te);
        // Seen from the target's own eyes, the lance stops up to 0.6 short of the eye. Otherwise
        // it runs past by half the target's width (0.3 with no target) plus 0.35 * sc.
        Vec3 landing = inside
                ? target.subtract(along.scale(Math.min(0.6, dist * 0.5)))
                : target.add(along.scale((te != null ? te.getBbWidth() * 0.5 : 0.3) + 0.35 * sc));
        Vec3 s0 = across(along);
        Vec3 s1 = s0.cross(along).normalize();
        // The seed depends on both ids so each caster and target pair keeps its own facets every
        // frame.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 7919 + FxAbilities.TARGET_ID_LIVE;

        // About one segment per SPIKE_SEGMENT metres.
        int n = Mth.clamp((int) Math.round(source.distanceTo(landing) / SPIKE_SEGMENT), 5, SPIKE_MAX_SEGMENTS);
        // The flash holds at 1 for the first 0.35 units, then decays as a Gaussian of width 0.9.
        float appear = (age - 0.35f) / 0.9f;
        float flash = age < 0.35f ? 1f : (float) Math.exp(-appear * appear);
        // held stays 1 until SPIKE_SHATTER, then falls linearly to 0 over SPIKE_RUN. The glowing
        // shaft's front retreats toward the source with it.
        float held = Mth.clamp(1f - (age - SPIKE_SHATTER) / SPIKE_RUN, 0f, 1f);
        // The glowing shaft, withdrawing toward the caster once the lance breaks.
        if (held > 0.02f) {
            Vec3 front = source.lerp(landing, held);
            Vec3[] shaft = { source, source.lerp(front, 0.5), front };
            float rod = (0.5f + 0.4f * flash) * sc;
            FxGeometry.softStrand(b, eye, L, U, shaft,
                    new float[] { rod * 0.6f, rod, rod * 0.8f },
                    new int[] { ROSE, MAGENTA, ROSE },
                    new float[] { (0.35f + 0.5f * flash) * env, (0.45f + 0.45f * flash) * env,
                            (0.4f + 0.5f * flash) * env });
            // The white core is drawn only while the flash lasts. Afterwards just the soft shaft
            // remains.
            if (flash > 0.02f) {
                float core = 0.05f * sc;
                FxGeometry.strand(b, eye, L, U, shaft,
                        new float[] { core, core, core }, new int[] { WHITE, WHITE, WHITE },
                        new float[] { 0.9f * flash * env, 0.9f * flash * env, 0.9f * flash * env });
            }
        }

        for (int i = 0; i < n; i++) {
            float k0 = i / (float) n;
            float k1 = (i + 1) / (float) n;
            Vec3 p0 = source.lerp(landing, k0);
            Vec3 p1 = source.lerp(landing, k1);
            // A fixed twist per segment so the crystal facets differ.
            double roll = hash(i, seed, 1) * TAU;
            Vec3 rr = s0.scale(Math.cos(roll)).add(s1.scale(Math.sin(roll)));
            float w = (0.075f + 0.035f * hash(i, seed, 3)) * sc;
            // Segments break from the far end back toward the caster.
            float shatterT = SPIKE_SHATTER + SPIKE_RUN * (1f - (k0 + k1) * 0.5f);
            if (age >= shatterT) {
                splinters(b, eye, L, U, p0, p1, along, s0, s1, w, age - shatterT,
                        i, seed, sc, env);
            } else {
                // Each intact segment is two shards from an inner apex, placed 40 to 60% along and
                // nudged off-axis, out to both ends. Overshooting the ends by 1.3 makes neighbours
                // overlap. The first segment starts exactly at the source.
                Vec3 ap = p0.lerp(p1, 0.4 + 0.2 * hash(i, seed, 2)).add(rr.scale(0.025 * sc));
                Vec3 a, c;
                if (i == 0) {
                    a = p0;
                } else {
                    a = ap.add(p0.subtract(ap).scale(1.3));
                }
                if (i == n - 1) {
                    // The tip overlaps less so the point stays sharp.
                    c = ap.add(p1.subtract(ap).scale(1.15));
                } else {
                    c = ap.add(p1.subtract(ap).scale(1.3));
                }
                FxGeometry.shard(b, eye, ap, a, w, rr, CRYSTAL, WHITE, 0.95f * env);
                FxGeometry.shard(b, eye, ap, c, w, rr, CRYSTAL, WHITE, 0.95f * env);
            }
        }

        // A glint running down the lance.
        float kf = (age - 0.3f) / 1.6f;
        if (kf > 0f && kf < 1f && kf < held) {
            Vec3 gp = source.lerp(landing, kf);
            FxGeometry.puff(b, eye, L, U, gp.x, gp.y, gp.z,
                    0.35f * sc, WHITE, ROSE, 0.8f * arch(kf) * env, 12);
        }

        // The contact flash at both ends.
        if (flash > 0.02f) {
            // When the lance stops short of the viewer's own eyes, there is no contact point to
            // flash at.
            if (!inside) {
                FxGeometry.puff(b, eye, L, U, target.x, target.y, target.z,
                        (0.7f + 0.5f * flash) * sc, WHITE, MAGENTA, 0.65f * flash * env, 16);
            }
            FxGeometry.puff(b, eye, L, U, source.x, source.y, source.z,
                    0.45f * sc, WHITE, ROSE, 0.5f * flash * env, 12);
        }
    }

    /** A broken lance segment: a short pop, then three splinters that fly out, turn and fall. */
    private static void splinters(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                                  Vec3 p0, Vec3 p1, Vec3 along, Vec3 s0, Vec3 s1,
                                  float w, float age, int index, int seed, float sc, float env) {
        // Splinters stay at full alpha for 3 units after the break, then fade over 6.
        float a = env * (1f - smooth((age - 3.0f) / 6.0f));
        if (a < 0.01f) return;
        // A pop at the segment's midpoint for the first 1.2 units, shrinking and dimming linearly.
        float born = 1.2f;
        if (age < born) {
            Vec3 burst = p0.lerp(p1, 0.5);
            float u = 1f - age / born;
            FxGeometry.puff(b, eye, L, U, burst.x, burst.y, burst.z,
                    (0.30f + 0.25f * u) * sc, WHITE, ROSE, 0.60f * u * env, 10);
        }
        double len = p0.distanceTo(p1);
        // Outward drift, tumble and spread all share one ease over 6 units, so every splinter
        // settles at the same time.
        float k = ease(Mth.clamp(age / 6.0f, 0f, 1f));
        for (int s = 0; s < SPLINTERS; s++) {
            // index * 3 + s gives each splinter across the whole lance its own hash id.
            int id = index * 3 + s;
            double ang = hash(id, seed, 4) * TAU;
            Vec3 out = s0.scale(Math.cos(ang)).add(s1.scale(Math.sin(ang)));
            double local = 0.35 + 0.65 * hash(id, seed, 5);
            double d = local * sc * k;
            // The three splinters sit at 1/6, 1/2 and 5/6 of the segment. Each is pushed out along
            // its hashed direction, slightly forward, and falls by 0.012 * age^2.
            Vec3 center = p0.lerp(p1, (s + 0.5) / 3.0)
                    .add(out.scale(d))
                    .add(along.scale(0.15 * d))
                    .add(0, -0.012 * age * age, 0);
            // The splinter's long axis starts along the lance and tumbles about its outward
            // direction by up to 1.5 to 4.5 rad.
            Vec3 m0 = turn(along, out, (1.5 + 3.0 * hash(id, seed, 6)) * k);
            double capsuleLen = len * (0.45 + 0.3 * hash(id, seed, 7)) * 0.5;
            FxGeometry.shard(b, eye, center.subtract(m0.scale(capsuleLen)),
                    center.add(m0.scale(capsuleLen)), w * 0.6f, out, CRYSTAL, WHITE, 0.9f * a);
        }
    }

    // ─────────────────────────────────────────────────────────── Kinetic Barrier

    /** Kinetic Barrier: a shell of hexagonal plates builds up around the caster from
     * the bottom, then falls away plate by plate. */
    static void kineticBarrier(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                           Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade); if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(ae);
        // Without a caster entity, a 1.8 by 0.6 body scaled by sc is assumed.
        float h = ae != null ? ae.getBbHeight() : 1.8f * sc;
        float w = ae != null ? ae.getBbWidth() : 0.6f * sc;
        // The shell radius is half the larger body dimension plus 0.55 * sc: 0.9 + 0.55 = 1.45 for
        // a 1.8-tall caster at sc 1.
        float r = Math.max(h, w) * 0.5f + 0.55f * sc; // shell envelopes the caster
        Vec3 c = origin.add(0, h * 0.5, 0);
        if (!FxGeometry.visible(c.x - r - 1, c.y - r - 1, c.z - r - 1,
                c.x + r + 1, c.y + r + 1, c.z + r + 1)) return;

        float nodeEdge = r * 0.33f;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 3571 + 9;
        // The backing band fades in over SHELL_RAISE and out between ages 17 and 25.
        float shell = env * smooth(age / SHELL_RAISE) * (1f - smooth((age - 17f) / 8f));
        if (shell > 0.01f) {
            // From the caster's own eyes only the lower part of the shell is drawn.
            FxGeometry.sphereBand(b, eye, c, UP, r * 0.97f, -HALF_PI, self ? -0.35f : HALF_PI,
                    6, 24, VIOLET, LILAC, 0.3f * shell, 0.3f * shell);
        }
        for (int i = 0; i < SHELL_TILES; i++) {
            // t runs from about +0.97 at the first plate down to -0.97 at the last. Plates with t
            // above -0.3 are skipped in first person.
            double t = 1.0 - 2.0 * (i + 0.5) / SHELL_TILES; // Fibonacci sphere
            if (self && t > -0.3) continue; // keep plates out of the caster's own view
            double rad = Math.sqrt(Math.max(0, 1 - t * t));
            double ang = i * 2.399963;
            Vec3 nrm = new Vec3(Math.cos(ang) * rad, t, Math.sin(ang) * rad);
            // Arrival time scales with height: the lowest plate (t -0.97) seats near age 0.05 and
            // the top one near 2.95.
            float arrive = SHELL_RAISE * (float) (t + 1.0) * 0.5f; // plates arrive bottom first
            float appear = ease(Mth.clamp((age - arrive) / 1.2f, 0f, 1f));
            if (appear <= 0f) continue;
            // Each plate leaves at its own hashed moment between ages 17 and 24, over 1.5 units,
            // so the shell comes apart piece by piece.
            float gone = smooth((age - 17f - 7f * hash(i, seed, 1)) / 1.5f);
            float na = env * appear * (1f - gone);
            if (na < 0.01f) continue;
            // Gaussian spark peaking 0.7 after the plate starts arriving, width 0.7.
            float d = (age - arrive - 0.7f) / 0.7f;
            float spark = (float) Math.exp(-d * d); // flash as the plate seats
            // A brightness wave that travels around and up the shell over time.
            float wave = 0.5f + 0.5f * Mth.sin((float) (Math.atan2(nrm.z, nrm.x) + t * 3) - age * 0.55f);
            // Plates grow from 55% to full size as they appear, and shrink by 40% as they leave.
            float en = nodeEdge * (0.55f + 0.45f * appear) * (1f - 0.4f * gone);
            Vec3 nc = c.add(nrm.scale(r));
            Vec3 t1 = across(nrm);
            FxGeometry.plate(b, eye, nc, nrm, t1, en, 0.04f * sc, 0.04f * sc, 6, LILAC, WHITE,
                    (0.55f + 0.25f * spark + 0.1f * wave) * na);
            Vec3[] rim = FxGeometry.plateRim(nc, nrm, t1, en, 6);
            edgeLine(b, eye, L, U, rim, 0.14f * sc, ROSE,
                    (0.65f + 0.3f * spark) * na);
        }
    }

    // ─────────────────────────────────────────────────────────────── Telekinesis

    /** Telekinesis: streaks seize the foe, light lifts it off the ground, chips of
     * ground orbit it, and a twisted tether runs from the caster's palm. */
    static void telekinesis(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                            Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        boolean self = ownEyes(level.getEntity(FxAbilities.ANCHOR_ID_LIVE));
        Vec3 fwd = forward(yaw);
        // The palm sits to the right of the caster, lower and further forward in first person.
        Vec3 palm = origin.add(0, (self ? 1.1 : 1.4) * sc, 0).add(right(yaw).scale(0.4 * sc))
                .add(fwd.scale((self ? 0.85 : 0.4) * sc));
        Entity te = live(level, FxAbilities.TARGET_ID_LIVE);
        Vec3 feet = te != null ? te.getPosition(FxClock.subTick()) : origin.add(fwd.scale(4));
        float tw = te != null ? Math.max(0.5f, te.getBbWidth()) : 0.6f;
        float th = te != null ? Math.max(0.6f, te.getBbHeight()) : 1.8f;
        // The cull box runs from the palm to the top of the foe, padded by the foe's width plus
        // 2.5.
        if (!seen(palm, feet.add(0, th, 0), tw + 2.5)) return;
        // The foe counts as grounded only when ground is found and its feet are at most AIRBORNE
        // above it. Otherwise the floor is taken 0.9 below the feet and no chips are torn up.
        double ground = SustainKit.groundNear(level, feet.x, feet.y, feet.z);
        boolean grounded = !Double.isNaN(ground) && feet.y - ground <= AIRBORNE;
        double floor = grounded ? Math.min(feet.y, ground) : feet.y - 0.9;
        float life = Fx.Archetype.NOVA.duration;
        // release runs from GRIP_LET_GO to the end of the NOVA life. It fades the lift and tether
        // and makes the tether droop.
        float release = smooth((age - GRIP_LET_GO) / (life - GRIP_LET_GO));
        float a = env * smooth(age / 1.2f) * (1f - release);
        int seed = FxAbilities.TARGET_ID_LIVE * 4099 + 17;
        Vec3 chest = feet.add(0, th * 0.55, 0);
        // seize and chip run their own fades from env. lift and the tether share the gripping
        // alpha a.
        seize(b, eye, L, U, chest, tw, age, seed, sc, env, ownEyes(te));
        lift(b, eye, L, U, feet, floor, tw, sc, age, seed, a);
        if (grounded) {
            for (int i = 0; i < CHIPS; i++) {
                chip(b, eye, L, U, feet, floor, tw, th, i, seed, sc, age, env);
            }
        }
        tether(b, eye, L, U, palm, chest, sc, age, release, a);
    }

    /** Streaks close in on the foe from all around, then clench in a flash. */
    private static void seize(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 chest,
                              float wide, float age, int seed, float sc, float env, boolean inside) {
        // t is measured in SEIZE lengths. Nothing is drawn once the seize is over.
        float t = age / SEIZE;
        if (t >= 1f) return;
        float a = env * (1f - smooth((t - 0.6f) / 0.4f));
        // Streaks end at skin, just outside half the foe's width.
        double skin = wide * 0.5 + 0.15;
        for (int j = 0; j < SEIZE_STROKES; j++) {
            // Directions use the golden angle around the foe. Elevation runs (hash - 0.4) * 1.5,
            // about -0.6 to 0.9 rad, so more streaks come from above.
            double az = j * 2.399963 + hash(j, seed, 1) * 0.8;
            double el = (hash(j, seed, 2) - 0.4) * 1.5;
            Vec3 dir = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            double far = skin + (1.5 + 0.7 * hash(j, seed, 3)) * sc;
            // Heads reach the skin by t 0.55. Tails start at t 0.15 and arrive by t 0.75. Once a
            // streak's length drops under 0.06 it is skipped.
            double head = far + (skin - far) * ease(Math.min(1f, t / 0.55f));
            double tail = far + (skin - far) * ease(Mth.clamp((t - 0.15f) / 0.6f, 0f, 1f));
            if (tail - head < 0.06) continue;
            Vec3 from = chest.add(dir.scale(tail));
            Vec3 to = chest.add(dir.scale(head));
            Vec3[] pts = { from, from.lerp(to, 0.5).add(across(dir).scale(0.12 * sc)), to };
            glowLine(b, eye, L, U, pts, 0.04f * sc, 0.15f * sc,
                    LILAC, WHITE, VIOLET, MAGENTA, 0.95f * a, 0.45f * a);
        }
        // Seen from the foe's own eyes, the clench flash would fill the view, so it is skipped.
        if (inside) return;
        float d = (t - 0.55f) / 0.18f;
        float clench = (float) Math.exp(-d * d) * env;
        if (clench > 0.02f) {
            FxGeometry.puff(b, eye, L, U, chest.x, chest.y, chest.z, (float) (skin + 0.5) * 1.4f,
                    WHITE, MAGENTA, 0.55f * clench, 16);
        }
    }

    /** Pulsing light columns between the ground and the lifted foe's feet. */
    private static void lift(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 feet, double floor,
                             float wide, float sc, float age, int seed, float alpha) {
        // Columns are drawn only when the feet are at least 0.12 above the floor.
        double gap = feet.y - floor;
        if (gap < 0.12 || alpha < 0.01f) return;
        for (int j = 0; j < LIFT_STREAKS; j++) {
            double az = j * 2.399963 + hash(j, seed, 10);
            double r = wide * (0.15 + 0.35 * hash(j, seed, 11));
            double x = feet.x + Math.cos(az) * r;
            double z = feet.z + Math.sin(az) * r;
            // Each column's pulse position cycles through 0 to 1, advancing 0.45 per age unit with
            // a hashed offset.
            float run = (age * 0.45f + hash(j, seed, 12)) % 1f;
            Vec3[] pts = new Vec3[5];
            float[] cw = new float[5];
            float[] gw = new float[5];
            int[] cc = new int[5];
            int[] gc = new int[5];
            float[] ca = new float[5];
            float[] ga = new float[5];
            for (int n = 0; n < 5; n++) {
                float k = n / 4f;
                // The pulse brightens and widens the nodes near run, as a Gaussian over a quarter
                // of the column.
                float q = (k - run) / 0.25f;
                float pulse = (float) Math.exp(-q * q);
                pts[n] = new Vec3(x, floor + 0.05 + (gap - 0.05) * k, z);
                cw[n] = (0.07f + 0.05f * pulse) * sc;
                gw[n] = cw[n] * 4f;
                cc[n] = FxGeometry.lerpColor(LILAC, WHITE, pulse);
                gc[n] = MAGENTA;
                // Both alphas rise toward the top, so the light is strongest near the feet it
                // holds up.
                ca[n] = alpha * (0.55f + 0.4f * pulse) * (0.4f + 0.6f * k);
                ga[n] = 0.4f * alpha * (0.4f + 0.6f * k);
            }
            FxGeometry.softStrand(b, eye, L, U, pts, gw, gc, ga);
            FxGeometry.strand(b, eye, L, U, pts, cw, cc, ca);
        }
    }

    /** One chip of ground torn up to orbit the foe, trailing a short ribbon. */
    private static void chip(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 feet, double floor,
                             float wide, float tall, int i, int seed, float sc, float age, float env) {
        float h = hash(i, seed, 6);
        // Each chip appears at its own hashed delay after CHIP_RIP. It fades out between
        // GRIP_LET_GO + 1.5 and + 4.5.
        float shown = Mth.clamp((age - CHIP_RIP - 0.8f * h) / 0.5f, 0f, 1f);
        float a = env * shown * (1f - smooth((age - GRIP_LET_GO - 1.5f) / 3f));
        if (a < 0.01f) return;
        Vec3 c = chipAt(feet, floor, wide, tall, i, seed, age);
        float size = (0.11f + 0.11f * hash(i, seed, 8)) * sc;
        // The trail samples the same path 0.7 and 1.4 units earlier. It is drawn only when the
        // chip has moved more than 0.1 blocks over that time.
        Vec3 back = chipAt(feet, floor, wide, tall, i, seed, age - 0.7f);
        Vec3 last = chipAt(feet, floor, wide, tall, i, seed, age - 1.4f);
        if (c.distanceToSqr(last) > 0.01) {
            FxGeometry.ribbon(b, eye, L, U, new Vec3[] { c, back, last }, size * 1.5f, 0.02f,
                    ROSE, VIOLET, 0.6f * a, 0f);
        }
        FxGeometry.puff(b, eye, L, U, c.x, c.y, c.z, size * 2.4f, LILAC, VIOLET, 0.3f * a, 12);
        // The boulder's shape seed and spin are fixed per chip. Its turn angle grows with age.
        FxGeometry.boulder(b, eye, c, size, size * 0.7f, size * 0.85f, 0.35f, seed * 31L + i,
                h * TAU + age * (0.25 + 0.35 * hash(i, seed, 7)), CHIP, CHIP_DARK, 0.9f * a);
    }

    /** Where a chip is at time t: torn up from the floor, orbiting, and dropping after the release. */
    private static Vec3 chipAt(Vec3 feet, double floor, float wide, float tall, int i, int seed, float t) {
        float h1 = hash(i, seed, 6);
        float h2 = hash(i, seed, 7);
        float h3 = hash(i, seed, 8);
        float h4 = hash(i, seed, 9);
        // rip eases over 2.4 units once the chip's delayed start passes.
        float rip = ease(Mth.clamp((t - CHIP_RIP - 0.8f * h1) / 2.4f, 0f, 1f));
        // The orbit turns at 0.16 to 0.28 rad per unit. Clamping t at 0 keeps earlier trail
        // samples from winding backward.
        double az = i * 2.399963 + h1 * 0.9 + (0.16 + 0.12 * h2) * Math.max(0f, t);
        double rest = wide * 0.5 + 0.3 + 0.5 * h2;
        // The radius moves from a rest ring at the foe's edge out to an orbit ring as rip grows.
        double r = rest + (wide * 0.6 + 0.4 + 0.45 * h3 - rest) * rip;
        double hang = feet.y - 0.1 + (tall * 0.5 + 0.25) * h4;
        // Height rises from 0.1 above the floor to a hashed hang height between the feet and just
        // over mid-body.
        double y = floor + 0.1 + (hang - floor - 0.1) * rip;
        float drop = t - GRIP_LET_GO;
        // After release the chip falls as 0.035 * drop^2, 0.315 blocks after 3 units, and never
        // below 0.1 above the floor.
        if (drop > 0f) {
            y = Math.max(floor + 0.1, y - 0.035 * drop * drop);
        }
        return new Vec3(feet.x + Math.cos(az) * r, y, feet.z + Math.sin(az) * r);
    }

    /** Two twisted ribbons from the palm to the held foe; they sag as the grip lets go. */
    private static void tether(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 palm, Vec3 hold,
                               float sc, float age, float release, float a) {
        if (a < 0.01f) return;
        Vec3 span = hold.subtract(palm);
        double length = span.length();
        if (length < 0.3) return;
        // The ribbons grow from the palm over the first 2 units, since every sample's t is scaled
        // by reveal.
        float reveal = ease(Mth.clamp(age / 2f, 0f, 1f));
        Vec3 dir = span.scale(1.0 / length);
        Vec3 s1 = across(dir);
        Vec3 s2 = s1.cross(dir).normalize();
        for (int j = 0; j < 2; j++) {
            Vec3[] pts = new Vec3[12];
            for (int n = 0; n < 12; n++) {
                double t = reveal * n / 11.0;
                // The twist turns 2 rad per block of length and rolls with age. The second ribbon
                // is offset by pi so the pair winds opposite each other.
                double twist = t * length * 2.0 - age * 0.9 + j * Math.PI;
                // The twist radius peaks mid-span and tapers to 0.03 at the ends, where the
                // ribbons meet.
                double r = 0.16 * sc * arch((float) t) + 0.03;
                // While held, the middle bows 0.25 upward. Fully released, it sags to 0.45 below
                // the straight line.
                double sag = (0.25 - 0.7 * release) * Math.sin(Math.PI * t);
                pts[n] = palm.lerp(hold, t).add(0, sag, 0).add(s1.scale(Math.cos(twist) * r))
                        .add(s2.scale(Math.sin(twist) * r));
            }
            FxGeometry.ribbon(b, eye, L, U, pts, 0.14f * sc, 0.08f * sc, ROSE, LILAC, 0.85f * a, 0.7f * a);
        }
    }

    // ────────────────────────────────────────────────────────────── Mind Crush

    /** Mind Crush: two faceted slabs swing in and slam shut on the foe's head, hold,
     * then part; beams burst from the head after the slam. */
    private static void mindCrush(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                                  Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade); if (env < 0.01f) return;
        Vec3 fwd = forward(yaw);
        Entity te = live(level, FxAbilities.TARGET_ID_LIVE);
        // The slabs close on the target's eye height, or on a point 4 blocks ahead and 1.6 up when
        // there is none.
        Vec3 chest = te != null ? te.getPosition(FxClock.subTick()).add(0, te.getEyeHeight(), 0)
                : origin.add(fwd.scale(4)).add(0, 1.6, 0);
        float tw = te != null ? Math.max(0.5f, te.getBbWidth()) : 0.6f;
        float th = te != null ? te.getBbHeight() : 1.8f;
        if (!FxGeometry.visible(chest.x - 6, chest.y - 4, chest.z - 6,
                chest.x + 6, chest.y + 4, chest.z + 6)) return;
        double sx = chest.x - origin.x, sz = chest.z - origin.z;
        double sd = Math.sqrt(sx * sx + sz * sz);
        // Horizontal direction from caster to foe, falling back to facing when the two are within
        // 0.001 blocks.
        Vec3 inDir = sd > 1e-3 ? new Vec3(sx / sd, 0, sz / sd) : fwd;
        Vec3 side = new Vec3(-inDir.z, 0, inDir.x);
        float life = Fx.Archetype.NOVA.duration;
        float slamT = CRUSH_SHUT;
        float releaseT = 11f; // the hold ends here
        // Slab radius is 0.42 of the height capped at 2.6, floored at 0.5, plus 0.15. A 1.8-tall
        // foe gives 0.756 + 0.15, about 0.91.
        float r = Math.max(0.5f, Math.min(th, 2.6f) * 0.42f) + 0.15f; // slab face radius
        double gapRest = tw * 0.5 + 0.08; // resting gap, just off the foe
        float seekT = CRUSH_SWING;
        float spread = ease(Mth.clamp(age / seekT, 0f, 1f));
        // Slam: a cubic ease shuts the slabs between seekT and slamT.
        float sq = Mth.clamp((age - seekT) / (slamT - seekT), 0f, 1f);
        sq = sq * sq * sq;
        float brk = smooth((age - releaseT) / (life - releaseT));
        // The starting gap shrinks from 4.4 to 2.4 beyond rest as the slabs spread in. For width
        // 0.6, rest is 0.38 and the slam starts from 2.78.
        double srcGap = gapRest + 4.4 - 2.0 * spread;
        double gap;
        // Three states: closing while sq < 1, then a 6% shudder at rest until the hold ends at 11,
        // then parting by up to 1.4 blocks as brk grows.
        if (sq < 1f) gap = srcGap + (gapRest - srcGap) * sq;
        else if (brk <= 0f) gap = gapRest * (1.0 - 0.06 * Math.abs(Mth.sin(age * 2.6f)));
        else gap = gapRest + 1.4 * brk;
        float a = env * smooth(age / 1.2f) * (1f - brk);
        if (a > 0.01f) {
            // The grip axis starts leaned 2.4 rad from vertical toward the foe and turns upright
            // as spread reaches 1.
            double wind = (1f - spread) * 2.4; // the slabs turn upright as they swing in
            Vec3 gripAxis = UP.scale(Math.cos(wind)).add(inDir.scale(Math.sin(wind)));
            // The slabs sit on opposite sides, each facing the chest, 0.08 beyond the gap.
            for (int side2 = -1; side2 <= 1; side2 += 2) {
                Vec3 center = chest.add(side.scale(side2 * (gap + 0.08)));
                Vec3 face = side.scale(-side2);
                slab(b, eye, L, U, center, face, gripAxis, r, a);
            }
        }
        // The burst after the slam.
        float gt = (age - slamT) / 5f;
        if (gt > 0f && gt < 1f) {
            squirt(b, eye, L, U, chest, side, inDir, gt, te != null ? te.getId() : 7, sc, env);
        }
    }

    /** One crush slab: a soft glow, a faceted plate and a bright rim. */
    private static void slab(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 c, Vec3 face, Vec3 axis, float r, float alpha) {
        FxGeometry.puff(b, eye, L, U, c.x, c.y, c.z, r * 1.4f, MAGENTA, VIOLET, 0.3f * alpha, 16);
        FxGeometry.plate(b, eye, c, face, axis, r, 0.06f, 0.38f * r, 6,
                LILAC, WHITE, 0.85f * alpha);
        edgeLine(b, eye, L, U, FxGeometry.plateRim(c, face, axis, r, 6),
                0.08f, WHITE, 0.95f * alpha);
    }

    /** The burst: zig-zag beams shoot out of the head in the plane between the slabs. */
    private static void squirt(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                               Vec3 chest, Vec3 axis, Vec3 inDir, float gt, int seed, float sc, float env) {
        // Everything in the burst fades with left. The central flash fades with its square, so it
        // dies first.
        float left = 1f - gt;
        FxGeometry.puff(b, eye, L, U, chest.x, chest.y, chest.z,
                (0.9f - 0.4f * gt) * sc, WHITE, MAGENTA, 0.7f * left * left * env, 16);
        int beams = 7;
        for (int i = 0; i < beams; i++) {
            double ang = hash(i, seed, 1) * TAU;
            // Beams point in the plane of UP and inDir, between the slabs. deco is perpendicular
            // to both the beam and the slab axis and carries the zig-zag.
            Vec3 dir = UP.scale(Math.sin(ang)).add(inDir.scale(Math.cos(ang)));
            Vec3 deco = dir.cross(axis).normalize();
            // Beams reach full length by gt 0.625, at 0.6 to 1.3 times 2.4 * sc.
            double len = (0.5 + 1.9 * ease(Math.min(1f, gt * 1.6f)))
                    * (0.6 + 0.7 * hash(i, seed, 2)) * sc;
            Vec3[] beam = new Vec3[5];
            for (int k = 0; k < 5; k++) {
                // The three inner nodes zig-zag by 6% of the length, while both ends stay on the
                // beam line.
                double sag = (k == 0 || k == 4) ? 0 : ((k & 1) == 0 ? 1 : -1) * 0.06 * len;
                beam[k] = chest.add(dir.scale(len * k / 4.0)).add(deco.scale(sag));
            }
            glowLine(b, eye, L, U, beam, 0.13f * sc, 0.026f * sc,
                    WHITE, CUT_CORE, ROSE, MAGENTA, 0.95f * left * env, 0.45f * left * env);
        }
    }

    // ───────────────────────────────────────────────────────────── Barrier Field

    /** Barrier Field: a canopy spreads overhead and a bell of light lowers over each
     * nearby ally, sealing at their feet. */
    static void barrierField(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade); if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        float h = ae != null ? ae.getBbHeight() : 1.8f * sc;
        double rho = FIELD_REACH;
        // The canopy floats 1.7 * sc above the caster's head.
        double domeY = origin.y + h + 1.7 * sc; // canopy overhead
        double box = 7.0;
        if (!FxGeometry.visible(origin.x - box, origin.y - 2, origin.z - box,
                origin.x + box, domeY + 2, origin.z + box)) return;

        float life = Fx.Archetype.WARD.duration;
        // The field deploys over 4 units and withdraws from age 18 to the end of the WARD life.
        float deployT = 4f;
        float withdraw = 18f;
        float appear = ease(Mth.clamp(age / deployT, 0f, 1f));
        float leave = smooth((age - withdraw) / (life - withdraw));
        float a = env * (1f - leave);
        if (a < 0.01f) return;

        // ── the canopy: a shallow cap of a sphere twice the field's radius ──
        double r = rho * appear;
        if (r > 0.1) {
            // The canopy is a cap of a sphere of radius 2r from 60 degrees up to the top. Its
            // centre sits 0.866 * 2r below domeY, so the cap's rim lands at domeY with radius
            // exactly r, matching the ring, and its apex is 0.134 * 2r higher.
            float sphere = (float) (r * 2.0);
            FxGeometry.sphereBand(b, eye, new Vec3(origin.x, domeY - sphere * 0.866, origin.z), UP,
                    sphere, 1.0472f, HALF_PI, 4, 48,
                    ROSE, LILAC, 0.5f * a, 0.14f * a);
            FxGeometry.ring(b, eye, origin.x, domeY, origin.z, (float) r,
                    0.32f * sc, WHITE, 0.8f * a, 56);
            // A brief stem from the caster's head up to the canopy's apex.
            float apex = a * (1f - smooth((age - 4f) / 4f));
            if (apex > 0.01f) {
                Vec3 caster = origin.add(0, h + 0.1, 0);
                Vec3 cap = new Vec3(origin.x, domeY + sphere * 0.134, origin.z);
                FxGeometry.ribbon(b, eye, L, U, new Vec3[] { caster, caster.lerp(cap, 0.5), cap },
                        0.30f * sc, 0.12f * sc, WHITE, ROSE, 0.85f * apex, 0.6f * apex);
            }
        }

        // ── the bells ──
        List<LivingEntity> allies = alliesNear(level, ae, origin, rho);
        for (int i = 0; i < allies.size(); i++) {
            bell(b, eye, allies.get(i), i, domeY, age, a);
        }
    }

    /** One ally's bell: a cylinder with a dome on top, lowered from the canopy onto
     * the ally, with a brief seal disc at their feet. */
    private static void bell(VertexConsumer b, Vec3 eye, LivingEntity ally, int index, double domeY,
                             float age, float a) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 feet = ally.getPosition(FxClock.subTick());
        float w = Math.max(0.6f, ally.getBbWidth());
        float h = ally.getBbHeight();
        // The bell's radius follows the ally's width (at least 0.6), and its tube is 72% of height
        // plus 0.3.
        float canopyR = w * 0.7f + 0.3f;
        float tube = (h + 0.3f) * 0.72f;
        // Bells deploy 0.35 apart by index, nearest ally first. The stagger stops growing after
        // the seventh, so deploy times run 2.5 to 4.6.
        float deploy = 2.5f + 0.35f * Math.min(index, 6);
        float rt = ease(Mth.clamp((age - deploy) / 3.5f, 0f, 1f));
        if (rt <= 0f) return;
        // The bell starts high enough that its dome top touches the canopy, but never below the
        // ally's feet, then lowers onto them as rt grows.
        double reach = Math.max(feet.y, domeY - tube - canopyR);
        Vec3 hook = new Vec3(feet.x, reach + (feet.y - reach) * rt, feet.z);
        // The seal disc fades in 3.2 to 4.0 units after deploy and fades out between 6 and 12.
        float seal = smooth((age - deploy - 3.2f) / 0.8f) *
                (1f - smooth((age - deploy - 6.0f) / 6.0f));
        if (seal > 0.01f) {
            FxGeometry.disc(b, eye, feet.add(0, 0.04, 0), UP, canopyR * 1.3f, 20,
                    WHITE, ROSE, 0.75f * seal * a, 0f);
        }
        // For the local player in first person, only the seal at their feet is drawn.
        if (ally == mc.player && SelfView.hidden(mc, ally)) return;
        Vec3 skirt = hook.add(0, tube, 0);
        FxGeometry.cylinder(b, eye, hook, skirt, canopyR, canopyR, 22,
                ROSE, LILAC, 0.60f * a, 0.18f * a);
        FxGeometry.sphereBand(b, eye, skirt, UP, canopyR, 0f, HALF_PI, 3, 22,
                LILAC, WHITE, 0.18f * a, 0.35f * a);
    }

    // ────────────────────────────────────────────────────────────── Astral Shift

    /** Astral Shift: a rift opens at the departure and the arrival point, with a
     * tunnel of strands streaming between them during the jump. */
    private static void astralShift(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                                    Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        int id = FxAbilities.ANCHOR_ID_LIVE;
        // Current game time in ticks with the partial tick, compared against each pin's start
        // time.
        double now = (double) level.getGameTime() + FxClock.subTick();
        // The horizontal jump distance: rank reach flattened by the caster's pitch.
        double reach = rankReach(id, ASTRAL_NODE, 5.0, 1.0)
                * Math.cos(FxAbilities.ANCHOR_PITCH_LIVE);
        // The first frame of a cast pins the origin and reach, so later frames keep the same gates
        // even though the caster moves.
        double[] pin = pinned(BLINKS, id, origin, reach, now, age);
        Vec3 cast = new Vec3(pin[0], pin[1], pin[2]);
        Vec3 fwd = forward(yaw);
        // The local caster's pin is taken after the jump, other casters' before it.
        boolean self = mc.player != null && mc.player.getId() == id;
        // For the local player the pin is the arrival point, and departure is found by stepping
        // back. For others the pin is the departure point.
        Vec3 depart = self ? cast.subtract(fwd.scale(pin[4])) : cast;
        Vec3 arrive = self ? cast : cast.add(fwd.scale(pin[4]));
        Entity ae = level.getEntity(id);
        float h = ae != null ? ae.getBbHeight() : 1.8f * sc;
        if (!seen(depart, arrive.add(0, h + 1, 0), 2)) return;

        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Each gate is the caster's height plus 0.6 * sc tall and 0.6 * sc wide.
        double rh = h + 0.6 * sc;
        double rw = 0.6 * sc;
        // The tunnel spans chest height between the two gates.
        Vec3 from = depart.add(0, h * 0.5 + 0.05, 0).add(fwd.scale(0.25 * sc));
        Vec3 to = arrive.add(0, h * 0.5 + 0.05, 0).subtract(fwd.scale(0.35 * sc));

        tunnel(b, eye, L, U, from, to, side, rh, rw, sc, age, env);
        // Each gate flashes once more later, the departure near age 6.1 and the arrival near 8.1.
        float wakeA = (age - 6.1f) / 0.8f;
        float wakeB = (age - 8.1f) / 0.8f;
        // The departure rift opens over the first unit and shuts between 1.5 and 6. The arrival
        // opens 0.5 to 2 and shuts 3 to 8, so it outlasts the departure.
        rift(b, eye, L, U, from, side, rh, rw, ease(Mth.clamp(age, 0f, 1f)),
                1f - smooth((age - 1.5f) / 4.5f),
                (float) Math.exp(-wakeA * wakeA), age, env);
        rift(b, eye, L, U, to, side, rh, rw, ease(Mth.clamp((age - 0.5f) / 1.5f, 0f, 1f)),
                1f - smooth((age - 3f) / 5f),
                (float) Math.exp(-wakeB * wakeB), age, env);
    }

    /** One gate: a lens-shaped tear that opens, shrinks shut, and flashes once later. */
    private static void rift(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 gate, Vec3 side, double rh, double rw,
                             float open, float shut, float flash, float age, float env) {
        if (flash > 0.02f) {
            FxGeometry.puff(b, eye, L, U, gate.x, gate.y, gate.z,
                    0.8f * flash, WHITE, MAGENTA, 0.7f * flash * env, 14);
        }
        // The tear is skipped before it opens or once it is nearly shut. The late flash above is
        // still drawn.
        if (open <= 0f || shut <= 0.02f) return;
        // Shutting shrinks the height fully, but the width only to 40%, on top of the opening's
        // scale.
        double hh = rh * shut;
        double hw = rw * open * (0.4 + 0.6 * shut);
        Vec3[] left = new Vec3[RIFT_NODES];
        Vec3[] right = new Vec3[RIFT_NODES];
        Vec3[] mid = new Vec3[RIFT_NODES];
        for (int i = 0; i < RIFT_NODES; i++) {
            float v = i / 10f;
            // arch^0.75 gives the lens outline, pointed at top and bottom. A small age-driven sway
            // ripples the edges.
            double swell = Math.pow(arch(v), 0.75);
            double sway = hw * swell + Math.sin(age * 1.7 + v * 9.0) * 0.04 * swell;
            Vec3 base = gate.add(0, (v - 0.5) * hh, 0);
            mid[i] = base;
            left[i] = base.subtract(side.scale(sway));
            right[i] = base.add(side.scale(sway));
        }
        // Each strip runs from an edge node to the centre line, violet outside and deep at the
        // middle.
        for (int i = 0; i < RIFT_NODES - 1; i++) {
            riftFill(b, eye, left[i], mid[i], mid[i + 1], left[i + 1], env);
            riftFill(b, eye, right[i], mid[i], mid[i + 1], right[i + 1], env);
        }
        glowLine(b, eye, L, U, left, 0.07f, 0.07f, WHITE, WHITE, ROSE, ROSE, 0.95f * env, 0.5f * env);
        glowLine(b, eye, L, U, right, 0.07f, 0.07f, WHITE, WHITE, ROSE, ROSE, 0.95f * env, 0.5f * env);
    }

    /** One strip of the rift's interior: violet at the edge, deep at the middle. */
    private static void riftFill(VertexConsumer b, Vec3 eye, Vec3 e0, Vec3 m0, Vec3 m1, Vec3 e1, float env) {
        FxGeometry.quadShaded(b, eye, e0.x, e0.y, e0.z, VIOLET, 0.55f * env,
                m0.x, m0.y, m0.z, DEEP, 0.3f * env,
                m1.x, m1.y, m1.z, DEEP, 0.3f * env,
                e1.x, e1.y, e1.z, VIOLET, 0.55f * env);
    }

    /** The tunnel: strands pinched toward the middle, streaming from gate to gate. */
    private static void tunnel(VertexConsumer buffer, Vec3 eye, Vector3f L, Vector3f Up,
                               Vec3 from, Vec3 to, Vec3 side, double rh, double rw,
                               float sc, float age, float env) {
        // flash grows the strands from the departure over 1.5 units. dim fades them between ages
        // 2.5 and 7.5.
        float flash = ease(Mth.clamp(age / 1.5f, 0f, 1f));
        float dim = 1f - smooth((age - 2.5f) / 5.0f);
        float a = env * dim;
        if (a < 0.01f || flash <= 0f) return;
        for (int j = 0; j < TUNNEL_STRANDS; j++) {
            // Eight strands sit evenly around an ellipse 0.85 * rw wide and 0.4 * rh tall.
            double roll = j * TAU / 8.0 + 0.3;
            Vec3 phase = side.scale(Math.sin(roll) * rw * 0.85)
                    .add(0, Math.cos(roll) * rh * 0.4, 0);
            double pinch = 0.55;
            Vec3[] strand = new Vec3[TUNNEL_NODES];
            float[] core = new float[TUNNEL_NODES];
            float[] glowW = new float[TUNNEL_NODES];
            int[] coreCol = new int[TUNNEL_NODES];
            int[] glowCol = new int[TUNNEL_NODES];
            float[] coreA = new float[TUNNEL_NODES];
            float[] glowA = new float[TUNNEL_NODES];
            for (int i = 0; i < TUNNEL_NODES; i++) {
                float v = flash * i / 11f;
                Vec3 center = from.lerp(to, v);
                // The strand offset pinches to 45% at the middle of the run and is full at both
                // gates.
                double base = 1.0 - pinch * Math.sin(Math.PI * v);
                strand[i] = center.add(phase.scale(base));
                // Brightness motes drift along each strand, with per-strand phase j.
                float mote = 0.5f + 0.45f * Mth.sin(v * 8.0f - age * 2.6f + j);
                core[i] = 0.10f * sc;
                glowW[i] = 0.42f * sc;
                coreCol[i] = FxGeometry.lerpColor(LILAC, WHITE, arch(v));
                glowCol[i] = MAGENTA;
                coreA[i] = a * mote;
                glowA[i] = 0.4f * a * mote;
            }
            FxGeometry.softStrand(buffer, eye, L, Up, strand, glowW, glowCol, glowA);
            FxGeometry.strand(buffer, eye, L, Up, strand, core, coreCol, coreA);
        }
    }

    // ────────────────────────────────────────────────────────────────── Cascade

    /** Cascade: streams arc out of a knot above the caster and splash on the ground around them. */
    static void cascade(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                        Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        float h = ae != null ? ae.getBbHeight() : 1.8f * sc;
        double gy = floorUnder(level, origin.x, origin.y, origin.z);
        // The knot hangs 1.3 * sc above the caster's head.
        Vec3 crown = new Vec3(origin.x, origin.y + h + 1.3 * sc, origin.z);
        if (!FxGeometry.visible(origin.x - 4, gy - 1, origin.z - 4,
                origin.x + 4, crown.y + 2, origin.z + 4)) return;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 2671 + 3;
        for (int i = 0; i < FALLS; i++) {
            // Falls spread by golden angle with jitter. Each lands 1.2 to 2.5 blocks out and
            // starts after up to 2.5 units of delay.
            double ang = i * 2.399963 + hash(i, seed, 1) * 0.6;
            double land = (1.2 + 1.3 * hash(i, seed, 2)) * sc;
            float delay = hash(i, seed, 3) * 2.5f;
            // The head eases to the ground over 4.5 units. The tail follows 3 units later over 5.
            // Falls shorter than 2% of their path are skipped.
            float head = ease(Mth.clamp((age - delay) / 4.5f, 0f, 1f));
            float tail = ease(Mth.clamp((age - delay - 3f) / 5f, 0f, 1f));
            if (head - tail < 0.02f) continue;
            double cx = Math.cos(ang), cz = Math.sin(ang);
            double lift = (0.5 + 0.6 * hash(i, seed, 4)) * sc;
            Vec3[] pts = new Vec3[FALL_NODES];
            for (int n = 0; n < FALL_NODES; n++) {
                // r = land * (1 - (1 - t)^2) throws the stream outward early. y drops from the
                // crown to the floor as t^2, plus a hump of 4 * lift * t * (1 - t) that peaks at
                // lift when t is 0.5.
                double t = tail + (head - tail) * n / 8.0;
                double r = land * (1.0 - (1.0 - t) * (1.0 - t));
                double y = crown.y + (gy + 0.05 - crown.y) * t * t + lift * 4.0 * t * (1.0 - t);
                pts[n] = new Vec3(origin.x + cx * r, y, origin.z + cz * r);
            }
            float w = (0.8f + 0.4f * hash(i, seed, 5)) * sc;
            FxGeometry.ribbon(b, eye, L, U, pts, 0.42f * w, 0.3f * w, MAGENTA, VIOLET, 0.5f * env, 0.4f * env);
            FxGeometry.ribbon(b, eye, L, U, pts, 0.15f * w, 0.1f * w, WHITE, LILAC, 0.95f * env, 0.75f * env);
            // The splash appears once the head has landed and fades as the tail approaches 0.85.
            if (head >= 1f && tail < 0.85f) {
                Vec3 end = pts[FALL_NODES - 1];
                float splash = 1f - tail / 0.85f;
                FxGeometry.puff(b, eye, L, U, end.x, end.y + 0.1, end.z, 0.5f * w, ROSE, VIOLET,
                        0.55f * splash * env, 12);
            }
        }
        // The knot fades in over 1.2 units and out between 5 and 9.
        float knot = env * smooth(age / 1.2f) * (1f - smooth((age - 5f) / 4f));
        if (knot > 0.01f) {
            FxGeometry.puff(b, eye, L, U, crown.x, crown.y, crown.z, 0.9f * sc, WHITE, MAGENTA, 0.6f * knot, 16);
            FxGeometry.sphereBand(b, eye, crown, UP, 0.24f * sc, -HALF_PI, HALF_PI, 4, 12, ROSE, WHITE,
                    0.9f * knot, 0.9f * knot);
        }
    }

    /** Cascade Burst: every marked foe detonates; repeated ids count as stacked marks. */
    static void cascadeBurst(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        float sub = FxClock.subTick();
        int shown = 0;
        int i = 0;
        // Consecutive equal ids form one run whose length is the mark count. {5, 5, 9, 5} gives 5
        // with two marks, 9 with one, then 5 again with one. Only foes actually drawn count toward
        // MAX_STRUCK.
        while (i < ids.length && shown < MAX_STRUCK) {
            int id = ids[i];
            int debt = 0;
            for (; i < ids.length && ids[i] == id; i++) {
                debt++;
            }
            // The caster's own id is never detonated, and foes more than 24 blocks from the origin
            // (576 squared) are skipped.
            Entity te = id == FxAbilities.ANCHOR_ID_LIVE ? null : live(level, id);
            if (te != null && !(te.distanceToSqr(origin) > 576.0)) {
                shown++;
                // The mark count is capped at 6, bounding the marks, column height and shard
                // count.
                detonate(b, eye, L, U, te, sub, Math.min(debt, 6), age, env);
            }
        }
    }

    /** One foe's detonation: marks fall in around the head, then a column and shards burst out. */
    private static void detonate(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Entity te, float sub,
                                 int debt, float age, float env) {
        Vec3 feet = te.getPosition(sub);
        float tw = Math.max(0.5f, te.getBbWidth());
        float th = te.getBbHeight();
        Vec3 head = feet.add(0, te.getEyeHeight(), 0);
        // The cull box pads by the foe's height plus 4, room for the column and shards.
        double pad = th + 4.0;
        if (!FxGeometry.visible(feet.x - pad, feet.y - 1, feet.z - pad,
                feet.x + pad, feet.y + pad, feet.z + pad)) return;
        int id = te.getId();
        // During the first DEBT_FALL units, one mark per count falls in toward the head, and the
        // routine returns before the burst.
        if (age < DEBT_FALL) {
            float fall = Mth.clamp(age / DEBT_FALL, 0f, 1f);
            fall *= fall;
            // The squared fall closes the ring slowly, then fast: the radius runs from tw * 0.7 +
            // 0.55 down to 0.08.
            double r = (tw * 0.7 + 0.55) * (1.0 - fall) + 0.08;
            float a = env * smooth(age / 0.8f);
            for (int j = 0; j < debt; j++) {
                // The marks circle at 0.5 rad per unit. Elevations centre slightly above the head.
                double az = hash(j, id, 1) * TAU + age * 0.5;
                double el = (hash(j, id, 2) - 0.35) * 1.4;
                Vec3 dir = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
                Vec3 pos = head.add(dir.scale(r));
                FxGeometry.shard(b, eye, pos.add(dir.scale(0.3)), pos, 0.1f, LILAC, WHITE, 0.9f * a);
                FxGeometry.puff(b, eye, L, U, pos.x, pos.y, pos.z, 0.3f, ROSE, MAGENTA, 0.5f * a, 10);
            }
            return;
        }
        float life = Fx.Archetype.STRIKE.duration;
        // k is the fraction of the STRIKE life left after the fall.
        float k = Mth.clamp((age - DEBT_FALL) / (life - DEBT_FALL), 0f, 1f);
        float left = 1f - k;
        // The column reaches full height by k 1/3. Its height is the foe's height plus 1.2 plus
        // 0.35 per mark, 3.35 for a 1.8-tall foe with 1 mark.
        float rise = ease(Math.min(1f, k * 3f));
        Vec3 ground = feet.add(0, 0.05, 0);
        Vec3 top = feet.add(0, (th + 1.2 + 0.35 * debt) * rise, 0);
        FxGeometry.cylinder(b, eye, ground, top, tw * 0.95f * left, 0.05f, 14, MAGENTA, VIOLET,
                0.35f * left * env, 0f);
        FxGeometry.cylinder(b, eye, ground, top, tw * 0.42f * (1f - 0.5f * k), 0.03f, 12, WHITE, ROSE,
                0.9f * left * env, 0.15f * left * env);
        FxGeometry.puff(b, eye, L, U, head.x, head.y, head.z, (0.55f + 0.2f * debt) * (1f - 0.4f * k),
                WHITE, MAGENTA, 0.65f * left * left * env, 14);
        // Shard count is 3 plus the marks, 4 to 9. Shards fly up to 1.7 blocks further as k eases,
        // and sink by 0.6 * k^2.
        int shards = 3 + debt;
        for (int j = 0; j < shards; j++) {
            double az = hash(j, id, 3) * TAU;
            double el = 0.15 + 0.85 * hash(j, id, 4);
            Vec3 dir = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            double dist = (0.4 + 1.7 * ease(k)) * (0.8 + 0.4 * hash(j, id, 5));
            Vec3 pos = head.add(dir.scale(dist)).add(0, -0.6 * k * k, 0);
            FxGeometry.shard(b, eye, pos.subtract(dir.scale(0.28)), pos.add(dir.scale(0.1)), 0.09f,
                    CRYSTAL, WHITE, 0.9f * left * env);
        }
    }

    // ──────────────────────────────────────────────────────────── Psychic Storm

    /** Psychic Storm: tiers of curved walls wheel around the caster; struck foes flash
     * and gain orbiting beads. */
    static void psychicStorm(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                             Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        boolean self = ownEyes(level.getEntity(FxAbilities.ANCHOR_ID_LIVE));
        List<Entity> targets = AuraProcFx.targets();
        // The base radius is 6 plus rank, 9 when the rank is unknown.
        double radius = rankReach(FxAbilities.ANCHOR_ID_LIVE, STORM_NODE, 6.0, 1.0);
        // Grow to cover every struck target, up to STORM_MAX.
        for (Entity e : targets) {
            radius = Math.max(radius, SustainKit.toHitbox(e.getBoundingBox(), origin) + 0.4);
        }
        radius = Math.min(radius, STORM_MAX);
        double gy = floorUnder(level, origin.x, origin.y, origin.z);
        if (!FxGeometry.visible(origin.x - radius - 1, gy - 1, origin.z - radius - 1,
                origin.x + radius + 1, gy + 6, origin.z + radius + 1)) return;
        float life = Fx.Archetype.VORTEX.duration;
        // Walls rise over 5 units. The storm leaves from age 26 to the end of the VORTEX life.
        float rise = ease(Mth.clamp(age / 5f, 0f, 1f));
        float leave = smooth((age - 26f) / (life - 26f));
        float a = env * (1f - leave);
        int seed = FxAbilities.ANCHOR_ID_LIVE * 9157 + 13;
        if (a > 0.01f) {
            for (int tier = 0; tier < 3; tier++) {
                // Tiers sit at 0.34, 0.64 and 0.94 of the radius, drawn in from 35% while rising.
                // Outer tiers have shorter arcs and spin more slowly, and the outermost has 4
                // walls.
                double r = radius * (0.34 + 0.3 * tier) * (0.35 + 0.65 * rise);
                int walls = tier == 2 ? 4 : 3;
                double arc = 0.95 - 0.15 * tier;
                float height = (1.7f + 0.55f * tier) * sc * rise * (1f - 0.4f * leave);
                double spin = (0.3 - 0.06 * tier) * age;
                for (int w = 0; w < walls; w++) {
                    double lead = w * TAU / walls + tier * 0.9 + hash(w, seed, tier) * 0.6 + spin;
                    stormWall(b, eye, L, U, origin.x, gy, origin.z, r, lead, arc, height, sc, a);
                }
            }
            // The twin spirals climb through the caster's position, so they are left out in the
            // caster's own view.
            if (!self) {
                FxGeometry.spiralDir(b, eye, origin.x, gy, origin.z, UP, 1.1f * sc, 4.6f * sc * rise, 2.2f,
                        age * 0.45f, 0.4f * sc, ROSE, 0.6f * a, 36, rise);
                FxGeometry.spiralDir(b, eye, origin.x, gy, origin.z, UP, 1.1f * sc, 4.6f * sc * rise, 2.2f,
                        age * 0.45f + PI, 0.4f * sc, MAGENTA, 0.6f * a, 36, rise);
            }
        }
        float sub = FxClock.subTick();
        int n = Math.min(targets.size(), MAX_STRUCK);
        for (int i = 0; i < n; i++) {
            Entity e = targets.get(i);
            Vec3 head = e.getPosition(sub).add(0, e.getEyeHeight() + 0.2, 0);
            float orbit = Math.max(0.55f, e.getBbWidth() * 0.6f + 0.4f);
            double dist = Math.hypot(head.x - origin.x, head.z - origin.z);
            // Foes at the centre are hit at age 1.5 and those at the edge at 4.5: a foe halfway
            // out flashes at 3.0.
            float hitAt = 1.5f + 3f * (float) Math.min(1.0, dist / radius);
            float d = (age - hitAt) / 1.2f;
            float flash = (float) Math.exp(-d * d) * env;
            if (flash > 0.02f) {
                FxGeometry.puff(b, eye, L, U, head.x, head.y, head.z, 0.9f * orbit, WHITE, MAGENTA,
                        0.6f * flash, 14);
            }
            for (int j = 0; j < 3; j++) {
                // Up to three beads appear one at a time, 1, 3.5 and 6 units after the hit, and
                // all fade as the storm leaves.
                float shown = smooth((age - hitAt - 1f - 2.5f * j) / 1.5f) * (1f - leave);
                if (shown > 0.01f) {
                    echoBead(b, eye, L, U, head, orbit, j, e.getId(), age, shown * env);
                }
            }
        }
    }

    /** One curved storm wall rising along its arc, with a bright crest. */
    private static void stormWall(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, double cx, double floor,
                                  double cz, double r, double lead, double arc, float height, float sc,
                                  float alpha) {
        // Walls shorter than 0.05 are skipped, which covers the first moments of rising.
        if (height < 0.05f) return;
        Vec3[] pts = new Vec3[WALL_NODES];
        Vec3[] sides = new Vec3[WALL_NODES];
        float[] half = new float[WALL_NODES];
        int[] colors = new int[WALL_NODES];
        float[] alphas = new float[WALL_NODES];
        Vec3[] crest = new Vec3[WALL_NODES];
        float[] cw = new float[WALL_NODES];
        int[] cc = new int[WALL_NODES];
        float[] ca = new float[WALL_NODES];
        for (int n = 0; n < WALL_NODES; n++) {
            float k = n / 9f;
            // The wall spans lead - arc to lead. Height and lift grow toward the leading end, and
            // alpha grows quadratically there, so the front edge is the brightest.
            double th = lead - arc + arc * k;
            float h = height * (0.45f + 0.55f * k);
            double y = floor + 0.1 + h * 0.5 + 0.3 * k * height;
            pts[n] = new Vec3(cx + Math.cos(th) * r, y, cz + Math.sin(th) * r);
            sides[n] = UP;
            half[n] = h * 0.5f;
            colors[n] = FxGeometry.lerpColor(VIOLET, ROSE, k);
            alphas[n] = alpha * (0.12f + 0.6f * k * k);
            // The crest follows the sheet's centre raised by 0.18 of the local height. It
            // brightens to white and thickens toward the lead.
            crest[n] = pts[n].add(0, h * 0.18, 0);
            cw[n] = 0.1f * sc * (0.3f + 0.7f * k);
            cc[n] = FxGeometry.lerpColor(LILAC, WHITE, k);
            ca[n] = 0.85f * alpha * k;
        }
        FxGeometry.sheet(b, eye, pts, sides, half, colors, alphas);
        FxGeometry.strand(b, eye, L, U, crest, cw, cc, ca);
    }

    /** A bead orbiting a struck foe's head on a tilted ring, with a fading tail. */
    private static void echoBead(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 head, float r,
                                 int j, int id, float age, float alpha) {
        // The three rings tilt 0.35, 0.7 and 1.05 rad from vertical, each turned to its own hashed
        // heading.
        double tilt = 0.35 + 0.35 * j;
        double around = j * 2.094 + hash(j, id, 1) * 0.8;
        Vec3 axis = new Vec3(Math.cos(around) * Math.sin(tilt), Math.cos(tilt), Math.sin(around) * Math.sin(tilt));
        Vec3 e1 = across(axis);
        Vec3 e2 = axis.cross(e1).normalize();
        // Each ring spins a little faster than the previous one. The tail trails 7 samples, 0.16
        // rad apart, behind the bead.
        double spin = age * (0.32 + 0.06 * j) + j * 2.1;
        Vec3[] tail = new Vec3[7];
        for (int n = 0; n < 7; n++) {
            double ang = spin - (6 - n) * 0.16;
            tail[n] = head.add(e1.scale(Math.cos(ang) * r)).add(e2.scale(Math.sin(ang) * r));
        }
        // The tail fades from nothing at its oldest sample to full at the bead.
        FxGeometry.ribbon(b, eye, L, U, tail, 0.02f, 0.17f, LILAC, WHITE, 0f, 0.85f * alpha);
        Vec3 bead = tail[6];
        FxGeometry.puff(b, eye, L, U, bead.x, bead.y, bead.z, 0.28f, ROSE, MAGENTA, 0.6f * alpha, 12);
        FxGeometry.sphereBand(b, eye, bead, UP, 0.085f, -HALF_PI, HALF_PI, 3, 8, WHITE, WHITE,
                0.95f * alpha, 0.95f * alpha);
    }

    // ─────────────────────────────────────────────────────────────── Singularity

    /** Singularity: a dark core with streamers spiralling in from the ground around it. */
    static void singularity(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                            Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        // The well radius is 9 plus rank, capped at WELL_MAX, so 12 for a caster of unknown rank.
        double radius = Math.min(rankReach(FxAbilities.ANCHOR_ID_LIVE, SINGULARITY_NODE, 9.0, 1.0), WELL_MAX);
        double gy = floorUnder(level, origin.x, origin.y, origin.z);
        Vec3 core = wellCore(ae, origin, sc);
        if (!FxGeometry.visible(core.x - radius - 1, gy - 1, core.z - radius - 1,
                core.x + radius + 1, core.y + 3, core.z + radius + 1)) return;
        float life = Fx.Archetype.VORTEX.duration;
        // The well opens over 8 units and fades over the last 6 of the VORTEX life.
        float open = ease(Mth.clamp(age / 8f, 0f, 1f));
        float a = env * (1f - smooth((age - (life - 6f)) / 6f));
        if (a < 0.01f) return;
        // Streamers run on world time rather than cast age, so the well turns smoothly from one
        // pulse cast to the next.
        float clock = worldClock(level);
        well(b, eye, L, U, core, gy, radius, open, 0f, clock, 1f, 0f, a, FxAbilities.ANCHOR_ID_LIVE);
        coreBody(b, eye, L, U, core, (0.3f + 0.4f * open) * sc, clock, a);
    }

    /** A pulse of the well: the core clenches and struck foes smear toward it. */
    static void singularityPulse(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                                 Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        double radius = Math.min(rankReach(FxAbilities.ANCHOR_ID_LIVE, SINGULARITY_NODE, 9.0, 1.0), WELL_MAX);
        Vec3 core = wellCore(ae, origin, sc);
        // The floor is sought under the core's x/z, starting from the caster's y.
        double gy = floorUnder(level, core.x, origin.y, core.z);
        if (!FxGeometry.visible(core.x - radius - 1, gy - 1, core.z - radius - 1,
                core.x + radius + 1, core.y + 3, core.z + radius + 1)) return;
        float life = Fx.Archetype.STRIKE.duration;
        // The clench is a Gaussian at age 1.5 with width 1.1. It speeds the streamers threefold,
        // brightens them, and shrinks the core by up to 40%.
        float d = (age - 1.5f) / 1.1f;
        float clench = (float) Math.exp(-d * d);
        float a = env * (1f - smooth((age - 5f) / (life - 5f)));
        float clock = worldClock(level);
        well(b, eye, L, U, core, gy, radius, 1f, 0f, clock, 3f, 0.5f * clench, a, FxAbilities.ANCHOR_ID_LIVE);
        coreBody(b, eye, L, U, core, 0.7f * (1f - 0.4f * clench) * sc, clock, a);
        // Only the first MAX_STRUCK targets smear.
        List<Entity> hauled = AuraProcFx.targets();
        float sub = FxClock.subTick();
        int n = Math.min(hauled.size(), MAX_STRUCK);
        for (int i = 0; i < n; i++) {
            smear(b, eye, L, U, hauled.get(i), core, sub, age, env);
        }
    }

    /** The collapse: the well drains into the core, then a flash, a disc and shards blow out. */
    static void singularityImplode(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U,
                                   Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float env = glare(p, fade);
        if (env < 0.01f) return;
        Entity ae = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(ae);
        double radius = Math.min(rankReach(FxAbilities.ANCHOR_ID_LIVE, SINGULARITY_NODE, 9.0, 1.0), WELL_MAX);
        Vec3 core = wellCore(ae, origin, sc);
        double gy = floorUnder(level, core.x, origin.y, core.z);
        if (!FxGeometry.visible(core.x - radius - 1, gy - 1, core.z - radius - 1,
                core.x + radius + 1, core.y + 6, core.z + radius + 1)) return;
        float clock = worldClock(level);
        int seed = FxAbilities.ANCHOR_ID_LIVE;
        // For the first 3 units the well drains: gone = t^2 cuts off the outer streamers, and the
        // core shrinks from 0.81 * sc to 0.06 * sc before the blast.
        if (age < 3f) {
            float t = age / 3f;
            well(b, eye, L, U, core, gy, radius, 1f, t * t, clock, 4f, 0.3f, env, seed);
            coreBody(b, eye, L, U, core, (0.75f * (1f - ease(t)) + 0.06f) * sc, clock, env);
            return;
        }
        float life = Fx.Archetype.STRIKE.duration;
        // After the drain, k runs over the rest of the STRIKE life. The disc grows to 0.4 + min(5,
        // 0.45 * radius), which is 5.4 for a radius of 12 or more.
        float k = Mth.clamp((age - 3f) / (life - 3f), 0f, 1f);
        float left = 1f - k;
        FxGeometry.disc(b, eye, core, discTilt(clock), (float) (0.4 + Math.min(5.0, radius * 0.45) * ease(k)), 40,
                WHITE, ROSE, 0.7f * left * left * env, 0f);
        // The flash is half size in the caster's own view, since it surrounds the camera.
        FxGeometry.puff(b, eye, L, U, core.x, core.y, core.z, (self ? 0.8f : 1.6f) * (1f - 0.5f * k) * sc,
                WHITE, MAGENTA, 0.8f * left * left * env, 18);
        for (int i = 0; i < IMPLODE_SHARDS; i++) {
            // Shards spread on a Fibonacci sphere squashed to 70% vertically and lifted by 0.1.
            // They fly out to 0.5 + 4.5 * ease(k), times 0.7 to 1.3.
            double y = 1.0 - 2.0 * (i + 0.5) / IMPLODE_SHARDS;
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double az = i * 2.399963 + hash(i, seed, 3) * 0.7;
            Vec3 dir = new Vec3(Math.cos(az) * ring, y * 0.7 + 0.1, Math.sin(az) * ring).normalize();
            double dist = (0.5 + 4.5 * ease(k)) * (0.7 + 0.6 * hash(i, seed, 4));
            Vec3 pos = core.add(dir.scale(dist));
            FxGeometry.shard(b, eye, pos.subtract(dir.scale(0.5 * sc)), pos.add(dir.scale(0.15 * sc)), 0.11f * sc,
                    CRYSTAL, WHITE, 0.95f * left * env);
        }
    }

    /** The well's core: low at the caster's feet from their own eyes, otherwise at chest height. */
    private static Vec3 wellCore(Entity caster, Vec3 fallback, float sc) {
        // With no caster entity, the core floats 1 * sc above the fallback point.
        if (caster == null) {
            return fallback.add(0, 1.0 * sc, 0);
        }
        Vec3 feet = caster.getPosition(FxClock.subTick());
        // In first person the core sits 0.2 above the feet, below the camera. Otherwise it sits at
        // 55% of body height.
        return ownEyes(caster) ? feet.add(0, 0.2, 0) : feet.add(0, caster.getBbHeight() * 0.55, 0);
    }

    /** Streamers spiralling in from the edge of the well up into the core. */
    private static void well(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 core, double floor,
                             double radius, float outer, float gone, float clock, float rush, float flare,
                             float alpha, int seed) {
        // from is where the streamers start along their path. A small outer, or a large gone
        // during the drain, moves the start inward, and at 0.98 or more nothing is left to draw.
        float from = Math.max(1f - outer, gone);
        if (from >= 0.98f || alpha < 0.01f) return;
        double lift = Math.max(0.3, core.y - floor - 0.15);
        for (int i = 0; i < STREAMERS; i++) {
            // Streamers spread by golden angle and turn slowly with the world clock.
            double az = i * 2.399963 + hash(i, seed, 1) * 0.5 + clock * 0.02;
            double edge = radius * (0.85 + 0.15 * hash(i, seed, 2));
            Vec3[] pts = new Vec3[STREAMER_NODES];
            float[] cw = new float[STREAMER_NODES];
            float[] gw = new float[STREAMER_NODES];
            int[] cc = new int[STREAMER_NODES];
            int[] gc = new int[STREAMER_NODES];
            float[] ca = new float[STREAMER_NODES];
            float[] ga = new float[STREAMER_NODES];
            for (int n = 0; n < STREAMER_NODES; n++) {
                float k = from + (1f - from) * n / 11f;
                // With k as progress, rho = edge * (1 - k)^1.5 spirals in, and height rises as
                // k^2.2. At k 0.5 a streamer is at 0.354 of its edge radius and 0.22 of the lift.
                double rho = edge * Math.pow(1.0 - k, 1.5);
                double th = az + 0.7 * k * k;
                pts[n] = new Vec3(core.x + Math.cos(th) * rho, floor + 0.15 + lift * Math.pow(k, 2.2),
                        core.z + Math.sin(th) * rho);
                float pulse = 0.55f + 0.45f * Mth.sin(k * 10f - clock * 1.4f * rush + i);
                // Streamers are thick at the rim and thin near the core.
                cw[n] = 0.06f + 0.3f * (1f - k);
                gw[n] = cw[n] * 3f;
                cc[n] = FxGeometry.lerpColor(LILAC, WHITE, k);
                gc[n] = FxGeometry.lerpColor(VIOLET, MAGENTA, k);
                // Clamped at 1 because the flare adds on top of the pulse and could push alpha
                // past full.
                ca[n] = Math.min(1f, alpha * ((0.35f + 0.45f * k) * pulse + flare));
                ga[n] = 0.35f * alpha * (0.5f + 0.5f * k);
            }
            FxGeometry.softStrand(b, eye, L, U, pts, gw, gc, ga);
            FxGeometry.strand(b, eye, L, U, pts, cw, cc, ca);
        }
    }

    /** The dark core: a glow, a sphere and two tilted rings. */
    private static void coreBody(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3 core, float r,
                                 float clock, float alpha) {
        // A core below 0.02 or an alpha below 0.01 draws nothing.
        if (r < 0.02f || alpha < 0.01f) return;
        FxGeometry.puff(b, eye, L, U, core.x, core.y, core.z, r * 3.2f, VIOLET, DEEP, 0.4f * alpha, 18);
        FxGeometry.sphereBand(b, eye, core, UP, r, -HALF_PI, HALF_PI, 6, 18, DEEP, VIOLET,
                0.8f * alpha, 0.8f * alpha);
        Vec3 tilt = discTilt(clock);
        // Two rings share one tilt: a wide soft rose ring and a thinner white one inside it.
        FxGeometry.ringDir(b, eye, core.x, core.y, core.z, tilt, r * 2f, r * 0.9f, ROSE, 0.7f * alpha, 40);
        FxGeometry.ringDir(b, eye, core.x, core.y, core.z, tilt, r * 1.35f, r * 0.18f, WHITE, 0.9f * alpha, 40);
    }

    /** The rings' normal: tilted by 0.5 rad and slowly wobbling around the vertical. */
    private static Vec3 discTilt(float clock) {
        // Leans 0.5 rad from vertical. Its heading turns 0.06 rad per tick of the world clock.
        double sway = clock * 0.06;
        return new Vec3(Math.sin(0.5) * Math.cos(sway), Math.cos(0.5), Math.sin(0.5) * Math.sin(sway));
    }

    /** A hauled foe smears toward the core. */
    private static void smear(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Entity te, Vec3 core,
                              float sub, float age, float env) {
        // Streaks start at 55% of the foe's height and reach toward the core.
        Vec3 chest = te.getPosition(sub).add(0, te.getBbHeight() * 0.55, 0);
        Vec3 line = core.subtract(chest);
        double dist = line.length();
        if (dist < 0.6) return;
        Vec3 dir = line.scale(1.0 / dist);
        Vec3 s1 = across(dir);
        Vec3 s2 = s1.cross(dir).normalize();
        float tw = Math.max(0.5f, te.getBbWidth());
        float th = te.getBbHeight();
        // The pull grows over 2.5 units. The smear fades between ages 4 and 9.
        float pull = ease(Mth.clamp(age / 2.5f, 0f, 1f));
        float a = env * (1f - smooth((age - 4f) / 5f));
        if (a < 0.01f) return;
        // The streak length is 65% of the distance, capped at 3.4, scaled by pull.
        double len = Math.min(dist * 0.65, 3.4) * pull;
        for (int j = 0; j < 3; j++) {
            // The three streaks sit left, centre and right across the foe, with hashed heights,
            // and converge to 30% of their offset at the far end.
            Vec3 off = s1.scale((j - 1) * tw * 0.35).add(s2.scale((hash(j, te.getId(), 1) - 0.5) * th * 0.5));
            Vec3 start = chest.add(off);
            Vec3 end = chest.add(off.scale(0.3)).add(dir.scale(len));
            FxGeometry.ribbon(b, eye, L, U, new Vec3[] { start, start.lerp(end, 0.5), end }, tw * 0.55f, 0.04f,
                    LILAC, WHITE, 0.75f * a, 0.3f * a);
        }
        FxGeometry.puff(b, eye, L, U, chest.x, chest.y, chest.z, tw * 1.1f, MAGENTA, VIOLET,
                0.4f * a * (1f - 0.5f * pull), 14);
    }

    // ─────────────────────────────────────────────────────────────── geometry

    /** A core strand over a wider soft glow, both graded from start to end. */
    private static void glowLine(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3[] pts, float w0,
                                 float w1, int core0, int core1, int glow0, int glow1, float coreAlpha,
                                 float glowAlpha) {
        int n = pts.length;
        // A line needs at least two points, and k divides by n - 1.
        if (n < 2) return;
        float[] cw = new float[n];
        float[] gw = new float[n];
        int[] cc = new int[n];
        int[] gc = new int[n];
        float[] ca = new float[n];
        float[] ga = new float[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            cw[i] = w0 + (w1 - w0) * k;
            // The glow is always 3.5 times the core's width at each node.
            gw[i] = cw[i] * 3.5f;
            cc[i] = FxGeometry.lerpColor(core0, core1, k);
            gc[i] = FxGeometry.lerpColor(glow0, glow1, k);
            ca[i] = coreAlpha;
            ga[i] = glowAlpha;
        }
        FxGeometry.softStrand(b, eye, L, U, pts, gw, gc, ga);
        FxGeometry.strand(b, eye, L, U, pts, cw, cc, ca);
    }

    /** A strand of even width, colour and alpha. */
    private static void edgeLine(VertexConsumer b, Vec3 eye, Vector3f L, Vector3f U, Vec3[] pts, float width,
                                 int color, float alpha) {
        int n = pts.length;
        float[] w = new float[n];
        int[] c = new int[n];
        float[] a = new float[n];
        for (int i = 0; i < n; i++) {
            w[i] = width;
            c[i] = color;
            a[i] = alpha;
        }
        FxGeometry.strand(b, eye, L, U, pts, w, c, a);
    }

    /** Whether the padded box spanning two points is in view. */
    private static boolean seen(Vec3 a, Vec3 c, double pad) {
        // The box spans both points padded on every side, so a long effect is culled only when the
        // whole span is out of view.
        return FxGeometry.visible(Math.min(a.x, c.x) - pad, Math.min(a.y, c.y) - pad, Math.min(a.z, c.z) - pad,
                Math.max(a.x, c.x) + pad, Math.max(a.y, c.y) + pad, Math.max(a.z, c.z) + pad);
    }

    /** A rank-scaled reach; ranks are only known for the local player, others get UNKNOWN_RANK. */
    private static double rankReach(int casterId, String node, double base, double perRank) {
        Minecraft mc = Minecraft.getInstance();
        // Rank 0 means no rank, so it falls through to UNKNOWN_RANK, as does any caster other than
        // the local player.
        int rank = 0;
        if (mc.player != null && mc.player.getId() == casterId) {
            // The higher of the node's two ranks is used.
            rank = Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
        }
        // With base 5 and perRank 1, rank 2 gives 7 and an unknown rank gives 8.
        return base + perRank * (rank > 0 ? rank : UNKNOWN_RANK);
    }

    /** Pins a cast's position and reach per caster, keyed by its start time, so later
     * frames of the same cast reuse it. Entries are {x, y, z, start, reach}. */
    private static double[] pinned(Map<Integer, double[]> spots, int caster, Vec3 at, double kept, double now,
                                   float age) {
        // The start tick is the same on every frame of one cast. A start more than 4 ticks from
        // the stored one means a new cast, so the entry is replaced.
        double start = now - age;
        double[] seenAt = spots.get(caster);
        if (seenAt == null || Math.abs(start - seenAt[3]) > 4.0) {
            // When the map is full, entries started more than 200 ticks ago are dropped first. If
            // it is still full, everything is cleared.
            if (spots.size() >= MAX_REMEMBERED) {
                spots.values().removeIf(v -> now - v[3] > 200.0);
                if (spots.size() >= MAX_REMEMBERED) {
                    spots.clear();
                }
            }
            seenAt = new double[] { at.x, at.y, at.z, start, kept };
            spots.put(caster, seenAt);
        }
        // The stored array itself is returned, and callers only read it.
        return seenAt;
    }

    /** Living allies within reach plus the caster, nearest first, at most MAX_ALLIES. */
    private static List<LivingEntity> alliesNear(ClientLevel level, Entity caster, Vec3 at, double reach) {
        // The box query is refined to a true sphere of radius reach around the point.
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach);
        List<LivingEntity> near = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && isAlly(e) && e.position().distanceToSqr(at) <= reach * reach));
        // The caster is always included when it is a living entity, even if it would fail the ally
        // test or the distance.
        if (caster instanceof LivingEntity body && !near.contains(body)) {
            near.add(body);
        }
        // Sorting nearest first means the cap keeps the closest, and bell deploy delays grow
        // outward.
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        // The cap returns a subList view of the sorted list.
        return near.size() > MAX_ALLIES ? near.subList(0, MAX_ALLIES) : near;
    }

    /** Players and owned Pixelmon count as allies. */
    private static boolean isAlly(LivingEntity e) {
        // Any player counts. A Pixelmon entity counts only when it has an owner.
        return e instanceof Player || e instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null;
    }

    private static float worldClock(ClientLevel level) {
        // Wrapping the tick count keeps it small, so the float sum still keeps the partial tick's
        // fraction.
        return level.getGameTime() % 100000L + FxClock.subTick();
    }

    /** The floor under a world point: ground near that y first, then below, then above. */
    private static double floorUnder(ClientLevel level, double x, double cy, double z) {
        // Tries at the given height first, then 5 below, then 5 above. If all fail, it falls back
        // to the starting y.
        double near = SustainKit.groundNear(level, x, cy, z);
        if (Double.isNaN(near)) near = SustainKit.groundNear(level, x, cy - 5, z);
        if (Double.isNaN(near)) near = SustainKit.groundNear(level, x, cy + 5, z);
        return Double.isNaN(near) ? cy : near;
    }

    private static Entity live(ClientLevel level, int id) {
        // Negative ids mean no entity. Removed entities count as missing.
        if (id < 0) return null;
        Entity e = level.getEntity(id);
        return e != null && !e.isRemoved() ? e : null;
    }

    /** Whether the entity is the local player viewed from their own eyes. */
    private static boolean ownEyes(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // True only for the local player when SelfView reports their body hidden.
        return e != null && e == mc.player && SelfView.hidden(mc, e);
    }

    /**
     * Unit horizontal facing for yaw in radians: yaw 0 gives +z.
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Horizontal unit vector to the right of forward: at yaw 0, forward is +z and right is -x.
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /** A unit vector perpendicular to dir, horizontal where possible. */
    private static Vec3 across(Vec3 dir) {
        // A vertical dir has no cross product with UP, so the x axis is used instead.
        Vec3 side = dir.cross(UP);
        if (side.lengthSqr() < 1e-6) {
            side = dir.cross(new Vec3(1, 0, 0));
        }
        return side.normalize();
    }

    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        // Quadratic Bezier from a through control c to b, at t 0 to 1.
        double u = 1.0 - t;
        return a.scale(u * u).add(c.scale(2.0 * u * t)).add(b.scale(t * t));
    }

    /** Rotates v about a unit axis by angle (Rodrigues). */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // axis must be unit length, or the rotated vector's length changes.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    private static float hash(int index, int cycle, int salt) {
        // Delegates to SustainKit.hash, so the same index, seed and salt always give the same
        // value.
        return SustainKit.hash(index, cycle, salt);
    }

    private static float glare(float p, float fade) {
        // The envelope divides fade by 1 - p^2, capped at 1. At p 0.5 with fade 0.6 it is 0.8, and
        // it drops to 0 once p is about 0.99 or more.
        float body = 1f - p * p;
        return body > 0.02f ? Math.min(1f, fade / body) : 0f;
    }

    /**
     * Cubic ease-out, 1 - (1 - t)^3. It does not clamp, so callers clamp t to 0..1 first.
     */
    private static float ease(float t) { float q = 1f - t; return 1f - q * q * q; }
    /**
     * Smoothstep with its input clamped, so it is 0 below zero and 1 above one.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    /**
     * Half a sine wave over 0 to 1, peaking at 0.5. It is floored at 0, so it never goes negative
     * outside that range.
     */
    private static float arch(float x) { return Math.max(0f, Mth.sin(PI * x)); }

}
