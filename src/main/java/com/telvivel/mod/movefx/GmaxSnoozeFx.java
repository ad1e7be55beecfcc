/*
 * Runs a tick-timed effect in which ground strands pour from a source toward a target, wrap it in
 * a shell and pulse a squeeze, after which rising rings appear while everything recedes. The
 * constructor fixes the geometry (travel axis, floor height, body size and run length) and seeds
 * sixteen strand shapes. onTick fires sounds, particles, target reactions and squeeze state once
 * per tick. renderCore and renderDark redraw a light layer and a dark layer from a fractional time
 * t. Both sides share the same pure timing curves (reveal, weaveFor, tighten, shellAlpha), so
 * shapes sampled in onTick line up with those drawn. The only mutable state is clampGlow,
 * pulseIndex and the ring list, and only onTick writes to them.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * G-Max snooze: silk strands pour out from the user along the ground, weave
 * around the target and wrap it in a dark cocoon, squeeze it three times, then
 * amethyst rings rise while the silk unravels and the shell fades.
 *
 *   1..14   strands pour out toward the target, moss motes underfoot
 *   14..36  strands weave and wrap the target; the shell fades in from 24
 *   20..36  dark binding bands trace around the target
 *   36..48  squeeze pulses (0.6/0.6/1.3) rattle the trapped target
 *   48..84  rings climb; the silk unravels and the shell fades
 */
final class GmaxSnoozeFx extends AbstractMoveFx {

    private static final int HAIR = 0xFF070510;
    private static final int HAIR_LIT = 0xFF190F2E;
    private static final int SHEEN = 0xFF7B2FE0;
    private static final int VIOLET = 0xFF9E52FF;
    private static final int LAVENDER = 0xFFD9BEFF;
    private static final int SHELL = 0xFF0A0614;
    private static final int MURK = 0xFF1A1030;

    /**
     * POUR_END equals WEAVE_START, so weaving begins on the tick the pour completes.
     */
    private static final int POUR_START = 1, POUR_END = 14;
    private static final int WEAVE_START = 14, WEAVE_SPAN = 14;
    /**
     * The shell fades in over the 12 ticks from SHELL_START to SHELL_CLOSED, then fades out over
     * SHELL_FADE ticks starting at shellFadeAt.
     */
    private static final int SHELL_START = 24, SHELL_CLOSED = 36, SHELL_FADE = 16;
    private static final int SQUEEZE_START = 36;
    /**
     * SQUEEZE_PULSES is indexed in step with SQUEEZE_POWER; onTick and renderSqueeze treat its
     * last entry as the final, heavier pulse.
     */
    private static final int[] SQUEEZE_PULSES = {38, 42, 46};
    private static final float[] SQUEEZE_POWER = {0.6f, 0.6f, 1.3f};
    private static final int DROWSE_START = 48;
    /**
     * UNRAVEL_START is only a lower bound; the constructor moves unravelAt later for long
     * durations.
     */
    private static final int UNRAVEL_START = 58, UNRAVEL_TICKS = 22, DROWSE_END = 84;

    private static final int STRANDS = 16, STRAND_POINTS = 12;
    private static final double HEAD_DROP = 0.14;
    private static final int RING_EVERY = 6, RING_LIFE = 24, MAX_RINGS = 8;
    private static final int SEAMS = 3, SEAM_POINTS = 16;
    private static final int SHELL_SIDES = 16;
    /**
     * Band i appears at tick BIND_START + i*BIND_STEP, so the five bands start at ticks 20, 23,
     * 26, 29 and 32.
     */
    private static final int BINDINGS = 5, BIND_POINTS = 12, BIND_START = 20, BIND_STEP = 3;
    private static final int SQUEEZE_LOOPS = 6, LOOP_POINTS = 7;

    private final List<Strand> strands = new ArrayList<>();
    /**
     * Holds the birth ticks of the drowse rings that are still alive; renderDrowse derives each
     * ring's age from these.
     */
    private final List<Integer> rings = new ArrayList<>();
    /**
     * axis is the unit horizontal direction from source to target; lateral is axis rotated a
     * quarter turn in the horizontal plane and spreads the strand lanes sideways.
     */
    private final Vec3 axis, lateral;
    private final double groundY;
    private final double bodyW, bodyH, runLength;
    /**
     * These are the ticks at which the strands start to retract and the shell starts to fade.
     */
    private final int unravelAt, shellFadeAt;

    /**
     * Squeeze flash strength: set to 1 on each pulse tick and decayed by 0.84 per tick; it feeds
     * tighten and renderSqueeze.
     */
    private float clampGlow;
    /**
     * Index of the most recent squeeze pulse, so renderSqueeze can tell whether the fading flash
     * belongs to the last pulse.
     */
    private int pulseIndex;

    GmaxSnoozeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The y component is zeroed so a height difference between source and target does not tilt
        // the strand run.
        Vec3 run = new Vec3(targetCenter.x - source.x, 0.0, targetCenter.z - source.z);
        // Falls back to +x when source and target share a column, so a zero vector is never
        // normalized.
        this.axis = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        this.groundY = targetBox.minY;
        // Clamped to at least 1 so small targets still get a full-sized shell and lanes.
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        this.runLength = Math.max(4.0, run.length());
        // Leaves the 22 unravel ticks plus 4 spare before the end: duration 84 gives max(58,
        // 58)=58, and duration 100 gives 74.
        this.unravelAt = Math.max(UNRAVEL_START, duration - UNRAVEL_TICKS - 4);
        // For example, duration 84 gives max(56, 62)=62, so the 16-tick fade ends at tick 78.
        this.shellFadeAt = Math.max(56, duration - SHELL_FADE - 6);
        buildStrands();
    }

    private void buildStrands() {
        // The fixed seed gives every cast the same strand layout. The order of the nextDouble
        // calls below is part of that layout, so reordering them changes every strand.
        Random seeded = new Random(7331);
        for (int i = 0; i < STRANDS; i++) {
            Strand s = new Strand();
            double side = i % 2 == 0 ? 1.0 : -1.0;
            // Lanes alternate sides and step outward every second strand: i=0 at +0.35, i=1 at
            // -0.35, i=2 at +0.61, out to i=15 at -2.17, each multiplied by max(1, bodyW*0.35).
            s.lane = side * (0.35 + (i / 2) * 0.26) * Math.max(1.0, bodyW * 0.35);
            s.wave = 0.35 + seeded.nextDouble() * 0.6;
            s.phase = seeded.nextDouble() * Math.PI * 2.0;
            s.wrapFrom = 0.46 + seeded.nextDouble() * 0.16;
            s.turns = 1.4 + seeded.nextDouble() * 1.3;
            // Spin and radial follow the same parity as side, so neighbouring strands wrap in
            // opposite directions at slightly different radii.
            s.spin = i % 2 == 0 ? 1 : -1;
            s.radial = (i % 2 == 0 ? 0.12 : -0.12);
            s.width = (float) ((0.16 + seeded.nextDouble() * 0.18) * Math.max(1.0, bodyW * 0.45));
            // Staggers the weave start, so strand 15 begins weaving 6.75 ticks after strand 0.
            s.delay = i * 0.45f;
            strands.add(s);
        }
    }

    /**
     * Takes the source's column at the target's floor height, so the pour runs level with the
     * target.
     */
    private Vec3 feet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /**
     * grow ramps from 0 to 1 over ticks 1..14, and pull ramps from 1 to 0 over UNRAVEL_TICKS from
     * unravelAt; the min lets the later ramp win. For example, t=7.5 gives grow 0.5, and
     * t=unravelAt+11 gives pull 0.5.
     */
    private float reveal(float t) {
        float grow = Math.min(1f, Math.max(0f, (t - POUR_START) / (float) (POUR_END - POUR_START)));
        float pull = t < unravelAt ? 1f : Math.max(0f, 1f - (t - unravelAt) / (float) UNRAVEL_TICKS);
        return Math.min(grow, pull);
    }

    private float weaveFor(Strand s, float t) {
        // Strand 0 at t=21 gives (21-14)/14=0.5; strand 15, with delay 6.75, is fully woven at
        // t=34.75.
        return Math.min(1f, Math.max(0f, (t - WEAVE_START - s.delay) / (float) WEAVE_SPAN));
    }

    private static double wrapBlend(Strand s, double k) {
        // Points before wrapFrom stay on the ground, and points past it ease toward the spiral.
        // For example, wrapFrom 0.5 and k 0.75 give u 0.5 and a blend of 0.5.
        if (k <= s.wrapFrom) return 0.0;
        double u = (k - s.wrapFrom) / (1.0 - s.wrapFrom);
        return u * u * (3.0 - 2.0 * u); // smoothstep into the wrap
    }

    /** Progress through the wrap portion of a strand, 0..1. */
    private static double wrapFraction(Strand s, double k) {
        // Uses the same ratio as wrapBlend, but clamped rather than eased, so wrapPoint advances
        // linearly along the spiral.
        return Math.min(1.0, Math.max(0.0, (k - s.wrapFrom) / (1.0 - s.wrapFrom)));
    }

    private float tighten(float t) {
        // The steady part grows from 0 at tick 36 to 0.45 at tick 44, and a pulse adds up to 0.55
        // on top. On the tick-38 pulse this gives 0.1125+0.55=0.6625.
        float steady = t < SQUEEZE_START ? 0f
                : Math.min(1f, (t - SQUEEZE_START) / 8.0f) * 0.45f;
        return Math.min(1f, steady + clampGlow * 0.55f);
    }

    private float shellRadius(float t) {
        // Tightening shrinks the shell by up to 20%: with bodyW 1 and full tighten the radius is
        // 0.62*0.8=0.496.
        return (float) (bodyW * 0.62 * (1.0 - 0.2 * tighten(t)));
    }

    private float wrapRadius(float t) {
        // Strands and bands sit 7% outside the shell, so they lie just outside its surface.
        return shellRadius(t) * 1.07f;
    }

    private float shellAlpha(float t) {
        if (t < SHELL_START) return 0f;
        // For example, t=30 gives in=(30-24)/12=0.5.
        float in = Math.min(1f, (t - SHELL_START) / (float) (SHELL_CLOSED - SHELL_START));
        float out = t < shellFadeAt ? 1f
                : Math.max(0f, 1f - (t - shellFadeAt) / (float) SHELL_FADE);
        return in * out;
    }

    private double cocoonTop(float t) {
        // The shell top is at least 95% of body height, or 2.2 radii when the target is wide and
        // short.
        return groundY + Math.max(bodyH * 0.95, shellRadius(t) * 2.2);
    }

    /** Point on a silk strand: a ground weft that blends, past its wrap start,
     *  into a spiral climbing around the target. */
    private Vec3 strandPoint(Strand s, double k, float t) {
        Vec3 g = groundPoint(s, k, t);
        double w = weaveFor(s, t) * wrapBlend(s, k);
        // Skips the spiral math for points with no wrap weight, that is, points before wrapFrom or
        // before the strand's weave has started.
        if (w <= 0.001) return g;
        return g.lerp(wrapPoint(s, k, t), w);
    }

    private Vec3 groundPoint(Strand s, double k, float t) {
        // The first 14% of each strand falls from the source onto its lane on the ground.
        if (k < HEAD_DROP) {
            // drop from the source down onto this strand's lane
            double u = k / HEAD_DROP;
            Vec3 start = source.add(lateral.scale(s.lane * 0.35)).add(axis.scale(0.25));
            Vec3 land = feet().add(axis.scale(0.7)).add(lateral.scale(s.lane)).add(0, 0.16, 0);
            // Squaring u makes the fall speed up toward the landing point.
            return start.lerp(land, u * u);
        }
        // Rescales the remaining k to 0..1, so the strand's far end lies 0.7+runLength along the
        // axis from the feet.
        double u = (k - HEAD_DROP) / (1.0 - HEAD_DROP);
        double along = 0.7 + u * runLength;
        // Adds a lateral wander of up to wave around the lane; the t term makes the wave travel
        // along the strand over time.
        double off = s.lane + Math.sin(s.phase + u * 7.0 - t * 0.32) * s.wave; // rove
        // Keeps the strand between 0.14 and 0.44 above the floor.
        double hop = 0.14 + Math.abs(Math.sin(s.phase * 1.7 + u * 11.0 - t * 0.4)) * 0.30;
        return feet().add(axis.scale(along)).add(lateral.scale(off)).add(0, hop, 0);
    }

    private Vec3 wrapPoint(Strand s, double k, float t) {
        double u = wrapFraction(s, k);
        // Spans turns full circles from wrap start to strand end, and the t term keeps the spiral
        // slowly rotating.
        double a = s.phase + s.spin * (u * s.turns * Math.PI * 2 + t * 0.05);
        double r = wrapRadius(t) * (1.0 + s.radial);
        // The spiral climbs from 0.25 above the floor to 0.25 + 0.92*bodyH.
        double y = groundY + 0.25 + u * (bodyH * 0.92);
        return new Vec3(targetCenter.x + Math.cos(a) * r, y,
                targetCenter.z + Math.sin(a) * r);
    }

    private float bindReveal(int i, float t) {
        // Each band fades in over 4 ticks; band 4 starts at tick 32 and is full at tick 36.
        return Math.min(1f, Math.max(0f, (t - BIND_START - i * BIND_STEP) / 4f));
    }

    /** Closed loop of one dark binding band around the target. */
    private Vec3[] bindPath(int i, float t) {
        Vec3[] pts = new Vec3[BIND_POINTS];
        double r = wrapRadius(t) * 1.02;
        // Spaces the bands evenly: band i sits at the middle of the i-th fifth of 0.92*bodyH,
        // lifted by 0.45.
        double y = groundY + 0.45 + ((i + 0.5) / BINDINGS) * (bodyH * 0.92);
        // Even and odd bands rotate in opposite directions, and each starts at its own angle
        // offset.
        double turn = t * 0.02 * (i % 2 == 0 ? 1 : -1) + i * 0.7;
        for (int m = 0; m < BIND_POINTS; m++) {
            // Dividing by BIND_POINTS-1 makes the last point land on the first point's angle,
            // which closes the loop.
            double a = turn + (Math.PI * 2 / (BIND_POINTS - 1)) * m;
            double sag = Math.sin(a * 3 + i) * 0.08 * r;
            pts[m] = new Vec3(targetCenter.x + Math.cos(a) * r,
                    y + sag, targetCenter.z + Math.sin(a) * r);
        }
        return pts;
    }

    private Vec3[] strandPath(Strand s, float t, float rev) {
        // The point count scales with reveal but never drops below 3; for example, rev 0.5 gives 6
        // points at k 0, 0.1 ... 0.5.
        int n = Math.max(3, (int) Math.ceil(STRAND_POINTS * rev));
        Vec3[] pts = new Vec3[n];
        for (int m = 0; m < n; m++) {
            // k stops at rev, so a growing reveal extends the tip first and a shrinking reveal
            // retracts the wrapped end first.
            double k = rev * m / (double) (n - 1);
            pts[m] = strandPoint(s, k, t);
        }
        return pts;
    }

    /** A vertical seam curve over the shell surface, for silk seam-glow. */
    private Vec3[] seamPath(int i, float t, float rMul) {
        Vec3[] pts = new Vec3[SEAM_POINTS];
        // rMul lets the dark seams (1.02) and the light bloom (1.15) follow the same curve at
        // different radii.
        float r = shellRadius(t) * rMul;
        double top = cocoonTop(t) - 0.4;
        for (int m = 0; m < SEAM_POINTS; m++) {
            double u = m / (double) (SEAM_POINTS - 1);
            // Places three seams 120 degrees apart; each winds 1.1 turns from bottom to top and
            // drifts slowly with t.
            double a = (Math.PI * 2 / SEAMS) * i + u * Math.PI * 2.2 + t * 0.03;
            // Pinches each seam to 75% of the radius at both ends and full radius at mid-height.
            double bulge = 0.75 + 0.25 * Math.sin(u * Math.PI);
            pts[m] = new Vec3(targetCenter.x + Math.cos(a) * r * bulge,
                    groundY + 0.25 + u * (top - groundY - 0.25),
                    targetCenter.z + Math.sin(a) * r * bulge);
        }
        return pts;
    }

    @Override
    protected void onTick() {
        // The decay runs before any pulse below resets the value, so a pulse tick still sees full
        // strength. At 0.84 per tick the flash drops below renderSqueeze's 0.03 cutoff after about
        // 21 ticks.
        clampGlow *= 0.84f;

        if (age == 1) {
            // Passes the final squeeze tick, 46.
            channelSelf(SQUEEZE_PULSES[2]);
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 1f, 0.45f);
            sound(source, SoundEvents.MOSS_BREAK, 1f, 0.40f);
            sound(feet(), SoundEvents.PHANTOM_SWOOP, 0.7f, 0.40f);
            traumaNear(0.15f, 30);
        }

        // ---- 1..14: strands pour out, moss motes underfoot
        if (age > 1 && age <= POUR_END) {
            gatherSelf(0.7f);
            if (age % 2 == 0) {
                sound(crawlFront(age), SoundEvents.VINE_STEP, 0.6f, 0.45f + rnd.nextFloat() * 0.12f);
            }
            if (age % 5 == 0) sound(crawlFront(age), SoundEvents.MOSS_BREAK, 0.6f, 0.35f);
            for (int i = 0; i < 3; i++) {
                Strand s = strands.get(rnd.nextInt(STRANDS));
                // Samples the back half of the current pour: reveal times a factor between 0.5 and
                // 1.
                Vec3 at = groundPoint(s, Math.min(1.0, reveal(age)) * (0.5 + rnd.nextDouble() * 0.5), age);
                puff(at, new Vec3(0, 0.025, 0).add(jitter(0.02)), 20 + rnd.nextInt(10),
                        0.40f, 0.04f, MURK, 0.30f);
                mote(at.add(0, 0.10, 0), jitter(0.03), 10 + rnd.nextInt(6),
                        0.06f, SHEEN, VIOLET, 0.002f, 0.95f);
            }
        }

        // ---- end of the pour
        if (age == POUR_END) {
            sound(ground(), SoundEvents.SOUL_SAND_STEP, 0.9f, 0.35f);
            sound(ground(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.55f, 0.55f);
            sound(ground(), SoundEvents.MOSS_BREAK, 0.8f, 0.5f);
            traumaNear(0.18f, 30);
        }

        // ---- 14..36: traps while the strands weave, then press the wrap shell
        if (age > POUR_END && age < SHELL_CLOSED) {
            // Holds the target at strength 0.5 over ticks 15..35; the squeeze and drowse windows
            // use 1.0 and 0.25, and the three windows do not overlap.
            pressTarget(0.5f);
            if (age % 3 == 0) sound(targetCenter, SoundEvents.VINE_STEP, 0.55f,
                    0.5f + rnd.nextFloat() * 0.2f);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                float r = wrapRadius(age);
                Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r,
                        groundY + rnd.nextDouble() * bodyH,
                        targetCenter.z + Math.sin(a) * r);
                mote(at, new Vec3(0, 0.05, 0).add(jitter(0.02)), 12,
                        0.06f, VIOLET, SHEEN, 0f, 0.95f);
            }
            // Fires at tick 34, two ticks before the shell closes.
            if (age == SHELL_CLOSED - 2) {
                sound(targetCenter, SoundEvents.MOSS_BREAK, 1f, 0.30f);
                sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.9f, 0.4f);
                traumaNear(0.25f, 32);
                for (int i = 0; i < 20; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // Places twenty puffs in a ring at the shell's foot and pushes them outward
                    // and slightly up.
                    puff(new Vec3(targetCenter.x, groundY + 0.15, targetCenter.z)
                                    .add(out.scale(shellRadius(age))),
                            out.scale(0.05).add(0, 0.03, 0), 24 + rnd.nextInt(10),
                            0.45f, 0.05f, MURK, 0.34f);
                }
            }
        }

        // ---- 36..48: the silk clamps, three escalating rattles of the trapped body
        for (int i = 0; i < SQUEEZE_PULSES.length; i++) {
            // Only one pulse tick can equal age, so at most one burst runs per tick.
            if (age != SQUEEZE_PULSES[i]) continue;
            // Restarts the flash at full strength; between pulses four ticks apart it has only
            // decayed to about 0.50.
            clampGlow = 1f;
            pulseIndex = i;
            boolean last = i == SQUEEZE_PULSES.length - 1;
            // Only the last pulse uses the WOOZY reaction and the heavier power of 1.3.
            strikeTarget(SQUEEZE_POWER[i], last ? React.WOOZY : React.SNAP);
            traumaNear(last ? 0.60f : 0.22f, last ? 38 : 28);
            sound(targetCenter, SoundEvents.SLIME_SQUISH, last ? 1f : 0.8f, last ? 0.35f : 0.5f);
            sound(targetCenter, SoundEvents.MOSS_BREAK, 0.9f, last ? 0.30f : 0.45f);
            if (last) {
                sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.35f);
                sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.5f);
                sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.5f);
            } else {
                sound(targetCenter, SoundEvents.PLAYER_ATTACK_STRONG, 0.6f, 0.45f);
            }
            int burst = last ? 34 : 14;
            for (int k = 0; k < burst; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The upward bias of 0.25..0.5 before normalizing tilts the motes roughly 14 to 27
                // degrees above horizontal.
                Vec3 out = new Vec3(Math.cos(a), 0.25 + rnd.nextDouble() * 0.5, Math.sin(a)).normalize();
                mote(new Vec3(targetCenter.x, groundY + 0.4 + rnd.nextDouble() * bodyH * 0.8,
                                targetCenter.z).add(out.scale(shellRadius(age) * 0.9)),
                        out.scale(0.12 + rnd.nextDouble() * 0.20), 16 + rnd.nextInt(10),
                        0.07f, rnd.nextInt(3) == 0 ? LAVENDER : VIOLET, SHEEN, 0.008f, 0.95f);
            }
        }

        // ---- the grip holds through the squeeze
        if (age >= SQUEEZE_START && age < DROWSE_START) {
            // Holds the target at full strength during ticks 36..47.
            pressTarget(1.0f);
        }

        // ---- 48..84: rings climb; the silk unravels and the shell fades
        if (age == DROWSE_START) {
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.7f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.5f);
        }
        if (age >= DROWSE_START && age < DROWSE_END) {
            pressTarget(0.25f);
            // Adds a ring at ticks 48, 54, 60, 66, 72 and 78; with 24-tick lives, at most five are
            // alive at once.
            if ((age - DROWSE_START) % RING_EVERY == 0 && rings.size() < MAX_RINGS) {
                rings.add(age);
                sound(new Vec3(targetCenter.x, cocoonTop(age), targetCenter.z),
                        SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.55f + rnd.nextFloat() * 0.15f);
            }
            if (age % 14 == 0) sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 0.6f, 0.45f);
            if (age % 3 == 0) {
                mote(new Vec3(targetCenter.x, cocoonTop(age), targetCenter.z)
                                .add(jitter(shellRadius(age) * 0.6)),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)),
                        22 + rnd.nextInt(10), 0.055f, LAVENDER, VIOLET, -0.002f, 0.97f);
            }
            // From unravelAt, every other tick puts a puff near the retracting tip of a random
            // strand.
            if (age >= unravelAt && age % 2 == 0) {
                Strand s = strands.get(rnd.nextInt(STRANDS));
                // The 0.05 floor keeps a valid sample point once reveal has reached 0.
                Vec3 at = strandPoint(s, Math.max(0.05, reveal(age)) * 0.95, age);
                puff(at, new Vec3(0, 0.02, 0), 18 + rnd.nextInt(8),
                        0.35f, 0.03f, MURK, 0.24f);
            }
        }
        // Runs every tick, outside the drowse window, so rings still expire after DROWSE_END; a
        // ring is dropped once it is more than 24 ticks old.
        rings.removeIf(born -> age - born > RING_LIFE);
    }

    private Vec3 crawlFront(float t) {
        // Marks the leading edge at runLength*reveal along the axis, 0.2 up; it advances during
        // the pour and falls back during the unravel.
        return feet().add(axis.scale(runLength * Math.min(1f, reveal(t))))
                .add(0, 0.20, 0);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rev = reveal(t);
        // Strand and band glow stop once the effect is dying or fully retracted, while the seam,
        // squeeze and drowse passes below keep drawing.
        if (rev > 0.02f && !dying) {
            for (Strand s : strands) {
                Vec3[] pts = strandPath(s, t, rev);
                // Ribbons at 1.7x and 0.8x the strand width are wider than the dark strands in
                // renderDark, which forms a halo.
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        s.width * 1.7f, s.width * 0.8f, SHEEN, VIOLET, 0.55f * fade, 0.80f * fade);
            }
            renderBindLight(buffer, cam, camLeft, camUp, t);
        }
        renderSeamBloom(buffer, cam, camLeft, camUp, t);
        renderSqueeze(buffer, cam, camLeft, camUp, t);
        renderDrowse(buffer, cam, t);
    }

    private void renderBindLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < BIND_START) return;
        // Uses the same band width as renderBindings, widened here to 2.1x for the glow.
        float w = (float) Math.max(0.18, bodyW * 0.09);
        for (int i = 0; i < BINDINGS; i++) {
            float k = bindReveal(i, t);
            if (k <= 0.02f) continue;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, bindPath(i, t),
                    w * 2.1f, w * 2.1f, SHEEN, VIOLET, 0.50f * k * fade, 0.70f * k * fade);
        }
    }

    private void renderSeamBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float s = shellAlpha(t);
        if (s <= 0.02f) return;
        // Seam glow rises from 0.45 to 1.0 as tighten climbs, then is scaled by shell alpha and
        // fade.
        float glow = (0.45f + 0.55f * tighten(t)) * s * fade;
        for (int i = 0; i < SEAMS; i++) {
            // A radius factor of 1.15 places the bloom just outside the dark seams at 1.02.
            Vec3[] pts = seamPath(i, t, 1.15f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.42f, 0.20f,
                    VIOLET, LAVENDER, 0.6f * glow, 0.4f * glow);
        }
        // glow ring on the ground under the shell
        FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.06, targetCenter.z,
                shellRadius(t) * 1.25f, 0.5f, SHEEN, 0.4f * s * fade, 36);
    }

    private void renderSqueeze(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (clampGlow <= 0.03f) return;
        boolean last = pulseIndex == SQUEEZE_PULSES.length - 1;
        Vec3 waist = new Vec3(targetCenter.x, groundY + bodyH * 0.5, targetCenter.z);
        // spread is 0 on a pulse tick and rises toward 1 as clampGlow decays. For example,
        // clampGlow 0.5 puts the waist ring at 3.6 shell radii after the last pulse, against 2.2
        // for earlier ones.
        float spread = 1f - clampGlow;
        // compression ring around the waist, spreading as the pulse fades
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, waist,
                shellRadius(t) * (1.1f + spread * (last ? 5.0f : 2.2f)), last ? 0.4f : 0.22f,
                VIOLET, 0.7f * clampGlow * fade, 34);
        // ground ring, pushed wider on the last pulse
        FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.08, targetCenter.z,
                shellRadius(t) * (1.2f + spread * (last ? 6.0f : 2.5f)), 0.55f,
                SHEEN, 0.55f * clampGlow * fade, 40);
        if (last) {
            float bulge = shellRadius(t) * (1.0f + 2.2f * spread);
            float seat = shellRadius(t) * 1.05f;
            // A single point array is refilled for each loop just before that loop's ribbon call.
            Vec3[] pts = new Vec3[LOOP_POINTS];
            for (int i = 0; i < SQUEEZE_LOOPS; i++) {
                double a0 = (Math.PI * 2 / SQUEEZE_LOOPS) * i + t * 0.02;
                for (int m = 0; m < LOOP_POINTS; m++) {
                    double u = m / (double) (LOOP_POINTS - 1);
                    // Each loop spans 1.15 radians around its base angle, and the six base angles
                    // are 60 degrees apart.
                    double a = a0 + (u - 0.5) * 1.15;
                    // Loop ends sit at seat radius and the middle swells to bulge, which grows
                    // from 1.0 to 3.2 shell radii as spread goes to 1.
                    double out = seat + (bulge - seat) * Math.sin(u * Math.PI);
                    pts[m] = new Vec3(waist.x + Math.cos(a) * out,
                            waist.y + (u - 0.5) * bodyH * 0.55 * (1.0 + spread),
                            waist.z + Math.sin(a) * out);
                }
                // Loop width and alpha shrink with clampGlow.
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        (float) Math.max(0.12, bodyW * 0.10) * clampGlow, 0.04f,
                        VIOLET, LAVENDER, 0.85f * clampGlow * fade, 0.25f * clampGlow * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                    waist.x, waist.y, waist.z, 0.28f * clampGlow, 0.09f, 6,
                    VIOLET, LAVENDER, 0.28f * clampGlow * fade, t * 0.2f);
        }
    }

    private void renderDrowse(VertexConsumer buffer, Vec3 cam, float t) {
        for (int born : rings) {
            // Computes the ring's age as a 0..1 fraction; the check skips rings that are not yet
            // born at this t or already past their life.
            float life = (t - born) / (float) RING_LIFE;
            if (life < 0 || life > 1) continue;
            // Rings rise 1.4 body heights above the cocoon top over their life.
            double y = cocoonTop(t) + 0.30 + life * bodyH * 1.4;
            // Radius grows from 0.55 to 1.85 shell radii.
            float r = shellRadius(t) * (0.55f + life * 1.30f);
            // Alpha is 0 at birth and at death and peaks at 0.6 mid-life.
            float alpha = (float) Math.sin(life * Math.PI) * 0.6f * fade;
            FxGeometry.ring(buffer, cam, targetCenter.x, y, targetCenter.z, r,
                    0.28f + life * 0.30f, VIOLET, alpha, 18);
            // Adds an inner ring 0.12 higher at 78% of the radius.
            FxGeometry.ring(buffer, cam, targetCenter.x, y + 0.12, targetCenter.z, r * 0.78f,
                    0.12f, LAVENDER, alpha * 0.7f, 14);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return; // the dark layer drops out while dying; only light lingers
        float rev = reveal(t);
        if (rev > 0.02f) {
            for (Strand s : strands) {
                Vec3[] pts = strandPath(s, t, rev);
                // Draws each strand as a wide dark ribbon with a violet core ribbon at 35% width
                // over it.
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, s.width, s.width * 0.45f,
                        HAIR, HAIR_LIT, 0.94f * fade, 0.86f * fade);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, s.width * 0.35f, s.width * 0.15f,
                        VIOLET, LAVENDER, 0.85f * fade, 0.85f * fade);
            }
            renderBindings(fog, cam, camLeft, camUp, t);
        }
        float s = shellAlpha(t);
        if (s > 0.02f) {
            // Draws the shell first, then the seams over it.
            cocoon(fog, cam, t, shellRadius(t), 0.93f * s * fade);
            renderSeams(fog, cam, camLeft, camUp, t, s);
        }
    }

    private void renderBindings(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < BIND_START) return;
        // Bands are at least 0.18 wide and grow at 9% of bodyW for larger targets.
        float w = (float) Math.max(0.18, bodyW * 0.09);
        for (int i = 0; i < BINDINGS; i++) {
            float k = bindReveal(i, t);
            if (k <= 0.02f) continue;
            Vec3[] pts = bindPath(i, t);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w, w,
                    HAIR, HAIR_LIT, 0.92f * k * fade, 0.86f * k * fade);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w * 0.32f, w * 0.32f,
                    VIOLET, LAVENDER, 0.80f * k * fade, 0.80f * k * fade);
        }
    }

    private void renderSeams(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float s) {
        float glow = (0.45f + 0.55f * tighten(t)) * s * fade;
        for (int i = 0; i < SEAMS; i++) {
            Vec3[] pts = seamPath(i, t, 1.02f);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.30f, 0.14f,
                    VIOLET, LAVENDER, 0.85f * glow, 0.85f * glow);
        }
    }

    /** The silk shell, a capped cylinder around the target, fading out once
     *  the camera gets inside it. */
    private void cocoon(VertexConsumer fog, Vec3 cam, float t, float r, float alpha) {
        Vec3 heart = new Vec3(targetCenter.x, groundY + bodyH * 0.5, targetCenter.z);
        // outside is 0 with the camera within 0.95r of the body centre and 1 beyond 1.3r; with r
        // 0.6 the shell fades between 0.57 and 0.78 blocks.
        float outside = (float) Math.min(1.0, Math.max(0.0,
                (cam.distanceTo(heart) - r * 0.95) / (r * 0.35)));
        alpha *= outside;
        if (alpha <= 0.02f) return;
        Vec3 up = new Vec3(0, 1, 0);
        // Centres the lower hemisphere band r+0.05 above the floor, so its bottom sits 0.05 above
        // the ground.
        Vec3 base = new Vec3(targetCenter.x, groundY + r + 0.05, targetCenter.z);
        // Keeps the cylinder at least 0.6 tall; otherwise the top centre sits 0.55r below
        // cocoonTop, so the 0.86r cap peaks at cocoonTop+0.31r.
        double topY = Math.max(base.y + 0.6, cocoonTop(t) - r * 0.55);
        Vec3 top = new Vec3(targetCenter.x, topY, targetCenter.z);
        FxGeometry.sphereBand(fog, cam, base, up, r, (float) -Math.PI / 2f, 0f,
                3, SHELL_SIDES, SHELL, MURK, alpha, alpha);
        // Tapers from r at the base to 0.86r at the top, matching the radius of the top cap.
        FxGeometry.cylinder(fog, cam, base, top, r, r * 0.86f, SHELL_SIDES, MURK, SHELL, alpha, alpha);
        FxGeometry.sphereBand(fog, cam, top, up, r * 0.86f, 0f, (float) Math.PI / 2f,
                3, SHELL_SIDES, SHELL, MURK, alpha, alpha * 0.9f);
    }

    /**
     * Per-strand shape parameters, set once in buildStrands and read by the path functions.
     */
    private static final class Strand {
        double lane; double wave; double phase; double wrapFrom;
        double turns; int spin; double radial; float width; float delay;
    }
}
