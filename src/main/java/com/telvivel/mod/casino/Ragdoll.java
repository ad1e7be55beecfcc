package com.telvivel.mod.casino;

/**
 * The dealer, after the push.
 *
 * Points bound by sticks and by nothing else. Verlet: where a point was last
 * step decides where it goes this step, so forces need never be introduced,
 * and a collision is answered by putting the point back outside the block —
 * which is also what stops it going through the floor.
 *
 * The torso points are all linked to each other, so the torso stays rigid
 * while the head, hands and feet hang from it.
 */
final class Ragdoll {

    /** What the dealer knocks against. */
    interface Solids {
        /** Every solid box within the given box, as min x, y, z and max x, y, z. */
        void near(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                  java.util.function.Consumer<double[]> out);
    }

    static final int PELVIS = 0, NECK = 1, HEAD = 2;
    static final int L_SHOULDER = 3, R_SHOULDER = 4, L_HAND = 5, R_HAND = 6;
    static final int L_HIP = 7, R_HIP = 8, L_FOOT = 9, R_FOOT = 10;
    static final int COUNT = 11;

    /** How wide each point is, to stop the floor taking it. */
    static final double[] RADIUS = {
            0.2,   // pelvis
            0.18,  // neck
            0.25,  // head
            0.14,  // shoulders
            0.14,
            0.11,  // hands
            0.11,
            0.14,  // hips
            0.14,
            0.11,  // feet
            0.11
    };

    // Where each point is when standing upright
    private static final double[][] STAND = {
            {0.0,  0.75, 0.0},  // pelvis
            {0.0,  1.50, 0.0},  // neck
            {0.0,  1.75, 0.0},  // head
            {0.3125,    1.375, 0.0},
            {-0.3125, 1.375, 0.0},
            {0.3125,    0.86, 0.0},
            {-0.3125, 0.86, 0.0},
            {0.12,   0.75,  0.0},
            {-0.12,  0.75,  0.0},
            {0.12,   0.11,  0.0},
            {-0.12,  0.11,  0.0},
    };

    /**
     * Six points, joined in all 15 pairs by links().
     */
    private static final int[] TORSO = {PELVIS, NECK, L_SHOULDER, R_SHOULDER, L_HIP, R_HIP};

    private static final double GRAVITY = 28.0;
    /** Share of the velocity carried from one step to the next. */
    private static final double KEEP = 0.995;
    /** Friction along a surface. */
    private static final double FRICTION = 0.35;
    /**
     * Share of into-surface speed returned after a hit outside a roll.
     */
    private static final double BOUNCE = 0.15;
    /** Passes of sticks and collisions per step. Too few and the sticks stretch. */
    private static final int PASSES = 8;
    /** Margin around the body within which solids are gathered. */
    private static final double REACH = 0.6;
    /**
     * Unused by the shown code.
     */
    private static final double HIP_HOLD = 0.20;

    /** One step, in seconds. */
    static final double STEP = 1.0 / 60.0;

    /** How far below the current height to look for the ground ahead (blocks). */
    private static final double STEP_DROP = 1.6;
    /** How far the floor must fall away for a man to be a body in the air. */
    private static final double LEAST_DROP = 2.0;
    /** How many blocks ahead to look for a ledge. */
    private static final int LONGEST_FLIGHT = 16;

    // ---- A body knocked off a ledge rolls down it: a spin about the pelvis,
    // around the horizontal axis across the roll direction, and a push along it.
    //
    /** Angular speed the roll is driven toward. */
    private static final double SPIN = 9.0;
    /** Most spin added per second. */
    private static final double SPIN_GAIN = 40.0;
    /** Speed along the ground the roll is driven toward. */
    private static final double ROLL_SPEED = 4.0;
    /** Most push added per second. */
    private static final double ROLL_PUSH = 10.0;
    /** Spin and push given at the start of a tumble. */
    private static final double KICK_SPIN = 6.0;
    private static final double KICK_SPEED = 2.0;
    /**
     * Seconds a tumble may last before the roll forces stop.
     */
    private static final double ROLL_TIME = 2.6;
    /** Height of the pelvis above the foot at which the roll stops. */
    private static final double AT_FOOT = 0.4;
    /** Friction while rolling. */
    private static final double ROLL_FRICTION = 0.04;
    /** Bounce while rolling. */
    private static final double ROLL_BOUNCE = 0.40;
    final double[] x, y, z;
    private final double[] px, py, pz;   // where each point was

    /**
     * Largest into-surface speed met since the last impact() call.
     */
    private double impact;

    // ---- Rolling. -----------------------------------------------------------

    private double rollX, rollZ;
    /**
     * Height of the ground the roll ends at, set by tumble().
     */
    private double foot;
    private double rollLeft;

    /**
     * Starts a roll along (dx, dz), lasting until the pelvis nears footY or the
     * roll time runs out, with a kick of spin and push.
     */
    void tumble(double dx, double dz, double footY) {
        rollX = dx;
        rollZ = dz;
        foot = footY;
        rollLeft = ROLL_TIME;
        spinAndPush(KICK_SPIN, KICK_SPEED);
    }

    boolean rolling() { return rollLeft > 0; }

    /**
     * Turns the body about the pelvis and slides it along the roll direction,
     * by adding those velocities to each point's previous position.
     */
    private void spinAndPush(double spin, double push) {
        double cx = x[PELVIS], cy = y[PELVIS], cz = z[PELVIS];
        for (int i = 0; i < COUNT; i++) {
            double rx = x[i] - cx, ry = y[i] - cy, rz = z[i] - cz;
            // (ax, ay, az) is the cross product of the roll axis, (-rollZ, 0, rollX), with the
            // offset from the pelvis: the velocity a unit spin gives this point.
            double ax = rollX * ry;
            double ay = -rollX * rx - rollZ * rz;
            double az = rollZ * ry;
            // Lowering the previous position raises the Verlet velocity, by (spin * a + push *
            // roll) per second.
            px[i] -= (spin * ax + push * rollX) * STEP;
            py[i] -= spin * ay * STEP;
            pz[i] -= (spin * az + push * rollZ) * STEP;
        }
    }

    /** The body's angular speed about the roll axis. */
    private double turning() {
        double cx = x[PELVIS], cy = y[PELVIS], cz = z[PELVIS];
        double along = 0, room = 0;
        for (int i = 0; i < COUNT; i++) {
            double rx = x[i] - cx, ry = y[i] - cy, rz = z[i] - cz;
            double ax = rollX * ry, ay = -rollX * rx - rollZ * rz, az = rollZ * ry;
            along += ((x[i] - px[i]) * ax + (y[i] - py[i]) * ay + (z[i] - pz[i]) * az) / STEP;
            room += ax * ax + ay * ay + az * az;
        }
        // Least-squares spin that best fits the points' velocities; 0 when every point sits on the
        // axis.
        return room > 1e-9 ? along / room : 0.0;
    }

    /** Keeps the roll going, each step adding only the spin and push still missing. */
    private void roll() {
        // Stops the roll for good once the pelvis bottom is within AT_FOOT of the expected ground.
        if (y[PELVIS] - RADIUS[PELVIS] <= foot + AT_FOOT) rollLeft = 0;   // this is the floor, not a step
        if (rollLeft <= 0) return;
        rollLeft -= STEP;
        // The spin is measured about the axis it is meant to be spun about.
        double turning = turning();
        double ahead = ((x[PELVIS] - px[PELVIS]) * rollX + (z[PELVIS] - pz[PELVIS]) * rollZ) / STEP;
        // Each step adds only the shortfall, capped per step: at most 40/60 of spin and 10/60 of
        // push.
        spinAndPush(
                Math.min(SPIN_GAIN * STEP, Math.max(0, SPIN - turning)),
                Math.min(ROLL_PUSH * STEP, Math.max(0, ROLL_SPEED - ahead)));
    }

    /** A stick between two points; an atLeast stick only pushes them apart. */
    private record Link(int a, int b, double length, double stiffness, boolean atLeast) {}

    private static final Link[] LINKS = links();

    /**
     * The sticks, at their standing lengths. Every torso point is linked to
     * every other, which keeps the torso from folding up.
     */
    private static Link[] links() {
        java.util.List<Link> out = new java.util.ArrayList<>();
        for (int i = 0; i < TORSO.length; i++)
            for (int j = i + 1; j < TORSO.length; j++)
                out.add(link(TORSO[i], TORSO[j], 1.0, false));

        out.add(link(HEAD, NECK, 1.0, false));
        // The head will not come between the shoulders. Without this it nests, and a nested head is a
        // head sat on the chest.
        out.add(link(HEAD, L_SHOULDER, 0.6, false));
        out.add(link(HEAD, R_SHOULDER, 0.6, false));

        out.add(link(L_HAND, L_SHOULDER, 1.0, false));
        out.add(link(R_HAND, R_SHOULDER, 1.0, false));

        out.add(link(L_FOOT, L_HIP, 1.0, false));
        out.add(link(R_FOOT, R_HIP, 1.0, false));
        // The feet are held loosely toward the neck.
        out.add(link(L_FOOT, NECK, 0.2, false));
        out.add(link(R_FOOT, NECK, 0.2, false));

        // The feet stay at least 0.62 from the neck.
        out.add(new Link(L_FOOT, NECK, 0.62, 1.0, true));
        out.add(new Link(R_FOOT, NECK, 0.62, 1.0, true));
        // Each hand stays at least 0.34 from the other shoulder.
        out.add(new Link(L_HAND, R_SHOULDER, 0.34, 1.0, true));
        out.add(new Link(R_HAND, L_SHOULDER, 0.34, 1.0, true));

        return out.toArray(new Link[0]);
    }

    private static Link link(int a, int b, double stiffness, boolean atLeast) {
        double dx = STAND[a][0] - STAND[b][0];
        double dy = STAND[a][1] - STAND[b][1];
        double dz = STAND[a][2] - STAND[b][2];
        return new Link(a, b, Math.sqrt(dx * dx + dy * dy + dz * dz), stiffness, atLeast);
    }

    /**
     * The height of the ground a body going along (dx, dz) from here would fall
     * to, or NaN if it is less than {@link #LEAST_DROP} below.
     */
    static double flightFoot(Solids solids, double x, double y, double z, double dx, double dz) {
        // Walk ahead block by block, stepping down each drop; stop at a wall,
        // a ceiling, or flat ground.
        double at = y, bottom = y;
        int level = 0;
        for (int k = 1; k <= LONGEST_FLIGHT; k++) {
            // The window reaches 0.6 above the current level, to catch walls, and STEP_DROP below
            // it, to find the next step.
            double top = top(solids, x + dx * k, z + dz * k, at + 0.6, at - STEP_DROP);
            if (Double.isNaN(top) || top == Double.POSITIVE_INFINITY) break;
            double fall = at - top;
            // A rise of over 0.1 ends the walk as a wall.
            if (fall < -0.1) break;
            // A fall over 0.3 is one more step down; the level count restarts there.
            if (fall > 0.3) {
                at = top;
                bottom = top;
                level = 0;
            } else if (++level > 1) break;
        }
        // From y 70 ending at 67.5 the drop is 2.5, so 67.5 is returned; ending at 68.5 gives NaN.
        return y - bottom >= LEAST_DROP ? bottom : Double.NaN;
    }

    /**
     * The highest top face at (x, z) between to and from, NaN if there is none,
     * or infinity if a solid spans the height from.
     */
    private static double top(Solids solids, double x, double z, double from, double to) {
        double[] best = {Double.NaN};
        boolean[] blocked = {false};
        solids.near(x - 0.05, to, z - 0.05, x + 0.05, from, z + 0.05, box -> {
            // The query box is 0.1 wide, so boxes merely near (x, z) are dropped here.
            if (box[0] > x || box[3] < x || box[2] > z || box[5] < z) return;
            // A box running through the height from is a wall or ceiling there.
            if (box[1] < from - 1e-6 && box[4] > from + 1e-6) {
                blocked[0] = true;
                return;
            }
            // The !(best >= top) form lets the first hit replace NaN.
            if (box[4] <= from + 1e-6 && box[4] >= to && !(best[0] >= box[4])) best[0] = box[4];
        });
        return blocked[0] ? Double.POSITIVE_INFINITY : best[0];
    }

    Ragdoll(double atX, double atY, double atZ, float yaw,
            double leanAhead, double leanLeft,
            double vx, double vy, double vz, boolean feetCaught) {
        x = new double[COUNT];
        y = new double[COUNT];
        z = new double[COUNT];
        px = new double[COUNT];
        py = new double[COUNT];
        pz = new double[COUNT];

        double turn = Math.toRadians(yaw);
        // Minecraft yaw: 0 faces +z and the angle turns toward -x.
        double fx = -Math.sin(turn), fz = Math.cos(turn);   // his front
        double lx = Math.cos(turn),  lz = Math.sin(turn);   // his left
        double ca = Math.cos(leanAhead), sa = Math.sin(leanAhead);
        double cb = Math.cos(leanLeft),  sb = Math.sin(leanLeft);

        for (int i = 0; i < COUNT; i++) {
            double sx = STAND[i][0], sy = STAND[i][1], sz = STAND[i][2];
            // Pitch first, about his own side-to-side.
            double ay = sy * ca - sz * sa, az = sz * ca + sy * sa;
            // Then the lean to the side.
            double bx = sx * cb + ay * sb, by = ay * cb - sx * sb;

            x[i] = atX + lx * bx + fx * az;
            y[i] = atY + by;
            z[i] = atZ + lz * bx + fz * az;

            // Verlet keeps the velocity as the previous position; caught feet
            // start still.
            boolean still = feetCaught && (i == L_FOOT || i == R_FOOT);
            // Previous position one step back along the start velocity makes that the velocity of
            // the first step.
            px[i] = x[i] - (still ? 0 : vx * STEP);
            py[i] = y[i] - (still ? 0 : vy * STEP);
            pz[i] = z[i] - (still ? 0 : vz * STEP);
        }
    }

    void step(Solids solids) {
        roll();
        // Verlet adds the gravity as acceleration times step squared, about 0.0078 blocks per
        // step.
        double fall = GRAVITY * STEP * STEP;
        for (int i = 0; i < COUNT; i++) {
            double vx = (x[i] - px[i]) * KEEP;
            double vy = (y[i] - py[i]) * KEEP;
            double vz = (z[i] - pz[i]) * KEEP;
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
            x[i] += vx;
            y[i] += vy - fall;
            z[i] += vz;
        }

        // One query for the whole body, not one per point.
        double lo = Double.MAX_VALUE, hiY = -Double.MAX_VALUE;
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
        double z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (int i = 0; i < COUNT; i++) {
            x0 = Math.min(x0, x[i]); x1 = Math.max(x1, x[i]);
            lo = Math.min(lo, y[i]); hiY = Math.max(hiY, y[i]);
            z0 = Math.min(z0, z[i]); z1 = Math.max(z1, z[i]);
        }
        java.util.List<double[]> boxes = new java.util.ArrayList<>();
        // The margin matches REACH, so points moved by up to 0.6 this step still see nearby boxes.
        solids.near(x0 - REACH, lo - REACH, z0 - REACH, x1 + REACH, hiY + REACH, z1 + REACH, boxes::add);

        // Sticks and collisions alternate per pass so that neither a stretched stick nor a point
        // left in a wall survives the step.
        for (int pass = 0; pass < PASSES; pass++) {
            for (Link link : LINKS) hold(link);
            for (int i = 0; i < COUNT; i++) touch(i, boxes);
        }
    }

    /** Moves both ends equally toward the stick's length. */
    private void hold(Link link) {
        int a = link.a(), b = link.b();
        double dx = x[b] - x[a];
        double dy = y[b] - y[a];
        double dz = z[b] - z[a];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-9) return;
        if (link.atLeast() && d >= link.length()) return;   // a joint will bend: the short way is not forced

        // Half the error per end, scaled by stiffness: a 1.1 stick set to 1.0 at stiffness 1 moves
        // each end 0.05 inward.
        double k = (d - link.length()) / d * 0.5 * link.stiffness();
        x[a] += dx * k;  y[a] += dy * k;  z[a] += dz * k;
        x[b] -= dx * k;  y[b] -= dy * k;  z[b] -= dz * k;
    }

    private void touch(int i, java.util.List<double[]> boxes) {
        double r = RADIUS[i];
        for (double[] box : boxes) {
            if (x[i] + r < box[0] || x[i] - r > box[3] || y[i] + r < box[1]
                    || y[i] - r > box[4] || z[i] + r < box[2] || z[i] - r > box[5]) continue;

            // The nearest point of the block to this point.
            double qx = clamp(x[i], box[0], box[3]);
            double qy = clamp(y[i], box[1], box[4]);
            double qz = clamp(z[i], box[2], box[5]);
            double nx = x[i] - qx, ny = y[i] - qy, nz = z[i] - qz;
            double d = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // d == 0 is a point inside the block: push it out the nearest side.
            double push;
            if (d > 1e-9) {
                // The centre is outside the box by at least the radius, so no contact.
                if (d >= r) continue;   // not touching
                nx /= d;  ny /= d;  nz /= d;
                push = r - d;
            } else {
                // Distances from the point to each of the six faces, in the order -x, +x, -y, +y,
                // -z, +z.
                double[] out = {x[i] - box[0], box[3] - x[i], y[i] - box[1],
                        box[4] - y[i], z[i] - box[2], box[5] - z[i]};
                int least = 0;
                for (int k = 1; k < 6; k++) if (out[k] < out[least]) least = k;
                nx = least == 0 ? -1 : least == 1 ? 1 : 0;
                ny = least == 2 ? -1 : least == 3 ? 1 : 0;
                nz = least == 4 ? -1 : least == 5 ? 1 : 0;
                // Pushes past that face by the full radius, so the point ends clear of the box.
                push = out[least] + r;
            }

            x[i] += nx * push;
            y[i] += ny * push;
            z[i] += nz * push;

            // Split the velocity into into-surface and along-surface parts:
            // the first bounces back, the second is slowed by friction.
            double vx = x[i] - px[i], vy = y[i] - py[i], vz = z[i] - pz[i];
            double into = vx * nx + vy * ny + vz * nz;
            double tx = vx - nx * into, ty = vy - ny * into, tz = vz - nz * into;
            boolean rolling = rolling();
            // Speed into the surface is reflected, scaled by the bounce; speed already away from
            // it is kept.
            double back = into < 0 ? -into * (rolling ? ROLL_BOUNCE : BOUNCE) : into;
            double keep = 1.0 - (rolling ? ROLL_FRICTION : FRICTION);
            impact = Math.max(impact, Math.max(0, -into) / STEP);
            // The velocity is rewritten through the previous position, so it takes effect next
            // step.
            px[i] = x[i] - (tx * keep + nx * back);
            py[i] = y[i] - (ty * keep + ny * back);
            pz[i] = z[i] - (tz * keep + nz * back);
        }
    }

    /** The speed of the fastest point, per second. */
    double fastest() {
        double most = 0;
        for (int i = 0; i < COUNT; i++) {
            double vx = x[i] - px[i], vy = y[i] - py[i], vz = z[i] - pz[i];
            most = Math.max(most, Math.sqrt(vx * vx + vy * vy + vz * vz) / STEP);
        }
        return most;
    }

    /** The lowest reach of the body, radius included. */
    double lowest() {
        double low = Double.MAX_VALUE;
        for (int i = 0; i < COUNT; i++) low = Math.min(low, y[i] - RADIUS[i]);
        return low;
    }

    /** The hardest hit since last asked, in speed per second; asking resets it. */
    double impact() {
        double hit = impact;
        impact = 0;
        return hit;
    }

    private static double clamp(double v, double lo, double hi) {
        // Assumes lo is not above hi.
        return v < lo ? lo : Math.min(v, hi);
    }
}
