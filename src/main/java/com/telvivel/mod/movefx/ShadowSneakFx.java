/*
 * Draws a timed shadow-dash attack effect: onTick walks a fixed age timeline that sets fade
 * factors, spawns particles and sounds and fires the hit once, while renderCore and renderDark
 * read the same fields each frame to draw the bright layer and the dark layer. The phases run as
 * sinking up to HIDE, sliding to TELEPORT, a rising column to APPEAR, and a single slice from
 * SLICE on, then a pool at the user's feet at HIDE_BACK and APPEAR_BACK. Each factor jumps or
 * ramps to 1 in its phase and then decays by a fixed ratio per tick, and most layers are skipped
 * once their factor is at or below 0.03. The trail deque, origin, slice directions and gash
 * endpoints are written only by onTick and drawn by both renderers.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Shadow Sneak: the user sinks into a dark pool, slides along the ground toward the target, rises beside it and slices it, then a pool forms again at the user's feet. */
final class ShadowSneakFx extends AbstractMoveFx {
    /**
     * Colours are packed ARGB with a fully opaque alpha byte; alpha is supplied separately at each
     * draw call.
     */
    private static final int VOID = 0xFF0A0710, MURK = 0xFF17101F, VIOLET = 0xFF7A3BE0, PALE = 0xFFD6BFFF, EDGE = 0xFFF2E8FF;
    /**
     * Tick ages compared against age; each phase test uses <=, so a phase includes its final tick
     * (the slide covers ages 7 to 20).
     */
    private static final int HIDE = 6, TELEPORT = 20, APPEAR = 24, SLICE = 26, HIDE_BACK = 36, APPEAR_BACK = 40;
    /**
     * TRAIL caps the deque and divides the trail fade, GASHES sizes both endpoint arrays, and
     * SPINE_SEGS is the segment count of every sampled arc, giving SPINE_SEGS + 1 points.
     */
    private static final int TRAIL = 12, GASHES = 3, SPINE_SEGS = 10;
    /**
     * Normal passed to the flat disc draws so pools lie on the ground.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    /**
     * Slide head positions with the newest first, so iteration runs head to tail.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();
    /**
     * Takeoff point; it is resampled on the first tick and also serves as the user's last known
     * feet once the user is gone.
     */
    private Vec3 origin;
    /**
     * Per-layer strength factors: swallow, slide and column ramp with age, while slash, gash and
     * homePool are set to 1 on their event and then decay.
     */
    private float swallow, slide, column, slash, gash, homePool;
    /**
     * Horizontal unit vectors from the shade to the target and perpendicular to it, left at
     * defaults until the slice computes them.
     */
    private Vec3 sliceFrom, toward = new Vec3(1, 0, 0), across = new Vec3(0, 0, 1);
    private final Vec3[] gashFrom = new Vec3[GASHES], gashTo = new Vec3[GASHES];
    /**
     * Latches the slice so its hit, sounds and gash geometry happen once.
     */
    private boolean sliced;

    ShadowSneakFx(Vec3 source, Entity user, Entity frozenTarget, Vec3 targetCenter, float scale, int life) {
        super(source, frozenTarget, targetCenter, scale, life);
        this.user = user;
        // Set here so a frame drawn before the first tick has a takeoff point; origin is still
        // null, so a missing user gives source lowered by one block.
        this.origin = userFeet();
    }

    /** Feet of the user's drawn box. */
    private Vec3 userFeet() {
        // Without a live user the last origin is reused, so the pool and emergence stay put
        // instead of following a removed entity.
        if (user == null || user.isRemoved()) return origin != null ? origin : source.subtract(0, 1.0, 0);
        AABB b = drawnBox(user);
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    private AABB userBox() {
        // Fallback box is 1 wide and 1.2 tall, standing on origin.
        return user == null || user.isRemoved()
                ? new AABB(origin.subtract(0.5, 0, 0.5), origin.add(0.5, 1.2, 0.5)) : drawnBox(user);
    }

    /**
     * AABB.getSize is the mean edge length; the 0.8 floor keeps effects around small bodies from
     * shrinking to nothing.
     */
    private double size() { return Math.max(0.8, targetBox.getSize()); }
    private double userSize() { return Math.max(0.8, userBox().getSize()); }

    /** Where the shade emerges: at the live user's feet once the slide is over, otherwise beside the target. */
    private Vec3 emergePoint() {
        // From TELEPORT on, a live user makes the shade emerge at the user's own feet; only a
        // missing or removed user falls through to the spot beside the target.
        if (user != null && !user.isRemoved() && age >= TELEPORT) return userFeet();
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        // The offset is perpendicular to the flattened dir, half the target size plus 0.9 out; a
        // size of 1 puts it 1.4 blocks to the side of the ground point.
        return ground().add(side.scale(size() * 0.5 + 0.9));
    }

    /**
     * Quadratic ease-in: halfway through the slide the head has covered only a quarter of the
     * distance.
     */
    private static float easeIn(float f) {
        return f * f;
    }

    // ------------------------------------------------------------------ simulation -----------------

    @Override
    protected void onTick() {
        if (age == 1) {
            // Resampled at the first tick so the pool starts where the user stands when the effect
            // begins to run.
            origin = userFeet();
            sound(origin, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.45f);
            sound(origin, SoundEvents.SCULK_CATALYST_BLOOM, 0.6f, 0.5f);
        }

        if (age <= HIDE) {
            // The shade sinks into the ground at the takeoff point.
            swallow = age / (float) HIDE;
            AABB box = userBox();
            for (int i = 0; i < 3; i++) {
                puff(inBox(box), new Vec3(0, 0.03, 0).add(jitter(0.02)), 12, 0.28f, 0.03f, MURK, 0.45f * swallow);
            }
            for (int i = 0; i < 2; i++) {
                mote(inBox(box), new Vec3(0, -0.08, 0).add(jitter(0.02)), 8, 0.05f * scale, VIOLET, PALE, 0.0f, 0.95f);
            }
            if (age == HIDE) {
                for (int i = 0; i < 10; i++) {
                    puff(box.getCenter().add(jitter(0.4)), jitter(0.05), 14, 0.32f, 0.04f, MURK, 0.5f);
                }
                sound(origin, SoundEvents.PHANTOM_SWOOP, 0.6f, 0.5f);
            }
            return;
        }

        if (age <= TELEPORT) {
            // The shade pours forward through the ground toward the target, leaving a dark trail.
            slide = (age - HIDE) / (float) (TELEPORT - HIDE);
            Vec3 head = origin.lerp(ground(), easeIn(slide));
            trail.addFirst(head);
            while (trail.size() > TRAIL) trail.removeLast();
            for (int i = 0; i < 3; i++) {
                Vec3 at = head.add(jitter(0.3));
                mote(new Vec3(at.x, head.y + 0.06, at.z), dir.scale(0.06).add(jitter(0.02)), 8,
                        0.04f * scale, VIOLET, PALE, 0.0f, 0.94f);
            }
            // Footstep sound on ages 8, 12, 16 and 20, rising in pitch from 0.4 toward 0.8 as the
            // slide completes.
            if (age % 4 == 0) sound(head, SoundEvents.SOUL_SAND_STEP, 0.5f, 0.4f + slide * 0.4f);
            return;
        }

        if (age <= APPEAR) {
            // Emergence: the dark column rises and bursts outward on the last tick.
            column = (age - TELEPORT) / (float) (APPEAR - TELEPORT);
            Vec3 e = emergePoint();
            if (age == TELEPORT + 1) sound(e, SoundEvents.PHANTOM_SWOOP, 0.9f, 0.7f);
            for (int i = 0; i < 3; i++) {
                // Motes spawn at a random height up to size times column, so the cloud climbs as
                // the column grows.
                mote(e.add(jitter(0.25)).add(0, rnd.nextDouble() * size() * column, 0),
                        new Vec3(0, 0.08, 0).add(jitter(0.02)), 10, 0.05f * scale, VIOLET, PALE, -0.004f, 0.95f);
            }
            if (age == APPEAR) {
                sound(e, SoundEvents.VEX_CHARGE, 0.6f, 0.5f);
                for (int i = 0; i < 12; i++) {
                    Vec3 out = jitter(1.0).normalize();
                    puff(e.add(0, size() * 0.5, 0).add(out.scale(0.3)), out.scale(0.08), 14, 0.30f, 0.035f, MURK, 0.5f);
                }
            }
            return;
        }

        // Runs only from age 25 on, because every earlier phase returns; the column shrinks to
        // 0.75 of itself each tick.
        column *= 0.75f;

        // Age 25 falls between APPEAR and SLICE, so it only decays the column; the slice fires on
        // age 26.
        if (age >= SLICE && !sliced) {
            sliced = true;
            slash = 1;
            gash = 1;
            sliceFrom = emergePoint();
            Vec3 flat = new Vec3(targetCenter.x - sliceFrom.x, 0, targetCenter.z - sliceFrom.z);
            // Horizontal direction from the emerge point to the target, falling back to the
            // flattened dir when the two share a column.
            toward = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
            across = new Vec3(-toward.z, 0, toward.x);
            double w = targetBox.getXsize() * 0.5;
            // The gashes sit on the face turned toward the shade: the centre is pulled back by 0.9
            // of half the box's x width.
            Vec3 face = targetCenter.subtract(toward.scale(w * 0.9));
            for (int i = 0; i < GASHES; i++) {
                // Heights of 0.32, 0.08 and -0.16 times size, and each gash tilts 0.12 size up at
                // one end and down at the other; for size 1 the top gash runs from 0.44 to 0.20
                // above centre.
                double h = size() * (0.32 - i * 0.24);
                gashFrom[i] = face.add(across.scale(w * 0.8)).add(0, h + size() * 0.12, 0);
                gashTo[i] = face.subtract(across.scale(w * 0.8)).add(0, h - size() * 0.12, 0);
            }
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.PHANTOM_BITE, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.35f);
            traumaNear(0.36f, 24);
            strikeTarget(0.9f, React.SPIN);
            for (int i = 0; i < 24; i++) {
                // Sparks fly to either side along across, pushed upward by 0.3 before normalizing
                // so most rise.
                Vec3 out = across.scale(rnd.nextBoolean() ? 1.0 : -1.0).add(jitter(0.5)).add(0, 0.3, 0).normalize();
                mote(onTargetBody(), out.scale(0.15 + rnd.nextDouble() * 0.25), 14 + rnd.nextInt(10),
                        0.06f * scale, rnd.nextBoolean() ? VIOLET : PALE, MURK, 0.006f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(targetCenter.add(jitter(0.5)), jitter(0.04), 20 + rnd.nextInt(10), 0.36f, 0.04f, MURK, 0.4f);
            }
        }

        // Gash drips stop once gash falls below 0.1, about 32 ticks after the slice at a 0.93
        // decay, while the gash lines keep drawing down to 0.03.
        if (sliced && gash > 0.1f) {
            for (int i = 0; i < 2; i++) {
                int g = rnd.nextInt(GASHES);
                Vec3 at = gashFrom[g].lerp(gashTo[g], rnd.nextDouble());
                mote(at, new Vec3(0, -0.02, 0).add(jitter(0.01)), 12, 0.045f * scale, VIOLET, MURK, 0.012f, 0.96f);
            }
        }

        // The return pool starts on a single tick; homePool then decays and drives the pool drawn
        // in renderDark.
        if (age == HIDE_BACK) {
            // A pool gathers again at the user's feet.
            Vec3 f = userFeet();
            homePool = 1;
            for (int i = 0; i < 8; i++) {
                puff(f.add(jitter(0.3)).add(0, size() * 0.4, 0), new Vec3(0, -0.04, 0).add(jitter(0.02)),
                        12, 0.30f, 0.03f, MURK, 0.5f);
            }
            sound(f, SoundEvents.SOUL_ESCAPE.value(), 0.5f, 0.5f);
        }
        // Four ticks later the pool is dispersed with upward motes at the same live feet position.
        if (age == APPEAR_BACK) {
            Vec3 f = userFeet();
            for (int i = 0; i < 6; i++) {
                puff(f.add(jitter(0.3)).add(0, size() * 0.4, 0), jitter(0.05), 12, 0.28f, 0.03f, MURK, 0.45f);
            }
            for (int i = 0; i < 6; i++) {
                mote(f.add(jitter(0.3)), new Vec3(0, 0.08, 0), 10, 0.05f * scale, VIOLET, PALE, -0.004f, 0.95f);
            }
        }

        // Decays run every tick from age 25; slash falls below the 0.03 draw threshold about 16
        // ticks after being set to 1.
        slash *= 0.80f;
        gash *= 0.93f;
        homePool *= 0.85f;
    }

    // ------------------------------------------------------------------ rendering ------------------

    /** Yaw of the slice direction in the horizontal plane. */
    private float sliceYaw() {
        // Chosen so that a point at offset (-sin a, cos a) for a equal to the yaw lies at minus
        // toward; for toward (0, 0, -1) the yaw is 0 and the point is at +z, on the shade's side
        // of the target.
        return (float) Math.atan2(toward.x, -toward.z);
    }

    /** Chain of cylinders along the slice arc, sampled the same way the ribbons are. */
    private void crescentSpine(VertexConsumer buffer, Vec3 cam, float radius, double yOff, float tube, int color, float alpha) {
        double yaw = sliceYaw();
        Vec3 prev = null;
        for (int i = 0; i <= SPINE_SEGS; i++) {
            // Sweeps 1.5 radians either side of the yaw, the same span the arc draws use, so the
            // spines line up with the arc.
            double a = yaw - 1.5 + 3.0 * i / SPINE_SEGS;
            Vec3 p = new Vec3(targetCenter.x - Math.sin(a) * radius, targetCenter.y + yOff,
                    targetCenter.z + Math.cos(a) * radius);
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, 6, color, color, alpha, alpha);
            }
            prev = p;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The swallow ring at the takeoff point.
        if (swallow > 0.03f && age <= 8) {
            // swallow stays at 1 after HIDE, so the age limit of 8 is what removes this ring two
            // ticks after sinking.
            FxGeometry.ring(buffer, cam, origin.x, origin.y + 0.05, origin.z,
                    (float) (0.5 * userSize() * swallow) * scale, 0.12f * scale, VIOLET, 0.4f * fade, 18);
        }

        // The trail head carries a thin violet ring.
        if (!trail.isEmpty() && age <= TELEPORT && !dying) {
            Vec3 head = trail.peekFirst();
            FxGeometry.ring(buffer, cam, head.x, head.y + 0.05, head.z, (float) (0.5 * size()) * scale,
                    0.12f * scale, VIOLET, 0.35f * fade, 18);
        }

        // Emergence: light tendrils rising from the emerge point.
        if (column > 0.03f && !dying) {
            Vec3 e = emergePoint();
            for (int i = 0; i < 4; i++) {
                FxGeometry.tendril(buffer, cam, camLeft, camUp, e.x, e.y, e.z,
                        (float) ((0.8 + column * 1.4) * size()), 0.15f * scale, t * 0.35f + i * 1.6f,
                        0.06f * scale, VIOLET, PALE, 0.5f * column * fade, 5);
            }
        }

        // The crescent slash across the target, with ribbons tracing its upper and lower edges
        // and a star burst at the center.
        if (slash > 0.03f) {
            // The radius grows as slash fades: 0.75 size at the strike, heading toward 1.125 size.
            float r = (float) (size() * 0.75 * (1.0 + (1.0f - slash) * 0.5));
            FxGeometry.arc(buffer, cam, targetCenter.x, targetCenter.y, targetCenter.z, sliceYaw(),
                    -1.5f, 1.5f, r * 1.02f, (float) (size() * 0.45), VIOLET, 0.75f * slash * fade, 16);
            FxGeometry.arc(buffer, cam, targetCenter.x, targetCenter.y, targetCenter.z, sliceYaw(),
                    -1.5f, 1.5f, r * 1.04f, (float) (size() * 0.12), EDGE, 0.9f * slash * fade, 16);
            double yaw = sliceYaw();
            // The ribbons open apart as the slash fades, from 0.1 size toward 0.52 size.
            double gape = size() * (0.1 + (1.0f - slash) * 0.42);
            Vec3[] upper = new Vec3[SPINE_SEGS + 1];
            Vec3[] lower = new Vec3[SPINE_SEGS + 1];
            for (int i = 0; i <= SPINE_SEGS; i++) {
                double a = yaw - 1.5 + 3.0 * i / SPINE_SEGS;
                // Sine bow is zero at both ends and full at the middle sample, so the two ribbons
                // meet at the arc tips.
                double bow = Math.sin(Math.PI * i / SPINE_SEGS) * gape;
                Vec3 on = new Vec3(targetCenter.x - Math.sin(a) * r * 1.05, targetCenter.y,
                        targetCenter.z + Math.cos(a) * r * 1.05);
                upper[i] = on.add(0, bow, 0);
                lower[i] = on.subtract(0, bow, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, upper, 0.16f * scale, 0.16f * scale,
                    VIOLET, PALE, 0.7f * slash * fade, 0.35f * slash * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, lower, 0.16f * scale, 0.16f * scale,
                    VIOLET, PALE, 0.7f * slash * fade, 0.35f * slash * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.3f * scale * slash, 0.06f * scale, 5, PALE, VIOLET, 0.3f * slash * fade, t * 0.3f);
            // Crescent spines above and below the arc.
            crescentSpine(buffer, cam, r * 1.05f, size() * 0.22, 0.05f * scale, EDGE, 0.9f * slash * fade);
            crescentSpine(buffer, cam, r * 1.05f, -size() * 0.22, 0.04f * scale, VIOLET, 0.7f * slash * fade);
        }

        // Gash lines across the target's face.
        if (sliced && gash > 0.03f) {
            for (int i = 0; i < GASHES; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, gashFrom[i], gashTo[i],
                        0.05f * scale, VIOLET, 0.8f * gash * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double s = size();

        // The dark pool at the takeoff point, shrinking as the shade slides out.
        if (swallow > 0.03f && age <= TELEPORT) {
            // The pool shrinks as the slide proceeds, to 0.3 of its size when slide reaches 1, and
            // disappears after TELEPORT.
            float r = (float) (0.55 * userSize() * swallow * (1.0f - slide * 0.7f)) * scale;
            FxGeometry.disc(fog, cam, new Vec3(origin.x, origin.y + 0.02, origin.z), UP,
                    r * 0.55f, 18, VOID, VOID, 0.9f * fade, 0.75f * fade);
            FxGeometry.ring(fog, cam, origin.x, origin.y + 0.03, origin.z, r * 0.5f, r,
                    VOID, 0.85f * fade, 20);
        }
        // The shade closing over the user's body while it sinks.
        if (swallow > 0.03f && age <= 8) {
            AABB b = userBox();
            Vec3 feet = new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
            float br = (float) Math.max(0.35, b.getXsize() * 0.55) * scale;
            // Cylinder height follows the box height times swallow but never drops below 0.2, so
            // the first tick still shows a stub.
            double h = Math.max(0.2, b.getYsize() * swallow);
            FxGeometry.cylinder(fog, cam, feet, feet.add(0, h, 0), br, br * 0.7f, 12,
                    VOID, MURK, 0.85f * swallow * fade, 0.4f * swallow * fade);
        }

        // The trail: a chain of tapering cylinders and rings that fade toward the tail.
        if (!trail.isEmpty() && age <= TELEPORT + 3 && !dying) {
            int i = 0;
            Vec3 prev = null;
            float prevR = 0;
            for (Vec3 p : trail) {
                // Fade and size fall off linearly along the tail; at the last of 12 entries alpha
                // is about 0.08 and the ring radius is 0.17 size.
                float f = 1.0f - i / (float) TRAIL;
                float r = (float) ((0.5 - i * 0.03) * s) * scale;
                float tube = (float) ((0.42 - i * 0.028) * s) * scale;
                if (prev != null) {
                    // Each segment is lifted by 0.45 of its end radii so the tube sits on the
                    // ground rather than being half buried.
                    FxGeometry.cylinder(fog, cam, prev.add(0, prevR * 0.45, 0), p.add(0, tube * 0.45, 0),
                            prevR, tube, 8, VOID, VOID, 0.8f * f * fade, 0.8f * f * fade);
                }
                prev = p;
                prevR = tube;
                FxGeometry.ring(fog, cam, p.x, p.y + 0.03, p.z, r * 0.5f, r,
                        VOID, 0.85f * f * fade, 16);
                i++;
            }
        }

        // The black column rising at emergence.
        if (column > 0.03f) {
            Vec3 e = emergePoint();
            // Height grows from 0.9 size toward 2 size as column rises.
            double h = (0.9 + 1.1 * column) * s;
            FxGeometry.cylinder(fog, cam, e, e.add(0, h, 0), (float) (0.4 * s) * scale,
                    (float) (0.18 * s) * scale, 12, VOID, MURK, 0.9f * column * fade, 0.3f * column * fade);
            // One puff per 0.3 blocks of height, at least one; height 2 gives 6 puffs tapering to
            // about two thirds of the base radius.
            int steps = Math.max(1, (int) (h / 0.3));
            for (int k = 0; k < steps; k++) {
                float r = (float) (0.34 * s * (1.0 - (double) k / steps * 0.4)) * scale;
                FxGeometry.puff(fog, cam, camLeft, camUp, e.x, e.y + k * 0.3, e.z, r,
                        VOID, VOID, 0.88f * column * fade, 10);
            }
        }

        // The dark body of the slash arc.
        if (slash > 0.03f) {
            // Same radius formula as the bright arc, so the dark body and the highlights stay
            // aligned.
            float r = (float) (s * 0.75 * (1.0 + (1.0f - slash) * 0.5));
            FxGeometry.arc(fog, cam, targetCenter.x, targetCenter.y, targetCenter.z, sliceYaw(),
                    -1.5f, 1.5f, r, (float) (s * 0.95), VOID, 0.9f * slash * fade, 16);
            // Dark spines above and below the arc.
            crescentSpine(fog, cam, r, s * 0.45, (float) (s * 0.1) * scale, VOID, 0.9f * slash * fade);
            crescentSpine(fog, cam, r, -s * 0.45, (float) (s * 0.1) * scale, VOID, 0.9f * slash * fade);
        }

        // Thick dark gashes with a puff at each center.
        if (sliced && gash > 0.03f) {
            for (int i = 0; i < GASHES; i++) {
                FxGeometry.cylinder(fog, cam, gashFrom[i], gashTo[i],
                        0.15f * scale, 0.09f * scale, 6, VOID, MURK, 0.9f * gash * fade, 0.6f * gash * fade);
                FxGeometry.segment(fog, cam, camLeft, camUp, gashFrom[i], gashTo[i],
                        0.16f * scale, VOID, 0.9f * gash * fade);
                // Midpoint of each gash, where its dark puff is centred.
                Vec3 mid = gashFrom[i].lerp(gashTo[i], 0.5);
                FxGeometry.puff(fog, cam, camLeft, camUp, mid.x, mid.y, mid.z, 0.16f * scale,
                        VOID, VOID, 0.5f * gash * fade, 8);
            }
        }

        // The pool at the user's feet after the slice.
        if (homePool > 0.03f) {
            // Follows the live user's feet each frame, or the last origin if the user is gone.
            Vec3 f = userFeet();
            float r = (float) (0.5 * userSize() * homePool) * scale;
            FxGeometry.disc(fog, cam, new Vec3(f.x, f.y + 0.02, f.z), UP, r * 0.55f, 16,
                    VOID, VOID, 0.85f * homePool * fade, 0.7f * homePool * fade);
            FxGeometry.ring(fog, cam, f.x, f.y + 0.03, f.z, r * 0.5f, r, VOID, 0.8f * homePool * fade, 18);
        }
    }
}
