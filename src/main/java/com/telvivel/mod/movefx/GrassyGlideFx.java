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

/**
 * The grassy glide. Four chapters run in order: the caster sets the ground, a swell of soil crests rolls along his path with a
 * curved bow of sod ahead of him, the break lands on the target (a knockdown, a burst ring and thrown dirt clods), and the
 * crests settle. Greens and browns throughout.
 */
final class GrassyGlideFx extends AbstractMoveFx {
    private static final int ROOT_GREEN = 0xFF2E7D2A;     // the bow wall's base, the burst fill and the set ring
    private static final int BLADE_GREEN = 0xFF4FBE3A;    // grass blades / the swell's rim
    private static final int TIP_PALE = 0xFFB6F07A;       // pale grass tips / the star accent
    private static final int SOIL = 0xFF4E3B27;           // raw soil / the ridges and clods
    private static final int SOIL_DARK = 0xFF1C1610;      // the dark soil bed and shading
    private static final int CHAFF = 0xFF7A6A46;          // dust and chaff puffs

    // Timeline in ticks of a nominal 46-tick move, rescaled to the real duration by beat().
    private static final int NOMINAL = 46;
    private static final int SET_END = 8;         // the set-up phase ends
    private static final int RUN_START = 8;        // the swell appears and crests roll along the sod
    private static final int LAND = 24;            // the break lands on the target
    private static final int SETTLE = 32;          // the crests die, the soil sifts to rest
    private static final int THRUST_TO_IMPACT = 4; // the caster's thrust ends this many ticks before the break
    private static final int NODE_EVERY = 2;       // a swell node dropped every 2 ticks
    private static final int MAX_NODES = 20;
    private static final float CREST_LIFE = 15f;
    private static final double CREST_HALF = 0.34;        // the crest roll-lip's half-width, in swell-halves
    private static final double CREST_RISE = 0.26;        // how high the crest-tops sit, in swell-halves
    private static final double BED_LIFT = 0.03;           // the bow's feet lifted off the turf
    private static final int BOW_PANELS = 7;               // the bow's wall panels
    private static final double BOW_ARC = 1.6;             // the bow's full sweep across the heading, in radians
    private static final int PLATE_SIDES = 22;             // rim segments of the burst disc
    private static final int RING_SEGS = 18;               // segments of the impact ring
    private static final float SPREAD_REACH = 2.7f;        // the break ring's outer reach, in break radii
    private static final int CLODS = 13;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float POLE = 1.5708f; // the sphere cap's pole angle ({@link FxGeometry#sphereBand})
    private static final double TRAVEL_FLOOR = 1.0e-4;

    /** A swell node: the rolling centre, the dirt bed at each lip, and when the swell rolled past. */
    private static final class Node {
        Vec3 mid;        // the rolling centre line
        Vec3 lipL;       // the dirt bed under the left lip
        Vec3 lipR;       // the dirt bed under the right lip
        Vec3 across;     // the axis the lips sit along
        int born;        // the tick the swell rolled past - each crest decays from here
    }

    /** A tumbling dirt chunk thrown off the ground at the break, skipping to rest. */
    private static final class Clod {
        Vec3 pos;
        Vec3 prev;       // last tick's position - {@link #advanceClods} writes {@code pos}, smoothed across draws by {@code partial}
        Vec3 vel;
        float hx;
        float hy;
        float hz;
        double yaw;
        double spin;
        long seed;
        double floor = Double.NaN; // the floor under its landing spot, found once per fall
        int age;
        int life;
        boolean resting;
    }

    private final Entity user;
    private final List<Node> swell = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final int setEnd;
    private final int runStart;
    private final int landTick;
    private final int settleTick;

    private Vec3 casterFloor; // the caster's ground, resolved every tick
    private Vec3 crestNow;    // where the swell is driving this tick - the ground under the lead foot
    private Vec3[] bowFeet;   // the bow's arc feet this tick - the ends of its wall panels
    private Vec3[] spreadAt;   // the ground under each ring segment at the ring's outer reach
    private double halfNow;  // the body's half-width this tick - the real swell scale
    private Vec3 lastCentre; // last tick's body centre, for the travel heading
    private float set;       // set-up strength, 0..1
    private float bow;       // bow strength, 0..1
    private float crest;     // the break's flash; set on the break, then decays
    private Vec3 breakAt;    // the ground under the rival's feet at the instant
    private float breakR;    // the break ring's own radius, so it reads as an area held, not a point
    private boolean loaded;  // the set has run this move
    private boolean running; // the run's opening cue has played
    private boolean broken;  // the instant has fired
    private boolean settled; // the settle sound has played

    GrassyGlideFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.setEnd = Math.max(2, beat(SET_END));
        this.runStart = Math.max(2, beat(RUN_START));
        // Each phase tick is kept at least two ticks after the one before, so a very short
        // duration cannot collapse the run or the settle onto the break. Example: a 23-tick move
        // gives runStart 4, landTick 12, settleTick 16.
        this.landTick = Math.max(runStart + 2, beat(LAND));
        this.settleTick = Math.max(landTick + 2, beat(SETTLE));
        contactMove();
    }

    /**
     * Rescales a nominal tick onto the real duration, never below 1. Example: LAND 24 over a
     * 92-tick move gives 48.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** The caster's drawn box, or a box around the source once he is gone. */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** The caster's posed box when there is one, so the crests frame his real outline. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /**
     * Uses the wider of the box's X and Z extents, so a turned body still gets a swell wider than
     * itself. Example: a 0.6-wide box gives 0.33.
     */
    private double measureHalf() { AABB a = drawn(); return Math.max(a.getXsize(), a.getZsize()) * 0.55; }

    /** The swell's scale - the real half once measured this move, the live measure before. */
    private double swellHalf() { return halfNow > 0 ? halfNow : measureHalf(); }

    /** Which way he is actually traveling - from his own motion first; only while he holds still does the move's
     *  heading steer the roll. */
    private Vec3 forward() {
        Vec3 f = null;
        if (lastCentre != null) {
            Vec3 vel = body().getCenter().subtract(lastCentre);
            Vec3 flat = new Vec3(vel.x, 0, vel.z);
            // Movement below TRAVEL_FLOOR squared (0.01 blocks a tick) counts as standing still,
            // so small jitter does not spin the heading. In that case the move's heading is used,
            // and if that is flat or zero, +X.
            if (flat.lengthSqr() > TRAVEL_FLOOR) f = flat.normalize();
        }
        if (f != null) return f;
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        return d.lengthSqr() > 1.0e-6 ? d.normalize() : new Vec3(1, 0, 0);
    }

    /**
     * The left-hand perpendicular of the forward heading, flat on the ground; the lips and bow
     * spread along it.
     */
    private Vec3 across() { Vec3 f = forward(); return new Vec3(-f.z, 0, f.x); }

    /** The ground under the crest, or under the caster before there is one. */
    private Vec3 patch() { return crestNow != null ? crestNow : casterGround(); }

    @Override
    protected void onTick() {
        crest *= 0.87f;
        halfNow = measureHalf();
        casterFloor = casterGround();
        Vec3 d = leadFoot(null);
        // The crest follows the lead foot when there is one, snapped to the surface under it;
        // otherwise it sits on the caster's ground.
        crestNow = d != null ? new Vec3(d.x, surfaceUnder(d.x, d.z, d.y), d.z) : casterFloor;
        if (age <= setEnd) setAct();
        // The run continues two ticks past the break, so the bow and the last nodes carry into the
        // hit.
        if (age >= runStart && age <= landTick + 2) runAct();
        // Once the run is over, the bow relaxes.
        if (age > landTick + 2) bow *= 0.74f;
        // The broken flag makes the break fire exactly once, even when a tick is skipped over
        // landTick.
        if (age >= landTick && !broken) breakAct();
        if (age >= settleTick) settleAct();
        advanceClods();
        // Stored last, so the next tick's forward() measures a full tick of the body's motion.
        lastCentre = body().getCenter();
    }

    @Override
    protected void onMissed() { if (broken) placeBreak(); } // rebuild the ring so the aftermath still draws

    // ==== §2 SET ==== the set: dust drawn in around him, grass flecks ahead, a deep thud

    private void setAct() {
        set = Math.min(1, set + 1f / Math.max(1, setEnd));
        if (!loaded) {
            loaded = true;
            sound(casterFloor, SoundEvents.ROOTED_DIRT_BREAK, 0.65f, 0.6f); // the soil giving
            sound(casterFloor, SoundEvents.GRASS_BREAK, 0.55f, 0.7f);       // the sod shearing
            sound(casterFloor, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.6f);
            // The thrust lasts landTick - 1 - THRUST_TO_IMPACT ticks from the set's first tick,
            // clamped at zero. Example: landTick 24 gives a 19-tick thrust.
            thrustSelf(Math.max(0, landTick - 1 - THRUST_TO_IMPACT)); // timed to end just before the break
        }
        // Dust drawn inward around the patch.
        double r = swellHalf() * 1.5;
        for (int i = 0; i < 3; ++i) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = patch().add(out.scale(r));
            puff(groundAt(at.x, at.z).add(0, 0.09, 0).add(jitter(0.1)), out.scale(-0.035).add(0, 0.015, 0), 16 + rnd.nextInt(8),
                    0.18f, 0.02f, CHAFF, 0.24f, 0.0013f, 0.95f);
        }
        // Grass flecks lifting off the ground ahead.
        if (age % NODE_EVERY == 0) {
            Vec3 lead = patch().add(forward().scale(swellHalf() * 0.8));
            mote(groundAt(lead.x, lead.z).add(0, swellHalf() * 0.18, 0).add(jitter(0.14)), forward().scale(0.04).add(0, 0.015, 0),
                    12 + rnd.nextInt(6), 0.05f * scale, BLADE_GREEN, TIP_PALE, 0.004f, 0.96f);
        }
    }

    // ==== §3 RUN ==== the quick ripple of crests rolling along the ground, and the bow

    private void runAct() {
        bow = Math.min(1, bow + 0.2f);
        if (!running) { running = true; sound(patch(), SoundEvents.CROP_BREAK, 0.6f, 0.85f); traumaNear(0.12f, 24); }
        // Nodes are offered every NODE_EVERY ticks counted from runStart, and writeNode still
        // drops any that land too close to the last one.
        if ((age - runStart) % NODE_EVERY == 0) writeNode();
        footBow();
        if (age % 6 == 0) sound(patch(), SoundEvents.GRASS_BREAK, 0.45f, 0.8f + rnd.nextFloat() * 0.25f);
        if (age % 9 == 0) sound(patch(), SoundEvents.ROOTED_DIRT_BREAK, 0.4f, 0.75f);
        // Dust kicks outward from the crest and RISES off the sod - never a carpet over the grass.
        Vec3 side = across();
        double half = swellHalf();
        for (int i = 0; i < 2; ++i) {
            int s = i == 0 ? 1 : -1;
            Vec3 at = patch().add(side.scale(s * half));
            puff(groundAt(at.x, at.z).add(0, 0.09, 0).add(jitter(0.12)), side.scale(s * (0.05 + rnd.nextDouble() * 0.04))
                    .add(forward().scale(0.04)).add(0, 0.055, 0), 20 + rnd.nextInt(10), 0.22f, 0.03f, CHAFF, 0.28f, 0.002f, 0.94f);
        }
        if (age % 2 == 0) { // pale grass tips flicking off ahead
            Vec3 lead = patch().add(forward().scale(half * 1.15));
            mote(groundAt(lead.x, lead.z).add(0, half * 0.30, 0).add(jitter(0.16)), forward().scale(0.07).add(jitter(0.02)),
                    9 + rnd.nextInt(5), 0.055f * scale, TIP_PALE, BLADE_GREEN, 0.003f, 0.95f);
        }
    }

    /** Drop a swell node at the ground under the crest - only once it has gone far enough from the last node that one crest
     *  never builds on the last. No movement means no crest. */
    private void writeNode() {
        Vec3 here = patch();
        Vec3 side = across();
        double half = swellHalf();
        if (!swell.isEmpty()) {
            double step = half * 0.30; // the smallest movement allowed to write a new crest
            // Nodes closer than 0.3 of a swell-half are skipped. Example: with half 0.33 the
            // caster must move about 0.1 blocks between nodes.
            if (swell.get(swell.size() - 1).mid.distanceToSqr(here) < step * step) return;
        }
        Node n = new Node();
        n.across = side;
        n.mid = here;
        Vec3 l = here.add(side.scale(half));
        Vec3 r = here.subtract(side.scale(half));
        n.lipL = groundAt(l.x, l.z);
        n.lipR = groundAt(r.x, r.z);
        n.born = age;
        swell.add(n);
        while (swell.size() > MAX_NODES) swell.remove(0);
    }

    /** The bow: an arc of feet curving ahead of the crest around the heading, every foot planted to its real ground. */
    private void footBow() {
        Vec3 here = patch();
        Vec3 f = forward();
        Vec3 s = across();
        double half = swellHalf();
        if (bowFeet == null) bowFeet = new Vec3[BOW_PANELS + 1];
        // The arc reaches past the body's edges.
        for (int i = 0; i <= BOW_PANELS; ++i) {
            // k runs -1..1 across the panel ends, so the arc spans ±BOW_ARC/2 (about ±46°) around
            // the heading at 1.3 swell-halves out.
            double k = -1.0 + 2.0 * i / BOW_PANELS;
            double ang = k * (BOW_ARC / 2);
            Vec3 at = here.add(f.scale(Math.cos(ang) * half * 1.3)).add(s.scale(Math.sin(ang) * half * 1.3));
            bowFeet[i] = groundAt(at.x, at.z).add(0, BED_LIFT, 0);
        }
    }

    // ==== §4 BREAK ==== the break lands on the instant, hammers the rival, and throws the clods

    private void breakAct() {
        broken = true;
        crest = 1f;
        placeBreak();
        strikeTarget(1.15f, React.KNOCKDOWN); // knocks the target down
        traumaNear(0.5f, 30);
        sound(impactPoint, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.6f);
        sound(impactPoint, SoundEvents.CROP_BREAK, 0.9f, 0.65f);
        sound(impactPoint, SoundEvents.MOSS_BREAK, 0.75f, 0.6f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 0.95f);
        // The hit bursts into grass flecks off the target's body.
        for (int i = 0; i < 26; ++i) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2).scale(0.18 + rnd.nextDouble() * 0.22)
                    .add(0, 0.16 + rnd.nextDouble() * 0.18, 0);
            mote(onTargetBody(), out, 16 + rnd.nextInt(12), 0.07f * scale, rnd.nextBoolean() ? TIP_PALE : BLADE_GREEN,
                    ROOT_GREEN, 0.016f, 0.95f);
        }
        // The blast: dust plumes rising around the break point, and the loose soil skipping to rest.
        double half = swellHalf();
        for (int i = 0; i < 12; ++i) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = breakAt.add(out.scale(half * (0.6 + rnd.nextDouble() * 0.8)));
            puff(groundAt(at.x, at.z).add(0, 0.09, 0).add(jitter(0.14)),
                    out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.05, 0), 26 + rnd.nextInt(12), 0.32f, 0.045f,
                    CHAFF, 0.32f, 0.0018f, 0.94f);
        }
        throwClods(); // the explosion throws dirt chunks
    }

    /** Aim the break at the rival's feet and size its ring to his body, caching the ground under the ring's outer reach. */
    private void placeBreak() {
        breakAt = groundAt(targetCenter.x, targetCenter.z);
        AABB victim = posedTargetBox();
        double foot = victim != null ? Math.max(victim.getXsize(), victim.getZsize()) * 0.5 : swellHalf();
        // The ring is never smaller than the swell, even for a narrow target or none at all.
        breakR = (float) Math.max(swellHalf(), foot);
        double spread = breakR * SPREAD_REACH;
        spreadAt = new Vec3[RING_SEGS];
        for (int i = 0; i < RING_SEGS; ++i) { // cache each segment's ground now - the opening ring eases onto these points
            // Each sample sits at the middle of its segment, the half-step offset.
            double a = (Math.PI * 2 / RING_SEGS) * (i + 0.5);
            spreadAt[i] = groundAt(breakAt.x + Math.cos(a) * spread, breakAt.z + Math.sin(a) * spread);
        }
    }

    // ==== §5 SETTLE ==== the crests die, the dirt sifts home

    private void settleAct() {
        set *= 0.92f;
        // With no nodes there is nothing to settle, and the settle sound never plays.
        if (swell.isEmpty()) return;
        if (!settled) { settled = true; sound(swell.get(swell.size() - 1).mid, SoundEvents.GRASS_BREAK, 0.4f, 0.95f); }
        if (age % 3 == 0) { // a dry whisper of dirt sifting off the dying lips
            Node n = swell.get(rnd.nextInt(swell.size()));
            Vec3 lip = rnd.nextBoolean() ? n.lipL : n.lipR;
            puff(lip.add(0, swellHalf() * CREST_RISE, 0).add(jitter(0.10)),
                    new Vec3(0, -0.012, 0).add(jitter(0.008)), 22 + rnd.nextInt(10), 0.14f, 0.018f, CHAFF, 0.2f, 0.0016f, 0.95f);
        }
    }

    // ==== §6 THROW OFF ==== the dirt chunks thrown off the break on the instant

    private void throwClods() {
        double half = swellHalf();
        for (int i = 0; i < CLODS; ++i) {
            Clod c = new Clod();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            c.pos = breakAt.add(out.scale(half * (0.3 + rnd.nextDouble() * 0.6))).add(0, half * 0.25, 0);
            c.prev = c.pos; // launch position - the views lerp from HERE instead of sweeping a bogus first-tick segment
            c.vel = out.scale(0.09 + rnd.nextDouble() * 0.13).add(forward().scale(0.04 + rnd.nextDouble() * 0.07))
                    .add(0, 0.18 + rnd.nextDouble() * 0.15, 0);
            float g = (float) (half * (0.09 + rnd.nextDouble() * 0.1));
            c.hx = g;
            c.hy = g * 0.65f;
            c.hz = g * (0.8f + rnd.nextFloat() * 0.5f);
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.5;
            c.seed = rnd.nextLong();
            c.life = 34 + rnd.nextInt(18);
            clods.add(c);
        }
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // prev is written before the move, so renderDark can lerp from last tick's spot to
            // this tick's. A resting clod gets prev equal to pos and draws still.
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -0.042, 0).scale(0.975);
                Vec3 next = c.pos.add(c.vel);
                // Gravity of 0.042 per tick, then 2.5% drag on the whole velocity. The floor is
                // probed only while falling, so a rising clod never snaps down onto a ledge it is
                // still climbing past.
                if (c.vel.y < 0) { // the ground is probed once per descent; with nothing below, it never lands
                    if (Double.isNaN(c.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // Only a surface below the next position counts as floor; anything else
                        // becomes negative infinity, so the clod keeps falling and is removed when
                        // its life runs out.
                        c.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    double rest = c.floor + c.hy; // the centre rides a half-height up, so the chunk SETS on the ground
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // A landing faster than 0.13 down bounces: horizontal speed keeps 40%, and
                        // the vertical flips up at 26% (falling at -0.2 gives a skip of +0.052). A
                        // slower landing comes to rest.
                        if (c.vel.y < -0.13) { // a real skip - bite the speed, flip the arc up
                            c.vel = new Vec3(c.vel.x * 0.4, -c.vel.y * 0.26, c.vel.z * 0.4);
                            c.spin *= 0.45;
                            // Clearing the floor makes the next descent probe again, so a clod
                            // that skips onto lower or higher ground lands on that ground.
                            c.floor = Double.NaN; // re-probe from the new spot
                        } else { // sets flat
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            c.spin = 0;
                        }
                    }
                }
                c.pos = next;
                c.yaw += c.spin;
            }
            // A clod is removed at the end of its life, even mid-air or unlanded.
            if (++c.age >= c.life) it.remove();
        }
    }

    // ==== FADE CURVES ====

    private float crestLight(Node n) { float k = (age - n.born) / CREST_LIFE; return k >= 1 ? 0 : (1 - k) * (1 - k); }

    /**
     * The dark bed fades across the whole move but never below 0.35, so the worked soil stays
     * visible to the end.
     */
    private float earth(Node n) { float k = (age - n.born) / (float) Math.max(1, duration); return Math.max(0.35f, 1f - k * 0.55f); }

    // ==== §7 RENDER ==== the crests ride the sod, the bow stands, the break ring opens, the set grows

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.03f) return;
        drawCrests(b, cam, left, up);
        drawBow(b, cam);
        drawBreak(b, cam, left, up);
        drawSet(b, cam, left, up, t);
    }

    private void drawCrests(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        // At least two nodes are needed to draw any span.
        if (swell.size() < 2) return;
        double half = swellHalf();
        float w = (float) (half * 0.20);
        Vec3 rise = new Vec3(0, half * CREST_RISE, 0);
        for (int i = 0; i + 1 < swell.size(); ++i) {
            Node a = swell.get(i), nb = swell.get(i + 1);
            float k = (crestLight(a) + crestLight(nb)) * 0.5f * fade;
            if (k <= 0.02f) continue;
            FxGeometry.segment(b, cam, left, up, a.lipL.add(rise), nb.lipL.add(rise), w, BLADE_GREEN, 0.55f * k);
            FxGeometry.segment(b, cam, left, up, a.lipR.add(rise), nb.lipR.add(rise), w, BLADE_GREEN, 0.55f * k);
            FxGeometry.segment(b, cam, left, up, a.mid.add(0, 0.06, 0), nb.mid.add(0, 0.06, 0),
                    w * 0.7f, TIP_PALE, 0.32f * k); // the pale grass tips combed along the crown
        }
    }

    private void drawBow(VertexConsumer b, Vec3 cam) {
        if (bow <= 0.03f || bowFeet == null) return;
        float h = (float) (swellHalf() * 0.8 * bow); // the bow's rise scales with the swell
        float a = 0.45f * bow * fade;
        for (int i = 0; i < BOW_PANELS; ++i) {
            Vec3 p0 = bowFeet[i], p1 = bowFeet[i + 1];
            if (p0 == null || p1 == null) continue;
            // Panels are tallest at the middle of the arc and taper toward its ends.
            float k0 = (float) Math.cos((-1.0 + 2.0 * i / BOW_PANELS) * Math.PI / 2);
            float k1 = (float) Math.cos((-1.0 + 2.0 * (i + 1) / BOW_PANELS) * Math.PI / 2);
            FxGeometry.wall(b, cam, p0, p1, h * Math.min(k0, k1), ROOT_GREEN, TIP_PALE, a * k0, a * k1 * 0.35f);
        }
    }

    private void drawBreak(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        if (crest <= 0.03f || breakAt == null || spreadAt == null) return;
        double half = swellHalf();
        float open = 1f - crest;
        // As the crest flash decays, open grows toward 1. The disc then grows to 1.9 and the ring
        // to 2.7 break radii, matching SPREAD_REACH, so the ring lands on the cached ground.
        float r = breakR * (1f + open * 0.9f);
        float a = crest * fade;
        FxGeometry.disc(b, cam, breakAt.add(0, 0.045, 0), UP, r, PLATE_SIDES, TIP_PALE, ROOT_GREEN, 0.55f * a, 0.1f * a); // rising pale pool
        FxGeometry.sphereBand(b, cam, breakAt.add(0, 0.03, 0), UP, r * 0.85f, 0.15f, POLE, 2, 16, ROOT_GREEN, TIP_PALE,
                0.30f * a, 0.5f * a); // the dome rising off the break
        // The ring opens outward, each segment easing onto its cached outer ground.
        float spread = breakR * (1f + open * 1.7f);
        for (int i = 0; i < RING_SEGS; ++i) {
            double a0 = (Math.PI * 2 / RING_SEGS) * i;
            double a1 = a0 + Math.PI * 2 / RING_SEGS;
            // The ring's height eases from the break's ground to each segment's cached outer
            // ground as it opens.
            double y = breakAt.y + (spreadAt[i].y - breakAt.y) * Math.min(1, open) + 0.03;
            FxGeometry.ringArc(b, cam, breakAt.x, y, breakAt.z, spread, (float) (half * 0.42), a0, a1, BLADE_GREEN, 0.48f * a,
                    2);
        }
        FxGeometry.starBurst(b, cam, left, up, breakAt.x, breakAt.y + half * 0.3, breakAt.z, (float) half * 0.6f * crest,
                (float) half * 0.14f, 4, TIP_PALE, BLADE_GREEN, 0.3f * a, crest * 0.6f);
    }

    private void drawSet(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The set stops drawing once the move is dying, even if its strength has not yet faded.
        if (set <= 0.04f || dying) return;
        Vec3 at = patch();
        double half = swellHalf();
        FxGeometry.ring(b, cam, at.x, at.y + 0.03, at.z, (float) (half * 1.2), (float) (half * 0.32), ROOT_GREEN, 0.34f * set * fade, 22);
        FxGeometry.starBurst(b, cam, left, up, at.x, at.y + half * 0.16, at.z, (float) (half * 0.48) * set, (float) (half * 0.1),
                4, BLADE_GREEN, TIP_PALE, 0.22f * set * fade, t * 0.12f);
    }

    // ==== §8 DARK PASS ==== every patch the crests have worked rises dark to meet the sod

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.03f) return;
        double half = swellHalf();
        Vec3 rise = new Vec3(0, half * CREST_RISE, 0);
        for (int i = 0; i + 1 < swell.size(); ++i) {
            Node a = swell.get(i), nb = swell.get(i + 1);
            float ea = earth(a) * fade, eb = earth(nb) * fade;
            FxGeometry.quadShaded(fog, cam, a.lipL.x, a.lipL.y + 0.03, a.lipL.z, SOIL_DARK, 0.66f * ea,
                    a.lipR.x, a.lipR.y + 0.03, a.lipR.z, SOIL_DARK, 0.66f * ea,
                    nb.lipR.x, nb.lipR.y + 0.03, nb.lipR.z, SOIL_DARK, 0.66f * eb,
                    nb.lipL.x, nb.lipL.y + 0.03, nb.lipL.z, SOIL_DARK, 0.66f * eb);
            Vec3 offA = a.across.scale(half * CREST_HALF), offB = nb.across.scale(half * CREST_HALF); // inside the crest's ribbon
            FxGeometry.ridgeSpan(fog, cam, a.lipL, nb.lipL, offA, offB, rise, rise, SOIL, SOIL_DARK, 0.78f * ea, 0.78f * eb);
            FxGeometry.ridgeSpan(fog, cam, a.lipR, nb.lipR, offA, offB, rise, rise, SOIL, SOIL_DARK, 0.78f * ea, 0.78f * eb);
        }
        // The flung clods, interpolated between ticks.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            float k = 1f - c.age / (float) c.life;
            Vec3 at = c.prev.lerp(c.pos, partial);
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.38f, c.seed, c.yaw, SOIL, SOIL_DARK, Math.min(1f, k * 2.2f) * fade);
        }
    }
}
