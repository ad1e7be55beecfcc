package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psychic Noise. Static streams from the caster toward the victim, settles
 * over the victim's head, and a dark seal of plates closes between head and
 * caster, striking the target when it shuts. Leftover static then thins out
 * around the head.
 */
final class PsychicNoiseFx extends AbstractMoveFx {

    private static final int HASH = 0xFF8C7BB8;       // soot violet static
    private static final int HASH_DEEP = 0xFF4E3F78;
    private static final int SPLINTER = 0xFFF2ECFF;   // bright sparks
    private static final int SEAL_BLACK = 0xFF07060A; // occlusion core
    private static final int SEAL_EDGE = 0xFF1A1526;
    private static final int SEAL_RIM = 0xFF9C7FE0;

    /* ------------------------------------------------------------------ */
    /*  Phase timeline (ticks on a nominal 50-tick run)                   */
    /* ------------------------------------------------------------------ */

    private static final int NOMINAL_TICKS = 50;
    /** 0..staticEnd: static streams from the caster. */
    private static final int STATIC_END_N = 16;
    /** staticEnd..settleEnd: the signal drops over the head and tightens onto it. */
    private static final int SETTLE_END_N = 30;
    /** sealStart: the seal begins to close between head and caster. */
    private static final int SEAL_START_N = 30;
    /** sealStart..sealShut: the seal closes; it strikes the target when shut. */
    private static final int SEAL_SHUT_N = 34;
    /** ..sealEnd: the seal is shut and held. */
    private static final int SEAL_END_N = 40;
    /** ..thinEnd: remaining static thins out around the head. */
    private static final int THIN_END_N = 50;

    private final int staticEnd;
    private final int settleEnd;
    private final int sealStart;
    private final int sealShut;
    private final int sealEnd;
    private final int thinEnd;

    private boolean sealed;

    private static final int MAX_FLECKS = 220;
    private static final int CONE_FLECKS_PER_TICK = 30;
    private static final int HEAD_FLECKS_PER_TICK = 7;
    private static final int OUTLINE_FLECKS_PER_TICK = 4;
    private static final int THIN_FLECKS_PER_TICK = 2;
    private static final int RIM_FLECKS_PER_TICK = 6;

    private static final double CONE_SPREAD = 0.30;
    private static final int FLECK_SIDES = 4;
    private static final int SEAL_PLATES = 8;
    private static final int SEAL_RIM_SEGMENTS = 20;
    private static final int BANDS = 4;
    private static final int BAND_POINTS = 6;
    private static final int CONE_SIDES = 10;

    /* ------------------------------------------------------------------ */
    /*  State                                                             */
    /* ------------------------------------------------------------------ */

    private static final class Fleck {
        Vec3 a;
        Vec3 b;
        int age;
        int life;
        float w;
        boolean bright;
    }

    private final List<Fleck> flecks = new ArrayList<>();

    PsychicNoiseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.staticEnd = scaled(STATIC_END_N);
        // Each later phase boundary is forced at least one tick past the one before it, so every
        // span below has a positive length and the divisions in carrier(), sealClose() and the
        // settle step never divide by zero. On short runs this can push later boundaries past the
        // scaled nominal ticks.
        this.settleEnd = Math.max(staticEnd + 1, scaled(SETTLE_END_N));
        this.sealStart = Math.max(staticEnd + 1, scaled(SEAL_START_N));
        // The shut tick is held at least four ticks before the end of the run so the strike and
        // its burst land before the effect finishes. With duration 50 this gives min(34, 46) = 34;
        // with duration 20 it gives max(13, min(14, 16)) = 14.
        this.sealShut = Math.max(sealStart + 1, Math.min(scaled(SEAL_SHUT_N), duration - 4));
        this.sealEnd = Math.max(sealShut + 1, scaled(SEAL_END_N));
        this.thinEnd = Math.max(sealEnd + 1, scaled(THIN_END_N));
    }

    private int scaled(int nominalTick) {
        // Maps a tick on the nominal 50-tick run onto the real duration, never below 1. For
        // example, with duration 25, tick 16 maps to round(8.0) = 8, and tick 34 maps to
        // round(17.0) = 17.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL_TICKS));
    }

    private static float ease(float k) {
        // Clamps to 0..1 and then applies smoothstep, so callers may pass raw progress from
        // outside the phase. Before sealStart the result is 0 and after sealShut it is 1.
        k = k < 0f ? 0f : (k > 1f ? 1f : k);
        return k * k * (3f - 2f * k);
    }

    /* ------------------------------------------------------------------ */
    /*  Geometry helpers                                                  */
    /* ------------------------------------------------------------------ */

    /** Head-height point on the target's vertical center line. */
    private Vec3 head() {
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.76, targetCenter.z);
    }

    /** The seal center: offset from the head back along the aim axis toward
     *  the caster. */
    private Vec3 sealCenter() {
        double stand = Math.max(0.45, targetBox.getSize() * 0.42);
        return head().subtract(dir.scale(stand));
    }

    private float sealRadius() {
        return (float) Math.max(0.65, targetBox.getSize() * 0.52);
    }

    /** 0 → open, 1 → shut. */
    private float sealClose(float t) {
        // Gives 0 up to sealStart and 1 from sealShut on. The constructor guarantees sealShut >
        // sealStart, so the divisor is at least 1.
        return ease((t - sealStart) / (float) (sealShut - sealStart));
    }

    /** Victim-relative hash scale. */
    private double hashScale() {
        return Math.max(0.8, targetBox.getSize());
    }

    /** Strength of the static bands: 1 during the static phase, ramping to 0
     *  by the end of the settle phase. */
    private float carrier(float t) {
        if (t <= staticEnd) return 1f;
        if (t >= settleEnd) return 0f;
        // Falls linearly across the settle span. For example, with staticEnd 16 and settleEnd 30,
        // t = 23 gives 1 - 7/14 = 0.5.
        return 1f - (t - staticEnd) / (float) (settleEnd - staticEnd);
    }

    /* ------------------------------------------------------------------ */
    /*  Spawning                                                          */
    /* ------------------------------------------------------------------ */

    /** Noise in a cone along the aim axis, widening away from the caster. */
    private void coneFleck() {
        // The start is kept at least 15% of the way along the aim, so no grain spawns right at the
        // caster. The cone width grows in proportion to the distance travelled.
        double s = 0.15 + rnd.nextDouble() * 0.85;
        double span = surfaceDist * s;
        double spread = CONE_SPREAD * span;
        Vec3 at = source.add(dir.scale(span))
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(rnd.nextDouble() * spread));
        addFleck(at);
    }

    /** Signal draping over the head: wide at tight=0, close in at tight=1. */
    private void headFleck(float tight) {
        // The radius shrinks from 1.45x to 0.70x of the base size as tight goes from 0 to 1. The
        // base size is never below 0.35.
        double r = Math.max(0.35, targetBox.getSize() * 0.55) * (1.45 - 0.75 * tight);
        Vec3 at = head()
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(r * (0.4 + rnd.nextDouble() * 0.6)))
                .add(0, (rnd.nextDouble() - 0.5) * r * 0.9, 0);
        addFleck(at);
    }

    /** Noise around the seal rim. */
    private void rimFleck() {
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
        addFleck(sealCenter().add(out.scale(sealRadius() * (0.95 + rnd.nextDouble() * 0.18))));
    }

    /** Static crawling across the victim's hull. */
    private void outlineFleck() {
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
        // The hull ellipse is about half the box width plus a 0.12 margin, so grains sit just
        // outside the target's sides.
        double rx = targetBox.getXsize() * 0.52 + 0.12;
        double rz = targetBox.getZsize() * 0.52 + 0.12;
        Vec3 at = new Vec3(targetCenter.x + out.x * rx,
                targetBox.minY + 0.15 + rnd.nextDouble() * (targetBox.getYsize() - 0.2),
                targetCenter.z + out.z * rz);
        addFleck(at);
    }

    /** Lifts any point below the target's floor level up onto it. */
    private Vec3 aboveFloor(Vec3 at) {
        double floorY = targetBox.minY + 0.12;
        return at.y < floorY ? new Vec3(at.x, floorY, at.z) : at;
    }

    private void addFleck(Vec3 at) {
        // Spawns are silently dropped once 220 grains are live. With 30 cone grains per tick and
        // lives of 2 to 4 ticks, the cap bounds peak load.
        if (flecks.size() >= MAX_FLECKS) return;
        double l = hashScale();
        double len = (0.35 + rnd.nextDouble() * 0.75) * l;
        Vec3 d = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
        // Guards against a near-zero random direction that would not normalize; it falls back to
        // +X.
        d = d.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : d.normalize();
        Fleck f = new Fleck();
        f.a = aboveFloor(at);
        // Both ends are lifted onto the floor line separately, so a clamped grain can end up
        // shorter or flatter than len.
        f.b = aboveFloor(f.a.add(d.scale(len * scale)));
        // Life is 2 to 4 ticks. The sweep at the end of onTick removes a grain once its age
        // reaches its life.
        f.life = 2 + rnd.nextInt(3);
        f.w = 0.09f * (float) l * scale;
        f.bright = rnd.nextInt(4) == 0;
        flecks.add(f);
    }

    /* ------------------------------------------------------------------ */
    /*  Tick                                                              */
    /* ------------------------------------------------------------------ */

    @Override
    protected void onTick() {
        if (age == 1) {
            // The caster's channel pose is held until six ticks after the seal shuts.
            channelSelf(sealShut + 6f);
            sound(source, SoundEvents.VAULT_AMBIENT, 0.85f, 0.65f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 0.75f);
        }

        if (age <= staticEnd) {
            // ORIGIN: static streaming from the caster.
            braceSelf(0.45f);
            for (int i = 0; i < CONE_FLECKS_PER_TICK; i++) coneFleck();
            if (age % 2 == 0) {
                sound(source.add(dir.scale(surfaceDist * 0.5)),
                        SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.6f + rnd.nextFloat() * 1.3f);
            }
        } else if (age <= settleEnd) {
            // SETTLE: the static collapses over the head and pinches inward.
            float tight = (age - staticEnd) / (float) (settleEnd - staticEnd);
            // This block runs only on the first settle tick, so the arrival sounds play once.
            if (age == staticEnd + 1) {
                sound(head(), SoundEvents.SCULK_BLOCK_CHARGE, 0.8f, 0.75f);
                sound(head(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.6f);
            }
            pressTarget(0.35f);
            for (int i = 0; i < HEAD_FLECKS_PER_TICK; i++) headFleck(tight);
            // Outline grains grow from 1 per tick at the start of the settle to 5 at full
            // tightness.
            int broken = 1 + Math.round(OUTLINE_FLECKS_PER_TICK * tight);
            for (int i = 0; i < broken; i++) outlineFleck();
            if (age % 2 == 0) {
                sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 0.55f + rnd.nextFloat() * 1.4f);
            }
        } else if (age <= sealEnd) {
            // SEALING → HELD.
            cupSelf(0.60f);
            for (int i = 0; i < 5; i++) headFleck(1f);
            for (int i = 0; i < 2; i++) outlineFleck();
            for (int i = 0; i < RIM_FLECKS_PER_TICK; i++) rimFleck();

            // The chain sound runs only on the first tick after sealStart, which is always inside
            // this branch because sealStart is greater than staticEnd. If settleEnd is at or past
            // sealStart, the settle branch consumes those ticks first, and then this sound never
            // plays.
            if (age == sealStart + 1) {
                sound(sealCenter(), SoundEvents.CHAIN_HIT, 0.8f, 0.6f);
            }
            // The sealed flag makes the strike, shake and burst happen once, even if this tick is
            // reached again. The tick test alone would skip the strike if sealShut fell inside the
            // settle branch, that is, if sealShut were at or below settleEnd.
            if (age == sealShut && !sealed) {
                sealed = true;
                thrustSelf(0f);
                Vec3 c = sealCenter();
                sound(c, SoundEvents.SCULK_CATALYST_BLOOM, 1.0f, 0.6f);
                sound(c, SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.55f);
                sound(c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.5f);
                traumaNear(0.75f, 26.0);
                strikeTarget(1.4f, React.WOOZY);
                // Burst of motes thrown outward from the rim as the seal shuts.
                for (int i = 0; i < 22; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(c.add(out.scale(sealRadius() * 0.9)),
                            out.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.03, 0),
                            14 + rnd.nextInt(8), 0.055f * scale,
                            SEAL_RIM, HASH_DEEP, 0.004f, 0.94f);
                }
                for (int i = 0; i < 10; i++) outlineFleck();
            }
        } else {
            // THIN: the remaining static thins out around the head.
            for (int i = 0; i < THIN_FLECKS_PER_TICK; i++) headFleck(1f);
            if (age % 4 == 0) {
                sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 0.6f + rnd.nextFloat() * 1.2f);
            }
            // The closing bass plays only if thinEnd - 6 falls after sealEnd. On short runs it may
            // never be reached.
            if (age == thinEnd - 6) {
                sound(sealCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.5f);
            }
        }

        Iterator<Fleck> it = flecks.iterator();
        while (it.hasNext()) {
            Fleck f = it.next();
            // Age is incremented before the check, so a grain with life 2 survives to be rendered
            // on exactly two ticks.
            if (++f.age >= f.life) it.remove();
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Render core (ring planes)                                         */
    /* ------------------------------------------------------------------ */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float band = carrier(t);

        // Four jittered static strands from the caster to the impact point,
        // reseeded every 2 ticks so they flicker. Gone once the static settles.
        if (band > 0.01f) {
            double l = hashScale();
            Vec3 from = source.add(dir.scale(0.6));
            // The seed uses t / 2 truncated to whole steps, so the strand jitter stays fixed for
            // two ticks and then jumps. Partial ticks within a step share the same shape.
            Random r = new Random((long) t / 2L * 8191L + 17L);
            for (int b = 0; b < BANDS; b++) {
                Vec3[] pts = new Vec3[BAND_POINTS];
                for (int p = 0; p < BAND_POINTS; p++) {
                    double u = p / (double) (BAND_POINTS - 1);
                    // Points are spaced evenly from just past the caster to the impact point. The
                    // ends are jittered too, so the strands do not pin to either end.
                    Vec3 base = from.add(impactPoint.subtract(from).scale(u));
                    Vec3 kick = aroundAim(r.nextDouble() * Math.PI * 2)
                            .scale((r.nextDouble() - 0.5) * l);
                    pts[p] = aboveFloor(base.add(kick));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        (float) l * 0.25f * scale, (float) l * 0.08f * scale,
                        HASH, HASH_DEEP, 0.30f * band * fade, 0.10f * band * fade);
            }
            // Widening cone from the caster to the impact point.
            FxGeometry.cylinder(buffer, cam, source.add(dir.scale(0.5)), impactPoint,
                    0.15f * scale, (float) (0.30 * surfaceDist), CONE_SIDES,
                    HASH_DEEP, HASH, 0.10f * band * fade, 0.16f * band * fade);
        }

        // Live static grains, fading out over their short life.
        for (Fleck f : flecks) {
            // left runs from 1 down to 1/life; a grain is removed before it reaches 0.
            float left = 1f - f.age / (float) f.life;
            int c = f.bright ? SPLINTER : HASH;
            FxGeometry.cylinder(buffer, cam, f.a, f.b,
                    f.w, f.w * 0.45f, FLECK_SIDES, c, HASH_DEEP,
                    0.85f * left * fade, 0.25f * left * fade);
        }

        // The closure ring and a faint disc behind the seal, growing as it closes.
        float close = sealClose(t);
        // Below 2% closure nothing is drawn, which avoids a degenerate ring before the seal
        // starts. The same threshold is used in renderDark.
        if (close > 0.02f) {
            Vec3 c = sealCenter();
            float r = sealRadius();
            planeRing(buffer, cam, c, dir, r * 1.06f,
                    0.06f * scale, SEAL_RIM_SEGMENTS, SEAL_RIM,
                    0.55f * close * fade, t * 0.05f);
            FxGeometry.disc(buffer, cam, c.subtract(dir.scale(0.04)), dir,
                    r * 1.02f, 18, SEAL_BLACK, SEAL_RIM,
                    0f, 0.30f * close * fade);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Render dark (the seal)                                            */
    /* ------------------------------------------------------------------ */

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float close = sealClose(t);
        if (close <= 0.02f) return;
        Vec3 c = sealCenter();
        float r = sealRadius();
        Vec3[] f = frame(dir);
        double spin = t * 0.035 + close * 0.65;

        // SEAL_PLATES spinning wedges whose bases sit on the seal circle and
        // whose tips move toward the center as the seal closes.
        float alpha = 0.94f * fade;
        for (int i = 0; i < SEAL_PLATES; i++) {
            double a = spin + (Math.PI * 2.0 * i / SEAL_PLATES);
            Vec3 outward = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 tangent = outward.cross(dir);
            // Falls back to f[0] if the cross product vanishes. outward lies in the plane
            // perpendicular to dir, so this only happens when dir is near zero.
            tangent = tangent.lengthSqr() < 1e-9 ? f[0] : tangent.normalize();

            Vec3 base = c.add(outward.scale(r));                    // on the sealing circle
            // The tip travels from 95% of the radius when open to the center when shut, so the
            // wedges converge into a closed seal.
            Vec3 tip = c.add(outward.scale(r * (1f - close) * 0.95)); // closing toward the center
            // Odd plates are lifted further than even ones, so neighbouring edge faces do not sit
            // in the same plane and z-fight.
            Vec3 lift = dir.scale(-0.025 - 0.020 * (i % 2));        // alternating plate offset

            // Each wedge is drawn twice: once on the seal plane and once
            // shifted slightly along the axis in the edge color.
            for (int face = 0; face < 2; face++) {
                Vec3 o = face == 0 ? Vec3.ZERO : lift;
                Vec3 b0 = base.add(tangent.scale(r * 0.42)).add(o), b1 = base.subtract(tangent.scale(r * 0.42)).add(o);
                Vec3 t1 = tip.subtract(tangent.scale(r * 0.18)).add(o), t0 = tip.add(tangent.scale(r * 0.18)).add(o);
                FxGeometry.quadFace(fog, cam,
                        b0.x, b0.y, b0.z, b1.x, b1.y, b1.z, t1.x, t1.y, t1.z, t0.x, t0.y, t0.z,
                        face == 0 ? SEAL_BLACK : SEAL_EDGE, alpha);
            }
        }

        // Once the seal is mostly shut, a dark disc fills in from the center.
        if (close > 0.35f) {
            // The fill radius ramps from 0 at 35% closure to 95% of the seal radius at full
            // closure. For example, close = 0.675 gives fill 0.5.
            float fill = (close - 0.35f) / 0.65f;
            FxGeometry.disc(fog, cam, c, dir, r * 0.95f * fill, 16,
                    SEAL_BLACK, SEAL_EDGE, alpha, alpha);
        }
    }

    /** Orthonormal basis {u, v} perpendicular to the axis; the axis length is irrelevant. */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference axis switches to X when the axis is near vertical, so the cross product
        // stays well conditioned.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] { u, v };
    }

    /** A ring of tube segments on the plane perpendicular to the axis. */
    private static void planeRing(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                  float radius, float tube, int segments, int color, float alpha, double phase) {
        Vec3[] f = frame(axis);
        Vec3 prev = null;
        // The loop runs segments + 1 times, so the last point repeats the first angle plus a full
        // turn and the ring closes.
        for (int i = 0; i <= segments; i++) {
            double a = phase + Math.PI * 2.0 / segments * i;
            Vec3 p = center.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, 4, color, color, alpha, alpha);
            }
            prev = p;
        }
    }
}
