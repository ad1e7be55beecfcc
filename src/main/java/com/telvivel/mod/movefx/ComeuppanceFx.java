/*
 * Plays a timed effect in which red threads run from wounds near the source into a knot that rises
 * over the target, grows heavy, drops onto it and throws tumbling slabs. onTick moves the shared
 * state (wound, heavy, landFlash, lash, landed, secondLoops and the slab list) through phases
 * bounded by drawEnd, windEnd, landAt and settleEnd, which the constructor scales from a 50-tick
 * timeline. renderCore draws the lit layer and renderDark the dark layer; both read that state
 * plus the float time t. Most geometry is recomputed every frame from knotAt, knotRadius and
 * knotHeight. The slabs are the only simulated objects: advanceSlabs moves them and renderDark
 * blends each one between prev and pos.
 */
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

final class ComeuppanceFx extends AbstractMoveFx {

    private static final int VOID_VIOLET = 0xFF140B22;
    private static final int BRUISE = 0xFF2E1A46;
    private static final int DULL_RED = 0xFF7E1C28;
    private static final int THREAD_RED = 0xFFB8323C;
    private static final int BONE_WHITE = 0xFFF2ECFF;

    /**
     * Reference timeline length: the *_N constants are ticks on a 50-tick effect, and beat()
     * rescales them to the real duration.
     */
    private static final int NOMINAL = 50;
    private static final int DRAW_END_N = 18;
    private static final int WIND_END_N = 30;
    private static final int LAND_N = 38;
    private static final int SETTLE_END_N = 42;

    private static final int WOUNDS = 5;
    private static final int THREAD_POINTS = 7;
    private static final int LOOPS = 4;
    private static final int LOOP_SEGS = 9;
    private static final int LOOP_SIDES = 4;
    private static final int SLABS = 10;
    private static final int LASH_CORDS = 6;
    private static final int LASH_TICKS = 8;
    private static final int FALL_PANELS = 8;
    private static final int COLLAPSE_TICKS = 6;
    private static final int FLOOR_TEETH = 12;
    private static final int PRESS_TICKS = 4;
    private static final int SECOND_WIND_SPAN = 8;

    /**
     * Quarter turn in radians, used as the latitude limits of the head band in silhouette.
     */
    private static final float HALF_PI = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Wound distance from the source as a fraction of windSpan, giving 0.23 * 1.84 = 0.4232 units.
     */
    private static final double WOUND_SPREAD = 0.23;
    private static final double KNOT_LIFT = 1.15;
    private static final double GROUND_CLEAR = 0.3;

    /**
     * Filled by throwSlabs at landing. A slab is dropped once its age reaches life, but a resting
     * slab stops aging and stays in the list, fading with residue instead.
     */
    private final List<Slab> slabs = new ArrayList<>();
    private final double[] woundAngle = new double[WOUNDS];
    private final double[] loopTilt = new double[LOOPS];
    /**
     * Drawn once, so the knot boulder gets the same shape seed on every frame.
     */
    private final long massSeed = rnd.nextLong();

    private final int drawEnd;
    private final int windEnd;
    private final int landAt;
    private final int settleEnd;

    /**
     * wound ramps 0 to 1 during the draw phase and heavy during the wind phase; both scale the
     * knot size, and wound also sets thread reach and loop opacity.
     */
    private float wound;
    private float heavy;
    private float landFlash;
    private float lash;
    /**
     * Set in fall and never cleared; press, collapse and the silhouette fade test it.
     */
    private boolean landed;
    /**
     * Count of outer loops drawn in renderDark; it only grows and is capped at LOOPS, so it can
     * index loopTilt.
     */
    private int secondLoops;

    /**
     * prev keeps the position from before the latest tick so renderDark can interpolate between
     * ticks.
     */
    private static final class Slab {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        boolean resting;
        int age;
        int life;
    }

    ComeuppanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Five angles 72 degrees apart, each pushed up to 0.4 rad further, so the spacing varies
        // per instance.
        for (int i = 0; i < WOUNDS; i++) woundAngle[i] = i * (2 * Math.PI / WOUNDS) + rnd.nextDouble() * 0.4;
        for (int i = 0; i < LOOPS; i++) loopTilt[i] = i * (Math.PI / 4) + rnd.nextDouble() * 0.3;
        // Computed from last to first because each phase end is capped by the next one. With
        // duration 25: settleEnd = min(21, 21) = 21, landAt = min(18, 19) = 18, windEnd = min(13,
        // 15) = 13, drawEnd = min(7, 9) = 7.
        settleEnd = Math.min(duration - 4, Math.max(6, beat(SETTLE_END_N)));
        landAt = Math.min(settleEnd - 3, Math.max(5, beat(LAND_N)));
        windEnd = Math.min(landAt - 5, Math.max(4, beat(WIND_END_N)));
        drawEnd = Math.min(windEnd - 6, Math.max(2, beat(DRAW_END_N)));
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, never below 1; with duration 25, beat(38) =
        // round(19.0) = 19.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    private double windSpan() {
        // Fixed span that sets the wound layout and the knot size while it sits at the winding
        // point.
        return Math.max(0.9, 1.8399999999999999);
    }

    private double woundSpread() {
        return WOUND_SPREAD * windSpan();
    }

    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Horizontal part of dir; when dir is nearly vertical that part is near zero, so +X is
        // used to keep side() and the ring directions defined.
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 side() {
        Vec3 f = flat();
        // flat() turned 90 degrees in the horizontal plane.
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 woundAt(int i) {
        double a = woundAngle[i];
        double s = Math.abs(Math.sin(a));
        double w = woundSpread();
        // Sideways offset cos(a)·w, forward offset between 0.28w and 0.80w, drop between 0.59w and
        // 1.06w, with s = |sin a|. For a = 0 and w ≈ 0.423 the wound sits 0.423 to the side, 0.118
        // forward and 0.250 down.
        return source.add(side().scale(Math.cos(a) * w))
                .add(flat().scale(w * (0.28 + s * 0.52)))
                .subtract(0, w * (0.59 + s * 0.47), 0);
    }

    private Vec3 windingPoint() {
        return source.add(0, KNOT_LIFT, 0);
    }

    private Vec3 hangPoint() {
        return new Vec3(targetCenter.x, targetBox.maxY + bodySpan() * 0.95, targetCenter.z);
    }

    private Vec3 landingPoint() {
        // Rests 55% up the target box, but never lower than GROUND_CLEAR plus a fifth of bodySpan
        // above the ground.
        double y = targetBox.minY + targetBox.getYsize() * 0.55;
        return new Vec3(targetCenter.x, Math.max(y, ground().y + GROUND_CLEAR + bodySpan() * 0.2), targetCenter.z);
    }

    private Vec3 knotAt(float t) {
        if (t <= drawEnd) return windingPoint();
        if (t < windEnd) {
            float k = (t - drawEnd) / Math.max(1, windEnd - drawEnd);
            // Smoothstep easing plus an arc that peaks mid-flight: at k = 0.5, ease = 0.5 and the
            // lift is sin(π/2)·0.6 = 0.6.
            float ease = k * k * (3 - 2 * k);
            return windingPoint().lerp(hangPoint(), ease).add(0, Math.sin(ease * Math.PI) * 0.6, 0);
        }
        if (t < landAt) {
            float k = (t - windEnd) / Math.max(1, landAt - windEnd);
            // k squared, so the drop from hangPoint speeds up towards landingPoint.
            return hangPoint().lerp(landingPoint(), k * k);
        }
        return landingPoint();
    }

    private float knotRadius(float t) {
        double span;
        if (t <= drawEnd) span = windSpan();
        else if (t >= windEnd) span = bodySpan();
        else {
            float k = (t - drawEnd) / Math.max(1, windEnd - drawEnd);
            // Moves the span linearly from windSpan towards bodySpan while the knot travels.
            span = windSpan() + (bodySpan() - windSpan()) * k;
        }
        float base = (float) (span * 0.26);
        // With span 0.9, base = 0.234; with wound = heavy = 1 the factor is 1 · 1.55, so the
        // radius is about 0.363.
        float grow = base * (0.35f + 0.65f * wound) * (1f + 0.55f * heavy);
        if (t <= landAt) return grow;
        float squash = Math.min(1f, (t - landAt) / Math.max(1, settleEnd - landAt));
        // After landing the radius widens by up to 45% over the settle ticks while knotHeight
        // flattens.
        return grow * (1f + 0.45f * squash);
    }

    private float knotHeight(float t) {
        float r = knotRadius(t);
        if (t <= landAt) return r;
        float squash = Math.min(1f, (t - landAt) / Math.max(1, settleEnd - landAt));
        // Until landing height equals radius; at full squash it falls to 38% of the widened
        // radius.
        return r * (1f - 0.62f * squash);
    }

    private float residue(float t) {
        if (t <= settleEnd) return 1f;
        // Holds 1 until settleEnd, then falls linearly to 0 at duration.
        return Math.max(0f, 1f - (t - settleEnd) / Math.max(1, duration - settleEnd));
    }

    /** Per-tick phases: draw, wind, let go, fall, then bleed and settle. */
    @Override
    protected void onTick() {
        // Decays at the start of every tick; fall sets both to 1 later in the same tick, so the
        // first frames after landing see full strength. landFlash drops below 0.03 after about 21
        // ticks and lash after about 24.
        landFlash *= 0.84f;
        lash *= 0.86f;

        if (age == 1) openWounds();

        if (age <= drawEnd) {
            // Steps by 1/drawEnd per tick (at least 2 ticks' worth), so with drawEnd 18 it reaches
            // 1 at the end of the draw phase.
            wound = Math.min(1f, wound + 1f / Math.max(2, drawEnd));
            gatherSelf(0.35f + 0.5f * wound);
            if (age % 4 == 0) sound(source, SoundEvents.CHAIN_HIT, 0.16f, 0.55f + rnd.nextFloat() * 0.1f);
            threadMotes();
            // Each phase returns early, so only one phase's work runs on a tick.
            return;
        }

        if (age == drawEnd + 1) goHeavy();

        if (age < windEnd) {
            // heavy only grows from drawEnd + 1 up to windEnd - 1.
            heavy = Math.min(1f, heavy + 1f / Math.max(2, windEnd - drawEnd));
            braceSelf(0.5f);
            secondWinding();
            if (age % 3 == 0) {
                sound(knotAt(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.14f, 0.5f);
            }
            return;
        }

        // On windEnd itself no phase block runs after letGo, and advanceSlabs finds an empty list.
        if (age == windEnd) letGo();

        if (age > windEnd && age < landAt) {
            if (age % 2 == 0) {
                Vec3 at = knotAt(age);
                puff(at.add(jitter(bodySpan() * 0.3)), new Vec3(0, 0.03, 0),
                        18 + rnd.nextInt(8), 0.3f, 0.04f, VOID_VIOLET, 0.34f);
            }
            return;
        }

        // Slabs are advanced on every tick from windEnd on; the list only fills here.
        if (age == landAt) fall();
        if (age > landAt) bleed();
        advanceSlabs();
    }

    private void openWounds() {
        channelSelf(windEnd);
        sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.52f);
        sound(source, SoundEvents.WOOL_BREAK, 0.4f, 0.6f);
        sound(source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.5f);
        traumaNear(0.08f, 16);
    }

    private void threadMotes() {
        int i = rnd.nextInt(WOUNDS);
        // Random point along the line from one wound to the knot, so the motes rise along the
        // threads.
        Vec3 at = woundAt(i).lerp(windingPoint(), rnd.nextDouble());
        mote(at, new Vec3(0, 0.035, 0).add(jitter(0.012)),
                12 + rnd.nextInt(6), 0.035f, THREAD_RED, DULL_RED, -0.001f, 0.96f);
    }

    private void goHeavy() {
        Vec3 at = windingPoint();
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.5f);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 0.4f, 0.55f);
        for (int i = 0; i < 12; i++) {
            // Motes start on a shell of radius 0.3·windSpan and move inward, toward the knot.
            Vec3 out = jitter(1.0).normalize();
            mote(at.add(out.scale(windSpan() * 0.3)), out.scale(-0.05),
                    12 + rnd.nextInt(6), 0.04f, DULL_RED, BRUISE, 0f, 0.94f);
        }
    }

    private void secondWinding() {
        // Adds one loop per two ticks past drawEnd: after 2 ticks want = 1, after 8 it is 4, the
        // cap; the sound plays only when the count grows.
        int want = Math.min(LOOPS, (age - drawEnd) * LOOPS / Math.max(1, SECOND_WIND_SPAN));
        if (want <= secondLoops) return;
        secondLoops = want;
        sound(knotAt(age), SoundEvents.CHAIN_PLACE, 0.45f, 0.55f);
    }

    private void letGo() {
        crushSelf();
        Vec3 at = hangPoint();
        sound(at, SoundEvents.WIND_CHARGE_THROW, 0.6f, 0.55f);
        sound(at, SoundEvents.CHAIN_HIT, 0.5f, 0.55f);
    }

    private void fall() {
        landed = true;
        landFlash = 1f;
        lash = 1f;
        strikeTarget(1.4f, React.CRUMPLE);
        traumaNear(0.8f, 34);
        sound(impactPoint, SoundEvents.DEEPSLATE_BREAK, 0.95f, 0.5f);
        sound(impactPoint, SoundEvents.CHAIN_BREAK, 0.8f, 0.55f);
        sound(impactPoint, SoundEvents.GENERIC_BIG_FALL, 0.85f, 0.5f);
        sound(impactPoint, SoundEvents.SCULK_BLOCK_BREAK, 0.7f, 0.5f);
        throwSlabs();
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(landingPoint().add(out.scale(bodySpan() * 0.3)),
                    out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.06, 0),
                    14 + rnd.nextInt(10), 0.055f, rnd.nextInt(4) == 0 ? BONE_WHITE : THREAD_RED,
                    VOID_VIOLET, 0.018f, 0.95f);
        }
        for (int i = 0; i < 12; i++) {
            puff(landingPoint().add(jitter(bodySpan() * 0.5)),
                    aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.07).add(0, 0.03, 0),
                    26 + rnd.nextInt(12), 0.38f, 0.05f, VOID_VIOLET, 0.36f);
        }
    }

    private void bleed() {
        if (age % 6 == 0) sound(source, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.25f, 0.7f);
        if (age % 3 == 0) {
            int i = rnd.nextInt(WOUNDS);
            mote(woundAt(i), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                    16 + rnd.nextInt(8), 0.035f, DULL_RED, BRUISE, 0.012f, 0.97f);
        }
    }

    private void throwSlabs() {
        for (int i = 0; i < SLABS; i++) {
            // Random horizontal direction from aroundAim with some jitter, normalized, so every
            // slab leaves at a similar speed.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            Slab s = new Slab();
            s.pos = landingPoint().add(out.scale(bodySpan() * 0.3));
            s.prev = s.pos;
            // Outward speed 0.16 to 0.38 plus upward 0.12 to 0.22.
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.12 + rnd.nextDouble() * 0.1, 0);
            s.size = (float) (bodySpan() * (0.09 + rnd.nextDouble() * 0.08));
            s.seed = rnd.nextLong();
            s.yaw = rnd.nextDouble() * Math.PI * 2;
            s.spin = (rnd.nextDouble() - 0.5) * 0.3;
            s.life = 20 + rnd.nextInt(10);
            slabs.add(s);
        }
    }

    private void advanceSlabs() {
        Iterator<Slab> it = slabs.iterator();
        while (it.hasNext()) {
            Slab s = it.next();
            s.prev = s.pos;
            if (s.resting) continue;
            // Gravity 0.04 per tick, then 2% drag.
            s.vel = s.vel.add(0, -0.04, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            s.yaw += s.spin;
            double floor = ground().y + s.size * 0.6;
            // On hitting the floor a slab keeps 55% of its horizontal speed, loses its vertical
            // speed and 60% of its spin; it rests once horizontal speed is under 0.02.
            if (s.pos.y < floor) {
                s.pos = new Vec3(s.pos.x, floor, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.55, 0, s.vel.z * 0.55);
                s.spin *= 0.4;
                if (s.vel.horizontalDistanceSqr() < 0.0004) s.resting = true;
            }
            // Resting slabs skipped this line through the continue, so only moving slabs age out.
            if (++s.age >= s.life) it.remove();
        }
    }

    /** Lit layer: wounds, threads, outer windings, landing burst, press and lashes. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        wounds(buffer, cam, camLeft, camUp, t);
        threads(buffer, cam, camLeft, camUp, t);
        litWindings(buffer, cam, t);
        landBurst(buffer, cam, t);
        press(buffer, cam, t);
        lashes(buffer, cam, camLeft, camUp, t);
    }

    private void wounds(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The wound lips open fully by half of drawEnd, e.g. by t = 9 when drawEnd is 18.
        float k = Math.min(1f, t / Math.max(1f, drawEnd * 0.5f));
        for (int i = 0; i < WOUNDS; i++) {
            Vec3 at = woundAt(i);
            double a = woundAngle[i];
            Vec3 along = side().scale(Math.cos(a * 1.7))
                    .add(UP.scale(Math.sin(a * 1.7))).normalize();
            Vec3 lip = along.scale(woundSpread() * 0.36 * k);
            FxGeometry.shard(buffer, cam, at.subtract(lip), at.add(lip),
                    0.035f, DULL_RED, THREAD_RED, 0.75f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.1f, THREAD_RED, DULL_RED, 0.3f * fade, 8);
        }
    }

    private void threads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After windEnd the threads are cut: each hangs from its wound instead of running to the
        // knot.
        boolean cut = t > windEnd;
        Vec3 top = cut ? null : knotAt(t);

        for (int i = 0; i < WOUNDS; i++) {
            Vec3 from = woundAt(i);
            Vec3 to = cut
                    ? clampAbove(from.add(flat().scale(0.1))
                    .subtract(0, 0.3 + Math.sin(t * 0.14 + i) * 0.06, 0))
                    : top;
            // Sine-shaped sag of 18% of the thread length, deepest at the middle point.
            double sag = cut ? 0 : from.distanceTo(to) * 0.18;

            Vec3[] pts = new Vec3[THREAD_POINTS];
            for (int k = 0; k < THREAD_POINTS; k++) {
                double u = k / (double) (THREAD_POINTS - 1);
                // While wound is below about 0.83, threads reach only part of the way to the knot.
                double lift = cut ? 0 : Math.min(1.0, wound * 1.2);
                // When cut, the lift term is zero and the factor is plain u, so the thread spans
                // its full short hanging length.
                Vec3 p = from.lerp(to, u * lift + (cut ? u : 0))
                        .subtract(0, Math.sin(u * Math.PI) * sag, 0)
                        .add(side().scale(Math.sin(u * 4 + t * 0.1 + i) * 0.035));
                pts[k] = p;
            }
            float alpha = (cut ? 0.55f : 0.8f) * fade;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.045f, 0.018f,
                    THREAD_RED, DULL_RED, alpha, alpha * 0.4f);
        }
    }

    private void litWindings(VertexConsumer buffer, Vec3 cam, float t) {
        if (t > settleEnd) return;
        Vec3 c = knotAt(t);
        float r = knotRadius(t);
        float h = knotHeight(t);
        for (int i = 0; i < 2; i++) {
            // Two lit loops, slightly larger than the knot, so they show over the dark windings;
            // they fade with residue.
            windLoop(buffer, cam, c, r * 1.03f + r * 0.22f, h * 1.03f + r * 0.22f,
                    loopTilt[i] + 0.9 + t * 0.03, 0.022f, THREAD_RED, DULL_RED,
                    0.55f * residue(t) * fade);
        }
    }

    /** Pale figure inside the knot, shown once it is heavy and fading out right after landing. */
    private void silhouette(VertexConsumer fog, Vec3 cam, float t) {
        if (heavy <= 0.05f || t > landAt + 2) return;
        // Follows heavy, then fades linearly over the two ticks after landing.
        float show = Math.min(1f, heavy) * (landed ? Math.max(0f, 1f - (t - landAt) / 2f) : 1f);
        if (show <= 0.03f) return;
        Vec3 c = knotAt(t);
        float h = knotHeight(t) * 1.05f;
        float w = knotRadius(t) * 0.45f;
        float alpha = 0.95f * show * fade;
        Vec3 hip = c.subtract(0, h * 0.1, 0);
        Vec3 shoulder = c.add(0, h * 0.34, 0);
        FxGeometry.cylinder(fog, cam, hip, shoulder, w * 0.62f, w * 0.48f, 8,
                BONE_WHITE, BONE_WHITE, alpha, alpha);
        // Head as a sphere band across the full latitude range, above the torso.
        FxGeometry.sphereBand(fog, cam, c.add(0, h * 0.58, 0), UP, w * 0.42f,
                -HALF_PI, HALF_PI, 2, 8, BONE_WHITE, BONE_WHITE, alpha, alpha);
        // s = -1 and s = 1 mirror an arm shard from the shoulder and a leg shard from the hip.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 out = side().scale(s);
            FxGeometry.shard(fog, cam, shoulder.add(out.scale(w * 0.45)),
                    shoulder.add(out.scale(w * 1.25)).subtract(0, h * 0.3, 0),
                    w * 0.2f, BONE_WHITE, BONE_WHITE, alpha * 0.9f);
            FxGeometry.shard(fog, cam, hip.add(out.scale(w * 0.3)),
                    hip.add(out.scale(w * 0.55)).subtract(0, h * 0.52, 0),
                    w * 0.24f, BONE_WHITE, BONE_WHITE, alpha * 0.9f);
        }
    }

    private void landBurst(VertexConsumer buffer, Vec3 cam, float t) {
        if (landFlash <= 0.03f) return;
        // spread grows as landFlash decays, pushing the ring from 0.8 to 2.0 times bodySpan.
        float spread = 1f - landFlash;
        Vec3 g = ground();
        double reach = bodySpan() * (0.8 + 1.2 * spread);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) reach,
                0.34f, DULL_RED, 0.45f * landFlash * fade, 30);
        for (int i = 0; i < FLOOR_TEETH; i++) {
            // Twelve teeth evenly placed on the ring edge, turning slowly with t, each pointing
            // outward and slightly up.
            double a = i * (2 * Math.PI / FLOOR_TEETH) + t * 0.01;
            Vec3 out = side().scale(Math.cos(a)).add(flat().scale(Math.sin(a)));
            Vec3 base = new Vec3(g.x, g.y + 0.06, g.z).add(out.scale(reach));
            FxGeometry.shard(buffer, cam, base,
                    base.add(out.scale(bodySpan() * 0.3)).add(0, bodySpan() * 0.1, 0),
                    (float) (bodySpan() * 0.07), DULL_RED, THREAD_RED, 0.7f * landFlash * fade);
        }
    }

    private void press(VertexConsumer buffer, Vec3 cam, float t) {
        if (!landed || t > landAt + PRESS_TICKS) return;
        // Shrinks linearly to nothing over PRESS_TICKS after landing.
        float k = 1f - Math.max(0f, (t - landAt) / (float) PRESS_TICKS);
        if (k <= 0.02f) return;
        Vec3 at = new Vec3(targetCenter.x, targetBox.maxY + 0.05, targetCenter.z);
        FxGeometry.disc(buffer, cam, at, new Vec3(0, -1, 0),
                (float) (bodySpan() * 0.8) * k, 20, BONE_WHITE, DULL_RED,
                0.85f * k * fade, 0.2f * k * fade);
    }

    private Vec3 clampAbove(Vec3 p) {
        // Keeps cut threads at least 0.1 above the ground.
        double floor = ground().y + 0.1;
        return p.y < floor ? new Vec3(p.x, floor, p.z) : p;
    }

    private void lashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lash <= 0.03f) return;
        Vec3 at = landingPoint();
        // Cords stretch from 0 to full length over LASH_TICKS; lash stays 0 before fall, so t is
        // already past landAt here.
        float run = Math.min(1f, (t - landAt) / LASH_TICKS);
        for (int i = 0; i < LASH_CORDS; i++) {
            double a = i * (2 * Math.PI / LASH_CORDS) + t * 0.05;
            Vec3 out = aroundAim(a);
            Vec3[] pts = new Vec3[4];
            for (int k = 0; k < 4; k++) {
                double u = k / 3.0;
                // Reach runs from 0.2 to 1.5 bodySpan along each cord, and the vertical wave fades
                // as run reaches 1.
                pts[k] = at.add(out.scale(bodySpan() * (0.2 + 1.3 * u * run)))
                        .add(0, Math.sin(u * Math.PI + i) * bodySpan() * 0.18 * (1f - run), 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f, 0.012f,
                    THREAD_RED, DULL_RED, 0.7f * lash * fade, 0f);
        }
    }

    /** Dark layer: the knot mass and its windings, the figure, the collapse and the slabs. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The knot mass and windings are drawn only while residue is above 0.02.
        float left = residue(t);
        if (left > 0.02f) {
            Vec3 c = knotAt(t);
            float r = knotRadius(t);
            float h = knotHeight(t);
            if (heavy > 0.04f) {
                FxGeometry.boulder(fog, cam, c, r, h, r * 0.9f, 0.32f, massSeed,
                        t * 0.02, BRUISE, VOID_VIOLET, 0.9f * heavy * left * fade);
            }
            float cord = 0.88f * Math.min(1f, wound) * left * fade;
            for (int i = 0; i < LOOPS; i++) {
                windLoop(fog, cam, c, r, h, loopTilt[i] + t * 0.03, r * 0.13f,
                        VOID_VIOLET, BRUISE, cord);
            }
            // Extra loops 8% larger and offset by π/8, one for each loop added by secondWinding.
            for (int i = 0; i < secondLoops; i++) {
                windLoop(fog, cam, c, r * 1.08f, h * 1.08f, loopTilt[i] + Math.PI / 8 + t * 0.03,
                        r * 0.1f, VOID_VIOLET, BRUISE, cord);
            }
            silhouette(fog, cam, t);
        }
        collapse(fog, cam, t);
        if (!slabs.isEmpty()) {
            // Fraction of the frame past the last tick, clamped to 0..1, used to blend prev to pos
            // and spin.
            double pt = Math.max(0.0, Math.min(1.0, t - age));
            for (Slab s : slabs) {
                Vec3 at = s.prev.lerp(s.pos, pt);
                // Moving slabs fade with their own age; resting ones follow residue.
                float alive = s.resting ? residue(t) : 1f - s.age / (float) s.life;
                if (alive <= 0.02f) continue;
                FxGeometry.boulder(fog, cam, at, s.size, s.size * 0.6f, s.size * 0.85f,
                        0.38f, s.seed, s.yaw + s.spin * pt, BRUISE, VOID_VIOLET,
                        0.8f * alive * fade);
            }
        }
    }

    /** Ring of dark panels around the ground point, closing in and sinking for a few ticks after landing. */
    private void collapse(VertexConsumer fog, Vec3 cam, float t) {
        if (!landed || t > landAt + COLLAPSE_TICKS) return;
        // Over COLLAPSE_TICKS the radius shrinks from 1.2 to 0.336 bodySpan and the height from
        // 0.9 to 0.585 bodySpan.
        float k = Math.max(0f, Math.min(1f, (t - landAt) / (float) COLLAPSE_TICKS));
        float left = 1f - k;
        if (left <= 0.02f) return;
        Vec3 g = ground();
        double r = bodySpan() * 1.2 * (1.0 - 0.72 * k);
        // Each panel spans half on either side of its angle, so the eight panels close the ring.
        double half = Math.PI / FALL_PANELS;
        float h = (float) (bodySpan() * 0.9 * (1f - 0.35f * k));
        for (int i = 0; i < FALL_PANELS; i++) {
            double a = i * (2 * Math.PI / FALL_PANELS);
            Vec3 d0 = side().scale(Math.cos(a - half)).add(flat().scale(Math.sin(a - half)));
            Vec3 d1 = side().scale(Math.cos(a + half)).add(flat().scale(Math.sin(a + half)));
            Vec3 start = g.add(d0.scale(r));
            Vec3 end = g.add(d1.scale(r));
            FxGeometry.wall(fog, cam, start, end, h, VOID_VIOLET, BRUISE,
                    0.92f * left * fade, 0.78f * left * fade);
        }
    }

    /** A tilted, slightly wobbling ring of tube segments around the center. */
    private static void windLoop(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius,
                                 float height, double tilt, float tube, int colorA, int colorB,
                                 float alpha) {
        if (alpha <= 0.02f || radius <= 0.02f) return;
        // Loop normal taken from tilt, so each tilt value gives a different plane.
        Vec3 axis = new Vec3(Math.cos(tilt) * 0.55, Math.sin(tilt * 1.3), Math.sin(tilt) * 0.55).normalize();
        // Switches the reference vector when the axis is near vertical so the cross products stay
        // well defined.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = axis.cross(ref).normalize();
        Vec3 v = axis.cross(u).normalize();
        Vec3 prev = null;
        // Runs LOOP_SEGS + 1 points; the last one at 2π matches the first, which closes the ring
        // with LOOP_SEGS tubes.
        for (int i = 0; i <= LOOP_SEGS; i++) {
            double a = i * (2 * Math.PI / LOOP_SEGS);
            double wobble = 1.0 + 0.1 * Math.sin(a * 3 + tilt * 5);
            Vec3 p = center.add(u.scale(Math.cos(a) * radius * wobble))
                    .add(v.scale(Math.sin(a) * radius * wobble))
                    .add(0, Math.sin(a * 2 + tilt) * (height - radius) * 0.35, 0);
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, LOOP_SIDES,
                        colorA, colorB, alpha, alpha * 0.85f);
            }
            prev = p;
        }
    }
}
