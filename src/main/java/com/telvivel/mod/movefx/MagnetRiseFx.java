package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Magnet Rise: the user hovers inside a cage of magnetic field lines anchored to a floor plate. */
final class MagnetRiseFx extends AbstractSelfFx {

    private static final int FIELD_BLUE = 0xFF7FC4FF;
    private static final int FIELD_WHITE = 0xFFEAF6FF;
    private static final int FIELD_DEEP = 0xFF2A6AB8;
    private static final int FLOOR_VIOLET = 0xFF8A5CE8;
    private static final int VIOLET_DEEP = 0xFF3C2270;
    private static final int ARC_WHITE = 0xFFFFFFFF;
    private static final int FLOOR_DUST = 0xFF4A4458;

    /** Source-timeline ticks for the whole cast. */
    private static final int SPEC_TICKS = 48;
    /** Source tick the bloom resolves to. */
    private static final int BLOOM_END = 16;
    /** Source tick the charge resolves to (the pinned, peak moment). */
    private static final int PUSH_END = 32;
    /** Source tick the held hover stabilises to; from here it's a slow dissipation. */
    private static final int HOVER_END = 44;
    /** Field-line count around the vertical axis and points per line. */
    private static final int AZIMUTHS = 8;
    private static final int LINE_POINTS = 9;
    private static final double THETA_START = 0.3;
    private static final int STRUTS = 8;
    /** Lowest vertical squash, reached as the push completes. */
    private static final float MIN_SQUASH = 0.32f;

    /** Per-bead random phases so motes sit at offset positions along their lines. */
    private final double[] beadPhase = new double[16];
    /** Random spin offset (radians) so struts/lines have a cast-unique orientation. */
    private final double spin;
    /** Floor level (feet y) the assembly rises from — also where the struts ground. */
    private final double floorY;

    private float bloom;     // 0..1 bottom-up resolve
    private float push;      // 0..1 the whole build squashing as it locks overhead
    private float rigid;     // 0..1 struts materialise post-lock
    private float dim = 1f;  // 1 held -> 0.22 dissipating
    private float kick;      // push-start flash energy

    MagnetRiseFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Captured once at construction, so the plate stays on the starting ground while targetBox
        // moves up.
        this.floorY = targetBox.minY; // read once at cast start
        // A spin of 0..pi is enough to vary the layout, because the lines and struts repeat every
        // pi/4.
        this.spin = rnd.nextDouble() * Math.PI;
        for (int i = 0; i < beadPhase.length; i++) beadPhase[i] = rnd.nextDouble();
    }

    /** The playable phase sequence, as source-tick thresholds scaled to the actual duration. */
    private int beat(int specTick) {
        // Rounds each source tick onto the real duration; e.g. with a 24-tick duration, BLOOM_END
        // 16 maps to 8 and PUSH_END 32 maps to 16.
        return Math.round(specTick * duration / (float) SPEC_TICKS);
    }

    private float beatF(int specTick) {
        // The unrounded form of beat, used where a fractional tick count is wanted, as with the
        // channel length.
        return specTick * duration / (float) SPEC_TICKS;
    }

    // ---------------------------------------------------------------- geometry

    /** A point hugging the ground under the user, the magnet floor the lift is witnessed against. */
    private Vec3 plate() {
        return new Vec3(center().x, floorY + 0.03, center().z);
    }

    /** Height the user has risen above the floor. */
    private double lift() {
        // Clamped at zero, so sinking below the starting floor never yields a negative lift.
        return Math.max(0.0, targetBox.minY - floorY);
    }

    /** Vertical compress: 1 unpushed -> MIN_SQUASH at full push. */
    private float squash() {
        // At full push this would reach 0.38, so MIN_SQUASH 0.32 never actually clamps. It only
        // matters if the 0.62 factor is raised.
        float s = 1f - 0.62f * push;
        return Math.max(MIN_SQUASH, s);
    }

    /** Field-line reach: the inner shell, then the wider outer shell. */
    private double reach(int shell) {
        return shell == 0 ? size() * 0.85 : size() * 1.65;
    }

    /** Points of one field line, a loop rising from the plate and bowing outward. */
    private Vec3[] fieldLine(int shell, int az, float squash, float phase) {
        Vec3 base = plate();
        double a = Math.PI * 0.25 * az + spin + phase;
        Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
        double len = reach(shell);
        // A squash of 0.32 gives a spread of about 1.77, so flattened lines push outward rather
        // than just shortening.
        double spread = 1.0 / Math.sqrt(squash);    // widens as the line flattens
        Vec3[] pts = new Vec3[LINE_POINTS];
        for (int k = 0; k < LINE_POINTS; k++) {
            // Sweeps theta from 0.3 to pi/2. Stopping at pi/2 leaves the last point at the line's
            // outermost reach and not back on the plate.
            double th = THETA_START + (Math.PI * 0.5 - THETA_START) * (k / (double) (LINE_POINTS - 1));
            // Dipole field-line shape: r = len * sin^2(th).
            double r = len * Math.sin(th) * Math.sin(th);      // pinches in toward the plate
            // The 0.02 floor keeps points from sinking under the plate once the line is squashed.
            double up = Math.max(0.02, r * Math.cos(th) * squash);
            double out = r * Math.sin(th) * spread;
            pts[k] = base.add(radial.scale(out)).add(0, up, 0);
        }
        return pts;
    }

    /** Position of bead i at a fractional time — a slow loop along a field line. */
    private Vec3 bead(Vec3[] line, int i, float t) {
        // Loops along the line once every 1 / 0.035, about 29 time units. The modulo wraps the
        // bead back to the plate end.
        double f = (beadPhase[i] + t * 0.035) % 1.0;
        double s = f * (LINE_POINTS - 1);
        int k = (int) s;
        // Guards the last point so k + 1 below stays in range.
        if (k >= LINE_POINTS - 1) return line[LINE_POINTS - 1];
        return line[k].add(line[k + 1].subtract(line[k]).scale(s - k));
    }

    // ---------------------------------------------------------------- phases

    @Override
    protected void onTick() {
        int tt = age;
        // Decays about 14% per tick, so the flash column fades out over roughly 25 ticks after the
        // push starts.
        kick *= 0.86f;

        if (tt <= beat(BLOOM_END)) {
            // PHASE 1 — Cold Core Bloom: dust rises off the plate and the lines resolve bottom-up.
            bloom = tt / (float) Math.max(1, beat(BLOOM_END));
            gatherSelf(0.4f + 0.3f * bloom);
            // One-shot cues fire on tick 1 only, so a cast that starts past age 1 skips them.
            if (tt == 1) {
                channelSelf(beatF(HOVER_END));
                sound(feet(), SoundEvents.CONDUIT_ACTIVATE, 0.7f, 0.9f);
                sound(feet(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 0.7f);
            }
            if (tt % 4 == 0) sound(plate(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.8f + bloom * 0.6f);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = MoveFxDraw.onFlatRing(plate(), (float) (size() * (0.3 + rnd.nextDouble() * 0.9)), a);
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0), 12, 0.045f * scale, FIELD_WHITE, FIELD_BLUE,
                        -0.004f, 0.96f);
            }
        } else if (tt <= beat(PUSH_END)) {
            // PHASE 2 + PEAK — the build rises, then compresses as it locks overhead.
            bloom = 1f;
            // Runs 0..1 across the push window, with the same zero-width guard as the bloom.
            push = (tt - beat(BLOOM_END)) / (float) Math.max(1, beat(PUSH_END) - beat(BLOOM_END));
            // The first tick after the bloom triggers the push-start burst and arms kick for the
            // flash column.
            if (tt == beat(BLOOM_END) + 1) {
                kick = 1f;
                sound(feet(), SoundEvents.WIND_CHARGE_THROW, 0.8f, 0.7f);
                sound(feet(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.2f);
                traumaNear(0.12f, 18.0);
                for (int i = 0; i < 12; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(plate().add(out.scale(size() * 0.45)), out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.015, 0),
                            20 + rnd.nextInt(10), 0.24f, 0.03f, FLOOR_DUST, 0.24f);
                }
            }
            if (tt % 3 == 0) {
                sound(plate(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.26f, 1.0f + push * 0.8f);
                for (int i = 0; i < 2; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(plate().add(out.scale(size() * 0.5)).add(0, 0.05, 0),
                            out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.01, 0), 14, 0.05f * scale,
                            FIELD_BLUE, FIELD_DEEP, -0.002f, 0.95f);
                }
            }
        } else if (tt <= beat(HOVER_END)) {
            // HOLD — equilibrium: struts lock, the lines settle into stillness.
            bloom = 1f;
            push = 1f;
            // Clamped to 1 in case the rounded beats make the window narrower than expected.
            rigid = Math.min(1f, (tt - beat(PUSH_END)) / (float) Math.max(1, beat(HOVER_END) - beat(PUSH_END)));
            if (tt == beat(PUSH_END) + 1) {
                sound(feet(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.4f);
                sound(feet(), SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 1.2f);
            }
            if (tt % 6 == 0) {
                sound(feet(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.9f); // held hum
                mote(feet().add(jitter(size() * 0.3)), new Vec3(0, -0.02, 0), 10, 0.04f * scale, ARC_WHITE,
                        FIELD_BLUE, -0.002f, 0.94f);
            }
        } else {
            // PHASE 3 — Dissipation: everything dims toward a faint floor.
            bloom = 1f;
            push = 1f;
            rigid = 1f;
            // Decays 12% per tick down to a floor of 0.22, so the effect never fully vanishes
            // before fade takes over.
            dim = Math.max(0.22f, dim * 0.88f);
            if (tt == beat(HOVER_END) + 1) sound(feet(), SoundEvents.COPPER_BULB_TURN_OFF, 0.45f, 0.7f);
        }
    }

    // ---------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer b, Vec3 p, Vector3f L, Vector3f U, float t) {
        float squash = squash();
        float reveal = bloom;                    // bottom-up resolve
        float lit = dim * fade;

        // --- Field-line geometry: two nested shells of glowing ribs + travelling orbs ----
        for (int shell = 0; shell < 2; shell++) {
            for (int az = 0; az < AZIMUTHS; az++) {
                // Bead index 0..15. This range matches the 16 entries of beadPhase, so AZIMUTHS *
                // 2 must not grow past that array.
                int i = shell * AZIMUTHS + az;
                // The outer shell bottoms out at 0.82 at full push, against 0.38 for the inner
                // shell.
                float shellSquash = shell == 0 ? squash : 1f - 0.18f * push; // outer shell flattens less
                Vec3[] line = fieldLine(shell, az, shellSquash, shell == 0 ? 0f : 0.39f);
                // bottom-up resolve: only the lower part lights first, the rest fills as it resolves.
                int shown = Math.max(2, (int) Math.ceil(reveal * (LINE_POINTS - (az % 3) * 0.4)));
                shown = Math.min(LINE_POINTS, shown);
                Vec3[] part = new Vec3[shown];
                System.arraycopy(line, 0, part, 0, shown);
                float bright = (shell == 0 ? 0.42f : 0.26f) * (0.6f + 0.4f * push);
                FxGeometry.ribbon(b, p, L, U, part, 0.075f * scale, 0.025f * scale, FIELD_WHITE, FIELD_DEEP,
                        bright * lit, 0.06f * lit);
                // bright inner core of the inner shell
                if (shell == 0) {
                    for (int k = 0; k < shown - 1; k++) {
                        float w0 = 0.032f * scale * (1f - k * 0.06f), w1 = 0.032f * scale * (1f - (k + 1) * 0.06f);
                        FxGeometry.cylinder(b, p, part[k], part[k + 1], w0, w1, 5, FIELD_BLUE, FIELD_DEEP, 0.34f * lit,
                                0.2f * lit);
                    }
                }
                // one travelling orb per line once it is mostly revealed
                if (reveal > 0.35f && shown >= 8) {
                    Vec3 bd = bead(line, i, t);
                    FxGeometry.sphereBand(b, p, bd, new Vec3(0, 1, 0), 0.055f * scale, -1.57f, 1.57f, 2, 8,
                            FIELD_WHITE, FIELD_BLUE, 0.7f * lit, 0.4f * lit);
                }
            }
        }

        // --- Magnetic struts: rods bridging the floor to the user once held ----
        if (rigid > 0.02f) {
            Vec3 pl = plate();
            // The strut tops stay at least 0.22 above the floor, so the rods keep a visible height
            // before the user has lifted.
            double top = Math.max(floorY + 0.22, targetBox.minY - 0.04);
            double rad = size() * 0.42;
            for (int k = 0; k < STRUTS; k++) {
                double a = Math.PI * 0.25 * k + spin;
                double quiver = Math.sin(t * 0.55 + k * 1.7) * 0.02 * scale; // slight wobble of the strut tops
                Vec3 foot = MoveFxDraw.onFlatRing(pl, (float) rad, a);
                Vec3 head = MoveFxDraw.onFlatRing(new Vec3(center().x, top, center().z),
                        (float) (rad * 0.62 + quiver), a);
                FxGeometry.cylinder(b, p, foot, head, 0.045f * scale, 0.018f * scale, 6, FIELD_WHITE, FIELD_BLUE,
                        0.55f * rigid * lit, 0.3f * rigid * lit);
            }
            // faint arcs jumping between neighbouring struts
            if (dim > 0.4f) {
                for (int k = 0; k < 3; k++) {
                    // Walks the starting strut round the ring as t grows. k * 3 spaces the three
                    // arcs apart, and the modulo keeps the index inside 0..STRUTS-1.
                    int a0 = (int) ((t * 0.25 + k * 3) % STRUTS);
                    // Wraps so the last strut arcs back to strut 0.
                    int a1 = (a0 + 1) % STRUTS;
                    double y = floorY + 0.15 + (top - floorY) * ((k + 1) / 4.0);
                    Vec3 from = MoveFxDraw.onFlatRing(new Vec3(center().x, y, center().z), (float) (rad * 0.8),
                            Math.PI * 0.25 * a0 + spin);
                    Vec3 to = MoveFxDraw.onFlatRing(new Vec3(center().x, y, center().z), (float) (rad * 0.8),
                            Math.PI * 0.25 * a1 + spin);
                    jag(b, p, from, to, (long) (age / 2) * 31 + k, 0.022f * scale, ARC_WHITE, 0.5f * rigid * lit);
                }
            }
        }

        // --- Floor magnet plate: the violet seal the lift is witnessed against ----------
        Vec3 pl = plate();
        float plateR = (float) (size() * 0.62) * (1f + 0.12f * push);
        FxGeometry.disc(b, p, pl, new Vec3(0, 1, 0), plateR, 18, FLOOR_VIOLET, VIOLET_DEEP, 0.18f * bloom * lit,
                0.02f * bloom * lit);
        // flash column fired at the start of the push
        if (kick > 0.03f) {
            // The column is at least 0.2 tall even with no lift yet. It uses fade rather than lit
            // because it only fires during the push, when dim is still 1.
            FxGeometry.cylinder(b, p, pl, pl.add(0, Math.max(0.2, lift()) * 1.1, 0), plateR * 0.9f, plateR * 1.4f, 12,
                    FIELD_WHITE, FIELD_BLUE, 0.3f * kick * fade, 0f);
        }
    }

    /** A short static-discharge crack between two ring points. */
    private static void jag(VertexConsumer b, Vec3 p, Vec3 from, Vec3 to, long seed, float half, int color, float a) {
        Vec3 axis = to.subtract(from);
        // A degenerate axis would give no usable perpendicular, so nothing is drawn.
        if (axis.lengthSqr() < 1e-9) return;
        // Picks a reference vector that is not near-parallel to the axis, so the cross product
        // stays well-conditioned.
        Vec3 ref = Math.abs(axis.normalize().y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = axis.cross(ref);
        u = u.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = axis.cross(u).normalize();
        Vec3 prev = from;
        for (int k = 1; k <= 4; k++) {
            Vec3 next = from.add(axis.scale(k / 4.0));
            // Only the interior points are displaced, so each crack still ends exactly on both
            // struts.
            if (k < 4) next = next.add(u.scale(wiggle(seed, k) * 0.1)).add(v.scale(wiggle(seed, k + 7) * 0.1));
            FxGeometry.cylinder(b, p, prev, next, half, half, 4, color, color, a, a);
            prev = next;
        }
    }

    /** A deterministic, seeded [-0.5,0.5) wiggle so each arc jags its own way. */
    private static double wiggle(long seed, int k) {
        // A sine-hash: the value is scaled far past 1, so only its fractional part varies with
        // seed and k. The same seed and k always give the same offset, and age / 2 keeps each
        // arc's shape for two ticks.
        double s = Math.sin(seed * 12.9898 + k * 78.233) * 43758.5453;
        // Taking the fractional part gives [0,1), and subtracting 0.5 centres it to [-0.5,0.5).
        return (s - Math.floor(s)) - 0.5;
    }
}
