package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * fairy_lock: she draws her own circle; posts spring up at fixed compass marks, the field closes and slams shut.
 */
final class FairyLockFx extends AbstractSelfFx {
    private static final int PINK = 0xFFFF9AD5, HOT = 0xFFFF4FB0, WHITE = 0xFFFFF4FA, CLOUD = 0xFFF2D0E6;

    // --- Nominal beats (ticks): authored at a 50-tick standard duration.
    private static final int NOMINAL = 50;
    private static final int TURN_N = 8;     // she turns + the wind begins
    private static final int CAST_N = 10;    // the first mark goes DOWN
    private static final int MARK_STEP_N = 1;// one mark every tick
    private static final int STAND_N = 27;   // the pillars first rise
    private static final int STAND_RISE_N = 6;
    private static final int BOLT_N = 37;    // the field slams shut
    private static final int HANG_N = 45;    // end of the hard-lock hold, then the fade

    // --- Geometry authoring.
    private static final int MARKS = 16;                  // one post at dead-even 22.5 degree steps
    private static final double RING_OUT = 3.4;           // ring radius: her half-width plus this many reaches
    private static final double MARK_WANDER = 0.30;       // +- fraction of nominal arc spacing - "just a bit"
    private static final double POST_TALL = 1.15;         // tip height as multiple of her reach
    private static final double POST_THICK = 0.055;       // relative post thickness (x reach)
    private static final float STAND_SPREAD = 0.34F;      // raise lag = +that fraction of the stand window
    private static final double MARK_WIDE = 0.55;         // sealer width: this fraction of the ARC spacing between neighbours
    private static final int POST_SIDES = 7;              // capsule facets: low count = chamfered sticks
    private static final int TURN_SEGS = 24;
    private static final int MARK_SEGS = 14;
    private static final double NOTCH_RATE = 0.30;        // marks the strike passes per tick

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // --- Per-mark state: the laid ground graph.
    private final Vec3[] foot = new Vec3[MARKS];          // ground anchor per mark; null until laid
    private final int[] laidAt = new int[MARKS];
    private final float[] standLag = new float[MARKS];    // material kinematics: no two posts spring up as one
    private final double[] hum = new double[MARKS];       // lock hum phase per post

    // --- Resolved beats (nominal scaled to the actual duration).
    private final int turnEnd, castStart, markStep, standTick, boltTick, hangTick;
    private final float standRise;

    // --- Burst state.
    private float boltFlash;
    private float turnSpin;

    FairyLockFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Beats are resolved in order, and each one is clamped against the previous beat and the
        // tail of the duration. At the nominal 50 ticks this yields turnEnd 8, castStart 10,
        // markStep 1, standTick 27, standRise 6, boltTick 37 and hangTick 45, so the authored
        // numbers come back unchanged.
        turnEnd = Math.max(2, Math.min(beat(TURN_N), duration / 5));
        castStart = Math.max(turnEnd + 1, Math.min(beat(CAST_N), duration / 4));
        // Mark cadence: SPREAD through the silent mid-spell, never compressed to nothing in short casts.
        int room = Math.max(MARKS, duration - castStart - 14);
        markStep = Math.max(1, Math.min(beat(MARK_STEP_N), room / MARKS));
        int laid = castStart + markStep * MARKS;   // the cage is GROUNDED before it ever lifts
        // The duration - 8 cap wins in very short casts and can put standTick before the last mark
        // lands. Unlaid marks simply report zero stand until they are laid.
        standTick = Math.min(duration - 8, Math.max(laid, beat(STAND_N)));
        // A negative tail (duration - standTick - 4) is lifted to the 2-tick floor, so the rise
        // never divides by zero in stood().
        standRise = Math.max(2, Math.min(beat(STAND_RISE_N), duration - standTick - 4));
        // The bolt waits for a post with zero lag to finish rising, but never runs past duration -
        // 4.
        boltTick = Math.min(duration - 4, Math.max(standTick + Math.round(standRise), beat(BOLT_N)));
        hangTick = Math.min(duration - 1, Math.max(boltTick + 2, beat(HANG_N)));

        for (int i = 0; i < MARKS; i++) {
            standLag[i] = (float) (rnd.nextDouble() * STAND_SPREAD);
            hum[i] = rnd.nextDouble() * Math.PI * 2;
        }
    }

    /**
     * Nominal beats are authored against 50 ticks and scaled linearly, never below tick 1. The
     * product is taken in int before the float divide. At duration 100, beat(8) is 16; at duration
     * 25, beat(37) is round(18.5), which is 19.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ============================ Shared geometry helpers ============================

    private static float clamp01(float t) {
        return t < 0 ? 0 : Math.min(1, t);
    }

    private static float ease(float t) {
        t = clamp01(t);
        return t * t * (3 - 2 * t);
    }

    // The world frame (her shell, ground, radii) is cached into memo* fields once per tick and once
    // per rendered frame. Everything below reads those.
    private AABB memoShell;
    private double memoReach, memoRadius;
    private Vec3 memoGround;
    private float memoT = Float.NaN;

    private void frameAt(float t) {
        // Ticks pass integer ages and renders pass fractional partial ticks, so the cache is keyed
        // on the exact t. Alternating between the two recomputes the frame.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        memoShell = posed != null ? posed : body();
        // The reach is the largest box side, floored at 0.1 so a degenerate box still gives posts
        // a height and a ring a radius.
        memoReach = Math.max(0.1, Math.max(memoShell.getYsize(), Math.max(memoShell.getXsize(), memoShell.getZsize())));
        // Ring radius is half the wider footprint plus 3.4 reaches. A 0.6-wide, 1.8-tall shell
        // gives 0.3 + 6.12 = 6.42.
        memoRadius = Math.max(memoShell.getXsize(), memoShell.getZsize()) * 0.5 + memoReach * RING_OUT;
        memoGround = casterGround();
    }

    private AABB shell() { if (memoShell == null) frameAt(age); return memoShell; }

    // ============================ The laid marks (materialize from castStart) ============================

    /** Radius around her shell at height fraction a: widest mid-body, never below a small minimum. */
    private double flank(double a) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The sine profile scales the half-width from 0.62 at feet and crown to 1.0 at mid-body,
        // widened 5%, with a floor of 0.08.
        return Math.max(0.08, wide * (0.62 + 0.38 * Math.sin(Math.PI * clamp01((float) a))) * 1.05);
    }

    private int markTick(int i) {
        return castStart + i * markStep;
    }

    /** Fixed GROUND point for mark i: compass angle by INDEX, ring radius with a little wander. */
    private void layMark(int i) {
        double a = Math.PI * 2 * i / (double) MARKS;
        // Arc spacing between neighbours at the ring radius. At radius 6.42 it is about 2.52, so
        // wander stays within about ±0.76.
        double arc = Math.PI * 2 * memoRadius / MARKS;
        double wander = (rnd.nextDouble() - 0.5) * 2.0 * arc * MARK_WANDER;
        double r = memoRadius + wander;
        double x = memoGround.x + Math.cos(a) * r;
        double z = memoGround.z + Math.sin(a) * r;
        // The foot is snapped to the ground under the wandered point and lifted 0.03, then frozen.
        // Later frames never re-lay it, even if she moves.
        foot[i] = groundAt(x, z).add(0, 0.03, 0);
        // laidAt records the real age, which is the moment the mark starts its 4-tick stroke-in in
        // drawMarks.
        laidAt[i] = age;
    }

    // ============================ Pillar kinematics ============================

    /** Radius of each sealer bead: a fraction of the gap to the next mark. */
    private float markRadius() {
        // The sealer bead spans 55% of the arc between neighbours, scaled with the effect.
        return (float) (Math.PI * 2 * memoRadius / MARKS * MARK_WIDE) * scale;
    }

    /** 0..1 stand-up of mark i at this (fractional) tick - spring lag applied. */
    private float stood(int i, float t) {
        if (foot[i] == null || t < standTick) return 0;
        // The lag is subtracted and the rest is stretched by 1 / (1 - STAND_SPREAD). Even the
        // latest post (lag 0.34) still reaches full height exactly at standTick + standRise: (1 -
        // 0.34) / 0.66 = 1.
        return ease(((t - standTick) / standRise - standLag[i]) / (1f - STAND_SPREAD));
    }

    private float held(float t) {
        // Full strength until hangTick, then a linear fade over the remaining ticks, never shorter
        // than 4 ticks.
        return t < hangTick ? 1f : clamp01(1f - (t - hangTick) / Math.max(4f, duration - hangTick));
    }

    /** Post tip world position: grounded anchor + reach-relative height, with a felt lock hum. */
    private Vec3 postTop(int i, float t) {
        Vec3 f = foot[i];
        // An unlaid post collapses to the ground centre. Callers skip unlaid marks before using
        // it.
        if (f == null) return memoGround;           // not laid yet
        // The hum only starts at the bolt, a ±4.5% height sway with each post on its own phase.
        double breathe = t >= boltTick ? 1.0 + 0.045 * Math.sin(t * 0.22 + hum[i]) : 1.0;
        double h = memoReach * POST_TALL * stood(i, t) * held(t) * breathe;
        return f.add(0, h, 0);
    }

    private double notch(float t) {
        // The result is negative before the bolt, but it is only read once t >= boltTick. At 0.30
        // marks per tick the strike needs about 53 ticks to lap all 16 posts.
        return (t - boltTick) * NOTCH_RATE;         // the strike crawls the circle
    }

    // ============================ Tick: sparks AROUND the laid points ============================

    @Override
    protected void onTick() {
        frameAt(age);
        if (age == 1) {
            channelSelf(duration - 8f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.46f, 1.35f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.6f);
        }

        // She TURNS - a single tidy arc of her own wind.
        if (age <= turnEnd) {
            turnSpin += 0.16f;
            for (int k = 0; k < 2; k++) {
                Vec3 at = onBody();
                Vec3 inward = new Vec3(shell().getCenter().x - at.x, 0, shell().getCenter().z - at.z);
                Vec3 pull = inward.lengthSqr() > 1e-6 ? inward.normalize().scale(0.022) : Vec3.ZERO;
                mote(at, pull.add(0, 0.012 + rnd.nextDouble() * 0.01, 0).add(jitter(0.008)),
                        12 + rnd.nextInt(6), 0.04f * scale, CLOUD, PINK, -0.001f, 0.955f);
            }
            if (age % 3 == 0) sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.13f, 1.25f + age * 0.05f);
        }

        // The laid marks: each pulses ONCE as it lands, sweeping around the ring.
        for (int i = 0; i < MARKS; i++) {
            // The null check means each mark is laid, and its random wander drawn, only once. A
            // mark whose tick falls past the end of the cast is never laid.
            if (age == markTick(i) && foot[i] == null) {
                layMark(i);
                Vec3 at = foot[i];
                sound(at, SoundEvents.MOSS_PLACE, 0.19f, 1.05f + i * 0.035f);
                if (i % 4 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.35f + i * 0.03f);
                for (int k = 0; k < 3; k++) {             // fresh frost rises a little and drifts away
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(at.add(out.scale(markRadius() * rnd.nextDouble())).add(0, 0.04, 0),
                            out.scale(0.008).add(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                            14 + rnd.nextInt(8), 0.038f * scale, PINK, WHITE, -0.0016f, 0.96f);
                }
            }
        }
        // Pillars springing up off their own marks - audible as a soft CHAIN at each lift.
        for (int i = 0; i < MARKS; i++) {
            if (foot[i] == null) continue;
            // Same onset as stood(): lag × standRise past standTick, rounded to the tick on which
            // the chain sound plays.
            int up = standTick + Math.round(standLag[i] * standRise);
            if (age == up) sound(foot[i], SoundEvents.CHAIN_PLACE, 0.22f, 1.25f + i * 0.028f);
        }

        // Lock hum: glints climbing the risen posts, sparse.
        if (age > standTick && age < boltTick) {
            for (int k = 0; k < 2; k++) {
                int i = rnd.nextInt(MARKS);
                // Posts under 20% risen are skipped so glints don't spawn at ground level.
                if (foot[i] == null || stood(i, age) < 0.2f) continue;
                Vec3 at = foot[i].add(0, memoReach * POST_TALL * rnd.nextDouble() * stood(i, age), 0);
                mote(at.add(jitter(memoReach * 0.02)), new Vec3(0, 0.04 + rnd.nextDouble() * 0.025, 0).add(jitter(0.006)),
                        12 + rnd.nextInt(8), 0.036f * scale, WHITE, PINK, -0.0018f, 0.965f);
            }
        }

        // BOLT: every post CRACKS at once - frost bursts off the tips, fog puffs outward at the base.
        if (age == boltTick) {
            boltFlash = 1f;
            sound(memoGround, SoundEvents.IRON_DOOR_CLOSE, 0.7f, 0.95f);
            sound(memoGround, SoundEvents.NOTE_BLOCK_BELL.value(), 0.52f, 0.82f);
            sound(memoGround, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.44f, 1.15f);
            traumaNear(0.09f, 22);
            for (int i = 0; i < MARKS; i++) {
                if (foot[i] == null) continue;
                Vec3 top = postTop(i, age);
                for (int k = 0; k < 3; k++) {
                    mote(top.add(jitter(memoReach * 0.05)), jitter(0.045).add(0, 0.02, 0),
                            14 + rnd.nextInt(8), 0.046f * scale, WHITE, HOT, -0.0012f, 0.95f);
                }
                Vec3 out = new Vec3(foot[i].x - memoGround.x, 0, foot[i].z - memoGround.z);
                // A foot exactly at the centre has no outward direction, so the puff falls back to
                // +X instead of normalizing a zero vector.
                Vec3 kick = out.lengthSqr() > 1e-6 ? out.normalize() : new Vec3(1, 0, 0);
                puff(foot[i].add(0, 0.05, 0), kick.scale(0.035 + rnd.nextDouble() * 0.02).add(0, 0.045, 0),
                        16 + rnd.nextInt(8), (float) (memoReach * 0.16), 0.01f, CLOUD, 0.28f, 0.0042f, 0.93f);
            }
        }

        // Lock hold: a chime every few ticks while it holds, glints off a random post tip.
        if (age > boltTick && age <= hangTick) {
            if (age % 6 == 0) sound(memoGround, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.16f, 1.45f);
            int i = rnd.nextInt(MARKS);
            if (foot[i] != null) {
                Vec3 at = postTop(i, age);
                mote(at.add(jitter(memoReach * 0.04)), new Vec3(0, 0.028 + rnd.nextDouble() * 0.018, 0)
                        .add(jitter(0.008)), 14 + rnd.nextInt(8), 0.034f * scale, PINK, WHITE, -0.0014f, 0.968f);
            }
        }

        if (age == hangTick) {
            sound(memoGround, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.3f, 1.05f);
            sound(memoGround, SoundEvents.SNOW_STEP, 0.2f, 0.95f);
        }
        // The flash decays 14% per tick after the bolt. It drops below the 0.04 flash-ring cutoff
        // about 22 ticks later.
        boltFlash *= 0.86f;
    }

    // ============================ Render ============================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        drawTurn(buffer, cam, t);
        drawMarks(buffer, cam, t);
        drawPosts(buffer, cam, camLeft, camUp, t);
        drawBand(buffer, cam, camLeft, camUp, t);
    }

    /** The turn: one tidy hero ring swinging into place as she turns, with a short crescent riding it. */
    private void drawTurn(VertexConsumer buffer, Vec3 cam, float t) {
        if (t > turnEnd + 4) return;
        float k = clamp01(t / Math.max(1, turnEnd));
        // After turnEnd the alpha falls by 65% over 4 ticks. Past turnEnd + 4 nothing is drawn.
        float alpha = (1f - 0.65f * clamp01((t - turnEnd) / 4f)) * 0.55f * fade;
        if (alpha <= 0.02f) return;
        AABB b = shell();
        double u = 0.30 + 0.22 * ease(k);                       // the turn CLIMBS her body
        double y = b.minY + b.getYsize() * u;
        // The ring starts at 2.6× the flank radius and tightens to 1.05× as the turn eases in.
        double r = flank(u) * (2.6 - 1.55 * ease(k));           // the ring of power drawing in onto her
        FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                (float) r, 0.075f * scale, WHITE, alpha, TURN_SEGS);
        FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                (float) (r * 1.1), 0.03f * scale, PINK, alpha * 0.6f, TURN_SEGS);
        double from = turnSpin;
        FxGeometry.ringArcDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                (float) r, 0.11f * scale, from, from + 0.9, HOT, alpha * 0.85f, 6);   // a swift short comet-crescent
    }

    /** The marks: glowing rings at the laid GROUND points - the circle drawing itself. */
    private void drawMarks(VertexConsumer buffer, Vec3 cam, float t) {
        float out = held(t);
        float r0 = markRadius();
        for (int i = 0; i < MARKS; i++) {
            Vec3 f = foot[i];
            if (f == null) continue;
            // Each mark strokes in over the 4 ticks after it was laid, independent of the global
            // fade.
            float in = ease((t - laidAt[i]) / 4f);           // STROKE IN: a glowing mark curls itself into visibility
            float alpha = in * (0.24f + 0.34f * out) * fade;
            if (alpha <= 0.02f) continue;
            float lit = boltFlash * 0.5f;
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.02, f.z,
                    r0 * (0.55f + 0.45f * in + lit * 0.4f), r0 * 0.34f,
                    FxGeometry.lerpColor(PINK, WHITE, lit), alpha, MARK_SEGS);
        }
    }

    /** The standing cage: rising capsules + a bright core line + glowing caps. */
    private void drawPosts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float w = (float) (memoReach * POST_THICK) * scale;
        double lead = notch(t);
        for (int i = 0; i < MARKS; i++) {
            Vec3 f = foot[i];
            if (f == null) continue;
            float up = stood(i, t);
            if (up <= 0.03f) continue;
            Vec3 top = postTop(i, t);
            // Strike heat exists only after the bolt. Before it, posts are drawn plain pink.
            float hot = t >= boltTick ? litAt(i, lead) : 0f;
            float alpha = (0.42f + 0.30f * boltFlash + 0.26f * hot) * up * held(t) * fade;
            if (alpha <= 0.02f) continue;
            FxGeometry.cylinder(buffer, cam, f, top, w * (1f + hot * 0.5f), w * 0.55f, POST_SIDES,
                    FxGeometry.lerpColor(PINK, HOT, hot), WHITE, alpha, alpha * 0.45f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f, top, w * 0.8f, WHITE, alpha * 0.75f);
            FxGeometry.spark(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                    w * (2.0f + hot * 2.2f), WHITE, PINK, alpha * 0.8f);
        }
    }

    /** Light segments from each post tip to the next, plus a flash-ring at the ground on the strike. */
    private void drawBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < boltTick) return;
        float shut = ease((t - boltTick) / 3f);
        float alpha = (0.36f + 0.40f * boltFlash) * shut * held(t) * fade;
        if (alpha <= 0.02f) return;
        double lead = notch(t);
        float w = (float) (memoReach * 0.045) * scale;
        for (int i = 0; i < MARKS; i++) {
            Vec3 a = foot[i] == null ? null : postTop(i, t);
            // The index wraps so the last post links back to the first and closes the band. A span
            // is skipped until both ends are laid.
            int j = (i + 1) % MARKS;
            Vec3 b = foot[j] == null ? null : postTop(j, t);
            if (a == null || b == null) continue;
            float lit = litAt(i, lead);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * (1f + lit * 0.9f),
                    FxGeometry.lerpColor(PINK, WHITE, lit), alpha * (0.65f + 0.6f * lit));
        }
        if (boltFlash > 0.04f) {                                // the field SPARKS on the strike: one flash-ring at the ground
            Vec3 g = memoGround;
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    (float) (memoRadius * (0.55 + (1f - boltFlash) * 0.55)), (float) (memoReach * 0.12),
                    WHITE, 0.30f * boltFlash * fade, 28);
        }
    }

    /** 1.0 on the struck span (leading posts), fading over ~3 posts. */
    private float litAt(int i, double lead) {
        // The double modulo keeps d in [0, MARKS) even when i - lead is negative. With lead 2.5,
        // post 4 gives d = 1.5 and lights at 0.5, while post 2 wraps to d = 15.5 and stays dark.
        double d = ((i - lead) % MARKS + MARKS) % MARKS;
        return d < 3 ? 1f - (float) d / 3f : 0f;
    }

    /** Only the field itself relieves the dark: fog walls between neighbouring posts. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        if (t < boltTick) return;
        float shut = ease((t - boltTick) / 4f);
        float out = held(t);
        for (int i = 0; i < MARKS; i++) {
            int j = (i + 1) % MARKS;
            Vec3 a = foot[i], b = foot[j];
            if (a == null || b == null) continue;
            // A wall takes the lower of its two posts, so it never stands taller than its shorter
            // neighbour. The 0.92 factor keeps it just under the tips.
            float up = Math.min(stood(i, t), stood(j, t));
            if (up <= 0.05f) continue;
            float alpha = 0.22f * shut * up * out * fade;
            if (alpha <= 0.02f) continue;
            float h = (float) (memoReach * POST_TALL * up * out * 0.92);
            FxGeometry.wall(fog, cam, a, b, h, CLOUD, PINK, alpha, alpha * 0.25f);
        }
    }
}
