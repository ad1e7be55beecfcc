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
 * A beam that lights a charm of ornaments and pendants in front of the target, strips its pieces off one by one,
 * strikes the target, then is cut off and withdraws.
 */
final class SimpleBeamFx extends AbstractMoveFx {

    // beam colours (cream core) and charm colours (hoop, ornaments, ash).
    private static final int CREAM = 0xFFF2E6C4;
    private static final int CREAM_DIM = 0xFFBFB08A;
    private static final int PLAIN = 0xFFE4DCC4;   // hoop
    private static final int[] ORNAMENT = { 0xFFFFC94A, 0xFFFF7ACB, 0xFF6FC8FF };
    private static final int DROSS = 0xFF3A362C;

    // source-tick timing of the 44-tick beam.
    private static final int END = 44, NOMINAL = END;
    private static final int FIRE = 2;
    private static final int REACH = 6;
    private static final int FIGURE = 8;
    private static final int STRIP_START = 14, STRIP_END = 26, DULL = 28, CUT = 36;
    private static final int UNHOOK = 2, CARRY = 6;
    private static final int HOOP_POINTS = 16, ORNAMENTS = 12;
    private static final int PENDANTS = 6;
    private static final int PIECES = ORNAMENTS + PENDANTS;

    SimpleBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Maps a tick on the 44-tick nominal timeline onto the actual duration, rounded to whole
     * ticks. For example, with a duration of 22, REACH 6 becomes round(6 * 22 / 44) = 3 and CUT 36
     * becomes 18.
     */
    private int beat(int specTick) {
        return Math.round(specTick * (float) duration / NOMINAL);
    }

    /**
     * The unrounded form of beat, used for smooth interpolation between ticks in rendering.
     */
    private float beatF(int specTick) {
        return specTick * (float) duration / NOMINAL;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    // charm sizing from the target's bounding box.
    private double bodySize() {
        // A floor of 0.8 keeps the charm visible around very small targets.
        return Math.max(0.8, targetBox.getSize());
    }

    private double hoopRadius() {
        // The radius is held between 0.4 and 1.6 before scaling. For example, a body size of 2
        // gives 0.84 * scale.
        return Math.max(0.4, Math.min(1.6, bodySize() * 0.42)) * this.scale;
    }

    private float bore() {
        // The beam radius is held between 0.34 and 0.62 before scaling. For example, a body size
        // of 2 gives 0.34.
        return (float) (Math.max(0.34, Math.min(0.62, bodySize() * 0.17)) * this.scale);
    }

    private Vec3 chest() {
        return targetCenter.add(0, targetBox.getYsize() * 0.1, 0);
    }

    private Vec3 chestFront() {
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        // Placed half the larger horizontal extent plus 0.2 back toward the source, so the charm
        // sits just outside the target's box.
        return chest().subtract(dir.scale(half + 0.2));
    }

    // how far the beam's front has travelled, from firing to reaching the target.
    private float nose(float t) {
        // Goes from 0 at FIRE to 1 at REACH. The divisor is held at least 1 so a short duration
        // cannot divide by zero.
        return clamp01((t - beatF(FIRE)) / Math.max(1f, beatF(REACH) - beatF(FIRE)));
    }

    // how far the beam's back end has withdrawn after the cut.
    private float tail(float t) {
        final int withdraw = 3;
        if (t <= beatF(CUT)) return 0f;
        // The withdrawal takes 3 nominal ticks scaled like every other beat. For example, with 44
        // ticks, the tail goes from 0 to 1 between ticks 36 and 39.
        return clamp01((t - beatF(CUT)) / Math.max(1f, beatF(withdraw)));
    }

    @Override protected void onTick() {
        // the ignition.
        if (age == beat(FIRE)) {
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.5f, 1.0f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.45f, 1.4f);
        }
        // the shooter braces and the target is pushed while the beam fires.
        boolean firing = age >= beat(FIRE) && age <= beat(CUT);
        if (firing) {
            braceSelf(0.4f);
            pressTarget(0.35f);
            // Keyed to raw age, so this hum repeats every 8 ticks whatever the duration.
            if (age % 8 == 0) sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.28f, 1.0f);
        }
        // the beam front reaches the target.
        if (age == beat(REACH) && !landed) {
            landed = true;
            sound(impactPoint, SoundEvents.GLASS_PLACE, 0.5f, 1.2f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.0f);
        }
        // the charm lights up in front of the target's chest.
        if (age == beat(FIGURE)) {
            figureLight = 1f;
            sound(chestFront(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.38f, 1.6f);
        }
        // stripping: pieces start unhooking in DROP_ORDER, then drop once fully unhooked.
        int unhookTicks = Math.max(1, beat(UNHOOK));
        // Pieces begin unhooking only after the strip start, and only while some have not yet
        // begun.
        if (age > beat(STRIP_START) && begun < PIECES) {
            // Clamped to at least 1 so a very short duration cannot divide by zero below.
            int strip = Math.max(1, beat(STRIP_END) - beat(STRIP_START));
            // at least two per tick, enough to start every piece within the strip window.
            int perTick = Math.max(2, (int) Math.ceil(PIECES / (double) strip));
            // Looks ahead by the unhook time, so a piece that starts now finishes unhooking at the
            // tick its drop is scheduled.
            int want = Math.min(PIECES, wantDropped(age + unhookTicks));
            for (int k = 0; begun < want && k < perTick; k++) beginUnhook();
            // near the end of the window, start every remaining piece.
            if (age >= beat(STRIP_END) - unhookTicks) {
                while (begun < PIECES) beginUnhook();
            }
        }
        while (dropped < begun && age - unhookTick[DROP_ORDER[dropped]] >= unhookTicks) dropPiece();
        // the strike: the target is hit and dazed.
        if (age == beat(DULL) && !struck) {
            struck = true;
            strikeTarget(0.4f, React.WOOZY);
            traumaNear(0.08f, 16);
            sound(chestFront(), SoundEvents.AMETHYST_BLOCK_BREAK, 0.5f, 0.7f);
            sound(chestFront(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.8f);
        }
        // the cut: the beam is severed with a flash at the source.
        cutFlash *= 0.78f;
        if (age == beat(CUT) && !cutDone) {
            cutDone = true;
            cutFlash = 1f;
            sound(source, SoundEvents.CHAIN_HIT, 0.6f, 1.7f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 1.4f);
        }
        // after the cut the charm fades out.
        if (age > beat(CUT)) figureLight *= 0.9f;
        // This runs last, so a piece dropped this tick has already moved one velocity step before
        // it is first rendered.
        advanceFallen();
    }

    private void beginUnhook() {
        unhookTick[DROP_ORDER[begun]] = age;
        begun++;
    }

    private int wantDropped(int t) {
        float u = clamp01((t - beatF(STRIP_START)) / Math.max(1f, beatF(STRIP_END) - beatF(STRIP_START)));
        return Math.round(u * PIECES);
    }

    // a piece comes loose: it flies off with its own spin, sparks and a puff of ash.
    private void dropPiece() {
        // Reads DROP_ORDER at the old dropped count, so DROP_ORDER must list each index from 0 to
        // PIECES-1 exactly once.
        int idx = DROP_ORDER[dropped];
        dropped++;
        gone[idx] = true;
        Piece p = new Piece();
        p.index = idx;
        p.born = age;
        p.pos = chestFront().add(aroundAim(idx * 0.7).scale(hoopRadius() * 0.8));
        p.vel = dir.scale(0.22).add(aroundAim(idx * 0.7).scale(0.2));
        p.axis = aroundAim(idx * 1.9 + 0.5);
        p.spin = 0.16 + rnd.nextDouble() * 0.12;
        fallen.add(p);
        // The pitch falls with each drop and floors at 0.55. With 18 pieces the last drop plays at
        // 1.7 - 18 * 0.055 = 0.71.
        float pr = Math.max(0.55f, 1.7f - dropped * 0.055f);
        sound(chestFront(), dropped % 2 == 0 ? SoundEvents.GLASS_PLACE : SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, pr);
        // idx % 3 also chooses the ornament's shape in strokesOf, so each shape always carries the
        // same colour.
        int color = ORNAMENT[idx % ORNAMENT.length];
        for (int s = 0; s < 3; s++) {
            mote(p.pos.add(jitter(0.1)), p.vel.scale(0.8).add(jitter(0.02)), 10 + rnd.nextInt(6), 0.04f * this.scale, color, CREAM, 0f, 0.94f);
        }
        puff(p.pos.add(jitter(0.12)), dir.scale(0.06), 22, 0.14f, 0.016f, DROSS, 0.18f);
    }

    private void advanceFallen() {
        for (Piece p : fallen) p.pos = p.pos.add(p.vel);
    }

    // how far a hanging piece has swung out of its hook: 0 hanging, 1 released.
    private float unhooking(int index, float t) {
        // MIN_VALUE marks a piece that has not begun unhooking, and such a piece hangs still.
        if (unhookTick[index] == Integer.MIN_VALUE) return 0f;
        return clamp01((t - unhookTick[index]) / Math.max(1f, beatF(UNHOOK)));
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float n = nose(t), tl = tail(t);
        float r = bore();
        // the beam, from its withdrawn tail to its nose.
        if (n > tl) {
            Vec3 a = source.add(dir.scale(surfaceDist * tl));
            Vec3 b = source.add(dir.scale(surfaceDist * n));
            FxGeometry.cylinder(buffer, cam, a, b, r, r, 10, CREAM, CREAM, 0.7f * fade, 0.7f * fade);
            FxGeometry.disc(buffer, cam, b, dir, r, 10, CREAM, CREAM, 0.5f * fade, 0.5f * fade);
            FxGeometry.disc(buffer, cam, a, dir, r, 10, CREAM_DIM, CREAM_DIM, 0.4f * fade, 0.4f * fade);
        }
        // the cut: a ring flash at the severed point.
        if (cutFlash > 0.03f) {
            // Offset 5% ahead of the withdrawn tail and capped at the far end of the beam.
            Vec3 at = source.add(dir.scale(surfaceDist * Math.min(1f, tl + 0.05f)));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (1.2f + cutFlash * 2.0f), 0.05f * this.scale, CREAM, 0.45f * cutFlash * fade, 16);
        }
        // the charm in front of the chest: the hoop and the pieces still hanging.
        if (figureLight > 0.02f) {
            Vec3 at = chestFront();
            Vec3[] f = planeFrame(cam.subtract(at));
            double hr = hoopRadius();
            drawHoop(buffer, cam, at, f, hr, 0.72f * figureLight * fade);
            for (int i = 0; i < PIECES; i++) {
                if (gone[i]) continue;
                drawPiece(buffer, cam, i, at, f, hr, ORNAMENT[i % ORNAMENT.length], 0.78f * figureLight * fade, unhooking(i, t));
            }
        }
        // loose pieces shift from their own colour toward cream and fade out.
        for (Piece p : fallen) {
            // A loose piece fades over 6 nominal ticks and is skipped once nearly transparent.
            float life = clamp01((t - p.born) / Math.max(1f, beatF(CARRY)));
            float alpha = 0.55f * (1f - life) * fade;
            if (alpha <= 0.01f) continue;
            Vec3 at = looseAt(p, t);
            Vec3[] f = planeFrame(p.axis);
            int color = FxGeometry.lerpColor(ORNAMENT[p.index % ORNAMENT.length], CREAM, life * 0.6f);
            drawPieceLoose(buffer, cam, p, at, f, hoopRadius(), color, alpha, t, 1f - life);
        }
    }

    // a loose piece's position between ticks, extrapolated along its velocity (at most 4 ticks ahead).
    private Vec3 looseAt(Piece p, float t) {
        if (p.vel == null) return p.pos;
        // Render time t can run ahead of the last tick. The gap is clamped to 0..4 so a stalled
        // tick cannot fling a piece far away.
        float ex = Math.max(0f, Math.min(4f, t - age));
        return p.pos.add(p.vel.scale(ex));
    }

    // the hoop: a ring of segments.
    private void drawHoop(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, double r, float alpha) {
        if (alpha <= 0.01f) return;
        float w = (float) (r * 0.07);
        Vec3 prev = onPlane(at, f, r, 0);
        for (int k = 1; k <= HOOP_POINTS; k++) {
            Vec3 next = onPlane(at, f, r, 2 * Math.PI * k / HOOP_POINTS);
            FxGeometry.cylinder(buffer, cam, prev, next, w, w, 5, PLAIN, PLAIN, alpha, alpha);
            prev = next;
        }
    }

    // a hanging piece: its strokes rotated about its anchor on the hoop by how far it has unhooked.
    private void drawPiece(VertexConsumer buffer, Vec3 cam, int index, Vec3 at, Vec3[] f, double r, int color, float alpha, float unhook) {
        if (alpha <= 0.01f) return;
        double[][] s = strokesOf(index, r);
        double[] anc = anchorOf(index, r);
        // Rotates each stroke about the piece's anchor in the plane, using the standard 2D
        // rotation, so the piece swings from the point where it hangs.
        double ang = UNHOOK_TILT * unhook; // up to 0.5 rad ≈ 29°.
        double cs = Math.cos(ang), sn = Math.sin(ang);
        float w = (float) (r * 0.055);
        Vec3 tip = null;
        for (double[] k : s) {
            Vec3 a = at.add(f[0].scale(anc[0] + (k[0] - anc[0]) * cs - (k[1] - anc[1]) * sn)).add(f[1].scale(anc[1] + (k[0] - anc[0]) * sn + (k[1] - anc[1]) * cs));
            Vec3 b = at.add(f[0].scale(anc[0] + (k[2] - anc[0]) * cs - (k[3] - anc[1]) * sn)).add(f[1].scale(anc[1] + (k[2] - anc[0]) * sn + (k[3] - anc[1]) * cs));
            FxGeometry.cylinder(buffer, cam, a, b, w, w, 5, color, color, alpha, alpha);
            tip = b;
        }
        // pendants get a bead at their tip.
        if (index >= ORNAMENTS && tip != null) {
            FxGeometry.sphereBand(buffer, cam, tip, cam.subtract(tip), (float) (r * 0.1), -1.57f, 1.57f, 1, 6, color, color, alpha, alpha * 0.7f);
        }
    }

    // a loose piece: its strokes spinning about their own middle and thinning as it fades.
    private void drawPieceLoose(VertexConsumer buffer, Vec3 cam, Piece p, Vec3 at, Vec3[] f, double r, int color, float alpha, float t, float thin) {
        if (alpha <= 0.01f) return;
        double[][] s = strokesOf(p.index, r);
        // The spin centre is the mean of the stroke midpoints, not the anchor. This lets a loose
        // piece tumble in place.
        double cx = 0, cy = 0; // each piece spins about its own middle.
        for (double[] k : s) {
            cx += (k[0] + k[2]) * 0.5;
            cy += (k[1] + k[3]) * 0.5;
        }
        cx /= s.length;
        cy /= s.length;
        // The spin angle grows with render time, at p.spin radians per tick.
        double spin = p.spin * t;
        double cs = Math.cos(spin), sn = Math.sin(spin);
        // Width never drops below 5% of full, so a fading piece still draws.
        float w = (float) (r * 0.055 * Math.max(0.05f, thin));
        Vec3 tip = null;
        for (double[] k : s) {
            double x0 = k[0] - cx, y0 = k[1] - cy, x1 = k[2] - cx, y1 = k[3] - cy;
            Vec3 a = at.add(f[0].scale(x0 * cs - y0 * sn)).add(f[1].scale(x0 * sn + y0 * cs));
            Vec3 b = at.add(f[0].scale(x1 * cs - y1 * sn)).add(f[1].scale(x1 * sn + y1 * cs));
            FxGeometry.cylinder(buffer, cam, a, b, w, w, 5, color, color, alpha, alpha);
            tip = b;
        }
        if (p.index >= ORNAMENTS && tip != null) {
            FxGeometry.sphereBand(buffer, cam, tip, cam.subtract(tip), (float) (r * 0.1 * thin), -1.57f, 1.57f, 1, 6, color, color, alpha, alpha * 0.7f);
        }
    }

    private double[] anchorOf(int index, double r) {
        // Ornaments sit every 30° (12 × π/6 fills the circle) and pendants every 60°. A pendant's
        // anchor equals the top of its stroke in strokesOf, so it swings from its hook.
        double a = index >= ORNAMENTS ? Math.PI / 3 * (index - ORNAMENTS) : Math.PI / 6 * index;
        return new double[] { Math.cos(a) * r, Math.sin(a) * r };
    }

    // plane coordinates of a piece's strokes, scaled by the hoop radius.
    private double[][] strokesOf(int index, double r) {
        // pendants: a short line hanging straight down from the hoop.
        if (index >= ORNAMENTS) {
            int c = index - ORNAMENTS;
            double a0 = Math.PI / 3 * c;
            double px = Math.cos(a0) * r, py = Math.sin(a0) * r;
            // A single stroke running 0.3 radii along the plane's second axis, which points world-down.
            return new double[][] { { px, py, px, py + r * PENDANT_DROP } };
        }
        double a = Math.PI / 6 * index;
        double rx = Math.cos(a) * r, ry = Math.sin(a) * r;
        switch (index % 3) {
            case 0: { // halo burst: three rays fanning outward.
                double[][] out = new double[3][4];
                for (int i = 0; i < 3; i++) {
                    double ang = a + (i - 1) * 0.26;
                    double reach = r * (i == 1 ? 0.4 : 0.3);
                    out[i] = new double[] { rx, ry, rx + Math.cos(ang) * reach, ry + Math.sin(ang) * reach };
                }
                return out;
            }
            case 1: { // a small square just outside the hoop.
                // The square is centred 1.22 radii out along the anchor direction, with corners
                // 0.17 radii from its centre.
                double cx = Math.cos(a) * r * 1.22, cy = Math.sin(a) * r * 1.22;
                double h = r * 0.17;
                double[][] out = new double[4][4];
                for (int i = 0; i < 4; i++) {
                    double t0 = a + Math.PI / 2 * i, t1 = a + Math.PI / 2 * (i + 1);
                    out[i] = new double[] { cx + Math.cos(t0) * h, cy + Math.sin(t0) * h, cx + Math.cos(t1) * h, cy + Math.sin(t1) * h };
                }
                return out;
            }
            default: { // curl: three growing strokes that bend as they go.
                double[][] out = new double[3][4];
                double px = rx, py = ry;
                for (int i = 0; i < 3; i++) {
                    double ang = a + 0.55 + i * 0.55;
                    double reach = r * (0.2 + 0.1 * i);
                    double nx = px + Math.cos(ang) * reach, ny = py + Math.sin(ang) * reach;
                    out[i] = new double[] { px, py, nx, ny };
                    px = nx;
                    py = ny;
                }
                return out;
            }
        }
    }

    private static Vec3 onPlane(Vec3 at, Vec3[] f, double r, double angle) {
        return at.add(f[0].scale(Math.cos(angle) * r)).add(f[1].scale(Math.sin(angle) * r));
    }

    private static Vec3[] planeFrame(Vec3 axis) {
        // A zero-length axis falls back to +Z so normalize is never applied to a zero vector.
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : axis.normalize();
        // The reference switches to X when the axis is nearly vertical, which keeps the cross
        // product away from zero length.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        // u and v are unit vectors perpendicular to the axis and to each other, so circles drawn
        // with onPlane keep their radius.
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] { u, v };
    }

    // per-piece state. `index` names which ornament or pendant this piece is.
    private static final class Piece {
        int index;
        Vec3 pos, vel, axis;
        double spin;
        int born;
    }

    // order in which the pieces come off, mixing ornaments and pendants.
    private static final int[] DROP_ORDER = { 0, 12, 3, 1, 13, 4, 2, 14, 5, 6, 15, 9, 7, 16, 10, 8, 17, 11 };

    private final List<Piece> fallen = new ArrayList<>();
    private final boolean[] gone = new boolean[PIECES];
    private final int[] unhookTick = new int[PIECES];
    { for (int i = 0; i < PIECES; i++) unhookTick[i] = Integer.MIN_VALUE; }
    /**
     * Counts pieces that have begun unhooking, in DROP_ORDER. It never falls below dropped and
     * never exceeds PIECES.
     */
    private int begun;

    private int dropped;

    private float figureLight;
    private float cutFlash;
    private boolean landed, struck, cutDone;

    // how far a pendant hangs, in hoop radii.
    private static final double PENDANT_DROP = 0.3;

    // the tilt a piece swings to as it unhooks, in radians.
    private static final double UNHOOK_TILT = 0.5;
}
