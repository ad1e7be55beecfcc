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

/**
 * Freeze-Dry move effect.
 *
 * Cyan beads condense out of the air (and later off the target's body) and are drawn into a
 * crystal knot hanging in front of the target, bound to it by a web of threads. At the pull
 * the target is struck with a freeze reaction, a husk closes over the body and the knot
 * flashes with crystal needles; afterwards the knot disperses into motes and dust while the
 * husk slowly relaxes.
 */
final class FreezeDryFx extends AbstractMoveFx {

    // --- palette ---
    private static final int CRYSTAL = 0xFFDCFBFF;  // pale ice (lit filament)
    private static final int CYAN = 0xFF86E4F5;     // frost cyan
    private static final int DEEP_CYAN = 0xFF2C7FA4;// the cold working cyan
    private static final int THREAD = 0xFFB4EEFB;   // the web threads themselves
    private static final int HUSK = 0xFF6C6553;     // husk shell
    private static final int HUSK_DEEP = 0xFF433E33;
    private static final int DUST = 0xFF9A9384;     // freeze-dried dust

    // --- fixed beats ---
    private static final int NOMINAL = 48;        // the length the beats below are written for
    private static final int AIR_N = 16;          // beads condense from the air, the knot forms
    private static final int BODY_N = 30;         // beads drawn off the body, the husk builds
    private static final int PULL_N = 32;         // the drain strike
    private static final int DISPERSE_N = 40;     // the knot breaks into a cloud of motes
    private static final int MOVE_END_N = 48;     // wake settles, dust persists
    private static final int MAX_BEADS = 34;

    // --- real procedural structure ---
    private static final int THREADS = 7;       // web threads binding the body to the knot
    private static final int THREAD_POINTS = 6; // points along each thread curve
    private static final int CREASES = 10;      // vertical creases on the husk
    private static final int CREASE_POINTS = 5; // points along each crease
    private static final int MAX_KNOT = 14;     // captured shard heads that roll in the knot
    private static final int FLASH_NEEDLES = 12;// crystal spikes thrown at the burst
    private static final int HUSK_RINGS = 4;    // latitude rings on the husk mesh
    private static final int HUSK_SIDES = 12;   // longitude quads per husk ring
    private static final int DRAW_TICKS = 12;   // nominal ticks for a bead to reach the knot
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final class Bead {
        Vec3 from;   // where the bead was condensed
        Vec3 bow;    // sideways arc control offset
        int born;
        int travel;
        float width;
        float length; // fibre length, head to tail
        boolean offBody; // drawn off the body (true) vs gathered from the air (false)
    }
    /** A shard HEAD that has docked into the crystal knot and now rolls around in the ice. */
    private static final class Held {
        double ang;    // seat on the knot
        double lat;
        double radius; // fraction of knotRadius
        float size;
        int born;
    }
    private final List<Bead> beads = new ArrayList<>();
    private final List<Held> knot = new ArrayList<>();
    // Procedural structure, built once: where each thread lands on the body, where each
    // crease drapes the husk. Fixed geometry animated by phase, never randomised per frame.
    private final double[] threadAngle = new double[THREADS];
    private final double[] threadHeight = new double[THREADS];
    private final double[] creaseAngle = new double[CREASES];
    private final double[] creasePhase = new double[CREASES];
    // Timing, scaled from NOMINAL to the move's actual length so stages keep their proportion.
    private final int airEnd;
    private final int bodyEnd;
    private final int pullAt;
    private final int disperseAt;
    private final int moveEnd;
    private final double floorY;
    private int taken;  // beads landed in the knot
    private float husk;  // 0..1 husk shell
    private float flash; // the burst flash, fades after
    private boolean reached;   // the HIT has happened
    private boolean drained;   // the drain strike
    private boolean scattered; // the knot broke into motes
    FreezeDryFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        for (int i = 0; i < THREADS; i++) {
            threadAngle[i] = i * (Math.PI * 2 / THREADS) + rnd.nextDouble() * 0.4;
            threadHeight[i] = 0.18 + rnd.nextDouble() * 0.68; // up the body
        }
        for (int i = 0; i < CREASES; i++) {
            creaseAngle[i] = i * (Math.PI * 2 / CREASES) + (rnd.nextDouble() - 0.5) * 0.25;
            creasePhase[i] = rnd.nextDouble() * Math.PI * 2;
        }
        // Stage boundaries, scaled to the move's length and kept in order with minimum gaps.
        airEnd = beat(AIR_N);
        // Each boundary is forced past the previous one, so short moves still keep the order air <
        // body < pull < disperse. For duration 12: airEnd = 4, bodyEnd = max(10, 8) = 10, pullAt =
        // max(12, 8) = 12.
        bodyEnd = Math.max(airEnd + 6, beat(BODY_N));
        pullAt = Math.max(bodyEnd + 2, beat(PULL_N));
        disperseAt = Math.max(pullAt + 6, beat(DISPERSE_N));
        // moveEnd is capped at duration, but the earlier boundaries are not. On very short moves
        // disperseAt can therefore exceed moveEnd, which makes the settle span zero or negative;
        // the Math.max(1, ...) in the settle stage covers that.
        moveEnd = Math.min(duration, Math.max(disperseAt + 6, beat(MOVE_END_N)));
        floorY = targetBox.minY; // nothing is placed below the target's feet
    }

    /** A base-48-tick stage count scaled to the move's actual length, never zero. */
    private int beat(int base) {
        // Integer multiply happens before the float divide, so base * duration must fit in an int.
        // For example, beat(16) with duration 60 gives round(960 / 48.0) = 20. The floor of 1
        // keeps stage ends above tick 0 when a move is very short.
        return Math.max(1, Math.round(base * duration / (float) NOMINAL));
    }
    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private double bodyR() {
        return Math.max(0.7, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /** Where the beads gather and hang in the air, a little forward of the target's mouth. */
    private Vec3 knotAt() {
        return orbAnchor(mouth().add(dir.scale(bodyR() * 0.45)));
    }

    /** Knot radius, swelling as beads land in it. */
    private float knotRadius() {
        // Swelling saturates after 40 landed beads, so the knot grows by at most 55%. For example,
        // 20 beads give 1.275 times the base radius.
        float inflate = 1f + 0.55f * Math.min(1f, taken / (float) 40);
        return (float) Math.max(0.30, bodyR() * 0.42) * inflate;
    }

    private Vec3 hull(double ang, double ny) {
        double hx = targetCenter.x + Math.cos(ang) * targetBox.getXsize() * 0.52;
        double hz = targetCenter.z + Math.sin(ang) * targetBox.getZsize() * 0.52;
        return new Vec3(hx, targetBox.minY + ny * targetBox.getYsize(), hz);
    }

    /** Where a thread plants its foot: a fixed body point, held further out during the air stage. */
    private Vec3 threadFoot(int i, float progress) {
        double ang = threadAngle[i];
        double h = threadHeight[i];
        // During the air stage the foot starts at 2.1 times the hull offset from the centre and
        // closes to 1.2 times at airEnd. After that it jumps to 1.0 and sits on the hull. The
        // division assumes airEnd is at least 1, which beat guarantees.
        double lift = progress <= airEnd ? 2.1 - 0.9 * clamp01(progress / (float) airEnd) : 1.0;
        Vec3 on = hull(ang, h);
        Vec3 outward = on.subtract(targetCenter);
        Vec3 at = targetCenter.add(outward.scale(lift));
        return new Vec3(at.x, Math.max(floorY + 0.25, at.y), at.z);
    }

    /** A random point in the air around the target where a bead condenses. */
    private Vec3 airPoint() {
        double ang = rnd.nextDouble() * Math.PI * 2;
        double lat = (rnd.nextDouble() - 0.35) * 1.4;
        double r = bodyR() * (1.3 + rnd.nextDouble() * 1.4);
        Vec3 at = targetCenter.add(Math.cos(ang) * Math.cos(lat) * r, Math.sin(lat) * r * 0.8,
                Math.sin(ang) * Math.cos(lat) * r);
        return new Vec3(at.x, Math.max(floorY + 0.2, at.y), at.z);
    }

    private void condense(Vec3 at, boolean offBody) {
        // This cap bounds the per-tick cost of the render and landing loops. Once the cap is
        // reached, new beads are silently dropped, not queued.
        if (beads.size() >= MAX_BEADS) return;
        Bead b = new Bead();
        b.from = at;
        b.bow = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(bodyR() * (0.3 + rnd.nextDouble() * 0.7));
        b.born = age;
        b.travel = Math.max(4, beat(DRAW_TICKS)) + rnd.nextInt(Math.max(2, beat(5)));
        b.width = (float) (bodyR() * (0.045 + rnd.nextDouble() * 0.035));
        b.length = (float) (bodyR() * (0.16 + rnd.nextDouble() * 0.14));
        b.offBody = offBody;
        beads.add(b);
    }

    /** Condense even when the list is full, by pushing out the oldest bead. */
    private void condenseForced(Vec3 at, boolean offBody) {
        // The isEmpty check only matters if MAX_BEADS were 0. With the oldest bead removed first,
        // condense always has room afterwards.
        if (beads.size() >= MAX_BEADS && !beads.isEmpty()) beads.remove(0);
        condense(at, offBody);
    }

    /** Eased 0->1 progress of a bead on its way to the knot. */
    private float drawn(Bead bd, float progress) {
        float p = clamp01((progress - bd.born) / bd.travel);
        // This eases in slowly and ends at exactly 1 with slope 1.4. For example, p = 0.5 gives
        // 0.25 * 1.3 = 0.325. bd.travel is at least 4, so the divide is safe.
        return p * p * (1.6f - 0.6f * p);
    }

    /** Position of a bead at a moment: chord to the knot plus a sideways arc. */
    private Vec3 beadAt(Bead bd, float progress) {
        float p = drawn(bd, progress);
        Vec3 straight = bd.from.lerp(knotAt(), p);
        // The sine factor is zero at both ends, so a bead leaves its source and lands on the knot
        // with no sideways offset.
        Vec3 bow = bd.bow.scale(Math.sin(p * Math.PI) * (1.0 - p * 0.35)); // arc collapses to zero
        return straight.add(bow);
    }

    @Override protected void onTick() {
        // The flash decays every tick, including before the pull. It drops below the 0.03 render
        // threshold about 23 ticks after being set to 1.
        flash *= 0.86f;

        // Age 1 is the first tick, so these sounds and the self channel fire once, timed to end at
        // the pull.
        if (age == 1) {
            channelSelf(pullAt);
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.8f, 1.25f); // a chill, bright hiss
            sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.6f, 1.6f);
        }

        // ACT 1, AIR: beads condense out of the air around the target and drift to the knot.
        if (age <= airEnd) {
            cupSelf(0.7f);
            for (int i = 0; i < 3; i++) condense(airPoint(), false);
            if (age % 3 == 0) sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.28f, 1.35f + rnd.nextFloat() * 0.5f);
            if (age % 5 == 0) sound(knotAt(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.32f, 1.7f);
        }

        // The HIT: the threads reach the body.
        if (!reached && age > airEnd) {
            reached = true;
            sound(impactPoint, SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 1.4f);
            sound(impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.7f, 0.9f);
            traumaNear(0.12f, 24);   // light shake
        }

        // ACT 2, BIND: the target is held, the husk builds and beads are drawn off the body.
        if (age > airEnd && age <= bodyEnd) {
            pressTarget(0.4f);
            gatherSelf(0.6f);
            // The increment is sized so the husk would fill across the bind stage, but it is
            // capped at 0.85. The pull alone sets it to a full 1.0.
            husk = Math.min(0.85f, husk + 1f / (float) Math.max(1, bodyEnd - airEnd));
            for (int i = 0; i < 3; i++)
                condense(hull(rnd.nextDouble() * Math.PI * 2, 0.1 + rnd.nextDouble() * 0.8), true);
            if (age % 2 == 0) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE,
                    0.22f, 1.3f + rnd.nextFloat() * 0.6f);
            if (age % 5 == 0) sound(targetCenter, SoundEvents.BONE_BLOCK_BREAK,
                    0.3f, 1.15f + rnd.nextFloat() * 0.3f);
        }

        // ACT 3, PULL: the freeze strike lands, the husk closes and a last wave of beads is torn off.
        if (!drained && age >= pullAt) {
            drained = true;
            flash = 1.0f;
            husk = 1.0f; // the husk snaps to full
            strikeTarget(1.4f, AbstractMoveFx.React.FREEZE);
            traumaNear(0.75f, 32);   // heavy shake
            sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 0.75f);
            sound(impactPoint, (net.minecraft.sounds.SoundEvent) SoundEvents.WIND_CHARGE_BURST.value(),
                    0.9f, 0.65f);
            sound(impactPoint, SoundEvents.BONE_BLOCK_BREAK, 0.85f, 0.8f);
            // The forced variant is used here so the pull wave always appears, even when the bead
            // list is already at its cap.
            for (int i = 0; i < 14; i++)
                condenseForced(hull(rnd.nextDouble() * Math.PI * 2,
                        0.08 + rnd.nextDouble() * 0.84), true);
            for (int i = 0; i < 20; i++) { // ice motes burst off the body on the hit
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.30)).normalize();
                mote(onTargetBody(), out.scale(0.05).add(dir.scale(-0.22)),
                        12 + rnd.nextInt(8),
                        0.055f * scale, CRYSTAL, CYAN, 0.0f, 0.95f);
            }
        }

        if (drained && age < disperseAt && age % 3 == 0) { // the husk crackles until the knot disperses
            sound(targetCenter, SoundEvents.BONE_BLOCK_BREAK, 0.22f,
                    1.5f + rnd.nextFloat() * 0.4f);
        }
        // ACT 3b, DISPERSE: the knot breaks into a cloud of motes and dust.
        if (!scattered && age >= disperseAt) {
            scattered = true;
            sound(knotAt(), (net.minecraft.sounds.SoundEvent) SoundEvents.NOTE_BLOCK_BELL.value(),
                    0.5f, 1.9f);
            sound(knotAt(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.9f);
            // the motes drift out with almost no gravity
            for (int i = 0; i < 22; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(knotAt(), out.scale(0.07 + rnd.nextDouble() * 0.08).add(0, 0.02, 0),
                        16 + rnd.nextInt(10), 0.05f * scale, CRYSTAL, DEEP_CYAN, 0.003f, 0.96f);
            }
            // a few soft dust puffs ride up with them
            for (int i = 0; i < 6; i++)
                puff(knotAt().add(jitter(knotRadius())), jitter(0.03).add(0, 0.02, 0),
                        26 + rnd.nextInt(12), 0.26f, 0.035f, DUST, 0.20f);
        }

        // ACT 4, SETTLE: the husk relaxes, fading chimes, dust rising off the body.
        if (scattered) {
            // After dispersal the husk fades by 0.02 per tick and never drops below 0.55. From 1.0
            // it reaches that floor in about 23 ticks.
            husk = Math.max(0.55f, husk - 0.02f);
            // t runs from 1 at disperseAt to 0 at moveEnd, fading the chimes' volume and pitch
            // over the settle span.
            float t = 1f - clamp01((age - disperseAt) / (float) Math.max(1, moveEnd - disperseAt));
            if (age % 3 == 0) sound(knotAt(), SoundEvents.AMETHYST_BLOCK_PLACE,
                    0.2f * t, 1.4f + 0.5f * t);
            if (age % 4 == 0) {
                puff(onTargetBody(),
                        new Vec3(0, 0.035, 0).add(jitter(0.015)),
                        26 + rnd.nextInt(12), 0.22f, 0.03f, DUST, 0.16f);
            }
        }

        // Landing runs after the stage logic, so beads that finish on the dispersal tick already
        // see scattered as set and are not docked.
        landBeads();
    }

    private void landBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead bd = it.next();
            // A bead lands once its full travel time has elapsed. The render side reaches p = 1 at
            // the same age, so beads do not pop away early.
            if (age - bd.born < bd.travel) continue;
            it.remove();
            // The count keeps rising after dispersal and keeps inflating knotRadius. That value is
            // still used for the dust puff jitter and the shard size.
            taken++;
            if (scattered) continue; // the knot is already gone

            // The bead's head docks into the knot and rolls around in it.
            if (knot.size() < MAX_KNOT) {
                Held h = new Held();
                h.ang = rnd.nextDouble() * Math.PI * 2;
                h.lat = (rnd.nextDouble() - 0.5) * 1.5;
                h.radius = 0.35 + rnd.nextDouble() * 0.6;
                h.size = bd.width * 2.2f;
                h.born = age; // grows in over a few ticks as it docks
                knot.add(h);
            }
            if (rnd.nextInt(5) == 0) // 1 in 5 landings chimes
                sound(knotAt(), SoundEvents.AMETHYST_BLOCK_PLACE,
                        0.2f, 1.75f + rnd.nextFloat() * 0.25f);
        }
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float progress) {
        renderThreads(buffer, cam, camLeft, camUp, progress);
        renderBeads(buffer, cam, camLeft, camUp, progress);
        renderKnot(buffer, cam, camLeft, camUp, progress);
    }

    /** The web threads: each runs from its foot on the body to the knot, bowed until it pulls taut. */
    private void renderThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               float progress) {
        if (dying || progress >= disperseAt) return;
        float on = Math.min(1f, progress / 4f);
        // The threads pull taut over the 4 ticks just before the pull: taut = 0 at pullAt - 4 and
        // 1 at pullAt.
        float taut = clamp01((progress - (pullAt - 4)) / 4f);
        // Alpha fades to zero across the span from pullAt to disperseAt. Rendering stops outright
        // at disperseAt, so no threads linger.
        float alpha = on * (1f - clamp01((progress - pullAt) / Math.max(1, disperseAt - pullAt))) * fade;
        if (alpha <= 0.02f) return;
        Vec3 muzzle = knotAt();
        Vec3[] pts = new Vec3[THREAD_POINTS];
        for (int i = 0; i < THREADS; i++) {
            Vec3 foot = threadFoot(i, progress);
            Vec3 bow = aroundAim(threadAngle[i]).scale(bodyR() * 0.55 * (1f - taut));
            for (int p = 0; p < THREAD_POINTS; p++) {
                double u = p / (double) (THREAD_POINTS - 1);
                double sag = Math.sin(u * Math.PI) * (1.0 + 0.25 * Math.sin(progress * 0.3 + i));
                pts[p] = foot.lerp(muzzle, u).add(bow.scale(sag));
            }
            float w = (float) (bodyR() * 0.03 * (0.7f + 0.8f * taut));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.4f, THREAD, CRYSTAL,
                    0.45f * alpha, 0.7f * alpha);
        }
    }

    /** Beads in flight: a double shard along the direction of travel, with a trailing streak once moving fast. */
    private void renderBeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float progress) {
        if (beads.isEmpty()) return;
        Vec3[] streak = new Vec3[3];
        for (Bead bd : beads) {
            float p = drawn(bd, progress);
            Vec3 at = beadAt(bd, progress);
            // The direction of travel is sampled 0.6 ticks ahead. Before a bead is born and after
            // it arrives, both samples coincide, so the fallback direction is used.
            Vec3 ahead = beadAt(bd, progress + 0.6f);
            Vec3 along = ahead.subtract(at);
            along = along.lengthSqr() < 1e-8 ? dir.scale(-1.0) : along.normalize();
            float stretch = bd.length * (1f + 3.2f * p);
            float w = bd.width * (1f - 0.45f * p);
            float alpha = (bd.offBody ? 0.85f : 0.7f) * (1f - p * 0.35f) * fade;
            Vec3 head = at.add(along.scale(stretch * 0.6));
            Vec3 tail = at.subtract(along.scale(stretch * 0.4));
            FxGeometry.shard(buffer, cam, at, head, w, CYAN, CRYSTAL, alpha);
            FxGeometry.shard(buffer, cam, at, tail, w, CYAN, DEEP_CYAN, alpha * 0.8f);
            if (p > 0.3f) {
                streak[0] = tail;
                streak[1] = tail.subtract(along.scale(stretch * 0.9));
                streak[2] = tail.subtract(along.scale(stretch * 1.9));
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, streak, w * 1.2f, 0f, CRYSTAL, CYAN,
                        alpha * 0.45f, 0f);
            }
        }
    }

    /** The crystal knot: docked shard heads rolling around a glow band, with a needle burst on the flash. */
    private void renderKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float progress) {
        if (knot.isEmpty() || dying) return;
        Vec3 at = knotAt();
        float r = knotRadius();
        // Once dispersed, the knot spreads to 3.2 times its radius and fades out over 8 ticks. Its
        // heads stay in the list but stop drawing once alpha falls to 0.02 or below.
        float open = scattered ? 1f + 2.2f * clamp01((progress - disperseAt) / 8f) : 1f;
        float alpha = (scattered ? Math.max(0f, 1f - clamp01((progress - disperseAt) / 8f)) : 1f) * fade;
        if (alpha <= 0.02f) return;
        for (Held h : knot) {
            double a = h.ang + progress * 0.06;
            double rr = h.radius * r * open;
            Vec3 seat = at.add(Math.cos(a) * Math.cos(h.lat) * rr, Math.sin(h.lat) * rr,
                    Math.sin(a) * Math.cos(h.lat) * rr);
            Vec3 axis = seat.subtract(at);
            axis = axis.lengthSqr() < 1e-8 ? UP : axis.normalize();
            // A newly docked head grows from zero to full size over 3 ticks after it lands.
            float grown = clamp01((progress - h.born) / 3f);
            float s = h.size * grown * (1f + 0.45f * Math.min(1f, taken / 40f));
            FxGeometry.shard(buffer, cam, seat, seat.add(axis.scale(s * 3.0)), s, CYAN, CRYSTAL,
                    0.85f * alpha);
            FxGeometry.shard(buffer, cam, seat, seat.subtract(axis.scale(s * 2.2)), s, CYAN, DEEP_CYAN,
                    0.7f * alpha);
        }
        // Outside a flash the glow band idles at a fixed 0.18 strength, and it is only scaled up
        // by the flash.
        float glow = flash > 0.03f ? flash : 0.18f;
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.5f * (1f + flash), -POLE, POLE, 2, 10,
                DEEP_CYAN, CRYSTAL, 0.2f * glow * alpha, 0.45f * glow * alpha);
        if (flash > 0.03f) {
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.6f * flash, CRYSTAL, CYAN,
                    0.55f * flash * fade, 12);
            for (int i = 0; i < FLASH_NEEDLES; i++) {
                double a = Math.PI * 2 / FLASH_NEEDLES * i + progress * 0.05;
                // Needles cycle through three latitude rows (-0.65, 0 and 0.65 radians), so the 12
                // needles split 4 per row.
                double lat = (i % 3 - 1) * 0.65;
                Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
                Vec3 waist = at.add(out.scale(r * (0.9 + 0.7 * (1f - flash))));
                float len = r * (0.45f + 0.55f * flash);
                FxGeometry.shard(buffer, cam, waist, waist.add(out.scale(len)), r * 0.1f, CYAN, CRYSTAL,
                        0.8f * flash * fade);
                FxGeometry.shard(buffer, cam, waist, waist.subtract(out.scale(len * 0.6)), r * 0.1f, CYAN,
                        DEEP_CYAN, 0.65f * flash * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.28f, 0.1f, 6, CYAN, CRYSTAL,
                    0.28f * flash * fade, progress * 0.3f);
        }
    }

    /** How far the husk draws the body hull inward at a height; deepest at mid-body. */
    private double huskInset(double ny) {
        // The inset is zero at the feet and the crown and largest at half height. At full husk it
        // is 10% of the body radius.
        return husk * bodyR() * 0.10 * Math.sin(ny * Math.PI);
    }

    /** A husk vertex: the body hull drawn inward by the husk inset. */
    private Vec3 huskSeat(double ang, double ny) {
        Vec3 on = hull(ang, ny);
        // The outward direction is taken in the horizontal plane at the vertex's own height, so
        // the inset never moves a vertex up or down.
        Vec3 outward = on.subtract(new Vec3(targetCenter.x, on.y, targetCenter.z));
        outward = outward.lengthSqr() < 1e-8 ? UP : outward.normalize();
        return on.subtract(outward.scale(huskInset(ny)));
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float progress) {
        if (husk <= 0.03f) return;
        float a = 0.45f * husk * fade;

        // the husk shell: a banded mesh around the body, graded from the deep tone at the feet
        double ny0 = 0.06, ny1 = 0.94;
        for (int s = 0; s < HUSK_SIDES; s++) {
            double a0 = Math.PI * 2 / HUSK_SIDES * s, a1 = Math.PI * 2 / HUSK_SIDES * (s + 1);
            for (int ri = 0; ri < HUSK_RINGS; ri++) {
                // The rings span 6% to 94% of the body height in 4 equal bands of 0.22 each. The
                // normalised height also sets the colour gradient from HUSK_DEEP to HUSK.
                double na = ny0 + (ny1 - ny0) * ((double) ri / HUSK_RINGS);
                double nb = ny0 + (ny1 - ny0) * ((double) (ri + 1) / HUSK_RINGS);
                Vec3 p00 = huskSeat(a0, na), p10 = huskSeat(a1, na), p11 = huskSeat(a1, nb),
                        p01 = huskSeat(a0, nb);
                FxGeometry.quadFace(fog, cam, p00.x, p00.y, p00.z, p10.x, p10.y, p10.z,
                        p11.x, p11.y, p11.z, p01.x, p01.y, p01.z,
                        FxGeometry.lerpColor(HUSK_DEEP, HUSK, (float) na), a);
            }
        }
        // the creases: ribbons draped down the husk, lifted slightly off its surface
        Vec3[] seam = new Vec3[CREASE_POINTS];
        double sink = bodyR() * 0.05;
        for (int ci = 0; ci < CREASES; ci++) {
            double ang = creaseAngle[ci];
            // flick is fixed per crease, because creasePhase never changes, so it gives each
            // crease a steady width and strength between 0.55 and 1.
            float flick = 0.55f + 0.45f * (float) Math.abs(Math.sin(creasePhase[ci]));
            for (int pi = 0; pi < CREASE_POINTS; pi++) {
                // Each crease runs top to bottom, from 0.90 down to 0.10 of body height, in 4
                // steps of 0.20.
                double ny = 0.90 - 0.80 * ((double) pi / (CREASE_POINTS - 1));
                Vec3 on = hull(ang, ny);
                Vec3 outward = on.subtract(new Vec3(targetCenter.x, on.y, targetCenter.z));
                outward = outward.lengthSqr() < 1e-8 ? UP : outward.normalize();
                // Each crease point sits sink beyond the hull and is moved inward by the same
                // inset as the husk. This keeps it a constant 5% of the body radius above the
                // shell surface.
                seam[pi] = on.add(outward.scale(sink - huskInset(ny)));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, seam,
                    (float) (bodyR() * 0.11 * flick), (float) (bodyR() * 0.05 * flick),
                    HUSK_DEEP, HUSK, 0.62f * husk * flick * fade, 0.35f * husk * fade);
        }
    }

}
