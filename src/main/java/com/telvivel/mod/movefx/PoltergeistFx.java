package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Poltergeist</b>: a ring of household things (stools, pots, lanterns, blades) appears around the target, rattles,
 * lifts and orbits, then each one rams the body in turn and breaks into scraps that fall and lie on the floor.
 *
 * <p>Timing map at the nominal 58-tick window, scaled to {@code duration}:
 * <ul>
 *   <li>0–16 summon: objects appear one after another and rattle in place while motes converge on them.</li>
 *   <li>16 rise: the circle lifts toward head height and starts orbiting ({@link #circlePhase}).</li>
 *   <li>28 barrage: objects detach one at a time and ram the body; each breaks into scraps on impact.</li>
 *   <li>44 wreck: the last object, the heavy one, breaks with the big floor flash.</li>
 *   <li>58 end: closing sound; scraps remain until their lifetime runs out.</li>
 * </ul>
 *
 * <p>Scraps are kept as data (origin, velocity, yaw, spin) and evaluated in world space each frame, so they fall on a
 * fixed ballistic arc and stop turning once they reach the floor.
 */
final class PoltergeistFx extends AbstractMoveFx {

    // colours -----------------------------------------------------------------------------------
    private static final int VIOLET = 0xFF9A4DFF, GLOW = 0xFFD6B6FF, PALE = 0xFFF0E4FF;
    private static final int WOOD = 0xFF6B4A2E, WOOD_DARK = 0xFF2E1F13;
    private static final int IRON = 0xFF5A5F66, IRON_DARK = 0xFF23262A;
    private static final int LANTERN_FLAME = 0xFFFFC257, MURK = 0xFF1B1226;

    // beat map (ticks, nominal) -----------------------------------------------------------------
    private static final int NOMINAL = 58;
    private static final int RATTLE_N = 16, RISE_N = 16, CIRCLE_N = 16, BARRAGE_N = 28, DIVE_TICKS = 2, WRECK_N = 44, MOVE_END_N = 58;

    private static final int OBJECTS = 8;
    private static final int KIND_STOOL = 0, KIND_POT = 1, KIND_LANTERN = 2, KIND_BLADE = 3;
    private static final int RIM_SIDES = 16, RIM_SHARDS = 5, RIM_ARC_SEGS = 3, TRAIL_POINTS = 6;
    private static final float TRAIL_TICKS = 4f;
    private static final int FADE_IN_TICKS = 5;

    private static final int MAX_SCRAPS = 40, SCRAPS_PER_BREAK = 5;
    private static final float SCRAP_GRAVITY = 0.013f;

    // orbit phase: a steady rate from the rise, plus a quadratic wind-up from circleAt
    private static final double CIRCLE_BASE = 0.22, CIRCLE_WIND = 0.02;

    /** One household thing on the ring. */
    private static final class Thing {
        int kind;
        double orbit;     // base angle around the target
        double height;    // fraction of body height
        double radius;    // 1..1.35 orbit radius factor
        double yaw;       // base yaw
        double spin;      // spin rate rad/tick
        double shakePhase;
        int launchAt;     // tick it detaches and flies in
        boolean heavy;    // the final, heaviest hit
        boolean broken;
        float flash;      // 1→0 after impact
        Vec3 flashAt;
    }

    /** One loose scrap piece: world-space ballistic arc + resting spin. */
    private static final class Scrap {
        Vec3 from;        // break point (also the velocity origin)
        Vec3 vel;
        int born;
        int color, dark;
        float hx, hy, hz; // half-extents
        long seed;
        double yaw;       // yaw at birth
        double spin;      // rad/tick while falling
        float restAt;     // time after birth at which it stops turning
    }

    private final List<Thing> things = new ArrayList<>();
    private final List<Scrap> scraps = new ArrayList<>();
    private final double fieldY;
    private final int rattleEnd, riseAt, circleAt, barrageAt, wreckAt, moveEnd, scrapLife;
    private float bigFlash;
    private boolean finished;

    PoltergeistFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.rattleEnd = beat(RATTLE_N);
        // riseAt is at least 2 so the summon tick (age 1) and the rise never land on the same
        // tick.
        this.riseAt = Math.max(2, beat(RISE_N));
        // When CIRCLE_N equals RISE_N this is simply riseAt. The wind-up then starts together with
        // the steady rate.
        this.circleAt = Math.max(riseAt, beat(CIRCLE_N));
        // Each later beat is forced after the one before with a minimum gap. This keeps the order
        // rise < barrage < wreck < end, and room for launches and dives, however short the
        // duration.
        this.barrageAt = Math.max(riseAt + 6, beat(BARRAGE_N));
        this.wreckAt = Math.max(barrageAt + 8, beat(WRECK_N));
        this.moveEnd = Math.max(wreckAt + 8, beat(MOVE_END_N));
        // Scraps get at least 10 ticks. At nominal timing this is 58 − 28 = 30, so the earliest
        // scraps last until about the closing beat.
        this.scrapLife = Math.max(10, moveEnd - barrageAt);
        buildThings();
    }

    /**
     * Scales a nominal tick to this duration, rounded and never below 1. For example, 16 at
     * duration 29 gives 8.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    // ============================================================ construction

    private void buildThings() {
        // kinds: 0 stool, 1 pot, 2 lantern, 3 blade; the last one is the heavy hit
        int[] kindOrder = {KIND_STOOL, KIND_LANTERN, KIND_BLADE, KIND_POT, KIND_STOOL, KIND_BLADE, KIND_LANTERN, KIND_POT};
        // launches spaced evenly across the barrage
        int span = Math.max(1, wreckAt - barrageAt);
        int gap = Math.max(1, span / OBJECTS);
        for (int i = 0; i < OBJECTS; i++) {
            Thing t = new Thing();
            t.kind = kindOrder[i];
            t.orbit = (2.0 * Math.PI / OBJECTS) * i + 0.4;
            t.radius = 1.0 + rnd.nextDouble() * 0.35;
            t.height = 0.25 + rnd.nextDouble() * 0.55;
            t.yaw = rnd.nextDouble() * Math.PI * 2.0;
            t.spin = (0.04 + rnd.nextDouble() * 0.06) * (i % 2 == 0 ? 1 : -1);
            t.shakePhase = rnd.nextDouble() * Math.PI * 2.0;
            t.launchAt = barrageAt + i * gap;
            t.heavy = i == OBJECTS - 1;
            things.add(t);
        }
    }

    private double bodyR() { return Math.max(0.75, targetBox.getSize() * 0.5); }
    /** Head height: objects cruise above the shoulders, not beside the ears. */
    private double headY() { return Math.max(fieldY + 1.0, targetBox.maxY - targetBox.getYsize() * 0.15); }

    private float thingSize() {
        // scales with the body, with a floor so small targets still get visible objects
        return (float) Math.max(0.55, bodyR() * 0.72);
    }

    /** Orbit phase (rad) at time t: slow at first, then the circle whips around. Integrated, never a step. */
    private double circlePhase(float t) {
        // The phase is integrated: a linear term from riseAt plus a quadratic term from circleAt.
        // Both are zero before their start, so the angle changes smoothly with no jump. At 10
        // ticks past both it is 2.2 + 2.0 = 4.2 rad.
        double slow = CIRCLE_BASE * Math.max(0f, t - riseAt);
        double spin = Math.max(0f, t - circleAt);
        return slow + CIRCLE_WIND * spin * spin;
    }

    private float reveal(int i, float t) {
        // Thing i fades in over 5 ticks, starting 1.4·i ticks in. Thing 7 starts at 9.8 and is
        // full at 14.8, which roughly matches the summon sound beats.
        return Math.min(1f, Math.max(0f, (t - i * 1.4f) / FADE_IN_TICKS));
    }

    /** Rattle amp (0..1): jitters in place from summon until the rise, then still. */
    private float rattle(float t) {
        // Once past riseAt the rattle is zero, which lets ringAt skip the shake terms.
        if (t > riseAt) return 0f;
        return Math.min(1f, t / Math.max(1, rattleEnd));
    }

    /** Where a thing is drawn at absolute time t: orbiting, rattling, or in flight to its break point. */
    private Vec3 thingAt(Thing th, float t) {
        // Past launchAt the position no longer depends on the ring. The start point is ringAt
        // frozen at the launch tick, so the thing leaves the orbit without a jump.
        if (t > th.launchAt) {
            float k = Math.min(1f, (t - th.launchAt) / (float) DIVE_TICKS);
            Vec3 from = ringAt(th, th.launchAt);
            // Squaring k makes the ram start slow and finish fast. At DIVE_TICKS = 2, half the
            // dive (k = 0.5) covers only a quarter of the distance.
            return from.add(hitPoint(th).subtract(from).scale(k * k)); // accelerating ram
        }
        return ringAt(th, t);
    }

    private Vec3 ringAt(Thing th, float t) {
        // lift goes from 0 to 1 over 8 ticks after riseAt. Before the rise it is 0, so the ring
        // keeps its base height and radius.
        double lift = Math.min(1.0, Math.max(0.0, (t - riseAt) / 8.0)); // rises over 8 ticks
        double ang = th.orbit + circlePhase(t);
        double rMul = 1.8 + th.radius * 0.5; // scaled with the body, never a fixed orbit
        double baseR = bodyR() * rMul;
        // the ring widens a touch as it rises
        double rr = baseR * (1.0 + lift * 0.15);
        double y = fieldY + targetBox.getYsize() * th.height;
        y = y + (headY() - y) * lift + Math.sin(t * 0.22 + th.shakePhase) * 0.12 * lift;
        float shake = rattle(t);
        double sx = shake == 0f ? 0 : Math.sin(t * 2.7 + th.shakePhase) * 0.09 * shake;
        double sy = shake == 0f ? 0 : Math.sin(t * 3.3 + th.shakePhase * 1.7) * 0.07 * shake;
        // The y value is floored at 0.25 above the field so a low, shaken thing never sinks into
        // the floor.
        return new Vec3(targetCenter.x + Math.cos(ang) * rr + sx, Math.max(fieldY + 0.25, y + sy), targetCenter.z + Math.sin(ang) * rr);
    }

    /** The body-surface point a thing impacts at: set by its own orbit direction, so it rams from OUTSIDE. */
    private Vec3 hitPoint(Thing th) {
        // The bearing is frozen at launchAt, so the hit point stays fixed while the ring keeps
        // spinning. This is also what makes thingAt's dive line up with ringAt at the launch tick.
        double ang = th.orbit + circlePhase(th.launchAt); // outward = away from body along its bearing at launch
        Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        // The impact height is taken from the thing's height fraction, squeezed to half the body
        // height around the centre, and kept at least 0.5 above the field.
        double hy = Math.max(fieldY + 0.5, targetCenter.y + (th.height - 0.5) * targetBox.getYsize() * 0.5);
        Vec3 c = new Vec3(targetCenter.x, hy, targetCenter.z);
        Vec3 from = c.add(out.scale(bodyR() * 3.2));
        // The ray is cast from 3.2 body radii outside toward the centre, so the first box hit is
        // on the near face. If the ray misses, for example because the centre lies outside the
        // inflated box, the point falls back to 0.6 body radii out along the bearing.
        return targetBox.inflate(0.05).clip(from, c).orElse(c.add(out.scale(bodyR() * 0.6)));
    }

    /** Axis for the blade: along the ram once launched, otherwise a slowly turning tilted direction. */
    private Vec3 thingAxis(Thing th, float t) {
        if (t > th.launchAt) {
            Vec3 dd = hitPoint(th).subtract(ringAt(th, th.launchAt));
            // A zero-length dive would make normalize fail, so in that case it falls back to the
            // turning axis.
            if (dd.lengthSqr() > 1.0e-6) return dd.normalize();
        }
        double ang = th.yaw + t * th.spin * 2.0;
        return new Vec3(Math.cos(ang) * 0.75, 0.55, Math.sin(ang) * 0.75).normalize();
    }

    /** A scrap's world position at absolute time t, from its data (deterministic ballistic arc). */
    private Vec3 scrapAt(Scrap s, float t) {
        float dt = Math.max(0f, t - s.born);
        Vec3 p = s.from.add(s.vel.scale(dt)).subtract(0, SCRAP_GRAVITY * dt * dt, 0);
        // rests on the floor at its own half-height
        double floor = fieldY + s.hy;
        // This clamp matches restTime's floor, so a scrap stops falling at the same moment it
        // stops turning.
        return new Vec3(p.x, Math.max(floor, p.y), p.z);
    }

    /** Time after birth at which this scrap reaches its floor (closed-form arc). */
    private float restTime(Scrap s) {
        double floor = fieldY + s.hy;
        double h = s.from.y - floor;
        // A scrap born at or below its floor rests at once, so it never turns.
        if (h <= 0) return 0f;
        double vy = s.vel.y, g = SCRAP_GRAVITY;
        double disc = vy * vy + 4.0 * g * h;
        // With h > 0 and g > 0 the disc is always positive. This guard only protects the square
        // root.
        if (disc <= 0) return 0f;
        // This is the positive root of g·dt² − vy·dt − h = 0, the time the arc drops h below its
        // start. For example, with vy = 0.1, g = 0.013 and h = 1, the disc is 0.01 + 0.052 =
        // 0.062, so it rests after about (0.1 + 0.249)/0.026 ≈ 13.4 ticks.
        return (float) ((vy + Math.sqrt(disc)) / (2.0 * g));
    }

    // ============================================================ ticking

    @Override
    protected void onTick() {
        // The flashes decay geometrically each tick. The big flash falls below the 0.03 draw
        // cutoff in about 22 ticks, and a thing's flash in about 16.
        bigFlash *= 0.85f;
        for (Thing th : things) th.flash *= 0.8f;

        // Everything at age 1 runs once. channelSelf is given wreckAt, the tick of the final hit.
        if (age == 1) {
            channelSelf(wreckAt);
            Vec3 g = ground();
            sound(g, SoundEvents.SOUL_ESCAPE.value(), 0.75f, 0.85f);
            sound(g, SoundEvents.ELDER_GUARDIAN_CURSE, 0.5f, 1.4f);
            sound(g, SoundEvents.SCULK_CATALYST_BLOOM, 0.6f, 1.3f);
        }

        // --- summon: rattle in place, each thing appears with a tick and inward motes -----------
        if (age <= rattleEnd) {
            gatherSelf(0.45f);
            // One thing appears every two ticks, on odd ages: thing 0 at age 1, thing 1 at age 3,
            // and so on. With 8 objects, the last one needs age 15, within the nominal rattleEnd
            // of 16.
            int thing = (age - 1) / 2;
            if (thing < OBJECTS && age % 2 == 1) {
                Thing th = things.get(thing);
                Vec3 at = ringAt(th, age);
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 1.15f + thing * 0.07f);
                sound(at, SoundEvents.GLASS_PLACE, 0.35f, 0.75f + thing * 0.05f);
                for (int i = 0; i < 4; i++) {
                    Vec3 dir = jitter(1.0).normalize().scale(0.7 + rnd.nextDouble() * 0.5);
                    mote(at.add(dir), dir.normalize().scale(-0.14), 8, 0.055f, VIOLET, GLOW, 0f, 0.94f); // inward
                }
            }
            if (age % 3 == 0) sound(ringAt(things.get(rnd.nextInt(OBJECTS)), age), SoundEvents.GRAVEL_BREAK, 0.3f, 1.5f + rnd.nextFloat() * 0.4f);
        }

        // --- rise: the circle lifts and starts orbiting -----------------------------------------
        if (age == riseAt) {
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.6f);
            sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.7f, 0.6f);
            traumaNear(0.1f, 26);
        }
        if (age > riseAt && age < barrageAt) {
            pressTarget(0.35f);
            if (age % 4 == 0) sound(targetCenter, SoundEvents.WIND_CHARGE_THROW, 0.4f, 0.55f + (age - riseAt) * 0.03f);
            if (age % 5 == 0) sound(targetCenter, SoundEvents.VEX_CHARGE, 0.35f, 1.4f);
            for (int i = 0; i < 2; i++) {
                Thing th = things.get(rnd.nextInt(OBJECTS));
                Vec3 at = ringAt(th, age);
                mote(at.add(jitter(thingSize() * 0.5)), jitter(0.05), 9, 0.05f, VIOLET, GLOW, 0f, 0.95f);
            }
        }

        // --- barrage: the launches and impacts -------------------------------------------------
        for (int i = 0; i < OBJECTS; i++) {
            Thing th = things.get(i);
            if (age == th.launchAt) {
                sound(ringAt(th, age), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.7f + i * 0.05f);
                if (th.heavy) {
                    thrustSelf(0f);
                    sound(targetCenter, SoundEvents.VEX_CHARGE, 0.8f, 0.5f);
                }
            }
            // A thing breaks exactly DIVE_TICKS after its launch. Both are compared with equality
            // against age, so every launchAt must be an integer tick that age actually reaches.
            // The broken flag stops a second break.
            if (!th.broken && age == th.launchAt + DIVE_TICKS) shatterThing(th, i);
        }
        if (age == wreckAt) {
            sound(ground(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.65f);
            sound(ground(), SoundEvents.SCULK_CATALYST_BLOOM, 0.5f, 0.8f);
        }
        if (age > wreckAt && age < moveEnd) {
            if (age % 5 == 0) sound(ground().add(jitter(bodyR() * 2.0)), SoundEvents.STONE_FALL, 0.35f, 0.9f + rnd.nextFloat() * 0.4f);
            if (age % 4 == 0) mote(ground().add(jitter(bodyR() * 2.2)).add(0, 0.2, 0), new Vec3(0, 0.04, 0).add(jitter(0.02)), 16, 0.05f, VIOLET, MURK, -0.003f, 0.96f);
        }
        // The finished flag makes the closing sound play only once, even though age keeps passing
        // moveEnd.
        if (!finished && age >= moveEnd) {
            finished = true;
            sound(ground(), SoundEvents.SOUL_ESCAPE.value(), 0.45f, 1.2f);
        }
        // prune the expired scraps
        scraps.removeIf(s -> age - s.born > scrapLife);
    }

    /** A thing hits the body: strike, sounds, falling scrap pieces, motes and smoke; the heavy one also sets the
     *  big flash. */
    private void shatterThing(Thing th, int idx) {
        th.broken = true;
        th.flash = 1f;
        th.flashAt = hitPoint(th);
        Vec3 at = th.flashAt;

        if (th.heavy) {
            bigFlash = 1f;
            strikeTarget(1.4f, 0f, React.CRUMPLE);
            traumaNear(0.7f, 32);
            sound(at, SoundEvents.ANVIL_LAND, 0.85f, 0.5f);
            sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.6f);
            sound(at, SoundEvents.EVOKER_FANGS_ATTACK, 0.9f, 0.6f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.45f);
        } else {
            strikeTarget(0.4f, 0f, React.SNAP);
            traumaNear(0.14f, 24);
            sound(at, kindBreakSound(th.kind), 0.7f, 0.9f + idx * 0.06f);
            sound(at, SoundEvents.GLASS_BREAK, 0.45f, 1.35f);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.4f, 1.4f);
        }

        // Every kind except the stool drops iron scraps.
        boolean iron = th.kind == KIND_POT || th.kind == KIND_LANTERN || th.kind == KIND_BLADE;
        Vec3 back = at.subtract(targetCenter);
        // A hit exactly at the centre has no outward direction, so the scraps and motes are thrown
        // upward instead.
        back = back.lengthSqr() > 1.0e-6 ? back.normalize() : new Vec3(0, 1, 0);

        // Scraps are kept as data and fall on their own arc; the total is capped.
        if (scraps.size() < MAX_SCRAPS) {
            // The heavy hit wants 8 pieces. 7 × 5 + 8 = 43 would exceed MAX_SCRAPS of 40, so the
            // heavy hit gets only 5 of its 8.
            int pieces = th.heavy ? SCRAPS_PER_BREAK + 3 : SCRAPS_PER_BREAK;
            float s = thingSize();
            for (int i = 0; i < pieces && scraps.size() < MAX_SCRAPS; i++) {
                Scrap sc = new Scrap();
                sc.from = at;
                sc.vel = back.scale(0.09 + rnd.nextDouble() * 0.10).add(jitter(0.12)).add(0, 0.06 + rnd.nextDouble() * 0.10, 0);
                sc.born = age;
                // Half-extents are fractions of the thing size. hy is smaller than hx and hz, so
                // the pieces come out as flat chips that sit low on the floor.
                sc.hx = s * (0.07f + rnd.nextFloat() * 0.09f);
                sc.hy = s * (0.05f + rnd.nextFloat() * 0.06f);
                sc.hz = s * (0.07f + rnd.nextFloat() * 0.09f);
                sc.seed = rnd.nextLong();
                sc.yaw = rnd.nextDouble() * Math.PI * 2.0;
                sc.spin = (rnd.nextDouble() - 0.5) * 0.4; // tumbles as it falls
                sc.color = iron ? IRON : WOOD;
                sc.dark = iron ? IRON_DARK : WOOD_DARK;
                sc.restAt = restTime(sc);
                scraps.add(sc);
            }
        }

        int motes = th.heavy ? 24 : 12;
        for (int i = 0; i < motes; i++) {
            Vec3 dir = back.add(jitter(0.9)).normalize();
            mote(at, dir.scale(0.14 + rnd.nextDouble() * (th.heavy ? 0.32 : 0.18)), 12 + rnd.nextInt(10), 0.06f, rnd.nextBoolean() ? VIOLET : PALE, GLOW, 0.008f, 0.95f);
        }
        if (th.kind == KIND_LANTERN) { // the flame survives the break
            for (int i = 0; i < 6; i++) mote(at.add(jitter(0.25)), jitter(0.1).add(0, 0.08, 0), 14 + rnd.nextInt(8), 0.05f, LANTERN_FLAME, GLOW, -0.004f, 0.95f);
        }
        for (int i = 0; i < (th.heavy ? 8 : 3); i++) puff(at.add(jitter(0.4)), jitter(0.05).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.32f, 0.04f, MURK, 0.28f);
    }

    private static SoundEvent kindBreakSound(int kind) {
        switch (kind) {
            case KIND_POT: return SoundEvents.ANVIL_LAND;
            case KIND_LANTERN: return SoundEvents.GLASS_BREAK;
            case KIND_BLADE: return SoundEvents.PLAYER_ATTACK_CRIT;
            case KIND_STOOL:
            default: return SoundEvents.STONE_BREAK;
        }
    }

    // ============================================================ render (core)

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        drawRims(buf, cam, cl, cu, t);
        drawFlashes(buf, cam, cl, cu, t);
        drawScrapGlints(buf, cam, t);
    }

    /** Intact objects: a violet energy rim (brighter as the barrage nears) + a trailing ribbon behind its motion. */
    private void drawRims(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float size = thingSize();
        // tight ramps from 0 at riseAt to 1 at barrageAt. It brightens the rims and fades the
        // trail in as the barrage nears.
        float tight = Math.min(1f, Math.max(0f, (t - riseAt) / Math.max(1, (float) (barrageAt - riseAt))));
        Vec3[] trail = new Vec3[TRAIL_POINTS];
        for (int i = 0; i < OBJECTS; i++) {
            Thing th = things.get(i);
            // Skipping broken things here and in renderDark hands each object over to its scraps
            // and flash at the impact tick.
            if (th.broken) continue; // broken objects live on as scraps
            float op = reveal(i, t);
            if (op <= 0.02f) continue;
            Vec3 at = thingAt(th, t);
            float life = (0.45f + 0.45f * tight) * op * fade;
            // the rim: two camera-facing rings around the object
            MoveFxDraw.camRing(buf, cam, cl, cu, at, size * 0.95f, size * 0.07f, VIOLET, life, RIM_SIDES);
            MoveFxDraw.camRing(buf, cam, cl, cu, at, size * 0.62f, size * 0.04f, GLOW, life * 0.6f, RIM_SIDES);
            // the trail: a ribbon through the object's recent positions
            if (t > riseAt) {
                // The trail samples are spread evenly over the last TRAIL_TICKS ticks. For 6
                // points over 4 ticks they sit at t−4, t−3.2, … up to t.
                for (int k = 0; k < TRAIL_POINTS; k++) trail[k] = thingAt(th, t - TRAIL_TICKS + TRAIL_TICKS * k / (TRAIL_POINTS - 1));
                FxGeometry.ribbon(buf, cam, cl, cu, trail, size * 0.10f, size * 0.55f, MURK, VIOLET, 0f, 0.8f * tight * fade);
            }
            if (th.kind == KIND_LANTERN) {
                FxGeometry.flameLick(buf, cam, cl, cu, at.x, at.y - size * 0.22, at.z, size * 0.45f, size * 0.16f, 0, 0, LANTERN_FLAME, GLOW, PALE, 0.75f * op * fade, t * 0.5f + i, 5);
            }
            if (th.kind == KIND_BLADE) { // a bright edge along the blade
                Vec3 axis = thingAxis(th, t);
                FxGeometry.shard(buf, cam, at.subtract(axis.scale(size * 0.1)), at.add(axis.scale(size * 0.95)), size * 0.055f, GLOW, PALE, 0.55f * op * fade);
            }
        }
    }

    /** Impact flashes: an expanding violet arc, the rim bolts and a small star; the big flash adds floor rings. */
    private void drawFlashes(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        for (Thing th : things) {
            if (th.flash <= 0.03f || th.flashAt == null) continue;
            float grow = 1f - th.flash;
            float rr = (float) (bodyR() * (0.35 + grow * 1.4));
            MoveFxDraw.camArc(buf, cam, cl, cu, th.flashAt, rr, 0.13f, VIOLET, 0.7f * th.flash * fade, 24, 0.1, Math.PI - 0.1);
            rimShards(buf, cam, th, t);
            FxGeometry.starBurst(buf, cam, cl, cu, th.flashAt.x, th.flashAt.y, th.flashAt.z, 0.2f * th.flash, 0.06f * th.flash, 5, GLOW, PALE, 0.28f * th.flash * fade, t * 0.25f);
        }
        if (bigFlash > 0.03f) { // the heavy hit rings the whole floor
            float grow = 1f - bigFlash;
            float rr = (float) (bodyR() * (0.9 + grow * 4.0));
            MoveFxDraw.camRing(buf, cam, cl, cu, aboveFloor(targetCenter, rr), rr, 0.26f, PALE, 0.6f * bigFlash * fade, 30);
            FxGeometry.sphereBand(buf, cam, targetCenter, new Vec3(0, 1, 0), (float) (bodyR() * (0.7 + grow * 1.5)), -0.12f, (float) (Math.PI / 2.0), 3, 16, VIOLET, PALE, 0.42f * bigFlash * fade, 0.14f * bigFlash * fade);
            FxGeometry.ring(buf, cam, ground().x, fieldY + 0.07, ground().z, (float) (bodyR() * (1.2 + grow * 4.5)), 0.45f, VIOLET, 0.45f * bigFlash * fade, 34);
        }
    }

    /** The broken rim: five curved bolts flung outward from the impact point, riding further out and rolling their
     *  bend plane as the flash decays, fading with it. */
    private void rimShards(VertexConsumer buf, Vec3 cam, Thing th, float t) {
        Vec3 fwd = th.flashAt.subtract(targetCenter);
        fwd = fwd.lengthSqr() > 1.0e-6 ? fwd.normalize() : new Vec3(0, 1, 0);
        Vec3 worldUp = new Vec3(0, 1, 0);
        Vec3 right = fwd.cross(worldUp);
        right = right.lengthSqr() > 1.0e-6 ? right.normalize() : new Vec3(1, 0, 0);
        // right and fwd are orthogonal unit vectors, so their cross product is already unit
        // length. For a vertical fwd, right falls back to the x axis.
        Vec3 up = fwd.cross(right).normalize();
        float g = 1f - th.flash;
        float size = thingSize();
        float tube = size * 0.05f;
        float life = 0.8f * th.flash * fade;
        double launch = size * (0.35 + 1.3 * g);
        float arc = size * (0.3f + 0.22f * g); // how bowed each bolt is
        for (int i = 0; i < RIM_SHARDS; i++) {
            double ang = (2.0 * Math.PI / RIM_SHARDS) * i + th.orbit;
            Vec3 outward = right.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
            Vec3 hub = th.flashAt.add(outward.scale(launch)).add(fwd.scale(size * 0.1 * g)); // flung outward AND forward
            double wv = ang + t * 0.22 + th.yaw; // each bolt rolls its own bowed plane as it travels
            Vec3 plane = fwd.scale(Math.cos(wv)).add(outward.cross(fwd).scale(Math.sin(wv)));
            Vec3 prev = hub.add(outward.scale(arc));
            for (int k = 1; k <= RIM_ARC_SEGS; k++) { // the visible arc of the bolt
                // The three segments sweep from 0 to 0.9π around the hub, leaving a short gap
                // instead of closing the loop.
                double sa = 0.3 * Math.PI * k;
                Vec3 next = hub.add(outward.scale(Math.cos(sa) * arc)).add(plane.scale(Math.sin(sa) * arc));
                FxGeometry.cylinder(buf, cam, prev, next, tube, tube * 0.7f, 4, VIOLET, GLOW, life, life * 0.6f);
                prev = next;
            }
        }
    }

    /** Small violet glints on top of the fresh scraps. */
    private void drawScrapGlints(VertexConsumer buf, Vec3 cam, float t) {
        for (Scrap s : scraps) {
            float age = t - s.born;
            if (age < 0) continue;
            float fadeOut = age / scrapLife;
            // Only the first half of a scrap's lifetime gets a glint, fading from 0.35 to about
            // half that by the cutoff.
            if (fadeOut > 0.5f) continue; // glints only on the fresh pieces
            Vec3 at = scrapAt(s, t);
            FxGeometry.disc(buf, cam, at.add(0, s.hy * 1.1, 0), new Vec3(0, 1, 0), s.hx * 2.2f, 4, VIOLET, MURK, 0.35f * (1f - fadeOut) * fade, 0f);
        }
    }

    /**
     * The ring centre is raised so that a ring of this radius stays above the floor, with 0.15
     * clearance.
     */
    private Vec3 aboveFloor(Vec3 c, float radius) { return new Vec3(c.x, Math.max(c.y, fieldY + radius + 0.15), c.z); }

    // ============================================================ render (dark reference)

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // intact object silhouettes
        float size = thingSize();
        for (int i = 0; i < OBJECTS; i++) {
            Thing th = things.get(i);
            if (th.broken) continue;
            float r = reveal(i, t);
            if (r <= 0.05f) continue;
            Vec3 at = thingAt(th, t);
            double yaw = th.yaw + t * th.spin;
            float a = 0.92f * r * fade;
            float s = size * (0.55f + 0.45f * r);
            switch (th.kind) {
                case KIND_POT: pot(fog, cam, at, yaw, s, a); break;
                case KIND_LANTERN: lantern(fog, cam, at, yaw, s, a); break;
                case KIND_BLADE: blade(fog, cam, at, thingAxis(th, t), s, a); break;
                default: stool(fog, cam, at, yaw, s, a); break;
            }
        }
        // live scraps as small boxes coloured by material, fading near the end of their life
        for (Scrap s : scraps) {
            float age = t - s.born;
            if (age < 0 || age > scrapLife) continue;
            // Alpha stays at full strength for the first three quarters of the lifetime, then
            // ramps down over the last quarter. The (1 − f)·4 term only drops below 1 once f >
            // 0.75.
            float a = Math.min(1f, (1f - age / scrapLife) * 4f);
            Vec3 at = scrapAt(s, t);
            // Spin time is capped at restAt, so the yaw freezes once the scrap is on the floor
            // instead of spinning while it lies there.
            float turned = Math.min(Math.max(0f, t - s.born), s.restAt);
            FxGeometry.boulder(fog, cam, at, s.hx, s.hy, s.hz, 0.34f, s.seed, s.yaw + s.spin * turned, s.color, s.dark, 0.9f * a * fade);
        }
    }

    /** Three-legged stool: round seat + three tapered legs. */
    private static void stool(VertexConsumer f, Vec3 cam, Vec3 at, double yaw, float s, float a) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 seat = at.add(0, s * 0.45, 0);
        FxGeometry.disc(f, cam, seat.add(0, s * 0.08, 0), up, s * 0.62f, 12, WOOD, WOOD_DARK, a, a);
        FxGeometry.cylinder(f, cam, seat, seat.add(0, s * 0.08, 0), s * 0.62f, s * 0.62f, 12, WOOD_DARK, WOOD, a, a);
        for (int i = 0; i < 3; i++) {
            double ang = yaw + i * (2.0 * Math.PI / 3.0);
            Vec3 top = seat.add(Math.cos(ang) * s * 0.44, 0, Math.sin(ang) * s * 0.44);
            Vec3 bot = at.add(Math.cos(ang) * s * 0.58, -s * 0.5, Math.sin(ang) * s * 0.58);
            FxGeometry.cylinder(f, cam, top, bot, s * 0.075f, s * 0.055f, 6, WOOD, WOOD_DARK, a, a);
        }
    }

    /** Pot: swollen body + lip + handle arc. */
    private static void pot(VertexConsumer f, Vec3 cam, Vec3 at, double yaw, float s, float a) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 bottom = at.subtract(0, s * 0.45, 0), belly = at.add(0, s * 0.02, 0), lipV = at.add(0, s * 0.42, 0);
        FxGeometry.cylinder(f, cam, bottom, belly, s * 0.30f, s * 0.55f, 12, IRON_DARK, IRON, a, a);
        FxGeometry.cylinder(f, cam, belly, lipV, s * 0.55f, s * 0.44f, 12, IRON, IRON_DARK, a, a);
        FxGeometry.cylinder(f, cam, lipV, lipV.add(0, s * 0.07, 0), s * 0.48f, s * 0.48f, 12, IRON, IRON_DARK, a, a); // lip
        FxGeometry.disc(f, cam, bottom, up, s * 0.30f, 10, IRON_DARK, IRON_DARK, a, a);
        // handle: three segments arcing over the lip
        Vec3 out = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 hp = lipV.add(out.scale(s * 0.46));
        Vec3 prev = hp;
        for (int i = 1; i <= 3; i++) {
            double ang = Math.PI * i / 3.0;
            Vec3 p = lipV.add(out.scale(Math.cos(ang) * s * 0.46)).add(0, Math.sin(ang) * s * 0.40, 0);
            FxGeometry.cylinder(f, cam, prev, p, s * 0.045f, s * 0.045f, 5, IRON, IRON_DARK, a, a);
            prev = p;
        }
    }

    /** Lantern: round body + top and bottom caps + handle loop. */
    private static void lantern(VertexConsumer f, Vec3 cam, Vec3 at, double yaw, float s, float a) {
        Vec3 up = new Vec3(0, 1, 0);
        FxGeometry.sphereBand(f, cam, at, up, s * 0.42f, -1.15f, 0.95f, 3, 10, WOOD_DARK, IRON, a, a);
        FxGeometry.disc(f, cam, at.add(0, s * 0.46, 0), up, s * 0.26f, 8, IRON_DARK, IRON, a, a); // top cap
        FxGeometry.disc(f, cam, at.subtract(0, s * 0.40, 0), up, s * 0.22f, 8, IRON_DARK, IRON, a, a); // bottom cap
        // handle loop over the top
        Vec3 out = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 prev = at.add(out.scale(s * 0.22)).add(0, s * 0.46, 0);
        for (int i = 1; i <= 3; i++) {
            double ang = Math.PI * i / 3.0;
            Vec3 p = at.add(out.scale(Math.cos(ang) * s * 0.22)).add(0, s * 0.46 + Math.sin(ang) * s * 0.26, 0);
            FxGeometry.cylinder(f, cam, prev, p, s * 0.035f, s * 0.035f, 4, IRON, IRON_DARK, a, a);
            prev = p;
        }
    }

    /** Sword: blade along the axis + crossguard + grip and pommel. */
    private static void blade(VertexConsumer f, Vec3 cam, Vec3 at, Vec3 axis, float s, float a) {
        Vec3 hilt = at.subtract(axis.scale(s * 0.10));
        Vec3 tip = at.add(axis.scale(s * 1.0));
        FxGeometry.shard(f, cam, hilt, tip, s * 0.085f, IRON, IRON_DARK, a);
        // crossguard: a bar perpendicular to the blade and world up
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        // A vertical blade has no cross with up, so the guard uses the x axis.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        FxGeometry.cylinder(f, cam, hilt.subtract(side.scale(s * 0.20)), hilt.add(side.scale(s * 0.20)), s * 0.045f, s * 0.045f, 6, IRON, IRON_DARK, a, a);
        // grip + pommel
        Vec3 butt = hilt.subtract(axis.scale(s * 0.30));
        FxGeometry.cylinder(f, cam, hilt, butt, s * 0.055f, s * 0.05f, 6, WOOD, WOOD_DARK, a, a);
        FxGeometry.cylinder(f, cam, butt, butt.subtract(axis.scale(s * 0.09)), s * 0.085f, s * 0.045f, 6, IRON, IRON_DARK, a, a);
    }
}
