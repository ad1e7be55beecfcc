package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Yawn: the user draws a breath, exhales a slow cloud that rolls across to the foe's face,
 * washes down its body and settles as a bed on the ground. A sleep bubble then swells by
 * the foe's face, an answering yawn drifts back toward the user, and drowsy dust falls
 * from the foe's body.
 */
final class YawnFx extends AbstractMoveFx {

    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int WARM_WHITE = 0xFFFFF4E2;
    private static final int PALE_TRAIL = 0xFFFFE9A8;
    private static final int BREATH = 0xFF3E382D;
    private static final int DROWSE = 0xFF6E6154;
    private static final int NOMINAL = 54;

    /** Where the breath sits on the 54-tick timeline. */
    private static final int DRAW_N = 14;   // end of the breath-draw
    private static final int YAWN_N = 22;   // the exhale leaves the face
    private static final int CATCH_N = 30;  // the cloud meets the foe
    private static final int SETTLE_N = 40; // the wash has reached the ground

    private static final double INTAKE_SHELL = 0.55;   // where motes start, × reach-from-face
    private static final double INTAKE_SPEED = 0.055;  // inward speed, blocks/tick

    private static final double LOBE_BIRTH = 0.17;     // × reach — sized to the face
    private static final double LOBE_ARRIVE = 1.05;    // landed radius × victim half-width
    private static final double LOBE_STANDOFF = 1.05;  // × lobe radius
    private static final double LOBE_RISE = 0.22;      // mound of the path, × span
    private static final double LOBE_SAG = 0.42;       // end sag, × span
    private static final double LOBE_CLEAR = 0.35;     // × lobe radius

    private static final double BUBBLE_R = 0.13;       // sleeping-bubble radius, × foe height
    private static final double BUBBLE_GROW = 2.1;     // × resting radius at full growth
    private static final int BUBBLE_RINGS = 4;
    private static final int BUBBLE_SIDES = 12;
    private static final double BUBBLE_WOBBLE = 0.055; // × bubble radius
    private static final double BUBBLE_STANDOFF = 1.25; // × bubble radius, off to the side

    private static final double ANSWER_R = 0.42;       // victim-lobe radius, × victim half-width
    private static final int ANSWER_N = 16;            // nominal ticks of the answer yawn
    private static final double ANSWER_RISE = 0.36;    // × victim height at the end

    private static final double WASH_CLEAR = 1.18;     // × victim half-width
    private static final int LOBE_RINGS = 4;
    private static final int LOBE_SIDES = 14;
    private static final int WASH_SIDES = 22;

    private static final float GRIT_FALL = 0.0018f;
    private static final float GRIT_DRAG = 0.945f;
    private static final float DROWSE_FALL = 0.0011f;
    private static final float DROWSE_DRAG = 0.955f;
    private static final double BED_LIFT = 0.04;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int drawEnd, yawnTick, catchTick, settleEnd;
    private final float cross;          // duration of the open→catch fly, ticks
    private final float answerStart;    // start of the foe's answer yawn, ticks
    private final float answerRun;

    /** Per-frame memo keyed on {@code t}, so the several consumers of a frame share one read. */
    private float memoT = -1f;
    private double userReach;           // largest dimension of the user's posed box
    private double casterFloor;
    private double victimHalf;
    private double victimBase;          // lowest drawn point, not below the ground
    private double victimSpan;
    private double victimFloor;         // ground under the foe

    private boolean caught;      // set once the lobe reaches the foe
    private boolean answered;    // set once the answer yawn has been heard

    YawnFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats are the nominal tick marks scaled to the actual duration, then forced strictly
        // increasing (draw ≥4, yawn ≥ draw+4, catch ≥ yawn+5, settle ≥ catch+6) so that even a
        // very short duration keeps every phase at least a few ticks long.
        this.drawEnd = Math.max(4, beat(DRAW_N));
        this.yawnTick = Math.max(drawEnd + 4, beat(YAWN_N));
        this.catchTick = Math.max(yawnTick + 5, beat(CATCH_N));
        // The settle is capped at four ticks before the end so the rim's four-tick fade-out can
        // finish inside the effect; on very short durations this cap wins over the catch+6 floor.
        this.settleEnd = Math.min(duration - 4, Math.max(catchTick + 6, beat(SETTLE_N)));
        this.cross = Math.max(5f, catchTick - yawnTick);
        this.answerRun = Math.max(6f, beat(ANSWER_N));
        // The answer yawn is centred on the settle where possible, but never starts until two
        // ticks after the catch.
        this.answerStart = Math.max(catchTick + 2, settleEnd - answerRun * 0.5f);
    }

    private int beat(final int nominal) {
        // Example: with a 108-tick duration, beat(14) = round(14 × 108 / 54) = 28. The result is
        // at least 1, so no beat lands on tick zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(final float v) { return v < 0f ? 0f : Math.min(1f, v); }

    private static float ease(final float k) {
        final float e = clamp01(k);
        return e * e * (3f - 2f * e); // smoothstep
    }

    // ==================================================================== geometry

    /** Memoized per-frame rig reads + proportions; every frame method calls this first. */
    private void frameAt(final float t) {
        // Float equality is intended here: sim and render pass the same t within a frame, so
        // repeated calls reuse the reads. The initial -1 never matches a real tick, so the first
        // call always reads.
        if (t == memoT) return;
        memoT = t;
        final AABB user = posedUserBox();
        if (user != null) {
            userReach = Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize()));
        } else if (userReach <= 0) {
            userReach = Math.max(targetBox.getYsize(), targetBox.getXsize());
        }
        casterFloor = casterGround().y;

        final AABB drawn = posedTargetBox();
        final AABB victim = drawn != null ? drawn : targetBox;
        // The half-width has a floor of 0.2 and the span a floor of 0.5, so a thin or flat foe
        // still gets a visible lobe, ring and bubble.
        victimHalf = Math.max(0.2, Math.max(victim.getXsize(), victim.getZsize()) * 0.5);
        victimFloor = groundAt(targetCenter.x, targetCenter.z).y;
        // The base is clamped to the ground, so a box dipping below the floor does not drag the
        // wash ring underground.
        victimBase = Math.max(victimFloor, victim.minY);
        victimSpan = Math.max(0.5, victim.maxY - victimBase);
    }

    /** Breath range: the user's posed size, at least 0.6. */
    private double reach(final float t) { frameAt(t); return Math.max(0.6, userReach); }

    /** The user's HEAD rig part — the draw and exhale point. */
    private Vec3 face() {
        final Entity u = userEntity();
        if (u != null) {
            final Vec3 head = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
            // A head part more than 0.75 outside the drawn box counts as stale or bogus and is
            // ignored in favour of the mouth.
            if (head != null && drawnBox(u).inflate(0.75).contains(head)) return head;
        }
        return mouth(); // head part missing or outside the drawn box
    }

    /** The foe's HEAD, or a point high on its body when the part is unavailable. */
    private Vec3 foeFace(final float t) {
        frameAt(t);
        final Entity v = targetEntity();
        if (v != null) {
            final Vec3 head = RigPose.part(v.getId(), PokemonRig.Role.HEAD);
            if (head != null && drawnBox(v).inflate(0.75).contains(head)) return head;
        }
        return new Vec3(targetCenter.x, victimBase + victimSpan * 0.82, targetCenter.z);
    }

    /** Horizontal cast direction. */
    private Vec3 flatDir() {
        final Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the cast is straight up or down there is no horizontal component, so +X is used to
        // keep the sideways and standoff offsets defined.
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** Lobe radius: swells small on the face, then widens toward the victim's size as it flies. */
    private double lobeR(final float t) {
        final double born = reach(t) * LOBE_BIRTH;
        // The landed radius never shrinks below the birth size, so the lobe only grows in flight.
        final double landed = Math.max(born, victimHalf * LOBE_ARRIVE);
        // Before the exhale the radius eases up from 0 at drawEnd, so the lobe is born on the
        // face. Before drawEnd the argument is negative and clamps to 0.
        if (t <= yawnTick) return born * ease((t - drawEnd) / Math.max(1, yawnTick - drawEnd));
        return born + (landed - born) * ease(run(t));
    }

    /** 0 → 1 from exhale to touchdown. */
    private float run(final float t) { return clamp01((t - yawnTick) / cross); }

    /** From the user's face to just in front of the victim's face: eased position with a
     *  slight rise and a late sag, kept above the ground. */
    private Vec3 lobeAt(final float t) {
        final Vec3 from = face().add(flatDir().scale(lobeR(t) * LOBE_STANDOFF));
        if (t <= yawnTick) return from;
        final float k = run(t);
        // Stop short of the foe's face, on the caster's side.
        final Vec3 to = foeFace(t).subtract(flatDir().scale(victimHalf * 0.9));
        final double span = victimHalf * LOBE_STANDOFF;
        // The rise is a sine hump that is zero at both ends, and the sag grows as k², so the path
        // arcs up early and drops late. Example: at k = 1 the lift is -0.42 × span.
        final double lift = span * LOBE_RISE * Math.sin(k * Math.PI) - span * LOBE_SAG * k * k;
        // Keep the gas off the floor: the radius supplies the floor offset, so the lobe
        // can't sink through the ground.
        final Vec3 at = from.lerp(to, ease(k)).add(0, lift, 0);
        // casterFloor is passed as the fallback height to surfaceUnder.
        final double floor = surfaceUnder(at.x, at.z, casterFloor) + lobeR(t) * LOBE_CLEAR;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** 0 → 1 from the moment the lobe meets the foe to the settle. */
    private float wash(final float t) {
        return clamp01((t - catchTick) / Math.max(1, settleEnd - catchTick));
    }

    /** 0 → 1 across the window of the answer yawn. */
    private float answer(final float t) { return clamp01((t - answerStart) / answerRun); }

    /** Sleeping bubble's drawn position: beside the foe's face, slightly forward and raised,
     *  with a slow bob. */
    private Vec3 bubbleAt(final float t) {
        final Vec3 f = flatDir();
        final Vec3 lat = new Vec3(-f.z, 0, f.x); // side of the cast line
        final double r = bubbleR(t);
        final double bob = Math.sin(t * 0.13) * r * BUBBLE_WOBBLE;
        return foeFace(t)
                .add(lat.scale(victimHalf * 0.55 + r * BUBBLE_STANDOFF))
                .add(f.scale(r * 0.4)) // hang just forward of the cheek
                .add(0, r * 0.35 + bob, 0); // rising
    }

    /** Bubble radius this frame. */
    private double bubbleR(final float t) {
        frameAt(t);
        // Growth runs from two ticks after the catch to the end of the effect over at least six
        // ticks. k is scaled by 0.85, so the bubble stops short of its full size.
        final float k = clamp01((t - (catchTick + 2)) / Math.max(6f, duration - catchTick));
        // The radius goes from 0.25× to about 2.1× of 0.13 × span, so the bubble never starts at
        // zero size.
        return victimSpan * BUBBLE_R * (0.25 + (BUBBLE_GROW - 0.25) * ease(k * 0.85f));
    }

    // ==================================================================== simulation

    @Override
    protected void onTick() {
        // This is called with the integer age, so the render frames, which use a fractional t,
        // recompute afterwards.
        frameAt(age); // seed the memo for this sim
        if (age <= drawEnd) drawIn();      // the breath-draw
        else if (age <= yawnTick) swell(); // the exhale
        else if (age < catchTick) crossing();
        // The caught flag makes the strike fire once, even though age stays at or past catchTick
        // on every later tick.
        if (age >= catchTick && !caught) breakOver();
        if (age > catchTick && age <= settleEnd) washDown();
        if (age > catchTick) drowse();
    }

    private void drawIn() {
        if (age == 1) {
            sound(face(), SoundEvents.BREEZE_INHALE, 0.40f, 0.62f);
            sound(face(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.26f, 0.55f);
        }
        final float k = age / (float) drawEnd;
        gatherSelf(0.25f + k * 0.4f);
        if (age % 4 == 0) sound(face(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.13f, 0.6f + k * 0.22f);

        // Air drawn inward toward the face from random points on a shell around it.
        final Vec3 f = face();
        final double shell = reach(age) * INTAKE_SHELL;
        for (int i = 0; i < 3; i++) {
            final double a = rnd.nextDouble() * Math.PI * 2;
            final double p = (rnd.nextDouble() - 0.5) * Math.PI;
            final Vec3 out = new Vec3(Math.cos(a) * Math.cos(p), Math.sin(p) * 0.7, Math.sin(a) * Math.cos(p));
            final Vec3 at = f.add(out.scale(shell));
            final double v = INTAKE_SPEED * (0.8 + rnd.nextDouble() * 0.5);
            // The lifetime is about the shell distance over the speed, so each mote dies near the
            // face instead of passing through it. There is a floor of 4 ticks.
            mote(at, out.scale(-v), (int) Math.max(4, shell / v), 0.03f * scale,
                    WARM_WHITE, PALE_TRAIL, 0f, 1.0f);
        }
    }

    private void swell() {
        gatherSelf(0.55f);
        // This is the first tick of the swell phase, since the draw covers ages up to drawEnd
        // inclusive.
        if (age == drawEnd + 1) {
            sound(face(), SoundEvents.WIND_CHARGE_THROW, 0.30f, 0.6f);
            sound(face(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 0.95f);
        }
        if (age == yawnTick) {
            // The exhale.
            sound(face(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.63f);
            sound(face(), SoundEvents.WOOL_FALL, 0.26f, 0.7f);
        }
        final Vec3 at = lobeAt(age);
        final double r = lobeR(age);
        for (int i = 0; i < 2; i++) {
            puff(at.add(jitter(r * 0.6)), flatDir().scale(0.012).add(0, 0.006, 0).add(jitter(0.004)),
                    16 + rnd.nextInt(8), (float) (r * 0.55), 0.012f, BREATH, 0.2f);
        }
    }

    private void crossing() {
        // The cadence is counted from yawnTick, so the first rustle falls on the first crossing
        // tick only when that offset is a multiple of 5.
        if ((age - yawnTick) % 5 == 0) sound(lobeAt(age), SoundEvents.WOOL_FALL, 0.14f, 0.7f);
        final Vec3 at = lobeAt(age);
        final double r = lobeR(age);
        if (age % 2 == 0) {
            mote(at.add(jitter(r * 0.75)), flatDir().scale(0.01).add(jitter(0.005)),
                    14 + rnd.nextInt(7), 0.028f * scale, WARM_WHITE, PALE_TRAIL, 0f, 0.96f);
        }
        puff(at.add(jitter(r * 0.7)), flatDir().scale(0.014).add(0, -0.004, 0).add(jitter(0.004)),
                18 + rnd.nextInt(9), (float) (r * 0.6), 0.016f, BREATH, 0.18f);
    }

    private void breakOver() {
        caught = true;
        strikeTarget(0.30f, React.WOOZY);
        traumaNear(0.03f, 12);
        sound(foeFace(age), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3f, 0.7f);
        sound(foeFace(age), SoundEvents.WOOL_FALL, 0.26f, 0.6f);
    }

    /** The cloud rolls slowly DOWN the victim: puffs around a ring sliding down the body,
     *  and late in the wash, dust settling on the ground around the foe. */
    private void washDown() {
        final float w = wash(age);
        // The bass pulse is counted from the catch, so it starts in step with the wash. Its pitch
        // drops as the wash descends but never goes below 0.5.
        if ((age - catchTick) % 4 == 0) {
            sound(washAt(age), SoundEvents.NOTE_BLOCK_BASS.value(), 0.12f, Math.max(0.5f, 0.78f - w * 0.25f));
        }
        final Vec3 ring = washAt(age);
        for (int i = 0; i < 2; i++) {
            final double a = rnd.nextDouble() * Math.PI * 2;
            final Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(ring.add(out.scale(victimHalf * WASH_CLEAR)), out.scale(0.012).add(0, -0.006, 0),
                    20 + rnd.nextInt(8), (float) (victimHalf * 0.3), 0.014f, BREATH, 0.2f);
        }
        // Ground finish: sparse puffs settling on a disc around the foe's feet.
        if (w > 0.6f && age % 2 == 0) {
            final double a = rnd.nextDouble() * Math.PI * 2;
            final double d = victimHalf * (0.7 + rnd.nextDouble() * 0.7);
            final double x = targetCenter.x + Math.cos(a) * d;
            final double z = targetCenter.z + Math.sin(a) * d;
            final Vec3 at = groundAt(x, z).add(0, 0.05, 0);
            puff(at, new Vec3(Math.cos(a) * 0.03, 0.026, Math.sin(a) * 0.03),
                    18 + rnd.nextInt(8), 0.16f, 0.02f, DROWSE, 0.22f, GRIT_FALL, GRIT_DRAG);
        }
    }

    /** Centre of the wash ring: from near the foe's top down to just above its base,
     *  on the foe's vertical axis. */
    private Vec3 washAt(final float t) {
        frameAt(t);
        final double top = victimBase + victimSpan * 0.88;
        // The ring eases from 0.88 of the span down to 0.04 above the base.
        return new Vec3(targetCenter.x, top - (top - (victimBase + 0.04)) * ease(wash(t)),
                targetCenter.z);
    }

    /** After the catch: the answer yawn's sound, a slow bass pulse at the bubble,
     *  and drowsy motes and puffs falling from the foe's body. */
    private void drowse() {
        // This fires once. answerStart is a float, so the first integer age at or past it triggers
        // the sound.
        if (!answered && age >= answerStart) {
            answered = true;
            sound(foeFace(age), SoundEvents.BREEZE_INHALE, 0.22f, 0.8f);
        }
        if (age % 8 == 0) sound(bubbleAt(age), SoundEvents.NOTE_BLOCK_BASS.value(), 0.10f, 0.52f);
        if (age % 2 == 0) {
            final Vec3 at = onTargetBody();
            mote(at, new Vec3(0, -0.01, 0).add(jitter(0.008)), 26 + rnd.nextInt(10),
                    0.026f * scale, PALE_TRAIL, WARM_WHITE, DROWSE_FALL, DROWSE_DRAG);
        }
        if (age % 5 == 0) {
            final Vec3 at = onTargetBody();
            puff(at, new Vec3(0, -0.008, 0).add(jitter(0.006)), 24 + rnd.nextInt(10),
                    (float) (victimHalf * 0.22), 0.01f, DROWSE, 0.18f, DROWSE_FALL, DROWSE_DRAG);
        }
    }

    // ==================================================================== rendering

    @Override
    protected void renderCore(final VertexConsumer buf, final Vec3 cam, final Vector3f left,
                              final Vector3f up, final float t) {
        frameAt(t);
        drawLobeCore(buf, cam, t);
        drawWashRim(buf, cam, t);
        drawBubble(buf, cam, left, up, t);
        drawAnswerCore(buf, cam, t);
    }

    private void drawLobeCore(final VertexConsumer buf, final Vec3 cam, final float t) {
        // The lobe is drawn from the start of the exhale build until three ticks after the catch,
        // fading out linearly over those three ticks. The same window and fade are used in
        // drawLobe.
        if (t < drawEnd || t > catchTick + 3) return;
        final double r = lobeR(t);
        if (r <= 0.02) return;
        final float out = 1 - clamp01((t - catchTick) / 3f);
        final float a = (0.16f + 0.10f * ease(run(t))) * out * fade;
        if (a <= 0.02f) return;
        final Vec3 at = lobeAt(t);
        // Pale inner shell following the dark lobe.
        FxGeometry.sphereBand(buf, cam, at, UP, (float) (r * 0.46f), -(float) (Math.PI * 0.5),
                (float) (Math.PI * 0.5), 2, LOBE_SIDES, PALE_TRAIL, WARM_WHITE, a * 0.6f, a);
    }

    private void drawWashRim(final VertexConsumer buf, final Vec3 cam, final float t) {
        if (t < catchTick || t > settleEnd + 4) return;
        final float k = wash(t);
        // The rim thins from 0.30 to 0.10 alpha as the wash descends, then fades out over four
        // ticks after the settle.
        final float a = (0.30f - 0.20f * k) * (1 - clamp01((t - settleEnd) / 4f)) * fade;
        if (a <= 0.02f) return;
        final Vec3 at = washAt(t);
        FxGeometry.ringDir(buf, cam, at.x, at.y, at.z, UP, (float) (victimHalf * WASH_CLEAR),
                (float) (victimHalf * 0.16), PALE_TRAIL, a, WASH_SIDES);
    }

    private void drawBubble(final VertexConsumer buf, final Vec3 cam, final Vector3f left,
                            final Vector3f up, final float t) {
        if (t < catchTick + 2) return;
        // The bubble fades in over five ticks from catch+2, the same start as bubbleR's growth.
        final float in = ease((t - (catchTick + 2)) / 5f);
        final float a = 0.42f * in * fade;
        if (a <= 0.02f) return;
        final float r = (float) bubbleR(t);
        final Vec3 at = bubbleAt(t);
        // Translucent shell with a brighter cap, plus a small fill puff.
        FxGeometry.sphereBand(buf, cam, at, UP, r, -(float) (Math.PI * 0.5),
                (float) (Math.PI * 0.5), BUBBLE_RINGS, BUBBLE_SIDES, WARM_WHITE, PLAIN_WHITE,
                a * 0.45f, a * 0.85f);
        FxGeometry.sphereBand(buf, cam, at, UP, r * 1.02f, (float) (Math.PI * 0.28),
                (float) (Math.PI * 0.5), 1, BUBBLE_SIDES, WARM_WHITE, PLAIN_WHITE,
                a * 0.2f, a * 0.55f);
        FxGeometry.puff(buf, cam, left, up, at.x, at.y, at.z, r * 1.5f, WARM_WHITE, PALE_TRAIL,
                a * 0.16f, 9);
    }

    private void drawAnswerCore(final VertexConsumer buf, final Vec3 cam, final float t) {
        final float k = answer(t);
        // Nothing is drawn outside the open answer window; the sine also gives zero at both ends.
        if (k <= 0f || k >= 1f) return;
        // A small pale core inside the answer lobe.
        final float a = 0.16f * (float) Math.sin(k * Math.PI) * fade;
        if (a <= 0.02f) return;
        final Vec3 at = answerAt(t);
        // The core is 0.45 of the answer lobe's radius, so it stays inside the dark lobe drawn in
        // renderDark.
        final float r = (float) (victimHalf * ANSWER_R * (0.5 + 0.7 * k) * 0.45);
        FxGeometry.sphereBand(buf, cam, at, UP, r, -(float) (Math.PI * 0.5),
                (float) (Math.PI * 0.5), 2, LOBE_SIDES, PALE_TRAIL, WARM_WHITE, a * 0.6f, a);
    }

    /** The answer starts at the victim's face and drifts back toward the caster, rising. */
    private Vec3 answerAt(final float t) {
        final float k = answer(t);
        return foeFace(t)
                .subtract(flatDir().scale(victimHalf * (0.5 + 0.9 * k)))
                .add(0, victimSpan * ANSWER_RISE * k, 0);
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f left,
                              final Vector3f up, final float t) {
        frameAt(t);
        drawLobe(fog, cam, t);
        drawAnswer(fog, cam, t);
        drawBed(fog, cam, t);
    }

    /** The gas lobe: a dense head with a trailing veil. */
    private void drawLobe(final VertexConsumer fog, final Vec3 cam, final float t) {
        if (t < drawEnd || t > catchTick + 3) return; // flight, then a quick fade
        final double r = lobeR(t);
        if (r <= 0.02) return;
        final float out = 1 - clamp01((t - catchTick) / 3f);
        final float a = (0.34f - 0.12f * ease(run(t))) * out * fade;
        if (a <= 0.02f) return;
        final Vec3 at = lobeAt(t);
        // Head, then an aft veil thinning behind the motion.
        FxGeometry.sphereBand(fog, cam, at, UP, (float) r, -(float) (Math.PI * 0.5),
                (float) (Math.PI * 0.5), LOBE_RINGS, LOBE_SIDES, BREATH, BREATH, a * 0.75f, a);
        final float spread = ease(run(t));
        // Right after the exhale the veil would sit on the head, so it is skipped until the spread
        // passes 0.05.
        if (spread <= 0.05f) return;
        final Vec3 aft = at.subtract(flatDir().scale(r * 0.45 * spread));
        FxGeometry.sphereBand(fog, cam, aft, UP, (float) (r * (1 + 0.45 * spread)),
                -(float) (Math.PI * 0.5), (float) (Math.PI * 0.5), 2, LOBE_SIDES, BREATH, BREATH,
                a * 0.22f * spread, a * 0.3f * spread);
    }

    /** The answer lobe, swelling and clearing. */
    private void drawAnswer(final VertexConsumer fog, final Vec3 cam, final float t) {
        final float k = answer(t);
        if (k <= 0f || k >= 1f) return;
        final float a = 0.20f * (float) Math.sin(k * Math.PI) * fade; // swell, peak, clear
        if (a <= 0.02f) return;
        FxGeometry.sphereBand(fog, cam, answerAt(t), UP, (float) (victimHalf * ANSWER_R * (0.5 + 0.7 * k)),
                -(float) (Math.PI * 0.5), (float) (Math.PI * 0.5), 3, LOBE_SIDES, BREATH, BREATH,
                a * 0.7f, a);
    }

    /** The fallen cloud: a flat disc bed on the ground, widening after the catch. */
    private void drawBed(final VertexConsumer fog, final Vec3 cam, final float t) {
        if (t < catchTick) return;
        // The bed widens from 0.9× to 1.8× of the half-width. The divisor has a floor of six
        // ticks, matching the bubble's growth floor.
        final float spread = ease((t - catchTick) / Math.max(6f, settleEnd - catchTick));
        final float a = 0.26f * spread * fade;
        if (a <= 0.02f) return;
        final float r = (float) (victimHalf * (0.9 + 0.9 * spread));
        // The bed is lifted slightly off the ground so the disc is not drawn in the same plane as
        // the floor.
        FxGeometry.disc(fog, cam, new Vec3(targetCenter.x, victimFloor + BED_LIFT, targetCenter.z),
                UP, r, 18, DROWSE, DROWSE, a, 0f);
    }
}
