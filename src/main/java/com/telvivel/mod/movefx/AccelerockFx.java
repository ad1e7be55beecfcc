/*
 * Drives a timed rushing-strike effect through phases chosen from the tick counter: a one-tick
 * bite, a dig wind-up, a charge, a single contact tick, then a skid and tail. Phase boundaries are
 * written against a 32-tick timeline and rescaled to the real duration in the constructor. Each
 * tick, onTick first refreshes the cached body box and reach, then runs the phase that applies and
 * steps the chip physics. Tracks, furrows, chips, the shock point and the hit tick built during
 * ticks are read later by renderCore for the lit geometry and by renderDark for the dark ground
 * marks.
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

/**
 * AccelerockFx — a grounded rushing strike.
 *
 *  The user bites in with dust kicked back from their feet, then charges,
 *  leaving footprint tracks and thrown chips behind while grounded, with a
 *  driving wedge drawn ahead of the body. On contact a slab, ring and burst
 *  flare at the impact point, stone and grit fly off the target, a ground
 *  shock is stamped under a grounded target, and furrows trail back from
 *  the user's feet while dust settles along them.
 */
final class AccelerockFx extends AbstractMoveFx {

    private static final int SLATE = 0xFF5F666D, SLATE_DARK = 0xFF31363B, SHADOW = 0xFF15171A;
    private static final int DUST = 0xFFB0A08A, DUST_PALE = 0xFFD9CBB2;
    private static final int LIT_EDGE = 0xFFFFCE96, GRIT = 0xFFF0E2C2;

    /**
     * Reference duration that BITE_END, HIT_NOMINAL and SKID_NOMINAL are written against; beat
     * rescales them to the real duration.
     */
    private static final int NOMINAL = 32;
    private static final int BITE_END = 5;
    private static final int HIT_NOMINAL = 16;
    private static final int SKID_NOMINAL = 26;
    /**
     * Bounds on the contact tick as fractions of the duration, so rescaling cannot push the hit
     * too early or too late.
     */
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    /**
     * Ticks taken off the hit tick when biteAct schedules headbuttSelf.
     */
    private static final int HEADBUTT_LAG = 5;

    /**
     * Tracks need at least TRACK_SPACING ticks between them and TRACK_STRIDE reaches of horizontal
     * body travel; only MAX_TRACKS are kept, and TRACK_OPEN is the ticks a track's stamp and ring
     * take to open fully.
     */
    private static final int TRACK_SPACING = 2;
    private static final int MAX_TRACKS = 10;
    private static final double TRACK_STRIDE = 0.40;
    private static final float TRACK_OPEN = 3f;
    private static final int WEDGE_SIDES = 14;
    private static final float SLAB_TICKS = 9f;
    private static final int SLAB_SIDES = 18;
    private static final int FURROWS = 2;
    private static final int FURROW_POINTS = 5;
    private static final double FURROW_RUN = 1.05;
    private static final int RUN_CHIPS = 1;
    private static final int HIT_CHIPS = 10;
    /**
     * Per-tick chip physics: gravity is subtracted from vertical speed, then velocity is scaled by
     * drag; on landing only CHIP_SKID of the horizontal speed survives.
     */
    private static final double CHIP_GRAVITY = 0.034, CHIP_DRAG = 0.955, CHIP_SKID = 0.33, CHIP_REST = 0.05;
    private static final double GROUND_CLEAR = 0.5, FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Float value of pi over two, used as the band angle limits of the half dome in drawSlab.
     */
    private static final float HALF_PI = 1.5707964f;

    private final Entity user;
    private final int biteEnd, hitTick, skidEnd;
    private final float markLife;

    /**
     * prev keeps the last tick's position so drawChips can interpolate; floor is NaN until probed
     * during a descent; resting stops motion, but age still counts towards removal.
     */
    private static final class Chip {
        Vec3 pos, prev, vel, roll;
        float size;
        int age, life;
        double floor = Double.NaN;
        boolean resting;
    }

    /**
     * born is the placing tick that the ring and stamp fades count from; seed gives each track its
     * own ring spread.
     */
    private static final class Track {
        Vec3 at, heading;        // heading: the flat aim when the track was placed
        int born;
        float radius;
        long seed;
    }

    private final List<Chip> chips = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Each array holds FURROW_POINTS floor points; cutFurrows rebuilds the list at contact.
     */
    private final List<Vec3[]> furrows = new ArrayList<>();

    /**
     * Charge strength in 0..1 that sizes and fades the wedge; it rises through dig and run and
     * drops to zero at contact.
     */
    private float drive;
    private boolean bit, running, struck;
    /**
     * hitAt stays -1 until contact; lastTrackAt starts far in the past so spacing never holds back
     * the first track.
     */
    private int hitAt = -1, lastTrackAt = -100;
    private Vec3 hitAxis = new Vec3(1, 0, 0);
    private Vec3 shockAt;
    /**
     * Per-tick caches; before the first tick they are zero and null, so reach() and body() measure
     * live instead.
     */
    private double reachNow;
    private AABB bodyNow;

    AccelerockFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Example, duration 32: the window is round(14.72)=15 to round(19.84)=20, beat(16)=16, so
        // hitTick is 16; duration 20 gives the window 9..12 and beat 10, so 10.
        hitTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(HIT_NOMINAL)));
        // At least 2 and normally three ticks before the hit; duration 32 gives min(13, 5)=5.
        biteEnd = Math.max(2, Math.min(hitTick - 3, beat(BITE_END)));
        // At least five ticks past the hit but two short of the end; duration 32 gives min(30,
        // max(21, 26))=26.
        skidEnd = Math.min(duration - 2, Math.max(hitTick + 5, beat(SKID_NOMINAL)));
        // Ground marks live for the time left after the hit, never under 9 ticks; duration 32
        // gives 16.
        markLife = Math.max(9f, duration - hitTick);
    }

    /**
     * Rescales a nominal tick, never below 1; with duration 48, beat(16) is 24.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private AABB hitbox() {
        // Without a live user, a box 1.2 wide reaching from 1.2 below to 0.4 above the source
        // stands in for the body.
        if (user == null || user.isRemoved()) return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        return drawnBox(user);
    }

    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() { return bodyNow != null ? bodyNow : measureBody(); }

    private double measureReach() {
        AABB box = body();
        // Reach is the largest box edge; a degenerate box falls back to 1.0 so reach-scaled sizes
        // never collapse to zero.
        double r = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return r > 1e-3 ? r : 1.0;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private Vec3 flatAim() {
        // Aim flattened to the ground plane; a straight up or down aim falls back to +X.
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 flatSide() {
        // Aim crossed with up gives the horizontal perpendicular, signed by side in the foot and
        // furrow offsets.
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Surface probe beneath a horizontal point, from caster-ground height. */
    private Vec3 floorUnder(double x, double z) {
        // The probe starts at the caster's ground height, so floors are sought relative to where
        // the user stands.
        return new Vec3(x, surfaceUnder(x, z, casterGround().y), z);
    }

    /** The live foot position if available, else an estimate behind and beside the body. */
    private Vec3 driveFoot(int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        AABB box = body();
        // Estimate sits on the caster's ground, 0.26 box widths behind the aim and 0.28 widths to
        // the side given by the sign of side.
        return casterGround()
                .subtract(flatAim().scale(box.getXsize() * 0.26))
                .add(flatSide().scale(box.getXsize() * 0.28 * side));
    }

    private boolean casterGrounded() {
        AABB box = body();
        double floor = surfaceUnder(box.getCenter().x, box.getCenter().z, box.minY);
        // Grounded when the gap to the floor is at most max(0.5, 0.3 reach); with reach 2 the
        // limit is 0.6.
        return box.minY - floor <= Math.max(GROUND_CLEAR, reach() * 0.30);
    }

    private boolean targetGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // Same test for the target, with the allowance scaled by 0.35 of the target's height.
        return targetBox.minY - floor <= Math.max(GROUND_CLEAR, targetBox.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // Refreshed first so every helper in this tick sees the same box and reach.
        bodyNow = measureBody();
        reachNow = measureReach();

        // The phase tests overlap on purpose: hitAct runs on the first tick at or past hitTick,
        // struck stops it from running again, and skidAct starts on the tick after contact.
        if (age == 1) biteAct();
        if (age > 1 && age <= biteEnd) digAct();
        if (age > biteEnd && age < hitTick) runAct();
        if (age >= hitTick && !struck) hitAct();
        if (struck && age > hitTick) skidAct();
        advanceChips();
    }

    private void biteAct() {
        // bit unlocks renderCore; drive starts at 0.2 for the dig ramp.
        bit = true; drive = 0.2f;
        Vec3 at = hitbox().getCenter();
        sound(at, SoundEvents.GRAVEL_STEP, 0.55f, 0.7f);
        sound(at, SoundEvents.STONE_STEP, 0.45f, 0.8f);
        // Delay is hitTick minus 1 minus the lag, floored at 0; with hitTick 16 that is 10.
        headbuttSelf(Math.max(0f, hitTick - 1 - HEADBUTT_LAG));
    }

    /** Wind-up: dust kicked back from alternating feet. */
    private void digAct() {
        // Rises by 0.65 / max(2, biteEnd) per tick up to 0.65; with biteEnd 5, ages 2..5 go 0.33,
        // 0.46, 0.59, then cap at 0.65.
        drive = Math.min(0.65f, drive + 0.65f / Math.max(2, biteEnd));
        if (!casterGrounded()) return;
        // Feet alternate with tick parity.
        int side = age % 2 == 0 ? 1 : -1;
        Vec3 foot = driveFoot(side);
        Vec3 at = floorUnder(foot.x, foot.z);
        for (int i = 0; i < 3; i++) {
            // Backward kick with a sideways spread of up to ±0.4, normalized so speed comes only
            // from the scale below.
            Vec3 out = flatAim().scale(-1).add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.8)).normalize();
            puff(at.add(jitter(0.12)).add(0, FLOOR_LIFT, 0),
                    out.scale(0.06 + rnd.nextDouble() * 0.045).add(0, 0.035, 0),
                    18 + rnd.nextInt(10), 0.18f, 0.030f, DUST, 0.26f, 0.0022f, 0.93f);
        }
    }

    /** Charge: footprints, dust and chips trail behind the user while grounded. */
    private void runAct() {
        // Adds 0.5 over the run ticks, capped at 1; with ticks 5 and 16 each run tick adds about
        // 0.045.
        drive = Math.min(1f, drive + 0.5f / Math.max(2, hitTick - biteEnd));
        if (!running) {
            running = true;
            // one-time whoosh as the charge starts
            sound(hitbox().getCenter(), SoundEvents.BREEZE_SHOOT, 0.65f, 1.6f);
        }
        if (!casterGrounded()) return;                   // no floor marks while airborne
        AABB box = body();
        Vec3 c = box.getCenter();
        // Compares the body centre on the ground plane with the last track's point; an empty list
        // always counts as moved.
        boolean moved = tracks.isEmpty()
                || new Vec3(c.x, 0, c.z).distanceTo(new Vec3(tracks.get(tracks.size() - 1).at.x, 0,
                tracks.get(tracks.size() - 1).at.z)) >= reach() * TRACK_STRIDE;
        if (age - lastTrackAt >= TRACK_SPACING && moved) {
            // Side alternates with the track count rather than the tick, so consecutive tracks
            // switch feet.
            int side = tracks.size() % 2 == 0 ? 1 : -1;
            Vec3 foot = driveFoot(side);
            Track tr = new Track();
            tr.at = floorUnder(foot.x, foot.z).add(0, FLOOR_LIFT, 0);
            tr.heading = flatAim();
            tr.born = age;
            tr.radius = (float) (reach() * 0.24);
            // Mixes the tick with the bits of x; drawTrackHeat reads bits 3 to 5 of this value.
            tr.seed = (long) age * 2654435769L ^ Double.doubleToLongBits(tr.at.x);
            tracks.add(tr);
            while (tracks.size() > MAX_TRACKS) tracks.remove(0);
            lastTrackAt = age;
            // Step sound plays only when the kept list size is odd after the trim.
            if (tracks.size() % 2 == 1)
                sound(tr.at, SoundEvents.STONE_STEP, 0.4f, 0.85f + rnd.nextFloat() * 0.25f);
            // dust kicked out behind the track
            for (int i = 0; i < 4; i++) {
                Vec3 out = flatAim().scale(-1).add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.9)).normalize();
                // Dust sits within one track radius along its own kick direction, with the floor
                // probed again at that point.
                Vec3 on = tr.at.add(out.scale(tr.radius * rnd.nextDouble()));
                puff(floorUnder(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.09)),
                        out.scale(0.055 + rnd.nextDouble() * 0.045).add(0, 0.04, 0),
                        20 + rnd.nextInt(10), 0.19f, 0.032f, DUST, 0.28f, 0.0020f, 0.93f);
            }
            throwChips(tr.at, RUN_CHIPS, 0.09, 0.10);
        }
    }

    private void hitAct() {
        struck = true;
        hitAt = age;
        // Zero drive, together with struck, hides the wedge from this tick on.
        drive = 0;
        // Frozen at contact so the slab keeps its orientation if dir later changes.
        hitAxis = dir;
        strikeTarget(0.9f, React.RATTLE);
        traumaNear(0.52f, 28.0);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.95f);
        sound(at, SoundEvents.STONE_BREAK, 1.0f, 0.75f);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.7f);
        sound(at, SoundEvents.ANVIL_LAND, 0.55f, 1.3f);
        double r = reach();
        // grit sparks thrown off the target's body around the aim
        for (int i = 0; i < 26; i++) {
            // Random direction around the aim, jittered and pulled 0.2 back along dir, then
            // normalized.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).add(dir.scale(-0.2)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.10, 0),
                    16 + rnd.nextInt(12), 0.058f * scale, rnd.nextBoolean() ? GRIT : DUST_PALE, LIT_EDGE,
                    0.030f, 0.94f);
        }
        // dark dust cloud at the impact point
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(r * 0.18)),
                    aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.24f, 0.038f, SLATE_DARK, 0.28f, 0.0016f, 0.94f);
        }
        // ground shock under a grounded target
        if (!missed && targetGrounded()) {
            shockAt = groundAt(targetCenter.x, targetCenter.z);
            sound(shockAt, SoundEvents.GRAVEL_BREAK, 0.65f, 0.9f);
            for (int i = 0; i < 12; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Puffs land between 0.18 and 0.68 reach from the shock point.
                Vec3 on = shockAt.add(flat.scale(r * (0.18 + rnd.nextDouble() * 0.50)));
                puff(groundAt(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.11)),
                        flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.048, 0),
                        24 + rnd.nextInt(12), 0.26f, 0.042f, DUST, 0.30f, 0.0018f, 0.94f);
            }
            throwChips(shockAt, HIT_CHIPS, 0.13, 0.14);
        }
        // Furrows are cut only if the caster is on the ground at contact.
        if (casterGrounded()) cutFurrows();
    }

    /** Furrows running back from the user's feet, opposite the aim. */
    private void cutFurrows() {
        // Cleared so only the current contact's furrows remain.
        furrows.clear();
        double r = reach();
        Vec3 braced = null;
        for (int f = 0; f < FURROWS; f++) {
            int side = f == 0 ? 1 : -1;
            Vec3 foot = driveFoot(side);
            Vec3 start = floorUnder(foot.x, foot.z);
            // The first foot's floor point is kept for the gravel sound.
            if (braced == null) braced = start;
            Vec3[] line = new Vec3[FURROW_POINTS];
            for (int p = 0; p < FURROW_POINTS; p++) {
                // k runs 0.2..1, so the first point is already a fifth of the run back; reach 2
                // gives points every 0.42 back with up to 0.14 sideways drift.
                double k = (p + 1) / (double) FURROW_POINTS;
                Vec3 step = flatAim().scale(-r * FURROW_RUN * k)
                        .add(flatSide().scale(side * r * 0.07 * k));
                // Height is dropped here and the floor probed again at each point.
                Vec3 on = start.add(step.x, 0, step.z);
                line[p] = floorUnder(on.x, on.z);
            }
            furrows.add(line);
        }
        if (braced != null) sound(braced, SoundEvents.GRAVEL_BREAK, 0.55f, 1.15f);
    }

    /** Thrown stone chips — they fly, land and skid to rest on the floor. */
    private void throwChips(Vec3 from, int count, double out, double up) {
        double r = reach();
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Chip c = new Chip();
            // Chips start 0.1 reach out and 0.09 up from the origin.
            c.pos = from.add(flat.scale(r * 0.10)).add(0, 0.09, 0);
            c.prev = c.pos;
            // Horizontal speed is out to 2×out and vertical speed up to 2×up.
            c.vel = flat.scale(out + rnd.nextDouble() * out).add(0, up + rnd.nextDouble() * up, 0);
            Vec3 seed = jitter(1);
            // Random unit tumble axis; a near-zero jitter falls back to UP.
            c.roll = seed.lengthSqr() > 1e-6 ? seed.normalize() : UP;
            // Size runs 0.032 to 0.060 of reach; life runs 60 to 89 ticks.
            c.size = (float) (r * (0.032 + rnd.nextDouble() * 0.028));
            c.life = 60 + rnd.nextInt(30);
            chips.add(c);
        }
    }

    private void skidAct() {
        // Until skidEnd, dust drifts along a random furrow point on even ticks; afterwards a
        // falling mote leaves the target every fourth tick.
        if (age <= skidEnd) {
            // dust drifting backward along the furrows
            if (age % 2 == 0 && !furrows.isEmpty()) {
                Vec3[] line = furrows.get(rnd.nextInt(furrows.size()));
                Vec3 on = line[rnd.nextInt(line.length)];
                puff(on.add(0, FLOOR_LIFT, 0).add(jitter(0.10)),
                        flatAim().scale(-0.03).add(jitter(0.018)).add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.17f, 0.028f, DUST, 0.24f, 0.0020f, 0.93f);
            }
        } else if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)), 18, 0.028f * scale,
                    DUST_PALE, SLATE_DARK, 0.016f, 0.96f);
        }
    }

    private void advanceChips() {
        for (Iterator<Chip> it = chips.iterator(); it.hasNext(); ) {
            Chip c = it.next();
            // prev is saved before moving, so drawChips blends from the last position to the new
            // one.
            c.prev = c.pos;
            if (!c.resting) {
                // From rest, one tick gives a vertical speed of -0.034 × 0.955 ≈ -0.0325.
                c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
                c.pos = c.pos.add(c.vel);
                if (c.vel.y < 0) {           // floor probe cached while falling
                    // The floor is probed once per descent and forgotten while rising, so each new
                    // fall probes again.
                    if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                    if (c.pos.y < c.floor + FLOOR_LIFT) {
                        c.pos = new Vec3(c.pos.x, c.floor + FLOOR_LIFT, c.pos.z);
                        // Each landing keeps a third of the horizontal speed and drag also
                        // applies: 0.2 becomes 0.066, then about 0.021, then about 0.0066, which
                        // is under the 0.01 speed limit, so the chip rests.
                        c.vel = new Vec3(c.vel.x * CHIP_SKID, 0, c.vel.z * CHIP_SKID);
                        if (c.vel.lengthSqr() < 1e-4) c.resting = true;
                    }
                } else c.floor = Double.NaN;
            }
            // Age counts on even while resting, and the chip is removed at its life.
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void onMissed() {
        // no ground shock on a miss
        shockAt = null;
    }

    // ---------- core ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing lit is drawn before the bite tick or once nearly faded.
        if (fade <= 0.03f || !bit) return;
        drawWedge(buffer, cam, camLeft, camUp, t);
        drawTrackHeat(buffer, cam, t);
        drawSlab(buffer, cam, camLeft, camUp, t);
    }

    private void drawWedge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The wedge shows only during the charge, while drive is above 0.05.
        if (drive <= 0.05f || struck || dying) return;
        AABB box = body();
        double r = reach();
        // With reach 2 and full drive the radius is 0.48.
        float rad = (float) (r * 0.24 * drive);
        // The wedge is placed half a box width plus its radius ahead of the centre, slightly
        // lowered.
        Vec3 front = box.getCenter().add(flatAim().scale(box.getXsize() * 0.5 + rad))
                .subtract(0, box.getYsize() * 0.06, 0);
        float a = drive * fade;
        // driving wedge: tapered cone + tip disc + star, all pushing along the aim
        com.telvivel.mod.combat.fx.FxGeometry.cylinder(buffer, cam, front.add(dir.scale(rad * 0.7)),
                front.subtract(dir.scale(r * 0.55)), rad * 0.10f, rad * 1.25f, WEDGE_SIDES, DUST_PALE,
                DUST, 0.34f * a, 0f);
        com.telvivel.mod.combat.fx.FxGeometry.disc(buffer, cam, front.add(dir.scale(rad * 0.7)), dir, rad * 0.55f,
                12, GRIT, DUST_PALE, 0.28f * a, 0f);
        com.telvivel.mod.combat.fx.FxGeometry.starBurst(buffer, cam, camLeft, camUp, front.x, front.y, front.z,
                rad * 0.9f, rad * 0.20f, 4, GRIT, LIT_EDGE, 0.22f * a, t * 0.3f);
    }

    /** Glowing ring on each fresh track, opening up and fading over twelve ticks. */
    private void drawTrackHeat(VertexConsumer buffer, Vec3 cam, float t) {
        for (Track tr : tracks) {
            // open goes 0 to 1 over TRACK_OPEN ticks while the glow fades over 12 ticks from the
            // track's birth.
            float open = clamp01((t - tr.born) / TRACK_OPEN);
            if (open <= 0) continue;
            float k = clamp01((t - tr.born) / 12f);
            float a = (1 - k) * fade;
            if (a <= 0.02f) continue;
            // Seed bits 3 to 5 set a spread of 0.85 to 1.15, so rings differ in size.
            float spread = 0.85f + 0.30f * ((tr.seed >>> 3) & 7) / 7f;
            com.telvivel.mod.combat.fx.FxGeometry.ring(buffer, cam, tr.at.x, tr.at.y + 0.01, tr.at.z,
                    tr.radius * spread * (0.6f + 0.4f * open), tr.radius * 0.18f, LIT_EDGE, 0.30f * a, 14);
        }
    }

    private void drawSlab(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // hitAt is checked as well as struck so the slab times itself from the recorded contact
        // tick.
        if (!struck || hitAt < 0 || missed) return;   // no impact slab on a miss
        float since = t - hitAt;
        if (since < 0 || since >= SLAB_TICKS) return;
        // Over 9 ticks; at 4.5 ticks alpha is halved and the face disc radius is 0.37 reach.
        float k = since / SLAB_TICKS;
        float a = (1 - k) * fade;
        double r = reach();
        // Drawn just behind the impact point along the frozen hit axis.
        Vec3 at = impactPoint.subtract(hitAxis.scale(r * 0.05));
        // slab face, ring and half dome spreading from the impact along the hit axis
        com.telvivel.mod.combat.fx.FxGeometry.disc(buffer, cam, at, hitAxis, (float) (r * (0.20 + 0.34 * k)),
                SLAB_SIDES, GRIT, LIT_EDGE, 0.55f * a, 0f);
        com.telvivel.mod.combat.fx.FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, hitAxis, (float) (r * (0.24 + 0.68 * k)),
                (float) (r * 0.045 * (1 - k) + 0.01), LIT_EDGE, 0.5f * a, 22);
        com.telvivel.mod.combat.fx.FxGeometry.sphereBand(buffer, cam, at, hitAxis, (float) (r * (0.18 + 0.26 * k)),
                -HALF_PI, HALF_PI, 2, 10, DUST_PALE, GRIT, 0.22f * a, 0.44f * a);
        com.telvivel.mod.combat.fx.FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.28 * (0.6f + k)), (float) (r * 0.06), 4, GRIT, LIT_EDGE, 0.36f * a, t * 0.12f);
    }

    // ---------- dark ----------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark marks do not wait for the bite, only for fade.
        if (fade <= 0.03f) return;
        drawTracks(fog, cam, t);
        drawFurrows(fog, cam, camLeft, camUp, t);
        drawShock(fog, cam, t);
        drawChips(fog, cam, camLeft, camUp, t);
    }

    private void drawTracks(VertexConsumer fog, Vec3 cam, float t) {
        for (Track tr : tracks) {
            float open = clamp01((t - tr.born) / TRACK_OPEN);
            if (open <= 0) continue;
            // Stamps stay full until the hit, then fade over 1.5 × markLife; with markLife 16 they
            // vanish 24 ticks after contact.
            float life = hitAt < 0 ? 1f : clamp01(1f - (t - hitAt) / (markLife * 1.5f));
            float a = 0.38f * life * fade;
            // footfall stamp: flat disc + a ridge pushed up behind it
            com.telvivel.mod.combat.fx.FxGeometry.disc(fog, cam, tr.at, UP, tr.radius * (0.55f + 0.45f * open), 10,
                    SHADOW, SLATE_DARK, a, 0f);
            // Horizontal perpendicular to the heading stored when the track was placed, not the
            // current aim.
            Vec3 lat = new Vec3(-tr.heading.z, 0, tr.heading.x);
            Vec3 back = tr.at.subtract(tr.heading.scale(tr.radius * 0.95));
            Vec3 off = lat.scale(tr.radius * 0.30);
            // The ridge runs back from the track and rises as the stamp opens.
            com.telvivel.mod.combat.fx.FxGeometry.ridgeSpan(fog, cam, tr.at, back,
                    off, off.scale(0.5), new Vec3(0, tr.radius * 0.22 * open, 0), new Vec3(0, tr.radius * 0.07 * open, 0),
                    SLATE_DARK, SHADOW, a, 0f);
        }
    }

    /** Furrows — tapered dark segments that fade out over the mark life after the hit. */
    private void drawFurrows(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The furrows fade linearly from 0.62 alpha to zero over markLife after the hit.
        if (furrows.isEmpty() || hitAt < 0) return;
        float since = t - hitAt;
        if (since < 0 || since >= markLife) return;
        float k = clamp01(since / markLife);
        float a = (1 - k) * 0.62f * fade;
        double r = reach();
        float w = (float) (r * 0.085);
        for (Vec3[] line : furrows) {
            Vec3 prev = line[0].add(0, FLOOR_LIFT, 0);
            for (int i = 1; i < line.length; i++) {
                Vec3 next = line[i].add(0, FLOOR_LIFT, 0);
                // With five points the taper runs 0.8, 0.6, 0.4, 0.2 along the segments.
                float taper = 1f - i / (float) line.length;
                com.telvivel.mod.combat.fx.FxGeometry.segment(fog, cam, camLeft, camUp, prev, next, w * taper, SLATE_DARK, a);
                prev = next;
            }
        }
    }

    private void drawShock(VertexConsumer fog, Vec3 cam, float t) {
        if (shockAt == null || hitAt < 0) return;
        float since = t - hitAt;
        if (since < 0 || since >= markLife) return;
        float k = clamp01(since / markLife);
        float a = (1 - k) * 0.58f * fade;
        double r = reach();
        // The shadow disc grows from 0.26 to 0.48 reach while the dust ring widens from 0.32 to
        // 0.92 reach.
        com.telvivel.mod.combat.fx.FxGeometry.disc(fog, cam, shockAt.add(0, FLOOR_LIFT, 0), UP, (float) (r * (0.26 + 0.22 * k)),
                16, SHADOW, SLATE, a, 0f);
        com.telvivel.mod.combat.fx.FxGeometry.ring(fog, cam, shockAt.x, shockAt.y + FLOOR_LIFT, shockAt.z,
                (float) (r * (0.32 + 0.60 * k)), (float) (r * 0.15), DUST, 0.34f * a, 22);
    }

    private void drawChips(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // partial is the fraction of the current tick elapsed at render time, clamped to 0..1.
        float partial = clamp01(t - age);
        for (Chip c : chips) {
            float k = c.age / (float) c.life;
            // Alpha falls with the square of life used; at half life it is 0.75 × 0.85 times fade.
            float a = (1 - k * k) * 0.85f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = c.prev.lerp(c.pos, partial);
            // The shard points along its velocity, and UP is used when the velocity is near zero.
            Vec3 along = c.vel.lengthSqr() > 1e-6 ? c.vel.normalize() : UP;
            Vec3 tip = at.add(along.scale(c.size * 1.8));
            // shard fragment plus a spike along its travel
            com.telvivel.mod.combat.fx.FxGeometry.shard(fog, cam, at, tip, c.size, c.roll, SLATE_DARK, SLATE, a);
            com.telvivel.mod.combat.fx.FxGeometry.spike(fog, cam, camLeft, camUp, at, tip, c.size * 0.7f, SLATE_DARK, SLATE, a * 0.5f);
        }
    }
}
