package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Slash: the user hones a steel edge at the hand, then a flat edge plane sweeps across the target
 * at a single height. On the cut the target is struck with a snap reaction, nearby cameras get
 * trauma, glints fly along the cut, and a white/red cut line lingers on the target before fading.
 */
final class SlashFx extends AbstractMoveFx {

    private static final int STEEL = 0xFFBFD0DC;        // clean steel
    private static final int STEEL_PALE = 0xFFE8F2F8;   // pale steel halo
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED_LINE = 0xFFE01A2B;     // the red accent of the cut line

    /** Nominal tick timings; rescaled per {@link #duration}. */
    private static final int NOMINAL_TICKS = 40;
    private static final int SET_NOMINAL = 10;          // hone / set phase
    private static final int STROKE_NOMINAL = 10;       // the edge pass starts
    private static final int STROKE_TICKS_NOMINAL = 6;  // travel over the target
    private static final float LEAD_IN_TICKS = 2f;      // edge draw-in from the hand to the stroke start, before the pass
    private static final int SETTLE_NOMINAL = 26;       // the plane starts being eaten
    private static final int PLANE_GONE_NOMINAL = 34;   // the edge plane has swept clear

    private static final float CUT_POWER = 1.4f;
    private static final float CUT_TRAUMA = 0.75f;
    private static final double TRAUMA_RANGE = 30.0;

    private static final int PLANE_STRIPS = 14;         // quad strips along the edge plane
    private static final double OVERRUN = 0.85;         // the stroke runs past the target's sides
    private static final double PLANE_DEPTH = 1.55;     // plane extent along the cast direction, relative to target depth
    private static final double CUT_HEIGHT = 0.10;      // cut line rides just above the target's centre
    private static final int EDGE_SEGS = 3;
    private static final int GLINTS = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double floorY;
    private final int setEnd, strokeStart, strokeTicks, cutAt, settleAt, planeGone;
    private float flash;
    private boolean cut;

    SlashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        this.setEnd = beat(SET_NOMINAL);
        // Clamped to setEnd so the stroke never begins before the hone phase ends, even when
        // rounding in beat() puts them out of order.
        this.strokeStart = Math.max(setEnd, beat(STROKE_NOMINAL));
        // At least 2 ticks, so pass() never divides by zero and the sweep never lands in a single
        // frame.
        this.strokeTicks = Math.max(2, beat(STROKE_TICKS_NOMINAL));
        this.cutAt = strokeStart + strokeTicks;
        // The settle and plane-gone beats keep at least 4 ticks after the cut and after each
        // other, so on short durations the plane is still seen before it is eaten.
        this.settleAt = Math.max(cutAt + 4, beat(SETTLE_NOMINAL));
        this.planeGone = Math.max(settleAt + 4, beat(PLANE_GONE_NOMINAL));
    }

    /** Remap a nominal 40-tick beat onto this move's duration, at least 1. */
    private int beat(int nominal) {
        // Example: for a 20-tick move, beat(26) = round(26 * 20 / 40) = 13 and beat(6) = 3. The
        // floor of 1 keeps very short moves from collapsing phases onto tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    /** The user's own size — the edge arm scales with this, not with the target. */
    private double userSpan() {
        return Math.max(0.9, body().getSize());
    }

    /** Horizontal sweep axis — lateral of the cast direction, with a fixed fallback when it is vertical. */
    private Vec3 lateral() {
        Vec3 s = dir.cross(UP);
        // Taking the cross product with UP leaves nothing when the cast direction is vertical, so
        // below 1e-6 a fixed X axis is used instead of normalising a near-zero vector.
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    private Vec3 above(Vec3 p) {
        // Keeps any point at least 0.15 above the target's floor, so geometry never sinks into the
        // ground under the target.
        return p.y >= floorY + 0.15 ? p : new Vec3(p.x, floorY + 0.15, p.z);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static float smoothstep(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    /** One constant stroke level across the whole pass — the cut line is a single height. */
    private double level() {
        return targetCenter.y + targetBox.getYsize() * CUT_HEIGHT;
    }

    /** Half the sweep span across the target. */
    private double halfRun() {
        // The sweep covers the target's half-width plus OVERRUN times its full width. Example: a
        // 0.6-wide target gives 0.3 + 0.51 = 0.81 to each side. The floor is 0.6.
        return Math.max(0.6, targetBox.getXsize() * 0.5 + targetBox.getXsize() * OVERRUN);
    }

    /** Stroke start endpoint (at level, half-run to one side of centre, nudged toward the caster). */
    private Vec3 strokeFrom() {
        return above(new Vec3(targetCenter.x, level(), targetCenter.z)
                .add(lateral().scale(halfRun()))
                .subtract(dir.scale(targetBox.getZsize() * 0.15)));
    }

    /** Stroke end endpoint — same height and nudge, half-run to the other side. */
    private Vec3 strokeTo() {
        return above(new Vec3(targetCenter.x, level(), targetCenter.z)
                .subtract(lateral().scale(halfRun()))
                .subtract(dir.scale(targetBox.getZsize() * 0.15)));
    }

    /** Stroke progress 0→1 over its travel, eased out. */
    private float pass(float t) {
        float u = clamp01((t - strokeStart) / strokeTicks);
        // Ease-out: at u = 0.5 the stroke is already 0.75 along, so it starts fast and slows into
        // the end.
        return 1f - (1f - u) * (1f - u);
    }

    /** A point along the stroke: 0 is the stroke start, 1 the end. */
    private Vec3 edgeMid(float k) {
        return strokeFrom().lerp(strokeTo(), k);
    }

    /** The edge points along the cast direction. */
    private Vec3 edgeAxis() {
        return dir;
    }

    /** Half-extent of the plane along the edge axis. */
    private double edgeHalf() {
        return Math.max(0.35, targetBox.getZsize() * PLANE_DEPTH * 0.5);
    }

    /** The hand point the edge is held at before the stroke. */
    private Vec3 handHigh() {
        AABB box = body();
        // Fallback hand position: forward, to the side and up from the body's centre.
        Vec3 root = box.getCenter().add(dir.scale(box.getXsize() * 0.30))
                .add(lateral().scale(box.getXsize() * 0.34))
                .add(0, box.getYsize() * 0.42, 0);
        return above(orbAnchor(root));
    }

    /** Where the edge root is at time t: held at the hand, drawn in to the stroke start, then riding the stroke. */
    private Vec3 edgeRoot(float t) {
        // Before the lead-in window the edge stays at the hand. Only in the last LEAD_IN_TICKS
        // before strokeStart is it drawn to the stroke start, so there is no jump when the pass
        // begins.
        if (t <= strokeStart - LEAD_IN_TICKS) return handHigh();
        if (t <= strokeStart) {
            float u = smoothstep((t - (strokeStart - LEAD_IN_TICKS)) / LEAD_IN_TICKS);
            return handHigh().lerp(strokeFrom(), u);
        }
        return edgeMid(pass(t));
    }

    /** Edge visibility: fades in over the set, and snaps off shortly after the cut. */
    private float honed(float t) {
        // Setting the divisor to setEnd - 2 gives full visibility two ticks before the set ends.
        // This lines up with the bell that sounds at setEnd - 2. The floor of 1 avoids dividing by
        // zero or a negative number.
        float in = clamp01(t / Math.max(1, setEnd - 2));
        // Full until one tick after the cut, then fades to zero over 4 ticks.
        float out = 1f - clamp01((t - (strokeStart + strokeTicks + 1)) / 4f);
        return in * out * fade;
    }

    /** How far the plane has been consumed from behind, from the settle until it is gone. */
    private float eaten(float t) {
        return clamp01((t - settleAt) / Math.max(1, planeGone - settleAt));
    }

    @Override
    protected void onTick() {
        // The flash is set to 1 on the cut and decays geometrically, so it drops below the 0.05
        // flare threshold after about 9 ticks.
        flash *= 0.7f;

        if (age < setEnd) {
            gatherSelf(0.45f);
            if (age == 2) sound(handHigh(), SoundEvents.GRINDSTONE_USE, 0.5f, 1.25f);
            if (age == setEnd - 2) sound(handHigh(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.95f);
            if (age % 4 == 0) mote(edgeTip(age).add(jitter(0.05)), new Vec3(0, 0.01, 0), 8,
                    0.035f * scale, STEEL_PALE, WHITE, -0.001f, 0.92f); // fine steel dust off the edge tip
        }

        if (age == strokeStart) {
            // The stroke starts: forward lunge plus the sweep sounds.
            thrustSelf(0f);
            sound(strokeFrom(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.55f);
            sound(strokeFrom(), SoundEvents.WIND_CHARGE_THROW, 0.75f, 1.6f);
        }

        // Uses >= with the cut latch, so the strike happens exactly once even if a tick skips past
        // cutAt.
        if (age >= cutAt && !cut) {
            cut = true;
            flash = 1f;
            strikeTarget(CUT_POWER, React.SNAP);
            traumaNear(CUT_TRAUMA, TRAUMA_RANGE);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 1.1f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.45f, 1.95f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.32f, 1.9f);
            for (int g = 0; g < GLINTS; g++) {              // glints flung left/right along the cut
                // Each glint goes either way along the lateral axis at random. It is jittered and
                // renormalised so the speed is set only by the scale that follows.
                Vec3 out = lateral().scale(rnd.nextBoolean() ? 1 : -1).add(jitter(0.4)).normalize();
                mote(above(impactPoint.add(jitter(0.12))), out.scale(0.12 + rnd.nextDouble() * 0.16)
                        .add(0, 0.05, 0), 12 + rnd.nextInt(6), 0.05f * scale, WHITE, STEEL_PALE, 0.012f, 0.94f);
            }
        }

        if (age == settleAt) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 1.2f);
        }
    }

    /** Tip of the edge arm; it droops slightly while the edge is not fully honed. */
    private Vec3 edgeTip(float t) {
        Vec3 hand = edgeRoot(t);
        // Uses the same reach formula as renderHandEdge, so the dust motes sit on the drawn tip.
        // Change them together.
        return above(hand.add(edgeAxis().scale(Math.max(0.3, userSpan() * 0.34)))
                .subtract(0, Math.max(0.05, userSpan() * 0.05) * (1f - honed(t)), 0));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The edge from the hand, scaled to the user's size.
        renderHandEdge(buffer, cam, t);
        // The stroke's plane: a flat strip sweeping along the stroke, eaten from behind after the settle.
        renderPlane(buffer, cam, camLeft, camUp, t);
        // Drawn last and only after the cut, so the lingering line sits over the fading plane.
        renderCut(buffer, cam, camLeft, camUp, t);
    }

    private void renderHandEdge(VertexConsumer buffer, Vec3 cam, float t) {
        float hard = honed(t);
        // Skips drawing once the edge is nearly invisible.
        if (hard <= 0.02f) return;
        Vec3 hand = edgeRoot(t);
        Vec3 axis = edgeAxis();
        double len = Math.max(0.3, userSpan() * 0.34);                        // the user's reach, not the target's span
        float w = (float) Math.max(0.05, userSpan() * 0.09);
        // Tapered segments from the hand to the tip.
        Vec3 prev = hand;
        for (int i = 1; i <= EDGE_SEGS; i++) {
            double s0 = (i - 1) / (double) EDGE_SEGS, s1 = i / (double) EDGE_SEGS;
            Vec3 next = above(hand.add(axis.scale(len * s1)));
            // Each segment's width tapers linearly, down to 34% near the tip.
            FxGeometry.shard(buffer, cam, prev, next, w * (float) (1.0 - s0 * 0.66),
                    STEEL, STEEL_PALE, 0.8f * hard);
            prev = next;
        }
        if (t < setEnd) {                                                     // a ring running up the edge while it is set
            float k = clamp01(t / Math.max(1, setEnd));
            Vec3 at = above(hand.add(axis.scale(len * k)));
            FxGeometry.disc(buffer, cam, at, axis, w * 1.5f * (1f - k * 0.5f), 10, WHITE, STEEL_PALE, 0.55f * hard, 0f);
        }
    }

    private void renderPlane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < strokeStart) return;
        float front = pass(t);                                   // FRONT: where the stroke is now, advancing
        if (front <= 0.001f) return;
        float back = eaten(t);                                   // BACK: how far the plane has been eaten (0 = none yet)
        // Bails once the back has reached the end. The back may also overtake the front if the
        // eaten fraction runs past the pass fraction; those strips are skipped below.
        if (back >= 0.999f) return;                              // fully eaten — nothing left to draw
        Vec3 axis = edgeAxis().scale(edgeHalf());
        float alive = 1f - back;                                 // fades out as the plane is eaten

        // The plane spans [back → front]: faint at the back, brightest at the advancing front.
        for (int i = 0; i < PLANE_STRIPS; i++) {
            float k0 = back + (front - back) * i / PLANE_STRIPS;
            float k1 = back + (front - back) * (i + 1) / PLANE_STRIPS;
            // Skips strips with no length or reversed ones, which happen when back meets or passes
            // front.
            if (k1 <= k0) continue;
            Vec3 a = edgeMid(k0), b = edgeMid(k1);
            // Alpha runs from 10% at the back to 80% at the front of the live span. The max()
            // guards against a zero-width span.
            float fade0 = alive * fade * (0.10f + 0.70f * (k0 - back) / Math.max(0.001f, front - back));
            float fade1 = alive * fade * (0.10f + 0.70f * (k1 - back) / Math.max(0.001f, front - back));
            // Pale steel on the trailing side of each strip, white on the leading side.
            Vec3 A0 = above(a.add(axis)), B0 = above(a.subtract(axis));
            Vec3 B1 = above(b.subtract(axis)), A1 = above(b.add(axis));
            FxGeometry.quadShaded(buffer, cam,
                    A0.x, A0.y, A0.z, STEEL_PALE, fade0 * 0.35f, B0.x, B0.y, B0.z, STEEL_PALE, fade0 * 0.35f,
                    B1.x, B1.y, B1.z, WHITE, fade1, A1.x, A1.y, A1.z, WHITE, fade1);
        }
        // The advancing edge: a thin hard line at the front of the plane.
        Vec3 lead = edgeMid(front);
        FxGeometry.cylinder(buffer, cam, above(lead.add(axis)), above(lead.subtract(axis)), 0.05f * alive, 0.05f * alive, 6,
                WHITE, WHITE, 0.95f * alive * fade, 0.95f * alive * fade);
        // A wider white flare on the edge while the cut flash lasts.
        if (flash > 0.05f) {
            float r = 0.05f + 0.16f * flash;
            FxGeometry.cylinder(buffer, cam, above(lead.add(axis)), above(lead.subtract(axis)), r, r, 8, WHITE, WHITE,
                    0.9f * flash * fade, 0.9f * flash * fade);
        }
    }

    private void renderCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cut) return;
        // The cut line on the target's face, nudged slightly toward the caster; its width flashes and then it fades.
        Vec3 out = dir.scale(-1).scale(0.04);
        double half = Math.max(0.3, targetBox.getXsize() * 0.55);
        Vec3 mid = new Vec3(targetCenter.x, level(), targetCenter.z).add(out);
        Vec3 a = above(mid.add(lateral().scale(half))), b = above(mid.subtract(lateral().scale(half)));
        // The cut line fades linearly over whatever time is left after the cut. The floor of 1
        // avoids dividing by zero when the cut lands on the final tick.
        float life = 1f - clamp01((t - cutAt) / Math.max(1, duration - cutAt));
        float bright = (0.45f + 0.55f * flash) * life * fade;
        // White outer line with a thin red core.
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.055f + 0.09f * flash, WHITE, bright);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.022f, RED_LINE, 0.95f * life * fade);
    }
}
