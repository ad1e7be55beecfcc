package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Copycat self effect: ghost strikes of three kinds flicker in around the
 * user, are pulled one by one into a stack in front of them, fuse into a
 * single clean arc stroke, and finally fold back into the body.
 *
 * <p>Phases run in order: flicker, draw, resolve, fold. Every phase
 * boundary is a fraction of {@code durationTicks}, authored on a 46-tick
 * nominal budget.</p>
 */
final class CopycatFx extends AbstractSelfFx {

    // palette
    private static final int WASH = 0xFF9A83D6;
    private static final int WASH_DEEP = 0xFF4A3A7A;
    private static final int CLEAR = 0xFFF3ECFF;
    private static final int HOT = 0xFFFFFFFF;

    // Phase beats on the nominal budget; scaled by durationTicks against
    // NOMINAL.
    private static final int NOMINAL = 46;
    private static final int FLICKER_N = 16;
    private static final int DRAW_N = 30;
    private static final int RESOLVE_N = 40;
    private static final int END_N = 46;

    private static final int ECHOES = 14;            // stored strike ghosts
    private static final int KIND_SWEEP = 0;         // bowed sweep arc
    private static final int KIND_CHOP = 1;          // short straight chop
    private static final int KIND_BURST = 2;         // ring with spinning spokes

    private static final float TRAVEL_MIN = 4f;      // minimum ticks a ghost takes to land
    private static final float TRAVEL_SHARE = 0.6f;  // ...as a share of the draw window
    private static final float FUSE_N = 4f;          // ticks the train takes to fuse
    private static final int STUTTER = 5;            // flicker blink window (ticks)

    private static final double SCATTER_NEAR = 2.2;  // ghost spawn radius band, in size()
    private static final double SCATTER_FAR = 5.6;
    private static final double SCATTER_CAP = 9.0;   // absolute horizontal spawn ceiling
    private static final double FLOOR_CLEAR = 0.45;  // min lift above the feet plane
    private static final double CEIL_CLEAR = 3.1;    // band of spawn height above that

    private static final int SWEEP_POINTS = 7;
    private static final int BURST_TEETH = 3;
    private static final int BURST_SIDES = 10;
    private static final int CLEAN_POINTS = 13;
    private static final double CLEAN_ARC = 3.6128315516282616;  // full sweep of the clean stroke, radians
    private static final int HEAD_BLADES = 3;

    private static final float GLINT_R = 0.26f;      // end glint of the clean stroke
    private static final float GLINT_A = 0.26f;

    /** One stored strike: where it lies, what shape it cuts, and when it
     *  appears and is pulled in. */
    private static final class Echo {
        Vec3 home;            // world origin, somewhere around the user
        Vec3 axis;            // main direction of the cut
        Vec3 bow;             // bow axis (perpendicular to axis)
        int kind;             // KIND_* shape
        int born;             // tick it flickers into existence
        int called;           // tick it starts being pulled toward stack
        float size;           // arc radius / scale
        float spin;           // per-ghost phase so no two move alike
    }

    private final List<Echo> echoes = new ArrayList<>();
    private final int flickerEnd;
    private final int drawEnd;
    private final int resolveEnd;
    private final int endTick;
    private final float travel;

    // State shared between the tick and the renderer.
    private Vec3 flow = new Vec3(0, 0, 1);
    private double floorY;
    private int landed;
    private float landFlash;
    private float resolveFlash;
    private float foldFlash;
    private boolean resolved;

    CopycatFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.flickerEnd = beat(FLICKER_N);
        // Each later boundary is pushed at least a few ticks past the previous one, so short
        // durations never collapse a phase. With durationTicks 20, for example, flicker ends at 7,
        // draw at 15, resolve at 21 and the end at 25, which is past the requested duration.
        this.drawEnd = Math.max(flickerEnd + 8, beat(DRAW_N));
        this.resolveEnd = Math.max(drawEnd + 6, beat(RESOLVE_N));
        this.endTick = Math.max(resolveEnd + 4, beat(END_N));
        // Ghost flight time is 60% of the draw window but never under 4 ticks. At the nominal 46
        // ticks it is (30 - 16) * 0.6 = 8.4 ticks.
        this.travel = Math.max(TRAVEL_MIN, (drawEnd - flickerEnd) * TRAVEL_SHARE);
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the actual duration, rounded and never below 1. With
        // durationTicks 23, DRAW_N 30 becomes round(15.0) = 15.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /** Horizontal facing of the user, taken from its yaw; the stack sits
     *  along this direction. */
    private void updateFlow() {
        Entity u = targetEntity();
        if (u == null) {
            return;
        }
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1e-6) {
            flow = f.normalize();
        }
    }

    /** Where the ghosts gather: just in front of the body along
     *  {@link #flow}, slightly raised. */
    private Vec3 stack() {
        double depth = Math.max(body().getXsize(), body().getZsize()) * 0.5 + size() * 0.35;
        return center().add(flow.scale(depth)).add(0, size() * 0.06, 0);
    }

    // ------------------------------------------------------------------
    // Scatter — ghosts placed on a random ring around the user, kept above
    // the floor line.
    // ------------------------------------------------------------------

    private void scatter() {
        for (int i = 0; i < ECHOES; i++) {
            Echo e = new Echo();
            double a = rnd.nextDouble() * Math.PI * 2;
            // The radius band is 2.2 to 7.8 times size(), capped at 9 blocks, so large users don't
            // fling ghosts far away.
            double r = Math.min(SCATTER_CAP, size() * (SCATTER_NEAR + rnd.nextDouble() * SCATTER_FAR));
            e.size = (float) (size() * (0.45 + rnd.nextDouble() * 0.45));
            // Above the floor line lifted by the ghost's own half-height —
            // nothing draws into the ground.
            double y = floorY + FLOOR_CLEAR + e.size * 0.7 + rnd.nextDouble() * CEIL_CLEAR;
            e.home = new Vec3(center().x + Math.cos(a) * r, y, center().z + Math.sin(a) * r);

            // Random, mostly horizontal cut direction per ghost.
            Vec3 ax = new Vec3(rnd.nextDouble() - 0.5, (rnd.nextDouble() - 0.5) * 0.7, rnd.nextDouble() - 0.5);
            // A near-zero random vector falls back to +X instead of normalizing to NaN.
            e.axis = ax.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : ax.normalize();
            // Bow axis: perpendicular to the cut and to world-up.
            Vec3 bw = e.axis.cross(new Vec3(0, 1, 0));
            // A vertical cut gives a zero cross product with up, so the bow falls back to +Z.
            e.bow = bw.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : bw.normalize();

            // Kinds cycle sweep, chop, burst, so 14 ghosts give 5 sweeps, 5 chops and 4 bursts.
            e.kind = i % 3;
            // Stagger appearances across the flicker; every pull starts
            // early enough to land before the draw ends.
            e.born = 1 + rnd.nextInt(Math.max(1, flickerEnd - 1));
            // Pull start lies in [flickerEnd, drawEnd - travel), so a ghost called last still has
            // travel ticks to land by drawEnd. If travel reaches or exceeds the draw window, the
            // bound clamps to 1 and every pull starts at flickerEnd.
            e.called = flickerEnd + rnd.nextInt(Math.max(1, Math.round(drawEnd - flickerEnd - travel)));
            e.spin = rnd.nextFloat() * 6.28f;
            echoes.add(e);
        }
    }

    // ------------------------------------------------------------------
    // Timelines — scalar envelopes over (fractional) ticks.
    // ------------------------------------------------------------------

    /** 0 before birth; blinks for a few ticks right after birth, then held
     *  solid. */
    private float showing(Echo e, float t) {
        float since = t - e.born;
        if (since < 0) {
            return 0f;  // not born yet
        }
        if (since < STUTTER) {
            // Whole ticks alternate between full and dim (0.12) for the first STUTTER ticks after
            // birth.
            return ((int) since) % 2 == 0 ? 1f : 0.12f;
        }
        return 1f;
    }

    /** How far toward stack one strike has come, 0 home → 1 landed,
     *  smoothstep-eased. */
    private float pull(Echo e, float t) {
        float k = clamp01((t - e.called) / travel);
        // Smoothstep 3k² − 2k³ eases both ends. Halfway through travel it gives 0.5, and at a
        // quarter it gives 0.156.
        return k * k * (3 - 2 * k);
    }

    /** A strike's world position: eased from home to stack, lifted mid-flight
     *  so the fly-in is an arc, and once landed a small independent wobble. */
    private Vec3 echoAt(Echo e, float t) {
        float k = pull(e, t);
        Vec3 at = e.home.lerp(stack(), k);
        // The wobble applies only after landing, and the arc lift only during flight. At k = 0 the
        // ghost sits exactly at home.
        if (k >= 1f) {
            at = at.add(Math.sin(t * 0.7 + e.spin) * e.size * 0.08,
                    Math.cos(t * 0.6 + e.spin) * e.size * 0.08,
                    Math.sin(t * 0.5 + e.spin * 2) * e.size * 0.08);
        } else if (k > 0f) {
            // The sine bump peaks at 0.35 times size() halfway through the flight and returns to
            // zero on landing.
            at = at.add(0, Math.sin(k * Math.PI) * size() * 0.35, 0);
        }
        // Never below the floor line.
        return new Vec3(at.x, Math.max(floorY + FLOOR_CLEAR + e.size * 0.7, at.y), at.z);
    }

    /** 0 until drawEnd, then rising linearly to 1 over FUSE_N ticks. */
    private float fuse(float t) {
        if (t <= drawEnd) {
            return 0f;
        }
        return clamp01((t - drawEnd) / FUSE_N);
    }

    /** Opening of the clean stroke: follows the fuse, then closes again
     *  during the fold. */
    private float clean(float t) {
        // The fold runs over resolveEnd to endTick - 2, so the stroke is fully closed two ticks
        // before the end. The max guards a zero divisor.
        float fold = t <= resolveEnd ? 0f : clamp01((t - resolveEnd) / Math.max(1, endTick - 2 - resolveEnd));
        return fuse(t) * (1f - fold);
    }

    // ------------------------------------------------------------------
    // Tick — the first tick lays out the ghosts, then one act per phase.
    // ------------------------------------------------------------------

    @Override
    protected void onTick() {
        updateFlow();

        // An empty list marks the first tick, because scatter always adds ECHOES ghosts. floorY is
        // fixed here at the feet height, so later movement doesn't lift the floor line.
        if (echoes.isEmpty()) {
            // First tick: place the ghosts and play the opening sounds.
            floorY = feet().y;
            scatter();
            channelSelf(resolveEnd);
            sound(center(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.45f, 1.45f);
            sound(center(), SoundEvents.ENDER_EYE_DEATH, 0.35f, 1.55f);
            traumaNear(0.05f, 16);
        }

        // Flash values decay geometrically per tick. The landing flash drops below the ring's 0.04
        // cutoff after about 19 ticks.
        landFlash *= 0.84f;
        resolveFlash *= 0.87f;
        foldFlash *= 0.86f;

        // Boundaries are inclusive, so the tick equal to flickerEnd still runs the flicker act,
        // and drawAct's first tick is flickerEnd + 1.
        if (age <= flickerEnd) {
            flickerAct();
        } else if (age <= drawEnd) {
            drawAct();
        } else if (age <= resolveEnd) {
            resolveAct();
        } else {
            foldAct();
        }
    }

    /** Ghosts blink in on their birth tick: one note per tick and a few
     *  motes at each new ghost. */
    private void flickerAct() {
        if (age == 1) {
            swaySelf(1, Math.max(6f, flickerEnd * 0.5f));
        }
        braceSelf(0.25f);
        // Only the first ghost born on a given tick plays a note, so several simultaneous births
        // don't stack sounds.
        boolean rang = false;
        for (Echo e : echoes) {
            if (e.born != age) {
                continue;
            }
            if (!rang) {
                rang = true;
                sound(e.home, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.05f + rnd.nextFloat() * 0.85f);
            }
            for (int k = 0; k < 3; k++) {
                mote(e.home.add(jitter(e.size * 0.5)), jitter(0.02),
                        10, 0.038f, WASH, CLEAR, 0f, 0.95f);
            }
        }
        // Soft, sparse low ticks under the blinking.
        if (age % STUTTER == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.14f, 0.55f + rnd.nextFloat() * 0.2f);
        }
    }

    /** Ghosts are pulled to the stack; each new landing flashes and pops
     *  with a rising pitch, and motes drift along the paths. */
    private void drawAct() {
        if (age == flickerEnd + 1) {
            sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.4f, 0.9f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f, 1.5f);
        }
        // Gather strength ramps from 0.45 to 0.9 across the draw window.
        gatherSelf(0.45f + 0.45f * clamp01((age - flickerEnd) / (float) Math.max(1, drawEnd - flickerEnd)));

        int home = 0;
        for (Echo e : echoes) {
            if (pull(e, age) >= 1f) {
                home++;
            }
        }
        // landed only rises, so each new landing flashes once. Pitch climbs 0.045 per landed
        // ghost, reaching 1.35 + 14 * 0.045 = 1.98 with all ghosts home.
        if (home > landed) {
            landed = home;
            landFlash = 1f;
            Vec3 at = stack();
            sound(at, SoundEvents.LAVA_POP, 0.16f, 1.35f + landed * 0.045f);
            // The stack flares the moment a strike lands.
            for (int k = 0; k < 4; k++) {
                mote(at.add(jitter(size() * 0.35)), jitter(0.04),
                        9, 0.04f, CLEAR, WASH, 0f, 0.93f);
            }
        }
        // A mote from a random ghost toward the stack.
        if (age % 3 == 0) {
            Echo e = echoes.get(rnd.nextInt(echoes.size()));
            Vec3 at = echoAt(e, age);
            // Once a chosen ghost has landed it sits near the stack, and the direction vector may
            // be very short before normalizing.
            mote(at, stack().subtract(at).normalize().scale(0.09),
                    10, 0.036f, WASH, WASH_DEEP, 0f, 0.95f);
        }
    }

    /** The fuse: one burst of sound and motes when the stroke forms, then a
     *  steady pulse while it holds. */
    private void resolveAct() {
        // The burst runs once, on the first resolve tick, guarded by the flag rather than by
        // comparing age.
        if (!resolved) {
            resolved = true;
            resolveFlash = 1f;
            cupSelf(1f);
            Vec3 at = stack();
            sound(at, SoundEvents.GLASS_PLACE, 0.5f, 1.2f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.35f);
            sound(at, SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.85f);
            traumaNear(0.12f, 20);
            for (int k = 0; k < 18; k++) {
                mote(at.add(jitter(size() * 0.5)), jitter(0.10),
                        14 + rnd.nextInt(8), 0.048f, HOT, CLEAR, -0.002f, 0.94f);
            }
        }
        cupSelf(0.8f);
        if (age % 4 == 0) {
            sound(stack(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.15f, 1.85f);
            mote(stack().add(jitter(size() * 0.4)), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    12, 0.04f, CLEAR, HOT, -0.002f, 0.96f);
        }
    }

    /** The stroke sinks back into the body, with motes drawn inward. */
    private void foldAct() {
        // The fold's one-off burst keys on the first tick after resolveEnd, matching the inclusive
        // resolve boundary.
        if (age == resolveEnd + 1) {
            foldFlash = 1f;
            swaySelf(1, 8f);
            gatherSelf(1f);
            sound(stack(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.95f);
            sound(stack(), SoundEvents.SOUL_ESCAPE.value(), 0.3f, 1.7f);
            traumaNear(0.07f, 14);
        }
        gatherSelf(0.5f);
        if (age % 3 == 0) {
            Vec3 at = stack().add(jitter(size() * 0.3));
            mote(at, center().subtract(at).normalize().scale(0.08),
                    10, 0.038f, CLEAR, HOT, 0f, 0.95f);
        }
    }

    // ------------------------------------------------------------------
    // Render — `t` is fractional ticks.
    // ------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grow = fuse(t);
        // Once fusing, every ghost blends toward the full clean path.
        Vec3[] target = grow > 0f ? cleanPath(stack(), camLeft, camUp, 1f) : null;

        for (Echo e : echoes) {
            float show = showing(e, t);
            if (show <= 0.03f) {
                continue;
            }
            Vec3 at = echoAt(e, t);
            if (target == null) {
                drawEcho(buffer, cam, camLeft, camUp, e, at, show * fade, t);
            } else {
                // Ghost shapes fade out as the fuse completes.
                float a = show * (1f - grow * grow) * fade;
                if (a > 0.02f) {
                    drawFusing(buffer, cam, camLeft, camUp, e, at, target, grow, a, t);
                }
            }
        }

        drawClean(buffer, cam, camLeft, camUp, t);

        // Landing ring at the stack, widening as it fades.
        if (landFlash > 0.04f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, stack(),
                    (float) (size() * (0.25 + 0.7 * (1f - landFlash))),
                    (float) (size() * 0.035), WASH, 0.4f * landFlash * fade, 16);
        }
        // Ground ring when the stroke folds back.
        if (foldFlash > 0.03f) {
            Vec3 f = feet();
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                    (float) (size() * (0.5 + 1.6 * (1f - foldFlash))),
                    (float) (size() * 0.13), CLEAR, 0.4f * foldFlash * fade, 24);
        }
    }

    /** A ghost mid-fuse: its own path blended toward the clean path. */
    private void drawFusing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Echo e, Vec3 at, Vec3[] target, float grow, float alpha, float t) {
        Vec3[] own = echoPath(e, at, t);
        Vec3[] pts = new Vec3[CLEAN_POINTS];
        for (int i = 0; i < pts.length; i++) {
            // This relies on echoPath and cleanPath both returning CLEAN_POINTS points, so indices
            // pair one to one.
            pts[i] = own[i].lerp(target[i], grow);
        }
        // Ribbon width narrows to 40% of its start value as grow reaches 1.
        float wide = e.size * 0.22f * (1f - grow * 0.6f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                wide * 0.25f, wide,
                FxGeometry.lerpColor(WASH_DEEP, CLEAR, grow), FxGeometry.lerpColor(WASH, HOT, grow),
                0.25f * alpha, 0.85f * alpha);
        FxGeometry.shard(buffer, cam, pts[CLEAN_POINTS - 2], pts[CLEAN_POINTS - 1],
                wide * 0.7f, WASH, CLEAR, 0.7f * alpha);
    }

    /** Sample points along each kind's cut, matching the clean path's point
     *  count. */
    private Vec3[] echoPath(Echo e, Vec3 at, float t) {
        Vec3[] pts = new Vec3[CLEAN_POINTS];
        float s = e.size;
        for (int i = 0; i < pts.length; i++) {
            // u runs 0..1 over the 13 samples, so chops span from −0.35·s to +1.15·s along the
            // axis, matching drawEcho's heel and tip.
            double u = i / (double) (pts.length - 1);      // 0..1 along the stroke
            switch (e.kind) {
                // KIND_CHOP: straight line along the axis
                case KIND_CHOP -> pts[i] = at.subtract(e.axis.scale(s * 0.35))
                        .add(e.axis.scale(u * s * 1.5));
                // KIND_BURST: spinning partial circle in the axis/bow plane
                case KIND_BURST -> {
                    // Bursts sweep 1.6π of the circle (0.8 of a full turn), rotating at 0.06 rad
                    // per tick.
                    double a = e.spin + t * 0.06 + 5.026548245743669 * u;
                    pts[i] = at.add(e.axis.scale(Math.cos(a) * s * 0.72))
                            .add(e.bow.scale(Math.sin(a) * s * 0.72));
                }
                // KIND_SWEEP: shallow bowed arc
                default -> pts[i] = at.add(e.axis.scale((u - 0.5) * s * 2.0))
                            .add(e.bow.scale(Math.cos((u - 0.5) * Math.PI) * s * 0.55));
            }
        }
        return pts;
    }

    /** A whole ghost before the fuse. Sweeps draw as a bowed ribbon with a
     *  shard tip; chops as a straight shard with a short ribbon at the heel;
     *  bursts as a ring with three spinning spokes. */
    private void drawEcho(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Echo e, Vec3 at, float alpha, float t) {
        float s = e.size;
        switch (e.kind) {
            case KIND_SWEEP -> {
                Vec3[] pts = new Vec3[SWEEP_POINTS];
                for (int i = 0; i < pts.length; i++) {
                    // u is centered at −0.5..0.5, so the bow peaks at 0.55·s mid-stroke and falls
                    // to zero at both ends.
                    double u = i / (double) (pts.length - 1) - 0.5;
                    pts[i] = at.add(e.axis.scale(u * s * 2.0))
                            .add(e.bow.scale(Math.cos(u * Math.PI) * s * 0.55));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        s * 0.06f, s * 0.30f, WASH_DEEP, WASH, 0.2f * alpha, 0.7f * alpha);
                FxGeometry.shard(buffer, cam, pts[SWEEP_POINTS - 2], pts[SWEEP_POINTS - 1],
                        s * 0.16f, WASH, CLEAR, 0.75f * alpha);
            }
            case KIND_CHOP -> {
                Vec3 tip = at.add(e.axis.scale(s * 1.15));
                Vec3 heel = at.subtract(e.axis.scale(s * 0.35));
                FxGeometry.shard(buffer, cam, heel, tip, s * 0.20f, WASH_DEEP, CLEAR, 0.8f * alpha);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                        new Vec3[]{heel.subtract(e.bow.scale(s * 0.75)), heel, at.add(e.bow.scale(s * 0.15))},
                        s * 0.03f, s * 0.20f, WASH_DEEP, WASH, 0f, 0.5f * alpha);
            }
            case KIND_BURST -> {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, s * 0.72f,
                        s * 0.10f, WASH, 0.65f * alpha, BURST_SIDES);
                for (int i = 0; i < BURST_TEETH; i++) {
                    double a = e.spin + t * 0.06 + i * (2 * Math.PI / BURST_TEETH);
                    Vec3 out = e.axis.scale(Math.cos(a)).add(e.bow.scale(Math.sin(a)));
                    FxGeometry.shard(buffer, cam, at.add(out.scale(s * 0.30)),
                            at.add(out.scale(s * 1.05)), s * 0.11f, WASH, CLEAR, 0.7f * alpha);
                }
            }
            default -> {
            }
        }
    }

    /** The clean stroke: a camera-facing arc with a shard tip, a faint ring,
     *  a three-blade head and a glint at the end. */
    private void drawClean(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = clean(t);
        if (open <= 0.02f) {
            return;
        }
        float alpha = fade;
        Vec3 at = strokeAt(t);
        double r = strokeRadius(open);
        Vec3[] pts = cleanPath(at, camLeft, camUp, open);

        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                (float) (r * 0.06), (float) (r * 0.30), CLEAR, HOT,
                0.25f * alpha, 0.9f * alpha);
        FxGeometry.shard(buffer, cam, pts[CLEAN_POINTS - 2], pts[CLEAN_POINTS - 1],
                (float) (r * (0.18 + 0.16 * resolveFlash)), CLEAR, HOT, 0.95f * alpha);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (r * 1.22),
                (float) (r * 0.05), CLEAR, 0.35f * open * alpha, 22);
        drawStrokeHead(buffer, cam, pts, r, alpha);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                pts[CLEAN_POINTS - 1].x, pts[CLEAN_POINTS - 1].y, pts[CLEAN_POINTS - 1].z,
                GLINT_R, 0.078f, 4, HOT, CLEAR, GLINT_A * alpha, t * 0.25f);
    }

    /** Three shards converging on a point just past the stroke's tip. */
    private void drawStrokeHead(VertexConsumer buffer, Vec3 cam, Vec3[] pts, double r, float alpha) {
        Vec3 point = pts[pts.length - 1];
        Vec3 back = pts[pts.length - 2];
        Vec3 run = point.subtract(back);
        // A degenerate final segment falls back to up, and a vertical run falls back to a +X side,
        // so the frame never holds NaN.
        run = run.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : run.normalize();
        Vec3 side = run.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 over = run.cross(side).normalize();
        Vec3 nose = point.add(run.scale(r * (0.34 + 0.22 * resolveFlash)));
        double splay = r * (0.26 + 0.14 * resolveFlash);
        for (int i = 0; i < HEAD_BLADES; i++) {
            // Blades are spaced 120° apart, offset by 45° so none lines up exactly with side.
            double a = i * (2 * Math.PI / HEAD_BLADES) + Math.PI * 0.25;
            Vec3 out = side.scale(Math.cos(a)).add(over.scale(Math.sin(a)));
            Vec3 root = back.add(out.scale(splay));
            FxGeometry.shard(buffer, cam, root, nose, (float) (r * 0.11), CLEAR, HOT, 0.9f * alpha);
        }
    }

    private Vec3 strokeAt(float t) {
        Vec3 at = stack();
        if (t <= resolveEnd) {
            return at;
        }
        float sink = clamp01((t - resolveEnd) / Math.max(1, endTick - 2 - resolveEnd));
        // The squared ease keeps the stroke near the stack early in the fold and pulls it into the
        // body fastest near the end.
        return at.lerp(center(), sink * sink);  // sinks back into the body
    }

    private double strokeRadius(float open) {
        // The radius grows from 35% to 100% of 1.05·size() as the stroke opens.
        return size() * 1.05 * (0.35 + 0.65 * open);
    }

    private Vec3[] cleanPath(Vec3 at, Vector3f camLeft, Vector3f camUp, float open) {
        double r = strokeRadius(open);
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        // The arc spans CLEAN_ARC scaled by the opening, centered on the camera plane. Fully open
        // it spans about 3.61 rad, about 207°.
        double half = CLEAN_ARC * 0.5 * open;
        Vec3[] pts = new Vec3[CLEAN_POINTS];
        for (int i = 0; i < pts.length; i++) {
            double theta = -half + (2 * half) * (i / (double) (pts.length - 1));
            pts[i] = MoveFxDraw.onRing(at, left, up, (float) r, theta);
        }
        return pts;
    }

}
