/*
 * Draws a four-phase gaze effect from a caster onto a target. Each tick, onTick picks one phase by
 * comparing age with three boundary ticks (slitEnd, beamEnd, lockEnd), which are scaled from a
 * 46-tick nominal timeline, and plays that phase's sounds and motes. renderCore and renderDark
 * draw the geometry from the partial tick t. On the first tick of the lock phase, the flags locked
 * and beamsCut are set and eight seeded traces are built; the render methods read those flags, so
 * from that tick the blades stop and the static network appears. measure runs before the phase
 * logic on every tick, refreshing bodySpan and floorY, which drive sizing and trace placement.
 */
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
 * Threat Glare.
 *
 * Two lens-shaped eyes open on the caster's face, a chevron body-flash briefly exposes the figure,
 * then vertical blades reach from the eyes to the victim, who locks rigid while static traces crawl
 * over their body until the effect ends.
 */
final class GlareFx extends AbstractMoveFx {
    private static final int HARD_YELLOW = 0xFFFFE23A; // eyes / blades / cell cores
    private static final int PALE_YELLOW = 0xFFFFF7B0; // glow rims / bright tips
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SLIT = 0xFF0B0A06;
    private static final int STATIC_DIM = 0xFFB89A18; // frozen static network
    /**
     * Phase boundaries are written against this nominal length and rescaled by beat to the real
     * duration.
     */
    private static final int NOMINAL_TICKS = 46;
    private static final int SLIT_END_N = 14, BEAM_END_N = 26, LOCK_END_N = 36;

    private static final int LENS_JOINTS = 10;
    private static final double EYE_SPREAD = 0.17, EYE_LIFT = 0.11;
    private static final double EYE_RX = 0.16, EYE_RY = 0.10;
    private static final double PUPIL_WIDE = 0.055, PUPIL_SLIT = 0.010;
    private static final float RIM_TUBE = 0.016f;
    private static final int RIM_SIDES = 3;
    private static final int CHEVRONS = 5, CHEVRON_POINTS = 7;
    private static final float FLASH_LIFE = 3f;
    private static final double CHEVRON_WRAP = 0.55, CHEVRON_RISE = 0.20;

    private static final double BEAM_HALF_H = 0.45, BEAM_HALF_W = 0.10, BEAM_TAPER = 0.6;
    private static final float BEAM_RAIL = 0.04f;
    private static final int BEAM_RAIL_SIDES = 4, BEAM_WEBS = 8;

    private static final int TRACES = 8, TRACE_NODES = 13;
    private static final double TRACE_STEP = 0.30, TRACE_STANDOFF = 1.04;
    private static final float TRACE_GROWTH = 1.3f;
    private static final float TRACE_TUBE = 0.028f, STAPLE_LEN = 0.080f;
    private static final int TRACE_SIDES = 3;
    private static final double CELL_SPEED = 0.5;
    private static final long TRACE_SEED = 0x51A7E2L;
    private static final double GROUND_CLEAR = 0.06;

    /**
     * These are fixed at construction. The flags and traces below are mutated only in the lock
     * phase, and the render methods read them.
     */
    private final int slitEnd, beamEnd, lockEnd, flashTick;
    private double bodySpan = 1, floorY;
    private boolean locked, beamsCut;
    private final List<Trace> traces = new ArrayList<>();

    GlareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.slitEnd = beat(SLIT_END_N);
        // The Math.max floors keep the stare and lock phases at least six ticks long. With
        // duration 23: slitEnd = round(7.0) = 7, beamEnd = max(13, 13) = 13, lockEnd = max(19, 18)
        // = 19, flashTick = max(2, 4) = 4.
        this.beamEnd = Math.max(slitEnd + 6, beat(BEAM_END_N));
        this.lockEnd = Math.max(beamEnd + 6, beat(LOCK_END_N));
        this.flashTick = Math.max(2, slitEnd - 3);
        // This placeholder holds until the first measure call replaces it with the ground height.
        this.floorY = targetFallback.y;
    }

    /**
     * Maps a nominal tick onto the real duration, never below 1. With duration 92, beat(14) = 28.
     */
    private int beat(int n) {
        return Math.max(1, Math.round(n * duration / (float) NOMINAL_TICKS));
    }

    private void measure() {
        // AABB.getSize is the mean edge length. The 0.9 floor keeps trace tubes and staples
        // visible on small targets.
        this.bodySpan = Math.max(0.9, targetBox.getSize());
        this.floorY = ground().y;
    }

    /**
     * Clamped to the range 0.7 to 2.0, so the eyes, chevrons and blades keep a bounded size on
     * tiny or huge bodies.
     */
    private double faceSpan() {
        return Math.max(0.7, Math.min(2.0, bodySpan));
    }

    private Vec3 flatSide() {
        // This is the horizontal perpendicular of dir; for dir (0,0,1) it gives (-1,0,0). When dir
        // is vertical it has no length, so +X is used instead.
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /**
     * s is -1 or +1 to pick the eye on each side of the mouth, raised slightly above it.
     */
    private Vec3 eye(int s) {
        return mouth().add(flatSide().scale(s * faceSpan() * EYE_SPREAD))
                .add(0, faceSpan() * EYE_LIFT, 0);
    }

    private Vec3 markings() {
        // The anchor for the body flash sits behind the mouth against dir and lowered by 0.4 face
        // spans.
        return mouth().subtract(dir.scale(faceSpan() * 0.55)).subtract(0, faceSpan() * 0.4, 0);
    }

    /**
     * Places an eye 22% of the height below the top of the target box, pushed slightly back along
     * dir. s = 0 yields the midpoint, which the sound calls use.
     */
    private Vec3 victimEye(int s) {
        double h = Math.max(0.6, targetBox.getYsize());
        Vec3 core = new Vec3(impactPoint.x, targetBox.maxY - h * 0.22, impactPoint.z);
        return core.subtract(dir.scale(h * 0.05))
                .add(flatSide().scale(s * Math.max(0.16, targetBox.getXsize() * 0.22)));
    }

    private static float ease(float k) {
        // Clamped smoothstep: ease(0.5) = 0.25 * 2 = 0.5, and inputs outside 0 to 1 saturate.
        float c = k < 0 ? 0 : k > 1 ? 1 : k;
        return c * c * (3f - 2f * c);
    }

    @Override
    protected void onTick() {
        // Measured before the phase logic so that this tick's motes and trace positions use the
        // target's current size and floor.
        measure();
        // The first matching branch wins, and crawl covers every tick after lockEnd.
        if (age <= slitEnd) {
            narrow();
        } else if (age <= beamEnd) {
            look();
        } else if (age <= lockEnd) {
            lock();
        } else {
            crawl();
        }
    }

    /** Beat 1 — opening: channel, eyes begin to open, then the body flash with motes over the figure. */
    private void narrow() {
        if (age == 1) {
            // Runs on the first tick only. The channel lasts until lockEnd.
            channelSelf(lockEnd);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.85f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.2f, 1.55f);
        }
        gatherSelf(0.32f);
        // This fires once. renderCore then draws the chevrons while t lies strictly between
        // flashTick and flashTick + FLASH_LIFE.
        if (age == flashTick) {
            // the body flash — a stack of chevrons blinks across the figure
            sound(markings(), SoundEvents.COPPER_BULB_TURN_ON, 0.34f, 1.30f);
            sound(markings(), SoundEvents.GLASS_PLACE, 0.28f, 1.80f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 2.0f);
            for (int i = 0; i < 10; i++) {
                mote(markings().add(jitter(faceSpan() * 0.45)), jitter(0.012),
                        10 + rnd.nextInt(5), 0.032f, WHITE, PALE_YELLOW, 0f, 0.94f);
            }
        }
    }

    /** Beat 2 — stare: the blades reach the victim, with a faint ping halfway through. */
    private void look() {
        // The first tick of this phase gets a stronger brace and the launch sounds; later ticks
        // hold a lighter brace.
        if (age == slitEnd + 1) {
            braceSelf(0.55f);
            sound(mouth(), SoundEvents.BLAZE_SHOOT, 0.30f, 1.90f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.28f, 1.55f);
            sound(victimEye(0), SoundEvents.COPPER_HIT, 0.24f, 1.70f);
        } else {
            braceSelf(0.30f);
        }
        // Integer midpoint of the phase: with slitEnd 14 and beamEnd 26 the ping lands on tick 20.
        if (age == (slitEnd + beamEnd) / 2) {
            sound(victimEye(0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.15f);
        }
    }

    /** Beat 3 — lock: contact snap, victim stiffens, static traces start to spread. */
    private void lock() {
        // This guard makes the setup one-shot. buildTraces must run before the traces.get below,
        // because an empty list would give rnd.nextInt a zero bound.
        if (!locked) {
            locked = true;
            beamsCut = true;
            buildTraces();
            strikeTarget(0.4f, AbstractMoveFx.React.CONVULSE);
            traumaNear(0.12f, 14);
            sound(victimEye(0), SoundEvents.PLAYER_HURT_FREEZE, 0.3f, 0.72f);
            sound(victimEye(0), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.32f, 0.60f);
            sound(targetCenter, SoundEvents.COPPER_HIT, 0.28f, 0.80f);
        }
        braceSelf(0.22f);
        // A soft tick sound every third tick at a randomised pitch between 1.5 and 1.9.
        if (age % 3 == 0) {
            sound(onTargetBody(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.08f,
                    1.5f + rnd.nextFloat() * 0.4f);
        }
        if (age % 2 == 0) {
            // Every second tick, a mote appears at a random node of a random trace.
            Trace tr = traces.get(rnd.nextInt(traces.size()));
            Vec3 at = nodeAt(tr, rnd.nextInt(TRACE_NODES));
            mote(at, jitter(0.010), 10 + rnd.nextInt(5), 0.026f, PALE_YELLOW, HARD_YELLOW, 0f, 0.95f);
        }
    }

    /** Beat 4 — static left crawling: percussive ticks, occasional cell motes. */
    private void crawl() {
        if (age % 5 == 0) {
            sound(onTargetBody(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.06f,
                    1.35f + rnd.nextFloat() * 0.5f);
        }
        // The isEmpty check keeps rnd.nextInt from receiving a zero bound.
        if (age % 4 == 0 && !traces.isEmpty()) {
            Trace tr = traces.get(rnd.nextInt(traces.size()));
            Vec3 at = nodeAt(tr, rnd.nextInt(TRACE_NODES));
            mote(at, new Vec3(0, 0.012, 0), 12 + rnd.nextInt(6), 0.022f, STATIC_DIM, HARD_YELLOW, 0f, 0.96f);
        }
    }

    /**
     * Builds each trace as a path of unit directions on a sphere. It starts from a direction
     * opposite dir, alternately pushed to either side, with start heights falling from +0.45 for
     * trace 0 to about +0.01 for trace 7. Each step turns the heading 90 degrees about d, then
     * rotates both d and the heading 0.30 rad along a great circle. The fixed seed makes every
     * build produce identical shapes.
     */
    private void buildTraces() {
        Random g = new Random(TRACE_SEED);
        Vec3 front = dir.scale(-1).normalize();
        for (int i = 0; i < TRACES; i++) {
            Trace tr = new Trace();
            Vec3 d = front.add(flatSide().scale((i % 2 == 0 ? 1 : -1) * 0.35))
                    .add(0, 0.45 - (i / (double) TRACES) * 0.5, 0).normalize();
            Vec3 heading = tangents(d)[i % 2];
            tr.nodes.add(d);
            boolean turnLeft = g.nextBoolean();
            for (int n = 1; n < TRACE_NODES; n++) {
                heading = rotate(heading, d, (turnLeft ? 1 : -1) * Math.PI / 2.0).normalize();
                // The turn direction flips with probability 2/3 and holds with probability 1/3,
                // which gives the zig-zag, stair-like paths.
                if (g.nextInt(3) != 0) {
                    turnLeft = !turnLeft;
                }
                Vec3 axis = d.cross(heading);
                // If the heading has become parallel to d, the cross product vanishes, so a
                // tangent is used as the fallback axis.
                axis = axis.lengthSqr() < 1.0e-9 ? tangents(d)[0] : axis.normalize();
                d = rotate(d, axis, TRACE_STEP).normalize();
                heading = rotate(heading, axis, TRACE_STEP).normalize();
                tr.nodes.add(d);
            }
            traces.add(tr);
        }
    }

    private Vec3[] tangents(Vec3 d) {
        // The reference switches to X when d is near vertical, so the cross product does not
        // collapse. The result is two unit vectors perpendicular to d and to each other.
        Vec3 ref = Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = d.cross(ref).normalize();
        return new Vec3[]{u, d.cross(u).normalize()};
    }

    private Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        // Rodrigues' rotation, which assumes axis is unit length. Rotating (1,0,0) about (0,1,0)
        // by pi/2 gives c = 0 and s = 1, so the result is axis x v = (0,0,-1).
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    private Vec3 nodeAt(Trace tr, int i) {
        // Clamping the index tolerates any node number a caller passes in.
        Vec3 d = tr.nodes.get(Math.max(0, Math.min(tr.nodes.size() - 1, i)));
        // Each direction is stretched by the box half-extents, with a 0.25 floor, times 1.04, so
        // the nodes sit just outside the body. For a 0.6 x 1.8 x 0.6 box: hx = 0.312 and hy =
        // 0.936.
        double hx = Math.max(0.25, targetBox.getXsize() * 0.5) * TRACE_STANDOFF;
        double hy = Math.max(0.25, targetBox.getYsize() * 0.5) * TRACE_STANDOFF;
        double hz = Math.max(0.25, targetBox.getZsize() * 0.5) * TRACE_STANDOFF;
        Vec3 at = targetCenter.add(d.x * hx, d.y * hy, d.z * hz);
        // Nodes below the floor are lifted to 0.06 above it, so traces on the lower half do not
        // sink into the ground.
        double rest = floorY + GROUND_CLEAR;
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        eyes(b, cam, left, up, t);
        // The flash shows during the three ticks after flashTick.
        if (t > flashTick && t < flashTick + FLASH_LIFE) {
            bodyFlash(b, cam, left, up, t);
        }
        // Blades draw through the stare phase plus one tick for interpolation. beamsCut hides them
        // from the lock tick on.
        if (t >= slitEnd + 1 && t <= beamEnd + 1 && !beamsCut) {
            blades(b, cam);
        }
        if (locked) {
            staticCrawl(b, cam, t);
        }
    }

    /** Caster eyes — lens outlines with a faint fill, dimmed once the gaze has locked. */
    private void eyes(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Because the eased input is multiplied by 1.6, the eyes are fully open at t = slitEnd /
        // 1.6; for slitEnd 14 that is 8.75.
        float open = Math.min(1f, ease(t / Math.max(1, slitEnd) * 1.6f));
        if (open <= 0.02f) return;
        // After lockEnd the eyes drop to 45% alpha.
        float alpha = 0.85f * open * fade * (t > lockEnd ? 0.45f : 1f);
        Vec3 l = new Vec3(left.x, left.y, left.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);
        double rx = faceSpan() * EYE_RX * open;
        double ry = faceSpan() * EYE_RY * open;
        float tube = (float) (RIM_TUBE * faceSpan());
        for (int s = -1; s <= 1; s += 2) {
            Vec3 c = eye(s);
            Vec3[] top = lensCurve(c, l, u, rx, ry, 1);
            Vec3[] bot = lensCurve(c, l, u, rx, ry, -1);
            // Rims are drawn along both the upper and lower curves, with a faint 30% fill quad
            // between matching joints.
            for (int i = 0; i < LENS_JOINTS; i++) {
                FxGeometry.cylinder(b, cam, top[i], top[i + 1], tube, tube,
                        RIM_SIDES, HARD_YELLOW, PALE_YELLOW, alpha, alpha);
                FxGeometry.cylinder(b, cam, bot[i], bot[i + 1], tube, tube,
                        RIM_SIDES, HARD_YELLOW, PALE_YELLOW, alpha, alpha);
                FxGeometry.quadFace(b, cam,
                        top[i].x, top[i].y, top[i].z, top[i + 1].x, top[i + 1].y, top[i + 1].z,
                        bot[i + 1].x, bot[i + 1].y, bot[i + 1].z, bot[i].x, bot[i].y, bot[i].z,
                        PALE_YELLOW, alpha * 0.3f);
            }
        }
    }

    private Vec3[] lensCurve(Vec3 c, Vec3 l, Vec3 u, double rx, double ry, int half) {
        Vec3[] p = new Vec3[LENS_JOINTS + 1];
        for (int i = 0; i <= LENS_JOINTS; i++) {
            double k = -1 + 2.0 * i / LENS_JOINTS;
            // The bulge is zero at k = -1 and k = 1, so the upper and lower halves meet at the
            // lens corners. The 0.72 exponent rounds the profile more than a parabola.
            double bulge = Math.pow(Math.max(0, 1 - k * k), 0.72);
            p[i] = c.add(l.scale(k * rx)).add(u.scale(half * bulge * ry));
        }
        return p;
    }

    /** Body flash — stacked chevrons across the figure, fading out over FLASH_LIFE ticks. */
    private void bodyFlash(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // k runs from 0 to 1 over the flash life, and alpha falls linearly with it.
        float k = (t - flashTick) / FLASH_LIFE;
        float alpha = (1 - k) * 0.95f * fade;
        if (alpha <= 0.02f) return;
        Vec3 anchor = markings();
        Vec3 side = flatSide();
        double w = faceSpan() * 0.55;
        Vec3[] pts = new Vec3[CHEVRON_POINTS];
        for (int c = 0; c < CHEVRONS; c++) {
            // Rows are centred on the anchor: with five chevrons the offsets are -2 to +2 steps of
            // 0.2 face spans.
            double row = (c - (CHEVRONS - 1) / 2.0) * faceSpan() * CHEVRON_RISE;
            for (int i = 0; i < CHEVRON_POINTS; i++) {
                // m runs from -1 to 1 across seven points: -1, -2/3, ..., 1. The |m| terms raise
                // the ends and pull them back against dir, so the middle point, at m = 0, is the
                // low tip of each chevron.
                double m = -1 + 2.0 * i / (CHEVRON_POINTS - 1);
                double am = Math.abs(m);
                pts[i] = anchor.add(side.scale(m * w))
                        .add(0, row + am * faceSpan() * CHEVRON_RISE, 0)
                        .subtract(dir.scale(am * faceSpan() * CHEVRON_WRAP));
            }
            FxGeometry.ribbon(b, cam, left, up, pts,
                    (float) (faceSpan() * 0.10), (float) (faceSpan() * 0.10),
                    WHITE, PALE_YELLOW, alpha, alpha * 0.55f);
        }
    }

    /** Blades — per eye: a vertical and a lateral tapered band to the victim, with rails and
     *  vertical webs along the way. */
    private void blades(VertexConsumer b, Vec3 cam) {
        float alpha = 0.9f * fade;
        Vec3 side = flatSide();
        // Floors keep the blades visible when the face span is small.
        double halfH = Math.max(0.28, faceSpan() * BEAM_HALF_H);
        double halfW = Math.max(0.07, faceSpan() * BEAM_HALF_W);
        float rail = (float) (BEAM_RAIL * faceSpan());
        for (int s = -1; s <= 1; s += 2) {
            Vec3 a = eye(s);
            Vec3 v = victimEye(s);
            // The eye end is 60% of the victim end, so each band widens toward the target.
            Vec3 upA = new Vec3(0, halfH * BEAM_TAPER, 0);
            Vec3 upB = new Vec3(0, halfH, 0);
            Vec3 sdA = side.scale(halfW * BEAM_TAPER);
            Vec3 sdB = side.scale(halfW);
            // vertical ribbon band + lateral faces
            FxGeometry.quadFace(b, cam,
                    a.subtract(upA).x, a.subtract(upA).y, a.subtract(upA).z,
                    a.add(upA).x, a.add(upA).y, a.add(upA).z,
                    v.add(upB).x, v.add(upB).y, v.add(upB).z,
                    v.subtract(upB).x, v.subtract(upB).y, v.subtract(upB).z,
                    HARD_YELLOW, alpha * 0.55f);
            FxGeometry.quadFace(b, cam,
                    a.subtract(sdA).x, a.subtract(sdA).y, a.subtract(sdA).z,
                    a.add(sdA).x, a.add(sdA).y, a.add(sdA).z,
                    v.add(sdB).x, v.add(sdB).y, v.add(sdB).z,
                    v.subtract(sdB).x, v.subtract(sdB).y, v.subtract(sdB).z,
                    HARD_YELLOW, alpha * 0.40f);
            // bright rails on the top and bottom edges, plus the centre line
            FxGeometry.cylinder(b, cam, a.add(upA), v.add(upB), rail * 0.7f, rail, BEAM_RAIL_SIDES,
                    WHITE, PALE_YELLOW, alpha, alpha);
            FxGeometry.cylinder(b, cam, a.subtract(upA), v.subtract(upB), rail * 0.7f, rail, BEAM_RAIL_SIDES,
                    WHITE, PALE_YELLOW, alpha, alpha);
            FxGeometry.cylinder(b, cam, a, v, rail * 0.6f, rail * 0.8f, BEAM_RAIL_SIDES,
                    WHITE, WHITE, alpha, alpha * 0.9f);
            // pale vertical webs
            for (int i = 1; i < BEAM_WEBS; i++) {
                double k = i / (double) BEAM_WEBS;
                Vec3 p = a.lerp(v, k);
                Vec3 wing = new Vec3(0, halfH * (BEAM_TAPER + (1 - BEAM_TAPER) * k), 0);
                FxGeometry.cylinder(b, cam, p.subtract(wing), p.add(wing),
                        rail * 0.55f, rail * 0.55f, 3, PALE_YELLOW, PALE_YELLOW, alpha * 0.7f, alpha * 0.7f);
            }
        }
    }

    /** Static network — traces grow node by node; once settled, one bright cell per trace walks
     *  along it while the rest stays dim. Every segment end carries a short outward staple. */
    private void staticCrawl(VertexConsumer b, Vec3 cam, float t) {
        // Nodes are revealed at 1.3 segments per tick from beamEnd. At t = beamEnd + 5, grown is
        // 6.5, so six segments show; the count is capped at twelve.
        float grown = (t - beamEnd) * TRACE_GROWTH;
        if (grown <= 0) return;
        boolean settled = t > lockEnd;
        // After settling, the bright slot advances one segment every two ticks. It is -1 before
        // then, which keeps shot false.
        int slot = settled ? (int) ((t - lockEnd) * CELL_SPEED) : -1;
        for (int i = 0; i < traces.size(); i++) {
            Trace tr = traces.get(i);
            int upto = Math.min(TRACE_NODES - 1, (int) grown);
            for (int n = 0; n < upto; n++) {
                Vec3 from = nodeAt(tr, n);
                Vec3 to = nodeAt(tr, n + 1);
                // Offsetting each trace by 2 * i staggers the cells. With slot 3 on trace 2, (3 +
                // 4) % 12 = 7, so segment 7 is lit.
                boolean shot = slot >= 0 && (slot + i * 2) % (TRACE_NODES - 1) == n;
                int rim = settled ? (shot ? HARD_YELLOW : STATIC_DIM) : HARD_YELLOW;
                float a = (settled ? (shot ? 0.95f : 0.42f) : 0.85f) * fade;
                // Tubes scale with bodySpan rather than faceSpan, and the moving cell is 1.5 times
                // thicker.
                float tube = (float) (TRACE_TUBE * bodySpan) * (shot ? 1.5f : 1f);
                FxGeometry.cylinder(b, cam, from, to, tube, tube, TRACE_SIDES,
                        rim, shot ? WHITE : rim, a, a);
                Vec3 out = to.subtract(targetCenter);
                // The staple points outward from the target centre. A node at the centre has no
                // direction, so straight up is used.
                out = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : out.normalize();
                FxGeometry.cylinder(b, cam, to, to.add(out.scale(STAPLE_LEN * bodySpan)),
                        tube * 0.8f, tube * 0.2f, TRACE_SIDES, PALE_YELLOW, WHITE, a, a * 0.5f);
            }
        }
    }

    /** The dark slit pupils — narrow as the eyes open, dimmed once the gaze has locked. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // This uses the same opening curve as the rims, so the pupils grow in step with the eye
        // outlines.
        float open = Math.min(1f, ease(t / Math.max(1, slitEnd) * 1.6f));
        if (open <= 0.02f) return;
        // The pupil narrows linearly over the opening phase, and its eased width moves from 0.055
        // to 0.010 face spans.
        float narrow = Math.min(1f, t / Math.max(1, slitEnd));
        double w = faceSpan() * ((PUPIL_WIDE
                + (PUPIL_SLIT - PUPIL_WIDE) * ease(narrow)));
        double h = faceSpan() * EYE_RY * 0.92 * open;
        // After lockEnd the pupils drop to half alpha.
        float alpha = 0.92f * open * fade * (t > lockEnd ? 0.5f : 1f);
        Vec3 l = new Vec3(left.x, left.y, left.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);
        for (int s = -1; s <= 1; s += 2) {
            slitLens(fog, cam, eye(s), l, u, w, h, alpha);
        }
    }

    /**
     * The slit is stacked along the up axis, where lensCurve spans along left. The 0.55 exponent
     * gives rounder, fuller sides, and adjacent rows share edges, so the quads tile without gaps.
     * The c parameter is the camera position that quadFace receives.
     */
    private void slitLens(VertexConsumer fog, Vec3 c, Vec3 centre, Vec3 l, Vec3 u,
                          double w, double h, float a) {
        for (int i = 0; i < LENS_JOINTS; i++) {
            double k0 = -1 + 2.0 * i / LENS_JOINTS;
            double k1 = -1 + 2.0 * (i + 1) / LENS_JOINTS;
            double b0 = Math.pow(Math.max(0, 1 - k0 * k0), 0.55);
            double b1 = Math.pow(Math.max(0, 1 - k1 * k1), 0.55);
            Vec3 a0 = centre.add(u.scale(k0 * h)).add(l.scale(-b0 * w));
            Vec3 a1 = centre.add(u.scale(k0 * h)).add(l.scale(b0 * w));
            Vec3 c1 = centre.add(u.scale(k1 * h)).add(l.scale(b1 * w));
            Vec3 c0 = centre.add(u.scale(k1 * h)).add(l.scale(-b1 * w));
            FxGeometry.quadFace(fog, c,
                    a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, c1.x, c1.y, c1.z, c0.x, c0.y, c0.z,
                    SLIT, a);
        }
    }

    /**
     * Holds unit directions relative to the target centre, not world points. nodeAt maps them onto
     * the current box each call, so the network follows the target.
     */
    private static final class Trace {
        final List<Vec3> nodes = new ArrayList<>();
    }
}
