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
 * Dragon's Tail.
 *
 * <p>A segmented tail grows out of the caster's body, whips around in a swing,
 * strikes the target (knockdown) and throws a lane of stone and dust out to the
 * swing side.
 *
 * <h2>Choreography</h2>
 * Ticks split into four beats:
 * <ol>
 *   <li><b>Load</b> — the tail coils out of the body, flecks gather along it.</li>
 *   <li><b>Sweep</b> — the tail swings around, the tip leaving a streak and kicking
 *       up dust while the swing is young.</li>
 *   <li><b>Launch</b> — the impact: sounds, screen shake, knockdown, a spark burst and
 *       flying clods; the lane of stone then runs out from the impact point.</li>
 *   <li><b>Settle</b> — the tail unwinds and dust drifts along the lane.</li>
 * </ol>
 */
final class DragonTailFx extends AbstractMoveFx {

    // -- palette --
    private static final int VIOLET = 0xFF8A3FE0;          // theme colour
    private static final int DEEP_VIOLET = 0xFF3B1478;     // hide / cord shadow
    private static final int SCALE_GOLD = 0xFFE8D06A;      // tail scute
    private static final int SCALE_GREEN = 0xFF63C86E;     // scute shadow
    private static final int WHITE = 0xFFF6ECFF;           // hot flashes
    private static final int HIDE = 0xFF2A1638;            // dark hide
    private static final int DUST = 0xFF8A7458;            // dust & pulverised stone
    private static final int DARK_DUST = 0xFF3E3324;       // long settling haze

    private static final float LOAD_END = 0.29f;
    private static final float SWEEP_END = 0.54f;
    private static final float LAUNCH_END = 0.79f;

    /** Tail joints; each joint lags the previous one by {@value #WHIP_LAG} history samples. */
    private static final int JOINTS = 9;
    private static final int WHIP_LAG = 2;
    private static final int HISTORY = 22;
    private static final int TIP_TRAIL = 12;
    /** Coil: samples along the spine and spiral turns. */
    private static final int COIL_STEPS = 26;
    private static final int COIL_TURNS = 5;
    /** Sample count along the lane. */
    private static final int LANE_POINTS = 10;
    /** Stone chunks thrown up at the impact. */
    private static final int CLODS = 12;
    /** Length of the lane running out from the impact point. */
    private static final double LANE_REACH = 9.0;
    /** Tail yaw offset at the start and end of the swing. */
    private static final double SWING_FROM = -2.15;
    private static final double SWING_TO = 1.35;
    /** Pitch offsets — the tail starts low and rises through the swing. */
    private static final double RISE_FROM = -0.3;
    private static final double RISE_TO = 0.55;

    /** Stone chunk thrown up by the impact. */
    private static final class Clod {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        int age;
        int life;
    }

    private final Entity user;
    /** Recent (yawOffset, pitchOffset) samples; index 0 is the current tick. */
    private final Deque<double[]> history = new ArrayDeque<>();
    private final Deque<Vec3> tipTrail = new ArrayDeque<>();
    private final List<Clod> clods = new ArrayList<>();

    private final int loadEnd;
    private final int sweepEnd;
    private final int launchEnd;
    private final int side;

    /** Visible fraction of the tail, 0 coiled → 1 fully out. */
    private float coil;
    /** 0 swung → 1 uncoiled (tail withdrawing). */
    private float unwind;
    /** How far the tail sits along its sweep arc, 0..1. */
    private float swing;
    /** Progress out along the lane, 0..1. */
    private float flight;
    private boolean wound;
    private boolean swinging;
    private boolean caught;
    private boolean settling;

    private Vec3 catchAt = Vec3.ZERO;
    private Vec3 laneDir = new Vec3(1, 0, 0);

    private Vec3[] spineCache;
    private int spineTick = -1;

    DragonTailFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.loadEnd = beat(LOAD_END);
        this.sweepEnd = beat(SWEEP_END);
        this.launchEnd = beat(LAUNCH_END);
        this.side = rnd.nextBoolean() ? 1 : -1;
    }

    private int beat(float fraction) {
        // Floors each beat boundary at tick 2, so short durations still give load a nonzero
        // divisor (load divides by loadEnd).
        return Math.max(2, Math.round(duration * fraction));
    }

    /* ---------------- what the move reads off the caster ---------------- */

    /** The body box the tail swings out of; a box around the source if the caster is gone. */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The tail's root: mid-body height, set back behind the centre. */
    private Vec3 root() {
        AABB box = body();
        Vec3 c = box.getCenter();
        return new Vec3(c.x, box.minY + box.getYsize() * 0.45, c.z)
                .subtract(dir.scale(box.getXsize() * 0.4));
    }

    private double jointLength() {
        return Math.max(0.42, body().getSize() * 0.38);
    }

    /** The lowest floor: target feet or caster feet. */
    private double floorY() {
        return Math.min(targetBox.minY, body().minY);
    }

    /* ---------------- the curl ---------------- */

    /** Joint direction: yaw turns from straight back toward the swing side, rise tilts it up. */
    private Vec3 jointDir(double yaw, double rise) {
        Vec3 back = dir.scale(-1);
        Vec3 lateral = aroundAim(0).scale(side);
        Vec3 flat = back.scale(Math.cos(yaw)).add(lateral.scale(Math.sin(yaw)));
        // Guards the normalize below: if back and lateral cancel to a zero vector, the flat
        // direction falls back to straight back.
        if (flat.lengthSqr() < 1.0E-6) {
            flat = back;
        }
        return flat.normalize().scale(Math.cos(rise)).add(0, Math.sin(rise), 0).normalize();
    }

    /** The swing sample driving joint {@code i}: root reads the newest, tip the lag. */
    private double[] angleFor(int i) {
        int want = i * WHIP_LAG;
        // Walks the history from the newest sample; joint i takes the sample at index i *
        // WHIP_LAG, e.g. joint 8 reads index 16, which is within HISTORY (22).
        int k = 0;
        for (double[] a : history) {
            if (k++ >= want) {
                return a;
            }
        }
        // With fewer samples than the lag (the first ticks), the joint falls back to the oldest
        // sample, or to the swing's start pose when the history is still empty.
        return history.isEmpty() ? new double[]{SWING_FROM, RISE_FROM} : history.peekLast();
    }

    /** Joint positions for the current tick (cached). */
    private Vec3[] spine() {
        if (spineCache != null && spineTick == age) {
            return spineCache;
        }
        Vec3[] pts = new Vec3[JOINTS + 1];
        double floor = floorY() + 0.12;
        pts[0] = root();
        double len = jointLength();
        for (int i = 0; i < JOINTS; i++) {
            double[] a = angleFor(i);
            // Each joint is 4.5% shorter than the one before it, so with 9 joints the last one is
            // 64% of the root length.
            Vec3 step = jointDir(a[0], a[1]).scale(len * (1.0 - i * 0.045));
            Vec3 next = pts[i].add(step);
            // the tail drags — it never draws through the floor
            pts[i + 1] = next.y < floor ? new Vec3(next.x, floor, next.z) : next;
        }
        spineCache = pts;
        spineTick = age;
        return pts;
    }

    /* ---------------- choreography ---------------- */

    @Override
    protected void onTick() {
        if (age <= loadEnd) {
            load();
        } else if (age <= sweepEnd) {
            sweep();
        } else if (age <= launchEnd) {
            launch();
        } else {
            settle();
        }

        // The pose is pushed after the beat has updated swing, so index 0 always holds this tick's
        // pose.
        double[] angle = {SWING_FROM + (SWING_TO - SWING_FROM) * swing,
                RISE_FROM + (RISE_TO - RISE_FROM) * swing};
        history.addFirst(angle);
        while (history.size() > HISTORY) {
            history.removeLast();
        }
        // Clears the cache so spine() rebuilds from the sample just added, even though age has not
        // moved since the last call this tick.
        spineTick = -1;
        Vec3[] pts = spine();
        // Tip positions are recorded newest first; the whip ribbon is drawn from this order.
        tipTrail.addFirst(pts[JOINTS]);
        while (tipTrail.size() > TIP_TRAIL) {
            tipTrail.removeLast();
        }
        advanceClods();
    }

    /** Beat 1: the tail coils out of the body; flecks gather along it. */
    private void load() {
        // The step is 1.4/loadEnd, so the tail is fully out at about 71% of the load beat rather
        // than on its last tick.
        coil = Math.min(1f, coil + 1.4f / loadEnd);
        gatherSelf(0.9f);
        if (!wound) {
            wound = true;
            sound(root(), SoundEvents.ENDER_DRAGON_GROWL, 0.65f, 0.8f);
            sound(root(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 0.7f);
        }
        if (age % 4 == 0) {
            sound(root(), SoundEvents.TUFF_BREAK, 0.35f, 1.0f + coil * 0.6f);
        }
        // flecks only on the part of the tail already out
        Vec3[] pts = spine();
        for (int i = 0; i < 3; i++) {
            int j = rnd.nextInt(JOINTS);
            // Skips joints past the coil fraction, so flecks only appear on joints that are drawn.
            if (j / (float) JOINTS > coil) {
                continue;
            }
            mote(pts[j].add(jitter(0.16)), jitter(0.03).add(0, 0.03, 0),
                    10, 0.05f * scale,
                    rnd.nextBoolean() ? VIOLET : SCALE_GOLD, WHITE, 0, 0.95f);
        }
    }

    /** Beat 2: the tail swings around; the tip kicks up dust. */
    private void sweep() {
        coil = 1f;
        // Span is floored at 3 ticks, so the sweep swing is never a one-tick jump and never
        // divides by zero.
        float span = Math.max(3, sweepEnd - loadEnd);
        // Example: loadEnd 29, sweepEnd 54 gives a span of 25, so swing rises 0.04 per tick.
        swing = Math.min(1f, (age - loadEnd) / span);
        if (!swinging) {
            swinging = true;
            swaySelf(1, span);
            sound(root(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.6f);
            sound(root(), SoundEvents.BREEZE_WHIRL, 0.75f, 0.7f);
        }
        if (age % 3 == 0) {
            sound(tipTrail.isEmpty() ? root() : tipTrail.getFirst(),
                    SoundEvents.TUFF_BREAK, 0.4f, 1.1f + swing * 0.6f);
        }

        // the tip trails a streak as it whips past
        Vec3 tip = tipTrail.isEmpty() ? root() : tipTrail.getFirst();
        for (int i = 0; i < 3; i++) {
            mote(tip.add(jitter(0.2)), jitter(0.06),
                    9, 0.06f * scale, VIOLET, WHITE, 0, 0.94f);
        }

        // dust off the floor while the swing is young
        if (swing < 0.5f && age % 2 == 0) {
            puff(new Vec3(tip.x, floorY() + 0.06, tip.z).add(jitter(0.2)),
                    jitter(0.03).add(0, 0.05, 0),
                    20, 0.30f, 0.045f, DUST, 0.34f);
        }
    }

    /** Beat 3: the impact, then the lane runs out from the impact point. */
    private void launch() {
        swing = 1f;
        if (!caught) {
            caught = true;
            // Latched once by the caught flag; the lane origin and direction stay fixed even if
            // the target moves afterwards.
            catchAt = impactPoint;
            // the lane runs mostly to the swing side, slightly forward
            laneDir = aroundAim(0).scale(side).add(dir.scale(0.25)).normalize();

            // CONTACT
            sound(catchAt, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.8f);
            sound(catchAt, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.6f);
            sound(catchAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.9f);
            sound(catchAt, SoundEvents.GRAVEL_BREAK, 0.55f, 0.7f);
            traumaNear(0.75f, 32);

            strikeTarget(1.4f, AbstractMoveFx.React.KNOCKDOWN);
            thrustSelf(0.0f);

            // spark burst at the impact point
            for (int i = 0; i < 28; i++) {
                Vec3 out = laneDir.scale(0.25 + rnd.nextDouble() * 0.45)
                        .add(jitter(0.16)).add(0, 0.10 + rnd.nextDouble() * 0.14, 0);
                mote(catchAt, out, 16 + rnd.nextInt(12), 0.07f * scale,
                        rnd.nextBoolean() ? VIOLET : WHITE, DEEP_VIOLET, 0.024f, 0.95f);
            }
            // stone thrown up along the start of the lane
            for (int i = 0; i < CLODS; i++) {
                Clod c = new Clod();
                double along = 0.2 + rnd.nextDouble() * 0.5;
                // Clods start between 7% and 24.5% of LANE_REACH (0.63 to 2.2 blocks) out along
                // the lane, plus jitter.
                c.pos = catchAt.add(laneDir.scale(LANE_REACH * along * 0.35)).add(jitter(0.3));
                // prev equals pos at spawn, so the first interpolated frame does not streak from
                // the origin.
                c.prev = c.pos;
                c.vel = laneDir.scale(0.16 + rnd.nextDouble() * 0.20)
                        .add(0, 0.14 + rnd.nextDouble() * 0.12, 0)
                        .add(jitter(0.04));
                c.size = (0.14f + rnd.nextFloat() * 0.12f) * scale;
                c.seed = rnd.nextLong();
                c.yaw = rnd.nextDouble() * Math.PI * 2;
                c.spin = (rnd.nextDouble() - 0.5) * 0.5;
                c.life = 22 + rnd.nextInt(12);
                clods.add(c);
            }
        }
        // Lane progress reaches 1 at about 83% of the launch beat; the divisor is floored at 4
        // ticks.
        flight = Math.min(1f, flight + 1.2f / Math.max(4, launchEnd - sweepEnd));
        if (age % 3 == 0) {
            sound(lanePoint(flight), SoundEvents.TUFF_BREAK, 0.4f, 1.0f + rnd.nextFloat() * 0.3f);
            puff(lanePoint(flight).add(jitter(0.3)), laneDir.scale(0.05).add(0, 0.05, 0),
                    26 + rnd.nextInt(10), 0.42f, 0.06f, DUST, 0.38f);
        }
    }

    /** Beat 4: the tail unwinds; dust settles along the lane. */
    private void settle() {
        if (!settling) {
            settling = true;
            swaySelf(1, 8.0f);
        }
        // Unwind gets the same 1.2/span pace, so the tail is withdrawn before the duration ends.
        unwind = Math.min(1f, unwind + 1.2f / Math.max(4, duration - launchEnd));
        coil = Math.max(0f, 1f - unwind);
        // Swing eases back by 0.03 per tick but is held at 0.55 or higher, so the tail does not
        // sweep all the way back to its start.
        swing = Math.max(0.55f, swing - 0.03f);

        // Dust only runs once the impact has happened, because catchAt and laneDir are set at
        // contact.
        if (caught && age % 4 == 0) {
            sound(root(), SoundEvents.SAND_FALL, 0.35f, 0.9f);
            puff(lanePoint(0.3 + rnd.nextDouble() * 0.6).add(jitter(0.5)),
                    new Vec3(0, 0.03, 0), 24, 0.34f, 0.04f, DARK_DUST, 0.24f);
        }
    }

    /** Point at 0..1 out along the lane: arc plus gravity sag, kept above the floor. */
    private Vec3 lanePoint(double p) {
        double q = Math.max(0, Math.min(1, p));
        // The arc peaks at the lane midpoint with a height of at least 1 block; for a 1.8-tall
        // target it is 3.96.
        double lift = Math.sin(q * Math.PI) * Math.max(1, targetBox.getYsize() * 2.2);
        Vec3 flat = catchAt.add(laneDir.scale(LANE_REACH * q));
        double floor = floorY() + 0.1;
        // The q squared sag drops the far end by 0.9; the floor clamp keeps every lane point at
        // least 0.1 above the lowest floor.
        return new Vec3(flat.x, Math.max(floor, catchAt.y + lift - (q * q) * 0.9), flat.z);
    }

    /** Clod flight: gravity and drag; removed at end of life or below the floor. */
    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            // Gravity of 0.032 per tick is applied before the 1.5% drag, so the drag also damps
            // the fall added this tick.
            c.vel = c.vel.add(0, -0.032, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // Age is incremented before the compare, so a clod lives exactly life ticks unless it
            // falls 0.3 below the floor first.
            if (++c.age >= c.life || c.pos.y < floorY() - 0.3) {
                it.remove();
            }
        }
    }

    /* ---------------- draw ---------------- */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] pts = spine();
        double len = jointLength();

        // The tail — one scute plate per visible joint.
        for (int i = 0; i < JOINTS; i++) {
            float along = i / (float) JOINTS;
            if (along > coil) {
                // Joints are ordered root to tip, so the first hidden joint ends the loop.
                break; // joints past the coil fraction are not out yet
            }
            Vec3 a = pts[i];
            Vec3 b = pts[i + 1];
            Vec3 tangent = b.subtract(a);
            if (tangent.lengthSqr() < 1.0E-6) {
                continue;
            }
            // The plate normal is perpendicular to both the segment and the aim side; if they are
            // parallel it falls back to world up.
            Vec3 up = tangent.normalize().cross(aroundAim(0));
            if (up.lengthSqr() < 1.0E-6) {
                up = new Vec3(0, 1, 0);
            }
            up = up.normalize();
            // scute plates tapering to the tip
            float w = (float) (len * 0.22 * (1.0 - along * 0.55));
            Vec3 mid = a.lerp(b, 0.5);
            FxGeometry.shard(buffer, cam, mid, mid.add(up.scale(w * 2.4)), w,
                    SCALE_GREEN, SCALE_GOLD, 0.7f * fade);
        }
        // violet cording spiralling around the visible part of the spine.
        // Skipped entirely once fully uncoiled.
        if (coil > 0.02f) {
            Vec3 prev = null;
            // The cord stops at coil times COIL_STEPS, while f still divides by the full
            // COIL_STEPS, so it only covers the part of the tail that is out.
            int steps = Math.max(2, Math.round(COIL_STEPS * coil));
            for (int k = 0; k <= steps; k++) {
                double f = k / (double) COIL_STEPS;
                Vec3 on = alongSpine(pts, f);
                // The lookahead is clamped below 1 so alongSpine does not index past the last
                // joint.
                Vec3 tangent = alongSpine(pts, Math.min(0.999, f + 0.04)).subtract(on);
                if (tangent.lengthSqr() < 1.0E-6) {
                    continue;
                }
                // The cross product with world up is zero for a vertical segment; aroundAim(0) is
                // the fallback frame.
                Vec3 u = tangent.normalize().cross(new Vec3(0, 1, 0));
                if (u.lengthSqr() < 1.0E-6) {
                    u = aroundAim(0);
                }
                u = u.normalize();
                Vec3 v = tangent.normalize().cross(u).normalize();
                double ang = f * COIL_TURNS * Math.PI * 2 + t * 0.18;
                double r = len * 0.34 * (1.0 - f * 0.6);
                Vec3 p = on.add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
                if (prev != null) {
                    FxGeometry.cylinder(buffer, cam, prev, p, 0.07f * scale, 0.07f * scale, 5,
                            VIOLET, WHITE, 0.55f * fade, 0.75f * fade);
                }
                prev = p;
            }
        }

        // The whip trail — a tapered streak behind the swung tip, until the impact.
        if (tipTrail.size() > 2 && swing > 0.02f && !caught) {
            Vec3[] trail = tipTrail.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail,
                    (float) len * 0.55f, 0.04f, VIOLET, DEEP_VIOLET, 0.55f * fade, 0);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail,
                    (float) len * 0.18f, 0.02f, WHITE, VIOLET, 0.7f * fade, 0);
        }

        // Impact: violet arc and growing ring, fading as the lane runs out.
        if (caught && flight < 1.0f) {
            // Arc and ring fade linearly as the lane runs out and are gone at flight 1.
            float hit = 1.0f - flight;
            FxGeometry.arc(buffer, cam, catchAt.x, catchAt.y, catchAt.z,
                    (float) Math.atan2(-laneDir.x, laneDir.z),
                    -1.1f, 1.1f, (float) (targetBox.getXsize() * 0.85), 0.35f * scale,
                    VIOLET, 0.55f * hit * fade, 14);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, catchAt,
                    (0.5f + flight * 2.2f) * scale, 0.18f * scale, WHITE, 0.5f * hit * fade, 24);
        }

        // Ribbon along the lane, as far as it has run out.
        if (flight > 0.04f) {
            int shown = Math.max(2, Math.round(LANE_POINTS * flight));
            Vec3[] path = new Vec3[shown];
            for (int i = 0; i < shown; i++) {
                // Points are spaced over LANE_POINTS - 1 intervals, so the ribbon covers exactly
                // the shown fraction of the lane.
                path[i] = lanePoint(i / (double) (LANE_POINTS - 1));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.26f * scale, 0.03f,
                    VIOLET, WHITE, 0.55f * fade, 0);
        }
    }

    /** Spine pose at fraction 0..1 along the joints. */
    private Vec3 alongSpine(Vec3[] pts, double f) {
        // Clamped below 1 so that i + 1 never goes past JOINTS; at f = 1 the result sits just
        // short of the tip.
        double x = Math.max(0, Math.min(0.9999, f)) * JOINTS;
        int i = (int) x;
        return pts[i].lerp(pts[i + 1], x - i);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark pass is skipped entirely while dying.
        if (dying) {
            return;
        }
        Vec3[] pts = spine();
        double len = jointLength();

        // The tail body: a tapered dark column along the spine.
        for (int i = 0; i < JOINTS; i++) {
            float r0 = (float) (len * 0.34 * (1.0 - (i / (double) JOINTS) * 0.85));
            float r1 = (float) (len * 0.34 * (1.0 - ((i + 1) / (double) JOINTS) * 0.85));
            FxGeometry.cylinder(fog, cam, pts[i], pts[i + 1], r0, r1, 7,
                    HIDE, DEEP_VIOLET, 0.92f * fade, 0.88f * fade);
        }

        if (flight > 0.04f) {
            // The lane made of stone: one boulder per lane point shown.
            float s = (float) (targetBox.getXsize() * 0.22);
            int shown = Math.max(1, Math.round(LANE_POINTS * flight));
            // The i < LANE_POINTS guard caps the boulder count even when rounding reaches the full
            // count.
            for (int i = 0; i < shown && i < LANE_POINTS; i++) {
                FxGeometry.boulder(fog, cam, lanePoint(i / (double) (LANE_POINTS - 1)),
                        s, s * 0.8f, s * 0.9f, 0.4f, 4471L + i * 53L, i * 0.7,
                        DUST, DARK_DUST, 0.85f * fade);
            }
            // A dark disc scuffed into the floor at the impact point.
            Vec3 scuff = catchAt;
            FxGeometry.disc(fog, cam, new Vec3(scuff.x, floorY() + 0.03, scuff.z),
                    new Vec3(0, 1, 0), (float) Math.max(0.8, targetBox.getXsize() * 0.9),
                    12, DARK_DUST, DUST, 0.55f * fade, 0.15f * fade);
        }

        // Flying clods: tumbling boulders, interpolated between ticks and fading with age.
        float pt = Math.max(0f, Math.min(1f, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            float left = 1f - c.age / (float) c.life;
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.82f, c.size * 0.9f, 0.38f,
                    c.seed, c.yaw + c.spin * pt, DUST, DARK_DUST, 0.85f * left * fade);
        }
    }
}
