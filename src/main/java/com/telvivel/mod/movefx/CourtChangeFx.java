package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Court change: a line is scored across the court in front of the user, then the
 * two halves of the court lift as slabs, pass each other and land in each other's
 * place, carrying their props (spikes, panes and sigils) with them.
 *
 * <p>Beats are given for a nominal 52-tick duration and rescaled by {@link #beat}.
 */
final class CourtChangeFx extends AbstractSelfFx {

    // side, line and cargo colours.
    private static final int SIDE_A = 0xFFFF9A3C, SIDE_A_DEEP = 0xFF8A4408;
    private static final int SIDE_B = 0xFF3CD6FF, SIDE_B_DEEP = 0xFF0B5E80;
    private static final int LINE = 0xFFFFFFFF;
    private static final int SPIKE = 0xFFA8B6C4, SPIKE_DARK = 0xFF2A333D;
    private static final int PANE = 0xFFBFF3C8;
    private static final int SIGIL = 0xFFD9C8FF;

    // timeline — nominal beats at duration 52; each rescaled by beat().
    private static final int NOMINAL = 52;
    private static final int LINE_N = 16;
    private static final int LIFT_N = 16;
    private static final int DOWN_N = 34;
    private static final int SET_N = 44;
    private static final int OUT_N = 52;

    private static final int CELLS_U = 5, CELLS_V = 4;   // the slab's lit grid
    private static final int LINE_SEGS = 12;             // the axis line's segments
    private static final int RIM_SIDES = 4;              // the slab's rim walls
    private static final int SIGIL_SEGS = 16;            // the sigil ring
    private static final float SETTLE_TICKS = 3f;        // cargo settle after landing
    private static final double HIGH_SHARE = 1.00;       // first side rises full height
    private static final double LOW_SHARE = 0.34;        // second side stays near the ground
    private static final double BANK = 0.16;             // peak tilt of a slab
    private static final double DRIFT = 0.14;            // lateral drift as a share of width
    private static final double LIFT_OFF_FLOOR = 0.05;   // clearance above the floor
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---------------------------------------------------------------- cargo

    private static final int CARGO_SPIKES = 0, CARGO_PANE = 1, CARGO_SIGIL = 2;

    // One prop a slab carries: which side, what it is, and where it stands
    // on the face in (lateral, depth) units of the slab.
    private record Cargo(int slab, int kind, double u, double v, double yaw) { }

    private final Cargo[] cargo;

    // the court's forward axis, its side axis, its near edge, and its size.
    private final Vec3 forward, lateral, origin;
    private final double halfDepth, halfWidth, lift, thickness;

    // beats (duration-rescaled)
    private final int lineEnd, liftStart, downTick, setEnd, outEnd;
    // transients
    private float lineFlash, crossFlash, landFlash;
    private boolean crossed, landed;

    CourtChangeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // This is forward rotated a quarter turn about the vertical. It has unit length because
        // forward is horizontal and normalised.
        this.lateral = new Vec3(-forward.z, 0, forward.x);
        this.origin = feet();
        this.lineEnd = beat(LINE_N);
        this.liftStart = beat(LIFT_N);
        // The later beats are floored against the earlier ones so short durations keep a real
        // swing, a settle and a fade-out. At duration 10, beat(34) is 7 but downTick becomes
        // liftStart 3 + 8 = 11.
        this.downTick = Math.max(liftStart + 8, beat(DOWN_N));
        this.setEnd = Math.max(downTick + 4, beat(SET_N));
        this.outEnd = Math.max(setEnd + 2, beat(OUT_N));
        this.halfDepth = Math.max(6.5, size() * 2.4);
        this.halfWidth = Math.max(6.5, size() * 2.4);
        this.lift = Math.max(3.2, height() * 2.0);
        this.thickness = Math.max(0.28, size() * 0.14);
        this.cargo = new Cargo[] {
            new Cargo(0, CARGO_SPIKES, -0.45,  0.30, 0.4),
            new Cargo(0, CARGO_PANE,    0.50, -0.25, 1.1),
            new Cargo(0, CARGO_SIGIL,   0.05,  0.62, 0.0),
            new Cargo(1, CARGO_PANE,   -0.55,  0.20, 2.2),
            new Cargo(1, CARGO_SIGIL,   0.40, -0.35, 0.0),
            new Cargo(1, CARGO_SPIKES,  0.10,  0.55, 1.9),
        };
    }

    /** The user's horizontal facing; +X when there is no user. */
    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yawR = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yawR), 0, Math.cos(yawR));
        // Falls back to +X if the facing vector is degenerate, so normalize() is never given a
        // zero vector.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /**
     * Rescales a nominal beat to this duration and never returns less than 1, so the divisions by
     * lineEnd and by beat gaps stay nonzero. At duration 26, beat(34) = round(17.0) = 17.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }

    private Vec3 middle() { return origin.add(forward.scale(halfDepth)); }

    private int hue(int slab) { return slab == 0 ? SIDE_A : SIDE_B; }
    private int hueDeep(int slab) { return slab == 0 ? SIDE_A_DEEP : SIDE_B_DEEP; }

    /** 0→1 as the baseline reveals from the centre outward. */
    private float lineReveal(float t) {
        return Math.max(0f, Math.min(1f, t / lineEnd));
    }

    /** 0→1 through the raise, eased — the slab's whole journey. */
    private float swing(float t) {
        if (t <= liftStart) return 0f;
        if (t >= downTick) return 1f;
        // downTick is always at least liftStart + 8, so this divisor is never zero.
        float k = (t - liftStart) / (downTick - liftStart);
        return k * k * (3f - 2f * k);                    // smoothstep
    }

    /** Slab opacity: fades in as the baseline lights, stays through the swing, gone by setEnd. */
    private float slabAlpha(float t) {
        // Fades in over 5 ticks starting at 55% of the line beat. With lineEnd 16, alpha is 0 at t
        // 8.8 and reaches 1 at t 13.8.
        if (t < liftStart) return Math.min(1f, Math.max(0f, (t - lineEnd * 0.55f) / 5f));
        if (t <= downTick) return 1f;
        // The divisor is floored at 1, and setEnd is always at least downTick + 4, so alpha
        // reaches 0 exactly at setEnd.
        return Math.max(0f, 1f - (t - downTick) / Math.max(1, setEnd - downTick));
    }

    /** The cargo fades in with the slab and then stays. */
    private float cargoAlpha(float t) {
        if (t < liftStart) return Math.min(1f, Math.max(0f, (t - lineEnd * 0.55f) / 5f));
        return 1f;                                       // lands and settles with the slab
    }

    /** 0 on the ground, quickly 1 once in flight, back to 0 on landing. */
    private float airLift(float t) {
        // Multiplying by 4 makes the lift reach 1 once swing passes about 0.08 and drop back only
        // in the last 0.08. At swing 0.5 it is min(1, 4) = 1.
        return (float) Math.min(1.0, Math.sin(Math.PI * swing(t)) * 4.0);
    }

    /**
     * A slab's world centre at a time: it starts over its own half of the court,
     * travels to the other half over the swing, rising on an arc (the second side
     * lower than the first) and drifting sideways while in the air.
     */
    private Vec3 slabCentre(int slab, float t) {
        float k = swing(t);
        // Slab 0 starts centred on the near half (0.5 of the court depth) and slab 1 on the far
        // half (1.5). The signed travel of one half-depth swaps them: at k = 1 slab 0 sits at 1.5
        // and slab 1 at 0.5.
        double lane = slab == 0 ? halfDepth * 0.5 : halfDepth * 1.5;
        double travel = (slab == 0 ? 1 : -1) * halfDepth * k;
        double arc = Math.sin(Math.PI * k);
        // The arc is zero at both ends of the swing, so each slab starts and lands at the floor
        // plus LIFT_OFF_FLOOR. Only slab 0 uses the full lift. The
        // extra thickness term keeps the underside clear of the floor while in flight.
        double height = lift * (slab == 0 ? HIGH_SHARE : LOW_SHARE) * arc + thickness * airLift(t);
        // Opposite drift signs push the two slabs to different sides at mid-swing, where their
        // depths coincide.
        double drift = (slab == 0 ? 1 : -1) * halfWidth * DRIFT * arc;
        Vec3 centre = origin.add(forward.scale(lane + travel)).add(lateral.scale(drift));
        return centre.add(0, height + LIFT_OFF_FLOOR, 0);
    }

    /**
     * A slab's tilt at a time: zero on the ground, peaking mid-swing, opposite
     * in sign for the two sides.
     */
    private double bank(int slab, float t) {
        return (slab == 0 ? 1 : -1) * BANK * Math.sin(Math.PI * swing(t));
    }

    /** A world point on the slab's face, by its local (lateral, depth) coords. */
    private Vec3 facePoint(int slab, double u, double v, float t) {
        // v spans -1..1 over half of halfDepth each way, so a slab covers one full half of the
        // court. The y term pitches the face by the bank, with points further forward raised for a
        // positive bank.
        return slabCentre(slab, t).add(lateral.scale(u * halfWidth)).add(forward.scale(v * halfDepth * 0.5))
                .add(0, v * (halfDepth * 0.5) * bank(slab, t), 0);
    }

    @Override
    protected void onTick() {
        lineFlash *= 0.85f;
        crossFlash *= 0.86f;
        landFlash *= 0.87f;

        if (age == 1) {
            // Channels until 4 ticks past downTick, which covers the landing burst.
            channelSelf(downTick + 4f);                 // held until just after the landing
            sound(middle(), SoundEvents.BEACON_ACTIVATE, 0.75f, 0.90f);
            sound(middle(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.20f);
        }

        // The user gathers, more strongly as the line scores.
        if (age <= lineEnd) {
            gatherSelf(0.35f + 0.50f * (age / (float) lineEnd));
        }

        // ---- 1 · THROW: the axis line scores itself outward from the middle.
        if (age <= lineEnd) {
            // Steps only every third tick. With lineEnd 16 that gives 5 sound and mote pulses
            // while the line grows.
            if (age % 3 == 0) {
                float k = lineReveal(age);
                sound(middle().add(lateral.scale( halfWidth * k)), SoundEvents.GLASS_PLACE, 0.40f, 0.90f + k * 0.70f);
                sound(middle().add(lateral.scale(-halfWidth * k)), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.10f + k * 0.60f);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 at = middle().add(lateral.scale(s * halfWidth * k)).add(0, 0.08, 0);
                    mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                            11, 0.045f, LINE, s > 0 ? SIDE_A : SIDE_B, -0.002f, 0.95f);
                }
            }
        }
        // Checked with equality, so the flash fires once, on the exact tick age reaches lineEnd.
        if (age == lineEnd) {
            lineFlash = 1f;
            sound(middle(), SoundEvents.BEACON_POWER_SELECT, 0.60f, 1.20f);
            sound(middle(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.50f, 1.40f);
        }

        // ---- 2 · LIFT: both slabs come up off the ground.
        if (age == liftStart) {
            sound(origin, SoundEvents.PISTON_EXTEND, 0.9f, 0.60f);
            sound(middle().add(forward.scale(halfDepth * 0.5)), SoundEvents.PISTON_EXTEND, 0.9f, 0.50f);
            sound(middle(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.55f);
            sound(middle(), SoundEvents.BREEZE_IDLE_AIR, 0.45f, 0.90f);
            traumaNear(0.14f, 26.0);
        }
        if (age > liftStart && age < downTick) {
            braceSelf(0.4f);
            if (age % 8 == 0) {
                sound(slabCentre(0, age), SoundEvents.WIND_CHARGE_THROW, 0.20f, 1.0f + rnd.nextFloat() * 0.4f);
            } else if (age % 4 == 0) {
                sound(slabCentre(1, age), SoundEvents.GLASS_PLACE, 0.18f, 1.0f + rnd.nextFloat() * 0.3f);
            }
            for (int s = 0; s < 2; s++) {            // motes fall from each slab's face
                Vec3 at = facePoint(s, rnd.nextDouble() * 2 - 1, rnd.nextDouble() * 2 - 1, age);
                mote(at, new Vec3(0, -0.03 - rnd.nextDouble() * 0.03, 0).add(jitter(0.02)),
                        13, 0.05f, hue(s), LINE, -0.002f, 0.96f);
            }
        }

        // ---- 3 · CROSS: halfway through the swing the two sides pass each other.
        if (!crossed && age >= (liftStart + downTick) / 2) {
            crossed = true;
            crossFlash = 1f;
            sound(middle(), SoundEvents.BREEZE_SHOOT, 0.8f, 0.60f);
            sound(middle(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7f, 0.70f);
            sound(middle(), SoundEvents.WIND_CHARGE_THROW, 0.6f, 0.65f);
            traumaNear(0.16f, 28.0);
            for (int s = 0; s < 2; s++) {
                Vec3 at = slabCentre(s, age);
                for (int i = 0; i < 8; i++) {
                    mote(at.add(jitter(halfWidth * 0.5)),
                            lateral.scale((rnd.nextDouble() - 0.5) * 0.20).add(0, 0.04, 0),
                            14 + rnd.nextInt(8), 0.055f, hue(s), LINE, 0.002f, 0.95f);
                }
            }
        }

        // ---- 4 · DOWN: the slam — each side lands in the other's place.
        if (age >= downTick && !landed) {
            landed = true;
            landFlash = 1f;
            crushSelf();
            sound(slabCentre(0, age), SoundEvents.ANVIL_LAND, 0.8f, 0.60f);
            sound(slabCentre(1, age), SoundEvents.PISTON_CONTRACT, 0.9f, 0.55f);
            sound(middle(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.55f);
            sound(middle(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.7f, 0.70f);
            traumaNear(0.30f, 30.0);
            for (int s = 0; s < 2; s++) {
                Vec3 at = slabCentre(s, age);
                for (int i = 0; i < 12; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(at.add(out.scale(halfWidth * (0.3 + rnd.nextDouble() * 0.7))).add(0, 0.10, 0),
                            out.scale(0.10 + rnd.nextDouble() * 0.10).add(0, 0.09, 0),
                            15 + rnd.nextInt(10), 0.055f, hue(s), LINE, 0.02f, 0.94f);
                    if (i % 3 == 0) {
                        puff(at.add(out.scale(halfWidth * 0.6)).add(0, 0.08, 0),
                                out.scale(0.03).add(0, 0.02, 0), 22 + rnd.nextInt(10), 0.30f, 0.035f, hueDeep(s), 0.2f);
                    }
                }
            }
        }
        if (landed && age < setEnd && age % 4 == 0) {
            // Alternates the two slabs, taking slab 0 on multiples of 8 and slab 1 on the other
            // multiples of 4.
            sound(slabCentre(age % 8 == 0 ? 0 : 1, age), SoundEvents.COPPER_HIT, 0.25f, 0.80f + rnd.nextFloat() * 0.4f);
        }
        if (age == setEnd) {
            swaySelf(2, 14f);
            sound(middle(), SoundEvents.COPPER_BULB_TURN_OFF, 0.6f, 0.70f);
            sound(middle(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.60f);
        }
    }

    // ---------------------------------------------------------------- paint

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLine(buffer, cam, camLeft, camUp, t);

        float a = slabAlpha(t);
        float ca = cargoAlpha(t);
        for (int s = 0; s < 2; s++) {
            if (a > 0.02f) drawSlab(buffer, cam, camLeft, camUp, s, t, a);
            if (ca > 0.02f) drawCargo(buffer, cam, camLeft, camUp, s, t, ca);
        }

        // the landing crash — a pressure ring under each side.
        if (landFlash > 0.04f) {
            for (int s = 0; s < 2; s++) {
                Vec3 at = slabCentre(s, t);
                // The ring sits on the floor under each slab's landed position, taking its x and z
                // from the slab centre, and widens as landFlash decays. It runs from 0.6 times the
                // half width at the flash up to 1.8 times it.
                FxGeometry.ring(buffer, cam, at.x, origin.y + 0.06, at.z,
                        (float) (halfWidth * (0.6 + (1f - landFlash) * 1.2)), (float) (thickness * 1.2),
                        hue(s), 0.45f * landFlash * fade, 28);
            }
        }
    }

    /** The line dividing the two sides, and the flash as they cross. */
    private void drawLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float reveal = lineReveal(t);
        if (reveal <= 0.01f) return;
        // The line holds full strength until setEnd and then fades to nothing by outEnd. outEnd is
        // always at least setEnd + 2, and the divisor is floored at 1.
        float out = t <= setEnd ? 1f : Math.max(0f, 1f - (t - setEnd) / Math.max(1, outEnd - setEnd));
        float a = (0.55f + 0.45f * lineFlash) * out * fade;
        if (a <= 0.02f) return;

        // The baseline burns from the centre outward.
        double reach = halfWidth * 1.15 * reveal;
        Vec3 mid = middle().add(0, 0.05, 0);
        Vec3 prev = mid.add(lateral.scale(-reach));
        for (int i = 1; i <= LINE_SEGS; i++) {
            double u = -reach + 2.0 * reach * i / LINE_SEGS;
            Vec3 next = mid.add(lateral.scale(u));
            FxGeometry.cylinder(buffer, cam, prev, next, (float) (thickness * 0.30), (float) (thickness * 0.30),
                    4, LINE, LINE, a, a * 0.8f);
            // an outer skirt — the line has a soft lit body, not just a core.
            FxGeometry.wall(buffer, cam, prev, next, (float) (thickness * 1.5), LINE, LINE, a * 0.30f, 0f);
            prev = next;
        }

        // A camera-facing strip along the whole line.
        FxGeometry.segment(buffer, cam, camLeft, camUp, mid.add(lateral.scale(-reach)), mid.add(lateral.scale(reach)),
                (float) (thickness * 0.5), LINE, 0.45f * a);

        // The crossing flash — a bright ring above the middle as the sides swap.
        if (crossFlash > 0.04f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, middle().add(0, lift * 0.45, 0),
                    (float) (halfWidth * (0.4 + (1f - crossFlash) * 1.1)), (float) (thickness * 0.6),
                    LINE, 0.5f * crossFlash * fade, 32);
        }
    }

    /** One side's court slab — a tilted, grid-lit plate with a lit underside and rim. */
    private void drawSlab(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          int slab, float t, float alpha) {
        int warm = hue(slab), deep = hueDeep(slab);
        float air = airLift(t);
        // Cell fill scales with airLift, so it is invisible on the ground. The loop guard skips
        // all cells when the fill is negligible.
        float cell = 0.20f * air * alpha * fade;         // faint, and only in flight
        float bar = (0.45f + 0.35f * air) * alpha * fade;

        // CELLS_U along the lateral, CELLS_V along the depth.
        for (int i = 0; cell > 0.005f && i < CELLS_U; i++) {
            for (int j = 0; j < CELLS_V; j++) {
                double u0 = -1.0 + 2.0 * i / CELLS_U, u1 = -1.0 + 2.0 * (i + 1) / CELLS_U;
                double v0 = -1.0 + 2.0 * j / CELLS_V, v1 = -1.0 + 2.0 * (j + 1) / CELLS_V;
                Vec3 p0 = facePoint(slab, u0, v0, t), p1 = facePoint(slab, u1, v0, t);
                Vec3 p2 = facePoint(slab, u1, v1, t), p3 = facePoint(slab, u0, v1, t);
                // corners alternate the deep and warm shades.
                FxGeometry.quadShaded(buffer, cam,
                        p0.x, p0.y, p0.z, deep, cell, p1.x, p1.y, p1.z, warm, cell,
                        p2.x, p2.y, p2.z, deep, cell, p3.x, p3.y, p3.z, warm, cell);
            }
        }

        // The grid — lines on top so the plate reads as a grille.
        for (int i = 0; i <= CELLS_U; i++) {
            double u = -1.0 + 2.0 * i / CELLS_U;
            FxGeometry.segment(buffer, cam, camLeft, camUp, facePoint(slab, u, -1, t), facePoint(slab, u, 1, t),
                    (float) (thickness * 0.22), warm, bar * 0.7f);
        }
        for (int j = 0; j <= CELLS_V; j++) {
            double v = -1.0 + 2.0 * j / CELLS_V;
            FxGeometry.segment(buffer, cam, camLeft, camUp, facePoint(slab, -1, v, t), facePoint(slab, 1, v, t),
                    (float) (thickness * 0.22), warm, bar * 0.7f);
        }

        // Nothing below is drawn once landed or before lift-off, so the rim and underside appear
        // only in flight.
        if (air <= 0.02f) return;
        // The rim — a wall dropped around the perimeter while the plate is in the air.
        Vec3 c0 = facePoint(slab, -1, -1, t), c1 = facePoint(slab, 1, -1, t);
        Vec3 c2 = facePoint(slab, 1, 1, t), c3 = facePoint(slab, -1, 1, t);
        float side = bar * air;
        rim(buffer, cam, c0, c1, warm, deep, side);
        rim(buffer, cam, c1, c2, warm, deep, side);
        rim(buffer, cam, c2, c3, warm, deep, side);
        rim(buffer, cam, c3, c0, warm, deep, side);
        // The underside itself — a quiet deep plate under the cells.
        FxGeometry.quadFace(buffer, cam,
                c0.x, c0.y - thickness, c0.z, c1.x, c1.y - thickness, c1.z,
                c2.x, c2.y - thickness, c2.z, c3.x, c3.y - thickness, c3.z,
                deep, cell * 0.8f * air);
    }

    /** One wall of the slab's rim, hanging thickness under its edge while lifted. */
    private void rim(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, int warm, int deep, float alpha) {
        FxGeometry.wall(buffer, cam, a.subtract(0, thickness, 0), b.subtract(0, thickness, 0),
                (float) thickness, deep, warm, alpha * 0.6f, alpha);
    }

    /** The props riding one slab, drawn in place on its face. */
    private void drawCargo(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           int slab, float t, float alpha) {
        float a = alpha * fade;
        if (a <= 0.02f) return;
        double unit = Math.max(0.5, size() * 0.55);
        // The slab's own frame — the cargo pitches and rises with it.
        Vec3 up = UP.add(forward.scale(-bank(slab, t))).normalize();   // tilts with the pitch
        // Planted on the deck in the slab's own pitch — so a banked slab plants them tilted.
        Vec3 fwd = forward.add(0, bank(slab, t), 0).normalize();
        // Once landed the cargo is dropped to the floor and settles down onto it
        // over SETTLE_TICKS.
        boolean planted = swing(t) >= 1f;
        // Settles over SETTLE_TICKS after downTick. At t = downTick + 1.5 the settle is 0.5, so
        // the sink is 0.3 times the thickness.
        float settle = planted ? Math.max(0f, Math.min(1f, (t - downTick) / SETTLE_TICKS)) : 0f;
        double sink = planted ? thickness * 0.6 * (1f - settle) : 0.0;

        for (Cargo c : cargo) {
            if (c.slab() != slab) continue;
            Vec3 at = facePoint(slab, c.u(), c.v(), t);
            // Once landed, props are pinned just above the floor rather than to the face, and they
            // start raised by the sink, easing down to the floor.
            if (planted) at = new Vec3(at.x, origin.y + 0.03, at.z).add(up.scale(sink));
            switch (c.kind()) {
                case CARGO_SPIKES -> {
                    // A fan of crystal fragments standing on the face.
                    for (int i = 0; i < 4; i++) {
                        double ang = c.yaw() + i * (Math.PI / 2);
                        Vec3 foot = at.add(lateral.scale(Math.cos(ang) * unit * 0.22))
                                .add(fwd.scale(Math.sin(ang) * unit * 0.22));
                        double tall = unit * (i % 2 == 0 ? 0.55 : 0.72);
                        FxGeometry.shard(buffer, cam, foot, foot.add(up.scale(tall)),
                                (float) (unit * 0.11), SPIKE_DARK, SPIKE, 0.75f * a);
                    }
                    FxGeometry.disc(buffer, cam, at.add(up.scale(0.03)), up, (float) (unit * 0.4),
                            10, SPIKE, SPIKE_DARK, 0.3f * a, 0f);
                }
                case CARGO_PANE -> {
                    // A glass pane in a frame, standing up off the face.
                    Vec3 across = lateral.scale(Math.cos(c.yaw())).add(fwd.scale(Math.sin(c.yaw())));
                    Vec3 bl = at.subtract(across.scale(unit * 0.5)), br = at.add(across.scale(unit * 0.5));
                    Vec3 tl = bl.add(up.scale(unit * 1.2)), tr = br.add(up.scale(unit * 1.2));
                    FxGeometry.quadFace(buffer, cam, bl.x, bl.y, bl.z, br.x, br.y, br.z,
                            tr.x, tr.y, tr.z, tl.x, tl.y, tl.z, PANE, 0.2f * a);
                    FxGeometry.cylinder(buffer, cam, bl, tl, (float) (unit * 0.05), (float) (unit * 0.04), 4, PANE, PANE, 0.7f * a, 0.4f * a);
                    FxGeometry.cylinder(buffer, cam, br, tr, (float) (unit * 0.05), (float) (unit * 0.04), 4, PANE, PANE, 0.7f * a, 0.4f * a);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, tl, tr, (float) (unit * 0.06), PANE, 0.65f * a);
                }
                case CARGO_SIGIL -> {
                    // The sigil — a disc with a slowly turning ring, swelling briefly on landing.
                    double pulse = 1.0 + 0.35 * (1.0 - settle) * (planted ? 1 : 0);
                    Vec3 face = at.add(up.scale(0.04));
                    FxGeometry.disc(buffer, cam, face, up, (float) (unit * 0.5), 8, SIGIL, SIGIL, 0f, 0.4f * a);
                    // The loop — a polygonal ring in the slab's plane.
                    Vec3 su = up.cross(lateral);
                    if (su.lengthSqr() < 1e-6) su = up.cross(forward);
                    su = su.normalize();
                    Vec3 sv = up.cross(su).normalize();
                    double rr = unit * 0.62 * pulse;
                    double base = c.yaw() + t * 0.05;
                    Vec3 prev = face.add(su.scale(Math.cos(base) * rr)).add(sv.scale(Math.sin(base) * rr));
                    for (int k = 1; k <= SIGIL_SEGS; k++) {
                        double ang = base + (Math.PI * 2 * k / SIGIL_SEGS);
                        Vec3 next = face.add(su.scale(Math.cos(ang) * rr)).add(sv.scale(Math.sin(ang) * rr));
                        FxGeometry.cylinder(buffer, cam, prev, next, (float) (unit * 0.05), (float) (unit * 0.05),
                                4, SIGIL, SIGIL, 0.5f * a, 0.35f * a);
                        prev = next;
                    }
                }
                default -> { }
            }
        }
    }
}
