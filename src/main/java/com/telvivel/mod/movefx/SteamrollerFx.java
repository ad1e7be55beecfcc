package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Steamroller</b> move effect: a charging set around the caster, a rolling phase that carves a lane of ruts with a
 * shock-bow ahead of the caster, a flattening press on the target that throws clods, and a settle as the lane fades.
 *
 * <p>Beat points are nominal ticks for a 46-tick cast and are rescaled to the cast's {@code duration} by
 * {@link #beat(int)}.
 */
final class SteamrollerFx extends AbstractMoveFx {

    // --- palette. ---
    private static final int CHITIN = 0xFF4E8F3A;
    private static final int CHITIN_DARK = 0xFF1E3D18;
    private static final int LIME = 0xFFB6F05A;
    private static final int PALE = 0xFFE6FFC8;
    private static final int LOAM = 0xFF4E3B27;
    private static final int LOAM_DARK = 0xFF1E170F;
    private static final int DUST = 0xFF6B6050;

    // --- nominal beat points (scaled by duration/46 via beat()). ---
    private static final int NOMINAL = 46;
    private static final int SET_END = 8;       // set phase ends
    private static final int ROLL_START = 8;    // rolling begins
    private static final int LAND = 24;         // the flatten impact
    private static final int SETTLE = 32;       // settling begins

    // --- lane / wheel cycle. ---
    private static final int THRUST_TO_IMPACT = 4;
    private static final int LANE_EVERY = 2;    // a lane node every 2 ticks while rolling
    private static final int MAX_LANE = 22;
    private static final float CREST_LIFE = 16f;
    private static final double BERM_HALF = 0.3;
    private static final double BERM_RISE = 0.22;
    private static final double BED_LIFT = 0.02;
    private static final double SHELL_SPAN = 1.15;
    private static final int BOW_PANELS = 7;
    private static final double BOW_ARC = 1.5;
    private static final int PRESS_SIDES = 22;
    private static final int RING_SEGS = 18;
    private static final float SPREAD_REACH = 2.9f;
    private static final int CLODS = 14;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float POLE = 1.5708f;

    /** One slice of the lane: its center, both rut edges and the axle line that cut it. */
    private static final class Node {
        Vec3 mid;       // lane center at this slice
        Vec3 rutL, rutR;// rut edges (displacement is +across resp. -across)
        Vec3 across;    // axle line that cut this slice
        int born;
    }

    /** A clod thrown from the press. */
    private static final class Clod {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        double floor = Double.NaN; // world floor under this clod
        int age, life;
        boolean resting;
    }

    private final Entity user;

    private final List<Node> lane = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();

    private final int setEnd, rollStart, landTick, settleTick;

    private Vec3 patchNow;          // ground under the body's center, this tick
    private Vec3 casterFloor;       // the caster's ground, this tick
    private Vec3[] bowFeet;         // 8 shock-bow feet, resampled each rolling tick
    private Vec3[] spreadAt;        // 18 ground points at the shockwave's full reach
    private float load;             // set-phase charge
    private float bow;              // shock-bow opening amount 0..1
    private float press;            // press amount, 1 at impact decaying toward 0
    private Vec3 pressAt;
    private float pressR;           // the press radius at impact
    private boolean set, rolling, flattened, settled;

    SteamrollerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.setEnd = beat(SET_END);
        this.rollStart = beat(ROLL_START);
        // The impact sits at least 2 ticks after rolling starts and settling at least 2 ticks
        // after the impact, so a short duration cannot make the phases coincide or run backwards.
        this.landTick = Math.max(rollStart + 2, beat(LAND));
        this.settleTick = Math.max(landTick + 2, beat(SETTLE));
        contactMove();
    }

    /** A nominal-blueprint age mapped onto the cast's duration, never earlier than tick 1. */
    private int beat(int nominal) {
        // Rescales a nominal tick onto this cast's length; with duration 23, beat(24) = round(24 *
        // 23 / 46) = 12. The floor of 1 keeps a very short cast from putting any phase at tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The user's posed box (see {@link AbstractMoveFx#posedUserBox}), falling back to {@link #body()}. */
    private AABB drawn() { AABB p = posedUserBox(); return p != null ? p : body(); }

    /** Half the lane width, tracking the drawn body's wider horizontal extent. */
    private double laneHalf() { AABB b = drawn(); return Math.max(b.getXsize(), b.getZsize()) * 0.52; }

    /** Level rolling direction (a truly vertical cast falls back to +X). */
    private Vec3 forward() { Vec3 f = new Vec3(dir.x, 0, dir.z); return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0); }

    private Vec3 across() { Vec3 f = forward(); return new Vec3(-f.z, 0, f.x); }

    /** The ground patch sampled under the body this tick, or the caster's ground before the first tick. */
    private Vec3 patch() { return patchNow != null ? patchNow : casterGround(); }

    @Override
    protected void onTick() {
        // The press decays by a factor before the phases run, so the press set to 1 on the impact
        // tick is still at full strength when drawn that tick.
        press *= 0.86f;
        AABB b = body();
        double px = b.getCenter().x, pz = b.getCenter().z;
        // The ground height comes from below the box floor, so the lane hugs the terrain under the
        // body and not its mid-height.
        patchNow = new Vec3(px, surfaceUnder(px, pz, b.minY), pz);
        casterFloor = casterGround();
        if (age <= setEnd) setAct();
        if (age >= rollStart && age <= landTick + 2) rollAct();
        // The window runs to landTick + 2 so the bow keeps opening and the lane keeps growing for
        // two ticks past the impact before the bow starts collapsing.
        if (age > landTick + 2) bow *= 0.72f;               // the bow collapses after the impact
        // The flattened flag makes the impact fire once; the age test is >=, so it still fires
        // even if the exact landTick is skipped.
        if (age >= landTick && !flattened) flattenAct();
        if (age >= settleTick) settleAct();
        advanceClods();
    }

    @Override
    protected void onMissed() {
        // Before the impact there is no press to move; once it has landed, the press centre and
        // its sampled reach follow the new target point.
        if (flattened) placePress(); // re-anchor the press once it has already landed
    }

    // =========================================================== SET

    private void setAct() {
        // Charge rises linearly to 1 over the set phase; with setEnd 8 each tick adds 0.125. The
        // max(1, ...) guards a zero divisor.
        load = Math.min(1f, load + 1f / Math.max(1, setEnd));
        if (!set) {
            set = true;
            sound(casterFloor, SoundEvents.ROOTED_DIRT_BREAK, 0.65f, 0.55f);
            sound(casterFloor, SoundEvents.WOOL_FALL, 0.55f, 0.6f);
            sound(casterFloor, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.55f);
            // Thrust time is set so the move ends THRUST_TO_IMPACT ticks before the tick prior to
            // the impact, clamped at 0 for very short casts.
            thrustSelf(Math.max(0, landTick - 1 - THRUST_TO_IMPACT));
        }
        // Dust drawn inward from a ring around the caster.
        double r = laneHalf() * 1.6;
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = casterFloor.add(out.scale(r));
            puff(groundAt(at.x, at.z).add(0, 0.08, 0).add(jitter(0.1)), out.scale(-0.035).add(0, 0.012, 0),
                    16 + rnd.nextInt(8), 0.2f, 0.02f, DUST, 0.24f, 0.0012f, 0.95f);
        }
        // Motes sinking off the caster's body.
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, -0.02, 0).add(jitter(0.02)), 10 + rnd.nextInt(5),
                    0.045f * scale, CHITIN, LIME, 0.004f, 0.96f);
        }
    }

    // =========================================================== ROLL

    private void rollAct() {
        bow = Math.min(1f, bow + 0.18f);
        if (!rolling) {
            rolling = true;
            sound(body().getCenter(), SoundEvents.RAVAGER_STEP, 0.75f, 0.55f);
            traumaNear(0.14f, 24.0);
        }
        // The test is relative to rollStart, so the first rolling tick always writes a node
        // whatever the parity of the age.
        if ((age - rollStart) % LANE_EVERY == 0) writeNode();
        footBow();
        if (age % 6 == 0) sound(patch(), SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 0.7f + rnd.nextFloat() * 0.2f);
        if (age % 9 == 0) sound(patch(), SoundEvents.GRAVEL_BREAK, 0.4f, 0.7f);
        // Dust kicked outward at both lane edges.
        Vec3 side = across();
        double half = laneHalf();
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? 1 : -1;
            Vec3 at = patch().add(side.scale(s * half));
            puff(groundAt(at.x, at.z).add(0, 0.1, 0).add(jitter(0.12)),
                    side.scale(s * (0.05 + rnd.nextDouble() * 0.04)).add(forward().scale(0.03)).add(0, 0.05, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.035f, DUST, 0.3f, 0.0022f, 0.94f);
        }
        // Motes flung forward ahead of the lane.
        if (age % 2 == 0) {
            Vec3 lead = patch().add(forward().scale(half * 1.1));
            mote(groundAt(lead.x, lead.z).add(0, half * 0.25, 0).add(jitter(0.16)),
                    forward().scale(0.06).add(jitter(0.02)), 9 + rnd.nextInt(5),
                    0.055f * scale, LIME, PALE, 0.003f, 0.95f);
        }
    }

    private void writeNode() {
        Vec3 here = patch();
        Vec3 side = across();
        double half = laneHalf();
        // A slice closer than 30% of the lane half-width to the previous one is skipped, so a
        // caster standing still does not pile up zero-length lane segments.
        if (!lane.isEmpty() && lane.get(lane.size() - 1).mid.distanceToSqr(here) < (half * 0.3) * (half * 0.3)) return;
        Node n = new Node();
        n.across = side;
        n.mid = here;
        // +across gives the left rut edge, -across the right.
        Vec3 l = here.add(side.scale(half));
        Vec3 r = here.subtract(side.scale(half));
        n.rutL = groundAt(l.x, l.z);
        n.rutR = groundAt(r.x, r.z);
        n.born = age;
        lane.add(n);
        while (lane.size() > MAX_LANE) lane.remove(0);
    }

    /** The shock-bow: eight feet sampled along an arc ahead of the patch, grounded each rolling tick. */
    private void footBow() {
        Vec3 here = patch();
        Vec3 f = forward();
        Vec3 s = across();
        double half = laneHalf();
        // The feet array is allocated once and overwritten each tick. drawBow reads indices 0..7,
        // so it has to hold 8 entries.
        if (bowFeet == null) bowFeet = new Vec3[8];
        for (int i = 0; i <= BOW_PANELS; i++) {
            // With i from 0 to 7, k runs from -1 to 1 in steps of 2/7, so the end feet sit on the
            // arc edges at ±0.75 rad.
            double k = -1.0 + 2.0 * i / BOW_PANELS;                 // -1..1 across the arc
            double ang = k * 0.75;                          // ±0.75 rad bow
            Vec3 at = here.add(f.scale(Math.cos(ang) * half * 1.25)).add(s.scale(Math.sin(ang) * half * 1.25));
            bowFeet[i] = groundAt(at.x, at.z).add(0, 0.02, 0);
        }
    }

    // =========================================================== FLATTEN

    private void flattenAct() {
        flattened = true;
        press = 1f;
        placePress();
        strikeTarget(1.35f, AbstractMoveFx.React.KNOCKDOWN);
        traumaNear(0.55f, 30.0);

        sound(impactPoint, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0f, 0.8f);
        sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.9f, 0.55f);
        sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.7f, 0.55f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.9f);

        // Motes burst forward off the target's body.
        for (int i = 0; i < 26; i++) {
            Vec3 out = forward().scale(0.22 + rnd.nextDouble() * 0.3)
                    .add(across().scale((rnd.nextDouble() - 0.5) * 0.3))
                    .add(0, 0.03 + rnd.nextDouble() * 0.05, 0);
            mote(onTargetBody(), out, 14 + rnd.nextInt(10), 0.07f * scale,
                    rnd.nextBoolean() ? LIME : PALE, CHITIN, 0.02f, 0.95f);
        }
        // Dust puffs spreading outward around the press.
        double half = laneHalf();
        for (int i = 0; i < 12; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = pressAt.add(out.scale(half * (0.6 + rnd.nextDouble() * 0.8)));
            puff(groundAt(at.x, at.z).add(0, 0.08, 0).add(jitter(0.14)),
                    out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    26 + rnd.nextInt(12), 0.36f, 0.05f, DUST, 0.34f, 0.0018f, 0.94f);
        }
        throwClods();
    }

    private void placePress() {
        pressAt = groundAt(targetCenter.x, targetCenter.z);
        // The press covers at least the target's footprint, and never less than the lane.
        AABB victim = posedTargetBox();
        // Without a target box the press falls back to the lane half-width, so the max below
        // leaves pressR equal to laneHalf.
        double foot = victim != null ? Math.max(victim.getXsize(), victim.getZsize()) * 0.5 : laneHalf();
        pressR = (float) Math.max(laneHalf(), foot);
        // Ground heights at the shockwave's full reach, sampled once so drawPress can ease toward them.
        double spread = pressR * SPREAD_REACH;
        // The 18 samples have to line up with the 18 arcs in drawPress. The +0.5 puts each sample
        // at the middle of its arc.
        spreadAt = new Vec3[RING_SEGS];
        for (int i = 0; i < RING_SEGS; i++) {
            double a = (Math.PI * 2 / RING_SEGS) * (i + 0.5);
            double x = pressAt.x + Math.cos(a) * spread, z = pressAt.z + Math.sin(a) * spread;
            spreadAt[i] = groundAt(x, z);
        }
    }

    /** Settle: the charge fades and dust drifts down off the lane's rut edges. */
    private void settleAct() {
        load *= 0.92f;
        // Settling only spreads dust from existing ruts; the charge decay above still runs when
        // the lane is empty.
        if (lane.isEmpty()) return;
        if (!settled) {
            settled = true;
            sound(lane.get(lane.size() - 1).mid, SoundEvents.SAND_FALL, 0.45f, 0.65f);
        }
        if (age % 3 == 0) {
            Node n = lane.get(rnd.nextInt(lane.size()));
            Vec3 lip = rnd.nextBoolean() ? n.rutL : n.rutR;
            puff(lip.add(0, laneHalf() * 0.22, 0).add(jitter(0.1)), new Vec3(0, -0.012, 0).add(jitter(0.008)),
                    22 + rnd.nextInt(10), 0.16f, 0.02f, DUST, 0.22f, 0.0016f, 0.95f);
        }
    }

    private void throwClods() {
        double half = laneHalf();
        for (int i = 0; i < CLODS; i++) {
            Clod c = new Clod();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            c.pos = pressAt.add(out.scale(half * (0.3 + rnd.nextDouble() * 0.6))).add(0, half * 0.2, 0);
            c.prev = c.pos;
            c.vel = out.scale(0.1 + rnd.nextDouble() * 0.14).add(forward().scale(0.05 + rnd.nextDouble() * 0.08))
                    .add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
            float g = (float) (half * (0.1 + rnd.nextDouble() * 0.1));
            c.hx = g; c.hy = g * 0.7f; c.hz = g * (0.8f + rnd.nextFloat() * 0.5f);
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
            c.prev = c.pos;
            if (!c.resting) {
                // Gravity and drag for one tick: starting at vy 0.2, the next tick gives (0.2 -
                // 0.042) * 0.975 ≈ 0.154.
                c.vel = c.vel.add(0, -0.042, 0).scale(0.975);
                Vec3 next = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // The floor is sampled once per descent and cached; NaN marks it as not yet
                    // sampled for this fall.
                    if (Double.isNaN(c.floor)) c.floor = surfaceUnder(next.x, next.z, next.y);
                    double rest = c.floor + c.hy;
                    // The clod rests on its half-height hy above the floor, not on its centre.
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // A landing faster than 0.13 down per tick bounces back with 28% of its
                        // vertical speed, and 42% of its horizontal speed is kept. Slower landings
                        // stop the clod for good.
                        if (c.vel.y < -0.13) {
                            // Fast enough to bounce: damp the bounce and resample the floor on the next descent.
                            c.vel = new Vec3(c.vel.x * 0.42, -c.vel.y * 0.28, c.vel.z * 0.42);
                            c.spin *= 0.45;
                            c.floor = Double.NaN;
                        } else {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            c.spin = 0;
                        }
                    }
                }
                c.pos = next;
                c.yaw += c.spin;
            }
            // Clods age even while resting, so every clod is removed after life ticks (34..51)
            // whatever it does.
            if (++c.age >= c.life) it.remove();
        }
    }

    private float crest(Node n) {
        float k = (age - n.born) / CREST_LIFE;
        // Crest brightness fades quadratically over CREST_LIFE ticks: 4 ticks after birth it is
        // (0.75)^2 ≈ 0.56, and it is 0 from tick 16 on.
        return k >= 1f ? 0f : (1f - k) * (1f - k);
    }

    private float earth(Node n) {
        float k = (float) (age - n.born) / Math.max(1, duration);
        // The lane bed darkens by at most 55% over a full duration and is floored at 0.35, so old
        // ruts stay visible.
        return Math.max(0.35f, 1f - k * 0.55f);
    }

    // =========================================================== render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawCrests(buffer, cam, camLeft, camUp);
        drawBow(buffer, cam);
        drawPress(buffer, cam, camLeft, camUp);
        drawLoad(buffer, cam, camLeft, camUp, t);
    }

    /** Fading crest ribbons along both rut edges, plus a fainter center rib. */
    private void drawCrests(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (lane.size() < 2) return;
        double half = laneHalf();
        float w = (float) (half * 0.18);
        Vec3 rise = new Vec3(0, half * BERM_RISE, 0); // the crest stands above the ground
        for (int i = 0; i + 1 < lane.size(); i++) {
            Node a = lane.get(i), b = lane.get(i + 1);
            float k = (crest(a) + crest(b)) * 0.5f * fade;
            if (k <= 0.02f) continue;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.rutL.add(rise), b.rutL.add(rise), w, LIME, 0.55f * k);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.rutR.add(rise), b.rutR.add(rise), w, LIME, 0.55f * k);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.mid.add(0, 0.04, 0), b.mid.add(0, 0.04, 0), w * 0.7f, CHITIN, 0.3f * k);
        }
    }

    /** The shock-bow: wall panels between the sampled feet, tallest at the arc's middle. */
    private void drawBow(VertexConsumer buffer, Vec3 cam) {
        if (bow <= 0.03f || bowFeet == null) return;
        float h = (float) (laneHalf() * 0.85 * bow);
        float a = 0.42f * bow * fade;
        for (int i = 0; i < BOW_PANELS; i++) {
            Vec3 p0 = bowFeet[i], p1 = bowFeet[i + 1];
            if (p0 == null || p1 == null) continue;
            // Panel height follows a cosine over k·π/2, so it peaks at the arc's middle and is
            // cos(π/2) = 0 at both ends.
            float k0 = (float) Math.cos((-1.0 + 2.0 * i / BOW_PANELS) * Math.PI / 2);
            float k1 = (float) Math.cos((-1.0 + 2.0 * (i + 1) / BOW_PANELS) * Math.PI / 2);
            // Each panel takes the lower of its two end heights, so neighbouring panels never
            // overlap at a shared foot.
            FxGeometry.wall(buffer, cam, p0, p1, h * Math.min(k0, k1), CHITIN, LIME, a * k0, a * k1 * 0.35f);
        }
    }

    /** The press: a ground disc, an expanding arc ring, two forward walls and a star burst, all fading with press. */
    private void drawPress(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (press <= 0.03f || pressAt == null || spreadAt == null) return;
        double half = laneHalf();
        float open = 1f - press; // 0 at impact, growing as the press decays
        // The disc grows from pressR at impact towards 1.9·pressR as the press decays.
        float r = pressR * (1f + open * 0.9f);
        float a = press * fade;
        FxGeometry.disc(buffer, cam, pressAt.add(0, 0.03, 0), UP, r, PRESS_SIDES, PALE, CHITIN, 0.55f * a, 0.1f * a);
        // When open reaches 1 the ring radius is pressR·SPREAD_REACH, the same radius placePress
        // sampled spreadAt at.
        float spread = pressR * (1f + open * (SPREAD_REACH - 1f)); // reaches the sampled endpoints when fully open
        float lerp = Math.min(1f, open); // ground height eases toward the endpoint height as the ring widens
        for (int i = 0; i < RING_SEGS; i++) {
            double a0 = (Math.PI * 2 / RING_SEGS) * i, a1 = a0 + Math.PI * 2 / RING_SEGS;
            // The arc height is blended from the press centre towards the ground sampled at full
            // reach, so the ring follows a slope instead of floating over it.
            double y = pressAt.y + (spreadAt[i].y - pressAt.y) * lerp + 0.02;
            FxGeometry.ringArc(buffer, cam, pressAt.x, y, pressAt.z, spread, (float) (half * 0.45), a0, a1, LIME, 0.5f * a, 2);
        }
        // Two walls fanning forward from the press.
        Vec3 lip = pressAt.add(forward().scale(spread * 0.8));
        Vec3 side = across().scale(half);
        FxGeometry.wall(buffer, cam, pressAt.add(side), lip.add(side.scale(0.4)), (float) (half * 0.5 * press), CHITIN, PALE, 0.35f * a, 0f);
        FxGeometry.wall(buffer, cam, pressAt.subtract(side), lip.subtract(side.scale(0.4)), (float) (half * 0.5 * press), CHITIN, PALE, 0.35f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, pressAt.x, pressAt.y + half * 0.2, pressAt.z,
                (float) half * 0.6f * press, (float) half * 0.14f, 4, PALE, LIME, 0.3f * a, press * 0.6f);
    }

    /** The set-phase charge around the caster's ground: a ring, a hemisphere band and a star burst. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The charge is not drawn once the effect is dying, even though load is still decaying.
        if (load <= 0.04f || casterFloor == null || dying) return;
        double half = laneHalf();
        FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + 0.02, casterFloor.z,
                (float) (half * 1.25), (float) (half * 0.35), CHITIN, 0.35f * load * fade, 24);
        // Band over the lower part of a sphere resting on the ground.
        double shell = half * SHELL_SPAN;
        // The sphere centre is one radius above the ground, so the band from -π/2 to -0.30 rad
        // spans its bottom cap resting on the floor.
        FxGeometry.sphereBand(buffer, cam, casterFloor.add(0, shell + 0.02, 0), UP, (float) shell,
                -POLE, -0.30f, 2, 14, CHITIN_DARK, LIME, 0.14f * load * fade, 0.4f * load * fade);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, casterFloor.x, casterFloor.y + half * 0.18, casterFloor.z,
                (float) (half * 0.5) * load, (float) (half * 0.1), 4, LIME, PALE, 0.22f * load * fade, t * 0.12f);
    }

    // =========================================================== dark pass

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        double half = laneHalf();
        Vec3 rise = new Vec3(0, half * BERM_RISE, 0);
        // Dark bed of the lane between the two ruts, plus raised berms along both rut edges.
        for (int i = 0; i + 1 < lane.size(); i++) {
            Node a = lane.get(i), b = lane.get(i + 1);
            float ea = earth(a) * fade, eb = earth(b) * fade;
            FxGeometry.quadShaded(fog, cam,
                    a.rutL.x, a.rutL.y + BED_LIFT, a.rutL.z, LOAM_DARK, 0.7f * ea,
                    a.rutR.x, a.rutR.y + BED_LIFT, a.rutR.z, LOAM_DARK, 0.7f * ea,
                    b.rutR.x, b.rutR.y + BED_LIFT, b.rutR.z, LOAM_DARK, 0.7f * eb,
                    b.rutL.x, b.rutL.y + BED_LIFT, b.rutL.z, LOAM_DARK, 0.7f * eb);
            Vec3 offA = a.across.scale(half * BERM_HALF), offB = b.across.scale(half * BERM_HALF);
            FxGeometry.ridgeSpan(fog, cam, a.rutL, b.rutL, offA, offB, rise, rise, LOAM, LOAM_DARK, 0.8f * ea, 0.8f * eb);
            FxGeometry.ridgeSpan(fog, cam, a.rutR, b.rutR, offA, offB, rise, rise, LOAM, LOAM_DARK, 0.8f * ea, 0.8f * eb);
        }
        // Clods, interpolated between ticks and fading out over their life.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Clod c : clods) {
            float k = 1f - (float) c.age / c.life;
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Clod opacity stays full until about 55% of its life has passed (k * 2.2 ≥ 1) and
            // then fades linearly to 0.
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.35f, c.seed, c.yaw, LOAM, LOAM_DARK, Math.min(1f, k * 2.2f) * fade);
        }
    }
}
