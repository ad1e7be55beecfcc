package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code Centiferno Gmax}: the Centiferno rears up out of the ground in a burst of lava dust,
 * lunges along the ground, then whips into a tight coil that clamps the target in a ring of
 * fire and stays wrapped, burning it for a few seconds.
 *
 * <p>The body spine is a parametric curve: {@code u} in {@code [0, 1]} is the ground-crawl arc
 * from the burrow to the target's flank, and {@code u} in {@code (1, 2]} wraps the turns of
 * a coil around the target. Every renderer (crawl segments, belly legs, coil, jaws, eyes) reads
 * the same spine, so the animal always looks like one continuous body.
 */
final class GmaxCentifernoFx extends AbstractMoveFx {

    private static final int WHITE_HOT = 0xFFFFF4D2;
    private static final int MOLTEN = 0xFFFF9B2E;
    private static final int RED_ORANGE = 0xFFFF5A12;
    private static final int DEEP_RED = 0xFFB81C06;
    private static final int EMBER = 0xFF6E1203;
    private static final int CHITIN = 0xFF14100D;
    private static final int CHITIN_EDGE = 0xFF322823;
    private static final int SMOKE = 0xFF231A14;

    // === timing ============================================================
    private static final int EMERGE_END = 12;
    private static final int CRAWL_END = 30;
    private static final int COIL_END = 52;
    private static final int CLAMP_TICK = 52;
    private static final int CLAMP_END = 62;
    private static final int COLUMN_TICKS = 10;
    private static final int DISSOLVE_TICKS = 10;
    // Ticks the trap takes to fade out.
    private static final int TRAP_FADE = 12;
    private static final int TRAP_END = 88;

    // === body ==============================================================
    private static final int POINTS = 34;
    private static final double BODY_SPAN = 0.85;     // fraction of body on the ground while crawling
    private static final double COIL_TURNS = 3.0;     // turns around the target
    private static final double COIL_BODY_TURNS = 1.0;
    // shape
    private static final int SEGMENTS = 12;
    private static final int SEGMENT_SIDES = 6;
    private static final double SEG_GAP = 0.25;       // gap between segments, fraction of a segment
    private static final int SEG_LEG_PAIRS = 3;
    private static final int WAVE_LOBES = 3;
    private static final int TRAP_RINGS = 3;
    private static final int TRAP_RING_LICKS = 8;
    private static final int COLUMN_LICKS = 10;
    private static final int PLATES = 7;
    private static final int EYE_RINGS = 2;
    private static final int EYE_FACETS = 6;
    private static final float GLINT_R = 0.14F;
    private static final float GLINT_A = 0.30F;

    private final Vec3 hole;
    // geometry derived once in the constructor
    private final Vec3 aimFlat;
    private final Vec3 lateral;
    private final double groundY;
    private final double bodyW;
    private final double bodyH;
    private final double hw;             // horizontal footprint radius
    private final double girth;          // body radius
    private final double waveAmp;        // initial sinuous swing of the crawl
    private final double coilStart;      // angle from the target toward the burrow
    private final double coilRadius;     // coiled spine radius, around the body centre
    private final double clampRadius;    // fully squeezed radius
    private final double crawlLen;
    private final double coilLen;
    private final double coilSpanBase;   // body span along the coil before the squeeze
    private final double coilSpanFull;   // ...after the squeeze finishes tightening
    private final int trapEnd;           // last tick of the burn phase

    private float clampFlash;            // flash of the clamp impact, decaying each tick

    private boolean clamped;
    private boolean coiling;

    // plate angles around the burrow
    private final double[] plateAngle = new double[PLATES];
    private final double[] plateTilt = new double[PLATES];

    GmaxCentifernoFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Aim and lateral are kept horizontal.
        Vec3 feet = new Vec3(source.x, groundY = targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // When the user stands on or almost on the target's column the horizontal run has no
        // direction, so the aim falls back to +X instead of normalising a near-zero vector.
        aimFlat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Rotating aimFlat a quarter turn in the horizontal plane gives a unit vector to the
        // user's side, used for the burrow offset and the crawl's sideways swing.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);

        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        hw = Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        double userH = Math.max(2.0, source.y - groundY + 0.5);

        double gap = flat.length();
        girth = Math.max(0.7, bodyH * 0.16);
        waveAmp = Math.max(2.0, Math.max(4.0, gap) * 0.16);
        coilRadius = hw + girth * 0.75;
        clampRadius = hw * 0.85 + girth * 0.5;
        crawlLen = Math.max(4.0, gap);
        coilLen = 2.0 * Math.PI * coilRadius * COIL_TURNS;
        // The coil shows the same body length the crawl showed, as a fraction of the full coil
        // length, capped at half the coil. Example: crawlLen 4, coilRadius 1.2 gives coilLen about
        // 22.6, so the span is 0.85 * 4 / 22.6, about 0.15.
        coilSpanBase = Math.min(0.5, BODY_SPAN * crawlLen / coilLen);
        // After the squeeze the body covers at least one full turn of the three, so the wrap
        // closes around the target; never less than the starting span.
        coilSpanFull = Math.max(coilSpanBase, COIL_BODY_TURNS / COIL_TURNS);
        // The burn phase ends no earlier than tick 76 so the trap always gets its fade-in and some
        // hold, and no later than TRAP_END or two ticks before the effect's duration ends,
        // whichever is smaller; the lower bound wins if duration is short.
        trapEnd = Math.max(CLAMP_END + 14, Math.min(TRAP_END, duration - 2));

        // The burrow mouth comes off the user's side, never through their standing column.
        hole = feet.add(lateral.scale(Math.max(1.5, userH * 0.35))).add(aimFlat.scale(userH * 0.3));
        Vec3 toHole = new Vec3(hole.x - ground().x, 0, hole.z - ground().z);
        // The coil starts at the angle facing the burrow, so the crawl meets the coil on the near
        // side instead of cutting across the target; if the burrow sits on the target centre the
        // angle falls back to 0.
        coilStart = toHole.lengthSqr() > 1.0e-6 ? Math.atan2(toHole.z, toHole.x) : 0.0;

        // A fixed seed gives the same plate layout for every cast, so the plates do not move
        // between frames.
        Random seeded = new Random(90211L);
        for (int i = 0; i < PLATES; i++) {
            // Seven plates are spread evenly around the burrow, each pushed up to 0.5 radians off
            // its even slot.
            plateAngle[i] = i * (Math.PI * 2 / 7) + seeded.nextDouble() * 0.5;
            plateTilt[i] = 0.35 + seeded.nextDouble() * 0.5;
        }
    }

    private double crawlHeight() {
        return girth * 1.45;
    }

    /** 0 while it moves freely, rising over the coil phase, then 1: the squeeze tightens. */
    private float squeeze(float t) {
        if (t < CRAWL_END) {
            return 0f;
        }
        if (t < COIL_END) {
            // The squeeze only reaches 0.6 by the end of the coil phase and then jumps to 1 at
            // COIL_END, so the final closing happens at once on the clamp tick.
            return (t - CRAWL_END) / (float) (COIL_END - CRAWL_END) * 0.6f;
        }
        return 1f;
    }

    // === the spine =========================================================

    /** The point {@code u in [0,1]} of the way along the ground crawl (0 = burrow mouth). */
    private Vec3 crawlPoint(double u, float t) {
        // The crawl runs from the burrow mouth to where the coil begins, swinging sideways on the way.
        Vec3 end = coilPoint(0.0, t);
        Vec3 flatEnd = new Vec3(end.x, groundY, end.z);
        Vec3 run = flatEnd.subtract(hole);
        // The outer sine vanishes at both ends, so the swing starts at the burrow and finishes on
        // the coil entry with no sideways offset.
        double swing = Math.sin(u * Math.PI * WAVE_LOBES) * waveAmp * Math.sin(u * Math.PI);
        double bob = Math.sin(u * 13.0 - t * 0.55) * girth * 0.3;
        // Glide UP onto the target at the very end, so the head never plants on the floor.
        double joinY = targetBox.minY - groundY + girth * 1.1;
        // blend goes from 0 at u = BODY_SPAN to 1 at u = 1.0, a 0.15-wide ramp that lifts the
        // spine from crawl height to the coil's base height.
        double blend = Math.min(1.0, Math.max(0.0, (u - BODY_SPAN) / 0.15));
        double lift = (crawlHeight() + bob) * (1 - blend) + joinY * blend;
        return hole.add(run.scale(u)).add(lateral.scale(swing)).add(0, lift, 0);
    }

    /** The point {@code v in [0,1]} of the way along the coil (0 = where the crawl ends). */
    private Vec3 coilPoint(double v, float t) {
        // The coil radius shrinks from coilRadius to clampRadius as squeeze goes from 0 to 1.
        double r = coilRadius - (coilRadius - clampRadius) * squeeze(t);
        double a = coilStart + v * COIL_TURNS * Math.PI * 2;
        double low = targetBox.minY + girth * 1.1;
        double high = targetBox.maxY - girth * 0.4;
        // Height rises linearly with v, so the coil spirals from just above the target's feet up
        // to just under its top.
        return new Vec3(targetCenter.x + Math.cos(a) * r, low + (high - low) * v, targetCenter.z + Math.sin(a) * r);
    }

    /** Full spine: {@code u in [0,1]} ground crawl, {@code (1,2]} coil. */
    private Vec3 spine(double u, float t) {
        // Parameters outside [0, 2] are clamped, so the tail sampled behind the burrow stays on
        // the burrow mouth instead of leaving the curve.
        double c = Math.max(0.0, Math.min(2.0, u));
        return c <= 1.0 ? crawlPoint(c, t) : coilPoint(c - 1.0, t);
    }

    /** Spine parameter of the HEAD at the given animation age. */
    private double headParam(float t) {
        if (t <= EMERGE_END) {
            // While it emerges the head only moves from 0.02 to 0.12 along the crawl, so the body
            // rises more or less in place.
            return 0.02 + 0.10 * (t / EMERGE_END);
        }
        if (t <= CRAWL_END) {
            double f = (t - EMERGE_END) / (double) (CRAWL_END - EMERGE_END);
            return 0.12 + 0.88 * (f * f * (3 - 2 * f)); // smoothstep
        }
        if (t <= COIL_END) {
            // During the coil the head moves linearly from 1.0 to 2.0, which takes it through all
            // COIL_TURNS turns by COIL_END.
            return 1.0 + (t - CRAWL_END) / (double) (COIL_END - CRAWL_END);
        }
        return 2.0;
    }

    /**
     * How far the head end rises as it emerges, in blocks. Zero for the rest of the attack, so
     * the lunge stays low.
     */
    private double rearLift(float t) {
        // Lift keeps going for three ticks past EMERGE_END; there the sine is past its peak and
        // drops toward zero.
        if (t > EMERGE_END + 3) {
            return 0.0;
        }
        return bodyH * 0.85 * Math.sin(Math.PI * Math.min(1.0f, t / (float) EMERGE_END));
    }

    /** 0.15..1 while it emerges from the ground; 1 afterwards. */
    private float reveal(float t) {
        // reveal scales the body length, so at least 15% of the body shows on the first tick and
        // it grows out of the hole by EMERGE_END.
        return Math.min(1f, Math.max(0.15f, t / (float) EMERGE_END));
    }

    /** How present the worm is: full until the clamp ends, then fading away. */
    private float presence(float t) {
        if (t <= CLAMP_END) {
            return 1f;
        }
        return Math.max(0f, 1f - (t - CLAMP_END) / (float) DISSOLVE_TICKS);
    }

    /** Strength of the fire trap: fades in after the clamp ends and out towards {@link #trapEnd}. */
    private float trap(float t) {
        if (t < CLAMP_END) {
            return 0f;
        }
        float in = Math.min(1f, (t - CLAMP_END) / 6f);
        // out reaches 0 at trapEnd and falls over the last TRAP_FADE ticks before it.
        float out = Math.min(1f, Math.max(0f, (trapEnd - t) / (float) TRAP_FADE));
        return in * out;
    }

    private double coilSpan(float t) {
        if (t <= CRAWL_END) {
            return coilSpanBase;
        }
        double f = Math.min(1.0, (t - CRAWL_END) / (double) (COIL_END - CRAWL_END));
        double e = f * f * (3 - 2 * f);
        return coilSpanBase + (coilSpanFull - coilSpanBase) * e;
    }

    /** Samples the spine into {@link #POINTS} body points: rearing, crawling, then coiling. */
    private Vec3[] body(float t) {
        double head = headParam(t);
        // The crawl and coil spacings come from different arc lengths, so the same parameter step
        // gives about equal world spacing on both parts.
        double crawlStep = BODY_SPAN * reveal(t) / (POINTS - 1);
        double coilStep = coilSpan(t) * reveal(t) / (POINTS - 1);
        // Points near the head are lifted while it rears up out of the ground.
        double lift = rearLift(t);
        Vec3[] pts = new Vec3[POINTS];
        double u = head;
        // Points are filled from the head backward, so pts[POINTS - 1] is always the head and
        // pts[0] the tail.
        for (int i = POINTS - 1; i >= 0; i--) {
            Vec3 at = spine(u, t);
            if (lift > 0) {
                // Only spine within 0.16 of the head is lifted, with the lift falling linearly to
                // zero at that distance.
                double near = Math.max(0.0, 1.0 - (head - u) / 0.16);
                at = at.add(0, lift * near, 0);
            }
            pts[i] = at;
            // Coiled and crawling parts of the spine use different spacing.
            u -= u > 1.0 ? coilStep : crawlStep;
        }
        return pts;
    }

    /** Point at fraction {@code idx in [0,1]} of the way along the sampled body. */
    private static Vec3 onPath(Vec3[] pts, double idx) {
        double f = Math.max(0.0, Math.min(1.0, idx)) * (pts.length - 1);
        // i is capped at length - 2 so that idx = 1 still reads pts[i + 1] inside the array; this
        // needs at least two points.
        int i = Math.min(pts.length - 2, (int) f);
        return pts[i].lerp(pts[i + 1], f - i);
    }

    private static Vec3 tangent(Vec3[] pts, int i) {
        int a = Math.max(0, i - 1);
        int b = Math.min(pts.length - 1, i + 1);
        Vec3 d = pts[b].subtract(pts[a]);
        // Coincident neighbours give no direction, so +X is used instead of normalising a zero
        // vector.
        return d.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /** A horizontal axis perpendicular to {@code fwd} (used to spread ribs and legs). */
    private static Vec3 sideOf(Vec3 fwd) {
        Vec3 s = fwd.cross(new Vec3(0, 1, 0));
        // A vertical tangent has no horizontal perpendicular, so the side falls back to +X.
        return s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    // === simulation ========================================================

    @Override
    protected void onTick() {
        // Each tick keeps 86% of the flash; drawClamp stops drawing once it falls to 0.03, about
        // 23 ticks after the clamp.
        clampFlash *= 0.86f;
        Vec3[] pts = body(age);
        Vec3 head = pts[POINTS - 1];

        // === emerge: rear up out of the ground, then lunge ===================
        if (age == 1) {
            channelSelf(CRAWL_END);
            sound(hole, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.35f);
            sound(hole, SoundEvents.STONE_BREAK, 1.0f, 0.3f);
            sound(hole, SoundEvents.FIRECHARGE_USE, 1.0f, 0.4f);
            sound(hole, SoundEvents.RAVAGER_ROAR, 0.7f, 0.35f);
            traumaNear(0.3f, 32.0);
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(hole.add(out.scale(girth * 1.4)).add(0, 0.2, 0), out.scale(0.08 + rnd.nextDouble() * 0.06).add(0, 0.07, 0),
                        30 + rnd.nextInt(14), 0.55f, 0.07f, SMOKE, 0.4f);
            }
        }
        if (age <= EMERGE_END) {
            braceSelf(0.5f);
            if (age % 3 == 0) {
                sound(hole, SoundEvents.GRAVEL_BREAK, 0.8f, 0.4f + rnd.nextFloat() * 0.2f);
            }
            if (age % 4 == 1) {
                sound(head, SoundEvents.LAVA_POP, 0.7f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(hole.add(out.scale(girth * (0.8 + rnd.nextDouble()))).add(0, 0.2, 0),
                        out.scale(0.08).add(0, 0.18 + rnd.nextDouble() * 0.14, 0),
                        16 + rnd.nextInt(10), 0.09f, rnd.nextBoolean() ? MOLTEN : WHITE_HOT, RED_ORANGE, -0.004f, 0.96f);
            }
        }

        // === lunge: the sinuous crawl along the ground =======================
        if (age > EMERGE_END && age <= CRAWL_END) {
            if (age % 3 == 0) {
                sound(head, SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.65f + rnd.nextFloat() * 0.2f);
            }
            if (age % 3 == 1) {
                sound(head, SoundEvents.SAND_BREAK, 0.6f, 0.4f + rnd.nextFloat() * 0.3f);
            }
            if (age % 6 == 0) {
                sound(head, SoundEvents.LAVA_POP, 0.6f, 0.8f + rnd.nextFloat() * 0.4f);
            }
            if (age % 4 == 0) {
                traumaNear(0.08f, 26.0);
            }
            for (int i = 0; i < 4; i++) {
                Vec3 on = pts[rnd.nextInt(POINTS)];
                Vec3 floor = new Vec3(on.x, groundY + 0.05, on.z);
                mote(floor.add(jitter(girth * 0.4)), new Vec3(0, 0.12 + rnd.nextDouble() * 0.1, 0).add(jitter(0.06)),
                        14 + rnd.nextInt(10), 0.08f, MOLTEN, DEEP_RED, -0.002f, 0.96f);
                if (i < 2) {
                    puff(floor.add(jitter(0.3)), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                            24 + rnd.nextInt(10), 0.4f, 0.05f, SMOKE, 0.3f);
                }
            }
        }

        // === coil: wraps the target and CLOSES ================================
        if (age > CRAWL_END && age <= COIL_END) {
            // coiling makes the coil-start sounds and shake happen only once, on the first coil
            // tick.
            if (!coiling) {
                coiling = true;
                sound(targetCenter, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.9f, 0.5f);
                sound(targetCenter, SoundEvents.RAVAGER_ROAR, 0.6f, 0.5f);
                traumaNear(0.25f, 30.0);
            }
            pressTarget(0.7f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.5f, 0.6f + rnd.nextFloat() * 0.3f);
            }
            if (age % 4 == 2) {
                sound(targetCenter, SoundEvents.LAVA_POP, 0.6f, 0.5f);
            }
            for (int i = 0; i < 3; i++) {
                // sparks off the front half of the body
                Vec3 on = pts[POINTS - 1 - rnd.nextInt(POINTS / 2)];
                mote(on.add(jitter(girth * 0.5)), jitter(0.08).add(0, 0.09, 0),
                        14 + rnd.nextInt(8), 0.08f, rnd.nextBoolean() ? MOLTEN : WHITE_HOT, RED_ORANGE, -0.003f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(onTargetBody(), new Vec3(0, 0.07, 0).add(jitter(0.03)), 26 + rnd.nextInt(12),
                        0.45f, 0.05f, SMOKE, 0.3f);
            }
        }

        // === clamp lands: the coil SLAMS shut =================================
        if (age == CLAMP_TICK && !clamped) {
            clamped = true;
            clampFlash = 1.0f;
            strikeTarget(1.5f, React.CRUMPLE);
            traumaNear(0.8f, 40.0);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(targetCenter, SoundEvents.FIRECHARGE_USE, 1.0f, 0.3f);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.9f, 0.4f);
            sound(targetCenter, SoundEvents.RAVAGER_ROAR, 0.9f, 0.4f);
            for (int i = 0; i < 44; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.25 + rnd.nextDouble() * 0.4).add(0, 0.2 + rnd.nextDouble() * 0.3, 0),
                        20 + rnd.nextInt(16), 0.12f, rnd.nextInt(3) == 0 ? WHITE_HOT : MOLTEN, DEEP_RED, 0.02f, 0.96f);
            }
            for (int i = 0; i < 14; i++) {
                puff(onTargetBody(), new Vec3(0, 0.12, 0).add(jitter(0.05)), 34 + rnd.nextInt(16),
                        0.55f, 0.08f, SMOKE, 0.38f);
            }
        }

        // === closed coil: it will not let go ==================================
        if (age > COIL_END && age <= CLAMP_END) {
            pressTarget(0.9f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.65f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 3; i++) {
                mote(new Vec3(targetCenter.x, targetBox.minY, targetCenter.z).add(jitter(bodyW * 0.4)),
                        new Vec3(0, 0.3 + rnd.nextDouble() * 0.2, 0).add(jitter(0.05)),
                        16 + rnd.nextInt(10), 0.1f, WHITE_HOT, MOLTEN, -0.006f, 0.97f);
            }
        }

        // === trapped: burning inside the fire rings ===========================
        if (age == CLAMP_END) {
            sound(targetCenter, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.LAVA_AMBIENT, 0.9f, 0.45f);
        }
        // The trap's sounds and particles stop before trapEnd, where a single closing sound plays.
        if (age > CLAMP_END && age < trapEnd) {
            if (age < CLAMP_END + 10) {
                pressTarget(0.3f); // the first moments inside it
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.LAVA_POP, 0.5f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            if (age % 9 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.6f + rnd.nextFloat() * 0.4f);
            }
            // sparks spitting out of the sealed ring
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = targetCenter.add(out.scale(bodyW * 0.6)).add(0, (rnd.nextDouble() - 0.5) * bodyH * 0.8, 0);
                mote(at, out.scale(0.05).add(0, 0.08, 0), 18 + rnd.nextInt(10), 0.07f, MOLTEN, DEEP_RED, -0.003f, 0.96f);
            }
            if (age % 3 == 0) {
                puff(targetCenter.add(jitter(bodyW * 0.5)).add(0, bodyH * 0.4, 0), new Vec3(0, 0.08, 0).add(jitter(0.04)),
                        34 + rnd.nextInt(16), 0.5f, 0.06f, SMOKE, 0.28f);
            }
        }

        // === opens: the trap burns out ========================================
        if (age == trapEnd) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.7f);
        }
    }

    // === 3D render =========================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = presence(t) * fade;
        if (p > 0.02f) {
            Vec3[] pts = body(t);
            drawBody(buffer, cam, camLeft, camUp, pts, p);
            drawLegs(buffer, cam, camLeft, camUp, pts, t, p);
            drawHead(buffer, cam, camLeft, camUp, pts, t, p);
        }
        drawClamp(buffer, cam, camLeft, camUp, t);
        drawTrap(buffer, cam, camLeft, camUp, t);
    }

    private void drawBody(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts, float p) {
        float g = (float) girth;
        double u0 = 1.0 / SEGMENTS;
        for (int s = 0; s < SEGMENTS; s++) {
            // Each segment stops a small gap short of its neighbours, so the body reads as
            // jointed plates rather than one continuous tube.
            Vec3 a = onPath(pts, (s + SEG_GAP * 0.5) * u0);
            Vec3 b = onPath(pts, (s + 1 - SEG_GAP * 0.5) * u0);
            float k = (s + 0.5f) / SEGMENTS;
            float r = g * (0.95f + 0.3f * k); // thicker toward the head
            // A dim outer shell around the lit plate.
            FxGeometry.cylinder(buffer, cam, a, b, r * 1.22f, r * 1.22f, SEGMENT_SIDES,
                    EMBER, DEEP_RED, 0.28f * p, 0.34f * p);
            FxGeometry.cylinder(buffer, cam, a, b, r, r, SEGMENT_SIDES,
                    DEEP_RED, RED_ORANGE, 0.80f * p, 0.92f * p);
        }
        // Hot seams between the plates: lava showing through the joints.
        for (int s = 1; s < SEGMENTS; s++) {
            double centre = s * u0;
            Vec3[] gap = {
                onPath(pts, centre - u0 * SEG_GAP * 0.7),
                onPath(pts, centre),
                onPath(pts, centre + u0 * SEG_GAP * 0.7),
            };
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, gap, g * 0.7f, g * 0.7f,
                    MOLTEN, WHITE_HOT, 0.95f * p, 0.95f * p);
        }
    }

    private void drawLegs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3[] pts, float t, float p) {
        float g = (float) girth;
        double u0 = 1.0 / SEGMENTS;
        for (int s = 0; s < SEGMENTS; s++) {
            double phase = s * 0.5 - t * 0.6; // the leg pairs ripple along the body
            for (int j = 0; j < SEG_LEG_PAIRS; j++) {
                double u = (s + SEG_GAP * 0.5 + (1 - SEG_GAP) * (j + 0.5) / SEG_LEG_PAIRS) * u0;
                Vec3 on = onPath(pts, u);
                // The index is capped at POINTS - 1 so that u = 1 does not go past the last point.
                Vec3 fwd = tangent(pts, Math.min(POINTS - 1, (int) Math.round(u * (POINTS - 1))));
                Vec3 side = sideOf(fwd);
                double wave = Math.sin(phase + j * 0.35);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    Vec3 at = on.add(side.scale(g * 0.9 * sgn));
                    // Legs point outward and down, with the stride rocking them along the spine.
                    Vec3 kick = side.scale(sgn * 0.8).add(0, -0.5, 0).add(fwd.scale(wave * 0.45)).normalize();
                    float want = (float) (g * 2.2 * (0.78 + 0.22 * wave));
                    // A leg is never longer than the gap to the floor less 0.1, but at least 0.35,
                    // so low parts of the body do not push legs through the ground.
                    float room = (float) Math.max(0.35, at.y - groundY - 0.1);
                    FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                            at.x, at.y, at.z, kick, Math.min(want, room), g * 0.12f,
                            DEEP_RED, MOLTEN, 0.75f * p, (float) (t * 0.7 + s * 1.3 + j + sgn));
                }
            }
        }
    }

    private void drawHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3[] pts, float t, float p) {
        float g = (float) girth;
        Vec3 h = pts[POINTS - 1];
        Vec3 fwd = tangent(pts, POINTS - 1);
        Vec3 side = sideOf(fwd);
        // This up is perpendicular to both the tangent and the side, so head parts tilt with the
        // head as it climbs the coil.
        Vec3 up = side.cross(fwd).normalize();
        double bite = 0.35 + 0.35 * Math.abs(Math.sin(t * 0.5));
        // head dome, then jaws, horns and rear spikes on each side
        FxGeometry.sphereBand(buffer, cam, h, up, g * 0.85f, -(float) Math.PI / 2, (float) Math.PI / 2,
                3, 10, DEEP_RED, MOLTEN, 0.5f * p, 0.7f * p);
        for (int s = -1; s <= 1; s += 2) {
            FxGeometry.shard(buffer, cam, h.add(side.scale(g * 0.35 * s)),
                    h.add(fwd.scale(g * 2.1)).add(side.scale(g * bite * 1.4 * s)),
                    g * 0.30f, MOLTEN, WHITE_HOT, 0.92f * p);
            FxGeometry.shard(buffer, cam, h.add(side.scale(g * 0.4 * s)).add(up.scale(g * 0.3)),
                    h.add(fwd.scale(g * 1.2)).add(side.scale(g * 1.6 * s)).add(up.scale(g * 1.3)),
                    g * 0.14f, DEEP_RED, MOLTEN, 0.85f * p);
            FxGeometry.shard(buffer, cam, h.subtract(fwd.scale(g * 0.2)).add(side.scale(g * 0.45 * s)),
                    h.subtract(fwd.scale(g * 1.1)).add(side.scale(g * 1.1 * s)),
                    g * 0.20f, EMBER, DEEP_RED, 0.80f * p);
            // eye: a lit bulb with a glint
            Vec3 eye = h.add(fwd.scale(g * 0.55)).add(side.scale(g * 0.42 * s)).add(up.scale(g * 0.35));
            FxGeometry.sphereBand(buffer, cam, eye, fwd, g * 0.34f, -(float) Math.PI / 2,
                    (float) Math.PI / 2, EYE_RINGS, EYE_FACETS, DEEP_RED, WHITE_HOT, 0.85f * p, 0.95f * p);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, eye.x, eye.y, eye.z,
                    GLINT_R, GLINT_R * 0.3f, 4, WHITE_HOT, MOLTEN, GLINT_A * p, t * 0.25f);
        }
    }

    private void drawClamp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // CRUMPLE impact blast as the coil closes
        if (clampFlash > 0.03f) {
            // spread grows from 0 to 1 as the flash decays, so the rings widen while they fade.
            float spread = 1f - clampFlash;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyW * (0.7 + spread * 4.0)), (float) (bodyW * 0.14),
                    WHITE_HOT, 0.60f * clampFlash * fade, 34);
            FxGeometry.ring(buffer, cam, targetCenter.x, targetBox.minY + 0.06, targetCenter.z,
                    (float) (bodyW * (0.6 + spread * 5.5)), 0.8f, MOLTEN,
                    0.60f * clampFlash * fade, 40);
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                    (float) (bodyW * 0.85 * (0.6 + spread)), -(float) Math.PI / 2, (float) Math.PI / 2,
                    3, 12, MOLTEN, WHITE_HOT, 0.40f * clampFlash * fade, 0.60f * clampFlash * fade);
        }
        // A pillar of flame up through the closed coil: the trap is lit.
        float column = (t - CLAMP_TICK) / (float) COLUMN_TICKS;
        if (column <= 0 || column >= 1) {
            return;
        }
        float a = (float) Math.sin(column * Math.PI) * fade;
        Vec3 feet = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        for (int i = 0; i < COLUMN_LICKS; i++) {
            double ang = i * (Math.PI * 2 / COLUMN_LICKS) + t * 0.25;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = feet.add(out.scale(hw * 0.95));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (bodyH * (1.1 + 0.4 * Math.sin(ang * 2 + t * 0.4))), 0.45f,
                    (float) (out.x * hw * 0.5), (float) (out.z * hw * 0.5),
                    DEEP_RED, MOLTEN, WHITE_HOT, 0.85f * a, t * 0.6f + i * 1.7f, 6);
        }
    }

    private void drawTrap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = trap(t);
        if (k <= 0.02f) {
            return;
        }
        float a = k * fade;
        // Stacked fire-rings sealing the target in.
        for (int r = 0; r < TRAP_RINGS; r++) {
            double h = targetBox.minY + bodyH * (0.15 + 0.35 * r);
            float radius = (float) (hw * (1.08 + 0.05 * Math.sin(t * 0.2 + r)));
            // Neighbouring rings turn in opposite directions.
            int turn = r % 2 == 0 ? 1 : -1;
            Vec3 at = new Vec3(targetCenter.x, h, targetCenter.z);
            FxGeometry.ring(buffer, cam, at.x, at.y, at.z, radius * 1.12f, 0.45f, DEEP_RED, 0.35f * a, 28);
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.03, at.z, radius, 0.22f, MOLTEN, 0.80f * a, 28);
            for (int i = 0; i < TRAP_RING_LICKS; i++) {
                double ang = i * (Math.PI * 2 / TRAP_RING_LICKS) + turn * t * 0.12 + r;
                Vec3 on = MoveFxDraw.onFlatRing(at, radius, ang);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Each tongue leans along the ring's tangent in that ring's turning direction, and
                // is tilted a little upward.
                Vec3 trailAxis = new Vec3(-out.z * turn, 0.35, out.x * turn).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, trailAxis,
                        (float) (bodyH * 0.28), 0.14f, DEEP_RED, WHITE_HOT, 0.80f * a, t * 0.6f + i * 1.4f + r);
            }
        }
    }

    // === darkness ==========================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark burrow mouth and the broken plates tilted up around it.
        float open = Math.min(1f, t / (float) (EMERGE_END / 3)) * fade;
        // The burrow stays until ten ticks after the clamp ends, about when the body has finished
        // dissolving.
        if (open > 0.02f && t < CLAMP_END + 10) {
            FxGeometry.disc(fog, cam, hole.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    (float) (girth * 1.9), 14, CHITIN, CHITIN_EDGE, 0.85f * open, 0.10f * open);
            for (int i = 0; i < PLATES; i++) {
                double ang = plateAngle[i];
                Vec3 in = MoveFxDraw.onFlatRing(hole, (float) (girth * 1.5), ang).add(0, 0.05, 0);
                Vec3 out = MoveFxDraw.onFlatRing(hole, (float) (girth * 2.7), ang)
                        .add(0, plateTilt[i] * girth, 0);
                Vec3 wide = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(girth * 0.55);
                FxGeometry.quadShaded(fog, cam,
                        in.x - wide.x, in.y, in.z - wide.z, CHITIN, 0.9f * open,
                        in.x + wide.x, in.y, in.z + wide.z, CHITIN, 0.9f * open,
                        out.x + wide.x, out.y, out.z + wide.z, CHITIN_EDGE, 0.8f * open,
                        out.x - wide.x, out.y, out.z - wide.z, CHITIN_EDGE, 0.8f * open);
            }
        }
        // Dark shell plates along the back of each body segment.
        float p = presence(t) * fade;
        if (p <= 0.02f) {
            return;
        }
        Vec3[] pts = body(t);
        float g = (float) girth;
        double u0 = 1.0 / SEGMENTS;
        for (int s = 0; s < SEGMENTS; s++) {
            double u = (s + 0.5) * u0;
            int idx = Math.min(POINTS - 1, (int) Math.round(u * (POINTS - 1)));
            Vec3 fwd = tangent(pts, idx);
            Vec3 side = sideOf(fwd);
            Vec3 up = side.cross(fwd).normalize();
            // Each shell plate sits 0.9 girth above the spine along the local up, just outside the
            // body's lit plate.
            Vec3 c = onPath(pts, u).add(up.scale(g * 0.9));
            Vec3 along = fwd.scale(g * 0.45);
            Vec3 wide = side.scale(g * 0.75);
            FxGeometry.quadShaded(fog, cam,
                    c.x - along.x - wide.x, c.y - along.y - wide.y, c.z - along.z - wide.z, CHITIN, 0.92f * p,
                    c.x + along.x - wide.x, c.y + along.y - wide.y, c.z + along.z - wide.z, CHITIN, 0.92f * p,
                    c.x + along.x + wide.x, c.y + along.y + wide.y, c.z + along.z + wide.z, CHITIN_EDGE, 0.8f * p,
                    c.x - along.x + wide.x, c.y - along.y + wide.y, c.z - along.z + wide.z, CHITIN_EDGE, 0.8f * p);
        }
    }

}
