/*
 * Runs a timed four-phase effect. onTick compares age with three tick thresholds fixed in the
 * constructor, runs one phase method, then moves the falling grains. The phase methods write
 * shared state: the 0..1 progress values, the swath deque, the grit and scuff lists, and the pivot
 * and lane geometry. The two render methods only read that state each frame. One-shot flags fix
 * the geometry on the first tick of a phase: carry stores pivot, turnRadius and turnStart, and
 * sail stores laneFrom and laneDir, so later calls to radius() and startAngle() return those
 * stored values.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Circle Throw — grab the target in tan grit, swing it around a floor ring,
 * then release it down a straight lane. Four beats:
 * <ol>
 * <li><b>TAKE</b> — grip, the sand bowl forms under the user.</li>
 * <li><b>TURN</b> — the target is carried around a flat ring, trailing a swath
 *     wall and a spray of grit grains.</li>
 * <li><b>SAIL</b> — release: the target is struck and a lane of dust rolls out
 *     tangent to the ring.</li>
 * <li><b>FACE</b> — the grip and bowl fade, scuffs are pressed into the floor.</li>
 * </ol>
 */
final class CircleThrowFx extends AbstractMoveFx {

    private static final int TAN = -4613524;
    private static final int GRIT = -7703984;
    private static final int DARK_DIRT = -12176090;
    private static final int WHITE = -2328;

    /**
     * Phase ends as fractions of the duration, turned into ticks by beat(); for a duration of 40
     * they give ticks 12, 23 and 32.
     */
    private static final float TAKE_END = 0.29F;
    private static final float TURN_END = 0.58F;
    private static final float SAIL_END = 0.79F;

    /**
     * The swath keeps only this many of the newest carried positions, newest first.
     */
    private static final int SWATH_POINTS = 16;

    private static final int LANE_POINTS = 9;
    private static final double LANE_REACH = 10.0;
    private static final int RING_SEGMENTS = 40;

    /**
     * The cap is tested before a pair of grains is added, so the list can reach 49.
     */
    private static final int MAX_GRIT = 48;

    /**
     * Flare is set to 1 at release and loses a third per tick, so it is spent after about three
     * ticks.
     */
    private static final int FLARE_TICKS = 3;

    /**
     * One falling grain. prev holds the position from the previous tick so rendering can
     * interpolate, and the grain is dropped once age reaches life.
     */
    private static final class Grain {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        int age;
        int life;
    }

    private final Entity user;
    private final Deque<Vec3> swath = new ArrayDeque<>();
    private final List<Grain> grit = new ArrayList<>();
    private final int takeEnd;
    private final int turnEnd;
    private final int sailEnd;
    /**
     * Either 1 or -1, chosen once; it sets the direction of the revolution and which tangent the
     * lane takes.
     */
    private final int hand;

    /**
     * Progress values in 0..1: grip and drop build during take, turn during carry, and flight
     * during sail; flare is the release flash.
     */
    private float grip;
    private float drop;
    private float turn;
    private float flight;
    private float flare;

    /**
     * One-shot flags, so each phase's opening sounds and setup run only on its first tick.
     */
    private boolean held;
    private boolean turning;
    private boolean released;
    private boolean facing;

    private int faceStart;
    private Vec3 pivot;
    private Vec3 bowlAt;
    private Vec3 laneDir = new Vec3(1, 0, 0);
    private Vec3 laneFrom = Vec3.ZERO;
    /**
     * NaN and -1 mean "not fixed yet", so startAngle() and radius() are computed live until carry
     * stores them.
     */
    private double turnStart = Double.NaN;
    private double turnRadius = -1.0;

    private final List<Vec3> scuffs = new ArrayList<>();

    CircleThrowFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.takeEnd = beat(TAKE_END);
        this.turnEnd = beat(TURN_END);
        this.sailEnd = beat(SAIL_END);
        this.hand = rnd.nextBoolean() ? 1 : -1;
        this.pivot = new Vec3(source.x, targetFallback.y, source.z);
        this.bowlAt = pivot;
    }

    private int beat(float fraction) {
        // The floor of 2 keeps a very short duration from giving a zero threshold; if two
        // thresholds come out equal, the later phase gets no ticks.
        return Math.max(2, Math.round(duration * fraction));
    }

    private AABB body() {
        // With no live user, a fixed box around source stands in for the body.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private double floorY() {
        // Takes the lower of the two boxes' bottoms, so the ground marks sit under whichever
        // entity stands lower.
        return Math.min(targetBox.minY, body().minY);
    }

    private Vec3 pivot() {
        AABB box = body();
        return new Vec3(box.getCenter().x, floorY() + 0.04, box.getCenter().z);
    }

    private double radius() {
        if (turnRadius > 0.0) return turnRadius;
        // The radius never drops below 1.6; with both widths at 0.6 the formula gives 0.36 + 0.54
        // = 0.9, so 1.6 is used.
        return Math.max(1.6, body().getXsize() * 0.6 + targetBox.getXsize() * 0.9);
    }

    private Vec3 carried(double p) {
        // p = 1 is one full revolution, and hand picks clockwise or counter-clockwise.
        double a = startAngle() + hand * p * Math.PI * 2.0;
        // Lift grows from 0.45 to 0.8 of target height, with a minimum of 0.7; a 1.8-tall target
        // rises from 0.81 to 1.44.
        double lift = Math.max(0.7, targetBox.getYsize() * (0.45 + 0.35 * p));
        Vec3 flat = MoveFxDraw.onFlatRing(pivot, (float) radius(), a);
        return new Vec3(flat.x, floorY() + lift, flat.z);
    }

    private double startAngle() {
        if (!Double.isNaN(turnStart)) return turnStart;
        // Angle of the target around the current pivot in the horizontal plane.
        Vec3 off = targetCenter.subtract(pivot);
        return Math.atan2(off.z, off.x);
    }

    @Override
    protected void onTick() {
        // The flare decays before the phase runs, so a release tick that sets it to 1 is still at
        // full flare when the frames after it are drawn.
        flare = Math.max(0.0F, flare - 1.0F / FLARE_TICKS);
        if (age <= takeEnd) take();
        else if (age <= turnEnd) carry();
        else if (age <= sailEnd) sail();
        else face();
        // Grains advance in every phase, so grains spawned while turning keep falling after the
        // turn ends.
        advanceGrit();
    }

    private void take() {
        // With takeEnd 12, grip gains 0.125 per tick and is full after 8 ticks, while drop gains
        // 0.1 and is full after 10.
        grip = Math.min(1.0F, grip + 1.5F / takeEnd);
        drop = Math.min(1.0F, drop + 1.2F / takeEnd);
        // The bowl follows the body only during take, then stays where it was last placed.
        bowlAt = pivot();
        gatherSelf(0.85F);
        if (!held) {
            held = true;
            sound(bowlAt, SoundEvents.SAND_STEP, 0.7F, 0.6F);
            sound(targetCenter, SoundEvents.WOOL_HIT, 0.6F, 0.7F);
        }
        if (age % 3 == 0) {
            sound(bowlAt, SoundEvents.GRAVEL_HIT, 0.35F, 0.7F);
            puff(bowlAt.add(jitter(0.5)).add(0, 0.05, 0),
                    jitter(0.02).add(0, 0.015, 0), 22 + rnd.nextInt(8), 0.26F, 0.03F, TAN, 0.26F);
        }
    }

    private void carry() {
        grip = 1.0F;
        // The span is at least 4 ticks; when the real gap is shorter, turn stops short of 1 until
        // sail sets it.
        float span = Math.max(4, turnEnd - takeEnd);
        turn = Math.min(1.0F, (age - takeEnd) / span);
        if (!turning) {
            turning = true;
            // The pivot moves to the midpoint between body and target before turnStart is taken,
            // so the start angle is measured from this new pivot.
            pivot = new Vec3((body().getCenter().x + targetCenter.x) * 0.5,
                    floorY() + 0.04, (body().getCenter().z + targetCenter.z) * 0.5);
            turnRadius = radius();
            turnStart = startAngle();
            swaySelf(2, span * 0.5F);
            sound(pivot, SoundEvents.PLAYER_ATTACK_SWEEP, 0.75F, 0.75F);
            sound(pivot, SoundEvents.GRAVEL_BREAK, 0.6F, 0.6F);
        }
        Vec3 at = carried(turn);
        // Adding newest-first and trimming from the tail keeps a rolling trail of SWATH_POINTS
        // positions.
        swath.addFirst(at);
        while (swath.size() > SWATH_POINTS) swath.removeLast();

        if (age % 2 == 0) {
            sound(at, SoundEvents.SAND_STEP, 0.35F, 0.9F + turn * 0.6F);
            puff(new Vec3(at.x, floorY() + 0.08, at.z).add(jitter(0.3)),
                    jitter(0.03).add(0, 0.045, 0), 24 + rnd.nextInt(10), 0.30F, 0.05F, TAN, 0.34F);
        }
        if (grit.size() < MAX_GRIT) {
            Vec3 out = at.subtract(pivot);
            // A horizontal outward direction, falling back to dir when the point sits on the pivot
            // and cannot be normalized.
            out = out.lengthSqr() > 1.0e-6 ? new Vec3(out.x, 0, out.z).normalize() : dir;
            for (int i = 0; i < 2; i++) {
                Grain g = new Grain();
                g.pos = new Vec3(at.x, floorY() + 0.10, at.z).add(jitter(0.2));
                g.prev = g.pos;
                // Outward speed is 0.10 to 0.20 and upward speed 0.05 to 0.10 per tick.
                g.vel = out.scale(0.10 + rnd.nextDouble() * 0.10)
                        .add(0, 0.050 + rnd.nextDouble() * 0.050, 0);
                g.size = (0.070F + rnd.nextFloat() * 0.050F) * scale;
                g.seed = rnd.nextLong();
                g.yaw = rnd.nextDouble() * Math.PI * 2.0;
                g.spin = (rnd.nextDouble() - 0.5) * 0.4;
                g.life = 18 + rnd.nextInt(10);
                grit.add(g);
            }
        }
    }

    private void sail() {
        turn = 1.0F;
        grip = Math.max(0.0F, grip - 0.25F);

        // Two points come off per tick, so a full swath of 16 drains in 8 ticks; it stops drawing
        // once 2 or fewer remain.
        if (!swath.isEmpty()) swath.removeLast();
        if (!swath.isEmpty()) swath.removeLast();

        if (!released) {
            released = true;
            flare = 1.0F;
            // The end of a full revolution lands back at the start angle, so the release point is
            // where the carry began.
            laneFrom = carried(1.0);
            Vec3 radial = laneFrom.subtract(pivot);
            radial = radial.lengthSqr() > 1.0e-6 ? new Vec3(radial.x, 0, radial.z).normalize() : dir;
            // Turning the radial (x, z) into (-z, x) gives the perpendicular, and hand flips it so
            // the lane leaves along the direction of travel.
            laneDir = new Vec3(-radial.z * hand, 0, radial.x * hand).normalize();
            sound(laneFrom, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.85F);
            sound(laneFrom, SoundEvents.RAVAGER_ATTACK, 0.9F, 0.7F);
            sound(laneFrom, SoundEvents.WIND_CHARGE_THROW, 0.8F, 0.6F);
            traumaNear(0.75F, 30.0);
            strikeTarget(1.4F, React.SPIN);
            thrustSelf(0.0F);
            for (int i = 0; i < 12; i++) {
                puff(laneFrom.add(jitter(0.4)), laneDir.scale(0.06).add(0, 0.04, 0),
                        26 + rnd.nextInt(10), 0.40F, 0.055F, TAN, 0.36F);
            }
        }

        // Flight fills in about 1/1.2 of the sail span, again treated as at least 4 ticks.
        flight = Math.min(1.0F, flight + 1.2F / Math.max(4, sailEnd - turnEnd));
        if (age % 3 == 0) {
            sound(lanePoint(flight), SoundEvents.SAND_FALL, 0.4F, 0.8F);
            puff(lanePoint(flight).add(jitter(0.35)), laneDir.scale(0.04).add(0, 0.03, 0),
                    24 + rnd.nextInt(10), 0.36F, 0.05F, GRIT, 0.30F);
        }
    }

    private void face() {
        // Grip runs out in about 9 ticks and drop in about 17, so the bowl lingers after the grip.
        grip = Math.max(0.0F, grip - 0.12F);
        drop = Math.max(0.0F, drop - 0.06F);

        if (!swath.isEmpty()) swath.removeLast();
        if (!swath.isEmpty()) swath.removeLast();

        // The first face tick presses one pair of scuffs, and a second, farther pair follows when
        // age equals faceStart + 2.
        if (!facing) {
            facing = true;
            faceStart = age;
            swaySelf(1, 8.0F);
            pressScuffs(1);
        } else if (age == faceStart + 2) {
            pressScuffs(2);
        }
        if (age % 4 == 0) {
            sound(pivot, SoundEvents.SAND_STEP, 0.35F, 0.75F);
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 edge = MoveFxDraw.onFlatRing(pivot, (float) radius(), a).add(0, 0.08, 0);
            Vec3 inward = pivot.subtract(edge);
            // Dust on the ring edge drifts slowly toward the pivot.
            inward = inward.lengthSqr() > 1.0e-6 ? inward.normalize().scale(0.035) : Vec3.ZERO;
            puff(edge, inward, 26 + rnd.nextInt(10), 0.30F, 0.03F, TAN, 0.22F);
        }
    }

    private void pressScuffs(int k) {
        for (int s = -1; s <= 1; s += 2) {
            // k sets how far behind the pivot along -dir the pair sits, and s puts one scuff on
            // each side.
            Vec3 at = pivot.add(dir.scale(-body().getXsize() * 0.5 * k))
                    .add(aroundAim(0).scale(s * body().getXsize() * 0.3));
            scuffs.add(new Vec3(at.x, floorY() + 0.02, at.z));
        }
    }

    private Vec3 lanePoint(double p) {
        double q = Math.max(0.0, Math.min(1.0, p));
        Vec3 flat = laneFrom.add(laneDir.scale(LANE_REACH * q));
        // The fall grows with q squared; at q = 0.5 with a 1.8-tall target it is 0.25 × 1.08 =
        // 0.27.
        double fall = q * q * Math.max(0.8, targetBox.getYsize() * 0.6);
        // Points never sink below 0.35 above the floor.
        return new Vec3(flat.x, Math.max(floorY() + 0.35, laneFrom.y - fall), flat.z);
    }

    private void advanceGrit() {
        Iterator<Grain> it = grit.iterator();
        while (it.hasNext()) {
            Grain g = it.next();
            g.prev = g.pos;
            // Gravity is added before the 0.97 drag, so the fall speed levels off.
            g.vel = g.vel.add(0, -0.022, 0).scale(0.97);
            g.pos = g.pos.add(g.vel);
            g.yaw += g.spin;
            // A grain is removed at the end of its life, or once it is more than 0.2 below the
            // floor.
            if (++g.age >= g.life || g.pos.y < floorY() - 0.2) it.remove();
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (swath.size() > 2 && !dying) {
            Vec3[] pts = swath.toArray(new Vec3[0]);
            Vec3[] edge = new Vec3[pts.length];
            // The ribbon runs along the top edge of the swath walls that renderDark draws.
            double top = floorY() + swathHeight() + 0.05;
            for (int i = 0; i < pts.length; i++) edge[i] = new Vec3(pts[i].x, top, pts[i].z);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, edge, 0.100F * scale, 0.020F,
                    WHITE, TAN, (0.55F + 0.45F * flare) * fade, 0.0F);
        }
        if (flight > 0.04F) {
            // At flight 0.5, round(4.5) gives 5 points at 0, 0.125 … 0.5, so the lane grows at
            // fixed spacing instead of stretching.
            int shown = Math.max(2, Math.round(LANE_POINTS * flight));
            Vec3[] path = new Vec3[shown];
            for (int i = 0; i < shown; i++) path[i] = lanePoint(i / (double) (LANE_POINTS - 1)).add(0, 0.20, 0);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.120F * scale, 0.020F,
                    WHITE, TAN, (0.55F + 0.45F * flare) * fade, 0.0F);
        }
    }

    private double swathHeight() {
        return Math.max(0.55, targetBox.getYsize() * 0.55);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // While dying, nothing on the dark pass is drawn, including the grains.
        if (dying) return;
        double floor = floorY();

        if (drop > 0.02F) {
            // The bowl disc and the two heel mounds scale with drop, so they shrink away during
            // face.
            FxGeometry.disc(fog, cam, new Vec3(bowlAt.x, floor + 0.03, bowlAt.z), new Vec3(0, 1, 0),
                    (float) (body().getXsize() * 0.85 * drop), 14, DARK_DIRT, TAN,
                    0.70F * drop * fade, 0.18F * drop * fade);
            Vec3 heel = dir.scale(-1.0).scale(body().getXsize() * 0.45);
            Vec3 across = aroundAim(0).scale(body().getXsize() * 0.28);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 a = bowlAt.add(heel).add(across.scale(s)).add(0, 0.02, 0);
                FxGeometry.boulder(fog, cam, a, 0.22F * scale, 0.05F * scale * drop, 0.14F * scale,
                        0.25F, 5150L + s, 0.0, DARK_DIRT, GRIT, 0.75F * drop * fade);
            }
        }
        if (grip > 0.03F) {
            // Two bands of grip sit on the user-facing side of the target, above and below its
            // centre.
            Vec3 near = targetCenter.subtract(dir.scale(targetBox.getXsize() * 0.45));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = near.add(0, s * targetBox.getYsize() * 0.18, 0);
                FxGeometry.cylinder(fog, cam, at.add(aroundAim(0).scale(-targetBox.getXsize() * 0.45)),
                        at.add(aroundAim(0).scale(targetBox.getXsize() * 0.45)),
                        0.090F * scale * grip, 0.090F * scale * grip, 6,
                        DARK_DIRT, DARK_DIRT, 0.80F * grip * fade, 0.55F * grip * fade);
            }
        }

        if (turn > 0.01F) {
            // With hand = -1 the end angle is smaller than the start, so min and max order the arc
            // bounds.
            double from = startAngle();
            double to = from + hand * turn * Math.PI * 2.0;
            FxGeometry.ringArc(fog, cam, pivot.x, floor + 0.02, pivot.z,
                    (float) radius(), 0.34F * scale, Math.min(from, to), Math.max(from, to),
                    DARK_DIRT, 0.7F * fade, RING_SEGMENTS);
            // A thinner second arc sits just outside the main one.
            FxGeometry.ringArc(fog, cam, pivot.x, floor + 0.03, pivot.z,
                    (float) radius() + 0.30F * scale, 0.14F * scale, Math.min(from, to), Math.max(from, to),
                    GRIT, 0.4F * fade, RING_SEGMENTS);
        }

        // One wall segment joins each pair of neighbouring swath points at floor level.
        if (swath.size() > 2) {
            Vec3[] pts = swath.toArray(new Vec3[0]);
            float h = (float) swathHeight();
            for (int i = 0; i < pts.length - 1; i++) {
                Vec3 a = pts[i], b = pts[i + 1];
                FxGeometry.wall(fog, cam, new Vec3(a.x, floor, a.z), new Vec3(b.x, floor, b.z),
                        h, DARK_DIRT, TAN, 0.80F * fade, 0.22F * fade);
            }
        }

        if (flight > 0.04F) {
            // Four discs sit at quarter points of the lane, and each appears once flight is within
            // 0.2 of its point: the first at 0.05, the last at 0.8.
            for (int i = 1; i <= 4; i++) {
                double f = i * 0.25;
                if (flight < f - 0.2) break;
                Vec3 p = lanePoint(f);
                FxGeometry.disc(fog, cam, new Vec3(p.x, floor + 0.02, p.z), new Vec3(0, 1, 0),
                        (float) (Math.max(0.6, targetBox.getXsize() * 0.55) * (0.6 + 0.35 * i)), 10,
                        DARK_DIRT, GRIT, 0.65F * fade, 0.20F * fade);
            }
        }

        for (int i = 0; i < scuffs.size(); i++) {
            FxGeometry.boulder(fog, cam, scuffs.get(i), 0.24F * scale, 0.06F * scale, 0.15F * scale,
                    0.30F, 7700L + i * 31L, 0.0, DARK_DIRT, GRIT, 0.80F * fade);
        }

        // The fraction of a tick elapsed since the last update, clamped to 0..1, for smoothing
        // grain motion between ticks.
        float pt = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Grain g : grit) {
            Vec3 at = g.prev.lerp(g.pos, pt);
            // Grain opacity falls linearly as the grain ages.
            float left = 1.0F - (float) g.age / g.life;
            FxGeometry.boulder(fog, cam, at, g.size, g.size * 0.8F, g.size * 0.9F, 0.4F,
                    g.seed, g.yaw + g.spin * pt, GRIT, DARK_DIRT, 0.80F * left * fade);
        }
    }
}
