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
 * Rock-climb move FX: a ramp of stone slabs rises toward the target, the user climbs it, leaps off the
 * crest and slams down on the target, after which the ramp collapses from the crest back down.
 *
 * The nominal 50-tick arc is rescaled to whatever {@code duration} the move was given.
 */
final class RockClimbFx extends AbstractMoveFx {

    private static final int STONE = 0xFF8A8076;
    private static final int SLATE = 0xFF5A534B;
    private static final int STONE_DARK = 0xFF2E2A25;
    private static final int LIT_LIP = 0xFFFFCB8C;
    private static final int SCUFF = 0xFFFFE6B4;
    private static final int GLEAM = 0xFFFFFFFF;
    private static final int TAN_DUST = 0xFF9C8F76;
    private static final int DUST = 0xFF554C40;

    /**
     * The arc's nominal length, in ticks - the phases below are given against this, and scale
     * with the actual duration.
     */
    private static final int NOMINAL = 50;

    // --- phase seams (ticks) against the nominal arc, scaled through beat() ---
    private static final int RAMP_START = 1;
    private static final int RAMP_END = 16;
    private static final int CLIMB_END = 28;
    private static final int SLAM_TICK = 34;
    private static final int COLLAPSE_START = 38;
    private static final int MOVE_END = 50;

    private static final int STEPS = 9;

    /**
     * Ticks for a climb slab to rise to its full height.
     */
    private static final float STEP_RISE_TICKS = 3f;

    /**
     * Ticks between foot strides (=> a scuff mark, crack and thrown chips on each).
     */
    private static final int STRIDE = 2;

    /**
     * Rubble chunks hurled over the crest.
     */
    private static final int CHUNKS = 12;
    /**
     * Rubble pieces per step.
     */
    private static final int RUBBLE_PER_STEP = 2;
    private static final int MAX_RUBBLE = 30;
    /**
     * Stone-dust chips thrown at each climb stride.
     */
    private static final int GRIT_PER_STRIDE = 5;
    private static final int MAX_GRIT = 40;
    private static final float SCUFF_LIFE = 16f;

    // --- collapse: the ramp drops from the crest back down, one climb slab at a time ---
    private static final float FALL_TICKS = 5f;
    // --- plunge visualization ---
    private static final int PLUNGE_POINTS = 7;
    private static final float FLARE_TICKS = 3f;

    private static final int TRACK_POINTS = 6;
    private static final int SLAM_TREADS = 3;

    // --- dust curtains (wall panels per stride) ---
    private static final int CURTAIN_PANELS = 3;

    private static final float CURTAIN_LIFE = 8f;
    private static final int MAX_CURTAINS = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // --- fixed pieces chosen once per climb (seeded via rnd) ---
    private final long[] stepSeed = new long[STEPS];
    private final double[] stepJag = new double[STEPS]; // per-slab side jag (-0.25..0.25)

    // per-climb state: slabs that have cracked, and the tick each was last struck
    private final boolean[] cracked = new boolean[STEPS];
    private final int[] struckAt = new int[STEPS];
    private final Deque<Vec3> track = new ArrayDeque<>();
    private final List<Rubble> rubble = new ArrayList<>();
    private final List<Grit> grit = new ArrayList<>();
    private final List<Scuff> scuffs = new ArrayList<>();
    private final List<Curtain> curtains = new ArrayList<>();

    private final Entity user; // the climbing entity (its hitbox sizes the tread)

    // --- phase ticks scaled to this duration ---
    private final int rampEnd;
    private final int climbEnd;
    private final int slamTick;
    private final int collapseStart;

    // --- derived climb geometry (computed once) ---
    private final double floorY;
    private final Vec3 origin; // the ramp's base point on the floor
    private final Vec3 run; // along the ramp's long axis (horizontal, toward the impact)
    private final Vec3 lateral; // across the ramp (horizontal)
    private final double laneOffset; // lateral shift of the ramp off the direct line
    private final double span; // horizontal length of the ramp
    private final double rampHeight;
    private final double stepGap; // ticks between successive slab rises
    private final float stagger; // ticks between each slab's collapse

    // --- mutable event state ---
    private int raised;
    private boolean torn;
    private boolean sprinting;
    private boolean launched;
    private boolean slammed;
    private boolean falling;

    // impact pulses, decayed each tick in onTick and read per frame
    private float shock; // the slam hit: ground rings
    // the broken treads at the slam; decays slower than `shock` so they linger over the dust
    private float bite;
    private Vec3 slamAt;

    /**
     * A stone-dust chip flying under gravity.
     */
    private static final class Grit {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
    }

    /**
     * A tumbling rubble chunk falling under gravity to the ground.
     */
    private static final class Rubble {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float hx, hy, hz;
        long seed;
        int age, life;
    }

    /**
     * A foot-strike mark on the ramp.
     */
    private static final class Scuff {
        Vec3 at;
        double yaw;
        int born;
    }

    /**
     * A short-lived dust wall left behind a stride.
     */
    private static final class Curtain {
        Vec3 at;
        int born;
    }

    RockClimbFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Must be set before treadWidth() runs below, since body() reads the user.
        this.user = user;
        this.rampEnd = beat(RAMP_END);
        // Each later phase is kept at least a few ticks past the one before, so the order stays
        // intact on short durations. With duration 10, beat gives 3, 6, 7 and 8, but the floors
        // push these to 3, 8, 11 and 14, which can run past the duration.
        this.climbEnd = Math.max(rampEnd + 5, beat(CLIMB_END));
        this.slamTick = Math.max(climbEnd + 3, beat(SLAM_TICK));
        this.collapseStart = Math.max(slamTick + 3, beat(COLLAPSE_START));

        this.floorY = targetBox.minY;
        Vec3 aimDelta = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // Falls back to +X when the target is straight above or below the source, so normalize()
        // never sees a zero vector.
        Vec3 sourceToImpact = aimDelta.lengthSqr() > 1.0e-6 ? aimDelta.normalize() : new Vec3(1, 0, 0);
        // The aim direction turned a quarter turn in the horizontal plane. It is unit length and
        // perpendicular to it.
        this.lateral = new Vec3(-sourceToImpact.z, 0, sourceToImpact.x);

        // Shift the whole lane sideways so the ramp does not run through the user's body.
        this.laneOffset = treadWidth() * 0.75;
        this.origin = new Vec3(source.x, floorY, source.z).add(lateral.scale(laneOffset));
        Vec3 laneImpact = new Vec3(impactPoint.x, floorY, impactPoint.z).add(lateral.scale(laneOffset));
        Vec3 laneDelta = laneImpact.subtract(origin);
        double lane = laneDelta.length();
        // At least 3 blocks long, even when the target is close.
        this.span = Math.max(3.0, lane - Math.max(1.0, targetBox.getSize()) * 0.9);
        // Keeps the aim direction when the shifted lane has no length.
        this.run = laneDelta.lengthSqr() > 1.0e-6 ? laneDelta.normalize() : sourceToImpact;
        // At least 2.4 blocks high, so there is a crest to leap from even over a short target.
        this.rampHeight = Math.max(2.4, targetBox.getYsize() * 1.35 + 0.9);
        // The slab rises fill the ticks from 1 up to rampEnd, at least one tick apart. With
        // rampEnd 16, each slab starts 15 / 9 ≈ 1.67 ticks after the one before.
        this.stepGap = Math.max(1, (rampEnd - 1) / (double) STEPS);
        // Spread the slab collapses over the time left after collapseStart.
        this.stagger = Math.max(0.3f, (beat(NOMINAL) - collapseStart - FALL_TICKS) / (float) (STEPS - 1));

        this.slamAt = impactPoint;

        for (int i = 0; i < STEPS; i++) {
            stepSeed[i] = rnd.nextLong();
            stepJag[i] = (rnd.nextDouble() - 0.5) * 0.5;
        }
    }

    // ---- pacing ----
    private int beat(int nominalTick) {
        // Rescales a nominal tick to this duration and never returns below 1. With duration 100,
        // SLAM_TICK 34 becomes round(34 * 100 / 50) = 68.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    // ---- helpers ----
    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(k, 1f);
    }

    /**
     * A cubic ease-out: fast at the start, settling to a gentle rest.
     */
    private static float ease(float k) {
        // ease(0) = 0, ease(1) = 1 and ease(0.5) = 0.875, so most of the motion happens early.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /**
     * The user's drawn hitbox, or a box around the source when the user is gone.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    /**
     * Tread width across the ramp, in blocks, scaled with the user's hitbox.
     */
    private double treadWidth() {
        // Never narrower than 1.2 blocks, even for a small or missing user.
        return Math.max(1.2, body().getXsize() * 1.5);
    }

    // ---- the ramp ----
    // u is the fraction of the run from the base to the crest.
    private Vec3 onRun(double u) {
        // Over the last fifth of the run, ease the lane offset back to zero so the crest lines up
        // with the impact point.
        double drift = u <= 0.8 ? 0 : (u - 0.8) / 0.2;
        // u * STEPS reaches STEPS at u = 1, so the jag index is clamped to the last slab. At u =
        // 0.9, drift is 0.5, which removes half the lane offset.
        return origin.add(run.scale(span * u)).add(lateral.scale(stepJag[(int) Math.min(STEPS - 1, u * STEPS)] * 0.35 - laneOffset * drift));
    }

    /**
     * rise of the whole ramp (linear along the run).
     */
    private double riseAt(double u) {
        // Linear: the crest (u = 1) is at rampHeight, and the base is at 0.
        return rampHeight * u;
    }

    // ---- climb slabs ----
    private double stepBorn(int i) {
        // Slab 0 starts at tick 1, matching RAMP_START. Later slabs follow every stepGap ticks, in
        // beat-scaled time.
        return RAMP_START + i * stepGap;
    } // tick a climb slab starts to rise

    private float stepUp(int i, float t) {
        // A slab reaches full height STEP_RISE_TICKS after it is born and stays there.
        return ease(clamp01((float) ((t - stepBorn(i)) / STEP_RISE_TICKS)));
    }

    private float stepFall(int i, float t) {
        if (t < collapseStart) return 0;
        // The delay is counted from the top, so slab STEPS - 1 at the crest falls first and slab 0
        // at the base falls last, (STEPS - 1) * stagger ticks later.
        float k = (t - collapseStart - (STEPS - 1 - i) * stagger) / FALL_TICKS;
        return ease(clamp01(k));
    }

    /**
     * centre of climb slab i at tick t - rising, then sinking as the ramp collapses.
     */
    private Vec3 stepCentre(int i, float t) {
        double u = (i + 0.5) / STEPS;
        // A fully fallen slab keeps 15% of its height instead of vanishing.
        double h = riseAt(u) * stepUp(i, t) * (1f - stepFall(i, t) * 0.85f);
        double sink = stepFall(i, t) * 0.35;
        // The centre sits half the height up so the slab's bottom rests on the floor. The 0.05
        // floor keeps an unrisen slab above ground, and the sink then lowers it by up to 0.35.
        return onRun(u).add(0, Math.max(0.05, h * 0.5) - sink, 0);
    }

    /**
     * half-height of climb slab i at tick t - grows as it rises, shrinks again as the ramp collapses.
     */
    private double stepHalfHeight(int i, float t) {
        double u = (i + 0.5) / STEPS;
        // The 0.08 floor gives an unrisen or collapsed slab a thin visible height rather than
        // zero.
        return Math.max(0.08, riseAt(u) * stepUp(i, t) * (1f - stepFall(i, t) * 0.85f) * 0.5);
    }

    /**
     * yaw of climb slab i at tick t - along the ramp, toppling as it collapses.
     */
    private double stepYaw(int i, float t) {
        double along = Math.atan2(run.z, run.x);
        // A falling slab tips over sideways, alternating left and right down the ramp.
        return along + stepFall(i, t) * (i % 2 == 0 ? 0.9 : -0.9) + stepJag[i] * 0.3;
    }

    /** The climber's foot: up the ramp while climbing, then along the leap arc down onto the impact. */
    private Vec3 footAt(float t) {
        if (t <= rampEnd) return onRun(0);
        if (t <= climbEnd) {
            double u = ease(clamp01((t - rampEnd) / (float) (climbEnd - rampEnd)));
            return onRun(u).add(0, riseAt(u), 0);
        }
        float k = clamp01((t - climbEnd) / (float) (slamTick - climbEnd));
        Vec3 crest = onRun(1).add(0, riseAt(1), 0);
        return crest.lerp(slamAt, k).add(0, rampHeight * 0.6 * 4 * k * (1 - k), 0);
    }

    private int stepUnder(double u) {
        return (int) Math.min(STEPS - 1, Math.max(0, u * STEPS));
    }

    @Override
    protected void onTick() {
        shock *= 0.8f;
        bite *= 0.9f;
        while (raised < STEPS && age >= stepBorn(raised)) {
            Vec3 at = onRun((raised + 0.5) / STEPS);
            sound(at, SoundEvents.STONE_PLACE, 0.6f, 0.7f + raised * 0.04f);
            for (int k = 0; k < RUBBLE_PER_STEP; k++) {
                puff(at.add(jitter(0.3)), new Vec3(0, 0.03, 0), 14, 0.25f, 0.03f, TAN_DUST, 0.3f);
            }
            raised++;
        }
        if (age == rampEnd) braceSelf(0.7f);
        sprinting = age > rampEnd && age <= climbEnd;
        if (sprinting && (age - rampEnd) % STRIDE == 0) stride();
        if (age == climbEnd) {
            launched = true;
            stompSelf(0f);
            sound(footAt(age), SoundEvents.GOAT_PREPARE_RAM, 0.7f, 0.8f);
        }
        if (age == slamTick) slam();
        if (age == collapseStart) {
            falling = true;
            sound(onRun(1), SoundEvents.STONE_BREAK, 1.0f, 0.6f);
        }
        if (falling && age % 3 == 0 && !torn) {
            for (int i = 0; i < STEPS; i++) {
                if (stepFall(i, age) > 0.5f && rubble.size() < MAX_RUBBLE) addRubble(stepCentre(i, age), 0.05);
            }
            torn = stepFall(0, age) >= 1f;
        }
        advanceGrit();
        advanceRubble();
        scuffs.removeIf(sc -> age - sc.born > SCUFF_LIFE);
        curtains.removeIf(c -> age - c.born > CURTAIN_LIFE);
    }

    private void stride() {
        Vec3 foot = footAt(age);
        double u = Math.min(1, Math.max(0, foot.subtract(origin).dot(run) / span));
        int i = stepUnder(u);
        cracked[i] = true;
        struckAt[i] = age;
        sound(foot, SoundEvents.STONE_STEP, 0.8f, 0.8f + (float) u * 0.3f);
        Scuff sc = new Scuff();
        sc.at = foot;
        sc.yaw = stepYaw(i, age);
        sc.born = age;
        scuffs.add(sc);
        if (curtains.size() < MAX_CURTAINS) {
            Curtain c = new Curtain();
            c.at = foot;
            c.born = age;
            curtains.add(c);
        }
        track.addLast(foot);
        while (track.size() > TRACK_POINTS) track.removeFirst();
        for (int k = 0; k < GRIT_PER_STRIDE && grit.size() < MAX_GRIT; k++) {
            Grit g = new Grit();
            g.pos = foot;
            g.prev = foot;
            g.vel = run.scale(-0.08).add(jitter(0.08)).add(0, 0.12, 0);
            g.life = 12 + rnd.nextInt(6);
            g.size = 0.04f + rnd.nextFloat() * 0.03f;
            grit.add(g);
        }
    }

    private void slam() {
        slammed = true;
        shock = 1f;
        bite = 1f;
        slamAt = footAt(slamTick);
        slamTarget();
        strikeTarget(1.0f, React.KNOCKDOWN);
        sound(slamAt, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.2f, 0.7f);
        sound(slamAt, SoundEvents.STONE_BREAK, 1.0f, 0.5f);
        traumaNear(0.5f, 24.0);
        for (int k = 0; k < CHUNKS && rubble.size() < MAX_RUBBLE; k++) addRubble(slamAt, 0.18);
    }

    private void addRubble(Vec3 at, double kick) {
        Rubble r = new Rubble();
        r.pos = at;
        r.prev = at;
        r.vel = jitter(kick).add(0, kick * 1.2, 0);
        r.yaw = rnd.nextDouble() * Math.PI * 2;
        r.spin = (rnd.nextDouble() - 0.5) * 0.4;
        r.hx = 0.08f + rnd.nextFloat() * 0.1f;
        r.hy = 0.06f + rnd.nextFloat() * 0.08f;
        r.hz = 0.08f + rnd.nextFloat() * 0.1f;
        r.seed = rnd.nextLong();
        r.life = 24 + rnd.nextInt(10);
        rubble.add(r);
    }

    private void advanceGrit() {
        Iterator<Grit> it = grit.iterator();
        while (it.hasNext()) {
            Grit g = it.next();
            g.prev = g.pos;
            g.vel = g.vel.add(0, -0.02, 0).scale(0.96);
            g.pos = g.pos.add(g.vel);
            if (++g.age >= g.life) it.remove();
        }
    }

    private void advanceRubble() {
        Iterator<Rubble> it = rubble.iterator();
        while (it.hasNext()) {
            Rubble r = it.next();
            r.prev = r.pos;
            r.vel = r.vel.add(0, -0.03, 0).scale(0.97);
            r.pos = r.pos.add(r.vel);
            // Chunks come to rest on the floor the ramp stands on.
            if (r.pos.y < floorY + r.hy) {
                r.pos = new Vec3(r.pos.x, floorY + r.hy, r.pos.z);
                r.vel = new Vec3(r.vel.x * 0.5, 0, r.vel.z * 0.5);
                r.spin *= 0.5;
            }
            r.yaw += r.spin;
            if (++r.age >= r.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float slabHalf = (float) (span / STEPS * 0.55);
        float tread = (float) (treadWidth() * 0.5);
        for (int i = 0; i < raised; i++) {
            float fall = stepFall(i, t);
            float a = (1f - fall * 0.7f) * fade;
            Vec3 c = stepCentre(i, t);
            FxGeometry.boulder(buffer, cam, c, slabHalf, (float) stepHalfHeight(i, t), tread, 0.2f, stepSeed[i], stepYaw(i, t),
                    cracked[i] ? SLATE : STONE, STONE_DARK, 0.9f * a);
            float flash = 1f - clamp01((t - struckAt[i]) / 4f);
            if (cracked[i] && flash > 0f) {
                Vec3 top = c.add(0, stepHalfHeight(i, t), 0);
                FxGeometry.ring(buffer, cam, top.x, top.y + 0.02, top.z, tread * 0.6f, 0.06f, LIT_LIP, 0.6f * flash * fade, 12);
            }
        }
        for (Scuff sc : scuffs) {
            float a = 1f - (t - sc.born) / SCUFF_LIFE;
            if (a > 0f) FxGeometry.disc(buffer, cam, sc.at.add(0, 0.03, 0), UP, 0.18f, 6, SCUFF, DUST, 0.5f * a * fade, 0f);
        }
        for (Grit g : grit) {
            Vec3 p = g.prev.lerp(g.pos, t - (int) t);
            FxGeometry.spark(buffer, cam, left, up, p.x, p.y, p.z, g.size, TAN_DUST, DUST, (1f - g.age / (float) g.life) * fade);
        }
        for (Rubble r : rubble) {
            float a = 1f - clamp01((r.age - r.life + 6) / 6f);
            FxGeometry.boulder(buffer, cam, r.prev.lerp(r.pos, t - (int) t), r.hx, r.hy, r.hz, 0.35f, r.seed, r.yaw, SLATE, STONE_DARK, 0.9f * a * fade);
        }
        for (Curtain c : curtains) {
            float k = (t - c.born) / CURTAIN_LIFE;
            if (k >= 1f) continue;
            for (int p = 0; p < CURTAIN_PANELS; p++) {
                Vec3 a = c.at.add(lateral.scale((p - 1) * tread * 0.8)).subtract(run.scale(0.2 + k * 0.5));
                Vec3 b = a.add(lateral.scale(tread * 0.8));
                FxGeometry.wall(buffer, cam, a, b, 0.6f * (0.5f + k), TAN_DUST, DUST, 0.3f * (1f - k) * fade, 0f);
            }
        }
        if (launched && !slammed) {
            // The plunge: the leap arc drawn ahead of the climber, flaring as it closes.
            float flare = clamp01((t - climbEnd) / FLARE_TICKS);
            Vec3 prev = footAt(t);
            for (int i = 1; i <= PLUNGE_POINTS; i++) {
                Vec3 p = footAt(t + i * (slamTick - t) / PLUNGE_POINTS);
                FxGeometry.segment(buffer, cam, left, up, prev, p, 0.12f * flare, GLEAM, 0.3f * flare * fade);
                prev = p;
            }
        }
        if (sprinting && track.size() > 1) {
            Vec3 prev = null;
            for (Vec3 p : track) {
                if (prev != null) FxGeometry.segment(buffer, cam, left, up, prev, p, 0.08f, SCUFF, 0.35f * fade);
                prev = p;
            }
        }
        if (slammed) {
            if (shock > 0.02f) {
                float r = (float) Math.max(1.2, targetBox.getXsize()) * (2f - shock);
                FxGeometry.ring(buffer, cam, slamAt.x, floorY + 0.04, slamAt.z, r, 0.3f * shock, LIT_LIP, 0.7f * shock * fade, 32);
            }
            if (bite > 0.02f) {
                for (int i = 0; i < SLAM_TREADS; i++) {
                    double a = i * (Math.PI * 2 / SLAM_TREADS) + stepJag[i];
                    Vec3 base = new Vec3(slamAt.x + Math.cos(a) * 0.6, floorY, slamAt.z + Math.sin(a) * 0.6);
                    Vec3 tip = base.add(Math.cos(a) * 0.3, 0.6 * bite, Math.sin(a) * 0.3);
                    FxGeometry.shard(buffer, cam, base, tip, 0.25f, STONE_DARK, STONE, 0.9f * bite * fade);
                }
            }
        }
    }
}
