package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * QUASH
 * <p>
 * A dark road of ink pours along the ground from the caster's feet to the
 * target and spreads into a pool there. A dark lid then drops onto the
 * target and presses down, stamping falling hoops over the body while it
 * holds; finally the lid, the road and the pool sink away into the ground.
 */
final class QuashFx extends AbstractMoveFx {

    // ---- palette --------------------------------------------------------
    private static final int BLACK = -16054512;
    private static final int MURK = -14937562;
    private static final int VIOLET = -9557031;
    private static final int MAGENTA = -4961281;
    private static final int PALE = -1849089;
    private static final int DEEP = -14019504;

    // ---- anatomy --------------------------------------------------------
    private static final int NOMINAL = 48;
    private static final int CAST_END = 8;
    /** The pour runs up to here, then holds as a puddle. */
    private static final int SPILL_END = 20;
    /** The slab drops + presses from here. */
    private static final int LID_AT = 25;
    private static final int HOLD_END = 40;
    private static final int END_AT = 46;

    /** Ticks before the lid lands that the caster lunges. */
    private static final int THRUST_LAG = 4;

    /** Road segments between the caster's feet and the ground under the target. */
    private static final int ROAD_POINTS = 16;
    private static final double ROAD_LIFT = 0.02;
    /** Road half-width fraction at start / end (a poured carpet widening out). */
    private static final double ROAD_START = 0.45, ROAD_END = 1.1;

    private static final int LID_SIDES = 16;
    /** Sides of the sheath cylinder under the lid. */
    private static final int SHEATH_SIDES = 14;

    /** Lid hover height above the target, in body heights. */
    private static final double LID_HOVER = 0.9;
    private static final double LID_SPAN = 1.3;             // lid radius vs body half
    /** Sheath radius vs the body half: a little wider than the body. */
    private static final double SHEATH_SPAN = 1.12;

    /** A hoop is stamped every this many ticks while the lid holds. */
    private static final int HOOP_EVERY = 4;
    /** Ticks a hoop takes to fall from the lid to the pool. */
    private static final float HOOP_FALL = 6.0f;
    private static final int HOOP_SIDES = 18;

    /** Dust puffs thrown out when the lid lands. */
    private static final int CLODS = 10;
    private static final float CLOD_FALL = 0.006f;
    private static final float CLOD_DRAG = 0.95f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- tick timeline --------------------------------------------------
    private final int castEnd, spillEnd, lidAt, holdEnd, endAt;

    // ---- per-frame memo -------------------------------------------------
    private float memoT = Float.NaN;
    private AABB memoUser, memoTarget;
    private Vec3[] road;

    // ---- staging --------------------------------------------------------
    private final List<Integer> hoops = new ArrayList<>();   // hoop stamp ages
    private float lidFlash;
    private boolean opened, shoved, pressed, sinking;

    QuashFx(Vec3 source, net.minecraft.world.entity.Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        castEnd = Math.max(3, beat(CAST_END));
        // Each phase boundary is pushed at least a few ticks past the one before it, so short
        // durations keep the order cast < spill < lid < hold; e.g. with duration 12,
        // beat(SPILL_END) is 5 but spillEnd becomes castEnd + 5 = 8.
        spillEnd = Math.max(castEnd + 5, beat(SPILL_END));
        lidAt = Math.max(spillEnd + 3, beat(LID_AT));
        holdEnd = Math.max(lidAt + 6, beat(HOLD_END));
        // The sink ends after the hold but before the last tick of the effect.
        endAt = Math.max(holdEnd + 2, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Scales a tick mark authored against a 48-tick run to the actual duration, never below 1;
        // e.g. beat(25) with duration 96 gives 50, with duration 24 gives 13 (12.5 rounds up).
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // ---- staging frame (memoised per t) ---------------------------------

    /** Resolve the user and target boxes for age {@code t}, once per distinct
     *  {@code t}. Posed boxes win; otherwise the user's drawn box, or a box
     *  around the source when there is no user. */
    private void frameAt(float t) {
        // The memo is keyed on the exact float age, so the sim pass and the render pass at the
        // same t share one pair of boxes; a null memoUser forces a resolve even when t matches, as
        // it does on the first call with memoT still NaN.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        if (posed != null) {
            memoUser = posed;
        } else {
            Entity user = userEntity();
            memoUser = user != null ? drawnBox(user)
                    : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        }

        AABB aimed = posedTargetBox();
        memoTarget = aimed != null ? aimed : targetBox;
    }

    /**
     * These lazily resolve at the current tick age when called before any frameAt, so helpers
     * never see a null box.
     */
    private AABB userShell() { if (memoUser == null) frameAt(age); return memoUser; }
    private AABB targetShell() { if (memoTarget == null) frameAt(age); return memoTarget; }

    /** The caster's body half-width. */
    private double userHalf() {
        AABB b = userShell();
        // The half-width is floored at 0.05 so the road, lid and hoop radii stay visible for a
        // degenerate box.
        return Math.max(0.05, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** The target body's horizontal half-width. */
    private double targetHalf() {
        AABB b = targetShell();
        return Math.max(0.05, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private double targetHeight() {
        return Math.max(0.1, targetShell().getYsize());
    }

    /** The pooled ink's centre: the road's far end, or the ground under the
     *  target before the road is laid. */
    private Vec3 poolAt() {
        // Before layRoad has run, this falls back to the target's feet; layRoad refreshes the road
        // every tick, so both follow a moving target.
        return road != null ? road[ROAD_POINTS]
                : new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    /** Lay (or refresh) the road: a polyline from the caster's feet to the
     *  target's feet, each point dropped onto the surface under it and lifted
     *  slightly above it. */
    private void layRoad() {
        Vec3 a = casterGround();
        double bx = targetCenter.x, bz = targetCenter.z;
        double by = targetBox.minY;
        Vec3[] pts = new Vec3[ROAD_POINTS + 1];
        for (int i = 0; i <= ROAD_POINTS; i++) {
            double k = i / (double) ROAD_POINTS;
            double x = a.x + (bx - a.x) * k, z = a.z + (bz - a.z) * k;
            // The interpolated height is only the reference passed to surfaceUnder; each point is
            // then seated on the ground and lifted by ROAD_LIFT so the strip does not z-fight with
            // it.
            double y = surfaceUnder(x, z, a.y + (by - a.y) * k);
            pts[i] = new Vec3(x, y + ROAD_LIFT, z);
        }
        road = pts;
    }

    /** The caster→target horizontal heading (road/spill direction). */
    private Vec3 heading() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        if (road != null) {
            Vec3 r = new Vec3(road[ROAD_POINTS].x - road[0].x, 0,
                    road[ROAD_POINTS].z - road[0].z);
            // A road that is nearly vertical or zero-length has no usable heading, so dir's
            // horizontal part is kept instead; if that is zero too, +X is used so the side vector
            // is never zero.
            if (r.lengthSqr() > 1.0E-6) f = r;
        }
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /** Road half-width at spill fraction {@code k}. */
    private double roadHalf(double k) {
        // Linear from a narrow carpet at the caster (0.45 of their half) to wider than the target
        // at the pool (1.1 of its half); e.g. halves 0.3 and 0.3 give 0.135 at k=0 and 0.33 at
        // k=1.
        return userHalf() * ROAD_START + (targetHalf() * ROAD_END - userHalf() * ROAD_START) * k;
    }

    // ---- the pour ---------------------------------------------------------

    /** How far the front has run down the road, 0..1. */
    private float spilled(float t) {
        if (t <= castEnd) return 0f;
        // The divisor is floored at 1 so phases that collapse to the same tick never divide by
        // zero.
        return ease((t - castEnd) / (float) Math.max(1, spillEnd - castEnd));
    }

    /** How far the road's tail has drained after the hold, 0..1. */
    private float drained(float t) {
        if (t <= holdEnd) return 0f;
        return ease((t - holdEnd) / (float) Math.max(1, endAt - holdEnd));
    }

    // ---- the press ---------------------------------------------------------

    /** The slab's drop from its hover to the target's crown, 0..1, from
     *  {@code spillEnd} to {@code lidAt}. */
    private float dropped(float t) {
        if (t <= spillEnd) return 0f;
        float k = clamp01((t - spillEnd) / (float) Math.max(1, lidAt - spillEnd));
        // Squared so the slab starts slowly and is fastest just as it reaches the crown at lidAt.
        return k * k;                                     // accelerates down
    }

    /** How far everything has sunk into the pool after the hold, 0..1. */
    private float sunk(float t) {
        if (t <= holdEnd) return 0f;
        // Same curve as drained, so the road tail and the lid/pool sink finish together at endAt.
        return ease((t - holdEnd) / (float) Math.max(1, endAt - holdEnd));
    }

    /** The lid's height: hovering above the target's crown, dropping onto
     *  it, then sinking down to the pool. */
    private double lidBias(float t) {
        AABB b = targetShell();
        Vec3 feet = poolAt();
        double top = b.maxY + targetHeight() * 0.04;
        double anchor = targetHeight() * LID_HOVER;
        double base = top + anchor * (1f - dropped(t));                   // hover above the crown
        // At sunk = 1 this removes the whole gap between the crown and the pool, leaving the lid
        // at pool height after the drop has already zeroed the hover.
        double sinkBias = (top - feet.y) * sunk(t);                       // sink to the pool
        return base - sinkBias;
    }

    /** The lid's opacity: fades in once the pour is done, out as it sinks. */
    private float lid(float t) {
        if (t <= spillEnd) return 0f;
        // Fades in over 3 ticks after spillEnd, before the drop has finished.
        float in = ease((t - spillEnd) / 3f);
        return in * (1f - sunk(t));
    }

    // =========================================================================
    //  Sim — sounds, particles and timed hits
    // =========================================================================

    @Override
    protected void onTick() {
        frameAt(age);
        // The road is rebuilt every tick so it tracks both bodies and the ground under them.
        layRoad();
        // Per-tick decay of the impact flash; after about 20 ticks it falls under the 0.03 draw
        // cutoff.
        lidFlash *= 0.84f;

        // One-shot opening sound on the first tick only.
        if (!opened) {
            opened = true;
            Vec3 feet = casterGround();
            sound(feet, SoundEvents.SCULK_CATALYST_BLOOM, 0.45f, 0.55f);
            sound(feet, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.5f);
        }

        // ---- the cast: murk gathers around the caster's feet ------------
        if (age <= castEnd) {
            Vec3 feet = casterGround();
            double r = userHalf() * (0.4 + 0.5 * age / (float) castEnd);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double x = feet.x + Math.cos(a) * r, z = feet.z + Math.sin(a) * r;
                puff(new Vec3(x, surfaceUnder(x, z, feet.y) + 0.05, z),
                        new Vec3(0, 0.008, 0), 14 + rnd.nextInt(6),
                        (float) (userHalf() * 0.3), 0.010f, MURK, 0.26f);
            }
        }

        // ---- the pour: the ink front runs down the road -----------------
        if (age > castEnd && age < lidAt) {
            float k = spilled(age);
            // The road point nearest the front.
            int i = Math.min(ROAD_POINTS, Math.round(k * ROAD_POINTS));
            Vec3 head = road[i];
            if (age % 4 == 0) sound(head, SoundEvents.SOUL_SAND_STEP, 0.30f, 0.55f);
            // Motes scattered across the road's width at the front.
            Vec3 f = heading();
            Vec3 side = new Vec3(-f.z, 0, f.x);
            double w = roadHalf(k);
            for (int m = 0; m < 2; m++) {
                Vec3 at = head.add(side.scale((rnd.nextDouble() - 0.5) * 2.0 * w)).add(0, 0.03, 0);
                mote(at, f.scale(0.04).add(0, 0.012, 0), 8 + rnd.nextInt(4), 0.040f * scale,
                        VIOLET, DEEP, 0.0f, 0.93f);
            }
        }

        // ---- the press: the drop and the impact -------------------------
        // The caster lunges a few ticks before the lid lands.
        if (age >= lidAt - THRUST_LAG && !shoved) {
            shoved = true;
            thrustSelf(0f);
        }

        // The impact happens once; pressed guards the strike, sounds and dust.
        if (age >= lidAt && !pressed) {
            pressed = true;
            lidFlash = 1f;
            strikeTarget(1f, React.CRUMPLE);
            traumaNear(0.45f, 24.0);
            Vec3 c = targetShell().getCenter();
            Vec3 crown = new Vec3(c.x, targetShell().maxY, c.z);
            sound(crown, SoundEvents.ANVIL_LAND, 0.55f, 0.55f);            // the impact
            sound(crown, SoundEvents.DEEPSLATE_BREAK, 0.6f, 0.5f);
            sound(crown, SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.5f);
            double r = targetHalf() * LID_SPAN;
            // dust thrown out from under the lid's rim.
            for (int k = 0; k < CLODS; k++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(crown.add(out.scale(r)).add(0, targetHeight() * 0.04, 0),
                        out.scale(0.03 + rnd.nextDouble() * 0.02).add(0, 0.01, 0), 30 + rnd.nextInt(16),
                        (float) (targetHalf() * 0.18), 0.002f,
                        MURK, 0.36f, CLOD_FALL, CLOD_DRAG);
            }
            // motes falling off the target's body.
            for (int k = 0; k < 14; k++) {
                mote(onTargetBody(), new Vec3(0, -0.04 - rnd.nextDouble() * 0.03, 0)
                        .add(jitter(0.01)), 10 + rnd.nextInt(6), 0.045f * scale, MAGENTA, VIOLET, 0.0f, 0.94f);
            }
        }

        // ---- the hold: hoops stamped down over the body -----------------
        if (age >= lidAt && age <= holdEnd) {
            // A hoop is stamped every HOOP_EVERY (4) ticks from lidAt through holdEnd; the first
            // one coincides with the impact, so its bass note is skipped to avoid doubling the
            // impact sound.
            if ((age - lidAt) % HOOP_EVERY == 0) {
                hoops.add(age);
                if (age != lidAt) {
                    sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.25f, 0.55f);
                }
            }
            // Dark motes dripping off the body.
            if (age % 2 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.008)),
                        9 + rnd.nextInt(4), 0.040f * scale, VIOLET, DEEP, 0.0f, 0.95f);
            }
        }

        // ---- the sink: everything goes down into the pool ---------------
        if (age > holdEnd && !sinking) {
            sinking = true;
            sound(poolAt(), SoundEvents.SOUL_SAND_PLACE, 0.4f, 0.6f);
        }

        // Ages are dropped after 7 ticks, one more than the HOOP_FALL span of 6, so a hoop is kept
        // until its fall has finished rendering.
        hoops.removeIf(born -> age - born > 7);
    }

    // =========================================================================
    //  Bright pass
    // =========================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);

        // The spilling edge on the road: a flat bright line riding the front.
        drawSpillEdge(buffer, cam, camLeft, camUp, t);

        // The press's visible weight: the lid's rim, the impact ring and the
        // falling hoops.
        drawPressure(buffer, cam, t);
    }

    private void drawSpillEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (road == null || t <= castEnd || t >= lidAt) return;
        float k = spilled(t);
        // The edge fades out over the 4 ticks after spillEnd; before spillEnd the ease argument is
        // negative, clamps to 0, and alpha stays full.
        float alpha = (1f - ease((t - spillEnd) / 4f)) * fade;
        if (alpha <= 0.02f) return;
        double p = k * ROAD_POINTS;
        // The segment index stops at 15 so road[i + 1] stays in range; at k = 1 the lerp fraction
        // becomes 1 and lands on the last point.
        int i = Math.min(ROAD_POINTS - 1, (int) p);
        Vec3 head = road[i].lerp(road[i + 1], p - i);
        Vec3 f = heading();
        Vec3 side = new Vec3(-f.z, 0, f.x);
        double w = roadHalf(k);
        // A bright lip spanning the road at the front.
        Vec3 l = head.add(side.scale(w)).add(0, 0.02, 0);
        Vec3 r = head.subtract(side.scale(w)).add(0, 0.02, 0);
        FxGeometry.segment(buffer, cam, camLeft, camUp, l, r, (float) (w * 0.16), VIOLET, 0.55f * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, l, r, (float) (w * 0.06), MAGENTA, 0.45f * alpha);
        FxGeometry.spark(buffer, cam, camLeft, camUp, head.x, head.y + 0.03, head.z, (float) (w * 0.35), MAGENTA, DEEP, 0.3f * alpha);
    }

    private void drawPressure(VertexConsumer buffer, Vec3 cam, float t) {
        float l = lid(t);
        if (l <= 0.02f) return;
        // A thin bright rim at the lid's height.
        AABB b = targetShell();
        Vec3 c = b.getCenter();
        float half = (float) targetHalf();
        double top = lidBias(t);
        double floor = poolAt().y;
        FxGeometry.ringDir(buffer, cam, c.x, top, c.z, UP, half * (float) LID_SPAN, half * 0.06f, VIOLET,
                0.35f * l * fade, LID_SIDES);
        if (lidFlash > 0.03f) {
            // the impact's shockwave off the pressing surface.
            FxGeometry.ringDir(buffer, cam, c.x, top, c.z, UP, half * (float) LID_SPAN * (1f + (1f - lidFlash) * 1.4f),
                    half * 0.08f, PALE, 0.45f * lidFlash * fade, 20);
        }
        // Hoops falling from the lid down to the pool, narrowing as they go.
        for (int born : hoops) {
            float k = (t - born) / HOOP_FALL;
            // Hoops are drawn only strictly inside their fall, so one stamped this very tick (k =
            // 0) is not yet visible.
            if (k <= 0f || k >= 1f) continue;
            double y = top + (floor + 0.04 - top) * k;
            // Narrows from 1.08 to 1.0 of the sheath radius over the fall.
            float r = half * (float) SHEATH_SPAN * (1.08f - 0.08f * k);
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, r, half * 0.09f,
                    FxGeometry.lerpColor(MAGENTA, VIOLET, k), 0.55f * (1f - k * 0.6f) * l * fade, HOOP_SIDES);
        }
    }

    // =========================================================================
    //  Dark pass — poured road, ink pool, pressing lid and its sheath
    // =========================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawRoad(fog, cam, t);
        drawPool(fog, cam, t);
        drawLid(fog, cam, t);
    }

    /** The poured ink along the road: a flat strip over the stretch between
     *  the drained tail and the front, drawn one road segment at a time so it
     *  follows the ground. */
    private void drawRoad(VertexConsumer fog, Vec3 cam, float t) {
        if (road == null || t <= castEnd) return;
        float head = spilled(t), tail = drained(t);
        if (head - tail <= 0.005f) return;
        Vec3 f = heading();
        Vec3 side = new Vec3(-f.z, 0, f.x);
        float alpha = 0.55f * fade;
        double lo = tail * ROAD_POINTS, hi = head * ROAD_POINTS;
        // The draw covers only the road fraction between the drained tail and the front; segments
        // partly covered are clipped by k0 and k1 below.
        int from = (int) Math.floor(lo), to = (int) Math.ceil(hi);
        for (int i = Math.max(0, from); i < Math.min(ROAD_POINTS, to); i++) {
            // Clipping each segment to [lo, hi] gives a smooth front and tail instead of jumping
            // whole segments at a time.
            double k0 = Math.max(lo, i) / ROAD_POINTS, k1 = Math.min(hi, i + 1) / ROAD_POINTS;
            if (k1 - k0 <= 1.0e-4) continue;
            Vec3 a = road[i].lerp(road[i + 1], k0 * ROAD_POINTS - i);
            Vec3 c = road[i].lerp(road[i + 1], k1 * ROAD_POINTS - i);
            double wa = roadHalf(k0), wc = roadHalf(k1);
            Vec3 p0 = a.add(side.scale(wa)), p1 = c.add(side.scale(wc));
            Vec3 p2 = c.subtract(side.scale(wc)), p3 = a.subtract(side.scale(wa));
            FxGeometry.quadFace(fog, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z,
                    BLACK, alpha);
        }
    }

    /** The dark pool spreading at the target's feet. */
    private void drawPool(VertexConsumer fog, Vec3 cam, float t) {
        // The pool spreads over the 4 ticks after spillEnd and never shrinks; the sink lowers only
        // the lid.
        float spread = t <= spillEnd ? 0f : ease((t - spillEnd) / 4f);
        if (spread <= 0.02f) return;
        Vec3 at = poolAt();
        float r = (float) (targetHalf() * 1.5) * spread;
        FxGeometry.disc(fog, cam, at.add(0, 0.005, 0), UP, r, 16,
                BLACK, MURK, 0.75f * fade, 0.20f * fade);
    }

    /** The lid: a dark slab hovering, dropping and pressing, with a sheath
     *  wrapping the body between the lid and the pool. */
    private void drawLid(VertexConsumer fog, Vec3 cam, float t) {
        float l = lid(t);
        if (l <= 0.02f) return;
        AABB b = targetShell();
        Vec3 c = b.getCenter();
        float half = (float) targetHalf();
        double top = lidBias(t);
        double floor = poolAt().y;
        // The slab grows from 40% to full radius as it fades in.
        float r = half * (float) LID_SPAN * (0.4f + 0.6f * l);
        // the slab: a short cylinder capped top and bottom.
        float thick = (float) (targetHeight() * 0.04);
        Vec3 under = new Vec3(c.x, top, c.z), over = under.add(0, thick, 0);
        FxGeometry.cylinder(fog, cam, under, over, r, r, LID_SIDES, BLACK, MURK, 0.85f * l * fade, 0.85f * l * fade);
        FxGeometry.disc(fog, cam, over, UP, r, LID_SIDES, BLACK, MURK, 0.85f * l * fade, 0.70f * l * fade);
        FxGeometry.disc(fog, cam, under, UP, r, LID_SIDES, BLACK, BLACK, 0.85f * l * fade, 0.70f * l * fade);
        // The sheath: a faint cylinder from the pool up to the lid's
        // underside, present while the lid is down and not yet sunk.
        float sheath = dropped(t) * (1f - sunk(t));
        // The height check skips a cylinder that would be inverted or flat once the lid has sunk
        // to the pool.
        if (sheath > 0.02f && (top - floor) > 0.05) {
            Vec3 base = new Vec3(c.x, floor + 0.03, c.z);
            FxGeometry.cylinder(fog, cam, base, under, half * (float) SHEATH_SPAN * 1.04f, half * (float) SHEATH_SPAN,
                    SHEATH_SIDES, MURK, BLACK, 0.12f * sheath * fade, 0.38f * sheath * fade);
        }
    }

}
