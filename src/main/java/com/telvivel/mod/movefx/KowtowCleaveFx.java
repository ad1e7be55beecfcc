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
 * A cleaving strike drawn beside the wielder, in three acts.
 * <p>
 * Act I: a pair of blades is laid on the ground beside the wielder while a red line is
 * drawn from the wielder to the mark and a ring is struck around the mark.
 * <p>
 * Act II: the blades are raised, swing up over the wielder and fall in one stroke, a
 * crescent of light following the tip.
 * <p>
 * Act III: the mark is struck. Motes, ash and splinters are thrown, a stain spreads
 * under the mark and fades, and blood beads drip off the blade as it is taken apart.
 */
final class KowtowCleaveFx extends AbstractMoveFx {

    // ---- blade palette ----
    private static final int STEEL = 0xFF191B24;
    private static final int STEEL_SHEEN = 0xFF3C4354;
    private static final int STEEL_DEEP = 0xFF07080C;
    private static final int GOLD = 0xFFFFCB4A;
    private static final int GOLD_DEEP = 0xFF8A5E0B;
    private static final int RED = 0xFFFF2B2B;         // the line and the ring at the mark
    private static final int RED_DEEP = 0xFF7A0A10;
    private static final int STAIN = 0xFF14060A;       // the ash and the ground stain

    // ---- the choreography, in nominal beats of the full 54 ----
    private static final int NOMINAL = 54;
    private static final int BOW_END = 20;       // the blade is laid, the line drawn
    private static final int RISE_END = 28;      // the stroke begins
    private static final int SWING_TICKS = 5;    // top of the stroke to the landing
    private static final float CONTACT_P = 0.62f;
    private static final int CRESCENT_HOLD = 8;  // ticks the crescent lingers after the landing
    private static final int WIPE_START = 40;    // the blood beads start dripping
    private static final int MOVE_END = 54;

    // ---- the swing, in angles from straight up, positive toward the mark ----
    private static final double LAID_ANGLE = 1.5708;             // flat on the ground
    private static final double RAISE_ANGLE = -0.62;             // overhead, slightly behind
    private static final double FALL_ANGLE = 2.35;               // past flat, into the ground ahead
    private static final double SWING_TOP = 0.42;                // fraction of the stroke where it flips from rising to falling

    // how fast the lay-flat → upright handoff happens at raise
    private static final float LOCK_TICKS = 3f;

    // the laid blade's splay across the ground, off the aim line
    private static final double LAID_SPLAY = 0.34;

    // ---- geometry counts ----
    private static final int CRESCENT_SEGS = 12;
    private static final int BLADE_SECTIONS = 5;
    private static final int LINE_SEGS = 10;
    private static final int STAIN_SIDES = 30;

    // ---- splinters thrown from the mark's feet ----
    private static final int SPLINTERS = 14;
    private static final float SPLINTER_GRAVITY = 0.030f;

    // ---- the blood beads ----
    private static final int BEADS_PER_TICK = 2;
    private static final int MAX_BEADS = 18;

    /** Chevrons flown back along the line of the cut at impact. */
    private static final int SHOCK_CHEVRONS = 4;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * The wielder. Every effect anchors on its live box, so the move follows the user
     * as they move; without it the box falls back to one around {@link #source}.
     */
    private final Entity user;

    /**
     * One splinter. {@code prev} carries the last position so the shard can be
     * interpolated between ticks.
     */
    private static final class Splinter {
        Vec3 pos, prev, vel, axis;
        float len;
        float width;
        boolean resting;
    }

    /** One bead of blood dripping off the blade. */
    private static final class Bead {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
        int age;
        int life;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Bead> beads = new ArrayList<>();

    /** The ground's height, taken from the bottom of the target box. */
    private final double groundY;

    private final int bowEnd;
    private final int riseEnd;
    private final int swingTicks;
    private final int landAt;
    private final int contactTick;
    private final int wipeAt;
    private final int moveEnd;

    /** Flat direction from the source to the mark. */
    private Vec3 aimFlat = new Vec3(1, 0, 0);

    /** Horizontal perpendicular of {@link #aimFlat}. */
    private Vec3 lateral = new Vec3(0, 0, 1);

    /** The pivot and reach of the stroke, frozen at the landing. */
    private Vec3 cutPivot;
    private double cutReach;

    /** Impact flash, 1 → 0. */
    private float flash;

    /** Ground stain, 1 → 0 over the rest of the move. */
    private float stain;

    private boolean laid;
    private boolean risen;
    private boolean landed;

    /**
     * @param user  the wielder whose body the blades are anchored on; if it is null or
     *              removed, a box around {@code source} stands in for it.
     * @param scale the effect's scale, passed through to the base effect.
     */
    KowtowCleaveFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;

        // Each beat is scaled to the duration, then forced past the one before it so the acts keep
        // their order on short durations. For example, with a duration of 18, beat(20) gives 7 and
        // beat(28) gives 9, so riseEnd becomes max(11, 9) = 11.
        this.bowEnd = Math.max(6, beat(BOW_END));
        this.riseEnd = Math.max(bowEnd + 4, beat(RISE_END));
        this.swingTicks = Math.max(3, beat(SWING_TICKS));
        this.landAt = riseEnd + swingTicks;
        // Contact is fixed at about 78% of the way from the end of the bow to the landing. At the
        // swing's mapping that is past the top (0.42), on the falling half, not at the landing;
        // CONTACT_P is not read here.
        this.contactTick = bowEnd + Math.max(1, Math.round((landAt - bowEnd) * 0.7796f));
        this.wipeAt = Math.max(landAt + 4, beat(WIPE_START));
        this.moveEnd = Math.max(wipeAt + 10, beat(MOVE_END));

        reaim();
    }

    /** Scale a nominal beat to this move's duration. */
    private int beat(int nominal) {
        // Rounds nominal × duration / 54 and never returns less than 1. For example, with a
        // duration of 27, beat(20) = round(10) = 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    /** Smoothstep, so the motion eases. */
    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    // =================================================================================
    //  THE MARK
    // =================================================================================

    /** The mark's live visual box, or the stored target box on a miss or without an entity. */
    private AABB victimBox() {
        if (missed) return targetBox;
        Entity v = targetEntity();
        return v != null ? drawnBox(v) : targetBox;
    }

    private Vec3 victimCenter() {
        return victimBox().getCenter();
    }

    /** Feet of the mark, clamped to the ground so the ash never sinks below it. */
    private Vec3 victimFeet() {
        AABB b = victimBox();
        return new Vec3(b.getCenter().x, Math.max(groundY, b.minY), b.getCenter().z);
    }

    private void reaim() {
        Vec3 run = new Vec3(victimCenter().x - source.x, 0, victimCenter().z - source.z);
        // If the mark stands directly over the source, there is no horizontal run to normalize, so
        // +X is used as the aim.
        aimFlat = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        // lateral is the aim rotated 90° in the horizontal plane. side = -1 and side = 1 mirror
        // each other across it.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    // =================================================================================
    //  THE BLADE
    //
    //  Every length below is derived from the wielder's box.
    // =================================================================================

    /** The wielder's live box, or a box around the source if the wielder is gone. */
    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.3, 0.6), source.add(0.6, 0.5, 0.6));
    }

    private double userHeight() {
        return Math.max(1.0, body().getYsize());
    }

    /** Half the wielder's footprint — the offset that keeps the blade off their body. */
    private double userHalf() {
        AABB b = body();
        return Math.max(0.4, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** Length of the blade: about the wielder's height, never under 1.6. */
    private double bladeLen() {
        return Math.max(1.6, userHeight() * 1.05);
    }

    private Vec3 pivot() {
        AABB b = body();
        return new Vec3(b.getCenter().x, b.minY + userHeight() * 0.86, b.getCenter().z);
    }

    /** Where a laid blade's root lies on the ground, beside the wielder's current place. */
    private Vec3 laidRoot(int side) {
        Vec3 c = body().getCenter();
        // This height lifts the laid root by about a third of the blade's half-width plus a small
        // gap, so the laid blade rests just above the ground.
        return new Vec3(c.x, groundY + bladeLen() * 0.085 * 0.32 + 0.03, c.z)
                .add(aimFlat.scale(userHalf() * 0.55))
                .add(lateral.scale(userHalf() * 0.80 * side));
    }

    /** A laid blade's direction along the ground (toward the mark, splayed by side). */
    private Vec3 laidAxis(int side) {
        double a = -LAID_SPLAY * side;
        return aimFlat.scale(Math.cos(a)).add(lateral.scale(Math.sin(a))).normalize();
    }

    /** Stroke progress 0..1 from the end of the bow to the landing. */
    private float strokeP(float t) {
        if (t <= bowEnd) return 0f;
        return clamp01((t - bowEnd) / Math.max(1, landAt - bowEnd));
    }

    /**
     * The swing angle at stroke progress {@code q}: rises from {@link #LAID_ANGLE} to
     * {@link #RAISE_ANGLE} across the first {@link #SWING_TOP} of the stroke, then falls
     * to {@link #FALL_ANGLE}. Squared in both halves, so the motion speeds up away from
     * the top.
     */
    private double swingAngle(float q) {
        if (q <= SWING_TOP) {
            // k runs from 1 at q = 0 to 0 at the top, so the angle starts at LAID_ANGLE and eases
            // into RAISE_ANGLE. The squared term makes the motion slowest near the top.
            double k = (SWING_TOP - q) / SWING_TOP;
            return RAISE_ANGLE + (LAID_ANGLE - RAISE_ANGLE) * (k * k);
        }
        // On the falling half, k runs from 0 at the top to 1 at q = 1. For example, at q = 0.71, k
        // = 0.5, which gives -0.62 + 2.97 × 0.25 ≈ 0.12 rad.
        double k = (q - SWING_TOP) / (1.0 - SWING_TOP);
        return RAISE_ANGLE + (FALL_ANGLE - RAISE_ANGLE) * (k * k);
    }

    /** The blade's direction at stroke progress {@code q}, in the plane of up and the aim. */
    private Vec3 swingAxis(float q) {
        double a = swingAngle(q);
        // An angle of 0 points straight up and π/2 lies flat along the aim. FALL_ANGLE, at about
        // 2.35 rad, points below horizontal, and lift() stops any drawn point from going under the
        // ground.
        return UP.scale(Math.cos(a)).add(aimFlat.scale(Math.sin(a))).normalize();
    }

    /** Blade length plus a little clearance, along the swung axis. */
    private double reach() {
        return bladeLen() + userHalf() * 0.30;
    }

    /** How far the blade has been handed over from the laid pose, 0 → 1, across the raise. */
    private float lock(float t) {
        if (t <= bowEnd) return 0f;
        // The handoff lasts LOCK_TICKS real ticks, not a scaled beat, so it takes the same time
        // whatever the move's duration.
        return smooth((t - bowEnd) / LOCK_TICKS);
    }

    /** Act III's taking the blade apart, 0 → 1 from the wipe to the end of the move. */
    private float part(float t) {
        if (t <= wipeAt) return 0f;
        return smooth((t - wipeAt) / Math.max(1, moveEnd - wipeAt));
    }

    /**
     * The blade's pose (root, axis) at tick {@code t}, for one side. It is laid on the
     * ground for Act I, handed over to the swing during the raise, and finally slides
     * apart to either side, turning toward the aim.
     */
    private Vec3[] bladePose(float t, int side) {
        Vec3 laidR = laidRoot(side);
        Vec3 laidA = laidAxis(side);
        float k = lock(t);
        // While the lock is 0, the laid pose is returned unchanged. This skips the swing math for
        // the whole of Act I.
        if (k <= 0f) return new Vec3[]{laidR, laidA};

        Vec3 axis = swingAxis(strokeP(t));
        Vec3 held = pivot().add(lateral.scale(userHalf() * 0.30 * side * (1f - k)));
        float p = part(t);
        if (p > 0f) {
            // both halves slide down and out to their side, turning toward the aim
            Vec3 rest = pivot().subtract(UP.scale(userHeight() * 0.25 * p))
                    .add(lateral.scale(userHalf() * (0.30 + 0.90 * p) * side));
            Vec3 restAxis = swingAxis(1f).scale(1f - p).add(aimFlat.scale(p));
            // The blend of the swing axis and the aim can cancel out to zero length. When it does,
            // the aim is used so that normalize() never sees a zero vector.
            restAxis = restAxis.lengthSqr() < 1.0e-9 ? aimFlat : restAxis.normalize();
            return new Vec3[]{rest, restAxis};
        }
        // The root slides from its laid spot to the held pivot as the lock goes from 0 to 1. The
        // lateral offset on the held point shrinks to zero by the end of the handoff.
        Vec3 root = laidR.lerp(held, k);
        // the laid direction rotates up into the swing through the handoff
        Vec3 ax = laidA.scale(1f - k).add(axis.scale(k));
        // The same zero-length guard applies here, in case the laid axis and the swing axis point
        // in opposite directions.
        return new Vec3[]{root, ax.lengthSqr() < 1.0e-9 ? axis : ax.normalize()};
    }

    /** Raise a point to just above the ground so nothing is drawn below it. */
    private Vec3 lift(Vec3 at) {
        return at.y < groundY + 0.06 ? new Vec3(at.x, groundY + 0.06, at.z) : at;
    }

    // =================================================================================
    //  SIMULATION
    // =================================================================================

    @Override
    protected void onTick() {
        flash *= 0.82f;
        if (landed) {
            // The stain runs linearly from 1 at contact to 0 at moveEnd. The divisor is floored at
            // 1 so it never divides by zero when the two ticks meet.
            stain = Math.max(0f, 1f - (float) (age - contactTick) / Math.max(1, moveEnd - contactTick));
        }

        // The aim follows the mark until the blow lands.
        if (!landed) reaim();

        // ---- Act I: the blade is laid and the line drawn ----
        if (age == 1) {
            sound(source, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.85f, 0.55f);
            sound(source, SoundEvents.ANVIL_LAND, 0.55f, 0.50f);
        }
        if (age <= bowEnd) {
            braceSelf(0.95f);
            if (!laid && age >= 3) {
                laid = true;
                stompSelf(0f);
                // the blades hit the ground
                sound(laidRoot(-1), SoundEvents.NETHERITE_BLOCK_BREAK, 0.7f, 0.45f);
                sound(laidRoot(1), SoundEvents.CHAIN_HIT, 0.6f, 0.55f);
            }
            if (age % 7 == 0) {
                sound(body().getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.55f);
            }
            // motes rising along the line, moving from the wielder toward the mark as the bow goes on
            if (age % 2 == 0) {
                double k = clamp01(age / (float) bowEnd);
                Vec3 at = victimFeet().lerp(new Vec3(body().getCenter().x, groundY, body().getCenter().z), 1.0 - k);
                mote(new Vec3(at.x, groundY + 0.06, at.z).add(jitter(0.1)), new Vec3(0, 0.012, 0),
                        12 + rnd.nextInt(6), 0.04f, RED, RED_DEEP, -0.001f, 0.95f);
            }
            return;
        }

        // ---- Act II: the blade climbs and falls ----
        if (!risen) {
            risen = true;
            sound(pivot(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.0f, 0.75f);
            sound(pivot(), SoundEvents.CHAIN_HIT, 0.85f, 0.70f);
            sound(pivot(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.70f, 0.55f);
        }
        // motes shed along one blade while it rises
        if (age > bowEnd && age <= riseEnd) {
            braceSelf(0.9f);
            Vec3[] a = bladePose(age, -1);
            mote(a[0].add(a[1].scale(bladeLen() * rnd.nextDouble())).add(jitter(0.10)),
                    jitter(0.03), 9 + rnd.nextInt(5), 0.05f, RED, RED_DEEP, 0.004f, 0.93f);
            if (age == riseEnd) {
                crushSelf();
                sound(pivot(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.55f);
                sound(pivot(), SoundEvents.BREEZE_WHIRL, 0.75f, 0.85f);
            }
        }
        // motes shed off the tip during the fall
        if (age > riseEnd && age <= landAt) {
            Vec3 tip = lift(pivot().add(swingAxis(strokeP(age)).scale(reach())));
            for (int i = 0; i < 3; i++) {
                mote(tip.add(jitter(0.14)), jitter(0.05), 7 + rnd.nextInt(5), 0.06f,
                        RED, RED_DEEP, 0.006f, 0.92f);
            }
        }

        // ---- Act III, the cut: the blow lands ----
        if (age == contactTick && !landed) {
            landed = true;
            flash = 1f;
            stain = 1f;
            // freeze the cut geometry so the crescent and flash stop following the wielder
            cutPivot = pivot();
            cutReach = reach();
            strikeTarget(1.6f, React.CRUMPLE);
            traumaNear(0.85f, 38);

            sound(victimCenter(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.55f);
            sound(victimCenter(), SoundEvents.ANVIL_LAND, 0.95f, 0.50f);
            sound(victimCenter(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.9f, 0.45f);
            sound(victimCenter(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 0.50f);

            // the burst, thrown mostly sideways and up
            for (int i = 0; i < 34; i++) {
                Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2.0)
                        .add(UP.scale(0.10 + rnd.nextDouble() * 0.70))
                        .add(aimFlat.scale((rnd.nextDouble() - 0.4) * 1.2))
                        .normalize();
                mote(victimCenter().add(jitter(0.35)), out.scale(0.18 + rnd.nextDouble() * 0.34),
                        14 + rnd.nextInt(12), 0.07f, rnd.nextInt(4) == 0 ? GOLD : RED, RED_DEEP, 0.024f, 0.94f);
            }
            // the ash, settling at the mark's feet
            for (int i = 0; i < 10; i++) {
                puff(victimFeet().add(jitter(0.55)).add(0, 0.08, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.04)), 26 + rnd.nextInt(14),
                        0.42f, 0.055f, STAIN, 0.36f);
            }
            // the splinters, thrown out and falling back down
            for (int i = 0; i < SPLINTERS; i++) {
                Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2.0)
                        .add(aimFlat.scale((rnd.nextDouble() - 0.3) * 1.4)).normalize();
                throwSplinter(victimFeet().add(jitter(0.30)).add(0, 0.10, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.24).add(0, 0.18 + rnd.nextDouble() * 0.18, 0));
            }
        }

        // ---- Act III, the wipe: the blade comes apart and drips blood ----
        if (age == wipeAt) {
            sound(pivot(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.7f, 1.05f);
            sound(pivot(), SoundEvents.CHAIN_HIT, 0.55f, 1.25f);
        }
        // Beads stop 8 ticks before the end. Their life is 8 to 13 ticks, so most of them have
        // fallen or faded by the time the move ends.
        if (age > wipeAt && age < moveEnd - 8) {
            // The list-size check caps live beads at MAX_BEADS. When the list is full, new beads
            // are skipped for that tick rather than replacing older ones.
            for (int i = 0; i < BEADS_PER_TICK && beads.size() < MAX_BEADS; i++) {
                int side = rnd.nextBoolean() ? -1 : 1;
                Vec3[] pose = bladePose(age, side);
                double k = 0.35 + rnd.nextDouble() * 0.65;
                shedBead(pose[0].add(pose[1].scale(bladeLen() * k)).add(jitter(0.06)));
            }
            if (age % 5 == 0) {
                sound(pivot(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.65f);
            }
        }
        if (age == moveEnd - 2) {
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.75f, 0.60f);
        }

        // Splinters and beads advance after this tick's spawns, so a new one takes its first step
        // on the same tick it is created.
        advanceSplinters();
        advanceBeads();
    }

    /** Throw one splinter, flying and falling under gravity. */
    private void throwSplinter(Vec3 at, Vec3 vel) {
        Splinter s = new Splinter();
        s.pos = at;
        s.prev = at;
        s.vel = vel;
        s.axis = vel.lengthSqr() < 1.0e-6 ? UP : vel.normalize();
        s.len = (float) (userHeight() * (0.10 + rnd.nextDouble() * 0.12));
        s.width = s.len * (0.16f + rnd.nextFloat() * 0.10f);
        splinters.add(s);
    }

    private void advanceSplinters() {
        for (Splinter s : splinters) {
            if (s.resting) continue;
            s.prev = s.pos;
            s.vel = s.vel.subtract(0, SPLINTER_GRAVITY, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            s.axis = s.axis.add(jitter(0.12)).normalize();
            // A splinter comes to rest at its own width above the ground. After that,
            // advanceSplinters skips it, so its position and axis stay fixed.
            if (s.pos.y <= groundY + s.width) {
                s.pos = new Vec3(s.pos.x, groundY + s.width, s.pos.z);
                s.resting = true;
                // lie nearly flat, keeping the heading they fell with
                s.axis = new Vec3(s.axis.x, 0.08, s.axis.z).normalize();
            }
        }
    }

    /** Start one bead of blood dripping from a point on the blade. */
    private void shedBead(Vec3 at) {
        Bead b = new Bead();
        b.pos = at;
        b.prev = at;
        b.vel = new Vec3(0, -0.03, 0).add(jitter(0.015));
        b.size = 0.07f + rnd.nextFloat() * 0.05f;
        b.life = 8 + rnd.nextInt(6);
        beads.add(b);
    }

    private void advanceBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            b.prev = b.pos;
            // falls under gravity with slight drag; removed when old or near the ground
            b.vel = b.vel.add(0, -0.020, 0).scale(0.99);
            b.pos = b.pos.add(b.vel);
            b.age++;
            // Beads are removed through the iterator, which is the safe way to remove while
            // iterating. A bead goes when its life runs out or when it comes within 0.12 of the
            // ground.
            if (b.age >= b.life || b.pos.y <= groundY + 0.12) it.remove();
        }
    }

    // =================================================================================
    //  RENDERING
    // =================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderMeasure(buffer, cam, t);
        renderEdges(buffer, cam, camLeft, camUp, t);
        renderCrescent(buffer, cam, camLeft, camUp, t);
        renderBeads(buffer, cam, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The red line on the ground from the wielder to the mark, growing across the bow,
     * and the ring around the mark once the line has reached it.
     */
    private void renderMeasure(VertexConsumer buffer, Vec3 cam, float t) {
        // The line lingers for 4 ticks after the bow and fades out linearly over that time.
        if (t > bowEnd + 4) return;
        float grow = clamp01(t / bowEnd);
        float a = (t <= bowEnd ? 1f : Math.max(0f, 1f - (t - bowEnd) / 4f)) * fade;
        if (a <= 0.02f) return;

        AABB b = body();
        Vec3 from = new Vec3(b.getCenter().x, groundY + 0.045, b.getCenter().z);
        Vec3 to = new Vec3(victimFeet().x, groundY + 0.045, victimFeet().z);

        // the line itself: a band, deep red at its edges, brighter toward the mark
        double w = 0.13;
        for (int i = 0; i < LINE_SEGS; i++) {
            double k0 = (i / (double) LINE_SEGS) * grow;
            double k1 = ((i + 1) / (double) LINE_SEGS) * grow;
            Vec3 p0 = from.lerp(to, k0);
            Vec3 p1 = from.lerp(to, k1);
            float a0 = a * (0.35f + 0.45f * (float) k0);
            float a1 = a * (0.35f + 0.45f * (float) k1);
            Vec3 l0 = p0.subtract(lateral.scale(w)), r0 = p0.add(lateral.scale(w));
            Vec3 l1 = p1.subtract(lateral.scale(w)), r1 = p1.add(lateral.scale(w));
            FxGeometry.quadShaded(buffer, cam,
                    l0.x, l0.y, l0.z, RED_DEEP, a0 * 0.4f,
                    r0.x, r0.y, r0.z, RED, a0,
                    r1.x, r1.y, r1.z, RED, a1,
                    l1.x, l1.y, l1.z, RED_DEEP, a1 * 0.4f);
        }
        // the ring at the mark once the line has reached it
        if (grow >= 0.98f) {
            FxGeometry.ring(buffer, cam, to.x, groundY + 0.05, to.z, (float) Math.max(0.5, victimBox().getSize() * 0.45),
                    0.10f, RED, 0.45f * a, 26);
        }
    }

    /** Every live blade's lit crest and red edge. */
    private void renderEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = lock(t);
        float wipe = part(t);
        for (int side = -1; side <= 1; side += 2) {
            // once fully handed over and before the wipe, the pair is drawn as one blade
            if (k >= 0.99f && wipe <= 0f && side > 0) continue;
            Vec3[] pose = bladePose(t, side);
            Vec3 root = pose[0], ax = pose[1];
            double len = bladeLen();
            Vec3 tip = lift(root.add(ax.scale(len)));
            Vec3 wide = bladeWide(ax, t);
            Vec3 flat = ax.cross(wide).normalize();
            // half-width of the blade, doubled while the pair is drawn as one
            float half = (float) (len * 0.085) * (k >= 0.99f && wipe <= 0f ? 2f : 1f);
            float relit = wipe <= 0f ? 1f : clamp01(wipe * 1.6f);

            // the gold crest along the spine
            Vec3 crestA = root.add(flat.scale(half * 0.9)).add(ax.scale(len * 0.06));
            Vec3 crestB = root.add(flat.scale(half * 0.9)).add(ax.scale(len * 0.92 * relit));
            FxGeometry.cylinder(buffer, cam, lift(crestA), lift(crestB), half * 0.20f, half * 0.12f,
                    5, GOLD_DEEP, GOLD, 0.75f * fade, 0.95f * fade);

            // the red edge, shrinking toward the tip as the wipe goes on
            Vec3 edgeOut = k <= 0f ? wide.scale(-side) : flat.scale(-1.0);
            float bleed = wipe <= 0f ? 1f : Math.max(0f, 1f - wipe * 1.3f);
            if (bleed > 0.02f) {
                Vec3 edgeA = root.add(edgeOut.scale(half * 0.9)).add(ax.scale(len * (1f - bleed) * 0.9));
                Vec3 edgeB = tip.add(edgeOut.scale(half * 0.25));
                FxGeometry.segment(buffer, cam, camLeft, camUp, lift(edgeA), edgeB, half * 0.55f,
                        RED_DEEP, 0.35f * bleed * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, lift(edgeA), edgeB, half * 0.18f,
                        RED, 0.90f * bleed * fade);
            }
        }
    }

    /** The axis a blade's flat lies across at tick {@code t}, for extruding it. */
    private Vec3 bladeWide(Vec3 ax, float t) {
        // A laid blade is extruded across the horizontal plane, while a raised blade is extruded
        // along the lateral axis. The fallback cross products cover axes that line up with those
        // references, and aimFlat is the last resort.
        Vec3 w = lock(t) <= 0f ? UP.cross(ax) : ax.cross(lateral);
        if (w.lengthSqr() < 1.0e-6) w = ax.cross(UP);
        if (w.lengthSqr() < 1.0e-6) w = ax.cross(lateral);
        return w.lengthSqr() < 1.0e-6 ? aimFlat : w.normalize();
    }

    /**
     * The crescent: the sweep of the falling blade from the top of the stroke, drawn as
     * a fan between an inner and outer edge, then left standing over the cut while it fades.
     */
    private void renderCrescent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float q = strokeP(t);
        // The crescent starts only just after the top of the stroke, so a sweep of zero length is
        // never drawn.
        if (q <= SWING_TOP + 0.02f) return;
        float hold = t <= landAt ? 1f : Math.max(0f, 1f - (t - landAt) / (float) CRESCENT_HOLD);
        if (hold <= 0.02f) return;

        // where the blade has swung through, outer edge and inner edge
        Vec3 pv = landed && cutPivot != null ? cutPivot : pivot();
        double rch = landed ? cutReach : reach();
        Vec3[] outer = new Vec3[CRESCENT_SEGS + 1];
        Vec3[] inner = new Vec3[CRESCENT_SEGS + 1];
        for (int i = 0; i <= CRESCENT_SEGS; i++) {
            double u = i / (double) CRESCENT_SEGS;
            // Each segment samples the swing from the top up to the current progress, so the fan
            // covers exactly the arc that has been swept so far.
            double a = swingAngle((float) (SWING_TOP + (q - SWING_TOP) * u));
            Vec3 ax = UP.scale(Math.cos(a)).add(aimFlat.scale(Math.sin(a))).normalize();
            outer[i] = lift(pv.add(ax.scale(rch)));
            inner[i] = lift(pv.add(ax.scale(rch * 0.52)));
        }

        // the band between them, fainter toward the inner edge and the trailing end
        for (int i = 0; i < CRESCENT_SEGS; i++) {
            float k0 = i / (float) CRESCENT_SEGS, k1 = (i + 1) / (float) CRESCENT_SEGS;
            float a0 = 0.55f * hold * fade * (0.30f + 0.70f * k0);
            float a1 = 0.55f * hold * fade * (0.30f + 0.70f * k1);
            FxGeometry.quadShaded(buffer, cam,
                    inner[i].x, inner[i].y, inner[i].z, RED_DEEP, a0 * 0.25f,
                    outer[i].x, outer[i].y, outer[i].z, RED, a0,
                    outer[i + 1].x, outer[i + 1].y, outer[i + 1].z, RED, a1,
                    inner[i + 1].x, inner[i + 1].y, inner[i + 1].z, RED_DEEP, a1 * 0.25f);
        }
        // the bright outer curve
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, outer, (float) (rch * 0.020), (float) (rch * 0.050),
                RED_DEEP, RED, 0.55f * hold * fade, 0.95f * hold * fade);
    }

    /** Every bead of blood, interpolated between ticks. */
    private void renderBeads(VertexConsumer buffer, Vec3 cam, float t) {
        // pt is the fraction of a tick since the last update. It is clamped to [0, 1] so the
        // interpolation never overshoots the current position.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Bead b : beads) {
            float a = (1f - b.age / (float) b.life) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = b.prev.lerp(b.pos, pt);
            FxGeometry.sphereBand(buffer, cam, at, UP, b.size, -1.5708f, 1.5708f,
                    2, 7, RED_DEEP, RED, 0.85f * a, 0.65f * a);
        }
    }

    /**
     * The flash on the cut: chevrons thrown back toward the pivot, a four-pointed star
     * at the mark, and an arc around the mark that widens as the flash fades.
     */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) return;
        Vec3 at = victimCenter();
        Vec3 pv = landed && cutPivot != null ? cutPivot : pivot();
        Vec3 back = pv.subtract(at);
        // If the pivot and the mark coincide, the chevrons are thrown straight up instead.
        back = back.lengthSqr() < 1.0e-6 ? UP : back.normalize();
        double run = (landed ? cutReach : reach()) * 0.55;

        // chevrons thrown back along the line the blade came in, climbing as the flash fades
        float climb = 1f - flash;
        for (int i = 0; i < SHOCK_CHEVRONS; i++) {
            double k = (i + 1) / (double) SHOCK_CHEVRONS;
            // The chevrons are spaced evenly along the line back to the pivot. The spread grows
            // from 35% to 100% of the run as the flash decays.
            Vec3 apex = lift(at.add(back.scale(run * k * (0.35 + 0.65 * climb))));
            double arm = bladeLen() * 0.22 * (1 - k * 0.45);
            float a = 0.90f * flash * fade * (1f - (float) k * 0.5f);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 wing = lift(apex.add(lateral.scale(arm * side)).add(back.scale(arm * 0.55)));
                FxGeometry.cylinder(buffer, cam, apex, wing, (float) (arm * 0.10), 0f,
                        5, GOLD, RED, a, 0f);
            }
        }
        // the impact itself, as a star
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                0.28f * flash, 0.08f, 4, GOLD, RED, 0.28f * flash * fade, t * 0.12f);
        // the widening arc around the mark
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, at, (float) (victimBox().getSize() * (0.6 + (1f - flash) * 1.8)),
                0.16f, RED, 0.50f * flash * fade, 22, 0.08, Math.PI - 0.08);
    }

    // =================================================================================
    //  THE FOG LAYER
    //
    //  The steel bodies of the blades, the ground stain and the splinters.
    // =================================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = lock(t);
        float wipe = part(t);

        // the steel of each blade; the pair is drawn as one while fully handed over
        for (int side = -1; side <= 1; side += 2) {
            if (k >= 0.99f && wipe <= 0f && side > 0) continue;
            Vec3[] pose = bladePose(t, side);
            Vec3 ax = pose[1];
            Vec3 wide = bladeWide(ax, t);
            Vec3 flat = ax.cross(wide).normalize();
            float half = (float) (bladeLen() * 0.085) * (k >= 0.99f && wipe <= 0f ? 2f : 1f);
            steelRun(fog, cam, pose[0], ax, wide, flat, bladeLen(), half, half * 0.32f,
                    0.94f * fade);
        }

        renderStain(fog, cam, t);

        // the splinters, interpolated while in flight
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Splinter s : splinters) {
            // Resting splinters are drawn at their stored position. Their prev value is the last
            // position in flight, and interpolating from it would make them jitter.
            Vec3 at = s.resting ? s.pos : s.prev.lerp(s.pos, pt);
            FxGeometry.shard(fog, cam, at, at.add(s.axis.scale(s.len)), s.width,
                    STEEL_DEEP, STEEL, 0.85f * fade);
        }
    }

    /** The stain under the mark after the cut: a dark disc with a darker rim, fading out. */
    private void renderStain(VertexConsumer fog, Vec3 cam, float t) {
        if (stain <= 0.02f || !landed) return;
        float spread = 1f - stain;
        Vec3 at = victimFeet();
        // it spreads out from under the mark as it fades
        float r = (float) (Math.max(1.0, victimBox().getSize()) * (0.70 + spread * 2.40));
        FxGeometry.disc(fog, cam, new Vec3(at.x, groundY + 0.03, at.z), UP, r, STAIN_SIDES,
                STAIN, STAIN, 0.55f * stain * fade, 0f);
        // the rim
        FxGeometry.ring(fog, cam, at.x, groundY + 0.04, at.z, r * 1.06f, r * 0.16f,
                STEEL_DEEP, 0.45f * stain * fade, STAIN_SIDES);
    }

    /**
     * One blade from root to point as a run of four-sided sections; the last fifth
     * tapers down to the tip.
     */
    private void steelRun(VertexConsumer fog, Vec3 cam, Vec3 root, Vec3 ax, Vec3 wide, Vec3 flat,
                          double len, float half, float thick, float alpha) {
        Vec3 prev = lift(root);
        // The first section begins at 75% of the width and thickness, so the blade widens just
        // past the root.
        float pw = half * 0.75f, pt = thick * 0.75f;
        for (int i = 1; i <= BLADE_SECTIONS; i++) {
            double k = i / (double) BLADE_SECTIONS;
            Vec3 at = lift(root.add(ax.scale(len * k)));
            // Sections up to 80% of the length keep full width. After that, the width tapers
            // linearly down to 6% at the tip, so the tip never collapses to zero width.
            float taper = k <= 0.80 ? 1f : (float) Math.max(0.06, 1.0 - ((k - 0.80) / 0.20));
            float w = half * taper, th = thick * taper;
            Vec3[] ca = {prev.add(wide.scale(pw)), prev.add(flat.scale(pt)), prev.subtract(wide.scale(pw)), prev.subtract(flat.scale(pt))};
            Vec3[] cb = {at.add(wide.scale(w)), at.add(flat.scale(th)), at.subtract(wide.scale(w)), at.subtract(flat.scale(th))};
            for (int f = 0; f < 4; f++) {
                // Each of the four faces joins a pair of neighbouring corners on the previous
                // section to the matching pair on this section, wrapping from corner 3 back to
                // corner 0.
                Vec3 p0 = ca[f], p1 = ca[(f + 1) % 4], q1 = cb[(f + 1) % 4], q0 = cb[f];
                int c = (f % 2 == 0) ? FxGeometry.lerpColor(STEEL_DEEP, STEEL_SHEEN, 0.55f)
                        : FxGeometry.lerpColor(STEEL_DEEP, STEEL, 0.75f);
                FxGeometry.quadFace(fog, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                        q1.x, q1.y, q1.z, q0.x, q0.y, q0.z, c, alpha);
            }
            prev = at;
            pw = w;
            pt = th;
        }
    }

}
