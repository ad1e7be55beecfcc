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

/** Self effect: a pool wells up under the user, four sheets of water are thrown out to alternating
 *  sides, then rain falls over a spreading wet bed while a sheen lingers around the body. */
final class WaterSportFx extends AbstractSelfFx {

    private static final int WATER = 0xFF3F9BE8;
    private static final int PALE = 0xFFA8E4FF;
    private static final int FOAM = 0xFFF2FCFF;
    private static final int DEEP = 0xFF1A5FB4;
    private static final int MIST = 0xFF7E96A4;
    private static final int SOAK = 0xFF2B3A44;

    /** Nominal beats out of a 48-tick run, scaled to the actual duration. */
    private static final int NOMINAL = 48, WELL = 8, SPOUT_END = 26, FALL_END = 38;
    private static final int SHAKES = 4;
    private static final float SHAKE_DRIVE = 0.6f;
    private static final int POOL_RIM = 16, BED_RIM = 22;
    private static final double POOL_R = 1.4, BED_R = 4.2, BED_LIFT = 0.03;
    private static final double FALL = 0.034, GOB_DRAG = 0.984;
    private static final int GOBS_PER_SHAKE = 8, MAX_GOBS = 32;
    private static final float RIPPLE_LIFE = 26f;
    private static final double RIPPLE_R = 1.5;
    private static final int MAX_RIPPLES = 26;
    private static final int RAIN_EVERY = 2, DRIP_EVERY = 7;
    private static final double RAIN_FALL = 0.03, RAIN_DRAG = 0.99, RAIN_V0 = -0.06;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A clump of thrown water, falling until it rests on the ground. */
    private static final class Gob {
        Vec3 pos, prev, vel, roll;
        float len, wide;
        /** The level it comes to rest on, sampled under where it is falling . NaN until
         *  sampled, Double.NEGATIVE_INFINITY when no surface was found below it. */
        double floor = Double.NaN;
        int age, life;
        boolean resting;
    }

    /** A ring expanding across the pool or floor where water lands. */
    private static final class Ripple {
        Vec3 at;
        int born;
        float radius;
    }

    private final List<Gob> gobs = new ArrayList<>();
    private final List<Ripple> ripples = new ArrayList<>();
    private final int wellTick, spoutEnd, fallEnd;
    private final float shakePeriod;
    private Vec3 poolAt;
    private Vec3[] poolRim, bedRim;
    /** Measured every tick; until the first tick reach() and floorR() measure directly. */
    private double reachNow, floorRNow;
    private Vec3 face = new Vec3(0, 0, 1);
    /** Reveal levels, driven by the phase acts and read when drawing. */
    private float open, pool, bed, sheen, rain;
    private int shakesThrown, slaps;
    private boolean spread;

    WaterSportFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The well lasts at least 2 ticks, so the division by wellTick in wellAct never sees zero
        // and the pool gets at least one growing step.
        wellTick = Math.max(2, beat(WELL));
        // The spout always runs at least 8 ticks past the well, so a very short run still has room
        // for all four shakes.
        spoutEnd = Math.max(wellTick + 8, beat(SPOUT_END));
        // Clamped to end at least 2 ticks before the run ends and at least 6 ticks after the
        // spout, with the 2-tick clamp taking priority. For a 48-tick run this gives 38; for a
        // 20-tick run spout ends at 11, so the fall ends at 17.
        fallEnd = Math.min(duration - 2, Math.max(spoutEnd + 6, beat(FALL_END)));
        // The spout window is split into SHAKES + 0.25 slots, so the last shake lands a
        // quarter-slot before the spout ends. With 48 ticks, wellTick 8 and spoutEnd 26, each slot
        // is 18 / 4.25, about 4.24 ticks.
        shakePeriod = (spoutEnd - wellTick) / ((float) SHAKES + 0.25f);
    }

    // --- Frame ------------------------------------------------------------------------------------

    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** The posed user box, or the plain body box when no pose is available. */
    private AABB shell() {
        AABB box = posedUserBox(); return box != null ? box : body();
    }

    private double measureReach() {
        AABB a = shell();
        // Floored at 0.1 so sizes scaled from reach never collapse to zero on a degenerate box.
        return Math.max(0.1, Math.max(a.getYsize(), Math.max(a.getXsize(), a.getZsize())));
    }

    /**
     * Before the first tick sets reachNow, the value is measured on demand, so draws before any
     * tick still get a positive size.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double measureFloorR() {
        AABB a = shell();
        // This is half the wider horizontal extent, floored at 0.1. It is the body's footprint
        // radius, and the pool, bed and ripple sizes are multiples of it.
        return Math.max(0.1, Math.max(a.getXsize(), a.getZsize()) * 0.5);
    }

    private double floorR() { return floorRNow > 0 ? floorRNow : measureFloorR(); }

    /** Horizontal facing taken from the user's yaw. */
    private void updateFace() {
        Entity user = userEntity();
        if (user == null) return;
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // If the facing cannot be derived, the last facing is kept, which starts out as +Z.
        if (f.lengthSqr() > 1e-6) face = f.normalize();
    }

    /**
     * Horizontal perpendicular to the facing. Side +1 and side -1 in throwSheet use it as opposite
     * flanks.
     */
    private Vec3 lateral() { return new Vec3(-face.z, 0, face.x); }

    // --- Ground, under a column ------------------------------------------------------------------

    /** True when {@code on} lies on the {@code across} side of {@code mid}, judged by position. */
    private static boolean onFlank(Vec3 on, Vec3 mid, Vec3 across) {
        // The test is done on the horizontal plane only. A point exactly on the midline counts as
        // on the flank.
        return (on.x - mid.x) * across.x + (on.z - mid.z) * across.z >= 0;
    }

    /** The ground surface under (x, z). */
    private Vec3 floorAt(double x, double z, double fallbackY) {
        return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
    }

    /** A circle of points around the hub, each dropped onto the ground under it. */
    private Vec3[] cutRim(Vec3 hub, double r, int n) {
        Vec3[] rim = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 / n * i;
            // Each point is dropped separately, so the rim follows uneven ground. fallbackY is the
            // hub height.
            rim[i] = floorAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r, hub.y);
        }
        return rim;
    }

    // --- Shakes and ripples ----------------------------------------------------------------------

    private int shakeTick(int i) {
        // Each shake fires SHAKE_DRIVE of the way into its slot. Shake 0 at period 4.24 lands 3
        // ticks after the well.
        return wellTick + Math.round(i * shakePeriod + shakePeriod * SHAKE_DRIVE);
    }

    /** Queues a ripple starting {@code delay} ticks from now, dropping the oldest past the cap. */
    private void addRipple(Vec3 at, float radius, int delay) {
        Ripple r = new Ripple();
        r.at = at;
        r.born = age + delay;
        r.radius = radius;
        ripples.add(r);
        while (ripples.size() > MAX_RIPPLES) ripples.remove(0);
    }

    // --- Tick ------------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Measured first each tick, so every act and draw in this tick uses the current pose size.
        reachNow = measureReach();
        floorRNow = measureFloorR();
        updateFace();
        // The pool is anchored once at the first tick, and later ticks keep the same spot even if
        // the user moves. The wellAct sounds rely on poolAt already being set here.
        if (age == 1) {
            poolAt = casterGround();
            poolRim = cutRim(poolAt, floorR() * POOL_R, POOL_RIM);
        }
        // Phases run in order: well, then spout, then fall. The stand phase only starts once the
        // fall has run at least once, because `spread` and bedRim are set there.
        if (age <= wellTick) wellAct();
        else if (age <= spoutEnd) spoutAct();
        else if (age > fallEnd && spread) standAct();
        else fallAct();
        // Gobs move in every phase, so sheets thrown late keep landing after the spout ends.
        advanceGobs();
    }

    /** Well phase: the pool opens under the user with bubbles rising from it. */
    private void wellAct() {
        if (age == 1) {
            sound(poolAt, SoundEvents.WATER_AMBIENT, 0.60f, 0.85f);
            sound(poolAt, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.55f, 0.75f);
            sound(poolAt, SoundEvents.ROOTED_DIRT_BREAK, 0.40f, 0.70f);
        }
        // Reaches 1 exactly at wellTick. `open` tracks it, and the rim drawing scales with `open`.
        pool = Math.min(1, age / (float) wellTick);
        open = pool;
        sheen = Math.min(1, sheen + 0.10f);
        // Bubbles rising from the edge of the opening pool.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = poolAt.add(flat.scale(floorR() * POOL_R * pool));
            mote(floorAt(at.x, at.z, poolAt.y).add(0, 0.03, 0),
                    flat.scale(0.02).add(0, 0.085 + rnd.nextDouble() * 0.05, 0), 14 + rnd.nextInt(8),
                    (float) (reach() * 0.036), FOAM, PALE, 0.016f, 0.95f);
        }
        if (age % 3 == 0) sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.30f, 0.80f + rnd.nextFloat() * 0.30f);
        if (age == wellTick) {
            swaySelf(SHAKES, shakePeriod);
            sound(poolAt, SoundEvents.GENERIC_SPLASH, 0.55f, 0.85f);
        }
    }

    /** Spout phase: sheets thrown out to alternating sides on schedule while the pool bubbles. */
    private void spoutAct() {
        sheen = Math.min(1, sheen + 0.06f);
        // At most one shake per tick. If ticks are skipped, the late shakes fire on the following
        // ticks rather than together.
        if (shakesThrown < SHAKES && age >= shakeTick(shakesThrown)) {
            int side = (shakesThrown % 2 == 0) ? 1 : -1;
            // Counted before throwing, so throwSheet sees the new count in its pitch and the first
            // sheet already sounds slightly higher.
            shakesThrown++;
            throwSheet(side);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc area instead of bunching them at
            // the centre.
            double r = floorR() * POOL_R * Math.sqrt(rnd.nextDouble()) * 0.9;
            Vec3 at = poolAt.add(Math.cos(a) * r, 0.06, Math.sin(a) * r);
            mote(at, new Vec3(0, 0.016, 0).add(jitter(0.008)), 9 + rnd.nextInt(5),
                    (float) (reach() * 0.030), FOAM, PALE, 0.008f, 0.94f);
        }
        if (age % 5 == 0) sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f, 0.90f + rnd.nextFloat() * 0.40f);
    }

    /** One shake: a sheet of gobs thrown out the chosen side, with foam off the body and mist. */
    private void throwSheet(int side) {
        Vec3 across = lateral().scale(side);
        Vec3 flank = shell().getCenter().add(across.scale(floorR() * 0.85));
        if (side > 0) {
            sound(flank, SoundEvents.PLAYER_SPLASH, 0.75f, 0.85f + shakesThrown * 0.06f);
            sound(flank, SoundEvents.SPLASH_POTION_BREAK, 0.50f, 1.05f + rnd.nextFloat() * 0.2f);
        } else {
            sound(flank, SoundEvents.BOAT_PADDLE_WATER, 0.70f, 0.80f + shakesThrown * 0.06f);
            sound(flank, SoundEvents.GENERIC_SPLASH, 0.55f, 1.15f);
        }
        traumaNear(0.05f, 14.0);
        // The cap is shared across shakes, so a sheet thrown while earlier gobs still live may get
        // fewer than GOBS_PER_SHAKE.
        for (int i = 0; i < GOBS_PER_SHAKE && gobs.size() < MAX_GOBS; i++) {
            Gob g = new Gob();
            g.pos = flank.add(jitter(floorR() * 0.30));
            g.prev = g.pos;
            double lean = (rnd.nextDouble() - 0.5) * 1.3;
            g.vel = across.scale(0.06 + rnd.nextDouble() * 0.10).add(face.scale(lean * 0.07))
                    .add(0, 0.15 + rnd.nextDouble() * 0.13, 0);
            g.wide = (float) (reach() * (0.030 + rnd.nextDouble() * 0.034));
            g.len = g.wide * (2.4f + rnd.nextFloat() * 1.6f);
            Vec3 roll = jitter(1.0);
            // A zero-length random axis falls back to UP, so normalize never divides by zero.
            g.roll = roll.lengthSqr() > 1e-6 ? roll.normalize() : UP;
            g.life = 44 + rnd.nextInt(18);
            gobs.add(g);
        }
        // Foam shed from the body on the throwing side.
        Vec3 mid = shell().getCenter();
        for (int i = 0; i < 10; i++) {
            // Try a few body points to find one on the throwing side.
            Vec3 on = onBody();
            // If no point on the throwing side is found within 4 retries, the last sample is used
            // anyway.
            for (int k = 0; k < 4 && !onFlank(on, mid, across); k++) on = onBody();
            mote(on, across.scale(0.030).add(0, -0.01, 0).add(jitter(0.01)),
                   16 + rnd.nextInt(10), (float) (reach() * 0.028), FOAM, WATER, 0.018f, 0.93f);
        }
        for (int i = 0; i < 4; i++) puff(flank.add(jitter(floorR() * 0.4)),
                across.scale(0.035).add(0, 0.03, 0).add(jitter(0.015)),
                18 + rnd.nextInt(10), (float) (reach() * 0.160), 0.026f, MIST, 0.20f);
    }

    /** Fall phase: the wet bed spreads out while rain comes down over it. */
    private void fallAct() {
        if (!spread) {
            spread = true;
            bedRim = cutRim(poolAt, floorR() * BED_R, BED_RIM);
            sound(poolAt, SoundEvents.WEATHER_RAIN, 0.60f, 0.95f);
            sound(poolAt, SoundEvents.GENERIC_SPLASH, 0.50f, 0.75f);
        }
        // Grows from 0 at spoutEnd to 1 at fallEnd. The max(1, ...) guards against a zero span.
        bed = Math.min(1, (age - spoutEnd) / (float) Math.max(1, fallEnd - spoutEnd));
        rain = Math.min(1, rain + 0.16f);
        // Sheen falls toward a floor of 0.45 during the fall, and standAct lowers that floor to
        // 0.25.
        sheen = Math.max(0.45f, sheen - 0.02f);
        dropRain();
        drips();
    }

    /** After the fall: the rain tapers off and the pool and sheen settle. */
    private void standAct() {
        rain = Math.max(0f, rain - 0.10f);
        pool = Math.max(0.35f, pool - 0.02f);
        sheen = Math.max(0.25f, sheen - 0.02f);
        if (rain > 0.05f) dropRain();
        drips();
    }

    /** Rain beads falling over the bed, some leaving a ripple timed to their landing, with an
     *  occasional drip sound and mist puff. */
    private void dropRain() {
        if (age % RAIN_EVERY != 0) return;
        // One to three beads every second tick, scaling with rain strength.
        int n = 1 + Math.round(rain * 2);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Spread grows with the bed, but never below 20% of its radius, so early rain is not
            // all at the centre.
            double r = floorR() * BED_R * Math.sqrt(rnd.nextDouble()) * Math.max(0.2, bed);
            double x = poolAt.x + Math.cos(a) * r, z = poolAt.z + Math.sin(a) * r;
            Vec3 hit = floorAt(x, z, poolAt.y);
            double rise = reach() * (1.5 + rnd.nextDouble() * 1.2);
            int life = 24 + rnd.nextInt(10);
            mote(new Vec3(x, hit.y + rise, z), new Vec3(0, RAIN_V0, 0), life,
                    (float) (reach() * 0.026), PALE, WATER, 0.030f, 0.99f);
            // Only about one bead in three leaves a ripple.
            if (rnd.nextInt(3) == 0)
                addRipple(hit.add(0, 0.03, 0), (float) (floorR() * RIPPLE_R * 0.5),
                        Math.min(life, fallTicks(rise)));
        }
        if (age % 6 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = floorR() * BED_R * bed;
            Vec3 at = floorAt(poolAt.x + Math.cos(a) * r, poolAt.z + Math.sin(a) * r, poolAt.y);
            sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.26f, 0.95f + rnd.nextFloat() * 0.45f);
            puff(at.add(0, 0.06, 0), new Vec3(0, 0.018, 0), 20 + rnd.nextInt(10),
                    (float) (reach() * 0.140), 0.024f, MIST, 0.18f);
        }
    }

    /** Water dripping off the body now and then. */
    private void drips() {
        if (age % DRIP_EVERY != 0) return;
        AABB b = shell();
        Vec3 c = b.getCenter();
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = c.add(Math.cos(a) * floorR(), -b.getYsize() * 0.22, Math.sin(a) * floorR());
        sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f, 1.05f + rnd.nextFloat() * 0.35f);
        mote(at, new Vec3(0, -0.02, 0), 20, (float) (reach() * 0.026), PALE, WATER, 0.028f, 0.98f);
    }

    /** Ticks a rain bead starting at {@code RAIN_V0} takes to fall {@code dY} under
     *  {@code v = (v - RAIN_FALL) * RAIN_DRAG}, capped at 80. */
    private static int fallTicks(double dY) {
        double v = RAIN_V0; int n = 0;
        // Mirrors the rain mote's fall: 0.03 gravity and 0.99 drag from -0.06. The first step goes
        // from v -0.06 to (-0.09)*0.99, about -0.089. Capped at 80 ticks.
        for (double y = 0; y > -dY && n < 80; n++) {
            v = (v - RAIN_FALL) * RAIN_DRAG;
            y += v;
        }
        return n;
    }

    // --- Water that is already in motion ----------------------------------------------------------

    /** Moves gobs under gravity and drag. A falling gob bounces off the ground below it while it
     *  hits hard, otherwise it comes to rest there. */
    private void advanceGobs() {
        for (Iterator<Gob> it = gobs.iterator(); it.hasNext();) {
            Gob g = it.next();
            g.prev = g.pos;
            if (!g.resting) {
                g.vel = g.vel.add(0, -FALL, 0).scale(GOB_DRAG);
                Vec3 next = g.pos.add(g.vel);
                if (g.vel.y < 0) {
                    // The floor is sampled once per fall. If no surface lies below the next
                    // position, NEGATIVE_INFINITY lets the gob fall freely until its life ends.
                    if (Double.isNaN(g.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        g.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // Rests the gob one width above the surface so the shard sits on the ground
                    // rather than in it.
                    double rest = g.floor + g.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Faster than 0.13 per tick downward counts as a bounce. The bounce keeps
                        // 12% of the vertical speed and 32% of the horizontal.
                        if (g.vel.y < -0.13) {
                            // Hard landing: bounce and sample the floor again.
                            g.vel = new Vec3(g.vel.x * 0.32, -g.vel.y * 0.12, g.vel.z * 0.32);
                            // Resampled because the bounce can carry the gob over different
                            // ground.
                            g.floor = Double.NaN;
                        } else {
                            g.resting = true;
                            g.vel = Vec3.ZERO;
                            landed(next);
                        }
                    }
                }
                g.pos = next;
            }
            // Age advances even while resting, so resting gobs still expire at their life.
            if (++g.age >= g.life) it.remove();
        }
    }

    /** A gob comes to rest: a splash sound for the first few, a ripple and a few droplets. */
    private void landed(Vec3 at) {
        // Only the first five landings play a sound, so a full sheet does not stack splashes.
        if (slaps < 5) {
            slaps++;
            sound(at, SoundEvents.GENERIC_SPLASH, 0.28f, 1.10f + rnd.nextFloat() * 0.40f);
        }
        addRipple(at.add(0, 0.03, 0), (float) (floorR() * RIPPLE_R), 0);
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(floorR() * 0.2)).add(0, 0.03, 0), out.scale(0.03).add(0, 0.04, 0),
                    13 + rnd.nextInt(7), (float) (reach() * 0.022), FOAM, PALE, 0.018f, 0.94f);
        }
    }

    // --- Render -----------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the first tick anchors the pool.
        if (fade <= 0.03f || poolAt == null) return;
        drawBed(buffer, cam);
        drawPool(buffer, cam);
        drawRipples(buffer, cam, t);
        drawGobs(buffer, cam, t);
        drawSheen(buffer, cam, camLeft, camUp, t);
    }

    /** The pool: a fan of quads over the ground with a foam ridge along its rim. */
    private void drawPool(VertexConsumer buffer, Vec3 cam) {
        if (pool <= 0.04f || poolRim == null) return;
        float a = pool * fade;
        // The rim ridge rises as the pool opens.
        double rise = floorR() * 0.10 * open;
        Vec3 lift = new Vec3(0, rise, 0);
        Vec3 hub = poolAt.add(0, 0.06, 0);
        for (int i = 0; i < POOL_RIM; i++) {
            // Rim points are scaled toward the hub by `open`, so the pool grows outward as it
            // opens.
            Vec3 p0 = hub.add(poolRim[i].add(0, 0.06, 0).subtract(hub).scale(open));
            Vec3 p1 = hub.add(poolRim[(i + 1) % POOL_RIM].add(0, 0.06, 0).subtract(hub).scale(open));
            FxGeometry.quadShaded(buffer, cam, hub.x, hub.y, hub.z, DEEP, 0.52f * a,
                    p0.x, p0.y, p0.z, WATER, 0.34f * a, p1.x, p1.y, p1.z, WATER, 0.34f * a,
                    hub.x, hub.y, hub.z, DEEP, 0.52f * a);
            // Foam ridge along the rim, leaning outward.
            Vec3 off = p0.subtract(poolAt);
            // A zero offset would make normalize fail, so a fixed +X lean is used instead.
            off = off.lengthSqr() < 1e-6 ? new Vec3(rise, 0, 0) : off.normalize().scale(rise * 0.7);
            FxGeometry.ridgeSpan(buffer, cam, p0, p1, off, off, lift, lift,
                    FOAM, WATER, 0.48f * a, 0.34f * a);
        }
    }

    /** The wet bed spreading out during the fall. */
    private void drawBed(VertexConsumer buffer, Vec3 cam) {
        if (bed <= 0.04f || bedRim == null) return;
        float a = bed * fade;
        Vec3 hub = poolAt.add(0, BED_LIFT, 0);
        for (int i = 0; i < BED_RIM; i++) {
            Vec3 p0 = hub.add(bedRim[i].add(0, BED_LIFT, 0).subtract(hub).scale(bed));
            Vec3 p1 = hub.add(bedRim[(i + 1) % BED_RIM].add(0, BED_LIFT, 0).subtract(hub).scale(bed));
            FxGeometry.quadShaded(buffer, cam, hub.x, hub.y, hub.z, WATER, 0.24f * a,
                    p0.x, p0.y, p0.z, PALE, 0.09f * a, p1.x, p1.y, p1.z, PALE, 0.09f * a,
                    hub.x, hub.y, hub.z, WATER, 0.24f * a);
        }
    }

    private void drawRipples(VertexConsumer buffer, Vec3 cam, float t) {
        for (Ripple r : ripples) {
            // Ripples whose delayed start is still ahead give k <= 0 and are skipped until they
            // begin.
            float k = (t - r.born) / RIPPLE_LIFE;
            if (k <= 0 || k >= 1) continue;
            float spread = r.radius * (0.15f + 0.85f * k);
            // Fades quadratically, so the ring mostly vanishes before it reaches full radius.
            float a = (1 - k) * (1 - k) * fade;
            FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z, spread,
                    r.radius * 0.18f, FOAM, 0.40f * a, 20);
            FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z, spread * 0.62f,
                    r.radius * 0.12f, PALE, 0.26f * a, 16);
        }
    }

    /** Gobs as shards along their heading, fading out toward the end of their life. */
    private void drawGobs(VertexConsumer buffer, Vec3 cam, float t) {
        if (gobs.isEmpty()) return;
        // Interpolation fraction within the current tick, clamped to [0, 1] so it never
        // extrapolates.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Gob g : gobs) {
            float left = 1 - g.age / (float) g.life;
            Vec3 at = g.prev.lerp(g.pos, partial);
            // A resting gob points straight up as a short stub.
            Vec3 heading = g.resting ? UP : (g.vel.lengthSqr() > 1e-6 ? g.vel.normalize() : UP);
            Vec3 tip = at.add(heading.scale(g.resting ? g.wide * 0.7 : g.len));
            FxGeometry.shard(buffer, cam, at, tip, g.wide, g.roll,
                    g.resting ? PALE : WATER, FOAM, Math.min(1f, left * 2.6f) * 0.70f * fade);
        }
    }

    /** The sheen: sparkles circling the body and a ring low around it. */
    private void drawSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The sheen is not drawn once the effect is dying, even if the level is still above zero.
        if (sheen <= 0.05f || dying) return;
        AABB a = shell();
        Vec3 c = a.getCenter();
        float r = (float) (Math.max(a.getXsize(), a.getZsize()) * 0.5 * 1.06);
        for (int i = 0; i < 5; i++) {
            double ang = t * 0.08 + i * (Math.PI * 2 / 5);
            Vec3 at = c.add(Math.cos(ang) * r, Math.sin(t * 0.11 + i * 1.7) * a.getYsize() * 0.28,
                    Math.sin(ang) * r);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (reach() * 0.045), FOAM, PALE, 0.34f * sheen * fade);
        }
        FxGeometry.ringDir(buffer, cam, c.x, a.minY + a.getYsize() * 0.16, c.z, UP,
                r * 0.98f, r * 0.15f, PALE, 0.24f * sheen * fade, 18);
    }

    /** Dark pass under the bed and the pool. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || poolAt == null) return;
        if (bed > 0.04f && bedRim != null) {
            Vec3 hub = poolAt.add(0, BED_LIFT * 0.5, 0);
            float a = bed * fade;
            for (int i = 0; i < BED_RIM; i++) {
                // Unlike drawBed, the rim points here are not lifted, so the dark layer sits below
                // the bed.
                Vec3 p0 = hub.add(bedRim[i].subtract(hub).scale(bed));
                Vec3 p1 = hub.add(bedRim[(i + 1) % BED_RIM].subtract(hub).scale(bed));
                FxGeometry.quadShaded(fog, cam, hub.x, hub.y, hub.z, SOAK, 0.34f * a,
                        p0.x, p0.y, p0.z, SOAK, 0.10f * a, p1.x, p1.y, p1.z, SOAK, 0.10f * a,
                        hub.x, hub.y, hub.z, SOAK, 0.34f * a);
            }
        }
        if (pool > 0.04f)
            FxGeometry.disc(fog, cam, poolAt.add(0, 0.012, 0), UP, (float) (floorR() * POOL_R * open),
                    16, SOAK, SOAK, 0.42f * pool * fade, 0.16f * pool * fade);
    }
}
