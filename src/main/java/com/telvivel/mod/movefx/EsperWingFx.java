package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psychic wing move: the wing unfolds on the caster, passes through the
 * target leaving a smear along its flight, then a plane of light cuts across
 * the target and folds shut. All timing scales with {@link #duration}.
 */
final class EsperWingFx extends AbstractMoveFx {

    private static final int PSY = 0xFFB98CFF;
    private static final int PSY_PALE = 0xFFEFE6FF;
    private static final int EDGE_PINK = 0xFFFF93D2;
    private static final int CUT_WHITE = 0xFFFFFFFF;
    private static final int GHOST = 0xFF7D5BC4;

    private static final int UNFOLD_END = 14;
    private static final int ARRIVE = 24;
    private static final int PASS_END = 26; // smear drawn out
    private static final int CUT = 26;      // the sever
    private static final int SWEEP_TICKS = 4;
    private static final int CUT_END = 30;
    private static final int FOLD_END = 36;
    private static final int MOVE_END = 48;

    private static final int CHARGE_STEPS = 7;
    private static final int CUT_CELLS = 3;
    private static final int TRAIL_POINTS = 8;

    private final Entity user;
    /** Beat time scale — timing, not motion. */
    private final float beatScale;
    private final Deque<Vec3> trail = new ArrayDeque<>();

    private Vec3 origin;
    private double floorY;
    private float unfold;
    private float smear;
    private float cutGlow;
    private float fold;
    private int stepsIn;
    private boolean passed;
    private boolean cut;
    private boolean folded;

    private Vec3 cutAt = Vec3.ZERO;
    private Vec3 cutAlong = new Vec3(1, 0, 0);
    private Vec3 cutUp = new Vec3(0, 1, 0);

    EsperWingFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Clamps the timing scale to 0.4..1.0, so a shorter move compresses the beats but a longer
        // one never stretches them. For example, a duration of 24 gives 0.5 and a duration of 96
        // gives 1.0.
        this.beatScale = Math.max(0.4F, Math.min(1.0F, duration / (float) MOVE_END));
        this.origin = body().getCenter();
        this.floorY = targetFallback.y;
    }

    private int beat(int design) {
        // Rounds a design tick to the scaled timeline and never returns less than 1, so no beat
        // lands on tick 0. At scale 0.4, CUT 26 becomes round(10.4), which is 10.
        return Math.max(1, Math.round(design * beatScale));
    }

    private float beatF(int design) {
        return design * beatScale;
    }

    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double bodySize() {
        return Math.max(0.9, body().getSize());
    }

    private double targetSize() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** Target center, lifted clear of the ground. */
    private Vec3 seat() {
        // Lifts the seat to at least 1.15 target sizes above the ground, so the cut plane is not
        // buried when the target centre sits low.
        double y = Math.max(targetCenter.y, ground().y + targetSize() * 1.15);
        return new Vec3(targetCenter.x, y, targetCenter.z);
    }

    private float cutHalf() {
        return (float) (targetSize() * 0.95);
    }

    private boolean aboveFloor(Vec3 a, Vec3 b) {
        return a.y > floorY + 0.05 || b.y > floorY + 0.05;
    }

    /** Horizontal axis perpendicular to the dash direction. */
    private Vec3 lateral() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A purely vertical dash direction has no horizontal part, so the x axis is used as a
        // fixed fallback to avoid normalising a zero vector.
        f = f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 forward() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    @Override
    protected void onMissed() {
        if (!cut) return;
        // Runs only after the cut has fired and moves the cut centre back onto the lifted target
        // seat.
        cutAt = seat(); // leads the blade to the seat, never away from it
    }

    @Override
    protected void onTick() {
        floorY = ground().y;
        cutGlow *= 0.93F;

        if (age == 1) {
            origin = body().getCenter();
            sound(origin, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6F, 0.9F);
            sound(origin, SoundEvents.GLASS_PLACE, 0.5F, 1.4F);
        }

        // UNFOLD: the orb blossoms into a wing — momentum gathers on the body.
        if (age <= beat(UNFOLD_END)) {
            unfold = Math.min(1.0F, age / (float) beat(UNFOLD_END));
            gatherSelf(0.7F);
            // The charge steps follow the unfold fraction, and the +1 fires the first step on tick
            // 1. The while loop below catches up on any steps skipped when a beat covers several
            // ticks.
            int steps = Math.min(CHARGE_STEPS, (int) (unfold * CHARGE_STEPS) + 1);
            while (stepsIn < steps) {
                stepsIn++;
                Vec3 charge = onCasterBody();
                sound(charge, SoundEvents.GLASS_PLACE, 0.45F, 1.05F + stepsIn * 0.11F);
                sound(charge, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35F, 1.3F + stepsIn * 0.07F);
                for (int i = 0; i < CUT_CELLS; i++) {
                    mote(onCasterBody(), jitter(0.025), 9 + rnd.nextInt(5), 0.05F, PSY_PALE, PSY, 0.0F, 0.95F);
                }
            }
            // The wing fabric itself flows as it opens.
            mote(onCasterBody(), jitter(0.02).add(0, 0.015 * unfold, 0), 9 + rnd.nextInt(5), 0.05F,
                    PSY_PALE, PSY, 0.0F, 0.95F);
        }

        // PASS: the wing shears through the target — smear drawn along the flight.
        if (age > beat(UNFOLD_END) && age < beat(PASS_END)) {
            // Spreads the smear growth across the scaled pass window, with a divisor of at least
            // 2. At scale 1 it grows by 1/12 per tick (26 minus 14), so it is nearly full by the
            // end of the pass.
            smear = Math.min(1.0F, smear + 1.0F / Math.max(2, beat(PASS_END) - beat(UNFOLD_END)));
            trail.addFirst(body().getCenter());
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
            if (!passed) {
                passed = true;
                thrustSelf(0.0F); // committed — the body goes where the wing goes
                sound(origin, SoundEvents.ENDERMAN_TELEPORT, 0.85F, 1.15F);
                sound(origin, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 1.7F);
            }
            // This sound can only play while ARRIVE falls inside the pass window. After scaling by
            // rounding it stays between beat(UNFOLD_END) and beat(PASS_END).
            if (age == beat(ARRIVE)) {
                sound(body().getCenter(), SoundEvents.ENDERMAN_TELEPORT, 0.7F, 1.45F);
            }
        }

        // THE CUT: a plane of light crosses the target, which is struck, with a
        // burst of motes spraying along the cut.
        if (age >= beat(CUT) && !cut) {
            cut = true;
            cutGlow = 1.0F;
            // Tilting the lateral axis upward gives a diagonal cut. cutUp is taken from a cross
            // product with forward, so it stays perpendicular to both the cut line and the dash.
            cutAlong = lateral().add(0, 0.18, 0).normalize(); // mildly diagonal — a swept cut
            cutUp = cutAlong.cross(forward()).normalize();
            cutAt = seat();
            strikeTarget(1.5F, AbstractMoveFx.React.SNAP);
            traumaNear(0.5F, 30.0);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.8F);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.85F, 1.6F);
            sound(impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.8F, 0.6F);
            for (int i = 0; i < 26; i++) {
                Vec3 o = cutAlong.scale((rnd.nextDouble() - 0.5) * 2.0)
                        .add(cutUp.scale((rnd.nextDouble() - 0.5) * 0.5));
                mote(cutAt.add(o.scale(targetSize() * 0.4)),
                        o.scale(0.16 + rnd.nextDouble() * 0.2),
                        12 + rnd.nextInt(8), 0.055F, PSY_PALE, EDGE_PINK, 0.004F, 0.95F);
            }
        }

        // SEAL: bracing pressure and chimes along the cut, then the wing folds shut.
        if (age >= beat(CUT) && age < beat(FOLD_END)) {
            braceSelf(0.6F);
            if (age % 3 == 0) {
                sound(cutAt, SoundEvents.AMETHYST_BLOCK_PLACE, 0.3F, 1.75F);
                mote(cutAt.add(cutAlong.scale((rnd.nextDouble() - 0.5) * targetSize() * 1.6)),
                        cutUp.scale(0.05), 12, 0.05F, EDGE_PINK, PSY, 0.0F, 0.96F);
            }
        }
        // The fold starts at CUT_END, before the seal window closes at FOLD_END, so the bracing
        // and the folding overlap.
        if (age >= beat(CUT_END)) {
            // The fold advances once per tick and reaches 1 over the scaled span from CUT_END to
            // MOVE_END. At scale 1 it grows by 1/18 per tick.
            fold = Math.min(1.0F, fold + 1.0F / Math.max(2, beat(MOVE_END) - beat(CUT_END)));
            smear *= 0.86F; // the smear collapses as the wing folds
            if (!folded) {
                folded = true;
                sound(body().getCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45F, 1.6F);
                sound(body().getCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5F, 0.75F);
            }
            if (age % 3 == 0) {
                sound(body().getCenter(), SoundEvents.GLASS_PLACE, 0.25F, 1.85F);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float pt) {
        renderSmear(vc, cam, cl, cu, pt);
        renderCutPlane(vc, cam, cl, cu, pt);
    }

    /** The pass smear: a wide violet-to-ghost wake, edged by a bright pale seam. */
    private void renderSmear(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float pt) {
        // The smear is skipped once it has faded, or when the trail has fewer than two points,
        // since a ribbon needs at least one segment.
        if (smear <= 0.05F || trail.size() < 2) return;
        Vec3[] t = trail.toArray(new Vec3[0]);
        float w = (float) (bodySize() * 1.2);
        // Wide wake fading from violet to the ghost tone.
        FxGeometry.ribbon(vc, cam, cl, cu, t, w, w * 0.2F, PSY, GHOST,
                0.16F * smear * fade, 0.0F);
        // A bright pale leading seam slicing the wake.
        FxGeometry.ribbon(vc, cam, cl, cu, t, w * 0.22F, w * 0.05F, PSY_PALE, EDGE_PINK,
                0.30F * smear * fade, 0.0F);
    }

    /**
     * The cut: a plane of psychic light sweeping across the target, then
     * shutting — finite quads, internal wires, a plate wireframe, and a bright
     * axis flash, all closing together as the wing folds.
     */
    private void renderCutPlane(VertexConsumer vc, Vec3 cam, Vector3f cl, Vector3f cu, float pt) {
        if (!cut) return;
        // The sweep runs from 0 to 1 over SWEEP_TICKS scaled beats, measured from the cut beat.
        // The divisor is at least 1 so a short move cannot divide by a tiny number.
        float sweep = Math.min(1.0F, (pt - beatF(CUT)) / Math.max(1.0F, beatF(SWEEP_TICKS)));
        if (sweep <= 0.0F) return;
        // As the fold reaches 1, close shrinks the plane's height and alpha to zero, and below
        // 0.02 nothing is drawn at all.
        float close = Math.max(0.0F, 1.0F - fold); // wing shut: the plane folds in
        if (close <= 0.02F) return;
        // The plane swings about its up axis into line as the sweep completes.
        double cutTilt = (1.0F - sweep) * 0.8;
        Vec3 along = rot(cutAlong, cutUp, cutTilt);
        Vec3 u = cutUp;
        float half = cutHalf();
        float vertical = (float) (targetSize() * 0.75) * close;
        float a = sweep * close * fade;

        // A finite plane of light in grid cells, brightest across the middle.
        float itemAlpha = 0.32F * a;
        for (int ix = 0; ix < CUT_CELLS; ix++) {
            for (int iy = 0; iy < CUT_CELLS; iy++) {
                // Cell edges map the index range 0..CUT_CELLS onto -half..+half. With 3 cells the
                // edges sit at -1, -1/3, 1/3 and 1 times half.
                double x0 = (ix / (double) CUT_CELLS * 2 - 1) * half;
                double x1 = ((ix + 1) / (double) CUT_CELLS * 2 - 1) * half;
                double y0 = (iy / (double) CUT_CELLS * 2 - 1) * vertical;
                double y1 = ((iy + 1) / (double) CUT_CELLS * 2 - 1) * vertical;
                Vec3 p00 = cutAt.add(along.scale(x0)).add(u.scale(y0));
                Vec3 p10 = cutAt.add(along.scale(x1)).add(u.scale(y0));
                Vec3 p11 = cutAt.add(along.scale(x1)).add(u.scale(y1));
                Vec3 p01 = cutAt.add(along.scale(x0)).add(u.scale(y1));
                // The middle row is brightest: hot is 1 at the centre line and falls toward the
                // top and bottom edges. The 0.1 floor keeps the division safe as the plane folds
                // flat.
                float hot = 1.0F - Math.abs((float) ((y0 + y1) * 0.5 / Math.max(0.1F, vertical)));
                FxGeometry.quadShaded(vc, cam,
                        p00.x, p00.y, p00.z, PSY, itemAlpha * (0.5F + hot * 0.5F),
                        p10.x, p10.y, p10.z, PSY, itemAlpha * (0.5F + hot * 0.5F),
                        p11.x, p11.y, p11.z, PSY_PALE, itemAlpha * 0.6F,
                        p01.x, p01.y, p01.z, PSY_PALE, itemAlpha * 0.6F);
            }
        }
        // Internal wires of the blade.
        float wr = half * 0.012F;
        // Interior grid lines only; index 0 and CUT_CELLS are the outer border, which the plate
        // wireframe draws instead.
        for (int i = 1; i < CUT_CELLS; i++) {
            double x = (i / (double) CUT_CELLS * 2 - 1) * half;
            Vec3 p0 = cutAt.add(along.scale(x)).add(u.scale(-vertical));
            Vec3 p1 = cutAt.add(along.scale(x)).add(u.scale(vertical));
            // Any wire lying entirely at or below the floor is skipped, so the grid never shows
            // through the ground.
            if (aboveFloor(p0, p1)) FxGeometry.cylinder(vc, cam, p0, p1, wr, wr, 4, EDGE_PINK, PSY_PALE, 0.45F * a, 0.25F * a);
            double y = (i / (double) CUT_CELLS * 2 - 1) * vertical;
            Vec3 q0 = cutAt.add(u.scale(y)).add(along.scale(-half));
            Vec3 q1 = cutAt.add(u.scale(y)).add(along.scale(half));
            if (aboveFloor(q0, q1)) FxGeometry.cylinder(vc, cam, q0, q1, wr, wr, 4, EDGE_PINK, PSY_PALE, 0.45F * a, 0.25F * a);
        }
        // Plate wireframe.
        Vec3 b0 = cutAt.add(along.scale(-half)).add(u.scale(-vertical));
        Vec3 b1 = cutAt.add(along.scale(half)).add(u.scale(-vertical));
        Vec3 b2 = cutAt.add(along.scale(half)).add(u.scale(vertical));
        Vec3 b3 = cutAt.add(along.scale(-half)).add(u.scale(vertical));
        float eA = 0.8F * a;
        edge(vc, cam, b0, b1, half, eA);
        // The side edges are drawn at 70% brightness so the long top and bottom edges read as the
        // blade.
        edge(vc, cam, b1, b2, half, eA * 0.7F);
        edge(vc, cam, b2, b3, half, eA);
        edge(vc, cam, b3, b0, half, eA * 0.7F);

        // Pale flash along the axis, dying with the cut glow.
        if (cutGlow > 0.03F) {
            Vec3 z0 = cutAt.subtract(along.scale(targetSize() * 0.95));
            Vec3 z1 = cutAt.add(along.scale(targetSize() * 0.95));
            FxGeometry.segment(vc, cam, cl, cu, z0, z1, (float) targetSize() * 0.16F * cutGlow,
                    CUT_WHITE, 0.90F * cutGlow * fade);
            FxGeometry.segment(vc, cam, cl, cu, z0, z1, (float) targetSize() * 0.05F,
                    EDGE_PINK, 0.90F * cutGlow * fade);
        }
    }

    private void edge(VertexConsumer vc, Vec3 cam, Vec3 p0, Vec3 p1, float half, float a) {
        if (a <= 0.02F) return;
        if (!aboveFloor(p0, p1)) return;
        FxGeometry.cylinder(vc, cam, p0, p1, half * 0.03F, half * 0.03F, 4,
                EDGE_PINK, PSY_PALE, a, a * 0.6F);
    }

    /** Rodrigues rotation of {@code p} about the unit axis {@code n}. */
    private static Vec3 rot(Vec3 p, Vec3 n, double a) {
        // A zero angle returns the input vector unchanged; the rotation formula assumes n is unit
        // length.
        if (a == 0.0) return p;
        double c = Math.cos(a);
        double s = Math.sin(a);
        return p.scale(c).add(n.cross(p).scale(s)).add(n.scale(n.dot(p) * (1.0 - c)));
    }
}
