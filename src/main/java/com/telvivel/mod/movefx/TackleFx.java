package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tackle: the user digs in, charges while gouging the ground toward the target, and slams into it,
 * leaving skid marks under both feet and throwing clods of earth.
 */
final class TackleFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int BONE = 0xFFCDC2A8;
    private static final int HIDE = 0xFF5C5145;
    private static final int HIDE_DARK = 0xFF2A2420;
    private static final int TAN = 0xFFB9A688;
    private static final int DUST = 0xFF6E6154;

    /** Nominal duration the beat ticks below are authored against. */
    private static final int NOMINAL = 38;
    private static final int SET_END = 7;
    /** Six gouges — bursts, not a stream. */
    private static final int[] SCUFF_NOMINAL = {9, 11, 13, 15, 17, 19};
    private static final int SLAM_NOMINAL = 21;
    private static final int PART_NOMINAL = 30;

    // Window, as fractions of the duration, that the impact tick is clamped into.
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    // The self-thrust fires this many ticks before impact.
    private static final int THRUST_LAG = 4;
    private static final int BOW_HOOPS = 3;
    private static final int BOW_SIDES = 18;
    private static final double BOW_RUN = 0.85;
    private static final double LENS_SPAN = 0.55;
    private static final double LENS_DEPTH = 0.3;
    private static final int LENS_SIDES = 18;
    private static final float LENS_TICKS = 9f;
    private static final float SKID_TICKS = 26f;
    private static final float SCUFF_TICKS = 34f;
    private static final int CLODS_PER_SCUFF = 2;
    private static final int CLODS_ON_SLAM = 14;
    private static final int MAX_CLODS = 30;
    /** Height above the floor at which clods come to rest. */
    private static final double REST_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private final Entity user;

    private static final class Scuff {
        Vec3 at; // the furrow's centre, captured at the gouge tick
        Vec3 along; // flat toward the target, captured at the gouge tick
        int born;
        float length;
    }

    private static final class Clod {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;
        Vec3 heading = UP;
        double floor = Double.NaN; // floor height under the clod, resolved on its first fall
        float size;
        int age;
        int life;
    }

    private final List<Scuff> scuffs = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final int[] scuffTick;
    private final int setEnd;
    /** Impact tick: the slam beat, clamped into the contact window of the duration. */
    private final int land;
    private final int gestureTick;
    private final int partEnd;
    private int laid; // gouge cursor over scuffTick
    private boolean set;
    private boolean running;
    private boolean shoved;
    private boolean slammed;
    private int slamAt = -1;
    private Vec3 markOffset; // impact minus target centre; null means mark() falls back to impactPoint
    private Vec3 slamAxis = new Vec3(1, 0, 0);
    private Vec3 slamGround; // the floor under the impact point
    private Vec3 skidR;
    private Vec3 skidL;
    private Vec3 skidToR; // where the dragged foot ends, frozen at impact
    private Vec3 skidToL;
    private float load;
    private float bow;

    TackleFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The impact tick takes the scaled slam beat, held between 46% and 62% of the duration.
        // Example: for a duration of 76, beat(21) is 42 and the window is 35..47, so land is 42.
        // When the window is empty the lower bound wins.
        this.land = Math.max(Math.round(this.duration * CONTACT_MIN),
            Math.min(Math.round(this.duration * CONTACT_MAX), beat(SLAM_NOMINAL)));
        // The thrust comes THRUST_LAG ticks before impact but never before tick 1, so short
        // durations still fire it.
        this.gestureTick = Math.max(1, land - THRUST_LAG);
        // The set ends at least one tick before the thrust and lasts at least 2 ticks, which keeps
        // the 1f / setEnd step in settle() finite and leaves room for the charge.
        this.setEnd = Math.max(2, Math.min(gestureTick - 1, beat(SET_END)));
        // The tail runs at least 4 ticks past impact and stops 2 ticks before the end of the
        // duration. On very short durations the second bound wins, and part() may then never emit.
        this.partEnd = Math.min(this.duration - 2, Math.max(land + 4, beat(PART_NOMINAL)));
        this.scuffTick = new int[SCUFF_NOMINAL.length];
        // Gouge ticks stay strictly increasing between the end of the set and the tick before impact.
        final int last = Math.max(setEnd + 1, land - 1);
        int prev = setEnd;
        for (int i = 0; i < scuffTick.length; i++) {
            // Each gouge is pushed one tick past the previous one and then clamped. When the
            // window is narrow, later gouges pile onto the last tick, and run() then lays them all
            // in the same tick.
            prev = Mth.clamp(Math.max(prev + 1, beat(SCUFF_NOMINAL[i])), setEnd + 1, last);
            scuffTick[i] = prev;
        }
    }

    private int beat(int nominal) {
        // Scales an authored tick to the actual duration, with a minimum of 1. Example: nominal 21
        // at duration 38 gives 21, and at duration 19 gives 11 (10.5 rounded).
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    private AABB body() {
        AABB pose = posedUserBox();
        if (pose != null) {
            return pose;
        }
        // This box is used when there is neither a posed box nor a live user. It spans 1.6 in
        // height around the source point, so reach() still gets a usable size.
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
            : drawnBox(user);
    }

    private double reach() {
        final AABB box = body();
        final double r = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to 1 so that sizes derived from reach never collapse to
        // zero.
        return r > 0.001 ? r : 1;
    }

    private double victimSpan() {
        AABB v = posedTargetBox();
        if (v == null) {
            v = targetBox;
        }
        final double s = Math.max(v.getXsize(), v.getZsize());
        return s > 0.001 ? s : 1;
    }

    /** Aim direction flattened onto the ground plane. */
    private Vec3 flatAim() {
        final Vec3 d = new Vec3(dir.x, 0, dir.z);
        // When the aim is almost vertical, the flat aim defaults to +X so that normalize() never
        // divides by zero.
        return d.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    private Vec3 flatSide() {
        final Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /** The live foot position when one is available, else an estimate from the body box. */
    private Vec3 plantedFoot(int side) {
        final Vec3 live = liveFoot(side);
        if (live != null) {
            return live;
        }
        final AABB box = body();
        // The foot estimate sits slightly behind the ground point along the aim and to one side;
        // side is +1 or -1.
        return casterGround().subtract(flatAim().scale(box.getXsize() * 0.22))
            .add(flatSide().scale(box.getXsize() * 0.28 * side));
    }

    /** The charge front: the front face of the user's body. */
    private Vec3 prow() {
        final AABB box = body();
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.5));
    }

    /** Impact point on the boss as it stands right now. */
    private Vec3 mark() {
        // After slam() the mark follows the target as it moves, because it is stored as an offset
        // from the target centre.
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    @Override
    protected void onTick() {
        if (age <= setEnd) {
            settle();
        } else if (age < land) {
            run();
        }
        // The self-thrust fires a few ticks before impact.
        if (age == gestureTick && !shoved) {
            shoved = true;
            thrustSelf(0f);
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.65f, 0.58f);
        }
        // Uses >= rather than == so the slam still fires if the exact land tick is skipped.
        if (age >= land && !slammed) {
            slam();
        }
        if (slammed && age > land) {
            part();
        }
        advanceClods();
    }

    /** Wind-up: the load builds while dust kicks off alternating feet. */
    private void settle() {
        // The load reaches 1 after setEnd ticks; the increment is finite because setEnd is at
        // least 2.
        load = Math.min(1f, load + 1f / setEnd);
        if (!set) {
            set = true;
            sound(body().getCenter(), SoundEvents.POLAR_BEAR_WARNING, 0.55f, 0.62f);
            sound(body().getCenter(), SoundEvents.GRAVEL_HIT, 0.4f, 0.55f);
        }
        // Even and odd ticks alternate the foot, so the dust kicks off each foot in turn.
        final int side = (age & 1) == 0 ? 1 : -1;
        final Vec3 foot = floorUnder(plantedFoot(side));
        final Vec3 back = flatAim().scale(-1);
        for (int i = 0; i < 2; i++) {
            final Vec3 out = back.add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.6)).normalize();
            puff(foot.add(jitter(0.14)).add(0, 0.04, 0),
                out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.035, 0),
                20 + rnd.nextInt(10), 0.2f, 0.03f, DUST, 0.26f, 0.0022f, 0.93f);
        }
        if (age % 2 == 0) {
            sound(foot, SoundEvents.SAND_STEP, 0.34f, 0.55f);
            mote(foot.add(jitter(0.10)).add(0, 0.05, 0),
                back.scale(0.08 + rnd.nextDouble() * 0.05).add(0, 0.06, 0),
                16 + rnd.nextInt(8), 0.035f * scale, TAN, BONE, 0.026f, 0.95f);
        }
    }

    /** The charge: the load lets go, the bow builds and the gouges are laid on schedule. */
    private void run() {
        // The load drains over the charge window. The divisor has a minimum of 2 so a zero-length
        // charge cannot divide by zero.
        load = Math.max(0f, load - 1f / Math.max(2, land - setEnd));
        bow = Math.min(1f, bow + 0.22f);
        if (!running) {
            running = true;
            sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.7f, 0.7f);
        }
        // This is a while loop, not an if, so every gouge whose tick has passed is laid, including
        // several that share one tick.
        while (laid < scuffTick.length && age >= scuffTick[laid]) {
            gouge(laid);
            laid++;
        }
        if (age % 2 == 0) {
            mote(onCasterBody(), flatAim().scale(-0.08).add(jitter(0.02)),
                12, 0.035f * scale, PALE, BONE, 0.012f, 0.94f);
        }
    }

    /** One gouge on the line from the caster to the target, with dust and thrown clods. */
    private void gouge(int index) {
        // Gouges are spaced evenly along the path and exclude both ends. Example: with six gouges,
        // k runs from 1/7 to 6/7.
        final double k = (index + 1) / (double) (scuffTick.length + 1);
        final Vec3 from = casterGround();
        final Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        // The interpolation is done on the flat plane, and the height is resampled from the ground
        // at the resulting point.
        final Vec3 on = new Vec3(from.x, 0, from.z).lerp(new Vec3(to.x, 0, to.z), k);
        final Vec3 at = groundAt(on.x, on.z).add(0, 0.02, 0);
        final Scuff s = new Scuff();
        s.at = at;
        s.along = flatAim();
        s.born = age;
        s.length = (float) (reach() * 0.34);
        scuffs.add(s);
        sound(at, SoundEvents.GRAVEL_HIT, 0.36f, 0.58f + index * 0.04f);
        for (int i = 0; i < 4; i++) {
            final Vec3 out = s.along.scale(-1).add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.9)).normalize();
            puff(at.add(jitter(0.16)).add(0, 0.04, 0),
                out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.04, 0),
                18 + rnd.nextInt(10), 0.22f, 0.032f, DUST, 0.26f, 0.0022f, 0.93f);
        }
        throwClods(at, CLODS_PER_SCUFF, s.length * 0.4, 0.55);
    }

    /** Impact: hit the target, anchor the skid marks and throw debris. */
    private void slam() {
        slammed = true;
        slamAt = age;
        bow = 0f;
        // The aim is frozen at impact, so the lens keeps facing the same way even if the aim
        // changes later.
        slamAxis = dir;
        // Stores the hit as an offset from the target centre so mark() can track the target
        // afterwards.
        markOffset = impactPoint.subtract(targetCenter);
        slamGround = groundAt(impactPoint.x, impactPoint.z);
        skidR = floorUnder(plantedFoot(1));
        skidL = floorUnder(plantedFoot(-1));
        // Each dragged foot ends 0.55 of reach further along the aim, with its ground height
        // sampled at that point.
        final Vec3 runOut = flatAim().scale(reach() * 0.55);
        skidToR = groundAt(skidR.x + runOut.x, skidR.z + runOut.z);
        skidToL = groundAt(skidL.x + runOut.x, skidL.z + runOut.z);

        strikeTarget(0.95f, AbstractMoveFx.React.SNAP);
        traumaNear(0.48f, 28);
        sound(mark(), SoundEvents.RAVAGER_ATTACK, 0.9f, 0.85f);
        sound(mark(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.95f, 0.78f);
        sound(mark(), SoundEvents.WOOL_FALL, 0.7f, 0.6f);
        sound(slamGround, SoundEvents.GRAVEL_BREAK, 0.6f, 0.92f);

        for (int i = 0; i < 24; i++) {
            final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                .add(slamAxis.scale(0.18 + rnd.nextDouble() * 0.22)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.1, 0),
                14 + rnd.nextInt(12), 0.06f * scale, rnd.nextBoolean() ? PALE : FLASH, BONE, 0.028f, 0.94f);
        }

        for (int i = 0; i < 10; i++) {
            final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
            puff(mark().add(out.scale(victimSpan() * 0.3)),
                out.scale(0.06 + rnd.nextDouble() * 0.04).add(0, 0.03, 0),
                22 + rnd.nextInt(12), 0.28f, 0.042f, HIDE_DARK, 0.32f, 0.0016f, 0.94f);
        }

        for (int i = 0; i < 12; i++) {
            final double a = rnd.nextDouble() * Math.PI * 2;
            final Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            final Vec3 on = groundAt(slamGround.x + flat.x * 0.5, slamGround.z + flat.z * 0.5);
            puff(on.add(0, 0.05, 0), flat.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                26 + rnd.nextInt(12), 0.32f, 0.05f, TAN, 0.3f, 0.0018f, 0.94f);
        }

        for (Vec3 skid : new Vec3[] {skidR, skidL}) {
            for (int i = 0; i < 4; i++) {
                puff(skid.add(jitter(0.16)).add(0, 0.04, 0),
                    flatAim().scale(0.05).add(jitter(0.02)).add(0, 0.04, 0),
                    22 + rnd.nextInt(10), 0.22f, 0.036f, DUST, 0.3f, 0.002f, 0.93f);
            }
        }

        throwClods(slamGround, CLODS_ON_SLAM, victimSpan() * 0.3, 0.85);
    }

    /** After impact, until partEnd: dust off the skidding feet and motes settling off the target. */
    private void part() {
        if (age > partEnd) {
            return;
        }
        if (age % 2 == 0) {
            // On even ticks the dust alternates between feet: multiples of 4 use the right foot,
            // and the rest use the left.
            final Vec3 skid = (age % 4 == 0 ? skidR : skidL);
            puff(skid.add(jitter(0.14)).add(0, 0.04, 0),
                flatAim().scale(0.06).add(0, 0.03, 0), 20 + rnd.nextInt(8), 0.2f, 0.03f, DUST, 0.24f, 0.002f, 0.94f);
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.015)),
                18, 0.035f * scale, TAN, HIDE, 0.016f, 0.96f);
        }
    }

    @Override
    protected void onMissed() {
        if (!slammed) {
            return;
        }
        // On a miss the mark falls back to the impact point and the ground under it.
        markOffset = null;
        slamGround = groundAt(impactPoint.x, impactPoint.z);
    }

    /** Throws clods up and backwards from the given point, up to MAX_CLODS alive at once. */
    private void throwClods(Vec3 from, int count, double spread, double force) {
        final Vec3 back = flatAim().scale(-1);
        // Stops early once MAX_CLODS are alive, so a throw may add fewer than count clods.
        for (int i = 0; i < count && clods.size() < MAX_CLODS; i++) {
            final Clod c = new Clod();
            c.pos = from.add(jitter(spread)).add(0, 0.05, 0);
            c.prev = c.pos;
            final Vec3 out = back.scale(0.4 + rnd.nextDouble() * 0.6)
                .add(flatSide().scale((rnd.nextDouble() - 0.5) * 1.2))
                .add(0, 0.55 + rnd.nextDouble() * 0.5, 0);
            c.vel = out.scale((0.13 + rnd.nextDouble() * 0.1) * force);
            // Every throw has an upward component of at least 0.55 before scaling, so the velocity
            // is never zero when normalized here.
            c.heading = c.vel.normalize();
            c.roll = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            // Replaces a near-zero random roll axis so the shard always gets a usable orientation.
            if (c.roll.lengthSqr() < 1.0E-6) {
                c.roll = UP;
            }
            c.size = (float) (reach() * (0.035 + rnd.nextDouble() * 0.035));
            c.life = 46 + rnd.nextInt(28);
            clods.add(c);
        }
    }

    /** Parabolic flight with gravity and drag; falling clods come to rest on the floor. */
    private void advanceClods() {
        final Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            final Clod c = it.next();
            c.prev = c.pos;
            // Gravity is applied first and drag second. Example: a clod starting at rest falls
            // 0.0305 in the first tick.
            c.vel = c.vel.add(0, -0.032, 0).scale(0.952);
            c.pos = c.pos.add(c.vel);
            // The floor is resolved once per clod, under its own column, on its first fall.
            if (c.vel.y < 0) {
                // The floor is sampled once, at the first falling tick, from the clod's height at
                // that moment. That way, later ticks compare against a fixed floor.
                if (Double.isNaN(c.floor)) {
                    c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                }
                if (c.pos.y < c.floor + REST_LIFT) {
                    c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
                    // On landing the vertical speed is removed and the horizontal speed is cut to
                    // 34%, so the clod slides briefly and then stops.
                    c.vel = new Vec3(c.vel.x * 0.34, 0, c.vel.z * 0.34);
                }
            }
            // A clod at rest keeps its last heading instead of normalizing a vector that is nearly
            // zero.
            if (c.vel.lengthSqr() > 1.0E-4) {
                c.heading = c.vel.normalize();
            }
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawLoad(buffer, cam);
        drawBow(buffer, cam, t);
        drawLens(buffer, cam, camLeft, camUp, t);
    }

    /** The holding set: pressure gathering under the feet — two packed rings, no volume. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam) {
        if (load <= 0.02f || slammed) {
            return;
        }
        final Vec3 g = casterGround();
        final double r = reach();
        final float k = clamp01(load);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (float) (r * (0.7 - 0.22 * k)),
            (float) (r * 0.055), PALE, 0.26f * k * fade, 24);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.03, g.z, (float) (r * (0.48 - 0.14 * k)),
            (float) (r * 0.03), BONE, 0.18f * k * fade, 20);
    }

    /** The charge bow: hoops running back from the body's front along the aim. */
    private void drawBow(VertexConsumer buffer, Vec3 cam, float t) {
        if (bow <= 0.03f || dying) {
            return;
        }
        Vec3 c = prow();
        Vec3 along = flatAim();
        double r = reach();
        for (int i = 0; i < BOW_HOOPS; i++) {
            double phase = (t * 0.055 + i / (double) BOW_HOOPS) % 1.0;
            Vec3 pos = c.subtract(along.scale(r * BOW_RUN * phase));
            float a = (float) Math.sin(phase * Math.PI) * 0.34f * bow * fade;
            if (a <= 0.01f) {
                continue;
            }
            FxGeometry.ringDir(buffer, cam, pos.x, pos.y, pos.z, along, (float) (r * (0.3 + 0.34 * phase)),
                (float) (r * 0.035), PALE, a, BOW_SIDES);
            FxGeometry.ringDir(buffer, cam, pos.x, pos.y, pos.z, along, (float) (r * (0.3 + 0.34 * phase) * 0.72),
                (float) (r * 0.016), BONE, a * 0.6f, BOW_SIDES);
        }
    }

    /** The slam impact: a short-lived lens on the mark, a burst cone, a star and a ground ring. */
    private void drawLens(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!slammed || slamAt < 0 || missed || markOffset == null) {
            return;
        }
        // t is fractional render time, so the lens fades out smoothly over LENS_TICKS after the
        // slam tick.
        float since = t - slamAt;
        if (since < 0f || since >= LENS_TICKS) {
            return;
        }
        float k = clamp01(since / LENS_TICKS);
        float a = (1f - k) * fade;
        double span = victimSpan();
        Vec3 face = slamAxis.scale(-1);
        // The lens is set slightly in front of the mark, on the side facing back toward the
        // attacker.
        Vec3 mk = mark().add(face.scale(span * 0.06));
        float lens = (float) (span * LENS_SPAN * (0.55 + 0.95 * k));
        float depth = (float) (span * LENS_DEPTH * (1f - k));
        FxGeometry.cylinder(buffer, cam, mk.subtract(face.scale(depth * 0.35)), mk.add(face.scale(depth)),
            lens * 0.62f, lens, LENS_SIDES, PALE, FLASH, 0.3f * a, 0.52f * a);
        FxGeometry.disc(buffer, cam, mk.add(face.scale(depth)), slamAxis, lens, LENS_SIDES, FLASH, PALE,
            0.44f * a, 0f);
        FxGeometry.ringDir(buffer, cam, mk.x, mk.y, mk.z, slamAxis, lens * 1.06f,
            (float) (span * 0.05 * (1f - k) + 0.01), PALE, 0.5f * a, LENS_SIDES);
        FxGeometry.cylinder(buffer, cam, mk, mk.add(face.scale(span * 0.9 * (0.4 + k))), lens * 0.22f,
            lens * 1.25f, LENS_SIDES, FLASH, PALE, 0.34f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mk.x, mk.y, mk.z, (float) (span * 0.22 * (0.5f + k)),
            (float) (span * 0.045), 4, FLASH, PALE, 0.34f * a, t * 0.2f);
        Vec3 g = slamGround;
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (float) (span * (0.55 + 1.55 * k)),
            (float) (span * 0.1), BONE, 0.3f * a, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawScuffs(fog, cam, t);
        drawSkid(fog, cam, t);
        drawClods(fog, cam, t);
    }

    private void drawScuffs(VertexConsumer fog, Vec3 cam, float t) {
        for (Scuff s : scuffs) {
            float k = clamp01((t - s.born) / SCUFF_TICKS);
            if (k >= 1f) {
                continue;
            }
            // The furrow opens to full length over its first three ticks.
            float open = Math.min(1f, (t - s.born) / 3f);
            if (open <= 0f) {
                continue;
            }
            float a = (1f - k) * 0.42f * fade;
            Vec3 lat = new Vec3(-s.along.z, 0, s.along.x);
            float len = s.length * (0.5f + 0.5f * open);
            FxGeometry.ridgeSpan(fog, cam, s.at.subtract(s.along.scale(len * 0.5)).subtract(0, 0.012, 0),
                s.at.add(s.along.scale(len * 0.5)).subtract(0, 0.012, 0),
                lat.scale(s.length * 0.3), lat.scale(s.length * 0.14), new Vec3(0, s.length * 0.1, 0), Vec3.ZERO,
                HIDE_DARK, DUST, a, 0f);
        }
    }

    private void drawSkid(VertexConsumer fog, Vec3 cam, float t) {
        if (!slammed || slamAt < 0 || skidR == null || skidL == null) {
            return;
        }
        float k = clamp01((t - slamAt) / SKID_TICKS);
        if (k >= 1f) {
            return;
        }
        // Each foot leaves a furrow that drags out along the aim after impact.
        float a = (1f - k) * 0.40f * fade;
        double r = reach();
        Vec3 lat = flatSide();
        double drag = Math.min(1.0, k * 2.2); // reaches full drag by k≈0.45
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = side > 0 ? skidR : skidL;
            Vec3 to = from.lerp(side > 0 ? skidToR : skidToL, drag);
            FxGeometry.ridgeSpan(fog, cam, from.subtract(0, 0.012, 0), to.subtract(0, 0.012, 0),
                lat.scale(r * 0.075), lat.scale(r * 0.03), new Vec3(0, r * 0.024, 0), Vec3.ZERO,
                HIDE_DARK, DUST, a, 0f);
        }
    }

    /** The clods as dark shards pointing along their flight, fading over their life. */
    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        // This is the partial tick between the clod's previous and current positions, clamped to
        // 0..1 for interpolation.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // The fade runs from 1 down to near 0 over the clod's life, and opacity has a floor so
            // it stays visible until it is removed.
            float l = 1f - c.age / (float) c.life;
            FxGeometry.shard(fog, cam, at, at.add(c.heading.scale(c.size * 2.6)), c.size * 0.8f, c.roll,
                HIDE_DARK, HIDE, Math.min(0.85f, 0.85f * l + 0.25f) * fade);
        }
    }

}
