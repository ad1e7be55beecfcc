/*
 * Plays a timed strike effect: a pool grows under the user, a column lifts a fist out of it, a
 * hook travels from behind the user to a point low on the target and hits once, and then the pool
 * drains. onTick advances the shared state tick by tick (level, spread, swath, mass, swathFade,
 * splinters), picking the beat by comparing age with beat ticks fixed in the constructor.
 * renderCore and renderDark only read that state to draw glow and dark geometry. Aim and the
 * strike point follow the target each tick until the hit is delivered, then stay fixed.
 */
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
 * Lash out: a dark pool spreads at the user's feet, a fist rises out of it,
 * a hook sweeps low from behind the user to under the target and lands with
 * splinters and a burst, then the pool drains away.
 */
final class LashOutFx extends AbstractMoveFx {

    private static final int VOID_BLACK = -15857900;
    private static final int PLUM = -13758144;
    private static final int VIOLET = -10805364;
    private static final int BLOOD = -8514020;
    private static final int RUST = -12973554;
    /**
     * The beat constants below are tick positions for an effect NOMINAL ticks long; beat()
     * rescales them to the real duration.
     */
    private static final int NOMINAL = 46;
    private static final int POOL_END = 14, SWING_BEAT = 18, LAND_BEAT = 26, DRAIN_BEAT = 34, MOVE_END = 46;
    private static final int POOL_SIDES = 26;
    private static final double STRAND_RISE = 0.34;
    private static final int STRANDS = 5, STRAND_SEGS = 7;
    private static final int SWATH_POINTS = 9, MASS_RINGS = 3, MASS_SIDES = 12, SPLINTERS = 14;
    /**
     * A splinter is removed once its age reaches this value, and its drawn length and alpha shrink
     * linearly to zero over the same span.
     */
    private static final int SPLINTER_LIFE = 22;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * prev holds the position from before the last tick so rendering can interpolate; lean is the
     * unit direction each shard points along.
     */
    private static final class Splinter { Vec3 pos, prev, vel, lean; float len; int age; }

    private final Entity user;

    /**
     * Recent hook positions, newest at the head, capped at SWATH_POINTS; drawn as the trail
     * ribbon.
     */
    private final Deque<Vec3> swath = new ArrayDeque<>();
    private final List<Splinter> splinters = new ArrayList<>();

    private final double groundY, bodyW, bodyH;
    private final int poolEnd, swingAt, landAt, drainAt, endTick;

    private Vec3 aimFlat, lateral;
    private Vec3 underBody, poolAt;
    /**
     * level and spread are 0..1 scales for the pool's depth and radius; mass starts at 1 on impact
     * and decays; swathFade is the trail's opacity.
     */
    private float level, spread;
    private boolean delivered;
    private float mass, swathFade;

    LashOutFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
              float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Ground height and body size are read once from the target box; the 0.8 and 1.0 floors
        // keep a tiny box from shrinking the whole effect.
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(0.8, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // The chain of max calls forces poolEnd < swingAt < landAt < drainAt, with gaps of at
        // least 2, 4, 4 and 6 ticks, and then caps endTick at the duration. For a duration of 23
        // every beat halves: poolEnd 7, swingAt 9, landAt 13, drainAt 17, endTick 23.
        this.poolEnd = Math.max(5, beat(POOL_END));
        this.swingAt = Math.max(poolEnd + 2, beat(SWING_BEAT));
        this.landAt = Math.max(swingAt + 4, beat(LAND_BEAT));
        this.drainAt = Math.max(landAt + 4, beat(DRAIN_BEAT));
        this.endTick = Math.min(duration, Math.max(drainAt + 6, beat(MOVE_END)));
        reaim();
        this.underBody = strikePoint();
        this.poolAt = feet();
    }

    /**
     * Multiplies before the float division, so 14 at duration 23 gives round(7.0) = 7; the floor
     * of 1 keeps a very short duration from producing tick 0.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Until the hit lands, the strike point keeps following the target. */
    @Override
    protected void onMissed() {
        if (!delivered) { reaim(); underBody = strikePoint(); }
    }

    private void reaim() {
        // Horizontal direction from source to target. When the target is straight above or below,
        // the length is near zero and +x is used instead of normalizing. lateral is that direction
        // turned a quarter turn about the vertical axis.
        Vec3 d = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        aimFlat = d.lengthSqr() > 1.0e-6 ? d.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    /** Low on the target's body, set back toward the user along the aim. */
    private Vec3 strikePoint() {
        // The point sits at 0.34 of the body height above the target's base and is pulled back by
        // 0.3 of its width toward the source, along the aim.
        return new Vec3(targetCenter.x, groundY + bodyH * 0.34, targetCenter.z)
                .subtract(aimFlat.scale(bodyW * 0.3));
    }

    /** The user's drawn box, or a box around the source once the user is gone. */
    private AABB body() {
        // The fallback box is 1.2 wide and 1.8 tall, with the source 0.6 below its top, so feet()
        // ends up 1.2 below the source.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return drawnBox(user);
    }

    /**
     * Half of the wider horizontal side, at least 0.35; this value sizes the pool, fist, strands
     * and column.
     */
    private double userHalf() {
        AABB b = body();
        return Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private double userHeight() {
        return Math.max(0.9, body().getYsize());
    }

    private Vec3 feet() {
        AABB b = body();
        return new Vec3(b.getCenter().x, b.minY + 0.03, b.getCenter().z);
    }

    private Vec3 flat(double r) {
        // Random horizontal offset with x and z each uniform in (-r, r); used to scatter
        // particles.
        return new Vec3((rnd.nextDouble() - 0.5) * 2.0 * r, 0.0, (rnd.nextDouble() - 0.5) * 2.0 * r);
    }

    private double poolRadius() {
        return Math.max(0.7, userHalf() * 2.3);
    }

    /** Pool radius at an angle, with a rim that wobbles over time. */
    private double rimAt(double angle, float t) {
        // The two sines keep the factor between 0.72 and 1.28, so the rim swells and dips in three
        // and five lobes around the circle while t slides the lobes along.
        double w = 1.0
                + 0.17 * Math.sin(angle * 3.0 + t * 0.09)
                + 0.11 * Math.sin(angle * 5.0 - t * 0.06);
        return poolRadius() * spread * w;
    }

    private Vec3 fist(float t) {
        // k ramps from 0 to 1 between poolEnd and swingAt. At k 0 the fist sits at the feet,
        // shifted sideways by half of userHalf. At k 1 it is raised by 0.4 of the user's height
        // and pushed forward by 0.55 of userHalf, with no sideways shift.
        double k = Math.min(1f, Math.max(0f, (t - poolEnd) / (float) Math.max(1, swingAt - poolEnd)));
        Vec3 f = feet().add(0, userHeight() * 0.4 * k, 0);
        return f.add(aimFlat.scale(userHalf() * 0.55 * k))
                .add(lateral.scale(userHalf() * 0.5 * (1 - k)));
    }

    private Vec3 hookAt(float t) {
        // k ramps from 0 to 1 between swingAt and landAt. The horizontal path is linear in k but
        // the height uses k squared, so at k 0.5 the hook is halfway across yet only a quarter of
        // the way to the strike height. The clamp keeps it 0.08 above the target's base.
        float k = Math.min(1f, Math.max(0f, (t - swingAt) / (float) Math.max(1, landAt - swingAt)));
        Vec3 start = feet().subtract(aimFlat.scale(userHalf() * 0.35)).add(0, userHeight() * 0.22, 0);
        double y = start.y + (underBody.y - start.y) * (k * k);
        return new Vec3(start.x + (underBody.x - start.x) * k,
                Math.max(groundY + 0.08, y),
                start.z + (underBody.z - start.z) * k);
    }

    @Override
    protected void onTick() {
        // Aim is refreshed before any beat, so the pool, fist and hook all use this tick's target
        // position.
        if (!delivered) { reaim(); underBody = strikePoint(); }

        /* ---- BEAT 1: the pool spreads at the user's feet ---- */
        if (age <= poolEnd) {
            poolAt = feet();
            if (age == 1) {
                sound(poolAt, SoundEvents.SCULK_CATALYST_BLOOM, 0.8f, 0.6f);
                recoilSelf(0.5f, 0f);
            }
            gatherSelf(0.3f + 0.6f * (age / (float) poolEnd));
            spread = Math.min(1f, spread + 1.0f / poolEnd);
            level = Math.min(1f, level + 1.0f / poolEnd);
            double a = rnd.nextDouble() * Math.PI * 2;
            // Particles start at a random angle on the current wobbling rim.
            Vec3 rim = poolAt.add(Math.cos(a) * rimAt(a, age), 0.04, Math.sin(a) * rimAt(a, age));
            puff(rim, flat(0.02).add(0, 0.012, 0), 20 + rnd.nextInt(10),
                    0.2f, 0.02f, PLUM, 0.3f);
            mote(rim, new Vec3(0, 0.03 + rnd.nextDouble() * 0.03, 0).add(flat(0.01)),
                    12 + rnd.nextInt(8), 0.045f, VIOLET, PLUM, 0.004f, 0.94f);
            if (age % 3 == 0) {
                sound(poolAt, SoundEvents.SOUL_SAND_STEP, 0.4f, 0.5f + rnd.nextFloat() * 0.25f);
                traumaNear(0.06f, 20);
            }
            // Midpoint cue, never earlier than tick 2, so it never falls on the tick-1 sound.
            if (age == Math.max(2, poolEnd / 2)) {
                sound(poolAt, SoundEvents.SOUL_SAND_PLACE, 0.6f, 0.7f);
            }
            return;
        }

        /* ---- BEAT 2: the fist out of the pool, then the hook ---- */
        if (age > poolEnd && age < landAt) {
            // Between the pool beat and the hit, the pool shrinks toward floors of 0.28 level and
            // 0.55 spread while the fist rises; the hook only starts at swingAt.
            level = Math.max(0.28f, level - 0.06f);
            spread = Math.max(0.55f, spread - 0.025f);
            braceSelf(0.8f);
            Vec3 f = fist(age);
            /* motes rising around the fist */
            mote(f.add(flat(userHalf() * 0.2)).add(0, rnd.nextDouble() * 0.15, 0),
                    new Vec3(0, 0.02, 0).add(flat(0.02)), 10 + rnd.nextInt(6),
                    0.05f, VIOLET, PLUM, 0.004f, 0.94f);
            if (age == swingAt) {
                // swathFade is set only here, so no trail is drawn before the swing begins.
                swathFade = 1f;
                thrustSelf(0f);
                sound(f, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.5f);
                sound(f, SoundEvents.SOUL_SAND_STEP, 0.6f, 0.5f);
            }
            if (age >= swingAt) {
                Vec3 h = hookAt(age);
                /* trail of recent hook positions, newest first */
                swath.addFirst(h);
                while (swath.size() > SWATH_POINTS) swath.removeLast();
                for (int i = 0; i < 3; i++) {
                    puff(h.add(flat(0.14)).add(0, rnd.nextDouble() * 0.12, 0),
                            aimFlat.scale(-0.03).add(0, 0.01, 0),
                            14 + rnd.nextInt(8), 0.2f, 0.03f, VOID_BLACK, 0.34f);
                }
            }
        }

        /* ---- BEAT 3: the hook lands under the target ---- */
        if (age >= landAt && !delivered) {
            delivered = true;
            mass = 1.0f;
            level = 0.22f;
            swath.addFirst(underBody);
            while (swath.size() > SWATH_POINTS) swath.removeLast();
            strikeTarget(1.5f, React.SNAP);
            traumaNear(0.8f, 40);

            sound(underBody, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(underBody, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.55f);
            sound(underBody, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8f, 0.5f);
            sound(underBody, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 1.0f);

            // Direction of the hook's last approach, from its position two ticks before landing to
            // the strike point. Splinters, motes and smoke are thrown along it with an upward
            // bias.
            Vec3 along = underBody.subtract(hookAt(landAt - 2)).normalize();

            /* splinters, motes and smoke thrown along the hook's travel */
            for (int i = 0; i < SPLINTERS; i++) {
                Splinter s = new Splinter();
                s.pos = underBody.add(flat(bodyW * 0.3)).add(0, rnd.nextDouble() * bodyH * 0.2, 0);
                s.prev = s.pos;
                // Each splinter leans along the hook direction, tilted up by 0.6 and jittered,
                // then flies along that lean at 0.16 to 0.38 per tick.
                s.lean = along.add(new Vec3(0, 0.6, 0)).add(flat(0.8)).normalize();
                s.vel = s.lean.scale(0.16 + rnd.nextDouble() * 0.22);
                s.len = (float) (bodyW * (0.22 + rnd.nextDouble() * 0.26));
                splinters.add(s);
            }
            for (int i = 0; i < 26; i++) {
                Vec3 out = along.scale(0.5 + rnd.nextDouble())
                        .add(flat(0.7)).add(0, 0.4 + rnd.nextDouble() * 0.5, 0).normalize();
                mote(underBody.add(flat(bodyW * 0.25)), out.scale(0.16 + rnd.nextDouble() * 0.24),
                        16 + rnd.nextInt(12), 0.06f, VIOLET, PLUM, 0.02f, 0.95f);
            }
            for (int i = 0; i < 14; i++) {
                Vec3 out = along.scale(0.4 + rnd.nextDouble()).add(flat(0.8)).normalize();
                puff(underBody.add(flat(bodyW * 0.3)).add(0, rnd.nextDouble() * bodyH * 0.25, 0),
                        out.scale(0.07 + rnd.nextDouble() * 0.07).add(0, 0.05, 0),
                        26 + rnd.nextInt(14), 0.4f, 0.06f, VOID_BLACK, 0.4f);
            }
        }

        /* ---- DRAIN: the pool shrinks away ---- */
        if (age >= drainAt) {
            // left falls from 1 at drainAt to 0 two ticks before endTick. With duration 46
            // (drainAt 34, endTick 46) the span is 10, so at age 39 left is 0.5, capping level at
            // 0.12 and spread at 0.33. Taking the minimum keeps a pool that is already smaller
            // from growing back.
            float left = Math.max(0f, 1f - (age - drainAt) / (float) Math.max(1, endTick - drainAt - 2));
            level = Math.min(level, 0.24f * left);
            spread = Math.min(spread, 0.62f * left + 0.02f);
            if (age % 4 == 0 && left > 0.05f) {
                sound(poolAt, SoundEvents.SOUL_SAND_STEP, 0.34f, 0.5f);
                /* motes sinking into the pool */
                mote(poolAt.add(flat(poolRadius() * spread * 0.7)), new Vec3(0, -0.01, 0),
                        10 + rnd.nextInt(6), 0.04f, VIOLET, PLUM, 0f, 0.92f);
            }
            // One-off closing sounds, six ticks into the drain.
            if (age == drainAt + 6) {
                sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.6f);
                sound(poolAt, SoundEvents.SCULK_VEIN_BREAK, 0.5f, 0.9f);
            }
        }

        // After impact, mass decays by 0.86 per tick and drops below the 0.03 draw threshold after
        // 24 ticks. The trail fades by 0.82 per tick and also loses its oldest point each tick, so
        // all nine points are gone within nine ticks.
        if (delivered && age > landAt) mass *= 0.86f;
        if (delivered && age > landAt) {
            swathFade *= 0.82f;
            if (!swath.isEmpty()) swath.removeLast();
        }

        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // prev is saved before moving, so renderDark can blend between the old and new
            // positions.
            s.prev = s.pos;
            // Gravity of 0.028 per tick, then 3% drag. A splinter that drops below the target's
            // base is pinned just above it and stopped.
            s.vel = s.vel.add(0, -0.028, 0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            if (s.pos.y < groundY + 0.05) { s.pos = new Vec3(s.pos.x, groundY + 0.05, s.pos.z); s.vel = Vec3.ZERO; }
            if (++s.age >= SPLINTER_LIFE) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        /* the violet seam along the pool's rim */
        if (spread > 0.03f && level > 0.02f) {
            for (int i = 0; i < POOL_SIDES; i++) {
                double a0 = Math.PI * 2 * i / POOL_SIDES;
                double a1 = Math.PI * 2 * (i + 1) / POOL_SIDES;
                Vec3 p0 = poolAt.add(Math.cos(a0) * rimAt(a0, t), 0.05, Math.sin(a0) * rimAt(a0, t));
                Vec3 p1 = poolAt.add(Math.cos(a1) * rimAt(a1, t), 0.05, Math.sin(a1) * rimAt(a1, t));
                FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                        (float) (0.07 * level), VIOLET, 0.34f * level * fade);
            }
        }
        if (swathFade > 0.02f && swath.size() > 1) {
            // The deque is copied newest first, so the ribbon runs from the hook's current tip
            // back along the trail.
            Vec3[] pts = swath.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (bodyW * 0.1), (float) (bodyW * 0.02),
                    VIOLET, PLUM, 0.3f * swathFade * fade, 0f);
        }
        if (mass > 0.03f) {
            // grown rises as mass decays, so the rings widen while they fade. The flat ring grows
            // from 0.45 to 1.95 body widths, and the cylinder shrinks from half the body height to
            // nothing.
            float grown = 1f - mass;
            FxGeometry.ring(buffer, cam, underBody.x, underBody.y, underBody.z,
                    (float) (bodyW * (0.45 + grown * 1.5)), (float) (bodyW * 0.14),
                    BLOOD, 0.45f * mass * fade, 24);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, underBody,
                    (float) (bodyW * (0.3 + grown * 1.1)), (float) (bodyW * 0.07),
                    VIOLET, 0.34f * mass * fade, 22);
            FxGeometry.cylinder(buffer, cam, underBody, underBody.add(0, bodyH * 0.5 * mass, 0),
                    (float) (bodyW * 0.36), (float) (bodyW * 0.08), 10, BLOOD, RUST,
                    0.22f * mass * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // poolAt stops following the feet once the pool beat ends, so the pool stays where it
        // formed.
        Vec3 f = poolAt;
        /* the pool: a dark disc with a wobbling rim and a raised lip */
        if (spread > 0.03f && level > 0.02f) {
            float alpha = (0.55f + 0.35f * level) * fade;
            for (int i = 0; i < POOL_SIDES; i++) {
                double a0 = Math.PI * 2 * i / POOL_SIDES;
                double a1 = Math.PI * 2 * (i + 1) / POOL_SIDES;
                double r0 = rimAt(a0, t), r1 = rimAt(a1, t);
                Vec3 p0 = f.add(Math.cos(a0) * r0, 0.02, Math.sin(a0) * r0);
                Vec3 p1 = f.add(Math.cos(a1) * r1, 0.02, Math.sin(a1) * r1);
                // Each slice is a quad whose first and last corners are both the centre, which
                // gives a fan triangle; the centre is lifted 0.02 to match the rim points.
                FxGeometry.quadFace(fog, cam,
                        f.x, f.y + 0.02, f.z, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                        f.x, f.y + 0.02, f.z, VOID_BLACK, alpha);
                // Lip height grows with level and pulses between 0.6 and 1.0 of that size in four
                // lobes around the rim.
                float lip = (float) (userHeight() * (0.06 + 0.16 * level)
                        * (0.6 + 0.4 * Math.abs(Math.sin(a0 * 4.0 + t * 0.12))));
                FxGeometry.wall(fog, cam, p0, p1, lip, VOID_BLACK, PLUM,
                        alpha, alpha * 0.45f);
            }
            /* curling strands rising from the pool around the user */
            for (int s = 0; s < STRANDS; s++) {
                // Five strands, evenly spaced and slowly rotating with t. Each climbs inward from
                // 0.85 to 0.4 of userHalf, curling by up to 1.1 radians, and its height scales
                // with level and a per-strand phase.
                double a = Math.PI * 2 * s / STRANDS + t * 0.05;
                double phase = Math.sin(t * 0.14 + s * 1.7);
                double rise = userHeight() * STRAND_RISE * level * (0.45 + 0.55 * Math.abs(phase));
                Vec3[] pts = new Vec3[STRAND_SEGS + 1];
                for (int i = 0; i <= STRAND_SEGS; i++) {
                    double k = i / (double) STRAND_SEGS;
                    double rr = userHalf() * (0.85 - 0.45 * k);
                    double curl = a + k * 1.1 * phase;
                    pts[i] = f.add(Math.cos(curl) * rr, 0.03 + rise * k, Math.sin(curl) * rr);
                }
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                        (float) (userHalf() * 0.22), (float) (userHalf() * 0.05),
                        VOID_BLACK, PLUM, 0.5f * level * fade, 0f);
            }
        }
        /* a column from the pool up to the rising fist */
        if (age > poolEnd && !delivered) {
            Vec3 fi = fist(t);
            FxGeometry.cylinder(fog, cam, poolAt.add(0, 0.04, 0), fi,
                    (float) (userHalf() * 0.28), (float) (userHalf() * 0.2), 8,
                    VOID_BLACK, PLUM, 0.46f * fade, 0.36f * fade);
        }
        /* the hook's trail */
        if (swathFade > 0.02f && swath.size() > 1) {
            Vec3[] pts = swath.toArray(new Vec3[0]);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    (float) (bodyW * 0.42), (float) (bodyW * 0.06),
                    VOID_BLACK, PLUM, 0.55f * swathFade * fade, 0f);
        }
        if (mass > 0.03f) {
            // The dark mass widens and lifts as mass decays, its radius going from 0.36 to 0.91
            // body widths.
            float r = (float) (bodyW * (0.36 + (1f - mass) * 0.55));
            FxGeometry.sphereBand(fog, cam,
                    underBody.add(0, bodyH * 0.1 * (1f - mass), 0), UP,
                    r, -0.7f, 1.35f, MASS_RINGS, MASS_SIDES, VOID_BLACK, PLUM, 0.72f * mass * fade, 0.34f * mass * fade);
        }
        // The fraction of t past the current whole tick, clamped to 0..1, blends each splinter
        // between its previous and current positions.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            float left = 1f - s.age / (float) SPLINTER_LIFE;
            FxGeometry.shard(fog, cam, at, at.add(s.lean.scale(s.len * left)),
                    s.len * 0.28f, VOID_BLACK, PLUM, 0.8f * left * fade);
        }
    }
}
