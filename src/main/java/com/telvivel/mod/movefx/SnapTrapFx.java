/*
 * Drives a timed ground-trap effect. A lane of floor nodes grows from the caster's foot toward the
 * target, then a ring of loop points forms around the target's feet. At the snap tick the loop
 * tightens, the target is struck and pinned, and up to four cinches each throw chaff. onTick
 * advances this script by comparing age with beat ticks fixed in the constructor, and it rebuilds
 * the world-space loop and steps the chaff every tick. The render passes read the lane, loop and
 * chaff lists and the bite, lit and sprungAt values that the tick side writes; a miss clears the
 * loop and chaff but keeps the lane.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// grounded trap move: a root lane grows from the caster to the target, a loop seats at the target's feet,
// then snaps shut, pins the target and cinches tighter a few times while chaff sprays off it.
final class SnapTrapFx extends AbstractMoveFx {

    /**
     * Colours are packed ARGB with a full-alpha top byte; the greens and SAP colour the roots,
     * loop and chaff, and the two soil shades colour dust and the dark ground pass.
     */
    private static final int ROOT_GREEN = 0xFF2E7D2A, BLADE_GREEN = 0xFF4FBE3A, TIP_PALE = 0xFFB6F07A,
            SAP = 0xFFF3FFE4, SOIL = 0xFF4E3B27, SOIL_DARK = 0xFF1C1610;
    // exact-tick beats on the nominal 50-tick clock (scaled per cast)
    private static final int NOMINAL = 50, BAIT_END = 12, LOOP_END = 22, SNAP_NOMINAL = 26, SETTLE_NOMINAL = 44;
    /**
     * Bounds for the snap tick as fractions of the duration: with 50 ticks the snap must land
     * between tick 23 (ceil of 23.0) and tick 31 (floor of 31.0).
     */
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    /**
     * The stomp fires this many ticks before the snap, but no earlier than tick 1.
     */
    private static final int STOMP_LAG = 5;
    /**
     * By the snap the lane always holds 14 nodes and the loop 20 unit-circle offsets, because
     * snap() fills in any that are missing.
     */
    private static final int LANE_NODES = 14, LOOP_POINTS = 20;
    /**
     * Lane half-width as a fraction of reach(); each rim sits this far to one side of the
     * centreline.
     */
    private static final float LANE_HALF = 0.34f;
    private static final double FLOOR_LIFT = 0.045;
    /**
     * Loop radius factors on the catch half-width: 1.75 while open (bite 0) and 0.92 once bitten
     * (bite 1). LOOP_RISE sets how high the taut ring lifts at full bite.
     */
    private static final float LOOP_SLACK = 1.75f, LOOP_BITE = 0.92f, LOOP_RISE = 0.26f;
    /**
     * Caps the cinches, splits the snap-to-settle window into cinch intervals, and spaces the
     * cinch clamps around the loop.
     */
    private static final int CINCHES = 4;
    /**
     * Lengths in ticks of the lane recoil wave, the snap flash ring, each node's soil fade-in and
     * the stomp mark.
     */
    private static final float RECOIL_TICKS = 9f, SHUT_LIGHT = 7f, NODE_FADE_IN = 10f, SLAP_TICKS = 30f;
    private static final int CHAFF_PER_CINCH = 12, CHAFF_LIFE = 34;
    /**
     * Gravity is subtracted from chaff velocity before drag multiplies it. NO_REST marks chaff
     * whose landing height has not been sampled yet.
     */
    private static final double CHAFF_GRAVITY = 0.024, CHAFF_DRAG = 0.935, NO_REST = Double.NEGATIVE_INFINITY;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A lane node: mid lies on the caster-to-catch line, and left and right are its rims. born is
     * the tick it was written, and the dark pass uses it to fade that node's soil ridge in.
     */
    private static final class Node {
        Vec3 mid, left, right; // floor seats along the lane; left/right = rims
        int born;
    }

    /**
     * A flying chaff shard: axis points from pos toward its tip and follows the velocity, roll
     * orients the shard, rest is the floor height once sampled, and it is dropped when age reaches
     * life.
     */
    private static final class Chaff {
        Vec3 pos, vel, axis, roll; double rest = NO_REST; float len; int age, life;
    }

    /**
     * May be null or removed; body() then falls back to a box around the source.
     */
    private final Entity user;
    private final List<Node> lane = new ArrayList<>();
    /**
     * loop holds unit-circle XZ offsets in build order. loopWorld is their ground-seated world
     * copy, which seatLoop rebuilds every tick.
     */
    private final List<Vec3> loop = new ArrayList<>(), loopWorld = new ArrayList<>();
    private final List<Chaff> chaff = new ArrayList<>();
    /**
     * Beat ticks fixed once per cast in the constructor; onTick and hold compare age against them.
     */
    private final int baitEnd, loopEnd, snapAt, settleAt, stompAt, cinchEvery;
    /**
     * bite is 0 before the snap and after a miss, and 1 from the snap on; it drives the loop
     * radius, rise, cord width and alpha. lit jumps to 1 at the snap, fades after settleAt, and
     * brightens the lane.
     */
    private float bite, lit;
    /**
     * sprungAt stays -1 until the snap and returns to -1 on a miss; the render passes treat a
     * negative value as no recoil wave and no flash.
     */
    private int cinches, cinchAt = -1, sprungAt = -1;
    private boolean baited, sprung;
    /**
     * laneFrom is fixed at age 1 so every node measures from the same start; slap is the caster's
     * ground at the snap and anchors the stomp dust and the dark mark.
     */
    private Vec3 laneFrom, slap;

    SnapTrapFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Order matters: snapAt comes first, loopEnd is clamped below it, and baitEnd is clamped
        // below loopEnd. With 50 ticks this gives snap 26, stomp 21, loopEnd 22, baitEnd 12 and
        // settle 44; with 20 ticks it gives snap 10, stomp 5, loopEnd 9, baitEnd 5 and settle 18.
        int holdFrom = (int) Math.ceil(duration * CONTACT_MIN), holdTo = (int) Math.floor(duration * CONTACT_MAX);
        snapAt = Math.max(holdFrom, Math.min(holdTo, beat(SNAP_NOMINAL)));
        stompAt = Math.max(1, snapAt - STOMP_LAG);
        loopEnd = Math.max(3, Math.min(snapAt - 1, beat(LOOP_END)));
        baitEnd = Math.max(2, Math.min(loopEnd - 2, beat(BAIT_END)));
        // Keeps at least 8 ticks between the snap and the settle so the cinches have room.
        settleAt = Math.max(snapAt + 8, Math.min(duration - 1, beat(SETTLE_NOMINAL)));
        // With 50 ticks, (44 - 26) / 4 = 4, so cinches come at ticks 30, 34, 38 and 42; with 20
        // ticks, 8 / 4 = 2.
        cinchEvery = Math.max(2, (settleAt - snapAt) / CINCHES);
    }

    /**
     * Rescales a tick from the 50-tick clock to this cast's duration, rounded and at least 1; for
     * example 26 becomes round(10.4) = 10 with 20 ticks.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float k) { return k < 0f ? 0f : k > 1f ? 1f : k; }

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // The fallback box is 1.2 wide and 1.6 tall, reaching 1.2 below the source and 0.4 above
        // it.
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /**
     * Largest side of the caster box, used as the size unit for lane width, stomp dust and line
     * widths; a collapsed box counts as 1.0.
     */
    private double reach() { AABB b = body(); double s = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())); return s > 1e-3 ? s : 1.0; }

    /**
     * Half the wider horizontal side of the target box, preferring the posed one; a 0.6-wide box
     * gives 0.3, and a collapsed box gives 0.5.
     */
    private double caughtHalf() { AABB t = posedTargetBox(); if (t == null) t = targetBox; double s = Math.max(t.getXsize(), t.getZsize()); return (s > 1e-3 ? s : 1.0) * 0.5; }

    /**
     * Aim direction flattened to the XZ plane; a vertical or zero aim falls back to +X.
     */
    private Vec3 flatAim() { Vec3 f = new Vec3(dir.x, 0, dir.z); return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize(); }

    /**
     * Horizontal perpendicular to the flat aim, for example (0, 0, 1) when aiming along +X.
     */
    private Vec3 flatSide() { Vec3 s = flatAim().cross(UP); return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize(); }

    private Vec3 floorAt(double x, double z, double fallback) {
        return new Vec3(x, surfaceUnder(x, z, fallback) + FLOOR_LIFT, z);
    }

    /**
     * Prefers the live lead foot; otherwise it steps forward from the caster's ground by 30% of
     * the body's X size.
     */
    private Vec3 laneStart() {
        Vec3 live = leadFoot(null);
        if (live != null) return floorAt(live.x, live.z, casterGround().y);
        Vec3 g = casterGround().add(flatAim().scale(body().getXsize() * 0.3));
        return floorAt(g.x, g.z, casterGround().y);
    }

    private Vec3 caughtGround() { return groundAt(targetCenter.x, targetCenter.z).add(0, FLOOR_LIFT, 0); }

    /**
     * Blends linearly from 1.75 to 0.92 times the half-width; for a half-width of 0.3 that is
     * 0.525 open and 0.276 bitten.
     */
    private double loopRadius() { double half = caughtHalf(); return half * (LOOP_SLACK + (LOOP_BITE - LOOP_SLACK) * bite); }

    @Override
    protected void onTick() {
        // Captured once, so nodes written on later ticks share one start point.
        if (age == 1) laneFrom = laneStart();
        if (age <= baitEnd) bait(); else if (age <= loopEnd) reel();
        if (age == stompAt) stompSelf(0f);
        // The sprung flag means this fires at most once; hold then runs on the same tick as the
        // snap.
        if (age == snapAt && !sprung) { sprung = true; snap(); }
        if (sprung) hold();
        // Runs after any snap so the loop is re-seated with the new bite radius before rendering.
        seatLoop();
        advanceChaff();
    }

    // loop re-seats each tick from the live catch so it visibly tightens and follows the body while held
    private void seatLoop() {
        // Cleared first, so a missed or empty loop leaves loopWorld empty and drawLoop skips it.
        loopWorld.clear();
        if (loop.isEmpty() || missed) return;
        Vec3 g = caughtGround(); double r = loopRadius();
        // Each offset is scaled by the current radius and set on the ground under it, so the ring
        // drapes over uneven floor and follows the catch.
        for (Vec3 o : loop) loopWorld.add(groundAt(g.x + o.x * r, g.z + o.z * r).add(0, FLOOR_LIFT, 0));
    }

    private void bait() {
        if (!baited) {
            baited = true; // planting sounds at the caster as the lane starts
            sound(body().getCenter(), SoundEvents.GRASS_PLACE, 0.38f, 0.65f);
            sound(body().getCenter(), SoundEvents.ROOTED_DIRT_PLACE, 0.32f, 0.6f);
        }
        // Nodes grow in proportion to age / baitEnd; with baitEnd 12, age 6 wants round(7.0) = 7
        // nodes.
        int want = Math.max(1, Math.round(LANE_NODES * (age / (float) baitEnd)));
        while (lane.size() < want) writeNode(lane.size());
        if (age % 3 == 0 && !lane.isEmpty()) { // soil blooms at the newest node
            Node n = lane.get(lane.size() - 1);
            sound(n.mid, SoundEvents.HANGING_ROOTS_PLACE, 0.28f, 0.7f + rnd.nextFloat() * 0.15f);
            puff(n.mid.add(jitter(0.16)), flatAim().scale(0.03).add(0, 0.018, 0), 20 + rnd.nextInt(8),
                    0.17f, 0.024f, SOIL, 0.24f, 0.0018f, 0.93f);
        }
        if (age % 2 == 0) { // dust at the casting foot so the cast reads grounded
            Vec3 g = casterGround();
            puff(g.add(jitter(0.22)).add(0, 0.04, 0), jitter(0.03).add(0, 0.022, 0), 18 + rnd.nextInt(8),
                    0.19f, 0.026f, SOIL_DARK, 0.22f, 0.002f, 0.94f);
        }
    }

    private void reel() {
        while (lane.size() < LANE_NODES) writeNode(lane.size());
        // Loop points grow over the reel window; with baitEnd 12 and loopEnd 22, age 17 wants
        // round(10.0) = 10 points.
        int want = Math.max(1, Math.round(LOOP_POINTS * ((age - baitEnd) / (float) Math.max(1, loopEnd - baitEnd))));
        while (loop.size() < want && loop.size() < LOOP_POINTS) {
            // Angles start at pi, so point 0 sits on the -X side and each later point turns by
            // 2pi/20.
            double a = (2 * Math.PI / LOOP_POINTS) * loop.size() + Math.PI;
            loop.add(new Vec3(Math.cos(a), 0, Math.sin(a)));
        }
        if (age % 3 == 0) {
            Vec3 g = caughtGround();
            sound(g, SoundEvents.CAVE_VINES_BREAK, 0.3f, 0.8f + rnd.nextFloat() * 0.15f);
            double a = rnd.nextDouble() * Math.PI * 2, r = loopRadius();
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(r);
            Vec3 at = groundAt(g.x + out.x, g.z + out.z).add(0, FLOOR_LIFT, 0);
            mote(at, new Vec3(0, 0.014, 0).add(jitter(0.008)), 14, 0.03f * scale, ROOT_GREEN, BLADE_GREEN, 0f, 0.96f);
        }
    }

    // seat one lane node between the caster and the catch, with rims to either side
    private void writeNode(int index) {
        Vec3 from = laneFrom != null ? laneFrom : casterGround(), to = caughtGround();
        // Index 0 sits 1/14 of the way along and index 13 sits exactly on the catch; the start
        // point itself gets no node.
        double k = (index + 1) / (double) LANE_NODES;
        // The catch end is sampled again on each call, so nodes written on different ticks follow
        // where the target was at that moment, and older nodes are never moved.
        double x = from.x + (to.x - from.x) * k, z = from.z + (to.z - from.z) * k;
        double w = reach() * LANE_HALF; Vec3 side = flatSide();
        Node n = new Node();
        n.mid = floorAt(x, z, from.y);
        // Rims fall back to the mid node's height when no surface is found under them.
        n.left = floorAt(x + side.x * w, z + side.z * w, n.mid.y);
        n.right = floorAt(x - side.x * w, z - side.z * w, n.mid.y);
        n.born = age;
        lane.add(n);
    }

    private void snap() {
        while (lane.size() < LANE_NODES) writeNode(lane.size());
        // Completes the ring if the reel window was too short to lay all 20 points.
        while (loop.size() < LOOP_POINTS) { double a = (2 * Math.PI / LOOP_POINTS) * loop.size() + Math.PI; loop.add(new Vec3(Math.cos(a), 0, Math.sin(a))); }
        // Setting cinchAt to the snap tick makes the first cinch wait a full cinchEvery.
        bite = 1f; lit = 1f; sprungAt = age; cinchAt = age;
        slap = casterGround();
        strikeTarget(1.15f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.44f, 28.0);
        Vec3 g = caughtGround();
        // root wood + crit strike + bass thud
        sound(g, SoundEvents.VINE_BREAK, 1f, 0.55f);
        sound(g, SoundEvents.BAMBOO_WOOD_HIT, 0.9f, 0.6f);
        sound(g, SoundEvents.WOOD_BREAK, 0.75f, 0.52f);
        sound(g, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 0.7f);
        sound(g, SoundEvents.NOTE_BLOCK_BASS.value(), 0.62f, 0.55f);
        sound(slap, SoundEvents.MUD_BREAK, 0.7f, 0.6f);
        // green root bursts radiating from the loop the instant it bites
        double r = loopRadius();
        // Bursts sit on the already bitten radius, because bite was set to 1 above.
        for (int i = 0; i < 28; i++) {
            double a = rnd.nextDouble() * Math.PI * 2; Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = groundAt(g.x + out.x * r, g.z + out.z * r).add(0, FLOOR_LIFT, 0);
            mote(at, out.scale(0.05 + rnd.nextDouble() * 0.07).add(0, 0.14 + rnd.nextDouble() * 0.1, 0),
                    16 + rnd.nextInt(10), 0.052f * scale, rnd.nextBoolean() ? BLADE_GREEN : TIP_PALE, ROOT_GREEN, 0.026f, 0.94f);
        }
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2; Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = groundAt(g.x + out.x * r * 1.1, g.z + out.z * r * 1.1).add(0, FLOOR_LIFT, 0);
            puff(at, out.scale(0.055).add(0, 0.03, 0), 24 + rnd.nextInt(10), 0.28f, 0.042f, SOIL, 0.30f, 0.0018f, 0.94f);
        }
        for (int i = 0; i < 9; i++) { // dust ring at the caster's stomp
            double a = rnd.nextDouble() * Math.PI * 2; Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = groundAt(slap.x + out.x * reach() * 0.45, slap.z + out.z * reach() * 0.45);
            puff(at.add(0, 0.05, 0), out.scale(0.06).add(0, 0.034, 0), 22 + rnd.nextInt(10), 0.26f, 0.044f, SOIL_DARK, 0.28f, 0.002f, 0.94f);
        }
        // The snap throws 20 chaff; each cinch adds another CHAFF_PER_CINCH.
        shred(20);
    }

    private void hold() {
        pressTarget(0.85f); // keep the caught body pressed down
        // A cinch needs a live catch, a tick inside the settle window, fewer than 4 cinches so
        // far, and cinchEvery ticks since the last cinch or the snap.
        if (!missed && age <= settleAt && cinches < CINCHES && age >= cinchAt + cinchEvery) {
            cinches++; cinchAt = age; // each cinch tightens the pin
            Vec3 g = caughtGround();
            float step = 0.6f + 0.12f * cinches; // rising pitch = the noose drawing in tighter
            sound(g, SoundEvents.HANGING_ROOTS_BREAK, 0.48f, step);
            sound(g, SoundEvents.MOSS_BREAK, 0.4f, step + 0.2f);
            shred(CHAFF_PER_CINCH);
        }
        if (age % 2 == 0 && !lane.isEmpty()) { // green motes rise off the lane
            Node n = lane.get(rnd.nextInt(lane.size()));
            mote(n.mid, new Vec3(0, 0.02 + rnd.nextDouble() * 0.012, 0).add(jitter(0.006)), 14 + rnd.nextInt(6),
                    0.028f * scale, BLADE_GREEN, TIP_PALE, 0f, 0.97f);
        }
        if (age % 3 == 0 && !missed) { // sap drips off the caught body
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)), 16, 0.03f * scale, ROOT_GREEN, BLADE_GREEN, 0.012f, 0.96f);
        }
        // Lowers lit by 0.04 per tick to a floor of 0.3, which takes 18 ticks from 1.
        if (age > settleAt) lit = Math.max(0.3f, lit - 0.04f);
    }

    private void shred(int count) {
        Vec3 g = caughtGround(); double r = loopRadius();
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2; Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Chaff c = new Chaff();
            // Chaff starts just inside the bitten rim and slightly above the ground, then flies
            // outward and up with a random spread.
            c.pos = g.add(out.scale(r * 0.95)).add(0, 0.06, 0);
            c.vel = out.scale(0.06 + rnd.nextDouble() * 0.09).add(0, 0.13 + rnd.nextDouble() * 0.11, 0).add(jitter(0.02));
            c.axis = out; c.roll = jitter(1).normalize();
            // Shard length is 10 to 20% of the catch half-width; life runs from 34 to 43 ticks.
            c.len = (float) (caughtHalf() * (0.10 + rnd.nextDouble() * 0.10));
            c.life = CHAFF_LIFE + rnd.nextInt(10);
            chaff.add(c);
        }
    }

    private void advanceChaff() {
        Iterator<Chaff> it = chaff.iterator();
        while (it.hasNext()) {
            Chaff c = it.next();
            // Gravity is applied before drag each tick, so a rising shard peaks after a few ticks.
            c.vel = c.vel.add(0, -CHAFF_GRAVITY, 0).scale(CHAFF_DRAG);
            // The landing height is sampled once, under the point where the shard starts to fall,
            // and then serves as its floor for good.
            if (c.rest == NO_REST && c.vel.y < 0) c.rest = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
            c.pos = c.pos.add(c.vel);
            // On touchdown the shard is held 0.035 above the floor, loses its vertical speed and
            // keeps 30% of its horizontal speed, so it skids to a stop.
            if (c.rest != NO_REST && c.pos.y < c.rest + 0.035) {
                c.pos = new Vec3(c.pos.x, c.rest + 0.035, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.3, 0, c.vel.z * 0.3);
                if (c.vel.lengthSqr() > 1e-5) c.axis = c.vel.normalize();
            } else if (c.vel.lengthSqr() > 1e-5) c.axis = c.vel.normalize();
            // Removal goes through the iterator so the list can shrink during the loop.
            if (++c.age >= c.life) it.remove();
        }
    }

    /**
     * Resetting bite and sprungAt also turns off the lane recoil wave and the snap flash.
     */
    @Override
    protected void onMissed() {
        // on a miss the loop and chaff are dropped; the lane stays
        loop.clear(); chaff.clear(); bite = 0f; sprungAt = -1;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips drawing entirely when the effect has almost faded.
        if (fade <= 0.03f) return;
        drawLane(buffer, cam, camLeft, camUp, t);
        drawLoop(buffer, cam, camLeft, camUp, t);
        drawChaff(buffer, cam);
    }

    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lane.size() < 2) return;
        int n = lane.size(); double r = reach();
        float lip = (float) (r * 0.018), core = (float) (r * 0.012);
        float base = 0.30f * fade;
        // the snap pass travels back up the lane: a bright recoil racing from the loop toward the caster
        float wave = sprungAt < 0 ? -1f : clamp01((t - sprungAt) / RECOIL_TICKS);
        // hot peaks at 1 on the segment whose here matches wave and falls to 0 within 1/6 of it.
        // With 14 nodes and wave 0.5, segment 7 gets 1, segment 6 gets about 0.57 and segment 5
        // about 0.14, which is below the 0.15 needed for the sap core.
        for (int i = 0; i + 1 < n; i++) {
            Node a = lane.get(i), b = lane.get(i + 1);
            // Measured as i / n, so the last segment drawn (i = n - 2) never reaches 0.
            float here = 1f - (float) i / n; // 1 = caster end, toward 0 = loop end
            float hot = 0f;
            if (wave >= 0f && wave <= 1f) hot = Math.max(0f, 1f - Math.abs((1f - here) - (1f - wave)) * 6f);
            // With lit 1 and hot 0 this is 0.30 * fade; a dimmed lit of 0.3 lowers the base share
            // to 0.195 * fade.
            float a0 = base * (0.5f + 0.5f * lit) + 0.55f * hot * fade;
            // root ridge down the centre + rims
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.mid, b.mid, (float) (r * 0.030 * (1 + hot)), ROOT_GREEN, a0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.left, b.left, lip, BLADE_GREEN, a0 * 0.7f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.right, b.right, lip, BLADE_GREEN, a0 * 0.7f);
            if (hot > 0.15f) FxGeometry.segment(buffer, cam, camLeft, camUp, a.mid, b.mid, core, SAP, 0.85f * hot * fade);
        }
    }

    private void drawLoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (loopWorld.size() < 3 || missed) return;
        double half = caughtHalf();
        // rise is zero before the snap, so only the floor ring draws then. Cord width and alpha
        // grow with bite, and alpha goes from 0.32 to 0.70 times fade.
        float rise = (float) (half * LOOP_RISE * bite), cord = (float) (half * 0.055 * (1 + bite)), taut = (float) (half * 0.038);
        float a = (0.32f + 0.38f * bite) * fade;
        int n = loopWorld.size();
        // cord ring on the floor; once it bites, a raised taut ring braced down to the floor ring
        Vec3 prevLow = null, prevHigh = null;
        // Running i up to n and reading i % n closes the ring back to point 0.
        for (int i = 0; i <= n; i++) {
            Vec3 low = loopWorld.get(i % n), high = low.add(0, rise, 0);
            if (prevLow != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prevLow, low, cord, ROOT_GREEN, a);
                if (rise > 0.01f) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prevHigh, high, taut, BLADE_GREEN, a * 1.1f);
                    // Each brace runs diagonally from the previous floor point to the current
                    // raised point.
                    FxGeometry.cylinder(buffer, cam, prevLow, high, (float) (half * 0.030), (float) (half * 0.016), 4, ROOT_GREEN, TIP_PALE, a * 0.55f, a * 0.35f);
                }
            }
            prevLow = low; prevHigh = high;
        }
        if (!sprung) return;
        // cinch clamps crawl the loop, one per squeeze so far
        for (int i = 0; i < cinches; i++) {
            // The clamps turn with the render time at 0.1 radians per tick, which is about 63
            // ticks per turn.
            double turn = t * 0.1;
            // Clamps are spaced n / 4 points apart; with 20 points at t = 31.4 they sit at indices
            // 10, 15, 0 and 5.
            int idx = Math.floorMod((int) ((turn / (2 * Math.PI)) * n) + i * (n / Math.max(1, CINCHES)), n);
            Vec3 at = loopWorld.get(idx).add(0, rise * 0.6, 0);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) (half * 0.22),
                    (float) (half * 0.05), 4, SAP, TIP_PALE, 0.40f * fade, (float) turn);
        }
        // the snap flash: a ring widening out from the loop where it bit
        float since = sprungAt < 0 ? 999f : t - sprungAt;
        if (since < SHUT_LIGHT) {
            // Over 7 ticks the flash ring grows from 0.8 to 2.2 half-widths and thins to 0.012; it
            // is anchored on loop point 0, raised by rise.
            float flash = 1f - since / SHUT_LIGHT;
            Vec3 at = loopWorld.get(0).add(0, rise, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    (float) (half * (0.8 + 1.4 * (1f - flash))), (float) (half * 0.10 * flash + 0.012),
                    TIP_PALE, 0.55f * flash * fade, 24);
        }
    }

    private void drawChaff(VertexConsumer buffer, Vec3 cam) {
        if (chaff.isEmpty()) return;
        for (Chaff c : chaff) {
            // Alpha falls linearly with age from 0.8 * fade, and nearly invisible shards are
            // skipped.
            float a = (1f - c.age / (float) c.life) * 0.8f * fade;
            if (a <= 0.02f) continue;
            Vec3 tip = c.pos.add(c.axis.scale(c.len));
            FxGeometry.shard(buffer, cam, c.pos, tip, c.len * 0.26f, c.roll, ROOT_GREEN, BLADE_GREEN, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || lane.isEmpty()) return;
        int n = lane.size();
        for (int i = 0; i + 1 < n; i++) {
            Node a = lane.get(i), b = lane.get(i + 1);
            // Each segment's soil ridge fades in over 10 ticks from its first node's birth; a node
            // born at tick 5 is at half strength at t = 10.
            float age0 = clamp01((t - a.born) / NODE_FADE_IN);
            float alpha = 0.20f * age0 * fade;
            FxGeometry.ridgeSpan(fog, cam, a.mid, b.mid, a.left.subtract(a.mid), b.left.subtract(b.mid),
                    new Vec3(0, 0.035, 0), new Vec3(0, 0.035, 0), SOIL, SOIL_DARK, alpha, alpha);
            FxGeometry.ridgeSpan(fog, cam, a.mid, b.mid, a.right.subtract(a.mid), b.right.subtract(b.mid),
                    new Vec3(0, 0.035, 0), new Vec3(0, 0.035, 0), SOIL, SOIL_DARK, alpha, alpha);
        }
        // slap is only set by the snap, so the mark appears then and fades linearly to nothing
        // over 30 ticks.
        if (slap != null && t < snapAt + SLAP_TICKS) { // the stomp's dark mark on the ground
            float k = clamp01((t - snapAt) / SLAP_TICKS);
            FxGeometry.disc(fog, cam, slap.add(0, 0.02, 0), UP, (float) (reach() * 0.55),
                    16, SOIL_DARK, SOIL, (1f - k) * 0.45f * fade, 0f);
        }
    }
}
