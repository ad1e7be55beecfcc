package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Five golden star-shards form in a fan ahead of the caster, launch in a staggered cadence, correct mid-flight toward the target and strike
 * it one after another. The last strike is the heaviest: whiteout shock ring, camera trauma and more splinters.
 *
 * Timeline (44 nominal ticks, scaled to the move duration): the stars grow in until tick 14, launch one tick apart, and strike at
 * 28/30/32/34/36, clamped so each strike follows its own launch.
 */
final class SwiftFx extends AbstractMoveFx {
    private static final int GOLD = 0xFFFFC53A;
    private static final int GOLD_DEEP = 0xFFB4741A;
    private static final int WHITE_CORE = 0xFFFFF8DC;
    private static final int PALE_TRAIL = 0xFFFFE9A8;

    private static final int NOMINAL_TICKS = 44;
    private static final int FORM_END = 14;
    private static final int LAUNCH_GAP = 1;
    private static final int HIT_FIRST = 28;    // first strike at 28, then a 2-tick cadence -> 28/30/32/34/36.
    private static final int HIT_GAP = 2;
    private static final int MOVE_END = 44;

    private static final int STARS = 5;
    /** Points per star. */
    private static final int STAR_POINTS = 5;
    /** Cast arc per star off the caster's forward. */
    private static final double[] FAN_ANGLE = {-1.05, -0.52, 0.0, 0.52, 1.05};
    /** Each star rides its own height in the fan. */
    private static final double[] FAN_LIFT = {0.34, -0.14, 0.42, -0.06, 0.26};
    /** Each star's launch heading, splayed around the aim. */
    private static final double[] SPLAY_ANGLE = {0.55, 2.05, 3.25, 4.4, 5.6};
    private static final double SPLAY = 0.62;

    /** Fraction of flight spent free-flying before the seek-correction engages. */
    private static final float CORRECT_AT = 0.44F;
    /** Per-tick blend of the heading toward the target while seeking (0..1). */
    private static final double TURN_RATE = 0.42;

    /** Ribbon samples kept behind each shard. */
    private static final int TRAIL_POINTS = 12;
    /** Life in ticks of the chevrons flashed where a shard corrected course. */
    private static final int CHEVRON_LIFE = 11;
    /** Splinters per hit (five more on the last shard). */
    private static final int SPLINTERS_PER_HIT = 7;
    private static final int MAX_SPLINTERS = 42;

    private static final float SMALL_POWER = 0.45F;
    private static final float LAST_POWER = 1.2F;
    private static final float LAST_TRAUMA = 0.65F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One star-shard: carries itself from the fan to its appointed strike frame. */
    private static final class Star {
        int index;
        Vec3 pos;            // world position
        Vec3 prev;           // last tick's position, lerped for the render frame
        Vec3 heading;        // unit travel direction (null until launch)
        double speed;        // blocks/tick
        double roll;         // rotation within the star's plane
        double spin;
        float bank;          // 0..1 visual steering lean
        int launchAt;
        int correctAt;
        int hitAt;
        boolean launched;
        boolean corrected;
        boolean struck;
        /** Where and how it first corrected - chevrons flash at the turn. Null until the correction beat fires. */
        Vec3 elbow;
        Vec3 elbowHeading;
        int elbowAt = Integer.MIN_VALUE;
        /** Ribbon trail - world points oldest -> newest. */
        final List<Vec3> path = new ArrayList<>();
    }

    /** A shard fragment thrown off at contact - gravity + spin, fades out. */
    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;           // unit
        float len;
        float width;
        int age;
        int life;
    }

    private final Star[] stars = new Star[STARS];
    private final List<Splinter> splinters = new ArrayList<>();
    private final int formEnd;

    /** Altitude floor: the lowest of the target's feet, the ground and a point below the caster; lowered each tick. */
    private double floorY;
    /** Whiteout pulse - set by the last hit, decays briskly. */
    private float shock;

    SwiftFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The floor starts at the lower of the target's feet and a point 1.2 below the caster.
        // onTick lowers it further, and it never rises.
        floorY = Math.min(targetBox.minY, source.y - 1.2);
        formEnd = beat(FORM_END);
        for (int i = 0; i < STARS; i++) {
            Star s = new Star();
            s.index = i;
            s.launchAt = formEnd + i * LAUNCH_GAP;
            // Appointed strike frame first (clamped to follow its own launch and to end before the move does), then the correction
            // point as a fraction of the flight, at least 2 ticks after launch.
            int rawHit = beat(HIT_FIRST + i * HIT_GAP);
            // Latest allowed strike: six ticks before the scaled move end, but never sooner than
            // four ticks after this star's launch, so a very short move cannot put the strike
            // before the launch.
            int hitLatest = Math.max(s.launchAt + 4, beat(MOVE_END) - 6);
            // Strike at least six ticks after launch, then capped by hitLatest. Because the cap is
            // applied last, it wins when both bounds conflict.
            s.hitAt = Math.min(Math.max(s.launchAt + 6, rawHit), hitLatest);
            // Worked example at the nominal 44-tick duration for star 0: launch 14, hit 28, flight
            // 14, 14 * 0.44 = 6.16 rounds to 6, so it corrects at tick 20.
            s.correctAt = s.launchAt + Math.max(2, Math.round((s.hitAt - s.launchAt) * CORRECT_AT));
            // Alternating spin direction so neighbouring plates never read as one rigid assembly.
            s.spin = (0.16 + rnd.nextDouble() * 0.10) * (i % 2 == 0 ? 1 : -1);
            s.roll = rnd.nextDouble() * Math.PI * 2;
            stars[i] = s;
        }
    }

    private int beat(int nominal) {
        // Rescales a tick on the 44-tick nominal timeline to the actual duration, with a floor of
        // 1. For example, a 22-tick move maps beat 28 to 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** Horizontal forward toward the aim point. */
    private Vec3 forward() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 lateral() {
        Vec3 f = forward();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Clamp a point to stay above the floor so shards never sink into the ground. */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.25 ? p : new Vec3(p.x, floorY + 0.25, p.z);
    }

    /** Build point just ahead of the caster. */
    private Vec3 anchor() {
        return orbAnchor(source.add(forward().scale(bodySpan() * 0.30)).add(0, bodySpan() * 0.10, 0));
    }

    /** A fan slot: splayed off the aim at arm's reach ahead, with a gentle sway. */
    private Vec3 fanPoint(int i, float t) {
        double a = FAN_ANGLE[i] + Math.sin(t * 0.07 + i) * 0.06;
        Vec3 out = forward().scale(Math.cos(a)).add(lateral().scale(Math.sin(a)));
        double r = bodySpan() * 0.80;
        return above(anchor().add(out.scale(r)).add(0, bodySpan() * FAN_LIFT[i], 0));
    }

    /** Stagger-fade: shard i grows in over its own slot of the forming phase. */
    private float grown(int i, float t) {
        // The slot is at least 2 ticks wide. With a short formEnd, the later stars can therefore
        // finish growing after launch; they are drawn launched before they are fully grown.
        float slot = Math.max(2f, formEnd / (float) STARS);
        float g = (t - i * slot) / slot;
        return g < 0 ? 0 : (g > 1 ? 1 : g);
    }

    private float starRadius() {
        return (float) Math.max(0.3, bodySpan() * 0.26);
    }

    @Override
    protected void onTick() {
        // The floor only ever decreases, so a ground reading that rises mid-move cannot lift
        // shards or splinters upward.
        floorY = Math.min(floorY, Math.min(ground().y, source.y - 1.2));
        // Shock decays by 18% per tick. renderShock stops drawing once it falls to 0.04 or below,
        // about 16 ticks after a hit.
        shock *= 0.82F;

        if (age == 1) {
            gatherSelf(0.75F);
            sound(anchor(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.75F, 1.3F);
            sound(anchor(), SoundEvents.PLAYER_LEVELUP, 0.45F, 1.9F);
            sound(anchor(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55F, 0.95F);
        }

        if (age <= formEnd) {
            gatherSelf(0.45F);
            for (int i = 0; i < STARS; i++) {
                // Must use the same slot width as grown(), so the chime and motes fire on the tick
                // each star begins to appear. The +1 is there because age starts counting at 1.
                int born = Math.round(i * Math.max(2f, formEnd / (float) STARS)) + 1;
                if (age == born) {
                    Vec3 at = fanPoint(i, age);
                    sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.05F + i * 0.15F);
                    sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35F, 1.45F + i * 0.08F);
                    // Each star appears with a ring of motes drawn in toward it.
                    for (int k = 0; k < 6; k++) {
                        Vec3 out = jitter(1).normalize();
                        mote(at.add(out.scale(starRadius() * 2.2)), out.scale(-0.07), 9 + rnd.nextInt(5),
                                0.05F * scale, GOLD, WHITE_CORE, 0f, 0.95f);
                    }
                }
            }
            if (age % 3 == 0) {
                sound(anchor(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.20F, 1.55F + rnd.nextFloat() * 0.35F);
            }
        }

        // Each shard carries itself: launch on its cadence, fly, strike on its appointed beat.
        for (Star s : stars) {
            // Launch and advance can happen in the same tick, so a star moves one step on its
            // launch tick.
            if (!s.launched && age >= s.launchAt) {
                launch(s);
            }
            if (s.launched && !s.struck) {
                advance(s);
            }
        }

        advanceSplinters();
    }

    private void launch(Star s) {
        s.launched = true;
        s.pos = fanPoint(s.index, age);
        s.prev = s.pos;
        // Free flight: splayed off the aim.
        s.heading = dir.add(aroundAim(SPLAY_ANGLE[s.index]).scale(SPLAY)).normalize();
        // Flight is at least 2 ticks, which keeps the division below from using zero or a negative
        // span.
        int flight = Math.max(2, s.hitAt - s.launchAt);
        // Enough speed to cover the distance to the target over the flight, slightly fast, at least 0.25 blocks per tick.
        s.speed = Math.max(0.25, s.pos.distanceTo(impactPoint) / flight) * 1.06;
        s.path.add(s.pos);
        if (s.index == 0) {
            // One deep discharge for the volley, layered under each shard's own launch cue.
            thrustSelf(0f);
            sound(s.pos, SoundEvents.WIND_CHARGE_THROW, 0.9F, 1.15F);
            sound(s.pos, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.55F);
        }
        sound(s.pos, SoundEvents.ARROW_SHOOT, 0.55F, 1.3F + s.index * 0.1F);
    }

    /** One tick of a single shard's flight: free flight, then seeking the target, trail, strike check. */
    private void advance(Star s) {
        // Ticks until the appointed strike, floored at 1. This keeps speed = d / left finite even
        // on or after hitAt.
        int left = Math.max(1, s.hitAt - age);
        // Once past correctAt the shard seeks on every tick. turn() fires only on the first
        // seeking tick, guarded by corrected.
        if (age >= s.correctAt) {
            if (!s.corrected) {
                turn(s);
            }
            // Seek: steer toward the live target each tick (it moves), with the speed set to arrive on the appointed frame.
            Vec3 want = impactPoint.subtract(s.pos);
            double d = want.length();
            if (d > 1.0E-4) {
                Vec3 wantDir = want.scale(1 / d);
                // In the last two ticks the heading snaps fully onto the target, so the final
                // steps land on it instead of curving around it.
                double rate = left <= 2 ? 1.0 : TURN_RATE;
                s.heading = s.heading.add(wantDir.subtract(s.heading).scale(rate)).normalize();
                // Speed is reset each tick, so the shard arrives on its appointed frame even if
                // the target moves.
                s.speed = d / left;
            }
            // Bank rises by 0.3 per seeking tick up to 1, and decays by a factor of 0.86 per tick
            // in free flight. starFrame relies on it staying at or below 1.
            s.bank = Math.min(1f, s.bank + 0.30F);
            if (age % 2 == 0) {
                mote(s.pos.add(jitter(0.1)), s.heading.scale(-0.08).add(jitter(0.03)), 8 + rnd.nextInt(4),
                        0.05F * scale, WHITE_CORE, GOLD, 0f, 0.95f);
            }
        } else {
            // Free flight: hold the launch heading, bleed the bank back to level.
            s.bank *= 0.86F;
            if (s.index == 0 && age % 3 == 0) {
                sound(s.pos, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16F, 1.7F + rnd.nextFloat() * 0.25F);
            }
        }
        s.prev = s.pos;
        // Each step is clamped above the floor.
        s.pos = above(s.pos.add(s.heading.scale(s.speed)));
        s.roll += s.spin;
        s.path.add(s.pos);
        // The path is trimmed from the oldest end, keeping the ribbon at TRAIL_POINTS samples.
        while (s.path.size() > TRAIL_POINTS) {
            s.path.remove(0);
        }
        // Star-trail spine: gold fading to pale gold.
        mote(s.pos.add(jitter(0.08)), s.heading.scale(-0.05).add(jitter(0.02)), 7 + rnd.nextInt(4),
                0.045F * scale, GOLD, PALE_TRAIL, 0f, 0.96f);

        // The strike is decided by the tick, not by distance. The star snaps to impactPoint in
        // strike() even if it is still short.
        if (age >= s.hitAt) {
            strike(s);
        }
    }

    /** Mid-flight correction: records the elbow for the chevrons and throws a flick of motes back from the shard. */
    private void turn(Star s) {
        s.corrected = true;
        s.elbow = s.pos;
        s.elbowHeading = s.heading;
        s.elbowAt = age;

        sound(s.pos, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, 1.85F);
        sound(s.pos, SoundEvents.PLAYER_ATTACK_SWEEP, 0.35F, 1.9F);
        for (int i = 0; i < 8; i++) {
            Vec3 out = s.heading.scale(-1).add(jitter(0.6)).normalize();
            mote(s.pos, out.scale(0.10 + rnd.nextDouble() * 0.12), 10 + rnd.nextInt(6),
                    0.055F * scale, WHITE_CORE, GOLD, 0f, 0.94f);
        }
    }

    private void strike(Star s) {
        s.struck = true;
        // Clearing the path together with struck stops both the ribbon and the star from rendering
        // after impact.
        s.pos = impactPoint;
        s.path.clear();
        // Only the last index gets the heavy hit, so the finale needs STARS - 1 to be the last
        // strike in time. That holds because hitAt increases with index before clamping.
        boolean last = s.index == STARS - 1;

        if (last) {
            shock = 1.0F;
            strikeTarget(LAST_POWER, React.SNAP);
            traumaNear(LAST_TRAUMA, 32.0);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.8F);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 1.55F);
            sound(impactPoint, SoundEvents.BELL_BLOCK, 0.8F, 1.45F);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.9F);
        } else {
            // Non-final hits grow with index: power runs from 0.45 to 0.81 and trauma from 0.22 to
            // 0.43 for stars 0 to 3.
            strikeTarget(SMALL_POWER + s.index * 0.12F, React.SNAP);
            traumaNear(0.22F + s.index * 0.07F, 28.0);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.75F, 1.35F + s.index * 0.1F);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.2F + s.index * 0.16F);
            sound(impactPoint, SoundEvents.GLASS_PLACE, 0.4F, 1.6F);
        }

        // Contact shatter: splinters thrown off around the entry point, plus glints off the body.
        for (int i = 0; i < SPLINTERS_PER_HIT + (last ? 5 : 0); i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(s.heading.scale(0.35)).add(jitter(0.4)).normalize();
            addSplinter(impactPoint.add(out.scale(bodySpan() * 0.18)), out, last);
        }
        int glints = last ? 30 : 14;
        for (int i = 0; i < glints; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(above(onTargetBody()), out.scale(0.18 + rnd.nextDouble() * 0.3).add(0, 0.08, 0),
                    13 + rnd.nextInt(10), 0.06F * scale, rnd.nextInt(3) == 0 ? WHITE_CORE : GOLD,
                    GOLD_DEEP, 0.012f, 0.95f);
        }
    }

    private void addSplinter(Vec3 at, Vec3 out, boolean big) {
        // Once at the cap, new splinters are dropped rather than replacing old ones.
        if (splinters.size() >= MAX_SPLINTERS) {
            return;
        }
        Splinter sp = new Splinter();
        sp.pos = at;
        sp.prev = at;
        sp.vel = out.scale((big ? 0.26 : 0.18) + rnd.nextDouble() * 0.22).add(0, 0.09 + rnd.nextDouble() * 0.10, 0);
        sp.axis = out.add(jitter(0.5)).normalize();
        sp.len = (float) (starRadius() * (0.55 + rnd.nextDouble() * 0.55));
        sp.width = sp.len * 0.24F;
        // Life is capped so splinters expire by the scaled move end, with a minimum of 6 ticks.
        // Late hits can therefore outlive the move slightly.
        sp.life = Math.min(14 + rnd.nextInt(8), Math.max(6, beat(MOVE_END) - age));
        splinters.add(sp);
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter sp = it.next();
            sp.prev = sp.pos;
            // Gravity is 0.028 per tick with 3.5% drag. The floor clamp below keeps the position
            // but not the velocity, so a grounded splinter slides along the floor.
            sp.vel = sp.vel.add(0, -0.028, 0).scale(0.965);
            Vec3 next = sp.pos.add(sp.vel);
            sp.pos = next.y < floorY + 0.1 ? new Vec3(next.x, floorY + 0.1, next.z) : next;
            double c = Math.cos(0.22);
            double s = Math.sin(0.22);
            // Spins the axis 0.22 rad per tick about the vertical axis. Renormalising stops
            // rounding drift in its length.
            sp.axis = new Vec3(sp.axis.x * c - sp.axis.z * s, sp.axis.y, sp.axis.x * s + sp.axis.z * c).normalize();
            // Age is incremented before the compare, so a splinter with life L is advanced L
            // times.
            if (++sp.age >= sp.life) {
                it.remove();
            }
        }
    }

    // --- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderFan(buffer, cam, camLeft, camUp, t);
        renderTrails(buffer, cam, camLeft, camUp, t);
        renderChevrons(buffer, cam, t);
        renderSplinters(buffer, cam, t);
        renderShock(buffer, cam, camLeft, camUp, t);
    }

    /** Un-launched stars hover in their fan slot as they grow in; launched ones fly with their plane locked to the heading. */
    private void renderFan(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) {
            return;
        }
        for (Star s : stars) {
            // A struck star is gone.
            if (s.struck) {
                continue;
            }
            final Vec3 at;
            float size;
            double roll;
            if (!s.launched) {
                float g = grown(s.index, t);
                if (g <= 0.02F) {
                    continue;
                }
                at = fanPoint(s.index, t);
                size = starRadius() * (0.35F + 0.65F * g);
                roll = s.roll + t * 0.05 * (s.index % 2 == 0 ? 1 : -1);
            } else {
                // Partial-tick fraction within the current tick, clamped to 0..1 so interpolation
                // never overshoots.
                double pt = Math.max(0.0, Math.min(1.0, t - age));
                // prev is set at launch, so the null branch is only a fallback.
                at = s.prev == null ? s.pos : s.prev.lerp(s.pos, pt);
                size = starRadius();
                roll = s.roll + s.spin * pt;
            }
            // Solid five-point star in the shard's frame.
            Vec3[] frame = starFrame(s, t);
            float a = 0.92F * fade;
            solidStar(buffer, cam, at, frame[0], frame[1], frame[2], size, size * 0.42F, size * 0.26F, roll, GOLD, WHITE_CORE, a);
            // Smaller hot inner star turning the other way.
            solidStar(buffer, cam, at, frame[0], frame[1], frame[2], size * 0.52F, size * 0.22F, size * 0.3F, -roll * 1.3, WHITE_CORE,
                    WHITE_CORE, a * 0.85F);
            // A faint glow puff keeps every shard findable as a point of light.
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, size * 1.5F, GOLD, GOLD_DEEP, 0.24F * fade, 10);
        }
    }

    /** Star frame for one shard: u on the travel axis, v in the star's plane, n its normal. Pre-launch the fan slot supplies the axis. */
    private Vec3[] starFrame(Star s, float t) {
        Vec3 u;
        if (s.launched && s.heading != null) {
            u = s.heading;
        } else {
            Vec3 out = fanPoint(s.index, t).subtract(anchor());
            u = out.lengthSqr() > 1.0E-6 ? out.normalize() : forward();
        }
        // The side axis is horizontal. When the heading is near vertical the cross product
        // vanishes, so lateral() is used instead.
        Vec3 side = u.cross(UP);
        side = side.lengthSqr() < 1.0E-6 ? lateral() : side.normalize();
        // Steering lean cants the plane; bank is at most 1, so the lean stays under 0.9 rad.
        double lean = s.bank * 0.9;
        Vec3 v = side.cross(u).normalize().scale(Math.cos(lean)).add(side.scale(Math.sin(lean))).normalize();
        Vec3 n = u.cross(v);
        // Falls back to UP if u and v collapse onto each other.
        n = n.lengthSqr() < 1.0E-6 ? UP : n.normalize();
        return new Vec3[]{u, v, n};
    }

    /** Ribbon trails behind each flying shard. */
    private void renderTrails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) {
            return;
        }
        for (Star s : stars) {
            // A ribbon needs at least three points. Struck stars have a cleared path, so they skip
            // this.
            if (s.path.size() >= 3) {
                Vec3[] pts = s.path.toArray(new Vec3[0]);
                float w = starRadius();
                // Wide warm wake + a hot white core band hugging it.
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.10F, w * 0.85F, GOLD_DEEP, PALE_TRAIL, 0f, 0.42F * fade);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.03F, w * 0.30F, PALE_TRAIL, WHITE_CORE, 0f, 0.65F * fade);
            }
        }
    }

    /** Corner chevrons flash where each shard corrected course, then wink out (expand + fade over CHEVRON_LIFE ticks). */
    private void renderChevrons(VertexConsumer buffer, Vec3 cam, float t) {
        for (Star s : stars) {
            if (s.elbow == null || s.elbowHeading == null) {
                continue;
            }
            // k runs from 0 to 1 across CHEVRON_LIFE ticks from the correction. Stars that never
            // corrected are skipped above because elbow is null.
            float k = (t - s.elbowAt) / (float) CHEVRON_LIFE;
            if (k < 0 || k > 1) {
                continue;
            }
            float left = 1f - k;
            Vec3 back = s.elbowHeading.scale(-1);
            Vec3 side = back.cross(UP);
            side = side.lengthSqr() < 1.0E-6 ? lateral() : side.normalize();
            double len = bodySpan() * (0.45 + 0.55 * k);          // the wings grow as they fade
            for (int i = -1; i <= 1; i += 2) {
                Vec3 armDir = back.scale(Math.cos(0.42)).add(side.scale(Math.sin(0.42) * i)).normalize();
                Vec3 tip = above(s.elbow.add(armDir.scale(len)));
                FxGeometry.shard(buffer, cam, above(s.elbow), tip, (float) (starRadius() * 0.30 * left), WHITE_CORE, GOLD, 0.75f * left * fade);
            }
        }
    }

    private void renderSplinters(VertexConsumer buffer, Vec3 cam, float t) {
        if (splinters.isEmpty()) {
            return;
        }
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Splinter sp : splinters) {
            Vec3 at = sp.prev.lerp(sp.pos, pt);
            float left = 1f - (float) sp.age / sp.life;
            FxGeometry.shard(buffer, cam, at.subtract(sp.axis.scale(sp.len * 0.35)), at.add(sp.axis.scale(sp.len * 0.65)),
                    sp.width, GOLD, WHITE_CORE, 0.85f * left * fade);
        }
    }

    private void renderShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shock <= 0.04F) {
            return;
        }
        // k is the expansion of the ring: 0 at the hit, approaching 1 as shock decays, so the
        // rings widen while they fade.
        float k = 1f - shock;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (bodySpan() * 0.4 + k * 4.4),
                0.18F, WHITE_CORE, 0.75F * shock * fade, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (bodySpan() * 0.25 + k * 2.6),
                0.1F, GOLD, 0.6F * shock * fade, 24);
    }

    /**
     * Solid star: a rim of {@code STAR_POINTS} outer tips and inner notches in the u/v plane, joined to a front and a back apex offset by
     * {@code depth} along {@code n}. Tips take the rim colour, notches a blend toward the apex colour.
     */
    private static void solidStar(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 u, Vec3 v, Vec3 n, float outer, float inner,
                                  float depth, double roll, int rimColor, int apexColor, float alpha) {
        if (alpha <= 0.02F || outer <= 0.001F) {
            return;
        }
        // Outer tips and inner notches alternate, so there are twice as many rim points as star
        // points, spaced PI / STAR_POINTS apart.
        int rimCount = STAR_POINTS * 2;
        Vec3[] rim = new Vec3[rimCount];
        for (int i = 0; i < rimCount; i++) {
            double a = roll + Math.PI * i / STAR_POINTS;
            double r = (i & 1) == 0 ? outer : inner;
            rim[i] = center.add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r));
        }
        Vec3 front = center.add(n.scale(depth));
        Vec3 back = center.subtract(n.scale(depth));
        for (int i = 0; i < rimCount; i++) {
            Vec3 from = rim[i];
            Vec3 to = rim[(i + 1) % rimCount];
            // Even indices are tips and odd indices are notches. Each edge blends from one to the
            // other, whichever end it starts from.
            int colorFrom = (i & 1) == 0 ? rimColor : FxGeometry.lerpColor(rimColor, apexColor, 0.35F);
            int colorTo = (i & 1) == 0 ? FxGeometry.lerpColor(rimColor, apexColor, 0.35F) : rimColor;
            FxGeometry.quadShaded(buffer, cam, from.x, from.y, from.z, colorFrom, alpha, to.x, to.y, to.z, colorTo, alpha,
                    front.x, front.y, front.z, apexColor, alpha, front.x, front.y, front.z, apexColor, alpha);
            // The back face uses the reversed winding, so both faces point outward.
            FxGeometry.quadShaded(buffer, cam, to.x, to.y, to.z, colorTo, alpha, from.x, from.y, from.z, colorFrom, alpha,
                    back.x, back.y, back.z, apexColor, alpha, back.x, back.y, back.z, apexColor, alpha);
        }
    }
}
