package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Breakneck Blitz. A lane is marked out from the caster toward the target and
// run down once: a spearhead flashes along it, hoops burst behind it, stone
// plates are torn from the lane edges and hurled up, and the blitz lands through
// the target before booms carry the wave out past it. The charge runs forward
// only as fast as its time runs, and a trench stays open behind the run.
final class BreakneckBlitzFx extends AbstractMoveFx {

    // Grit, gold, thunder. The boulders are stone; the marks are light.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFD8DEE6;
    private static final int PALE_GOLD = 0xFFFFF0C8;
    private static final int GRIT = 0xFF6B5C4A;
    private static final int SOIL = 0xFF3A2C1E;

    // On-screen ticks at the design rate, scaled to this duration.
    private static final int NOMINAL = 92;
    private static final int MARK_END = 18;
    private static final int LAUNCH_TICK = 18;
    private static final int RUN_TICKS = 26;
    private static final int BLITZ_TICK = 44;
    private static final int[] BOOMS = {48, 52, 57};
    private static final float[] BOOM_POWER = {0.60F, 0.50F, 0.45F};
    private static final int COOL_START = 60;
    private static final int COOL_TICKS = 32;

    private static final int LANE_NODES = 30;
    private static final int CHEVRONS = 9;
    private static final int CHEVRON_FADE = 6;
    private static final int HOOP_SPACING = 2;     // ticks of run between hoops
    private static final int HOOP_TICKS = 12;
    private static final int PLATES_PER_TICK = 3;  // flung from the lane during the run
    private static final int MAX_PLATES = 64;
    private static final int WAKE_TICKS = 18;
    private static final int WAKE_HOOPS = 6;

    private static final double OVERRUN = 0.9;     // grind this many gaps past the landing
    private static final double LANE_WIDTH = 0.85; // half-width as a multiple of reach
    private static final double FLOOR_LIFT = 0.06;
    private static final float PLATE_GRAVITY = 0.055F;
    private static final float PLATE_DRAG = 0.985F;

    private static final class Plate {
        Vec3 pos;
        Vec3 vel;
        double yaw;
        double spin;
        float hx;
        float hy;
        float hz;
        long seed;
        double restY = Double.NaN;
        boolean rested;
    }

    private static final class Hoop {
        Vec3 at;
        int born;
        float power; // scales the ring's final radius (stronger booms bloom wider)
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Hoop> hoops = new ArrayList<>();
    private final Vec3[] lane = new Vec3[LANE_NODES]; // ground truth for the path
    private Vec3 axis = new Vec3(1, 0, 0);            // toward the target, flat
    private Vec3 side = new Vec3(0, 0, 1);            // lane right-hand perpendicular
    private double gap;                               // launch distance to the target
    private double laneLength;                        // gap plus the overrun
    private float charge;                             // how thick the marks are running
    private float head;                               // the spearhead's remaining life
    private float blast;                              // the killing wave's remaining life
    private double frontRun;                          // how far the spearhead has carried
    private boolean launched;
    private boolean struck;

    BreakneckBlitzFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** A nominal on-screen beat scaled to this cast's duration, at least one tick. */
    private int beat(int nominal) {
        // Scales by the cast's duration against the 92-tick design; e.g. a 46-tick cast turns
        // BLITZ_TICK 44 into 22. The floor of one keeps later divisions by a beat from being by
        // zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    /** The target's size: the largest side of its posed box, or of its stored box when unposed. */
    private double targetReach() {
        AABB b = posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) return Math.max(targetReach() * 0.8, 1.0);
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double laneHalf() {
        return Math.max(userReach(), targetReach()) * LANE_WIDTH;
    }

    /** Lays the lane from the caster's feet toward the target and past it, each
     *  node settled to the floor. */
    private void layLane() {
        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        Vec3 flat = new Vec3(to.x - from.x, 0, to.z - from.z);
        axis = unit(flat, new Vec3(1, 0, 0));
        // A quarter turn of the flat axis in the ground plane, giving the lane's right-hand side.
        side = new Vec3(-axis.z, 0, axis.x);
        // The gap never falls below twice the target's size, so a target standing on the caster
        // still gets a lane with room to run.
        gap = Math.max(targetReach() * 2.0, flat.length());
        // The lane runs well past the target so the overrun, wake and trench have ground to sit
        // on; e.g. gap 4 and reach 1 give 4 * 1.9 + 3 = 10.6.
        laneLength = gap * 1.9 + targetReach() * 3.0;
        for (int i = 0; i < LANE_NODES; i++) {
            Vec3 at = from.add(axis.scale(laneLength * i / (LANE_NODES - 1.0)));
            lane[i] = groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0);
        }
    }

    /** The lane at some distance down it, interpolated between the settled nodes. */
    private Vec3 laneAt(double d) {
        // Clamps to just under the last node so i + 1 stays in range; a distance at or past
        // laneLength lands near the final node rather than indexing past the array. Negative
        // distances clamp to node 0.
        double k = Math.max(0, Math.min(LANE_NODES - 1.0001, d / laneLength * (LANE_NODES - 1)));
        int i = (int) k;
        return lane[i].lerp(lane[i + 1], k - i);
    }

    /** Where the spearhead is at a given time: still through the mark beat, then
     *  down the lane to the target, then out the other side. */
    private double frontAt(float t) {
        float launch = beat(LAUNCH_TICK);
        if (t <= launch) return 0;
        float run = t - launch;
        int cross = beat(RUN_TICKS);
        // The run covers only the gap (caster to target) over the run beat, so the spearhead
        // reaches the target at launch + run, not the lane's end; e.g. with duration 92, launch 18
        // and cross 26, tick 31 puts the front at gap * 13/26 = half the gap.
        if (run <= cross) return Math.min(laneLength, gap * (run / (double) cross));
        // After the crossing, the front carries on from the gap to the lane's end over the wake
        // beat, then holds at laneLength.
        float through = Math.min(1f, (run - cross) / (float) beat(WAKE_TICKS));
        return Math.min(laneLength, gap + (laneLength - gap) * through);
    }

    @Override
    protected void onTick() {
        int markEnd = beat(MARK_END);
        int launch = beat(LAUNCH_TICK);
        int blitzTick = beat(BLITZ_TICK);

        // The lane is laid once on the first tick; renders bail out while lane[0] is still null,
        // so nothing draws before this.
        if (age == 1) {
            layLane();
            braceSelf(1.0f);
            sound(casterGround(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 1.4f);
            sound(casterGround(), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.8f);
            traumaNear(0.10f, 30.0);
        }
        if (age <= markEnd) mark(markEnd);
        // launchFront sets launched, so a repeated age cannot fire the launch twice.
        if (age == launch && !launched) launchFront();
        // The old front is kept so run() spreads this tick's plates over only the stretch newly
        // crossed.
        double was = frontRun;
        frontRun = frontAt(age);
        // Checked against the previous front so run() stops once the front holds at the lane's
        // end.
        if (age > launch && frontRun > was) run(was, frontRun);
        if (age == blitzTick && !struck) blitz();
        for (int k = 0; k < BOOMS.length; k++) {
            // Each boom fires when age equals its scaled beat; on short casts two booms can scale
            // to the same tick and both fire.
            if (age == beat(BOOMS[k])) boom(k);
        }
        advancePlates();
        // Hoops live one hoop beat from their birth tick, matching the fade in renderHoops.
        hoops.removeIf(h -> age - h.born > beat(HOOP_TICKS));

        // Each pulse decays geometrically per tick, so a value set to 1 fades over tens of ticks
        // without further upkeep.
        charge *= 0.93f;
        head *= 0.88f;
        blast *= 0.86f;
    }

    /** The marking beat: motes are drawn in to the caster from behind, and dust
     *  drifts along the axis beside it. */
    private void mark(int markEnd) {
        // Runs from near zero on tick 1 to 1 at the mark's end, driving the pull speed and the
        // rising pitch.
        float k = age / (float) markEnd;
        charge = Math.max(charge, k);
        Vec3 c = casterGround();
        double span = userReach();
        for (int i = 0; i < 6; i++) {
            double back = span * (1.0 + rnd.nextDouble() * 5.0);
            double across = (rnd.nextDouble() - 0.5) * span * 5.0;
            Vec3 at = c.subtract(axis.scale(back)).add(side.scale(across)).add(0, 0.15 + rnd.nextDouble() * span * 1.2, 0);
            Vec3 pull = c.add(0, span * 0.5, 0).subtract(at);
            // The floor of 0.5 keeps motes that start close to the caster from getting an
            // oversized speed; lifetime is set so each mote travels about as far as its pull.
            double d = Math.max(0.5, pull.length());
            mote(at, pull.scale((0.10 + 0.08 * k) / d), (int) (d * 5), 0.08f,
                    WHITE, SILVER, 0.0f, 0.99f);
        }
        if (age % 3 == 0) {
            Vec3 at = c.subtract(axis.scale(span * (1.0 + rnd.nextDouble() * 3.0)))
                    .add(side.scale((rnd.nextDouble() - 0.5) * span * 3.0));
            puff(groundAt(at.x, at.z).add(0, 0.06, 0),
                    axis.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.03f, GRIT, 0.26f, 0.0018f, 0.92f);
        }
        if (age % 4 == 0) sound(c, SoundEvents.BREEZE_WHIRL, 0.45f, 1.0f + k * 0.8f);
        if (age % 6 == 0) sound(c, SoundEvents.COPPER_BULB_TURN_ON, 0.40f, 1.2f + k * 0.6f);
    }

    private void launchFront() {
        launched = true;
        head = 1f;
        Vec3 c = casterGround();
        sound(c, SoundEvents.MACE_SMASH_AIR, 1.0f, 0.7f);
        sound(c, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.8f, 0.6f);
        sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.55f);
        traumaNear(0.35f, 34.0);
        for (int i = 0; i < 24; i++) {
            // Falls back to straight behind when the jittered vector nearly cancels the backward
            // axis.
            Vec3 out = unit(axis.scale(-1).add(jitter(0.8)), axis.scale(-1));
            mote(c.add(0, userReach() * 0.4, 0).add(jitter(0.4)),
                    out.scale(0.18 + rnd.nextDouble() * 0.2).add(0, 0.06, 0),
                    16 + rnd.nextInt(10), 0.09f, WHITE, PALE_GOLD, 0.006f, 0.94f);
        }
    }

    /** The charge down the lane between the launch beat and the landing: the
     *  spearhead flashes forward and kicks plumes in its wake, hoops spit out as
     *  it passes, and plates are torn from the lane edges and hurled up by it. */
    private void run(double was, double now) {
        Vec3 at = laneAt(now);
        head = 1f;
        double half = laneHalf();
        // Counted from launch, so hoops drop every other tick of the run, whatever the cast's
        // length.
        if ((age - beat(LAUNCH_TICK)) % HOOP_SPACING == 0) {
            Hoop h = new Hoop();
            h.at = at;
            h.born = age;
            // Hoops dropped past the target bloom wider than those before it.
            h.power = now < gap ? 1f : 1.4f;
            hoops.add(h);
        }
        // Plates are torn from the lane out to a random side and thrown up and
        // outward; they settle to the floor where they land.
        for (int i = 0; i < PLATES_PER_TICK && plates.size() < MAX_PLATES; i++) {
            // Spread over the span crossed this tick so a fast front leaves no bare stretches
            // between plates.
            double d = was + (now - was) * rnd.nextDouble();
            double lat = (rnd.nextBoolean() ? 1 : -1) * half * (0.3 + rnd.nextDouble() * 0.7);
            Vec3 root = laneAt(d).add(side.scale(lat));
            Plate p = new Plate();
            p.pos = groundAt(root.x, root.z).add(0, 0.10, 0);
            // Thrown away from the lane on the side they came from, leaning forward along the run.
            Vec3 out = unit(side.scale(Math.signum(lat)).add(axis.scale(0.55)).add(jitter(0.25)),
                    side.scale(Math.signum(lat)));
            p.vel = out.scale(0.22 + rnd.nextDouble() * 0.26).add(0, 0.26 + rnd.nextDouble() * 0.24, 0);
            p.hx = (float) (half * (0.16 + rnd.nextDouble() * 0.16));
            p.hy = p.hx * (0.22f + rnd.nextFloat() * 0.20f);
            p.hz = p.hx * (0.7f + rnd.nextFloat() * 0.6f);
            p.yaw = rnd.nextDouble() * Math.PI;
            p.spin = (rnd.nextDouble() - 0.5) * 0.4;
            p.seed = rnd.nextLong();
            plates.add(p);
        }
        // The surge: dust clouds at the spearhead and a spray of motes forward.
        for (int i = 0; i < 8; i++) {
            Vec3 out = unit(side.scale(rnd.nextDouble() - 0.5).add(axis.scale(0.4)).add(0, 0.3, 0), axis);
            puff(at.add(side.scale((rnd.nextDouble() - 0.5) * half * 1.4)).add(0, 0.08, 0),
                    out.scale(0.08 + rnd.nextDouble() * 0.08),
                    26 + rnd.nextInt(14), 0.40f, 0.05f, GRIT, 0.36f, 0.0020f, 0.92f);
        }
        for (int i = 0; i < 5; i++) {
            mote(at.add(jitter(half * 0.5)).add(0, 0.2, 0),
                    axis.scale(0.14 + rnd.nextDouble() * 0.2).add(jitter(0.08)).add(0, 0.06, 0),
                    12, 0.09f, rnd.nextBoolean() ? WHITE : PALE_GOLD, SILVER, 0.004f, 0.94f);
        }
        if (age % 2 == 0) sound(at, SoundEvents.GRAVEL_BREAK, 0.55f, 0.6f + rnd.nextFloat() * 0.25f);
        if (age % 3 == 0) sound(at, SoundEvents.BREEZE_SHOOT, 0.5f, 0.75f);
    }

    /** The blitz through the target: the real strike with a knockdown, a burst of
     *  motes, dust thrown down the lane past the target and a volley of plates. */
    private void blitz() {
        struck = true;
        blast = 1f;
        head = 1f;
        strikeTarget(2.2f, React.KNOCKDOWN);
        traumaNear(1.0f, 42.0);
        Vec3 hit = impactPoint;
        sound(hit, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.75f);
        sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.7f);
        sound(hit, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.6f);
        sound(hit, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.55f);
        // Motes burst forward from the hit, dust is thrown along the overrun, and
        // plates are flung up from it.
        double half = laneHalf();
        for (int i = 0; i < 44; i++) {
            Vec3 out = unit(axis.scale(0.7 + rnd.nextDouble() * 0.8).add(jitter(0.8)), axis);
            mote(hit.add(jitter(targetReach() * 0.3)),
                    out.scale(0.30 + rnd.nextDouble() * 0.5).add(0, 0.04 + rnd.nextDouble() * 0.16, 0),
                    18 + rnd.nextInt(14), 0.11f, rnd.nextBoolean() ? WHITE : PALE_GOLD, SILVER,
                    0.006f, 0.95f);
        }
        for (int i = 0; i < 14; i++) {
            Vec3 out = unit(axis.add(side.scale((rnd.nextDouble() - 0.5) * 1.6)), axis);
            // Dust roots fall on the overrun stretch past the target, between gap and gap * 1.9.
            Vec3 root = laneAt(gap + rnd.nextDouble() * gap * OVERRUN);
            puff(root.add(0, 0.1, 0), out.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.07, 0),
                    34 + rnd.nextInt(16), 0.56f, 0.07f, GRIT, 0.42f, 0.0018f, 0.93f);
        }
        for (int i = 0; i < 16 && plates.size() < MAX_PLATES; i++) {
            double d = gap + rnd.nextDouble() * gap * OVERRUN;
            // Lateral spread reaches further than during the run, so these plates can root beyond
            // the lane's edges.
            double lat = (rnd.nextBoolean() ? 1 : -1) * half * (0.3 + rnd.nextDouble() * 1.1);
            Vec3 root = laneAt(d).add(side.scale(lat));
            Plate p = new Plate();
            p.pos = groundAt(root.x, root.z).add(0, 0.12, 0);
            Vec3 out = unit(side.scale(Math.signum(lat)).add(axis.scale(0.8)).add(jitter(0.3)),
                    side.scale(Math.signum(lat)));
            p.vel = out.scale(0.30 + rnd.nextDouble() * 0.34).add(0, 0.34 + rnd.nextDouble() * 0.28, 0);
            p.hx = (float) (half * (0.18 + rnd.nextDouble() * 0.20));
            p.hy = p.hx * (0.22f + rnd.nextFloat() * 0.20f);
            p.hz = p.hx * (0.7f + rnd.nextFloat() * 0.6f);
            p.yaw = rnd.nextDouble() * Math.PI;
            p.spin = (rnd.nextDouble() - 0.5) * 0.5;
            p.seed = rnd.nextLong();
            plates.add(p);
        }
    }

    /** One boom fired at the target's point on the lane: a ring, a cloud, a
     *  shove. The front's hit was the blitz itself; these carry the wave out. */
    private void boom(int k) {
        // Each later boom is weaker: 0.70, 0.58, then 0.46 for the blast, and the hoop power goes
        // 1.8, 1.55, 1.3.
        blast = Math.max(blast, 0.7f - k * 0.12f);
        Hoop h = new Hoop();
        h.at = laneAt(gap);
        h.born = age;
        h.power = 1.8f - k * 0.25f;
        hoops.add(h);
        strikeTarget(BOOM_POWER[k], React.SNAP);
        traumaNear(0.40f - k * 0.08f, 36.0);
        Vec3 at = h.at;
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.75f + k * 0.12f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 0.7f + k * 0.1f);
        for (int i = 0; i < 10; i++) {
            Vec3 out = unit(side.scale(rnd.nextDouble() - 0.5).add(0, rnd.nextDouble() * 0.6, 0).add(axis.scale(0.4)), axis);
            puff(at.add(jitter(laneHalf() * 0.6)).add(0, 0.1, 0), out.scale(0.12 + rnd.nextDouble() * 0.1),
                    26 + rnd.nextInt(12), 0.44f, 0.06f, GRIT, 0.34f, 0.0018f, 0.92f);
        }
    }

    /** Plates fly ballistic arcs, bounce off the floor under them and come to
     *  rest. */
    private void advancePlates() {
        for (Plate p : plates) {
            if (p.rested) continue;
            p.vel = p.vel.add(0, -PLATE_GRAVITY, 0).scale(PLATE_DRAG);
            // The rest height is taken once, on the first falling tick, from the surface under the
            // plate at that point; a plate drifting sideways afterwards keeps that height.
            if (p.vel.y < 0 && Double.isNaN(p.restY)) {
                // Raised by the plate's half-height so it sits on the floor rather than sinking
                // into it.
                p.restY = surfaceUnder(p.pos.x, p.pos.z, lane[0].y) + p.hy;
            }
            Vec3 next = p.pos.add(p.vel);
            if (!Double.isNaN(p.restY) && next.y <= p.restY) {
                next = new Vec3(next.x, p.restY, next.z);
                // A hard landing bounces with a third of the fall speed and loses over half its
                // sideways speed; a soft one comes to rest for good.
                if (p.vel.y < -0.16) {
                    p.vel = new Vec3(p.vel.x * 0.46, -p.vel.y * 0.3, p.vel.z * 0.46);
                    p.spin *= 0.45;
                    sound(next, SoundEvents.STONE_FALL, 0.30f, 0.7f + rnd.nextFloat() * 0.4f);
                    puff(next.add(0, 0.05, 0), new Vec3(0, 0.03, 0), 20, 0.30f, 0.04f, SOIL, 0.30f, 0.0016f, 0.9f);
                } else {
                    p.vel = Vec3.ZERO;
                    p.spin = 0;
                    p.rested = true;
                }
            }
            p.pos = next;
            p.yaw += p.spin;
        }
    }

    // ---- Rendering ----

    /** The bright layer: the lane lights up around the spearhead as it runs, the
     *  spearhead travels down it, and the wake opens past the target. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lane[0] == null) return;
        renderLane(buffer, cam, camLeft, camUp, t);
        renderChevrons(buffer, cam, t);
        renderSpearhead(buffer, cam, camLeft, camUp, t);
        renderHoops(buffer, cam, t);
        renderWake(buffer, cam, camLeft, camUp, t);
    }

    private void renderLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float mark = Math.min(1f, t / beat(MARK_END));
        float cool = coolFade(t);
        if (cool <= 0.02f) return;
        double front = frontAt(t);
        double half = laneHalf();
        for (int i = 0; i < LANE_NODES - 1; i++) {
            double d0 = laneLength * i / (LANE_NODES - 1.0);
            // During the mark beat the lane draws out from the caster in step with the mark's
            // progress, reaching the target as it ends.
            if (t < beat(MARK_END) && d0 > gap * mark) break;
            // How hot the mark is here: brightest at the spearhead, fading with
            // distance from it.
            float burn = (float) Math.max(0, 1.0 - Math.abs(front - d0) / (gap * 0.5 + 1.0));
            int colour = FxGeometry.lerpColor(SILVER, WHITE, burn);
            float a = (0.24f + 0.70f * burn) * cool * fade;
            FxGeometry.segment(buffer, cam, camLeft, camUp, lane[i], lane[i + 1],
                    (float) (half * (0.10 + 0.16 * burn)), colour, a);
            if (burn > 0.05f) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, lane[i].add(side.scale(half)),
                        lane[i + 1].add(side.scale(half)), (float) (half * 0.07), PALE_GOLD, 0.5f * burn * cool * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, lane[i].subtract(side.scale(half)),
                        lane[i + 1].subtract(side.scale(half)), (float) (half * 0.07), PALE_GOLD, 0.5f * burn * cool * fade);
            }
        }
    }

    /** Chevrons laid along the lane during the mark beat, fading out just after
     *  launch. */
    private void renderChevrons(VertexConsumer buffer, Vec3 cam, float t) {
        int launch = beat(LAUNCH_TICK);
        // Chevrons are gone once the fade beat past launch is over; the fade runs 1 down to 0.
        if (t > launch + beat(CHEVRON_FADE)) return;
        float mark = Math.min(1f, t / beat(MARK_END));
        float out = t <= launch ? 1f : 1f - (t - launch) / beat(CHEVRON_FADE);
        double half = laneHalf();
        for (int i = 0; i < CHEVRONS; i++) {
            double d = gap * (0.06 + 0.88 * i / (CHEVRONS - 1.0));
            if (d > gap * mark) break;
            Vec3 at = laneAt(d).add(0, 0.01, 0);
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.45 - i * 0.8);
            FxGeometry.glyph(buffer, cam, at.x, at.y, at.z, (float) (half * 0.55), 3,
                    (float) (half * 0.12), Math.atan2(axis.z, axis.x), WHITE,
                    0.30f * pulse * out * charge * fade, false);
        }
    }

    /** The spearhead: a bright discharge flying at the frontier of the run, with a
     *  few thunder filaments trailing it. */
    private void renderSpearhead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (head <= 0.05f) return;
        double front = frontAt(t);
        // Hidden before launch and once the front is within 0.2 of the lane's end.
        if (front <= 0 || front >= laneLength - 0.2) return;
        double half = laneHalf();
        Vec3 at = laneAt(front).add(0, targetReach() * 0.45, 0);
        Vec3 tip = at.add(axis.scale(half * 2.6));
        Vec3 tail = at.subtract(axis.scale(half * 3.4));
        FxGeometry.cylinder(buffer, cam, tail, tip, (float) (half * 1.15), (float) (half * 0.02),
                16, SILVER, WHITE, 0.22f * head * fade, 0.55f * head * fade);
        FxGeometry.cylinder(buffer, cam, tail, tip, (float) (half * 0.55), (float) (half * 0.01),
                12, WHITE, PALE_GOLD, 0.55f * head * fade, 0.90f * head * fade);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, (float) (half * 1.25),
                (float) (half * 0.12), WHITE, 0.60f * head * fade, 24);
        for (int i = 0; i < 6; i++) {
            double lat = (i % 2 == 0 ? 1 : -1) * half * (0.5 + 0.22 * i);
            Vec3 a = at.add(side.scale(lat)).subtract(axis.scale(half * (1.5 + i * 0.7)));
            Vec3 b = a.subtract(axis.scale(half * (2.0 + i * 0.5)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, (float) (half * 0.08), SILVER, 0.35f * head * fade);
        }
    }

    /** The hoops left behind the run, each a ring that widens and fades where it
     *  was left, so the line behind the charge hangs with rings. */
    private void renderHoops(VertexConsumer buffer, Vec3 cam, float t) {
        double half = laneHalf();
        for (Hoop h : hoops) {
            // Fraction of this hoop's life at frame time; hoops outside (0, 1) are skipped even
            // before onTick removes them.
            float k = (t - h.born) / beat(HOOP_TICKS);
            if (k <= 0 || k >= 1) continue;
            float a = (1f - k) * (1f - k) * fade;
            float r = (float) (half * (0.8 + 4.2 * k) * h.power);
            FxGeometry.ringDir(buffer, cam, h.at.x, h.at.y + targetReach() * 0.35, h.at.z, axis, r,
                    (float) (half * 0.16 * (1f - k * 0.6f)), SILVER, 0.45f * a, 26);
            FxGeometry.ringDir(buffer, cam, h.at.x, h.at.y + targetReach() * 0.35, h.at.z, axis, r * 0.72f,
                    (float) (half * 0.08), WHITE, 0.55f * a, 22);
        }
    }

    /** The killing wave: a widening cone down the blast path past the target,
     *  ringed along its length, with a camera-facing ring at the target. */
    private void renderWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blast <= 0.04f) return;
        double half = laneHalf();
        int blitzTick = beat(BLITZ_TICK);
        // The wake stretches from its start at the blitz beat to full length one wake beat later,
        // and stays open after.
        float k = Math.max(0f, Math.min(1f, (t - blitzTick) / beat(WAKE_TICKS)));
        Vec3 mouth = laneAt(gap).add(0, targetReach() * 0.5, 0);
        // Capped at the lane's end so laneAt stays on the laid nodes.
        Vec3 far = laneAt(Math.min(laneLength, gap + gap * OVERRUN * (0.3 + 0.7 * k)))
                .add(0, targetReach() * (0.5 + 1.4 * k), 0);
        FxGeometry.cylinder(buffer, cam, mouth, far, (float) (half * 0.6), (float) (half * (1.4 + 3.0 * k)),
                18, WHITE, SILVER, 0.40f * blast * fade, 0f);
        for (int i = 0; i < WAKE_HOOPS; i++) {
            double f = (i + 1) / (double) WAKE_HOOPS;
            Vec3 at = mouth.lerp(far, f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
                    (float) (half * (0.7 + 3.2 * f * (0.4 + k))), (float) (half * 0.09),
                    PALE_GOLD, 0.35f * blast * (1f - (float) f * 0.6f) * fade, 24);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (targetReach() * (1.0 + 5.0 * (1.0f - blast))), (float) (targetReach() * 0.12),
                WHITE, 0.5f * blast * fade, 30);
    }

    /** The dark layer: the trench ridges raised along the run, and the plates. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lane[0] == null) return;
        renderTrench(fog, cam, t);
        renderPlates(fog, cam, t);
    }

    private void renderTrench(VertexConsumer fog, Vec3 cam, float t) {
        double front = frontAt(t);
        if (front <= 0.2) return;
        float cool = coolFade(t);
        if (cool <= 0.02f) return;
        double half = laneHalf();
        double step = laneLength / (LANE_NODES - 1.0);
        for (int i = 0; i < LANE_NODES - 1; i++) {
            double d0 = step * i, d1 = step * (i + 1);
            // The trench opens only up to the front, so it follows the run and stays open behind
            // it.
            if (d0 > front) break;
            // Ridges grow to full height over about two half-widths behind the front; g1 is
            // clamped at zero because the far node can lie past the front.
            float g0 = (float) Math.min(1.0, (front - d0) / (half * 2.0 + 0.5));
            float g1 = (float) Math.max(0, Math.min(1.0, (front - d1) / (half * 2.0 + 0.5)));
            float a = 0.9f * cool * fade;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 off = side.scale(half * s);
                Vec3 a0 = lane[i].add(off), b0 = lane[i + 1].add(off);
                FxGeometry.ridgeSpan(fog, cam, a0, b0,
                        side.scale(half * 0.42 * s * g0), side.scale(half * 0.42 * s * g1),
                        new Vec3(0, half * 0.34 * g0, 0), new Vec3(0, half * 0.34 * g1, 0),
                        GRIT, SOIL, a * g0, a * g1);
            }
        }
    }

    private void renderPlates(VertexConsumer fog, Vec3 cam, float t) {
        for (Plate p : plates) {
            // A flying plate's spin is carried forward between ticks by the frame's partial time;
            // a rested plate keeps its last yaw.
            double yaw = p.rested ? p.yaw : p.yaw + p.spin * (t - age);
            FxGeometry.boulder(fog, cam, p.pos, p.hx, p.hy, p.hz, 0.32f, p.seed, yaw,
                    GRIT, SOIL, 0.96f * fade);
        }
    }

    /** The lane holds full until the cool beat, then fades out. */
    private float coolFade(float t) {
        int start = beat(COOL_START);
        if (t < start) return 1f;
        // Fades linearly from full to zero over the cool beat, then stays at zero.
        return Math.max(0f, 1f - (t - start) / (float) beat(COOL_TICKS));
    }
}
