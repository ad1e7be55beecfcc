package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Disarming Voice: a sung line flies from the caster's mouth to the impact point with tone rings running
 * along it. On a hit, chords are strung across the target's body; each one slackens in turn, then falls
 * to lie on the ground. A missed note still draws the line but strings nothing.
 */
final class DisarmingVoiceFx extends AbstractMoveFx {

    private static final int SOFT_PINK = 0xFFFFA6D6, ROSE = 0xFFFF62AE, CREAM = 0xFFFFF2DE;
    private static final int SPENT = 0xFFB9AEB4, SPENT_DEEP = 0xFF6E656B;

    private static final int NOMINAL = 46;
    private static final int STRUCK = 2;        // the sung note leaves the mouth
    private static final int REACH = 24;        // the line has flown in full; every note has run down it
    private static final int UNSTRUNG = 36;     // last chord lets go; gone quiet
    private static final int CHORDS = 6;
    private static final int CHORD_JOINTS = 10;
    private static final int LET_GO_GAP = 2;
    private static final int SLACKEN_TICKS = 5;
    private static final int FALL_TICKS = 11;
    private static final double LIE_LIFT = 0.05;

    private static final int TONE_HOOPS = 5;
    private static final int HOOP_SIDES = 22;
    private static final double HOOP_GAP = 0.13;

    private static final int TUBE_SIDES = 5;
    private static final double CHORD_BOW = 0.22;
    private static final double CHORD_SAG = 0.55;

    private static final class Chord {
        Vec3 a, b; Vec3 lean; Vec3 restA, restB; int letGo, fallSpan; double span;
        Vec3[] pts = new Vec3[CHORD_JOINTS + 1]; float slack, fell;
    }
    private final List<Chord> chords = new ArrayList<>();

    private final int struckTick, reachTick, unstrungTick;
    private double reachNow;
    private boolean opened, arrived;
    private float ring;

    DisarmingVoiceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The note leaves no earlier than tick 1, and reach is kept at least 4 ticks later so
        // bead() never divides by zero or by a tiny span.
        struckTick = Math.max(1, beat(STRUCK));
        reachTick = Math.max(struckTick + 4, beat(REACH));
        // Keeps the unstring tick at least 2 past reach and at most 4 short of the end, but reach
        // + 2 wins when the effect is too short for both. Example: duration 46 gives struck 2,
        // reach 24 and unstrung 36.
        unstrungTick = Math.max(reachTick + 2, Math.min(duration - 4, Math.max(beat(UNSTRUNG), reachTick + 12)));
    }

    /**
     * Rescales a tick from the 46-tick reference timeline to this effect's duration, never below
     * 1. Example: duration 92 maps REACH 24 to 48.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float ease(float k) {
        k = k < 0 ? 0 : k > 1 ? 1 : k;
        return k * k * (3f - 2f * k);
    }

    /** The caster's largest posed extent, so the effect's size follows their model. */
    private double measureReach() {
        AABB box = posedUserBox();
        // With no posed caster box this falls back to half the target's height.
        if (box == null) return targetBox.getYsize() * 0.5;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /**
     * Uses the reach measured this tick when there is one, so drawing between ticks doesn't
     * measure the box again.
     */
    private double singerReach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** Where the flown note lands: the impact point. */
    private Vec3 lineEnd() { return impactPoint; }

    private Vec3 lineAxis() {
        Vec3 run = lineEnd().subtract(mouth());
        // When the mouth and the impact coincide there is no run to normalize, so the effect's aim
        // direction is used instead.
        return run.lengthSqr() > 1.0e-6 ? run.normalize() : dir;
    }

    /** How far the bead has run down the line, as an eased fraction from mouth (0) to impact (1). */
    private float bead(float t) {
        if (t <= struckTick) return 0f;
        // Reach is always at least 4 past struck, so this division is safe.
        return ease((t - struckTick) / (float) (reachTick - struckTick));
    }

    private Vec3 onLine(double k) {
        Vec3 from = mouth();
        return from.add(lineEnd().subtract(from).scale(k));
    }

    @Override
    protected void onTick() {
        reachNow = measureReach();
        // The impact ring decays by 12% per tick after arrival sets it to 1, and stops drawing
        // once it is below 0.04.
        ring *= 0.88f;
        // Channelling and the opening sounds happen once, on the first tick, however late that
        // first tick comes.
        if (!opened) {
            opened = true;
            channelSelf(unstrungTick);
            sound(mouth(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.8f, 1.3f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.15f);
        }
        if (age <= reachTick) toneAct();
        // On the reach tick the tone act and the arrival both run, so the final bead frame and the
        // impact share one tick.
        if (age >= reachTick && !arrived) arriveAct();
        if (age >= reachTick) unstringAct();
        advanceChords();
    }

    @Override
    protected void onMissed() {
        chords.clear();   // a missed sung line strings nothing
    }

    // ---- act 1: the sung line leaves the mouth and flies to where it stops ----

    private void toneAct() {
        float k = bead(age);
        Vec3 at = onLine(k);
        double w = singerReach() * 0.10;
        for (int i = 0; i < 3; i++) {   // sparse motes around the bead
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(w * (0.4 + rnd.nextDouble() * 0.9))),
                    out.scale(0.012).add(0, 0.006, 0), 13 + rnd.nextInt(7),
                    0.05f * scale, CREAM, SOFT_PINK, -0.0015f, 0.96f);
        }
        // flute pitch climbs as the bead runs down the line
        if (age % 4 == 0) sound(at, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.42f, 1.05f + 0.45f * k);
    }

    /** The note reaches what it was sung at: the impact rings, the target is struck woozy,
     *  and on a hit chords are strung between pairs of points on the target's body. */
    private void arriveAct() {
        arrived = true;
        ring = 1f;
        Vec3 at = lineEnd();
        sound(at, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.85f, 1.1f);
        sound(at, SoundEvents.BELL_RESONATE, 0.5f, 1.25f);
        sound(at, SoundEvents.ALLAY_ITEM_GIVEN, 0.6f, 1.0f);
        traumaNear(0.2f, 22.0);
        strikeTarget(0.85f, React.WOOZY);

        if (!missed) stringChords();

        for (int i = 0; i < 22; i++) {   // a small burst of note sparks at the touch, not debris
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.05 + rnd.nextDouble() * 0.07).add(0, 0.02, 0),
                    20 + rnd.nextInt(12), 0.055f * scale, rnd.nextBoolean() ? CREAM : SOFT_PINK, ROSE,
                    -0.0012f, 0.96f);
        }
    }

    // ---- act 2: each chord lets go in turn—slacken, then fall and lie quiet ----

    private void unstringAct() {
        for (Chord c : chords) {
            if (age == c.letGo) {
                // Each later chord is plucked a little lower in pitch, with the pitch floored at
                // 0.55.
                sound(c.a, SoundEvents.NOTE_BLOCK_HARP.value(), 0.38f, Math.max(0.55f, 1.15f - (age - reachTick) * 0.035f));
                for (int i = 0; i < 5; i++)   // it gives up a little colour as it goes silent
                    mote(c.a.lerp(c.b, rnd.nextDouble()).add(jitter(0.06)),
                            new Vec3(0, -0.02, 0).add(jitter(0.015)), 22 + rnd.nextInt(10),
                            0.045f * scale, CREAM, SPENT, 0.0018f, 0.96f);
            }
            // The landing sound plays on the tick the fall completes, and only for a chord whose
            // rest point has already been sampled.
            if (c.restA != null && age == c.letGo + SLACKEN_TICKS + c.fallSpan) {
                sound(c.restA, SoundEvents.WOOL_FALL, 0.28f, 1.2f);
            }
        }
        // Falling motes keep drifting off the body every 6 ticks for as long as any chord exists,
        // missed shots excepted.
        if (age % 6 == 0 && !chords.isEmpty()) {
            mote(onTargetBody(), new Vec3(0, -0.012, 0).add(jitter(0.01)), 22 + rnd.nextInt(10),
                    0.04f * scale, SOFT_PINK, CREAM, 0.0016f, 0.97f);
        }
    }

    private void stringChords() {
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        double want = victimHalf() * 1.1;
        int tries = 0;
        // Tries are capped at 48, so a small or odd body can end up with fewer than CHORDS chords,
        // or none at all.
        while (chords.size() < CHORDS && tries++ < 48) {
            Vec3 a = onTargetBody(), b = onTargetBody();
            double span = a.distanceTo(b);
            // Short pairs are skipped, so every chord spans at least about 0.6 of the victim's
            // half-width.
            if (span < want * 0.55) continue;
            Vec3 lean = a.add(b).scale(0.5).subtract(centre);
            // A midpoint sitting on the centre gives no direction to lean the bow outward, so that
            // pair is thrown away.
            if (lean.lengthSqr() < 1.0e-6) continue;   // drawn straight through the centreline
            Chord c = new Chord();
            c.a = a; c.b = b; c.lean = lean.normalize(); c.span = span;
            c.letGo = reachTick + chords.size() * LET_GO_GAP;
            chords.add(c);
        }
        // Clamp each let-go into the remaining window and fit its fall into what is left of the effect.
        for (Chord c : chords) {
            // Let-go ticks that would run past the unstrung tick are pulled back to it, so late
            // chords in a short effect all let go together instead of after the line fades.
            c.letGo = Math.min(c.letGo, Math.max(reachTick + 1, unstrungTick));
            // The fall takes whatever is left after slackening, capped at FALL_TICKS, but never
            // under 4 ticks even if that runs past the end of the effect.
            c.fallSpan = Math.max(4, Math.min(FALL_TICKS, duration - c.letGo - SLACKEN_TICKS));
        }
    }

    private void advanceChords() {
        for (Chord c : chords) {
            // Slack and fall are both negative before their start and get clamped to 0 by ease(),
            // so a chord stays taut until its letGo tick.
            c.slack = ease((age - c.letGo) / (float) SLACKEN_TICKS);
            float fall = ease((age - c.letGo - SLACKEN_TICKS) / (float) Math.max(1, c.fallSpan));
            // Ground rest points are sampled once, on the first tick the fall starts, and then
            // reused, so the fall target stays fixed while the chord drops.
            if (fall > 0 && c.restA == null) {
                c.restA = groundAt(c.a.x, c.a.z).add(0, LIE_LIFT, 0);
                c.restB = groundAt(c.b.x, c.b.z).add(0, LIE_LIFT, 0);
            }
            c.fell = fall;
            // The endpoints travel down to lie on the ground.
            Vec3 a = c.restA != null ? c.a.lerp(c.restA, fall) : c.a;
            Vec3 b = c.restB != null ? c.b.lerp(c.restB, fall) : c.b;
            // The sideways bow loosens by up to 70% as the chord slackens and is gone once it has
            // fallen. The downward sag grows with slack and shrinks to 20% on the ground, so a
            // fallen chord lies nearly flat.
            double bow = c.span * CHORD_BOW * (1f - c.slack * 0.7f) * (1f - fall);
            double sag = c.span * CHORD_SAG * c.slack * (1f - fall * 0.8f);
            for (int i = 0; i <= CHORD_JOINTS; i++) {
                double k = i / (double) CHORD_JOINTS;
                // sin(pi*k) is zero at both ends, so the endpoints stay pinned and only the middle
                // bows and sags.
                double belly = Math.sin(Math.PI * k);
                c.pts[i] = a.lerp(b, k).add(c.lean.scale(bow * belly)).subtract(0, sag * belly, 0);
            }
        }
    }

    // ---- rendering: the struck line, the tuning rings, the woven chords ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawLine(buffer, cam, camLeft, camUp, t);
        drawChords(buffer, cam, camLeft, camUp);
    }

    private void drawLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 from = mouth();
        Vec3 to = lineEnd();
        Vec3 axis = lineAxis();
        float run = bead(t);
        // After the unstrung tick the line fades out over the rest of the effect, taking at least
        // 4 ticks.
        float held = t <= unstrungTick ? 1f
                : Math.max(0f, 1f - (t - unstrungTick) / (float) Math.max(4, duration - unstrungTick));
        if (held <= 0.02f) return;
        float w = (float) (singerReach() * 0.035) * scale;

        // A soft pink halo over a cream core, the whole lit length of the line.
        if (run > 0.01f) FxGeometry.segment(buffer, cam, camLeft, camUp, from, onLine(run), w * 2.6f, SOFT_PINK, 0.30f * held * fade);
        if (run > 0.01f) FxGeometry.segment(buffer, cam, camLeft, camUp, from, onLine(run), w, CREAM, 0.75f * held * fade);

        // Tone rings trailing behind the bead, widening toward the target and fading further back;
        // the leading ring gets an inner cream ring.
        float near = (float) (singerReach() * 0.14), far = (float) (victimHalf() * 0.85);
        for (int i = 0; i < TONE_HOOPS; i++) {
            // Rings sit 0.13 apart behind the bead. The loop stops at the first one that would
            // fall behind the mouth, so fewer rings show early in the flight.
            double k = run - i * HOOP_GAP;
            if (k <= 0.01) break;
            float spread = i / (float) TONE_HOOPS;
            Vec3 at = onLine(k);
            float r = (near + (far - near) * (float) k) * (1f + spread * 0.9f);
            float a = 0.42f * (1f - spread) * held * fade;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r, r * 0.2f, SOFT_PINK, a, HOOP_SIDES);
            if (i == 0) FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 0.62f, r * 0.14f, CREAM, a * 1.2f, HOOP_SIDES);
        }

        // The flown note itself: a glowing orb at the bead while it is in flight.
        if (run > 0.01f && run < 0.999f) {
            Vec3 at = onLine(run);
            float r = (float) (singerReach() * 0.11) * scale;
            FxGeometry.sphereBand(buffer, cam, at, axis, r, -1.5708f, 1.5708f,
                    3, 10, SOFT_PINK, CREAM, 0.45f * fade, 0.7f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.7f, ROSE, SOFT_PINK, 0.26f * fade, 12);
        }

        // The impact ring—where the line came to rest.
        if (ring > 0.04f) {
            float r = (float) victimHalf() * (0.9f + ring * 1.5f);
            FxGeometry.ringDir(buffer, cam, to.x, to.y, to.z, axis, r, r * 0.16f, CREAM, 0.55f * ring * fade, 28);
            FxGeometry.disc(buffer, cam, to, axis, r * 0.55f, 22, SOFT_PINK, ROSE, 0.22f * ring * fade, 0f);
        }
    }

    private void drawChords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        for (Chord c : chords) {
            // Chords strung this tick have no points until advanceChords has run, so they are
            // skipped.
            if (c.pts[0] == null) continue;
            int warm = FxGeometry.lerpColor(CREAM, SPENT, c.slack);
            int deep = FxGeometry.lerpColor(ROSE, SPENT_DEEP, c.slack);
            float alpha = (0.7f - 0.28f * c.slack) * fade;
            // A falling chord dims to at most half its alpha, and never below a quarter.
            if (c.fell > 0.01f) alpha *= Math.max(0.25f, 1f - c.fell * 0.5f);
            float w = (float) (c.span * 0.045) * (1f - c.slack * 0.35f) * scale;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, c.pts, w * 2.4f, w * 1.6f, warm, deep, alpha * 0.4f, alpha * 0.25f);
            for (int i = 0; i < c.pts.length - 1; i++) {
                float k0 = i / (float) (c.pts.length - 1);
                FxGeometry.cylinder(buffer, cam, c.pts[i], c.pts[i + 1], w * (1f - k0 * 0.2f), w * (1f - (k0 + 0.1f) * 0.2f),
                        TUBE_SIDES, warm, deep, alpha, alpha * 0.85f);
            }
            // Taut strings carry a bright highlight along their length; it fades as they slacken.
            float lit = 1f - c.slack;
            if (lit > 0.03f) FxGeometry.ribbon(buffer, cam, camLeft, camUp, c.pts, w * 0.5f, w * 0.3f,
                    CREAM, CREAM, 0.95f * lit * fade, 0.55f * lit * fade);
        }
    }
}
