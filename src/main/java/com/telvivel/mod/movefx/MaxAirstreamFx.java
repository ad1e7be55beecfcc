/*
 * Plays a timed wind attack as a tick-driven effect. onTick follows an age-based schedule: it
 * fires sounds, particles and target calls at fixed ticks and updates a few shared values (gust,
 * funnel, landRing, snapped, floorY) plus two lists of animated debris and wind runs. renderCore
 * draws the bright layers and renderDark the dust layers; both read that state and the frame time
 * t, so each layer stays hidden until onTick raises its value. The funnel shape comes from axisAt
 * and radiusAt, and after the break it is drawn as two sections that move apart.
 */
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
 * MAX-tier airstream move: a gust bursts out from the caster's feet, a tornado funnel forms
 * over the target and lifts it, the funnel breaks and the target is slammed down into a
 * landing shockwave while wind runs sweep across the field.
 * <p>
 * The funnel is a stack of tapered cylinders wrapped in helical striations with an inner
 * counter-spin, a debris shell orbiting the wall and a dust skirt at the base.
 * </p>
 */
final class MaxAirstreamFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFE8F6FF, SKY = 0xFFB4DFFF, AZURE = 0xFF78BCFF, DUST = 0xFF7A6448, DUST_DARK = 0xFF3E3226;
    /**
     * ACTION_LIFT_END is passed to channelSelf when the funnel forms, and ACTION_HOLD_END bounds
     * the window in which motes stream off the lifted target.
     */
    private static final int ACTION_LIFT_START = 22, ACTION_LIFT_END = 38, ACTION_HOLD_END = 44, ACTION_SMASH_END = 48, ACTION_DURATION = 84;
    /**
     * Timeline in ticks of age: the gust starts at 1 and fades from 10 to 18, and the funnel grows
     * from 6 to full height at 24. The target is lifted at 22 for 16 ticks, the funnel breaks at
     * 44 over 6 ticks, and the target lands at 48.
     */
    private static final int GUST_END = 10, GUST_FADE_TICKS = 8, FUNNEL_START = 6, FUNNEL_FORMED = 24, LIFT_START = 22, LIFT_TICKS = 16, SNAP = 44, SNAP_TICKS = 6, LAND = 48, TRAIL_END = 84;
    /**
     * Minimum funnel height in blocks; funnelHeight raises it to four times size() for large
     * targets.
     */
    private static final double FUNNEL_HEIGHT = 18.0;
    /**
     * Funnel fraction where the break splits the column: the part below it shrinks away, and the
     * part above it rises and fades.
     */
    private static final float BREAK_FRAC = 0.55f;
    // tornado body
    private static final int FUNNEL_SIDES = 16, FUNNEL_STACKS = 4, STRIPES = 12, COUNTER_STRIPES = 6, STRIPE_POINTS = 16;
    /**
     * Turns a stripe makes over the full funnel height; a partial section gets span times this
     * many turns, so stripe positions match across the break.
     */
    private static final float STRIPE_TURNS = 2.4f;
    // opening gust ribbons
    private static final int GUST_RIBBONS = 12, GUST_POINTS = 8; private static final double GUST_REACH = 16.0;
    // orbiting debris
    private static final int DEBRIS = 24, DEBRIS_POINTS = 7;
    // wind runs
    private static final int TRAIL_RIBBONS = 16, TRAIL_POINTS = 10, TRAIL_LIFE = 28;
    // landing shockwave
    private static final int LAND_CURLS = 10, CURL_POINTS = 6;

    /** A debris chunk circling the tornado wall. */
    private static final class Debris {
        /**
         * angle is in radians, height is a funnel fraction in 0..1, radiusMul scales the wall
         * radius, speed is radians per tick, and shade is a colour between DUST_DARK and DUST.
         */
        double angle, height, radiusMul, speed; float width; int shade;
    }

    /** A wind run sweeping the field. */
    private static final class Wind {
        /**
         * from is the start point on the rim, along is the horizontal heading and across is its
         * horizontal perpendicular for the side weave; born is the spawn age, and lift and
         * dustLift are the heights of the bright ribbon and its dust trail.
         */
        Vec3 from, along, across; int born; double phase, speed, lift, dustLift; float width;
    }

    private final List<Debris> debris = new ArrayList<>();
    /**
     * Live wind runs; onTick adds them after the break and drops each one once it is older than
     * TRAIL_LIFE ticks.
     */
    private final List<Wind> winds = new ArrayList<>();
    // Ground height captured at creation; the funnel floor is re-read when the funnel starts.
    private final double fieldY;
    /**
     * Random rotation of the gust ribbon fan, fixed for the whole effect so the ribbons keep their
     * directions from frame to frame.
     */
    private final double gustPhase;
    /**
     * Ground height the funnel stands on. It starts at the creation value and is re-read at
     * FUNNEL_START, so it follows the target's footing when the tornado forms.
     */
    private double floorY;
    /**
     * gust and funnel are 0..1 strengths set by onTick; landRing is set to 1 on landing and decays
     * by a factor of 0.88 per tick.
     */
    private float gust, funnel, landRing;
    /**
     * Set once at SNAP; it freezes the funnel growth value and turns on snapProgress.
     */
    private boolean snapped;

    MaxAirstreamFx(Vec3 caster, Entity target, Vec3 targetFootFallback, float hitboxScale, int totalTicks) {
        super(caster, target, targetFootFallback, hitboxScale, totalTicks);
        // fieldY is used for the caster end of the field, so the caster's feet are placed at the
        // target's ground height rather than the caster's own.
        this.fieldY = targetBox.minY;
        this.floorY = targetBox.minY;
        this.gustPhase = rnd.nextDouble() * Math.PI * 2;
    }

    // ------------------------------ geometry ---------------------------------

    private double size() { return Math.max(1.0, targetBox.getSize()); }
    /**
     * Caster feet use the target's creation-time ground height with the caster's horizontal
     * position.
     */
    private Vec3 userFeet() { return new Vec3(source.x, fieldY, source.z); }
    /**
     * Funnel base under the target centre at floorY; changing floorY moves every funnel, debris,
     * skirt and landing element.
     */
    private Vec3 floor() { return new Vec3(targetCenter.x, floorY, targetCenter.z); }
    /**
     * Midpoint between the caster's feet and the funnel base; wind runs spawn around it and head
     * toward it.
     */
    private Vec3 fieldCenter() { return userFeet().lerp(floor(), 0.5); }

    /**
     * Example: a target with size() 1 gets the 18-block minimum, while size() 6 gives 24.
     */
    private double funnelHeight() { return Math.max(FUNNEL_HEIGHT, size() * 4.0); }
    private float baseRadius() { return (float) Math.max(0.5, size() * 0.15); }
    private float topRadius() { return (float) Math.max(9.0, size() * 3.2); }
    /**
     * Radius grows with f to the power 2.2, so the funnel stays narrow low down and flares near
     * the top. With size() 1 (base 0.5, top 9), f = 0.5 gives 0.5 + 8.5 × 0.218 ≈ 2.35.
     */
    private float radiusAt(float f) { return baseRadius() + (topRadius() - baseRadius()) * (float) Math.pow(f, 2.2); }

    /** Point on the tornado axis at funnel fraction {@code f}, gently weaving sideways. */
    private Vec3 axisAt(float f, float t) {
        Vec3 base = floor();
        // Sway grows with f squared, so the base stays over the floor while the top weaves up to
        // 6.75 blocks (4.5 times the 1.5 peak of the two summed sines).
        double sway = f * f * 4.5;
        // Height scales with funnel, so while funnel grows from 0 to 1 every axis point rises with
        // it and the column seems to extend upward.
        return new Vec3(
                base.x + (Math.sin(t * 0.09) + 0.5 * Math.sin(t * 0.031 + 2.1)) * sway,
                base.y + funnelHeight() * funnel * f,
                base.z + (Math.cos(t * 0.07 + 1.3) + 0.5 * Math.cos(t * 0.027 + 0.4)) * sway);
    }

    /** Progress of the funnel break (0 before the break). */
    private float snapProgress(float t) {
        // Before snapped is set the result is 0, even if t is already past SNAP.
        if (!snapped) return 0f;
        // Linear over SNAP_TICKS after SNAP: t = 47 gives 0.5, and the clamp holds it at 1 from t
        // = 50 on.
        return Math.min(1f, Math.max(0f, (t - SNAP) / (float) SNAP_TICKS));
    }

    private Debris newDebris() {
        Debris d = new Debris();
        d.angle = rnd.nextDouble() * Math.PI * 2;
        d.height = rnd.nextDouble();
        // Places chunks from 0.9 to 1.25 times the wall radius and gives each an orbit speed of
        // 0.22 to 0.34 radians per tick.
        d.radiusMul = 0.9 + rnd.nextDouble() * 0.35;
        d.speed = 0.22 + rnd.nextDouble() * 0.12;
        d.width = 0.6f + rnd.nextFloat() * 0.8f;
        d.shade = FxGeometry.lerpColor(DUST_DARK, DUST, rnd.nextFloat());
        return d;
    }

    /** Spawn a wind run from the rim, heading roughly toward the field centre. */
    private Wind newWind() {
        Wind w = new Wind();
        Vec3 centre = fieldCenter();
        // Spawn radius is 90% of the horizontal caster-to-floor distance, with a 12-block minimum;
        // with 20 blocks between them, runs start 18 blocks from the centre.
        double reach = Math.max(12.0, userFeet().subtract(floor()).horizontalDistance() * 0.9);
        double fromAng = rnd.nextDouble() * Math.PI * 2;
        w.from = centre.add(Math.cos(fromAng) * reach, 0, Math.sin(fromAng) * reach);
        Vec3 toward = centre.subtract(w.from);
        // Only the horizontal part of the heading is kept; the zero-length guard picks +X instead
        // of normalizing a zero vector.
        toward = toward.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(toward.x, 0, toward.z).normalize();
        // Swing of up to ±0.6 radians (about 34 degrees) off the centre line, applied below as a
        // 2D rotation in the XZ plane.
        double swing = (rnd.nextDouble() - 0.5) * 1.2;
        w.along = new Vec3(toward.x * Math.cos(swing) - toward.z * Math.sin(swing), 0,
                toward.x * Math.sin(swing) + toward.z * Math.cos(swing));
        // Perpendicular to along in the horizontal plane, made by rotating it a quarter turn.
        w.across = new Vec3(-w.along.z, 0, w.along.x);
        // drawWinds measures the run's life from born, and onTick removes the run after TRAIL_LIFE
        // ticks.
        w.born = age;
        w.phase = rnd.nextDouble() * Math.PI * 2;
        w.speed = 0.7 + rnd.nextDouble() * 0.4;
        w.lift = 0.6 + rnd.nextDouble() * 1.6;
        w.dustLift = 0.3 + rnd.nextDouble() * 0.5;
        w.width = 0.7f + rnd.nextFloat() * 0.7f;
        return w;
    }

    // ------------------------------ core tick --------------------------------

    @Override
    protected void onTick() {
        // ---- release blast at home ----
        if (age == 1) {
            // Opening burst, run once at age 1: each of 24 random directions gets a dust puff one
            // block out and a faster pale mote.
            thrustSelf(0.0f);
            gust = 1.0f;
            Vec3 feet = userFeet();
            sound(feet, SoundEvents.BREEZE_SHOOT, 1.0f, 0.55f);
            sound(feet, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.75f);
            sound(feet, SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 0.6f);
            traumaNear(0.18f, 30);
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(feet.add(out).add(0, 0.15, 0), out.scale(0.35 + rnd.nextDouble() * 0.3).add(0, 0.03, 0),
                        18 + rnd.nextInt(10), 0.5f, 0.07f, DUST, 0.3f);
                mote(feet.add(out.scale(0.8)).add(0, 0.3, 0), out.scale(0.5 + rnd.nextDouble() * 0.4).add(0, 0.05, 0),
                        12 + rnd.nextInt(8), 0.08f, PALE, SKY, 0f, 0.96f);
            }
        }
        // After GUST_END the gust fades linearly over GUST_FADE_TICKS: age 14 gives 0.5, and age
        // 18 reaches 0, which drawGust then skips.
        if (age > GUST_END) gust = Math.max(0f, 1f - (age - GUST_END) / (float) GUST_FADE_TICKS);

        // ---- tornado forms over the target ----
        if (age == FUNNEL_START) {
            // Re-reads the target's ground height so the funnel is planted where the target stands
            // at this tick.
            floorY = targetBox.minY;
            channelSelf(ACTION_LIFT_END);
            Vec3 floor = floor();
            sound(floor, SoundEvents.BREEZE_WHIRL, 1.0f, 0.5f);
            sound(floor, SoundEvents.ELYTRA_FLYING, 1.0f, 0.5f);
            sound(floor, SoundEvents.BREEZE_IDLE_AIR, 0.9f, 0.45f);
            // This is the only place debris is added: DEBRIS chunks, once, at FUNNEL_START.
            for (int i = 0; i < DEBRIS; i++) debris.add(newDebris());
        }
        // Growth, base dust and wall sparks stop once snapped is set, which leaves funnel frozen
        // at 1, since SNAP comes after FUNNEL_FORMED.
        if (age >= FUNNEL_START && !snapped) {
            // Linear growth over 18 ticks: age 15 gives 0.5, and the funnel is full at age 24.
            funnel = Math.min(1f, (age - FUNNEL_START) / (float) (FUNNEL_FORMED - FUNNEL_START));
            traumaNear(0.035f * funnel, 32);
            // Whirling sounds every fifth tick, placed 4 and 8 blocks up the column with slightly
            // random pitch.
            if (age % 5 == 0) {
                sound(floor().add(0, 4, 0), SoundEvents.BREEZE_WHIRL, 0.55f, 0.55f + rnd.nextFloat() * 0.3f);
                sound(floor().add(0, 8, 0), SoundEvents.ELYTRA_FLYING, 0.4f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            // dust swirling around the base
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = baseRadius() * (1.2 + rnd.nextDouble());
                Vec3 at = floor().add(Math.cos(a) * r, 0.1 + rnd.nextDouble() * 0.6, Math.sin(a) * r);
                // The velocity is tangent to the circle at angle a, so the dust circles the base
                // while drifting up; its alpha follows funnel.
                puff(at, new Vec3(-Math.sin(a), 0.12, Math.cos(a)).scale(0.16).add(0, 0.08, 0),
                        20 + rnd.nextInt(10), 0.45f, 0.05f, DUST, 0.32f * funnel);
            }
            // pale sparks along the wall
            for (int i = 0; i < 2; i++) {
                float h = rnd.nextFloat();
                Vec3 on = axisAt(h, age);
                double a = rnd.nextDouble() * Math.PI * 2;
                // Sparks sit 5% outside the wall at a random height and move tangentially around
                // it.
                float r = radiusAt(h) * 1.05f;
                mote(on.add(Math.cos(a) * r, 0, Math.sin(a) * r), new Vec3(-Math.sin(a), 0.1, Math.cos(a)).scale(0.25),
                        8, 0.07f, 0xFFFFFFFF, SKY, 0f, 0.95f);
            }
        }
        // debris climbs the column
        for (Debris d : debris) {
            // Runs every tick, but the list is empty before FUNNEL_START. height climbs 0.014 per
            // tick and wraps to 0.04 after passing 1, so one climb takes about 69 ticks.
            d.angle += d.speed;
            d.height += 0.014;
            if (d.height > 1f) d.height = 0.04;
        }

        // ---- lift the target ----
        if (age == LIFT_START) {
            // The 16-tick lift runs from tick 22 to 38, which matches the ACTION_LIFT_END passed
            // to channelSelf.
            liftTarget(LIFT_TICKS);
            sound(targetCenter, SoundEvents.BREEZE_INHALE, 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.8f, 0.5f);
            sound(targetCenter, SoundEvents.BREEZE_JUMP, 0.8f, 0.6f);
        }
        // Motes stream off the target every second tick from 24 through 42.
        if (age > LIFT_START && age < ACTION_HOLD_END && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.08).add(0, 0.12, 0), 8, 0.07f, PALE, AZURE, 0f, 0.94f);
        }
        // ---- break: the funnel lets go ----
        if (age == SNAP) {
            // From this tick renderCore splits the funnel, and renderDark widens the debris and
            // settles the skirt, both through snapProgress.
            snapped = true;
            slamTarget();
            crushSelf();
            Vec3 mouth = axisAt(1f, age);
            sound(mouth, SoundEvents.BREEZE_DEFLECT, 1.0f, 0.5f);
            sound(mouth, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.5f);
            sound(mouth, SoundEvents.BREEZE_LAND, 0.9f, 0.6f);
            traumaNear(0.25f, 32);
            for (int i = 0; i < 30; i++) {
                // The burst comes from the upper half of the column and flies outward and upward
                // from the wall.
                float h = 0.5f + rnd.nextFloat() * 0.5f;
                Vec3 on = axisAt(h, age);
                double a = rnd.nextDouble() * Math.PI * 2;
                float r = radiusAt(h);
                mote(on.add(Math.cos(a) * r, 0, Math.sin(a) * r), new Vec3(Math.cos(a), 0.3, Math.sin(a)).scale(0.4 + rnd.nextDouble() * 0.3),
                        14 + rnd.nextInt(8), 0.09f, 0xFFFFFFFF, SKY, 0.01f, 0.95f);
            }
        }
        // ---- land: the target slams down ----
        if (age == LAND) {
            // Restarts the shockwave at full strength; the decay below shrinks it each tick.
            landRing = 1f;
            strikeTarget(1.4f, React.KNOCKDOWN);
            faceplantTarget(3.0f);
            Vec3 floor = floor();
            sound(floor, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.7f);
            sound(floor, SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.55f);
            sound(floor, SoundEvents.ANVIL_LAND, 0.6f, 0.5f);
            sound(floor, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 1.1f);
            traumaNear(0.7f, 36);
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(floor.add(out.scale(size() * 0.5)).add(0, 0.15, 0), out.scale(0.25 + rnd.nextDouble() * 0.3).add(0, 0.06, 0),
                        26 + rnd.nextInt(12), 0.55f, 0.08f, DUST, 0.4f);
                mote(floor.add(0, 0.3, 0), out.scale(0.5 + rnd.nextDouble() * 0.5).add(0, 0.15 + rnd.nextDouble() * 0.2, 0),
                        14 + rnd.nextInt(10), 0.09f, PALE, AZURE, 0.02f, 0.95f);
            }
        }
        // The decay runs every tick: at 0.88 per tick, landRing is about 0.53 after 5 ticks and
        // falls under the 0.03 draw threshold after 28.
        landRing *= 0.88f;

        // ---- wind runs sweeping the field ----
        if (age >= SNAP && age < 70 && age % 2 == 0 && winds.size() < TRAIL_RIBBONS) {
            // A run is added every second tick from 44 to 68, so at most 13 are made.
            winds.add(newWind());
            if (age % 6 == 0) {
                // These sounds play only on spawn ticks that are multiples of 6: 48, 54, 60 and
                // 66.
                sound(fieldCenter(), SoundEvents.BREEZE_IDLE_GROUND, 0.45f, 0.6f + rnd.nextFloat() * 0.4f);
                sound(fieldCenter(), SoundEvents.ELYTRA_FLYING, 0.3f, 0.8f + rnd.nextFloat() * 0.3f);
            }
        }
        // A run born at 44 is removed at age 73, the first tick its age exceeds 28; drawWinds
        // already hides it once life reaches 1.
        winds.removeIf(w -> age - w.born > TRAIL_LIFE);
    }

    // ------------------------------ rendering --------------------------------

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // The opening gust bursting out from the caster's feet.
        drawGust(buf, cam, right, up, t);

        // The funnel until the break; afterwards the lower part shrinks away while the upper
        // part rises and fades.
        if (funnel > 0.02f && !dying) {
            float snap = snapProgress(t);
            if (snap <= 0f) {
                // Before the break the whole funnel is one section, which also draws the mouth
                // ring and the ground ring.
                drawFunnel(buf, cam, right, up, t, 0f, 1f, 0.0, 1f);
            } else {
                // Example at snap 0.5: the lower section spans 0 to 0.275 at alpha 0.75, and the
                // upper one spans 0.55 to 1, raised 4.5 blocks, at alpha 0.5. The lower one
                // vanishes once its span falls under 0.02.
                drawFunnel(buf, cam, right, up, t, 0f, BREAK_FRAC * (1f - snap), 0.0, 1f - snap * 0.5f);
                drawFunnel(buf, cam, right, up, t, BREAK_FRAC, 1f, snap * 9.0, 1f - snap);
            }
        }

        // Landing shockwave — expanding pale rings plus curled spokes along the ground.
        if (landRing > 0.03f) {
            Vec3 floor = floor();
            // Radius grows from 1 toward 13 blocks as landRing decays, while alpha drops with it.
            FxGeometry.ring(buf, cam, floor.x, floor.y + 0.06, floor.z, (float) (1.0 + (1f - landRing) * 12.0), 1.1f, PALE, 0.6f * landRing * fade, 40);
            FxGeometry.ring(buf, cam, floor.x, floor.y + 0.06, floor.z, (float) (0.6 + (1f - landRing) * 7.0), 0.5f, AZURE, 0.5f * landRing * fade, 32);
            MoveFxDraw.camRing(buf, cam, right, up, targetCenter, (float) (size() * 0.6 + (1f - landRing) * 5.0), 0.3f, SKY, 0.45f * landRing * fade, 30);
            float out = 1f - landRing;
            // One point array is refilled for each spoke.
            Vec3[] curl = new Vec3[CURL_POINTS];
            for (int s = 0; s < LAND_CURLS; s++) {
                // Ten spokes 36 degrees apart; the whole set turns slowly with t.
                double ang = s * (2 * Math.PI / LAND_CURLS) + t * 0.05;
                Vec3 away = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Reach grows from 0.7 to 2.9 times size() as the ring decays.
                double reach = size() * (0.7 + out * 2.2);
                for (int i = 0; i < CURL_POINTS; i++) {
                    double u = i / (double) (CURL_POINTS - 1);
                    // Horizontal distance follows sin over 0..0.78π, peaking at u ≈ 0.64 and
                    // ending at 0.64 of reach. Height follows sin over 0..0.92π and ends at a
                    // quarter of its peak, so each spoke arcs out and curls back down.
                    curl[i] = floor.add(away.scale(reach * Math.sin(u * Math.PI * 0.78)))
                            .add(0, 0.1 + size() * (0.5 + out * 1.5) * Math.sin(u * Math.PI * 0.92), 0);
                }
                FxGeometry.ribbon(buf, cam, right, up, curl, 0.55f, 0.08f, WHITE, SKY, 0.85f * landRing * fade, 0f);
            }
            FxGeometry.starBurst(buf, cam, right, up, floor.x, floor.y + 0.6, floor.z, 0.3f, 0.08f, 6, PALE, WHITE, 0.3f * landRing * fade, t * 0.2f);
        }

        // Wind runs are drawn whatever the funnel and landing state is; an empty list draws
        // nothing.
        drawWinds(buf, cam, right, up, t);
    }

    /**
     * The opening release: ground rings plus gust ribbons streaming outward from the caster's feet.
     */
    private void drawGust(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (gust <= 0.03f) return;
        Vec3 feet = userFeet();
        // The head moves out 1.7 blocks per unit of t after 1, capped at GUST_REACH: t = 5 gives
        // 6.8.
        double head = Math.min(GUST_REACH, Math.max(0, t - 1) * 1.7);

        FxGeometry.ring(buf, cam, feet.x, feet.y + 0.06, feet.z, (float) (1.0 + head * 0.9), 1.4f, SKY, 0.55f * gust * fade, 36);
        FxGeometry.ring(buf, cam, feet.x, feet.y + 0.06, feet.z, (float) (0.6 + head * 0.7), 0.6f, WHITE, 0.5f * gust * fade, 36);

        // Twelve ribbons 30 degrees apart, with the whole fan rotated by gustPhase.
        for (int r = 0; r < GUST_RIBBONS; r++) {
            double a = gustPhase + r * (2 * Math.PI / GUST_RIBBONS);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 lat = new Vec3(-out.z, 0, out.x);
            Vec3[] pts = new Vec3[GUST_POINTS];
            for (int i = 0; i < GUST_POINTS; i++) {
                // Points trail the head 0.75 blocks apart, so a ribbon is at most 5.25 blocks
                // long. The 0.3 floor bunches the rear points at the feet until the head has moved
                // far enough, so the ribbon unrolls outward.
                double d = Math.max(0.3, head - i * 0.75);
                double crest = 0.3 + 0.45 * Math.sin(d * 0.9 + r * 1.1) + 0.02 * d;
                pts[i] = feet.add(out.scale(d)).add(lat.scale(Math.sin(d * 0.7 + r * 1.7) * 0.4)).add(0, crest, 0);
            }
            FxGeometry.ribbon(buf, cam, right, up, pts, 0.5f, 0.08f, WHITE, SKY, 0.85f * gust * fade, 0f);
        }
    }

    /**
     * Draws the funnel section between {@code fromFrac} and {@code toFrac}, raised by {@code rise}:
     * stacked tapered cylinders, helical striations, an inner counter-spin, the mouth ring when the
     * section reaches the top and a ground ring when it starts at the base.
     */
    private void drawFunnel(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t,
                            float fromFrac, float toFrac, double rise, float alphaMul) {
        float span = toFrac - fromFrac;
        // Nothing is drawn for a section thinner than 0.02 or almost fully transparent.
        if (span < 0.02f || alphaMul < 0.03f) return;
        // rise lifts every shell, stripe and mouth point, but not the ground ring.
        Vec3 lift = new Vec3(0, rise, 0);
        // funnel shell: stacked bands, width breathing with the wind.
        for (int k = 0; k < FUNNEL_STACKS; k++) {
            // Each section is split into four equal bands of its own span.
            float f0 = fromFrac + span * k / FUNNEL_STACKS;
            float f1 = fromFrac + span * (k + 1) / FUNNEL_STACKS;
            Vec3 pa = axisAt(f0, t).add(lift);
            Vec3 pb = axisAt(f1, t).add(lift);
            // Band k's bottom uses phase k and its top phase k+1, the same phase as the next
            // band's bottom, so neighbouring bands breathe together at their seam and leave no
            // gap.
            float ga = 1f + 0.06f * (float) Math.sin(t * 0.5 + k);
            float gb = 1f + 0.06f * (float) Math.sin(t * 0.5 + k + 1);
            // Outer shell alpha falls from 0.30 at the base to 0.16 at the top; the inner core is
            // at 45% radius with 10 sides.
            FxGeometry.cylinder(buf, cam, pa, pb, radiusAt(f0) * ga, radiusAt(f1) * gb, FUNNEL_SIDES, SKY, PALE,
                    (0.30f - f0 * 0.14f) * alphaMul * fade, (0.30f - f1 * 0.14f) * alphaMul * fade);
            FxGeometry.cylinder(buf, cam, pa, pb, radiusAt(f0) * 0.45f, radiusAt(f1) * 0.45f, 10, AZURE, WHITE,
                    (0.24f - f0 * 0.1f) * alphaMul * fade, (0.24f - f1 * 0.1f) * alphaMul * fade);
        }
        // bright striations winding up the wall.
        for (int r = 0; r < STRIPES; r++) {
            Vec3[] pts = new Vec3[STRIPE_POINTS];
            for (int i = 0; i < STRIPE_POINTS; i++) {
                // f is an absolute funnel fraction, so a stripe's angle at a given height is the
                // same in a split section as in the whole funnel.
                float f = fromFrac + span * i / (STRIPE_POINTS - 1);
                // 2.4 full turns over the full height, plus a spin of 0.5 radians per unit of t.
                double ang = t * 0.5 + r * (2 * Math.PI / STRIPES) + f * STRIPE_TURNS * Math.PI * 2;
                float rr = radiusAt(f) * 1.03f;
                pts[i] = axisAt(f, t).add(lift).add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
            }
            // Width grows toward the section's top, so the upper section after the break starts
            // wider.
            FxGeometry.ribbon(buf, cam, right, up, pts, 0.22f + fromFrac * 0.6f, 0.25f + toFrac * 0.85f, WHITE, SKY, 0.80f * alphaMul * fade, 0.3f * alphaMul * fade);
        }
        // inner counter-spin (azure ghost) for depth.
        for (int r = 0; r < COUNTER_STRIPES; r++) {
            Vec3[] pts = new Vec3[STRIPE_POINTS];
            for (int i = 0; i < STRIPE_POINTS; i++) {
                float f = fromFrac + span * i / (STRIPE_POINTS - 1);
                // Spin and twist are negated and slower, at 70% radius, so this layer turns
                // against the outer stripes.
                double ang = -t * 0.38 + r * (2 * Math.PI / COUNTER_STRIPES) - f * STRIPE_TURNS * Math.PI * 2;
                float rr = radiusAt(f) * 0.7f;
                pts[i] = axisAt(f, t).add(lift).add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
            }
            FxGeometry.ribbon(buf, cam, right, up, pts, 0.18f + fromFrac * 0.5f, 0.2f + toFrac * 0.7f, AZURE, PALE, 0.6f * alphaMul * fade, 0.25f * alphaMul * fade);
        }
        // the open mouth at the top.
        if (toFrac >= 0.99f) {
            Vec3 mouth = axisAt(1f, t).add(lift);
            FxGeometry.ring(buf, cam, mouth.x, mouth.y, mouth.z, radiusAt(1f), 0.9f, PALE, 0.35f * alphaMul * fade, 36);
            MoveFxDraw.camRing(buf, cam, right, up, mouth, radiusAt(1f), 0.9f, PALE, 0.4f * alphaMul * fade, 40);
        }
        // base: a ring of wind at the ground while the section starts there.
        if (fromFrac <= 0.01f) {
            Vec3 floor = floor();
            FxGeometry.ring(buf, cam, floor.x, floor.y + 0.05, floor.z, baseRadius() * (1.4f + 0.15f * (float) Math.sin(t * 0.4)), 0.35f, SKY, 0.40f * alphaMul * fade, 28);
        }
    }

    /** The wind runs sweeping the field. */
    private void drawWinds(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        for (Wind w : winds) {
            // life runs from 0 to 1 over TRAIL_LIFE, and the sine envelope peaks at 14 ticks.
            float life = (t - w.born) / (float) TRAIL_LIFE;
            if (life <= 0 || life >= 1) continue;
            float env = (float) Math.sin(life * Math.PI);
            // head is the distance travelled along the heading, 0.7 to 1.1 blocks per unit of t.
            double head = (t - w.born) * w.speed;
            Vec3[] pts = new Vec3[TRAIL_POINTS];
            for (int i = 0; i < TRAIL_POINTS; i++) {
                // Points trail the head one block apart, weave up to 1.2 blocks sideways and bob
                // 0.5 around lift.
                double d = head - i * 1.0;
                double crest = w.lift + 0.5 * Math.sin(d * 0.3 + w.phase);
                pts[i] = w.from.add(w.along.scale(d)).add(w.across.scale(Math.sin(d * 0.45 + w.phase) * 1.2)).add(0, crest, 0);
            }
            FxGeometry.ribbon(buf, cam, right, up, pts, w.width, 0.05f, PALE, SKY, 0.7f * env * fade, 0f);
        }
    }

    /**
     * Dust layers: the debris shell and base skirt follow the funnel, and a dust trail follows
     * each wind run; nothing is drawn once dying is set.
     */
    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (dying) return;
        if (funnel > 0.02f) {
            // The debris shell widens and fades out as the funnel breaks.
            float snap = snapProgress(t);
            float alive = 1f - snap;
            if (alive > 0.02f) {
                for (Debris d : debris) {
                    Vec3[] pts = new Vec3[DEBRIS_POINTS];
                    for (int i = 0; i < DEBRIS_POINTS; i++) {
                        // Advances the angle by (t - age) at the per-tick speed onTick uses, so
                        // chunks keep moving between ticks. Each point lags 0.16 radians and 0.012
                        // in height, forming a short trailing arc.
                        double ang = d.angle + d.speed * (t - age) - i * 0.16;
                        float h = (float) Math.max(0.02, d.height - i * 0.012);
                        // At a full break this is 3.5 times the normal radius.
                        float r = radiusAt(h) * (float) d.radiusMul * (1f + snap * 2.5f); // the shell opens up as the funnel breaks
                        pts[i] = axisAt(h, t).add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                    }
                    FxGeometry.ribbon(buf, cam, right, up, pts, d.width, d.width * 0.4f, d.shade, DUST_DARK, 0.7f * alive * fade, 0.2f * alive * fade);
                }
            }
            // the dust skirt at the base — it thins once the funnel breaks.
            float settle = snapProgress(t), skirt = 0.45f - 0.22f * settle;
            // ... and spreads out wider at the same time.
            float spread = 1f + settle * 1.8f;
            Vec3 floor = floor();
            // Skirt height is 1 + 0.3 × size(), halved at a full break. By then its base radius is
            // 2.6 × 2.8 = 7.28 base radii, and its alpha has dropped from 0.45 to 0.23.
            Vec3 floorTop = floor.add(0, (1.0 + size() * 0.3) * (1.0 - settle * 0.5), 0);
            // Top alpha is 0, so the skirt fades upward.
            FxGeometry.cylinder(buf, cam, floor, floorTop,
                    baseRadius() * 2.6f * spread, baseRadius() * 1.7f * spread, 14,
                    DUST_DARK, DUST, skirt * fade, 0f);
        }
        // Dust trails are drawn even while the funnel is hidden.
        drawWindsDark(buf, cam, right, up, t);
    }

    /** Dust trails under the wind runs. */
    private void drawWindsDark(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        for (Wind w : winds) {
            float life = (t - w.born) / (float) TRAIL_LIFE;
            if (life <= 0 || life >= 1) continue;
            float env = (float) Math.sin(life * Math.PI);
            double head = (t - w.born) * w.speed;
            Vec3[] pts = new Vec3[TRAIL_POINTS];
            for (int i = 0; i < TRAIL_POINTS; i++) {
                double d = head - i * 1.0;
                // Uses the same from, along, across and phase as drawWinds but a fixed height
                // dustLift, so the dust follows the bright ribbon's weave underneath it without
                // the bob.
                pts[i] = w.from.add(w.along.scale(d)).add(w.across.scale(Math.sin(d * 0.45 + w.phase) * 1.2)).add(0, w.dustLift, 0);
            }
            FxGeometry.ribbon(buf, cam, right, up, pts, w.width * 1.4f, w.width * 0.3f, DUST, DUST_DARK, 0.45f * env * fade, 0f);
        }
    }
}
