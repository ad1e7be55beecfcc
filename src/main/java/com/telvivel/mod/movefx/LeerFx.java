package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Leer: the user's lids narrow into a glare while a glint sweeps across the
 * eyes, then a shell of plates around the target sags plate by plate, one
 * front plate of the lower-side course breaks loose and drops to the floor,
 * and the rest keep hanging.
 *
 * <p>Staging (all beats rescaled ×duration/42):
 * <ol>
 *   <li><b>Look, t ≤ lookEnd</b> — both lid arcs ease towards each other,
 *       a glint sweeps the slits shortly before lookEnd, the user gathers.</li>
 *   <li><b>Loosen, lookEnd &lt; t ≤ loosenEnd</b> — plates sag in staggered
 *       order (drop, lean out, swing), gap lines show along their edges,
 *       chain hits at a falling pitch, dust sifts from the plates.</li>
 *   <li><b>Part, loosenEnd &lt; t ≤ dropEnd</b> — the chosen front plate lets
 *       go and falls under growing acceleration; the target cowers. On landing:
 *       thud, {@linkplain AbstractMoveFx#traumaNear trauma} and dust.</li>
 *   <li><b>Hang, t &gt; dropEnd</b> — the remaining plates hang sagged with a
 *       slow chain creak; the empty socket stays outlined.</li>
 * </ol>
 */
final class LeerFx extends AbstractMoveFx {

    // ---- palette -----------------------------------------------------------
    private static final int DULL_RED = 0xFF8E1F1F;       // lids, cooling socket edges

    private static final int GLINT = 0xFFE0564A;          // the sweeping gleam, gap lines

    private static final int PLATE = 0xFFA8926A;          // tile faces

    private static final int PLATE_DARK = 0xFF4A3B28;     // shaded face, dust

    private static final int LACE = 0xFF2A2117;           // dark lace lines

    // ---- timing envelope (nominal 42 ticks; scaled in ctor) ----------------
    private static final int NOMINAL_TICKS = 42;

    private static final int LOOK_END_N = 14;

    private static final int LOOSEN_END_N = 28;

    private static final int DROP_END_N = 36;

    // ---- the eye -----------------------------------------------------------
    private static final int LID_JOINTS = 8;          // segments per lid arc

    private static final double EYE_SPREAD = 0.17;    // ± flat side, × faceSpan

    private static final double EYE_LIFT = 0.11;

    private static final double EYE_RX = 0.15;

    private static final double EYE_RY = 0.085;

    private static final double LID_SHUT = 0.72;      // fraction of EYE_RY the lids close by

    private static final float GLINT_TRAVEL = 5.0f;   // ticks to sweep across the slit

    private static final float LID_TUBE = 0.014f;     // eyelid band radius
    private static final int LID_SIDES = 3;

    // ---- plate geometry (× bodySpan) ---------------------------------------

    private static final int COURSES = 4;

    private static final int[] COURSE_PLATES = {7, 8, 8, 7}; // outer courses smaller

    // latitude of each course on the shell (rad)
    private static final double[] COURSE_LAT = {
            0.80,
            0.34,
            -0.10,
            -0.52,
    };
    private static final double SHELL_STANDOFF = 1.14;

    private static final double PLATE_HALF_W = 0.19;
    private static final double PLATE_HALF_H = 0.17;
    private static final double PLATE_RIDGE = 0.05;  // outward ridge height

    // ---- lacing -------------------------------------------------------------
    private static final double LACE_RISE = 0.22;

    private static final float LACE_TUBE = 0.024f;

    private static final int LACE_SIDES = 3;

    // ---- staging ------------------------------------------------------------

    private static final float COURSE_STAGGER = 1.6f;    // ticks between courses appearing

    private static final double SAG_DROP = 0.13;     // how far tiles sink at full sag (× bodySpan)

    private static final double SAG_LEAN = 0.55;        // outward lean at full sag (rad)

    private static final double SAG_SWING = 0.30;   // max per-tile swing at full sag (rad)

    // lace belly sag (× bodySpan)
    private static final double LACE_SLACK = 0.09;

    private static final double LACE_SLACK_FLOOR = 0.035;

    private static final double BREATH = 0.012;     // tiny idle sway (rad)

    // ---- the fall ----------------------------------------------------------
    private static final int FALLEN_COURSE = 2;   // course the falling plate is picked from

    private static final double FALL_ACCEL = 0.016; // minimum fall acceleration: drop = accel·t²

    private static final double FALL_PUSH = 0.028;  // outward slip distance per tick

    private static final double FALL_SPIN = 0.22;   // rad/tick tumble

    private static final long SHELL_SEED = 2023722L;

    private static final double GROUND_CLEAR = 0.04;

    // ---- runtime state -----------------------------------------------------
    private static final class Tile {
        int course;
        double lat;
        double lon;      // spherical position
        float delay;      // stagger within course (ticks)
        double swing;     // this tile's personal outward swing (<= ±SAG_SWING)

        double yaw;        // small varied tilt when sagged
        boolean lost;      // this tile is the falling front tile
    }

    private final List<Tile> tiles = new ArrayList<>();

    private final int lookEnd;         // scaled
    private final int loosenEnd;
    private final int dropEnd;
    private final int glintTick;       // glint start, shortly before lookEnd
    private final float sagSpread;     // scaled ceiling of the per-tile sag delay

    private Tile falling;
    private double bodySpan = 1.0, floorY;
    private boolean shown;             // loosen-tick sting
    private boolean parted;            // part-tick sting + event
    private boolean landed;            // landing puff + thud
    private double fallAccel = FALL_ACCEL;

    private double fallDrop;
    private float fallTicks = 1f;

    LeerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.lookEnd = beat(LOOK_END_N);
        // Keep at least 8 ticks of loosening and 6 of falling even when a short duration rounds
        // the beats together, so each stage stays visible and the fall window stays positive.
        this.loosenEnd = Math.max(lookEnd + 8, beat(LOOSEN_END_N));
        this.dropEnd = Math.max(loosenEnd + 6, beat(DROP_END_N));
        // Never before tick 2, so the glint sting cannot coincide with or precede the age-1
        // opening sounds.
        this.glintTick = Math.max(2, lookEnd - 6);
        // 40% of the loosen beat; tile delays are drawn from 0..sagSpread, and sagOf subtracts it
        // so every tile still completes.
        this.sagSpread = Math.max(1f, (loosenEnd - lookEnd) * 0.40f);
        this.floorY = targetFallback.y;
        buildShell();
    }

    private int beat(int nominal) {
        // Never below 1, so a tiny duration cannot produce a zero beat. Example: duration 21 maps
        // 14 to 7, 28 to 14, 36 to 18.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private void buildShell() {
        Random seedRnd = new Random(SHELL_SEED);
        // Longitude that points back toward the user, in the same atan2(z, x) convention outward()
        // uses for tile longitudes.
        double facing = Math.atan2(-dir.z, -dir.x);
        double bestGap = Double.MAX_VALUE;
        for (int c = 0; c < COURSES; c++) {
            int n = COURSE_PLATES[c];
            for (int i = 0; i < n; i++) {
                Tile p = new Tile();
                p.course = c;
                p.lat = COURSE_LAT[c];
                // Odd courses are offset by half a plate so plates sit staggered like brickwork.
                p.lon = 2 * Math.PI / n * i + (c % 2 == 0 ? 0 : Math.PI / n);
                // Fixed seed, so every shell gets the same delays, swings and tilts; values are
                // drawn in a fixed order per tile, so adding a draw shifts every later tile.
                p.delay = seedRnd.nextFloat() * sagSpread;

                p.swing = (seedRnd.nextDouble() - 0.5) * 2 * SAG_SWING;
                p.yaw = (seedRnd.nextDouble() - 0.5) * 0.5;
                tiles.add(p);
                // the plate of this course facing the user is the one that falls
                if (c == FALLEN_COURSE) {
                    // Wrapped angular distance to the facing direction, in 0..π; strict less-than
                    // keeps the first of two equally close plates.
                    double gap = Math.abs(Math.atan2(Math.sin(p.lon - facing), Math.cos(p.lon - facing)));
                    if (gap < bestGap) {
                        bestGap = gap;
                        falling = p;
                    }
                }
            }
        }
    }

    private void measure() {
        // Re-measured every tick so a moving or resizing target carries the shell along; 0.90
        // keeps very small targets from shrinking plates to nothing.
        bodySpan = Math.max(0.90, targetBox.getSize());
        floorY = ground().y;
    }

    /** Body span clamped to a believable face size. */
    private double faceSpan() {
        return Math.max(0.70, Math.min(2.0, bodySpan));
    }

    /** Horizontal side vector perpendicular to dir, in world space (unit). */
    private Vec3 flatSide() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        // Falls back to world X when dir is vertical, where the cross term vanishes.
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** World position of an eye slit centre (s = ±1). */
    private Vec3 eye(int s) {
        return mouth().add(flatSide().scale(s * faceSpan() * EYE_SPREAD))
                .add(0, faceSpan() * EYE_LIFT, 0);
    }

    private static float ease(float k) {
        float c = k < 0 ? 0 : k > 1 ? 1 : k;
        // Smoothstep on k clamped to 0..1, so values outside the range hold at the ends.
        return c * c * (3f - 2f * c);
    }

    /** Per-tile sag progress: held flat until lookEnd + delay, then eased. */
    private float sagOf(Tile p, float t) {
        // The divisor is the ease window left after the largest possible delay, so even the last
        // tile finishes sagging by loosenEnd; clamped to 1 so a short loosen beat never divides by
        // zero or flips sign.
        float k = (t - (lookEnd + p.delay)) / Math.max(1f, loosenEnd - lookEnd - sagSpread);
        return ease(k);
    }

    /** Per-tile visibility: fades in course by course after lookEnd. */
    private float seenOf(Tile p, float t) {
        // Each course starts 1.6 ticks after the previous and fades in over 2 ticks; course 0
        // begins one tick before lookEnd.
        float k = (t - (lookEnd - 1 + p.course * COURSE_STAGGER)) / 2f;
        return k < 0 ? 0 : k > 1 ? 1 : k;
    }

    /** World outward normal of a sphere direction. */
    private Vec3 outward(double lat, double lon) {
        double ca = Math.cos(lat);
        Vec3 d = new Vec3(ca * Math.cos(lon), Math.sin(lat), ca * Math.sin(lon));
        // Guards normalize against a zero vector; with the shown formula the vector is always unit
        // length.
        return d.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : d.normalize();
    }

    /** World seat position of a Tile on the ellipsoid around the target box. */
    private Vec3 seat(Tile p) {
        Vec3 d = outward(p.lat, p.lon);
        // Half-extents are floored so a thin target still gets a rounded shell, then pushed out
        // 14% so plates clear the body.
        double hx = Math.max(0.25, targetBox.getXsize() * 0.5) * SHELL_STANDOFF;
        double hy = Math.max(0.30, targetBox.getYsize() * 0.5) * SHELL_STANDOFF;
        double hz = Math.max(0.25, targetBox.getZsize() * 0.5) * SHELL_STANDOFF;
        return targetCenter.add(d.x * hx, d.y * hy, d.z * hz);
    }

    // =========================================================================
    // Logic — the staging beats
    // =========================================================================
    @Override
    protected void onTick() {
        measure();

        // Checked before the beat dispatch and across every later beat, since the fall may still
        // be in the air after dropEnd.
        if (parted && !landed) checkLanded();

        if (age <= lookEnd) look();
        else if (age <= loosenEnd) loosen();
        else if (age <= dropEnd) part();
        else hang();
    }

    /** 1 · Look: the lids narrow, the user gathers. */
    private void look() {
        if (age == 1) {
            channelSelf(lookEnd + 4f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.22f, 0.58f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.16f, 0.90f);
        }
        gatherSelf(0.22f);
        if (age == glintTick) { // the glint sting
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.75f);
            sound(mouth(), SoundEvents.GLASS_PLACE, 0.14f, 1.95f);
        }
    }

    /** 2 · Loosen: plates sag, chains creak at a falling pitch, dust sifts from the plates. */
    private void loosen() {
        if (!shown) {
            shown = true;
            sound(targetCenter, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.34f, 0.80f); // heavy shift
            sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.26f, 0.72f);
        }
        if (age % 5 == 0) {
            float k = (float) (age - lookEnd) / Math.max(1, loosenEnd - lookEnd);
            sound(onTargetBody(), SoundEvents.CHAIN_HIT, 0.10f, Math.max(0.55f, 0.92f - k * 0.35f)); // falling pitch
        }
        if (age % 4 == 0) { // dust sifting from a random plate
            Tile p = tiles.get(rnd.nextInt(tiles.size()));
            puff(seat(p), new Vec3(0, -0.006, 0), 16 + rnd.nextInt(6), 0.08f, 0.012f, PLATE_DARK, 0.20f);
        }
    }

    /** 3 · Part: the front plate lets go and the target cowers. */
    private void part() {
        if (!parted) {
            parted = true;
            falling.lost = true;
            // pick the drop and acceleration so the plate reaches the floor within the part window
            double seatH = Math.max(0.05, seat(falling).y - (floorY + GROUND_CLEAR));
            // Take at most half the seat height as the initial drop, so a low seat still leaves
            // room for the accelerated part of the fall.
            fallDrop = Math.min(SAG_DROP * bodySpan, seatH * 0.5);
            double window = Math.max(1.0, dropEnd - loosenEnd - 1);
            // The floor must be reached within the part window: fallDrop plus accel·window² covers
            // seatH exactly when the floor acceleration does not win, so the plate lands by
            // dropEnd at the latest. Example: seatH 1.5, fallDrop 0.13, window 7 gives accel
            // (1.37)/49 ≈ 0.028.
            fallAccel = Math.max(FALL_ACCEL, (seatH - fallDrop) / (window * window));
            // Ticks until the plate touches the floor, capped at the window; this sets how long
            // the target cowers.
            fallTicks = (float) Math.min(window, Math.sqrt((seatH - fallDrop) / fallAccel));

            strikeTarget(0.4f, fallTicks, AbstractMoveFx.React.COWER);
            sound(seat(falling), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.30f, 0.70f);   // the heavy drop
            sound(seat(falling), SoundEvents.CHAIN_BREAK, 0.26f, 0.85f);
        }
    }

    /** Lands once the slab reaches the floor: thud, shake and dust. */
    private void checkLanded() {
        Vec3 at = fallenAt(age);
        // The small tolerance lets the landing trigger on the tick fallenAt first clamps to the
        // rest height.
        if (at.y > floorY + GROUND_CLEAR + 0.01) return;
        landed = true;
        traumaNear(0.08f, 12.0);
        sound(at, SoundEvents.COPPER_HIT, 0.30f, 0.60f);
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.24f, 0.52f);
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            puff(at.add(Math.cos(a) * 0.12, 0.03, Math.sin(a) * 0.12),
                    new Vec3(Math.cos(a) * 0.012, 0.008, Math.sin(a) * 0.012),
                    18 + rnd.nextInt(8), 0.14f, 0.02f, PLATE_DARK, 0.22f);
        }
    }

    /** 4 · Hang: a slow chain creak. */
    private void hang() {
        if (age % 8 == 0) sound(onTargetBody(), SoundEvents.CHAIN_HIT, 0.07f, 0.55f);
    }

    // =========================================================================
    // Helpers — transforms the renderer and logic share
    // =========================================================================

    /**
     * World position of the lost tile: it slips outward along its horizontal
     * normal while dropping by fallDrop plus fallAccel·since², clamped to
     * just above the floor.
     */
    private Vec3 fallenAt(float t) {
        // Measured from loosenEnd, the same origin part() used when solving for fallAccel.
        float since = t - loosenEnd;
        if (since < 0) since = 0;

        Vec3 base = seat(falling);
        Vec3 out = outward(falling.lat, falling.lon);
        Vec3 flat = new Vec3(out.x, 0, out.z);
        flat = flat.lengthSqr() < 1e-6 ? flatSide() : flat.normalize();
        Vec3 at = base.add(flat.scale(FALL_PUSH * since))            // slips outward
                .subtract(0, fallDrop + fallAccel * since * since, 0); // falls the drop then gravity
        double rest = floorY + GROUND_CLEAR;
        // Clamped so the plate lies at the rest height instead of sinking through the floor.
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    // =========================================================================
    // Rendering
    // =========================================================================
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        lids(buffer, cam, camLeft, camUp, t);
        // Strict bounds keep k inside 0..1, where the sine envelope fades both ends to zero.
        if (t > glintTick && t < glintTick + GLINT_TRAVEL) glint(buffer, cam, t);
        if (t > lookEnd) gapLines(buffer, cam, t);
    }

    /** The glaring eyes: two curved lid arcs per eye, narrowing over the look beat. */
    private void lids(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Guards against division by zero; lookEnd is at least 1 already.
        float openFade = ease(t / Math.max(1, lookEnd)); // shared shape, both lids
        float shut = openFade * (float) LID_SHUT;        // 0 at start → LID_SHUT at lookEnd
        // After the look beat the lids stay, dimmed, instead of vanishing.
        float alpha = (t > lookEnd ? 0.45f : 0.8f) * fade;
        if (alpha <= 0.02f) return;
        Vec3 left = new Vec3(L.x, L.y, L.z), up = new Vec3(U.x, U.y, U.z);
        double rx = faceSpan() * EYE_RX;
        double ry = faceSpan() * EYE_RY * (1.0 - shut);
        float tube = (float) (LID_TUBE * faceSpan());
        for (int s = -1; s <= 1; s += 2) {
            Vec3 c = eye(s);
            for (int half = -1; half <= 1; half += 2) {       // upper + lower lid arcs
                Vec3 prev = null;
                for (int i = 0; i <= LID_JOINTS; i++) {
                    double u = -1 + 2.0 * i / LID_JOINTS;     // -1 canthus, +1 canthus
                    // The 0.7 power rounds the arc fuller than a plain parabola while still
                    // meeting at the corners.
                    double bulge = Math.pow(Math.max(0, 1 - u * u), 0.7); // almond bow
                    Vec3 p = c.add(left.scale(u * rx)).add(up.scale(half * bulge * ry));
                    if (prev != null)
                        FxGeometry.cylinder(b, cam, prev, p, tube, tube, LID_SIDES,
                                DULL_RED, DULL_RED, alpha, alpha);
                    prev = p;
                }
            }
        }
    }

    /** The gleam sweeping the slit, soft ends. */
    private void glint(VertexConsumer b, Vec3 cam, float t) {
        float k = (t - glintTick) / GLINT_TRAVEL;                    // 0..1 across
        float alpha = 0.95f * (float) Math.sin(k * Math.PI) * fade;
        if (alpha <= 0.02f) return;
        Vec3 left = flatSide();
        double rx = faceSpan() * EYE_RX;
        double len = rx * 0.55;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 c = eye(s);
            // Multiplying by s mirrors the sweep, so both gleams travel from the same side of the
            // face outward or inward together.
            Vec3 at = c.add(left.scale((-1.0 + 2.0 * k) * rx * s));  // travel mirrored per eye
            Vec3 a = at.subtract(left.scale(len * 0.5 * s));
            Vec3 m = at;
            Vec3 z = at.add(left.scale(len * 0.5 * s));
            float w = (float) (faceSpan() * 0.022);
            // two tapered segments: thin → bright core → thin
            FxGeometry.cylinder(b, cam, a, m, 0f, w, 6, GLINT, GLINT, alpha * 0.4f, alpha);
            FxGeometry.cylinder(b, cam, m, z, w, 0f, 6, GLINT, GLINT, alpha, alpha * 0.4f);
        }
    }

    /**
     * Thin lines along each sagging tile's top edge and sides, brightening
     * with that tile's sag progress; after the part the lost tile's socket
     * is outlined instead.
     */
    private void gapLines(VertexConsumer b, Vec3 cam, float t) {
        float hair = (float) (0.020 * bodySpan);
        double hw = PLATE_HALF_W * bodySpan, hh = PLATE_HALF_H * bodySpan;
        for (Tile p : tiles) {
            // The lost tile gets the socket outline instead once it has parted.
            if (p.lost && t > loosenEnd) continue;       // the socket outline stands in
            float sag = sagOf(p, t);
            if (sag <= 0.05f) continue;                  // not sagging yet: no line
            float a = 0.7f * sag * fade;
            Vec3[] f = tileFrame(p, sag, t);
            Vec3 c = f[0], u = f[1], v = f[2];
            Vec3 lTop = c.add(u.scale(-hw)).add(v.scale(hh)), rTop = c.add(u.scale(hw)).add(v.scale(hh));
            Vec3 lBot = c.add(u.scale(-hw)).subtract(v.scale(hh)), rBot = c.add(u.scale(hw)).subtract(v.scale(hh));
            // the top edge (full) + the two sides fading downward
            FxGeometry.cylinder(b, cam, lTop, rTop, hair, hair, 3, GLINT, GLINT, a, a);
            FxGeometry.cylinder(b, cam, lTop, lBot, hair * 0.7f, 0f, 3, GLINT, GLINT, a, 0f);
            FxGeometry.cylinder(b, cam, rTop, rBot, hair * 0.7f, 0f, 3, GLINT, GLINT, a, 0f);
        }

        socket(b, cam, t, hair, hw, hh);
    }

    /**
     * The empty socket of the lost plate: an outline at its seat, bright
     * on top and cooling to dull red below.
     */
    private void socket(VertexConsumer b, Vec3 cam, float t, float hair, double hw, double hh) {
        // Falling is set whenever course FALLEN_COURSE holds a plate; the null check keeps the
        // outline off otherwise.
        if (!parted || falling == null || t <= loosenEnd) return;
        float a = 0.45f * fade;
        // Uses full sag for the axes but the unsagged seat for the centre, so the outline marks
        // where the plate hung.
        Vec3[] f = tileFrame(falling, 1f, t);                // axes of the fully sagged plate
        Vec3 c = seat(falling);                              // centred on the seat itself
        Vec3 u = f[1], v = f[2];
        Vec3 lTop = c.add(u.scale(-hw)).add(v.scale(hh)), rTop = c.add(u.scale(hw)).add(v.scale(hh));
        Vec3 lBot = c.add(u.scale(-hw)).subtract(v.scale(hh)), rBot = c.add(u.scale(hw)).subtract(v.scale(hh));
        FxGeometry.cylinder(b, cam, lTop, rTop, hair, hair, 3, GLINT, GLINT, a, a);
        FxGeometry.cylinder(b, cam, rTop, rBot, hair, hair, 3, GLINT, DULL_RED, a, a * 0.5f); // right: cooling red
        FxGeometry.cylinder(b, cam, rBot, lBot, hair, hair, 3, DULL_RED, DULL_RED, a * 0.5f, a * 0.5f);
        FxGeometry.cylinder(b, cam, lBot, lTop, hair, hair, 3, DULL_RED, GLINT, a * 0.5f, a);
    }

    // =========================================================================
    // Rendering — dark layer
    // =========================================================================
    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Nothing draws before course 0 can start fading in.
        if (t < lookEnd - 1) return;
        for (Tile p : tiles) {
            float seen = seenOf(p, t);
            if (seen <= 0.02f) continue;
            float sag = sagOf(p, t);
            // The lost tile is drawn at its falling position, with no laces, from the part onward.
            if (p.lost && parted) {                      // keeps drawing while falling
                fallenTile(b, cam, t, seen);
                continue;
            }
            Vec3[] f = tileFrame(p, sag, t);
            tile(b, cam, f[0], f[1], f[2], f[3], 0.88f * seen * fade);
            laces(b, cam, p, f, sag, 0.95f * seen * fade);
        }
    }

    /** Frame of a sagging tile: centre, swung u/v axes and leaned outward normal. Shared by plates and laces so they move together. */
    private Vec3[] tileFrame(Tile p, float sag, float t) {
        Vec3 n = outward(p.lat, p.lon);
        Vec3 anchor = seat(p);
        double lean = SAG_LEAN * sag;
        // Swing scales with sag, so an unsagged plate has no sway; the breath term uses lon as a
        // phase so neighbours do not sway in step.
        double swing = p.swing * sag + Math.sin(t * 0.18 + p.lon) * BREATH * sag;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 u = up.cross(n);
        // Falls back when the normal points straight up or down, where the cross with world up
        // vanishes.
        u = u.lengthSqr() < 1e-6 ? flatSide() : u.normalize();
        Vec3 v = n.cross(u).normalize();
        // Tilts the normal downward against v by the lean angle, so the plate's face turns outward
        // and down as it sags; vLean is rotated by the same angle to stay perpendicular.
        Vec3 nLean = n.scale(Math.cos(lean)).subtract(v.scale(Math.sin(lean))).normalize();
        Vec3 vLean = v.scale(Math.cos(lean)).add(n.scale(Math.sin(lean))).normalize();
        Vec3 uSwung = u.scale(Math.cos(swing + p.yaw * sag)).add(vLean.scale(Math.sin(swing + p.yaw * sag))).normalize();
        Vec3 vSwung = nLean.cross(uSwung).normalize();
        Vec3 centre = anchor.subtract(0, SAG_DROP * bodySpan * sag, 0).add(nLean.scale(0.02 * bodySpan * sag));
        double rest = floorY + GROUND_CLEAR;
        // A sagging plate never dips below the floor rest height.
        if (centre.y < rest) centre = new Vec3(centre.x, rest, centre.z);
        return new Vec3[] {centre, uSwung, vSwung, nLean};
    }

    /** One plate: two faces meeting at a ridge raised along the outward normal, the second face shaded darker. */
    private void tile(VertexConsumer b, Vec3 cam, Vec3 c, Vec3 u, Vec3 v, Vec3 n, float alpha) {
        if (alpha <= 0.02f) return;
        double hw = PLATE_HALF_W * bodySpan, hh = PLATE_HALF_H * bodySpan;
        Vec3 ridgeTop = c.add(v.scale(hh)).add(n.scale(PLATE_RIDGE * bodySpan));
        Vec3 ridgeBot = c.add(v.scale(-hh)).add(n.scale(PLATE_RIDGE * bodySpan));
        Vec3 lTop = c.add(u.scale(-hw)).add(v.scale(hh)), lBot = c.add(u.scale(-hw)).add(v.scale(-hh));
        Vec3 rTop = c.add(u.scale(hw)).add(v.scale(hh)), rBot = c.add(u.scale(hw)).add(v.scale(-hh));
        FxGeometry.quadFace(b, cam, lBot.x, lBot.y, lBot.z, lTop.x, lTop.y, lTop.z,
                ridgeTop.x, ridgeTop.y, ridgeTop.z, ridgeBot.x, ridgeBot.y, ridgeBot.z,
                PLATE, alpha);
        FxGeometry.quadFace(b, cam, ridgeBot.x, ridgeBot.y, ridgeBot.z, ridgeTop.x, ridgeTop.y, ridgeTop.z,
                rTop.x, rTop.y, rTop.z, rBot.x, rBot.y, rBot.z,
                FxGeometry.lerpColor(PLATE, PLATE_DARK, 0.45f), alpha);
    }

    /**
     * The laces: two sagging lines per plate, from a point just above its
     * seat down to the plate's top edge, their bellies hanging lower as the
     * plate sags.
     */
    private void laces(VertexConsumer b, Vec3 cam, Tile p, Vec3[] f, float sag, float alpha) {
        if (alpha <= 0.02f) return;
        // The tie points stay fixed above the seat, so laces stretch as the plate drops beneath
        // them.
        Vec3 anchorTop = seat(p).add(0, 0.0374 * bodySpan * 2.0, 0);
        Vec3 u = f[1], v = f[2];
        double hw = PLATE_HALF_W * bodySpan * 0.8, hh = PLATE_HALF_H * bodySpan; // laces inset from the plate edges
        float tube = (float) (LACE_TUBE * bodySpan);
        for (int s = -1; s <= 1; s += 2) {                   // the two lacing lines
            Vec3 tie = anchorTop.add(u.scale(s * hw));       // upper tie point
            Vec3 hole = f[0].add(u.scale(s * hw)).add(v.scale(hh)); // point on the plate's top edge
            // The belly hangs with a floor slack even at zero sag, deepening by LACE_SLACK at full
            // sag.
            Vec3 belly = tie.lerp(hole, 0.5).subtract(0, (LACE_SLACK_FLOOR + LACE_SLACK * sag) * bodySpan, 0);
            FxGeometry.cylinder(b, cam, tie, belly, tube, tube, LACE_SIDES, LACE, LACE, alpha, alpha);
            FxGeometry.cylinder(b, cam, belly, hole, tube, tube, LACE_SIDES, LACE, LACE, alpha, alpha);
        }
    }

    /** The falling plate: tumbles while in the air, lies face up once on the floor; trailing laces while falling. */
    private void fallenTile(VertexConsumer b, Vec3 cam, float t, float seen) {
        Vec3 at = fallenAt(t);
        float since = Math.max(0, t - loosenEnd);
        double turn = FALL_SPIN * since;                                     // tumble angle
        double rest = floorY + GROUND_CLEAR;
        // A small tolerance above rest counts as landed, so the plate settles face up rather than
        // tumbling on the floor.
        boolean down = at.y <= rest + 0.02;
        Vec3 n = down
                ? new Vec3(0, 1, 0)                                          // face to sky when landed
                : outward(falling.lat, falling.lon).scale(Math.cos(turn)).add(0, Math.sin(turn), 0).normalize();
        Vec3 u = new Vec3(0, 1, 0).cross(n);
        u = u.lengthSqr() < 1e-6 ? flatSide() : u.normalize();
        Vec3 v = n.cross(u).normalize();
        tile(b, cam, at, u, v, n, 0.88f * seen * fade);
        if (!down) {
            // two torn lace ends trailing upward, fading out
            float tube = (float) (LACE_TUBE * bodySpan);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 end = at.add(u.scale(s * PLATE_HALF_W * bodySpan * 0.8)).add(0, LACE_SLACK * bodySpan * 1.6, 0);
                FxGeometry.cylinder(b, cam, at.add(u.scale(s * PLATE_HALF_W * bodySpan * 0.8)), end, tube, tube, LACE_SIDES,
                        LACE, LACE, 0.6f * fade, 0.1f * fade);
            }
        }

    }

}
