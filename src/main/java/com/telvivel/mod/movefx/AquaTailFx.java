package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aqua Tail: a tail of water that gathers on the user, rears back, sweeps
 * across onto the target and bursts there into flying sheets, a rising
 * curtain and drips, then drains away.
 *
 * <p>Phases: <em>Load</em> (the water sleeve gathers along the tail) →
 * <em>Wind</em> (the tail rears back, then sweeps) → <em>Break</em> (the
 * slam lands: knockdown, sheets, curtain, burst) → <em>Runoff</em> (the
 * tail settles back and drips while the floor stays wet).
 */
final class AquaTailFx extends AbstractMoveFx {

    // --- palette ------------------------------------------------
    private static final int BRINE = 0xFF0B4F8C;        // the deep core
    private static final int SURF = 0xFF3FB6E8;         // lighter ridge
    private static final int FOAM = 0xFFE6FAFF;         // breaking crest
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SPRAY = 0xFF6B8794;        // spray puffs
    private static final int WET = 0xFF1B242B;          // wetted floor

    // --- timing (nominal @ 48t, scaled to the actual duration) --
    private static final int NOMINAL = 48;
    private static final int LOAD_END = 14;             // water gathers
    private static final int WIND_END = 26;             // rear back ends, sweep starts
    private static final int LAND_TICK = 30;            // tail hits the target
    private static final int BREAK_END = 36;            // burst over, sleeve sheds
    private static final int MOVE_END = 48;             // runoff ends

    // --- geometry -----------------------------------------------
    private static final int JOINTS = 9;                // spine segments
    private static final int SLEEVE_SIDES = 8;
    private static final double ANG_REST = Math.PI;     // tail rests pointing behind the body
    private static final double ANG_BACK = 4.649557127312894; // fully wound-back yaw
    private static final double ANG_END = 0.22;         // yaw the sweep ends at
    private static final double TAIL_LAG = 0.30;        // how much the tip lags the root
    private static final double REACH_FROM = 0.72;      // sweep fraction after which the tip reaches for the impact
    private static final float LOAD_GIRTH = 3.0F;

    // --- detail -------------------------------------------------
    private static final int STRANDS = 2;               // strands spiralling the tail
    private static final int STRAND_POINTS = 10;
    private static final int WAKE_POINTS = 7;           // trail the tip drags
    private static final double WAKE_MIN_SPAN_SQ = 0.4 * 0.4;
    private static final int CURTAIN_PANELS = 13;
    private static final double CURTAIN_SPAN = 1.9;
    private static final int CURTAIN_LIFE = 14;
    private static final int SHEETS = 9;                // flying water sheets
    private static final int SHEET_POINTS = 5;          // points along each sheet
    private static final int DRIPS_MAX = 26;            // cap on live drips
    private static final int RIM_LOBES = 12;            // rag fringe around the burst

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A flying sheet of water thrown out by the burst. */
    private static final class Sheet {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 bow;       // perpendicular the sheet arcs toward
        float len;
        float width;
        int age;
        int life;
    }

    /** A falling water drop. */
    private static final class Drip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float len;
        float girth;
        int age;
        int life;
    }

    /**
     * The caster; its drawn box anchors the tail, with a stand-in box
     * around the source when it is missing.
     */
    private final Entity user;

    private final List<Sheet> sheets = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();

    // Phase boundaries, scaled to the duration while keeping the
    // load → wind → sweep → land → break order.
    private final int loadEnd;
    private final int windEnd;
    private final int landTick;
    private final int breakEnd;

    private final double floorY;    // ground the water falls back to
    private float load;             // gather progress 0→1
    private float burst;            // burst strength 1→0
    private float wet;              // floor wetness 1→0
    private int breakTick;          // age the slam landed
    private Vec3 breakAt;           // spot the burst comes from
    private boolean loading;        // one-shot load cue
    private boolean winding;        // one-shot wind cue
    private boolean broke;          // the slam landed
    private boolean draining;       // one-shot runoff cue

    AquaTailFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.loadEnd = beat(LOAD_END);
        // Each boundary is forced to at least a few ticks past the one before it, so a short
        // duration cannot collapse or reorder the phases. Example: at duration 12, loadEnd = 4 and
        // beat(26) = 7, so windEnd becomes 9 (4 + 5). landTick then becomes max(12, 8) = 12, and
        // breakEnd becomes max(16, 9) = 16.
        this.windEnd = Math.max(loadEnd + 5, beat(WIND_END));
        this.landTick = Math.max(windEnd + 3, beat(LAND_TICK));
        this.breakEnd = Math.max(landTick + 4, beat(BREAK_END));
        // The floor is taken once, from the target box at construction. Sheets, drips, the sleeve
        // and the wet patch all clamp against this height even if the target later moves.
        this.floorY = targetBox.minY;
        this.breakAt = impactPoint;
    }

    /** Scale a nominal phase tick to this cast's duration. */
    private int beat(int nominal) {
        // Maps a tick on the 48-tick nominal timeline onto this cast's duration, rounded and never
        // below 1. Example: with a 24-tick duration, LAND_TICK 30 gives round(30 * 24 / 48) = 15,
        // and LOAD_END 14 gives 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // --- sampled pose ------------------------------------------

    /**
     * The user's drawn box when a live user is supplied, else a
     * stand-in box around the source point.
     */
    private AABB body() {
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        // When no live user is present, a box of 1.2 × 1.8 × 1.2 is used. It extends 1.2 below the
        // source and 0.6 above it.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private Vec3 flatDir() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A vertical or zero heading has no flat direction, so +X is used to keep later
        // normalisation and rotation defined.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Tail root — behind and below the body centre. */
    private Vec3 root(AABB box) {
        Vec3 back = flatDir().scale(-box.getXsize() * 0.42);
        return box.getCenter().add(back).subtract(0, box.getYsize() * 0.16, 0);
    }

    /** Resting length of the tail. */
    private double limbLength(AABB box) {
        // The tail is never shorter than 2 blocks.
        return Math.max(2.0, box.getSize() * 1.55);
    }

    private float boneGirth(AABB box, double u) {
        // Example: a 0.6-wide box gives a root girth of max(0.1, 0.096) = 0.1, and 0.03 at the
        // tip.
        return (float) Math.max(0.1, box.getXsize() * 0.16)
                * (1.0F - (float) u * 0.7F);
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(k, 1.0F);
    }

    private static float ease(float k) {
        // Smoothstep, with zero slope at 0 and 1. It expects k already clamped to [0, 1].
        return k * k * (3.0F - 2.0F * k);
    }

    /** 0 → 1 across the sweep from the wind-up to the landing. */
    private float sweep(float t) {
        if (t <= windEnd) {
            return 0.0F;
        }
        float k = clamp01((t - windEnd) / Math.max(1.0F, landTick - windEnd));
        // Squaring the progress makes the sweep start slow and end fastest. At the halfway tick of
        // the sweep the value is only 0.25.
        return k * k;   // the strike accelerates into the impact
    }

    /** 0 → 1 of the rear back. */
    private float windBack(float t) {
        if (t <= loadEnd) {
            return 0.0F;
        }
        return ease(clamp01((t - loadEnd) / Math.max(1.0F, windEnd - loadEnd)));
    }

    /** Yaw (radians off the body's front) the tail aims at — dead at the struck spot. */
    private double aimYaw(Vec3 f, Vec3 rt) {
        Vec3 flat = new Vec3(impactPoint.x - rt.x, 0, impactPoint.z - rt.z);
        // When the impact is directly above or below the root there is no horizontal direction, so
        // the default sweep end is used instead.
        if (flat.lengthSqr() < 1.0e-6) {
            return ANG_END;
        }
        // Gives the aim relative to the body's flat front, wrapped into [-π, π] so the yaw blend
        // takes the short way round.
        double want = Math.atan2(flat.z, flat.x) - Math.atan2(f.z, f.x);
        while (want > Math.PI) {
            want -= Math.PI * 2.0;
        }
        while (want < -Math.PI) {
            want += Math.PI * 2.0;
        }
        return want;
    }

    /**
     * Yaw of the tail at u — rearing back behind, then the sweep
     * across onto the target, a wobble on landing, and settling back
     * behind once the break is over.
     */
    private double yaw(double want, float t, double u) {
        double back = ANG_REST + (ANG_BACK - ANG_REST) * windBack(t);
        // The root leads, the tip lags — the strike whips.
        double s = Math.max(0.0, Math.min(1.0, sweep(t) * 1.3 - TAIL_LAG * u));
        double a = back + (ANG_END - back) * s;
        // Late in the sweep the tail steers toward the actual target.
        double steer = (sweep(t) - REACH_FROM) / (1.0 - REACH_FROM);
        if (steer > 0) {
            a += (want - ANG_END) * Math.min(1.0, steer) * s;
        }
        if (t > landTick) {
            double k = t - landTick;
            // This damped wobble about the landing yaw has amplitude ANG_END. Its envelope
            // exp(-0.16k) halves roughly every 4 ticks.
            a += ANG_END * Math.sin(k * 0.55) * Math.exp(-k * 0.16);
            // After the break, the tail swings back behind the body.
            a += (Math.PI - a) * clamp01((t - breakEnd) / 10.0F) * 0.9;
        }
        // The small idle sway depends on both time and position along the tail, so the tail
        // ripples.
        return a + Math.sin(t * 0.14 + u * 1.4) * 0.05;
    }

    /** Reach along the aim — the tip lands on the struck ground at impact. */
    private double reach(AABB box, Vec3 rt, float t) {
        double limb = limbLength(box);
        // Below REACH_FROM the tail keeps its resting length. After that it blends linearly so the
        // tip lands on the impact's horizontal distance by the end of the sweep.
        double k = (sweep(t) - REACH_FROM) / (1.0 - REACH_FROM);
        if (k <= 0) {
            return limb;
        }
        Vec3 flat = new Vec3(impactPoint.x - rt.x, 0, impactPoint.z - rt.z);
        // The reach toward the hit is floored at 1.2, so a target right at the root does not
        // shrink the tail to a stub.
        double hit = Math.max(1.2, flat.length());
        return limb + (hit - limb) * Math.min(1.0, k);
    }

    /**
     * A point along the tail arc. u runs root(0) → tip(1). The
     * per-frame values (heading, root, reach, aim) are passed in so
     * callers sampling many points compute them once.
     */
    private Vec3 spine(AABB box, Vec3 f, Vec3 rt, double rch, double want, float t,
            double u) {
        double a = yaw(want, t, u);
        Vec3 heading = new Vec3(f.x * Math.cos(a) - f.z * Math.sin(a), 0,
                f.x * Math.sin(a) + f.z * Math.cos(a));
        // The tail arcs slightly upward mid-length
        double lift = Math.sin(u * Math.PI) * box.getYsize() * 0.1
                * (0.4 + 0.6 * sweep(t));
        Vec3 p = rt.add(heading.scale(rch * u)).add(0, lift, 0);
        // Keep the tail above the floor by its girth.
        return new Vec3(p.x, Math.max(floorY + sleeveGirth(box, t, u) + 0.15, p.y), p.z);
    }

    /** Live spine sample with the per-frame values computed here. */
    private Vec3 spine(AABB box, float t, double u) {
        Vec3 f = flatDir();
        Vec3 rt = root(box);
        return spine(box, f, rt, reach(box, rt, t), aimYaw(f, rt), t, u);
    }

    /** The underside of the water sleeve below a spine point. */
    private Vec3 underside(AABB box, Vec3 on, float t, double u) {
        return new Vec3(on.x, Math.max(floorY + 0.06, on.y - sleeveGirth(box, t, u) * 0.8),
                on.z);
    }

    /** Water sleeve coverage along the tail: grows from the root out while loading, sheds after the break. */
    private float sleeve(float t, double u) {
        // The coverage front moves outward from the root. At u = 1 it needs t ≥ 1.7 × 0.8 ×
        // loadEnd, which is past loadEnd, so the tip is not fully covered until the wind-up.
        float front = clamp01(t / Math.max(1.0F, loadEnd * 0.8F) - (float) u * 0.7F);
        float thick = clamp01(t / Math.max(1.0F, loadEnd));
        // After breakEnd the coverage fades linearly to zero over 10 ticks.
        float shed = t <= breakEnd ? 1.0F
                : Math.max(0.0F, 1.0F - (t - breakEnd) / 10.0F);
        return front * (0.35F + 0.65F * thick) * shed;
    }

    private float sleeveGirth(AABB box, float t, double u) {
        // The girth at full coverage is three times the bare bone girth. The bone itself tapers to
        // 30% at the tip.
        return boneGirth(box, u) * (1.0F + 2.0F * sleeve(t, u));
    }

    // --- tick-rate simulation ----------------------------------

    @Override
    protected void onTick() {
        AABB box = body();

        // Load runs up to and including loadEnd, and wind runs up to landTick. They are chained
        // with else so that only one of the two acts runs per tick.
        if (age <= loadEnd) {
            loadAct(box);
        } else if (age < landTick) {
            windAct(box);
        }

        // The broke flag makes the slam fire exactly once. It still fires on the first tick at or
        // past landTick, even if that exact tick is skipped.
        if (age >= landTick && !broke) {
            breakAct(box);
        }

        // Runoff acts only between breakEnd and the nominal end, scaled through beat.
        if (age > breakEnd && age < beat(MOVE_END)) {
            runoffAct(box);
        }

        // The wake behind the moving tip; after the break it shrinks away.
        if (age > windEnd && age <= breakEnd) {
            wake.addFirst(spine(box, age, 1.0));
            while (wake.size() > WAKE_POINTS) {
                wake.removeLast();
            }
        } else if (age > breakEnd && !wake.isEmpty()) {
            wake.removeLast();
        }

        advanceSheets();
        advanceDrips();
        // The burst decays geometrically. It falls below the 0.03 draw cutoff about 26 ticks after
        // the slam, since 0.87^26 ≈ 0.027.
        burst *= 0.87F;
    }

    private void loadAct(AABB box) {
        // The one-shot cues fire on the first load tick only. gatherSelf also runs every tick
        // below them.
        if (!loading) {
            loading = true;
            gatherSelf(0.8F);
            sound(root(box), SoundEvents.WATER_AMBIENT, 0.85F, 0.55F);
            sound(root(box), SoundEvents.BOTTLE_FILL, 0.8F, 0.6F);
        }
        // The water gathers along the tail
        gatherSelf(0.8F);
        // Load runs 0 → 1 across the load phase and reaches exactly 1 at loadEnd.
        load = clamp01((float) age / loadEnd);

        if (age % 3 == 0) {
            sound(spine(box, age, 0.7), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4F,
                    0.9F + load * 0.6F);
        }
        if (age == loadEnd) {
            sound(spine(box, age, 1.0), SoundEvents.SPLASH_POTION_BREAK, 0.7F, 0.6F);
            sound(spine(box, age, 1.0), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8F,
                    0.7F);
        }

        for (int i = 0; i < 3; i++) {
            double u = rnd.nextDouble();
            Vec3 at = spine(box, age, u);
            mote(at.add(jitter(sleeveGirth(box, age, u) * 0.9)),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                    10 + rnd.nextInt(6), 0.06F * scale,
                    rnd.nextBoolean() ? FOAM : SURF, BRINE, -0.003F, 0.95F);
        }
        // Drips are only spawned under the cap, so a burst of spawns never exceeds DRIPS_MAX live
        // drips in total.
        if (age % 2 == 0 && drips.size() < DRIPS_MAX) {
            double u = 0.4 + rnd.nextDouble() * 0.6;
            spawnDrip(underside(box, spine(box, age, u), age, u),
                    new Vec3(0, -0.05, 0).add(jitter(0.02)));
        }
    }

    private void windAct(AABB box) {
        load = 1.0F;
        if (!winding) {
            winding = true;
            braceSelf(0.9F);
            sound(root(box), SoundEvents.BREEZE_WHIRL, 0.6F, 0.65F);
            sound(root(box), SoundEvents.BOAT_PADDLE_WATER, 0.7F, 0.7F);
        }
        braceSelf(0.8F);

        // The strike is committed at the start of the sweep
        if (age == windEnd) {
            thrustSelf(0F);
            sound(root(box), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9F, 0.6F);
        }

        // The whistle of it cutting through the air, climbing as it strikes
        if (age > windEnd && age % 2 == 0) {
            sound(spine(box, age, 1.0), SoundEvents.WIND_CHARGE_THROW, 0.55F, 0.7F + sweep(age) * 0.8F);
        }

        // Foam flying off the tip as it moves
        Vec3 tip = spine(box, age, 1.0);
        for (int i = 0; i < 3; i++) {
            mote(tip.add(jitter(0.2)), jitter(0.06).add(0, 0.02, 0),
                    9 + rnd.nextInt(5), 0.065F * scale,
                    FOAM, SURF, 0.012F, 0.95F);
        }
        if (age % 3 == 0 && drips.size() < DRIPS_MAX) {
            spawnDrip(tip, flatDir().scale(-0.1).add(jitter(0.08)).add(0, 0.04, 0));
        }
    }

    private void breakAct(AABB box) {
        broke = true;
        breakTick = age;
        breakAt = impactPoint;
        burst = 1.0F;
        wet = 1.0F;

        // The tail hits: knockdown + faceplant
        strikeTarget(1.5F, AbstractMoveFx.React.KNOCKDOWN);
        faceplantTarget(5.0F);
        traumaNear(0.8F, 36.0);
        sound(breakAt, SoundEvents.GENERIC_SPLASH, 1.0F, 0.55F);
        sound(breakAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.7F);
        sound(breakAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 0.5F);
        sound(breakAt, SoundEvents.SPLASH_POTION_BREAK, 0.9F, 0.7F);

        // Sheets fanned out from the impact along the tip's direction of travel
        Vec3 tip = spine(box, age, 1.0);
        // The direction of travel is estimated from the tip two ticks earlier. Sheets and foam fly
        // along the way the strike was moving.
        Vec3 along = tip.subtract(spine(box, age - 2, 1.0));
        Vec3 tangent = along.lengthSqr() < 1.0e-6 ? flatDir() : along.normalize();
        for (int i = 0; i < SHEETS; i++) {
            // Spreads 9 sheets symmetrically, at offsets from -0.88 to +0.88 radians in steps of
            // 0.22.
            double fan = (i - 4.0) * 0.22;
            Vec3 out = tangent.scale(Math.cos(fan)).add(flatDir().scale(Math.sin(fan) * 0.6))
                    .add(0, 0.10 + rnd.nextDouble() * 0.18, 0).normalize();
            Sheet s = new Sheet();
            s.pos = breakAt.add(out.scale(0.2));
            s.prev = s.pos;
            s.vel = out.scale(0.34 + rnd.nextDouble() * 0.22).add(dir.scale(0.1));
            // The bow is horizontal and perpendicular to the throw. If the throw is exactly
            // vertical, the cross product with UP vanishes and the flat heading is used instead.
            s.bow = out.cross(UP).lengthSqr() < 1.0e-6 ? flatDir() : out.cross(UP).normalize();
            s.len = (float) (Math.max(1.0, targetBox.getSize()) * (0.9 + rnd.nextDouble() * 0.8));
            s.width = (float) (Math.max(1.0, targetBox.getSize()) * (0.3 + rnd.nextDouble() * 0.26));
            s.life = 20 + rnd.nextInt(10);
            sheets.add(s);
        }
        // Foam thrown off the target's body along the tangent
        for (int i = 0; i < 34; i++) {
            Vec3 out = tangent.add(jitter(0.7)).normalize();
            mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.4).add(0, 0.20, 0),
                    16 + rnd.nextInt(12), (0.075F + rnd.nextFloat() * 0.055F) * scale,
                    rnd.nextBoolean() ? FOAM : WHITE, SURF, 0.03F, 0.965F);
        }
        for (int i = 0; i < 14; i++) {
            puff(breakAt.add(jitter(Math.max(1.0, targetBox.getSize()) * 0.7))
                            .add(0, 0.25, 0),
                    tangent.scale(0.05).add(0, 0.06, 0).add(jitter(0.03)),
                    28 + rnd.nextInt(14), 0.44F, 0.06F, SPRAY, 0.32F);
        }
        // This loop stops early once the drip cap is reached.
        for (int i = 0; i < 8 && drips.size() < DRIPS_MAX; i++) {
            spawnDrip(breakAt.add(jitter(0.5)),
                    tangent.scale(0.18 + rnd.nextDouble() * 0.18)
                            .add(0, 0.22 + rnd.nextDouble() * 0.14, 0));
        }
    }

    private void runoffAct(AABB box) {
        if (!draining) {
            draining = true;
            sound(root(box), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.6F, 0.6F);
            sound(breakAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6F, 0.7F);
        }
        wet *= 0.97F;

        if (age % 5 == 0) {
            sound(root(box), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45F,
                    0.75F + rnd.nextFloat() * 0.5F);
        }
        if (age % 7 == 0) {
            sound(breakAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35F, 1.1F);
        }

        // The tail still drips from its underside
        if (age % 2 == 0 && drips.size() < DRIPS_MAX) {
            double u = rnd.nextDouble();
            spawnDrip(underside(box, spine(box, age, u), age, u),
                    new Vec3(0, -0.07, 0).add(jitter(0.02)));
        }
        // ...while water settles at the impact spot
        if (age % 3 == 0) {
            mote(breakAt.add(jitter(0.6)), new Vec3(0, -0.06, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(6), 0.05F * scale, FOAM, BRINE, 0.026F, 0.97F);
        }
    }

    private void spawnDrip(Vec3 at, Vec3 vel) {
        Drip d = new Drip();
        d.pos = at;
        d.prev = at;
        d.vel = vel;
        d.len = (float) (0.35 + rnd.nextDouble() * 0.5);
        d.girth = 0.06F + rnd.nextFloat() * 0.05F;
        d.life = 14 + rnd.nextInt(10);
        drips.add(d);
    }

    private void advanceSheets() {
        Iterator<Sheet> it = sheets.iterator();
        while (it.hasNext()) {
            Sheet s = it.next();
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.042, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            // Sheets that hit the floor are pinned just above it. They lose their vertical speed
            // and slide on with 45% of their horizontal speed.
            if (s.pos.y < floorY + 0.1) {
                s.pos = new Vec3(s.pos.x, floorY + 0.1, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.45, 0, s.vel.z * 0.45);
            }
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    private void advanceDrips() {
        Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            Drip d = it.next();
            d.prev = d.pos;
            d.vel = d.vel.add(0, -0.032, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // Drips are only pinned at the floor and keep their velocity. They stay on it until
            // their life runs out.
            if (d.pos.y < floorY + 0.06) {
                d.pos = new Vec3(d.pos.x, floorY + 0.06, d.pos.z);
            }
            if (++d.age >= d.life) {
                it.remove();
            }
        }
    }

    // --- render ------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();

        drawSleeve(buffer, cam, camLeft, camUp, box, t);
        drawStrands(buffer, cam, camLeft, camUp, box, t);
        drawWake(buffer, cam, camLeft, camUp, t);

        drawCurtain(buffer, cam, camLeft, camUp, t);
        drawSheets(buffer, cam, camLeft, camUp, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawDrips(buffer, cam, t);
    }

    /**
     * The water tail: a tapering cylinder chain (deep core plus a
     * lighter inner ridge), a foam ribbon along its crest, and a foam
     * puff at the tip.
     */
    private void drawSleeve(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box, float t) {
        // The tail is skipped once the overall fade is nearly gone.
        float a = fade;
        if (a <= 0.02F) {
            return;
        }
        Vec3 f = flatDir();
        Vec3 rt = root(box);
        double rch = reach(box, rt, t);
        double want = aimYaw(f, rt);
        // The crest points sit at 0.85 of the girth above the spine, so the foam ribbon rides on
        // top of the sleeve.
        Vec3[] crest = new Vec3[JOINTS + 1];
        for (int i = 0; i <= JOINTS; i++) {
            double u = i / (double) JOINTS;
            crest[i] = spine(box, f, rt, rch, want, t, u)
                    .add(0, sleeveGirth(box, t, u) * 0.85, 0);
        }
        for (int i = 0; i < JOINTS; i++) {
            double u0 = i / (double) JOINTS;
            double u1 = (i + 1) / (double) JOINTS;
            Vec3 p0 = spine(box, f, rt, rch, want, t, u0);
            Vec3 p1 = spine(box, f, rt, rch, want, t, u1);
            float r0 = sleeveGirth(box, t, u0);
            float r1 = sleeveGirth(box, t, u1);
            // The deep core
            FxGeometry.cylinder(buffer, cam, p0, p1, r0, r1, SLEEVE_SIDES,
                    BRINE, SURF, 0.42F * a, 0.36F * a);
            // The lighter ridge inside it
            FxGeometry.cylinder(buffer, cam, p0, p1, r0 * 0.45F, r1 * 0.45F,
                    SLEEVE_SIDES, SURF, FOAM, 0.30F * a, 0.26F * a);
        }
        // A foam ribbon along the crest
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest,
                (float) Math.max(0.12, box.getXsize() * 0.14), 0.04F,
                FOAM, WHITE, 0.6F * a, 0.25F * a);
        // Foam at the tip
        Vec3 tip = spine(box, f, rt, rch, want, t, 1.0);
        FxGeometry.puff(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                sleeveGirth(box, t, 1.0) * 2.2F, FOAM, SURF, 0.30F * a, 10);
    }

    /** Strands spiralling around the tail. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            AABB box, float t) {
        Vec3 f = flatDir();
        Vec3 rt = root(box);
        double rch = reach(box, rt, t);
        double want = aimYaw(f, rt);
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int s = 0; s < STRANDS; s++) {
            // The two strands are half a turn apart and rotate over time. Each winds through 5
            // radians, about 0.8 of a turn, from root to tip.
            double phase = s * Math.PI + t * 0.24;
            for (int i = 0; i < STRAND_POINTS; i++) {
                double u = i / (double) (STRAND_POINTS - 1);
                Vec3 on = spine(box, f, rt, rch, want, t, u);
                Vec3 next = spine(box, f, rt, rch, want, t, Math.min(1.0, u + 0.08));
                Vec3 along = next.subtract(on);
                Vec3 side = along.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0)
                        : along.cross(UP).normalize();
                double ang = phase + u * 5.0;
                // The radius is capped by the height above the floor so the spiral does not go
                // through the ground. It can turn negative if the spine lies within 0.1 of the
                // floor.
                double r = Math.min(sleeveGirth(box, t, u) * 0.95, on.y - floorY - 0.1);
                pts[i] = on.add(side.scale(Math.cos(ang) * r)).add(0, Math.sin(ang) * r, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.10F * scale,
                    0.03F * scale, SURF, FOAM, 0.55F * fade, 0.15F * fade);
        }
    }

    /**
     * The trail the tip drags — a wide ribbon plus a thinner bright
     * line along it.
     */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A ribbon needs at least 3 points. The trail is also hidden while the effect is dying.
        if (wake.size() < 3 || dying) {
            return;
        }
        Vec3 tail = wake.getFirst();
        // This compares the newest and oldest wake points. A nearly stationary tip would give a
        // degenerate, twisted ribbon, so nothing is drawn.
        if (tail.distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN_SQ) {
            return;
        }
        Vec3[] pts = wake.toArray(new Vec3[0]);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.55F * scale,
                0.06F * scale, SURF, BRINE, 0.45F * fade, 0.0F);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.20F * scale,
                0.02F * scale, FOAM, SURF, 0.65F * fade, 0.0F);
    }

    /**
     * The curtain: a wall of water rising in an arc around the struck
     * spot, then falling — deep water at its foot, lighter toward the
     * crest, a foam lip along the top, and a ring spreading across the
     * floor.
     */
    private void drawCurtain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke) {
            return;
        }
        float since = t - breakTick;
        // The curtain exists only for CURTAIN_LIFE ticks after the slam.
        if (since < 0 || since > CURTAIN_LIFE) {
            return;
        }
        // The wall rises, then falls back
        float rise = (float) Math.sin(clamp01(since / 5.0F) * Math.PI * 0.5)
                * (1.0F - clamp01((since - 6.0F) / 8.0F));
        float a = rise * fade;
        if (a <= 0.02F) {
            return;
        }
        double span = Math.max(1.2, targetBox.getSize() * 1.35) * (1.0 + 0.5 * clamp01(since / 6.0F));
        double height = Math.max(1.6, targetBox.getYsize() * 1.6) * rise;
        Vec3 centre = new Vec3(breakAt.x, floorY + 0.05, breakAt.z);
        Vec3[] crest = new Vec3[CURTAIN_PANELS + 1];
        Vec3 prev = null;
        for (int i = 0; i <= CURTAIN_PANELS; i++) {
            double k = i / (double) CURTAIN_PANELS;
            // The panels fan across 1.9 radians, centred on the heading. The middle panels sit
            // farther out and stand taller than the ends.
            double ang = -CURTAIN_SPAN * 0.5 + CURTAIN_SPAN * k;
            Vec3 out = turn(flatDir(), ang);
            double r = span * (0.75 + 0.35 * Math.sin(k * Math.PI));
            Vec3 foot = centre.add(out.scale(r));
            double h = height * (0.55 + 0.45 * Math.sin(k * Math.PI));
            crest[i] = foot.add(0, h, 0).add(out.scale(h * 0.22));   // arched wall
            // The first point only seeds prev. Each later point closes a quad between the previous
            // foot and crest and the current ones.
            if (prev != null) {
                // deep water at the foot, lighter toward the crest
                FxGeometry.quadShaded(buffer, cam,
                        prev.x, prev.y, prev.z, BRINE, 0.42F * a,
                        foot.x, foot.y, foot.z, BRINE, 0.42F * a,
                        crest[i].x, crest[i].y, crest[i].z, SURF, 0.30F * a,
                        crest[i - 1].x, crest[i - 1].y, crest[i - 1].z, SURF, 0.30F * a);
            }
            prev = foot;
        }
        // The foam lip along the top of the wall
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest, (float) (height * 0.16),
                (float) (height * 0.08), FOAM, WHITE, 0.75F * a, 0.5F * a);
        // The ring spreading across the floor
        FxGeometry.ring(buffer, cam, centre.x, centre.y + 0.04, centre.z,
                (float) (span * 1.15), (float) (span * 0.2), FOAM, 0.4F * a, 28);
    }

    private static Vec3 turn(Vec3 flat, double ang) {
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        return new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c);
    }

    /**
     * The flying sheets: a wide deep ribbon with a thinner bright one
     * along it, bowed sideways and kept above the floor.
     */
    private void drawSheets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (sheets.isEmpty()) {
            return;
        }
        // The partial tick is clamped to [0, 1], so positions are interpolated only between the
        // last two simulated ticks.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        Vec3[] pts = new Vec3[SHEET_POINTS];
        for (Sheet s : sheets) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            // left falls from 1 to near 0 over a sheet's life and scales its width and alpha
            // together.
            float left = 1.0F - (float) s.age / s.life;
            Vec3 along = s.vel.lengthSqr() > 1.0e-6 ? s.vel.normalize() : flatDir();
            for (int i = 0; i < SHEET_POINTS; i++) {
                double k = i / (double) (SHEET_POINTS - 1);
                Vec3 p = at.add(along.scale(s.len * k))
                        .add(s.bow.scale(Math.sin(k * Math.PI) * s.len * 0.3));
                pts[i] = new Vec3(p.x, Math.max(floorY + 0.06, p.y), p.z);
            }
            // Deep body + bright edge along it
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, s.width * left,
                    s.width * 0.22F * left, BRINE, SURF, 0.5F * left * fade, 0.14F * left * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, s.width * 0.26F * left,
                    s.width * 0.05F * left, FOAM, WHITE, 0.6F * left * fade, 0.1F * left * fade);
        }
    }

    /** The burst at the landing spot — shock disc, expanding ring, splash band, rag fringe. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03F) {
            return;
        }
        // open grows from 0 to 1 as the burst decays, so the rings widen as they fade.
        float open = 1.0F - burst;
        double span = Math.max(1.0, targetBox.getSize());

        // Shock disc facing along the strike + camera-facing ring
        FxGeometry.disc(buffer, cam, breakAt, dir, (float) (span * (0.5 + 1.5 * open)),
                22, WHITE, BRINE, 0.55F * burst * fade, 0.08F * burst * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, breakAt,
                (float) (span * (0.8 + open * 4.0)), (float) (span * 0.18),
                FOAM, 0.5F * burst * fade, 30);

        // The splash band expanding around the impact
        double rim = span * (0.55 + 1.7 * open);
        FxGeometry.sphereBand(buffer, cam, breakAt, dir, (float) rim, -0.22F, 0.22F,
                1, 12, BRINE, SURF, 0.45F * burst * fade, 0.35F * burst * fade);

        // The rag fringe — spikes fanned around the rim
        Vec3[] rag = new Vec3[3];
        for (int i = 0; i < RIM_LOBES; i++) {
            double a = (Math.PI * 2.0 / RIM_LOBES) * i + t * 0.05;
            Vec3 out = aroundAim(a);
            Vec3 root = breakAt.add(out.scale(rim));
            // Fringe lengths cycle through three sizes by index (0.7, 1.0, 1.3). The spikes curl
            // back against the strike and downward.
            Vec3 mid = root.add(out.scale(span * 0.22 * (0.7 + 0.3 * (i % 3))))
                    .subtract(dir.scale(span * 0.14));
            Vec3 end = mid.add(out.scale(span * 0.18))
                    .subtract(dir.scale(span * 0.30))
                    .subtract(0, span * 0.14, 0);
            rag[0] = wetFloor(root);
            rag[1] = wetFloor(mid);
            rag[2] = wetFloor(end);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rag, (float) (span * 0.2),
                    0.02F, SURF, FOAM, 0.6F * burst * fade, 0.0F);
        }

        // A small bright star at the impact
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, breakAt.x, breakAt.y, breakAt.z,
                0.28F * burst, 0.07F, 5, FOAM, WHITE, 0.28F * burst * fade, t * 0.2F);
    }

    private Vec3 wetFloor(Vec3 p) {
        return p.y < floorY + 0.06 ? new Vec3(p.x, floorY + 0.06, p.z) : p;
    }

    /** Falling drips, thinning as they age. */
    private void drawDrips(VertexConsumer buffer, Vec3 cam, float t) {
        if (drips.isEmpty()) {
            return;
        }
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Drip d : drips) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            float left = 1.0F - (float) d.age / d.life;
            // A drip with no velocity points straight down.
            Vec3 along = d.vel.lengthSqr() > 1.0e-6 ? d.vel.normalize() : new Vec3(0, -1, 0);
            Vec3 tip = at.add(along.scale(d.len));
            FxGeometry.shard(buffer, cam, at,
                    new Vec3(tip.x, Math.max(floorY + 0.05, tip.y), tip.z),
                    d.girth * left, BRINE, FOAM, 0.65F * left * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The wet floor appears only after the slam and disappears once wetness drops below 0.05.
        // Wetness decays by 3% a tick during runoff, so at that rate it takes about 98 ticks.
        if (!broke || wet <= 0.05F) {
            return;
        }
        float k = Math.min(1.0F, wet);
        double span = Math.max(1.0, targetBox.getSize());
        // A dark wet patch on the floor at the impact...
        Vec3 at = new Vec3(breakAt.x, floorY + 0.02, breakAt.z);
        FxGeometry.disc(fog, cam, at, UP, (float) (span * 1.5) * k, 22,
                WET, WET, 0.30F * k * fade, 0.05F * k * fade);
        // ...and a tapering wet streak running ahead along the heading.
        Vec3 lane = flatDir();
        // The side vector is the heading rotated 90° about vertical. The streak narrows to half
        // width at its far end, 3.2 spans ahead.
        Vec3 side = new Vec3(-lane.z, 0, lane.x).scale(span * 0.9);
        Vec3 a0 = at.add(lane.scale(span * 0.4));
        Vec3 b0 = at.add(lane.scale(span * 3.2));
        FxGeometry.quadFace(fog, cam,
                a0.x + side.x, at.y, a0.z + side.z,
                a0.x - side.x, at.y, a0.z - side.z,
                b0.x - side.x * 0.5, at.y, b0.z - side.z * 0.5,
                b0.x + side.x * 0.5, at.y, b0.z + side.z * 0.5,
                WET, 0.22F * k * fade);
    }
}
