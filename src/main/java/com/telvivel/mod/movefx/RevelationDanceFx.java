/*
 * Drives a timed move effect in phases. A lobed loop is traced on the floor around the caster, and
 * its hue cycles until a lock tick and then settles on one picked at construction. That hue floods
 * in from both ends while the loop turns upright; the loop then flies to the target, strikes it
 * once and unwinds from both ends. onTick runs the one-off events, particles and sounds off the
 * integer age, while renderCore rebuilds the whole loop on each call from functions of time such
 * as centerAt, peel, front and eaten. Phase boundaries are fixed at construction, and struck,
 * flash and lockFlash carry the lock and impact moments from ticks into rendering.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// a lobed loop traced on the floor around the caster, shuffled through hues until one locks, peeled upright and flung through the target before it unwinds.
final class RevelationDanceFx extends AbstractMoveFx {
    /**
     * reference length the phase constants below are written against; beat rescales each of them
     * by duration over this.
     */
    private static final int NOMINAL = 56;
    private static final int TRACE_END = 18;
    private static final int SHUFFLE_END = 24;
    private static final int PEEL_TICKS = 6;
    private static final int FLOOD_END = 32;
    private static final int ARRIVE = 44;
    private static final int UNWIND_END = 56;

    /**
     * samples around the loop; the band is drawn as POINTS segments between POINTS + 1 points.
     */
    private static final int POINTS = 64;
    private static final int FIN_EVERY = 2;
    /**
     * how far, as a 0..1 distance from the loop ends, the hue creeps during the shuffle before the
     * flood carries it the rest of the way.
     */
    private static final float SHUFFLE_REACH = 0.3f;
    /**
     * equals the largest value lobeRadius can reach (0.72 + 0.34 + 0.10), so SPAN * radius is the
     * loop's outermost reach.
     */
    private static final double SPAN = 1.16;
    private static final int SCUFFS = 8;
    private static final int CHALK = 0xFFFFFFFF;
    private static final int PALE = 0xFFDCE8F5;
    private static final int SCUFF = 0xFFB4C8DC;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int[] HUES = {0xFFFF3B2E, 0xFF2E9BFF, 0xFFFFD11E, 0xFF35D06A, 0xFF9B4DFF, 0xFFFF6FC4, 0xFF1FE0D4, 0xFFFF8A2B};

    /**
     * chosen is the hue the loop locks on; shuffleSeed only sets where the pre-lock cycle starts,
     * so the lock can jump to any hue.
     */
    private final int chosen = rnd.nextInt(HUES.length);
    private final int shuffleSeed = rnd.nextInt(HUES.length);
    /**
     * worked for a 28-tick duration: traceEnd 9, shuffleEnd 12, peelEnd 15, floodEnd 17, arrive
     * 23, unwindEnd 29; the floors only bite where rounding would squeeze a phase, lifting
     * floodEnd from 16, arrive from 22 and unwindEnd from 28. launch equals floodEnd, so the
     * flight starts as the flood ends.
     */
    private final int traceEnd = Math.max(4, beat(TRACE_END));
    private final int shuffleEnd = Math.max(traceEnd + 3, beat(SHUFFLE_END));
    private final int peelEnd = shuffleEnd + Math.max(3, beat(PEEL_TICKS));
    private final int floodEnd = Math.max(peelEnd + 2, beat(FLOOD_END));
    private final int launch = floodEnd;
    private final int arrive = Math.max(launch + 6, beat(ARRIVE));
    private final int unwindEnd = Math.max(arrive + 6, beat(UNWIND_END));

    /**
     * struck latches the single impact tick; flash and lockFlash are set to 1 on impact and lock,
     * decay in onTick and drive the bursts in renderCore.
     */
    private boolean struck;
    private float flash;
    private float lockFlash;

    RevelationDanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    // phase ages scale off the 56-tick reference; each phase is also kept a few ticks past the previous one, so no order can ever invert.
    private int beat(int nominal) {
        // e.g. duration 28: beat(18) = round(18 * 28 / 56) = 9; the outer max keeps every phase at
        // least one tick long.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // float-safe clamp01.
    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private double floorY() {
        return targetBox.minY;
    }

    // the lower of the target's feet and just under the caster.
    private double casterFloor() {
        return Math.min(targetBox.minY, source.y - 0.2);
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // dir with its vertical part dropped; a zero or nearly vertical dir falls back to +x so
        // the loop always has a horizontal chord.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 flatSide() {
        // UP crossed with a horizontal unit vector already has length 1; with flatAim and UP this
        // gives the frame the loop is built in.
        return UP.cross(flatAim()).normalize();
    }

    private double figureRadius() {
        // loop scale follows the target's height, never under one block; e.g. a 1.8-tall box gives
        // 1.53.
        return Math.max(1.0, targetBox.getYsize() * 0.85);
    }

    private float bandBase() {
        return (float) Math.max(0.35, targetBox.getYsize() * 0.3);
    }

    // 0 until the shuffle ends, then a quick peel to 1 with the figure standing upright. smoothstep'd.
    private float peel(float t) {
        if (t <= shuffleEnd)
            return 0;
        float p = clamp01((t - shuffleEnd) / (float) (peelEnd - shuffleEnd));
        // smoothstep of the linear progress; with shuffleEnd 12 and peelEnd 15, t = 13.5 gives p =
        // 0.5 and a peel of 0.5.
        return p * p * (3 - 2 * p);
    }

    private Vec3 planeAcross(float t) {
        double phi = peel(t) * Math.PI / 2;
        // turns the loop's second axis from the flat side vector to UP by a quarter turn as peel
        // goes 0 to 1; the chord stays flatAim, so at full peel the loop stands in the vertical
        // plane holding the aim.
        return flatSide().scale(Math.cos(phi)).add(UP.scale(Math.sin(phi)));
    }

    private Vec3 bandOut(float t) {
        double phi = peel(t) * Math.PI / 2;
        // the band's outward direction turns with the plane, UP while flat and -flatSide when
        // upright; at every peel it stays perpendicular to both planeAcross and flatAim, so panels
        // always stand off the loop's plane.
        return UP.scale(Math.cos(phi)).subtract(flatSide().scale(Math.sin(phi)));
    }

    // three-lobed radius with a faint six-fold ripple.
    private static double lobeRadius(double u) {
        double th = u * Math.PI * 2;
        // stays between 0.28 and 1.16, so the outline never folds through the center; u and u + 1
        // give the same radius, which closes the loop.
        return 0.72 + 0.34 * Math.sin(3 * th) + 0.10 * Math.sin(6 * th + 0.8);
    }

    // over the caster at foot level, rising as the figure peels upright.
    private Vec3 danceCenter(float t) {
        double r = figureRadius();
        // the lift of SPAN * r * 0.95 is just under the loop's full reach, so the upright loop's
        // lowest lobe ends up near the caster's floor.
        return new Vec3(source.x, casterFloor() + 0.02 + SPAN * r * 0.95 * peel(t), source.z);
    }

    private Vec3 arriveCenter() {
        double r = figureRadius();
        // keeps the arrival center at least 0.35 of the full reach above the target's floor, so a
        // short target does not sink the loop into the ground.
        return new Vec3(targetCenter.x, Math.max(targetCenter.y, floorY() + SPAN * r * 0.35), targetCenter.z);
    }

    private Vec3 centerAt(float t) {
        // flight starts from danceCenter at the same t, already fully raised because peelEnd is
        // kept at least two ticks before launch.
        Vec3 from = danceCenter(t);
        if (t <= launch)
            return from;
        Vec3 to = arriveCenter();
        if (t <= arrive) {
            float p = clamp01((t - launch) / (float) (arrive - launch));
            float ease = p * p * (3 - 2 * p); // smoothstep flight to the target
            return from.add(to.subtract(from).scale(ease));
        }
        float past = clamp01((t - arrive) / (float) (unwindEnd - arrive));
        return to.add(flatAim().scale(figureRadius() * 2.2 * past)); // sails on through and out the far side
    }

    // how much of the loop has been traced.
    private float reveal(float t) {
        return clamp01(t / (float) traceEnd);
    }

    private float front(float t) {
        // distance from the loop ends, 0..1, that the hue has reached: linear to SHUFFLE_REACH
        // over the shuffle, then to 1 by floodEnd; e.g. with traceEnd 9, shuffleEnd 12, floodEnd
        // 17, t = 10.5 gives 0.15 and t = 14.5 gives 0.65.
        if (t <= traceEnd)
            return 0;
        if (t < shuffleEnd)
            return SHUFFLE_REACH * (t - traceEnd) / (shuffleEnd - traceEnd);
        return SHUFFLE_REACH + (1 - SHUFFLE_REACH) * clamp01((t - shuffleEnd) / (float) (floodEnd - shuffleEnd));
    }

    // unwind progress after arrival.
    private float eaten(float t) {
        return clamp01((t - arrive) / (float) (unwindEnd - arrive));
    }

    // before the lock the hue cycles every two ticks; after it, the chosen hue.
    private int hueAt(float t) {
        if (t >= shuffleEnd)
            return HUES[chosen];
        // ticks since the trace ended, halved and truncated; floorMod keeps the index inside HUES
        // even if this comes out negative.
        int step = (int) ((t - traceEnd) * 0.5f);
        return HUES[Math.floorMod(shuffleSeed + step, HUES.length)];
    }

    private Vec3 figurePoint(double u, Vec3 center, Vec3 chord, Vec3 across, double r) {
        double th = u * Math.PI * 2;
        double rad = lobeRadius(u) * r;
        return center.add(chord.scale(Math.cos(th) * rad)).add(across.scale(Math.sin(th) * rad));
    }

    private Vec3 figureAt(double u, float t) {
        return figurePoint(u, centerAt(t), flatAim(), planeAcross(t), figureRadius());
    }

    private Vec3 headPoint(float t) {
        return figureAt(reveal(t), t);
    }

    private int bandColor(double u, float t) {
        float f = front(t);
        // 0 at either end of the loop and 1 at its midpoint u = 0.5, so the hue floods in from
        // both ends and meets in the middle.
        double dist = Math.min(u, 1 - u) * 2;
        if (dist > f)
            return CHALK;
        // soft edge 0.12 wide behind the front; e.g. f = 0.5, u = 0.2 gives dist 0.4 and bleed
        // about 0.83.
        float bleed = clamp01((f - (float) dist) / 0.12f);
        int c = FxGeometry.lerpColor(CHALK, hueAt(t), bleed);
        float drain = eaten(t);
        // once unwinding starts the color is pulled back to chalk in step with eaten.
        return drain > 0 ? FxGeometry.lerpColor(c, CHALK, drain) : c;
    }

    private float finOut(double u, float t) {
        float f = front(t);
        double dist = Math.min(u, 1 - u) * 2;
        if (dist > f)
            return 0;
        // rises to full within 0.25 behind the front and drops to 0 as the loop unwinds.
        return clamp01((f - (float) dist) * 4f) * (1 - eaten(t));
    }

    private float bandHeight(double u, float t) {
        // fins raise the band up to 2.2x its base, shrinking as it unwinds
        return bandBase() * (1 + 1.2f * finOut(u, t)) * (1 - eaten(t) * 0.45f);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            swaySelf(5, 4.5f);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 1.45f);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 1.1f);
        }
        // decays by 0.35 each tick: 1, 0.35, 0.12, 0.04, so the render's 0.05 cutoff hides the
        // lock flash after three ticks.
        if (lockFlash > 0)
            lockFlash *= 0.35f;

        // each phase block returns, so a tick runs one phase, except the lock and launch ticks,
        // which fall through into the flood and flight blocks below.
        if (age <= traceEnd) { // brushing
            gatherSelf(0.5f);
            Vec3 head = headPoint(age);
            for (int i = 0; i < 2; i++)
                mote(head.add(jitter(0.1)), jitter(0.03).add(0, 0.02, 0), 10 + rnd.nextInt(6), 0.05f, CHALK, PALE, 0.002f, 0.95f);
            if (age % 3 == 0) {
                sound(head, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.9f + age / (float) traceEnd * 0.8f); // climbing scale as the trace completes
                puff(head.add(jitter(0.12)), jitter(0.02).add(0, 0.015, 0), 18 + rnd.nextInt(8), 0.18f, 0.022f, SCUFF, 0.2f);
            }
            return;
        }

        if (age < shuffleEnd) { // shuffling — the loop hops colors
            gatherSelf(0.35f);
            if (age % 2 == 0)
                sound(danceCenter(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.34f, 0.7f + rnd.nextFloat() * 1.1f);
            // u below SHUFFLE_REACH * 0.5 keeps these motes near the u = 0 end, inside the
            // farthest stretch the shuffle hue can reach.
            Vec3 lit = figureAt(rnd.nextDouble() * SHUFFLE_REACH * 0.5, age);
            mote(lit, jitter(0.04), 8, 0.05f, hueAt(age), CHALK, 0, 0.94f);
            return;
        }

        if (age == shuffleEnd) { // locked — the reveal
            lockFlash = 1f;
            swaySelf(2, 4f);
            sound(danceCenter(age), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.95f, 0.85f);
            sound(danceCenter(age), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 1.15f);
            sound(danceCenter(age), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.55f, 1.3f);
            traumaNear(0.35f, 24);
            for (int i = 0; i < 16; i++) { // motes rise from all around the loop
                Vec3 at = figureAt(i / 16.0, age);
                mote(at, UP.scale(0.05 + rnd.nextDouble() * 0.05).add(jitter(0.03)), 12 + rnd.nextInt(6), 0.06f, CHALK, HUES[chosen], 0.002f, 0.94f);
            }
        }

        if (age < floodEnd) { // hue floods in from both ends of the loop
            float f = front(age);
            for (int i = 0; i < 3; i++) {
                // u = f/2 and 1 - f/2 are the two points where dist equals the front, so motes
                // follow both flood edges.
                double u = rnd.nextBoolean() ? f * 0.5 : 1 - f * 0.5;
                mote(figureAt(u, age).add(jitter(0.08)), jitter(0.05), 10, 0.06f, HUES[chosen], CHALK, 0, 0.93f);
            }
            if (age % 3 == 0)
                sound(figureAt(f * 0.5, age), SoundEvents.GLASS_PLACE, 0.3f, 1.6f);
            if (age % 4 == 0)
                sound(danceCenter(age), SoundEvents.WIND_CHARGE_THROW, 0.3f, 1.35f);
            return;
        }

        if (age == launch) { // the figure launches toward the target
            thrustSelf(0);
            sound(danceCenter(age), SoundEvents.PLAYER_ATTACK_SWEEP, 0.95f, 0.7f);
            sound(danceCenter(age), SoundEvents.WIND_CHARGE_THROW, 0.8f, 0.85f);
            sound(danceCenter(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.95f);
            traumaNear(0.45f, 26);
        }

        if (age < arrive) {
            for (int i = 0; i < 4; i++) {
                Vec3 at = figureAt(rnd.nextDouble(), age);
                mote(at, dir.scale(-0.06).add(jitter(0.04)), 9 + rnd.nextInt(5), 0.055f, HUES[chosen], CHALK, 0, 0.94f);
            }
            if (age % 4 == 0)
                sound(centerAt(age), SoundEvents.BREEZE_DEFLECT, 0.35f, 1.5f);
            return;
        }

        // the first tick at or after arrive; struck keeps the hit, sounds and bursts from
        // repeating on later ticks.
        if (!struck) { // impact
            struck = true;
            flash = 1f;
            strikeTarget(1.5f, React.SPIN);
            traumaNear(0.8f, 30);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.35f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.9f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 1f, 0.62f);
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint.add(out.scale(0.3)), out.scale(0.14 + rnd.nextDouble() * 0.26), 14 + rnd.nextInt(10),
                    0.07f, HUES[chosen], CHALK, 0.004f, 0.94f);
            }
            for (int i = 0; i < 6; i++)
                puff(ground().add(jitter(0.5)), jitter(0.04).add(0, 0.02, 0), 22 + rnd.nextInt(10), 0.3f, 0.035f, SCUFF, 0.22f);
            return;
        }
        // flash shrinks to 0.84 of itself each tick after impact and falls under the render's 0.03
        // cutoff after 21 ticks.
        flash *= 0.84f;
        float un = eaten(age); // unwinding — pale motes shed from the shrinking ends
        for (int i = 0; i < 2; i++) {
            // same end points as the render's lo and hi cut, u = un/2 and 1 - un/2, so the motes
            // fall from where the band is being eaten.
            double u = rnd.nextBoolean() ? un * 0.5 : 1 - un * 0.5;
            mote(figureAt(u, age), jitter(0.03).add(0, -0.02, 0), 12, 0.05f, CHALK, PALE, 0.003f, 0.95f);
        }
        if (age % 4 == 0)
            sound(centerAt(age), SoundEvents.GLASS_PLACE, 0.28f, 1.5f - un * 0.7f);
    }

    // a thick panel standing out of the loop along out: two sides and a top.
    private void bandPanel(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 out, float hA, float hB, float thick, int cA, int cB, float alpha) {
        Vec3 tan = b.subtract(a);
        Vec3 side = tan.cross(out);
        // side is perpendicular to both the segment and out and half the thickness long; when the
        // two are parallel the cross product vanishes and flatSide is used instead.
        side = side.lengthSqr() < 1.0e-9 ? flatSide().scale(thick * 0.5) : side.normalize().scale(thick * 0.5);
        Vec3 aTop = a.add(out.scale(hA));
        Vec3 bTop = b.add(out.scale(hB));
        float rim = alpha * 0.45f; // sides fade toward their base
        Vec3 a0 = a.add(side), b0 = b.add(side), a1 = a.subtract(side), b1 = b.subtract(side);
        Vec3 t0 = aTop.add(side), u0 = bTop.add(side), t1 = aTop.subtract(side), u1 = bTop.subtract(side);
        // the two walls at plus and minus side, then the top cap; no bottom or end faces are
        // emitted, and the walls take the lower rim alpha at their base corners.
        FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, cA, rim, b0.x, b0.y, b0.z, cB, rim, u0.x, u0.y, u0.z, cB, alpha, t0.x, t0.y, t0.z, cA, alpha);
        FxGeometry.quadShaded(buffer, cam, a1.x, a1.y, a1.z, cA, rim, b1.x, b1.y, b1.z, cB, rim, u1.x, u1.y, u1.z, cB, alpha, t1.x, t1.y, t1.z, cA, alpha);
        FxGeometry.quadShaded(buffer, cam, t0.x, t0.y, t0.z, cA, alpha, u0.x, u0.y, u0.z, cB, alpha, u1.x, u1.y, u1.z, cB, alpha, t1.x, t1.y, t1.z, cA, alpha);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 center = centerAt(t);
        Vec3 chord = flatAim();
        Vec3 across = planeAcross(t);
        Vec3 out = bandOut(t);
        double r = figureRadius();
        float un = eaten(t);
        float w = bandBase();

        Vec3[] pts = new Vec3[POINTS + 1];
        // u = 1 lands on the same point as u = 0, so the last segment closes the loop.
        for (int i = 0; i <= POINTS; i++)
            pts[i] = figurePoint(i / (double) POINTS, center, chord, across, r);

        // visible span: unwinding eats in from both ends, the trace grows from the start
        int lo = (int) Math.floor(FLOOD_END * un);
        int hi = (int) Math.ceil(POINTS * reveal(t));
        // e.g. un = 0.25 gives lo = 8 and caps hi at 56, trimming eight segments from each end; at
        // un = 1 both meet at 32 and nothing is drawn. During the trace un is 0, so only hi moves.
        if (hi > POINTS - lo)
            hi = POINTS - lo;

        float thick = w * 0.42f;
        for (int i = lo; i < hi; i++) {
            double u0 = i / (double) POINTS;
            double u1 = (i + 1) / (double) POINTS;
            int c0 = bandColor(u0, t), c1 = bandColor(u1, t);
            float h0 = bandHeight(u0, t), h1 = bandHeight(u1, t);
            // alpha lifts slightly where fins are raised and falls to 0.45 of itself as the loop
            // unwinds.
            float a = (0.72f + 0.2f * finOut(u0, t)) * fade * (1 - un * 0.55f);
            bandPanel(buffer, cam, pts[i], pts[i + 1], out, h0, h1, thick, c0, c1, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, pts[i], pts[i + 1], w * 1.1f, PALE, 0.14f * fade * (1 - un));
        }

        if (hi - lo >= 2) { // the band's top edge, traced bright and thin
            Vec3[] rim = new Vec3[hi - lo + 1];
            for (int i = lo; i <= hi; i++)
                rim[i - lo] = pts[i].add(out.scale(bandHeight(i / (double) POINTS, t)));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rim, w * 0.9f, w * 0.9f,
                    bandColor(lo / (double) POINTS, t), bandColor(hi / (double) POINTS, t), 0.55f * fade * (1 - un), 0.55f * fade * (1 - un));
        }

        // shards jut outward wherever the fins are raised
        for (int i = lo; i < hi; i += FIN_EVERY) {
            double u = i / (double) POINTS;
            float f = finOut(u, t);
            // points with barely raised fins are skipped, so shards only appear behind the hue
            // front.
            if (f < 0.05f)
                continue;
            Vec3 at = pts[i].add(out.scale(bandHeight(u, t) * 0.5f));
            Vec3 radial = at.subtract(center);
            // guards the normalize when a sample sits on the center.
            if (radial.lengthSqr() < 1e-6)
                continue;
            radial = radial.normalize();
            // each shard starts just inside the band and reaches r * 0.35 * f outward from the
            // loop center.
            FxGeometry.shard(buffer, cam, at.subtract(radial.scale(0.05)), at.add(radial.scale(r * 0.35 * f)), w * 0.45f, bandColor(u, t), CHALK, 0.72f * f * fade);
        }

        if (lockFlash > 0.05f) { // the lock flash runs along the whole visible loop
            for (int i = lo; i < hi; i++)
                FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], w * 1.2f, w * 1.2f, 5, CHALK, CHALK, lockFlash * fade, lockFlash * fade);
        }

        // the brush head at the tracing end
        if (t <= traceEnd + 3) {
            // hi is the index the trace has reached, so the head sits at the tracing end; it stays
            // three ticks past the trace, taking the shuffling hue.
            Vec3 head = pts[Math.max(0, Math.min(hi, POINTS))];
            int h = t < traceEnd ? CHALK : hueAt(t);
            FxGeometry.sphereBand(buffer, cam, head.add(out.scale(bandHeight(reveal(t), t) * 0.5f)), out, 0.25f, -1.5707964f, 1.5707964f, 2, 10, CHALK, h, 0.7f * fade, 0.95f * fade);
        }

        // floor scuff arcs around the caster, fading as the figure peels upright
        if (t < launch) {
            float left = 1 - peel(t);
            float rev = reveal(t);
            double y = casterFloor() + 0.02;
            for (int i = 0; i < SCUFFS; i++) {
                float when = i / (float) SCUFFS;
                // when rises with i, so once one scuff is not yet reached no later one is either,
                // and the loop can stop.
                if (rev < when)
                    break; // each scuff appears once the trace has passed its share
                // angles step by 45 degrees plus a small offset from integer arithmetic on i, so
                // scuffs land in the same places every frame without rnd; radii run from 0.55r to
                // 0.75r and sweeps from 0.15 to about 0.28 radians.
                double a0 = Math.PI * 0.25 * i + ((i * 31) % 17) * 0.02;
                double sweep = 0.15 + ((i * 23) % 11) * 0.018;
                double rr = r * (0.55 + ((i * 13) % 9) / 40.0);
                // each scuff fades in over a sixth of the trace after its threshold, and all fade
                // out with the peel.
                FxGeometry.ringArc(buffer, cam, source.x, y, source.z, (float) rr, 0.14f, a0, a0 + sweep, SCUFF, 0.3f * left * fade * clamp01((rev - when) * 6f), 4);
            }
        }

        if (flash > 0.03f) { // impact burst scaled to the figure radius
            int h = HUES[chosen];
            // as flash decays from 1 this ring grows from 0.5r to 1.8r while its alpha drops; the
            // disc shrinks with flash and the floor ring spreads from 0.6r to 1.7r.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (r * (0.5 + 1.3 * (1 - flash))), 0.18f, h, 0.62f * flash * fade, 30);
            FxGeometry.disc(buffer, cam, impactPoint, flatSide(), (float) (r * 0.6 * flash), 16, CHALK, h, 0.6f * flash * fade, 0f);
            FxGeometry.ring(buffer, cam, targetCenter.x, floorY() + 0.03, targetCenter.z, (float) (r * (0.6 + 1.1 * (1 - flash))), 0.22f, h, 0.4f * flash * fade, 26);
        }
    }
}
