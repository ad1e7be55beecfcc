package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.HomeGames;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationKind;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxRenderTypes;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The DJ booth's light show: mirror-ball spots, beam cones and lasers, drawn
 * additively while the music plays.
 *
 * <p>Spots, beams and lasers are cut short by ray tests against the world, so
 * light only reaches as far as the first block in its way.
 */
final class DiscoShow {

    /** The facets the ball wears. */
    private static final int FACETS = 56;

    /** The radius the facets sit at (metres). */
    private static final double BALL = 0.55;

    /** Turns the ball makes per unit of pulse time. */
    private static final double BALL_TURNS = 0.08;

    /** Base spot size per metre travelled, and its cap far off (metres). */
    private static final double SPOT = 0.05;

    private static final double SPOT_MOST = 0.45;

    /** Segments around each ring of a spot. */
    private static final int SPOT_PIECES = 20;

    /** The beam lenses in the lighting rig: six. */
    static final int HEADS = 6;

    /** The radius of a beam cone at its far end, and how far a beam may reach. */
    private static final double CONE_END = 0.75;

    private static final double REACH = 30.0;

    /** Segments around a cone. */
    private static final int CONE_PIECES = 12;

    /** Lasers per fixture: nine. */
    private static final int LINES = 9;

    /** The half-width of a laser's core (metres). */
    private static final double LASER_WIDE = 0.018;

    /** How far in from the ceiling the lasers burn. */
    private static final double LASER_UNDER = 0.4;

    /** How far they drop over their length. */
    private static final double LASER_DROP = 1.0;

    /** The stride, in blocks, a ray test moves on when it starts inside a block. */
    private static final double FIXTURE_STEP = 0.25;

    /** The palette the show is drawn from. */
    private static final int[] PALETTE = {
        0xFF2EC4, 0x29E3FF, 0xFFC93C, 0x8A4BFF, 0xFF5E8A
    };

    /** Beats the rig spends on one move before it turns to the next (four bars). */
    private static final double PHRASE = 16.0;

    /** How long, in beats, a change of move takes, eased smoothly. */
    private static final double BLEND = 2.0;

    /**
     * Built once at class load: FACETS must be set before this line, since rays() sizes its table
     * from it.
     */
    private static final double[][] RAYS = rays();

    private DiscoShow() {}

    /** Paints the show for what is being played right now. */
    static void render(MultiBufferSource.BufferSource source, Matrix4f pose, Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        BlockPos core = DjClient.heard();
        if (level == null || core == null) {
            return;
        }
        DjClient.Pulse p = DjClient.pulse(partial);
        if (!p.on()) {
            return; // a silent booth has no light in it to paint
        }
        BlockState state = level.getBlockState(core);
        if (!(state.getBlock() instanceof StationBlock sb)
                || !sb.kind().game().equals("dj_booth")) {
            return;
        }
        Place place = sb.place(core, state);
        StationKind kind = sb.kind();
        Vec3 cam = camera.getPosition();
        VertexConsumer out = source.getBuffer(FxRenderTypes.FX_ADDITIVE);
        Show show = new Show(out, pose, place, cam, level);
        // At home the ball hangs where the home painter puts it; elsewhere at the booth's anchor.
        boolean home = !HomeGames.inCity(level.dimension());
        spots(show, home ? DjPainter.homeBall(level, place, kind) : kind.anchor("ball"), p);
        if (!home) {
            // Only away from home does the full rig play; at home just the ball turns.
            beams(show, kind, p);
            lasers(show, kind, p);
        }
        // The additive batch is flushed here so the show is drawn before later passes use the
        // buffer.
        source.endBatch(FxRenderTypes.FX_ADDITIVE);
    }

    /** The usual apparatus a routine draws through, named once. */
    private record Show(
            VertexConsumer out, Matrix4f pose, Place place, Vec3 cam, ClientLevel level) {

        /** A room point relative to the camera, where the quad is drawn. */
        Vector3f at(double x, double y, double z) {
            double[] w = place.point(x, y, z);
            return new Vector3f(
                    (float) (w[0] - cam.x),
                    (float) (w[1] - cam.y),
                    (float) (w[2] - cam.z));
        }

        /** A room point in the world, where light actually flies. */
        Vec3 world(double x, double y, double z) {
            double[] w = place.point(x, y, z);
            return new Vec3(w[0], w[1], w[2]);
        }

        void vertex(Vector3f p, int rgb, float a) {
            out.addVertex(pose, p.x, p.y, p.z)
                    .setColor(FxGeometry.red(rgb), FxGeometry.green(rgb), FxGeometry.blue(rgb), a);
        }

        /**
         * What a ray from (x,y,z) with that heading lands on within reach, or
         * null if it lands on nothing.
         *
         * <p>A clip that starts inside a block is retried from a little further
         * along the ray.
         */
        BlockHitResult light(double x, double y, double z, double dx, double dy, double dz, double most) {
            Vec3 to = world(x + dx * most, y + dy * most, z + dz * most);
            // Each retry starts FIXTURE_STEP further along but keeps the same far end, so a
            // fixture buried in a block still finds the first face beyond it; once the walk passes
            // most, nothing is lit.
            for (double walked = 0.0; walked < most; walked += FIXTURE_STEP) {
                Vec3 from = world(x + dx * walked, y + dy * walked, z + dz * walked);
                BlockHitResult hit = level.clip(new ClipContext(
                        from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
                // A miss means clear air all the way to reach, so no further steps are needed.
                if (hit.getType() == HitResult.Type.MISS) {
                    return null;
                }
                if (!hit.isInside()) {
                    return hit;
                }
                // Started inside a block: walk a little further along.
            }
            return null;
        }

        /** How far a ray carries, capped at the reach. */
        double reach(double x, double y, double z, double dx, double dy, double dz, double most) {
            BlockHitResult hit = light(x, y, z, dx, dy, dz, most);
            // Distance is measured from the ray's own start, not the retry point, so the length
            // matches what the caller draws from.
            return hit == null ? most : hit.getLocation().distanceTo(world(x, y, z));
        }
    }

    // ─── The mirror ball ────────────────────────────────────────────────

    /**
     * One turning ball, its facets each throwing a spot. A spot is drawn only
     * where its ray meets a block within reach.
     */
    private static void spots(Show show, double[] ball, DjClient.Pulse p) {
        double bx = ball[0], by = ball[1], bz = ball[2];
        double turn = p.at() * BALL_TURNS * Math.PI * 2.0;
        double c = Math.cos(turn), s = Math.sin(turn);
        float energy = 0.20f + 0.35f * p.drive() + 0.35f * p.hit() + 0.15f * p.drop();
        for (int i = 0; i < FACETS; i++) {
            double[] ray = RAYS[i];
            // Turns each ray about the vertical axis only; the heights of the facets stay fixed as
            // the ball spins.
            double rx = ray[0] * c - ray[2] * s, ry = ray[1], rz = ray[0] * s + ray[2] * c;
            double ox = bx + rx * BALL, oy = by + ry * BALL, oz = bz + rz * BALL;
            // The spot lies flat against the face it hits and grows with the
            // distance it travelled.
            BlockHitResult hit = show.light(ox, oy, oz, rx, ry, rz, REACH);
            if (hit == null) {
                continue;
            }
            double reach = hit.getLocation().distanceTo(show.world(ox, oy, oz));
            // Hits closer than SPOT are skipped, which also keeps the spot from forming right
            // against the ball.
            if (reach < SPOT) {
                continue;
            }
            // Size grows by SPOT per metre: at 4 m it is 0.05 × 5 = 0.25, and it is held to 0.45
            // from 8 m on.
            double size = Math.min(SPOT_MOST, SPOT * (1.0 + reach));
            // Every seventh facet is tinted, and the tint moves one colour along per bar; the rest
            // throw near-white.
            int colour = i % 7 == 0 ? PALETTE[(i / 7 + Math.max(0, p.beat()) / 4) % PALETTE.length] : 0xF4F0FF;
            // Full strength out to 12 m, since 4 / (1 + 12 × 0.25) = 1; at 20 m it drops to 4 / 6.
            float a = energy * (float) Math.min(1.0, 4.0 / (1.0 + reach * 0.25));
            spot(show, hit.getLocation(), hit.getDirection(), size, colour, a);
        }
    }

    /**
     * One spot, lying flat against the face it fell on: three rings of quads
     * whose brightness falls off toward the rim.
     */
    private static void spot(Show show, Vec3 at, Direction face, double radius, int colour, float a) {
        // The two axes lying across the face.
        Direction.Axis axis = face.getAxis();
        // u and v span the face: for an X face they are z and y, for a Y face x and z, for a Z
        // face x and y.
        double ux = axis == Direction.Axis.X ? 0 : 1, uz = axis == Direction.Axis.X ? 1 : 0;
        double vy = axis == Direction.Axis.Y ? 0 : 1, vz = axis == Direction.Axis.Y ? 1 : 0;
        // Drawn a whisper off the face, so it lies in front of the block.
        double cx = at.x + face.getStepX() * 0.03;
        double cy = at.y + face.getStepY() * 0.03;
        double cz = at.z + face.getStepZ() * 0.03;
        // Rings brightest at the centre and fainter outward.
        double[] falloff = {0.0, 0.6, 1.0, 1.45};
        float[] bright = {a, a * 0.55f, a * 0.22f, 0.0f};
        // Each ring is a band of quads between two radii, its alpha taken from the inner ring.
        for (int ring = 0; ring < bright.length - 1; ring++) {
            for (int i = 0; i < SPOT_PIECES; i++) {
                double a0 = i * Math.PI * 2.0 / SPOT_PIECES, a1 = (i + 1) * Math.PI * 2.0 / SPOT_PIECES;
                Vector3f p0 = onFace(show, cx, cy, cz, ux, uz, vy, vz, a0, radius * falloff[ring]);
                Vector3f p1 = onFace(show, cx, cy, cz, ux, uz, vy, vz, a1, radius * falloff[ring]);
                Vector3f q0 = onFace(show, cx, cy, cz, ux, uz, vy, vz, a0, radius * falloff[ring + 1]);
                Vector3f q1 = onFace(show, cx, cy, cz, ux, uz, vy, vz, a1, radius * falloff[ring + 1]);
                show.vertex(p0, colour, bright[ring]);
                show.vertex(q0, colour, bright[ring]);
                show.vertex(q1, colour, bright[ring]);
                show.vertex(p1, colour, bright[ring]);
            }
        }
    }

    private static Vector3f onFace(
            Show show, double cx, double cy, double cz, double ux, double uz, double vy, double vz,
            double ang, double r) {
        double lx = Math.cos(ang) * r, ly = Math.sin(ang) * r;
        return new Vector3f(
                (float) (cx + ux * lx - show.cam().x),
                (float) (cy + vy * ly - show.cam().y),
                (float) (cz + uz * lx + vz * ly - show.cam().z));
    }

    /** Evenly spread directions, mostly downward, that the facets look along. */
    private static double[][] rays() {
        double[][] out = new double[FACETS][];
        // The golden angle, about 2.4 radians, steps each facet round so neighbours never line up
        // in a column.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < FACETS; i++) {
            // y runs from 0.25 down to −0.95 across the facets (0.25 − 1.2), so only the first few
            // tip upward and most rays fall on the floor.
            double y = 0.25 - 1.20 * (i + 0.5) / FACETS; // aim mostly at the floor
            // The max guards against a tiny negative from rounding; |y| never passes 1 here, but
            // the root would give NaN if it did.
            double r = Math.sqrt(Math.max(0, 1 - y * y));
            out[i] = new double[] {Math.cos(golden * i) * r, y, Math.sin(golden * i) * r};
        }
        return out;
    }

    // ─── The beams ──────────────────────────────────────────────────────

    /**
     * The truss's beam heads, each throwing a cone toward a point on the floor
     * that moves with the music, cut short where it meets a block.
     */
    private static void beams(Show show, StationKind kind, DjClient.Pulse p) {
        double[] truss = kind.anchor("truss"); // z, y, x0, x1
        double[] floor = kind.anchor("floor"); // x0, z0, w, d
        // Bars never go negative, so the colour index stays in range before the music starts.
        int bar = Math.max(0, p.beat()) / 4;
        float energy = 0.14f + 0.20f * p.drive() + 0.30f * p.hit() * (0.4f + 0.6f * p.drive()) + 0.15f * p.drop();
        for (int h = 0; h < HEADS; h++) {
            double[] lens = lens(h, truss);
            // Where the fixture is aimed.
            double[] target = aim(h, p, truss, floor);
            double dx = target[0] - lens[0], dy = target[1] - lens[1], dz = target[2] - lens[2];
            // A target straight under a lens would still give d > 0 here, since targets sit at
            // floor height 0 below the truss.
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= d;
            dy /= d;
            dz /= d;
            // Each beam is measured from its own lens, so it dies where the light does.
            double reach = show.reach(lens[0], lens[1], lens[2], dx, dy, dz, REACH);
            cone(show, lens[0], lens[1], lens[2], dx, dy, dz, reach, PALETTE[(bar + h) % PALETTE.length], energy);
        }
    }

    /** Where each of the HEADS hangs on the truss, in room coordinates. */
    static double[] lens(int h, double[] truss) {
        double x = truss[2] + (truss[3] - truss[2]) * (h + 0.5) / HEADS;
        // Lenses hang 0.45 below the truss line, spread evenly between its ends; h = 0 sits half a
        // slot in.
        return new double[] {x, truss[1] - 0.45, truss[0]};
    }

    /**
     * Where a lens is pointed on the floor at this moment.
     *
     * <p>The rig cycles through three moves, one per phrase; at the start of a
     * phrase the aim eases over from the previous move instead of snapping.
     */
    static double[] aim(int h, DjClient.Pulse p, double[] truss, double[] floor) {
        double u = p.motion();
        int phrase = (int) Math.floor(u / PHRASE);
        double into = u - phrase * PHRASE;
        double[] now = move(Math.floorMod(phrase, 3), h, u, truss, floor);
        if (into >= BLEND) {
            return now;
        }
        // Mid-blend: smoothstep from the previous move to this one.
        double[] before = move(Math.floorMod(phrase - 1, 3), h, u, truss, floor);
        // k runs 0 to 1 over BLEND beats; smoothstep 3k²−2k³ gives zero slope at both ends, e.g.
        // into = 0.5 makes k = 0.25, eased to about 0.156.
        double k = into / BLEND;
        k = k * k * (3.0 - 2.0 * k);
        // y is always 0 here: aim points are on the floor.
        return new double[] {
            before[0] + (now[0] - before[0]) * k, 0, before[2] + (now[2] - before[2]) * k
        };
    }

    /** The floor point one move aims a lens at, at motion {@code u}. */
    private static double[] move(int which, int h, double u, double[] truss, double[] floor) {
        // The floor's centre.
        double cx = floor[0] + floor[2] / 2.0;
        double cz = floor[1] + floor[3] / 2.0;
        double lensX = lens(h, truss)[0];
        // With six heads this runs −0.417 to 0.417 in steps of 1/6.
        double spread = ((h + 0.5) / HEADS - 0.5); // -0.5 … 0.5 across the truss
        return switch (which) {
            // 0 — all beams sweep side to side across the floor together.
            case 0 -> new double[] {cx + Math.sin(u * Math.PI / 4.0) * floor[2] * 0.42, 0, cz + Math.cos(u * Math.PI / 8.0) * 2.0};
            // 1 — the beams fan open and close around the centre.
            case 1 -> {
                double open = 0.5 + 0.5 * Math.sin(u * Math.PI / 4.0);
                yield new double[] {cx + spread * floor[2] * 1.05 * open, 0, cz + 6.0 * open};
            }
            // 2 — each beam circles below its own lens, neighbours turning opposite ways.
            default -> {
                double t = u * Math.PI / 2.0 * (h % 2 == 0 ? 1 : -1) + h;
                yield new double[] {lensX + Math.cos(t) * 5.0, 0, cz + Math.sin(t) * 3.0};
            }
        };
    }

    /**
     * One beam cone along the measured ray: three shells that grow fainter
     * downstream, with a thin, brighter core running the whole length.
     */
    private static void cone(
            Show show, double x, double y, double z, double dx, double dy, double dz,
            double reach, int colour, float energy) {
        // Two axes across the heading.
        double ax = -dz, ay = 0, az = dx;
        double al = Math.sqrt(ax * ax + az * az);
        // A beam running straight up or down has no horizontal perpendicular, so any fixed axis
        // serves.
        if (al < 1.0e-6) {
            ax = 1;
            az = 0;
            al = 1;
        }
        ax /= al;
        az /= al;
        // b is the cross product of the heading with a, so a, b and the heading are mutually
        // square.
        double bx = dy * az - dz * ay, by = dz * ax - dx * az, bz = dx * ay - dy * ax;

        // The body: three shells along the ray, fading downstream.
        double[] from = {0.00, 0.30, 0.65, 1.00};
        float[] weight = {energy, energy * 0.7f, energy * 0.45f, 0.0f};
        for (int s = 0; s < weight.length - 1; s++) {
            shell(show, x, y, z, dx, dy, dz, ax, az, bx, by, bz, reach,
                    reach * from[s], reach * from[s + 1], 0.07, CONE_END,
                    colour, weight[s]);
        }
        // The core: fine and bright down the ray's whole length.
        shell(show, x, y, z, dx, dy, dz, ax, az, bx, by, bz, reach,
                0, reach, 0.025, 0.12, colour, Math.min(1f, energy * 2.2f));
    }

    /**
     * One band of a cone from {@code t0} to {@code t1} along the ray, its radius
     * growing from {@code near} at the lens to {@code far} at the reach.
     */
    private static void shell(
            Show show, double x, double y, double z, double dx, double dy, double dz,
            double ax, double az, double bx, double by, double bz,
            double reach, double t0, double t1, double near, double far, int colour, float weight) {
        // The radius is linear in distance along the full reach, so the separate shells join into
        // one smooth cone; reach must be nonzero.
        double r0 = near + (far - near) * t0 / reach;
        double r1 = near + (far - near) * t1 / reach;
        for (int j = 0; j < CONE_PIECES; j++) {
            double a0 = j * Math.PI * 2.0 / CONE_PIECES, a1 = (j + 1) * Math.PI * 2.0 / CONE_PIECES;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            Vector3f n0 = show.at(x + dx * t0 + (ax * c0 + bx * s0) * r0, y + dy * t0 + (by * s0) * r0, z + dz * t0 + (az * c0 + bz * s0) * r0);
            Vector3f n1 = show.at(x + dx * t0 + (ax * c1 + bx * s1) * r0, y + dy * t0 + (by * s1) * r0, z + dz * t0 + (az * c1 + bz * s1) * r0);
            Vector3f f0 = show.at(x + dx * t1 + (ax * c0 + bx * s0) * r1, y + dy * t1 + (by * s0) * r1, z + dz * t1 + (az * c0 + bz * s0) * r1);
            Vector3f f1 = show.at(x + dx * t1 + (ax * c1 + bx * s1) * r1, y + dy * t1 + (by * s1) * r1, z + dz * t1 + (az * c1 + bz * s1) * r1);
            show.vertex(n0, colour, weight);
            show.vertex(f0, colour, weight);
            show.vertex(f1, colour, weight);
            show.vertex(n1, colour, weight);
        }
    }

    // ─── The lasers ─────────────────────────────────────────────────────

    /**
     * Two laser fixtures at the ends of the truss, each fanning out a set of
     * lines from just under the ceiling toward the far end of the hall. The
     * fans sweep slowly, and during a build a chase dims each line in turn.
     */
    private static void lasers(Show show, StationKind kind, DjClient.Pulse p) {
        double[] truss = kind.anchor("truss");
        double[] room = kind.anchor("room"); // [0]/[1]: x bounds, [3]: far z, [6]: ceiling
        double tz = truss[0];
        double hangY = room[6] - LASER_UNDER; // just under the ceiling
        double endY = hangY - LASER_DROP;
        // Unlike the beams this is not divided by four, so during a drop the colour flips every
        // beat.
        int bar = Math.max(0, p.beat());
        double sweep = p.motion();
        float build = p.build();
        float drop = p.drop();
        float energy = 0.35f + 0.30f * p.drive() + 0.35f * p.hit() * (0.5f + 0.5f * p.drive()) + 0.30f * drop;
        // Outside a drop the colour changes once a bar.
        int colour = (drop > 0.5f ? bar : bar / 4) % 2 == 0 ? 0x3CFF6A : 0xFF2EC4;
        // Builds and drops fan the lines wider.
        double fan = 0.6 + 0.4 * p.drive() + 0.3 * build + 0.2 * drop;
        for (int side = 0; side < 2; side++) {
            double ox = side == 0 ? truss[2] : truss[3];
            // The whole fan leans to one side and back as the sweep runs; the two
            // fixtures lean opposite ways.
            double shutter = Math.sin(sweep * Math.PI / 4.0 + side * Math.PI) * 0.45;
            for (int i = 0; i < LINES; i++) {
                double spread = (i - (LINES - 1) / 2.0) / (LINES - 1) * 0.9 * fan + shutter;
                // A chase running across the lines.
                double chase = (sweep * 2.0 - i / (double) LINES) % 1.0;
                float a = energy * (1.0f - 0.6f * build * (float) chase);
                // Aim at the far end of the hall.
                double far = room[3] - 1;
                // Half the tangent of the spread gives the sideways throw over the room's length,
                // set four blocks out to each side.
                double tx = 2.0 + Math.tan(spread) * (far - tz) * 0.5 + (side == 0 ? -4.0 : 4.0);
                // Keeps each end half a block inside the side walls.
                tx = Mth.clamp(tx, room[0] + 0.5, room[1] - 0.5);
                double dx = tx - ox, dy = endY - hangY, dz = far - tz;
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Reach is capped at the line's own length, so an unblocked laser stops at the far
                // wall target.
                double reach = show.reach(ox, hangY, tz, dx / length, dy / length, dz / length, length);
                line(show, ox, hangY, tz, ox + dx / length * reach, hangY + dy / length * reach, tz + dz / length * reach, colour, a);
            }
        }
    }

    /** One laser as a thin ribbon facing the camera, with a faint wider haze around it. */
    private static void line(Show show, double x0, double y0, double z0, double x1, double y1, double z1, int colour, float a) {
        Vector3f p0 = show.at(x0, y0, z0);
        Vector3f p1 = show.at(x1, y1, z1);
        Vector3f dir = new Vector3f(p1).sub(p0);
        // The negated midpoint points from the line toward the camera, since positions are camera
        // relative.
        Vector3f toward = new Vector3f(p0).add(p1).mul(-0.5f);
        Vector3f side = dir.cross(toward, new Vector3f());
        // A line pointing straight at the camera has no side to widen into, so it is not drawn.
        if (side.lengthSquared() < 1.0e-8f) {
            return;
        }
        side.normalize((float) LASER_WIDE);
        // The line itself, a hair fine so even a near fixture stays a line.
        Vector3f q0 = new Vector3f(p0).add(side), q1 = new Vector3f(p0).sub(side);
        Vector3f q2 = new Vector3f(p1).add(side), q3 = new Vector3f(p1).sub(side);
        show.vertex(q0, colour, a);
        show.vertex(q1, colour, a);
        // The far end is drawn at 55 % so the laser fades along its length.
        show.vertex(q3, colour, a * 0.55f);
        show.vertex(q2, colour, a * 0.55f);
        // And a wide, faint haze laid over the path.
        side.mul(5.0f);
        Vector3f h0 = new Vector3f(p0).add(side), h1 = new Vector3f(p0).sub(side);
        Vector3f h2 = new Vector3f(p1).add(side), h3 = new Vector3f(p1).sub(side);
        show.vertex(h0, colour, 0.0f);
        show.vertex(p0, colour, a * 0.18f);
        show.vertex(p1, colour, a * 0.10f);
        show.vertex(h2, colour, 0.0f);
        show.vertex(p0, colour, a * 0.18f);
        show.vertex(h1, colour, 0.0f);
        show.vertex(h3, colour, 0.0f);
        show.vertex(p1, colour, a * 0.10f);
    }
}
