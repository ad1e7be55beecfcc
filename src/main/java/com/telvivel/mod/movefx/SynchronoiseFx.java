/*
 * Plays a ranged move from a source to a target on a tick clock with four phases: sweep, lock,
 * resonate and collapse. The constructor scales nominal 56-tick beat positions to this cast.
 * onTick picks the phase from age, returns early so only one phase runs per tick, and writes the
 * shared reach, grip, resonance and collapse values. renderCore draws only from those values and
 * the target box. Damage comes only from strikeTarget, on the resonate tick and on each ring beat.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Synchronoise: a sound hoop sweeps out from the user, then locks into a
 * stack of rings around the target's body. On the resonance beat the target
 * is struck, further ring beats jolt it again, and the stack then collapses.
 */
final class SynchronoiseFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PINK  = 0xFFF4C0EC;
    private static final int VIOLET = 0xFF9A64EE;
    private static final int DEEP   = 0xFF43208C;

    // Animation clock (NOMINAL length, scaled to this cast).
    private static final int NOMINAL = 56;
    /**
     * These ticks are positions on the nominal clock, and the constructor converts them to this
     * cast's ticks.
     */
    private static final int SOUND_END = 16;
    private static final int STICK_END = 32;
    private static final int RESONATE_TICK = 34;
    private static final int[] RING_BEATS = {38, 42};
    private static final int RESONATE_END = 44;
    private static final int COLLAPSE_END = 56;

    /**
     * The hoop radius at the end of the sweep, and the radius the stack rings start from as they
     * lock.
     */
    private static final float ARENA_REACH = 17.0f;

    private static final int HOOP_SEGMENTS = 40;
    private static final int STACK_SEGMENTS = 16;
    private static final int TUBE_SIDES = 6;
    /**
     * The tube gets 0.038 thicker per block of hoop radius; at the full reach of 17 that gives
     * 0.11 + 0.646 ≈ 0.756.
     */
    private static final float TUBE_GAIN = 0.038f;
    /**
     * The tilt in radians applied to stack rings 1 and 3 by stackAxis.
     */
    private static final double CANT = 0.698;
    private static final int STACK_RINGS = 5;
    private static final int NEEDLES = 12;
    private static final int SPLINTERS = 9;
    private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

    /**
     * reach is the hoop radius, and grip, resonance and collapse are 0..1 phase progress values
     * that onTick writes and renderCore reads.
     */
    private float reach, grip, resonance, collapse;
    /**
     * origin is refreshed from source only while age <= soundEnd, so the launch point stays fixed
     * after the sweep ends.
     */
    private net.minecraft.world.phys.Vec3 origin;
    /**
     * One-shot flags that make the lock sounds and the resonance chime play once each.
     */
    private boolean recognised, rang;

    private final int soundEnd, stickEnd, resonateTick, resonateEnd, collapseEnd;
    private final int[] ringBeats;

    SynchronoiseFx(net.minecraft.world.phys.Vec3 source, Entity target, net.minecraft.world.phys.Vec3 targetFallback,
                   float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.origin = source;

        // Each boundary is its scaled nominal tick, but it is pushed at least a few ticks past the
        // previous one so short casts keep every phase. With duration 28 this yields sweep end 8,
        // lock end 16, strike 18, resonate end 24 and collapse end 28.
        this.soundEnd = beat(SOUND_END);
        this.stickEnd = Math.max(soundEnd + 6, beat(STICK_END));
        this.resonateTick = Math.max(stickEnd + 2, beat(RESONATE_TICK));
        this.resonateEnd = Math.max(resonateTick + 6, beat(RESONATE_END));
        // The collapse normally ends 4 ticks before the scaled nominal end, and at least 4 ticks
        // after resonateEnd.
        this.collapseEnd = Math.max(resonateEnd + 4, beat(COLLAPSE_END) - 4);

        this.ringBeats = new int[RING_BEATS.length];
        for (int i = 0; i < RING_BEATS.length; i++) {
            // Ring beats land at least 2 and 4 ticks after the strike. Because resonateEnd is at
            // least resonateTick + 6 and at least beat(44) ≥ beat(42), every ring beat falls
            // inside the resonate phase. With duration 28 they are 20 and 22.
            ringBeats[i] = Math.max(resonateTick + 2 + i * 2, beat(RING_BEATS[i]));
        }
    }

    private int beat(int nominal) {
        // Rounds to the nearest tick with a floor of 1. Duration 56 leaves ticks unchanged; with
        // duration 28, beat(34) = round(17.0) = 17.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ──────────────────────────────────────────────────────────────────────
    // Geometry
    // ──────────────────────────────────────────────────────────────────────

    /** Hoop-level point where the pulse launched. */
    private net.minecraft.world.phys.Vec3 soundingCenter() {
        // Takes x and z from origin, which freezes after the sweep, and y from source.
        return new net.minecraft.world.phys.Vec3(origin.x, source.y, origin.z);
    }

    /** Generous body radius: big enough that the stack reads as encircling. */
    private double bodyRadius() {
        // A box 0.6 wide gives 0.372, which is raised to the 0.55 floor; a box 1.4 wide gives
        // 0.868.
        return Math.max(0.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.62);
    }

    /** The horizontal hoop's eased centre. */
    private net.minecraft.world.phys.Vec3 hoopCenter() {
        net.minecraft.world.phys.Vec3 free = soundingCenter();
        // At zero grip the launch point is returned unchanged; the lock then slides the hoop
        // toward the target centre along the smoothstep curve.
        return grip <= 0f ? free : free.lerp(targetCenter, easeOut(grip));
    }

    /**
     * The hoop's radius: the launch reach, easing to a target-hugging
     * size once locked, then swelling with the resonance.
     */
    private float hoopRadius() {
        if (grip <= 0f) return reach;
        // The held size is 10% wider than the body and wobbles by up to 16% once resonance is up.
        float held = (float) bodyRadius()
                * (1.10f + 0.16f * resonance * (float) Math.sin(age * 0.55));
        // For example, with grip 0.5 the ease is 0.5, so the radius lies halfway between the
        // launch reach and the held size.
        return reach + (held - reach) * easeOut(grip);
    }

    /** Smoothstep — the lock eases rather than snapping. */
    private static float easeOut(float k) {
        // The input is clamped to 0..1 first; for example, k = 0.25 gives 0.0625 * 2.5 = 0.15625.
        float c = Math.min(1f, Math.max(0f, k));
        return c * c * (3f - 2f * c);
    }

    /**
     * A right-handed frame (u, v) spanning the plane perpendicular to an axis —
     * ring points are center + u·cos + v·sin.
     */
    private static net.minecraft.world.phys.Vec3[] frameOf(net.minecraft.world.phys.Vec3 axis) {
        // A near-zero axis falls back to up, so the frame is always defined.
        net.minecraft.world.phys.Vec3 a = axis.lengthSqr() < 1e-9
                ? new net.minecraft.world.phys.Vec3(0, 1, 0) : axis.normalize();
        // The reference switches to the x axis when the axis is nearly vertical, which keeps the
        // cross product from collapsing to zero. For an up axis this gives u = (0, 0, -1) and v =
        // (-1, 0, 0).
        net.minecraft.world.phys.Vec3 ref = Math.abs(a.y) < 0.9
                ? new net.minecraft.world.phys.Vec3(0, 1, 0) : new net.minecraft.world.phys.Vec3(1, 0, 0);
        net.minecraft.world.phys.Vec3 u = a.cross(ref).normalize();
        net.minecraft.world.phys.Vec3 v = a.cross(u).normalize();
        return new net.minecraft.world.phys.Vec3[]{u, v};
    }

    private static net.minecraft.world.phys.Vec3 onHoop(net.minecraft.world.phys.Vec3 center,
                                                        net.minecraft.world.phys.Vec3[] f, float radius, double angle) {
        // The radius and angle map through the frame from frameOf, so the point lies in the plane
        // normal to that frame's axis.
        return center.add(f[0].scale(Math.cos(angle) * radius)).add(f[1].scale(Math.sin(angle) * radius));
    }

    /**
     * One ring of the tonal stack, drawn as a chain of round tube sections.
     */
    private static void toneHoop(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                                 net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 axis,
                                 float radius, float tube, int inner, int outer, float alpha, int segments) {
        // Rings with a radius of 0.02 or less are skipped entirely.
        if (radius <= 0.02f) return;
        net.minecraft.world.phys.Vec3[] f = frameOf(axis);
        net.minecraft.world.phys.Vec3 prev = onHoop(center, f, radius, 0);
        // The last segment ends at angle 2π, which is the starting point, so the chain of segments
        // closes into a full loop.
        for (int i = 1; i <= segments; i++) {
            net.minecraft.world.phys.Vec3 next = onHoop(center, f, radius,
                    Math.PI * 2 / segments * i);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, TUBE_SIDES,
                    inner, outer, alpha, alpha);
            prev = next;
        }
    }

    /** A stack ring's cant tilt about the given direction (0 = horizontal). */
    private static net.minecraft.world.phys.Vec3 cant(net.minecraft.world.phys.Vec3 about, double angle) {
        // Tilts the up axis toward about by angle radians, and falls back to up if the result has
        // zero length.
        net.minecraft.world.phys.Vec3 v = UP.scale(Math.cos(angle)).add(about.scale(Math.sin(angle)));
        return v.lengthSqr() < 1e-9 ? UP : v.normalize();
    }

    /** Stack rings stand evenly up the target's body (fractions of its height). */
    private double stackHeight(int i) {
        // The five rings sit at 0.12, 0.335, 0.55, 0.765 and 0.98 of the box height, measured from
        // its bottom.
        double h = 0.12 + 0.86 * (i / (double) (STACK_RINGS - 1));
        return targetBox.minY + targetBox.getYsize() * h;
    }

    /** Each ring's tilt: rings 1 and 3 are canted, the rest stay flat. */
    private net.minecraft.world.phys.Vec3 stackAxis(int i) {
        // Rings 1 and 3 tilt in opposite senses about directions a quarter turn apart, so the
        // stack doesn't look uniform.
        if (i == 1) return cant(aroundAim(0), CANT);
        if (i == 3) return cant(aroundAim(Math.PI / 2), -CANT);
        return UP;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Behaviour
    // ──────────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // The pulse sweeps out from the user as a growing hoop.
        if (age <= soundEnd) {
            origin = source;
            if (age == 1) {
                channelSelf(34f);
                sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.85f);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.3f);
            }
            cupSelf(0.8f);
            // reach grows linearly and hits ARENA_REACH exactly at age == soundEnd, which is the
            // radius the lock starts from.
            reach = ARENA_REACH * (age / (float) soundEnd);
            if (age % 4 == 0) {
                float growth = age / (float) soundEnd;
                // A quiet bell every 4 ticks, its pitch rising from 0.9 toward 1.6 as the sweep
                // grows.
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 0.9f + growth * 0.7f);
            }

            // Two motes on the launch ring each tick.
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                net.minecraft.world.phys.Vec3 at = MoveFxDraw.onFlatRing(soundingCenter(), reach, a);
                mote(at, new net.minecraft.world.phys.Vec3(0, 0.01, 0), 7, 0.045f, PINK, VIOLET, 0f, 0.95f);
            }
            // The return keeps the later phases from also running on a sweep tick.
            traumaNear(0.02f, 20);
            return;
        }

        // Stick: motes are drawn onto the body as the hoop locks around it.
        if (age <= stickEnd) {
            if (!recognised) {
                recognised = true;
                sound(targetCenter, SoundEvents.VEX_CHARGE, 0.85f, 0.7f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.62f);
            }
            // grip steps from 1 / (stickEnd - soundEnd) up to exactly 1 at stickEnd; with 8 and 16
            // it reads 0.125 on tick 9.
            grip = (age - soundEnd) / (float) (stickEnd - soundEnd);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.28f, 0.7f + grip * 0.8f);
            }
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Motes spawn 0.5 outside the current hoop radius and move inward at 0.1 per tick.
                net.minecraft.world.phys.Vec3 at = MoveFxDraw.onFlatRing(targetCenter, hoopRadius() + 0.5f, a);
                net.minecraft.world.phys.Vec3 toward = targetCenter.subtract(at).normalize().scale(0.1);
                mote(at, toward, 10, 0.05f, PINK, VIOLET, 0f, 0.94f);
            }
            // The screen-shake amount rises from 0.05 toward 0.15 as the grip tightens.
            traumaNear(0.05f + 0.10f * grip, 22);
            return;
        }

        // Resonate: the closing beat rings the hoop; the stack crystallises and
        // every on-beat note jolts the target.
        grip = 1f;
        // grip is pinned at 1 before this check, so it also holds during the collapse.
        if (age <= resonateEnd) {
            // Resonance reaches full strength 4 ticks after stickEnd.
            resonance = Math.min(1f, (age - stickEnd) / 4.0f);
            // This first runs on the tick after stickEnd; the constructor keeps resonateTick at
            // least stickEnd + 2, so this chime always comes before the strike.
            if (!rang) {
                rang = true;
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.55f);
                sound(targetCenter, SoundEvents.GLASS_BREAK, 0.8f, 0.7f);
            }
            if (age == resonateTick) {
                strikeTarget(1.6f, AbstractMoveFx.React.WOOZY);
                traumaNear(0.85f, 30);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 0.5f);
                sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.6f);
                // 26 motes burst from the body in random directions set by aroundAim, with added
                // jitter.
                for (int i = 0; i < 26; i++) {
                    net.minecraft.world.phys.Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                    mote(onTargetBody(), out.scale(0.12 + rnd.nextDouble() * 0.16),
                            14 + rnd.nextInt(10), 0.07f, WHITE, VIOLET, 0f, 0.93f);
                }
            }
            for (int beat : ringBeats) {
                if (age == beat) {
                    // Each ring beat deals a smaller hit of 0.35, against 1.6 for the resonate
                    // strike.
                    strikeTarget(0.35f, AbstractMoveFx.React.WOOZY);
                    traumaNear(0.22f, 24);
                    sound(targetCenter, SoundEvents.GLASS_PLACE, 0.6f, 0.6f + rnd.nextFloat() * 0.3f);
                    for (int i = 0; i < 12; i++) {
                        mote(onTargetBody(), jitter(0.10), 10, 0.055f, PINK, DEEP, 0f, 0.93f);
                    }
                }
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.24f, 1.4f);
            }
            return;
        }

        // Collapse: the stack and needles shrink away with a little chime.
        collapse = Math.min(1f, (age - resonateEnd) / (float) (collapseEnd - resonateEnd));
        // Resonance drains by 0.09 per tick, so from full it reaches zero in about 11 ticks and
        // the splinters fade out.
        resonance = Math.max(0f, resonance - 0.09f);
        if (age == resonateEnd + 1) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.9f);
            sound(targetCenter, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.4f, 0.6f);
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Render
    // ──────────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // shrink scales the stack and needles down as the collapse advances.
        float shrink = 1f - collapse;

        // ── Sweep and lock: the flat hoop with its glow. ──
        if (grip < 1f) {
            net.minecraft.world.phys.Vec3 c = hoopCenter();
            float r = hoopRadius();
            // A thicker tube at larger radii keeps the wide hoop visible.
            float tube = 0.11f + TUBE_GAIN * r;
            toneHoop(buffer, cam, c, UP, r, tube, WHITE, VIOLET, 0.8f * fade, HOOP_SEGMENTS);
            toneHoop(buffer, cam, c, UP, r, tube * 2.3f, VIOLET, DEEP, 0.26f * fade, HOOP_SEGMENTS);

            // Inner hoops and a pulsing disc at the source until the grip starts.
            if (grip <= 0f) {
                // The inner hoops and the disc show only during the sweep, while grip is still 0.
                toneHoop(buffer, cam, c, UP, r * 0.82f, tube * 0.55f, PINK, DEEP, 0.4f * fade, HOOP_SEGMENTS);
                toneHoop(buffer, cam, c, UP, r * 0.62f, tube * 0.55f, PINK, VIOLET, 0.3f * fade, HOOP_SEGMENTS);
                // The pulse repeats every 4 time units and swings the disc radius between 0.24 *
                // 0.35 and 0.35.
                float pulse = 0.62f + 0.38f * (float) Math.sin(t * Math.PI / 2);
                FxGeometry.disc(buffer, cam, source.add(dir.scale(0.12)), dir, 0.35f * pulse, 24, WHITE, VIOLET, 0.88f * fade, 0.12f * fade);
            }
        }

        if (grip > 0.02f && shrink > 0.02f) {
            float base = hoopRadius();

            // ── The tonal stack: rings closing in up the body ──
            for (int i = 0; i < STACK_RINGS; i++) {
                // Each ring starts locking 0.1 of grip after the previous one and takes 0.6 of
                // grip to finish. Ring 0 is done at grip 0.6, while ring 4 starts at 0.4 and
                // finishes at 1.0. At grip 0.5, ring 4's raw progress is 0.167.
                float gi = easeOut(Math.min(1f, Math.max(0f, (grip - i * 0.10f) / 0.6f)));
                if (gi <= 0.02f) continue;
                float phase = t * 0.55f + i * 1.15f;
                // A per-ring phase offset of 1.15 makes the rings ripple out of step once
                // resonance builds.
                float ripple = 1f + 0.18f * resonance * (float) Math.sin(phase);
                float held = (float) bodyRadius() * 1.10f * ripple;
                // The radius blends from reach to the held size and has a floor of 0.04 so tiny
                // rings still draw.
                float r = Math.max(0.04f, (reach + (held - reach) * gi) * shrink);
                net.minecraft.world.phys.Vec3 c = hoopCenter().lerp(
                        new net.minecraft.world.phys.Vec3(targetCenter.x, stackHeight(i), targetCenter.z), gi);
                net.minecraft.world.phys.Vec3 ax = stackAxis(i);

                toneHoop(buffer, cam, c, ax, r, 0.085f, WHITE, PINK, 0.7f * gi * shrink * fade, STACK_SEGMENTS);
                toneHoop(buffer, cam, c, ax, r, 0.20f, VIOLET, DEEP, 0.22f * gi * shrink * fade, STACK_SEGMENTS);
            }

            // ── Needles around the hoop pointing in at the body ──
            net.minecraft.world.phys.Vec3 mid = targetCenter;
            // base comes from hoopRadius, so the needles follow the locked hoop, including its
            // resonance wobble.
            float nr = Math.max(0.05f, base * shrink);
            for (int i = 0; i < NEEDLES; i++) {
                double a = i * (Math.PI * 2 / NEEDLES) + t * 0.05;
                net.minecraft.world.phys.Vec3 out = MoveFxDraw.onFlatRing(mid, nr + 0.55f, a);
                // Each needle runs from 0.55 outside the ring to just past its radius, pointing
                // inward, and the set turns slowly with t.
                net.minecraft.world.phys.Vec3 tip = MoveFxDraw.onFlatRing(mid, nr * 1.02f, a);
                FxGeometry.shard(buffer, cam, out, tip, 0.055f, VIOLET, WHITE, 0.55f * grip * shrink * fade);
            }
        }

        // ── Resonance through the body: shards judder to the hoop's rhythm ──
        if (resonance > 0.05f && !dying) {
            double h = targetBox.getYsize();
            double rOut = bodyRadius();
            for (int i = 0; i < SPLINTERS; i++) {
                // The extra i * 0.37 breaks up the even spacing of the splinter angles.
                double a = i * (2 * Math.PI / SPLINTERS) + i * 0.37;
                float beat = (float) Math.sin(t * 0.9 + i * 1.7);
                if (beat <= 0f) continue;              // only the struck ones jut out
                // Because 7 and 9 share no factor, (i * 7) % 9 visits each of 0..8 once, so every
                // splinter gets its own height between 0.18 and about 0.77 of the box height.
                double y = targetBox.minY + h * (0.18 + 0.66 * (((i * 7) % SPLINTERS) / (double) SPLINTERS));
                net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(targetCenter.x, y, targetCenter.z);
                net.minecraft.world.phys.Vec3 base = MoveFxDraw.onFlatRing(c, (float) (rOut * 0.25), a);
                // Splinters reach from a quarter of the body radius out to as much as 1.4 times it
                // at the peak of their beat.
                net.minecraft.world.phys.Vec3 tip = MoveFxDraw.onFlatRing(c, (float) (rOut * (0.85 + 0.55 * beat)), a);
                FxGeometry.shard(buffer, cam, base, tip, 0.06f, DEEP, WHITE, 0.7f * resonance * beat * fade);
            }
            // The band radius pulses between 0.8 and 1.05 times 0.55 of the body radius.
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (rOut * 0.55) * (0.8f + 0.25f * (float) Math.sin(t * 1.1)),
                    -1.5708f, 1.5708f, 3, 10, DEEP, WHITE, 0.22f * resonance * fade, 0.36f * resonance * fade);
        }

        // ── Collapse: a fading puff and ring ──
        if (collapse > 0.02f) {
            // The puff and camera-facing ring shrink and fade to nothing together as collapse
            // reaches 1.
            float k = 1f - collapse;
            net.minecraft.world.phys.Vec3 mid = targetCenter;
            FxGeometry.puff(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                    0.55f * k, WHITE, VIOLET, 0.45f * k * fade, 12);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid, 0.9f * k, 0.07f * k, PINK, 0.4f * k * fade, 20);
        }
    }

}
