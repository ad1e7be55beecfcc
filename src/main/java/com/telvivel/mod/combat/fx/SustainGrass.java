/*
 * Draws the client-side visuals for four nature spells: Wall of Thorns, Primordial Grove, Gaia's
 * Blessing and Gaia's Communion. Each of the four package-level entry points takes a SustainFrame.
 * It skips all drawing when its bounding box fails FxGeometry.visible, then derives growth and
 * fade factors from the frame's strength and ending. Private helpers turn those factors into
 * strands, cylinders, spirals, fangs and leaves through FxGeometry. No state survives between
 * calls: motion comes from f.clock(), pulse timing, hurt timers and SustainKit.hash of fixed
 * indices, so the same inputs give the same picture every frame.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only drawing routines; the private constructor keeps it from being instantiated.
 */
final class SustainGrass {

    /**
     * Palette handed to FxGeometry colour blends. WITHER and AUTUMN are the colours the live
     * greens fade toward as ending rises.
     */
    private static final int CANE = 0xFF52C93C;
    private static final int CANE_DEEP = 0xFF2C8A2E;
    private static final int THORN = 0xFFE4F2A8;
    private static final int LEAF = 0xFF6EDB46;
    private static final int LEAF_DEEP = 0xFF2F9A36;
    private static final int LEAF_LIGHT = 0xFFB8F27A;
    private static final int VEIN = 0xFF8CEB4E;
    private static final int SAP = 0xFFD8FF8A;
    private static final int BARK = 0xFFA8823E;
    private static final int BARK_LIGHT = 0xFFD9C27A;
    private static final int BOUGH = 0xFF9ED45A;
    private static final int ROOT = 0xFFB0904C;
    private static final int GOLD = 0xFFFFD45A;
    private static final int PETAL = 0xFFFF9CCF;
    private static final int PETAL_LIGHT = 0xFFFFE4F1;
    private static final int AUTUMN = 0xFFE0A040;
    private static final int WITHER = 0xFFC2A05A;

    /**
     * Axis passed to sphereBand for canopies and pods.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /* Wall of Thorns. */
    private static final float CLEAR_OF_OWN_EYES = 1.5f;

    /**
     * Three canes spiral up the body, each making 1.4 turns and carrying four thorns.
     */
    private static final int BIND_CANES = 3;
    private static final float BIND_TURNS = 1.4f;
    private static final int THORNS_PER_CANE = 4;

    /**
     * Eight canes at 45° steps make a full ring; THICKET_REACH is only used to size the visibility
     * box.
     */
    private static final int THICKET_CANES = 8;
    private static final float THICKET_REACH = 3.3f;

    /* Primordial Grove. */
    private static final float GROVE_HOLD = 60f;
    /**
     * Age in ticks at which each surge starts; a surge counts as live for 14 ticks after its
     * start.
     */
    private static final float[] GROVE_SURGES = {20f, 35f, 50f};
    private static final float GROVE_SURE = 10f;
    /**
     * Largest radius the quake front reaches; also sets the half-width of the grove's visibility
     * box.
     */
    private static final float GROVE_MAX = 14f;
    /**
     * Ticks the quake front takes to reach GROVE_MAX; the surge flare decays with a time constant
     * of 0.4 of this.
     */
    private static final float QUAKE_TICKS = 10f;
    private static final int GROVE_TREES = 6;
    private static final int QUAKE_RUNS = 8;

    /* Gaia's Blessing. */
    private static final float SANCTUARY = 6f;
    /**
     * Tick spacing the blossoms assume between Blessing pulses; also scales how fast sap climbs
     * the boughs.
     */
    private static final float PULSE_TICKS = 10f;
    private static final float ARBOR_HEIGHT = 4.4f;
    private static final int BOUGHS = 5;
    private static final int BOUGH_LEAVES = 5;
    private static final int BLOSSOMS = 6;
    private static final int DRIFT_LEAVES = 10;

    /* Gaia's Communion. */
    private static final float VEIN_REACH = 3.8f;
    private static final int VEINS = 6;
    private static final int VEIN_NODES = 5;
    /**
     * Ticks a sap bead takes to run the full length of a vein.
     */
    private static final float SAP_TICKS = 26f;

    private SustainGrass() {}

    /* ---------------------------------------------------------------------
     * Wall of Thorns
     * ------------------------------------------------------------------- */

    static void thornmail(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        // Width is floored at 0.6 so scale is never below 1: a 0.6-wide body gives scale 1, a
        // 1.2-wide body gives 2.
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;

        /* A living, non-player attacker behind the latest hit gets lashed. */
        float hit = 0f;
        LivingEntity attacker = null;
        // hurtTime counts down, so hit falls from about 1 toward 0 after a hit. With hurtTime 10,
        // duration 10 and partial tick 0.5 it is 0.95. The max(1, …) guards against a zero
        // duration.
        if (body instanceof LivingEntity living && living.hurtTime > 0) {
            hit = Mth.clamp(
                (living.hurtTime - f.partialTick()) / Math.max(1, living.hurtDuration), 0f, 1f);
            DamageSource source = living.getLastDamageSource();
            // The lash only targets a living direct attacker that is not a player, not the body
            // itself and still alive.
            if (source != null && source.getDirectEntity() instanceof LivingEntity foe
                && !(foe instanceof Player) && foe != living && foe.isAlive()) {
                attacker = foe;
            }
        }

        // Visibility box around the body: span is 3.3·scale + 1.5, so 4.8 blocks each way at scale
        // 1. It runs from 2 below the feet to 1.5 above the head, and grows to take in the
        // attacker with 2 blocks of margin.
        double span = THICKET_REACH * scale + (double) CLEAR_OF_OWN_EYES;
        double minX = at.x - span;
        double minY = at.y - 2.0;
        double minZ = at.z - span;
        double maxX = at.x + span;
        double maxY = at.y + tall + CLEAR_OF_OWN_EYES;
        double maxZ = at.z + span;
        if (attacker != null) {
            Vec3 foe = attacker.getPosition(f.partialTick());
            minX = Math.min(minX, foe.x - 2.0);
            minY = Math.min(minY, foe.y - 1.0);
            minZ = Math.min(minZ, foe.z - 2.0);
            maxX = Math.max(maxX, foe.x + 2.0);
            maxY = Math.max(maxY, foe.y + attacker.getBbHeight() + 1.0);
            maxZ = Math.max(maxZ, foe.z + 2.0);
        }
        if (!FxGeometry.visible(minX, minY, minZ, maxX, maxY, maxZ)) return;

        float strength = f.strength();
        float ending = f.ending();
        // grown eases strength with smoothstep for cane growth. life scales alpha and drops to 60%
        // of strength at ending 1.
        float grown = smooth(strength);
        float life = strength * (1f - 0.4f * ending);

        // The cane fully withers at ending 1; the deep tone only goes 70% of the way, so the base
        // stays darker.
        int cane = FxGeometry.lerpColor(CANE, WITHER, ending);
        int caneDeep = FxGeometry.lerpColor(CANE_DEEP, WITHER, ending * 0.7f);

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // With no ground found, the thicket is rooted at the body's own height instead.
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;

        // Bindings are drawn only when the body is shown; the thicket is always drawn, and the
        // lash only when an attacker was found.
        if (f.bodyShown()) {
            bindings(f, at, girth, tall, scale, grown, life, ending, cane, caneDeep);
        }
        thicket(f, at, floor, scale, grown, life, ending, cane, caneDeep);
        if (attacker != null) {
            lash(f, at, girth, tall, attacker, hit, cane);
        }
    }

    private static void bindings(SustainFrame f, Vec3 at, float girth, float tall,
                                 float scale, float grown, float life, float ending,
                                 int cane, int caneDeep) {
        int nodes = 13;
        // The coil loosens from 0.56 to 0.78 of the girth as the effect ends.
        double radius = girth * (0.56 + 0.22 * ending);
        double climb = tall * 0.9 * grown;

        for (int c = 0; c < BIND_CANES; c++) {
            // Canes start 120° apart and the whole binding turns 0.012 rad per clock unit.
            double phase = c * (Math.PI * 2 / BIND_CANES) + f.clock() * 0.012;
            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            for (int i = 0; i < nodes; i++) {
                float t = (float) i / (nodes - 1);
                // Over t from 0 to 1 each cane sweeps 1.4 turns while rising to 90% of body height
                // times grown.
                double a = phase + t * BIND_TURNS * Math.PI * 2;
                // A sine ripple of ±8% on the radius, offset per cane, keeps the three canes from
                // looking identical.
                double r = radius * (1.0 + 0.08 * Math.sin(t * 9.0 + c));
                pts[i] = new Vec3(at.x + Math.cos(a) * r,
                    at.y + 0.04 + t * climb,
                    at.z + Math.sin(a) * r);
                // Width tapers from 0.14 to 0.08 times scale toward the top and thins by up to 35%
                // at ending 1.
                widths[i] = (0.14f - 0.06f * t) * scale * (1f - 0.35f * ending);
                colors[i] = FxGeometry.lerpColor(caneDeep, cane, t);
                alphas[i] = 0.85f * life;
            }

            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(),
                pts, widths, colors, alphas);

            // Thorns sit near t = 0.1375, 0.3875, 0.6375 and 0.8875, each nudged by at most ±0.04
            // by its hash.
            for (int k = 0; k < THORNS_PER_CANE; k++) {
                float t = (k + 0.55f) / THORNS_PER_CANE
                    + (SustainKit.hash(c, k, 3) - 0.5f) * 0.08f;
                double a = phase + t * BIND_TURNS * Math.PI * 2;
                Vec3 base = new Vec3(at.x + Math.cos(a) * radius,
                    at.y + 0.04 + t * climb,
                    at.z + Math.sin(a) * radius);
                // Horizontal outward normal of the helix at that angle, used as the thorn's
                // pointing direction.
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Thorn length is 0.24 plus 0.08 times a hash, scaled by body size and growth; the
                // hash for (c, k, 5) decides when the thorn sheds.
                thorn(f, base, out,
                    (0.24f + 0.08f * SustainKit.hash(c, k, 4)) * scale * grown,
                    0.065f * scale, ending, SustainKit.hash(c, k, 5), life);
            }
        }
    }

    private static void thicket(SustainFrame f, Vec3 at, double floor,
                                float scale, float grown, float life, float ending,
                                int cane, int caneDeep) {
        // When the body isn't shown, canes start at least 1.5 blocks out so they stay clear of the
        // view.
        float inner = f.bodyShown() ? 0.95f * scale : Math.max(1.5f, 0.95f * scale);
        // Cane height sinks to 40% at ending 1.
        float sag = 1f - 0.6f * ending;
        int nodes = 9;

        for (int i = 0; i < THICKET_CANES; i++) {
            // Base angle steps 45° per cane with up to ±0.35 rad of hashed jitter.
            double a = i * (Math.PI / 4) + (SustainKit.hash(i, 0, 11) - 0.5) * 0.7;
            double rx = Math.cos(a);
            double rz = Math.sin(a);
            // (tx, tz) is the horizontal tangent, 90° from the radial direction; lean and sway
            // move along it.
            double tx = -rz;
            double tz = rx;

            double r0 = inner + SustainKit.hash(i, 0, 12) * 0.4 * scale;
            double x0 = at.x + rx * r0;
            double z0 = at.z + rz * r0;
            double y0 = SustainKit.groundNear(f.level(), x0, floor, z0);
            // A cane with no ground near its root is skipped, so a thicket on a ledge can have
            // gaps.
            if (Double.isNaN(y0)) continue;

            // out is how far the cane lands from its root, lean bends the landing sideways, and
            // height sets the arch.
            double out = (0.85 + 0.5 * SustainKit.hash(i, 0, 13)) * scale * grown;
            double lean = (SustainKit.hash(i, 0, 14) - 0.5) * 0.9;
            double height = (0.65 + 0.45 * SustainKit.hash(i, 0, 15)) * scale * grown * sag;
            double sway = Math.sin(f.clock() * 0.05 + i * 1.7) * 0.07 * scale;

            Vec3 root = new Vec3(x0, y0 - 0.05, z0);
            Vec3 land = new Vec3(
                x0 + (rx + tx * lean) * out, y0 + 0.02, z0 + (rz + tz * lean) * out);
            // The control point sits at twice the height, so the quadratic arch peaks near y0 +
            // height. At t = 0.5 the curve is a quarter root, half crest and a quarter land.
            Vec3 crest = new Vec3(
                root.x + (land.x - root.x) * 0.35 + tx * sway,
                y0 + height * 2.0,
                root.z + (land.z - root.z) * 0.35 + tz * sway);

            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            for (int n = 0; n < nodes; n++) {
                float t = (float) n / (nodes - 1);
                pts[n] = bezier(root, crest, land, t);
                // Canes taper from 0.13 to 0.06 times scale, and alpha drops from 0.8 to 0.56 of
                // life at the tip.
                widths[n] = (0.13f - 0.07f * t) * scale;
                colors[n] = FxGeometry.lerpColor(caneDeep, cane, t);
                alphas[n] = 0.8f * life * (1f - 0.3f * t);
            }
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(),
                pts, widths, colors, alphas);

            // Two thorns at t = 0.3 and 0.65 point to opposite sides, tilted upward before
            // normalising.
            for (int k = 0; k < 2; k++) {
                Vec3 p = bezier(root, crest, land, 0.3 + 0.35 * k);
                double side = k == 0 ? 1 : -1;
                Vec3 dir = new Vec3(tx * side, 0.55, tz * side).normalize();
                thorn(f, p, dir, 0.2f * scale * grown, 0.055f * scale,
                    ending, SustainKit.hash(i, k, 16), life);
            }
        }
    }

    /** The lash at the thing still holding the scar. */
    private static void lash(SustainFrame f, Vec3 at, float girth, float tall,
                             LivingEntity foe, float hit, int cane) {
        // out rises from 0 to 1 as the hurt timer runs down. The strand reaches full length once
        // out hits 0.3, and alpha fades once hit drops below 0.25. Example: hit 0.9 gives reach
        // 0.33 at full alpha; hit 0.1 gives full reach at 0.4·strength.
        float out = 1f - hit;
        float reach = Mth.clamp(out / 0.3f, 0f, 1f);
        float alpha = f.strength() * Mth.clamp(hit / 0.25f, 0f, 1f);
        if (alpha <= 0.01f || reach < 0.05f) return;

        Vec3 foeAt = foe.getPosition(f.partialTick());
        float foeTall = foe.getBbHeight();
        float foeWide = foe.getBbWidth();

        Vec3 target = foeAt.add(0, foeTall * 0.5, 0);
        Vec3 flat = new Vec3(target.x - at.x, 0, target.z - at.z);
        // A foe almost straight above or below gives no horizontal direction to normalise, so
        // nothing is drawn.
        if (flat.lengthSqr() < 1.0e-4) return;
        Vec3 dir = flat.normalize();
        Vec3 across = new Vec3(-dir.z, 0, dir.x);

        // With the body shown, the lash leaves the body's side at 55% height. Otherwise it starts
        // at foot level, 0.7 beyond the foe's half-width on the side away from the caster.
        Vec3 start = f.bodyShown()
            ? at.add(dir.scale(girth * 0.5)).add(0, tall * 0.55, 0)
            : foeAt.add(dir.scale(foeWide * 0.5 + 0.7)).add(0, 0.05, 0);
        double length = start.distanceTo(target);
        // The bow is the midpoint raised 0.3 plus 18% of the length. Its sideways whip shrinks to
        // zero as reach reaches 1.
        Vec3 bow = start.add(target).scale(0.5)
            .add(0, 0.3 + length * 0.18, 0)
            .add(across.scale(0.5 * (1f - reach) * Mth.sin(out * 20f)));

        int nodes = 10;
        Vec3[] pts = new Vec3[nodes];
        float[] widths = new float[nodes];
        int[] colors = new int[nodes];
        float[] alphas = new float[nodes];
        for (int n = 0; n < nodes; n++) {
            // t only runs to reach, so the strand draws just the first part of the curve and
            // lengthens over time.
            float t = reach * n / (nodes - 1);
            pts[n] = bezier(start, bow, target, t);
            widths[n] = 0.18f - 0.08f * t;
            colors[n] = FxGeometry.lerpColor(CANE_DEEP, cane, t);
            alphas[n] = 0.9f * alpha;
        }
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(),
            pts, widths, colors, alphas);

        /* The thorns riding it — three spikes where it flies. */
        for (int k = 0; k < 3; k++) {
            // Thorns sit at t = 0.3, 0.55 and 0.8 and appear only once reach has passed them.
            float t = 0.3f + 0.25f * k;
            if (t > reach) break;
            Vec3 p = bezier(start, bow, target, t);
            // Spikes alternate sides and point up and forward along the lash.
            Vec3 o = across.scale(((k & 1) == 0) ? 1 : -1)
                .add(0, 0.6, 0).add(dir.scale(0.4)).normalize();
            FxGeometry.fang(f.b(), f.cam(), p, p.add(o.scale(0.24)),
                dir.scale(0.06), 0.06f, THORN, 0.9f * alpha);
        }

        /* Then it wraps round the thing until the scar lets go. */
        float coil = Mth.clamp((out - 0.25f) / 0.3f, 0f, 1f);
        if (coil <= 0f) return;
        float wrap = foeWide * 0.62f + 0.12f;
        float wrapTall = foeTall * 0.85f;
        // Angle pointing from the foe back toward the caster, used as the spiral's starting angle.
        double facing = Math.atan2(-dir.z, -dir.x);
        FxGeometry.spiral(f.b(), f.cam(), foeAt.x, foeAt.y + 0.05, foeAt.z,
            wrap, wrapTall, 1.75f, (float) facing, 0.16f,
            cane, 0.85f * alpha, 18, coil);
        // The inward spikes appear only after the coil is 60% formed, which means out is at least
        // 0.43.
        if (coil < 0.6f) return;
        for (int k = 0; k < 3; k++) {
            float h = 0.25f + 0.25f * k;
            double a = facing + k * 2.2;
            // Higher spikes sit on a narrower ring; each tip points inward to a quarter of that
            // radius.
            double r = wrap * (1f - 0.45f * h);
            Vec3 base = foeAt.add(Math.cos(a) * r, wrapTall * h + 0.05, Math.sin(a) * r);
            Vec3 tip = foeAt.add(Math.cos(a) * r * 0.25, wrapTall * h, Math.sin(a) * r * 0.25);
            FxGeometry.fang(f.b(), f.cam(), base, tip, new Vec3(0, 0.05, 0),
                0.07f, THORN, 0.9f * alpha);
        }
    }

    private static void thorn(SustainFrame f, Vec3 base, Vec3 out, float length,
                              float width, float ending, float shedAt, float alpha) {
        // Each thorn sheds over its own window, starting at ending 0.15 + 0.75·shedAt and
        // finishing 0.25 later. With shedAt 0.4, shedding runs from 0.45 to 0.7. At ending 0.575,
        // drop is 0.5, so the thorn sinks 0.275 and draws at half alpha.
        float drop = Mth.clamp((ending - (0.15f + 0.75f * shedAt)) / 0.25f, 0f, 1f);
        if (drop >= 1f || length < 0.02f) return;
        Vec3 from = base.add(0, -drop * drop * 1.1, 0);
        // The tip angles downward by 30% of its length; the fang's side vector is 0.32 of the
        // length, straight up.
        Vec3 tip = from.add(out.scale(length)).add(0, -length * 0.3, 0);
        FxGeometry.fang(f.b(), f.cam(), from, tip, new Vec3(0, length * 0.32, 0),
            width, THORN, alpha * (1f - drop));
    }

    /* ---------------------------------------------------------------------
     * Primordial Grove
     * ------------------------------------------------------------------- */

    static void primordialGrove(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float tall = body.getBbHeight();
        // Same body scale as thornmail.
        float scale = Math.max(0.6f, body.getBbWidth()) / 0.6f;
        // The culling box spans GROVE_MAX + 1 blocks each way, from 6 below to 10 above.
        if (!FxGeometry.visible(at.x - GROVE_MAX - 1, at.y - 6, at.z - GROVE_MAX - 1,
            at.x + GROVE_MAX + 1, at.y + 10, at.z + GROVE_MAX + 1)) return;

        float strength = f.strength();
        float ending = f.ending();

        // age only advances while the effect ends: ending 0→1 maps to age 20→60. Before that it
        // stays at -1, so no surge fires.
        float age = ending > 0
            ? GROVE_HOLD - 40f * (1f - ending)
            : -1f;
        // Once ending reaches 1, falling strength pushes age on by up to 8 more, into the last
        // surge.
        if (ending >= 1f) age += (1f - strength) * 8f;

        int spent = 0;
        int surge = -1;
        float since = 0f;
        // spent counts surges already started; surge and since pick the live one, if any. Example:
        // at age 38, the surge at 20 is spent but over (18 ticks in), the one at 35 is live with
        // since 3, and the one at 50 hasn't started. That gives spent 2 and surge 1.
        for (int s = 0; s < GROVE_SURGES.length; s++) {
            float d = age - GROVE_SURGES[s];
            if (d < 0) continue;
            spent++;
            if (d < 14f) {
                surge = s;
                since = d;
            }
        }

        /* The forest asleep in the ground: seven-tenths gone by sixty ticks. */
        float last = GROVE_SURGES[GROVE_SURGES.length - 1];
        // After the last surge at 50, the grove sinks linearly to 70% by age 60. At age 55, sink
        // is 0.35 and growth is 0.65 of smooth(strength).
        float sink = age > last
            ? 0.7f * Mth.clamp((age - last) / (GROVE_HOLD - last), 0f, 1f)
            : 0f;
        float grow = smooth(strength) * (1f - sink);
        // flare is 1 when a surge begins and decays with a 4-tick time constant: about 0.37 at
        // since 4 and 0.04 at since 13.
        float flare = surge >= 0 ? (float) Math.exp(-since / (QUAKE_TICKS * 0.4f)) : 0f;

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        double nearY = Double.isNaN(ownFloor) ? at.y : ownFloor;

        // The braid is drawn only over real ground; trees and the quake fall back to the body's
        // height.
        if (!Double.isNaN(ownFloor)) {
            braid(f, at, ownFloor, tall, scale, grow, strength, flare);
        }
        grove(f, at, nearY, grow, strength, spent, surge, since, flare);

        if (surge >= 0) {
            quake(f, at, nearY, surge, since, strength);
        }
    }

    /** The gnarled sprout growing out of the caster's own roots. */
    private static void braid(SustainFrame f, Vec3 at, double floor, float tall,
                              float scale, float grow, float life, float flare) {
        // With the body hidden, the sprout's top is kept at or below the feet. For a 1.8-tall body
        // it tops out 0.6 below them.
        double top = f.bodyShown() ? at.y : Math.min(at.y, at.y + tall * 0.5 - 1.5);
        float height = (float) (top - floor) * grow;
        // Sprouts shorter than 0.25 are skipped.
        if (height < 0.25f) return;
        // A surge brightens the braid up to halfway toward SAP and raises its alpha.
        int color = FxGeometry.lerpColor(ROOT, SAP, 0.5f * flare);
        float alpha = Math.min(1f, (0.75f + 0.25f * flare) * life);
        // Three spirals 120° apart (2.0944 rad) twist around a tapered core that starts 0.1 below
        // ground.
        for (int k = 0; k < 3; k++) {
            FxGeometry.spiral(f.b(), f.cam(), at.x, floor, at.z,
                0.6f * scale, height, 1.2f, k * 2.0944f + f.clock() * 0.07f,
                0.24f * scale, color, alpha, 16, 1f);
        }
        FxGeometry.cylinder(f.b(), f.cam(), new Vec3(at.x, floor - 0.1, at.z),
            new Vec3(at.x, floor + height, at.z), 0.3f * scale, 0.12f * scale, 6,
            ROOT, BARK_LIGHT, 0.6f * life, 0.4f * life);
    }

    private static void grove(SustainFrame f, Vec3 at, double nearY, float grow, float life,
                              int spent, int surge, float since, float flare) {
        /* A forest keeps little in its leaves as it ages. */
        float lush = 1f - 0.22f * spent;
        float bark = 0.8f * life;

        // Six trees at 60° steps with ±0.35 rad jitter, 4.6 plus 2.6 times a hash blocks out.
        for (int i = 0; i < GROVE_TREES; i++) {
            double a = i * (Math.PI * 2 / GROVE_TREES)
                + (SustainKit.hash(i, 0, 31) - 0.5) * 0.7;
            double r = 4.6 + 2.6 * SustainKit.hash(i, 0, 32);
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            double y = SustainKit.groundNear(f.level(), x, nearY, z);
            if (Double.isNaN(y)) continue;

            // Trees are 4 to 5.8 tall before growth scaling; ones under 0.3 are skipped.
            float h = (4.0f + 1.8f * SustainKit.hash(i, 0, 33)) * grow;
            if (h < 0.3f) continue;
            double lx = (SustainKit.hash(i, 0, 34) - 0.5) * 0.9;
            double lz = (SustainKit.hash(i, 0, 35) - 0.5) * 0.9;

            // The trunk is two tapered cylinders. The knee is pulled 0.25 back toward the caster
            // and the crown leans by (lx, lz).
            Vec3 base = new Vec3(x, y - 0.2, z);
            Vec3 knee = new Vec3(
                x + lx * 0.35 - Math.cos(a) * 0.25, y + h * 0.45,
                z + lz * 0.35 - Math.sin(a) * 0.25);
            Vec3 crown = new Vec3(x + lx, y + h, z + lz);

            FxGeometry.cylinder(f.b(), f.cam(), base, knee, 0.5f * grow, 0.34f * grow,
                7, BARK, BARK, bark, bark);
            FxGeometry.cylinder(f.b(), f.cam(), knee, crown, 0.34f * grow, 0.16f * grow,
                7, BARK, BARK_LIGHT, bark, bark * 0.9f);

            /* Two side branches off the upper trunk. */
            for (int k = 0; k < 2; k++) {
                // One branch veers 1.1 rad one way, the other 1.3 rad the other, each plus a
                // hashed offset.
                double ba = a + (k == 0 ? 1.1 : -1.3) + SustainKit.hash(i, k, 36);
                // Branches leave the upper trunk at 45% and 70% of the way from knee to crown.
                Vec3 from = knee.lerp(crown, 0.45 + 0.25 * k);
                Vec3 to = from.add(Math.cos(ba) * 1.3 * grow, (0.9 + 0.3 * k) * grow,
                    Math.sin(ba) * 1.3 * grow);
                FxGeometry.cylinder(f.b(), f.cam(), from, to, 0.13f * grow, 0.04f * grow,
                    5, BARK, BARK_LIGHT, bark, bark * 0.8f);
            }

            /* The canopy shakes while a surge is live. */
            double shake = surge >= 0
                ? Math.sin(since * 2.2 + i) * 0.14 * flare : 0.0;
            Vec3 top = crown.add(shake, 0.35 * grow, 0);
            float canopy = Math.min(1f, (0.5f + 0.35f * flare) * life * lush);
            // The canopy dome sits 0.35·grow above the crown, with radius (1.7 + 0.3·lush)·grow.
            FxGeometry.sphereBand(f.b(), f.cam(), top, UP,
                (1.7f + 0.3f * lush) * grow, -0.45f, (float) Math.PI / 2, 3, 10,
                LEAF_DEEP, LEAF_LIGHT, canopy, canopy * 0.55f);

            /* The aftermath shedding. */
            if (surge >= 0) shed(f, top, i, surge, since, grow, life);
        }
    }

    /** Leaves shaken loose from a crown during a surge. */
    private static void shed(SustainFrame f, Vec3 crown, int tree, int surge,
                             float since, float grow, float life) {
        // t runs 0→1 over the 14-tick surge window, driving the fall and fade.
        float t = since / 14f;
        for (int k = 0; k < 4; k++) {
            // tree*4 + k is distinct for each of the four leaves of each tree; the surge index as
            // second key gives each surge a new scatter.
            double a = SustainKit.hash(tree * 4 + k, surge, 37) * Math.PI * 2;
            double spin = since * 0.5 + k * 1.3;
            // Leaves start 0.5 below the crown and fall to 3.7 below by the window's end while
            // fading to zero.
            Vec3 p = crown.add(
                Math.cos(a) * 1.5 * grow + Math.sin(spin) * 0.3,
                -0.5 - t * 3.2,
                Math.sin(a) * 1.5 * grow);
            Vec3 along = new Vec3(Math.cos(spin), Math.sin(spin * 0.7) * 0.6,
                Math.sin(spin)).normalize();
            Vec3 side = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
            leaf(f.b(), f.cam(), p, along, side, 0.55f, 0.24f,
                LEAF, LEAF_LIGHT, 0.85f * life * (1f - t));
        }
    }

    private static void quake(SustainFrame f, Vec3 at, double nearY, int surge,
                              float since, float life) {
        // The front eases out to GROVE_MAX as 14·(1 − (1 − run)²). At run 0.5 it is at 10.5.
        float run = Mth.clamp(since / QUAKE_TICKS, 0f, 1f);
        float front = GROVE_MAX * (1f - (1f - run) * (1f - run));
        float inner = f.bodyShown() ? 0.8f : 1.5f;
        // tail holds at 1 until since reaches QUAKE_TICKS, then fades to 0 at 14, the end of the
        // surge window.
        float tail = Mth.clamp(1f - (since - QUAKE_TICKS) / 4f, 0f, 1f);
        int nodes = 7;

        // Eight cracks at 45° steps with ±0.3 rad jitter, rehashed for each surge.
        for (int j = 0; j < QUAKE_RUNS; j++) {
            double a = j * (Math.PI / 4) + (SustainKit.hash(j, surge, 41) - 0.5) * 0.6;
            double cos = Math.cos(a);
            double sin = Math.sin(a);

            /* A ragged lead per run; runs thin out near the edge of the grove. */
            float lead = Math.max(inner + 0.4f,
                front * (0.82f + 0.18f * SustainKit.hash(j, surge, 42)));
            // Past 10 blocks, cracks fade linearly toward 35% at 14. A lead of 12 gives 0.35 +
            // 0.65·0.5 = 0.675.
            float thin = lead <= GROVE_MAX - 4f ? 1f
                : 0.35f + 0.65f * Mth.clamp((GROVE_MAX - lead) / 4f, 0f, 1f);
            float alpha = 0.9f * life * tail * thin;
            if (alpha <= 0.02f) continue;

            /* The heaved ridge between the back of the crack and its lead. */
            double r0 = Math.max(inner, lead - 1.6);
            double x0 = at.x + cos * r0;
            double z0 = at.z + sin * r0;
            double x1 = at.x + cos * lead;
            double z1 = at.z + sin * lead;
            double y1 = SustainKit.groundNear(f.level(), x1, nearY, z1);
            // A crack with no ground at its lead is skipped; a missing back height borrows the
            // lead's.
            if (Double.isNaN(y1)) continue;
            double y0 = SustainKit.groundNear(f.level(), x0, nearY, z0);
            if (Double.isNaN(y0)) y0 = y1;

            float hump = (0.55f + 0.35f * SustainKit.hash(j, surge, 43))
                * (0.6f + 0.4f * tail);
            Vec3 a0 = new Vec3(x0, y0 - 0.1, z0);
            Vec3 a1 = new Vec3(x1, y1 - 0.1, z1);
            // Doubling the hump on the control point lifts the curve's middle about hump above the
            // ends.
            Vec3 c = a0.add(a1).scale(0.5).add(0, hump * 2.0f, 0);

            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            for (int n = 0; n < nodes; n++) {
                float t = (float) n / (nodes - 1);
                // mid peaks at 1 halfway along, widening the ridge from 0.2 to 0.32 and shifting
                // it toward BARK_LIGHT.
                float mid = Mth.sin(t * (float) Math.PI);
                pts[n] = bezier(a0, c, a1, t);
                widths[n] = 0.2f + 0.12f * mid;
                colors[n] = FxGeometry.lerpColor(ROOT, BARK_LIGHT, mid);
                alphas[n] = alpha;
            }
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(),
                pts, widths, colors, alphas);

            /* A root joins the inner ring to the back of the crack. */
            if (r0 > inner + 0.3) {
                double xs = at.x + cos * inner;
                double zs = at.z + sin * inner;
                double ys = SustainKit.groundNear(f.level(), xs, nearY, zs);
                if (Double.isNaN(ys)) ys = y0;
                root(f, new Vec3(xs, ys + 0.02, zs), new Vec3(x0, y0 + 0.02, z0),
                    0.14f, 0.22f, ROOT, 0.45f * alpha, 0.75f * alpha);
            }
        }
    }

    /* ---------------------------------------------------------------------
     * Gaia's Blessing
     * ------------------------------------------------------------------- */

    static void groveBlessing(SustainFrame f) {
        Vec3 at = f.at();
        // Visibility box covers the sanctuary ring plus 1, from 3 below to 2 above the arbor.
        if (!FxGeometry.visible(at.x - SANCTUARY - 1, at.y - 3, at.z - SANCTUARY - 1,
            at.x + SANCTUARY + 1, at.y + ARBOR_HEIGHT + 2, at.z + SANCTUARY + 1)) return;

        float strength = f.strength();
        float ending = f.ending();
        float grown = smooth(strength);
        // life fades to 65% of strength at ending 1; boughs and foliage turn to AUTUMN.
        float life = strength * (1f - 0.35f * ending);

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
        int wood = FxGeometry.lerpColor(BOUGH, AUTUMN, ending);
        int foliage = FxGeometry.lerpColor(LEAF, AUTUMN, ending);
        // Recovers the tick of the last pulse as current time minus time since that pulse,
        // rounded. For example, game time 1000, partial 0.4 and sincePulse 3.4 give 997. Seeding
        // blossoms with it keeps each pulse's set fixed.
        long lastPulse = Math.round(((double) f.level().getGameTime() + f.partialTick())
            - f.sincePulse());

        arbor(f, at, floor, grown, life, ending, wood, foliage);
        blossoms(f, at, floor, lastPulse, life, ending);
        driftingLeaves(f, at, floor, life, ending, foliage);
    }

    /**
     * Boughs arch from the sanctuary's edge to a shared apex above the
     * caster; after each pulse a sap glow climbs them.
     */
    private static void arbor(SustainFrame f, Vec3 at, double floor, float grown,
                              float life, float ending, int wood, int foliage) {
        // The apex sinks to 70% of 4.4, about 3.08 above the floor, at ending 1.
        double apexY = floor + ARBOR_HEIGHT * (1f - 0.3f * ending);
        Vec3 apex = new Vec3(at.x, apexY, at.z);
        // sap is the glow's position along a bough: 0 at the pulse and 1 after 9 ticks. Beyond
        // 1.15 no glow is drawn.
        float sap = f.sincePulse() / (PULSE_TICKS * 0.9f);
        int nodes = 14;

        // Five boughs at 72° steps with ±0.2 rad jitter, rooted on the 6-block sanctuary ring.
        for (int i = 0; i < BOUGHS; i++) {
            double a = i * (Math.PI * 2 / BOUGHS)
                + (SustainKit.hash(i, 0, 51) - 0.5) * 0.4;
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            double rx = at.x + cos * SANCTUARY;
            double rz = at.z + sin * SANCTUARY;
            double ry = SustainKit.groundNear(f.level(), rx, floor, rz);
            if (Double.isNaN(ry)) ry = floor;
            Vec3 root = new Vec3(rx, ry - 0.15, rz);
            // The control point sits at 85% of the radius and 0.9 above the apex, so boughs arch
            // in toward the centre.
            Vec3 bend = new Vec3(
                at.x + cos * SANCTUARY * 0.85, apexY + 0.9, at.z + sin * SANCTUARY * 0.85);

            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            for (int n = 0; n < nodes; n++) {
                // Node parameters are scaled by grown, so a half-grown bough spans only the first
                // half of its curve.
                float t = grown * n / (nodes - 1);
                // The glow is a tent 0.14 wide around sap. With sap 0.5, a node at t 0.5 glows
                // fully and one at 0.57 glows at half.
                float glow = sap <= 1.15f
                    ? Math.max(0f, 1f - Math.abs(t - sap) / 0.14f) : 0f;
                pts[n] = bezier(root, bend, apex, t);
                // Width tapers from 0.34 to 0.14, thins 30% at ending, and swells up to 40% where
                // sap glows.
                widths[n] = (0.34f - 0.2f * t) * (1f - 0.3f * ending) * (1f + 0.4f * glow);
                colors[n] = FxGeometry.lerpColor(wood, SAP, glow);
                alphas[n] = Math.min(1f, (0.75f + 0.25f * glow) * life);
            }
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(),
                pts, widths, colors, alphas);

            /* Leaves hang to alternating sides off a horizontal across vector. */
            Vec3 across = new Vec3(-sin, 0, cos);
            for (int k = 0; k < BOUGH_LEAVES; k++) {
                // Leaves sit at t = 0.22, 0.37, 0.52, 0.67 and 0.82; any beyond the grown length
                // are not drawn.
                float t = 0.22f + 0.15f * k;
                if (t > grown) break;
                /* Leaves drop away one by one as the effect ends. */
                float drop = Mth.clamp(
                    (ending - (0.1f + 0.8f * SustainKit.hash(i, k, 52))) / 0.3f, 0f, 1f);
                if (drop >= 1f) continue;
                Vec3 p = bezier(root, bend, apex, t);
                // The tangent is a finite difference 0.04 further along the curve, clamped to the
                // curve's end.
                Vec3 tangent = bezier(root, bend, apex,
                    Math.min(1f, t + 0.04f)).subtract(p).normalize();
                Vec3 hang = across.scale((k & 1) == 0 ? 0.8 : -0.8)
                    .add(0, -0.6, 0).normalize();
                // A falling leaf drops quadratically up to 3 blocks while swaying in x.
                Vec3 fall = new Vec3(Math.sin(drop * 9.0 + k) * 0.4 * drop,
                    -drop * drop * 3.0, 0);
                leaf(f.b(), f.cam(), p.add(fall), hang, tangent, 0.55f, 0.26f,
                    foliage, LEAF_LIGHT, 0.85f * life * (1f - drop));
            }
        }
    }

    /** Blossoms sprout at random spots each pulse; the previous pulse's set fades out. */
    private static void blossoms(SustainFrame f, Vec3 at, double floor,
                                 long lastPulse, float life, float ending) {
        // Blossoms keep farther from the centre when the body isn't shown.
        float inner = f.bodyShown() ? 0.9f : 1.7f;
        // Six blossoms per pulse, falling to round(2.4) = 2 at ending 1.
        int count = Math.round(BLOSSOMS * (1f - 0.6f * ending));

        // Two generations are drawn: the current pulse's and the previous one's. gen 1's age is
        // sincePulse + 10, so it is already past 10 and fading over 8 ticks; at sincePulse 4 it is
        // at half strength.
        for (int gen = 0; gen < 2; gen++) {
            float since = f.sincePulse() + gen * PULSE_TICKS;
            float soft = since < PULSE_TICKS ? 1f
                : Mth.clamp(1f - (since - PULSE_TICKS) / 8f, 0f, 1f);
            if (soft <= 0) continue;
            // cycle is the tick that generation's pulse is taken to have started, PULSE_TICKS
            // before the last one for gen 1.
            int cycle = (int) (lastPulse - gen * (long) PULSE_TICKS);
            // A blossom opens fully 7 ticks after its pulse.
            float open = Mth.clamp(since / 7f, 0f, 1f);
            for (int k = 0; k < count; k++) {
                // Taking the square root of the hash keeps spots from bunching near the inner
                // ring.
                double r = inner + (SANCTUARY - 0.4 - inner)
                    * Math.sqrt(SustainKit.hash(k, cycle, 53));
                double a = SustainKit.hash(k, cycle, 54) * Math.PI * 2;
                double x = at.x + Math.cos(a) * r;
                double z = at.z + Math.sin(a) * r;
                double y = SustainKit.groundNear(f.level(), x, floor, z);
                if (Double.isNaN(y)) continue;
                blossom(f, x, y, z, open, soft * life,
                    SustainKit.hash(k, cycle, 55));
            }
        }
    }

    private static void blossom(SustainFrame f, double x, double y, double z,
                                float open, float alpha, float size) {
        // The stem grows to 0.45 + 0.3·size. The cup is half-height when closed and widens from
        // 0.08 to 0.32 + 0.12·size.
        float grow = smooth(open);
        Vec3 base = new Vec3(x, y, z);
        Vec3 head = base.add(0, (0.45f + 0.3f * size) * grow, 0);
        FxGeometry.cylinder(f.b(), f.cam(), base, head, 0.06f, 0.04f, 5,
            LEAF_DEEP, LEAF, alpha * 0.8f, alpha * 0.8f);
        float cupTall = (0.3f + 0.12f * size) * (0.5f + 0.5f * grow);
        float cupWide = (0.08f) + (0.24f + 0.12f * size) * grow;
        FxGeometry.cylinder(f.b(), f.cam(), head, head.add(0, cupTall, 0),
            0.05f, cupWide, 7, PETAL, PETAL_LIGHT, alpha * 0.85f, alpha * 0.7f);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(),
            head.x, head.y + cupTall * 0.6, head.z, cupWide * 1.1f,
            SAP, LEAF, alpha * 0.6f * grow, 12);
    }

    /** The leaves that fall slow and quiet while the Blessing stands. */
    private static void driftingLeaves(SustainFrame f, Vec3 at, double floor,
                                       float life, float ending, int foliage) {
        float inner = f.bodyShown() ? 0.6f : 1.6f;
        // Ten leaves, rising to 16 at ending 1.
        int count = DRIFT_LEAVES + Math.round(6 * ending);
        for (int k = 0; k < count; k++) {
            // Each leaf has its own period of 46 + (7k mod 17) ticks, from 46 to 62, and a 9.1k
            // offset. The integer part of turn counts its fall and the fraction is its progress.
            float turn = (f.clock() + k * 9.1f) / (46f + (k * 7 % 17));
            int cycle = Mth.floor(turn);
            float t = turn - cycle;
            // A new hashed spot is picked for each fall; a slow turn and side sway move the leaf
            // during the descent.
            double r = inner + (SANCTUARY - 0.6 - inner)
                * Math.sqrt(SustainKit.hash(k, cycle, 56));
            double a = SustainKit.hash(k, cycle, 57) * Math.PI * 2 + t * 0.8;
            double sway = Math.sin(t * 9.0 + k) * 0.45;
            double x = at.x + Math.cos(a) * r - Math.sin(a) * sway;
            double z = at.z + Math.sin(a) * r + Math.cos(a) * sway;
            // Leaves drop from 4.1 above the floor to 0.1 above it over one cycle.
            double y = floor + 0.1 + (ARBOR_HEIGHT - 0.4) * (1f - t);
            double spin = t * 7.0 + k;
            Vec3 along = new Vec3(Math.cos(spin), 0.45 * Math.sin(spin * 1.3),
                Math.sin(spin)).normalize();
            Vec3 side = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
            // Alpha ramps in over the first sixth of the fall and out over the last sixth.
            float alpha = 0.8f * life * Mth.clamp(Math.min(t, 1f - t) * 6f, 0f, 1f);
            leaf(f.b(), f.cam(), new Vec3(x, y, z), along, side, 0.5f, 0.24f,
                foliage, LEAF_LIGHT, alpha);
        }
    }

    /* ---------------------------------------------------------------------
     * Gaia's Communion
     * ------------------------------------------------------------------- */

    static void gaiaCommunion(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;

        // Veins reach 3.8·scale; the box adds a 1.5 margin.
        float reach = VEIN_REACH * scale;
        if (!FxGeometry.visible(at.x - reach - 1.5, at.y - 3, at.z - reach - 1.5,
            at.x + reach + 1.5, at.y + tall + 2, at.z + reach + 1.5)) return;

        float strength = f.strength();
        float ending = f.ending();
        float life = strength * (1f - 0.4f * ending);
        // extent eases in with strength and falls to 45% at ending 1; it sets vein and fork
        // length.
        float extent = smooth(strength) * (1f - 0.55f * ending);

        int vein = FxGeometry.lerpColor(VEIN, WITHER, ending * 0.8f);
        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
        // When the body isn't shown, veins start 1.5 out instead of at 35% of the scale.
        float inner = f.bodyShown() ? 0.35f * scale : 1.5f;

        // Six veins at 60° steps with ±0.25 rad jitter.
        for (int i = 0; i < VEINS; i++) {
            double a0 = i * (Math.PI * 2 / VEINS)
                + (SustainKit.hash(i, 0, 61) - 0.5) * 0.5;
            Vec3[] pts = new Vec3[VEIN_NODES];
            // y carries over between nodes, so each node looks for ground near the previous node's
            // height and the vein follows slopes. Node 0 stays at the floor.
            double y = floor;
            for (int n = 0; n < VEIN_NODES; n++) {
                float t = (float) n / (VEIN_NODES - 1);
                // Nodes spread from inner out to inner + (reach − inner)·extent; a sine wobble
                // bends the path.
                double r = inner + (reach - inner) * t * extent;
                double a = a0 + Math.sin(t * 4 + i * 1.9) * 0.22;
                double x = at.x + Math.cos(a) * r;
                double z = at.z + Math.sin(a) * r;
                if (n > 0) {
                    double g = SustainKit.groundNear(f.level(), x, y, z);
                    if (!Double.isNaN(g)) y = g;
                }
                pts[n] = new Vec3(x, y + 0.02, z);
            }

            // The vein is drawn as root segments, each one tapering from 0.22 toward 0.09·scale at
            // the tip.
            for (int n = 0; n + 1 < VEIN_NODES; n++) {
                float t0 = (float) n / (VEIN_NODES - 1);
                float t1 = (float) (n + 1) / (VEIN_NODES - 1);
                root(f, pts[n], pts[n + 1],
                    (0.22f - 0.13f * t0) * scale, (0.22f - 0.13f * t1) * scale,
                    vein, 0.8f * life, 0.8f * life);
            }

            /* Root-fingers pushing out to grope sideways. */
            Vec3 forkFrom = pts[2];
            double fa = a0 + ((i & 1) == 0 ? 0.75 : -0.75);
            double fr = 0.32 * reach * extent;
            double fx = forkFrom.x + Math.cos(fa) * fr;
            double fz = forkFrom.z + Math.sin(fa) * fr;
            double fy = SustainKit.groundNear(f.level(), fx, forkFrom.y, fz);
            // With no ground, the fallback subtracts the 0.02 already in forkFrom.y, so the fork
            // stays level.
            Vec3 forkTo = new Vec3(fx, (Double.isNaN(fy) ? forkFrom.y - 0.02 : fy) + 0.02, fz);
            root(f, forkFrom, forkTo, 0.14f * scale, 0.06f * scale,
                vein, 0.75f * life, 0.6f * life);

            /* A sap bead runs inward along the vein. */
            float u = Mth.frac(f.clock() / SAP_TICKS + SustainKit.hash(i, 0, 63));
            float bead = 1f - u;
            float glow = Mth.sin(u * (float) Math.PI) * life * (1f - 0.7f * ending);
            if (glow > 0.02f) {
                root(f, pointOn(pts, Math.min(1f, bead + 0.1f)).add(0, 0.03, 0),
                    pointOn(pts, Math.max(0f, bead - 0.1f)).add(0, 0.03, 0),
                    0.2f * scale, 0.2f * scale, SAP, glow, glow);
            }

            // Pods appear only once the veins are over 40% extended.
            if (extent > 0.4f) {
                pod(f, pts[VEIN_NODES - 1], i, scale * extent, life, ending);
            }
        }

        /* Roots climb the caster's body too. */
        if (f.bodyShown()) rootedBody(f, at, girth, tall, scale, extent, life, vein);
    }

    /**
     * A pod at each vein tip cycles through ripening, bursting and a short
     * rest; each vein's pod runs offset from its neighbours.
     */
    private static void pod(SustainFrame f, Vec3 tip, int index, float size,
                            float life, float ending) {
        // Each pod's period grows by 6 ticks per vein index, 46 for vein 0 and 76 for vein 5, and
        // its phase is hashed.
        float period = 46f + index * 6f;
        float turn = (f.clock() + SustainKit.hash(index, 0, 62) * period) / period;
        float t = turn - Mth.floor(turn);
        int husk = FxGeometry.lerpColor(LEAF, WITHER, ending);
        Vec3 stemTop = tip.add(0, 0.32 * size, 0);
        FxGeometry.cylinder(f.b(), f.cam(), tip, stemTop, 0.05f * size, 0.035f * size,
            5, LEAF_DEEP, husk, 0.8f * life, 0.8f * life);

        /* Only the stem shows for the last tenth of the cycle. */
        if (t >= 0.9f) return;
        // The pod ripens for the first 72% of the cycle. rp grows from 0.12 to 0.32 times size,
        // matching the burst radius at the handover.
        if (t < 0.72f) {
            float ripe = t / 0.72f;
            float rp = (0.12f + 0.2f * ripe) * size * (1f - 0.5f * ending);
            int color = FxGeometry.lerpColor(husk, GOLD, ripe * (1f - ending));
            Vec3 center = stemTop.add(0, rp, 0);
            // The ripe pod is a lower half-sphere topped by a cone 1.9·rp tall, with a puff that
            // brightens as it ripens.
            FxGeometry.sphereBand(f.b(), f.cam(), center, UP, rp,
                -(float) Math.PI / 2, 0f, 2, 8, color, color, 0.85f * life, 0.85f * life);
            FxGeometry.cylinder(f.b(), f.cam(), center, center.add(0, rp * 1.9, 0),
                rp, 0f, 8, color, FxGeometry.lerpColor(color, LEAF_LIGHT, 0.5f),
                0.85f * life, 0.7f * life);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(),
                center.x, center.y + rp * 0.4, center.z, rp * 1.3f,
                GOLD, LEAF, 0.4f * ripe * life, 12);
            return;
        }

        /* The burst — fangs, then a scatter of seed. */
        float open = (t - 0.72f) / 0.18f;
        float rp = 0.32f * size * (1f - 0.5f * ending);
        Vec3 center = stemTop.add(0, rp, 0);
        /* The split direction varies per pod and per cycle. */
        double turnA = SustainKit.hash(index, Mth.floor(turn), 64) * Math.PI;
        Vec3 side = new Vec3(Math.cos(turnA), 0, Math.sin(turnA));
        float fade = (1f - open) * life;

        // Two husk halves lean apart as the pod opens and fade with (1 − open).
        for (int h = -1; h <= 1; h += 2) {
            Vec3 lean = side.scale(h * (0.25 + 0.4 * open) * size);
            FxGeometry.fang(f.b(), f.cam(), center.subtract(0, rp * 0.5, 0),
                center.add(lean).add(0, (0.5 - 0.3 * open) * size, 0),
                lean.scale(0.5), rp * 0.8f, FxGeometry.lerpColor(GOLD, husk, open), 0.85f * fade);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), center.x, center.y + rp,
            center.z, rp * (1.4f + 2.2f * open), SAP, GOLD, 0.7f * fade, 14);

        // Two seeds arc outward. Their height is (1.3·open − 1.1·open²)·size, peaking near open
        // 0.59 and ending at 0.2·size. Their heading tips from up to down.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 thrown = center.add(side.scale(s * 1.3 * open * size))
                .add(0, (1.3 * open - 1.1 * open * open) * size, 0);
            Vec3 heading = side.scale(s).add(0, 1.0 - 2.0 * open, 0).normalize();
            FxGeometry.shard(f.b(), f.cam(), thrown,
                thrown.add(heading.scale(0.16 * size)), 0.07f * size, GOLD, LEAF_LIGHT, 0.9f * fade);
        }
    }

    /** Roots climbing the caster's body. */
    private static void rootedBody(SustainFrame f, Vec3 at, float girth, float tall,
                                   float scale, float extent, float life, int vein) {
        int nodes = 7;
        // beat pulses between 0 and 1, tinting the base of each root toward SAP.
        float beat = 0.5f + 0.5f * Mth.sin(f.clock() * 0.26f);
        for (int k = 0; k < 3; k++) {
            // Three roots 120° apart, offset 0.4 rad, climb to 72% of height times extent.
            double a0 = k * 2.0944 + 0.4;
            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            for (int n = 0; n < nodes; n++) {
                float t = (float) n / (nodes - 1);
                double a = a0 + Math.sin(t * 3.0 + k) * 0.35;
                // Roots hug 52% of the girth and narrow 15% toward the top.
                double r = girth * 0.52 * (1.0 - 0.15 * t);
                pts[n] = new Vec3(at.x + Math.cos(a) * r,
                    at.y + 0.02 + t * tall * 0.72 * extent,
                    at.z + Math.sin(a) * r);
                widths[n] = (0.09f - 0.05f * t) * scale;
                colors[n] = FxGeometry.lerpColor(vein, SAP, beat * (1f - t));
                alphas[n] = 0.75f * life * (1f - 0.4f * t);
            }
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(),
                pts, widths, colors, alphas);
        }
    }

    /** A flat ridged root strip running from p to q. */
    private static void root(SustainFrame f, Vec3 p, Vec3 q, float wp, float wq,
                             int color, float ap, float aq) {
        double dx = q.x - p.x;
        double dz = q.z - p.z;
        // Only the horizontal span counts; nearly vertical spans are skipped because they give no
        // side direction.
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-4) return;
        // side is a horizontal unit vector across the span. The ridge is wp to wq wide and 0.6 of
        // that tall.
        Vec3 side = new Vec3(-dz / len, 0, dx / len);
        FxGeometry.ridgeSpan(f.b(), f.cam(), p, q, side.scale(wp), side.scale(wq),
            new Vec3(0, wp * 0.6, 0), new Vec3(0, wq * 0.6, 0),
            color, LEAF_DEEP, ap, aq);
    }

    /* ---------------------------------------------------------------------
     * Shared bodies
     * ------------------------------------------------------------------- */

    /**
     * A leaf as four shaded quads along its spine: rib colour down the
     * middle, edge colour and a lower alpha at the sides.
     */
    private static void leaf(VertexConsumer b, Vec3 cam, Vec3 base, Vec3 along,
                             Vec3 side, float length, float width, int color, int rib,
                             float alpha) {
        // Almost invisible leaves are skipped.
        if (alpha <= 0.01f) return;
        // The spine points are the base, 30%, 68% and the tip; the half-widths are 0.5 and 0.42 of
        // width.
        Vec3 m1 = base.add(along.scale(length * 0.3));
        Vec3 m2 = base.add(along.scale(length * 0.68));
        Vec3 tip = base.add(along.scale(length));
        Vec3 s1 = side.scale(width * 0.5);
        Vec3 s2 = side.scale(width * 0.42);
        float edge = alpha * 0.8f;
        // The four quads are the base piece, the two middle side strips and the tip piece.
        FxGeometry.quadShaded(b, cam,
            base.x, base.y, base.z, rib, alpha,
            m1.x + s1.x, m1.y + s1.y, m1.z + s1.z, color, edge,
            m1.x, m1.y, m1.z, rib, alpha,
            m1.x - s1.x, m1.y - s1.y, m1.z - s1.z, color, edge);
        FxGeometry.quadShaded(b, cam,
            m1.x, m1.y, m1.z, rib, alpha,
            m1.x + s1.x, m1.y + s1.y, m1.z + s1.z, color, edge,
            m2.x + s2.x, m2.y + s2.y, m2.z + s2.z, color, edge,
            m2.x, m2.y, m2.z, rib, alpha);
        FxGeometry.quadShaded(b, cam,
            m1.x, m1.y, m1.z, rib, alpha,
            m2.x, m2.y, m2.z, rib, alpha,
            m2.x - s2.x, m2.y - s2.y, m2.z - s2.z, color, edge,
            m1.x - s1.x, m1.y - s1.y, m1.z - s1.z, color, edge);
        FxGeometry.quadShaded(b, cam,
            m2.x + s2.x, m2.y + s2.y, m2.z + s2.z, color, edge,
            tip.x, tip.y, tip.z, rib, alpha,
            m2.x - s2.x, m2.y - s2.y, m2.z - s2.z, color, edge,
            m2.x, m2.y, m2.z, rib, alpha);
    }

    /**
     * Quadratic Bézier: it passes through a at t 0 and b at t 1, and is pulled toward c. t is not
     * clamped.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        double u = 1 - t;
        return new Vec3(
            u * u * a.x + 2 * u * t * c.x + t * t * b.x,
            u * u * a.y + 2 * u * t * c.y + t * t * b.y,
            u * u * a.z + 2 * u * t * c.z + t * t * b.z);
    }

    /**
     * Interpolates by node index, not by arc length. With five points and t 0.6, s is 2.4, giving
     * 40% of the way from pts[2] to pts[3]. Needs at least two points.
     */
    private static Vec3 pointOn(Vec3[] pts, float t) {
        float s = Mth.clamp(t, 0f, 1f) * (pts.length - 1);
        // Capping i at length − 2 makes t = 1 return the last point exactly.
        int i = Math.min(pts.length - 2, Mth.floor(s));
        return pts[i].lerp(pts[i + 1], s - i);
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }
}
