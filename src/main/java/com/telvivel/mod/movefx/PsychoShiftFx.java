package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psycho Shift effect: a haze gathers over the caster, is packed into a knot
 * ahead of the caster's mouth, travels along a bowed thread to the impact point
 * and sinks into the target, leaving the haze on the target instead.
 */
final class PsychoShiftFx extends AbstractMoveFx {

    // -------------------------------------------------------------- palette
    private static final int MAGENTA     = 0xFFE23BC8;
    private static final int VIOLET      = 0xFF8A5CFF;
    private static final int PALE        = 0xFFFFC2F0;
    private static final int WHITE       = 0xFFFFF0FB;
    private static final int AIL         = 0xFF7A6B86;
    private static final int AIL_DEEP    = 0xFF39303F;

    // ---------------------------------------------------- beat endpoints (n48)
    private static final int NOMINAL = 48;
    private static final int FILM_END  = 10;   // caster haze peaks
    private static final int DRAW_END  = 18;   // knot packed ahead of the caster
    private static final int CROSS_END = 29;   // knot reaches the mark
    private static final int SINK_END  = 36;
    private static final int END_AT    = 46;
    private final int filmEnd, drawEnd, crossEnd, sinkEnd, endAt;

    // ------------------------------------------------------------ cord shape
    private static final int THREAD_POINTS = 14;    // segments along the thread
    private static final double BOW_OUT    = 2.6;   // sideways bow, in knot radii
    private static final double BOW_RISE   = 1.8;   // and its rise, in knot radii
    private static final double KNOT_R     = 0.17;  // knot radius, fraction of the caster gauge
    private static final int KNOT_SIDES    = 14;
    private static final int HOOPS         = 2;     // rings around the knot
    private static final double KNOT_LUMP  = 0.22;  // knot pulse amount
    private static final int MARK_SEGS     = 20;
    private static final double MARK_LIFT  = 0.04;

    // ------------------------------------------------------------------ state
    private final static Vec3 UP = new Vec3(0, 1, 0);
    /** Caster and target boxes cached for the last sampled time. */
    private float memoT = Float.NaN;
    private AABB memoUser, memoTarget;
    private Vec3 hold;            // anchor ahead of the caster's mouth
    private Vec3 land;            // the impact point

    private Vec3 bowSide = new Vec3(1, 0, 0);  // horizontal axis the bow leans on
    private float sinkFlash;

    private boolean opened, packed, sank;

    PsychoShiftFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        filmEnd  = Math.max(4, beat(FILM_END));
        drawEnd  = Math.max(filmEnd + 4, beat(DRAW_END));
        // Each beat is floored a few ticks past the previous one, so on short durations the phases
        // keep a minimum length and stay in order instead of collapsing onto the same tick.
        crossEnd = Math.max(drawEnd + 5, beat(CROSS_END));
        sinkEnd  = Math.max(crossEnd + 4, beat(SINK_END));
        // endAt is capped at duration - 1 so the closing chime can fire while the effect is alive,
        // but the outer max wins over that cap. On very short durations endAt can therefore reach
        // or pass the duration.
        endAt    = Math.max(sinkEnd + 2, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Scales a beat authored for a 48-tick run to the actual duration, never below tick 1. For
        // example, at duration 24, CROSS_END 29 maps to round(14.5) = 15 (Math.round rounds half
        // up).
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ============================================================= shell
    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Caches the caster box (posed, drawn, or a fallback around the source)
     *  and the target box for time t. */
    private void frameAt(float t) {
        // A NaN memoT never equals anything, so the first call always fills the cache. The
        // memoUser null check forces a refill whenever the caster box is still missing.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        var posed = posedUserBox();
        if (posed != null) memoUser = posed;
        else {
            var caster = userEntity();
            memoUser = caster != null
                ? drawnBox(caster)
                : new AABB(source.subtract(0.6, 1.4, 0.6),
                    source.add(0.6, 0.3, 0.6));
        }
        var posedTarget = posedTargetBox();
        memoTarget = posedTarget != null ? posedTarget : targetBox;
    }

    private AABB userShell() {
        // These accessors can be reached before any tick has cached a box, so they fill the cache
        // for the current age on demand.
        if (memoUser == null) frameAt(age);
        return memoUser;
    }

    private AABB targetShell() {
        if (memoTarget == null) frameAt(age);
        return memoTarget;
    }

    /** Caster bounding-box measure in world units. */
    private double gauge() {
        var b = userShell();
        // Takes the largest box extent, floored at 0.1, so that sizes derived from it never drop
        // to zero on a degenerate box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Victim bounding-box measure in world units. */
    private double victimGauge() {
        var b = targetShell();
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private float knotRadius() {
        return (float) (gauge() * KNOT_R) * scale;
    }

    // ------------------------------------------------------------ anchors
    /** Places the hold anchor just ahead of the caster's mouth and takes the
     *  impact point as the landing anchor. */
    private void survey() {
        float r = knotRadius();
        // The hold anchor sits 2.4 knot radii out along dir and a little above the mouth. This
        // keeps the knot clear of the caster's head.
        hold = mouth().add(dir.scale(r * 2.4)).add(0, r * 0.35, 0);
        land = impactPoint;
        // The bow leans on the horizontal perpendicular of the path.
        Vec3 run = land.subtract(hold);
        // This is the run vector rotated 90 degrees in the horizontal plane. It is near zero for a
        // straight-up or straight-down shot, and in that case the previous bowSide is kept rather
        // than normalizing a zero vector.
        Vec3 flat = new Vec3(-run.z, 0, run.x);
        if (flat.lengthSqr() > 1.0e-6) bowSide = flat.normalize();
    }

    /** The hold anchor, falling back to the recorded source. */
    private Vec3 root() {
        return hold != null ? hold : source;
    }

    /** The landing anchor, falling back to the impact point. */
    private Vec3 mark() {
        return land != null ? land : impactPoint;
    }

    /** Position on the thread at fraction [0,1]: a bow from the hold anchor to
     *  the mark, leaning sideways and upward, fullest at mid length. */
    private Vec3 road(double k) {
        // The fraction is clamped, so callers may pass values slightly outside [0,1], such as run
        // + 0.05.
        double f = clamp01((float) k);
        Vec3 a = root();
        Vec3 b = mark();
        Vec3 run = a.add(b.subtract(a).scale(f));
        // sin(pi * f) pins both ends exactly to the anchors. The bow is largest at f = 0.5, where
        // the offset is 2.6 r sideways and 1.8 r up.
        double arc = Math.sin(f * Math.PI);          // 0 at both anchors, 1 mid length
        float r = knotRadius();
        return run.add(bowSide.scale(arc * r * BOW_OUT))
            .add(0, arc * r * BOW_RISE, 0);
    }

    /** Knot progress along the thread: 0 until drawEnd, eased to 1 at crossEnd. */
    private double run(float t) {
        if (t <= drawEnd) return 0;
        // The Math.max(1, ...) guard keeps the denominator from reaching zero when beats coincide.
        // The constructor spacing already prevents that, so the guard is a second layer.
        return ease((t - drawEnd) / Math.max(1, crossEnd - drawEnd));
    }

    /** World position of the knot this frame. */
    private Vec3 knotAt(float t) {
        return road(run(t));
    }

    /** Travel axis of the knot: along the thread toward the mark. */
    private Vec3 knotAxis(float t) {
        // At the end of the run the direction is sampled slightly short of the
        // mark so it never collapses to zero length.
        Vec3 d = run(t) >= 0.999
            ? mark().subtract(road(0.94))
            : road(Math.min(1, run(t) + 0.05)).subtract(knotAt(t));
        // Falls back to the shot direction if sampling still gives a near-zero vector, for example
        // when the hold and the mark coincide.
        return d.lengthSqr() > 1.0e-6 ? d.normalize() : dir;
    }

    /** Phase envelopes. */
    private float standing(float t) {
        if (t <= crossEnd) return 1;
        return 1 - ease((t - crossEnd) / Math.max(1, sinkEnd - crossEnd));
    }

    private float worn(float t) {
        // Rises from 0 to 1 over [0, filmEnd], then falls back to 0 by drawEnd. The caster haze
        // therefore peaks exactly at filmEnd.
        if (t <= filmEnd) return ease(t / (float) Math.max(1, filmEnd));
        return 1 - ease((t - filmEnd) / (float) Math.max(1, drawEnd - filmEnd));
    }

    /** Haze over the target: rises from crossEnd to sinkEnd. */
    private float given(float t) {
        if (t <= crossEnd) return 0;
        return ease((t - crossEnd) / Math.max(1, sinkEnd - crossEnd));
    }

    // =============================================================== tick
    @Override
    protected void onTick() {
        // Ticks run on whole ages. Refreshing here means particle spawns use this tick's boxes
        // rather than ones left over from a partial-tick render.
        frameAt(age);   // refresh the cached boxes this tick
        // Anchors are re-taken every tick, so the thread follows the caster and the impact point
        // as they move.
        survey();
        // Decays from 1 at impact by 0.84 per tick. It drops below the 0.03 draw cutoff after
        // about 20 ticks.
        sinkFlash *= 0.84f;

        // ---- open: opening sounds, once.
        if (!opened) {
            opened = true;
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.3f, 1.15f);
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.26f, 0.7f);
        }

        // ---- READ (0, filmEnd): haze motes rise off the caster.
        if (age <= filmEnd) {
            gatherSelf(0.35f + 0.3f * worn(age));
            for (int i = 0; i < 3; i++) {
                Vec3 at = onCasterBody();
                mote(at, jitter(0.01).add(0, 0.008, 0), 14 + rnd.nextInt(8),
                    0.038f * scale, AIL, VIOLET, -0.0006f, 0.95f);
            }
            if (age % 4 == 0)
                sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.1f, 0.7f + age * 0.02f);
        }

        // ---- DRAW (filmEnd, drawEnd): motes stream from the caster's body
        // into the hold anchor.
        if (age > filmEnd && age <= drawEnd) {
            gatherSelf(0.65f);
            Vec3 to = root();
            for (int i = 0; i < 4; i++) {
                Vec3 at = onCasterBody();
                Vec3 pull = to.subtract(at);
                // Skips a mote whose body point lands on the anchor, since normalizing a zero
                // vector would give NaN velocity.
                if (pull.lengthSqr() < 1.0e-6) continue;
                mote(at, pull.normalize().scale(0.08 + rnd.nextDouble() * 0.07),
                    10 + rnd.nextInt(6), 0.036f * scale, AIL, MAGENTA, 0f, 0.94f);
            }
            if (age % 3 == 0) {
                Vec3 at = onCasterBody();
                puff(at, jitter(0.02).add(0, -0.01, 0), 22 + rnd.nextInt(12),
                    (float) (gauge() * 0.035), 0.004f, AIL_DEEP, 0.26f, 0.0028f, 0.93f);
            }
            if (age % 2 == 0)
                sound(root(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.1f,
                    0.95f + (age - filmEnd) * 0.05f);
        }

        // ---- Pack: the knot forms once, with an inward burst of motes.
        if (age >= drawEnd && !packed) {
            packed = true;
            sound(root(), SoundEvents.ENDERMAN_STARE, 0.3f, 1.45f);
            sound(root(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.26f, 0.95f);
            Vec3 at = root();
            for (int k = 0; k < 14; k++) {
                // Uses a random direction only, with a unit length after normalizing. A negative
                // speed along it makes the motes converge inward onto the knot.
                Vec3 out = jitter(1);
                if (out.lengthSqr() < 1.0e-6) continue;
                out = out.normalize();
                mote(at.add(out.scale(knotRadius() * 2.2)), out.scale(-0.05 - rnd.nextDouble() * 0.05),
                    9 + rnd.nextInt(5), 0.04f * scale, PALE, MAGENTA, 0f, 0.93f);
            }
        }

        // ---- TRANSIT (drawEnd, crossEnd): the knot travels the thread,
        // shedding motes behind it.
        if (age > drawEnd && age < crossEnd) {
            Vec3 at = knotAt(age);
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(knotRadius() * 0.6)),
                    knotAxis(age).scale(-0.03).add(0, -0.008 - rnd.nextDouble() * 0.01, 0),
                    11 + rnd.nextInt(6), 0.036f * scale, VIOLET, AIL, 0.0014f, 0.93f);
            }
            if (age % 3 == 0)
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, 1.05f + (float) run(age) * 0.55f);
        }

        // ---- ARRIVE (crossEnd): impact sounds, screen shake, the target
        // reaction and a haze burst on the target, once.
        if (age >= crossEnd && !sank) {
            sank = true;
            sinkFlash = 1f;
            Vec3 at = mark();
            sound(at, SoundEvents.SCULK_CATALYST_BLOOM, 0.5f, 0.9f);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.42f, 0.75f);
            sound(at, SoundEvents.BEACON_DEACTIVATE, 0.28f, 1.3f);
            traumaNear(0.06f, 18);
            strikeTarget(0.45f, React.WOOZY);
            for (int k = 0; k < 10; k++) {
                Vec3 off = onTargetBody();
                puff(off, jitter(0.02).add(0, -0.006, 0), 20 + rnd.nextInt(12),
                    (float) (victimGauge() * 0.03), 0.004f, AIL_DEEP, 0.24f, 0.0026f, 0.93f);
            }
        }

        // ---- SINK (crossEnd, sinkEnd): motes spread from the knot into the
        // target's body.
        if (age > crossEnd && age <= sinkEnd) {
            Vec3 at = knotAt(age);
            for (int i = 0; i < 3; i++) {
                Vec3 on = onTargetBody();
                Vec3 push = on.subtract(at);
                if (push.lengthSqr() < 1.0e-6) continue;
                mote(at, push.normalize().scale(0.06 + rnd.nextDouble() * 0.05),
                    9 + rnd.nextInt(5), 0.036f * scale, AIL, MAGENTA, 0f, 0.94f);
            }
        }

        // ---- Haze motes keep rising off the target after impact.
        if (age > crossEnd) {
            float g = given(age);
            if (age % 2 == 0)
                mote(onTargetBody(), jitter(0.009).add(0, 0.006, 0),
                    16 + rnd.nextInt(8), 0.034f * scale * (0.6f + 0.4f * g),
                    AIL, VIOLET, -0.0005f, 0.95f);
        }

        // The closing chime fires only if a tick lands exactly on endAt. A duration too short to
        // reach endAt plays no chime.
        if (age == endAt)
            sound(root(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.18f, 1.85f);
    }

    // =========================================================== drawing
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Render uses a partial-tick t, so the boxes are re-cached at that time. A render at a
        // different t replaces the tick-time cache.
        frameAt(t);
        drawUserMark(buffer, cam, t);
        drawThread(buffer, cam, camLeft, camUp, t);
        drawKnot(buffer, cam, camLeft, camUp, t);
        drawSink(buffer, cam, camLeft, camUp, t);
    }

    /** Two ground rings under the caster while the caster haze is up. */
    private void drawUserMark(VertexConsumer buffer, Vec3 cam, float t) {
        float a = 0.30f * worn(t) * fade;
        if (a <= 0.02f) return;
        Vec3 g = casterGround().add(0, MARK_LIFT, 0);
        var b = userShell();
        float r = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 + gauge() * 0.12);
        FxGeometry.ringDir(buffer, cam, g.x, g.y, g.z, UP, r, 0.1f * scale, AIL, a, MARK_SEGS);
        FxGeometry.ringDir(buffer, cam, g.x, g.y, g.z, UP, r * 0.62f, 0.05f * scale,
            VIOLET, a * 0.7f, MARK_SEGS);
    }

    /** The thread: THREAD_POINTS segments on the bow from the hold anchor to
     *  the knot, violet at the tail and magenta at the lead, with a white core. */
    private void drawThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double reached = run(t);
        if (reached <= 0.01) return;
        // After sinkEnd the tail end eats along the thread toward the mark.
        float eaten = t <= sinkEnd ? 0f : ease((t - sinkEnd) / Math.max(1, endAt - sinkEnd));
        double from = reached * eaten;
        // Spans under 2% of the thread are skipped, which keeps the lead fraction below from
        // dividing by almost nothing.
        if (reached - from < 0.02) return;
        float alpha = 0.42f * fade;
        float w = (float) (gauge() * 0.022) * scale;
        Vec3 prev = road(from);
        for (int i = 1; i <= THREAD_POINTS; i++) {
            double k = from + (reached - from) * (i / (double) THREAD_POINTS);
            Vec3 next = road(k);
            // The lead fraction runs 0 at the tail to 1 at the knot. It drives the colour blend,
            // the alpha and the white core, so the core is invisible at the tail.
            float lead = (float) ((k - from) / Math.max(0.02, reached - from));
            int tone = FxGeometry.lerpColor(VIOLET, MAGENTA, lead);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                w, tone, alpha * (0.5f + 0.5f * lead));
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                w * 0.35f, WHITE, alpha * 0.6f * lead);
            prev = next;
        }
    }

    /** The knot: two pulsing sphere bands, HOOPS rings around its travel
     *  axis and a pale spark at its center. */
    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The knot fades in over the 4 ticks after filmEnd. Before filmEnd the argument is
        // negative and clamps to 0.
        float born = ease((t - filmEnd) / 4f);
        float left = standing(t);
        float alpha = born * left * fade;
        if (alpha <= 0.02f) return;
        Vec3 at = knotAt(t);
        Vec3 axis = knotAxis(t);
        // The knot grows from 35% to full size through DRAW, then shrinks with the standing
        // envelope during SINK.
        float r = knotRadius() * (0.35f + 0.65f * ease((t - filmEnd) / Math.max(1, drawEnd - filmEnd)))
            * left;
        if (r <= 0.001f) return;
        // The size oscillates by ±22% with a period of about 11.4 ticks (2π / 0.55).
        float lump = (float) (1 + Math.sin(t * 0.55) * KNOT_LUMP);
        FxGeometry.sphereBand(buffer, cam, at, axis, r * lump, -1.15f, 1.15f,
            4, KNOT_SIDES, AIL, AIL_DEEP, 0.62f * alpha, 0.4f * alpha);
        FxGeometry.sphereBand(buffer, cam, at, axis, r * 0.55f, -1.3f, 1.3f,
            3, KNOT_SIDES, VIOLET, AIL, 0.45f * alpha, 0.28f * alpha);
        for (int i = 0; i < HOOPS; i++) {
            // With two hoops, the offsets are -0.5 and +0.5 times 0.85 r, placing one ring on each
            // side of the knot along its axis.
            double lean = (i - 0.5) * r * 0.85;
            Vec3 c = at.add(axis.scale(lean));
            float hr = r * (1.35f - i * 0.18f);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis,
                hr, r * 0.16f, MAGENTA, 0.55f * alpha, KNOT_SIDES);
        }
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            r * 0.6f, PALE, MAGENTA, 0.38f * alpha);
    }

    /** The impact at the mark: expanding rings and a disc that fade out over
     *  the sink, plus a flash right after impact. */
    private void drawSink(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < crossEnd) return;
        float k = ease((t - crossEnd) / Math.max(1, sinkEnd - crossEnd));
        float alpha = (1 - k) * fade;
        if (alpha <= 0.02f) return;
        Vec3 at = mark();
        // Past the end of the run the axis is sampled short of the mark, so the rings face along
        // the thread's arrival direction.
        Vec3 axis = knotAxis(t);
        // The ring radius grows from 0.1 to 0.44 of the victim gauge while it fades.
        float r = (float) (victimGauge() * (0.1 + 0.34 * k)) * scale;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
            r, (float) (victimGauge() * 0.03) * scale, MAGENTA,
            0.52f * alpha, 18);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
            r * 0.55f, (float) (victimGauge() * 0.016) * scale, PALE,
            0.34f * alpha, 14);
        FxGeometry.disc(buffer, cam, at.subtract(axis.scale(r * 0.05)), axis,
            r * 0.45f, 14, AIL, VIOLET, 0.30f * alpha, 0f);
        if (sinkFlash > 0.03f) {
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 0.7f, WHITE, MAGENTA, 0.4f * sinkFlash * fade);
        }
    }

    // ======================================================= fog-dark tint
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark haze over the caster while the caster envelope is up.
        float mine = worn(t);
        if (mine > 0.03f) {
            var b = userShell();
            filmOver(fog, cam, camLeft, camUp, b, gauge(), t, 0.22f * mine * fade);
        }
        // Dark haze over the target after impact; none on a miss.
        float theirs = missed ? 0f : given(t);
        if (theirs > 0.03f) {
            var b = targetShell();
            // The time offset of 7 puts the target puffs out of phase with the caster's puffs, so
            // the two hazes do not move in lockstep.
            filmOver(fog, cam, camLeft, camUp, b, victimGauge(), t + 7f,
                0.24f * theirs * fade);
        }
    }

    /** Five soft puffs orbiting the box center and bobbing up and down. */
    private void filmOver(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          AABB box, double measure,
                          float t, float alpha) {
        if (alpha <= 0.02f) return;
        Vec3 c = box.getCenter();
        double rx = box.getXsize() * 0.52, ry = box.getYsize() * 0.36, rz = box.getZsize() * 0.52;
        for (int i = 0; i < 5; i++) {
            // The five puffs are spaced 72 degrees apart and orbit the centre at 0.045 rad per
            // tick. The ellipse extends 52% of the box width and 36% of its height.
            double a = t * 0.045 + i * (Math.PI * 2 / 5);
            double bob = Math.sin(t * 0.08 + i * 1.7);
            Vec3 at = c.add(Math.cos(a) * rx, bob * ry, Math.sin(a) * rz);
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (measure * 0.17), AIL_DEEP, AIL, alpha, 8);
        }
    }
}
