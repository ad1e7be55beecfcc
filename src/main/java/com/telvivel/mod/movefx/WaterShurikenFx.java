/*
 * Plays a four-star water throw as a timed effect. The constructor turns nominal 40-tick beats
 * into tick counts for the real duration and fixes each star's throw and landing tick. onTick then
 * runs the draw, fold, volley and runoff phases by age and steps the shard physics. Tick-side
 * methods update shared state (star flags, fold, soak and the shard list), which renderCore,
 * drawStar, drawShards, drawSoak and renderDark only read when drawing a frame at time t. reach()
 * caches the user's box size each tick, and every size scales from it.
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

// Water Shuriken.
//
// Four stars of water are drawn from the air, folded open at the palm and then
// thrown into the target one by one, each breaking into blades and spray on
// impact. After the last strike the target keeps dripping while the soak fades,
// with a damp patch on the ground beneath it.
final class WaterShurikenFx extends AbstractMoveFx {

    private static final int FOAM = 0xFFF2FCFF;
    private static final int PALE = 0xFFA8E4FF;
    private static final int WATER = 0xFF3F9BE8;
    private static final int DEEP = 0xFF1A5FB4;
    private static final int SPRAY = 0xFF57707E;
    private static final int SOAK = 0xFF2B3A44;

    /**
     * Tick counts below are written for a 40-tick cast; beat() rescales them to the real duration.
     */
    private static final int NOMINAL = 40;
    private static final int DRAW = 9;
    private static final int FOLD = 15;
    private static final int FLIGHT = 3;
    /**
     * Landing times as fractions of the duration: the first star lands at 47% and the last at 61%,
     * with the others evenly between.
     */
    private static final float HIT_FROM = 0.47f;
    private static final float HIT_TO = 0.61f;

    private static final int STARS = 4;
    private static final int BLADES = 4;
    private static final float BLADE_W = 0.30f;
    private static final double STAR_R = 0.24;
    /**
     * Spin in radians per tick, slower while held at the palm than in flight.
     */
    private static final float SPIN_HELD = 0.28f;
    private static final float SPIN_FLY = 0.85f;

    /**
     * Per-tick gravity and drag for broken blades; gravity is added before drag is applied.
     */
    private static final double SHARD_FALL = 0.03;
    private static final double SHARD_DRAG = 0.982;
    private static final int MAX_SHARDS = 28;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Per-star schedule and state. born, thrown and land are ticks fixed in the constructor; away
     * turns true at the throw and broken at impact. ex, ey and ez are fractions across the target
     * box that pick where the star hits.
     */
    private static final class Star {
        int index;
        int born;
        int thrown;
        int land;
        boolean away;
        boolean broken;
        Vec3 from;
        Vec3 axis;
        Vec3 roll;
        double ex;
        double ey;
        double ez;
        float phase;
    }

    /**
     * A broken blade simulated on ticks. prev keeps the last position so frames can interpolate,
     * and floor stays NaN until the ground under the shard has been looked up.
     */
    private static final class Shard {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;
        float len;
        float wide;
        double floor = Double.NaN;
        int age;
        int life;
        boolean resting;
    }

    private final Star[] stars = new Star[STARS];
    private final List<Shard> shards = new ArrayList<>();
    private final int drawEnd;
    private final int foldEnd;
    private final int flight;
    private final int lastLand;
    /**
     * Largest side of the user's box, remeasured at the start of each tick; it is zero until the
     * first tick, so reach() measures directly until then.
     */
    private double reachNow;
    /**
     * Opening of the palm star from 0 to 1, set during the fold phase and held at 1 once the
     * volley starts.
     */
    private float fold;
    /**
     * Wetness of the target, raised by each impact and drained after the last landing; it scales
     * the runoff, the glisten and the damp patch.
     */
    private float soak;
    /**
     * Counts splash sounds so that at most six play.
     */
    private int splashes;

    /**
     * With duration 40 this gives drawEnd 9, foldEnd 15, flight 3, landings 19, 21, 23, 24 and
     * throws 16, 18, 20, 21. Each star is born on the tick the previous one is thrown, so the next
     * star forms at the palm while the last flies. Throws come no earlier than foldEnd + 1, so at
     * short durations several stars can share a throw tick; with duration 20, the first three are
     * thrown on tick 9.
     */
    WaterShurikenFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The floors keep each phase at least a tick long and leave at least three fold ticks
        // after the draw.
        this.drawEnd = Math.max(2, beat(DRAW));
        this.foldEnd = Math.max(drawEnd + 3, beat(FOLD));
        this.flight = Math.max(2, beat(FLIGHT));
        for (int i = 0; i < STARS; i++) {
            Star s = new Star();
            s.index = i;
            s.land = landTick(i);
            s.thrown = Math.max(foldEnd + 1, s.land - flight);
            s.born = i == 0 ? 1 : stars[i - 1].thrown;
            s.phase = rnd.nextFloat() * ((float) Math.PI * 2f);
            s.roll = unitRoll();
            s.ex = 0.30 + rnd.nextDouble() * 0.40;
            s.ey = 0.35 + rnd.nextDouble() * 0.40;
            s.ez = 0.30 + rnd.nextDouble() * 0.40;
            stars[i] = s;
        }
        this.lastLand = stars[STARS - 1].land;
    }

    /**
     * Scales a nominal tick count by duration / 40 and rounds it, with a floor of 1; DRAW at
     * duration 60 gives round(13.5) = 14.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    /**
     * For i = 1 and duration 40 the share is 0.47 + 0.14 / 3 ≈ 0.517, giving round(20.67) = 21;
     * the result is clamped to [2, duration - 2].
     */
    private int landTick(int i) {
        float share = (HIT_FROM + (HIT_TO - HIT_FROM) * i / (float) (STARS - 1));
        return Math.max(2, Math.min(duration - 2, Math.round(duration * share)));
    }

    /**
     * Normalizes jitter(1), falling back to UP when the sample is near zero length so normalize is
     * never given a zero vector.
     */
    private Vec3 unitRoll() {
        Vec3 v = jitter(1);
        return v.lengthSqr() > 1.0E-6 ? v.normalize() : UP;
    }

    /**
     * Uses the posed user box when there is one, else a 1.2 by 1.6 by 1.2 box hung around the
     * source point.
     */
    private AABB shell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /**
     * Largest side of the shell, at least 0.1; the fallback box gives 1.6 and so a star radius of
     * 0.384.
     */
    private double measureReach() {
        AABB b = shell();
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /**
     * Uses the per-tick cache, measuring directly only before the first tick has set it.
     */
    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private float starRadius() {
        return (float) (reach() * STAR_R);
    }

    /**
     * A tenth of the reach ahead of the source along dir, handed to mainHand for the final point.
     */
    private Vec3 palm() {
        return mainHand(source.add(dir.scale(reach() * 0.10)));
    }

    /**
     * Recomputed on each call from the current target box, so a star's aim point follows the box
     * as it moves.
     */
    private Vec3 markOf(Star s) {
        return new Vec3(
                targetBox.minX + s.ex * targetBox.getXsize(),
                targetBox.minY + s.ey * targetBox.getYsize(),
                targetBox.minZ + s.ez * targetBox.getZsize());
    }

    /**
     * Held stars sit at the palm. A thrown star moves linearly from its release point to its mark
     * over flight ticks and is clamped at the mark. With thrown 16 and flight 3, t = 17.5 gives k
     * = 0.5.
     */
    private Vec3 starAt(Star s, float t) {
        if (s.away && s.from != null) {
            float k = Math.max(0f, Math.min(1f, (t - s.thrown) / (float) flight));
            return s.from.lerp(markOf(s), k);
        }
        return palm();
    }

    private Vec3 axisOf(Star s) {
        return s.axis != null ? s.axis : dir;
    }

    /**
     * Both branches agree at t = thrown, so the angle carries over without a jump when the star
     * switches to flight speed.
     */
    private float spinOf(Star s, float t) {
        if (!s.away) {
            return s.phase + (t - s.born) * SPIN_HELD;
        }
        return s.phase + (s.thrown - s.born) * SPIN_HELD + (t - s.thrown) * SPIN_FLY;
    }

    /**
     * Returns two unit vectors at right angles to the axis and to each other, spanning the star's
     * plane. roll sets their orientation; UP, then the X axis, stand in when roll, then UP, lies
     * along the axis.
     */
    private static Vec3[] basis(Vec3 axis, Vec3 roll) {
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        Vec3 u = a.cross(roll);
        if (u.lengthSqr() < 1.0E-8) {
            u = a.cross(UP);
        }
        if (u.lengthSqr() < 1.0E-8) {
            u = a.cross(new Vec3(1, 0, 0));
        }
        u = u.normalize();
        return new Vec3[] {u, a.cross(u).normalize()};
    }

    @Override
    protected void onTick() {
        // Reach is cached first so every helper this tick uses the same size.
        reachNow = measureReach();
        if (age <= drawEnd) {
            drawAct();
        } else if (age <= foldEnd) {
            foldAct();
        }
        // Volley and runoff are separate checks, so both run after the last landing: the volley
        // breaks nothing new but keeps bracing for two more ticks.
        if (age > foldEnd) {
            volleyAct();
        }
        if (age > lastLand) {
            runoffAct();
        }
        // Shards move every tick, in any phase, until each one ages out.
        advanceShards();
    }

    private void drawAct() {
        gatherSelf(0.8f);
        Vec3 hand = palm();
        if (age == 1) {
            sound(hand, SoundEvents.WATER_AMBIENT, 0.55f, 1.25f);
            sound(hand, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.95f);
        }
        // water gathers in from everywhere and drifts to the palm
        for (int i = 0; i < 4; i++) {
            Vec3 out = jitter(1);
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            Vec3 from = hand.add(out.scale(reach() * (0.55 + rnd.nextDouble() * 0.45)));
            mote(from, out.scale(-(0.055 + rnd.nextDouble() * 0.035)), 7 + rnd.nextInt(4),
                    starRadius() * 0.26f, rnd.nextBoolean() ? PALE : FOAM, WATER, 0f, 0.96f);
        }
        // a drip sound every third tick while the water gathers
        if (age % 3 == 0) {
            sound(hand, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28f, 1.2f + rnd.nextFloat() * 0.35f);
        }
    }

    private void foldAct() {
        gatherSelf(1.0f);
        // Fold ramps linearly across the fold phase; with drawEnd 9 and foldEnd 15 it is 1/6 on
        // tick 10 and 1 on tick 15.
        fold = Math.min(1f, (float) (age - drawEnd) / Math.max(1, foldEnd - drawEnd));
        Vec3 hand = palm();
        if (age == drawEnd + 1) {
            sound(hand, SoundEvents.GENERIC_SPLASH, 0.5f, 1.35f);
            sound(hand, SoundEvents.GLASS_PLACE, 0.45f, 1.55f);
        }
        // Only the first star is at the palm while folding, and its axis is still dir because no
        // throw has set one yet.
        Vec3[] f = basis(axisOf(stars[0]), stars[0].roll);
        // spray flung outward from the rim of the opening star
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * 2.0 * Math.PI;
            Vec3 rim = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            // The point lies on the rim at the radius the star has opened to so far.
            mote(hand.add(rim.scale(starRadius() * fold)), rim.scale(0.05).add(jitter(0.02)),
                    8 + rnd.nextInt(5), starRadius() * 0.22f, FOAM, PALE, 0.006f, 0.94f);
        }
        if (age % 2 == 0) {
            sound(hand, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f, 1.45f + fold * 0.4f);
        }
    }

    private void volleyAct() {
        // Pinned at 1 so later stars open as they form, following only their own packed ramp.
        fold = 1f;
        // Throwing runs before the flight loop, so a star trails on its throw tick, or breaks at
        // once if its landing tick has already come.
        for (Star s : stars) {
            if (!s.away && age == s.thrown) {
                throwStar(s);
            }
        }
        for (Star s : stars) {
            if (!s.away || s.broken) {
                continue;
            }
            if (age >= s.land) {
                breakStar(s);
            } else {
                trailStar(s);
            }
        }
        // Bracing holds from the tick after the first throw to two ticks past the last landing.
        if (age > stars[0].thrown && age <= lastLand + 2) {
            braceSelf(0.55f);
        }
    }

    private void throwStar(Star s) {
        s.away = true;
        // The release point and axis are fixed at the throw, while the flight still ends on the
        // live mark, so the drawn axis and the path can differ if the target moves.
        s.from = palm();
        Vec3 line = markOf(s).subtract(s.from);
        s.axis = line.lengthSqr() < 1.0E-6 ? dir : line.normalize();
        // Only the first throw thrusts the user.
        if (s.index == 0) {
            thrustSelf(0f);
        }
        sound(s.from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.4f + s.index * 0.1f);
        sound(s.from, SoundEvents.BREEZE_SHOOT, 0.4f, 1.55f);
        for (int i = 0; i < 6; i++) {
            mote(s.from.add(jitter(starRadius() * 0.5)),
                    s.axis.scale(-(0.05 + rnd.nextDouble() * 0.04)).add(jitter(0.035)),
                    8 + rnd.nextInt(5), starRadius() * 0.24f, FOAM, WATER, 0.006f, 0.95f);
        }
    }

    private void trailStar(Star s) {
        Vec3 at = starAt(s, age);
        for (int i = 0; i < 2; i++) {
            // Points are scattered up to two star radii behind the star along its axis.
            mote(at.subtract(s.axis.scale(starRadius() * rnd.nextDouble() * 2.0))
                            .add(jitter(starRadius() * 0.4)),
                    s.axis.scale(-0.05).add(jitter(0.025)), 7 + rnd.nextInt(4),
                    starRadius() * 0.20f, PALE, WATER, 0.006f, 0.95f);
        }
        puff(at.subtract(s.axis.scale(starRadius() * 1.6)).add(jitter(starRadius() * 0.5)),
                s.axis.scale(-0.03), 12 + rnd.nextInt(6), starRadius() * 1.1f, 0.025f, SPRAY, 0.16f);
    }

    private void breakStar(Star s) {
        s.broken = true;
        boolean last = s.index == STARS - 1;
        Vec3 at = markOf(s);
        // Each hit adds 0.28, so the fourth hit takes soak from 0.84 to the cap of 1.
        soak = Math.min(1f, soak + 0.28f);
        // The last star hits harder, shakes more and plays an extra sound.
        strikeTarget(last ? 0.75f : 0.5f, React.SNAP);
        traumaNear(last ? 0.16f : 0.09f, 22);
        sound(at, SoundEvents.SPLASH_POTION_BREAK, last ? 0.85f : 0.6f, 1.3f + s.index * 0.08f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, last ? 0.7f : 0.45f, 1.15f);
        if (last) {
            sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.75f, 0.95f);
        }
        Vec3[] f = basis(s.axis, s.roll);
        // The blades leave from the same basis and spin angle that drawStar used, so each shard
        // starts where a drawn blade was.
        float phase = spinOf(s, age);
        // four blades fly off at the points
        for (int i = 0; i < BLADES && shards.size() < MAX_SHARDS; i++) {
            double a = phase + (Math.PI / 2) * i;
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Shard sh = new Shard();
            sh.pos = at.add(out.scale(starRadius() * 0.7));
            sh.prev = sh.pos;
            // Outward speed of 0.10 to 0.19 per tick, plus a push along the flight and an upward
            // kick of 0.055 to 0.1.
            sh.vel = out.scale(0.10 + rnd.nextDouble() * 0.09).add(s.axis.scale(0.04))
                    .add(0, 0.055 + rnd.nextDouble() * 0.045, 0);
            sh.len = starRadius() * (0.7f + rnd.nextFloat() * 0.35f);
            sh.wide = starRadius() * 0.30f * (0.7f + rnd.nextFloat() * 0.4f);
            sh.roll = s.roll;
            // A life of 34 to 49 ticks, counted down in advanceShards.
            sh.life = 34 + rnd.nextInt(16);
            shards.add(sh);
        }
        // water bursting out from the impact
        for (int i = 0; i < 16; i++) {
            Vec3 out = jitter(1);
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            mote(at.add(jitter(starRadius() * 0.5)), out.scale(0.07 + rnd.nextDouble() * 0.10).add(0, 0.05, 0),
                    16 + rnd.nextInt(10), starRadius() * 0.26f, (i % 3 == 0) ? FOAM : PALE, WATER, 0.020f, 0.95f);
        }
        for (int i = 0; i < 5; i++) {
            Vec3 out = jitter(1);
            puff(at.add(jitter(starRadius() * 0.6)), out.scale(0.04).add(0, 0.03, 0), 16 + rnd.nextInt(8),
                    starRadius() * 1.3f, 0.035f, SPRAY, 0.22f);
        }
    }

    private void runoffAct() {
        // Drains 0.024 a tick from the last landing on; from 1 it reaches 0.02 or below after 41
        // ticks, and the runoff stops.
        soak = Math.max(0f, soak - 0.024f);
        if (soak <= 0.02f) {
            return;
        }
        // water running down the hit body
        for (int i = 0; i < 2; i++) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)),
                    18 + rnd.nextInt(10), starRadius() * 0.20f, PALE, WATER, 0.014f, 0.95f);
        }
        // A drip sound every fifth tick, at the ground under the target centre.
        if (age % 5 == 0) {
            Vec3 under = groundAt(targetCenter.x, targetCenter.z);
            sound(under, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.26f,
                    1.05f + rnd.nextFloat() * 0.4f);
        }
    }

    private void advanceShards() {
        // An iterator is used so that expired shards can be removed while looping.
        for (Iterator<Shard> it = shards.iterator(); it.hasNext(); ) {
            Shard sh = it.next();
            // prev is set before the move so drawShards can blend between the last and current
            // tick; a resting shard ends with prev equal to pos.
            sh.prev = sh.pos;
            if (!sh.resting) {
                // Gravity, then drag: a shard with no vertical speed gets vel.y = -0.03 × 0.982 ≈
                // -0.0295 on its next tick.
                sh.vel = sh.vel.add(0, -SHARD_FALL, 0).scale(SHARD_DRAG);
                Vec3 next = sh.pos.add(sh.vel);
                if (sh.vel.y < 0.0) {
                    // Ground height is looked up once per descent and cached. When the returned
                    // height is not below the next point, negative infinity keeps the shard from
                    // ever landing.
                    if (Double.isNaN(sh.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        sh.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // The shard rests its own width above the floor.
                    double rest = sh.floor + sh.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Fast falls bounce: a vel.y of -0.2 becomes +0.02 with horizontal speed
                        // cut to 35%, and the floor is cleared so it is looked up again on the
                        // next descent. Slower contact settles the shard and splashes once.
                        if (sh.vel.y < -0.1) {
                            sh.vel = new Vec3(sh.vel.x * 0.35, -sh.vel.y * 0.10, sh.vel.z * 0.35);
                            sh.floor = Double.NaN;
                        } else {
                            sh.resting = true;
                            sh.vel = Vec3.ZERO;
                            splash(next);
                        }
                    }
                }
                sh.pos = next;
            }
            sh.age++;
            // Removed at the end of its life, whether resting or not.
            if (sh.age >= sh.life) {
                it.remove();
            }
        }
    }

    private void splash(Vec3 at) {
        // Sound is limited to the first six splashes, while spray motes come with every one.
        if (splashes < 6) {
            splashes++;
            sound(at, SoundEvents.GENERIC_SPLASH, 0.24f, 1.3f + rnd.nextFloat() * 0.4f);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * (Math.PI * 2.0));
            mote(at.add(out.scale(starRadius() * 0.3)), out.scale(0.026).add(0, 0.03, 0),
                    12 + rnd.nextInt(6), starRadius() * 0.17f, FOAM, PALE, 0.016f, 0.94f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade is nearly gone.
        if (fade <= 0.03f) {
            return;
        }
        for (Star s : stars) {
            // A star appears from its born tick and vanishes when it breaks, with its shards
            // taking over.
            if (s.broken || t < s.born) {
                continue;
            }
            drawStar(buffer, cam, camLeft, camUp, s, t);
        }
        drawShards(buffer, cam, t);
        drawSoak(buffer, cam, camLeft, camUp, t);
    }

    // A star of water: a bead of light while it gathers, then four spinning
    // blades around a hub disc, ring and spark once it has opened.
    private void drawStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Star s, float t) {
        Vec3 at = starAt(s, t);
        Vec3 axis = axisOf(s);
        Vec3[] f = basis(axis, s.roll);
        float span = Math.max(1f, s.thrown - s.born);
        // packed ramps from born to thrown, open is packed times fold, and bead is the unopened
        // part. Star 1 with born 16 and thrown 18 at t = 17 gives packed 0.5, open 0.5 and bead
        // 0.25. Star 0 at the end of drawing has fold 0, so it is all bead and returns before the
        // blades.
        float packed = s.away ? 1f : Math.min(1f, (t - s.born) / span);
        float open = s.away ? 1f : fold * packed;
        float bead = packed * (1f - open);
        if (bead > 0.04f) {
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    starRadius() * 0.42f * bead, FOAM, WATER, 0.72f * bead * fade);
        }
        if (open <= 0.03f) {
            return;
        }
        float r = starRadius() * open;
        float spin = spinOf(s, t);
        float a = fade * (s.away ? 0.9f : 0.7f);
        for (int i = 0; i < BLADES; i++) {
            double ang = spin + (Math.PI / 2) * i;
            Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
            // lead is half a radian ahead of out, so each blade root is set forward of the tip
            // direction.
            Vec3 lead = f[0].scale(Math.cos(ang + 0.5)).add(f[1].scale(Math.sin(ang + 0.5)));
            Vec3 root = at.add(out.scale(r * 0.22)).add(lead.scale(r * 0.14));
            Vec3 tip = at.add(out.scale(r));
            FxGeometry.shard(buffer, cam, root, tip, r * BLADE_W, s.roll, WATER, FOAM, 0.78f * a);
            // A second blade, shorter and narrower and in darker colours, lies along the first.
            FxGeometry.shard(buffer, cam, root, tip.subtract(out.scale(r * 0.25)),
                    r * BLADE_W * 0.55f, s.roll, DEEP, PALE, 0.55f * a);
        }
        FxGeometry.disc(buffer, cam, at, axis, r * 0.30f, 10, FOAM, WATER, 0.7f * a, 0.25f * a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 0.62f, r * 0.16f, PALE, 0.55f * a, 16);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.34f, FOAM, WATER, 0.55f * a);
    }

    // The broken blades: each points along its flight, stands up once resting,
    // and fades with age.
    private void drawShards(VertexConsumer buffer, Vec3 cam, float t) {
        if (shards.isEmpty()) {
            return;
        }
        // The frame's offset past the current tick, clamped to 0..1, used to blend prev into pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Shard sh : shards) {
            // Opacity stays full until under about 42% of life remains (left × 2.4 < 1), then
            // fades linearly to zero.
            float left = 1f - sh.age / (float) sh.life;
            Vec3 at = sh.prev.lerp(sh.pos, partial);
            // Resting shards stand upright at a short length; moving ones point along their
            // velocity.
            Vec3 heading = sh.resting ? UP : sh.vel.lengthSqr() > 1.0E-6 ? sh.vel.normalize() : UP;
            Vec3 tip = at.add(heading.scale(sh.resting ? sh.wide * 0.8 : sh.len));
            FxGeometry.shard(buffer, cam, at, tip, sh.wide, sh.roll,
                    sh.resting ? PALE : WATER, FOAM, Math.min(1f, left * 2.4f) * 0.7f * fade);
        }
    }

    // Water glistening over the hit body while the soak lingers.
    private void drawSoak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The glisten stops once the effect is dying or soak falls to 0.05.
        if (soak <= 0.05f || dying) {
            return;
        }
        AABB b = posedTargetBox();
        if (b == null) {
            b = targetBox;
        }
        Vec3 c = b.getCenter();
        // The radius is 1.08 times half the wider horizontal side, just outside the body.
        float r = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * 1.08);
        for (int i = 0; i < 4; i++) {
            // Four evenly spaced sparks circle the body at 0.1 radians per unit of t and bob by up
            // to 22% of its height, each on its own offset.
            double ang = t * 0.1 + i * (Math.PI / 2);
            Vec3 on = c.add(Math.cos(ang) * r, Math.sin(t * 0.13 + i) * b.getYsize() * 0.22, Math.sin(ang) * r);
            FxGeometry.spark(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                    (float) (reach() * 0.05), FOAM, PALE, 0.34f * soak * fade);
        }
        FxGeometry.ringDir(buffer, cam, c.x, b.minY + b.getYsize() * 0.18, c.z, UP,
                r * 0.98f, r * 0.16f, PALE, 0.28f * soak * fade, 18);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The damp patch shows only while soak is above 0.04.
        if (fade <= 0.03f || soak <= 0.04f) {
            return;
        }
        // damp ground under the target
        Vec3 under = groundAt(targetCenter.x, targetCenter.z);
        AABB b = posedTargetBox();
        // Falls back to the target box's X side when there is no posed box.
        double span = b != null ? Math.max(b.getXsize(), b.getZsize()) : targetBox.getXsize();
        // The radius is span × 0.5 × (0.9 + 0.7 × soak), so 0.8 of the span when fully soaked, and
        // the disc sits 0.03 above the ground.
        FxGeometry.disc(fog, cam, under.add(0, 0.03, 0), UP, (float) (span * 0.5 * (0.9 + 0.7 * soak)),
                14, SOAK, SOAK, 0.34f * soak * fade, 0f);
    }
}
