/*
 * Plays a two-part breath attack. The user inhales, holds briefly, then snorts out two heavy,
 * ridged bodies that travel toward the target, hit it, and leave dust behind. The constructor
 * turns a fixed 50-tick script into tick marks scaled to the real duration. onTick moves through
 * the gather, hold, throw, landing and dust phases by comparing age against those marks, and
 * spawns particles, sounds and shake along the way. Each tick it also records ground heights under
 * every body's front arc. The two render passes then draw the mouth glow, the bodies and a low
 * grit wall from that shared slug state.
 */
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

final class SnoreFx extends AbstractMoveFx {

    /**
     * Colours are packed ARGB with full alpha. WHITE and PALE_BLUE tint the air, STEEL_BLUE
     * darkens slug tails, and GRIT colours dust and the fog wall.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE_BLUE = 0xFFCFE6FF;
    private static final int STEEL_BLUE = 0xFF7FA8D8;
    private static final int GRIT = 0xFF5F564B;

    // Nominal beats out of NOMINAL, scaled to the actual duration so the
    // gather-throw-slug-land arc stays coherent at any length
    private static final int NOMINAL = 50;
    private static final int DRAG_N = 16;       // the inhale ends
    private static final int CATCH_N = 19;      // the air catches
    private static final int SNORT_N = 20;      // the slug leaves the jaws
    private static final int HIT_ONE_N = 25;    // the first body reaches the target
    private static final int HIT_TWO_N = 30;    // the second falls, then quiet

    // A heavy moving body, not a bolt — two weights, corrugated along their
    // length and swelling as they travel
    private static final int SLUGS = 2;
    /**
     * Body length as a fraction of run; with run 6 the visible body is about 2.04 blocks long.
     */
    private static final double SLUG_RUN = 0.34;
    private static final int SLUG_RINGS = 10;
    private static final int SLUG_SIDES = 12;
    /**
     * Number of full swell-and-pinch waves along a body; CORRUGATION_DEPTH makes the narrowest
     * ring 1 - 0.42 = 0.58 of the full girth.
     */
    private static final double CORRUGATIONS = 3.0;
    private static final double CORRUGATION_DEPTH = 0.42;
    private static final double OVERRUN = 1.9;  // the body keeps moving past the mark
    /**
     * Raises each sampled ground height slightly so the arc and wall sit just above the surface.
     */
    private static final double BED_LIFT = 0.04;
    private static final int HEM_SEGMENTS = 10;
    /**
     * Half-width of the ground arc in radians on either side of the aim heading; the arc spans
     * HEM_SEGMENTS + 1 sample points.
     */
    private static final double HEM_HALF = 0.55;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Per-body state. from, aim, born, index, weight and phase are fixed at throw time; hemY is
     * refreshed every tick by sampleHem and landed flips once.
     */
    private static final class Slug {
        Vec3 from;
        Vec3 aim;
        int born;
        int index;
        float weight;
        double phase;
        boolean landed;
        double[] hemY = new double[HEM_SEGMENTS + 1];
    }

    private final List<Slug> slugs = new ArrayList<>();
    /**
     * Tick marks computed once in the constructor and compared against age in onTick.
     */
    private final int dragEnd;
    private final int snortAt;
    private final int hitOneAt;
    private final int hitTwoAt;
    /**
     * Ticks a body's head takes to cover run; it is at least 3.
     */
    private final int travel;

    /**
     * Mouth position, re-sampled during the gather and at the throw. Each slug copies it as its
     * fixed origin.
     */
    private Vec3 apex;
    /**
     * Reach cached at the start of each tick; 0 until the first tick, so reach() measures live
     * before then.
     */
    private double reachNow;
    /**
     * Horizontal distance to the target, floored at 2 so speed() never reaches zero. It stops
     * updating after the throw tick, so slug speed stays constant in flight.
     */
    private double run;
    private float drag;
    /**
     * Number of slugs thrown so far, also used as the next slug's index.
     */
    private int thrown;
    private boolean opened;

    /**
     * The max chain forces strictly increasing marks however short the duration. With 50 ticks the
     * marks equal the nominal beats and travel is 5. With 10 ticks they become dragEnd 3, catch 4,
     * snortAt 5, hitOneAt 8, hitTwoAt 10, travel 3.
     */
    SnoreFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.apex = source;
        this.dragEnd = Math.max(2, beat(DRAG_N));
        int catchEnd = Math.max(dragEnd + 1, beat(CATCH_N));
        this.snortAt = Math.max(catchEnd + 1, beat(SNORT_N));
        this.hitOneAt = Math.max(snortAt + 3, beat(HIT_ONE_N));
        this.hitTwoAt = Math.max(hitOneAt + 2, beat(HIT_TWO_N));
        this.travel = Math.max(3, hitOneAt - snortAt);
        this.run = Math.max(2.0, horizontalRun());
    }

    /**
     * Scales a nominal beat to the real duration, rounded and at least 1; with duration 20,
     * beat(16) = round(6.4) = 6.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private double horizontalRun() {
        return new Vec3(targetCenter.x, 0.0, targetCenter.z)
                .subtract(new Vec3(source.x, 0.0, source.z)).length();
    }

    /**
     * Falls back to half the target's height only when posedUserBox returns null.
     */
    private double measureReach() {
        // Largest extent of the user's posed box, or half the target's height without one
        AABB posed = posedUserBox();
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /**
     * Half the larger horizontal side of the posed target box, or of targetBox when no posed box
     * exists.
     */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private double speed() {
        return run / travel;
    }

    /**
     * Distance the slug's front has moved from its origin, clamped to 0 before birth. With run 6
     * and travel 5, speed is 1.2, so the head reaches 6 after five ticks.
     */
    private double head(Slug s, float t) {
        return Math.max(0.0, speed() * (t - s.born));
    }

    /**
     * Alpha ramps in over 1.5 ticks, then falls off linearly as the head nears 1.9 × run, and is 0
     * from there on. With run 6 and head 6, spent = 6/11.4 ≈ 0.53, giving weight × 0.47 × fade.
     */
    private float slugAlpha(Slug s, float t) {
        if (t < s.born) return 0.0f;
        float spent = (float) (head(s, t) / (run * OVERRUN));
        if (spent >= 1.0f) return 0.0f;
        float rise = Math.min(1.0f, (t - s.born) / 1.5f);
        return s.weight * rise * (1.0f - spent) * fade;
    }

    /**
     * Sideways axis perpendicular to dir and world up; falls back to +X when dir is nearly
     * vertical and the cross product vanishes.
     */
    private Vec3 lateral() {
        Vec3 l = dir.cross(UP);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    /**
     * Completes an orthogonal frame with lateral() and dir, defaulting to world up if degenerate.
     */
    private Vec3 vertical() {
        Vec3 v = lateral().cross(dir);
        return v.lengthSqr() < 1.0e-6 ? UP : v.normalize();
    }

    @Override
    protected void onTick() {
        // Refreshed first so every reach() call in this tick sees the same value.
        reachNow = measureReach();

        // Gather phase: drag climbs from 0 to exactly 1.0 at dragEnd, scaling the pose, sounds and
        // inward motes.
        if (age <= dragEnd) {
            run = Math.max(2.0, horizontalRun());
            apex = mouth();
            drag = age / (float) dragEnd;
            gatherSelf(0.35f + 0.65f * drag);
            dragAct();
            return;
        }
        // Hold phase between the inhale and the snort: only the distance is kept current.
        if (age < snortAt) {
            run = Math.max(2.0, horizontalRun());
            return;
        }

        // Runs once on the first tick at or after snortAt. It re-samples mouth and distance one
        // last time before the first slug copies them.
        if (!opened) {
            opened = true;
            apex = mouth();
            run = Math.max(2.0, horizontalRun());
            thrustSelf(0.0f);
            sound(apex, SoundEvents.HOGLIN_ANGRY, 0.95f, 0.5f);
            sound(apex, SoundEvents.WIND_CHARGE_BURST.value(), 0.75f, 0.55f);
            sound(apex, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.5f);
            traumaNear(0.30f, 30.0);
            throwSlug();
        }
        // Second throw comes max(2, hitTwoAt − hitOneAt) ticks after the snort; at 50 ticks that
        // is 20 + 5 = 25.
        if (thrown < SLUGS && age == snortAt + Math.max(2, hitTwoAt - hitOneAt)) {
            throwSlug();
        }

        if (age <= hitTwoAt) {
            braceSelf(0.75f);
        }

        // Landings — each body hits once its head reaches the target's surface
        for (Slug s : slugs) {
            if (s.landed || age <= s.born) continue;
            // surfaceDist is compared against head travel from the origin. A slug still below it
            // keeps flying, and landed prevents a second landing.
            if (head(s, age) < surfaceDist) continue;
            s.landed = true;
            land(s.index);
        }

        if (age > hitTwoAt && age % 4 == 0) {
            // Dust lingering around the target after the last hit
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
            // Spreads the dust 0.2 to 0.8 of run, then scales that by 0.3, so puffs land 0.06 to
            // 0.24 × run from the target centre.
            double d = run * (0.2 + rnd.nextDouble() * 0.6);
            Vec3 on = groundAt(targetCenter.x + out.x * d * 0.3, targetCenter.z + out.z * d * 0.3);
            puff(on.add(0, 0.14, 0), out.scale(0.03).add(0, 0.022, 0), 26 + rnd.nextInt(14),
                    (float) (reach() * 0.18), 0.045f, GRIT, 0.24f, 0.0018f, 0.93f);
        }

        // Heights are sampled at the integer age; render then pairs them with the radius at
        // partial tick t.
        for (Slug s : slugs) sampleHem(s);
        // The age test keeps a slug that has not started fading in yet from being dropped right
        // after birth.
        slugs.removeIf(s -> slugAlpha(s, age) <= 0.01f && age - s.born > travel);
    }

    /**
     * Samples ground height along an arc of radius equal to the head distance, centred on the aim
     * heading. drawSlug and renderDark both read the result.
     */
    private void sampleHem(Slug s) {
        double nose = head(s, age);
        double aim = Math.atan2(s.aim.z, s.aim.x);
        for (int i = 0; i <= HEM_SEGMENTS; i++) {
            double a = aim - HEM_HALF + 2.0 * HEM_HALF * i / HEM_SEGMENTS;
            s.hemY[i] = groundAt(s.from.x + Math.cos(a) * nose, s.from.z + Math.sin(a) * nose).y + BED_LIFT;
        }
    }

    private void dragAct() {
        if (age % 4 == 0) {
            // Pitch rises from 0.52 to 0.80 as drag goes from 0 to 1.
            float step = Math.max(0.5f, 0.52f + drag * 0.28f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, step);
            sound(source, SoundEvents.BREEZE_IDLE_AIR, 0.30f, Math.max(0.5f, step * 0.9f));
        }
        if (age == 1) {
            sound(source, SoundEvents.BREEZE_INHALE, 0.7f, 0.6f);
            sound(source, SoundEvents.WOLF_GROWL, 0.45f, 0.5f);
        }

        // The air rushing into the jaws
        Vec3 jaw = mouth();
        Vec3 lat = lateral();
        Vec3 vert = vertical();
        // Three motes per tick start in a cone up to 0.8 rad around dir, 0.9 to 2.9 × reach from
        // the jaw, and fly back toward it faster as drag grows.
        for (int i = 0; i < 3; i++) {
            double th = rnd.nextDouble() * 0.8;
            double ph = rnd.nextDouble() * Math.PI * 2.0;
            double d = reach() * (0.9 + rnd.nextDouble() * 2.0);
            Vec3 at = jaw.add(dir.scale(Math.cos(th) * d))
                    .add(lat.scale(Math.cos(ph) * Math.sin(th) * d))
                    .add(vert.scale(Math.sin(ph) * Math.sin(th) * d));
            Vec3 in = jaw.subtract(at);
            in = in.lengthSqr() < 1.0e-6 ? dir.scale(-1) : in.normalize();
            mote(at, in.scale(0.16 + rnd.nextDouble() * 0.10 + drag * 0.16),
                    10 + rnd.nextInt(6), 0.045f * scale, WHITE, PALE_BLUE, 0.0f, 0.94f);
        }

        // Dust lifting off the ground between you and the target
        if (age % 2 == 0) {
            // Picks a point 25% to 85% of the way from source to target; its dust drifts back
            // toward the source.
            double f = 0.25 + rnd.nextDouble() * 0.6;
            double x = source.x + (targetCenter.x - source.x) * f;
            double z = source.z + (targetCenter.z - source.z) * f;
            Vec3 on = groundAt(x, z);
            Vec3 in = new Vec3(source.x - x, 0.0, source.z - z);
            in = in.lengthSqr() < 1.0e-6 ? dir.scale(-1) : in.normalize();
            puff(on.add(0, 0.10, 0), in.scale(0.05 + drag * 0.05).add(0, 0.03, 0),
                    22 + rnd.nextInt(12), (float) (reach() * 0.12), 0.03f, GRIT, 0.26f, 0.0022f, 0.92f);
        }

        traumaNear(0.04f * drag, 22.0);
    }

    private void throwSlug() {
        Slug s = new Slug();
        s.from = apex;
        // The heading is captured at throw time, so a slug keeps its line even if dir changes
        // later.
        s.aim = dir;
        s.born = age;
        s.index = thrown++;
        // The second body is lighter, and its throw sounds get quieter and higher pitched by
        // index.
        s.weight = s.index == 0 ? 1.0f : 0.62f;
        s.phase = rnd.nextDouble() * Math.PI * 2.0;
        slugs.add(s);

        sound(s.from, SoundEvents.BREEZE_SHOOT, 0.6f - s.index * 0.15f, 0.55f + s.index * 0.10f);
        sound(s.from, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f - s.index * 0.12f, 0.5f);

        // A burst of pale air at the mouth with each shot
        Vec3 jaw = mouth();
        for (int i = 0; i < 7; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(jaw.add(dir.scale(reach() * 0.2)).add(out.scale(reach() * 0.12)),
                    dir.scale(0.20 + rnd.nextDouble() * 0.10).add(out.scale(0.05)),
                    8 + rnd.nextInt(5), 0.05f * scale, WHITE, PALE_BLUE, 0.0f, 0.95f);
        }
    }

    /**
     * Only index 0 gets the heavy strike, explosion sound and dust ring; every later index takes
     * the lighter COWER branch.
     */
    private void land(int index) {
        pressTarget(0.4f);
        Vec3 stand = groundAt(targetCenter.x, targetCenter.z);

        if (index == 0) {
            // The body claims the mark — a wet slap, a thump, the ground giving
            strikeTarget(1.2f, React.RATTLE);
            traumaNear(0.65f, 34.0);
            sound(targetCenter, SoundEvents.WOOL_HIT, 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 0.55f);
            sound(stand, SoundEvents.GRAVEL_BREAK, 0.55f, 0.6f);

            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.24).add(dir.scale(0.16)),
                        14 + rnd.nextInt(10), 0.06f * scale, rnd.nextBoolean() ? WHITE : PALE_BLUE, STEEL_BLUE, 0.01f, 0.95f);
            }
            // A ring of dust rolling out from the target's feet
            for (int i = 0; i < 10; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
                // Dust radius is 0.6 to 1.5 × the target's half-width, measured from the ground
                // under its centre.
                double r = victimHalf() * (0.6 + rnd.nextDouble() * 0.9);
                Vec3 on = groundAt(stand.x + out.x * r, stand.z + out.z * r);
                puff(on.add(0, 0.12, 0), out.scale(0.055).add(dir.scale(0.035)).add(0, 0.04, 0),
                        26 + rnd.nextInt(14), (float) (victimHalf() * 0.55),
                        0.055f, GRIT, 0.30f, 0.0022f, 0.93f);
            }
        } else {
            // The slack one, drifting in after
            strikeTarget(0.4f, React.COWER);
            traumaNear(0.18f, 24.0);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
            sound(targetCenter, SoundEvents.WOOL_HIT, 0.5f, 0.7f);

            for (int i = 0; i < 10; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.14).add(dir.scale(0.10)),
                        10 + rnd.nextInt(8), 0.05f * scale, PALE_BLUE, WHITE, 0.006f, 0.95f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade is at or below 0.03, including slugs still in flight.
        if (fade <= 0.03f) return;
        drawLens(buffer, cam, camLeft, camUp, t);
        for (Slug s : slugs) drawSlug(buffer, cam, camLeft, camUp, s, t);
    }

    private void drawLens(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn only before the throw, after drag passes 0.03, and not while dying.
        if (opened || drag <= 0.03f || dying) return;
        // The mouth gaping before the throw — pulsing while gathering, steady once held
        float r = (float) (reach() * 0.13) * (0.5f + 0.5f * drag);
        Vec3 at = mouth().add(dir.scale(r * 1.2));
        boolean held = age > dragEnd;
        // While gathering, the lens pulses by ±7%; after dragEnd it holds still and gains the
        // crackle.
        float pulse = held ? 1.0f : (float) (1.0 + 0.07 * Math.sin(t * 0.55));

        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.7f * pulse, WHITE, PALE_BLUE, 0.28f * drag * fade, 12);
        FxGeometry.disc(buffer, cam, at, dir, r * 1.1f * pulse, 16, WHITE, PALE_BLUE, 0.45f * drag * fade, 0.0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 2.0f * pulse, r * 0.22f, PALE_BLUE, 0.34f * drag * fade, 18);

        if (held) {
            // The charge crackling in the held mouth
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    r * 1.4f, r * 0.3f, 4, WHITE, PALE_BLUE, 0.22f * fade, t * 0.05f);
        }
    }

    /**
     * Skips faint slugs and heads under 0.2 blocks out, so nothing draws inside the mouth.
     */
    private void drawSlug(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Slug s, float t) {
        float alpha = slugAlpha(s, t);
        if (alpha <= 0.02f) return;
        double nose = head(s, t);
        if (nose < 0.2) return;

        double len = run * SLUG_RUN;
        double tail = Math.max(0.0, nose - len);
        // Girth swells with distance: at head = run it is 1.55 × the base 0.34 × reach, and it
        // keeps growing during the overrun.
        double girth = reach() * 0.34 * (1.0 + (nose / Math.max(1.0, run)) * 0.55);

        Vec3 prev = s.from.add(s.aim.scale(tail));
        float prevR = 0.0f;
        // Corrugated rings, fading toward the tail
        for (int i = 1; i <= SLUG_RINGS; i++) {
            double k = i / (double) SLUG_RINGS;
            double d = tail + (nose - tail) * k;
            Vec3 at = s.from.add(s.aim.scale(d));
            // With phase 0, k = 0 gives cos 1 and wave 1; a half wave later cos is −1 and wave is
            // 0.58.
            double wave = 1.0 - CORRUGATION_DEPTH
                    * (0.5 - 0.5 * Math.cos(s.phase + k * CORRUGATIONS * Math.PI * 2.0));
            float r = (float) (girth * wave * (0.35 + 0.65 * k));
            int c0 = FxGeometry.lerpColor(STEEL_BLUE, PALE_BLUE, (float) k);
            int c1 = FxGeometry.lerpColor(STEEL_BLUE, WHITE, (float) k);
            FxGeometry.cylinder(buffer, cam, prev, at, prevR, r, SLUG_SIDES, c0, c1, alpha * 0.30f * (float) k, alpha * 0.55f * (float) k);
            prev = at;
            prevR = r;
        }
        // The blunt head, burning pale blue at the nose
        Vec3 face = s.from.add(s.aim.scale(nose));
        // The cap uses the last ring's radius so it sits flush on the body.
        FxGeometry.disc(buffer, cam, face, s.aim, prevR * 1.05f, SLUG_SIDES, WHITE, PALE_BLUE, 0.7f * alpha, 0.0f);
        FxGeometry.ringDir(buffer, cam, face.x, face.y, face.z, s.aim, prevR * 1.25f, prevR * 0.22f, WHITE, 0.55f * alpha, 20);

        // An arc hugging the ground at the nose's distance, side to side
        double aim = Math.atan2(s.aim.z, s.aim.x);
        // Each segment is drawn at the average height of its two sampled endpoints.
        for (int i = 0; i < HEM_SEGMENTS; i++) {
            double a0 = aim - HEM_HALF + 2.0 * HEM_HALF * i / HEM_SEGMENTS;
            double a1 = aim - HEM_HALF + 2.0 * HEM_HALF * (i + 1) / HEM_SEGMENTS;
            FxGeometry.ringArc(buffer, cam, s.from.x, (s.hemY[i] + s.hemY[i + 1]) * 0.5, s.from.z,
                    (float) nose, (float) Math.max(0.18, nose * 0.05), a0, a1, PALE_BLUE, 0.4f * alpha, 2);
        }
    }

    /**
     * Rebuilds the i-th arc point at radius nose, using the height stored by sampleHem.
     */
    private static Vec3 hemPoint(Slug s, double aim, double nose, int i) {
        double a = aim - HEM_HALF + 2.0 * HEM_HALF * i / HEM_SEGMENTS;
        return new Vec3(s.from.x + Math.cos(a) * nose, s.hemY[i], s.from.z + Math.sin(a) * nose);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A low wall of grit along each slug's ground arc
        for (Slug s : slugs) {
            float alpha = slugAlpha(s, t);
            if (alpha <= 0.04f) continue;
            double nose = head(s, t);
            // Stricter cutoffs than drawSlug keep the grit wall off short or faint slugs.
            if (nose < 0.6) continue;
            double aim = Math.atan2(s.aim.z, s.aim.x);
            Vec3 prev = hemPoint(s, aim, nose, 0);
            for (int i = 1; i <= HEM_SEGMENTS; i++) {
                Vec3 next = hemPoint(s, aim, nose, i);
                FxGeometry.wall(fog, cam, prev, next, (float) (reach() * 0.16), GRIT, GRIT, 0.22f * alpha, 0.0f);
                prev = next;
            }
        }
    }
}
