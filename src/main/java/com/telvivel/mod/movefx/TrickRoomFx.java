/*
 * Draws a timed effect around the user: a cube of glowing tubes builds edge by edge around their
 * feet, fills with checker panes, collapses through its centre into its mirror image, and then
 * stays as a room with floor motes and a hum. The constructor rescales the beats of a 60-tick
 * script to the actual duration. onTick fires one-off sounds and particles at those beats and
 * keeps the shared per-tick state: edges lit, clack strength and checker parity. Both render
 * methods read that state with the interpolated tick, and every position comes from cornerAt, so
 * edges, corner spheres and face cells all follow one inversion curve. Nothing renders until the
 * first tick has measured the box, because half stays zero until then.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A box drawn around the user: the edges draw themselves in one by one, the faces fill with a
 * checker grid, then the box turns inside out with a clack and stays on as a room.
 */
final class TrickRoomFx extends AbstractSelfFx {
    private static final int MAGENTA = 0xFFFF3AE0;
    private static final int ROSE = 0xFFFF9BF0;
    private static final int GRID = 0xFF7FB6FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int VOID = 0xFF07060C;

    /**
     * Beats of the script as written for a 60-tick effect; beat scales each one to the real
     * duration.
     */
    private static final int NOMINAL_TICKS = 60;
    private static final int FRAME_END_N = 20;
    private static final int FACE_START_N = 20;
    private static final int INVERT_START_N = 22;
    private static final int INVERT_END_N = 34;
    private static final int ROOM_START_N = 34;

    private static final int EDGES = 12;
    private static final int EDGE_SIDES = 6;
    /**
     * Ticks each edge takes to grow from its first corner to its second.
     */
    private static final float EDGE_GROW = 3f;
    private static final int FACE_FADE = 5;
    /**
     * Cells per face side: the walls get a 4 by 4 checker, and the floor face gets 5 lines each
     * way.
     */
    private static final int GRID_CELLS = 4;
    /**
     * Strength, relative to the corner offset, of the sideways swing the corners take while the
     * box inverts; it peaks halfway through the inversion.
     */
    private static final double BOW = 0.85;
    /**
     * Lowest height above floorY any corner may take; the bottom corners sit exactly on the floor
     * at rest, so they are always raised by this much.
     */
    private static final double LIFT = 0.06;
    private static final float PANE_LIGHT = 0.34f;
    private static final float PANE_DARK = 0.30f;

    /**
     * Corner index = bit0 x, bit1 y, bit2 z, where bit set means +half and clear means -half.
     * Every edge below joins two corners differing in a single bit.
     */
    private static final int[][] EDGE_PAIRS = {
            {0, 1}, {1, 5}, {5, 4}, {4, 0},
            {0, 2}, {1, 3}, {5, 7}, {4, 6},
            {2, 3}, {3, 7}, {7, 6}, {6, 2}
    };
    /**
     * Corners listed in loop order, so onFace's bilinear mapping covers the whole quad; face 0 is
     * the one whose corners all have bit1 clear, which starts as the floor.
     */
    private static final int[][] FACES = {
            {0, 1, 5, 4}, {2, 3, 7, 6},
            {0, 1, 3, 2}, {4, 5, 7, 6},
            {0, 2, 6, 4}, {1, 3, 7, 5}
    };

    /**
     * Tick numbers derived once from the duration; they keep the order frameEnd < invertStart <
     * invertEnd <= roomStart.
     */
    private final int frameEnd;
    private final int faceStart;
    private final int invertStart;
    private final int invertEnd;
    private final int roomStart;
    private final int clackTick;

    /**
     * Zero until measure first runs, which is why both render methods bail out while half <= 0.
     */
    private double half;
    private double floorY;
    private Vec3 boxCenter = Vec3.ZERO;
    /**
     * Count of edges whose chime and motes have already fired, so each edge fires once even when
     * several appear in the same tick.
     */
    private int edgesLit;
    /**
     * 0 before the clack and 1 after; it is added into the checker test, so every wall cell swaps
     * light and dark at the clack.
     */
    private int parity;
    /**
     * Flash strength: set to 1 at the clack and multiplied by 0.84 every tick, so about 18 ticks
     * later it is below the 0.04 that ends the rings.
     */
    private float clack;
    private boolean clacked;

    TrickRoomFx(Entity user, Vec3 feet, float size, int ticks) {
        super(user, feet, size, ticks);
        frameEnd = beat(FRAME_END_N);
        faceStart = beat(FACE_START_N);
        // The floors keep the phases apart at short durations: with 10 ticks, frameEnd is 3,
        // invertStart 4, invertEnd 10 (not 6), roomStart 10 and clackTick 7.
        invertStart = Math.max(frameEnd + 1, beat(INVERT_START_N));
        invertEnd = Math.max(invertStart + 6, beat(INVERT_END_N));
        roomStart = Math.max(invertEnd, beat(ROOM_START_N));
        clackTick = (invertStart + invertEnd) / 2;
    }

    private int beat(int nominal) {
        // Rounds the scaled tick and never returns less than 1; for example, with a 120-tick
        // duration, beat(20) is 40.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private void measure() {
        floorY = feet().y;
        // The box is at least 11 blocks in half-width, however small size() is.
        half = Math.max(11.0, size() * 2.6);
        // The centre sits half above the feet, so the box's bottom face rests on the floor.
        boxCenter = new Vec3(feet().x, floorY + half, feet().z);
    }

    private float inversion(float t) {
        if (t <= invertStart) {
            return 0f;
        }
        if (t >= invertEnd) {
            return 1f;
        }
        float k = (t - invertStart) / (invertEnd - invertStart);
        // Smoothstep: starts and ends with zero speed, and is exactly 0.5 at the midpoint, which
        // is where clackTick falls.
        return k * k * (3f - 2f * k);
    }

    /** Offset of corner {@code i} from the box centre. */
    private Vec3 corner(int i) {
        return new Vec3(
                (i & 1) == 0 ? -half : half,
                (i & 2) == 0 ? -half : half,
                (i & 4) == 0 ? -half : half);
    }

    /** Where corner {@code i} sits while inverting, blending from outer shell to inner inverted shell. */
    private Vec3 cornerAt(int i, float inv) {
        Vec3 off = corner(i);
        // shell coordinates: -half..half collapsing to half..-half as the box turns inside out
        double shell = (1f - 2f * inv);
        Vec3 shellPos = off.scale(shell);
        // sideways swing that peaks halfway through the inversion
        Vec3 toward = new Vec3(-off.z, off.y * 0.5, off.x);
        Vec3 bow = toward.scale(BOW * Math.sin(Math.PI * inv));
        Vec3 at = boxCenter.add(shellPos).add(bow);
        // Keeps the swing and the resting bottom corners from going below floorY + LIFT.
        if (at.y < floorY + LIFT) {
            at = new Vec3(at.x, floorY + LIFT, at.z);
        }
        return at;
    }

    private float edgeReveal(int e, float t) {
        // Edges start in index order, spread so the last one finishes by frameEnd; with frameEnd
        // 20, edge 11 starts at about 15.6 and is fully drawn at about 18.6.
        float born = e * (frameEnd - EDGE_GROW) / EDGES;
        return Math.max(0f, Math.min(1f, (t - born) / EDGE_GROW));
    }

    private float faceAlpha(float t) {
        if (t < faceStart) {
            return 0f;
        }
        // Ramps from 0 to 1 over FACE_FADE ticks after faceStart, then follows the inherited fade.
        return Math.min(1f, (t - faceStart) / FACE_FADE) * fade;
    }

    private float pulse(float t) {
        // Ranges from 0.56 to 1.0, with a period of about 45 ticks.
        return 0.78f + 0.22f * (float) Math.sin(t * 0.14);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            measure();
            channelSelf(invertEnd);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.5f);
            sound(center(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.7f, 0.8f);
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.6f, 0.6f);
        }
        if (age <= frameEnd) {
            // Re-reads feet() on every tick of the build; after frameEnd the box stays where it
            // was last measured.
            measure();                                    // sit on the floor while it's being set up
        }
        if (age <= frameEnd) {
            gatherSelf(0.3f + 0.5f * (age / (float) frameEnd));
            // Fires for each edge once its reveal turns positive; the chime's pitch rises with the
            // index, from 0.55 to 1.32, and edges 0, 4 and 8 also get a beacon note.
            while (edgesLit < EDGES && edgeReveal(edgesLit, age) > 0f) {
                Vec3 at = cornerAt(EDGE_PAIRS[edgesLit][1], 0f);
                sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 0.55f + edgesLit * 0.07f);
                if (edgesLit % 4 == 0) {
                    sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.45f, 0.7f + edgesLit * 0.05f);
                }
                for (int k = 0; k < 3; k++) {
                    mote(at.add(jitter(0.5)), jitter(0.05), 12, 0.09f, MAGENTA, ROSE, 0f, 0.94f);
                }
                edgesLit++;
            }
        }
        if (age == faceStart) {
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.5f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.7f, 0.6f);
        }
        if (age == invertStart) {
            sound(center(), SoundEvents.ILLUSIONER_CAST_SPELL, 0.9f, 0.6f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.45f);
        }
        // The clacked flag makes this block run once, on the first tick at or after clackTick.
        if (age >= clackTick && !clacked) {
            clacked = true;
            clack = 1f;
            parity = 1;
            crushSelf();
            sound(center(), SoundEvents.ANVIL_LAND, 1f, 0.5f);
            sound(center(), SoundEvents.PISTON_CONTRACT, 0.9f, 0.55f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.9f, 0.5f);
            traumaNear(0.3f, 30.0);
            for (int i = 0; i < 8; i++) {
                // Motes leave each corner moving outward from the box centre.
                Vec3 at = cornerAt(i, inversion(age));
                mote(at, at.subtract(boxCenter).normalize().scale(0.18), 14, 0.11f, WHITE,
                        MAGENTA, 0f, 0.93f);
            }
        }
        if (age == roomStart) {
            swaySelf(2, 18f);
            sound(center(), SoundEvents.BEACON_AMBIENT, 0.6f, 0.45f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.45f);
        }
        if (age >= roomStart) {
            // a soft hum that alternates pitch the whole time the room stands
            if (age % 10 == 0) {
                sound(center(), SoundEvents.BEACON_AMBIENT, 0.35f, age % 20 == 0 ? 0.45f : 0.62f);
            }
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // r is uniform along the radius, so motes gather more densely near the centre than
                // at the rim.
                double r = rnd.nextDouble() * half * 0.7;
                Vec3 at = new Vec3(boxCenter.x + Math.cos(a) * r, floorY + 0.2, boxCenter.z + Math.sin(a) * r);
                mote(at, new Vec3(0, 0.02, 0), 40, 0.05f, rnd.nextBoolean() ? GRID : ROSE, MAGENTA, -0.004f, 0.99f);
            }
        }
        // Decays at the end of every tick, including the clack tick itself.
        clack *= 0.84f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (half <= 0) {
            return;
        }
        float inv = inversion(t);
        float breath = pulse(t);
        // With breath and clack at their extremes, this runs from about 0.75 to 1.35 before fade.
        float edgeA = (0.55f + 0.35f * breath + 0.45f * clack) * fade;
        // Tube radius grows with the box but never drops below 0.16; for half 11 it is about 0.24.
        float tube = (float) Math.max(0.16, half * 0.022);

        for (int e = 0; e < EDGES; e++) {
            float reveal = edgeReveal(e, t);
            if (reveal <= 0.01f) {
                continue;
            }
            Vec3 a = cornerAt(EDGE_PAIRS[e][0], inv);
            // b moves from the first corner toward the second as reveal climbs, so the edge grows
            // along its length.
            Vec3 b = a.lerp(cornerAt(EDGE_PAIRS[e][1], inv), reveal);
            FxGeometry.cylinder(buffer, cam, a, b, tube, tube, EDGE_SIDES, MAGENTA, ROSE,
                    0.55f * edgeA, 0.55f * edgeA);
            // a hot core so the frame still reads once the mass behind it has gone dark
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, tube * 0.8f, WHITE, 0.85f * edgeA);
        }
        for (int i = 0; i < 8; i++) {
            // A corner sphere shows once any edge touching it is more than half drawn.
            if (!cornerLit(i, t)) {
                continue;
            }
            Vec3 at = cornerAt(i, inv);
            float r = (float) (half * 0.035 * (1f + 0.6f * clack));
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, -1.57f, 1.57f, 2, 8,
                    WHITE, MAGENTA, 0.8f * edgeA, 0.5f * edgeA);
        }

        float pane = faceAlpha(t);
        if (pane > 0.02f) {
            drawFaces(buffer, cam, camLeft, camUp, inv, pane, false);
        }

        // A dome band appears once the room is standing.
        if (t >= roomStart) {
            // faint dome over the finished room
            FxGeometry.sphereBand(buffer, cam, boxCenter, new Vec3(0, 1, 0),
                    (float) (half * 0.92), 0.1f, 0.55f, 2, 24, MAGENTA, GRID, 0.06f * breath * fade,
                    0.03f * breath * fade);
        }
        // Both rings start small and widen as clack decays; for half 11, the outer ring goes from
        // 4.4 toward 17.6 blocks.
        if (clack > 0.04f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, boxCenter,
                    (float) (half * (0.4 + 1.2 * (1f - clack))), 0.5f, WHITE, 0.55f * clack * fade, 36);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, boxCenter,
                    (float) (half * (0.2 + 0.8 * (1f - clack))), 0.3f, MAGENTA, 0.45f * clack * fade, 30);
        }
    }

    /** A corner is lit once any of its three edges is more than half drawn. */
    private boolean cornerLit(int i, float t) {
        for (int e = 0; e < EDGES; e++) {
            if ((EDGE_PAIRS[e][0] == i || EDGE_PAIRS[e][1] == i) && edgeReveal(e, t) > 0.5f) {
                return true;
            }
        }
        return false;
    }

    private void drawFaces(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float inv, float alpha, boolean darkPass) {
        Vec3[] c = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            c[i] = cornerAt(i, inv);
        }
        // At the clack, panes flash up to 2.5 times brighter, then settle as clack decays.
        float cellA = alpha * (1f + 1.5f * clack);
        float edge = (float) (half * 0.010);

        for (int f = 0; f < FACES.length; f++) {
            int[] face = FACES[f];
            // Face 0 is drawn only in the light pass, and only as lines: 5 in each direction.
            if (f == 0) {
                if (darkPass) {
                    continue;   // the floor face only gets grid lines
                }
                for (int i = 0; i <= GRID_CELLS; i++) {
                    double k = i / (double) GRID_CELLS;
                    FxGeometry.segment(buffer, cam, camLeft, camUp, onFace(c, face, k, 0), onFace(c, face, k, 1), 0.14f, GRID, 0.22f * cellA);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, onFace(c, face, 0, k), onFace(c, face, 1, k), 0.14f, GRID, 0.22f * cellA);
                }
                continue;
            }
            for (int i = 0; i < GRID_CELLS; i++) {
                for (int j = 0; j < GRID_CELLS; j++) {
                    // Adding f offsets the checker on each face; cells matching the pass are
                    // drawn, light cells by renderCore and dark cells by renderDark.
                    boolean dark = ((i + j + parity + f) & 1) == 1;
                    if (dark != darkPass) {
                        continue;
                    }
                    double u0 = i / (double) GRID_CELLS;
                    double u1 = (i + 1) / (double) GRID_CELLS;
                    double v0 = j / (double) GRID_CELLS;
                    double v1 = (j + 1) / (double) GRID_CELLS;
                    Vec3 p0 = onFace(c, face, u0, v0), p1 = onFace(c, face, u1, v0);
                    Vec3 p2 = onFace(c, face, u1, v1), p3 = onFace(c, face, u0, v1);
                    FxGeometry.quadFace(buffer, cam,
                            p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z,
                            dark ? VOID : GRID, (dark ? PANE_DARK : PANE_LIGHT) * cellA);
                    // Light cells also get GRID outlines, so the lines are drawn once and not
                    // again in the dark pass.
                    if (!darkPass) {
                        FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, edge, GRID, 0.45f * cellA);
                        FxGeometry.segment(buffer, cam, camLeft, camUp, p1, p2, edge, GRID, 0.45f * cellA);
                        FxGeometry.segment(buffer, cam, camLeft, camUp, p2, p3, edge, GRID, 0.45f * cellA);
                        FxGeometry.segment(buffer, cam, camLeft, camUp, p3, p0, edge, GRID, 0.45f * cellA);
                    }
                }
            }
        }
    }

    /** Bilinear point on a face, so face interiors follow the moving corners. */
    private static Vec3 onFace(Vec3[] c, int[] face, double u, double v) {
        // Lerps along edge 0 to 1 and edge 3 to 2 by u, then between those two points by v; u and
        // v both 0 give corner face[0].
        return c[face[0]].lerp(c[face[1]], u).lerp(c[face[3]].lerp(c[face[2]], u), v);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (half <= 0) {
            return;
        }
        float pane = faceAlpha(t);
        if (pane <= 0.02f) {
            return;
        }
        // Draws the dark checker cells into the fog buffer, with the same inversion and pane alpha
        // as the light pass.
        drawFaces(fog, cam, camLeft, camUp, inversion(t), pane, true);
    }
}
