package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fire Spin effect.
 *
 * A flame lash whips out from the source and circles the target along a ground ring,
 * the ring closes in and twelve flame vanes climb from it, twisting as they rise into
 * a rotating funnel. At the cinch tick the target is struck and the funnel flares;
 * the spin then holds, and finally gutters out into smoke and embers over a scorched
 * ring. The ring and funnel are sized from the target's bounding box.
 */
final class FireSpinFx extends AbstractMoveFx {

    // flame palette from white-hot core down to smoke, soot and scorch
    private static final int WHITE_HOT = 0xFFFFF6D8, YELLOW = 0xFFFFC63C;
    private static final int ORANGE = 0xFFFF7A1E, DEEP = 0xFFD8300A;
    private static final int RIM_RED = 0xFF9E1B06, SMOKE = 0xFF33302B;
    private static final int SOOT = 0xFF1A140F, SCORCH = 0xFF241C15, ASH = 0xFF8A837A;

    // beat boundaries (scaled to this move's own duration)
    private static final int NOMINAL = 56, LASH_END_N = 14, CLIMB_END_N = 24;
    /**
     * These two, with the lash and climb ends, are places on the nominal 56-tick timeline; beat()
     * stretches them to the real duration.
     */
    private static final int CINCH_N = 28, SPIN_END_N = 44;

    private static final int VANES = 12, RUNGS = 7;
    private static final double TWIST = 2.3;   // radians of spin between base and crown
    private static final double WAIST = 0.34;  // radius loss mid-funnel
    private static final double FLARE = 0.55;  // radius gain at the crown
    private static final double BED_LIFT = 0.03; // vanes start just above the flat ground
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int lashEnd, climbEnd, cinchTick, spinEnd;

    // the ring — vane layout fixed at creation, feet re-sampled while the ring moves
    private final double[] vaneAngle = new double[VANES];
    private final double[] vaneOut = new double[VANES];   // per-vane ring-radius jitter
    private final double[] vaneTall = new double[VANES];
    private final Vec3[] vaneFoot = new Vec3[VANES];
    private Vec3 lashAt;        // where the whip flame is now
    private Vec3 ringCenter;    // ground point under the target
    private double ringY;       // mean foot height — the funnel is one rigid body
    private double bodyHalf, bodyTall; // the foe's bbox in its pose
    private double rOpen;       // ring radius during the lash
    private double rClosed;     // radius at the cage
    private double radiusNow;   // current ring radius
    private double funnelTall;  // how high the crown ends
    private double phase;       // integral of the twist
    private double spinRate = 0.05; // rad/tick
    private float burn;          // 0..1 — the afterburn, owned by this instance
    private boolean opened, closed, cinched, guttered;

    FireSpinFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is forced strictly after the one before it, so a very short move still
        // keeps lash < climb < cinch < spin with at least a few ticks per beat.
        this.lashEnd = Math.max(3, beat(LASH_END_N));
        this.climbEnd = Math.max(lashEnd + 4, beat(CLIMB_END_N));
        this.cinchTick = Math.max(climbEnd + 2, beat(CINCH_N));
        this.spinEnd = Math.max(cinchTick + 5, beat(SPIN_END_N));
        for (int i = 0; i < VANES; i++) {
            // Even spacing with a soft wander — flame does not pose on a grid.
            vaneAngle[i] = (2 * Math.PI / VANES) * i + (rnd.nextDouble() - 0.5) * 0.18;
            vaneOut[i] = (rnd.nextDouble() - 0.5) * 0.16;
            vaneTall[i] = 0.8 + rnd.nextDouble() * 0.4;
        }
        // The ring is placed and the feet are sampled here, so drawRing and renderDark can run
        // before the first tick; their null check on the first foot covers any call made before
        // this.
        ringCenter = groundAt(targetCenter.x, targetCenter.z);
        measure();
        radiusNow = rOpen;
        refreshFeet();
    }

    /** A beat at its nominal 56-tick place, stretched to whatever this move actually lasts. */
    private int beat(int nominal) {
        // Integer division is avoided by the float cast; the max(1) keeps every beat at least one
        // tick. Example: a 28-tick move puts LASH_END_N 14 at 7 and CINCH_N 28 at 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Read the foe right now — the ring rides the ground, the funnel rides the body. */
    private void measure() {
        // posedTargetBox may be null; fall back to targetBox then.
        AABB drawn = posedTargetBox();
        AABB box = drawn != null ? drawn : targetBox;
        // The wider horizontal side is used, so the ring clears the body whichever way the box is
        // longer.
        bodyHalf = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        bodyTall = box.getYsize();
        // Open radius is a bit over one body width out from the centre and closed is just outside
        // the body. Example: a half-width of 0.3 gives an open radius of 0.645 and a closed radius
        // of 0.354.
        rOpen = bodyHalf * 2.15;
        rClosed = bodyHalf * 1.18;
        funnelTall = bodyTall * 1.65;
    }

    /** Walk each vane's foot down to the ground along the current (tracking) ring. */
    private void refreshFeet() {
        double sum = 0;
        for (int i = 0; i < VANES; i++) {
            // Each vane's foot radius carries its own jitter, from -8% to +8%, so the ring is not
            // a perfect circle.
            double r = radiusNow * (1 + vaneOut[i]);
            double x = ringCenter.x + Math.cos(vaneAngle[i]) * r;
            double z = ringCenter.z + Math.sin(vaneAngle[i]) * r;
            vaneFoot[i] = groundAt(x, z).add(0, BED_LIFT, 0);
            sum += vaneFoot[i].y;
        }
        // Mean foot height: the crown ring sits at ringY plus the funnel height, so uneven ground
        // shifts the whole funnel rather than bending it.
        ringY = sum / VANES;
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    /** Smoothstep — lashes snap tight, the cage has weight, the climb settles. */
    private static double ease(float k) {
        // Only meaningful for k in 0..1; callers clamp first.
        return k * k * (3 - 2 * k);
    }

    /** Ring radius at tick {@code t}: open → closed over the cage beat. */
    private double radiusAt(float t) {
        if (t <= lashEnd) {
            return rOpen;
        }
        // The ring closes from the end of the lash up to the cinch tick, not just the climb, so it
        // is still tightening while the funnel finishes growing.
        double k = ease(clamp01((t - lashEnd) / Math.max(1, cinchTick - lashEnd)));
        return rOpen + (rClosed - rOpen) * k;
    }

    /** How high the funnel stands at {@code t} — grows through the climb, fixed after. */
    private float heightAt(float t) {
        if (t <= lashEnd) {
            return 0;
        }
        return (float) (funnelTall * clamp01((t - lashEnd) / Math.max(1, climbEnd - lashEnd)));
    }

    /** 0 = alight and armed, 1 = spent — the timed spin just ended. */
    private float gutterAt(float t) {
        // The gutter fade lasts at least 6 ticks, even if the move ends almost at spinEnd; it may
        // not reach 1 before the move ends.
        return clamp01((t - spinEnd) / Math.max(6, duration - spinEnd));
    }

    /** Spin phase extrapolated from the last tick to {@code t}. */
    private double phaseAt(float t) {
        // Interpolation for rendering between ticks uses the current rate, so a change in spinRate
        // only shows from the next tick.
        return phase + (t - age) * spinRate;
    }

    private double columnRadius(double base, float k) {
        // Radius profile up a vane: at k=0 it is the base radius, at k=0.5 it is 0.9675 of base
        // (the waist), and at the crown it is 1.21 of base.
        return base * (1 - WAIST * k + FLARE * k * k);
    }

    /** Point at fraction {@code k} (0 = foot, 1 = crown) up vane {@code i}, twisted by the
     *  spin and scaled to column height {@code tall}. */
    private Vec3 columnPoint(int i, float k, float t, double base, float tall) {
        Vec3 foot = vaneFoot[i];
        if (k <= 0) {
            return foot;
        }
        // Twist grows with height, so the base stays put while the crown turns with the phase plus
        // TWIST; this gives the funnel its whorl.
        double a = vaneAngle[i] + phaseAt(t) * k + TWIST * k;
        double r = columnRadius(base * (1 + vaneOut[i]), k);
        // Height is taken from the foot, not from ringY, so each vane climbs from its own ground
        // point.
        return new Vec3(ringCenter.x + Math.cos(a) * r, foot.y + tall * k * vaneTall[i],
                ringCenter.z + Math.sin(a) * r);
    }

    /** The flat forward axis the lash circles around. */
    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the source is straight above or below the target, the flat direction has no length;
        // a fixed +X axis is used instead.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** Where the whip flame sits at lash fraction {@code p} — one full circle about forward. */
    private Vec3 lashHead(float p) {
        Vec3 fwd = forward();
        // The lash starts on the side of the ring facing the source (opposite forward) and goes
        // once round. litAt uses this same start angle so vanes light in the order the head passes
        // them.
        double start = Math.atan2(-fwd.z, -fwd.x);
        double a = start + p * Math.PI * 2;
        double x = ringCenter.x + Math.cos(a) * rOpen;
        double z = ringCenter.z + Math.sin(a) * rOpen;
        // Uses the open radius for the whole lash, even though the ring starts closing once the
        // lash ends.
        return groundAt(x, z).add(0, 0.06, 0);
    }

    @Override
    protected void onTick() {
        // The phase advances by the rate from the previous tick, before the current act sets a new
        // one.
        phase += spinRate;
        // After the climb the centre and size freeze, so the funnel stops following the target
        // once it has formed.
        if (age <= climbEnd) {  // keep tracking the target while the ring forms
            ringCenter = groundAt(targetCenter.x, targetCenter.z);
            measure();
        }
        radiusNow = radiusAt(age);
        // After the cinch the radius is constant at rClosed, so the feet no longer need
        // re-sampling.
        if (age <= cinchTick) {
            refreshFeet();      // feet ride the tracking ring only while the ring still moves
        }
        if (age <= lashEnd) {
            lashAct();
        } else if (age <= climbEnd) {
            climbAct();
        } else if (age <= cinchTick) {
            cinchAct();
        } else if (age <= spinEnd) {
            spinAct();
        } else {
            gutterAct();
        }
        // Afterburn decays geometrically, about 12% per tick, from 1 at the cinch; drawBurn stops
        // once it drops to 0.04, after roughly 25 ticks.
        burn *= 0.88f;
    }

    /** Beat 1 — the whip: a flame comet rides the ring out of the mouth. */
    private void lashAct() {
        if (!opened) {
            opened = true;
            sound(source, SoundEvents.BLAZE_SHOOT, 0.9f, 1.05f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.75f, 0.85f);
        }
        // Bracing grows from 0.35 to 0.7 across the lash.
        braceSelf(0.35f + 0.35f * ((float) age / lashEnd));
        spinRate = 0.03;
        // Runs from just above 0 to 1 over the lash, so the head ends where it started after a
        // full circle.
        float p = age / (float) lashEnd;
        Vec3 head = lashHead(p);
        lashAt = head;

        // The whip body: sparks scattered between the source and the head.
        Vec3 run = head.subtract(source);
        // When the head sits on the source, forward is used so the spark velocity is never a
        // zero-length normalize.
        Vec3 along = run.lengthSqr() > 1e-6 ? run.normalize() : forward();
        for (int i = 0; i < 3; i++) {
            double f = rnd.nextDouble();
            Vec3 at = source.add(run.scale(f)).add(jitter(0.1));
            mote(at, along.scale(0.1 + rnd.nextDouble() * 0.1).add(0, 0.03, 0), 8 + rnd.nextInt(6),
                    0.055f * scale, rnd.nextBoolean() ? YELLOW : ORANGE, WHITE_HOT, -0.003f, 0.94f);
        }
        for (int i = 0; i < 2; i++) {
            mote(head.add(jitter(0.12)), new Vec3(0, 0.09 + rnd.nextDouble() * 0.08, 0).add(jitter(0.04)),
                    12 + rnd.nextInt(8), 0.05f * scale, ORANGE, YELLOW, -0.004f, 0.95f);
        }
        puff(head.add(jitter(0.1)), new Vec3(0, 0.035, 0).add(jitter(0.015)), 20 + rnd.nextInt(10),
                0.2f, 0.025f, SMOKE, 0.22f);
        if (age % 5 == 0) {
            sound(head, SoundEvents.FIRE_AMBIENT, 0.55f, 0.62f + rnd.nextFloat() * 0.26f);
        }
        if (age % 9 == 0) {
            sound(head, SoundEvents.CAMPFIRE_CRACKLE, 0.45f, 0.7f);
        }
        traumaNear(0.04f * p, 22);
    }

    /** Beat 2 — the ring snaps shut around the foe and the flame WHORLS up the spiral. */
    private void climbAct() {
        if (!closed) {
            closed = true;
            sound(ringCenter, SoundEvents.BLAZE_SHOOT, 0.8f, 0.7f);
            sound(ringCenter, SoundEvents.BREEZE_WHIRL, 0.75f, 0.65f);
            sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.8f, 0.6f);
        }
        braceSelf(0.55f);
        // Climb fraction, 0 at lashEnd and 1 at climbEnd; it drives both the spin-up and the
        // shake.
        float k = (age - lashEnd) / (float) Math.max(1, climbEnd - lashEnd);
        spinRate = 0.03 + 0.045 * k; // eddy accelerating
        float tall = heightAt(age);
        for (int i = 0; i < 3; i++) {            // motes riding up the spiral
            int v = rnd.nextInt(VANES);
            Vec3 at = columnPoint(v, rnd.nextFloat() * 0.8f, age, radiusNow, tall);
            mote(at.add(jitter(0.1)), new Vec3(0, 0.13 + rnd.nextDouble() * 0.1, 0).add(jitter(0.04)),
                    14 + rnd.nextInt(8), 0.055f * scale, YELLOW, ORANGE, -0.006f, 0.95f);
        }
        if (age % 3 == 0) {                      // smoke breaks off the crown
            Vec3 crest = columnPoint(rnd.nextInt(VANES), 1f, age, radiusNow, tall);
            puff(crest, new Vec3(0, 0.07, 0).add(jitter(0.03)), 26 + rnd.nextInt(10), 0.28f, 0.04f, SMOKE, 0.24f);
        }
        if (age % 6 == 0) {
            sound(ringCenter, SoundEvents.BREEZE_WHIRL, 0.45f, 0.6f + rnd.nextFloat() * 0.3f);
        }
        if (age % 5 == 0) {
            sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.55f, 0.75f);
        }
        traumaNear(0.06f * k, 24);
    }

    /** Beat 3 — THE CINCH: the funnel seals over the foe and the strike lands. */
    private void cinchAct() {
        braceSelf(0.45f);
        spinRate = 0.085;
        // Runs once, on the cinch tick itself; the flag keeps the strike from repeating.
        if (!cinched && age >= cinchTick) {
            cinched = true;
            burn = 1f;
            strikeTarget(1.1f, React.SCORCH);
            traumaNear(0.42f, 28);
            sound(ringCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.25f);
            sound(ringCenter, SoundEvents.BLAZE_SHOOT, 0.9f, 0.8f);
            sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.85f, 0.55f);
            sound(ringCenter, SoundEvents.PLAYER_HURT_ON_FIRE, 0.55f, 0.85f);
            for (int k = 0; k < 16; k++) {       // flames burst off the target's body
                mote(onTargetBody(), new Vec3(0, 0.07 + rnd.nextDouble() * 0.06, 0).add(jitter(0.035)),
                        16 + rnd.nextInt(10), 0.055f * scale, ORANGE, YELLOW, -0.004f, 0.95f);
            }
            throwCinders(14);
        }
        // Flame keeps rising up the funnel walls.
        updraught(3);
        if (age % 4 == 0) {
            sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.6f, 0.7f);
        }
        if (age % 7 == 0) {
            sound(ringCenter, SoundEvents.LAVA_POP, 0.4f, 0.95f + rnd.nextFloat() * 0.5f);
        }
    }

    /** Beat 4 — the sustained spin: the funnel holds and cinders fall off it. */
    private void spinAct() {
        spinRate = 0.095;
        pressTarget(0.45f);
        updraught(3);
        if (age % 6 == 0) {
            throwCinders(2);
        }
        if (age % 4 == 0) {     // the target keeps smouldering
            mote(onTargetBody(), new Vec3(0, 0.06, 0).add(jitter(0.03)), 14, 0.05f * scale,
                    ORANGE, DEEP, -0.003f, 0.96f);
        }
        if (age % 5 == 0) {
            sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.55f, 0.65f + rnd.nextFloat() * 0.25f);
        }
        if (age % 7 == 0) {
            sound(ringCenter, SoundEvents.BREEZE_WHIRL, 0.5f, 0.7f + rnd.nextFloat() * 0.3f);
        }
        if (age % 9 == 0) {
            sound(ringCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.4f, 0.8f);
        }
        traumaNear(0.05f, 20);
    }

    /** Guttering out: the spin slows, the crown smokes and embers drop off the feet. */
    private void gutterAct() {
        spinRate = 0.055;
        if (!guttered) {
            guttered = true;
            sound(ringCenter, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.75f);
            sound(ringCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.5f, 0.6f);
        }
        if (age % 3 == 0) {  // dark smoke rolls off the crown
            int v = rnd.nextInt(VANES);
            Vec3 crest = columnPoint(v, 1f, age, radiusNow, heightAt(age));
            puff(crest, new Vec3(0, 0.055, 0).add(jitter(0.02)), 32 + rnd.nextInt(14), 0.32f, 0.05f, SMOKE, 0.26f);
        }
        if (age % 4 == 0) {   // dying embers peel off the feet
            Vec3 foot = vaneFoot[rnd.nextInt(VANES)];
            mote(foot.add(jitter(0.1)), new Vec3(0, 0.05, 0).add(jitter(0.02)), 16, 0.04f * scale,
                    DEEP, RIM_RED, -0.002f, 0.96f);
        }
        if (age % 8 == 0) {
            sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.35f, 0.6f);
        }
    }

    /** Sparks rising fast up the lower half of the funnel walls. */
    private void updraught(int n) {
        float tall = heightAt(age);
        for (int i = 0; i < n; i++) {
            int v = rnd.nextInt(VANES);
            float k = rnd.nextFloat() * 0.5f;
            Vec3 at = columnPoint(v, k, age, radiusNow * 0.92, tall);
            mote(at.add(jitter(0.08)), new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0).add(jitter(0.05)),
                    18 + rnd.nextInt(10), 0.05f * scale, rnd.nextBoolean() ? YELLOW : WHITE_HOT, ORANGE,
                    -0.007f, 0.96f);
        }
    }

    /** Cinders flung outward and along the spin from the lower column. */
    private void throwCinders(int n) {
        float tall = heightAt(age);
        for (int i = 0; i < n; i++) {
            int v = rnd.nextInt(VANES);
            Vec3 at = columnPoint(v, 0.15f + rnd.nextFloat() * 0.4f, age, radiusNow, tall);
            Vec3 out = new Vec3(at.x - ringCenter.x, 0, at.z - ringCenter.z);
            out = out.lengthSqr() < 1e-6 ? forward() : out.normalize();
            Vec3 spin = new Vec3(-out.z, 0, out.x);
            mote(at, out.scale(0.1 + rnd.nextDouble() * 0.12)
                            .add(spin.scale(0.06 + rnd.nextDouble() * 0.08))
                            .add(0, 0.09 + rnd.nextDouble() * 0.1, 0),
                    30 + rnd.nextInt(18), 0.045f * scale, ORANGE, DEEP, 0.022f, 0.97f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nearly faded effects are skipped entirely.
        if (fade <= 0.03f) {
            return;
        }
        double base = radiusAt(t);
        float tall = heightAt(t);
        float gutter = gutterAt(t);
        float heat = 1f - gutter * 0.62f;

        // The lash is drawn for 3 ticks past its end so drawLash can fade the head out.
        if (t <= lashEnd + 3) {
            drawLash(buffer, cam, camLeft, camUp, t);
        }
        drawRing(buffer, cam, t, heat);
        // Before the climb there is no funnel height, so only the ring is drawn.
        if (tall < 0.05f) {
            return;
        }
        drawColumn(buffer, cam, camLeft, camUp, t, base, tall, heat);
        drawCrown(buffer, cam, camLeft, camUp, t, base, tall, heat);
        if (burn > 0.04f) {
            drawBurn(buffer, cam, camLeft, camUp, t, base, tall);
        }
    }

    /** The whip mid-flight: a thick core of flame you can SEE traveling. */
    private void drawLash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lashAt == null) {
            return;
        }
        // The head fades linearly over the 3 ticks after lashEnd.
        float out = 1f - clamp01((t - lashEnd) / 3f); // the head dies as it completes the ring
        if (out <= 0.02f) {
            return;
        }
        Vec3 head = lashAt;
        Vec3 jaw = mouth();
        // The rope runs from the mouth to the lash head.
        Vec3[] rope = {jaw, jaw.lerp(head, 0.45), head};
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rope, 0.16f * scale, 0.26f * scale,
                YELLOW, ORANGE, 0.52f * out * fade, 0.34f * out * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rope, 0.06f * scale, 0.1f * scale,
                WHITE_HOT, YELLOW, 0.7f * out * fade, 0.45f * out * fade); // white core
        FxGeometry.flameLick(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                (float) (bodyHalf * 0.9), 0.3f * scale, 0.1f, -0.06f,
                ORANGE, YELLOW, WHITE_HOT, 0.7f * out * fade, t * 0.6f, 5);
    }

    /** How lit vane {@code i} is at {@code t}: the whip lights the ring as it completes the
     *  loop, so the cage lights in ORDER. */
    private float litAt(int i, float t) {
        Vec3 fwd = forward();
        double start = Math.atan2(-fwd.z, -fwd.x);
        // Java % keeps the sign of the dividend, so a negative result is wrapped into 0..2π below.
        double rel = (vaneAngle[i] - start) % (Math.PI * 2);
        if (rel < 0) {
            rel += Math.PI * 2;
        }
        // A vane lights once the lash fraction passes its angular place on the ring, and it takes
        // 1/6 of the circle to reach full brightness. Example: a vane a quarter of the way round
        // starts at fraction 0.25 and is fully lit at about 0.42.
        return clamp01((clamp01(t / lashEnd) - (float) (rel / (Math.PI * 2))) * 6f);
    }

    /** The ground ring: the bed the funnel stands in — skipping unlit vanes so the ring
     *  EXISTS around the foe before the cage does. */
    private void drawRing(VertexConsumer buffer, Vec3 cam, float t, float heat) {
        if (vaneFoot[0] == null) {
            return; // feet not placed yet
        }
        float a = (0.55f + 0.3f * burn) * heat * fade;
        for (int i = 0; i < VANES; i++) {
            float lit = litAt(i, t);
            if (lit <= 0.02f) {
                continue;
            }
            Vec3 p = vaneFoot[i];
            // Each segment joins a foot to the next one, wrapping at the end to close the loop.
            Vec3 q = vaneFoot[(i + 1) % VANES];
            FxGeometry.cylinder(buffer, cam, p, q, 0.085f * scale * 1f,
                    0.085f * scale * 1f, 5, ORANGE, YELLOW, a * lit, a * lit);
        }
    }

    /** The funnel walls: twelve whorled flame vanes, each a twisting column, plus a
     *  leaning tongue at each foot — the body of the spell. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, double base, float tall, float heat) {
        for (int i = 0; i < VANES; i++) {
            Vec3 prev = columnPoint(i, 0f, t, base, tall);
            for (int r = 1; r <= RUNGS; r++) {
                float k = r / (float) RUNGS;
                Vec3 at = columnPoint(i, k, t, base, tall);
                float thin = 1f - k * 0.65f; // vanes stream into nothing at the crown
                int low = k < 0.5f ? ORANGE : DEEP;
                int high = k < 0.5f ? YELLOW : ORANGE;
                FxGeometry.cylinder(buffer, cam, prev, at, 0.11f * scale * thin,
                        0.09f * scale * thin * 0.85f, 5, low, high,
                        0.42f * heat * fade * thin, 0.3f * heat * fade * thin);
                prev = at;
            }
            // the foot tongue: leans along the ring's tangent as it rises
            Vec3 foot = vaneFoot[i];
            Vec3 tangent = new Vec3(-Math.sin(vaneAngle[i]), 0, Math.cos(vaneAngle[i]));
            Vec3 rise = UP.add(tangent.scale(0.55)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, foot.x, foot.y, foot.z,
                    rise, tall * 0.55f * (float) vaneTall[i], 0.22f * scale,
                    ORANGE, YELLOW, 0.6f * heat * fade, t * 0.55f + i);
        }
    }

    /** The mouth at the top: a hot ring at the crown, a fainter one mid-height, and four
     *  little tongues over it. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t, double base, float tall, float heat) {
        double crownR = columnRadius(base, 1f);
        // Crown height is measured from the mean foot height, so the crown ring stays level.
        double y = ringY + tall;
        FxGeometry.ringDir(buffer, cam, ringCenter.x, y, ringCenter.z, UP, (float) crownR,
                0.26f * scale, ORANGE, 0.34f * heat * fade, 26);
        FxGeometry.ringDir(buffer, cam, ringCenter.x, y - tall * 0.5f, ringCenter.z, UP,
                (float) columnRadius(base, 0.5f), 0.2f * scale, YELLOW, 0.22f * heat * fade, 24);
        for (int i = 0; i < 4; i++) {
            double a = phaseAt(t) * 1.6 + i * (Math.PI / 2);
            Vec3 at = MoveFxDraw.onFlatRing(new Vec3(ringCenter.x, y, ringCenter.z), (float) crownR, a);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, UP,
                    tall * 0.3f, 0.18f * scale, YELLOW, WHITE_HOT, 0.45f * heat * fade,
                    t * 0.7f + i);
        }
    }

    /** The afterburn flash after the cinch, fading with {@code burn}. */
    private void drawBurn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t, double base, float tall) {
        // The width uses burn alone while the alpha also fades, so the seam narrows as it cools.
        float b = burn * fade;
        // a bright seam around the lower funnel
        for (int i = 0; i < VANES; i++) {
            Vec3 p = columnPoint(i, 0.25f, t, base, tall);
            Vec3 q = columnPoint((i + 1) % VANES, 0.25f, t, base, tall);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p, q, 0.2f * scale * burn, YELLOW, 0.75f * b);
        }
        // an expanding heat shell around the target
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (bodyHalf * (1.1 + (1f - burn) * 0.7)),
                -1.2f, 1.2f, 3, 12, ORANGE, YELLOW, 0.22f * b, 0.4f * b);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                (float) bodyHalf * 1.4f, 0.2f * scale, 5, WHITE_HOT, YELLOW, 0.3f * b, t * 0.3f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || vaneFoot[0] == null) {
            return;
        }
        // (1) Scorch: each LIT sector gets a dark band sunk toward the center, so the
        //     scorch follows the ring as the lash lights it and then holds.
        double inset = 0.22;
        for (int i = 0; i < VANES; i++) {
            float lit = litAt(i, t);
            float a = 0.52f * lit * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 p = vaneFoot[i];
            Vec3 q = vaneFoot[(i + 1) % VANES];
            // Inner edge is pulled 22% toward the centre, at the foot's own height.
            Vec3 pi = p.lerp(new Vec3(ringCenter.x, p.y, ringCenter.z), inset);
            Vec3 qi = q.lerp(new Vec3(ringCenter.x, q.y, ringCenter.z), inset);
            FxGeometry.quadShaded(fog, cam,
                    p.x, p.y - 0.015, p.z, SCORCH, a,
                    q.x, q.y - 0.015, q.z, SCORCH, a,
                    qi.x, qi.y - 0.015, qi.z, SOOT, a * 0.7f,
                    pi.x, pi.y - 0.015, pi.z, SOOT, a * 0.7f);
        }
        // (2) The gutter: smoke rises from every third vane foot.
        float gutter = gutterAt(t);
        if (gutter > 0.1f) {
            // Every third vane, so four of the twelve.
            for (int i = 0; i < VANES; i += 3) {
                Vec3 foot = vaneFoot[i];
                FxGeometry.puff(fog, cam, camLeft, camUp, foot.x, foot.y + 0.25, foot.z,
                        0.3f * scale * gutter, ASH, SMOKE, 0.2f * gutter * fade, 9);
            }
        }
    }
}
