package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Recycle — a ring of ashen remains is scattered on the floor around the caster,
 * each point is lifted along a spiralling arc into the caster's hand, where the
 * gathered points knit into a golden knot that is finally released with a flash.
 */
final class RecycleFx extends AbstractSelfFx {

    // ── palette ───────────────────────────────────────────────────────────────
    private static final int GOLD        = 0xFFFFC53A;
    private static final int GOLD_DEEP   = 0xFFB4741A;
    private static final int WHITE_CORE  = 0xFFFFF8DC; // warm parchment for the hottest pixel
    private static final int PALE_TRAIL  = 0xFFFFE9A8; // warm cream trail fringe
    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int SPENT       = 0xFF6B6357; // ashen dust for inert remains

    // ── timeline (nominal slot layout, scaled into actual duration) ──────────
    /** Authored nominal total in ticks. */
    private static final int    NOMINAL_TICKS = 46;
    /** Nominal tick at which the remains phase ends. */
    private static final int    REMAINS_PER_POINT = 10;
    /** Nominal tick at which the gather phase ends. */
    private static final int    GATHER_NOMINAL = 26;
    /** Nominal tick when the knot reaches full formation. */
    private static final int    KNOT_NOMINAL = 38;
    /** Nominal tick the knot is released. */
    private static final int    RETURN_NOMINAL = 43;
    /** Number of scattered remains points. */
    private static final int    REMAINS = 14;

    // ── geometry constants ────────────────────────────────────────────────────
    /** Gather field spans this many body-heights. */
    private static final double FIELD_SPAN     = 2.1;
    /** Per-point in-flight arc swing range (rad) — drives the spiral of the lift. */
    private static final double GATHER_SWING   = 1.6;
    /** Vertical bow of the lift arc, in reach-units. */
    private static final double GATHER_BOW     = 0.22;
    /** Hover height above the floor for decals. */
    private static final double DECAL_LIFT     = 0.05;

    /** Knot facet beam count. */
    private static final int KNOT_FACETS    = 5;
    /** Knot hoop count. */
    private static final int KNOT_HOOPS     = 3;
    /** Floor-ring radius sample count. */
    private static final int FLOOR_SEGMENTS = 26;
    /** Knot radius in reach-units. */
    private static final double KNOT_RADIUS = 0.085;
    /** Knot held off the palm, along the arm, in reach-units. */
    private static final double KNOT_CLEAR  = 0.12;
    /** Forward offset from the mouth when no main-hand position is available, in reach-units. */
    private static final double MOUTH_REACH = 0.14;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private record Remain(double bearing, double radius, int lift, double swing) {}

    /** Per-point bearing, radius, lift tick and swing. */
    private final Remain[] remains = new Remain[REMAINS];
    /** Settled position of each remain (computed once on first tick, world-anchored). */
    private final Vec3[] restOn = new Vec3[REMAINS];
    private final Vec3 forward;

    private boolean surveyed;
    /** Caster ground, reference for bearings and reach. */
    private Vec3 origin = Vec3.ZERO;
    /** Gather field radius, world units. */
    private double span;

    /** Resolved phase boundaries, in ticks (each clamped to actual duration). */
    private final int remainsEnd, gatherEnd, knitEnd, returnTick;
    /** Knot formation flash + return flash, decayed in onTick. */
    private float knitFlash;
    private float returnFlash;

    private float memoT = Float.NaN;
    private net.minecraft.world.phys.AABB memoBox;
    private double memoReach, memoGirth;

    RecycleFx(net.minecraft.world.entity.Entity user, Vec3 feet, float scale, int effDur) {
        super(user, feet, scale, effDur);
        this.forward = facingOf(user);

        // Scale the nominal timeline into the resolved duration, preserving order.
        this.remainsEnd  = Math.max(3, Math.min(duration - REMAINS, beat(REMAINS_PER_POINT)));
        this.gatherEnd   = Math.max(remainsEnd + 6, Math.min(duration - 8, beat(GATHER_NOMINAL)));
        this.knitEnd     = Math.max(gatherEnd + 4, Math.min(duration - 4, beat(KNOT_NOMINAL)));
        // Here the lower bound is applied last and the upper bound wins, so the release tick is
        // never later than duration - 2, even if that falls at or before knitEnd.
        this.returnTick  = Math.min(duration - 2, Math.max(knitEnd + 1, beat(RETURN_NOMINAL)));

        int spreadTicks = Math.max(1, gatherEnd - remainsEnd);
        for (int i = 0; i < REMAINS; i++) {
            //  Evenly spaced bearings around the caster with a little random per-point jitter.
            double brg = 2.0 * Math.PI / REMAINS * i + (rnd.nextDouble() - 0.5) * 0.35;
            double r   = 0.35 + rnd.nextDouble() * 0.65;
            // Lift ticks are spread evenly over the gather span. With remainsEnd 10 and gatherEnd
            // 26, spreadTicks is 16, so point 7 lifts at tick 18.
            int    lift = remainsEnd + Math.round(spreadTicks * i / (float) REMAINS);
            double swg  = (rnd.nextDouble() - 0.5) * GATHER_SWING;
            remains[i] = new Remain(brg, r, lift, swg);
        }
    }

    private int beat(int nominal) {
        //  Rounded, not truncated.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ── geometry helpers ──

    private static Vec3 facingOf(net.minecraft.world.entity.Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // A zero-length heading falls back to +X, so normalize is never called on a zero vector.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static float clamp01(float f) { return f < 0f ? 0f : Math.min(1f, f); }

    private static float ease(float t) {
        float s = clamp01(t);
        // This is a smoothstep curve with zero slope at both ends. For example, ease(0.5) is 0.5
        // and ease(0.25) is 0.15625.
        return s * s * (3f - 2f * s);
    }

    private void frameAt(float t) {
        // The box, reach and girth are cached per frame time. Repeated calls to reach, girth and
        // drawn within one tick or frame reuse the result instead of requerying the pose.
        if (t == memoT) return;
        memoT = t;
        var posed = posedTargetBox();
        memoBox = posed != null ? posed : body();
        // Reach is the largest box extent, so effect sizes track the longest dimension of the
        // caster.
        memoReach = Math.max(memoBox.getYsize(), Math.max(memoBox.getXsize(), memoBox.getZsize()));
        memoGirth = Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5;
    }

    private net.minecraft.world.phys.AABB drawn(float t)  { frameAt(t); return memoBox; }
    private double reach(float t)                          { frameAt(t); return memoReach; }
    private double girth(float t)                          { frameAt(t); return memoGirth; }

    private void survey() {
        // This runs once only. Rest spots and origin are fixed to the world at the first tick and
        // do not follow the caster afterward.
        if (surveyed) return;
        surveyed = true;
        origin = casterGround();
        // The field radius uses reach from the first survey. For example, a body reach of 1.8
        // gives a span of 3.78, and each point sits at 0.35 to 1.0 of that.
        span = reach(age) * FIELD_SPAN;
        for (int i = 0; i < REMAINS; i++) {
            Remain p = remains[i];
            double x = origin.x + Math.cos(p.bearing()) * span * p.radius();
            double z = origin.z + Math.sin(p.bearing()) * span * p.radius();
            restOn[i] = new Vec3(x, surfaceUnder(x, z, origin.y) + DECAL_LIFT, z);
        }
    }

    /**
     *  World position of the caster's main-hand grip, or a point just in front of
     *  the mouth when no main-hand position is available.
     */
    private Vec3 grip(float t) {
        Vec3 h = mainHand(null);
        // Without a main-hand position, the grip falls back to a point in front of the mouth along
        // the stored facing.
        return h != null ? h : mouth().add(forward.scale(reach(t) * MOUTH_REACH));
    }

    /**
     *  Centroid of the knot — held just off the grip, pushed outward from the body centre.
     */
    private Vec3 hand(float t) {
        Vec3 g = grip(t);
        Vec3 out = g.subtract(drawn(t).getCenter());
        // When the grip coincides with the body centre, the axis falls back to straight up so the
        // knot still has a direction.
        Vec3 axis = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
        return g.add(axis.scale(reach(t) * KNOT_CLEAR));
    }

    /** Unit axis from the body centre to the knot. */
    private Vec3 armAxis(float t) {
        Vec3 out = hand(t).subtract(drawn(t).getCenter());
        return out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
    }

    /**
     *  Per-point in-flight position. The point is lerped from its rest spot onto the
     *  hand; its offset from the field centre is rotated around the vertical axis to
     *  give a slight spiral.
     */
    private Vec3 pointAt(int idx, float t) {
        Remain p = remains[idx];
        // Progress depends only on the per-point lift tick and the fixed 13-tick flight. A point
        // lifting at tick 18 reaches the hand at tick 31.
        float lt = (t - p.lift()) / GATHER_PER_POINT;
        float k = clamp01(lt);
        Vec3 start = restOn[idx];
        // Before its lift, a point stays at its rest spot, and that is also the result for any
        // time earlier than the lift tick.
        if (k <= 0f) return start;
        float u = k * k;                       // accelerating approach
        Vec3 dest = hand(t);
        Vec3 at   = start.lerp(dest, u);
        //  Spiral swing — zero at the floor and in the hand, strongest mid-flight.
        double sw  = p.swing() * (1f - u) * u * 4.0;
        double cs  = Math.cos(sw), si = Math.sin(sw);
        // The rotation is about the vertical line through origin, so the height comes only from
        // the lerp and the arc added below.
        Vec3 rel   = at.subtract(new Vec3(origin.x, at.y, origin.z));
        Vec3 rot   = new Vec3(rel.x * cs - rel.z * si, 0.0, rel.x * si + rel.z * cs);
        Vec3 spun  = new Vec3(origin.x + rot.x, at.y, origin.z + rot.z);
        //  Vertical arc over the straight chord.
        return new Vec3(spun.x, spun.y + Math.sin(k * Math.PI) * reach(t) * GATHER_BOW, spun.z);
    }

    /**
     *  Per-point gather duration: ticks a point spends travelling from the floor to the hand.
     */
    private static final float GATHER_PER_POINT = 13f;

    /** Knot-formation progress, 0 at the gather boundary, 1 once formed. */
    private float knot(float t) {
        // The denominator floor of 2 keeps the division away from zero when the two boundaries are
        // adjacent.
        return clamp01((t - gatherEnd) / (float) Math.max(2, knitEnd - gatherEnd));
    }

    /** Return progress, 0 at release, 1 at the end of the effect. */
    private float closing(float t) {
        // The floor of 2 keeps closing defined even when returnTick reaches duration - 2 or later.
        return clamp01((t - returnTick) / (float) Math.max(2, duration - returnTick));
    }

    // ── simulation ────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // Survey must run before anything reads origin, restOn or span. The renderer skips drawing
        // until it has run.
        survey();

        if (age == 1) {
            sound(origin, SoundEvents.SAND_STEP, 0.32f, 0.95f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.32f, 1.05f);
        }

        // Each tick runs exactly one phase. A tick equal to a boundary belongs to the earlier
        // phase.
        if (age <= remainsEnd)         remainsAct();
        else if (age <= gatherEnd)     gatherAct();
        else if (age <= knitEnd)       knitAct();
        else                           returnAct();

        // The flashes decay each tick after being set to 1 by their trigger. After 10 ticks the
        // knit flash is about 0.22.
        knitFlash   *= 0.86f;
        returnFlash *= 0.84f;
    }

    /** Remains phase: ashen dust puffs cycling over the resting points. */
    private void remainsAct() {
        // One rest spot is visited per tick, cycling through all 14 points in turn.
        int idx = age % REMAINS;
        Vec3 at = restOn[idx];
        puff(at, new Vec3(0,0.02,0).add(jitter(0.01)),
                16 + rnd.nextInt(8), (float) (reach(age) * 0.07), 0.014f, SPENT, 0.16f, 0.0022f, 0.93f);
        // The sound pitch rises from 1.2 toward 1.55 as the remains phase ends.
        if ((age % 3) == 0) sound(at, SoundEvents.SAND_STEP, 0.16f, 1.2f + age / (float) remainsEnd * 0.35f);
    }

    /** Gather phase: points lift off one by one and fly to the hand. */
    private void gatherAct() {
        gatherSelf(clamp01((age - remainsEnd) / (float) Math.max(2, gatherEnd - remainsEnd)));

        //  Pickup sound and a small dust scatter as each point leaves the floor.
        for (int i = 0; i < REMAINS; i++) {
            // Only points whose lift tick falls inside the gather window get the pickup cue. A
            // tick outside that window is never matched here.
            if (age == remains[i].lift()) {
                sound(restOn[i], SoundEvents.ITEM_PICKUP, 0.22f, 1.35f + (i % 5) * 0.09f);
                for (int k = 0; k < 4; k++) {
                    puff(restOn[i].add(jitter(reach(age) * 0.05)),
                            new Vec3(0,0.03,0).add(jitter(0.018)),
                            18 + rnd.nextInt(8), (float) (reach(age) * 0.08), 0.016f, SPENT, 0.18f, 0.0024f, 0.93f);
                }
            }
        }

        //  Gold motes along the airborne points, every other tick.
        if ((age % 2) == 0) {
            for (int i = 0; i < REMAINS; i++) {
                float k = clamp01((age - remains[i].lift()) / GATHER_PER_POINT);
                // Points that have just left, or have already arrived, are skipped so no motes
                // appear at the floor or inside the knot.
                if (k <= 0.05f || k >= 1f) continue;
                Vec3 at  = pointAt(i, age);
                mote(at.add(jitter(0.05 * scale)), jitter(0.01),
                        7, (float) (reach(age) * 0.016) * scale, GOLD, WHITE_CORE, 0f, 0.94f);
            }
        }
    }

    /** Knit phase: the gathered points form the knot around the hand. */
    private void knitAct() {
        // This runs once, on the first tick after the gather boundary, and sets the knit flash to
        // full.
        if (age == gatherEnd + 1) {
            knitFlash = 1f;
            sound(hand(age), SoundEvents.SMITHING_TABLE_USE, 0.45f, 1.3f);
            sound(hand(age), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.25f);
        }

        float k = knot(age);

        //  Residual motes converging onto the knot, tightening as it forms.
        if ((age % 2) == 0) {
            Vec3 to = hand(age);
            // The scatter radius shrinks as k rises, from 1.1 down to 0.1 of 0.2 reach, so motes
            // tighten onto the knot.
            Vec3 from = to.add(jitter(reach(age) * 0.20 * (1.1f - k)));
            mote(from, to.subtract(from).scale(0.14), 9, (float) (reach(age) * 0.015) * scale,
                    PALE_TRAIL, GOLD, 0f, 0.95f);
        }

        if ((age % 6) == 0) sound(hand(age), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.26f, 1.4f + k * 0.35f);
    }

    /** Return phase: emit the release flash, then settle motes over the body. */
    private void returnAct() {
        // If returnTick is at or before knitEnd, this tick is never reached in the return phase,
        // so the release burst and flash do not fire.
        if (age == returnTick) {
            returnFlash = 1f;
            sound(hand(age), SoundEvents.ITEM_PICKUP, 0.7f, 1.25f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.45f);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.7f);
            traumaNear(0.05f, 14.0);
            //  Burst of gold + cream from the hand.
            Vec3 h = hand(age);
            for (int i = 0; i < 20; i++) {
                double brg = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(brg), 0.3 + rnd.nextDouble() * 0.5, Math.sin(brg)).normalize();
                mote(h.add(jitter(0.08 * scale)), out.scale(0.05 + rnd.nextDouble() * 0.07),
                        16 + rnd.nextInt(10), (float) (reach(age) * 0.016) * scale,
                        rnd.nextBoolean() ? GOLD : WHITE_CORE, PALE_TRAIL, 0f, 0.95f);
            }
        }

        if (age > returnTick && (age % 3) == 0) {
            //  Thin rising motes over the caster's body.
            mote(onBody(), new Vec3(0,0.03,0).add(jitter(0.01)),
                    14 + rnd.nextInt(8), (float) (reach(age) * 0.014) * scale, PALE_TRAIL, WHITE_CORE, 0f, 0.96f);
        }
    }

    // ── presentation ──────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before survey runs, because restOn would still be null, or once the
        // effect has nearly faded.
        if (!surveyed || fade <= 0.03f) return;

        drawRemains(buf, cam, camLeft, camUp, t);
        drawLift(buf, cam, camLeft, camUp, t);
        drawKnot(buf, cam, camLeft, camUp, t);
        drawFloorRing(buf, cam, camLeft, camUp, t);
    }

    //  ── motif: scattered remains ──────────────────────────────────────────────

    /**
     *  Each remains point shows a flat ash ring and a small star-burst until
     *  shortly after its lift begins.
     */
    private void drawRemains(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < REMAINS; i++) {
            // Remains light up in a slight stagger by index, and each fades out over the 3 ticks
            // after its lift.
            float lit  = clamp01((t - i * 0.4f) / Math.max(2f, (float) remainsEnd));
            float gone = clamp01((t - remains[i].lift()) / 3f);
            float a    = 0.55f * lit * (1f - gone) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = restOn[i];
            float r = (float) (reach(t) * 0.055) * scale;
            //  Flat ash ring decal on the floor.
            FxGeometry.ringDir(buf, cam, at.x, at.y, at.z, UP, r * 1.6f, r * 0.35f, SPENT, a * 0.7f, 12);
            //  Tiny star-burst dust kernel above each remain.
            FxGeometry.starBurst(buf, cam, camLeft, camUp, at.x, at.y + r * 0.4f, at.z,
                    r * (1f + 0.35f * (float)Math.sin(t * 0.18 + i)), r * 0.30f, 4,
                    PALE_TRAIL, WHITE_CORE, a * 0.55f, t * 0.05f);
        }
    }

    //  ── motif: lift trails ────────────────────────────────────────────────────

    /**
     *  Per airborne point: a tapered ribbon tail-to-head along its live arc, with
     *  a bright core segment at the head.
     */
    private void drawLift(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < REMAINS; i++) {
            float k = clamp01((t - remains[i].lift()) / GATHER_PER_POINT);
            if (k <= 0f || k >= 1f) continue;          // only airborne points streak
            Vec3 head = pointAt(i, t);
            // Tail samples are clamped to the lift tick, so a freshly launched ribbon collapses
            // toward the rest spot instead of reaching into the past.
            Vec3 mid  = pointAt(i, Math.max(remains[i].lift(), t - 2.5f));
            Vec3 tail = pointAt(i, Math.max(remains[i].lift(), t - 5.0f));
            float fade_ = (0.35f + 0.55f * k) * (1f - k * k * 0.30f) * fade;

            //  Gold ribbon from tail to head through three points.
            Vec3[] ribbon = new Vec3[]{ tail, mid, head };
            FxGeometry.ribbon(buf, cam, camLeft, camUp, ribbon,
                    (float) (reach(t) * 0.020) * scale,
                    (float) (reach(t) * 0.055) * scale,
                    GOLD_DEEP, FxGeometry.lerpColor(SPENT, GOLD, k),
                    fade_ * 0.5f, fade_);
            //  Bright core streak from mid to head.
            FxGeometry.segment(buf, cam, camLeft, camUp, mid, head,
                    (float) (reach(t) * 0.026) * scale, WHITE_CORE, fade_ * 0.90f);
        }
    }

    //  ── motif: knot — knitted forms around the hand ───────────────────────────

    /**
     *  A banded sphere around the hand, five facet shards fanning from it, three
     *  hoops along the arm axis and a star-burst. Shrinks and fades as the
     *  release progresses.
     */
    private void drawKnot(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = knot(t);
        if (k <= 0.02f) return;
        float shut = closing(t);
        // At full release the knot stops drawing, and the radius shrinks to 25% of its peak.
        float scaleF = 1f - shut;          // shrink toward the release
        if (scaleF <= 0.02f) return;

        Vec3 h    = hand(t);
        Vec3 axis = armAxis(t);
        //  Knot radius grows to peak at formation, then shrinks during release.
        double r = reach(t) * KNOT_RADIUS * (0.45 + 0.55 * ease(k)) * (0.25 + 0.75 * scaleF);

        //  Alpha boosted by the knit and return flashes.
        float a = (0.45f + 0.35f * knitFlash + 0.40f * returnFlash) * fade * scaleF;
        FxGeometry.sphereBand(buf, cam, h, axis, (float) r,
                -1.45f, 1.45f, 3, 14, GOLD_DEEP, GOLD, a * 0.35f, a * 0.55f);

        //  Facet shards fanning from the centre.
        for (int i = 0; i < KNOT_FACETS; i++) {
            double ang = t * 0.10 + (Math.PI * 2) / KNOT_FACETS * i;
            Vec3 dirOut = new Vec3(Math.cos(ang), Math.sin(ang * 1.7) * 0.5, Math.sin(ang)).normalize();
            Vec3 tip    = h.add(dirOut.scale(r * (1.5 + 0.5 * Math.sin(t * 0.14 + i))));
            FxGeometry.shard(buf, cam, h, tip, (float) (r * 0.55),
                    GOLD, WHITE_CORE, a * 0.75f);
        }

        //  Hoops around the centre, oriented along the arm axis.
        for (int i = 0; i < KNOT_HOOPS; i++) {
            float fb = i / (float) KNOT_HOOPS;
            FxGeometry.ringDir(buf, cam, h.x, h.y, h.z, axis,
                    (float) (r * (1.9 + 0.5 * i)),
                    (float) (r * 0.18), i == 0 ? WHITE_CORE : GOLD,
                    a * (0.8f - 0.2f * fb), 18);
        }

        //  Star-burst at the knot, flaring on release.
        FxGeometry.starBurst(buf, cam, camLeft, camUp, h.x, h.y, h.z,
                (float) (r * (2.0 + 2.4 * returnFlash)), (float) (r * 0.4), 6,
                WHITE_CORE, PLAIN_WHITE, (0.35f + 0.45f * returnFlash) * fade * scaleF, t * 0.07f);
    }

    //  ── motif: floor ring ─────────────────────────────────────────────────────

    /**
     *  A thin ring laid on the ground around the origin, expanding during the
     *  gather phase and pulling in partly as the release progresses.
     */
    private void drawFloorRing(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float in = clamp01((t - remainsEnd) / Math.max(4f, (float) gatherEnd - remainsEnd));
        if (in <= 0.02f) return;
        float shut = closing(t);
        // The ring's base radius is fixed by girth. Only the span term grows during gathering, and
        // it loses up to 45% of its size on release.
        double r = girth(t) * 1.25 + span * 0.28 * ease(in) * (1 - 0.45 * shut);
        float a  = (0.24f + 0.26f * returnFlash) * in * fade;
        Vec3 prev = null;
        // The loop runs to FLOOR_SEGMENTS inclusive, so the last point repeats angle zero and
        // closes the ring.
        for (int i = 0; i <= FLOOR_SEGMENTS; i++) {
            double ang = Math.PI * 2 / FLOOR_SEGMENTS * i;
            // Each sample is snapped to the ground, so the ring follows uneven terrain.
            Vec3 p = groundAt(origin.x + Math.cos(ang) * r, origin.z + Math.sin(ang) * r)
                    .add(0, DECAL_LIFT, 0);
            if (prev != null) {
                FxGeometry.segment(buf, cam, camLeft, camUp, prev, p,
                        (float) (reach(t) * 0.07) * scale, GOLD_DEEP, a * 0.7f);
                FxGeometry.segment(buf, cam, camLeft, camUp, prev, p,
                        (float) (reach(t) * 0.022) * scale, PALE_TRAIL, a);
            }
            prev = p;
        }
    }
}
